package com.renrilor.south.florida.mobile.campuslife.feedview.internals;

import android.view.View;

import com.renrilor.south.florida.mobile.campuslife.customviews.ReadFilterPopup;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.feedview.FeedView;
import com.renrilor.south.florida.mobile.campuslife.feedview.search.CommonFeedSearchView;

/**
 * The feed's filter menu: tapping the feed header (feed_header_container) drops down the filters
 * All (1), Read (2) and Unread (4) with their counts. The presenter drives it as its FeedView: it
 * sets the counts and the selected filter; the listener hears of the choice.
 */
public class FeedFilterPopup extends ReadFilterPopup implements FeedView {

    /**
     * The screen that reacts to the filter menu.
     */
    public interface FilterListener {

        /**
         * A filter was chosen: 1 all, 2 read, 4 unread.
         */
        void onFilterChanged(int filter);

        /**
         * The menu is about to show; the counts should be refreshed.
         */
        void onFilterPopupShown();
    }

    private final View anchor;
    private final FilterListener listener;
    private final CommonFeedSearchView searchView;

    public FeedFilterPopup(View header, FilterListener listener, CommonFeedSearchView searchView) {
        // The header also serves as the anchor the menu drops from.
        this(header, header, listener, searchView);
    }

    /**
     * @param anchor the view the menu drops down from, and whose width it takes
     */
    public FeedFilterPopup(View header, View anchor, FilterListener listener, CommonFeedSearchView searchView) {
        super(header, anchor, R.id.feed_header_container, R.id.feed_filter_text, 0);
        this.anchor = anchor;
        this.listener = listener;
        this.searchView = searchView;
        // This re-enables the search button that showMenu disabled. It runs on every close,
        // including hideFab.
        setOnDismissListener(() -> {
            if (this.searchView != null) {
                this.searchView.enableSearchButton();
            }
        });
    }

    @Override
    protected void showMenu() {
        // The guard keeps onFilterPopupShown and the search-button disabling from running twice
        // while the menu is open.
        if (isShowing()) {
            return;
        }
        // The listener is told first, so the counts are updated before the rows appear.
        listener.onFilterPopupShown();
        if (searchView != null) {
            searchView.disableSearchButton();
        }
        // The anchor's width is 0 before layout. Then the popup keeps the width it already has.
        if (anchor.getWidth() > 0) {
            setWidth(anchor.getWidth());
        }
        showAsDropDown(anchor);
    }

    @Override
    protected void onFilterChosen(int filter) {
        listener.onFilterChanged(filter);
    }

    private void setCount(int filter, int count) {
        // A filter code not in FILTERS changes no count, but the rows are still redrawn.
        for (int i = 0; i < FILTERS.length; i++) {
            if (FILTERS[i] == filter) {
                counts[i] = count;
            }
        }
        updateRows();
    }

    @Override
    public void hideFab() {
        // Hiding closes the menu, and the dismiss listener then re-enables search.
        dismiss();
    }

    /**
     * Selects the filter shown in the header, without telling the listener.
     */
    @Override
    public void setTitleRes(int filter) {
        selectFilter(filter);
    }

    /**
     * The count of all items.
     */
    @Override
    public void showFabIcon(int count) {
        setCount(1, count);
    }

    /**
     * The count of read items.
     */
    @Override
    public void setActionIcon(int count) {
        setCount(2, count);
    }

    /**
     * The count of unread items.
     */
    @Override
    public void showEditIcon(int count) {
        setCount(4, count);
    }
}
