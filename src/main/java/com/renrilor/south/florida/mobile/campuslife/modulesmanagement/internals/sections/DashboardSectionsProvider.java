/*
 * Builds the dashboard variant of the module-management sections from the full module list. A
 * toggle section is added when the module under Analytics.N is found, and a header section when
 * the Dashboard module is found. Each found module is removed from the working list so it is not
 * repeated as a row. The rest are filtered for visibility and placed in one labeled section, and
 * the disabled section from ModuleSectionBuilder is appended when present.
 */
package com.renrilor.south.florida.mobile.campuslife.modulesmanagement.internals.sections;

import android.content.Context;
import android.support.v4.util.Pair;

import com.campus.app.analytics.Analytics;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Display2;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Provider;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.common.util.HomeModuleManager;
import com.renrilor.south.florida.mobile.campuslife.common.util.ModuleListProvider;
import com.renrilor.south.florida.mobile.campuslife.common.util.ModuleSectionBuilder;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.entries.ModuleHeaderItem;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.entries.ModuleListAdapter;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.entries.ModuleToggleItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DashboardSectionsProvider implements Provider {
    private ModuleSectionBuilder dataSource;
    private Context context;

    public DashboardSectionsProvider(ModuleSectionBuilder dataSource, Context context) {
        this.dataSource = dataSource;
        this.context = context;
    }

    @Override
    public Object provide() {
        return buildSections();
    }

    /**
     * Returns sections paired with feedItems, which buildModuleRows fills while it builds the rows
     * of the active section.
     */
    public Pair<List<ListItem>, List<Display2<Boolean>>> buildSections() {
        List<Display2<Boolean>> feedItems = new ArrayList<>(1);
        List<ListItem> sections = new ArrayList<>(1);

        List<DirectoryItem> inactiveModules = ModuleListProvider.getModules();

        DirectoryItem notifications = HomeModuleManager.findModuleByKey(inactiveModules, Analytics.N);
        if (notifications != null) {
            sections.add(new ModuleListAdapter(Collections.singletonList(
                    new ModuleToggleItem() {{
                        this.visible = false;
                    }})) {{
                this.hidden = false;
            }});

            // Removed before the Dashboard lookup and the visibility filter, so only ordinary
            // modules are left to become rows.
            inactiveModules.remove(notifications);
        }

        DirectoryItem dashboard = HomeModuleManager.findModuleByKey(inactiveModules, "Dashboard");
        if (dashboard != null) {
            sections.add(new ModuleListAdapter(Collections.singletonList(
                    new ModuleHeaderItem() {{
                        this.visible = false;
                    }})) {{
                this.hidden = false;
            }});

            // Same removal for the Dashboard module; without it the module would appear both as
            // the header section and as a row below.
            inactiveModules.remove(dashboard);
        }

        inactiveModules = dataSource.filterVisible(inactiveModules);
        // This section is added even when no visible modules remain, so sections always contains
        // it, possibly with no rows.
        sections.add(new ModuleListAdapter(dataSource.buildModuleRows(inactiveModules, feedItems)) {{
            this.label = context.getString(R.string.feed_data_source_active_section);
            this.hidden = false;
        }});

        ListItem disabledSection = dataSource.buildDisabledSection();
        if (disabledSection != null) sections.add(disabledSection);

        return Pair.create(sections, feedItems);
    }
}
