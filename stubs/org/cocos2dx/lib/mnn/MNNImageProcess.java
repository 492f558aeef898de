// Stand-in for the MNN inference engine's Java face, which can't be had here (see README).
package org.cocos2dx.lib.mnn;

import android.graphics.Matrix;

public class MNNImageProcess {

    public enum Format {
        /**
         * Only two formats in this stub; MNN's Format also has RGBA, BGR, GRAY and more.
         */
        YUV_NV21, RGB
    }

    public static class Config {
        public float[] mean = {0, 0, 0};
        public float[] normal = {1, 1, 1};
        public Format source;
        public Format dest;
    }

    // Nearest frame pixel through the matrix, BT.601 full range RGB, (value - mean) * normal.
    public static void convertBuffer(byte[] data, int width, int height,
                                     MNNNetInstance.Session.Tensor tensor, Config config, Matrix matrix) {
        float[] m = new float[9];
        matrix.getValues(m);
        int h = tensor.dims[2], w = tensor.dims[3], plane = w * h;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                float px = x + 0.5f, py = y + 0.5f;
                int fx = (int) Math.floor(m[0] * px + m[1] * py + m[2]);
                int fy = (int) Math.floor(m[3] * px + m[4] * py + m[5]);
                float[] rgb = new float[3];
                // Always decodes NV21 into planar RGB, ignoring config.source and config.dest,
                // which MNN's convertBuffer honours.
                if (fx >= 0 && fy >= 0 && fx < width && fy < height) {
                    int lum = data[fy * width + fx] & 0xff;
                    int vu = width * height + (fy / 2) * width + (fx & ~1);
                    int v = (data[vu] & 0xff) - 128, u = (data[vu + 1] & 0xff) - 128;
                    rgb[0] = lum + 1.402f * v;
                    rgb[1] = lum - 0.344136f * u - 0.714136f * v;
                    rgb[2] = lum + 1.772f * u;
                }
                for (int c = 0; c < 3; c++) {
                    float value = Math.max(0, Math.min(255, rgb[c]));
                    tensor.data[c * plane + y * w + x] = (value - config.mean[c]) * config.normal[c];
                }
            }
        }
    }
}
