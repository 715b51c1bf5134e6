/*
 * Measures a single-choice list tall enough to show its rows without scrolling. Outside an exact
 * height spec, it adds up the heights of at most the first 50 adapter views plus one divider for
 * each row it measured. An AT_MOST spec caps that sum.
 */
package com.renrilor.south.florida.mobile.campuslife.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class NoScrollDynamicListView extends ListView {

	public NoScrollDynamicListView(Context context) {
		super(context);
		this.setChoiceMode(CHOICE_MODE_SINGLE);
	}

	public NoScrollDynamicListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setChoiceMode(CHOICE_MODE_SINGLE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int heightSpec;
		
		final int mode = MeasureSpec.getMode(heightMeasureSpec);
		final int size = MeasureSpec.getSize(heightMeasureSpec);
		
		if (mode == MeasureSpec.EXACTLY) {
			// An exact spec keeps the height that super.onMeasure produced.
			heightSpec = getMeasuredHeight();
		} else {
			// add up all the children's height
			int measuredHeight = 0;
			int count = 0;
			
			if (this.getAdapter() == null || this.getAdapter().isEmpty()) {
				measuredHeight = 0;
			} else {
				ListAdapter adapter = this.getAdapter();
				for (count = 0; count < adapter.getCount(); count++) {
					// only measure up to this many children
					int CAP_LIMIT = 50;
					
					if(count < CAP_LIMIT) {
					
						// Each row is built fresh with no recycled view. ViewGroup rows get
						// wrap-content params before they are measured with the list's own specs.
						View child = adapter.getView(count, null, this);
						if (child instanceof ViewGroup) {
							child.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
						}
						child.measure(widthMeasureSpec, heightMeasureSpec);
						measuredHeight += child.getMeasuredHeight();

					} else {
						break;
					}
				}
				// Here count equals the number of rows measured; 3 rows of 40 px with 1 px
				// dividers give 123.
				measuredHeight += (getDividerHeight() * count);
			}
			
			// if there are too many to display without scroll, just set it to the size that's available.
			if (mode == MeasureSpec.AT_MOST && measuredHeight > size) {
				if(measuredHeight > size) {
					heightSpec = size;
				} else {
					heightSpec = measuredHeight;
				}
			} else {
				heightSpec = measuredHeight;
			}
			
		}
		this.setMeasuredDimension(getMeasuredWidth(), heightSpec);
	}
}
