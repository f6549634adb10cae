/*
 * Browses the chooser's current directory again at its last list position, passing null when the
 * current path is empty.
 */
package com.dalbenor.emulib;

import java.io.File;

final class ChooserRefreshRunnable implements Runnable {
	final FileChooser chooser;

	ChooserRefreshRunnable(FileChooser chooser) {
		this.chooser = chooser;
	}

	public final void run() {
		chooser.browseDirectory(chooser.currentPath.equals("") ? null : new File(chooser.currentPath), chooser.lastPos);
	}
}
