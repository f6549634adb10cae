package com.dalbenor.emulib;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * List adapter for the key editor: each row shows a binding's name and, when relevant, its current
 * assignment.
 */
public final class KeyBindingAdapter extends ArrayAdapter {
    final KeyEditor editor;
    private Context context;
    private ArrayList items;
    private int layoutId;

    public KeyBindingAdapter(KeyEditor keyEditor, Context context, int layoutId, ArrayList list) {
        super(context, layoutId, list);
        editor = keyEditor;
        this.context = context;
        this.layoutId = layoutId;
        items = list;
    }

    public final KeyBinding getBinding(int position) {
        return (KeyBinding) items.get(position);
    }

    public final Object getItem(int position) {
        return getBinding(position);
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            // A row is inflated only when there is no recycled view to reuse.
            view = LayoutInflater.from(context).inflate(layoutId, null);
        }
        // Odd rows get 0x40000000, black at about 25% alpha, for striping; even rows are cleared,
        // because recycled views keep their old color.
        view.setBackgroundColor((position & 1) != 0 ? 1073741824 : 0);
        KeyBinding item = (KeyBinding)items.get(position);
        ((TextView)view.findViewById(ViewIds.keyName)).setText(item.toString());
        // A negative assignedKey stores the other key negated and shows "Used for key"; an
        // unchanged key shows nothing.
        String keyStr = item.assignedKey < 0 ? "Used for key " + KeyEditor.keyCodeName(-item.assignedKey)
                                      : item.assignedKey != item.defaultKey ? "Assigned to key " + KeyEditor.keyCodeName(item.assignedKey) : "";
        ((TextView)view.findViewById(ViewIds.keyAssignment)).setText(keyStr);
        return view;
    }
}
