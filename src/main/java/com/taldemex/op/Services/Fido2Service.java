/*
 * Calls a remote FIDO service to fetch credential-creation options, fetch assertion options and
 * submit an attestation response, returning each reply as a string. The SOAP methods all post to
 * the static URL, which is empty until SetURL runs, so SetURL must be called first. Each SOAP
 * method builds an envelope, sends it with HttpTransportSE and reads one primitive result. On any
 * exception it prints the stack trace and returns an empty string. RegisterFirstRest posts the
 * same creation fields as JSON through a Volley queue instead.
 */
package com.taldemex.op.Services;

import android.content.Context;
import android.text.TextUtils;
import android.util.Xml;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.io.ByteArrayInputStream;

import javax.net.ssl.TrustManager;

import org.json.JSONObject;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParser;

public class Fido2Service {

    /**
     * This endpoint is shared by every caller in the process, and each SetURL call overwrites it.
     */
    private static String URL = "";
    private static String URL2 = "";
    private static final String SOAP_ACTION = "http://tempuri.org/";
    private static final String NAMESPACE = "http://tempuri.org/";

    private static TrustManager trustManagers[];

    /**
     * Appends the service page to the base, so base "X" gives URL "X/FidoService.asmx", and keeps
     * the unmodified base in URL2.
     */
    public static void SetURL(String u) {
        URL = u + "/FidoService.asmx";
        URL2 = u;
    }

    public static String RegisterFirstRest(Context mContext, String url, String profileID, String attType, String authType, String rp) {
        // A one-element array lets the anonymous listener write a value, because captured locals
        // must be effectively final.
        final String[] result = { "" };
        JSONObject paramsObj = new JSONObject();
        // If a put throws, the object keeps only the fields added so far and the exception is
        // dropped.
        try {
            paramsObj.put("attType", attType);
            paramsObj.put("authType", authType);
            paramsObj.put("profileID", profileID);
            paramsObj.put("displayName", profileID);
            paramsObj.put("rp", rp);
            // A resident key is never requested, and user verification is sent as "0", the same
            // values the SOAP variant writes.
            paramsObj.put("requireResidentKey", false);
            paramsObj.put("userVerification", "0");
        } catch (Exception e) {
        }

        // Volley calls these listeners later on the main thread; the error listener does nothing,
        // which leaves result[0] as the empty string.
        JsonObjectRequest jsObjRequest = new JsonObjectRequest(Request.Method.POST, url, paramsObj, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                result[0] = response.toString();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        });

        // A new queue is created for each call; the return below reads result[0] as it stands at
        // that moment.
        RequestQueue requestQueue = Volley.newRequestQueue(mContext);
        requestQueue.add(jsObjRequest);
        requestQueue.start();
        return result[0];
    }

    /** Escapes a value for use as XML element content; null becomes "null". */
    private static String escapeXml(String value) {
        // htmlEncode replaces &, <, > and quote characters with entities, so "a<b" becomes
        // "a&lt;b" and cannot open or close an element.
        return TextUtils.htmlEncode(String.valueOf(value));
    }

    public static String RegisterFirst(String profileID, String attType, String authType, String rp) {
        String results = "";
        // This uses a VER10 envelope, while the other SOAP methods use VER11.
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapSerializationEnvelope.VER10);
        envelope.dotNet = true;


        HttpTransportSE transport = new HttpTransportSE(URL);
        // The request is written as literal XML. profileID fills both displayName and profileID,
        // and every value from the caller passes through escapeXml.
        String soapRequestString = "<?xml version=\"1.0\" encoding=\"utf-8\"?> <soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">" +
                "<soap:Body>" +
                "<MakeCredentialOptions xmlns=\"http://tempuri.org/\">" +
                    "<attType>" + escapeXml(attType) + "</attType>" +
                    "<authType>" + escapeXml(authType) + "</authType>" +
                    "<displayName>" + escapeXml(profileID) + "</displayName>" +
                    "<profileID>" + escapeXml(profileID) + "</profileID>" +
                    "<requireResidentKey>false</requireResidentKey>" +
                    "<rp>" + escapeXml(rp) + "</rp>" +
                    "<userVerification>0</userVerification>" +
                "</MakeCredentialOptions>" +
                "</soap:Body>" +
                "</soap:Envelope>";
        try {
            // getBytes uses the platform default charset, which is UTF-8 on Android, so it agrees
            // with the encoding passed to the parser.
            ByteArrayInputStream bais = new ByteArrayInputStream(soapRequestString.getBytes());
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(bais, "UTF-8");
            // Parsing the literal envelope leaves its body as a SoapObject in bodyIn, which is
            // then reused as the outgoing request.
            envelope.parse(parser);
            envelope.setOutputSoapObject((SoapObject) envelope.bodyIn);
            transport.debug = true;
            // The request is sent with an empty SOAPAction. A fault or a non-primitive reply
            // throws at the cast below, and the catch leaves results empty.
            transport.call("", envelope);
            SoapPrimitive sp = (SoapPrimitive)envelope.getResponse();
            results = sp.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }


        return results;
    }

    public static String AuthFirst(String profileID, String userVerification, String rp) {
        String results = "";
        // The action header is the namespace followed by the method name; this local SOAP_ACTION
        // shadows the class constant.
        String METHOD_NAME = "AssertionOptionsPost";
        String SOAP_ACTION = NAMESPACE + METHOD_NAME;
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapSerializationEnvelope.VER11);
        envelope.dotNet = true;

        // Each parameter becomes a child element with the given name, added in the order
        // profileID, userVerification, rp.
        PropertyInfo pi = new PropertyInfo();
        pi.setName("profileID");
        pi.setValue(profileID);
        pi.setType(String.class);
        request.addProperty(pi);

        PropertyInfo pi2 = new PropertyInfo();
        pi2.setName("userVerification");
        pi2.setValue(userVerification);
        pi2.setType(String.class);
        request.addProperty(pi2);

        PropertyInfo pi3 = new PropertyInfo();
        pi3.setName("rp");
        pi3.setValue(rp);
        pi3.setType(String.class);
        request.addProperty(pi3);

        envelope.setOutputSoapObject(request);

        HttpTransportSE transport = new HttpTransportSE(URL);
        try {
            transport.call(SOAP_ACTION, envelope);
            SoapPrimitive sp = (SoapPrimitive)envelope.getResponse();
            results = sp.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return results;
    }

    public static String RegisterLast(String attestationResponse) {
        String results = "";
        // The attestation response string is sent as the only parameter of MakeCredentialM, using
        // the same action-header scheme as AuthFirst.
        String METHOD_NAME = "MakeCredentialM";
        String SOAP_ACTION = NAMESPACE + METHOD_NAME;
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapSerializationEnvelope.VER11);
        envelope.dotNet = true;

        PropertyInfo pi = new PropertyInfo();
        pi.setName("attestationResponse");
        pi.setValue(attestationResponse);
        pi.setType(String.class);
        request.addProperty(pi);

        envelope.setOutputSoapObject(request);

        HttpTransportSE transport = new HttpTransportSE(URL);
        try {
            transport.call(SOAP_ACTION, envelope);
            SoapPrimitive sp = (SoapPrimitive)envelope.getResponse();
            results = sp.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return results;
    }
}
