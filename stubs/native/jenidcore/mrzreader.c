/*
 * Stand-in for the native library "jenidcore", which can't be had: the natives of
 * com.talretor.mobile.capture.nativecode.MRZReader (its own static fields, apart from DocFinder's).
 * Computed from the pixels given, with the band rule of mrzband.c:
 * - findMrzRaw(nv21, width, height, coi, moi, previewWidth, previewHeight): as its caller
 *   (GenuineIDMRZ2Activity through MRZFindRunnable) uses it, coi/moi are the upper-left and
 *   previewWidth/previewHeight the lower-right corner of the search area in the landscape frame.
 *   That crop is turned by 90 degrees clockwise (so the MRZ text runs horizontally) and searched
 *   for up to three lines; the band goes to mrzImage (ARGB), mrzImageWidth/Height, and its corners
 *   in the turned crop (at least 1) to e_ul_x..e_ll_y; nothing found: null, 0 and 0.
 * - findMrz(bitmap, coi, moi): the bitmap as given, up to three lines; coi/moi are not used.
 */
#include "jenidcore.h"

JNIEXPORT jboolean JNICALL
Java_com_talretor_mobile_capture_nativecode_MRZReader_findMrz(JNIEnv *env, jobject thiz, jobject image, jint coi, jint moi)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    return jc_mrz_bitmap_to_fields(env, cls, image, 3) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_talretor_mobile_capture_nativecode_MRZReader_findMrzRaw(JNIEnv *env, jobject thiz, jbyteArray raster,
        jint width, jint height, jint coi, jint moi, jint previewWidth, jint previewHeight)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    return jc_mrz_raw_to_fields(env, cls, raster, width, height, coi, moi, previewWidth, previewHeight) ? JNI_TRUE : JNI_FALSE;
}
