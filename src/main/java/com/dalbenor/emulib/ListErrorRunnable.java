/*
 * Shows a short toast naming the directory that FileListThread failed to list, together with the
 * exception text; it is posted to the UI thread.
 */
package com.dalbenor.emulib;

import android.widget.Toast;

final class ListErrorRunnable implements Runnable {
	final FileListThread thread;
	final Exception error;

	ListErrorRunnable(FileListThread thread, Exception error) {
		super();
		this.thread = thread;
		this.error = error;
	}
	
	public final void run() {
		Toast.makeText(thread.chooser.getBaseContext(), "Failed listing " + thread.directory.getName() + ": " + error.toString(), Toast.LENGTH_SHORT).show();
	}
}
