/*
 * Mutable holder for detection results, starting with an empty list.
 */
package org.cocos2dx.lib.utils;

import java.util.ArrayList;
import java.util.List;

public class DetResult {
    public List<DetObj> detObjs = new ArrayList<DetObj>();
}
