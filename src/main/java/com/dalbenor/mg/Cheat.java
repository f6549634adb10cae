/*
 * A cheat line type whose setText stores the text through Item and sets ready only when the whole
 * text matches LINE, so "C0A5-9" is kept but not ready. ANY finds codes inside longer text; its
 * word boundaries stop a code buried in a longer hex run, such as "C0A55-09", from counting.
 */
package com.dalbenor.mg;

import com.dalbenor.emulib.Item;

import java.util.regex.Pattern;

/**
 * One cheat of this emulator: a line "C0A5-09", a hex RAM address (4 digits), a dash and a hex
 * value (2 digits). The core reads and writes its cheat files in the same form.
 */
final class Cheat extends Item {
    /** Exactly one cheat. */
    static final Pattern LINE = Pattern.compile("[0-9A-F]{4}-[0-9A-F]{2}", Pattern.CASE_INSENSITIVE);
    /** Every cheat in a text. */
    static final Pattern ANY = Pattern.compile("\\b" + LINE.pattern() + "\\b", Pattern.CASE_INSENSITIVE);

    Cheat(String line) {
        setText(line);
    }

    /** Ready exactly when the text is one cheat. */
    @Override
    public boolean setText(String text) {
        super.setText(text);
        ready = LINE.matcher(text).matches();
        return ready;
    }
}
