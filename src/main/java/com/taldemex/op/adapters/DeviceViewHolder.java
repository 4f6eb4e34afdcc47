/*
 * Holds one device row's views, looked up once from device_row so binding can set the name and
 * date and attach the button listeners.
 */
package com.taldemex.op.adapters;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taldemex.op.R;

class DeviceViewHolder extends RecyclerView.ViewHolder {

    public TextView dName, dDate;
    public Button accept, reject;
    public ImageView cImage;

    public DeviceViewHolder(View v) {
        super(v);
        dName = v.findViewById(R.id.asName);
        dDate = v.findViewById(R.id.asDate);
        accept = v.findViewById(R.id.btnAccept);
        reject = v.findViewById(R.id.btnReject);
        cImage = v.findViewById(R.id.computerImage);
    }
}
