/*
 * Receives the outcome of a cheat load on the handler's thread and closes the progress dialog. For
 * what=1 with a result, it installs the map as cheatsByKey, marks folder as rootOrigin and opens
 * the set whose id is path. A null result, or what=2, only closes the dialog.
 */
package com.dalbenor.emulib;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

import java.util.HashMap;

final class CheatopediaHandler extends Handler {
    final Cheatopedia cheatopedia;
    final ProgressDialog dialog;
    final String path;
    final String folder;

    CheatopediaHandler(Cheatopedia cheatopedia, ProgressDialog dialog, String path, String folder) {
        this.cheatopedia = cheatopedia;
        this.dialog = dialog;
        this.path = path;
        this.folder = folder;
    }

    @Override
    public final void handleMessage(Message msg) {
        switch (msg.what) {
        case 1:
            dialog.dismiss();
            if (msg.obj != null) {
                cheatopedia.cheatsByKey = (HashMap)msg.obj;

                CheatCategory set = cheatopedia.findSetById(path);
                // An unknown id resets navigation: the stack is emptied and the ROOT set is loaded
                // instead.
                if (set == null) {
                    cheatopedia.cheatStack.clear();
                    cheatopedia.loadCheats("ROOT", "ROOT.chts");
                    break;
                }

                cheatopedia.rootOrigin = folder;
                cheatopedia.openCheatSet(set.name);
            }
            break;

        case 2:
            dialog.dismiss();
            break;
        }
    }
}
