package com.renrilor.south.florida.mobile.campuslife.email.view;

import android.app.Activity;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.feedview.search.FeedSearchableView;

/**
 * Controller for managing the search header view.
 */
public class SearchHeaderController
    implements FeedSearchableView.FeedSearchListener {

    /*
     * The fragment whose activity holds the views.
     */
    private Fragment fragment;

    /*
     * Listener for search callbacks.
     */
    private SearchHeaderListener listener;

    /*
     * The specialized action bar view within the email fragment.
     */
    private View searchHeaderContainer;

    /*
     * The icon to click to open the search feature of the action bar.
     */
    private View searchButton;

    /*
     * The search view within the action bar that is responsible
     * for accepting query input from the user.
     */
    private FeedSearchableView searchView;

    /*
     * The listener that was set on the search view before this controller.
     * This will be restored when the search feature is disabled.
     */
    private FeedSearchableView.FeedSearchListener savedListener;

    /*
     * The cancel button to dismiss the search view and restore
     * the action bar.
     */
    private View cancelButton;

    /*
     * The container for the results of the query.
     */
    private View resultsView;

    /*
     * Time of the last handled touch, to ignore repeated touches on the search header.
     */
    private long lastTouchTime;

    /*
     * Handles the touch events from the search header.
     */
    private View.OnTouchListener searchTouchListener;

    /*
     * The action taken when the cancel button is clicked.
     */
    private View.OnClickListener cancelClickListener;

    /*
     * The container for the search header meaning the top of the action bar.
     */
    private View headerSearchView;

    /*
     * The cached activity of the fragment.
     */
    private Activity activity;


    // Methods

    /**
     * Constructor for the search header controller.
     *
     * @param fragment The fragment whose activity holds the views.
     * @param listener The callback for search events.
     */
    public SearchHeaderController(Fragment fragment, SearchHeaderListener listener) {
        this.fragment = fragment;
        this.listener = listener;
        bindViews();
        setupTouchListener();
        setupCancelClick();
        // Runs after bindViews, because it reads searchView and searchButton and cannot work while
        // they are unset.
        restoreSearchListener();
    }

    /**
     * Captures the search view's prior listener once, along with the visibility of both views, so
     * disableSearch can restore them later.
     */
    private void restoreSearchListener() {
        if (savedListener!=null) {
            // NOOP
            return;
        }
        FeedSearchableView.FeedSearchListener retVal = searchView.getListener();
        // When the current listener is missing or is a controller of this class, the listener
        // saved earlier in the EMAIL tag is used instead, so a controller never saves another
        // controller.
        if (retVal==null || SearchHeaderController.class.isInstance(retVal)) {
            // Get the listener that was stored on the view before.
            retVal = (FeedSearchableView.FeedSearchListener) searchView.getTag(R.id.EMAIL);
        }
        if (retVal!=null) {
            // If there was a listener set that was not this class,
            // save the state for when the view needs to be restored.
            savedListener = retVal;
            // Save the view, state for enable / disable search.
            searchView.setTag(Integer.valueOf(searchView.getVisibility()));
            searchButton.setTag(Integer.valueOf(searchButton.getVisibility()));
            // Kept on the view so that a later controller can recover the original listener.
            searchView.setTag(R.id.EMAIL, savedListener);
        }
    }


    private void setupCancelClick() {
        if (cancelClickListener != null) {
            // NOOP
            return;
        }
        cancelClickListener = (view) -> {
            // Hide the search view and the search header.
            searchView.hideSearch();
            hideSearchHeader();
        };
        cancelButton.setOnClickListener(cancelClickListener);
    }

    /**
     * The listener is only built here; enableSearch attaches it to the header and disableSearch
     * removes it.
     */
    private void setupTouchListener() {
        if (searchTouchListener != null) {
            // NOOP
            return;
        }
        searchTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Ignore touches within a second of the last handled one.
                if (SystemClock.elapsedRealtime() - lastTouchTime < 1000) {
                    return false;
                }

                // event is not a duplicate, update time
                lastTouchTime = SystemClock.elapsedRealtime();
                // show the search header
                showSearchHeader();
                // We consumed the event
                return true;
            }
        };
    }

    /**
     * Returns null when the fragment is missing, not added, or its activity is finishing. The
     * activity is cached after the first lookup.
     */
    private Activity resolveActivity() {
        if (fragment==null) {
            return null;
        }
        if (!fragment.isAdded()) {
            return null;
        }
        if (activity==null) {
            activity = fragment.getActivity();
        }
        if (activity!=null && activity.isFinishing()) {
            return null;
        }
        return activity;
    }

    /**
     * Get the views that need to be manipulated as the user interacts with
     * the view.
     */
    private void bindViews() {
        // When no activity is available, every view field stays null, and later calls that use
        // them will throw.
        Activity activity = resolveActivity();
        if (activity!=null) {
            searchView = (FeedSearchableView) activity.findViewById(R.id.feed_view_search_custom_view);
            headerSearchView = activity.findViewById(R.id.header_search_view_id);
            searchButton = activity.findViewById(R.id.search);
            searchHeaderContainer = activity.findViewById(R.id.email_search_header_container);
            cancelButton = activity.findViewById(R.id.email_search_header_cancel);
            resultsView = activity.findViewById(R.id.feed_view_search_results);
            // Assumes the header container exists in the activity layout; only the title and
            // cancel lookups are checked for null.
            TextView emailSearchHeaderTitle = (TextView)searchHeaderContainer.findViewById(R.id.email_search_header_title);
            if (emailSearchHeaderTitle!=null) {
                emailSearchHeaderTitle.setTextColor(Style.getActionbarOverflowColor(activity));
            }
            TextView emailSearchHeaderCancel = (TextView)searchHeaderContainer.findViewById(R.id.email_search_header_cancel);
            if (emailSearchHeaderCancel!=null) {
                emailSearchHeaderCancel.setTextColor(Style.getActionbarOverflowColor(activity));
            }
        }
    }

    /**
     * Hide the search control.
     */
    public void collapseSearch() {
        searchView.hideSearch();
    }


    // ============== FeedSearchableView.FeedSearchListener Interface ==============

    /**
     * The search query has been updated. Passes it on to the listener.
     *
     * @param query updated query for applying filter to the list.
     */
    @Override
    public void onQueryChanged(String query) {
        listener.onQueryChanged(query);
    }


    /**
     * Show the search header.
     */
    public void showSearchHeader() {
        // Hide the header bar.
        headerSearchView.setVisibility(View.GONE);
        // Show the search button.
        searchButton.setVisibility(View.VISIBLE);
        // Show the search query control.
        searchHeaderContainer.setVisibility(View.VISIBLE);
        // Intialize the search view.
        searchView.showSearch();
        listener.onSearchShown();
    }


    /**
     * Hide the search header.
     */
    public void hideSearchHeader() {
        // The header search container is no longer visible.
        searchHeaderContainer.setVisibility(View.GONE);
        // The toolbar search button is not visible.
        searchButton.setVisibility(View.GONE);
        headerSearchView.setVisibility(View.VISIBLE);
        // Hide the soft keyboard from the screen.
        Activity activity = resolveActivity();
        // The activity may be null here if the fragment has detached.
        CommonUtil.hideSoftInput(activity);
        listener.onSearchHidden();
    }


    /**
     * Let a touch on the header open the search and take over the search view's listener.
     */
    public void enableSearch() {
        // Makes sure the original listener is saved before this controller replaces it.
        restoreSearchListener();
        resultsView.setVisibility(View.GONE);
        searchButton.setVisibility(View.GONE);
        headerSearchView.setOnTouchListener(searchTouchListener);
        // From this point on, query changes are routed through this controller.
        searchView.setSearchListener(this);
    }


    /**
     * Restore the saved view state and the saved listener of the search view.
     */
    public void disableSearch() {
        restoreSearchListener();
        Integer val = (Integer) searchButton.getTag();
        // Falls back to VISIBLE for the button and GONE for the search view when no visibility was
        // saved.
        searchButton.setVisibility((val==null) ? View.VISIBLE : val.intValue());
        val = (Integer) searchView.getTag();
        searchView.setVisibility((val == null) ? View.GONE : val.intValue());
        resultsView.setVisibility(View.VISIBLE);
        // Remove the touch event to prevent the
        // search header from appearing.
        headerSearchView.setOnTouchListener(null);
        // Restore the listener on the search view.
        searchView.setSearchListener(savedListener);
    }


    @Override
    public void onSearchCleared() {
        searchView.hideSearch();
    }


    /**
     * Interface for supporting the notifications of events that
     * the calling activity needs to support.
     */
    public interface SearchHeaderListener {

        /**
         * The query text has been changed.
         *
         * @param query updated query for applying filter to the list.
         */
        void onQueryChanged(String query);


        /**
         * The search header is being shown.
         */
        void onSearchShown();


        /**
         * The search header is being hidden.
         */
        void onSearchHidden();
    }
}
