/*
 * Stand-in for TensorFlow Lite's Interpreter (org.tensorflow:tensorflow-lite runs only on Android,
 * and the project's models are missing). It runs no network. It tells the model by the name that
 * the model file holds (each placeholder model file names its own file, e.g. "blinkDNN.tflite")
 * and computes every class score from the input tensor by the plain rule of that model below.
 * No answer is canned.
 *
 * Input: S x S floats, the luma standardised to mean 0 and deviation 1, row by row (as
 * TFDetector builds it). A pixel is dark when its value is below -1. Regions are given as
 * fractions of S: rows [top, bottom) x columns [left, right).
 *
 * - MRZ model ("MRZ" in the file; S = 64; classes 0 one-line MRZ, 1 two lines (TD3),
 *   2 three lines (TD1), 3 none): a text row is a row of the lower half whose dark pixels reach
 *   over at least 3/4 of the width in at least 8 separate runs; b is the number of bands of
 *   consecutive text rows. Logits: class c = 0..2: -2 * |b - (c + 1)|; class 3: 0 when b is 0 or
 *   more than 3, else -2. Scores: softmax of the logits.
 * - Eyes (used by iso and blink): e = the smaller of the dark fractions of the left eye region
 *   rows [0.35, 0.5) x cols [0.15, 0.45) and the right eye region rows [0.35, 0.5) x cols
 *   [0.55, 0.85). Open eyes (a dark iris about 0.08 S wide) give about 0.1, closed eyes (a lash
 *   line) less than 0.06.
 * - blink model ("blinkDNN"; S = 64; class 1 eyes open, class 0 eyes closed):
 *   score1 = logistic(60 * (e - 0.07)), score0 = 1 - score1.
 * - iso model ("isoDNN"; S = 128; class 1 frontal face with open eyes, class 0 not):
 *   a = mean |v(x, y) - v(S - 1 - x, y)| over rows [0.2, 0.9) x cols [0.1, 0.9) (left-right
 *   asymmetry: a centred face gives less than 0.1, a face a sixth off centre about 1);
 *   m = min(60 * (e - 0.07), 8 * (0.5 - a)); score1 = logistic(m), score0 = 1 - score1.
 *   (TFDetector takes class 1 only above 0.7, i.e. m above 0.85.)
 * - smile model ("smileDNN"; S = 64; class 1 smile, class 0 no smile): c = the deviation of the
 *   values in the mouth region rows [0.65, 0.9) x cols [0.25, 0.75) (an open smiling mouth, dark
 *   with bright teeth, gives about 1, closed lips about 0.4); score1 = logistic(8 * (c - 0.7)),
 *   score0 = 1 - score1.
 */
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class Interpreter {

    public static class Options {
        public Options() {
        }
    }

    private static final String[] MODELS = {"blinkdnn", "smilednn", "isodnn", "mrz"};
    private static final int[] SIZES = {64, 64, 128, 64};
    private static final int[] CLASSES = {2, 2, 2, 4};

    private final int model;

    /**
     * Reads which model the file names; a file that names none is no model for this stand-in.
     */
    public Interpreter(ByteBuffer byteBuffer, Options options) {
        byte[] bytes = new byte[byteBuffer.capacity()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = byteBuffer.get(i);
        }
        String content = new String(bytes, StandardCharsets.ISO_8859_1).toLowerCase();
        int found = -1;
        for (int i = 0; i < MODELS.length && found == -1; i++) {
            if (content.contains(MODELS[i])) {
                found = i;
            }
        }
        if (found == -1) {
            throw new IllegalArgumentException("The model file names none of blinkDNN, smileDNN, isoDNN, MRZ.");
        }
        model = found;
    }

    /**
     * input: a ByteBuffer of S * S floats in its byte order; output: float[1][classes].
     */
    public void run(Object input, Object output) {
        ByteBuffer buffer = (ByteBuffer) input;
        float[] scores = ((float[][]) output)[0];
        int s = SIZES[model];
        if (buffer.capacity() != s * s * 4 || scores.length != CLASSES[model]) {
            throw new IllegalArgumentException("Input must be " + s + "x" + s + " floats and output float[1]["
                    + CLASSES[model] + "].");
        }
        float[][] v = new float[s][s];
        for (int y = 0; y < s; y++) {
            for (int x = 0; x < s; x++) {
                v[y][x] = buffer.getFloat((y * s + x) * 4);
            }
        }
        switch (MODELS[model]) {
            case "mrz":
                mrz(v, scores);
                break;
            case "blinkdnn":
                setBinary(scores, logistic(60 * (eyes(v) - 0.07)));
                break;
            case "isodnn":
                setBinary(scores, logistic(Math.min(60 * (eyes(v) - 0.07), 8 * (0.5 - asymmetry(v)))));
                break;
            default:
                setBinary(scores, logistic(8 * (deviation(v, 0.65, 0.9, 0.25, 0.75) - 0.7)));
                break;
        }
    }

    private static void mrz(float[][] v, float[] scores) {
        int s = v.length;
        int bands = 0;
        boolean inBand = false;
        for (int y = s / 2; y < s; y++) {
            int first = -1;
            int last = -1;
            int runs = 0;
            for (int x = 0; x < s; x++) {
                if (v[y][x] < -1) {
                    if (first == -1) {
                        first = x;
                    }
                    if (x == 0 || v[y][x - 1] >= -1) {
                        runs++;
                    }
                    last = x;
                }
            }
            boolean textRow = first != -1 && last - first + 1 >= s * 3 / 4 && runs >= 8;
            if (textRow && !inBand) {
                bands++;
            }
            inBand = textRow;
        }
        double[] logits = new double[4];
        for (int c = 0; c < 3; c++) {
            logits[c] = -2 * Math.abs(bands - (c + 1));
        }
        logits[3] = bands == 0 || bands > 3 ? 0 : -2;
        double sum = 0;
        for (double logit : logits) {
            sum += Math.exp(logit);
        }
        for (int c = 0; c < 4; c++) {
            scores[c] = (float) (Math.exp(logits[c]) / sum);
        }
    }

    private static double eyes(float[][] v) {
        return Math.min(darkFraction(v, 0.35, 0.5, 0.15, 0.45), darkFraction(v, 0.35, 0.5, 0.55, 0.85));
    }

    private static double darkFraction(float[][] v, double top, double bottom, double left, double right) {
        int s = v.length;
        int dark = 0;
        int count = 0;
        for (int y = (int) (top * s); y < (int) (bottom * s); y++) {
            for (int x = (int) (left * s); x < (int) (right * s); x++) {
                if (v[y][x] < -1) {
                    dark++;
                }
                count++;
            }
        }
        return (double) dark / count;
    }

    private static double asymmetry(float[][] v) {
        int s = v.length;
        double sum = 0;
        int count = 0;
        for (int y = (int) (0.2 * s); y < (int) (0.9 * s); y++) {
            for (int x = (int) (0.1 * s); x < (int) (0.9 * s); x++) {
                sum += Math.abs(v[y][x] - v[y][s - 1 - x]);
                count++;
            }
        }
        return sum / count;
    }

    private static double deviation(float[][] v, double top, double bottom, double left, double right) {
        int s = v.length;
        double sum = 0;
        double sumSq = 0;
        int count = 0;
        for (int y = (int) (top * s); y < (int) (bottom * s); y++) {
            for (int x = (int) (left * s); x < (int) (right * s); x++) {
                sum += v[y][x];
                sumSq += v[y][x] * v[y][x];
                count++;
            }
        }
        double mean = sum / count;
        return Math.sqrt(Math.max(0, sumSq / count - mean * mean));
    }

    private static double logistic(double m) {
        return 1 / (1 + Math.exp(-m));
    }

    private static void setBinary(float[] scores, double score1) {
        scores[1] = (float) score1;
        scores[0] = (float) (1 - score1);
    }
}
