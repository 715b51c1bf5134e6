package com.renrilor.south.florida.mobile.campuslife.feedview.ui.customviews;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.feedview.model.FeedFilter;

/**
 * One filter tab whose checked state lives in the inner CheckBox; the badge reflects the model's
 * hasUnread flag.
 */
public class FeedViewTab extends LinearLayout implements Checkable {
    private TextView labelView;
    private ImageView badgeView;
    private CheckBox checkBox;
    private FeedFilter model;
    private int inactiveColor;

    public FeedViewTab(Context context) {
        super(context);
    }

    public FeedViewTab(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void loadInactiveColor() {
        inactiveColor = ContextCompat.getColor(getContext(), R.color.module_management_layout_inactive_color);
    }

    private void updateBadge() {
        if (model.active) {
            badgeView.setImageResource(R.drawable.green_circle);
        } else {
            badgeView.setImageDrawable(null);
        }
    }

    public FeedFilter getModel() {
        return model;
    }

    /**
     * Every invalidate also refreshes the badge, so redrawing picks up changes to hasUnread; this
     * needs setModel to have been called first, or model is null.
     */
    @Override
    public void invalidate() {
        super.invalidate();
        updateBadge();
    }

    @Override
    public boolean isChecked() {
        return checkBox.isChecked();
    }

    /**
     * The inactive color is loaded here rather than in the constructors, which also set no views;
     * all child lookups must be done before setChecked or setModel is used.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        badgeView = findViewById(R.id.badge);
        labelView = findViewById(R.id.text);
        checkBox = findViewById(R.id.bottom_tab);
        loadInactiveColor();
    }

    /**
     * The accent color is read from the theme on every call rather than cached, unlike the
     * inactive color.
     */
    @Override
    public void setChecked(boolean checked) {
        checkBox.setChecked(checked);
        if (checked) {
            labelView.setTextColor(ThemeTint.accentColor(getContext()));
            checkBox.setBackgroundColor(ThemeTint.accentColor(getContext()));
        } else {
            labelView.setTextColor(inactiveColor);
            checkBox.setBackgroundColor(Color.TRANSPARENT);
        }

        invalidate();
    }

    /**
     * Must be called after inflation because it writes to labelView and the badge.
     */
    public void setModel(FeedFilter model) {
        this.model = model;
        labelView.setText(this.model.name);
        updateBadge();
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }
}
