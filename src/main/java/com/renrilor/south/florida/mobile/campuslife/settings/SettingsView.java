package com.renrilor.south.florida.mobile.campuslife.settings;

import android.view.View;

import com.renrilor.south.florida.mobile.campuslife.common.interfaces.ListConsumer;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuItem2;

/**
 * Screen contract that the phone and tablet settings presenters drive; clicks the presenter does
 * not handle itself are passed on through onClick.
 */
public interface SettingsView extends ListConsumer, View.OnClickListener {

    /**
     * removeItem and updateItem change a single row; refreshList redraws the whole list.
     */
    void removeItem(MenuItem2 item);

    void updateItem(MenuItem2 item);

    void refreshList();

    /**
     * Opens the screen that the settings row with this view id stands for.
     */
    void openScreen(int viewId);

    /**
     * Shows the institution selection list in place of the current content.
     */
    void showSelectionScreen();

    void hideSelectionScreen();

    /**
     * Title of the whole screen (phone).
     */
    void setScreenTitle(String title);

    /**
     * Title and subtitle of the detail pane (tablet).
     */
    void setTitle(String title);

    /**
     * Paired with setTitle for the detail pane (tablet).
     */
    void setSubtitle(String subtitle);

    void showModules();

    /**
     * tileKey names the module whose details are shown.
     */
    void showModuleDetails(String tileKey);

    void showNotificationSettings();

    void showChatSettings();

    void showBlockedMembers();

    void showHiddenChannels();

    void showPushNotifications();
}
