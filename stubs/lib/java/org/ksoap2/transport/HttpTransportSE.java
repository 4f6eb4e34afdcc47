// Stand-in replacement for the ksoap2 library, written for this project: only the members its callers use.
package org.ksoap2.transport;

import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/** POSTs a SOAP envelope over HTTP(S) and parses the answer back into the envelope. */
public class HttpTransportSE {

    private final String url;
    /** When set, the request and the HTTP status are logged. */
    public boolean debug;

    public HttpTransportSE(String url) {
        this.url = url;
    }

    /** A SOAP fault or an HTTP error status throws IOException. */
    public void call(String soapAction, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(bos, "UTF-8");
        envelope.write(serializer);
        byte[] request = bos.toByteArray();
        // Debug only logs here. ksoap2 instead keeps the request and response text in its
        // requestDump and responseDump fields, which this stub lacks.
        if (debug) {
            Log.d("HttpTransportSE", new String(request, "UTF-8"));
        }

        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            conn.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            conn.setFixedLengthStreamingMode(request.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(request);
            }
            int code = conn.getResponseCode();
            if (debug) {
                Log.d("HttpTransportSE", "HTTP " + code);
            }
            InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (code >= 400) {
                // A fault in the error body throws with its faultstring; anything else with the status.
                try {
                    if (in != null) {
                        parse(in, envelope);
                    }
                } catch (XmlPullParserException e) {
                }
                throw new IOException("HTTP " + code);
            }
            parse(in, envelope);
        } finally {
            conn.disconnect();
        }
    }

    private static void parse(InputStream in, SoapSerializationEnvelope envelope) throws IOException, XmlPullParserException {
        try (InputStream i = in) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(i, null);
            envelope.parse(parser);
        }
    }
}
