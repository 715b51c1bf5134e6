/*
 * Adapts a MotionEvent to TouchEventWrapper by reading each pointer's X and Y from the wrapped
 * event by pointer index.
 */
package com.renrilor.south.florida.mobile.campuslife.widgets;

import android.view.MotionEvent;

public class MotionEventWrapper extends TouchEventWrapper {

	MotionEventWrapper(MotionEvent event) {
		super(event);
	}
	
	@Override
	public float getX(int index) {
		return event.getX(index);
	}
	
	@Override
	public float getY(int index) {
		return event.getY(index); 
	}

}
