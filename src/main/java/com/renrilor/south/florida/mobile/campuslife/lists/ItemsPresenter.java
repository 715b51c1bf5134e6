/*
 * Builds the calendar list synchronously on the caller's thread and always calls the listener
 * exactly once, with an empty list when the settings or the "Items" array are missing. Calendars
 * keep their configuration order and each passes three checks in turn.
 */
package com.renrilor.south.florida.mobile.campuslife.lists;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.PlistDict;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.common.util.TabVisibility;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the event calendars of the Events module ("Items") that are visible, not hidden by the
 * user and, when private, available because the user is logged in.
 */
public class ItemsPresenter {

    private ItemsCallback.ItemsListener listener;

    public ItemsPresenter(ItemsCallback.ItemsListener listener) {
        this.listener = listener;
    }

    public void loadItems() {
        List<PlistDict.Shortcut> items = new ArrayList<PlistDict.Shortcut>();
        // Each step is null-checked, so missing main settings or a missing resource end in an
        // empty list, not an exception.
        PlistDict settings = (ModuleConfig.mainSettings == null) ? null : ModuleConfig.mainSettings.getResource();
        PlistDict[] calendars = (settings == null) ? null : settings.getDictArray("Items");
        if (calendars != null) {
            // Login state is read once, so every private calendar in this pass sees the same
            // answer.
            boolean loggedIn = CommonUtil.isLoggedIn();
            for (PlistDict calendar : calendars) {
                // Visible must be exactly the string "true"; a missing value or "TRUE" drops the
                // calendar before the per-title tab check runs.
                if (!"true".equals(calendar.getString("visible"))
                        || !TabVisibility.isVisible(Analytics.EVENTS, calendar.getString("title"))) {
                    continue;
                }
                if ("true".equals(calendar.getString("private")) && !loggedIn) {
                    continue;
                }
                items.add(calendar.getShortcut());
            }
        }
        // Called even when items is empty.
        listener.onItems(items);
    }
}
