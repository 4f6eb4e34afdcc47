/*
 * Holds one profile's computers as LiveData of ComputersListModel rows, read once from DBHelper.
 * The helper has to be set through setDbHelper before the first getComputers call, which triggers
 * the load.
 */
package com.taldemex.op.ui.computers;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.taldemex.op.Helper.Standarts;
import com.taldemex.op.model.ComputersListModel;

import database.DBHelper;
import database.models.Computers;

import java.util.ArrayList;
import java.util.List;

public class ComputersViewModel extends ViewModel {

    private MutableLiveData<List<ComputersListModel>> comps;
    private DBHelper dbHelper;

    /**
     * Creates and fills the LiveData only on the first call; later calls return the cached list
     * and ignore their arguments.
     */
    public MutableLiveData<List<ComputersListModel>> getComputers(String pID, String pName) {
        if (comps == null) {
            comps = new MutableLiveData<List<ComputersListModel>>();
            loadCompList(pID, pName);
        }
        return comps;
    }

    public void setDbHelper(DBHelper db){
        this.dbHelper = db;
    }

    private void loadCompList(String profileID, String profileName){
        List<ComputersListModel> cList = new ArrayList<>();
        // Throws NullPointerException if setDbHelper was not called first; the row list is empty
        // when the profile has no stored computers.
        List<Computers> compListDB = dbHelper.GetComputerList(profileID, Standarts.StandartPass);

        for(int i = 0; i < compListDB.size(); i++){
            Computers c = compListDB.get(i);
            // The profile name is not stored per computer, so the same pName is copied into every
            // row.
            cList.add(new ComputersListModel(c.GivenName, c.ComputerName, c.ComputerID, c.ProfileID, c.OS, profileName));
        }

        // setValue must run on the main thread, which holds here because the fragment calls
        // getComputers from onCreateView.
        comps.setValue(cList);
    }

}
