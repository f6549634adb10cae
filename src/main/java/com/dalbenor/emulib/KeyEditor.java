/*
 * Key remapping screen with one KeyBinding row per key code. Each row shows its stored assignment,
 * and a capture dialog lets the user pick a new key for it. Assignments live in shared preferences
 * under "CfgKey_" plus the key's name. The owner's entry holds the code it should produce, and the
 * chosen key's entry holds minus the owner's code; assignKey keeps both sides in step. endCapture
 * reloads every row's assignedKey from the preferences, so the rows only show a change after it
 * runs.
 */
package com.dalbenor.emulib;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lets every device key stand in for another one. Tapping a row opens a dialog that captures the
 * next key; the choice is stored as CfgKey_<NAME> and MainActivity applies it with setKeyRemap.
 */
public class KeyEditor extends ListActivity
{
    /**
     * Key names by Android key code (InputHandler remaps codes 0..255), the KEYCODE_ names without
     * their prefix. The table is our own, so names match what Preferences.initDefaults writes on
     * every system.
     */
    static final String[] keyNames = {
        "UNKNOWN", "SOFT_LEFT", "SOFT_RIGHT", "HOME", "BACK", "CALL", "ENDCALL", "0", "1", "2", "3", "4", "5",
        "6", "7", "8", "9", "STAR", "POUND", "DPAD_UP", "DPAD_DOWN", "DPAD_LEFT", "DPAD_RIGHT", "DPAD_CENTER",
        "VOLUME_UP", "VOLUME_DOWN", "POWER", "CAMERA", "CLEAR", "A", "B", "C", "D", "E", "F", "G", "H", "I",
        "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "COMMA", "PERIOD",
        "ALT_LEFT", "ALT_RIGHT", "SHIFT_LEFT", "SHIFT_RIGHT", "TAB", "SPACE", "SYM", "EXPLORER", "ENVELOPE",
        "ENTER", "DEL", "GRAVE", "MINUS", "EQUALS", "LEFT_BRACKET", "RIGHT_BRACKET", "BACKSLASH", "SEMICOLON",
        "APOSTROPHE", "SLASH", "AT", "NUM", "HEADSETHOOK", "FOCUS", "PLUS", "MENU", "NOTIFICATION", "SEARCH",
        "MEDIA_PLAY_PAUSE", "MEDIA_STOP", "MEDIA_NEXT", "MEDIA_PREVIOUS", "MEDIA_REWIND", "MEDIA_FAST_FORWARD",
        "MUTE", "PAGE_UP", "PAGE_DOWN", "PICTSYMBOLS", "SWITCH_CHARSET", "BUTTON_A", "BUTTON_B", "BUTTON_C",
        "BUTTON_X", "BUTTON_Y", "BUTTON_Z", "BUTTON_L1", "BUTTON_R1", "BUTTON_L2", "BUTTON_R2",
        "BUTTON_THUMBL", "BUTTON_THUMBR", "BUTTON_START", "BUTTON_SELECT", "BUTTON_MODE", "ESCAPE",
        "FORWARD_DEL", "CTRL_LEFT", "CTRL_RIGHT", "CAPS_LOCK", "SCROLL_LOCK", "META_LEFT", "META_RIGHT",
        "FUNCTION", "SYSRQ", "BREAK", "MOVE_HOME", "MOVE_END", "INSERT", "FORWARD", "MEDIA_PLAY",
        "MEDIA_PAUSE", "MEDIA_CLOSE", "MEDIA_EJECT", "MEDIA_RECORD", "F1", "F2", "F3", "F4", "F5", "F6", "F7",
        "F8", "F9", "F10", "F11", "F12", "NUM_LOCK", "NUMPAD_0", "NUMPAD_1", "NUMPAD_2", "NUMPAD_3",
        "NUMPAD_4", "NUMPAD_5", "NUMPAD_6", "NUMPAD_7", "NUMPAD_8", "NUMPAD_9", "NUMPAD_DIVIDE",
        "NUMPAD_MULTIPLY", "NUMPAD_SUBTRACT", "NUMPAD_ADD", "NUMPAD_DOT", "NUMPAD_COMMA", "NUMPAD_ENTER",
        "NUMPAD_EQUALS", "NUMPAD_LEFT_PAREN", "NUMPAD_RIGHT_PAREN", "VOLUME_MUTE", "INFO", "CHANNEL_UP",
        "CHANNEL_DOWN", "ZOOM_IN", "ZOOM_OUT", "TV", "WINDOW", "GUIDE", "DVR", "BOOKMARK", "CAPTIONS",
        "SETTINGS", "TV_POWER", "TV_INPUT", "STB_POWER", "STB_INPUT", "AVR_POWER", "AVR_INPUT", "PROG_RED",
        "PROG_GREEN", "PROG_YELLOW", "PROG_BLUE", "APP_SWITCH", "BUTTON_1", "BUTTON_2", "BUTTON_3", "BUTTON_4",
        "BUTTON_5", "BUTTON_6", "BUTTON_7", "BUTTON_8", "BUTTON_9", "BUTTON_10", "BUTTON_11", "BUTTON_12",
        "BUTTON_13", "BUTTON_14", "BUTTON_15", "BUTTON_16", "LANGUAGE_SWITCH", "MANNER_MODE", "3D_MODE",
        "CONTACTS", "CALENDAR", "MUSIC", "CALCULATOR", "ZENKAKU_HANKAKU", "EISU", "MUHENKAN", "HENKAN",
        "KATAKANA_HIRAGANA", "YEN", "RO", "KANA", "ASSIST", "BRIGHTNESS_DOWN", "BRIGHTNESS_UP",
        "MEDIA_AUDIO_TRACK", "SLEEP", "WAKEUP", "PAIRING", "MEDIA_TOP_MENU", "11", "12", "LAST_CHANNEL",
        "TV_DATA_SERVICE", "VOICE_ASSIST", "TV_RADIO_SERVICE", "TV_TELETEXT", "TV_NUMBER_ENTRY",
        "TV_TERRESTRIAL_ANALOG", "TV_TERRESTRIAL_DIGITAL", "TV_SATELLITE", "TV_SATELLITE_BS",
        "TV_SATELLITE_CS", "TV_SATELLITE_SERVICE", "TV_NETWORK", "TV_ANTENNA_CABLE", "TV_INPUT_HDMI_1",
        "TV_INPUT_HDMI_2", "TV_INPUT_HDMI_3", "TV_INPUT_HDMI_4", "TV_INPUT_COMPOSITE_1",
        "TV_INPUT_COMPOSITE_2", "TV_INPUT_COMPONENT_1", "TV_INPUT_COMPONENT_2", "TV_INPUT_VGA_1",
        "TV_AUDIO_DESCRIPTION", "TV_AUDIO_DESCRIPTION_MIX_UP", "TV_AUDIO_DESCRIPTION_MIX_DOWN", "TV_ZOOM_MODE"
    };

    /**
     * Filled in code order starting at 1, so list position p holds key code p+1.
     */
    ArrayList bindings;
    KeyBindingAdapter adapter;
    SharedPreferences prefs;
    boolean icadeEnabled;
    boolean wmoteEnabled;
    // The last key captured and how many times in a row it was pressed
    int capturedKey;
    int captureCount;

    static String keyCodeName(int key)
    {
        // Codes inside the table use it, so names stay the same across releases; larger codes fall
        // back to the platform's name with the KEYCODE_ prefix removed.
        if(key >= 0 && key < keyNames.length)
            return keyNames[key];
        else
            return KeyEvent.keyCodeToString(key).replaceAll("^KEYCODE_","");
    }

    // Stored assignment of a key: its own code, another key's code, or minus the code using it
    private int storedKey(int key)
    {
        // The default is the key itself, so a key with no entry maps to itself; with nothing
        // stored, storedKey(29) for A is 29.
        return prefs.getInt("CfgKey_"+keyCodeName(key), key);
    }

    /**
     * Makes the key "key" produce the binding's key. The key the binding held before is freed,
     * and the row of "key" shows that it is used for this binding (a negative value, which
     * MainActivity's setKeyRemap refuses, so that key stays mapped here). A partner entry is
     * removed only while it still points back: a key's row may have been given its own
     * assignment since.
     */
    void assignKey(KeyBinding item, int key)
    {
        // Every storedKey read below sees the preferences as they were before this call, because
        // the editor's changes only take effect at commit.
        int own = item.defaultKey;
        int old = storedKey(own);
        SharedPreferences.Editor editor = prefs.edit();

        // Frees the key this row held before, but only if that key's entry still points back.
        // Example: row A (29) holding B (30) with CfgKey_B = -29 gets CfgKey_B removed here.
        if(old > 0 && old != own && storedKey(old) == -own)
            editor.remove("CfgKey_"+keyCodeName(old));
        if(key != own)
        {
            // Example: assigning B (30) to row A (29) with nothing stored makes prev 30, so
            // neither removal runs. Then CfgKey_A becomes 30 and CfgKey_B becomes -29.
            int prev = storedKey(key);
            // Key is already used by another row that still points at it, so that row's entry is
            // removed and the row falls back to its own key.
            if(prev < 0 && storedKey(-prev) == key)
                editor.remove("CfgKey_"+keyCodeName(-prev));
            else if(prev > 0 && prev != key && storedKey(prev) == -key)
                editor.remove("CfgKey_"+keyCodeName(prev));
            editor.putInt("CfgKey_"+keyCodeName(own), key);
            editor.putInt("CfgKey_"+keyCodeName(key), -own);
        }
        else
        {
            if(old < 0 && storedKey(-old) == own)
                editor.remove("CfgKey_"+keyCodeName(-old));
            editor.remove("CfgKey_"+keyCodeName(own));
        }
        // commit applies the edits before returning, so an endCapture called afterwards reads the
        // new assignments.
        editor.commit();
    }

    // Ends a capture dialog: forgets the captured key and shows the stored assignments again
    void endCapture()
    {
        capturedKey = 0;
        captureCount = 0;
        for(int i = 0; i < bindings.size(); ++i)
        {
            KeyBinding item = (KeyBinding)bindings.get(i);
            // A negative value means this row's key is being used by the row whose code is its
            // absolute value.
            item.assignedKey = storedKey(item.defaultKey);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        prefs = AppInfo.getAppPrefs(this);
        icadeEnabled = prefs.getBoolean("CfgICADE",false);
        wmoteEnabled = prefs.getBoolean("CfgWMOTE",false);

        // One row for every known key but UNKNOWN
        bindings = new ArrayList();
        for(int i = 1; i < keyNames.length; ++i)
            bindings.add(new KeyBinding(this, i));
        adapter = new KeyBindingAdapter(this, this, LayoutIds.keyRow, bindings);
        setListAdapter(adapter);
        // Loads every row's current assignment before the list is first shown.
        endCapture();
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);
        KeyBinding item = adapter.getBinding(position);
        // Cleared before each dialog so a count left by an earlier dialog does not carry over.
        capturedKey = 0;
        captureCount = 0;

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(item.toString());
        builder.setMessage("Press the key to assign");
        // Not cancelable, so BACK reaches the key listener, which cancels on it
        builder.setCancelable(false);
        builder.setOnKeyListener(new KeyCaptureListener(this, item));
        builder.setPositiveButton("Confirm", new KeyConfirmListener(this, item));
        builder.setNegativeButton("Cancel", new KeyEditorCancelListener(this));
        builder.show();
    }
}
