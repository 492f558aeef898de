/*
 * Holds one detection box as integer left, top, right, bottom edges plus a score and class index;
 * width and height are plain edge differences and are never clamped.
 */
package org.cocos2dx.lib.utils;

public class Box {
    // left, top, right, bottom
    public int[] box = new int[4];
    public float score;
    public int clsidx;

    public int left() {
        return box[0];
    }

    public int top() {
        return box[1];
    }

    public int right() {
        return box[2];
    }

    public int bottom() {
        return box[3];
    }

    public int width() {
        return right() - left();
    }

    public int height() {
        return bottom() - top();
    }
}
