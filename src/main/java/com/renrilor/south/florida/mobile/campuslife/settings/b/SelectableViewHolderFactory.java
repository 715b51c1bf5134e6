/*
 * Builds holders for a selectable settings list. Kind 4 (SettingsHeader.getKind) gets a header
 * holder, and kind 5 (SettingsItem.getKind) gets a SelectableChildViewHolder, whose rows show
 * their selected state.
 */
package com.renrilor.south.florida.mobile.campuslife.settings.b;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.renrilor.south.florida.mobile.campuslife.common.BaseViewHolder;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.ViewHolderFactory;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

public class SelectableViewHolderFactory implements ViewHolderFactory {

    private LayoutInflater inflater;

    public SelectableViewHolderFactory(LayoutInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public BaseViewHolder createViewHolder(ViewGroup parent, int viewType) {
        // Any other view type returns null, so adapters using this factory may only contain
        // headers and settings items.
        switch (viewType) {
            case 4: // settings header
                // Inflating with attachToRoot false leaves attaching the view to the RecyclerView.
                return new SettingsHeaderViewHolder(inflater.inflate(R.layout.table_settings_header_layout, parent, false));
            case 5: // settings item
                return new SelectableChildViewHolder(inflater.inflate(R.layout.module_management_recycler_child_layout, parent, false));
            default:
                break;
        }
        return null;
    }
}
