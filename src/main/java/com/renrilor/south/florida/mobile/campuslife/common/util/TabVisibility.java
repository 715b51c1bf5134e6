/*
 * Persists visibility flags per tab and item, and lists the item titles of system tabs. The flags
 * live in one map keyed module.item, which is serialized, Base64-encoded and stored under a single
 * property. Each setVisibility call therefore loads the whole map, changes one entry and writes it
 * all back. An item with no stored flag counts as visible. getTabItemTitles reads the Items
 * dictionaries from the config for the tab: fixed configs for sports, events, videos and news, or
 * the tab entry whose version equals the digits in a web-module id.
 */
package com.renrilor.south.florida.mobile.campuslife.common.util;

import android.util.Base64;

import com.campus.app.analytics.Analytics;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.PlistDict;
import com.campus.app.modules.RssFeedModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TabVisibility {

    private static final String VISIBILITY_PROP_KEY = "com.dublabs.module.tab.visibility";

    /**
     * Writes an empty map instead of removing the property, so later loads deserialize an empty
     * map.
     */
    public static void clearVisibility() {
        saveVisibility(new HashMap<String, Boolean>());
    }

    public static void setVisibility(String module, String item, boolean visible) {
        // A null module or item is ignored, so no key with a null part is ever written.
        if (module == null || item == null) {
            return;
        }

        Map<String, Boolean> visibility = loadVisibility();
        visibility.put(visibilityKey(module, item), visible);

        saveVisibility(visibility);
    }

    private static void saveVisibility(Map<String, Boolean> visibility) {
        if (visibility == null) return;
        String serialized = Base64.encodeToString(Util.serialize(visibility), Base64.DEFAULT);

        PropertyStore.getInstance().setProperty(VISIBILITY_PROP_KEY, serialized);
    }

    public static boolean isSystemTab(String tabId) {
        if (tabId == null) return false;

        return Analytics.SPORTS.equals(tabId) ||
                Analytics.EVENTS.equals(tabId) ||
                Analytics.VIDEOS.equals(tabId) ||
                Analytics.NEWS.equals(tabId) ||
                tabId.startsWith(Analytics.WEB_MODULE_PREFIX);
    }

    public static boolean isVisible(String module, String item) {
        if (module == null || item == null) {
            return false;
        } else {
            Map<String, Boolean> moduleVisibility = loadVisibility();
            Boolean visible = moduleVisibility.get(visibilityKey(module, item));
            // A missing key means visible, so only a stored false hides an item. For example, with
            // no entry for key News.Campus the result is true.
            return visible == null || visible;
        }
    }

    private static String visibilityKey(String module, String item) {
        // For example, module News and item Campus give the key News.Campus.
        return String.format("%s.%s", module, item);
    }

    public static List<String> getTabItemTitles(String tabId) {
        // Returns null, not an empty list, for a tab that isn't a system tab. A system tab with no
        // Items array, or a web tab with no matching entry, gives an empty list.
        if (!isSystemTab(tabId)) {
            return null;
        }

        List<String> list = new ArrayList<>();
        PlistDict[] dicts = null;

        if (Analytics.SPORTS.equals(tabId)) {
            PlistDict config = ModuleConfig.feedSettings.getResource();
            dicts = config.getDictArray("Items");
        } else if (Analytics.EVENTS.equals(tabId)) {
            PlistDict config = ModuleConfig.mainSettings.getResource();
            dicts = config.getDictArray("Items");
        } else if (Analytics.VIDEOS.equals(tabId)) {
            PlistDict config = ModuleConfig.libraryFeedSettings.getResource();
            dicts = config.getDictArray("Items");
        } else if (Analytics.NEWS.equals(tabId)) {
            PlistDict config = ModuleConfig.userSettings.getResource();
            dicts = config.getDictArray("Items");
        } else if (tabId.startsWith(Analytics.WEB_MODULE_PREFIX)) {
            PlistDict config = findTabById(tabId);
            dicts = (config != null) ? config.getDictArray("Items") : null;
        }
        if (dicts != null) {
            for (PlistDict dict : dicts) {
                list.add(dict.getString("title"));
            }
        }
        return list;
    }


    private static Map<String, Boolean> loadVisibility() {

        String entry = PropertyStore.getInstance().getProperty(VISIBILITY_PROP_KEY);
        Map<String, Boolean> result = null;

        if (entry != null) {

            try {
                result = (Map<String, Boolean>) Util.deserialize(Base64.decode(entry, Base64.DEFAULT));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A stored entry that fails to decode, or that decodes to null, is overwritten with an
            // empty map, so the same failure doesn't repeat on the next load.
            if (result == null) {
                TabVisibility.clearVisibility();
            }
        }

        if (result == null) {
            result = new HashMap<>();
        }
        return result;
    }

    private static PlistDict findTabById(String tabId) {

        if (tabId == null) {
            return null;
        }
        PlistDict config = null;
        // Every non-digit is stripped and the rest parsed, falling back to 0. For example, an id
        // whose only digits are 1, 0, 5 gives 105. That number is compared with each entry's
        // version, and the first match wins.
        int interestedId = Util.parseIntOr(tabId.replaceAll("[^0-9]", ""), 0);
        List<RssFeedModuleConfig> configs = ModuleConfig.tabEntries;

        if (configs != null) {

            for(RssFeedModuleConfig mconfig : configs){

                if(interestedId == mconfig.getVersion()){
                    config = mconfig.getResource();
                    break;
                }
            }
        }
        return config;
    }

}
