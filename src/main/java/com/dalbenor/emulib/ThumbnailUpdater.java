/*
 * Runs on the thread that started the fetch. It shows the entry's bitmap, which may be null, in
 * the row's ImageView over a thumbnail background, fitted to the centre.
 */
package com.dalbenor.emulib;

import android.graphics.Bitmap;
import android.widget.ImageView;

final class ThumbnailUpdater implements Runnable {

  final ExchangeAdapter adapter;
  final ExchangeEntry entry;
  final int width;
  final ImageView imageView;
  
  ThumbnailUpdater (
      
      ExchangeAdapter caller, ExchangeEntry _entry, 
      int _width, ImageView _imageView 
      
    ) {
    
    this.adapter = caller;
    this.entry = _entry;
    this.width = _width;
    this.imageView = _imageView;
    
  }
  
  @Override
  public final void run() {    

    Bitmap image = this.entry.screenshot;
    // Width is a third of the list width, or 192 when that width is 0. Height is 3/4 of the width,
    // or follows the image's shape. Example: a 960-wide list gives width 320, and a 256x224 image
    // then gives height 280.
    int width     
      = this.width > 0 ? this.width / 3 : 192;
      int height    = width * 3 / 4;
      
      if (image != null) {
        height = width * image.getHeight() / image.getWidth();
      }
      this.imageView.setImageBitmap(image);
      this.imageView.setBackgroundResource(DrawableIds.thumbnailBackground);
      this.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
      this.imageView.setMinimumHeight(height);
      this.imageView.setMinimumWidth(width);
    
    } 
  
}
