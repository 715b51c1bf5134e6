package com.renrilor.south.florida.mobile.campuslife.common.util;

import android.support.v7.widget.RecyclerView;

import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Activatable;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.PairConsumer;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuItem2;

import java.util.Collections;

/**
 * Simple move callback class
 */
public class ItemMoveCallback extends android.support.v7.widget.helper.ItemTouchHelper.Callback {

    protected ModuleAdapter adapter;

    /**
     * The min/max names are swapped in use: maxPosition tracks the lowest moved index and
     * minPosition the highest, across one drag gesture.
     */
    private int minPosition = Integer.MIN_VALUE;

    private int maxPosition = Integer.MAX_VALUE;

    private PairConsumer listener;

    public ItemMoveCallback(final ModuleAdapter adapter, PairConsumer listener) {
        this.adapter = adapter;
        this.listener = listener;
    }

    /**
     * Looks for the section the given module belongs to. This method looks up sections in the underlying
     * data model and iterates through all children inside each section in till it finds a match.
     *
     * @param target the target module to check and all of its children sections to look for.
     * @return the {@link ListItem} that represents the section, the last section if none contains the
     * module, or <code>null</code> if there are no sections
     */
    private ListItem findSection(MenuItem2 target) {
        // If no section contains the target, the loop leaves the last section assigned rather than
        // null.
        ListItem matchingSection = null;
        for (ListItem item : adapter.sections) {
            matchingSection = item;
            if (item.children.contains(target)) {
                break;
            }
        }
        return matchingSection;
    }

    /**
     * Checks if the given section is the last section in the collection of sections in the adapter
     *
     * @param section the section to check
     * @return <code>true</code> if the given section is the last section in the adapter collection
     */
    private boolean isLastSection(ListItem section) {
        // indexOf uses equals, so equal sections are treated as the first occurrence.
        return adapter.sections.indexOf(section) == (adapter.sections.size() - 1);
    }

    /**
     * Finds the next matching section for the given module
     *
     * @param target the module to query for
     * @return the next {@link ListItem} after the section matching the given module, <code>null</code>
     * if the matching section is the last one, or the last section if none contains the module
     */
    private ListItem findNextSection(MenuItem2 target) {
        ListItem nextSection = null;
        boolean matched = false;

        // The loop runs one step past the match so nextSection ends on the following section. If
        // nothing matches, the last section is returned.
        for (ListItem item : adapter.sections) {
            nextSection = item;
            if (matched) {
                break;
            }
            if (item.children.contains(target)) {
                // A section at the end index has no new section beyond it in the collection
                if (isLastSection(item)) {
                    return null;
                }
                matched = true;
            }
        }
        return nextSection;
    }

    private void resetRange() {
        this.maxPosition = Integer.MAX_VALUE;
        this.minPosition = Integer.MIN_VALUE;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // 3 allows dragging up and down
        int dragFlags = isDraggable(viewHolder) ? 3 : 0;
        // No swipe flags allowed
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder viewHolder1) {
        return moveItem(viewHolder.getAdapterPosition(), viewHolder1.getAdapterPosition());
    }

    protected boolean isDraggable(RecyclerView.ViewHolder viewHolder) {
        // Only active rows can be dragged; plain rows and sections never move.
        MenuItem2 module = adapter.rows.get(viewHolder.getAdapterPosition());
        if (module instanceof Activatable) {
            return ((Activatable) module).isActive();
        }
        return false;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // Refreshes every row touched during the drag, e.g. moves across 2..5 refresh 4 rows
        // starting at 2. The range is then reset for the next gesture.
        adapter.notifyItemRangeChanged(maxPosition, ((minPosition - maxPosition) + 1));
        resetRange();
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        // we swipe nothing
    }

    @Override
    public void onMoved(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, int fromPos, RecyclerView.ViewHolder target, int toPos, int x, int y) {
        super.onMoved(recyclerView, viewHolder, fromPos, target, toPos, x, y);
        // Widens the touched range with each move in the gesture.
        this.maxPosition = Math.min(maxPosition, Math.min(fromPos, toPos));
        this.minPosition = Math.max(minPosition, Math.max(fromPos, toPos));
    }

    public boolean moveItem(int fromPosition, int toPosition) {
        MenuItem2 target = adapter.rows.get(fromPosition);

        ListItem section = findSection(target);
        int sectionPos = adapter.rows.indexOf(section);

        ListItem nextSection = findNextSection(target);
        // Without a following section the bound is the list end, so the item can drop anywhere
        // below its own section.
        int maxPos = (nextSection == null ? adapter.rows.size() : adapter.rows.indexOf(nextSection));

        // Checking if the module is not getting dropped into an invalid position range
        if (!(sectionPos < toPosition && toPosition < maxPos)) {
            return false;
        }

        // Items are shifted one row at a time, so the data and the stored positions match the
        // moved views even when a move spans more than one row.
        int step = fromPosition < toPosition ? 1 : -1;
        for (int position = fromPosition; position != toPosition; position += step) {
            Collections.swap(adapter.rows, position, position + step);
            listener.merge(adapter.rows.get(position), adapter.rows.get(position + step));
        }
        adapter.notifyItemMoved(fromPosition, toPosition);
        return true;
    }

}
