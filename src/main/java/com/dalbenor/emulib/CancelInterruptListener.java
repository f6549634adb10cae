/*
 * When the dialog is cancelled, calls Thread.interrupt on the worker thread given at construction;
 * nothing else happens.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

final class CancelInterruptListener implements DialogInterface.OnCancelListener {
    final NetPlay netPlay;
    final Thread worker;
    CancelInterruptListener(NetPlay netPlay, Thread worker) {
        this.netPlay = netPlay;
        this.worker = worker;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        worker.interrupt();
    }
}
