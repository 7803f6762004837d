package com.talretor.mobile.capture.facedetection;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import java.util.HashMap;
import java.util.Map;

/**
 * Selfie frames for the face step, as the front camera hands them over: NV21, landscape
 * (width x height), the upright picture turned so that the capture's 270 degree turn stands it
 * up again. The picture is drawn with Canvas: a plain background and, in its centre, a
 * skin-coloured oval face with two eyes (open: dark irises; closed: a lash line) and a mouth
 * (closed lips, or an open smiling mouth with teeth). OTHER is someone else: dark hair down to
 * the brows and a dark beard.
 */
final class FaceFrames {

    enum Look { OPEN, CLOSED, SMILE, GONE, OTHER }

    private static final Map<String, byte[]> FRAMES = new HashMap<>();

    private FaceFrames() {
    }

    static byte[] frame(int width, int height, Look look) {
        return FRAMES.computeIfAbsent(width + "x" + height + look, k -> nv21(picture(height, width, look)));
    }

    /** The upright picture, uw x uh (portrait). */
    static Bitmap picture(int uw, int uh, Look look) {
        Bitmap bmp = Bitmap.createBitmap(uw, uh, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmp);
        canvas.drawColor(Color.rgb(90, 100, 120));
        if (look == Look.GONE) {
            return bmp;
        }
        Paint paint = new Paint();
        float fw = Math.round(0.36f * uw), fh = Math.round(1.3f * fw);
        float cx = uw / 2f, left = cx - fw / 2, top = uh / 2f - fh / 2;
        RectF oval = new RectF(left, top, left + fw, top + fh);
        paint.setColor(Color.rgb(225, 180, 150));
        canvas.drawOval(oval, paint);
        if (look == Look.OTHER) {
            paint.setColor(Color.rgb(45, 35, 30));
            canvas.save();
            canvas.clipRect(left, top, left + fw, top + 0.33f * fh);
            canvas.drawOval(oval, paint);
            canvas.restore();
            canvas.save();
            canvas.clipRect(left, top + 0.62f * fh, left + fw, top + fh);
            canvas.drawOval(oval, paint);
            canvas.restore();
        }

        float eyeY = top + 0.42f * fh;
        for (float ex : new float[] {left + 0.3f * fw, left + 0.7f * fw}) {
            paint.setColor(Color.rgb(50, 40, 40));
            if (look == Look.CLOSED) {
                canvas.drawRect(ex - 0.1f * fw, eyeY - 1, ex + 0.1f * fw, eyeY + 2, paint);
            } else {
                canvas.drawCircle(ex, eyeY, 0.085f * fw, paint);
            }
        }

        float mouthY = top + 0.77f * fh;
        if (look == Look.SMILE) {
            paint.setColor(Color.rgb(60, 20, 30));
            canvas.drawOval(new RectF(cx - 0.25f * fw, mouthY - 0.07f * fh, cx + 0.25f * fw, mouthY + 0.07f * fh), paint);
            paint.setColor(Color.rgb(245, 245, 240));
            canvas.drawRect(cx - 0.17f * fw, mouthY - 0.05f * fh, cx + 0.17f * fw, mouthY - 0.01f * fh, paint);
        } else {
            paint.setColor(Color.rgb(170, 80, 80));
            canvas.drawOval(new RectF(cx - 0.18f * fw, mouthY - 0.025f * fh, cx + 0.18f * fw, mouthY + 0.025f * fh), paint);
        }
        return bmp;
    }

    /**
     * NV21 of the landscape frame (width = uh, height = uw) whose pixel (x, y) is the upright
     * pixel (y, width - 1 - x); full-range BT.601, as CaptureDriver's frames.
     */
    static byte[] nv21(Bitmap upright) {
        int uw = upright.getWidth(), uh = upright.getHeight();
        int w = uh, h = uw;
        int[] argb = new int[uw * uh];
        upright.getPixels(argb, 0, uw, 0, 0, uw, uh);
        byte[] out = new byte[w * h * 3 / 2];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int c = argb[(w - 1 - x) * uw + y];
                int r = (c >> 16) & 0xff, g = (c >> 8) & 0xff, b = c & 0xff;
                out[y * w + x] = (byte) Math.round(0.299 * r + 0.587 * g + 0.114 * b);
                if ((x & 1) == 0 && (y & 1) == 0) {
                    int i = w * h + (y / 2) * w + x;
                    out[i] = (byte) Math.round(0.5 * r - 0.4187 * g - 0.0813 * b + 128);
                    out[i + 1] = (byte) Math.round(-0.1687 * r - 0.3313 * g + 0.5 * b + 128);
                }
            }
        }
        return out;
    }
}
