/*
 * Adapter for the state-slot list. Each row is built by MainActivity.getSlotView and marked
 * selected when its position equals the activity's dialogChoice.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

final class StateSlotAdapter extends ArrayAdapter {
    final MainActivity activity;
    private Activity hostActivity;

    public StateSlotAdapter(MainActivity mainActivity, Activity activity, List list) {
        super(activity, LayoutIds.stateSlotItem, list);
        this.activity = mainActivity;
        hostActivity = activity;
    }

    public final View getView(int position, View convertView, ViewGroup parent) {
        return MainActivity.getSlotView(activity, convertView, parent, position, position == activity.dialogChoice);
    }
}
