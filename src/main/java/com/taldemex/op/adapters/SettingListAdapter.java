/*
 * Fills a ListView with settings, one row per SettingListModel showing its image resource and
 * text. getView inflates setting_row anew on every call and ignores convertView. The sites_row
 * layout given to the superclass is never used for these rows, because getView builds each row
 * itself.
 */
package com.taldemex.op.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taldemex.op.R;
import com.taldemex.op.model.SettingListModel;

import java.util.List;

public class SettingListAdapter extends ArrayAdapter<SettingListModel> {
    private final Context context;
    private final List<SettingListModel> list;
    public SettingListAdapter(Context context, List<SettingListModel> values) {
        super(context, R.layout.sites_row, values);
        this.context = context;
        this.list = values;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.setting_row, parent, false);
        ImageView imageView = rowView.findViewById(R.id.sImage);
        TextView textView = rowView.findViewById(R.id.settingText);
        // The position indexes the constructor's list, which is the same list the superclass was
        // given.
        imageView.setImageResource(list.get(position).ImageRes);
        textView.setText(list.get(position).SettingText);


        return rowView;
    }
}
