/*
 * Shows the stored progress dialog, but only while the chooser's getWindow still returns a window.
 */
package com.dalbenor.emulib;

import android.app.ProgressDialog;

final class ScanDelayRunnable implements Runnable {
   final FileChooser chooser;
   final ProgressDialog dialog;

   ScanDelayRunnable(final FileChooser chooser, final ProgressDialog dialog) {
      this.chooser = chooser;
      this.dialog = dialog;
   }

   @Override
   public void run() {
      if (chooser.getWindow() != null) {
         dialog.show();
      }
   }
}
