// Stand-in for a multi-item-type RecyclerView adapter library (com.multitype.adapter, not served by any
// registry): an adapter over a list whose rows are drawn by the first added delegate that takes the item.
package com.multitype.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.multitype.adapter.base.AdapterItemDelegate;
import com.multitype.adapter.base.DelegateViewHolder;

import java.util.ArrayList;
import java.util.List;

public class AdapterDelegateAdapter<T> extends RecyclerView.Adapter<DelegateViewHolder> {

    protected Context mContext;
    protected List<T> mDatas;
    private final List<AdapterItemDelegate<? super T>> delegates = new ArrayList<>();

    public AdapterDelegateAdapter(Context context, List<T> datas) {
        mContext = context;
        mDatas = datas != null ? new ArrayList<T>(datas) : new ArrayList<T>();
    }

    public AdapterDelegateAdapter<T> addDelegate(AdapterItemDelegate<? super T> delegate) {
        delegates.add(delegate);
        return this;
    }

    public void notifyDataChanged() {
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        T item = mDatas.get(position);
        for (int i = 0; i < delegates.size(); i++) {
            if (delegates.get(i).isForItem(item, position)) {
                return i;
            }
        }
        throw new IllegalArgumentException("No delegate takes the item at position " + position);
    }

    @Override
    public DelegateViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = mContext != null ? mContext : parent.getContext();
        return new DelegateViewHolder(LayoutInflater.from(context)
                .inflate(delegates.get(viewType).getItemLayoutId(), parent, false));
    }

    @Override
    public void onBindViewHolder(DelegateViewHolder holder, int position) {
        delegates.get(holder.getItemViewType()).bindItem(holder, mDatas.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mDatas.size();
    }
}
