/*
 * A header for the feed's selection mode whose text shows the current selection count.
 * onFinishInflate finds the text view; while attached, the layout is registered on the event bus,
 * and each FlagSet event rewrites the text.
 */
package com.renrilor.south.florida.mobile.campuslife.feedview.ui.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.common.events.FlagSet;
import com.renrilor.south.florida.mobile.campuslife.common.util.EventBusHelper;
import com.renrilor.south.florida.mobile.campuslife.customviews.StyledRelativeLayout;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

import org.greenrobot.eventbus.Subscribe;

public class FeedHeaderLayout extends StyledRelativeLayout {

    private TextView selectionText;

    public FeedHeaderLayout(Context context) {
        super(context);
    }

    public FeedHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedHeaderLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBusHelper.registerEventBus(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBusHelper.unregisterEventBus(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        selectionText = findViewById(R.id.notification_selection_mode_text);
    }

    @Subscribe
    public void onSelectionStateChange(FlagSet flags) {
        // The format string gets the literal "Select" and the count as its two arguments; with
        // count 2 it receives ("Select", 2), and the visible wording comes from
        // feed_view_filter_format.
        selectionText.setText(getContext().getString(R.string.feed_view_filter_format, "Select", flags.count));
    }
}
