/*
 * Background thread that scans the device's storage for files the chooser can open and posts a
 * sorted list of FileItem rows to the handler. run picks the storage roots, builds the type and
 * name patterns, wraps them in a SearchFileFilter, and walks each root with collectFiles. One
 * results list is shared through the whole recursion. Interrupting the thread is the only way to
 * stop it; this is checked at every directory and between roots.
 */
package com.dalbenor.emulib;

import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

final class FileSearchThread extends Thread {
   final FileChooser chooser;

   /**
    * Pasted into a larger pattern without escaping, so it must be a valid regular expression on
    * its own.
    */
   final String fileRegex;

   /**
    * Also inserted as regex text, so characters such as '.' or '(' keep their regex meaning inside
    * the name test.
    */
   final String nameRegex;

   final Handler handler;

   FileSearchThread(
         final FileChooser chooser,
         final String fileRegex,
         final String nameRegex,
         final Handler handler) {
      this.chooser = chooser;
      this.fileRegex = fileRegex;
      this.nameRegex = nameRegex;
      this.handler = handler;
   }

   /**
    * Walks startPath depth-first, appending matching files to results and recursing into every
    * directory the filter lets through. Returns results, unchanged if interrupted.
    */
   private List collectFiles(final FileFilter searchFilter, final File startPath, final List results) {
      if (!isInterrupted()) {
         // An exception anywhere inside ends only this branch of the walk; entries added before it
         // stay in results.
         try {
            // listFiles returns null for unreadable or missing directories; those are skipped.
            final File[] temp = startPath.listFiles(searchFilter);
            if (temp != null) {
               for (File f : temp) {
                  if (f.isDirectory()) {
                     collectFiles(searchFilter, f, results);
                  }
                  else {
                     // Files reaching here have already passed searchFilter, which was applied by
                     // listFiles.
                     results.add(new FileItem(chooser, f));
                  }
               }
            }
         }
         catch (Exception e) {
         }
      }
      return results;
   }

   @Override
   public final void run() {
      // Archives are always matched as well as the requested types: the pattern accepts anything
      // fileRegex matches or any name ending in ".zip" in any letter case.
      final Pattern ftype = Pattern.compile("(" + fileRegex + ")|(.*\\.(?i)zip)");
      // A null nameRegex means no name filter; otherwise the name may hold the fragment anywhere,
      // ignoring case.
      final Pattern fregex = nameRegex == null ? null : Pattern.compile("(?i).*" + nameRegex + ".*");
      final SearchFileFilter searchFilter = new SearchFileFilter(this, ftype, fregex);
      final List results = new ArrayList();
      File[] startPaths;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
         // There is one entry per storage volume, and an entry is null when that volume is
         // unavailable; the loops below skip such entries.
         startPaths = chooser.getExternalFilesDirs(null);
         if (startPaths != null) {
            final int n = startPaths.length;
            for (int i = 0; i < n; i++) {
               if (startPaths[i] != null) {
                  // Strip the app-specific "/Android/..." part to get the storage root
                  final String path = startPaths[i].getAbsolutePath();
                  // Example: "/storage/emulated/0/Android/data/x/files" becomes
                  // "/storage/emulated/0", so the whole volume is scanned.
                  startPaths[i] = new File(path.replaceAll("\\/Android.*$", ""));
               }
            }
         }
      }
      else {
         startPaths = new File[1];
         // Older releases lack getExternalFilesDirs, so the storage root is guessed from known
         // mount points, falling back to "/sdcard".
         if ((new File("/storage/sdcard")).exists()
            || (new File("/storage/sdcard0")).exists()) {
            startPaths[0] = new File("/storage");
         }
         else if ((new File("/mnt/sdcard")).exists()
               || (new File("/mnt/sdcard0")).exists()) {
            startPaths[0] = new File("/mnt");
         }
         else {
            startPaths[0] = new File("/sdcard");
         }
      }
      // Can only be null on the KitKat branch, when the platform returned no directories.
      if (startPaths != null) {
         for (File f : startPaths) {
            if (f != null) {
               Log.i("emulib", "SearchFiles(): Searching '" + f.getAbsolutePath() + "'...");
               collectFiles(searchFilter, f, results);
               // Cancellation is checked between roots and inside the recursion, so a cancelled
               // scan stops early.
               if (isInterrupted()) {
                  break;
               }
            }
         }
      }
      // An interrupted scan posts nothing, so a dismissed dialog gets no late result list.
      if (!isInterrupted()) {
         // Uses FileItem's own natural ordering.
         Collections.sort(results);
         // What 1 means is up to the receiving handler.
         handler.sendMessage(handler.obtainMessage(1, results));
      }
   }
}
