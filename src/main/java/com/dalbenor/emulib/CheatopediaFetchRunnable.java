/*
 * Background job that reads the cheat data for path and posts the result as a what=1 message,
 * which CheatopediaHandler treats as the finished load.
 */
package com.dalbenor.emulib;

import android.os.Handler;

final class CheatopediaFetchRunnable implements Runnable {
    final Cheatopedia cheatopedia;
    final Handler handler;
    final String path;

    CheatopediaFetchRunnable(Cheatopedia cheatopedia, Handler handler, String path) {
        this.cheatopedia = cheatopedia;
        this.handler = handler;
        this.path = path;
    }

    @Override
    public final void run() {
        handler.sendMessage(handler.obtainMessage(1, cheatopedia.readCheats(path, path)));
    }
}
