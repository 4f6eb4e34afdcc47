/*
 * Pins down the low-level rules that the screen tests depend on. These are the Aes256 text format
 * and its Legacy counterpart, how Profile.ProfileCrypto picks keys when decrypting and encrypting,
 * and the codes Standarts.GenerateOTPDec produces for time-based and counter-based profiles. It
 * also covers GetMethods' choices, the offline-code helpers, inserts that report false, and the
 * columns and primary keys of a fresh database. Tests that call ProfileCrypto or GenerateOTPDec
 * first set Standarts.resolver from the Robolectric context. Expected values come from the
 * well-known RFC 4226 and 6238 test vectors and from strings encrypted under "pass-1".
 */
package com.taldemex.op;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.taldemex.op.Helper.Standarts;
import com.taldemex.op.security.Aes256;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import database.DBHelper;
import database.models.Profile;

/** The rules the jobs rest on: the Aes256 format, ProfileCrypto, one-time codes, methods, offline codes, tables. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends AppHarness {
    /**
     * The key that an Encrypt call in ProfileCrypto uses in this environment: the tests decrypt
     * Encrypt's output and stored fields with it.
     */
    private static final String DEVICE = "5a1f0c93e2b74d68";
    /** "30" under "pass-1"; verified to fail the padding check under DEVICE. */
    private static final String UNDER_PASS = "QXV0aFRha2V9Qa4Ht6sdrr9kkV1uq8m8jZd1242iV4A=";

    @Test
    public void aes256Format() throws Exception {
        // The non-ASCII letter and the 100 extra characters make the text span several cipher
        // blocks and test the UTF-8 round trip.
        String text = "Şifre|" + "x".repeat(100);
        String a = Aes256.encrypt(text, "k"), b = com.taldemex.op.security.Legacy.Aes256.encrypt(text, "k");
        assertEquals(text, Aes256.decrypt(a, "k"));
        // Each implementation must decrypt the other's output, so values stored by either one stay
        // readable.
        assertEquals(text, com.taldemex.op.security.Legacy.Aes256.decrypt(a, "k"));
        assertEquals(text, Aes256.decrypt(b, "k"));
        // Encrypted text must begin, once Base64-decoded, with the 8 ASCII bytes "AuthTake".
        assertEquals("AuthTake", new String(Arrays.copyOf(android.util.Base64.decode(a, 0), 8), StandardCharsets.US_ASCII));
        assertEquals("30", Aes256.decrypt(UNDER_PASS, "pass-1"));
        // The wrong key must throw rather than return noise, because the padding check fails for
        // this value.
        assertThrows(Exception.class, () -> Aes256.decrypt(UNDER_PASS, DEVICE));
        // Forty zero bytes must be refused with IllegalArgumentException specifically, not just
        // any exception.
        assertThrows(IllegalArgumentException.class, () -> Aes256.decrypt(android.util.Base64.encodeToString(new byte[40], 0), "k"));
    }

    @Test
    public void profileCryptoFallsBackToGivenPassword() throws Exception {
        Standarts.resolver = context.getContentResolver();
        Profile p = new Profile();
        // Each public field holds its own name encrypted under "pass-1", so a correctly decrypted
        // field equals its name.
        for (java.lang.reflect.Field f : Profile.class.getFields()) f.set(p, Aes256.encrypt(f.getName(), "pass-1"));
        p.TimeStep = UNDER_PASS;
        p.ProfileCrypto(Profile.P_Type.Decrypt, "pass-1");
        // TimeStep cannot be decrypted with DEVICE, so this result shows that decrypting went on
        // to the given password.
        assertEquals("30", p.TimeStep);
        assertEquals("SecretKey", p.SecretKey);
        assertEquals("ProfilePass", p.ProfilePass);
        p.ProfileCrypto(Profile.P_Type.Encrypt, "ignored");
        // Encrypt ignores the password passed in: the field comes back under DEVICE.
        assertEquals("SecretKey", Aes256.decrypt(p.SecretKey, DEVICE));
    }

    @Test
    public void profileCryptoRetriesWholeGroupFromStoredText() throws Exception {
        Standarts.resolver = context.getContentResolver();
        Profile p = new Profile();
        for (java.lang.reflect.Field f : Profile.class.getFields()) f.set(p, Aes256.encrypt(f.getName(), "pass-1"));
        // both under "pass-1": the first passes the padding check under DEVICE (giving noise), the second fails it
        p.LogoPath = "QXV0aFRha2X+H46d0tiyFMarHDoQbYpolkJhoVcsfH8=";
        p.NameSurname = "QXV0aFRha2VMwaJ7ER/W5uqBb8QH0uZS74x11f5WyFU=";
        p.ProfileCrypto(Profile.P_Type.Decrypt, "pass-1");
        // LogoPath alone would have decrypted under DEVICE to noise. The test expects it to be
        // recovered, which needs the fields to be decrypted again from their stored text once
        // NameSurname fails.
        assertEquals("LogoPath", p.LogoPath);
        assertEquals("NameSurname", p.NameSurname);
        assertEquals("ProfilePass", p.ProfilePass);
    }

    /** An insert the table refuses (here a key already stored) reports false. */
    @Test
    public void refusedInsertsReportFalse() throws Exception {
        DBHelper db = new DBHelper(context);
        database.models.Notification n = new database.models.Notification();
        for (java.lang.reflect.Field f : database.models.Notification.class.getFields()) f.set(n, "x");
        // All fields hold the same "x", so the second insert repeats the key; Add must return
        // false rather than throw.
        assertTrue(db.AddNotification(n));
        assertFalse(db.AddNotification(n));
        database.models.PhoneInformation phone = Standarts.GetPhoneInformation("PID-1", context);
        assertTrue(db.AddPhoneInformation(phone));
        assertFalse(db.AddPhoneInformation(phone));
        database.models.Computers c = new database.models.Computers();
        for (java.lang.reflect.Field f : database.models.Computers.class.getFields()) f.set(c, "x");
        assertTrue(db.AddComputers(c));
        assertFalse(db.AddComputers(c));
    }

    @Test
    public void oneTimeCodesFollowRfc4226And6238() throws Exception {
        Standarts.resolver = context.getContentResolver();
        String secret = "12345678901234567890", addr = server.Address;
        // RFC 6238 at T=59s with a 30 s step is counter 1; a step just under now gives counter 1 too
        Profile totp = new Profile("", "", secret, "PID-T", "", "", "", "", String.valueOf(System.currentTimeMillis() / 1000 - 1), "8", addr, addr, "", "T", "", "0", "", "", "", "");
        assertEquals("94287082", Standarts.GenerateOTPDec(totp, context));

        DBHelper db = new DBHelper(context);
        Profile hotp = new Profile("", "", secret, "PID-H", "", "", "", "", "-0", "6", addr, addr, "", "H", "", "0", "", "", "", "");
        // The profile is stored encrypted, as the app stores it, and reloaded each round, so the
        // counter must persist in the database between codes.
        hotp.ProfileCrypto(Profile.P_Type.Encrypt, "");
        db.AddProfile(hotp);
        String[] codes = new String[3];
        for (int i = 0; i < 3; i++) {
            Profile p = db.getProfileByID("PID-H");
            p.ProfileCrypto(Profile.P_Type.Decrypt, "");
            codes[i] = Standarts.GenerateOTPDec(p, context);
        }
        // These are RFC 4226's codes for counters 0, 1 and 2, starting from the stored "-0".
        assertArrayEquals(new String[]{"755224", "287082", "359152"}, codes);
        // After three codes the stored TimeStep reads "-3": the counter keeps its leading minus
        // and goes up by one for each code.
        assertEquals("-3", Aes256.decrypt(db.getProfileByID("PID-H").TimeStep, DEVICE));
    }

    @Test
    public void methodsFollowPassReq() {
        String none = context.getString(R.string.passwordless), pin = context.getString(R.string.password), finger = context.getString(R.string.fingerprint);
        // An empty or null requirement offers all three methods in this order.
        assertEquals(List.of(none, pin, finger), Standarts.GetMethods(context, ""));
        assertEquals(List.of(none, pin, finger), Standarts.GetMethods(context, null));
        assertEquals(List.of(pin, finger), Standarts.GetMethods(context, "12"));
        assertEquals(List.of(none), Standarts.GetMethods(context, "0"));
    }

    @Test
    public void offlineChallengeKeyAndCounter() {
        // Leading zeros are dropped ("0042" gives "42"), and an empty string throws
        // NumberFormatException.
        assertEquals("42", Standarts.GetOffCode("0042"));
        assertThrows(NumberFormatException.class, () -> Standarts.GetOffCode(""));
        // The expected shifts: 'A' by 3 gives 'D', 'y' by 3 wraps to 'b', '8' by 5 wraps to '3',
        // and '#' is left unchanged.
        assertEquals("D", Standarts.KodBul('A', 3));
        assertEquals("b", Standarts.KodBul('y', 3));
        assertEquals("3", Standarts.KodBul('8', 5));
        assertEquals("#", Standarts.KodBul('#', 5));
    }

    @Test
    public void freshDatabaseHasTablesWithKeys() {
        SQLiteDatabase db = new DBHelper(context).getReadableDatabase();
        // Each table must have exactly the model's column names, with only the named column as
        // primary key.
        assertEquals(columns(Profile.GetColumnNames(), "ProfileName"), columns(db, "Profile"));
        assertEquals(columns(database.models.Notification.GetColumnNames(), "RefCode"), columns(db, "Notification"));
        assertEquals(columns(database.models.PhoneInformation.GetColumnNames(), "ProfileID"), columns(db, "PhoneInformation"));
    }

    /** column -> 1 for the primary key, 0 otherwise */
    private static TreeMap<String, Integer> columns(String[] names, String key) {
        TreeMap<String, Integer> m = new TreeMap<>();
        // Marks only the named key column with 1, matching how table_info marks a single-column
        // primary key.
        for (String n : names) m.put(n, n.equals(key) ? 1 : 0);
        return m;
    }

    private static TreeMap<String, Integer> columns(SQLiteDatabase db, String table) {
        TreeMap<String, Integer> m = new TreeMap<>();
        // table_info returns one row per column; its pk field is 0 for columns outside the primary
        // key. A TreeMap makes the comparison independent of column order.
        try (Cursor c = db.rawQuery("pragma table_info(" + table + ")", null)) {
            while (c.moveToNext()) m.put(c.getString(c.getColumnIndex("name")), c.getInt(c.getColumnIndex("pk")));
        }
        return m;
    }
}
