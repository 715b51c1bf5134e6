package com.renrilor.south.florida.mobile.campuslife.email.view;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.email.store.ApiKeyUtils;
import com.renrilor.south.florida.mobile.campuslife.email.store.PushStore;

/**
 * This class mediates the state of the header across multiple UI elements:
 * the feed title with the "add account" text, the filter header and the
 * search view.
 */
public class EmailHeaderController {

    /**
     * Null or finishing activities make the public update calls no-ops.
     */
    private FragmentActivity activity;
    private TextView feedTitleView;
    private View filterHeader;

    public EmailHeaderController(FragmentActivity activity) {
        this.activity = activity;
    }


    /**
     * Binds once; a non-null title view marks the views as found, so later calls skip the lookups.
     */
    private void bindViews(Activity a) {
        if (feedTitleView != null) {
            return;
        }

        feedTitleView = (TextView) a.findViewById(R.id.feed_tab_title);
        // Throws if the activity layout lacks these ids, since the results are not null-checked.
        feedTitleView.setTextColor(Style.getActionbarOverflowColor(a));

        filterHeader = a.findViewById(R.id.email_filter_header_container);
        TextView titleView = (TextView) filterHeader.findViewById((R.id.email_filter_title));
        titleView.setTextColor(Style.getActionbarOverflowColor(a));
        applyDropdownIcon(a, titleView);

        TextView subText = (TextView) filterHeader.findViewById(R.id.email_filter_text);
        subText.setTextColor(Style.getActionbarOverflowColor(a));
    }


    private void applyDropdownIcon(Activity a, TextView tv) {
        Drawable icon = ContextCompat.getDrawable(a, R.drawable.dropdown);
        // A missing drawable just leaves the title without a dropdown icon.
        if (icon != null) {
            icon.setColorFilter(Style.getActionbarOverflowColor(a), PorterDuff.Mode.SRC_ATOP);
            tv.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
        }
    }


    private void setSearchVisible(boolean visible) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        View v = activity.findViewById(R.id.header_search_view_id);
        if (v != null) {
            v.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }


    public void setHeaderVisible(boolean visible) {
        updateHeader(visible);
    }


    /**
     * Updates the header visibility and text based on the state of the email
     * setup.
     *
     * @param atTop true if the header should be shown.
     */
    public void updateHeader(boolean atTop) {
        if (activity == null || activity.isFinishing()) {
            return;
        }

        bindViews(activity);

        // Away from the top, search stays visible in both header states.
        if (!atTop) {
            setSearchVisible(true);
        }

        // With an API key and a push setting, show the filter header.
        // Otherwise show the "add account" title.
        if (!ApiKeyUtils.hasApiKey() || !PushStore.hasPushSetting()) {
            // At the top without setup, search is hidden along with the filter header.
            if (atTop) {
                setSearchVisible(false);
            }

            filterHeader.setVisibility(View.GONE);

            feedTitleView.setText(activity.getString(R.string.add_account));
            // The add-account title shows only at the top; elsewhere every header element is
            // hidden except search.
            feedTitleView.setVisibility(atTop ? View.VISIBLE : View.GONE);

            // Skip the rest of this method, we're done.
            return;
        }

        // Set up state: the title gives way to the filter header, shown only at the top.
        feedTitleView.setVisibility(View.GONE);

        filterHeader.setVisibility(atTop ? View.VISIBLE : View.GONE);
        if (atTop) {
            setSearchVisible(true);
        }
    }
}
