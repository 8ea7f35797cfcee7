package com.oblalio.colorfy.drawing;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * One GL texture loaded from a Bitmap. Like ShaderProgram, use it on the thread that owns the GL
 * context. The bitmap is not kept, so the caller may recycle it once this is built.
 */
class Texture {

    /**
     * filter is GL_NEAREST or GL_LINEAR, for both minifying and magnifying. Edges are clamped, so
     * sizes that are not powers of two work on GLES 2.
     */
    Texture(Bitmap bitmap, int filter) {
        int[] ids = new int[1];
        GLES20.glGenTextures(1, ids, 0);
        textureId = ids[0];

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    /**
     * Replaces the pixels from (x, y) on with those of bitmap.
     */
    void update(int x, int y, Bitmap bitmap) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, x, y, bitmap);
    }

    void release() {
        GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
    }

    int textureId;
}
