/*
 * Accepts any directory, and any file whose whole name matches one of the chooser's file-type
 * patterns. The patterns are joined into one regex a single time, at construction.
 */
package com.dalbenor.emulib;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

public final class ChooserFileFilter implements FileFilter {
   private Pattern p;

   public ChooserFileFilter() {
      String reg = "";
      for (final String[] fileType : FileChooser.fileTypes) {
         // Each entry's third element is wrapped in parentheses and joined with '|', so patterns a
         // and b become (a)|(b).
         reg += (reg.equals("") ? "" : "|") + "(" + fileType[2] + ")";
      }
      p = Pattern.compile(reg);
   }

   /**
    * @see java.io.FileFilter#accept(java.io.File)
    */
   @Override
   public final boolean accept(final File pathname) {
      return pathname.isDirectory() || p.matcher(pathname.getName()).matches();
   }
}
