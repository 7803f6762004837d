/*
 * Runs one OCR pass over a bitmap on a background thread and hands the parsed MRZ to
 * GenuineIDMRZBase. The image is turned grey, binarised with Leptonica and read by the shared,
 * already initialised TessBaseAPI. The text is cut down to lines of standard MRZ length and parsed
 * by MRZProcessor, and that instance is passed whole to MRZProcessingDone. There is no enhancer
 * step, and empty or failed recognition returns false without a callback.
 */
package com.talretor.genuineidmobilemrz.mrzreader;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.Log;

import com.googlecode.leptonica.android.Binarize;
import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;
import com.googlecode.leptonica.android.WriteFile;
import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.talretor.genuineidmobilemrz.controller.GenuineIDMRZBase;
import com.talretor.genuineidmobilemrz.ocr.OcrResult;

import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * The Boolean result is true only after the callback has run; false means no text was recognised
 * or the engine threw.
 */
public class MRZRecognitionAsyncTask extends AsyncTask<String, String, Boolean> {
    private static final String TAG = MRZRecognitionAsyncTask.class.getSimpleName();


    GenuineIDMRZBase callback;
    TessBaseAPI api;
    Bitmap image;
    public MRZRecognitionAsyncTask(GenuineIDMRZBase callback, TessBaseAPI api, Bitmap image){
        super();
        this.callback = callback;
        this.api = api;
        this.image = image;
    }



    @Override
    protected Boolean doInBackground(String... strings) {
        String result = "";
        long start = System.currentTimeMillis();
        Bitmap bmp = image;
        // The OcrResult stays local, so only the text given to MRZProcessor leaves this task.
        OcrResult ocrResult = new OcrResult();
        Log.d(TAG, "read bitmap...");
        // Assumes packed 4-byte pixels with no row padding; byte i*4, the first channel of pixel
        // i, becomes its grey value.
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
        // Otsu thresholding tile by tile gives each region its own black-and-white cut-off.
        Pix imgThresholded = Binarize.otsuAdaptiveThreshold(pix);
        pix.recycle();
        Log.e(TAG, "thresholding completed. converting to bmp. size:" + bmp.getWidth() + "x" + bmp.getHeight());

        // bmp now refers to the bitmap made from the thresholded Pix, so the later recycle calls
        // do not touch the caller's image.
        bmp = WriteFile.writeBitmap(imgThresholded);

        try {
            Log.d(TAG, "setImage()");
            Pix imgBin = ReadFile.readBitmap(bmp);
            api.setImage(imgBin);
            imgBin.recycle();
            Log.d(TAG, "getUTF8Text()");
            result = api.getUTF8Text();
            Log.d(TAG, "-> " +result);

            // No text means a quiet false, with both thresholded images freed first.
            if (result == null || result.equals("")){
                imgThresholded.recycle();
                bmp.recycle();
                return false;
            }

            ocrResult = new OcrResult();
            ocrResult.setWordConfidences(api.wordConfidences());
            ocrResult.setMeanConfidence(api.meanConfidence());
            ocrResult.setRegionBoundingBoxes(api.getRegions().getBoxRects());
            ocrResult.setTextlineBoundingBoxes(api.getTextlines().getBoxRects());
            ocrResult.setWordBoundingBoxes(api.getWords().getBoxRects());
            ocrResult.setStripBoundingBoxes(api.getStrips().getBoxRects());


            // Keeps only lines longer than 10 characters, each followed by "\n".
            String[] result_lines = result.split("\n");

            result = "";
            for (int i = 0; i < result_lines.length; ++i) {
                if (result_lines[i].length() > 10) {
                    result += result_lines[i] + "\n";
                }
            }

            //get image segmentation etc.
            ResultIterator it = api.getResultIterator();

            ArrayList<Rect> boundingBoxes = new ArrayList<Rect>();
            // One box per symbol, as left, top, right and bottom. The do-while assumes at least
            // one symbol after begin(), and delete() frees the native iterator.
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
            try {
                // Clearing the engine drops the failed image and results; a NullPointerException
                // from clear is ignored.
                api.clear();
            } catch (NullPointerException e1) {
                // Continue
            }
            imgThresholded.recycle();
            bmp.recycle();
            return false;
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
            for (int i = 0; i < result_lines2.length; ++i) {
                if (result_lines2[i].length() > 10) {
                    mrzString += result_lines2[i] + "\n";
                }
            }

            Log.d(TAG, "" + ocrResult.getMeanConfidence());
            String tempString = "";
            ArrayList<String> mrzLines = new ArrayList<String>();

            String[] ocrLines = mrzString.split("\n");
            // Keeps every token of 44, 30 or 36 characters. A line with none is retried with its
            // spaces removed, so tokens of 10 and 20 characters join to 30 and are kept.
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

            // Joins the kept lines with "\n" between them and none at the end, giving "" when
            // nothing matched.
            for (int i = 0; i < mrzLines.size(); i++) {
                tempString += mrzLines.get(i);
                if ((i+1) != mrzLines.size()) { tempString += "\n"; }
            }
            mrzString = tempString;
        }

        Log.d(TAG, "#"+mrzString+"#");
        ocrResult.setText(mrzString);

        // The processor is run even on an empty string, and the callback still follows.
        MRZProcessor mrzProcessor = new MRZProcessor();
        mrzProcessor.setMRZ(ocrResult.getText());
        mrzProcessor.extractDataAndRects();
        Log.d(TAG, mrzProcessor.getDocumentNumber() + " " + mrzProcessor.getDateOfBirth() + " " + mrzProcessor.getDateOfExpiry());
        Log.d(TAG, mrzProcessor.getChecksumDocumentNumberResult() + " " + mrzProcessor.getChecksumDateOfBirthResult()
                + " " + mrzProcessor.getChecksumDateOfExpiryResult() + " " + mrzProcessor.getChecksumOverallResult());

        // Called from doInBackground, so the callback runs on the worker thread, not the UI
        // thread.
        callback.MRZProcessingDone(mrzProcessor);
        return true;
    }
}
