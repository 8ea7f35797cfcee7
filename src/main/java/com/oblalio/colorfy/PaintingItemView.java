/*
 * Builds one tile of the painting picker by inflating the selection item layout into itself and
 * keeping its image, container and lock views. The lock view is hidden at construction when the
 * painting is unlocked or the gallery unlock attempt succeeds. setImageBitmap fades a decoded
 * thumbnail in and keeps a reference to it, so that clearImage can later blank the view and
 * recycle that bitmap.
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
import com.oblalio.colorfy.content.Gallery;
import com.oblalio.colorfy.content.Painting;

public class PaintingItemView extends RelativeLayout {
    Context context;
    ImageView image;
    public ImageView lock;

    private Bitmap bitmap;

    private FrameLayout imageContainer;

    public PaintingItemView(Context context, Gallery gallery, Painting painting) {
        super(context);
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.painting_selection_item, this);
        imageContainer = (FrameLayout) findViewById(R.id.painting_selection_item_image_container);
        image = (ImageView) findViewById(R.id.painting_selection_item_image);
        lock = (ImageView) findViewById(R.id.lock);
        // Short-circuit order matters: tryUnlock runs only when the painting itself is not already
        // unlocked.
        if(painting.isUnlocked(context) || gallery.tryUnlock(context)){
            lock.setVisibility(View.GONE);
        }
    }

    @Override
    public void setOnClickListener(OnClickListener onClickListener){
        imageContainer.setOnClickListener(onClickListener);
    }

    public void hideLock(){
        lock.setVisibility(View.GONE);
    }

    public void setImageBitmap(Bitmap bitmap){
        image.setImageBitmap(bitmap);
        //Fade action
        Animation fadeIn = AnimationUtils.loadAnimation(context, R.anim.fade_in_05);

        fadeIn.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationEnd(Animation animation)
            {
                image.setVisibility(View.VISIBLE);
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        });

        image.startAnimation(fadeIn);
        // Kept so clearImage can recycle the bitmap this view was given.
        this.bitmap = bitmap;
    }

    /**
     * This is the laid-out size of the image view, so before layout it is 0.
     */
    public int getImageHeight() {
        return image.getHeight();
    }

    public int getImageWidth() {
        return image.getWidth();
    }

    public void clearImage() {

        if (image != null) {
            // The image is replaced with a transparent color before recycling, so the view no
            // longer draws the bitmap being freed.
            image.setImageResource(android.R.color.transparent);

            if(this.bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
                this.bitmap = null;
            }
        }
    }
}
