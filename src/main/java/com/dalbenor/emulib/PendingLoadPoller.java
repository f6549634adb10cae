package com.dalbenor.emulib;

final class PendingLoadPoller implements Runnable {
  
  final EmulatorView view;
  
  PendingLoadPoller(EmulatorView _view) {
    
    this.view = _view;
    
  }
  
  @Override
  public final void run() {
    
    if (this.view.activity.pendingLoad != null) {
      
      this.view.activity.secondaryLoad = this.view.activity.pendingLoad;
      this.view.activity.pendingLoad = null;
      this.view.activity.secondaryLoad.attach(this.view.activity);
      
    } else if (this.view.activity.activeLoad == null) {
      
      this.view.frameCounter += this.view.activity.secondaryLoad == null
        ? 90 : 0;
        
    }
    
  }
  
}
