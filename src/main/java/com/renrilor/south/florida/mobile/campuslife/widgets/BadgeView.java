package com.renrilor.south.florida.mobile.campuslife.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A small count badge shown at the top right corner of a target view. The target is moved into a
 * FrameLayout (in its place in its parent) that also holds the badge. The badge starts hidden.
 */
public class BadgeView extends TextView {

    /** setBadgeBackground style: a rounded rectangle. */
    private static final int STYLE_ROUNDED = 0;
    /** setBadgeBackground style: a circle. */
    private static final int STYLE_CIRCLE = 1;

    private int badgeMargin;
    private int badgeColor = Color.RED;
    private int backgroundStyle = STYLE_ROUNDED;
    private boolean badgeShown;

    public BadgeView(Context context, View target) {
        super(context);
        badgeMargin = dipToPixels(5);
        setTypeface(Typeface.DEFAULT_BOLD);
        setTextColor(Color.WHITE);
        setGravity(Gravity.CENTER);
        int padding = dipToPixels(5);
        setPadding(padding, 0, padding, 0);
        updateBackground();
        // Starts GONE, so the badge takes no space until show().
        setVisibility(View.GONE);
        if (target != null) {
            applyTo(target);
        }
    }

    /**
     * The container takes the target's index and layout params, so the parent places it where the
     * target was. A target without a parent is only wrapped.
     */
    private void applyTo(View target) {
        ViewGroup.LayoutParams targetParams = target.getLayoutParams();
        ViewParent parent = target.getParent();
        FrameLayout container = new FrameLayout(getContext());

        if (parent instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) parent;
            int index = group.indexOfChild(target);
            // The target must leave its parent before joining the container. Adding a view that
            // still has a parent throws IllegalStateException.
            group.removeView(target);
            if (targetParams != null) {
                group.addView(container, index, targetParams);
            } else {
                group.addView(container, index);
            }
        }
        container.addView(target);
        container.addView(this);
        applyLayoutParams();
    }

    private void applyLayoutParams() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        // The top margin is capped at 5 dp. e.g. badgeMargin 20 px at density 2 (5 dp = 10 px)
        // gives top 10 and right 20.
        params.setMargins(0, Math.min(badgeMargin, dipToPixels(5)), badgeMargin, 0);
        setLayoutParams(params);
    }

    private void updateBackground() {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(badgeColor);
        if (backgroundStyle == STYLE_CIRCLE) {
            shape.setShape(GradientDrawable.OVAL);
        } else {
            shape.setShape(GradientDrawable.RECTANGLE);
            shape.setCornerRadius(dipToPixels(8));
        }
        setBackground(shape);
    }

    private int dipToPixels(int dip) {
        // e.g. 5 dp is 10 px at density 2. The cast drops any fraction.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
    }

    /**
     * Distance of the badge from the target's right edge, in pixels (as the library takes it); from
     * its top edge the same but at most 5 dp, so a wide margin keeps the badge on a short list row.
     */
    public void setBadgeMargin(int margin) {
        this.badgeMargin = margin;
        // Without a target the badge has no FrameLayout params yet, so the value is only stored.
        if (getLayoutParams() instanceof FrameLayout.LayoutParams) {
            applyLayoutParams();
        }
    }

    /**
     * 1 draws the badge as a circle; any other value as a rounded rectangle.
     */
    public void setBadgeBackground(int style) {
        this.backgroundStyle = style;
        updateBackground();
    }

    public void setBadgeBackgroundColor(int color) {
        this.badgeColor = color;
        updateBackground();
    }

    public void show() {
        badgeShown = true;
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        badgeShown = false;
        setVisibility(View.GONE);
    }

    /**
     * Whether show() was called last (rather than hide()).
     */
    @Override
    public boolean isShown() {
        // Unlike View.isShown, this ignores the visibility and attachment of the parents.
        return badgeShown;
    }
}
