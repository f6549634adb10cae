/*
 * Adapts a PopupMenu to the FileChooser it holds: each clicked item goes to the chooser's
 * onOptionsItemSelected, and that boolean comes back, so true tells the menu the click was
 * consumed.
 */
package com.dalbenor.emulib;

import android.view.MenuItem;
import android.widget.PopupMenu;

final class PopupMenuClickListener implements PopupMenu.OnMenuItemClickListener {
   final FileChooser chooser;

   PopupMenuClickListener(final FileChooser chooser) {
      this.chooser = chooser;
   }

   @Override
   public final boolean onMenuItemClick(final MenuItem item) {
      // Popup menu choices go through the same handler as the options menu.
      return chooser.onOptionsItemSelected(item);
   }
}
