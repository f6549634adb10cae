/*
 * Runs ExchangeEntry.fetchState on a separate thread so a slow fetch cannot stall the caller's
 * thread. Afterwards it posts onDone to the given Handler, so the follow-up runs on the handler's
 * thread.
 */
package com.dalbenor.emulib;

import android.os.Handler;

/**
 * Fetches the state data off the UI thread, then posts the save step.
 */
final class StateFetchThread extends Thread {
    final StateExchange exchange;
    final ExchangeEntry entry;
    final Handler handler;
    final Runnable onDone;
    StateFetchThread(StateExchange exchange, ExchangeEntry entry, Handler handler, Runnable onDone) {
        this.exchange = exchange;
        this.entry = entry;
        this.handler = handler;
        this.onDone = onDone;
    }

    @Override
    public final void run() {
        // Retrieve the actual state data
        try {
            // Failures are ignored; stateBytes staying null makes the save task skip writing.
            entry.fetchState();
        } catch (Exception e) {}
        // This sits outside the try, so onDone is posted whether fetchState returned or threw, and
        // only after one of the two.
        handler.post(onDone);
    }
}
