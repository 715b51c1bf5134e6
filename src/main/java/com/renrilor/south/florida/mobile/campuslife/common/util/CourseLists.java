package com.renrilor.south.florida.mobile.campuslife.common.util;

import com.campus.app.analytics.Analytics;
import com.renrilor.south.florida.mobile.campuslife.SortUtils.RankComparator;
import com.renrilor.south.florida.mobile.campuslife.common.model.LaunchConfig;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;

import java.util.ArrayList;
import java.util.List;

/**
 * The module lists of the feed layout: the top row holds the first TOP_COUNT modules by rank
 * (checked by default in module management), the menu holds the other shown modules, and modules
 * the user switched off (hidden tracker) make the disabled section.
 */
public class CourseLists {

    /**
     * getTopCourses and getFilteredCourses split at this same index, so together they hold every
     * shown module exactly once.
     */
    private static final int TOP_COUNT = 5;

    private CourseLists() {
    }

    /**
     * The first TOP_COUNT shown modules, by rank.
     */
    public static List<DirectoryItem> getTopCourses() {
        List<DirectoryItem> modules = ModuleLists.getNonHiddenModules();
        // min handles short lists: with 3 modules the top row has 3 and the menu none. The result
        // is copied because subList is a view of the source list.
        return new ArrayList<>(modules.subList(0, Math.min(TOP_COUNT, modules.size())));
    }

    /**
     * The shown modules after the top ones, by rank.
     */
    public static List<DirectoryItem> getFilteredCourses() {
        List<DirectoryItem> modules = ModuleLists.getNonHiddenModules();
        // With 8 modules this gives indices 5 to 7; with 5 or fewer it is empty.
        return new ArrayList<>(modules.subList(Math.min(TOP_COUNT, modules.size()), modules.size()));
    }

    /**
     * The modules switched off by the user, by rank.
     */
    public static List<DirectoryItem> getVisibleCourses() {
        List<DirectoryItem> result = new ArrayList<>();
        for (DirectoryItem item : ModuleLists.getAllModules()) {
            if (Analytics.HIDDEN_TRACKER.equals(item.getTracker())) {
                result.add(item);
            }
        }
        // Sorted here; the order of getAllModules is not relied on.
        ListSorter.sortWith(result, new RankComparator());
        return result;
    }

    /**
     * The launch entries of the top modules, in the order of ModuleLists.getMergedItems.
     */
    public static List<LaunchConfig> getTopCourseEntries() {
        List<DirectoryItem> top = getTopCourses();
        List<LaunchConfig> result = new ArrayList<>();
        for (LaunchConfig item : ModuleLists.getMergedItems()) {
            // iconUrl links an entry to its module, so entries without one never match.
            if (item.iconUrl != null && ModuleLists.findModuleIn(top, item.iconUrl) != null) {
                result.add(item);
            }
        }
        return result;
    }
}
