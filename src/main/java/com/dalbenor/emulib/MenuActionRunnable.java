/*
 * Runnable that fires the activity's menuAction menu item when posted.
 */
package com.dalbenor.emulib;

final class MenuActionRunnable implements Runnable {
    final MainActivity activity;
    MenuActionRunnable(MainActivity mainactivity) {
        activity = mainactivity;
    }

    public final void run() {
        activity.menu.performIdentifierAction(ViewIds.menuAction, 0);
    }
}
