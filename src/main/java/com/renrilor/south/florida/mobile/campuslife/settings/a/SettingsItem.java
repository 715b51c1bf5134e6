package com.renrilor.south.florida.mobile.campuslife.settings.a;

import com.renrilor.south.florida.mobile.campuslife.common.model.MenuItem2;

/**
 * base SettingsItem
 */

public class SettingsItem extends MenuItem2 {
    /**
     * Fixed at construction; kept apart from getKind, which picks the holder.
     */
    public final int viewType;
    /**
     * -1 means unset, so label is used; the child holder checks for a value greater than 0.
     */
    public int labelResId = -1;
    public boolean arrowVisible = true;
    public String subtitle;
    public boolean selected; // every item has an un/selected state

    public SettingsItem(final int viewType) {
        this.viewType = viewType;
    }

    // view type handled by the settings child view holder
    @Override
    public int getKind() {
        // Must match case 5 in both view holder factories.
        return 5;
    }
}
