/*
 * Process-wide static map from a String key to a sorted set of Courses.CourseEntry, guarded by one
 * shared lock. addEntry creates a key's set on first use, and getEntries, listKeys and copyCache
 * hand back new collections built under the lock, so callers iterate without holding it.
 */
package com.renrilor.south.florida.mobile.campuslife.common.model;

import com.c.a.courses.Courses;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class MenuCache {

    /**
     * TreeMap keeps keys in natural String order and cannot take a null key, which the null checks
     * in getEntries and addEntry keep out.
     */
    private static final Map<String, TreeSet<Courses.CourseEntry>> cache = new TreeMap<>();
    private static final Object lock = new Object();

    public static List<Courses.CourseEntry> getEntries(final String key) {
        if (key == null) return null;
        Set<Courses.CourseEntry> value;
        synchronized (lock) {
            value = cache.get(key);
        }
        // A fresh ArrayList in comparator order, so edits to it do not reach the cache; null for a
        // null or unknown key.
        return value != null ? new ArrayList<>(value) : null;
    }

    public static void addEntry(final String key, final Courses.CourseEntry entry) {
        if (key == null || entry == null) return;
        synchronized (lock) {
            if (!cache.containsKey(key)) {
                // Each set sorts with SortUtils.SortKeyComparator, so an entry the comparator
                // rates equal to one already stored is not added again.
                cache.put(key, new TreeSet<Courses.CourseEntry>(new SortUtils.SortKeyComparator()));
            }
            cache.get(key).add(entry);
        }
    }

    public static boolean isCacheEmpty() {
        return cache.isEmpty();
    }

    public static void clearCache() {
        synchronized (lock) {
            cache.clear();
        }
    }

    public static List<String> listKeys() {
        synchronized (lock) {
            return new ArrayList<>(cache.keySet());
        }
    }

    public static Map<String, TreeSet<Courses.CourseEntry>> copyCache() {
        synchronized (lock) {
            // New TreeMap with the same keys, holding the same TreeSet objects as the cache rather
            // than copies of them.
            return new TreeMap<>(cache);
        }
    }
}
