/*
 * Each test installs a fresh passwordless account, opens it in ProfileActivity on the computers
 * tab and drives the tab as a user would: it scans a QR by answering the scanner intent itself,
 * names the computer in the popup and taps row buttons. Results are checked in three places: the
 * id lists NotificationServer records (Registered, LoggedIn, Locked), the rows DBHelper reads back
 * with Standarts.StandartPass, and the texts on screen. The field a is assigned by openComputers
 * and read by add, so every test calls openComputers before anything else.
 */
package com.taldemex.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModelProvider;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.taldemex.op.Helper.Standarts;
import com.taldemex.op.model.ComputersListModel;
import com.taldemex.op.ui.computers.ComputersViewModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import database.DBHelper;
import database.models.Computers;
import stubs.NotificationServer;

/** J18: the profile's computers tab: add by QR, log in / lock from the row, the row's info popup. */
@RunWith(RobolectricTestRunner.class)
public class ComputersTest extends AppHarness {
    /**
     * The current test's account. openComputers replaces it, and add puts computers into it so the
     * server can answer for them.
     */
    private NotificationServer.Account a;

    @Test
    public void scannedComputerIsRegisteredListedAndLogsInAndLocks() {
        ProfileActivity p = openComputers();
        add(p, "C-1", "WS-01", "Office");
        assertEquals(List.of("C-1"), server.Registered);
        List<Computers> stored = new DBHelper(context).GetComputerList(a.ProfileID, Standarts.StandartPass);
        assertEquals("C-1", stored.get(0).ComputerID);
        // "alice" is the sixth entry of computer(), so the stored user name comes from what the
        // server returned for C-1.
        assertEquals("alice", stored.get(0).Username);
        View row = row(p.findViewById(R.id.lstComputers), "Office");
        assertTrue(texts(row).contains("WS-01"));
        // R.id.button is the row's login button; after the tap the server has recorded C-1 as
        // logged in.
        row.findViewById(R.id.button).performClick();
        assertEquals(List.of("C-1"), server.LoggedIn);
        assertEquals(context.getString(R.string.processSuccess), message());
        row.findViewById(R.id.btnLock).performClick();
        assertEquals(List.of("C-1"), server.Locked);
    }

    @Test
    public void infoPopupRenamesFavouritesAndDeletes() {
        ProfileActivity p = openComputers();
        add(p, "C-1", "WS-01", "Office");
        add(p, "C-2", "WS-02", "Lab");
        row(p.findViewById(R.id.lstComputers), "Lab").findViewById(R.id.compLayout).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        // button4 is tapped once before a name is typed, and again after each typed name to save
        // it.
        info.findViewById(R.id.button4).performClick();
        ((TextView) info.findViewById(R.id.txtGivenNamePopup)).setText("Office");
        info.findViewById(R.id.button4).performClick();
        assertEquals(context.getString(R.string.sameNameError), alert());
        ((TextView) info.findViewById(R.id.txtGivenNamePopup)).setText("Lab 2");
        info.findViewById(R.id.button4).performClick();
        info.findViewById(R.id.button3).performClick();

        DBHelper db = new DBHelper(context);
        row(p.findViewById(R.id.lstComputers), "Office").findViewById(R.id.compLayout).performClick();
        info = ShadowDialog.getLatestDialog();
        // imageView2 marks the computer as a favourite, which DBHelper looks up by given name.
        info.findViewById(R.id.imageView2).performClick();
        assertTrue(db.isFavorite("Office"));
        info.findViewById(R.id.btnDelete).performClick();
        idle();
        // Deleting the computer also removes its favourite entry.
        assertFalse(db.isFavorite("Office"));
        // Only C-2 is left, shown as its new given name followed by its host name.
        assertEquals("Lab 2\nWS-02\n", texts(p.findViewById(R.id.lstComputers)));
        List<Computers> left = db.GetComputerList(a.ProfileID, Standarts.StandartPass);
        assertEquals(1, left.size());
        assertEquals("Lab 2", left.get(0).GivenName);
    }

    @Test
    public void scanErrorsAreRefused() {
        ProfileActivity p = openComputers();
        // A URL that is not one of the app's computer QRs is refused.
        scan(p, "https://example.org/not-ours");
        assertEquals(context.getString(R.string.incorrectQR), alert());
        // A well-formed QR for a computer of another account is refused in the same way.
        NotificationServer.Account other = account("01");
        other.Computers.put("C-9", computer("WS-09"));
        scan(p, server.computerQr(other, "C-9"));
        assertEquals(context.getString(R.string.incorrectQR), alert());

        // The QR is made while C-3 is known, then C-3 is removed. Scanning still opens the naming
        // popup, but registration fails with compNotAdded and nothing is stored.
        a.Computers.put("C-3", computer("WS-03"));
        String qr = server.computerQr(a, "C-3");
        a.Computers.remove("C-3");
        scan(p, qr);
        Dialog name = ShadowDialog.getLatestDialog();
        // An empty name is refused with notEmpty, and the same popup takes the second try.
        name.findViewById(R.id.btnAdd2).performClick();
        assertEquals(context.getString(R.string.notEmpty), alert());
        ((TextView) name.findViewById(R.id.txtDownPass)).setText("Gone");
        name.findViewById(R.id.btnAdd2).performClick();
        assertEquals(context.getString(R.string.compNotAdded), alert());
        assertTrue(new DBHelper(context).GetComputerList(a.ProfileID, Standarts.StandartPass).isEmpty());

        add(p, "C-1", "WS-01", "Office");
        // Scanning a computer that is already registered gives compAlreadyRegister.
        scan(p, server.computerQr(a, "C-1"));
        assertEquals(context.getString(R.string.compAlreadyRegister), alert());
    }

    /** A computer added at 14:xx keeps its hour: the creation time is on a 24-hour clock. */
    @Test
    public void afternoonAddStoresTwentyFourHourTime() {
        TimeZone zone = TimeZone.getDefault();
        int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // This picks a default zone whose local hour is 14 now. With a UTC hour of 9 the zone is
        // "GMT+5", and with 20 it is "GMT-6". %+d always prints the sign, and the offsets stay
        // between -9 and +14.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 14 - utc)));
        try {
            ProfileActivity p = openComputers();
            add(p, "C-1", "WS-01", "Office");
            String created = new DBHelper(context).GetComputerList(a.ProfileID, Standarts.StandartPass).get(0).CreateDate;
            // "dd.MM.yyyy HH" is 13 characters, covering the date and hour only. With a 12-hour
            // clock the stored hour would read "02" instead of "14".
            assertEquals(new SimpleDateFormat("dd.MM.yyyy HH").format(new Date()), created.substring(0, 13));
        } finally {
            // Restored in finally, so later tests in the same JVM see the original zone even if an
            // assertion fails.
            TimeZone.setDefault(zone);
        }
    }

    /** When the list changes between empty and filled, the placeholder and the rows follow it. */
    @Test
    public void placeholderAndRowsFollowTheList() {
        ProfileActivity p = openComputers();
        View empty = p.findViewById(R.id.txtCompEmpty);
        assertEquals(View.VISIBLE, empty.getVisibility());
        // The computers fragment is the primary navigation fragment inside the profile nav host. A
        // ViewModelProvider on it returns the fragment's own ComputersViewModel, so values set
        // here reach the fragment's observer without going through the database.
        Fragment f = p.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_profile).getChildFragmentManager().getPrimaryNavigationFragment();
        MutableLiveData<List<ComputersListModel>> comps = new ViewModelProvider(f).get(ComputersViewModel.class).getComputers(a.ProfileID, a.Name);
        comps.setValue(new ArrayList<>(List.of(new ComputersListModel("Office", "WS-01", "C-1", a.ProfileID, "Windows 11", a.Name))));
        row(p.findViewById(R.id.lstComputers), "Office");
        assertEquals(View.GONE, empty.getVisibility());
        comps.setValue(new ArrayList<>());
        // The adapter update is waited for rather than assumed, because the rows go away only
        // after the looper runs.
        waitFor(() -> ((RecyclerView) p.findViewById(R.id.lstComputers)).getChildCount() == 0);
        assertEquals(View.VISIBLE, empty.getVisibility());
    }

    /** A row deleted after an earlier one leaves the list, not its neighbour. */
    @Test
    public void deletingRowsOneAfterAnother() {
        ProfileActivity p = openComputers();
        add(p, "C-1", "WS-01", "Office");
        add(p, "C-2", "WS-02", "Lab");
        add(p, "C-3", "WS-03", "Hall");
        RecyclerView list = p.findViewById(R.id.lstComputers);
        // Office is deleted first, which shifts the rows up. The second delete must then remove
        // Lab and not Hall, which has moved into Lab's old position.
        for (String name : new String[]{"Office", "Lab"}) {
            row(list, name).findViewById(R.id.compLayout).performClick();
            ShadowDialog.getLatestDialog().findViewById(R.id.btnDelete).performClick();
            idle();
        }
        assertEquals("Hall\nWS-03\n", texts(list));
    }

    /** Opens the passwordless profile from the profile list and taps the computers tab. */
    private ProfileActivity openComputers() {
        a = account("01");
        // With a passwordless profile, opening it from the list asks for no PIN.
        MainActivity main = install(a, R.string.passwordless, "");
        RecyclerView list = main.findViewById(R.id.lstPList);
        waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).findViewById(R.id.profileSelect).performClick();
        // Robolectric records the intent MainActivity started but does not start the activity, so
        // ProfileActivity is built from that intent here.
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((BottomNavigationView) p.findViewById(R.id.nav_view_profile)).setSelectedItemId(R.id.navigation_computers);
        idle();
        return p;
    }

    private static String[] computer(String name) {
        // The host name comes first, then the details the server reports; the sixth entry is the
        // user name that is later read back as Username.
        return new String[]{name, "Windows 11", "10.0", "22631", "00:11:22:33:44:55", "alice", "CORP"};
    }

    /** Scans the computer's QR with the tab's add button, names it and waits for the list to show it. */
    private void add(ProfileActivity p, String id, String host, String name) {
        // computerQr reads the computer from the account, so it is put there before the QR is
        // made.
        a.Computers.put(id, computer(host));
        scan(p, server.computerQr(a, id));
        Dialog popup = ShadowDialog.getLatestDialog();
        ((TextView) popup.findViewById(R.id.txtDownPass)).setText(name);
        popup.findViewById(R.id.btnAdd2).performClick();
        idle();
        row(p.findViewById(R.id.lstComputers), name);
    }

    /** The tab's add button starts zxing's scanner; the host answers with the scanned text. */
    private static void scan(ProfileActivity p, String qr) {
        p.findViewById(R.id.btnCompAdd).performClick();
        answerScan(p, qr);
    }
}
