package com.dalbenor.emulib;

import android.os.Handler;

// A queued box art request with the handler to notify when done
final class BoxArtRequest {
    /**
     * name always starts as null; a worker passes it on to ensureBoxArt.
     */
    final BoxArtFetcher owner;
    public BoxArtRequest(BoxArtFetcher owner, String romPath, String gameId, Handler handler) {
        this.owner = owner;
        this.romPath = romPath;
        this.gameId = gameId;
        this.name = null;
        this.handler = handler;
    }

    public String romPath, gameId, name;
    public Handler handler;
}
