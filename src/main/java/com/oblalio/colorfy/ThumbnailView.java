/*
 * One gallery thumbnail. It inflates gallery_selection_item into itself and fades in a decoded
 * bitmap when setImageBitmap is called. It keeps that bitmap so recycle can free it later. Click
 * listeners are attached to the inner image container rather than to the whole view.
 */
package com.oblalio.colorfy;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.colorfy.app.R;

public class ThumbnailView extends RelativeLayout {

    private Context context;
    /**
     * The last bitmap passed to setImageBitmap; recycle frees it and clears this reference.
     */
    private Bitmap bitmap;

    ImageView imageView;
    private FrameLayout container;

    public ThumbnailView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.gallery_selection_item, this);

        imageView = (ImageView)findViewById(R.id.gallery_selection_item_image);
        container = (FrameLayout)findViewById(R.id.gallery_selection_item_image_container);
    }

    public void setImageBitmap(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        Animation anim = AnimationUtils.loadAnimation(context, R.anim.fade_in_05);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The image is marked visible when the fade-in ends.
                imageView.setVisibility(VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        imageView.startAnimation(anim);
        // Kept so that recycle can free it later.
        this.bitmap = bitmap;
    }

    @Override
    public void setOnClickListener(View.OnClickListener listener) {
        // Forwarded to the container, so only taps inside it reach the listener.
        container.setOnClickListener(listener);
    }

    public void recycle() {
        if (imageView != null) {
            // The image is cleared first so the ImageView no longer draws the bitmap that is about
            // to be freed.
            imageView.setImageResource(android.R.color.transparent);
            if(bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                // Set to null so a second call does nothing, such as when GallerySelectionFragment
                // recycles on the back arrow and again in onDestroyView.
                bitmap = null;
            }
        }
    }

    public int getImageHeight() {
        // Returns the measured size, which is 0 until the view is laid out; this is why
        // GallerySelectionFragment starts decoding only after layout.
        return imageView.getHeight();
    }

    public int getImageWidth() {
        return imageView.getWidth();
    }
}
