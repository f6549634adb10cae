/*
 * Background thread that lists a directory through a filter and splits the entries into directory
 * items and file items. It sorts each group, appends the files after the directories in dirs, then
 * posts the callback to the handler. The caller's lists are filled in place, so the finished
 * listing is read from dirs.
 */
package com.dalbenor.emulib;

import android.os.Handler;

import java.io.File;
import java.util.Collections;
import java.util.List;

final class FileListThread extends Thread {
	final FileChooser chooser;
	final File directory;
	final ChooserFileFilter filter;
	final List dirs;
	final List files;
	final Handler handler;
	final Runnable callback;

	FileListThread(FileChooser chooser, File directory, ChooserFileFilter filter, List dirs, List files, Handler handler, Runnable callback) {
		super();
		this.chooser = chooser;
		this.directory = directory;
		this.filter = filter;
		this.dirs = dirs;
		this.files = files;
		this.handler = handler;
		this.callback = callback;
	}

	public final void run() {
		try {
			// listFiles returns null for an unreadable directory. The resulting exception is shown
			// on the UI thread, and whatever was collected is still sorted and posted.
			for (File f : directory.listFiles(filter)) {
				if (f.isDirectory())
					dirs.add(new FileItem(chooser, f));
				else
					files.add(new FileItem(chooser, f));
			}
		} catch (Exception except) {
			chooser.runOnUiThread(new ListErrorRunnable(this, except));
		}

		Collections.sort(dirs);
		Collections.sort(files);
		dirs.addAll(files);
		handler.post(callback);
	}
}
