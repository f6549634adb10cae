/*
 * Positive button of the delete-state confirmation: removes the chosen slot's state file and its
 * screenshot, then refreshes the slot list.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

final class DeleteConfirmListener implements DialogInterface.OnClickListener {
    final StateSlotLongClickListener parent;
    final int position;

    DeleteConfirmListener(StateSlotLongClickListener longClickListener, int pos) {
        parent = longClickListener;
        position = pos;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // Position 1 maps to stateFilePath itself and position n to stateFilePath plus "." and
        // (n-1); the screenshot always takes the suffix, so position 3 deletes ".2" files.
        parent.activity.appInfo.getCachedFile(position == 1 ? parent.activity.stateFilePath : parent.activity.stateFilePath + "." + (position - 1)).delete();
        parent.activity.appInfo.getCachedFile(parent.activity.screenshotPath + "." + (position - 1)).delete();
        parent.adapter.notifyDataSetChanged();
    }
}
