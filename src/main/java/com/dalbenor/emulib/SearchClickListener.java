/*
 * Confirm-button handler for the file search dialog. It reads the EditText at click time, not when
 * the listener is built. It turns the text into a name filter and starts FileChooser.searchFiles
 * with the chooser's current filePattern.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;
import android.widget.EditText;

final class SearchClickListener implements DialogInterface.OnClickListener {
   final FileChooser chooser;
   final EditText text;

   SearchClickListener(final FileChooser chooser, final EditText text) {
      this.chooser = chooser;
      this.text = text;
   }

   @Override
   public final void onClick(final DialogInterface dialog, final int which) {
      // Keeps letters, digits and spaces, trims, and joins words with ".*". Example: " Super
      // Mario! " becomes "Super.*Mario".
      String filterName = text.getText().toString().replaceAll("[^A-Za-z0-9\\s]", "").replaceAll("^\\s+", "").replaceAll("\\s+$", "").replaceAll("\\s+", ".*");
      // An empty filter becomes null, so the search has no name restriction.
      if (filterName.length() <= 0) filterName = null;
      // searchFiles is static and takes the chooser as an argument; the type pattern passes
      // through unchanged and only the name part comes from the dialog.
      FileChooser.searchFiles(chooser, chooser.filePattern, filterName);
   }
}
