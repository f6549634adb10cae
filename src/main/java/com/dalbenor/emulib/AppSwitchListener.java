package com.dalbenor.emulib;

import android.content.Intent;
import android.view.View;

final class AppSwitchListener implements View.OnClickListener {
    final AppInfo activity;
    final String packageName;

    AppSwitchListener(AppInfo activity, String packageName) {
        this.activity = activity;
        this.packageName = packageName;
    }

    @Override
    public final void onClick(View v) {
        try {
            // The package com.dalbenor.ati opens ROMFinder; every other package opens FileChooser.
            String clsName = packageName.equals("com.dalbenor.ati") ? "com.dalbenor.emulib.ROMFinder" : "com.dalbenor.emulib.FileChooser";
            Intent intent = new Intent().setAction(Intent.ACTION_MAIN).setClassName(packageName, clsName);
            activity.activity.startActivityForResult(intent, 0);
            activity.trackPage("AppSwitch " + packageName);
            activity.activity.finish();
        } catch (Exception e) {
            // Any launch failure, such as the app not being installed, leads to rateApp for that
            // package instead.
            activity.rateApp(packageName, activity.activity.getString(StringIds.aa));
        }
    }
}
