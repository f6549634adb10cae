/*
 * Drives the state-exchange screen under Robolectric against the test server that
 * TestSupport.server() starts before every test. Other players' states are posted to that server
 * directly over HTTP, and the screen is opened from the running game's menu. The tests then check
 * the listed rows, sharing the local auto-save, downloading into it and the core's restore, a
 * failed download, and a game too short for an id. Each test builds its own game whose name sets
 * both content and id, so states posted for one game never show up in another. Every click is
 * followed by TestSupport.run so background work and its callbacks finish before anything is
 * asserted.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExchangeTest {
   /**
    * The payload posted, written as the auto-save and compared byte for byte after both upload and
    * download.
    */
   private static final byte[] STATE = "state bytes".getBytes(StandardCharsets.UTF_8);

   @Before
   public void setUp() throws Exception {
      // Runs before every test, so post() and get() always have a server to talk to.
      TestSupport.server();
   }

   @Test
   public void listShowsSharedStatesWithNameDateAndScreenshot() throws Exception {
      File game = game("List.sms");
      post(AppInfo.getRomName(game.getPath()), "Castle", STATE, png());
      StateExchange exchange = openFromMenu(TestSupport.startGame(game).get());
      ListView list = exchange.getListView();
      ListAdapter rows = list.getAdapter();
      // Row 0 is the header row, so one posted state gives a count of 2.
      assertEquals(2, rows.getCount());
      assertEquals(exchange.getString(StringIds.firstItemHeader), text(rows.getView(0, null, list), ViewIds.entryHeader));
      android.view.View row = rows.getView(1, null, list);
      // The row view is made before the wait, so its name, date and screenshot can fill in from
      // background loading before they are read.
      TestSupport.run(1000);
      assertEquals("Castle", text(row, ViewIds.entryText));
      assertFalse(text(row, ViewIds.entryHeader).isEmpty());
      assertNotNull(((ImageView) row.findViewById(ViewIds.entryImage)).getDrawable());
   }

   @Test
   public void shareSendsAutoSaveStateAndScreenshotUnderTheTypedName() throws Exception {
      File game = game("Share.sms");
      // The auto-save is the game's base name with .sta beside it, and the screenshot is the game
      // path plus .png; sharing reads both.
      Files.write(new File(game.getParent(), "Share.sta").toPath(), STATE);
      Files.write(new File(game.getPath() + ".png").toPath(), png());
      StateExchange exchange = openFromMenu(TestSupport.startGame(game).get());
      // Only the header row, since nothing is shared for this game yet.
      assertEquals(1, exchange.getListAdapter().getCount());

      // Row 0 opens the name dialog; a name of only spaces shows the empty-name alert and shares
      // nothing, so the count stays at 1.
      typeInDialog(exchange, 0, "   ");
      assertEquals(exchange.getString(StringIds.emptyNameTitle),
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
      assertEquals(1, exchange.getListAdapter().getCount());

      // Spaces around the name are trimmed, as the title check below shows.
      typeInDialog(exchange, 0, " My save ");
      assertEquals(2, exchange.getListAdapter().getCount());
      ExchangeEntry entry = (ExchangeEntry) exchange.getListAdapter().getItem(1);
      assertEquals("My save", entry.title);
      // Fetches back by the entry's key what the server stored, proving both payloads arrived
      // unchanged.
      assertArrayEquals(STATE, get("state", entry.key));
      assertArrayEquals(png(), get("screen", entry.key));
   }

   @Test
   public void downloadWritesAutoSaveStateAndCoreRestoresIt() throws Exception {
      File game = game("Fetch.sms");
      post(AppInfo.getRomName(game.getPath()), "Boss", STATE, png());
      MainActivity main = TestSupport.startGame(game).get();
      shadowOf(main).clickMenuItem(ViewIds.menuStates);
      // The neutral button of the states dialog leads on to the exchange screen, which follow()
      // then picks up.
      ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
      TestSupport.run(100);
      StateExchange exchange = TestSupport.follow(main, StateExchange.class).get();
      TestSupport.run(1500);

      // No screenshot exists yet, so the later check proves the download wrote it.
      assertFalse(new File(game.getPath() + ".png").exists());
      // Position 1 is the first shared state after the header.
      exchange.getListView().performItemClick(null, 1, 1);
      AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
      assertEquals(exchange.getString(StringIds.loadStateTitle), shadowOf(confirm).getTitle().toString());
      confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      TestSupport.run(1500);
      File sta = new File(game.getParent(), "Fetch.sta");
      assertArrayEquals(STATE, Files.readAllBytes(sta.toPath()));
      assertTrue(new File(game.getPath() + ".png").length() > 0);
      assertEquals(Activity.RESULT_OK, shadowOf(exchange).getResultCode());
      assertTrue(exchange.isFinishing());

      // After returning the result to the game, the core must have been sent a restore command
      // naming the written auto-save.
      TestSupport.markCore();
      TestSupport.returnResult(main, exchange);
      assertTrue(TestSupport.coreLines().contains("!restore " + sta.getPath()));
   }

   @Test
   public void failedDownloadKeepsTheScreenOpenAndWritesNothing() throws Exception {
      File game = game("Gone.sms");
      StateExchange exchange = openFromMenu(TestSupport.startGame(game).get());
      // A key the server never received, so the download after confirming fails.
      exchange.states.add(new ExchangeEntry(999999, "Missing", 1));
      exchange.getListView().performItemClick(null, 1, 1);
      ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
      TestSupport.run(1500);
      assertFalse(new File(game.getParent(), "Gone.sta").exists());
      // A failed fetch leaves RESULT_CANCELED, the screen open and no .sta written.
      assertEquals(Activity.RESULT_CANCELED, shadowOf(exchange).getResultCode());
      assertFalse(exchange.isFinishing());
   }

   @Test
   public void gameTooShortForAnIdGetsNoList() throws Exception {
      // The content "rom" is 3 bytes, too short to derive an id, so both states and the adapter
      // stay null.
      StateExchange exchange = openFromMenu(TestSupport.startGame(TestSupport.gameFile("Tiny.sms", "rom")).get());
      assertNull(exchange.states);
      assertNull(exchange.getListAdapter());
   }

   /** A game of 300 bytes (enough for its id) whose content, and so id, differs with its name. */
   private static File game(String name) throws Exception {
      // Repeats the name until there are at least 300 chars: "List.sms" (8 chars) takes 38 copies,
      // 304 bytes.
      StringBuilder text = new StringBuilder();
      while (text.length() < 300)
         text.append(name);
      return TestSupport.gameFile(name, text.toString());
   }

   private static StateExchange openFromMenu(MainActivity main) throws Exception {
      shadowOf(main).clickMenuItem(ViewIds.menuExchange);
      StateExchange exchange = TestSupport.follow(main, StateExchange.class).get();
      // Long enough for the list to load from the server.
      TestSupport.run(1500);
      return exchange;
   }

   private static void typeInDialog(StateExchange exchange, int row, String name) throws Exception {
      // The row's click opens a name dialog; answer() fills and confirms it.
      exchange.getListView().performItemClick(null, row, row);
      TestSupport.answer(ShadowAlertDialog.getLatestAlertDialog(), name);
      TestSupport.run(1500);
   }

   private static String text(android.view.View row, int id) {
      return ((TextView) row.findViewById(id)).getText().toString();
   }

   private static byte[] png() throws Exception {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      // A blank 8x6 RGB image encoded as PNG; the upload check compares server bytes against a
      // fresh call, so the encoding must repeat exactly.
      ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "png", out);
      return out.toByteArray();
   }

   /** Shares a state on the server as another player's app would. */
   private static void post(String id, String name, byte[] state, byte[] screen) throws Exception {
      HttpURLConnection conn = (HttpURLConnection) new URL("http://www.emulator-site.example/exchange/").openConnection();
      conn.setRequestMethod("POST");
      conn.setDoOutput(true);
      // MIME Base64 can emit '+', '/', '=' and line breaks, so each encoded payload is URL-encoded
      // again to survive as a form field.
      String form = "action=list&id=" + URLEncoder.encode(id, "UTF-8") + "&name=" + URLEncoder.encode(name, "UTF-8")
            + "&state=" + URLEncoder.encode(Base64.getMimeEncoder().encodeToString(state), "UTF-8")
            + "&screen=" + URLEncoder.encode(Base64.getMimeEncoder().encodeToString(screen), "UTF-8");
      try (OutputStream out = conn.getOutputStream()) {
         out.write(form.getBytes(StandardCharsets.UTF_8));
      }
      // A non-200 status fails the test here rather than later as a missing row.
      assertEquals(200, conn.getResponseCode());
   }

   private static byte[] get(String action, int key) throws Exception {
      // Returns the raw bytes the server holds for an entry key; the action picks the state or the
      // screenshot.
      return TestSupport.fetch("http://www.state-exchange.example/exchange/?action=" + action + "&key=" + key);
   }
}
