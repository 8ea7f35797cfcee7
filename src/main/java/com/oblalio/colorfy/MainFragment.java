/*
 * Start screen: a tap anywhere on the root view opens GallerySelectionFragment with fades. After
 * the first layout, both island images are resized to the root's full width at a 640:360 ratio.
 * onResume stops the music before resuming.
 */
package com.oblalio.colorfy;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.oblalio.colorfy.util.ViewStyler;
import com.colorfy.app.R;

public class MainFragment extends BaseFragment {
    public MainFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        // The whole root view acts as a single button leading to the gallery list.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GallerySelectionFragment fragment = new GallerySelectionFragment();
                showFragmentWithAnimations(fragment, R.anim.fade_in, R.anim.fade_out);
            }
        });

        final ImageView topIsland = (ImageView) rootView.findViewById(R.id.main_bg_top);
        final ImageView bottomIsland = (ImageView) rootView.findViewById(R.id.main_bg_bottom);

        // The root's width is known only after layout, so the resize waits for a global layout
        // callback.
        final ViewTreeObserver observer = rootView.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself first, because the requestLayout calls below
                    // start another layout pass that would otherwise run this code again.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        rootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }

                    topIsland.getLayoutParams().width = rootView.getWidth();
                    // Height is width × 360 / 640 in integer math. For example, a 1080-pixel width
                    // gives 388800 / 640 = 607.
                    topIsland.getLayoutParams().height = rootView.getWidth() * 360 / 640;
                    topIsland.requestLayout();

                    bottomIsland.getLayoutParams().width = rootView.getWidth();
                    bottomIsland.getLayoutParams().height = rootView.getWidth() * 360 / 640;
                    bottomIsland.requestLayout();

                    // Lays the root out again so its children are placed around the new image
                    // sizes.
                    rootView.requestLayout();
                }
            });
        }

        ViewStyler.applyStyle(getActivity(), rootView);

        return rootView;
    }

    @Override
    public void onResume() {
        // Stops the music started in GallerySelectionFragment's view setup before super.onResume() runs.
        MusicPlayer.getInstance().stop();
        super.onResume();
    }
}
