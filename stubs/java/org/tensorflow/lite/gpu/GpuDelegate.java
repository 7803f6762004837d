/*
 * Stand-in for TensorFlow Lite's GpuDelegate (org.tensorflow:tensorflow-lite-gpu runs only on
 * Android). The project names it only as a field type and never creates one.
 */
package org.tensorflow.lite.gpu;

public class GpuDelegate {
}
