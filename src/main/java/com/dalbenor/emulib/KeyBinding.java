/*
 * One key in the key editor: assignedKey starts at defaultKey, and the label replaces the "Key
 * <name>" text when set.
 */
package com.dalbenor.emulib;

public final class KeyBinding {

    final KeyEditor editor;
    public String label;
    public int defaultKey;
    public int assignedKey;

    public KeyBinding(KeyEditor keyEditor, int key) {
        editor = keyEditor;
        label = null;
        defaultKey = key;
        assignedKey = key;
    }

    public final String toString() {
        return label != null ? label : "Key " + KeyEditor.keyCodeName(defaultKey);
    }
}
