// Stand-in for the MNN inference engine's Java face, which can't be had here (see README).
package org.cocos2dx.lib.mnn;

public enum MNNForwardType {
    /**
     * Only CPU exists here; MNN's enum also has GPU types.
     */
    FORWARD_CPU(0);

    public final int type;

    MNNForwardType(int type) {
        this.type = type;
    }
}
