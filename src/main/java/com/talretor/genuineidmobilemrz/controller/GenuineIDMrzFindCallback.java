/*
 * Callbacks for locating an MRZ: one gives the found zone's upper-left and lower-right corners,
 * the other gives OCR checksum results and candidate fields.
 */
package com.talretor.genuineidmobilemrz.controller;

import java.util.ArrayList;

public interface GenuineIDMrzFindCallback {
	void MrzFindingDone(int ul_x, int ul_y, int lr_x, int lr_y);
	void MrzOcrDone(boolean documentNumberChecksumResult, boolean dateOfBirthChecksumResult, boolean dateOfExpiryChecksumResult, boolean overallChecksumResult, ArrayList<String> documentNumbers, ArrayList<String> datesOfBirth, ArrayList<String> datesOfExpiry);
}
