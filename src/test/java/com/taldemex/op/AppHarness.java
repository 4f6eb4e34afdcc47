package com.taldemex.op;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.zxing.client.android.Intents;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import database.DBHelper;
import database.models.Profile;
import stubs.NotificationServer;

/**
 * What every job test shares: the server stand-in on 127.0.0.1, the phone's ANDROID_ID (the host's
 * part), and the person's way into the app: MainActivity from its launcher or enrollment-link intent.
 */
public abstract class AppHarness {
    protected NotificationServer server;
    protected Context context;
    private static int ids;

    @Before
    public void startServer() throws Exception {
        // All tests share this application context; DBHelper instances below open the same
        // database through it.
        context = RuntimeEnvironment.getApplication();
        // the app leaves its cursors to the collector; keep CloseGuard's stack traces out of the test log
        dalvik.system.CloseGuard.setEnabled(false);
        // A fixed ANDROID_ID, so every test reads the same value from Settings.Secure.
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1f0c93e2b74d68");
        server = new NotificationServer();
        // These statics are set before every test, so each test starts from the same values
        // whatever an earlier one changed.
        MainActivity.isActiveNot = false;
        GooglePlayHost.available = true;
        GooglePlayHost.token = "push-1";
    }

    @After
    public void stopServer() {
        // JUnit runs this after every test, including a failed one, so no test leaves its server
        // running.
        server.stop();
    }

    /** Runs the main looper until the condition holds; AsyncTasks and Volley work on their own threads. */
    public static void waitFor(BooleanSupplier condition) {
        // A 15 second deadline turns a condition that never holds into a failure instead of a hung
        // run.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Idle before checking so callbacks posted from background threads have been delivered
            // when the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            // The sleep gives background threads time to progress. This method declares no checked
            // exceptions, so an interrupt is rethrown unchecked.
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A TOTP account with an offline copy, as the organisation's server would enroll it. */
    protected NotificationServer.Account account(String passReq) {
        NotificationServer.Account a = new NotificationServer.Account();
        // The numbers keep accounts apart: the second call yields DL-2, PID-2, OFF-2 and "Profile
        // 2".
        int n = ++ids;
        a.DownID = "DL-" + n;
        a.ProfileID = "PID-" + n;
        a.OffID = "OFF-" + n;
        a.Name = "Profile " + n;
        a.Secret = "secret-" + n + "-12345678";
        a.OffSecret = "offline-" + n + "-secret";
        a.AppCode = "APP" + n;
        a.PassReq = passReq;
        server.add(a);
        return a;
    }

    /** Launches MainActivity the way the phone does, with an optional data URI. */
    protected static ActivityController<MainActivity> launch(String data) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName(RuntimeEnvironment.getApplication(), "com.taldemex.op.MainActivity");
        // Without data the intent becomes a MAIN/LAUNCHER intent for the same component and drops
        // ACTION_VIEW. With data it stays ACTION_VIEW carrying the URI.
        if (data == null) intent = Intent.makeMainActivity(intent.getComponent());
        else intent.setData(Uri.parse(data));
        // setup() runs create, start and resume; the idle then delivers what they posted.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return c;
    }

    /**
     * Downloads the account through its enrollment link (J14) and answers the name/method popup with
     * the given method label and password; returns MainActivity once both copies are stored.
     */
    protected MainActivity install(NotificationServer.Account a, int method, String password) {
        MainActivity main = launch(server.link(a)).get();
        // Either the name/method popup shows or the profile is already stored. In the second case
        // the popup is not answered.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                || new DBHelper(context).getProfileByID(a.ProfileID) != null);
        if (new DBHelper(context).getProfileByID(a.ProfileID) == null) {
            Dialog popup = ShadowDialog.getLatestDialog();
            Spinner methods = popup.findViewById(R.id.cmbMethods);
            String label = context.getString(method);
            // Selects by the visible label. The loop does not break, so the last match wins; with
            // no match the spinner keeps its current selection.
            for (int i = 0; i < methods.getCount(); i++)
                if (methods.getItemAtPosition(i).equals(label)) methods.setSelection(i);
            ((TextView) popup.findViewById(R.id.txtPassword)).setText(password);
            ((TextView) popup.findViewById(R.id.txtRePassword)).setText(password);
            popup.findViewById(R.id.btnAddThree).performClick();
        }
        // Done only when both copies exist: the profile by ID, and a second profile named after it
        // with "|Offline" appended, e.g. "X|Offline" for "X".
        waitFor(() -> storedProfile(a) != null && new DBHelper(context).getProfileByName(storedProfile(a).ProfileName + "|Offline") != null);
        idle();
        return main;
    }

    /** The host's part: zxing's scanner returns the scanned text to the activity that started it. */
    public static void answerScan(Activity activity, String qr) {
        // The activity must already have started the scanner for result; otherwise there is no
        // intent to answer.
        Intent scanner = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(scanner, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, qr));
        idle();
    }

    /** The message of the app's result dialog (custom_dialog), or null while another dialog is on top. */
    public static String message() {
        // Requires a dialog to exist. It returns null when the latest dialog has no
        // txtAlertMessage view.
        TextView t = ShadowDialog.getLatestDialog().findViewById(R.id.txtAlertMessage);
        return t == null ? null : t.getText().toString();
    }

    /** Asserts that every button the laid-out dialog shows is wide enough for its label as drawn and lies wholly inside the window. */
    public static void labelsFit(Dialog d) {
        idle();
        // The idle lets layout run first, so widths, heights and positions are real. The decor
        // view's height is the window bottom that every button is checked against.
        labelsFit(d.getWindow().getDecorView(), d.getWindow().getDecorView().getHeight());
    }

    private static void labelsFit(View v, int windowHeight) {
        // A hidden view is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof Button) {
            Button b = (Button) v;
            // Measures the label after its transformation (e.g. all caps), because that is the
            // text actually drawn.
            CharSequence label = b.getTransformationMethod() == null ? b.getText() : b.getTransformationMethod().getTransformation(b.getText(), b);
            // Total padding includes compound drawables, so the room left is what the text can
            // use.
            int room = b.getWidth() - b.getTotalPaddingLeft() - b.getTotalPaddingRight();
            assertTrue(label + " in " + room + " px", room >= b.getPaint().measureText(label.toString()));
            int[] at = new int[2];
            b.getLocationInWindow(at);
            // The larger of height and minHeight counts, so a button squeezed below its minimum
            // still fails when it would overflow.
            int bottom = at[1] + Math.max(b.getHeight(), b.getMinHeight()); // a squeezed button is drawn cut off
            assertTrue(label + " ends at " + bottom + " of " + windowHeight, bottom <= windowHeight);
        }
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                labelsFit(((android.view.ViewGroup) v).getChildAt(i), windowHeight);
    }

    /** Whether the app's loading popup still shows. */
    public static boolean loading() {
        // Checks every shown dialog, not only the latest, because another popup can sit on top of
        // the loading one.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(R.id.progressBar2) != null) return true;
        return false;
    }

    /** The message of the latest alert. */
    public static String alert() {
        // Requires an alert dialog to have been shown.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The row of the list whose first text is name, once it shows. */
    public static View row(RecyclerView list, String name) {
        // A one-element array, because the lambda cannot assign a local variable.
        View[] found = new View[1];
        waitFor(() -> {
            for (int i = 0; i < list.getChildCount(); i++)
                if (texts(list.getChildAt(i)).startsWith(name + "\n")) found[0] = list.getChildAt(i);
            return found[0] != null;
        });
        return found[0];
    }

    /** The profile row as the app stored it (still encrypted), or null. */
    protected Profile storedProfile(NotificationServer.Account a) {
        return new DBHelper(context).getProfileByID(a.ProfileID);
    }

    /** The texts of the views below root that show, in layout order. */
    public static String texts(View root) {
        // Each shown non-empty text is followed by "\n", e.g. "Lab 2\nWS-02\n" for a computer row.
        StringBuilder s = new StringBuilder();
        collect(root, s);
        return s.toString();
    }

    private static void collect(View v, StringBuilder s) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            s.append(((TextView) v).getText()).append('\n');
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++)
                collect(((android.view.ViewGroup) v).getChildAt(i), s);
    }
}
