package com.renrilor.south.florida.mobile.campuslife.feeds.sync;

/**
 * States of the feed list.
 */
public enum FeedStatus {
    /**
     * Only the order of the constants is shown; nothing here ties a state to a transition.
     */
    NOT_CONFIGURED,
    CONFIGURED,
    SYNCING,
    FILTERING,
    NOT_FILTERING
}
