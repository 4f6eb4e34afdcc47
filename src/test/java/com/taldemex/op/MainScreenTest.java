/*
 * Checks the main screen and a few public helpers from outside: each test launches MainActivity
 * through the harness, clicks its bar, bottom navigation or dialogs, and reads back views, the
 * local database, PackageManager or the NotificationServer stub. Expected strings come from in()
 * in a fixed language, so an assertion does not depend on the locale the app has switched to. The
 * class-level config installs the GooglePlayHost shadows, so start-up sends "push-1" as the push
 * token.
 */
package com.taldemex.op;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.taldemex.op.Helper.LoadingHelper;
import com.taldemex.op.SSLHelper.ModifiedHostNameVerifier;
import com.taldemex.op.Services.Fido2Service;
import com.taldemex.op.Services.HUD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.SSLSession;

import database.DBHelper;
import database.models.Notification;
import stubs.NotificationServer;

/** J1, J2, J7, J8, J16, J23, J24: the main screen, its dialogs, the launcher alias, HUD and public helpers. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {GooglePlayHost.PlayServices.class, GooglePlayHost.Firebase.class}, instrumentedPackages = {"com.google.android.gms.common", "com.google.firebase.messaging"})
public class MainScreenTest extends AppHarness {
    // Builds a context from a copy of the current configuration with only the locale changed, so
    // the app's own resources keep their language.
    private String in(String lang, int id) {
        Configuration c = new Configuration(context.getResources().getConfiguration());
        c.setLocale(new Locale(lang));
        return context.createConfigurationContext(c).getString(id);
    }

    @Test
    public void startShowsBarsListTurkishAndBadge() throws Exception {
        // Reflection fills every public Notification field with "x" before RefCode is set, giving
        // two stored requests with distinct references that the badge counts as 2.
        DBHelper db = new DBHelper(context);
        for (String ref : new String[]{"R1", "R2"}) {
            Notification n = new Notification();
            for (Field f : Notification.class.getFields()) f.set(n, "x");
            n.RefCode = ref;
            db.AddNotification(n);
        }
        // On first start the app saves and applies Turkish, shows both bar buttons and four tabs,
        // and opens on the profile list.
        MainActivity main = launch(null).get();
        View bar = main.getSupportActionBar().getCustomView();
        assertEquals(in("tr", R.string.title_Plist), ((TextView) bar.findViewById(R.id.tbTitle)).getText().toString());
        assertTrue(bar.findViewById(R.id.btnInfo).isShown() && bar.findViewById(R.id.btnLang).isShown());
        BottomNavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals(4, nav.getMenu().size());
        assertEquals(R.id.navigation_pList, nav.getSelectedItemId());
        assertTrue(main.findViewById(R.id.lstPList).isShown());
        assertEquals("tr", db.getLanguage());
        assertEquals("tr", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        assertEquals(2, nav.getBadge(R.id.navigation_pNot).getNumber());
    }

    @Test
    public void profileListHidesOfflineCopiesAndSaysWhenEmpty() {
        MainActivity empty = launch(null).get();
        assertEquals(in("tr", R.string.descProfileEmpty), ((TextView) empty.findViewById(R.id.textView2)).getText().toString());
        NotificationServer.Account a = account("");
        install(a, R.string.passwordless, "");
        // After install the profile table holds two rows but the adapter holds one, showing the
        // account name and no text containing "|Offline".
        RecyclerView list = launch(null).get().findViewById(R.id.lstPList);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(2, new DBHelper(context).getProfileList().getCount());
        assertEquals(1, list.getAdapter().getItemCount());
        assertTrue(texts(list).contains(a.Name));
        assertFalse(texts(list).contains("|Offline"));
    }

    @Test
    public void infoDialogShowsVersionAndBuild() {
        MainActivity main = launch(null).get();
        // The info dialog's labels append version 3.5 and build 26 to their captions.
        main.getSupportActionBar().getCustomView().findViewById(R.id.btnInfo).performClick();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals(main.getString(R.string.version) + " 3.5", ((TextView) info.findViewById(R.id.textView12)).getText().toString());
        assertEquals(main.getString(R.string.build) + " 26", ((TextView) info.findViewById(R.id.textView16)).getText().toString());
    }

    @Test
    public void choosingEnglishSavesItAndNextStartIsEnglish() {
        MainActivity main = launch(null).get();
        // btnTurkish2 in the language dialog selects English: it closes the dialog, shows the
        // refreshApp alert and saves "en", which the next launch applies.
        main.getSupportActionBar().getCustomView().findViewById(R.id.btnLang).performClick();
        Dialog lang = ShadowDialog.getLatestDialog();
        lang.findViewById(R.id.btnTurkish2).performClick();
        assertFalse(lang.isShowing());
        assertEquals(main.getString(R.string.refreshApp), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals("en", new DBHelper(context).getLanguage());
        MainActivity next = launch(null).get();
        TextView title = next.getSupportActionBar().getCustomView().findViewById(R.id.tbTitle);
        // Without this, the final check would pass even if the language had not changed.
        assertNotEquals(in("tr", R.string.title_Plist), in("en", R.string.title_Plist));
        assertEquals(in("en", R.string.title_Plist), title.getText().toString());
    }

    @Test
    public void startSwitchesLauncherAliasBackForProfilesOfThisServer() {
        // Starts with MainActivity disabled and the MainActivityAA alias enabled; launching with a
        // profile from this server must swap them back and also send the shadowed push token.
        NotificationServer.Account a = account("");
        install(a, R.string.passwordless, "");
        PackageManager pm = context.getPackageManager();
        ComponentName main = new ComponentName(context, "com.taldemex.op.MainActivity"), alias = new ComponentName(context, "com.taldemex.op.MainActivityAA");
        pm.setComponentEnabledSetting(main, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, 0);
        pm.setComponentEnabledSetting(alias, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, 0);
        launch(null);
        // The swap completes only after launch returns, so the test waits for MainActivity to be
        // enabled before checking the alias.
        waitFor(() -> pm.getComponentEnabledSetting(main) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, pm.getComponentEnabledSetting(alias));
        assertEquals("push-1", a.PushToken);
    }

    @Test
    public void loadingStartedTwiceGoesWithOneStop() {
        MainActivity main = launch(null).get();
        // Two starts each show a dialog, yet one stopLoading must dismiss both, so a second start
        // needs no stop of its own.
        LoadingHelper.startLoading(main);
        Dialog first = ShadowDialog.getLatestDialog();
        LoadingHelper.startLoading(main);
        Dialog second = ShadowDialog.getLatestDialog();
        LoadingHelper.stopLoading();
        assertFalse(first.isShowing());
        assertFalse(second.isShowing());
    }

    @Test
    public void hudShowsInfoOverOtherAppsUntilStopped() {
        // startCommand(0, 1) must add exactly one overlay window, of TYPE_APPLICATION_OVERLAY and
        // showing the version caption; destroy must leave the window manager with no views.
        ServiceController<HUD> hud = Robolectric.buildService(HUD.class).create().startCommand(0, 1);
        ShadowWindowManagerImpl wm = Shadow.extract(hud.get().getSystemService(Context.WINDOW_SERVICE));
        List<View> views = wm.getViews();
        assertEquals(1, views.size());
        assertEquals(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, ((WindowManager.LayoutParams) views.get(0).getLayoutParams()).type);
        assertTrue(texts(views.get(0)).contains(context.getString(R.string.version)));
        hud.destroy();
        assertTrue(wm.getViews().isEmpty());
    }

    @Test
    public void publicHelpersVerifierAndFidoRegistration() throws Exception {
        Certificate cert = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(
                "MIIBQjCB6KADAgECAghNRLRhIMzIdDAKBggqhkjOPQQDAjAMMQowCAYDVQQDEwF4MCAXDTI2MTIxMjA3NDYyM1oYDzIxMjYxMTE4MDc0NjIzWjAMMQowCAYDVQQDEwF4MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEXxd9P3s4+XO4Hxq6VFM+IXuiuBGhofoPeRgjO0icGVi3o362MXOf6/ZEUlEsneBWGoBz0CPsNO2qpse9NRvCW6MyMDAwHQYDVR0OBBYEFFjlAwsamia/kurJjisV2So9L+r7MA8GA1UdEQQIMAaHBH8AAAEwCgYIKoZIzj0EAwIDSQAwRgIhAMR7NN6PSCtPlXrKdK8IymDvD/OORQ840mNEugwxfhlQAiEA3q7bh/PkxOTsdmshNMmwGShGHVjaJuggWIZw9ujMF7Y=")));
        // a session whose peer certificate names 127.0.0.1
        SSLSession session = (SSLSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[]{SSLSession.class},
                (p, m, args) -> m.getName().equals("getPeerCertificates") ? new Certificate[]{cert} : null);
        // The proxy answers every method but getPeerCertificates with null, so the verifier can
        // call only object-returning methods here; a primitive-returning one would throw
        // NullPointerException on unboxing. The same session is refused until setAccepted(true),
        // then accepted.
        ModifiedHostNameVerifier v = new ModifiedHostNameVerifier(context);
        assertFalse(v.verify("127.0.0.1", session));
        v.setAccepted(true);
        assertTrue(v.verify("127.0.0.1", session));

        NotificationServer.Account a = account("");
        // SetURL points Fido2Service at the stub; RegisterLast returns the server's answer as the
        // string "true", and the stub records the attestation it received.
        Fido2Service.SetURL(server.Address);
        assertEquals("true", Fido2Service.RegisterLast("attestation-1"));
        assertEquals(List.of("attestation-1"), server.Attestations);
        // The wait ends once the stub has issued one challenge, which shows the options request
        // reached it.
        Fido2Service.RegisterFirstRest(context, server.Address + "/makeCredentialOptions", a.ProfileID, "2", "0", "sso.example");
        waitFor(() -> server.Challenges.size() == 1);
    }
}
