package com.taldemex.op.SSLHelper;

import android.content.Context;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/** Rejects every host name unless enabled by setAccepted; when enabled, host names are checked by the platform's default verifier. */
public class ModifiedHostNameVerifier implements HostnameVerifier {
    /**
     * Read once at class load, so later changes to the default verifier do not reach these
     * instances.
     */
    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

    boolean bAccepted = false;

    public ModifiedHostNameVerifier(Context ctx){

    }

    public void setAccepted(boolean bAccepted){
        this.bAccepted = bAccepted;
    }

    public boolean verify(String hostname, SSLSession session) {
        // Both conditions must hold: while bAccepted is false the platform verifier is never
        // consulted and every host fails.
        return bAccepted && PLATFORM_VERIFIER.verify(hostname, session);
    }
}
