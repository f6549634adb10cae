/*
 * Turns a finished Dropbox listing into chooser rows on the handler's thread. On success it keeps
 * the matching files, adds the chooser's special entries for the current path, shows the list and
 * closes the progress dialog. On failure it only closes the dialog and shows a toast.
 */
package com.dalbenor.emulib;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.dropbox.client2.DropboxAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

final class DropboxListHandler extends Handler {
   final FileChooser chooser;

   final ProgressDialog dialog;

   DropboxListHandler(final FileChooser chooser, final ProgressDialog dialog) {
      this.chooser = chooser;
      this.dialog = dialog;
   }

   @Override
   public final void handleMessage(final Message msg) {
      // arg1 == 1 means obj holds the listed Dropbox entries; anything else closes the dialog and
      // shows a toast.
      if (msg.arg1 != 1) {
         dialog.dismiss();
         Toast.makeText(chooser.getBaseContext(), chooser.getString(StringIds.dropboxFailed), Toast.LENGTH_SHORT).show();
      }
      else {
         // The sender must put a List of DropboxAPI.Entry in obj when arg1 is 1; any other type
         // fails at this cast or in the loop.
         final List<DropboxAPI.Entry> mList = (List<DropboxAPI.Entry>) msg.obj;
         // Compiled again for every message. matches() is used below, so the pattern must cover
         // the whole file name, not just part of it.
         final Pattern filter = Pattern.compile(chooser.filePattern);
         final List<FileItem> obj = new ArrayList<FileItem>();
         for (DropboxAPI.Entry e : mList) {
            // Directories and entries not matching the chooser's file pattern are left out.
            if (!e.isDir && filter.matcher(e.fileName()).matches()) {
               obj.add(new FileItem(chooser, e));
            }
         }
         chooser.setTitle("DropBox Contents");
         // Special entries are added after filtering, so the file pattern never removes them.
         FileChooser.addSpecialEntries(chooser, obj, chooser.currentPath);
         chooser.refreshList(obj);
         dialog.dismiss();
      }
   }
}
