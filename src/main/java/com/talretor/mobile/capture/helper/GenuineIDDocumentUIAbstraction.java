package com.talretor.mobile.capture.helper;

import android.util.Log;

import com.talretor.mobile.capture.configuration.DocumentPage;

/**
 * Holds the four on-screen corners of the document reference system, plus the overlay lines,
 * picture box, point and radius that configureOverlay derives from them. The derived values are
 * not recomputed when a corner setter is called, so configureOverlay has to run again after the
 * corners change.
 */
public class GenuineIDDocumentUIAbstraction {
	// upper left of reference system
	private int _ul_x;
	private int _ul_y;

	// upper right of reference system
	private int _ur_x;
	private int _ur_y;

	// lower right of reference system
	private int _lr_x;
	private int _lr_y;

	// lower left of reference system
	private int _ll_x;
	private int _ll_y;

	// position information
	private int _line1_x1;
	private int _line1_y1;
	private int _line1_x2;
	private int _line1_y2;
	private int _line2_x1;
	private int _line2_y1;
	private int _line2_x2;
	private int _line2_y2;
	private int _line3_x1;
	private int _line3_y1;
	private int _line3_x2;
	private int _line3_y2;
	private int _line4_x1;
	private int _line4_y1;
	private int _line4_x2;
	private int _line4_y2;
	private int _line5_x1;
	private int _line5_y1;
	private int _line5_x2;
	private int _line5_y2;
	/**
	 * Lines 6 to 8 start at 0 and only the BACK branch writes them. For any other page they keep
	 * 0, or whatever an earlier BACK configuration left there.
	 */
	private int _line6_x1 = 0;
	private int _line6_y1 = 0;
	private int _line6_x2 = 0;
	private int _line6_y2 = 0;
	private int _line7_x1 = 0;
	private int _line7_y1 = 0;
	private int _line7_x2 = 0;
	private int _line7_y2 = 0;
	private int _line8_x1 = 0;
	private int _line8_y1 = 0;
	private int _line8_x2 = 0;
	private int _line8_y2 = 0;

	/**
	 * The picture box, point and radius are written only by the FRONT branch and the final else
	 * branch. The BACK branch leaves their previous values in place.
	 */
	private int _pul_x; // picture upper left
	private int _pul_y;
	private int _plr_x; // picture lower right
	private int _plr_y;
	private int _p_x; // point within picture
	private int _p_y;
	private int _radius;

	/**
	 * Stays null until setPage below is called. A null page falls through to the final
	 * else branch of configureOverlay.
	 */
	DocumentPage _page = null;

	static final String TAG = "GenuineIDDocumentAbstr";

	public void setPage(DocumentPage page){
		_page = page;
	}

	/**
	 * Sets the upper left x-position of the document reference system (on
	 * screen).
	 * 
	 * @param x
	 *            the new x-positon.
	 */
	public void setULX(int x) {
		this._ul_x = x;
	}

	/**
	 * Gets the upper left x-position of the document reference system (on
	 * screen).
	 * 
	 * @return the x-position.
	 */
	public int getULX() {
		return this._ul_x;
	}

	/**
	 * Sets the upper left y-position of the document reference system (on
	 * screen).
	 * 
	 * @param y
	 *            the new y-positon.
	 */
	public void setULY(int y) {
		this._ul_y = y;
	}

	/**
	 * Gets the upper left y-position of the document reference system (on
	 * screen).
	 * 
	 * @return the y-position.
	 */
	public int getULY() {
		return this._ul_y;
	}

	/**
	 * Sets the upper right x-position of the document reference system (on
	 * screen).
	 * 
	 * @param x
	 *            the new x-positon.
	 */
	public void setURX(int x) {
		this._ur_x = x;
	}

	/**
	 * Gets the upper right x-position of the document reference system (on
	 * screen).
	 * 
	 * @return the x-position.
	 */
	public int getURX() {
		return this._ur_x;
	}

	/**
	 * Sets the upper right y-position of the document reference system (on
	 * screen).
	 * 
	 * @param y
	 *            the new y-positon.
	 */
	public void setURY(int y) {
		this._ur_y = y;
	}

	/**
	 * Gets the upper right y-position of the document reference system (on
	 * screen).
	 * 
	 * @return the y-position.
	 */
	public int getURY() {
		return this._ur_y;
	}

	/**
	 * Sets the lower right x-position of the document reference system (on
	 * screen).
	 * 
	 * @param x
	 *            the new x-positon.
	 */
	public void setLRX(int x) {
		this._lr_x = x;
	}

	/**
	 * Gets the lower right x-position of the document reference system (on
	 * screen).
	 * 
	 * @return the x-position.
	 */
	public int getLRX() {
		return this._lr_x;
	}

	/**
	 * Sets the lower right y-position of the document reference system (on
	 * screen).
	 * 
	 * @param y
	 *            the new y-positon.
	 */
	public void setLRY(int y) {
		this._lr_y = y;
	}

	/**
	 * Gets the lower right y-position of the document reference system (on
	 * screen).
	 * 
	 * @return the y-position.
	 */
	public int getLRY() {
		return this._lr_y;
	}

	/**
	 * Sets the lower left x-position of the document reference system (on
	 * screen).
	 * 
	 * @param x
	 *            the new x-positon.
	 */
	public void setLLX(int x) {
		this._ll_x = x;
	}

	/**
	 * Gets the lower left x-position of the document reference system (on
	 * screen).
	 * 
	 * @return the x-position.
	 */
	public int getLLX() {
		return this._ll_x;
	}

	/**
	 * Sets the lower left y-position of the document reference system (on
	 * screen).
	 * 
	 * @param y
	 *            the new y-positon.
	 */
	public void setLLY(int y) {
		this._ll_y = y;
	}

	/**
	 * Gets the lower left y-position of the document reference system (on
	 * screen).
	 * 
	 * @return the y-position.
	 */
	public int getLLY() {
		return this._ll_y;
	}

	/**
	 * Sets the x1-value of line 1
	 * 
	 * @param x1
	 *            the x1-value
	 */
	public void setLine1X1(int x1) {
		this._line1_x1 = x1;
	}

	/**
	 * Gets the x1-value of line 1
	 * 
	 * @return the x1-value
	 */
	public int getLine1X1() {
		return this._line1_x1;
	}

	/**
	 * Sets the y1-value of line 1
	 * 
	 * @param y1
	 *            the y1-value
	 */
	public void setLine1Y1(int y1) {
		this._line1_y1 = y1;
	}

	/**
	 * Gets the y1-value of line 1
	 * 
	 * @return the y1-value
	 */
	public int getLine1Y1() {
		return this._line1_y1;
	}

	/**
	 * Sets the x2-value of line 1
	 * 
	 * @param x2
	 *            the x2-value
	 */
	public void setLine1X2(int x2) {
		this._line1_x2 = x2;
	}

	/**
	 * Gets the x2-value of line 1
	 * 
	 * @return the x2-value
	 */
	public int getLine1X2() {
		return this._line1_x2;
	}

	/**
	 * Sets the y2-value of line 1
	 * 
	 * @param y2
	 *            the y2-value
	 */
	public void setLine1Y2(int y2) {
		this._line1_y2 = y2;
	}

	/**
	 * Gets the y2-value of line 1
	 * 
	 * @return the y2-value
	 */
	public int getLine1Y2() {
		return this._line1_y2;
	}

	/**
	 * Sets the x1-value of line 2
	 * 
	 * @param x1
	 *            the x1-value
	 */
	public void setLine2X1(int x1) {
		this._line2_x1 = x1;
	}

	/**
	 * Gets the x1-value of line 2
	 * 
	 * @return the x1-value
	 */
	public int getLine2X1() {
		return this._line2_x1;
	}

	/**
	 * Sets the y1-value of line 2
	 * 
	 * @param y1
	 *            the y1-value
	 */
	public void setLine2Y1(int y1) {
		this._line2_y1 = y1;
	}

	/**
	 * Gets the y1-value of line 2
	 * 
	 * @return the y1-value
	 */
	public int getLine2Y1() {
		return this._line2_y1;
	}

	/**
	 * Sets the x2-value of line 2
	 * 
	 * @param x2
	 *            the x2-value
	 */
	public void setLine2X2(int x2) {
		this._line2_x2 = x2;
	}

	/**
	 * Gets the x2-value of line 2
	 * 
	 * @return the x2-value
	 */
	public int getLine2X2() {
		return this._line2_x2;
	}

	/**
	 * Sets the y2-value of line 2
	 * 
	 * @param y2
	 *            the y2-value
	 */
	public void setLine2Y2(int y2) {
		this._line2_y2 = y2;
	}

	/**
	 * Gets the y2-value of line 2
	 * 
	 * @return the y2-value
	 */
	public int getLine2Y2() {
		return this._line2_y2;
	}

	/**
	 * Sets the x1-value of line 3
	 * 
	 * @param x1
	 *            the x1-value
	 */
	public void setLine3X1(int x1) {
		this._line3_x1 = x1;
	}

	/**
	 * Gets the x1-value of line 3
	 * 
	 * @return the x1-value
	 */
	public int getLine3X1() {
		return this._line3_x1;
	}

	/**
	 * Sets the y1-value of line 3
	 * 
	 * @param y1
	 *            the y1-value
	 */
	public void setLine3Y1(int y1) {
		this._line3_y1 = y1;
	}

	/**
	 * Gets the y1-value of line 3
	 * 
	 * @return the y1-value
	 */
	public int getLine3Y1() {
		return this._line3_y1;
	}

	/**
	 * Sets the x2-value of line 3
	 * 
	 * @param x2
	 *            the x2-value
	 */
	public void setLine3X2(int x2) {
		this._line3_x2 = x2;
	}

	/**
	 * Gets the x2-value of line 3
	 * 
	 * @return the x2-value
	 */
	public int getLine3X2() {
		return this._line3_x2;
	}

	/**
	 * Sets the y2-value of line 3
	 * 
	 * @param y2
	 *            the y2-value
	 */
	public void setLine3Y2(int y2) {
		this._line3_y2 = y2;
	}

	/**
	 * Gets the y2-value of line 3
	 * 
	 * @return the y2-value
	 */
	public int getLine3Y2() {
		return this._line3_y2;
	}

	/**
	 * Sets the x1-value of line 4
	 * 
	 * @param x1
	 *            the x1-value
	 */
	public void setLine4X1(int x1) {
		this._line4_x1 = x1;
	}

	/**
	 * Gets the x1-value of line 4
	 * 
	 * @return the x1-value
	 */
	public int getLine4X1() {
		return this._line4_x1;
	}

	/**
	 * Sets the y1-value of line 4
	 * 
	 * @param y1
	 *            the y1-value
	 */
	public void setLine4Y1(int y1) {
		this._line4_y1 = y1;
	}

	/**
	 * Gets the y1-value of line 4
	 * 
	 * @return the y1-value
	 */
	public int getLine4Y1() {
		return this._line4_y1;
	}

	/**
	 * Sets the x2-value of line 4
	 * 
	 * @param x2
	 *            the x2-value
	 */
	public void setLine4X2(int x2) {
		this._line4_x2 = x2;
	}

	/**
	 * Gets the x2-value of line 4
	 * 
	 * @return the x2-value
	 */
	public int getLine4X2() {
		return this._line4_x2;
	}

	/**
	 * Sets the y2-value of line 4
	 * 
	 * @param y2
	 *            the y2-value
	 */
	public void setLine4Y2(int y2) {
		this._line4_y2 = y2;
	}

	/**
	 * Gets the y2-value of line 4
	 * 
	 * @return the y2-value
	 */
	public int getLine4Y2() {
		return this._line4_y2;
	}

	/**
	 * Sets the x1-value of line 5
	 * 
	 * @param x1
	 *            the x1-value
	 */
	public void setLine5X1(int x1) {
		this._line5_x1 = x1;
	}

	/**
	 * Gets the x1-value of line 5
	 * 
	 * @return the x1-value
	 */
	public int getLine5X1() {
		return this._line5_x1;
	}

	/**
	 * Sets the y1-value of line 5
	 * 
	 * @param y1
	 *            the y1-value
	 */
	public void setLine5Y1(int y1) {
		this._line5_y1 = y1;
	}

	/**
	 * Gets the y1-value of line 5
	 * 
	 * @return the y1-value
	 */
	public int getLine5Y1() {
		return this._line5_y1;
	}

	/**
	 * Sets the x2-value of line 5
	 * 
	 * @param x2
	 *            the x2-value
	 */
	public void setLine5X2(int x2) {
		this._line5_x2 = x2;
	}

	/**
	 * Gets the x2-value of line 5
	 * 
	 * @return the x2-value
	 */
	public int getLine5X2() {
		return this._line5_x2;
	}

	/**
	 * Sets the y2-value of line 5
	 * 
	 * @param y2
	 *            the y2-value
	 */
	public void setLine5Y2(int y2) {
		this._line5_y2 = y2;
	}

	/**
	 * Gets the y2-value of line 5
	 * 
	 * @return the y2-value
	 */
	public int getLine5Y2() {
		return this._line5_y2;
	}

	/**
	 * Sets the x1-value of line 6
	 * 
	 * @param x1
	 *            the x1-value
	 */
	public void setLine6X1(int x1) {
		this._line6_x1 = x1;
	}

	/**
	 * Gets the x1-value of line 6
	 * 
	 * @return the x1-value
	 */
	public int getLine6X1() {
		return this._line6_x1;
	}

	/**
	 * Sets the y1-value of line 6
	 * 
	 * @param y1
	 *            the y1-value of line 6
	 */
	public void setLine6Y1(int y1) {
		this._line6_y1 = y1;
	}

	/**
	 * Gets the y1-value of line 6
	 * 
	 * @return the y1-value of line 6
	 */
	public int getLine6Y1() {
		return this._line6_y1;
	}

	/**
	 * Sets the x2-value of line 6
	 * 
	 * @param x2
	 *            the x2-value of line 6
	 */
	public void setLine6X2(int x2) {
		this._line6_x2 = x2;
	}

	/**
	 * Gets the x2-value of line 6
	 * 
	 * @return the x2-value of line 6
	 */
	public int getLine6X2() {
		return this._line6_x2;
	}

	/**
	 * Sets the y2-value of line 6
	 * 
	 * @param y2
	 *            the y2-value of line 6
	 */
	public void setLine6Y2(int y2) {
		this._line6_y2 = y2;
	}

	/**
	 * Gets the y2-value of line 6
	 * 
	 * @return the y2-value of line 6
	 */
	public int getLine6Y2() {
		return this._line6_y2;
	}

	/**
	 * Sets the x1-value of line 7
	 * 
	 * @param x1
	 *            the x1-value
	 */
	public void setLine7X1(int x1) {
		this._line7_x1 = x1;
	}

	/**
	 * Gets the x1-value of line 7
	 * 
	 * @return the x1-value
	 */
	public int getLine7X1() {
		return this._line7_x1;
	}

	/**
	 * Sets the y1-value of line 7
	 * 
	 * @param y1
	 *            the y1-value of line 7
	 */
	public void setLine7Y1(int y1) {
		this._line7_y1 = y1;
	}

	/**
	 * Gets the y1-value of line 7
	 * 
	 * @return the y1-value of line 7
	 */
	public int getLine7Y1() {
		return this._line7_y1;
	}

	/**
	 * Sets the x2-value of line 7
	 * 
	 * @param x2
	 *            the x2-value of line 7
	 */
	public void setLine7X2(int x2) {
		this._line7_x2 = x2;
	}

	/**
	 * Gets the x2-value of line 7
	 * 
	 * @return the x2-value of line 7
	 */
	public int getLine7X2() {
		return this._line7_x2;
	}

	/**
	 * Sets the y2-value of line 7
	 * 
	 * @param y2
	 *            the y2-value of line 7
	 */
	public void setLine7Y2(int y2) {
		this._line7_y2 = y2;
	}

	/**
	 * Gets the y2-value of line 7
	 * 
	 * @return the y2-value of line 7
	 */
	public int getLine7Y2() {
		return this._line7_y2;
	}

	/**
	 * Sets the x1-value of line 8
	 * 
	 * @param x1
	 *            the x1-value
	 */
	public void setLine8X1(int x1) {
		this._line8_x1 = x1;
	}

	/**
	 * Gets the x1-value of line 8
	 * 
	 * @return the x1-value
	 */
	public int getLine8X1() {
		return this._line8_x1;
	}

	/**
	 * Sets the y1-value of line 8
	 * 
	 * @param y1
	 *            the y1-value of line 8
	 */
	public void setLine8Y1(int y1) {
		this._line8_y1 = y1;
	}

	/**
	 * Gets the y1-value of line 8
	 * 
	 * @return the y1-value of line 8
	 */
	public int getLine8Y1() {
		return this._line8_y1;
	}

	/**
	 * Sets the x2-value of line 8
	 * 
	 * @param x2
	 *            the x2-value of line 8
	 */
	public void setLine8X2(int x2) {
		this._line8_x2 = x2;
	}

	/**
	 * Gets the x2-value of line 8
	 * 
	 * @return the x2-value of line 8
	 */
	public int getLine8X2() {
		return this._line8_x2;
	}

	/**
	 * Sets the y2-value of line 8
	 * 
	 * @param y2
	 *            the y2-value of line 8
	 */
	public void setLine8Y2(int y2) {
		this._line8_y2 = y2;
	}

	/**
	 * Gets the y2-value of line 8
	 * 
	 * @return the y2-value of line 8
	 */
	public int getLine8Y2() {
		return this._line8_y2;
	}

	/**
	 * Sets the upper left x-position of the picture in reference system.
	 * 
	 * @param x
	 *            the new x-positon.
	 */
	public void setPULX(int x) {
		this._pul_x = x;
	}

	/**
	 * Gets the upper left x-position of the picture in the reference system.
	 * 
	 * @return the x-position.
	 */
	public int getPULX() {
		return this._pul_x;
	}

	/**
	 * Sets the upper left y-position of the picture in reference system.
	 * 
	 * @param y
	 *            the new y-positon.
	 */
	public void setPULY(int y) {
		this._pul_y = y;
	}

	/**
	 * Gets the upper left y-position of the picture in the reference system.
	 * 
	 * @return the y-position.
	 */
	public int getPULY() {
		return this._pul_y;
	}

	/**
	 * Sets the lower right x-position of the picture in reference system.
	 * 
	 * @param x
	 *            the new x-positon.
	 */
	public void setPLRX(int x) {
		this._plr_x = x;
	}

	/**
	 * Gets the lower right x-position of the picture in the reference system.
	 * 
	 * @return the x-position.
	 */
	public int getPLRX() {
		return this._plr_x;
	}

	/**
	 * Sets the lower right y-position of the picture in reference system.
	 * 
	 * @param y
	 *            the new y-positon.
	 */
	public void setPLRY(int y) {
		this._plr_y = y;
	}

	/**
	 * Gets the lower right y-position of the picture in the reference system.
	 * 
	 * @return the y-position.
	 */
	public int getPLRY() {
		return this._plr_y;
	}

	/**
	 * Sets the x-position of a point inside the picture.
	 * 
	 * @param x
	 *            the new x-positon.
	 */
	public void setPX(int x) {
		this._p_x = x;
	}

	/**
	 * Gets the x-position of a point inside the picture.
	 * 
	 * @return the x-position.
	 */
	public int getPX() {
		return this._p_x;
	}

	/**
	 * Sets the y-position of a point inside the picture.
	 * 
	 * @param y
	 *            the new y-positon.
	 */
	public void setPY(int y) {
		this._p_y = y;
	}

	/**
	 * Gets the y-position of a point inside the picture.
	 * 
	 * @return the y-position.
	 */
	public int getPY() {
		return this._p_y;
	}

	/**
	 * Sets the radius.
	 * 
	 * @param r
	 *            the new radius.
	 */
	public void setRadius(int r) {
		this._radius = r;
	}

	/**
	 * Gets the radius.
	 * 
	 * @return the radius.
	 */
	public int getRadius() {
		return this._radius;
	}

	/**
	 * Writes every overlay coordinate from the corner fields. It reads only _ul_x, _ul_y, _ur_x
	 * and _ll_y; the lower right corner is never used. Below, w means _ur_x - _ul_x and h
	 * means _ll_y - _ul_y. Each term is cast or int-divided on its own, so truncation happens per
	 * term, toward zero.
	 */
	public void configureOverlay() {
		Log.d(TAG,"configureOverlay() " + _page);
		// _page is compared by identity. FRONT and BACK get their own layouts, and every other
		// value, including null, takes the else branch.
		if (_page == DocumentPage.FRONT) {
			// line 1 - middle horizontal
			this.setLine1X1(_ul_x + (int) ((double) 4 / (double) 9 * (_ur_x - _ul_x)));
			// Both endpoints share this y, so the line is horizontal. Example: _ul_y 100 and _ll_y
			// 400 give y 250.
			this.setLine1Y1(_ul_y + (int) ((_ll_y - _ul_y) / (double) 2));
			this.setLine1X2(_ul_x + (int) ((double) 8 / (double) 9 * (_ur_x - _ul_x)));
			this.setLine1Y2(_ul_y + (int) ((_ll_y - _ul_y) / (double) 2));
			Log.d(TAG, _line1_x1 + " " + _line1_y1 + " " + _line1_x2 + " " + _line1_y2);

			// line 2 - left vertical
			this.setLine2X1(_ul_x + (_ur_x - _ul_x) / 2 - (_ur_x - _ul_x) / 4);
			this.setLine2Y1(_ul_y + (int) ((double) 4 / (double) 9 * (_ll_y - _ul_y)));
			this.setLine2X2(_ul_x + (_ur_x - _ul_x) / 2 - (_ur_x - _ul_x) / 4);
			this.setLine2Y2(_ul_y + (int) ((double) 6 / (double) 9 * (_ll_y - _ul_y)));

			// line 3 - right vertical
			this.setLine3X1(_ul_x + (_ur_x - _ul_x) / 2 + (_ur_x - _ul_x) / 4);
			this.setLine3Y1(_ul_y + (int) ((double) 4 / (double) 9 * (_ll_y - _ul_y)));
			this.setLine3X2(_ul_x + (_ur_x - _ul_x) / 2 + (_ur_x - _ul_x) / 4);
			this.setLine3Y2(_ul_y + (int) ((double) 7 / (double) 9 * (_ll_y - _ul_y)));

			// picture UI abstraction
			_pul_x = _ul_x + (_ur_x - _ul_x) / 5;
			_pul_y = _ul_y + (int) ((double) 1 / (double) 9 * (_ll_y - _ul_y));
			_plr_x = _ul_x + (int) ((double) 4 / (double) 5 * (_ur_x - _ul_x));
			_plr_y = _ul_y + (int) ((double) 7 / (double) 18 * (_ll_y - _ul_y));

			// (int)(double)4 and (int)(double)5 are plain ints, so the width term is int
			// arithmetic and is multiplied before it is divided. With _ul_x 0 and w 900: (180 + 0
			// + 720) / 2 + 60 = 510.
			_p_x = (_pul_x + _ul_x + (_ur_x - _ul_x) * 4 / 5) / 2 + (_ur_x - _ul_x) / 15;
			// 1/9 and 5/36 of the height are truncated separately and then added. With h 540: 60 +
			// 75 = 135.
			_p_y = _ul_y + (int) ((double) 1 / (double) 9 * (_ll_y - _ul_y))
					+ (int) ((double) 5 / (double) 36 * (_ll_y - _ul_y));

			// The radius scales with height only. With h 100 the product is about 9.26, which is
			// truncated to 9.
			_radius = (int) (0.0925925925925926 * (_ll_y - _ul_y));

			// short lines inside the picture
			_line4_x1 = _ul_x + (_ur_x - _ul_x) / 5 + (_ur_x - _ul_x) / 20;
			_line4_y1 = _ul_y + (int) ((double) 1 / (double) 9 * (_ll_y - _ul_y)) + (int) (0.03968253968253969 * (_ll_y - _ul_y));

			_line4_x2 = _ul_x + (_ur_x - _ul_x) / 5 + (int) (0.22999999999999998 * (_ur_x - _ul_x));
			_line4_y2 = _ul_y + (int) ((double) 1 / (double) 9 * (_ll_y - _ul_y)) + (int) (0.07619047619047618 * (_ll_y - _ul_y));

			_line5_x1 = _ul_x + (_ur_x - _ul_x) / 5 + (_ur_x - _ul_x) / 20;
			_line5_y1 = _ul_y + (int) ((double) 7 / (double) 18 * (_ll_y - _ul_y)) - (int) (0.03968253968253969 * (_ll_y - _ul_y));
			_line5_x2 = _ul_x + (_ur_x - _ul_x) / 5 + (int) (0.22999999999999998 * (_ur_x - _ul_x));
			_line5_y2 = _ul_y + (int) ((double) 7 / (double) 18 * (_ll_y - _ul_y)) - (int) (0.07619047619047618 * (_ll_y - _ul_y));
		}
		else if(_page==DocumentPage.BACK){
			// line 1 - vertical
			this.setLine1X1(_ul_x + (_ur_x - _ul_x) / 2 - (_ur_x - _ul_x) / 4);
			this.setLine1Y1(_ul_y + (int) ((double) 1 / (double) 9 * (_ll_y - _ul_y)));
			this.setLine1X2(_ul_x + (_ur_x - _ul_x) / 2 - (_ur_x - _ul_x) / 4);
			this.setLine1Y2(_ul_y + (int) ((double) 8 / (double) 9 * (_ll_y - _ul_y)));

			// line 2 - vertical, right of line 1
			this.setLine2X1(_ul_x + (_ur_x - _ul_x) / 2 - (_ur_x - _ul_x) / 4 + (_ur_x - _ul_x) / 8);
			this.setLine2Y1(_ul_y + (int) ((double) 1 / (double) 9 * (_ll_y - _ul_y)));
			this.setLine2X2(_ul_x + (_ur_x - _ul_x) / 2 - (_ur_x - _ul_x) / 4 + (_ur_x - _ul_x) / 8);
			this.setLine2Y2(_ul_y + (int) ((double) 8 / (double) 9 * (_ll_y - _ul_y)));

			// line 3 - vertical, left of line 1
			this.setLine3X1(_ul_x + (_ur_x - _ul_x) / 2 - (_ur_x - _ul_x) / 4 - (_ur_x - _ul_x) / 8);
			this.setLine3Y1(_ul_y + (int) ((double) 1 / (double) 9 * (_ll_y - _ul_y)));
			this.setLine3X2(_ul_x + (_ur_x - _ul_x) / 2 - (_ur_x - _ul_x) / 4 - (_ur_x - _ul_x) / 8);
			this.setLine3Y2(_ul_y + (int) ((double) 8 / (double) 9 * (_ll_y - _ul_y)));

			// line 4 - short vertical, upper right
			this.setLine4X1(_ul_x + (_ur_x - _ul_x) / 2 + (_ur_x - _ul_x) / 4 + (_ur_x - _ul_x) / 10);
			this.setLine4Y1(_ul_y + (int) ((double) 5 / (double) 36 * (_ll_y - _ul_y)));
			this.setLine4X2(_ul_x + (_ur_x - _ul_x) / 2 + (_ur_x - _ul_x) / 4 + (_ur_x - _ul_x) / 10);
			this.setLine4Y2(_ul_y + (int) ((double) 4 / (double) 9 * (_ll_y - _ul_y)));

			// line 5 - short vertical, upper right
			this.setLine5X1(_ul_x + (_ur_x - _ul_x) / 2 + (_ur_x - _ul_x) / 4);
			this.setLine5Y1(_ul_y + (int) ((double) 5 / (double) 36 * (_ll_y - _ul_y)));
			this.setLine5X2(_ul_x + (_ur_x - _ul_x) / 2 + (_ur_x - _ul_x) / 4);
			this.setLine5Y2(_ul_y + (int) ((double) 4 / (double) 9 * (_ll_y - _ul_y)));

			// line 6 - short vertical, upper right
			this.setLine6X1(_ul_x + (_ur_x - _ul_x) / 2 + (_ur_x - _ul_x) / 4 - (_ur_x - _ul_x) / 10);
			this.setLine6Y1(_ul_y + (int) ((double) 5 / (double) 36 * (_ll_y - _ul_y)));
			this.setLine6X2(_ul_x + (_ur_x - _ul_x) / 2 + (_ur_x - _ul_x) / 4 - (_ur_x - _ul_x) / 10);
			this.setLine6Y2(_ul_y + (int) ((double) 4 / (double) 9 * (_ll_y - _ul_y)));

			// line 7 - short vertical, lower right
			this.setLine7X1(_ul_x + (_ur_x - _ul_x) / 2 + (_ur_x - _ul_x) / 5);
			this.setLine7Y1(_ul_y + (int) ((double) 6 / (double) 9 * (_ll_y - _ul_y)));
			this.setLine7X2(_ul_x + (_ur_x - _ul_x) / 2 + (_ur_x - _ul_x) / 5);
			this.setLine7Y2(_ul_y + (int) ((double) 8 / (double) 9 * (_ll_y - _ul_y)));

			// line 8 - short vertical, lower right
			this.setLine8X1(_ul_x + (_ur_x - _ul_x) / 2 + (_ur_x - _ul_x) / 5 - (_ur_x - _ul_x) / 10);
			this.setLine8Y1(_ul_y + (int) ((double) 6 / (double) 9 * (_ll_y - _ul_y)));
			this.setLine8X2(_ul_x + (_ur_x - _ul_x) / 2 + (_ur_x - _ul_x) / 5 - (_ur_x - _ul_x) / 10);
			this.setLine8Y2(_ul_y + (int) ((double) 8 / (double) 9 * (_ll_y - _ul_y)));
		}
		else {
			// line 1 - middle horizontal
			this.setLine1X1(_ul_x + (int) ((double) 4 / (double) 9 * (_ur_x - _ul_x)));
			// With h 540: 540 - 270 = 270, so the line sits at mid-height.
			this.setLine1Y1(_ll_y - _ul_y - (int) ((_ll_y - _ul_y) / (double) 2) + _ul_y);
			this.setLine1X2(_ul_x + (int) ((double) 8 / (double) 9 * (_ur_x - _ul_x)));
			this.setLine1Y2(_ll_y - _ul_y - (int) ((_ll_y - _ul_y) / (double) 2) + _ul_y);

			// line 2 - lower horizontal
			this.setLine2X1(_ul_x + (int) ((double) 4 / (double) 9 * (_ur_x - _ul_x)));
			// The cast covers h / 2.0 - h / 4, where h / 4 is int division. With h 540: 540 - (270
			// - 135) = 405 below _ul_y.
			this.setLine2Y1(_ll_y - _ul_y - (int) ((_ll_y - _ul_y) / (double) 2 - (_ll_y - _ul_y) / 4) + _ul_y);
			this.setLine2X2(_ul_x + (int) ((double) 6 / (double) 9 * (_ur_x - _ul_x)));
			this.setLine2Y2(_ll_y - _ul_y - (int) ((_ll_y - _ul_y) / (double) 2 - (_ll_y - _ul_y) / 4) + _ul_y);

			// line 3 - upper horizontal
			this.setLine3X1(_ul_x + (int) ((double) 4 / (double) 9 * (_ur_x - _ul_x)));
			// This is all int arithmetic. With h 540: 540 - (270 + 135) = 135 below _ul_y, which
			// puts this line above the other two.
			this.setLine3Y1(_ll_y - _ul_y - ((_ll_y - _ul_y) / 2 + (_ll_y - _ul_y) / 4) + _ul_y);
			this.setLine3X2(_ul_x + (int) ((double) 7 / (double) 9 * (_ur_x - _ul_x)));
			this.setLine3Y2(_ll_y - _ul_y - ((_ll_y - _ul_y) / 2 + (_ll_y - _ul_y) / 4) + _ul_y);

			// picture UI abstraction
			_pul_x = _ul_x + (int) ((double) 1 / (double) 9 * (_ur_x - _ul_x));
			_pul_y = _ul_y + (_ll_y - _ul_y) / 5;
			_plr_x = _ul_x + (int) ((double) 7 / (double) 18 * (_ur_x - _ul_x));
			_plr_y = _ll_y - _ul_y - (_ll_y - _ul_y) / 5 + _ul_y;

			_p_x = _ul_x + (int) ((double) 1 / (double) 9 * (_ur_x - _ul_x)) + (int) ((double) 5 / (double) 36 * (_ur_x - _ul_x));
			// With h 540: 540 - (270 + 36) = 234 below _ul_y.
			_p_y = _ll_y - _ul_y - ((_ll_y - _ul_y) / 2 + (_ll_y - _ul_y) / 15) + _ul_y;

			_radius = (int) (0.0925925925925926 * (_ll_y - _ul_y));

			// short lines inside the picture
			_line4_x1 = _ul_x + (int) ((double) 1 / (double) 9 * (_ur_x - _ul_x)) + (int) (0.03968253968253969 * (_ur_x - _ul_x));
			// The y values of lines 4 and 5 are offsets from the box's lower edge, which lies h/5
			// above the bottom.
			_line4_y1 = _ll_y - _ul_y - ((_ll_y - _ul_y) / 5 + (_ll_y - _ul_y) / 20) + _ul_y;

			_line4_x2 = _ul_x + (int) ((double) 1 / (double) 9 * (_ur_x - _ul_x)) + (int) (0.07619047619047618 * (_ur_x - _ul_x));
			_line4_y2 = _ll_y - _ul_y - ((_ll_y - _ul_y) / 5 + (int) (0.22999999999999998 * (_ll_y - _ul_y))) + _ul_y;

			_line5_x1 = _ul_x + (int) ((double) 7 / (double) 18 * (_ur_x - _ul_x)) - (int) (0.03968253968253969 * (_ur_x - _ul_x));
			_line5_y1 = _ll_y - _ul_y - ((_ll_y - _ul_y) / 5 + (_ll_y - _ul_y) / 20) + _ul_y;

			_line5_x2 = _ul_x + (int) ((double) 7 / (double) 18 * (_ur_x - _ul_x)) - (int) (0.07619047619047618 * (_ur_x - _ul_x));
			// This is the same value as the form used for _line4_y2, only written starting from
			// _ul_y.
			_line5_y2 = _ul_y + ((_ll_y - _ul_y) - ((_ll_y - _ul_y) / 5 + (int) (0.22999999999999998 * (_ll_y - _ul_y))));
		}
	}
}
