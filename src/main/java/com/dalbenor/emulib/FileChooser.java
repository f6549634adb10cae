/*
 * Lists files and folders on external storage and launches the emulator activity that a file's
 * name pattern selects, unpacking zip archives into a gzip cache first. onCreate reads saved
 * preferences and the package's manifest metadata and builds fileTypeRules; browseDirectory then
 * scans a folder on a worker thread, and refreshList puts the entries into a list or grid adapter.
 * A click goes through openEntry to launchFile, which tries the rules in order and starts the
 * emulator with request code 0. When the emulator returns, onActivityResult restores the UI and,
 * for an entry from Dropbox, uploads its state files. Menus, gamepad keys and controller events
 * all end in handleMenuAction or the click path, and onStop writes the view settings back to
 * preferences.
 */
package com.dalbenor.emulib;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.Toast;

import com.bda.controller.Controller;
import com.bda.controller.ControllerListener;
import com.bda.controller.MotionEvent;
import com.bda.controller.StateEvent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Serves both as the list activity and as the listener for the com.bda.controller game controller;
 * controller key events become platform key events, so they use the same mapping in onKeyDown and
 * onKeyUp.
 */
public class FileChooser extends ListActivity implements ControllerListener
{
   /**
    * Helper for preferences, tracking, sharing and package resolution. onCreate creates it before
    * anything else uses it, so later methods assume it is non-null.
    */
   AppInfo appHelper;
   /**
    * refreshList replaces it on every rebuild. It stays null until the first scan has been shown,
    * and onActivityResult tests that to choose between a full rescan and a redraw.
    */
   FileListAdapter fileListAdapter;
   /**
    * Null when there is no touchscreen or the manifest's toolBar flag is off; updateToolBar then
    * does nothing.
    */
   LinearLayout toolBarLayout;
   private LinearLayout rootLayout;

   /**
    * Set from the manifest flag noFileOK; when true, addSpecialEntries puts a NO FILE entry,
    * created with a null path, at the top of the list.
    */
   boolean noFileOK;
   private boolean hasWorldOfSpectrum, hasCoverArt;

   /**
    * Its queue is cleared when a folder is entered or box art is switched off, and it is stopped
    * in onDestroy.
    */
   BoxArtFetcher boxArtFetcher;
   /**
    * Absolute path of the folder on screen, restored from the Path preference; browseDirectory
    * replaces any value that is not a directory with the external storage root.
    */
   String currentPath;
   /**
    * startTime feeds the AppStop timing. emuStartTime and emuStopTime bracket each emulator run,
    * and emuStopTime starts equal to startTime, so the first EmuStart measures from app start.
    */
   private long startTime, emuStartTime, emuStopTime;
   /**
    * Counts openEntry calls across sessions. It is persisted in onStop, and onCreate shows the
    * about text only while it is below 2.
    */
   private int runCount;

   Drawable defaultIcon;
   private String aboutTitle, aboutAuthor, aboutText;

   /**
    * View options that onStop saves and onCreate restores. Changing showRealNames, showBaFirst or
    * sortByDate rescans the folder, while gridMode, tiles and whiteUi only rebuild the adapter.
    */
   boolean gridMode, tiles, showRealNames, showBaFirst, sortByDate, getBoxArt;
   private boolean whiteUi, showFab;
   /**
    * icadeEnabled and wmoteEnabled select key remapping in onKeyDown and onKeyUp. cbAppEnabled is
    * true only when the manifest has both CBAppID and CBAppSign.
    */
   private boolean icadeEnabled, wmoteEnabled, cbAppEnabled;
   private Controller controller;

   /**
    * Stays false until the first connect event, so onStateEvent shows no disconnect toast before
    * any connection has happened.
    */
   private boolean controllerConnected;

   /**
    * Null in custom builds, and each Dropbox path here checks for null before using it.
    */
   DropboxManager dropbox;

   /**
    * Entry whose launch succeeded and whose emulator result is awaited. onActivityResult, for
    * request code 0, uploads its state if it came from Dropbox and then clears it.
    */
   private FileItem pendingEntry;

   /**
    * lastPos is the first visible row, restored after a rescan and saved in onStop; lastTime is
    * loaded in onCreate and saved in onStop.
    */
   int lastPos; long lastTime;
   /**
    * Regex from manifest metadata, default ".*", used for this package's own rule at the head of
    * fileTypeRules.
    */
   String filePattern;
   private String noFileActivity;
   /**
    * Ordered rules that launchFile and unzipFile try from first to last. The first match wins, so
    * the order built in onCreate decides which emulator gets an extension that several rows share.
    */
   Vector<FileTypeRule> fileTypeRules;

   /* Adds the parent directory entry and, if allowed, the "no file" entry */
   static List addSpecialEntries(FileChooser chooser, List list, String parentPath) {
      // A null list is replaced by a new empty one, so callers can pass null and still get a list
      // back.
      if (list == null) {
         list = new ArrayList<FileItem>();
      }

      if (parentPath != null) {
         // Marked as a directory so a click browses to parentPath like any other folder; a null
         // parentPath adds no parent entry.
         FileItem parent = new FileItem(chooser, "..", chooser.getString(StringIds.parentFolderLabel), parentPath, null);
         parent.icon = chooser.getResources().getDrawable(DrawableIds.parentFolderIcon);
         parent.markAsDirectory();
         parent.entryType = 1;
         list.add(0, parent);
      }

      // Both special entries are inserted at index 0, so with both enabled the list starts NO
      // FILE, then "..", then the scanned items.
      if (chooser.noFileOK) {
         list.add(0, new FileItem(chooser, "NO FILE", chooser.getString(StringIds.noFileLabel), null, chooser.defaultIcon));
      }

      return list;
   }

   /**
    * Copies the current flags into the check marks of either the options menu or the home popup,
    * so both show the same state.
    */
   private void applyMenuState(Menu menu) {
      menu.findItem(ViewIds.menuShowRealNames).setChecked(showRealNames);
      menu.findItem(ViewIds.menuShowBaFirst).setChecked(showBaFirst);
      menu.findItem(ViewIds.menuSortByDate).setChecked(sortByDate);
      menu.findItem(ViewIds.menuWhiteUi).setChecked(whiteUi);
      menu.findItem(ViewIds.menuGetBoxArt).setChecked(getBoxArt);
      menu.findItem(ViewIds.gridView).setChecked(gridMode);
      menu.findItem(ViewIds.menuTiles).setChecked(tiles);

      // The media item is checked when the folder has no .nomedia file, and it is also checked
      // when there is no currentPath. handleMenuAction deletes or creates the file to match the
      // new check state.
      File noMedia = currentPath != null ? new File(currentPath + "/.nomedia") : null;
      boolean mediaVisible = (noMedia == null || !noMedia.exists());
      menu.findItem(ViewIds.menuNoMedia).setChecked(mediaVisible);
   }

   /* Runs a file search in the background, showing a cancelable progress dialog */
   static void searchFiles(FileChooser chooser, String fileRegex, String nameRegex) {
      // The dialog is cancelable, and its cancel listener receives the search thread, so the
      // thread has to be created before the listener.
      ProgressDialog searchProgress = new ProgressDialog(chooser);

      searchProgress.setCancelable(true);
      searchProgress.setTitle(chooser.getString(StringIds.searchProgressTitle));
      searchProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
      searchProgress.setMessage(chooser.getString(StringIds.searchProgressMessage));

      SearchResultHandler resultHandler = new SearchResultHandler(chooser, searchProgress);
      Thread searchThread = new FileSearchThread(chooser, fileRegex, nameRegex, resultHandler);

      searchProgress.setOnCancelListener(new ProgressCancelListener(chooser, searchThread));
      searchProgress.show();
      searchThread.start();
   }

   void openEntry(FileItem entry) {
      try {
         // runCount rises on every attempt, including one that throws.
         this.runCount++;
         entry.resetFlags();
         // pendingEntry is set only when launchFile returns true. For a zip that means the unzip
         // thread started, not that an emulator ran.
         if (launchFile(entry.getPath())) {
            pendingEntry = entry;
         }
      } catch (Exception e) {
         // Any exception from the launch becomes a short toast with the entry name instead of
         // reaching the caller.
         Toast.makeText(this, "Failed opening " + entry.getName() + ": " + e.toString(),
                 Toast.LENGTH_SHORT).show();
      }
   }

   private void uploadToDropbox(final FileItem entry, final boolean withRom) {
    // uploadCount equals the number of uploads queued below: three state files, plus the ROM when
    // withRom is set. It is both the dialog maximum and the count given to DropboxUploadHandler.
    final int uploadCount = withRom ? 4 : 3;
    // Directories, null paths and a missing Dropbox manager return before any dialog is shown.
    if (dropbox == null || entry.getPath() == null
                || entry.isDir()) return;

    final ProgressDialog dropboxProgress = new ProgressDialog(this);

    dropboxProgress.setCancelable(true);
    dropboxProgress.setCanceledOnTouchOutside(true);
    dropboxProgress.setTitle(getString(StringIds.coverArtTitle));
    dropboxProgress.setMessage(getString(StringIds.coverArtMessage).replace("XXX", entry.getName()));
    dropboxProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    dropboxProgress.setOnCancelListener(new DropboxUploadCancelListener(this));

    dropboxProgress.setProgress(0);
    dropboxProgress.setMax(uploadCount);
    dropboxProgress.show();

    // Strips the last extension. For example, /sdcard/roms/game.gba gives /sdcard/roms/game, so
    // the state files are game.sta and game.sav, while the art keeps the full name as
    // game.gba.png.
    String baseName = entry.getPath().replaceFirst("\\.[^\\.]*$", "");

    DropboxUploadHandler finishCallback = new DropboxUploadHandler(this, dropboxProgress, uploadCount);

    // Save state, battery files, cover art and if applicable the ROM file
    dropbox.uploadFile(AppInfo.getCachedFile(baseName + ".sta"), finishCallback);
    dropbox.uploadFile(AppInfo.getCachedFile(baseName + ".sav"), finishCallback);
    dropbox.uploadFile(AppInfo.getCachedFile(entry.getPath() + ".png"), finishCallback);
    if (withRom) {
       // The ROM is queued by its own path, not through AppInfo.getCachedFile like the other three
       // files.
       dropbox.queueUpload(entry.getPath(), true, finishCallback);
    }
   }

   void browseDirectory(File newPath, int pos) {
      // A null or non-directory path falls back to the external storage root, so the method always
      // has a folder to scan.
      if (newPath == null || !newPath.isDirectory())
         newPath = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/");

      // currentPath, lastPos and the title change at once, before the scan finishes.
      currentPath = newPath.getAbsolutePath();
      lastPos = pos;
      setTitle(currentPath);

      ProgressDialog progress = new ProgressDialog(this);
      Handler handler = new Handler();
      ScanDelayRunnable cancelDelay = new ScanDelayRunnable(this, progress);

      // The dialog is not shown here. It goes to ScanDelayRunnable, which is posted to run after
      // 1000 ms, and the same handler and runnable are handed to the finish callback.
      progress.setCancelable(false);
      progress.setMessage(getString(StringIds.scanningMessage).replace("XXX", currentPath));
      progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

      handler.postDelayed(cancelDelay, 1000);

      List<FileItem> elements = new ArrayList<FileItem>();
      List<FileItem> files = new ArrayList<FileItem>();

      ChooserFileFilter filter = new ChooserFileFilter();
      Handler slowHandler = new Handler();

      // The finish callback receives the element list, the target path and position, and the
      // dialog objects; the second list, files, goes only to the scan thread.
      ChooserLoadedRunnable finishCallback = new ChooserLoadedRunnable(this, elements, newPath, pos, handler, cancelDelay, progress);

      FileListThread scanThread = new FileListThread(this, newPath, filter, elements, files, slowHandler, finishCallback);
      scanThread.start();
   }

   void refreshList(List<FileItem> items) {
      // A null argument reuses the current adapter's items, so setGridMode, setTiles and
      // setWhiteUi can rebuild the view without a rescan.
      if (items == null && fileListAdapter != null)
         items = fileListAdapter.getItems();

      if (items != null) {
         if (gridMode) {
            final GridView gv = (GridView) rootLayout.findViewById(ViewIds.gridView);
            // A new adapter is made on every call. In the layout choice tiles outranks whiteUi;
            // for example, tiles off and white on gives the white grid item.
            fileListAdapter = new FileListAdapter(this, this,
                   tiles ? LayoutIds.gridTilesItem : whiteUi ? LayoutIds.gridWhiteItem : LayoutIds.gridItem,
                   items);

            gv.setAdapter(fileListAdapter);
         } else {
            final ListView lv = getListView();
            fileListAdapter = new FileListAdapter(this, this,
                   tiles ? LayoutIds.listTilesItem : whiteUi ? LayoutIds.listWhiteItem : LayoutIds.listItem,
                   items);

            setListAdapter(fileListAdapter);
         }
         fileListAdapter.notifyDataSetChanged();
      }
   }

   private void setGridMode(boolean enabled) {
      final GridView gv = (GridView) rootLayout.findViewById(ViewIds.gridView);
      final ListView lv = getListView();

      // Visibility is applied on every call, but the flag and the adapter change only when the
      // mode differs. onCreate's call with the restored value therefore only shows the right view.
      lv.setVisibility(enabled ? View.GONE : View.VISIBLE);
      gv.setVisibility(enabled ? View.VISIBLE : View.GONE);

      if (enabled != gridMode) {
         gridMode = enabled;
         refreshList(null);
      }
   }

   /**
    * Shared by the options menu, the home popup and gamepad keys; isChecked is the new state after
    * onOptionsItemSelected has flipped it. It returns false only for ids it does not handle, and
    * onOptionsItemSelected passes that result on.
    */
   private boolean handleMenuAction(int itemId, boolean isChecked) {
      // On Honeycomb and later the home button opens a popup anchored on the action bar container,
      // looked up by its platform resource name. If that view is missing, the press is still
      // reported as handled.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && itemId == android.R.id.home) {
         View home = null;
         View contentView = getWindow().getDecorView();
         int resId = getResources().getIdentifier("action_bar_container", "id", "android");

         if (contentView != null && resId != 0)
            home = contentView.findViewById(resId);

         if (home == null)
            return true;

         PopupMenu popup = new PopupMenu(this, home);
         popup.getMenuInflater().inflate(MenuIds.popupMenu, popup.getMenu());
         popup.setOnMenuItemClickListener(new PopupMenuClickListener(this));
         // The popup gets the same check states, which matters because onCreateOptionsMenu hides
         // these checkable items on these versions.
         applyMenuState(popup.getMenu());
         invalidateOptionsMenu();

         popup.show();
      } else if (itemId == ViewIds.menuExit) {
         finish();
      } else if (itemId == ViewIds.menuFaq) {
         appHelper.openFaq();
      } else if (itemId == ViewIds.menuShare) {
         appHelper.trackPage("AppShare");
         appHelper.shareText(null, null, null);
      } else if (itemId == ViewIds.menuPreferences) {
         // The segment after "com.dalbenor." picks the preferences mode. For example,
         // "com.dalbenor.vgba.deluxe" gives "vgba", and a name that does not match gives "emulib".
         Matcher m = Pattern.compile("com\\.dalbenor\\.(.*?)(\\..*)?").matcher(getPackageName());
         String mode = (m.matches() ? m.group(1) : "emulib");

         // Request code 2. When the preferences screen returns, onActivityResult reapplies the
         // overscan, white UI, tool bar and FAB settings.
         startActivityForResult(new Intent(this, Preferences.class).
                 putExtra("Mode", mode), 2);
      } else if (itemId == ViewIds.menuDropbox) {
         // Custom builds get a prompt pointing to the deluxe package instead of a listing.
         // Otherwise a listing of the root folder is queued, with a cancelable spinner handed to
         // DropboxListHandler.
         if (!AppInfo.isCustomBuild()) {
            if (dropbox != null) {
               final ProgressDialog dropboxProgress = new ProgressDialog(this);

               dropboxProgress.setCancelable(true);
               dropboxProgress.setCanceledOnTouchOutside(true);
               dropboxProgress.setTitle(getString(StringIds.dropboxTitle));
               dropboxProgress.setMessage(getString(StringIds.dropboxMessage));
               dropboxProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
               dropboxProgress.setOnCancelListener(new DropboxListCancelListener(this));

               dropboxProgress.show();

               DropboxListHandler listHandler = new DropboxListHandler(this, dropboxProgress);
               dropbox.queueListFolder("/", listHandler);
            }
         }  else {
            appHelper.rateApp(appHelper.getDeluxePackage(),
                    getString(StringIds.dropboxBlockMessage).replace("XXX", AppInfo.getAppName()));
            appHelper.trackPage("DBoxBlock");
         }
      } else if (itemId == ViewIds.menuShowRealNames) {
         showRealNames = isChecked;
         // These three options change what the scan produces, so the folder is rescanned at the
         // saved position.
         browseDirectory(new File(currentPath), lastPos);
      } else if (itemId == ViewIds.menuShowBaFirst) {
         showBaFirst = isChecked;
         browseDirectory(new File(currentPath), lastPos);
      } else if (itemId == ViewIds.menuSortByDate) {
         sortByDate = isChecked;
         browseDirectory(new File(currentPath), lastPos);
      } else if (itemId == ViewIds.menuWhiteUi) {
         setWhiteUi(isChecked);
      } else if (itemId == ViewIds.menuTiles) {
         setTiles(isChecked);
      } else if (itemId == ViewIds.gridView) {
         setGridMode(isChecked);
      } else if (itemId == ViewIds.menuGetBoxArt) {
         // Turning box art off also empties the fetcher's pending queue; turning it on only sets
         // the flag.
         if (!isChecked)
            boxArtFetcher.clearQueue();

         getBoxArt = isChecked;
      } else if (itemId == ViewIds.menuNoMedia && currentPath != null) {
         // A checked item deletes .nomedia and an unchecked one creates it; a failed create shows
         // a toast. Nothing happens when there is no currentPath.
         File f = new File(currentPath + "/.nomedia");
         if (isChecked && f.exists())
            f.delete();
         else if (!isChecked && !f.exists()) {
            try {
               f.createNewFile();
            } catch (Exception e) {
               Toast.makeText(this, "Sorry, cannot create " + f.getAbsolutePath(),
                       Toast.LENGTH_SHORT).show();
            }
         }
      } else if (itemId == ViewIds.menuRename) {
         // Opens a text entry dialog titled with the search string. SearchClickListener receives
         // the EditText so it can read the text when Ok is pressed.
         AlertDialog.Builder alert = new AlertDialog.Builder(this);
         final EditText input = new EditText(this);

         alert.setTitle(getString(StringIds.searchTitle));
         alert.setView(input);
         alert.setNegativeButton(getString(StringIds.cancelLabel), new SearchCancelClickListener(this));
         alert.setPositiveButton("Ok", new SearchClickListener(this, input));
         alert.create().show();
      } else if (itemId == ViewIds.menuGallery) {
         /* Launch the cover gallery activity */
         appHelper.trackPage("Gallery");
         // Request code 1. A result carrying data makes onActivityResult launch the path that was
         // picked.
         startActivityForResult(new Intent()
                 .setAction(Intent.ACTION_VIEW)
                 .setData(Uri.parse("file://" + currentPath))
                 .setClassName(getPackageName(), "com.dalbenor.emulib.FileGallery"), 1);
      } else if (itemId == ViewIds.menuWorldOfSpectrum) {
         try {
            // The class is loaded by name so packages without it still run: the exception is
            // swallowed and the item does nothing. onCreateOptionsMenu also hides the item unless
            // the hasWoS flag is set.
            Class wos = Class.forName("com.dalbenor.emulib.WorldOfSpectrum");
            startActivity(new Intent(Intent.ACTION_MAIN, null, this, wos));
            appHelper.trackPage("WoS");
         } catch (Exception e) {
            // No World of Spectrum in this package
         }
      } else {
         return false;
      }
      return true;
   }

   static boolean isZipName(String name) {
      // Case-insensitive and matched against the whole name: GAME.ZIP matches, game.zip.gz does
      // not.
      return name.matches("(?i).*\\.zip");
   }

   private void downloadFromDropbox(final FileItem entry, final boolean withRom) {
      // Works like uploadToDropbox: downloadCount is 4 with the ROM and 3 without, equal to the
      // downloads queued. The handler also receives withRom and the entry.
      final int downloadCount = withRom ? 4 : 3;

      if (dropbox == null || entry.getPath() == null
              || entry.isDir()) return;

    final ProgressDialog dropboxProgress = new ProgressDialog(this);

    dropboxProgress.setCancelable(true);
    dropboxProgress.setCanceledOnTouchOutside(true);
    dropboxProgress.setTitle(getString(StringIds.boxArtTitle));
    dropboxProgress.setMessage(getString(StringIds.boxArtMessage).replace("XXX", entry.getName()));
    dropboxProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
    dropboxProgress.setOnCancelListener(new DropboxDownloadCancelListener(this));

    dropboxProgress.setProgress(0);
    dropboxProgress.setMax(downloadCount);
    dropboxProgress.show();

    // Same base-name derivation as in uploadToDropbox. The ".png" name keeps the extension, so it
    // matches what menuClearArt deletes.
    String baseName = entry.getPath().replaceFirst("\\.[^\\.]*$", "");

    DropboxDownloadHandler finishCallback = new DropboxDownloadHandler(this, dropboxProgress, downloadCount,
          withRom, entry);

    // Load state, battery files and cover art
    if (withRom) {
       // The branches differ only in the flag. It is true when the ROM is fetched too, as on a
       // click on a Dropbox entry, and false for art and state only, as from the show box art
       // context item.
       dropbox.queueDownload(baseName + ".sta", true, finishCallback);
       dropbox.queueDownload(baseName + ".sav", true, finishCallback);
       dropbox.queueDownload(entry.getPath() + ".png", true, finishCallback);
       dropbox.queueDownload(entry.getPath(), true, finishCallback);
    } else {
       dropbox.queueDownload(baseName + ".sta", false, finishCallback);
       dropbox.queueDownload(baseName + ".sav", false, finishCallback);
       dropbox.queueDownload(entry.getPath() + ".png", false, finishCallback);
    }
   }

   private void setWhiteUi(boolean enabled) {
      final GridView gv = (GridView) rootLayout.findViewById(ViewIds.gridView);
      final ListView lv = getListView();

      // Both views get the background on every call, but the adapter is rebuilt only when the
      // value changes, because the item layouts depend on whiteUi.
      lv.setBackgroundResource(enabled ? DrawableIds.backgroundLight :
              DrawableIds.backgroundDark);
      gv.setBackgroundResource(enabled ? DrawableIds.backgroundLight :
              DrawableIds.backgroundDark);

      if (enabled != whiteUi) {
         whiteUi = enabled;
         refreshList(null);
      }
   }

   boolean launchFile(String path) {
      // An empty path is treated like null, which starts the main activity with an empty Uri. The
      // method returns true when an activity started or an unzip began, and false for no matching
      // rule, a zip with nothing playable, or a failed start.
      if (path != null && path.equals("")) {
         path = null;
      }
      
      String runPackage = appHelper.resolvePackage(getPackageName());
      Intent run;

      if (path != null) {
         FileTypeRule rule = null;
         // For example, a .dsk file stops at the fmsx row before it reaches the colem row, unless
         // this package's own rule at the head has already matched.
         for (FileTypeRule tryRule : fileTypeRules) {
            if (tryRule.pattern.matcher(path).matches()) {
               rule = tryRule;
               break;
            }
         }

         if (rule == null)
            return false;

         // A rule for the "com.dalbenor.zip" package never launches anything. The archive is unpacked
         // instead, and the result is launched through this method again.
         if (rule.name.equals("com.dalbenor.zip"))
            return this.unzipFile(path);

         SharedPreferences.Editor ed = appHelper.getPrefs().edit();
         // LastFile is committed before the launch, so it is saved even if starting fails.
         ed.putString("LastFile", path);
         ed.commit();

         run = new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(new File(path)));
         run.setClassName(runPackage, rule.activityClass);

         // Resolve against installed packages - run connector if ROM needs an activity that isn't present
         if (getPackageManager().queryIntentActivities(run, 0).size() <= 0) {
            // When nothing answers the explicit intent, the rule's own package is resolved
            // instead. Only the emu package keeps the rule's activity class; any other package
            // gets the shared MainActivity.
            runPackage = appHelper.resolvePackage(rule.name);
            run.setClassName(runPackage, (runPackage.equals("com.dalbenor.emu") ? rule.activityClass : "com.dalbenor.emulib.MainActivity"));
         }
      } else {
         run = new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.EMPTY);
         // Without a file the target is the vgba MainActivity in the emu package, and the emulib
         // MainActivity in any other package.
         run.setClassName(runPackage, (runPackage.equals("com.dalbenor.emu") ? "com.dalbenor.vgba.MainActivity" : "com.dalbenor.emulib.MainActivity"));
      }

      // The resource integer is masked to its unsigned 32-bit value before it is compared with the
      // long returned by AppInfo.getDexCrc(); when they differ, finish() is called.
      if (AppInfo.getDexCrc() != (0xFFFFFFFFL & getResources().getInteger(StringResIds.value))) {
         finish();
      }

      try {
         // Request code 0 marks an emulator run; onActivityResult uses it to stamp emuStopTime and
         // to handle pendingEntry.
         startActivityForResult(run, 0);
      } catch (Exception e) {
         appHelper.rateApp(runPackage, getString(StringIds.launchFailedMessage));

         return false;
      }

      emuStartTime = SystemClock.elapsedRealtime();
      // EmuStart reports how long the chooser was open since the last emulator stopped, or since
      // onCreate on the first run.
      appHelper.trackPageTimed("EmuStart", emuStartTime - emuStopTime);

      return true;
   }

   private void setTiles(boolean hideDivider) {
      ListView lv = getListView();
      // The divider height is set on every call (0 with tiles, 2 otherwise), but the adapter is
      // rebuilt only when the value changes.
      lv.setDividerHeight(hideDivider ? 0 : 2);

      if (hideDivider != tiles) {
         tiles = hideDivider;
         refreshList(null);
      }
   }

   /**
    * Returns true once the cached .gz file launches or the unzip thread starts, before any bytes
    * are written. A failure logs the error, closes the archive and deletes the partial cache file.
    */
   private boolean unzipFile(String fileName) {
      ZipFile zf = null;
      FileTypeRule rule = null;
      ZipEntry ze = null;

      File cacheFile = null;

      boolean isSuccess = false;

      try {
         zf = new ZipFile(fileName);
         Enumeration<? extends ZipEntry> entries = zf.entries();

         /* Find the first entry that a known emulator can open */
         while (rule == null && entries.hasMoreElements()) {
            ze = entries.nextElement();

            if (ze.isDirectory()) continue;

            for (FileTypeRule tryRule : fileTypeRules) {
               if (tryRule.pattern.matcher(ze.getName()).matches()) {
                  // The zip rule is skipped, so a zip stored inside the archive is never chosen.
                  if (!tryRule.name.equals("com.dalbenor.zip")) {
                     rule = tryRule;
                     break;
                  }
               }
            }
         }

         if (rule == null) {
            zf.close();
            return false;
         }

         // Joins the zip's folder with the entry's name stripped of its inner folders, plus .gz.
         // For example, /sdcard/roms/pack.zip holding games/Tetris.gb gives the cached name for
         // /sdcard/roms/Tetris.gb.gz, which the vgb pattern accepts through its optional .gz.
         cacheFile = AppInfo.getCachedFile(fileName.replaceFirst("[^/]*$", "") +
                 ze.getName().replaceFirst("^.*/", "") + ".gz");
         if (cacheFile.exists()) { // Pre-unzipped
            zf.close();
            // The relaunch uses the cached path, which ends in .gz and so never fits the zip
            // pattern, so launchFile does not come back here.
            isSuccess = this.launchFile(cacheFile.getAbsolutePath());
         } else {
            FileOutputStream ost;
            try {
               ost = new FileOutputStream(cacheFile);
            } catch (FileNotFoundException e) {
               // Retry in another place
               cacheFile = new File(AppInfo.getStoragePath(cacheFile.getAbsolutePath()));
               // AppInfo.getStoragePath supplies a second location for the same file; if that also
               // fails, the exception reaches the outer catch.
               ost = new FileOutputStream(cacheFile);
            }

            InputStream ist = zf.getInputStream(ze);
            GZIPOutputStream zost = new GZIPOutputStream(ost);
            final String name = cacheFile.getAbsolutePath();

            /* Try to unzip the file */
            byte ba[] = new byte[16384];

            /* Make a progress dialog */
            final ProgressDialog unzipProgress = new ProgressDialog(this);

            unzipProgress.setCancelable(false);
            unzipProgress.setMessage(getString(StringIds.unzippingMessage).replace("XXX", cacheFile.getName()));
            unzipProgress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

            unzipProgress.setProgress(0);
            // The cast applies to the size before the division, so the bar counts kilobytes: a
            // 2,097,152-byte entry gives a maximum of 2048.
            unzipProgress.setMax((int) ze.getSize() / 1024);
            unzipProgress.show();

            UnzipProgressHandler unzipHandler =
                    new UnzipProgressHandler(this, unzipProgress);

            // The thread receives the archive, the entry stream, the buffer, the gzip stream and
            // the output name; this method does not wait for it.
            Thread unzipper = new Thread(new UnzipRunnable(this, zf, ist, ba, zost, unzipHandler, name));
            unzipper.start();

            isSuccess = true;
         }
      } catch (Exception e) {
         Log.e("emulib", "UNZIP: Failed unzipping: " + e.toString());
         // Closing the archive also closes an entry stream opened from it.
         try { if (zf != null) zf.close(); } catch (Exception ignored) { }

         if (cacheFile != null)
            cacheFile.delete();
      }
      return isSuccess;
   }

   private void updateToolBar(boolean needToolBar) {
      if (this.toolBarLayout != null) {
         // Custom builds always show the tool bar; in any other build needToolBar decides.
         this.toolBarLayout.setVisibility(needToolBar || AppInfo.isCustomBuild() ? View.VISIBLE : View.GONE);
      }
   }

   private void setupFab(boolean showFab) {
      // Only the parameter is forced false when Honeycomb, a touchscreen or an action bar is
      // missing. The showFab field keeps its value, so the stored preference does not change.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !getPackageManager().hasSystemFeature("android.hardware.touchscreen") ||
              getActionBar() == null) {
         showFab = false;
      }

      FabClickHandler handler = new FabClickHandler(this);
      FAButton fab = (FAButton) rootLayout.findViewById(ViewIds.fabButton);
      if (fab != null) {
         if (AppInfo.isCustomBuild()) {
            fab.setIcon(getResources().getDrawable(DrawableIds.fabIcon));
         }
         fab.setVisibility(showFab ? View.VISIBLE : View.GONE);
         // The click handler is attached even when the button is hidden.
         fab.setOnClickListener(handler);
         fab.setClickable(true);
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      SharedPreferences prefs;
      
      prefs = appHelper.getPrefs();

      switch (requestCode) {
      case 1:
         if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            launchFile(data.getData().getPath());
         }
         break;

      case 2:
         if (AppInfo.isTelevision())
            AppInfo.setFullscreenPadding(this, prefs.getBoolean("AddOverscan", true));
         // setWhiteUi is called only when the stored value differs, and the flipped value it
         // receives equals the stored one.
         if (whiteUi != prefs.getBoolean("WhiteUI", whiteUi))
            setWhiteUi(!whiteUi);
         updateToolBar(prefs.getBoolean("NeedToolBar", true));
         // The assignment stores the preference into showFab before setupFab reads it, so onStop
         // saves the new value.
         setupFab(showFab = prefs.getBoolean("ShowFAB", showFab));
         break;

      case 0:
         emuStopTime = SystemClock.elapsedRealtime();
         appHelper.trackPageTimed("EmuStop", emuStopTime - emuStartTime);

         if (AppInfo.isTelevision())
            AppInfo.setFullscreenPadding(this, prefs.getBoolean("AddOverscan", true));
         if (whiteUi != prefs.getBoolean("WhiteUI", whiteUi))
            setWhiteUi(!whiteUi);
         updateToolBar(prefs.getBoolean("NeedToolBar", true));

         // A null adapter means no scan has been shown yet, so the folder is scanned; otherwise
         // the existing rows are only redrawn.
         if (fileListAdapter == null)
            browseDirectory(new File(currentPath), lastPos);
         else
            fileListAdapter.notifyDataSetChanged();

         if (this.pendingEntry != null) {
            // Only the state files go up, since withRom is false, so three transfers are queued.
            if (this.pendingEntry.isFromDropbox())
               uploadToDropbox(this.pendingEntry, false);
            this.pendingEntry = null;
         }

         break;
      }
   }

   @Override
   public void onConfigurationChanged(Configuration newConfig) {
      final ListView lv = getListView();
      // The first visible row is read before super runs and the content view is reset, then
      // setSelection restores it.
      int listPos = lv.getFirstVisiblePosition();

      super.onConfigurationChanged(newConfig);

      setContentView(rootLayout);
      setSelection(listPos);
   }

   /** Called when context menu item is selected */
   @Override
   public boolean onContextItemSelected(MenuItem item) {
       AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
       // info.id is used as the adapter position. The same pos is used by setItemAt for clear art
       // and is handed to the delete listener.
       int pos = (int) info.id;
       final FileItem selectedItem = fileListAdapter.getItemAt(pos);

       final String entryPath = selectedItem.getPath();
       final boolean entryIsDir = selectedItem.isDir();

       if (item.getItemId() == ViewIds.menuShare) {
          appHelper.trackPage("GameShare");
          // Only files share their path; directories and entries without a path share with a null
          // path.
          appHelper.shareText(null, null, (entryPath == null || entryIsDir ? null : entryPath));

	   return true;
       }

       if (item.getItemId() == ViewIds.menuFetchCover) {
          if (AppInfo.isCustomBuild()) {
             appHelper.rateApp(appHelper.getDeluxePackage(),
                     getString(StringIds.dropboxBlockMessage).replace("XXX", AppInfo.getAppName()));
             appHelper.trackPage("DBoxBlock");
          } else {
             // Uploads all four files including the ROM; the show box art branch below downloads
             // three without it.
             uploadToDropbox(selectedItem, true);
          }

          return true;
       } else if (item.getItemId() == ViewIds.menuShowBoxArt) {
          if (AppInfo.isCustomBuild()) {
             appHelper.rateApp(appHelper.getDeluxePackage(),
                     getString(StringIds.dropboxBlockMessage).replace("XXX", AppInfo.getAppName()));
             appHelper.trackPage("DBoxBlock");
          } else
             downloadFromDropbox(selectedItem, false);

          return true;
       } else if (item.getItemId() == ViewIds.menuGetBoxArt) {
          selectedItem.requestThumbnail();

          return true;
       } else if (item.getItemId() == ViewIds.menuAddShortcut) {
          appHelper.createShortcut(entryPath, selectedItem.getIconRes());

          return true;
       } else if (item.getItemId() == ViewIds.menuReportBadFile) {
          String title = selectedItem.getTitle();

          appHelper.trackEventLabel("BadFile", (title == null ? "???" : title) +
                  ": " + selectedItem.getDisplayPath());

          Toast.makeText(this, getString(StringIds.badFileMessage), Toast.LENGTH_LONG).show();

          return true;
       } else if (item.getItemId() == ViewIds.menuPaletteEditor) {
          Intent launchPalette = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(entryPath)));
          // The class is named from the package with a trailing .deluxe removed; for example,
          // com.example.vgb.deluxe gives com.example.vgb.PaletteEditor. onCreateContextMenu hides
          // this item when that class cannot be loaded.
          launchPalette.setClassName(getPackageName(), getPackageName().replaceAll(".deluxe$", "") + ".PaletteEditor");

          startActivityForResult(launchPalette, 3);

	         return true;
       } else if (item.getItemId() == ViewIds.menuClearArt) {
          if (entryPath != null && !entryIsDir) {
             File f = AppInfo.getCachedFile(entryPath + ".png");

             f.delete();
             // An extension after the last slash is replaced, otherwise .sta is appended:
             // /roms/game.gb gives /roms/game.sta, and /roms/game also gives /roms/game.sta. The
             // .png name above keeps the full path.
             f = AppInfo.getCachedFile(entryPath.matches("^.*\\.[^/\\.]*$") ? entryPath.replaceAll("\\.[^/\\.]*$", ".sta") : entryPath + ".sta");
             f.delete();

             // The row is replaced with a fresh FileItem built from the file, so it is rebuilt
             // after its cached art was deleted.
             fileListAdapter.setItemAt(pos, new FileItem(this, new File(entryPath)));
         }

         return true;
       } else if (item.getItemId() == ViewIds.menuDelete) {
         if (entryPath != null && !entryIsDir) {
            // The ROM and its AppInfo.getStoragePath counterpart go to DeleteConfirmClickListener
            // together with the position; nothing is deleted unless the user confirms.
            final File romFile = new File(entryPath);
            final File saveFile = new File(AppInfo.getStoragePath(entryPath));
            final int curPos = pos;

	         AlertDialog.Builder adb = new AlertDialog.Builder(this);

  	         adb.setTitle(getString(StringIds.deleteTitle));
	    	   adb.setMessage(getString(StringIds.deleteMessage).replace("XXX", romFile.getName()));

            adb.setNegativeButton(getString(StringIds.cancelLabel), new DeleteCancelClickListener(this));
            adb.setPositiveButton(getString(StringIds.deleteConfirm),
                    new DeleteConfirmClickListener(this, entryPath, romFile, saveFile, curPos));

	         AlertDialog ad = adb.create();
            ad.setCanceledOnTouchOutside(true);
            ad.show();
         }

        return true;
       }

       return false;
   }

   /** Called when the activity is first created. */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);

      Bundle meta;

      Intent intent;
      PackageManager pm;

      // emuStopTime starts equal to startTime, so the first EmuStart timing counts from app start.
      startTime = emuStopTime = SystemClock.elapsedRealtime();
      pm = getPackageManager();

      boolean hasTouchscreen = !AppInfo.isAmazonDevice() && pm.hasSystemFeature("android.hardware.touchscreen");

      fileTypeRules = new Vector(16);
      appHelper = new AppInfo(this);
      noFileOK = false;
      hasWorldOfSpectrum = false;
      hasCoverArt = false;

      controller = Controller.getInstance(this);
      controllerConnected = false;
      cbAppEnabled = false;

      // Dropbox support is off in custom builds, where the manager is null.
      this.dropbox = AppInfo.isCustomBuild() ? null : new DropboxManager(this);
      this.boxArtFetcher = new BoxArtFetcher(this, AppInfo.getStorageDir());

      // TV devices start in grid mode without the FAB; the stored Grid and ShowFAB preferences
      // read below override these defaults.
      gridMode = AppInfo.isTelevision() || pm.hasSystemFeature("com.google.android.tv");
      showFab = !AppInfo.isTelevision() && !pm.hasSystemFeature("com.google.android.tv");

      filePattern = ".*";

      Preferences.initDefaults(this);

      SharedPreferences prefs = appHelper.getPrefs();
      showRealNames = prefs.getBoolean("ShowRealNames", true);
      showBaFirst = prefs.getBoolean("ShowBAFirst", false);
      showFab = prefs.getBoolean("ShowFAB", showFab);
      gridMode = prefs.getBoolean("Grid", gridMode);
      tiles = prefs.getBoolean("Tiles", false);
      sortByDate = prefs.getBoolean("SortByDate", false);
      whiteUi = prefs.getBoolean("WhiteUI", true);
      getBoxArt = prefs.getBoolean("GetBoxArt", false);

      icadeEnabled = prefs.getBoolean("CfgICADE", false);
      wmoteEnabled = prefs.getBoolean("CfgWMOTE", false);
      if (AppInfo.isTelevision())
         AppInfo.setFullscreenPadding(this, prefs.getBoolean("AddOverscan", true));

      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
         getActionBar().setDisplayHomeAsUpEnabled(true);

      // Any exception here, including a null metaData bundle, keeps the defaults set above. If it
      // happens before the rule loops, fileTypeRules stays empty and launchFile rejects every
      // path.
      try {
         ApplicationInfo ai = pm.getApplicationInfo(getPackageName(),
                 PackageManager.GET_META_DATA);

         pm.getPackageInfo(getPackageName(), 0);
         String packageName = getPackageName();

         meta = ai.metaData;
         noFileOK = meta.getBoolean("noFileOK");
         // The tool bar needs both the manifest toolBar flag and a touchscreen.
         hasTouchscreen = meta.getBoolean("toolBar") && hasTouchscreen;
         hasWorldOfSpectrum = meta.getBoolean("hasWoS");
         hasCoverArt = meta.getBoolean("hasCovers");

         filePattern = meta.getString("filePattern");
         filePattern = (filePattern != null ? filePattern : ".*");

         noFileActivity = meta.getString("noFileActivity");
         noFileActivity = (noFileActivity != null ? noFileActivity : "com.dalbenor.emulib.MainActivity");

         defaultIcon = AppInfo.getAppIcon();
         aboutTitle = meta.getString("aboutTitle");
         aboutTitle = (aboutTitle != null ? aboutTitle : AppInfo.getAppName());
         aboutAuthor = meta.getString("aboutAuthor");
         aboutText = meta.getString("aboutText");

         cbAppEnabled = (meta.getString("CBAppID") != null && meta.getString("CBAppSign") != null);

         // Every package except "com.dalbenor.emu" puts its own rule first, using its filePattern. The
         // short name comes from the fileTypes row whose package matches, with or without
         // ".deluxe".
         if (!packageName.equals("com.dalbenor.emu")) {
            String shortName = null;

            for (String[] fileType : fileTypes) {
               if (packageName.equals(fileType[0]) ||
                       packageName.equals(fileType[0] + ".deluxe")) {
                  shortName = fileType[1];
                  break;
               }
            }

            // For a package ending in colem.deluxe, this adds a rule named colem with the
            // manifest's filePattern ahead of the table, so its .rom and .dsk files go to it
            // rather than to the fmsx row.
            fileTypeRules.add(new FileTypeRule(this, packageName, shortName, filePattern));
         }

         for (String[] fileType : fileTypes) {
            // Null columns would fall back to the package name or ".*". The zip row comes first in
            // the table, so it stays ahead of the table's emulator rows.
            String rulePackage = (fileType[0] != null ? fileType[0] : packageName);
            fileTypeRules.add(
                    new FileTypeRule(this, rulePackage,
                            (fileType[1] != null ? fileType[1] :
                                    (fileType[0] != null ? fileType[0] : packageName)),
                            (fileType[2] != null ? fileType[2] : ".*")));
         }
      } catch (Exception e) {
         /* Can't find my own manifest entry. */
      }

      runCount = prefs.getInt("RunCount", 0);
      // The saved folder may be replaced just below by a VIEW intent's folder.
      currentPath = prefs.getString("Path", "");
      lastPos = prefs.getInt("LastPos", 0);
      lastTime = prefs.getLong("LastTime", System.currentTimeMillis());
      pendingEntry = null;

      appHelper.trackPage("AppStart");

      Runnable r = new ChooserRefreshRunnable(this);
      // r runs once in each path. After an upgrade the changelog gets it and the about dialog gets
      // null; otherwise the about dialog gets it, or it runs at once when no about text is due.
      String lastVer = prefs.getString("Version", "");

      boolean hasUpdated = false;
      // A null version name is filled from the saved one, so that case is never treated as an
      // upgrade.
      if (AppInfo.getVersionName() == null) {
         AppInfo.setVersionName(lastVer);
      } else if (!AppInfo.getVersionName().equals(lastVer)) {
         hasUpdated = true;
         appHelper.trackPage("Upgrade " + lastVer + "=>" + AppInfo.getVersionName());
         appHelper.showChangelog(r);
      }

      appHelper.startSync();

      if (AppInfo.getDexCrc() != (0xFFFFFFFFL & getResources().getInteger(StringResIds.value))) {
         finish();
      }

      intent = getIntent();
      // A VIEW intent naming a folder opens the chooser there; one naming a file launches it and
      // calls finish().
      if (Intent.ACTION_VIEW.equals(intent.getAction())) {
         String dataPath = (intent.getData() != null ? intent.getData().getPath() : null);
         if (dataPath != null) {
            File f = new File(dataPath);

            if (f.isDirectory())
               currentPath = f.getAbsolutePath();
            else if (f.isFile()) {
               launchFile(f.getAbsolutePath());
               finish();
            }
         }
      }

      // The root layout is kept in a field so onConfigurationChanged can set it again.
      rootLayout = (LinearLayout) LinearLayout.inflate(this, LayoutIds.fileChooserLayout, null);
      setContentView(rootLayout);
      
      // Show and init stuff

      final ListView lv = getListView();
      final GridView gv = (GridView) rootLayout.findViewById(ViewIds.gridView);

      // The divider fades from transparent to opaque grey, because 0x808080 has zero alpha.
      lv.setDivider(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
              new int[]{0x808080, 0xFF808080}));
      lv.setDividerHeight(2);
      lv.setFastScrollEnabled(true);

      // The grid needs its own click listener, while ListActivity routes list clicks to
      // onListItemClick.
      gv.setOnItemClickListener(new ItemClickListener(this));

      registerForContextMenu(lv);
      registerForContextMenu(gv);

      // These calls use the restored values, so they set backgrounds, visibility and the divider
      // without rebuilding the adapter, because the stored flags already match.
      setWhiteUi(whiteUi);
      setGridMode(gridMode);
      setTiles(tiles);

      toolBarLayout = hasTouchscreen ? appHelper.buildPackageLinks() : null;

      if (toolBarLayout != null) {
         ((LinearLayout) findViewById(ViewIds.toolBarContainer)).addView(toolBarLayout);
      }

      // NeedToolBar defaults to the custom-build flag here, but to true in onActivityResult.
      updateToolBar(prefs.getBoolean("NeedToolBar", AppInfo.isCustomBuild()));
      setupFab(showFab);

      if (controller != null) {
         controller.init();
         // Controller events are delivered to this activity through a Handler created on the main
         // thread.
         controller.setListener(this, new Handler());
      }

      // The about text appears only in the first two runs and only when the manifest supplies an
      // author or text; the blank line is inserted only when both are present.
      if (runCount < 2 && (aboutAuthor != null || aboutText != null)) {
         AppInfo.showMessageDialogWithCancel(this, aboutTitle,
                 (aboutAuthor != null ? aboutAuthor : "") + (aboutAuthor != null && aboutText != null ?
                         "\n\n" : "") + (aboutText != null ? aboutText : ""), "Ok", (hasUpdated ? null : r));
      } else if (!hasUpdated) {
         r.run();
      }

      AppInfo.requestPermissions(this);
   }

   /** Called to create context menu */
   @Override
   public void onCreateContextMenu(android.view.ContextMenu menu,
     View v, ContextMenu.ContextMenuInfo menuInfo)
   {
       AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
       int pos = (int) info.id;
       FileItem selectedItem = fileListAdapter.getItemAt(pos);
       String selectedPath = selectedItem == null ? null : selectedItem.getPath();

       // No menu is built for entries with a null path or for directories, so
       // onContextItemSelected only sees file entries.
       if (selectedPath == null || selectedItem.isDir()) return;

       getMenuInflater().inflate(MenuIds.contextMenu, menu);
       menu.setHeaderTitle(AppInfo.getAppName());

       // The palette editor item is hidden when its class cannot be loaded under this package name
       // with a trailing .deluxe removed.
       String basePackage = getPackageName().replaceAll(".deluxe$", "");
       try {
          Class.forName(basePackage + ".PaletteEditor");
       } catch (ClassNotFoundException cnf) {
          menu.findItem(ViewIds.menuPaletteEditor).setVisible(false);
       }
   }

   /** Called when options menu is created */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      getMenuInflater().inflate(MenuIds.optionsMenu, menu);

      if (!hasWorldOfSpectrum)
         menu.findItem(ViewIds.menuWorldOfSpectrum).setVisible(false);

      if (!hasCoverArt)
         menu.findItem(ViewIds.menuGallery).setVisible(false);

      applyMenuState(menu);

      // On Honeycomb and later the checkable items are hidden here and reached through the home
      // popup, which handleMenuAction fills with the same states.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
         menu.findItem(ViewIds.menuShowRealNames).setVisible(false);
         menu.findItem(ViewIds.menuShowBaFirst).setVisible(false);
         menu.findItem(ViewIds.menuSortByDate).setVisible(false);
         menu.findItem(ViewIds.menuWhiteUi).setVisible(false);
         menu.findItem(ViewIds.menuGetBoxArt).setVisible(false);
         menu.findItem(ViewIds.gridView).setVisible(false);
         menu.findItem(ViewIds.menuTiles).setVisible(false);
         menu.findItem(ViewIds.menuNoMedia).setVisible(false);
      }

      return true;
   }

   /** Called when activity is being destroyed */
   @Override
   protected void onDestroy() {
      super.onDestroy();
      
      // Stops the controller and the background workers, then reports the time since onCreate as
      // AppStop.
      if (controller != null)
         controller.exit();

      boxArtFetcher.stop();
      if (dropbox != null)
         dropbox.stop();

      long nowTime = SystemClock.elapsedRealtime();

      appHelper.trackPageTimed("AppStop", nowTime - startTime);
      appHelper.endTracking();
   }

   /** Called when a key or gamepad button is pressed */
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent e) {
      // With iCade mapping, a null result swallows the key, and a different key code is dispatched
      // again, so the mapped key comes back through this method. The wmote remap works the same
      // way but has no null case.
      if (icadeEnabled) {
         e = InputHandler.mapKeyEventLegacy(e);
         if (e == null) return true;
         else if (e.getKeyCode() != keyCode) {
            dispatchKeyEvent(e);
            return true;
         }
      }

      if (wmoteEnabled) {
         e = InputHandler.remapKeyEvent(e);
         if (e.getKeyCode() != keyCode) {
            dispatchKeyEvent(e);
            return true;
         }
      }

      switch (keyCode) {
      // Gamepad mapping: L1 opens the gallery when covers exist, A and Start act as Enter, B as
      // Back, Y and Select open the options menu, X opens the home popup, Search opens the text
      // dialog, and R1 opens the selected row's context menu.
      case KeyEvent.KEYCODE_BUTTON_L1:
         if (hasCoverArt)
            handleMenuAction(ViewIds.menuGallery, false);
         return true;
      case KeyEvent.KEYCODE_BUTTON_A:
      case KeyEvent.KEYCODE_BUTTON_START:
         // The new event keeps the down action, and onKeyUp sends the matching up action, so Enter
         // and Back arrive as complete presses.
         dispatchKeyEvent(new KeyEvent(e.getAction(), KeyEvent.KEYCODE_ENTER));
         return true;
      case KeyEvent.KEYCODE_BUTTON_B:
         dispatchKeyEvent(new KeyEvent(e.getAction(), KeyEvent.KEYCODE_BACK));
         return true;
      case KeyEvent.KEYCODE_BUTTON_Y:
      case KeyEvent.KEYCODE_BUTTON_SELECT:
         openOptionsMenu();
         return true;
      case KeyEvent.KEYCODE_BUTTON_X:
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            handleMenuAction(android.R.id.home, false);
         return true;
      case KeyEvent.KEYCODE_SEARCH:
         handleMenuAction(ViewIds.menuRename, false);
         return true;
      case KeyEvent.KEYCODE_BUTTON_R1:
         // The selected view comes from whichever of grid or list is showing; with nothing
         // selected, the key is still reported as handled.
         View view = gridMode ? rootLayout.findViewById(ViewIds.gridView) : getListView();
         View selected = view != null ? ((AbsListView) view).getSelectedView() : null;

         if (selected != null)
            selected.showContextMenu();
         return true;
      default:
         return super.onKeyDown(keyCode, e);
      }
   }

   /* Handle events from the game controller */
   @Override
   public void onKeyEvent(com.bda.controller.KeyEvent e) {
      // Dispatching it as a platform KeyEvent sends controller buttons along the normal key path,
      // where unhandled presses reach onKeyDown and onKeyUp and their mapping.
      dispatchKeyEvent(new KeyEvent(e.getAction(), e.getKeyCode()));
   }

   /** Called when a key or gamepad button is released */
   @Override
   public boolean onKeyUp(int keyCode, KeyEvent e) {
      if (icadeEnabled) {
         e = InputHandler.mapKeyEventLegacy(e);
         if (e == null) return true;
         else if (e.getKeyCode() != keyCode) {
            dispatchKeyEvent(e);
            return true;
         }
      }

      if (wmoteEnabled) {
         e = InputHandler.remapKeyEvent(e);
         if (e.getKeyCode() != keyCode) {
            dispatchKeyEvent(e);
            return true;
         }
      }

      // Only A, Start and B need a translated release, because they were translated on the way
      // down; the other buttons act on the down event.
      switch (keyCode) {
      case KeyEvent.KEYCODE_BUTTON_A:
      case KeyEvent.KEYCODE_BUTTON_START:
         dispatchKeyEvent(new KeyEvent(e.getAction(), KeyEvent.KEYCODE_ENTER));
         return true;
      case KeyEvent.KEYCODE_BUTTON_B:
         dispatchKeyEvent(new KeyEvent(e.getAction(), KeyEvent.KEYCODE_BACK));
         return true;
      default:
         return super.onKeyUp(keyCode, e);
      }
   }

   /** Called when an item in the list is clicked */
   @Override
   protected void onListItemClick(ListView l, View v, int position, long id) {
      super.onListItemClick(l, v, position, id);

      final FileItem selectedItem = fileListAdapter.getItemAt(position);
      // Entries without a name are ignored.
      if (selectedItem.getName() == null) return;

      if (selectedItem.isDir()) {
         // Pending art requests for the old folder are dropped, and the new folder opens at the
         // top.
         boxArtFetcher.clearQueue();
         browseDirectory(new File(selectedItem.getPath()), 0);
      } else if (selectedItem.isFromDropbox()) {
         // The scroll position is saved before leaving so the list can return to it later.
         lastPos = (l != null) ? l.getFirstVisiblePosition() : 0;
         downloadFromDropbox(selectedItem, true);
      } else {
         lastPos = (l != null) ? l.getFirstVisiblePosition() : 0;
         openEntry(selectedItem);
      }
   }

   @Override
   public void onMotionEvent(MotionEvent e) {
      // Motion events are not used here.
   }

   /** Called when option item is selected */
   @Override
   public boolean onOptionsItemSelected(MenuItem item)
   {
      if (item.isCheckable()) {
         // The check mark is flipped before dispatch, so handleMenuAction receives the new state.
         item.setChecked(!item.isChecked());
      }
      return handleMenuAction(item.getItemId(), item.isChecked());
   }

   /** Called when activity is paused */
   @Override
   protected void onPause() {
      super.onPause();

      if (controller != null)
         controller.onPause();
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
      switch (requestCode) {
      case 666:
         // The first denied permission shows one toast and stops the loop; full grants and other
         // request codes do nothing.
         for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
               Toast.makeText(this, getString(StringIds.permissionMessage).replace("XXX", AppInfo.getAppName()), Toast.LENGTH_LONG).show();

               return;
            }
         }
      default:
         return;
      }
   }

   /** Resumes the game controller */
   @Override
   protected void onResume() {
      super.onResume();

      if (controller != null)
         controller.onResume();
      // finishAuthentication runs on every resume.
      if (dropbox != null)
        dropbox.finishAuthentication();
   }

   /* Handle game controller state events - report connection changes */
   @Override
   public void onStateEvent(StateEvent e) {
      if (e.getState() == StateEvent.STATE_CONNECTION) {
         // Connect sets the flag before the toast check, so the first connection is announced, and
         // a disconnection is announced only after some connection.
         if (e.getAction() == StateEvent.ACTION_CONNECTED)
            controllerConnected = true;

         // Only report once the controller has connected
         if (controllerConnected)
            Toast.makeText(this, getString((e.getAction() == StateEvent.ACTION_CONNECTED ?
                    StringIds.stateOnMessage : StringIds.stateOffMessage)), Toast.LENGTH_SHORT).show();
      }
   }

   /** Called when activity is stopped */
   @Override
   protected void onStop() {
      super.onStop();

      // Writes back the keys onCreate reads, plus Version, so the next start counts as an upgrade
      // only when the version name has changed.
      SharedPreferences.Editor prefs = appHelper.getPrefs().edit();
      prefs.putString("Version", AppInfo.getVersionName());
      prefs.putString("Path", currentPath);
      prefs.putBoolean("ShowRealNames", showRealNames);
      prefs.putBoolean("ShowBAFirst", showBaFirst);
      prefs.putBoolean("SortByDate", sortByDate);
      prefs.putBoolean("ShowFAB", showFab);
      prefs.putBoolean("WhiteUI", whiteUi);
      prefs.putBoolean("Tiles", tiles);
      prefs.putBoolean("GetBoxArt", getBoxArt);
      prefs.putBoolean("Grid", gridMode);
      prefs.putLong("LastTime", System.currentTimeMillis());
      prefs.putInt("LastPos", lastPos);
      prefs.putInt("RunCount", runCount);
      prefs.commit();
   }

   /**
    * Columns are package, short name and file regex. (?i) makes the extension case-insensitive,
    * and (\.gz)? accepts the gzip cache made by unzipFile; for example, game.GBA.gz matches the
    * vgba row. .rom and .dsk appear in more than one row, so row order decides.
    */
   static final String fileTypes[][] = {
      { "com.dalbenor.zip",  "zip",      ".*\\.(?i)(zip)" },
      { "com.dalbenor.vgba", "vgba",     ".*\\.(?i)(gba|agb)(\\.gz)?" },
      { "com.dalbenor.vgb",  "vgb",      ".*\\.(?i)(gb|gbc|cgb|sgb)(\\.gz)?" },
      { "com.dalbenor.ines", "ines",     ".*\\.(?i)(nes|fds)(\\.gz)?" },
      { "com.dalbenor.mg",   "mg",       ".*\\.(?i)(sms|gg|sc|sg|sf)(\\.gz)?" },
      { "com.dalbenor.fmsx", "fmsx",     ".*\\.(?i)(rom|mx1|mx2|dsk|fdi|cas)(\\.gz)?" },
      { "com.dalbenor.speccy", "speccy", ".*\\.(?i)(z80|sna|tap|tzx|trd|img|dsk|scl|mgt|fdi|\\$)(\\.gz)?" },
      { "com.dalbenor.colem", "colem",   ".*\\.(?i)(rom|dsk|cv|col)(\\.gz)?" }
   };
}
