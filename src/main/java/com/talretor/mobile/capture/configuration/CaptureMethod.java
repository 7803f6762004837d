package com.talretor.mobile.capture.configuration;

/**
 * How to capture documents
 */
public enum CaptureMethod {
    /**
     * Each constant decides which sides are captured; FRONT_BACK captures both.
     */
    FRONT_ONLY,
    BACK_ONLY,
    FRONT_BACK
}
