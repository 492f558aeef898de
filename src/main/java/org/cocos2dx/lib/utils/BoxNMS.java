/*
 * Non-maximum suppression over Box lists: boxes are visited from highest score down, and each
 * survives only if its overlap with every box kept so far stays at or below the threshold.
 */
package org.cocos2dx.lib.utils;

import java.util.Vector;

public class BoxNMS {

    // Greedy, best score first; "Min" divides the overlap by the smaller area, "Union" by the union.
    public static Vector<Box> nms(Vector<Box> boxes, float threshold, String method) {
        // Sorting a copy leaves the caller's vector in its original order.
        Vector<Box> sorted = new Vector<Box>(boxes);
        sorted.sort((a, b) -> Float.compare(b.score, a.score));

        Vector<Box> kept = new Vector<Box>();
        for (Box b : sorted) {
            boolean keep = true;
            for (Box k : kept) {
                // The comparison is strict, so an overlap exactly equal to the threshold still
                // keeps the box.
                if (overlap(b, k, method) > threshold) {
                    keep = false;
                    break;
                }
            }
            if (keep) {
                kept.add(b);
            }
        }
        return kept;
    }

    private static float overlap(Box a, Box b, String method) {
        float w = Math.max(0, Math.min(a.right(), b.right()) - Math.max(a.left(), b.left()));
        float h = Math.max(0, Math.min(a.bottom(), b.bottom()) - Math.max(a.top(), b.top()));
        float inter = w * h;
        float areaA = a.width() * a.height();
        float areaB = b.width() * b.height();
        // Any other method string, null included, falls through to the union ratio.
        if ("Min".equals(method)) {
            return inter / Math.min(areaA, areaB);
        }
        // Example: (0,0,100,100) against (10,0,110,100) gives 9000 / (10000 + 10000 - 9000), about
        // 0.82.
        return inter / (areaA + areaB - inter);
    }
}
