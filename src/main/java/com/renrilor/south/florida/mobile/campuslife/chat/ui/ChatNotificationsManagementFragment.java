/*
 * Shows chat notification entries in a RecyclerView and serves as the NotificationsPanel view for
 * a NotificationsPresenter. createPresenter delegates to buildPresenter, which builds the
 * presenter, a ChatNotifier and the view holder factory. The presenter then drives the screen
 * through setItems, hideLoading, refresh and showEmpty. refresh shows the bottom bar and wires its
 * four views to onClick, which sends apply taps to loadNotifications and delete taps to
 * clearSelection. On pause, the same notifier resets notifications if DirectoryStore reports a
 * change.
 */
package com.renrilor.south.florida.mobile.campuslife.chat.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renrilor.south.florida.mobile.campuslife.chat.internal.ChatNotificationsPresenter;
import com.renrilor.south.florida.mobile.campuslife.chat.notification.ChatNotifier;
import com.renrilor.south.florida.mobile.campuslife.common.AdapterFactory;
import com.renrilor.south.florida.mobile.campuslife.common.BaseMvpFragment;
import com.renrilor.south.florida.mobile.campuslife.common.CommonViewHolderFactory;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Presenter;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.ViewHolderFactory;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.common.util.DirectoryStore;
import com.renrilor.south.florida.mobile.campuslife.common.util.ModuleAdapter;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.notifications.NotificationsPanel;
import com.renrilor.south.florida.mobile.campuslife.notifications.NotificationsPresenter;
import com.renrilor.south.florida.mobile.campuslife.notifications.ui.NotificationViewHolderFactory;
import com.renrilor.south.florida.mobile.campuslife.ui.Activity;
import com.renrilor.south.florida.mobile.campuslife.widgets.AppToast;

import java.util.List;

public class ChatNotificationsManagementFragment extends BaseMvpFragment implements NotificationsPanel {

    private RecyclerView recyclerView;
    /**
     * Set in buildPresenter and passed to every ModuleAdapter that setItems creates.
     */
    private ViewHolderFactory viewHolderFactory;
    /**
     * The same instance is given to the presenter and used again in onPause.
     */
    private ChatNotifier mNotif;
    private View bottomButtonsContainer;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        bottomButtonsContainer = view.findViewById(R.id.bottom_buttons_container);
        // The tick icon is tinted here, but the container is made visible only in refresh.
        ImageView btnBottomTick = (ImageView) bottomButtonsContainer.findViewById(R.id.apply_action);
        ThemeTint.tintImage(btnBottomTick);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root's layout params are not resolved against
        // container.
        return inflater.inflate(R.layout.push_notifications_fragment_layout, null);
    }

    @Override
    protected Presenter createPresenter(Context context) {
        return buildPresenter(context);
    }

    @Override
    public void showLoading() {
        // The loading callback here only shows a toast asking the user to enable notifications; no
        // progress view is changed.
        AppToast.make(
                this.getActivity(),
                "Please enable notifications settings from system menu.").show();
    }

    @Override
    public void setItems(List<? extends ListItem> items) {
        ModuleAdapter adapter = new ModuleAdapter(items, viewHolderFactory);
        // Each call replaces the whole adapter, and passing false keeps the existing views instead
        // of removing and recycling them first.
        recyclerView.swapAdapter(adapter, false);
    }

    /**
     * viewHolderFactory is only set when the context is an Activity; otherwise setItems passes a
     * null factory to the adapter. The context must also be a ChatNotificationManagementScreen or
     * the cast throws ClassCastException.
     */
    protected NotificationsPresenter buildPresenter(Context context) {
        if (context instanceof Activity) {
            Activity dubResApp = (Activity) context;
            this.viewHolderFactory = new AdapterFactory(new CommonViewHolderFactory(dubResApp.getLayoutInflater()), new NotificationViewHolderFactory(dubResApp.getLayoutInflater()));
        }
        mNotif = new ChatNotifier(context);
        return new ChatNotificationsPresenter(this, (ChatNotificationManagementScreen) context, mNotif);
    }

    @Override
    public void hideLoading() {
        // Ending the loading state adds a divider to the list, and it does this again on every
        // call.
        addDivider(recyclerView);
    }

    @Override
    public void refresh() {
        bottomButtonsContainer.setVisibility(View.VISIBLE);
        setupClickListeners();
    }

    @Override
    public void showEmpty() {
        // This looks up tvDone in the host Activity's hierarchy, not the fragment's view, so
        // getActivity must be non-null.
        this.getActivity().findViewById(R.id.tvDone).setVisibility(View.GONE);
    }

    private void setupClickListeners() {
        // An icon and its text label share one listener, so tapping either one has the same
        // effect.
        int[] ids = new int[]{
                R.id.delete_action,
                R.id.delete_action_text,
                R.id.apply_action,
                R.id.apply_action_text,
        };

        for (int id : ids) {
            bottomButtonsContainer.findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onPause() {
        // The reset happens only when DirectoryStore reports a change, and it runs before
        // super.onPause.
        if (DirectoryStore.anyChanged())
            mNotif.resetNotifications();
        super.onPause();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.apply_action || id == R.id.apply_action_text) {
            // this.presenter is cast to the type that buildPresenter returns.
            NotificationsPresenter presenter = (NotificationsPresenter) this.presenter;
            presenter.loadNotifications();
        } else if (id == R.id.delete_action || id == R.id.delete_action_text) {
            ((NotificationsPresenter) presenter).clearSelection();
        }
    }
}
