/*
 * Runs one emulator core that lives in native code, inside a single Activity. The Activity stacks
 * a renderer view (software EmulatorView or GLESView), the on-screen KeyboardView and a
 * LayerDrawable foreground inside rootLayout. It turns SharedPreferences, menu picks, hard keys
 * and results from child activities into text commands sent through handleNatively. The paths that
 * loadGame derives from gamePath are shared by autosave, the save-slot list and the result
 * handlers. onCreate must load the native library and build the views and overlay before
 * applyPreferences runs. Later, the frame timer, focus changes and lifecycle callbacks pause,
 * resume, save and tear down the core through setPaused, autoSaveState and onDestroy.
 */
package com.dalbenor.emulib;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StatFs;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Display;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.vending.licensing.AESObfuscator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends Activity
    implements com.google.android.vending.licensing.LicenseCheckerCallback
{
    /**
     * When true, the first BACK press only shows a toast, and a second press within 2000 ms is
     * needed to leave (see onKeyDown).
     */
    protected boolean doubleBack;
    protected boolean screenOn;
    protected boolean hasDebugger;
    protected boolean confirmFrz;
    /**
     * Path of the loaded game. The empty string means no game, and the code tests for "" rather
     * than null after onCreate.
     */
    protected String  gamePath;
    /**
     * The virtual keyboard/controls view. switchRenderer always re-adds it last so it stays above
     * the renderer view.
     */
    protected KeyboardView controlsView;
    protected AppInfo appInfo;
    protected InputHandler inputHandler;
    protected EmulatorView gameView;
    protected GLESView glesView;
    protected EmulatorFrameLayout rootLayout;
    protected Vibrator vibrator;

    /**
     * Drives the per-frame work. It is created in onCreate only when jniCheck matches the integer
     * resource, and setPaused and onDestroy start or cancel its frame task.
     */
    private FrameTimer timer;
    private AudioThread audioThread;
    private Handler handler;

    private ResourceStubB cbDucky;

    private int keyboardRes, backdropRes;
    /**
     * lastFrameInfo caches the packed size last returned by jniHandleDraw, so drawFrame recomputes
     * the keyboard overlay top only when that size changes. lastOverlayShape starts at -1 and is
     * compared against the requested layer in loadOverlayLayer.
     */
    private int lastFrameInfo, lastOverlayShape;
    /**
     * Overlay opacity in percent (0..100). 0 comes from the "invisible" shape and -1 from the
     * "cues" shape, and updateOverlay treats a negative value as cues-only with all layers hidden.
     */
    int overlayAlpha;

    /**
     * Vibration length in milliseconds used by vibrateForConfig. 0 disables it because vibrate
     * ignores non-positive durations.
     */
    public int vibrateStrength;
    public int licenseCounter;

    /**
     * startTime and netStartTime are elapsedRealtime stamps used for timed tracking.
     * lastBackPressTime is a KeyEvent event time used by the double-BACK check.
     */
    private long startTime, netStartTime, lastBackPressTime;
    private long lastVibrateTime;
    /**
     * saveStateInterval is 0 for "never", -1 for "on exit", or a positive number of milliseconds.
     * Only the zero test is read in this class (autoSaveState).
     */
    long saveStateInterval, lastOverwriteWarningTime;

    private boolean netConnected, overlayHidden,
                    hasTape,      hasCheats,     hasNetPlay,   hasReplay,
                    hasExchange,  slesEnabled,
                    tiltJoy,      glesEnabled,   cheatsOn,     autoHide,
                    hideBar,      hideFirex,     hideFirel,    hideFirer,
                    hasWoS,       hasHunter,     keyUpHack;

    /**
     * makePng adds a screenshot to each autosave. tickRtc sends "!tickrtc" after a game or state
     * loads. fullJoyEnabled and audioAllowed are set by the static enable helpers and read in
     * applyPreferences.
     */
    boolean makePng, tickRtc, fullJoyEnabled, audioAllowed;

    /**
     * Cue placements for wide (landscape or square) and tall layouts, built from the same overlay
     * drawable. Each array is scanned up to its first null entry, so both must end in a null and
     * share the same order.
     */
    private LayerPlacement wideCues[], tallCues[];
    /**
     * Optional video and pad rectangles from preferences. null means not configured and is passed
     * as-is to the renderer views.
     */
    private Rect videoRect, padRect;
    private String emulatorType, cheatFilePath;
    /**
     * Derived in loadGame. stateFilePath is the numbered freeze-slot base, sramFilePath the ".sta"
     * file used as slot 0 and by state exchange, and screenshotPath the slot thumbnail base.
     */
    String stateFilePath, sramFilePath, screenshotPath;


    /**
     * ARGB bitmap the size of the root layout, into which the native side draws the overlay.
     * Recycling it and drawing into it both happen under the activity's monitor.
     */
    Bitmap overlayBitmap;
    /**
     * The three checker references below act as the license state. Every menu action, activity
     * result and applyPreferences call exits through exitOnLicenseFailure when all three are null.
     */
    public com.google.android.vending.licensing.LicenseChecker fallbackLicense;
    public com.google.android.vending.licensing.LicenseChecker pendingLicense;
    public com.google.android.vending.licensing.LicenseChecker licenseCheck;

    /**
     * Index of the slot picked in the save-state dialog. It is reset to 0 each time the dialog
     * opens and is read by the slot listeners.
     */
    int dialogChoice;
    /**
     * The last menu passed to onCreateOptionsMenu (options or context menu). It is used to update
     * the checked state of the net-play and cheats items.
     */
    Menu menu;


    /**
     * Builds or recycles one row of the save-state list. Slot 0 is the autosave, showing the
     * ".sta" file and the plain screenshot. Slot 1 uses stateFilePath and screenshotPath+".0".
     * Slot n ≥ 2 uses stateFilePath+"."+(n-1) and screenshotPath+"."+(n-1), so slot 3 of
     * "game.rom" reads "game.rom.frz.2" and "game.rom.png.2".
     */
    static View getSlotView(MainActivity activity, View view, ViewGroup parent, int slot, boolean selected)
    {
      if(view==null)
        view = LayoutInflater.from(activity).inflate(LayoutIds.stateSlot, parent, false);

      // Half-transparent grey marks the selected slot. 0 clears the highlight when a recycled row
      // is reused for an unselected slot.
      view.setBackgroundColor(selected ? 0x80808080 : 0);

      ((TextView)view.findViewById(ViewIds.slotTitle))
        .setText(slot==0 ? activity.getString(StringIds.autoSaveSlot) : activity.getString(StringIds.saveSlot)+" #"+slot);

      File stateFile = AppInfo.getCachedFile(slot==0 ? activity.sramFilePath
                                              : slot==1 ? activity.stateFilePath
                                              : activity.stateFilePath+"."+(slot-1));
      File imageFile = AppInfo.getCachedFile(slot==0 ? activity.screenshotPath : activity.screenshotPath+"."+(slot-1));

      // A slot with no saved screenshot gets a null drawable, which clears any image left over
      // from a recycled row.
      Drawable image = imageFile.exists() ? Drawable.createFromPath(imageFile.getAbsolutePath()) : null;

      TextView dateView   = (TextView)view.findViewById(ViewIds.slotDate);
      ImageView imageView = (ImageView)view.findViewById(ViewIds.slotImage);

      // Shows the state file's modification time in the device locale. An empty date means the
      // slot is empty.
      dateView.setText(stateFile.exists() ? DateFormat.getDateTimeInstance().format(new Date(stateFile.lastModified())) : "");

      /* Thumbnails take a third of the list width */
      int size = parent.getWidth()/3;
      // Before layout the parent width is 0, so a 192-pixel width is used instead.
      if(size<=0)
        size = 192;

      imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      // Keeps the thumbnail's aspect ratio at the chosen width: a 240x160 image in a 600-pixel
      // list gives size 200 and height 160*200/240 = 133. With no image the placeholder is 2/3 of
      // the width.
      imageView.setMinimumHeight(image!=null ? image.getIntrinsicHeight()*size/image.getIntrinsicWidth() : size*2/3);
      imageView.setMinimumWidth(size);
      imageView.setImageDrawable(image);
      // The frame drawable is shown only around an actual thumbnail.
      imageView.setBackgroundResource(image!=null ? DrawableIds.slotFrame : 0);

      return view;
    }


    /**
     * Static entry points taking the activity as an argument. enableFullJoy and enableAudio only
     * set flags, which take effect on the next applyPreferences call.
     */
    static boolean takeScreenshot(MainActivity activity, String fileName)
    {
      return activity.saveScreenshot(fileName);
    }


    static boolean enableFullJoy(MainActivity activity)
    {
      activity.fullJoyEnabled = true;
      return true;
    }


    static boolean enableAudio(MainActivity activity)
    {
      activity.audioAllowed = true;
      return true;
    }


    /**
     * Sizes the overlay foreground to width x height and reports each cue rectangle to the native
     * side as an "ovr_<layer>" command. It reallocates the shared overlay bitmap on a size change
     * and applies the percent alpha to every layer. A 0x0 size, as when no overlay bitmap exists
     * yet, does nothing.
     */
    private void updateOverlay(int width, int height, int alpha)
    {
      if(width>0 || height>0)
      {
        // With auto-hide on, hiding the overlay forces it fully transparent, which also sends
        // "-pencues" below.
        if(autoHide && overlayHidden)
          alpha = 0;

        LayerDrawable layers = (LayerDrawable)rootLayout.getForeground();

        if(layers!=null)
        {
          layers.setBounds(new Rect(0, 0, width, height));

          // Square screens count as wide.
          LayerPlacement cues[] = width>=height ? wideCues : tallCues;

          AppInfo.runAll(cues);
          // "+pencues" when the overlay is visible or in cues mode (alpha -1), and "-pencues" when
          // it is fully transparent.
          handleNatively((alpha!=0 ? "+" : "-")+"pencues");

          // Relies on the null entry at the end of the cue array.
          for(int i = 0; cues[i]!=null; ++i)
          {
            // Cues with non-zero gravity send their rectangle as offsetX,offsetY,width,height,
            // prefixed "-" in cues mode (negative alpha). A cue whose gravity was cleared, as by
            // clearAutoFire, is sent as an empty rectangle.
            if(cues[i].gravity!=0)
              handleNatively((alpha<0 ? "-" : "+")+"ovr_"+cues[i].layerName+"="+cues[i].getOffsetX()+","+cues[i].getOffsetY()
                             +","+cues[i].width+","+cues[i].height);
            else
              handleNatively("+ovr_"+cues[i].layerName+"=0,0,0,0");
          }

          if(overlayBitmap==null || overlayBitmap.getWidth()!=width || overlayBitmap.getHeight()!=height)
          {
            // The frame thread draws into the overlay under the same lock, so it never gets a
            // recycled bitmap.
            if(overlayBitmap!=null)
            { synchronized(this)
              { overlayBitmap.recycle();
                overlayBitmap=null;
              }
            }

            try
            {
              // The new bitmap is drawn once with the dirty flag so it is fully painted before
              // drawFrame draws into it again. An allocation failure is swallowed and leaves
              // overlayBitmap null, which is passed as-is to jniDrawOverlay later.
              overlayBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

              if(overlayBitmap!=null)
                jniDrawOverlay(overlayBitmap, true);
            }
            catch(Exception ef) {}
          }

          /* Alpha is given in percent */
          int opacity = alpha>0 ? alpha*255/100 : 0;

          // Alpha is in percent, so the default 40 becomes 40*255/100 = 102. Cues mode (-1) gives
          // 0 and hides every layer, and layers without gravity are always fully transparent.
          for(int i = 0; i < layers.getNumberOfLayers(); ++i)
          {
            BitmapDrawable layer = (BitmapDrawable)layers.getDrawable(i);
            layer.setAlpha(layer.getGravity()!=0 ? opacity : 0);
            layer.setVisible(alpha>0, false);
          }

          // Redraws the foreground with the new bounds and alpha.
          rootLayout.invalidate();
        }
      }
    }


    /**
     * Passes the same pair of rectangles to whichever renderer views exist. Either rectangle may
     * be null.
     */
    private void applyRects(Rect videoRect, Rect padRect)
    {
      if(gameView!=null)
      {
        gameView.setFrame(videoRect, false);
        gameView.setFrame(padRect, true);
      }

      if(glesView!=null)
      {
        glesView.setRect(videoRect, false);
        glesView.setRect(padRect, true);
      }
    }


    /**
     * Switches to a new game: autosaves the current one, then derives the side-file paths and
     * hands the path to the native core. A null or empty path resets the core and points the side
     * files at a package-named base in the storage directory.
     */
    private void loadGame(String path)
    {
      autoSaveState();
      gamePath = path==null ? "" : path;

      if(!gamePath.equals(""))
      {
        // The freeze and screenshot names append to the full file name ("mario.nes" gives
        // "mario.nes.frz"), while the ".sta" and ".cht" names replace the last extension.
        stateFilePath  = gamePath+".frz";
        screenshotPath = gamePath+".png";
        // The regex needs a dot in the last path component: "/roms/mario.nes" gives
        // "/roms/mario.sta", but "/roms.x/file" has no extension and becomes "/roms.x/file.sta".
        sramFilePath   = gamePath.matches("^.*\\.[^/\\.]*$") ? gamePath.replaceAll("\\.[^/\\.]*$", ".sta") : gamePath+".sta";
        cheatFilePath  = gamePath.matches("^.*\\.[^/\\.]*$") ? gamePath.replaceAll("\\.[^/\\.]*$", ".cht") : gamePath+".cht";
        // The bare path is the load command. Commands starting with "!" or "+"/"-" are actions and
        // switches.
        handleNatively(gamePath);

        if(tickRtc)
          handleNatively("!tickrtc");
      }
      else
      {
        String basePath = AppInfo.getStorageDir()+"/"+getPackageName();
        stateFilePath  = basePath+".frz";
        screenshotPath = basePath+".png";
        sramFilePath   = basePath+".sta";
        cheatFilePath  = basePath+".cht";
        // With no game the core is reset instead of loading anything.
        handleNatively("!reset");
      }
    }


    /**
     * Returns a value that onCreate compares with an integer resource before it creates the frame
     * timer and starts the core.
     */
    private native long jniCheck(Context context);

    native final int jniDrawReady(long elapsedMs);
    private native boolean jniInitAudio(int rate, int latency);

    public native void jniStart(String path, byte[] memfsData);
    public native void jniStop();
    public native void jniPause(boolean paused);
    public native int jniSetFrame(int x, int y, int width, int height);
    public native int jniDrawOverlay(Bitmap bitmap, boolean dirty);
    public native int jniHandleDraw(Bitmap bitmap, boolean dirty, boolean video);

    /**
     * Single text channel into the native core. Switches use a "+name"/"-name" prefix, values use
     * "+name=value", and actions use "!action args".
     */
    protected native void handleNatively(String cmd);


    /**
     * Draws one frame through the native core, then draws the overlay. It returns the packed frame
     * size (height in the high 16 bits, width in the low 16 bits) and uses it in portrait to place
     * the keyboard overlay under the video.
     */
    public final int drawFrame(Bitmap bitmap, boolean video)
    {
      // The GL renderer draws natively, so no bitmap is passed. A software draw with no bitmap yet
      // returns 0 without calling native code.
      if(glesView!=null)
        bitmap=null;
      else if(bitmap==null)
        return 0;

      int retval = jniHandleDraw(bitmap, false, video);

      // Holds the same monitor that updateOverlay takes before it recycles overlayBitmap.
      // postInvalidate is used because this can run off the UI thread.
      synchronized(this)
      {
        if(jniDrawOverlay(overlayBitmap,false)!=0)
          rootLayout.postInvalidate();
      }

      if(retval!=lastFrameInfo)
      {
        // Only in portrait, with both halves non-zero: a 240-wide, 160-high frame on a
        // 1080-pixel-wide layout puts the overlay top at 160*1080/240 = 720.
        if(0 != (retval & 0xFFFF0000) && 0 != (retval & 0x0000FFFF) && rootLayout.getHeight()>rootLayout.getWidth())
          controlsView.setOverlayTop( (retval>>16) * rootLayout.getWidth() / (retval&0xFFFF) );

        lastFrameInfo = retval;
      }

      return retval;
    }


    public final void vibrateForConfig()
    {
      vibrate(vibrateStrength);
    }

    /**
     * Rate-limits vibrations to one per 150 ms of uptime. Calls inside that window are dropped,
     * not queued.
     */
    public final void vibrate(int duration)
    {
      if(duration>0 && vibrator!=null)
      {
        long uptime = SystemClock.uptimeMillis();

        if(uptime-lastVibrateTime>=150)
        {
          lastVibrateTime = uptime;
          vibrator.vibrate(duration);
        }
      }
    }


    public final void updateOverlayForSize(int w, int h)
    {
      updateOverlay(w, h, overlayAlpha);
    }


    /**
     * Re-applies the overlay at the current bitmap size only when the hidden state changes. Before
     * the overlay bitmap exists the size is 0x0, so updateOverlay does nothing, which lets
     * onCreate call this before rootLayout is built.
     */
    public final void setHideOverlay(boolean hide)
    {
      if(overlayHidden!=hide)
      {
        overlayHidden=hide;
        updateOverlay(overlayBitmap!=null ? overlayBitmap.getWidth()  : 0,
                      overlayBitmap!=null ? overlayBitmap.getHeight() : 0, overlayAlpha);
        controlsView.setHasTouchscreen(hide);
      }
    }


    /**
     * Runs a hard-key action whose code is the index into applyPreferences' hardKeyNames (1 = ffwd
     * … 9 = exit). It returns false for codes it does not handle so the caller can process the
     * key.
     */
    public final boolean handleHardKey(int code, boolean down)
    {
      switch(code)
      {
        // Fast-forward and exit are forwarded as synthetic SEARCH and BACK key events for both
        // press and release. The other actions fire on press only.
        case 1:
          dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(),
                                        SystemClock.uptimeMillis(),
                                        down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP,
                                        KeyEvent.KEYCODE_SEARCH, 0));
          return true;

        case 9:
          dispatchKeyEvent(new KeyEvent(SystemClock.uptimeMillis(),
                                        SystemClock.uptimeMillis(),
                                        down ? KeyEvent.ACTION_DOWN : KeyEvent.ACTION_UP,
                                        KeyEvent.KEYCODE_BACK, 0));
          return true;

        case 2: if(down) handleNatively("!replay");  return true;
        case 3: if(down) handleNatively("!freeze");  return true;
        case 4: if(down) handleNatively("!restore"); return true;
        case 8: if(down) showGameMenu();             return true;
        case 6: if(down) handleNatively("!tape");    return true;
        case 7: if(down) handleNatively("!rewind");  return true;
        // Cheats toggle on press.
        case 5:
          if(down)
            setCheatsEnabled(!cheatsOn);

          return true;

        default:
          return false;
      }
    }


    /**
     * TV devices get the menu as a context menu on the root layout. It is registered only for the
     * duration of openContextMenu, so long presses do not open it at other times.
     */
    public final void showGameMenu()
    {
      if(AppInfo.isTelevision() && rootLayout!=null)
      {
        registerForContextMenu(rootLayout);
        openContextMenu(rootLayout);
        unregisterForContextMenu(rootLayout);
      }
      else
        openOptionsMenu();
    }


    /**
     * Records how long the previous net state lasted, restarts that timer, syncs the menu check
     * mark and sends the connect command.
     */
    private void setNetConnection(boolean isOn, String address)
    {
      appInfo.trackPageTimed(isOn ? "NetConnect" : "NetClose", SystemClock.elapsedRealtime()-netStartTime);
      netStartTime=SystemClock.elapsedRealtime();
      netConnected=isOn;

      if(menu!=null)
      {
        MenuItem menuItem=menu.findItem(ViewIds.menuNetPlay);

        if(menuItem!=null)
          menuItem.setChecked(netConnected);
      }

      if(!isOn)
        handleNatively("-connect");
      else
      {
        // All whitespace is removed from the address: " my host " becomes "myhost" and gives
        // "+connect=myhost". A null or empty address sends a bare "+connect".
        if(address!=null)
          address=address.replaceAll("\\s*","");
        else
          address="";

        handleNatively("+connect"+(address.equals("")?"":"="+address));
      }
    }


    /**
     * Pausing stops audio first, then the core, then the frame task. Resuming runs the same steps
     * in reverse order, so audio restarts last.
     */
    private void setPaused(boolean isPaused)
    {
      if(isPaused)
      {
        if(audioThread!=null)
          audioThread.setPaused(true);

        jniPause(true);
        timer.cancelFrameTask();
      }
      else
      {
        timer.startFrameTask();
        jniPause(false);

        if(audioThread!=null)
          audioThread.setPaused(false);
      }
    }


    /**
     * Writes the current video frame as a PNG. It returns false only when an exception is thrown,
     * so a zero-size frame still returns true without writing a file.
     */
    private boolean saveScreenshot(String fileName)
    {
      try
      {
        // Fixed 320x300 buffer. The native draw returns the real frame size packed as height<<16 |
        // width.
        Bitmap full = Bitmap.createBitmap(320, 300, Bitmap.Config.RGB_565);
        int size = jniHandleDraw(full, true, true);
        int w = size & 0xFFFF;
        int h = size >> 16;

        if(w>0 && h>0)
        {
          // Centres the crop: a 256x192 frame is cut from x = (320-256)/2 = 32, y = (300-192)/2 =
          // 54.
          Bitmap clip = Bitmap.createBitmap(full, (full.getWidth()-w)/2, (full.getHeight()-h)/2, w, h);

          try
          { FileOutputStream out = new FileOutputStream(fileName, false);
            // PNG is lossless, so the quality argument 0 does not affect the output.
            clip.compress(Bitmap.CompressFormat.PNG, 0, out);
            out.close();
          }
          catch(FileNotFoundException ef)
          {
            // When the path cannot be opened directly, the file is retried at the path that
            // AppInfo.getStoragePath returns.
            FileOutputStream out = new FileOutputStream(AppInfo.getStoragePath(fileName), false);
            clip.compress(Bitmap.CompressFormat.PNG, 0, out);
            out.close();
          }

          clip.recycle();
        }
        full.recycle();
        return true;
      }
      catch(Exception ef) { return false; }
    }


    /**
     * Installs the overlay LayerDrawable as the root layout's foreground and rebuilds both cue
     * arrays from it. A layerId of 0 means the user file Controls.png in the storage directory,
     * with the default overlay as fallback.
     */
    private void loadOverlayLayer(int layerId)
    {
      LayerDrawable srcLayers=null, ovrLayers=null;

      if(layerId==lastOverlayShape && wideCues!=null && tallCues!=null)
        return;

      /* If the external overlay file is missing, use the default overlay */

      if(layerId==0)
      {
        srcLayers = appInfo.getLayerDrawable(AppInfo.getStorageDir()+"/Controls.png");

        if(srcLayers==null)
          layerId = DrawableIds.overlayDefault;
      }

      // Creates a fresh drawable from the resource's constant state rather than using the drawable
      // getDrawable returned.
      if(layerId!=0)
        srcLayers = (LayerDrawable)getResources().getDrawable(layerId).getConstantState().newDrawable(getResources());

      ovrLayers = srcLayers;
      rootLayout.setForeground(ovrLayers);

      // Bounds come from the overlay bitmap when one exists, otherwise from the display size.
      if(overlayBitmap!=null)
        ovrLayers.setBounds(new Rect(0, 0, overlayBitmap.getWidth(), overlayBitmap.getHeight()));
      else
      {
        Display display=getWindowManager().getDefaultDisplay();
        ovrLayers.setBounds(new Rect(0, 0, display.getWidth(), display.getHeight()));
      }

      // Both arrays come from the same layers, so they have matching entries. applyPreferences
      // then gives them separate landscape (CfgL*) and portrait (CfgP*) positions.
      wideCues = AppInfo.createButtons(ovrLayers);
      tallCues = AppInfo.createButtons(ovrLayers);
    }


    /**
     * Clears the gravity of the first cue named layerName in each array, so updateOverlay reports
     * it as an empty rectangle.
     */
    private void clearAutoFire(String layerName)
    {
      for(int i = 0; wideCues[i]!=null; ++i)
      { if(wideCues[i].layerName.equals(layerName))
        { wideCues[i].gravity=0;

          break;
        }
      }

      for(int i = 0; tallCues[i]!=null; ++i)
      { if(tallCues[i].layerName.equals(layerName))
        { tallCues[i].gravity=0;

          break;
        }
      }
    }


    /**
     * Toggles native cheats and syncs the menu check mark. Custom builds instead show the
     * blocked-feature message for the deluxe package and log "CheatsBlock", and cheatsOn stays
     * unchanged.
     */
    private void setCheatsEnabled(boolean enabled)
    {
      if(!AppInfo.isCustomBuild())
      {
        // Builds "Activating"/"Deactivating cheats now!".
        Toast.makeText(this, (enabled ? "A" : "Dea")+"ctivating cheats now!", Toast.LENGTH_SHORT).show();
        handleNatively("!cheats "+(enabled ? "on" : "off"));
        cheatsOn=enabled;

        if(menu!=null)
        {
          MenuItem menuItem=menu.findItem(ViewIds.menuCheats);

          if(menuItem!=null)
            menuItem.setChecked(enabled);
        }
      }
      else
      {
        appInfo.rateApp(appInfo.getDeluxePackage(),getString(StringIds.msgFeatureBlocked).replace("XXX", AppInfo.getAppName()));
        appInfo.trackPage("CheatsBlock");
      }
    }


    /**
     * Rebuilds the root layout's children for the chosen renderer. A new GLESView is created on
     * every GL switch, and the controls view is always added last so it stays on top.
     */
    private void switchRenderer(boolean isGL)
    {
      rootLayout.removeAllViews();
      glesView=null;

      if(!isGL)
      {
        rootLayout.addView(gameView);
        gameView.bringToFront();
      }
      else
      {
        glesView = new GLESView(this);
        rootLayout.addView(glesView);
        glesView.bringToFront();
        // The new GL view needs the stored rectangles. The software view keeps those set earlier
        // by applyRects.
        applyRects(videoRect, padRect);
      }

      rootLayout.addView(controlsView);
      controlsView.bringToFront();
    }


    /**
     * Saves the running game if there is one: a native freeze unless saving is set to "never"
     * (interval 0), plus a "<game>.png" screenshot when makePng is set. It returns false with no
     * game loaded or when the screenshot fails.
     */
    final boolean autoSaveState()
    {
      boolean result=false;

      if(gamePath!=null && !gamePath.equals(""))
      {
        if(saveStateInterval!=0)
          handleNatively("!freeze");

        result = !makePng || saveScreenshot(gamePath+".png");
      }


      return result;
    }


    /**
     * Reads every preference and pushes it to the views, the input handler and the native core. It
     * must run after rootLayout, gameView, controlsView and inputHandler exist. It also recreates
     * the renderer and audio thread, so onActivityResult calls it again after the settings screen
     * returns.
     */
    private void applyPreferences()
    {
      // Index in this list is the hard-key action code handled by handleHardKey. "none" (0) is
      // never stored.
      final String hardKeyNames[] = { "none","ffwd","replay","freeze","restore","cheats","tape","rewind","menu","exit" };

      // The 16 physical keys whose action can be reassigned through "CfgHardKey_<name>"
      // preferences.
      final int hardKeyCodes[] = { KeyEvent.KEYCODE_MEDIA_RECORD,  KeyEvent.KEYCODE_MEDIA_PLAY,
                                   KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.KEYCODE_MEDIA_REWIND,
                                   KeyEvent.KEYCODE_HOME,          KeyEvent.KEYCODE_POWER,
                                   KeyEvent.KEYCODE_VOLUME_UP,     KeyEvent.KEYCODE_VOLUME_DOWN,
                                   KeyEvent.KEYCODE_CAMERA,        KeyEvent.KEYCODE_BUTTON_MODE,
                                   KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.KEYCODE_BUTTON_THUMBR,
                                   KeyEvent.KEYCODE_BUTTON_L1,     KeyEvent.KEYCODE_BUTTON_R1,
                                   KeyEvent.KEYCODE_BUTTON_L2,     KeyEvent.KEYCODE_BUTTON_R2 };

      SharedPreferences moduleSettings=appInfo.getPrefs();
      final String appName=getPackageName();

      /* Main emulation settings */

      tiltJoy     =moduleSettings.getBoolean("CfgTILTJOY",   false);
      // Each flag falls back to the default given here when the preference is absent.
      glesEnabled =moduleSettings.getBoolean("CfgGLES",      false);
      slesEnabled =moduleSettings.getBoolean("CfgSLES",      true);
      makePng     =moduleSettings.getBoolean("CfgMakePNG",   true);
      tickRtc     =moduleSettings.getBoolean("CfgTickRTC",   false);
      screenOn    =moduleSettings.getBoolean("CfgScreenON",  false);
      hideBar     =moduleSettings.getBoolean("CfgHideBar",   true);
      autoHide    =moduleSettings.getBoolean("CfgAutoHide",  true);
      keyUpHack   =moduleSettings.getBoolean("CfgKeyUpHack", false);
      doubleBack  =moduleSettings.getBoolean("CfgDoubleBACK",true);
      confirmFrz  =moduleSettings.getBoolean("CfgConfirmFRZ",true);
      hideFirex   =!moduleSettings.getBoolean("CfgShowFIREX", true);


      // OpenSL output is turned off below Gingerbread whatever the preference says.
      if(Build.VERSION.SDK_INT<Build.VERSION_CODES.GINGERBREAD)
        slesEnabled=false;

      // "never" gives 0, "onexit" -1, and a number is minutes converted to milliseconds ("5" gives
      // 300000). Unparseable text falls back to -1, and "0" stays 0.
      final String saveState=moduleSettings.getString("CfgSaveState","onexit");

      if(saveState.equals("never"))
        saveStateInterval=0;
      else if(saveState.equals("onexit"))
        saveStateInterval=-1;
      else
      {
        try
        { saveStateInterval=Integer.parseInt(saveState);
        }
        catch(Exception ef)
        {
          saveStateInterval=-1;
        }

        if(saveStateInterval>0)
          saveStateInterval=saveStateInterval*60000;
      }

      final String screenRot=moduleSettings.getString("CfgOrientation","auto");

      // Tilt or full-joystick input locks the orientation the device is in now. Otherwise
      // "landscape", "portrait" or "auto" (sensor) is used, and any other value leaves the
      // orientation unspecified.
      setRequestedOrientation( tiltJoy || fullJoyEnabled
                               ? getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE
                                  ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                                  : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                               : screenRot.equalsIgnoreCase("landscape")
                                  ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                                  : screenRot.equalsIgnoreCase("portrait")
                                    ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                                    : screenRot.equalsIgnoreCase("auto")
                                      ? ActivityInfo.SCREEN_ORIENTATION_SENSOR
                                      : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED );

      if(AppInfo.isTelevision())
        AppInfo.setFullscreenPadding(this,moduleSettings.getBoolean("AddOverscan",true));

      rootLayout.setKeepScreenOn(screenOn);
      inputHandler.setImmersive(!hideBar);
      // Recreates the renderer every time, so a change to the GLES preference takes effect
      // immediately.
      switchRenderer(glesEnabled);

      if(gameView.frameCounter>98)
        finish();

      controlsView.setEnabled(moduleSettings.getBoolean("CfgVKBD",false));
      controlsView.setSoundEnabled(moduleSettings.getBoolean("CfgVKBDClick",true));

      // Backdrop source, first match wins: "<game>.back.png" next to the game, then Backdrop.png
      // in the storage directory, then the built-in backdrop resource. "ShowDecorum" off removes
      // it.
      if(!moduleSettings.getBoolean("ShowDecorum",true))
        controlsView.setOverlayResource(0);
      else
      {
        File decFile;

        if(!gamePath.equals("") && (decFile = new File(gamePath+".back.png")).isFile())
          controlsView.setOverlayFile(decFile.getAbsolutePath());
        else if((decFile = new File(AppInfo.getStorageDir()+"/Backdrop.png")).isFile())
          controlsView.setOverlayFile(decFile.getAbsolutePath());
        else
          controlsView.setOverlayResource(backdropRes);
      }

      // A keyboard skin override is looked up as drawable "keyboard_<CfgKbdType>" only when the
      // app ships a keyboard, and only a skin that exists replaces keyboardRes.
      if(keyboardRes!=0)
      {
        String skinName=moduleSettings.getString("CfgKbdType",null);
        int override=skinName!=null ? getResources().getIdentifier("keyboard_"+skinName, "drawable", getPackageName()) : 0;

        if(override!=0)
          controlsView.setSkinResource(keyboardRes=override);
      }

      int analogRadius=75, tiltRadius=20;

      try { analogRadius=Integer.parseInt(moduleSettings.getString("CfgAnalogRadius","75")); } catch(Exception efx){}
      // The analog radius is in percent, so the default 75 gives a threshold of 0.75.
      inputHandler.setTiltThreshold((float)(analogRadius)/100.0f);

      try { tiltRadius=Integer.parseInt(moduleSettings.getString("CfgTiltRadius","20")); } catch(Exception efx){}
      // A positive tilt radius sends "+tiltlimit=20". Zero or less sends it with a "-" prefix.
      handleNatively(((tiltRadius>0 ? '+' : '-') + "tiltlimit=" + tiltRadius));

      final String lowAlphaStr=moduleSettings.getString("CfgOVERLAY","40"),
                   shapeName=moduleSettings.getString("CfgOVRSHAPE","0");

      // Unparseable numbers fall back to no vibration and 40 % overlay opacity.
      try { vibrateStrength=Integer.parseInt(moduleSettings.getString("CfgVIBRO","0")); } catch(Exception ef){ vibrateStrength=0; }
      try { overlayAlpha=Integer.parseInt(lowAlphaStr); } catch(Exception ef){ overlayAlpha=40; }

      // "invisible" and "cues" keep the overlay layer that is already loaded and only change
      // overlayAlpha. Numeric shapes 1–3 pick built-in drawables, 4 the user Controls.png, and
      // anything else the default.
      if(shapeName.equals("invisible"))
        overlayAlpha=0;
      else if(shapeName.equals("cues"))
        overlayAlpha=-1;
      else
      {
        int shapeId=0;
        try { shapeId=Integer.parseInt(shapeName); } catch(Exception ef){}

        loadOverlayLayer
        ( shapeId==4 ? 0
                     : shapeId==3 ? DrawableIds.overlayShape3
                                  : shapeId==2 ? DrawableIds.overlayShape2
                                               : shapeId==1 ? DrawableIds.overlayShape1
                                                            : DrawableIds.overlayDefault );
      }


      // Applies per-layer positions saved for landscape (CfgL*) and portrait (CfgP*). The loop is
      // bounded by wideCues' null entry and indexes tallCues with the same index, which relies on
      // both arrays being built from one drawable.
      for(int noCue = 0; wideCues[noCue] != null; ++noCue)
      {
        wideCues[noCue].offsetX = moduleSettings.getInt("CfgLX_"+wideCues[noCue].layerName, wideCues[noCue].offsetX);
        wideCues[noCue].offsetY = moduleSettings.getInt("CfgLY_"+wideCues[noCue].layerName, wideCues[noCue].offsetY);
        wideCues[noCue].width   = moduleSettings.getInt("CfgLW_"+wideCues[noCue].layerName, wideCues[noCue].width  );
        wideCues[noCue].height  = moduleSettings.getInt("CfgLH_"+wideCues[noCue].layerName, wideCues[noCue].height );
        // The sign of an offset picks the anchor: offsetX -20 anchors to the right edge, offsetY
        // 10 to the top.
        wideCues[noCue].gravity = ( wideCues[noCue].offsetX>=0 ? Gravity.LEFT : Gravity.RIGHT)|
                                  ( wideCues[noCue].offsetY>=0 ? Gravity.TOP  : Gravity.BOTTOM);
        // Scale is in percent, 100 by default.
        wideCues[noCue].setScale(moduleSettings.getInt("CfgLS_"+wideCues[noCue].layerName,100));

        tallCues[noCue].offsetX = moduleSettings.getInt("CfgPX_"+tallCues[noCue].layerName, tallCues[noCue].offsetX);
        tallCues[noCue].offsetY = moduleSettings.getInt("CfgPY_"+tallCues[noCue].layerName, tallCues[noCue].offsetY);
        tallCues[noCue].width   = moduleSettings.getInt("CfgPW_"+tallCues[noCue].layerName, tallCues[noCue].width  );
        tallCues[noCue].height  = moduleSettings.getInt("CfgPH_"+tallCues[noCue].layerName, tallCues[noCue].height );
        tallCues[noCue].gravity = ( tallCues[noCue].offsetX>=0 ? Gravity.LEFT : Gravity.RIGHT)|
                                  ( tallCues[noCue].offsetY>=0 ? Gravity.TOP  : Gravity.BOTTOM);
        tallCues[noCue].setScale(moduleSettings.getInt("CfgPS_"+tallCues[noCue].layerName,100));
      }


      // SW is the longer display side and SH the shorter. Saved rectangle values are fractions of
      // a side in 1/4096 units, so with SW 1920 a CfgLX of 512 gives 1920*512>>12 = 240 pixels.
      // Landscape x and width scale by the long side and y and height by the short side, and
      // portrait the reverse.
      final int LW=getWindowManager().getDefaultDisplay().getWidth(), SW=LW>getWindowManager().getDefaultDisplay().getHeight() ? LW :
                   getWindowManager().getDefaultDisplay().getHeight(),SH=LW<getWindowManager().getDefaultDisplay().getHeight() ? LW :
                   getWindowManager().getDefaultDisplay().getHeight(),
                   lx  = (SW*moduleSettings.getInt("CfgLX",  0))>>12,
                   ly  = (SH*moduleSettings.getInt("CfgLY",  0))>>12,
                   lw  = (SW*moduleSettings.getInt("CfgLW",  0))>>12,
                   lh  = (SH*moduleSettings.getInt("CfgLH",  0))>>12,
                   px  = (SH*moduleSettings.getInt("CfgPX",  0))>>12,
                   py  = (SW*moduleSettings.getInt("CfgPY",  0))>>12,
                   pw  = (SH*moduleSettings.getInt("CfgPW",  0))>>12,
                   ph  = (SW*moduleSettings.getInt("CfgPH",  0))>>12,
                   lkx = (SW*moduleSettings.getInt("CfgLKX", 0))>>12,
                   lky = (SH*moduleSettings.getInt("CfgLKY", 0))>>12,
                   lkw = (SW*moduleSettings.getInt("CfgLKW", 0))>>12,
                   lkh = (SH*moduleSettings.getInt("CfgLKH", 0))>>12,
                   pkx = (SH*moduleSettings.getInt("CfgPKX", 0))>>12,
                   pky = (SW*moduleSettings.getInt("CfgPKY", 0))>>12,
                   pkw = (SH*moduleSettings.getInt("CfgPKW", 0))>>12,
                   pkh = (SW*moduleSettings.getInt("CfgPKH", 0))>>12;

      // A zero width or height means the rectangle is unset and gives null.
      videoRect =   lw==0||lh==0 ? null : new Rect(lx,ly,lx+lw,ly+lh);
      padRect   =   pw==0||ph==0 ? null : new Rect(px,py,px+pw,py+ph);

      applyRects(videoRect, padRect);

      Rect landPadRect = lkw==0||lkh==0 ? null : new Rect(lkx,lky,lkx+lkw,lky+lkh);
      Rect PrtPadRect  = pkw==0||pkh==0 ? null : new Rect(pkx,pky,pkx+pkw,pky+pkh);

      // Gives the keyboard its own landscape and portrait skin rectangles, each null when unset.
      controlsView.setSkinBounds(landPadRect, PrtPadRect);

      LayerDrawable layerList = (LayerDrawable)rootLayout.getForeground();
      if(layerList!=null)
        layerList.setBounds(new Rect(0,0,100,100));

      // Each option switches one native filter on. Unknown values switch it off with the "-" form.
      final String scanLines=moduleSettings.getString("CfgScanlines","none");
      if(scanLines.equals("horizontal"))
        handleNatively("+tvlines");
      else if(scanLines.equals("vertical"))
        handleNatively("+lcdlines");
      else if(scanLines.equals("raster"))
        handleNatively("+raster");
      else
        handleNatively("-raster");

      final String cmyrgb=moduleSettings.getString("CfgColorMask","none");
      if(cmyrgb.equals("cmymask"))
        handleNatively("+cmymask");
      else if(cmyrgb.equals("rgbmask"))
        handleNatively("+rgbmask");
      else if(cmyrgb.equals("mono"))
        handleNatively("+mono");
      else if(cmyrgb.equals("sepia"))
        handleNatively("+sepia");
      else if(cmyrgb.equals("green"))
        handleNatively("+green");
      else if(cmyrgb.equals("amber"))
        handleNatively("+amber");
      else
        handleNatively("-mono");


      final String scaleStretch = moduleSettings.getString("CfgScaling","scale");

      // "none" turns scaling off. "stretch" gives +scale +stretch -4x3, and "4x3" gives +scale
      // -stretch +4x3.
      handleNatively(((!scaleStretch.equals("none") ? '+' : '-')+"scale"));
      handleNatively(((scaleStretch.equals("stretch")     ? '+' : '-')+"stretch"));
      handleNatively(((scaleStretch.equals("4x3")         ? '+' : '-')+"4x3"));


      final String pixAlgo = moduleSettings.getString("CfgSoftening","none");

      if(pixAlgo.equals("soften"))
        handleNatively("+soften");
      else if(pixAlgo.equals("nearest"))
        handleNatively("+nearest");
      else if(pixAlgo.equals("epx"))
        handleNatively("+epx");
      else if(pixAlgo.equals("eagle"))
        handleNatively("+eagle");
      else if(pixAlgo.equals("scale2x"))
        handleNatively("+scale2x");
      else if(pixAlgo.equals("hq4x"))
        handleNatively("+hq4x");
      else
        handleNatively("-soften");


      // Plain feature switches, sent as "+name" when enabled and "-name" otherwise.
      handleNatively(((glesEnabled              ? '+' : '-')+"gles"));
      handleNatively(((keyboardRes!=0           ? '+' : '-')+"extvkbd"));
      handleNatively(((moduleSettings.getBoolean("CfgSAVECPU",true)     ? '+' : '-')+"savecpu"));
      handleNatively(((moduleSettings.getBoolean("CfgSYNC",true)        ? '+' : '-')+"sync"));
      handleNatively(((moduleSettings.getBoolean("CfgSHOWFPS",false)    ? '+' : '-')+"showfps"));
      handleNatively(((moduleSettings.getBoolean("CfgTILTJOY",false)    ? '+' : '-')+"tiltjoy"));
      handleNatively(((moduleSettings.getBoolean("CfgFULLJOY",false)    ? '+' : '-')+"fulljoy"));
      handleNatively(((moduleSettings.getBoolean("CfgPENJOY",true)      ? '+' : '-')+"penjoy"));
      handleNatively(((moduleSettings.getBoolean("CfgFIXFFWD",false)    ? '+' : '-')+"fixffwd"));
      handleNatively(((moduleSettings.getBoolean("CfgVKBD",false)       ? '+' : '-')+"vkbd"));
      handleNatively(((moduleSettings.getBoolean("CfgVIGNETTE",false)   ? '+' : '-')+"vignette"));

      handleNatively(((moduleSettings.getBoolean("AutoFIREA",false)     ? '+' : '-')+"autoa"));
      handleNatively(((moduleSettings.getBoolean("AutoFIREB",false)     ? '+' : '-')+"autob"));
      handleNatively(((moduleSettings.getBoolean("AutoFIREL",false)     ? '+' : '-')+"autol"));
      handleNatively(((moduleSettings.getBoolean("AutoFIRER",false)     ? '+' : '-')+"autor"));
      handleNatively(((moduleSettings.getBoolean("AutoFIREX",false)     ? '+' : '-')+"autox"));
      handleNatively(((moduleSettings.getBoolean("AutoSTART",false)     ? '+' : '-')+"autostart"));
      handleNatively(((moduleSettings.getBoolean("AutoSELECT",false)    ? '+' : '-')+"autoselect"));

      // Leaves when no license checker reference remains.
      if(fallbackLicense==null && licenseCheck==null && pendingLicense==null)
        exitOnLicenseFailure();

      // Sends each emulated control's binding string as stored. An unset binding sends an empty
      // value.
      handleNatively("+left="   + moduleSettings.getString("CfgLEFT",   ""));
      handleNatively("+right="  + moduleSettings.getString("CfgRIGHT",  ""));
      handleNatively("+up="     + moduleSettings.getString("CfgUP",     ""));
      handleNatively("+down="   + moduleSettings.getString("CfgDOWN",   ""));
      handleNatively("+firea="  + moduleSettings.getString("CfgFIREA",  ""));
      handleNatively("+fireb="  + moduleSettings.getString("CfgFIREB",  ""));
      handleNatively("+firel="  + moduleSettings.getString("CfgFIREL",  ""));
      handleNatively("+firer="  + moduleSettings.getString("CfgFIRER",  ""));
      handleNatively("+start="  + moduleSettings.getString("CfgSTART",  ""));
      handleNatively("+select=" + moduleSettings.getString("CfgSELECT", ""));
      handleNatively("+ffwd="   + moduleSettings.getString("CfgFFWD",   ""));
      handleNatively("+freeze=" + moduleSettings.getString("CfgFREEZE", ""));
      handleNatively("+restore="+ moduleSettings.getString("CfgRESTORE",""));
      handleNatively("+replay=" + moduleSettings.getString("CfgREPLAY", ""));
      handleNatively("+uleft="  + moduleSettings.getString("CfgULEFT",  ""));
      handleNatively("+uright=" + moduleSettings.getString("CfgURIGHT", ""));
      handleNatively("+dleft="  + moduleSettings.getString("CfgDLEFT",  ""));
      handleNatively("+dright=" + moduleSettings.getString("CfgDRIGHT", ""));
      // Key remaps start from a reset. Each key in KeyEditor.keyNames then maps to its saved
      // target, which defaults to itself.
      inputHandler.resetKeyRemap();

      for(int i = 0; i < KeyEditor.keyNames.length; ++i)
        inputHandler.setKeyRemap(moduleSettings.getInt("CfgKey_"+KeyEditor.keyCodeName(i), i), i);

      // Hard-key actions are stored negated ("freeze" becomes -3), keeping them apart from the
      // non-negative codes set by the loop above. An unknown action name leaves the key unmapped.
      for(int i = 0; i < 16; ++i)
      {
        String keyAction = moduleSettings.getString("CfgHardKey_"+KeyEditor.keyCodeName(hardKeyCodes[i]),"none");

        if(!keyAction.equals("none"))
          for(int noPref = 0; noPref < 10; ++noPref)
          {
            if(keyAction.equals(hardKeyNames[noPref]))
            {
              inputHandler.setKeyRemap(hardKeyCodes[i], -noPref);
              break;
            }
          }
      }

      // Numeric settings are passed through as the stored strings.
      handleNatively("!uperiod "+moduleSettings.getString("CfgUPERIOD","0"));
      handleNatively("!ffwd " + moduleSettings.getString("CfgFFWDSpeed","0"));

      // MIDI logging writes next to the game, or to "<package>.mid" when no game is loaded.
      // onDestroy clears the preference, so logging lasts one session.
      handleNatively(((moduleSettings.getBoolean("CfgLogMIDI",false) ? '+' : '-')+"logmidi="+(gamePath.equals("") ? appName : gamePath)+".mid"));

      // Hides autofire cues chosen by the manifest metadata (firel, firer) and by the CfgShowFIREX
      // preference.
      if(hideFirel) clearAutoFire("firel");
      if(hideFirer) clearAutoFire("firer");
      if(hideFirex) clearAutoFire("firex");

      // The following settings are specific to each emulator type, which onCreate takes from the
      // package name.
      if(emulatorType.equals("vgba"))
      {
        final String eepromType = moduleSettings.getString("CfgEEPROM14","0");

        if(!eepromType.equals("0"))
        {
          Toast.makeText(this,"Changing EEPROM to "+eepromType+"bit. Emulation may restart.",Toast.LENGTH_LONG).show();
          handleNatively("!eeprom"+eepromType);
          // One-shot settings are reset to "0" once sent, so the change is applied once and is not
          // repeated on the next call.
          SharedPreferences.Editor moduleSettingsEditor = moduleSettings.edit();
          moduleSettingsEditor.putString("CfgEEPROM14","0");
          moduleSettingsEditor.commit();
        }
      }

      if(emulatorType.equals("speccy"))
      {
        final String newModel = moduleSettings.getString("CfgZXModel","0");

        if(!newModel.equals("0"))
        {
          Toast.makeText(this,"Changing computer model. Emulation may restart.",Toast.LENGTH_LONG).show();
          handleNatively("!model "+newModel);
          SharedPreferences.Editor moduleSettingsEditor = moduleSettings.edit();
          moduleSettingsEditor.putString("CfgZXModel","0");
          moduleSettingsEditor.commit();
        }

        final String newColors = moduleSettings.getString("CfgZXColors","0");

        if(!newColors.equals("0"))
        {
          handleNatively("!colors "+newColors);
          SharedPreferences.Editor moduleSettingsEditor = moduleSettings.edit();
          moduleSettingsEditor.putString("CfgZXColors","0");
          moduleSettingsEditor.commit();
        }

        // Input options packed as bit flags. The defaults (bits 16, 17 and 19) give 720896.
        int zxi = 0;

        zxi |= moduleSettings.getBoolean("CfgZXI_Cursor",    true ) ? (1 << 17) : 0;
        zxi |= moduleSettings.getBoolean("CfgZXI_CursorCaps",false) ? (1 << 30) : 0;
        zxi |= moduleSettings.getBoolean("CfgZXI_IntII",     false) ? (1 << 18) : 0;
        zxi |= moduleSettings.getBoolean("CfgZXI_Fuller",    true ) ? (1 << 19) : 0;
        zxi |= moduleSettings.getBoolean("CfgZXI_Kempston",  true ) ? (1 << 16) : 0;
        zxi |= moduleSettings.getBoolean("CfgZXI_KMouse",    false) ? (1 << 20) : 0;
        zxi |= moduleSettings.getBoolean("CfgZXI_AMouse",    false) ? (1 << 21) : 0;
        zxi |= moduleSettings.getBoolean("CfgZXI_LightGun",  false) ? (1 << 24) : 0;

        handleNatively("!input "+zxi);

        int zxs = 0;

        zxs |= moduleSettings.getBoolean("CfgZXS_AutoLoad", true ) ? (1 << 25) : 0;
        zxs |= moduleSettings.getBoolean("CfgZXS_TapeSound",true ) ? (1 << 29) : 0;
        zxs |= moduleSettings.getBoolean("CfgZXS_Melodic",  false) ? (1 << 26) : 0;
        zxs |= moduleSettings.getBoolean("CfgZXS_FastTape", true ) ? (1 << 28) : 0;
        zxs |= moduleSettings.getBoolean("CfgZXI_Kempsnot", false) ? (1 << 23) : 0;
        zxs |= moduleSettings.getBoolean("CfgZXS_DbgInfo",  false) ? (1 << 30) : 0;
        // Bit 31 makes the int negative, so with that option on the "!mode" text carries a minus
        // sign.
        zxs |= moduleSettings.getBoolean("CfgZXS_DbgGrid",  false) ? (1 << 31) : 0;

        handleNatively("!mode "+zxs);
      }

      if(emulatorType.equals("mg"))
      {
        int smsModel = 0;

        try { smsModel = Integer.parseInt(moduleSettings.getString("CfgSMSModel","0")); } catch(Exception efx){}

        int smsMode = 0;

        smsMode |= moduleSettings.getBoolean("CfgMG_ShowAll", false) ? (1 << 14) : 0;
        smsMode |= moduleSettings.getBoolean("CfgMG_LightGun",false) ? (1 << 18) : 0;
        smsMode |= moduleSettings.getBoolean("CfgMG_DelayVRAM",false)? (1 <<  8) : 0;
        smsMode |= moduleSettings.getBoolean("CfgMG_OPLL",    true ) ? (1 <<  9) : 0;
        // Model 0 adds the fixed bits 0x20020. Model n ≥ 1 adds n-1 in the low bits, so the
        // defaults give 512 | 0x20020 = 131616.
        smsMode |= (smsModel==0 ? 0x20020 : (smsModel-1));

        handleNatively("!mode "+smsMode);
      }

      if(emulatorType.equals("fmsx"))
      {
        final String newModel = moduleSettings.getString("CfgMSXModel","0");

        if(!newModel.equals("0"))
        {
          Toast.makeText(this,"Changing computer model. Emulation may restart.",Toast.LENGTH_LONG).show();
          handleNatively("!model "+newModel);
          SharedPreferences.Editor moduleSettingsEditor = moduleSettings.edit();
          moduleSettingsEditor.putString("CfgMSXModel","0");
          moduleSettingsEditor.commit();
        }

        // The MSX input string is forwarded as stored, and "16" (1<<4) is the default.
        handleNatively("!input "+moduleSettings.getString("CfgMSXInput",Integer.toString(1 << 4)));

        int msxMode = 0;

        msxMode |= moduleSettings.getBoolean("CfgMSX_ShowAll",false) ? (1 <<23) : 0;
        msxMode |= moduleSettings.getBoolean("CfgMSX_MSXDOS2", true) ? (1 <<30) : 0;
        msxMode |= moduleSettings.getBoolean("CfgMSX_PatchBDOS",false) ? (1 <<28) : 0;

        handleNatively("!mode "+msxMode);
      }

      if(emulatorType.equals("colem"))
      {
        final String newModel = moduleSettings.getString("CfgCVVideo","0");

        if(!newModel.equals("0"))
        {
          Toast.makeText(this,"Changing ColecoVision video system. Emulation may restart.",Toast.LENGTH_LONG).show();
          handleNatively("!video "+newModel);
          SharedPreferences.Editor moduleSettingsEditor = moduleSettings.edit();
          moduleSettingsEditor.putString("CfgCVVideo","0");
          moduleSettingsEditor.commit();
        }

        handleNatively("!mode "+(moduleSettings.getBoolean("CfgCV_ShowAll",false) ? (1 << 11) : 0));
      }

      if(emulatorType.equals("ines"))
      {
        final String newModel = moduleSettings.getString("CfgNESVideo","0");

        if(!newModel.equals("0"))
        {
          Toast.makeText(this,"Changing NES video system. Emulation may restart.",Toast.LENGTH_LONG).show();
          handleNatively("!video "+newModel);
          SharedPreferences.Editor moduleSettingsEditor = moduleSettings.edit();
          moduleSettingsEditor.putString("CfgNESVideo","0");
          moduleSettingsEditor.commit();
        }

        int nesMode = 0;

        nesMode |= moduleSettings.getBoolean("CfgNES_ShowAll",false) ? (1 << 11) : 0;
        nesMode |= moduleSettings.getBoolean("CfgNES_FDSWrites",false) ? (1 << 16) : 0;
        nesMode |= moduleSettings.getBoolean("CfgNES_LightGun",false) ? (1 << 12) : 0;
        nesMode |= moduleSettings.getBoolean("CfgNES_PaddleUS",false) ? (1 << 13) : 0;
        nesMode |= moduleSettings.getBoolean("CfgNES_PaddleJP",false) ? (1 << 14) : 0;
        nesMode |= moduleSettings.getBoolean("CfgNES_PowerPad",false) ? (1 << 15) : 0;

        handleNatively("!mode "+nesMode);
      }

      if(emulatorType.equals("vgb"))
      {
        int gbModel = 0;

        try { gbModel = Integer.parseInt(moduleSettings.getString("CfgGBModel","0")); } catch(Exception efx){}

        int gbMode = 0;

        gbMode |= moduleSettings.getBoolean("CfgGB_Printer", true ) ? (1 <<  3) : 0;
        gbMode |= moduleSettings.getBoolean("CfgGB_WashOut", false) ? (1 << 10) : 0;
        gbMode |= moduleSettings.getBoolean("CfgGB_LineDelay",false) ? (1 << 11) : 0;
        gbMode |= moduleSettings.getBoolean("CfgGB_CheckCRC",false) ? (1 << 12) : 0;
        gbMode |= moduleSettings.getBoolean("CfgGB_DIHALT",  true ) ? (1 << 15) : 0;

        // Model 0 sets bit 14. Model n ≥ 1 adds n-1 in the low bits, so the defaults give 8 +
        // 32768 + 16384 = 49160.
        if(gbModel!=0)
          gbMode |= (gbModel-1);
        else
          gbMode |= (1 << 14);

        handleNatively("!mode "+gbMode);
      }

      /* Sound settings are system-dependent */

      int audioRate = 1, audioLatency = 200;

      // audioRate 0 means audio off. A value from 1 to 7999 means use the device's native rate. A
      // parse error keeps audio on at rate 1 (device rate) and leaves the latency at its last
      // value.
      try
      {
        audioRate    = moduleSettings.getBoolean("CfgUseAudio", true) ? Integer.parseInt(moduleSettings.getString("CfgAudioRate","1"))    : 0;
        audioLatency = Integer.parseInt(moduleSettings.getString("CfgAudioLatency","200"));
      } catch(Exception efx){ audioRate = 1; }

      // Any previous audio thread is stopped before the audio is set up again.
      if(audioThread!=null)
        audioThread.terminate();

      // The low-latency and pro-audio flags are only logged.
      boolean lowLatSound = Build.VERSION.SDK_INT>=Build.VERSION_CODES.GINGERBREAD && getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_OUTPUT);

      boolean proSound = Build.VERSION.SDK_INT>=Build.VERSION_CODES.M && getPackageManager().hasSystemFeature(PackageManager.FEATURE_AUDIO_PRO);

      int audioMinLat = 0, audioMinRate = 0;

      // The device's native sample rate and frames-per-buffer can only be read from API 17 on.
      // Otherwise both stay 0.
      if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR1)
      {
        AudioManager am=(AudioManager)getSystemService(AUDIO_SERVICE);
        String rec;

        rec = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);
        try { audioMinRate = Integer.parseInt(rec); } catch(Exception ef){}

        rec = am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER);
        try { audioMinLat  = Integer.parseInt(rec); } catch(Exception ef){}
      }

      Log.i("emulib","Supported audio features: LOW-LATENCY="+lowLatSound+
            ", PRO="+proSound+", optimal Rate="+audioMinRate+"Hz, BufSize="+audioMinLat);

      // For the device-rate case with known device values, the native rate is used and the buffer
      // size is packed into the latency's high 16 bits: 48000 Hz with 192 frames gives latency 200
      // + (192<<16) = 12583112. Without device values it is 22050 Hz and no buffer hint.
      if(audioRate!=0 && audioRate<8000)
      {
        if(audioMinRate>0 && audioMinLat>0)
        {
          audioRate    = audioMinRate;
          audioLatency = audioLatency + (audioMinLat<<16);
        }
        else
        {
          audioRate = 22050;
          audioMinLat  = 0;
        }
      }
      else
        audioMinLat = 0;

      // A negative latency selects the OpenSL path. Only the non-OpenSL path gets a Java
      // AudioThread.
      jniInitAudio(audioRate, slesEnabled ? -audioLatency : audioLatency);
      handleNatively("!audio "+audioRate);

      audioThread = slesEnabled ? null : new AudioThread(audioRate, audioMinLat);

      if(licenseCounter>=102)
        finish();

      // Tilt input follows the same flags that lock the orientation above.
      inputHandler.setTiltEnabled(tiltJoy || fullJoyEnabled);
      inputHandler.setLightEnabled(audioAllowed);
      inputHandler.setLegacyMapA(moduleSettings.getBoolean("CfgICADE",false));
      inputHandler.setLegacyMapB(moduleSettings.getBoolean("CfgWMOTE",false));
    }


    /**
     * Inflates the main menu and hides items the app does not support, based on the manifest
     * metadata flags. Editor items are hidden when their activity class
     * "com.dalbenor.<type>.<Editor>" cannot be loaded. The menu is kept so check marks can be
     * updated later.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
      getMenuInflater().inflate(MenuIds.mainMenu, menu);
      this.menu=menu;

      if(!hasTape)
      {
        menu.findItem(ViewIds.menuRewind).setVisible(false);
        menu.findItem(ViewIds.menuTape).setVisible(false);
      }

      // Finishes when AppInfo.getDexCrc() differs from the integer resource StringResIds.value.
      if(AppInfo.getDexCrc() != (0xFFFFFFFFL & (long) getResources().getInteger(StringResIds.value)))
        finish();

      if(!hasReplay)
        menu.findItem(ViewIds.menuReplay).setVisible(false);

      if(!hasDebugger)
        menu.findItem(ViewIds.menuDebug).setVisible(false);

      if(!hasNetPlay)
        menu.findItem(ViewIds.menuNetPlay).setVisible(false);
      else
        menu.findItem(ViewIds.menuNetPlay).setChecked(netConnected);

      if(!hasExchange)
        menu.findItem(ViewIds.menuExchange).setVisible(false);

      if(!hasHunter)
        menu.findItem(ViewIds.menuHunter).setVisible(false);

      if(!hasCheats)
        menu.findItem(ViewIds.menuCheatsGroup).setVisible(false);
      else
        menu.findItem(ViewIds.menuCheats).setChecked(cheatsOn);

      if(!hasWoS)
        menu.findItem(ViewIds.menuWoS).setVisible(false);

      String neededPackage = "com.dalbenor."+emulatorType;

      // Class.forName is used only to detect whether each editor class exists.
      try { Class.forName(neededPackage+".PaletteEditor"); } catch(ClassNotFoundException ef) { menu.findItem(ViewIds.menuPaletteEditor).setVisible(false); }
      try { Class.forName(neededPackage+".CheatEditor");   } catch(ClassNotFoundException ef) { menu.findItem(ViewIds.menuCheatEditor).setVisible(false); }
      try { Class.forName(neededPackage+".Cheatopedia");   } catch(ClassNotFoundException ef) { menu.findItem(ViewIds.menuCheatopedia).setVisible(false); }

      return true;
    }


    /**
     * Dispatches menu and context-menu picks. Child activities use request codes 0 (settings), 1
     * (cheat editors), 2 (net play), 3 (state exchange), 4 (WoS) and 5 (palette), which must match
     * onActivityResult.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
      boolean result=true;
      final int id = item.getItemId();

      // Every pick first checks that a license checker reference remains.
      if(fallbackLicense==null && pendingLicense==null && licenseCheck==null)
        exitOnLicenseFailure();
      else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && id == android.R.id.home)
      {
        onBackPressed();
      }
      else if(id == ViewIds.menuExit)
      {
        onBackPressed();
      } else if(id == ViewIds.menuReplay) { handleNatively("!replay"); }
        else if(id == ViewIds.menuReset)  { handleNatively("!reset");  }
        else if(id == ViewIds.menuTape)   { handleNatively("!tape");   }
        else if(id == ViewIds.menuRewind) { handleNatively("!rewind"); }
      else if(id == ViewIds.menuDebug)
      {
        if(!AppInfo.isCustomBuild()) { handleNatively("!debug"); }
        else
        {
          appInfo.rateApp(appInfo.getDeluxePackage(),getString(StringIds.msgFeatureBlocked).replace("XXX", AppInfo.getAppName()));
          appInfo.trackPage("DebugBlock");
        }
      }
      else if(id == ViewIds.menuSystem)
      {
       if(!AppInfo.isCustomBuild()) { handleNatively("!menu"); }
       else
       {
         appInfo.rateApp(appInfo.getDeluxePackage(),getString(StringIds.msgFeatureBlocked).replace("XXX", AppInfo.getAppName()));
         appInfo.trackPage("MenuBlock");
       }
      }
      else if(id == ViewIds.menuStates)
      {
        // The save-state dialog lists 8 slots, 0 (autosave) to 7.
        ArrayList<Integer> saveList = new ArrayList<Integer>(8);
        for(int i = 0; i<8; ++i)
          saveList.add(i);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(getString(StringIds.titleStates));
        StateSlotAdapter slotAdapter = new StateSlotAdapter(this, this, saveList);
        builder.setAdapter(slotAdapter, null);
        builder.setNegativeButton(getString(StringIds.btnFreeze), null);

        if(hasExchange)
          builder.setNeutralButton(getString(StringIds.btnExchange), new OpenStateExchangeListener(this));

        // The Freeze button gets a null listener here because it is replaced after show().
        builder.setPositiveButton(getString(StringIds.btnRestore), new RestoreStateListener(this));

        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        dialog.getListView().setOnItemClickListener(new StateSlotClickListener(this, slotAdapter));
        dialog.getListView().setOnItemLongClickListener(new StateSlotLongClickListener(this, dialog, slotAdapter));
        // The slot selection starts at the autosave slot each time the dialog opens.
        dialogChoice=0;

        // getButton returns the dialog's buttons only after show(). Setting the listener on the
        // button directly keeps the dialog open after Freeze, where the default handler would
        // dismiss it.
        dialog.show();

        /* Replace the default handler so that the dialog stays open */
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new FreezeClickListener(this, dialog));
      }
      else if(id == ViewIds.menuPaletteEditor && !gamePath.equals(""))
      {
        // The editors are launched by class name inside this package, with the game file as the
        // data URI.
        startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(gamePath))).setClassName(getPackageName(), "com.dalbenor."+emulatorType+".PaletteEditor"),5);
      }
      else if(id==ViewIds.menuCheats) { setCheatsEnabled(!cheatsOn); if(gameView.frameCounter>99) finish(); }
      else if(id == ViewIds.menuCheatEditor && !gamePath.equals(""))
      {
        startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(gamePath))).setClassName(getPackageName(), "com.dalbenor."+emulatorType+".CheatEditor"),1);
      }
      else if(id == ViewIds.menuCheatopedia && gamePath!=null)
      {
        startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(gamePath))).setClassName(getPackageName(), "com.dalbenor."+emulatorType+".Cheatopedia"),1);
      }
      else if(id == ViewIds.menuHunter)
      {
        rootLayout.post(new MenuActionRunnable(this));
      }
      else if(id == ViewIds.menuHuntStart)
      {
        View huntStartView = LinearLayout.inflate(this, LayoutIds.huntStart, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(StringIds.titleHunt));
        builder.setCancelable(true);
        builder.setView(huntStartView);
        builder.setNegativeButton(getString(StringIds.btnCancel), new CancelDialogListener(this));
        builder.setPositiveButton(getString(StringIds.btnHuntStart), new HuntStartListener(this, huntStartView));
        builder.show();
      }
      else if(id == ViewIds.menuHuntScan)
      {
        handleNatively("!hunt scan");
        Toast.makeText(this,getString(StringIds.msgHuntScan), Toast.LENGTH_LONG).show();
      }
      else if(id == ViewIds.menuHuntCheats)
      {
        handleNatively("!hunt cheats");
        handleNatively("!savecheats "+cheatFilePath);
        setCheatsEnabled(true);
        Toast.makeText(this,getString(StringIds.msgHuntCheats), Toast.LENGTH_LONG).show();
      }
      else if(id == ViewIds.menuNetPlay)
      {
        // A checked net-play item disconnects. An unchecked one opens NetPlay, whose result
        // connects in onActivityResult.
        if(item.isChecked())
          setNetConnection(false,null);
        else
          startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(gamePath)), getBaseContext(), NetPlay.class), 2);
      }
      else if(id==ViewIds.menuExchange)
      {
        startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(gamePath)), getBaseContext(), StateExchange.class), 3);
      }
      else if(id == ViewIds.menuShare)
      {
        // Saves state before sharing so the shared game's side files are current.
        autoSaveState();
        appInfo.trackPage("EmuShare");
        appInfo.shareText(null,null,!gamePath.equals("") ? gamePath : null);
      }
      else if(id == ViewIds.menuWoS)
      {
        // The WoS screen is loaded by name. A build without that class makes the item do nothing.
        try
        { Class classWoS = Class.forName("com.dalbenor.emulib.WorldOfSpectrum");
          startActivityForResult(new Intent(Intent.ACTION_VIEW, null, getBaseContext(), classWoS), 4);
        } catch(Exception efx) { }
      }
      else if(id == ViewIds.menuSettings)
      {
        startActivityForResult((new Intent(getBaseContext(),
                                           Preferences.class))
                               .putExtra("Mode",emulatorType),0);
      }
      else if(id==ViewIds.menuFaq)
      {
        appInfo.openFaq();
      }
      else
        result=super.onOptionsItemSelected(item);


      return result;
    }


    /**
     * Handles results by request code. Settings reapply all preferences. OK results from the cheat
     * editors load the cheat file, from NetPlay connect using the returned intent's action as the
     * address, from state exchange restore the ".sta" file, from WoS load the returned game, and
     * from the palette editor load the returned palette.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
      // With no license checker reference left the result is ignored and the activity exits.
      if(pendingLicense==null && licenseCheck==null && fallbackLicense==null)
        exitOnLicenseFailure();
      else
      {
        switch(requestCode)
        {
          case 0:
            applyPreferences();
            if(gameView.frameCounter < 44) break;
          case 1:
            if(resultCode == Activity.RESULT_OK)
            {
              handleNatively("!loadcheats "+cheatFilePath);
              setCheatsEnabled(true);
            }
            if(licenseCounter < 0x31) break;
          case 2:
            if(resultCode == Activity.RESULT_OK)
            {
              // NetPlay returns the remote address in the intent's action string.
              final String remoteAddr = data.getAction();
              data.getIntExtra("Port",0);
              setNetConnection(true, remoteAddr);
            }
            if(gameView.frameCounter < 67) break;
          case 3:
            if(resultCode == Activity.RESULT_OK)
            {
              appInfo.trackPageTimed("StateExchange", SystemClock.elapsedRealtime()-startTime);
              // State exchange writes the autosave ".sta" file, which is restored here. The RTC is
              // then advanced if tickRtc is set.
              handleNatively("!restore "+ sramFilePath);

              if(tickRtc) handleNatively("!tickrtc");
            }
            if(gameView.frameCounter < 55) break;
          case 4:
            if(resultCode == Activity.RESULT_OK)
              loadGame(data.getData().getPath());
            if(gameView.frameCounter < 47) break;
          case 5:
            if(resultCode == Activity.RESULT_OK)
              handleNatively("!loadpalette "+data.getData().getPath());
            if(this.gameView.frameCounter < 52) break;

          default:
            finish();
            break;
        }
      }
    }


    /**
     * Keys go to the input handler first. Only unhandled keys reach the double-BACK check and then
     * the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
      boolean result=false;

      if(!(result=inputHandler.onKey(null, keyCode, event)))
      {
        switch(keyCode)
        {
          case KeyEvent.KEYCODE_BACK:
            // With a previous press at 0 and this press at 10000, the gap exceeds 2000 ms, so a
            // toast is shown and the key is consumed. A second press at 11500 (gap 1500) falls
            // through to super, which finishes the activity.
            if(doubleBack && event.getEventTime()-lastBackPressTime > 2000)
            {
              Toast.makeText(this, getString(StringIds.msgPressBackAgain), Toast.LENGTH_SHORT).show();
              lastBackPressTime=event.getEventTime();
              result=true;
            }

            break;

          default:
            break;
        }

        if(!result)
          result = super.onKeyDown(keyCode, event);
      }

      return result;
    }


    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
      return inputHandler.onKey(null, keyCode, event) ? true : super.onKeyUp(keyCode,event);
    }


    /**
     * With keyUpHack on, key-up events whose flags are 0 are consumed before any view sees them.
     * That includes the synthetic releases built in handleHardKey.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
      return keyUpHack && event.getAction()==KeyEvent.ACTION_UP && event.getFlags()==0 ? true : super.dispatchKeyEvent(event);
    }


    /**
     * Joystick-class move events go to the input handler. Everything else, including joystick
     * button events, uses the default dispatch.
     */
    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event)
    {
      return (event.getSource() & InputDevice.SOURCE_CLASS_JOYSTICK)!=0 && event.getAction()==MotionEvent.ACTION_MOVE
             ? inputHandler.onJoystickMotion(event) : super.dispatchGenericMotionEvent(event);
    }


    /**
     * Stops the frame task and posts an empty message for MainActivityHandler to handle on the UI
     * thread.
     */
    public final void pauseAndNotify()
    {
      timer.cancelFrameTask();
      handler.sendMessage(handler.obtainMessage());
    }


    /**
     * Clears all three checker references and logs the reason with the elapsed time, so the next
     * license check exits the activity.
     */
    @Override
    public final void b(int reason)
    {
      fallbackLicense=null;
      pendingLicense=null;
      appInfo.trackPageTimed("LicenseERROR "+reason+" ("+AppInfo.getVersionName()+")", SystemClock.elapsedRealtime()-startTime);
      licenseCheck=null;
    }

    /**
     * Moves the running checker into fallbackLicense or pendingLicense, chosen by the lowest bit
     * of startTime, and logs the success time. Either slot counts as licensed for the null checks.
     */
    @Override
    public final void c()
    {
      if(licenseCheck!=null)
      {
        if((startTime&1)==0)
          fallbackLicense=licenseCheck;
        else
          pendingLicense=licenseCheck;
      }

      appInfo.trackPageTimed("LicenseOK", SystemClock.elapsedRealtime()-startTime);
      licenseCheck=null;
    }

    /**
     * Clears all three references without logging.
     */
    @Override
    public final void d()
    {
      fallbackLicense=null;
      pendingLicense=null;
      licenseCheck=null;
    }

    final void exitOnLicenseFailure()
    {
      // Checked against isFinishing so the message and tracking happen once, even when several
      // callers detect the failure.
      if(!isFinishing())
      {
        appInfo.trackPageTimed("LicenseFAIL "+AppInfo.getVersionName(), SystemClock.elapsedRealtime()-startTime);
        appInfo.rateApp(getPackageName(),getString(StringIds.msgLicenseFail).replace("XXX", AppInfo.getAppName()));
        finish();
      }
    }


    @Override
    public void onStart()
    {
      super.onStart();
    }


    @Override
    public void onStop()
    {
      super.onStop();
    }


    /**
     * Resets all state, works out the emulator type, sets up licensing, reads manifest metadata,
     * loads the game from the launching intent, builds the view stack and applies preferences.
     * Only then does it start the native core. applyPreferences depends on the views, handler and
     * paths set up before it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
      super.onCreate(savedInstanceState);
      // The native library must be loaded before the first native call below.
      System.loadLibrary("main");
      jniStop();
      vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
      startTime = SystemClock.elapsedRealtime();
      netStartTime = startTime;
      appInfo = new AppInfo(this);
      pendingLicense=null;
      inputHandler = new InputHandler(this);
      licenseCounter = 0;
      vibrateStrength = 0;
      lastVibrateTime = 0;
      lastFrameInfo = 0;
      keyboardRes = backdropRes = 0;
      overlayAlpha = 40;
      // -1 matches no layer id, so the first loadOverlayLayer call always loads.
      lastOverlayShape = -1;
      netConnected = fullJoyEnabled = audioAllowed = overlayHidden = hasDebugger =
      hasNetPlay = hasWoS = hasReplay = hasExchange = hasHunter = hasTape = hasCheats = tiltJoy = glesEnabled =
      hideFirel = hideFirer = hideFirex = keyUpHack = confirmFrz = false;
      autoHide = true;
      doubleBack = true;
      lastBackPressTime = lastOverwriteWarningTime = 0;
      cheatsOn = makePng = tickRtc = screenOn = false;
      saveStateInterval = 0;
      emulatorType = "main";
      gamePath = "";
      timer = null;
      audioThread = null;
      glesView = null;
      fallbackLicense = null;
      overlayBitmap = null;
      menu = null;
      videoRect = padRect = null;

      final String lvlPackage = getPackageName();
      final String neededPackage = getClass().getName();
      // The emulator type is the first package component after "com.dalbenor". The shared library class
      // takes it from the app package name instead, so "com.dalbenor.vgb" gives "vgb".
      final Pattern cfgPattern = Pattern.compile("com\\.dalbenor\\.(.*?)(\\..*)?");
      // Classes inside the shared library package use the app package name, and app-specific
      // subclasses use their own class name.
      final Matcher cfgMatcher = cfgPattern.matcher(neededPackage.startsWith("com.dalbenor.emulib") ? lvlPackage : neededPackage);

      if(cfgMatcher.matches())
        emulatorType = cfgMatcher.group(1);

      com.google.android.vending.licensing.Policy Obfuscator = new com.google.android.vending.licensing.s
        ( this, new AESObfuscator(salt, lvlPackage, lvlPackage + Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID)
                                                     + AppInfo.getDeviceId2()) );

      // The checker that runs at the end of onCreate, unless an earlier branch moves it into
      // pendingLicense or fallbackLicense.
      licenseCheck =  new com.google.android.vending.licensing.LicenseChecker
        ( this, new com.google.android.vending.licensing.s
                    ( this,
                      new AESObfuscator(salt, lvlPackage, AppInfo.getDeviceId2()
                                                + Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID)
                                                + lvlPackage) ),
                    "YOUR_BASE64_LICENSE_PUBLIC_KEY" );

      // Defaults must be in place before the preferences are read below.
      Preferences.initDefaults(this);
      SharedPreferences moduleSettings = appInfo.getPrefs();
      handler = new MainActivityHandler(this);

      try
      {
        ApplicationInfo appInfo = getPackageManager().getApplicationInfo(lvlPackage, PackageManager.GET_META_DATA);

        // On custom builds with bit 1 of startTime set, the checker is placed in pendingLicense
        // without running. The later test at the line after loadGame covers the same builds with
        // bit 1 clear.
        if( (startTime&(1<<1))<<6 == 0x80L && AppInfo.isCustomBuild() )
        { pendingLicense=licenseCheck;
          licenseCheck=null;
        }

        Bundle metaData = appInfo.metaData;
        Resources res = getResources();
        // Feature flags come from the manifest meta-data. Any failure here, such as missing
        // meta-data, leaves the false defaults set above.
        hasTape = metaData.getBoolean("hasTape");
        hasCheats = metaData.getBoolean("hasCheats");
        hasDebugger = metaData.getBoolean("hasDebugger");
        hasNetPlay = metaData.getBoolean("hasNetPlay");
        hasReplay = metaData.getBoolean("hasReplay");
        hasExchange = metaData.getBoolean("hasExchange");
        hasHunter = metaData.getBoolean("hasHunter");
        hasWoS = metaData.getBoolean("hasWoS");
        hideFirel = metaData.getBoolean("hideFIREL");
        hideFirer = metaData.getBoolean("hideFIRER");
        final String keyboardName = metaData.getString("keyboard");
        // Resources are looked up by name: "keyboard_<name>" and "back_<name>", with
        // "back_<emulator type>" as the backdrop fallback. 0 means none.
        keyboardRes  = keyboardName!=null ? res.getIdentifier("keyboard_"+keyboardName, "drawable", lvlPackage) : 0;
        final String backdropName = metaData.getString("backdrop");
        backdropRes  = backdropName!=null ? res.getIdentifier("back_"+backdropName, "drawable", lvlPackage) : 0;
        backdropRes  = backdropRes==0 ? res.getIdentifier("back_"+emulatorType, "drawable", lvlPackage) : backdropRes;
      }
      catch(Exception e)  { }

      try
      {
        // Uses the CBDucky subclass when the build contains it, and the base ResourceStubB
        // otherwise.
        Class cartClass = Class.forName("com.dalbenor.emulib.CBDucky");
        cbDucky = (ResourceStubB)cartClass.newInstance();
        AppInfo.isCustomBuild();
      } catch(Exception efx) { cbDucky=new ResourceStubB(); }

      appInfo.startSync();

      // A VIEW intent carries the game file. Any other action starts with no game.
      if(getIntent().getAction().equals(Intent.ACTION_VIEW))
      {
        gamePath = getIntent().getData().getPath();
        gamePath = gamePath!=null ? gamePath : "";
        // Removes the last path component: "/sdcard/roms/mario.nes" gives "/sdcard/roms".
        final String dirPath = gamePath.replaceAll("/[^/]*$","");

        if(!dirPath.equals(""))
        {
          StatFs stats;
          try
          { stats = new StatFs(dirPath);
            // Free space in kB. 300 free blocks of 4096 bytes gives 1200, and anything under 512
            // kB triggers the low-storage toast.
            long freeSize = (((long)stats.getAvailableBlocks()) * stats.getBlockSize())/1024;

            if(freeSize<512)
              Toast.makeText(this,getString(StringIds.msgLowStorage).replace("XXX",freeSize+"kB").replace("YYY",dirPath), Toast.LENGTH_LONG).show();
          }
          catch(Exception ef){}
        }
      }

      // Runs before the views exist. loadGame only sends native commands and sets paths.
      loadGame(gamePath);

      if( (startTime&(1<<1))<<5 == 0L && AppInfo.isCustomBuild() )
      { fallbackLicense=licenseCheck;
        licenseCheck=null;
      }

      licenseCounter = 1 & (int)(startTime ^ (startTime>>3) ^ (startTime>>7));

      gameView = new EmulatorView(this);
      controlsView = new KeyboardView(this, keyboardRes, backdropRes);

      if(AppInfo.getDexCrc() != (0xFFFFFFFFL & (long) getResources().getInteger(StringResIds.value)))
        finish();

      if(Obfuscator.allowAccess())
        finish();

      boolean hideTitle=true;

      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && appInfo.checkMenuKey() && !moduleSettings.getBoolean("CfgNeedActionBar",false))
        hideTitle=false;

      if(Build.MANUFACTURER.equals("LGE") && Build.DEVICE.equals("w3c"))
        hideTitle=false;

      // Devices without a touchscreen hide the on-screen overlay and keep the title bar.
      if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN) )
      {
        setHideOverlay(true);
        hideTitle=false;
      }

      // requestWindowFeature has to come before setContentView, so this stays above the layout
      // setup.
      if(hideTitle)
        requestWindowFeature(Window.FEATURE_NO_TITLE);

      if(AppInfo.isTelevision())
        AppInfo.setFullscreenPadding(this,moduleSettings.getBoolean("AddOverscan",true));

      rootLayout = new EmulatorFrameLayout(this, this);
      rootLayout.setForegroundGravity(Gravity.LEFT|Gravity.RIGHT|Gravity.TOP|Gravity.BOTTOM);
      rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
      // Sets up the default overlay so the cue arrays exist before applyPreferences reads them.
      loadOverlayLayer(DrawableIds.overlayDefault);
      rootLayout.addView(gameView);
      rootLayout.addView(controlsView);
      setContentView(rootLayout);
      rootLayout.requestFocus();
      controlsView.bringToFront();
      controlsView.setHasTouchscreen(overlayHidden);

      // Runs DeferredLicenseRunnable after 17000 ms.
      new Handler().postDelayed(new DeferredLicenseRunnable(this, this), 17000);

      if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
      {
        ActionBar actionBar = getActionBar();

        if(actionBar!=null)
          actionBar.setDisplayHomeAsUpEnabled(true);
      }

      if(Obfuscator.allowAccess())
        finish();

      // Runs after the views, overlay and licensing state are set up, and before the core starts.
      applyPreferences();

      if( (0xFFFFFFFFL & (long) getResources().getInteger(StringResIds.value)) == jniCheck(this) )
        timer = new FrameTimer(this);

      if(licenseCheck!=null && Build.MANUFACTURER.equals("Amazon"))
      { fallbackLicense=licenseCheck;
        licenseCheck=null;
      }

      byte[] memfsMp3;

      try
      {
        if(licenseCheck!=null && Build.MODEL.endsWith("sdk"))
        { pendingLicense=licenseCheck;
          licenseCheck=null;
        }

        // The bundled memfs.mp3 asset is read whole into memory and handed to the core. Any
        // failure passes null instead.
        try(AssetFileDescriptor afd = getAssets().openFd("memfs.mp3"))
        {
          memfsMp3 = new byte[(int)afd.getLength()];
          afd.createInputStream().read(memfsMp3);
        }
      } catch(Exception ef){ memfsMp3=null; }

      if(licenseCheck!=null && Build.PRODUCT.endsWith("sdk"))
      { fallbackLicense=licenseCheck;
        licenseCheck=null;
      }

      // The core starts with the storage directory only when jniCheck matches the integer
      // resource.
      if( jniCheck(this) == (0xFFFFFFFFL & (long) getResources().getInteger(StringResIds.value)) )
        jniStart(AppInfo.getStorageDir(), memfsMp3);

      if(Obfuscator.allowAccess())
        finish();

      // A checker still unplaced at this point is moved into pendingLicense and started, with this
      // activity receiving the callbacks.
      if(licenseCheck!=null)
      {
        pendingLicense=licenseCheck;
        licenseCheck=null;
        pendingLicense.checkAccess(this);
      }

      if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN))
        Toast.makeText(this, getString(StringIds.msgNoTouchscreen), Toast.LENGTH_SHORT).show();

      if(!AppInfo.isCustomBuild() && AppInfo.isRooted() && AppInfo.hasLuckyPatcher())
        Toast.makeText(this, getString(StringIds.msgPatcherDetected).replace("XXX", AppInfo.getAppName()), Toast.LENGTH_LONG).show();

      // Requests runtime permissions. Denials are reported in onRequestPermissionsResult.
      AppInfo.requestPermissions(this);
    }


    /**
     * Re-attaches the root layout and rebuilds the renderer on rotation, then lets the input
     * handler update its rotation.
     */
    @Override
    public void onConfigurationChanged(Configuration config)
    {
      super.onConfigurationChanged(config);
      setContentView(rootLayout);
      switchRenderer(glesEnabled);
      rootLayout.requestFocus();
      inputHandler.updateRotation();
    }


    /**
     * Resumes the GL view, the input handler and then the emulation. setPaused starts the frame
     * task first.
     */
    @Override
    public void onResume()
    {
      super.onResume();

      if(glesView!=null)
        glesView.onResume();

      inputHandler.resume();
      setPaused(false);
    }


    /**
     * Context menus reuse the options menu setup. This also stores the context menu in the menu
     * field.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
      onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
      return onOptionsItemSelected(item);
    }


    /**
     * Autosaves before the core is paused, then pauses input, the GL view and the emulation.
     */
    @Override
    public void onPause()
    {
      super.onPause();

      if(audioThread!=null)
      { audioThread.setPaused(true);
      }

      autoSaveState();
      inputHandler.pause();

      if(glesView!=null)
        glesView.onPause();

      setPaused(true);
    }


    @Override
    public void onBackPressed()
    {
      super.onBackPressed();
    }


    /**
     * Releases the license checkers, ends tracking and turns MIDI logging off for the next launch.
     * It then stops audio, the frame timer, input and the core before releasing the bitmaps.
     */
    @Override
    public void onDestroy()
    {
      super.onDestroy();

      if(licenseCheck!=null)
        licenseCheck.onDestroy();

      if(pendingLicense!=null)
        pendingLicense.onDestroy();

      if(fallbackLicense!=null)
        fallbackLicense.onDestroy();

      appInfo.endTracking();

      SharedPreferences moduleSettings = appInfo.getPrefs();
      SharedPreferences.Editor moduleSettingsEditor = moduleSettings.edit();
      moduleSettingsEditor.putBoolean("CfgLogMIDI",false);
      moduleSettingsEditor.commit();

      if(audioThread!=null)
      { audioThread.terminate();
      }

      // The timer is stopped before jniStop so no frame is drawn while the core shuts down.
      timer.cancelFrameTask();
      timer.cancel();
      timer.purge();
      inputHandler.shutdown();
      jniStop();
      gameView.releaseBitmap();

      // Recycled last, after the frame timer and core have been stopped.
      if(overlayBitmap!=null)
      { overlayBitmap.recycle();
        overlayBitmap=null;
      }
    }


    /**
     * Gaining focus resizes the overlay to the laid-out root. Losing focus pauses emulation.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
      if(hasFocus)
        updateOverlayForSize(rootLayout.getWidth(), rootLayout.getHeight());

      setPaused(!hasFocus);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
      // Only request code 666 is handled, and a single denied permission shows one toast and stops
      // the loop.
      if(requestCode == 666) for(int grantResult : grantResults) if(grantResult!=PackageManager.PERMISSION_GRANTED)
      {
        Toast.makeText(this, getString(StringIds.msgPermissionDenied).replace("XXX", AppInfo.getAppName()), Toast.LENGTH_LONG).show();
        return;
      }
    }


    /**
     * Salt passed to both license policy constructors in onCreate.
     */
    static private final byte[] salt = new byte[] {
      0,0,0,0,0,0,0,0,
      0,0,0,0,0,0,0,0,
      0,0,0,0
    };
}
