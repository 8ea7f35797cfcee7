/*
 * A process-wide singleton that holds the user's place in the app: gallery and painting indices, a
 * fragment's name and arguments, and a three-slot history of recently used colors. saveState
 * writes these into a Bundle under fixed keys, and restoreState reads them back, substituting
 * defaults for missing entries. Fragments share the single instance through the getters and
 * setters.
 */
package com.oblalio.colorfy;

import android.graphics.Color;
import android.os.Bundle;

/**
 * This class will have the state of the app for saving/retrieving
 */
public class NavigationState {

    /**
     * -1 means none has been chosen. restoreState uses the same default when the key is missing.
     */
    private int galleryIndex = -1;
    private int paintingIndex = -1;
    private String fragmentName;
    private Bundle fragmentArgs = null;
    /**
     * Index 0 holds the most recent color. getColor guards the length because restoreState can
     * install a saved array of a different size.
     */
    private int[] colorsHistory = new int[3];

    private static NavigationState instance;
    public static NavigationState getInstance(){
        synchronized (NavigationState.class) {
            if (instance == null) {
                instance = new NavigationState();
            }
            return instance;
        }
    }

    private NavigationState() {
        resetColors();
    }

    public void restoreState(Bundle savedInstanceState) {
        // A null bundle leaves every field unchanged.
        if (savedInstanceState != null) {
            galleryIndex = savedInstanceState.getInt("gallery_index", -1);
            paintingIndex = savedInstanceState.getInt("painting_index", -1);
            fragmentName = savedInstanceState.getString("frag_name");
            fragmentArgs = savedInstanceState.getBundle("frag_args");
            // After a restore, fragmentArgs is never null, even if none was saved.
            if (fragmentArgs == null) {
                fragmentArgs = new Bundle();
            }

            colorsHistory = savedInstanceState.getIntArray("colors_hist");
            if (colorsHistory == null) {
                // resetColors writes indices 0 to 2, so it needs a fresh three-slot array first.
                colorsHistory = new int[3];
                resetColors();
            }
        }
    }

    public void saveState(Bundle outState) {
        if(outState != null){
            outState.putInt("gallery_index", galleryIndex);
            outState.putInt("painting_index", paintingIndex);
            outState.putIntArray("colors_hist", colorsHistory);
            outState.putString("frag_name", fragmentName);
            // Null args are left out here, and restoreState then turns them into an empty Bundle.
            if (fragmentArgs != null) {
                outState.putBundle("frag_args", fragmentArgs);
            }
        }
    }

    public void resetColors() {
        colorsHistory[0] = Color.parseColor("#f7aec2");
        colorsHistory[1] = Color.parseColor("#ace0ee");
        colorsHistory[2] = Color.parseColor("#ffdd00");
    }

    /**
     * Moves the color to the front without duplicating the first two slots. Starting from [A, B,
     * C]: adding A changes nothing, adding B gives [B, A, C], adding C gives [C, A, B], and adding
     * D gives [D, A, B].
     */
    public void addColor(int color) {
        if (color != colorsHistory[0]) {
            if (color == colorsHistory[1]) {
                colorsHistory[1] = colorsHistory[0];
                colorsHistory[0] = color;
            } else { // other color, add to pos 0 and shift all others (pushing off 3rd)
                colorsHistory[2] = colorsHistory[1];
                colorsHistory[1] = colorsHistory[0];
                colorsHistory[0] = color;
            }
        }
    }

    public int getColor(int pos) {
        // Positions at or past the end return 0 instead of throwing.
        if (pos >= colorsHistory.length) {
            return 0;
        }
        return colorsHistory[pos];
    }

    public int getGalleryIndex() {
        return galleryIndex;
    }

    public void setGalleryIndex(int galleryIndex) {
        this.galleryIndex = galleryIndex;
    }

    public int getPaintingIndex() {
        return paintingIndex;
    }

    public void setPaintingIndex(int paintingIndex) {
        this.paintingIndex = paintingIndex;
    }

    public void setFragmentClass(Class<?> cls) {
        // getCanonicalName returns null for anonymous and local classes, so such a class would be
        // stored and saved with a null name.
        this.fragmentName = cls.getCanonicalName();
    }

    public String getFragmentName() {
        return fragmentName;
    }

    public void setFragmentArgs(Bundle args) {
        this.fragmentArgs = args;
    }

    public Bundle getFragmentArgs() {
        return fragmentArgs;
    }
}
