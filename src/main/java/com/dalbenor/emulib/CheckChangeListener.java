/*
 * Copies a checkbox's checked state into the bound category's selected flag, which collectSelected
 * reads for leaf sets.
 */
package com.dalbenor.emulib;

import android.widget.CompoundButton;

final class CheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    final CheatopediaListAdapter adapter;
    final CheatCategory category;

    CheckChangeListener(CheatopediaListAdapter adapter, CheatCategory category) {
        this.adapter = adapter;
        this.category = category;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        category.selected = isChecked;
    }
}
