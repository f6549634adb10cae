/*
 * Dialog button handler that only cancels the dialog; onClick never uses the stored helper.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

final class CancelClickListener implements DialogInterface.OnClickListener {
	final AppInfo helper;

	CancelClickListener(AppInfo helper) {
		super();
		this.helper = helper;
	}

	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}
}
