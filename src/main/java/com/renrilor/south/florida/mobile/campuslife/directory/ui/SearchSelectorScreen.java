/*
 * Lets the user pick one string from PushNotificationStateStore.stringList and returns it through
 * setResult(1001) with a "newSelection" extra. A debounced search field writes filterText and
 * calls the adapter's notifyDataSetChanged. That method rebuilds the displayed array from the
 * source list and sorts it naturally, putting a localized "All" row first when there is no filter
 * and showAllOption is set. The static selectedValue, preset from the intent and set on click,
 * decides which row shows a check mark. The layout and header labels change on tablet detail
 * screens, which acquire TabletHelper in onCreate and release it in onDestroy.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.common.util.ListSorter;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.widgets.ThresholdEditText;
import com.renrilor.south.florida.mobile.campuslife.widgets.ThresholdEditText.ThresholdTextListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class SearchSelectorScreen extends AbstractScreen implements OnClickListener, OnItemClickListener {

    private SelectorAdapter adapter = null;
    /**
     * Static, so it outlives an instance; onCreate resets it before reading the preset value, and
     * the adapter reads it to place the check mark.
     */
    private static String selectedValue;
    private String[] items;
    private ListView listView;

    private ThresholdEditText searchField;
    private ImageView cancelButton;
    /**
     * Lowercased search text; when it is blank the adapter shows every item plus the optional
     * "All" row.
     */
    private String filterText;
    private String title;
    /**
     * Read from the intent, default true. When true, an "All" row is put first whenever no filter
     * is active.
     */
    private boolean showAllOption;

    @Override
    public void onClick(final View view) {
        final int id = view.getId();

        switch (id) {
            case R.id.header_button_left_id:
            case R.id.action_header_navigation_id:
                finish();
                break;
            case R.id.tablet_modal_frame:
                super.finish();
                break;
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        title = getIntent().getStringExtra("com.dub.app.banner_title");
        final boolean hideSearchField = getIntent().getBooleanExtra("com.dub.app.selector_hide_search", false);
        showAllOption = getIntent().getBooleanExtra("com.dub.app.selector_skip_all_option", true);
        int layoutId = R.layout.screen_search_selector;
        // The centered layout is used only when requested and the screen is a tablet detail
        // screen.
        if (getIntent().getBooleanExtra("com.dub.app.selector_center_window_option", false) && TabletHelper.isTablet(this) &&
            TabletHelper.isDetailScreen(getIntent())) {
            layoutId = R.layout.screen_search_selector_center;
        }
        setContentView(layoutId);
        if (hideSearchField == true) {
            findViewById(R.id.importantnos_search_container_id).setVisibility(View.GONE);
        }

        title = title == null ? getString(R.string.search_selector) : title;

        // Cleared first so a value left by an earlier instance does not show a check mark; a
        // non-blank refresh extra becomes the preselection.
        selectedValue = null;
        final String value = getIntent().getStringExtra("com.dub.app.refresh");
        if (!CommonUtils.isBlank(value)) {
            selectedValue = value;
        }

        String backLabel = title, buttonLabel = getString(R.string.back);
        // On tablet detail screens the header button reads "close" instead of "back".
        if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent())) {
            TabletHelper.getInstance().acquire();
            backLabel = title;
            buttonLabel = getString(R.string.close);
        }

        setupActionHeader(backLabel, buttonLabel, this);

        listView = (ListView)findViewById(android.R.id.list);
        listView.setEmptyView(findViewById(R.id.importantnos_empty));
        listView.setOnItemClickListener(this);
        findViewById(R.id.importantnos_empty).setVisibility(View.GONE);

        searchField = (ThresholdEditText)findViewById(R.id.importantnos_search_id);
        searchField.setThresholdMillis(500);
        // Runs only after 500 ms without typing, and only when an adapter exists.
        searchField.setOnThresholdTextChanged(new ThresholdTextListener() {

            @Override
            public void onThresholdTextChanged(final Editable s) {
                final String exactText = s.toString();
                if (exactText != null && listView.getAdapter() != null) {
                    filterText = exactText.toLowerCase();
                    ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
                }
            }
        });

        cancelButton = (ImageView)findViewById(R.id.impnos_cancel_search_button);
        cancelButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(final View view) {
                // clear the search field
                searchField.getText().clear();
            }
        });

        final LightingColorFilter blackLightFilter = new LightingColorFilter(android.R.color.black, 0);

        final Drawable cancelImg = getResources().getDrawable(R.drawable.icon_action_cancel);
        cancelImg.setColorFilter(blackLightFilter);
        cancelButton.setImageDrawable(cancelImg);

        // With an empty string list no adapter is set, so searching does nothing and only the
        // empty view can show.
        if (!PushNotificationStateStore.stringList.isEmpty()) {

            items = PushNotificationStateStore.stringList.toArray(new String[]{});
            adapter = new SelectorAdapter(items);
            listView.setAdapter(adapter);
            // Needed for the first display: filtered starts null and getCount reports 0 until this
            // rebuild runs.
            adapter.notifyDataSetChanged();
        }

        final View tabletFrame = this.findViewById(R.id.tablet_modal_frame);
        final View tabletContent = this.findViewById(R.id.tablet_modal_content);

        if (tabletFrame != null && tabletContent != null) {
            tabletFrame.setOnClickListener(this);
            tabletContent.setOnClickListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent())) {
            TabletHelper.getInstance().release();
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        // getView tags each row with its text, so the selection is the displayed string, including
        // the localized "All" text.
        selectedValue = (String)view.getTag();

        if (listView.getAdapter() != null) {
            adapter.notifyDataSetChanged();
        }
        final Intent returnIntent = new Intent();
        if (!CommonUtils.isBlank(selectedValue)) {
            returnIntent.putExtra("newSelection", selectedValue);
        }
        // The result code is always 1001; a blank selection is returned without the extra.
        setResult(1001, returnIntent);
        CommonUtil.clearNotificationTutorialVersion();
        hideKeyboard();
        finish();
        return;
    }

    private class SelectorAdapter extends BaseAdapter {

        /**
         * source holds every item; filtered is what the list shows, rebuilt on each
         * notifyDataSetChanged and null before the first rebuild.
         */
        private String[] filtered;
        private String[] source;

        public SelectorAdapter(final String[] strings) {
            source = strings;
        }

        @Override
        public int getCount() {
            return filtered == null ? 0 : filtered.length;
        }

        @Override
        public Object getItem(final int position) {
            return filtered == null ? null : filtered[position];
        }

        @Override
        public long getItemId(final int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, final ViewGroup parent) {
            if (view == null) {
                view = getLayoutInflater().inflate(R.layout.widget_list_item_with_toggle_button, null);
            }

            final View toggleBtn = view.findViewById(R.id.list_item_toggle_button_id);
            toggleBtn.setVisibility(View.GONE);

            final ImageView img = (ImageView)view.findViewById(R.id.list_item_check_img_id);
            // The check is shown when the row text equals selectedValue ignoring case. INVISIBLE
            // keeps the icon's space so text stays aligned across rows.
            img.setVisibility(!CommonUtils.isBlank(selectedValue) && selectedValue.equalsIgnoreCase(filtered[position]) ? View.VISIBLE
                                                                                                                : View.INVISIBLE);

            final TextView txtView = (TextView)view.findViewById(R.id.list_item_text1_id);

            final DisplayMetrics metrics = view.getContext().getResources().getDisplayMetrics();
            final int deviceWidth = metrics.widthPixels;

            // High-density screens reserve 105 px, others 85 px. Example: 480 px wide at high
            // density gives text width 375.
            final int deltaPadding = (metrics.densityDpi == DisplayMetrics.DENSITY_HIGH ? (15 + 50 + 40) : (15 + 50 + 20));

            int textWidth = deviceWidth - deltaPadding;
            txtView.setWidth(textWidth);
            txtView.setTextSize(15);
            txtView.setTypeface(txtView.getTypeface(), Typeface.BOLD);

            txtView.setText(filtered[position]);
            view.setTag(filtered[position]);

            return view;
        }

        @Override
        public void notifyDataSetChanged() {

            if (source != null) {
                final List<String> values = new ArrayList<String>();
                // The pattern is a case-insensitive substring match. Pattern.quote makes
                // characters such as "." match literally. Example: source [b, A, c] with filter
                // "a" gives [A]. Blank items are skipped only in this branch.
                if (!CommonUtils.isBlank(filterText)) {
                    // case-insensitive substring match on the filter text
                    final String
                        searchPrefix = filterText.toLowerCase(),
                        regexp = "(?i).*" + Pattern.quote(searchPrefix) + ".*";

                    for (final String s : source) {
                        if (!CommonUtils.isBlank(s)) {
                            if (s.toLowerCase().matches(regexp)) {
                                values.add(s);
                            }
                        }
                    }
                    if (!values.isEmpty()) {
                        ListSorter.sortNatural(values);
                    }
                } else {
                    // No filter: all items are sorted, and "All" is inserted after sorting so it
                    // always stays at position 0.
                    values.addAll(Arrays.asList(source));
                    ListSorter.sortNatural(values);

                    if (showAllOption) {
                        values.add(0, getString(R.string.all));
                    }
                }

                filtered = values.toArray(new String[]{});
            }
            super.notifyDataSetChanged();
        }
    }
}
