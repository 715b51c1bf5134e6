/*
 * Acts as a row of FeedViewTab tabs in which the clicked tab is checked, its FeedFilter is
 * reported to the listener, and every other tab is unchecked. setChecked selects a tab by its
 * filter through the same click path. Every child must be a FeedViewTab, because both loops cast
 * each child.
 */
package com.renrilor.south.florida.mobile.campuslife.feedview.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Listener;
import com.renrilor.south.florida.mobile.campuslife.feedview.model.FeedFilter;
import com.renrilor.south.florida.mobile.campuslife.feedview.ui.customviews.FeedViewTab;

public class DubLabFeedNotificationCoordinator extends LinearLayout implements View.OnClickListener {
        private Listener<FeedFilter> callback;

        public DubLabFeedNotificationCoordinator(Context context, AttributeSet attrs) {
            super(context, attrs);
            setWeightSum(1.0f);
        }

        @Override
        public void onClick(View view) {
            if (view instanceof FeedViewTab) {
                FeedViewTab tab = (FeedViewTab) view;
                tab.setChecked(true);
                if (callback != null) {
                    // The listener hears the new filter before the other tabs are unchecked.
                    callback.onEvent(tab.getModel());
                }
                for (int idx = 0; idx < getChildCount(); idx++) {
                    FeedViewTab child = (FeedViewTab) getChildAt(idx);
                    if (child != tab) {
                        child.setChecked(false);
                    }
                }
            }
        }

        public void setChecked(FeedFilter codeTag) {
            for (int idx = 0; idx < getChildCount(); idx++) {
                FeedViewTab child = (FeedViewTab) getChildAt(idx);
                // Tabs are matched by reference. If none matches, nothing changes and no callback
                // fires.
                if (child.getModel() == codeTag) {
                    onClick(child);
                    break;
                }
            }
        }
    }
