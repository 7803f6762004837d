/*
 * Represents a segment between two points held in one array, and computes its Euclidean length
 * from the first two entries.
 */
package com.talretor.mobile.capture.helper;

import com.talretor.genuineidmobilecore.utils.Point2D;

/**
 * An edge between two points.
 *
 */
public class Edge2D {
	private Point2D[] _vertices;

	public Edge2D() {
		_vertices = new Point2D[2];

		this.set_vertices(new Point2D[] { new Point2D(), new Point2D() });
	}

	public Edge2D(Point2D point1, Point2D point2) {
		_vertices = new Point2D[2];

		this.set_vertices(new Point2D[] { point1, point2 });
	}

	public Point2D[] get_vertices() {
		return _vertices;
	}

	public void set_vertices(Point2D[] vertices) {
		this._vertices = vertices;
	}

	/**
	 * Reads only indices 0 and 1; for (0,0) and (3,4) it returns sqrt(9 + 16) = 5.
	 */
	public float length() {
		return (float) Math.sqrt(Math.pow(
				get_vertices()[1].x() - get_vertices()[0].x(), 2)
				+ Math.pow(get_vertices()[1].y() - get_vertices()[0].y(), 2));
	}

	@Override
	public String toString() {
		String string = "";
		for (int i = 0; i < this.get_vertices().length; i++) {
			// Each vertex's string form is followed by a space, so the result ends with a trailing
			// space.
			string += this.get_vertices()[i] + " ";
		}
		return string;
	}
	
}
