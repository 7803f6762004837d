/*
 * Stand-in for the native library "jenidcore", which can't be had: shared helpers.
 * Pixels of an android.graphics.Bitmap are read through the Bitmap's own Java methods
 * (getWidth, getHeight, getPixels), since AndroidBitmap_* is not there on the host; results
 * go into the static fields of the Java classes the callers read. NV21 is turned into ARGB
 * with the usual BT.601 formulas; Otsu's threshold splits grey values into dark and bright;
 * jc_largest_region finds the largest 4-connected region of grid cells above a threshold.
 */
#include <stdlib.h>
#include <time.h>

#include "jenidcore.h"

int *jc_bitmap_pixels(JNIEnv *env, jobject bitmap, int *width, int *height)
{
    jclass cls = (*env)->GetObjectClass(env, bitmap);
    jmethodID getWidth = (*env)->GetMethodID(env, cls, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, cls, "getHeight", "()I");
    jmethodID getPixels = (*env)->GetMethodID(env, cls, "getPixels", "([IIIIIII)V");
    int w, h;
    jintArray array;
    int *pixels;

    w = (*env)->CallIntMethod(env, bitmap, getWidth);
    if ((*env)->ExceptionCheck(env))
        return NULL;
    h = (*env)->CallIntMethod(env, bitmap, getHeight);
    if ((*env)->ExceptionCheck(env) || w <= 0 || h <= 0)
        return NULL;
    array = (*env)->NewIntArray(env, w * h);
    if (array == NULL)
        return NULL;
    (*env)->CallVoidMethod(env, bitmap, getPixels, array, 0, w, 0, 0, w, h);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->DeleteLocalRef(env, array);
        return NULL;
    }
    pixels = malloc(sizeof(int) * (size_t) (w * h));
    (*env)->GetIntArrayRegion(env, array, 0, w * h, (jint *) pixels);
    (*env)->DeleteLocalRef(env, array);
    (*env)->DeleteLocalRef(env, cls);
    *width = w;
    *height = h;
    return pixels;
}

void jc_argb_to_luma(const int *argb, int n, uint8_t *luma)
{
    for (int i = 0; i < n; i++) {
        unsigned int p = (unsigned int) argb[i];
        int r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
        luma[i] = (uint8_t) ((299 * r + 587 * g + 114 * b) / 1000);
    }
}

uint8_t *jc_bitmap_luma(JNIEnv *env, jobject bitmap, int **argb, int *width, int *height)
{
    uint8_t *grey;

    *argb = jc_bitmap_pixels(env, bitmap, width, height);
    if (*argb == NULL)
        return NULL;
    grey = malloc((size_t) (*width * *height));
    jc_argb_to_luma(*argb, *width * *height, grey);
    return grey;
}

static int clamp255(int v)
{
    return v < 0 ? 0 : (v > 255 ? 255 : v);
}

void jc_nv21_to_argb(const uint8_t *nv21, int width, int height, int *argb)
{
    const uint8_t *vu = nv21 + width * height;

    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            int Y = nv21[y * width + x];
            int i = (y / 2) * width + (x & ~1);
            int V = vu[i] - 128;
            int U = vu[i + 1] - 128;
            int c = Y - 16 < 0 ? 0 : Y - 16;
            int r = clamp255((298 * c + 409 * V + 128) >> 8);
            int g = clamp255((298 * c - 100 * U - 208 * V + 128) >> 8);
            int b = clamp255((298 * c + 516 * U + 128) >> 8);
            argb[y * width + x] = (int) (0xff000000u | (unsigned int) (r << 16) | (unsigned int) (g << 8) | (unsigned int) b);
        }
    }
}

int jc_otsu(const uint8_t *values, int n)
{
    double hist[256] = {0};
    double sum = 0, sumB = 0, wB = 0, best = -1;
    int threshold = 127;

    for (int i = 0; i < n; i++)
        hist[values[i]]++;
    for (int t = 0; t < 256; t++)
        sum += t * hist[t];
    for (int t = 0; t < 256; t++) {
        double wF, between;
        wB += hist[t];
        if (wB == 0)
            continue;
        wF = n - wB;
        if (wF == 0)
            break;
        sumB += t * hist[t];
        between = wB * wF * (sumB / wB - (sum - sumB) / wF) * (sumB / wB - (sum - sumB) / wF);
        if (between > best) {
            best = between;
            threshold = t;
        }
    }
    return threshold;
}

void jc_class_means(const uint8_t *values, int n, int threshold, double *dark, double *bright)
{
    double sd = 0, sb = 0;
    int nd = 0, nb = 0;

    for (int i = 0; i < n; i++) {
        if (values[i] > threshold) {
            sb += values[i];
            nb++;
        } else {
            sd += values[i];
            nd++;
        }
    }
    *dark = nd ? sd / nd : 0;
    *bright = nb ? sb / nb : 0;
}

int *jc_largest_region(const uint8_t *cells, int gw, int gh, int t, int *bestLabel, int *bestArea)
{
    int n = gw * gh;
    int *label = calloc((size_t) n, sizeof(int));
    int *stack = malloc(sizeof(int) * (size_t) n);

    *bestLabel = 0;
    *bestArea = 0;
    for (int i = 0, next = 1; i < n; i++) {
        int top = 0, area = 0;
        if (cells[i] <= t || label[i])
            continue;
        label[i] = next;
        stack[top++] = i;
        while (top > 0) {
            int p = stack[--top], px = p % gw, py = p / gw;
            int nb[4] = { px > 0 ? p - 1 : -1, px < gw - 1 ? p + 1 : -1, py > 0 ? p - gw : -1, py < gh - 1 ? p + gw : -1 };
            area++;
            for (int k = 0; k < 4; k++) {
                if (nb[k] >= 0 && !label[nb[k]] && cells[nb[k]] > t) {
                    label[nb[k]] = next;
                    stack[top++] = nb[k];
                }
            }
        }
        if (area > *bestArea) {
            *bestArea = area;
            *bestLabel = next;
        }
        next++;
    }
    free(stack);
    return label;
}

void jc_set_int(JNIEnv *env, jclass cls, const char *name, int value)
{
    (*env)->SetStaticIntField(env, cls, (*env)->GetStaticFieldID(env, cls, name, "I"), value);
}

void jc_set_double(JNIEnv *env, jclass cls, const char *name, double value)
{
    (*env)->SetStaticDoubleField(env, cls, (*env)->GetStaticFieldID(env, cls, name, "D"), value);
}

void jc_set_boolean(JNIEnv *env, jclass cls, const char *name, int value)
{
    (*env)->SetStaticBooleanField(env, cls, (*env)->GetStaticFieldID(env, cls, name, "Z"), value ? JNI_TRUE : JNI_FALSE);
}

void jc_set_int_array(JNIEnv *env, jclass cls, const char *name, const int *data, int n)
{
    jfieldID field = (*env)->GetStaticFieldID(env, cls, name, "[I");
    jintArray array = NULL;

    if (data != NULL) {
        array = (*env)->NewIntArray(env, n);
        if (array == NULL)
            return;
        (*env)->SetIntArrayRegion(env, array, 0, n, (const jint *) data);
    }
    (*env)->SetStaticObjectField(env, cls, field, array);
    if (array != NULL)
        (*env)->DeleteLocalRef(env, array);
}

double jc_now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}
