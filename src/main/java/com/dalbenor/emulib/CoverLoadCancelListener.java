package com.dalbenor.emulib;

import android.content.DialogInterface;

final class CoverLoadCancelListener implements DialogInterface.OnCancelListener {
   final FileChooser chooser;

   CoverLoadCancelListener(final FileChooser chooser) {
      this.chooser = chooser;
   }

   @Override
   public final void onCancel(final DialogInterface dialog) {
      dialog.dismiss();
      chooser.dropbox.cancelAll();
   }
}
