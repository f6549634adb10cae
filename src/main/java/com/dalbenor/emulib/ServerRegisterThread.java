/*
 * Runs off the UI thread to register this device as a server. It sends a request with the
 * URL-encoded player name, the remote package id and the local IP. Then it ends the NetPlay
 * activity with RESULT_OK, whether or not the request succeeded.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.content.Intent;

import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;

final class ServerRegisterThread extends Thread {
    final AddressDialogClickListener parent;
    ServerRegisterThread(AddressDialogClickListener parent) {
        this.parent = parent;
    }

    @Override
    public final void run() {
        try {
            // Register this device as a server
            URL url = new URL("http://www.netplay-server.example/netplay/?name=" + URLEncoder.encode(parent.netPlay.playerName, "UTF-8") + "&id=" + parent.netPlay.remotePackage + "&server=yes&ip=" + parent.netPlay.localIp);
            // Opening the stream sends the request; the response is never read, only closed.
            InputStreamReader isr = new InputStreamReader(url.openStream());
            isr.close();
        } catch (Exception e) {}

        // The result Intent has an empty action. A client instead returns the remote address here,
        // so the caller can tell the two apart.
        parent.netPlay.setResult(Activity.RESULT_OK, new Intent(""));
        parent.netPlay.finish();
    }
}
