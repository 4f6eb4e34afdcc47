/*
 * Wraps the notification server's SOAP 1.1 web service, using ksoap2. Each public method turns its
 * arguments into name/value pairs for the private Call. Call builds the request, posts it to URL
 * and returns the raw response, while CallBool reduces that response to a boolean. SetURL must run
 * first, because URL starts empty. All calls are synchronous network requests.
 */
package com.taldemex.op.Services;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

public class NotificationService {

    /**
     * Shared by every call, and replaced whenever SetURL runs.
     */
    private static String URL = "";
    private static final String SOAP_ACTION = "http://tempuri.org/";
    private static final String NAMESPACE = "http://tempuri.org/";

    public static void SetURL(String u) {
        // The given base address has the ASMX endpoint appended. A trailing slash on u would give
        // a double slash.
        URL = u + "/NotificationService.asmx";
    }

    /**
     * Calls METHOD_NAME with the given name, value pairs as its parameters, in order. Returns the
     * result (SoapPrimitive or SoapObject), or null when the call fails.
     */
    private static Object Call(String METHOD_NAME, String... params) {
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(
                SoapSerializationEnvelope.VER11);
        // Makes ksoap2 serialize the request the way an ASP.NET ASMX service expects.
        envelope.dotNet = true;

        // params alternate name, value. An odd count throws when the last name has no value.
        for (int i = 0; i < params.length; i += 2) {
            PropertyInfo pi = new PropertyInfo();
            pi.setName(params[i]);
            pi.setValue(params[i + 1]);
            // Every parameter is sent as a string.
            pi.setType(String.class);
            request.addProperty(pi);
        }

        envelope.setOutputSoapObject(request);

        // A new transport is built per call, so a later SetURL takes effect on the next request.
        HttpTransportSE transport = new HttpTransportSE(URL);
        try {
            transport.call(SOAP_ACTION + METHOD_NAME, envelope);
            return envelope.getResponse();
        } catch (Exception e) {
            // Any transport or parse failure is only printed, and the caller sees null.
            e.printStackTrace();
        }

        return null;
    }

    /** True only when the service answered true. */
    private static boolean CallBool(String METHOD_NAME, String... params) {
        Object result = Call(METHOD_NAME, params);
        // parseBoolean ignores case, so "True" counts. Null, "false" or any other text gives
        // false, so a refusal and a network failure look the same.
        return result != null && Boolean.parseBoolean(result.toString());
    }

    public static Object GetProfile(String encId) {
        // Returns the response unparsed, or null when the call failed.
        return Call("GetProfile", "encId", encId);
    }

    public static Object GetOfflineProfile(String encId) {
        return Call("GetOfflineProfile", "encId", encId);
    }

    public static Object GetExpiredDevices(String encDownId) {
        return Call("GetExpiredDevices", "encDownId", encDownId);
    }

    /** Returns the credential as text, since callers cast it to String. */
    public static Object CreateCredential(String profileId) {
        Object result = Call("CreateCredential", "profileId", profileId);
        // The primitive response becomes plain text, and null still means the call failed.
        return result == null ? null : result.toString();
    }

    public static boolean SetDownloaded(String encId) {
        // These boolean wrappers pass their arguments in the order listed, and the parameter names
        // must match the service's.
        return CallBool("SetDownloaded", "encId", encId);
    }

    public static boolean GetProfileIsDown(String token, String data) {
        return CallBool("GetProfileIsDown", "token", token, "data", data);
    }

    public static boolean SetProfileIsDown(String token, String data) {
        return CallBool("SetProfileIsDown", "token", token, "data", data);
    }

    public static boolean SetNotification(String data) {
        return CallBool("SetNotification", "data", data);
    }

    public static boolean SetNotificationStatus(String token, String refCode, String code) {
        return CallBool("SetNotificationStatus", "token", token, "refCode", refCode, "code", code);
    }

    public static boolean SetComProcess(String token, String type, String cid, String data) {
        return CallBool("SetComProcess", "token", token, "type", type, "cid", cid, "data", data);
    }

    public static boolean SetQR(String data) {
        return CallBool("SetQR", "data", data);
    }

    public static boolean SetDLogin(String token, String data) {
        return CallBool("SetDLogin", "token", token, "data", data);
    }

    public static boolean SetDevice(String downId, String deviceId, String flag, String otp) {
        return CallBool("SetDevice", "downId", downId, "deviceId", deviceId, "flag", flag, "otp", otp);
    }

    public static boolean SetNotificationToken(String downId, String phoneInfo, String token) {
        return CallBool("SetNotificationToken", "downId", downId, "phoneInfo", phoneInfo, "token", token);
    }
}
