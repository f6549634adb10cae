/*
 * OK button of the key-capture dialog: it commits the captured key unless the count is 2 or no key
 * is captured, then ends capture.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

final class KeyConfirmListener implements DialogInterface.OnClickListener {

    final KeyEditor editor;
    final KeyBinding item;

    KeyConfirmListener(KeyEditor keyEditor, KeyBinding keyBinding) {
        editor = keyEditor;
        item = keyBinding;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // A count of 2 is the state where the second press toggled the binding back to its
        // default, so nothing is committed.
        if (editor.captureCount > 0 && editor.captureCount != 2 && editor.capturedKey > 0) {
            editor.assignKey(item, editor.capturedKey);
        }
        editor.endCapture();
        dialog.dismiss();
    }
}
