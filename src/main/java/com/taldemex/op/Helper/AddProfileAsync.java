/*
 * Registers a scanned profile with its server on a background thread and, once the server accepts
 * it, stores the online profile and its offline twin in the local database, then refreshes the
 * profile list on screen. The caller passes the payload, an authentication type and a password to
 * execute. doInBackground takes the server address and authentication data from the payload and
 * sends them through NotificationService.SetDownloaded. It writes the two profiles only when that
 * call returns true. onPostExecute reacts to the returned string: "END" when stored, null for a
 * refusal, "" for any exception.
 */
package com.taldemex.op.Helper;

import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.AsyncTask;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taldemex.op.MainActivity;
import com.taldemex.op.R;
import com.taldemex.op.Services.NotificationService;
import com.taldemex.op.adapters.ProfileListAdapter;
import com.taldemex.op.model.ProfileListModel;
import com.taldemex.op.security.Aes256;

import database.DBHelper;
import database.models.Profile;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AddProfileAsync extends AsyncTask<String, Void, String>
{
    /**
     * Held weakly so the task does not keep a closed activity alive; onPostExecute checks get()
     * for null before touching any view.
     */
    private WeakReference<MainActivity> mainActivityWeakReference;
    /**
     * Online and offline profiles built by the caller; name, password and auth type are changed in
     * place here before both are stored.
     */
    private Profile _profile,_offProfile;
    /**
     * Optional popup that started the add: dismissed on success, and when present a null result
     * also raises an alert.
     */
    private Dialog _dialog;
    private List<ProfileListModel> profiles;
    private String data;

    public AddProfileAsync(MainActivity activity, Profile profile, Profile offProfile, Dialog dialog) {
        mainActivityWeakReference = new WeakReference<>(activity);
        _profile = profile;
        _offProfile = offProfile;
        _dialog = dialog;
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            data = strings[0];
            // The payload is cut at "(;auth;)", encoded pipes are restored and the piece after the
            // first pipe is decrypted, so for A(;auth;)B%7CC the text B|C is formed and C
            // decrypted. The result is split on "(;auth;)" again: segment 0 is the authentication
            // data, re-encrypted alone below, and segment 1 the server URL. A missing segment
            // throws and ends in the catch that returns "".
            String decrypt = Aes256.decrypt(data.split("\\(;auth;\\)")[1].replace("%7C", "|").split("\\|")[1], Standarts.StandartPass);
            String Auth = decrypt.split("\\(;auth;\\)")[0];

            Auth = Aes256.encrypt(Auth, Standarts.StandartPass);

            String type = strings[1];
            boolean resultProfile = false;
            if (type == "Finger") {
                String ServerURL = decrypt.split("\\(;auth;\\)")[1];
                NotificationService.SetURL(ServerURL);
                resultProfile = NotificationService.SetDownloaded(Auth);
                if (resultProfile)
                {
                    DBHelper db = new DBHelper(mainActivityWeakReference.get());

                // Fingerprint profiles store the fixed key as password with auth type "2"; the
                // password branch stores the typed password with "1", and the last branch, reached
                // by "Passwordless", uses "0".
                _profile.ProfilePass = Standarts.StandartPass;

                // The "|Offline" suffix is the marker loadProfileList uses to keep the offline
                // twin out of the visible list.
                _offProfile.ProfileName = _profile.ProfileName + "|Offline";
                _offProfile.ProfilePass = Standarts.StandartPass;

                _profile.AuthType = "2";
                _offProfile.AuthType = "2";

                // Name, password and auth type are set before ProfileCrypto runs, so they are part
                // of the state it works on before saving.
                _offProfile.ProfileCrypto(Profile.P_Type.Encrypt, Standarts.StandartPass);
                _profile.ProfileCrypto(Profile.P_Type.Encrypt, Standarts.StandartPass);

                db.AddProfile(_profile);
                db.AddProfile(_offProfile);
                return "END";
                }
                else {
                    // A dialog cannot be shown from this background thread, so the alert is posted
                    // through runOnUiThread before the method falls through to return null.
                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mainActivityWeakReference.get());
                    dlgAlert.setTitle(R.string.alert);
                    dlgAlert.setMessage(R.string.profileNotDown);
                    mainActivityWeakReference.get().runOnUiThread(dlgAlert::show);
                }
            }
            else if (type == "Password")
            {
                String ServerURL = decrypt.split("\\(;auth;\\)")[1].toString();
                NotificationService.SetURL(ServerURL);
                resultProfile = NotificationService.SetDownloaded(Auth);

                if (resultProfile)
                {

                    DBHelper db = new DBHelper(mainActivityWeakReference.get());

                _profile.ProfilePass = strings[2];

                _offProfile.ProfileName = _profile.ProfileName + "|Offline";
                _offProfile.ProfilePass = strings[2];

                _profile.AuthType = "1";
                _offProfile.AuthType = "1";

                _offProfile.ProfileCrypto(Profile.P_Type.Encrypt, Standarts.StandartPass);
                _profile.ProfileCrypto(Profile.P_Type.Encrypt, Standarts.StandartPass);

                db.AddProfile(_profile);
                db.AddProfile(_offProfile);

                if (decrypt.split("\\(;auth;\\)").length > 16 && !decrypt.split("\\(;auth;\\)")[16].isEmpty())
                {
                }
                return "END";
                }
            }
            else {
                String ServerURL = decrypt.split("\\(;auth;\\)")[1];
                NotificationService.SetURL(ServerURL);
                resultProfile = NotificationService.SetDownloaded(Auth);

                if (resultProfile)
                {
                    DBHelper db = new DBHelper(mainActivityWeakReference.get());
                _profile.ProfilePass = strings[2];

                _offProfile.ProfileName = _profile.ProfileName + "|Offline";
                _offProfile.ProfilePass = strings[2];

                _profile.AuthType = "0";
                _offProfile.AuthType = "0";

                _offProfile.ProfileCrypto(Profile.P_Type.Encrypt, Standarts.StandartPass);
                _profile.ProfileCrypto(Profile.P_Type.Encrypt, Standarts.StandartPass);

                db.AddProfile(_profile);
                db.AddProfile(_offProfile);
                if (decrypt.split("\\(;auth;\\)").length > 16 && !decrypt.split("\\(;auth;\\)")[16].isEmpty())
                {
                }
                return "END";
                }
            }
            return null;
        }

        catch (Exception e) {
            return "";
        }
    }
    @Override
    protected void onPostExecute(String response)
    {
        if (mainActivityWeakReference.get() == null)
            return;
        if(response == "END") {
            if(_dialog != null)
            {
                _dialog.dismiss();
            }

            RecyclerView recyclerView = mainActivityWeakReference.get().findViewById(R.id.lstPList);
            // Must run before profiles is read on the next lines, because the field stays null
            // until this call assigns it.
            loadProfileList();

            if (!profiles.isEmpty())
                ((TextView) mainActivityWeakReference.get().findViewById(R.id.textView2)).setText(mainActivityWeakReference.get().getString(R.string.descProfileSelect));

            recyclerView.setAdapter(new ProfileListAdapter(profiles, mainActivityWeakReference.get(),mainActivityWeakReference.get()));
        }
        // "" is an error and null a refusal to mark the profile downloaded; the Finger branch
        // (no popup) has already shown its refusal
        else if (response != null || _dialog != null) {
            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(mainActivityWeakReference.get());
            dlgAlert.setTitle(R.string.alert);
            dlgAlert.setMessage(R.string.profileNotDown);
            dlgAlert.show();
        }
    }
    /**
     * Keeps only online profiles: a row named "Work|Offline" is skipped while "Work" becomes an
     * entry with its ProfileId. An empty table gives an empty list, and the cursor and database
     * are closed before the list is published to profiles.
     */
    private void loadProfileList() {
        DBHelper db = new DBHelper(mainActivityWeakReference.get());
        Cursor c = db.getProfileList();
        List<ProfileListModel> profileListModels = new ArrayList<>();
        if (c.moveToNext()) {
            do {
                if (!c.getString(c.getColumnIndex("ProfileName")).contains("|Offline"))
                    profileListModels.add(new ProfileListModel(c.getString(c.getColumnIndex("ProfileName")), c.getString(c.getColumnIndex("ProfileId"))));
            } while (c.moveToNext());
        }
        c.close();
        db.close();
        profiles = profileListModels;
    }
}
