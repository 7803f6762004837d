package com.talretor.genuineidmobilecore.utils;

import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Conversions between camera frames, bitmaps, JPEG files and Base64 text.
 */
public class ImageUtils {
    private static final String TAG = "ImageUtils";

    /**
     * JPEG of the bitmap at the given quality (0..100), as Base64 without line breaks.
     */
    public static String convertToBase64(Bitmap bitmap, int quality) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    /**
     * ARGB bitmap of an NV21 frame of width x height, converted pixel by pixel.
     */
    public static Bitmap convertDataToBitmap(byte[] data, int width, int height) {
        int frameSize = width * height;
        int[] pixels = new int[frameSize];
        for (int y = 0; y < height; y++) {
            // NV21: the Y plane, then one V,U pair per 2x2 block.
            int uvRow = frameSize + (y >> 1) * width;
            for (int x = 0; x < width; x++) {
                int uvIndex = uvRow + (x & ~1);
                pixels[y * width + x] = yuvToArgb(data[y * width + x] & 0xff, (data[uvIndex + 1] & 0xff) - 128, (data[uvIndex] & 0xff) - 128);
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    /**
     * Writes the bitmap to path as a JPEG of quality 100. Returns false when it could not be
     * written.
     */
    public static boolean saveBitmapToPath(Bitmap bitmap, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            return bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            Log.e(TAG, "could not write " + path, e);
            return false;
        }
    }

    /**
     * One opaque ARGB pixel from full-range YUV (BT.601, as camera NV21 frames are): y in 0..255,
     * u and v centred on 0.
     */
    public static int yuvToArgb(int y, int u, int v) {
        int r = y + ((91881 * v) >> 16);
        int g = y - ((22554 * u + 46802 * v) >> 16);
        int b = y + ((116130 * u) >> 16);
        r = r < 0 ? 0 : (r > 255 ? 255 : r);
        g = g < 0 ? 0 : (g > 255 ? 255 : g);
        b = b < 0 ? 0 : (b > 255 ? 255 : b);
        return 0xff000000 | (r << 16) | (g << 8) | b;
    }
}
