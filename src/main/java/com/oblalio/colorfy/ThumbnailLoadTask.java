package com.oblalio.colorfy;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.oblalio.colorfy.util.BitmapLoader;

import java.lang.ref.WeakReference;

class ThumbnailLoadTask extends AsyncTask {

    final GallerySelectionFragment fragment;
    private int resId = 0;
    /**
     * Only the view is held weakly, so a pending task does not keep the thumbnail alive; the
     * fragment is held strongly.
     */
    private final WeakReference<ThumbnailView> viewRef;

    public ThumbnailLoadTask(GallerySelectionFragment fragment, ThumbnailView thumbnail) {
        super();
        this.fragment = fragment;
        this.viewRef = new WeakReference<ThumbnailView>(thumbnail);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // Works because the caller passes an Integer[]. A bare Integer would arrive inside an
        // Object[], and this cast would throw outside the try.
        return decodeThumbnail((Integer[]) params);
    }

    @Override
    protected void onPostExecute(Object bitmap) {
        applyBitmap((Bitmap) bitmap);
    }

    protected Bitmap decodeThumbnail(Integer... params) {
        Bitmap res = null;
        try {
            // resId holds the drawable resource id. If the view is gone, get() returns null and
            // the exception is caught. The result is a null bitmap, which applyBitmap ignores.
            this.resId = params[0];
            res = BitmapLoader.decodeSampledResource(
                    fragment.getResources(), this.resId,
                    this.viewRef.get().getImageWidth(),
                    this.viewRef.get().getImageHeight());
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return res;
    }

    protected void applyBitmap(Bitmap bmp) {
        // push the bitmap to the thumbnail view if it still exists
        if (viewRef != null && bmp != null) {
            final ThumbnailView imageView = viewRef.get();
            if (imageView != null) {
                imageView.setImageBitmap(bmp);
            }
        }
    }
}
