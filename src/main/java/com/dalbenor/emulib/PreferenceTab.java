/*
 * Builds one settings page from the XML resource named by the "Page" extra, then removes entries
 * that the device, the app's manifest metadata or the emulator mode rules out. Summaries are kept
 * current by onSharedPreferenceChanged, which onCreate replays for every stored key and which
 * stays registered from onResume to onPause. It shows the chosen list entry, or the key names
 * mapped to a joystick entry. dispatchKeyEvent can translate keys when the CfgICADE or CfgWMOTE
 * options are on, sends them to an open key-mapping dialog, or turns gamepad buttons into ENTER
 * and BACK. Listener objects built in onCreate share the mapping state held in mappingPref,
 * selectedKeys and keyDialog, and saveSelectedKeys writes the collected codes back.
 */
package com.dalbenor.emulib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@SuppressWarnings("deprecation")
public class PreferenceTab extends PreferenceActivity implements
    SharedPreferences.OnSharedPreferenceChangeListener
{
    /**
     * Skips keys that are not on this page, so every page can run the same removal list; the
     * removal is made on the root screen.
     */
    private void removePref(String name)
    {
        Preference p = findPreference(name);
        if(p != null)
            this.getPreferenceScreen().removePreference(p);
    }
    /**
     * A key that is absent from the page is ignored, as in removePref.
     */
    private void setClickListener(String name,Preference.OnPreferenceClickListener function)
    {
        Preference p = findPreference(name);
        if(p != null)
            p.setOnPreferenceClickListener(function);
    }

    //================================
    // BEGIN JOYSTICK MAPPING SUPPORT
    //================================

    private static String keyCodesToNames(String key_codes)
    {
        // Joins display names with ", ". For example, "96,99" becomes KeyEditor's name for 96,
        // then ", ", then its name for 99. An entry that does not parse as an integer, or whose
        // lookup throws, is shown as its raw text, so "" yields "".
        String result = null;
        String[] key_array = key_codes.split(",");
        for(String key_code : key_array)
        {
            String key_name = key_code;
            try
            {
                key_name = KeyEditor.keyCodeName(Integer.parseInt(key_code));
            }
            catch(Exception e) {};
            // A null result marks the first entry, which keeps a separator from appearing in front
            // of it.
            result = (result == null) ? key_name : result+", "+key_name;
        }
        return (result != null) ? result : "";
    }

    // Stores the selected key codes as a comma-separated list in the preference being mapped
    void saveSelectedKeys()
    {
        // Does nothing unless a mapping is in progress.
        if(mappingPref != null)
        {
            // The codes come from a HashSet, so they are stored in the set's iteration order, not
            // the order in which they were pressed.
            Enumeration keys = Collections.enumeration(selectedKeys);
            String value = "";
            while(keys.hasMoreElements())
            {
                String key = keys.nextElement().toString();
                // A comma is added only when more codes follow. For example, {96, 99} gives
                // "96,99" or "99,96".
                value = value + key + (keys.hasMoreElements() ? "," : "");
            }
            SharedPreferences.Editor editor = mappingPref.getEditor();
            // An empty selection deletes the key instead of storing "", so the summary shows the
            // not-mapped text.
            if(value.equals(""))
                editor.remove(mappingPref.getKey());
            else
                editor.putString(mappingPref.getKey(), value);
            editor.commit();
            // Clearing the field ends the mapping, so a second call writes nothing.
            mappingPref = null;
        }
    }

    /**
     * The preference whose keys are being collected, or null when no mapping is under way.
     */
    Preference mappingPref;
    /**
     * Null when this page has no "CfgJoyMapping" screen. In that case onCreate wires no mapping
     * listeners and the handler keeps no key-name summaries.
     */
    PreferenceScreen joyMappingScreen;
    /**
     * Created only when the mapping screen exists.
     */
    HashSet selectedKeys;
    /**
     * While this is non-null, dispatchKeyEvent sends every key to this dialog.
     */
    AlertDialog keyDialog;
    String mappedKeyNames;
    /**
     * Set in onCreate to the given or guessed mode.
     */
    String emulatorType;
    int lastKey;
    int pressCount;


    /*
        When enabled, iCade and Wiimote key events are translated first,
        and a translated event is dispatched anew.
     */
    boolean icadeEnabled;
    boolean wmoteEnabled;
    /**
     * Runs its stages in a fixed order: translation, then the mapping dialog, then gamepad
     * conversion, then normal handling.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if(icadeEnabled)
        {
            int original = event.getKeyCode();
            event = InputHandler.mapKeyEventLegacy(event);
            // A null result is treated as consumed: the key is reported handled and nothing else
            // sees it.
            if(event == null)
                return true;
            if(event.getKeyCode() != original)
            {
                // A changed key code is dispatched again through this method, so the new event
                // also passes the later stages. An unchanged event simply falls through.
                dispatchKeyEvent(event);
                return true;
            }
        }

        if(wmoteEnabled)
        {
            int original = event.getKeyCode();
            event = InputHandler.remapKeyEvent(event);
            if(event.getKeyCode() != original)
            {
                dispatchKeyEvent(event);
                return true;
            }
        }

        // This check comes before the gamepad conversion, so gamepad buttons pressed while mapping
        // reach the dialog as themselves rather than as ENTER or BACK.
        if(keyDialog != null)
        {
            keyDialog.dispatchKeyEvent(event);
            return true;
        }

        // Gamepad buttons act as ENTER and BACK
        switch(event.getKeyCode())
        {
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_BUTTON_X:
            case KeyEvent.KEYCODE_BUTTON_START:
                // The new event keeps the original action, so down and up presses still arrive in
                // pairs.
                dispatchKeyEvent(new KeyEvent(event.getAction(),KeyEvent.KEYCODE_ENTER));
                return true;

            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_BUTTON_Y:
                dispatchKeyEvent(new KeyEvent(event.getAction(),KeyEvent.KEYCODE_BACK));
                return true;

            default:
                // Without window focus, keys are reported unhandled.
                return hasWindowFocus() && super.dispatchKeyEvent(event);
        }
    }

    //================================
    // SETUP AND PREFERENCE HANDLERS
    //================================

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // In multi-process mode, values written by another process are picked up when the
        // preferences are loaded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            getPreferenceManager().setSharedPreferencesMode(Context.MODE_MULTI_PROCESS);

        Bundle b = getIntent().getExtras();
        String pkg = getPackageName();
        String page = (b != null) ? b.getString("Page") : null;
        String mode = (b != null) ? b.getString("Mode") : null;
        boolean customBuild = AppInfo.isCustomPackage(pkg);
        if (mode == null)
        {
            // Guesses the mode from the package name, e.g. "com.dalbenor.ines.free" gives "ines". A
            // package that does not match gives "", which removes every mode-specific group below.
            Pattern guessMode = Pattern.compile("com\\.dalbenor\\.(.*?)(\\..*)?");
            Matcher match = guessMode.matcher(pkg);
            mode = match.matches() ? match.group(1) : "";
        }
        emulatorType = mode;

        // getIdentifier returns 0 for an unknown or missing page name, and then no resource is
        // added.
        int resLocal = page!=null ? getResources().getIdentifier(page, "xml", pkg) : 0;

        if(resLocal > 0)
            addPreferencesFromResource(resLocal);

        joyMappingScreen = (PreferenceScreen) findPreference("CfgJoyMapping");
        // If anything in this block throws, such as a missing metadata bundle, the remaining
        // metadata checks are skipped and those entries stay.
        try
        {
            ApplicationInfo info = getPackageManager().getApplicationInfo(pkg, PackageManager.GET_META_DATA);
            Bundle bundle = info.metaData;

            if (!getPackageManager().hasSystemFeature("android.hardware.touchscreen"))
                removePref("CfgJoyLayout");
            // The toolbar option stays only when the metadata flag "toolBar" is true and the
            // package is not a custom build.
            if (!bundle.getBoolean("toolBar") || customBuild)
                removePref("NeedToolBar");
            if (customBuild)
                removePref("ShowFAB");
            if(!bundle.getBoolean("hasKeyMap"))
                removePref("CfgKeyMapping");
            if(!AppInfo.detectTelevision(this))
                removePref("AddOverscan");

            // Each auto-fire entry is kept only when its metadata flag is true. The entries are
            // removed from the nested screen itself, because removePref removes only from the
            // root.
            PreferenceScreen autoFire = (PreferenceScreen)findPreference("CfgAutoFire");
            if(autoFire != null)
            {
                Preference pref;

                if(!bundle.getBoolean("autoFIREA") && (pref = autoFire.findPreference("AutoFIREA")) != null)
                    autoFire.removePreference(pref);
                if(!bundle.getBoolean("autoFIREB") && (pref = autoFire.findPreference("AutoFIREB")) != null)
                    autoFire.removePreference(pref);
                if(!bundle.getBoolean("autoFIREL") && (pref = autoFire.findPreference("AutoFIREL")) != null)
                    autoFire.removePreference(pref);
                if(!bundle.getBoolean("autoFIRER") && (pref = autoFire.findPreference("AutoFIRER")) != null)
                    autoFire.removePreference(pref);
                if(!bundle.getBoolean("autoFIREX") && (pref = autoFire.findPreference("AutoFIREX")) != null)
                    autoFire.removePreference(pref);
                if(!bundle.getBoolean("autoSTART") && (pref = autoFire.findPreference("AutoSTART")) != null)
                    autoFire.removePreference(pref);
                if(!bundle.getBoolean("autoSELECT") && (pref = autoFire.findPreference("AutoSELECT")) != null)
                    autoFire.removePreference(pref);

                // A screen left with no entries stays listed but is disabled, so it cannot be
                // opened empty.
                if(autoFire.getPreferenceCount() <= 0)
                    autoFire.setEnabled(false);
            }
        } 
        catch (Exception e) {}
    
        // The action-bar option stays only on Ice Cream Sandwich or later, and only when
        // AppInfo.hasMenuKey is true.
        if (!((Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) && AppInfo.hasMenuKey(this)))
            removePref("CfgNeedActionBar");

        // Each block below removes the options of every mode except the current one.
        if (!mode.equals("emu"))
            removePref("CfgNoEmuPrefs");
        
        if (!mode.equals("vgba"))
        {
            removePref("CfgEEPROM14");
            removePref("CfgTickRTC");
        }
        
        if (!mode.equals("speccy"))
        { 
            removePref("CfgZXModel");
            removePref("CfgZXInput");
            removePref("CfgZXColors");
            removePref("CfgKbdType");
            removePref("CfgZXS_AutoLoad");
            removePref("CfgZXS_FastTape");
            removePref("CfgZXS_TapeSound");
            removePref("CfgZXS_Melodic");
            removePref("CfgZXS_DbgInfo");
            removePref("CfgZXS_DbgGrid");
        }
        
        if (!mode.equals("fmsx"))
        { 
            removePref("CfgMSXModel");
            removePref("CfgMSXInput");
            removePref("CfgMSX_ShowAll");
            removePref("CfgMSX_PatchBDOS");
            removePref("CfgMSX_MSXDOS2");
        }
        
        if (!mode.equals("colem"))
        { 
            removePref("CfgCVVideo");
            removePref("CfgCV_ShowAll");
        }
        
        if (!mode.equals("mg"))
        { 
            removePref("CfgSMSModel");
            removePref("CfgMG_ShowAll");
            removePref("CfgMG_DelayVRAM");
            removePref("CfgMG_LightGun");
            removePref("CfgMG_OPLL");
            removePref("CfgMG_EEPROM");
            removePref("CfgMG_CDMasters");
        }
        
        if (!mode.equals("ines"))
        {
            removePref("CfgNESVideo");
            removePref("CfgNES_ShowAll");
            removePref("CfgNES_LightGun");
            removePref("CfgNES_FDSWrites");
            removePref("CfgNES_PaddleUS");
            removePref("CfgNES_PaddleJP");
            removePref("CfgNES_PowerPad");
        }
        
        if (!mode.equals("vgb"))
        {
            removePref("CfgGBModel");
            removePref("CfgGB_Printer");
            removePref("CfgGB_LineDelay");
            removePref("CfgGB_DIHALT");
            removePref("CfgGB_WashOut");
            removePref("CfgGB_CheckCRC");
        }
        
        if (mode.equals("vgba") || mode.equals("vgb"))
        {
            // No virtual keyboard options for GB and GBA
            removePref("CfgVKBD");
            removePref("CfgVKBDClick");
        }

        // Removed below Gingerbread.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD)
            removePref("CfgSLES");

        SharedPreferences prefs = AppInfo.getAppPrefs(this);
        // Only keys that have a stored value get a summary here; the others keep the summary from
        // XML.
        Set<String> changedPrefs = prefs.getAll().keySet();
        for(String key : changedPrefs)
            onSharedPreferenceChanged(prefs, key);

        // These are read once, so changing either option takes effect the next time this tab is
        // created.
        icadeEnabled = prefs.getBoolean("CfgICADE",false);
        wmoteEnabled = prefs.getBoolean("CfgWMOTE",false);

        if(joyMappingScreen != null)
        {
            selectedKeys = new HashSet();

            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setMessage(getString(R.string.map_keys_prompt));
            // BACK does not dismiss the dialog; it closes only through its Cancel and Done
            // buttons.
            dialogBuilder.setCancelable(false);
            dialogBuilder.setNegativeButton("Cancel",new DialogCancelListener(this));
            dialogBuilder.setPositiveButton("Done",new ResetDialogListener(this));
            dialogBuilder.setOnKeyListener(new KeyMapKeyListener(this));

            // One instance serves all the button and direction entries and is handed the builder.
            KeyMapPreferenceClickListener PrefListenerKeyMap = new KeyMapPreferenceClickListener(this, dialogBuilder);
            LaunchEditorPreferenceListener PrefListenerLaunch = new LaunchEditorPreferenceListener(this);

            setClickListener("CfgFIREA",    PrefListenerKeyMap);
            setClickListener("CfgFIREB",    PrefListenerKeyMap);
            setClickListener("CfgFIREL",    PrefListenerKeyMap);
            setClickListener("CfgFIRER",    PrefListenerKeyMap);
            setClickListener("CfgSTART",    PrefListenerKeyMap);
            setClickListener("CfgSELECT",   PrefListenerKeyMap);
            setClickListener("CfgLEFT",     PrefListenerKeyMap);
            setClickListener("CfgRIGHT",    PrefListenerKeyMap);
            setClickListener("CfgUP",       PrefListenerKeyMap);
            setClickListener("CfgDOWN",     PrefListenerKeyMap);
            setClickListener("CfgFFWD",     PrefListenerKeyMap);
            setClickListener("CfgFREEZE",   PrefListenerKeyMap);
            setClickListener("CfgRESTORE",  PrefListenerKeyMap);
            setClickListener("CfgREPLAY",   PrefListenerKeyMap);
            setClickListener("CfgULEFT",    PrefListenerKeyMap);
            setClickListener("CfgURIGHT",   PrefListenerKeyMap);
            setClickListener("CfgDLEFT",    PrefListenerKeyMap);
            setClickListener("CfgDRIGHT",   PrefListenerKeyMap);

            setClickListener("CfgJoyLayout", PrefListenerLaunch);
            setClickListener("CfgKeyMapping", PrefListenerLaunch);
        }

        // Wired on every page; setClickListener ignores pages that lack the entry.
        setClickListener("CfgResetAll", new ClearPrefsClickListener(this));

    }

    @Override
    protected void onPause() {
        super.onPause();
        // The listener is active only between onResume and onPause.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);    
    }

    @Override
    protected void onResume() {
        super.onResume();
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs,
            String key) {
        // Keys that are not on this page are ignored.
        Preference pref = findPreference(key);
        if(pref != null)
        {
            if(pref instanceof ListPreference) {
                ListPreference listPref = (ListPreference) pref;
                CharSequence curSetting = listPref.getEntry();
                if(curSetting != null)
                    pref.setSummary(curSetting.toString().replaceAll("%","%%"));
            }
            else if(joyMappingScreen != null)
            {
                // This identity check limits key-name summaries to entries found through the
                // joystick mapping screen.
                if(joyMappingScreen.findPreference(key) == pref)
                {
                    String key_names;
                    // A null value means no keys are mapped, for example after saveSelectedKeys
                    // removed the key for an empty selection.
                    String key_codes = prefs.getString(key,null);
                    if(key_codes != null)
                        key_names = keyCodesToNames(key_codes);
                    else
                        key_names = this.getResources().getString(R.string.not_mapped);
                    pref.setSummary(key_names);
                }
            }
        }
    }
}
