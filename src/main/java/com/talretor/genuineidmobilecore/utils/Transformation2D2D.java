/*
 * Maps 2D points between coordinate spaces using plain arithmetic. map applies a four-value
 * parameter array [a, b, c, d] as x' = a*x + b*y + c and y' = b*x - a*y + d. initialize2DMapping
 * solves a 4x4 linear system for such an array. The mapSimple family turns a point by a quarter
 * turn and rescales it between an old size and a new size, one axis at a time or both at once. No
 * state is shared apart from the log tag.
 */
package com.talretor.genuineidmobilecore.utils;

import android.util.Log;

import org.apache.commons.math3.linear.MatrixUtils;
import org.apache.commons.math3.linear.RealMatrix;

public class Transformation2D2D {
    private static final String TAG = "Transformation2D2D";

    public Transformation2D2D() {
    }

    /**
     * returns the cordinates with map function of x and y based on the two cartesian space and and transformation matrix
     */
    public double[] map(double[] point, double[] mat){
        Log.d(TAG, point[0]+" - "+point[1]);
        double[] calculatedValue = new double[2];
        // A point whose length is not 2 leaves the result at {0, 0}.
        if (point.length == 2){
            calculatedValue[0] = (mat[0]*point[0] + mat[1]*point[1] + mat[2]);
            // The y row reuses a and b with swapped roles and a negated a, so only four parameters
            // define the whole mapping.
            calculatedValue[1] = (mat[1]*point[0] + mat[0]*-1*point[1] + mat[3]);
        }
        Log.d(TAG, calculatedValue[0]+" -- "+calculatedValue[1]);
        return calculatedValue;
    }

    /**
     * Computes x' = (yOld - y) * xNew / yOld and y' = x * yNew / xOld. For example, (10, 20) with
     * old 100x200 and new 400x300 gives x' = 180 * 2 = 360 and y' = 10 * 3 = 30.
     */
    public Double[] mapSimple(Double[] oldValue, int xOld, int yOld, int xNew, int yNew){
        Double[] newValue = new Double[2];
        if (oldValue.length == 2){
            newValue[0] = yOld - oldValue[1];
            newValue[1] = oldValue[0];
            newValue[0] *= (xNew/(double)yOld);
            newValue[1] *= (yNew/(double)xOld);
        }
        return newValue;
    }

    public Double mapSimpleXGetY(Double xNew, int xOld, int yOld, int xPreview, int yPreview){
        return xNew * (yPreview/(double) xOld);
    }

    public Double mapSimpleXGetYBack(Double y, int xOld, int yOld, int xPreview, int yPreview){
        return y / (yPreview/(double) xOld);
    }

    /**
     * Inverse of mapSimpleYGetXBack. With yOld = 200 and xPreview = 400, an input of 50 gives 150
     * * 2 = 300, and mapSimpleYGetXBack(300) gives (400 - 300) / 2 = 50.
     */
    public Double mapSimpleYGetX(Double yNew, int xOld, int yOld, int xPreview, int yPreview){
        return (yOld - yNew) * (xPreview/(double) yOld);
    }

    public Double mapSimpleYGetXBack(Double x, int xOld, int yOld, int xPreview, int yPreview){
        return (xPreview - x)/(xPreview/(double) yOld);
    }

    /**
     * Uses the same formula and argument roles as mapSimple. Any length other than 2 returns an
     * array of two nulls.
     */
    public Double[] mapSimpleBack(Double[] newValue, int xOld, int yOld, int xNew, int yNew){
        Double[] oldValue = new Double[2];
        if (newValue.length == 2){
            oldValue[0] = yOld - newValue[1];
            oldValue[1] = newValue[0];
            oldValue[0] *= (xNew/(double) yOld);
            oldValue[1] *= (yNew/(double) xOld);
        }
        return oldValue;
    }

    public double[] initialize2DMapping(int orgXLen, int orgYLen){
        double bound = 1000;
        // The rows solve for [a, b, c, d] so that map sends (0, 0) to (-bound, -bound) and
        // (orgXLen, orgYLen) to (bound, bound). If both lengths are zero, rows 3 and 4 repeat rows
        // 1 and 2, the matrix is singular, and inverse throws.
        double[][] tm = new double[][]{{0,0,1,0},{0,0,0,1},{orgXLen, orgYLen,1,0},{-orgYLen, orgXLen,0,1}};
        RealMatrix transMat = MatrixUtils.createRealMatrix(tm);
        RealMatrix inverse = MatrixUtils.inverse(transMat);
        double[] corners = new double[]{-bound, -bound, bound, bound};
        double[] res = inverse.operate(corners);
        for (int i = 0; i < corners.length; i++){
            Log.d(TAG, res[i] + "");
        }
        Log.d(TAG, inverse+"");
        return res;
    }
}
