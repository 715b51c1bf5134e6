/*
 * Runs the tablet module-management screen, which always shows the sidebar layout's modules and
 * offers no layout choice. Its only state is whether reorder mode is on. The reorder button turns
 * it on. isValid turns it off, whether called by the caller or from a DisableReorderEvent.
 * Entering and leaving post RearrangeEnabledEvent and RearrangeDisabledEvent on the injected
 * EventBus. Leaving also calls preferenceStore.refresh, which rewrites the config module tables.
 */
package com.renrilor.south.florida.mobile.campuslife.modulesmanagement.internals;

import android.arch.lifecycle.Lifecycle.Event;
import android.arch.lifecycle.OnLifecycleEvent;
import android.os.Bundle;
import android.view.View;

import com.renrilor.south.florida.mobile.campuslife.common.BasePresenter;
import com.renrilor.south.florida.mobile.campuslife.common.events.RearrangeDisabledEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.RearrangeEnabledEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.DisableReorderEvent;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuItem2;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.ModuleManagementPresenter;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.ModuleManagementScreen2;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.entries.ModuleOrderItem;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.entries.ModulePosition;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class ModuleManagementTabletPresenterImpl extends BasePresenter implements ModuleManagementPresenter {

    private ModuleManagementScreen2 view;
    private boolean rearrangeMode;
    private ModuleLayoutCache layoutCache;
    private EventBus eventBus;
    private LayoutPreferenceStore preferenceStore;

    public ModuleManagementTabletPresenterImpl(ModuleManagementScreen2 view,
                                               ModuleLayoutCache layoutCache,
                                               EventBus eventBus,
                                               LayoutPreferenceStore preferenceStore) {
        this.view = view;
        this.layoutCache = layoutCache;
        this.eventBus = eventBus;
        this.preferenceStore = preferenceStore;
    }

    @Override
    public void saveState(Bundle outState) {
        // Only the mode is saved, because the layout here is fixed to the sidebar.
        outState.putBoolean("IS_REARRANGED_MODE", rearrangeMode);
    }

    @Override
    public void restoreState(Bundle savedState) {
        rearrangeMode = savedState.getBoolean("IS_REARRANGED_MODE");
    }

    @OnLifecycleEvent(Event.ON_START)
    public void onStart() {
        view.showRetry();
        // Loaded before entering reorder mode, because setLoading acts on the pair cached by this
        // call.
        view.setItems(layoutCache.getModules("SidebarLayout"));

        // A restored reorder mode is entered again on start.
        if(rearrangeMode ) {
            enterReorderMode();
        }else {
            view.showProgress();
        }
        registerBus();
    }

    @OnLifecycleEvent(Event.ON_STOP)
    public void onStop() {
        view.stopNavigator();
        unregisterBus();
    }

    private void exitReorderMode() {
        view.showProgress();
        view.hideLoading();
        // rearrangeMode is already false when isValid calls this, so the items get false.
        layoutCache.setLoading(rearrangeMode);
        view.hideProgress();
        eventBus.post(new RearrangeDisabledEvent());
    }

    private void enterReorderMode() {
        view.stopNavigator();
        view.showLoading();
        // rearrangeMode has already been set true by onClick or by a restore before this runs.
        layoutCache.setLoading(rearrangeMode);
        view.hideProgress();
        eventBus.post(new RearrangeEnabledEvent());
    }

    /**
     * Layout selection does not apply on tablet, so layout taps are ignored.
     */
    @Override
    public void onEvent(ModulePosition modulePosition) {
    }


    @Override
    public void merge(MenuItem2 current, MenuItem2 target) {
        // Unlike the phone presenter, no modified flag is kept; isValid depends only on the mode.
        if (current instanceof ModuleOrderItem && target instanceof ModuleOrderItem) {
            ModuleOrderItem currentItem = (ModuleOrderItem) current;
            ModuleOrderItem targetItem = (ModuleOrderItem) target;
            currentItem.swapWith(targetItem);
        }
    }

    @Override
    public boolean isValid() {
        if (rearrangeMode) {
            rearrangeMode = false;
            exitReorderMode();
            // Runs after the disabled event is posted, and reloads the module tables through the
            // config path.
            preferenceStore.refresh();
            return true;
        }
        // Outside reorder mode the back press is not consumed.
        return false;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.table_reorder_button) {
            rearrangeMode = true;
            enterReorderMode();
        }
    }

    @Subscribe
    public void onDisableReorder(DisableReorderEvent event) {
        // The return value is ignored. Outside reorder mode the event has no effect.
        isValid();
    }
}
