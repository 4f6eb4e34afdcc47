/*
 * Shows the expired-device list for the profile held by the hosting ProfileActivity. On view
 * creation it takes that profile and asks DevicesViewModel for its device LiveData. On each
 * emission it installs a new single-column grid adapter on the RecyclerView. The host must be a
 * ProfileActivity, because every getActivity() result is cast to it.
 */
package com.taldemex.op.ui.devices;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.taldemex.op.ProfileActivity;
import com.taldemex.op.R;
import com.taldemex.op.adapters.DeviceListAdapter;
import com.taldemex.op.model.DeviceListModel;

import database.models.Profile;

import java.util.List;

public class DevicesFragment extends Fragment {

    private DevicesViewModel mViewModel;
    private Profile profile;
    DeviceListAdapter adapter;
    private Activity activity;
    public static DevicesFragment newInstance() {
        return new DevicesFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The ViewModel is scoped to this fragment, so it outlives recreation of the view and its
        // LiveData is loaded only once.
        mViewModel = new ViewModelProvider(this).get(DevicesViewModel.class);
        ((ProfileActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The ViewModel keeps the list loaded for the first profile it receives, so a different
        // profile read here on a later view does not reload it.
        profile= ((ProfileActivity) getActivity()).profile;
        activity=((ProfileActivity) getActivity());
        View root = inflater.inflate(R.layout.fragment_devices,container,false);
        final RecyclerView listView = root.findViewById(R.id.lstDevices);
        final TextView textView=root.findViewById(R.id.textView);
        // Observing with the view lifecycle owner stops updates once the view is destroyed, so the
        // captured listView is not touched after that.
        mViewModel.getDevices(profile).observe(getViewLifecycleOwner(), new Observer<List<DeviceListModel>>() {
            @Override
            public void onChanged(@Nullable List<DeviceListModel> devices) {

                listView.setHasFixedSize(true);
                GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 1, GridLayoutManager.VERTICAL, false);
                // A new adapter and layout manager are built on every emission instead of updating
                // the existing adapter.
                adapter = new DeviceListAdapter(devices, getContext(), activity);
                listView.setLayoutManager(layoutManager);
                listView.setAdapter(adapter);
            }
        });
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Returns the same instance made in onCreateView, since the provider is scoped to this
        // fragment.
        mViewModel = new ViewModelProvider(this).get(DevicesViewModel.class);
        ((ProfileActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

}
