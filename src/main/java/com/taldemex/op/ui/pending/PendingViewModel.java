/*
 * Builds the pending-notification rows from the local database and exposes them through LiveData,
 * once per ViewModel. Each load first runs ControlNot, which deletes notifications older than one
 * minute or whose date cannot be parsed. It then reads the remaining rows and turns each into a
 * display line joined with its profile. SetDB must be called before the first getNotifications,
 * and the context passed there is kept for string lookups.
 */
package com.taldemex.op.ui.pending;

import android.content.Context;
import android.database.Cursor;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.taldemex.op.R;
import com.taldemex.op.model.NotificationListModel;

import database.DBHelper;
import database.models.Notification;
import database.models.Profile;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class PendingViewModel extends ViewModel {

    private MutableLiveData<List<NotificationListModel>> notList;
    private Context context;
    private DBHelper dbHelper;

    /**
     * Only the first call stores the context and loads. Later calls return the cached LiveData
     * unchanged, even with a different context.
     */
    public MutableLiveData<List<NotificationListModel>> getNotifications(Context context) {
        if (notList == null) {
            this.context = context;
            notList = new MutableLiveData<List<NotificationListModel>>();
            loadNotificationList();
        }
        return notList;
    }

    public void SetDB(DBHelper db) {
        dbHelper = db;
    }

    private void loadNotificationList() {
        List<NotificationListModel> rows = new ArrayList<NotificationListModel>();

        // This runs before the query so the stale rows it deletes are not listed.
        ControlNot();

        NotificationListModel model;

        Cursor cur = dbHelper.getNotificationList();
        // moveToNext on a fresh cursor moves to the first row, so an empty result skips the loop
        // entirely.
        if (cur.moveToNext())
            do {
                Notification not = new Notification();
                not.ProfileName = cur.getString(cur.getColumnIndex("ProfileName"));
                not.ServiceType = cur.getString(cur.getColumnIndex("ServiceType"));
                not.Date = cur.getString(cur.getColumnIndex("Date"));
                not.RefCode = cur.getString(cur.getColumnIndex("RefCode"));
                not.RequestIP = cur.getString(cur.getColumnIndex("RequestIP"));
                not.ClientIP = cur.getString(cur.getColumnIndex("ClientIP"));
                not.Username = cur.getString(cur.getColumnIndex("Username"));
                not.Application = cur.getString(cur.getColumnIndex("Application"));

                // The profile is looked up by the raw stored name, which may still carry the
                // marker.
                Profile pro = dbHelper.getProfileByName(not.ProfileName);
                // Show only the part of the profile name before the "(;auth;)" marker
                if (pro.ProfileName.contains("(;auth;)")) {
                    // For example, "Office(;auth;)abc" splits to "Office".
                    not.ProfileName = pro.ProfileName.split("\\(;auth;\\)")[0];
                } else {
                    not.ProfileName = pro.ProfileName;
                }
                // The text is the profile name, the forProfile string, the date and the dates
                // string, separated by single spaces. The row keeps the RefCode so a tap can find
                // the stored notification again.
                model = new NotificationListModel(not.RefCode, not.ProfileName + " " + context.getString(R.string.forProfile) + " "
                        + not.Date + " " + context.getString(R.string.dates), pro.ProfileId);
                rows.add(model);
            } while (cur.moveToNext());
        cur.close();

        notList.setValue(rows);
    }

    /**
     * Deletes stale notifications in one pass over the full list, using its own cursor. A row
     * stamped 14:20:00 gets a limit of 14:21:00 and is deleted once the current time is past that
     * limit. A row whose date does not match the pattern is deleted as well.
     */
    private void ControlNot(){
        Cursor cur = dbHelper.getNotificationList();
        if (cur.moveToNext())
        do {
            Notification not = new Notification();
            not.ProfileName = cur.getString(cur.getColumnIndex("ProfileName"));
            not.ServiceType = cur.getString(cur.getColumnIndex("ServiceType"));
            not.Date = cur.getString(cur.getColumnIndex("Date"));
            not.RefCode = cur.getString(cur.getColumnIndex("RefCode"));
            not.RequestIP = cur.getString(cur.getColumnIndex("RequestIP"));
            not.ClientIP = cur.getString(cur.getColumnIndex("ClientIP"));
            not.Username = cur.getString(cur.getColumnIndex("Username"));
            not.Application = cur.getString(cur.getColumnIndex("Application"));

            String pattern = "dd.MM.yyyy HH:mm:ss";
            // The date is parsed in the device's default time zone and locale, matching
            // Calendar.getInstance() used for the comparison.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
            Date date = null;
            try {
                date = simpleDateFormat.parse(not.Date);

                Calendar calendar= Calendar.getInstance();
                calendar.setTime(date);
                // One minute is how long a notification stays listed.
                calendar.add(Calendar.MINUTE,1);

                if(calendar.getTime().before(Calendar.getInstance().getTime())){
                    dbHelper.DeleteNotification(not.RefCode);
                }
            } catch (ParseException e) {
                e.printStackTrace();
                // An unparsable date counts as expired, so the row is removed instead of being
                // kept forever.
                dbHelper.DeleteNotification(not.RefCode);
            }
        } while (cur.moveToNext());
        cur.close();
    }
}
