package com.dalbenor.emulib;

import android.os.Handler;

/**
 * One queued transfer; overwrite holds skip-if-newer for uploads and require-newer for downloads.
 */
final class DropboxRequest {
    final DropboxManager manager;
    public String path;
    public boolean overwrite;
    public Handler handler;

    public DropboxRequest(DropboxManager manager, String localFile, boolean skipIfClientIsNewer, Handler handler) {
        this.manager = manager;
        path = localFile;
        overwrite = skipIfClientIsNewer;
        this.handler = handler;
    }
}
