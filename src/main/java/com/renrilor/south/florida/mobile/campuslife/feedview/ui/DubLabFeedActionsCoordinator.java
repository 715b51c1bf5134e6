/*
 * Lays out a row of action buttons, one per FeedActionEvent, with the width split evenly and a
 * separator between neighbours. A click on a button reaches the registered listener with the event
 * stored in that button's tag. While selection mode is on, the row intercepts every touch, so its
 * buttons get none. Emergency mode changes the text color of buttons created after it is enabled.
 */
package com.renrilor.south.florida.mobile.campuslife.feedview.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.feedview.model.FeedActionEvent;

import java.util.List;

public class DubLabFeedActionsCoordinator extends LinearLayout implements View.OnClickListener{
    private OnActionSelectedListener callback;
    private boolean selectionMode;
    private boolean emergencyMode;
    public interface OnActionSelectedListener{
        void onActionSelected(FeedActionEvent item);
    }

    /**
     * This is a one-way switch, and only addActionButton reads it, so it must be called before
     * setupLayout to affect the buttons.
     */
    public void enableEmergencyMode() {
        this.emergencyMode = true;
    }

    public DubLabFeedActionsCoordinator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void addActionButton(final FeedActionEvent item, float weight) {
        // The button is inflated with attachToRoot false, so the returned view is the button
        // itself. Its layout params are generated by this LinearLayout, which the weight cast
        // below relies on, and it is added explicitly afterwards.
        final TextView actionButton =
                (TextView) LayoutInflater.from(getContext()).inflate(R.layout.feed_action_button, this, false);
        actionButton.setText(item.action);
        if (!emergencyMode) {
            ThemeTint.tintText(actionButton);
        }
        else {
            actionButton.setTextColor(getContext().getColor(R.color.emergency_color));
        }
        actionButton.setTag(item);
        actionButton.setOnClickListener(this);
        ((LayoutParams)actionButton.getLayoutParams()).weight = weight;
        addView(actionButton, actionButton.getLayoutParams());
    }

    private void addSeparator() {
        LayoutInflater.from(getContext()).inflate(R.layout.feed_action_separator, this, true);
    }

    @Override
    public void onClick(View view) {
        if (callback != null) {
            callback.onActionSelected((FeedActionEvent)view.getTag());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true while selection mode is on diverts every touch event away from the child
        // buttons.
        return selectionMode || super.onInterceptTouchEvent(ev);
    }

    public void setCallback(OnActionSelectedListener callback) {
        this.callback = callback;
    }

    public void setSelectionMode(boolean selectionMode) {
        this.selectionMode = selectionMode;
    }

    public void setupLayout(List<FeedActionEvent> actions) {
        // Earlier buttons and separators are cleared first, so a recycled row keeps no old
        // actions. An empty list leaves the row empty.
        removeAllViews();
        if (actions.isEmpty()) return;
        boolean first = true;
        // Each button gets an equal share. For 3 actions each weight is 1/3, laid out as button,
        // separator, button, separator, button.
        float weight = 1.0f / actions.size();
        for (FeedActionEvent item : actions) {
            if (first) {
                addActionButton(item, weight);
                first = false;
            }
            else {
                addSeparator();
                addActionButton(item, weight);
            }
        }
    }
}
