package com.oblalio.colorfy.drawing;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MotionEvent;

import com.oblalio.colorfy.content.Painting;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Map;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows one painting, fitted to the view and centred, and colours it. The regions, fills, undos
 * and saves are worked out on the main thread (saves finish on a background thread); the GL thread
 * only uploads and draws them. The painting is drawn first (mode 99), then the painted regions over
 * it (mode 0): the groups texture holds each pixel's region id (low byte in red, high byte in
 * green) and the 256x256 colours texture holds each region's fill at (id % 256, id / 256), clear
 * where unpainted. So the view shows up to 65536 regions.
 */
public class DrawingView extends GLSurfaceView {

    private static final int COLORS_SIZE = 256;

    public DrawingView(Context context, Painting painting, GameListener listener) {
        super(context);
        this.painting = painting;
        this.listener = listener;
        history = painting.getFile();
        regionMap = loadRegions(context.getResources(), painting.getResourceId());

        setEGLContextClientVersion(2);
        setRenderer(new PaintingRenderer());
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public void setSelectedColor(int color) {
        selectedColor = color;
    }

    public void setGameListener(GameListener listener) {
        this.listener = listener;
    }

    /**
     * A touch going down tells the listener; a touch coming up fills the region under it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            if (listener != null) {
                listener.onTouch();
            }
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            float[] fit = getFit(getWidth(), getHeight());
            int x = (int) Math.floor((event.getX() - fit[1]) / fit[0]);
            int y = (int) Math.floor((event.getY() - fit[2]) / fit[0]);
            fill(regionMap.regionAt(x, y));
        }
        return true;
    }

    /**
     * Takes back the last fill still in effect. Does nothing when there is none.
     */
    public void undo() {
        int region = history.undo();
        if (region >= 0) {
            showRegion(region);
        }
    }

    /**
     * Takes the region colours on this thread, then on a background thread composes the coloured
     * picture, writes it as the painting's image and writes the history. The callback is called on
     * the main thread.
     */
    public void save(final SaveCallback callback) {
        if (saving) {
            callback.onAlreadyRunning();
            return;
        }
        saving = true;
        final int[] regionColors = regionMap.colors.clone();
        for (Map.Entry<Integer, Integer> entry : history.getPaintedRegions().entrySet()) {
            regionColors[entry.getKey()] = entry.getValue();
        }
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    bitmap = Bitmap.createBitmap(regionMap.compose(regionColors), regionMap.width, regionMap.height, Bitmap.Config.ARGB_8888);
                    if (ImageSaver.getInstance().saveBitmap(painting.getName(), bitmap) == null) {
                        bitmap = null;
                    } else {
                        history.write();
                    }
                } catch (Exception e) {
                    Log.e("DrawingView", "Failed to save " + painting.getName(), e);
                    bitmap = null;
                }
                final Bitmap result = bitmap;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        saving = false;
                        if (result != null) {
                            callback.onSaved(new CaptureResult(result));
                        } else {
                            callback.onFailed();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Frees the GL textures. The regions stay, so a surface made again later uploads them anew.
     */
    public void release() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                releaseTextures();
            }
        });
    }

    /**
     * Decodes the drawable at its own pixel size and in ARGB_8888, so the colours are exact. A
     * missing drawable gives an empty map.
     */
    private static RegionMap loadRegions(Resources resources, int resourceId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap = BitmapFactory.decodeResource(resources, resourceId, options);
        if (bitmap == null) {
            Log.e("DrawingView", "No drawable " + resourceId);
            return new RegionMap(new int[0], 0, 0);
        }
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RegionMap map = new RegionMap(pixels, bitmap.getWidth(), bitmap.getHeight());
        bitmap.recycle();
        return map;
    }

    private void fill(int region) {
        if (region < 0) {
            return;
        }
        boolean wasPainted = history.getPaintedRegions().containsKey(region);
        history.addFill(region, selectedColor);
        showRegion(region);
        if (listener != null) {
            listener.onStep(history.getFillCount());
        }
        if (listener != null && !wasPainted && history.getPaintedCount() == regionMap.colors.length) {
            listener.onComplete();
        }
    }

    /**
     * Sends the region's colour in the history (clear when unpainted) to the colours texture.
     */
    private void showRegion(final int region) {
        Integer fill = history.getPaintedRegions().get(region);
        final int color = fill == null ? 0 : fill;
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (colorsTexture != null && region < COLORS_SIZE * COLORS_SIZE) {
                    Bitmap texel = Bitmap.createBitmap(new int[] {color}, 1, 1, Bitmap.Config.ARGB_8888);
                    colorsTexture.update(region % COLORS_SIZE, region / COLORS_SIZE, texel);
                    texel.recycle();
                }
            }
        });
        requestRender();
    }

    /**
     * The scale and the x and y offsets that fit the painting into a width x height area, centred.
     */
    private float[] getFit(int width, int height) {
        float scale = Math.min((float) width / regionMap.width, (float) height / regionMap.height);
        return new float[] {scale, (width - regionMap.width * scale) / 2, (height - regionMap.height * scale) / 2};
    }

    // GL thread only from here on

    private void uploadTextures() {
        if (regionMap.ids.length == 0) {
            return;
        }
        int[] groups = new int[regionMap.ids.length];
        for (int i = 0; i < groups.length; i++) {
            int id = regionMap.ids[i];
            groups[i] = 0xff000000 | (id & 0xff) << 16 | (id >> 8 & 0xff) << 8;
        }
        int[] colors = new int[COLORS_SIZE * COLORS_SIZE];
        for (Map.Entry<Integer, Integer> entry : history.getPaintedRegions().entrySet()) {
            if (entry.getKey() < colors.length) {
                colors[entry.getKey()] = entry.getValue();
            }
        }
        baseTexture = makeTexture(regionMap.compose(regionMap.colors), regionMap.width, regionMap.height, GLES20.GL_LINEAR);
        groupsTexture = makeTexture(groups, regionMap.width, regionMap.height, GLES20.GL_NEAREST);
        colorsTexture = makeTexture(colors, COLORS_SIZE, COLORS_SIZE, GLES20.GL_NEAREST);
    }

    private static Texture makeTexture(int[] pixels, int width, int height, int filter) {
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        Texture texture = new Texture(bitmap, filter);
        bitmap.recycle();
        return texture;
    }

    private void releaseTextures() {
        for (Texture texture : new Texture[] {baseTexture, groupsTexture, colorsTexture}) {
            if (texture != null) {
                texture.release();
            }
        }
        baseTexture = null;
        groupsTexture = null;
        colorsTexture = null;
    }

    private void drawQuad() {
        program.setMvpMatrix(mvpMatrix);
        quad.position(0);
        GLES20.glVertexAttribPointer(program.getVertexPosLocation(), 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(program.getVertexPosLocation());
        quad.position(2);
        GLES20.glVertexAttribPointer(program.getTexCoordLocation(), 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(program.getTexCoordLocation());
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    private class PaintingRenderer implements Renderer {

        /**
         * A new surface has a new GL context, so the textures of an old one are gone.
         */
        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            program = new ShaderProgram(getContext());
            // x, y in painting pixels, then u, v
            float w = regionMap.width;
            float h = regionMap.height;
            float[] vertices = {0, 0, 0, 0, w, 0, 1, 0, 0, h, 0, 1, w, h, 1, 1};
            quad = ByteBuffer.allocateDirect(vertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
            quad.put(vertices);
            baseTexture = null;
            groupsTexture = null;
            colorsTexture = null;
            uploadTextures();
        }

        /**
         * Shows painting pixels in the same fit as the touches use, with y going down.
         */
        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            GLES20.glViewport(0, 0, width, height);
            float[] fit = getFit(width, height);
            Matrix.orthoM(mvpMatrix, 0, -fit[1] / fit[0], (width - fit[1]) / fit[0], (height - fit[2]) / fit[0], -fit[2] / fit[0], -1, 1);
        }

        /**
         * Textures hold premultiplied colours, so both passes blend with ONE, ONE_MINUS_SRC_ALPHA
         * over white.
         */
        @Override
        public void onDrawFrame(GL10 gl) {
            GLES20.glClearColor(1, 1, 1, 1);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            if (baseTexture == null) {
                return;
            }
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            program.bindTexture(baseTexture);
            drawQuad();
            program.bindTextures(groupsTexture, colorsTexture);
            drawQuad();
        }
    }

    private final Painting painting;
    private final PaintHistory history;
    private final RegionMap regionMap;
    private GameListener listener;
    private int selectedColor;
    private boolean saving;

    // GL thread only
    private ShaderProgram program;
    private FloatBuffer quad;
    private final float[] mvpMatrix = new float[16];
    private Texture baseTexture;
    private Texture groupsTexture;
    private Texture colorsTexture;
}
