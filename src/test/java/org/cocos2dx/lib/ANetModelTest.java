/*
 * Robolectric tests that feed ANetModel a synthetic 640x480 NV21 frame and check the reported
 * boxes, that a rotation from the accelerometer wins over the rotation argument, that release ends
 * the model's thread, and that BoxNMS suppresses by score under both overlap methods.
 */
package org.cocos2dx.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import java.util.List;
import java.util.Vector;

import org.cocos2dx.lib.utils.Box;
import org.cocos2dx.lib.utils.BoxNMS;
import org.cocos2dx.lib.utils.DetObj;
import org.cocos2dx.lib.utils.DetResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ANetModelTest {
    private static final int W = 640, H = 480;
    private final Context context = RuntimeEnvironment.getApplication();

    /** A grey NV21 frame with a red and a blue rectangle and two small green squares far apart. */
    private static byte[] frame() {
        // NV21 holds W*H luma bytes plus W*H/2 interleaved chroma bytes: 307200 + 153600 = 460800.
        byte[] f = new byte[W * H * 3 / 2];
        fill(f, 0, 0, W, H, 128, 128, 128);
        fill(f, 100, 60, 260, 200, 76, 85, 255);
        fill(f, 360, 240, 600, 420, 29, 255, 107);
        // The two green squares must not be reported, since exactly two objects are expected.
        fill(f, 20, 420, 40, 440, 150, 44, 21);
        fill(f, 580, 20, 600, 40, 150, 44, 21);
        return f;
    }

    private static void fill(byte[] f, int x0, int y0, int x1, int y1, int lum, int u, int v) {
        for (int y = y0; y < y1; y++) {
            for (int x = x0; x < x1; x++) {
                f[y * W + x] = (byte) lum;
                // One V,U byte pair covers each 2x2 pixel block, at chroma row y/2 and even column
                // x & ~1; for x=101, y=61 that is 307200 + 30*640 + 100 = 326500.
                int vu = W * H + (y / 2) * W + (x & ~1);
                // V goes before U, as NV21 interleaves them.
                f[vu] = (byte) v;
                f[vu + 1] = (byte) u;
            }
        }
    }

    private List<DetObj> detect(ANetModel model, int rotateDegree) {
        // Runs everything already queued on the model's thread before detecting.
        shadowOf(model.mThread.getLooper()).idle();
        DetResult result = new DetResult();
        model.imageDetect(frame(), W, H, rotateDegree, result);
        return result.detObjs;
    }

    /** For rotation 90 a frame rectangle [x0, x1) x [y0, y1) comes back as (y0, x0, y1 - y0, x1 - x0). */
    private static void assertRedAndBlue(List<DetObj> objs) {
        assertEquals(2, objs.size());
        // Red [100,260) x [60,200) is expected at (60, 100, 140, 160) with label 0; blue gets
        // label 2.
        assertBox(objs.get(0), 0, 100, 60, 260, 200);
        assertBox(objs.get(1), 2, 360, 240, 600, 420);
    }

    private static void assertBox(DetObj o, int label, int x0, int y0, int x1, int y1) {
        assertEquals(label, o.label);
        assertEquals(1f, o.prob, 0.01f);
        assertEquals(y0, o.x, 3);
        assertEquals(x0, o.y, 3);
        assertEquals(y1 - y0, o.width, 3);
        assertEquals(x1 - x0, o.height, 3);
    }

    @Test
    public void detectsObjectsInARotatedFrame() throws InterruptedException {
        ANetModel model = new ANetModel(context, context);
        assertRedAndBlue(detect(model, 90));
        // release must let the model's thread finish within 5 seconds.
        model.release();
        model.mThread.join(5000);
        assertFalse(model.mThread.isAlive());
    }

    @Test
    public void followsTheDeviceRotation() {
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // The sensor is added before the model exists; the event sent below reaches only listeners
        // registered by then.
        shadowOf(sensors).addSensor(accelerometer);
        ANetModel model = new ANetModel(context, context);
        // Gravity along -x: the device is turned to 90 degrees.
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[]{-9.8f, 0, 0}).build());
        // Rotation 0 is passed, yet the rotated-90 boxes are expected, so the sensor reading must
        // override the argument.
        assertRedAndBlue(detect(model, 0));
    }

    private static Box box(int left, int top, int right, int bottom, float score) {
        Box b = new Box();
        b.box = new int[]{left, top, right, bottom};
        b.score = score;
        return b;
    }

    @Test
    public void nmsKeepsTheBestOfOverlappingBoxes() {
        Box low = box(0, 0, 100, 100, 0.5f), high = box(10, 0, 110, 100, 0.9f);
        Box small = box(0, 0, 40, 40, 0.9f), big = box(0, 0, 100, 100, 0.5f);
        // low and high overlap by 9000 over a union of 11000, about 0.82 > 0.45, so only the
        // higher-scored high survives.
        assertEquals(List.of(high), BoxNMS.nms(new Vector<Box>(List.of(low, high)), 0.45f, "Union"));
        // small lies inside big: the union ratio 1600 / 10000 = 0.16 keeps both, while the Min
        // ratio 1600 / 1600 = 1 drops big.
        assertEquals(2, BoxNMS.nms(new Vector<Box>(List.of(small, big)), 0.45f, "Union").size());
        assertEquals(List.of(small), BoxNMS.nms(new Vector<Box>(List.of(small, big)), 0.45f, "Min"));
    }
}
