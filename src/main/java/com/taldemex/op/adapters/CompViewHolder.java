/*
 * Caches the views of one comp_row so that CompListAdapter finds them once per holder rather than
 * on every bind; every field is public and set in the constructor.
 */
package com.taldemex.op.adapters;

import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.taldemex.op.R;

public class CompViewHolder extends RecyclerView.ViewHolder {

    public TextView gName,cName;
    public ImageButton logLock;
    public RelativeLayout compLayout;
    public ImageView osImage;
    public ImageButton Lock;
    public CompViewHolder(@NonNull View itemView) {
        super(itemView);
        gName = itemView.findViewById(R.id.GivenName);
        cName = itemView.findViewById(R.id.CompName);
        // R.id.button becomes logLock and R.id.btnLock becomes Lock; the adapter gives logLock the
        // "LOG" request and Lock the "LGT" one.
        logLock = itemView.findViewById(R.id.button);
        compLayout = itemView.findViewById(R.id.compLayout);
        osImage = itemView.findViewById(R.id.computerImage);
        Lock = itemView.findViewById(R.id.btnLock);
    }
}
