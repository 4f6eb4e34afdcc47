/*
 * Drives the app's screens under Robolectric to check ProfileActivity after a profile row is
 * opened from the main list. The first test stays on a passwordless profile and walks every
 * bottom-navigation tab. The second registers a FIDO2 profile and stores rows for it in several
 * tables. It then deletes the profile from the settings tab and checks that the rows are gone and
 * that a fresh main screen shows the empty-list text. Both tests reach the screen through open(),
 * which taps the row, answers the fingerprint prompt when asked and builds the activity from the
 * intent the main screen started.
 */
package com.taldemex.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.navigation.NavController;
import androidx.navigation.Navigation;

import com.taldemex.op.Helper.Standarts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;

import database.DBHelper;
import database.models.Computers;
import stubs.NotificationServer;

/** J17 (ProfileActivity's tabs) and J21 (profile tab's sites, settings tab's profile deletion). */
@RunWith(RobolectricTestRunner.class)
public class ProfileScreenTest extends AppHarness {

    /** J17: a row without a check opens ProfileActivity on the profile tab; each tab opens its screen. */
    @Test
    public void rowOpensProfileScreenAndEachTab() {
        NotificationServer.Account a = account("01");
        // A passwordless profile opens without any check, so open(false) skips the biometric
        // prompt.
        install(a, R.string.passwordless, "");
        ProfileActivity screen = open(false);
        NavController nav = Navigation.findNavController(screen, R.id.nav_host_fragment_profile);
        // The screen must start on the profile tab. The account has no stored sites yet, so the
        // empty-sites text is expected.
        assertEquals(R.id.navigation_profile, nav.getCurrentDestination().getId());
        assertTrue(shown(screen, R.string.sitesEmpty));
        // Profile comes last, so the loop ends back on the starting tab after visiting each of the
        // others.
        int[] tabs = {R.id.navigation_computers, R.id.navigation_device, R.id.navigation_setting, R.id.navigation_profile};
        for (int tab : tabs) {
            screen.findViewById(tab).performClick();
            idle();
            assertEquals(tab, nav.getCurrentDestination().getId());
        }
        // Nothing has been stored in Computers for this account, so its tab must show the
        // empty-computers text.
        screen.findViewById(R.id.navigation_computers).performClick();
        idle();
        assertTrue(shown(screen, R.string.compEmpty));
    }

    /**
     * J21: the profile tab lists the profile's sites (the SSO site its FIDO2 registration stored under
     * the DownID); "Delete profile" asks first, then removes the profile, its offline copy and what is
     * stored under it, and the list no longer shows it.
     */
    @Test
    public void profileTabListsSitesAndSettingsDeletesProfile() throws Exception {
        NotificationServer.Account a = account("2");
        a.RP = "login.example";
        Fido2Test.register(server, a);
        DBHelper db = new DBHelper(context);
        // Both values are read now because storedProfile(a) returns null after the deletion, and
        // the later checks still need the id and name.
        String id = a.ProfileID, name = storedProfile(a).ProfileName;
        Computers pc = new Computers();
        pc.ProfileID = id;
        pc.GivenName = "Desk";
        // These rows give Computers, FavoriteComputers and PhoneInformation something under this
        // ProfileID, so the per-table counts after the deletion really test that it was removed.
        db.AddComputers(pc);
        db.AddFav(id, "Desk", name, "Windows");
        db.AddPhoneInformation(Standarts.GetPhoneInformation(id, context));

        ProfileOpenTest.fingerprints(1);
        ProfileActivity screen = open(true);
        // The ListView creates its row views only after measure and layout, so without laidOut
        // texts() would find no rows to read.
        assertTrue(texts(laidOut(screen.findViewById(R.id.lstSites))).contains("SSO"));
        assertFalse(shown(screen, R.string.sitesEmpty));

        screen.findViewById(R.id.navigation_setting).performClick();
        idle();
        ListView settings = (ListView) laidOut(screen.findViewById(R.id.lstSettings));
        assertTrue(texts(settings).contains(context.getString(R.string.deleteProfile)));
        // Position 0 is clicked, so "Delete profile" is expected to be the first settings row.
        settings.performItemClick(settings.getChildAt(0), 0, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.deleteProfileConfirm), shadowOf(confirm).getMessage().toString());
        // Cancelling must leave the profile stored. The same row is then tapped again, which
        // raises a new dialog whose positive button confirms.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertNotNull(storedProfile(a));
        settings.performItemClick(settings.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        // The activity finishes itself after a confirmed deletion.
        assertTrue(screen.isFinishing());
        assertNull(storedProfile(a));
        // The offline copy is stored as a separate profile whose name is the profile name plus
        // "|Offline".
        assertNull(db.getProfileByName(name + "|Offline"));
        for (String table : new String[]{"Sites", "Computers", "FavoriteComputers", "PhoneInformation"})
            assertEquals(table, 0, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), table, "ProfileID=?", new String[]{id}));
        // The SSO site was stored under the DownID, not the ProfileID, so only this whole-table
        // count catches it.
        assertEquals(0, DatabaseUtils.queryNumEntries(db.getReadableDatabase(), "Sites"));
        // The intent started by the finishing screen is built into a new MainActivity. With no
        // profile left, it must show the empty-profile description.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        idle();
        assertEquals(context.getString(R.string.descProfileEmpty), ((TextView) main.findViewById(R.id.textView2)).getText().toString());
    }

    /** Taps the first row of a freshly started main screen (and the sensor) and starts the ProfileActivity it asks for. */
    private ProfileActivity open(boolean fingerprint) {
        MainActivity main = launch(null).get();
        ProfileOpenTest.row(main, 0).profileArea.performClick();
        // Only a fingerprint profile raises a prompt; answering it before idle() lets the main
        // screen go on to start ProfileActivity.
        if (fingerprint) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        // Robolectric only records the intent; building the activity from it is what actually
        // creates the screen.
        ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        idle();
        return screen;
    }

    private boolean shown(ProfileActivity screen, int text) {
        // Searches every text in the whole window, so the test passes whichever tab or view holds
        // the string.
        return texts(screen.getWindow().getDecorView()).contains(context.getString(text));
    }

    private static View laidOut(View list) {
        // Fixed exact sizes make the layout independent of the emulated display.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }
}
