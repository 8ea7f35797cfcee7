/*
 * Shows the galleries as a horizontal strip of thumbnails, one per gallery, and opens
 * PaintingSelectionFragment for the one tapped. onCreateView builds the children in gallery order
 * and then calls loadThumbnails. loadThumbnails waits for each thumbnail's first layout, then
 * scrolls the remembered gallery to the middle and starts a ThumbnailLoadTask that decodes the
 * drawable at the laid-out size. The selected index is read from NavigationState and written back
 * to it on a tap. Thumbnail bitmaps are recycled both when leaving by the back arrow and when the
 * view is destroyed.
 */
package com.oblalio.colorfy;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import com.oblalio.colorfy.content.ContentManager;
import com.oblalio.colorfy.content.Gallery;
import com.oblalio.colorfy.util.ViewStyler;
import com.colorfy.app.R;

import java.util.List;

public class GallerySelectionFragment extends BaseFragment {

    private HorizontalScrollView scrollView;
    private LinearLayout itemsContainer;
    /**
     * This is a copy of NavigationState's gallery index, taken when the view is built, and is -1
     * before any gallery has been chosen. A value of 0 or less turns off both the centering scroll
     * and the rotated load order.
     */
    private int selectedIndex;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.gallery_selection_fragment, container, false);

        View backArrow = rootView.findViewById(R.id.gallery_selection_back);
        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Frees the bitmaps before leaving. onDestroyView recycles them again, which
                // ThumbnailView.recycle tolerates because it clears its bitmap reference.
                recycleThumbnails();
                getActivity().onBackPressed();
            }
        });

        MusicPlayer.getInstance().play();

        scrollView = (HorizontalScrollView)rootView.findViewById(R.id.gallery_selection_list_view);
        itemsContainer = (LinearLayout) rootView.findViewById(R.id.gallery_selection_list_view_items);

        // populate the images list
        selectedIndex = NavigationState.getInstance().getGalleryIndex();
        final List<Gallery> galleries = ContentManager.getInstance().getGalleries();
        // Thumbnails are added in gallery order, so child i of itemsContainer belongs to gallery
        // i. loadThumbnails, scrollToSelected and onDestroyView() rely on this.
        for (int i=0; i<galleries.size(); ++i)
        {
            ThumbnailView thumb = new ThumbnailView(getActivity());
            final int galleryIndex = i;
            thumb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PaintingSelectionFragment fragment = new PaintingSelectionFragment();
                    Bundle data = new Bundle();
                    // The index goes into the arguments under "galleryPos" and also into
                    // NavigationState, so coming back here rebuilds the strip scrolled to this
                    // gallery.
                    data.putInt("galleryPos", galleryIndex);
                    fragment.setArguments(data);
                    NavigationState.getInstance().setGalleryIndex(galleryIndex);
                    showFragmentWithAnimations(fragment, R.anim.fade_in, R.anim.fade_out);
                }
            });
            itemsContainer.addView(thumb);
        }

        loadThumbnails();
        ViewStyler.applyStyle(getActivity(), rootView);

        Bundle args = getArguments();
        if(args == null){
            args = new Bundle();
        }
        // Missing arguments count as false, so the navigation stays hidden unless this fragment
        // was opened with "fromPaintingFragment" set.
        boolean fromPaintingFragment = args.getBoolean("fromPaintingFragment", false);
        setNavigationVisible(fromPaintingFragment);

        return rootView;
    }

    private void loadThumbnails() {
        final List<Gallery> galleries = ContentManager.getInstance().getGalleries();
        for (int i=0; i<galleries.size(); ++i) {
            int galleryIndex = i;
            // Rotates the load order so it starts one before the selected gallery, queueing
            // thumbnails near it first. For example, with 5 galleries and selectedIndex 2 the
            // order is 1, 2, 3, 4, 0. Every child is still visited exactly once.
            if (selectedIndex > 0) {
                galleryIndex = (selectedIndex + i - 1) % galleries.size();
            }

            final ThumbnailView thumb = (ThumbnailView) itemsContainer.getChildAt(galleryIndex);
            // getIdentifier looks the drawable up by the name that Gallery.getImage returns.
            final int resId = getResources().getIdentifier(
                    galleries.get(galleryIndex).getImage(),
                    "drawable",
                    getActivity().getPackageName()
            );

            final ViewTreeObserver observer = thumb.getViewTreeObserver();
            if (observer.isAlive()) {
                observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // This runs from each thumbnail's first layout, so the strip is scrolled
                        // once per thumbnail, each time after sizes are known.
                        scrollToSelected();

                        // The listener removes itself so it fires only once. The version check is
                        // needed because the removal method has a different name from API 16 on.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            thumb.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        } else {
                            thumb.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                        // The task is started only after layout because it reads the thumbnail's
                        // image width and height, which are 0 before then.
                        ThumbnailLoadTask thumbLoadTask = new ThumbnailLoadTask(GallerySelectionFragment.this, thumb);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            // From API 11, plain execute runs tasks one at a time, so the
                            // thread-pool executor is used to let thumbnails decode in parallel.
                            thumbLoadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{resId});
                        } else {
                            thumbLoadTask.execute(new Integer[]{resId});
                        }
                    }
                });
            }
        }
    }

    /**
     * Walks the children directly in index order, whereas onDestroyView walks them in the rotated
     * order.
     */
    public void recycleThumbnails() {
        // recycle thumbnails
        for (int i=0; i<itemsContainer.getChildCount(); ++i) {
            ThumbnailView thumb = (ThumbnailView)itemsContainer.getChildAt(i);
            thumb.recycle();
        }
    }

    public void scrollToSelected() {
        // Only indices above 0 scroll, so the first gallery and the unset -1 both leave the strip
        // at its start.
        if (selectedIndex > 0) {
            // center the selected item in the scroll view
            View child = itemsContainer.getChildAt(selectedIndex);
            // getLeft() plus getRight() is twice the child's center. Subtracting the view width
            // and halving gives the offset that puts that center in the middle. For example, left
            // 800, right 1000 and width 1000 give (1800 − 1000) / 2 = 400.
            int dstCenter = child.getLeft() + child.getRight() - scrollView.getWidth();
            scrollView.scrollTo(dstCenter / 2, 0);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // recycle thumbnails
        final List<Gallery> galleries = ContentManager.getInstance().getGalleries();
        // Uses the same rotation as loadThumbnails. Only the fact that every child is reached
        // matters here, not the order.
        for (int i=0; i<galleries.size(); ++i) {
            int galleryIndex = i;
            if (selectedIndex > 0) {
                galleryIndex = (selectedIndex + i - 1) % galleries.size();
            }

            ThumbnailView thumb = (ThumbnailView)itemsContainer.getChildAt(galleryIndex);
            thumb.recycle();
        }
    }
}
