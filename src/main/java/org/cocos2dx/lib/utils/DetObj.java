/*
 * Plain holder for one detection's box position, size, probability and class label.
 */
package org.cocos2dx.lib.utils;

public class DetObj {
    public float x;
    public float y;
    public float width;
    public float height;
    public float prob;
    public int label;
}
