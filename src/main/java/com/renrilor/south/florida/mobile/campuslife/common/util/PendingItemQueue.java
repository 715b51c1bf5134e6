package com.renrilor.south.florida.mobile.campuslife.common.util;

import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.common.model.LaunchConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * Simple collection for locally storing items that need attention from one context to be communicated
 * to the UI.
 */
public class PendingItemQueue {

    private static final List<LaunchConfig> PENDING = new ArrayList<>();

    // General purpose lock
    private static final Object LOCK = new Object();

    /**
     * Adds the specified config pair to the underlying queue. Make sure not to flood the queue with
     * duplicated configurations, in which case the newly added configuration replaces any existing
     * configurations.
     *
     * @param config the target configuration to add
     */
    public static void add(final LaunchConfig config) {
        if (config == null) {
            return;
        }

        // A config with a null iconUrl throws here; a null config is ignored above.
        final String icon = config.iconUrl;
        synchronized (LOCK) {
            // Removing inside the for-each is allowed only because the loop breaks right after;
            // continuing would throw ConcurrentModificationException. At most one earlier entry
            // with the same icon is replaced, and the new one goes to the end.
            for (LaunchConfig item : PENDING) {
                // Ensure that icons aren't added twice into the queue
                if (icon.equals(item.iconUrl)) {
                    PENDING.remove(item);
                    break;
                }
            }
            PENDING.add(config);
        }
    }

    /**
     * Adds the given collection of configs to the pending queue
     *
     * @param configs the collection of configs to add to the queue
     */
    public static void addAll(List<LaunchConfig> configs) {
        if (configs == null) {
            return;
        }

        for (LaunchConfig config : configs) {
            add(config);
        }
    }

    public static boolean isEmpty() {
        // This read is not synchronized on LOCK.
        return PENDING.isEmpty();
    }

    /**
     * @return Returns the underlying list of items
     */
    public static List<LaunchConfig> getItems() {
        // Sorted under LOCK, and callers get a copy, so no thread changes the list while another
        // sorts or walks it.
        synchronized (LOCK) {
            if (PENDING.size() > 1) {
                ListSorter.sortWith(PENDING, new SortUtils.ReverseIndexComparator());
            }
            return new ArrayList<>(PENDING);
        }
    }

    public static void clear() {
        synchronized (LOCK) {
            PENDING.clear();
        }
    }
}
