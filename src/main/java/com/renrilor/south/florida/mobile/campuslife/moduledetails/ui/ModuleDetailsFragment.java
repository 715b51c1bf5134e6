/*
 * Shows the rows of a module's details in a RecyclerView, with the presenter driving the view.
 * createPresenter builds a ModuleDetailsPresenterImpl from the host activity's intent extras, a
 * section builder, a layout preference store and a layout selector. It also prepares the holder
 * factory that showItems later hands to each new ModuleAdapter. The presenter then calls showItems
 * to put in a fresh adapter and refresh to redraw it. Both calls use recyclerView, which is only
 * assigned in onViewCreated, so they depend on the view having been created first.
 */
package com.renrilor.south.florida.mobile.campuslife.moduledetails.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrilor.south.florida.mobile.campuslife.common.AdapterFactory;
import com.renrilor.south.florida.mobile.campuslife.common.BaseMvpFragment;
import com.renrilor.south.florida.mobile.campuslife.common.CommonViewHolderFactory;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Presenter;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.ViewHolderFactory;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.common.util.ModuleAdapter;
import com.renrilor.south.florida.mobile.campuslife.common.util.ModuleSectionBuilder;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.SettingsScreen;
import com.renrilor.south.florida.mobile.campuslife.moduledetails.ModuleDetailsView;
import com.renrilor.south.florida.mobile.campuslife.moduledetails.internals.ModuleDetailsPresenterImpl;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.internals.LayoutPreferenceStore;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.internals.LayoutSelector;
import com.renrilor.south.florida.mobile.campuslife.ui.Activity;

import java.util.List;

public class ModuleDetailsFragment extends BaseMvpFragment implements ModuleDetailsView {

    private RecyclerView recyclerView;
    private ViewHolderFactory holderFactory;

    @Override
    protected Presenter createPresenter(final Context context) {

        // The code below needs the project's own Activity type for the intent extras and for
        // back-press registration, so any other kind of context is rejected with
        // IllegalArgumentException.
        if (!(context instanceof Activity)) {
            throw new IllegalArgumentException("Please check parameter @context");
        }

        final Activity activity = (Activity) context;
        // The extras bundle goes to the presenter unchanged, as whatever the host's intent
        // carries.
        final Bundle args = activity.getIntent().getExtras();
        final ModuleSectionBuilder builder = new ModuleSectionBuilder(context);
        final LayoutPreferenceStore store = new LayoutPreferenceStore(context);
        final LayoutSelector selector = new LayoutSelector(context);

        final ModuleDetailsPresenterImpl presenter = new ModuleDetailsPresenterImpl(
                this,
                args,
                builder,
                store,
                selector);

        // Both factories share the activity's inflater, so every list row is built by the same
        // inflater; the common factory is passed first and the module-details factory second.
        holderFactory = new AdapterFactory(
                new CommonViewHolderFactory(activity.getLayoutInflater()),
                new ModuleDetailsHolderFactory(activity.getLayoutInflater()));

        // the presenter is attached to the host unless it is the settings screen
        if(!(activity instanceof SettingsScreen)){
            // On a SettingsScreen host the presenter is not registered, so that screen keeps its
            // own back handling.
            activity.addBackPressListener(presenter);
        }

        return presenter;
    }

    @Override
    public void refresh() {
        // Redraws every row of the adapter set by the last showItems call without building a new
        // adapter.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void setClickListener(final View.OnClickListener clickListener) {
        // The listener is wired only when the host activity is itself a click listener; the result
        // of combineClickListeners then goes on both the left header button and the header
        // navigation view.
        if(getActivity() instanceof View.OnClickListener) {
            final View.OnClickListener listener = combineClickListeners(clickListener);

            setOnClickListenerById(R.id.header_button_left_id, listener);
            setOnClickListenerById(R.id.action_header_navigation_id, listener);
        }
    }

    @Override
    public void showItems(List<? extends ListItem> items) {
        // Each call builds a new adapter over the given items, using the holderFactory prepared in
        // createPresenter.
        final ModuleAdapter adapter = new ModuleAdapter(items, holderFactory);

        // Passing false keeps the existing views instead of recycling them all at once, so
        // RecyclerView can reuse or animate them against the new adapter.
        recyclerView.swapAdapter(adapter, false);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The layout is inflated without a parent, and the fragment framework attaches the
        // returned view itself.
        return inflater.inflate(R.layout.module_details_layout, null);
    }

    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        addDivider(recyclerView);
    }
}
