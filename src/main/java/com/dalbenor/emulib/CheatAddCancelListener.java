/*
 * Keeps the CheatEditor it is built with, though the click body never reads it.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

/**
 * Click handler that does nothing, so the button only closes the dialog.
 */
final class CheatAddCancelListener implements DialogInterface.OnClickListener {
    final CheatEditor editor;

    CheatAddCancelListener(CheatEditor editor) {
        this.editor = editor;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
