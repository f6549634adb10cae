package com.dalbenor.emulib;

import android.content.DialogInterface;

/**
 * Click handler that does nothing, so the button only closes the dialog.
 */
final class NoOpClickListener2 implements DialogInterface.OnClickListener {
    final CheatEditor editor;

    NoOpClickListener2(CheatEditor editor) {
        this.editor = editor;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
    }
}
