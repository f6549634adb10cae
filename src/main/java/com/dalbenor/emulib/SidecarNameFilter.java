/*
 * Accepts a filename that fully matches the stored regex. String.matches compiles the regex again
 * on each call, and the owning listener is only stored.
 */
package com.dalbenor.emulib;

import java.io.File;
import java.io.FilenameFilter;

final class SidecarNameFilter implements FilenameFilter {
   final DeleteConfirmClickListener owner;
   final String regex;

   SidecarNameFilter(final DeleteConfirmClickListener listener, final String regex) {
      this.owner = listener;
      this.regex = regex;
   }

   @Override
   public final boolean accept(final File dir, final String filename) {
      return filename.matches(regex);
   }
}
