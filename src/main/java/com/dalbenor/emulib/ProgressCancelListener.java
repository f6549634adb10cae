/*
 * When the dialog is cancelled, dismisses it and interrupts the stored thread. An interrupt only
 * sets a flag or wakes blocking calls, so that thread must check for it in order to stop.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

final class ProgressCancelListener implements DialogInterface.OnCancelListener {
   final FileChooser chooser;
   final Thread thread;

   ProgressCancelListener(final FileChooser chooser, final Thread thread) {
      this.chooser = chooser;
      this.thread = thread;
   }

   @Override
   public final void onCancel(final DialogInterface dialog) {
      dialog.dismiss();
      thread.interrupt();
   }
}
