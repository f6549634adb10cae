/*
 * Dialog cancel handler that runs an optional action whenever the dialog is cancelled; a null
 * action makes cancelling do nothing more.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

final class CancelRunnableListener implements DialogInterface.OnCancelListener {
	final AppInfo helper;
	final Runnable cancelAction;

	CancelRunnableListener(AppInfo helper, Runnable cancelAction) {
		super();
		this.helper = helper;
		this.cancelAction = cancelAction;
	}

	public final void onCancel(DialogInterface dialog) {
		if (cancelAction != null)
			cancelAction.run();
	}
}
