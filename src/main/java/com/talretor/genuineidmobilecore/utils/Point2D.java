package com.talretor.genuineidmobilecore.utils;

/**
 * A point in 2D, in float coordinates. A new point without coordinates lies at (0, 0).
 */
public class Point2D {
    private float _x = 0;
    private float _y = 0;

    public Point2D() {
    }

    public Point2D(float x, float y) {
        _x = x;
        _y = y;
    }

    public float x() {
        return _x;
    }

    public float y() {
        return _y;
    }

    public void y(float y) {
        _y = y;
    }
}
