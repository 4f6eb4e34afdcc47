/*
 * Downloads the profile described by a scanned payload and decides how it will be protected before
 * it is stored. doInBackground checks the payload's tag, decrypts the server address and
 * authentication data, fetches the online and offline profile from NotificationService and builds
 * two Profile objects in fields. onPostExecute reads the returned code: it reports an already
 * downloaded profile, hands fingerprint-capable profiles straight to AddProfileAsync, or opens a
 * popup where the user picks a method and password before AddProfileAsync is started. The fields
 * set in the background are read by onPostExecute and the popup handlers, which run afterwards.
 */
package com.taldemex.op.Helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.taldemex.op.MainActivity;
import com.taldemex.op.R;
import com.taldemex.op.Services.NotificationService;
import com.taldemex.op.model.ProfileDownModel;
import com.taldemex.op.security.Aes256;

import database.models.Profile;

import java.lang.ref.WeakReference;
import java.util.List;

import org.ksoap2.serialization.SoapObject;

public class GetToken extends AsyncTask<String, Void, String>
{
    private WeakReference<MainActivity> mainActivityWeakReference;
    private Profile _profile;
    private Profile _offProfile;
    /**
     * The raw payload, kept so it can be handed to AddProfileAsync, which parses it again on its
     * own.
     */
    private String data;

    public GetToken(MainActivity activity) {
        mainActivityWeakReference = new WeakReference<>(activity);
    }

    @Override
    protected String doInBackground(String... strings)
    {
        String[] info;
        try {
            data = strings[0];
            // The piece after the first "(;auth;)" is split on pipes once encoded pipes are
            // restored, so A(;auth;)TAG%7CC yields TAG and C. A different tag or a payload too
            // short to index returns null, and onPostExecute does nothing for null.
            info = data.split("\\(;auth;\\)")[1].replace("%7C", "|").split("\\|");
            if (!info[0].equals("TaldeMex")) {
                return  null;
            }
        } catch (Exception e) {
            return  null;
        }

        try {
            // Decrypted segment 0 is the authentication data, re-encrypted alone for both
            // requests, segment 1 the server URL, and segments 0 and 2 are also copied into the
            // new profiles.
            String[] information = Aes256.decrypt(info[1], Standarts.StandartPass).split("\\(;auth;\\)");
            String authInform = Aes256.encrypt(information[0], Standarts.StandartPass);

            NotificationService.SetURL(information[1]);
            SoapObject soap = (SoapObject) NotificationService.GetProfile(authInform);

            if (soap != null) {
                ProfileDownModel profileData = new ProfileDownModel(soap);

                // The "ERR:00" code stops the download here; onPostExecute reports it as a profile
                // that is already downloaded.
                if (profileData.ErrorCode != null)
                    if (profileData.ErrorCode.equals("ERR:00"))
                        return  "ERR:00";

                profileData.DecryptProfile();
                // The static service address is set again so the offline request goes to the same
                // server as the first one.
                NotificationService.SetURL(information[1]);
                SoapObject soap2 = (SoapObject) NotificationService.GetOfflineProfile(authInform);
                ProfileDownModel offProfileData2 = new ProfileDownModel(soap2);
                offProfileData2.DecryptProfile();

                // Empty strings fill the fields the server response and payload do not supply.
                _profile = new Profile(profileData.LogoPath, information[2], profileData.SecretKey, profileData.TokenID, "", "", "", "", profileData.TimeStep, profileData.Length,
                        information[1], information[1], profileData.PassReq, profileData.OffTokenID, "", "", profileData.AppCode, information[0], profileData.Unlock, profileData.ChangePass);
                // For the "MBLH" type the time step holds the counter with a leading minus, so a
                // counter of 12 is stored as "-12".
                if (profileData.OTPType.equals("MBLH"))
                    _profile.TimeStep = "-" + profileData.Counter;

                // The offline twin copies logo, name, location, service addresses and password
                // rule from the online profile, but takes key, token, length and app code from the
                // offline response and uses a time step of "0".
                _offProfile = new Profile(_profile.LogoPath, _profile.NameSurname, offProfileData2.SecretKey, offProfileData2.TokenID, "", _profile.LocationX, _profile.LocationY, _profile.LocationDistance,
                        "0", offProfileData2.Length, _profile.NotifServiceAddress, _profile.NotifServiceAddress2, _profile.PassReq, "", "", "", offProfileData2.AppCode, information[0]);

                // If the methods allowed by the profile's password rule include the fingerprint
                // label, no popup is needed; otherwise the user has to choose.
                List<String> methods = Standarts.GetMethods(mainActivityWeakReference.get(), _profile.PassReq);
                if (methods.contains(mainActivityWeakReference.get().getString(R.string.fingerprint))) {
                    return  "Finger";
                } else {
                    return  "NotMethod";
                }
            } else {
                // A null response from the profile request is reported as a connection problem on
                // the UI thread, and the method then returns null.
                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mainActivityWeakReference.get());
                dlgAlert.setTitle(R.string.alert);
                dlgAlert.setMessage(R.string.internetError);
                mainActivityWeakReference.get().runOnUiThread(dlgAlert::show);
            }
        } catch (Exception ex) { return  null; }
        return  null;
    }
    @Override
    protected void onPostExecute(String response)
    {
        if (response == "ERR:00") {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mainActivityWeakReference.get());
            dlgAlert.setTitle(R.string.alert);
            dlgAlert.setMessage(R.string.profileAlreadyDownloaded);
            dlgAlert.show();
        }
        else if (response == "Finger") {
            // Fingerprint profiles skip the popup: no dialog and an empty password go to
            // AddProfileAsync's fingerprint branch.
            new AddProfileAsync(mainActivityWeakReference.get(),_profile, _offProfile, null).execute(data,"Finger","");
        }
        else if (response == "NotMethod") {
            try {
                String decryptLogin = Aes256.decrypt(data.split("\\(;auth;\\)")[1].replace("%7C", "|").split("\\|")[1], Standarts.StandartPass);
                decryptLogin = decryptLogin.split("\\(;auth;\\)")[0];
                decryptLogin = Aes256.encrypt(decryptLogin, Standarts.StandartPass);
                final List<String> methods = Standarts.GetMethods(mainActivityWeakReference.get(), _profile.PassReq);

                Dialog dialog = new Dialog(mainActivityWeakReference.get());
                dialog.setContentView(R.layout.popup_addthree);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
                TextView password = dialog.findViewById(R.id.txtPassword), txtName = dialog.findViewById(R.id.txtProfileName);
                // Only the part of the name before any "(;auth;)" is shown, and the field is
                // locked so it cannot be edited.
                txtName.setText(_profile.ProfileName.split("\\(;auth;\\)")[0]);
                txtName.setEnabled(false);
                password.requestFocus();
                InputMethodManager inputMethodManager = (InputMethodManager) mainActivityWeakReference.get().getSystemService(Activity.INPUT_METHOD_SERVICE);
                // Forces the soft keyboard open so the password field focused above can be typed
                // into at once.
                inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                final TextView rePassword = dialog.findViewById(R.id.txtRePassword);
                final Spinner cmbMethod = dialog.findViewById(R.id.cmbMethods);
                cmbMethod.setVisibility(View.VISIBLE);
                ArrayAdapter<String> adapter = new ArrayAdapter<>(mainActivityWeakReference.get(), R.layout.support_simple_spinner_dropdown_item, methods);
                adapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
                cmbMethod.setAdapter(adapter);
                cmbMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        // Password fields are disabled for passwordless and fingerprint choices,
                        // which take no typed password.
                        if (methods.get(i).equals(mainActivityWeakReference.get().getString(R.string.passwordless)) || methods.get(i).equals(mainActivityWeakReference.get().getString(R.string.fingerprint))) {
                            password.setEnabled(false);
                            rePassword.setEnabled(false);
                        } else {
                            password.setEnabled(true);
                            rePassword.setEnabled(true);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {

                    }
                });

                Button btnGiveUp = dialog.findViewById(R.id.btnCancel3);
                Button btnAdd = dialog.findViewById(R.id.btnAddThree);
                btnGiveUp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                    }
                });

                btnAdd.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final String selectedItem = methods.get(cmbMethod.getSelectedItemPosition());
                        // An empty profile name is reported with the already downloaded message
                        // and no add is started.
                        if (_profile.ProfileName.isEmpty()) {
                            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(view.getContext());
                            dlgAlert.setTitle(R.string.alert);
                            dlgAlert.setMessage(R.string.profileAlreadyDownloaded);
                            dlgAlert.show();
                        } else if (selectedItem.equals(mainActivityWeakReference.get().getString(R.string.password))) {

                            String pass = password.getText().toString();
                            String rePass = rePassword.getText().toString();

                            // Empty fields are reported before a mismatch: "" and "x" show the
                            // not-empty message, while "ab" and "ac" show the not-equal one.
                            if (pass.isEmpty() || rePass.isEmpty() || !pass.equals(rePass)) {
                                AlertDialog.Builder dlgAlert = new AlertDialog.Builder(view.getContext());
                                dlgAlert.setTitle(R.string.alert);
                                dlgAlert.setMessage(pass.isEmpty() || rePass.isEmpty() ? R.string.passNotEmpty : R.string.passNotEqual);
                                dlgAlert.show();
                            } else {
                                // The popup is passed along so AddProfileAsync can dismiss it on
                                // success and alert when the server refuses.
                                new AddProfileAsync(mainActivityWeakReference.get(),_profile, _offProfile,dialog).execute(data,"Password",pass);
                            }

                        } else {
                            // Any other choice is sent as "Passwordless" with an empty password,
                            // which AddProfileAsync handles in its last branch with auth type "0".
                            new AddProfileAsync(mainActivityWeakReference.get(),_profile, _offProfile,dialog).execute(data,"Passwordless","");
                        }
                    }
                });

                dialog.show();
            } catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
    }

}
