package com.oblerix.gambaranhati.miraputri;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Implements a GridLayoutManager that chooses its span count from the width of the attached
 * RecyclerView.
 *
 */
public class ColumnGridLayoutManager extends GridLayoutManager
{
        /**
         * Assigned through the setSpanCount override, which GridLayoutManager's constructor calls.
         * It must stay without an initializer, because subclass field initializers run after the
         * super constructor and would overwrite the value.
         */
        protected int columnCount;
        /**
         * A weak reference, so the layout manager does not keep a detached RecyclerView alive.
         * While it is empty, calculateSpanCount returns the requested count unchanged.
         */
        protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

        /**
         * Instantiates a new Column grid layout manager.
         *
         * @param context the context
         * @param columnCount the column count
         */
        public ColumnGridLayoutManager(Context context, int columnCount)
        {
                super(context, columnCount);
        }

        /**
         * Calculate span count int.
         *
         * @param columnCount the column count
         * @return the int
         */
        protected final int calculateSpanCount(int columnCount)
        {
                // Get the RecyclerView from the view if valid
                RecyclerView recyclerView = recyclerViewRef.get();
                if (recyclerView == null)
                {
                        return columnCount;
                }

                // The width of the recycler view has not been measured yet. In this case, add an observer
                // so the span count is calculated again once layout has taken place.
                if (recyclerView.getWidth() == 0)
                {
                        // A width of 0 means the view is not measured yet. The listener removes
                        // itself after the first global layout and then recomputes. Each call that
                        // gets here adds one listener.
                        ViewTreeObserver observer = recyclerView.getViewTreeObserver();
                        SpanCountLayoutListener listener = new SpanCountLayoutListener(recyclerView);
                        observer.addOnGlobalLayoutListener(listener);
                        return columnCount;
                }

                // Only adapt the column count when the screen allows it

                Context context = recyclerView.getContext();
                // On screens that are not large, the requested count is returned as is.
                boolean isLargeLayout = DisplayUtils.isLargeScreen(context);
                if (isLargeLayout == true)
                {
                        // Get the width of the recycler view
                        int recyclerViewWidth = recyclerView.getWidth();

                        // Target width of a single column for the requested column count
                        int targetColumnWidth = DisplayUtils.getPreferredGridWidth(context) / columnCount;

                        // Iterate through columnCounts/spanCounts until we get the reasonable optimal value
                        int prevDelta = Integer.MAX_VALUE;
                        int optimalColumnCount = columnCount;
                        int optimalDelta = Integer.MAX_VALUE;
                        // columnCount must be above 0, since it divides the preferred width.
                        // Counts from columnCount up to columnCount + 8 are tried. Example: width
                        // 1200, preferred 900 and count 3 give a target of 300. Then 3 gives 400
                        // (delta 100), 4 gives 300 (delta 0) and 5 gives 240 (delta 60, growing),
                        // so the result is 4.
                        for (int i = 0; i < 9; i++)
                        {
                                int testColumnCount = columnCount + i;
                                int testColumnWidth = recyclerViewWidth / testColumnCount;
                                int testDelta = Math.abs(testColumnWidth - targetColumnWidth);

                                // Keep the closest column width so far; stop as soon as the distance grows
                                if (testDelta < optimalDelta)
                                {
                                        optimalColumnCount = testColumnCount;
                                        optimalDelta = testDelta;
                                }
                                else if (testDelta > prevDelta)
                                {
                                        return optimalColumnCount;
                                }
                                prevDelta = testDelta;
                        }

                        // All 9 candidates were checked; return the best column count found
                        return optimalColumnCount;
                }

                return columnCount;
        }

        @Override
        public void onAttachedToWindow(RecyclerView recyclerView)
        {
                super.onAttachedToWindow(recyclerView);

                // Store a reference to the attached recycler view so the span count can be
                // calculated from its width.
                this.recyclerViewRef = new WeakReference<>(recyclerView);
                // The result bypasses the setSpanCount override, so columnCount keeps the
                // requested count and each calculation starts from it.
                super.setSpanCount(calculateSpanCount(columnCount));
        }

        @Override
        public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler)
        {
                super.onDetachedFromWindow(recyclerView, recycler);

                // Detach the reference
                this.recyclerViewRef = new WeakReference<>(null);
        }

        @Override
        public void setSpanCount(int spanCount)
        {
                super.setSpanCount(spanCount);
                this.columnCount = spanCount;
        }

        /**
         * The type Span count layout listener.
         */
        protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
        {
                private RecyclerView recyclerView = null;

                /**
                 * Instantiates a new Span count layout listener.
                 *
                 * @param recyclerView the recycler view
                 */
                @SuppressWarnings("ParameterHidesMemberVariable")
                public SpanCountLayoutListener(RecyclerView recyclerView)
                {
                        this.recyclerView = recyclerView;
                }

                @Override
                public final void onGlobalLayout()
                {
                        // Remove this listener
                        // removeGlobalOnLayoutListener is the pre-API 16 name for the same call.
                        // The listener is removed before recomputing so it runs only once. Like
                        // onAttachedToWindow, it keeps columnCount at the requested count.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                        {
                                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        }
                        else
                        {
                                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }

                        ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(columnCount));
                }
        }
}
