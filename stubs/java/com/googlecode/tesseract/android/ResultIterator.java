/*
 * Host replacement of tess-two's ResultIterator (com.rmtheis:tess-two, whose native code runs only
 * on Android): walks the results of Debian's Tesseract via tess4j (TessAPI). Only the members the
 * project uses are here.
 */
package com.googlecode.tesseract.android;

import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;

public class ResultIterator {

    private final ITessAPI.TessResultIterator iterator;

    ResultIterator(ITessAPI.TessResultIterator iterator) {
        this.iterator = iterator;
    }

    /** Moves to the first element of the page. */
    public void begin() {
        TessAPI.INSTANCE.TessPageIteratorBegin(TessAPI.INSTANCE.TessResultIteratorGetPageIterator(iterator));
    }

    /**
     * Moves to the next element at the given level; false at the end of the page.
     */
    public boolean next(int level) {
        return TessAPI.INSTANCE.TessResultIteratorNext(iterator, level) != 0;
    }

    /**
     * Returns the current element's box at the given level as {left, top, right, bottom}.
     */
    public int[] getBoundingBox(int level) {
        IntBuffer left = intBuffer();
        IntBuffer top = intBuffer();
        IntBuffer right = intBuffer();
        IntBuffer bottom = intBuffer();
        TessAPI.INSTANCE.TessPageIteratorBoundingBox(TessAPI.INSTANCE.TessResultIteratorGetPageIterator(iterator), level,
                left, top, right, bottom);
        return new int[] {left.get(0), top.get(0), right.get(0), bottom.get(0)};
    }

    private static IntBuffer intBuffer() {
        return ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
    }

    /** Frees the iterator. */
    public void delete() {
        TessAPI.INSTANCE.TessResultIteratorDelete(iterator);
    }
}
