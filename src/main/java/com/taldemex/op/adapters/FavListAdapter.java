/*
 * Lists favourite computers in a RecyclerView and gives each row two buttons that send a request
 * for that computer: logLock sends type "LOG" with isLock "0", and Lock sends "LGT" with isLock
 * "1". Binding looks up the row's GivenName in its profile's computer list from DBHelper to fill
 * in the computer name, and picks an icon from the OS string. On a click, the profile's sites
 * choose the route. An "SSO" site puts an encrypted payload into MainActivity's static fields and
 * sends a package-local broadcast. Otherwise AuthType picks a direct NotificationService call, a
 * password dialog before that call, or a "LoginLockFinger" broadcast. Direct calls end in
 * showCustomDialog, which also stops the loading indicator.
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
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taldemex.op.Helper.LoadingHelper;
import com.taldemex.op.Helper.Standarts;
import com.taldemex.op.MainActivity;
import com.taldemex.op.R;
import com.taldemex.op.Services.NotificationService;
import com.taldemex.op.model.FavCompListModel;
import com.taldemex.op.model.FidoAuthModel;
import com.taldemex.op.security.Aes256;

import database.DBHelper;
import database.models.Computers;
import database.models.Profile;
import database.models.Sites;

import java.util.List;

public class FavListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
{
    /**
     * Used for the DBHelper, every dialog, the loading indicator and OTP generation.
     */
    private final Context context;
    /**
     * The caller's list object, held as is; changes the caller makes to it reach the screen only
     * after one of the refresh methods is called.
     */
    private final List<FavCompListModel> list;
    /**
     * Supplies the package name that limits the broadcasts, and is the object that sends them.
     */
    private final Activity activity;

    public FavListAdapter(List<FavCompListModel> list, Context context, Activity activity)
    {
        this.list = list;
        this.context = context;
        this.activity = activity;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still lets the row's layout params resolve.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.favcomp_row, parent, false);
        return new FavViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The model is captured here and the click listeners below use it, so a recycled holder
        // always acts on the row it was last bound to.
        FavCompListModel modelFav = list.get(position);
        final FavViewHolder favHolder = (FavViewHolder) holder;

        favHolder.gName.setText(modelFav.GivenName);
        // A new DBHelper is made on every bind and kept by both click listeners, so later clicks
        // query through this same instance.
        final DBHelper db = new DBHelper(context);
        // Computers are read with Standarts.StandartPass. The first one whose GivenName equals the
        // row's GivenName is taken, so with duplicate names the earliest entry wins.
        List<Computers> computerList = db.GetComputerList(modelFav.ProfileID, Standarts.StandartPass);
        Computers selectedComp = null;
        for(int i = 0; i < computerList.size(); i++)
        {
            if(modelFav.GivenName.equals(computerList.get(i).GivenName))
            {
                selectedComp = computerList.get(i);
                break;
            }
        }
        // The displayed computer name comes from the stored computer record, not from the list
        // model.
        favHolder.cName.setText(selectedComp.ComputerName);

        // The match is a case-insensitive substring test with "windows" tried before "mac". For
        // example, "Microsoft Windows 11" gets the windows icon, "macOS Ventura" the macos icon
        // and "Ubuntu" the generic ic_comp icon.
        if(modelFav.OS.toLowerCase().contains("windows"))
            favHolder.osImage.setImageResource(R.drawable.windows);
        else if(modelFav.OS.toLowerCase().contains("mac"))
            favHolder.osImage.setImageResource(R.drawable.macos);
        else
            favHolder.osImage.setImageResource(R.drawable.ic_comp);

        // Both listeners are set again on every bind, replacing those from the holder's previous
        // row.
        favHolder.logLock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The indicator started here is stopped by showCustomDialog or by the password
                // dialog's cancel button.
                LoadingHelper.startLoading(context);
                // The profile is read fresh at click time rather than at bind time.
                final Profile profile = db.getProfileByID(modelFav.ProfileID);
                List<Sites> sites = db.GetSitesList(profile.ProfileId);
                // A site named "SSO" routes the request through the FIDO flow
                boolean isfido = false;
                String fidoAddress = "";
                // Only an exact, case-sensitive "SSO" name counts. The first matching site sets
                // the flag, and its SiteAddress becomes the fidoAddress extra.
                for (int i = 0; i < sites.size(); i++){
                    if(sites.get(i).SiteName.equals("SSO")){
                        isfido = true;
                        fidoAddress = sites.get(i).SiteAddress;
                        break;
                    }
                }
                Computers selectedComp = null;
                if(isfido){
                    // The computer list is read again on click, so the request uses the record as
                    // stored at that moment rather than the one found during binding.
                    List<Computers> compList = db.GetComputerList(modelFav.ProfileID, Standarts.StandartPass);
                    for(int i = 0; i < compList.size(); i++)
                    {
                        if(compList.get(i).GivenName.equals(modelFav.GivenName))
                        {
                            selectedComp = compList.get(i);
                            break;
                        }
                    }
                    try
                    {
                        // ProfileCrypto runs in Decrypt mode before the profile's ProfileId and
                        // NotifServiceAddress are used below.
                        profile.ProfileCrypto(Profile.P_Type.Decrypt, Standarts.StandartPass);
                        // Each field is encrypted on its own, with the profile's ProfileId as the
                        // key.
                        String type = Aes256.encrypt("LOG",profile.ProfileId);
                        String comId = Aes256.encrypt(selectedComp.ComputerID, profile.ProfileId);
                        // The OTP is generated once. The same value goes inside the encrypted data
                        // and, unencrypted, as FidoAuthModel's second argument.
                        String OTPpass = Standarts.GenerateOTP(profile, context);
                        // The four fields are joined with the "(;auth;)" separator before
                        // encryption. For example, user, CORP, PC01 and 123456 become
                        // "user(;auth;)CORP(;auth;)PC01(;auth;)123456".
                        String data = Aes256.encrypt(selectedComp.Username + "(;auth;)" + selectedComp.Domain + "(;auth;)" + selectedComp.ComputerName + "(;auth;)" + OTPpass,profile.ProfileId);
                        // The payload is stored in MainActivity's static fields, not in the
                        // intent, and is set before the broadcast goes out. Only routing values
                        // travel as extras.
                        MainActivity.authModel = new FidoAuthModel("WinLogin",OTPpass, "", type,comId,data, "");
                        MainActivity.favModel = selectedComp;
                        Intent inet = new Intent();
                        // setPackage limits delivery to receivers inside this app's own package.
                        inet.setAction("com.epsilon.droid.taldemex");
                        inet.setPackage(activity.getPackageName());
                        inet.putExtra("Notification", "LoginLockWinLogin");
                        inet.putExtra("fidoAddress", fidoAddress);
                        // isLock "0" marks this as the logLock button's request; the Lock button
                        // sends "1" with the same notification name.
                        inet.putExtra("isLock", "0");
                        inet.putExtra("profileID", profile.ProfileId);
                        inet.putExtra("serviceAddress",profile.NotifServiceAddress);
                        activity.sendBroadcast(inet);
                    }
                    catch (Exception ex)
                    {
                        // Any exception from decryption, encryption or OTP generation ends in the
                        // failure dialog, which also stops the loading indicator.
                        showCustomDialog(false);
                    }
                }
                else
                {
                    List<Computers> compList = db.GetComputerList(modelFav.ProfileID, Standarts.StandartPass);
                    for(int i = 0; i < compList.size(); i++)
                    {
                        if(compList.get(i).GivenName.equals(modelFav.GivenName))
                        {
                            selectedComp = compList.get(i);
                            break;
                        }
                    }
                    // AuthType "0" sends at once, "1" asks for the profile password first, and "2"
                    // hands off through a broadcast. Any other value makes no request.
                    if(!profile.AuthType.equals("0"))
                    {
                        if(profile.AuthType.equals("1"))
                        {
                            // The password prompt reuses the popup_addtwo layout, with its texts
                            // replaced by the profile-password strings.
                            final Dialog dialog = new Dialog(context);
                            dialog.setContentView(R.layout.popup_addtwo);
                            // A transparent window background leaves only the layout's own shape
                            // visible.
                            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                            final TextView txtAddPassword = dialog.findViewById(R.id.txtDownPass);
                            TextView txtDescPass = dialog.findViewById(R.id.txtDescPassword);
                            TextView txtTitle= dialog.findViewById(R.id.txtTitle);
                            TextView txtProfilePass = dialog.findViewById(R.id.textView5);

                            // The numeric input type brings up a number keypad for the password
                            // field.
                            txtAddPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                            txtProfilePass.setText(R.string.profilePass);
                            txtTitle.setText(R.string.profilePass);
                            txtDescPass.setText(R.string.profilePassDesc);

                            txtAddPassword.requestFocus();
                            final InputMethodManager imm = (InputMethodManager) dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                            // The keyboard is shown by force when the prompt opens; the cancel
                            // button toggles it off again.
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

                            Button btnCancel = dialog.findViewById(R.id.btnCancel2);
                            Button btnLogin = dialog.findViewById(R.id.btnAdd2);
                            // The anonymous listener can only capture effectively final locals,
                            // and selectedComp is reassigned in the loop, so a final copy is
                            // taken.
                            final Computers finalSelectedComp = selectedComp;
                            btnCancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                                    dialog.dismiss();
                                    LoadingHelper.stopLoading();
                                }
                            });
                            btnLogin.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    // An empty entry shows an alert and leaves the prompt open.
                                    if(txtAddPassword.getText().toString().isEmpty())
                                    {
                                        new AlertDialog.Builder(dialog.getContext()).setTitle(R.string.alert).setMessage(R.string.notEmpty).show();
                                    }
                                    else
                                    {
                                        try
                                        {
                                            // The stored ProfilePass is decrypted with
                                            // Standarts.getUniquePsuedoID() as the key and
                                            // compared exactly with the typed text. A mismatch
                                            // returns early, so the prompt stays open for another
                                            // try.
                                            if(!Aes256.decrypt(profile.ProfilePass, Standarts.getUniquePsuedoID()).equals(txtAddPassword.getText().toString()))
                                            {
                                                new AlertDialog.Builder(dialog.getContext()).setTitle(R.string.alert).setMessage(R.string.passError).show();
                                                return;
                                            }
                                            profile.ProfileCrypto(Profile.P_Type.Decrypt, Standarts.StandartPass);
                                            // The service address is set from the profile before
                                            // the credential request and the process request that
                                            // follow.
                                            NotificationService.SetURL(profile.NotifServiceAddress);
                                            // The returned object is cast to String and decrypted
                                            // with the ProfileId to give the auth token that
                                            // SetComProcess needs.
                                            String returnObj = (String) NotificationService.CreateCredential(profile.ProfileId);
                                            String authToken = Aes256.decrypt(returnObj, profile.ProfileId);
                                            String type = Aes256.encrypt("LOG", profile.ProfileId);
                                            String comId = Aes256.encrypt(finalSelectedComp.ComputerID, profile.ProfileId);
                                            String OTPpass = Standarts.GenerateOTP(profile, context);
                                            String data = Aes256.encrypt(finalSelectedComp.Username + "(;auth;)" + finalSelectedComp.Domain + "(;auth;)" + finalSelectedComp.ComputerName + "(;auth;)" + OTPpass, profile.ProfileId);
                                            // The boolean result alone decides whether the success
                                            // or the failure dialog is shown.
                                            boolean returnData = NotificationService.SetComProcess(authToken, type, comId ,data);
                                            if(returnData)
                                                showCustomDialog(true);
                                            else
                                                showCustomDialog(false);
                                        }catch (Exception ex)
                                        {
                                            showCustomDialog(false);
                                        }
                                    }
                                }
                            });
                            dialog.show();
                        }
                        else if(profile.AuthType.equals("2"))
                        {
                            // No request is built here. The broadcast carries only the computer's
                            // GivenName, the profile ID and isLock "0".
                            Intent inet = new Intent();
                            inet.setAction("com.epsilon.droid.taldemex");
                            inet.setPackage(activity.getPackageName());
                            inet.putExtra("Notification", "LoginLockFinger");
                            inet.putExtra("CompGivenName", modelFav.GivenName);
                            inet.putExtra("profileID", profile.ProfileId);
                            inet.putExtra("isLock", "0");
                            activity.sendBroadcast(inet);
                        }
                    }
                    else
                    {
                        try
                        {
                            // With AuthType "0", the request is the same as the password path but
                            // runs at once, without asking for the password.
                            profile.ProfileCrypto(Profile.P_Type.Decrypt, Standarts.StandartPass);
                            NotificationService.SetURL(profile.NotifServiceAddress);
                            String returnObj = (String) NotificationService.CreateCredential(profile.ProfileId);
                            String authToken = Aes256.decrypt(returnObj, profile.ProfileId);
                            String type = Aes256.encrypt("LOG", profile.ProfileId);
                            String comId = Aes256.encrypt(selectedComp.ComputerID, profile.ProfileId);
                            String OTPpass = Standarts.GenerateOTP(profile, context);
                            String data = Aes256.encrypt(selectedComp.Username + "(;auth;)" + selectedComp.Domain + "(;auth;)" + selectedComp.ComputerName + "(;auth;)" + OTPpass, profile.ProfileId);
                            boolean returnData = NotificationService.SetComProcess(authToken, type, comId ,data);
                            if(returnData)
                                showCustomDialog(true);
                            else
                                showCustomDialog(false);
                        }catch (Exception ex)
                        {
                            showCustomDialog(false);
                        }
                    }
                }
            }
        });

        // Mirrors the logLock listener with type "LGT" and isLock "1". Here AuthType "0" is tested
        // first, and the catch blocks stop the loading indicator explicitly before the failure
        // dialog.
        favHolder.Lock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                LoadingHelper.startLoading(context);
                final Profile profile = db.getProfileByID(modelFav.ProfileID);
                List<Sites> sites = db.GetSitesList(profile.ProfileId);
                // A site named "SSO" routes the request through the FIDO flow
                boolean isfido = false;
                String fidoAddress = "";
                for (int i = 0; i < sites.size(); i++){
                    if(sites.get(i).SiteName.equals("SSO")){
                        isfido = true;
                        fidoAddress = sites.get(i).SiteAddress;
                        break;
                    }
                }
                Computers selectedComp = null;
                if(isfido){
                    List<Computers> compList = db.GetComputerList(modelFav.ProfileID, Standarts.StandartPass);
                    for(int i = 0; i < compList.size(); i++)
                    {
                        if(compList.get(i).GivenName.equals(modelFav.GivenName))
                        {
                            selectedComp = compList.get(i);
                            break;
                        }
                    }
                    try
                    {
                        profile.ProfileCrypto(Profile.P_Type.Decrypt, Standarts.StandartPass);

                        // "LGT" is the type sent by this button, where logLock sends "LOG".
                        String type = Aes256.encrypt("LGT",profile.ProfileId);
                        String comId = Aes256.encrypt(selectedComp.ComputerID, profile.ProfileId);
                        String OTPpass = Standarts.GenerateOTP(profile, context);
                        String data = Aes256.encrypt(selectedComp.Username + "(;auth;)" + selectedComp.Domain + "(;auth;)" + selectedComp.ComputerName + "(;auth;)" + OTPpass,profile.ProfileId);

                        MainActivity.authModel = new FidoAuthModel("WinLogin",OTPpass,"", type,comId,data, "");
                        MainActivity.favModel = selectedComp;
                        Intent inet = new Intent();
                        inet.setAction("com.epsilon.droid.taldemex");
                        inet.setPackage(activity.getPackageName());
                        inet.putExtra("Notification", "LoginLockWinLogin");
                        // isLock "1" marks the Lock button's request.
                        inet.putExtra("isLock", "1");
                        inet.putExtra("fidoAddress", fidoAddress);
                        inet.putExtra("profileID", profile.ProfileId);
                        inet.putExtra("serviceAddress",profile.NotifServiceAddress);
                        activity.sendBroadcast(inet);
                    }
                    catch (Exception ignore)
                    {
                        // showCustomDialog also calls stopLoading, so stopping the indicator here
                        // first does no harm.
                        LoadingHelper.stopLoading();
                        showCustomDialog(false);
                    }
                }
                else
                {
                    List<Computers> compList = db.GetComputerList(modelFav.ProfileID, Standarts.StandartPass);
                    for(int i = 0; i < compList.size(); i++)
                    {
                        if(compList.get(i).GivenName.equals(modelFav.GivenName))
                        {
                            selectedComp = compList.get(i);
                            break;
                        }
                    }
                    if(profile.AuthType.equals("0"))
                    {
                        try
                        {
                            profile.ProfileCrypto(Profile.P_Type.Decrypt, Standarts.StandartPass);
                            NotificationService.SetURL(profile.NotifServiceAddress);
                            String returnObj = (String) NotificationService.CreateCredential(profile.ProfileId);
                            String authToken = Aes256.decrypt(returnObj, profile.ProfileId);

                            // The same per-field encryption with the ProfileId as the key, now
                            // with type "LGT".
                            String type = Aes256.encrypt("LGT", profile.ProfileId);
                            String comId = Aes256.encrypt(selectedComp.ComputerID, profile.ProfileId);
                            String OTPpass = Standarts.GenerateOTP(profile, context);
                            String data = Aes256.encrypt(selectedComp.Username + "(;auth;)" + selectedComp.Domain + "(;auth;)" + selectedComp.ComputerName + "(;auth;)" + OTPpass, profile.ProfileId);
                            boolean returnData = NotificationService.SetComProcess(authToken, type, comId ,data);
                            if(returnData)
                                showCustomDialog(true);
                            else
                                showCustomDialog(false);
                        }catch (Exception ignore)
                        {
                            LoadingHelper.stopLoading();
                            showCustomDialog(false);
                        }
                    }
                    else if(profile.AuthType.equals("1"))
                    {
                        // The same password prompt as the logLock path. Its empty-input and
                        // wrong-password branches also stop the loading indicator.
                        final Dialog dialog = new Dialog(context);
                        dialog.setContentView(R.layout.popup_addtwo);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        final TextView txtAddPassword = dialog.findViewById(R.id.txtDownPass);
                        TextView txtDescPass = dialog.findViewById(R.id.txtDescPassword);
                        TextView txtTitle= dialog.findViewById(R.id.txtTitle);
                        TextView txtProfilePass = dialog.findViewById(R.id.textView5);

                        txtAddPassword.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                        txtProfilePass.setText(R.string.profilePass);
                        txtTitle.setText(R.string.profilePass);
                        txtDescPass.setText(R.string.profilePassDesc);

                        txtAddPassword.requestFocus();
                        final InputMethodManager imm = (InputMethodManager) dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

                        Button btnCancel = dialog.findViewById(R.id.btnCancel2);
                        Button btnLogin = dialog.findViewById(R.id.btnAdd2);
                        // A final copy for the anonymous listener, as in the logLock path.
                        final Computers finalSelectedComp = selectedComp;
                        btnCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                                dialog.dismiss();
                                LoadingHelper.stopLoading();
                            }
                        });
                        btnLogin.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                if(txtAddPassword.getText().toString().isEmpty())
                                {
                                    new AlertDialog.Builder(dialog.getContext()).setTitle(R.string.alert).setMessage(R.string.notEmpty).show();
                                    // The indicator stops, but the prompt stays open for another
                                    // entry.
                                    LoadingHelper.stopLoading();
                                }
                                else
                                {
                                    try
                                    {
                                        // The same exact comparison against the decrypted
                                        // ProfilePass; a mismatch stops the indicator and keeps
                                        // the prompt open.
                                        if(!Aes256.decrypt(profile.ProfilePass, Standarts.getUniquePsuedoID()).equals(txtAddPassword.getText().toString()))
                                        {
                                            new AlertDialog.Builder(dialog.getContext()).setTitle(R.string.alert).setMessage(R.string.passError).show();
                                            LoadingHelper.stopLoading();
                                            return;
                                        }
                                        profile.ProfileCrypto(Profile.P_Type.Decrypt, Standarts.StandartPass);
                                        NotificationService.SetURL(profile.NotifServiceAddress);
                                        String returnObj = (String) NotificationService.CreateCredential(profile.ProfileId);
                                        String authToken = Aes256.decrypt(returnObj, profile.ProfileId);
                                        String type = Aes256.encrypt("LGT", profile.ProfileId);
                                        String comId = Aes256.encrypt(finalSelectedComp.ComputerID, profile.ProfileId);
                                        String OTPpass = Standarts.GenerateOTP(profile, context);
                                        String data = Aes256.encrypt(finalSelectedComp.Username + "(;auth;)" + finalSelectedComp.Domain + "(;auth;)" + finalSelectedComp.ComputerName + "(;auth;)" + OTPpass, profile.ProfileId);
                                        // The request order is the same as before: set the URL,
                                        // get the credential, decrypt it to a token, then send the
                                        // encrypted type, computer ID and data.
                                        boolean returnData = NotificationService.SetComProcess(authToken, type, comId ,data);
                                        if(returnData)
                                            showCustomDialog(true);
                                        else
                                            showCustomDialog(false);
                                    }catch (Exception ignore)
                                    {
                                        LoadingHelper.stopLoading();
                                        showCustomDialog(false);
                                    }
                            }
                        }
                    });
                        dialog.show();
                    }
                    else if(profile.AuthType.equals("2"))
                    {
                        // The hand-off for AuthType "2" carries the GivenName, the profile ID and
                        // isLock "1"; no request is built here.
                        Intent inet = new Intent();
                        inet.setAction("com.epsilon.droid.taldemex");
                        inet.setPackage(activity.getPackageName());
                        inet.putExtra("Notification", "LoginLockFinger");
                        inet.putExtra("CompGivenName", modelFav.GivenName);
                        inet.putExtra("isLock", "1");
                        inet.putExtra("profileID", profile.ProfileId);
                        activity.sendBroadcast(inet);
                    }
                }
            }
        });
    }

    /**
     * Rebinds the single row at position, which also reattaches its click listeners.
     */
    public void refresh(int position) {
        notifyItemChanged(position);
    }

    /**
     * Rebinds every row, for changes to the list that have no single position, such as items added
     * or removed.
     */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Reads the caller's list each time, so the count follows that list as it changes.
        return list.size();
    }

    /**
     * Stops the loading indicator first, so every caller's indicator ends when the result appears.
     * The dialog shows success when operation is true and failure when it is false.
     */
    public void showCustomDialog(boolean operation)
    {
        LoadingHelper.stopLoading();
        final Dialog dialog = new Dialog(context);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        TextView txtInfo = dialog.findViewById(R.id.txtAlertTitle);
        TextView txtMessage = dialog.findViewById(R.id.txtAlertMessage);
        ImageView imgAlert = dialog.findViewById(R.id.imageAlert);

        if(operation)
        {
            // INVISIBLE hides the title on success but keeps its space, so both outcomes have the
            // same layout height.
            txtInfo.setVisibility(View.INVISIBLE);
            txtInfo.setText(R.string.alert);
            txtMessage.setText(R.string.processSuccess);
            imgAlert.setImageResource(R.drawable.ic_success);
        }
        else
        {
            txtInfo.setVisibility(View.VISIBLE);
            txtInfo.setText(R.string.alert);
            txtMessage.setText(R.string.processFailed);
            imgAlert.setImageResource(R.drawable.ic_failed);
        }

        // Close the dialog automatically after a short delay
        final int AUTO_DISMISS_MILLIS = 3000;
        dialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(final DialogInterface dialog)
            {
                // The timer starts only once the dialog is actually shown. It runs for 3000 ms
                // with 100 ms ticks that do nothing; only onFinish matters.
                final CountDownTimer countDownTimer = new CountDownTimer(AUTO_DISMISS_MILLIS, 100)
                {
                    @Override
                    public void onTick(long millisUntilFinished) {  }
                    @Override
                    public void onFinish()
                    {
                        // The isShowing check skips the dismiss if the dialog was already closed
                        // before the 3000 ms were up.
                        if (((Dialog) dialog).isShowing()) {
                            dialog.dismiss();
                        }
                    }
                };
                countDownTimer.start();
            }
        });
        dialog.show();
    }
}
