package com.renrilor.south.florida.mobile.campuslife.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The header bar a list screen draws in place of a platform title or action bar.
 */
public class HeaderWidget extends LinearLayout {

    public HeaderWidget(Context context) {
        super(context);
    }

    /**
     * This is the constructor the layout inflater calls when the header is declared in XML.
     */
    public HeaderWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
