/*
 * Removes the editor's color picker view from its parent and leaves the palette entry unchanged;
 * the picker must still have a parent when the button is clicked.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;
import android.view.ViewGroup;

final class PaletteCancelListener implements DialogInterface.OnClickListener {
    final PaletteEditor editor;
    PaletteCancelListener(PaletteEditor editor) {
        this.editor = editor;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        ((ViewGroup)editor.colorPickerView.getParent()).removeView(editor.colorPickerView);
    }
}
