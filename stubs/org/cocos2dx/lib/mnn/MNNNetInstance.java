// Stand-in for the MNN inference engine's Java face, which can't be had here (see README). It runs
// no neural net: the model file's first line is the input dims "N C H W", then one colour "r g b"
// per class; run() boxes, per class, the input pixels within 0.2 of its colour.
package org.cocos2dx.lib.mnn;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class MNNNetInstance {

    public static class Config {
        public int numThread;
        public int forwardType;
    }

    private final List<float[]> lines = new ArrayList<float[]>();

    public static MNNNetInstance createFromFile(String path) {
        MNNNetInstance net = new MNNNetInstance();
        try {
            for (String line : Files.readAllLines(Paths.get(path))) {
                String[] words = line.trim().split("\\s+");
                float[] values = new float[words.length];
                for (int i = 0; i < words.length; i++) {
                    values[i] = Float.parseFloat(words[i]);
                }
                net.lines.add(values);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return net;
    }

    /**
     * The config is ignored here, whereas MNN applies its thread count and forward type.
     */
    public Session createSession(Config config) {
        return new Session();
    }

    /**
     * Does nothing in this stub; MNN frees the native net here.
     */
    public void release() {
    }

    public class Session {
        private final Tensor input = new Tensor();
        private final Tensor output = new Tensor();

        Session() {
            float[] dims = lines.get(0);
            input.dims = new int[dims.length];
            for (int i = 0; i < dims.length; i++) {
                input.dims[i] = (int) dims[i];
            }
        }

        /**
         * The name is ignored and the single input is always returned, unlike MNN, which looks
         * tensors up by name.
         */
        public Tensor getInput(String name) {
            return input;
        }

        public Tensor getOutput(String name) {
            return output;
        }

        public void reshape() {
            int size = 1;
            for (int d : input.dims) {
                size *= d;
            }
            input.data = new float[size];
        }

        public void run() {
            int h = input.dims[2], w = input.dims[3], plane = w * h;
            int classNum = lines.size() - 1, row = classNum + 5;
            float[] out = new float[classNum * row];
            for (int k = 0; k < classNum; k++) {
                float[] colour = lines.get(k + 1);
                int minX = w, minY = h, maxX = -1, maxY = -1, count = 0;
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        boolean match = true;
                        for (int c = 0; c < 3; c++) {
                            match &= Math.abs(input.data[c * plane + y * w + x] - colour[c]) <= 0.2f;
                        }
                        if (match) {
                            count++;
                            minX = Math.min(minX, x);
                            minY = Math.min(minY, y);
                            maxX = Math.max(maxX, x);
                            maxY = Math.max(maxY, y);
                        }
                    }
                }
                if (count == 0) {
                    continue;
                }
                int o = k * row;
                out[o] = minX;
                out[o + 1] = minY;
                out[o + 2] = maxX + 1;
                out[o + 3] = maxY + 1;
                out[o + 4] = count / (float) ((maxX + 1 - minX) * (maxY + 1 - minY));
                out[o + 5 + k] = 1;
            }
            output.data = out;
        }

        /**
         * Empty in this stub; MNN frees the native session.
         */
        public void release() {
        }

        public class Tensor {
            int[] dims;
            float[] data;

            public int[] getDimensions() {
                return dims.clone();
            }

            public void reshape(int[] dims) {
                this.dims = dims.clone();
            }

            public float[] getFloatData() {
                return data;
            }
        }
    }
}
