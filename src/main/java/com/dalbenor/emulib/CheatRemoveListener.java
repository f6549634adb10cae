/*
 * Dialog button handler that, when its confirmed flag is set, removes the cheat at the stored
 * position from the editor's list and refreshes the editor's adapter.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

final class CheatRemoveListener implements DialogInterface.OnClickListener {
    final CheatEditor editor;
    final boolean confirmed;
    final int position;

    CheatRemoveListener(CheatEditor editor, int position) {
        this.editor = editor;
        this.confirmed = false;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (confirmed) {
            editor.cheats.remove(position);
            editor.adapter.notifyDataSetChanged();
        }
    }
}
