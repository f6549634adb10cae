/*
 * A labelled palette color stored as 24-bit RGB.
 */
package com.dalbenor.emulib;

public final class PaletteColor {
    public String label;
    public int color;
    
    public PaletteColor(PaletteColor color) {
        this.label = color.label;
        this.color = color.color;
    }
    
    public PaletteColor(String label, int color) {
        this.label = label;
        // The alpha byte is dropped, so 0xFF123456 is stored as 0x123456.
        this.color = 0xFFFFFF & color;
    }

    @Override
    public final String toString() {
        return String.format("%s: #%06X", label, color & 0xFFFFFF);
    }
}
