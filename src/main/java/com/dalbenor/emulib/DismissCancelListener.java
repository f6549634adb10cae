/*
 * Runs the given action when a dialog is cancelled; with a null action, cancelling does nothing
 * extra.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

final class DismissCancelListener implements DialogInterface.OnCancelListener {
    final Runnable runnable;

    DismissCancelListener(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        if (runnable != null) {
            runnable.run();
        }
    }
}
