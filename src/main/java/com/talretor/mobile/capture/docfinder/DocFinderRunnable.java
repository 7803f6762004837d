/*
 * Runs document-rectangle detection on one camera frame and reports the result through a
 * GenuineIDCallback. A frame comes either as a Bitmap or as a raw byte array, depending on which
 * constructor was used, and run() branches on whichever of the two fields is non-null. Bitmap
 * frames are always reported, with the found/not-found flag. Byte frames are converted to an
 * ARGB_8888 bitmap with RenderScript and are reported only when a rectangle was found. The
 * RenderScript context is static, so every instance shares it.
 */
package com.talretor.mobile.capture.docfinder;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;
import android.util.Log;

import com.talretor.mobile.capture.configuration.DocumentType;
import com.talretor.mobile.capture.controller.GenuineIDCallback;
import com.talretor.mobile.capture.nativecode.DocFinder;

public class DocFinderRunnable implements Runnable {

    DocFinder _docFinder;
    int _width;
    int _height;

    /**
     * Crop corners as x1, y1, x2, y2, passed unchanged to the native finder.
     */
    int _cropX1;
    int _cropY1;
    int _cropX2;
    int _cropY2;

    GenuineIDCallback callback;
    /**
     * Exactly one of _bitmap and _bytes is set by each constructor; the other stays null, which
     * selects the branch in run().
     */
    Bitmap _bitmap = null;
    byte[] _bytes = null;
    Context _context;
    boolean _takePhoto;

    DocumentType _documentType;

    /**
     * One RenderScript context serves every frame; each frame's intrinsic and allocations are
     * destroyed once used.
     */
    private static RenderScript _rs = null;

    /**
     * Bitmap variant: _bytes stays null, so run() takes the bitmap branch.
     */
    public DocFinderRunnable(GenuineIDCallback c, Bitmap bitmap, int width, int height, int cropX1, int cropY1, int cropX2, int cropY2,
                             DocFinder docFinder, DocumentType documentType, Context context, boolean takePhoto) {

        callback = c;
        _docFinder = docFinder;
        _bitmap = bitmap;

        _width = width;
        _height = height;

        _cropX1 = cropX1;
        _cropY1 = cropY1;
        _cropX2 = cropX2;
        _cropY2 = cropY2;

        _documentType = documentType;

        _context = context;
        _takePhoto = takePhoto;
    }

    /**
     * Raw-frame variant: _bitmap stays null, so run() converts the bytes itself when a rectangle
     * is found.
     */
    public DocFinderRunnable(GenuineIDCallback c, byte[] bytes, int width, int height, int cropX1, int cropY1, int cropX2, int cropY2,
                             DocFinder docFinder, DocumentType documentType, Context context, boolean takePhoto) {

        callback = c;
        _docFinder = docFinder;
        _bytes = bytes;

        _width = width;
        _height = height;

        _cropX1 = cropX1;
        _cropY1 = cropY1;
        _cropX2 = cropX2;
        _cropY2 = cropY2;

        _documentType = documentType;

        _context = context;
        _takePhoto = takePhoto;
    }

    @Override
    public void run()
    {
        if(_bitmap != null) {
            boolean result = _docFinder.findRectBitmap(_bitmap, _cropX1, _cropY1, _cropX2, _cropY2, _documentType.getValue());
            // Reports the width and height given to the constructor, not the bitmap's own size.
            callback.ExactRectProcessingDone(_bitmap, _width, _height, result, _takePhoto);
        }
        else if(_bytes != null){
            boolean result = _docFinder.findRect(_bytes, _width, _height, _cropX1, _cropY1, _cropX2, _cropY2, _documentType.getValue());
            // On a miss nothing is reported for a byte frame, so the callback never hears of it.
            if(result) {
                Log.d("ExactRunnable", "ul_x: " + DocFinder.e_ul_x + ", ul_y: " + DocFinder.e_ul_y);
                Bitmap bitmap = Bitmap.createBitmap(_width, _height, Bitmap.Config.ARGB_8888);
                // The returned allocation belongs to this caller and is destroyed right after its
                // pixels are copied out.
                Allocation out = renderScriptNV21ToRGBA888(_context, _width, _height, _bytes);
                out.copyTo(bitmap);
                out.destroy();
                // These dimensions equal _width and _height, because the bitmap was created with
                // them above.
                callback.ExactRectProcessingDone(bitmap, bitmap.getWidth(), bitmap.getHeight(), result, _takePhoto);
            }
        }
    }

    // Converts an NV21 frame to RGBA_8888 using the RenderScript YUV intrinsic
    private Allocation renderScriptNV21ToRGBA888 (Context context, int width, int height, byte[] nv21)
    {
        // Created on the first conversion, using the context of the first runnable that converts.
        if (_rs == null) {
            _rs = RenderScript.create(context);
        }
        RenderScript rs = _rs;
        // A fresh intrinsic is made for each frame and destroyed before returning.
        ScriptIntrinsicYuvToRGB yuvToRgbIntrinsic = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));

        // The input is a one-dimensional byte allocation sized to the whole buffer, so the
        // intrinsic reads luma and chroma from it; for example, a 640x480 NV21 frame is 460,800
        // bytes.
        Type.Builder yuvType = new Type.Builder(rs, Element.U8(rs)).setX(nv21.length);
        Allocation in = Allocation.createTyped(rs, yuvType.create(), Allocation.USAGE_SCRIPT);

        // The 2-D RGBA output matches the width x height bitmap the caller creates, so copyTo fits
        // exactly.
        Type.Builder rgbaType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY(height);
        Allocation out = Allocation.createTyped(rs, rgbaType.create(), Allocation.USAGE_SCRIPT);

        in.copyFrom(nv21);

        yuvToRgbIntrinsic.setInput(in);
        yuvToRgbIntrinsic.forEach(out);
        // Only the input and the intrinsic are freed here; the output is returned for the caller
        // to free.
        in.destroy();
        yuvToRgbIntrinsic.destroy();

        return out;
    }
}
