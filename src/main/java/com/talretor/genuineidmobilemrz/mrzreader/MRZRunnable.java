/*
 * Runs the native MRZ detector once on a stored frame and reports a yes/no result to
 * GenuineIDMRZCallback.
 */
package com.talretor.genuineidmobilemrz.mrzreader;

import com.talretor.genuineidmobilemrz.controller.GenuineIDMRZCallback;

public class MRZRunnable implements Runnable  {
    GenuineIDMRZCallback callback;
    byte[] _image;
    int _width;
    int _height;
    MRZReader _mrzReader;

    public MRZRunnable(GenuineIDMRZCallback cb, byte[] image, int width, int height, MRZReader mrzReader){
        super();
        callback = cb;
        _mrzReader = mrzReader;
        _image=image;
        _width=width;
        _height=height;
    }

    @Override
    public void run() {
        // Only MRZFOUND counts as a find; expiry, not found and failure all report false.
        if (_mrzReader.processFrame(_image,_width,_height) == MRZReaderResult.MRZFOUND) {
            callback.MRZProcessingDone(true);
        } else {
            callback.MRZProcessingDone(false);
        }
    }
}
