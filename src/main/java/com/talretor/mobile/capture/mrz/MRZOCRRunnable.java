/*
 * Runs Tesseract on an MRZ bitmap and turns the text into document number, birth date and expiry
 * date candidates passed to MrzOcrDone. The bitmap is reduced to one byte per pixel, binarized
 * with Leptonica's Otsu threshold and recognised; concatenate then keeps 44-character lines, or
 * 30-character lines if there are none. MRZEnhancer is tried first, and when it yields a non-empty
 * first document number all four flags are reported true; otherwise a plain MRZProcessor parse
 * supplies its own flags. In one-line mode a non-empty first MRZ line is sent as mrzOneline with
 * empty lists.
 */
package com.talretor.mobile.capture.mrz;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.googlecode.leptonica.android.Binarize;
import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;
import com.googlecode.leptonica.android.WriteFile;
import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.talretor.genuineidmobilemrz.mrzreader.MRZProcessor;
import com.talretor.genuineidmobilemrz.ocr.OcrResult;

import java.nio.ByteBuffer;
import java.util.ArrayList;

public class MRZOCRRunnable implements Runnable {

    private static String TAG = "MRZOCRRunnable";

    Bitmap _bitmap;
    boolean _takePhoto;
    boolean _oneline;

    TessBaseAPI _api;

    GenuineIDMrzFindCallback callback;

    public MRZOCRRunnable(GenuineIDMrzFindCallback callback, Bitmap bitmap, TessBaseAPI api, boolean takePhoto, boolean oneline)    {

        this.callback = callback;

        _bitmap = bitmap;
        _api = api;
        _takePhoto = takePhoto;
        _oneline = oneline;
    }

    @Override
    public void run() {

        long startTime = System.currentTimeMillis();

        Bitmap bitmap = _bitmap;

        OcrResult ocrResult = new OcrResult();

        Log.d(TAG, "read bitmap...");

        // j advances by 4, so the copy expects 4 bytes per pixel with no row padding and uses the
        // first byte of each pixel as its grey value. A 300x100 bitmap gives 30000 grey bytes read
        // from offsets 0, 4, ... 119996.
        ByteBuffer b = ByteBuffer.allocate(bitmap.getRowBytes() * bitmap.getHeight());
        bitmap.copyPixelsToBuffer(b);
        byte[] bytes = b.array();

        byte[] ar = new byte[bitmap.getWidth() * bitmap.getHeight()];

        int j = 0;

        for (int i = 0; i < bitmap.getWidth() * bitmap.getHeight(); i++) {

            ar[i] = bytes[j];

            j+=4;
        }

        Pix grey = ReadFile.readBytes8(ar, bitmap.getWidth(), bitmap.getHeight());

        // Thresholds in 16x16 tiles with 2x2 smoothing and a 0.05 score fraction; grey is no
        // longer needed once img exists.
        Pix img = Binarize.otsuAdaptiveThreshold(grey, 16, 16, 2, 2, 0.05f);
        grey.recycle();

        // img and bitmapResult are recycled before every callback below.
        Bitmap bitmapResult = WriteFile.writeBitmap(img);

        String result = null;

        try {

            Log.d(TAG, "setImage()");

            // setImage keeps its own reference to the image, so this Pix is freed right away.
            Pix pix = ReadFile.readBitmap(bitmapResult);
            _api.setImage(pix);
            pix.recycle();

            _api.setDebug(false);

            Log.d(TAG, "getUTF8Text()");

            result = _api.getUTF8Text();

            Log.d(TAG, "-> "+result);

            // No text at all is reported as failure: all flags false, empty lists and an empty
            // mrzOneline.
            if (result == null || result.equals(""))    {

                Log.d(TAG, "ocr false.");

                img.recycle();
                bitmapResult.recycle();
                callback.MrzOcrDone(false, false, false, false, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), _takePhoto, "");
                return;
            }

            // Multi-line mode only: fills ocrResult's confidence and box data and drops lines of
            // 10 characters or fewer. In one-line mode the raw text goes on to concatenate, which
            // applies the same length filter.
            if (_oneline == false)   {

                ocrResult = new OcrResult();
                ocrResult.setWordConfidences(_api.wordConfidences());
                ocrResult.setMeanConfidence(_api.meanConfidence());
                ocrResult.setRegionBoundingBoxes(_api.getRegions().getBoxRects());
                ocrResult.setTextlineBoundingBoxes(_api.getTextlines().getBoxRects());
                ocrResult.setWordBoundingBoxes(_api.getWords().getBoxRects());
                ocrResult.setStripBoundingBoxes(_api.getStrips().getBoxRects());

                String res = "";

                // Lines of 10 characters or fewer are treated as noise; each kept line ends in
                // '\n', the last one included.
                String[] split = result.split("\n");

                for (int i=0; i<split.length; i++) {

                    if (split[i].length() > 10) {
                        res += split[i] + "\n";
                    }
                }

                result = res;

                // Get result-level iterator
                ResultIterator iterator = _api.getResultIterator();
                // Walks symbol by symbol, so charBoxes gets one box per recognised character.
                int level = TessBaseAPI.PageIteratorLevel.RIL_SYMBOL;
                ArrayList<Rect> charBoxes = new ArrayList<>();

                iterator.begin();
                do {

                    final int[] bbox = iterator.getBoundingBox(level);
                    Rect rect = new Rect(bbox[0], bbox[1], bbox[2], bbox[3]);
                    charBoxes.add(rect);

                } while (iterator.next(level));
                iterator.delete();

                ocrResult.setCharacterBoundingBoxes(charBoxes);

            }
        }
        catch (Exception e) {

            // Any failure while setting the image or reading results is reported like empty text;
            // a RuntimeException from clear is ignored so that the callback still runs.
            Log.e(TAG, "Caught Exception in request to Tesseract. Setting state to CONTINUOUS_STOPPED.");

            e.printStackTrace();

            try {

                _api.clear();
            }
            catch (RuntimeException e2) {

                // Continue
            }

            Log.d(TAG, "ocr false.");

            img.recycle();
            bitmapResult.recycle();
            callback.MrzOcrDone(false, false, false, false, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), _takePhoto, "");
            return;
        }

        Log.d(TAG, "result: "+result);

        long endTime = System.currentTimeMillis();
        long duration = endTime - startTime;

        ocrResult.setBitmap(bitmapResult);
        ocrResult.setText(result);
        ocrResult.setRecognitionTimeRequired(duration);

        img.recycle();
        bitmapResult.recycle();

        String str = ocrResult.getText();

        // Prefers 44-character pieces, the TD3 line length, and falls back to 30, the TD1 line
        // length.
        String result2 = concatenate(ocrResult.getText(), 44);
        if (!result2.equals("")) {

            str = result2;
        }
        else {

            // If no 30-character piece exists either, str becomes "" and that is what gets parsed.
            str = concatenate(ocrResult.getText(), 30);
        }

        Log.d(TAG, "#"+str+"#");
        ocrResult.setText(str);

        Log.d(TAG, "MRZEnhancer... #" + ocrResult.getText() + "#");

        // A new enhancer per run keeps its candidate lists limited to this text.
        MRZEnhancer enhancer = new MRZEnhancer();
        enhancer.enhance(ocrResult.getText());

        Log.d(TAG, "-> " + enhancer.getEnhancedDocumentNumber() + " " + enhancer.getEnhancedDateOfBirth() + " " + enhancer.getEnhancedDateOfExpiry());

        Log.d(TAG, "-> " + enhancer.getEnhancedDocumentNumber().size() + " " + enhancer.getEnhancedDateOfBirth().size() + " " + enhancer.getEnhancedDateOfExpiry().size());

        // A non-empty first candidate means some reading of the document number passed its own,
        // birth and expiry checks, so all four flags are sent as true; the overall checksum is not
        // consulted.
        if (enhancer.getEnhancedDocumentNumber().size() > 0 && !enhancer.getEnhancedDocumentNumber().get(0).equals("")) {

            MRZProcessor processor = new MRZProcessor();
            processor.setMRZ(ocrResult.getText());
            processor.extractDataAndRects();

            // In one-line mode a non-empty first MRZ line takes precedence, and the field lists
            // are sent empty.
            if (processor.getMRZ1() != null && !processor.getMRZ1().equals("") && _oneline == true) {

                Log.d(TAG, "mrz: " + processor.getMRZ1());
                Log.d(TAG, "" + processor.getMRZ());

                callback.MrzOcrDone(true, true, true, true, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), _takePhoto, processor.getMRZ1());
                return;
            }

            // Otherwise the enhancer's full candidate lists go out, possibly with several entries
            // each.
            Log.d(TAG, "not classic.");

            callback.MrzOcrDone(true, true, true, true, enhancer.getEnhancedDocumentNumber(), enhancer.getEnhancedDateOfBirth(), enhancer.getEnhancedDateOfExpiry(), _takePhoto, "");
            return;
        }
        else {

            // Fallback when the enhancer found nothing: the plain parse is reported with its own
            // flags, failing ones included.
            Log.d(TAG, "classic. " + ocrResult.getText());

            MRZProcessor processor = new MRZProcessor();
            processor.setMRZ(ocrResult.getText());
            processor.extractDataAndRects();

            Log.d(TAG, processor.getDocumentNumber() + " " + processor.getDateOfBirth() + " " + processor.getDateOfExpiry());

            Log.d(TAG, "document number check: " + processor.getChecksumDocumentNumberResult() + " date of birth check: " + processor.getChecksumDateOfBirthResult() + " date of expiry check: " + processor.getChecksumDateOfExpiryResult() + " overall check: " + processor.getChecksumOverallResult() + " ");

            if (processor.getMRZ1() != null && !processor.getMRZ1().equals("") && _oneline == true) {

                Log.d(TAG, "mrz: " + processor.getMRZ1());
                Log.d(TAG, "" + processor.getMRZ());

                callback.MrzOcrDone(true, true, true, true, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), _takePhoto, processor.getMRZ1());
                return;
            }

            // An empty document number counts as nothing read and is reported as failure.
            if (!processor.getDocumentNumber().equals("")) {

                ArrayList<String> documentNumbers = new ArrayList<>();
                documentNumbers.add(processor.getDocumentNumber());

                ArrayList<String> datesOfBirth = new ArrayList<>();
                datesOfBirth.add(processor.getDateOfBirth());

                ArrayList<String> datesOfExpiry = new ArrayList<>();
                datesOfExpiry.add(processor.getDateOfExpiry());

                callback.MrzOcrDone(processor.getChecksumDocumentNumberResult(), processor.getChecksumDateOfBirthResult(), processor.getChecksumDateOfExpiryResult(), processor.getChecksumOverallResult(), documentNumbers, datesOfBirth, datesOfExpiry, _takePhoto, "");
                return;
            }
            else {

                callback.MrzOcrDone(false, false, false, false, new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), _takePhoto, "");
                return;
            }
        }
    }

    /**
     * From each line longer than 10 characters, keeps every space-separated token lineLength
     * characters long. If a line has no such token, keeps the whole line with spaces removed if
     * that is lineLength long, which rejoins lines that OCR split. The kept pieces are joined with
     * '\n'. The result is "" when nothing matches, and the input is returned unchanged when it is
     * null or empty.
     */
    private String concatenate (String input, int lineLength) {

        String res = "";

        if (input != null) {
            if (!"".equals(input)) {

                String res2 = "";


                // Applies the same over-10-character line filter as run, so lines already filtered
                // there pass unchanged.
                String[] split = input.split("\n");

                for (int i2 = 0; i2 < split.length; i2++) {

                    if (split[i2].length() > 10) {
                        res2 += split[i2] + "\n";
                    }
                }

                ArrayList<String> linesWithCorrectLength = new ArrayList<>();

                split = res2.split("\n");

                // Each kept line is split on single spaces, so runs of spaces give empty tokens
                // that never match a positive length.
                for (int j = 0; j < split.length; j++) {

                    String[] split2 = split[j].split(" ");

                    boolean found = false;

                    for (int k = 0; k < split2.length; k++) {

                        // Several tokens on one line can each match; two 30-character tokens
                        // separated by a space give two pieces.
                        if (split2[k].length() == lineLength) {

                            linesWithCorrectLength.add(split2[k]);

                            Log.d(TAG, "added: " + split2[k]);

                            found = true;
                        }
                    }

                    if (found == false) {

                        Log.d(TAG, "try to concatenate...");

                        // Rejoins OCR fragments when no single token fits: a 20-character
                        // fragment, a space and a 24-character fragment become one 44-character
                        // piece.
                        String _line = split[j].replace(" ", "");

                        Log.d(TAG, "-> " + _line);

                        if (_line.length() == lineLength) {

                            linesWithCorrectLength.add(_line);

                            Log.d(TAG, "added: " + _line);
                        }
                    }
                }

                for (int ij = 0; ij < linesWithCorrectLength.size(); ij++) {

                    res += linesWithCorrectLength.get(ij);

                    if (ij + 1 != linesWithCorrectLength.size()) {

                        res += "\n";
                    }
                }

                input = res;
            }
        }

        return input;
    }
}
