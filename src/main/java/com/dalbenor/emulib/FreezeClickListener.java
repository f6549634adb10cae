/*
 * Save button of the state-slot dialog. Slot 0 saves SRAM, slot 1 the main state file and slot n
 * the state file with suffix "."+(n-1), through the native "!freeze" command. A screenshot is also
 * taken when enabled.
 */
package com.dalbenor.emulib;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Toast;

final class FreezeClickListener implements View.OnClickListener {
    final MainActivity activity;
    final AlertDialog dialog;

    FreezeClickListener(MainActivity mainActivity,AlertDialog alertDialog)
    {
        activity = mainActivity;
        dialog = alertDialog;
    }
    @Override public final void onClick(View v)
    {
    	String path;
        // A negative choice means no slot is selected, so the dialog just closes.
        if (activity.dialogChoice < 0) {
            dialog.cancel();
        } else {
            if (activity.dialogChoice == 0) {
                path = activity.sramFilePath;
            } else if (activity.dialogChoice == 1) {
                path = activity.stateFilePath;
            } else {
                path = activity.stateFilePath + "." + (activity.dialogChoice - 1);
            }
            // With confirmFrz on and the file present, the first press only warns and saves
            // nothing. A second press within 2 seconds of that warning saves.
            if (activity.confirmFrz && activity.appInfo.getCachedFile(path).exists() && System.currentTimeMillis() - activity.lastOverwriteWarningTime > 2000L) {
                Toast.makeText(activity.getApplicationContext(), activity.getString(StringIds.stateOverwriteWarning), Toast.LENGTH_SHORT).show();
                activity.lastOverwriteWarningTime = System.currentTimeMillis();
            } else {
            	activity.handleNatively("!freeze " + path);
            	if (activity.makePng) {
            		// Slot 0 uses screenshotPath as is; slot 1 gets ".0", slot 2 ".1", and so on.
            		MainActivity.takeScreenshot(activity, activity.dialogChoice == 0 ? activity.screenshotPath : activity.screenshotPath + "." + (activity.dialogChoice - 1));
                }
                dialog.cancel();
            }
        }
    	
    }
}
