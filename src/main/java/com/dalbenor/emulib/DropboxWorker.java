/*
 * Background thread that sleeps until one of the manager's queues holds a request, drains uploads,
 * listings and downloads in that order, and repeats until the manager's worker field is cleared.
 * Each result goes to the request's Handler with what 4 for uploads, 1 for listings and 2 for
 * downloads, arg1 1 on success or 0 on failure, and the path or listing as obj.
 */
package com.dalbenor.emulib;

import android.util.Log;

import java.io.File;
import java.util.List;

final class DropboxWorker extends Thread {
    final DropboxManager manager;

    DropboxWorker(DropboxManager manager) {
        super();
        this.manager = manager;
    }

    @Override
    public final void run() {
        while (manager.worker != null) {
            Log.i("emulib", "DropBox: WAITING...");
            // The check runs under the lock that queueing takes to notify, so no notify is lost.
            synchronized(this) {
                if (manager.uploadQueue.isEmpty() &&
                    manager.downloadQueue.isEmpty() &&
                    manager.listQueue.isEmpty()) {
                    try {
                        // An interrupt (cancelAll, or stop once worker is cleared) goes back to the check.
                        wait();
                    } catch (Exception e) {
                        continue;
                    }
                }
            }
			
            // Catches a stop that came while the thread was not waiting or just after it woke, so
            // no queued work starts after stop.
            if (manager.worker == null) {
                break;
            }
				
            Log.i("emulib", "DropBox: WORKING...");
            boolean success;
			
            // Upload phase
            while (!manager.uploadQueue.isEmpty()) {
                DropboxRequest req;
                try {
                    req = (DropboxRequest)manager.uploadQueue.remove();
                } catch (Exception e) {
                    // remove throws when the queue emptied after the isEmpty check, for example
                    // when cancelAll cleared it; this phase then ends.
                    break;
                }

                success = manager.uploadFileSync(new File(req.path), req.onlyIfNewer);
                if (req.handler != null) {
                    req.handler.sendMessage(req.handler.obtainMessage(4, success ? 1 : 0, 0, req.path));
                }
            }

            // get folder listings
            while (!manager.listQueue.isEmpty()) {
                DropboxRequest req;
                try {
                    req = (DropboxRequest)manager.listQueue.remove();
                } catch (Exception e) {
                    break;
                }

                List list = manager.listFolder(req.path);
                // listFolder returns null on failure, which is the only failure signal for
                // listings.
                success = list != null;
                if (req.handler != null) {
                    req.handler.sendMessage(req.handler.obtainMessage(1, success ? 1 : 0, 0, list));
                }
            }

            // Download phase
            while (!manager.downloadQueue.isEmpty()) {
                DropboxRequest req;
                try {
                    req = (DropboxRequest)manager.downloadQueue.remove();
                } catch (Exception e) {
                    break;
                }

                success = manager.downloadFile(new File(req.path), req.onlyIfNewer);
                if (req.handler != null) {
                    req.handler.sendMessage(req.handler.obtainMessage(2, success ? 1 : 0, 0, req.path));
                }
            }
        }
		
        Log.i("emulib", "DropBox: DONE.");
    }
}
