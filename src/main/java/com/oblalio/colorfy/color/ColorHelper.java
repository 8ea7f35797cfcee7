package com.oblalio.colorfy.color;

import android.graphics.Color;

/**
 * Colour helpers for the screens, such as the status-bar shade of the selected colour.
 */
public class ColorHelper {

    private static ColorHelper instance;

    public static ColorHelper getInstance() {
        synchronized (ColorHelper.class) {
            if (instance == null) {
                instance = new ColorHelper();
            }
            return instance;
        }
    }

    private ColorHelper() {
    }

    /**
     * A darker shade: each of red, green and blue at 80%, alpha kept. For example #f7aec2 gives
     * #c58b9b.
     */
    public int getShade(int color) {
        return Color.argb(Color.alpha(color),
                Color.red(color) * 8 / 10,
                Color.green(color) * 8 / 10,
                Color.blue(color) * 8 / 10);
    }
}
