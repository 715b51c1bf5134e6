/*
 * Builds the local notification-settings list on a phone screen: an academic section with one row
 * per stored push subscription and, when an API key exists, an email section listing muted
 * addresses. onStart assembles the sections and passes them to the panel through showSections. The
 * email rows it creates are kept in items, so applyChanges can later read which ones the user
 * selected. The panel's apply and cancel buttons call loadNotifications and clearSelection, which
 * push or resync settings through the shared PushSettingsUpdater and then finish the hosting
 * activity.
 */
package com.renrilor.south.florida.mobile.campuslife.notifications.internals;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;

import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.common.BasePresenter;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuItem2;
import com.renrilor.south.florida.mobile.campuslife.common.model.TextItem;
import com.renrilor.south.florida.mobile.campuslife.common.util.DirectoryStore;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.PushSubscription;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailAddress;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailManageItem;
import com.renrilor.south.florida.mobile.campuslife.email.send.EmailSendState;
import com.renrilor.south.florida.mobile.campuslife.email.store.ApiKeyUtils;
import com.renrilor.south.florida.mobile.campuslife.email.store.MuteManager;
import com.renrilor.south.florida.mobile.campuslife.notifications.NotificationsPanel;
import com.renrilor.south.florida.mobile.campuslife.notifications.NotificationsPresenter;
import com.renrilor.south.florida.mobile.campuslife.notifications.model.NotificationItem;
import com.renrilor.south.florida.mobile.campuslife.notifications.push.PushSettingsUpdater;
import com.renrilor.south.florida.mobile.campuslife.ui.Activity;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;

public class LocalNotificationsPresenter extends BasePresenter implements NotificationsPresenter {

    protected final NotificationsPanel view;
    protected final Activity activity;
    protected final PushSettingsUpdater updater;
    /**
     * Email rows from the last onStart. This stays null until then, and also when no API key
     * exists; in that case applyChanges does nothing.
     */
    private List<MenuItem2> items;

    public LocalNotificationsPresenter(NotificationsPanel view, Activity activity, PushSettingsUpdater updater) {
        this.view = view;
        this.activity = activity;
        this.updater = updater;
    }

    /**
     * The first row is a heading with unmute instructions. A null or empty mute list yields a
     * single "none" text row; otherwise there is one EmailManageItem per muted address, in the
     * list's order.
     */
    private List<MenuItem2> createItems() {
        List<MenuItem2> items = new ArrayList<>();
        items.add(new TextItem(activity.getString(R.string.muted), activity.getString(R.string.unmute_instructions)));
        List<EmailAddress> mutedList = MuteManager.getMutedList();
        if (mutedList == null || mutedList.isEmpty()) {
            items.add(new TextItem(null, activity.getString(R.string.none)));
        } else {
            for (EmailAddress address : mutedList) {
                items.add(new EmailManageItem(address));
            }
        }
        return items;
    }

    @Override
    protected void registerBus() {

    }


    /**
     * Hides the done control, shows and wires the bottom buttons, adds the list divider, then
     * swaps in the adapter. The tablet subclass overrides this to skip the first step.
     */
    protected void showSections(List<ListItem> data) {
        view.showEmpty();
        view.refresh();
        view.hideLoading();
        view.setItems(data);
    }

    @Override
    public void loadNotifications() {
        // Selected addresses are unmuted before settings are pushed and the activity finishes, so
        // the unmutes are in place before the screen closes.
        applyChanges();
        updater.pushSettingsChanges();
        activity.finish();
    }

    @Override
    public void clearSelection() {
        updater.syncSettings();
        activity.finish();
    }

    /**
     * Unmutes every selected email row. EmailSendState is posted at most once, and only if at
     * least one address was unmuted; for example, two selected rows give two unmute calls and one
     * event.
     */
    void applyChanges() {
        if (items != null) {
            boolean changed = false;
            for (MenuItem2 item : items) {
                if (item instanceof EmailManageItem) {
                    EmailManageItem manageItem = (EmailManageItem) item;
                    if (manageItem.selected) {
                        MuteManager.unmute(manageItem.address);
                        changed = true;
                    }
                }
            }

            if (changed) {
                EventBus.getDefault().post(new EmailSendState());
            }
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        final List<ListItem> data = new ArrayList<>(1);

        // Academic rows are built only when an active data source exists and the directory store
        // holds entries. Otherwise the section stays empty, disabled and invisible.
        boolean hasSources = false;
        List<MenuItem2> academicSources = new ArrayList<>();
        if (CommonUtil.hasActiveDataSource() && !DirectoryStore.isEmpty()) {
            hasSources = true;
        }

        if (hasSources) {
            for (PushSubscription pushSource : DirectoryStore.getAll()) {
                academicSources.add(new NotificationItem(pushSource, true));
            }
        }

        final boolean hasSourcesFinal = hasSources;
        // Double-brace initialisers set the ListItem fields. The visible value set here is
        // replaced in the fragment's setItems, which marks only the section whose label equals the
        // requested category.
        data.add(new ListItem(academicSources) {{
            label = activity.getString(R.string.cat_academic);
            enabled = hasSourcesFinal;
            hidden = true;
            visible = hasSourcesFinal;
            tag = "Academic sources below. Double tap to toggle list visibility or swipe to update source individually.";
        }});

        if (ApiKeyUtils.hasApiKey()) {
            items = createItems();
            data.add(new ListItem(items) {{
                label = activity.getString(R.string.cat_email);
                enabled = true;
                hidden = true;
                visible = false;
                tag = "Email sources below. Double tap to toggle list visibility or swipe to update source individually.";
            }});
        }

        showSections(data);
    }
}
