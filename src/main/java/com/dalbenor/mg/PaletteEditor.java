/*
 * Supplies the shared palette editor's default colours, sixteen named entries built from two
 * parallel tables.
 */
package com.dalbenor.mg;

import com.dalbenor.emulib.PaletteColor;

import java.util.ArrayList;

/** The palette editor, starting from the 16 colours of the TMS9918 modes (SG-1000, SC-3000). */
public class PaletteEditor extends com.dalbenor.emulib.PaletteEditor {
    private static final String[] NAMES = {
        "Transparent", "Black", "Medium Green", "Light Green", "Dark Blue", "Light Blue", "Dark Red", "Cyan",
        "Medium Red", "Light Red", "Dark Yellow", "Light Yellow", "Dark Green", "Magenta", "Gray", "White"
    };
    private static final int[] COLORS = {
        0x000000, 0x000000, 0x21C842, 0x5EDC78, 0x5455ED, 0x7D76FC, 0xD4524D, 0x42EBF5,
        0xFC5554, 0xFF7978, 0xD4C154, 0xE6CE80, 0x21B03B, 0xC95BBA, 0xCCCCCC, 0xFFFFFF
    };

    @Override
    protected ArrayList getDefaultColors() {
        // A new list on every call, so changes made to it leave the static tables untouched.
        ArrayList colors = new ArrayList();
        // NAMES and COLORS are parallel, with index i giving one colour's name and RGB value. The
        // loop is bounded by COLORS only, so a colour added without a matching name throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < COLORS.length; i++) {
            colors.add(new PaletteColor(NAMES[i], COLORS[i]));
        }
        return colors;
    }
}
