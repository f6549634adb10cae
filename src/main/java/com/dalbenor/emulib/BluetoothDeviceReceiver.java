package com.dalbenor.emulib;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

// Receives Bluetooth devices found during discovery
final class BluetoothDeviceReceiver extends BroadcastReceiver {
    /**
     * Discovery results go straight into netPlay.listEntries, so this receiver must be registered
     * while the list is live.
     */
    final NetPlay netPlay;
    BluetoothDeviceReceiver(NetPlay netPlay) {
        this.netPlay = netPlay;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String act = intent.getAction();

        // When discovery finds a device
        if (act.equals(BluetoothDevice.ACTION_FOUND)) {
            // Get the BluetoothDevice object from the Intent
            BluetoothDevice d = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // The toast is built but show() is never called here, so it does not appear on screen.
            Toast.makeText(context, d.getName() + " - " + d.getAddress(), Toast.LENGTH_LONG);

            // Add the device to the list of servers
            netPlay.listEntries.add(new ServerEntry(netPlay, "Bluetooth " + d.getName(), d.getAddress()));
            // The adapter may still be null when discovery reports a device, so the list is
            // refreshed only once it exists.
            if (netPlay.adapter != null)
                netPlay.adapter.notifyDataSetChanged();
        }
    }
}
