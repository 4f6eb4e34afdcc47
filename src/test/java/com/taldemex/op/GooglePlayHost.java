/*
 * Test shadows that let the push-token code run without Google Play services: the availability
 * check answers from the static available flag, and FirebaseMessaging hands out the static token.
 * Tests change both fields before the app asks for them.
 */
package com.taldemex.op;

import android.content.Context;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;

/**
 * The host's part of the push-token jobs, as test-only shadows: Google Play services are there (while
 * available) and Firebase hands out a token. Use with @Config(shadows = {GooglePlayHost.PlayServices.class,
 * GooglePlayHost.Firebase.class}, instrumentedPackages = {"com.google.android.gms.common", "com.google.firebase.messaging"}).
 */
public class GooglePlayHost {
    static boolean available = true;
    static String token = "push-1";

    @Implements(GoogleApiAvailability.class)
    public static class PlayServices {
        @Implementation
        protected int isGooglePlayServicesAvailable(Context c) {
            // 0 is ConnectionResult.SUCCESS and 1 is SERVICE_MISSING, so clearing available makes
            // the app treat Play services as missing.
            return available ? 0 : 1;
        }
    }

    @Implements(FirebaseMessaging.class)
    public static class Firebase {
        @Implementation
        protected static FirebaseMessaging getInstance() throws Exception {
            // Allocates FirebaseMessaging without running any constructor, then runs the
            // $$robo$init method Robolectric's instrumentation adds so calls on the object reach
            // this shadow.
            Field f = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            f.setAccessible(true);
            Object m = ((sun.misc.Unsafe) f.get(null)).allocateInstance(FirebaseMessaging.class);
            ReflectionHelpers.callInstanceMethod(m, "$$robo$init");
            return (FirebaseMessaging) m;
        }

        @Implementation
        protected Task<String> getToken() {
            // An already completed task, so listeners added to it receive the current token at
            // once.
            return Tasks.forResult(token);
        }
    }
}
