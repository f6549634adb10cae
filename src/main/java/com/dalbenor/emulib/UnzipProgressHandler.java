/*
 * Runs on the handler's thread and turns messages from an unzip job into progress-dialog updates.
 * Code 0 advances the bar by arg1. Code 1 closes the dialog and launches the file whose path is in
 * obj. Code 2 closes it and deletes the file at that path. Any other code is ignored.
 */
package com.dalbenor.emulib;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import java.io.File;

final class UnzipProgressHandler extends Handler {
   final FileChooser chooser;
   final ProgressDialog dialog;

   UnzipProgressHandler(final FileChooser chooser, final ProgressDialog dialog) {
      this.chooser = chooser;
      this.dialog = dialog;
   }

   @Override
   public final void handleMessage(final Message message) {
      switch (message.what) {
         case 0:
            dialog.incrementProgressBy(message.arg1);
            break;
         case 1:
            dialog.dismiss();
            chooser.launchFile((String) message.obj);
            break;
         case 2:
            dialog.dismiss();
            final File faultFile = new File((String) message.obj);
            faultFile.delete();
            break;
      }
   }
}
