/*
 * Shows FilterItem rows in a RecyclerView and marks the row whose id equals the selectedId given
 * at construction with its selected icon. A decorator view is shown for items that carry one. Each
 * view holder listens for clicks on its whole row and passes the item it last bound to the
 * OnItemSelectedListener.
 */
package com.renrilor.south.florida.mobile.campuslife.dialogs.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.dialogs.model.FilterItem;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

import java.util.List;

public class FilterAdapter extends RecyclerView.Adapter {
    private List<FilterItem> items;
    /**
     * No method here changes it after construction, so the marked row stays the same for this
     * adapter.
     */
    private  int selectedId;
    private OnItemSelectedListener listener;

    public FilterAdapter(List<FilterItem> items, int selectedId, OnItemSelectedListener listener) {
        this.items = items;
        this.selectedId = selectedId;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the row itself.
     */
    public FilterViewHolder createHolder(ViewGroup parent, int viewType) {
        return new FilterViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.filter_adapter, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates FilterViewHolder instances.
        this.bindItem((FilterViewHolder)holder, position);
    }

    public void bindItem(FilterViewHolder holder, int position) {
        holder.bind(this.items.get(position));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return this.createHolder(parent, viewType);
    }

    public class FilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView iconView;
        public TextView labelView;
        public View decoratorView;
        public FilterItem item;
        public FilterViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            this.iconView = (ImageView)itemView.findViewById(R.id.imageView);
            this.labelView = (TextView)itemView.findViewById(R.id.textView);
            this.decoratorView = itemView.findViewById(R.id.decoratorView);
        }

        /**
         * Rows are recycled, so the decorator is hidden and the plain icon set first; otherwise a
         * row could keep the state of an item shown in it earlier. The selected icon replaces the
         * plain one only when the ids match.
         */
        public void bind(FilterItem item) {
            this.item = item;
            this.decoratorView.setVisibility(View.GONE);
            this.iconView.setImageResource(item.getIconRes());
            if (selectedId == item.getId()) {
            this.iconView.setImageResource(item.getSelectedIconRes());
            }

            TextView textView = this.labelView;
            textView.setText(item.getName());
            // A blank decorator or the literal value None leaves the view hidden.
            if (!CommonUtils.isBlank(item.getDecorator()) && !item.getDecorator().equals("None")) {
                this.decoratorView.setVisibility(View.VISIBLE);
            }

        }

        @Override
        public void onClick(View view) {
            // Reports the item from the last bind; with no listener set, a click does nothing.
            if (listener != null) {
                OnItemSelectedListener selectedListener = listener;
                selectedListener.onItemSelected(this.item);
            }
        }
    }

    public interface OnItemSelectedListener {
        void onItemSelected(FilterItem objItem);
    }

}
