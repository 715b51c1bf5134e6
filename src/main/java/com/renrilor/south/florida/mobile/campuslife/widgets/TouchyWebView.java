/*
 * Extends WebView with the three standard view constructors and one touch hook that reclaims
 * gestures from enclosing containers.
 */
package com.renrilor.south.florida.mobile.campuslife.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView that keeps its parent views from intercepting
 * its touch events.
 */
public class TouchyWebView extends WebView {
	
	public TouchyWebView(Context context) {
		super(context);
	}
	
	public TouchyWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TouchyWebView(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Repeated on every event because a parent clears this flag whenever a new gesture starts.
		requestDisallowInterceptTouchEvent(true);
		return super.onTouchEvent(event); 
	};

}
