/*
 * Shows each notification's Text in a plain list through an ArrayAdapter. Every call inflates a
 * new nlist_row and sets its single TextView from the model at that position.
 */
package com.taldemex.op.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.taldemex.op.R;
import com.taldemex.op.model.NotificationListModel;

import java.util.List;

public class NotListAdapter extends ArrayAdapter<NotificationListModel>
{
    private final Context context;
    private final List<NotificationListModel> list;

    public NotListAdapter(Context context, List<NotificationListModel> list)
    {
        // The sites_row layout passed to super is not what getView shows; getView inflates
        // nlist_row itself.
        super(context, R.layout.sites_row, list);
        this.context = context;
        this.list =list;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater =  (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // convertView is never reused, so a fresh row is inflated each time. That is why the
        // ViewHolder lint warning is suppressed.
        @SuppressLint("ViewHolder") View rowView = inflater.inflate(R.layout.nlist_row, parent, false);

        TextView txt = rowView.findViewById(R.id.nInfo);
        txt.setText(list.get(position).Text);

        return rowView;
    }
}
