/*
 * Exercises the NetPlay screen opened from the emulator's menu: the server list, the typed-address
 * and become-server prompts, and the result sent back to MainActivity. setUp starts TestSupport's
 * server, registers one player as a server and starts a game. Each test then calls open(), which
 * clicks the menu item and builds the NetPlay screen that MainActivity started, and keeps its
 * controller in screen. deliver() hands NetPlay's result back to MainActivity and checks which
 * "+connect" line the core received. The row() and text() helpers look up list positions by player
 * name and read one field of a freshly built row view.
 */
package com.dalbenor.emulib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dalbenor.stubs.LocalServer;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NetPlayTest {
   /**
    * Base query for the player registry. Tests append name, server and ip parameters to register a
    * player, and fetch it bare to read back the list, which comes as text containing <name>
    * elements.
    */
   private static final String SERVERS = "http://www.netplay-server.example/netplay/?id=com.dalbenor.mg";
   private MainActivity main;
   /**
    * Set by open(). It lets a test drive the screen's lifecycle, for example destroying it to
    * check that the broadcast receiver is gone.
    */
   private ActivityController<NetPlay> screen;

   @Before
   public void setUp() throws Exception {
      TestSupport.server();
      // No ip parameter is sent here, and the first test expects this player's row to show
      // 127.0.0.1.
      TestSupport.fetch(SERVERS + "&name=Bob&server=yes");
      main = TestSupport.startGame(TestSupport.gameFile("Net.sms", "rom")).get();
   }

   @Test
   public void serverListShowsRegisteredPlayersAndBluetoothDevices() throws Exception {
      TestSupport.fetch(SERVERS + "&name=Dan&server=yes&ip=10.0.0.9"); // listed on Bob's line
      NetPlay net = open();
      // Whatever dialog NetPlay showed last must be closed once the list has finished loading.
      assertFalse(ShadowDialog.getLatestDialog().isShowing());
      ListView list = net.getListView();
      int bob = row(net, "Bob");
      assertEquals("127.0.0.1:" + LocalServer.NETPLAY_PORT, text(list, bob, ViewIds.ip));
      assertEquals("10.0.0.9:" + LocalServer.NETPLAY_PORT, text(list, row(net, "Dan"), ViewIds.ip));

      BluetoothDevice pad = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
      shadowOf(pad).setName("Pad");
      // Simulates discovery of a nearby device. The test expects a new row named "Bluetooth " plus
      // the device name, with the device address shown in the ip field.
      net.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, pad));
      TestSupport.run(200);
      int found = row(net, "Bluetooth Pad");
      assertEquals("00:11:22:33:44:55", text(list, found, ViewIds.ip));

      int rows = list.getAdapter().getCount();
      // After the screen is destroyed, the same broadcast must leave the row count unchanged, so
      // the receiver has to be unregistered during teardown.
      screen.pause().stop().destroy();
      net.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, pad));
      TestSupport.run(200);
      assertEquals(rows, list.getAdapter().getCount());
   }

   @Test
   public void tappingAServerRowConnectsTheCoreToIt() throws Exception {
      NetPlay net = open();
      int bob = row(net, "Bob");
      // The row index is passed both as the position and as the id.
      net.getListView().performItemClick(null, bob, bob);
      assertEquals(Activity.RESULT_OK, shadowOf(net).getResultCode());
      Intent result = shadowOf(net).getResultIntent();
      // The chosen host travels as the result intent's action and the port as the "Port" extra,
      // not as data.
      assertEquals("127.0.0.1", result.getAction());
      assertEquals(LocalServer.NETPLAY_PORT, result.getIntExtra("Port", 0));
      assertTrue(net.isFinishing());
      deliver(net, "+connect=127.0.0.1");
   }

   @Test
   public void typedAddressIsSavedAndConnected() throws Exception {
      NetPlay net = open();
      // Menu item 1 is the address prompt. The surrounding spaces are trimmed before the address
      // is saved as NetPlayIP and returned.
      answerMenuDialog(net, 1, " peer.example ");
      assertEquals("peer.example", AppInfo.getAppPrefs(net).getString("NetPlayIP", null));
      assertEquals("peer.example", shadowOf(net).getResultIntent().getAction());
      deliver(net, "+connect=peer.example");
   }

   @Test
   public void becomingAServerRegistersThePlayerName() throws Exception {
      NetPlay net = open();
      // Menu item 2 registers this device as a server. The '&' must reach the registry as part of
      // the name rather than split the query, and the fetched list shows the name whole.
      answerMenuDialog(net, 2, "Carol&Dan");
      TestSupport.run(1500);
      assertEquals("Carol&Dan", AppInfo.getAppPrefs(net).getString("NetPlayName", null));
      assertTrue(new String(TestSupport.fetch(SERVERS), StandardCharsets.UTF_8).contains("<name>Carol&Dan</name>"));
      // An empty action means "be the host", so MainActivity sends the core a bare "+connect" with
      // no address.
      assertEquals("", shadowOf(net).getResultIntent().getAction());
      deliver(net, "+connect");
   }

   @Test
   public void emptyAddressOnlyClearsTheSavedOne() throws Exception {
      AppInfo.getAppPrefs(main).edit().putString("NetPlayIP", "old.example").commit();
      NetPlay net = open();
      // A blank answer trims to "": the saved address is overwritten with "", no result is set and
      // the screen stays open.
      answerMenuDialog(net, 1, "  ");
      assertEquals("", AppInfo.getAppPrefs(net).getString("NetPlayIP", null));
      assertEquals(Activity.RESULT_CANCELED, shadowOf(net).getResultCode());
      assertFalse(net.isFinishing());
   }

   private NetPlay open() throws Exception {
      shadowOf(main).clickMenuItem(ViewIds.menuNetPlay);
      // follow() picks up the activity MainActivity just started. The run that follows gives the
      // list time to load before the tests inspect it.
      screen = TestSupport.follow(main, NetPlay.class);
      TestSupport.run(1500);
      return screen.get();
   }

   private void deliver(NetPlay net, String command) {
      // The core's output is marked first, so the check only sees lines produced by the returned
      // result.
      TestSupport.markCore();
      TestSupport.returnResult(main, net);
      assertTrue(TestSupport.coreLines().contains(command));
   }

   private static void answerMenuDialog(NetPlay net, int item, String text) throws Exception {
      shadowOf(net).clickMenuItem(item);
      // The dialog the menu item just opened is the latest one, and answer() fills in the text and
      // confirms it.
      TestSupport.answer(ShadowAlertDialog.getLatestAlertDialog(), text);
      TestSupport.run(100);
   }

   private static int row(NetPlay net, String name) {
      // This searches NetPlay's own listEntries, not the adapter. It assumes an entry's index
      // equals its list position.
      for (int i = 0; i < net.listEntries.size(); i++)
         if (name.equals(((ServerEntry) net.listEntries.get(i)).name))
            return i;
      // A missing name fails the test with that name in the message instead of returning a bad
      // index.
      throw new AssertionError(name + " not listed");
   }

   private static String text(ListView list, int row, int id) {
      // getView is called with no view to recycle, so each call builds a fresh row from the
      // adapter's current data.
      return ((TextView) list.getAdapter().getView(row, null, list).findViewById(id)).getText().toString();
   }
}
