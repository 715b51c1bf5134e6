/*
 * Slides a main panel aside to reveal a side bar, and keeps its own shown flag in step with the
 * MySideBarLayout's flag so that each one blocks touches at the right time. showSideBar has to be
 * called first, because it stores the side bar and its width and builds the animation that open
 * plays. open, close and expandFully all use that stored side bar. While the bar is shown, this
 * panel intercepts every touch, and any touch it then receives closes the bar.
 */
package com.renrilor.south.florida.mobile.campuslife.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityManager;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * The MyLinearLayout is the main panel that moves aside to show the side bar
 */
public class MyLinearLayout extends LinearLayout {
	
	private Context context;
	
	private boolean sideBarShown = false;
	
	private MySideBarLayout sideBar = null;
	
	
	private TranslateAnimation openAnimation;
	
	private TranslateAnimation idleAnimation;
	
	private TranslateAnimation closeAnimation;
	
	private int sideBarWidth = 0;

	public MyLinearLayout(Context context) {
		super(context);
		
		this.context = context;
		
	}

	public MyLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
	}
	
	public void showSideBar(MySideBarLayout sideBar, int sideBarWidth) {
		this.sideBar = sideBar;
		
		sideBarShown = false;
		
		this.sideBar.setShown(sideBarShown);
		
		this.sideBarWidth = sideBarWidth;
		
		// Starts the panel offset left by the side bar width and ends at rest; for a width of 240
		// it runs from -240 to 0 over 200 ms.
		closeAnimation = new TranslateAnimation(-this.sideBarWidth, 0, 0, 0);
		closeAnimation.setDuration(200);
		closeAnimation.setFillAfter(true);
		
		idleAnimation = new TranslateAnimation(0, 0, 0, 0);
		idleAnimation.setDuration(300);
		idleAnimation.setFillAfter(true);
		
		openAnimation = new TranslateAnimation(this.sideBarWidth, 0, 0, 0);
		openAnimation.setDuration(75);
		openAnimation.setFillAfter(true);
	}
	
	public boolean isSideBarShown() {
		return sideBarShown;
	}

	public void open() {
		if (sideBar.getVisibility() == View.GONE)
		{
			sideBar.setVisibility(View.VISIBLE);
		}
		
		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT);
		
		// The left margin of +width and right margin of -width move the panel right by the side
		// bar width without shrinking it.
		p.setMargins(this.sideBarWidth, 0  ,  -this.sideBarWidth , 0);
		
		this.setLayoutParams(p);
		
		// The layout has already moved right by the width, so starting this translation at -width
		// makes the panel appear at its old spot and then slide into the new one.
		startAnimation(closeAnimation);
		
		p = new FrameLayout.LayoutParams(this.sideBarWidth, LayoutParams.MATCH_PARENT);
		//    input dimensions of the side bar
		sideBar.setLayoutParams(p);
		
		sideBarShown = true;
		
		sideBar.setShown(sideBarShown);
	}

	public void close() {
		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
		
		p.setMargins(0, 0, 0 , 0);
		
		this.setLayoutParams(p);
		
		sideBarShown = false;
		
		sideBar.setShown(sideBarShown);
		
		// With accessibility services on, the closed side bar is set to GONE; open sets it back to
		// VISIBLE.
		AccessibilityManager am = (AccessibilityManager)this.context.getSystemService(Context.ACCESSIBILITY_SERVICE);
		if(am.isEnabled()){
			sideBar.setVisibility(View.GONE);
		}
	}
	
	public void expandFully() {
		
		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.FILL_PARENT);
		
		setLayoutParams(p);
		
		p = new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		//    input dimensions of the side bar
		sideBar.setLayoutParams(p);
		
		sideBarShown = true;
		
		sideBar.setShown(sideBarShown);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Intercepting only while the bar is shown sends those touches to onTouchEvent here
		// instead of to the panel's children.
		return sideBarShown;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Any touch that reaches here closes the bar. Returning false means later events of that
		// gesture are not delivered to this view.
		this.close();
		
		return false;
	}

}
