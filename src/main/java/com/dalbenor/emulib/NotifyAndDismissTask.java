/*
 * Tells the NetPlay adapter that the server list changed, then dismisses the progress dialog. It
 * touches views, so it must run on the UI thread, and netPlay.adapter must already be set.
 */
package com.dalbenor.emulib;

import android.app.ProgressDialog;

final class NotifyAndDismissTask implements Runnable {
    final NetPlay netPlay;
    final ProgressDialog dialog;
    NotifyAndDismissTask(NetPlay netPlay, ProgressDialog dialog) {
        this.netPlay = netPlay;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        netPlay.adapter.notifyDataSetChanged();
        dialog.dismiss();
    }
}
