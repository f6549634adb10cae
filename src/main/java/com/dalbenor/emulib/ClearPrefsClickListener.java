/*
 * On click, erases every value in the preference's shared preferences and commits, then writes
 * defaults through Preferences.initDefaults and closes the tab. Clearing first matters: the other
 * order would wipe the defaults just written.
 */
package com.dalbenor.emulib;

import android.content.SharedPreferences;
import android.preference.Preference;

final class ClearPrefsClickListener implements Preference.OnPreferenceClickListener {
    final PreferenceTab tab;
    ClearPrefsClickListener(PreferenceTab tab) {
        this.tab = tab;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        SharedPreferences.Editor editor = preference.getEditor();
        editor.clear();
        editor.commit();
        Preferences.initDefaults(tab.getApplicationContext());
        tab.finish();
        return true;
    }
}
