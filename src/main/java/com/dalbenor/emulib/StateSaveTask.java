/*
 * Runs with a ProgressDialog showing and the state already fetched into the entry. It writes the
 * state bytes to exchange.stateFile, and the screenshot, if any, as a PNG to exchange.screenFile.
 * After both writes it ends the activity with RESULT_OK. Any exception shows a toast instead. The
 * progress dialog is dismissed on every path.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.widget.Toast;

import java.io.FileOutputStream;

// Writes the fetched state and its screenshot out to disk
final class StateSaveTask implements Runnable {
    final StateExchange exchange;
    final ExchangeEntry entry;
    final ProgressDialog dialog;
    StateSaveTask(StateExchange exchange, ExchangeEntry entry, ProgressDialog dialog) {
        this.exchange = exchange;
        this.entry = entry;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        // With no state bytes nothing is written and the activity stays open; only the dialog is
        // dismissed.
        if (entry.stateBytes != null) try {
            FileOutputStream out;

            try {
                // false truncates any existing file; if the path cannot be opened, a second try
                // uses the path that AppInfo.getStoragePath derives from it.
                out = new FileOutputStream(exchange.stateFile, false);
            } catch (java.io.FileNotFoundException e) {
                // Build the destination filename
                out = new FileOutputStream(
                    AppInfo.getStoragePath(exchange.stateFile.getAbsolutePath()),
                    false
                );
            }

            try {
                out.write(entry.stateBytes);
            } finally {
                // The finally block closes the stream even when the write throws, and that
                // exception then goes on to the toast.
                out.close();
            }

            // A missing screenshot is allowed; only the state file is written.
            if (entry.screenshot != null) {
                try {
                    out = new FileOutputStream(exchange.screenFile, false);
                } catch (java.io.FileNotFoundException e) {
                    // Build the destination filename
                    out = new FileOutputStream(
                        AppInfo.getStoragePath(exchange.screenFile.getAbsolutePath()),
                        false
                    );
                }
                try {
                    // PNG is lossless, so the quality argument of 0 has no effect.
                    entry.screenshot.compress(Bitmap.CompressFormat.PNG, 0, out);
                } finally {
                    out.close();
                }
            }

            // The activity closes only after a full write; on any exception it stays open and says why.
            exchange.setResult(Activity.RESULT_OK);
            exchange.finish();
        } catch (Exception e) {
            Toast.makeText(exchange, "Failed saving the state: " + e.toString(), Toast.LENGTH_SHORT).show();
        }
        // Runs after success and after failure alike.
        dialog.dismiss();
    }
}
