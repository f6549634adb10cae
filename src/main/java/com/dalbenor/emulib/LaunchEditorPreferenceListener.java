/*
 * Opens the editor activity named by the clicked preference's key. CfgJoyLayout opens LayoutEditor
 * with the tab's emulatorType as the "Mode" extra, and CfgKeyMapping opens KeyEditor.
 */
package com.dalbenor.emulib;

import android.content.Intent;
import android.preference.Preference;

final class LaunchEditorPreferenceListener implements Preference.OnPreferenceClickListener {
    final PreferenceTab tab;

    LaunchEditorPreferenceListener(PreferenceTab tab) {
        this.tab = tab;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        String cmd = preference.getKey();

        // Any other key opens nothing, yet the click is still reported as handled.
        if (cmd.equals("CfgJoyLayout"))
            tab.startActivity(new Intent(this.tab.getBaseContext(), LayoutEditor.class).putExtra("Mode", tab.emulatorType));
        else if (cmd.equals("CfgKeyMapping"))
            tab.startActivity(new Intent(this.tab.getBaseContext(), KeyEditor.class));

        return true;
    }
}
