/*
 * Lists state exchange entries, with row 0 as a fixed header that shows two string resources.
 * Every other row shows the entry's date and title, then starts a ScreenshotFetcher thread. That
 * thread downloads the screenshot and posts a ThumbnailUpdater back to the calling thread, which
 * sizes and shows the thumbnail.
 */
package com.dalbenor.emulib;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

final class ExchangeAdapter
extends ArrayAdapter {

  final StateExchange exchange;
  private Context context;
  private int layoutId;
  private ArrayList items;
  
  public ExchangeAdapter (
    
    StateExchange caller, Context context, 
    int layoutId, ArrayList items
    
  ) {
    
    super(context, layoutId, items);
    
    this.exchange = caller;
    this.items = items;
    this.context = context;
    this.layoutId = layoutId;
    
  }
  
  /**
   * Row 0 maps to null, the header, whatever the list holds at index 0.
   */
  @Override
  public final Object getItem(int position) {
    
    ExchangeEntry entry = null;
    
    if (position > 0) {
      entry = (ExchangeEntry)(this.items.get(position));
    }
    return entry;
    
  }
  
  @Override
  public final View getView (

      int position, View itemView,
      ViewGroup container

  ) {

    ExchangeEntry entry = null;
    
    if (position > 0) {
      entry = (ExchangeEntry)(this.items.get(position));
    }
    
    int containerWidth = container.getWidth();

    // Reuses a recycled row view when one is given; the image is cleared below so an old thumbnail
    // does not show while the new one loads.
    if (null == itemView) {
      LayoutInflater inflater = LayoutInflater.from(this.context);
      itemView = inflater.inflate(this.layoutId, null);
    }

    // Odd rows get a translucent black backdrop with alpha 0x40; even rows get none.
    itemView.setBackgroundColor (
      (0 != (position & 1)) ? 0x40000000 : 0
    );

    TextView titleLine = (TextView)(itemView.findViewById(ViewIds.entryHeader));
    TextView timeLine = (TextView)(itemView.findViewById(ViewIds.entryText));
    ImageView image = (ImageView)(itemView.findViewById(ViewIds.entryImage));

    image.setImageBitmap(null);
    image.setBackgroundResource(0);
    
    if (null == entry) {

      titleLine.setText (
        this.exchange.getString(StringIds.firstItemHeader)
      );

      timeLine.setText (
        this.exchange.getString(StringIds.firstItemText)
      );

    } else {

      String timeText = "";
      
      // time holds seconds, multiplied here into milliseconds; 0 or less leaves the line empty.
      if (entry.time > 0) {
        timeText = DateFormat.getDateTimeInstance().format (
          new Date(entry.time * 1000)
        );
      }
      titleLine.setText(timeText);
      
      timeLine.setText(
        (entry.title != null) ? entry.title : ""
      );
      
      // Bound to the calling thread, so the updater runs there once the fetch ends.
      Handler handlingThread = new Handler();
      
      Runnable imageUpdater = new ThumbnailUpdater (
        this, entry, containerWidth, image    
      );

      ScreenshotFetcher fetcher = new ScreenshotFetcher (
        this, entry, handlingThread, imageUpdater
      );
      
      fetcher.start();
      
    }

    return itemView;
    
  }

}
