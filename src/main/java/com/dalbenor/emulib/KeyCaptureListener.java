/*
 * Key listener of the key-capture dialog. It captures presses for one binding, counts repeats of
 * the same key, and commits the key on the third press in a row.
 */
package com.dalbenor.emulib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.KeyEvent;

final class KeyCaptureListener implements DialogInterface.OnKeyListener {

    final KeyEditor editor;
    final KeyBinding item;

    KeyCaptureListener(KeyEditor keyEditor, KeyBinding keyBinding) {
        editor = keyEditor;
        item = keyBinding;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
        KeyEvent event;
        event = keyEvent;
        int key = keyCode;
        // An iCade mapping may return null, and that key is swallowed.
        if (editor.icadeEnabled) {
            event = InputHandler.mapKeyEventLegacy(keyEvent);
            if (event == null) {
                return true;
            }
            key = event.getKeyCode();
        }
        if (editor.wmoteEnabled) {
            event = InputHandler.remapKeyEvent(event);
            key = event.getKeyCode();
        }
        // Only fresh key-down events count; releases and auto-repeats are consumed and ignored.
        if (event.getAction() != KeyEvent.ACTION_DOWN || event.getRepeatCount() != 0) {
            return true;
        }
        if (key == KeyEvent.KEYCODE_BACK && event.isAltPressed()) {
            key = KeyEvent.KEYCODE_BUTTON_B;
        }
        // Counts presses of the same key in a row; a different key restarts the count at 1.
        if (key == editor.capturedKey) {
            editor.captureCount++;
        } else {
            editor.capturedKey = key;
            editor.captureCount = 1;
        }
        if (InputHandler.isBackKey(event)) {
            editor.endCapture();
            dialog.cancel();
        } else {
            // Each press toggles the binding between the key and its default. Pressing A three
            // times gives A, then the default with an empty message, then A again, which is
            // committed on the third press.
            if (item.assignedKey == key) {
                item.assignedKey = item.defaultKey;
            } else {
                item.assignedKey = key;
            }
            ((AlertDialog)dialog).setMessage(editor.captureCount != 2 ? "Assign to key " + KeyEditor.keyCodeName(editor.capturedKey) : "");
            if (editor.captureCount >= 3) {
                editor.assignKey(item, editor.capturedKey);
                editor.endCapture();
                dialog.dismiss();
            }
        }
        return true;
    }
}
