/*
 * Stand-in for the native library "jenidcore", which can't be had: the natives of
 * com.talretor.mobile.capture.nativecode.Face. Everything is computed from the pixels given;
 * no answer is canned.
 *
 * As the callers use them (FaceDetectionRunnable, FaceMatchingRunnable, BlinkDetectionRunnable,
 * SmileDetectionRunnable): findFace and matchFace get an NV21 frame (landscape, width x height)
 * and a search area left, top, right, bottom in that frame; the callers turn the ARGB images they
 * get back by 270 degrees, so every box is given
 * in that upright image: landscape (x, y) is upright (y, width - 1 - x). initTracker gets that
 * upright bitmap, its size and the face box x, y, w, h (in the parameters named capture_video ..
 * atMaximumRange).
 *
 * Rules:
 * - findFace: image2 = the frame as ARGB. x1Frame..y2Frame = the search area, upright. The face
 *   is the region that differs from the background: the area is averaged into cells (at most 160
 *   per side); the background is the per-channel median (Y, U, V) of the cells on its rim; a cell
 *   differs when |dY| + 2 (|dU| + |dV|) exceeds Otsu's threshold of those distances (at least 30).
 *   The face box x1..y2 is the bounding box of the largest 4-connected region of differing cells,
 *   which must cover at least 4 % of the area; when that region reaches the bottom of the area,
 *   the box ends at its narrowest row below its widest upper part (the neck), if that row is
 *   under three quarters of the widest. No face: x1..y2 = 0, faceFound = false.
 * - initTracker: the reference is the face box of the bitmap given, sampled on a grid of 24 cells
 *   across (cell means of the luma).
 * - matchFace: trackImage = the frame as ARGB. The reference grid is slid over the upright luma
 *   at 0.85, 1 and 1.18 times its size, its centre within the search area; matchingValue = the
 *   best normalised correlation of grid and reference, matchingResult = matchingValue >= 0.5 (the
 *   reference face is present), faceX1..faceY2 = the box there (0 when there is no match).
 * - detectBlink / detectSmile compare a band of the tracked face with the same band of the
 *   reference, cell by cell, each cell over its box's mean: the change is the mean absolute
 *   difference. Eye band: rows 25..55 %, columns 10..90 % of the box; the eyes count as closed
 *   when its change exceeds 0.06 (the band darkening; lids over dark eyes brighten it, which
 *   counts too) and as open again when it is back under 0.03; a closing followed by an opening
 *   is a blink (true once). Mouth band: rows 65..90 %, columns 25..75 %; a change above 0.06 is
 *   a smile. The classifiers' votes (bInit) are not used: the pixels decide.
 * - nativeInitBitmap / nativeSetBitmapRow / nativeGetBitmapRow keep a plain int buffer;
 *   processStillImage has no caller and does nothing; destroy drops the reference.
 */
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#include "jenidcore.h"

#define FACE_GRID   160
#define TMPL_W      24
#define TMPL_H_MAX  48
#define MATCH_MIN   0.5
#define BLINK_CLOSED 0.06
#define BLINK_OPEN  0.03
#define SMILE_CHANGE 0.06

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

/* reference face (initTracker) */
static int    ref_ok = 0;
static int    ref_w, ref_h, tmpl_h;
static double ref_cells[TMPL_W * TMPL_H_MAX];
static double ref_norm[TMPL_W * TMPL_H_MAX];   /* zero mean, unit length */

/* face tracked by the last matchFace */
static int    last_ok = 0;
static double last_cells[TMPL_W * TMPL_H_MAX];

static int    eyes_closed = 0;

static int   *row_buffer = NULL;
static int    row_w = 0, row_h = 0;

/* upright luma (uw = landscape height, uh = landscape width) of landscape ARGB */
static uint8_t *upright_luma(const int *argb, int w, int h)
{
    uint8_t *land = malloc((size_t) (w * h));
    uint8_t *up = malloc((size_t) (w * h));

    jc_argb_to_luma(argb, w * h, land);
    for (int py = 0; py < w; py++)
        for (int px = 0; px < h; px++)
            up[py * h + px] = land[px * w + (w - 1 - py)];
    free(land);
    return up;
}

static int64_t *integral(const uint8_t *g, int w, int h)
{
    int64_t *s = calloc((size_t) ((w + 1) * (h + 1)), sizeof(int64_t));
    for (int y = 0; y < h; y++) {
        int64_t row = 0;
        for (int x = 0; x < w; x++) {
            row += g[y * w + x];
            s[(y + 1) * (w + 1) + x + 1] = s[y * (w + 1) + x + 1] + row;
        }
    }
    return s;
}

/* cell means of the box (bx, by, bw, bh) on a TMPL_W x th grid */
static void box_cells(const int64_t *s, int w, int bx, int by, int bw, int bh, int th, double *cells)
{
    for (int j = 0; j < th; j++) {
        int y0 = by + j * bh / th, y1 = by + (j + 1) * bh / th;
        if (y1 <= y0)
            y1 = y0 + 1;
        for (int i = 0; i < TMPL_W; i++) {
            int x0 = bx + i * bw / TMPL_W, x1 = bx + (i + 1) * bw / TMPL_W;
            if (x1 <= x0)
                x1 = x0 + 1;
            cells[j * TMPL_W + i] = (double) (s[y1 * (w + 1) + x1] - s[y0 * (w + 1) + x1]
                    - s[y1 * (w + 1) + x0] + s[y0 * (w + 1) + x0]) / ((x1 - x0) * (y1 - y0));
        }
    }
}

static double correlation(const double *cells, int n)
{
    double mean = 0, dot = 0, var = 0;
    for (int i = 0; i < n; i++)
        mean += cells[i];
    mean /= n;
    for (int i = 0; i < n; i++) {
        dot += cells[i] * ref_norm[i];
        var += (cells[i] - mean) * (cells[i] - mean);
    }
    return var > 1e-9 ? dot / sqrt(var) : 0;
}

/*
 * Change of a band (rows r0..r1, columns c0..c1 as fractions of the box) between the tracked
 * face and the reference: mean absolute difference of the cells, each over its box's mean.
 */
static double band_change(double r0, double r1, double c0, double c1)
{
    double mean0 = 0, mean = 0, change = 0;
    int n = 0;

    for (int i = 0; i < TMPL_W * tmpl_h; i++) {
        mean0 += ref_cells[i] / (TMPL_W * tmpl_h);
        mean += last_cells[i] / (TMPL_W * tmpl_h);
    }
    if (mean0 <= 0 || mean <= 0)
        return 0;
    for (int j = (int) (r0 * tmpl_h); j < (int) ceil(r1 * tmpl_h); j++)
        for (int i = (int) (c0 * TMPL_W); i < (int) ceil(c1 * TMPL_W); i++) {
            change += fabs(last_cells[j * TMPL_W + i] / mean - ref_cells[j * TMPL_W + i] / mean0);
            n++;
        }
    return n ? change / n : 0;
}

static int cmp_int(const void *a, const void *b)
{
    return *(const int *) a - *(const int *) b;
}

/*
 * Face box (upright pixels) within the upright area [ax0, ax1) x [ay0, ay1) of an NV21 frame.
 */
static int find_face_box(const uint8_t *nv21, int w, int h, int ax0, int ay0, int ax1, int ay1, int box[4])
{
    const uint8_t *vu = nv21 + w * h;
    int aw = ax1 - ax0, ah = ay1 - ay0;
    int s, gw, gh, n, t, rim = 0, best, bestLabel;
    int *cy, *cu, *cv, *rimv, *label;
    uint8_t *dist;
    int by, bu, bv;

    if (aw < 8 || ah < 8)
        return 0;
    s = ((aw > ah ? aw : ah) + FACE_GRID - 1) / FACE_GRID;
    gw = aw / s;
    gh = ah / s;
    n = gw * gh;
    cy = malloc(sizeof(int) * (size_t) n);
    cu = malloc(sizeof(int) * (size_t) n);
    cv = malloc(sizeof(int) * (size_t) n);
    for (int gy = 0; gy < gh; gy++) {
        for (int gx = 0; gx < gw; gx++) {
            int sum = 0, lx, ly, i;
            for (int py = ay0 + gy * s; py < ay0 + gy * s + s; py++)
                for (int px = ax0 + gx * s; px < ax0 + gx * s + s; px++)
                    sum += nv21[px * w + (w - 1 - py)];
            /* landscape position of the cell centre */
            ly = ax0 + gx * s + s / 2;
            lx = w - 1 - (ay0 + gy * s + s / 2);
            i = (ly / 2) * w + (lx & ~1);
            cy[gy * gw + gx] = sum / (s * s);
            cv[gy * gw + gx] = vu[i];
            cu[gy * gw + gx] = vu[i + 1];
        }
    }

    /* background: medians over the rim cells */
    rimv = malloc(sizeof(int) * (size_t) (2 * (gw + gh)) * 3);
    for (int c = 0; c < 3; c++) {
        int *src = c == 0 ? cy : (c == 1 ? cu : cv);
        rim = 0;
        for (int i = 0; i < n; i++) {
            int gx = i % gw, gy = i / gw;
            if (gx == 0 || gy == 0 || gx == gw - 1 || gy == gh - 1)
                rimv[rim++] = src[i];
        }
        qsort(rimv, (size_t) rim, sizeof(int), cmp_int);
        if (c == 0) by = rimv[rim / 2];
        else if (c == 1) bu = rimv[rim / 2];
        else bv = rimv[rim / 2];
    }
    free(rimv);

    dist = malloc((size_t) n);
    for (int i = 0; i < n; i++) {
        int d = abs(cy[i] - by) + 2 * (abs(cu[i] - bu) + abs(cv[i] - bv));
        dist[i] = (uint8_t) (d > 255 ? 255 : d);
    }
    free(cy);
    free(cu);
    free(cv);
    t = jc_otsu(dist, n);
    if (t < 30)
        t = 30;

    label = jc_largest_region(dist, gw, gh, t, &bestLabel, &best);
    free(dist);
    if (best * 25 < n) {
        free(label);
        return 0;
    }

    {
        int minx = gw, miny = gh, maxx = -1, maxy = -1;
        int *width = calloc((size_t) gh, sizeof(int));
        for (int i = 0; i < n; i++) {
            int gx = i % gw, gy = i / gw;
            if (label[i] != bestLabel)
                continue;
            width[gy]++;
            if (gx < minx) minx = gx;
            if (gx > maxx) maxx = gx;
            if (gy < miny) miny = gy;
            if (gy > maxy) maxy = gy;
        }
        if (maxy == gh - 1) {
            /* the region runs out at the bottom: cut at the neck */
            int upper = miny + (maxy - miny + 1) * 6 / 10, widest = miny, narrowest;
            for (int gy = miny; gy < upper; gy++)
                if (width[gy] > width[widest])
                    widest = gy;
            narrowest = widest;
            for (int gy = widest + 1; gy <= maxy; gy++)
                if (width[gy] < width[narrowest])
                    narrowest = gy;
            if (width[narrowest] * 4 < width[widest] * 3) {
                maxy = narrowest;
                minx = gw;
                maxx = -1;
                for (int i = 0; i < n; i++) {
                    int gx = i % gw, gy = i / gw;
                    if (label[i] == bestLabel && gy <= maxy) {
                        if (gx < minx) minx = gx;
                        if (gx > maxx) maxx = gx;
                    }
                }
            }
        }
        free(width);
        box[0] = ax0 + minx * s;
        box[1] = ay0 + miny * s;
        box[2] = ax0 + (maxx + 1) * s;
        box[3] = ay0 + (maxy + 1) * s;
    }
    free(label);
    return 1;
}

JNIEXPORT jboolean JNICALL
Java_com_talretor_mobile_capture_nativecode_Face_init(JNIEnv *env, jobject thiz, jstring path)
{
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_talretor_mobile_capture_nativecode_Face_findFace(JNIEnv *env, jobject thiz, jbyteArray pixels,
        jint width, jint height, jint left, jint top, jint right, jint bottom)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    double start = jc_now_ms();
    int w = width, h = height, found = 0;
    int len = (*env)->GetArrayLength(env, pixels);
    int box[4] = {0, 0, 0, 0};
    /* search area, upright */
    int ax0 = top, ax1 = bottom, ay0 = w - right, ay1 = w - left;
    uint8_t *nv21;
    int *argb;

    if (w <= 0 || h <= 0 || len < w * h * 3 / 2)
        return JNI_FALSE;
    nv21 = malloc((size_t) len);
    (*env)->GetByteArrayRegion(env, pixels, 0, len, (jbyte *) nv21);
    argb = malloc(sizeof(int) * (size_t) (w * h));
    jc_nv21_to_argb(nv21, w, h, argb);
    jc_set_int_array(env, cls, "image2", argb, w * h);
    free(argb);

    if (ax0 < 0) ax0 = 0;
    if (ay0 < 0) ay0 = 0;
    if (ax1 > h) ax1 = h;
    if (ay1 > w) ay1 = w;
    jc_set_int(env, cls, "x1Frame", ax0);
    jc_set_int(env, cls, "y1Frame", ay0);
    jc_set_int(env, cls, "x2Frame", ax1);
    jc_set_int(env, cls, "y2Frame", ay1);
    jc_set_int(env, cls, "width", ax1 - ax0);
    jc_set_int(env, cls, "height", ay1 - ay0);

    found = find_face_box(nv21, w, h, ax0, ay0, ax1, ay1, box);
    free(nv21);

    jc_set_double(env, cls, "x1", box[0]);
    jc_set_double(env, cls, "y1", box[1]);
    jc_set_double(env, cls, "x2", box[2]);
    jc_set_double(env, cls, "y2", box[3]);
    jc_set_boolean(env, cls, "faceFound", found);
    jc_set_boolean(env, cls, "enoughFound", found);
    jc_set_double(env, cls, "processingTimeFace", jc_now_ms() - start);
    jc_set_double(env, cls, "processingTime", jc_now_ms() - start);
    return found ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_talretor_mobile_capture_nativecode_Face_initTracker(JNIEnv *env, jobject thiz, jobject bmp,
        jint capture_video, jint startfrinz, jint endfrinz, jint matchTrackImage, jint nTry, jint atMaximumRange)
{
    int w, h;
    int fx = endfrinz, fy = matchTrackImage, fw = nTry, fh = atMaximumRange;
    int *argb = jc_bitmap_pixels(env, bmp, &w, &h);
    uint8_t *grey;
    int64_t *sum;

    if (argb == NULL)
        return;
    pthread_mutex_lock(&lock);
    ref_ok = 0;
    last_ok = 0;
    eyes_closed = 0;
    if (fx >= 0 && fy >= 0 && fw >= 4 && fh >= 4 && fx + fw <= w && fy + fh <= h) {
        double mean = 0, norm = 0;
        int n;
        grey = malloc((size_t) (w * h));
        jc_argb_to_luma(argb, w * h, grey);
        sum = integral(grey, w, h);
        free(grey);
        tmpl_h = (int) lround((double) TMPL_W * fh / fw);
        tmpl_h = tmpl_h < 8 ? 8 : (tmpl_h > TMPL_H_MAX ? TMPL_H_MAX : tmpl_h);
        n = TMPL_W * tmpl_h;
        box_cells(sum, w, fx, fy, fw, fh, tmpl_h, ref_cells);
        free(sum);
        for (int i = 0; i < n; i++)
            mean += ref_cells[i];
        mean /= n;
        for (int i = 0; i < n; i++) {
            ref_norm[i] = ref_cells[i] - mean;
            norm += ref_norm[i] * ref_norm[i];
        }
        if (norm > 1e-9) {
            for (int i = 0; i < n; i++)
                ref_norm[i] /= sqrt(norm);
            ref_w = fw;
            ref_h = fh;
            ref_ok = 1;
        }
    }
    pthread_mutex_unlock(&lock);
    free(argb);
}

JNIEXPORT jboolean JNICALL
Java_com_talretor_mobile_capture_nativecode_Face_matchFace(JNIEnv *env, jobject thiz, jbyteArray pixels,
        jint width, jint height, jint left, jint top, jint right, jint bottom)
{
    static const double scales[3] = { 0.85, 1.0, 1.18 };
    static const int around[8][2] = { {-1, -1}, {0, -1}, {1, -1}, {-1, 0}, {1, 0}, {-1, 1}, {0, 1}, {1, 1} };
    jclass cls = (*env)->GetObjectClass(env, thiz);
    double start = jc_now_ms();
    int w = width, h = height;
    int len = (*env)->GetArrayLength(env, pixels);
    int uw = h, uh = w;               /* upright size */
    int cx0 = top, cx1 = bottom, cy0 = w - right, cy1 = w - left;   /* box centre range, upright */
    double best = -2;
    int bx = 0, by = 0, bw = 0, bh = 0, matched;
    uint8_t *nv21, *grey;
    int *argb;
    int64_t *sum;
    double cells[TMPL_W * TMPL_H_MAX];

    if (w <= 0 || h <= 0 || len < w * h * 3 / 2)
        return JNI_FALSE;
    nv21 = malloc((size_t) len);
    (*env)->GetByteArrayRegion(env, pixels, 0, len, (jbyte *) nv21);
    argb = malloc(sizeof(int) * (size_t) (w * h));
    jc_nv21_to_argb(nv21, w, h, argb);
    free(nv21);
    jc_set_int_array(env, cls, "trackImage", argb, w * h);
    grey = upright_luma(argb, w, h);
    free(argb);
    sum = integral(grey, uw, uh);
    free(grey);

    pthread_mutex_lock(&lock);
    if (ref_ok) {
        int n = TMPL_W * tmpl_h;
        for (int k = 0; k < 3; k++) {
            int sw = (int) lround(ref_w * scales[k]), sh = (int) lround(ref_h * scales[k]);
            int xmin = cx0 - sw / 2, xmax = cx1 - sw / 2, ymin = cy0 - sh / 2, ymax = cy1 - sh / 2;
            int step = sw / TMPL_W > 1 ? sw / TMPL_W : 1;
            int kx = -1, ky = -1;
            double kbest = -2;
            if (sw > uw || sh > uh)
                continue;
            if (xmin < 0) xmin = 0;
            if (ymin < 0) ymin = 0;
            if (xmax > uw - sw) xmax = uw - sw;
            if (ymax > uh - sh) ymax = uh - sh;
            for (int y = ymin; y <= ymax; y += step)
                for (int x = xmin; x <= xmax; x += step) {
                    double c;
                    box_cells(sum, uw, x, y, sw, sh, tmpl_h, cells);
                    c = correlation(cells, n);
                    if (c > kbest) {
                        kbest = c;
                        kx = x;
                        ky = y;
                    }
                }
            if (kx < 0)
                continue;
            /* refine around the best position */
            for (int st = step / 2; st >= 1; st /= 2) {
                int moved = 1;
                while (moved) {
                    moved = 0;
                    for (int d = 0; d < 8; d++) {
                        int x = kx + st * around[d][0], y = ky + st * around[d][1];
                        double c;
                        if (x < xmin || x > xmax || y < ymin || y > ymax)
                            continue;
                        box_cells(sum, uw, x, y, sw, sh, tmpl_h, cells);
                        c = correlation(cells, n);
                        if (c > kbest + 1e-9) {
                            kbest = c;
                            kx = x;
                            ky = y;
                            moved = 1;
                        }
                    }
                }
            }
            if (kbest > best) {
                best = kbest;
                bx = kx;
                by = ky;
                bw = sw;
                bh = sh;
            }
        }
    }
    matched = ref_ok && best >= MATCH_MIN;
    last_ok = matched;
    if (matched)
        box_cells(sum, uw, bx, by, bw, bh, tmpl_h, last_cells);
    pthread_mutex_unlock(&lock);
    free(sum);

    jc_set_double(env, cls, "matchingValue", best < -1 ? 0 : best);
    jc_set_boolean(env, cls, "matchingResult", matched);
    jc_set_int(env, cls, "faceX1", matched ? bx : 0);
    jc_set_int(env, cls, "faceY1", matched ? by : 0);
    jc_set_int(env, cls, "faceX2", matched ? bx + bw : 0);
    jc_set_int(env, cls, "faceY2", matched ? by + bh : 0);
    jc_set_double(env, cls, "processingTimeFaceMatch", jc_now_ms() - start);
    return matched ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_talretor_mobile_capture_nativecode_Face_detectBlink(JNIEnv *env, jobject thiz, jboolean bInit)
{
    int blink = 0;

    pthread_mutex_lock(&lock);
    if (ref_ok && last_ok) {
        double change = band_change(0.25, 0.55, 0.10, 0.90);
        if (!eyes_closed && change > BLINK_CLOSED) {
            eyes_closed = 1;
        } else if (eyes_closed && change < BLINK_OPEN) {
            eyes_closed = 0;
            blink = 1;
        }
    }
    pthread_mutex_unlock(&lock);
    return blink ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_talretor_mobile_capture_nativecode_Face_detectSmile(JNIEnv *env, jobject thiz, jboolean bInit)
{
    int smile = 0;

    pthread_mutex_lock(&lock);
    if (ref_ok && last_ok)
        smile = band_change(0.65, 0.90, 0.25, 0.75) > SMILE_CHANGE;
    pthread_mutex_unlock(&lock);
    return smile ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_talretor_mobile_capture_nativecode_Face_destroy(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    ref_ok = 0;
    last_ok = 0;
    eyes_closed = 0;
    free(row_buffer);
    row_buffer = NULL;
    row_w = row_h = 0;
    pthread_mutex_unlock(&lock);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_talretor_mobile_capture_nativecode_Face_processStillImage(JNIEnv *env, jobject thiz)
{
}

JNIEXPORT void JNICALL
Java_com_talretor_mobile_capture_nativecode_Face_nativeInitBitmap(JNIEnv *env, jobject thiz, jint w, jint h)
{
    pthread_mutex_lock(&lock);
    free(row_buffer);
    row_buffer = w > 0 && h > 0 ? calloc((size_t) (w * h), sizeof(int)) : NULL;
    row_w = row_buffer ? w : 0;
    row_h = row_buffer ? h : 0;
    pthread_mutex_unlock(&lock);
}

/* rowData into row rowNumber of the buffer (set), or that row into rowData; as much as both hold */
static void copy_row(JNIEnv *env, jint rowNumber, jintArray rowData, int set)
{
    pthread_mutex_lock(&lock);
    if (row_buffer != NULL && rowNumber >= 0 && rowNumber < row_h) {
        int n = (*env)->GetArrayLength(env, rowData);
        if (set)
            (*env)->GetIntArrayRegion(env, rowData, 0, n < row_w ? n : row_w, (jint *) (row_buffer + rowNumber * row_w));
        else
            (*env)->SetIntArrayRegion(env, rowData, 0, n < row_w ? n : row_w, (const jint *) (row_buffer + rowNumber * row_w));
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL
Java_com_talretor_mobile_capture_nativecode_Face_nativeSetBitmapRow(JNIEnv *env, jobject thiz, jint rowNumber, jintArray rowData)
{
    copy_row(env, rowNumber, rowData, 1);
}

JNIEXPORT void JNICALL
Java_com_talretor_mobile_capture_nativecode_Face_nativeGetBitmapRow(JNIEnv *env, jobject thiz, jint rowNumber, jintArray rowData)
{
    copy_row(env, rowNumber, rowData, 0);
}
