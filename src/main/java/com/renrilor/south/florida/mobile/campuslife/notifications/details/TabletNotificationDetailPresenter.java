/*
 * Creates a notification detail presenter for tablets. It passes its view, filter, context and
 * event bus unchanged to CommonNotificationDetailPresenter and overrides created with an empty
 * body, so the setup the parent would run in created does not happen here.
 */
package com.renrilor.south.florida.mobile.campuslife.notifications.details;

import android.content.Context;

import com.renrilor.south.florida.mobile.campuslife.feedview.internals.FeedItemFilter;
import com.renrilor.south.florida.mobile.campuslife.notifications.NotificationsView;

import org.greenrobot.eventbus.EventBus;

public class TabletNotificationDetailPresenter extends CommonNotificationDetailPresenter {
    public TabletNotificationDetailPresenter(NotificationsView view, FeedItemFilter feedView, Context context, EventBus eventBus) {
        super(view,feedView,context,eventBus);
    }

    // this makes it a no op. No FABs on tablets
    @Override
    public void created() {

    }
}
