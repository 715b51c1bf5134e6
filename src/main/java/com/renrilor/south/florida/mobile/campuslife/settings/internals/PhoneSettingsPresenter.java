/*
 * Builds the phone settings menu on each ON_START and reacts to row selections received as
 * EventBus subscriptions. Rows are added conditionally from feature checks (biometric,
 * notifications, email, institution, chat, app review, login state), then handed to the view as
 * one visible ListItem, and the inherited selectedId re-marks the chosen row. Choosing the
 * institution row swaps in a selection screen tracked by selectionScreenShowing. That flag is
 * saved and restored with instance state and is undone by isValid() when back navigation arrives
 * through the base onClick.
 */
package com.renrilor.south.florida.mobile.campuslife.settings.internals;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.content.ContextCompat;

import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.chat.ChatHelper;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuItem2;
import com.renrilor.south.florida.mobile.campuslife.common.model.ValueItem;
import com.renrilor.south.florida.mobile.campuslife.common.util.DirectoryStore;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.email.store.ApiKeyUtils;
import com.renrilor.south.florida.mobile.campuslife.email.store.PrefsStore;
import com.renrilor.south.florida.mobile.campuslife.search.ui.SearchItemViewHolder.SelectedModelEvent;
import com.renrilor.south.florida.mobile.campuslife.settings.SettingsView;
import com.renrilor.south.florida.mobile.campuslife.settings.a.SettingsHeader;
import com.renrilor.south.florida.mobile.campuslife.settings.a.SettingsItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;

public class PhoneSettingsPresenter extends BaseSettingsPresenter {
    private SettingsItem chatItem;
    private SettingsItem rateAppItem;
    private SettingsHeader logoutItem;
    private final BiometricLoginChecker fingerPrintChecker;
    private final ReviewAppChecker reviewAppChecker;
    private final NotificationManagerCompat notificationManager;

    public PhoneSettingsPresenter(SettingsView view, BiometricLoginChecker fingerPrintChecker, ReviewAppChecker appChecker, Context context){
        super(view, context);
        this.fingerPrintChecker = fingerPrintChecker;
        reviewAppChecker = appChecker;
        notificationManager = NotificationManagerCompat.from(context);
    }

    private void updateTitle(){
        view.setScreenTitle(getHomeTextLabel());
    }

    /**
     * Set while the institution selection screen replaces the list. onStart re-shows that screen
     * after a rebuild, and saveState/restoreState carry the flag across recreation.
     */
    private boolean selectionScreenShowing;
    private static final String SelectionScreenKey = "SELECTION_SCREEN_IS_SHOWING_KEY";

    @Override
    public void saveState(Bundle outState) {
        super.saveState(outState);

        outState.putBoolean(SelectionScreenKey, selectionScreenShowing);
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
    public void restoreState(Bundle savedInstanceState) {
        super.restoreState(savedInstanceState);

        // getBoolean returns false when the key is missing, so a bundle saved without it leaves
        // the list showing.
        selectionScreenShowing = savedInstanceState.getBoolean(SelectionScreenKey);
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

    /**
     * Returns true only when it closed the selection screen, which makes the base onClick stop;
     * false lets the back click reach the view. For example, after tapping the institution row,
     * the first back restores the settings title and list, and the second reaches view.onClick.
     */
    @Override
    public boolean isValid() {
        boolean willExit = false;

        if(selectionScreenShowing){
            selectionScreenShowing = false;
            view.hideSelectionScreen();
            view.setScreenTitle(context.getString(R.string.settings));

            willExit = true;
        }

        return willExit;
    }

    private SettingsItem institutionItem;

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
    public void onSelected(SettingsItem item) {
        // Recorded before branching, so the next onStart re-marks this row even when the row
        // opened another screen.
        selectedId = item.viewType;

        if (item.viewType == R.id.logout_from_settings) {
            showLogoutDialog();
        } else if (item.viewType == R.id.settings_institution_container_id) {
            selectionScreenShowing = true;
            this.view.showSelectionScreen();

            updateTitle();
        } else {
            this.view.openScreen(item.viewType);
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

        menuItemList.add(new SettingsItem(R.id.settings_ModuleMgm_custom_button_id) {
            {
                labelResId = R.string.module_management;
            }
        });

        // && binds tighter than ||, so this is the API key alone, or an active data source
        // together with push subscriptions.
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

        if (hasConfigName()) {
            // Each ValueItem built from default_settings_inset sits between groups of rows; this
            // one comes before the institution row.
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

        if(ChatHelper.isChatAvailable()) {
            chatItem = new SettingsItem(R.id.settings_chat_container_id) {
                {
                    subtitle = null;
                    label = context.getString(R.string.chat_settings_profile_label);
                }
            };
            menuItemList.add(chatItem);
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

        // The check skips re-marking when selectedId is 0 (nothing chosen yet) or -1 (restored
        // without a saved id). Otherwise only the SettingsItem whose viewType equals selectedId is
        // marked selected, and every other SettingsItem is cleared.
        if (selectedId > 0) {
            for (MenuItem2 item : menuItemList) {
                if (item instanceof SettingsItem) {
                    SettingsItem i = (SettingsItem) item;
                    i.selected = i.viewType == selectedId;
                }
            }
        }

        // Brings back the selection screen and its title after a rebuild, for example once
        // restoreState has set the flag.
        if(selectionScreenShowing){
            updateTitle();
            view.showSelectionScreen();
        }
    }
}
