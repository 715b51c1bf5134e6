/*
 * Sizes a single-choice list to show every row without scrolling. It takes the first row's height
 * plus one divider as the height of each row, multiplies that by the item count and adds the list
 * padding.
 */
package com.renrilor.south.florida.mobile.campuslife.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class NoScrollListView extends ListView {

	public NoScrollListView(Context context) {
		super(context);
		this.setChoiceMode(CHOICE_MODE_SINGLE);
	}

	public NoScrollListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setChoiceMode(CHOICE_MODE_SINGLE);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(
                MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED));
		int h = getMeasuredHeight();
		int listViewHeight = h + getDividerHeight() - (getListPaddingTop() + getListPaddingBottom() + 2 * getVerticalFadingEdgeLength());
		// With an empty or missing adapter this is skipped, and getCount makes the height just the
		// padding.
		if (getAdapter() != null && !getAdapter().isEmpty()) {
			int suggestedMinimumHeight = listViewHeight;
			// measure the first row and use its height for every row
			View listItem = getAdapter().getView(0, null, this);
		    if(listItem!=null){
		        listItem.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
		        h = listItem.getMeasuredHeight();
		        suggestedMinimumHeight = h + getDividerHeight();
		    }
		    listViewHeight = suggestedMinimumHeight;
		}

		// For example, rows of 48 px with 1 px dividers, 5 items and no padding give 245 px. Rows
		// taller than the first row get no extra room.
		int desiredHeight = getListPaddingTop() + getListPaddingBottom()
		        + (listViewHeight * getCount());
		setMeasuredDimension(getMeasuredWidth(), desiredHeight);
	}
}
