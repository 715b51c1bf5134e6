/*
 * Drives the tablet settings screen. onStart builds the same kind of menu as the phone presenter,
 * but with module management selected by default. Row selections set the view's title and tell it
 * which settings content to show: modules, notifications, chat settings or institution selection.
 * Chat and module-management content report deeper navigation back through EventBus events, which
 * set the showingModules, rearrangeEnabled and showingSubScreen flags. isValid(), reached through
 * the base onClick on back navigation, unwinds one of those levels per call and reports whether it
 * consumed the click.
 */
package com.renrilor.south.florida.mobile.campuslife.settings.internals;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.chat.ChatHelper;
import com.renrilor.south.florida.mobile.campuslife.common.events.PersistEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.ChatBlockedMembersClickEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.ChatHiddenChannelClickEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.RearrangeDisabledEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.RearrangeEnabledEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.ChatPushNotificationsClickEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.DisableReorderEvent;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuItem2;
import com.renrilor.south.florida.mobile.campuslife.common.model.ValueItem;
import com.renrilor.south.florida.mobile.campuslife.common.util.DirectoryStore;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.email.store.ApiKeyUtils;
import com.renrilor.south.florida.mobile.campuslife.email.store.PrefsStore;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.ui.ModuleItemViewHolder.ModuleClickEvent;
import com.renrilor.south.florida.mobile.campuslife.search.ui.SearchItemViewHolder.SelectedModelEvent;
import com.renrilor.south.florida.mobile.campuslife.settings.SettingsView;
import com.renrilor.south.florida.mobile.campuslife.settings.a.SettingsHeader;
import com.renrilor.south.florida.mobile.campuslife.settings.a.SettingsItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TabletSettingsPresenterImpl extends BaseSettingsPresenter {

    private SettingsItem rateAppItem;
    /**
     * Back-navigation state: each flag marks one level opened inside a settings section. isValid()
     * clears at most one flag per call, checking them in declaration order: modules, then
     * rearrange, then sub-screen.
     */
    private boolean showingModules = false;
    private boolean rearrangeEnabled = false;
    private SettingsHeader logoutItem;
    private boolean showingSubScreen = false;
    private BiometricLoginChecker fingerPrintChecker;
    private ReviewAppChecker reviewAppChecker;
    private final NotificationManagerCompat notificationManager;

    public TabletSettingsPresenterImpl(SettingsView view, BiometricLoginChecker biometricLoginChecker, ReviewAppChecker reviewAppChecker, Context context) {
        super(view, context);

        this.fingerPrintChecker = biometricLoginChecker;
        this.reviewAppChecker = reviewAppChecker;
        this.notificationManager = NotificationManagerCompat.from(context);
    }

    @Override
    public void attach() {
        // rateAppItem is assigned only in onStart; while it is still null there is nothing to
        // remove.
        if (rateAppItem != null) {
            this.view.removeItem(rateAppItem);
        }
    }

    @Override
    public void detach() {
        // Nulling the field makes a repeated detach do nothing until onStart adds a logout row
        // again.
        if (logoutItem != null) {
            view.removeItem(logoutItem);
            logoutItem = null;
            view.refreshList();
        }
    }

    @Override
    public boolean isValid() {
        // The result is computed before any flag is cleared, so it reports whether any level was
        // open. If showingModules and rearrangeEnabled are both true, one back press clears only
        // showingModules and the next one ends reorder mode.
        boolean willExit = showingModules || rearrangeEnabled || showingSubScreen;

        if (showingModules) {
            // Goes from a single module's details back to the module list, restores the module
            // title, and posts PersistEvent on the default bus.
            view.showModules();
            view.setTitle(context.getString(R.string.tablet_settings_module_title));
            EventBus.getDefault().post(new PersistEvent());
            showingModules = false;
        } else if (rearrangeEnabled) {
            // Reorder mode is ended by posting DisableReorderEvent rather than by calling the view
            // directly.
            EventBus.getDefault().post(new DisableReorderEvent());
            rearrangeEnabled = false;
        } else if(showingSubScreen){
            // Sub-screens are opened only by the chat events below, so back returns to chat
            // settings.
            view.showChatSettings();
            showingSubScreen = false;
        }

        return willExit;
    }

    @Subscribe
    public void onCampusNameChanged(SelectedModelEvent event) {
        // institutionItem stays null when no config name existed at onStart; the list is refreshed
        // either way.
        if (institutionItem != null) {
            institutionItem.subtitle = event.model.description;
        }

        view.refreshList();
    }

    @Subscribe
    public void onChatBlockedMembersClickEvent(ChatBlockedMembersClickEvent event){
        view.setTitle(context.getString(R.string.blocked_member_list_label));
        view.showBlockedMembers();

        showingSubScreen = true;
    }

    @Subscribe
    public void onChatHiddenChannelClickEvent(ChatHiddenChannelClickEvent event){
        view.setTitle(context.getString(R.string.settings_hidden_channels_label));
        view.showHiddenChannels();

        showingSubScreen = true;
    }

    @Subscribe
    public void onChatPushNotificationsClickEvent(ChatPushNotificationsClickEvent event){
        view.setTitle(context.getString(R.string.push_notifications_list_label));
        view.showPushNotifications();

        showingSubScreen = true;
    }

    @Subscribe
    public void onModelClickEvent(ModuleClickEvent event) {
        // Title and subtitle come from the clicked module's title and category; showingModules
        // lets the next back return to the module list.
        view.setTitle(event.item.module.getTitle());
        view.setSubtitle(event.item.module.getCategory());
        showingModules = true;
    }

    @Subscribe
    public void onRearrangeDisabled(RearrangeDisabledEvent event) {
        // Reorder mode changes only the title and the flag here; isValid() leaves reorder mode by
        // posting DisableReorderEvent.
        view.setTitle(context.getString(R.string.tablet_settings_module_management_title));
        rearrangeEnabled = false;
    }

    @Subscribe
    public void onRearrangeEnabled(RearrangeEnabledEvent event) {
        view.setTitle(context.getString(R.string.tablet_settings_module_order_title));
        rearrangeEnabled = true;
    }

    /**
     * Assigned in onStart only when a config name exists; onCampusNameChanged updates its
     * subtitle.
     */
    private SettingsItem institutionItem;

    @Subscribe
    public void onSelected(SettingsItem event) {
        // Recorded for onStart's re-marking. Unlike the phone presenter, the institution row shows
        // its selection screen without setting any back-navigation flag.
        selectedId = event.viewType;

        if (event.viewType == R.id.settings_ModuleMgm_custom_button_id) {
            view.setTitle(context.getString(R.string.tablet_settings_module_title));

            view.showModules();
        } else if (event.viewType == R.id.settings_NotificationsMgm_custom_button_id) {
            view.setTitle(context.getString(R.string.settings_notification_label));
            view.showNotificationSettings();
        }else if (event.viewType == R.id.settings_chat_container_id) {
            view.setTitle(context.getString(R.string.settings_chat_label));
            view.showChatSettings();
        }else if(event.viewType == R.id.settings_institution_container_id){
            // Same rule as getHomeTextLabel in the base class: the configured text when non-empty,
            // otherwise institutions_title.
            final String label = ModuleConfig.moduleSettings.getResource().getString("changeHomeTextLabel");
            view.setTitle(TextUtils.isEmpty(label)
                    ? context.getString(R.string.institutions_title)
                    : label);
            view.showSelectionScreen();
        } else if(event.viewType == R.id.logout_from_settings) {
            showLogoutDialog();
        } else {
            view.openScreen(event.viewType);
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // The 5 is only an initial capacity; the list grows past it as rows are added.
        List<MenuItem2> menuItemList = new ArrayList<>(5);

        if (fingerPrintChecker.isBiometricLoginAvailable()) {
            menuItemList.add(new SettingsItem(R.id.rlFingerPrintAuth) {
                {
                    label =
                            context.getString(R.string.finger_print_authentication_settings_header);
                }
            });
        }

        // Created already selected and kept in a local so the end of onStart can pass it to
        // onSelected when nothing was chosen before.
        SettingsItem moduleItem = new SettingsItem(R.id.settings_ModuleMgm_custom_button_id) {
            {
                labelResId = R.string.module_management;
                selected = true;
            }
        };

        menuItemList.add(moduleItem);

        // && binds tighter than ||: API key alone, or active data source with push subscriptions.
        if (ApiKeyUtils.hasApiKey() || CommonUtil.hasActiveDataSource() && !DirectoryStore.isEmpty()) {
            final boolean notificationsEnabled = notificationManager.areNotificationsEnabled();

            menuItemList.add(new SettingsItem(R.id.settings_NotificationsMgm_custom_button_id) {
                {
                    labelResId = R.string.settings_notification_label;
                    // A null subtitle shows nothing; only when the system reports notifications
                    // off for this app does the row read Disabled.
                    subtitle = notificationsEnabled
                            ? null
                            : "Disabled";
                }
            });
        }

        if (Util.hasEmailAccount()) {
            menuItemList.add(new SettingsItem(R.id.settings_email_custom_button_id) {
                {
                    labelResId = R.string.email;
                    subtitle = PrefsStore.describeDisabledReason(context);
                }
            });
        }

        // Chat comes before the institution group here, the reverse of the phone order, and this
        // row is not kept in a field.
        if(ChatHelper.isChatAvailable()) {

            menuItemList.add(new SettingsItem(R.id.settings_chat_container_id) {
                {
                    subtitle = null;
                    label = context.getString(R.string.chat_settings_profile_label);
                }
            });
        }

        if (hasConfigName()) {
            menuItemList.add(new ValueItem(R.dimen.default_settings_inset));

            final String institutionName = getConfigDisplayName();
            // Kept in a field so onCampusNameChanged can replace its subtitle when another campus
            // is picked.
            institutionItem = new SettingsItem(R.id.settings_institution_container_id) {
                {
                    subtitle = institutionName;
                    label = getHomeTextLabel();
                }
            };
            menuItemList.add(institutionItem);
        }

        menuItemList.add(new ValueItem(R.dimen.default_settings_inset));

        if (reviewAppChecker.isReviewAppAvailable()) {
            // Kept in a field so attach() can remove it from the view.
            rateAppItem = new SettingsItem(R.id.settings_RateApp_custom_button_id) {
                {
                    labelResId = R.string.rate_app;
                    arrowVisible = false;
                }
            };
            menuItemList.add(rateAppItem);
        }

        menuItemList.add(new SettingsItem(R.id.settings_feedback_custom_button_id) {
            {
                labelResId = R.string.give_feedback;
                arrowVisible = false;
            }
        });

        menuItemList.add(new ValueItem(R.dimen.default_settings_inset));

        menuItemList.add(new SettingsHeader(R.id.settings_reset_id) {
            {
                labelResId = R.string.tablet_settings_reset_label;
                textColor = ContextCompat.getColor(context, R.color.warning_color);
                arrowVisible = false;
            }
        });

        if (CommonUtil.isLoggedIn()) {
            menuItemList.add(new ValueItem(R.dimen.default_settings_inset));

            // Kept in a field so detach() can remove it and refresh the list.
            logoutItem = new SettingsHeader(R.id.logout_from_settings) {
                {
                    labelResId = R.string.logout;
                    arrowVisible = false;
                    textColor = ContextCompat.getColor(context,
                            R.color.module_management_fragment_header_color);
                }
            };
            menuItemList.add(logoutItem);
        }

        // All rows reach the view wrapped in a single ListItem with hidden set to false.
        view.setItems(
                Collections.<ListItem>singletonList(new ListItem(menuItemList) {
                    {
                        hidden = false;
                    }
                })
        );

        // With a prior selection, only the matching SettingsItem stays selected. This also clears
        // the module row's initial selected flag when another row had been chosen.
        if (selectedId > 0) {
            for (MenuItem2 item : menuItemList) {
                if (item instanceof SettingsItem) {
                    SettingsItem i = (SettingsItem) item;
                    i.selected = i.viewType == selectedId;
                }
            }
        } else {
            // With no prior selection (0, or -1 after a restore without a saved id), module
            // management is selected through onSelected. That call sets selectedId and shows the
            // modules with their title, so a first start opens on module management.
            onSelected(moduleItem);
        }
    }
}
