/*
 * Contract for the feed presenter, joining the Presenter and Validator roles with the FAB
 * coordinator's intercept, menu-toggle and menu-item callbacks, and adding view attachment,
 * reload, filter position and count updates.
 */
package com.renrilor.south.florida.mobile.campuslife.feedview;

import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Presenter;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Validator;
import com.renrilor.south.florida.mobile.campuslife.widgets.fab.DubLabFabButtonCoordinator;

public interface FeedPresenter extends Presenter, Validator, DubLabFabButtonCoordinator.FabInterceptor, DubLabFabButtonCoordinator.OnMenuToggleListener, DubLabFabButtonCoordinator.OnMenuItemClickListener {

    void attachView(FeedView feedView);

    void refresh();

    void setPosition(int position);

    void updateCounts();
}
