package com.renrilor.south.florida.mobile.campuslife.lists;

import com.c.a.courses.PlistDict;

import java.util.List;

/**
 * Callbacks of ItemsPresenter.
 */
public final class ItemsCallback {

    private ItemsCallback() {
    }

    /**
     * Gets the filtered list once per loadItems call; the list may be empty but is never null.
     */
    public interface ItemsListener {

        /** The event calendars the user may see, in configuration order. */
        void onItems(List<PlistDict.Shortcut> items);
    }
}
