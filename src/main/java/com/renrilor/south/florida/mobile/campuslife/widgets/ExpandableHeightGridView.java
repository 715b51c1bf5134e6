package com.renrilor.south.florida.mobile.campuslife.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * A GridView that, when expanded, is as tall as all its rows, so it can sit inside a scroll view.
 */
public class ExpandableHeightGridView extends GridView {

    /**
     * Off by default, so the grid measures like a plain GridView.
     */
    private boolean expanded = false;

    public ExpandableHeightGridView(Context context) {
        super(context);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableHeightGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            // the largest height a measure spec can carry: the grid measures every row
            int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
            super.onMeasure(widthMeasureSpec, expandSpec);
            // The full measured height is written into the layout params, so the parent lays the
            // grid out at that height. A grid not yet given params is only measured.
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params != null) {
                params.height = getMeasuredHeight();
            }
        } else {
            // Not expanded: the parent's height constraint passes through unchanged.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
