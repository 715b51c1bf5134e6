package com.renrilor.south.florida.mobile.campuslife.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

/**
 * MySideBarLayout represents the side bar docked at the side of the screen.
 * It blocks touches to its children while it is not shown.
 */
public class MySideBarLayout extends RelativeLayout {
	
	private boolean shown = false;

	
	public MySideBarLayout(Context context) {
		super(context);
	}

	public MySideBarLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override	
	public boolean isShown() {
		return this.shown;
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Children get touches only while the side bar is marked shown.
		return !shown;
	}
	
	public void setShown(boolean shown) {
		this.shown = shown;
	}

	
}
