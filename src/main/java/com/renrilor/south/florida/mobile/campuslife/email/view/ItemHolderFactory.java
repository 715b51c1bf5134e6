/*
 * Inflates the row layout for a view type and wraps it in a matching holder: 17 gives
 * EmailManageItemHolder and 19 gives DetailOptionHolder, the same numbers that EmailManageItem and
 * DetailRowItem report as their kinds.
 */
package com.renrilor.south.florida.mobile.campuslife.email.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrilor.south.florida.mobile.campuslife.common.BaseViewHolder;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.ViewHolderFactory;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

public class ItemHolderFactory
    implements ViewHolderFactory {
    private LayoutInflater inflater;

    public ItemHolderFactory(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public BaseViewHolder createViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 17) {
            View root = inflater.inflate(R.layout.widget_email_manage_item, parent, false);
            return new EmailManageItemHolder(root);
        } else if (viewType == 19) {
            View root = inflater.inflate(R.layout.module_details_row_layout, parent, false);
            return new DetailOptionHolder(root);
        }
        // Any other view type yields null.
        return null;
    }
}
