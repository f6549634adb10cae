/*
 * Compares the installed versionCode of the package with the "GVC" preference. When the stored
 * value is higher, it records the gap, prompts toward the package with the oldVersion text and
 * finishes the activity. A missing preference defaults to the current version, so nothing happens.
 * Any exception, such as an unknown package, is ignored.
 */
package com.dalbenor.emulib;

import android.content.SharedPreferences;

final class VersionCheckRunnable implements Runnable {
	final AppInfo helper;
	final String packageName;
	final SharedPreferences prefs;

	VersionCheckRunnable(AppInfo helper, String packageName, SharedPreferences prefs) {
		super();
		this.helper = helper;
		this.packageName = packageName;
		this.prefs = prefs;
	}

	public final void run() {
		try {
			int curVersion, newVersion;
			curVersion = newVersion = helper.activity.getPackageManager().getPackageInfo(packageName, 0).versionCode;
			newVersion = prefs.getInt("GVC", curVersion);
			if (newVersion > curVersion) {
				helper.trackPage("OldVersion " + curVersion + "<" + newVersion);
				helper.rateApp(packageName, helper.activity.getString(StringIds.oldVersion).replace("XXX", AppInfo.appName));
				helper.activity.finish();
			}
		} catch (Exception except) {
			// Eat errors
		}
	}
}
