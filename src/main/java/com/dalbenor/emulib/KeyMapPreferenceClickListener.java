/*
 * Opens the key-mapping dialog for the clicked preference. It records the preference, clears the
 * selection, the name list and the repeat counters on the shared PreferenceTab, then builds and
 * shows a new dialog titled after the preference. KeyMapKeyListener then updates that same state.
 */
package com.dalbenor.emulib;

import android.app.AlertDialog;
import android.preference.Preference;

final class KeyMapPreferenceClickListener implements Preference.OnPreferenceClickListener {
    final PreferenceTab tab;
    final AlertDialog.Builder builder;
    KeyMapPreferenceClickListener(PreferenceTab tab, AlertDialog.Builder builder) {
        this.tab = tab;
        this.builder = builder;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // Recorded so saveSelectedKeys knows which preference to update.
        tab.mappingPref = preference;

        // Reset counters
        tab.mappedKeyNames = null;
        // With lastKey at 0 and pressCount at 0, the first key pressed in the new dialog starts a
        // fresh count of 1.
        tab.lastKey = 0;
        tab.pressCount = 0;
        tab.selectedKeys.clear();

        // A new dialog is created from the shared builder on every click.
        tab.keyDialog = builder.create();
        tab.keyDialog.setTitle(preference.getTitle());
        tab.keyDialog.show();

        return true;
    }
}
