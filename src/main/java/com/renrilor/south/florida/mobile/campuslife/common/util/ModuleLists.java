package com.renrilor.south.florida.mobile.campuslife.common.util;

import com.campus.app.analytics.Analytics;
import com.campus.app.core.AppContext;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.common.model.LaunchConfig;
import com.renrilor.south.florida.mobile.campuslife.SortUtils.IndexComparator;
import com.renrilor.south.florida.mobile.campuslife.SortUtils.RankComparator;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Module lists helper.
 * 
 */
public class ModuleLists {

    /**
     * Find module by iconUrl
     * @param iconUrl  module icon name
     * @return  iconUrl exists, DirectoryItem; otherwise, null
     */
    public static DirectoryItem findModule(String iconUrl) {
        // The list comes back sorted by rank each time it is fetched.
        List<DirectoryItem> allModules = getAllModules();
        return findModuleIn(allModules, iconUrl);
    }

    /**
     * find DirectoryItem in module lists by iconUrl
     * @param modules  modules to search
     * @param iconUrl  iconUrl
     * @return  DirectoryItem if exists; otherwise, null
     */
    public static DirectoryItem findModuleIn(List<DirectoryItem> modules, String iconUrl) {
        return HomeModuleManager.findModuleByKey(modules, iconUrl);
    }

    /**
     * Get visible modules.
     */
    public static List<DirectoryItem> getVisibleModules() {

        // Feed layout shows the filtered courses list instead of the module list, and hidden
        // modules are not removed on that path.
        if (CommonUtil.isFeedLayout(AppContext.context)){
            return CourseLists.getFilteredCourses();
        }else {
            return getNonHiddenModules();
        }
    }

    /**
     * Verify if specified DirectoryItem is hidden.
     * @param item target DirectoryItem
     * @return true if specified DirectoryItem is hidden; otherwise, false.
     */
    private static boolean isHidden(DirectoryItem item) {
        String tracker = item.getTracker();
        return Analytics.HIDDEN_TRACKER.equals(tracker);
    }

    /**
     * find LaunchConfig in modulelist by iconUrl
     * @param iconUrl  iconUrl
     * @return  LaunchConfig if exists; otherwise, null
     */
    public static LaunchConfig findItem(String iconUrl) {
        List<LaunchConfig> items = getAllItems();
        return findItemIn(items, iconUrl);
    }

    /**
     * find LaunchConfig in module lists by iconUrl
     * @param items  items to search
     * @param iconUrl  iconUrl
     * @return  LaunchConfig if exists; otherwise, null
     */
    public static LaunchConfig findItemIn(List<LaunchConfig> items, String iconUrl) {
        return HomeModuleManager.findItem(items, iconUrl);
    }

    /**
     * Get non-hidden modules.
     */
    public static List<DirectoryItem> getNonHiddenModules() {
        List<DirectoryItem> result = new ArrayList<>();
        for (DirectoryItem item : getAllModules()) {
            if (isHidden(item)) {
                continue;
            }
            result.add(item);
        }
        // Sorting again after filtering keeps rank order even if the source order changes.
        ListSorter.sortWith(result, new RankComparator());
        return result;
    }

    /**
     * Get all modules, include hidden module.
     */
    public static List<DirectoryItem> getAllModules() {
        // This sorts the returned list in place, so the list from the manager is reordered too.
        List<DirectoryItem> directoryItems = HomeModuleManager.getDirectoryModules();

        ListSorter.sortWith(directoryItems, new RankComparator());

        return directoryItems;
    }

    /**
     * Get merged items.
     */
    public static List<LaunchConfig> getMergedItems() {
        List<LaunchConfig> mergedList = new ArrayList<>();
        List<LaunchConfig> customItems = getAllItems();
        List<DirectoryItem> directoryModules = getAllModules();
        for (LaunchConfig item : customItems) {
            // Custom items with no matching directory module, or whose module is hidden, are
            // dropped.
            DirectoryItem directoryItem = findModuleIn(directoryModules, item.iconUrl);
            if (directoryItem == null) {
                continue;
            }
            if (isHidden(directoryItem)) {
                continue;
            }
            // The merged item takes on the module's position and is marked modal, which changes
            // the shared LaunchConfig objects themselves.
            item.requestCode = directoryItem.getPosition();
            item.modal = true;
            mergedList.add(item);
        }

        // The final order is by index, not by the module rank used for lookup.
        ListSorter.sortWith(mergedList, new IndexComparator());

        return mergedList;
    }

    /**
     * get all items
     * @return  LaunchConfig items
     */
    private static List<LaunchConfig> getAllItems() {

        List<LaunchConfig> customItems = HomeModuleManager.loadCustomModules();

        ListSorter.sortWith(customItems, new IndexComparator());

        return customItems;
    }
}
