/*
 * Frame layout holding the emulator views: it draws the activity's overlay bitmap over its
 * children, and passes its size changes and touches on to the activity.
 */
package com.dalbenor.emulib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Region;
import android.view.MotionEvent;
import android.widget.FrameLayout;

final class EmulatorFrameLayout extends FrameLayout {
    final MainActivity activity;

    EmulatorFrameLayout(MainActivity mainActivity, Context context) {
        super(context);
        activity = mainActivity;
    }

    @Override
    public final void draw(Canvas canvas) {
        super.draw(canvas);
        // Drawn after super.draw, so the overlay lies on top of the children; it is skipped when
        // missing or at zero alpha.
        if (activity.overlayBitmap != null && activity.overlayAlpha != 0) {
            canvas.drawBitmap(activity.overlayBitmap, 0.0f, 0.0f, null);
        }
    }

    @Override
    public final boolean gatherTransparentRegion(Region region) {
        return true;
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Only a real size change rebuilds the overlay, given as width and height.
        if (changed) {
            activity.updateOverlayForSize(right - left, bottom - top);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Touches go to the GL view when one exists, otherwise to the game view, and are always
        // consumed.
        activity.inputHandler.onTouch(activity.glesView != null ? activity.glesView : activity.gameView, event);
        return true;
    }
}
