/*
 * List adapter that shows cheat items, one row each, by writing each item's toString into the
 * cheatText view of a row layout. The list passed in is both the adapter's backing list and the
 * one getCheat reads, so edits made to it show up after notifyDataSetChanged.
 */
package com.dalbenor.emulib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public final class CheatAdapter extends ArrayAdapter {
    final CheatEditor editor;
    private Context context;
    private int layoutResId;
    private List items;

    public CheatAdapter(CheatEditor editor, Context context, int textViewResourceId, List objects) {
        super(context, textViewResourceId, objects);
        this.editor = editor;
        this.context = context;
        layoutResId = textViewResourceId;
        items = objects;
    }
	
    public final Item getCheat(int position) {
        return (Item)items.get(position);
    }

    @Override
    public final Object getItem(int position) {
        return getCheat(position);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as it is, and only its text is rewritten for the new position.
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(context).inflate(layoutResId, null);
        }
        TextView tv = (TextView)view.findViewById(ViewIds.cheatText);
        tv.setText(((Item)items.get(position)).toString());
        return view;
    }
}
