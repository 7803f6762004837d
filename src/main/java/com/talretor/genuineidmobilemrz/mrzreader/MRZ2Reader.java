/*
 * Recognizes MRZ lines in a bitmap with Tesseract and Leptonica. initReader starts an
 * MRZInitAsyncTask on the shared TessBaseAPI and returns at once. readMRZ uses that same API: it
 * converts the bitmap to greyscale, applies an Otsu threshold, runs OCR and collects confidences
 * and boxes. It then filters the text down to tokens whose length matches an MRZ line. It returns
 * null when OCR yields nothing or throws.
 */
package com.talretor.genuineidmobilemrz.mrzreader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;

import com.googlecode.leptonica.android.Binarize;
import com.googlecode.leptonica.android.Pix;
import com.googlecode.leptonica.android.ReadFile;
import com.googlecode.leptonica.android.WriteFile;
import com.googlecode.tesseract.android.ResultIterator;
import com.googlecode.tesseract.android.TessBaseAPI;
import com.googlecode.tesseract.android.TessBaseAPI.PageIteratorLevel;
import com.talretor.genuineidmobilemrz.ocr.OcrResult;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class MRZ2Reader {
	
	private static String TAG = "MRZ2Reader";
	private TessBaseAPI baseApi = null;
	
	/**
	 * The API is created here but is usable only after the init task has run.
	 */
	public MRZ2Reader()
	{
	    baseApi = new TessBaseAPI();
	}
	
	/**
	 * Returns true as soon as the task is started, so a failure inside the task is not reflected
	 * in the result.
	 */
	public boolean initReader(Activity activity)
	{
		Log.d(TAG, "initReader()");

		try {
			MRZInitAsyncTask asyncTask = new MRZInitAsyncTask(activity, baseApi);
			asyncTask.execute();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Copies in 1024-byte chunks and leaves both streams open for the caller; it returns true or
	 * throws.
	 */
	private boolean copyFile(InputStream in, OutputStream out) throws IOException {
	    byte[] buffer = new byte[1024];
	    int read;
	    while((read = in.read(buffer)) != -1){
	      out.write(buffer, 0, read);
	    }
	    return true;
	}

	public OcrResult readMRZ(Bitmap bmp)
	{
	    String textResult = "";
		long start = System.currentTimeMillis();
		OcrResult ocrResult = new OcrResult();

		Log.d("OcrRecognizeAsyncTask", "read bitmap...");
		// The grey value is the first byte of each four-byte pixel, which assumes 4 bytes per
		// pixel with no row padding. For example, 100x50 pixels give 20,000 bytes, read at indices
		// 0, 4, up to 19,996.
		ByteBuffer b = ByteBuffer.allocate(bmp.getRowBytes() * bmp.getHeight());
	                bmp.copyPixelsToBuffer(b);
	                byte[] bytes = b.array();
	                byte[] greyBytes = new byte[bmp.getWidth()*bmp.getHeight()];
	                for(int i = 0; i<bmp.getWidth()*bmp.getHeight(); i++)
	                {
        	                greyBytes[i] = bytes[i*4];
	                }

		Pix pixSrc = ReadFile.readBytes8(greyBytes, bmp.getWidth(), bmp.getHeight());

		Log.d("OcrRecognizeAsyncTask", "otsuAdaptive...");
        // The greyscale source is recycled right after thresholding, because only the binarized
        // copy is used from here on.
        Pix pixBin = Binarize.otsuAdaptiveThreshold(pixSrc);
        pixSrc.recycle();

        Log.e("OcrRecognizeAsyncTask", "thresholding completed. converting to bmp. size:"+bmp.getWidth()+"x"+bmp.getHeight());
        Bitmap thresholded = WriteFile.writeBitmap(pixBin);
        String text;
	    try {
	    		Log.d("OcrRecognizeAsyncTask", "setImage()");
	            Pix pixImage = ReadFile.readBitmap(thresholded);
	            baseApi.setImage(pixImage);
	            pixImage.recycle();
			Log.d("OcrRecognizeAsyncTask", "getUTF8Text()");
	            String ocrText = baseApi.getUTF8Text();

			Log.d("OcrRecognizeAsyncTask", "-> "+ocrText);

	            // An empty or null OCR result frees both images and returns null rather than an
	            // empty OcrResult.
	            if (ocrText == null || ocrText.equals("")) {
	            		pixBin.recycle();
	            		thresholded.recycle();
	            		return null;
	            }

	            ocrResult = new OcrResult();
	            ocrResult.setWordConfidences(baseApi.wordConfidences());
	            ocrResult.setMeanConfidence(baseApi.meanConfidence());
	            ocrResult.setRegionBoundingBoxes(baseApi.getRegions().getBoxRects());
	            ocrResult.setTextlineBoundingBoxes(baseApi.getTextlines().getBoxRects());
	            ocrResult.setWordBoundingBoxes(baseApi.getWords().getBoxRects());
	            ocrResult.setStripBoundingBoxes(baseApi.getStrips().getBoxRects());

                text = "";
	            // Keep only lines longer than 10 characters.
	            String[] items = ocrText.split("\\n");
	            for (int i=0; i<items.length; i++)
	            {
	                if (items[i].length() > 10)
	                {
	                    text += items[i] + "\n";
	                }
	            }

	            final ResultIterator iterator = baseApi.getResultIterator();
	            
	            ArrayList<Rect> characterBoundingBoxes = new ArrayList<Rect>();
	            int[] bb;
	            // The do-while reads a box before checking next, so it relies on begin leaving the
	            // iterator on a symbol.
	            iterator.begin();

	               do
	            {
	               bb = iterator.getBoundingBox(PageIteratorLevel.RIL_SYMBOL);
	               characterBoundingBoxes.add(new Rect(bb[0], bb[1], bb[2], bb[3]));
	            }while(iterator.next(PageIteratorLevel.RIL_SYMBOL));
	            
	            iterator.delete();
	            
	            ocrResult.setCharacterBoundingBoxes(characterBoundingBoxes);

	    } catch (Exception e) {
	    	// On any OCR error the API is cleared, both images are freed, and null is returned.
	    	Log.e("OcrRecognizeAsyncTask", "Caught Exception in request to Tesseract. Setting state to CONTINUOUS_STOPPED."); 
        	e.printStackTrace();
            try 
            {
                baseApi.clear();
            } 
            catch (NullPointerException e1){}   
            pixBin.recycle();
            thresholded.recycle();
            return null;
	    }
	    
		Log.d("OcrRecognizeAsyncTask", "result: "+text);
		
		long stop = System.currentTimeMillis();

		// Sets the transferred OCR request result.
		ocrResult.setBitmap(thresholded);
		ocrResult.setText(text);
		ocrResult.setRecognitionTimeRequired(stop - start);
		
		pixBin.recycle();
		thresholded.recycle();
		
		textResult = ocrResult.getText();

		if (textResult != null && !"".equals(textResult))
		{
			textResult.replaceAll(" ", "");
			
			// The text already holds only lines longer than 10 characters, so this second pass
			// applies the same filter again.
			String[] items = textResult.split("\\n");
			
			text = "";
			for (int i=0; i<items.length; i++)
			{
				if (items[i].length() > 10)
				{
					text += items[i] + "\n";
				}
			}

			Log.d("1", ""+ocrResult.getMeanConfidence());

			ArrayList<String> strings = new ArrayList<String>();
			
			items = text.split("\\n");
			for (int i=0; i<items.length; i++)
			{
				boolean hit = false;
				
				String[] subitems = items[i].split(" ");

				for (int j=0; j<subitems.length; j++)
				{
					// 30, 36 and 44 are the line lengths of the three ICAO machine-readable
					// document formats; a token of any other length is dropped.
					if (subitems[j].length() == 44 || subitems[j].length() == 30 || subitems[j].length() == 36)
					{
						strings.add(subitems[j]);
						Log.d(TAG, "added: "+subitems[j]);
						hit = true;
					}
				}
				
				// If OCR split a line at spaces, the line is retried with its spaces removed. For
				// example, tokens of 20 and 24 characters join into 44 and are kept.
				if (!hit)
				{
					Log.d(TAG, "try to concatenate...");

					String string = items[i];

					string = string.replace(" ", "");
					
					Log.d(TAG, "-> "+string);

					if (string.length() == 44 || string.length() == 30 || string.length() == 36)
					{
						strings.add(string);
						Log.d(TAG, "added: "+string);
					}
				}
			}
			
			// Kept lines are joined with newlines and no trailing newline.
			text = "";
			for (int i=0; i < strings.size(); i++)
			{
				text += strings.get(i);
				if (i+1 != strings.size())
				{
					text += "\n";
				}
			}
			textResult = text;
		}
		Log.d("1", "#"+textResult+"#");
		// If no line matched, the text set here is empty.
		ocrResult.setText(textResult);
		
	    return ocrResult;
	}
	
	
}
