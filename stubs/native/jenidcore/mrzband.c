/*
 * Stand-in for the native library "jenidcore", which can't be had: the MRZ band finder used by
 * DocFinder.findMrz / findMrzRaw and MRZReader.findMrz / findMrzRaw.
 *
 * Rule, computed from the grey values given (text running horizontally):
 * - Otsu's threshold splits ink (dark) from ground (light); with less than 40 grey levels between
 *   the two class means there is no text.
 * - A text row has at least 10 light-to-dark changes and 2..60 % ink. Runs of text rows (one-row
 *   breaks allowed) at least 4 rows high and at most a third of the image are text lines.
 * - Across a line, ink columns form characters; solid dark runs wider than two line heights are
 *   background, not text. The widest cluster of characters (gaps up to 1.5 line heights) is the
 *   line's extent. A line counts as MRZ when that extent holds at least 15 characters and is at
 *   least 8 line heights and half the image wide.
 * - The lowest such line is the MRZ's last line; the lines right above it (gap up to 1.5 line
 *   heights, similar height and width) join it, up to maxLines lines in all.
 * The band gets a quiet zone of half a line height above and below and one line height left and right.
 */
#include <stdlib.h>

#include "jenidcore.h"

typedef struct {
    int y0, y1;        /* rows, y1 exclusive */
    int x0, x1;        /* widest character cluster, x1 exclusive */
    int characters;    /* ink runs in that cluster */
} Line;

static void line_extent(const uint8_t *g, int w, int t, Line *line)
{
    int lh = line->y1 - line->y0;
    int *ink = calloc((size_t) w, sizeof(int));
    int x = 0;

    for (int y = line->y0; y < line->y1; y++)
        for (int i = 0; i < w; i++)
            if (g[y * w + i] <= t)
                ink[i]++;

    /* solid dark runs wider than two line heights are background: no ink there */
    while (x < w) {
        int e = x;
        while (e < w && ink[e] * 10 >= lh * 9)
            e++;
        if (e - x > 2 * lh)
            for (int i = x; i < e; i++)
                ink[i] = 0;
        x = e > x ? e : x + 1;
    }

    line->x0 = line->x1 = line->characters = 0;
    x = 0;
    while (x < w) {
        int start, last, runs = 0, gap = 0;
        while (x < w && ink[x] == 0)
            x++;
        if (x >= w)
            break;
        start = last = x;
        while (x < w) {
            if (ink[x] > 0) {
                if (x == start || ink[x - 1] == 0)
                    runs++;
                last = x;
                gap = 0;
            } else if (++gap * 2 > 3 * lh) {
                break;
            }
            x++;
        }
        if (last + 1 - start > line->x1 - line->x0) {
            line->x0 = start;
            line->x1 = last + 1;
            line->characters = runs;
        }
    }
    free(ink);
}

static int is_mrz_line(const Line *line, int w)
{
    int lh = line->y1 - line->y0;
    int width = line->x1 - line->x0;
    return line->characters >= 15 && width >= 8 * lh && width * 2 >= w;
}

int jc_find_mrz_band(const uint8_t *g, int w, int h, int maxLines, int box[4])
{
    int t, n = 0, found = -1;
    double dark, bright;
    char *text;
    Line *lines;

    if (w < 32 || h < 8)
        return 0;
    t = jc_otsu(g, w * h);
    jc_class_means(g, w * h, t, &dark, &bright);
    if (bright - dark < 40)
        return 0;

    text = calloc((size_t) h, 1);
    for (int y = 0; y < h; y++) {
        int inked = 0, changes = 0;
        for (int x = 0; x < w; x++) {
            if (g[y * w + x] <= t) {
                inked++;
                if (x > 0 && g[y * w + x - 1] > t)
                    changes++;
            }
        }
        text[y] = changes >= 10 && inked * 50 >= w && inked * 10 <= w * 6;
    }

    lines = calloc((size_t) h, sizeof(Line));
    for (int y = 0; y < h; y++) {
        int y0;
        if (!text[y])
            continue;
        y0 = y;
        while (y < h && (text[y] || (y + 1 < h && text[y + 1] && y > y0)))
            y++;
        if (y - y0 >= 4 && (y - y0) * 3 <= h) {
            lines[n].y0 = y0;
            lines[n].y1 = y;
            line_extent(g, w, t, &lines[n]);
            n++;
        }
    }
    free(text);

    for (int i = n - 1; i >= 0; i--) {
        if (is_mrz_line(&lines[i], w)) {
            found = i;
            break;
        }
    }
    if (found < 0) {
        free(lines);
        return 0;
    }

    {
        Line band = lines[found];
        int lh = band.y1 - band.y0;
        int count = 1;
        for (int i = found - 1; i >= 0 && count < maxLines; i--) {
            Line *above = &lines[i];
            int ah = above->y1 - above->y0;
            int aw = above->x1 - above->x0;
            if (band.y0 - above->y1 > (3 * lh) / 2 || ah * 2 < lh || ah > 2 * lh)
                break;
            if (aw * 2 < lines[found].x1 - lines[found].x0 || !is_mrz_line(above, w))
                break;
            band.y0 = above->y0;
            if (above->x0 < band.x0)
                band.x0 = above->x0;
            if (above->x1 > band.x1)
                band.x1 = above->x1;
            count++;
        }
        box[0] = band.x0 - lh < 0 ? 0 : band.x0 - lh;
        box[1] = band.y0 - lh / 2 < 0 ? 0 : band.y0 - lh / 2;
        box[2] = band.x1 + lh > w ? w : band.x1 + lh;
        box[3] = band.y1 + lh / 2 > h ? h : band.y1 + lh / 2;
    }
    free(lines);
    return 1;
}
