/*
 * Checks the QR login flow against the NotificationServer stub, which records each accepted login
 * in QrLogins. A scan starts either from a profile row's scan button on the main screen, where a
 * password profile asks for its PIN, or from ProfileActivity's action-bar button, where no PIN
 * dialog is answered in these tests. The scanner's answer is fed in through answerScan. Because
 * QrLogins keeps growing within a test, each later check counts the total rather than the newest
 * entry. Refused cases are checked through the alert text, an empty QrLogins list and the loading
 * indicator.
 */
package com.taldemex.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import database.DBHelper;
import stubs.NotificationServer;

/** J6 and J20: QR login to a web site or a Windows log-in screen with the profile's one-time code. */
@RunWith(RobolectricTestRunner.class)
public class QrLoginTest extends AppHarness {
    /**
     * The web-site URL all the web QR codes here are built for. QrLogins is compared against it.
     */
    private static final String SITE = "https://portal.example";

    @Test
    public void rowScanLogsInWebAndWindowsAfterPin() {
        // A password profile with PIN 123456, so every scan from the row opens the PIN dialog.
        MainActivity main = install(account("01"), R.string.password, "123456");
        scanFromRow(main, server.webQr(SITE));
        pin("123456");
        assertEquals(List.of(SITE), server.QrLogins);
        assertEquals(context.getString(R.string.processSuccess), message());
        // The second scan needs the PIN again; an earlier correct PIN does not carry over to the
        // next login.
        scanFromRow(main, server.windowsQr("WLQR_KEY_PLACEHOLDER"));
        pin("123456");
        // QrLogins already holds the web login, so a successful Windows login brings it to 2.
        assertEquals(2, server.QrLogins.size());
        assertEquals(context.getString(R.string.processSuccess), message());
    }

    @Test
    public void profileScreenQrButtonLogsInForOpenProfile() {
        ProfileActivity p = profileScreen(install(account("01"), R.string.passwordless, ""));
        // In this screen the action bar's btnLang view starts the scanner; it is tapped again
        // before each scan.
        p.getSupportActionBar().getCustomView().findViewById(R.id.btnLang).performClick();
        // The profile is passwordless, so the scan result alone must complete the login, with no
        // PIN step.
        answerScan(p, server.webQr(SITE));
        assertEquals(List.of(SITE), server.QrLogins);
        assertEquals(context.getString(R.string.processSuccess), message());
        p.getSupportActionBar().getCustomView().findViewById(R.id.btnLang).performClick();
        answerScan(p, server.windowsQr("QR_WINDOWS_KEY_PLACEHOLDER"));
        assertEquals(2, server.QrLogins.size());
        assertEquals(context.getString(R.string.processSuccess), message());
    }

    @Test
    public void emptyOrWrongPinAndForeignQrAreRefused() {
        MainActivity main = install(account("01"), R.string.password, "123456");
        scanFromRow(main, server.webQr(SITE));
        Dialog pin = ShadowDialog.getLatestDialog();
        // An empty PIN is refused with notEmpty while the same dialog stays usable, as the next
        // lines type into it again.
        pin.findViewById(R.id.btnAdd2).performClick();
        assertEquals(context.getString(R.string.notEmpty), alert());
        ((TextView) pin.findViewById(R.id.txtDownPass)).setText("654321");
        pin.findViewById(R.id.btnAdd2).performClick();
        assertEquals(context.getString(R.string.passError), alert());
        // Neither refused PIN may reach the server.
        assertTrue(server.QrLogins.isEmpty());
        // A URL the server did not issue must be refused as an incorrect QR.
        scanFromRow(main, "https://example.org/not-ours");
        assertEquals(context.getString(R.string.incorrectQR), alert());
        // Clears the recorded alert, so the next check passes only if "abc" raises its own
        // incorrectQR alert rather than reading the previous one.
        ShadowAlertDialog.reset();
        scanFromRow(main, "abc");
        assertEquals(context.getString(R.string.incorrectQR), alert());
    }

    @Test
    public void ssoProfileWithoutCredentialChecksPin() {
        NotificationServer.Account a = account("01");
        MainActivity main = install(a, R.string.password, "123456");
        // An SSO site stored under the DownID with no FIDO2 credential must not let the password
        // profile skip its PIN check.
        new DBHelper(context).AddSite(a.DownID, "SSO", "sso.example");
        scanFromRow(main, server.webQr(SITE, "QR_KEY_PLACEHOLDER"));
        Dialog pin = ShadowDialog.getLatestDialog();
        ((TextView) pin.findViewById(R.id.txtDownPass)).setText("654321");
        pin.findViewById(R.id.btnAdd2).performClick();
        assertEquals(context.getString(R.string.passError), alert());
        assertTrue(server.QrLogins.isEmpty());
    }

    /** The profile screen of an SSO profile with no FIDO2 credential sends its QR logins directly. */
    @Test
    public void profileScreenSsoWithoutCredentialLogsIn() {
        NotificationServer.Account a = account("01");
        MainActivity main = install(a, R.string.passwordless, "");
        // Here the site is stored under the ProfileID rather than the DownID, and the profile is
        // passwordless.
        new DBHelper(context).AddSite(a.ProfileID, "SSO", "sso.example");
        ProfileActivity p = profileScreen(main);
        p.getSupportActionBar().getCustomView().findViewById(R.id.btnLang).performClick();
        answerScan(p, server.webQr(SITE, "QR_WEB_KEY_PLACEHOLDER"));
        assertEquals(List.of(SITE), server.QrLogins);
        assertEquals(context.getString(R.string.processSuccess), message());
        p.getSupportActionBar().getCustomView().findViewById(R.id.btnLang).performClick();
        answerScan(p, server.windowsQr("QR_WINDOWS_KEY_PLACEHOLDER"));
        assertEquals(2, server.QrLogins.size());
        // After the last login the loading indicator must be off again.
        assertFalse(loading());
    }

    @Test
    public void profileScreenScanCancelledOrForeignStopsLoading() {
        ProfileActivity p = profileScreen(install(account("01"), R.string.passwordless, ""));
        p.getSupportActionBar().getCustomView().findViewById(R.id.btnLang).performClick();
        // Answers the scanner with RESULT_CANCELED and no data, as when the user backs out. The
        // screen must drop its loading state.
        shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        idle();
        assertFalse(loading());
        p.getSupportActionBar().getCustomView().findViewById(R.id.btnLang).performClick();
        answerScan(p, "https://example.org/not-ours");
        assertEquals(context.getString(R.string.incorrectQR), alert());
        assertFalse(loading());
    }

    /** Opens the first profile row's own screen (a fingerprint row once the sensor has matched). */
    static ProfileActivity profileScreen(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.lstPList);
        // The RecyclerView fills its rows only after the profiles load, so the tap waits until a
        // row exists.
        waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.profileSelect).performClick();
        // A prompt exists only for fingerprint rows; other rows go straight on.
        if (ShadowBiometricPrompt.getCurrentPrompt() != null) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        // The started intent is turned into a running ProfileActivity, since Robolectric does not
        // start it on its own.
        return Robolectric.buildActivity(ProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /** Taps the first profile row's scan button and answers the scanner. */
    static void scanFromRow(MainActivity main, String qr) {
        RecyclerView list = main.findViewById(R.id.lstPList);
        waitFor(() -> list.getChildCount() > 0);
        // The row's own scan button opens the scanner for that row's profile; answerScan then
        // hands the scanner the QR text.
        list.getChildAt(0).findViewById(R.id.scanButton).performClick();
        answerScan(main, qr);
    }

    private static void pin(String pin) {
        // The latest dialog is the PIN dialog opened by the scan.
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.txtDownPass)).setText(pin);
        d.findViewById(R.id.btnAdd2).performClick();
        // Lets the login run before the caller checks QrLogins and the message.
        idle();
    }
}
