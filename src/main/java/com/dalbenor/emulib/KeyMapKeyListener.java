/*
 * Handles key presses while the key-mapping dialog is open, using state kept on the PreferenceTab.
 * An event may first be translated by InputHandler for an iCade-style controller or a remapped
 * controller. Only fresh key-down events count. Each key toggles in or out of tab.selectedKeys,
 * and the dialog message lists the current selection. Back cancels the dialog. The same key
 * pressed three times in a row saves the selection through saveSelectedKeys and closes the dialog.
 */
package com.dalbenor.emulib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

import java.util.HashSet;

final class KeyMapKeyListener implements DialogInterface.OnKeyListener {
    final PreferenceTab tab;
    KeyMapKeyListener(PreferenceTab tab) {
        this.tab = tab;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (tab.icadeEnabled) {
            // The legacy mapping may return null for a key it swallows; that event is consumed
            // with no further effect.
            event = InputHandler.mapKeyEventLegacy(event);
            if (event == null)
                return true;
            keyCode = event.getKeyCode();
        }

        if (tab.wmoteEnabled) {
            event = InputHandler.remapKeyEvent(event);
            keyCode = event.getKeyCode();
        }

        // Key-up events and auto-repeats are consumed but ignored, so holding a key counts as one
        // press.
        if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0)
            return true;

        // BACK with ALT pressed is treated as the B button
        if (keyCode == KeyEvent.KEYCODE_BACK && event.isAltPressed())
            keyCode = KeyEvent.KEYCODE_BUTTON_B;

        // Calculate how many times this key has been repeatedly hit
        if (keyCode == tab.lastKey)
            ++tab.pressCount;
        else {
            // lastKey holds the last key code and pressCount how many times in a row it was
            // pressed.
            tab.lastKey = keyCode;
            tab.pressCount = 1;
        }

        if (InputHandler.isBackKey(event)) {
            tab.keyDialog = null;
            dialog.cancel();
        } else if (tab.pressCount >= 3) {
            // Example: pressing A three times adds A, removes it again, and on the third press
            // saves. A ends up mapped just as it was before the three presses.
            tab.saveSelectedKeys();
            tab.keyDialog = null;
            dialog.dismiss();
        } else {
            if (tab.selectedKeys.contains(keyCode))
                tab.selectedKeys.remove(keyCode);
            else
                tab.selectedKeys.add(keyCode);

            // The names are rebuilt from scratch in HashSet iteration order, so the listed order
            // need not match the order of the presses.
            tab.mappedKeyNames = null;
            for (Integer key : (HashSet<Integer>) tab.selectedKeys)
                tab.mappedKeyNames = tab.mappedKeyNames != null ? tab.mappedKeyNames + ", " + KeyEditor.keyCodeName(key) : KeyEditor.keyCodeName(key);

            ((AlertDialog)dialog).setMessage(tab.mappedKeyNames != null ? "Mapped " + tab.mappedKeyNames : "No keys mapped.");
        }
        // Returning true consumes every key, so none reaches the dialog's default handling, Back
        // included.
        return true;
    }
}
