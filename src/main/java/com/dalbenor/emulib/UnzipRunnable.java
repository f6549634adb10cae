/*
 * Copies an archive entry's stream into a gzip stream and reports through the Handler. It sends
 * what 0 after each chunk with its size in KiB as arg1, what 1 with the output name on success and
 * what 2 with the name on failure. The archive is closed in every case.
 */
package com.dalbenor.emulib;

import android.os.Handler;

import java.io.InputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipFile;

final class UnzipRunnable implements Runnable {
   final FileChooser chooser;
   final ZipFile file;
   final InputStream stream;
   final byte[] buffer;
   final GZIPOutputStream outStream;
   final Handler handler;
   final String name;

   UnzipRunnable(final FileChooser chooser, final ZipFile zfile, final InputStream is, final byte[] buffer, final GZIPOutputStream gzo, final Handler handler,
                 final String outFile) {
      this.chooser = chooser;
      this.file = zfile;
      this.stream = is;
      this.buffer = buffer;
      this.outStream = gzo;
      this.handler = handler;
      this.name = outFile;
   }

   @Override
   public final void run() {
      try {
         int bytes;
         // read returns -1 at end of stream, which ends the loop.
         while ((bytes = stream.read(buffer)) > 0) {
            outStream.write(buffer, 0, bytes);
            // Integer division rounds down, so a 500-byte read reports 0 and a 4096-byte read
            // reports 4.
            handler.sendMessage(handler.obtainMessage(0, bytes / 1024, 0));
         }
         stream.close();
         // Closing the gzip stream writes its trailer, and this happens before the success message
         // is sent.
         outStream.close();
         handler.sendMessage(handler.obtainMessage(1, name));
      }
      catch (Exception e) {
         // Any error, including a failed close, reports failure so the handler deletes the partial
         // output file, which is closed first.
         try { outStream.close(); } catch (Exception ignored) { }
         handler.sendMessage(handler.obtainMessage(2, name));
      }
      finally {
         // Closing the archive also closes the entry's input stream.
         try { file.close(); } catch (Exception ignored) { }
      }
   }
}
