/*
 * Recycler view holder base for MenuItem2 rows: subclasses bind an item and clear their data, and
 * the base can hide a row.
 */
package com.renrilor.south.florida.mobile.campuslife.common;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renrilor.south.florida.mobile.campuslife.common.model.MenuItem2;

public abstract class BaseViewHolder<T extends MenuItem2> extends RecyclerView.ViewHolder {
	public BaseViewHolder(View itemView) {
		super(itemView);
	}

	public abstract void bindItem(T assignment);

	/**
	 * Hiding sets GONE and a 0 by 0 size so the row takes no space; showing restores wrap-content
	 * height and match-parent width.
	 */
	public void setContentVisible(boolean visible) {
		RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) itemView.getLayoutParams();
		if (visible) {
			params.height = RecyclerView.LayoutParams.WRAP_CONTENT;
			params.width = RecyclerView.LayoutParams.MATCH_PARENT;
			itemView.setVisibility(View.VISIBLE);
		} else {
			itemView.setVisibility(View.GONE);
			params.height = 0;
			params.width = 0;
		}
		itemView.setLayoutParams(params);
	}

	public abstract void clearData();
}
