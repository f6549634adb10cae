/*
 * Plugs this cheat format into the shared cheat book: codes become Cheat items, and a code is
 * supported only when it matches Cheat.LINE exactly.
 */
package com.dalbenor.mg;

import com.dalbenor.emulib.Item;

/** The cheat book for this emulator's cheat lines ("C0A5-09"). */
public class Cheatopedia extends com.dalbenor.emulib.Cheatopedia {
    @Override
    protected Item createCheat(String code) {
        return new Cheat(code);
    }

    @Override
    protected boolean isSupportedCode(String code) {
        return Cheat.LINE.matcher(code).matches();
    }
}
