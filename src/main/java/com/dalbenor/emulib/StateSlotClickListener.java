/*
 * Tap handler for the state-slot list: it stores the tapped position as dialogChoice and redraws
 * the list so the highlight follows it.
 */
package com.dalbenor.emulib;

import android.view.View;
import android.widget.AdapterView;

final class StateSlotClickListener implements AdapterView.OnItemClickListener {
    final MainActivity activity;
    final StateSlotAdapter adapter;

    StateSlotClickListener(MainActivity mainActivity, StateSlotAdapter stateSlotAdapter) {
        activity = mainActivity;
        adapter = stateSlotAdapter;
    }

    public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        activity.dialogChoice = position;
        adapter.notifyDataSetChanged();
    }
}
