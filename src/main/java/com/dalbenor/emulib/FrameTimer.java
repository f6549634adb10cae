/*
 * Timer that runs at most one FrameTask: startFrameTask cancels any earlier task, then schedules a
 * new one after 5 ms, repeating every 5 ms.
 */
package com.dalbenor.emulib;

import java.util.Timer;

final class FrameTimer extends Timer {
    private FrameTask task;
    final MainActivity activity;

    FrameTimer(MainActivity mainActivity) {
        activity = mainActivity;
        task = null;
    }

    public final void cancelFrameTask() {
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    public final void startFrameTask() {
        cancelFrameTask();
        task = new FrameTask(this);
        schedule(task, 5L, 5L);
    }
}
