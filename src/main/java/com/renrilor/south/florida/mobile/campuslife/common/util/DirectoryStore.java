/*
 * Holds push subscriptions in a static map keyed by subscription key. The map is filled on first
 * access from a config-scoped table in PropertyStore or, when none is stored, from the sources
 * records of ModuleConfig.themeSettings. get, put, getAll and reset run under one lock, and save
 * writes the map back under the same property name. invalidate drops only the in-memory map, while
 * reset also deletes the stored table.
 */
package com.renrilor.south.florida.mobile.campuslife.common.util;

import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.PushSubscription;
import com.renrilor.south.florida.mobile.campuslife.tasks.ConfigLoadTask;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.campus.app.analytics.Analytics;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.JsonRecord;
import com.c.a.courses.PlistDict;
import com.campus.app.modules.NotificationsModule;
import com.c.a.util.CommonUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DirectoryStore {

    private static Map<String, PushSubscription> cache;
    private static final Object lock = new Object();
    /**
     * Keys in this list are always marked private by applyPrivacy.
     */
    private static final List<String> reservedKeys =
            Arrays.asList("g", "an", "as", "bu", "di", "dr", "en", "fi", "h", "api", "gp");

    public static boolean isEmpty() {
        return CommonUtils.isEmpty(getAll());
    }

    public static PushSubscription get(String key) {
        synchronized (lock) {
            // Hashtable rejects a null key with NullPointerException, which is why isActive and
            // isPrivate return false for null before calling here.
            return getCache().get(key);
        }
    }

    public static void put(PushSubscription sub) {
        if (sub == null || sub.getKey() == null) {
            return;
        }

        synchronized (lock) {
            // A subscription with an existing key replaces the stored one.
            getCache().put(sub.getKey(), sub);
        }
    }

    /**
     * Return all push subscriptions
     */
    public static List<PushSubscription> getAll() {
        List<PushSubscription> subs = new ArrayList<>();
        synchronized (lock) {
            // The copy lets callers iterate without holding the lock; its order is whatever the
            // Hashtable yields.
            subs.addAll(getCache().values());
        }

        return subs;
    }

    /**
     * Determine if the specified subscription is active
     */
    public static boolean isActive(String key) {
        if (key == null) {
            return false;
        }

        PushSubscription sub = get(key);
        return (sub != null && sub.isPushActive());
    }

    /**
     * Determine if the specified subscription is private
     */
    public static boolean isPrivate(String key) {
        if (key == null) {
            return false;
        }

        PushSubscription sub = get(key);
        return (sub != null && sub.isTrue("isPrivate"));
    }

    /**
     * Determine if any push subscription has changed
     */
    public static boolean anyChanged() {
        boolean activeSub = false;
        List<PushSubscription> allSubs = getAll();
        for (PushSubscription sub : allSubs) {
            // Returns true as soon as any subscription is marked changed.
            activeSub = sub.isHasChanged();
            if (activeSub) {
                break;
            }
        }

        return activeSub;
    }

    /**
     * Convert the plist records into push subscriptions and store them
     */
    private static void loadFromRecords(PlistDict[] records) {
        //return if the records are null or empty
        if (records == null || records.length <= 0) {
            return;
        }

        for (PlistDict record : records) {
            // ignore empty/incomplete records
            if (FeedItemUtils.isIncomplete(record)) {
                continue;
            }

            PushSubscription sub = createFromRecord(record);
            // When this runs from getCache under the lock, put re-enters the same monitor, which
            // Java allows.
            put(sub);
        }
    }

    /**
     * Applies isPrivate metadata to the push subscription
     */
    private static PushSubscription applyPrivacy(PushSubscription sub) {
        if (sub == null) {
            return null;
        }

        String key = sub.getKey();
        String isPrivate;

        if (getReservedKeys().contains(key)) {
            isPrivate = "true";
        } else if ("n".equals(key)) {
            DirectoryItem notificationsModule = HomeModuleManager.findDirectoryModule(Analytics.NOTIFICATIONS);
            isPrivate = notificationsModule == null ? "false" : notificationsModule.getPrivate();
        } else {
            isPrivate = "false";
        }

        // Stored as the string true or false, which isPrivate later reads through isTrue.
        sub.setString("isPrivate", isPrivate);
        return sub;
    }

    /**
     * Builds a push subscription from a plist record;
     */
    private static PushSubscription createFromRecord(PlistDict record) {
        // build entry record from properties
        PushSubscription sub = new PushSubscription(null);

        // The record's id serves as both id and key, so two records with the same id end up as one
        // map entry.
        String key = record.getString("id");
        sub.setString("title", record.getString("title"));
        sub.setString("id", key);
        sub.setString("key", key);
        sub.setString("isPushActive", "true");
        sub.setString("isActive", "true");
        sub.setHasChanged(false);

        applyPrivacy(sub);
        return sub;
    }

    /**
     * Reset to a pristine state.
     */
    public static void reset() {
        synchronized (lock) {
            invalidate();
            // With the stored table removed, the next getCache call finds nothing and loads from
            // the config.
            PropertyStore.getInstance().removeProperty(CommonUtil.appendConfigName("com.dublabs.notification.actions"));
        }
    }
    public static void invalidate() {
        cache = null;
    }

    public static void save() {
        // getCache creates cache as a Hashtable, so the cast holds once the map has loaded.
        PropertyStore.getInstance().setTable(CommonUtil.appendConfigName("com.dublabs.notification.actions"), (Hashtable) cache);
    }

    private static Map<String, PushSubscription> getCache() {
        if (cache == null) {
            // cache is assigned before loadFromServer runs, so the put calls made while loading
            // reach this same map instead of starting another load.
            cache = new Hashtable<>();
            Map propertyEntries = PropertyStore.getInstance().getPropertyTable(CommonUtil.appendConfigName("com.dublabs.notification.actions"));
            if (propertyEntries != null) {
                for (String key : (Set<String>) propertyEntries.keySet()) {
                    Object val = propertyEntries.get(key);
                    if (val instanceof Hashtable) {
                        // Stored values that are Hashtables are wrapped as PushSubscription
                        // objects in place. Replacing the value of an existing key is not a
                        // structural change, so iterating the key set stays valid.
                        propertyEntries.put(key, new PushSubscription(new JsonRecord((Hashtable) val)));
                    }
                }
                cache.putAll(propertyEntries);
            } else {
                loadFromServer();
            }
        }

        return cache;
    }

    private static List<String> getReservedKeys() {
        return reservedKeys;
    }

    private static void loadFromServer() {
        try {
            if (ModuleConfig.themeSettings == null) {
                // The config is fetched only when no theme settings are loaded yet.
                ConfigLoadTask.loadConfigFromUrl();
            }
            NotificationsModule module = ModuleConfig.themeSettings;
            PlistDict ws = (module == null) ? null : ModuleConfig.themeSettings.getResource();
            PlistDict[] sources = (ws != null) ? ws.getDictArray("sources") : null;
            loadFromRecords(sources);
        } catch (Exception ex) {
            // A failure is printed and swallowed, leaving the map with whatever was loaded; it
            // stays that way until invalidate or reset.
            ThrowableExtension.printStackTrace(ex);
        }
    }
}
