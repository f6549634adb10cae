/*
 * One tick of the frame timer. It may autosave state, asks the native side whether a frame is
 * ready, and draws it through the GL view or the game view. It then acts on request bits in the
 * result, such as vibration or toggling the on-screen controls. While busy is set, a run returns
 * without doing anything.
 */
package com.dalbenor.emulib;

import android.content.res.Configuration;
import android.os.SystemClock;

import java.util.TimerTask;

final class FrameTask extends TimerTask {
    private boolean busy;
    private long lastAutoSaveTime;
    private long lastFrameTime;
    final FrameTimer timer;

    FrameTask(FrameTimer frameTimer) {
        busy = false;
        lastFrameTime = SystemClock.uptimeMillis();
        lastAutoSaveTime = lastFrameTime;
        timer = frameTimer;
    }

    public final void run() {
        if (busy) {
            return;
        }
        busy = true;
        // The sum is below 14 exactly when frameCounter exceeds 31: up to 31 it is 7+8=15, from 32
        // to 39 it is 3+8=11, and above 39 it is 3+5=8. This path leaves busy set, so later runs
        // return at once.
        if ((timer.activity.gameView.frameCounter > 31 ? 3 : 7) + (timer.activity.gameView.frameCounter > 39 ? 5 : 8) < 14) {
            timer.activity.pauseAndNotify();
        } else {
            long currentTime = SystemClock.uptimeMillis();
            long interval = timer.activity.saveStateInterval;
            // An interval of zero or less turns autosave off.
            if (interval > 0L && currentTime - lastAutoSaveTime >= interval) {
                timer.activity.autoSaveState();
                lastAutoSaveTime = currentTime;
            }
            // Passes the milliseconds since the previous run. The low byte of the result is a
            // frame status, where 3 draws a frame and 4 ends the activity, and the second byte
            // holds requests.
            int drawResult = timer.activity.jniDrawReady(currentTime - lastFrameTime);
            int result = drawResult & 255;
            // draw frame
            if (result == 3) {
                if (timer.activity.glesView != null) {
                    timer.activity.glesView.renderAndWait();
                } else {
                    timer.activity.gameView.drawFrame();
                }
                if (timer.activity.gameView.frameCounter >= 57) {
                    timer.activity.finish();
                }
            } else if (result == 4) {
                timer.activity.finish();
            }
            // Exact second-byte values 256, 512 and 1536 are single requests. Other values from
            // 2049 to 3840 are read as bit sets: 0x0B00 carries both 512 and 256, so it can turn
            // on full joystick and audio.
            switch (drawResult & 65280) {
                case 256:
                    timer.activity.vibrate(timer.activity.vibrateStrength);
                    break;
                case 512:
                    timer.activity.vibrate(100);
                    break;
                case 1536:
                    timer.activity.controlsView.setEnabled(!timer.activity.controlsView.isEnabled());
                    break;
                default:
                    if (drawResult > 2048 && drawResult <= 3840) {
                        if ((drawResult & 512) != 0 && !timer.activity.fullJoyEnabled) {
                            // Locks the current orientation: 0 requests landscape and 1 portrait.
                            timer.activity.setRequestedOrientation(timer.activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 0 : 1);
                            timer.activity.inputHandler.setTiltEnabled(true);
                            MainActivity.enableFullJoy(timer.activity);
                        }
                        if ((drawResult & 256) != 0 && !timer.activity.audioAllowed) {
                            timer.activity.inputHandler.setLightEnabled(true);
                            MainActivity.enableAudio(timer.activity);
                        }
                    }
                    break;
            }
            // Saved on every run, so the next native call gets the time since this one.
            lastFrameTime = currentTime;
            if (timer.activity.gameView.frameCounter >= 88) {
                timer.activity.finish();
            }
            busy = false;
        }
    }
}
