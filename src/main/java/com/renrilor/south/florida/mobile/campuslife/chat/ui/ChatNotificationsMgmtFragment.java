/*
 * Lists chat notification module details in a RecyclerView for the ModuleDetailsView contract.
 * createPresenter reads the host Activity's intent extras and builds a
 * ChatNotificationsMgmtPresenterImpl with a ModuleSectionBuilder, a ChatNotifier and a
 * LayoutSelector. It also registers the presenter for the Activity's back presses. The presenter
 * then supplies rows through showItems and asks for redraws through refresh, and the notifier
 * resets notifications whenever the fragment pauses.
 */
package com.renrilor.south.florida.mobile.campuslife.chat.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrilor.south.florida.mobile.campuslife.chat.internal.ChatNotificationsMgmtPresenterImpl;
import com.renrilor.south.florida.mobile.campuslife.chat.notification.ChatNotifier;
import com.renrilor.south.florida.mobile.campuslife.common.AdapterFactory;
import com.renrilor.south.florida.mobile.campuslife.common.BaseMvpFragment;
import com.renrilor.south.florida.mobile.campuslife.common.CommonViewHolderFactory;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Presenter;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.ViewHolderFactory;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.common.util.ModuleAdapter;
import com.renrilor.south.florida.mobile.campuslife.common.util.ModuleSectionBuilder;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.moduledetails.ModuleDetailsView;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.internals.LayoutSelector;
import com.renrilor.south.florida.mobile.campuslife.ui.Activity;

import java.util.List;

public class ChatNotificationsMgmtFragment extends BaseMvpFragment implements ModuleDetailsView {

    private RecyclerView recyclerView;
    private ViewHolderFactory viewHolderFactory;
    /**
     * Assigned only on the Activity branch of createPresenter, so onPause checks it for null.
     */
    private ChatNotifier mNotif;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.push_notifications_fragment_layout, null);
    }

    @Override
    protected Presenter createPresenter(Context context) {
        ChatNotificationsMgmtPresenterImpl presenter;

        // Any other context type throws, so a presenter is never returned without its notifier and
        // view holder factory.
        if (context instanceof Activity) {
            Activity dubResApp = (Activity) context;
            Intent serviceIntent = dubResApp.getIntent();
            // getExtras returns null when the intent has no extras, so args can reach the
            // presenter as null.
            Bundle args = serviceIntent.getExtras();
            mNotif = new ChatNotifier(context);
            presenter = new ChatNotificationsMgmtPresenterImpl(this, args, new ModuleSectionBuilder(context),
                    mNotif,
                    new LayoutSelector(context));

            this.viewHolderFactory = new AdapterFactory(new CommonViewHolderFactory(dubResApp.getLayoutInflater()), new ChatNotificationsViewHolderFactory(dubResApp.getLayoutInflater()));

            // Registering the presenter lets it take part in the Activity's back-press handling.
            dubResApp.addBackPressListener(presenter);
        } else {
            throw new IllegalArgumentException("Please check parameter @context");
        }

        return presenter;
    }

    @Override
    public void refresh() {
        // This assumes showItems has already set an adapter, and it rebinds every row of that
        // adapter's current list.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void setClickListener(View.OnClickListener onClickListener) {
        if (this.getActivity() instanceof View.OnClickListener) {
            View.OnClickListener listener = (View.OnClickListener) this.getActivity();
            // The combined listener is attached to both the left header button and the navigation
            // control, but only when the host Activity is itself a click listener.
            View.OnClickListener chainedOCL = combineClickListeners(onClickListener);
            setOnClickListenerById(R.id.header_button_left_id, chainedOCL);
            setOnClickListenerById(R.id.action_header_navigation_id, chainedOCL);
        }
    }

    @Override
    public void showItems(List<? extends ListItem> items) {
        // A new adapter built with the shared view holder factory replaces the old one on each
        // call.
        ModuleAdapter adapter = new ModuleAdapter(items, viewHolderFactory);
        recyclerView.swapAdapter(adapter, false);
    }

    @Override
    public void onPause() {
        // This reset runs on every pause once a notifier exists, with no check for changes.
        if (mNotif != null) {
            mNotif.resetNotifications();
        }
        super.onPause();
    }
}
