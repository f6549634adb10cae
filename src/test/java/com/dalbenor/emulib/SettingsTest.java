/*
 * Checks the settings screens end to end: a change made on a settings page is written to the app's
 * preferences, and once Settings closes and its opener gets the result, the emulator core receives
 * the matching command lines. openSettings stores the intent MainActivity started for request 0 in
 * the static settingsIntent, and closeSettings and the reset test use it to deliver the result, so
 * openSettings must come first. Each tab page is built as its own PreferenceTab activity from the
 * tab's intent. Other tests build PreferenceTab, KeyEditor and LayoutEditor directly to check key
 * mapping, overlay layout saving and which entries each mode keeps.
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
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
   /**
    * Shared between openSettings and the result delivery that follows it in the same test. It
    * always holds the intent captured by the latest openSettings call.
    */
   private static Intent settingsIntent;

   /** Opens Settings from the emulator screen's menu, as the Settings item does. */
   private static Preferences openSettings(MainActivity emulator) {
      shadowOf(emulator).clickMenuItem(ViewIds.menuSettings);
      ShadowActivity.IntentForResult started = shadowOf(emulator).getNextStartedActivityForResult();
      // The emulator screen opens Settings with request code 0 and the "mg" mode, and the chooser
      // uses request 2.
      assertEquals(0, started.requestCode);
      assertEquals("mg", started.intent.getStringExtra("Mode"));
      settingsIntent = started.intent;
      return Robolectric.buildActivity(Preferences.class, started.intent).setup().get();
   }

   /** Settings closes and the emulator screen gets its result (request 0). */
   private static void closeSettings(Preferences settings, MainActivity emulator) {
      settings.finish();
      shadowOf(emulator).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
   }

   /**
    * Shows one of the five tabs. Robolectric's TabHost hosts no child activities, so the tab's page is
    * created from the tab's own intent, as its LocalActivityManager would.
    */
   private static PreferenceTab tab(Preferences settings, String page) {
      TabHost tabs = (TabHost) settings.findViewById(R.id.tabhost);
      tabs.setCurrentTabByTag(page);
      // The intent attached to the tab spec names the PreferenceTab page, so building from it
      // gives the same page a device would show.
      Intent content = shadowOf(shadowOf(tabs).getCurrentTabSpec()).getContentAsIntent();
      return Robolectric.buildActivity(PreferenceTab.class, content).setup().get();
   }

   @Test
   public void changedSettingReachesTheCore() throws Exception {
      MainActivity emulator = TestSupport.startGame(TestSupport.gameFile("Alpha.sms", "rom")).get();
      Preferences settings = openSettings(emulator);
      PreferenceTab video = tab(settings, "video");
      ListPreference scanlines = (ListPreference) video.findPreference("CfgScanlines");
      // Clicking a ListPreference opens its choice dialog, which is then read as the latest alert
      // dialog.
      scanlines.performClick(video.getPreferenceScreen());
      TestSupport.run(100);
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      // Choosing item 3 stores the value "raster", and the summary shows the matching entry label
      // "Raster".
      shadowOf(dialog).clickOnItem(3);
      TestSupport.run(100);
      assertEquals("raster", scanlines.getValue());
      assertEquals("Raster", scanlines.getSummary().toString());
      TestSupport.markCore();
      closeSettings(settings, emulator);
      // The new value reaches the core as "+raster" only after Settings returns its result to the
      // emulator screen.
      assertTrue(TestSupport.coreLines().contains("+raster"));
   }

   /** A key pressed and released on a window: an activity, or the dialog in front. */
   private static void press(Window.Callback window, int keyCode) {
      // Both halves are sent, because the receiving window may act on either the down or the up
      // event.
      window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
      window.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
   }

   @Test
   public void padKeysMappedInSettingsReachTheCore() throws Exception {
      MainActivity emulator = TestSupport.startGame(TestSupport.gameFile("Alpha.sms", "rom")).get();
      Preferences settings = openSettings(emulator);
      PreferenceTab input = tab(settings, "input");
      input.findPreference("CfgJoyMapping").performClick(input.getPreferenceScreen());
      TestSupport.run(100);
      // The joy mapping sub-screen shows as a dialog with its own list. Item 4 in it opens the
      // "Fire A" key dialog, as the title check confirms.
      ListView entries = (ListView) input.joyMappingScreen.getDialog().findViewById(android.R.id.list);
      shadowOf(entries).performItemClick(4);
      TestSupport.run(100);
      AlertDialog keys = input.keyDialog;
      assertEquals("Fire A", shadowOf(keys).getTitle().toString());
      // The keys go to the tab activity, not to the dialog, and the dialog's message shows they
      // still reach keyDialog's selection.
      press(input, KeyEvent.KEYCODE_BUTTON_A);
      press(input, KeyEvent.KEYCODE_BUTTON_B);
      assertEquals("Mapped BUTTON_A, BUTTON_B", shadowOf(keys).getMessage().toString());
      keys.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      TestSupport.run(100);
      // The mapping is stored as comma-joined key codes in press order: BUTTON_A is 96 and
      // BUTTON_B is 97. The same list reaches the core as "+firea=96,97".
      assertEquals("96,97", AppInfo.getAppPrefs(input).getString("CfgFIREA", null));
      assertEquals("BUTTON_A, BUTTON_B", input.findPreference("CfgFIREA").getSummary().toString());
      TestSupport.markCore();
      closeSettings(settings, emulator);
      assertTrue(TestSupport.coreLines().contains("+firea=96,97"));
   }

   @Test
   public void keyEditorRemapsAKeyForTheEmulator() throws Exception {
      MainActivity emulator = TestSupport.startGame(TestSupport.gameFile("Alpha.sms", "rom")).get();
      Preferences settings = openSettings(emulator);
      PreferenceTab input = tab(settings, "input");
      input.findPreference("CfgKeyMapping").performClick(input.getPreferenceScreen());
      // follow() builds the KeyEditor that the input page started for the key mapping entry.
      KeyEditor editor = TestSupport.follow(input, KeyEditor.class).get();
      // Rows start at key code 1: BUTTON_A (96) is row 95.
      shadowOf(editor.getListView()).performItemClick(95);
      TestSupport.run(100);
      AlertDialog capture = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals("Key BUTTON_A", shadowOf(capture).getTitle().toString());
      // Here the key goes to the capture dialog itself, which shows the key it would assign.
      press(capture, KeyEvent.KEYCODE_A);
      assertEquals("Assign to key A", shadowOf(capture).getMessage().toString());
      capture.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      TestSupport.run(100);
      SharedPreferences prefs = AppInfo.getAppPrefs(editor);
      // The assignment is stored both ways. CfgKey_BUTTON_A holds the new key code (A is 29), and
      // CfgKey_A holds -96, the negated code of the key it now stands for.
      assertEquals(KeyEvent.KEYCODE_A, prefs.getInt("CfgKey_BUTTON_A", 0));
      assertEquals(-KeyEvent.KEYCODE_BUTTON_A, prefs.getInt("CfgKey_A", 0));
      assertEquals("Assigned to key A", assignment(editor, 95));
      // Row KEYCODE_A - 1 = 28 belongs to key A, and it now reports which key uses it.
      assertEquals("Used for key BUTTON_A", assignment(editor, KeyEvent.KEYCODE_A - 1));
      closeSettings(settings, emulator);
      TestSupport.markCore();
      // Settings is closed before the mark, so the mark only catches the key press. Pressing A
      // then reaches the core as key 0x60, which is 96, the BUTTON_A it was remapped to.
      press(emulator, KeyEvent.KEYCODE_A);
      assertTrue(TestSupport.coreLines().contains("key 0x00000060"));
   }

   private static String assignment(KeyEditor editor, int row) {
      View view = editor.getListAdapter().getView(row, null, editor.getListView());
      return ((TextView) view.findViewById(ViewIds.keyAssignment)).getText().toString();
   }

   /** A touch with one or more fingers at the given x,y pairs. */
   private static MotionEvent touch(int action, float... xy) {
      // Coordinates come in x,y pairs, so an odd trailing value is dropped by the integer
      // division.
      int fingers = xy.length / 2;
      MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[fingers];
      MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[fingers];
      for (int i = 0; i < fingers; i++) {
         ids[i] = new MotionEvent.PointerProperties();
         // Pointer ids run 0, 1 and so on in argument order, so the second pair is always pointer
         // 1.
         ids[i].id = i;
         ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
         at[i] = new MotionEvent.PointerCoords();
         at[i].x = xy[2 * i];
         at[i].y = xy[2 * i + 1];
         at[i].pressure = 1;
      }
      long now = SystemClock.uptimeMillis();
      // Down time and event time are both the current uptime, and meta state, button state,
      // device, edge flags, source and flags are all zero.
      return MotionEvent.obtain(now, now, action, fingers, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
   }

   /** One finger moved from x,y by dx,dy. */
   private static void drag(View view, float x, float y, float dx, float dy) {
      view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
      // The whole displacement arrives in a single move event, with no intermediate steps.
      view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x + dx, y + dy));
      view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x + dx, y + dy));
   }

   @Test
   public void layoutEditorPlacesTheCuesOfTheEmulatorScreen() throws Exception {
      ActivityController<MainActivity> game = TestSupport.startGame(TestSupport.gameFile("Alpha.sms", "rom"));
      MainActivity emulator = game.get();
      Preferences settings = openSettings(emulator);
      PreferenceTab input = tab(settings, "input");
      input.findPreference("CfgJoyLayout").performClick(input.getPreferenceScreen());
      LayoutEditor editor = TestSupport.follow(input, LayoutEditor.class).get();
      // The shape and alpha chosen here are saved as "2" and "80" when the editor is left.
      shadowOf(editor).clickMenuItem(ViewIds.menuShape2);
      shadowOf(editor).clickMenuItem(ViewIds.menuAlpha80);
      LayerPlacement fireA = editor.items[1];
      assertEquals("firea", fireA.layerName);
      // Drag the A button 60 px left and 80 px up, then pinch it to one and a half times its size;
      // drag the picture (portrait: 320x240 at the top) 40 px down.
      float x = fireA.getOffsetX() + fireA.width / 2 - 60, y = fireA.getOffsetY() + fireA.height / 2 - 80;
      View canvas = editor.canvasView;
      drag(canvas, x + 60, y + 80, -60, -80);
      canvas.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, x, y));
      // The second finger, encoded as pointer index 1 through ACTION_POINTER_INDEX_SHIFT, lands
      // 200 px to the right.
      canvas.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x + 200, y));
      canvas.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y, x + 260, y));
      // The finger spread goes 200, 260, 390. The expected 150 percent equals 390/260, so the
      // scale is measured from the first move's spread, not from the pointer-down spread.
      canvas.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, x, y, x + 390, y));
      canvas.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, x + 390, y));
      canvas.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, x, y));
      assertEquals(150, fireA.scale);
      // (40,100) lies inside the picture's 320x240 frame at the top, so this drag moves the
      // picture. Its frame goes from top 0 to top 40, and from bottom 240 to bottom 280.
      drag(canvas, 40, 100, 0, 40);
      assertEquals(new Rect(0, 40, 320, 280), editor.screenRect);
      // The cue is built from the button's final geometry before leaving the editor, which is the
      // moment the layout is saved.
      String cue = "+ovr_firea=" + fireA.getOffsetX() + "," + fireA.getOffsetY() + "," + fireA.width + "," + fireA.height;
      editor.onBackPressed();
      SharedPreferences prefs = AppInfo.getAppPrefs(editor);
      assertEquals("80", prefs.getString("CfgOVERLAY", null));
      assertEquals("2", prefs.getString("CfgOVRSHAPE", null));
      assertEquals(150, prefs.getInt("CfgPS_firea", 0));
      // The 40 px offset is stored in units of 1/4096 of 470: 40 << 12 = 163840, and 163840 / 470
      // = 348.
      assertEquals((40 << 12) / 470, prefs.getInt("CfgPY", 0));
      TestSupport.markCore();
      closeSettings(settings, emulator);
      // Focus is given back to the emulator screen, as happens when Settings closes on a device,
      // before the overlay alpha and the core lines are checked.
      game.windowFocusChanged(true);
      assertEquals(80, emulator.overlayAlpha);
      assertTrue(cue, TestSupport.coreLines().contains(cue));
      // The picture's frame, its edges on multiples of 16 as EmulatorView keeps them.
      assertEquals(new Rect(0, 32, 320, 272), ReflectionHelpers.getField(emulator.gameView, "tallClip"));
   }

   @Test
   public void resetAllWritesTheDefaultsAgainAndClosesSettings() throws Exception {
      MainActivity emulator = TestSupport.startGame(TestSupport.gameFile("Alpha.sms", "rom")).get();
      SharedPreferences prefs = AppInfo.getAppPrefs(emulator);
      // Values that differ from the defaults are committed first, so the reset has visible
      // effects.
      prefs.edit().putString("CfgScaling", "stretch").putString("CfgFIREA", "96").commit();
      Preferences settings = openSettings(emulator);
      PreferenceTab general = tab(settings, "general");
      // Reset All writes the defaults back: CfgScaling returns to "scale", the hard-key entries
      // are set to "none", and CfgFIREA is removed.
      general.findPreference("CfgResetAll").performClick(general.getPreferenceScreen());
      TestSupport.run(100);
      assertEquals("scale", prefs.getString("CfgScaling", null));
      assertEquals("none", prefs.getString("CfgHardKey_MEDIA_RECORD", null));
      assertFalse(prefs.contains("CfgFIREA"));
      assertFalse(prefs.getBoolean("NeedToolBar", true));
      assertTrue(general.isFinishing()); // on a device its tab host, Settings, finishes with it
      TestSupport.markCore();
      // The general page finished itself, so the emulator gets its result directly. The core then
      // sees "+scale", "-stretch" and an empty "+firea=".
      shadowOf(emulator).receiveResult(settingsIntent, Activity.RESULT_CANCELED, null);
      assertTrue(TestSupport.coreLines().containsAll(Arrays.asList("+scale", "-stretch", "+firea=")));
   }

   @Test
   public void fileChooserTakesTheGeneralSettingsOnReturn() throws Exception {
      TestSupport.newProcess();
      FileChooser chooser = FileChooserTest.open(new Intent(Intent.ACTION_MAIN)).get();
      shadowOf(chooser).clickMenuItem(ViewIds.menuPreferences);
      ShadowActivity.IntentForResult started = shadowOf(chooser).getNextStartedActivityForResult();
      // The chooser starts Settings with request code 2, and its result is delivered with that
      // same intent below.
      assertEquals(2, started.requestCode);
      assertEquals("mg", started.intent.getStringExtra("Mode"));
      Preferences settings = Robolectric.buildActivity(Preferences.class, started.intent).setup().get();
      PreferenceTab general = tab(settings, "general");
      assertNull(general.findPreference("AddOverscan")); // not a TV
      for (String key : new String[] {"WhiteUI", "ShowFAB", "NeedToolBar"})
         general.findPreference(key).performClick(general.getPreferenceScreen());
      SharedPreferences prefs = AppInfo.getAppPrefs(chooser);
      assertFalse(prefs.getBoolean("WhiteUI", true));
      settings.finish();
      shadowOf(chooser).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
      // Time is given for the chooser to apply the changed settings after receiving the result.
      TestSupport.run(300);
      assertEquals(DrawableIds.backgroundDark, shadowOf(chooser.getListView().getBackground()).getCreatedFromResId());
      assertEquals(View.GONE, chooser.findViewById(ViewIds.fabButton).getVisibility());
      ViewGroup toolBar = (ViewGroup) chooser.findViewById(ViewIds.toolBarContainer);
      assertEquals(View.VISIBLE, toolBar.getChildAt(0).getVisibility());
   }

   private static PreferenceTab page(String name, String mode) {
      Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreferenceTab.class).putExtra("Page", name);
      // Without a mode the Mode extra is left out entirely, so the page has to work out its mode
      // itself.
      return Robolectric.buildActivity(PreferenceTab.class, mode == null ? intent : intent.putExtra("Mode", mode)).setup().get();
   }

   @Test
   public void pagesKeepThisEmulatorsEntriesAndDropTheOthers() throws Exception {
      PreferenceTab emulation = page("emulation", null); // no Mode: taken from the package, com.dalbenor.mg
      for (String key : new String[] {"CfgSYNC", "CfgSMSModel", "CfgMG_ShowAll", "CfgMG_OPLL", "CfgMG_EEPROM", "CfgMG_CDMasters"})
         assertNotNull(key, emulation.findPreference(key));
      // Entries belonging to other emulator modes must be removed from the page, not just hidden.
      for (String key : new String[] {"CfgNoEmuPrefs", "CfgEEPROM14", "CfgTickRTC", "CfgZXModel", "CfgZXS_AutoLoad",
            "CfgMSXModel", "CfgMSX_MSXDOS2", "CfgCVVideo", "CfgNESVideo", "CfgNES_FDSWrites", "CfgGBModel", "CfgGB_Printer"})
         assertNull(key, emulation.findPreference(key));
      PreferenceTab input = page("input", "mg");
      assertNotNull(input.findPreference("CfgMG_LightGun"));
      assertNotNull(input.findPreference("CfgVKBD"));
      for (String key : new String[] {"CfgZXInput", "CfgZXI_Kempston", "CfgKbdType", "CfgMSXInput", "CfgNES_PowerPad"})
         assertNull(key, input.findPreference(key));
      // The mode keeps 18 entries in the joy mapping sub-screen and 7 in the autofire group.
      assertEquals(18, input.joyMappingScreen.getPreferenceCount());
      assertEquals(7, ((PreferenceGroup) input.findPreference("CfgAutoFire")).getPreferenceCount());
      PreferenceTab general = page("general", "mg");
      assertNotNull(general.findPreference("NeedToolBar")); // meta toolBar, no custom build
      // With no Page extra the tab builds no preference screen, and pausing it must still work.
      PreferenceTab none = Robolectric.buildActivity(PreferenceTab.class).setup().pause().get(); // no Page extra
      assertNull(none.getPreferenceScreen());
   }

   @Test
   public void settingsTabsFollowTheKeysAndTheRateButtonGoesOnceUsed() throws Exception {
      Intent intent = new Intent(RuntimeEnvironment.getApplication(), Preferences.class).putExtra("Mode", "mg");
      Preferences settings = Robolectric.buildActivity(Preferences.class, intent).setup().get();
      TabHost tabs = (TabHost) settings.findViewById(R.id.tabhost);
      String[] labels = {"General", "Emulation", "Video", "Audio", "Input"};
      String[] pages = {"general", "emulation", "video", "audio", "input"};
      for (int i = 0; i < 5; i++)
         assertEquals(labels[i], shadowOf(shadowOf(tabs).getSpecByTag(pages[i])).getIndicatorLabel());
      // Two D-pad right presses move from tab 0 to tab 2. A left press delivered through the
      // controller library's onKeyEvent then moves back to tab 1.
      press(settings, KeyEvent.KEYCODE_DPAD_RIGHT);
      press(settings, KeyEvent.KEYCODE_DPAD_RIGHT);
      assertEquals(2, tabs.getCurrentTab());
      settings.onKeyEvent(new com.bda.controller.KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
      assertEquals(1, tabs.getCurrentTab());

      View rate = settings.findViewById(R.id.fab);
      assertEquals(View.VISIBLE, rate.getVisibility());
      // The rate button opens the store page for this package, hides itself and records
      // RateButtonUsed. A fresh Settings screen reads that flag and keeps the button hidden.
      rate.performClick();
      assertEquals(View.GONE, rate.getVisibility());
      assertTrue(AppInfo.getAppPrefs(settings).getBoolean("RateButtonUsed", false));
      assertEquals("market://details?id=com.dalbenor.mg", shadowOf(settings).getNextStartedActivity().getDataString());
      // The Up (home) item finishes Settings.
      shadowOf(settings).clickMenuItem(android.R.id.home);
      assertTrue(settings.isFinishing());
      settings = Robolectric.buildActivity(Preferences.class, intent).setup().get();
      assertEquals(View.GONE, settings.findViewById(R.id.fab).getVisibility());
   }

   @Test
   public void keyDialogTogglesKeysAndCancelsOrClearsTheMapping() throws Exception {
      PreferenceTab input = page("input", "mg");
      Preference fireB = input.findPreference("CfgFIREB");
      SharedPreferences prefs = AppInfo.getAppPrefs(input);
      fireB.performClick(input.joyMappingScreen);
      AlertDialog keys = input.keyDialog;
      press(input, KeyEvent.KEYCODE_BUTTON_A);
      press(input, KeyEvent.KEYCODE_BUTTON_B);
      // Each press toggles a key: A goes on, B goes on, then A goes off again, which leaves only
      // B.
      press(input, KeyEvent.KEYCODE_BUTTON_A);
      assertEquals("Mapped BUTTON_B", shadowOf(keys).getMessage().toString());
      press(input, KeyEvent.KEYCODE_BACK); // Back cancels: nothing is kept
      assertNull(input.keyDialog);
      assertFalse(keys.isShowing());
      assertFalse(prefs.contains("CfgFIREB"));

      fireB.performClick(input.joyMappingScreen);
      press(input, KeyEvent.KEYCODE_BUTTON_X);
      // The negative button discards the X press, so no mapping is written.
      input.keyDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
      TestSupport.run(100);
      assertFalse(prefs.contains("CfgFIREB"));

      // The same key three times in a row ends the dialog like Done (its two toggles cancel out).
      fireB.performClick(input.joyMappingScreen);
      // B is selected, the first X adds X, and the second X removes it. The third X ends the
      // dialog, so only B's 97 is saved.
      for (int key : new int[] {KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_X, KeyEvent.KEYCODE_BUTTON_X})
         press(input, key);
      assertEquals("97", prefs.getString("CfgFIREB", null));
      assertEquals("BUTTON_B", fireB.getSummary().toString());

      // Done with no key selected clears the mapping.
      fireB.performClick(input.joyMappingScreen);
      // Confirming with nothing selected removes the entry rather than storing an empty string,
      // and the summary falls back to "Not mapped".
      input.keyDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      TestSupport.run(100);
      assertFalse(prefs.contains("CfgFIREB"));
      assertEquals("Not mapped", fireB.getSummary().toString());
   }

   /** Opens the capture dialog of the key editor's row for the key code and presses the keys. */
   private static AlertDialog capture(KeyEditor editor, int keyCode, int... keys) throws Exception {
      // The list rows start at key code 1, so a key's row is keyCode - 1.
      shadowOf(editor.getListView()).performItemClick(keyCode - 1);
      TestSupport.run(100);
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      for (int key : keys)
         press(dialog, key);
      return dialog;
   }

   @Test
   public void keyEditorCommitsOnThreePressesAndFreesOnlyKeysStillPointingBack() throws Exception {
      KeyEditor editor = Robolectric.buildActivity(KeyEditor.class).setup().get();
      SharedPreferences prefs = AppInfo.getAppPrefs(editor);
      // Pressing the same key three times commits like the positive button and closes the dialog.
      // The mapping is stored both ways.
      AlertDialog dialog = capture(editor, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_B);
      assertFalse(dialog.isShowing());
      assertEquals(KeyEvent.KEYCODE_B, prefs.getInt("CfgKey_BUTTON_A", 0));
      assertEquals(-KeyEvent.KEYCODE_BUTTON_A, prefs.getInt("CfgKey_B", 0));

      // Back after D cancels the dialog, and key C gets no entry.
      dialog = capture(editor, KeyEvent.KEYCODE_C, KeyEvent.KEYCODE_D, KeyEvent.KEYCODE_BACK);
      assertFalse(dialog.isShowing());
      assertFalse(prefs.contains("CfgKey_C"));

      // B gets a key of its own, then BUTTON_A goes back to itself: B's own key stays.
      capture(editor, KeyEvent.KEYCODE_B, KeyEvent.KEYCODE_C).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      TestSupport.run(100);
      assertEquals(KeyEvent.KEYCODE_C, prefs.getInt("CfgKey_B", 0));
      // Mapping BUTTON_A to itself removes its entry. CfgKey_B is left alone because it now holds
      // C (67) rather than -96, so it no longer points back at BUTTON_A.
      capture(editor, KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_A).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      TestSupport.run(100);
      assertFalse(prefs.contains("CfgKey_BUTTON_A"));
      assertEquals(KeyEvent.KEYCODE_C, prefs.getInt("CfgKey_B", 0));
      assertEquals("Assigned to key C", assignment(editor, KeyEvent.KEYCODE_B - 1));
   }

   @Test
   public void layoutEditorReadsBackWhatItSavedAndResets() throws Exception {
      Intent intent = new Intent(RuntimeEnvironment.getApplication(), LayoutEditor.class).putExtra("Mode", "mg");
      LayoutEditor editor = Robolectric.buildActivity(LayoutEditor.class, intent).setup().get();
      // The invisible shape is saved as "invisible" and read back as overlayShape 6.
      shadowOf(editor).clickMenuItem(ViewIds.menuShapeInvisible);
      // This drag starts inside the default 320x240 frame, so it moves the picture down 40 px and
      // stores CfgPY.
      drag(editor.canvasView, 40, 100, 0, 40);
      editor.onBackPressed();
      SharedPreferences prefs = AppInfo.getAppPrefs(editor);
      assertEquals("invisible", prefs.getString("CfgOVRSHAPE", null));

      editor = Robolectric.buildActivity(LayoutEditor.class, intent).setup().get();
      assertEquals(6, editor.overlayShape);
      // Read back, 470 * 348 = 163560, and 163560 >> 12 = 39, so the top returns as 39, not 40.
      assertEquals(470 * ((40 << 12) / 470) >> 12, editor.screenRect.top); // kept in 1/4096 of the long side
      // Reset puts the frame back at 0,0,320,240. Leaving the editor then removes CfgPY instead of
      // saving a zero offset.
      shadowOf(editor).clickMenuItem(ViewIds.menuReset);
      assertEquals(new Rect(0, 0, 320, 240), editor.screenRect);
      shadowOf(editor).clickMenuItem(ViewIds.menuShapeCues);
      editor.onBackPressed();
      // The cues shape is stored under its name, "cues", just as the invisible shape was stored as
      // "invisible".
      assertEquals("cues", prefs.getString("CfgOVRSHAPE", null));
      assertFalse(prefs.contains("CfgPY"));
   }
}
