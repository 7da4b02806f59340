package com.alvinor.bravenoutdoor.utils;

/**
 * The bounds a sliding layout is placed at once its animation ends.
 */
public class AnimParams {
    public int left, top, right, bottom;

    public void init(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}
