/*
 * Shows a looping frame animation while work is prepared, and fades it in and out. showLoading
 * starts the frame animation, fades in the activity's loading_layout if it is hidden, and runs the
 * given task once that fade ends. hideLoading fades out this fragment's own view, then stops the
 * animation and hides the view. frameAnimation is only set in onCreateView, so both calls need the
 * view to exist first, and the loading flag tracks the state between them.
 */
package com.oblalio.colorfy.util;

import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.colorfy.app.R;

public class LoadingFragment extends Fragment{
	AnimationDrawable frameAnimation;
    public boolean loading = false;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_loading, container, false);
        ImageView img = (ImageView) v.findViewById(R.id.imageViewLoading);
        // The image's drawable must be an AnimationDrawable, or this cast fails.
        frameAnimation = (AnimationDrawable) img.getDrawable();
        ViewStyler.applyStyle(getActivity(), v);

        return v;
    }
    
    /**
     * Passing false leaves everything unchanged; with true, loading stays set until the fade-out
     * ends.
     */
    public void hideLoading(boolean hide){
        if (hide){//un-reactivate when finished loading
            Animation fadeOut = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out_05);
            fadeOut.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    loading = false;
                    frameAnimation.stop();
                    View v = getView();
                    if (v!=null)
                        v.setVisibility(View.GONE);
                }
            });
            View v = getView();
            if (v!=null)
                v.startAnimation(fadeOut);
        }
    }

    public void showLoading(final Runnable runnable){
        loading = true;
        frameAnimation.selectDrawable(0);
        frameAnimation.start();
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final View loadingLayout = getActivity().findViewById(R.id.loading_layout);
                // Only a GONE layout is faded in, and only then does the task run; if the layout
                // is already visible or invisible, the runnable is never called.
                switch (loadingLayout.getVisibility()){//Deactivate while loading
                    case View.GONE:
                        loadingLayout.setVisibility(View.VISIBLE);
                        Animation fadeIn = AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in_05);
                        fadeIn.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                // The task starts only after the fade-in finishes, so the loading
                                // screen is fully shown first.
                                runnable.run();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        loadingLayout.startAnimation(fadeIn);
                    default:
                        break;
                }
            }
        });
    }
}
