/*
 * Builds the module-management sections from the non-hidden modules, paired with the rows
 * collected while they are built. buildSections, reached through provide, adds sections in this
 * order: an optional toggle section for the module under Analytics.N, an optional dashboard
 * section, one section per category, and the disabled section from the shared
 * ModuleSectionBuilder.
 */
package com.renrilor.south.florida.mobile.campuslife.modulesmanagement.internals.sections;

import android.support.v4.util.Pair;
import android.text.TextUtils;

import com.campus.app.analytics.Analytics;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Display2;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Provider;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuItem2;
import com.renrilor.south.florida.mobile.campuslife.common.util.ModuleLists;
import com.renrilor.south.florida.mobile.campuslife.common.util.ModuleSectionBuilder;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.entries.ModuleListAdapter;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.entries.ModuleOrderItem;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.entries.ModuleToggleItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomSectionsProvider implements Provider {
    private ModuleSectionBuilder dataSource;

    public CustomSectionsProvider(ModuleSectionBuilder dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public Object provide() {
        return buildSections();
    }

    /**
     * The returned pair holds sections first and feedItems second; feedItems grows only inside
     * buildModuleRows, so it stays empty when no category has visible modules.
     */
    public Pair<List<ListItem>, List<Display2<Boolean>>> buildSections() {
        List<Display2<Boolean>> feedItems = new ArrayList<>(1);
        List<ListItem> sections = new ArrayList<>();

        List<DirectoryItem> connectionModules = ModuleLists.getNonHiddenModules();
        // Notifications Toggle Module
        DirectoryItem notifications = ModuleLists.findModule(Analytics.N);
        if (notifications != null) {
            // The double-brace initializers set fields on anonymous subclasses right after
            // construction: the single toggle row gets visible false and its section gets hidden
            // false.
            sections.add(new ModuleListAdapter(Collections.singletonList(
                    new ModuleToggleItem() {{
                        visible = false;
                    }})) {{
                hidden = false;
            }});
        }

        DirectoryItem dashboard = ModuleLists.findModuleIn(connectionModules, "Dashboard");
        // A null or empty category, Notification or Dashboard puts the module in its own dashboard
        // section; any other category leaves it in the list to appear under that category.
        if (dashboard != null && (TextUtils.isEmpty(dashboard.getCategory()) ||
                "Notification".equals(dashboard.getCategory()) || "Dashboard".equals(dashboard.getCategory()))) {
            boolean isMovable = dataSource.isInCurrentCategory(dashboard);

            sections.add(new ModuleListAdapter(Collections.singletonList(
                    new ModuleOrderItem(dashboard, isMovable) {
                    })) {{
                this.label = "";
                this.hidden = false;
            }});

            // Removing it here keeps it out of getSectionKeys and filterByCategory below, so it is
            // not listed twice.
            connectionModules.remove(dashboard);
        }

        // Keys are taken from the remaining modules, passed through excludeDefaults, and copied
        // into a new list before iterating.
        List<String> defaultCategories = new ArrayList<>(dataSource.excludeDefaults(dataSource.getSectionKeys(connectionModules)));
        for (String category : defaultCategories) {
            List<DirectoryItem> categoryModules = dataSource.filterByCategory(connectionModules, category);
            categoryModules = dataSource.filterVisible(categoryModules);
            // A category whose modules are all filtered out gets no section at all.
            if (!categoryModules.isEmpty()) {
                List<ModuleOrderItem> rows = dataSource.buildModuleRows(categoryModules, feedItems);
                ModuleListAdapter section = new ModuleListAdapter(rows) {{
                    this.label = category;
                    this.hidden = true;
                }};
                sections.add(section);
            }
        }

        ListItem disabledSection = dataSource.buildDisabledSection();
        if (disabledSection != null) sections.add(disabledSection);

        return Pair.create(sections, feedItems);
    }
}
