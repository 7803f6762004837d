/*
 * Turns one camera bitmap into a checked MRZ reading. In the background, the image is binarized
 * with Leptonica's Otsu adaptive threshold and read by the shared TessBaseAPI; the text,
 * confidences and region, line, word, strip and symbol boxes go into ocrResult. onPostExecute, on
 * the UI thread, sends the symbol boxes to the activity, strips spaces and keeps lines of MRZ
 * length. It calls handleResult only when JMRTD parses the text and the check digits in valid
 * pass, then clears baseApi so the engine is ready for the next task.
 */
package com.talretor.genuineidmobilemrz.ocr;

import android.app.Activity;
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
import com.talretor.genuineidmobilemrz.controller.GenuineIDMRZ2Activity;

import java.util.ArrayList;

import org.jmrtd.lds.icao.MRZInfo;

public final class OcrRecognizeAsyncTask extends AsyncTask<Void, Void, Boolean> {
	private Activity activity;
	private TessBaseAPI baseApi;
	private Bitmap bmp;
	private byte[] data;
	private int width;
	private int height;
	private OcrResult ocrResult;
	/**
	 * Milliseconds since binarization began; set after getUTF8Text and set again once every box
	 * has been collected.
	 */
	private long timeRequired;
	
	public OcrRecognizeAsyncTask(Activity context, TessBaseAPI baseApi, byte[] data, int width, int height, Bitmap bmp) {
		this.activity = context;
		this.baseApi = baseApi;
		this.data = data;
		this.width = width;
		this.height = height;
		this.bmp = bmp;
	}

	@Override
	protected Boolean doInBackground(Void... params) { 
		String textResult = "";
		long start = System.currentTimeMillis();
		// Binarize
		Pix tmpPix;
		Pix pixThreshold = null;
		// The source Pix is recycled as soon as the thresholded copy exists, since only
		// pixThreshold is used afterwards.
		tmpPix = ReadFile.readBitmap(bmp);
		pixThreshold = Binarize.otsuAdaptiveThreshold(tmpPix);
		tmpPix.recycle();
		Log.e("OcrRecognizeAsyncTask", "thresholding completed. converting to bmp. size:" + bmp.getWidth() + "x" + bmp.getHeight());
		// The binarized Pix is turned back into a Bitmap so it can go through readBitmap for
		// Tesseract and be attached to the result.
		Bitmap bmpNew = WriteFile.writeBitmap(pixThreshold);
		
		try{
			Log.d("OcrRecognizeAsyncTask" , "setImage()");
			Pix pixOcr = ReadFile.readBitmap(bmpNew);
			baseApi.setImage(pixOcr);
			pixOcr.recycle();
			Log.d("OcrRecognizeAsyncTask" , "getUTF8Text()");
			String text = baseApi.getUTF8Text();
			Log.d("OcrRecognizeAsyncTask" , "-> " + text);
			timeRequired = System.currentTimeMillis() - start;
	
			// An empty reading returns before ocrResult is created, so onPostExecute goes straight
			// to clearing the engine.
			if (text == null || text.equals("")) {
				pixThreshold.recycle();
				bmpNew.recycle();
				return false;
			}
			
			ocrResult = new OcrResult();
			int[] meanConfidences = baseApi.wordConfidences();
			ocrResult.setWordConfidences(meanConfidences);
			ocrResult.setMeanConfidence( baseApi.meanConfidence());
			ocrResult.setRegionBoundingBoxes(baseApi.getRegions().getBoxRects());
			ocrResult.setTextlineBoundingBoxes(baseApi.getTextlines().getBoxRects());
			ocrResult.setWordBoundingBoxes(baseApi.getWords().getBoxRects());
			ocrResult.setStripBoundingBoxes(baseApi.getStrips().getBoxRects());
			
			//check lines length 
			String longLinesText = "";
			// Lines of 10 characters or fewer are dropped as noise, and each kept line ends in a
			// newline; e.g. "AB C" is dropped while a 44-character line is kept.
			String[] tmpLines = text.split("\n");
			for(int i = 0; i< tmpLines.length; i++){
				if(tmpLines[i].length()>10){
					longLinesText+=tmpLines[i]+"\n";
				}
			}
			
			ResultIterator iterator = this.baseApi.getResultIterator();
			ArrayList<Rect> chars = new ArrayList<Rect>();
			// begin() positions the iterator on the first symbol and the do-while reads that
			// symbol before advancing; next returns false after the last symbol.
			iterator.begin();
			do{
				int[] bbox = iterator.getBoundingBox(TessBaseAPI.PageIteratorLevel.RIL_SYMBOL);
				// The box array is left, top, right, bottom, the same order the Rect constructor
				// takes.
				Rect sym = new Rect(bbox[0],bbox[1],bbox[2],bbox[3]);
				chars.add(sym);
			} while(iterator.next(TessBaseAPI.PageIteratorLevel.RIL_SYMBOL));
			iterator.delete();
			ocrResult.setCharacterBoundingBoxes(chars);
		
			textResult = longLinesText;
			Log.d("OcrRecognizeAsyncTask" , "result: " + textResult);
		} catch (Exception e) {
			Log.e("OcrRecognizeAsyncTask" , "Caught Exception in request to Tesseract. Setting state to CONTINUOUS_STOPPED.");
			e.printStackTrace();
			// clear() drops the engine's image and results; catching NullPointerException lets the
			// recycle calls still run.
			try {
				baseApi.clear();
			} catch (NullPointerException e1) {}
			pixThreshold.recycle();
			bmpNew.recycle();
			return false;
		}
		
		timeRequired = System.currentTimeMillis() - start;
		
		ocrResult.setBitmap(bmpNew);
		ocrResult.setText(textResult);
		ocrResult.setRecognitionTimeRequired(timeRequired);
		
		pixThreshold.recycle();
		bmpNew.recycle();
		
		return true;
	}
	
	/**
	 * Checks a three-line TD1 zone. The document number, its digit and the optional data come from
	 * the first line; birth date, sex, expiry, nationality and the second optional field come from
	 * the second. Each digit from MRZInfo.checkDigit is compared as a one-character string, and a
	 * line shorter than 30 characters makes substring throw, which the caller's catch handles.
	 */
	private boolean extractTD1Data(String[]lines){
		String docNumberString = lines[0].substring(5, 14);
		String docNumberCheckString = lines[0].substring(14, 15);
		String additionalString = lines[0].substring(15, 30);
		String dobString = lines[1].substring(0, 6);
		String dobCheckString = lines[1].substring(6, 7);
		String genderString = lines[1].substring(7, 8);
		String expiryDateString = lines[1].substring(8, 14);
		String expiryDateCheckString = lines[1].substring(14, 15);
		String nationalityString = lines[1].substring(15, 18);
		String additional2String = lines[1].substring(18, 29);
		String compositeCheckString = lines[1].substring(29, 30);
		
		Log.d("valid", docNumberString + " " + docNumberCheckString);
		Log.d("valid", dobString + " " + dobCheckString);
		Log.d("valid", expiryDateString + " " + expiryDateCheckString);
		
		boolean docCheck = false, dobCheck = false, expiryCheck = false, compositeCheck = false;
		String tmp = String.valueOf(MRZInfo.checkDigit(docNumberString));
		if(tmp.equals(docNumberCheckString)){
			docCheck = true;
		}
		tmp = String.valueOf(MRZInfo.checkDigit(dobString));
		if(tmp.equals(dobCheckString)){
			dobCheck = true;
		}
		tmp = String.valueOf(MRZInfo.checkDigit(expiryDateString));
		if(tmp.equals(expiryDateCheckString)){
			expiryCheck = true;
		}

		// The composite covers the first line from index 5, plus the second line's date fields and
		// optional data, skipping sex and nationality.
		String concatenate_string_to_check = docNumberString+docNumberCheckString+additionalString+dobString+dobCheckString+expiryDateString+expiryDateCheckString+additional2String;
		if(!compositeCheckString.equals("")){
			tmp = String.valueOf(MRZInfo.checkDigit(concatenate_string_to_check));
			if(tmp.equals(compositeCheckString)){
				compositeCheck = true;
			}
		}
		
		Log.d("valid", docCheck + " " + dobCheck + " " + expiryCheck + " " + compositeCheck);
		
		// All four digits must match, so one misread character in a checked field makes the whole
		// zone fail.
		return docCheck && dobCheck && expiryCheck && compositeCheck;
	}
	
	/**
	 * Checks the second line of a two-line TD2 zone at fixed offsets. The composite digit is taken
	 * as the last character whatever the line length, so a 36-character line uses index 35.
	 */
	private boolean extractTD2Data(String[]lines){
		String docNumberString = lines[1].substring(0, 9);
		String docNumberCheckString = lines[1].substring(9, 10);
		String nationalityString = lines[1].substring(10, 13);
		String dobString = lines[1].substring(13, 19);
		String dobCheckString = lines[1].substring(19, 20);
		String genderString = lines[1].substring(20, 21);
		String expiryDateString = lines[1].substring(21, 27);
		String expiryDateCheckString = lines[1].substring(27, 28);
		String additionalString = lines[1].substring(28, 35);
		String compositeCheckString = lines[1].substring(lines[1].toCharArray().length-1, lines[1].toCharArray().length);
		
		boolean docCheck = false, dobCheck = false, expiryCheck = false, compositeCheck = false;
		String tmp = String.valueOf(MRZInfo.checkDigit(docNumberString));
		if(tmp.equals(docNumberCheckString)){
			docCheck = true;
		}
		tmp = String.valueOf(MRZInfo.checkDigit(dobString));
		if(tmp.equals(dobCheckString)){
			dobCheck = true;
		}
		tmp = String.valueOf(MRZInfo.checkDigit(expiryDateString));
		if(tmp.equals(expiryDateCheckString)){
			expiryCheck = true;
		}
		
		String concatenate_string_to_check = docNumberString+docNumberCheckString+dobString+dobCheckString+expiryDateString+expiryDateCheckString+additionalString;
		if(!compositeCheckString.equals("")){
			tmp = String.valueOf(MRZInfo.checkDigit(concatenate_string_to_check));
			if(tmp.equals(compositeCheckString)){
				compositeCheck = true;
			}
		}
		
		return docCheck && dobCheck && expiryCheck && compositeCheck;
	}
	
	/**
	 * Checks the second line of a 44-character TD3 zone, where the optional data carries its own
	 * digit at index 42 and the composite sits at 43.
	 */
	private boolean extractTD3Data(String[]lines){
		String documentNumberString = lines[1].substring(0, 9);
		String documentNumberCheckString = lines[1].substring(9, 10);
		String nationalityString = lines[1].substring(10, 13);
		String dateOfBirthString = lines[1].substring(13, 19);
		String dateOfBirthCheckString = lines[1].substring(19, 20);
		String genderString = lines[1].substring(20, 21);
		String expiryDateString = lines[1].substring(21, 27);
		String expiryDateCheckString = lines[1].substring(27, 28);
		String additionalString = lines[1].substring(28, 42);
		String additionalCheckString = lines[1].substring(42, 43);
		String compositeCheckString = lines[1].substring(43, 44);
		
		boolean documentNumberCheck = false, dateOfBirthCheck = false, expiryDateCheck = false, compositeCheck = false, additionalCheck = false;
		String tmp = String.valueOf(MRZInfo.checkDigit(documentNumberString));
		if(tmp.equals(documentNumberCheckString)){
			documentNumberCheck = true;
		}
		tmp = String.valueOf(MRZInfo.checkDigit(dateOfBirthString));
		if(tmp.equals(dateOfBirthCheckString)){
			dateOfBirthCheck = true;
		}
		tmp = String.valueOf(MRZInfo.checkDigit(expiryDateString));
		if(tmp.equals(expiryDateCheckString)){
			expiryDateCheck = true;
		}
		
		tmp = String.valueOf(MRZInfo.checkDigit(additionalString));
		if(tmp.equals(additionalCheckString)){
			additionalCheck = true;
		}
		
		// The composite also runs over the optional field and its digit, so a misread there fails
		// compositeCheck.
		String concatenate_string_to_check = documentNumberString+documentNumberCheckString+dateOfBirthString+dateOfBirthCheckString+expiryDateString+expiryDateCheckString+additionalString+additionalCheckString;
		if(!compositeCheckString.equals("")){
			tmp = String.valueOf(MRZInfo.checkDigit(concatenate_string_to_check));
			if(tmp.equals(compositeCheckString)){
				compositeCheck = true;
			}
		}
		Log.d("OcrRecognizeAsyncTask", documentNumberCheck + " " + dateOfBirthCheck + " " + expiryDateCheck + " " + compositeCheck);
		
		return documentNumberCheck && dateOfBirthCheck && expiryDateCheck && compositeCheck;
	}
	
	/**
	 * For visas only the document number, birth date and expiry digits are checked, and no
	 * composite is read; these offsets are the same in the 44- and 36-character visa second lines.
	 */
	private boolean extractVISAAData(String[]lines){
		String documentNumberString = lines[1].substring(0, 9);
		String documentNumberCheckString = lines[1].substring(9, 10);
		String dateOfBirthString = lines[1].substring(13, 19);
		String dateOfBirthCheckString = lines[1].substring(19, 20);
		String expiryDateString = lines[1].substring(21, 27);
		String expiryDateCheckString = lines[1].substring(27, 28);
		
		boolean documentNumberCheck = false, dateOfBirthCheck = false, expiryDateCheck = false;
		String tmp = String.valueOf(MRZInfo.checkDigit(documentNumberString));
		if(tmp.equals(documentNumberCheckString)){
			documentNumberCheck = true;
		}
		tmp = String.valueOf(MRZInfo.checkDigit(dateOfBirthString));
		if(tmp.equals(dateOfBirthCheckString)){
			dateOfBirthCheck = true;
		}
		tmp = String.valueOf(MRZInfo.checkDigit(expiryDateString));
		if(tmp.equals(expiryDateCheckString)){
			expiryDateCheck = true;
		}
		
		return documentNumberCheck && dateOfBirthCheck && expiryDateCheck;
	}
	
	/**
	 * Reads the same offsets and applies the same checks as extractVISAAData; valid picks it for
	 * visa first lines of 39 characters or fewer.
	 */
	private boolean extractVISABData(String[]lines){
		String documentNumberString = lines[1].substring(0, 9);
		String documentNumberCheckString = lines[1].substring(9, 10);
		String dateOfBirthString = lines[1].substring(13, 19);
		String dateOfBirthCheckString = lines[1].substring(19, 20);
		String expiryDateString = lines[1].substring(21, 27);
		String expiryDateCheckString = lines[1].substring(27, 28);
		
		boolean documentNumberCheck = false, dateOfBirthCheck = false, expiryDateCheck = false;
		String tmp = String.valueOf(MRZInfo.checkDigit(documentNumberString));
		if(tmp.equals(documentNumberCheckString)){
			documentNumberCheck = true;
		}
		tmp = String.valueOf(MRZInfo.checkDigit(dateOfBirthString));
		if(tmp.equals(dateOfBirthCheckString)){
			dateOfBirthCheck = true;
		}
		tmp = String.valueOf(MRZInfo.checkDigit(expiryDateString));
		if(tmp.equals(expiryDateCheckString)){
			expiryDateCheck = true;
		}
		
		return documentNumberCheck && dateOfBirthCheck && expiryDateCheck;
	}
	
	
	/**
	 * Picks a layout from the line count and the first line: three lines mean TD1, and with two
	 * lines a leading 'V' means a visa and a first line over 39 characters picks the long form.
	 * E.g. two 44-character lines starting with 'P' go to extractTD3Data, and two 36-character
	 * lines starting with 'I' go to extractTD2Data. Any other count returns false, including an
	 * empty string, which splits into one empty line.
	 */
	private boolean valid(String text){
		String[] lines = text.split("\n");
		boolean result = false;
		
		int size = lines.length;
		if(size>0){
			if(size==3){
				//TD1
				Log.d("valid", "TD1");
				return extractTD1Data(lines);
			}else if(size==2){
				// An empty first line would throw here; the only caller passes lines already
				// filtered to 30, 36 or 44 characters.
				if(lines[0].toCharArray()[0]=='V'){
					//VISA
					if(lines[0].toCharArray().length>39){
						Log.d("valid", "VISAA");
						return extractVISAAData(lines);
					}else{
						Log.d("valid", "VISAB");
						return extractVISABData(lines);
					}
				}else{
					if(lines[0].toCharArray().length>39){
						//TD3
						Log.d("valid", "TD3");
						return extractTD3Data(lines);
					}else{
						//TD2
						Log.d("valid", "TD2");
						return extractTD2Data(lines);
					}
				}
				
			}else{
				//error
				return false;
			}
		}
		
		return result;
	}
	
	/**
	 * Runs on the UI thread; ocrResult is null when no text was read or when recognition failed
	 * before the result was created.
	 */
	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		if(ocrResult!=null){
			// The symbol boxes reach the activity whether or not the text later validates.
			Log.d("OcrRecognizeAsyncTask" , ocrResult.getMeanConfidence() + "");
			((GenuineIDMRZ2Activity)activity).setBoundingBoxes(ocrResult.getCharacterBoundingBoxes());
			String text = ocrResult.getText();
			String newText = "";
			if(text!=null && !"".equals(text)){				
				newText = text.replaceAll(" ", "");		
				String[] tmpLines = text.split("\n");
				newText = "";
				// Repeats the over-10-character filter and then removes every space, so MRZ lines
				// that OCR split with spaces reach their full length.
				for(int i =0; i< tmpLines.length; i++){
					if(tmpLines[i].length()>10){
						newText+=tmpLines[i]+"\n";
					}
				}
				newText = newText.replaceAll(" ", "");
				ocrResult.setText(newText);
				
				// Tesseract's mean confidence runs from 0 to 100, and readings at 50 or below are
				// ignored.
				if(ocrResult.getMeanConfidence()>50){
					
					// Only readings of two or three lines, the MRZ line counts, go on to
					// validation.
					if(tmpLines.length>=2 && tmpLines.length<=3){
						ArrayList<String> newLines = new ArrayList<String>();
						String newStr = "";
						//filter 
						tmpLines = newText.split("\n");
						
						for(int i =0; i< tmpLines.length; i++){
							// Keeps only exact 44-character (TD3), 36-character (TD2, short visa) or
							// 30-character (TD1) lines.
							if(tmpLines[i].length()==44 || tmpLines[i].length()==36 || tmpLines[i].length()==30){
								newLines.add(tmpLines[i]);
							}
						}
						// Joins the kept lines with newlines and no trailing one, the form that
						// valid splits on; e.g. three 30-character lines give a 92-character
						// string.
						for(int i =0; i<newLines.size(); i++){
							newStr+=newLines.get(i);
							if(i+1!=newLines.size()){
								newStr+="\n";
							}
						}
						Log.d("OcrRecognizeAsyncTask","new: " +newStr);
						boolean validFormat = false;
						
						try {
							// If the MRZInfo constructor throws, valid is never reached; otherwise
							// its check-digit result replaces the flag, so both have to pass
							// before handleResult is called.
							new MRZInfo(newStr);
							validFormat = true;
							validFormat = valid(newStr);
							if(validFormat){
								Log.d("OcrRecognizeAsyncTask", "SUCCESS!");
								((GenuineIDMRZ2Activity)activity).handleResult(ocrResult);
							}else{
								Log.d("OcrRecognizeAsyncTask", "not valid.");
							}
						} catch (Exception e) {
							// Both parse errors and out-of-range substrings from the extract
							// methods end up here, and the reading is not reported.
							e.printStackTrace();
						}
					}
				}
			}
			
		}
		
		// Clearing on every path drops this run's image and results so the next recognition starts
		// fresh.
		if (baseApi != null) {
			baseApi.clear();
		}
		
		Log.d("OcrRecognizeAsyncTask", "set busy to false...");
	}
	
	
}
