package com.renrilor.south.florida.mobile.campuslife.settings.a;

/**
 * SettingsHeader to display group labels
 */

public class SettingsHeader extends SettingsItem {

    /**
     * -1 means keep the layout color. This also means an opaque-white ARGB value cannot be used.
     */
    public int textColor = -1;

    public SettingsHeader(final int viewType) {
        super(viewType);
    }

    // view type handled by the settings header view holder
    @Override
    public int getKind() {
        // Must match case 4 in both view holder factories.
        return 4;
    }
}
