/*
 * Collects process-wide facts about the running app and device, and offers helpers used by the
 * emulator screens. The first constructor call fills static fields that the static getters then
 * return: build type, root and patch-tool detection, TV mode, device id, dex CRC, manifest
 * metadata, account, store URL and storage folder. Later instances only keep their own activity.
 * Instance methods use that activity for dialogs, sharing, shortcuts, store links, analytics and
 * the package-links view. ROM naming runs from getRomName, which reads a header or a CRC, into
 * lookupName, which looks the result up in a names table loaded once from assets and from storage.
 */
package com.dalbenor.emulib;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The static state is shared by every instance, so a constructor must run once before static
 * getters such as getStorageDir or getAppName return anything but null.
 */
final class AppInfo {
    /**
     * Package ids listed here count as non-custom builds (see isCustomPackage), and
     * buildPackageLinks wires one link per entry. Each entry's last dot segment, minus any
     * ".deluxe" suffix, must match a view id in the package-links layout. For example
     * "com.dalbenor.fmsx.deluxe" becomes "fmsx".
     */
    public static final String[] knownPackages = {
        "com.dalbenor.fmsx.deluxe",
        "com.dalbenor.speccy.deluxe",
        "com.dalbenor.colem.deluxe",
        "com.dalbenor.ines",
        "com.dalbenor.mg",
        "com.dalbenor.vgb",
        "com.dalbenor.ati",
        "com.dalbenor.emu"
    };

    /**
     * Read from the application meta-data in the manifest. When it is null, trackEvent never
     * starts a tracker and drops every event.
     */
    private static String analyticsId = null;
    private static String admobPublisherId = null;
    /**
     * One tracker is shared by all instances. trackEvent creates it on first use and endTracking
     * tears it down.
     */
    private static com.google.android.apps.analytics.GoogleAnalyticsTracker tracker = null;
    private static boolean isTelevision;
    private static boolean isCustomBuild;
    private static boolean hasLuckyPatcher;
    private static boolean isRooted;
    private static String versionName;
    static String appName;
    /**
     * Holds the first Google account name, "<no-account>" when there are no accounts, or "" when
     * the lookup throws.
     */
    private static String accountName;
    private static String deviceId;
    /**
     * The activity that started the tracker; only that activity may end it.
     */
    private static Activity trackingActivity = null;
    /**
     * Resolved once in the constructor with create set to true.
     */
    private static String storageDir;
    private static String storeUrl;
    /**
     * Display-name table keyed by ROM id. It is null until lookupName first runs, and is then kept
     * even if loading stopped partway.
     */
    private static HashMap nameMap = null;
    /**
     * The CRC recorded for classes.dex in the APK's zip directory.
     */
    private static long dexCrc;
    private static Drawable appIcon;
    Activity activity;
    /**
     * Guards the one-time static setup in the constructor, so later instances skip it.
     */
    private static boolean firstRun = true;


    /**
     * Every instance keeps its activity for the instance methods. Only the first instance in the
     * process runs the detection below, so later activities see values computed with the first
     * activity's context.
     */
    public AppInfo(Activity activity) {
        this.activity = activity;

        if (firstRun) {
            firstRun = false;
            
            String packageId = this.activity.getPackageName();
            PackageManager packageManager = this.activity.getPackageManager();
    
            isCustomBuild = isCustomPackage(packageId);
            isRooted = detectRooted();
            hasLuckyPatcher = detectLuckyPatcher(this.activity);
            isTelevision = detectTelevision(this.activity);
            deviceId = readDeviceId(this.activity);
            dexCrc = readDexCrc(this.activity);
    
            // If the manifest has no meta-data, metaData is null and this block stops at its first
            // line. appName, versionName and appIcon then stay null; appName alone is repaired
            // below.
            try {
                ApplicationInfo appInfo = packageManager.getApplicationInfo(packageId, PackageManager.GET_META_DATA);
                analyticsId = appInfo.metaData.getString("ANALYTICS_ID");
				admobPublisherId = appInfo.metaData.getString("ADMOB_PUBLISHER_ID");
                appName = packageManager.getApplicationLabel(appInfo).toString();
                versionName = packageManager.getPackageInfo(packageId, 0).versionName;
                appIcon =  packageManager.getApplicationIcon(packageId);
            } catch (Exception e) {
            }
            
            try {
                // A failure here, such as missing account access, leaves accountName null, which
                // is turned into "" below.
                AccountManager accountManager = (AccountManager)this.activity.getSystemService(Context.ACCOUNT_SERVICE);

                Account[] accounts = accountManager.getAccountsByType("com.google");                
                accountName = accounts.length > 0 ? accounts[0].name : "<no-account>";
            } catch (Exception e) {
            }

            // Makes both strings non-null, as getAccountLabel and shareText require.
            if (accountName == null) accountName = "";
            if (appName == null) appName = packageId;
    
            // Amazon devices get the Amazon store page and all others the Google Play page.
            // shareText and showChangelog substitute this URL for ZZZ.
            storeUrl = isAmazonDevice() ? "http://www.amazon.com/gp/mas/dl/android?p=" + packageId : "http://play.google.com/store/apps/details?id=" + packageId;    
            // Creates the public folder when possible, so storage paths exist before any file
            // helper uses them.
            storageDir = resolveStorageDir(this.activity, true);
        }
    }

    
    /**
     * Uses the same file name as the platform's default preferences, so values saved through a
     * preference screen are visible here. From Honeycomb on, MODE_MULTI_PROCESS makes a later call
     * reload a file written by another process.
     */
    static SharedPreferences getAppPrefs(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_MULTI_PROCESS);
        } else {
            return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
        }
    }
    

    /**
     * Cuts one skin image into eight button layers. The image is decoded as if drawn at 160 dpi
     * and scaled to the screen density, and every crop rectangle is scaled by the same factor.
     * Returns null when the file cannot be decoded.
     */
    public static LayerDrawable createIconLayers(Activity activity, String filePath) {
        // Column i describes layer i: pos and off give the crop's left and top, wid and hei its
        // size, all in 160 dpi units.
        final int pos[] = {  0,  224,    0,  224,  112,  228,  228,   0 };
        final int off[] = {  0,    0,  240,  240,  240,   48,  144,  48 };
        final int wid[] = { 96,   96,   96,   96,   96,    92,   92,  160 };
        final int hei[] = { 36,   36,   36,   36,   36,    92,   92,  160 };
        
        DisplayMetrics metrics = new DisplayMetrics();
        BitmapFactory.Options options = new BitmapFactory.Options();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        options.inScaled = true;
        options.inDensity = 160;
        options.inTargetDensity = metrics.densityDpi;
        
        Bitmap iconImage = BitmapFactory.decodeFile(filePath, options);

        if (iconImage == null) {
            return null;
        }
        
        BitmapDrawable[] drawables = new BitmapDrawable[8];
        Resources resources = activity.getResources();
        // Example: on a 320 dpi screen scale is 2.0, so layer 1's crop (224, 0, 96, 36) becomes
        // (448, 0, 192, 72) in the decoded bitmap.
        float scale = (float)options.inTargetDensity / (float)options.inDensity;
        
        for (int i = 0; i < 8; i++) {
            drawables[i] = new BitmapDrawable(resources, Bitmap.createBitmap(iconImage, (int)(pos[i] * scale), (int)(off[i] * scale), (int)(wid[i] * scale), (int)(hei[i] * scale)));
        }
        
        // Gravity pins each layer at its own size to a corner of the final bounds, rather than
        // stretching it across them.
        drawables[0].setGravity(Gravity.TOP | Gravity.LEFT);
        drawables[1].setGravity(Gravity.TOP | Gravity.RIGHT);
        drawables[2].setGravity(Gravity.BOTTOM | Gravity.LEFT);
        drawables[3].setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        drawables[4].setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        drawables[5].setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        drawables[6].setGravity(Gravity.BOTTOM | Gravity.RIGHT);
        drawables[7].setGravity(Gravity.BOTTOM | Gravity.LEFT);
        
        LayerDrawable layerDrawable = new LayerDrawable(drawables);
        
        // The layer ids match the ids that createButtons passes to LayerPlacement together with
        // this drawable, which links each button to its layer.
        layerDrawable.setId(0, LayoutIds.firel);
        layerDrawable.setId(1, LayoutIds.firer);
        layerDrawable.setId(2, LayoutIds.select);
        layerDrawable.setId(3, LayoutIds.start);
        layerDrawable.setId(4, LayoutIds.firex);
        layerDrawable.setId(5, LayoutIds.firea);
        layerDrawable.setId(6, LayoutIds.fireb);
        layerDrawable.setId(7, LayoutIds.arrows);
        
        // Insets, scaled like the crops, pull layers away from the corner their gravity pins them
        // to. For example, layer 4's right edge sits 104 units in from the right, which is 208 px
        // at scale 2.0.
        layerDrawable.setLayerInset(4, 0, 0, (int)(104.0f * scale), 0);
        layerDrawable.setLayerInset(5, 0, 0, (int)(8.0f * scale), (int)(160.0f * scale));
        layerDrawable.setLayerInset(6, 0, 0, (int)(8.0f * scale), (int)(56.0f * scale));
        layerDrawable.setLayerInset(7, (int)(8.0f * scale), 0, 0, (int)(56.0f * scale));

        return layerDrawable;
    }


    /**
     * Returns the display name for an id made by getRomName, or null. The first call fills nameMap
     * from the names.dat asset, then from names.dat in the storage folder, whose entries override
     * the asset's for the same key. A missing or failing file ends loading but keeps what was
     * read, and loading is never retried.
     */
    public static String lookupName(Context context, String baseName) {
        // Lines look like "KEY: Display Name". The key has no spaces, and trailing blanks are
        // trimmed from the name.
        Pattern pattern = Pattern.compile("^(\\S+):\\s+(.*?)\\s*$", Pattern.CASE_INSENSITIVE);
        String displayName = null;

        if (baseName == null) {
            return displayName;
        }
        
        if (nameMap == null) {
            try {
                nameMap = new HashMap();

                InputStream stream = context.getAssets().open("names.dat", AssetManager.ACCESS_BUFFER);
                String line;
                
                BufferedReader reader = 
                    new BufferedReader(new InputStreamReader(stream));
                    
                while ((line = reader.readLine()) != null) {
                    Matcher matcher = pattern.matcher(line);
                    
                    if (matcher.matches()) { 
                        // A later line with the same key replaces the earlier value.
                        nameMap.put(matcher.group(1), matcher.group(2));
                    }
                }

                stream.close();
                
                // Uses the non-creating lookup, so reading names never makes folders.
                stream = new FileInputStream(resolveStorageDir(context, false) + "/names.dat");

                reader = new BufferedReader(new InputStreamReader(stream));

                while ((line = reader.readLine()) != null) {
                    Matcher matcher = pattern.matcher(line);
                    
                    if (matcher.matches()) { 
                        nameMap.put(matcher.group(1), matcher.group(2));
                    }
                }

                stream.close();
                
            } catch (Exception e) {
            }
        }
                    
        if (nameMap != null) {
            // Game Boy Advance ids match on their first three code characters: "GBA-ABCE" is
            // looked up as "GBA-ABC*".
            if (baseName.startsWith("GBA-")) {
                displayName = (String)nameMap.get(baseName.replaceAll(".$", "*"));
            } else {
                displayName = (String)nameMap.get(baseName);
            }
        }
        
        return displayName;
    }


    /**
     * Chooses where user files go. The public folder is external storage plus the first word of
     * the app label, so "Foo Deluxe" gives ".../Foo". If that is not a writable directory, an
     * app-specific external folder is picked as a fallback. With create set, a missing public
     * folder is made unless the fallback already holds files. The fallback path is returned
     * whenever it is still set.
     */
    private static String resolveStorageDir(Context context, boolean create) {
        String packageId = context.getPackageName();
        String appName = null;

        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo appInfo = packageManager.getApplicationInfo(packageId, PackageManager.GET_META_DATA);
            appName = packageManager.getApplicationLabel(appInfo).toString();
        } catch (Exception e) {
        }
        
        if (appName == null) {
            appName = packageId;
        }

        // Keeps only the text before the first whitespace character.
        appName = appName.replaceAll("\\s.*$", "");
        appName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + appName;        
        
        File system = new File(appName);        
        File getDirsDir = null;
        
        // Fall back to an app-specific external directory when the public one is not writable.
        if (!system.isDirectory() || !system.canWrite()) {
            try {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                    getDirsDir = context.getExternalFilesDir(null);
                } else {
				  File[] dirs = context.getExternalFilesDirs(null);
                  if (dirs != null) {
                    // Scans from the last volume backwards and keeps the first non-null entry, so
                    // a secondary volume is preferred over the primary one when it is mounted.
                    for (int i = dirs.length - 1; i >= 0 && getDirsDir == null; --i) 
                      if (dirs[i] != null) { 
                        getDirsDir = dirs[i];
                      }
                  }
                }
            } catch (Exception e) {
            }
        }
        
        if (!system.exists()) {
            if (create) {
              if (getDirsDir == null) { system.mkdirs(); }
              else {
                File fileList[] = getDirsDir.listFiles();
                // A fallback that already holds files stays in use, and no public folder is
                // created.
                if (fileList==null || fileList.length==0) {
                  system.mkdirs();
                }
              } 
              if (system.exists()) { 
                File nomedia = new File(system.getAbsolutePath() + "/.nomedia");
                // Once the public folder exists, the fallback is dropped so that the public path
                // is returned.
                getDirsDir = null;
                
                try {
                    // The empty .nomedia file keeps media scanners from indexing the folder. A
                    // failure to create it is ignored.
                    nomedia.createNewFile();
                } catch (Exception e) {
                }
    		  }
            }
        }
        
        return (getDirsDir == null) ? system.getAbsolutePath() : getDirsDir.getAbsolutePath();
    }    

    /**
     * Same dialog with no extra cancel action.
     */
    public static void showMessageDialog(Activity activity, String title, String message, String buttonText) {
    	showMessageDialogWithCancel(activity, title, message, buttonText, null);
    }
    	
    /**
     * Shows a one-button dialog with a bold title and a smaller, linkified message. A null title,
     * message or button text becomes "Message", "" or "Ok". The runnable is handed to the
     * DismissCancelListener set as the cancel listener.
     */
    public static void showMessageDialogWithCancel(final Activity activity, String title, String message, String buttonText, final Runnable runnable) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
        SpannableString textTitle = new SpannableString(title != null ? title : "Message");
        SpannableString textMessage = new SpannableString(message != null ? message : "");

        textTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, textTitle.length(), 0);
        textMessage.setSpan(new RelativeSizeSpan(0.7f), 0, textMessage.length(), 0);
        Linkify.addLinks(textMessage, Linkify.ALL);
        
        Drawable icon;
        
        try {
        	// Falls back to a built-in star icon if the app icon cannot be read.
        	icon = activity.getPackageManager().getApplicationIcon(activity.getPackageName());
        } catch (Exception e) {
        	icon = activity.getResources().getDrawable(android.R.drawable.star_big_on);
        }
        
        dialogBuilder.setIcon(icon);
        dialogBuilder.setTitle(textTitle);
        dialogBuilder.setMessage(textMessage);
        dialogBuilder.setPositiveButton(buttonText != null ? buttonText : "Ok", new MessageCancelClickListener());
        dialogBuilder.setOnCancelListener(new DismissCancelListener(runnable));

        AlertDialog alert = dialogBuilder.create();
        
        alert.show();

        // Make the textview clickable. Must be called after show()
        ((TextView)alert.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());
    }
    
    
    /**
     * Fullscreen adds a fixed border, 48 px at the sides and 27 px at top and bottom, on a black
     * background around the root view. Otherwise the padding is cleared but the background is left
     * as it was.
     */
    public static void setFullscreenPadding(Activity activity, boolean fullscreen) {
        View view = activity.getWindow().getDecorView();
        
        if (view != null) {
            view = view.getRootView();
        }
    
        if (view != null) {
            if (!fullscreen) {
                view.setPadding(0, 0, 0, 0);
            } else {
                int hpad = 48;
                int vpad = 27;

                view.setPadding(hpad, vpad, hpad, vpad);
                view.setBackgroundColor(Color.BLACK);
            }
 
        }
    }
    
    
    /**
     * Starts the shared tracker on first use, bound to this instance's activity. Events are
     * dropped when no analytics id was found. The app name is sent ahead of the caller's category
     * and event name, and the long value is cast to int.
     */
    private void trackEvent(String category, String eventName, long eventValue) {
        if (tracker == null) {
            if (tracker == null) {
                if (analyticsId == null) {
                    return;
                }
                
                tracker = com.google.android.apps.analytics.GoogleAnalyticsTracker.getInstance();
                trackingActivity = activity;
                tracker.start(analyticsId, activity);
            }
        }
        
        tracker.trackEvent(appName, category, eventName, (int)eventValue);
    }
    

    /**
     * Walks the array up to the first null, so the list must be null-terminated, as createButtons
     * builds it. An array with no null would run past its end and throw.
     */
    public static void runAll(LayerPlacement[] list) {
        for (int i = 0; list[i] != null; ++i) {
            list[i].applyLayout();
        }
    }
    
    
    /**
     * Exact, case-sensitive match on the build manufacturer.
     */
    public static boolean isAmazonDevice() {
        return android.os.Build.MANUFACTURER.equals("Amazon");
    }
    
    
    /**
     * Returns true when there is nothing to ask for: below API 23, when the package info can't be
     * read, or when every requested permission is already granted. Otherwise it asks for all
     * pending permissions in one request and returns false. The answer arrives later in the
     * activity's permission callback.
     */
    public static boolean requestPermissions(Activity activity) {
        // Runtime permissions only exist from API 23 on.
        
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return true;
        }
        
        PackageInfo info;
        
        try {
            info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (Exception e) {
            return true;
        }
    
        if (info.requestedPermissions == null) {
            return true;
        }

        ArrayList<String> permList = new ArrayList<String>();

        for (int i = 0; i < info.requestedPermissions.length; ++i) {
            // requestedPermissionsFlags runs parallel to requestedPermissions, index for index.
            if ((info.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) {
                Log.i("emulib", "Permission: " + info.requestedPermissions[i] + " (GRANTED)");
            } else {
                Log.i("emulib", "Permission: " + info.requestedPermissions[i] + " (PENDING)");
                permList.add(info.requestedPermissions[i]);
            }
        }

        if (permList.size() <= 0) {
            return true;
        }

        for (String perm : permList) {
            Log.i("emulib", "Requesting: " + perm);
        }

        activity.requestPermissions(permList.toArray(new String[permList.size()]), 666);
        
        return false;
    }


    /**
     * Builds one LayerPlacement per button, all sharing the given drawable. The result has eight
     * entries followed by the null terminator that runAll relies on.
     */
    public static LayerPlacement[] createButtons(LayerDrawable dpad) {
        final int[] buttonIds = {
                                LayoutIds.arrows, LayoutIds.firea, LayoutIds.fireb,
                                LayoutIds.firel, LayoutIds.firer, LayoutIds.firex,
                                LayoutIds.select, LayoutIds.start, 0
                                };

        final String[] buttonNames = {
                                "arrows", "firea", "fireb", 
                                "firel", "firer", "firex", 
                                "select", "start", null
                                };
        
        LayerPlacement[] buttons = new LayerPlacement[9];
        
        int i;

        // buttonIds and buttonNames are parallel. The null name ends the loop, so its id 0 is
        // never used.
        for (i = 0; buttonNames[i] != null; ++i) {
            buttons[i] = new LayerPlacement(buttonIds[i], buttonNames[i], dpad);
        }
        
        buttons[i] = null;
        
        return buttons;
    }
    

    public static String getStorageDir() {
        return storageDir;
    }


    /**
     * Skips reading the file once the names table has loaded empty, since no id could match.
     * Before the first load the table is null, so the lookup goes ahead.
     */
    public static String lookupNameForFile(Context context, String romFile) {
        if (nameMap == null || !nameMap.isEmpty()) {
            return lookupName(context, getRomName(romFile));
        } else {
            return null;
        }
    }


    /**
     * Overrides the manifest version shown in the changelog dialog title and its share text.
     */
    public static void setVersionName(String versionName) {
        AppInfo.versionName = versionName;
    }


    /**
     * Checks only the Wi-Fi network, so a mobile-data-only connection reports false.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo netInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

	    return netInfo.isConnected();
	}


    public static String getAppName() {
        return appName;
    }


    /**
     * Maps any path to a file of the same name in the storage folder: "/mnt/usb/game.nes" becomes
     * storageDir + "/game.nes".
     */
    public static String getStoragePath(String path) {
        return storageDir + "/" + new File(path).getName();
    }


    /**
     * UiModeManager is queried only from API 13 on; older systems always report false.
     */
    public static boolean detectTelevision(Context context) {
        return (
            (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR2) &&
            (((UiModeManager)context.getSystemService(Context.UI_MODE_SERVICE)).getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
            );
    }


    public static Drawable getAppIcon() {
        return appIcon;
    }


    /**
     * Prefers the storage-folder copy when the original is missing or older. If both exist with
     * the same timestamp, the original is returned.
     */
    public static File getCachedFile(String path) {
        File orgFile = new File(path);
        File newFile = new File(storageDir + "/" + orgFile.getName());
        
        if (!newFile.exists()) {
            return orgFile;
        }
        
        if (!orgFile.exists() || newFile.lastModified() > orgFile.lastModified()) {
            return newFile;
        } else {
            return orgFile;
        }
    }

    
    /**
     * Calls hasPermanentMenuKey through reflection, so a system without that method, or any
     * failure, yields false.
     */
    public static boolean hasMenuKey(Context context) {
        boolean res = false;

        try {
            Method method = ViewConfiguration.class.getMethod("hasPermanentMenuKey");

            if (method != null && Boolean.TRUE.equals(method.invoke(ViewConfiguration.get(context), (Object[])null))) {
                res = true;
            }
        } catch (Exception e) {
        }
        
        return res;
    }


    public static String getVersionName() {
        return versionName;
    }


    public static String getStorageDirFor(Context context) {
        return resolveStorageDir(context, false);
    }


    /**
     * Returns true for any package not in knownPackages, including free editions and unknown ids.
     * A null name throws.
     */
    public static boolean isCustomPackage(String packageName) {
        for (String name : knownPackages) {
            if (packageName.equals(name)) {
                return false;
            }
        }
        
        return true;
    }


    /**
     * Returns "" when the telephony service is missing, the call throws, or the device reports no
     * id.
     */
    private static String readDeviceId(Context context) {
        String deviceId = null;
        
        try { 
            TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
            deviceId = telephonyManager.getDeviceId(); 
        } catch (Exception e) { 
	}

        return (deviceId != null) ? deviceId : "";
    }
    
    
    /**
     * Takes the CRC recorded in the APK's zip directory for classes.dex rather than hashing the
     * data. Any failure returns a fixed marker value.
     */
    private static long readDexCrc(Context context) {
        long crc;
        
        try { 
            ZipFile zipFile = new ZipFile(context.getPackageCodePath());
            ZipEntry zipEntry = zipFile.getEntry("classes.dex");
            crc = zipEntry.getCrc();
        } catch (Exception e) { 
            crc = 0xDEADBEEFL;
	}

        return crc;
    }

    /**
     * Derives the id that lookupName uses. Gzip input is detected by its first two bytes and
     * unpacked on the fly. Game Boy Advance files give "GBA-" plus the four bytes after a 172-byte
     * skip. Game Boy files give "GB-" plus up to sixteen title bytes after a 308-byte skip.
     * Everything else gives a type prefix plus the CRC-32 of the first 256 bytes. A failed open or
     * a short skip or read returns null.
     */
    public static String getRomName(String filePath) {
        InputStream file = null;
        String romName = null;
    
        try {
            int ioChar;
    
            file = new BufferedInputStream(new FileInputStream(new File(filePath)));

            // Detect gzipped files.
            file.mark(8);
            
            int header = (file.read() << 8) | file.read();

            file.reset();

            // 0x1f8b is the gzip signature, read big-endian from the first two bytes.
            if (header == 0x1f8b) {
                file = new GZIPInputStream(file);
            }
            
            if (filePath.matches("(?i)^.*\\.(gba|agb)(\\.gz)?$")) {
                // Game Boy Advance: read game code from ROM header.

                if (file.skip(172) != 172) {
                    return romName;
                }

                romName = "GBA-";
                romName += (char)file.read();
                romName += (char)file.read();
                romName += (char)file.read();
                romName += (char)file.read();
            } else if (filePath.matches("(?i)^.*\\.(gb|gbc|cgb|sgb)(\\.gz)?$")) {
                // Game Boy, GBC: read game title from ROM header.

                if (file.skip(308) != 308) {
                    file.close();
                    return romName;
                }

                romName = "GB-";

                // Stops at the first zero byte or after 16 bytes, and keeps only printable
                // non-space ASCII, so the title "AB CD" gives "GB-ABCD".
                for (int i = 0; i < 16 && (ioChar = file.read()) != 0; ++i) {
                    if (ioChar > 32 && ioChar < 128) { 
                        romName += (char)ioChar;
                    }
                }
            } else {
                String romType;

                // Others: calculate CRC-32 checksum.

                if (filePath.matches("(?i)^.*\\.(nes|vs)(\\.gz)?$")) {
                    romType = "NES-";
                } else if (filePath.matches("(?i)^.*\\.(fds)(\\.gz)?$")) {
                    romType = "FDS-";
                } else if (filePath.matches("(?i)^.*\\.(sms|sg|sc|sf)(\\.gz)?$")) {
                    romType = "SMS-";
                } else if (filePath.matches("(?i)^.*\\.(gg)(\\.gz)?$")) {
                    romType = "GG-";
                } else {
                    romType = "";
                }

                try {
                    byte[] buffer = new byte[256];

                    // A single read must return all 256 bytes. A shorter result, for example from
                    // a small file, returns null.
                    if (file.read(buffer, 0, 256) != 256) {
                        file.close();
                        return romName;
                    }

                    CRC32 crc32 = new CRC32();

                    crc32.reset();
                    crc32.update(buffer);

                    // Pads the hex CRC on the left to eight digits. 0x1A2B gives "000000001A2B",
                    // whose last eight characters are "00001A2B", so an NES file becomes
                    // "NES-00001A2B".
                    String crcText = "00000000" + (Long.toString(crc32.getValue(), 16)).toUpperCase();

                    romName = romType + crcText.substring(crcText.length() - 8);
                } catch (Exception e) {
                    // A failure inside this inner block returns only the prefix, such as "NES-",
                    // rather than null.
                    return romType;
                }
            }
        } catch (Exception e) {
            return romName;
        } finally {
            // Closes the file on the early returns and failures above too.
            try {
                if (file != null) {
                    file.close();
                }
            } catch (Exception e) {
            }
        }
        
        return romName;
    }


    public static boolean isCustomBuild() {
        return isCustomBuild;
    }


    /**
     * Checks four fixed package ids. For a package that isn't installed, getPackageInfo throws;
     * the exception is caught and the next id is tried.
     */
    private static boolean detectLuckyPatcher(Context context) {
        final PackageManager packageManager = context.getPackageManager();

        try {
            if (packageManager.getPackageInfo("com.chelpus.lackypatch", 0) != null) {
                return true;
            }
        } catch (Exception e) {
        }

        try {
            if (packageManager.getPackageInfo("com.chelpus.luckypatch", 0) != null) {
                return true;
            }
        } catch (Exception e) {
        }

        try {
            if (packageManager.getPackageInfo("com.dimonvideo.luckypatcher", 0) != null) {
                return true;
            }
        } catch (Exception e) {
        }

        try {
            if (packageManager.getPackageInfo("com.forpda.lp", 0) != null) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }


    /**
     * Maps a package to its full-version id. "com.dalbenor.vgba" is a special case that maps to
     * "com.dalbenor.emu". A ".free" suffix is dropped, and any other name gets ".deluxe" appended.
     */
    private static String toDeluxePackage(String name) {
        // For example, "com.dalbenor.ines.free" becomes "com.dalbenor.ines", and
        // "com.dalbenor.fmsx" becomes "com.dalbenor.fmsx.deluxe".
        return  name.equals("com.dalbenor.vgba") ? "com.dalbenor.emu" : 
                name.endsWith(".free")      ? name.replaceAll("\\.free$", "") :
                name + ".deluxe";
    }
    
    
    public static String getDeviceId2() {
        return deviceId;
    }


    /**
     * Returns false and shows a short toast when starting the view intent throws, for example when
     * no app can handle the URL.
     */
    private boolean openUrl(String url) {
        boolean res;
        
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            res = true;
        } catch (Exception e) {
            res = false;
            Toast.makeText(activity.getApplicationContext(), activity.getString(StringIds.openUrlFailed), Toast.LENGTH_SHORT).show();
        }
        
        return res;
    }


    public static long getDexCrc() {
        return dexCrc;
    }


    public static boolean hasLuckyPatcher() {
        return hasLuckyPatcher;
    }

    
    public static boolean isRooted() {
        return isRooted;
    }
    
    
    public static boolean isTelevision() {
        return isTelevision;
    }


    /**
     * Returns at once the first non-loopback address that matches the 192.168 pattern. Otherwise
     * it returns the last other dotted IPv4 address seen, or null. IPv6 addresses match neither
     * pattern.
     */
    public static String getLocalIpAddress() {
        String localAddress = null;
        
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

            while (interfaces.hasMoreElements()) {
                NetworkInterface network = interfaces.nextElement();
                Enumeration<InetAddress> enumAddresses = network.getInetAddresses();
            
                while (enumAddresses.hasMoreElements()) {
                    InetAddress inetAddress = enumAddresses.nextElement();
                    String address = inetAddress.getHostAddress();
                    
                    if (!inetAddress.isLoopbackAddress()) {
                        if (address.matches("192\\.168\\.\\d\\.\\d+")) {
                            return address;
                        } else if (address.matches("\\d+\\.\\d+\\.\\d+\\.\\d+")) {
                            localAddress = address;
                        }
                    }
                }
            }
        } catch (Exception e) { 
        }
        
        return localAddress;
    }


    /**
     * Combines account and device id for analytics. With both present it gives "name (id)";
     * otherwise it gives whichever is non-empty, or "" when both are empty. The constructor must
     * have run, since both fields start null.
     */
    private static String getAccountLabel() {
        return  accountName.equals("") ? deviceId :
                (deviceId.equals("")   ? accountName :
                (accountName + " (" + deviceId + ")"));
    }
    
    
    /**
     * Reports a rooted device when the build tags contain test-keys or a superuser APK exists in
     * the system app folder.
     */
    private static boolean detectRooted() {
        // Detect test-keys builds and the Superuser app.
        
        String buildTags = android.os.Build.TAGS;
        
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true;
        } else {
            try {
                return (new File("/system/app/Superuser.apk")).exists();
            } catch (Exception e) { 
                return false;
            }
        }
    }


    /**
     * A page view is sent as an event whose category is the page and whose name is the account
     * label.
     */
    public final void trackPage(String page) {
        trackEvent(page, getAccountLabel(), 0L);
    }
    
    
    /**
     * elapsedTime becomes the event value and is narrowed to int in trackEvent.
     */
    public final void trackPageTimed(String page, long elapsedTime) {
        trackEvent(page, getAccountLabel(), elapsedTime);
    }

    
    public final void trackEventLabel(String category, String label) {
        trackEvent(category, label, 0L);
    }


    /**
     * Shares text through a chooser. The subject and text default to string resources, and in
     * both, XXX, YYY and ZZZ are replaced by the game name, app name and store URL. When a ROM
     * path is given, its name is looked up, and its .png screenshot is attached if one exists,
     * taken from the storage folder when that copy is newer.
     */
    public final void shareText(String subject, String text, String file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        
        // The wildcard type lets targets accept the text and the optional image together.
        intent.setType("*/*");

        String romName = null;

        // Attach the game's screenshot, if there is one.

        if (file != null && !file.equals("")) {
            File imageFile = getCachedFile(file + ".png");

            if (imageFile.exists()) {
                intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + imageFile.getAbsolutePath()));
            }

            romName = lookupNameForFile(activity, file);
        }
        
        if (subject == null) {
            subject = activity.getString(StringIds.shareSubject);
        }

        if (text == null) {
            text = activity.getString(StringIds.shareText);
        }

        if (romName == null) {
            romName = activity.getString(StringIds.defaultGameName);
        }

        subject = subject.replaceAll("XXX", romName).replaceAll("YYY", appName).replaceAll("ZZZ", storeUrl);
        text    = text.replaceAll("XXX", romName).replaceAll("YYY", appName).replaceAll("ZZZ", storeUrl);

        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);

        activity.startActivity(Intent.createChooser(intent, activity.getString(StringIds.shareChooserTitle)));
    }


    /**
     * Shows the bundled changelog.html in a WebView dialog with Ok, Rate Me! and Share buttons,
     * and returns true only if the dialog was shown. A plain-text copy for sharing is built from
     * the first list that starts with a "<UL " line. Each <LI> line becomes a "* " line with its
     * tags removed, up to </UL>.
     */
    public final boolean showChangelog(Runnable onCancel) {
        boolean res = false;
        
        try {
            InputStream assetStream = activity.getAssets().open("changelog.html");
            String line;
            String changelog = "\n";
        
            BufferedReader reader = new BufferedReader(new InputStreamReader(assetStream));
        
            int seek = 0;
        
            while ((line = reader.readLine()) != null) {
                if (seek == 0) {
                    if (line.matches("^<UL .*")) {
                        seek = 1;
                    }
                } else {
                    if (line.matches("^<LI>.*")) {
                        // Example: "<LI> Faster <B>audio</B>" becomes "* Faster audio".
                        changelog += line.replaceAll("^<LI>\\s*", "* ").replaceAll("<.*?\\/?>", "") + "\n";
                    } else if (line.matches("^<\\/UL>.*")) {
                        break;
                    }
                }
            }
        
            assetStream.close();

            String gameName = activity.getString(StringIds.defaultGameName);
            // Here YYY gets the app name plus the version, unlike in shareText.
            String subject = activity.getString(StringIds.shareSubject).replaceAll("XXX", gameName).replaceAll("YYY", appName + " " + versionName).replaceAll("ZZZ", storeUrl);
            String text = activity.getString(StringIds.changelogShareText).replaceAll("XXX", gameName).replaceAll("YYY", appName + " " + versionName).replaceAll("ZZZ", storeUrl) + changelog;
            WebView webView = new WebView(activity);
            
            webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webView.setBackgroundColor(Color.WHITE);
            webView.loadUrl("file:///android_asset/changelog.html");

            AlertDialog.Builder dialogBuilder;

            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                // From Honeycomb on, a theme resource is passed to the builder.
                dialogBuilder = new AlertDialog.Builder(activity, DrawableResIds.value);
            } else {
                dialogBuilder = new AlertDialog.Builder(activity);
            }
            
            dialogBuilder.setTitle(activity.getResources().getString(StringIds.changelogTitle) + " " + appName);
            dialogBuilder.setView(webView);
            dialogBuilder.setCancelable(true);
        
	        dialogBuilder.setPositiveButton("Ok", new CancelClickListener(this));
	    
	        dialogBuilder.setNeutralButton("Rate Me!", new AppRateClickListener(this));
	        dialogBuilder.setNegativeButton("Share", new NewsShareClickListener(this, subject, text));
	        dialogBuilder.setOnCancelListener(new CancelRunnableListener(this, onCancel));
	    
            AlertDialog alert = dialogBuilder.create();
            
            alert.show();
            
            res = true;
        } catch (Exception e) {
        }
        
        return res;
    }


    /**
     * Asks the launcher, through the INSTALL_SHORTCUT broadcast, for a home-screen shortcut that
     * opens the file in FileChooser. Returns false when the path is not a regular file or the
     * broadcast throws. A true result means only that the broadcast was sent.
     */
    public final boolean createShortcut(String filePath, int iconId) {
        File file = new File(filePath);
        boolean completed = false;
        
        if (file.isFile()) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), activity, FileChooser.class);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            String showName = lookupNameForFile(activity, filePath);
            // Uses the looked-up game name when one is found, else the file name.
            String name = (showName == null)? file.getName() : showName;

            // An iconId of 0 selects the app's drawable named icon.
            int icon = (iconId == 0) ? activity.getResources().getIdentifier("drawable/icon", null, activity.getPackageName()) : iconId;

            Intent shortCutIntent = new Intent();

            shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
            shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
            shortCutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(activity, icon));

            shortCutIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

            try {
                activity.sendBroadcast(shortCutIntent);
                completed = true;
            } catch (Exception e) {
            }
        }
        
        return completed;
    }


    public final void rateApp(String packageId, String description) {
        if (isAmazonDevice()) {
            if (!openUrl((packageId != null) ? ("http://www.amazon.com/gp/mas/dl/android?p=" + packageId) : ("http://www.amazon.com/gp/mas/dl/android?p=" + activity.getPackageName() + "&showAll=1"))) {
                return;
            }
            
            trackPage("KindleMarket " + packageId);
        } else {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(packageId != null ? "market://details?id=" + packageId : "market://search?q=pub:Pixel+Forge+Apps")));
            } catch (Exception e) {
                if (!openUrl(packageId != null ? "http://play.google.com/store/apps/details?id=" + packageId : "http://play.google.com/store/apps/developer?id=Pixel+Forge+Apps")) {
                    return;
                }
            }
            
            trackPage((packageId != null) ? ("EmuMarket " + packageId) : "EmuMarket");
        }
        
        if (description != null) { 
            Toast.makeText(activity.getApplicationContext(), description, Toast.LENGTH_LONG).show();
        }
    }


    /**
     * For custom builds, switches to the matching full-version package when that package is
     * installed. Known packages and targets that aren't installed come back unchanged.
     */
    public final String resolvePackage(String packageId) {
        if (isCustomPackage(packageId)) {
            try {
                String deluxePackage = toDeluxePackage(packageId);
                PackageInfo info = activity.getPackageManager().getPackageInfo(deluxePackage, PackageManager.GET_ACTIVITIES);
        
                if (info != null) {
                    packageId = deluxePackage;
                }
            } catch (Exception e) { 
            }
        }

        return packageId;
    }


    /**
     * Only the activity that started the tracker may stop it. dispatch sends queued events before
     * stop, and clearing the field lets the next trackEvent start a new tracker.
     */
    public final boolean endTracking() {
        if (tracker == null || activity != trackingActivity) {
            return false;
        }
            
    	tracker.dispatch();
    	tracker.stop();
    	tracker = null;
    	
    	return true;
    }


    final SharedPreferences getPrefs() {
        return getAppPrefs(activity);
    }


    public final LayerDrawable getLayerDrawable(String path) 
    {
        return createIconLayers(activity, path);
    }


    public final String getDeluxePackage() 
    {
        return toDeluxePackage(activity.getPackageName());
    }


    public final boolean checkMenuKey() {
        return hasMenuKey(activity);
    }


    public final void openFaq() {
        openUrl("http://retro-apps.example/EmuAndroid/#FAQ");
    }    


    /**
     * The Handler binds to the calling thread's Looper, so this must run on a thread that has one,
     * normally the UI thread. Without a Looper the constructor throws, the exception is swallowed
     * and nothing starts.
     */
    public final void startSync() {
        try {
            SharedPreferences prefs = getAppPrefs(activity);
            String packageId = activity.getPackageName();
            Handler handler = new Handler();
            VersionCheckRunnable versionCheck = new VersionCheckRunnable(this, packageId, prefs);
            
            new VersionFetchThread(this, packageId, prefs, handler, versionCheck).start();
        } catch (Exception e) {
        }
    }


    /**
     * Inflates the package-links layout and wires up each known package whose short name matches a
     * view id; packages with no matching view are skipped. The entry for the running package is
     * shown bold. Clicks go to the text view's parent, which is made clickable and given an
     * AppSwitchListener for that package.
     */
    public final LinearLayout buildPackageLinks() {
        LinearLayout themeLayout = (LinearLayout)LayoutInflater.from(activity).inflate(LayoutIds.packageLinks, null);
    
        if (themeLayout == null) {
            return null;
        }

        String myPackage = activity.getPackageName();
    
        for (String name : knownPackages) {
            // Example: "com.dalbenor.speccy.deluxe" gives "speccy", and "com.dalbenor.mg" gives
            // "mg".
            String shortName = name.replaceAll("\\.deluxe$", "").replaceAll(".*\\.", "");

            TextView view = (TextView)themeLayout.findViewById(activity.getResources().getIdentifier(shortName, "id", myPackage));
            
            if (view != null) {
                // Indicate currently executing package.

                if (myPackage.equals(name)) {
                    view.setTypeface(Typeface.DEFAULT_BOLD);
                }
                
                View parent = (View)view.getParent();
                parent.setOnClickListener(new AppSwitchListener(this, name));
                parent.setClickable(true);
            }
        }
        
        return themeLayout;
    }

}
