/*
 * Binds device rows in a RecyclerView, each showing a name and date with accept and reject buttons
 * that answer the device through the profile it belongs to. A click loads that profile and its
 * sites from DBHelper. A profile with a site named "SSO" hands the request to a "ProfileFido2"
 * broadcast, with the auth data left in ProfileActivity's static fields. Any other profile calls
 * NotificationService.SetDevice directly and shows a result dialog. Loading starts on every click
 * and is stopped on every path except a broadcast that was sent.
 */
package com.taldemex.op.adapters;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taldemex.op.Helper.LoadingHelper;
import com.taldemex.op.Helper.Standarts;
import com.taldemex.op.ProfileActivity;
import com.taldemex.op.R;
import com.taldemex.op.Services.NotificationService;
import com.taldemex.op.model.DeviceListModel;
import com.taldemex.op.model.FidoAuthModel;
import com.taldemex.op.security.Aes256;

import database.DBHelper;
import database.models.Profile;
import database.models.Sites;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    /**
     * Held by reference as passed in, so changes made to it elsewhere appear once refresh()
     * rebinds the rows.
     */
    private final List<DeviceListModel> list;
    /**
     * Used only to send the SSO broadcast; database access, the loader and dialogs all go through
     * context.
     */
    private final Activity activity;

    public DeviceListAdapter(List<DeviceListModel> list, Context context, Activity activity) {
        this.list = list;
        this.context = context;
        this.activity = activity;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.device_row, parent, false);
        return new DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DeviceListModel device = list.get(position);
        // The cast holds because onCreateViewHolder only ever creates DeviceViewHolder.
        DeviceViewHolder dVH = (DeviceViewHolder) holder;
        dVH.dName.setText(device.DeviceName);
        dVH.dDate.setText(device.DeviceDate);
        Date dNow = new Date();
        Date dEnd = null;
        try {
            // Parsed with the default locale and time zone; if parsing fails, the stack trace is
            // printed and dEnd stays null, which later makes accept visible.
            dEnd = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").parse(device.DeviceDate);
            // Accept becomes available ten days before the device date
            Calendar cal = Calendar.getInstance();
            cal.setTime(dEnd);
            cal.add(Calendar.DATE, -10);
            dEnd = cal.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // Accept is hidden only for a device that is not over, whose date parsed, and whose date
        // minus ten days is still ahead: a date twelve days away hides it, a date eight days away
        // shows it, and an over device always shows it.
        if (!device.ISOver && (dEnd == null || (dNow.after(dEnd)))) {
                dVH.accept.setVisibility(View.VISIBLE);
        } else {
            if (device.ISOver) {
                dVH.accept.setVisibility(View.VISIBLE);
            } else {
                dVH.accept.setVisibility(View.GONE);
            }
        }
        // The listener captures this row's device, so each button acts on the model bound at that
        // position.
        dVH.accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoadingHelper.startLoading(context);
                DBHelper dbHelper = new DBHelper(context);
                Profile profile = dbHelper.getProfileByID(device.ProfileID);
                List<Sites> siteList = dbHelper.GetSitesList(profile.DownID);
                String SSOAddress = "";
                boolean SSO = false;
                // The first site named exactly "SSO" selects the FIDO2 path and supplies its
                // address; with no such site the direct service call is used.
                for (int i = 0; i < siteList.size(); i++) {
                    if (siteList.get(i).SiteName.equals("SSO")) {
                        SSO = true;
                        SSOAddress = siteList.get(i).SiteAddress;
                        break;
                    }
                }
                if (SSO) {
                    // SSO profiles confirm the device through the FIDO2 flow
                    try {
                        // The profile is run through ProfileCrypto with Decrypt before DownID and
                        // the OTP are taken from it for the request.
                        profile.ProfileCrypto(Profile.P_Type.Decrypt, Standarts.StandartPass);
                        String downID = Aes256.encrypt(profile.DownID, Standarts.StandartPass);
                        String deviceID = Aes256.encrypt(device.DeviceID, Standarts.StandartPass);
                        String downOTP = Standarts.GenerateOTP(profile, context);
                        // Accept sends an encrypted "0" as the flag where reject sends "1";
                        // otherwise the two handlers build the same request.
                        String dFlag = Aes256.encrypt("0", Standarts.StandartPass);
                        FidoAuthModel authModel = new FidoAuthModel("DeviceAccept", downOTP, downID, "Accept", deviceID, dFlag, "");
                        // The auth model and device are passed through static fields, not the
                        // intent, and are set before the broadcast goes out.
                        ProfileActivity.authModel = authModel;
                        ProfileActivity.dModel = device;
                        Intent intent = new Intent();
                        intent.setAction("ProfileFido2");
                        intent.putExtra("Notification", "DeviceAccept");
                        intent.putExtra("fidoAddress", SSOAddress);
                        intent.putExtra("profileID", profile.ProfileId);
                        intent.putExtra("serviceAddress", profile.NotifServiceAddress);
                        // Loading is not stopped on this path, so the receiver of "ProfileFido2"
                        // is left to end it. An exception here stops the loader and shows the
                        // failure dialog.
                        activity.sendBroadcast(intent);
                    } catch (Exception e) {
                        LoadingHelper.stopLoading();
                        showCustomDialog(false);
                    }
                } else {
                    try {
                        profile.ProfileCrypto(Profile.P_Type.Decrypt, Standarts.StandartPass);
                        // The service URL is set from this profile before SetDevice, so the call
                        // goes to this profile's notification service.
                        NotificationService.SetURL(profile.NotifServiceAddress);
                        String downID = Aes256.encrypt(profile.DownID, Standarts.StandartPass);
                        String deviceID = Aes256.encrypt(device.DeviceID, Standarts.StandartPass);
                        String downOTP = Standarts.GenerateOTP(profile, context);
                        String dFlag = Aes256.encrypt("0", Standarts.StandartPass);
                        // The result comes back from this call directly, so the outcome dialog is
                        // chosen here on the click.
                        boolean result = NotificationService.SetDevice(downID, deviceID, dFlag, downOTP);
                        if (result) {
                            showCustomDialog(true);
                        } else {
                            showCustomDialog(false);
                        }
                        LoadingHelper.stopLoading();
                        // Rebinds every row; the list itself is not changed by this adapter.
                        refresh();
                    } catch (Exception e) {
                        // On this path a failure stops the loader but shows no dialog.
                        LoadingHelper.stopLoading();
                    }
                }
            }
        });

        dVH.reject.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LoadingHelper.startLoading(context);
                DBHelper dbHelper = new DBHelper(context);
                Profile profile = dbHelper.getProfileByID(device.ProfileID);
                List<Sites> siteList = dbHelper.GetSitesList(profile.DownID);
                String SSOAddress = "";
                boolean SSO = false;
                for (int i = 0; i < siteList.size(); i++) {
                    if (siteList.get(i).SiteName.equals("SSO")) {
                        SSO = true;
                        SSOAddress = siteList.get(i).SiteAddress;
                        break;
                    }
                }
                if (SSO) {
                    try {
                        profile.ProfileCrypto(Profile.P_Type.Decrypt, Standarts.StandartPass);
                        String downID = Aes256.encrypt(profile.DownID, Standarts.StandartPass);
                        String deviceID = Aes256.encrypt(device.DeviceID, Standarts.StandartPass);
                        String downOTP = Standarts.GenerateOTP(profile, context);
                        String dFlag = Aes256.encrypt("1", Standarts.StandartPass);
                        // The reject request reuses the "DeviceAccept" notification name and
                        // differs from accept only in the "Reject" action and its flag.
                        FidoAuthModel authModel = new FidoAuthModel("DeviceAccept", downOTP, downID, "Reject", deviceID, dFlag, "");
                        ProfileActivity.authModel = authModel;
                        ProfileActivity.dModel = device;
                        Intent intent = new Intent();
                        intent.setAction("ProfileFido2");
                        intent.putExtra("Notification", "DeviceAccept");
                        intent.putExtra("fidoAddress", SSOAddress);
                        intent.putExtra("profileID", profile.ProfileId);
                        intent.putExtra("serviceAddress", profile.NotifServiceAddress);
                        activity.sendBroadcast(intent);
                    } catch (Exception e) {
                        // As on accept, a failure on the SSO path stops the loader and shows the
                        // failure dialog.
                        LoadingHelper.stopLoading();
                        showCustomDialog(false);
                    }
                } else {
                    try {
                        profile.ProfileCrypto(Profile.P_Type.Decrypt, Standarts.StandartPass);
                        NotificationService.SetURL(profile.NotifServiceAddress);
                        String downID = Aes256.encrypt(profile.DownID, Standarts.StandartPass);
                        String deviceID = Aes256.encrypt(device.DeviceID, Standarts.StandartPass);
                        String downOTP = Standarts.GenerateOTP(profile, context);
                        String dFlag = Aes256.encrypt("1", Standarts.StandartPass);
                        boolean result = NotificationService.SetDevice(downID, deviceID, dFlag, downOTP);
                        if (result) {
                            showCustomDialog(true);
                        } else {
                            showCustomDialog(false);
                        }
                        LoadingHelper.stopLoading();
                        refresh();
                    } catch (Exception e) {
                        LoadingHelper.stopLoading();
                    }
                }
            }
        });
    }

    public void refresh() {
        // Redraws all rows, so each row's accept visibility is worked out again against the
        // current time.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void showCustomDialog(boolean isSuccess) {
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.custom_dialog);
        // A transparent window background leaves only the custom layout visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView txtTitle = dialog.findViewById(R.id.txtAlertTitle);
        TextView txtAlert = dialog.findViewById(R.id.txtAlertMessage);
        ImageView img = dialog.findViewById(R.id.imageAlert);
        if (isSuccess) {
            // INVISIBLE hides the title on success but keeps its space, so the layout stays the
            // same as in the failure dialog.
            txtTitle.setVisibility(View.INVISIBLE);
            txtTitle.setText(R.string.alert);
            txtAlert.setText(R.string.processSuccess);
            img.setImageResource(R.drawable.ic_success);
        } else {
            txtTitle.setVisibility(View.VISIBLE);
            txtTitle.setText(R.string.alert);
            txtAlert.setText(R.string.processFailed);
            img.setImageResource(R.drawable.ic_failed);
        }
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            private static final int AUTO_DISMISS_MILLIS = 3000;

            @Override
            public void onShow(final DialogInterface dialog) {
                // Started in onShow so the 3000 ms count runs from when the dialog appears; the
                // 100 ms ticks do nothing.
                new CountDownTimer(AUTO_DISMISS_MILLIS, 100) {
                    @Override
                    public void onFinish() {
                        // The check skips dismissing a dialog the user has already closed before
                        // the timer ends.
                        if (((Dialog) dialog).isShowing()) {
                            dialog.dismiss();
                        }
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {

                    }
                }.start();
            }
        });
        dialog.show();
    }
}
