/*
 * Queues Dropbox uploads, downloads and folder listings for a background DropboxWorker, which runs
 * them through uploadFileSync, listFolder and downloadFile and reports to each request's Handler.
 * The queue methods wake the worker once the session is authenticated, or start sign-in first. The
 * worker field serves both as the monitor for those wake-ups and as the run flag that stop clears.
 * Requests queued during sign-in proceed only after finishAuthentication is called once the user
 * returns.
 */
package com.dalbenor.emulib;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.DropboxAPI.Entry;
import com.dropbox.client2.DropboxAPI.UploadRequest;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.List;

// ---- Manage Dropbox connections and requests ----
final class DropboxManager {
    // states
    private static final int STATE_NONE = 0;
    /**
     * STATE_NONE moves to STATE_WAITAUTHENTICATION while the user signs in, or straight to
     * STATE_AUTHENTICATED if the session is already linked; a failed start of sign-in returns to
     * STATE_NONE.
     */
    private static final int STATE_WAITAUTHENTICATION = 1;
    private static final int STATE_AUTHENTICATED = 2;

    Activity activity;

    private int state;
    private DropboxAPI api;
    private UploadRequest upload;
    Thread worker;
    /**
     * Pending requests, served first-in first-out and drained by the worker in the order uploads,
     * listings, downloads.
     */
    LinkedList listQueue;
    LinkedList uploadQueue;
    LinkedList downloadQueue;
	
    /**
     * Builds the session from a token saved by an earlier finishAuthentication when one exists,
     * and reads the key pair from the manifest meta-data. Any failure there, including absent
     * meta-data, is swallowed and the initial values are kept. The worker is started last, after
     * the queues exist and the worker field is set, since its loop reads both.
     */
    public DropboxManager(Activity act) {
        // Determine access token from app pref's. If none is found, we
        // will attempt to authenticate a new session with Dropbox
        String saveToken = AppInfo.getAppPrefs(act).getString("ACCESS_TOKEN", null);

        // keys come from the AndroidManifest.xml metadata fields
        String key = "";
        String secret = "";
        try {
            ApplicationInfo ai = act.getPackageManager().getApplicationInfo(act.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            key = bundle.getString("DBOX_KEY");
            secret = bundle.getString("DBOX_SECRET");
        } catch (Exception e) {
        }
        AppKeyPair appKeys = new AppKeyPair(key, secret);

        AndroidAuthSession session;
        if (saveToken != null) {
            session = new AndroidAuthSession(appKeys, saveToken);
        } else {
            session = new AndroidAuthSession(appKeys);
        }
        api = new DropboxAPI(session);
 
        activity = act;
        state = STATE_NONE;
        upload = null;

        listQueue = new LinkedList();
        uploadQueue = new LinkedList();
        downloadQueue = new LinkedList();
        worker = new DropboxWorker(this);
        worker.start();
    }
	
    /**
     * Acts only in STATE_NONE, so repeated queue calls during sign-in don't restart it. A session
     * already linked by a saved token wakes the worker at once. Otherwise the OAuth2 flow is
     * launched from the activity; if that throws, the state is reset and the message is shown in a
     * toast on the UI thread.
     */
    private void startAuthentication() {
        if (state == STATE_NONE) {
            // start OAuth authentication
            AndroidAuthSession session = (AndroidAuthSession)api.getSession();
            if (session.isLinked()) {
                // skip to next phase
                state = STATE_AUTHENTICATED;
                synchronized (worker) {
                    worker.notify();
                }
            } else {
                state = STATE_WAITAUTHENTICATION;

                try {
                    session.startOAuth2Authentication(activity);
                    // ... login requires user interaction ...
                } catch (Exception e) {
                    String msg = e.toString();
                    state = STATE_NONE;
                    activity.runOnUiThread(new LoginFailureToast(this, msg));
                }
            }
        }
    }
	
    /**
     * Lists up to 1000 entries of folder and returns its contents, or null when the call fails;
     * the worker reports null as a failed listing.
     */
    public final List listFolder(String folder) {
        Log.i("emulib", "DropBox: Listing '" + folder + "'...");
        List dirs = null;

        try {
            Entry metadata = api.metadata(folder, 1000, null, true, null);
            dirs = metadata.contents;
        } catch (Exception e) {
            Log.i("emulib", "DropBox::GetFolder(): " + e);
        }
        return dirs;
    }
	
    /**
     * Completes sign-in only while waiting for it and when the session reports success. The token
     * is saved under ACCESS_TOKEN, where the constructor looks on the next start, and the worker
     * is woken to run requests queued in the meantime. On an exception the state stays waiting.
     */
    public final void finishAuthentication() {
        AndroidAuthSession session = (AndroidAuthSession)api.getSession();
        if (state == STATE_WAITAUTHENTICATION && session.authenticationSuccessful()) {
            try {
                // Mandatory call to complete the auth
                session.finishAuthentication();

                // Store the resulting access tokens
                String tokens = session.getOAuth2AccessToken();
                if (tokens != null) {
                    SharedPreferences.Editor edit = AppInfo.getAppPrefs(activity).edit();
                    edit.putString("ACCESS_TOKEN", tokens);
                    edit.commit();
                }

                // move on to next step
                state = STATE_AUTHENTICATED;
                synchronized (worker) {
                    worker.notify();
                }
            } catch (Exception e) {
                Log.i("emulib", "DropBox::onResume(): " + e);
            }
        }
    }

    public final boolean uploadFile(File localFile, Handler callback) {
        // Always uploads, since skipIfClientIsNewer is passed as false; the outcome arrives on
        // callback.
        return queueUpload(localFile.getAbsolutePath(), false, callback);
    }
	
    /**
     * Uploads to the root folder under the file's own name, overwriting what is there, and returns
     * false for a path that isn't a regular file.
     */
    public final boolean uploadFileSync(File localFile, boolean skipIfClientIsNewer) {
        boolean success = false;

        if (!localFile.isFile()) {
            // no such file
            return false;
        }
		
        Log.i("emulib", "DropBox: Uploading '" + localFile.getAbsolutePath() + "'...");

        // skip if the target file is newer
        if (skipIfClientIsNewer) {
            try {
                // The upload is skipped and counted as a success only when the remote size matches
                // and the local copy is not newer, e.g. both 2048 bytes with the local time at or
                // before the remote client time. Any error here, such as a missing remote file,
                // falls through to a full upload.
                Entry meta = api.metadata("/" + localFile.getName(), 1, null, false, null);
                if (meta != null && localFile.length() == meta.bytes) {
                    String modDate = meta.clientMtime;
                    // Locale.US lets the English day and month names parse on devices set to
                    // another language.
                    java.text.SimpleDateFormat date = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", java.util.Locale.US);
                    long otherTime = date.parse(modDate).getTime();
                    if (localFile.lastModified() <= otherTime) {
                        return true;
                    }
                }
            } catch (Exception e) {							
            }
        }
		
        try {
            FileInputStream is = new FileInputStream(localFile);
            try {
                upload = api.putFileOverwriteRequest("/" + localFile.getName(), is, localFile.length(), null);
                upload.upload();
            } finally {
                is.close();
            }
            success = true;
        } catch (Exception e) {
            Log.i("emulib", "DropBox::Upload(): " + e);
        }
        return success;
    }

    public final boolean queueListFolder(String folder, Handler callback) {
        Log.i("emulib", "DropBox: Queueing GetFolder('" + folder + "')");
        // Each queue method works the same way: add the request, then wake the worker if
        // authenticated or start sign-in if idle; while sign-in is pending the request just waits
        // in its queue. The result is always true.
        DropboxRequest req = new DropboxRequest(this, folder, false, callback);
        listQueue.add(req);
        if (state == STATE_AUTHENTICATED) {
            synchronized (worker) {
                worker.notify();
            }
        } else if (state == STATE_NONE) {
            startAuthentication();
        }

        return true;
    }

    public final boolean queueUpload(String localFile, boolean skipIfClientIsNewer, Handler callback) {
        Log.i("emulib", "DropBox: Queueing Upload('" + localFile + "')");
        DropboxRequest req = new DropboxRequest(this, localFile, skipIfClientIsNewer, callback);
        uploadQueue.add(req);
        if (state == STATE_AUTHENTICATED) {
            synchronized (worker) {
                worker.notify();
            }
        } else if (state == STATE_NONE) {
            startAuthentication();
        }
        return true;
    }
	
    /**
     * Drops pending requests and interrupts the worker, which goes back to waiting for new ones.
     */
    public final void cancelAll() {
        uploadQueue.clear();
        downloadQueue.clear();
        listQueue.clear();
        worker.interrupt();
    }

    /**
     * Skips the download when sizes match and the local file is at least as new. The file comes
     * in beside the local one and replaces it only when complete, so a failure keeps the old one.
     */
    public final boolean downloadFile(File localFile, boolean requireServerIsNewer) {
        Log.i("emulib", "DropBox: Downloading '" + localFile.getAbsolutePath() + "'...");
        boolean success = false;
        File part = new File(localFile.getPath() + ".part");

        try {
            if (requireServerIsNewer && localFile.exists()) {
                try {
                    // Example: remote and local both 4096 bytes, with the local file modified at
                    // or after the remote client time, returns true with no transfer. A missing
                    // local file skips this check.
                    Entry meta = api.metadata("/" + localFile.getName(), 1, null, false, null);
                    if (meta != null && localFile.length() == meta.bytes) {
                        String mod = meta.clientMtime;
                        java.text.SimpleDateFormat date = new java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", java.util.Locale.US);
                        long otherTime = date.parse(mod).getTime();
                        if (localFile.lastModified() >= otherTime) {
                            return true;
                        }
                    }
                } catch (Exception e) {
                }
            }
            FileOutputStream os = new FileOutputStream(part);
            try {
                api.getFile("/" + localFile.getName(), null, os, null);
            } finally {
                os.close();
            }
            // The result is whatever the rename reports; an exception anywhere in the transfer
            // deletes the partial file.
            success = part.renameTo(localFile);
        } catch (Exception e) {
            Log.i("emulib", "DropBox::Download(): " + e);
            part.delete();
        }

        return success;
    }
	
    public final boolean queueDownload(String localFile, boolean requireServerIsNewer, Handler callback) {
        Log.i("emulib", "DropBox: Queueing Download('" + localFile + "')");
        DropboxRequest req = new DropboxRequest(this, localFile, requireServerIsNewer, callback);
        downloadQueue.add(req);
        if (state == STATE_AUTHENTICATED) {
            synchronized (worker) {
                worker.notify();
            }
        } else if (state == STATE_NONE) {
            startAuthentication();
        }

        return true;
    }

    /**
     * Clearing worker first makes the loop condition fail. The interrupt then ends a pending wait,
     * and join blocks until the thread has finished; an interrupt during join is swallowed.
     */
    public final void stop() {
        Thread t = worker;
        worker = null;
        uploadQueue.clear();
        downloadQueue.clear();
        listQueue.clear();
        t.interrupt();
		
        try {
            t.join();
        } catch (Exception e) {
        }
    }
}
