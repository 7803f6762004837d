/*
 * Tests MRZOCRRunnable directly on the test thread: a Tesseract engine is initialised from
 * language data copied out of the app's assets, a white bitmap with no text is read, and the
 * callback's reports are collected. The test requires exactly one OCR report, with every check
 * flag false.
 */
package com.talretor.genuineidmobilemrz.mrzreader;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.googlecode.tesseract.android.TessBaseAPI;
import com.talretor.genuineidmobilemrz.controller.GenuineIDMrzFindCallback;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MRZOCRRunnableTest {
    /**
     * JUnit deletes this folder after each test, so the copied language data does not outlive the
     * test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** An image without text is reported once, as a failure. */
    @Test
    public void blankImageReportsOneFailure() throws Exception {
        // TessBaseAPI.init takes the parent of a folder named tessdata holding
        // <language>.traineddata, so the asset is copied there under the language name passed to
        // init.
        File tessdata = folder.newFolder("tessdata");
        Files.copy(RuntimeEnvironment.getApplication().getAssets().open("talretor_MRZ/OCRBplus.traineddata"),
                new File(tessdata, "OCRBplus.traineddata").toPath());
        TessBaseAPI api = new TessBaseAPI();
        api.init(folder.getRoot().getPath(), "OCRBplus", TessBaseAPI.OEM_DEFAULT);
        // 400 x 60 white pixels, the shape of a text strip but with nothing to read.
        Bitmap blank = Bitmap.createBitmap(400, 60, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);

        final ArrayList<Boolean> reports = new ArrayList<>();
        // run() is called directly rather than on a thread, so every callback has fired by the
        // time the assert runs.
        new MRZOCRRunnable(new GenuineIDMrzFindCallback() {
            @Override
            public void MrzFindingDone(int ul_x, int ul_y, int lr_x, int lr_y) {
            }

            @Override
            public void MrzOcrDone(boolean documentNumber, boolean dateOfBirth, boolean dateOfExpiry, boolean overAll,
                                   ArrayList<String> documentNumbers, ArrayList<String> datesOfBirth, ArrayList<String> datesOfExpiry) {
                // One entry per OCR report: true if any field check or the overall check passed.
                reports.add(documentNumber || dateOfBirth || dateOfExpiry || overAll);
            }
        }, blank, api).run();
        // "[false]" proves both that exactly one report came and that it was a failure.
        assertEquals("[false]", reports.toString());
    }
}
