/*
 * Builds the favourite-computer rows from the local database once and exposes them through
 * LiveData. setDbHelper must come before the first getFavComp, which loads synchronously through
 * that helper.
 */
package com.taldemex.op.ui.favComp;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.taldemex.op.model.FavCompListModel;

import database.DBHelper;
import database.models.FavoriteComputers;

import java.util.ArrayList;
import java.util.List;

public class FavCompViewModel extends ViewModel {

    private MutableLiveData<List<FavCompListModel>> comps;
    private DBHelper dbHelper;

    /**
     * Only the first call reads the database. Later calls return the same LiveData without
     * reloading, so database changes made later are not picked up here.
     */
    public MutableLiveData<List<FavCompListModel>> getFavComp() {
        if (comps == null) {
            comps = new MutableLiveData<List<FavCompListModel>>();
            loadCompList();
        }
        return comps;
    }

    public void setDbHelper(DBHelper dbHelper){
        this.dbHelper = dbHelper;
    }
    private void loadCompList(){
        List<FavoriteComputers> favComps = dbHelper.GetFavCompList();
        List<FavCompListModel> modelList = new ArrayList<FavCompListModel>();

        for (int i = 0; i < favComps.size(); i++) {
            FavoriteComputers comp = favComps.get(i);
            // Each row keeps the given name, OS, profile id and profile name of the stored
            // favourite.
            FavCompListModel compList=new FavCompListModel(comp.GivenName,comp.OS,comp.ProfileID,comp.ProfileName);
            modelList.add(compList);
        }
        comps.setValue(modelList);
    }
}
