/*
 * Long-press handler for the state-slot list. For any slot but position 0 it asks for confirmation
 * before deleting.
 */
package com.dalbenor.emulib;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;

final class StateSlotLongClickListener implements AdapterView.OnItemLongClickListener {
    final MainActivity activity;
    final AlertDialog dialog;
    final StateSlotAdapter adapter;

    StateSlotLongClickListener(MainActivity mainActivity, AlertDialog alertDialog, StateSlotAdapter stateSlotAdapter) {
        activity = mainActivity;
        dialog = alertDialog;
        adapter = stateSlotAdapter;
    }

    public final boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Position 0, the SRAM slot in the save and restore mapping, cannot be deleted here.
        if (position > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(dialog.getContext());
            builder.setTitle(activity.getString(StringIds.deleteStateTitle));
            builder.setMessage(activity.getString(StringIds.deleteStateMessage));
            builder.setCancelable(true);
            builder.setNegativeButton(activity.getString(StringIds.cancel), new DeleteCancelListener(this));
            builder.setPositiveButton(activity.getString(StringIds.confirm), new DeleteConfirmListener(this, position));
            builder.show();
        }
        // Returning true consumes the long press, so no ordinary item click follows it.
        return true;
    }
}
