package com.renrilor.south.florida.mobile.campuslife.directory.adapters;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.BaseAdapter;

import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.ReadUnreadCoursesScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.BaseReadUnreadFragment;

import java.util.List;

/**
 * Base of the course list adapters whose rows a read/unread fragment works on: the items are
 * replaced as a whole and one row can be marked selected. While the fragment is in edit mode a
 * tap on a row flips its item's read state; otherwise the list's own item clicks apply.
 */
public abstract class CheckableListAdapter extends BaseAdapter {

    /**
     * Does nothing here; subclasses that hold items override it.
     */
    public void clearItems() {
    }

    public void setItems(List<Object> items) {
    }

    public void setSelectedPosition(int selectedPosition) {
    }

    /**
     * Ties a row to its item for the fragment that shows it (the item is kept under the
     * R.id.checkable_item tag).
     */
    protected void bindFragmentItem(Fragment fragment, View row, final Object item) {
        // Only a read/unread fragment in edit mode gets a toggle. Any other fragment, or null,
        // leaves taps to the list.
        final BaseReadUnreadFragment readUnread = fragment instanceof BaseReadUnreadFragment
                && ((BaseReadUnreadFragment) fragment).isEditMode() ? (BaseReadUnreadFragment) fragment : null;
        bindRow(row, item, readUnread == null ? null : new Runnable() {
            @Override
            public void run() {
                readUnread.toggleReadState(item);
            }
        });
    }

    /**
     * The same for a course list screen: in its selection mode a tap flips the item's read state,
     * on the row's text part (which fills the row and otherwise opens the item) too.
     */
    protected void bindCourseItem(final ReadUnreadCoursesScreen screen, View row, final Object item) {
        bindRow(row, item, !screen.isSelectionMode() ? null : new Runnable() {
            @Override
            public void run() {
                screen.toggleReadState(item);
            }
        });
        View text = row.findViewById(R.id.list_item_fragment_id);
        // The text view takes its own taps, so without this listener, taps on it would open the
        // item instead of toggling it.
        if (screen.isSelectionMode() && text != null) {
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    screen.toggleReadState(item);
                }
            });
        }
    }

    private void bindRow(View row, Object item, final Runnable toggle) {
        // Set on every bind, so a reused row always points at its current item.
        row.setTag(R.id.checkable_item, item);
        if (toggle != null) {
            // Marks the row so a later bind outside edit mode knows to remove the listener.
            row.setTag(R.id.checkable_edit, Boolean.TRUE);
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle.run();
                }
            });
        } else if (row.getTag(R.id.checkable_edit) != null) {
            // a recycled edit-mode row hands its taps back to the list
            row.setTag(R.id.checkable_edit, null);
            row.setOnClickListener(null);
            // setOnClickListener made the row clickable, and clearing the listener does not undo
            // that; a clickable row would swallow the list's item click.
            row.setClickable(false);
        }
    }

    /**
     * True when the fragment is added and is the page the user sees (a pager hands the visible
     * hint to its current page only).
     */
    public static boolean isFragmentActive(Fragment fragment) {
        return fragment != null && fragment.isAdded() && !fragment.isDetached() && fragment.getUserVisibleHint();
    }
}
