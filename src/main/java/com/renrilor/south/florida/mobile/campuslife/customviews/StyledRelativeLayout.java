/*
 * A RelativeLayout whose background always comes from BackgroundLayout.createBackground. Every
 * constructor applies it, so the layout looks the same whether it is built in code or inflated
 * from XML.
 */
package com.renrilor.south.florida.mobile.campuslife.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.renrilor.south.florida.mobile.campuslife.widgets.BackgroundLayout;

/**
 * A RelativeLayout drawn with the app's themed banner background.
 */
public class StyledRelativeLayout extends RelativeLayout {

    public StyledRelativeLayout(Context context) {
        super(context);
        applyStyle(context);
    }

    public StyledRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyle(context);
    }

    public StyledRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyStyle(context);
    }

    private void applyStyle(Context context) {
        // This runs after the super constructor has read the XML attributes, so it replaces any
        // android:background given in the layout file.
        setBackground(BackgroundLayout.createBackground(context));
    }
}
