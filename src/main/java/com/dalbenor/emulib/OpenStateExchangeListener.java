/*
 * Opens the state-exchange screen for the current game and waits for its result.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

final class OpenStateExchangeListener implements DialogInterface.OnClickListener {

    final MainActivity activity;

    OpenStateExchangeListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    public final void onClick(DialogInterface dialog, int which) {
        // The game file goes as a file URI; the answer comes back to the activity's
        // onActivityResult with request code 3.
        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(activity.gamePath)),
											activity.getBaseContext(), StateExchange.class), 3);
    }
}
