/*
 * Runs on the UI thread after states are loaded. It fills the exchange list from exchange.states,
 * if there are any, and always dismisses the progress dialog.
 */
package com.dalbenor.emulib;

import android.app.ProgressDialog;

final class ShowListRunnable implements Runnable {
    final StateExchange exchange;
    final ProgressDialog dialog;
    ShowListRunnable(StateExchange exchange, ProgressDialog dialog) {
        this.exchange = exchange;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        // When states is null the list is left as it was, and only the dialog closes.
        if (exchange.states != null) {
            // The white-theme setting picks between the two row layouts.
            exchange.adapter = new ExchangeAdapter(exchange, exchange.getBaseContext(), exchange.whiteTheme ? LayoutIds.listRowWhite : LayoutIds.listRow, exchange.states);
            exchange.setListAdapter(exchange.adapter);
        }
        dialog.dismiss();
    }
}
