/*
 * Hosts the notification settings list and acts as the NotificationsPanel for whichever presenter
 * it creates. createPresenter reads the presenter type and category first from the hosting intent,
 * then from the fragment arguments, then from defaults, and picks a local phone, local tablet or
 * push presenter. Presenters hand back sections through setItems, which builds a ModuleAdapter
 * over the combined view-holder factory. They drive the bottom apply and cancel buttons through
 * refresh and onClick. The PushSettingsUpdater created with the presenter is also used in onPause
 * to push pending store changes.
 */
package com.renrilor.south.florida.mobile.campuslife.notifications.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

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
import com.renrilor.south.florida.mobile.campuslife.directory.ui.NotificationManagementScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletActionNotificationScreen;
import com.renrilor.south.florida.mobile.campuslife.email.view.ItemHolderFactory;
import com.renrilor.south.florida.mobile.campuslife.notifications.NotificationsPanel;
import com.renrilor.south.florida.mobile.campuslife.notifications.NotificationsPresenter;
import com.renrilor.south.florida.mobile.campuslife.notifications.internals.AndroidSettingsNavigator;
import com.renrilor.south.florida.mobile.campuslife.notifications.internals.LocalNotificationsPresenter;
import com.renrilor.south.florida.mobile.campuslife.notifications.internals.LocalTabletNotificationsPresenter;
import com.renrilor.south.florida.mobile.campuslife.notifications.internals.PushPhoneBaseNotificationsPresenter;
import com.renrilor.south.florida.mobile.campuslife.notifications.push.PushSettingsUpdater;
import com.renrilor.south.florida.mobile.campuslife.ui.Activity;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;

import java.util.List;

public class NotificationsManagementFragment extends BaseMvpFragment implements NotificationsPanel {
    private RecyclerView recyclerView;
    private View bottomButtons;
    private ViewHolderFactory adapterFactory;
    private PushSettingsUpdater notificationsRepository;
    /**
     * Label of the section to show for local presenters. After presenter creation it is never
     * null, defaulting to the academic category string.
     */
    private String category;

    @Override
    public void onPause() {
        // Changes are pushed only when the directory store reports some. The push presenter's own
        // ON_PAUSE handler also calls pushSettingsChanges, on every pause.
        if (DirectoryStore.anyChanged()) {
            notificationsRepository.pushSettingsChanges();
        }
        super.onPause();
    }

    @Override
    protected Presenter createPresenter(Context context) {
        return createNotificationsPresenter(context);
    }

    @Override
    public void showLoading() {
        // Shows an alert rather than a progress indicator. The push presenter calls this when the
        // system settings screen cannot be opened.
        DialogFactory.createAlert(getActivity(), "Please enable notifications settings from system menu.")
                .show();
    }

    @Override
    public void setItems(List<? extends ListItem> data) {
        // Also true for the tablet subclass. Each section's visible flag is replaced by whether
        // its label equals category; for example, with the academic category only the academic
        // section stays visible and the email section is hidden.
        if (presenter instanceof LocalNotificationsPresenter) {
            for (ListItem item : data) {
                item.visible = category.equals(item.label);
            }
        }
        ModuleAdapter dataAdapter = new ModuleAdapter(data, adapterFactory);
        // A new adapter is built and swapped in on every call, replacing the previous one.
        recyclerView.swapAdapter(dataAdapter, false);
    }

    protected NotificationsPresenter createNotificationsPresenter(Context context) {
        NotificationsPresenter notificationsPresenter = null;
        int presenterType = -1;
        // adapterFactory is assigned only for an Activity context. It combines the common,
        // notification and email holder factories.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            LayoutInflater inflater = activity.getLayoutInflater();
            adapterFactory = new AdapterFactory(
                    new CommonViewHolderFactory(inflater),
                    new NotificationViewHolderFactory(inflater),
                    new ItemHolderFactory(inflater));
            category = activity.getIntent().getStringExtra("com.dub.app.category");
            presenterType = activity.getIntent().getIntExtra("presenter.type", -1);
        }

        // Fall back to the fragment arguments when the hosting intent lacks the type or category
        if ((presenterType < 0) || (category == null)) {
            Bundle args = getArguments();
            if (args != null) {
                presenterType = args.containsKey("presenter.type") ? args.getInt("presenter.type") : presenterType;
                category = args.containsKey("com.dub.app.category") ? args.getString("com.dub.app.category") : category;
            }
        }
        // For example, an intent with no extras and arguments holding only a type of 2 end up as
        // type 2 with the academic category.
        if (category == null) {
            category = context.getString(R.string.cat_academic);
        }
        if (presenterType < 0) {
            presenterType = 1;
        }

        notificationsRepository = new PushSettingsUpdater(context);
        // Type 2 gives a local presenter only when the context is one of the two screen classes.
        // Any other context, and any other type, falls through to the push presenter below.
        if (presenterType == 2) {
            if (context instanceof NotificationManagementScreen) {
                notificationsPresenter = new LocalNotificationsPresenter(this, (NotificationManagementScreen) context, notificationsRepository);
            } else if (context instanceof TabletActionNotificationScreen) {
                notificationsPresenter = new LocalTabletNotificationsPresenter(this, (TabletActionNotificationScreen) context, notificationsRepository);
            }
        }

        if (notificationsPresenter == null) {
            // Without an Activity context no settings navigator can be built, so the push
            // presenter gets null and the warning records the type.
            if (context instanceof Activity) {
                notificationsPresenter = new PushPhoneBaseNotificationsPresenter(this, context, notificationsRepository, new AndroidSettingsNavigator((Activity)context));
            } else {
                notificationsPresenter = new PushPhoneBaseNotificationsPresenter(this, context, notificationsRepository, null);
                Log.w("CampusApp", "NotificationsManagementFragment createPresenter error, could not identify presenter for type:" + presenterType);
            }
        }
        return notificationsPresenter;
    }

    @Override
    public void hideLoading() {
        // Adds the list divider each time a presenter reports its data is shown.
        addDivider(recyclerView);
    }

    @Override
    public void refresh() {
        // Shows the bottom bar and sets this fragment as the click listener on both the icon and
        // the label of each action, so either view reaches onClick.
        bottomButtons.setVisibility(View.VISIBLE);
        bindButtonListeners();
    }

    private void bindButtonListeners() {
        int[] buttonResourceIds = new int[]{R.id.delete_action,
                R.id.delete_action_text,
                R.id.apply_action,
                R.id.apply_action_text};
        for (int i = 0; i < buttonResourceIds.length; i++) {
            bottomButtons.findViewById(buttonResourceIds[i]).setOnClickListener(this);
        }
    }

    @Override
    public void showEmpty() {
        // Hides the activity-level done control. The phone local presenter calls this from its
        // showSections.
        getActivity().findViewById(R.id.tvDone).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        final int resourceId = v.getId();
        // Apply maps to loadNotifications and cancel to clearSelection. Local presenters then push
        // or resync settings; the push presenter detaches or attaches itself through
        // NotificationsActions.
        switch (resourceId) {
            case R.id.apply_action:
            case R.id.apply_action_text:
                ((NotificationsPresenter) presenter).loadNotifications();
                break;
            case R.id.delete_action:
            case R.id.delete_action_text:
                ((NotificationsPresenter) presenter).clearSelection();
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int resource = R.layout.push_notifications_fragment_layout;
        // Inflated without a parent view group, so no container layout parameters are applied to
        // the root.
        return inflater.inflate(resource, null);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        bottomButtons = view.findViewById(R.id.bottom_buttons_container);
        // Only the apply icon is tinted.
        ThemeTint.tintImage((ImageView) bottomButtons.findViewById(R.id.apply_action));
    }
}
