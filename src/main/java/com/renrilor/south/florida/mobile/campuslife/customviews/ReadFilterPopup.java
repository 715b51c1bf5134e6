package com.renrilor.south.florida.mobile.campuslife.customviews;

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
 * A filter menu that drops down from a list header: the filters All (1), Read (2) and Unread (4)
 * with their counts, the selected one in the accent colour. Tapping the header's container (or the
 * header itself when it has none) opens the menu; the header's filter text shows the selected
 * filter. Choosing a row selects its filter, tells the subclass and closes the menu.
 */
public abstract class ReadFilterPopup extends PopupWindow {

    /**
     * Row order and filter values. counts and rows use the same index, so counts[1] holds the Read
     * count.
     */
    protected static final int[] FILTERS = {1, 2, 4};

    private final View labelView;
    private final TextView filterText;
    protected final View filterContainer;
    private final TextView[] rows = new TextView[FILTERS.length];
    protected final int[] counts = new int[FILTERS.length];
    /**
     * The menu starts on All.
     */
    private int selectedFilter = 1;

    /**
     * @param header      the header holding the filter views
     * @param labelView   the view whose context gives the labels
     * @param containerId the id of the header view that opens the menu
     * @param filterTextId the id of the header text showing the selected filter
     * @param width       the width of the menu, or 0 or less to wrap its content
     */
    protected ReadFilterPopup(View header, View labelView, int containerId, int filterTextId, int width) {
        super(header.getContext());
        this.labelView = labelView;
        Context context = header.getContext();

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        int padding = ThemeTint.dpToPixels(context, 16);
        for (int i = 0; i < FILTERS.length; i++) {
            // A final copy so each row's lambda captures its own filter.
            final int filter = FILTERS[i];
            TextView row = new TextView(context);
            row.setPadding(padding, padding, padding, padding);
            // The selection and header text update before the subclass is told, and only then does
            // the menu close.
            row.setOnClickListener(v -> {
                selectFilter(filter);
                onFilterChosen(filter);
                dismiss();
            });
            rows[i] = row;
            content.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        setContentView(content);
        setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        setWidth(width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable, so back presses and taps outside close the menu.
        setFocusable(true);
        setOutsideTouchable(true);

        View container = header.findViewById(containerId);
        // Falls back to the header, so there is always a view that opens the menu.
        filterContainer = container != null ? container : header;
        // May be null; updateRows then sets the rows only.
        filterText = (TextView) header.findViewById(filterTextId);
        filterContainer.setOnClickListener(v -> showMenu());
        // Fills the rows before the menu is first shown; every count is 0 until a subclass sets
        // it.
        updateRows();
    }

    /** The header was tapped. */
    protected abstract void showMenu();

    /** A row was chosen; the filter is already selected. */
    protected abstract void onFilterChosen(int filter);

    private String labelOf(int filter) {
        // Any value other than 2 or 4 is labelled All.
        if (filter == 2) {
            return "Read";
        } else if (filter == 4) {
            return "Unread";
        }
        return labelView.getContext().getString(R.string.all);
    }

    protected void updateRows() {
        Context context = labelView.getContext();
        int accent = ThemeTint.accentColor(context);
        for (int i = 0; i < FILTERS.length; i++) {
            // Subclasses must call updateRows after changing counts, or the rows show old numbers.
            rows[i].setText(context.getString(R.string.feed_view_filter_format, labelOf(FILTERS[i]), counts[i]));
            rows[i].setTextColor(FILTERS[i] == selectedFilter ? accent : Color.DKGRAY);
        }
        if (filterText != null) {
            filterText.setText(labelOf(selectedFilter));
        }
    }

    /**
     * Shows the filter as selected.
     */
    protected void selectFilter(int filter) {
        // onFilterChosen is not called here, so a subclass can set the filter without hearing it
        // back.
        selectedFilter = filter;
        updateRows();
    }
}
