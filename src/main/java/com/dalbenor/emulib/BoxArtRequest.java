package com.dalbenor.emulib;

import android.os.Handler;

// A queued box art request with the handler to notify when done
final class BoxArtRequest {
    /**
     * sourcePath always starts as null; a worker passes it on to ensureBoxArt.
     */
    final BoxArtFetcher owner;
    public BoxArtRequest(BoxArtFetcher owner, String name, String romPath, Handler handler) {
        this.owner = owner;
        this.name = name;
        this.romPath = romPath;
        this.sourcePath = null;
        this.handler = handler;
    }

    public String name, romPath, sourcePath;
    public Handler handler;
}
