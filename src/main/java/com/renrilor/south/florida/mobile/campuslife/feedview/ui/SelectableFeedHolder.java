/*
 * Handles rows of a course selection list built on GroupHeaderViewHolder. A tap on an enabled row
 * flips its checkbox and item.visible. On an expanded row the tap also toggles a selection mark
 * and posts a SelectableItem with the mark's new state. onAttached passes this holder to the base
 * in place of the given listener and forwards changes to that listener. bindGroup leaves the mark
 * visible only for an expanded item found in DeletedCoursesStore.
 */
package com.renrilor.south.florida.mobile.campuslife.feedview.ui;

import android.view.View;

import com.renrilor.south.florida.mobile.campuslife.common.decor.GroupHeaderViewHolder;
import com.renrilor.south.florida.mobile.campuslife.common.events.SelectableItem;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Attachable;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuItem2;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.feedview.internals.DeletedCoursesStore;
import com.renrilor.south.florida.mobile.campuslife.feedview.model.CourseSelectionItem;

import org.greenrobot.eventbus.EventBus;

public class SelectableFeedHolder extends GroupHeaderViewHolder implements Attachable {

    private Attachable listener;
    private View rootView;

    public SelectableFeedHolder(final View view) {
        super(view);
        rootView = view;
    }

    @Override
    public void bindItem(MenuItem2 data) {
        // Items arriving as MenuItem2 are cast, so they must be ListItem instances.
        bindGroup((ListItem) data);
    }

    @Override
    public void bindItem(final ListItem item) {
        View clicked = rootView.findViewById(R.id.mark_selected_imageview);
        // A non-expanded item toggles its visible flag, hides any shown mark, notifies the
        // listener and stops, so the mark stays off.
        if (!item.expanded) {
            item.visible = !item.visible;
            if (clicked != null && clicked.getVisibility() == View.VISIBLE) {
                clicked.setVisibility(View.GONE);
            }
            if (listener != null) { listener.bindItem(item); }
            return;
        }
        // An expanded item first has visible cleared, with the listener notified only if the flag
        // changed, before its mark is flipped.
        if (item.visible) {
            item.visible = false;
            if (listener != null) { listener.bindItem(item); }
        }
        if (clicked != null) {
            clicked.setVisibility(clicked.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);
            EventBus.getDefault().post(new SelectableItem(item, clicked.getVisibility() == View.VISIBLE));
        }
    }

    /**
     * Keeps the listener and attaches this holder in its place.
     */
    @Override
    public void onAttached(Attachable listener) {
        this.listener = listener;
        super.onAttached(this);
    }

    @Override
    public void bindGroup(final ListItem item) {
        super.bindGroup(item);
        if (item.enabled) {
            // Disabled items get no listener here, and a listener left from an earlier bind of
            // this recycled view is removed.
            rootView.setOnClickListener(v -> {
                // The checkbox is set to the opposite of visible before bindItem flips visible.
                // For a non-expanded item both then agree: visible false gives checked true, then
                // visible true.
                checkBox.setChecked(!item.visible);
                bindItem(item);
            });
        } else {
            rootView.setOnClickListener(null);
        }

        View clicked = rootView.findViewById(R.id.mark_selected_imageview);
        if (clicked == null) { return; }
        int vis = clicked.getVisibility();
        if (item.expanded) { // "select all" mark
            // Expanded items must be CourseSelectionItem instances for this cast.
            if (DeletedCoursesStore.containsItem((CourseSelectionItem)item)) {
                if (vis == View.GONE) {
                    clicked.setVisibility(View.VISIBLE);
                }
                return;
            }
            if (vis != View.VISIBLE) {
                return;
            }
        } else if (vis != View.VISIBLE) {
            return;
        }
        clicked.setVisibility(View.GONE);
    }

    @Override
    public void clearData() {
        super.clearData();
        // The listener is dropped so a recycled holder no longer forwards to the previous
        // listener.
        listener = null;
    }
}
