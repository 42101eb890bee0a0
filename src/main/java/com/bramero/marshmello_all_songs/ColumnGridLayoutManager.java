/*
 * Grid layout manager that adapts its span count to the width of the attached RecyclerView. On
 * attach it computes a span from the stored column count; if the view has no width yet, a one-shot
 * global layout listener repeats that computation after layout. Adapted spans go straight to the
 * superclass, so columnCount keeps the caller's value.
 */
package com.bramero.marshmello_all_songs;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int columnCount;
    /**
     * A null referent means no view is attached, and computeSpanCount then returns its argument
     * unchanged.
     */
    protected WeakReference<RecyclerView> recyclerRef = new WeakReference<>(null);

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener removes itself first, so it runs only once per registration.
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // Calls super.setSpanCount so the adapted span does not overwrite columnCount.
            ColumnGridLayoutManager.super.setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.columnCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
    }

    protected final int computeSpanCount(int spanCount) {
        RecyclerView recyclerView = this.recyclerRef.get();

        if (recyclerView == null) {
            return spanCount;
        }
        if (recyclerView.getWidth() == 0) {
            // Not laid out yet; recompute once the width is known
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();
        if (ScreenUtils.shouldAdaptColumns(context)) {
            int width = recyclerView.getWidth();
            // Example: reference width 1000 and spanCount 2 give a target of 500; with a view
            // width of 1080, candidate 2 gives 540 (diff 40) and candidate 3 gives 360 (diff 140,
            // worse), so 2 is returned.
            int targetColumnWidth = ScreenUtils.getReferenceWidth(context) / spanCount;
            int bestDiff = Integer.MAX_VALUE;
            int bestSpan = spanCount;
            int previousDiff = Integer.MAX_VALUE;
            // Pick the span count whose column width is closest to the target, stopping once it gets worse
            for (int i = 0; i < 9; i++) {
                // Candidates run from spanCount up to spanCount + 8, so the result is never below
                // the given span.
                int candidate = spanCount + i;
                int diff = Math.abs((width / candidate) - targetColumnWidth);

                if (diff < bestDiff) {
                    bestDiff = diff;
                    bestSpan = candidate;
                } else if (diff > previousDiff) {
                    return bestSpan;
                }
                previousDiff = diff;
            }
            return bestSpan;
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerRef = new WeakReference<>(recyclerView);
        super.setSpanCount(computeSpanCount(this.columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // Later computations fall back to the unadapted span until the next attach.
        this.recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps columnCount equal to the span given from outside. Adapted spans are applied
        // through super, so each computation starts from the given span, not an adapted one.
        this.columnCount = spanCount;
    }
}
