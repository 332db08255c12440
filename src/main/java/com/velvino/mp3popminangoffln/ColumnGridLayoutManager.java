package com.velvino.mp3popminangoffln;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A grid whose span count is chosen again each time it is attached, based on the RecyclerView's
 * width on large screens.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int spanCount;
    /**
     * Held weakly so the layout manager does not keep a detached view alive. It is cleared on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef =
            new WeakReference<RecyclerView>(null);

    public ColumnGridLayoutManager(Context context, int columnWidthDP) {
        // The argument is passed straight through as the initial span count.
        super(context, columnWidthDP);
    }

    protected final class GlobalLayoutSpanListener
            implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public GlobalLayoutSpanListener(RecyclerView recyclerView) {
            super();
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Removes itself so the recount runs only once per listener.
            View view = recyclerView;
            if (Build.VERSION.SDK_INT < 16) {
                view.getViewTreeObserver()
                        .removeGlobalOnLayoutListener(this);
            } else {
                view.getViewTreeObserver()
                        .removeOnGlobalLayoutListener(this);
            }
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
    }

    /**
     * Returns the argument unchanged when no view is attached, the width is still 0, or the screen
     * is not large.
     */
    protected final int computeSpanCount(int columnWidthDP) {
        int newColumnWidthDP;
        newColumnWidthDP = columnWidthDP;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return newColumnWidthDP;
        }

        if (recyclerView.getWidth() == 0) {
            // Not laid out yet: recompute once the width is known.
            recyclerView.getViewTreeObserver()
                    .addOnGlobalLayoutListener(new GlobalLayoutSpanListener(recyclerView));

        } else {

            Context context = recyclerView.getContext();
            if(DisplayUtils.isLargeScreen(context)) {

                int width = recyclerView.getWidth();

                // For example, with a reference width of 1200 and 4 columns the ideal tile is 300.
                // At width 1500, 4 columns give 375 (delta 75) and 5 give 300 (delta 0). 6 give
                // 250 (delta 50), which is worse than the previous delta, so the loop stops and 5
                // is chosen.
                int idealTileWidth = DisplayUtils.getReferenceWidth(context) / columnWidthDP;
                int minAspectRatioDeltaSoFar = Integer.MAX_VALUE;
                int minAspectRatioNewColumnWidthDPSoFar = columnWidthDP;

                int minAspectRatioDelta = Integer.MAX_VALUE;
                // Try up to 9 extra columns; stop once the tile width moves away from the ideal.
                for (int i = 0; i < 9; i++) {

                    int numColumns = columnWidthDP + i;

                    int tileWidth = width / numColumns;

                    int aspectRatioDelta = Math.abs(tileWidth - idealTileWidth);

                    if (aspectRatioDelta < minAspectRatioDeltaSoFar) {
                        minAspectRatioNewColumnWidthDPSoFar = numColumns;
                        minAspectRatioDeltaSoFar = aspectRatioDelta;
                    } else if (aspectRatioDelta > minAspectRatioDelta)
                        break;
                    minAspectRatioDelta = aspectRatioDelta;
                }

                newColumnWidthDP = minAspectRatioNewColumnWidthDPSoFar;
            } else {
                recyclerView.getWidth();
                newColumnWidthDP = columnWidthDP;
            }
        }
        return newColumnWidthDP;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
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
    public void setSpanCount(int columnWidthDP) {
        super.setSpanCount(columnWidthDP);
        spanCount = columnWidthDP;
    }
}
