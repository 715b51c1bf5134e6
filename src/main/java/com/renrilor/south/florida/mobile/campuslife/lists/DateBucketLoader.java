package com.renrilor.south.florida.mobile.campuslife.lists;

import java.util.ArrayList;
import java.util.Map;

/**
 * A CalendarLoader that files a section's items into one map per date filter (see
 * matchesDateFilter), by section id; the map of filter 0 holds every item and serves the cache.
 */
public abstract class DateBucketLoader<T> extends CalendarLoader {

    protected DateBucketLoader(LoaderCallback callback) {
        super(callback);
    }

    /** The maps of the date filters, by filter index. */
    protected abstract Map<String, ArrayList<T>>[] buckets();

    /** The time an item is filed by; 0 or less for none. */
    protected abstract long timeOf(T entry);

    @Override
    protected Object[] getCached(String sectionId) {
        // Filter 0 matches every item, so its map tells whether a section was loaded. An empty
        // list still counts as loaded.
        ArrayList<T> all = buckets()[0].get(sectionId);
        return (all == null) ? null : all.toArray();
    }

    /**
     * Files the entries for sectionId under each date filter they match and returns them.
     */
    protected T[] file(String sectionId, T[] entries) {
        Map<String, ArrayList<T>>[] buckets = buckets();
        for (int i = 0; i < buckets.length; i++) {
            // Each filter gets a fresh list that replaces the section's old one, so items from an
            // earlier load do not linger.
            ArrayList<T> list = new ArrayList<T>();
            for (T entry : entries) {
                if (matchesDateFilter(i, timeOf(entry))) {
                    list.add(entry);
                }
            }
            buckets[i].put(sectionId, list);
        }
        // The entries are returned as given, unfiltered and in their original order.
        return entries;
    }
}
