/*
 * Maps each document type to a fixed width and height in millimetres and holds two shared integer
 * settings.
 */
package com.talretor.mobile.capture.configuration;

public class Config {
    /**
     * TD2, UNKNOWN and a null argument all end with 0, so 0 is the answer for any type without a
     * listed size.
     */
    public static double getWidthMM(DocumentType documentType) {
        if (documentType == DocumentType.TD1) {
            return 85.6;
        }

        if (documentType == DocumentType.TD3) {
            return 125f;
        }

        if (documentType == DocumentType.UNKNOWN) {
            return 0f;
        }

        return 0;
    }

    public static double getHeightMM(DocumentType documentType) {
        if (documentType == DocumentType.TD1) {
            return 53.98;
        }

        if (documentType == DocumentType.TD3) {
            return 88.0;
        }

        if (documentType == DocumentType.UNKNOWN) {
            return 0f;
        }

        return 0;
    }

    /**
     * Public and not final, so one assignment changes the value for every reader.
     */
    public static int Compression = 90;
    public static int LowCompression = 30;
}
