/*
 * Holds text with pending and ready flags; setText stores it, clears both flags and returns false;
 * toString returns the text, null until set.
 */
package com.dalbenor.emulib;

public class Item {
    protected boolean pending = false;
    protected boolean ready = false;
    protected String text = null;

    public final boolean isReady() {
        return this.ready;
    }

    public boolean setText(String text) {
        this.text = text;
        this.pending = false;
        this.ready = false;
        return false;
    }

    @Override
    public String toString() {
        return this.text;
    }
}
