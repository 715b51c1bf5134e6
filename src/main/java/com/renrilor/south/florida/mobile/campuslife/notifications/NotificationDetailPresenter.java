/*
 * Declares the presenter contract for a notification detail screen: a Presenter that also handles
 * clicks on menu items of the floating action button menu, receiving the button and a resource id.
 */
package com.renrilor.south.florida.mobile.campuslife.notifications;

import android.support.design.widget.FloatingActionButton;

import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Presenter;
import com.renrilor.south.florida.mobile.campuslife.widgets.fab.DubLabFabButtonCoordinator;

public interface NotificationDetailPresenter extends Presenter, DubLabFabButtonCoordinator.OnMenuItemClickListener {
    @Override
    void onItemClick(FloatingActionButton fab, int resourceId);
}
