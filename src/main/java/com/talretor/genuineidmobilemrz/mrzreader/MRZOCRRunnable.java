/*
 * Runs one OCR pass over a bitmap and reports document number, birth date and expiry date
 * candidates to a GenuineIDMrzFindCallback. run converts the bitmap to grey, binarises it with
 * Leptonica, and reads text and layout boxes from the shared, already initialised TessBaseAPI. It
 * then keeps only lines of MRZ length and tries MRZEnhancer, falling back to MRZProcessor when the
 * enhancer yields no document number. Each exit path shown ends with one MrzOcrDone call, with all
 * four flags false and empty lists on failure.
 */
package com.talretor.genuineidmobilemrz.mrzreader;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.googlecode.leptonica.android.Binarize;
import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;
import com.googlecode.leptonica.android.WriteFile;
import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.talretor.genuineidmobilemrz.controller.GenuineIDMrzFindCallback;
import com.talretor.genuineidmobilemrz.ocr.OcrResult;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class MRZOCRRunnable implements Runnable  {
    private static String TAG = MRZOCRRunnable.class.getSimpleName();

    TessBaseAPI _api;
    Bitmap _bitmap;
    GenuineIDMrzFindCallback callback;
    /**
     * Public so the caller can read text, confidences and boxes after run. It is replaced by a
     * fresh instance once text has been recognised.
     */
    public OcrResult ocrResult = null;

    public MRZOCRRunnable(GenuineIDMrzFindCallback cb, Bitmap bitmap, TessBaseAPI api){
        super();
        callback = cb;
        _bitmap = bitmap;
        _api = api;
    }

    @Override
    public void run() {
        String result = "";
        long start = System.currentTimeMillis();
        Bitmap bmp = _bitmap;
        ocrResult = new OcrResult();
        Log.d(TAG, "read bitmap...");
        // Assumes 4 bytes per pixel with no row padding, as in ARGB_8888 where rowBytes equals
        // width times 4. The loop then takes byte i*4, the first channel of pixel i, as its grey
        // value, so pixel 2 reads byte 8.
        ByteBuffer buffer = ByteBuffer.allocate(bmp.getRowBytes() * bmp.getHeight()); //Create a new buffer
        bmp.copyPixelsToBuffer(buffer); //Move the byte data to the buffer
        byte[] rgba = buffer.array();
        byte[] pixels = new byte[bmp.getWidth() * bmp.getHeight()];
        // take the first channel of every 4-byte pixel as grey value
        for (int i = 0; i < bmp.getWidth() * bmp.getHeight(); ++i) {
            pixels[i] = rgba[i*4];
        }


        Pix pix = ReadFile.readBytes8(pixels, bmp.getWidth(), bmp.getHeight());
        Log.d(TAG, "otsuAdaptive...");
        // Otsu thresholding is applied tile by tile, so each part of the frame gets its own
        // threshold when lighting is uneven.
        Pix imgThresholded = Binarize.otsuAdaptiveThreshold(pix);
        pix.recycle();

        Log.e(TAG, "thresholding completed. converting to bmp. size:" + bmp.getWidth() + "x" + bmp.getHeight());

        // Convert the result to a bitmap
        bmp = WriteFile.writeBitmap(imgThresholded);

        // From here bmp is the bitmap built from the thresholded Pix, so the recycle calls below
        // release that bitmap, not the caller's _bitmap.
        try {
            Log.d(TAG, "setImage()");
            Pix imgBin = ReadFile.readBitmap(bmp);
            _api.setImage(imgBin);
            imgBin.recycle();
            _api.setDebug(false);
            Log.d(TAG, "getUTF8Text()");
            result = _api.getUTF8Text();
            Log.d(TAG, "-> " +result);

            // Empty or null text ends the pass early with a negative report, after both
            // thresholded images are freed.
            if (result == null || result.equals("")){
                Log.d(TAG, "ocr false.");
                callback.MrzOcrDone(false, false, false, false, new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>());
                imgThresholded.recycle();
                bmp.recycle();
                return;
            }

            ocrResult = new OcrResult();
            ocrResult.setWordConfidences(_api.wordConfidences());
            ocrResult.setMeanConfidence(_api.meanConfidence());
            ocrResult.setRegionBoundingBoxes(_api.getRegions().getBoxRects());
            ocrResult.setTextlineBoundingBoxes(_api.getTextlines().getBoxRects());
            ocrResult.setWordBoundingBoxes(_api.getWords().getBoxRects());
            ocrResult.setStripBoundingBoxes(_api.getStrips().getBoxRects());


            // Lines of 10 characters or fewer are dropped as noise: "12345" is discarded, while a
            // 30-character MRZ line is kept. Each kept line ends with "\n".
            String[] result_lines = result.split("\n");

            result = "";
            for (int i = 0; i < result_lines.length; ++i) {
                if (result_lines[i].length() > 10) {
                    result += result_lines[i] + "\n";
                }
            }

            //get image segmentation etc.
            ResultIterator it = _api.getResultIterator();

            ArrayList<Rect> boundingBoxes = new ArrayList<Rect>();
            // Collects one box per recognised symbol, in order. The do-while assumes begin() lands
            // on at least one symbol. Each int[] holds left, top, right and bottom, the order
            // Rect's constructor takes. delete() frees the native iterator.
            it.begin();
            do {
                int[] box = it.getBoundingBox(TessBaseAPI.PageIteratorLevel.RIL_SYMBOL);
                Rect rect = new Rect(box[0], box[1], box[2], box[3]);
                boundingBoxes.add(rect);
            } while (it.next(TessBaseAPI.PageIteratorLevel.RIL_SYMBOL));

            it.delete();
            ocrResult.setCharacterBoundingBoxes(boundingBoxes);

        } catch (Exception e) {
            Log.e(TAG, "Caught Exception in request to Tesseract. Setting state to CONTINUOUS_STOPPED.");
            e.printStackTrace();
            // clear() drops the image and results the engine holds, so the next pass starts fresh.
            // A NullPointerException from it is ignored.
            try {
                _api.clear();
            } catch (NullPointerException e1) {
                // Continue
            }
            Log.d(TAG, "ocr false.");
            callback.MrzOcrDone(false, false, false, false, new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>());
            imgThresholded.recycle();
            bmp.recycle();
            return;
        }
        Log.d(TAG, "result: " + result);
        long timeRequired = System.currentTimeMillis() - start;
        ocrResult.setBitmap(bmp);
        ocrResult.setText(result);
        ocrResult.setRecognitionTimeRequired(timeRequired);
        imgThresholded.recycle();
        bmp.recycle();

        String mrzString = ocrResult.getText();
        if (mrzString != null && !"".equals(mrzString)) {
            mrzString.replaceAll(" ", "");

            String[] result_lines2 = mrzString.split("\n");

            mrzString = "";
            // Applies the same more-than-10-characters filter to the stored text, rebuilding it
            // with a trailing "\n" per line.
            for (int i = 0; i < result_lines2.length; ++i) {
                if (result_lines2[i].length() > 10) {
                    mrzString += result_lines2[i] + "\n";
                }
            }

            Log.d(TAG, "" + ocrResult.getMeanConfidence());
            String tempString = "";
            ArrayList<String> mrzLines = new ArrayList<String>();

            String[] ocrLines = mrzString.split("\n");
            // On each line, every space-separated token of 44, 30 or 36 characters is kept, since
            // those are the standard MRZ line lengths; two such tokens on one line are both added.
            for (int i = 0; i < ocrLines.length; i++) {
                String[] elements = ocrLines[i].split(" ");
                boolean found = false;
                for (int j = 0; j < elements.length; j++) {
                    if (elements[j].length() == 44 || elements[j].length() == 30 || elements[j].length() == 36) {
                        mrzLines.add(elements[j]);
                        found = true;
                        Log.d(TAG, "added: " + elements[j]);
                    }
                }
                // If no token matched, the whole line is tested with its spaces removed, so a line
                // read as tokens of 20 and 24 characters joins to 44 and is kept.
                if (!found) {
                    Log.d(TAG, "try to concatenate...");
                    // try to concatenate
                    String cmbstr = ocrLines[i].replace(" ", "");
                    Log.d(TAG, "-> " + cmbstr);
                    if (cmbstr.length() == 44 || cmbstr.length() == 30 || cmbstr.length() == 36) {
                        mrzLines.add(cmbstr);
                        Log.d(TAG, "added: " + cmbstr);
                    }
                }
            }

            // Joins the kept lines with "\n" between them and none at the end; with no matches,
            // mrzString becomes "".
            for (int i = 0; i < mrzLines.size(); i++) {
                tempString += mrzLines.get(i);
                if ((i+1) != mrzLines.size()) { tempString += "\n"; }
            }
            mrzString = tempString;
        }

        Log.d(TAG, "#"+mrzString+"#");


        ocrResult.setText(mrzString);

        Log.d(TAG, "MRZEnhancer... #"+ocrResult.getText()+"#");
        MRZEnhancer enhancer = new MRZEnhancer();
        enhancer.enhance(ocrResult.getText());
        Log.d(TAG, "-> "+enhancer.getEnhancedDocumentNumber() + " " + enhancer.getEnhancedDateOfBirth() + " " + enhancer.getEnhancedDateOfExpiry());
        Log.d(TAG, "-> "+enhancer.getEnhancedDocumentNumber().size() + " " + enhancer.getEnhancedDateOfBirth().size() + " " + enhancer.getEnhancedDateOfExpiry().size());
        // A non-empty first enhanced document number is reported with all four flags true, along
        // with the enhancer's three candidate lists.
        if (enhancer.getEnhancedDocumentNumber().size() > 0 && !enhancer.getEnhancedDocumentNumber().get(0).equals("")) {
            callback.MrzOcrDone(true, true, true, true, enhancer.getEnhancedDocumentNumber(), enhancer.getEnhancedDateOfBirth(), enhancer.getEnhancedDateOfExpiry());
        } else {
            Log.d(TAG, "classic.");
            // Fallback: MRZProcessor parses the joined lines, its four checksum results become the
            // flags, and each extracted value is wrapped in a one-element list.
            MRZProcessor mrzProcessor = new MRZProcessor();
            mrzProcessor.setMRZ(ocrResult.getText());
            mrzProcessor.extractDataAndRects();
            Log.d(TAG, mrzProcessor.getDocumentNumber() + " " + mrzProcessor.getDateOfBirth() + " " + mrzProcessor.getDateOfExpiry());
            Log.d(TAG, mrzProcessor.getChecksumDocumentNumberResult() + " " + mrzProcessor.getChecksumDateOfBirthResult()
                    + " " + mrzProcessor.getChecksumDateOfExpiryResult() + " " + mrzProcessor.getChecksumOverallResult());
            if (!mrzProcessor.getDocumentNumber().equals("")) {
                ArrayList<String> docs = new ArrayList<String>();
                docs.add(mrzProcessor.getDocumentNumber());
                ArrayList<String> dobs = new ArrayList<String>();
                dobs.add(mrzProcessor.getDateOfBirth());
                ArrayList<String> does = new ArrayList<String>();
                does.add(mrzProcessor.getDateOfExpiry());

                callback.MrzOcrDone(mrzProcessor.getChecksumDocumentNumberResult(), mrzProcessor.getChecksumDateOfBirthResult(),
                        mrzProcessor.getChecksumDateOfExpiryResult(), mrzProcessor.getChecksumOverallResult(),
                        docs, dobs, does);
            } else {
                // An empty document number from the processor is reported as a failure with empty
                // lists.
                callback.MrzOcrDone(false, false, false, false, new ArrayList<String>(), new ArrayList<String>(), new ArrayList<String>());
            }
        }
    }

}
