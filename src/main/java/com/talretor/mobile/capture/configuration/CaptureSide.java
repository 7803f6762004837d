/*
 * Names the two sides of a document: front and back.
 */
package com.talretor.mobile.capture.configuration;

public enum CaptureSide {
    FRONT,
    BACK
}
