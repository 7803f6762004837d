/*
 * Numbers the two document sides 0 and 1 and turns a stored number back into its side through a
 * table filled once at class load.
 */
package com.talretor.mobile.capture.configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * Which sides of the document are present in the scanned photos
 */
public enum DocumentPage {
    FRONT(0),
    BACK(1);

    private static Map map = new HashMap<>();

    static {
        for (DocumentPage pageEnum : DocumentPage.values()) {
            map.put(pageEnum.value, pageEnum);
        }
    }

    private int value;

    DocumentPage(int value) {
        this.value = value;
    }

    /**
     * Returns null for any number other than 0 or 1, unlike the inherited valueOf(String), which
     * throws.
     */
    public static DocumentPage valueOf(int pageNumber) {
        return (DocumentPage) map.get(pageNumber);
    }

    public int getValue() {
        return this.value;
    }
}
