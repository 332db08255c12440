/*
 * Grid layout manager that, on large screens, replaces the requested column count with the count
 * whose tile width comes closest to a reference width divided by that request. setSpanCount stores
 * the requested count in spanCount, while the adjusted count goes only to GridLayoutManager, so
 * each recomputation starts from the request. On attach the count is computed at once, or, if the
 * view has no width yet, deferred to a one-shot global-layout listener. The RecyclerView is held
 * weakly and dropped on detach, after which computation returns the request unchanged.
 */
package com.velvino.mp3popminangoffln;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final class GlobalLayoutSpanListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutSpanListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself before recomputing so each registration runs only once; older
            // platforms name the removal method differently.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            }
            // Calls the base setSpanCount directly so the adjusted value does not overwrite the
            // requested count kept in spanCount.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    protected final int computeSpanCount(int spanCount) {
        int newSpanCount = spanCount;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return newSpanCount;
        }

        if (recyclerView.getWidth() == 0) {
            // Not laid out yet: recompute once the width is known.
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new GlobalLayoutSpanListener(recyclerView));

        } else {

            Context context = recyclerView.getContext();
            // On screens that are not large, the requested count is returned as is.
            if(DisplayUtils.isLargeScreen(context)) {

                int width = recyclerView.getWidth();

                int idealTileWidth = DisplayUtils.getReferenceWidth(context) / spanCount;
                int minAspectRatioDeltaSoFar = Integer.MAX_VALUE;
                int minAspectRatioSpanCountSoFar = spanCount;

                // Example: reference width 1200 and a request of 3 give an ideal of 400. For width
                // 1700, 3 columns give tile 566 (delta 166) and 4 give 425 (delta 25). 5 give 340
                // (delta 60), worse than the previous delta, so the loop stops and 4 is chosen. An
                // equal delta does not stop the loop.
                int previousAspectRatioDelta = Integer.MAX_VALUE;
                // Try up to 9 extra columns; stop once the tile width moves away from the ideal.
                for (int i = 0; i < 9; i++) {

                    int numColumns = spanCount + i;

                    int tileWidth = width / numColumns;

                    int aspectRatioDelta = Math.abs(tileWidth - idealTileWidth);

                    if (aspectRatioDelta < minAspectRatioDeltaSoFar) {
                        minAspectRatioSpanCountSoFar = numColumns;
                        minAspectRatioDeltaSoFar = aspectRatioDelta;
                    } else if (aspectRatioDelta > previousAspectRatioDelta)
                        break;
                    previousAspectRatioDelta = aspectRatioDelta;
                }

                newSpanCount = minAspectRatioSpanCountSoFar;
            }
        }
        return newSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        // The reference is set before computing, because computeSpanCount returns the request
        // unchanged when the reference is empty.
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view,
                                     RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }
}
