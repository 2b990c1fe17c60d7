// Stand-in for the Cardboard SDK's HeadTransform: the head pose as a quaternion (x, y, z, w).
package com.google.vrtoolkit.cardboard;

public class HeadTransform {
    private final float[] quaternion = {0f, 0f, 0f, 1f};

    public void setQuaternion(float x, float y, float z, float w) {
        quaternion[0] = x;
        quaternion[1] = y;
        quaternion[2] = z;
        quaternion[3] = w;
    }

    public void getQuaternion(float[] out, int offset) {
        System.arraycopy(quaternion, 0, out, offset, 4);
    }
}
