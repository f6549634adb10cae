/*
 * Dialog button handler that just cancels the dialog that raised it, whichever button was pressed.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

final class CancelDialogListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    CancelDialogListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
