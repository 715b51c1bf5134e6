/*
 * Loads the configured feeds in the background, groups their items under date headers and pushes
 * them to a FeedView, while handling edit mode, bulk save and clear, and filter state for the
 * screen. loadFeeds fetches each feed on an io thread, drops dismissed items through the
 * LocalFeedStore, and collects the results on the main thread into feedItems. sortAndGroupItems
 * then rebuilds that list with headers. updateState maps FeedStatus events to view calls and tab
 * broadcasts, and refreshState derives the event from PublicFeedStore. Items the adapter binds are
 * recorded by position through registerItem, and the bottom menu's save and clear actions act on
 * that map.
 */
package com.renrilor.south.florida.mobile.campuslife.feeds;

import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;

import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.common.BasePresenter;
import com.renrilor.south.florida.mobile.campuslife.database.LocalFeedStore;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.bindings.ConfigurePublicFeedBinding;
import com.renrilor.south.florida.mobile.campuslife.feeds.custom.DateRanges;
import com.renrilor.south.florida.mobile.campuslife.feeds.custom.SearchObservable;
import com.renrilor.south.florida.mobile.campuslife.feeds.delegates.FeedAdapter;
import com.renrilor.south.florida.mobile.campuslife.feeds.delegates.PublicFeedStore;
import com.renrilor.south.florida.mobile.campuslife.feeds.delegates.TabConfigurationFactory;
import com.renrilor.south.florida.mobile.campuslife.feeds.models.FeedItem;
import com.renrilor.south.florida.mobile.campuslife.feeds.models.FeedSource;
import com.renrilor.south.florida.mobile.campuslife.feeds.sync.FeedFetchTask;
import com.renrilor.south.florida.mobile.campuslife.feeds.sync.FeedStatus;
import com.renrilor.south.florida.mobile.campuslife.widgets.fab.DubLabFabButtonCoordinator;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Drives the state of a public feed view, providing functionality like saving items, clearing, entering edit mode, etc.
 */
public final class PublicFeedPresenter extends BasePresenter
        implements DubLabFabButtonCoordinator.FabInterceptor, DubLabFabButtonCoordinator.OnMenuToggleListener, DubLabFabButtonCoordinator.OnMenuItemClickListener {

    private final FeedView feedView;
    private final Context context;
    private final LocalFeedStore feedDao;
    private final ConfigurePublicFeedBinding binding;
    private final FeedAdapter adapter;
    private final PublicFeedStore feedConfig;
    /**
     * Holds the running feed loads; they are cleared when a non-forced load starts or on clearAll,
     * and disposed in onDestroy.
     */
    private CompositeDisposable subscriptions;
    /**
     * True while edit mode is on; registerItem flips bookmarks only in this mode.
     */
    private boolean editing;
    /**
     * Latest item bound at each list position, filled by registerItem and walked by saveAllItems
     * and clearSelection; registering a position again replaces its earlier item.
     */
    private final HashMap<Integer, FeedItem> itemsByPosition;
    /**
     * Collects the raw items from each fetched feed during a load, then is replaced by the sorted,
     * header-grouped list handed to the view.
     */
    private final List<FeedItem> feedItems;

    /**
     * Passed to the adapter, which emits filter results; setupListeners turns each emission into
     * filter label and state updates.
     */
    private final PublishSubject<SearchObservable> filteringSubject;

    /**
     * Last event passed to updateState, null included.
     */
    private FeedStatus state;

    /**
     * Listeners are wired last because setupListeners hands filteringSubject to the adapter and
     * subscribes to it, so the subject must already exist.
     */
    public PublicFeedPresenter(FeedView feedView, Context context,
                               LocalFeedStore feedDao, ConfigurePublicFeedBinding binding,
                               FeedAdapter adapter) {
        this.feedView = feedView;
        this.context = context;
        this.feedDao = feedDao;
        this.binding = binding;
        this.adapter = adapter;

        itemsByPosition = new HashMap<>();
        feedConfig = new PublicFeedStore(context);
        subscriptions = new CompositeDisposable();
        feedItems = new ArrayList<>();

        filteringSubject = PublishSubject.create();

        setupListeners();
    }

    /**
     * Runs a FeedFetchTask for one feed and blocks on get() until the task returns, so this must
     * run off the main thread; loadFeeds calls it on an io thread. The returned list is wrapped in
     * an Observable that emits it once, for flatMap.
     */
    private Observable<List<FeedItem>> fetchItems(FeedSource.SingleFeed feed)
            throws InterruptedException, ExecutionException {
        Log.d("mydebug", "url -> " + feed.getUrl());
        ArrayList feedItems = (ArrayList) new FeedFetchTask(context, feed, false, false, "descending", 365)
                .execute()
                .get();
        return Observable.<List<FeedItem>>just(feedItems);
    }

    private void addItems(List<FeedItem> feedItems) {
        this.feedItems.addAll(feedItems);
    }

    /**
     * CONFIGURED starts a non-forced load and broadcasts a tab configuration. NOT_CONFIGURED shows
     * the unconfigured view and broadcasts the other configuration. NOT_FILTERING changes the view
     * only when feeds are configured. A null event skips every view call but is still stored in
     * state.
     */
    public void updateState(FeedStatus event) {
        if (event != null) {
            switch (event) {
                case CONFIGURED:
                    loadFeeds(false);
                    broadcastTabConfiguration(true);
                    break;

                case SYNCING:
                    feedView.showSyncing();
                    break;

                case NOT_CONFIGURED:
                    feedView.showNotConfigured();
                    broadcastTabConfiguration(false);
                    break;

                case FILTERING:
                    feedView.showFiltering();
                    break;

                case NOT_FILTERING:
                    if (feedConfig.isConfigured()) {
                        feedView.showNotFiltering();
                    }
                    break;

                default:
                    break;
            }
        }
        state = event;
    }

    /**
     * Forced reload used by swipe-to-refresh: the adapter and items are emptied before fetching
     * instead of showing the syncing view.
     */
    public void refresh() {
        loadFeeds(true);
    }

    /**
     * Empties the adapter and collected items and disposes every load held in subscriptions; the
     * composite stays usable for later loads.
     */
    public void clearAll() {
        adapter.clearItems();
        feedItems.clear();
        subscriptions.clear();
    }

    /**
     * Load feeds, mapping them to their items, and output the group. If forced, existing items are cleared first.
     * @param force whether to clear existing items instead of showing the syncing state
     */
    private void loadFeeds(final boolean force) {
        // With no feeds configured, nothing is loaded and the view keeps its current content.
        final List<FeedSource.SingleFeed> feeds = feedConfig.getFeeds();
        if (feeds.isEmpty()) {
            return;
        }

        // Each feed is fetched after a one-second delay, merged by flatMap in whatever order the
        // fetches finish, and filtered against dismissed items. Arrival order does not matter
        // because the items are sorted afterwards.
        Disposable disposable =
                Observable.fromIterable(feeds)                       // emit each feed
                .subscribeOn(Schedulers.io())                                           // on io thread
                .doOnSubscribe(new Consumer<Disposable>() {
                    // Runs inside the subscribe call, before this disposable is added to
                    // subscriptions, so the clear in handleSyncState cancels only earlier loads.
                    @Override
                    public void accept(Disposable disposable) {
                        handleSyncState(force);                               // handle start syncing ux
                    }
                })
                .delay(1000L, TimeUnit.MILLISECONDS)
                .flatMap(new Function<FeedSource.SingleFeed, Observable<List<FeedItem>>>() {      // fetch items per feed
                    @Override
                    public Observable<List<FeedItem>> apply(FeedSource.SingleFeed it)
                            throws InterruptedException, ExecutionException {
                        return fetchItems(it);
                    }
                })
                .flatMap(new Function<List<FeedItem>, Observable<List<FeedItem>>>() {      // handle dismissed feed items
                    @Override
                    public Observable<List<FeedItem>> apply(List<FeedItem> it) {
                        return feedDao.excludeDismissed(it);  // load & exclude dismissed feed items
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .doOnComplete(new Action() {
                    // Runs on the main thread after every feed has been delivered, so grouping
                    // sees all collected items.
                    @Override
                    public void run() {
                        sortAndGroupItems();    // sort and group once every feed is loaded
                    }
                })
                .subscribe(
                        new Consumer<List<FeedItem>>() {
                            // Each feed's list arrives on the main thread, where feedItems is also
                            // grouped.
                            @Override
                            public void accept(List<FeedItem> it) {
                                addItems(it);              // hand fetched items off to addItems()
                            }
                        },
                        new Consumer<Throwable>() {
                            // A failed fetch ends the whole stream, but the items already
                            // collected are still sorted, grouped and shown.
                            @Override
                            public void accept(Throwable it) {
                                logError(it);              // log the error
                                sortAndGroupItems();
                            }
                        }
                );
        // Adds this load to the composite; if onDestroy has already disposed the composite, the
        // load is disposed at once.
        subscriptions.addAll(disposable);
    }

    /**
     * A normal load cancels earlier loads, drops the collected items and shows the syncing view. A
     * forced load goes through clearAll, which also empties the adapter but shows no syncing view.
     */
    private void handleSyncState(boolean force) {
        if (!force) {
            subscriptions.clear();
            feedItems.clear();
            feedView.showSyncing();
            return;
        }
        clearAll();
    }

    private void logError(Throwable throwable) {
        Log.d("mydebug", "error-> " + throwable.getMessage());
        Log.d("mydebug", "error-> " + throwable.getLocalizedMessage());
    }

    /**
     * Sorts the collected items with SortUtils.FeedItemComparator, then puts each one into the
     * first matching range: today, yesterday, this week, last week or this month. Items outside
     * every range are dropped. Each group starts with a header item and is kept only if it holds a
     * real item, e.g. two items from today and one from this week give [Today, a, b, This Week,
     * c].
     */
    private void sortAndGroupItems() {

        // sort the feed items
        Collections.sort(feedItems, new SortUtils.FeedItemComparator());

        List<FeedItem> todayList = new ArrayList<>();
        List<FeedItem> yesterdayList = new ArrayList<>();
        List<FeedItem> thisWeekList = new ArrayList<>();
        List<FeedItem> lastWeekList = new ArrayList<>();
        List<FeedItem> thisMonthList = new ArrayList<>();

        FeedItem todayHeader = new FeedItem(true, "Today");
        FeedItem yesterdayHeader = new FeedItem(true, "Yesterday");
        FeedItem thisWeekHeader = new FeedItem(true, "This Week");
        FeedItem lastWeekHeader = new FeedItem(true, "Last Week");
        FeedItem thisMonthHeader = new FeedItem(true, "This Month");

        todayList.add(todayHeader);
        yesterdayList.add(yesterdayHeader);
        thisWeekList.add(thisWeekHeader);
        lastWeekList.add(lastWeekHeader);
        thisMonthList.add(thisMonthHeader);

        for (FeedItem feedItem : feedItems) {
            // Items with a zero timestamp are skipped before any date check, so they are never
            // shown.
            if (feedItem.getTimestamp() == 0L) {
                continue;
            }

            // Checks run from the narrowest range to the widest, and each match continues the
            // loop, so an item lands in at most one group even when several ranges contain it.
            if (DateRanges.Companion.isToday(feedItem.getTimestamp())) {
                todayList.add(feedItem);
                continue;
            }

            if (DateRanges.Companion.isYesterday(feedItem.getTimestamp())) {
                yesterdayList.add(feedItem);
                continue;
            }

            if (DateRanges.Companion.isThisWeek(feedItem.getTimestamp())) {
                thisWeekList.add(feedItem);
                continue;
            }

            if (DateRanges.Companion.isLastWeek(feedItem.getTimestamp())) {
                lastWeekList.add(feedItem);
                continue;
            }

            if (DateRanges.Companion.isInCurrentMonth(feedItem.getTimestamp())) {
                thisMonthList.add(feedItem);
            }

            // if anything is too old, don't show it
        }

        // feedItems is rebuilt as the grouped list with headers; the next load starts it afresh.
        feedItems.clear();

        // A size of 1 means the list holds only its header, so empty groups add nothing.
        if (todayList.size() > 1) {
            feedItems.addAll(todayList);
        }

        if (yesterdayList.size() > 1) {
            feedItems.addAll(yesterdayList);
        }

        if (thisWeekList.size() > 1) {
            feedItems.addAll(thisWeekList);
        }

        if (lastWeekList.size() > 1) {
            feedItems.addAll(lastWeekList);
        }

        if (thisMonthList.size() > 1) {
            feedItems.addAll(thisMonthList);
        }

        feedView.showFeedItems(feedItems);
    }

    /**
     * Sends a local TAB_BROADCAST intent carrying a tab configuration under CONFIGURATION_BUNDLE.
     * When configured it sends the inactive tab from TabConfigurationFactory, otherwise the active
     * one. The result is cast to Parcelable so it can travel as an intent extra.
     */
    private void broadcastTabConfiguration(boolean configured) {
        final Parcelable intervalConfiguration = (Parcelable) (configured
                ? new TabConfigurationFactory(context).createInactiveTab()
                : new TabConfigurationFactory(context).createActiveTab());

        Intent tabBroadcastIntent = new Intent("TAB_BROADCAST");
        tabBroadcastIntent.putExtra("CONFIGURATION_BUNDLE", intervalConfiguration);
        LocalBroadcastManager.getInstance(context).sendBroadcast(tabBroadcastIntent);
    }

    /**
     * Collapsing the FAB menu leaves edit mode and clears adapter selections; expanding does
     * nothing.
     */
    @Override
    public void onToggle(boolean isExpanded) {
        if (!isExpanded) {
            exitEditMode();
            adapter.clearSelections();
        }
    }

    /**
     * The edit icon toggles edit mode, the filter icon shows the filter prompt, and any other icon
     * is ignored.
     */
    @Override
    public void onItemClick(FloatingActionButton fab, int iconRes) {
        // library resource ids are not constant, so no switch here
        if (iconRes != R.drawable.edit_inactive) {
            if (iconRes != R.drawable.filter_inactive) {
                return;
            }
            feedView.showFilterPrompt();
            return;
        }
        toggleEditMode();
    }

    /**
     * Click listener binding for buttons & interaction with state.
     */
    private void setupListeners() {
        // configure, tell UI
        binding.btnConfigure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                feedView.showFilterDialog();
            }
        });

        // refresh, tell UI
        binding.swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });

        // Save All
        final class PositiveAction implements Function0<Unit> {
            /**
             * Kotlin Function0 callbacks must return a value, so Unit.INSTANCE is returned after
             * the action.
             */
            @Override
            public Unit invoke() {
                saveAllItems();

                return Unit.INSTANCE;
            }
        }
        binding.bottomTabMenu.setPositive(new PositiveAction());

        // Clear
        final class NegativeAction implements Function0<Unit> {
            @Override
            public Unit invoke() {
                clearSelection();

                return Unit.INSTANCE;
            }
        }
        binding.bottomTabMenu.setNegative(new NegativeAction());

        // notify about filter results state changes
        adapter.setFilterSubject(filteringSubject);

        // This subscription is not added to subscriptions, so clearAll and reloads leave it in
        // place.
        filteringSubject.subscribe(new Consumer<SearchObservable>() {
            @Override
            public void accept(SearchObservable filterState) {
                // The filter label shows as active only when feeds are configured and the search
                // left no items, e.g. a term matching nothing on a configured feed sets it active
                // with that term.
                feedView.setFilterActive(feedConfig.isConfigured() && !filterState.getHasItems(), filterState.getSearchTerm());
                // FILTERING is reported until an emission says filtering is complete, then
                // NOT_FILTERING.
                updateState(filterState.isFilteringComplete() ? FeedStatus.NOT_FILTERING : FeedStatus.FILTERING);
            }
        });
    }

    /**
     *  Mark an item for deletion from persistence.
     *
     * @param feedItem a feed item
     * @param position the position of the item for auto-notification
     * @param refresh if the item should broadcast an item changed notification
     */
    public void onItemDeleted(FeedItem feedItem, int position, boolean refresh) {
        // Persistence happens first; the adapter is notified only when refresh is true.
        feedDao.markDeleted(feedItem);

        // refresh the view for updated item
        if (refresh) {
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Convenience function for clearing all item selections.
     */
    private void clearSelection() {
        // Unbookmarks every registered item and saves it through onItemUpdated without a per-item
        // notify; the whole adapter is notified after each item instead.
        for(Integer position : itemsByPosition.keySet()) {
            FeedItem item = itemsByPosition.get(position);

            item.setBookmarked(false);

            onItemUpdated(item, position, false);
            adapter.notifyDataChanged();
        }
    }

    /**
     * Convenience funciton for creating selections for all items.
     */
    private void saveAllItems() {
        // Marks every registered item as selected in the store and the adapter; items never bound
        // through registerItem are left out.
        for(Integer position : itemsByPosition.keySet()) {
            FeedItem item = itemsByPosition.get(position);

            onItemSelected(item, position);
        }
    }

    private void toggleEditMode() {

        // Edit mode is entered only when the adapter has items and edit mode is not already on;
        // every other case, an empty adapter included, exits it.
        if (adapter.hasItems() && !this.editing) {
            enterEditMode();
        } else {
            exitEditMode();
        }
    }

    public void exitEditMode() {
        // Edit mode is shown through the view's refreshing indicator, turned off here and on in
        // enterEditMode.
        feedView.setRefreshing(false);
        this.editing = false;
    }

    public void enterEditMode() {
        feedView.setRefreshing(true);
        this.editing = true;
    }

    /**
     * Keep track of positions -> items in a hash table.
     *
     * @param item a feed item
     * @param position the position of the item in the list
     */
    public void registerItem(FeedItem item, int position) {
        // In edit mode each registration flips the bookmark, so an unbookmarked item bound once
        // becomes bookmarked, and bound again becomes unbookmarked.
        itemsByPosition.put(position, item);

        if (editing) {
            item.setBookmarked(!item.getBookmarked());
            adapter.notifyItemChanged(position);
        }
    }

    /**
     * Mark an item for bookmarking.
     *
     * @param feedItem a feed item
     * @param position the position for auto-notification
     */
    public void onItemSelected(FeedItem feedItem, int position) {
        // The store is updated before the adapter's selection state.
        feedDao.markSelected(feedItem);

        // update the item selection state
        adapter.selectItem(feedItem, position);
    }

    /**
     * Mark that an item has been updated and tell the UI to refresh.
     *
     * @param feedItem a feed item
     * @param position the position for auto-notification
     * @param refresh if the item should broadcast an item changed notification
     */
    public void onItemUpdated(FeedItem feedItem, int position, boolean refresh) {
        // Persists the change; the adapter is notified only when refresh is true.
        feedDao.markUpdated(feedItem);

        // refresh the view for updated item
        if (refresh) {
            adapter.notifyItemChanged(position);
        }
    }

    public void refreshState() {
        // Only PublicFeedStore's configuration decides between CONFIGURED and NOT_CONFIGURED, so
        // calling this after a setup change either starts a load or shows the unconfigured view.
        FeedStatus event = (!feedConfig.isConfigured())
                ? FeedStatus.NOT_CONFIGURED
                : FeedStatus.CONFIGURED;
        updateState(event);
    }

    public FeedView getFeedView() {
        return feedView;
    }

    @Override
    public void onDestroy() {
        // Cancels running loads; a disposed composite cannot be reused, so any load started
        // afterwards is disposed as soon as it is added.
        subscriptions.dispose();
        super.onDestroy();
    }

    @Override
    public boolean shouldIntercept(boolean isEditMode) {
        // Never intercepts FAB handling, whatever the edit mode.
        return false;
    }
}
