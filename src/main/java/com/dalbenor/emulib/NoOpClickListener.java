/*
 * Ignores button clicks; the only effect is whatever the dialog itself does when a button is
 * pressed.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

final class NoOpClickListener implements DialogInterface.OnClickListener {
    final NetPlay netPlay;
    NoOpClickListener(NetPlay netPlay) {
        this.netPlay = netPlay;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
    }
}
