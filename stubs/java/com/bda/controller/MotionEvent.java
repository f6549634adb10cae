// Stand-in for the MOGA controller library: a stick or trigger event of the controller.
// Axes are numbered as android.view.MotionEvent's AXIS_* constants, which the callers use.
package com.bda.controller;

public class MotionEvent {
    private final float[] axes;

    /** axes[n] is the value of axis n; axes not given read 0. */
    public MotionEvent(float[] axes) {
        this.axes = axes.clone();
    }

    public final float getAxisValue(int axis) {
        return axis >= 0 && axis < axes.length ? axes[axis] : 0f;
    }
}
