/*
 * Creates the view holders for the module-management list by view type, inflating the same child
 * row layout for all three types.
 */
package com.renrilor.south.florida.mobile.campuslife.modulesmanagement.ui;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.renrilor.south.florida.mobile.campuslife.common.BaseViewHolder;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.ViewHolderFactory;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

public class ModuleViewHolderFactory implements ViewHolderFactory {
    private LayoutInflater inflater;

    public ModuleViewHolderFactory(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public BaseViewHolder createViewHolder(ViewGroup parent, int viewType) {
        // Type 2 gives a ModuleItemViewHolder, 14 a DashboardViewHolder and 3 a
        // NotificationsViewHolder; any other type returns null. Each layout is inflated against
        // parent for its layout parameters but not attached to it.
        switch (viewType) {
            case 2:
                return new ModuleItemViewHolder(inflater.inflate(
                        R.layout.module_management_recycler_child_layout, parent, false));

            case 14:
                return new DashboardViewHolder(inflater.inflate(
                        R.layout.module_management_recycler_child_layout, parent, false));

            case 3:
                return new NotificationsViewHolder(inflater.inflate(
                        R.layout.module_management_recycler_child_layout, parent, false));

            default:
                return null;
        }
    }
}
