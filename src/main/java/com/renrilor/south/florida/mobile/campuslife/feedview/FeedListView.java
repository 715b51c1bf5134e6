/*
 * Contract for the list widget the feed presenter drives: besides the items inherited from
 * ListConsumer, it toggles list, loading, refreshing and empty states and sets counts, tab and
 * position.
 */
package com.renrilor.south.florida.mobile.campuslife.feedview;

import com.renrilor.south.florida.mobile.campuslife.common.interfaces.ListConsumer;

public interface FeedListView extends ListConsumer {
    void setFeedCount(int resId);

    void setListPosition(int position);

    void setSelectedTab(int position);

    void setSelectionCounts(int unreadCount, int readCount);

    void showEmptyState();

    void showErrorRes(int resId);

    void showFilterMenu();

    void showLoading();

    void showMessageRes(int resId);

    void showRefreshing();

    void hideList();

    void showList();

    void hideLoading();

    void hideRefreshing();
}
