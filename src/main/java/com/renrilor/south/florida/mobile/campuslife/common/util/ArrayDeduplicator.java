/*
 * Drops feed entries whose best link repeats, keeping the first of each in the original order.
 * Every entry is wrapped in a KeyedItem whose equality and hash use only the link, and a
 * LinkedHashSet keeps the first wrapper per link in insertion order. Entries with null links count
 * as equal, so only the first of them survives; links a, b, a, null, null yield entries 0, 1 and
 * 3.
 */
package com.renrilor.south.florida.mobile.campuslife.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import com.c.a.courses.Feed.FeedEntry;

public class ArrayDeduplicator {
    public static FeedEntry[] removeDuplicates(FeedEntry[] entries) {
        List<FeedEntry> arr = Arrays.asList(entries);
        Set<KeyedItem> set = new LinkedHashSet<>();

        for (FeedEntry item : arr) {
            set.add(new KeyedItem(item));
        }

        List<FeedEntry> finalArray = new ArrayList<>(set.size());

        for (KeyedItem item : set) {
            finalArray.add(item.item);
        }

        return finalArray.toArray(new FeedEntry[0]);
    }

    private static class KeyedItem {
        private final FeedEntry item;
        String key;

        KeyedItem(FeedEntry item) {
            this.item = item;
            key = item.getBestLink();
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }

            KeyedItem keyedItem = (KeyedItem) o;

            return key != null ? key.equals(keyedItem.key) : keyedItem.key == null;
        }

        @Override
        public int hashCode() {
            return key != null ? key.hashCode() : 0;
        }
    }
}
