package com.oblalio.colorfy.util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Gives the app's text its typeface: the platform's bold sans-serif, so no font file is needed.
 */
public class ViewStyler {

    /**
     * Sets the typeface on view and, for a ViewGroup, on every TextView below it (buttons
     * included, since they are TextViews).
     */
    public static void applyStyle(Context context, View view) {
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                applyStyle(context, group.getChildAt(i));
            }
        }
    }
}
