package com.oblalio.colorfy.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Contains helper methods for loading bitmaps in a memory efficient manner
 */
public class BitmapLoader {

    /**
     * Calculates the sample size for an image whose bounds have been decoded into {@code options},
     * based on the ratio between its shorter side and the matching requested side
     *
     * @param options The {@code BitmapFactory.Options} holding the decoded bounds of the image
     * @param reqWidth The desired width of the final bitmap
     * @param reqHeight The desired height of the final bitmap
     * @return The sample size, or 1 if the image already fits the requested size
     */
    private static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        // The decode bounds pass fills outWidth and outHeight, or sets them to -1 if the image
        // could not be read, which gives a sample size of 1.
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Only ever shrinks: an image no larger than the request on both sides keeps a sample size
        // of 1.
        if (height > reqHeight || width > reqWidth) {

            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) reqHeight);
            // A requested side of 0 makes the float division infinite, and Math.round turns that
            // into Integer.MAX_VALUE.
            final int widthRatio = Math.round((float) width / (float) reqWidth);

            // Use the ratio of the shorter side
            inSampleSize = width > height ? heightRatio : widthRatio;
        }
        return inSampleSize;
    }

    /**
     * Loads the {@code resources} image at {@code resourceId} downsampled toward
     * {@code reqWidth} and {@code reqHeight}
     *
     * @param resources The {@code Resources} which contains the image to be loaded
     * @param resourceId The ID of the resource image to be loaded
     * @param reqWidth The desired width of the loaded image
     * @param reqHeight The desired height of the loaded image
     * @return A downsampled RGB_565 bitmap of the requested image
     */
    public static Bitmap decodeSampledResource(Resources resources, int resourceId, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass allocates no pixels and returns no bitmap; it only reads the dimensions.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(resources, resourceId, options);

        // Calculate inSampleSize
        options.inJustDecodeBounds = false;
        // RGB_565 takes 2 bytes per pixel instead of 4 and drops alpha.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        // This must come after the bounds pass, because it reads outWidth and outHeight.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        return BitmapFactory.decodeResource(resources, resourceId, options);
    }

    /**
     * Loads the image located at {@code filePath} downsampled toward
     * {@code reqWidth} and {@code reqHeight}
     *
     * @param filePath The path to the image to be loaded
     * @param reqWidth The desired width of the loaded image
     * @param reqHeight The desired height of the loaded image
     * @return A downsampled RGB_565 bitmap of the requested image
     */
    public static Bitmap decodeSampledFile(String filePath, int reqWidth, int reqHeight){
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Same two-pass decode as decodeSampledResource, reading the file twice.
        BitmapFactory.decodeFile(filePath, options);

        // Calculate inSampleSize
        options.inJustDecodeBounds = false;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        return BitmapFactory.decodeFile(filePath, options);
    }
}
