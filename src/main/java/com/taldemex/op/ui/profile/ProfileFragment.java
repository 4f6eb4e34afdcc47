package com.taldemex.op.ui.profile;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.taldemex.op.ProfileActivity;
import com.taldemex.op.R;
import com.taldemex.op.adapters.SitesListAdapter;
import com.taldemex.op.model.SiteListModel;

import database.DBHelper;
import database.models.Profile;
import database.models.Sites;

import java.util.ArrayList;
import java.util.List;

public class ProfileFragment extends Fragment {

    private Profile profile;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((ProfileActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        return inflater.inflate(R.layout.fragment_profile, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Read here, not in onCreateView: as the start destination this view can be built while
        // ProfileActivity is still in setContentView, before it sets profile.
        profile = ((ProfileActivity) getActivity()).profile;
        ListView listView = getView().findViewById(R.id.lstSites);
        TextView emptyText = getView().findViewById(R.id.txtSitesEmpty);
        List<SiteListModel> sites = new ArrayList<>();
        // a FIDO2 registration after a plain QR stores the site under the DownID, otherwise under the ProfileId
        DBHelper db = new DBHelper(getContext());
        // A site may sit under either id, so both are read. An empty or null id is skipped.
        for (String id : new String[]{profile.ProfileId, profile.DownID})
            if (!TextUtils.isEmpty(id))
                for (Sites site : db.GetSitesList(id))
                    sites.add(new SiteListModel(site.SiteName, site.SiteAddress));
        // The empty text is only ever shown here, never hidden, since the view is built anew each
        // time.
        if (sites.size() == 0)
            emptyText.setVisibility(View.VISIBLE);
        listView.setAdapter(new SitesListAdapter(getContext(), sites));
    }
}
