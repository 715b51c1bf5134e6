package com.renrilor.south.florida.mobile.campuslife.widgets;

import android.content.Context;
import android.graphics.PointF;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class GalleryViewPager extends ViewPager {

    PointF lastTouch;
    public TouchImageView touchImage;


    public GalleryViewPager(Context context) {
        super(context);
    }

    public GalleryViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private float[] getTouchDelta(MotionEvent event) {
        int action = event.getAction();

        // Masking removes the pointer index bits so multi-touch events still match the basic
        // actions.
        int maskedAction = action & MotionEvent.ACTION_MASK;

        switch (maskedAction) {

            case MotionEvent.ACTION_DOWN: {
                lastTouch = new PointF(event.getX(0), event.getY(0));
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE: {
                PointF newTouch = new PointF(event.getX(0), event.getY(0));

                // Reaches here only after an ACTION_DOWN has set lastTouch; without one this
                // throws a NullPointerException.
                float deltaX = newTouch.x - lastTouch.x;
                float deltaY = newTouch.y - lastTouch.y;

                return new float[] { deltaX, deltaY };
            }

        }
        // Null for DOWN and any other action, which the callers handle as no horizontal direction.
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The pager is given the UP event first so it can end its drag, whatever the result of the
        // checks below.
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            // yes, we call twice on up.  one to close the gesture, then again
            // to actually intercept.
            super.onInterceptTouchEvent(event);
        }

        float[] touch = getTouchDelta(event);
        // Without an attached image the pager never takes the gesture, so paging is off.
        if (touchImage == null) {
            return false;
        }
        if (touchImage.isPagingAllowed()) {
            return super.onInterceptTouchEvent(event);
        }
        // A negative delta is a leftward swipe; the pager only turns the page once the image is
        // scrolled to that edge.
        if (touch != null && touchImage.atRightEdge && touch[0] < 0) {
            // moving left when at max right of the image.
            return super.onInterceptTouchEvent(event);
        }
        if (touch != null && touchImage.atLeftEdge && touch[0] > 0) {
            // moving right when at max left of image
            return super.onInterceptTouchEvent(event);
        }

        // Covers DOWN, where no delta exists yet, so the pager can start tracking a drag from the
        // image's edge.
        if (touch == null && (touchImage.atLeftEdge || touchImage.atRightEdge)) {
            // on the edge
            return super.onInterceptTouchEvent(event);
        }
        // else pass it to the image
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
            super.onTouchEvent(event);
        }

        float[] touch = getTouchDelta(event);
        if (touchImage == null) {
            return false;
        }
        if (touchImage.isPagingAllowed()) {
            return super.onTouchEvent(event);
        }
        if (touch != null && touchImage.atRightEdge && touch[0] < 0) {
            // moving left when at max right of the image.
            return super.onTouchEvent(event);
        }
        if (touch != null && touchImage.atLeftEdge && touch[0] > 0) {
            // moving right when at max left of image
            return super.onTouchEvent(event);
        }

        // Same rule as in onInterceptTouchEvent, so the pager only handles touches it would have
        // intercepted.
        if (touch == null && (touchImage.atLeftEdge || touchImage.atRightEdge)) {
            // on the edge
            return super.onTouchEvent(event);
        }
        // else pass it to the image
        return false;

    }
}
