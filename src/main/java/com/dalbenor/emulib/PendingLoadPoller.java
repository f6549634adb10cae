/*
 * Runs once, 30 seconds after the view is built. A waiting license check is moved to
 * fallbackLicense and started. If no check object is held at all, frameCounter jumps by 90, which
 * passes 15, so the next frame calls pauseAndNotify.
 */
package com.dalbenor.emulib;

final class PendingLoadPoller implements Runnable {
  
  final EmulatorView view;
  
  PendingLoadPoller(EmulatorView _view) {
    
    this.view = _view;
    
  }
  
  @Override
  public final void run() {
    
    if (this.view.activity.licenseCheck != null) {
      
      this.view.activity.fallbackLicense = this.view.activity.licenseCheck;
      this.view.activity.licenseCheck = null;
      this.view.activity.fallbackLicense.checkAccess(this.view.activity);
      
    } else if (this.view.activity.pendingLicense == null) {
      
      this.view.frameCounter += this.view.activity.fallbackLicense == null
        ? 90 : 0;
        
    }
    
  }
  
}
