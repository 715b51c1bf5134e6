package com.renrilor.south.florida.mobile.campuslife.modulesmanagement;

import android.view.View;

import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.entries.ModulePosition;

import java.util.List;

/**
 * Module management screen with content, retry, progress and per-module display controls.
 */
public interface ModuleManagementScreen2 extends ModulesManagementView, ModuleStatusListener {

    void hideContent();

    void showRetry();

    void showProgress();

    void hideProgress();

    void showModuleList(List<ModulePosition> modules);

    void showModule(final ModulePosition module);

    void setClickListener(View.OnClickListener clickListener);

    /**
     * Shows the reorder control in the header (starts the navigator); stopNavigator hides it again.
     */
    void startNavigator();

    void stopNavigator();
}
