/*
 * Stand-in for the organisation's notification/FIDO2 server, used by the tests and by the README's
 * start command (the real server can't be had, and it logs in and locks other machines).
 * Own code written from the app's calls: NotificationService.asmx, FidoService.asmx (SOAP 1.1,
 * http://tempuri.org/) and POST /makeCredentialOptions, /makeCredential, /makeAssertion on 127.0.0.1 at a free port.
 * Accounts live in memory; one-time codes are checked with its own TOTP/HOTP (HMAC-SHA1 over the
 * UTF-8 secret, current +-1 step); every decision is kept in the public lists below.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.taldemex.op.Helper.Standarts;
import com.taldemex.op.security.Aes256;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationServer {

    /** One enrolled profile. Counter >= 0 makes it counter based (HOTP), otherwise time based (TOTP). */
    public static class Account {
        public String DownID, ProfileID, OffID, Name, Secret, OffSecret, AppCode = "", PassReq = "", RP = "", DownPass;
        public int TimeStep = 30, Digits = 6;
        public long Counter = -1;
        public boolean Downloaded;
        public String PushToken, PhoneInfo;
        /** id -> name, OS, OS version, OS version 2, MAC, username, domain */
        public final Map<String, String[]> Computers = new LinkedHashMap<>();
        /** id -> device info, expire date "dd.MM.yyyy HH:mm:ss", isOver "true"/"false" */
        public final Map<String, String[]> Devices = new LinkedHashMap<>();
        /** FIDO2 credential ids (base64url) registered through /makeCredential */
        public final List<String> Credentials = list();
    }

    static final String AUTH = "(;auth;)";
    public final String Address;
    public final List<String> Approved = list(), Rejected = list(), Registered = list(), LoggedIn = list(), Locked = list(),
            DevicesAccepted = list(), DevicesRejected = list(), QrLogins = list(), Tokens = list(), Challenges = list(),
            Attestations = list(), Refused = list();
    private final List<Account> accounts = list();
    private final Map<String, Account> sessions = new HashMap<>(), refs = new HashMap<>(), challenges = new HashMap<>();
    private final Map<String, String> webQrs = new HashMap<>();
    private final List<String> winQrs = new ArrayList<>();
    private final SecureRandom rnd = new SecureRandom();
    private final HttpServer server;

    public NotificationServer() throws IOException { this(0); }

    /** Port 0 takes a free port; the start command gives a fixed one, so that a printed link stays valid. */
    public NotificationServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.start();
        Address = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() { server.stop(0); }

    /** Keeps the account and gives its enrollment text (the QR content). */
    public synchronized String add(Account a) {
        accounts.add(a);
        return enrollment(a);
    }

    /** The deep link carrying the account's enrollment text. */
    public synchronized String link(Account a) {
        return "taldemex://add" + AUTH + enrollment(a).replace("|", "%7C");
    }

    /** Opens a sign-in request for the account and gives its RefCode (sent to the phone by push). */
    public synchronized String signIn(Account a) {
        String chars = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789", ref = "";
        for (int i = 0; i < 6; i++) ref += chars.charAt(rnd.nextInt(chars.length()));
        refs.put(ref, a);
        return ref;
    }

    /** The QR a web site shows for a QR login: "TaldeMex|" + site + "|" + one-time code. */
    public String webQr(String site) {
        return webQr(site, Standarts.StandartPass);
    }

    /** The same under another key (the app's FIDO2 paths read it with their own). */
    public synchronized String webQr(String site, String key) {
        String code = random();
        webQrs.put(code, site);
        return "TaldeMex|" + enc(site, key) + "|" + enc(code, key);
    }

    /** The QR a Windows log-in screen shows: "TaldeMex" + "LOG(;auth;)session" under the given key. */
    public synchronized String windowsQr(String key) {
        String session = random();
        winQrs.add(session);
        return "TaldeMex" + enc("LOG" + AUTH + session, key);
    }

    /** The QR a computer shows to be registered with the account's profile. */
    public synchronized String computerQr(Account a, String id) {
        return "TaldeMex" + enc("REG" + AUTH + id + AUTH + String.join(AUTH, a.Computers.get(id)), a.ProfileID);
    }

    private String enrollment(Account a) {
        if (a.DownPass == null)
            return "TaldeMex|" + enc(a.DownID + AUTH + Address + AUTH + a.Name, Standarts.StandartPass);
        String[] f = {a.Name, a.ProfileID, a.Secret, a.Counter >= 0 ? "MBLH" : "MBLT", "" + a.Digits,
                a.Counter >= 0 ? "-" + a.Counter : "" + a.TimeStep, a.OffID, a.OffSecret, "" + a.Digits,
                Address, Address, "", "", "", "", a.PassReq, a.RP};
        return "TaldeMex|" + enc(String.join(AUTH, f), a.DownPass);
    }

    private void handle(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath(), in = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), out;
        int status = 200;
        synchronized (this) {
            try {
                out = path.endsWith(".asmx") ? soap(in) : rest(path, new JSONObject(in));
            } catch (Exception e) {
                Refused.add(path + " " + e.getMessage());
                status = 500;
                out = path.endsWith(".asmx") ? "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault><faultcode>soap:Server</faultcode><faultstring>"
                        + esc(String.valueOf(e.getMessage())) + "</faultstring></soap:Fault></soap:Body></soap:Envelope>" : "{\"Results\":\"False\"}";
            }
        }
        byte[] b = out.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", path.endsWith(".asmx") ? "text/xml; charset=utf-8" : "application/json");
        x.sendResponseHeaders(status, b.length);
        x.getResponseBody().write(b);
        x.close();
    }

    private String soap(String xml) throws Exception {
        Matcher m = Pattern.compile("<(?:\\w+:)?Body[^>]*>\\s*<(?:\\w+:)?(\\w+)").matcher(xml);
        if (!m.find()) throw new Exception("no SOAP method");
        String method = m.group(1), sp = Standarts.StandartPass, result = null;
        boolean ok = false;
        Account a;
        String[] f;
        switch (method) {
            case "GetProfile":
            case "GetOfflineProfile":
                result = profile(byId(dec(p(xml, "encId"), sp)), method.equals("GetOfflineProfile"));
                break;
            case "SetDownloaded":
                a = byId(dec(p(xml, "encId"), sp));
                ok = !a.Downloaded;
                a.Downloaded = true;
                break;
            case "CreateCredential":
                a = byId(p(xml, "profileId"));
                String token = random();
                sessions.put(token, a);
                result = enc(token, a.ProfileID);
                break;
            case "GetProfileIsDown":
                ok = session(p(xml, "token"), p(xml, "data"), "GDP").Downloaded;
                break;
            case "SetProfileIsDown":
                a = session(p(xml, "token"), p(xml, "data"), "SET");
                ok = !a.Downloaded;
                a.Downloaded = true;
                break;
            case "SetNotification":
                f = fields(dec(p(xml, "data"), sp));
                a = byId(f[0]);
                ok = appCode(a, f[1]) && answer(a, f[3], f[2]);
                break;
            case "SetNotificationStatus":
                ok = answer(session(p(xml, "token"), null, null), p(xml, "refCode"), p(xml, "code"));
                break;
            case "SetComProcess":
                ok = com(session(p(xml, "token"), null, null), p(xml, "type"), p(xml, "cid"), p(xml, "data"));
                break;
            case "SetQR":
                // pid, AppCode, code, site and, from MainActivity, the QR's one-time code
                f = fields(dec(p(xml, "data"), sp));
                a = byId(f[0]);
                ok = appCode(a, f[1]) && webLogin(a, f[3], f.length > 4 ? f[4] : null, f[2]);
                break;
            case "SetDLogin":
                ok = dLogin(session(p(xml, "token"), null, null), p(xml, "data"));
                break;
            case "SetDevice":
                ok = device(byId(dec(p(xml, "downId"), sp)), p(xml, "deviceId"), p(xml, "flag"), p(xml, "otp"));
                break;
            case "GetExpiredDevices":
                result = "";
                for (Map.Entry<String, String[]> e : byId(dec(p(xml, "encDownId"), sp)).Devices.entrySet())
                    result += "<ExpiredDevices><DeviceID>" + esc(e.getKey()) + "</DeviceID><DeviceInfo>" + esc(e.getValue()[0])
                            + "</DeviceInfo><ExpireDate>" + e.getValue()[1] + "</ExpireDate><isOver>" + e.getValue()[2] + "</isOver></ExpiredDevices>";
                break;
            case "SetNotificationToken":
                a = byId(dec(p(xml, "downId"), sp));
                a.PhoneInfo = dec(p(xml, "phoneInfo"), sp);
                a.PushToken = dec(p(xml, "token"), sp);
                ok = Tokens.add(a.PushToken);
                break;
            case "MakeCredentialOptions":
                result = esc(options(byId(p(xml, "profileID")), p(xml, "rp"), p(xml, "displayName")));
                break;
            case "AssertionOptionsPost":
                a = byId(p(xml, "profileID"));
                JSONArray allow = new JSONArray();
                for (String id : a.Credentials) allow.put(new JSONObject().put("type", "public-key").put("id", id));
                result = esc(new JSONObject().put("challenge", challenge(a)).put("allowCredentials", allow).toString());
                break;
            case "MakeCredentialM":
                ok = Attestations.add(p(xml, "attestationResponse"));
                break;
            default:
                throw new Exception("unknown method " + method);
        }
        if (result == null) {
            result = String.valueOf(ok);
            if (!ok) Refused.add(method);
        }
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><"
                + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result>" + result + "</" + method + "Result></"
                + method + "Response></soap:Body></soap:Envelope>";
    }

    private String rest(String path, JSONObject o) throws Exception {
        if (path.equals("/makeCredentialOptions")) return options(byId(o.getString("profileID")), o.getString("rp"), o.getString("displayName"));
        JSONObject client = new JSONObject(new String(bytes(o.getJSONObject("response").getString("clientDataJSON")), StandardCharsets.UTF_8));
        Account a = challenges.remove(url(bytes(client.getString("challenge"))));
        String id = url(bytes(o.getString("id")));
        if (path.equals("/makeCredential")) {
            if (a == null || a != byId(o.getString("profileID"))) throw new Exception("no such registration");
            a.Credentials.add(id);
            return "{\"Results\":\"OK\"}";
        }
        if (!path.equals("/makeAssertion")) throw new Exception("not found");
        boolean ok = a != null && a.Credentials.contains(id);
        if (ok) switch (o.optString("reqType")) {
            case "Notification": ok = answer(a, o.optString("refCode"), o.optString("otp")); break;
            case "WinLogin": ok = com(a, o.optString("wlType"), o.optString("cId"), o.optString("encInfo")); break;
            case "WLQRLogin": ok = dLogin(a, o.optString("encInfo")); break;
            case "DeviceAccept": ok = device(a, o.optString("cId"), o.optString("encInfo"), o.optString("otp")); break;
            case "QRLogin": ok = webLogin(a, o.optString("refCode"), o.optString("socketAddress"), o.optString("otp")); break;
            default: ok = false;
        }
        if (!ok) Refused.add(path);
        return "{\"Results\":\"" + (ok ? "OK" : "False") + "\"}";
    }

    /** Registration options (MakeCredentialOptions, or POST /makeCredentialOptions) with a new challenge. */
    private String options(Account a, String rp, String name) throws Exception {
        return new JSONObject().put("challenge", challenge(a)).put("rp", new JSONObject().put("id", rp).put("name", rp))
                .put("user", new JSONObject().put("id", a.ProfileID).put("name", name))
                .put("attestation", "none").put("authenticatorSelection", new JSONObject().put("authenticatorAttachment", "platform")).toString();
    }

    private String profile(Account a, boolean off) {
        if (a.Downloaded) return "<ErrorCode>ERR:00</ErrorCode>";
        String[] f = {"TokenID", off ? a.OffID : a.ProfileID, "SecretKey", off ? a.OffSecret : a.Secret, "TimeStep", "" + a.TimeStep,
                "Algorithm", "SHA1", "Counter", "" + Math.max(a.Counter, 0), "Length", "" + a.Digits, "OTPType", a.Counter >= 0 ? "MBLH" : "MBLT",
                "TimeDrift", "0", "AppCode", a.AppCode, "LogoPath", "", "PassReq", a.PassReq, "ProfileRP", off ? "" : a.RP,
                "OffTokenID", a.Name, "Unlock", "", "ChangePass", ""};
        String s = "";
        for (int i = 0; i < f.length; i += 2) s += "<" + f[i] + ">" + enc(f[i + 1], Standarts.StandartPass) + "</" + f[i] + ">";
        return s;
    }

    /** A profile enrolled by a password-protected text carries no AppCode and sends it empty. */
    private static boolean appCode(Account a, String code) {
        return code.isEmpty() || a.AppCode.equals(code);
    }

    /** Logs in the site of an open web QR (found by its one-time code, else by the site) once, given a valid code. */
    private boolean webLogin(Account a, String site, String qr, String otp) throws Exception {
        for (Map.Entry<String, String> e : webQrs.entrySet())
            if (qr == null && e.getValue().equals(site)) qr = e.getKey();
        if (!site.equals(webQrs.get(qr)) || !otpOk(a, otp)) return false;
        return QrLogins.add(webQrs.remove(qr));
    }

    /** Records the answer to a sign-in request: "0" rejects, a valid code approves. */
    private boolean answer(Account a, String ref, String code) throws Exception {
        if (refs.get(ref) != a) return false;
        String c = plain(a, code);
        if (c.equals("0")) Rejected.add(ref);
        else if (otpOk(a, c)) Approved.add(ref);
        else return false;
        refs.remove(ref);
        return true;
    }

    /** REG registers one of the account's computers; LOG logs it in and LGT locks it, given a valid code. */
    private boolean com(Account a, String type, String cid, String data) throws Exception {
        String t = dec(type, a.ProfileID), id = dec(cid, a.ProfileID);
        String[] f = fields(dec(data, a.ProfileID)), c = a.Computers.get(id);
        if (c == null || !f[0].equals(c[5]) || !f[1].equals(c[6]) || !f[2].equals(c[0])) return false;
        if (t.equals("REG")) return Registered.add(id);
        if (!otpOk(a, f[3])) return false;
        if (t.equals("LOG")) return LoggedIn.add(id);
        return t.equals("LGT") && Locked.add(id);
    }

    private boolean dLogin(Account a, String data) throws Exception {
        String[] f = fields(dec(data, a.ProfileID));
        if (!f[0].equals("LOG") || !winQrs.contains(f[1]) || !otpOk(a, f[2])) return false;
        winQrs.remove(f[1]);
        return QrLogins.add(f[1]);
    }

    /** Flag "0" accepts the device, "1" rejects it; either way it leaves the expiring list. */
    private boolean device(Account a, String deviceId, String flag, String otp) throws Exception {
        String id = dec(deviceId, Standarts.StandartPass), fl = dec(flag, Standarts.StandartPass);
        if (!a.Devices.containsKey(id) || !(fl.equals("0") || fl.equals("1")) || !otpOk(a, otp)) return false;
        a.Devices.remove(id);
        return (fl.equals("0") ? DevicesAccepted : DevicesRejected).add(id);
    }

    /** Takes a live CreateCredential token (once); with cmd, data must be cmd(;auth;)x under the profile id. */
    private Account session(String token, String data, String cmd) throws Exception {
        Account a = sessions.remove(token);
        if (a == null) throw new Exception("no session");
        if (cmd != null) {
            String[] f = fields(dec(data, a.ProfileID));
            if (!f[0].equals(cmd)) throw new Exception("bad " + cmd);
            dec(f[1], a.ProfileID);
        }
        return a;
    }

    private String challenge(Account a) {
        String c = random();
        challenges.put(c, a);
        Challenges.add(c);
        return c;
    }

    private boolean otpOk(Account a, String code) throws Exception {
        String c = plain(a, code);
        long t = a.Counter >= 0 ? a.Counter : System.currentTimeMillis() / 1000 / a.TimeStep - 1;
        for (long n = t; n < t + 3; n++) {
            if (otp(a.Secret, n, a.Digits).equals(c)) {
                if (a.Counter >= 0) a.Counter = n + 1;
                return true;
            }
        }
        return false;
    }

    /** RFC 4226 HOTP over the UTF-8 bytes of the secret; TOTP passes the time step number as counter. */
    static String otp(String secret, long counter, int digits) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
        int o = h[19] & 15;
        long v = ((h[o] & 0x7f) << 24 | (h[o + 1] & 255) << 16 | (h[o + 2] & 255) << 8 | (h[o + 3] & 255)) % (long) Math.pow(10, digits);
        return String.format("%0" + digits + "d", v);
    }

    /** A code sent plain or encrypted under the profile id. */
    private static String plain(Account a, String code) {
        try {
            return dec(code, a.ProfileID);
        } catch (Exception e) {
            return code.trim();
        }
    }

    private Account byId(String id) throws Exception {
        for (Account a : accounts)
            if (id.equals(a.DownID) || id.equals(a.ProfileID)) return a;
        throw new Exception("no such profile");
    }

    private static String p(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?(?:/>|>(.*?)</(?:\\w+:)?" + name + ">)", Pattern.DOTALL).matcher(xml);
        if (!m.find() || m.group(1) == null) return "";
        return m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String[] fields(String s) {
        return s.split("\\(;auth;\\)", -1);
    }

    private static String enc(String s, String key) {
        try {
            return Aes256.encrypt(s, key).replaceAll("\\s", "");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String dec(String s, String key) throws Exception {
        return Aes256.decrypt(s.replaceAll("\\s", ""), key);
    }

    private static byte[] bytes(String b64) {
        return Base64.getDecoder().decode(b64.replaceAll("\\s|=", "").replace('-', '+').replace('_', '/'));
    }

    private static String url(byte[] b) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private String random() {
        byte[] b = new byte[16];
        rnd.nextBytes(b);
        return url(b);
    }

    private static <T> List<T> list() {
        return Collections.synchronizedList(new ArrayList<>());
    }
}
