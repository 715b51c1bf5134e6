/*
 * Runs the feed search: text from the search field is debounced for 500 ms on the main-thread
 * handler, then matched against the latest FeedState's notifications and pushed to the attached
 * view. The feed loader pushes each new FeedState through accept, which rebuilds the section
 * builder and, while search is open, re-runs the last query. attach must come before open or close
 * do anything, since most view work is skipped while no view is attached. attach and detach also
 * register and unregister the presenter on the event bus, where it handles back presses, item
 * clicks and reload events.
 */
package com.renrilor.south.florida.mobile.campuslife.feedview.search;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.renrilor.south.florida.mobile.campuslife.common.events.ToggleState;
import com.renrilor.south.florida.mobile.campuslife.common.events.FeedReloadEvent;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Callback;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.common.util.CallbackTask;
import com.renrilor.south.florida.mobile.campuslife.common.util.EventBusHelper;
import com.renrilor.south.florida.mobile.campuslife.common.util.KeyboardHelper;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList.Notification;
import com.renrilor.south.florida.mobile.campuslife.feedview.internals.FeedLoader;
import com.renrilor.south.florida.mobile.campuslife.feedview.internals.FeedSectionBuilder;
import com.renrilor.south.florida.mobile.campuslife.feedview.model.FeedState;
import com.renrilor.south.florida.mobile.campuslife.ui.Activity;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CommonFeedSearchPresenter implements Callback<FeedState>, FeedSearchPresenter {

    /**
     * A deferred block of view work, used so it can be skipped when no view is attached.
     */
    private interface UiAction {
        void execute();
    }

    private FeedSearchView view;
    private FeedSectionBuilder searchEngine;
    private Handler handler;
    private boolean searchActive;
    /**
     * The task holding the most recent query; it starts as a no-op with an empty string, so a feed
     * update before any typing posts nothing useful.
     */
    private CallbackTask<String> pendingSearch;
    private KeyboardHelper controller;
    private FeedLoader feedSource;
    private final Activity activity;
    private final EventBus eventBus;

    public CommonFeedSearchPresenter(KeyboardHelper controller, FeedLoader feedSource, Activity activity, EventBus eventBus){
        // Placeholder builder over an empty state until the first accept replaces it.
        searchEngine = new FeedSectionBuilder(FeedState.EMPTY, Main.getAppContext(), EventBus.getDefault());
        handler = new Handler(Looper.getMainLooper());
        pendingSearch = new CallbackTask<>(item -> {} ,"");
        this.controller = controller;
        this.feedSource = feedSource;
        this.activity = activity;
        this.eventBus = eventBus;
        // Paired with removeListener in onDestroy.
        feedSource.addListener(this);
    }

    private void runIfAttached(UiAction action) {
        if (view != null) {
            action.execute();
        }
    }

    /**
     * A notification matches if either its title or its description matches the full-string
     * pattern; an empty or null field never matches.
     */
    private boolean matchesItem(Notification notification, String query) {
        return matchesFirstField(notification, query)
                || matchesSecondField(notification, query);
    }

    private boolean matchesFirstField(Notification notification, String query) {
        return !TextUtils.isEmpty(notification.getTitle()) && notification.getTitle().matches(query);
    }

    private boolean matchesSecondField(Notification notification, String query) {
        return !TextUtils.isEmpty(notification.getDescriptionDetails()) && notification.getDescriptionDetails().matches(query);
    }

    /**
     * Results are built from whichever FeedSectionBuilder the last accept installed.
     */
    private void runSearch(String query) {
        if (view == null) {
            return;
        }
        // case-insensitive substring match on the literal query text
        String pattern = "(?is).*" + Pattern.quote(query.toLowerCase()) + ".*";
        // An item must pass both the currently selected feed filter and the text match. (?i)
        // ignores case and (?s) lets the dots span line breaks, so a match deep in a multi-line
        // description still counts; the leading and trailing .* are needed because String.matches
        // tests the whole string. Quoting makes a query such as "lab (2)" match literally.
        List<? extends ListItem> filteredItems = searchEngine.buildSections( notification -> FeedSectionBuilder.selectedFilter.matches(notification) && matchesItem(notification, pattern) );

        // On no matches the list is also emptied, so old results don't stay under the no-results
        // label.
        if (filteredItems.isEmpty()) {
            view.showNoResults();
            view.showResults(Collections.emptyList());
        } else {
            view.hideNoResults();
            view.showResults(filteredItems);
        }
    }

    @Override
    public void open() {
        runIfAttached( () -> {
            view.hideSearchButton();
            view.showCancel();
            view.show();
            searchActive = true;
            controller.toggleKeyboard();
        });

    }

    @Override
    public void accept(FeedState newFeedState){
        // Built with the activity and the injected bus, unlike the placeholder from the
        // constructor.
        searchEngine = new FeedSectionBuilder(newFeedState, activity, eventBus);
        // Re-posts the last query's task at once, without the debounce delay, so open results
        // follow the new feed data.
        if(searchActive)
            handler.post(pendingSearch);
    }

    @Override
    public void attach(FeedSearchView view) {
        this.view = view;

        EventBusHelper.registerEventBus(this);
    }

    @Override
    public void onQueryChanged(String query) {

        // Any non-empty query passes; an empty one schedules nothing, so clearing the field leaves
        // the shown results in place.
        if (!TextUtils.isEmpty(query)|| query.length()> 1) {

            // Drops every callback pending on this handler, so fast typing cancels earlier
            // searches: typing "l", "la", "lab" within 500 ms runs only "lab".
            handler.removeCallbacksAndMessages(null);
            pendingSearch = new CallbackTask<>(this::runSearch, query);
            handler.postDelayed(pendingSearch, TimeUnit.MILLISECONDS.toMillis(500));

        }

    }

    @Override
    public void close() {
        // searchActive is reset only when a view is attached, so a close after detach leaves it
        // set.
        runIfAttached( () -> {
            controller.hideKeyboard();
            view.showResults(Collections.emptyList());
            view.clearSearchText();
            view.hideCancel();
            view.hide();
            view.showSearchButton();
            view.hideNoResults();
            searchActive = false;
        });

    }
    @Override
    public void detach() {
        view = null;
        EventBusHelper.unregisterEventBus(this);
    }

    @Override
    public void clearResults() {
        // Cancels any debounced search first, otherwise a query typed just before clearing would
        // fill the list again.
        handler.removeCallbacksAndMessages(null);
        view.hideNoResults();
        view.showResults(Collections.emptyList());
        view.clearSearchText();

    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        feedSource.removeListener(this);

    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFeedActivityBackPressed(ToggleState event)
    {
        // Only while search is open does it flag the event and close; otherwise the event is left
        // untouched.
        if(!searchActive)//if the search is not active
            return;//leaves the method
        event.enabled = true;
        close();//closes the search view and displays the original feed
    }

    @Subscribe
    public void onItemClicked(Notification notification){
        // The keyboard is hidden even when no view is attached; only the refresh needs the view.
        controller.hideKeyboard();
        runIfAttached(() -> {
            view.refreshResults();
        });
    }

    @Subscribe//refreshes the shown search results
    public void onReloadSearchResults(FeedReloadEvent feedState){
        runIfAttached(() -> {
            view.refreshResults();
        });
    }
}
