/*
 * Holds no state, so a single instance can serve the buttons of any number of dialogs.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

/**
 * Cancels the dialog, which fires its cancel listener.
 */
final class MessageCancelClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.cancel();
    }
}
