package com.renrilor.south.florida.mobile.campuslife.directory.adapters;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.BaseAdapter;

import com.renrilor.south.florida.mobile.campuslife.directory.R;

import java.util.List;

/**
 * Base of the course list adapters whose rows a read/unread fragment works on: the items are
 * replaced as a whole, one row can be marked selected, and every row carries its item (under the
 * R.id.checkable_item tag) for the fragment that shows it.
 */
public abstract class CheckableListAdapter extends BaseAdapter {

    public void clearItems() {
    }

    public void setItems(List<Object> items) {
    }

    public void setSelectedPosition(int selectedPosition) {
    }

    /**
     * Ties a row to its item for the fragment that shows it.
     */
    protected void bindFragmentItem(Fragment fragment, View row, Object item) {
        row.setTag(R.id.checkable_item, item);
    }

    /**
     * True when the fragment is added and is the page the user sees (a pager hands the visible
     * hint to its current page only).
     */
    public static boolean isFragmentActive(Fragment fragment) {
        return fragment != null && fragment.isAdded() && !fragment.isDetached() && fragment.getUserVisibleHint();
    }
}
