/*
 * Shows ServerEntry items in the NetPlay server list. Each row is inflated from the given layout,
 * with its icon hidden and text views for the name and the address. Rows are shaded on alternate
 * lines. The adapter reads the list that NetPlay fills, so new entries appear after
 * notifyDataSetChanged.
 */
package com.dalbenor.emulib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public final class ServerListAdapter extends ArrayAdapter {
    final NetPlay netPlay;
    private ArrayList items;
    private Context context;
    private int layoutResId;

    public ServerListAdapter(NetPlay activity, Context context, int layoutResId, ArrayList listEntries) {
        super(context, layoutResId, listEntries);
        netPlay = activity;
        items = listEntries;
        this.context = context;
        this.layoutResId = layoutResId;
    }

    public final ServerEntry getEntry(int position) {
        // Entries are cast from the raw list, so a non-ServerEntry entry throws
        // ClassCastException.
        return (ServerEntry)items.get(position);
    }

    @Override
    public final Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ServerEntry entry = (ServerEntry)items.get(position);
        
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(layoutResId, null);
        
        // Odd rows get a translucent black background; position 1 is shaded and position 2 is not.
        convertView.setBackgroundColor((position & 1) != 0 ? 0x40000000 : 0);
        
        View iv = convertView.findViewById(ViewIds.iv);
        // The icon is hidden on every row, recycled rows included.
        iv.setVisibility(View.GONE);

        TextView tv = (TextView)convertView.findViewById(ViewIds.tv);
        tv.setText(entry.name != null ? entry.name : "Unknown");

        ((TextView)convertView.findViewById(ViewIds.ip)).setText(entry.address != null ? entry.address + (entry.port > 0 ? ":" + entry.port : "") : "Unknown");

        return convertView;
    }
}
