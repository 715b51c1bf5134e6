/*
 * Builds and manages the settings rows for one module: a visibility switch, an optional
 * default-module switch, a spacer and one switch per tab title. onStart finds the module from the
 * arguments bundle, builds the rows into items, shows them wrapped in a single ListItem and
 * registers on the event bus, and onStop unregisters. Row toggles arrive as RowCheckedEvent in
 * onStateChanged. It records the change, keeps the visibility row consistent with the tab rows,
 * writes visibility to the module and tab stores, and adds or removes the default-module row.
 * isValid applies the pending state when either header id is clicked or a PersistEvent arrives.
 */
package com.renrilor.south.florida.mobile.campuslife.moduledetails.internals;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.os.Bundle;
import android.view.View;

import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.common.BasePresenter;
import com.renrilor.south.florida.mobile.campuslife.common.events.PersistEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.DefaultModuleChangedEvent;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuItem2;
import com.renrilor.south.florida.mobile.campuslife.common.model.ValueItem;
import com.renrilor.south.florida.mobile.campuslife.common.util.HomeModuleManager;
import com.renrilor.south.florida.mobile.campuslife.common.util.ModuleLists;
import com.renrilor.south.florida.mobile.campuslife.common.util.ModuleSectionBuilder;
import com.renrilor.south.florida.mobile.campuslife.common.util.TabVisibility;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;
import com.renrilor.south.florida.mobile.campuslife.moduledetails.ModuleDetailsPresenter;
import com.renrilor.south.florida.mobile.campuslife.moduledetails.ModuleDetailsView;
import com.renrilor.south.florida.mobile.campuslife.moduledetails.model.ModuleDetailsItem;
import com.renrilor.south.florida.mobile.campuslife.moduledetails.ui.ModuleDetailsRowHolder;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.internals.LayoutPreferenceStore;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.internals.LayoutSelector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ModuleDetailsPresenterImpl extends BasePresenter implements ModuleDetailsPresenter {
    private ModuleDetailsView view;
    private ModuleSectionBuilder session;
    private Bundle arguments;
    /**
     * Holds the tab rows added by addCategoryItems, in insertion order; it contains them whether
     * or not they are checked, and onStart clears it.
     */
    private Set<ModuleDetailsItem> selectedKeys = new LinkedHashSet<>();

    private DirectoryItem course;
    private List<MenuItem2> items;
    /**
     * Set by every row event and never reset here, so after the first toggle every later isValid
     * call refreshes the navigator.
     */
    private boolean changed;
    private ModuleDetailsItem visibilityItem;
    private LayoutPreferenceStore navigator;
    private LayoutSelector moduleActions;
    /**
     * Only addDefaultModule assigns this; toggleDefaultModule and isValid treat null as having no
     * default-module row.
     */
    private ModuleDetailsItem defaultModuleItem;

    public ModuleDetailsPresenterImpl(ModuleDetailsView view, Bundle args, ModuleSectionBuilder session, LayoutPreferenceStore navigator, LayoutSelector moduleActions) {
        this.view = view;
        this.arguments = args;
        this.session = session;
        this.navigator = navigator;
        this.moduleActions = moduleActions;
    }

    private void addSpacer(List<MenuItem2> items) {
        items.add(new ValueItem(R.dimen.common_space_between_recycler_row));
    }

    private void addModuleSection(List<MenuItem2> items, DirectoryItem item) {
        if (moduleActions.isSidebarLayout()) {
            addDefaultModule(items, item);
        }
    }

    /**
     * True only in sidebar layout when the item's title equals the session's current title; a null
     * item or a null current title gives false.
     */
    private boolean isOwnedByCurrentUser(DirectoryItem item) {
        String currentModule;
        if (!moduleActions.isSidebarLayout()) {
            return false;
        }

        currentModule = session.getCurrentTitle();
        return item != null && currentModule != null && currentModule.equals(item.getTitle());
    }

    private boolean isItemSelected(ModuleDetailsRowHolder.RowCheckedEvent event) {
        return selectedKeys.contains(event.model);
    }

    // Inserts or removes the default-module row when the module's visibility changes
    private boolean toggleDefaultModule(List<MenuItem2> items, boolean visible) {
        if (!moduleActions.isSidebarLayout()) {
            return false;
        }

        if (defaultModuleItem == null) {
            return false;
        }

        if (visible) {
            // Index 1 is right after the visibility row at index 0, where onStart places it; on
            // removal its checked state is cleared so isValid won't apply it.
            items.add(1, defaultModuleItem);
        } else {
            defaultModuleItem.selected = false;
            items.remove(defaultModuleItem);
        }

        return true;
    }

    private void addDefaultModule(List<MenuItem2> items, DirectoryItem item) {
        // The row is created only for a visible module outside the session's current category;
        // otherwise toggleDefaultModule later has nothing to insert.
        if (!session.isInCurrentCategory(item) && item.isVisible()) {
            defaultModuleItem = new ModuleDetailsItem(R.string.module_details_default_module_title) {{
                selected = false;
                ownerId = session.getCurrentTitle();
            }};
            items.add(defaultModuleItem);
        }
    }

    private boolean hasSelection() {
        return !selectedKeys.isEmpty();
    }

    private void addVisibilityItem(List<MenuItem2> items, final DirectoryItem item) {
        this.visibilityItem = new ModuleDetailsItem(R.string.module_details_default_visibility_title) {{
                selected = item.isVisible();
                // The visibility row is hidden for the session's current module in sidebar layout.
                visible = !isOwnedByCurrentUser(item);
            }};
        items.add(visibilityItem);
    }

    private boolean noneSelected() {
        // An empty set also yields true, which is why syncVisibilityItem requires hasSelection as
        // well; checked states {false, false} give true, {false, true} give false.
        boolean result = true;
        for (ModuleDetailsItem item : selectedKeys) {
            result &= !(item.selected);
        }
        return result;
    }

    private void addCategoryItems(List<MenuItem2> items, DirectoryItem item) {
        String key = item.getTracker();
        List<String> tabItemTitles = TabVisibility.getTabItemTitles(key);
        // A module with no tab titles gets no category rows, so selectedKeys stays empty and
        // syncVisibilityItem never changes the visibility row.
        if (null == tabItemTitles) {
            return;
        }
        for (String title : tabItemTitles) {
            ModuleDetailsItem categoryItem = new ModuleDetailsItem(key, title, TabVisibility.isVisible(key, title));
            items.add(categoryItem);
            selectedKeys.add(categoryItem);
        }
    }

    private boolean syncVisibilityItem() {
        // Example: a module that is not the current one, with two tab rows both unchecked, gets
        // its visibility row disabled and unchecked.
        boolean result = hasSelection() && noneSelected();
        if (result && !isOwnedByCurrentUser(course)) {
            visibilityItem.enabled = false;
            visibilityItem.selected = false;
        }
        return result;
    }

    private void markGlobalDirty() {
        // Sets a static flag shared across the process; nothing in this class clears it.
        PushNotificationStateStore.isSearchActive = true;
    }

    /**
     * Applies pending changes: after any row change it marks the global flag and refreshes the
     * navigator; if the default-module row is checked, the layout is set to this module and
     * DefaultModuleChangedEvent is posted. It always returns false.
     */
    @Override
    public boolean isValid() {
        if (changed) {
            markGlobalDirty();
            navigator.refresh();
        }

        // While the default-module row stays checked, each isValid call sets the layout to this
        // module and posts DefaultModuleChangedEvent again.
        if (null != defaultModuleItem && defaultModuleItem.selected) {
            navigator.setLayout(course.getKey());
            EventBus.getDefault().post(new DefaultModuleChangedEvent());
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.action_header_navigation_id:
            case R.id.header_button_left_id:
                isValid();
                break;
        }
    }

    @Subscribe
    public void onPersistEvent(PersistEvent dummy) {
        isValid();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // The capacity of 2 is only an initial size; the list grows as rows are added.
        items = new ArrayList<>(2);
        selectedKeys.clear();

        String key = arguments.getString("MODULE_DETAILS_KEY");
        boolean twoPanel = arguments.getBoolean("MODULE_DETAILS_IS_TABLET_KEY", false);

        course = ModuleLists.findModule(key);

        addVisibilityItem(items, course);
        if (twoPanel) {
            addDefaultModule(items, course);
        } else {
            addModuleSection(items, course);
        }
        addSpacer(items);
        // selectedKeys was just cleared and tab rows are only added on the next line, so this call
        // finds no selection and leaves the visibility row as built.
        syncVisibilityItem();
        addCategoryItems(items, course);

        // In two-panel mode no click listener is installed, so isValid runs there only through
        // PersistEvent.
        if (!twoPanel) {
            view.setClickListener(this);
        }
        // All rows go inside one ListItem, so the view always receives a one-element list.
        view.showItems(Collections.singletonList(new ListItem(items)));

        registerBus();
    }

    @Subscribe
    public void onStateChanged(ModuleDetailsRowHolder.RowCheckedEvent event) {
        changed = true;

        // Only tab rows pass this check; unchecking the last checked tab of a module that is not
        // current disables the visibility row, and checking any tab again re-enables it but leaves
        // it unchecked.
        if (isItemSelected(event)) {
            if (!syncVisibilityItem()) {
                visibilityItem.enabled = true;
            }
            markGlobalDirty();
            view.refresh();
        }
        // This is an identity check against the visibility row; its checked state becomes the
        // module's visibility, and the list is shown again only when toggleDefaultModule changed
        // it.
        if (event.model == visibilityItem) {
            boolean visible = event.model.selected;
            course.setVisible(visible);
            HomeModuleManager.updateModules(course);
            if (toggleDefaultModule(items, visible)) {
                view.showItems(Collections.singletonList(new ListItem(items)));
            }
        }

        // Tab visibility is written back only for keys that TabVisibility reports as system tabs.
        if (TabVisibility.isSystemTab(event.model.key)) {
            TabVisibility.setVisibility(event.model.key, event.model.value, event.model.selected);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        // Paired with the registerBus call at the end of onStart, so row and persist events are
        // handled only between start and stop.
        unregisterBus();
    }
}
