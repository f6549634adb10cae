/*
 * Counts one message per finished upload, putting each file's name and result in the progress
 * dialog and closing it once total messages have come. Unlike the download handler, it does
 * nothing further after the last one.
 */
package com.dalbenor.emulib;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

final class DropboxUploadHandler extends Handler {
   final FileChooser chooser;

   final ProgressDialog dialog;

   final int total;

   int count = 0;

   DropboxUploadHandler(final FileChooser chooser, final ProgressDialog dialog, final int total) {
      this.chooser = chooser;
      this.dialog = dialog;
      this.total = total;
   }

   @Override
   public final void handleMessage(final Message msg) {
      dialog.setMessage((msg.arg1 == 1 ? "Uploaded '" : "Failed to upload '") + msg.obj + "'");
      count++;
      // With total 1 the first message closes the dialog without ever advancing the bar.
      if (count < total) {
         dialog.incrementProgressBy(1);
      }
      else {
         dialog.dismiss();
      }
   }
}
