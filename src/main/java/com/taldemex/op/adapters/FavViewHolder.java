/*
 * Holds one favourite row's views, looked up once when the holder is created: the two request
 * buttons, the given name, the computer name and the OS icon.
 */
package com.taldemex.op.adapters;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taldemex.op.R;

public class FavViewHolder extends RecyclerView.ViewHolder
{
    /**
     * logLock is wired to the "LOG" request and Lock to the "LGT" request by FavListAdapter.
     */
    public ImageButton logLock;
    public ImageButton Lock;
    public TextView gName;
    public ImageView osImage;
    public TextView cName;

    public FavViewHolder(@NonNull View itemView) {
        super(itemView);

        logLock = itemView.findViewById(R.id.btnLockLogin);
        Lock = itemView.findViewById(R.id.btnLockLogin2);
        gName = itemView.findViewById(R.id.txtGivenName);
        osImage = itemView.findViewById(R.id.cImages);
        cName = itemView.findViewById(R.id.txtFavCName);
    }
}
