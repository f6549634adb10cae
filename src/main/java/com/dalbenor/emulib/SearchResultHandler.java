/*
 * Receives search results as a message whose obj is a list of FileItem. It shows them in the
 * chooser under a "Search Results" title, with the special entries for the current path.
 */
package com.dalbenor.emulib;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import java.util.List;

final class SearchResultHandler extends Handler {
	final FileChooser chooser;
	final ProgressDialog progressDialog;

	SearchResultHandler(FileChooser chooser, ProgressDialog progressDialog) {
		super();
		this.chooser = chooser;
		this.progressDialog = progressDialog;
	}

	public final void handleMessage(Message msg) {
		// Results that arrive after the progress dialog is gone are ignored. A null list is also
		// ignored, and in that case the dialog stays open.
		if (progressDialog.isShowing()) {
			@SuppressWarnings("unchecked")
			List<FileItem> items = (List<FileItem>) msg.obj;
			if (items != null) {
				chooser.setTitle("Search Results");
				FileChooser.addSpecialEntries(chooser, items, chooser.currentPath);
				chooser.refreshList(items);
				progressDialog.dismiss();
			}
		}
	}
}
