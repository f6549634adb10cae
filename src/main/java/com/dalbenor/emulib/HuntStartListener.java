/*
 * OK button of the memory-hunt dialog. It reads the address, the note and two radio groups, packs
 * the choices into a flag number, and resets and restarts the native hunt with them.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Toast;

final class HuntStartListener implements DialogInterface.OnClickListener {
    final MainActivity activity;
    final View view;

    HuntStartListener(MainActivity mainActivity, View view) {
        activity = mainActivity;
        this.view = view;
    }
    public final void onClick(DialogInterface dialog, int which) {
        int flags = 0;
        EditText address = (EditText)view.findViewById(ViewIds.huntAddress);
        EditText note = (EditText)view.findViewById(ViewIds.huntNote);
        RadioGroup typeGroup = (RadioGroup)view.findViewById(ViewIds.huntTypeGroup);
        RadioGroup signGroup = (RadioGroup)view.findViewById(ViewIds.huntSignGroup);
        String addr = address.getText().toString();
        String memo = note.getText().toString();
        // An empty note falls back to the address text.
        if (memo.length() <= 0) {
            memo = addr;
        }
        // Signed adds 2048 and types 1 to 4 add 0x100 to 0x400, while type 0 adds nothing. Signed
        // with type 2 gives 2048+512=2560.
        flags = 2048 * (signGroup.getCheckedRadioButtonId() == ViewIds.huntSigned ? 1 : 0);
        int typeId = typeGroup.getCheckedRadioButtonId();
        if (typeId != ViewIds.huntType0) {
            if (typeId == ViewIds.huntType1) {
                flags += 0x100;
            } else if (typeId == ViewIds.huntType2) {
                flags += 0x200;
            } else if (typeId == ViewIds.huntType3) {
                flags += 0x300;
            } else if (typeId == ViewIds.huntType4) {
                flags += 0x400;
            }
        }
        activity.handleNatively("!hunt reset");
        // Sent as "!hunt address,note,flags" after the reset, so any earlier hunt is cleared
        // first.
        activity.handleNatively("!hunt " + addr + "," + memo + "," + flags);
        Toast.makeText(activity.getApplicationContext(), activity.getString(StringIds.huntStarted), Toast.LENGTH_LONG).show();
    }
}
