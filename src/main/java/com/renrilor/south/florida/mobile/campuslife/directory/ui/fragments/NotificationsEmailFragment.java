/*
 * Hosts the email tab and swaps the chosen email child fragment into email_child_container.
 * onActivityCreated builds the header controller and fragment selector. If an API key and a stored
 * account exist, it starts account creation with MessagesUtils.setFuture before showing the inbox.
 * The host activity must implement TabView, which onViewCreated checks and getActionHost returns.
 * Visibility hints reach both the header and the current child fragment.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrilor.south.florida.mobile.campuslife.common.interfaces.TabView;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.email.EmailServices;
import com.renrilor.south.florida.mobile.campuslife.email.SelectionHost;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailAccount;
import com.renrilor.south.florida.mobile.campuslife.email.store.ApiKeyUtils;
import com.renrilor.south.florida.mobile.campuslife.email.store.EmailAccountUtils;
import com.renrilor.south.florida.mobile.campuslife.email.store.MessagesUtils;
import com.renrilor.south.florida.mobile.campuslife.email.view.EmailHeaderController;
import com.renrilor.south.florida.mobile.campuslife.email.view.FragmentSelector;

public class NotificationsEmailFragment extends Fragment implements SelectionHost {

    private TabView tabController;
    private FragmentSelector emailFragmentProvider;
    private EmailHeaderController emailController;

    public NotificationsEmailFragment() {

    }

    /**
     * Replaces the child with a right_to_left enter animation; commitAllowingStateLoss lets the
     * swap go through even after the activity has saved its state.
     */
    private void showInbox() {
        Fragment box = emailFragmentProvider.selectFragment();
        getChildFragmentManager().beginTransaction().setCustomAnimations(R.anim.right_to_left, 0).replace(R.id.email_child_container, box).commitAllowingStateLoss();
    }


    /**
     * The refreshing flag is ignored: every call swaps the inbox in again and shows the header.
     */
    @Override
    public void setRefreshing(boolean refreshing) {
        showInbox();
        emailController.setHeaderVisible(true);

    }

    @Override
    public TabView getActionHost() {
        return tabController;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        emailController = new EmailHeaderController(getActivity());
        emailFragmentProvider = new FragmentSelector();
        emailController.updateHeader(false);

        //Check for Api Key and init the email service.
        if (ApiKeyUtils.hasApiKey()) {
            // The account-creation future is set only when a stored account loads; without one the
            // inbox is shown anyway.
            final EmailAccount account = EmailAccountUtils.loadAccount();
            if (account != null) {
                MessagesUtils.setFuture(EmailServices.buildCreateAccountBody(ApiKeyUtils.getApiKey(), account));
            }
        }
        showInbox();
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.fragment_notifications_email, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            try {
                tabController = (TabView) activity;
            } catch (ClassCastException ex) {
                // A host that does not implement TabView fails at view creation with a message
                // naming the activity.
                throw new ClassCastException(activity.toString() + " must implement INotificationsTabController");
            }
        }
    }


    /**
     * Can run before onActivityCreated has built the controller and selector, hence the null
     * checks.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (emailController != null) {
            emailController.setHeaderVisible(isVisibleToUser);
        }
        if (emailFragmentProvider != null) {
            final Fragment f = emailFragmentProvider.getFragment();
            if (f != null) {
                f.setUserVisibleHint(isVisibleToUser);
            }
        }
    }
}
