/*
 * Robolectric tests for the cheat editor, the cheat book and the palette editor, opened from a
 * running game or straight from an intent. Each test writes game and cheat files through
 * TestSupport, then drives rows, row buttons, dialogs and menus through Robolectric shadows. It
 * checks the files written beside the game and, after the screen's result is handed back to
 * MainActivity, the core commands logged between markCore and coreLines. TestSupport.run drains
 * queued main-looper work before each check.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CheatsTest {
   /** A text of one row, from the view its adapter gives. */
   private static String row(ListView list, int position, int textId) {
      // Builds a new row view from the adapter instead of reading the list's children, so it
      // reflects the adapter's data at the moment of the call.
      return ((TextView) list.getAdapter().getView(position, null, list).findViewById(textId)).getText().toString();
   }

   private static AlertDialog tapRow(ListView list, int position) {
      // populateItems lays the rows out so performItemClick reaches the list's click listener. The
      // returned dialog is simply the latest one, and is stale if the tap opened none.
      shadowOf(list).populateItems();
      shadowOf(list).performItemClick(position);
      return ShadowAlertDialog.getLatestAlertDialog();
   }

   private static void type(AlertDialog dialog, String text) throws InterruptedException {
      // After answer fills in the dialog, run(0) lets the work it posted on the main looper finish
      // before the caller reads the list.
      TestSupport.answer(dialog, text);
      TestSupport.run(0);
   }

   /** A dialog button; its listener runs from the main looper. */
   private static void click(AlertDialog dialog, int button) throws InterruptedException {
      dialog.getButton(button).performClick();
      TestSupport.run(0);
   }

   /** A button of a cheat editor row: 1 Up, 2 Down, 3 Delete (beside the text aV). */
   private static void button(ListView list, int position, int index) {
      // Buttons are found as siblings of the cheat text inside its parent ViewGroup, so the
      // indices depend on the row layout's child order.
      shadowOf(list).populateItems();
      ((ViewGroup) list.getChildAt(position).findViewById(ViewIds.cheatText).getParent()).getChildAt(index).performClick();
   }

   /** Long-presses a row and picks an item of the context menu that opens. */
   private static void contextItem(ListView list, int position, int itemId) {
      shadowOf(list).populateItems();
      list.showContextMenuForChild(list.getChildAt(position));
      AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
      // Items are matched by id rather than position; if no item has the id nothing is clicked and
      // the test fails later, at its assertion.
      for (int i = 0; i < menu.getListView().getCount(); i++)
         if (((MenuItem) menu.getListView().getItemAtPosition(i)).getItemId() == itemId)
            shadowOf(menu).clickOnItem(i);
   }

   private static List<String> lines(File file) throws Exception {
      return Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
   }

   private static void back(Activity activity) {
      // A down and an up event are both sent, as a real press would, so the activity sees
      // whichever half it acts on.
      activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
      activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
   }

   /** Hands the result of the screen that MainActivity started back to it, as the host does. */
   private static void deliver(MainActivity main, Intent started, Activity screen) {
      // The code and intent are read from the finished screen's shadow, so the screen must have
      // set its result before this is called.
      shadowOf(main).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
   }

   @Test
   public void cheatEditorEditsAndSavesTheGamesCheats() throws Exception {
      File game = TestSupport.gameFile("Edit.sms", "rom");
      // Two codes around a line that is not one; the editor lists only the codes.
      File cht = TestSupport.gameFile("Edit.cht", "C0A5-09\nnot a cheat\nC0A6-01\n");
      MainActivity main = TestSupport.startGame(game).get();
      Menu menu = new PopupMenu(main, main.getWindow().getDecorView()).getMenu();
      main.onCreateOptionsMenu(menu);
      // onCreateOptionsMenu fills a throwaway PopupMenu's Menu, so the item's visibility can be
      // checked without opening the options panel.
      assertTrue(menu.findItem(ViewIds.menuCheatEditor).isVisible());
      shadowOf(main).clickMenuItem(ViewIds.menuCheatEditor);
      // The intent is peeked before follow starts the editor from it, and it is handed back later
      // together with the editor's result.
      Intent started = shadowOf(main).peekNextStartedActivityForResult().intent;
      com.dalbenor.mg.CheatEditor editor = TestSupport.follow(main, com.dalbenor.mg.CheatEditor.class).get();
      ListView list = editor.getListView();
      // Two cheat rows plus the add row; "not a cheat" gets no row.
      assertEquals(3, list.getAdapter().getCount());
      assertEquals("C0A6-01", row(list, 1, ViewIds.cheatText));
      assertEquals(editor.getString(StringIds.addCheatLabel), row(list, 2, ViewIds.cheatText));

      // Add: every code in the text; a text with none gives the toast.
      type(tapRow(list, 2), "c100-01, C101-02 and C10-1");
      // Only "c100-01" and "C101-02" match Cheat.ANY ("C10-1" is too short). They are appended in
      // text order after the two cheats, so there are 5 rows and the add row moves to 4.
      assertEquals(5, list.getAdapter().getCount());
      type(tapRow(list, 4), "nothing");
      assertEquals(editor.getString(StringIds.noValidCheat), ShadowToast.getTextOfLatestToast());
      // Edit: invalid text is refused, a cheat replaces the old one.
      type(tapRow(list, 0), "C0A5-9");
      // "C0A5-9" has one value digit, so it is not a cheat and the row keeps its old code.
      assertEquals("C0A5-09", row(list, 0, ViewIds.cheatText));
      type(tapRow(list, 0), "  C0A5-FF ");
      // The spaces around "  C0A5-FF " are trimmed before the check, so it is accepted and shown
      // without them.
      assertEquals("C0A5-FF", row(list, 0, ViewIds.cheatText));
      // The row's buttons: delete row 1, move the new row 2 up, then row 0 down.
      button(list, 1, 3);
      button(list, 2, 1);
      button(list, 0, 2);
      // The editor hides a cheat row's checkbox; the cheat book shows it.
      assertEquals(View.GONE, list.getChildAt(0).findViewById(ViewIds.cheatCheckBox).getVisibility());

      shadowOf(editor).clickMenuItem(ViewIds.saveAndExit);
      assertTrue(editor.isFinishing());
      // The saved file keeps each code as typed, lowercase included, and the original's non-cheat
      // line is gone.
      assertEquals(Arrays.asList("C101-02", "C0A5-FF", "c100-01"), lines(cht));
      TestSupport.markCore();
      deliver(main, started, editor);
      // Only lines after markCore are returned, so these commands come from handing back the
      // editor's result: the file is loaded and cheats are switched on.
      List<String> core = TestSupport.coreLines();
      assertTrue(core.toString(), core.contains("!loadcheats " + cht.getPath()));
      assertTrue(core.toString(), core.contains("!cheats on"));
   }

   @Test
   public void cheatopediaOpensTheGamesSetAndSavesTheSelectedCheats() throws Exception {
      // 512 characters of one repeated letter; AppInfo.getRomName of this file is the ID the set
      // below is keyed by.
      char[] rom = new char[512];
      Arrays.fill(rom, 'r');
      File game = TestSupport.gameFile("Book.sms", new String(rom));
      // The cheats.chts one folder above the game: the root lists "Book", whose set matches this
      // game by ID and holds two valid codes and one, "bad", that fails Cheat.LINE.
      TestSupport.gameFile("../cheats.chts", "[ROOT]\nMenu=Book\n[Book]\nID=" + AppInfo.getRomName(game.getPath())
            + "\nNote=From the test\nCode=C0A6-63:Max score\nCode=C0A5-09:Infinite lives\nCode=bad:Not a cheat\n");
      MainActivity main = TestSupport.startGame(game).get();
      shadowOf(main).clickMenuItem(ViewIds.menuCheatopedia);
      Intent started = shadowOf(main).peekNextStartedActivityForResult().intent;
      com.dalbenor.mg.Cheatopedia book = TestSupport.follow(main, com.dalbenor.mg.Cheatopedia.class).get();
      // Gives the book time to finish loading the set before the list is read.
      TestSupport.run(500);
      ListView list = book.getListView();
      assertEquals("Book", book.getTitle().toString());
      // The matching set opens directly, titled with its name. It has 2 rows because the "bad"
      // code is left out.
      assertEquals(2, list.getAdapter().getCount());
      assertEquals("Max score", row(list, 0, ViewIds.cheatName));

      tapRow(list, 0);
      // Tapping a cheat row toggles its checkbox instead of opening a dialog.
      assertTrue(((CheckBox) list.getChildAt(0).findViewById(ViewIds.cheatCheckBox)).isChecked());
      // Back walks up to the root; its row opens the set again, the choice kept; sort orders it.
      back(book);
      assertEquals("Cheatopedia", book.getTitle().toString());
      assertEquals("Book", row(list, 0, ViewIds.cheatName));
      tapRow(list, 0);
      shadowOf(book).clickMenuItem(ViewIds.sortCheats);
      // Sorting is by cheat name, so "Infinite lives" moves ahead of "Max score", which stays
      // checked.
      assertEquals("Infinite lives", row(list, 0, ViewIds.cheatName));

      shadowOf(book).clickMenuItem(ViewIds.saveCheats);
      assertTrue(book.isFinishing());
      File cht = new File(game.getParent(), "Book.cht");
      // Only the checked cheat is written, one code per line, to a .cht beside the game named
      // after it.
      assertEquals(Arrays.asList("C0A6-63"), lines(cht));
      TestSupport.markCore();
      deliver(main, started, book);
      assertTrue(TestSupport.coreLines().contains("!loadcheats " + cht.getPath()));
   }

   @Test
   public void paletteEditorStoresPickedColoursBesideTheGame() throws Exception {
      File game = TestSupport.gameFile("Colors.sg", "rom");
      MainActivity main = TestSupport.startGame(game).get();
      shadowOf(main).clickMenuItem(ViewIds.menuPaletteEditor);
      Intent started = shadowOf(main).peekNextStartedActivityForResult().intent;
      PaletteEditor editor = TestSupport.follow(main, com.dalbenor.mg.PaletteEditor.class).get();
      ListView list = editor.getListView();
      // One row per default colour, shown as name and hex value.
      assertEquals(16, list.getAdapter().getCount());
      assertEquals("White: #FFFFFF", row(list, 15, ViewIds.tv));

      // OK stores the picked colour; Cancel and Back keep it. The picker leaves the dialog each time.
      AlertDialog dialog = tapRow(list, 2);
      assertSame(editor.colorPickerView, shadowOf(dialog).getView());
      ViewGroup picker = (ViewGroup) editor.colorPickerView;
      ((SeekBar) picker.getChildAt(0)).setProgress(0x12);
      ((SeekBar) picker.getChildAt(1)).setProgress(0x34);
      ((SeekBar) picker.getChildAt(2)).setProgress(0x56);
      // Bars 0, 1 and 2 set red 0x12, green 0x34 and blue 0x56, which gives #123456 for row 2 once
      // OK is pressed.
      click(dialog, DialogInterface.BUTTON_POSITIVE);
      assertNull(picker.getParent());
      click(tapRow(list, 3), DialogInterface.BUTTON_NEGATIVE);
      assertNull(picker.getParent());
      // cancel() stands for Back on the dialog; run(0) lets its cancel handling finish before the
      // parent check.
      tapRow(list, 4).cancel();
      TestSupport.run(0);
      assertNull(picker.getParent());
      // Only the colour confirmed with OK changed; row 3 kept its default after Cancel.
      assertEquals("Medium Green: #123456", row(list, 2, ViewIds.tv));
      assertEquals("Light Green: #5EDC78", row(list, 3, ViewIds.tv));

      // Back saves the palette and returns the .pal beside the game, named after it, as the
      // result's data.
      editor.onBackPressed();
      File pal = new File(game.getParent(), "Colors.pal");
      assertEquals(pal.getPath(), shadowOf(editor).getResultIntent().getData().getPath());
      byte[] data = Files.readAllBytes(pal.toPath());
      // 48 bytes is 16 colours of 3 bytes each. Byte 8 is the last of colour 2's bytes 6 to 8, the
      // blue 0x56 picked above.
      assertEquals(48, data.length);
      assertEquals(0x56, data[8]);
      TestSupport.markCore();
      deliver(main, started, editor);
      assertTrue(TestSupport.coreLines().contains("!loadpalette " + pal.getPath()));

      // The chooser's context menu starts it too (request 3); it starts from the saved file. (Past the
      // first start's dialogs, which hold the first list load back.)
      AppInfo.getAppPrefs(main).edit().putInt("RunCount", 2).putString("Version", "1.0").commit();
      FileChooser chooser = Robolectric.buildActivity(FileChooser.class,
            new Intent(Intent.ACTION_VIEW, Uri.fromFile(game.getParentFile()))).setup().get();
      TestSupport.run(1000);
      ListView files = chooser.getListView();
      shadowOf(files).populateItems();
      // findIndexOfItemContainingText matches a substring, so "Colors" finds the row whether or
      // not the list shows the extension.
      contextItem(files, shadowOf(files).findIndexOfItemContainingText("Colors"), ViewIds.menuPaletteEditor);
      assertEquals(3, shadowOf(chooser).peekNextStartedActivityForResult().requestCode);
      editor = TestSupport.follow(chooser, com.dalbenor.mg.PaletteEditor.class).get();
      // The second editor starts from the .pal written earlier, so row 2 still shows the picked
      // colour.
      assertEquals("Medium Green: #123456", row(editor.getListView(), 2, ViewIds.tv));
   }

   @Test
   public void cheatEditorReloadsRefusesMovesPastTheEndsAndRemovesAnEmptyFile() throws Exception {
      File game = TestSupport.gameFile("Gone.sms", "rom");
      File cht = TestSupport.gameFile("Gone.cht", "C0A5-09\n");
      CheatEditor editor = Robolectric.buildActivity(com.dalbenor.mg.CheatEditor.class,
            new Intent(Intent.ACTION_VIEW, Uri.fromFile(game))).setup().get();
      type(tapRow(editor.getListView(), 1), "C100-01");
      // One cheat from the file, the added one, and the add row.
      assertEquals(3, editor.getListView().getAdapter().getCount());
      // Reload reads the file again and drops the unsaved cheat.
      shadowOf(editor).clickMenuItem(ViewIds.reloadItem);
      ListView list = editor.getListView();
      assertEquals(2, list.getAdapter().getCount());
      // Up on the first row, Down on the last cheat and Delete on the add row change nothing.
      button(list, 0, 1);
      button(list, 0, 2);
      button(list, 1, 3);
      assertEquals("C0A5-09", row(list, 0, ViewIds.cheatText));
      assertEquals(2, list.getAdapter().getCount());
      // Deleting the only cheat leaves just the add row.
      button(list, 0, 3);

      back(editor);
      assertTrue(editor.isFinishing());
      // With no cheats left, Back still returns RESULT_OK, and the .cht is removed instead of
      // being written empty.
      assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
      assertFalse(cht.exists());
   }

   @Test
   public void cheatEditorThatCannotWriteTheFileSaysSoAndReportsNoChange() throws Exception {
      File game = TestSupport.gameFile("Locked.sms", "rom");
      File cht = new File(game.getParent(), "Locked.cht");
      cht.mkdirs(); // a folder where the file should go
      CheatEditor editor = Robolectric.buildActivity(com.dalbenor.mg.CheatEditor.class,
            new Intent(Intent.ACTION_VIEW, Uri.fromFile(game))).setup().get();
      new File(AppInfo.getStoragePath(cht.getPath())).mkdirs(); // and where the fallback goes
      // With no .cht present, row 0 is the add row.
      type(tapRow(editor.getListView(), 0), "C100-01");
      shadowOf(editor).clickMenuItem(ViewIds.saveAndExit);
      // Both write targets are folders, so saving fails. The toast names the game's .cht path and
      // the result is RESULT_CANCELED, which makes MainActivity send the core nothing.
      assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
      assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Failed saving " + cht.getPath()));
   }

   @Test
   public void cheatopediaFallsBackToTheRootAndLoadsFileSetsFromTheirOwnFile() throws Exception {
      // 300 zero characters, a ROM for which no set names this game, so the book stays on its root
      // menu.
      char[] rom = new char[300];
      File game = TestSupport.gameFile("Unknown.sms", new String(rom));
      // The root's Other entry names its set's own file through a File= path; the test expects
      // that path to reach the file written next.
      TestSupport.gameFile("../cheats.chts", "[ROOT]\nMenu=Other\n[Other]\nFile=/sdcard/more/other.chts\n");
      TestSupport.gameFile("../more/other.chts", "[Other]\nNote=Its own file\nCode=C0A5-09:Lives\n");
      Cheatopedia book = Robolectric.buildActivity(com.dalbenor.mg.Cheatopedia.class,
            new Intent(Intent.ACTION_VIEW, Uri.fromFile(game))).setup().get();
      TestSupport.run(500);
      ListView list = book.getListView();
      assertEquals("Cheatopedia", book.getTitle().toString());
      View other = list.getAdapter().getView(0, null, list);
      // A root row that leads to a set shows the arrow and hides the code text and its container.
      assertEquals(View.VISIBLE, other.findViewById(ViewIds.cheatArrow).getVisibility());
      assertEquals(View.GONE, ((View) other.findViewById(ViewIds.cheatText).getParent()).getVisibility());

      tapRow(list, 0);
      TestSupport.run(500);
      assertEquals("Other", book.getTitle().toString());
      // Opening the entry loads its own file: the set's name becomes the title and its one cheat
      // is listed.
      assertEquals("Lives", row(list, 0, ViewIds.cheatName));
      // Report a bad cheat from its context menu.
      contextItem(list, 0, ViewIds.reportBadCheat);
      assertEquals(book.getString(StringIds.badCheatReported), ShadowToast.getTextOfLatestToast());

      back(book);
      TestSupport.run(500);
      // Back returns to the root, where Other is the row again.
      assertEquals("Other", row(list, 0, ViewIds.cheatName));
      assertEquals("Cheatopedia", book.getTitle().toString());
      shadowOf(book).clickMenuItem(ViewIds.saveCheats);
      assertTrue(book.isFinishing());
      // No cheat was checked, so saving writes no file and returns RESULT_CANCELED.
      assertEquals(Activity.RESULT_CANCELED, shadowOf(book).getResultCode());
      assertFalse(new File(game.getParent(), "Unknown.cht").exists());
   }
}
