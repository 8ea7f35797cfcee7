package com.oblalio.colorfy.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.oblalio.colorfy.content.Painting;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes and finds the PNG images of saved paintings and their share copies. Images go to the
 * app's external files folder, which other apps can read through file:// Uris, and to the private
 * files folder when external storage is missing or refuses the write. getFile's internal flag
 * picks between the two places.
 */
public class ImageSaver {

    private static final String SHARE_PREFIX = "sharingCFGFF";

    private static ImageSaver instance;

    /**
     * Each call builds a new instance on the application context, so calling it again (as a
     * recreated activity does) only swaps in an equal one.
     */
    public static void init(Context context) {
        synchronized (ImageSaver.class) {
            instance = new ImageSaver(context.getApplicationContext());
        }
    }

    /**
     * Throws until init has run once.
     */
    public static ImageSaver getInstance() {
        synchronized (ImageSaver.class) {
            if (instance == null) {
                throw new IllegalStateException("Call init() first!");
            }
            return instance;
        }
    }

    private ImageSaver(Context context) {
        this.context = context;
    }

    /**
     * The image file named name, in the private files folder when internal is true, otherwise in
     * the external one (the private one again when there is no external storage). The file may not
     * exist.
     */
    public File getFile(String name, boolean internal) {
        File dir = internal ? null : context.getExternalFilesDir(null);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return new File(dir, name + ".png");
    }

    public boolean hasSavedImage(Painting painting) {
        return getFile(painting.getName(), false).exists() || getFile(painting.getName(), true).exists();
    }

    /**
     * True when the painting has regions painted now.
     */
    public boolean hasProgress(Painting painting) {
        return painting.getFile().getPaintedCount() > 0;
    }

    /**
     * Deletes the painting's history and saved images, so it opens blank.
     */
    public void reset(Painting painting, Context context) {
        painting.getFile().clear();
        getFile(painting.getName(), false).delete();
        getFile(painting.getName(), true).delete();
    }

    /**
     * Writes bitmap as a PNG named name, to the external place, or to the private one when that
     * fails. Returns the file written, or null when neither write worked. The bitmap is not kept.
     */
    public File saveBitmap(String name, Bitmap bitmap) {
        File file = getFile(name, false);
        if (!writePng(file, bitmap)) {
            file = getFile(name, true);
            if (!writePng(file, bitmap)) {
                return null;
            }
        }
        return file;
    }

    /**
     * Deletes the share copies that earlier visits to the share screen wrote, in both places.
     */
    public void clearCache() {
        deleteShareCopies(getFile(SHARE_PREFIX, false).getParentFile());
        deleteShareCopies(getFile(SHARE_PREFIX, true).getParentFile());
    }

    private static void deleteShareCopies(File dir) {
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.getName().startsWith(SHARE_PREFIX)) {
                    f.delete();
                }
            }
        }
    }

    private static boolean writePng(File file, Bitmap bitmap) {
        try {
            FileOutputStream out = new FileOutputStream(file);
            try {
                return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            Log.e("ImageSaver", "Failed to write " + file, e);
            return false;
        }
    }

    private Context context;
}
