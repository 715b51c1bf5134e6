/*
 * Sizes a spacer row to the height held in a ValueItem; clearData does nothing.
 */
package com.renrilor.south.florida.mobile.campuslife.common.decor;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.renrilor.south.florida.mobile.campuslife.common.BaseViewHolder;
import com.renrilor.south.florida.mobile.campuslife.common.model.ValueItem;

public class SpacerViewHolder extends BaseViewHolder<ValueItem> {
    public SpacerViewHolder(View view) {
        super(view);
    }

    @Override
    public void bindItem(ValueItem valueItem) {
        // The item's value is a dimension resource used as the spacer height
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) itemView.getLayoutParams();
        // getDimension gives float pixels and the cast truncates them, so 12.75px becomes 12. The
        // item view must already carry RecyclerView.LayoutParams.
        lp.height = (int) itemView.getContext().getResources().getDimension(valueItem.value);
        itemView.setLayoutParams(lp);
    }

    @Override
    public void clearData() {}
}
