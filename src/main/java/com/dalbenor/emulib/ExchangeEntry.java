/*
 * Holds one exchange entry and downloads its screenshot and saved state over HTTP by key, caching
 * each once it succeeds. Both fetches block, so they must run off the UI thread, as
 * ScreenshotFetcher does. A failed fetch stores null, and the next call tries again.
 */
package com.dalbenor.emulib;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

final class ExchangeEntry {
  
  public int key;
  public String title;
  public long time;
  public Bitmap screenshot;
  public byte[] stateBytes;

  public ExchangeEntry(int _key, String _title, long _time) {
    
    this.key = _key;
    this.time = _time;
    this.title = _title;
    this.screenshot = null;
    this.stateBytes = null;
    
  }
  
  /**
   * Returns the cached bitmap, or downloads and decodes it; the result is null when the request or
   * the decoding fails.
   */
  public final Bitmap fetchScreenshot() {

    InputStream is = null;
    
    if (this.screenshot != null) {
      return this.screenshot;
    }
    
    try {
      
      URL url = new URL (
          "http://www.state-exchange.example/exchange/?action=screen&key=" +
          String.valueOf(this.key)
          );

      URLConnection connection = url.openConnection();

      is = new BufferedInputStream (
        connection.getInputStream()
      );

      this.screenshot = BitmapFactory.decodeStream(is);
    
    } catch (Exception e) {
      
      this.screenshot = null;
      
    } finally {
      
      // Errors while closing are ignored; the result is already set.
      try {
        if (is != null) {
          is.close();
        }
      } catch (Exception e) {
      }
      
    }

    return this.screenshot;
    
  }
  
  public final byte[] fetchState() {

    InputStream is = null;
    
    if (this.stateBytes != null) {
      return this.stateBytes;
    }
    
    try {
      
      URL url = new URL (
          "http://www.state-exchange.example/exchange/?action=state&key=" +
          String.valueOf(this.key)
          );
      
      URLConnection connection = url.openConnection();
      // The download needs a positive Content-Length; without one, stateBytes stays null.
      int sizeBytes = connection.getContentLength();
      int askBytes = 0;
      int gotBytes = 0;
      
      if (sizeBytes > 0) {
        is = new BufferedInputStream (
          connection.getInputStream()
        );
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        // Reads at most 8192 bytes at a time and never past the announced size. Example: a
        // 20000-byte body arrives as 8192, 8192 and 3616.
        while (gotBytes < sizeBytes) {
          askBytes = Math.min(chunk.length, sizeBytes - gotBytes);
          askBytes = is.read (
            chunk, 0, askBytes
          );
          // End of stream stops the loop early, and the short body is then discarded.
          if (askBytes <= 0) {
            break;
          }
          received.write(chunk, 0, askBytes);
          gotBytes += askBytes;
        }
        this.stateBytes = (gotBytes == sizeBytes)
          ? received.toByteArray() : null;
      }
      
    } catch (Exception e) {
      
      this.stateBytes = null;
      
    } finally {
      
      try {
        if (is != null) {
          is.close();
        }
      } catch (Exception e) {
      }
      
    }

    return this.stateBytes;
    
  }

}
