package com.talretor.genuineidmobilecore.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;

import com.talretor.mobile.capture.CaptureDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SharpnessTest {

    private static Bitmap crop() {
        return Bitmap.createBitmap(Sharpness.image, Sharpness.imageWidth, Sharpness.imageHeight, Bitmap.Config.ARGB_8888);
    }

    /** The guide crop of a frame showing a document is sharp; the same crop out of focus is not. */
    @Test
    public void thresholdSeparatesFocusedFromBlurred() {
        Sharpness sharpness = new Sharpness();
        sharpness.getBitmapFromBytes(CaptureDriver.nv21(CaptureDriver.scene(1080, 1920, 125 / 88.0)), 1920, 1080, 580, 0, 1340, 1080);
        Bitmap crisp = crop();
        assertTrue(sharpness.processFrameBitmap(crisp, 1920, 1080, 580, 0, 1340, 1080));
        Bitmap small = Bitmap.createScaledBitmap(crisp, crisp.getWidth() / 6, crisp.getHeight() / 6, true);
        Bitmap blurred = Bitmap.createScaledBitmap(small, crisp.getWidth(), crisp.getHeight(), true);
        assertFalse(sharpness.processFrameBitmap(blurred, 1920, 1080, 580, 0, 1340, 1080));
        assertFalse(Sharpness.issharp);
    }

    /** Preview frames and still pictures lie on their side; the crop comes out upright. */
    @Test
    public void cropTurnsTheLandscapeFrameUpright() {
        // Portrait 60 x 80 with a red mark in its top-left corner, delivered as the camera does.
        Bitmap portrait = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
        portrait.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(portrait);
        canvas.clipRect(0, 20, 10, 30);
        canvas.drawColor(Color.RED);
        Sharpness sharpness = new Sharpness();

        // Crop rows 20..59 of the portrait: x runs over [top, bottom) and y over [right, left) of the frame.
        assertTrue(sharpness.getBitmapFromBytes(CaptureDriver.nv21(portrait), 80, 60, 20, 0, 60, 60));
        assertEquals(60, Sharpness.imageWidth);
        assertEquals(40, Sharpness.imageHeight);
        assertTrue(Color.red(crop().getPixel(5, 5)) > 200 && Color.green(crop().getPixel(5, 5)) < 60);
        assertTrue(Color.green(crop().getPixel(30, 5)) > 240);

        Matrix turn = new Matrix();
        turn.postRotate(-90);
        Bitmap still = Bitmap.createBitmap(portrait, 0, 0, 60, 80, turn, false);
        assertTrue(sharpness.cropRotate(still, 80, 60, 20, 0, 60, 60));
        assertEquals(Color.RED, crop().getPixel(5, 5));
        assertEquals(Color.WHITE, crop().getPixel(30, 5));
        assertFalse(sharpness.cropRotate(still, 80, 60, 90, 0, 120, 60));
    }
}
