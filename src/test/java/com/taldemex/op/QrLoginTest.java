package com.taldemex.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** J6 and J20: QR login to a web site or a Windows log-in screen with the profile's one-time code. */
@RunWith(RobolectricTestRunner.class)
public class QrLoginTest extends AppHarness {
    private static final String SITE = "https://portal.example";

    @Test
    public void rowScanLogsInWebAndWindowsAfterPin() {
        MainActivity main = install(account("01"), R.string.password, "123456");
        scanFromRow(main, server.webQr(SITE));
        pin("123456");
        assertEquals(List.of(SITE), server.QrLogins);
        assertEquals(context.getString(R.string.processSuccess), message());
        scanFromRow(main, server.windowsQr("WLQR_KEY_PLACEHOLDER"));
        pin("123456");
        assertEquals(2, server.QrLogins.size());
        assertEquals(context.getString(R.string.processSuccess), message());
    }

    @Test
    public void profileScreenQrButtonLogsInForOpenProfile() {
        MainActivity main = install(account("01"), R.string.passwordless, "");
        RecyclerView list = main.findViewById(R.id.lstPList);
        waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.profileSelect).performClick();
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        p.getSupportActionBar().getCustomView().findViewById(R.id.btnLang).performClick();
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
        pin.findViewById(R.id.btnAdd2).performClick();
        assertEquals(context.getString(R.string.notEmpty), alert());
        ((TextView) pin.findViewById(R.id.txtDownPass)).setText("654321");
        pin.findViewById(R.id.btnAdd2).performClick();
        assertEquals(context.getString(R.string.passError), alert());
        assertTrue(server.QrLogins.isEmpty());
        scanFromRow(main, "https://example.org/not-ours");
        assertEquals(context.getString(R.string.incorrectQR), alert());
    }

    /** Taps the first profile row's scan button and answers the scanner. */
    static void scanFromRow(MainActivity main, String qr) {
        RecyclerView list = main.findViewById(R.id.lstPList);
        waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.scanButton).performClick();
        answerScan(main, qr);
    }

    private static void pin(String pin) {
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.txtDownPass)).setText(pin);
        d.findViewById(R.id.btnAdd2).performClick();
        idle();
    }
}
