/*
 * Builds the push-notification settings list. When the system reports notifications disabled for
 * the app, onStart shows only a header row and an empty, disabled academic entry. Otherwise it
 * shows an academic section of push subscriptions and, given an API key and a stored account, an
 * email account row. Tapping the header row posts DisablePushNotificationButtonClickEvent, which
 * this presenter receives and answers by opening system settings through the navigator. Pending
 * changes are pushed through PushSettingsUpdater on each ON_PAUSE, and the apply and cancel
 * buttons detach and attach the presenter through NotificationsActions.
 */
package com.renrilor.south.florida.mobile.campuslife.notifications.internals;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NotificationManagerCompat;

import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.common.BasePresenter;
import com.renrilor.south.florida.mobile.campuslife.common.events.DisablePushNotificationButtonClickEvent;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuItem2;
import com.renrilor.south.florida.mobile.campuslife.common.util.DirectoryStore;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.PushSubscription;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.DetailRowItem;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailAccount;
import com.renrilor.south.florida.mobile.campuslife.email.store.ApiKeyUtils;
import com.renrilor.south.florida.mobile.campuslife.email.store.EmailAccountUtils;
import com.renrilor.south.florida.mobile.campuslife.notifications.NotificationsActions;
import com.renrilor.south.florida.mobile.campuslife.notifications.NotificationsPanel;
import com.renrilor.south.florida.mobile.campuslife.notifications.NotificationsPresenter;
import com.renrilor.south.florida.mobile.campuslife.notifications.model.NotificationHeaderItem;
import com.renrilor.south.florida.mobile.campuslife.notifications.model.NotificationItem;
import com.renrilor.south.florida.mobile.campuslife.notifications.push.PushSettingsUpdater;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class PushPhoneBaseNotificationsPresenter extends BasePresenter implements NotificationsPresenter {

    private NotificationsPanel view;
    private final Context context;
    private PushSettingsUpdater updater;
    /**
     * Null when the fragment's context is not an Activity; the settings-click handler then does
     * nothing.
     */
    private AndroidSettingsNavigator navigator;

    private final NotificationManagerCompat notificationManager;

    public PushPhoneBaseNotificationsPresenter(NotificationsPanel view, Context context, PushSettingsUpdater updater, AndroidSettingsNavigator navigator) {
        this.view = view;
        this.notificationManager = NotificationManagerCompat.from(context);
        this.context = context;
        this.updater = updater;
        this.navigator = navigator;
    }

    /**
     * Inverts the compat check of whether the user allows notifications for this app.
     */
    private boolean areNotificationsDisabled() {
        return !notificationManager.areNotificationsEnabled();
    }


    @Override
    public void loadNotifications() {
        NotificationsActions.detach(this);
    }

    @Override
    public void clearSelection() {
        NotificationsActions.attach(this);
    }

    @Subscribe
    public void disablePushNotificationButtonClick(DisablePushNotificationButtonClickEvent event) {
        // Only a failed launch leads to showLoading, which the fragment turns into an alert asking
        // the user to enable notifications from the system menu. Posting to the main looper keeps
        // that dialog on the UI thread, whichever thread delivered the event.
        if (navigator != null && !navigator.openAppNotificationSettings()) {
            new Handler(Looper.getMainLooper()).post(() -> view.showLoading());
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_PAUSE)
    public void onPause() {
        updater.pushSettingsChanges();
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        final List<ListItem> data = new ArrayList<>(1);
        boolean hasSources = false;

        List<MenuItem2> children = new ArrayList<>();

        // The disabled case wraps the header row and a placeholder academic entry in one container
        // item with hidden set to false. hideLoading is not called on this path, so no divider is
        // added.
        if (areNotificationsDisabled()) {
            children.add(new NotificationHeaderItem());
            ListItem academicListItem = new ListItem(Collections.emptyList()) {{
                label = context.getString(R.string.cat_academic);
                hidden = true;
                visible = false;
                enabled = false;
            }};
            children.add(academicListItem);

            data.add(new ListItem(children) {{
                hidden = false;
            }});
        } else {
            // Same rule as the local presenter: rows appear only when a data source is active and
            // the store is non-empty.
            if (CommonUtil.hasActiveDataSource() && !DirectoryStore.isEmpty()) {
                hasSources = true;
            }

            if (hasSources) {
                for (PushSubscription pushSource : DirectoryStore.getAll()) {
                    // Built with the one-argument constructor, whereas the local presenter also
                    // passes true. DetailOptionViewHolder chooses between the push flags and the
                    // plain active flags by the item's selected field.
                    NotificationItem sourceItem = new NotificationItem(pushSource);
                    children.add(sourceItem);
                }
            }

            final boolean hasSourcesFinal = hasSources;
            data.add(new ListItem(children) {{
                label = context.getString(R.string.cat_academic);
                enabled = hasSourcesFinal;
                hidden = true;
                visible = hasSourcesFinal;
            }});

            if (ApiKeyUtils.hasApiKey()) {
                // An email row is added only when an API key exists and an account loads; a null
                // account leaves just the academic section.
                EmailAccount account = EmailAccountUtils.loadAccount();
                if (account != null) {
                    data.add(new ListItem(Collections.singletonList(new DetailRowItem(account))) {{
                        label = context.getString(R.string.cat_email);
                        enabled = true;
                        hidden = true;
                        visible = true;
                    }});
                }
            }
            view.hideLoading();
        }

        // Runs on both paths, so the list adapter is replaced on every start.
        view.setItems(data);
    }

}
