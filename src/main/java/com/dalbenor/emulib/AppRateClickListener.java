/*
 * Dialog button handler that records an "AppRate" page view, opens the rating prompt for the
 * hosting activity's own package with no message, then closes the dialog.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

final class AppRateClickListener implements DialogInterface.OnClickListener {
	final AppInfo helper;

	AppRateClickListener(AppInfo helper) {
		super();
		this.helper = helper;
	}

	public final void onClick(DialogInterface dialog, int which) {
		helper.trackPage("AppRate");
		helper.rateApp(helper.activity.getPackageName(), null);
		dialog.cancel();
	}
}
