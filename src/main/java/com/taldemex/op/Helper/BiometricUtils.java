package com.taldemex.op.Helper;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.hardware.fingerprint.FingerprintManagerCompat;

/**
 * Static checks for fingerprint login. Each check tests one condition, so callers combine them as
 * needed.
 */
public class BiometricUtils {
    /**
     * Check if {@link android.hardware.biometrics.BiometricPrompt} is available
     *
     * @return true if the device API is 28+
     */
    public static boolean isBiometricPromptEnabled() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P);
    }

    /**
     * Check if Fingerprint is supported on the device
     *
     * @return true if the device API is 23+
     */
    public static boolean isSdkVersionSupported() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
    }

    /**
     * Check if Fingerprint Hardware is present on the device
     *
     * @param context
     * @return true if the device Has hardware
     */
    public static boolean isHardwareSupported(Context context) {
        // FingerprintManagerCompat reports no hardware below API 23, so this is callable on any
        // version.
        return FingerprintManagerCompat.from(context).isHardwareDetected();
    }

    /**
     * Check if Fingerprints are enrolled on the device
     * at least 1 is enrolled
     *
     * @param context
     * @return true if atleast 1 fingerprint on the device
     */
    public static boolean isFingerprintAvailable(Context context) {
        return FingerprintManagerCompat.from(context).hasEnrolledFingerprints();
    }

    /**
     * Checks if the application has the Fingerprint permission
     *
     * @param context
     * @return true if permission granted
     */
    public static boolean isPermissionGranted(Context context) {
        // USE_FINGERPRINT is a normal permission. It is granted at install when the manifest
        // declares it.
        return ActivityCompat.checkSelfPermission(context,
                Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;
    }
}
