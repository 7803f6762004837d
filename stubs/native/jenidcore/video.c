/*
 * Stand-in for the native library "jenidcore", which can't be had: the natives of
 * com.talretor.mobile.capture.nativecode.Video, as the video step (VideoFragment) calls them.
 * Everything is computed from the pixels given. Its one result field is the static boolean
 * featuresInsideFrame.
 *
 * Rules:
 * - Feature points are strong-gradient pixels: in each square cell (1/40 of the longer side, at
 *   least 8 pixels) the pixel with the largest Sobel magnitude |gx| + |gy| of the luma, if that is
 *   at least 100; the strongest 400 of the image, the strongest first.
 * - findFeatures(bmp, capture_video): the points of bmp; featuresInsideFrame and the result are
 *   true when there are at least 20.
 * - initTracker(bmp), initTrackerWithCrop(bmp, ...): bmp and its points become the reference (the
 *   crop parameters are not used: the whole bitmap is the reference). createTracker drops it.
 * - matchDocument(bmp, x, y, w, h, resetInitial, imgCount): tracking is the points' shift between
 *   the reference and bmp: each reference point is searched for within a radius of 1/20 of the
 *   shorter side (least sum of absolute differences of its 9x9 patch, at most 20 per pixel).
 *   featuresInsideFrame = at least 20 points tracked and at least 60 % of them, at their new
 *   place, inside the rectangle x, y, w, h. Without a reference, or with resetInitial != 0, bmp
 *   becomes the reference afterwards. imgCount is not used.
 * - extractFeatures(cropBmp, extract_image, nFeatures): up to nFeatures points of cropBmp;
 *   featuresInsideFrame = at least min(20, nFeatures) of them.
 * - init resets everything.
 */
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#include "jenidcore.h"

#define MIN_FEATURES 20
#define MAX_FEATURES 400
#define PATCH        4     /* 9x9 patches */

typedef struct {
    int x, y, strength;
} Point;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static uint8_t *ref_grey = NULL;
static int      ref_w = 0, ref_h = 0;
static Point    ref_points[MAX_FEATURES];
static int      ref_count = 0;

static int cmp_strength(const void *a, const void *b)
{
    return ((const Point *) b)->strength - ((const Point *) a)->strength;
}

static int features(const uint8_t *g, int w, int h, Point *out, int max)
{
    int cell = (w > h ? w : h) / 40, count = 0;
    Point *all;

    if (cell < 8)
        cell = 8;
    /* every cell's point first, so that the strongest of the whole image are kept */
    all = malloc(sizeof(Point) * (size_t) ((w / cell + 1) * (h / cell + 1)));
    if (all == NULL)
        return 0;
    for (int cy = PATCH + 1; cy < h - PATCH - 1; cy += cell) {
        for (int cx = PATCH + 1; cx < w - PATCH - 1; cx += cell) {
            Point best = {0, 0, 0};
            for (int y = cy; y < cy + cell && y < h - PATCH - 1; y++)
                for (int x = cx; x < cx + cell && x < w - PATCH - 1; x++) {
                    const uint8_t *p = g + y * w + x;
                    int gx = (p[-w + 1] + 2 * p[1] + p[w + 1]) - (p[-w - 1] + 2 * p[-1] + p[w - 1]);
                    int gy = (p[w - 1] + 2 * p[w] + p[w + 1]) - (p[-w - 1] + 2 * p[-w] + p[-w + 1]);
                    int m = abs(gx) + abs(gy);
                    if (m > best.strength) {
                        best.x = x;
                        best.y = y;
                        best.strength = m;
                    }
                }
            if (best.strength >= 100)
                all[count++] = best;
        }
    }
    qsort(all, (size_t) count, sizeof(Point), cmp_strength);
    if (max > MAX_FEATURES)
        max = MAX_FEATURES;
    if (max < 0)
        max = 0;
    if (count > max)
        count = max;
    memcpy(out, all, sizeof(Point) * (size_t) count);
    free(all);
    return count;
}

static uint8_t *bitmap_grey(JNIEnv *env, jobject bmp, int *w, int *h)
{
    int *argb = jc_bitmap_pixels(env, bmp, w, h);
    uint8_t *grey;

    if (argb == NULL)
        return NULL;
    grey = malloc((size_t) (*w * *h > 0 ? *w * *h : 1));
    jc_argb_to_luma(argb, *w * *h, grey);
    free(argb);
    return grey;
}

/* takes over grey; call with the lock held */
static void set_reference(uint8_t *grey, int w, int h)
{
    free(ref_grey);
    ref_grey = grey;
    ref_w = w;
    ref_h = h;
    ref_count = grey ? features(grey, w, h, ref_points, MAX_FEATURES) : 0;
}

static void set_inside(JNIEnv *env, jobject thiz, int inside)
{
    jc_set_boolean(env, (*env)->GetObjectClass(env, thiz), "featuresInsideFrame", inside);
}

JNIEXPORT void JNICALL
Java_com_talretor_mobile_capture_nativecode_Video_init(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    set_reference(NULL, 0, 0);
    pthread_mutex_unlock(&lock);
    set_inside(env, thiz, 0);
}

JNIEXPORT jboolean JNICALL
Java_com_talretor_mobile_capture_nativecode_Video_findFeatures(JNIEnv *env, jobject thiz, jobject bmp, jint capture_video)
{
    static Point points[MAX_FEATURES];
    int w, h, count = 0;
    uint8_t *grey = bitmap_grey(env, bmp, &w, &h);

    if (grey != NULL) {
        pthread_mutex_lock(&lock);
        count = features(grey, w, h, points, MAX_FEATURES);
        pthread_mutex_unlock(&lock);
        free(grey);
    }
    set_inside(env, thiz, count >= MIN_FEATURES);
    return count >= MIN_FEATURES ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_talretor_mobile_capture_nativecode_Video_initTracker(JNIEnv *env, jobject thiz, jobject bmp)
{
    int w, h;
    uint8_t *grey = bitmap_grey(env, bmp, &w, &h);

    pthread_mutex_lock(&lock);
    set_reference(grey, w, h);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_talretor_mobile_capture_nativecode_Video_createTracker(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    set_reference(NULL, 0, 0);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_talretor_mobile_capture_nativecode_Video_initTrackerWithCrop(JNIEnv *env, jobject thiz, jobject bmp,
        jdouble ratio, jint width, jint height, jint capture_video, jint startfrinz, jint endfrinz, jint matchTrackImage)
{
    Java_com_talretor_mobile_capture_nativecode_Video_initTracker(env, thiz, bmp);
}

JNIEXPORT void JNICALL
Java_com_talretor_mobile_capture_nativecode_Video_matchDocument(JNIEnv *env, jobject thiz, jobject bmp,
        jint x, jint y, jint w, jint h, jint resetInitial, jint imgCount)
{
    int gw, gh, tracked = 0, inside = 0;
    uint8_t *grey = bitmap_grey(env, bmp, &gw, &gh);

    if (grey == NULL)
        return;
    pthread_mutex_lock(&lock);
    if (ref_grey != NULL) {
        int radius = (gw < gh ? gw : gh) / 20;
        if (radius < 8)
            radius = 8;
        for (int i = 0; i < ref_count; i++) {
            const Point *p = &ref_points[i];
            int bestSad = 20 * (2 * PATCH + 1) * (2 * PATCH + 1) + 1, bx = 0, by = 0;
            for (int dy = -radius; dy <= radius; dy++)
                for (int dx = -radius; dx <= radius; dx++) {
                    int nx = p->x + dx, ny = p->y + dy, sad = 0;
                    if (nx < PATCH || ny < PATCH || nx >= gw - PATCH || ny >= gh - PATCH)
                        continue;
                    for (int py = -PATCH; py <= PATCH && sad < bestSad; py++)
                        for (int px = -PATCH; px <= PATCH; px++)
                            sad += abs(ref_grey[(p->y + py) * ref_w + p->x + px] - grey[(ny + py) * gw + nx + px]);
                    if (sad < bestSad) {
                        bestSad = sad;
                        bx = nx;
                        by = ny;
                    }
                }
            if (bestSad <= 20 * (2 * PATCH + 1) * (2 * PATCH + 1)) {
                tracked++;
                if (bx >= x && bx < x + w && by >= y && by < y + h)
                    inside++;
            }
        }
    }
    if (ref_grey == NULL || resetInitial != 0)
        set_reference(grey, gw, gh);
    else
        free(grey);
    pthread_mutex_unlock(&lock);
    set_inside(env, thiz, tracked >= MIN_FEATURES && inside * 10 >= tracked * 6);
}

JNIEXPORT void JNICALL
Java_com_talretor_mobile_capture_nativecode_Video_extractFeatures(JNIEnv *env, jobject thiz, jobject cropBmp,
        jint extract_image, jint nFeatures)
{
    static Point points[MAX_FEATURES];
    int w, h, count = 0;
    uint8_t *grey = bitmap_grey(env, cropBmp, &w, &h);

    if (grey != NULL) {
        pthread_mutex_lock(&lock);
        count = features(grey, w, h, points, nFeatures);
        pthread_mutex_unlock(&lock);
        free(grey);
    }
    set_inside(env, thiz, count >= (nFeatures < MIN_FEATURES ? nFeatures : MIN_FEATURES) && count > 0);
}
