/*
 * Downloads one entry's screenshot on its own thread, then posts the callback through the handler.
 * Because fetchScreenshot catches its own failures, the callback runs even when no image arrived.
 */
package com.dalbenor.emulib;

import android.os.Handler;

final class ScreenshotFetcher
extends Thread {

  final ExchangeAdapter adapter;
  final Handler handler;  
  final ExchangeEntry entry;
  final Runnable callback;

  ScreenshotFetcher (
    
    ExchangeAdapter caller, ExchangeEntry _entry,
    Handler _handler, Runnable _callback
    
  ) {
    
    super();
    
    this.handler = _handler;
    this.entry = _entry;
    this.adapter = caller;
    this.callback = _callback;

  }

  @Override
  public final void run() {
    
    try {
      this.entry.fetchScreenshot();
      this.handler.post(this.callback);
    } catch (Exception e) {
      // DO NOTHING
    }
    
  }
  
}
