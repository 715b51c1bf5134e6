package com.renrilor.south.florida.mobile.campuslife.email.view;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.ContentView;
import com.renrilor.south.florida.mobile.campuslife.email.store.EmailEnabledUtils;
import com.renrilor.south.florida.mobile.campuslife.widgets.fab.DubLabFabButtonCoordinator;

/**
 * FabMenuController describes how the email-specific menu works on top of the
 * generic FAB button coordinator.
 *
 * Main properties of this menu:
 * - Does not show if email is not enabled
 * - Contains filter and edit items; the edit item enters selection mode
 * - While in selection mode a select-all item is shown, and pressing the FAB
 *   button exits selection mode
 * - Clicking the "select all" item toggles its icon to match the state of the
 *   operation
 */
public abstract class FabMenuController {
    /**
     * fabCoordinator is set in the constructor.
     */
    private DubLabFabButtonCoordinator fabCoordinator;

    /** True while the UI is in batch select mode. */
    private boolean selectionMode;
    /**
     * Mirrors the select-all icon; cleared on leaving selection mode and flipped only through
     * toggleSelectAll.
     */
    private boolean allSelected;

    /**
     * Builds the logic for a specific DubLabFabButtonCoordinator.
     *
     * Install the menu buttons in the view and set up the click handlers
     * immediately.
     *
     * @param coordinator A button coordinator where the menu items and click
     *                    handlers should be set.
     */
    public FabMenuController(DubLabFabButtonCoordinator coordinator) {
        // Items are keyed by drawable id, so these ids must match the ones tested in the click
        // handler.
        this.fabCoordinator = coordinator;
        this.fabCoordinator.addUnlabeledMenuItem(R.drawable.filter_inactive);
        this.fabCoordinator.addUnlabeledMenuItem(R.drawable.edit_inactive);
        // Runs from the constructor, so the abstract callbacks may fire before a subclass finishes
        // its own setup.
        bindHandlers();
    }


    /**
     * Swaps the icon of the select-all item.
     */
    private void setSelectAllIcon(int resId) {
        // The inactive drawable id is the item's key, not its current icon, so the same id stays
        // the lookup key for both states.
        fabCoordinator.updateItemIcon(R.drawable.icon_select_all_inactive, resId);
    }


    private void toggleSelectAll() {
        allSelected = !allSelected;
        if (allSelected) {
            setSelectAllIcon(R.drawable.icon_select_all_active);
        }
        else {
            setSelectAllIcon(R.drawable.icon_select_all_inactive);
        }
    }


    /**
     * Install handlers for the FAB button and its menu items.
     *
     * Clicking the FAB button exits selection mode, if enabled.  The edit item
     * enters selection mode, the filter item shows the filter and the
     * select-all item toggles the selection of all items.
     */
    private void bindHandlers() {
        // A FAB click outside selection mode does nothing here.
        fabCoordinator.setFabButtonClickHandler(v -> {
            // Reset and exit selection mode if it is on.
            if (selectionMode) {
                selectionMode = false;
                allSelected = false;
                // Runs before exitSelectionMode so the subclass clears its selection before the
                // select-all item is removed.
                setSelectAllChecked(allSelected);
                exitSelectionMode();
                setSelectionUi(false);
            }

        });

        // The second argument is the drawable id used when the item was added, not a position.
        fabCoordinator.setMenuItemClickHandler((v, i) -> {
            if (i == R.drawable.filter_inactive) {
                showFilter();
            }
            else if (i == R.drawable.edit_inactive) {
                enterSelectionMode();
                setSelectionUi(true);
                // The flag is set after the callbacks, so setSelectionUi still sees
                // getSelectionMode() as false.
                selectionMode = true;
            }
            else if (i == R.drawable.icon_select_all_inactive) {
                toggleSelectAll();
                setSelectAllChecked(allSelected);
            }

        });

        // Still hidden when email is disabled, even though true is passed.
        updateFabVisibility(true);
    }


    /**
     * Shows the FAB only if email is enabled and the caller requests it.
     *
     * @param shown True if the FAB should be shown, false if not.
     */
    public void updateFabVisibility(boolean shown) {
        // GONE rather than INVISIBLE, so the hidden FAB takes no layout space.
        int vis = View.VISIBLE;

        // Don't show the FAB if email isn't available.  Otherwise, show the FAB
        // only if the caller requests it.
        if (!EmailEnabledUtils.isEnabled() || !shown) {
            vis = View.GONE;
        }

        fabCoordinator.setVisibility(vis);
    }


    /**
     * Switches the menu to selection mode by adding the select-all item.
     */
    private void enterSelectionMode() {
        // Hides the menu while the select-all item is added; exitSelectionMode shows it again.
        fabCoordinator.hideMenu();
        fabCoordinator.addMenuItem(R.drawable.icon_select_all_inactive);
    }


    /**
     * Leaves selection mode by removing the select-all item.
     */
    private void exitSelectionMode() {
        fabCoordinator.removeMenuItem(R.drawable.icon_select_all_inactive);
        fabCoordinator.showMenu();
    }


    /**
     * Filter action click handler.
     */
    private void showFilter() {
        // Only hides the progress view; a null result from the lookup means nothing happens.
        ContentView cv = findFilterFragment();
        if (cv != null) {
            cv.hideProgress();
        }
    }


    /**
     * Returns the fragment as a ContentView or, if it is not one, its
     * activity.  The fragment or activity may already be going away, so each
     * cast is tried in turn.
     *
     * @return The ContentView if we found one, else null.
     */
    private ContentView findFilterFragment(){
        // A detached fragment has no usable activity, so it is rejected before any cast.
        Fragment f = getFragment();
        if (f == null || !f.isAdded()) {
            return null;
        }

        ContentView cv;
        try {
            cv = (ContentView) f;
        }
        catch (ClassCastException e) {
            // Only reached when the fragment itself is not a ContentView.
            FragmentActivity a = f.getActivity();
            if (a == null || a.isFinishing()) {
                return null;
            }

            try {
                cv = (ContentView) a;
            }
            catch (ClassCastException ee) {
                return null;
            }
        }
        return cv;
    }


    /**
     * Marks all items as selected or not.
     *
     * @param checked true if all items are selected.
     */
    public abstract void setSelectAllChecked(boolean checked);
    /**
     * Called with true on entering and false on leaving selection mode, and by collapseFab.
     */
    public abstract void setSelectionUi(boolean selectionMode);
    public abstract Fragment getFragment();


    /**
     * Collapse the FAB button, if it is open, and leave the selection UI.
     */
    public void collapseFab() {
        // toggleMenu flips state, so it is called only when open to guarantee a collapse.
        if (fabCoordinator.isExpanded()) {
            fabCoordinator.toggleMenu();
        }
        setSelectionUi(false);
    }


    public boolean getSelectionMode() {
        return this.selectionMode;
    }


    public void setAllSelected(boolean isAllSelected) {
        // Toggles only when the wanted state differs, so equal input leaves the icon untouched.
        if ((isAllSelected && !this.allSelected) 
            || !isAllSelected && this.allSelected) {
            toggleSelectAll();
        }
    }


    public boolean isFabShowing() {
        // Reports whether the menu is expanded, not whether the FAB is visible.
        return fabCoordinator.isExpanded();
    }


    public boolean getAllSelected() {
        return allSelected;
    }
}
