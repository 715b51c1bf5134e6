/*
 * Builds the public feed screen and hands its logic to PublicFeedPresenter, which calls back
 * through the FeedView methods to switch between three states: the not-configured prompt, the
 * syncing group and the refreshable item list. onCreateView wires the adapter's row actions to the
 * presenter, creates the presenter around the same binding and adapter, and registers it with the
 * floating menu. onResume asks the presenter to re-read its state each time. The filter dialog
 * writes the chosen feeds to PublicFeedStore before refreshing, while the search prompt filters
 * the adapter directly.
 */
package com.renrilor.south.florida.mobile.campuslife.feeds;

import android.app.Dialog;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.renrilor.south.florida.mobile.campuslife.database.LocalFeedStore;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.bindings.ConfigurePublicFeedBinding;
import com.renrilor.south.florida.mobile.campuslife.directory.bindings.FeedActionsBinding;
import com.renrilor.south.florida.mobile.campuslife.feeds.custom.FeedFilterCustomView;
import com.renrilor.south.florida.mobile.campuslife.feeds.delegates.FeedAdapter;
import com.renrilor.south.florida.mobile.campuslife.feeds.delegates.PublicFeedStore;
import com.renrilor.south.florida.mobile.campuslife.feeds.models.FeedConfig;
import com.renrilor.south.florida.mobile.campuslife.feeds.models.FeedItem;
import com.renrilor.south.florida.mobile.campuslife.feeds.models.FeedSource;
import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * The public feed tab: the items of the feed sources the user chose (configure_public_feed), driven
 * by PublicFeedPresenter. The row actions handed to the adapter follow FeedItemCustomView's order:
 * tap, save, delete, swiped delete, swiped mark read.
 */
public class PublicFeedFragment extends Fragment implements FeedView {

    /**
     * Set in onCreateView; every FeedView callback reaches into it, so none may run before the
     * view is created.
     */
    private ConfigurePublicFeedBinding binding;
    /**
     * The same instance is given to the presenter, so the fragment and presenter change one shared
     * item list.
     */
    private FeedAdapter adapter;
    /**
     * The row callbacks read this field only when a row is clicked, so it may be assigned after
     * they are built.
     */
    private PublicFeedPresenter presenter;

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.configure_public_feed, container, false, null);

        // Index 0, a tap on the row, registers the item with the presenter.
        Function2<FeedItem, Integer, Unit> tap = new Function2<FeedItem, Integer, Unit>() {
            @Override
            public Unit invoke(FeedItem item, Integer position) {
                presenter.registerItem(item, position);
                return Unit.INSTANCE;
            }
        };
        // Index 1, the first action button, reports the item as selected.
        Function2<FeedItem, Integer, Unit> save = new Function2<FeedItem, Integer, Unit>() {
            @Override
            public Unit invoke(FeedItem item, Integer position) {
                presenter.onItemSelected(item, position);
                return Unit.INSTANCE;
            }
        };
        // Used for both index 2 (the second button) and index 3 (the swiped delete). The presenter
        // is told first with the flag false, and then the row is removed from the adapter at that
        // position.
        Function2<FeedItem, Integer, Unit> delete = new Function2<FeedItem, Integer, Unit>() {
            @Override
            public Unit invoke(FeedItem item, Integer position) {
                presenter.onItemDeleted(item, position, false);
                adapter.removeItem(item, position);
                return Unit.INSTANCE;
            }
        };
        // Index 4 flips the read flag on the item itself and then hands the changed item to the
        // presenter with the flag true.
        Function2<FeedItem, Integer, Unit> markRead = new Function2<FeedItem, Integer, Unit>() {
            @Override
            public Unit invoke(FeedItem item, Integer position) {
                item.setRead(!item.getRead());
                presenter.onItemUpdated(item, position, true);
                return Unit.INSTANCE;
            }
        };
        // The delegate order maps to FeedItemCustomView's indices 0 to 4. The list starts empty
        // and is filled by showFeedItems.
        adapter = new FeedAdapter(getContext(), new ArrayList<FeedItem>(), tap, save, delete, delete, markRead);

        binding.publicFeedRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        binding.publicFeedRecycler.setAdapter(adapter);
        binding.configureDescription.setText(R.string.feed_not_configured);
        binding.btnConfigure.setText(R.string.feed_view_filters_screen);
        binding.syncTitle.setText(R.string.loading_items);
        binding.noResultText.setText(R.string.no_results);

        // The store is built on the application's BoxStore, so the cast requires the Application
        // to be Main.
        LocalFeedStore feedStore = new LocalFeedStore(((Main) requireActivity().getApplication()).getBoxStore());
        // Created after the adapter and binding because it receives both.
        presenter = new PublicFeedPresenter(this, getContext(), feedStore, binding, adapter);

        // The edit item is added before the filter item, and the presenter handles the main
        // button, the menu items and the button interception.
        binding.fabMenuCoordinator.addMenuItem(R.drawable.edit_inactive);
        binding.fabMenuCoordinator.addMenuItem(R.drawable.filter_inactive);
        binding.fabMenuCoordinator.setFabButtonClickHandler(presenter);
        binding.fabMenuCoordinator.setMenuItemClickHandler(presenter);
        binding.fabMenuCoordinator.setFabButtonInterceptor(presenter);

        return binding.getRoot();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-evaluates the screen on every resume, so changes made while away show up on return.
        presenter.refreshState();
    }

    @Override
    public void onDestroy() {
        // Null when onCreateView never ran, for example if the fragment was destroyed before its
        // view was built.
        if (presenter != null) {
            presenter.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public void showNotFiltering() {
        binding.fabMenuCoordinator.showMenu();
    }

    @Override
    public void showFiltering() {
        binding.fabMenuCoordinator.hideMenu();
    }

    /**
     * One FeedFilterCustomView per configured source, checked where the saved configuration has the
     * feed; applying saves the checked feeds and reloads.
     */
    @Override
    public void showFilterDialog() {
        // The saved feeds are read once when the dialog opens, and each filter view compares its
        // feeds against them to decide what starts checked.
        final PublicFeedStore feedStore = new PublicFeedStore(requireContext());
        final List<FeedSource.SingleFeed> savedFeeds = feedStore.getFeeds();
        final FeedActionsBinding actions = DataBindingUtil.inflate(
                LayoutInflater.from(getContext()), R.layout.feed_actions, null, false, null);
        ((android.widget.TextView) actions.header).setText(R.string.feed_view_filters_screen);

        final List<FeedFilterCustomView> filterViews = new ArrayList<>();
        // Builds one filter view per configured source and keeps it in filterViews, so apply can
        // read every view back in the same order.
        for (FeedSource source : new FeedConfig().getSources()) {
            FeedFilterCustomView filterView = new FeedFilterCustomView(requireContext());
            filterView.bindFeed(source.getName(), source.buildFeeds(), savedFeeds);
            actions.mainScrollContainer.addView(filterView);
            filterViews.add(filterView);
        }

        final Dialog dialog = new Dialog(requireContext());
        dialog.setContentView(actions.getRoot());
        actions.actionButtons.getBinding().btnPositive.setText(R.string.feed_on_boarding_apply_button_text);
        actions.actionButtons.getBinding().btnNegative.setText(R.string.cancel);
        actions.actionButtons.setPositive(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                JSONArray configuration = new JSONArray();
                for (FeedFilterCustomView filterView : filterViews) {
                    JSONObject json = filterView.getJson();
                    // Views that return null add nothing, so the array can end up shorter than the
                    // number of sources.
                    if (json != null) {
                        configuration.put(json);
                    }
                }
                feedStore.saveConfiguration(configuration);
                // With zero entries the store is marked not configured. For example, unchecking
                // everything and applying saves an empty array and sets the flag to false.
                feedStore.setConfigured(configuration.length() > 0);
                dialog.dismiss();
                // Runs only after the save, so the presenter sees the new configuration.
                presenter.refreshState();
                return Unit.INSTANCE;
            }
        });
        actions.actionButtons.setNegative(new Function0<Unit>() {
            @Override
            public Unit invoke() {
                dialog.dismiss();
                return Unit.INSTANCE;
            }
        });
        dialog.show();
        // Applied after show(), this widens the dialog to the window width while its height
        // follows the content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Asks for text to filter the items by title; empty text restores the full list.
     */
    @Override
    public void showFilterPrompt() {
        final EditText input = new EditText(getContext());
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.search_selector)
                .setView(input)
                .setPositiveButton(R.string.ok, new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        // The presenter is bypassed here, and the adapter's Filter applies the
                        // text asynchronously, as Android filters do.
                        adapter.getFilter().filter(input.getText().toString());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void showNotConfigured() {
        // Only the configure prompt remains, and the menu is hidden because there is nothing to
        // edit or filter.
        binding.syncGroup.setVisibility(View.GONE);
        binding.swipeRefresh.setVisibility(View.GONE);
        binding.configureGroup.setVisibility(View.VISIBLE);
        binding.fabMenuCoordinator.hideMenu();
    }

    @Override
    public void showFeedItems(List<FeedItem> feedItems) {
        // Hides the other two states and stops any pull-to-refresh spinner left running.
        binding.configureGroup.setVisibility(View.GONE);
        binding.syncGroup.setVisibility(View.GONE);
        binding.swipeRefresh.setVisibility(View.VISIBLE);
        binding.swipeRefresh.setRefreshing(false);
        // Clearing before adding makes the new list replace the old one rather than append to it.
        adapter.clearItems();
        adapter.addItems(feedItems);
        binding.fabMenuCoordinator.showMenu();
    }

    /**
     * The presenter turns this on for its edit mode, which also shows the save all / clear bar.
     */
    @Override
    public void setRefreshing(boolean refreshing) {
        // One flag drives both the spinner and the bottom bar, so they always appear and disappear
        // together.
        binding.swipeRefresh.setRefreshing(refreshing);
        binding.bottomTabMenu.setVisibility(refreshing ? View.VISIBLE : View.GONE);
    }

    /**
     * May be called off the main thread, so the change is posted to the view.
     */
    @Override
    public void showSyncing() {
        // Posting onto the view's queue runs the visibility changes on the main thread.
        binding.getRoot().post(new Runnable() {
            @Override
            public void run() {
                binding.configureGroup.setVisibility(View.GONE);
                binding.swipeRefresh.setVisibility(View.GONE);
                binding.syncGroup.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void setFilterActive(boolean filterActive, String filterString) {
        // Only the no-result text follows the flag; filterString is not used here.
        binding.noResultText.setVisibility(filterActive ? View.VISIBLE : View.GONE);
    }
}
