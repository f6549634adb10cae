/*
 * Dialog button handler that passes the text typed in the dialog to CheatEditor.addCheats for
 * insertion at the stored index, and shows a short noValidCheat toast when addCheats returns zero
 * or less.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

final class CheatAddListener implements DialogInterface.OnClickListener {
    final CheatEditor editor;
    final int index;
    final EditText input;

    CheatAddListener(CheatEditor editor, int index, EditText input) {
        this.editor = editor;
        this.index = index;
        this.input = input;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // add a new cheat at this point
        if (CheatEditor.addCheats(editor, index, input.getText().toString()) <= 0) {
            Toast.makeText(editor.getApplicationContext(), editor.getString(StringIds.noValidCheat), Toast.LENGTH_SHORT).show();
        }
    }
}
