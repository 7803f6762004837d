/*
 * Holds one OCR run's outputs as plain fields that a caller fills through setters after creating
 * an empty instance, then reads back through the few getters; nothing is computed or checked here.
 */
package com.talretor.genuineidmobilemrz.ocr;

import android.graphics.Bitmap;
import android.graphics.Rect;

import java.util.List;

/**
 * The result of one OCR run: the text, its confidences and bounding boxes, the image it was read
 * from and the time it took.
 */
public class OcrResult {
	private Bitmap bitmap;
	private String text;

	/**
	 * Stored as given, without copying, so later changes by the caller to the array show through
	 * here.
	 */
	private int[] wordConfidences;
	private int meanConfidence;

	/**
	 * The five box lists keep the references passed in; each stays null until its setter runs.
	 */
	private List<Rect> regionBoundingBoxes;
	private List<Rect> textlineBoundingBoxes;
	private List<Rect> wordBoundingBoxes;
	private List<Rect> stripBoundingBoxes;
	private List<Rect> characterBoundingBoxes;

	/**
	 * In milliseconds.
	 */
	private long recognitionTimeRequired;

	/**
	 * Leaves every field null or 0, so getText returns null and getMeanConfidence returns 0 until
	 * they are set.
	 */
	public OcrResult() {
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setWordConfidences(int[] wordConfidences) {
		this.wordConfidences = wordConfidences;
	}

	public int getMeanConfidence() {
		return meanConfidence;
	}

	public void setMeanConfidence(int meanConfidence) {
		this.meanConfidence = meanConfidence;
	}

	public void setRegionBoundingBoxes(List<Rect> regionBoundingBoxes) {
		this.regionBoundingBoxes = regionBoundingBoxes;
	}

	public void setTextlineBoundingBoxes(List<Rect> textlineBoundingBoxes) {
		this.textlineBoundingBoxes = textlineBoundingBoxes;
	}

	public void setWordBoundingBoxes(List<Rect> wordBoundingBoxes) {
		this.wordBoundingBoxes = wordBoundingBoxes;
	}

	public void setStripBoundingBoxes(List<Rect> stripBoundingBoxes) {
		this.stripBoundingBoxes = stripBoundingBoxes;
	}

	public List<Rect> getCharacterBoundingBoxes() {
		return characterBoundingBoxes;
	}

	public void setCharacterBoundingBoxes(List<Rect> characterBoundingBoxes) {
		this.characterBoundingBoxes = characterBoundingBoxes;
	}

	public long getRecognitionTimeRequired() {
		return recognitionTimeRequired;
	}

	/**
	 * No range check; whatever duration the caller measured is stored as it is.
	 */
	public void setRecognitionTimeRequired(long recognitionTimeRequired) {
		this.recognitionTimeRequired = recognitionTimeRequired;
	}
}
