/*
 * Shows a profile's settings list, which holds one delete entry. Tapping it asks for confirmation
 * and then deletes the profile that ProfileActivity holds, together with its stored data.
 * Afterwards it returns to MainActivity and finishes the host activity.
 */
package com.taldemex.op.ui.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.taldemex.op.MainActivity;
import com.taldemex.op.ProfileActivity;
import com.taldemex.op.R;
import com.taldemex.op.adapters.SettingListAdapter;
import com.taldemex.op.model.SettingListModel;

import database.DBHelper;
import database.models.Profile;

import java.util.ArrayList;
import java.util.List;

public class SettingFragment extends Fragment {

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((ProfileActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The layout's root view is the ListView itself, so the inflated view is used and returned
        // directly.
        ListView listView = (ListView) inflater.inflate(R.layout.fragment_setting, container, false);
        List<SettingListModel> settings = new ArrayList<>();
        // The key "DeleteProfile" tags the entry, and the label is what the user sees.
        settings.add(new SettingListModel(R.drawable.ic_delete, "DeleteProfile", getString(R.string.deleteProfile)));
        listView.setAdapter(new SettingListAdapter(getContext(), settings));
        // With a single entry, any tap opens the delete confirmation.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Cancel has no listener, so only the positive button deletes.
                new AlertDialog.Builder(getContext()).setTitle(R.string.deleteProfile).setMessage(R.string.deleteProfileConfirm)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                DeleteProfile();
                            }
                        }).show();
            }
        });
        return listView;
    }

    /**
     * Removes the open profile, its "|Offline" copy and what is stored under its id, then reopens
     * MainActivity (clearing this screen) so the profile list is loaded again without it.
     */
    private void DeleteProfile() {
        Profile profile = ((ProfileActivity) getActivity()).profile;
        DBHelper db = new DBHelper(getContext());
        // Dependent records keyed by ProfileId are removed before the profile rows themselves.
        db.DeleteComputers(profile.ProfileId);
        db.DeleteFavs(profile.ProfileId);
        db.DeleteAllSite(profile.ProfileId);
        // Sites may also be stored under the DownID, so those are cleared too when it is set.
        if (!TextUtils.isEmpty(profile.DownID)) db.DeleteAllSite(profile.DownID);
        db.DeletePhoneInformation(profile.ProfileId);
        // The offline copy is a separate profile named with the "|Offline" suffix, and both are
        // deleted by name.
        db.DeleteProfile(profile.ProfileName + "|Offline");
        db.DeleteProfile(profile.ProfileName);
        // CLEAR_TOP brings back an existing MainActivity instead of stacking a new one on these
        // screens.
        startActivity(new Intent(getActivity(), MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        // Closes ProfileActivity so back does not return to the deleted profile.
        getActivity().finish();
    }
}
