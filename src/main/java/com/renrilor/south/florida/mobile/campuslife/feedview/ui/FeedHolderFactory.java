/*
 * Creates the view holder for each feed row type by pairing a view type code with a layout and a
 * holder class. Types 10 and 16 inflate the same general layout: one as a plain FeedItemHolder,
 * the other as an EmergencyFeedHolder that restyles it.
 */
package com.renrilor.south.florida.mobile.campuslife.feedview.ui;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.renrilor.south.florida.mobile.campuslife.common.BaseViewHolder;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.ViewHolderFactory;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

public class FeedHolderFactory implements ViewHolderFactory {
    private LayoutInflater inflater;


    public FeedHolderFactory(LayoutInflater inflater) {
        this.inflater = inflater;
    }


    @Override
    public BaseViewHolder createViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 15) {
            // Each layout is inflated with attachToRoot false, because the RecyclerView adds the
            // holder's view itself.
            return new SelectableFeedHolder(inflater.inflate(R.layout.module_management_recycler_group_layout, parent, false));
        } else if (viewType == 10) {
            return new FeedItemHolder(inflater.inflate(R.layout.feed_view_academics_general_layout, parent, false));
        }
        else if (viewType == 12) {
            return new FeedHeaderHolder(inflater.inflate(R.layout.feed_view_academics_header, parent, false));
        }
        else if (viewType == 13) {
            return new CourseFeedHolder(inflater.inflate(R.layout.feed_view_courses_layout, parent, false));
        } else if (viewType == 16) {
            return new EmergencyFeedHolder(inflater.inflate(R.layout.feed_view_academics_general_layout, parent, false));
        }
        else {
            // Any other view type yields null, so callers may only request the five listed types.
            return null;
        }
    }
}
