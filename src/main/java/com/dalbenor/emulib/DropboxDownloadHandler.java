/*
 * Runs on the thread owning the handler and gets one message per finished download. Each message
 * puts that file's name and outcome in the progress dialog, and the messages are counted until
 * total have arrived.
 */
package com.dalbenor.emulib;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

final class DropboxDownloadHandler extends Handler {
   final FileChooser chooser;

   final ProgressDialog dialog;

   final int total;

   final boolean openAfter;

   final FileItem item;

   int count = 0;

   DropboxDownloadHandler(final FileChooser fileChooser, final ProgressDialog progressDialog, final int total, final boolean openAfter, final FileItem fileItem) {
      this.chooser = fileChooser;
      this.dialog = progressDialog;
      this.total = total;
      this.openAfter = openAfter;
      this.item = fileItem;
   }

   @Override
   public final void handleMessage(final Message message) {
      dialog.setMessage((message.arg1 == 1 ? "Downloaded '" : "Failed to download '") + message.obj + "'");
      count++;
      // Example with total 3: the first two messages advance the bar by one each, and the third
      // closes the dialog and then opens item or refreshes the list.
      if (count < total) {
         dialog.incrementProgressBy(1);
      }
      else {
         dialog.dismiss();
         if (openAfter) {
            chooser.openEntry(item);
         }
         else if (chooser.fileListAdapter != null) {
            chooser.fileListAdapter.notifyDataSetChanged();
         }
      }
   }
}
