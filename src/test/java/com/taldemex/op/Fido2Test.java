/*
 * Runs FIDO2 registration and sign-in through MainActivity and ProfileActivity against the
 * NotificationServer stub, handing the app serialized FIDO2 responses through onActivityResult
 * where Google Play services would. register() scans a profile QR on the add tab and answers
 * request code 1 with an attestation. The tests then scan QR logins and answer request code 2 with
 * an assertion or an authenticator error. Each response's clientDataJSON carries the stub's newest
 * challenge, so a response must be built only after the app has fetched that challenge.
 */
package com.taldemex.op;

import static com.taldemex.op.QrLoginTest.message;
import static com.taldemex.op.QrLoginTest.scanFromRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.fido.Fido;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAssertionResponse;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorAttestationResponse;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorErrorResponse;
import com.google.android.gms.fido.fido2.api.common.ErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import database.DBHelper;
import database.models.Sites;
import stubs.NotificationServer;

/**
 * J13's FIDO2 registration and J22: a profile QR with a relying party registers a credential
 * (RegisterFirst, then the FIDO2 result -> /makeCredential stores the SSO site); a QR login on that
 * profile then signs with it (AssertionOptionsPost, then the FIDO2 result -> /makeAssertion).
 */
@RunWith(RobolectricTestRunner.class)
public class Fido2Test extends AppHarness {
    /**
     * The credential id used for registration and for every accepted assertion; base64url without
     * padding, {7,1,2,3,4,5} becomes "BwECAwQF", the string the stub's account must list.
     */
    private static final byte[] KEY = {7, 1, 2, 3, 4, 5};

    @Test
    public void registeredCredentialSignsInAndUnknownOneIsRefused() throws Exception {
        // One registration leaves one challenge on the stub, one local site under DownID named
        // "SSO" with the relying party as its address, and KEY in the account's credentials.
        NotificationServer.Account a = ssoAccount();
        MainActivity main = register(server, a);
        assertEquals(1, server.Challenges.size());
        Sites sso = new DBHelper(context).GetSitesList(a.DownID).get(0);
        assertEquals("SSO " + a.RP, sso.SiteName + " " + sso.SiteAddress);
        assertEquals(List.of(Base64.getUrlEncoder().withoutPadding().encodeToString(KEY)), a.Credentials);

        // A Windows QR and then a web QR each succeed with KEY; the web login is recorded under
        // its portal address, so QrLogins reaches 2.
        scanFromRow(main, server.windowsQr("WLQR_KEY_PLACEHOLDER"));
        main.onActivityResult(2, Activity.RESULT_OK, fido(assertion(KEY)));
        waitFor(() -> context.getString(R.string.processSuccess).equals(message()));
        assertEquals(1, server.QrLogins.size());
        scanFromRow(main, server.webQr("https://portal.example", "QR_KEY_PLACEHOLDER"));
        main.onActivityResult(2, Activity.RESULT_OK, fido(assertion(KEY)));
        waitFor(() -> server.QrLogins.size() == 2);
        assertEquals("https://portal.example", server.QrLogins.get(1));

        // An assertion for a credential id the server never registered ends in processFailed and
        // adds no QR login, so the count stays at 2.
        scanFromRow(main, server.windowsQr("WLQR_KEY_PLACEHOLDER"));
        main.onActivityResult(2, Activity.RESULT_OK, fido(assertion(new byte[]{9, 9, 9})));
        waitFor(() -> context.getString(R.string.processFailed).equals(message()));
        assertEquals(2, server.QrLogins.size());
    }

    /** A sign-in fails with a message when the authenticator refuses or the assertion cannot be posted. */
    @Test
    public void authenticatorErrorAndLostServerEndTheLoading() throws Exception {
        // An authenticator refusal shows its error code name and message, and a valid assertion
        // posted to a stopped stub fails; neither path may leave the loading dialog up.
        MainActivity main = register(server, ssoAccount());
        scanFromRow(main, server.windowsQr("WLQR_KEY_PLACEHOLDER"));
        main.onActivityResult(2, Activity.RESULT_OK, refused());
        assertEquals("NOT_ALLOWED_ERR: cancelled", alert());
        assertFalse(loading());
        scanFromRow(main, server.windowsQr("WLQR_KEY_PLACEHOLDER"));
        server.stop();
        main.onActivityResult(2, Activity.RESULT_OK, fido(assertion(KEY)));
        waitFor(() -> context.getString(R.string.processFailed).equals(message()));
        assertFalse(loading());
    }

    /**
     * The same two failures started from ProfileActivity: the bar's btnLang click comes before
     * answerScan, and each result is delivered to the profile screen with request code 2.
     */
    @Test
    public void profileScreenAuthenticatorErrorAndLostServerEndTheLoading() throws Exception {
        NotificationServer.Account a = ssoAccount();
        MainActivity main = register(server, a);
        new DBHelper(context).AddSite(a.ProfileID, "SSO", a.RP);
        ProfileOpenTest.fingerprints(1);
        ProfileActivity p = QrLoginTest.profileScreen(main);
        p.getSupportActionBar().getCustomView().findViewById(R.id.btnLang).performClick();
        answerScan(p, server.windowsQr("QR_WINDOWS_KEY_PLACEHOLDER"));
        p.onActivityResult(2, Activity.RESULT_OK, refused());
        assertEquals("NOT_ALLOWED_ERR: cancelled", alert());
        assertFalse(loading());
        p.getSupportActionBar().getCustomView().findViewById(R.id.btnLang).performClick();
        answerScan(p, server.windowsQr("QR_WINDOWS_KEY_PLACEHOLDER"));
        server.stop();
        // Clears the earlier refusal alert so the wait below ends only on a dialog raised by the
        // failed post.
        ShadowAlertDialog.reset();
        p.onActivityResult(2, Activity.RESULT_OK, fido(assertion(KEY)));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertFalse(loading());
    }

    private NotificationServer.Account ssoAccount() {
        NotificationServer.Account a = account("2");
        a.RP = "login.example";
        return a;
    }

    /**
     * Scans the account's profile QR on the add tab; the app starts the FIDO2 registration and the host
     * (Google Play) answers it; returns once the app has stored the SSO site.
     */
    static MainActivity register(NotificationServer server, NotificationServer.Account a) throws Exception {
        MainActivity main = launch(null).get();
        main.findViewById(R.id.navigation_pAdd).performClick();
        idle();
        answerScan(main, server.add(a));
        main.onActivityResult(1, Activity.RESULT_OK, fido(response(AuthenticatorAttestationResponse.class,
                KEY, client(server, "webauthn.create"), new byte[]{(byte) 0xa0}, new String[]{"internal"})));
        // The site is stored only after the stub answers, so the method polls the database until a
        // row exists for DownID.
        waitFor(() -> !new DBHelper(main).GetSitesList(a.DownID).isEmpty());
        return main;
    }

    /**
     * Constructor order: credential id, webauthn.get clientData, 37 zero bytes of authenticator
     * data, a two-byte signature and no user handle.
     */
    private byte[] assertion(byte[] key) throws Exception {
        return response(AuthenticatorAssertionResponse.class, key, client(server, "webauthn.get"), new byte[37], new byte[]{48, 0}, null);
    }

    /** clientDataJSON as the authenticator writes it, carrying the server's latest challenge. */
    private static byte[] client(NotificationServer server, String type) {
        // Only the newest challenge is used; an empty list makes get(-1) throw
        // IndexOutOfBoundsException.
        String challenge = server.Challenges.get(server.Challenges.size() - 1);
        return ("{\"type\":\"" + type + "\",\"challenge\":\"" + challenge + "\",\"origin\":\"android:apk-key-hash:test\"}").getBytes(StandardCharsets.UTF_8);
    }

    /** The response bytes Google Play services hands back (its constructors are not public). */
    private static byte[] response(Class<?> type, Object... fields) throws Exception {
        // The values go straight to the first declared constructor, so their count, order and
        // types must match its parameters or newInstance throws IllegalArgumentException.
        Constructor<?> c = type.getDeclaredConstructors()[0];
        c.setAccessible(true);
        return (byte[]) type.getMethod("serializeToBytes").invoke(c.newInstance(fields));
    }

    /**
     * The third argument is 0; the app shows this response as "NOT_ALLOWED_ERR: cancelled".
     */
    private static Intent refused() throws Exception {
        return new Intent().putExtra(Fido.FIDO2_KEY_ERROR_EXTRA, response(AuthenticatorErrorResponse.class, ErrorCode.NOT_ALLOWED_ERR.getCode(), "cancelled", 0));
    }

    private static Intent fido(byte[] response) {
        return new Intent().putExtra(Fido.FIDO2_KEY_RESPONSE_EXTRA, response);
    }
}
