/*
 * Gathers static helpers for the app's one-time codes, sign-in method labels, phone details and
 * small UI values. GenerateOTP and GenerateOTPDec read a Profile's secret, digit count and
 * TimeStep, pass them to the private HOTP routine and, for counter profiles, write the advanced
 * counter back through DBHelper. GenerateOffOTP and KodBul serve offline challenges.
 * GetPhoneInformation builds the phone record that isEqualsDBInformation compares with the stored
 * one and saves. The static resolver must be assigned before getUniquePsuedoID is called.
 */
package com.taldemex.op.Helper;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.TypedValue;

import com.taldemex.op.R;
import com.taldemex.op.security.Aes256;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import database.DBHelper;
import database.models.PhoneInformation;
import database.models.Profile;

/**
 * Shared key, one-time codes (RFC 4226 / RFC 6238, HMAC-SHA1), login method labels and phone details.
 */
public class Standarts {

    // The key shared with the notification server; its real value is not part of this code.
    public static String StandartPass = "<STANDART_PASS_PLACEHOLDER>";
    // Set by MainActivity.onCreate.
    public static ContentResolver resolver;

    /**
     * Shared by every getRandomString call.
     */
    private static final Random random = new Random();

    public static String getUniquePsuedoID() {
        // Reads ANDROID_ID through resolver, so this throws while resolver is still null.
        // GenerateOTPDec also uses the value as the pass that encrypts the stored counter.
        return Settings.Secure.getString(resolver, Settings.Secure.ANDROID_ID);
    }

    /**
     * TimeStep "N" gives TOTP with an N-second step; "-N" is a counter profile: HOTP at N, then
     * "-(N+1)" is stored (encrypted with the device ID, as ProfileCrypto stores it) and kept in p.
     */
    public static String GenerateOTPDec(Profile p, Context c) throws Exception {
        // The secret's UTF-8 bytes are the HMAC key, with no Base32 or hex decoding.
        byte[] secret = p.SecretKey.getBytes(StandardCharsets.UTF_8);
        int digits = Integer.parseInt(p.OtpDigit);
        // A counter profile computes the code before advancing, so every call uses up one counter
        // value: "-5" gives HOTP(5) and leaves "-6" both in p and in the database.
        if (p.TimeStep.startsWith("-")) {
            long counter = Long.parseLong(p.TimeStep.substring(1));
            String code = HOTP(secret, counter, digits);
            p.TimeStep = "-" + (counter + 1);
            new DBHelper(c).UpdateCounter(p.ProfileId, Aes256.encrypt(p.TimeStep, getUniquePsuedoID()));
            return code;
        }
        // Time profile: with TimeStep "30", the code changes each 30 seconds of epoch time.
        return HOTP(secret, System.currentTimeMillis() / 1000 / Long.parseLong(p.TimeStep), digits);
    }

    public static String GenerateOTP(Profile p, Context c) throws Exception {
        // The code is sent encrypted, with the profile's id as the pass.
        return Aes256.encrypt(GenerateOTPDec(p, c), p.ProfileId);
    }

    public static String GenerateOffOTP(Profile offline, String count, Context c) {
        // The counter comes from the challenge, and the profile's stored counter is left
        // untouched.
        return HOTP(offline.SecretKey.getBytes(StandardCharsets.UTF_8), Long.parseLong(count), Integer.parseInt(offline.OtpDigit));
    }

    // The digits after an offline challenge's key character, read as a decimal counter.
    public static String GetOffCode(String code) {
        // Parsing drops leading zeros, so "0042" gives "42". Any non-digit throws
        // NumberFormatException.
        return String.valueOf(Integer.parseInt(code));
    }

    // The key character moved forward count places within its own range (A-Z, a-z or 0-9).
    public static String KodBul(char key, int count) {
        // A character that is not a letter falls into the digit range. KodBul('Y', 3) gives 24 + 3
        // = 27, and 27 mod 26 = 1, so "B".
        char first = key >= 'A' && key <= 'Z' ? 'A' : key >= 'a' && key <= 'z' ? 'a' : '0';
        int range = first == '0' ? 10 : 26;
        // A character outside all three ranges, such as '!', comes back unchanged.
        if (key < first || key >= first + range)
            return String.valueOf(key);
        // floorMod keeps negative counts in range: KodBul('0', -1) gives "9".
        return String.valueOf((char) (first + Math.floorMod(key - first + count, range)));
    }

    private static String HOTP(byte[] secret, long counter, int digits) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret, "HmacSHA1"));
            // The counter is encoded as 8 big-endian bytes.
            byte[] h = mac.doFinal(ByteBuffer.allocate(8).putLong(counter).array());
            // Dynamic truncation: the low 4 bits of the last byte choose the offset (0 to 15).
            // With SHA-1's 20 bytes, o + 3 stays within the array.
            int o = h[h.length - 1] & 0xf;
            // Masking the top byte with 0x7f clears the sign bit, so bin is never negative.
            int bin = ((h[o] & 0x7f) << 24) | ((h[o + 1] & 0xff) << 16) | ((h[o + 2] & 0xff) << 8) | (h[o + 3] & 0xff);
            // Keeps the lowest `digits` decimal digits. For example, bin 1234567 with 6 digits
            // gives "234567".
            StringBuilder code = new StringBuilder(Long.toString(bin % (long) Math.pow(10, digits)));
            // Pads with leading zeros: 12345 with 6 digits becomes "012345".
            while (code.length() < digits)
                code.insert(0, '0');
            return code.toString();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // AuthType "0", "1", "2" -> its label.
    public static String GetAuthMethod(String authType, Context c) {
        switch (authType) {
            case "0": return c.getString(R.string.passwordless);
            case "1": return c.getString(R.string.password);
            case "2": return c.getString(R.string.fingerprint);
            default: return "";
        }
    }

    // Labels of the methods whose code passReq holds; an empty or missing passReq allows all.
    public static List<String> GetMethods(Context c, String passReq) {
        // The codes are checked one character at a time and added in the fixed order 0, 1, 2. So
        // "12" yields the password and fingerprint labels.
        List<String> methods = new ArrayList<>();
        for (String code : new String[]{"0", "1", "2"})
            if (passReq == null || passReq.isEmpty() || passReq.contains(code))
                methods.add(GetAuthMethod(code, c));
        return methods;
    }

    public static PhoneInformation GetPhoneInformation(String profileId, Context c) {
        PhoneInformation info = new PhoneInformation();
        info.ProfileID = profileId;
        info.PhoneModel = Build.MODEL;
        info.PhoneName = Build.MANUFACTURER;
        info.PhoneOS = "Android";
        info.PhoneOSVersion = Build.VERSION.RELEASE;
        info.PhoneOSVersion2 = String.valueOf(Build.VERSION.SDK_INT);
        info.PhoneIP = "";
        try {
            // Stops at the first IPv4 address that is not loopback. If there is none, or
            // enumeration throws, PhoneIP stays "".
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InetAddress address : Collections.list(ni.getInetAddresses()))
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        info.PhoneIP = address.getHostAddress();
                        return info;
                    }
        } catch (Exception e) {
        }
        return info;
    }

    // True when the DB already holds these details for the profile; otherwise stores them.
    public static boolean isEqualsDBInformation(PhoneInformation info, String profileId, Context c) {
        DBHelper db = new DBHelper(c);
        PhoneInformation stored = db.getPhoneInformationByProfileID(profileId);
        // All six detail fields are compared. ProfileID is not compared because the lookup is
        // already made by profileId.
        if (stored != null && Objects.equals(stored.PhoneModel, info.PhoneModel) && Objects.equals(stored.PhoneName, info.PhoneName)
                && Objects.equals(stored.PhoneIP, info.PhoneIP) && Objects.equals(stored.PhoneOS, info.PhoneOS)
                && Objects.equals(stored.PhoneOSVersion, info.PhoneOSVersion) && Objects.equals(stored.PhoneOSVersion2, info.PhoneOSVersion2))
            return true;
        // Both branches return false, so calling this again with the same info returns true.
        if (stored == null)
            db.AddPhoneInformation(info);
        else
            db.UpdatePhoneInformation(info);
        return false;
    }

    public static int getValueInDP(Context c, int dp) {
        // The cast truncates: 10 dp at density 2.75 gives 27.5, which becomes 27.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, c.getResources().getDisplayMetrics());
    }

    public static String getRandomString(int n) {
        String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
        StringBuilder s = new StringBuilder();
        // Draws from 36 upper-case letters and digits. An n of zero or less gives "".
        for (int i = 0; i < n; i++)
            s.append(chars.charAt(random.nextInt(chars.length())));
        return s.toString();
    }
}
