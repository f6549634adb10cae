/*
 * Handler whose only action, for any message, is to call exitOnLicenseFailure on the activity.
 */
package com.dalbenor.emulib;

import android.os.Handler;
import android.os.Message;

final class MainActivityHandler extends Handler {
    final MainActivity activity;

    MainActivityHandler(MainActivity mainActivity) {
        activity = mainActivity;
    }

    @Override
    public final void handleMessage(Message message) {
        activity.exitOnLicenseFailure();
    }
}
