/*
 * Stand-in for the native library "jenidcore", which can't be had: the natives of
 * com.talretor.mobile.capture.nativecode.DocFinder. Everything is computed from the pixels given.
 *
 * Document rule (findRectBitmap, findRect): the grey image is averaged into cells (at most
 * 320 per side) and split by Otsu's threshold; with less than 30 grey levels between the two
 * class means there is no document. The document is the largest 4-connected region of bright
 * cells; it must cover at least a tenth of the image and lie wholly inside it (touching no
 * edge). Its corners are the region's extreme points: upper left = least x+y, lower right =
 * most x+y, upper right = most x-y, lower left = least x-y. They go to e_ul_x..e_ll_y in the
 * pixel coordinates of the image given (for findRectBitmap: the cropped, upright bitmap the
 * callers hand over); all eight are 0 when there is no document (the callers test e_ul_x and
 * e_ul_y against 0). findRect does the same on the Y plane of a whole NV21 frame, corners in
 * frame pixels. The tolerance/step/connected/contrast parameters (the callers pass the crop edges
 * in them) and the document type are not used.
 *
 * MRZ rule (findMrz, findMrzRaw): see mrzband.c. findMrz searches the bitmap as given (the
 * callers hand over the lower half of the upright document) for one line when its last argument
 * is true, else for up to three. findMrzRaw crops the NV21 frame to x in [coi, previewWidth),
 * y in [moi, previewHeight) (the callers pass the crop corners in those parameters), turns it by
 * 90 degrees clockwise as Bitmap.postRotate(90) does and searches that for up to three lines.
 * The band's pixels go to mrzImage (ARGB) with mrzImageWidth/Height and its corners (in the
 * searched image, at least 1) to e_ul_x..e_ll_y; nothing found: null, 0 and 0.
 *
 * dewarpQuad: the quad is resampled into a rectangle as wide as its longer horizontal edge and as
 * high as its longer vertical edge (bilinear mapping of the quad, nearest pixel) -> imageDewarped,
 * widthImageDewarped, heightImageDewarped; returns 1, or 0 for a degenerate quad.
 * resize: nearest-pixel scaling so that the longer side is at most max_target_size ->
 * resizedImage, widthResizedImage, heightResizedImage; returns 1.
 */
#include <math.h>
#include <stdlib.h>
#include <string.h>

#include "jenidcore.h"

#define DOC_GRID 320

static int find_document(const uint8_t *g, int w, int h, int c[8])
{
    int s, gw, gh, n, t, best, bestLabel;
    double dark, bright;
    uint8_t *cells;
    int *label;

    if (w < 8 || h < 8)
        return 0;
    s = ((w > h ? w : h) + DOC_GRID - 1) / DOC_GRID;
    if (s < 1)
        s = 1;
    gw = w / s;
    gh = h / s;
    n = gw * gh;
    cells = malloc((size_t) n);
    for (int cy = 0; cy < gh; cy++) {
        for (int cx = 0; cx < gw; cx++) {
            int sum = 0;
            for (int y = cy * s; y < cy * s + s; y++)
                for (int x = cx * s; x < cx * s + s; x++)
                    sum += g[y * w + x];
            cells[cy * gw + cx] = (uint8_t) (sum / (s * s));
        }
    }
    t = jc_otsu(cells, n);
    jc_class_means(cells, n, t, &dark, &bright);
    if (bright - dark < 30) {
        free(cells);
        return 0;
    }

    label = jc_largest_region(cells, gw, gh, t, &bestLabel, &best);
    free(cells);

    if (best * 10 < n) {
        free(label);
        return 0;
    }
    {
        int ul = 0, lr = 0, ur = 0, ll = 0, first = 1;
        for (int i = 0; i < n; i++) {
            int x = i % gw, y = i / gw;
            if (label[i] != bestLabel)
                continue;
            if (x == 0 || y == 0 || x == gw - 1 || y == gh - 1) {
                free(label);
                return 0;
            }
            if (first) {
                ul = lr = ur = ll = i;
                first = 0;
            }
            if (x + y < ul % gw + ul / gw)
                ul = i;
            if (x + y > lr % gw + lr / gw)
                lr = i;
            if (x - y > ur % gw - ur / gw)
                ur = i;
            if (x - y < ll % gw - ll / gw)
                ll = i;
        }
        c[0] = (ul % gw) * s + s / 2;  c[1] = (ul / gw) * s + s / 2;
        c[2] = (ur % gw) * s + s / 2;  c[3] = (ur / gw) * s + s / 2;
        c[4] = (lr % gw) * s + s / 2;  c[5] = (lr / gw) * s + s / 2;
        c[6] = (ll % gw) * s + s / 2;  c[7] = (ll / gw) * s + s / 2;
    }
    free(label);
    return 1;
}

static void set_corners(JNIEnv *env, jclass cls, const int c[8])
{
    jc_set_int(env, cls, "e_ul_x", c[0]);
    jc_set_int(env, cls, "e_ul_y", c[1]);
    jc_set_int(env, cls, "e_ur_x", c[2]);
    jc_set_int(env, cls, "e_ur_y", c[3]);
    jc_set_int(env, cls, "e_lr_x", c[4]);
    jc_set_int(env, cls, "e_lr_y", c[5]);
    jc_set_int(env, cls, "e_ll_x", c[6]);
    jc_set_int(env, cls, "e_ll_y", c[7]);
}

/* Shared with mrzreader.c: search grey (w x h) for the band, copy it from argb into cls's fields. */
int jc_mrz_to_fields(JNIEnv *env, jclass cls, const uint8_t *grey, const int *argb, int w, int h, int maxLines)
{
    int box[4];
    int c[8] = {0};

    if (!jc_find_mrz_band(grey, w, h, maxLines, box)) {
        jc_set_int_array(env, cls, "mrzImage", NULL, 0);
        jc_set_int(env, cls, "mrzImageWidth", 0);
        jc_set_int(env, cls, "mrzImageHeight", 0);
        set_corners(env, cls, c);
        return 0;
    }
    {
        int bw = box[2] - box[0], bh = box[3] - box[1];
        int *band = malloc(sizeof(int) * (size_t) (bw * bh));
        int x1 = box[0] < 1 ? 1 : box[0], y1 = box[1] < 1 ? 1 : box[1];
        int x2 = box[2] - 1 < 1 ? 1 : box[2] - 1, y2 = box[3] - 1 < 1 ? 1 : box[3] - 1;
        for (int y = 0; y < bh; y++)
            memcpy(band + y * bw, argb + (box[1] + y) * w + box[0], sizeof(int) * (size_t) bw);
        jc_set_int_array(env, cls, "mrzImage", band, bw * bh);
        jc_set_int(env, cls, "mrzImageWidth", bw);
        jc_set_int(env, cls, "mrzImageHeight", bh);
        c[0] = x1; c[1] = y1; c[2] = x2; c[3] = y1;
        c[4] = x2; c[5] = y2; c[6] = x1; c[7] = y2;
        set_corners(env, cls, c);
        free(band);
    }
    return 1;
}

/* Shared with mrzreader.c: crop of an NV21 frame, turned by 90 degrees clockwise, searched for the band. */
int jc_mrz_raw_to_fields(JNIEnv *env, jclass cls, jbyteArray raster, int w, int h, int cx0, int cy0, int cx1, int cy1)
{
    int len = (*env)->GetArrayLength(env, raster);
    uint8_t *nv21;
    int *argb, *rot;
    uint8_t *grey;
    int cw, ch, result;

    if (cx0 < 0) cx0 = 0;
    if (cy0 < 0) cy0 = 0;
    if (cx1 > w) cx1 = w;
    if (cy1 > h) cy1 = h;
    cw = cx1 - cx0;
    ch = cy1 - cy0;
    if (cw <= 0 || ch <= 0 || len < w * h * 3 / 2)
        return jc_mrz_to_fields(env, cls, NULL, NULL, 0, 0, 1);

    nv21 = malloc((size_t) len);
    (*env)->GetByteArrayRegion(env, raster, 0, len, (jbyte *) nv21);
    argb = malloc(sizeof(int) * (size_t) (w * h));
    jc_nv21_to_argb(nv21, w, h, argb);
    free(nv21);

    /* rotated image: ch wide, cw high; rotated (u, v) shows crop (v, ch - 1 - u) */
    rot = malloc(sizeof(int) * (size_t) (cw * ch));
    for (int v = 0; v < cw; v++)
        for (int u = 0; u < ch; u++)
            rot[v * ch + u] = argb[(cy0 + ch - 1 - u) * w + cx0 + v];
    free(argb);
    grey = malloc((size_t) (cw * ch));
    jc_argb_to_luma(rot, cw * ch, grey);
    result = jc_mrz_to_fields(env, cls, grey, rot, ch, cw, 3);
    free(grey);
    free(rot);
    return result;
}

/* Shared with mrzreader.c: the same for the pixels of a Bitmap. */
int jc_mrz_bitmap_to_fields(JNIEnv *env, jclass cls, jobject bitmap, int maxLines)
{
    int w, h, found;
    int *argb;
    uint8_t *grey = jc_bitmap_luma(env, bitmap, &argb, &w, &h);

    if (grey == NULL)
        return 0;
    found = jc_mrz_to_fields(env, cls, grey, argb, w, h, maxLines);
    free(grey);
    free(argb);
    return found;
}

/* Document rule on grey (w x h; NULL: no document), which is freed; corners into thiz's class. */
static jboolean document_to_fields(JNIEnv *env, jobject thiz, uint8_t *grey, int w, int h)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    int c[8] = {0};
    int found = grey != NULL && find_document(grey, w, h, c);

    free(grey);
    set_corners(env, cls, c);
    return found ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_talretor_mobile_capture_nativecode_DocFinder_init(JNIEnv *env, jobject thiz, jstring path)
{
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL
Java_com_talretor_mobile_capture_nativecode_DocFinder_findRectBitmap(JNIEnv *env, jobject thiz, jobject image,
        jint tolerance, jint step, jint connected, jint min_contrast, jint document_type)
{
    int w, h;
    int *argb;
    uint8_t *grey = jc_bitmap_luma(env, image, &argb, &w, &h);

    if (grey == NULL)
        return JNI_FALSE;
    free(argb);
    return document_to_fields(env, thiz, grey, w, h);
}

JNIEXPORT jboolean JNICALL
Java_com_talretor_mobile_capture_nativecode_DocFinder_findRect(JNIEnv *env, jobject thiz, jbyteArray raster,
        jint width, jint height, jint tolerance, jint step, jint connected, jint min_contrast, jint document_type)
{
    uint8_t *grey = NULL;

    if ((*env)->GetArrayLength(env, raster) >= width * height) {
        grey = malloc((size_t) (width * height > 0 ? width * height : 1));
        (*env)->GetByteArrayRegion(env, raster, 0, width * height, (jbyte *) grey);
    }
    return document_to_fields(env, thiz, grey, width, height);
}

JNIEXPORT jboolean JNICALL
Java_com_talretor_mobile_capture_nativecode_DocFinder_findMrz(JNIEnv *env, jobject thiz, jobject image,
        jint coi, jint moi, jboolean bSubImage)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    return jc_mrz_bitmap_to_fields(env, cls, image, bSubImage ? 1 : 3) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_talretor_mobile_capture_nativecode_DocFinder_findMrzRaw(JNIEnv *env, jobject thiz, jbyteArray raster,
        jint width, jint height, jint coi, jint moi, jint previewWidth, jint previewHeight)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    return jc_mrz_raw_to_fields(env, cls, raster, width, height, coi, moi, previewWidth, previewHeight) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL
Java_com_talretor_mobile_capture_nativecode_DocFinder_dewarpQuad(JNIEnv *env, jobject thiz, jintArray pixels,
        jint width, jint height, jint ul_x, jint ul_y, jint ur_x, jint ur_y, jint ll_x, jint ll_y, jint lr_x, jint lr_y,
        jint document_type)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    double top = hypot(ur_x - ul_x, ur_y - ul_y), bottom = hypot(lr_x - ll_x, lr_y - ll_y);
    double left = hypot(ll_x - ul_x, ll_y - ul_y), right = hypot(lr_x - ur_x, lr_y - ur_y);
    int ow = (int) lround(top > bottom ? top : bottom);
    int oh = (int) lround(left > right ? left : right);
    int *in, *out;

    if (ow < 1 || oh < 1 || (*env)->GetArrayLength(env, pixels) < width * height)
        return 0;
    in = malloc(sizeof(int) * (size_t) (width * height));
    (*env)->GetIntArrayRegion(env, pixels, 0, width * height, (jint *) in);
    out = malloc(sizeof(int) * (size_t) (ow * oh));
    for (int y = 0; y < oh; y++) {
        double v = oh > 1 ? (double) y / (oh - 1) : 0;
        for (int x = 0; x < ow; x++) {
            double u = ow > 1 ? (double) x / (ow - 1) : 0;
            double sx = (1 - v) * ((1 - u) * ul_x + u * ur_x) + v * ((1 - u) * ll_x + u * lr_x);
            double sy = (1 - v) * ((1 - u) * ul_y + u * ur_y) + v * ((1 - u) * ll_y + u * lr_y);
            int px = (int) lround(sx), py = (int) lround(sy);
            px = px < 0 ? 0 : (px >= width ? width - 1 : px);
            py = py < 0 ? 0 : (py >= height ? height - 1 : py);
            out[y * ow + x] = in[py * width + px];
        }
    }
    jc_set_int_array(env, cls, "imageDewarped", out, ow * oh);
    jc_set_int(env, cls, "widthImageDewarped", ow);
    jc_set_int(env, cls, "heightImageDewarped", oh);
    free(in);
    free(out);
    return 1;
}

JNIEXPORT jint JNICALL
Java_com_talretor_mobile_capture_nativecode_DocFinder_resize(JNIEnv *env, jobject thiz, jintArray pixels,
        jint w, jint h, jint max_target_size)
{
    jclass cls = (*env)->GetObjectClass(env, thiz);
    int longer = w > h ? w : h;
    double f = (max_target_size > 0 && longer > max_target_size) ? (double) max_target_size / longer : 1.0;
    int ow = (int) (w * f), oh = (int) (h * f);
    int *in, *out;

    if (ow < 1) ow = 1;
    if (oh < 1) oh = 1;
    if (w < 1 || h < 1 || (*env)->GetArrayLength(env, pixels) < w * h)
        return 0;
    in = malloc(sizeof(int) * (size_t) (w * h));
    (*env)->GetIntArrayRegion(env, pixels, 0, w * h, (jint *) in);
    out = malloc(sizeof(int) * (size_t) (ow * oh));
    for (int y = 0; y < oh; y++) {
        int sy = (int) (y / f);
        for (int x = 0; x < ow; x++) {
            int sx = (int) (x / f);
            out[y * ow + x] = in[(sy < h ? sy : h - 1) * w + (sx < w ? sx : w - 1)];
        }
    }
    jc_set_int_array(env, cls, "resizedImage", out, ow * oh);
    jc_set_int(env, cls, "widthResizedImage", ow);
    jc_set_int(env, cls, "heightResizedImage", oh);
    free(in);
    free(out);
    return 1;
}
