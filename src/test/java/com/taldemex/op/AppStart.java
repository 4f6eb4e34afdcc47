/*
 * Runs as a JUnit test under Robolectric with native graphics, so the screen is drawn to real
 * pixels. It serves one sample account from NotificationServer and prints its link. It then builds
 * MainActivity from either the package's launcher intent or an ACTION_VIEW intent carrying -Dlink,
 * and waits until the profile list has an adapter (and, with a link, until the downloaded profile
 * is stored). It prints the action bar title, the bottom bar labels and the list texts, then
 * renders the decor view to a PNG.
 */
package com.taldemex.op;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import database.DBHelper;
import stubs.NotificationServer;

/**
 * The README's start command (not one of the tests): starts the server stand-in on 127.0.0.1 (port
 * -Dport, default 18089) with a sample profile and prints its enrollment link, then launches
 * MainActivity as the phone does, through the launcher intent, or with -Dlink=... as its data,
 * prints the first screen and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void start() throws Exception {
        // Integer.getInteger reads the system property "port" and falls back to 18089 when it is
        // absent or is not a number.
        NotificationServer server = new NotificationServer(Integer.getInteger("port", 18089));
        NotificationServer.Account a = new NotificationServer.Account();
        a.DownID = "SAMPLE-DL";
        a.ProfileID = "SAMPLE-PID";
        a.OffID = "SAMPLE-OFF";
        a.Name = "Sample profile";
        a.Secret = "sample-secret-0123";
        a.OffSecret = "sample-offline-secret";
        a.AppCode = "SAMPLE";
        a.PassReq = "2";
        server.add(a);
        System.out.println("Server stand-in at " + server.Address + "; enrollment link of its sample profile:\n  " + server.link(a));

        // Written before the activity is built, so the value is already there at the first
        // lifecycle call.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "5a1f0c93e2b74d68");
        // Without a link, the intent is the one the package manager resolves for the launcher, as
        // a tap on the home screen icon would send.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.taldemex.op");
        String link = System.getProperty("link");
        // An empty -Dlink counts as no link, so the launcher intent is kept.
        if (link != null && !link.isEmpty())
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClassName("com.taldemex.op", "com.taldemex.op.MainActivity");
        // visible() attaches the window, so the decor view is measured and laid out with a real
        // size; the bitmap below depends on that size.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().visible().get();
        AppHarness.idle();
        // Only a link downloads anything; without one no profile with this ID is ever stored, and
        // waiting for it would time out after 15 seconds.
        if (link != null && !link.isEmpty())
            AppHarness.waitFor(() -> new DBHelper(main).getProfileByID(a.ProfileID) != null);
        RecyclerView list = main.findViewById(R.id.lstPList);
        AppHarness.waitFor(() -> list.getAdapter() != null);
        // Extra passes of the main looper give results posted from background threads time to
        // reach the list before it is read.
        for (int i = 0; i < 10; i++) AppHarness.idle();

        View bar = main.getSupportActionBar().getCustomView();
        System.out.println("Action bar: " + ((TextView) bar.findViewById(R.id.tbTitle)).getText());
        Menu menu = ((BottomNavigationView) main.findViewById(R.id.nav_view)).getMenu();
        StringBuilder labels = new StringBuilder();
        // The separator is added before every title except the first, so three items print as "A |
        // B | C".
        for (int i = 0; i < menu.size(); i++) labels.append(i > 0 ? " | " : "").append(menu.getItem(i).getTitle());
        System.out.println("Bottom bar: " + labels);
        System.out.println("List:\n" + AppHarness.texts(main.findViewById(R.id.nav_host_fragment)));

        View decor = main.getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so this line needs the layout done by
        // visible().
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and FileOutputStream does not create a
        // missing target directory.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
        server.stop();
    }
}
