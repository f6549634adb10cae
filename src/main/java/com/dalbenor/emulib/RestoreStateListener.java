/*
 * Restore button of the state-slot dialog. It maps the selected slot to a file the same way saving
 * does: slot 0 is SRAM, slot 1 the main state and slot n the suffix (n-1). It then asks native
 * code to restore it.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

final class RestoreStateListener implements DialogInterface.OnClickListener {
    final MainActivity activity;

    RestoreStateListener(MainActivity mainActivity) {
        activity = mainActivity;
    }

    public final void onClick(DialogInterface dialog, int which) {
    	String path;
        if (activity.dialogChoice >= 0) {
            // Custom builds restore nothing. They prompt for the deluxe package instead, with
            // "XXX" in the message replaced by the app name, and record a "StatesBlock" page view.
            if (!activity.appInfo.isCustomBuild()) {
                if (activity.dialogChoice == 0) {
                    path = activity.sramFilePath;
                } else if (activity.dialogChoice == 1) {
                    path = activity.stateFilePath;
                } else {
                    path = activity.stateFilePath + "." + (activity.dialogChoice - 1);
                }
                activity.handleNatively("!restore " + path);
                // After a restore, "!tickrtc" is sent as well when tickRtc is set.
                if (activity.tickRtc) {
                    activity.handleNatively("!tickrtc");
                }
            } else {
                activity.appInfo.rateApp(activity.appInfo.getDeluxePackage(), activity.getString(StringIds.deluxeOnlyMessage).replace("XXX", AppInfo.getAppName()));
                activity.appInfo.trackPage("StatesBlock");
            }
        }
    }
}
