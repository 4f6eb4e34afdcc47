/*
 * Lists the favourite computers stored in the local database and lets the user act on one by
 * swiping its row. onCreateView hands a DBHelper to FavCompViewModel and observes its list. It
 * shows the empty text when the list is empty and otherwise installs a FavListAdapter. initSwipe
 * then attaches an ItemTouchHelper to the same RecyclerView. A left swipe clicks the row's logLock
 * view and a right swipe clicks its Lock view, with coloured backgrounds and labels drawn under
 * the moving row. The host must be a MainActivity.
 */
package com.taldemex.op.ui.favComp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

import com.taldemex.op.MainActivity;
import com.taldemex.op.R;
import com.taldemex.op.adapters.FavListAdapter;
import com.taldemex.op.adapters.FavViewHolder;
import com.taldemex.op.model.FavCompListModel;

import database.DBHelper;

import it.xabaras.android.recyclerview.swipedecorator.RecyclerViewSwipeDecorator;

import java.util.List;

public class FavCompFragment extends Fragment {


    private FavCompViewModel favCompViewModel;
    public FavListAdapter adapter = null;
    public RecyclerView listView = null;
    private Paint paint=new Paint();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        favCompViewModel = new ViewModelProvider(this).get(FavCompViewModel.class);

        DBHelper db = new DBHelper(getContext());
        // This must be set before getFavComp, whose first call reads the database through this
        // helper.
        favCompViewModel.setDbHelper(db);

        final Activity tempActivity = ((MainActivity) getActivity());

        View root = inflater.inflate(R.layout.fragment_favcomp, container, false);
        listView = root.findViewById(R.id.lstFavComp);
        final TextView textView = root.findViewById(R.id.txtFavCompEmpty);

        favCompViewModel.getFavComp().observe(getViewLifecycleOwner(), new Observer<List<FavCompListModel>>() {
            @Override
            public void onChanged(@Nullable List<FavCompListModel> favComps) {
                // An empty list shows the placeholder text and leaves the RecyclerView without an
                // adapter.
                if (favComps.size() == 0) {
                    textView.setVisibility(View.VISIBLE);
                } else {
                    listView.setHasFixedSize(true);
                    GridLayoutManager layoutManager = new GridLayoutManager(getContext(),
                            1, GridLayoutManager.VERTICAL, false);
                    // A new adapter is built on each emission. The swipe callback reads this
                    // field, so it always acts on the current adapter.
                    adapter = new FavListAdapter(favComps, getContext(), tempActivity);
                    listView.setLayoutManager(layoutManager);
                    listView.setAdapter(adapter);

                }
            }
        });
        // This must come after listView is assigned above, because the helper attaches to that
        // view.
        initSwipe();

        return root;
    }

    private void initSwipe(){
        // Drag flags of 0 turn off reordering, so only horizontal swipes are handled.
        ItemTouchHelper.SimpleCallback simpleItemTouchCallback =new ItemTouchHelper.SimpleCallback(0,
                ItemTouchHelper.LEFT|ItemTouchHelper.RIGHT) {
            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                                  RecyclerView.ViewHolder target) {
                // Returning false rejects any move, which matches drag being turned off.
                return false;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
                int position=viewHolder.getAdapterPosition();
                if(direction== ItemTouchHelper.LEFT){
                    // A swipe can only start on an existing row, and rows exist only once an
                    // adapter is set, so adapter is non-null here. The row is refreshed in the
                    // adapter first, then the action runs by simulating a click on the holder's
                    // view, so a swipe reuses the handler behind tapping that view.
                    adapter.refresh(position);
                    // The cast holds only while FavListAdapter creates FavViewHolder rows.
                    FavViewHolder item= (FavViewHolder) viewHolder;
                    item.logLock.callOnClick();
                }else{
                    adapter.refresh(position);
                    // A right swipe is the Lock action, matching the Lock label drawn in
                    // onChildDraw.
                    FavViewHolder item= (FavViewHolder) viewHolder;
                    item.Lock.callOnClick();
                }
            }

            @Override
            public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {

                // The decorator paints the background colour and white label for the swipe
                // direction behind the row. super then translates the row by dX, so the label
                // shows in the gap the row leaves.
                new RecyclerViewSwipeDecorator.Builder(c,recyclerView,viewHolder,dX,dY,actionState,isCurrentlyActive)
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
        ItemTouchHelper itemTouchHelper=new ItemTouchHelper(simpleItemTouchCallback);
        itemTouchHelper.attachToRecyclerView(listView);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Same fragment-scoped instance as in onCreateView.
        favCompViewModel = new ViewModelProvider(this).get(FavCompViewModel.class);
        ((TextView) ((MainActivity) getActivity()).getSupportActionBar().getCustomView().findViewById(R.id.tbTitle))
                .setText(R.string.title_favComp);
    }

    /**
     * Scales bm to newWidth by newHeight with separate x and y factors. For example, 200x100 to
     * 50x50 gives factors of 0.25 and 0.5, so the aspect ratio can change.
     */
    public Bitmap getResizedBitmap(Bitmap bm, int newWidth, int newHeight) {
        int width = bm.getWidth();
        int height = bm.getHeight();

        // CREATE A MATRIX FOR THE MANIPULATION
        Matrix matrix = new Matrix();
        // RESIZE THE BIT MAP
        matrix.postScale(((float) newWidth / width), ((float) newHeight / height));

        // "RECREATE" THE NEW BITMAP
        Bitmap resizedBitmap = Bitmap.createBitmap(
                bm, 0, 0, width, height, matrix, false);
        // After this call bm's pixels are released, so only the returned bitmap can be used.
        bm.recycle();
        return resizedBitmap;
    }
}
