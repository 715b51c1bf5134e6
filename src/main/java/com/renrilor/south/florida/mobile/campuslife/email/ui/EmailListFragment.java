/*
 * Shows one dashboard tab's list of email messages and lets the user open, reply to, mute, delete
 * or mark them read or unread. onViewCreated wires the views and calls loadAccountAndEmails, which
 * chains AccountLoadTask, an optional DelayedTask retry, and EmailLoadTask; the loaded list
 * becomes a new EmailListAdapter, after which the header popup, navigation arrows, enable panel
 * and search helper are set up. Row and arrow clicks reach onClick through position tags that
 * EmailAdapterListener and updateNavArrows store on views, and FabController together with the
 * bottom bar drives multi-select. When getDetailContainer is null, the detail replaces the list in
 * a child fragment tagged "EmailMessageItem"; otherwise it goes into the activity's container. The
 * static flags configChanging and detailShown are shared by every instance.
 */
package com.renrilor.south.florida.mobile.campuslife.email.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.Courses;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.TaskExecutor;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.decor.DividerItemDecoration;
import com.renrilor.south.florida.mobile.campuslife.common.events.ToggleState;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.TabView;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Updatable;
import com.renrilor.south.florida.mobile.campuslife.common.util.PushNotifications;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.NotificationManagementScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.DashboardCallbacks;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.ContentView;
import com.renrilor.south.florida.mobile.campuslife.email.EmailServices;
import com.renrilor.south.florida.mobile.campuslife.email.RowListener;
import com.renrilor.south.florida.mobile.campuslife.email.SelectionHost;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailAccount;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailMessage;
import com.renrilor.south.florida.mobile.campuslife.email.send.EmailSendQueue;
import com.renrilor.south.florida.mobile.campuslife.email.send.EmailSendState;
import com.renrilor.south.florida.mobile.campuslife.email.store.ApiKeyUtils;
import com.renrilor.south.florida.mobile.campuslife.email.store.EmailAccountUtils;
import com.renrilor.south.florida.mobile.campuslife.email.store.EmailEnabledUtils;
import com.renrilor.south.florida.mobile.campuslife.email.store.MessagesUtils;
import com.renrilor.south.florida.mobile.campuslife.email.store.MuteManager;
import com.renrilor.south.florida.mobile.campuslife.email.view.EmailListAdapter;
import com.renrilor.south.florida.mobile.campuslife.email.view.FabMenuController;
import com.renrilor.south.florida.mobile.campuslife.email.view.SearchHeaderController;
import com.renrilor.south.florida.mobile.campuslife.notifications.ui.NotificationsManagementFragment;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.renrilor.south.florida.mobile.campuslife.widgets.fab.DubLabFabButtonCoordinator;

import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Email list fragment.
 */
public class EmailListFragment extends AbstractEmailFragment implements
        SwipeRefreshLayout.OnRefreshListener, View.OnClickListener, DashboardCallbacks,
        SearchHeaderController.SearchHeaderListener, SelectionHost, EmailFilterPopup.FilterCallback, ContentView {

    /**
     * Static, so it outlives any single instance. onRefresh sets it and onCreateView clears it;
     * onDetach resets the filter, search and detailShown only while it is false.
     */
    private static boolean configChanging;
    /**
     * Static flag set by onSearchShown and cleared by onSearchHidden and by onDetach. It decides
     * whether the search header is shown again and whether a back press collapses the search.
     */
    private static boolean detailShown;

    /**
     * Stays null until EmailLoadTask delivers a non-null list. getCount, applyFilter and onClick
     * use it without a null check, so they expect loading to have finished.
     */
    private EmailListAdapter adapter;
    private RecyclerView recyclerView;
    private FabController fabController;
    private SwitchCompat enableSwitch;

    private TextView enableText;
    private SearchHeaderController tutorialHelper;
    private ImageView previousNotificationButton;
    private TextView enableSubtext;
    private View settingsEnableView;
    /**
     * Null means not yet resolved. resolveCurrentTab fills it once from the host's selected tab
     * title, and onTitleChanged overwrites it on every title change.
     */
    private Boolean isCurrentTab;
    /**
     * Index 0 wraps the list and index 1 wraps the error container (swipeRefresh2), so
     * pull-to-refresh also works while an error is shown. Both use this fragment as their refresh
     * listener.
     */
    private SwipeRefreshLayout[] swipeRefreshLayouts;
    private ImageView nextNotificationButton;
    // Swipe
    private com.chauthai.swipereveallayout.ViewBinderHelper viewBinderHelper;
    /**
     * Controller taken from getController in onViewCreated. setRefreshing and getActionHost calls
     * are routed through it.
     */
    private SelectionHost navigator;
    private View progressBarContainer;
    /**
     * Elapsed-realtime timestamp of the last click that onClick accepted. It backs the 750 ms
     * double-tap guard.
     */
    private long lastClickTime;
    /**
     * Built lazily by updateBottomBar the first time the selection UI refreshes. Until then
     * resetBottomBar, confirmDeleteSelected and markSelectedRead return early.
     */
    private BottomBarViews bottomBarViews;
    private View bottomTabMenu;
    private TextView feedTabTitle;
    /**
     * Filter popup created inside a posted runnable in setupHeader. While it is null,
     * refreshTabState does nothing.
     */
    private EmailFilterPopup notificationsHeader;

    /**
     * Disables the delete actions of the bottom bar. Requires that {@link BottomBarViews} views are set.
     */
    private void resetBottomBar() {
        // Only the delete controls are greyed out and detached here; the mark-read controls keep
        // whatever updateMarkReadActions set. It is called when select-all is checked.
        if (bottomTabMenu == null || bottomBarViews == null) return;
        bottomBarViews.deleteText.setOnClickListener(null);
        bottomBarViews.deleteImage.setOnClickListener(null);
        bottomBarViews.deleteText.setTextColor(bottomBarViews.inactiveColor);
        bottomBarViews.deleteImage.setColorFilter(new PorterDuffColorFilter(
                bottomBarViews.inactiveColor, PorterDuff.Mode.SRC_ATOP));
    }

    private void confirmDeleteSelected() {
        // The selection is captured before the dialog opens, and the positive button acts on this
        // captured list even if the selection changes while the dialog is showing.
        final List<EmailMessage> messages = adapter.getSelectedMessages();
        if (messages.isEmpty() || bottomBarViews == null) return;
        Context context = getContext();
        if (context == null) return;
        Dialog d = DialogFactory.createTwoButtonDialog(context, getString(R.string.email_confirm_delete),
                context.getString(R.string.ok), context.getString(R.string.cancel),
                (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        // Marks the messages read locally, then sends the delete to the service
                        // with the stored API key. Selection mode is left before the adapter
                        // receives the messages and redraws, and the tab badge then follows the
                        // new unread count.
                        MessagesUtils.markMessagesRead(messages);
                        EmailServices.deleteMessages(ApiKeyUtils.getApiKey(), messages);

                        exitSelectionMode();
                        adapter.addMessages(messages);
                        adapter.notifyDataSetChanged();

                        refreshBadge();
                    }

                    // Both buttons dismiss the dialog; only the positive button changes any data.
                    dialog.dismiss();
                });
        d.show();
    }

    /**
     * Shows the detail page, or replaces it, depending on configuration.
     */
    private void showDetailFragment(int originalCount, int index, Fragment f) {
        // A null container means single-pane: the detail replaces the list inside this fragment's
        // own email_list_container.
        View container = getDetailContainer();
        if (container == null) {
            if (detailShown) {
                tutorialHelper.hideSearchHeader();
                detailShown = true;
            }
            // Paging and pull-to-refresh are locked and the list and enable panel are hidden while
            // the detail covers them. setRefreshing undoes all of this when the detail is closed.
            disableInteractions();
            setRecyclerVisible(false);
            setSettingsVisible(false);
            // runOnCommit waits until the detail is attached before placing the arrows, using the
            // item count that openEmail captured before the list changed.
            getChildFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.right_to_left, 0)
                    .replace(R.id.email_list_container, f, "EmailMessageItem")
                    .runOnCommit(() -> updateNavArrows(originalCount, index))
                    .commitAllowingStateLoss();
            // The FAB is hidden while the detail is open; setRefreshing shows it again.
            fabController.updateFabVisibility(false);
        } else {
            // Two-pane: the detail goes into the activity's container, the list stays usable, and
            // no arrows are updated here.
            FragmentActivity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.getSupportFragmentManager()
                        .beginTransaction()
                        .replace(container.getId(), f, "EmailMessageItem")
                        .commitAllowingStateLoss();
            }
        }
    }

    private void openEmail(int index, EmailMessage message) {
        // The count is read before moveMessageAt runs, so updateNavArrows can shift the next index
        // if the adapter now holds fewer items.
        int originalCount = adapter.getItemCount();
        // Only an unread message is flagged read, both locally and on the service. The list and
        // tab badge are then refreshed; already-read messages open directly.
        if (!message.isRead()) {
            List<EmailMessage> messages = Collections.singletonList(message);
            MessagesUtils.setReadFlag(messages, true);
            EmailServices.updateMessages(ApiKeyUtils.getApiKey(), messages);

            adapter.moveMessageAt(index);
            adapter.notifyDataSetChanged();
            refreshBadge();
        }

        Fragment f = new EmailDetailFragment();
        Bundle args = new Bundle();
        // The detail receives the message as serialized bytes under "EmailMessage", plus a flag
        // saying whether it sits in a separate detail container.
        args.putByteArray("EmailMessage",
                Util.serialize(message));
        args.putBoolean("EmailMessage.tablet", getDetailContainer() != null);
        f.setArguments(args);

        showDetailFragment(originalCount, index, f);
    }

    private void updateSelectionCount(List<EmailMessage> currentlySelected) {
        // The selection title is built from the feed_view_filter_format string with the "select"
        // label and the count. For example, three selected messages pass 3 as the number.
        if (currentlySelected == null || feedTabTitle == null) return;
        feedTabTitle.setText(getString(R.string.feed_view_filter_format, getString(R.string.select), currentlySelected.size()));
    }

    private void updateNavArrows(int originalCount, int newIndex) {
        // Arrows are used only in single-pane mode. Each visible arrow's tag holds the adapter
        // position that onClick will open.
        if (getDetailContainer() != null) return;

        if (adapter != null) {
            // -1 is the value setRefreshing and showNextEmailOrEmpty pass to hide both arrows. A
            // list of one item also shows none.
            if (newIndex < 0 || originalCount <= 1) {
                nextNotificationButton.setVisibility(View.INVISIBLE);
                previousNotificationButton.setVisibility(View.INVISIBLE);
            } else {
                if (newIndex > 0) {
                    // The previous target uses the index as given, because items before the opened
                    // one do not move.
                    previousNotificationButton.setTag(newIndex - 1);
                    previousNotificationButton.setVisibility(View.VISIBLE);
                } else {
                    previousNotificationButton.setVisibility(View.INVISIBLE);
                }

                if (newIndex < originalCount  - 1) {
                    int adapterCount = adapter.getItemCount();
                    // Trace: originalCount 5 and index 2, and the adapter now holds 4 because the
                    // opened row left the view. The index becomes 2 - 1 = 1, so the next tag is 2,
                    // which is the row that used to sit at 3.
                    if (originalCount > adapterCount) newIndex -= (originalCount - adapterCount);
                    nextNotificationButton.setTag(newIndex + 1);
                    nextNotificationButton.setVisibility(View.VISIBLE);
                } else {
                    nextNotificationButton.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    private void showNextEmailOrEmpty(EmailMessage curMsg) {
        // Works only in two-pane mode, where it opens position 0 with the message the caller
        // supplies; callers pass adapter.getMessage(0).
        if (getDetailContainer() == null) return;

        if (adapter.getItemCount() > 0) {
            openEmail(0, curMsg);
        } else {
            // With an empty list, the arrows are hidden, the empty message is shown, and the
            // detail pane gets a blank Fragment so the previous message is not left on screen.
            updateNavArrows(-1,-1);
            showError(getString(R.string.email_empty));
            showDetailFragment(-1, -1, new Fragment());
        }
    }

    private void updateBottomBar(List<EmailMessage> selectedMessages) {
        // A null bottomTabMenu means the layout has no bottom bar, so there is nothing to update.
        if (selectedMessages == null || bottomTabMenu == null) return;

        if (bottomBarViews == null) bottomBarViews = new BottomBarViews(bottomTabMenu);

        int color;
        final int warningColor;
        // With no selection, every control is greyed and loses its listener. With a selection, the
        // delete icon takes the warning colour and the text takes the accent colour, and this
        // fragment handles the clicks, dispatching by view id in onClick.
        final boolean enabled = !selectedMessages.isEmpty();
        if (enabled) {
            color = bottomBarViews.activeColor;
            warningColor = bottomBarViews.warningColor;
        } else {
            color = bottomBarViews.inactiveColor;
            warningColor = color;
        }

        final View.OnClickListener listener = enabled ? this : null;
        bottomBarViews.deleteText.setTextColor(color);
        bottomBarViews.deleteText.setOnClickListener(listener);
        bottomBarViews.deleteImage.setColorFilter(new PorterDuffColorFilter(
                warningColor, PorterDuff.Mode.SRC_ATOP));
        bottomBarViews.deleteImage.setOnClickListener(listener);

        bottomBarViews.markReadText.setTextColor(color);
        bottomBarViews.markReadText.setOnClickListener(listener);
        bottomBarViews.readImage.setColorFilter(new PorterDuffColorFilter(
                color, PorterDuff.Mode.SRC_ATOP));
        bottomBarViews.readImage.setOnClickListener(listener);
        // Runs last because it may disable the mark action for a mixed selection, or disable
        // delete when everything is selected.
        updateMarkReadActions(selectedMessages);
    }

    private void setSettingsVisible(boolean visible) {
        // The panel matters only while email is disabled. Once email is enabled, this method
        // leaves the visibility that updateEnableView set.
        if (settingsEnableView == null || !isCurrentTab) return;

        if (EmailEnabledUtils.isEnabled()) return;
        settingsEnableView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void confirmMuteEmail(EmailMessage message) {
        Context ctx = getContext();
        if (ctx == null) return;

        // The prompt names the message sender. Confirming mutes that sender through MuteManager,
        // hands the message to the adapter, redraws the list and refreshes the badge.
        final Dialog d = DialogFactory.createTwoButtonDialog(ctx,
                getString(R.string.email_confirm_mute, message.getFrom().getName()),
                ctx.getString(R.string.ok),
                ctx.getString(R.string.cancel),
                (dialog, which) -> {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        MuteManager.mute(message.getFrom());
                        adapter.addMessages(Collections.singletonList(message));
                        adapter.notifyDataSetChanged();

                        refreshBadge();
                    }
                    dialog.dismiss();
                    // The swiped-open row for this message id is closed whichever button was
                    // pressed.
                    viewBinderHelper.closeLayout(message.getMessageId());
                });
        d.show();
    }

    /**
     * Chain: the account loads in the background; if it is INITIALIZING, a retry comes after a
     * delay; otherwise messages load and the adapter and UI are built. Each stage runs its
     * callback on the main thread through onPostExecute.
     */
    private void loadAccountAndEmails(final String loadingText) {
        setProgressText(loadingText);
        setProgressVisible(true);

        new AccountLoadTask(new Updatable<EmailAccount>() {

            @Override
            public void reset() {

            }

            @Override
            public void setData(final EmailAccount account) {
                // The callback can arrive after the fragment has been detached, so it stops there.
                if (!isAdded()) return;

                // Resolved before any branch runs, because showAuthorizationError reads
                // isCurrentTab.
                resolveCurrentTab();

                // No stored account: the progress is hidden, "No account" is shown, and the
                // service state is reset.
                if (account == null) {
                    setProgressVisible(false);
                    showError("No account");
                    EmailServices.reset();
                    return;
                } else {
                    String status = account.getStatus();
                    // An INVALID status or a disabled account goes to the authorization error path
                    // and loads no messages.
                    if ("INVALID".equals(status) || account.isDisabled()) {
                        setProgressVisible(false);
                        showAuthorizationError();
                        return;
                    } else if ("INITIALIZING".equals(status)) {
                        final String text = getString(R.string.initializing);
                        setProgressText(text);

                        new DelayedTask(new Updatable<Void>() {
                            @Override
                            public void reset() {
                            }

                            @Override
                            public void setData(Void data) {
                                EmailAccountUtils.saveAccount(
                                        EmailServices.getAccount(ApiKeyUtils.getApiKey(), account.getSourceId()));

                                // Retry load
                                loadAccountAndEmails(text);
                            }
                        }, 1500).executeOnExecutor(TaskExecutor.getExecutor());
                        return;
                    }
                }

                setProgressText(getString(R.string.loading_items));

                // Only when there has been no recent fetch is a new account request future stored.
                // Otherwise the messages come straight from MessagesUtils.
                if (!MessagesUtils.isRecentFetch()) {
                    MessagesUtils.setFuture(EmailServices.buildCreateAccountBody(ApiKeyUtils.getApiKey(), account));
                }
                new EmailLoadTask(new Updatable<List<EmailMessage>>() {

                    @Override
                    public void reset() {

                    }

                    @Override
                    public void setData(List<EmailMessage> data) {
                        if (!isAdded()) return;
                        if (data != null) {
                            // A new ViewBinderHelper is created for each adapter and shared with
                            // it, so closeLayout in confirmMuteEmail acts on this adapter's rows.
                            initSwipeHelper();

                            adapter = new EmailListAdapter(data,
                                    new EmailAdapterListener(), viewBinderHelper);
                            recyclerView.setAdapter(adapter);

                            // Order matters: setupHeader reads the adapter's current tab, and
                            // bindNavigationButtons must run before any openEmail, because
                            // updateNavArrows uses the buttons without null checks.
                            fabController.updateFabVisibility(true);
                            setupHeader();
                            bindNavigationButtons();
                            updateEnableView();
                            updateTutorial();

                            // An email named by a push notification takes priority. Otherwise
                            // showNextEmailOrEmpty opens the first message, which happens in
                            // two-pane mode only.
                            if (adapter.getItemCount() > 0) {
                                if (!openPendingEmail()) {
                                    showNextEmailOrEmpty(adapter.getMessage(0));
                                }
                            } else {
                                showError(getString(R.string.email_empty));
                            }
                        } else {
                            showError(getString(R.string.email_empty));
                        }

                        // Runs on every branch, including null data, so the tab badge always
                        // reflects the stored unread count.
                        updateBadge();
                        setProgressVisible(false);
                    }
                }).executeOnExecutor(TaskExecutor.getExecutor());
            }
        }).executeOnExecutor(TaskExecutor.getExecutor());
    }

    private void updateMarkReadActions(List<EmailMessage> selectedMessages) {
        // The label is reset first on every call because onClick reads the label text to decide
        // between marking read and unread.
        bottomBarViews.markReadText.setText(getString(R.string.feed_filter_view_mark_read));
        if (selectedMessages.isEmpty()) return;

        int readCt = 0;
        int unreadCt = 0;
        // The loop stops as soon as both kinds have been seen. For example, [read, unread, read]
        // stops after the second item.
        for (EmailMessage message : selectedMessages) {
            if (message.isRead()) readCt++;
            else unreadCt++;
            if (readCt > 0 && unreadCt > 0) break;
        }

        // A mixed selection disables the mark action. An all-read selection switches the label to
        // "mark unread", and an all-unread selection keeps "mark read".
        if (readCt > 0 && unreadCt > 0) {
            // Mixed
            bottomBarViews.markReadText.setOnClickListener(null);
            bottomBarViews.readImage.setOnClickListener(null);
            bottomBarViews.markReadText.setTextColor(bottomBarViews.inactiveColor);
            bottomBarViews.readImage.setColorFilter(new PorterDuffColorFilter(
                    bottomBarViews.inactiveColor, PorterDuff.Mode.SRC_ATOP));
        } else if (readCt > 0) {
            bottomBarViews.markReadText.setText(getString(R.string.feed_filter_view_mark_unread));
        }

        // When every item is selected, delete is greyed out and detached, even though
        // updateBottomBar had just enabled it.
        if (fabController.getAllSelected()) {
            bottomBarViews.deleteText.setTextColor(bottomBarViews.inactiveColor);
            bottomBarViews.deleteText.setOnClickListener(null);
            bottomBarViews.deleteImage.setColorFilter(new PorterDuffColorFilter(
                    bottomBarViews.inactiveColor, PorterDuff.Mode.SRC_ATOP));
            bottomBarViews.deleteImage.setOnClickListener(null);
        }
    }

    private void setErrorContainerVisible(boolean visible) {
        View root = getView();
        if (root != null) {
            // The error container is the second refresh layout, so showing an error keeps
            // pull-to-refresh available there.
            View swipeRefreshErrorContainer = root.findViewById(R.id.swipeRefresh2);
            if (swipeRefreshErrorContainer != null) {
                swipeRefreshErrorContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    private void showError(String error) {
        // Does nothing when the view is not created or the layout lacks the error text view.
        View root = getView();
        if (root != null) {
            TextView tv = root.findViewById(R.id.email_list_error_text);
            if (tv != null) {
                tv.setText(error);
                setErrorContainerVisible(true);
                tv.invalidate();
            }
        }
    }

    private void setProgressVisible(boolean vis) {
        // progressBarContainer is assigned in onViewCreated, so these helpers must run after it.
        progressBarContainer.setVisibility(vis ? View.VISIBLE : View.GONE);
    }

    private void setProgressText(String text) {
        TextView tv = progressBarContainer.findViewById(R.id.text);
        if (tv != null) {
            tv.setText(text);
        }
    }

    private void setRecyclerVisible(boolean visible) {
        recyclerView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setSwipeEnabled(boolean value) {
        for (SwipeRefreshLayout view : swipeRefreshLayouts) {
            view.setEnabled(value);
        }
    }

    private void refreshTabState(boolean addSelectionMode) {
        // Returns quietly until setupHeader's posted runnable has created the popup.
        if (notificationsHeader == null) return;

        resolveCurrentTab();

        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;

        // Found lazily in the activity's layout rather than in this fragment's view.
        if (feedTabTitle == null) {
            feedTabTitle = activity.findViewById(R.id.feed_tab_title);
        }

        // Off-tab, batch mode is cleared and the method returns without notifying the adapter. The
        // other two branches redraw the list below.
        if (!isCurrentTab) {
            notificationsHeader.setHeaderEnabled(false);
            feedTabTitle.setVisibility(View.GONE);
            adapter.setBatchMode(false);
            return;
        } else if (addSelectionMode) {
            notificationsHeader.setHeaderEnabled(false);
            feedTabTitle.setVisibility(View.VISIBLE);
            updateSelectionUi();
            adapter.setBatchMode(true);
        } else {
            feedTabTitle.setVisibility(View.GONE);
            notificationsHeader.setHeaderEnabled(true);
            adapter.setBatchMode(false);
        }

        adapter.notifyDataSetChanged();
    }

    private void markSelectedRead(boolean read) {
        List<EmailMessage> messages = adapter.getSelectedMessages();
        if (messages.isEmpty() || bottomBarViews == null) return;

        // The list returned by setReadFlag is what gets sent to the service and handed back to the
        // adapter.
        messages = MessagesUtils.setReadFlag(messages, read);
        EmailServices.updateMessages(ApiKeyUtils.getApiKey(), messages);

        exitSelectionMode();
        adapter.addMessages(messages);

        adapter.notifyDataSetChanged();
        refreshBadge();
    }

    private void showAuthorizationError() {
        // The service state is reset in both branches. Off-tab, only the refreshing state is
        // cleared; on-tab, the dialog's OK button, a cancel, or a touch outside all clear it.
        EmailServices.reset();
        if (!isCurrentTab) {
            navigator.setRefreshing(false);
        } else {
            Dialog d = DialogFactory.createTitledDialog(getContext(),
                    getString(R.string.email_authorization_error_desc, getString(R.string.ok)),
                    getString(R.string.ok),
                    null,
                    (dialog, which) -> {
                        dialog.dismiss();
                        navigator.setRefreshing(false);
                    },
                    getString(R.string.email_reauthorize_account)
            );
            d.setOnCancelListener(dialog -> {
                dialog.dismiss();
                navigator.setRefreshing(false);
            });
            d.setCanceledOnTouchOutside(true);
            d.show();
        }
    }

    private boolean openPendingEmail() {
        boolean opened = false;
        // The push extras are cleared whenever they are present, whether or not the message was
        // found, so the same push is not retried. The method returns true only if the email was
        // found in the adapter and opened.
        if (PushNotifications.hasPushExtras()) {
            EmailMessage message = getPendingEmail();
            if (message != null) {
                int pos = adapter.positionOf(message);
                opened = pos >= 0;
                if (opened) {
                    openEmail(pos, message);
                }
            }
            PushNotifications.clearPushExtras();
        }
        return opened;
    }

    private EmailMessage getPendingEmail() {
        // Only an action id of "email" makes the push's unique key be looked up as a message id.
        if ("email".equals(PushNotifications.getPushActionId())) {
            return MessagesUtils.findMessageById(PushNotifications.getPushUniqueKey());
        }

        return null;
    }

    private void ensureTutorialHelper() {
        if (tutorialHelper != null) return;
        // Created once; this fragment serves as both of the helper's callbacks.
        tutorialHelper = new SearchHeaderController(this, this);
    }

    private void initSwipeHelper() {
        viewBinderHelper = new com.chauthai.swipereveallayout.ViewBinderHelper();
        // Only one swiped row can be open at a time.
        viewBinderHelper.setOpenOnlyOne(true);
    }

    private void updateBadge() {
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;

        // Sets the count_shape drawable as the tab icon, then lets refreshBadge decide whether the
        // tab is enabled.
        TabView tabView = getActionHost();
        if (tabView != null) {
            tabView.setTabIcon(getTitle(),
                    android.support.v4.content.ContextCompat.getDrawable(activity, R.drawable.count_shape));
            refreshBadge();
        }
    }

    private void refreshBadge() {
        TabView tabView = getActionHost();
        if (tabView != null) {
            // The tab is enabled only while the unread count is above zero; for example, 0 unread
            // disables it.
            tabView.setTabEnabled(getTitle(), MessagesUtils.getUnreadCount() > 0);
        }
    }

    private void setupHeader() {
        resolveCurrentTab();
        final FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;

        final View parent = getView();
        if (parent == null) return;

        View headerView = activity.findViewById(R.id.notifications_header_id);
        if (headerView != null) {
            // The width is read now, but the popup is built on a later pass of the main loop
            // through post.
            final int width = parent.getWidth();
            parent.post(() -> {
                notificationsHeader = new EmailFilterPopup(headerView, width, EmailListFragment.this);
                notificationsHeader.setHeaderEnabled(isCurrentTab);
                if (adapter != null) {
                    int tab = adapter.getCurrentTab();
                    // Tab 1 is the default filter (onDetach resets to it), so only other filters
                    // are pushed into the popup.
                    if (tab != 1) {
                        notificationsHeader.setSelectedFilter(tab);
                    }
                }
            });
        }
    }

    private void initEnableView() {
        // Runs once; the panel and its children are looked up in the activity's layout, not in
        // this fragment's view.
        if (settingsEnableView != null) return;

        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;

        settingsEnableView = activity.findViewById(R.id.email_settings_enable_id);
        enableSwitch = settingsEnableView.findViewById(R.id.email_settings_enable_switch);
        enableText = settingsEnableView.findViewById(R.id.email_settings_enable_text);
        enableSubtext = settingsEnableView.findViewById(R.id.email_settings_enable_subtext);
        settingsEnableView.setBackgroundColor(
                android.support.v4.content.ContextCompat.getColor(activity, R.color.semi_transparent_light_gray));

        ThemeTint.tintSwitch(enableSwitch);
    }

    private void updateEnableView() {
        // Needs both the panel and a resolved tab; otherwise it waits for a later call.
        if (settingsEnableView == null || isCurrentTab == null) return;

        // Hidden with no listener when off-tab or when email is already enabled.
        if (!isCurrentTab || EmailEnabledUtils.isEnabled()) {
            settingsEnableView.setVisibility(View.GONE);
            enableSwitch.setOnClickListener(null);
            return;
        }

        enableText.setText(getString(R.string.enable_account));
        enableSubtext.setText(getString(R.string.email_disabled_desc));
        enableSwitch.setChecked(false);
        enableSubtext.setVisibility(View.VISIBLE);
        settingsEnableView.setVisibility(View.VISIBLE);

        // The listener removes itself on the first change, so enabling runs once. It turns email
        // on, reloads through onRefresh and posts an EmailSendQueue event.
        enableSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            enableSwitch.setOnCheckedChangeListener(null);
            EmailEnabledUtils.setEnabled(true);
            onRefresh(); // reloads state
            EventBus.getDefault().post(new EmailSendQueue());
        });
    }

    private void disableInteractions() {
        // Locks tab paging and every pull-to-refresh while the detail or search is open;
        // enableInteractions reverses both.
        getActionHost().setPagingLocked(true);
        for (SwipeRefreshLayout layout : swipeRefreshLayouts) {
            layout.setEnabled(false);
        }
    }

    private void enableInteractions() {
        getActionHost().setPagingLocked(false);
        for (SwipeRefreshLayout layout : swipeRefreshLayouts) {
            layout.setEnabled(true);
        }
    }

    private void updateTutorial() {
        // Search is available only on the current tab, and its header comes back when detailShown
        // is set.
        if (isCurrentTab) {
            tutorialHelper.enableSearch();
            if (detailShown) {
                tutorialHelper.showSearchHeader();
            }
        } else {
            tutorialHelper.disableSearch();
        }
    }

    private void resolveCurrentTab() {
        // Resolved once. The host's selected tab title is compared with this fragment's title, and
        // the result falls back to false when the host or title is missing.
        if (isCurrentTab != null) return;

        TabView actionHost = getActionHost();
        if (actionHost != null) {
            CharSequence title = actionHost.getSelectedTabTitle();
            if (title != null) {
                isCurrentTab = title.equals(getTitle());
            }
        }
        if (isCurrentTab == null) {
            isCurrentTab = false;
        }

        // Visible only when this is the current tab
        setUserVisibleHint(isCurrentTab);
    }

    private void bindNavigationButtons() {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;

        // In two-pane mode the action-bar arrows are used and no click listener is attached here.
        // In single-pane mode the header arrows send clicks to onClick, which reads their tags.
        if (getDetailContainer() != null) {
            nextNotificationButton = activity.findViewById(R.id.action_next_notification);
            previousNotificationButton = activity.findViewById(R.id.action_previous_notification);
        } else {
            nextNotificationButton = activity.findViewById(R.id.header_next_view_id);
            previousNotificationButton = activity.findViewById(R.id.header_prev_view_id);
            nextNotificationButton.setOnClickListener(this);
            previousNotificationButton.setOnClickListener(this);
        }

        ThemeTint.tintOverflowIcon(nextNotificationButton);
        ThemeTint.tintOverflowIcon(previousNotificationButton);

        // Both arrows start hidden until updateNavArrows shows them.
        nextNotificationButton.setVisibility(View.GONE);
        previousNotificationButton.setVisibility(View.GONE);
    }

    private void exitSelectionMode() {
        if (!isAdded()) return;

        // Leaves batch mode first, then clears every selection through setSelectAllChecked(false),
        // then collapses the FAB.
        refreshTabState(false);
        fabController.setSelectAllChecked(false);
        fabController.collapseFab();
    }

    private void updateSelectionUi() {
        if (!isAdded() || adapter == null) return;

        final List<EmailMessage> selectedMessages = adapter.getSelectedMessages();
        // All-selected holds when the selection size equals the item count; for example, 5 of 5
        // gives true, and so does 0 of 0.
        fabController.setAllSelected(selectedMessages.size() == adapter.getItemCount());
        updateSelectionCount(selectedMessages);
        updateBottomBar(selectedMessages);
    }

    @Override
    public void onRefresh() {
        boolean enabled = EmailEnabledUtils.isEnabled();
        // Pull-to-refresh works only while email is enabled.
        setSwipeEnabled(enabled);

        if (enabled) {
            // Marked so that a detach following this refresh keeps the filter and search state.
            configChanging = true;
            if (ApiKeyUtils.hasApiKey()) {
                // Refresh
                MessagesUtils.setFuture(EmailServices.buildCreateAccountBody(ApiKeyUtils.getApiKey(), EmailAccountUtils.loadAccount()));
            }

            // Always clears the refreshing state, which runs the navigator's setRefreshing.
            navigator.setRefreshing(false);
        }
    }

    //  Popup Menu
    @Override
    public void applyFilter(int filter) {
        // Applies the filter, redraws, and in two-pane mode opens the new first message or a blank
        // detail.
        adapter.setCurrentTab(filter);
        adapter.notifyDataSetChanged();

        showNextEmailOrEmpty(adapter.getMessage(0));
    }

    @Override
    void onTitleChanged(int position, CharSequence newTitle) {
        // Called on tab title changes. isCurrentTab is re-evaluated on every call, replacing the
        // one-time result of resolveCurrentTab.
        super.onTitleChanged(position, newTitle);

        if (newTitle == null) return;

        isCurrentTab = newTitle.equals(getTitle());
        if (isCurrentTab) {
            Analytics.getInstance().track(Analytics.EVENT_EMAIL);
        }

        // Leaving the tab drops any selection. Entering the tab records an analytics event and
        // syncs pull-to-refresh with the enabled state.
        if (!isCurrentTab) {
            exitSelectionMode();
        }

        if (isCurrentTab) {
            setSwipeEnabled(EmailEnabledUtils.isEnabled());
        }

        updateEnableView();
        updateTutorial();
    }

    //
    //  Other navigation
    //

    @Override
    public void setListener(Courses.CourseEntry listener) {

    }

    @Override
    public void onItemSelected(NotificationList.Notification item, Integer position) {

    }

    @Override
    public void showMessage(String message) {

    }

    //
    //  Controller
    //

    @Override
    public int getCount(int tabId) {
        // Per-tab counts for the filter popup; the adapter must already exist.
        return adapter.countForTab(tabId);
    }

    @Override
    public void hideProgress() {
        // Opens notification management for this tab's category, with presenter.type 2 and the
        // tutorial turned off.
        FragmentActivity activity = getActivity();
        if (activity == null || activity.isFinishing()) return;

        if (getDetailContainer() == null) {
            Intent settingsIntent = new Intent(getContext(), NotificationManagementScreen.class);
            settingsIntent.putExtra("presenter.type", 2);
            settingsIntent.putExtra("extra_tutorial", false);
            settingsIntent.putExtra("com.dub.app.category", getTitle());
            // The new-task flag is needed when starting from the application context, which the
            // sidebar layout branch does.
            settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (CommonUtil.isSidebarLayout(activity)) {
                activity.getApplicationContext().startActivity(settingsIntent);
            } else {
                activity.startActivity(settingsIntent);
            }
        } else {
            // In two-pane mode, the management fragment is added over the detail container instead
            // of starting an activity.
            Fragment f = new NotificationsManagementFragment();
            Bundle args = new Bundle();
            args.putInt("presenter.type", 2);
            args.putString("com.dub.app.category", getTitle());
            f.setArguments(args);

            activity.getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.email_detail_container_id, f)
                    .commitAllowingStateLoss();
        }
    }

    //
    //  Search
    //

    @Override
    public void onQueryChanged(String newFilter) {
        // Search can change before the list has loaded, so a null adapter is skipped.
        if (adapter == null) return;

        adapter.setSearchQuery(newFilter);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // In two-pane mode no detail covers the list, so there is nothing to close.
        View container = getDetailContainer();
        if (container != null) return;

        // Closes the single-pane detail: interactions are unlocked, the arrows hidden, and the
        // child fragment removed.
        enableInteractions();
        updateNavArrows(-1, -1);

        Fragment f = getChildFragmentManager().findFragmentByTag("EmailMessageItem");
        if (f != null) {
            getChildFragmentManager().beginTransaction()
                    .remove(f)
                    .commitAllowingStateLoss();
        }

        // A real refresh with email enabled runs onRefresh. Otherwise the list, FAB and enable
        // panel are shown again with a slide-in animation.
        if (refreshing && EmailEnabledUtils.isEnabled()) {
            onRefresh();
        } else {
            fabController.updateFabVisibility(true);
            setRecyclerVisible(true);
            setSettingsVisible(true);
            recyclerView.setAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.right_to_left));
            if (detailShown) {
                tutorialHelper.showSearchHeader();
            }
        }
    }

    @Override
    public void onSearchShown() {
        // The filter popup is closed so it does not stay over the search, and paging and refresh
        // are locked while searching.
        if (notificationsHeader != null && notificationsHeader.isShowing()) {
            notificationsHeader.close();
        }
        disableInteractions();
        detailShown = true;
    }

    @Override
    public void onSearchHidden() {
        enableInteractions();
        detailShown = false;
    }

    @Override
    public TabView getActionHost() {
        return navigator.getActionHost();
    }

    //
    //  Handle clicks
    //

    @Override
    public void onClick(View v) {
        // Prevent double tap
        if (SystemClock.elapsedRealtime() - lastClickTime < 750) return;
        lastClickTime = SystemClock.elapsedRealtime();

        int id = v.getId();
        if (id == R.id.delete_image || id == R.id.delete) {
            confirmDeleteSelected();
            return;
        } else if (id == R.id.mark_read || id == R.id.read_image) {
            // The label decides the direction: "mark read" passes true, and any other label, "mark
            // unread", passes false.
            markSelectedRead(bottomBarViews.markReadText.getText().equals(getString(R.string.feed_filter_view_mark_read)));
            return;
        }

        // The remaining views carry a position tag from onViewAction or updateNavArrows; views
        // without a tag are ignored.
        Integer pos = (Integer) v.getTag();
        if (pos == null) return;

        EmailMessage message = adapter.getMessage(pos);
        if (message == null) return;

        // In selection mode, any tagged click toggles that row's selection instead of opening it.
        if (fabController.getSelectionMode()) {
            adapter.setMessageSelected(pos, !message.isSelected());
            adapter.notifyItemChanged(pos);
            updateSelectionUi();
        } else if (id == R.id.email_item_container || id == R.id.header_next_view_id || id == R.id.header_prev_view_id) {
            // Row taps run exitSelectionMode before opening, while arrow taps open the tagged
            // position directly.
            if (id == R.id.email_item_container) {
                exitSelectionMode();
            }
            openEmail(pos, message);
        } else if (id == R.id.email_item_reply) {
            openCompose(message);
        } else if (id == R.id.email_item_mute) {
            confirmMuteEmail(message);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Cleared for each new view, so a later detach with no refresh in between resets the
        // shared state.
        configChanging = false;
        return inflater.inflate(R.layout.fragment_email_list, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Unless a refresh marked a config change, the static detailShown flag is cleared and the
        // adapter goes back to filter 1 with no search.
        if (!configChanging) {
            detailShown = false;
            if (adapter != null) {
                adapter.setCurrentTab(1);
                adapter.setSearchQuery(null);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEmailActivityBackPressed(ToggleState event) {
        if (notificationsHeader != null && notificationsHeader.isShowing()) {
            event.enabled = true;
            notificationsHeader.dismiss();
        }

        if (fabController != null && fabController.isFabShowing()) {
            event.enabled = true;
            exitSelectionMode();
        }

        if (detailShown) {
            Fragment f = getChildFragmentManager().findFragmentByTag("EmailMessageItem");
            if (f == null || !f.isAdded()) {
                event.enabled = true;
                tutorialHelper.collapseSearch();
                tutorialHelper.hideSearchHeader();
            }
        }
    }

    @Subscribe
    public void onEmailListReloadEvent(EmailSendState event) {
        onRefresh();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Only two-pane mode refreshes the enable panel on resume.
        if (getDetailContainer() != null) {
            updateEnableView();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // navigator must be set before loading, because later callbacks use getActionHost and
        // setRefreshing.
        navigator = getController();
        progressBarContainer = view.findViewById(R.id.progress_bar_container);
        recyclerView = view.findViewById(R.id.recyclerView);
        recyclerView.addItemDecoration(new DividerItemDecoration.Builder(view.getContext())
                .setDividerDrawable(R.drawable.module_management_divider).build());

        // The FAB controller hides the FAB at construction until messages are loaded.
        fabController = new FabController((DubLabFabButtonCoordinator) view.findViewById(R.id.email_list_fab_coordinator));
        swipeRefreshLayouts = new SwipeRefreshLayout[]{
                view.findViewById(R.id.swipeRefresh), view.findViewById(R.id.swipeRefresh2)};
        swipeRefreshLayouts[0].setOnRefreshListener(this);
        swipeRefreshLayouts[1].setOnRefreshListener(this);

        bottomTabMenu = view.findViewById(R.id.bottom_tab_menu);
        // The enable panel and search helper are prepared before loading, because the load
        // callback updates both.
        initEnableView();
        ensureTutorialHelper();

        loadAccountAndEmails(getString(R.string.loading));
    }

    //
    //  Holders
    //

    private static class BottomBarViews {

        TextView markReadText;
        TextView deleteText;
        ImageView readImage;
        ImageView deleteImage;
        int activeColor;
        int inactiveColor;
        int warningColor;

        /**
         * Colours are resolved once from the view's context: the theme accent, the default label
         * grey, and the warning colour.
         */
        BottomBarViews(View view) {
            Context context = view.getContext();
            markReadText = view.findViewById(R.id.mark_read);
            deleteText = view.findViewById(R.id.delete);
            readImage = view.findViewById(R.id.read_image);
            deleteImage = view.findViewById(R.id.delete_image);
            activeColor = ThemeTint.accentColor(context);
            inactiveColor = android.support.v4.content.ContextCompat.getColor(context, R.color.module_management_default_label_color);
            warningColor = android.support.v4.content.ContextCompat.getColor(context, R.color.warning_color);
        }
    }

    private class FabController extends FabMenuController {

        FabController(DubLabFabButtonCoordinator coordinator) {
            super(coordinator);
            // Hidden until EmailLoadTask succeeds and the load callback shows it.
            updateFabVisibility(false);
        }

        @Override
        public Fragment getFragment() {
            return EmailListFragment.this;
        }

        @Override
        public void setSelectionUi(boolean selecting) {
            // Shows or hides the bottom bar and switches the tab header and rows in or out of
            // batch mode.
            if (bottomTabMenu == null) return;

            bottomTabMenu.setVisibility(selecting ? View.VISIBLE : View.GONE);
            refreshTabState(selecting);
        }

        @Override
        public void setSelectAllChecked(boolean allChecked) {
            if (adapter == null) return;

            // Each row is set individually, with a single redraw afterwards. When everything is
            // checked, resetBottomBar then greys out delete.
            for (int i = 0, last = adapter.getItemCount(); i < last; i++) {
                adapter.setMessageSelected(i, allChecked);
            }

            adapter.notifyDataSetChanged();
            updateSelectionUi();
            if (allChecked) {
                resetBottomBar();
            }
        }
    }

    private class EmailAdapterListener implements RowListener {

        @Override
        public void onSizeChanged(int previousSize, int newSize) {
            // Any non-empty size hides the error container at once.
            if (newSize > 0) {
                setErrorContainerVisible(false);
                return;
            }

            // While the search is shown, an empty result shows the search-empty message with the
            // current query.
            if (detailShown && adapter != null) {
                showError(getString(R.string.email_search_empty,
                        adapter.getSearchQuery()));
                return;
            }

            // Delay before showing the empty message
            final int delay = previousSize == 1 ? 1000 : 100;
            final View rootView = getView();
            if (rootView != null && EmailListFragment.this.isAdded()) {
                rootView.postDelayed(
                        () -> {
                            if (EmailListFragment.this.isAdded()) {
                                showError(getString(R.string.email_empty));
                            }
                        }, delay
                );
            }
        }

        @Override
        public void onViewAction(View view, int pos) {
            // Every actionable view gets its position as a tag and this fragment as its listener,
            // which is how onClick finds the message.
            view.setTag(pos);
            view.setOnClickListener(EmailListFragment.this);
        }
    }

    private static class DelayedTask extends AsyncTask<Void, Void, Void> {

        private Updatable<Void> listener;
        private long delayMillis;

        DelayedTask(Updatable<Void> listener, long delayMillis) {
            this.listener = listener;
            this.delayMillis = delayMillis;
        }

        /**
         * Sleeps on the executor thread. An interruption is only logged, and the callback still
         * runs with null.
         */
        protected Void waitDelay(Void... voids) {
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }

        protected void onDelayComplete(Void voids) {
            if (listener != null) {
                // onPostExecute calls this on the main thread, so the listener can touch views.
                listener.setData(null);
            }
        }

        @Override
        protected Void doInBackground(Void[] params) {
            return this.waitDelay(params);
        }

        @Override
        protected void onPostExecute(Void result) {
            this.onDelayComplete(result);
        }
    }

    private static class EmailLoadTask extends AsyncTask<Void, Void, List<EmailMessage>> {

        private Updatable<List<EmailMessage>> listener;

        EmailLoadTask(Updatable<List<EmailMessage>> listener) {
            this.listener = listener;
        }

        protected List<EmailMessage> loadEmails(Void... voids) {
            // Runs on the executor thread; onPostExecute hands the list, possibly null, to the
            // listener on the main thread.
            return MessagesUtils.getMessages();
        }

        protected void deliverEmails(List<EmailMessage> result) {
            if (listener != null) {
                listener.setData(result);
            }
        }

        @Override
        protected List<EmailMessage> doInBackground(Void[] params) {
            return this.loadEmails(params);
        }

        @Override
        protected void onPostExecute(List<EmailMessage> result) {
            this.deliverEmails(result);
        }
    }

    private static class AccountLoadTask extends AsyncTask<Void, Void, EmailAccount> {

        private Updatable<EmailAccount> listener;

        AccountLoadTask(Updatable<EmailAccount> listener) {
            this.listener = listener;
        }

        protected EmailAccount loadAccount(Void... voids) {
            // Reads the stored account off the main thread. A null result reaches setData, which
            // shows the "No account" state.
            return EmailAccountUtils.loadAccount();
        }

        protected void deliverAccount(EmailAccount result) {
            if (listener != null) {
                listener.setData(result);
            }
        }

        @Override
        protected EmailAccount doInBackground(Void[] params) {
            return this.loadAccount(params);
        }

        @Override
        protected void onPostExecute(EmailAccount result) {
            this.deliverAccount(result);
        }
    }
}
