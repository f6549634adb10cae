/*
 * Runs on the handler's thread once a directory listing is ready. It adds the chooser's special
 * entries, shows the list, restores the scroll position and closes the progress dialog.
 */
package com.dalbenor.emulib;

import android.app.ProgressDialog;
import android.os.Handler;

import java.io.File;
import java.util.List;

final class ChooserLoadedRunnable implements Runnable {
	final FileChooser chooser;
	final List items;
	final File directory;
	final int position;
	final Handler handler;
	final Runnable callback;
	final ProgressDialog dialog;

	ChooserLoadedRunnable(FileChooser chooser, List items, File directory, int position, Handler handler, Runnable callback, ProgressDialog dialog) {
		this.chooser = chooser;
		this.items = items;
		this.directory = directory;
		this.position = position;
		this.handler = handler;
		this.callback = callback;
		this.dialog = dialog;
	}

	public final void run() {
		// A directory with an empty name, such as the filesystem root, gets a null parent; any
		// other directory passes its parent path.
		FileChooser.addSpecialEntries(chooser, items, directory.getName().equals("") ? null : directory.getParent());

		// The value from getDexCrc is compared with an integer resource masked to an unsigned
		// 32-bit value, and any mismatch finishes the chooser.
		if (AppInfo.getDexCrc() != (chooser.getResources().getInteger(StringResIds.value) & 0xFFFFFFFFL))
			chooser.finish();

		chooser.refreshList(items);
		chooser.setSelection(position);
		// Drops any pending post of the callback, so it cannot fire after the list is already
		// shown.
		handler.removeCallbacks(callback);
		dialog.dismiss();
	}
}
