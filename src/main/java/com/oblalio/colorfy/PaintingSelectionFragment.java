/*
 * Lists the paintings of one gallery in a horizontal strip and starts a painting when one is
 * tapped. onCreateView picks the gallery from the galleryPos argument, adds one PaintingItemView
 * per painting in gallery order and schedules thumbnail loads that begin after layout and run as
 * background tasks. Each item's click handler checks the lock state: unlocked paintings start
 * directly, or through a continue/reset overlay when saved progress exists; locked free galleries
 * show how many shares remain; and paid galleries offer a purchase that unlocks the gallery and
 * refreshes the items. Thumbnails are cleared when the user goes back and when the view is
 * destroyed.
 */
package com.oblalio.colorfy;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblalio.colorfy.content.ContentManager;
import com.oblalio.colorfy.content.Gallery;
import com.oblalio.colorfy.content.Painting;
import com.oblalio.colorfy.drawing.ImageSaver;
import com.oblalio.colorfy.preferences.AppPreferences;
import com.oblalio.colorfy.util.ViewStyler;
import com.colorfy.app.R;

public class PaintingSelectionFragment extends BaseFragment {

    private HorizontalScrollView scrollView;
    Gallery gallery;
    private LinearLayout itemsLayout;
    /**
     * Painting index stored in NavigationState. Children of itemsLayout are in gallery order, so
     * it also serves as a child index for scrolling and for the load order.
     */
    private int selectedIndex;

    /**
     * Shared overlay whose buttons are rebound on every tap, so they always act on the painting
     * tapped last.
     */
    RelativeLayout continueScreen;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.painting_selection_fragment, container, false);

        view.findViewById(R.id.painting_selection_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Thumbnails are dropped before the back navigation starts.
                clearImages();
                getActivity().onBackPressed();
            }
        });

        scrollView = (HorizontalScrollView) view.findViewById(R.id.painting_selection_list_view);
        itemsLayout = (LinearLayout) view.findViewById(R.id.painting_selection_list_view_items);
        selectedIndex = NavigationState.getInstance().getPaintingIndex();

        int index = getArguments().getInt("galleryPos");
        gallery = ContentManager.getInstance().getGalleries().get(index);

        MusicPlayer.getInstance().openGallery(gallery.getName());

        ((TextView)view.findViewById(R.id.painting_selection_title)).setText(gallery.getName());

        continueScreen = (RelativeLayout) view.findViewById(R.id.continue_screen);


        for(int i = 0; i < gallery.getPaintings().size(); i++) {
            final Painting painting = gallery.getPaintings().get(i);

            PaintingItemView item = new PaintingItemView(getActivity(), gallery, painting);
            final int paintingIndex = i;

            item.setTag(painting.getName());
            setupItem(item,paintingIndex,painting);

            itemsLayout.addView(item);
        }

        ViewStyler.applyStyle(getActivity(),view);

        scheduleImageLoads();

        RatePrompt.showRatePromptIfNeeded(false, getActivity());

        final Bundle arguments = getArguments();
        Bundle args = (arguments == null) ? new Bundle() : arguments;
        // Navigation is shown only when the arguments carry fromPaintingFragment true, as
        // PaintingFragment.export sets when a blank drawing is left; otherwise the flag defaults
        // to false.
        setNavigationVisible(args.getBoolean("fromPaintingFragment", false));

        return view;
    }

    private void setupItem(final PaintingItemView item, final int paintingIndex, final Painting painting){
        item.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                // Because of the short-circuit ||, tryUnlock is called only for paintings that
                // aren't already unlocked. If either check passes, the painting opens.
                if(painting.isUnlocked(getActivity()) || gallery.tryUnlock(getActivity())) {
                    // Saved progress goes through the overlay instead of opening the painting at
                    // once.
                    if(ImageSaver.getInstance().hasProgress(painting)) {
                        continueScreen.setVisibility(View.VISIBLE);
                        continueScreen.bringToFront();
                        continueScreen.findViewById(R.id.reset_button).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                continueScreen.setVisibility(View.GONE);
                                // Reset is the dialog's extra button. The cancel button has no
                                // listener, so cancelling leaves the overlay hidden and the
                                // progress untouched.
                                DialogManager.get().showDialogWithExtraButton(getString(R.string.reset_popup_title), getString(R.string.reset_popup_body), getString(R.string.reset_popup_cancel), null, getString(R.string.reset_popup_ok), new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        MusicPlayer.getInstance().openPainting(painting.getName(), "Reset");
                                        // Progress is reset through ImageSaver before the index is
                                        // stored and the painting opens.
                                        ImageSaver.getInstance().reset(painting,getActivity());
                                        NavigationState.getInstance().setPaintingIndex(paintingIndex);
                                        startPainting(painting);
                                    }
                                });
                            }
                        });
                        continueScreen.findViewById(R.id.continue_button).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                MusicPlayer.getInstance().openPainting(painting.getName(), "Continue");
                                NavigationState.getInstance().setPaintingIndex(paintingIndex);
                                startPainting(painting);
                            }
                        });
                        // Tapping the overlay outside its buttons only hides it.
                        continueScreen.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                continueScreen.setVisibility(View.GONE);
                            }
                        });
                    } else {
                        MusicPlayer.getInstance().openPainting(painting.getName(), "FirstTime");
                        NavigationState.getInstance().setPaintingIndex(paintingIndex);
                        startPainting(painting);
                    }
                } else if(gallery.isFree()){

                    // Remaining shares are the gallery's required count minus the shares started
                    // so far; for example, 3 required and 1 started leaves 2. The body string
                    // receives name, total and remaining in that order.
                    int currentShares = AppPreferences.getSharingProcessesInitialized(getActivity());

                    int totalShares = gallery.getShares();

                    int remaining = totalShares - currentShares;


                    DialogManager.get().showDialog(getString(R.string.locked_popup_title), String.format(getResources().getString(R.string.locked_popup_body), gallery.getName(), totalShares, remaining), getString(R.string.locked_popup_ok), null);
                } else {
                    DialogManager.get().showDialogWithExtraButton(getString(R.string.lockedbuy_popup_title), String.format(getString(R.string.lockedbuy_popup_body), gallery.getName()), getString(R.string.lockedbuy_popup_cancel), null, "<b>"+getString(R.string.lockedbuy_popup_ok)+"</b>", new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            BillingManager.getInstance().purchase(gallery.getSku(), new PurchaseListener() {

                                @Override
                                public void onPurchased(String sku) {

                                    DialogManager.get().showDialog(getString(R.string.purchase_popup_title), String.format(getString(R.string.purchase_popup_body), gallery.getName()) , "<b>"+getString(R.string.purchase_popup_ok)+"</b>", null);
                                    // After purchase the gallery is unlocked, every item's lock
                                    // icon is hidden and this item's click listener is replaced
                                    // with a fresh one.
                                    gallery.unlock(getActivity());
                                    hideLocks();
                                    setupItem(item, paintingIndex, painting);

                                }
                            });
                        }
                    });
                }
            }
        });
    }

    final void hideLocks() {
        // Every child loses its lock, since a purchase unlocks the whole gallery at once.
        for (int i = 0; i < itemsLayout.getChildCount(); i++) {
            ((PaintingItemView)itemsLayout.getChildAt(i)).hideLock();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Visits each painting index exactly once. For selectedIndex 4 and 10 paintings, i = 0 to
        // 9 give 3, 4, ..., 9, 0, 1, 2.
        for(int i = 0; i < gallery.getPaintings().size(); i++) {
            // Walk the items starting just before the last selected painting
            int index = 0;
            if(selectedIndex > 0) {
                index = (selectedIndex + i - 1) % gallery.getPaintings().size();
            } else {
                index = i;
            }
            // The cast relies on every child being a PaintingItemView, and onCreateView adds
            // nothing else.
            PaintingItemView item = (PaintingItemView) itemsLayout.getChildAt(index);
            item.clearImage();
        }
    }

    private void startPainting(final Painting painting) {
        // Only the painting name is passed; PaintingFragment looks the painting up again through
        // ContentManager.
        runOnActivity(new Runnable() {
            @Override
            public void run() {
                Fragment fragment = new PaintingFragment();
                Bundle bundle = new Bundle();
                bundle.putString("painting_img_name", painting.getName());
                fragment.setArguments(bundle);
                showFragment(fragment);
            }
        });
    }

    private void scheduleImageLoads() {
        for(int i = 0; i < gallery.getPaintings().size(); i++) {
            // Load the items starting just before the last selected painting
            final int index;
            if(selectedIndex > 0) {
                // Same rotation as in onDestroyView(), so items near the selection start loading first.
                index = (selectedIndex + i - 1) % gallery.getPaintings().size();
            } else {
                index = i;
            }
            final PaintingItemView item = (PaintingItemView) itemsLayout.getChildAt(index);
            final String savedFile;
            final int resourceToUse;

            // A saved image takes precedence over the bundled resource, and -1 marks that the file
            // name is to be loaded instead.
            if(ImageSaver.getInstance().hasSavedImage(gallery.getPaintings().get(index))) {
                savedFile = gallery.getPaintings().get(index).getName();
                resourceToUse = -1;
            } else {
                resourceToUse = gallery.getPaintings().get(index).getResourceId();
                savedFile = null;
            }

            // Each item gets its own layout listener, so its load starts only after that item has
            // been laid out.
            ViewTreeObserver vto = item.getViewTreeObserver();
            if (vto.isAlive()) {
                vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // scrollToSelected runs in each item's first layout pass, and repeated
                        // calls give the same offset once layout is stable.
                        scrollToSelected();
                        // removeGlobalOnLayoutListener is the pre-Jelly Bean name. Removing the
                        // listener makes it fire only once per item.
                        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            item.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            item.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                        // The task receives the fragment and its target item, then either an int
                        // resource id or a String file name.
                        ImageLoadTask imageLoadTask = new ImageLoadTask(PaintingSelectionFragment.this, item);

                        if(resourceToUse >= 0) {
                            // From Honeycomb on, plain execute runs AsyncTasks one at a time, so
                            // the thread pool executor lets thumbnails load in parallel.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                imageLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, resourceToUse);
                            } else {
                                imageLoadTask.execute(resourceToUse);
                            }
                        } else if(savedFile != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                                imageLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, savedFile);
                            } else {
                                imageLoadTask.execute(savedFile);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Clears the thumbnail of every child in child order, unlike the rotated order in
     * onDestroyView.
     */
    public void clearImages() {
        for(int i = 0; i < itemsLayout.getChildCount(); i++) {
            ((PaintingItemView)itemsLayout.getChildAt(i)).clearImage();
        }
    }

    public void scrollToSelected() {
        // Index 0 needs no scroll, since the strip starts at the left edge.
        if(selectedIndex > 0) {
            View item = itemsLayout.getChildAt(selectedIndex);

            // Centers the item. With left 600, right 900 and a 1000-wide scroll view, the offset
            // is (1500-1000)/2 = 250, which puts the item's middle (750) at the view's middle.
            scrollView.scrollTo((item.getLeft() + item.getRight() - scrollView.getWidth())/2, 0);
        }
    }
}
