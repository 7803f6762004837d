package com.talretor.genuineidmobilemrz.controller;

/**
 * Callback for one frame handed to the MRZ reader.
 */
public interface GenuineIDMRZCallback {
	/**
	 * @param found true when the reader found an MRZ in the frame
	 */
	void MRZProcessingDone(boolean found);
}
