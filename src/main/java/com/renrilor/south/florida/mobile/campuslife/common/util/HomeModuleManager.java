/*
 * Turns the downloaded module configuration into home-screen entries and keeps the user's
 * customised copy in PropertyStore as Base64 text of serialized bytes. buildDirectoryModules reads
 * the config records, plus any positioned news items, maps each record to a module, then runs one
 * pass per module kind to set icon, tracker and key, dropping entries it cannot resolve.
 * loadCustomModules returns the stored list; it builds that list from these defaults on first use
 * and otherwise merges it with fresh defaults once per startupTimestamp value. getDirectoryModules
 * then caches the list as DirectoryItem objects. Before each save, assignActivityClass picks the
 * screen each entry opens. Category order, the directory list and the merge marker are static
 * state shared by all callers, so the matching clear method must run before a read can see new
 * data.
 */
package com.renrilor.south.florida.mobile.campuslife.common.util;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.chat.ChatHelper;
import com.renrilor.south.florida.mobile.campuslife.chat.ui.DubChannelActivity;
import com.renrilor.south.florida.mobile.campuslife.common.events.PlistReloadedEvent;
import com.renrilor.south.florida.mobile.campuslife.common.model.LaunchConfig;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.AdmissionsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.BursalScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.CoursesScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.CustomScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.D2LWebScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.DashboardScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.DiningHallScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.DirectoryScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.EnrollmentScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.EventsActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.ImagesScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.ImportantNosScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.InfoScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.MapsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.NewsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.NotificationsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.RssFeedScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.SportsNewsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.VideosNewsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.WebCustomTabsActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.WebScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.WebScreenNew;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletEventsActivity;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailConfig;
import com.renrilor.south.florida.mobile.campuslife.SortUtils.IndexComparator;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.google.gson.JsonObject;
import com.campus.app.analytics.Analytics;
import com.campus.app.core.AppContext;
import com.campus.app.core.storage.PropertyStore;
import com.campus.app.modules.AdmissionsModule;
import com.campus.app.modules.ChatModule;
import com.campus.app.modules.CoursesModule;
import com.campus.app.modules.DirectoryModule;
import com.campus.app.modules.EventsModule;
import com.campus.app.modules.ImportantNumbersModule;
import com.campus.app.modules.InfoModule;
import com.campus.app.modules.MapsModule;
import com.campus.app.modules.NativeModuleConfig;
import com.campus.app.modules.NotificationsModule;
import com.campus.app.modules.RateAppModule;
import com.campus.app.modules.RssFeedModuleConfig;
import com.campus.app.modules.SportsNewsModule;
import com.campus.app.modules.VideosNewsModule;
import com.c.a.courses.JsonRecord;
import com.c.a.courses.PlistDict;
import com.c.a.util.CommonUtils;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * Builds, caches and persists the list of home screen modules and their categories.
 */
public class HomeModuleManager {
    /**
     * Built lazily by getCategories and handed out as the same mutable list, so
     * setCategoryPosition and moveCategoryToEnd reorder it in place. Nothing here persists that
     * order; clearCategoryCache drops it so the next read rebuilds it from the config.
     */
    private static List<String> categoryOrder;
    /**
     * The startupTimestamp value at which loadCustomModules last merged the stored list with fresh
     * defaults. Because it starts at 0, the first load that finds stored data merges unless that
     * timestamp is also 0.
     */
    private static long lastModuleVersion;
    /**
     * Stored modules wrapped as DirectoryItem objects, built once by getDirectoryModules.
     * updateModules edits this same list before saving it, so the cache matches what was written.
     */
    private static List<DirectoryItem> cachedModules;

    /**
     * A null list returns without touching storage; otherwise the whole list replaces the stored
     * one.
     */
    public static void saveDirectoryModules(List<DirectoryItem> directoryEntries) {
        if (directoryEntries == null) {
            return;
        }
        saveModuleSettings(directoryEntries);
    }
    /**
     * Merges changed entries into the stored list and saves it. Each entry replaces the stored
     * item whose tracker or module name equals the entry's tracker; entries with no match are
     * simply added. Example: stored [A at position 2, B at position 3] updated with A at position
     * 5 becomes [B, A], and the reordered flag is set.
     */
    public static void updateModules(DirectoryItem... directoryEntries) {
        if (directoryEntries == null) {
            return;
        }
        if (directoryEntries.length == 0) {
            return;
        }
        // Makes getDirectoryModules read storage again instead of returning the cached list.
        clearDirectoryCache();
        List<DirectoryItem> storedItems = getDirectoryModules();

        for (DirectoryItem currentEntry : directoryEntries) {
            // findModuleByKey calls equals on the identifier, so every passed entry needs a
            // non-null tracker.
            DirectoryItem match = findModuleByKey(storedItems, currentEntry.getTracker());
            if (match != null) {
                storedItems.remove(match);
                // A position change sets the reordered flag, which later makes
                // mergeWithStoredModules keep the stored positions instead of the config's.
                if (currentEntry.getPosition() != match.getPosition()) {
                    markCustomReordered();
                }
            }
            // The entry is appended whether or not it replaced a match, so the list order changes
            // as well as its contents.
            storedItems.add(currentEntry);
        }
        // Saving the cached list itself keeps cachedModules equal to what is stored.
        saveDirectoryModules(storedItems);
    }
    /**
     * Converts each item to a LaunchConfig and hands the list to saveCustomModules, which also
     * assigns launch activities. This method does not check for null; saveDirectoryModules does.
     */
    public static void saveModuleSettings(List<DirectoryItem> items) {

        List<LaunchConfig> converted = new ArrayList<LaunchConfig>();
        for (DirectoryItem entry : items) {
            converted.add(new LaunchConfig(entry));
        }
        saveCustomModules(converted);
    }
    /**
     * Boolean.parseBoolean is true only for "true" in any letter case. A missing or other value
     * such as "yes" therefore counts as public, while "TRUE" makes the module private.
     */
    public static boolean isPublicModule(PlistDict moduleSpec)
    {
        String privateFlag = moduleSpec.getString("private");
        return !Boolean.parseBoolean(privateFlag);
    }

    /**
     * The user's choice wins; the home module named by the config applies only when no user choice
     * is stored.
     */
    public static String getDefaultUserHome()
    {
        String defaultHome = PropertyStore.getInstance().getProperty(CommonUtil.appendConfigName("com.dub.app.vanilla.default_home_module_by_user"));
        if (defaultHome == null)
            defaultHome = getDefaultPlistHome();
        return defaultHome;
    }

    public static String getDefaultPlistHome()
    {
        return PropertyStore.getInstance().getProperty(CommonUtil.appendConfigName("com.dub.app.vanilla.default_home_module_by_plist"));
    }
    /**
     * Besides storing the choice, sets the default-changed flag. That flag later makes
     * mergeWithStoredModules keep each stored entry's visible value.
     */
    public static void saveDefaultUserHome(String moduleKey)
    {
        PropertyStore.getInstance().setProperty(CommonUtil.appendConfigName("com.dub.app.vanilla.default_home_module_by_user"), moduleKey);
        markDefaultChanged();
    }

    public static void clearDefaultUserHome()
    {
        // Passing null to saveBytesPref removes the property, so getDefaultUserHome falls back to
        // the config's home module.
        saveBytesPref(CommonUtil.appendConfigName("com.dub.app.vanilla.default_home_module_by_user"), null);
    }
    /**
     * Rebuilds the shared map keyed by tracker, so a later item with the same tracker replaces an
     * earlier one, then writes that map under two table names. Unlike most keys here, these names
     * do not go through appendConfigName.
     */
    public static void saveLocalIconModules(List<DirectoryItem> moduleList) {
        PushNotificationStateStore.courseContextsByKey.clear();
        for (DirectoryItem currentModule : moduleList) {
            PushNotificationStateStore.courseContextsByKey.put(currentModule.getTracker(), currentModule);
        }
        PropertyStore.getInstance().setTable("com.dub.app.vanilla.default_local_icon_modules", PushNotificationStateStore.courseContextsByKey);
        PropertyStore.getInstance().setTable("com.dub.app.vanilla.local_icon_modules", PushNotificationStateStore.courseContextsByKey);
    }
    /**
     * Clears the shared map, then groups every module under its footer value; each group keeps the
     * input order.
     */
    public static void groupModules(List<LaunchConfig> moduleList) {
        PushNotificationStateStore.modulesByGroup.clear();
        for (LaunchConfig currentModule : moduleList) {
            if (!PushNotificationStateStore.modulesByGroup.containsKey(currentModule.footer)) {
                PushNotificationStateStore.modulesByGroup.put(currentModule.footer, new ArrayList<LaunchConfig>());
            }
            PushNotificationStateStore.modulesByGroup.get(currentModule.footer).add(currentModule);
        }
    }
    /**
     * Activity classes are assigned before serializing, so the stored entries carry their launch
     * targets. The bytes go under the config-specific custom-modules key.
     */
    public static void saveCustomModules(List<LaunchConfig> moduleList) {
        applyContextToItems(moduleList);
        saveBytesPref(CommonUtil.appendConfigName("com.dublabs.modules.custom"),
                com.renrilor.south.florida.mobile.campuslife.Util.serialize(moduleList));
    }
    /**
     * True only when theme settings and their resource exist and that resource is not marked
     * private.
     */
    public static boolean hasVisibleUserModule() {
        return ModuleConfig.themeSettings != null
                && ModuleConfig.themeSettings.getResource() != null
                && isPublicModule(ModuleConfig.themeSettings.getResource());
    }

    /**
     * An index outside 0 to size minus one appends the name instead. Within range, the name is
     * removed before it is inserted, so an existing name moves rather than appearing twice.
     * Example: [A, B, C] with (1, "C") gives [A, C, B]; with (5, "C") it stays [A, B, C] because C
     * is moved to the end.
     */
    public static void setCategoryPosition(int index, String categoryName) {
        if (categoryName == null) {
            return;
        }
        List<String> order = getCategories();
        if (index < 0 || index >= order.size()) {
            moveCategoryToEnd(categoryName);
        } else {
            order.remove(categoryName);
            order.add(index, categoryName);
        }
    }

    /**
     * The name is appended even when it was not in the list, so this also adds the category.
     */
    public static void moveCategoryToEnd(String categoryName) {
        if (categoryName == null) {
            return;
        }
        List<String> order = getCategories();
        order.remove(categoryName);
        order.add(categoryName);
    }

    /**
     * Builds the order once: config categories in first-seen order, then "Notification" first,
     * "Dashboard" second when present, and "Help" and "Other" last. Notification, Help and Other
     * are added even when no record uses them. Example: loaded [Academics, Dashboard, Help, Life]
     * becomes [Notification, Dashboard, Academics, Life, Help, Other].
     */
    public static List<String> getCategories() {
        if (categoryOrder != null) {
            return categoryOrder;
        }
        categoryOrder = loadCategories();
        // On an empty loaded list index 0 is out of range, so Notification is appended, which
        // still puts it first.
        setCategoryPosition(0, "Notification");
        // Must run after Notification is placed, because it puts Dashboard at index 1, right
        // behind it.
        ensureDashboardCategoryFirst();
        // Moving Help before Other leaves Other as the final category.
        moveCategoryToEnd("Help");
        moveCategoryToEnd("Other");
        return categoryOrder;
    }

    /**
     * Reads through loadCustomModules, which may build or merge the stored list first. The wrapped
     * result is cached until clearDirectoryCache.
     */
    public static List<DirectoryItem> getDirectoryModules() {
        if (cachedModules != null) {
            return cachedModules;
        }

        // Wrapping happens after the load returns, so the clearDirectoryCache inside a merge does
        // not discard this new cache.
        List<LaunchConfig> configItems = loadCustomModules();
        cachedModules = new ArrayList<DirectoryItem>();
        for (LaunchConfig launchEntry : configItems) {
            cachedModules.add(new DirectoryItem(launchEntry));
        }
        return cachedModules;
    }
    /**
     * Uses the class lock, so two calls to this method cannot both build or merge and then save
     * the list at the same time.
     */
    public static synchronized List<LaunchConfig> loadCustomModules() {
        String customKey = CommonUtil.appendConfigName("com.dublabs.modules.custom");
        List<LaunchConfig> configList = (List<LaunchConfig>) com.renrilor.south.florida.mobile.campuslife.Util.deserialize(loadBytesPref(customKey));
        // A null result means no list could be read from storage. The list is then built from the
        // current config and saved, unless it is empty, in which case the next call builds it
        // again.
        if (configList == null) {
            configList = loadDefaultItems();
            if (!configList.isEmpty()) {
                saveBytesPref(customKey, com.renrilor.south.florida.mobile.campuslife.Util.serialize(configList));
            }
        } else if (lastModuleVersion != PushNotificationStateStore.startupTimestamp) {
            lastModuleVersion = PushNotificationStateStore.startupTimestamp;
            clearCategoryCache();
            mergeWithStoredModules(configList);
            clearDirectoryCache();
        }
        return configList;
    }
    /**
     * Returns null when there are no module settings. Otherwise returns the config's moduleList
     * with the dashboard record wrapped and the news items from googleItemList inserted at their
     * positions.
     */
    public static PlistDict[] loadModuleRecords() {
        PlistDict moduleConfig = (ModuleConfig.moduleSettings == null) ? null : ModuleConfig.moduleSettings.getResource();
        if (moduleConfig == null) {
            return null;
        }
        List<PlistDict> combined = new ArrayList<PlistDict>();
        PlistDict[] configuredModules = moduleConfig.getDictArray("moduleList");
        // Wraps in place so the dashboard record reports the "Dashboard" category to
        // loadCategories and buildDirectoryModules.
        wrapDashboardModule(configuredModules);
        combined.addAll(Arrays.asList(configuredModules));
        ListIterator<JsonObject> newsIterator = PushNotificationStateStore.googleItemList.listIterator();
        while (newsIterator.hasNext()) {
            JsonObject newsJson = newsIterator.next();
            // A news item without "position" gets 99, which appends it unless the list has grown
            // beyond 99 records. A zero or negative position skips the item.
            int position = (newsJson.get("position") == null) ? 99 : newsJson.get("position").getAsInt();
            if (position <= 0) {
                continue;
            }
            PlistDict plistModel = ModuleConfig.toPlistDictionary(newsJson);
            // Positions index the growing combined list. With 5 config records, an item at
            // position 2 becomes the third record, and a later item at position 2 goes in front of
            // it. A position of 5 or more appends.
            if (position >= combined.size()) {
                combined.add(plistModel);
            } else {
                combined.add(position, plistModel);
            }
        }

        return combined.toArray(new PlistDict[0]);
    }
    /**
     * The next getDirectoryModules call reloads through loadCustomModules.
     */
    public static void clearDirectoryCache() {
        cachedModules = null;
    }
    /**
     * The next getCategories call rebuilds the order from the config and reapplies the fixed
     * placements.
     */
    public static void clearCategoryCache() {
        categoryOrder = null;
    }
    private static void clearCustomModulesPref() {
        saveBytesPref(CommonUtil.appendConfigName("com.dublabs.modules.custom"), null);
    }
    private static void clearDefaultChangedPref() {
        saveBytesPref(CommonUtil.appendConfigName("com.dublabs.modules.custom.default.changed"), null);
    }
    /**
     * Removes the reordered flag, the default-changed flag, the stored custom list and the user's
     * home choice, and drops the directory cache.
     */
    public static void resetAllCaches() {
        clearReorderedPref();
        clearDefaultChangedPref();
        clearDirectoryCache();
        clearCustomModulesPref();
        clearDefaultUserHome();
    }
    /**
     * An entry matches when its icon URL or its detail equals the identifier (a null one, as the
     * Feedback entry's icon URL, matches a null), and the first match in list order is returned.
     */
    public static LaunchConfig findItem(List<LaunchConfig> configItems, String identifier) {
        for (LaunchConfig entry : configItems) {
            if (java.util.Objects.equals(identifier, entry.iconUrl)) {
                return entry;
            }
            if (java.util.Objects.equals(identifier, entry.detail)) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Returns the first item in list order whose tracker or module name equals the identifier. A
     * null identifier throws, because equals is called on it.
     */
    public static DirectoryItem findModuleByKey(List<DirectoryItem> itemList, String identifier) {
        for (DirectoryItem item : itemList) {
            if (identifier.equals(item.getTracker())) {
                return item;
            }
            if (identifier.equals(item.getModuleName())) {
                return item;
            }
        }
        return null;
    }

    /**
     * Searches the cached list, loading it first if needed.
     */
    public static DirectoryItem findDirectoryModule(String moduleKey) {
        List<DirectoryItem> modules = getDirectoryModules();
        return findModuleByKey(modules, moduleKey);
    }


    /**
     * Builds the config defaults: the Notification entry comes first at position 0, then one entry
     * per record, then the per-kind passes fill in icons, trackers and keys. Built-in modules are
     * recognised by the record's "type"; the news, videos, emergency numbers and chat modules are
     * recognised by its "moduleKey". loadDefaultItems turns the result into the stored form.
     */
    public static List<DirectoryItem> buildDirectoryModules() {
        List<DirectoryItem> directoryList = new ArrayList<DirectoryItem>();
        Context ctx = AppContext.context;
        // Records without a category get this localized name.
        String defaultCategory = ctx.getString(R.string.cat_other);
        PlistDict modules = (ModuleConfig.moduleSettings == null) ? null : ModuleConfig.moduleSettings.getResource();
        if (modules == null) {
            return directoryList;
        }
        // Added before the records so it sits first in the list. It is added only when email is
        // configured or theme settings exist.
        addNotificationModule(ctx, directoryList);
        PlistDict[] moduleRecords = loadModuleRecords();
        // Record index i gives position i + 1, which leaves position 0 to the Notification entry.
        for (int i = 0; i < moduleRecords.length; i++) {
            PlistDict record = moduleRecords[i];
            String moduleLabel = record.getString("moduleKey");
            String iconClass = record.getString("type");

            // A matching record takes the module class's name as its label and the class's root
            // view name. Later lookups use the label and the passes use the root view name, so
            // both must agree with those classes.
            if ("DatatelDirectoryRootVC".equals(iconClass)) {
                moduleLabel = DirectoryModule.moduleName;
                iconClass = DirectoryModule.rootVcName;
            } else if ("InfoRootVC".equals(iconClass)) {
                moduleLabel = InfoModule.moduleName;
                iconClass = InfoModule.rootVcName;
            } else if ("MapsRootVC".equals(iconClass)) {
                moduleLabel = MapsModule.moduleName;
                iconClass = MapsModule.rootVcName;
            } else if ("CoursesRootVC".equals(iconClass)) {
                moduleLabel = CoursesModule.moduleName;
                iconClass = CoursesModule.rootVcName;
            } else if ("EventsRootVC".equals(iconClass)) {
                moduleLabel = EventsModule.moduleName;
                iconClass = EventsModule.rootVcName;
            } else if ("AdmissionsRootVC".equals(iconClass)) {
                moduleLabel = AdmissionsModule.moduleName;
                iconClass = AdmissionsModule.rootVcName;
            } else if ("SportsNewsModule".equals(moduleLabel)) {
                moduleLabel = SportsNewsModule.moduleName;
                iconClass = SportsNewsModule.rootVcName;
            } else if ("VideosNewsModule".equals(moduleLabel)) {
                moduleLabel = VideosNewsModule.moduleName;
                iconClass = VideosNewsModule.rootVcName;
            } else if ("EmergencyNumbersModule".equals(moduleLabel)) {
                moduleLabel = ImportantNumbersModule.moduleName;
                iconClass = ImportantNumbersModule.rootVcName;
            } else if ("ChatModule".equals(moduleLabel)) {
                // Chat settings are applied while building. If ChatHelper still reports chat as
                // not initialized afterwards, the record is left off the home screen.
                ChatHelper.getInstance().applySettings(ctx.getApplicationContext());
                if (!ChatHelper.isSendBirdInitialized()) {
                    continue;
                }
                moduleLabel = ChatModule.moduleName;
                iconClass = ChatModule.rootVcName;
            }

            // Any record whose module type has no entry in the module configuration is skipped,
            // and so never appears on the home screen. A native module's entry is not in the
            // config but in res/raw/sdk.json (ModuleConfig.frameEntries): it gets an empty one.
            PlistDict moduleSpec = ModuleConfig.findModuleByType(moduleLabel);
            if (moduleSpec == null && "NativeRootVC".equals(iconClass)) {
                moduleSpec = ModuleConfig.toPlistDictionary(new JsonObject());
            }
            if (moduleSpec == null) {
                continue;
            }
            // When a WebSpec dictionary is present, its url, imageurl and mobileready values are
            // used instead of the module's own. It is also the only source of openInNativeBrowser
            // and the HTTP method.
            String actionUrl = moduleSpec.getString("url");
            PlistDict webDescriptor = moduleSpec.getDict("WebSpec");
            String webMethod = null;

            if (webDescriptor != null) {
                actionUrl = webDescriptor.getString("url");
                webMethod = webDescriptor.getString("method");
            }

            String imageThumb = moduleSpec.getString("imageurl");
            if (webDescriptor != null) {
                imageThumb = webDescriptor.getString("imageurl");
            }

            String mobileReady = moduleSpec.getString("mobileready");
            if (webDescriptor != null) {
                mobileReady = webDescriptor.getString("mobileready");
            }

            // Without a WebSpec, the native browser flag stays "false".
            String externalBrowser = "false";
            if (webDescriptor != null) {
                externalBrowser = webDescriptor.getString("openInNativeBrowser");
            }

            String categoryName = record.getString("category");
            if (TextUtils.isEmpty(categoryName)) {
                categoryName = defaultCategory;
            }

            // Starts with no JsonRecord and is filled field by field. "key" and "moduleName" both
            // hold the label until a later pass sets "key" to the tracker.
            DirectoryItem directoryEntry = new DirectoryItem((JsonRecord) null);
            directoryEntry.setPosition(i + 1);
            directoryEntry.setString("title", record.getString("title"));
            directoryEntry.setString("key", moduleLabel);
            directoryEntry.setString("isVisible", "true");
            directoryEntry.setString("isMobReadyStateEnabled", mobileReady);
            directoryEntry.setString("isImageDownloaded", "false");
            directoryEntry.setString("category", categoryName);
            directoryEntry.setString("url", actionUrl);
            directoryEntry.setString("private", record.getString("private"));
            directoryEntry.setString("moduleName", moduleLabel);
            // Holds the root view name; every apply pass below selects entries by this value.
            directoryEntry.setString("moduleKey", iconClass);
            directoryEntry.setString("showBadge", "false");
            directoryEntry.setString("BadgeKey", moduleLabel);
            directoryEntry.setString("imageUrl", imageThumb);
            directoryEntry.setString("useNativeBrowser", externalBrowser);
            directoryEntry.setString("isHomeScreen", record.getString("homeScreen"));
            directoryEntry.setString("useChromeTab", "false");
            directoryEntry.setString("webMethod", webMethod);
            directoryList.add(directoryEntry);
        }
        // The web, RSS, app and orientation passes handle every numbered entry of their kind, and
        // the native pass does the same for native entries. These passes and the bursar pass can
        // remove entries. The other passes stop at their first match, so only one entry of each of
        // those kinds is decorated. Each pass that finds a home-screen entry overwrites the config
        // home module, so when several entries are flagged the one handled last in this order
        // wins.
        applyWebModules(ctx, directoryList);
        applyRssModules(ctx, directoryList);
        applyAppModules(ctx, directoryList);
        applyOrientationModule(ctx, directoryList);
        applyBursarModule(ctx, directoryList);
        applyDirectoryModule(ctx, directoryList);
        applySportsModule(ctx, directoryList);
        applyVideosModule(ctx, directoryList);
        applyImagesModule(ctx, directoryList);
        applyFeedbackModule(ctx, directoryList);
        applyRateAppModule(ctx, directoryList);
        applyCoursesModule(ctx, directoryList);
        applyNewsModule(ctx, directoryList);
        applyImportantNumbersModule(ctx, directoryList);
        applyMapsModule(ctx, directoryList);
        applyEventsModule(ctx, directoryList);
        applyAdmissionsModule(ctx, directoryList);
        applyDiningModule(ctx, directoryList);
        applyEnrollmentModule(ctx, directoryList);
        applyDashboardModule(ctx, directoryList);
        applyInfoModule(ctx, directoryList);
        applyNativeModules(ctx, directoryList);
        applyChatModule(ctx, directoryList);

        return directoryList;
    }
    private static void applyMapsModule(Context ctx, List<DirectoryItem> directoryList)
    {
        for (DirectoryItem item : directoryList)
        {
            if (MapsModule.rootVcName.equals(item.getModuleKey()))
            {
                // The drawable resource id is stored as decimal text.
                item.setString("drawableId", String.format("%d", R.drawable.icon_maps));
                item.setString("tracker", Analytics.TRACKER_MAPS);
                // The key is replaced by the tracker, so findItem and findModuleByKey later match
                // stored entries by this value.
                item.setString("key", item.getTracker());

                // Records this entry as the config's home module; a later pass may overwrite it.
                if (item.isHomeScreen())
                    saveDefaultPlistHome(item.getTracker());

                break;
            }
        }
    }
    private static void applyEventsModule(Context ctx, List<DirectoryItem> directoryList)
    {
        for (DirectoryItem item : directoryList)
        {
            if (EventsModule.rootVcName.equals(item.getModuleKey()))
            {
                item.setString("drawableId", String.format("%d", R.drawable.icon_events));
                item.setString("tracker", Analytics.TRACKER_EVENTS);
                item.setString("key", item.getTracker());

                if (item.isHomeScreen())
                    saveDefaultPlistHome(item.getTracker());

                break;
            }
        }
    }
    private static void applyAdmissionsModule(Context ctx, List<DirectoryItem> directoryList)
    {
        for (DirectoryItem item : directoryList)
        {
            if (AdmissionsModule.rootVcName.equals(item.getModuleKey()))
            {
                item.setString("drawableId", String.format("%d", R.drawable.icon_admissions));
                item.setString("tracker", Analytics.TRACKER_ADMISSIONS);
                item.setString("key", item.getTracker());

                if (item.isHomeScreen())
                    saveDefaultPlistHome(item.getTracker());

                break;
            }
        }
    }

    private static void applyDiningModule(Context ctx, List<DirectoryItem> directoryList)
    {
        for (DirectoryItem item : directoryList)
        {
            if ("DiningHallRootVC".equals(item.getModuleKey()))
            {
                item.setString("drawableId", String.format("%d", R.drawable.icon_dining));
                item.setString("tracker", Analytics.TRACKER_DINING);
                item.setString("key", item.getTracker());

                if (item.isHomeScreen())
                    saveDefaultPlistHome(item.getTracker());

                break;
            }
        }
    }
    private static void applyEnrollmentModule(Context ctx, List<DirectoryItem> directoryList)
    {
        for (DirectoryItem item : directoryList)
        {
            if ("EnrollmentRootVC".equals(item.getModuleKey()))
            {
                item.setString("drawableId", String.format("%d", R.drawable.icon_enrollment));
                // Unlike most passes, the tracker here is a literal, so the stored key is this
                // exact text.
                item.setString("tracker", "Course Registration");
                item.setString("key", item.getTracker());

                if (item.isHomeScreen())
                    saveDefaultPlistHome(item.getTracker());

                break;
            }
        }
    }

    private static void applyInfoModule(Context ctx, List<DirectoryItem> directoryList)
    {
        for (DirectoryItem item : directoryList)
        {
            if ("InfoRootVC".equals(item.getModuleKey()))
            {
                item.setString("drawableId", String.format("%d", R.drawable.info));
                item.setString("tracker", Analytics.TRACKER_INFO);
                // Info is always filed under "Help", which getCategories keeps near the end, and
                // its title becomes the localized about string.
                item.setString("category", "Help");
                item.setString("title", ctx.getString(R.string.about));
                item.setString("key", item.getTracker());

                if (item.isHomeScreen())
                    saveDefaultPlistHome(item.getTracker());

                break;
            }
        }
    }

    private static void applyChatModule(Context ctx, List<DirectoryItem> directoryList)
    {
        for (DirectoryItem item : directoryList)
        {
            if (ChatModule.rootVcName.equals(item.getModuleKey()))
            {
                item.setString("drawableId", String.format("%d", R.drawable.icon_chat));
                // Overrides the "false" badge setting given to every entry when it was built.
                item.setString("showBadge", "true");
                item.setString("tracker", "ChatModule");
                item.setString("key", item.getTracker());

                if (item.isHomeScreen())
                    saveDefaultPlistHome(item.getTracker());

                break;
            }
        }
    }
    private static void applyNativeModules(Context ctx, List<DirectoryItem> directoryList)
    {
        Iterator<DirectoryItem> iter = directoryList.listIterator();
        while (iter.hasNext())
        {
            DirectoryItem item = iter.next();
            if ("NativeRootVC".equals(item.getModuleKey()))
            {
                // The instance number is the digits of the module name, so "NativeModule3" gives
                // 3. A name without digits gives 0, and the entry is removed.
                int nativeModuleIndex = com.renrilor.south.florida.mobile.campuslife.Util.parseIntOr(item.getModuleName().replaceAll("[^0-9]", ""), 0);

                if (nativeModuleIndex == 0)
                {
                    iter.remove();
                    continue;
                }

                // getIdentifier returns 0 when no drawable named icon_native plus the number
                // exists, so such an entry stores "0".
                item.setString("drawableId", String.format("%d", ctx.getResources().getIdentifier("icon_native" + nativeModuleIndex, "drawable", ctx.getPackageName())));
                // The tracker and url both become NativeModuleConfig.moduleName followed by the
                // number, and the key follows the tracker.
                item.setString("tracker", NativeModuleConfig.moduleName + nativeModuleIndex);
                item.setString("url", NativeModuleConfig.moduleName + nativeModuleIndex);
                item.setString("key", item.getTracker());

                if (item.isHomeScreen())
                    saveDefaultPlistHome(item.getTracker());
            }
        }
    }

    private static void applyRssModules(Context ctx, List<DirectoryItem> directoryList)
    {
        Iterator<DirectoryItem> iter = directoryList.listIterator();
        while (iter.hasNext())
        {
            DirectoryItem item = iter.next();
            if ("RSSFeedRootVC".equals(item.getModuleKey()))
            {
                // Same digit rule as the native pass. The URL becomes
                // RssFeedModuleConfig.moduleName plus the number, and the tracker becomes
                // TRACKER_RSS_FEED plus the number.
                int rssModuleIndex = com.renrilor.south.florida.mobile.campuslife.Util.parseIntOr(item.getModuleName().replaceAll("[^0-9]", ""), 0);

                if (rssModuleIndex == 0)
                {
                    iter.remove();
                    continue;
                }

                item.setString("drawableId", String.format("%d", ctx.getResources().getIdentifier("icon_rss_feed" + rssModuleIndex, "drawable", ctx.getPackageName())));
                item.setString("tracker", Analytics.TRACKER_RSS_FEED + rssModuleIndex);
                item.setString("url", RssFeedModuleConfig.moduleName + rssModuleIndex);
                item.setString("key", item.getTracker());

                if (item.isHomeScreen())
                    saveDefaultPlistHome(item.getTracker());
            }
        }
    }

    private static void applyWebModules(Context ctx, List<DirectoryItem> directoryList)
    {
        // Read once for all web entries.
        boolean useTabs = Util.shouldUseCustomTabs(ctx);
        Iterator<DirectoryItem> iter = directoryList.listIterator();
        while (iter.hasNext())
        {
            DirectoryItem item = iter.next();
            if ("WebRootVC".equals(item.getModuleKey()))
            {
                int webModuleIndex = com.renrilor.south.florida.mobile.campuslife.Util.parseIntOr(item.getModuleName().replaceAll("[^0-9]", ""), 0);

                if (webModuleIndex == 0)
                {
                    iter.remove();
                    continue;
                }

                String url = item.getUrl();
                if (url == null)
                    url = "";

                // Indexes above 100, except 103 and 110, get the module name appended as a query
                // parameter, joined with "?" or "&" depending on whether the URL already has a
                // query. Example: URL "portal" with module name "WebModule105" becomes
                // "portal?moduleKey=WebModule105". assignActivityClass marks these same indexes
                // hidden.
                if (webModuleIndex > 100 && webModuleIndex != 110 && webModuleIndex != 103)
                    item.setString("url", url + (url.contains("?") ? "&" : "?") + "moduleKey=" + item.getModuleName());

                // Only indexes below 100 can get the tab flag, so index 100 gets neither the
                // parameter nor the flag.
                if (webModuleIndex < 100 && !item.isHomeScreen() && useTabs)
                    item.setString("useChromeTabs", "true");

                // Of the web modules, only 106 and 107 show a badge.
                if (webModuleIndex == 106 || webModuleIndex == 107)
                    item.setString("showBadge", "true");

                // Indexes 101 to 111 get fixed tracker names; any other index gets "Web Module"
                // plus the number.
                item.setString("tracker", titleForWebModule(webModuleIndex));
                item.setString("drawableId", String.format("%d", ctx.getResources().getIdentifier("icon_web" + webModuleIndex, "drawable", ctx.getPackageName())));
                item.setString("key", item.getTracker());

                if (item.isHomeScreen())
                    saveDefaultPlistHome(item.getTracker());
            }
        }
    }

    private static void applyOrientationModule(Context ctx, List<DirectoryItem> directoryList)
    {
        Iterator<DirectoryItem> iter = directoryList.listIterator();
        while (iter.hasNext())
        {
            DirectoryItem item = iter.next();
            if ("OrientationRootVC".equals(item.getModuleKey()))
            {
                int orientationModuleIndex = com.renrilor.south.florida.mobile.campuslife.Util.parseIntOr(item.getModuleName().replaceAll("[^0-9]", ""), 0);

                if (orientationModuleIndex == 0)
                {
                    iter.remove();
                    continue;
                }

                String url = item.getUrl();
                if (url == null)
                    url = "";

                // Unlike web modules, every orientation entry gets the moduleKey parameter,
                // whatever its number.
                item.setString("url", url + (url.contains("?") ? "&" : "?") + "moduleKey=" + item.getModuleName());
                item.setString("drawableId", String.format("%d", ctx.getResources().getIdentifier("icon_orientation" + orientationModuleIndex, "drawable", ctx.getPackageName())));
                // The tracker, and therefore the key, is "Orientation" plus the number, e.g.
                // "Orientation 2".
                item.setString("tracker", "Orientation " + orientationModuleIndex);
                item.setString("key", item.getTracker());

                if (item.isHomeScreen())
                    saveDefaultPlistHome(item.getTracker());
            }
        }
    }

    private static void applyAppModules(Context ctx, List<DirectoryItem> directoryList)
    {
        Iterator<DirectoryItem> iter = directoryList.listIterator();
        while (iter.hasNext())
        {
            DirectoryItem item = iter.next();
            if ("AppRootVC".equals(item.getModuleKey()))
            {
                // The lookup uses the key set while building, which is still the module label at
                // this point. An entry is removed when its config entry, its number or its
                // googlePlay dictionary is missing.
                PlistDict details = ModuleConfig.findModuleByType(item.getKey());
                if (details == null)
                {
                    iter.remove();
                    continue;
                }
                int appModuleIndex = com.renrilor.south.florida.mobile.campuslife.Util.parseIntOr(item.getModuleName().replaceAll("[^0-9]", ""), 0);

                if (appModuleIndex == 0)
                {
                    iter.remove();
                    continue;
                }
                PlistDict googlePlay = details.getDict("googlePlay");

                if (googlePlay == null)
                {
                    iter.remove();
                    continue;
                }

                // The store link in googlePlay.appUrl becomes the entry's URL, or "" when it is
                // absent.
                String url = googlePlay.getString("appUrl");
                if (url == null)
                    url = "";

                item.setString("url", url);
                item.setString("drawableId", String.format("%d", ctx.getResources().getIdentifier("icon_app" + appModuleIndex, "drawable", ctx.getPackageName())));
                item.setString("tracker", "App Module " + appModuleIndex);
                item.setString("key", item.getTracker());

                if (item.isHomeScreen())
                    saveDefaultPlistHome(item.getTracker());
            }
        }
    }
    /**
     * Example: 42 gives "Web Module 42" and 110 gives "D2L".
     */
    private static String titleForWebModule(int index)
    {
        switch (index)
        {
            case 101 :
                return "Facebook";
            case 102 :
                return "Twitter";
            case 103 :
                return "Library";
            case 104 :
                return "Bus Schedule";
            case 105 :
                return Analytics.TRACKER_WEB_105;
            case 106 :
                return Analytics.TRACKER_WEB_106;
            case 107 :
                return Analytics.TRACKER_WEB_107;
            case 108 :
                return Analytics.TRACKER_WEB_108;
            case 109 :
                return "Admittedly";
            case 110 :
                return "D2L";
            case 111 :
                return "Campus Job";
        }

        return "Web Module " + index;
    }
    /**
     * Returns each distinct non-blank category in first-seen record order, including "Dashboard"
     * from the wrapped record and the categories of positioned news items. The list is empty when
     * there are no module settings.
     */
    public static List<String> loadCategories()
    {
        List<String> ordered = new ArrayList<String>();
        PlistDict moduleConfig = (ModuleConfig.moduleSettings == null) ? null : ModuleConfig.moduleSettings.getResource();
        if (moduleConfig == null)
            return ordered;
        PlistDict[] items = loadModuleRecords();
        for (int i = 0; i < items.length; i++)
        {
            String category = items[i].getString("category");
            if (!CommonUtils.isBlank(category) && !ordered.contains(category))
            {
                ordered.add(category);
            }
        }
        return ordered;
    }

    /**
     * Its privacy follows the theme's "private" value, or "false" when there is no theme. It is
     * never the home screen.
     */
    private static void addNotificationModule(Context ctx, List<DirectoryItem> directoryList) {
        EmailConfig emailConfig = new EmailConfig();
        PlistDict themeRoot = (ModuleConfig.themeSettings == null) ? null : ModuleConfig.themeSettings.getResource();
        if (!emailConfig.isConfigured() && themeRoot == null)
            return;
        String title = ctx.getString(R.string.notifications);
        DirectoryItem item = new DirectoryItem((JsonRecord) null);
        item.setPosition(0);
        item.setString("title", title);
        item.setString("isVisible", "true");
        item.setString("isMobReadyStateEnabled", "false");
        item.setString("isImageDownloaded", "false");
        item.setString("category", "Notification");
        item.setString("private", themeRoot == null ? "false" : themeRoot.getString("private"));
        item.setString("moduleName", NotificationsModule.moduleName);
        item.setString("moduleKey", NotificationsModule.rootVcName);
        item.setString("drawableId", String.format("%d", R.drawable.icon_notifications));
        item.setString("showBadge", "true");
        item.setString("useNativeBrowser", "false");
        item.setString("isHomeScreen", "false");
        item.setString("useChromeTab", "false");
        item.setString("tracker", Analytics.TRACKER_NOTIFICATIONS);
        // The key is the tracker, as for every entry the passes produce.
        item.setString("key", item.getTracker());
        directoryList.add(item);
    }
    private static void applyNewsModule(Context ctx, List<DirectoryItem> directoryList)
    {
        for (DirectoryItem item : directoryList)
        {
            if ("NewsRootVC".equals(item.getModuleKey()))
            {
                item.setString("drawableId", String.format("%d", R.drawable.icon_news));
                item.setString("tracker", Analytics.TRACKER_NEWS);
                item.setString("key", item.getTracker());

                if (item.isHomeScreen())
                    saveDefaultPlistHome(item.getTracker());

                break;
            }
        }
    }
    private static void applyImportantNumbersModule(Context ctx, List<DirectoryItem> directoryList)
    {
        for (DirectoryItem item : directoryList)
        {
            if ("ImportantNumbersRootVC".equals(item.getModuleKey()))
            {
                item.setString("drawableId", String.format("%d", R.drawable.icon_importantnumbers));
                item.setString("tracker", Analytics.TRACKER_IMPORTANT_NUMBERS);
                item.setString("key", item.getTracker());

                if (item.isHomeScreen())
                    saveDefaultPlistHome(item.getTracker());

                break;
            }
        }
    }

    private static void applyCoursesModule(Context ctx, List<DirectoryItem> directoryList)
    {
        for (DirectoryItem item : directoryList)
        {
            if ("CoursesRootVC".equals(item.getModuleKey()))
            {
                item.setString("drawableId", String.format("%d", R.drawable.icon_courses));
                item.setString("showBadge", "true");
                item.setString("tracker", Analytics.TRACKER_COURSES);
                item.setString("key", item.getTracker());

                if (item.isHomeScreen())
                    saveDefaultPlistHome(item.getTracker());

                break;
            }
        }
    }

    private static void applyImagesModule(Context ctx, List<DirectoryItem> directoryList)
    {
        for (DirectoryItem item : directoryList)
        {
            if ("ImagesGalleryRootVC".equals(item.getModuleKey()))
            {
                item.setString("drawableId", String.format("%d", R.drawable.icon_images));
                item.setString("tracker", Analytics.TRACKER_IMAGES);
                item.setString("key", item.getTracker());

                if (item.isHomeScreen())
                    saveDefaultPlistHome(item.getTracker());

                break;
            }
        }
    }

    private static void applyFeedbackModule(Context ctx, List<DirectoryItem> directoryList)
    {
        for (DirectoryItem item : directoryList)
        {
            if ("FeedbackRootVC".equals(item.getModuleKey()))
            {
                item.setString("drawableId", String.format("%d", R.drawable.icon_feedback));
                item.setString("tracker", Analytics.TRACK_FEEDBACK);
                item.setString("key", item.getTracker());

                if (item.isHomeScreen())
                    saveDefaultPlistHome(item.getTracker());

                break;
            }
        }
    }

    private static void applyRateAppModule(Context ctx, List<DirectoryItem> directoryList)
    {
        for (DirectoryItem item : directoryList)
        {
            if (RateAppModule.rootVcName.equals(item.getModuleKey()))
            {
                item.setString("drawableId", String.format("%d", R.drawable.icon));
                item.setString("tracker", "RateApp");
                item.setString("key", item.getTracker());

                if (item.isHomeScreen())
                    saveDefaultPlistHome(item.getTracker());

                break;
            }
        }
    }

    private static void applyVideosModule(Context ctx, List<DirectoryItem> directoryList)
    {
        for (DirectoryItem item : directoryList)
        {
            if (VideosNewsModule.rootVcName.equals(item.getModuleKey()))
            {
                item.setString("drawableId", String.format("%d", R.drawable.icon_videos));
                item.setString("tracker", Analytics.TRACKER_VIDEOS);
                item.setString("key", item.getTracker());

                if (item.isHomeScreen())
                    saveDefaultPlistHome(item.getTracker());

                break;
            }
        }
    }

    private static void applySportsModule(Context ctx, List<DirectoryItem> directoryList)
    {
        for (DirectoryItem item : directoryList)
        {
            if (SportsNewsModule.rootVcName.equals(item.getModuleKey()))
            {
                item.setString("drawableId", String.format("%d", R.drawable.icon_sports));
                item.setString("tracker", Analytics.TRACKER_SPORTS);
                item.setString("key", item.getTracker());

                if (item.isHomeScreen())
                    saveDefaultPlistHome(item.getTracker());

                break;
            }
        }
    }

    private static void applyDirectoryModule(Context ctx, List<DirectoryItem> directoryList)
    {
        for (DirectoryItem item : directoryList)
        {
            if ("DirectoryRootVC".equals(item.getModuleKey()))
            {
                item.setString("drawableId", String.format("%d", R.drawable.icon_directory));
                item.setString("tracker", Analytics.TRACKER_DIRECTORY);
                item.setString("key", item.getTracker());

                if (item.isHomeScreen())
                    saveDefaultPlistHome(item.getTracker());

                break;
            }
        }
    }

    private static void applyDashboardModule(Context ctx, List<DirectoryItem> directoryList)
    {
        for (DirectoryItem item : directoryList)
        {
            if ("DashboardRootVC".equals(item.getModuleKey()))
            {
                item.setString("drawableId", String.format("%d", R.drawable.icon_dashboard));
                item.setString("showBadge", "true");
                item.setString("tracker", "Dashboard");
                if (TextUtils.isEmpty(item.getCategory()))
                    item.setString("category", "Notification");
                item.setString("key", item.getTracker());

                if (item.isHomeScreen())
                    saveDefaultPlistHome(item.getTracker());

                break;
            }
        }
    }

    /**
     * Turns the config's bursar URL into one that carries the payment and support-contact details
     * as query parameters.
     */
    private static void applyBursarModule(Context ctx, List<DirectoryItem> directoryList)
    {
        Iterator<DirectoryItem> iter = directoryList.listIterator();
        while (iter.hasNext())
        {
            DirectoryItem item = iter.next();
            if ("BursarRootVC".equals(item.getModuleKey()))
            {
                // An entry whose key has no config entry is removed.
                PlistDict details = ModuleConfig.findModuleByType(item.getKey());
                if (details == null)
                {
                    iter.remove();
                    continue;
                }

                String bursarUrl = details.getString("bursarUrl");
                if (bursarUrl == null)
                    bursarUrl = "";

                String paymentUrl = details.getString("paymentUrl");
                // Each non-empty value is percent-encoded and appended, with "?" for the first
                // parameter and "&" after. Example: an empty bursar URL with a payment URL and an
                // email gives "?pay=<encoded>&email=<encoded>".
                if (!TextUtils.isEmpty(paymentUrl))
                    bursarUrl = bursarUrl + (bursarUrl.contains("?") ? "&" : "?") + "pay=" + CommonUtils.percentEncode(paymentUrl);

                PlistDict contact = details.getDict("contactFinalSupport");

                if (contact != null)
                {
                    String supportEmail = contact.getString("email");
                    if (!TextUtils.isEmpty(supportEmail))
                        bursarUrl = bursarUrl + (bursarUrl.contains("?") ? "&" : "?") + "email=" + CommonUtils.percentEncode(supportEmail);

                    String emailSubject = contact.getString("subject");
                    if (!TextUtils.isEmpty(emailSubject))
                        bursarUrl = bursarUrl + (bursarUrl.contains("?") ? "&" : "?") + "subject=" + CommonUtils.percentEncode(emailSubject);
                }

                item.setString("drawableId", String.format("%d", R.drawable.icon_bursar));
                // The displayPaymentOption text is copied as it is.
                item.setString("optionBoolean", details.getString("displayPaymentOption"));
                item.setString("url", bursarUrl);
                item.setString("tracker", Analytics.TRACKER_BURSAR);
                item.setString("key", item.getTracker());

                if (item.isHomeScreen())
                    saveDefaultPlistHome(item.getTracker());

                // Only the first bursar entry is handled.
                break;
            }
        }
    }

    /**
     * Overwritten by each pass that finds a home-screen entry.
     */
    private static void saveDefaultPlistHome(String moduleKey)
    {
        PropertyStore.getInstance().setProperty(CommonUtil.appendConfigName("com.dub.app.vanilla.default_home_module_by_plist"), moduleKey);
    }

    /**
     * Null removes the property instead of storing an empty value. Other bytes are Base64-encoded
     * with DEFAULT flags, which loadBytesPref decodes the same way.
     */
    private static void saveBytesPref(String key, byte[] request)
    {
        if (request == null)
            PropertyStore.getInstance().removeProperty(key);
        else
        {
            String base64Buffer = Base64.encodeToString(request, Base64.DEFAULT);
            PropertyStore.getInstance().setProperty(key, base64Buffer);
        }
    }

    /**
     * Returns null when the key is absent.
     */
    private static byte[] loadBytesPref(String key)
    {
        String response = PropertyStore.getInstance().getProperty(key);
        if (response == null)
            return null;
        return Base64.decode(response, Base64.DEFAULT);
    }

    /**
     * Called only from getCategories after Notification is at index 0, so Dashboard lands right
     * after it. If removing Dashboard leaves only Notification, index 1 is out of range and
     * Dashboard is appended, which is the same place.
     */
    private static void ensureDashboardCategoryFirst()
    {
        if (categoryOrder.contains("Dashboard"))
        {
            categoryOrder.remove("Dashboard");
            setCategoryPosition(1, "Dashboard");
        }
    }

    /**
     * The local list shadows the cachedModules field but is a separate list. Activity classes are
     * assigned before it is returned.
     */
    private static List<LaunchConfig> loadDefaultItems() {
        List<LaunchConfig> cachedModules = new ArrayList<LaunchConfig>();
        List<DirectoryItem> builtModules = buildDirectoryModules();

        for (DirectoryItem builtModule : builtModules) {
            LaunchConfig configEntry = new LaunchConfig(builtModule);
            cachedModules.add(configEntry);
        }
        applyContextToItems(cachedModules);
        return cachedModules;
    }

    /**
     * Reads the custom-tabs setting once and assigns every entry's activity.
     */
    private static void applyContextToItems(List<LaunchConfig> itemList) {
        Context ctx = AppContext.context;
        boolean swapTabs = Util.shouldUseCustomTabs(ctx);
        for (LaunchConfig item : itemList) {
            assignActivityClass(ctx, item, swapTabs);
        }
    }
    /**
     * Selects on the entry's summary; an unknown summary returns with target unchanged. Bursar,
     * orientation and web entries also set hidden and return early. AppRootVC entries get a null
     * target.
     */
    private static void assignActivityClass(Context ctx, LaunchConfig item, boolean swapTabs) {
        if (item == null)
            return;
        Class<? extends Activity> activityClass;
        if (NotificationsModule.rootVcName.equals(item.summary)) {
            activityClass = NotificationsScreen.class;
        } else if ("InfoRootVC".equals(item.summary)) {
            activityClass = InfoScreen.class;
        } else if ("DashboardRootVC".equals(item.summary)) {
            activityClass = DashboardScreen.class;
        } else if ("EnrollmentRootVC".equals(item.summary)) {
            activityClass = EnrollmentScreen.class;
        } else if ("DiningHallRootVC".equals(item.summary)) {
            activityClass = DiningHallScreen.class;
        } else if (AdmissionsModule.rootVcName.equals(item.summary)) {
            activityClass = AdmissionsScreen.class;
        } else if (EventsModule.rootVcName.equals(item.summary)) {
            // Tablets get the tablet events screen.
            activityClass = (TabletHelper.isTablet(ctx)) ? TabletEventsActivity.class : EventsActivity.class;
        } else if (MapsModule.rootVcName.equals(item.summary)) {
            String mapMode = ctx.getString(R.string.USE_CUSTOM_MAPS_MODULE);
            // The custom maps screen is used only when the USE_CUSTOM_MAPS_MODULE string equals
            // "CM_MAPS_ENABLE", ignoring case.
            activityClass = (CommonUtils.isBlank(mapMode) == false && mapMode.equalsIgnoreCase("CM_MAPS_ENABLE")) ? CustomScreen.class : MapsScreen.class;
        } else if ("ImportantNumbersRootVC".equals(item.summary)) {
            activityClass = ImportantNosScreen.class;
        } else if ("NewsRootVC".equals(item.summary)) {
            activityClass = NewsScreen.class;
        } else if ("CoursesRootVC".equals(item.summary)) {
            activityClass = CoursesScreen.class;
        } else if ("ImagesGalleryRootVC".equals(item.summary)) {
            activityClass = ImagesScreen.class;
        } else if (VideosNewsModule.rootVcName.equals(item.summary)) {
            activityClass = VideosNewsScreen.class;
        } else if (SportsNewsModule.rootVcName.equals(item.summary)) {
            activityClass = SportsNewsScreen.class;
        } else if ("DirectoryRootVC".equals(item.summary)) {
            activityClass = DirectoryScreen.class;
        } else if ("BursarRootVC".equals(item.summary)) {
            item.target = BursalScreen.class;
            item.hidden = true;
            return;
        } else if ("AppRootVC".equals(item.summary)) {
            activityClass = null;
        } else if ("OrientationRootVC".equals(item.summary)) {
            item.target = WebScreenNew.class;
            item.hidden = true;
            return;
        } else if ("RSSFeedRootVC".equals(item.summary)) {
            activityClass = RssFeedScreen.class;
        } else if ("WebRootVC".equals(item.summary)) {
            // The index is the digits of detail, which must be non-null here; a detail without
            // digits gives 0.
            int moduleIdx = Util.parseIntOr(item.detail.replaceAll("[^0-9]", ""), 0);
            // Example: index 5, not visible and custom tabs on gives WebCustomTabsActivity; index
            // 110 gives D2LWebScreen; index 105 gives WebScreen and is hidden.
            item.target = (moduleIdx < 100 && (!item.visible) && swapTabs) ? WebCustomTabsActivity.class : ((moduleIdx == 110) ? D2LWebScreen.class : WebScreen.class);
            item.hidden = (moduleIdx > 100 && moduleIdx != 103 && moduleIdx != 110);
            return;
        } else if ("ChatRootVC".equals(item.summary)) {
            activityClass = DubChannelActivity.class;
        } else if ("NativeRootVC".equals(item.summary)) {
            // Can be null when no native entry matches or the class cannot be loaded.
            activityClass = resolveNativeClass(item);
        } else {
            return;
        }
        item.target = activityClass;
    }

    /**
     * Finds the first frameEntries item whose module name equals detail, ignoring case, and loads
     * the class named by its label, a dot and its push URL. A load failure is logged and gives
     * null; a blank detail gives null without searching.
     */
    private static Class<? extends Activity> resolveNativeClass(LaunchConfig item) {
        Class<? extends Activity> activityClass = null;
        if (!CommonUtils.isBlank(item.detail)) {
            for (NativeModuleConfig nativeModule : ModuleConfig.frameEntries) {
                if (item.detail.equalsIgnoreCase(nativeModule.getModuleName())) {
                    String className = nativeModule.getLabel() + "." + nativeModule.getPushUrl();

                    try {
                        activityClass = (Class<? extends Activity>) Class.forName(className);
                    } catch (Exception err) {
                        String errMsg = Util.exceptionMessage(err);
                        Log.e("CampusModules", "ModuleUtils.getNativeClass error, ModuleKey:" + item.detail + ", className:" + className + ", exception:" + errMsg);
                    }
                    break;
                }
            }
        }
        return activityClass;
    }

    /**
     * Flags are stored as a serialized Boolean under a config-specific key.
     */
    private static void markDefaultChanged() {
        saveBytesPref(CommonUtil.appendConfigName("com.dublabs.modules.custom.default.changed"), Util.serialize(Boolean.TRUE));
    }

    /**
     * True only when the stored value deserializes to TRUE; an absent value or FALSE gives false.
     */
    private static boolean isDefaultChanged() {
        Boolean flag = (Boolean) Util.deserialize(loadBytesPref(CommonUtil.appendConfigName("com.dublabs.modules.custom.default.changed")));
        return (flag != null && flag == true);
    }

    private static void markCustomReordered() {
        saveBytesPref(CommonUtil.appendConfigName("com.dublabs.modules.custom.reordered"), Util.serialize(Boolean.TRUE));
    }

    private static boolean isCustomReordered() {
        Boolean flag = (Boolean) Util.deserialize(loadBytesPref(CommonUtil.appendConfigName("com.dublabs.modules.custom.reordered")));
        return (flag != null && flag == true);
    }
    private static void clearReorderedPref() {
        saveBytesPref(CommonUtil.appendConfigName("com.dublabs.modules.custom.reordered"), null);
    }

    /**
     * Drops each stored entry whose iconUrl matches neither the iconUrl nor the detail of any
     * default.
     */
    private static void removeMissingItems(List<LaunchConfig> defaultItems, List<LaunchConfig> storedItems) {
        ListIterator<LaunchConfig> iter = storedItems.listIterator();
        while (iter.hasNext()) {
            LaunchConfig current = iter.next();
            LaunchConfig defaultItem = findItem(defaultItems, current.iconUrl);
            if (defaultItem == null)
                iter.remove();
        }
    }

    // Inserts the item at its stored position and shifts every following item down by one.
    private static void insertItemSorted(List<LaunchConfig> items, LaunchConfig inserted) {
        // The requested position, read before sorting.
        int startPosition = inserted.requestCode;
        // The scan below takes the first item whose requestCode is at least the start position as
        // the insertion point, so it relies on the order this sort leaves.
        ListSorter.sortWith(items, new IndexComparator());
        // When the requested position is at or beyond the list size, the item goes to the end with
        // the last position plus one. In an empty list the item keeps its requested position.
        if (startPosition >= items.size()) {
            if (!items.isEmpty())
                inserted.requestCode = items.get(items.size() - 1).requestCode + 1;
            items.add(inserted);
        } else {
            ListIterator<LaunchConfig> iter = items.listIterator();
            while (iter.hasNext()) {
                LaunchConfig current = iter.next();
                if (current.requestCode < startPosition)
                    continue;
                // Example: codes [1, 2, 3] with a requested 2. The item with code 2 matches, the
                // new item takes code 2 and is added after it, then the matched item and all items
                // after it go up by one. That gives codes 3, 2, 4 in list order, and
                // mergeWithStoredModules sorts again afterwards.
                inserted.requestCode = current.requestCode;
                iter.add(inserted);
                while (true) {
                    current.requestCode += 1;
                    if (!iter.hasNext())
                        break;
                    current = iter.next();
                }
                break;
            }
        }
    }

    // Replaces the dashboard record with one that always reports the "Dashboard" category.
    private static void wrapDashboardModule(PlistDict[] recordList) {
        // recordList.length stands for "not found".
        int index = recordList.length;
        for (int i = 0; i < recordList.length; i++) {
            PlistDict record = recordList[i];
            String moduleKey = record.getString("moduleKey");
            // Only the first record whose moduleKey is "DashboardModule", ignoring case, is
            // wrapped.
            if ("DashboardModule".equalsIgnoreCase(moduleKey)) {
                index = i;
                break;
            }
        }
        if (index != recordList.length) {
            recordList[index] = new DashboardCategoryRecord(recordList[index]);
        }
    }

    /**
     * Reads the same root as the wrapped record, so every key except category returns the original
     * value. "category", in any letter case, returns "Dashboard".
     */
    public static class DashboardCategoryRecord extends PlistDict {
        DashboardCategoryRecord(PlistDict src) {
            super(src.root);
        }

        @Override
        public String getString(String key) {
            if ("category".equalsIgnoreCase(key))
                return "Dashboard";
            return super.getString(key);
        }
    }

    /**
     * Refreshes the stored list from the current config. Stored entries with no default are
     * dropped, and each remaining one is replaced by a fresh copy of its default, keeping some
     * stored values. Defaults not yet stored are inserted at their default positions. The result
     * is sorted and saved, which also reassigns activity classes.
     */
    private static void mergeWithStoredModules(List<LaunchConfig> storedItems) {
        List<LaunchConfig> defaultItems = loadDefaultItems();
        removeMissingItems(defaultItems, storedItems);
        // The stored position is kept only after a reorder, and the stored visibility only after
        // the default home changed.
        boolean orderChanged = isCustomReordered();
        boolean needsDefault = isDefaultChanged();
        ListIterator<LaunchConfig> iter = storedItems.listIterator();
        while (iter.hasNext()) {
            LaunchConfig current = iter.next();
            LaunchConfig defaultItem = findItem(defaultItems, current.iconUrl);
            if (defaultItem == null) {
                iter.remove();
            } else {
                // A fresh copy of the default carries config changes such as titles and URLs into
                // the stored entry.
                LaunchConfig replacement = new LaunchConfig(defaultItem);
                if (orderChanged) {
                    replacement.requestCode = current.requestCode;
                }
                if (needsDefault) {
                    replacement.visible = current.visible;
                }
                // The modal value is always kept from the stored entry.
                replacement.modal = current.modal;
                iter.set(replacement);
            }
        }
        for (LaunchConfig item : defaultItems) {
            // A default with the Info tracker is never added here, so Info appears only if it was
            // already stored.
            if (Analytics.TRACKER_INFO.equals(item.iconUrl))
                continue;
            // Only defaults not found among the stored entries are inserted.
            if (findItem(storedItems, item.iconUrl) == null) {
                insertItemSorted(storedItems, item);
            }
        }
        // The final sort fixes the order after the insertions.
        ListSorter.sortWith(storedItems, new IndexComparator());
        saveCustomModules(storedItems);
    }

    private static class ModuleSyncTask extends ProgressTask {
        protected Void runSyncTask(Void... params) {
            com.renrilor.south.florida.mobile.campuslife.tasks.ConfigLoadTask.loadConfigFromUrl();
            // Posted from the worker thread after the config load returns; each subscriber's
            // settings decide which thread handles it.
            EventBus.getDefault().post(new PlistReloadedEvent());
            return null;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return runSyncTask();
        }
    }

    /**
     * Each call starts a new task on the shared pool, so two calls can run at the same time.
     */
    public static void refreshModulesInBackground() {
        ModuleSyncTask task = new ModuleSyncTask();
        task.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, new Void[]{(Void) null});
    }
}
