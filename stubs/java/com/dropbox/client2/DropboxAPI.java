// Stand-in for the Dropbox SDK: the API to the account's files.
// The account's files live in a local folder: the system property "dropbox.stub.dir", by default
// a "dropbox" folder under java.io.tmpdir. Paths are account paths ("/" is the root folder).
// Dates are in the text form "EEE, dd MMM yyyy HH:mm:ss Z", in English, that the callers parse.
package com.dropbox.client2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DropboxAPI<S> {
    private final S session;

    public DropboxAPI(S session) {
        this.session = session;
    }

    public S getSession() {
        return session;
    }

    static File root() {
        File dir = new File(System.getProperty("dropbox.stub.dir",
                new File(System.getProperty("java.io.tmpdir"), "dropbox").getPath()));
        dir.mkdirs();
        return dir;
    }

    static File local(String path) {
        return new File(root(), path);
    }

    /** One file or folder of the account. */
    public static class Entry {
        public String path;
        public boolean isDir;
        public long bytes;
        public String modified;
        public String clientMtime;
        public List<Entry> contents;

        Entry(String path, File file) {
            this.path = path;
            isDir = file.isDirectory();
            bytes = isDir ? 0 : file.length();
            modified = clientMtime = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date(file.lastModified()));
        }

        public String fileName() {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    /** Writes the stream given to putFileOverwriteRequest into the account. */
    public interface UploadRequest {
        Entry upload() throws IOException;
    }

    /** The entry at path; with list, a folder's entries (at most fileLimit) are in contents. */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws IOException {
        File file = local(path);
        if (!file.exists())
            throw new IOException("Not found: " + path);
        Entry entry = new Entry(path, file);
        if (list && entry.isDir) {
            entry.contents = new ArrayList<Entry>();
            String[] names = file.list();
            Arrays.sort(names);
            String prefix = path.endsWith("/") ? path : path + "/";
            for (int i = 0; i < names.length && i < fileLimit; i++)
                entry.contents.add(new Entry(prefix + names[i], new File(file, names[i])));
        }
        return entry;
    }

    /** Copies the file at path into out. */
    public void getFile(String path, String rev, OutputStream out, Object progressListener) throws IOException {
        File file = local(path);
        if (!file.isFile())
            throw new IOException("Not found: " + path);
        InputStream in = new FileInputStream(file);
        try {
            copy(in, out, file.length());
        } finally {
            in.close();
        }
    }

    /** A request that, when run, writes length bytes of in to path, replacing what is there. */
    public UploadRequest putFileOverwriteRequest(final String path, final InputStream in, final long length, Object progressListener) {
        return new UploadRequest() {
            @Override
            public Entry upload() throws IOException {
                File file = local(path);
                file.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(file);
                try {
                    copy(in, out, length);
                } finally {
                    out.close();
                    in.close();
                }
                return new Entry(path, file);
            }
        };
    }

    private static void copy(InputStream in, OutputStream out, long length) throws IOException {
        byte[] buf = new byte[8192];
        while (length > 0) {
            int n = in.read(buf, 0, (int) Math.min(buf.length, length));
            if (n < 0)
                throw new IOException("Stream ended early");
            out.write(buf, 0, n);
            length -= n;
        }
    }
}
