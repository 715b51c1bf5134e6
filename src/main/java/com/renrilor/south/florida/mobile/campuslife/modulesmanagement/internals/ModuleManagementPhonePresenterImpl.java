/*
 * Runs the phone module-management screen, which has a layout-choosing mode and a reorder mode.
 * The presenter tracks the layout active when the screen opened and the one currently picked.
 * Picking a layout writes it to PushNotificationStateStore.deviceId so that
 * LayoutSelector.getActiveLayout reports it while the screen is open, and onDestroy clears it. On
 * back, isValid first leaves reorder mode; otherwise it saves the layout and module changes and
 * sets the activity result. saveState and restoreState carry the mode and both layouts across
 * recreation.
 */
package com.renrilor.south.florida.mobile.campuslife.modulesmanagement.internals;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.common.BasePresenter;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuItem2;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.ModuleManagementDetailScreen;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.ModuleManagementPresenter;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.ModuleManagementScreen2;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.entries.ModuleOrderItem;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.entries.ModulePosition;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.ui.ModuleItemViewHolder.ModuleClickEvent;
import com.renrilor.south.florida.mobile.campuslife.ui.Activity;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class ModuleManagementPhonePresenterImpl extends BasePresenter implements ModuleManagementPresenter {

    private Activity activity;
    private ModuleManagementScreen2 view;
    private boolean rearrangeMode;
    /**
     * Set by any swap in merge and never reset in this class, so after any reorder a later back
     * press saves.
     */
    private boolean layoutModified;
    private String initialLayout;
    private String selectedLayout;

    private LayoutSelector layoutSelector;
    private ModuleLayoutCache layoutCache;
    private LayoutPreferenceStore preferenceStore;


    public ModuleManagementPhonePresenterImpl(Activity activity,
                                              ModuleManagementScreen2 view,
                                              LayoutSelector selector,
                                              ModuleLayoutCache cache,
                                              LayoutPreferenceStore preferenceStore) {
        this.activity = activity;
        this.view = view;
        this.layoutSelector = selector;
        this.layoutCache = cache;
        this.preferenceStore = preferenceStore;
    }

    @Override
    public void saveState(Bundle outState) {
        outState.putString("INITIAL_LAYOUT_BUNDLE_KEY", initialLayout);
        outState.putString("SELECTED_LAYOUT_BUNDLE_KEY", selectedLayout);
        outState.putBoolean("CURRENT_MODE_IS_REARRANGE", rearrangeMode);
    }

    @Override
    public void restoreState(Bundle savedState) {
        // Missing values become "", which onStart treats as a first start.
        initialLayout = savedState.getString("INITIAL_LAYOUT_BUNDLE_KEY", "");
        selectedLayout = savedState.getString("SELECTED_LAYOUT_BUNDLE_KEY", "");
        rearrangeMode = savedState.getBoolean("CURRENT_MODE_IS_REARRANGE");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        registerBus();
        view.showProgress();

        // Only on a first start. After a restore, the saved initial and selected layouts are kept.
        if (TextUtils.isEmpty(initialLayout)) {
            initialLayout = layoutSelector.getActiveLayout();
            selectedLayout = initialLayout;
        }

        // The layout chooser is shown only when user overrides are enabled; otherwise
        // view.showRetry() is called instead.
        if (layoutSelector.isOverrideEnabled()) {
            List<ModulePosition> displayItems = layoutSelector.getLayoutItems();
            view.showModuleList(displayItems);

            // Can be null when selectedLayout is not one of the known layout names.
            ModulePosition current = layoutSelector.findItemByLayout(displayItems, selectedLayout);
            view.showModule(current);
        } else {
            view.showRetry();
        }

        if (rearrangeMode) {
            // The items are loaded before showReorderMode because applyReorderState calls
            // layoutCache.setLoading, which acts on the pair that getModules just cached.
            view.setItems(layoutCache.getModules(selectedLayout));
            showReorderMode();
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onStop() {
        if (rearrangeMode)
            view.hideLoading();

        unregisterBus();
    }

    private void applyReorderState() {
        // Passes the current mode: true while reordering and false in layout mode. That is why
        // isValid clears rearrangeMode before calling showLayoutMode.
        layoutCache.setLoading(rearrangeMode);
        view.hideProgress();
    }

    private void showLayoutMode() {
        applyReorderState();
        view.showProgress();
        view.hideLoading();
        view.showMessage(R.string.module_management);
        view.startNavigator();

        if (layoutSelector.isOverrideEnabled()) {
            view.hideContent();
        }
    }

    private void showReorderMode() {
        if (layoutSelector.isOverrideEnabled()) {
            view.showRetry();
        }

        view.stopNavigator();
        view.showLoading();
        view.showMessage(R.string.module_management_order);
        view.setClickListener(this);
        applyReorderState();
    }

    private boolean hasUnsavedChanges() {
        // initialLayout is set only in onStart or restoreState, so this must run after one of
        // them.
        return !initialLayout.equals(selectedLayout);
    }

    private void setResultCode(int result) {
        activity.setResult(result);
    }

    @Override
    public void onEvent(ModulePosition modulePosition) {
        String layoutKey = layoutSelector.getLayoutName(modulePosition);

        // Tapping the layout that is already selected does nothing. A different one reloads the
        // module list and publishes the choice through deviceId.
        if (!selectedLayout.equals(layoutKey)) {
            selectedLayout = layoutKey;
            PushNotificationStateStore.deviceId = selectedLayout;
            List<ListItem> items = layoutCache.getModules(selectedLayout);
            view.setItems(items);
        }
    }

    @Override
    public void merge(MenuItem2 current, MenuItem2 target) {
        layoutModified = true;

        if (current instanceof ModuleOrderItem && target instanceof ModuleOrderItem) {
            ModuleOrderItem currentItem = (ModuleOrderItem) current;
            ModuleOrderItem targetItem = (ModuleOrderItem) target;
            currentItem.swapWith(targetItem);
        }
    }

    @Override
    public boolean isValid() {
        // In reorder mode the first back press only returns to layout mode and reports that it was
        // handled.
        if (rearrangeMode) {
            rearrangeMode = false;
            showLayoutMode();
            return true;
        }

        // E.g. initial "GridLayout" and selected "FeedLayout" saves the layout with result 20022.
        // The same layout after a swap gives 40044. No changes returns false without setting a
        // result.
        boolean addToBackStack = hasUnsavedChanges();

        if (!addToBackStack && !layoutModified) {
            return false;
        }

        preferenceStore.saveLayoutPref(selectedLayout);
        // Called after saveLayoutPref so the module tables are rebuilt for the layout just stored,
        // with FeedLayout taking the local-modules path.
        preferenceStore.onLayoutChanged(selectedLayout);

        // 20022: layout selection changed, 40044: only the module order changed
        int result = addToBackStack ? 20022 : 40044;
        setResultCode(result);

        // Returns false even after saving, so the caller carries on with its normal back handling.
        return false;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Both header buttons act as a back press.
        if (id == R.id.action_header_navigation_id || id == R.id.header_button_left_id) {
            isValid();
        } else if (id == R.id.rerrange_button) {
            rearrangeMode = true;
            showReorderMode();
        }
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        // The list is rebuilt from its provider on every resume, which also refreshes the cached
        // pair that applyReorderState uses.
        List<ListItem> items = layoutCache.getModules(selectedLayout);
        view.setItems(items);
        if (rearrangeMode) {
            // Dragging is attached again, to the adapter setItems swapped in.
            view.hideLoading();
            view.showLoading();
            applyReorderState();
        }
    }

    @Override
    public void onDestroy() {
        view = null;
        // Clearing the override makes other screens fall back to the stored or configured layout.
        PushNotificationStateStore.deviceId = null;
    }

    @Subscribe
    public void onModelClickEvent(ModuleClickEvent moduleClickEvent) {
        Intent detailScreenIntent = new Intent(activity, ModuleManagementDetailScreen.class);
        // The detail screen receives the clicked module's key and title as extras.
        detailScreenIntent.putExtra("MODULE_DETAILS_KEY", moduleClickEvent.item.module.getKey());
        detailScreenIntent.putExtra(ModuleManagementDetailScreen.TITLE_KEY, moduleClickEvent.item.module.getTitle());

        activity.startActivity(detailScreenIntent);
        activity.animateForwardTransition();
    }
}
