/*
 * Callbacks a presenter uses to drive a feed screen. They cover the configured, syncing and
 * filtering states, the item list, the refresh indicator and the filter label.
 */
package com.renrilor.south.florida.mobile.campuslife.feeds;

import com.renrilor.south.florida.mobile.campuslife.feeds.models.FeedItem;

import java.util.List;

public interface FeedView {

    void showNotFiltering();

    void showFiltering();

    void showFilterDialog();

    void showFilterPrompt();

    void showNotConfigured();

    void showFeedItems(List<FeedItem> feedItems);

    void setRefreshing(boolean refreshing);

    void showSyncing();

    void setFilterActive(boolean filterActive, String filterString);
}
