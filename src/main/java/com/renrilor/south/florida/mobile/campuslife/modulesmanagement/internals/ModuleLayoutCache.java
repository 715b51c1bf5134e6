/*
 * Maps each layout name to a section provider and keeps the result of the last lookup, so that
 * setLoading can switch that result's display items. getModules fills currentModules, and
 * setLoading reads it, so a getModules call with a known layout must come first.
 */
package com.renrilor.south.florida.mobile.campuslife.modulesmanagement.internals;

import android.content.Context;
import android.support.v4.util.Pair;

import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Display2;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Provider;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.common.util.ModuleSectionBuilder;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.internals.sections.CustomSectionsProvider;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.internals.sections.DashboardSectionsProvider;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.internals.sections.FeedSectionsProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ModuleLayoutCache {
    private Pair<List<ListItem>, List<Display2<Boolean>>> currentModules;
    private ModuleSectionBuilder dataSource;

    /**
     * Grid and list layouts each get their own DashboardSectionsProvider instance. Sidebar and
     * feed use different provider types.
     */
    Map<String, Provider<Pair<List<ListItem>, List<Display2<Boolean>>>>> layoutProviders;

    public ModuleLayoutCache(ModuleSectionBuilder dataSource, Context context) {
        this.dataSource = dataSource;
        // createProviders runs after dataSource is assigned, because the anonymous map reads the
        // field.
        layoutProviders = createProviders(context);
    }

    private Map<String, Provider<Pair<List<ListItem>, List<Display2<Boolean>>>>> createProviders(Context context) {
        return new HashMap<String, Provider<Pair<List<ListItem>, List<Display2<Boolean>>>>>() {{
            put("GridLayout", new DashboardSectionsProvider(dataSource, context));
            put("ListLayout", new DashboardSectionsProvider(dataSource, context));
            put("SidebarLayout", new CustomSectionsProvider(dataSource));
            put("FeedLayout", new FeedSectionsProvider(dataSource, context));
        }};
    }

    public List<ListItem> getModules(String layout) {
        // The lookup matches case exactly, e.g. "gridlayout" gets an empty list and leaves
        // currentModules unchanged.
        Provider<Pair<List<ListItem>, List<Display2<Boolean>>>> providerEntry = layoutProviders.get(layout);

        if (providerEntry != null) {
            // provide() runs again on every call, and its pair replaces the cached one.
            currentModules = providerEntry.provide();
            return currentModules.first;
        }

        return Collections.emptyList();
    }

    void setLoading(boolean show) {
        // currentModules starts out null, so this needs an earlier successful getModules call.
        for (Display2<Boolean> module : currentModules.second) {
            module.show(show);
        }
    }
}
