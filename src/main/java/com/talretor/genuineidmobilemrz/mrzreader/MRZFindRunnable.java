/*
 * Runs a native MRZ search on one frame, for use on a worker thread. run passes the frame, its
 * size and a search rectangle to findMrzRaw. It then reports the found corners, read from static
 * fields of the native MRZReader class, to the callback's MrzFindingDone.
 */
package com.talretor.genuineidmobilemrz.mrzreader;

import android.content.Context;

import com.talretor.genuineidmobilemrz.controller.GenuineIDMrzFindCallback;

public class MRZFindRunnable implements Runnable {

	com.talretor.mobile.capture.nativecode.MRZReader _mrzReader = null;
	GenuineIDMrzFindCallback callback = null;
	byte[] _data;
	int _width;
	int _height;

	int _ul_x;
	int _ul_y;
	int _lr_x;
	int _lr_y;
	
	Context _context = null;
	
	public MRZFindRunnable(GenuineIDMrzFindCallback callback, byte[] data, int width, int height, int ul_x, int ul_y, int lr_x, int lr_y, com.talretor.mobile.capture.nativecode.MRZReader mrzReader, Context context) {
		
		this.callback = callback;
		_mrzReader = mrzReader;
		
		_data = data;
		_width = width;
		_height = height;
		
		_ul_x = ul_x;
		_ul_y = ul_y;
		_lr_x = lr_x;
		_lr_y = lr_y;
		
		_context = context;
	}

	@Override
	public void run() {

		_mrzReader.findMrzRaw(_data, _width, _height, _ul_x, _ul_y, _lr_x, _lr_y);
		
		// The corners are class-wide static fields, so each runnable reports whatever the last
		// native search left there.
		callback.MrzFindingDone(com.talretor.mobile.capture.nativecode.MRZReader.e_ul_x, com.talretor.mobile.capture.nativecode.MRZReader.e_ul_y, com.talretor.mobile.capture.nativecode.MRZReader.e_lr_x, com.talretor.mobile.capture.nativecode.MRZReader.e_lr_y);
		
	}

}
