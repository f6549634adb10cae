/*
 * Runnable that, when run, makes the given link connect to the address the link itself stores.
 */
package com.dalbenor.emulib;

final class BluetoothConnectRunnable implements Runnable {
   final BluetoothLink link;

   BluetoothConnectRunnable(final BluetoothLink link) {
      this.link = link;
   }

   @Override
   public final void run() {
      link.connect(link.address);
   }
}
