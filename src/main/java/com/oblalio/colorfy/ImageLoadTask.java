/*
 * Decodes a thumbnail off the main thread and hands it to a PaintingItemView held only weakly, so
 * a discarded view can be collected while decoding runs. doInBackground passes its params to
 * decodeBitmap, which decodes a sampled image sized to the view's current image dimensions.
 * onPostExecute then forwards the result to showBitmap, which sets it only when both the bitmap
 * and the view still exist.
 */
package com.oblalio.colorfy;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.oblalio.colorfy.drawing.ImageSaver;
import com.oblalio.colorfy.util.BitmapLoader;

import java.io.File;
import java.lang.ref.WeakReference;

class ImageLoadTask extends AsyncTask {

    private final WeakReference<PaintingItemView> imageViewRef;
    final PaintingSelectionFragment owner;


    public ImageLoadTask(PaintingSelectionFragment owner, PaintingItemView imageView) {
        super();
        this.owner = owner;
        imageViewRef = new WeakReference<PaintingItemView>(imageView);
    }

    @Override
    protected Bitmap doInBackground(Object... params) {
        return decodeBitmap(params);
    }

    protected Bitmap decodeBitmap(Object... params) {
        Bitmap bitmap = null;

        try {
            // The first param picks the source: an Integer is a drawable resource id, a String is
            // a saved image name, and any other type leaves the result null.
            if(params[0] instanceof Integer) {
                int resId = (Integer)params[0];
                bitmap = BitmapLoader.decodeSampledResource(owner.getResources(), resId, imageViewRef.get().getImageWidth(), imageViewRef.get().getImageHeight());
            } else if(params[0] instanceof String){
                String imgName = (String)params[0];
                File imgFile = ImageSaver.getInstance().getFile(imgName, false);
                // The name is looked up with the false flag first, falling back to the true flag
                // only when that file does not exist.
                if(!imgFile.exists()) {
                    imgFile = ImageSaver.getInstance().getFile(imgName, true);
                }
                bitmap = BitmapLoader.decodeSampledFile(imgFile.getAbsolutePath(), imageViewRef.get().getImageWidth(), imageViewRef.get().getImageHeight());
            }
        } catch (Exception e) {
            // Any decoding failure ends here and the task yields null, which showBitmap then
            // ignores.
            e.printStackTrace();
        }

        return bitmap;
    }

    @Override
    protected void onPostExecute(Object result) {
        showBitmap((Bitmap)result);
    }

    protected void showBitmap(Bitmap bitmap) {
        if(imageViewRef != null && bitmap != null) {
            final PaintingItemView imageView = imageViewRef.get();
            if(imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
