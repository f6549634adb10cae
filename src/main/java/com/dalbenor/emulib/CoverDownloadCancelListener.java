package com.dalbenor.emulib;

import android.content.DialogInterface;

final class CoverDownloadCancelListener implements DialogInterface.OnCancelListener {
   final FileChooser chooser;

   CoverDownloadCancelListener(final FileChooser chooser) {
      this.chooser = chooser;
   }

   @Override
   public final void onCancel(final DialogInterface dialog) {
      dialog.dismiss();
      chooser.dropbox.cancelAll();
   }
}
