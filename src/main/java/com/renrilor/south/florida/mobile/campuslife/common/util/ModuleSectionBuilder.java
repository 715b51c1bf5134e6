package com.renrilor.south.florida.mobile.campuslife.common.util;

import android.content.Context;
import android.text.TextUtils;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.PlistDict;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Display2;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.entries.ModuleListAdapter;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.entries.ModuleOrderItem;
import com.renrilor.south.florida.mobile.campuslife.tasks.HomeModuleTask;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ModuleSectionBuilder {

    private Context context;

    private final Comparator<DirectoryItem> COMPARATOR = (lhs, rhs) -> Integer.compare(lhs.getPosition(), rhs.getPosition());

    public ModuleSectionBuilder(Context context) {
        this.context = context;
    }

    private void refreshModules() {
        HomeModuleTask.reloadConfig();
    }

    private String getCurrentCategory() {
        // The user's home choice wins; the plist default applies only when it is empty.
        String category = HomeModuleManager.getDefaultUserHome();
        if (!TextUtils.isEmpty(category)) {
            return category;
        }
        return HomeModuleManager.getDefaultPlistHome();
    }

    private List<String> getDefaultSections() {
        String helpCategory = context.getString(R.string.cat_help);
        List<String> defaultSections = new ArrayList<>();
        defaultSections.add(helpCategory);
        defaultSections.add("Notification");
        defaultSections.add("Dashboard");

        // The chat category is excluded as a default only when the chat feature flag is false.
        if (!Boolean.parseBoolean(context.getString(R.string.IS_CHAT_FEATURE_ENABLED))) {
            String chatCategory = getChatCategory();
            if (!CommonUtils.isBlank(chatCategory)) {
                defaultSections.add(chatCategory);
            }
        }
        return defaultSections;
    }

    private String getChatCategory() {
        PlistDict plistRoot = ModuleConfig.moduleSettings == null ? null : ModuleConfig.moduleSettings.getResource();

        if (plistRoot != null) {
            PlistDict[] records = HomeModuleManager.loadModuleRecords();
            // Only the first ChatModule record counts; a blank category on it yields "" even if
            // later records exist.
            for (int i = 0; i < records.length; i++) {
                PlistDict record = records[i];
                if ("ChatModule".equals(record.getString("moduleKey"))) {
                    String category = record.getString("category");
                    if (!CommonUtils.isBlank(category)) {
                        return category;
                    }
                    return "";
                }
            }
        }
        return "";
    }

    public String getCurrentTitle() {
        String category = getCurrentCategory();
        // Returns null when there is no category or no module found for it.
        DirectoryItem item = category == null ? null : ModuleLists.findModule(category);

        if (item == null) {
            return null;
        }
        return item.getTitle();
    }

    public List<DirectoryItem> filterByCategory(List<DirectoryItem> modules, String category) {
        List<DirectoryItem> filteredModules = new ArrayList<>(modules.size());
        for (DirectoryItem m : modules) {
            // A null category throws, and modules with a null category never match.
            if (category.equals(m.getCategory())) {
                filteredModules.add(m);
            }
        }
        sortByPosition(filteredModules);
        return filteredModules;
    }

    /**
     * Takes the given collection of {@link DirectoryItem} and transforms them into a collection of
     * {@link ModuleOrderItem}. This method also adds every created row to the second parameter
     *
     * @param modules       the collection of modules to transform
     * @param switchedItems the collection to add the created {@link Display2} rows into
     * @return the collection of ModuleOrderItems
     */
    public List<ModuleOrderItem> buildModuleRows(List<DirectoryItem> modules, List<Display2<Boolean>> switchedItems) {
        // Each row is also appended to switchedItems, so the caller must pass a mutable list.
        List<ModuleOrderItem> rows = new ArrayList<>(modules.size());

        for (DirectoryItem module : modules) {
            final ModuleOrderItem row = new ModuleOrderItem(module, isInCurrentCategory(module));
            rows.add(row);
            switchedItems.add(row);
        }
        return rows;
    }

    public Set<String> getSectionKeys(List<DirectoryItem> modules) {
        Set<String> sectionKeys = new LinkedHashSet<>();
        // The config is reloaded before the categories are read. The modules argument is not used,
        // and insertion order is kept.
        refreshModules();

        sectionKeys.addAll(HomeModuleManager.loadCategories());
        return sectionKeys;
    }

    /**
     * Removes from sections all values that present in defaultSections
     * @param sections The set of section names
     *
     */
    public Set<String> excludeDefaults(Set<String> sections) {
        Set<String> modifiedSections = new LinkedHashSet<>(sections);
        for (String title : getDefaultSections()) {
            // Membership is checked against the original set, while removal happens on the copy.
            if (!sections.isEmpty() && sections.contains(title)) {
                modifiedSections.remove(title);
            }
        }
        return modifiedSections;
    }

    /**
     * Checks if the given module is the current home category
     *
     * @param item the targeted directory item
     * @return <code>true</code> if the module key matches the current category
     * @see #getCurrentCategory()
     */
    public boolean isInCurrentCategory(DirectoryItem item) {
        // Compares the module key, not its category; a null key throws.
        return item.getKey().equals(getCurrentCategory());
    }

    /**
     * Builds and populate the disabled category with all modules that are currently disabled in he system
     */
    public ListItem buildDisabledSection() {
        // Returns null when accounts are disabled or there are no visible courses, so callers must
        // handle null.
        ModuleListAdapter disabledSection = null;
        if (Main.getAccountProvider().hasContent()) {
            List<DirectoryItem> courses = CourseLists.getVisibleCourses();
            if (!courses.isEmpty()) {
                List<ModuleOrderItem> modules = new ArrayList<>(courses.size());
                for (DirectoryItem course : courses) {
                    modules.add(new ModuleOrderItem(course, false) {
                        @Override
                        public boolean isActive() {
                            // Disabled rows always report inactive, which keeps them from being
                            // dragged.
                            return false;
                        }
                    });
                }
                disabledSection = new ModuleListAdapter(modules) {{
                    label = context.getString(R.string.module_management_disabled_section_name);
                    hidden = true;
                }};
            }
        }
        return disabledSection;
    }

    /**
     * Sorts the given list of modules to their correct position
     *
     * @param list the list of modules to sort
     * @return the same collection of modules list sorted to their correct position
     */
    public List<DirectoryItem> sortByPosition(List<DirectoryItem> list) {
        // Sorts in place by ascending position and returns the same list.
        ListSorter.sortWith(list, COMPARATOR);
        return list;
    }

    public boolean isAnalyticsItem(DirectoryItem module) {
        // A null module returns false, but a module with a null key throws.
        return module != null && module.getKey().equals(Analytics.MODULE_KEY);
    }

    /**
     * Filters the collection of {@link DirectoryItem} and return only those that are visible.
     *
     * @param list the collection of modules to filter against
     * @return a collection of visible modules
     */
    public List<DirectoryItem> filterVisible(List<DirectoryItem> list) {
        List<DirectoryItem> result = new ArrayList<>(list.size());
        for (DirectoryItem module : list) {
            if (module.isVisible()) {
                result.add(module);
            }
        }
        return result;
    }

}
