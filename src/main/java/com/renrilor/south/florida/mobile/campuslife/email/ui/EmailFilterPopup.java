package com.renrilor.south.florida.mobile.campuslife.email.ui;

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

/**
 * The email list's filter menu: tapping the email filter header (email_filter_header_container)
 * drops down the tabs Inbox (1), Read (2) and Unread (4) with their counts; the chosen tab goes to
 * the callback and is shown in the header.
 */
public class EmailFilterPopup extends PopupWindow {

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

    private static final int[] FILTERS = {1, 2, 4};

    private final View header;
    private final View filterContainer;
    private final TextView filterText;
    private final FilterCallback callback;
    private final TextView[] rows = new TextView[FILTERS.length];
    private final int[] counts = new int[FILTERS.length];
    private int selectedFilter = 1;

    /**
     * @param header the header holding the email filter views; the menu drops down from it
     * @param width  the width of the menu, or 0 or less to wrap its content
     */
    public EmailFilterPopup(View header, int width, FilterCallback callback) {
        super(header.getContext());
        this.header = header;
        this.callback = callback;
        Context context = header.getContext();

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = ThemeTint.dpToPixels(context, 16);
        for (int i = 0; i < FILTERS.length; i++) {
            final int filter = FILTERS[i];
            TextView row = new TextView(context);
            row.setPadding(padding, padding, padding, padding);
            row.setOnClickListener(v -> {
                setSelectedFilter(filter);
                callback.applyFilter(filter);
                dismiss();
            });
            rows[i] = row;
            content.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        setContentView(content);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setWidth(width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);

        View container = header.findViewById(R.id.email_filter_header_container);
        filterContainer = container != null ? container : header;
        filterText = (TextView) header.findViewById(R.id.email_filter_text);
        filterContainer.setOnClickListener(v -> show());
        updateRows();
    }

    private void show() {
        if (isShowing()) {
            return;
        }
        for (int i = 0; i < FILTERS.length; i++) {
            counts[i] = callback.getCount(FILTERS[i]);
        }
        updateRows();
        showAsDropDown(header);
    }

    private String labelOf(int filter) {
        if (filter == 2) {
            return "Read";
        } else if (filter == 4) {
            return "Unread";
        }
        return header.getContext().getString(R.string.all);
    }

    private void updateRows() {
        Context context = header.getContext();
        int accent = ThemeTint.accentColor(context);
        for (int i = 0; i < FILTERS.length; i++) {
            rows[i].setText(context.getString(R.string.feed_view_filter_format, labelOf(FILTERS[i]), counts[i]));
            rows[i].setTextColor(FILTERS[i] == selectedFilter ? accent : Color.DKGRAY);
        }
        if (filterText != null) {
            filterText.setText(labelOf(selectedFilter));
        }
    }

    /**
     * Lets the header open the menu, or not.
     */
    public void setHeaderEnabled(boolean enabled) {
        filterContainer.setEnabled(enabled);
        filterContainer.setClickable(enabled);
    }

    /**
     * Shows the tab as chosen, without telling the callback.
     */
    public void setSelectedFilter(int filter) {
        selectedFilter = filter;
        updateRows();
    }

    public void close() {
        dismiss();
    }
}
