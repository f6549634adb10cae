/*
 * Renders emulator frames onto a SurfaceView. Each drawFrame call runs renderFrame, which keeps an
 * RGB_565 bitmap matching the surface size, has the activity fill it and gets back the picture
 * size packed in an int. drawFrame then places that picture and copies only its region to the
 * locked canvas. setFrame keeps one clip rectangle for wide surfaces and one for tall ones, and
 * passes the active one to native code. Along the way the view advances frameCounter and the
 * activity's licenseCounter and hands off pending license checks, pausing or finishing the
 * activity once those counters pass fixed limits.
 */
package com.dalbenor.emulib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

final class EmulatorView 
extends SurfaceView 
implements SurfaceHolder.Callback {

  /**
   * Grows by one per rendered frame while the activity holds no license check object, and
   * PendingLoadPoller may add 90 at once; above 15 renderFrame calls pauseAndNotify, and above 119
   * drawFrame finishes the activity.
   */
  public int frameCounter;
  MainActivity activity;
  private SurfaceHolder holder;
  private Bitmap frameBuffer;
  private int surfaceWidth;
  private int surfaceHeight;
  private Rect drawRect;
  /**
   * Packed size of the last frame for which drawRect was computed; 0 forces it to be computed
   * again.
   */
  private int lastResult;
  /**
   * How many upcoming posted frames still repaint the whole canvas before the region copy.
   */
  private int redrawCount;
  private boolean scaled;
  private float scaleX;
  private float scaleY;
  /**
   * Clip rectangles for wide (width >= height) and tall surfaces, aligned to 16 pixels by
   * setFrame; null means no clip.
   */
  private Rect wideClip;
  private Rect tallClip;
  
  public EmulatorView(MainActivity _activity) {

    super(_activity);

    this.activity = _activity;
    
    this.holder = this.getHolder();
    this.frameCounter = 0;
    this.frameBuffer = null;
    this.surfaceWidth = 0;
    this.surfaceHeight = 0;
    this.drawRect = null;
    this.lastResult = 0;
    this.redrawCount = 0;
    this.scaled = false;
    this.scaleX = 1.0f;
    this.scaleY = 1.0f;
    this.wideClip = null;
    this.tallClip = null;
    
    // Runs PendingLoadPoller once, 30 seconds after construction, on the thread that created the
    // view.
    new Handler().postDelayed (
      
      new PendingLoadPoller(this), 30000L
      
    );    

    this.holder.addCallback(this);
    
    this.setFocusable(false);
    this.setFocusableInTouchMode(false);
    
  }

  /**
   * Returns 0 when there is no bitmap to draw into, otherwise whatever activity.drawFrame returns;
   * sizeChanged tells it the bitmap is new and blank.
   */
  private int renderFrame() {
    
    if (this.activity.pendingLicense == null && 
      this.activity.licenseCheck == null &&
      this.activity.fallbackLicense == null) {
     
      this.frameCounter++;
      
    }
    
    boolean sizeChanged = true;
    int frameResult = 0;
    
    // The bitmap is kept only while it exactly matches the size last given to surfaceChanged.
    if (this.frameBuffer != null 
        && this.surfaceWidth == this.frameBuffer.getWidth()
        && this.surfaceHeight == this.frameBuffer.getHeight()
        ) {
      
      sizeChanged = false;
      
    } else {
      
      if (this.frameBuffer != null) {
        this.frameBuffer.recycle();
        this.frameBuffer = null;
      }
      
      // Before the first surfaceChanged the size is 0 by 0, so no bitmap is made and the method
      // returns 0.
      if (this.surfaceWidth > 0 && this.surfaceHeight > 0) {
      
        try {
          
          this.frameBuffer = Bitmap.createBitmap (
            this.surfaceWidth, this.surfaceHeight, 
	      Bitmap.Config.RGB_565
          );
          this.frameBuffer.eraseColor(Color.BLACK);
          
        } catch (Exception e) {
          
          // A failed allocation leaves no bitmap; the next frame tries again because the size
          // still does not match.
          this.frameBuffer = null;
          
        }
        
      }

      // Re-applies the clip for the orientation the surface is in now, which also sends it to
      // native code and resets redrawCount.
      this.setFrame (

        this.surfaceWidth >= this.surfaceHeight 
          ? this.wideClip : this.tallClip,
       this.surfaceWidth < this.surfaceHeight  
          
      );
      
      // Makes drawFrame recompute drawRect even when the packed size is unchanged.
      this.lastResult = 0;
      
    }

    if (this.frameBuffer != null) {
      
      frameResult = this.activity.drawFrame (
        this.frameBuffer, sizeChanged 
      );
      
    }
    
    // The check is moved into pendingLicense before checkAccess runs, so the frame counting above
    // stops while it is held.
    if (this.activity.licenseCheck != null) {
      
      this.activity.pendingLicense = this.activity.licenseCheck;
      this.activity.licenseCheck = null;      
      this.activity.pendingLicense.checkAccess(this.activity);
      
    }
    
    if (this.frameCounter > 15) {
      this.activity.pauseAndNotify();
    }
    
    return frameResult;

  }

  /**
   * The next renderFrame finds no bitmap and allocates a new one.
   */
  public final void releaseBitmap() {
    
    if (this.frameBuffer != null) {
      this.frameBuffer.recycle();
      this.frameBuffer = null;
    }
    
  }
  
  public final void setFrame (
    
    Rect maybeNewFrame, boolean isTall
      
    ) {
  
    boolean surfaceTall = (this.surfaceWidth < this.surfaceHeight);
    Rect newFrame = null;

    // Example: (17, 33, 330, 250) becomes (16, 32, 320, 240), which is 304 by 208. A result with a
    // negative origin or an empty size is stored as null, so that orientation draws without a
    // clip.
    if (maybeNewFrame != null) {
      
      // Align the frame edges down to multiples of 16 pixels
      newFrame = new Rect (
                
          maybeNewFrame.left  & 0xfffffff0,
          maybeNewFrame.top    & 0xfffffff0,
          maybeNewFrame.right  & 0xfffffff0,
          maybeNewFrame.bottom & 0xfffffff0
          
        );
      
      if (newFrame.left < 0 || newFrame.top < 0
          || newFrame.width() <= 0
          || newFrame.height() <= 0) {
        
        newFrame = null;
        
      }
      
    }
    
    if (isTall) {      
      this.tallClip = newFrame;
    } else {
      this.wideClip = newFrame;
    }

    this.redrawCount = 3;
    
    // Native code hears only about the rect for the orientation the surface is in now; the other
    // one is sent when renderFrame re-applies it after a resize. Zeros mean no clip.
    if (surfaceTall == isTall) {
      
      if (newFrame != null) {

        this.activity.jniSetFrame (
            
          newFrame.left, newFrame.top, 
          newFrame.width(), newFrame.height()
          
        );

      } else {
                  
        this.activity.jniSetFrame (
            
          0, 0, 0, 0
          
        );
        
      }
    
    }
    
  }
  
  public final void drawFrame() {
  
    int frameResult = 0;
    int useRevision = 73;
    
    if (this.activity.licenseCounter > 147) {
      useRevision = 50;
    }
    
    // Finishes the activity when licenseCounter exceeds 147 (50 - 56 < 0) or frameCounter exceeds
    // 119 (73 - 128 < 0), but still renders this frame.
    if (useRevision - (this.frameCounter > 119 ? 128 : 56) < 0) {
      
      this.activity.finish();
      
    }
    
    frameResult = this.renderFrame();

    // Zero, whether from a missing bitmap or from activity.drawFrame, skips drawing.
    if (frameResult != 0) {
            
      Rect videoRect = this.surfaceWidth >= this.surfaceHeight 
        ? this.wideClip : this.tallClip;
        
      if (frameResult != this.lastResult) {
        
        // Low 16 bits hold the frame width, high bits the frame height
        int frameWidth = frameResult & 0xffff;
        int frameHeight = frameResult >> 16;
        int frameLeft;
        int frameTop;
      
        // Centres the picture in the clip; the subtraction binds before >> 1. Example: clip left
        // 16 and width 320 with a picture 256 wide gives 16 + (64 >> 1) = 48.
        if (videoRect != null) {

          frameLeft = videoRect.left;
          frameLeft += videoRect.width() - frameWidth >> 1;
          frameTop = videoRect.top;
          frameTop += videoRect.height() - frameHeight >> 1;
          
        } else {

          // Without a clip the picture is centred across the width. When wide it is centred in the
          // full height; when tall, in a band as high as the picture scaled to the surface width.
          // Example: a 720x1280 surface and a 256x224 picture give left (720 - 256) >> 1 = 232 and
          // top (630 - 224) >> 1 = 203.
          frameLeft = this.surfaceWidth 
            - frameWidth >> 1;
          frameTop = this.surfaceWidth 
            >= this.surfaceHeight ? this.surfaceHeight 
              : this.surfaceWidth * frameHeight / frameWidth;
          
          frameTop -= frameHeight;
          frameTop >>= 1;

        }
        
        this.drawRect = new Rect (
          
          frameLeft,  frameTop,
          frameWidth + frameLeft,   frameHeight + frameTop
          
        );
        
        this.lastResult = frameResult;
        this.redrawCount = 3;
        
      }
      
      // Nothing is locked while the surface is still being created; if lockCanvas returns null,
      // the frame is skipped.
      if (!this.holder.isCreating()) {
      
        Canvas surface = this.holder.lockCanvas();

        if (surface != null) {

          if (this.activity.licenseCounter > 93) {
            this.activity.finish();
          }
          
          // Scales the whole canvas about its centre before anything is drawn.
          if (this.scaled) {
            
            int centerX = surface.getWidth() / 2;
            int centerY = surface.getHeight() / 2;
            
            surface.scale(this.scaleX, this.scaleY, centerX, centerY);
            
          }
          
          // After a resize or clip change the whole canvas is repainted: black when there is a
          // clip, or the full bitmap otherwise.
          if (this.redrawCount > 0) {
            
            if (videoRect != null) {
            
              surface.drawColor(Color.BLACK);
              
            } else {
              
              surface.drawBitmap(this.frameBuffer, 0, 0, null);
              
            }
            
            this.redrawCount--;
            
          }
          
          // Source and destination rects are equal, so only that region is copied, pixel for
          // pixel.
          if (videoRect != null) {
            
            surface.drawBitmap (
              this.frameBuffer, videoRect, videoRect, null
            );
            
          } else {
            
            surface.drawBitmap (
              this.frameBuffer, this.drawRect, this.drawRect, null
            );
            
          }
          
          // A failed post is ignored; the next call locks a new canvas.
          try {
            
            this.holder.unlockCanvasAndPost(surface);
            
          } catch (Exception e) {
            
            // Nothing
            
          }

          // Advances once per posted frame while the activity holds no license check object; above
          // 93 the activity is finished at the next lock.
          if (this.activity.pendingLicense == null
              && this.activity.fallbackLicense == null
              && this.activity.licenseCheck == null) {
            
            this.activity.licenseCounter++;  
            
          }
          
        }
      
      }
    
    }
    
  }
    
  /**
   * Keys are left unhandled here.
   */
  @Override
  public final boolean onKeyDown (
    
      int code, KeyEvent event
      
  ) {

    return false;
    
  }

  @Override
  public final boolean onKeyUp (
      
      int code, KeyEvent event
      
  ) {
    
    return false;
    
  }
   
  /**
   * Only records the size; the bitmap and clip are rebuilt on the next renderFrame.
   */
  @Override
  public final void surfaceChanged (
      
    SurfaceHolder holder, int format, 
    int width, int height
      
  ) {
    
    this.surfaceWidth = width;
    this.surfaceHeight = height;
    
  }

  @Override
  public final void surfaceCreated (SurfaceHolder holder) {
        
  }

  @Override
  public final void surfaceDestroyed (SurfaceHolder holder) {
        
  }
  
}
