package com.renrilor.south.florida.mobile.campuslife.widgets;

import android.view.MotionEvent;

/**
 * Wraps a MotionEvent for the touch image code. This base reads every pointer index as the first
 * pointer; wrap() gives a MotionEventWrapper, which reads the indexed pointers.
 */
public class TouchEventWrapper {

	protected MotionEvent event;

	/**
	 * Protected, so callers get an instance only through wrap() or a subclass.
	 */
	protected TouchEventWrapper(MotionEvent event) {
		this.event = event;
	}

	/**
	 * This always gives the subclass, so callers of wrap() read the indexed pointers.
	 */
	public static TouchEventWrapper wrap(MotionEvent event) {
		return new MotionEventWrapper(event);
	}

	/**
	 * This is the raw action, which for pointer down and up events also carries the pointer index
	 * bits.
	 */
	public int getAction() {
		return event.getAction();
	}

	public float getX() {
		return event.getX();
	}

	public float getY() {
		return event.getY();
	}

	public float getX(int index) {
		return event.getX();
	}

	public float getY(int index) {
		return event.getY();
	}
}
