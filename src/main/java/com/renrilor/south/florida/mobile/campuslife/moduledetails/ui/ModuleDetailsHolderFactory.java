/*
 * Builds view holders for the module details list. View type 6 gets a ModuleDetailsRowHolder
 * inflated from the row layout, and any other type makes the method return null.
 */
package com.renrilor.south.florida.mobile.campuslife.moduledetails.ui;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.renrilor.south.florida.mobile.campuslife.common.BaseViewHolder;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.ViewHolderFactory;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

public class ModuleDetailsHolderFactory implements ViewHolderFactory {
    private LayoutInflater inflater;

    public ModuleDetailsHolderFactory(final LayoutInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public BaseViewHolder createViewHolder(final ViewGroup parent, final int viewType) {
        BaseViewHolder holder = null;
        switch (viewType) {
            // module details row
            case 6:
                // The parent supplies the layout params, and attachToRoot is false because
                // RecyclerView attaches the row itself.
                holder = new ModuleDetailsRowHolder(inflater.inflate(R.layout.module_details_row_layout, parent, false));
                break;
        }

        return holder;
    }
}
