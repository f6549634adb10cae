/*
 * Shows a short toast on the manager's activity with the sign-in error text; startAuthentication
 * posts it with runOnUiThread.
 */
package com.dalbenor.emulib;

import android.widget.Toast;

final class LoginFailureToast implements Runnable {
    final DropboxManager manager;
    final String message;

    LoginFailureToast(DropboxManager manager, String message) {
        this.manager = manager;
        this.message = message;
    }

    @Override
    public final void run() {
        Toast.makeText(manager.activity, "Failed DropBox login: " + message, Toast.LENGTH_SHORT).show();
    }
}
