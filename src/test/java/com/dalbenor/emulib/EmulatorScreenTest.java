/*
 * Robolectric tests that start a game in MainActivity through TestSupport and check what reaches
 * the emulator core: the lines logged after markCore, files saved beside the game, toasts and
 * started activities. Settings go into the app preferences before the start. Input arrives as key,
 * touch and generic motion events, and menu items are picked through the options panel.
 * ScreenSurface gives the game view a surface whose canvas paints into a bitmap the draw test
 * reads back, and setUp registers the click sound with the media player shadow.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The jobs of the emulator screen, each started where the program starts it, behind the licence check. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmulatorScreenTest {
   /** The host's surface for EmulatorView: what lockCanvas paints lands in a screen bitmap. */
   @Implements(SurfaceView.class)
   public static class ScreenSurface extends ShadowSurfaceView {
      /**
       * Static so the test reads it through the class. It stays null until create runs, and
       * lockCanvas returns null then, as a surface that is not ready does.
       */
      static Bitmap screen;
      private final FakeSurfaceHolder holder = new FakeSurfaceHolder() {
         @Override
         public Canvas lockCanvas() {
            return screen == null ? null : new Canvas(screen);
         }
      };

      @Implementation
      protected SurfaceHolder getHolder() {
         return holder;
      }

      /** The surface gets the view's size, as the window gives it after layout. */
      void create(View view) {
         // The bitmap comes first so lockCanvas has somewhere to paint once surfaceChanged reaches
         // the view.
         screen = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
         holder.emitSurfaceChanged(android.graphics.PixelFormat.RGB_565, view.getWidth(), view.getHeight());
      }
   }

   private File game;

   @Before
   public void setUp() throws Exception {
      // The host's media framework knows the click sound KeyboardView loads (MediaPlayer.create).
      ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.dalbenor.mg/" + R.raw.click),
            new ShadowMediaPlayer.MediaInfo(50, 0));
      game = TestSupport.gameFile("Alpha.sms", "rom");
   }

   private static SharedPreferences.Editor prefs() {
      return AppInfo.getAppPrefs(RuntimeEnvironment.getApplication()).edit();
   }

   private static String base(File file) {
      // Drops the last extension, so /x/Alpha.sms gives /x/Alpha, the name the .sta and .cht files
      // use.
      return file.getAbsolutePath().replaceAll("\\.[^.]*$", "");
   }

   /** Opens the options menu as the user does and picks the item. */
   private static void menu(Activity activity, int id) throws InterruptedException {
      activity.openOptionsMenu();
      // Opening the panel first makes the activity build its menu so performPanelIdentifierAction
      // finds the item; run(100) lets the posted work finish.
      activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
      TestSupport.run(100);
   }

   /** The device has been up for a while (Back compares key times with its last press, at first 0). */
   private static void upForAWhile() {
      // Moving the main looper clock 3 seconds on puts the first Back far from time 0, so it
      // counts as a first press and shows the toast.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
   }

   private static void key(Activity activity, int code) {
      // Both events carry the current uptime, which the Back double-press check compares.
      long now = SystemClock.uptimeMillis();
      activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
      activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
   }

   private static void touch(View view, int action, float x, float y) {
      long now = SystemClock.uptimeMillis();
      view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
   }

   /** Picks the menu item that starts a screen, and hands its result back as the screen returns it. */
   private static void deliver(Activity activity, int id, int code, Intent data) throws InterruptedException {
      menu(activity, id);
      // The started intent is taken from the shadow and answered at once, so the other screen
      // never actually runs.
      shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, code, data);
      TestSupport.run(100);
   }

   /** What reached the core since the mark: keys and "!" commands only. */
   private static List<String> keyLines() {
      List<String> core = TestSupport.coreLines();
      // Drops every other core line, such as overlay and audio settings, so checks see only input
      // and commands.
      core.removeIf(line -> !line.startsWith("key ") && !line.startsWith("!"));
      return core;
   }

   private static AlertDialog dialog() {
      return (AlertDialog) ShadowDialog.getLatestDialog();
   }

   @Test
   @Config(shadows = ScreenSurface.class)
   public void startGameDrawsItAndBackNeedsTwoPresses() throws Exception {
      // Marked before the start so the start-up lines are kept.
      TestSupport.markCore();
      MainActivity activity = TestSupport.startGame(game).get();
      ((ScreenSurface) Shadow.extract(activity.gameView)).create(activity.gameView);
      TestSupport.run(500);
      List<String> core = TestSupport.coreLines();
      assertTrue(core.contains(game.getAbsolutePath()));
      assertTrue(core.contains("!mode " + 0x20220));     // the mg settings: emulatorType is "mg"
      assertTrue(core.containsAll(Arrays.asList("audio init 22050,-200", "!audio 22050")));   // the core's own sound
      assertTrue(core.contains("+ovr_arrows=8,254,160,160"));
      // The core's 256x192 colour bars, centred across the top of the tall surface as EmulatorView places them.
      Bitmap screen = ScreenSurface.screen;
      // For a surface 320 wide: left = (320 - 256) / 2 = 32, and top = (320 * 192 / 256 - 192) / 2
      // = (240 - 192) / 2 = 24. The row at top + 50 crosses the picture.
      int left = (screen.getWidth() - 256) / 2, top = (screen.getWidth() * 192 / 256 - 192) / 2;
      Set<Integer> colours = new HashSet<>();
      for (int x = left; x < left + 256; x++) {
         colours.add(screen.getPixel(x, top + 50));
      }
      // Eight distinct colours along one row are the eight bars; the pixels just left of and just
      // above the picture stay black.
      assertEquals(8, colours.size());
      assertEquals(Color.BLACK, screen.getPixel(left - 1, top + 50));
      assertEquals(Color.BLACK, screen.getPixel(left + 50, top - 1));

      upForAWhile();
      // The first Back only shows the toast; the second, soon after, finishes the activity.
      key(activity, KeyEvent.KEYCODE_BACK);
      assertEquals(activity.getString(StringIds.msgPressBackAgain), ShadowToast.getTextOfLatestToast());
      assertFalse(activity.isFinishing());
      key(activity, KeyEvent.KEYCODE_BACK);
      assertTrue(activity.isFinishing());
   }

   @Test
   public void unlicensedTheScreenExitsWithTheLicenceFailMessage() throws Exception {
      Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(game));
      MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
      TestSupport.run(300);
      assertTrue(activity.isFinishing());
      assertEquals(activity.getString(StringIds.msgLicenseFail).replace("XXX", AppInfo.getAppName()),
            ShadowToast.getTextOfLatestToast());
      assertEquals("market://details?id=com.dalbenor.mg", shadowOf(activity).getNextStartedActivity().getDataString());
   }

   @Test
   public void keysTouchesJoystickAndOnScreenKeyboardReachTheCore() throws Exception {
      // As KeyEditor stores it: the B key gives A; the L1 button freezes.
      prefs().putInt("CfgKey_A", KeyEvent.KEYCODE_B).putInt("CfgKey_B", -KeyEvent.KEYCODE_A)
            .putString("CfgHardKey_BUTTON_L1", "freeze").putBoolean("CfgVKBD", true).commit();
      MainActivity activity = TestSupport.startGame(game).get();
      View keyboard = activity.controlsView;
      Bitmap window = Bitmap.createBitmap(keyboard.getWidth(), keyboard.getHeight(), Bitmap.Config.ARGB_8888);
      keyboard.draw(new Canvas(window));   // the host draws the window once
      // Marked after the draw, so only the input below is counted.
      TestSupport.markCore();

      // The Q key of the 600x290 skin (78,140 30x33), drawn full width from the middle of the tall screen.
      float scale = keyboard.getWidth() / 600f;
      touch(activity.rootLayout, MotionEvent.ACTION_DOWN, 93 * scale, keyboard.getHeight() / 2 + 156 * scale);
      touch(activity.rootLayout, MotionEvent.ACTION_UP, 93 * scale, keyboard.getHeight() / 2 + 156 * scale);
      key(activity, KeyEvent.KEYCODE_B);
      key(activity, KeyEvent.KEYCODE_BUTTON_L1);
      // A touch on the game area reaches the core as a touch line with its coordinates 100,50.
      touch(activity.rootLayout, MotionEvent.ACTION_DOWN, 100, 50);

      MotionEvent.PointerProperties[] pointer = { new MotionEvent.PointerProperties() };
      MotionEvent.PointerCoords[] stick = { new MotionEvent.PointerCoords() };
      stick[0].setAxisValue(MotionEvent.AXIS_X, 1f);
      long now = SystemClock.uptimeMillis();
      // A one-pointer joystick move with X at 1 gives a single key line, after the overlay is
      // hidden.
      activity.dispatchGenericMotionEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, pointer, stick,
            0, 0, 1f, 1f, 5, 0, InputDevice.SOURCE_JOYSTICK, 0));
      TestSupport.run(100);

      List<String> core = TestSupport.coreLines();
      // Overlay setting lines are removed before the exact comparison.
      core.removeIf(line -> line.startsWith("+ovr_"));
      // The pad hides the touch overlay (-pencues) before its key goes on.
      assertEquals(Arrays.asList("key 0x0000002D", "key 0x8000002D", "key 0x0000001D", "key 0x8000001D", "!freeze",
            "touch 0 1 100,50", "-pencues", "key 0x00000016"), core);
      // The freeze from the L1 mapping writes the game's .sta beside it.
      assertTrue(new File(base(game) + ".sta").exists());
   }

   @Test
   public void menuCommandsReachTheCoreShareAndFaqOpenAndExitLeaves() throws Exception {
      MainActivity activity = TestSupport.startGame(game).get();
      TestSupport.markCore();
      for (int id : new int[] { ViewIds.menuReset, ViewIds.menuReplay, ViewIds.menuTape, ViewIds.menuRewind,
            ViewIds.menuDebug, ViewIds.menuSystem }) {
         menu(activity, id);
      }
      // Each item sends its own command, in menu order; the system item sends "!menu".
      assertEquals(Arrays.asList("!reset", "!replay", "!tape", "!rewind", "!debug", "!menu"), TestSupport.coreLines());

      menu(activity, ViewIds.menuShare);
      Intent share = shadowOf(activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_CHOOSER, share.getAction());
      Intent send = share.getParcelableExtra(Intent.EXTRA_INTENT);
      assertEquals(Intent.ACTION_SEND, send.getAction());
      assertEquals(Uri.parse("file://" + game + ".png"), send.getParcelableExtra(Intent.EXTRA_STREAM));
      // Share sends the game's .png screenshot through a chooser intent, and a "!freeze" reaches
      // the core.
      assertTrue(TestSupport.coreLines().contains("!freeze"));

      menu(activity, ViewIds.menuFaq);
      // The FAQ item opens a page whose address ends in #FAQ.
      assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("#FAQ"));
      menu(activity, ViewIds.menuExit);
      assertTrue(activity.isFinishing());
   }

   @Test
   public void statesDialogFreezesRestoresDeletesAndPausingAutoSaves() throws Exception {
      ActivityController<MainActivity> controller = TestSupport.startGame(game);
      MainActivity activity = controller.get();
      // Position 2 writes .frz.1 and .png.1 after the full game name; the slot-path test shows how
      // positions 0 and 1 differ.
      File state = new File(game + ".frz.1"), picture = new File(game + ".png.1");
      TestSupport.markCore();
      menu(activity, ViewIds.menuStates);
      AlertDialog states = dialog();
      ListView slots = states.getListView();
      assertEquals(8, slots.getAdapter().getCount());
      slots.performItemClick(null, 2, 2);
      states.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
      TestSupport.run(100);
      // The negative button on an empty slot freezes into it, writes the picture too, and closes
      // the dialog.
      assertTrue(state.exists() && picture.exists());
      assertFalse(states.isShowing());

      // Again on the used slot: the overwrite warning, and the dialog stays open.
      menu(activity, ViewIds.menuStates);
      states = dialog();
      slots = states.getListView();
      slots.performItemClick(null, 2, 2);
      View row = slots.getAdapter().getView(2, null, slots);
      assertEquals(activity.getString(StringIds.saveSlot) + " #2",
            ((TextView) row.findViewById(ViewIds.slotTitle)).getText());
      assertFalse(((TextView) row.findViewById(ViewIds.slotDate)).getText().toString().isEmpty());
      assertNotNull(((ImageView) row.findViewById(ViewIds.slotImage)).getDrawable());
      states.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
      // On a used slot the first freeze click only warns and keeps the dialog open. The positive
      // button then restores, so the log holds one freeze and one restore of the same file.
      assertEquals(activity.getString(StringIds.stateOverwriteWarning), ShadowToast.getTextOfLatestToast());
      assertTrue(states.isShowing());
      states.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      TestSupport.run(100);
      assertEquals(Arrays.asList("!freeze " + state, "!restore " + state), TestSupport.coreLines());

      menu(activity, ViewIds.menuStates);
      slots = dialog().getListView();
      // A long press on a used slot asks to delete it; confirming removes both the state and its
      // picture.
      slots.getOnItemLongClickListener().onItemLongClick(slots, null, 2, 2);
      dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      TestSupport.run(100);
      assertFalse(state.exists() || picture.exists());

      TestSupport.markCore();
      controller.pause();
      // Pausing auto-saves: the first line after the mark is "!freeze", and both the .sta and the
      // game's .png exist.
      assertEquals("!freeze", TestSupport.coreLines().get(0));
      assertTrue(new File(base(game) + ".sta").exists() && new File(game + ".png").exists());
   }

   @Test
   public void cheatsToggleAndTheHunterMakesCheats() throws Exception {
      prefs().putString("CfgHardKey_BUTTON_R1", "cheats").commit();
      MainActivity activity = TestSupport.startGame(game).get();
      TestSupport.markCore();
      menu(activity, ViewIds.menuCheats);
      assertTrue(activity.menu.findItem(ViewIds.menuCheats).isChecked());
      // The R1 mapping toggles cheats like the menu item, so the check mark goes off again; the
      // log gets "!cheats on" and then "!cheats off".
      key(activity, KeyEvent.KEYCODE_BUTTON_R1);
      assertFalse(activity.menu.findItem(ViewIds.menuCheats).isChecked());

      menu(activity, ViewIds.menuHuntStart);
      AlertDialog hunt = dialog();
      ((EditText) hunt.findViewById(ViewIds.huntAddress)).setText("C0A5");
      ((EditText) hunt.findViewById(ViewIds.huntNote)).setText("lives");
      ((RadioGroup) hunt.findViewById(ViewIds.huntTypeGroup)).check(ViewIds.huntType2);
      ((RadioGroup) hunt.findViewById(ViewIds.huntSignGroup)).check(ViewIds.huntSigned);
      // The hunt dialog sends a reset, then the address, the note and 0xA00 for the chosen type
      // and sign.
      hunt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      TestSupport.run(100);
      menu(activity, ViewIds.menuHuntScan);
      menu(activity, ViewIds.menuHuntCheats);
      String cheats = base(game) + ".cht";
      assertEquals(Arrays.asList("!cheats on", "!cheats off", "!hunt reset", "!hunt C0A5,lives," + 0xA00, "!hunt scan",
            "!hunt cheats", "!savecheats " + cheats, "!cheats on"), TestSupport.coreLines());
      // Making cheats saves them to the game's .cht and turns cheats on; the file holds one code
      // for address C0A5.
      assertEquals(Arrays.asList("C0A5-A5"), Files.readAllLines(new File(cheats).toPath()));
   }

   @Test
   public void resultsOfTheStartedScreensReachTheCore() throws Exception {
      MainActivity activity = TestSupport.startGame(game).get();
      TestSupport.markCore();
      // A cancelled settings screen still reapplies the settings, as the "!audio 22050" line
      // shows.
      deliver(activity, ViewIds.menuSettings, Activity.RESULT_CANCELED, null);
      deliver(activity, ViewIds.menuCheatEditor, Activity.RESULT_OK, null);
      // The net-play result's action string becomes the connect target.
      deliver(activity, ViewIds.menuNetPlay, Activity.RESULT_OK, new Intent("player.example").putExtra("Port", 6666));
      menu(activity, ViewIds.menuNetPlay);   // checked now: picking it again disconnects
      // The exchange result restores the game's .sta, and the palette result loads the .pal named
      // by its data URI.
      deliver(activity, ViewIds.menuExchange, Activity.RESULT_OK, null);
      deliver(activity, ViewIds.menuPaletteEditor, Activity.RESULT_OK,
            new Intent().setData(Uri.parse("file:///sdcard/MG.pal")));
      List<String> core = TestSupport.coreLines();
      String base = base(game);
      assertTrue(core.contains("!audio 22050"));   // settings applied again
      for (String command : new String[] { "!loadcheats " + base + ".cht", "+connect=player.example", "-connect",
            "!restore " + base + ".sta", "!loadpalette /sdcard/MG.pal" }) {
         assertTrue(command, core.contains(command));
      }
   }

   @Test
   public void glRendererCallbacksDriveTheCore() throws Exception {
      // These stored bounds agree with the expected move line for a 320x470 surface when each is
      // taken as a share of 4096: 512 * 470 / 4096 = 58 after truncation, 2048 * 470 / 4096 = 235,
      // and 4096 * 320 / 4096 = 320.
      prefs().putBoolean("CfgGLES", true).putInt("CfgPX", 0).putInt("CfgPY", 512).putInt("CfgPW", 4096)
            .putInt("CfgPH", 2048).commit();
      TestSupport.markCore();
      MainActivity activity = TestSupport.startGame(game).get();
      assertTrue(activity.glesView.getParent() == activity.rootLayout);
      // Read from GLSurfaceView's private mRenderer field, so the callbacks can be called directly
      // without a GL thread.
      GLSurfaceView.Renderer renderer = ReflectionHelpers.getField(activity.glesView, "mRenderer");
      renderer.onSurfaceCreated(null, null);
      renderer.onSurfaceChanged(null, 320, 470);
      assertTrue(activity.glesView.renderPending);   // the frame timer asked for a frame
      renderer.onDrawFrame(null);
      assertFalse(activity.glesView.renderPending);
      // Drawing the requested frame clears renderPending, and frameStatus ends at 0.
      assertEquals(0, activity.glesView.frameStatus);
      List<String> core = TestSupport.coreLines();
      assertTrue(core.contains("+gles"));
      assertTrue(core.containsAll(Arrays.asList("gles init", "gles resize 320x470", "gles move 0,58,320,235")));
   }

   @Test
   public void hardKeyActionsFollowTheirNamesAndFireOnPressOnly() throws Exception {
      prefs().putString("CfgHardKey_BUTTON_R1", "replay").putString("CfgHardKey_BUTTON_L2", "restore")
            .putString("CfgHardKey_BUTTON_R2", "tape").putString("CfgHardKey_BUTTON_THUMBL", "rewind")
            .putString("CfgHardKey_BUTTON_THUMBR", "ffwd").putString("CfgHardKey_CAMERA", "exit").commit();
      MainActivity activity = TestSupport.startGame(game).get();
      upForAWhile();
      TestSupport.markCore();
      for (int code : new int[] { KeyEvent.KEYCODE_BUTTON_R1, KeyEvent.KEYCODE_BUTTON_L2, KeyEvent.KEYCODE_BUTTON_R2,
            KeyEvent.KEYCODE_BUTTON_THUMBL, KeyEvent.KEYCODE_BUTTON_THUMBR, KeyEvent.KEYCODE_CAMERA }) {
         // Each key goes down and up, yet each action appears once, because actions fire on the
         // press only.
         key(activity, code);
      }
      // ffwd goes on as the Search key, exit as Back (which asks for a second press).
      assertEquals(Arrays.asList("!replay", "!restore", "!tape", "!rewind", "key 0x00000054", "key 0x80000054"),
            keyLines());
      assertEquals(activity.getString(StringIds.msgPressBackAgain), ShadowToast.getTextOfLatestToast());
      assertFalse(activity.isFinishing());
   }

   @Test
   public void legacyPadMappingsTurnLettersAndDigitsIntoPadKeys() throws Exception {
      prefs().putBoolean("CfgICADE", true).putBoolean("CfgWMOTE", true).commit();
      MainActivity activity = TestSupport.startGame(game).get();
      TestSupport.markCore();
      key(activity, KeyEvent.KEYCODE_W);   // iCade: W pressed = up pressed, its release is dropped
      key(activity, KeyEvent.KEYCODE_E);   // iCade: E pressed = up released
      key(activity, KeyEvent.KEYCODE_3);   // Wiimote: 3 = up
      // Four lines from three keys: W gives the press, E gives the release, and 3 gives both.
      assertEquals(Arrays.asList("key 0x00000013", "key 0x80000013", "key 0x00000013", "key 0x80000013"), keyLines());
   }

   @Test
   public void onScreenKeyboardFollowsTheDpadOnceTheOverlayHides() throws Exception {
      prefs().putBoolean("CfgVKBD", true).commit();
      MainActivity activity = TestSupport.startGame(game).get();
      TestSupport.markCore();
      activity.rootLayout.requestFocusFromTouch();  // a key leaves touch mode: the host focuses the keyboard
      key(activity, KeyEvent.KEYCODE_DPAD_LEFT);    // a hardware pad hides the touch overlay; this key goes on
      key(activity, KeyEvent.KEYCODE_DPAD_RIGHT);   // now it moves the keyboard's selection from Escape to 1
      key(activity, KeyEvent.KEYCODE_DPAD_CENTER);  // and the centre presses it, with the click
      // Left passes whole while the overlay is still up. Of Right only the release reaches the
      // core, and the key the keyboard pressed follows as a pair.
      TestSupport.run(100);
      // The keyboard takes only the press of a navigation key; its release goes on.
      assertEquals(Arrays.asList("key 0x00000015", "key 0x80000015", "key 0x80000016", "key 0x00000008",
            "key 0x80000008"), keyLines());
   }

   @Test
   public void settingsBecomeCoreCommands() throws Exception {
      prefs().putString("CfgOVRSHAPE", "cues").putBoolean("CfgShowFIREX", false).putString("CfgScanlines", "horizontal")
            .putString("CfgColorMask", "sepia").putString("CfgScaling", "stretch").putString("CfgSoftening", "epx")
            .putString("CfgTiltRadius", "0").putString("CfgSMSModel", "2").putBoolean("CfgSLES", false)
            .putString("CfgAudioRate", "44100").commit();
      TestSupport.markCore();
      TestSupport.startGame(game);
      List<String> core = TestSupport.coreLines();
      // Each stored setting shows up as its own core line. The mode value is 1 | 1 << 9 = 513, and
      // the audio lines carry the 44100 rate.
      for (String command : new String[] { "-tiltlimit=0", "+tvlines", "+sepia", "+scale", "+stretch", "-4x3", "+epx",
            "!mode " + (1 | 1 << 9), "audio init 44100,200", "!audio 44100", "+pencues",
            "-ovr_arrows=8,254,160,160", "+ovr_firex=0,0,0,0" }) {
         assertTrue(command, core.contains(command));
      }
      // Without the core's own sound the Java audio thread plays it.
      assertTrue(Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread instanceof AudioThread));
   }

   @Test
   public void stateSlotPathsAndSaveSettings() throws Exception {
      // No confirmation before a freeze and no auto-save: the states dialog freezes at once, and
      // pausing writes nothing.
      prefs().putBoolean("CfgConfirmFRZ", false).putString("CfgSaveState", "never").commit();
      File beta = TestSupport.gameFile("more.games/Beta", "rom");   // no extension, a dot in the folder
      ActivityController<MainActivity> controller = TestSupport.startGame(beta);
      MainActivity activity = controller.get();
      TestSupport.markCore();
      for (int slot : new int[] { 0, 1, 1 }) {   // slot 1 twice: no overwrite warning
         menu(activity, ViewIds.menuStates);
         dialog().getListView().performItemClick(null, slot, slot);
         dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
      }
      // Position 0 writes the .png and position 1 the .png.0, each after the full name.
      assertTrue(new File(beta + ".png").exists() && new File(beta + ".png.0").exists());
      menu(activity, ViewIds.menuStates);
      AlertDialog states = dialog();
      states.getListView().getOnItemLongClickListener().onItemLongClick(states.getListView(), null, 0, 0);
      // A long press on slot 0 opens no dialog, so the latest dialog is still the states one.
      assertTrue(dialog() == states);   // the auto-save slot is never deleted
      controller.pause();               // "never": pausing saves nothing
      // Slot 0 freezes to .sta and slot 1 to .frz, twice; the pause adds no line.
      assertEquals(Arrays.asList("!freeze " + beta + ".sta", "!freeze " + beta + ".frz", "!freeze " + beta + ".frz"),
            keyLines());
   }

   @Test
   public void cancelledScreensSendNothingAndAServerConnectsWithoutAddress() throws Exception {
      MainActivity activity = TestSupport.startGame(game).get();
      TestSupport.markCore();
      for (int id : new int[] { ViewIds.menuCheatEditor, ViewIds.menuNetPlay, ViewIds.menuExchange,
            ViewIds.menuPaletteEditor }) {
         deliver(activity, id, Activity.RESULT_CANCELED, null);
      }
      deliver(activity, ViewIds.menuNetPlay, Activity.RESULT_OK, new Intent(""));
      // Cancelled results send nothing. An OK net-play result with an empty action sends
      // "+connect" with no target.
      assertEquals(Arrays.asList("+connect"), TestSupport.coreLines());
   }

   @Test
   public void aKeyHeldWhenTheKeyboardTurnsOffIsReleased() throws Exception {
      prefs().putBoolean("CfgVKBD", true).commit();
      MainActivity activity = TestSupport.startGame(game).get();
      View keyboard = activity.controlsView;
      keyboard.draw(new Canvas(Bitmap.createBitmap(keyboard.getWidth(), keyboard.getHeight(), Bitmap.Config.ARGB_8888)));
      TestSupport.markCore();
      float scale = keyboard.getWidth() / 600f;   // the Q key, as above
      touch(activity.rootLayout, MotionEvent.ACTION_DOWN, 93 * scale, keyboard.getHeight() / 2 + 156 * scale);
      keyboard.setEnabled(false);   // as the core or the settings turn it off
      touch(activity.rootLayout, MotionEvent.ACTION_UP, 93 * scale, keyboard.getHeight() / 2 + 156 * scale);
      // The release after the keyboard is disabled still sends the key's release line, so the core
      // is not left holding Q.
      assertEquals(Arrays.asList("key 0x0000002D", "key 0x8000002D"), keyLines());
   }

   @Test
   public void turningOneSensorOffLeavesTheOtherRunning() throws Exception {
      SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
      Sensor tilt = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
      shadowOf(sensors).addSensor(tilt);
      shadowOf(sensors).addSensor(light);
      prefs().putBoolean("CfgTILTJOY", true).commit();
      InputHandler input = TestSupport.startGame(game).get().inputHandler;
      input.setLightEnabled(true);   // as the frame loop does when the core allows it
      input.setTiltEnabled(false);
      // Each sensor's listener is registered and removed by its own switch: turning tilt off keeps
      // the light listener, and the reverse.
      assertEquals(Arrays.asList(false, true), Arrays.asList(shadowOf(sensors).hasListener(input, tilt),
            shadowOf(sensors).hasListener(input, light)));
      input.setTiltEnabled(true);
      input.setLightEnabled(false);
      assertEquals(Arrays.asList(true, false), Arrays.asList(shadowOf(sensors).hasListener(input, tilt),
            shadowOf(sensors).hasListener(input, light)));
   }
}
