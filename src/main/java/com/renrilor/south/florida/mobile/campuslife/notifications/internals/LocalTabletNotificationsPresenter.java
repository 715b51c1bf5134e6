/*
 * Tablet variant of the local presenter. It reuses the parent's section building and applyChanges,
 * but leaves the done control alone. After apply or cancel it calls registerTabReceiver on the
 * tablet screen instead of finishing the activity.
 */
package com.renrilor.south.florida.mobile.campuslife.notifications.internals;

import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletActionNotificationScreen;
import com.renrilor.south.florida.mobile.campuslife.notifications.NotificationsPanel;
import com.renrilor.south.florida.mobile.campuslife.notifications.push.PushSettingsUpdater;

import java.util.List;

public class LocalTabletNotificationsPresenter extends LocalNotificationsPresenter {
    /**
     * The same object is passed to the parent as its activity; it is kept here with its own type
     * so registerTabReceiver can be called.
     */
    private final TabletActionNotificationScreen tabletScreen;

    public LocalTabletNotificationsPresenter(NotificationsPanel view, TabletActionNotificationScreen tabletScreen, PushSettingsUpdater updater) {
        super(view, tabletScreen, updater);
        this.tabletScreen = tabletScreen;
    }

    @Override
    protected void showSections(List<ListItem> data) {
        view.refresh();
        view.hideLoading();
        view.setItems(data);
    }

    @Override
    public void loadNotifications() {
        applyChanges();
        updater.pushSettingsChanges();
        tabletScreen.registerTabReceiver();
    }

    @Override
    public void clearSelection() {
        updater.syncSettings();
        tabletScreen.registerTabReceiver();
    }
}
