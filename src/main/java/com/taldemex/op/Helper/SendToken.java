/*
 * Sends this device's Firebase messaging token to the notification service of each stored profile,
 * then switches the launcher entry according to the first profile's service address. The caller
 * passes a ConnectivityManager as the first argument and a Context as the second; without a
 * connection or Google Play services nothing is sent. The sending happens in the callback of the
 * token request, after doInBackground has returned null, so the task's result says nothing about
 * whether any send succeeded.
 */
package com.taldemex.op.Helper;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import androidx.annotation.NonNull;

import com.taldemex.op.Services.NotificationService;
import com.taldemex.op.security.Aes256;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import database.DBHelper;
import database.models.PhoneInformation;
import database.models.SendTokenModel;

import java.util.ArrayList;

public class SendToken extends AsyncTask
{
    /**
     * False when there is no active network or the active one is not connected.
     */
    private boolean isNetworkAvailable(ConnectivityManager manager){
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return false;
        }
        return true;
    }

    /**
     * Any result other than SUCCESS, such as missing or outdated Play services, counts as
     * unavailable.
     */
    public boolean isGooglePlayServicesAvailable(Context context) {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(context);
        if (resultCode == ConnectionResult.SUCCESS) {
            return true;
        }
        return false;
    }
    /**
     * Asenkron bir netice elde etmek için tanımlandı
     * @param objects
     * @return null
     */
    @Override
    protected Object doInBackground(Object[] objects) {
        try {
            // Argument order matters: objects[0] must be a ConnectivityManager and objects[1] a
            // Context, otherwise the cast throws and the outer catch ends the task with nothing
            // sent.
            if (!isNetworkAvailable((ConnectivityManager) objects[0]))
                return null;

            if (!isGooglePlayServicesAvailable((Context) objects[1]))
                return null;

            // Token için gerekli olan kodlar burada
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(@NonNull Task<String> task) {
                            // A failed token request sends nothing to any profile.
                            if (!task.isSuccessful()) {
                                return;
                            }

                            String token = task.getResult();

                            final DBHelper db = new DBHelper(((Context) objects[1]));
                            // One entry per stored profile, each carrying the service address, the
                            // profile ID and the download ID used below.
                            final ArrayList<SendTokenModel> sendTokenModels = db.getProfileListID();

                            for (int i = 0; i < sendTokenModels.size(); i++) {
                                try {
                                    // The service address is shared static state, so it is
                                    // switched to this profile's server before its request.
                                    NotificationService.SetURL(sendTokenModels.get(i).Address);

                                    // Şu anki bilgileri al
                                    PhoneInformation phoneInformation = Standarts.GetPhoneInformation(sendTokenModels.get(i).ProfileID, ((Context) objects[1]));

                                    // In both branches the download ID, device description and
                                    // token are each encrypted with the same fixed key; only the
                                    // description differs, two segments when the stored details
                                    // match and seven joined by "(;auth;)" when they differ.
                                    if (Standarts.isEqualsDBInformation(phoneInformation, sendTokenModels.get(i).ProfileID, ((Context) objects[1]))) {
                                        // DB den bilgi eşitse sadece token gönder
                                        String phoneInfoTest ="ANDROID"+ "(;auth;)" + "GOOGLE";
                                        String phoneInfo = Aes256.encrypt(phoneInfoTest, Standarts.StandartPass);
                                        String tokenData = Aes256.encrypt(token, Standarts.StandartPass);
                                        NotificationService.SetNotificationToken(Aes256.encrypt(sendTokenModels.get(i).DownID, Standarts.StandartPass), phoneInfo, tokenData);
                                    } else {
                                        // DB den bilgi eşit değilse, cihaz bilgileriyle birlikte token gönder
                                        String phoneInfoTest = "ANDROID" + "(;auth;)" + "GOOGLE" + "(;auth;)" + phoneInformation.PhoneName + "(;auth;)" + phoneInformation.PhoneModel + "(;auth;)" + phoneInformation.PhoneOSVersion + "(;auth;)" + phoneInformation.PhoneOSVersion2 + "(;auth;)" + phoneInformation.PhoneIP;
                                        String phoneInfo = Aes256.encrypt(phoneInfoTest, Standarts.StandartPass);
                                        String tokenData = Aes256.encrypt(token, Standarts.StandartPass);
                                        NotificationService.SetNotificationToken(Aes256.encrypt(sendTokenModels.get(i).DownID, Standarts.StandartPass), phoneInfo, tokenData);
                                    }
                                    // Runs after every profile's send, so with three profiles the
                                    // launcher check runs three times, each time judged by the
                                    // first stored profile.
                                    ChangeIcon(((Context) objects[1])); // İkon kontrolü

                                } catch (Exception ex) {
                                    // A failure for one profile is printed and the loop goes on
                                    // with the next.
                                    ex.printStackTrace();
                                }
                            }
                        }
                    });
        } catch (Exception ex) {
        }
        return null;
    }
    /**
     * Only the first stored profile decides: if its address contains a fixed host fragment,
     * MainActivityAA is enabled and MainActivity disabled, otherwise the reverse. With no profiles
     * nothing changes, and DONT_KILL_APP keeps the running app alive while the components switch.
     */
    public void ChangeIcon(Context context) {
        DBHelper helper = new DBHelper(context);
        ArrayList<SendTokenModel> sendTokenModels = helper.getProfileListID();
        if (sendTokenModels.size() > 0) {
            SendTokenModel sendTokenModel_ = sendTokenModels.get(0);
            PackageManager p = context.getPackageManager();
            ComponentName componentName;
            if (sendTokenModel_.Address.contains("tenant.example")) {
                componentName = new ComponentName(context, "com.taldemex.op.MainActivity");
                p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                componentName = new ComponentName(context, "com.taldemex.op.MainActivityAA");
                p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            } else {
                componentName = new ComponentName(context, "com.taldemex.op.MainActivityAA");
                p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                componentName = new ComponentName(context, "com.taldemex.op.MainActivity");
                p.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
            }
        }
    }
}
