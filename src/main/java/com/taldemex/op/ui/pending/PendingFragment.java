/*
 * Shows pending notifications from the local database and keeps the bottom navigation badge on the
 * pending tab matched to their count. PendingViewModel loads the list after removing stale
 * entries. Each emission shows either the empty text or a NotListAdapter and refreshes the badge.
 * Tapping a row looks up the stored notification and its profile and, unless
 * MainActivity.isActiveNot is set, broadcasts the app's notification action. The host must be a
 * MainActivity.
 */
package com.taldemex.op.ui.pending;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.taldemex.op.MainActivity;
import com.taldemex.op.R;
import com.taldemex.op.adapters.NotListAdapter;
import com.taldemex.op.model.NotificationListModel;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import database.DBHelper;
import database.models.Notification;
import database.models.Profile;

import java.util.List;

public class PendingFragment extends Fragment {


    private PendingViewModel pendingViewModel;
    public Activity tempActivity;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        pendingViewModel =
                new ViewModelProvider(this).get(PendingViewModel.class);

        // This is stored before UpdateBadge runs, because UpdateBadge finds the navigation view
        // through this activity.
        tempActivity = ((MainActivity) getActivity());

        DBHelper db = new DBHelper(getContext());
        pendingViewModel.SetDB(db);

        View root = inflater.inflate(R.layout.fragment_pnot, container, false);
        ListView lstNotList = root.findViewById(R.id.lstNotList);
        final TextView txtNotListEmpty = root.findViewById(R.id.txtNotListEmpty);

        // Shows the stored count before the ViewModel's first load, which may delete stale rows.
        // The observer below refreshes it afterwards.
        UpdateBadge();

        // The ViewModel keeps the context only from its first call.
        pendingViewModel.getNotifications(getContext()).observe(getViewLifecycleOwner(), new Observer<List<NotificationListModel>>() {
            @Override
            public void onChanged(@Nullable List<NotificationListModel> notList) {
                if (notList.size() == 0) {
                    txtNotListEmpty.setVisibility(View.VISIBLE);
                    UpdateBadge();
                } else {
                    NotListAdapter notAdapter = new NotListAdapter(getContext(), notList);
                    UpdateBadge();
                    lstNotList.setAdapter(notAdapter);
                }
            }
        });

        lstNotList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                List<NotificationListModel> list;
                NotificationListModel model;

                // This reads the cached list, so position indexes the same rows the adapter shows.
                list = pendingViewModel.getNotifications(getContext()).getValue();
                model = list.get(position);

                // The row keeps only its RefCode, so the full notification and its profile name
                // are read again from the database.
                Notification not = db.getNotification(model.RefCode);
                Profile prof = db.getProfileByName(not.ProfileName);
                // While this flag is set, taps do nothing.
                if (!MainActivity.isActiveNot) {
                    Intent new_intent = new Intent();
                    new_intent.setAction("com.epsilon.droid.taldemex");
                    new_intent.putExtra("Notification", "Notification");
                    new_intent.putExtra("ProfileID", prof.ProfileId);
                    // This is set before the broadcast so the receiver can read the tapped
                    // notification from MainActivity.
                    MainActivity.notModel = not;
                    tempActivity.sendBroadcast(new_intent);
                }
            }
        });
        return root;
    }

    /**
     * Opens a new DBHelper on each call and counts the notifications. A count of 3 sets the
     * pending tab's badge to 3, while a count of 0 removes the badge instead of showing zero.
     */
    public void UpdateBadge(){
        BottomNavigationView navView=tempActivity.findViewById(R.id.nav_view);
        DBHelper db = new DBHelper(getContext());
        int notCount = db.getNotificationCount();
        if(notCount!=0){
            navView.getOrCreateBadge(R.id.navigation_pNot).setNumber(notCount);
        }else{
            navView.removeBadge(R.id.navigation_pNot);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        pendingViewModel =
                new ViewModelProvider(this).get(PendingViewModel.class);
        ((TextView) ((MainActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tbTitle))
                .setText(R.string.title_pNotification);
    }

}
