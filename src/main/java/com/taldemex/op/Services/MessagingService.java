/*
 * Handles pushes from the notification server. onMessageReceived copies the data map into a
 * Notification. It stores that Notification unless the reference is "Information" or "Update",
 * publishes it through the static MainActivity.notModel and broadcasts to the app's own receiver.
 * Except for "Update", it then posts a high-importance system notification whose tap intent
 * carries the raw push fields. onNewToken only asks the receiver to send the token.
 */
package com.taldemex.op.Services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.taldemex.op.Helper.Constant;
import com.taldemex.op.MainActivity;

import java.util.Map;

import database.DBHelper;
import database.models.Notification;

/**
 * Receives the pushes of the notification server: stores a sign-in request, hands it to
 * MainActivity's receiver and, for a request or "Information", posts a system notification whose
 * tap opens MainActivity.
 */
public class MessagingService extends FirebaseMessagingService {

    /**
     * These push keys are copied as extras onto the tap intent, and a key missing from the push
     * becomes a null extra.
     */
    private static final String[] EXTRAS = {"reference", "profileId", "applicationName", "date",
            "serviceType", "clientIP", "requestIP", "username", "fido2Address", "userShowRef", "socketAddress"};

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String profileID = data.get("profileId");
        Notification n = new Notification();
        n.RefCode = data.get("reference");
        n.Application = data.get("applicationName");
        n.Date = data.get("date");
        n.ServiceType = data.get("serviceType");
        n.ClientIP = data.get("clientIP");
        n.RequestIP = data.get("requestIP");
        n.Username = data.get("username");
        n.Fido2Address = data.get("fido2Address");
        n.userShowRef = data.get("userShowRef");
        n.SocketAddress = data.get("socketAddress");
        // Only overwritten when present, so Notification's default "" remains otherwise.
        if (data.containsKey("cid")) n.CID = data.get("cid");
        n.zBody = data.get("body");
        // Informational and update pushes are not kept as sign-in requests, and need no profile
        // lookup.
        if (!n.RefCode.equals("Information") && !n.RefCode.equals("Update")) {
            DBHelper db = new DBHelper(this);
            n.ProfileName = db.getProfileByID(profileID).ProfileName;
            db.AddNotification(n);
        }
        // Set before the broadcast, so the receiver can read the request as soon as it runs.
        MainActivity.notModel = n;
        // Limited to this app's package, so only its own receiver gets the request.
        Intent intent = new Intent("com.epsilon.droid.taldemex").setPackage(getPackageName());
        intent.putExtra("Notification", "Notification");
        intent.putExtra("ProfileID", profileID);
        sendBroadcast(intent);
        // An update push only reaches the receiver and shows no system notification.
        if (n.RefCode.equals("Update")) return;

        NotificationManager manager = getSystemService(NotificationManager.class);
        // Channels exist from API 26. Creating one with an existing id does not add a second
        // channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(Constant.NotificationChannel1.ID,
                    Constant.NotificationChannel1.NAME, NotificationManager.IMPORTANCE_HIGH);
            channel.setDescription(Constant.NotificationChannel1.DESCRIPTION);
            manager.createNotificationChannel(channel);
        }
        Intent tap = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        for (String key : EXTRAS)
            tap.putExtra(key, data.get(key));
        // Using the reference's hash as request code gives each request its own PendingIntent, and
        // FLAG_UPDATE_CURRENT refreshes the extras when the same reference arrives again.
        PendingIntent pending = PendingIntent.getActivity(this, n.RefCode.hashCode(), tap,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The same hash as id means a repeated push for one reference replaces its notification
        // instead of stacking.
        manager.notify(n.RefCode.hashCode(), new NotificationCompat.Builder(this, Constant.NotificationChannel1.ID)
                .setSmallIcon(getApplicationInfo().icon)
                .setContentTitle(n.Application)
                .setContentText(n.zBody != null ? n.zBody : n.RefCode)
                .setAutoCancel(true)
                .setContentIntent(pending)
                .build());
    }

    @Override
    public void onNewToken(@NonNull String token) {
        // The token itself is not put in the broadcast.
        Intent intent = new Intent("com.epsilon.droid.taldemex").setPackage(getPackageName());
        intent.putExtra("Notification", "SendToken");
        sendBroadcast(intent);
    }
}
