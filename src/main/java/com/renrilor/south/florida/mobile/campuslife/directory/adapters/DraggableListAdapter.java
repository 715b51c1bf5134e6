/*
 * Binds a mutable list of DirectoryItem tiles to a RecyclerView and moves tiles within it or
 * between adapters by Android drag and drop. A long press starts a drag whose local state is a
 * DragSource naming the adapter and the position. The listener from createDragListener is set on
 * the receiving RecyclerView, finds the drop position and calls moveFrom. moveFrom edits the
 * source and target lists and sends the matching RecyclerView notifications. The lists passed in
 * are shared with the caller and edited in place.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.adapters;

import android.content.ClipData;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;

import java.util.List;

/**
 * Module tiles of a RecyclerView that can be reordered by drag and drop: a long press picks a tile
 * up, and dropping it on a tile of the same or another such list puts it there. The lists given
 * to the adapters are changed in place. With HORIZONTAL orientation a tile shows its icon above
 * its title, with VERTICAL beside it.
 */
public class DraggableListAdapter extends RecyclerView.Adapter<DraggableListAdapter.ItemHolder> {

    private final Context context;
    private final List<DirectoryItem> items;
    private final int orientation;

    public DraggableListAdapter(Context context, List<DirectoryItem> items, int orientation) {
        this.context = context;
        this.items = items;
        this.orientation = orientation;
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.widget_draggable_module_item, parent, false);
        // horizontal lists show tiles: icon above title
        ((LinearLayout) view).setOrientation(orientation == LinearLayout.HORIZONTAL ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
        return new ItemHolder(view);
    }

    @Override
    public void onBindViewHolder(final ItemHolder holder, int position) {
        DirectoryItem item = items.get(position);
        holder.titleView.setText(item.getTitle());
        if (item.getDrawableId() != 0) {
            holder.iconView.setImageResource(item.getDrawableId());
        }
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Read at press time rather than captured at bind, since the tile may have moved
                // since then; NO_POSITION means the holder is no longer tied to an item, and
                // returning false leaves the long press unconsumed.
                int from = holder.getAdapterPosition();
                if (from == RecyclerView.NO_POSITION) {
                    return false;
                }
                // The clip text only carries the position; the drop reads the DragSource local
                // state instead.
                ClipData data = ClipData.newPlainText("position", String.valueOf(from));
                return view.startDragAndDrop(data, new View.DragShadowBuilder(view),
                        new DragSource(DraggableListAdapter.this, from), 0);
            }
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * The drop handling for the RecyclerView that shows this adapter.
     */
    public View.OnDragListener createDragListener() {
        return new View.OnDragListener() {
            @Override
            public boolean onDrag(View view, DragEvent event) {
                switch (event.getAction()) {
                    case DragEvent.ACTION_DRAG_STARTED:
                        // Accepting only drags that carry a DragSource keeps other drags, such as
                        // text, from being dropped here; a false answer means this view gets no
                        // further events for that drag.
                        return event.getLocalState() instanceof DragSource;
                    case DragEvent.ACTION_DROP:
                        DragSource source = (DragSource) event.getLocalState();
                        RecyclerView list = (RecyclerView) view;
                        View target = list.findChildViewUnder(event.getX(), event.getY());
                        // A drop on empty space, for example below the last tile, maps to the end
                        // of the list.
                        int to = (target == null) ? items.size() : list.getChildAdapterPosition(target);
                        if (to == RecyclerView.NO_POSITION) {
                            to = items.size();
                        }
                        moveFrom(source, to);
                        return true;
                    default:
                        return true;
                }
            }
        };
    }

    /**
     * Example within one list of five tiles: dragging from 1 to below the last tile gives to = 5,
     * which is clamped to 4, so the tile is removed at 1 and reinserted at 4. From another
     * adapter, to = size appends, and no clamping is needed since add accepts that index.
     */
    private void moveFrom(DragSource source, int to) {
        if (source.adapter == this) {
            if (to >= items.size()) {
                to = items.size() - 1;
            }
            // Dropping a tile on itself changes nothing.
            if (to == source.position || to < 0) {
                return;
            }
            DirectoryItem item = items.remove(source.position);
            items.add(to, item);
            notifyItemMoved(source.position, to);
        } else {
            // The source adapter is told of the removal and this one of the insertion, so each
            // RecyclerView updates for its own change.
            DirectoryItem item = source.adapter.items.remove(source.position);
            source.adapter.notifyItemRemoved(source.position);
            items.add(to, item);
            notifyItemInserted(to);
        }
    }

    /**
     * What is being dragged: a tile position in an adapter.
     */
    private static class DragSource {
        final DraggableListAdapter adapter;
        final int position;

        DragSource(DraggableListAdapter adapter, int position) {
            this.adapter = adapter;
            this.position = position;
        }
    }

    public static class ItemHolder extends RecyclerView.ViewHolder {
        final ImageView iconView;
        final TextView titleView;

        ItemHolder(View view) {
            super(view);
            iconView = (ImageView) view.findViewById(R.id.draggable_item_icon_id);
            titleView = (TextView) view.findViewById(R.id.draggable_item_title_id);
        }
    }
}
