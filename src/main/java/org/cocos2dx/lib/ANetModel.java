/*
 * Runs an object detector on NV21 camera frames and turns its output into labelled rectangles. The
 * constructor copies the model asset into the cache directory, loads the label list and starts an
 * orientation listener. It then posts net creation to a background "MNNNet" thread, and an atomic
 * flag makes imageDetect return early until that thread has built the session. Each imageDetect
 * call converts one frame into the 320x320 input tensor and runs the session. It keeps records
 * whose combined confidence reaches 0.30, suppresses overlaps per class and appends the survivors
 * to the caller's DetResult. release raises the same flag and frees the net on its own thread.
 */
package org.cocos2dx.lib;

import android.content.Context;
import android.graphics.Matrix;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.OrientationEventListener;

import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

import org.cocos2dx.lib.mnn.MNNForwardType;
import org.cocos2dx.lib.mnn.MNNImageProcess;
import org.cocos2dx.lib.mnn.MNNNetInstance;
import org.cocos2dx.lib.utils.Box;
import org.cocos2dx.lib.utils.BoxNMS;
import org.cocos2dx.lib.utils.Common;
import org.cocos2dx.lib.utils.DetObj;
import org.cocos2dx.lib.utils.DetResult;
import org.cocos2dx.lib.utils.TxtFileReader;

public class ANetModel {

    private final String TAG = ANetModel.class.getSimpleName();

    private final int MAX_CLZ_SIZE = 1000;
    private final String WordsFileName = "words.txt";
    private final String Yolov3ModelFileName = "magic.ts";
    /**
     * Set by prepareModels to the copy inside the cache directory; prepareNet loads the net from
     * this path, so prepareModels must run first.
     */
    private String Yolov3ModelPath;

    private final int Yolov3InputWidth = 320;
    private final int Yolov3InputHeight = 320;

    private MNNNetInstance.Session.Tensor mInputTensor;
    private final MNNNetInstance.Config mConfig = new MNNNetInstance.Config();
    private MNNNetInstance mNetInstance;
    private MNNNetInstance.Session mSession;
    private final Context mContext;
    private final Context mBaseContext;
    /**
     * One label per line from the words asset; its size fixes the class count used to split each
     * output record in imageDetect.
     */
    private List<String> TaiWords;
    /**
     * Applied to the product of a record's objectness and its best class score, not to either
     * alone.
     */
    private final float Min_Conf = 0.30f;
    private final float scale = 1.0f;

    /**
     * Device orientation snapped by the listener to 0, 90, 180 or 270, then added to the caller's
     * rotation in imageDetect.
     */
    private int mRotateDegree;
    private int mSelectedModelIndex = 0;

    HandlerThread mThread;
    Handler mHandle;
    private OrientationEventListener mOrientationListener;

    /**
     * True from init until prepareNet finishes and again after release; while set, imageDetect
     * returns without touching the net.
     */
    private AtomicBoolean mLockUIRender = new AtomicBoolean(false);
    private AtomicBoolean mDrop = new AtomicBoolean(false);

    public ANetModel(Context context, Context baseContext) {
        mContext = context;
        mBaseContext = baseContext;
        init();
    }

    /**
     * Runs synchronously on the constructing thread; a failure copying the asset or reading labels
     * is rethrown unchecked, so the constructor fails rather than leaving TaiWords null.
     */
    private void prepareModels() {
        Yolov3ModelPath = mContext.getCacheDir() + "/" + Yolov3ModelFileName;

        try {
            Common.copyAssetResource2File(mBaseContext, Yolov3ModelFileName, Yolov3ModelPath);
            TaiWords = TxtFileReader.getUniqueLines(mBaseContext, WordsFileName, Integer.MAX_VALUE);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    private void prepareNet() {
        // Releasing any existing session and net first lets a repeated call replace them rather
        // than hold two.
        if (mSession != null) {
            mSession.release();
            mSession = null;
        }
        if (mNetInstance != null) {
            mNetInstance.release();
            mNetInstance = null;
        }

        mNetInstance = MNNNetInstance.createFromFile(Yolov3ModelPath);

        mSession = mNetInstance.createSession(mConfig);
        mInputTensor = mSession.getInput(null);
        int[] dims = mInputTensor.getDimensions();
        // Forces a batch of one; the session is reshaped after the tensor so it picks up the new
        // dimension.
        dims[0] = 1;

        mInputTensor.reshape(dims);
        mSession.reshape();

        // Opens the gate for imageDetect only once the session and input tensor are both set.
        mLockUIRender.set(false);
    }

    void detectScreenRotate() {
        mOrientationListener = new OrientationEventListener(mContext,
                SensorManager.SENSOR_DELAY_NORMAL) {

            @Override
            public void onOrientationChanged(int rotation) {
                if (rotation == OrientationEventListener.ORIENTATION_UNKNOWN) {
                    return;
                }

                // Rounds to the nearest multiple of 90: 350 gives (395/90)*90 = 360, which the
                // modulo folds to 0, and 100 gives 90.
                rotation = ((rotation + 45) / 90) * 90;
                rotation = rotation % 360;

                mRotateDegree = rotation;
            }
        };

        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        } else {
            mOrientationListener.disable();
        }
    }

    /**
     * Serialized with release by the object lock. Adds detections to result in frame pixel
     * coordinates, and adds nothing while the net is not ready.
     */
    public synchronized void imageDetect(byte[] data, int width, int height, int rotateDegree, DetResult result) {
        if (mLockUIRender.get()) {
            return;
        }
        // For example, camera rotation 270 plus device rotation 180 gives 450, folded to 90.
        rotateDegree += mRotateDegree;
        rotateDegree %= 360;

        long timeBegin, timeEnd;
        timeBegin = System.nanoTime();

        MNNImageProcess.Config config = new MNNImageProcess.Config();

        if (mSelectedModelIndex == 0) {
            config.mean = new float[]{0.0f, 0.0f, 0.0f};
            // Zero mean and a factor of about 1/255 scale each 0..255 channel to roughly 0..1.
            config.normal = new float[]{0.00392f, 0.00392f, 0.00392f};

            config.source = MNNImageProcess.Format.YUV_NV21;
            config.dest = MNNImageProcess.Format.RGB;

            // The matrix maps frame pixels onto the 320x320 input. It scales first (a 640x480
            // frame gives 0.5 and about 0.667), then rotates about the input's centre, and
            // inverting it yields the mapping from input pixels back into the frame.
            Matrix matrix = new Matrix();
            matrix.postScale(Yolov3InputWidth / (float) width, Yolov3InputHeight / (float) height); //resize
            matrix.postRotate(rotateDegree, Yolov3InputWidth / 2.f, Yolov3InputHeight / 2.f); //rotate
            matrix.invert(matrix);
            MNNImageProcess.convertBuffer(data, width, height, mInputTensor, config, matrix);
        }

        timeBegin = System.nanoTime();

        // the input is rotated, so x is scaled by the frame height and y by the frame width
        float wRatio = (float) Yolov3InputWidth / height;
        // With a 640x480 frame, wRatio = 320/480 and hRatio = 0.5, so an output x of 160 maps back
        // to 240 and a y of 100 to 200.
        float hRatio = (float) Yolov3InputHeight / width;

        mSession.run();
        MNNNetInstance.Session.Tensor output = mSession.getOutput(null);
        float[] outputData = output.getFloatData();

        timeEnd = System.nanoTime();
        float timeCostForInference = (timeEnd - timeBegin) / 1_000_000.0f;
        timeBegin = System.nanoTime();

        int classNum = TaiWords.size();

        // One list per class, so suppression only ever compares boxes with the same label.
        HashMap<Integer, Vector<Box>> boxes = new HashMap<Integer, Vector<Box>>(20);
        for (int i = 0; i < classNum; i++) {
            boxes.put(i, new Vector<Box>());
        }

        int outputLen = outputData.length;
        // A record holds four coordinates, an objectness score and one score per class. With 3
        // classes it is 8 floats: left, top, right, bottom, objectness, c0, c1, c2. Integer
        // division drops any tail shorter than a record.
        int boxInfoNum = classNum + 5;
        int detNum = outputLen / boxInfoNum;
        int label_idx = 0;

        int left = 0, top = 1, right = 2, bottom = 3, conf = 4;

        for (int i = 0; i < detNum; i++) {
            label_idx = 0;
            int cur_idx = i * boxInfoNum;
            float final_score = outputData[cur_idx + conf];

            float max_conf = 0.f;
            // j runs from 1 to classNum, reading offsets 5 through classNum + 4 as labels 0
            // through classNum - 1. If no class score exceeds zero, max_conf stays 0 and the
            // record fails the threshold below.
            for (int j = 1; j < boxInfoNum - 4; j++) {
                float cur_clz_score = outputData[cur_idx + conf + j];
                if (cur_clz_score > max_conf) {
                    max_conf = cur_clz_score;
                    label_idx = j - 1;
                }
            }

            // Objectness 0.6 with best class 0.4 gives 0.24 and is skipped; 0.6 with 0.6 gives
            // 0.36 and is kept, stored with score 0.6.
            if (final_score * max_conf < Min_Conf)
                continue;

            Box b = new Box();
            // left, top, right, bottom
            b.box[0] = Math.max(Math.round(outputData[cur_idx + left] / wRatio), 0);
            b.box[1] = Math.max(Math.round(outputData[cur_idx + top] / hRatio), 0);
            b.box[2] = Math.round(outputData[cur_idx + right] / wRatio);
            b.box[3] = Math.round(outputData[cur_idx + bottom] / hRatio);
            b.score = final_score;
            b.clsidx = label_idx;

            boxes.get(b.clsidx).add(b);
        }

        long t1 = System.currentTimeMillis();

        Vector<Box> vBoxes = new Vector<Box>();
        for (int i = 0; i < classNum; i++) {
            // Each class is suppressed separately with threshold 0.45 and mode "Union", so boxes
            // of different labels never remove one another.
            vBoxes.addAll(BoxNMS.nms(boxes.get(i), 0.45f, "Union"));
        }
        timeEnd = System.nanoTime();
        timeBegin = System.nanoTime();
        int nNum = vBoxes.size();

        for (int i = 0; i < nNum; i++) {
            DetObj actualObj = new DetObj();
            // x is mirrored against the frame height, the horizontal extent after rotation, so the
            // left edge comes from the box's right edge.
            actualObj.x = height - vBoxes.get(i).right();
            actualObj.y = vBoxes.get(i).top();
            actualObj.width = vBoxes.get(i).width();
            actualObj.height = vBoxes.get(i).height();
            actualObj.label = vBoxes.get(i).clsidx;
            actualObj.prob = vBoxes.get(i).score;
            result.detObjs.add(actualObj);
        }
    }

    public void init() {
        mSelectedModelIndex = 0; //yolo

        // createSession in prepareNet reads these, so they must be set before that task is posted.
        mConfig.numThread = 4;
        mConfig.forwardType = MNNForwardType.FORWARD_CPU.type;

        detectScreenRotate();
        prepareModels();

        // prepareNet runs later on the "MNNNet" thread. Until then mSession and mInputTensor are
        // null, and imageDetect skips frames.
        mLockUIRender.set(true);
        mThread = new HandlerThread("MNNNet");
        mThread.start();
        mHandle = new Handler(mThread.getLooper());
        mHandle.post(new Runnable() {
            @Override
            public void run() {
                prepareNet();
            }
        });
    }

    // The session and net are released on their own thread, which then quits.
    public synchronized void release() {
        // Set first so imageDetect, which shares this object's lock, stops using the session
        // before the posted task frees it.
        mLockUIRender.set(true);
        mOrientationListener.disable();
        mHandle.post(new Runnable() {
            @Override
            public void run() {
                mSession.release();
                mNetInstance.release();
            }
        });
        // quitSafely still runs the release task already posted before the looper stops.
        mThread.quitSafely();
    }
}
