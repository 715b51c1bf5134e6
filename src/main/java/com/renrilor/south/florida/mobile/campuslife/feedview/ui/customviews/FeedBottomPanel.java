/*
 * A bottom action bar for the feed's selection mode that turns taps on a mark-read/unread control
 * and a delete control into event-bus posts, and restyles itself from FlagSet events.
 * onFinishInflate looks up the four child views, resolves three colors and makes the panel the
 * click listener for all of them, so it must run before any click or FlagSet event arrives. While
 * attached, onSelectionStateChange sets each control's enabled state, tint, label and
 * accessibility text. onClick then reads that label and enabled state to decide which event to
 * post, so the two methods share the read control as their state.
 */
package com.renrilor.south.florida.mobile.campuslife.feedview.ui.customviews;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.common.events.FlagSet;
import com.renrilor.south.florida.mobile.campuslife.common.events.FeedViewDeleteSelectedEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.FeedViewReadSelectedEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.FeedViewUnreadSelectedEvent;
import com.renrilor.south.florida.mobile.campuslife.common.util.EventBusHelper;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FeedBottomPanel extends ConstraintLayout implements View.OnClickListener {
    private TextView markReadText;
    private ImageView readImage;
    private TextView deleteText;
    private ImageView deleteImage;
    /**
     * Colors resolved once in onFinishInflate: accent for the active read control, inactive for
     * any disabled control, warning for an active delete control.
     */
    private int accentColor;
    private int inactiveColor;
    private int warningColor;

    public FeedBottomPanel(Context context) {
        super(context);
    }

    public FeedBottomPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedBottomPanel(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Paired with unregisterEventBus in onDetachedFromWindow, so the Subscribe method is only
        // meant to receive FlagSet events while the panel is attached.
        EventBusHelper.registerEventBus(this);
    }

    @Override
    public void onClick(View v) {
        // The local stays null when the clicked id matches no case, and then nothing is posted.
        EventBus eventBus = null;

        switch (v.getId()) {
            case R.id.read_image:
            case R.id.mark_read:
                // Only the text's enabled state gates both read views, the image included; it is
                // false only after onSelectionStateChange took its final else branch.
                if (!markReadText.isEnabled()) {
                    return;
                }
                // Which event is posted depends on the label currently shown: the mark-read label
                // posts FeedViewReadSelectedEvent, any other label posts FeedViewUnreadSelectedEvent. Changing the label strings or
                // their assignment in onSelectionStateChange changes which event fires.
                if (markReadText.getText().equals(getContext().getResources().getText(R.string.feed_filter_view_mark_read))) {
                    eventBus = EventBus.getDefault();
                    eventBus.post(new FeedViewReadSelectedEvent());
                } else {
                    //tapped mark unread
                    eventBus = EventBus.getDefault();
                    eventBus.post(new FeedViewUnreadSelectedEvent());
                }
                break;
            // Delete taps are not gated on the delete text's enabled state here, so they post
            // FeedViewDeleteSelectedEvent even when the count is zero.
            case R.id.delete:
            case R.id.delete_image:
                eventBus = EventBus.getDefault();
                eventBus.post(new FeedViewDeleteSelectedEvent());
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBusHelper.unregisterEventBus(this);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The layout must contain children with these four ids; a missing one leaves its field
        // null, and the setOnClickListener calls below then throw NullPointerException.
        markReadText = findViewById(R.id.mark_read);
        readImage = findViewById(R.id.read_image);
        deleteText = findViewById(R.id.delete);
        deleteImage = findViewById(R.id.delete_image);

        accentColor = ThemeTint.accentColor(getContext());
        inactiveColor = ContextCompat.getColor(getContext(), R.color.module_management_default_label_color);
        warningColor = ContextCompat.getColor(getContext(), R.color.warning_color);

        // The text and the image of each action share one listener, which is why onClick groups
        // the ids in pairs.
        deleteText.setOnClickListener(this);
        deleteImage.setOnClickListener(this);
        markReadText.setOnClickListener(this);
        readImage.setOnClickListener(this);
    }

    @Subscribe
    public void onSelectionStateChange(FlagSet event) {
        if (event.visible) {
            // The theme tint is applied again because the inactive branch below may have left an
            // inactive-color filter on this image.
            ThemeTint.tintImage(readImage);
            markReadText.setTextColor(accentColor);
            markReadText.setEnabled(true);
            // When visible is set, the action offered is mark unread, which makes onClick post
            // FeedViewUnreadSelectedEvent.
            markReadText.setText(R.string.feed_filter_view_mark_unread);
            readImage.setContentDescription(getContext().getString(R.string.feed_accessibility_mark_unread_selected));
            markReadText.setContentDescription(getContext().getString(R.string.feed_accessibility_mark_unread_selected));
            deleteText.setContentDescription(getContext().getString(R.string.feed_accessibility_mark_deleted_selected));
            deleteImage.setContentDescription(getContext().getString(R.string.feed_accessibility_mark_deleted_selected));
        } else if (event.selectable) {
            ThemeTint.tintImage(readImage);
            markReadText.setTextColor(accentColor);
            markReadText.setEnabled(true);
            markReadText.setText(R.string.feed_filter_view_mark_read);
            readImage.setContentDescription(getContext().getString(R.string.feed_accessibility_mark_read_selected));
            markReadText.setContentDescription(getContext().getString(R.string.feed_accessibility_mark_read_selected));
            deleteText.setContentDescription(getContext().getString(R.string.feed_accessibility_mark_deleted_selected));
            deleteImage.setContentDescription(getContext().getString(R.string.feed_accessibility_mark_deleted_selected));
        } else {
            // SRC_ATOP paints the inactive color over the image's drawn pixels and keeps its
            // transparency; the label text is not changed here, so it keeps whichever read or
            // unread string was last set.
            readImage.setColorFilter(new PorterDuffColorFilter(inactiveColor, PorterDuff.Mode.SRC_ATOP));
            markReadText.setEnabled(false);
            markReadText.setTextColor(inactiveColor);
            markReadText.setContentDescription(getContext().getString(R.string.feed_accessibility_mark_read));
            readImage.setContentDescription(getContext().getString(R.string.feed_accessibility_mark_read));
            deleteText.setContentDescription(getContext().getString(R.string.feed_accessibility_mark_delete));
            deleteImage.setContentDescription(getContext().getString(R.string.feed_accessibility_mark_delete));
        }

        // The delete styling depends only on count, apart from the branches above: count 3 gives
        // the warning color and an enabled label, while count 0 or any negative count gives the
        // inactive color and a disabled label.
        if (event.count > 0) {
            deleteImage.setColorFilter(new PorterDuffColorFilter(warningColor, PorterDuff.Mode.SRC_ATOP));
            deleteText.setEnabled(true);
            deleteText.setTextColor(warningColor);
        } else {
            deleteImage.setColorFilter(new PorterDuffColorFilter(inactiveColor, PorterDuff.Mode.SRC_ATOP));
            deleteText.setEnabled(false);
            deleteText.setTextColor(inactiveColor);
        }
    }
}
