package com.talretor.mobile.capture.configuration;

import java.util.HashMap;
import java.util.Map;

/**
 * Supported document types in SDK
 */
public enum DocumentType {
    /**
     * Document of the size TD1
     */
    TD1(0),
    /**
     * Document of the size TD2
     */
    TD2(1),
    /**
     * Document of the size TD3
     */
    TD3(2),

    /**
     * The document type is not known
     */
    UNKNOWN(5);

    /**
     * Keys must stay unique: a repeated value would make the later constant replace the earlier
     * one.
     */
    private static Map map = new HashMap<>();

    static {
        for (DocumentType typeEnum : DocumentType.values()) {
            map.put(typeEnum.value, typeEnum);
        }
    }

    private int value;

    DocumentType(int value) {
        this.value = value;
    }

    /**
     * Returns null for numbers without a constant, such as 3 or 4. UNKNOWN is 5 and is never
     * returned as a fallback.
     */
    public static DocumentType valueOf(int typeValue) {
        return (DocumentType) map.get(typeValue);
    }

    public int getValue() {
        return this.value;
    }
}
