/*
 * Negative-button handler for the file search dialog: a click only closes the dialog, so no search
 * starts and whatever the user typed is discarded.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

final class SearchCancelClickListener implements DialogInterface.OnClickListener {
   final FileChooser chooser;

   SearchCancelClickListener(final FileChooser chooser) {
      this.chooser = chooser;
   }

   @Override
   public final void onClick(final DialogInterface dialog, final int which) {
      dialog.dismiss();
   }
}
