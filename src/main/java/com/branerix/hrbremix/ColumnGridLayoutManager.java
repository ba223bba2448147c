/*
 * Grid layout manager that, in adaptive layouts, picks the span count whose column width best
 * matches the reference screen width split into the configured column count. The count is
 * recomputed on attach; if the view has no width yet, a one-shot global layout listener recomputes
 * it once layout gives a width. The RecyclerView is held only weakly and cleared on detach, so
 * without one the configured count is used unchanged.
 */
package com.branerix.hrbremix;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Starts empty, so calculateSpanCount returns the requested count until the manager is
     * attached.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    protected int columnCount;

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
        this.columnCount = columnCount;
    }

    /**
     * Example: reference width 1200 and 3 columns give a target of 400; for width 1800, counts 3,
     * 4, 5 give widths 600, 450, 360 (off by 200, 50, 40), then 6 gives 300, off by 100, which is
     * worse than the last, so the loop stops and returns 5.
     */
    protected final int calculateSpanCount(int initialSpanCount) {
        int spanCount;

        RecyclerView recyclerView = recyclerViewRef.get();

        if (null == recyclerView) {
            spanCount = initialSpanCount;
        } else if (0 == recyclerView.getWidth()) {
            // Not laid out yet; recalculate once the width is known
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountUpdater(recyclerView));
            spanCount = initialSpanCount;
        } else {
            Context ctx = recyclerView.getContext();
            if (ScreenUtils.isAdaptiveLayout(ctx)) {
                int contentWidth = recyclerView.getWidth();
                int approxColumnWidth =
                        ScreenUtils.getReferenceWidth(ctx) / initialSpanCount;
                // Tries at most nine counts, from the requested count up to eight more; the result
                // is never below the requested count.
                final int maxDeltaToTry = 9;

                int proposedSpanCount = initialSpanCount;
                int minColumnWidthDelta = Integer.MAX_VALUE;
                int lastColumnWidthDelta = minColumnWidthDelta;

                // Pick the span count whose column width is closest to the reference column width
                for (int deltaSpanCount = 0; deltaSpanCount < maxDeltaToTry; ++deltaSpanCount) {
                    int newSpanCount = initialSpanCount + deltaSpanCount;
                    int newColumnWidth = contentWidth / newSpanCount;
                    int currentColumnWidthDelta = Math.abs(newColumnWidth - approxColumnWidth);

                    if (currentColumnWidthDelta < minColumnWidthDelta) {
                        minColumnWidthDelta = currentColumnWidthDelta;
                        proposedSpanCount = newSpanCount;
                    } else if (currentColumnWidthDelta > lastColumnWidthDelta) {
                        break;
                    }
                    lastColumnWidthDelta = currentColumnWidthDelta;
                }
                spanCount = proposedSpanCount;
            } else {
                spanCount = initialSpanCount;
            }
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // Starts from the configured columnCount rather than the current span count, so repeated
        // attaches do not compound the adjustment.
        setSpanCount(calculateSpanCount(columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Dropping the reference means later calculations fall back to the configured count.
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Removes itself on the first layout pass, so it runs once per registration.
     */
    protected final class SpanCountUpdater
            implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView rv) {
            recyclerView = rv;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // removeGlobalOnLayoutListener is the name of this method before API 16.
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            GridLayoutManager glm =
                    ((GridLayoutManager)(recyclerView.getLayoutManager()));

            // If the view has been detached by now, the empty reference makes this set the
            // configured count.
            glm.setSpanCount(calculateSpanCount(columnCount));
        }
    }
}
