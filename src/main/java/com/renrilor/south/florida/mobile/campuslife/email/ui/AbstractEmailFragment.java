/*
 * Base class for email screens shown inside the notifications tab UI. On view creation it looks up
 * the activity's email detail container, the notifications container and the header title; when
 * user visibility changes it swaps which container shows and saves or restores the header text.
 * While started it listens on the event bus, where tab messages either go to the onTitleChanged
 * hook or start a login flow. It also finds the hosting SelectionHost, either from the parent
 * fragment or activity, or by searching inside NotificationsEmailFragment, and opens the compose
 * screen.
 */
package com.renrilor.south.florida.mobile.campuslife.email.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.campus.app.analytics.Analytics;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.events.CodedMessage;
import com.renrilor.south.florida.mobile.campuslife.common.util.EventBusHelper;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.LoggedOutDialogActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.WebLoginCustomTabsActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.WebLoginScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.NotificationsEmailFragment;
import com.renrilor.south.florida.mobile.campuslife.email.SelectionHost;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailMessage;

import org.greenrobot.eventbus.Subscribe;

import java.util.Iterator;
import java.util.List;

public abstract class AbstractEmailFragment extends Fragment {
    /**
     * Set by findContainers and null when the layout has no email detail container, which turns
     * updateHeader and findEmailController into no-ops.
     */
    private View detailContainer;
    /**
     * Holds the notifications container and the header text saved before the email view took over,
     * so hiding the email view can restore both.
     */
    private HeaderState headerState;
    private String title;

    private static class HeaderState {
        View container;
        CharSequence title;

        HeaderState(View view, CharSequence charSequence) {
            this.container = view;
            this.title = charSequence;
        }
    }

    /**
     * Hook for subclasses that does nothing by default; it receives the code and message of a tab
     * event that did not trigger a login.
     */
    void onTitleChanged(int i, CharSequence charSequence) {
    }

    private void promptLogin() {
        // A static flag on LoggedOutDialogActivity; while it is set, no second login screen is
        // opened.
        if (LoggedOutDialogActivity.shown) {
            return;
        }
        Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Login starts only when auto-logout settings with a resource exist; otherwise the call
        // does nothing.
        if (ModuleConfig.autoLogoutSettings != null && ModuleConfig.autoLogoutSettings.getResource() != null) {
            if (CommonUtil.hasSsoUrl()) {
                // With an SSO URL the login runs in custom tabs or in WebLoginScreen, opened for
                // result with request code 5 and a Cancel label; without one, the standard login
                // gets a Back label.
                if (Util.shouldUseCustomTabs(activity)) {
                    WebLoginCustomTabsActivity.launch(activity, true);
                    return;
                }
                Intent intent = new Intent(activity, WebLoginScreen.class);
                intent.putExtra("com.dub.app.banner_button_label", getString(R.string.cancel));
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivityForResult(intent, 5);
                return;
            }
            CommonUtil.showLoginWithButtonLabel(activity, getString(R.string.back));
        }
    }

    void openCompose(EmailMessage emailMessage) {
        FragmentActivity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            Intent intent = new Intent(activity, EmailComposeActivity.class);
            // The message travels as serialized bytes under "EmailMessage", and since the fragment
            // starts the activity, the result with code 9009 comes back to this fragment's
            // onActivityResult.
            intent.putExtra("EmailMessage", Util.serialize(emailMessage));
            startActivityForResult(intent, 9009);
            Analytics.getInstance().logEvent(Analytics.EMAIL_COMPOSE);
        }
    }

    View getDetailContainer() {
        return this.detailContainer;
    }

    SelectionHost findEmailController() {
        List<Fragment> fragments;
        Fragment fragment;
        // Searches only when a detail container was found, that is, in the layout that shows the
        // email detail view.
        if (getDetailContainer() == null) {
            return null;
        }
        FragmentActivity activity = getActivity();
        if (activity != null) {
            if (activity.isFinishing()) {
                return null;
            }
            // Uses the first NotificationsEmailFragment among the activity's fragments and
            // inspects its child fragments.
            Iterator<Fragment> it = activity.getSupportFragmentManager().getFragments().iterator();
            while (true) {
                if (!it.hasNext()) {
                    fragments = null;
                    break;
                }
                fragment = it.next();
                if (fragment instanceof NotificationsEmailFragment) {
                    fragments = fragment.getChildFragmentManager().getFragments();
                    break;
                }
            }
            // Requires exactly one child that implements SelectionHost; for example, with zero
            // children or with two children the result is null.
            if (fragments == null || fragments.size() != 1 || !(fragments.get(0) instanceof SelectionHost)) {
                return null;
            }
            return (SelectionHost) fragments.get(0);
        }
        return null;
    }

    private void updateHeader(boolean showDetail) {
        if (this.detailContainer != null && this.headerState != null && isAdded()) {
            FragmentActivity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                TextView textView = (TextView) activity.findViewById(R.id.header_title);
                if (textView != null) {
                    CharSequence charSequence;
                    if (showDetail) {
                        this.headerState.container.setVisibility(View.GONE);
                        this.detailContainer.setVisibility(View.VISIBLE);
                        // Saves the current header text before showing the email title, so a later
                        // hide restores what was shown before.
                        this.headerState.title = textView.getText();
                        charSequence = getTitle();
                    } else {
                        this.detailContainer.setVisibility(View.GONE);
                        this.headerState.container.setVisibility(View.VISIBLE);
                        charSequence = this.headerState.title;
                    }
                    textView.setText(charSequence);
                }
            }
        }
    }

    private void findContainers() {
        if (isAdded()) {
            FragmentActivity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                this.detailContainer = activity.findViewById(R.id.email_detail_container_id);
                // headerState is created only when all three views exist; otherwise updateHeader
                // does nothing.
                if (this.detailContainer != null) {
                    View findViewById = activity.findViewById(R.id.notifications_detail_container_id);
                    if (findViewById != null) {
                        TextView textView = (TextView) activity.findViewById(R.id.header_title);
                        if (textView != null) {
                            this.headerState = new HeaderState(findViewById, textView.getText());
                        }
                    }
                }
            }
        }
    }

    String getTitle() {
        // Loaded from resources on first use, which needs the fragment to be attached at that
        // time.
        if (this.title == null) {
            this.title = getString(R.string.email);
        }
        return this.title;
    }

    SelectionHost asController(Object obj) {
        if (obj == null) {
            // A null host and a host of the wrong type both end in ClassCastException, with a
            // message that names the object.
            throw new ClassCastException("NULL must implement IEmailController");
        }
        try {
            return (SelectionHost) obj;
        } catch (ClassCastException e) {
            throw new ClassCastException(obj.toString() + " must implement IEmailController");
        }
    }

    SelectionHost getController() {
        Object parentFragment = getParentFragment();
        // The parent fragment takes precedence, and the activity is used only for a top-level
        // fragment.
        return asController(parentFragment == null ? getActivity() : parentFragment);
    }

    @Override
    public void onStart() {
        super.onStart();
        EventBusHelper.registerEventBus(this);
    }

    @Override
    public void onStop() {
        // Unregisters before super.onStop, which pairs with the registration made after
        // super.onStart.
        EventBusHelper.unregisterEventBus(this);
        super.onStop();
        CommonUtil.hideSoftInput(getActivity());
    }

    // Selecting the email tab while logged out asks for a login instead.
    @Subscribe
    public void onTabSelectedEvent(CodedMessage codedMessage) {
        // The tab is matched by comparing the message text with getTitle; any other tab, or a
        // logged-in user, passes the event to onTitleChanged.
        if (!getTitle().equals(String.valueOf(codedMessage.message)) || CommonUtil.isLoggedIn()) {
            onTitleChanged(codedMessage.code, codedMessage.message);
        } else {
            promptLogin();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        super.onViewCreated(view, bundle);
        findContainers();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // This can run before the view exists; updateHeader checks the containers and isAdded, so
        // early calls change nothing.
        updateHeader(isVisibleToUser);
    }
}
