/*
 * Shows a finished painting behind its fading-out original and lets the user share a framed,
 * logo-stamped copy of it. onCreateView reads the painting name, resource id, gallery position and
 * origin flag from the arguments. It takes the finished bitmap from a CaptureResult set beforehand
 * or decodes the saved file, then builds the share image with createShareBitmap and saves it to a
 * timestamped file whose Uri shareWith uses. Share buttons are filled from the detected targets,
 * navigateBack returns to the drawing or to the gallery depending on the origin flag, and
 * onDestroyView recycles both bitmaps.
 */
package com.oblalio.colorfy;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.bugreport.log.RemoteLog;
import com.colorfy.app.R;
import com.oblalio.colorfy.drawing.CaptureResult;
import com.oblalio.colorfy.drawing.ImageSaver;
import com.oblalio.colorfy.preferences.AppPreferences;
import com.oblalio.colorfy.sharing.ShareIntents;
import com.oblalio.colorfy.sharing.ShareTarget;
import com.oblalio.colorfy.util.BitmapLoader;
import com.oblalio.colorfy.util.ViewStyler;

import java.io.File;
import java.util.List;

public class SharePaintingFragment extends BaseFragment {
    private Bitmap finishedBitmap, originalBitmap;
    private String paintingName;
    private Uri shareUri;
    private ImageView finishedImageView, originalImageView;
    private boolean shownFromDrawing = false;
    private CaptureResult paintingSource;
    private int galleryPos;
    private int paintingResId;
    List<ShareTarget> shareOptions;
    /**
     * Five fixed button slots: targets beyond the fifth get no button, and unused slots are
     * hidden.
     */
    private int[] shareButtonIds = {R.id.sharebutton1, R.id.sharebutton2, R.id.sharebutton3, R.id.sharebutton4, R.id.sharebutton5};
    /**
     * Set when a share starts and cleared in onPause, so the generic button ignores taps until the
     * user has left and returned.
     */
    boolean shareInProgress = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //Clear cached images of ImageSaver
        ImageSaver.getInstance().clearCache();
        View root = inflater.inflate(R.layout.fragment_share_painting, container, false);
        finishedImageView = (ImageView) root.findViewById(R.id.finished_painting);
        paintingName = getArguments().getString("painting_img_name");
        paintingResId = getArguments().getInt("painting_res_id");
        // The origin flag is optional; without it the field stays false and back leads to the
        // painting selection screen.
        if(getArguments().containsKey("share_or_home")) {
            shownFromDrawing = getArguments().getBoolean("share_or_home");
        }
        galleryPos = getArguments().getInt("galleryPos");

        // The file saved under the painting name backs both the fallback decode below and the Uri
        // used to query share targets.
        File paintingFile = ImageSaver.getInstance().getFile(paintingName, false);
        Uri paintingUri = Uri.fromFile(paintingFile);

        // setPaintingSource must be called before the view is created to take effect. Otherwise,
        // or once onDestroyView has recycled that bitmap (back to this screen), the saved file is
        // decoded.
        if (paintingSource != null) {
            finishedBitmap = paintingSource.getBitmap();
        }
        if (finishedBitmap == null || finishedBitmap.isRecycled()) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // inScaled false keeps the file's pixel size instead of scaling it to the screen
            // density, so the share image matches the saved painting.
            options.inScaled = false;
            finishedBitmap = BitmapFactory.decodeFile(paintingFile.getAbsolutePath(), options);
        }

        // Targets are looked up with the raw painting Uri, but the buttons share shareUri, the
        // framed copy built below.
        shareOptions = ShareIntents.getShareTargets(getContext(), paintingUri, RemoteConfig.get().getSharingText());
        boolean hasShareOptions = false;

        for (int i = 0; i < shareButtonIds.length; ++i) {
            Button shareButton = (Button) root.findViewById(shareButtonIds[i]);
            if(i < shareOptions.size()) {
                final ShareTarget shareTarget = shareOptions.get(i);
                shareButton.setBackgroundResource(shareTarget.getIconRes());
                shareButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The selected flag blocks repeat taps on the same target until onPause
                        // clears it.
                        if(!shareTarget.isSelected()) {
                            shareTarget.setSelected(true);
                            shareWith(shareTarget);
                        }
                    }
                });
                hasShareOptions = true;
            } else {
                shareButton.setVisibility(View.GONE);
            }
        }

        ImageView genericShareButton = (ImageView) root.findViewById(R.id.sharebutton6);
        genericShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!shareInProgress) {
                    shareWith(null);
                }
            }
        });
        genericShareButton.setVisibility(View.VISIBLE);

        // With no detected targets, the icon-style generic button is swapped for a text button
        // that opens the generic chooser.
        if(!hasShareOptions) {
            genericShareButton.setVisibility(View.GONE);
            TextView textShareButton = (TextView) root.findViewById(R.id.sharebutton7);
            textShareButton.setVisibility(View.VISIBLE);
            textShareButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    shareWith(null);
                }
            });
        }

        View back = root.findViewById(R.id.LaterText);
        if (shownFromDrawing) {
            ((TextView)back).setText(this.getString(R.string.select_gallery_back_text));
        }
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                navigateBack();
            }
        });


        originalImageView = (ImageView) root.findViewById(R.id.original_painting);
        originalImageView.setVisibility(View.VISIBLE);
        // The declared layout size is used, since the view is not yet laid out while onCreateView
        // runs.
        originalBitmap = BitmapLoader.decodeSampledResource(getResources(), paintingResId, originalImageView.getLayoutParams().width, originalImageView.getLayoutParams().height);
        Bitmap shareBitmap = createShareBitmap();
        // The timestamp makes each creation of the view write its own share file. The composed
        // bitmap is recycled right after saving, since only the file is shared.
        File shareFile = ImageSaver.getInstance().saveBitmap("sharingCFGFF" + System.currentTimeMillis(), shareBitmap);
        shareBitmap.recycle();
        shareUri = Uri.fromFile(shareFile);
        originalImageView.setImageBitmap(originalBitmap);
        Animation fadeOutAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_2);
        final FrameLayout originalPaintingLayout = (FrameLayout) root.findViewById(R.id.original_painting_layout);
        fadeOutAnimation.setAnimationListener(new Animation.AnimationListener()
        {
            public void onAnimationEnd(Animation animation)
            {
                originalPaintingLayout.setVisibility(View.GONE);
            }
            public void onAnimationRepeat(Animation animation) {}
            public void onAnimationStart(Animation animation) {}
        });
        // The original sits on top and fades out over the finished painting, and it is removed
        // from layout once the animation ends.
        originalPaintingLayout.bringToFront();
        originalPaintingLayout.startAnimation(fadeOutAnimation);
        finishedImageView.setImageBitmap(finishedBitmap);

        MainActivity activity = (MainActivity) getContext();
        if(activity != null) {
            activity.setNavigationVisible(true);
            ViewStyler.applyStyle(activity, root);
        }

        return root;
    }

    public void navigateBack() {
        // From the drawing screen, back reopens the same painting in PaintingFragment with
        // fromShare set; otherwise it returns to the painting selection at the same gallery
        // position.
        if(shownFromDrawing){
            Fragment fragment = new PaintingFragment();
            Bundle data = new Bundle();
            final MainActivity activity = (MainActivity) getContext();
            data.putInt("galleryPos", galleryPos);
            data.putString("painting_img_name", paintingName);
            data.putBoolean("fromShare", true);
            activity.setToolbarVisible(false);
            fragment.setArguments(data);
            final Fragment finalFragment = fragment;
            activity.runOnActivity(new Runnable() {
                @Override
                public void run() {
                    activity.navigateTo(finalFragment, R.anim.fade_in, R.anim.fade_out);
                }
            });
        } else {

            Fragment fragment = new PaintingSelectionFragment();
            Bundle data = new Bundle();
            MainActivity activity = (MainActivity) getContext();
            data.putInt("galleryPos", galleryPos);
            activity.setToolbarVisible(false);
            fragment.setArguments(data);
            showFragmentWithAnimations(fragment, R.anim.fade_in, R.anim.fade_out);
        }
    }

    /**
     * Composes the share image: a white canvas about 18.4% larger than the painting on each axis,
     * the frame drawable stretched over it, the painting centred with equal margins, and the logo
     * in the lower right. For a 1000 by 1000 painting, the canvas is roughly 1184 square and the
     * painting starts about 92 px in on each side.
     */
    private Bitmap createShareBitmap() {
        Bitmap bitmap;
        if (finishedBitmap == null) {
            // A 1 by 1 bitmap keeps the later save and recycle working when no painting was
            // decoded, and the case is logged.
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            RemoteLog.log(1, "CreateBitmapForWatermark", "finishedBitmap was null");
        } else {
            bitmap = Bitmap.createBitmap((int) (finishedBitmap.getWidth() * 1.184), (int) (finishedBitmap.getHeight() * 1.184), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawARGB(255, 255, 255, 255);

            Bitmap watermark = BitmapFactory.decodeResource(getResources(), R.drawable.frame);
            canvas.drawBitmap(watermark, null, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), null);
            watermark.recycle();

            // Half of the extra 18.4% goes on each side, which centres the painting.
            int yOffset = (int) (finishedBitmap.getHeight() * ((1.184 - 1) / 2));
            int xOffset = (int) (finishedBitmap.getWidth() * ((1.184 - 1) / 2));
            canvas.drawBitmap(finishedBitmap, null, new Rect(xOffset, yOffset, xOffset + finishedBitmap.getWidth(), yOffset + finishedBitmap.getHeight()), null);

            Bitmap logo = BitmapFactory.decodeResource(getResources(), R.drawable.sharing_logo);
            float logoAspect = (float) logo.getWidth() / (float) logo.getHeight();

            // The logo's right edge sits 2.8% of the width in from the right, and its bottom sits
            // 8.8% of the height up from the bottom. Its width is 23% of the canvas width, and its
            // height follows the logo's aspect ratio. For a canvas near 1184 square, that puts the
            // right edge near 1150, the bottom near 1079 and the width near 272.
            int widthMark = (int) ((1 - 0.028) * bitmap.getWidth());
            int heightMark = (int) ((1 - 0.088) * bitmap.getHeight());
            int logoWidth = (int) (bitmap.getWidth() * 0.23);
            int logoHeight = (int) (0.23 * bitmap.getWidth() / logoAspect);

            // the width-based mark bounds the logo horizontally and the height-based mark vertically
            canvas.drawBitmap(logo, null, new Rect(widthMark - logoWidth, heightMark - logoHeight, widthMark, heightMark), null);
            logo.recycle();
        }
        return bitmap;
    }

    private void shareWith(ShareTarget target) {
        // Marked before anything else, so the generic button cannot start a second share until
        // onPause.
        shareInProgress = true;
        String source = "InExit";
        if (shownFromDrawing) {
            source = "InDrawing";
        }
        Uri uri = shareUri;
        // The tracked count is the number of shares started before this one; it is incremented
        // after the share is launched.
        MusicPlayer.getInstance().trackShareOpened(paintingName, source, AppPreferences.getSharingProcessesInitialized(this.getContext()));
        if(target != null) {
            // A chosen target gets an intent built for it with its own text, while null opens the
            // generic share with the remote sharing text.
            startActivity(ShareIntents.createShareIntent(getContext(), target, uri, ShareIntents.getShareText(target)));
            MusicPlayer.getInstance().trackShareTarget(paintingName, source, AppPreferences.getSharingProcessesInitialized(this.getContext()), target.getKind());
        } else {
            ShareIntents.share(getContext(), uri, RemoteConfig.get().getSharingText());
            MusicPlayer.getInstance().trackShareTarget(paintingName, source, AppPreferences.getSharingProcessesInitialized(this.getContext()), "GenericOption");
        }
        AppPreferences.setSharingProcessesInitialized(AppPreferences.getSharingProcessesInitialized(this.getContext()) + 1, this.getContext());
    }

    @Override
    public void onDestroyView() {
        // Both bitmaps are owned by this fragment and freed when its view goes away.
        if (finishedBitmap != null) {
            if (!finishedBitmap.isRecycled()) {
                finishedBitmap.recycle();
            }
        }
        if (originalImageView != null) {
            // The original view is detached from its bitmap before that bitmap is recycled.
            originalImageView.setImageBitmap(null);
        }
        if (originalBitmap != null) {
            if (!originalBitmap.isRecycled()) {
                originalBitmap.recycle();
            }
        }
        super.onDestroyView();
    }

    public void setPaintingSource(CaptureResult paintingSource) {
        this.paintingSource = paintingSource;
    }
    @Override
    public void onPause() {
        // Leaving the screen, for example to the share app, re-enables every share button.
        shareInProgress = false;
        for (ShareTarget shareTarget : shareOptions) {
            shareTarget.setSelected(false);
        }
        super.onPause();
    }

}
