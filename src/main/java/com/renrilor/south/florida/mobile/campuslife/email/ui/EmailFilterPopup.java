package com.renrilor.south.florida.mobile.campuslife.email.ui;

import android.view.View;

import com.renrilor.south.florida.mobile.campuslife.customviews.ReadFilterPopup;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

/**
 * The email list's filter menu: tapping the email filter header (email_filter_header_container)
 * drops down the tabs Inbox (1), Read (2) and Unread (4) with their counts; the chosen tab goes to
 * the callback and is shown in the header.
 */
public class EmailFilterPopup extends ReadFilterPopup {

    /**
     * The list the menu filters.
     */
    public interface FilterCallback {

        /**
         * A tab was chosen: 1 inbox, 2 read, 4 unread.
         */
        void applyFilter(int filter);

        /**
         * @return the number of messages of the tab.
         */
        int getCount(int tabId);
    }

    private final View header;
    private final FilterCallback callback;

    /**
     * @param header the header holding the email filter views; the menu drops down from it
     * @param width  the width of the menu, or 0 or less to wrap its content
     */
    public EmailFilterPopup(View header, int width, FilterCallback callback) {
        super(header, header, R.id.email_filter_header_container, R.id.email_filter_text, width);
        this.header = header;
        this.callback = callback;
    }

    @Override
    protected void showMenu() {
        // A tap on the header while the menu is open does nothing, so the counts are not refetched
        // under an open menu.
        if (isShowing()) {
            return;
        }
        // The counts are fetched fresh on each opening, so counts[i] belongs to FILTERS[i].
        // updateRows has to come after this loop to show them.
        for (int i = 0; i < FILTERS.length; i++) {
            counts[i] = callback.getCount(FILTERS[i]);
        }
        updateRows();
        showAsDropDown(header);
    }

    @Override
    protected void onFilterChosen(int filter) {
        callback.applyFilter(filter);
    }

    /**
     * Lets the header open the menu, or not.
     */
    public void setHeaderEnabled(boolean enabled) {
        // Both flags are set, so a disabled header neither looks active nor takes taps.
        filterContainer.setEnabled(enabled);
        filterContainer.setClickable(enabled);
    }

    /**
     * Shows the tab as chosen, without telling the callback.
     */
    public void setSelectedFilter(int filter) {
        selectFilter(filter);
    }

    public void close() {
        dismiss();
    }
}
