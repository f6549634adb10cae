/*
 * Cancels the key-mapping dialog without saving any keys, and first drops the tab's keyDialog
 * reference to it.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnClickListener {
    final PreferenceTab tab;
    DialogCancelListener(PreferenceTab tab) {
        this.tab = tab;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        tab.keyDialog = null;
        dialog.cancel();
    } 
}
