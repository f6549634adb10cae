/*
 * A rectangle on a skin bitmap, in skin pixels, paired with the key code it sends; KeyboardView
 * uses it for hit tests, highlights and D-pad navigation.
 */
package com.dalbenor.emulib;

final class Key {
    final KeyboardView owner;
    public int code;
    public int x;
    public int y;
    public int width;
    public int height;

    public Key(KeyboardView owner, int code, int x, int y, int width, int height) {
        this.owner = owner;
        this.code = code;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    /**
     * Returns the squared gap between the two rectangles, with an axis counting zero where they
     * overlap or touch. Example: this at x 5 width 50, other at x 65 on the same row gives dx 10,
     * dy 0, result 100.
     */
    final int squaredDistanceTo(Key other) {
        int dx = 0;
        if(other.x + other.width <= this.x) {
            dx = this.x - (other.x + other.width);
        } else if(this.x + this.width <= other.x) {
            dx = other.x - (this.x + this.width);
        }

        int dy = 0;
        if(other.y + other.height <= this.y) {
            dy = this.y - (other.y + other.height);
        } else if(this.y + this.height <= other.y) {
            dy = other.y - (this.y + this.height);
        }

        return dx * dx + dy * dy;
    }
}
