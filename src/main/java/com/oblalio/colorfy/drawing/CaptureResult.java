package com.oblalio.colorfy.drawing;

import android.graphics.Bitmap;

/**
 * The coloured picture a save produced. The bitmap is the receiver's to keep or recycle.
 */
public class CaptureResult {

    CaptureResult(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    private Bitmap bitmap;
}
