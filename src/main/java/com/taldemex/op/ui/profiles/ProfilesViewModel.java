/*
 * Holds the profile list for ProfilesFragment as LiveData filled once from the local database. The
 * fragment must call setDbHelper before the first getProfiles call, since that call triggers the
 * load.
 */
package com.taldemex.op.ui.profiles;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.taldemex.op.model.ProfileListModel;

import database.DBHelper;

import java.util.ArrayList;
import java.util.List;

public class ProfilesViewModel extends ViewModel {

    private DBHelper dbHelper;
    private MutableLiveData<String> mText;
    private MutableLiveData<List<ProfileListModel>> profiles;

    public LiveData<String> getText() {
        return mText;
    }

    /**
     * The first call creates the LiveData and fills it at once; later calls return it unchanged,
     * so new rows need a fresh ViewModel.
     */
    public MutableLiveData<List<ProfileListModel>> getProfiles() {
        if (profiles == null) {
            profiles = new MutableLiveData<>();
            // Load the data from local DB;
            loadProfileList();
        }

        return profiles;
    }

    public void setDbHelper(DBHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * Entries whose name contains "|Offline" are hidden; the fragment reaches them by adding that
     * suffix.
     */
    private void loadProfileList() {
        // Each kept row gives a ProfileListModel of ProfileName and ProfileId, in cursor order; an
        // empty cursor yields an empty list, and the cursor is closed after the loop.
        Cursor cr= dbHelper.getProfileList();
        List<ProfileListModel> list = new ArrayList<>();
        if (cr.moveToNext()){
            do {
                if(!cr.getString(cr.getColumnIndex("ProfileName")).contains("|Offline")){
                    list.add(new ProfileListModel(
                            cr.getString(cr.getColumnIndex("ProfileName")),
                            cr.getString(cr.getColumnIndex("ProfileId"))));
                }
            } while (cr.moveToNext());
        }
        cr.close();
        profiles.setValue(list);
    }
}
