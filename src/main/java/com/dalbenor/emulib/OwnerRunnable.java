package com.dalbenor.emulib;

final class OwnerRunnable implements Runnable {
   final BluetoothLink link;

   OwnerRunnable(final BluetoothLink link) {
      this.link = link;
   }

   @Override
   public final void run() {
      link.connect(link.address);
   }
}
