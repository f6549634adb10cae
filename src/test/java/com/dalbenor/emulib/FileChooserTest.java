/*
 * Runs the launcher's file chooser under Robolectric the way a user would. Each test lays out
 * files under the external storage's games folder, opens the chooser with a returning user's
 * preferences, then taps rows, long-presses for context menus, picks view options from the
 * home-button popup or sends pad keys. It then checks the rows shown, the launch intent, the files
 * left on disk and the saved preferences. Every helper that triggers work ends with
 * TestSupport.run so loads and posted callbacks settle before the next assertion. assertLaunched
 * consumes the next started activity, so launches must be checked in the order they happen.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** The file chooser as the launcher opens it: browsing, launching, archives, search, options, menus. */
@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {
   @Before
   public void newStart() throws Exception {
      // The tests rely on a clean slate: open() seeds the returning-user preferences only when
      // "Version" is absent.
      TestSupport.newProcess();
   }

   @Test
   public void browseShowsFoldersGamesAndTheirSideFiles() throws Exception {
      File game = TestSupport.gameFile("Alpha.sms", rom(300));
      TestSupport.gameFile("Alpha.sav", "battery");
      TestSupport.gameFile("Alpha.cht", "C0A5-09");
      TestSupport.gameFile("notes.txt", "not a game");
      // The game path plus .png is its screenshot, which becomes the row's thumbnail.
      png(new File(game + ".png"), 64, 48);
      new File(games(), "Sub").mkdir();
      TestSupport.gameFile("Sub/Beta.gg", "rom");
      File names = new File(Environment.getExternalStorageDirectory(), "MG/names.dat"); // in the storage folder
      names.getParentFile().mkdirs();
      // Maps the game's id to a display name, so its row reads "Alpha Kid" instead of the file
      // name.
      Files.write(names.toPath(), (AppInfo.getRomName(game.getPath()) + ": Alpha Kid\n").getBytes());
      ActivityController<FileChooser> controller = open(new Intent(Intent.ACTION_MAIN));
      FileChooser chooser = controller.get();
      // NO FILE and the parent link come first, then folders, then games; the .sav, .cht, .png and
      // .txt files get no rows of their own.
      assertEquals(Arrays.asList("NO FILE", "..", "Sub", "Alpha Kid"), rows(chooser));

      View row = row(chooser, "Alpha Kid");
      assertEquals(games().getPath(), ((TextView) row.findViewById(ViewIds.pathText)).getText().toString());
      // The info text starts with the size, 300 bytes from rom(300).
      assertTrue(((TextView) row.findViewById(ViewIds.infoText)).getText().toString().startsWith("300 bytes ("));
      assertTrue(((ImageView) row.findViewById(ViewIds.thumbImage)).getDrawable() instanceof BitmapDrawable);
      // The .sav and .cht files give the battery and cheat icons; with no patch file the patch
      // icon stays empty.
      assertNotNull(((ImageView) row.findViewById(ViewIds.batteryIcon)).getDrawable());
      assertNotNull(((ImageView) row.findViewById(ViewIds.cheatIcon)).getDrawable());
      assertNull(((ImageView) row.findViewById(ViewIds.patchIcon)).getDrawable());

      tap(chooser, "Sub");
      assertEquals(Arrays.asList("NO FILE", "..", "Beta.gg"), rows(chooser));
      assertFalse(chooser.isFinishing()); // the tamper check after each folder load passes
      // Tearing the activity down saves the current folder under "Path", which the next open
      // restores.
      controller.pause().stop().destroy();
      assertEquals(new File(games(), "Sub").getPath(), prefs().getString("Path", null));
      FileChooser again = open(new Intent(Intent.ACTION_MAIN)).get();
      assertEquals(Arrays.asList("NO FILE", "..", "Beta.gg"), rows(again));
      tap(again, "..");
      assertEquals(games().getPath(), again.currentPath);
   }

   @Test
   public void tapOnAGameLaunchesTheEmulator() throws Exception {
      File game = TestSupport.gameFile("Alpha.sms", "rom");
      FileChooser chooser = open(new Intent(Intent.ACTION_MAIN)).get();
      tap(chooser, "Alpha.sms");
      assertLaunched(chooser, Uri.fromFile(game));
      // The launched file is kept as LastFile, which the floating button relaunches.
      assertEquals(game.getPath(), prefs().getString("LastFile", null));
      tap(chooser, "NO FILE");
      // NO FILE launches the emulator with an empty URI and leaves the chooser open.
      assertLaunched(chooser, Uri.EMPTY);
      assertFalse(chooser.isFinishing());

      // A VIEW intent carrying a game, as a shortcut sends, launches at once and finishes the
      // chooser.
      FileChooser shortcut = open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(game))).get();
      assertLaunched(shortcut, Uri.fromFile(game));
      assertTrue(shortcut.isFinishing());
   }

   @Test
   public void zipIsUnpackedOnceAndItsGameLaunched() throws Exception {
      File zip = new File(games(), "Pack.zip");
      games().mkdirs();
      // The text entry comes before the game, so the chooser has to skip entries that are not
      // games.
      try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
         out.putNextEntry(new ZipEntry("docs/readme.txt"));
         out.write("hello".getBytes());
         out.putNextEntry(new ZipEntry("roms/Beta.gg"));
         out.write(rom(5000).getBytes());
      }
      FileChooser chooser = open(new Intent(Intent.ACTION_MAIN)).get();
      tap(chooser, "Pack.zip");
      // The game is unpacked beside the archive as a gzip copy named after the entry's file name,
      // not under roms/.
      File cache = new File(games(), "Beta.gg.gz");
      assertLaunched(chooser, Uri.fromFile(cache));
      try (GZIPInputStream in = new GZIPInputStream(new java.io.FileInputStream(cache))) {
         assertEquals(rom(5000), new String(in.readAllBytes()));
      }
      // Backdating the cache shows the second tap reuses it: rewriting would move its modification
      // time off 1000.
      cache.setLastModified(1000);
      tap(chooser, "Pack.zip");
      assertLaunched(chooser, Uri.fromFile(cache));
      assertEquals(1000, cache.lastModified());
   }

   @Test
   public void gamesOfAnAbsentEmulatorOpenItsStorePageAndArchivesWithoutAGameNothing() throws Exception {
      TestSupport.gameFile("Kong.NES", "rom");
      TestSupport.gameFile("Bad.zip", "no archive");
      try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(new File(games(), "Docs.zip")))) {
         out.putNextEntry(new ZipEntry("readme.txt"));
      }
      FileChooser chooser = open(new Intent(Intent.ACTION_MAIN)).get();
      // Only the store page resolves, so the .NES game's launch fails, the tap opens that store
      // page and a failure toast shows.
      onlyInstalled(chooser, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dalbenor.ines")));
      tap(chooser, "Kong.NES");
      assertEquals("market://details?id=com.dalbenor.ines", shadowOf(chooser).getNextStartedActivity().getDataString());
      assertEquals(chooser.getString(StringIds.launchFailedMessage), ShadowToast.getTextOfLatestToast());
      // An archive holding no game and a file that is not a zip both start nothing.
      tap(chooser, "Docs.zip");
      tap(chooser, "Bad.zip");
      assertNull(shadowOf(chooser).getNextStartedActivity());
      assertEquals(3, games().list().length); // and no cache file
   }

   @Test
   public void searchListsMatchingGamesAndCancelStopsIt() throws Exception {
      // On a device the app's files folder (<volume>/Android/data/<package>) lies on the external storage.
      File appFiles = RuntimeEnvironment.getApplication().getExternalFilesDirs(null)[0];
      // Sets the storage root a fixed three levels above the app's files folder, so games() and
      // the search both sit under it.
      ShadowEnvironment.setExternalStorageDirectory(appFiles.getParentFile().getParentFile().getParentFile().toPath());
      TestSupport.gameFile("Alpha.sms", "rom");
      TestSupport.gameFile("deep/er/Gamma Quest.gg", "rom");
      TestSupport.gameFile("deep/Gamma.txt", "rom");
      FileChooser chooser = open(new Intent(Intent.ACTION_MAIN)).get();
      // " gamma! " still finds Gamma Quest.gg two folders deep despite case, spaces and the '!',
      // while Gamma.txt, not a game, is left out.
      search(chooser, " gamma! ");
      TestSupport.run(1000);
      assertEquals("Search Results", chooser.getTitle().toString());
      assertEquals(Arrays.asList("NO FILE", "..", "Gamma Quest.gg"), rows(chooser));

      search(chooser, "alpha");
      // Cancelling the progress dialog stops the second search, so the earlier results stay.
      ShadowDialog.getLatestDialog().cancel();
      TestSupport.run(1000);
      assertEquals(Arrays.asList("NO FILE", "..", "Gamma Quest.gg"), rows(chooser));
   }

   @Test
   public void viewOptionsApplyAtOnceAndAreKept() throws Exception {
      // Zeta is newer, so sorting by date puts it first.
      TestSupport.gameFile("Alpha.sms", "rom").setLastModified(1000000);
      TestSupport.gameFile("Zeta.sms", "rom").setLastModified(2000000);
      ActivityController<FileChooser> controller = open(new Intent(Intent.ACTION_MAIN));
      FileChooser chooser = controller.get();
      popup(chooser, ViewIds.menuSortByDate);
      assertEquals(Arrays.asList("NO FILE", "..", "Zeta.sms", "Alpha.sms"), rows(chooser));
      popup(chooser, ViewIds.gridView);
      GridView grid = chooser.findViewById(ViewIds.gridView);
      assertEquals(View.VISIBLE, grid.getVisibility());
      // The grid holds the same four items as the list.
      assertEquals(4, grid.getAdapter().getCount());
      // The no-media option toggles a .nomedia file in the current folder on and off.
      popup(chooser, ViewIds.menuNoMedia);
      assertTrue(new File(games(), ".nomedia").exists());
      popup(chooser, ViewIds.menuNoMedia);
      assertFalse(new File(games(), ".nomedia").exists());
      for (int id : new int[] {ViewIds.menuShowRealNames, ViewIds.menuShowBaFirst, ViewIds.menuWhiteUi, ViewIds.menuTiles, ViewIds.menuGetBoxArt})
         popup(chooser, id);
      // Pausing and stopping writes the options out: five end up true, real names and the white UI
      // false.
      controller.pause().stop();
      SharedPreferences prefs = prefs();
      for (String key : new String[] {"SortByDate", "Grid", "ShowBAFirst", "Tiles", "GetBoxArt"})
         assertTrue(key, prefs.getBoolean(key, false));
      assertFalse(prefs.getBoolean("ShowRealNames", true) || prefs.getBoolean("WhiteUI", true));
   }

   @Test
   public void contextMenuSharesLinksReportsClearsAndDeletes() throws Exception {
      File game = TestSupport.gameFile("Alpha.sms", "rom");
      File shot = TestSupport.gameFile("Alpha.sms.png", "png");
      File state = TestSupport.gameFile("Alpha.sta", "state");
      File save = TestSupport.gameFile("Alpha.sav", "save");
      File frozen = TestSupport.gameFile("Alpha.sms.1.frz", "state 1");
      FileChooser chooser = open(new Intent(Intent.ACTION_MAIN)).get();

      contextMenu(chooser, "Alpha.sms", ViewIds.menuShare);
      // Share wraps a SEND intent in a chooser; its stream is the screenshot, not the game.
      Intent send = shadowOf(chooser).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
      assertEquals(Uri.fromFile(shot), send.getParcelableExtra(Intent.EXTRA_STREAM));

      contextMenu(chooser, "Alpha.sms", ViewIds.menuAddShortcut);
      // The shortcut goes out as the launcher's install broadcast, whose intent reopens the
      // chooser on the game.
      List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
      Intent shortcut = sent.get(sent.size() - 1);
      assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", shortcut.getAction());
      Intent opens = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
      assertEquals(FileChooser.class.getName(), opens.getComponent().getClassName());
      assertEquals(Uri.fromFile(game), opens.getData());

      contextMenu(chooser, "Alpha.sms", ViewIds.menuReportBadFile);
      assertEquals(chooser.getString(StringIds.badFileMessage), ShadowToast.getTextOfLatestToast());

      // Clearing art removes the screenshot and the auto-save but keeps the battery save.
      contextMenu(chooser, "Alpha.sms", ViewIds.menuClearArt);
      assertFalse(shot.exists() || state.exists());
      assertTrue(save.exists());

      // After confirming, deletion removes the game with its battery save and numbered .frz
      // states, leaving only the two fixed rows.
      contextMenu(chooser, "Alpha.sms", ViewIds.menuDelete);
      press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
      assertFalse(game.exists() || save.exists() || frozen.exists());
      assertEquals(Arrays.asList("NO FILE", ".."), rows(chooser));
   }

   @Test
   public void dollarSignsInFolderAndGameNames() throws Exception {
      File game = TestSupport.gameFile("Save$1/Zap.$", "rom"); // "$" is a Spectrum extension
      FileChooser chooser = open(new Intent(Intent.ACTION_MAIN)).get();
      // A "$" in a folder name must open the folder like any other.
      tap(chooser, "Save$1");
      assertEquals(Arrays.asList("NO FILE", "..", "Zap.$"), rows(chooser));
      // These two actions only need to run on the "$" name without failing.
      contextMenu(chooser, "Zap.$", ViewIds.menuFetchCover);
      contextMenu(chooser, "Zap.$", ViewIds.menuShowBoxArt);
      contextMenu(chooser, "Zap.$", ViewIds.menuDelete);
      // The confirm message must show the name literally, "$" included.
      assertEquals("Delete Zap.$ and its saved states?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
      press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
      assertFalse(game.exists());
   }

   @Test
   public void galleryShowsCoveredGamesAndLaunchesThePickedOne() throws Exception {
      File game = TestSupport.gameFile("Alpha.sms", "rom");
      png(new File(game + ".png"), 64, 48);
      TestSupport.gameFile("Beta.gg", "rom");
      FileChooser chooser = open(new Intent(Intent.ACTION_MAIN)).get();
      shadowOf(chooser).clickMenuItem(ViewIds.menuGallery);
      FileGallery gallery = TestSupport.follow(chooser, FileGallery.class).get();
      TestSupport.run(300);
      // Only the game that has a screenshot is in the gallery.
      assertEquals(1, gallery.galleryAdapter.getCount());
      assertEquals("Alpha.sms", ((TextView) gallery.findViewById(ViewIds.nameText)).getText().toString());
      assertEquals(games().getPath(), ((TextView) gallery.findViewById(ViewIds.pathText)).getText().toString());
      assertTrue(((TextView) gallery.findViewById(ViewIds.infoText)).getText().toString().startsWith("3 bytes"));
      // The cover flow is the container's first child; clicking position 0 picks Alpha and
      // finishes the gallery with a result.
      CoverFlowGallery flow = (CoverFlowGallery) gallery.container.getChildAt(0);
      flow.performItemClick(flow.getSelectedView(), 0, 0);
      assertTrue(gallery.isFinishing());
      // The chooser launches the picked game once the gallery's result reaches it.
      TestSupport.returnResult(chooser, gallery);
      assertLaunched(chooser, Uri.fromFile(game));
   }

   @Test
   public void floatingButtonRelaunchesTheLastGame() throws Exception {
      File game = TestSupport.gameFile("Alpha.sms", "rom");
      FileChooser chooser = open(new Intent(Intent.ACTION_MAIN)).get();
      View fab = chooser.findViewById(ViewIds.fabButton);
      assertEquals(View.VISIBLE, fab.getVisibility());
      // With no LastFile saved the button still launches, with an empty URI.
      fab.performClick();
      assertLaunched(chooser, Uri.EMPTY);
      prefs().edit().putString("LastFile", game.getPath()).commit();
      fab.performClick();
      assertLaunched(chooser, Uri.fromFile(game));
   }

   @Test
   public void aboutChangelogLinksFaqAndShare() throws Exception {
      TestSupport.gameFile("Alpha.sms", "rom");
      // Without "Version" this counts as a first run, so both the about box and the changelog
      // show; NeedToolBar brings up the link bar checked later.
      prefs().edit().putString("Path", games().getPath()).putBoolean("NeedToolBar", true).commit();
      ActivityController<FileChooser> first = Robolectric.buildActivity(FileChooser.class, new Intent(Intent.ACTION_MAIN));
      FileChooser chooser = start(first);
      List<android.app.Dialog> dialogs = ShadowDialog.getShownDialogs();
      // The about box is the last dialog shown, above the changelog.
      AlertDialog about = (AlertDialog) dialogs.get(dialogs.size() - 1);
      assertEquals("About MG", shadowOf(about).getTitle().toString());
      press(about, DialogInterface.BUTTON_POSITIVE);
      // Dismissing the about box alone loads no list; rows appear once the changelog is answered
      // too.
      assertNull(chooser.fileListAdapter);
      press(dialogs.get(dialogs.size() - 2), DialogInterface.BUTTON_NEGATIVE); // the changelog's Share
      Intent share = shadowOf(chooser).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
      assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("* First release of this build."));
      assertEquals(Arrays.asList("NO FILE", "..", "Alpha.sms"), rows(chooser));
      first.pause().stop().destroy();

      prefs().edit().putString("Version", "0.9").putInt("RunCount", 5).commit(); // an upgrade: the changelog alone
      chooser = start(Robolectric.buildActivity(FileChooser.class, new Intent(Intent.ACTION_MAIN)));
      press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL); // Rate
      // The rate button opens the app's own store page.
      assertEquals("market://details?id=com.dalbenor.mg", shadowOf(chooser).getNextStartedActivity().getDataString());
      assertEquals(Arrays.asList("NO FILE", "..", "Alpha.sms"), rows(chooser));
      shadowOf(chooser).clickMenuItem(ViewIds.menuFaq);
      assertEquals("http://retro-apps.example/EmuAndroid/#FAQ", shadowOf(chooser).getNextStartedActivity().getDataString());
      shadowOf(chooser).clickMenuItem(ViewIds.menuShare);
      assertEquals(Intent.ACTION_CHOOSER, shadowOf(chooser).getNextStartedActivity().getAction());

      // Only one app's store page and another app's main screen resolve, so one link goes to the
      // store and the other starts that app and closes the chooser.
      onlyInstalled(chooser, new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.dalbenor.ines")),
            new Intent(Intent.ACTION_MAIN).setClassName("com.dalbenor.vgb", FileChooser.class.getName()));
      assertEquals(View.VISIBLE, chooser.toolBarLayout.getVisibility());
      link(chooser, "ines"); // not installed
      assertEquals("market://details?id=com.dalbenor.ines", shadowOf(chooser).getNextStartedActivity().getDataString());
      assertFalse(chooser.isFinishing());
      link(chooser, "vgb");
      Intent other = shadowOf(chooser).getNextStartedActivity();
      assertEquals(new ComponentName("com.dalbenor.vgb", FileChooser.class.getName()), other.getComponent());
      assertEquals(Intent.ACTION_MAIN, other.getAction());
      assertTrue(chooser.isFinishing());
   }

   @Test
   public void padKeysMoveOpenAndGoBack() throws Exception {
      File game = TestSupport.gameFile("Alpha.sms", "rom");
      png(new File(game + ".png"), 64, 48);
      // Turns on the pad mapping whose key codes the first part sends.
      prefs().edit().putBoolean("CfgWMOTE", true).commit();
      FileChooser chooser = open(new Intent(Intent.ACTION_MAIN)).get();
      // L1 from the controller library's event opens the gallery.
      chooser.onKeyEvent(new com.bda.controller.KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L1));
      ActivityController<FileGallery> gallery = TestSupport.follow(chooser, FileGallery.class);
      chooser.getListView().requestFocus(); // on a device the first pad press focuses the list
      // Two downs move from NO FILE past ".." to the game at index 2.
      key(chooser, KeyEvent.KEYCODE_4); // Wiimote: down
      key(chooser, KeyEvent.KEYCODE_4);
      key(chooser, KeyEvent.KEYCODE_G); // Wiimote: A
      assertLaunched(chooser, Uri.fromFile(game));
      // B in the list backs out and finishes the chooser.
      key(chooser, KeyEvent.KEYCODE_F); // Wiimote: B
      assertTrue(chooser.isFinishing());

      prefs().edit().putBoolean("CfgWMOTE", false).putBoolean("CfgICADE", true).commit();
      // Rebuilds the gallery from the intent the L1 press sent, now under the other pad mapping.
      FileGallery covers = Robolectric.buildActivity(FileGallery.class, gallery.getIntent()).setup().get();
      key(covers, KeyEvent.KEYCODE_L); // iCade: B pressed
      key(covers, KeyEvent.KEYCODE_V); // iCade: B released
      assertTrue(covers.isFinishing());
   }

   // ---- what a user does ----

   static SharedPreferences prefs() {
      // The app's default preference file, read and written by both the activities and the tests.
      return RuntimeEnvironment.getApplication().getSharedPreferences("com.dalbenor.mg_preferences", 0);
   }

   static File games() {
      // All test files live here under the current external storage root, so changing that root
      // moves them too.
      return new File(Environment.getExternalStorageDirectory(), "games");
   }

   /** The chooser of a returning user (about and changelog seen), last in the games folder. */
   static ActivityController<FileChooser> open(Intent intent) throws Exception {
      // Seeds the returning-user values only if absent, so a test that wrote its own "Version"
      // keeps it.
      if (!prefs().contains("Version"))
         prefs().edit().putString("Version", "1.0").putInt("RunCount", 2).putString("Path", games().getPath()).commit();
      ActivityController<FileChooser> controller = Robolectric.buildActivity(FileChooser.class, intent);
      start(controller);
      return controller;
   }

   static FileChooser start(ActivityController<FileChooser> controller) throws Exception {
      // setup() runs create through resume; the wait lets the folder load.
      controller.setup();
      TestSupport.run(300);
      Intent asked = shadowOf(controller.get()).peekNextStartedActivity();
      // A storage permission request may be the first started activity; consuming it means later
      // reads see only the chooser's own launches.
      if (asked != null && asked.getAction().endsWith("REQUEST_PERMISSIONS"))
         shadowOf(controller.get()).getNextStartedActivity(); // the system's permission screen
      return controller.get();
   }

   static List<String> rows(FileChooser chooser) {
      List<String> names = new ArrayList<>();
      // Empty while the adapter is null, e.g. while first-run dialogs hold back loading.
      for (int i = 0; chooser.fileListAdapter != null && i < chooser.fileListAdapter.getCount(); i++)
         names.add(chooser.fileListAdapter.getItemAt(i).getName());
      return names;
   }

   static View row(FileChooser chooser, String name) {
      ListView list = chooser.getListView();
      // getChildAt counts only visible children, so the list position is offset by the first
      // visible one: position 3 with first visible 1 is child 2.
      return list.getChildAt(rows(chooser).indexOf(name) - list.getFirstVisiblePosition());
   }

   static void tap(FileChooser chooser, String name) throws Exception {
      // Passes the real row view and its position, as a finger tap would.
      chooser.getListView().performItemClick(row(chooser, name), rows(chooser).indexOf(name), 0);
      TestSupport.run(300);
   }

   /** Long-presses the row and picks the item from the context menu that opens. */
   static void contextMenu(FileChooser chooser, String name, int itemId) throws Exception {
      row(chooser, name).performLongClick();
      ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
      // The context menu shows as a dialog whose list holds MenuItems; the one with a matching id
      // is clicked.
      for (int i = 0; i < items.getCount(); i++)
         if (((MenuItem) items.getItemAtPosition(i)).getItemId() == itemId)
            items.performItemClick(null, i, i);
      TestSupport.run(300);
   }

   /** Picks an item of the view-options popup that the action bar's home button opens. */
   static void popup(FileChooser chooser, int itemId) throws Exception {
      shadowOf(chooser).clickMenuItem(android.R.id.home);
      PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
      // Calls the popup's listener directly with the item, as a user's pick would.
      shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
      TestSupport.run(300);
   }

   static void search(FileChooser chooser, String name) throws Exception {
      // The search dialog hangs off the menuRename item.
      shadowOf(chooser).clickMenuItem(ViewIds.menuRename);
      AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
      ((EditText) shadowOf(dialog).getView()).setText(name);
      dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      // Runs main-looper tasks one at a time until the progress dialog appears, so the caller can
      // cancel the search or wait for it.
      while (!(ShadowDialog.getLatestDialog() instanceof ProgressDialog)) // the search starts
         shadowOf(Looper.getMainLooper()).runOneTask();
   }

   /** From now on only these intents (and the app's own screens) find an installed activity. */
   static void onlyInstalled(Activity activity, Intent... intents) {
      ResolveInfo app = new ResolveInfo();
      app.activityInfo = new ActivityInfo();
      // One dummy ResolveInfo serves every intent; only which intents match matters.
      app.activityInfo.packageName = app.activityInfo.name = "app";
      for (Intent intent : intents)
         shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, app);
      // With activity checking on, starting an intent that resolves nowhere fails instead of being
      // recorded.
      shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
   }

   static void link(FileChooser chooser, String app) {
      // Looks the view up by resource name, e.g. "vgb", and clicks its parent, the clickable cell.
      View name = chooser.toolBarLayout.findViewById(chooser.getResources().getIdentifier(app, "id", chooser.getPackageName()));
      ((View) name.getParent()).performClick();
   }

   static void press(android.app.Dialog dialog, int button) throws Exception {
      ((AlertDialog) dialog).getButton(button).performClick();
      TestSupport.run(300);
   }

   static void key(Activity activity, int code) throws Exception {
      // Sends both down and up, as a real press does, since the activity may act on either.
      activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
      activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
      TestSupport.run(100);
   }

   static void assertLaunched(FileChooser chooser, Uri game) throws Exception {
      TestSupport.run(500);
      // Takes the oldest unread started activity, so each launch must be checked before the next
      // one.
      Intent run = shadowOf(chooser).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, run.getAction());
      assertEquals(game, run.getData());
      assertEquals(MainActivity.class.getName(), run.getComponent().getClassName());
   }

   static String rom(int size) {
      StringBuilder text = new StringBuilder();
      while (text.length() < size)
         text.append((char) ('A' + text.length() % 26));
      return text.toString();
   }

   static void png(File file, int width, int height) throws Exception {
      // Makes the parent folders so a screenshot can go beside a game in a folder not made yet.
      file.getParentFile().mkdirs();
      java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(width, height, java.awt.image.BufferedImage.TYPE_INT_RGB);
      javax.imageio.ImageIO.write(image, "png", file);
   }
}
