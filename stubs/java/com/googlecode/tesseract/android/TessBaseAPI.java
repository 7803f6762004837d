/*
 * Host replacement of tess-two's TessBaseAPI (com.rmtheis:tess-two, whose native code runs only on
 * Android): hands OCR on to Debian's Tesseract via tess4j (TessAPI, Tesseract's C API). Only the
 * members the project uses are here.
 */
package com.googlecode.tesseract.android;

import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.Pixa;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

import net.sourceforge.lept4j.Boxa;
import net.sourceforge.lept4j.Leptonica;
import net.sourceforge.tess4j.ITessAPI;
import net.sourceforge.tess4j.TessAPI;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;

public class TessBaseAPI {

    /** Tesseract's default engine mode. */
    public static final int OEM_DEFAULT = 3;

    public static final class PageSegMode {
        /** Automatic page segmentation with orientation and script detection. */
        public static final int PSM_AUTO_OSD = 1;
    }

    public static final class PageIteratorLevel {
        public static final int RIL_SYMBOL = 4;
    }

    private final ITessAPI.TessBaseAPI handle;

    public TessBaseAPI() {
        handle = TessAPI.INSTANCE.TessBaseAPICreate();
    }

    /**
     * Loads <datapath>/tessdata/<language>.traineddata. Returns true on success.
     */
    public boolean init(String datapath, String language, int ocrEngineMode) {
        if (!datapath.endsWith(File.separator)) {
            datapath += File.separator;
        }
        File tessdata = new File(datapath + "tessdata");
        if (!tessdata.exists() || !tessdata.isDirectory()) {
            throw new IllegalArgumentException("Data path must contain subfolder tessdata!");
        }
        return TessAPI.INSTANCE.TessBaseAPIInit2(handle, tessdata.getPath(), language, ocrEngineMode) == 0;
    }

    public String getVersion() {
        return TessAPI.INSTANCE.TessVersion();
    }

    public void setPageSegMode(int mode) {
        TessAPI.INSTANCE.TessBaseAPISetPageSegMode(handle, mode);
    }

    public boolean setVariable(String var, String value) {
        return TessAPI.INSTANCE.TessBaseAPISetVariable(handle, var, value) != 0;
    }

    /** tess-two's switch for its own native log; Debian's Tesseract has no such log. */
    public void setDebug(boolean enabled) {
    }

    /**
     * Hands the image to Tesseract as 8-bit RGB.
     */
    public void setImage(Pix image) {
        int width = image.getWidth();
        int height = image.getHeight();
        ByteBuffer rgb = ByteBuffer.allocateDirect(width * height * 3);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = image.getPixel(x, y);
                rgb.put((byte) (color >> 16));
                rgb.put((byte) (color >> 8));
                rgb.put((byte) color);
            }
        }
        rgb.flip();
        TessAPI.INSTANCE.TessBaseAPISetImage(handle, rgb, width, height, 3, width * 3);
    }

    /**
     * Recognizes the image and returns its text, trimmed, or null.
     */
    public String getUTF8Text() {
        Pointer text = TessAPI.INSTANCE.TessBaseAPIGetUTF8Text(handle);
        if (text == null) {
            return null;
        }
        String result = text.getString(0, "UTF-8");
        TessAPI.INSTANCE.TessDeleteText(text);
        return result.trim();
    }

    public int meanConfidence() {
        return TessAPI.INSTANCE.TessBaseAPIMeanTextConf(handle);
    }

    /**
     * Returns the confidence (0..100) of each recognized word.
     */
    public int[] wordConfidences() {
        IntByReference confidences = TessAPI.INSTANCE.TessBaseAPIAllWordConfidences(handle);
        if (confidences == null) {
            return new int[0];
        }
        Pointer p = confidences.getPointer();
        int n = 0;
        while (p.getInt(4L * n) != -1) {
            n++;
        }
        int[] result = p.getIntArray(0, n);
        TessAPI.INSTANCE.TessDeleteIntArray(p.getByteBuffer(0, 4L * (n + 1)).order(ByteOrder.nativeOrder()).asIntBuffer());
        return result;
    }

    public Pixa getRegions() {
        return toPixa(TessAPI.INSTANCE.TessBaseAPIGetRegions(handle, null));
    }

    public Pixa getTextlines() {
        return toPixa(TessAPI.INSTANCE.TessBaseAPIGetTextlines(handle, null, null));
    }

    public Pixa getStrips() {
        return toPixa(TessAPI.INSTANCE.TessBaseAPIGetStrips(handle, null, null));
    }

    public Pixa getWords() {
        return toPixa(TessAPI.INSTANCE.TessBaseAPIGetWords(handle, null));
    }

    /**
     * Returns an iterator over the last recognition's results, or null.
     */
    public ResultIterator getResultIterator() {
        ITessAPI.TessResultIterator iterator = TessAPI.INSTANCE.TessBaseAPIGetIterator(handle);
        return iterator == null ? null : new ResultIterator(iterator);
    }

    /** Frees the image and the recognition results. */
    public void clear() {
        TessAPI.INSTANCE.TessBaseAPIClear(handle);
    }

    /** Frees the loaded language data; init must be called again before the next use. */
    public void end() {
        TessAPI.INSTANCE.TessBaseAPIEnd(handle);
    }

    /** Copies Leptonica's boxes into a Pixa and frees them. */
    private static Pixa toPixa(Boxa boxa) {
        List<int[]> boxes = new ArrayList<>();
        if (boxa != null) {
            IntBuffer x = intBuffer();
            IntBuffer y = intBuffer();
            IntBuffer w = intBuffer();
            IntBuffer h = intBuffer();
            int n = Leptonica.INSTANCE.boxaGetCount(boxa);
            for (int i = 0; i < n; i++) {
                Leptonica.INSTANCE.boxaGetBoxGeometry(boxa, i, x, y, w, h);
                boxes.add(new int[] {x.get(0), y.get(0), w.get(0), h.get(0)});
            }
            PointerByReference ref = new PointerByReference(boxa.getPointer());
            Leptonica.INSTANCE.boxaDestroy(ref);
        }
        return new Pixa(boxes);
    }

    private static IntBuffer intBuffer() {
        return ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).asIntBuffer();
    }
}
