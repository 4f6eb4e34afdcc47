/*
 * Feeds sign-in requests to the app as Firebase would, through MessagingService.onMessageReceived,
 * then answers the popup MainActivity shows with a button, PIN, fingerprint or reference
 * character. Each test checks what the NotificationServer stub recorded in Approved, Rejected,
 * LoggedIn or QrLogins. push() builds a full request bundle whose defaults a test can override by
 * key. popup() returns MainActivity's static notDialog, so each test closes or answers one popup
 * before pushing the next request. Other tests cover the pending list and badge, information and
 * update pushes, and push-token delivery through the GooglePlayHost shadows.
 */
package com.taldemex.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.taldemex.op.Helper.Standarts;
import com.taldemex.op.Services.MessagingService;
import com.taldemex.op.security.Aes256;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import database.DBHelper;
import database.models.Computers;
import database.models.Profile;
import stubs.NotificationServer;

/** J9 pending list, J10 approve/reject, J11 pushes (MessagingService), J15 push token. */
@RunWith(RobolectricTestRunner.class)
public class NotificationTest extends AppHarness {

    @Test
    public void pendingListShowsFreshRequestsAndOpensOne() {
        NotificationServer.Account a = account("01");
        MainActivity main = install(a, R.string.passwordless, "");
        // Both requests are stored and pop up on arrival; each popup is closed unanswered so both
        // stay pending until the list opens.
        String old = server.signIn(a), fresh = server.signIn(a);
        // a request older than one minute is deleted when the list loads
        push(a, old, "date", date(-120000), "username", "old");
        popup().findViewById(R.id.btnClose).performClick();
        push(a, fresh, "username", "bob");
        popup().findViewById(R.id.btnClose).performClick();
        main.findViewById(R.id.navigation_pNot).performClick();
        waitFor(() -> main.findViewById(R.id.lstNotList) != null);
        ListView list = main.findViewById(R.id.lstNotList);
        // Only the fresh request remains in the adapter and the old one is gone from the database;
        // clicking its row reopens the popup with the pushed username.
        assertEquals(1, list.getAdapter().getCount());
        assertNull(new DBHelper(context).getNotification(old));
        View row = list.getAdapter().getView(0, null, list);
        assertTrue(texts(row).contains(a.Name));
        list.performItemClick(row, 0, 0);
        assertEquals(" :bob", text(popup(), R.id.lblUsernameNot));
    }

    /** J9: when every stored request has expired, opening the list also takes the badge away. */
    @Test
    public void expiredRequestsLeaveNoBadge() {
        NotificationServer.Account a = account("01");
        MainActivity main = install(a, R.string.passwordless, "");
        // Expiry is not checked on arrival: the backdated request still raises the badge to 1, and
        // only opening the list clears it.
        push(a, server.signIn(a), "date", date(-120000));
        popup().findViewById(R.id.btnClose).performClick();
        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals(1, nav.getBadge(R.id.navigation_pNot).getNumber());
        main.findViewById(R.id.navigation_pNot).performClick();
        waitFor(() -> main.findViewById(R.id.lstNotList) != null);
        assertNull(nav.getBadge(R.id.navigation_pNot));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void approveSignInRequest() {
        // Native graphics mode is set for this test, where labelsFit checks the popup carrying the
        // long name, application and address set here; button2 approves and the confirmation alert
        // follows.
        NotificationServer.Account a = account("01");
        a.Name = "Quarry Works";
        install(a, R.string.passwordless, "");
        String ref = server.signIn(a);
        push(a, ref, "applicationName", "Payroll Portal", "clientIP", "85.105.17.240");
        Dialog p = popup();
        labelsFit(p);
        p.findViewById(R.id.button2).performClick();
        assertTrue(server.Approved.contains(ref));
        assertEquals(context.getString(R.string.notificationConfirm), text(ShadowDialog.getLatestDialog(), R.id.txtAlertMessage));
    }

    @Test
    public void pinProfileAsksPinBeforeAnswering() {
        // On a password profile, button2 and button5 both open the PIN dialog first: an empty PIN
        // gives notEmpty, a wrong one passError, and only "1234" sends the approval or the
        // rejection.
        NotificationServer.Account a = account("01");
        install(a, R.string.password, "1234");
        String ref = server.signIn(a), ref2 = server.signIn(a);
        push(a, ref);
        popup().findViewById(R.id.button2).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.notEmpty), pin(d, ""));
        assertEquals(context.getString(R.string.passError), pin(d, "9999"));
        pin(d, "1234");
        assertTrue(server.Approved.contains(ref));
        push(a, ref2);
        popup().findViewById(R.id.button5).performClick();
        pin(ShadowDialog.getLatestDialog(), "1234");
        assertTrue(server.Rejected.contains(ref2));
        assertEquals(context.getString(R.string.notificationReject), text(ShadowDialog.getLatestDialog(), R.id.txtAlertMessage));
    }

    @Test
    public void ssoRequestWithoutCredentialChecksPin() {
        // The request names an SSO site stored for the profile, yet the PIN is still checked: a
        // wrong PIN leaves Approved empty, and the right one approves.
        NotificationServer.Account a = account("01");
        install(a, R.string.password, "1234");
        new DBHelper(context).AddSite(a.DownID, "SSO", "sso.example");
        String ref = server.signIn(a);
        push(a, ref, "fido2Address", "sso.example");
        popup().findViewById(R.id.button2).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.passError), pin(d, "9999"));
        assertTrue(server.Approved.isEmpty());
        pin(d, "1234");
        assertTrue(server.Approved.contains(ref));
    }

    /** A fingerprint profile approves a computer request, then a QR login, each by the sensor. */
    @Test
    public void fingerprintComputerRequestThenQrLogin() throws Exception {
        // A fingerprint profile with a registered computer: a request carrying cid C-1 logs that
        // computer in on sensor success, and the QR login afterwards adds one QR login without
        // logging the computer in again.
        NotificationServer.Account a = account("012");
        MainActivity main = install(a, R.string.fingerprint, "");
        addComputer(a);
        ProfileOpenTest.fingerprints(1);
        push(a, server.signIn(a), "cid", "C-1");
        popup().findViewById(R.id.button2).performClick();
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertEquals("[C-1]", server.LoggedIn.toString());
        QrLoginTest.scanFromRow(main, server.windowsQr("WLQR_KEY_PLACEHOLDER"));
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertEquals(1, server.QrLogins.size());
        assertEquals("[C-1]", server.LoggedIn.toString());
    }

    @Test
    public void referenceCharacterButtonsAnswer() {
        // With userShowRef "1" the popup shows reference-character buttons; the one matching the
        // reference's first character approves, and a visible non-matching one rejects.
        NotificationServer.Account a = account("01");
        install(a, R.string.passwordless, "");
        String ref = server.signIn(a), ref2 = server.signIn(a);
        push(a, ref, "userShowRef", "1");
        refButton(popup(), ref, true).performClick();
        assertTrue(server.Approved.contains(ref));
        push(a, ref2, "userShowRef", "1");
        refButton(popup(), ref2, false).performClick();
        assertTrue(server.Rejected.contains(ref2));
    }

    @Test
    public void computerAndSsoRequests() throws Exception {
        // A request whose cid names the stored computer switches the popup heading to lockTitle,
        // and approving it logs C-1 in.
        NotificationServer.Account a = account("01");
        install(a, R.string.passwordless, "");
        addComputer(a);
        push(a, server.signIn(a), "cid", "C-1");
        Dialog p = popup();
        assertEquals(context.getString(R.string.lockTitle), text(p, R.id.textView4));
        p.findViewById(R.id.button2).performClick();
        assertEquals("[C-1]", server.LoggedIn.toString());
        // an SSO site: FIDO2 first; the server has no credential, so the direct call answers
        new DBHelper(context).AddSite(a.DownID, "SSO", "sso.example");
        String ref = server.signIn(a);
        push(a, ref, "fido2Address", "sso.example");
        popup().findViewById(R.id.button2).performClick();
        assertEquals(1, server.Challenges.size());
        assertTrue(server.Approved.contains(ref));
    }

    @Test
    public void pushStoresRequestRaisesBadgeAndOpensPopup() {
        NotificationServer.Account a = account("01");
        // The push alone must store the request, raise the badge to 1 and open the popup with the
        // pushed username.
        MainActivity main = install(a, R.string.passwordless, "");
        String ref = server.signIn(a);
        push(a, ref, "username", "bob");
        Dialog p = popup();
        assertEquals(" :bob", text(p, R.id.lblUsernameNot));
        assertEquals(1, ((BottomNavigationView) main.findViewById(R.id.nav_view)).getBadge(R.id.navigation_pNot).getNumber());
        p.findViewById(R.id.btnClose).performClick();
        idle();
        // later the person taps the system notification
        android.app.Notification n = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        // Relaunching MainActivity with the intent saved in the system notification's
        // contentIntent shows the stored request's popup again, and button5 rejects it.
        Robolectric.buildActivity(MainActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup();
        assertEquals(ref, new DBHelper(context).getNotification(ref).RefCode);
        popup().findViewById(R.id.button5).performClick();
        assertTrue(server.Rejected.contains(ref));
    }

    @Test
    @Config(shadows = {GooglePlayHost.PlayServices.class, GooglePlayHost.Firebase.class}, instrumentedPackages = {"com.google.android.gms.common", "com.google.firebase.messaging"})
    public void informationUpdateAndNewToken() throws Exception {
        // "Information" and "Update" arrive in the reference field; the information body shows as
        // an alert, while the update body, encrypted with StandartPass, holds a time step and a
        // new service address joined by (;auth;).
        NotificationServer.Account a = account("01");
        install(a, R.string.passwordless, "");
        push(a, "Information", "body", "Maintenance tonight");
        assertEquals("Maintenance tonight", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        push(a, "Update", "body", Aes256.encrypt("60(;auth;)" + server.Address + "/v2", Standarts.StandartPass));
        assertEquals(server.Address + "/v2", storedProfile(a).NotifServiceAddress);
        // only the information is posted: MainActivity opens no popup for an update
        assertEquals(1, shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().size());
        // The time step is stored encrypted again, now with the device's pseudo ID, and must
        // decrypt to "60" with that key.
        assertEquals("60", Aes256.decrypt(storedProfile(a).TimeStep, Standarts.getUniquePsuedoID()));
        // The shadow token is set to the value handed to onNewToken, so whichever of the two the
        // app sends, the wait sees push-2.
        GooglePlayHost.token = "push-2";
        Robolectric.buildService(MessagingService.class).create().get().onNewToken("push-2");
        waitFor(() -> "push-2".equals(a.PushToken));
    }

    @Test
    @Config(shadows = {GooglePlayHost.PlayServices.class, GooglePlayHost.Firebase.class}, instrumentedPackages = {"com.google.android.gms.common", "com.google.firebase.messaging"})
    public void tokenGoesToEveryProfileWithPhoneDetails() {
        // Play services count as missing during both installs, so no token is sent then;
        // availability is restored before the launch that must send one token per profile.
        GooglePlayHost.available = false;
        NotificationServer.Account a = account("01"), b = account("01");
        install(a, R.string.passwordless, "");
        install(b, R.string.passwordless, "");
        GooglePlayHost.available = true;
        GooglePlayHost.token = "push-1";
        launch(null);
        waitFor(() -> a.PushToken != null && b.PushToken != null);
        assertEquals("[push-1, push-1]", server.Tokens.toString());
        // The first send carries "ANDROID(;auth;)GOOGLE" followed by the device's manufacturer and
        // model, and the model is also saved for the profile in the local database.
        assertTrue(a.PhoneInfo.startsWith("ANDROID(;auth;)GOOGLE(;auth;)" + Build.MANUFACTURER + "(;auth;)" + Build.MODEL));
        assertEquals(Build.MODEL, new DBHelper(context).getPhoneInformationByProfileID(a.ProfileID).PhoneModel);
        // unchanged phone details go only once: the next start sends the token alone
        a.PushToken = null;
        // Clearing PushToken above lets the wait notice the second send, whose phone info stops
        // after its first two fields.
        launch(null);
        waitFor(() -> a.PushToken != null);
        assertEquals("ANDROID(;auth;)GOOGLE", a.PhoneInfo);
    }

    /** The computer "Office" (C-1) as registered on the account and stored by the app. */
    private void addComputer(NotificationServer.Account a) throws Exception {
        // The computer is registered twice: on the stub account with its name, system, user and
        // domain fields, and locally as "Office", encrypted with StandartPass before AddComputers
        // stores it.
        a.Computers.put("C-1", new String[]{"PC-1", "Windows", "10", "19045", "00:11:22", "alice", "CORP"});
        Computers c = new Computers();
        c.ProfileID = a.ProfileID;
        c.GivenName = "Office";
        c.ComputerID = "C-1";
        c.ComputerName = "PC-1";
        c.OS = c.OSVersion = c.OSVersion2 = c.MAC = "x";
        c.Username = "alice";
        c.Domain = "CORP";
        c.CreateDate = date(0);
        c.ComputerCrypto(Profile.P_Type.Encrypt, Standarts.StandartPass);
        new DBHelper(context).AddComputers(c);
    }

    /** Host's part: Firebase delivers the server's push for a sign-in request (more: key, value...). */
    static void push(NotificationServer.Account a, String ref, String... more) {
        // Pairs in more are written after the defaults, and putString replaces a key's value, so
        // push(a, old, "date", date(-120000)) sends a date two minutes back; more must hold whole
        // key-value pairs, since an odd count throws ArrayIndexOutOfBoundsException. Each call
        // uses a new MessagingService, and idle() drains the main looper before returning.
        String[] data = {"reference", ref, "profileId", a.ProfileID, "applicationName", "Mail", "date", date(0),
                "serviceType", "Web", "clientIP", "10.0.0.5", "requestIP", "10.0.0.9", "username", "alice",
                "fido2Address", "", "userShowRef", "0", "socketAddress", ""};
        Bundle b = new Bundle();
        for (int i = 0; i < data.length; i += 2) b.putString(data[i], data[i + 1]);
        for (int i = 0; i < more.length; i += 2) b.putString(more[i], more[i + 1]);
        Robolectric.buildService(MessagingService.class).create().get().onMessageReceived(new RemoteMessage(b));
        idle();
    }

    /**
     * Formats now plus offset milliseconds in the default time zone as day, month, year and time;
     * -120000 is two minutes earlier and 0 is now.
     */
    private static String date(long offset) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() + offset));
    }

    /** The approval popup, shown half a second after the request reached MainActivity. */
    static Dialog popup() {
        // Waits for MainActivity to flag an active request, then advances the main looper 500 ms
        // so the delayed popup is already showing when it is returned.
        waitFor(() -> MainActivity.isActiveNot);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(MainActivity.notDialog.isShowing());
        return MainActivity.notDialog;
    }

    /** Types the profile PIN into the open PIN dialog and confirms; returns the alert's text, if any. */
    private static String pin(Dialog d, String pin) {
        ((TextView) d.findViewById(R.id.txtDownPass)).setText(pin);
        // Resets alerts first so an alert left from an earlier step is not taken as this
        // confirmation's result; an empty string means no alert appeared.
        ShadowAlertDialog.reset();
        d.findViewById(R.id.btnAdd2).performClick();
        idle();
        return ShadowAlertDialog.getLatestAlertDialog() == null ? "" : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /**
     * Checks btn, btn1, btn2 and btn3 in that order and returns the first visible one whose text
     * equals the reference's first character when right is true, or differs from it when right is
     * false.
     */
    private static View refButton(Dialog p, String ref, boolean right) {
        for (int id : new int[]{R.id.btn, R.id.btn1, R.id.btn2, R.id.btn3})
            if (p.findViewById(id).getVisibility() == View.VISIBLE && text(p, id).equals(ref.substring(0, 1)) == right)
                return p.findViewById(id);
        throw new AssertionError("no such button");
    }

    private static String text(Dialog d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }
}
