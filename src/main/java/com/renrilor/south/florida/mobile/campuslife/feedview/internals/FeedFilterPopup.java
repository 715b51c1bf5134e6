package com.renrilor.south.florida.mobile.campuslife.feedview.internals;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.feedview.FeedView;
import com.renrilor.south.florida.mobile.campuslife.feedview.search.CommonFeedSearchView;

/**
 * The feed's filter menu: tapping the feed header (feed_header_container) drops down the filters
 * All (1), Read (2) and Unread (4) with their counts. The presenter drives it as its FeedView: it
 * sets the counts and the selected filter; the listener hears of the choice.
 */
public class FeedFilterPopup extends PopupWindow implements FeedView {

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

    private static final int[] FILTERS = {1, 2, 4};

    private final View anchor;
    private final FilterListener listener;
    private final CommonFeedSearchView searchView;
    private final TextView filterText;
    private final TextView[] rows = new TextView[FILTERS.length];
    private final int[] counts = new int[FILTERS.length];
    private int selectedFilter = 1;

    public FeedFilterPopup(View header, FilterListener listener, CommonFeedSearchView searchView) {
        this(header, header, listener, searchView);
    }

    /**
     * @param anchor the view the menu drops down from, and whose width it takes
     */
    public FeedFilterPopup(View header, View anchor, FilterListener listener, CommonFeedSearchView searchView) {
        super(header.getContext());
        this.anchor = anchor;
        this.listener = listener;
        this.searchView = searchView;
        Context context = header.getContext();

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = ThemeTint.dpToPixels(context, 16);
        for (int i = 0; i < FILTERS.length; i++) {
            final int filter = FILTERS[i];
            TextView row = new TextView(context);
            row.setPadding(padding, padding, padding, padding);
            row.setOnClickListener(v -> {
                setTitleRes(filter);
                listener.onFilterChanged(filter);
                dismiss();
            });
            rows[i] = row;
            content.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        setContentView(content);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setOnDismissListener(() -> {
            if (this.searchView != null) {
                this.searchView.enableSearchButton();
            }
        });

        filterText = (TextView) header.findViewById(R.id.feed_filter_text);
        View container = header.findViewById(R.id.feed_header_container);
        (container != null ? container : header).setOnClickListener(v -> show());
        updateRows();
    }

    private void show() {
        if (isShowing()) {
            return;
        }
        listener.onFilterPopupShown();
        if (searchView != null) {
            searchView.disableSearchButton();
        }
        if (anchor.getWidth() > 0) {
            setWidth(anchor.getWidth());
        }
        showAsDropDown(anchor);
    }

    private String labelOf(int filter) {
        Context context = anchor.getContext();
        if (filter == 2) {
            return "Read";
        } else if (filter == 4) {
            return "Unread";
        }
        return context.getString(R.string.all);
    }

    private void setCount(int filter, int count) {
        for (int i = 0; i < FILTERS.length; i++) {
            if (FILTERS[i] == filter) {
                counts[i] = count;
            }
        }
        updateRows();
    }

    private void updateRows() {
        Context context = anchor.getContext();
        int accent = ThemeTint.accentColor(context);
        for (int i = 0; i < FILTERS.length; i++) {
            rows[i].setText(context.getString(R.string.feed_view_filter_format, labelOf(FILTERS[i]), counts[i]));
            rows[i].setTextColor(FILTERS[i] == selectedFilter ? accent : Color.DKGRAY);
        }
        if (filterText != null) {
            filterText.setText(labelOf(selectedFilter));
        }
    }

    @Override
    public void hideFab() {
        dismiss();
    }

    /**
     * Selects the filter shown in the header, without telling the listener.
     */
    @Override
    public void setTitleRes(int filter) {
        selectedFilter = filter;
        updateRows();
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
