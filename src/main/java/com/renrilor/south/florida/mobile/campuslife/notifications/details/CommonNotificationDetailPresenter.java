package com.renrilor.south.florida.mobile.campuslife.notifications.details;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.content.DialogInterface;
import android.support.design.widget.FloatingActionButton;

import com.campus.app.analytics.Analytics;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.common.BasePresenter;
import com.renrilor.south.florida.mobile.campuslife.common.events.LastNotificationDeletedEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.SourceHolder;
import com.renrilor.south.florida.mobile.campuslife.common.events.PreviousNotificationEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.NextNotificationEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.FeedReloadEvent;
import com.renrilor.south.florida.mobile.campuslife.common.util.ActionQueue;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList.Notification;
import com.renrilor.south.florida.mobile.campuslife.feedview.internals.FeedItemFilter;
import com.renrilor.south.florida.mobile.campuslife.notifications.NotificationDetailPresenter;
import com.renrilor.south.florida.mobile.campuslife.notifications.NotificationsView;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class CommonNotificationDetailPresenter extends BasePresenter implements NotificationDetailPresenter {
    private NotificationsView view;
    private Context context;
    private FeedItemFilter feedView;
    private EventBus eventBus;

    public CommonNotificationDetailPresenter(NotificationsView view, FeedItemFilter feedView, Context context, EventBus eventBus) {
        this.view = view;
        this.feedView = feedView;
        this.context = context;
        this.eventBus = eventBus;
    }

    @Override
    protected void registerBus() {}


    private void refresh() {

    }

    /**
     * A blank key skips the state change. The key is still returned to the caller.
     */
    private String applyStateChange(PushNotificationStateStore.NotificationAction action, Notification n) {
        String key = n.getUniqueKey();
        if (!CommonUtils.isBlank(key)) {
            // Change the notification's state
            PushNotificationStateStore.applyNotificationAction(context, Analytics.NOTIFICATION_EVENT, action, key);
            refresh();
        }
        return key;
    }

    /**
     * Asks the user to confirm the action. Actions other than DELETE, READ and UNREAD get an empty
     * message.
     */
    private void confirmAction(PushNotificationStateStore.NotificationAction action, Notification notification) {
        String message = "";
        if (action == PushNotificationStateStore.NotificationAction.DELETE) {
            message = context.getString(R.string.delete_notifications_message);
        }
        else if (action == PushNotificationStateStore.NotificationAction.READ) {
            message = context.getString(R.string.read_notifications_message);
        }
        else if (action == PushNotificationStateStore.NotificationAction.UNREAD) {
            message = context.getString(R.string.unread_notifications_message);
        }

        DialogFactory.createTwoButtonDialog(context, message
                , context.getString(R.string.ok)
                , context.getString(R.string.cancel)
                , (confirm, which) -> {
                    //positive
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        PushNotificationStateStore.applyNotificationAction(context, Analytics.NOTIFICATION_EVENT, action, notification.getUniqueKey());
                        // if this is the last index
                        if ((PushNotificationStateStore.pendingCount+1) >= ActionQueue.size()) {
                            // if this is the last index and there is more than 1, go to previous
                            if (PushNotificationStateStore.pendingCount - 1 >= 0) {
                                eventBus.post(new PreviousNotificationEvent());
                            }
                            // on the first index go home
                            else {
                                eventBus.post(new LastNotificationDeletedEvent());
                            }
                        } else {
                            eventBus.post(new NextNotificationEvent());
                        }
                        // After a delete of the last item, pendingCount is lowered so it stays
                        // inside the shorter queue.
                        if (action == PushNotificationStateStore.NotificationAction.DELETE) {
                            if (PushNotificationStateStore.pendingCount >= ActionQueue.size()-1) {
                                PushNotificationStateStore.pendingCount--;
                            }
                        }
                        eventBus.post(new FeedReloadEvent());
                    }
                    // The dialog is dismissed on any button, cancel included.
                    confirm.dismiss();


                }).show();
    }

    @Override
    public void onItemClick(FloatingActionButton fab, int id) {
        Notification notification = currentNotification();
        if (notification == null) {
            return;
        }
        // The icon shows the state that the next click will set. A notification that is currently
        // unread is marked read, and the reverse.
        if (id == R.drawable.icon_markunread || R.drawable.icon_markread == id) {
            boolean unreadNotificationsContains = !feedView.isMissingMapping(notification);
            if (unreadNotificationsContains) {
                view.setFabIcon(id, R.drawable.icon_markread);
            }
            else {
                view.setFabIcon(id, R.drawable.icon_markunread);
            }
            applyStateChange(unreadNotificationsContains ? PushNotificationStateStore.NotificationAction.UNREAD :PushNotificationStateStore.NotificationAction.READ, notification);
            eventBus.post(new SourceHolder(notification));
            view.showNotification(notification);
        } else if (id == R.drawable.trash) {
            confirmAction(PushNotificationStateStore.NotificationAction.DELETE, notification);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void created() {
        Notification notification = currentNotification();
        // Both branches add the same icon, so the first icon does not depend on the current state.
        boolean unreadNotificationsContains = !feedView.isMissingMapping(notification);
        if (unreadNotificationsContains) {
            view.addFabButton(R.drawable.icon_markunread);
        }
        else {
            view.addFabButton(R.drawable.icon_markunread);
        }
        view.addFabButton(R.drawable.trash);
    }

    /**
     * Returns null when pendingCount is beyond the end of the queue.
     */
    private Notification currentNotification() {
        List<NotificationList.Notification> notifications = ActionQueue.snapshot();
        if (notifications.size() > PushNotificationStateStore.pendingCount) {
            return notifications.get(PushNotificationStateStore.pendingCount);
        }
        return null;
    }
}
