/*
 * Shows each ComputersListModel as a row with its given name, computer name and an OS icon, and
 * wires three click actions per row. Two buttons send a request for the row's computer. When the
 * profile has a site named "SSO", the encrypted payload is put in ProfileActivity's static fields
 * and an intent is broadcast. Otherwise the payload goes straight to NotificationService and a
 * timed result dialog appears. Tapping the row opens a details popup that can rename, favorite or
 * delete the computer, updating the database, the backing list and the row together.
 */
package com.taldemex.op.adapters;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taldemex.op.Helper.Standarts;
import com.taldemex.op.ProfileActivity;
import com.taldemex.op.R;
import com.taldemex.op.Services.NotificationService;
import com.taldemex.op.model.ComputersListModel;
import com.taldemex.op.model.FidoAuthModel;
import com.taldemex.op.security.Aes256;

import database.DBHelper;
import database.models.Computers;
import database.models.Profile;
import database.models.Sites;

import java.util.List;

/**
 * The list is kept by reference, so removals made here change the caller's list, and a caller that
 * changes the list itself should call refresh.
 */
public class CompListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<ComputersListModel> list;
    private final Context context;
    /**
     * Used only to send the SSO broadcasts; context drives the database, the dialogs and the OTP
     * call.
     */
    private final Activity activity;
    public CompListAdapter(List<ComputersListModel> list , Context context,Activity act ) {
        this.list = list;
        this.context = context;
        this.activity = act;
    }




    /**
     * Inflates comp_row without attaching it, because RecyclerView adds the row itself. Every
     * holder made here is a CompViewHolder, which the cast in onBindViewHolder relies on.
     */
    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v =  LayoutInflater.from(parent.getContext())
                .inflate(R.layout.comp_row, parent, false);

        return new CompViewHolder(v);
    }

    /**
     * Sets the text, icon and all three listeners for this position. setOnClickListener replaces
     * whatever a recycled holder carried, so each listener closes over this bind's model and the
     * DBHelper created here.
     */
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
 ComputersListModel model = list.get(position);
 DBHelper db = new DBHelper(context);
 // Read once per bind and used only to choose the popup's first heart icon; the heart's own click
 // handler asks the database again.
 boolean isFavorite = db.isFavorite(model.GivenName);
 CompViewHolder compHolder = (CompViewHolder) holder;
 compHolder.gName.setText(model.GivenName);
 compHolder.cName.setText(model.CompName);
        // Case-insensitive substring test with "windows" checked first: "Microsoft Windows 10"
        // gets the Windows icon, "Mac OS X" lowers to "mac os x" and gets the macOS icon, and
        // "Ubuntu" falls back to the generic icon.
        if(model.OS.toLowerCase().contains("windows"))
            compHolder.osImage.setImageResource(R.drawable.windows);
        else if(model.OS.toLowerCase().contains("mac"))
            compHolder.osImage.setImageResource(R.drawable.macos);
        else compHolder.osImage.setImageResource(R.drawable.ic_comp);
        compHolder.logLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scans the profile's sites for the first one named exactly "SSO"
                // (case-sensitive); its SiteAddress becomes the fidoAddress extra of the
                // broadcast.
                boolean isSso = false;
                String FidoAuthURL = "";
                Profile profile = db.getProfileByID(model.ProfileID);
                List<Sites> sitesList = db.GetSitesList(profile.ProfileId);
                for(int i = 0 ; i < sitesList.size();i++){
                    if(sitesList.get(i).SiteName.equals("SSO")){
                        isSso = true;
                        FidoAuthURL = sitesList.get(i).SiteAddress;
                        break;
                    }
                }
                // Profiles with an SSO site go through the FIDO2 flow; others call the notification service directly
                if(isSso) {
                    // The SSO path finds the computer by GivenName, while the direct path matches
                    // ComputerID. If no match is found, tempComp stays null and the dereference
                    // below throws into the catch, so nothing is sent and the failure is shown.
                    Computers tempComp = null;
                    List<Computers> compList = db.GetComputerList(model.ProfileID, Standarts.StandartPass);
                    for (int j = 0; j < compList.size(); j++) {
                        if (compList.get(j).GivenName.equals(model.GivenName)) {
                            tempComp = compList.get(j);
                            break;
                        }
                    }
                    try {
                        // Runs before the encryption calls and before NotifServiceAddress is read
                        // into the intent; any exception from here on lands in the catch and shows
                        // the failure dialog.
                        profile.ProfileCrypto(Profile.P_Type.Decrypt, Standarts.StandartPass);
                        // The device code is the only value that sets this button's request apart
                        // from the Lock button's, which sends "LGT" instead.
                        String devCode = "LOG";
                        String encDevCode = Aes256.encrypt(devCode, profile.ProfileId);
                        String compId = tempComp.ComputerID;
                        String encComp = Aes256.encrypt(compId, profile.ProfileId);
                        String OTPCode = Standarts.GenerateOTP(profile, context);
                        // Fields are joined with the "(;auth;)" separator, e.g. user "u", domain
                        // "d", host "h" and OTP "123456" give "u(;auth;)d(;auth;)h(;auth;)123456"
                        // before encryption.
                        String toCrypt = tempComp.Username + "(;auth;)" + tempComp.Domain + "(;auth;)" + tempComp.ComputerName + "(;auth;)" + OTPCode;
                        String encData = Aes256.encrypt(toCrypt, profile.ProfileId);
                        // The auth model and the matched computer are handed over through
                        // ProfileActivity's static fields, while the intent carries only the
                        // notification tag, FIDO address, profile id and service address.
                        ProfileActivity.authModel = new FidoAuthModel("WinLogin", OTPCode, "", encDevCode, encComp, encData, "");
                        ProfileActivity.tempComp = tempComp;
                        Intent i = new Intent();
                        i.setAction("ProfileFido2");
                        i.putExtra("Notification", "LoginLockWinLogin");
                        i.putExtra("fidoAddress", FidoAuthURL);
                        i.putExtra("profileID", profile.ProfileId);
                        i.putExtra("serviceAddress", profile.NotifServiceAddress);
                        // This path shows no success dialog; only an exception before the send
                        // shows the failure dialog.
                        activity.sendBroadcast(i);
                    } catch (Exception ex) {
                        showCustomDialog(false);
                    }
                }else {
                    // Matched by ComputerID, so model.CompID used below equals tempComp.ComputerID
                    // whenever a match exists. Without a match, tempComp.Username throws only
                    // after CreateCredential has already been called.
                    Computers tempComp = null;
                    List<Computers> compList = db.GetComputerList(model.ProfileID, Standarts.StandartPass);
                    for (int j = 0; j < compList.size(); j++) {
                        if (compList.get(j).ComputerID.equals(model.CompID)) {
                            tempComp = compList.get(j);
                            break;
                        }
                    }
                    try {
                        profile.ProfileCrypto(Profile.P_Type.Decrypt, Standarts.StandartPass);
                        // NotificationService is used through static calls, so SetURL receives
                        // this profile's service address on every click before the credential and
                        // process calls.
                        NotificationService.SetURL(profile.NotifServiceAddress);
                        // CreateCredential returns an Object that is cast to String and then
                        // passed through Aes256.decrypt with the profile id; a failed cast or
                        // decrypt ends in the failure dialog.
                        String credId = (String) NotificationService.CreateCredential(profile.ProfileId);
                        credId = Aes256.decrypt(credId, profile.ProfileId);
                        String devCode = "LOG";
                        String encDevCode = Aes256.encrypt(devCode, profile.ProfileId);
                        String compId = model.CompID;
                        String encComp = Aes256.encrypt(compId, profile.ProfileId);
                        String OTPCode = Standarts.GenerateOTP(profile, context);
                        String toCrypt = tempComp.Username + "(;auth;)" + tempComp.Domain + "(;auth;)" + tempComp.ComputerName + "(;auth;)" + OTPCode;
                        String encData = Aes256.encrypt(toCrypt, profile.ProfileId);
                        // The boolean result of SetComProcess picks the success or failure
                        // dialog. Exceptions show the failure dialog.
                        if (NotificationService.SetComProcess(credId, encDevCode, encComp, encData)) {
                            showCustomDialog(true);
                        } else {
                            showCustomDialog(false);
                        }
                    } catch (Exception ex) {
                        showCustomDialog(false);
                    }
                }

            }
        });
        // Mirrors the logLock handler step for step, in both the SSO and the direct path; the only
        // value that differs is the device code "LGT" in place of "LOG".
        compHolder.Lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isSso = false;
                String FidoAuthURL = "";
                Profile profile = db.getProfileByID(model.ProfileID);
                List<Sites> sitesList = db.GetSitesList(profile.ProfileId);
                for(int i = 0 ; i < sitesList.size();i++){
                    if(sitesList.get(i).SiteName.equals("SSO")){
                        isSso = true;
                        FidoAuthURL = sitesList.get(i).SiteAddress;
                        break;
                    }
                }
                if(isSso) {
                    Computers tempComp = null;
                    List<Computers> compList = db.GetComputerList(model.ProfileID, Standarts.StandartPass);
                    for (int j = 0; j < compList.size(); j++) {
                        if (compList.get(j).GivenName.equals(model.GivenName)) {
                            tempComp = compList.get(j);
                            break;
                        }
                    }
                    try {
                        profile.ProfileCrypto(Profile.P_Type.Decrypt, Standarts.StandartPass);
                        String devCode = "LGT";
                        String encDevCode = Aes256.encrypt(devCode, profile.ProfileId);
                        String compId = tempComp.ComputerID;
                        String encComp = Aes256.encrypt(compId, profile.ProfileId);
                        String OTPCode = Standarts.GenerateOTP(profile, context);
                        String toCrypt = tempComp.Username + "(;auth;)" + tempComp.Domain + "(;auth;)" + tempComp.ComputerName + "(;auth;)" + OTPCode;
                        String encData = Aes256.encrypt(toCrypt, profile.ProfileId);
                        ProfileActivity.authModel = new FidoAuthModel("WinLogin", OTPCode, "", encDevCode, encComp, encData, "");
                        ProfileActivity.tempComp = tempComp;
                        Intent i = new Intent();
                        i.setAction("ProfileFido2");
                        i.putExtra("Notification", "LoginLockWinLogin");
                        i.putExtra("fidoAddress", FidoAuthURL);
                        i.putExtra("profileID", profile.ProfileId);
                        i.putExtra("serviceAddress", profile.NotifServiceAddress);
                        activity.sendBroadcast(i);
                    } catch (Exception ex) {
                        showCustomDialog(false);
                    }
                }else {
                    Computers tempComp = null;
                    List<Computers> compList = db.GetComputerList(model.ProfileID, Standarts.StandartPass);
                    for (int j = 0; j < compList.size(); j++) {
                        if (compList.get(j).ComputerID.equals(model.CompID)) {
                            tempComp = compList.get(j);
                            break;
                        }
                    }
                    try {
                        profile.ProfileCrypto(Profile.P_Type.Decrypt, Standarts.StandartPass);
                        NotificationService.SetURL(profile.NotifServiceAddress);
                        String credId = (String) NotificationService.CreateCredential(profile.ProfileId);
                        credId = Aes256.decrypt(credId, profile.ProfileId);
                        String devCode = "LGT";
                        String encDevCode = Aes256.encrypt(devCode, profile.ProfileId);
                        String compId = model.CompID;
                        String encComp = Aes256.encrypt(compId, profile.ProfileId);
                        String OTPCode = Standarts.GenerateOTP(profile, context);
                        String toCrypt = tempComp.Username + "(;auth;)" + tempComp.Domain + "(;auth;)" + tempComp.ComputerName + "(;auth;)" + OTPCode;
                        String encData = Aes256.encrypt(toCrypt, profile.ProfileId);
                        if (NotificationService.SetComProcess(credId, encDevCode, encComp, encData)) {
                            showCustomDialog(true);
                        } else {
                            showCustomDialog(false);
                        }
                    } catch (Exception ex) {
                        showCustomDialog(false);
                    }
                }
            }

        });
        compHolder.compLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on every tap. The transparent window background leaves only
                // the layout's own drawing visible.
                Dialog popupDialog = new Dialog(context);
                popupDialog.setContentView( R.layout.popup_comp_info);
                popupDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                EditText txtGivenName = popupDialog.findViewById(R.id.txtGivenNamePopup);
                ImageView imageView = popupDialog.findViewById(R.id.imageView3);
                ImageView favImage = popupDialog.findViewById(R.id.imageView2);
                if(isFavorite)
                    favImage.setImageResource(R.drawable.ic_redheart);
                else favImage.setImageResource(R.drawable.ic_heart_empty);
                Button btnClose = popupDialog.findViewById(R.id.button3);
                Button btnEdit = popupDialog.findViewById(R.id.button4);
                Button btnDelete = popupDialog.findViewById(R.id.btnDelete);
                TextView txtUsername = popupDialog.findViewById(R.id.txtUsername);
                TextView txtDomain = popupDialog.findViewById(R.id.txtDomain);
                TextView txtHostname = popupDialog.findViewById(R.id.txtCompName);
                TextView txtCreateDate = popupDialog.findViewById(R.id.txtDate);
                // Found by ComputerID, while favorites, renames and deletion below go by
                // GivenName.
                Computers comp = null;
                List<Computers> compList = db.GetComputerList(model.ProfileID,Standarts.StandartPass);
                for(int i = 0 ; i < compList.size();i++){
                    if(compList.get(i).ComputerID.equals(model.CompID)){
                        comp = compList.get(i);
                        break;
                    }
                }
                txtUsername.setText(":"+comp.Username);
                // When Domain equals ComputerName, e.g. both "PC01", the domain line shows ":-"
                // instead of repeating the host name.
                if(comp.Domain.equals(comp.ComputerName)) {
                    txtDomain.setText(":-");
                }else {
                    txtDomain.setText(":"+comp.Domain);
                }

                if(comp.OS.toLowerCase().contains("windows"))
                    imageView.setImageResource(R.drawable.windows);
                else if(comp.OS.toLowerCase().contains("mac"))
                    imageView.setImageResource(R.drawable.macos);
                else imageView.setImageResource(R.drawable.ic_comp);
                txtHostname.setText(":"+ comp.ComputerName);
                txtCreateDate.setText(":"+comp.CreateDate);
                txtGivenName.setText(comp.GivenName);
                // Starts read-only; btnEdit toggles it, and btnClose saves any text left in it.
                txtGivenName.setEnabled(false);
                favImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Asks the database on each tap rather than using the bind-time
                        // isFavorite, so repeated taps alternate between removing and adding.
                        if(db.isFavorite(model.GivenName)) {
                            db.DeleteFav(model.GivenName);
                            favImage.setImageResource(R.drawable.ic_heart_empty);
                            favImage.setClickable(true);
                        }
                        else{
                            db.AddFav(model.ProfileID,model.GivenName,model.ProfileName,model.OS);
                            favImage.setImageResource(R.drawable.ic_redheart);
                            favImage.setClickable(true);
                        }
                    }
                });
                btnEdit.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The first press only enables the field. A press while it is enabled
                        // saves the name unless usedGivenName reports it taken, in which case an
                        // alert is shown and the field stays editable.
                        if(txtGivenName.isEnabled()){
                            String _givenName = txtGivenName.getText().toString();
                            if( db.usedGivenName(_givenName)) {
                                new AlertDialog.Builder(context)
                                        .setTitle(R.string.alert)
                                        .setMessage(R.string.sameNameError)
                                        .show();
                            }else {
                                // The computer row and its favorite entry are renamed together
                                // because favorites are looked up by given name; skipping
                                // updateFav would leave the old name's favorite behind.
                                db.UpdateCompName(model.GivenName,_givenName);
                                db.updateFav(model.GivenName, _givenName);
                                txtGivenName.setEnabled(false);
                                compHolder.gName.setText(_givenName);
                                // Updating the model keeps later lookups by model.GivenName (heart
                                // toggle, delete, SSO matching) on the new name after the popup
                                // closes.
                                model.GivenName = _givenName;
                                // The row's current position, not the one captured at bind
                                // time, which is stale once an earlier row is removed.
                                notifyItemChanged(compHolder.getAdapterPosition());
                            }
                        }else txtGivenName.setEnabled(true);
                    }
                });
                btnClose.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Saves an edit the user left without pressing btnEdit again. Because
                        // btnEdit already updated model.GivenName, a name saved there compares
                        // equal here and is not written twice.
                        String _going = txtGivenName.getText().toString();
                        if(!model.GivenName.equals(_going)){
                            if( db.usedGivenName(_going)) {
                                new AlertDialog.Builder(context)
                                        .setTitle(R.string.alert)
                                        .setMessage(R.string.sameNameError)
                                        .show();
                            }else {
                                db.UpdateCompName(model.GivenName, _going);
                                db.updateFav(model.GivenName, _going);
                                compHolder.gName.setText(_going);
                                model.GivenName = _going;
                                notifyItemChanged(compHolder.getAdapterPosition());
                            }
                        }
                        // Dismisses in every case, including when the duplicate-name alert was
                        // just shown and the rename was dropped.
                        popupDialog.dismiss();

                    }
                });
                btnDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Delete goes by ProfileID plus GivenName, not ComputerID. The row's
                        // model leaves the backing list too, so getItemCount stays in step.
                        db.DeleteComputer(model.ProfileID,model.GivenName);
                        db.DeleteFav(model.GivenName);
                        // List.remove(Object) drops the first element equal to this model; it runs
                        // before notifyItemRemoved, because RecyclerView expects the data to
                        // change before it is notified.
                        list.remove(model);
                        // Reads the position at click time, so it stays correct after earlier rows
                        // have moved.
                        notifyItemRemoved(compHolder.getAdapterPosition());
                        popupDialog.dismiss();
                    }
                });
                popupDialog.show();
            }
        });

    }

    /**
     * Follows the backing list, so every add or remove on it must come with a matching notify
     * call.
     */
    @Override
    public int getItemCount() {
        return list.size();
    }
    /**
     * Lets code outside the adapter redraw one row or, with no argument, every row; a full refresh
     * rebinds each row and so reads each isFavorite again.
     */
    public void refresh(int pos){
        notifyItemChanged(pos);
    }
    public void refresh(){
        notifyDataSetChanged();
    }
    /**
     * Shows a popup for the result of a direct request: success gives the success text and icon,
     * and failure shows the title with the failure text and icon. Each call builds a new dialog,
     * which closes itself after three seconds.
     */
    public void showCustomDialog(boolean success) {
        Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView txtAlertTitle = dialog.findViewById(R.id.txtAlertTitle);
        TextView txtAlertMessage = dialog.findViewById(R.id.txtAlertMessage);
        ImageView imageAlert = dialog.findViewById(R.id.imageAlert);

        if (success) {
            // INVISIBLE rather than GONE keeps the title's space, so both outcomes lay out the
            // same way.
            txtAlertTitle.setVisibility(View.INVISIBLE);
            txtAlertTitle.setText(R.string.alert);
            txtAlertMessage.setText(R.string.processSuccess);
            imageAlert.setImageResource(R.drawable.ic_success);
        } else {
            txtAlertTitle.setVisibility(View.VISIBLE);
            txtAlertTitle.setText(R.string.alert);
            txtAlertMessage.setText(R.string.processFailed);
            imageAlert.setImageResource(R.drawable.ic_failed);
        }

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            // How long the result dialog stays up before it closes itself: 3000 ms.
            private static final int AUTO_DISMISS_MILLIS = 3000;

            @Override
            public void onShow(final DialogInterface dialogInterface) {
                // Started only once the dialog is on screen. The 100 ms tick interval does no
                // work; only onFinish matters.
                new CountDownTimer(AUTO_DISMISS_MILLIS, 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        // Do nothing
                    }

                    @Override
                    public void onFinish() {
                        // Skips the dismiss when the user has already closed the dialog during the
                        // three seconds.
                        if (((Dialog) dialogInterface).isShowing()) {
                            dialogInterface.dismiss();
                        }
                    }
                }.start();
            }
        });

        dialog.show();
    }
    }
