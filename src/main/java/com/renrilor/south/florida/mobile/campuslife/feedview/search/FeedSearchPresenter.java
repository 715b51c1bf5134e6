package com.renrilor.south.florida.mobile.campuslife.feedview.search;

import android.arch.lifecycle.LifecycleObserver;

import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Callback;
import com.renrilor.south.florida.mobile.campuslife.feedview.model.FeedState;

/**
 * LifecycleObserver, so annotated lifecycle methods run. Callback<FeedState>, so it receives new
 * feed states.
 */
public interface FeedSearchPresenter extends LifecycleObserver, Callback<FeedState> {

    void attach(FeedSearchView view);

    void detach();// shows up in onDestroy()

    void open();// button should call open()

    void onQueryChanged(String query);// this when the text changes in the search bar

    void close();// cancel button should call close()

    void clearResults();//this when the clear button is clicked
}
