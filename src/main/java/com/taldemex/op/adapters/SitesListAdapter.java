/*
 * Shows one sites_row per SiteListModel, with only its SiteName in the siteInfo label. getView
 * inflates a new row on every call rather than reusing convertView. It reads from the list passed
 * to the constructor, which the superclass was also given.
 */
package com.taldemex.op.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.taldemex.op.R;
import com.taldemex.op.model.SiteListModel;

import java.util.List;

public class SitesListAdapter  extends ArrayAdapter<SiteListModel> {
    private final Context context;
    private final List<SiteListModel> list;
    public SitesListAdapter(Context context, List<SiteListModel> values) {
        super(context, R.layout.sites_row, values);
        this.context = context;
        this.list = values;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.sites_row, parent, false);
        TextView textView = rowView.findViewById(R.id.siteInfo);
        textView.setText(list.get(position).SiteName);
        return rowView;
    }
}
