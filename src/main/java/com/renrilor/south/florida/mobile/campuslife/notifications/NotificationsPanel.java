/*
 * Declares the notifications list panel: it consumes lists, handles view clicks, and can show or
 * hide loading, refresh, or show an empty state.
 */
package com.renrilor.south.florida.mobile.campuslife.notifications;

import android.view.View;

import com.renrilor.south.florida.mobile.campuslife.common.interfaces.ListConsumer;

public interface NotificationsPanel extends View.OnClickListener, ListConsumer {
    void showLoading();
    void hideLoading();
    void refresh();
    void showEmpty();
}
