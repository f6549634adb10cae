/*
 * Checks under Robolectric that the app's launch intent starts FileChooser and that the chooser
 * stays open and lists a game found in its saved folder. The game file is created first and its
 * folder is committed as the "Path" preference before the activity is built. The first-start
 * dialogs are then confirmed, since the list only loads after they close.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.ListAdapter;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
   /** The launcher's intent for the app opens FileChooser, which passes its tamper check and lists the folder. */
   @Test
   public void launcherOpensTheFileChooser() throws Exception {
      File game = TestSupport.gameFile("Alpha.sms", "rom");
      Context context = RuntimeEnvironment.getApplication();
      Intent launch = context.getPackageManager().getLaunchIntentForPackage("com.dalbenor.mg");
      assertEquals(FileChooser.class.getName(), launch.getComponent().getClassName());

      // Committed before buildActivity, because setup() runs the chooser's start-up and it must
      // already find the game's folder.
      AppInfo.getAppPrefs(context).edit().putString("Path", game.getParent()).commit();
      FileChooser chooser = Robolectric.buildActivity(FileChooser.class, launch).setup().get();
      TestSupport.run(500);
      // First start: the about and changelog dialogs; the list is loaded once they are closed.
      for (Dialog dialog : ShadowDialog.getShownDialogs()) {
         // getShownDialogs also returns dialogs that were shown and are already closed, so only
         // those still on screen are clicked.
         if (dialog.isShowing()) {
            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
         }
      }
      TestSupport.run(1000);

      // A chooser that failed its start-up checks would be finishing by now, so this confirms it
      // passed them.
      assertFalse(chooser.isFinishing());
      ListAdapter rows = chooser.getListView().getAdapter();
      boolean listed = false;
      for (int i = 0; i < rows.getCount(); i++) {
         // The |= collects a match from any row, so the order of the listing and any extra entries
         // don't matter. Every adapter item must be a FileItem, or the cast throws.
         listed |= ((FileItem) rows.getItem(i)).getName().equals("Alpha.sms");
      }
      assertTrue("the game is listed", listed);
   }
}
