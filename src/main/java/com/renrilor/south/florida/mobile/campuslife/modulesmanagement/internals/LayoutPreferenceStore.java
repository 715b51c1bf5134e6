/*
 * Saves the user's home layout choice and, when a layout is applied, writes module tables into the
 * shared PropertyStore. onLayoutChanged chooses between two paths. For FeedLayout it caches
 * PushNotificationStateStore.courseContextsByKey under the plain local-icon key and records a flag
 * in SharedPreferences. For any other layout it goes through loadConfigModules, which keys the
 * tables by an institution suffix when a config name exists. Each path also sets a static flag on
 * PushNotificationStateStore, and the layout itself is written separately through saveLayoutPref.
 */
package com.renrilor.south.florida.mobile.campuslife.modulesmanagement.internals;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.util.HomeModuleManager;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;
import com.c.a.courses.JsonRecord;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.util.CommonUtils;

import java.util.Hashtable;

public class LayoutPreferenceStore {
    private Context context;
    private SharedPreferences prefs;

    public LayoutPreferenceStore(Context context) {
        this.context = context;
        // Only markFeedConfigured reads or writes this preferences file.
        prefs = context.getSharedPreferences("com.dub.app.vanilla.push_service", Context.MODE_PRIVATE);
    }

    private void putCache(String key, Hashtable store) {
        PropertyStore.getInstance().putTable(key, store);
    }

    private void loadConfigModules() {
        String configName = PropertyStore.getInstance().getProperty("com.dub.app.config_name");
        // With a config name the tables are keyed by the base key plus the institution suffix.
        // With a blank name only the unsuffixed local table is written, and no default table is
        // built.
        if (isConfigNameValid(configName)) {
            String inst = Util.institutionSuffix(configName);
            saveLocalIcons(inst);
            saveDefaultIcons(inst);
        } else {
            putCache("com.dub.app.vanilla.local_icon_modules", PushNotificationStateStore.courseContextsByKey);
        }

        // Set on both branches, after the tables are written.
        PushNotificationStateStore.isCrashReportingEnabled = true;
    }

    private void useLocalModules() {
        putCache("com.dub.app.vanilla.local_icon_modules", PushNotificationStateStore.courseContextsByKey);
        markFeedConfigured();
        PushNotificationStateStore.isSearchActive = true;
    }

    private boolean isConfigNameValid(String configName) {
        return !CommonUtils.isBlank(configName);
    }

    private void markFeedConfigured() {
        prefs.edit().putBoolean("key_feed_configured", true).apply();
    }

    private void saveLocalIcons(String inst) {
        putCache("com.dub.app.vanilla.local_icon_modules" + inst, PushNotificationStateStore.courseContextsByKey);
    }

    private void saveDefaultIcons(String inst) {
        // The per-institution default table is built only once. If one already exists it is kept,
        // so later changes to the unsuffixed default table are not copied into it.
        if (PropertyStore.getInstance().getTable("com.dub.app.vanilla.default_local_icon_modules" + inst) == null) {
            Hashtable table = new Hashtable<>();
            Hashtable defaultTable = PropertyStore.getInstance().getTable("com.dub.app.vanilla.default_local_icon_modules");

            // With no unsuffixed default table, an empty table is still stored under the suffixed
            // key, so this branch is not taken again.
            if (defaultTable != null) {
                for (Object item : defaultTable.values()) {
                    // Each value must itself be a Hashtable or the cast throws. Entries are
                    // re-keyed by getKey, so two records with the same key leave only the last
                    // one.
                    DirectoryItem contextRecord = DirectoryItem.wrap(new JsonRecord((Hashtable) item));
                    table.put(contextRecord.getKey(), contextRecord);
                }
            }
            putCache("com.dub.app.vanilla.default_local_icon_modules" + inst, table);
        }
    }

    public String getSavedLayout() {
        String defaultHome = HomeModuleManager.getDefaultUserHome();
        // An empty user home falls through to the plist default, the same as a null one.
        if (!TextUtils.isEmpty(defaultHome)) {
            return defaultHome;
        }

        return HomeModuleManager.getDefaultPlistHome();
    }

    public void setLayout(String layout) {
        String savedLayout = getSavedLayout();

        // Nothing is written when no layout is saved or when the names differ only in case, e.g.
        // saved "GridLayout" and new "gridlayout".
        if (savedLayout != null && !savedLayout.equalsIgnoreCase(layout)) {
            HomeModuleManager.saveDefaultUserHome(layout);
            PushNotificationStateStore.isCrashReportingEnabled = true;
        }
    }

    public void refresh() {
        loadConfigModules();
    }

    public void onLayoutChanged(String newLayout) {
        // Matched case-insensitively, so "feedlayout" also takes the local-modules path.
        if ("FeedLayout".equalsIgnoreCase(newLayout)) {
            useLocalModules();
            return;
        }
        loadConfigModules();
    }

    /**
     * Only stores the choice. Callers follow it with onLayoutChanged to rebuild the module tables.
     */
    public void saveLayoutPref(String newLayout) {
        Util.setUserLayout(context, newLayout);
    }
}
