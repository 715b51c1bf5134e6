/*
 * Gives static attach and detach hooks for a notifications presenter; both accept the presenter
 * and do nothing.
 */
package com.renrilor.south.florida.mobile.campuslife.notifications;

public abstract class NotificationsActions {
    public static void attach(NotificationsPresenter p) {
        // no-op
    }

    public static void detach(NotificationsPresenter p) {
        // no-op
    }
}
