/*
 * Receives background results: MrzFindingDone gets box corners, a detection code and timing;
 * MrzOcrDone gets checksum flags, candidate field lists and an optional single MRZ line.
 */
package com.talretor.mobile.capture.mrz;

import java.util.ArrayList;

public interface GenuineIDMrzFindCallback {
    void MrzFindingDone(int ul_x, int ul_y, int lr_x, int lr_y, int detectionResult, long TFDetectTime);

    void MrzOcrDone(boolean documentNumberChecksumResult, boolean dateOfBirthChecksumResult, boolean dateOfExpiryChecksumResult, boolean overallChecksumResult, ArrayList<String> documentNumbers, ArrayList<String> datesOfBirth, ArrayList<String> datesOfExpiry, boolean takePhoto, String mrzOneline);
}
