/*
 * Backs a RecyclerView with a flat row list built once from section items: each section adds
 * itself and, when visible, its children. A row's kind gives its view type. The supplied factory
 * creates the holders, which are bound to their row and cleared when recycled.
 */
package com.renrilor.south.florida.mobile.campuslife.common.util;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.renrilor.south.florida.mobile.campuslife.common.BaseViewHolder;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Attachable;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.ViewHolderFactory;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuItem2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("ALL")
public class ModuleAdapter extends RecyclerView.Adapter {

    /**
     * Handed to each bound holder that implements AttachListener, and wraps this adapter.
     */
    private Attachable rowListener = new AdapterChangeNotifier(this);
    private SectionAdapter sectionAdapter = new SectionAdapter(this);

    private ViewHolderFactory holderFactory;

    List<MenuItem2> rows = Collections.emptyList();
    List<? extends ListItem> sections;

    public ModuleAdapter(List<? extends ListItem> sections, ViewHolderFactory holderFactory) {
        this.sections = sections;
        // Rows are flattened only here, so later changes to the sections or their visible flags
        // don't alter rows or the item count. For example, section A (visible, 2 children) and
        // section B (hidden, 3 children) give rows A, a1, a2, B, a count of 4.
        this.rows = flattenSections(sections);
        this.holderFactory = holderFactory;
    }

    private List<MenuItem2> flattenSections(List<? extends ListItem> rows) {
        List<MenuItem2> flattenedRows = new ArrayList<>();
        for (ListItem section : rows) {
            flattenedRows.add(section);
            if (section.visible) {
                flattenedRows.addAll(section.children);
            }
        }
        return flattenedRows;
    }


    @Override
    public int getItemCount() {
        return rows.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
        return holderFactory.createViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds for holders made by createHolder, whose return type is BaseViewHolder.
        bindHolder((BaseViewHolder) holder, position);
    }

    @Override
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        releaseHolder((BaseViewHolder) holder);
    }

    public void releaseHolder(final BaseViewHolder holder) {
        holder.clearData();
    }

    public void bindHolder(BaseViewHolder holder, int position) {
        // The listener is attached before bindItem, so a holder can already use it while binding.
        if (holder instanceof Attachable.AttachListener) {
            Attachable.AttachListener attachable = (Attachable.AttachListener) holder;
            attachable.onAttached(rowListener);
        }
        holder.bindItem(rows.get(position));
    }

    @Override
    public int getItemViewType(int position) {
        return rows.get(position).getKind();
    }

    public SectionAdapter getSectionAdapter() {
        return sectionAdapter;
    }
}
