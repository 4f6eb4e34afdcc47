/*
 * Adds an authentication profile to the local database from a scanned QR code. onActivityCreated
 * starts a barcode scan. onActivityResult splits the scanned text at '|' and tries to decrypt the
 * second part with the shared standard key. If that works, the profile is fetched from a SOAP
 * service; if not, a dialog asks for a download password and the payload itself supplies the
 * fields. Each successful path stores an online and a "|Offline" profile pair, calls SendToken,
 * and may call firstRegister, which leaves FIDO2 state in static MainActivity fields for the
 * registration result that the activity receives. TestProfileDown runs the same pipeline on a
 * fixed payload.
 */
package com.taldemex.op.ui.addprofile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.taldemex.op.Helper.SendToken;
import com.taldemex.op.Helper.Standarts;
import com.taldemex.op.MainActivity;
import com.taldemex.op.R;
import com.taldemex.op.Services.Fido2Service;
import com.taldemex.op.Services.NotificationService;
import com.taldemex.op.model.ProfileDownModel;
import com.taldemex.op.security.Aes256;
import com.taldemex.op.security.Legacy.Base64;
import com.google.android.gms.fido.Fido;
import com.google.android.gms.fido.fido2.api.common.Attachment;
import com.google.android.gms.fido.fido2.api.common.AttestationConveyancePreference;
import com.google.android.gms.fido.fido2.api.common.AuthenticatorSelectionCriteria;
import com.google.android.gms.fido.fido2.api.common.EC2Algorithm;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialCreationOptions;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialParameters;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialRpEntity;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialType;
import com.google.android.gms.fido.fido2.api.common.PublicKeyCredentialUserEntity;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import database.DBHelper;
import database.models.Profile;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.ksoap2.serialization.SoapObject;

/**
 * Lifecycle order matters here: onCreateView fills ctx and tempActivity, then onActivityCreated
 * uses ctx for the scan prompt, and the scanner's answer comes back through onActivityResult.
 * Every dialog, listener and service call below relies on those two fields already being set.
 */
public class AddProfileFragment extends Fragment {

    /**
     * Obtained from a ViewModelProvider scoped to this fragment when the host activity is created.
     */
    private AddProfileViewModel mViewModel;
    /**
     * Host activity captured in onCreateView. SendToken, isNetworkAvailable and firstRegister read
     * it, so those methods need onCreateView to have run first.
     */
    private Activity tempActivity;
    /**
     * Context of the container view, set in onCreateView. The spinner and button listeners use it
     * to load the method names (password, passwordless, fingerprint), which they compare with the
     * selected item.
     */
    private Context ctx;
    /**
     * Passed to the activity's startIntentSenderForResult in firstRegister. The FIDO2 registration
     * result is therefore delivered to the activity's onActivityResult, not to this fragment's.
     */
    private final int REQUEST_CODE_REGISTER = 1;
    private final int REQUEST_CODE_SIGN = 2;

    /**
     * Takes no arguments and sets no bundle: all the state this fragment uses comes from the
     * lifecycle callbacks and the scan result.
     */
    public static AddProfileFragment newInstance() {
        return new AddProfileFragment();
    }


    /**
     * Only inflates the layout and records the context and host activity; the scan does not start
     * until onActivityCreated.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
            ) {

        // The container's context is stored because the nested anonymous listeners read ctx rather
        // than calling getContext() on the fragment.
        ctx = container.getContext();
        // The cast to MainActivity throws ClassCastException if the fragment is hosted by any
        // other activity. The value is stored as a plain Activity.
        tempActivity = (MainActivity)this.getActivity();
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.add_profile_fragment, container,false);
    }

    /**
     * Runs the same decode, download and store steps as the prefix branch of onActivityResult, but
     * on a built-in payload. There is no network check, and the GetProfile response is not checked
     * for null before it is wrapped in ProfileDownModel.
     */
    public void TestProfileDown(){
        BottomNavigationView navView = ((MainActivity) getActivity()).findViewById(R.id.nav_view);
        // Built-in payload in the same "prefix|ciphertext" shape that a scanned code has. Only the
        // part after the pipe goes to Aes256.decrypt.
        String contents = "TaldeMex|QXV0aFRha2U/L+XvZqKHHqgk2s0YraV7keM+5PlSLxv09QcKa5TbzmevZdwm9mPKHtT5uODVCHJsL/VDG0wdOD5oMsLw5jP7RshmJ1orhFck/BOPw4YlVasKNGKgoIHJy+ySsscVvenjjSADh83bzw==";
        // The pipe is escaped because String.split takes a regex and a bare "|" is an empty
        // alternation. Escaped, "A|B" gives ["A","B"]; unescaped, it would split between every
        // character.
        String[] parts = contents.split("\\|");

        // The bottom navigation switches to the profile list before any decoding, so any alert or
        // dialog that follows opens over that screen.
        navView.setSelectedItemId(R.id.navigation_pList);

        // Only payloads whose first segment equals the expected literal are processed. Any other
        // prefix falls through with nothing done here.
        if(parts[0].equals("TaldeMex")){
            // Any exception in this block, not only a failed decrypt, ends in the catch below and
            // opens the download-password dialog, for example a missing field index or a null
            // OTPType.
            try{

                // Decrypts with Standarts.StandartPass. If this throws, control goes straight to
                // the password-prompt path in the catch.
                String encData = Aes256.decrypt(parts[1],Standarts.StandartPass);
                // The delimiter "(;auth;)" has its parentheses escaped for the regex. Without a
                // limit argument split drops trailing empty fields, which is why index 16 is later
                // read only after a length check.
                String[] encDataSplit = encData.split("\\(;auth;\\)");

                // Field 0 is the profile data that is sent to the server. Field 1 is the service
                // address and field 2 is the display name used for the new profile.
                String profileData = encDataSplit[0];
                String tempUrl = encDataSplit[1];
                String tempProfileName = encDataSplit[2];
                // encData is reused to hold only field 0, encrypted again under the standard key.
                // This single string is the request payload for GetProfile, GetOfflineProfile and
                // SetDownloaded.
                encData = Aes256.encrypt(profileData,Standarts.StandartPass);

                // The SOAP calls below take no address argument, so the endpoint from the payload
                // is set before they run.
                NotificationService.SetURL(tempUrl);

                // The response is cast to SoapObject and wrapped in ProfileDownModel, which
                // exposes the fields the Profile constructors read.
                SoapObject temp = (SoapObject) NotificationService.GetProfile(encData);
                ProfileDownModel model = new ProfileDownModel(temp);

                // An "ERR:00" error code from the server means the profile was already downloaded,
                // and nothing is stored. The null check comes first so a response without an error
                // code goes on to the download path.
                if(model.ErrorCode != null && model.ErrorCode.equals("ERR:00")){
                    AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                    builder.setTitle(R.string.alert)
                            .setMessage(R.string.profileAlreadyDownloaded)
                            .show();
                }else{

                    // DecryptProfile runs before any model field is copied into a Profile.
                    model.DecryptProfile();

                    // The offline variant is fetched with the same request payload and decrypted
                    // the same way before its key, token id, length and app code are read.
                    SoapObject tempOff = (SoapObject) NotificationService.GetOfflineProfile(encData);
                    ProfileDownModel modelOff = new ProfileDownModel(tempOff);

                    modelOff.DecryptProfile();

                    // Both notification service addresses are filled with tempUrl. The raw
                    // profileData is kept in the profile, together with the Unlock and ChangePass
                    // flags from the model.
                    Profile profile = new Profile(model.LogoPath,tempProfileName,model.SecretKey,model.TokenID,"","","","",model.TimeStep,model.Length,tempUrl,tempUrl,model.PassReq,model.OffTokenID,"","",model.AppCode,profileData,model.Unlock,model.ChangePass);
                    // For the "MBLH" OTP type the counter is stored in TimeStep with a leading
                    // minus: Counter "42" becomes TimeStep "-42". Other types keep the model's
                    // time step.
                    if(model.OTPType.equals("MBLH")){
                        profile.TimeStep = "-"+model.Counter;
                    }
                    // The offline profile reuses the online profile's logo, name, location,
                    // addresses and pass requirement. It takes its own secret, token id, length
                    // and app code from modelOff, and its time step is fixed at "0".
                    Profile offlineProfile = new Profile(profile.LogoPath,profile.NameSurname,modelOff.SecretKey,modelOff.TokenID,"",profile.LocationX,profile.LocationY,profile.LocationDistance,"0",modelOff.Length,profile.NotifServiceAddress,profile.NotifServiceAddress2,profile.PassReq,"","","",modelOff.AppCode,profileData);

                    // The methods offered to the user come from Standarts.GetMethods, based on the
                    // profile's PassReq value.
                    List<String> allMiddlesMethodsString = Standarts.GetMethods(getContext(),profile.PassReq);

                    // When fingerprint is among the allowed methods, no dialog is shown: the pair
                    // is stored at once with auth type "2" and the standard key as profile
                    // password.
                    if(allMiddlesMethodsString.contains(getString(R.string.fingerprint))){

                        // The endpoint is set again before SetDownloaded, so this call goes to the
                        // address from this payload.
                        NotificationService.SetURL(tempUrl);

                        // Nothing is written locally unless the server accepts SetDownloaded. A
                        // false result shows profileNotDown and leaves the database unchanged.
                        if(NotificationService.SetDownloaded(encData)){
                            DBHelper db = new DBHelper(getContext());
                            profile.ProfilePass = Standarts.StandartPass;
                            // offlineProfile2 is the same object as offlineProfile, not a copy, so
                            // the edits below change the instance built above.
                            Profile offlineProfile2 = offlineProfile;
                            // The offline row is named after the online one with a suffix, e.g.
                            // "Work" becomes "Work|Offline". Here profile.ProfileName still holds
                            // whatever the Profile constructor set.
                            offlineProfile2.ProfileName = profile.ProfileName+"|Offline";
                            offlineProfile2.ProfilePass = Standarts.StandartPass;
                            // Auth type "2" marks fingerprint. The dialog branches use "0" for
                            // passwordless and "1" for password.
                            profile.AuthType = "2";
                            offlineProfile2.AuthType = "2";
                            // ProfileCrypto runs with the standard key on both profiles after
                            // every field above is assigned, and only then are they passed to
                            // AddProfile. In this flow the online row is added first.
                            offlineProfile2.ProfileCrypto(Profile.P_Type.Encrypt,Standarts.StandartPass);
                            profile.ProfileCrypto(Profile.P_Type.Encrypt,Standarts.StandartPass);
                            db.AddProfile(profile);
                            db.AddProfile(offlineProfile2);
                            // The token upload starts only after both rows are inserted.
                            SendToken();
                            navView.setSelectedItemId(R.id.navigation_pList);
                            // FIDO2 registration runs only when the server sent a non-empty
                            // relying party value. This branch passes DownID, while the dialog
                            // branches pass ProfileId.
                            if(!model.ProfileRP.isEmpty()){
                                firstRegister(profile.DownID,model.ProfileRP,profile.NotifServiceAddress,profile.AppCode);
                            }
                        }else{
                            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                            builder.setTitle(R.string.alert)
                                    .setMessage(R.string.profileNotDown)
                                    .show();
                        }
                    }else{

                        // Without fingerprint, a dialog lets the user pick a method and, for the
                        // password method, enter and repeat a password before anything is stored.
                        final Dialog d2 = new Dialog(getContext());
                        d2.setContentView(R.layout.popup_addthree);

                        // The window background is made transparent so only the content drawn by
                        // popup_addthree is visible.
                        d2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        final TextView txtPassword = d2.findViewById(R.id.txtPassword);
                        final TextView txtProfileName = d2.findViewById(R.id.txtProfileName);
                        // The name field shows the profile's current name and is disabled, so the
                        // user cannot change it in this flow.
                        txtProfileName.setText(profile.ProfileName);
                        txtProfileName.setEnabled(false);
                        txtPassword.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // SHOW_FORCED opens the soft keyboard for the focused password field even
                        // though the dialog is not yet shown.
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                        final TextView txtRePassword = d2.findViewById(R.id.txtRePassword);
                        final Spinner cmbMethod = d2.findViewById(R.id.cmbMethods);

                        // The method spinner is made visible explicitly in this flow; the
                        // password-path dialog does not make this call.
                        cmbMethod.setVisibility(View.VISIBLE);

                        // The spinner's items are the same list the click handler indexes with
                        // getSelectedItemPosition, so positions in the two match.
                        ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<String>(getContext(),R.layout.support_simple_spinner_dropdown_item,allMiddlesMethodsString);
                        stringArrayAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
                        cmbMethod.setAdapter(stringArrayAdapter);

                        cmbMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                            @Override
                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                // Passwordless and fingerprint need no typed password, so both
                                // password fields are disabled. Any other method enables them
                                // again.
                                if(allMiddlesMethodsString.get(position).equals(ctx.getString(R.string.passwordless)) || allMiddlesMethodsString.get(position).equals(ctx.getString(R.string.fingerprint))){
                                    txtPassword.setEnabled(false);
                                    txtRePassword.setEnabled(false);
                                }else{
                                    txtPassword.setEnabled(true);
                                    txtRePassword.setEnabled(true);
                                }
                            }
                            @Override
                            public void onNothingSelected(AdapterView<?> parent) {

                            }
                        });

                        Button cancel = d2.findViewById(R.id.btnCancel3);
                        Button downProfile = d2.findViewById(R.id.btnAddThree);


                        // Final aliases of the same Profile objects so the anonymous click
                        // listener can capture them; changes made in the listener reach these
                        // instances.
                        final Profile finalProfile = profile;
                        final Profile finalOfflineProfile = offlineProfile;
                        cancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                d2.dismiss();
                            }
                        });
                        // encData is reassigned earlier in this method, so it is not effectively
                        // final. This copy is what lets the click listener capture it.
                        final String finalEncData = encData;
                        downProfile.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The chosen method is read by position from the list that feeds
                                // the spinner.
                                String method = allMiddlesMethodsString.get(cmbMethod.getSelectedItemPosition());
                                // The name comes from the disabled text field, so it is whatever
                                // was pre-filled there.
                                String txtName = txtProfileName.getText().toString();
                                if(txtName.isEmpty()){
                                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                    builder.setTitle(R.string.alert)
                                            .setMessage(R.string.profileAlreadyDownloaded)
                                            .show();
                                }else if(method.equals(ctx.getString(R.string.password))){
                                    // Both fields are read as typed; the checks below compare them
                                    // for equality and length.
                                    String password = txtPassword.getText().toString();
                                    String reppassword = txtRePassword.getText().toString();

                                    // Equality is checked before length, so two different short
                                    // passwords give the passNotEqual message, not passLength.
                                    if(!password.equals(reppassword)){
                                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                        builder.setTitle(R.string.alert)
                                                .setMessage(R.string.passNotEqual)
                                                .show();
                                    }else if(password.length() < 6){
                                        // At least six characters are required: "abcde" is
                                        // rejected and "abcdef" is accepted.
                                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                        builder.setTitle(R.string.alert)
                                                .setMessage(R.string.passLength)
                                                .show();
                                    }else{
                                    // Any exception during the service call or the database writes
                                    // shows the profileNotDown alert.
                                    try{
                                            NotificationService.SetURL(tempUrl);

                                            // SetDownloaded must return true before the profile
                                            // pair is named, assigned a password and stored.
                                            if(NotificationService.SetDownloaded(finalEncData)){
                                                DBHelper db = new DBHelper(v.getContext());
                                                finalProfile.ProfileName = txtName;
                                                // In the password branch the profile password is the
                                                // typed password, not the standard key.
                                                finalProfile.ProfilePass = password;
                                                Profile offlineProfile2 = finalOfflineProfile;
                                                offlineProfile2.ProfileName = txtName+"|Offline";
                                                offlineProfile2.ProfilePass = password;
                                                // The method string is mapped to an auth type code:
                                                // passwordless to "0", fingerprint to "2", anything
                                                // else to "1".
                                                if(method.equals(ctx.getString(R.string.passwordless))) {
                                                    finalProfile.AuthType = "0";
                                                    offlineProfile2.AuthType = "0";
                                                }
                                                else if(method.equals(ctx.getString(R.string.fingerprint))){
                                                    finalProfile.AuthType = "2";
                                                    offlineProfile2.AuthType = "2";
                                                }
                                                else{
                                                    finalProfile.AuthType = "1";
                                                    offlineProfile2.AuthType = "1";
                                                }
                                                // Both profiles are passed through ProfileCrypto
                                                // with the standard key before insertion, the
                                                // offline one first, the same order as in the
                                                // fingerprint branch.
                                                offlineProfile2.ProfileCrypto(Profile.P_Type.Encrypt,Standarts.StandartPass);
                                                finalProfile.ProfileCrypto(Profile.P_Type.Encrypt,Standarts.StandartPass);
                                                db.AddProfile(finalProfile);
                                                db.AddProfile(offlineProfile2);
                                                // The token upload starts before the dialog is
                                                // dismissed in this flow.
                                                SendToken();
                                                navView.setSelectedItemId(R.id.navigation_pList);
                                                d2.dismiss();
                                                // Because the standard-key split drops trailing
                                                // empties, index 16 may not exist. The length check
                                                // comes before the read.
                                                if(encDataSplit.length > 16){
                                                    if(!encDataSplit[16].isEmpty()){
                                                        // Registration uses ProfileId here and field 16 of
                                                        // the decrypted payload as the relying party value.
                                                        firstRegister(finalProfile.ProfileId,encDataSplit[16],finalProfile.NotifServiceAddress,finalProfile.AppCode);
                                                    }
                                                }
                                            }else{
                                                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                                builder.setTitle(R.string.alert)
                                                        .setMessage(R.string.profileNotDown)
                                                        .show();
                                            }
                                    }catch (Exception ee){
                                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                        builder.setTitle(R.string.alert)
                                                .setMessage(R.string.profileNotDown)
                                                .show();
                                    }
                                    }
                                }else{
                                    // Handles every method other than password, so no password
                                    // fields are read and the standard key becomes the profile
                                    // password.
                                    try{
                                            NotificationService.SetURL(tempUrl);

                                            if(NotificationService.SetDownloaded(finalEncData)){

                                                DBHelper db = new DBHelper(v.getContext());
                                                finalProfile.ProfileName = txtName;
                                                finalProfile.ProfilePass = Standarts.StandartPass;
                                                Profile offlineProfile2 = finalOfflineProfile;
                                                offlineProfile2.ProfileName = txtName+"|Offline";
                                                offlineProfile2.ProfilePass = Standarts.StandartPass;
                                                // Same code mapping as the password branch; the
                                                // offline profile always gets the same code as the
                                                // online one.
                                                if(method.equals(ctx.getString(R.string.passwordless))){
                                                    finalProfile.AuthType = "0";
                                                    offlineProfile2.AuthType = "0";
                                                }
                                                else if(method.equals(ctx.getString(R.string.fingerprint))){
                                                    finalProfile.AuthType = "2";
                                                    offlineProfile2.AuthType = "2";
                                                }else{
                                                    finalProfile.AuthType = "1";
                                                    offlineProfile2.AuthType = "1";
                                                }
                                                offlineProfile2.ProfileCrypto(Profile.P_Type.Encrypt,Standarts.StandartPass);
                                                finalProfile.ProfileCrypto(Profile.P_Type.Encrypt,Standarts.StandartPass);
                                                db.AddProfile(finalProfile);
                                                db.AddProfile(offlineProfile2);
                                                SendToken();
                                                navView.setSelectedItemId(R.id.navigation_pList);
                                                d2.dismiss();
                                                if(encDataSplit.length > 16){
                                                    if(!encDataSplit[16].isEmpty()){
                                                        firstRegister(finalProfile.ProfileId,encDataSplit[16],finalProfile.NotifServiceAddress,finalProfile.AppCode);
                                                    }
                                                }
                                            }else{
                                                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                                builder.setTitle(R.string.alert)
                                                        .setMessage(R.string.profileNotDown)
                                                        .show();
                                            }
                                    }catch (Exception e){

                                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                        builder.setTitle(R.string.alert)
                                                .setMessage(R.string.profileNotDown)
                                                .show();
                                    }
                                }
                            }
                        });

                        // The dialog is shown only after all listeners are attached, so every
                        // button click reaches its handler.
                        d2.show();

                    }
                }
            }catch (Exception e){
                // The payload could not be read with the standard key, so ask for the download password
                final Dialog d2 = new Dialog(getContext());
                // popup_addtwo holds one field for the password that was used to seal the payload.
                d2.setContentView(R.layout.popup_addtwo);

                d2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                final TextView txtDownPass = d2.findViewById(R.id.txtDownPass);

                Button cancel = d2.findViewById(R.id.btnCancel2);
                Button addProfile = d2.findViewById(R.id.btnAdd2);

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        d2.dismiss();
                    }
                });
                addProfile.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty password is rejected with the notEmpty message before any
                        // decrypt is attempted.
                        String enteredPass = txtDownPass.getText().toString();
                        if(enteredPass.isEmpty()){
                            AlertDialog.Builder builder = new AlertDialog.Builder(d2.getContext());
                            builder.setTitle(R.string.alert)
                                    .setMessage(R.string.notEmpty)
                                    .show();
                        }else{
                            try{
                                // The payload is decrypted with the typed password. If this
                                // throws, the catch at the end shows downPassError and the dialog
                                // stays open.
                                String encData = Aes256.decrypt(parts[1],enteredPass);
                                // The password dialog is closed right after a successful decrypt.
                                // Its context is still used below as the parent for the alerts and
                                // the next dialog.
                                d2.dismiss();
                                // A limit of -1 keeps trailing empty fields: "a(;auth;)b(;auth;)"
                                // gives ["a","b",""] instead of ["a","b"]. Indexes up to 15 are
                                // read directly, and a shorter payload throws into the
                                // downPassError catch.
                                String[] encDataSplit = encData.split("\\(;auth;\\)",-1);

                                // Matching the constructor positions used elsewhere: index 11 is
                                // the logo, index 0 the name, indexes 2 and 1 the secret and token
                                // id, 12 to 14 the location, 5 the time step, 4 the length, 9 and
                                // 10 the two service addresses, and 15 the pass requirement.
                                Profile profile = new Profile(encDataSplit[11],encDataSplit[0],encDataSplit[2],encDataSplit[1],"",encDataSplit[12],encDataSplit[13],encDataSplit[14],encDataSplit[5],encDataSplit[4],encDataSplit[9],encDataSplit[10],encDataSplit[15],"","","","","");
                                // The offline profile copies the presentation fields from the
                                // online one and takes its own secret, token id and length from
                                // indexes 7, 6 and 8, with time step "0".
                                Profile offlineProfile = new Profile(profile.LogoPath,profile.NameSurname,encDataSplit[7],encDataSplit[6],"",profile.LocationX,profile.LocationY,profile.LocationDistance,"0",encDataSplit[8],profile.NotifServiceAddress,profile.NotifServiceAddress2,profile.PassReq,"","","","","");

                                // Index 9, the first notification address, is the endpoint for
                                // this and the later status calls.
                                NotificationService.SetURL(encDataSplit[9]);

                                // A credential is obtained for field 1 and decrypted with
                                // ProfileId. The request is an inner literal encrypted with
                                // ProfileId, given a "GDP" delimiter prefix and encrypted again. A
                                // true result means the profile was already downloaded.
                                boolean alreadyDownloaded = NotificationService.GetProfileIsDown(Aes256.decrypt((String) NotificationService.CreateCredential(encDataSplit[1]),profile.ProfileId),Aes256.encrypt("GDP(;auth;)"+Aes256.encrypt("GET_PROFILE_IS_DOWN_PASS",profile.ProfileId),profile.ProfileId));

                                if(alreadyDownloaded){
                                    AlertDialog.Builder builder = new AlertDialog.Builder(d2.getContext());
                                    builder.setTitle(R.string.alert)
                                            .setMessage(R.string.profileAlreadyDownloaded)
                                            .show();
                                }else{
                                    // The method list depends on the pass requirement taken from
                                    // index 15 of the payload.
                                    List<String> allMiddlesMethodsString = Standarts.GetMethods(d2.getContext(),profile.PassReq);


                                        // The next dialog is built on the context of the password
                                        // dialog, which has already been dismissed.
                                        final Dialog d3 = new Dialog(d2.getContext());
                                        d3.setContentView(R.layout.popup_addthree);

                                        d3.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                                        final TextView txtPassword = d3.findViewById(R.id.txtPassword);
                                        final TextView txtProfileName = d3.findViewById(R.id.txtProfileName);

                                        // Unlike the standard-key flow, the name field here starts
                                        // empty and editable, and it gets focus so the user types
                                        // a name.
                                        txtProfileName.requestFocus();

                                        InputMethodManager imm = (InputMethodManager) d2.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                                        final TextView txtRePassword = d3.findViewById(R.id.txtRePassword);
                                        final Spinner cmbMethod = d3.findViewById(R.id.cmbMethods);

                                        // The spinner adapter uses the method list in order, so
                                        // its positions match those used by the click handler.
                                        ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<String>(d3.getContext(),R.layout.support_simple_spinner_dropdown_item,allMiddlesMethodsString);
                                        stringArrayAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
                                        cmbMethod.setAdapter(stringArrayAdapter);

                                        cmbMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                            @Override
                                            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                // Same rule as in the standard-key dialog:
                                                // passwordless and fingerprint disable both password
                                                // fields.
                                                if(allMiddlesMethodsString.get(position).equals(ctx.getString(R.string.passwordless)) || allMiddlesMethodsString.get(position).equals(ctx.getString(R.string.fingerprint))){
                                                    txtPassword.setEnabled(false);
                                                    txtRePassword.setEnabled(false);
                                                }else{
                                                    txtPassword.setEnabled(true);
                                                    txtRePassword.setEnabled(true);
                                                }
                                            }
                                            @Override
                                            public void onNothingSelected(AdapterView<?> parent) {

                                            }
                                        });

                                        Button cancel = d3.findViewById(R.id.btnCancel3);
                                        Button dProfile = d3.findViewById(R.id.btnAddThree);

                                        cancel.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                d3.dismiss();
                                            }
                                        });
                                        dProfile.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                // The method is read by spinner position from the
                                                // same list that feeds the adapter.
                                                String method = allMiddlesMethodsString.get(cmbMethod.getSelectedItemPosition());
                                                String txtName = txtProfileName.getText().toString();

                                                // An empty name is refused with profileNameNotEmpty.
                                                // The entered name is stored, and with a "|Offline"
                                                // suffix it names the offline row.
                                                if(txtName.isEmpty()){
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                                                    builder.setTitle(R.string.alert)
                                                            .setMessage(R.string.profileNameNotEmpty)
                                                            .show();
                                                }else if(method.equals(ctx.getString(R.string.password))){
                                                    String password = txtPassword.getText().toString();
                                                    String repPassword = txtRePassword.getText().toString();

                                                    // Matching passwords go on to the length check. A
                                                    // mismatch shows the profileNotDown message here,
                                                    // not passNotEqual.
                                                    if(password.equals(repPassword)){
                                                        // Minimum password length is six characters, the
                                                        // same limit as in the standard-key dialog.
                                                        if(password.length() < 6){
                                                            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                                                            builder.setTitle(R.string.alert)
                                                                    .setMessage(R.string.passLength)
                                                                    .show();
                                                        }else{
                                                            try{
                                                                // The endpoint is set to index 9 again before the
                                                                // marking call, since these calls take no address.
                                                                NotificationService.SetURL(encDataSplit[9]);

                                                                    // SetProfileIsDown uses the same credential scheme
                                                                    // as the earlier check, but with a "SET" request.
                                                                    // Only a true result lets the pair be stored.
                                                                    if(NotificationService.SetProfileIsDown(Aes256.decrypt((String) NotificationService.CreateCredential(encDataSplit[1]),profile.ProfileId),Aes256.encrypt("SET(;auth;)"+Aes256.encrypt("SET_PROFILE_IS_DOWN_PASS",profile.ProfileId),profile.ProfileId))){
                                                                        DBHelper db = new DBHelper(view.getContext());
                                                                        profile.ProfileName = txtName;
                                                                        profile.ProfilePass = password;
                                                                        // The password branch always stores auth type "1"
                                                                        // and uses the typed password as the profile
                                                                        // password for both rows.
                                                                        profile.AuthType = "1";
                                                                        offlineProfile.ProfileName = txtName+"|Offline";
                                                                        offlineProfile.ProfilePass = password;
                                                                        offlineProfile.AuthType = "1";
                                                                        // Both profiles go through ProfileCrypto with the
                                                                        // standard key. In this flow the offline row is
                                                                        // inserted before the online one.
                                                                        profile.ProfileCrypto(Profile.P_Type.Encrypt,Standarts.StandartPass);
                                                                        offlineProfile.ProfileCrypto(Profile.P_Type.Encrypt,Standarts.StandartPass);
                                                                        db.AddProfile(offlineProfile);
                                                                        db.AddProfile(profile);
                                                                        SendToken();
                                                                        navView.setSelectedItemId(R.id.navigation_pList);
                                                                        d3.dismiss();
                                                                        // The length check and the emptiness check are
                                                                        // combined, so field 16 is read only when it exists.
                                                                        if(encDataSplit.length > 16 && !encDataSplit[16].isEmpty()){
                                                                            firstRegister(profile.ProfileId,encDataSplit[16],profile.NotifServiceAddress,profile.AppCode);
                                                                        }
                                                                    }else{
                                                                        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                                                                        builder.setTitle(R.string.alert)
                                                                                .setMessage(R.string.profileNotDown)
                                                                                .show();
                                                                    }
                                                            }catch (Exception e){
                                                                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                                                                builder.setTitle(R.string.alert)
                                                                        .setMessage(R.string.profileNotDown)
                                                                        .show();
                                                            }
                                                        }
                                                    }else{
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                                                        builder.setTitle(R.string.alert)
                                                                .setMessage(R.string.profileNotDown)
                                                                .show();
                                                    }
                                                }else{
                                                    // Covers passwordless and fingerprint: the standard
                                                    // key becomes the profile password and the auth code
                                                    // follows the chosen method.
                                                    try{
                                                        NotificationService.SetURL(encDataSplit[9]);

                                                            if(NotificationService.SetProfileIsDown(Aes256.decrypt((String) NotificationService.CreateCredential(encDataSplit[1]),profile.ProfileId),Aes256.encrypt("SET(;auth;)"+Aes256.encrypt("SET_PROFILE_IS_DOWN_PASS",profile.ProfileId),profile.ProfileId))){
                                                                DBHelper db = new DBHelper(view.getContext());
                                                                profile.ProfileName = txtName;
                                                                profile.ProfilePass = Standarts.StandartPass;
                                                                offlineProfile.ProfileName = txtName+"|Offline";
                                                                offlineProfile.ProfilePass = Standarts.StandartPass;
                                                                // Only the online profile's code is set in this
                                                                // chain; the offline one copies it right after, so
                                                                // the two always match.
                                                                if(method.equals(ctx.getString(R.string.passwordless))){
                                                                    profile.AuthType = "0";
                                                                }
                                                                else if(method.equals(ctx.getString(R.string.fingerprint))){
                                                                    profile.AuthType = "2";
                                                                }
                                                                else{
                                                                    profile.AuthType = "1";
                                                                }
                                                                offlineProfile.AuthType = profile.AuthType;
                                                                // The offline profile is encrypted and inserted
                                                                // before the online profile is.
                                                                offlineProfile.ProfileCrypto(Profile.P_Type.Encrypt,Standarts.StandartPass);
                                                                db.AddProfile(offlineProfile);
                                                                profile.ProfileCrypto(Profile.P_Type.Encrypt,Standarts.StandartPass);
                                                                db.AddProfile(profile);
                                                                SendToken();
                                                                navView.setSelectedItemId(R.id.navigation_pList);
                                                                d3.dismiss();
                                                                if(encDataSplit.length > 16 && !encDataSplit[16].isEmpty()){
                                                                    firstRegister(profile.ProfileId,encDataSplit[16],profile.NotifServiceAddress,profile.AppCode);
                                                                }
                                                            }else{
                                                                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                                                                builder.setTitle(R.string.alert)
                                                                        .setMessage(R.string.profileNotDown)
                                                                        .show();
                                                            }

                                                    }catch (Exception e){
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                                                        builder.setTitle(R.string.alert)
                                                                .setMessage(R.string.profileNotDown)
                                                                .show();
                                                    }
                                                }
                                            }
                                        });

                                        // The method dialog is shown only after the
                                        // password-protected payload has passed the
                                        // already-downloaded check.
                                        d3.show();
                                }
                            }catch (Exception exd){
                                AlertDialog.Builder builder = new AlertDialog.Builder(d2.getContext());
                                builder.setTitle(R.string.alert)
                                        .setMessage(R.string.downPassError)
                                        .show();
                            }
                        }
                    }

                });

                d2.show();
            }
        }else if(parts[0].equals("TaldeMex.Cloud")){

        }
    }

    /**
     * Starts a SendToken task with the activity's ConnectivityManager and the activity itself. It
     * is called after each successful profile insert.
     */
    public void SendToken(){
        ConnectivityManager connectivityManager = (ConnectivityManager) tempActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        new SendToken().execute(connectivityManager,tempActivity);
    }

    /**
     * Runs after onCreateView, so ctx is already set when the scan prompt is loaded. A scan starts
     * every time this callback runs.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The ViewModelProvider is scoped to this fragment, so the model lives as long as the
        // fragment does.
        mViewModel = new ViewModelProvider(this).get(AddProfileViewModel.class);

        // forSupportFragment sends the scan result back to this fragment's onActivityResult rather
        // than the activity's.
        IntentIntegrator intent = IntentIntegrator.forSupportFragment(AddProfileFragment.this);
        intent.setOrientationLocked(false);
        intent.setPrompt(ctx.getString(R.string.addProfileQRDesc));
        intent.setBeepEnabled(false);
        // Only QR codes are accepted, with orientation unlocked and no beep on a successful read.
        intent.setDesiredBarcodeFormats(IntentIntegrator.QR_CODE);
        intent.initiateScan();
    }

    /**
     * Returns false when there is no active network or the active one is not connected.
     * onActivityResult checks it before using the scanned text.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) tempActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    /**
     * Called with the scanner's result. parseActivityResult returns null for other request codes,
     * and those results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null) {
            BottomNavigationView navView = ((MainActivity) getActivity()).findViewById(R.id.nav_view);
            // No content means the scan was cancelled, and the user is taken back to the profile
            // list.
            if (result.getContents() == null) {
                navView.setSelectedItemId(R.id.navigation_pList);
            } else {
            // Without a connection only a fixed "Internet Error" alert is shown and the scanned
            // text is dropped.
            if(!isNetworkAvailable()){
                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                builder.setTitle(R.string.alert)
                        .setMessage("Internet Error")
                        .show();
            }
            else {

                    String contents = result.getContents();
                    // The scanned text is split at the escaped pipe: the first part is the prefix
                    // literal, the second is the ciphertext.
                    String[] parts = contents.split("\\|");

                    // The navigation moves to the profile list before decoding, so the dialogs
                    // below open over that screen.
                    navView.setSelectedItemId(R.id.navigation_pList);

                    if(parts[0].equals("TaldeMex")){
                        // As in TestProfileDown, any exception in this block, not only a failed
                        // standard-key decrypt, leads to the download-password dialog.
                        try{

                            // A payload sealed with the standard key is handled here. One sealed
                            // any other way makes this decrypt throw into the catch.
                            String encData = Aes256.decrypt(parts[1],Standarts.StandartPass);
                            // Without a limit, split drops trailing empty fields, so later reads
                            // of index 16 first check the array length.
                            String[] encDataSplit = encData.split("\\(;auth;\\)");

                            String profileData = encDataSplit[0];
                            String tempUrl = encDataSplit[1];
                            String tempProfileName = encDataSplit[2];
                            // Only field 0 is encrypted again under the standard key. It is the
                            // request body for GetProfile, GetOfflineProfile and SetDownloaded.
                            encData = Aes256.encrypt(profileData,Standarts.StandartPass);

                            // The service calls take no address argument, so the endpoint from
                            // field 1 is set first.
                            NotificationService.SetURL(tempUrl);

                            SoapObject temp = (SoapObject) NotificationService.GetProfile(encData);
                            // A null SOAP response is reported as internetError, and nothing else
                            // is attempted for this scan.
                            if (temp == null){
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                builder.setTitle(R.string.alert)
                                        .setMessage(R.string.internetError)
                                        .show();
                            }else{
                                ProfileDownModel model = new ProfileDownModel(temp);

                            // Error code "ERR:00" means the profile was already downloaded. Any
                            // other code, or none, goes on to the download.
                            if(model.ErrorCode != null && model.ErrorCode.equals("ERR:00")){
                                AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                    builder.setTitle(R.string.alert)
                                        .setMessage(R.string.profileAlreadyDownloaded)
                                        .show();
                            }else{

                                // The model is decrypted before any of its fields are copied into
                                // a Profile.
                                model.DecryptProfile();

                                NotificationService.SetURL(tempUrl);

                                // The offline profile is fetched with the same request body and
                                // decrypted before its fields are read.
                                SoapObject tempOff = (SoapObject) NotificationService.GetOfflineProfile(encData);
                                ProfileDownModel modelOff = new ProfileDownModel(tempOff);

                                modelOff.DecryptProfile();

                                // Both notification addresses come from field 1. The Unlock and
                                // ChangePass values from the online model are passed as extra
                                // constructor arguments.
                                Profile profile = new Profile(model.LogoPath,tempProfileName,model.SecretKey,model.TokenID,"","","","",model.TimeStep,model.Length,tempUrl,tempUrl,model.PassReq,model.OffTokenID,"","",model.AppCode,profileData,model.Unlock,model.ChangePass);
                                // For the "MBLH" OTP type the counter goes into TimeStep with a
                                // leading minus: Counter "7" gives "-7".
                                if(model.OTPType.equals("MBLH")){
                                    profile.TimeStep = "-"+model.Counter;
                                }
                                // The offline profile shares presentation fields with the online
                                // one and has time step "0". Its key, token id, length and app
                                // code come from modelOff.
                                Profile offlineProfile = new Profile(profile.LogoPath,profile.NameSurname,modelOff.SecretKey,modelOff.TokenID,"",profile.LocationX,profile.LocationY,profile.LocationDistance,"0",modelOff.Length,profile.NotifServiceAddress,profile.NotifServiceAddress2,profile.PassReq,"","","",modelOff.AppCode,profileData);

                                List<String> allMiddlesMethodsString = Standarts.GetMethods(getContext(),profile.PassReq);

                                // If fingerprint is an allowed method, the pair is stored at once
                                // with auth type "2", without asking the user.
                                if(allMiddlesMethodsString.contains(getString(R.string.fingerprint))){

                                    NotificationService.SetURL(tempUrl);

                                    // Storage depends on the server accepting SetDownloaded; a
                                    // false result shows profileNotDown and nothing is added.
                                    if(NotificationService.SetDownloaded(encData)){
                                        DBHelper db = new DBHelper(this.getContext());
                                        profile.ProfilePass = Standarts.StandartPass;
                                        // Same object as offlineProfile, so the name, password and
                                        // auth type set here change that instance.
                                        Profile offlineProfile2 = offlineProfile;
                                        offlineProfile2.ProfileName = profile.ProfileName+"|Offline";
                                        offlineProfile2.ProfilePass = Standarts.StandartPass;
                                        profile.AuthType = "2";
                                        offlineProfile2.AuthType = "2";
                                        // ProfileCrypto runs on both profiles with the standard
                                        // key after every field is set, and then the online row is
                                        // inserted first.
                                        offlineProfile2.ProfileCrypto(Profile.P_Type.Encrypt,Standarts.StandartPass);
                                        profile.ProfileCrypto(Profile.P_Type.Encrypt,Standarts.StandartPass);
                                        db.AddProfile(profile);
                                        db.AddProfile(offlineProfile2);
                                        SendToken();
                                        navView.setSelectedItemId(R.id.navigation_pList);
                                        // Registration runs only with a non-empty relying party
                                        // value from the model, and it uses DownID as the profile
                                        // identifier.
                                        if(!model.ProfileRP.isEmpty()){
                                            firstRegister(profile.DownID,model.ProfileRP,profile.NotifServiceAddress,profile.AppCode);
                                        }
                                    }else{
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
                                        builder.setTitle(R.string.alert)
                                                .setMessage(R.string.profileNotDown)
                                                .show();
                                    }
                                }else{

                                    // This dialog lets the user pick a method and, for the
                                    // password method, set a password for the new profile.
                                    final Dialog d2 = new Dialog(getContext());
                                    d2.setContentView(R.layout.popup_addthree);

                                    d2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                                    final TextView txtPassword = d2.findViewById(R.id.txtPassword);
                                    final TextView txtProfileName = d2.findViewById(R.id.txtProfileName);
                                    // A name that contains the "(;auth;)" delimiter is shown only
                                    // up to the first delimiter: "Main(;auth;)x" displays as
                                    // "Main".
                                    if(profile.ProfileName.contains("(;auth;)")){
                                        String[] pNameSplit = profile.ProfileName.split("\\(;auth;\\)");
                                        String orgPName = pNameSplit[0];

                                        txtProfileName.setText(orgPName);
                                    }else{
                                        txtProfileName.setText(profile.ProfileName);
                                    }
                                    // The name field is disabled, and the click handler below
                                    // reads the name from the profile, not from this field.
                                    txtProfileName.setEnabled(false);
                                    txtPassword.requestFocus();
                                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                    // Forces the soft keyboard open for the password field that
                                    // has just taken focus.
                                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                                    final TextView txtRePassword = d2.findViewById(R.id.txtRePassword);
                                    final Spinner cmbMethod = d2.findViewById(R.id.cmbMethods);

                                    // The method spinner is made visible in this flow.
                                    cmbMethod.setVisibility(View.VISIBLE);

                                    ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<String>(getContext(),R.layout.support_simple_spinner_dropdown_item,allMiddlesMethodsString);
                                    stringArrayAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
                                    cmbMethod.setAdapter(stringArrayAdapter);

                                    cmbMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                        @Override
                                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                            // Passwordless and fingerprint disable both password
                                            // fields; every other method enables them.
                                            if(allMiddlesMethodsString.get(position).equals(ctx.getString(R.string.passwordless)) || allMiddlesMethodsString.get(position).equals(ctx.getString(R.string.fingerprint))){
                                                txtPassword.setEnabled(false);
                                                txtRePassword.setEnabled(false);
                                            }else{
                                                txtPassword.setEnabled(true);
                                                txtRePassword.setEnabled(true);
                                            }
                                        }
                                        @Override
                                        public void onNothingSelected(AdapterView<?> parent) {

                                        }
                                    });

                                    Button cancel = d2.findViewById(R.id.btnCancel3);
                                    Button downProfile = d2.findViewById(R.id.btnAddThree);


                                    final Profile finalProfile = profile;
                                    final Profile finalOfflineProfile = offlineProfile;
                                    cancel.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            d2.dismiss();
                                        }
                                    });
                                    // encData is assigned twice earlier, so this final copy is
                                    // needed for the anonymous listener to capture it.
                                    final String finalEncData = encData;
                                    downProfile.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The method is looked up by position in the list that
                                            // backs the spinner.
                                            String method = allMiddlesMethodsString.get(cmbMethod.getSelectedItemPosition());
                                            // The name is the profile's stored ProfileName,
                                            // including any delimiter part that the text field
                                            // does not show.
                                            String txtName = finalProfile.ProfileName;
                                            if(txtName.isEmpty()){
                                                AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                                builder.setTitle(R.string.alert)
                                                        .setMessage(R.string.profileAlreadyDownloaded)
                                                        .show();
                                            }else if(method.equals(ctx.getString(R.string.password))){
                                                String password = txtPassword.getText().toString();
                                                String reppassword = txtRePassword.getText().toString();

                                                // A password mismatch is reported before a length
                                                // problem.
                                                if(!password.equals(reppassword)){
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                                    builder.setTitle(R.string.alert)
                                                            .setMessage(R.string.passNotEqual)
                                                            .show();
                                                }else if(password.length() < 6){
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                                    builder.setTitle(R.string.alert)
                                                            .setMessage(R.string.passLength)
                                                            .show();
                                                }else{
                                                try{
                                                        NotificationService.SetURL(tempUrl);

                                                    // SetDownloaded must return true before anything is
                                                    // written locally.
                                                    if(NotificationService.SetDownloaded(finalEncData)){
                                                        DBHelper db = new DBHelper(v.getContext());
                                                        finalProfile.ProfileName = txtName;
                                                        finalProfile.ProfilePass = password;
                                                        Profile offlineProfile2 = finalOfflineProfile;
                                                        offlineProfile2.ProfileName = txtName+"|Offline";
                                                        offlineProfile2.ProfilePass = password;
                                                        // Auth codes: passwordless "0", fingerprint "2",
                                                        // otherwise "1", and the offline row always gets the
                                                        // same code.
                                                        if(method.equals(ctx.getString(R.string.passwordless))) {
                                                            finalProfile.AuthType = "0";
                                                            offlineProfile2.AuthType = "0";
                                                        }
                                                        else if(method.equals(ctx.getString(R.string.fingerprint))){
                                                            finalProfile.AuthType = "2";
                                                            offlineProfile2.AuthType = "2";
                                                        }
                                                        else{
                                                            finalProfile.AuthType = "1";
                                                            offlineProfile2.AuthType = "1";
                                                        }
                                                        // Both rows are encrypted with the standard key and
                                                        // inserted online first, offline second.
                                                        offlineProfile2.ProfileCrypto(Profile.P_Type.Encrypt,Standarts.StandartPass);
                                                        finalProfile.ProfileCrypto(Profile.P_Type.Encrypt,Standarts.StandartPass);
                                                        db.AddProfile(finalProfile);
                                                        db.AddProfile(offlineProfile2);
                                                        // In this flow the navigation and dismissal come
                                                        // before SendToken. TestProfileDown starts the
                                                        // upload first.
                                                        navView.setSelectedItemId(R.id.navigation_pList);
                                                        d2.dismiss();
                                                        SendToken();
                                                        // Field 16 is read only if the split kept at least
                                                        // seventeen fields.
                                                        if(encDataSplit.length > 16){
                                                            if(!encDataSplit[16].isEmpty()){
                                                                firstRegister(finalProfile.ProfileId,encDataSplit[16],finalProfile.NotifServiceAddress,finalProfile.AppCode);
                                                            }
                                                        }
                                                    }else{
                                                        AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                                        builder.setTitle(R.string.alert)
                                                                .setMessage(R.string.profileNotDown)
                                                                .show();
                                                    }
                                                }catch (Exception ee){
                                                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                                    builder.setTitle(R.string.alert)
                                                            .setMessage(R.string.profileNotDown)
                                                            .show();
                                                }
                                                }
                                            }else{
                                                // For the non-password methods the standard key
                                                // becomes the profile password of both rows.
                                                try{
                                                        NotificationService.SetURL(tempUrl);

                                                        if(NotificationService.SetDownloaded(finalEncData)){

                                                            DBHelper db = new DBHelper(v.getContext());
                                                            finalProfile.ProfileName = txtName;
                                                            finalProfile.ProfilePass = Standarts.StandartPass;
                                                            Profile offlineProfile2 = finalOfflineProfile;
                                                            offlineProfile2.ProfileName = txtName+"|Offline";
                                                            offlineProfile2.ProfilePass = Standarts.StandartPass;
                                                            if(method.equals(ctx.getString(R.string.passwordless))){
                                                                finalProfile.AuthType = "0";
                                                                offlineProfile2.AuthType = "0";
                                                            }
                                                            else if(method.equals(ctx.getString(R.string.fingerprint))){
                                                                finalProfile.AuthType = "2";
                                                                offlineProfile2.AuthType = "2";
                                                            }else{
                                                                finalProfile.AuthType = "1";
                                                                offlineProfile2.AuthType = "1";
                                                            }
                                                            offlineProfile2.ProfileCrypto(Profile.P_Type.Encrypt,Standarts.StandartPass);
                                                            finalProfile.ProfileCrypto(Profile.P_Type.Encrypt,Standarts.StandartPass);
                                                            db.AddProfile(finalProfile);
                                                            db.AddProfile(offlineProfile2);
                                                            // After a successful insert the list screen is
                                                            // selected, the dialog closes and the token upload
                                                            // starts.
                                                            navView.setSelectedItemId(R.id.navigation_pList);
                                                            d2.dismiss();
                                                            SendToken();
                                                            if(encDataSplit.length > 16){
                                                                if(!encDataSplit[16].isEmpty()){
                                                                    firstRegister(finalProfile.ProfileId,encDataSplit[16],finalProfile.NotifServiceAddress,finalProfile.AppCode);
                                                                }
                                                            }
                                                        }else{
                                                            AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                                            builder.setTitle(R.string.alert)
                                                                    .setMessage(R.string.profileNotDown)
                                                                    .show();
                                                        }
                                                }catch (Exception e){

                                                    AlertDialog.Builder builder = new AlertDialog.Builder(v.getContext());
                                                    builder.setTitle(R.string.alert)
                                                            .setMessage(R.string.profileNotDown)
                                                            .show();
                                                }
                                            }
                                        }
                                    });

                                    // Shown after all listeners are attached.
                                    d2.show();

                                }
                            }}
                        }catch (Exception e){
                            // The payload could not be read with the standard key, so ask for the download password
                            final Dialog d2 = new Dialog(getContext());
                            // popup_addtwo asks for the password that sealed the payload.
                            d2.setContentView(R.layout.popup_addtwo);

                            d2.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                            final TextView txtDownPass = d2.findViewById(R.id.txtDownPass);

                            Button cancel = d2.findViewById(R.id.btnCancel2);
                            Button addProfile = d2.findViewById(R.id.btnAdd2);

                            cancel.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    d2.dismiss();
                                }
                            });
                            addProfile.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    String enteredPass = txtDownPass.getText().toString();
                                    // An empty entry is refused before any decrypt is attempted.
                                    if(enteredPass.isEmpty()){
                                        AlertDialog.Builder builder = new AlertDialog.Builder(d2.getContext());
                                        builder.setTitle(R.string.alert)
                                                .setMessage(R.string.notEmpty)
                                                .show();
                                    }else{
                                        try{
                                            // A wrong password makes this throw, and the catch
                                            // below shows downPassError with the dialog still
                                            // open.
                                            String encData = Aes256.decrypt(parts[1],enteredPass);
                                            d2.dismiss();
                                            // A limit of -1 keeps trailing empty fields, so
                                            // indexes up to 15 exist whenever the payload has that
                                            // many delimiters, even if the last fields are empty.
                                            String[] encDataSplit = encData.split("\\(;auth;\\)",-1);

                                            // Constructor positions match the other flows: index
                                            // 11 logo, 0 name, 2 secret, 1 token id, 12 to 14
                                            // location, 5 time step, 4 length, 9 and 10 addresses,
                                            // 15 pass requirement.
                                            Profile profile = new Profile(encDataSplit[11],encDataSplit[0],encDataSplit[2],encDataSplit[1],"",encDataSplit[12],encDataSplit[13],encDataSplit[14],encDataSplit[5],encDataSplit[4],encDataSplit[9],encDataSplit[10],encDataSplit[15],"","","","","");
                                            // The offline profile takes its secret, token id and
                                            // length from indexes 7, 6 and 8, and copies the rest
                                            // from the online profile.
                                            Profile offlineProfile = new Profile(profile.LogoPath,profile.NameSurname,encDataSplit[7],encDataSplit[6],"",profile.LocationX,profile.LocationY,profile.LocationDistance,"0",encDataSplit[8],profile.NotifServiceAddress,profile.NotifServiceAddress2,profile.PassReq,"","","","","");

                                            // Index 9 is the endpoint for the status check and,
                                            // later, for marking the profile as downloaded.
                                            NotificationService.SetURL(encDataSplit[9]);

                                            // The credential for field 1 is decrypted with
                                            // ProfileId, and the request is an inner literal
                                            // encrypted with ProfileId, prefixed with "GDP" and
                                            // the delimiter, then encrypted again. True stops the
                                            // flow with profileAlreadyDownloaded.
                                            boolean alreadyDownloaded = NotificationService.GetProfileIsDown(Aes256.decrypt((String) NotificationService.CreateCredential(encDataSplit[1]),profile.ProfileId),Aes256.encrypt("GDP(;auth;)"+Aes256.encrypt("GET_PROFILE_IS_DOWN_PASS",profile.ProfileId),profile.ProfileId));

                                            if(alreadyDownloaded){
                                                AlertDialog.Builder builder = new AlertDialog.Builder(d2.getContext());
                                                builder.setTitle(R.string.alert)
                                                        .setMessage(R.string.profileAlreadyDownloaded)
                                                        .show();
                                            }else{
                                                // The allowed methods depend on the pass requirement
                                                // from index 15.
                                                List<String> allMiddlesMethodsString = Standarts.GetMethods(d2.getContext(),profile.PassReq);


                                                    // Built on the context of the password dialog, which
                                                    // was dismissed once decryption succeeded.
                                                    final Dialog d3 = new Dialog(d2.getContext());
                                                    d3.setContentView(R.layout.popup_addthree);

                                                    d3.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                                                    final TextView txtPassword = d3.findViewById(R.id.txtPassword);
                                                    final TextView txtProfileName = d3.findViewById(R.id.txtProfileName);

                                                    // The name field starts empty and is focused,
                                                    // because this flow asks the user to name the
                                                    // profile.
                                                    txtProfileName.requestFocus();

                                                    InputMethodManager imm = (InputMethodManager) d2.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                                                    final TextView txtRePassword = d3.findViewById(R.id.txtRePassword);
                                                    final Spinner cmbMethod = d3.findViewById(R.id.cmbMethods);

                                                    ArrayAdapter<String> stringArrayAdapter = new ArrayAdapter<String>(d3.getContext(),R.layout.support_simple_spinner_dropdown_item,allMiddlesMethodsString);
                                                    stringArrayAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
                                                    cmbMethod.setAdapter(stringArrayAdapter);

                                                    cmbMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                                        @Override
                                                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                                            // Passwordless and fingerprint disable the password
                                                            // fields; other choices enable them.
                                                            if(allMiddlesMethodsString.get(position).equals(ctx.getString(R.string.passwordless)) || allMiddlesMethodsString.get(position).equals(ctx.getString(R.string.fingerprint))){
                                                                txtPassword.setEnabled(false);
                                                                txtRePassword.setEnabled(false);
                                                            }else{
                                                                txtPassword.setEnabled(true);
                                                                txtRePassword.setEnabled(true);
                                                            }
                                                        }
                                                        @Override
                                                        public void onNothingSelected(AdapterView<?> parent) {

                                                        }
                                                    });

                                                    Button cancel = d3.findViewById(R.id.btnCancel3);
                                                    Button dProfile = d3.findViewById(R.id.btnAddThree);

                                                    cancel.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            d3.dismiss();
                                                        }
                                                    });
                                                    dProfile.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View view) {
                                                            // The method comes from the spinner position in the
                                                            // same list as the adapter.
                                                            String method = allMiddlesMethodsString.get(cmbMethod.getSelectedItemPosition());
                                                            String txtName = txtProfileName.getText().toString();

                                                            // An empty name shows profileNameNotEmpty, and
                                                            // nothing is stored.
                                                            if(txtName.isEmpty()){
                                                                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                                                                builder.setTitle(R.string.alert)
                                                                        .setMessage(R.string.profileNameNotEmpty)
                                                                        .show();
                                                            }else if(method.equals(ctx.getString(R.string.password))){
                                                                String password = txtPassword.getText().toString();
                                                                String repPassword = txtRePassword.getText().toString();

                                                                // Matching passwords go on to the length check. A
                                                                // mismatch shows profileNotDown.
                                                                if(password.equals(repPassword)){
                                                                    if(password.length() < 6){
                                                                        AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                                                                        builder.setTitle(R.string.alert)
                                                                                .setMessage(R.string.passLength)
                                                                                .show();
                                                                    }else{
                                                                        try{
                                                                            // The endpoint from index 9 is set before the
                                                                            // marking call.
                                                                            NotificationService.SetURL(encDataSplit[9]);

                                                                                // SetProfileIsDown sends a "SET" request built the
                                                                                // same way as the earlier check. Only a true result
                                                                                // lets the pair be stored.
                                                                                if(NotificationService.SetProfileIsDown(Aes256.decrypt((String) NotificationService.CreateCredential(encDataSplit[1]),profile.ProfileId),Aes256.encrypt("SET(;auth;)"+Aes256.encrypt("SET_PROFILE_IS_DOWN_PASS",profile.ProfileId),profile.ProfileId))){
                                                                                DBHelper db = new DBHelper(view.getContext());
                                                                                profile.ProfileName = txtName;
                                                                                profile.ProfilePass = password;
                                                                                // The password branch always uses auth type "1" and
                                                                                // the typed password for both rows.
                                                                                profile.AuthType = "1";
                                                                                offlineProfile.ProfileName = txtName+"|Offline";
                                                                                offlineProfile.ProfilePass = password;
                                                                                offlineProfile.AuthType = "1";
                                                                                profile.ProfileCrypto(Profile.P_Type.Encrypt,Standarts.StandartPass);
                                                                                offlineProfile.ProfileCrypto(Profile.P_Type.Encrypt,Standarts.StandartPass);
                                                                                // The offline row is inserted before the online one,
                                                                                // and both have already been encrypted with the
                                                                                // standard key.
                                                                                db.AddProfile(offlineProfile);
                                                                                db.AddProfile(profile);
                                                                                navView.setSelectedItemId(R.id.navigation_pList);
                                                                                d3.dismiss();
                                                                                SendToken();
                                                                                // Field 16 is used for registration only when it
                                                                                // exists and is not empty.
                                                                                if(encDataSplit.length > 16 && !encDataSplit[16].isEmpty()){
                                                                                    firstRegister(profile.ProfileId,encDataSplit[16],profile.NotifServiceAddress,profile.AppCode);
                                                                                }
                                                                            }else{
                                                                                AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                                                                                builder.setTitle(R.string.alert)
                                                                                        .setMessage(R.string.profileNotDown)
                                                                                        .show();
                                                                            }
                                                                        }catch (Exception e){
                                                                            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                                                                            builder.setTitle(R.string.alert)
                                                                                    .setMessage(R.string.profileNotDown)
                                                                                    .show();
                                                                        }
                                                                    }
                                                                }else{
                                                                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                                                                    builder.setTitle(R.string.alert)
                                                                            .setMessage(R.string.profileNotDown)
                                                                            .show();
                                                                }
                                                            }else{
                                                                // For passwordless and fingerprint the standard key
                                                                // is the profile password of both rows.
                                                                try{
                                                                    NotificationService.SetURL(encDataSplit[9]);

                                                                        if(NotificationService.SetProfileIsDown(Aes256.decrypt((String) NotificationService.CreateCredential(encDataSplit[1]),profile.ProfileId),Aes256.encrypt("SET(;auth;)"+Aes256.encrypt("SET_PROFILE_IS_DOWN_PASS",profile.ProfileId),profile.ProfileId))){
                                                                            DBHelper db = new DBHelper(view.getContext());
                                                                            profile.ProfileName = txtName;
                                                                            profile.ProfilePass = Standarts.StandartPass;
                                                                            offlineProfile.ProfileName = txtName+"|Offline";
                                                                            offlineProfile.ProfilePass = Standarts.StandartPass;
                                                                            // The code is set on the online profile only, then
                                                                            // copied to the offline one, so the pair always has
                                                                            // matching auth types.
                                                                            if(method.equals(ctx.getString(R.string.passwordless))){
                                                                                profile.AuthType = "0";
                                                                            }
                                                                            else if(method.equals(ctx.getString(R.string.fingerprint))){
                                                                                profile.AuthType = "2";
                                                                            }
                                                                            else{
                                                                                profile.AuthType = "1";
                                                                            }
                                                                            offlineProfile.AuthType = profile.AuthType;
                                                                            offlineProfile.ProfileCrypto(Profile.P_Type.Encrypt,Standarts.StandartPass);
                                                                            // The offline row is encrypted and inserted before
                                                                            // the online row is.
                                                                            db.AddProfile(offlineProfile);
                                                                            profile.ProfileCrypto(Profile.P_Type.Encrypt,Standarts.StandartPass);
                                                                            db.AddProfile(profile);
                                                                            navView.setSelectedItemId(R.id.navigation_pList);
                                                                            d3.dismiss();
                                                                            SendToken();
                                                                            if(encDataSplit.length > 16 && !encDataSplit[16].isEmpty()){
                                                                                firstRegister(profile.ProfileId,encDataSplit[16],profile.NotifServiceAddress,profile.AppCode);
                                                                            }
                                                                        }else{
                                                                            AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                                                                            builder.setTitle(R.string.alert)
                                                                                    .setMessage(R.string.profileNotDown)
                                                                                    .show();
                                                                        }

                                                                }catch (Exception e){
                                                                    AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
                                                                    builder.setTitle(R.string.alert)
                                                                            .setMessage(R.string.profileNotDown)
                                                                            .show();
                                                                }
                                                            }
                                                        }
                                                    });

                                                    // Shown only after the already-downloaded check has
                                                    // returned false.
                                                    d3.show();
                                            }
                                        }catch (Exception exd){
                                            AlertDialog.Builder builder = new AlertDialog.Builder(d2.getContext());
                                            builder.setTitle(R.string.alert)
                                                    .setMessage(R.string.downPassError)
                                                    .show();
                                        }
                                    }
                                }

                            });

                            d2.show();
                        }

                        // Adds a Notification extra of "SendToken" to the result intent. It runs
                        // as soon as the direct path or the password dialog has been set up,
                        // before the user answers any dialog.
                        data.putExtra("Notification","SendToken");
                    }else if(parts[0].equals("TaldeMex.Cloud")){

                    }else{
                        // Any other prefix gets a fixed alert with a hard-coded title and message.
                        final AlertDialog alertDialog = new AlertDialog.Builder(getContext()).create();
                        alertDialog.setTitle("Uyarı!");
                        alertDialog.setMessage("Geçersiz QR kod!");

                        alertDialog.show();
                    }
                }}
        }
    }

    /**
     * Starts FIDO2 registration for a stored profile. It asks the server for creation options,
     * builds PublicKeyCredentialCreationOptions from the JSON, stores the context MainActivity
     * needs for the result, and launches the platform registration intent. Any exception is caught
     * and logged under the "Fido" tag.
     */
    public void firstRegister(String tempProfileID,final String profileRp,String serviceAddress,String tempAppCode)
    {

        try
        {
            // Only scheme, host and port are kept from the service address. java.net.URL reports
            // -1 for a missing port.
            URL serviceAddr = new URL(serviceAddress);
            String protocol = serviceAddr.getProtocol();
            String ip = serviceAddr.getHost();
            int port = serviceAddr.getPort();

            String url = port == -1 ? String.format("%s://%s",protocol,ip) : String.format("%s://%s:%d",protocol,ip,port);

            // The FIDO2 endpoint is set to the base address before RegisterFirst is called, since
            // RegisterFirst takes no address argument.
            Fido2Service.SetURL(url);

            // The server is sent the profile id, the literals "2" and "0" and the relying party
            // value, and it returns creation options as a JSON string.
            String option = Fido2Service.RegisterFirst(tempProfileID,"2","0",profileRp);

            // A response that is not valid JSON throws here, and the outer catch only logs it.
            JSONObject creationOptions = new JSONObject(option);

            // The challenge is a required field; a missing key throws JSONException and the
            // registration stops.
            String newChallengeString = creationOptions.getString("challenge");
            String fServiceAddress = "";
            // serviceAddress is optional; when it is missing, the empty string stays and is copied
            // to MainActivity.
            try{
                fServiceAddress = creationOptions.getString("serviceAddress");
            }catch (Exception em){

            }
            // rp.id, rp.name, user.name and user.id are required. Any one missing ends the method
            // in the catch.
            String fRP = creationOptions.getJSONObject("rp").getString("id");
            String rpName = creationOptions.getJSONObject("rp").getString("name");
            String userName = creationOptions.getJSONObject("user").getString("name");
            String userId = creationOptions.getJSONObject("user").getString("id");

            String authType = "";
            // The authenticator attachment is read only when both the selection object and its
            // attachment key exist; otherwise authType stays empty.
            if(creationOptions.has("authenticatorSelection") && creationOptions.getJSONObject("authenticatorSelection").has("authenticatorAttachment")){
                authType = creationOptions.getJSONObject("authenticatorSelection").getString("authenticatorAttachment");
            }

            // attestation is required. The values "direct", "indirect" and "none" map to the
            // matching enum, and any other string keeps the NONE default.
            String Conveyance = creationOptions.getString("attestation");

            AttestationConveyancePreference conveyancePreference= AttestationConveyancePreference.NONE;


            if(Conveyance.equals("direct")){

                conveyancePreference = AttestationConveyancePreference.DIRECT;

            }else if(Conveyance.equals("indirect")){

                conveyancePreference = AttestationConveyancePreference.INDIRECT;

            }else if(Conveyance.equals("none")){

                conveyancePreference = AttestationConveyancePreference.NONE;
            }



            // Only ES256 is offered as a credential algorithm, whatever the server's options list.
            ArrayList<PublicKeyCredentialParameters> pubKeyCredParams = new ArrayList<>();
            pubKeyCredParams.add(new PublicKeyCredentialParameters(
                    PublicKeyCredentialType.PUBLIC_KEY.toString(),
                    EC2Algorithm.ES256.getAlgoValue()));

            // The user handle is the bytes of the user id string. The challenge is decoded from
            // URL-safe Base64 with the bundled Base64 class.
            PublicKeyCredentialCreationOptions.Builder builder = new PublicKeyCredentialCreationOptions.Builder()
                    .setAttestationConveyancePreference(conveyancePreference)
                    .setRp(new PublicKeyCredentialRpEntity(fRP, rpName, null))
                    .setUser(new PublicKeyCredentialUserEntity(
                            userId.getBytes(), userId, null, userName))
                    .setChallenge(Base64.decode(newChallengeString,Base64.URL_SAFE))
                    .setParameters((pubKeyCredParams));

            // Any attachment requested by the server is registered as a platform authenticator
            if(!authType.equals("")){
                // The builder is added only when the server asked for some attachment.
                AuthenticatorSelectionCriteria.Builder authenticationBuilder = new AuthenticatorSelectionCriteria.Builder();
                authenticationBuilder.setAttachment(Attachment.fromString("platform"));

                builder.setAuthenticatorSelection(authenticationBuilder.build());

            }

            // The credential endpoint is the base URL plus "/makeCredential", saved in a static
            // field of MainActivity.
            MainActivity.registerURL = url+"/makeCredential";

            // The relying party, service address, profile id and app code are also kept in static
            // MainActivity fields. The result goes to the activity, which has no other link to
            // this call.
            MainActivity.tempRP = fRP;
            MainActivity.fServiceAddress = fServiceAddress;
            MainActivity.tempProfileID = tempProfileID;
            MainActivity.tempAppCode = tempAppCode;

            // The FIDO2 client is bound to the host activity. Only a success listener is attached,
            // so if the task fails nothing happens here.
            Fido.getFido2ApiClient(tempActivity)
                    .getRegisterPendingIntent(builder.build())
                    .addOnSuccessListener(new OnSuccessListener() {
                        @Override
                        public void onSuccess(Object o) {
                            // The result is cast to PendingIntent only when it is not null.
                            if (o != null) {
                                PendingIntent fidoPendingIntent =  (PendingIntent) o;
                                try {
                                    // The activity, not the fragment, starts the intent sender, so
                                    // REQUEST_CODE_REGISTER comes back in the activity's
                                    // onActivityResult.
                                    tempActivity.startIntentSenderForResult(fidoPendingIntent.getIntentSender(),
                                            REQUEST_CODE_REGISTER, null, 0, 0, 0);
                                } catch (IntentSender.SendIntentException e) {
                                    // A failure to send the intent is printed as a stack trace,
                                    // and registration ends there.
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
        }
        catch (Exception e)
        {
            // Every failure in the setup, from URL parsing and the service call to JSON reading
            // and the builder, ends here and is only logged.
            Log.e("Fido",e.getMessage());
        }
    }
}
