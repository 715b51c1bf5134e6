/*
 * Draws the selection indicator for a row of tab views. The indicator is a bar under the selected
 * child; during a page scroll it slides toward the next child and blends its colour by the scroll
 * fraction. A full-width bottom border is drawn as well. onPageScrolled stores the position and
 * fraction and invalidates the view, and onDraw reads them. The indicator colour comes from a
 * custom colorizer if one is set, otherwise from a default single-colour one. highlightTab
 * separately recolours the text of the child at a given position, whether that child is a TextView
 * or a LinearLayout whose first child is one.
 */
package com.renrilor.south.florida.mobile.campuslife.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.Style;

/**
 * Custom Linear Layout for the {@link SlidingTabLayout} view. Contains the custom drawing code for drawing the
 * tabs and indicator line.
 */
class SlidingTabStrip extends LinearLayout {

    /**
     * Computed as 0 times density, so the border rectangle drawn at the end of onDraw has zero
     * height.
     */
    private final int bottomBorderThickness;
    private final Paint bottomBorderPaint;

    private final int selectedIndicatorThickness;
    private final Paint selectedIndicatorPaint;

    private final DefaultTabColorizer defaultColorizer;
    private SlidingTabLayout.TabColorizer customColorizer;
    private int selectedPosition;
    private float positionOffset;
    private Context context;

    SlidingTabStrip(Context context) {
        this(context, null);
        // The context is stored only after delegating; highlightTab reads it to look up the text
        // colours.
        this.context = context;


    }

    SlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LinearLayout, like other view groups, skips onDraw by default; this turns drawing on so
        // the indicator is painted.
        setWillNotDraw(false);

        final float density = getResources().getDisplayMetrics().density;

        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.colorForeground, value, true);
        // The border colour is the theme foreground colour with alpha 38 out of 255, roughly 15%
        // opacity.
        final int defaultBorderColor = withAlpha(value.data, (byte) 38);
        defaultColorizer = new DefaultTabColorizer();
        defaultColorizer.setColors(0xFF33B5E5);

        bottomBorderThickness = (int) (0 * density);
        bottomBorderPaint = new Paint();
        bottomBorderPaint.setColor(defaultBorderColor);

        // The indicator bar is 3 dp tall, converted to whole pixels.
        selectedIndicatorThickness = (int) (3 * density);
        selectedIndicatorPaint = new Paint();
    }


    /**
     * Keeps the colour's RGB channels and replaces only its alpha.
     */
    private static int withAlpha(int color, byte alpha) {
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * ratio weights color1 and (1 - ratio) weights color2; the channels are truncated to ints and
     * the result is opaque. For example, with ratio 0.25, red 200 and red 100 give 50 + 75 = 125.
     */
    private static int blendColors(int color1, int color2, float ratio) {
        final float inverseRatio = 1f - ratio;
        float r = (Color.red(color1) * ratio) + (Color.red(color2) * inverseRatio);
        float g = (Color.green(color1) * ratio) + (Color.green(color2) * inverseRatio);
        float b = (Color.blue(color1) * ratio) + (Color.blue(color2) * inverseRatio);
        return Color.rgb((int) r, (int) g, (int) b);
    }

    /**
     * Children that do not match the position get the normal colour, so the previous highlight is
     * cleared. Children that are neither a TextView nor a LinearLayout starting with one are left
     * untouched.
     */
    public void highlightTab(int position) {
        for (int i = 0; i < this.getChildCount(); i++) {
            TextView textView = null;
            int textColor = Style.getTextButtonNormalColor(this.context);
            int selTextColor = Style.getTextButtonFocusColor(this.context);

            View view = this.getChildAt(i);

            if (TextView.class.isInstance(view)) {
                textView = (TextView) view;

                if (position == i) {
                    textColor = selTextColor;
                }
            } else if (LinearLayout.class.isInstance(view)) {
                if (TextView.class.isInstance(((LinearLayout) view).getChildAt(0))) {
                    textView = (TextView) ((LinearLayout) view).getChildAt(0);

                    if (position == i) {
                        textColor = selTextColor;
                    }
                }
            }

            if (textView != null) {
                textView.setTextColor(textColor);
            }
        }
    }

    /**
     * Called for each scroll step; the stored values are consumed only by the next draw.
     */
    void onPageScrolled(int position, float positionOffset) {
        selectedPosition = position;
        this.positionOffset = positionOffset;
        invalidate();
    }

    /**
     * Set the custom {@link SlidingTabLayout.TabColorizer} to be used instead of the default one.
     *
     * @param customTabColorizer the customTabColorizer to use.
     */
    void setCustomTabColorizer(SlidingTabLayout.TabColorizer customTabColorizer) {
        customColorizer = customTabColorizer;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final int height = getHeight();
        final int childCount = getChildCount();
        // A custom colorizer, when set, replaces the default one for every position.
        final SlidingTabLayout.TabColorizer tabColorizer = customColorizer != null ? customColorizer : defaultColorizer;

        // Thick colored underline below the current selection
        if (childCount > 0) {
            // selectedPosition must be a valid child index whenever the strip has children.
            View selectedTitle = getChildAt(selectedPosition);
            int left = selectedTitle.getLeft();
            int right = selectedTitle.getRight();
            int color = tabColorizer.getIndicatorColor(selectedPosition);

            // The bar moves only while a scroll is in progress and a next child exists. For
            // example, with offset 0.25, current left 0 and next left 100, the left edge becomes
            // 25.
            if (positionOffset > 0f && selectedPosition < (getChildCount() - 1)) {
                int nextColor = tabColorizer.getIndicatorColor(selectedPosition + 1);
                if (color != nextColor) {
                    // The first argument is the next tab's colour, so it gets the scroll fraction
                    // as its weight.
                    color = blendColors(nextColor, color, positionOffset);
                }

                // Draw the selection partway between the tabs
                View nextTitle = getChildAt(selectedPosition + 1);
                left = (int) (positionOffset * nextTitle.getLeft() +
                        (1.0f - positionOffset) * left);
                right = (int) (positionOffset * nextTitle.getRight() +
                        (1.0f - positionOffset) * right);
            }

            selectedIndicatorPaint.setColor(color);

            canvas.drawRect(left, height - selectedIndicatorThickness, right,
                    height, selectedIndicatorPaint);
        }

        // Underline along the entire bottom edge
        canvas.drawRect(0, height - bottomBorderThickness, getWidth(), height, bottomBorderPaint);
    }

    private static class DefaultTabColorizer implements SlidingTabLayout.TabColorizer {
        private int[] colors;


        @Override
        public final int getIndicatorColor(int position) {
            // Cycles through the colours by position; setColors must have been called first, and
            // here it supplies a single colour.
            return colors[position % colors.length];
        }

        void setColors(int... colors) {
            this.colors = colors;
        }
    }

}
