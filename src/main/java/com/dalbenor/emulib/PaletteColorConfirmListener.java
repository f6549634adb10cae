/*
 * On confirm, removes the color picker view from its parent and copies editor.currentColor into
 * the chosen PaletteColor.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;
import android.view.ViewGroup;

final class PaletteColorConfirmListener implements DialogInterface.OnClickListener {
    final PaletteEditor editor;
    final PaletteColor color;
    PaletteColorConfirmListener(PaletteEditor editor, PaletteColor color) {
        this.editor = editor;
        this.color = color;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        ((ViewGroup)editor.colorPickerView.getParent()).removeView(editor.colorPickerView);
        color.color = editor.currentColor;
        // The entry was changed in place, so notifying the adapter is enough to redraw its row.
        editor.adapter.notifyDataSetChanged();
    }
}
