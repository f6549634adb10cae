/*
 * Holds touch coordinates: the start comes from the constructor, and the end and last positions
 * start at zero.
 */
package com.dalbenor.emulib;

final class TouchTracker {
    public int startX;
    public int startY;
    public int endX;
    public int endY;
    public int lastX;
    public int lastY;

    TouchTracker(int x, int y) {
        startX = x; startY = y;
        endX = 0; endY = 0;
        lastX = 0; lastY = 0;
    }
}
