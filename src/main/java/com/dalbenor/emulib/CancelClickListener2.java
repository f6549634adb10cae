package com.dalbenor.emulib;

import android.content.DialogInterface;

final class CancelClickListener2 implements DialogInterface.OnClickListener {
   final FileChooser chooser;

   CancelClickListener2(final FileChooser chooser) {
      this.chooser = chooser;
   }

   @Override
   public final void onClick(final DialogInterface dialog, final int which) {
      dialog.dismiss();
   }
}
