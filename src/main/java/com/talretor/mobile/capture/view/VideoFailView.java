/*
 * Declares the VideoFailView class, which has no fields or methods.
 */
package com.talretor.mobile.capture.view;

public class VideoFailView {
}
