/*
 * Shows PaletteColor entries in a list. Each row is inflated from the given layout and shows the
 * color's label and hex value in a text view, with a swatch in an image view. Rows are shaded on
 * alternate lines. Reading the items list directly means an entry changed in place appears after
 * notifyDataSetChanged.
 */
package com.dalbenor.emulib;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public final class PaletteAdapter extends ArrayAdapter {
    final PaletteEditor editor;
    private Context context;
    private int layoutResId;
    private ArrayList items;

    public PaletteAdapter(PaletteEditor activity, Context context, int layoutResId, ArrayList colors) {
        super(context, layoutResId, colors);
        this.editor = activity;
        this.context = context;
        this.layoutResId = layoutResId;
        items = colors;
    }

    public final PaletteColor getColor(int position) {
        // Entries are cast from the raw list, so a non-PaletteColor entry throws
        // ClassCastException here.
        return (PaletteColor)items.get(position);
    }

    @Override
    public final Object getItem(int position) {
        return getColor(position);
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is; every field set below is overwritten for each position.
        if (convertView == null)
            convertView = LayoutInflater.from(context).inflate(layoutResId, null);
        
        // Odd positions get translucent black and even ones none; for example, position 3 gives 3
        // & 1 = 1 and is shaded.
        convertView.setBackgroundColor((position & 1) != 0 ? 0x40000000 : 0);
        
        PaletteColor color = (PaletteColor)items.get(position);
        
        TextView textView = (TextView) convertView.findViewById(ViewIds.tv);
        textView.setText(color.toString());

        // Show the color fully opaque
        ImageView colorView = (ImageView) convertView.findViewById(ViewIds.iv);
        // Colors are stored without alpha, and subtracting 0x1000000 wraps to an alpha of FF; for
        // example, 0x00FF8000 becomes 0xFFFF8000.
        colorView.setImageDrawable(new ColorDrawable(color.color - 0x1000000));
        
        return convertView;
    }
}
