/*
 * Closes the clicked dialog with dismiss; the StateExchange it holds is not used in the handler.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

final class DismissClickListener implements DialogInterface.OnClickListener {
    final StateExchange exchange;
    DismissClickListener(StateExchange exchange) {
        this.exchange = exchange;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }
}
