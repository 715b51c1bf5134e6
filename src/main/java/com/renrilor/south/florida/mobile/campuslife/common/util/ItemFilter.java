package com.renrilor.south.florida.mobile.campuslife.common.util;

/**
 * Whether the user lets a module's item (a news, events, videos or sports section) be shown; the
 * choices are those kept by TabVisibility.
 */
public class ItemFilter {

    private ItemFilter() {
    }

    /**
     * The module and title are passed on unchanged; true means the item may be shown.
     */
    public static boolean isAllowed(String module, String itemTitle) {
        return TabVisibility.isVisible(module, itemTitle);
    }
}
