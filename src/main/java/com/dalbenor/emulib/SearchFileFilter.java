/*
 * Filters entries for a file search. Directories always pass. A file must fully match the type
 * pattern and, if a name filter is given, that filter too.
 */
package com.dalbenor.emulib;

import java.io.File;
import java.io.FileFilter;
import java.util.regex.Pattern;

final class SearchFileFilter implements FileFilter {
   final FileSearchThread task;

   final Pattern filePattern;

   final Pattern nameFilterPattern;

   SearchFileFilter(final FileSearchThread task, final Pattern filePattern, final Pattern nameFilterPattern) {
      this.task = task;
      this.filePattern = filePattern;
      this.nameFilterPattern = nameFilterPattern;
   }

   @Override
   public final boolean accept(final File pathname) {
      boolean res = true;
      if (!pathname.isDirectory()) {
         final String name = pathname.getName();
         res = filePattern.matcher(name).matches();
         // A null name filter adds no limit, so game.nes passes on a .nes type pattern alone.
         if (res && nameFilterPattern != null) {
            res = nameFilterPattern.matcher(name).matches();
         }
      }
      return res;
   }
}
