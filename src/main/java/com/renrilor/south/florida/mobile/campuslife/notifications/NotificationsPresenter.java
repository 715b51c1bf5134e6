/*
 * Declares a presenter that loads notifications and can clear the current selection.
 */
package com.renrilor.south.florida.mobile.campuslife.notifications;

import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Presenter;

public interface NotificationsPresenter extends Presenter {
    void loadNotifications();
    void clearSelection();
}
