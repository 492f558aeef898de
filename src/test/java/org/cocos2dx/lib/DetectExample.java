/*
 * Runs ANetModel on a frame file named by the frame system property, with width, height and
 * optional rotate properties, and prints each detection as its words.txt label, probability and
 * box.
 */
package org.cocos2dx.lib;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.cocos2dx.lib.utils.DetObj;
import org.cocos2dx.lib.utils.DetResult;
import org.cocos2dx.lib.utils.TxtFileReader;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the detector on a raw NV21 frame as a calling app does: see README. */
@RunWith(RobolectricTestRunner.class)
public class DetectExample {

    @Test
    public void detect() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ANetModel model = new ANetModel(context, context);
        // Runs work already queued on the model's thread before the first detection, as the tests
        // do.
        shadowOf(model.mThread.getLooper()).idle();

        byte[] frame = Files.readAllBytes(Paths.get(System.getProperty("frame")));
        DetResult result = new DetResult();
        // width and height have no default, so a missing property unboxes null and throws; rotate
        // defaults to 0.
        model.imageDetect(frame, Integer.getInteger("width"), Integer.getInteger("height"),
                Integer.getInteger("rotate", 0), result);

        // Integer.MAX_VALUE reads every line; labels index this de-duplicated list, so a label
        // past its end throws.
        List<String> words = TxtFileReader.getUniqueLines(context, "words.txt", Integer.MAX_VALUE);
        for (DetObj o : result.detObjs) {
            System.out.println(words.get(o.label) + " " + o.prob + " " + o.x + " " + o.y + " "
                    + o.width + " " + o.height);
        }
        model.release();
    }
}
