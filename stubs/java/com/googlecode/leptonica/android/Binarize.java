/*
 * Host replacement of tess-two's leptonica Binarize (com.rmtheis:tess-two, whose native code runs
 * only on Android). otsuAdaptiveThreshold computes Leptonica's pixOtsuAdaptiveThreshold in Java;
 * OCR is handed on to Debian's Tesseract via tess4j (see com.googlecode.tesseract.android.TessBaseAPI).
 * Only the members the project uses are here.
 */
package com.googlecode.leptonica.android;

public class Binarize {

    // tess-two's defaults
    private final static int OTSU_SIZE_X = 32;
    private final static int OTSU_SIZE_Y = 32;
    private final static int OTSU_SMOOTH_X = 2;
    private final static int OTSU_SMOOTH_Y = 2;
    private final static float OTSU_SCORE_FRACTION = 0.1f;

    public static Pix otsuAdaptiveThreshold(Pix pixs) {
        return otsuAdaptiveThreshold(pixs, OTSU_SIZE_X, OTSU_SIZE_Y, OTSU_SMOOTH_X, OTSU_SMOOTH_Y,
                OTSU_SCORE_FRACTION);
    }

    /**
     * Binarizes an 8-bit Pix tile by tile as Leptonica does: the image is cut into
     * max(1, w / sizeX) x max(1, h / sizeY) tiles (the last column and row take the remainder),
     * each tile gets an Otsu threshold (modified by scoreFraction, see splitThreshold), the
     * thresholds are smoothed with a (2 * smoothX + 1) x (2 * smoothY + 1) mean filter, and each
     * pixel darker than its tile's threshold becomes 1 (black) in the returned 1-bit Pix.
     */
    public static Pix otsuAdaptiveThreshold(Pix pixs, int sizeX, int sizeY, int smoothX, int smoothY,
            float scoreFraction) {
        if (pixs.depth != 8) {
            throw new IllegalArgumentException("Source pix depth must be 8bpp");
        }
        int w = pixs.width;
        int h = pixs.height;
        int nx = Math.max(1, w / sizeX);
        int ny = Math.max(1, h / sizeY);
        smoothX = Math.min(smoothX, (nx - 1) / 2);
        smoothY = Math.min(smoothY, (ny - 1) / 2);
        int tileW = w / nx;
        int tileH = h / ny;

        int[][] thresh = new int[ny][nx];
        for (int i = 0; i < ny; i++) {
            for (int j = 0; j < nx; j++) {
                int[] histogram = new int[256];
                for (int y = i * tileH; y < (i == ny - 1 ? h : (i + 1) * tileH); y++) {
                    for (int x = j * tileW; x < (j == nx - 1 ? w : (j + 1) * tileW); x++) {
                        histogram[pixs.data[y * w + x]]++;
                    }
                }
                thresh[i][j] = splitThreshold(histogram, scoreFraction);
            }
        }

        int[] data = new int[w * h];
        for (int i = 0; i < ny; i++) {
            for (int j = 0; j < nx; j++) {
                // mean of the tile thresholds in the window, clipped to the tile grid
                int sum = 0;
                int count = 0;
                for (int ii = Math.max(0, i - smoothY); ii <= Math.min(ny - 1, i + smoothY); ii++) {
                    for (int jj = Math.max(0, j - smoothX); jj <= Math.min(nx - 1, j + smoothX); jj++) {
                        sum += thresh[ii][jj];
                        count++;
                    }
                }
                int t = (int) ((float) sum / count + 0.5f);
                for (int y = i * tileH; y < (i == ny - 1 ? h : (i + 1) * tileH); y++) {
                    for (int x = j * tileW; x < (j == nx - 1 ? w : (j + 1) * tileW); x++) {
                        data[y * w + x] = pixs.data[y * w + x] < t ? 1 : 0;
                    }
                }
            }
        }
        return new Pix(data, w, h, 1);
    }

    /**
     * Leptonica's numaSplitDistribution: for each split i (dark class 0..i, light class i+1..255)
     * the Otsu score n1 * n2 * (mean2 - mean1)^2; among the splits scoring at least
     * (1 - scoreFraction) of the best one, those at the histogram's lowest count (the valley) are
     * taken and the middle one is returned as the threshold: values below it are dark.
     */
    private static int splitThreshold(int[] histogram, float scoreFraction) {
        int n = histogram.length;
        double total = 0;
        double weighted = 0;
        for (int i = 0; i < n; i++) {
            total += histogram[i];
            weighted += (double) i * histogram[i];
        }
        double[] score = new double[n];
        double maxScore = 0;
        int maxIndex = 0;
        double num1 = 0;
        double sum1 = 0;
        for (int i = 0; i < n; i++) {
            num1 += histogram[i];
            sum1 += (double) i * histogram[i];
            double num2 = total - num1;
            if (num1 > 0 && num2 > 0) {
                double mean1 = sum1 / num1;
                double mean2 = (weighted - sum1) / num2;
                score[i] = num1 * num2 * (mean2 - mean1) * (mean2 - mean1) / (total * total);
            }
            if (score[i] > maxScore) {
                maxScore = score[i];
                maxIndex = i;
            }
        }
        double minScore = (1 - scoreFraction) * maxScore;
        int lo = maxIndex;
        while (lo > 0 && score[lo - 1] >= minScore) {
            lo--;
        }
        int hi = maxIndex;
        while (hi < n - 1 && score[hi + 1] >= minScore) {
            hi++;
        }
        int minCount = Integer.MAX_VALUE;
        for (int i = lo; i <= hi; i++) {
            minCount = Math.min(minCount, histogram[i]);
        }
        int first = -1;
        int last = -1;
        for (int i = lo; i <= hi; i++) {
            if (histogram[i] == minCount) {
                if (first == -1) {
                    first = i;
                }
                last = i;
            }
        }
        return (first + last) / 2;
    }
}
