package com.talretor.mobile.capture.helper;

import android.graphics.Matrix;

/**
 * Camera coordinate helpers.
 */
public class Util {

	/**
	 * Sets matrix to map camera driver coordinates, (-1000, -1000) to (1000, 1000), onto a view of
	 * viewWidth x viewHeight with (0, 0) at its upper left.
	 *
	 * @param mirror             true for a front camera, whose preview is mirrored
	 * @param displayOrientation the value given to Camera.setDisplayOrientation
	 */
	public static void prepareMatrix(Matrix matrix, boolean mirror, int displayOrientation, int viewWidth, int viewHeight) {
		matrix.setScale(mirror ? -1 : 1, 1);
		matrix.postRotate(displayOrientation);
		matrix.postScale(viewWidth / 2000f, viewHeight / 2000f);
		matrix.postTranslate(viewWidth / 2f, viewHeight / 2f);
	}
}
