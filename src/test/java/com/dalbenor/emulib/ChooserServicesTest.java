/*
 * Robolectric tests of what the file chooser gets from outside: box art fetched from the test
 * server over Wi-Fi, a Dropbox account stubbed by a temporary folder for listing, downloading,
 * running and uploading, and the version check against the server's versions.txt. Each test starts
 * a fresh process through TestSupport and opens the chooser with FileChooserTest helpers.
 * TestSupport.run then waits for the background jobs to post their results back to the main
 * looper.
 */
package com.dalbenor.emulib;

import static com.dalbenor.emulib.FileChooserTest.contextMenu;
import static com.dalbenor.emulib.FileChooserTest.open;
import static com.dalbenor.emulib.FileChooserTest.rows;
import static com.dalbenor.emulib.FileChooserTest.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** What the chooser gets from outside: box art and the version list from the server, and Dropbox. */
@RunWith(RobolectricTestRunner.class)
public class ChooserServicesTest {
   /**
    * The folder the Dropbox stub serves, made new before each test.
    */
   private File dropbox;

   @Before
   public void newStart() throws Exception {
      TestSupport.newProcess();
      dropbox = Files.createTempDirectory("dropbox").toFile();
      // Set per test through the system property, so a test can point it elsewhere, as the
      // failed-listing test does.
      System.setProperty("dropbox.stub.dir", dropbox.getPath());
   }

   @Test
   public void boxArtComesFromTheServerOnWifi() throws Exception {
      File game = TestSupport.gameFile("Alpha Kid.sms", FileChooserTest.rom(300));
      FileChooserTest.png(new File(TestSupport.serverData(), "boxart/Alpha Kid.png"), 512, 300);
      ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
      // A connected Wi-Fi network is registered before the chooser opens.
      shadowOf(network).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
      FileChooser chooser = open(new Intent(Intent.ACTION_MAIN)).get();
      contextMenu(chooser, "Alpha Kid.sms", ViewIds.menuGetBoxArt);
      TestSupport.run(2000);
      BitmapFactory.Options size = new BitmapFactory.Options();
      size.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(game + ".box", size);
      // The 512x300 server image is stored halved, as 256x150, in a .box file named after the game
      // file plus that suffix.
      assertEquals(256, size.outWidth);
      assertEquals(150, size.outHeight);
      ImageView thumb = FileChooserTest.row(chooser, "Alpha Kid.sms").findViewById(ViewIds.thumbImage);
      // The row's thumbnail now shows the fetched art as a bitmap.
      assertTrue(thumb.getDrawable() instanceof BitmapDrawable);
   }

   @Test
   public void dropboxListsDownloadsLaunchesAndUploads() throws Exception {
      Files.write(new File(dropbox, "Delta.sms").toPath(), "delta rom".getBytes());
      Files.write(new File(dropbox, "Delta.sav").toPath(), "delta save".getBytes());
      Files.write(new File(dropbox, "readme.txt").toPath(), "text".getBytes());
      TestSupport.gameFile("Alpha.sms", "alpha rom");
      TestSupport.gameFile("Alpha.sav", "alpha save");
      ActivityController<FileChooser> controller = open(new Intent(Intent.ACTION_MAIN));
      FileChooser chooser = controller.get();
      // The item picked here uploads the game and its save to Dropbox once sign-in returns.
      contextMenu(chooser, "Alpha.sms", ViewIds.menuFetchCover);
      controller.pause().resume(); // back from the sign-in
      TestSupport.run(1000);
      assertArrayEquals("alpha save".getBytes(), Files.readAllBytes(new File(dropbox, "Alpha.sav").toPath()));
      assertTrue(new File(dropbox, "Alpha.sms").exists());

      shadowOf(chooser).clickMenuItem(ViewIds.menuDropbox);
      TestSupport.run(1000);
      assertEquals("DropBox Contents", chooser.getTitle().toString());
      // Only games are listed: readme.txt and Delta.sav are left out. "NO FILE" and ".." come
      // first, and the uploaded Alpha.sms appears with Delta.sms.
      assertEquals(Arrays.asList("NO FILE", "..", "Alpha.sms", "Delta.sms"), rows(chooser));
      tap(chooser, "Delta.sms");
      TestSupport.run(1000);
      // Tapping a Dropbox game downloads it and its save into the cache folder, then starts it
      // from there.
      File delta = new File(chooser.getCacheDir(), "Delta.sms");
      Intent run = shadowOf(chooser).getNextStartedActivity();
      assertEquals(Uri.fromFile(delta), run.getData());
      assertArrayEquals("delta save".getBytes(), Files.readAllBytes(new File(chooser.getCacheDir(), "Delta.sav").toPath()));

      Files.write(new File(chooser.getCacheDir(), "Delta.sav").toPath(), "played".getBytes());
      // When the run returns OK, the save changed in the cache is uploaded over the Dropbox copy.
      shadowOf(chooser).receiveResult(run, Activity.RESULT_OK, null);
      TestSupport.run(1000);
      assertArrayEquals("played".getBytes(), Files.readAllBytes(new File(dropbox, "Delta.sav").toPath()));

      Files.write(new File(dropbox, "Alpha.sav").toPath(), "newer save".getBytes());
      File state = TestSupport.gameFile("Alpha.sta", "state"); // none in Dropbox
      tap(chooser, "..");
      contextMenu(chooser, "Alpha.sms", ViewIds.menuShowBoxArt);
      TestSupport.run(1000);
      // Opening the local game's menu again downloads the newer Dropbox save over the local one,
      // while the local state, absent from Dropbox, keeps its bytes.
      assertArrayEquals("newer save".getBytes(), Files.readAllBytes(new File(FileChooserTest.games(), "Alpha.sav").toPath()));
      assertArrayEquals("state".getBytes(), Files.readAllBytes(state.toPath()));
   }

   @Test
   public void cancelledDropboxDialogLeavesDropboxWorking() throws Exception {
      Files.write(new File(dropbox, "Delta.sms").toPath(), "delta rom".getBytes());
      ActivityController<FileChooser> controller = open(new Intent(Intent.ACTION_MAIN));
      FileChooser chooser = controller.get();
      shadowOf(chooser).clickMenuItem(ViewIds.menuDropbox);
      // Cancelling the first dialog, then a pause and resume, must still leave the next Dropbox
      // pick able to list the folder.
      ShadowDialog.getLatestDialog().cancel();
      TestSupport.run(300);
      controller.pause().resume();
      shadowOf(chooser).clickMenuItem(ViewIds.menuDropbox);
      TestSupport.run(1000);
      assertEquals(Arrays.asList("NO FILE", "..", "Delta.sms"), rows(chooser));
   }

   @Test
   public void failedDropboxListingClosesItsDialog() throws Exception {
      // The stub folder is a path under a regular file, which cannot exist, so listing fails.
      System.setProperty("dropbox.stub.dir", new File(TestSupport.gameFile("Alpha.sms", "rom"), "none").getPath());
      ActivityController<FileChooser> controller = open(new Intent(Intent.ACTION_MAIN));
      shadowOf(controller.get()).clickMenuItem(ViewIds.menuDropbox);
      controller.pause().resume(); // back from the sign-in
      TestSupport.run(1000);
      assertEquals(controller.get().getString(StringIds.dropboxFailed), ShadowToast.getTextOfLatestToast());
      // The failure shows its toast and also closes the progress dialog.
      assertFalse(ShadowDialog.getLatestDialog().isShowing());
   }

   @Test
   public void dropboxDatesAreReadOnADeviceInAnotherLanguage() throws Exception {
      new File(dropbox, "Delta.sms").createNewFile();
      new File(dropbox, "Delta.sms").setLastModified(1282429880000L); // August 2010
      ActivityController<FileChooser> controller = open(new Intent(Intent.ACTION_MAIN));
      FileChooser chooser = controller.get();
      shadowOf(chooser).clickMenuItem(ViewIds.menuDropbox);
      controller.pause().resume();
      Thread.sleep(1000); // Dropbox lists in English
      java.util.Locale english = java.util.Locale.getDefault();
      // The listing is parsed while the default locale is German; finally restores the old default
      // so later tests run under it.
      java.util.Locale.setDefault(java.util.Locale.GERMANY);
      try {
         TestSupport.run(300);
      } finally {
         java.util.Locale.setDefault(english);
      }
      chooser.sortByDate = true;
      // With date sorting the section key is the file's year and month. Item 2 is Delta.sms, after
      // "NO FILE" and "..", so the check passes only if the English listing dates were read under
      // the German default.
      assertEquals("2010-08", chooser.fileListAdapter.getItemAt(2).getSectionKey());
   }

   @Test
   public void newerVersionOnTheServerSendsTheUserToTheStore() throws Exception {
      File versions = new File(TestSupport.serverData(), "versions.txt");
      // Deleted in finally so later tests find no version file.
      try {
         Files.write(versions.toPath(), "com.dalbenor.other: 9\ncom.dalbenor.mg: 1\n".getBytes());
         FileChooser current = open(new Intent(Intent.ACTION_MAIN)).get();
         TestSupport.run(1000);
         // A line for another package is ignored, and 1 for this package leaves the chooser open.
         assertFalse(current.isFinishing());

         Files.write(versions.toPath(), "com.dalbenor.mg: 2\n".getBytes());
         FileChooser old = open(new Intent(Intent.ACTION_MAIN)).get();
         TestSupport.run(1000);
         // With 2 listed, the chooser finishes, opens this package's store page, and shows the
         // old-version toast with XXX replaced by "MG".
         assertTrue(old.isFinishing());
         assertEquals("market://details?id=com.dalbenor.mg", shadowOf(old).getNextStartedActivity().getDataString());
         assertEquals(old.getString(StringIds.oldVersion).replace("XXX", "MG"), ShadowToast.getTextOfLatestToast());
      } finally {
         versions.delete();
      }
   }
}
