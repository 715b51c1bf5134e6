/*
 * Builds holders for the plain settings list: kind 4 gets a SettingsHeaderViewHolder and kind 5 a
 * SettingsChildViewHolder. The child holder lacks the selector background that
 * SelectableViewHolderFactory adds.
 */
package com.renrilor.south.florida.mobile.campuslife.settings.b;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.renrilor.south.florida.mobile.campuslife.common.BaseViewHolder;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.ViewHolderFactory;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

public class SettingsViewHolderFactory implements ViewHolderFactory {

    private LayoutInflater inflater;

    public SettingsViewHolderFactory( final LayoutInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public BaseViewHolder createViewHolder(ViewGroup parent, int viewType) {
        // Other view types return null. Both layouts are inflated with attachToRoot false, so the
        // RecyclerView attaches the views itself.
        switch (viewType) {
            case 4: // settings header
                return new SettingsHeaderViewHolder(inflater.inflate(R.layout.table_settings_header_layout, parent, false));
            case 5: // settings item
                return new SettingsChildViewHolder(inflater.inflate(R.layout.module_management_recycler_child_layout, parent, false));
            default:
                break;
        }
        return null;
    }

}
