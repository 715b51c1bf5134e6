package com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments;

import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.CompoundButton;

import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.dialogs.FilterListener;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.adapters.CheckableListAdapter;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.ReadUnreadCoursesScreen;
import com.renrilor.south.florida.mobile.campuslife.ui.DiscussionCallbacks;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the list tabs of one course (roster, grades, announcements, assignments, discussions).
 * A tab loads one section's items (loadSection), filters them (onPositionChanged, the filter
 * sheet in onTabChanged) and has an edit mode in which its rows' read states are changed: a tap
 * on a row flips one item, and the header's check-all box (the read/unread bar of the tab on
 * screen) marks every row read or unread.
 */
public abstract class BaseReadUnreadFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        FilterListener, DiscussionCallbacks {

    protected CheckableListAdapter adapter;

    /** Set when the tab's items are to be marked read once they have loaded. */
    protected boolean refreshPending;

    private boolean editMode;

    private CompoundButton checkAllBox;

    /**
     * The type the read states of this tab's items are kept under.
     */
    public abstract String getReadUnreadType();

    /**
     * Shows the items of the filter with that index.
     */
    public abstract void onPositionChanged(int index);

    /**
     * Opens the filter sheet of the tab.
     */
    public abstract void onTabChanged(int tabIndex);

    /**
     * A filter was picked on another tab.
     */
    public void onScrollTo(int index) {
    }

    public void setRefreshPending(boolean refreshPending) {
        this.refreshPending = refreshPending;
    }

    public void clearRefreshPending() {
        refreshPending = false;
    }

    public boolean isEditMode() {
        return editMode;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        if (checkAllBox != null) {
            checkAllBox.setChecked(false);
            checkAllBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Edit mode is only entered while the list has rows; leaving it always works.
     */
    public void setEditModeIfItems(boolean editMode) {
        if (editMode && (adapter == null || adapter.getCount() == 0)) {
            return;
        }
        setEditMode(editMode);
    }

    /**
     * Leaves edit mode; the tabs reload their lists after this.
     */
    public void clearSelection() {
        if (editMode) {
            setEditMode(false);
        }
    }

    /**
     * Ties the host's check-all box to this tab, which is now the one on screen.
     */
    public void setupReadUnreadBar(FragmentActivity activity) {
        View view = activity.findViewById(R.id.cbCheckAll);
        if (!(view instanceof CompoundButton)) {
            return;
        }
        checkAllBox = (CompoundButton) view;
        checkAllBox.setChecked(false);
        checkAllBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
        checkAllBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                markAll(checkAllBox.isChecked());
            }
        });
    }

    /**
     * Leaves edit mode and lets go of the host's check-all box.
     */
    public void teardownReadUnreadBar(FragmentActivity activity) {
        setEditMode(false);
        View view = activity.findViewById(R.id.cbCheckAll);
        if (view != null) {
            view.setOnClickListener(null);
            view.setVisibility(View.GONE);
        }
        checkAllBox = null;
    }

    /**
     * Flips the read state of one row's item and redraws the rows.
     */
    public void toggleReadState(Object item) {
        String key = readKey(item);
        if (key == null || getActivity() == null) {
            return;
        }
        String readMark = PushNotificationStateStore.getViewedMapNotifications(getActivity()).get(key);
        boolean read = readMark != null && readMark.trim().length() > 0;
        PushNotificationStateStore.applyNotificationAction(getActivity(), getReadUnreadType(),
                read ? PushNotificationStateStore.NotificationAction.UNREAD : PushNotificationStateStore.NotificationAction.READ, key);
        adapter.notifyDataSetChanged();
    }

    private void markAll(boolean read) {
        if (adapter == null || getActivity() == null) {
            return;
        }
        List<String> keys = new ArrayList<String>();
        for (int i = 0; i < adapter.getCount(); i++) {
            String key = readKey(adapter.getItem(i));
            if (key != null) {
                keys.add(key);
            }
        }
        if (!keys.isEmpty()) {
            PushNotificationStateStore.applyNotificationAction(getActivity(), getReadUnreadType(),
                    read ? PushNotificationStateStore.NotificationAction.READ : PushNotificationStateStore.NotificationAction.UNREAD,
                    keys.toArray(new String[0]));
        }
        adapter.notifyDataSetChanged();
    }

    private static String readKey(Object item) {
        return ReadUnreadCoursesScreen.getReadKey(item);
    }

    /**
     * Tints an icon with the header colour and puts it on the host's header view with that id.
     */
    protected void tintHeaderIcon(int viewId, Drawable icon) {
        if (getActivity() != null) {
            ReadUnreadCoursesScreen.tintHeaderIcon(getActivity(), viewId, icon);
        }
    }
}
