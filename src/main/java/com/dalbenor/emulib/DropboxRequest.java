package com.dalbenor.emulib;

import android.os.Handler;

/**
 * One queued transfer; onlyIfNewer holds skip-if-newer for uploads and require-newer for downloads.
 */
final class DropboxRequest {
    final DropboxManager manager;
    public String path;
    public boolean onlyIfNewer;
    public Handler handler;

    public DropboxRequest(DropboxManager manager, String localFile, boolean skipIfClientIsNewer, Handler handler) {
        this.manager = manager;
        path = localFile;
        onlyIfNewer = skipIfClientIsNewer;
        this.handler = handler;
    }
}
