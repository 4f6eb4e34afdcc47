/*
 * Each test starts from openFavourites: a PIN-protected account, opened with its PIN, gets its
 * computer "Desk" by QR and marks it favourite, and MainActivity is then switched to its
 * favourites tab. The tests tap the first row's login button (btnLockLogin) or lock button
 * (btnLockLogin2) and answer the PIN popup. They check what NotificationServer recorded and which
 * message or alert the app shows.
 */
package com.taldemex.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.client.android.Intents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import database.DBHelper;
import database.models.Profile;

import stubs.NotificationServer;

/** J12: MainActivity's favourites tab logs a favourite computer in and locks it after the PIN. */
@RunWith(RobolectricTestRunner.class)
public class FavouritesTest extends AppHarness {

    @Test
    public void favouriteLogsInAndLocksAfterPin() {
        RecyclerView list = openFavourites();
        // The favourite row shows the given name, then the host name.
        assertTrue(texts(list).contains("Desk\nWS-07\n"));
        // "2468" is the PIN set when the account was installed.
        pin(list, R.id.btnLockLogin, "2468");
        assertEquals(List.of("C-7"), server.LoggedIn);
        assertEquals(context.getString(R.string.processSuccess),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.txtAlertMessage)).getText().toString());
        pin(list, R.id.btnLockLogin2, "2468");
        assertEquals(List.of("C-7"), server.Locked);
    }

    @Test
    public void emptyPinSendsNothing() {
        RecyclerView list = openFavourites();
        pin(list, R.id.btnLockLogin, "");
        // An empty PIN is refused with notEmpty, and the login request is not sent.
        assertEquals(context.getString(R.string.notEmpty), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(server.LoggedIn.isEmpty());
    }

    /** A wrong PIN sends nothing; cancel ends the loading; a call that fails shows the failure, with or without a PIN. */
    @Test
    public void wrongPinCancelAndFailedCall() {
        RecyclerView list = openFavourites();
        // Cancelling the PIN popup must also close the loading popup.
        list.getChildAt(0).findViewById(R.id.btnLockLogin).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btnCancel2).performClick();
        assertFalse(loading());
        pin(list, R.id.btnLockLogin, "1357");
        assertEquals(context.getString(R.string.passError), alert());
        pin(list, R.id.btnLockLogin2, "1357");
        assertEquals(context.getString(R.string.passError), alert());
        assertTrue(server.LoggedIn.isEmpty() && server.Locked.isEmpty());
        // With the server stopped, the next call cannot connect, and the app shows processFailed.
        server.stop();
        pin(list, R.id.btnLockLogin, "2468");
        assertEquals(context.getString(R.string.processFailed), message());
        // Setting AuthType to "0" removes the PIN, so the next tap goes straight to the server
        // call, which fails in the same way.
        DBHelper db = new DBHelper(context); // the same profile without a PIN
        Profile p = db.getProfileByID(db.getProfileListID().get(0).ProfileID);
        p.AuthType = "0";
        db.UpdateProfile(p);
        list.getChildAt(0).findViewById(R.id.btnLockLogin).performClick();
        assertEquals(context.getString(R.string.processFailed), message());
    }

    /**
     * A PIN profile opened from the list; its computer "Desk" is added by QR on the computers tab
     * and marked favourite in its info popup; then MainActivity's favourites tab.
     */
    private RecyclerView openFavourites() {
        NotificationServer.Account a = account("01");
        a.Computers.put("C-7", new String[]{"WS-07", "Windows 11", "10.0", "22631", "00:11:22:33:44:77", "bob", "CORP"});
        MainActivity main = install(a, R.string.password, "2468");
        RecyclerView profiles = main.findViewById(R.id.lstPList);
        waitFor(() -> profiles.getChildCount() > 0);
        profiles.getChildAt(0).findViewById(R.id.profileSelect).performClick();
        // Opening a PIN profile from the list asks for the PIN first.
        answer("2468");
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((BottomNavigationView) p.findViewById(R.id.nav_view_profile)).setSelectedItemId(R.id.navigation_computers);
        idle();
        p.findViewById(R.id.btnCompAdd).performClick();
        // The scanner's result is returned by hand, in the same way AppHarness.answerScan does.
        shadowOf(p).receiveResult(shadowOf(p).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, server.computerQr(a, "C-7")));
        idle();
        // The naming popup uses the same layout as the PIN popup, so answer fills it as well.
        answer("Desk");
        RecyclerView comps = p.findViewById(R.id.lstComputers);
        waitFor(() -> comps.getChildCount() > 0);
        comps.getChildAt(0).findViewById(R.id.compLayout).performClick();
        // imageView2 in the computer's info popup marks it as a favourite, which makes it appear
        // on MainActivity's favourites tab.
        ShadowDialog.getLatestDialog().findViewById(R.id.imageView2).performClick();
        ((BottomNavigationView) main.findViewById(R.id.nav_view)).setSelectedItemId(R.id.navigation_favComp);
        idle();
        RecyclerView list = main.findViewById(R.id.lstFavComp);
        waitFor(() -> list.getChildCount() > 0);
        return list;
    }

    /** Types into the latest popup_addtwo (PIN or name) and taps its OK button. */
    private static void answer(String text) {
        Dialog popup = ShadowDialog.getLatestDialog();
        ((TextView) popup.findViewById(R.id.txtDownPass)).setText(text);
        popup.findViewById(R.id.btnAdd2).performClick();
        idle();
    }

    /** Taps the row's button and answers the profile's PIN popup. */
    private static void pin(RecyclerView list, int button, String pin) {
        // Always the first row; each test has exactly one favourite.
        list.getChildAt(0).findViewById(button).performClick();
        answer(pin);
    }
}
