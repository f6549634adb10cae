/*
 * On confirmation, downloads the entry captured when the dialog was built, through
 * StateExchange.downloadState.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

final class StateOverwriteListener implements DialogInterface.OnClickListener {
    final StateExchange exchange;
    final ExchangeEntry entry;
    StateOverwriteListener(StateExchange exchange, ExchangeEntry entry) {
        this.exchange = exchange;
        this.entry = entry;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        StateExchange.downloadState(exchange, entry);
    }
}
