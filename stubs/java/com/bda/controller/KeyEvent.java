// Stand-in for the MOGA controller library: a button event of the controller.
// Action and key code use the values of android.view.KeyEvent, as the callers pass them on.
package com.bda.controller;

public class KeyEvent {
    private final int action;
    private final int keyCode;

    public KeyEvent(int action, int keyCode) {
        this.action = action;
        this.keyCode = keyCode;
    }

    public final int getAction() {
        return action;
    }

    public final int getKeyCode() {
        return keyCode;
    }
}
