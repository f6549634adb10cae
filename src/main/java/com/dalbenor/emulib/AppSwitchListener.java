/*
 * Click handler that switches to a sibling app. It launches a fixed activity class inside the
 * given package by explicit intent, records the switch through the helper and closes the current
 * activity. If launching throws, it passes the package and the not-installed message to the
 * helper's rateApp instead.
 */
package com.dalbenor.emulib;

import android.content.Intent;
import android.view.View;

final class AppSwitchListener implements View.OnClickListener {
    final AppInfo helper;
    final String packageName;

    AppSwitchListener(AppInfo helper, String packageName) {
        this.helper = helper;
        this.packageName = packageName;
    }

    @Override
    public final void onClick(View v) {
        try {
            // The package com.dalbenor.ati opens ROMFinder; every other package opens FileChooser.
            String clsName = packageName.equals("com.dalbenor.ati") ? "com.dalbenor.emulib.ROMFinder" : "com.dalbenor.emulib.FileChooser";
            Intent intent = new Intent().setAction(Intent.ACTION_MAIN).setClassName(packageName, clsName);
            helper.activity.startActivityForResult(intent, 0);
            helper.trackPage("AppSwitch " + packageName);
            // Reached only when the launch above did not throw, so a failed switch leaves the
            // current activity open.
            helper.activity.finish();
        } catch (Exception e) {
            helper.rateApp(packageName, helper.activity.getString(StringIds.appNotInstalled));
        }
    }
}
