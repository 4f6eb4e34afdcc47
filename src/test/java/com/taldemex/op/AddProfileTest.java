/*
 * Runs Robolectric tests that drive profile enrollment through the real screens against a stub
 * notification server. Each test creates an account on the server, gets a QR or link for it, and
 * scans or launches it. It then works through the password, name and method dialogs, and checks
 * the server's download flag, the stored profile, its "|Offline" copy, the list shown and the
 * alert texts. The helpers password and scan wrap the dialog and scanner steps, reading alerts
 * after resetting ShadowAlertDialog.
 */
package com.taldemex.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldemex.op.Helper.AddProfileAsync;
import com.taldemex.op.security.Aes256;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import database.DBHelper;
import database.models.Profile;
import stubs.NotificationServer;

/** J13: the add tab scans a profile QR, downloads the profile and its offline copy and saves both. */
@RunWith(RobolectricTestRunner.class)
public class AddProfileTest extends AppHarness {

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scannedProfileIsDownloadedSavedAndListed() {
        NotificationServer.Account a = account("01");
        MainActivity main = launch(null).get();
        // The stub's QR for the account is fed into the add tab's scanner.
        scan(main, server.add(a));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals(a.Name, ((TextView) popup.findViewById(R.id.txtProfileName)).getText().toString());
        // Checks that the popup's labels fit their views.
        labelsFit(popup);
        // Confirms with the default method.
        popup.findViewById(R.id.btnAddThree).performClick();
        assertTrue(a.Downloaded);
        // "0" is the password-less method in Standarts.GetAuthMethod's mapping.
        assertEquals("0", storedProfile(a).AuthType);
        assertNotNull(new DBHelper(context).getProfileByName(a.Name + "|Offline"));
        // The profile list refreshes asynchronously, so this polls instead of asserting at once.
        waitFor(() -> texts(main.findViewById(R.id.lstPList)).contains(a.Name));
    }

    @Test
    public void passwordQrAlreadyDownloadedAndForeignQrAreRefused() {
        NotificationServer.Account a = account("01");
        // A download password makes the QR ask for it before anything is fetched.
        a.DownPass = "down-pass-7";
        MainActivity main = launch(null).get();
        String qr = server.add(a);
        scan(main, qr);
        Dialog pass = ShadowDialog.getLatestDialog();
        ((TextView) pass.findViewById(R.id.txtDownPass)).setText("wrong-pass");
        pass.findViewById(R.id.btnAdd2).performClick();
        assertEquals(context.getString(R.string.downPassError), alert());
        // A wrong password fails before the server is asked to mark the download.
        assertFalse(a.Downloaded);
        // Clears the earlier alert so the null check further down sees only new ones.
        ShadowAlertDialog.reset();
        ((TextView) pass.findViewById(R.id.txtDownPass)).setText(a.DownPass);
        pass.findViewById(R.id.btnAdd2).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        ((TextView) popup.findViewById(R.id.txtProfileName)).setText("Work");
        popup.findViewById(R.id.btnAddThree).performClick();
        // No alert means saving the renamed profile reported no error.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(a.Downloaded);
        assertEquals("Work", storedProfile(a).ProfileName);
        assertNotNull(new DBHelper(context).getProfileByName("Work|Offline"));
        waitFor(() -> texts(main.findViewById(R.id.lstPList)).contains("Work"));

        // The same QR scanned again, with the right password, is refused as already downloaded.
        scan(main, qr);
        pass = ShadowDialog.getLatestDialog();
        ((TextView) pass.findViewById(R.id.txtDownPass)).setText(a.DownPass);
        pass.findViewById(R.id.btnAdd2).performClick();
        assertEquals(context.getString(R.string.profileAlreadyDownloaded), alert());

        // Text that is not a profile QR is rejected outright.
        scan(main, "https://example.org/not-a-profile");
        assertEquals(context.getString(R.string.incorrectQR), alert());
    }

    /**
     * A password-protected QR whose trailing PassReq and RP are empty enrolls; such a profile has no
     * AppCode, and still answers a sign-in request and logs in by web QR.
     */
    @Test
    public void passwordQrWithoutPassReqOrRpEnrollsAndAnswers() {
        NotificationServer.Account a = account("");
        a.DownPass = "down-pass-7";
        MainActivity main = launch(null).get();
        scan(main, server.add(a));
        Dialog pass = ShadowDialog.getLatestDialog();
        ((TextView) pass.findViewById(R.id.txtDownPass)).setText(a.DownPass);
        // Reset before the click, so the null check below covers every alert raised during
        // enrollment.
        ShadowAlertDialog.reset();
        pass.findViewById(R.id.btnAdd2).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        ((TextView) popup.findViewById(R.id.txtProfileName)).setText("Home");
        popup.findViewById(R.id.btnAddThree).performClick();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNotNull(new DBHelper(context).getProfileByName("Home|Offline"));
        waitFor(() -> texts(main.findViewById(R.id.lstPList)).contains("Home"));

        String ref = server.signIn(a);
        NotificationTest.push(a, ref);
        // Approves the pushed sign-in request from its popup.
        NotificationTest.popup().findViewById(R.id.button2).performClick();
        assertEquals(List.of(ref), server.Approved);
        // A web QR login also works from the enrolled profile's row.
        QrLoginTest.scanFromRow(main, server.webQr("https://portal.example"));
        assertEquals(List.of("https://portal.example"), server.QrLogins);
    }

    /** The link's popup keeps a password only when it is given twice alike. */
    @Test
    public void linkPasswordMustBeConfirmed() {
        NotificationServer.Account a = account("01");
        launch(server.link(a));
        // The link opens its popup asynchronously after launch.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog popup = ShadowDialog.getLatestDialog();
        // The link popup reports an empty password with passNotEmpty, while the plain QR popup
        // uses passLength.
        assertEquals(context.getString(R.string.passNotEmpty), password(popup, "", "1234"));
        assertEquals(context.getString(R.string.passNotEqual), password(popup, "1234", "1235"));
        assertFalse(a.Downloaded);
        password(popup, "1234", "1234");
        waitFor(() -> storedProfile(a) != null);
        // "1" is the password method.
        assertEquals("1", storedProfile(a).AuthType);
    }

    /** No answer from the server to the link's profile request, or a refusal to mark it downloaded, is said. */
    @Test
    public void linkWithoutServerAnswerOrRefusedDownloadIsSaid() {
        NotificationServer.Account a = account("");
        String link = server.link(a);
        // Marked as already downloaded, so the stub refuses to mark the download and the task
        // reports profileNotDown.
        a.Downloaded = true;
        // Runs the download task directly with the link, skipping the popup.
        new AddProfileAsync(launch(null).get(), new Profile(), new Profile(), null).execute(link, "Finger", "");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(context.getString(R.string.profileNotDown), alert());
        ShadowAlertDialog.reset();
        // With the server stopped, the profile request fails and the link reports internetError.
        server.stop();
        launch(server.link(account("")));
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(context.getString(R.string.internetError), alert());
    }

    /** Plain QR, password method: a mistyped repeat and an empty password are refused, a checked one is kept. */
    @Test
    public void passwordMethodNeedsMatchingRepeatOfSixCharacters() {
        NotificationServer.Account a = account("01");
        MainActivity main = launch(null).get();
        scan(main, server.add(a));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals(context.getString(R.string.passNotEqual), password(popup, "123456", "123465"));
        // An empty password fails the length check, and nothing is downloaded.
        assertEquals(context.getString(R.string.passLength), password(popup, "", ""));
        assertFalse(a.Downloaded);
        // A null result means no alert, so the password was accepted.
        assertNull(password(popup, "123456", "123456"));
        assertTrue(a.Downloaded);
        assertEquals("1", storedProfile(a).AuthType);
    }

    /** A password QR without the optional trailing FIDO field (RP) is saved with no error shown. */
    @Test
    public void passwordQrWithoutFidoFieldSavesQuietly() throws Exception {
        NotificationServer.Account a = account("01");
        a.DownPass = "down-pass-7";
        MainActivity main = launch(null).get();
        // Drops the 9-character "TaldeMex|" prefix and decrypts the QR's fields with the download
        // password.
        String fields = Aes256.decrypt(server.add(a).substring(9), a.DownPass);
        // Cuts from the last "(;auth;)" onward, re-encrypts, and removes line breaks so the QR
        // text stays one unbroken string.
        scan(main, "TaldeMex|" + Aes256.encrypt(fields.substring(0, fields.lastIndexOf("(;auth;)")), a.DownPass).replaceAll("\\s", ""));
        Dialog pass = ShadowDialog.getLatestDialog();
        ((TextView) pass.findViewById(R.id.txtDownPass)).setText(a.DownPass);
        pass.findViewById(R.id.btnAdd2).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        ((TextView) popup.findViewById(R.id.txtProfileName)).setText("Home");
        assertNull(password(popup, "123456", "123456"));
        assertEquals("1", storedProfile(a).AuthType);
        assertNotNull(new DBHelper(context).getProfileByName("Home|Offline"));
    }

    /** Picks the password method in the name/method popup, types both fields and confirms; gives the alert shown, or null. */
    private String password(Dialog popup, String password, String repeat) {
        Spinner methods = popup.findViewById(R.id.cmbMethods);
        // Selects the method by its shown label, not by position.
        for (int i = 0; i < methods.getCount(); i++)
            if (methods.getItemAtPosition(i).equals(context.getString(R.string.password))) methods.setSelection(i);
        ((TextView) popup.findViewById(R.id.txtPassword)).setText(password);
        ((TextView) popup.findViewById(R.id.txtRePassword)).setText(repeat);
        // Reset so the returned alert, if any, comes from this confirm only.
        ShadowAlertDialog.reset();
        popup.findViewById(R.id.btnAddThree).performClick();
        // Lets queued main-thread work, such as the download, finish before the alert is read.
        idle();
        return ShadowAlertDialog.getLatestAlertDialog() == null ? null : alert();
    }

    /** Taps the add tab, whose fragment starts zxing's scanner; the host answers with the scanned text. */
    private static void scan(MainActivity main, String qr) {
        main.findViewById(R.id.navigation_pAdd).performClick();
        // Lets the fragment start its scanner before the scan result is answered.
        idle();
        answerScan(main, qr);
    }
}
