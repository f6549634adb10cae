/*
 * Sets up a single insecure RFCOMM link between two devices under the "NetPlay" service name, with
 * device discovery as a separate static step. A caller first runs startDiscovery to receive found
 * devices through its own receiver. It then calls connect with a peer address to act as client, or
 * with null to act as server. The connected socket is kept in the instance, and both sides must
 * use the same service UUID literal.
 */
package com.dalbenor.emulib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import java.util.UUID;

final class BluetoothLink {
	private static BluetoothLink instance = null;

	private BluetoothServerSocket serverSocket;
	private BluetoothSocket socket;
	String address;
	private Thread acceptThread;

	public BluetoothLink() {
		serverSocket = null;
		socket = null;
		address = null;
		acceptThread = new Thread(new BluetoothConnectRunnable(this));
	}

	/**
	 * Returns true once discovery has been started. Any exception yields false, including a device
	 * with no adapter, where getDefaultAdapter returns null. The receiver gets ACTION_FOUND
	 * broadcasts and is never unregistered here.
	 */
	public static boolean startDiscovery(Context context, BroadcastReceiver receiver) {
		boolean started = false;
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (adapter.isDiscovering())
				adapter.cancelDiscovery();

			IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
			context.registerReceiver(receiver, filter);
			adapter.startDiscovery();
			started = true;
			
		} catch (Exception except) {
			// Discovery failed
			Log.i("emulib", "BT Discovery: Failed (" + except.toString() + ")");
		}
		return started;
	}

	/**
	 * Blocks until a link exists or fails. Server mode waits in accept for one peer and then
	 * closes the listening socket, so no further peers are taken. Client mode stops discovery
	 * before connecting. On any exception both sockets are closed and cleared, so after the call
	 * socket is either connected or null.
	 */
	public final boolean connect(String slave) {
		try {
			final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			if (slave == null) {
				// Server mode
				Log.i("emulib", "BT Server: Starting...");
				serverSocket = BluetoothAdapter.getDefaultAdapter().listenUsingInsecureRfcommWithServiceRecord("NetPlay", UUID.fromString("65309D78-FE17-10A0-8200-01AE220067C1"));
				socket = serverSocket.accept();
				serverSocket.close();
				serverSocket = null;

			} else {
				// Client mode
				Log.i("emulib", "BT Client: Connecting to " + slave + "...");
				BluetoothDevice dev = adapter.getRemoteDevice(slave);
				socket = dev.createInsecureRfcommSocketToServiceRecord(UUID.fromString("65309D78-FE17-10A0-8200-01AE220067C1"));
				adapter.cancelDiscovery();
				socket.connect();
			}

			Log.i("emulib", "BT " + (slave == null ? "Server" : "Client") + ": Connection " + (socket == null ? "failed" : "succeeded"));
			return (socket != null);
		} catch (Exception except) {
			// Connection failed
			Log.i("emulib", "BT " + (slave == null ? "Server" : "Client") + ": Connection failed (" + except.toString() + ")");
			try { if (serverSocket != null) serverSocket.close(); } catch (Exception e) {}
			try { if (socket != null) socket.close(); } catch (Exception e) {}
			serverSocket = null;
			socket = null;
			return false;
		}
	}
}
