/*
 * Creates recycler view holders for shared list rows by inflating one layout per supported view
 * type number and wrapping it in the matching holder class. Four type numbers are supported; any
 * other returns null, so callers must handle the null or never request another type.
 */
package com.renrilor.south.florida.mobile.campuslife.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrilor.south.florida.mobile.campuslife.common.decor.GroupHeaderViewHolder;
import com.renrilor.south.florida.mobile.campuslife.common.decor.SpacerViewHolder;
import com.renrilor.south.florida.mobile.campuslife.common.decor.StaticTextViewHolder;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.ViewHolderFactory;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.search.ui.SearchItemViewHolder;

public class CommonViewHolderFactory implements ViewHolderFactory {
    private LayoutInflater inflater;

    public CommonViewHolderFactory(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public BaseViewHolder createViewHolder(ViewGroup parent, int viewType) {
        switch(viewType) {
            case 1:
                View view1 = this.inflater.inflate(R.layout.module_management_recycler_group_layout, parent, false);
                return new GroupHeaderViewHolder(view1);
            case 7:
                View view2 = this.inflater.inflate(R.layout.transparent_view_holder_with_height_layout, parent, false);
                return new SpacerViewHolder(view2);
            case 11:
                View view3 = this.inflater.inflate(R.layout.common_search_text_layout_with_radio_box, parent, false);
                return new SearchItemViewHolder(view3);
            case 18:
                View view4 = this.inflater.inflate(R.layout.widget_static_text, parent, false);
                return new StaticTextViewHolder(view4);
            default:
                return null;
        }
    }
}
