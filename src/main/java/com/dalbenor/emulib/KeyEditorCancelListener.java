/*
 * Cancel button of the key-capture dialog: it ends capture and cancels the dialog, keeping no
 * captured key.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

final class KeyEditorCancelListener implements DialogInterface.OnClickListener {

    final KeyEditor editor;

    KeyEditorCancelListener(KeyEditor keyEditor) {
        editor = keyEditor;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        editor.endCapture();
        dialog.cancel();
    }
}
