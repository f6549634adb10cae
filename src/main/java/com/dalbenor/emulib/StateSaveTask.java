package com.dalbenor.emulib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;

import java.io.FileOutputStream;

// Writes the fetched state and its screenshot out to disk
final class StateSaveTask implements Runnable {
    /**
     * Posted to the UI thread after fetchState; it does nothing unless state bytes were fetched.
     */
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
        if (entry.stateBytes != null) try {
            FileOutputStream out;

            // If the file cannot be opened, retries at the path AppInfo.getStoragePath gives.
            try {
                out = new FileOutputStream(exchange.stateFile, false);
            } catch (java.io.FileNotFoundException e) {
                // Build the destination filename
                out = new FileOutputStream(
                    AppInfo.getStoragePath(exchange.stateFile.getAbsolutePath()),
                    false
                );
            }

            out.write(entry.stateBytes);
            out.close();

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
                // PNG is lossless, so the quality argument of 0 is ignored.
                entry.screenshot.compress(Bitmap.CompressFormat.PNG, 0, out);
                out.close();
            }

            // The activity closes only after a full write; on any exception it stays open.
            exchange.setResult(Activity.RESULT_OK);
            exchange.finish();
        } catch (Exception e) {}
        // Always runs, so the dialog closes on failure too.
        dialog.dismiss();
    }
}
