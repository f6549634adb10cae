package com.dalbenor.emulib;

import android.util.Log;

// Worker thread for BoxArtFetcher
final class BoxArtWorker extends Thread {
    /**
     * Keeps running until owner.worker is cleared, which is the stop signal.
     */
    final BoxArtFetcher owner;
    BoxArtWorker(BoxArtFetcher owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        while (owner.worker != null) {
            Log.i("emulib", "BoxArt: WAITING...");

            // Wait
            synchronized (this) {
                if (owner.queue.isEmpty()) {
                    // Blocks until the owner calls notify on this thread object; the check holds the
                    // same lock as that notify, so a request queued meanwhile is not missed.
                    try {
                        wait();
                    } catch (Exception e) {
                    }
                }
            }

            // Checked again after waking so a stop request does not start a new batch.
            if (owner.worker == null)
                break;

            // Process the queued requests
            Log.i("emulib", "BoxArt: WORKING...");
            while (!owner.queue.isEmpty()) {
                BoxArtRequest br = (BoxArtRequest) owner.queue.remove();
                boolean success = false;

                // Without a network the fetch is skipped and the handler still gets a null result.
                if (AppInfo.isNetworkConnected(owner.activity))
                    success = owner.ensureBoxArt(owner.activity, br.romPath, br.gameId, br.name);

                // The message carries "<name>.box" on success and null on failure.
                if (br.handler != null) {
                    br.handler.sendMessage(
                            br.handler.obtainMessage(0, 0, 0,
                                    success ? br.romPath + ".box" : null
                            )
                    );
                }

                // Pauses 2 seconds between requests; an interrupt ends this batch and leaves the
                // rest queued.
                try {
                    sleep(2000);
                } catch (Exception e) {
                    break;
                }
            }
        }
        Log.i("emulib", "BoxArt: DONE.");
    }
}
