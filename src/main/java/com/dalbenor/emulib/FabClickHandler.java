/*
 * Handles the button click. In a custom build it records the page name MarketFAB and shows a rate
 * prompt for another package, with the app name put in place of XXX. Otherwise it launches the
 * last opened file.
 */
package com.dalbenor.emulib;

import android.view.View;

import java.io.File;

final class FabClickHandler implements View.OnClickListener {
   final FileChooser chooser;

   FabClickHandler(final FileChooser chooser) {
      this.chooser = chooser;
   }

   @Override
   public void onClick(final View view) {
      if (AppInfo.isCustomBuild()) {
         chooser.appHelper.trackPage("MarketFAB");
         chooser.appHelper.rateApp(chooser.appHelper.getDeluxePackage(),
               chooser.getString(StringIds.marketPrompt).replace("XXX",
                     AppInfo.getAppName()));
      }
      else {
         String lastFile = chooser.appHelper.getPrefs().getString(
               "LastFile", null);
         // A saved path that no longer exists becomes null before it goes to launchFile.
         if (lastFile != null && !(new File(lastFile)).exists()) lastFile = null;
         chooser.launchFile(lastFile);
      }
   }
}
