/*
 * Stand-in for the native library "jenidcore", which can't be had: helpers shared by its
 * plain C parts (common.c, mrzband.c, docfinder.c, face.c, mrzreader.c, video.c). Everything the
 * library answers is computed from the pixels it is given; nothing is canned.
 */
#ifndef JENIDCORE_H
#define JENIDCORE_H

#include <jni.h>
#include <stdint.h>

/* ARGB pixels of an android.graphics.Bitmap, read through its Java getPixels (malloc'd). */
int *jc_bitmap_pixels(JNIEnv *env, jobject bitmap, int *width, int *height);

/* Luma (0..255) of ARGB pixels. */
void jc_argb_to_luma(const int *argb, int n, uint8_t *luma);

/* Luma of a Bitmap (malloc'd); *argb gets its ARGB pixels (malloc'd). NULL when they can't be read. */
uint8_t *jc_bitmap_luma(JNIEnv *env, jobject bitmap, int **argb, int *width, int *height);

/* ARGB of an NV21 frame (Y plane, then interleaved V/U at half resolution). */
void jc_nv21_to_argb(const uint8_t *nv21, int width, int height, int *argb);

/* Otsu threshold of 8-bit values: values above it form the bright class. */
int jc_otsu(const uint8_t *values, int n);

/* Mean of the values at or below / above the threshold. */
void jc_class_means(const uint8_t *values, int n, int threshold, double *dark, double *bright);

/*
 * Largest 4-connected region of the cells of a gw x gh grid whose value is above t (the first of
 * equal size). Returns each such cell's region number (calloc'd, 0 elsewhere); *bestLabel gets the
 * region's number, *bestArea its cell count (both 0 when there is none).
 */
int *jc_largest_region(const uint8_t *cells, int gw, int gh, int t, int *bestLabel, int *bestArea);

/* Java static fields of cls. */
void jc_set_int(JNIEnv *env, jclass cls, const char *name, int value);
void jc_set_double(JNIEnv *env, jclass cls, const char *name, double value);
void jc_set_boolean(JNIEnv *env, jclass cls, const char *name, int value);
/* int[] field; null when data is NULL. */
void jc_set_int_array(JNIEnv *env, jclass cls, const char *name, const int *data, int n);

/* Milliseconds of a monotonic clock. */
double jc_now_ms(void);

/*
 * MRZ band in a grey image whose text runs horizontally: the lowest group of up to maxLines
 * text lines (dark strokes on light ground, many characters side by side, wide). box gets
 * x1, y1, x2, y2 (exclusive) with a small quiet zone. Returns 1 when found.
 */
int jc_find_mrz_band(const uint8_t *grey, int width, int height, int maxLines, int box[4]);

/*
 * Band of grey (w x h) copied from argb into cls's static mrzImage, mrzImageWidth/Height and
 * e_ul_x..e_ll_y (corners at least 1); null/0 when none. Returns 1 when found. (docfinder.c)
 */
int jc_mrz_to_fields(JNIEnv *env, jclass cls, const uint8_t *grey, const int *argb, int w, int h, int maxLines);

/* The same for the pixels of a Bitmap; 0, fields untouched, when they can't be read. */
int jc_mrz_bitmap_to_fields(JNIEnv *env, jclass cls, jobject bitmap, int maxLines);

/* The same for the crop x in [x0, x1), y in [y0, y1) of an NV21 frame, turned by 90 degrees clockwise. */
int jc_mrz_raw_to_fields(JNIEnv *env, jclass cls, jbyteArray raster, int w, int h, int x0, int y0, int x1, int y1);

#endif
