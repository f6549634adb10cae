/*
 * Saves the selected keys to the mapped preference, drops the tab's dialog reference and dismisses
 * the dialog, which is the same ending as a third repeated key press.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

final class ResetDialogListener implements DialogInterface.OnClickListener {
    final PreferenceTab tab;
    ResetDialogListener(PreferenceTab tab) {
        this.tab = tab;
    }

    @Override
    public final void onClick(DialogInterface dialog, int id) {
        tab.saveSelectedKeys();
        tab.keyDialog = null;
        dialog.dismiss();
    } 
}
