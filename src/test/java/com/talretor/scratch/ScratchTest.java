package com.talretor.scratch;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import com.googlecode.leptonica.android.*;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.talretor.genuineidmobilecore.utils.ImageUtils;
import com.talretor.mobile.capture.CaptureDriver;
import com.talretor.mobile.capture.nativecode.DocFinder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import java.io.*;
import java.nio.ByteBuffer;
import java.nio.file.*;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    static void save(Bitmap b, String name) throws Exception {
        try (FileOutputStream o = new FileOutputStream("/tmp/p4/" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, o); }
    }
    @Test
    public void ocr() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        DocFinder df = new DocFinder(act);
        File dir = new File("/tmp/p4/tess"); new File(dir, "tessdata").mkdirs();
        Files.copy(Paths.get("/usr/share/tesseract-ocr/5/tessdata/eng.traineddata"), Paths.get("/tmp/p4/tess/tessdata/OCRBplus.traineddata"), StandardCopyOption.REPLACE_EXISTING);
        String[][] mrzs = {{"P<UTOVANDERSTEENHOVEN<<MARIA<CHRISTINA<ELISA", "L898902C36UTO7408122F3404159ZE184226B<<<<<16"},
            {"I<UTOD2314589071234567890<<<<<", "7408122F3404159UTOABC12345<<<3", "VANDERSTEENHOVEN<<MARIA<CHRIST"}};
        for (String ls : new String[]{"0", "0.15"}) for (String f : new String[]{"DejaVuSansMono", "DejaVuSansMono-Bold"})
        for (String w : new String[]{"0.75", "0.8", "0.85", "0.9", "0.95"})
        for (String[] mrz : mrzs) {
            System.setProperty("mrzfont", "/usr/share/fonts/truetype/dejavu/" + f + ".ttf");
            System.setProperty("mrzw", w); System.setProperty("mrzls", ls);
            int psm = 1;
            TessBaseAPI api = new TessBaseAPI();
            api.init("/tmp/p4/tess/", "OCRBplus", TessBaseAPI.OEM_DEFAULT);
            api.setPageSegMode(psm);
            api.setVariable("tessedit_char_blacklist", "");
            api.setVariable("tessedit_char_whitelist", "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789<");
            Bitmap scene = CaptureDriver.scene(1080, 1920, mrz.length == 3 ? 85.6 / 53.98 : 125 / 88.0, mrz);
            byte[] nv = CaptureDriver.nv21(scene);
            Bitmap bitmap = ImageUtils.convertDataToBitmap(nv, 1920, 1080);
            Bitmap cam = Bitmap.createBitmap(bitmap, 622, 0, 1297 - 622, 1080);
            Matrix m = new Matrix(); m.postRotate(90);
            Bitmap b2 = Bitmap.createBitmap(cam, 0, 0, cam.getWidth(), cam.getHeight(), m, true);
            Bitmap b3 = Bitmap.createBitmap(b2, 0, b2.getHeight() / 2, b2.getWidth(), b2.getHeight() / 2);
            if (mrz.length == 3) { cam = Bitmap.createBitmap(bitmap, 620, 0, 1300 - 620, 1080); b2 = Bitmap.createBitmap(cam, 0, 0, cam.getWidth(), cam.getHeight(), m, true); b3 = Bitmap.createBitmap(b2, 0, b2.getHeight() / 2, b2.getWidth(), b2.getHeight() / 2); }
            df.findMrz(b3, b3.getWidth(), b3.getHeight(), false);
            Bitmap band = Bitmap.createBitmap(DocFinder.mrzImage, DocFinder.mrzImageWidth, DocFinder.mrzImageHeight, Bitmap.Config.ARGB_8888);
            save(b2, "guide"); save(band, "band");
            ByteBuffer bb = ByteBuffer.allocate(band.getRowBytes() * band.getHeight());
            band.copyPixelsToBuffer(bb);
            byte[] bytes = bb.array();
            byte[] ar = new byte[band.getWidth() * band.getHeight()];
            for (int i = 0, j = 0; i < ar.length; i++, j += 4) ar[i] = bytes[j];
            Pix img = ReadFile.readBytes8(ar, band.getWidth(), band.getHeight());
            img = Binarize.otsuAdaptiveThreshold(img, 16, 16, 2, 2, 0.05f);
            Bitmap bin = WriteFile.writeBitmap(img);
            save(bin, "bin");
            api.setImage(ReadFile.readBitmap(bin));
            String got = api.getUTF8Text(); System.out.println("DBG " + ls + " " + f + " " + w + " " + (got.replace("UT0", "UTO").equals(String.join("\n", mrz)) ? "OK" : "BAD " + got.replace("\n", " | ")));
            api.setImage(ReadFile.readBitmap(band));

        }
    }
}
