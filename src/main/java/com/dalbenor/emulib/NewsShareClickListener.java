/*
 * Dialog button handler that records a "NewsShare" page view, hands the stored subject and text to
 * the helper's share action, then closes the dialog.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

final class NewsShareClickListener implements DialogInterface.OnClickListener {
	final AppInfo helper;
	final String subject;
	final String text;

	NewsShareClickListener(AppInfo helper, String subject, String text) {
		super();
		this.helper = helper;
		this.subject = subject;
		this.text = text;
	}

	public final void onClick(DialogInterface dialog, int which) {
		helper.trackPage("NewsShare");
		helper.shareText(subject, text, null);
		dialog.cancel();
	}
}
