/*
 * Describes one file type: a compiled name pattern, a display name, the activity class to launch
 * and an icon resource found from the package.
 */
package com.dalbenor.emulib;

import java.util.regex.Pattern;

public final class FileTypeRule {
   final FileChooser chooser;

   public Pattern pattern;

   public String name;

   public String activityClass;

   public int iconRes;

   public FileTypeRule(final FileChooser chooser, final String name, final String pack, final String pattern) {
      this.chooser = chooser;
      this.pattern = Pattern.compile(pattern);
      this.name = name;
      // A null pack falls back to emulib, so pack nes gives com.dalbenor.nes.MainActivity.
      activityClass = "com.dalbenor." + (pack == null ? "emulib" : pack) + ".MainActivity";
      this.iconRes = 0;
      if (pack != null) try {
         // The drawable name drops a trailing .deluxe and everything up to the last dot, so
         // a.nes.deluxe looks up drawable/nes; iconRes stays 0 if nothing is found.
         this.iconRes = chooser.getResources().getIdentifier("drawable/" + pack.replaceFirst("\\.deluxe$", "").replaceFirst("^.*\\.", ""), null,
               chooser.getPackageName());
      }
      catch (Exception e) {
         // fail silently
      }
   }
}
