package com.renrilor.south.florida.mobile.campuslife.feedview.search;

import android.arch.lifecycle.LifecycleObserver;

import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;

import java.util.List;

/**
 * The search overlay the FeedSearchPresenter drives. A LifecycleObserver, so its annotated
 * lifecycle methods run once the screen adds it as an observer.
 */
public interface FeedSearchView extends LifecycleObserver {

    void show();

    void hide();

    /**
     * The wildcard makes the list read-only here: nothing but null can be added to it.
     */
    void showResults(List<? extends ListItem> items);

    void refreshResults();

    void clearSearchText();

    void showNoResults();

    void hideNoResults();

    void showCancel();

    void hideCancel();

    void showSearchButton();

    void hideSearchButton();
}
