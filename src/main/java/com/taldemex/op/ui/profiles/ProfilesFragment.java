/*
 * Shows the stored profiles in a one-column list and turns a left or right swipe on a row into
 * opening that entry, after whatever check its AuthType asks for. The open methods set the shared
 * `type` and `profile` before showing a password dialog or a biometric prompt.
 * onAuthenticationSuccessful reads both later to pick the next step, so they must be set first. A
 * left swipe works on the row's "|Offline" record and ends in GetOffPopup and GenerateOffCode,
 * which show a derived code. A right swipe ends by starting ProfileActivity. The notification
 * badge on the bottom navigation is refreshed each time the view is built.
 */
package com.taldemex.op.ui.profiles;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.an.biometric.BiometricCallback;
import com.an.biometric.BiometricManager;
import com.taldemex.op.Helper.Standarts;
import com.taldemex.op.MainActivity;
import com.taldemex.op.ProfileActivity;
import com.taldemex.op.R;
import com.taldemex.op.adapters.ProfileListAdapter;
import com.taldemex.op.model.ProfileListModel;
import com.taldemex.op.security.Aes256;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import database.DBHelper;
import database.models.Profile;

import it.xabaras.android.recyclerview.swipedecorator.RecyclerViewSwipeDecorator;

import java.util.List;
import java.util.concurrent.Executor;

public class ProfilesFragment extends Fragment implements BiometricCallback {

    TextView pListTitle = null;
    private RecyclerView listView = null;
    private ProfilesViewModel profilesViewModel;
    ProfileListAdapter adapter;
    View pRow;
    /**
     * Record picked by the latest swipe, read by the dialog listeners, GenerateOffCode and
     * onAuthenticationSuccessful after the open method returns.
     */
    Profile profile;
    public static BiometricPrompt mBiometricPrompt;
    /**
     * Rebuilt each time an entry with AuthType "2" is opened; its results come back through this
     * fragment's BiometricCallback methods.
     */
    public static BiometricManager mBiometricManager;
    /**
     * Static, so every instance shares it; OffProfileOpen sets it to "OfflineProfile" and
     * ComputerOpen to "Computers", and onAuthenticationSuccessful branches on it.
     */
    public static String type = "Profile";

    /**
     * Builds an androidx BiometricPrompt on the main-thread executor whose callbacks only call the
     * superclass, so its results trigger nothing in this class.
     */
    private BiometricPrompt createPrompt() {
        Executor executor = ContextCompat.getMainExecutor(getContext());
        BiometricPrompt mBiometricPrompt1 = new BiometricPrompt(this, executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, @NonNull CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
            }

            @Override
            public void onAuthenticationSucceeded(@NonNull BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }
        });
        return mBiometricPrompt1;
    }

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // ViewModelProvider(this) keeps one ProfilesViewModel per fragment, and setDbHelper must
        // run before the first getProfiles call because that call loads the list through the
        // helper.
        profilesViewModel =
                new ViewModelProvider(this).get(ProfilesViewModel.class);

        DBHelper dbHelper = new DBHelper(getContext());
        // Cast to MainActivity, so this fragment only works when hosted by that activity; the
        // activity is handed to each adapter.
        Activity tempActivity = (MainActivity) getActivity();
        profilesViewModel.setDbHelper(dbHelper);

        View root = inflater.inflate(R.layout.fragment_plist, container, false);

        pListTitle = root.findViewById(R.id.textView2);
        listView = root.findViewById(R.id.lstPList);

        // Each new list value builds a fresh adapter and layout manager, and replaces the
        // `adapter` field that the swipe handler uses.
        profilesViewModel.getProfiles().observe(getViewLifecycleOwner(), new Observer<List<ProfileListModel>>() {
            @Override
            public void onChanged(@Nullable List<ProfileListModel> profileListModels) {
                // The title text changes only for an empty list; a non-empty list leaves whatever
                // text the layout set.
                if (profileListModels.size() == 0) {
                    pListTitle.setText(R.string.descProfileEmpty);
                }
                listView.setHasFixedSize(true);
                // single-column vertical list
                GridLayoutManager layoutManager = new GridLayoutManager(getContext(), 1, RecyclerView.VERTICAL, false);
                adapter = new ProfileListAdapter(profileListModels, getContext(), tempActivity);
                listView.setLayoutManager(layoutManager);
                listView.setAdapter(adapter);
            }
        });

        // Must come after listView is found, since the touch helper attaches to it.
        initSwipe();
        UpdateBadge();
        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Returns the same ViewModel created in onCreateView, so the list already loaded there is
        // not read again; only the helper is replaced.
        profilesViewModel = new ViewModelProvider(this).get(ProfilesViewModel.class);

        DBHelper dbHelper = new DBHelper(getContext());
        profilesViewModel.setDbHelper(dbHelper);

        // Expects the host's action bar to have a custom view with a tbTitle text view.
        ActionBar customActionBar = ((MainActivity) getActivity()).getSupportActionBar();
        View customView = customActionBar.getCustomView();
        TextView titleText = customView.findViewById(R.id.tbTitle);
        titleText.setText(R.string.title_Plist);
    }

    private void initSwipe() {
        // Drag flags are ACTION_STATE_IDLE, which is 0, so rows cannot be dragged; only left and
        // right swipes are enabled.
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(ItemTouchHelper.ACTION_STATE_IDLE, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // Position in the adapter, which was built from the ViewModel's current list, so
                // it indexes that same list in the open methods.
                int position = viewHolder.getAdapterPosition();
                if (direction == ItemTouchHelper.LEFT) {
                    // Both branches call adapter.refresh on the row before opening, so this runs
                    // even when the open step fails or shows a dialog.
                    adapter.refresh(position);
                    try {
                        // OffProfileOpen declares Exception, so a failed lookup or decrypt is
                        // printed here and does not leave the swipe callback.
                        OffProfileOpen(position);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    adapter.refresh(position);
                    ComputerOpen(position);
                }
            }

            @Override
            public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

                // Draws a coloured background and label under the row as it moves;
                // super.onChildDraw then moves the row itself.
                new RecyclerViewSwipeDecorator.Builder(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                        .addSwipeLeftBackgroundColor(ContextCompat.getColor(getContext(), R.color.leftSwipe))
                        .addSwipeLeftLabel("Offline Profile")
                        .setSwipeLeftLabelColor(Color.WHITE)
                        .addSwipeRightBackgroundColor(ContextCompat.getColor(getContext(), R.color.rightSwipe))
                        .addSwipeRightLabel(getString(R.string.computerTitle))
                        .setSwipeRightLabelColor(Color.WHITE)
                        .create()
                        .decorate();

                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };

        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(listView);
    }

    /**
     * For list entry "Work" this loads the record named "Work|Offline" and decrypts it with
     * Standarts.StandartPass. Then AuthType "0" goes straight to the code popup, "1" asks for a
     * password and "2" starts a biometric check. Any other value does nothing.
     */
    public void OffProfileOpen(int index) throws Exception {
        DBHelper dbHelper = new DBHelper(getContext());
        // Set before any check, so a later biometric success lands in the "OfflineProfile" branch,
        // which opens GetOffPopup.
        type = "OfflineProfile";
        profile = dbHelper.getProfileByName(profilesViewModel.getProfiles().getValue().get(index).ProfileName + "|Offline");
        profile.ProfileCrypto(Profile.P_Type.Decrypt, Standarts.StandartPass);
        if (profile.AuthType.equals("0")) {
            GetOffPopup();
        } else if (profile.AuthType.equals("1")) {
            final Dialog dialog = new Dialog(getContext());
            dialog.setContentView(R.layout.popup_addtwo);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            final TextView password = dialog.findViewById(R.id.txtDownPass);
            final TextView descPass = dialog.findViewById(R.id.txtDescPassword);
            final TextView title = dialog.findViewById(R.id.txtTitle);
            final TextView title2 = dialog.findViewById(R.id.textView5);

            // Numeric keyboard, and signed and decimal input are allowed too.
            password.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            title2.setText(R.string.profilePass);
            title.setText(R.string.profilePass);
            descPass.setText(R.string.profilePassDesc);

            password.requestFocus();
            InputMethodManager imm = (InputMethodManager) dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            // Forces the keyboard open for the focused field; Cancel toggles it closed again
            // before dismissing.
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

            final Button btnCancel = dialog.findViewById(R.id.btnCancel2);
            final Button btnAdd = dialog.findViewById(R.id.btnAdd2);

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    dialog.dismiss();
                }
            });
            btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String givePass = password.getText().toString();
                    if (givePass.isEmpty()) {
                        new AlertDialog.Builder(dialog.getContext())
                                .setTitle(R.string.alert)
                                .setMessage(R.string.notEmpty)
                                .show();
                    } else {
                        try {
                            // Compared with the ProfilePass left by the ProfileCrypto decrypt
                            // above, with no further decoding.
                            if (profile.ProfilePass.equals(givePass)) {
                                GetOffPopup();
                            } else {
                                new AlertDialog.Builder(dialog.getContext())
                                        .setTitle(R.string.alert)
                                        .setMessage(R.string.passError)
                                        .show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            dialog.show();
        } else if (profile.AuthType.equals("2")) {
            mBiometricManager = new BiometricManager.BiometricBuilder(getContext())
                    .setTitle(getString(R.string.fingerprintTitle))
                    .setSubtitle("")
                    .setDescription("")
                    .setNegativeButtonText(getString(R.string.cancel))
                    .build();

            mBiometricManager.authenticate(this);
        }
    }

    /**
     * Same checks as OffProfileOpen, but the profile is looked up by the list entry's ID and only
     * its PIN is decrypted. On success with type "Computers", ProfileActivity is started.
     */
    public void ComputerOpen(int index) {
        // Works on the record with the row's ProfileID, not its "|Offline" companion.
        DBHelper dbHelper = new DBHelper(getContext());
        type = "Computers";
        profile = dbHelper.getProfileByID(profilesViewModel.getProfiles().getValue().get(index).ProfileID);

        // AuthType "0" needs no check: with type "Computers", onAuthenticationSuccessful starts
        // ProfileActivity at once.
        if (profile.AuthType.equals("0")) {
            onAuthenticationSuccessful();
        } else if (profile.AuthType.equals("1")) {
            final Dialog dialog = new Dialog(getContext());
            dialog.setContentView(R.layout.popup_addtwo);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            final TextView password = dialog.findViewById(R.id.txtDownPass);
            final TextView descPass = dialog.findViewById(R.id.txtDescPassword);
            final TextView title = dialog.findViewById(R.id.txtTitle);
            final TextView title2 = dialog.findViewById(R.id.textView5);

            password.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
            title2.setText(R.string.profilePass);
            title.setText(R.string.profilePass);
            descPass.setText(R.string.profilePassDesc);

            password.requestFocus();
            InputMethodManager imm = (InputMethodManager) dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

            final Button btnCancel = dialog.findViewById(R.id.btnCancel2);
            final Button btnAdd = dialog.findViewById(R.id.btnAdd2);

            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                    dialog.dismiss();
                }
            });
            btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String givePass = password.getText().toString();
                    if (givePass.isEmpty()) {
                        new AlertDialog.Builder(dialog.getContext())
                                .setTitle(R.string.alert)
                                .setMessage(R.string.notEmpty)
                                .show();
                    } else {
                        try {
                            // The stored ProfilePass is decrypted with Aes256, keyed by
                            // Standarts.getUniquePsuedoID(), before it is compared with the typed
                            // text.
                            if (Aes256.decrypt(profile.ProfilePass, Standarts.getUniquePsuedoID()).equals(givePass)) {
                                onAuthenticationSuccessful();
                            } else {
                                new AlertDialog.Builder(dialog.getContext())
                                        .setTitle(R.string.alert)
                                        .setMessage(R.string.passError)
                                        .show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            });

            dialog.show();
        } else if (profile.AuthType.equals("2")) {
            mBiometricManager = new BiometricManager.BiometricBuilder(getContext())
                    .setTitle(getString(R.string.fingerprintTitle))
                    .setSubtitle("")
                    .setDescription("")
                    .setNegativeButtonText(getString(R.string.cancel))
                    .build();

            mBiometricManager.authenticate(this);
        }
    }

    /**
     * Asks for the code and passes it on. Empty input is refused, and so is input GenerateOffCode
     * cannot read as a key and a number; any other input closes this popup after it returns.
     */
    public void GetOffPopup() {
        final Dialog dialog = new Dialog(getContext());
        dialog.setContentView(R.layout.popup_offcreate);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final TextView offOTPpass = dialog.findViewById(R.id.txtOffCode);
        final Button btnCreate = dialog.findViewById(R.id.btnOffConfirm);
        final Button btnCancel = dialog.findViewById(R.id.btnCancel4);

        btnCreate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String givenCode = offOTPpass.getText().toString();
                if (givenCode.isEmpty()) {
                    new AlertDialog.Builder(dialog.getContext())
                            .setTitle(R.string.alert)
                            .setMessage(R.string.notEmpty)
                            .show();
                } else {
                    try {
                        // Only NumberFormatException is caught here, so other exceptions from
                        // GenerateOffCode propagate; the popup closes only after a normal return.
                        GenerateOffCode(givenCode);
                        dialog.dismiss();
                    } catch (NumberFormatException e) {
                        new AlertDialog.Builder(dialog.getContext())
                                .setTitle(R.string.alert)
                                .setMessage(R.string.processFailed)
                                .show();
                    }
                }
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The first character of the input is taken as the key and the rest is passed through
     * Standarts.GetOffCode. For "A123", key 'A' is split off and "123" goes to GetOffCode. Its
     * result must parse as an int for KodBul, else NumberFormatException reaches GetOffPopup. That
     * same string also goes to GenerateOffOTP with the current `profile`. The shown code is
     * KodBul's result followed by GenerateOffOTP's result.
     */
    public void GenerateOffCode(String secretCode) {
        String key = secretCode.substring(0, 1);
        secretCode = secretCode.substring(1);
        secretCode = Standarts.GetOffCode(secretCode);
        String finalOTP = Standarts.KodBul(key.charAt(0), Integer.parseInt(secretCode)) + Standarts.GenerateOffOTP(profile, secretCode, getContext());
        // The code is shown in its own dialog, which only the OK button closes.
        final Dialog codeDialog = new Dialog(getContext());
        codeDialog.setContentView(R.layout.popup_offcode);
        codeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final TextView txtOffOTP = codeDialog.findViewById(R.id.txtOffOTP);

        txtOffOTP.setText(finalOTP);

        final Button btnOK = codeDialog.findViewById(R.id.btnOK);

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                codeDialog.dismiss();
            }
        });
        codeDialog.show();
    }

    /**
     * Each of these BiometricManager callbacks that reports a problem shows a toast and opens
     * nothing.
     */
    @Override
    public void onSdkVersionNotSupported() {
        Toast.makeText(getContext(), "SDK Not Support", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBiometricAuthenticationNotSupported() {
        Toast.makeText(getContext(), "Not Supported", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBiometricAuthenticationNotAvailable() {
        Toast.makeText(getContext(), "Not available", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onBiometricAuthenticationPermissionNotGranted() {
        Toast.makeText(getContext(), "Not granted", Toast.LENGTH_LONG).show();

    }

    @Override
    public void onBiometricAuthenticationInternalError(String error) {
        Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();

    }

    /**
     * A failed match does nothing here.
     */
    @Override
    public void onAuthenticationFailed() {

    }

    @Override
    public void onAuthenticationCancelled() {
        Toast.makeText(getContext(), "Canceled", Toast.LENGTH_LONG).show();

    }

    @Override
    public void onAuthenticationSuccessful() {
        if (type.equals("Profile")) {
            Intent profileInt = new Intent(getActivity(), ProfileActivity.class);
            profileInt.putExtra("ProfileID", profile.ProfileId);
            profileInt.putExtra("Type", "Profile");
            ((MainActivity) getActivity()).startActivity(profileInt);

        } else if (type.equals("OfflineProfile")) {
            // An offline entry opens the code-entry popup instead of an activity.
            GetOffPopup();
        } else {
            Intent profileInt = new Intent(getActivity(), ProfileActivity.class);
            profileInt.putExtra("ProfileID", profile.ProfileId);
            profileInt.putExtra("Type", "Computers");
            ((MainActivity) getActivity()).startActivity(profileInt);
        }

    }

    @Override
    public void onAuthenticationHelp(int helpCode, CharSequence helpString) {

    }

    /**
     * Errors reported by BiometricManager are ignored, so nothing opens.
     */
    @Override
    public void onAuthenticationError(int errorCode, CharSequence errString) {

    }

    /**
     * Needs a nav_view in the host activity's layout. A non-zero count sets the number on the
     * navigation_pNot badge; zero removes the badge so no old count is left.
     */
    public void UpdateBadge() {
        BottomNavigationView navView = getActivity().findViewById(R.id.nav_view);
        DBHelper dbHelper = new DBHelper(getContext());
        int notCount = dbHelper.getNotificationCount();
        if (notCount != 0) {
            BadgeDrawable badge = navView.getOrCreateBadge(R.id.navigation_pNot);
            badge.setNumber(notCount);
        } else {
            navView.removeBadge(R.id.navigation_pNot);
        }
    }
}
