package com.renrilor.south.florida.mobile.campuslife.common.interfaces;

import android.graphics.drawable.Drawable;

/**
 * A tab strip whose tabs are addressed by string keys; enabling, icons and visibility are set per
 * key or for the whole view.
 */
public interface TabView {
    /**
     * Locks or unlocks paging between the tabs.
     *
     * @param locked true to stop paging
     */
    void setPagingLocked(boolean locked);

    /**
     * Sets whether or not a tab is enabled. A tab which is not enabled
     * should not be interactive, and should be visually different to
     * indicate that it is not enabled.
     *
     * @param tab     The tab to enable/disable
     * @param enabled Whether or not the tab is enabled.
     */
    void setTabEnabled(String tab, boolean enabled);

    /**
     * Sets an image for the given tab.
     *
     * @param tab     The tab whose image to set.
     * @param drawable The drawable to set on the tab.
     */
    void setTabIcon(String tab, Drawable drawable);

    /**
     * @return The title of the tab.
     */
    CharSequence getSelectedTabTitle();
}
