/*
 * An onboarding screen for arranging feed modules: a module list with a dismissable shadow overlay
 * above it and two buttons that hand off to the onboarding presenter. The presenter is built with
 * a layout cache, a preference store and the default event bus. It drives the view through
 * setItems and showMessage, and through showLoading and hideLoading, which turn drag reordering on
 * and off. Accessibility is set up in stages: onAttach creates the helper, onViewCreated hides the
 * header from screen readers while the overlay is up, onStart focuses the overlay, and dismissing
 * the overlay restores the header, list and frame.
 */
package com.renrilor.south.florida.mobile.campuslife.modulesmanagement.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.common.AccessibilityHelper;
import com.renrilor.south.florida.mobile.campuslife.common.BaseMvpFragment;
import com.renrilor.south.florida.mobile.campuslife.common.AdapterFactory;
import com.renrilor.south.florida.mobile.campuslife.common.CommonViewHolderFactory;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.common.util.DirectoryListAdapter;
import com.renrilor.south.florida.mobile.campuslife.common.util.ModuleAdapter;
import com.renrilor.south.florida.mobile.campuslife.common.util.ModuleSectionBuilder;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.PairConsumer;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Presenter;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.ViewHolderFactory;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.ModulesManagementOnBoardingPresenter;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.ModulesManagementView;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.internals.LayoutPreferenceStore;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.internals.ModuleLayoutCache;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.internals.ModulesManagementOnBoardingPresenterImpl;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.ui.ModuleViewHolderFactory;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class FeedOnBoardingFragment extends BaseMvpFragment implements View.OnClickListener, ModulesManagementView {
    private RecyclerView recyclerView;
    private ItemTouchHelper touchHelper;
    private ViewHolderFactory headerHelper;
    private ConstraintLayout shadowContainer;
    private AccessibilityHelper accessibilityChecker;

    @Override
    protected Presenter createPresenter(Context context) {
        return buildPresenter(context);
    }

    protected ModulesManagementOnBoardingPresenter buildPresenter(Context context) {
        // The presenter is stored in the inherited presenter field, which onClick and showLoading
        // cast to the onboarding and PairConsumer interfaces.
        presenter = new ModulesManagementOnBoardingPresenterImpl(this, new ModuleLayoutCache(
                new ModuleSectionBuilder(getContext()), getContext()), new LayoutPreferenceStore(context),
                EventBus.getDefault());

        return (ModulesManagementOnBoardingPresenter) presenter;
    }

    @Override
    public void showLoading() {
        // Wraps the current ModuleAdapter, the one installed by setItems, and passes the presenter
        // as the PairConsumer for reorder events.
        DirectoryListAdapter adapter = new DirectoryListAdapter(
                (ModuleAdapter) recyclerView.getAdapter(),
                (PairConsumer) presenter);
        touchHelper = new ItemTouchHelper(adapter);
        // Attaching the helper enables touch reordering on the list until hideLoading detaches it.
        touchHelper.attachToRecyclerView(recyclerView);
    }

    @Override
    public void hideLoading() {
        if (touchHelper != null) {
            // The null check covers hideLoading arriving before any showLoading.
            touchHelper.attachToRecyclerView(null);
        }
    }

    @Override
    public void setItems(List<? extends ListItem> items) {
        // Each call builds a new adapter over the given items, using the header helper created in
        // onViewCreated.
        ModuleAdapter adapter = new ModuleAdapter(items, headerHelper);
        recyclerView.swapAdapter(adapter, false);
    }

    @Override
    public void showMessage(int resId) {
        View root = getView();
        TextView headingTxt = (TextView) root.findViewById(R.id.header_title_id);
        headingTxt.setText(resId);
        headingTxt.setTextColor(Style.getTextBannerColor(getActivity()));
        // The spoken description is the message followed by the heading suffix string, not the
        // message alone.
        headingTxt.setContentDescription(getString(resId) + " ? " + getString(R.string.global_module_heading_talkback_content_desc));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the returned view is added to the container by the fragment
        // machinery.
        return inflater.inflate(R.layout.feed_onboarding_module_management, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        shadowContainer = (ConstraintLayout) view.findViewById(R.id.shadow_container);
        // The overlay shares the fragment's click handler, where any click not from the two
        // buttons hides it.
        shadowContainer.setOnClickListener(this);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        bindButtons(view);

        // The header helper combines the common and module view holder factories and is handed to
        // each adapter that setItems builds.
        headerHelper = new AdapterFactory(
                new CommonViewHolderFactory(getActivity().getLayoutInflater()),
                new ModuleViewHolderFactory(getActivity().getLayoutInflater()));

        addDivider(recyclerView);

        // accessibilityChecker is already set because onAttach runs before onViewCreated. While
        // the overlay is shown, the header's children are kept out of screen reader navigation.
        if (accessibilityChecker.isAccessibilityEnabled()) {
            accessibilityChecker.hideChildrenFromAccessibility((ViewGroup) view.findViewById(R.id.header_id));
        }
    }

    private void bindButtons(View v) {
        final Button skipButton = (Button) v.findViewById(R.id.btnSkipDone);
        final Button configureButton = (Button) v.findViewById(R.id.btnConfigure);
        // Only the configure button takes the theme tint.
        ThemeTint.tintButton(configureButton);
        configureButton.setText(R.string.feed_on_boarding_apply_button_text);
        skipButton.setText(R.string.skip);
        skipButton.setOnClickListener(this);
        configureButton.setOnClickListener(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        accessibilityChecker = new AccessibilityHelper(context);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btnSkipDone) {
            ((ModulesManagementOnBoardingPresenter) presenter).onNextStep();
        } else if (v.getId() == R.id.btnConfigure) {
            ((ModulesManagementOnBoardingPresenter) presenter).onSkip();
        } else { //click to close
            // Hiding the overlay uncovers the list. With a screen reader active, the parts that
            // were hidden from it are made reachable again.
            shadowContainer.setVisibility(View.GONE);
            if (accessibilityChecker.isAccessibilityEnabled()) {
                updateHeaderAccessibility();
            }
        }
    }

    private void updateHeaderAccessibility() {
        View rootView = getView();
        // The view can be null once it has been torn down, and in that case nothing is changed.
        if (rootView != null) {
            ViewGroup header = (ViewGroup) rootView.findViewById(R.id.header_id);
            accessibilityChecker.showChildrenToAccessibility(header);
            // The list and frame layout are marked important so screen readers visit them after
            // the overlay is dismissed.
            rootView.findViewById(R.id.recyclerView).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
            rootView.findViewById(R.id.frameLayout).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (accessibilityChecker.isAccessibilityEnabled()) {
            // Sends a focus event for the overlay so a screen reader starts there, then makes the
            // overlay focusable.
            shadowContainer.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            shadowContainer.setFocusable(true);
        }
    }
}
