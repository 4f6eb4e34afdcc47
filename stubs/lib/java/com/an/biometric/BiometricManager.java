// Stand-in replacement for the com.an.biometric library, written for this project: only what its callers use.
package com.an.biometric;

import android.content.Context;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import com.taldemex.op.Helper.BiometricUtils;

/** Checks that fingerprint authentication can run, then shows the platform's BiometricPrompt. */
public class BiometricManager {

    private final Context context;
    private final String title;
    private final String subtitle;
    private final String description;
    private final String negativeButtonText;

    private BiometricManager(BiometricBuilder builder) {
        context = builder.context;
        title = builder.title;
        subtitle = builder.subtitle;
        description = builder.description;
        negativeButtonText = builder.negativeButtonText;
    }

    public void authenticate(final BiometricCallback callback) {
        // BiometricPrompt needs API 28; lower versions count as not supported.
        if (!BiometricUtils.isSdkVersionSupported() || !BiometricUtils.isBiometricPromptEnabled()) {
            // On API 23 to 27 the library shows its own fingerprint dialog; this stub reports the
            // SDK as not supported there.
            callback.onSdkVersionNotSupported();
            return;
        }
        if (!BiometricUtils.isHardwareSupported(context)) {
            callback.onBiometricAuthenticationNotSupported();
            return;
        }
        if (!BiometricUtils.isFingerprintAvailable(context)) {
            callback.onBiometricAuthenticationNotAvailable();
            return;
        }
        if (!BiometricUtils.isPermissionGranted(context)) {
            callback.onBiometricAuthenticationPermissionNotGranted();
            return;
        }
        try {
            new BiometricPrompt.Builder(context)
                    .setTitle(title)
                    .setSubtitle(subtitle)
                    .setDescription(description)
                    .setNegativeButton(negativeButtonText, context.getMainExecutor(),
                            (dialog, which) -> callback.onAuthenticationCancelled())
                    .build()
                    .authenticate(new CancellationSignal(), context.getMainExecutor(),
                            new BiometricPrompt.AuthenticationCallback() {
                                @Override
                                public void onAuthenticationError(int errorCode, CharSequence errString) {
                                    callback.onAuthenticationError(errorCode, errString);
                                }

                                @Override
                                public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
                                    callback.onAuthenticationHelp(helpCode, helpString);
                                }

                                @Override
                                public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                                    callback.onAuthenticationSuccessful();
                                }

                                @Override
                                public void onAuthenticationFailed() {
                                    callback.onAuthenticationFailed();
                                }
                            });
        } catch (RuntimeException e) {
            // The prompt could not be built or shown.
            callback.onBiometricAuthenticationInternalError(e.getMessage());
        }
    }

    public static class BiometricBuilder {

        private final Context context;
        private String title;
        private String subtitle;
        private String description;
        private String negativeButtonText;

        public BiometricBuilder(Context context) {
            this.context = context;
        }

        public BiometricBuilder setTitle(String title) {
            this.title = title;
            return this;
        }

        public BiometricBuilder setSubtitle(String subtitle) {
            this.subtitle = subtitle;
            return this;
        }

        public BiometricBuilder setDescription(String description) {
            this.description = description;
            return this;
        }

        public BiometricBuilder setNegativeButtonText(String negativeButtonText) {
            this.negativeButtonText = negativeButtonText;
            return this;
        }

        public BiometricManager build() {
            return new BiometricManager(this);
        }
    }
}
