/*
 * Host replacement of tess-two's leptonica Pixa (com.rmtheis:tess-two, whose native code runs only
 * on Android): the boxes of the components Debian's Tesseract found, as handed on by tess4j
 * (see com.googlecode.tesseract.android.TessBaseAPI). Only the members the project uses are here.
 */
package com.googlecode.leptonica.android;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class Pixa {

    private final List<int[]> boxes;

    /**
     * @param boxes one {x, y, width, height} per component
     */
    public Pixa(List<int[]> boxes) {
        this.boxes = boxes;
    }

    /**
     * Returns the component boxes as left, top, right, bottom rectangles.
     */
    public ArrayList<Rect> getBoxRects() {
        ArrayList<Rect> rects = new ArrayList<>();
        for (int[] box : boxes) {
            rects.add(new Rect(box[0], box[1], box[0] + box[2], box[1] + box[3]));
        }
        return rects;
    }
}
