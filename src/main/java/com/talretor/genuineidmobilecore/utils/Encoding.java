package com.talretor.genuineidmobilecore.utils;

/**
 * Operations on raw camera frames.
 */
public class Encoding {

    /**
     * Turns an NV21 frame of width x height by 180 degrees: the Y plane reversed, and the V,U
     * pairs reversed in order (each pair kept as V,U). As a turn by 180 degrees only reverses,
     * the result does not depend on which of the two sizes is the width.
     */
    public static byte[] rotateYUV420Degree180(byte[] data, int imageWidth, int imageHeight) {
        int frameSize = imageWidth * imageHeight;
        int size = frameSize * 3 / 2;
        byte[] yuv = new byte[size];
        int count = 0;
        for (int i = frameSize - 1; i >= 0; i--) {
            yuv[count++] = data[i];
        }
        for (int i = size - 1; i >= frameSize; i -= 2) {
            yuv[count++] = data[i - 1];
            yuv[count++] = data[i];
        }
        return yuv;
    }
}
