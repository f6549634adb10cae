/*
 * Saves the text typed into the address dialog and then starts a network game. The text becomes
 * the player name when acting as server, or the remote IP when joining, and is stored both on the
 * NetPlay activity and in the app preferences. A client returns the address to the caller and
 * closes the activity. A server hands off to ServerRegisterThread, which registers this device and
 * then closes the activity.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;
import android.widget.Toast;

final class AddressDialogClickListener implements DialogInterface.OnClickListener {
    final NetPlay netPlay;
    final EditText input;
    final boolean isServer;
    AddressDialogClickListener(NetPlay netPlay, EditText input, boolean isServer) {
        this.netPlay = netPlay;
        this.input = input;
        this.isServer = isServer;
    }

    @Override
    public final void onClick(DialogInterface dialog, int whichButton) {
        String host = input.getText().toString().replaceAll("\\s*", "");

        SharedPreferences.Editor editor = AppInfo.getAppPrefs(netPlay.getApplicationContext()).edit();

        if (isServer)
            editor.putString("NetPlayName", netPlay.playerName = host);
        else
            editor.putString("NetPlayIP", netPlay.remoteIp = host);

        editor.commit();

        // The save comes before this check, so empty input still overwrites the stored value with
        // an empty string but starts nothing.
        if (host.equals("")) return;

        Toast.makeText(
            netPlay.getApplicationContext(), (
            isServer ?
            "Becoming server at " + netPlay.localIp :
            "Connecting to " + netPlay.remoteIp) + "...",
            Toast.LENGTH_LONG
        ).show();

        if (!isServer) {
            // The address travels to the caller as the Intent's action string.
            netPlay.setResult(Activity.RESULT_OK, new Intent(netPlay.remoteIp));
            netPlay.finish();
        } else new ServerRegisterThread(this).start();
    }
}
