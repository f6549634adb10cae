/*
 * Dialog button handler that normalises the edited cheat text. When the editor accepts the result
 * as a cheat line, it writes it into the item and refreshes the list; otherwise it shows the
 * noValidCheat toast.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Toast;

final class CheatSaveListener implements DialogInterface.OnClickListener {
    final CheatEditor editor;
    final EditText input;
    final Item cheat;
    final boolean isNew;
    final int position;

    CheatSaveListener(CheatEditor editor, EditText input, Item cheat, int position) {
        this.editor = editor;
        this.input = input;
        this.cheat = cheat;
        this.isNew = false;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Strips leading and trailing spaces and collapses each run of spaces to one, e.g. "  A
        // B " becomes "A B"; tabs are left as they are.
        String stext = input.getText().toString().replaceAll("^ *", "").replaceAll(" *$", "").replaceAll("  *", " ");
        if (editor.isCheatLine(stext)) {
            // User changed cheat, display this immediately!
            cheat.setText(stext);
            editor.adapter.notifyDataSetChanged();
        } else {
            Toast.makeText(editor.getApplicationContext(), editor.getString(StringIds.noValidCheat), Toast.LENGTH_SHORT).show();
            // removed bogus cheat
            if (isNew) {
                editor.cheats.remove(position);
                editor.adapter.notifyDataSetChanged();
            }
        }
    }
}
