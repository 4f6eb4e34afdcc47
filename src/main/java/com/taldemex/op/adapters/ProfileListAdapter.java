/*
 * Shows stored profiles in a RecyclerView and asks for each profile's saved login method before
 * opening it. Binding splits a combined name into two labels, then wires a QR scan button and a
 * tap handler on each row. A tap loads the Profile from DBHelper into the shared profile field,
 * which the password dialog, ChangeMethod and the biometric success callback all read later.
 * AuthType "0" opens ProfileActivity at once, and "1" asks for a password. "2" runs biometric
 * authentication through a manager held in ProfilesFragment, with this adapter as its callback, or
 * falls back to ChangeMethod when the device cannot do it.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.an.biometric.BiometricCallback;
import com.an.biometric.BiometricManager;
import com.taldemex.op.Helper.BiometricUtils;
import com.taldemex.op.Helper.Standarts;
import com.taldemex.op.MainActivity;
import com.taldemex.op.ProfileActivity;
import com.taldemex.op.R;
import com.taldemex.op.model.ProfileListModel;
import com.taldemex.op.security.Aes256;
import com.taldemex.op.ui.profiles.ProfilesFragment;
import com.google.zxing.integration.android.IntentIntegrator;

import database.DBHelper;
import database.models.Profile;

import java.util.List;
import java.util.Objects;

public class ProfileListAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements BiometricCallback {
    /**
     * Read by onAuthenticationSuccessful to choose the Type extra: "Profile", "OfflineProfile", or
     * "Computers" for any other value. It is public and static, so every adapter instance shares
     * one value.
     */
    public static String type="Profile";
    private final Activity activity;
    private final List<ProfileListModel> list;
    private final Context context;
    /**
     * Set only by the row tap handler, so the password dialog, ChangeMethod and
     * onAuthenticationSuccessful all act on the profile of the row tapped most recently.
     */
    private Profile profile;
    /**
     * The list reference is kept as given, so changes the caller makes to it show on screen after
     * one of the refresh methods is called.
     */
    public ProfileListAdapter(List<ProfileListModel> list,Context context,Activity activity) {
        super();
        this.list=list;
        this.context=context;
        this.activity=activity;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The row is inflated without being attached to the parent; RecyclerView attaches it
        // itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.plist_row, parent, false);
        return new ProfileViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final ProfileListModel profileModel = list.get(position);
        ProfileViewHolder nHolder = (ProfileViewHolder) holder;
        // A name holding the "(;auth;)" marker fills two labels: the text before it goes in pName
        // and the text after it in pCName. For example, "Work(;auth;)PC-1" shows "Work" and
        // "PC-1". A name without the marker hides pCName, so a recycled row does not keep an older
        // second label.
        if(profileModel.ProfileName.contains("(;auth;)"))
        {
            // The parentheses are escaped because split takes a regular expression, and a bare "("
            // would start a group.
            String[] array=profileModel.ProfileName.split("\\(;auth;\\)");
            nHolder.pName.setText(array[0]);
            nHolder.pCName.setVisibility(View.VISIBLE);
            nHolder.pCName.setText(array[1]);
        }
        else
        {
            nHolder.pName.setText(profileModel.ProfileName);
            nHolder.pCName.setVisibility(View.GONE);
        }
        nHolder.scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tapped row's full name, marker included, is stored in the static
                // MainActivity.tempName before scanning, because IntentIntegrator delivers the
                // scan result to the activity, not to this adapter.
                MainActivity.tempName=profileModel.ProfileName;
                IntentIntegrator integrator = new IntentIntegrator(activity);
                // The scanner is limited to QR codes, with rotation allowed, no prompt text and no
                // beep.
                integrator.setOrientationLocked(false);
                integrator.setPrompt("");
                integrator.setBeepEnabled(false);
                integrator.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
                integrator.initiateScan();
            }
        });
         nHolder.profileArea.setOnClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View view) {
                 // The profile is read fresh from the database on every tap, by the ID of the
                 // model at the captured position. The checks below therefore see the stored
                 // AuthType and ProfilePass.
                 DBHelper helper=new DBHelper(context);
                 profile=helper.getProfileByID(list.get(position).ProfileID);
                 // These are the AuthType codes that ChangeMethod writes: "0" passwordless, "1"
                 // password, "2" fingerprint. Any other value makes the tap do nothing.
                 if(profile.AuthType.equals("0")){
                     Intent i =new Intent(activity, ProfileActivity.class);
                     i.putExtra("ProfileID",profile.ProfileId);
                     i.putExtra("Type","Profile");
                     activity.startActivity(i);
                 }
                 else if(profile.AuthType.equals("1"))
                 {
                     // A one-element array lets the anonymous OK listener change the flag. It
                     // belongs to this dialog, so each new tap starts with the profile not yet
                     // decrypted.
                     final boolean[] isOpen = {false};
                     Dialog mDialog = new Dialog(context);
                     mDialog.setContentView(R.layout.popup_addtwo);
                     // With the window background cleared, only the layout's own drawing shows
                     // around the content.
                     Objects.requireNonNull(mDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                     final TextView password= mDialog.findViewById(R.id.txtDownPass);
                     final TextView desc= mDialog.findViewById(R.id.txtDescPassword);
                     final TextView title= mDialog.findViewById(R.id.txtTitle);
                     final TextView profileTitle= mDialog.findViewById(R.id.textView5);
                     profileTitle.setText(R.string.profilePass);
                     title.setText(R.string.profilePass);
                     desc.setText(R.string.profilePassDesc);
                     // Focus goes to the password field and the soft keyboard is forced open. Both
                     // the cancel path and the success path hide it again before dismissing.
                     password.requestFocus();
                     InputMethodManager imm = (InputMethodManager) mDialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                     imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                     Button cancelButton=mDialog.findViewById(R.id.btnCancel2);
                     Button okButton=mDialog.findViewById(R.id.btnAdd2);
                     cancelButton.setOnClickListener(new View.OnClickListener() {
                         @Override
                         public void onClick(View view) {
                             imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                             mDialog.dismiss();
                         }
                     });
                     okButton.setOnClickListener(new View.OnClickListener() {
                         @Override
                         public void onClick(View view) {
                             String masterPass = password.getText().toString();
                             // An empty entry is rejected before any decryption is tried, and the
                             // dialog stays open.
                             if (masterPass.isEmpty()) {
                                 AlertDialog.Builder builder = new AlertDialog.Builder(mDialog.getContext());
                                 builder.setTitle(R.string.alert);
                                 builder.setMessage(R.string.notEmpty);
                                 builder.show();
                             } else {
                                 try {
                                     // ProfileCrypto with Decrypt runs only once per dialog. After
                                     // a wrong password, the flag stops later attempts from
                                     // running it again on the already processed profile.
                                     if (!isOpen[0]) {
                                         profile.ProfileCrypto(Profile.P_Type.Decrypt, Standarts.getUniquePsuedoID());
                                         isOpen[0] = true;
                                     }
                                     // The typed text is compared with the ProfilePass that the
                                     // decryption left behind. A match hides the keyboard, closes
                                     // the dialog and opens ProfileActivity with the profile ID
                                     // and Type "Profile".
                                     if (profile.ProfilePass.equals(masterPass)) {
                                         imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                                         mDialog.dismiss();
                                         Intent i = new Intent(activity, ProfileActivity.class);
                                         i.putExtra("ProfileID", profile.ProfileId);
                                         i.putExtra("Type", "Profile");
                                         activity.startActivity(i);

                                     } else {
                                         AlertDialog.Builder builder = new AlertDialog.Builder(mDialog.getContext());
                                         builder.setTitle(R.string.alert);
                                         builder.setMessage(R.string.passError);
                                         builder.show();

                                     }
                                 } catch (Exception e) {
                                     // Any exception leaves the dialog open and shows
                                     // processFailed. If ProfileCrypto itself threw, isOpen stays
                                     // false, so the next OK tap tries decryption again.
                                     e.printStackTrace();
                                     AlertDialog.Builder builder = new AlertDialog.Builder(mDialog.getContext());
                                     builder.setTitle(R.string.alert);
                                     builder.setMessage(R.string.processFailed);
                                     builder.show();
                                 }

                             }
                         }
                     });
                     mDialog.show();
                 }
                 else if(profile.AuthType.equals("2"))
                 {
                     //Fingerprint
                     if (BiometricUtils.isBiometricPromptEnabled() && BiometricUtils.isFingerprintAvailable(context) && BiometricUtils.isHardwareSupported(context) && BiometricUtils.isPermissionGranted(context) && BiometricUtils.isSdkVersionSupported()) {
                         // This is reached only when all five BiometricUtils checks pass. The
                         // manager is kept in a static field of ProfilesFragment and given this
                         // adapter as its callback, so the outcome arrives in
                         // onAuthenticationSuccessful and the other BiometricCallback methods
                         // below.
                         ProfilesFragment.type="Profile";
                         ProfilesFragment.mBiometricManager = new BiometricManager.BiometricBuilder(context)
                                 .setTitle(context.getString(R.string.fingerprintTitle))
                                 .setSubtitle("")
                                 .setDescription("")
                                 .setNegativeButtonText(context.getString(R.string.cancel))
                                 .build();

                         //start authentication
                         ProfilesFragment.mBiometricManager.authenticate(ProfileListAdapter.this);
                     }
                     else
                     {
                         // When any one of the checks fails, the user is offered a different login
                         // method instead of a prompt.
                         ChangeMethod();

                     }
                 }
             }
         });


    }
    /**
     * Lets the user move the current profile to another login method. Only the methods
     * Standarts.GetMethods returns for the profile's PassReq are offered, minus the one in use
     * now. The choice is saved as a new AuthType and an encrypted ProfilePass through DBHelper.
     * Needs profile to have been loaded by a row tap first.
     */
    public void ChangeMethod() {
        // Set only by the radio listeners below. Confirm compares it with the three method labels
        // to pick which branch runs.
        final String[] selected = {""};
        Dialog mDialog = new Dialog(context);
        mDialog.setContentView(R.layout.popup_method);
        Objects.requireNonNull(mDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        String passReq = profile.PassReq;
        // PassReq is stored encrypted. If decrypting it throws, the stored value is passed to
        // GetMethods unchanged.
        try { passReq = Aes256.decrypt(passReq, Standarts.getUniquePsuedoID()); } catch (Exception e) { e.printStackTrace(); }
        final List<String> pMethods= Standarts.GetMethods(context,passReq);
        // The label for the current AuthType is removed from the list, so that method's radio
        // button is hidden below whenever the labels match.
        pMethods.remove(Standarts.GetAuthMethod(profile.AuthType,context));
        EditText txtPass=mDialog.findViewById(R.id.txtPasswordM);
        EditText txtRePass=mDialog.findViewById(R.id.txtRePasswordM);
        RadioButton rFinger=mDialog.findViewById(R.id.rbFinger);
        RadioButton rPassword=mDialog.findViewById(R.id.rbPassword);
        RadioButton rNone=mDialog.findViewById(R.id.rbPasswordless);
        final ConstraintLayout passPanel=mDialog.findViewById(R.id.passPanel);
        final ImageView iView=mDialog.findViewById(R.id.imageView9);
        // Each radio button stays visible only if its label is still in the remaining list.
        if(!pMethods.contains(context.getString(R.string.passwordless)))
        {
            rNone.setVisibility(View.GONE);
        }
        if(!pMethods.contains(context.getString(R.string.password)))
        {
            rPassword.setVisibility(View.GONE);
        }
        if(!pMethods.contains(context.getString(R.string.fingerprint)))
        {
            rFinger.setVisibility(View.GONE);
        }
        //fingerprint
        rFinger.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Each listener acts only when its button becomes checked and ignores uncheck
                // events. Fingerprint and passwordless hide the password panel with INVISIBLE,
                // which keeps its space in the layout, and show an icon instead.
                if(b){
                    selected[0] =context.getString(R.string.fingerprint);
                    passPanel.setVisibility(View.INVISIBLE);
                    iView.setImageResource(R.drawable.ic_fingerprint);
                    iView.setVisibility(View.VISIBLE);
                }
            }
        });
        //none
        rNone.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    selected[0] =context.getString(R.string.passwordless);
                    passPanel.setVisibility(View.INVISIBLE);
                    iView.setImageResource(R.drawable.ic_remove);
                    iView.setVisibility(View.VISIBLE);
                }
            }
        });
        //password
        rPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(b){
                    // Password is the only choice that shows the two password fields, and it hides
                    // the icon.
                    selected[0] =context.getString(R.string.password);
                    passPanel.setVisibility(View.VISIBLE);
                    iView.setImageResource(R.drawable.ic_remove);
                    iView.setVisibility(View.INVISIBLE);
                }
            }
        });
        Button cancelButton=mDialog.findViewById(R.id.btnCancelM);
        Button confirmButton=mDialog.findViewById(R.id.btnConfirmM);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDialog.dismiss();
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each branch sets AuthType and ProfilePass together and saves them with
                // UpdateProfile before dismissing and showing changedLM.
                DBHelper helper=new DBHelper(context);
                if(selected[0].equals(context.getString(R.string.passwordless)))
                {
                    try {
                        // Passwordless stores Standarts.StandartPass, encrypted with the device
                        // ID, as ProfilePass together with AuthType "0".
                        profile.ProfilePass = Aes256.encrypt(Standarts.StandartPass, Standarts.getUniquePsuedoID());
                        profile.AuthType = "0";
                        helper.UpdateProfile(profile);
                        mDialog.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.alert);
                        builder.setMessage(R.string.changedLM);
                        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                        builder.show();

                    }
                    catch (Exception ex)
                    {
                        // A failure here is only logged; the dialog stays open and no message is
                        // shown.
                        ex.printStackTrace();
                    }

                }
                else if(selected[0].equals(activity.getString(R.string.password)))
                {
                    try {
                        String pass = txtPass.getText().toString();
                        String rePass = txtRePass.getText().toString();
                        // A new password must fill both fields, match, and be at least 6
                        // characters long. For example, "abc12" typed twice is rejected with
                        // passLength, while "abc123" typed twice is saved encrypted with AuthType
                        // "1".
                        if (!pass.isEmpty() && !rePass.isEmpty()) {
                            if (!pass.equals(rePass)) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                                builder.setTitle(R.string.alert);
                                builder.setMessage(R.string.passNotEqual);
                                builder.show();
                            } else {
                                if (pass.length() < 6) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                                    builder.setTitle(R.string.alert);
                                    builder.setMessage(R.string.passLength);
                                    builder.show();
                                } else {
                                    profile.AuthType = "1";
                                    profile.ProfilePass = Aes256.encrypt(pass, Standarts.getUniquePsuedoID());
                                    helper.UpdateProfile(profile);
                                    mDialog.dismiss();

                                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                                    builder.setTitle(R.string.alert);
                                    builder.setMessage(R.string.changedLM);
                                    builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {

                                        }
                                    });
                                    builder.show();


                                }
                            }
                        } else {
                            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                            builder.setTitle(R.string.alert);
                            builder.setMessage(R.string.passNotEmpty);
                            builder.show();
                        }
                    }
                    catch (Exception ex)
                    {
                        // Unlike the other two branches, a failure here also shows processFailed.
                        ex.printStackTrace();
                        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                        builder.setTitle(R.string.alert);
                        builder.setMessage(R.string.processFailed);
                        builder.show();
                    }
                }
                else if(selected[0].equals(context.getString(R.string.fingerprint)))
                {
                    try {
                        // Fingerprint stores the same encrypted Standarts.StandartPass as
                        // passwordless, with AuthType "2". The tap handler never compares
                        // ProfilePass for this type; it goes through the biometric checks instead.
                        profile.AuthType = "2";
                        profile.ProfilePass = Aes256.encrypt(Standarts.StandartPass, Standarts.getUniquePsuedoID());
                        helper.UpdateProfile(profile);
                        mDialog.dismiss();
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setTitle(R.string.alert);
                        builder.setMessage(R.string.changedLM);
                        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });
                        builder.show();

                    }
                    catch (Exception ex)
                    {
                        // As in the passwordless branch, a failure is only logged.
                        ex.printStackTrace();
                    }

                }
            }
        });
        mDialog.show();
    }
    /**
     * Rebinds a single row, for when one item's content changed in place.
     */
    public void refresh(int index){
        notifyItemChanged(index);
    }
    /**
     * Rebinds every row, for when items were added, removed or reordered in the shared list.
     */
    public void refresh(){
        notifyDataSetChanged();
    }
    @Override
    public int getItemCount() {
        return list.size();
    }
    /**
     * The callbacks that report why a prompt cannot run each show a short Toast and open nothing.
     */
    @Override
    public void onSdkVersionNotSupported() {
        Toast.makeText(context, "SDK Not Support", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBiometricAuthenticationNotSupported() {
        Toast.makeText(context, "Not Supported", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBiometricAuthenticationNotAvailable() {
        Toast.makeText(context, "Not available", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBiometricAuthenticationPermissionNotGranted() {
        Toast.makeText(context, "Not granted", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBiometricAuthenticationInternalError(String error) {
        Toast.makeText(context, error, Toast.LENGTH_LONG).show();
    }

    /**
     * A single failed match shows nothing here.
     */
    @Override
    public void onAuthenticationFailed() {

    }

    @Override
    public void onAuthenticationCancelled() {
        // A cancelled prompt shows a Toast and leaves the profile closed.
        Toast.makeText(context, "Canceled", Toast.LENGTH_LONG).show();
    }

    /**
     * Opens ProfileActivity for the profile from the most recent row tap. The Type extra copies
     * the static type when it is "Profile" or "OfflineProfile", and is "Computers" for any other
     * value.
     */
    @Override
    public void onAuthenticationSuccessful() {
        if(type.equals("Profile")) {
            Intent i = new Intent(activity, ProfileActivity.class);
            i.putExtra("ProfileID", profile.ProfileId);
            i.putExtra("Type", "Profile");
            activity.startActivity(i);
        }
        else if(type.equals("OfflineProfile")) {
            Intent i = new Intent(activity, ProfileActivity.class);
            i.putExtra("ProfileID", profile.ProfileId);
            i.putExtra("Type", "OfflineProfile");
            activity.startActivity(i);
        }
        else
        {
            Intent i = new Intent(activity, ProfileActivity.class);
            i.putExtra("ProfileID", profile.ProfileId);
            i.putExtra("Type", "Computers");
            activity.startActivity(i);
        }
    }
    /**
     * Help and error events from the prompt are ignored, so an error closes nothing and shows no
     * message.
     */
    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {
    }


    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {

    }
}
