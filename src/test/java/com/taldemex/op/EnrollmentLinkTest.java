/*
 * Installs one passwordless account through its enrollment link, then checks that the server saw
 * the download, that the stored profile has no password and that the list shows exactly one row,
 * with the account's name.
 */
package com.taldemex.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.NotificationServer;

/** J14: MainActivity started with an enrollment link downloads the profile and lists it. */
@RunWith(RobolectricTestRunner.class)
public class EnrollmentLinkTest extends AppHarness {
    @Test
    public void linkDownloadsProfileAndListsIt() {
        NotificationServer.Account a = account("01");
        MainActivity main = install(a, R.string.passwordless, "");
        RecyclerView list = main.findViewById(R.id.lstPList);
        // install waits for both stored copies, yet the list must hold a single item.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        assertTrue(a.Downloaded);
        assertEquals("0", storedProfile(a).AuthType);
        assertTrue(texts(list).contains(a.Name));
    }
}
