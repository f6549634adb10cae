/*
 * Loads the remote state list for the given name and path in the background. It stores the list in
 * exchange.states, then posts onDone to the handler.
 */
package com.dalbenor.emulib;

import android.os.Handler;

final class StateLoadThread extends Thread {
    final StateExchange exchange;
    final String stateName;
    final Handler handler;
    final Runnable onDone;
    StateLoadThread(StateExchange exchange, String stateName, Handler handler, Runnable onDone) {
        this.exchange = exchange;
        this.stateName = stateName;
        this.handler = handler;
        this.onDone = onDone;
    }

    @Override
    public final void run() {
        try {
            // An Exception leaves exchange.states as it was, and onDone still runs.
            exchange.states = exchange.listRemote(stateName, exchange.path);
        } catch (Exception e) {
        }
        handler.post(onDone);
    }
}
