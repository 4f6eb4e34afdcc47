/*
 * Each test gives an account devices that expire a set number of days from now, installs it
 * passwordless, opens the profile's devices tab and taps the row buttons. NotificationServer
 * records the accepted and rejected device ids, and these, the result message and button
 * visibility are checked.
 */
package com.taldemex.op;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import stubs.NotificationServer;

/** J19: the devices tab lists the account's expiring devices; accept / reject answer the server. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest extends AppHarness {
    /**
     * Assigned by openDevices; the second test removes a device from it to make the server refuse.
     */
    private NotificationServer.Account a;

    @Test
    public void expiringDevicesAreListedAcceptedAndRejected() {
        // Both devices expire within days and are not yet over, so each row shows its accept
        // button.
        RecyclerView list = openDevices(new String[][]{{"DEV-1", "Pixel 8", "3", "false"}, {"DEV-2", "iPad Air", "2", "false"}});
        row(list, "Pixel 8").findViewById(R.id.btnAccept).performClick();
        assertEquals(List.of("DEV-1"), server.DevicesAccepted);
        assertEquals(context.getString(R.string.processSuccess), message());
        row(list, "iPad Air").findViewById(R.id.btnReject).performClick();
        assertEquals(List.of("DEV-2"), server.DevicesRejected);
    }

    @Test
    public void acceptShowsWithinTenDaysOrWhenOverAndRefusalShowsFailure() {
        RecyclerView list = openDevices(new String[][]{{"DEV-3", "Laptop", "30", "false"}, {"DEV-4", "Tablet", "-2", "true"}});
        // A device 30 days from expiry shows only reject. One two days past expiry, marked over,
        // shows accept.
        assertEquals(View.GONE, row(list, "Laptop").findViewById(R.id.btnAccept).getVisibility());
        assertEquals(View.VISIBLE, row(list, "Laptop").findViewById(R.id.btnReject).getVisibility());
        View tablet = row(list, "Tablet");
        assertEquals(View.VISIBLE, tablet.findViewById(R.id.btnAccept).getVisibility());
        // With DEV-4 gone from the account, the server refuses the accept, the app shows
        // processFailed and nothing is recorded.
        a.Devices.remove("DEV-4");
        tablet.findViewById(R.id.btnAccept).performClick();
        assertEquals(context.getString(R.string.processFailed), message());
        assertEquals(List.of(), server.DevicesAccepted);
    }

    /** Devices {id, info, days to expiry, isOver}; opens the profile from the list and taps the devices tab. */
    private RecyclerView openDevices(String[][] devices) {
        a = account("01");
        for (String[] d : devices)
            a.Devices.put(d[0], new String[]{d[1], new SimpleDateFormat("dd.MM.yyyy HH:mm:ss")
                    .format(new Date(System.currentTimeMillis() + Long.parseLong(d[2]) * 86400000L)), d[3]});
        MainActivity main = install(a, R.string.passwordless, "");
        RecyclerView profiles = main.findViewById(R.id.lstPList);
        waitFor(() -> profiles.getChildCount() > 0);
        profiles.getChildAt(0).findViewById(R.id.profileSelect).performClick();
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        ((BottomNavigationView) p.findViewById(R.id.nav_view_profile)).setSelectedItemId(R.id.navigation_device);
        idle();
        return p.findViewById(R.id.lstDevices);
    }
}
