/*
 * Builds a single section of course modules for the feed data-source screen, followed by the
 * disabled section when ModuleSectionBuilder supplies one. buildSections concatenates top courses
 * and then filtered courses. createModuleItems turns each course into a ModuleOrderItem that goes
 * both into the section's rows and into the feedItems list returned with it.
 */
package com.renrilor.south.florida.mobile.campuslife.modulesmanagement.internals.sections;

import android.content.Context;
import android.support.v4.util.Pair;

import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Display2;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Provider;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuItem2;
import com.renrilor.south.florida.mobile.campuslife.common.util.CourseLists;
import com.renrilor.south.florida.mobile.campuslife.common.util.ModuleSectionBuilder;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.entries.ModuleListAdapter;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.entries.ModuleOrderItem;

import java.util.ArrayList;
import java.util.List;

public class FeedSectionsProvider implements Provider {
    private ModuleSectionBuilder dataSource;
    private Context context;


    public FeedSectionsProvider(ModuleSectionBuilder dataSource, Context context) {
        this.dataSource = dataSource;
        this.context = context;
    }

    @Override
    public Object provide() {
        return buildSections();
    }

    /**
     * The first five modules by list position use the ModuleOrderItem(true, group) constructor and
     * the rest use ModuleOrderItem(group, false). With seven modules, indices 0 to 4 take the
     * first form and 5 and 6 the second. expanded is set from isAnalyticsItem for each item.
     */
    public List<MenuItem2> createModuleItems(List<DirectoryItem> modules, List<Display2<Boolean>> feedItems) {
        ModuleOrderItem item;
        List<MenuItem2> result = new ArrayList<>(modules.size());
        int preCheckTopModules = 5;

        for (DirectoryItem group : modules) {
            if (preCheckTopModules > 0) {
                item = new ModuleOrderItem(true, group);
            } else {
                item = new ModuleOrderItem(group, false);
            }
            result.add(item);
            item.expanded = dataSource.isAnalyticsItem(group);
            feedItems.add(item);
            preCheckTopModules--;
        }

        return result;
    }

    public Pair<List<ListItem>, List<Display2<Boolean>>> buildSections() {
        List<Display2<Boolean>> feedItems = new ArrayList<>(1);
        List<ListItem> sections = new ArrayList<>(1);

        List<DirectoryItem> modules = new ArrayList<>();
        // Top courses are added first, so they are the ones counted against the five-item limit in
        // createModuleItems.
        modules.addAll(CourseLists.getTopCourses());
        modules.addAll(CourseLists.getFilteredCourses());

        sections.add(new ModuleListAdapter(createModuleItems(modules, feedItems)) {
            {
                this.label = context.getString(R.string.feed_data_source_active_section);
                this.hidden = true;
            }
        });

        ListItem disabledSection = dataSource.buildDisabledSection();
        if (disabledSection != null) sections.add(disabledSection);

        return Pair.create(sections, feedItems);
    }
}
