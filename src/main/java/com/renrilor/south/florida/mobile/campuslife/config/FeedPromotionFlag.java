package com.renrilor.south.florida.mobile.campuslife.config;

import android.content.Context;

import com.renrilor.south.florida.mobile.campuslife.common.interfaces.ContentCheck;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

/**
 * Branding switch that turns the feed layout promotion behaviour on or off.
 */

public class FeedPromotionFlag implements ContentCheck {


    private Context context;

    public FeedPromotionFlag(Context context) {
        this.context = context;
    }

    /**
     * @return the value of the ENABLE_FEED_LAYOUT_PROMOTION_BEHAVIOUR resource
     */

    @Override
    public boolean hasContent() {
        // Boolean.parseBoolean yields true only for "true" in any case, so a misspelled or empty
        // resource value turns the promotion off rather than throwing.
        return Boolean.parseBoolean(context.getString(R.string.ENABLE_FEED_LAYOUT_PROMOTION_BEHAVIOUR));
    }
}
