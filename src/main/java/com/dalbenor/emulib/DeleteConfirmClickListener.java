/*
 * Deletes a file along with companion files derived from its name, then updates the chooser's list
 * at the stored position. On click it dismisses the dialog, removes cached companions, deletes
 * matching snapshot files in the folders of both stored files, and deletes the file itself last.
 */
package com.dalbenor.emulib;

import android.content.DialogInterface;

import java.io.File;

final class DeleteConfirmClickListener implements DialogInterface.OnClickListener {
   final FileChooser chooser;
   final String name;
   final File file;
   final int position;
   final File altFile;

   DeleteConfirmClickListener(final FileChooser chooser, final String name, final File file, final File altFile, final int position) {
      this.chooser = chooser;
      this.name = name;
      this.file = file;
      this.altFile = altFile;
      this.position = position;
   }

   @Override
   public final void onClick(final DialogInterface dialog, final int which) {
      dialog.dismiss();
      AppInfo.getCachedFile(name + ".mid").delete();
      AppInfo.getCachedFile(name + ".png").delete();
      AppInfo.getCachedFile(name + ".box").delete();
      // A trailing extension (a dot followed by no slash or dot) is replaced, otherwise the suffix
      // is appended: game.nes becomes game.sta, and dir.x/game becomes dir.x/game.sta.
      final String stateName = name.matches("^.*\\.[^/\\.]*$") ? name
            .replaceAll("\\.[^/\\.]*$", ".sta") : name + ".sta";
      final String cheatName = name.matches("^.*\\.[^/\\.]*$") ? name
            .replaceAll("\\.[^/\\.]*$", ".cht") : name + ".cht";
      final String sramName = name.matches("^.*\\.[^/\\.]*$") ? name
            .replaceAll("\\.[^/\\.]*$", ".sav") : name + ".sav";
      final String paletteName = name.matches("^.*\\.[^/\\.]*$") ? name
            .replaceAll("\\.[^/\\.]*$", ".pal") : name + ".pal";
      final String patchesName = name.matches("^.*\\.[^/\\.]*$") ? name
            .replaceAll("\\.[^/\\.]*$", ".ips") : name + ".ips";
      AppInfo.getCachedFile(stateName).delete();
      AppInfo.getCachedFile(cheatName).delete();
      AppInfo.getCachedFile(sramName).delete();
      AppInfo.getCachedFile(paletteName).delete();
      AppInfo.getCachedFile(patchesName).delete();
      // Escape regex metacharacters in the file name before matching snapshots
      final String fn = file.getName().replaceAll("[\\^\\$\\[\\]\\(\\)\\.\\*\\+\\\\\\{\\}\\|]", "\\\\$0");
      // The whole name must match, for example game.nes.1.frz or game.nes.png.2: the escaped file
      // name, anything, then .frz or .png with an optional numeric suffix.
      final String rx = fn + ".*\\.(frz|png)(\\.\\d+)?";
      final SidecarNameFilter sidecarFilter = new SidecarNameFilter(this, rx);
      try {
         // A missing parent folder or a null listing throws here, and the catch lets the remaining
         // deletions still run.
         File[] toDelete = file.getParentFile().listFiles(sidecarFilter);
         for (File f : toDelete) {
            f.delete();
         }
      }
      catch (Exception ex) {
         // fail silently
      }
      try {
         File[] toDelete = altFile.getParentFile().listFiles(sidecarFilter);
         for (File f : toDelete) {
            f.delete();
         }
      }
      catch (Exception ex) {
         // fail silently
      }
      // The item is removed only if the file is really gone; otherwise its slot is refreshed with
      // a new FileItem.
      if (file.delete()) {
         chooser.fileListAdapter.removeItem(position);
      }
      else {
         chooser.fileListAdapter.setItemAt(position, new FileItem(chooser,
               file));
      }
   }
}
