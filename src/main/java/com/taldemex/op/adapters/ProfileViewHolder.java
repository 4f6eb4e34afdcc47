/*
 * Looks up the four views of a plist_row item once by id, so ProfileListAdapter can set names and
 * listeners on a recycled row without searching its layout again.
 */
package com.taldemex.op.adapters;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taldemex.op.R;

public class ProfileViewHolder extends RecyclerView.ViewHolder {
    public TextView pName;
    public TextView pCName;
    public ImageView scanButton;
    public LinearLayout profileArea;
    public ProfileViewHolder(View itemView) {
        super(itemView);
        pName=itemView.findViewById(R.id.pListPname);
        pCName=itemView.findViewById(R.id.pListCompName);
        scanButton=itemView.findViewById(R.id.scanButton);
        profileArea=itemView.findViewById(R.id.profileSelect);
       }
}
