/*
 * Shows one painting for coloring. onCreateView looks up the painting named in the arguments,
 * wraps it in a DrawingView, loads the painting's region colors into the shared NavigationState
 * and tints three pencil images with the first three of them. A GameListener passes drawing events
 * back here: it offers a one-time tutorial, hides the tutorial on touch and shows the activity's
 * bottom bar on completion. Leaving goes through exit, which can ask for confirmation first, and
 * then export, which saves the drawing and opens either the share screen or the gallery's painting
 * list, depending on the painted count. onResume and onPause attach and detach the listener and
 * resume or pause the drawing view.
 */
package com.oblalio.colorfy;

import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.colorfy.app.R;
import com.oblalio.colorfy.color.ColorHelper;
import com.oblalio.colorfy.content.ContentManager;
import com.oblalio.colorfy.content.Painting;
import com.oblalio.colorfy.drawing.CaptureResult;
import com.oblalio.colorfy.drawing.DrawingView;
import com.oblalio.colorfy.drawing.GameListener;
import com.oblalio.colorfy.drawing.SaveCallback;
import com.oblalio.colorfy.preferences.AppPreferences;
import com.oblalio.colorfy.util.ViewStyler;

public class PaintingFragment extends BaseFragment {

    /**
     * Created in onCreateView and added to the content container; every later method uses this
     * same instance.
     */
    DrawingView drawingView;
    // set again on every resume, as onPause drops it
    private GameListener gameListener;
    /**
     * Looked up by name in onCreateView. Its file supplies both the region colors and the painted
     * count that the share button and export read.
     */
    Painting painting;
    /**
     * Painted count when the view was built, so export can tell how many regions were filled
     * during this visit.
     */
    int initialPaintedCount;
    private RelativeLayout tutorialScreen;
    private AnimationDrawable tutorialAnimation;
    private RelativeLayout topLayout;
    private LinearLayout bottomLayout;
    private ImageView homeButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_painting, container, false);

        topLayout = (RelativeLayout) view.findViewById(R.id.paintingTop);
        bottomLayout = (LinearLayout) view.findViewById(R.id.paintingBottom);
        homeButton = (ImageView) view.findViewById(R.id.fragment_painting_home_button);

        final Bundle bundle = getArguments();

        // The key painting_img_name is the one PaintingSelectionFragment.startPainting writes.
        painting = ContentManager.getInstance().findPainting(bundle.getString("painting_img_name"));
        gameListener = new GameListener() {
            @Override
            public void onStep(int index) {
                // Only step index 5 offers the tutorial, and showTutorial does nothing once the
                // preference records it as shown.
                if(index == 5){
                    showTutorial();
                }

            }

            @Override
            public void onTouch() {
                hideTutorial();
            }

            @Override
            public void onComplete() {
                // getActivity can return null when completion arrives after the fragment is
                // detached, hence the check.
                MainActivity activity = (MainActivity)getActivity();
                if(activity!= null) {
                    activity.setBottomBarVisible(true);
                }
            }
        };
        drawingView = new DrawingView(getActivity(), painting, gameListener);

        ViewGroup contentContainer = (ViewGroup) view.findViewById(R.id.painting_fragment_content_container);
        contentContainer.addView(drawingView);
        drawingView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        NavigationState navState = NavigationState.getInstance();
        // Cleared first so colors from a previously opened painting don't stay in the shared list
        // before this painting's region colors are appended in file order.
        navState.resetColors();

        for (int color : painting.getFile().getRegions()) {
            NavigationState.getInstance().addColor(color);
        }

        // The status bar takes a shade of the first region color, the same color the drawing view
        // starts with.
        int color = ColorHelper.getInstance().getShade(navState.getColor(0));
        ((MainActivity)getActivity()).setStatusBarColor(color);

        ((ImageView)view.findViewById(R.id.pencil1)).getDrawable().mutate().setColorFilter(navState.getColor(0), PorterDuff.Mode.MULTIPLY);
        ((ImageView)view.findViewById(R.id.pencil2)).getDrawable().mutate().setColorFilter(navState.getColor(1), PorterDuff.Mode.MULTIPLY);
        ((ImageView)view.findViewById(R.id.pencil3)).getDrawable().mutate().setColorFilter(navState.getColor(2), PorterDuff.Mode.MULTIPLY);

        // Pencil 1 gets no click listener here; its color is only the initial selection.
        drawingView.setSelectedColor(navState.getColor(0));

        view.findViewById(R.id.pencil2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationState navState = NavigationState.getInstance();
                // Pencils 2 and 3 route the change through MusicPlayer and
                // MainActivity.setPencilColor rather than setting it on the drawing view directly.
                MusicPlayer.getInstance().selectSecondColor(navState.getColor(1));
                ((MainActivity)getActivity()).setPencilColor(navState.getColor(1));
            }
        });

        view.findViewById(R.id.pencil3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NavigationState navState = NavigationState.getInstance();
                MusicPlayer.getInstance().selectThirdColor(navState.getColor(2));
                ((MainActivity)getActivity()).setPencilColor(navState.getColor(2));
            }
        });

        view.findViewById(R.id.painting_fragment_share_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving needs at least one painted region. A blank drawing only gets a dialog and
                // a hidden toolbar, and the user stays on this screen.
                if(painting.getFile().getPaintedCount() > 0) {
                    MusicPlayer.getInstance().logSave();
                    // share is true and there is no confirmation, so export runs at once.
                    exit(true, false);
                } else {
                    ((MainActivity)getActivity()).setToolbarVisible(false);
                    DialogManager.get().showDialog(getString(R.string.blankdrawing_popup_title), getString(R.string.blankdrawing_popup_body), getString(R.string.blankdrawing_popup_ok), null);
                }
            }
        });

        view.findViewById(R.id.painting_fragment_undo_image).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MusicPlayer.getInstance().logUndo();
                drawingView.undo();
            }
        });

        homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With share false, export still saves. If anything is painted, the share fragment
                // then opens with share_or_home false; otherwise the painting list opens.
                exit(false,false);
            }
        });

        tutorialScreen = (RelativeLayout) view.findViewById(R.id.tutorial_screen);
        // The tutorial animation is the background drawable of its view and is started only by
        // showTutorial.
        tutorialAnimation = (AnimationDrawable) view.findViewById(R.id.tutorial_animation).getBackground();

        ViewStyler.applyStyle(getActivity(), view);
        initialPaintedCount = painting.getFile().getPaintedCount();

        return view;
    }

    /**
     * When confirmFirst is true a confirmation comes first, and its OK button calls exit again with
     * confirmFirst false, so export runs only after confirming.
     */
    public void exit(final boolean share,boolean confirmFirst) {

        if(confirmFirst) {
            DialogManager.get().showDialogWithExtraButton("", getString(R.string.quit_popup_body), getString(R.string.quit_popup_ok), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    exit(share, false);
                }
            }, getString(R.string.quit_popup_cancel), null);
        } else {
            runOnActivity(new Runnable() {
                @Override
                public void run() {
                    export(share);
                }
            });
        }
    }

    public void export(final boolean share) {

        // Read before saving, so the callback decides with the count at the moment the user left
        // rather than whatever the view holds later.
        final int paintedCount = painting.getFile().getPaintedCount();
        MusicPlayer.getInstance().selectPainting(painting.getName());

        drawingView.save(new SaveCallback() {
            @Override
            public void onSaved(CaptureResult result) {
                try{
                    if(paintedCount > 0) {
                        // The statistic grows only when at least 10 regions were painted in this
                        // visit. For example, initial 5 and now 14 gives 9 and leaves it
                        // unchanged, while initial 3 and now 15 gives 12 and adds one.
                        if(paintedCount - initialPaintedCount >= 10) {
                            int paintedDrawingsWith10 = AppPreferences.getPaintedDrawingsWithMoreThan10Regions(getActivity()) + 1;
                            AppPreferences.setPaintedDrawingsWithMoreThan10Regions(paintedDrawingsWith10, getActivity());
                        }

                        // The saved capture goes to the share screen, together with the painting's
                        // resource id and name, the share flag and the gallery position.
                        SharePaintingFragment shareFragment = new SharePaintingFragment();
                        shareFragment.setPaintingSource(result);

                        Bundle bundle = new Bundle();
                        bundle.putInt("painting_res_id", painting.getResourceId());
                        bundle.putString("painting_img_name", painting.getName());
                        bundle.putBoolean("share_or_home", share);
                        bundle.putInt("galleryPos", NavigationState.getInstance().getGalleryIndex());

                        MainActivity activity = (MainActivity)getActivity();
                        if(activity!= null) {
                            activity.setToolbarVisible(false);
                        }

                        shareFragment.setArguments(bundle);
                        showFragment(shareFragment);
                    } else {

                        // With nothing painted the user returns to the gallery's painting list,
                        // and fromPaintingFragment makes that list show its navigation.
                        Fragment fragment = new PaintingSelectionFragment();

                        Bundle bundle = new Bundle();
                        bundle.putInt("galleryPos", NavigationState.getInstance().getGalleryIndex());
                        bundle.putBoolean("fromPaintingFragment", true);

                        MainActivity activity = (MainActivity)getActivity();
                        if(activity!= null) {
                            activity.setToolbarVisible(false);
                        }

                        fragment.setArguments(bundle);

                        showFragment(fragment);
                    }

                }catch (Exception e)
                {
                    // Any exception while building the next fragment is logged and not rethrown,
                    // so the user stays on this screen.
                    Log.d("PaintingFragment", "onExportFinished",e);
                }

            }

            @Override
            public void onFailed() {
                // A failed save is only logged, and no navigation happens.
                Log.d("PaintingFragment", "onExportFailed");
            }

            @Override
            public void onAlreadyRunning() {
                // When the save reports it is already running, this call is only logged, so no
                // second navigation starts.
                Log.d("PaintingFragment", "onExportAlreadyRunning");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paired with the drawingView.onPause() call in onPause().
        drawingView.setGameListener(gameListener);
        drawingView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The listener is detached before the view is released, so drawing events arriving while
        // paused, such as onComplete reaching for the activity, never call into this fragment.
        drawingView.setGameListener(null);
        drawingView.release();
        drawingView.onPause();
    }

    final void showTutorial() {
        // The shown flag is stored as soon as the tutorial appears, so later calls do nothing even
        // if the overlay was never touched.
        if(!AppPreferences.hasShowedTutorial(getActivity())) {
            tutorialScreen.setVisibility(View.VISIBLE);
            tutorialScreen.bringToFront();
            tutorialAnimation.start();
            AppPreferences.setShowedTutorial(true, getActivity());

        }
    }

    void hideTutorial(){
        // showTutorial has marked it as seen; a touch only hides it.
        if(tutorialScreen.getVisibility()==View.VISIBLE) {
            // Tutorial audio is stopped only when the overlay was actually visible, so ordinary
            // touches during painting cost only a visibility check.
            MusicPlayer.getInstance().stopTutorial();
            tutorialScreen.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Landscape

            //Adapt layout to landscape
            resizeLayouts(false);
        } else {
            //Portrait

            //Adapt layout to Portrait
            resizeLayouts(true);
        }
    }

    /**
     * Heights come from dimension resources, and the width is WRAP_CONTENT in both orientations.
     */
    public void resizeLayouts(boolean portrait){
        if(portrait){
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int)getResources().getDimension(R.dimen.painting_top_size));
            topLayout.setLayoutParams(params);
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int)getResources().getDimension(R.dimen.painting_bottom_size));
            bottomLayout.setLayoutParams(params);
        } else { // In landscape both bars shrink to 1/1.8 of their original height.
            // For example, a 90px top size becomes (int)(90/1.8) = 50px; the cast truncates any
            // fraction.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int)(getResources().getDimension(R.dimen.painting_top_size)/1.8f));
            topLayout.setLayoutParams(params);
            params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, (int)(getResources().getDimension(R.dimen.painting_bottom_size)/1.8f));
            bottomLayout.setLayoutParams(params);
        }
    }
}
