/*
 * Plugs this cheat format into the shared editor: parsed lines become Cheat items, Cheat.ANY pulls
 * codes out of typed text, and a line counts as a cheat only on an exact Cheat.LINE match.
 */
package com.dalbenor.mg;

import com.dalbenor.emulib.Item;

import java.util.regex.Pattern;

/** The cheat editor for this emulator's cheat lines ("C0A5-09"). */
public class CheatEditor extends com.dalbenor.emulib.CheatEditor {
    @Override
    protected Item parseCheat(String line) {
        return new Cheat(line);
    }

    @Override
    protected Pattern cheatPattern() {
        return Cheat.ANY;
    }

    @Override
    protected boolean isCheatLine(String line) {
        return Cheat.LINE.matcher(line).matches();
    }
}
