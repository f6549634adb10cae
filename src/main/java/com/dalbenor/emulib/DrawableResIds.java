/*
 * Holds a single fixed integer constant in the public field value.
 */
package com.dalbenor.emulib;

public final class DrawableResIds {
    public static final int value = 2131230728;
}
