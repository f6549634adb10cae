/*
 * Fetches box art for ROM files and caches it on disk. queueBoxArt puts a BoxArtRequest on the
 * queue and wakes the BoxArtWorker thread, which the constructor starts and hands this fetcher.
 * ensureBoxArt does the fetching: it builds a search name and asks the box-art server for an image
 * URL through queryBoxArtUrl. It then streams the image to "<rom>.box", or into storageDir when
 * that file cannot be opened, and rewrites it with saveScaledBitmap. Failures are logged and
 * returned as false or null, never thrown. stop must be the last call, because clearQueue and
 * queueBoxArt use worker, which stop sets to null.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Downloads box art for ROMs on a background worker. Each image is cached next to the ROM as
 * "<rom>.box", or in storageDir when the ROM's folder is not writable.
 */
final class BoxArtFetcher {

    /**
     * Read only for its package name, which chooses the platform word in queryBoxArtUrl when the
     * system id has no known prefix.
     */
    Activity activity;
    /**
     * Fallback folder for art files whose ROM folder cannot be written; when it is null, such
     * downloads fail.
     */
    private String storageDir;
    /**
     * Pending BoxArtRequest entries; queueBoxArt does not add a ROM path that is already in the
     * queue.
     */
    LinkedList queue;
    Thread worker;

    public BoxArtFetcher(Activity activity, String dir) {
        this.activity = activity;
        storageDir = dir;
        queue = new LinkedList();
        (worker = new BoxArtWorker(this)).start();
    }

    /**
     * Asks the server for an image URL and returns the first line of its reply, or null on an
     * empty reply or any exception. For a GBA id the last character becomes "x", so "GBA-ABCE" is
     * sent as "GBA-ABCx". For "Tetris (USA)" with a "GB-" id, the parentheses become a space,
     * symbol runs become one space and space runs become "+", giving "Tetris+". The platform word
     * and "+box" are then added, and the URL carries "tetris++gameboy+box".
     */
    private String queryBoxArtUrl(String systemId, String name) {
        String id = systemId;
        if (id != null && id.startsWith("GBA-")) {
            id = id.replaceAll(".$", "x");
        }
        String query = name;
        if (query != null && !query.equals("")) {
            query = query.replaceAll("\\(.*?\\)", " ").replaceAll("[^A-Za-z0-9]+", " ").replaceAll("\\s+", "+");
            if (id != null) {
                if (id.startsWith("GB-")) {
                    query = query + "+GameBoy";
                } else if (id.startsWith("GBA-")) {
                    query = query + "+GBA";
                } else if (id.startsWith("NES-")) {
                    query = query + "+NES";
                } else if (id.startsWith("SMS-")) {
                    query = query + "+MasterSystem";
                } else if (id.startsWith("GG-")) {
                    query = query + "+GameGear";
                } else {
                    // Ids without a known prefix fall back to the package name; an unmatched
                    // package adds no platform word, only "+box".
                    String pkgName = activity.getPackageName();
                    if (pkgName.contains("colem")) {
                        query = query + "+Coleco";
                    } else if (pkgName.contains("fmsx")) {
                        query = query + "+MSX";
                    } else if (pkgName.contains("speccy")) {
                        query = query + "+Sinclair";
                    }
                }
            }
            query += "+box";
        }
        try {
            // The name parameter is left out when the query is null or empty, but the id is always
            // sent.
            URL url = new URL("http://www.boxart-server.example/boxart/?id=" + id + (query != null && !query.equals("") ? "&name=" + query.toLowerCase() : ""));
            BufferedReader input = new BufferedReader(new InputStreamReader(url.openStream()));
            String line;
            try {
                line = input.readLine();
            } finally {
                // Closed in finally, so the connection is released even if readLine throws.
                input.close();
            }
            // A blank first line is treated the same as a failed request.
            if (line != null && line.equals("")) {
                line = null;
            }
            Log.i("emulib", "BoxArt: Requested " + url.toString());
            return line;
        } catch (Exception ex) {
            Log.i("emulib", "BoxArt:Search(): " + ex.toString());
            return null;
        }
    }

    /**
     * Decodes inputPath, scales it to 256 pixels wide with the height kept in proportion, and
     * writes it as PNG to filePath, replacing that file. For example, 512x700 becomes 256x350. The
     * source is fully decoded before the output is opened, so ensureBoxArt can pass the same path
     * twice. Returns false when decoding fails or writing throws, and a write failure deletes the
     * partly written file.
     */
    private static boolean saveScaledBitmap(String filePath, String inputPath) {
        boolean result = false;
        Bitmap original = BitmapFactory.decodeFile(inputPath);
        if (original != null) {
            Bitmap scaled = Bitmap.createScaledBitmap(original, 256, 256 * original.getHeight() / original.getWidth(), true);
            if (scaled == null) {
                original.recycle();
            } else {
                File file = new File(filePath);
                try {
                    FileOutputStream fos = new FileOutputStream(file, false);
                    // PNG is lossless, so the quality argument 0 has no effect on the output.
                    scaled.compress(Bitmap.CompressFormat.PNG, 0, fos);
                    fos.close();
                    result = true;
                } catch (Exception ex) {
                    file.delete();
                    result = false;
                }
                original.recycle();
                scaled.recycle();
            }
        }
        return result;
    }

    /**
     * Empties the pending queue and interrupts the worker thread; BoxArtWorker decides how to
     * respond to the interrupt.
     */
    public final void clearQueue() {
        Log.i("emulib", "BoxArt: Clearing queue.");
        queue.clear();
        worker.interrupt();
    }

    /**
     * Makes sure scaled art exists for romPath and returns true on success. Only the file beside
     * the ROM counts as already cached; a copy in storageDir does not. A null id is taken from
     * AppInfo.getRomName. A null name is looked up through AppInfo.lookupName, and if still null
     * it is built from the file name.
     */
    public final boolean ensureBoxArt(Context context, String romPath, String id, String name) {
        String systemId = id;
        File file = new File(romPath + ".box");
        if (file.exists()) {
            return true;
        }
        if (systemId == null) {
            systemId = AppInfo.getRomName(romPath);
        }
        String searchName;
        if (name != null) {
            searchName = name;
        } else if (systemId != null) {
            searchName = AppInfo.lookupName(context, systemId);
        } else {
            searchName = null;
        }
        if (searchName == null) {
            // "/sdcard/roms/SpaceRace3.gb" loses its extension and folders, giving "SpaceRace3",
            // and case and digit boundaries then split it into "Space Race 3". The extension
            // pattern starts at the first dot of the last path segment, so "a.b.gb" gives "a".
            searchName = romPath.replaceAll("\\.[^/]*$", "").replaceAll("^.*/", "").replaceAll("[^A-Za-z0-9]+", " ").replaceAll("([a-z0-9])([A-Z])", "$1 $2").replaceAll("([A-Za-z])([0-9])", "$1 $2");
        }
        Log.i("emulib", "BoxArt: Searching for " + systemId + " / '" + searchName + "'...");
        // The server is queried only with both a system id and a name; otherwise the search counts
        // as failed.
        String boxArtUrl = (systemId != null && searchName != null) ? queryBoxArtUrl(systemId, searchName) : null;
        if (boxArtUrl == null) {
            Log.i("emulib", "BoxArt: Search for " + systemId + " / '" + searchName + "' failed.");
            return false;
        }
        Log.i("emulib", "BoxArt: Downloading " + boxArtUrl + "...");
        try {
            InputStream inputStream = new URL(boxArtUrl).openStream();
            byte[] buffer = new byte[4096];
            OutputStream outputStream = null;
            try {
                try {
                    outputStream = new FileOutputStream(file);
                } catch (FileNotFoundException ex) {
                    // When the ROM's folder is not writable, the file is retried under storageDir with the
                    // same name.
                    if (storageDir == null) {
                        throw ex;
                    }
                    file = new File(storageDir + "/" + file.getName());
                    outputStream = new FileOutputStream(file);
                }
                int bytesRead;
                // Copies in 4 KB chunks until read returns 0 or -1.
                while ((bytesRead = inputStream.read(buffer, 0, 4096)) > 0) {
                    outputStream.write(buffer, 0, bytesRead);
                }
            } finally {
                // Both streams are closed even when the copy throws; the catch below then deletes
                // whichever file was being written, beside the ROM or in storageDir.
                if (outputStream != null) {
                    outputStream.close();
                }
                inputStream.close();
            }
        } catch (Exception ex) {
            Log.i("emulib", "BoxArt:Download(): " + ex.toString());
            file.delete();
            return false;
        }
        Log.i("emulib", "BoxArt: Downloaded " + boxArtUrl);
        // Scales the download in place, so the raw image is replaced by the 256-pixel-wide PNG.
        if (saveScaledBitmap(file.getAbsolutePath(), file.getAbsolutePath())) {
            return true;
        }
        // A download that is no image is removed too, so it is not taken for cached art.
        file.delete();
        return false;
    }

    /**
     * Returns true when the art is already cached or a request for romPath is queued, and false
     * only when the queue refuses the add. Cached art is reported to handler at once, as message
     * what 0 with obj set to the ".box" path, and nothing is queued.
     */
    public final boolean queueBoxArt(String romPath, String gameId, Handler handler) {
        if (!new File(romPath + ".box").exists()) {
            Iterator iterator = queue.iterator();
            while (iterator.hasNext()) {
                if (romPath.equals(((BoxArtRequest)iterator.next()).romPath)) {
                    return true;
                }
            }
            Log.i("emulib", "BoxArt: Queueing " + gameId + " / '" + romPath + "'...");
            if (!queue.add(new BoxArtRequest(this, romPath, gameId, handler))) {
                return false;
            }
            // notify must hold the worker's monitor, or it throws IllegalMonitorStateException; it
            // wakes the worker if it is waiting on that monitor.
            synchronized (worker) {
                worker.notify();
            }
            return true;
        } else {
            handler.sendMessage(handler.obtainMessage(0, 0, 0, romPath + ".box"));
            return true;
        }
    }

    /**
     * Clears worker first, then empties the queue, interrupts the thread and waits for it to
     * finish; an interrupt of the waiting caller is ignored.
     */
    public final void stop() {
        Thread t = worker;
        worker = null;
        queue.clear();
        t.interrupt();
        try {
            t.join();
        } catch (Exception ignored) {
        }
    }
}
