/*
 * An empty class that declares no fields, constructors or methods.
 */
package com.talretor.mobile.capture.view;

public class CircleView {
}
