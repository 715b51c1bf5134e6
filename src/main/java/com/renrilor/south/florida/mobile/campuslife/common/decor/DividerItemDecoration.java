/*
 * Decorates a RecyclerView that uses a LinearLayoutManager with dividers. getItemOffsets reserves
 * a gap after each row, and before the first row when asked, and records the layout orientation.
 * onDraw later reads that orientation to paint the divider drawable into those gaps. Flags switch
 * the first and last dividers on or off, a DividerPredicate can veto offsets by view type in
 * vertical lists, and a Builder resolves the drawable and width from resources.
 */
package com.renrilor.south.florida.mobile.campuslife.common.decor;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    private Drawable divider;
    private boolean showLastDivider;
    private boolean showFirstDivider;
    private int leadingInset;
    private int trailingInset;
    private int dividerWidth;

    /**
     * Written by getItemOffsets on each call. Until then it holds 0, which equals
     * LinearLayoutManager.HORIZONTAL, so an onDraw before any offset pass draws vertical lines.
     */
    private int orientation;

    private int topSpacing;
    private int bottomSpacing;
    /**
     * Consulted only in the vertical branch of getItemOffsets; a false answer leaves that row with
     * no offset.
     */
    private DividerPredicate dividerFilter;

    // Draws the dividers for the orientation found by the last offset pass
    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDraw(c, parent, state);

        if (divider == null) {
            // no work to do.
            return;
        }

        // A horizontal list needs vertical divider lines between its columns, and a vertical list
        // needs horizontal ones, hence the crossed calls.
        if (orientation == LinearLayoutManager.HORIZONTAL) {
            drawVertical(c, parent);
        } else if (orientation == LinearLayoutManager.VERTICAL) {
            drawHorizontal(c, parent);
        }
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int pos = parent.getChildAdapterPosition(view);
        // With the first divider off, row 0 gets no offset at all, including no top or bottom
        // spacing in horizontal mode.
        if (!showFirstDivider && pos == 0) {
            return;
        }

        boolean lastChild = pos == state.getItemCount() - 1;

        if (!showLastDivider && lastChild) {
            return;
        }

        // Throws ClassCastException for any other layout manager; the stored value drives the next
        // onDraw.
        orientation = ((LinearLayoutManager) parent.getLayoutManager()).getOrientation();
        if (orientation == LinearLayoutManager.HORIZONTAL) {
            final int dividerWidth = getDividerWidth();

            if (pos == 0) {
                // Only the first column gets a left gap; each later gap comes from the right
                // offset of the column before it.
                outRect.left = leadingInset != 0 ? leadingInset : dividerWidth;
            }
            // Example: with divider width 2 and trailingInset 24, middle columns get right 2 and
            // the last column gets 24; with trailingInset 0 the last also gets 2.
            outRect.right = lastChild && trailingInset != 0 ? trailingInset : dividerWidth;

            // A spacing of zero or less leaves outRect.top and outRect.bottom untouched.
            if (topSpacing > 0) {
                outRect.top = topSpacing;
            }

            if (bottomSpacing <= 0) {
                return;
            }

            outRect.bottom = bottomSpacing;

        } else if (orientation == LinearLayoutManager.VERTICAL) {
            // A view with no adapter position gets no offset, and the adapter is never asked for
            // its type.
            if (pos == RecyclerView.NO_POSITION) {
                return;
            } else {
                RecyclerView.Adapter adapter = parent.getAdapter();
                int viewType = adapter.getItemViewType(pos);
                if (!dividerFilter.isDivider(view, viewType)) {
                    return;
                }
            }

            final int dividerHeight = getDividerHeight();

            // Example: intrinsic height 2, leadingInset 0, trailingInset 16, three rows, both
            // flags on: row 0 gets top 2 and bottom 2, row 1 gets bottom 2, and row 2 gets bottom
            // 16.
            if (pos == 0) {
                outRect.top = leadingInset != 0 ? leadingInset : dividerHeight;
            }
            outRect.bottom = lastChild && trailingInset != 0 ? trailingInset : dividerHeight;
        }
    }

    private int getDividerWidth() {
        // Intrinsic width of the drawable, or the configured width without one
        return divider != null ? divider.getIntrinsicWidth() : dividerWidth;
    }

    private int getDividerHeight() {
        // Intrinsic height of the drawable, or the configured width without one
        return divider != null ? divider.getIntrinsicHeight() : dividerWidth;
    }

    public DividerItemDecoration(Drawable divider, int dividerWidth, boolean showFirstDivider, int leadingInset,
                                 boolean showLastDivider, int trailingInset, int topSpacing, int bottomSpacing,
                                 DividerPredicate dividerFilter) {
        this.divider = divider;
        this.dividerWidth = dividerWidth;
        this.showFirstDivider = showFirstDivider;
        this.leadingInset = leadingInset;
        this.showLastDivider = showLastDivider;
        this.trailingInset = trailingInset;

        this.topSpacing = topSpacing;
        this.bottomSpacing = bottomSpacing;
        this.dividerFilter = dividerFilter;
    }

    /**
     * Paints full-height lines between the top and bottom padding, each as wide as the drawable's
     * intrinsic width: one at the left padding and one after each child's right margin.
     */
    private void drawVertical(Canvas canvas, RecyclerView parent) {
        final int top = parent.getPaddingTop();
        final int bottom = parent.getHeight() - parent.getPaddingBottom();

        if (showFirstDivider) {
            final int offset = parent.getPaddingLeft();

            //noinspection SuspiciousNameCombination
            drawDivider(canvas, offset, top, offset + divider.getIntrinsicWidth(), bottom);
        }

        // Counts attached children, not adapter items, so without the last-divider flag the final
        // attached child gets no line; 5 children draw after children 0 to 3.
        int childCount = parent.getChildCount() - 1;
        if (showLastDivider) {
            childCount++;
        }

        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int offset = child.getRight() + params.rightMargin;

            //noinspection SuspiciousNameCombination
            drawDivider(canvas, offset, top, offset + divider.getIntrinsicWidth(), bottom);
        }
    }

    /**
     * Mirror of drawVertical for vertical lists: full-width lines at the top padding and below
     * each child's bottom margin, as tall as the drawable's intrinsic height.
     */
    private void drawHorizontal(Canvas canvas, RecyclerView parent) {
        final int left = parent.getPaddingLeft();
        final int right = parent.getWidth() - parent.getPaddingRight();

        if (showFirstDivider) {
            final int offset = parent.getPaddingTop();

            //noinspection SuspiciousNameCombination
            drawDivider(canvas, left, offset, right, offset + divider.getIntrinsicHeight());
        }

        int childCount = parent.getChildCount() - 1;
        if (showLastDivider) {
            childCount += 1;
        }

        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
            final int offset = child.getBottom() + params.bottomMargin;

            //noinspection SuspiciousNameCombination
            drawDivider(canvas, left, offset, right, offset + divider.getIntrinsicHeight());
        }
    }

    private void drawDivider(Canvas canvas, int left, int top, int right, int bottom) {
        divider.setBounds(left, top, right, bottom);
        divider.draw(canvas);
    }

    public static class Builder {
        private Drawable drawable;
        private boolean showFirstDivider;
        private Context context;
        private int leadingInset;
        private int trailingInset;
        private int dividerWidth;
        private boolean showLastDivider;

        private int topSpacing;
        private int bottomSpacing;

        /**
         * By default every view type is accepted, since DividerPredicates.isDivider returns true.
         */
        private DividerPredicate dividerFilter = new DividerPredicate() {
            @Override
            public boolean isDivider(View view, int viewType) {
                return DividerPredicates.isDivider(this, view, viewType);
            }
        };

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setDividerDrawable(int resId) {
            drawable = ContextCompat.getDrawable(context, resId);
            return this;
        }

        /**
         * Converts a dimension resource to whole pixels; this width is used only when no drawable
         * is set.
         */
        public Builder setDividerWidthRes(int resId) {
            dividerWidth = context.getResources().getDimensionPixelSize(resId);
            return this;
        }

        public Builder setDividerFilter(DividerPredicate predicate) {
            dividerFilter = predicate;
            return this;
        }

        public Builder setShowFirstDivider(boolean showFirstDivider) {
            this.showFirstDivider = showFirstDivider;
            return this;
        }

        public Builder setShowLastDivider(boolean showLastDivider) {
            this.showLastDivider = showLastDivider;
            return this;
        }

        public DividerItemDecoration build() {
            return new DividerItemDecoration(drawable, dividerWidth, showFirstDivider, leadingInset,
                    showLastDivider, trailingInset, topSpacing, bottomSpacing, dividerFilter);
        }
    }
}
