/*
 * When the listing progress dialog is cancelled, closes it and tells the chooser's Dropbox helper
 * to cancel everything.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

final class DropboxListCancelListener implements DialogInterface.OnCancelListener {
   final FileChooser chooser;

   DropboxListCancelListener(final FileChooser chooser) {
      this.chooser = chooser;
   }

   @Override
   public final void onCancel(final DialogInterface dialog) {
      dialog.dismiss();
      chooser.dropbox.cancelAll();
   }
}
