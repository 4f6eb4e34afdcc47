/*
 * Fragment that lists the profile's computers and registers new ones by QR scan. On creation it
 * asks ComputersViewModel for the list as LiveData and rebuilds the RecyclerView adapter each time
 * the list changes. Swiping a row left or right triggers that row's unlock or lock button through
 * CompViewHolder. The add button starts a QR scan; onActivityResult decrypts the payload, rejects
 * computers already stored, asks for a name in a dialog, registers the computer with
 * NotificationService and saves it to the local database only if that call succeeds.
 */
package com.taldemex.op.ui.computers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.HideReturnsTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.taldemex.op.Helper.Standarts;
import com.taldemex.op.ProfileActivity;
import com.taldemex.op.R;
import com.taldemex.op.Services.NotificationService;
import com.taldemex.op.adapters.CompListAdapter;
import com.taldemex.op.adapters.CompViewHolder;
import com.taldemex.op.model.ComputersListModel;
import com.taldemex.op.security.Aes256;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import database.DBHelper;
import database.models.Computers;
import database.models.Profile;
import database.models.Profile.P_Type;

import it.xabaras.android.recyclerview.swipedecorator.RecyclerViewSwipeDecorator;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

public class ComputersFragment extends Fragment {

    private ComputersViewModel computersViewModel;
    public RecyclerView listView;
    /**
     * Stays null until the observer gets a non-empty list; the swipe callback reads it, and a
     * swipe can only happen once rows exist.
     */
    public CompListAdapter adapter = null;
    private Button addComp;
    /**
     * Taken from the host activity; its ProfileId is both the database key and the key for every
     * Aes256 call in this class.
     */
    private Profile profile;
    private Activity mainActivity;
    private Paint paint = new Paint();

    /**
     * Builds the view and wires the list, the add button and the swipe handler; the host activity
     * must be a ProfileActivity, or the casts below throw ClassCastException.
     */
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState)
    {
        final DBHelper dbHelper = new DBHelper(getContext());
        ((ProfileActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        profile = ((ProfileActivity) getActivity()).profile;
        mainActivity = ((ProfileActivity) getActivity());
        computersViewModel = new ViewModelProvider(this).get(ComputersViewModel.class);
        View root = inflater.inflate(R.layout.fragment_computers, container, false);
        listView = root.findViewById(R.id.lstComputers);
        final TextView emptyText = root.findViewById(R.id.txtCompEmpty);
        // Must run before getComputers, because the first getComputers call loads the list from
        // this helper at once.
        computersViewModel.setDbHelper(dbHelper);
        // The ViewModel builds the list only on its first getComputers call and keeps it for this
        // fragment, so later calls return the cached LiveData even if the profile changes.
        computersViewModel.getComputers(profile.ProfileId, profile.ProfileName).observe(getViewLifecycleOwner(), new Observer<List<ComputersListModel>>() {
            @Override
            public void onChanged(List<ComputersListModel> compListModels)
            {
                // An empty list shows the placeholder text and clears an existing adapter; a
                // filled one hides the placeholder again.
                if (compListModels.size() == 0)
                {
                    emptyText.setVisibility(View.VISIBLE);
                    listView.setAdapter(null);
                }
                else
                {
                    emptyText.setVisibility(View.GONE);
                    // A GridLayoutManager with span count 1 lays rows out as a single vertical
                    // column.
                    listView.setHasFixedSize(true);
                    RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(getContext(), 1, GridLayoutManager.VERTICAL, false);
                    // A fresh adapter is created on every change instead of updating the old one,
                    // so the adapter field always points to the current list.
                    adapter = new CompListAdapter(compListModels, getContext(), mainActivity);
                    listView.setLayoutManager(mLayoutManager);
                    listView.setAdapter(adapter);
                }
            }
        });

        addComp = root.findViewById(R.id.btnCompAdd);
        addComp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Set before the scan starts and cleared in onActivityResult once a scan returns
                // contents.
                ProfileActivity.isQR = true;
                // forSupportFragment sends the scan result to this fragment's onActivityResult
                // rather than the activity's.
                IntentIntegrator integrator = IntentIntegrator.forSupportFragment(ComputersFragment.this);
                integrator.setOrientationLocked(false);
                integrator.setPrompt(getString(R.string.computerAddDesc));
                integrator.setBeepEnabled(false);
                integrator.setDesiredBarcodeFormats("QR_CODE");
                integrator.initiateScan();
            }
        });

        initSwipe();

        return root;
    }

    /**
     * Shows the stored notification count as a badge on the pNot navigation item; for example, a
     * count of 3 shows "3", and a count of 0 removes the badge entirely.
     */
    public void UpdateBadge()
    {
        BottomNavigationView navView = getActivity().findViewById(R.id.nav_view);

        DBHelper db = new DBHelper(getContext());
        int alarmCount = db.getNotificationCount();

        if(alarmCount != 0) {
            navView.getOrCreateBadge(R.id.navigation_pNot).setNumber(alarmCount);
        } else {
            navView.removeBadge(R.id.navigation_pNot);
        }
    }

    private void initSwipe(){
        // Drag directions are 0 and onMove returns false, so rows can only be swiped, never
        // reordered.
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // Both directions call the adapter's refresh for the swiped position first, then
                // simulate a tap on one of the row's buttons: a left swipe taps logLock and a
                // right swipe taps Lock.
                int position = viewHolder.getAdapterPosition();
                if(direction == ItemTouchHelper.LEFT){
                    adapter.refresh(position);
                    ((CompViewHolder) viewHolder).logLock.callOnClick();
                } else {
                    adapter.refresh(position);
                    ((CompViewHolder) viewHolder).Lock.callOnClick();
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
                // Draws the swipe background and label behind the row: a left swipe shows the
                // UnLock label on the leftSwipe color, and a right swipe shows Lock on rightSwipe.
                new RecyclerViewSwipeDecorator.Builder(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
                        .addSwipeLeftBackgroundColor(ContextCompat.getColor(getContext(), R.color.leftSwipe))
                        .addSwipeLeftLabel(getString(R.string.UnLock))
                        .setSwipeLeftLabelColor(Color.WHITE)
                        .addSwipeRightBackgroundColor(ContextCompat.getColor(getContext(), R.color.rightSwipe))
                        .addSwipeRightLabel(getString(R.string.Lock))
                        .setSwipeRightLabelColor(Color.WHITE)
                        .create()
                        .decorate();
                super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(listView);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // ViewModelProvider returns the same instance for the same owner, so this reuses the
        // ViewModel obtained in onCreateView.
        computersViewModel = new ViewModelProvider(this).get(ComputersViewModel.class);
        ((ProfileActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }

    /**
     * Scales each axis on its own, so the aspect ratio may change; for example, 200x100 resized to
     * 50x50 uses factors 0.25 and 0.5.
     */
    public Bitmap getResizedBitmap(Bitmap image, int width, int height) {
        int originalWidth = image.getWidth();
        int originalHeight = image.getHeight();

        Matrix matrix = new Matrix();
        matrix.postScale((float)width / originalWidth, (float)height / originalHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(image, 0, 0, originalWidth, originalHeight, matrix, false);

        // The input bitmap is recycled, so callers must use only the returned bitmap afterwards.
        image.recycle();
        return resizedBitmap;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // parseActivityResult returns null for results that are not from the scanner, and
        // getContents is null when the scan is cancelled; both cases do nothing.
        IntentResult result = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
        if (result != null)
        {
            if (result.getContents() != null)
            {
                ProfileActivity.isQR = false;
                try
                {
                    // After the "TaldeMex" prefix the payload is encrypted with the profile id;
                    // its fields are separated by "(;auth;)"
                    if (result.getContents().substring(0, 8).equals("TaldeMex")) {
                        // decInfo is final so the button listener below can still read it after
                        // this method returns.
                        final String decInfo = Aes256.decrypt(result.getContents().substring(8), profile.ProfileId);

                        // The dialog is fully built before the duplicate check, but it is only
                        // shown if the check passes.
                        final Dialog dialog = new Dialog(getContext());
                        final DBHelper db = new DBHelper(dialog.getContext());

                        dialog.setContentView(R.layout.popup_addtwo);
                        // transparent window background
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        final TextView txtName = dialog.findViewById(R.id.txtDownPass);
                        final TextView txtDesc = dialog.findViewById(R.id.txtDescPassword);
                        final TextView txtTitle = dialog.findViewById(R.id.txtTitle);
                        final TextView txtTop = dialog.findViewById(R.id.textView5);
                        // Plain single-line text with HideReturnsTransformationMethod, so the
                        // typed name is visible rather than masked.
                        txtName.setInputType(InputType.TYPE_CLASS_TEXT);
                        txtName.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        txtTop.setText(R.string.compName);
                        txtTitle.setText(R.string.compName);
                        txtDesc.setText(R.string.compNameDesc);
                        final InputMethodManager imm = (InputMethodManager) dialog.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        Button btnCancel2 = dialog.findViewById(R.id.btnCancel2);
                        Button btnAdd2 = dialog.findViewById(R.id.btnAdd2);
                        btnCancel2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                                dialog.dismiss();
                            }
                        });


                        btnAdd2.setOnClickListener(new View.OnClickListener() {



                            @Override
                            public void onClick(View v) {
                                try {
                                    String givenName = txtName.getText().toString();
                                    // An empty name shows an alert and leaves the dialog open for
                                    // another try.
                                    if (givenName.isEmpty()) {
                                        new AlertDialog.Builder(dialog.getContext())
                                                .setTitle(R.string.alert)
                                                .setMessage(R.string.notEmpty)
                                                .show();
                                    } else {
                                        // Index 0 of the split is ignored and fields 1 to 8 are
                                        // read. String.split drops trailing empty strings, so an
                                        // empty Domain field gives a shorter array; the index
                                        // access then throws and the catch shows incorrectQR.
                                        String[] realProfInfo = decInfo.split("\\(;auth;\\)");

                                        Computers computer = new Computers();
                                        computer.GivenName = givenName;
                                        computer.ProfileID = profile.ProfileId;
                                        // Empty fields are skipped, so the matching Computers
                                        // field keeps whatever value the object was created with.
                                        if (!realProfInfo[1].isEmpty()) {
                                            computer.ComputerID = realProfInfo[1];
                                        }
                                        if (!realProfInfo[2].isEmpty()) {
                                            computer.ComputerName = realProfInfo[2];
                                        }
                                        if (!realProfInfo[3].isEmpty()) {
                                            computer.OS = realProfInfo[3];
                                        }
                                        if (!realProfInfo[4].isEmpty()) {
                                            computer.OSVersion = realProfInfo[4];
                                        }
                                        if (!realProfInfo[5].isEmpty()) {
                                            computer.OSVersion2 = realProfInfo[5];
                                        }
                                        if (!realProfInfo[6].isEmpty()) {
                                            computer.MAC = realProfInfo[6];
                                        }
                                        if (!realProfInfo[7].isEmpty()) {
                                            computer.Username = realProfInfo[7];
                                        }
                                        if (!realProfInfo[8].isEmpty()) {
                                            computer.Domain = realProfInfo[8];
                                        }
                                        // The pattern uses HH, a 24-hour clock, so 14:05 and
                                        // 02:05 are stored apart.
                                        computer.CreateDate = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(Calendar.getInstance().getTime());
                                        // The service URL must be set before any
                                        // NotificationService call. The credential id comes back
                                        // encrypted and is decrypted with the profile id, while
                                        // the type, computer id and data are each encrypted with
                                        // that same key.
                                        NotificationService.SetURL(profile.NotifServiceAddress);
                                        String encCredId = (String) NotificationService.CreateCredential(profile.ProfileId);
                                        String credId = Aes256.decrypt(encCredId, profile.ProfileId);
                                        String encType = Aes256.encrypt("REG", profile.ProfileId);
                                        String encCompId = Aes256.encrypt(computer.ComputerID, profile.ProfileId);
                                        // Fields are rejoined with the same separator but in a
                                        // different order from the QR payload: Username, Domain,
                                        // ComputerName, MAC, OS, OSVersion, OSVersion2. The
                                        // computer id travels separately in encCompId.
                                        String compData = computer.Username + "(;auth;)" + computer.Domain + "(;auth;)" + computer.ComputerName + "(;auth;)" + computer.MAC + "(;auth;)" + computer.OS + "(;auth;)" + computer.OSVersion + "(;auth;)" + computer.OSVersion2;
                                        String encData = Aes256.encrypt(compData, profile.ProfileId);
                                        if (NotificationService.SetComProcess(credId, encType, encCompId, encData)) {
                                            // ComputerCrypto runs only after encCompId and
                                            // compData have been built from the computer's fields,
                                            // and the database write happens only after the
                                            // service accepts the registration.
                                            computer.ComputerCrypto(P_Type.Encrypt, Standarts.StandartPass);
                                            db.AddComputers(computer);

                                            // Selecting the computers item on the profile's bottom
                                            // navigation is how the screen moves on after a
                                            // successful add.
                                            BottomNavigationView navView = ((ProfileActivity) getActivity()).findViewById(R.id.nav_view_profile);

                                            navView.setSelectedItemId(R.id.navigation_computers);

                                            imm.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY, 0);
                                            dialog.dismiss();
                                        } else {
                                            new AlertDialog.Builder(dialog.getContext())
                                                    .setTitle(R.string.alert)
                                                    .setMessage(R.string.compNotAdded)
                                                    .show();
                                        }
                                    }
                                } catch (Exception ex) {
                                    // Any exception while parsing or registering, such as a
                                    // payload with too few fields or a failed decryption, shows
                                    // the incorrectQR alert.
                                    new AlertDialog.Builder(dialog.getContext())
                                            .setTitle(R.string.alert)
                                            .setMessage(R.string.incorrectQR)
                                            .show();
                                }
                            }
                        });
                        // Field 1 of the payload is compared with the ComputerID of each stored
                        // computer of this profile. A single match is enough to block the add, and
                        // the loop does not stop early. A payload with no separator makes pInfo[1]
                        // throw, and the outer catch reports incorrectQR.
                        List<Computers> compList = db.GetComputerList(profile.ProfileId, Standarts.StandartPass);
                        boolean alreadyAdded = false;
                        for (int i = 0; i < compList.size(); i++) {
                            String[] pInfo = decInfo.split("\\(;auth;\\)");
                            if (pInfo[1].equals(compList.get(i).ComputerID)) {
                                alreadyAdded = true;
                            }
                        }

                        if (alreadyAdded) {
                            new AlertDialog.Builder(getContext())
                                    .setTitle(R.string.alert)
                                    .setMessage(R.string.compAlreadyRegister)
                                    .show();
                        } else {
                            txtName.requestFocus();
                            // The keyboard is forced open with the name field focused; the cancel
                            // and add paths close it with HIDE_IMPLICIT_ONLY.
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                            dialog.show();
                        }
                    } else {
                        // Content without the expected prefix is reported the same way as an
                        // undecryptable payload.
                        new AlertDialog.Builder(getContext())
                                .setTitle(R.string.alert)
                                .setMessage(R.string.incorrectQR)
                                .show();
                    }
                }
                catch (Exception ex)
                {
                    new AlertDialog.Builder(getContext())
                            .setTitle(R.string.alert)
                            .setMessage(R.string.incorrectQR)
                            .show();
                }
            }
        }
    }
}
