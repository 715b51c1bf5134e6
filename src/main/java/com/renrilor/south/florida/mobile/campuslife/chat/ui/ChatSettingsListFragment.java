/*
 * Builds the subclass's presenter and view-holder factory in createPresenter, which also checks
 * that the host is the app's Activity. The presenter then pushes rows through showItems and asks
 * for redraws through refresh. showItems needs both the factory from createPresenter and the list
 * found in onViewCreated, and refresh also needs an adapter that showItems has already set. The
 * presenter is registered for back presses unless the host is the settings screen, and onDetach
 * removes that registration when the presenter is a Validator.
 */
package com.renrilor.south.florida.mobile.campuslife.chat.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrilor.south.florida.mobile.campuslife.chat.notification.ChatNotifier;
import com.renrilor.south.florida.mobile.campuslife.common.AdapterFactory;
import com.renrilor.south.florida.mobile.campuslife.common.BaseMvpFragment;
import com.renrilor.south.florida.mobile.campuslife.common.CommonViewHolderFactory;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Presenter;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Validator;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.ViewHolderFactory;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.common.util.ModuleAdapter;
import com.renrilor.south.florida.mobile.campuslife.common.util.ModuleSectionBuilder;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.SettingsScreen;
import com.renrilor.south.florida.mobile.campuslife.moduledetails.ModuleDetailsPresenter;
import com.renrilor.south.florida.mobile.campuslife.moduledetails.ModuleDetailsView;
import com.renrilor.south.florida.mobile.campuslife.modulesmanagement.internals.LayoutSelector;
import com.renrilor.south.florida.mobile.campuslife.ui.Activity;

import java.util.List;

/**
 * Base of the chat settings screens that list chat channels in a module-details style list (the
 * blocked-members and hidden-channels settings). The choices are stored when the screen pauses.
 */
public abstract class ChatSettingsListFragment extends BaseMvpFragment implements ModuleDetailsView {

    /**
     * Found in onViewCreated and null until then, so showItems and refresh depend on the view
     * having been created.
     */
    private RecyclerView recyclerView;
    /**
     * Set in createPresenter and shared by every adapter that showItems makes.
     */
    private ViewHolderFactory viewHolderFactory;
    /**
     * Created in createPresenter and handed to the presenter as well, so both work on the same
     * notifier.
     */
    private ChatNotifier notifier;

    /**
     * The screen's presenter, built from the host's intent extras.
     */
    protected abstract ModuleDetailsPresenter newPresenter(Bundle arguments, ModuleSectionBuilder dataProvider,
            ChatNotifier notifier, LayoutSelector layoutSelector);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.module_details_layout, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        addDivider(recyclerView);
    }

    @Override
    protected Presenter createPresenter(Context context) {
        // The cast, getIntent and the back-press calls below need the app's own Activity type, not
        // just any context.
        if (!(context instanceof Activity)) {
            throw new IllegalArgumentException("Please check parameter @context");
        }
        Activity activity = (Activity) context;
        notifier = new ChatNotifier(context);
        // The arguments come from the host activity's intent extras, not from the fragment's own
        // arguments bundle.
        ModuleDetailsPresenter presenter = newPresenter(activity.getIntent().getExtras(),
                new ModuleSectionBuilder(context), notifier, new LayoutSelector(context));
        // Row views come from the common factory and the chat-notification factory, joined by
        // AdapterFactory.
        viewHolderFactory = new AdapterFactory(new CommonViewHolderFactory(activity.getLayoutInflater()),
                new ChatNotificationsViewHolderFactory(activity.getLayoutInflater()));
        // The settings screen handles its own back presses.
        if (!(activity instanceof SettingsScreen)) {
            activity.addBackPressListener(presenter);
        }
        return presenter;
    }

    @Override
    public void refresh() {
        // Redraws every row of the current adapter, which exists only after showItems has run
        // once.
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    @Override
    public void setClickListener(View.OnClickListener onClickListener) {
        // The header buttons get a listener only when the host activity is itself a click
        // listener; otherwise this call does nothing.
        if (getActivity() instanceof View.OnClickListener) {
            View.OnClickListener listener = combineClickListeners(onClickListener);
            setOnClickListenerById(R.id.header_button_left_id, listener);
            setOnClickListenerById(R.id.action_header_navigation_id, listener);
        }
    }

    @Override
    public void showItems(List<? extends ListItem> items) {
        // Each call makes a fresh adapter instead of editing the old one. Passing false leaves the
        // existing views in place rather than recycling them all at once.
        recyclerView.swapAdapter(new ModuleAdapter(items, viewHolderFactory), false);
    }

    @Override
    public void onPause() {
        // The notifier is null if createPresenter never ran, and this guard keeps pause from
        // failing in that case.
        if (notifier != null) {
            notifier.syncChatCache();
        }
        super.onPause();
    }

    @Override
    public void onDetach() {
        // Both checks are needed: the host may not be the app's Activity type, and
        // removeBackPressListener takes only a Validator.
        if (getActivity() instanceof Activity && presenter instanceof Validator) {
            ((Activity) getActivity()).removeBackPressListener((Validator) presenter);
        }
        super.onDetach();
    }
}
