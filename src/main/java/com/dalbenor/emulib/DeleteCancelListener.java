/*
 * Negative button of the delete-state confirmation: cancels the dialog and deletes nothing.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

final class DeleteCancelListener implements DialogInterface.OnClickListener {
    final StateSlotLongClickListener parent;

    DeleteCancelListener(StateSlotLongClickListener longClickListener) {
        parent = longClickListener;
    }

    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
