/*
 * Passes item clicks to the chooser's onListItemClick, giving null for the list but keeping the
 * clicked view, position and id.
 */
package com.dalbenor.emulib;

import android.view.View;
import android.widget.AdapterView;

final class ItemClickListener implements AdapterView.OnItemClickListener {
   final FileChooser chooser;

   ItemClickListener(final FileChooser chooser) {
      this.chooser = chooser;
   }

   @Override
   public final void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
      chooser.onListItemClick(null, view, position, id);
   }
}
