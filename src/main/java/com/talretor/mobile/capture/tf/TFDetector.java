/*
 * Loads a TensorFlow Lite classifier from a memory-mapped model file and classifies bitmaps with
 * it. The constructor maps the model and builds an Interpreter, but it logs failures rather than
 * throwing them, so tflite can stay null. It also starts a HandlerThread, which stop() ends. run()
 * scales the bitmap to the model's input size, getByteBuffer turns it into standardized grayscale
 * floats, and the interpreter fills a 1 x nClasses score array. run() returns the highest-scoring
 * index, or -1 when no score is positive or the model did not load. With the ISO flag set,
 * anything other than a confident class 1 becomes 0.
 */
package com.talretor.mobile.capture.tf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

import org.tensorflow.lite.Interpreter;
import org.tensorflow.lite.gpu.GpuDelegate;

public class TFDetector {

    public static final double INPUT_SCALAR = 1.6;

    private GpuDelegate delegate;
    private static String TAG = "TFDetector";
    private boolean _iso = false;
    private int widthDNN = 64;
    private int widthInput;
    private int heightInput;
    private HandlerThread thread;


    private Bitmap _bitmap;
    final int OUTPUT_THRESH = 253;

    private final boolean GPU_ON = false;
    private Interpreter tflite;

    public TFDetector(String _model, Context context){
        Log.i("TFLite", "Load TENSORFLOW model: " + _model);
        // currentThreadTimeMillis counts CPU time of this thread only, so the logged load time
        // leaves out time spent blocked, for example on file I/O.
        long l_startime = SystemClock.currentThreadTimeMillis();
        try{
            Interpreter.Options options = new Interpreter.Options();

            // A missing file or an invalid model throws here. The exception is logged below,
            // tflite stays null, and every later run() call returns -1.
            tflite  = new Interpreter(loadModelFile(_model,context), options);

        }catch(Exception e){
            Log.e("TFLite",  e.getLocalizedMessage());;
        }

        Log.i("TFLite", "starting TFDetectorThread");
        thread = new HandlerThread("TF Lite");
        thread.start();

        long l_endtime = SystemClock.currentThreadTimeMillis();
        Log.i("TFLite", "load model time: " + Math.round(l_endtime - l_startime) + " ms");
    }



    /**
     * The bitmap is scaled to modelWidth x modelHeight, the model's input size. The
     * output shape is 1 x nClasses, which must match the model's output tensor. nClasses must be
     * at least 2, because the score of class 1 is read below.
     */
    public int run(Bitmap bitmap, int bitmapWidth, int bitmapHeight, int modelWidth, int modelHeight, int nClasses, Context context, boolean has_iso){

        // These fields keep the inputs of the latest call, so two calls on one instance at the
        // same time overwrite each other's values.
        _bitmap = bitmap;
        widthInput = bitmapWidth;
        heightInput = bitmapHeight;
        _iso = has_iso;

        long l_startTime = SystemClock.currentThreadTimeMillis();
        // The buffer holds modelWidth*modelHeight floats of one channel, so the model's input
        // tensor must take exactly that many values.
        ByteBuffer imageBuf = getByteBuffer(Bitmap.createScaledBitmap(_bitmap, modelWidth, modelHeight, false));
        long l_endTime = SystemClock.currentThreadTimeMillis();

        int nObjects = 1;
        // The interpreter writes into output in place, so its shape must match the model's output
        // tensor exactly.
        int[] shape = {nObjects, nClasses};

        //need to make output scalable
        float[][] output = (float[][]) Array.newInstance(float.class, shape);
        l_startTime = SystemClock.currentThreadTimeMillis();
        int resultType = -1;

        if(tflite != null) {
            tflite.run(imageBuf, output);
            float resultScore = 0;
            float testSum = 0;
            // The strict > keeps the first index when scores tie. A score of 0 or below is never
            // selected, so an all-non-positive output leaves resultType at -1.
            for (int i = 0; i < output[0].length; ++i) {
                if (output[0][i] > resultScore) {
                    resultType = i;
                    resultScore = output[0][i];
                }
                testSum += output[0][i];
            }
            // The scores are expected to sum to about 1, as probabilities do. A sum outside 0.99
            // to 1.01, or no winner, is only logged, and the result is returned as it is.
            if (resultType == -1 || testSum < 0.99 || testSum > 1.01){
                Log.e("TFLite", "determine class did not work!:" + String.valueOf(resultType));
            }

            l_endTime = SystemClock.currentThreadTimeMillis();
            // For example, scores [0.35, 0.65] return 1 normally but 0 with has_iso, because 0.65
            // is not above 0.7. Scores [0.2, 0.8] return 1 either way.
            if (_iso && (resultType != 1 || !(output[0][1] > .7))){
                Log.i(TAG, "TENSORFLOW CLASSIFICATION RESULT for ISO is too low:");
                resultType = 0;
            }

            Log.i(TAG, "TENSORFLOW CLASSIFICATION RESULT: " + resultType + "; resultScore = " + output[0][1]);

        }else {
            Log.e("TFLite", "Tensorflow not initialized");
        }
        return resultType;
    }

    /** Memory-map the model file from the app's files/Models directory. */
    private static MappedByteBuffer loadModelFile(String _model, Context context) throws IOException {
        Log.d(TAG,"-> " + context.getPackageName());
        // The model must already be present under Models in the app's files directory.
        String filename = context.getFilesDir() + "/Models/" + _model;

        File f = new File(filename);
        // The mapping stays valid after the stream is closed.
        try (FileInputStream inputStream = new FileInputStream(f)) {
            FileChannel fileChannel = inputStream.getChannel();
            return fileChannel.map(
                    FileChannel.MapMode.READ_ONLY, 0, fileChannel.size());
        }
    }

    /**
     * quitSafely lets messages that are already due run before the thread's looper ends.
     */
    void stop(){
        thread.quitSafely();
    }

    /**
     * The data holds a luma plane of width*height bytes, then a half-height plane of interleaved
     * chroma pairs with Cb at the even column and Cr after it. So the data must hold at least
     * width*height*3/2 bytes for an even height.
     */
    private Bitmap convertDataToBitmap(byte[] data, int width, int height){

        int [] rgb = new int[width*height+1];

        for (int y = 0; y < height; y++){
            for (int x = 0; x < width; x++) {
                int Y = (data[y * width + x] & 0x00FF); //Decoding YUV color model.
                // Each chroma pair covers a 2x2 block of pixels. For example, pixel (5, 3) reads
                // its pair from row 1, columns 4 and 5, of the chroma plane.
                int heightCbCr = (y >> 1);
                int widthCbCr = (x & ~1);
                int CbCr = width * height;
                int Cb = (data[CbCr + heightCbCr * width + widthCbCr] & 0x00FF);
                int Cr = (data[CbCr + heightCbCr * width + widthCbCr + 1] & 0x00FF);
                // Luma is floored at 16 before scaling. Each channel is then clamped to 0..255
                // below, and the pixel is written opaque with ARGB packing.
                float result1 = 1.164f * ((float) Math.max(Y, 16) - 16);
                float result2 = 1.596f * ((float) Cr - 128);
                float result3 = 2.018f * ((float) Cb - 128);
                float result4 = 0.813f * ((float) Cr - 128);
                float result5 = 0.391f * ((float) Cb - 128);
                int r = Math.round(result1 + result2);
                int g = Math.round(result1 - result4 - result5);
                int b = Math.round(result1 + result3);
                r = r < 0 ? 0 : Math.min(r, 0x00FF);
                g = g < 0 ? 0 : Math.min(g, 0x00FF);
                b = b < 0 ? 0 : Math.min(b, 0x00FF);
                rgb[y*width+x] = 0xFF000000 + (r << 16) + (g << 8) + b;
            }
        }
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.setPixels(rgb, 0, width, 0, 0, width, height);
        return bmp;
    }

    private ByteBuffer getByteBuffer(Bitmap bmp) {


        int imgLength = bmp.getWidth();
        int imgHeight = bmp.getHeight();
        // Float.SIZE / Byte.SIZE is 4 bytes per value, so a 64x64 input needs 64*64*4 = 16384
        // bytes.
        int numByteInt = Float.SIZE / Byte.SIZE;
        int numByteChannel = 1;  // one grayscale channel
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(numByteChannel * numByteInt * imgLength * imgHeight);
        // The interpreter reads floats in the device's native byte order, so putFloat must write
        // in that order.
        byteBuffer.order(ByteOrder.nativeOrder());
        int[] pixels = new int[imgHeight*imgLength];


        bmp.getPixels(pixels, 0, bmp.getWidth(), 0, 0,
                bmp.getWidth(), bmp.getHeight());

        // standardize the luminance to zero mean and unit deviation
        double _avg = 0;
        for (int pixelValue : pixels) {
            // Luma is 0.299R + 0.587G + 0.114B. For example, pure red (255, 0, 0) gives 76.245.
            _avg += (Color.red(pixelValue)*0.299 + Color.green(pixelValue)*0.587 + Color.blue(pixelValue)*0.114);
        }
        _avg /= imgLength*imgHeight;

        double _var = 0;
        for (int pixelValue : pixels) {
            _var += (Color.red(pixelValue)*0.299 + Color.green(pixelValue)*0.587 + Color.blue(pixelValue)*0.114 - _avg)
                    * (Color.red(pixelValue)*0.299 + Color.green(pixelValue)*0.587 + Color.blue(pixelValue)*0.114 - _avg);
        }
        // This is the sample deviation (n-1). For a single-colour image it is 0, and each value
        // below becomes 0/0, that is NaN.
        _var /= imgLength*imgHeight-1;
        _var = Math.sqrt(_var);

        for (int pixelValue: pixels) {
            float _val = (float) (Color.red(pixelValue)*0.299 + Color.green(pixelValue)*0.587 + Color.blue(pixelValue)*0.114);
            // Each value is written as its distance from the mean in deviations. For a mean of 100
            // and a deviation of 20, a luma of 140 becomes 2.0.
            _val = (_val - (float) _avg)/(float) _var;
            byteBuffer.putFloat(_val);
        }
        return byteBuffer;
    }

}
