package com.taldemex.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import database.DBHelper;
import stubs.NotificationServer;

/** J13: the add tab scans a profile QR, downloads the profile and its offline copy and saves both. */
@RunWith(RobolectricTestRunner.class)
public class AddProfileTest extends AppHarness {

    @Test
    public void scannedProfileIsDownloadedSavedAndListed() {
        NotificationServer.Account a = account("01");
        MainActivity main = launch(null).get();
        scan(main, server.add(a));
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals(a.Name, ((TextView) popup.findViewById(R.id.txtProfileName)).getText().toString());
        popup.findViewById(R.id.btnAddThree).performClick();
        assertTrue(a.Downloaded);
        assertEquals("0", storedProfile(a).AuthType);
        assertNotNull(new DBHelper(context).getProfileByName(a.Name + "|Offline"));
        waitFor(() -> texts(main.findViewById(R.id.lstPList)).contains(a.Name));
    }

    @Test
    public void passwordQrAlreadyDownloadedAndForeignQrAreRefused() {
        NotificationServer.Account a = account("01");
        a.DownPass = "down-pass-7";
        a.RP = "login.example"; // the QR's last field, which this path reads without a length check
        MainActivity main = launch(null).get();
        String qr = server.add(a);
        scan(main, qr);
        Dialog pass = ShadowDialog.getLatestDialog();
        ((TextView) pass.findViewById(R.id.txtDownPass)).setText("wrong-pass");
        pass.findViewById(R.id.btnAdd2).performClick();
        assertEquals(context.getString(R.string.downPassError), alert());
        assertFalse(a.Downloaded);
        ((TextView) pass.findViewById(R.id.txtDownPass)).setText(a.DownPass);
        pass.findViewById(R.id.btnAdd2).performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        ((TextView) popup.findViewById(R.id.txtProfileName)).setText("Work");
        popup.findViewById(R.id.btnAddThree).performClick();
        assertTrue(a.Downloaded);
        assertEquals("Work", storedProfile(a).ProfileName);
        assertNotNull(new DBHelper(context).getProfileByName("Work|Offline"));

        scan(main, qr);
        pass = ShadowDialog.getLatestDialog();
        ((TextView) pass.findViewById(R.id.txtDownPass)).setText(a.DownPass);
        pass.findViewById(R.id.btnAdd2).performClick();
        assertEquals(context.getString(R.string.profileAlreadyDownloaded), alert());

        scan(main, "https://example.org/not-a-profile");
        assertEquals(context.getString(R.string.incorrectQR), alert());
    }

    /** Taps the add tab, whose fragment starts zxing's scanner; the host answers with the scanned text. */
    private static void scan(MainActivity main, String qr) {
        main.findViewById(R.id.navigation_pAdd).performClick();
        idle();
        answerScan(main, qr);
    }
}
