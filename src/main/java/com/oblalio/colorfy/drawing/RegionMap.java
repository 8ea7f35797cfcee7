package com.oblalio.colorfy.drawing;

import java.util.Arrays;

/**
 * Splits a picture into regions: the 4-connected areas of one exact colour. Pixels that touch only
 * at a corner are in different regions. Ids run from 0 in the order of each region's first pixel,
 * row by row, so the same picture always gets the same ids.
 */
class RegionMap {

    RegionMap(int[] pixels, int width, int height) {
        this.width = width;
        this.height = height;
        ids = new int[width * height];
        Arrays.fill(ids, -1);
        int[] found = new int[width * height];
        int[] stack = new int[width * height];
        int count = 0;

        for (int start = 0; start < ids.length; start++) {
            if (ids[start] >= 0) {
                continue;
            }
            int color = pixels[start];
            int id = count++;
            found[id] = color;
            ids[start] = id;
            int top = 0;
            stack[top++] = start;
            // A pixel gets its id when pushed, so none is pushed twice.
            while (top > 0) {
                int p = stack[--top];
                int x = p % width;
                if (x > 0 && ids[p - 1] < 0 && pixels[p - 1] == color) {
                    ids[p - 1] = id;
                    stack[top++] = p - 1;
                }
                if (x < width - 1 && ids[p + 1] < 0 && pixels[p + 1] == color) {
                    ids[p + 1] = id;
                    stack[top++] = p + 1;
                }
                if (p >= width && ids[p - width] < 0 && pixels[p - width] == color) {
                    ids[p - width] = id;
                    stack[top++] = p - width;
                }
                if (p + width < ids.length && ids[p + width] < 0 && pixels[p + width] == color) {
                    ids[p + width] = id;
                    stack[top++] = p + width;
                }
            }
        }
        colors = Arrays.copyOf(found, count);
    }

    /**
     * The region at pixel (x, y), or -1 outside the picture.
     */
    int regionAt(int x, int y) {
        if (x < 0 || y < 0 || x >= width || y >= height) {
            return -1;
        }
        return ids[y * width + x];
    }

    /**
     * The picture's pixels with each region in the colour given for it.
     */
    int[] compose(int[] regionColors) {
        int[] pixels = new int[ids.length];
        for (int i = 0; i < ids.length; i++) {
            pixels[i] = regionColors[ids[i]];
        }
        return pixels;
    }

    final int width;
    final int height;
    /** The region of each pixel, row by row. */
    final int[] ids;
    /** The original colour of each region. */
    final int[] colors;
}
