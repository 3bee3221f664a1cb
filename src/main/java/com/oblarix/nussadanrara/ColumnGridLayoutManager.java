package com.oblarix.nussadanrara;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * <p>A {@link GridLayoutManager} that determines its span count based on the actual used width.</p>
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Mirrors the count passed to setSpanCount and is the starting count for each recomputation.
     * A recomputed count is applied with GridLayoutManager's own setSpanCount, so it is kept out
     * of this base count.
     */
    protected int spanCount;
    /**
     * Held weakly and cleared on detach, so the manager does not keep the view alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);


    public ColumnGridLayoutManager(Context context, int column) {
        super(context, column);
    }


    /*
     * Computes the actual span count for a RecyclerView
     */
    protected final int computeSpanCount(final int oldCount) {
        int result;

        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            result = oldCount;
        } else if (recyclerView.getWidth() == 0) {
            // No width may happen, if the recycler view has not been measured yet.
            ColumnLayoutListener listener = new ColumnLayoutListener(recyclerView);
            // Each zero-width call registers another listener, which recomputes once layout has
            // given the view a width.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(listener);
            result = oldCount;
        } else {
            Context context = recyclerView.getContext();
            if (DisplayUtils.isLargeScreen(context)) {
                int boundedWidth = recyclerView.getWidth();
                int screenWidth = DisplayUtils.getScreenWidth(context);
                // oldCount must be greater than zero.
                // Example: a screen of 1200 with oldCount 3 gives 400. A 1600-wide view then tries
                // 3 (533, delta 133), 4 (400, delta 0) and 5 (320, delta 80), stops and picks 4.
                int targetColumnWidth = screenWidth / oldCount;

                int spanCount = oldCount;
                int currentDelta = Integer.MAX_VALUE;
                int newDelta = currentDelta;

                // Try adding up to 8 columns and pick the count whose column width is closest to the target column width.
                for (int i = 0; i < 9; i++) {
                    int proposal = oldCount + i;

                    newDelta= Math.abs((boundedWidth / proposal) - targetColumnWidth);
                    // Ties keep the smaller count, and the result never drops below oldCount.
                    if (newDelta < currentDelta) {
                        spanCount = proposal;
                        currentDelta = newDelta;
                    } else if (newDelta > currentDelta) {
                        break;
                    }
                }

                result = spanCount;
            } else {
                result = oldCount;
            }
        }
        return result;
    }


    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        // Save a reference to the RecyclerView and translate the span count to use for this layout manager.
        recyclerViewRef = new WeakReference<>(recyclerView);
        super.setSpanCount(computeSpanCount(spanCount));
    }


    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);

        // Remove reference to RecyclerView
        recyclerViewRef = new WeakReference<>(null);
    }


    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }


    /**
     * Listens for layout completion and then recalculates the span count of the layout manager.
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;


        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }


        @Override
        public final void onGlobalLayout() {
            // Removing itself first makes the listener run once per registration.
            // removeOnGlobalLayoutListener exists only from API 16, so older versions use the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }
}
