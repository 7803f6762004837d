package com.talretor.genuineidmobilecore.core;

import android.graphics.Bitmap;
import android.util.Log;

import com.talretor.genuineidmobilecore.utils.ImageUtils;

/**
 * Crops the guide frame out of a landscape camera frame, turns it to portrait and decides whether
 * it is sharp.
 *
 * The crop edges are given in the frame's own pixels as the capture screen maps its guide onto
 * the frame: x runs from top (inclusive) to bottom (exclusive), y from right (inclusive) to left
 * (exclusive). The crop is then turned 90 degrees clockwise, so output pixel (px, py) is frame
 * pixel (top + py, left - 1 - px): the output is (left - right) wide and (bottom - top) high.
 * Edges outside the frame are clamped to it.
 *
 * The results are static and shared: image (ARGB pixels), imageWidth and imageHeight hold the last
 * crop, issharp the last decision. Read them right after the call that set them.
 */
public class Sharpness {
    private static final String TAG = "Sharpness";

    /**
     * Variance of the Laplacian of the luma above which a crop counts as sharp. A crisp printed
     * document (text, card edges) gives several thousand at the working width; the same crop
     * box-blurred over 5x5 pixels gives a few hundred.
     */
    public static final double SHARPNESS_THRESHOLD = 500.0;

    /**
     * Crops wider than this are averaged down by a whole factor before measuring, so that the
     * threshold means the same on every preview size.
     */
    public static final int WORKING_WIDTH = 480;

    public static int[] image = null;
    public static int imageWidth = 0;
    public static int imageHeight = 0;
    public static boolean issharp = false;

    /**
     * Crops and turns an NV21 frame of width x height into image. Returns false, leaving image as
     * it was, when the crop lies outside the frame.
     */
    public boolean getBitmapFromBytes(byte[] data, int width, int height, int top, int right, int bottom, int left) {
        int x0 = Math.max(0, top);
        int x1 = Math.min(width, bottom);
        int y0 = Math.max(0, right);
        int y1 = Math.min(height, left);
        if (x1 <= x0 || y1 <= y0) {
            Log.d(TAG, "crop outside the frame: " + top + ", " + right + ", " + bottom + ", " + left);
            return false;
        }

        int outWidth = y1 - y0;
        int outHeight = x1 - x0;
        int frameSize = width * height;
        int[] out = new int[outWidth * outHeight];

        for (int py = 0; py < outHeight; py++) {
            int x = x0 + py;
            for (int px = 0; px < outWidth; px++) {
                int y = y1 - 1 - px;
                // NV21: the Y plane, then one V,U pair per 2x2 block.
                int uvIndex = frameSize + (y >> 1) * width + (x & ~1);
                out[py * outWidth + px] = ImageUtils.yuvToArgb(data[y * width + x] & 0xff, (data[uvIndex + 1] & 0xff) - 128, (data[uvIndex] & 0xff) - 128);
            }
        }

        image = out;
        imageWidth = outWidth;
        imageHeight = outHeight;
        return true;
    }

    /**
     * Crops and turns a landscape bitmap of width x height (a still picture) into image. Returns
     * false, leaving image as it was, when the crop lies outside the bitmap.
     */
    public boolean cropRotate(Bitmap bitmap, int width, int height, int top, int right, int bottom, int left) {
        int x0 = Math.max(0, top);
        int x1 = Math.min(width, bottom);
        int y0 = Math.max(0, right);
        int y1 = Math.min(height, left);
        if (x1 <= x0 || y1 <= y0) {
            Log.d(TAG, "crop outside the picture: " + top + ", " + right + ", " + bottom + ", " + left);
            return false;
        }

        int cropWidth = x1 - x0;
        int cropHeight = y1 - y0;
        int[] crop = new int[cropWidth * cropHeight];
        bitmap.getPixels(crop, 0, cropWidth, x0, y0, cropWidth, cropHeight);

        int outWidth = cropHeight;
        int outHeight = cropWidth;
        int[] out = new int[outWidth * outHeight];
        for (int py = 0; py < outHeight; py++) {
            for (int px = 0; px < outWidth; px++) {
                out[py * outWidth + px] = crop[(cropHeight - 1 - px) * cropWidth + py];
            }
        }

        image = out;
        imageWidth = outWidth;
        imageHeight = outHeight;
        return true;
    }

    /**
     * Decides issharp for a crop made by getBitmapFromBytes or cropRotate. The preview size and
     * crop edges it was cut with are only logged.
     */
    public boolean processFrameBitmap(Bitmap bitmap, int previewWidth, int previewHeight, int top, int right, int bottom, int left) {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);

        double value = laplacianVariance(pixels, w, h);
        issharp = value > SHARPNESS_THRESHOLD;

        Log.d(TAG, "sharpness " + value + " (" + w + " x " + h + " of " + previewWidth + " x " + previewHeight
                + ", crop " + top + ", " + right + ", " + bottom + ", " + left + "): " + issharp);
        return issharp;
    }

    /**
     * Variance of the 4-neighbour Laplacian of the luma (0..255), after averaging f x f blocks
     * where f brings the width down to about WORKING_WIDTH. 0 for images under 3 x 3.
     */
    private static double laplacianVariance(int[] pixels, int width, int height) {
        int f = Math.max(1, width / WORKING_WIDTH);
        int w = width / f;
        int h = height / f;
        if (w < 3 || h < 3) {
            return 0;
        }

        int[] luma = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int sum = 0;
                for (int dy = 0; dy < f; dy++) {
                    for (int dx = 0; dx < f; dx++) {
                        int c = pixels[(y * f + dy) * width + x * f + dx];
                        sum += (((c >> 16) & 0xff) * 299 + ((c >> 8) & 0xff) * 587 + (c & 0xff) * 114) / 1000;
                    }
                }
                luma[y * w + x] = sum / (f * f);
            }
        }

        double sum = 0;
        double sumSquares = 0;
        long n = 0;
        for (int y = 1; y < h - 1; y++) {
            for (int x = 1; x < w - 1; x++) {
                int i = y * w + x;
                int l = 4 * luma[i] - luma[i - 1] - luma[i + 1] - luma[i - w] - luma[i + w];
                sum += l;
                sumSquares += (double) l * l;
                n++;
            }
        }
        double mean = sum / n;
        return sumSquares / n - mean * mean;
    }
}
