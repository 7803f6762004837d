/*
 * Stand-in for the native library "genuineidapimrzlib", which can't be had: the natives of
 * com.talretor.genuineidmobilemrz.mrzreader.MRZReader. The real library is a licensed MRZ engine;
 * this stand-in has no engine and no licence, so its licence check ALWAYS refuses:
 * - getExpirationDate() returns a fixed date already past ("2020-01-01", yyyy-MM-dd), so
 *   MRZReader.initReader and processFrame answer MRZLICEXPIRED;
 * - initMRZReader(licPath, config, baseDir) returns 0 (1 would be success) for any arguments;
 * - process(nv21, width, height) returns false and reads nothing.
 * No key, setting, file or date makes it pass.
 */
#include <jni.h>

JNIEXPORT jint JNICALL
Java_com_talretor_genuineidmobilemrz_mrzreader_MRZReader_initMRZReader(JNIEnv *env, jobject thiz,
        jstring path, jstring mrzConfigFile, jstring baseDir)
{
    return 0;
}

JNIEXPORT jstring JNICALL
Java_com_talretor_genuineidmobilemrz_mrzreader_MRZReader_getExpirationDate(JNIEnv *env, jobject thiz)
{
    return (*env)->NewStringUTF(env, "2020-01-01");
}

JNIEXPORT jboolean JNICALL
Java_com_talretor_genuineidmobilemrz_mrzreader_MRZReader_process(JNIEnv *env, jobject thiz,
        jbyteArray nv21, jint width, jint height)
{
    return JNI_FALSE;
}
