// Stand-in for a multi-item-type RecyclerView adapter library (com.multitype.adapter, not served by any
// registry): one kind of row, its layout, how it is bound and which items it takes.
package com.multitype.adapter.base;

public interface AdapterItemDelegate<T> {

    int getItemLayoutId();

    void bindItem(DelegateViewHolder holder, T item, int position);

    boolean isForItem(T item, int position);
}
