/*
 * Converts between layout names and the string-resource ids stored in ModulePosition.column, and
 * decides which layout counts as active. The order of precedence is the static
 * PushNotificationStateStore.deviceId, then the user's saved layout (used only when the
 * UserLayoutOverride config value is true), then the config's designLayout. getLayoutItems builds
 * the list of layout choices once and caches it in the instance.
 */
package com.renrilor.south.florida.mobile.campuslife.modulesmanagement.internals;

import android.content.Context;
import android.text.TextUtils;
import android.util.SparseArray;

import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.entries.ModulePosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LayoutSelector {
    private List<ModulePosition> layoutItems = Collections.emptyList();
    private Context context;

    /**
     * idToLayout and layoutToTitle must stay exact inverses. Adding a layout means updating both,
     * and also the providers in ModuleLayoutCache.
     */
    SparseArray<String> idToLayout = new SparseArray<String>() {{
        put(R.string.home_feed_layout, "FeedLayout");
        put(R.string.home_sidebar_layout, "SidebarLayout");
        put(R.string.home_grid_layout, "GridLayout");
        put(R.string.home_list_layout, "ListLayout");
    }};

    Map<String, Integer> layoutToTitle = new HashMap<String, Integer>() {{
        put("FeedLayout", R.string.home_feed_layout);
        put("SidebarLayout", R.string.home_sidebar_layout);
        put("GridLayout", R.string.home_grid_layout);
        put("ListLayout", R.string.home_list_layout);
    }};

    public LayoutSelector(Context context) {
        this.context = context;
    }

    private boolean parseBooleanOr(String property, boolean defaultVal) {
        // Null or empty gives the default. Any other text goes through Boolean.parseBoolean, so
        // only "true" in any case is true, e.g. "yes" gives false.
        return TextUtils.isEmpty(property) ? defaultVal : Boolean.parseBoolean(property);
    }

    private boolean isListLayoutAvailable() {
        // The list option is offered only when the config's own designLayout is ListLayout,
        // compared case-insensitively.
        return !TextUtils.isEmpty(getCurrentLayout()) && "ListLayout".equalsIgnoreCase(getCurrentLayout());
    }

    /**
     * Returns the first item whose column holds the title id for layoutName, or null when none
     * matches.
     */
    public ModulePosition findItemByLayout(List<ModulePosition> items, String layoutName) {
        Integer titleId = layoutToTitle.get(layoutName);

        for (ModulePosition item : items) {
            // Compares Integer to int, so titleId is unboxed. An unknown layoutName gives a null
            // titleId, which matches no item.
            if (titleId != null && titleId == item.column) {
                return item;
            }
        }
        return null;
    }

    public String getActiveLayout() {
        // The phone presenter sets deviceId when a layout is tapped and clears it in onDestroy.
        // While it is set, it wins over both the stored and the configured layout.
        if (PushNotificationStateStore.deviceId != null) {
            return PushNotificationStateStore.deviceId;
        }
        if (isOverrideEnabled()) {
            String userLayout = Util.getUserLayout(context);

            // E.g. override on and an empty user layout gives the config's designLayout.
            return TextUtils.isEmpty(userLayout) ? getCurrentLayout() : userLayout;
        } else {
            return getCurrentLayout();
        }
    }

    public boolean isSidebarLayout() {
        return "SidebarLayout".equalsIgnoreCase(getActiveLayout());
    }

    public String getCurrentLayout() {
        return ModuleConfig.moduleSettings.getResource() != null ? ModuleConfig.moduleSettings.getResource().getString("designLayout") : "";
    }

    public String getStoredLayout() {
        // Unlike getActiveLayout, this ignores the UserLayoutOverride flag and prefers any saved
        // user layout.
        if (PushNotificationStateStore.deviceId != null) {
            return PushNotificationStateStore.deviceId;
        }
        String userLayout = Util.getUserLayout(context);

        return TextUtils.isEmpty(userLayout) ? getCurrentLayout() : userLayout;
    }

    public String getLayoutName(ModulePosition modulePosition) {
        // SparseArray.get returns null for a column that is not one of the four layout title ids.
        return idToLayout.get(modulePosition.column);
    }

    public boolean isOverrideEnabled() {
        // Like getCurrentLayout, this checks for a missing config; then overrides are off.
        if (ModuleConfig.moduleSettings.getResource() == null) {
            return false;
        }
        String property = ModuleConfig.moduleSettings.getResource().getString("UserLayoutOverride");
        return parseBooleanOr(property, false);
    }

    public List<ModulePosition> getLayoutItems() {
        // Built on the first call and reused afterwards, so isListLayoutAvailable is checked only
        // once per instance. The order is feed, grid, optional list, sidebar. The capacity of 3 is
        // only a starting size; the list grows to 4 entries when list is included.
        if (layoutItems.isEmpty()) {
            layoutItems = new ArrayList<>(3);
            layoutItems.add(new ModulePosition(R.drawable.module_management_feed_button_selector, R.string.home_feed_layout));
            layoutItems.add(new ModulePosition(R.drawable.module_management_grid_button_selector, R.string.home_grid_layout));
            if (isListLayoutAvailable()) {
                layoutItems.add(new ModulePosition(R.drawable.module_management_list_button_selector, R.string.home_list_layout));
            }
            layoutItems.add(new ModulePosition(R.drawable.module_management_side_bar_button_selector, R.string.home_sidebar_layout));
        }

        return layoutItems;
    }
}
