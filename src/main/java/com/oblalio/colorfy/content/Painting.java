/*
 * Wraps one painting image name and resolves it to a drawable resource and to its PaintHistory,
 * which loads lazily on first use.
 */
package com.oblalio.colorfy.content;

import android.content.Context;

import com.oblalio.colorfy.drawing.PaintHistory;
import com.oblalio.colorfy.preferences.AppPreferences;

public class Painting {

    private String name;
    private PaintHistory file;
    private Context context;

    protected Painting(String name, Context context) {
        this.name = name;
        this.context = context;
        file = new PaintHistory(name);
    }

    public String getName() {
        return name;
    }

    /**
     * Looks up a drawable named exactly like the painting; getIdentifier returns 0 when none
     * exists.
     */
    public int getResourceId() {
        return context.getResources().getIdentifier(name , "drawable", context.getPackageName());
    }

    public PaintHistory getFile() {
        if (!file.isLoaded()) {
            file.load(context);
        }
        return file;
    }

    /**
     * Loads the history if needed; a painting counts as downloaded once its history size is above
     * zero.
     */
    public boolean isDownloaded() {
        if (!file.isLoaded()) {
            file.load(context);
        }
        return file.getSize() > 0;
    }

    public boolean isUnlocked(Context context) {
        return isDownloaded() || AppPreferences.isPaintingImageObtained(name, context);
    }

    public void unlock(Context context) {
        AppPreferences.setPaintingImageObtained(name, true, context);
    }

}
