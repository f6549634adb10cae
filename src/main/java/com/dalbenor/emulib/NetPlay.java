/*
 * Opponent picker. onCreate starts Bluetooth discovery and a ServerListFetcher thread, and both
 * feed rows into listEntries through adapter, while a cancelable spinner covers the fetch. The
 * result stays RESULT_CANCELED unless a row is picked. The typed-address and become-server options
 * are both handled by AddressDialogClickListener, with a flag telling which one was chosen.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Lists the players serving this package (from the net-play server and Bluetooth discovery).
 * Picking one returns RESULT_OK with the address as the intent's action and the "Port" extra; the
 * options menu connects to a typed address or registers this device as a server.
 */
public class NetPlay extends ListActivity
{
    /**
     * Defaults for the two input dialogs, read from NetPlayName and NetPlayIP; each is empty when
     * nothing has been stored yet.
     */
    String playerName;
    String remoteIp;
    String localIp;
    String remotePackage;
    ArrayList listEntries;
    ServerListAdapter adapter;
    private BluetoothDeviceReceiver receiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Set first, so leaving by Back or a failed setup reports cancellation to the caller.
        setResult(Activity.RESULT_CANCELED);

        SharedPreferences prefs = AppInfo.getAppPrefs(getApplicationContext());
        playerName    = prefs.getString("NetPlayName", "");
        remoteIp      = prefs.getString("NetPlayIP", "");
        localIp       = AppInfo.getLocalIpAddress();
        remotePackage = getPackageName();

        listEntries = new ArrayList();
        adapter = new ServerListAdapter(this, this, LayoutIds.serverRow, listEntries);
        setListAdapter(adapter);

        // Bluetooth devices found are added to the list as they come
        receiver = new BluetoothDeviceReceiver(this);
        BluetoothLink.startDiscovery(this, receiver);

        // Fetch the server list behind a progress dialog that cancels the fetch
        ProgressDialog prog = new ProgressDialog(this);
        prog.setMessage("Getting server list...");
        prog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        prog.setCancelable(true);
        // The Handler is created here on the UI thread, so anything the fetcher posts to it runs
        // there. NotifyAndDismissTask is given the dialog it works with.
        ServerListFetcher fetcher = new ServerListFetcher(this, new Handler(), new NotifyAndDismissTask(this, prog));
        // Attached before the fetch starts, so cancelling the dialog can always reach the running
        // fetcher.
        prog.setOnCancelListener(new CancelInterruptListener(this, fetcher));
        prog.show();
        fetcher.start();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Discovery may have failed before the receiver was registered
        try { unregisterReceiver(receiver); } catch(Exception e) {}
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        super.onListItemClick(l, v, position, id);
        ServerEntry entry = adapter.getEntry(position);
        // The address is carried as the intent's action string. The port is cast to int so it is
        // stored as an int extra and must be read back with getIntExtra.
        setResult(Activity.RESULT_OK, new Intent(entry.address).putExtra("Port", (int)entry.port));
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(Menu.NONE, 1, Menu.NONE, "Connect to address");
        menu.add(Menu.NONE, 2, Menu.NONE, "Become server");
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Only ids 1 and 2 come from the menu built above; anything else goes to the default
        // handling.
        if(item.getItemId() != 1 && item.getItemId() != 2)
            return super.onOptionsItemSelected(item);

        // Item 2 asks for the player name to serve as, item 1 for the address to connect to
        boolean isServer = item.getItemId() == 2;
        EditText input = new EditText(this);
        input.setSingleLine(true);
        // Pre-filled with the last stored name or address.
        input.setText(isServer ? playerName : remoteIp);

        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle(isServer ? "Player name" : "Server address");
        alert.setView(input);
        // isServer tells the listener which of the two values the text field holds.
        alert.setPositiveButton("Ok", new AddressDialogClickListener(this, input, isServer));
        alert.setNegativeButton("Cancel", new NoOpClickListener(this));
        alert.show();
        return true;
    }
}
