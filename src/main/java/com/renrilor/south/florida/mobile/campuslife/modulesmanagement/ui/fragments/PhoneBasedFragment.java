/*
 * A module management screen that pairs a row of module tabs with a reorderable module list, for
 * either a module management host or a settings host. buildPresenter picks the presenter and
 * navigator from the host activity's type and registers the presenter for back presses; onDestroy
 * undoes that registration. The presenter then drives the view through the ModuleManagementScreen2
 * methods: showModuleList fills the tab row, showModule selects a tab, setItems swaps in a new
 * list, and showLoading and hideLoading attach and detach drag reordering. Tab selections flow
 * back to the presenter through the coordinator's selection listener.
 */
package com.renrilor.south.florida.mobile.campuslife.modulesmanagement.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.common.AdapterFactory;
import com.renrilor.south.florida.mobile.campuslife.common.BaseMvpFragment;
import com.renrilor.south.florida.mobile.campuslife.common.CommonViewHolderFactory;
import com.renrilor.south.florida.mobile.campuslife.common.decor.DividerItemDecoration;
import com.renrilor.south.florida.mobile.campuslife.common.decor.DividerPredicate;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.common.util.DirectoryListAdapter;
import com.renrilor.south.florida.mobile.campuslife.common.util.ModuleAdapter;
import com.renrilor.south.florida.mobile.campuslife.common.util.ModuleSectionBuilder;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Listener;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.PairConsumer;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Presenter;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.ViewHolderFactory;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Validator;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.ModuleManagementScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.SettingsScreen;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.ModuleManagementPresenter;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.ModuleManagementScreen2;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.ModuleStatusListener;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.entries.ModulePosition;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.internals.LayoutPreferenceStore;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.internals.LayoutSelector;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.internals.ModuleLayoutCache;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.internals.ModuleManagementPhonePresenterImpl;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.internals.ModuleManagementTabletPresenterImpl;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.ui.RearrangeButtonController;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.ui.TableReorderController;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.ui.customviews.ModulesManagementButtonsCoordinator;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.ui.ModuleViewHolderFactory;
import com.renrilor.south.florida.mobile.campuslife.ui.Activity;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class PhoneBasedFragment extends BaseMvpFragment implements ModuleManagementScreen2 {
    private ModulesManagementButtonsCoordinator buttonsCoordinator;
    private RecyclerView recyclerView;
    private ItemTouchHelper touchHelper;
    private ViewHolderFactory headerHelper;
    /**
     * Set in buildPresenter according to the host; startNavigator and stopNavigator forward to it.
     */
    private ModuleStatusListener navigator;

    private void initHeaderFactory(Activity activity) {
        headerHelper = new AdapterFactory(new CommonViewHolderFactory(activity.getLayoutInflater()),
                new ModuleViewHolderFactory(activity.getLayoutInflater()));
    }

    private void scrollToTop() {
        if (recyclerView != null) {
            // Skipped while the list view has not been created.
            recyclerView.getLayoutManager().scrollToPosition(0);
        }
    }

    @Override
    protected Presenter createPresenter(Context context) {
        return buildPresenter(context);
    }

    protected ModuleManagementPresenter buildPresenter(Context context) {
        ModuleSectionBuilder sectionBuilder = new ModuleSectionBuilder(context);
        LayoutPreferenceStore store = new LayoutPreferenceStore(context);

        // A ModuleManagementScreen host gets the phone presenter with a layout selector and a
        // RearrangeButtonController. A SettingsScreen host gets the tablet presenter, which uses
        // the default event bus, and a TableReorderController.
        if (context instanceof ModuleManagementScreen) {
            Activity activity = (Activity) context;
            initHeaderFactory(activity);
            presenter = new ModuleManagementPhonePresenterImpl(activity, this, new LayoutSelector(context),
                    new ModuleLayoutCache(sectionBuilder, activity) ,store);
            // The navigator receives the presenter as its click listener, so the presenter must
            // implement View.OnClickListener.
            navigator = new RearrangeButtonController(activity, (View.OnClickListener) presenter);
        } else if (context instanceof SettingsScreen) {
            Activity activity = (Activity) context;
            initHeaderFactory(activity);
            presenter = new ModuleManagementTabletPresenterImpl(this,
                    new ModuleLayoutCache(new ModuleSectionBuilder(context), context), EventBus.getDefault(),
                    store);
            navigator = new TableReorderController(activity, (View.OnClickListener)presenter);
        }

        ((Activity) context).addBackPressListener((Validator) presenter);
        return (ModuleManagementPresenter) presenter;
    }

    @Override
    public void showModule(ModulePosition model) {
        if (model != null) {
            // Selection goes through the coordinator's click path, so the presenter is notified as
            // it would be for a tap. The model must be an instance given to showModuleList.
            buttonsCoordinator.setChecked(model);
        }
    }

    @Override
    public void setItems(List<? extends ListItem> items) {
        ModuleAdapter adapter = new ModuleAdapter(items, headerHelper);
        recyclerView.swapAdapter(adapter, false);
        // A new list starts at its top instead of keeping the previous scroll offset.
        scrollToTop();
    }

    @Override
    public void setClickListener(View.OnClickListener onClickListener) {
        // Both header controls share one listener.
        setOnClickListenerById(R.id.header_button_left_id, onClickListener);
        setOnClickListenerById(R.id.action_header_navigation_id, onClickListener);
    }

    @Override
    public void showModuleList(List<ModulePosition> modulePositions) {
        buttonsCoordinator.setModels(modulePositions);
    }

    @Override
    public void hideContent() {
        // Makes the module tab row visible and resets the list to its top.
        buttonsCoordinator.setVisibility(View.VISIBLE);
        scrollToTop();
    }

    @Override
    public void showRetry() {
        // Hides the module tab row; hideContent makes it visible again.
        buttonsCoordinator.setVisibility(View.GONE);
        scrollToTop();
    }

    @Override
    public void showProgress() {
        // When the host activity is a click listener, the header controls are routed to it instead
        // of the listener given to setClickListener; otherwise they keep their current listener.
        if (getActivity() instanceof View.OnClickListener) {
            View.OnClickListener onClickListener = (View.OnClickListener) getActivity();
            setOnClickListenerById(R.id.header_button_left_id, onClickListener);
            setOnClickListenerById(R.id.action_header_navigation_id, onClickListener);
        }
    }

    @Override
    public void hideProgress() {
        // Rebinds every row of the current adapter.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void startNavigator() {
        navigator.onStart();
    }

    @Override
    public void stopNavigator() {
        navigator.onStop();
    }

    @Override
    public void showLoading() {
        DirectoryListAdapter adapter = new DirectoryListAdapter(
                (ModuleAdapter) recyclerView.getAdapter(),
                (PairConsumer) presenter);
        touchHelper = new ItemTouchHelper(adapter);
        touchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void hideLoading() {
        // Expects showLoading to have run first, since touchHelper is only assigned there.
        touchHelper.attachToRecyclerView(null);
    }

    @Override
    protected void addDivider(RecyclerView recyclerView) {
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration.Builder(getActivity())
                .setDividerDrawable(R.drawable.module_management_divider)
                .setDividerFilter(new DividerPredicate() {
                    // No divider after the items at positions 1 and 3.
                    @Override
                    public boolean isDivider(View child, int adapterPosition) {
                        return adapterPosition != 1 && adapterPosition != 3;
                    }
                })
                .build();
        recyclerView.addItemDecoration(dividerItemDecoration);
    }

    @Override
    public void showMessage(int resId) {
        TextView headingTxt = (TextView) getActivity().findViewById(R.id.header_title_id);
        headingTxt.setText(resId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the returned view is attached by the fragment machinery.
        View rootView = inflater.inflate(R.layout.module_management_fragment_phone_based, null);
        buttonsCoordinator = (ModulesManagementButtonsCoordinator) rootView.findViewById(R.id.modulesManagementButtonsCoordinator);
        // Tab selections are reported to the presenter, which is cast to the raw Listener type.
        buttonsCoordinator.setSelectionListener((Listener) presenter);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        addDivider(recyclerView);
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The presenter registered in buildPresenter is removed from the host's back-press
        // listeners only when it exists.
        if (presenter != null) {
            ((Activity) getActivity()).removeBackPressListener((Validator) presenter);
        }
    }
}
