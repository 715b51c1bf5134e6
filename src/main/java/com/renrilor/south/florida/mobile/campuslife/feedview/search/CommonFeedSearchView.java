/*
 * Binds the search UI widgets of the hosting activity and forwards user actions to the presenter,
 * which in turn calls back here to show or hide them. Every widget field is filled in inflate, run
 * at ON_CREATE, which also attaches this view to the presenter; before that the show and hide
 * methods have no views to act on. The header search button opens search, the cancel label closes
 * it, and typing and the clear icon go through the FeedSearchableView listener. ON_DESTROY
 * detaches the presenter.
 */
package com.renrilor.south.florida.mobile.campuslife.feedview.search;

import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.OnLifecycleEvent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.common.AdapterFactory;
import com.renrilor.south.florida.mobile.campuslife.common.CommonViewHolderFactory;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.ViewHolderFactory;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.common.util.ModuleAdapter;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.feedview.ui.FeedHolderFactory;
import com.renrilor.south.florida.mobile.campuslife.ui.Activity;

import java.util.List;

public class CommonFeedSearchView implements FeedSearchView {

    private FeedSearchableView searchableView;
    private FeedSearchPresenter presenter;
    private RecyclerView resultsList;
    private Activity activity;
    private ViewHolderFactory adapterFactory;
    private View searchContainer;
    private View headerSearchView, searchHeader;
    private TextView cancelButton;

    public CommonFeedSearchView(Activity activity, FeedSearchPresenter presenter){
        this.activity = activity;
        this.presenter = presenter;
    }

    private void applyHeaderColors(){
        // The header title and cancel label both take the action bar overflow color.
        TextView title = (TextView)activity.findViewById(R.id.search_header_descriptor_id);
        TextView cancel = (TextView)activity.findViewById(R.id.feed_search_header_cancel_id);
        title.setTextColor(Style.getActionbarOverflowColor(activity));
        cancel.setTextColor(Style.getActionbarOverflowColor(activity));

    }

    private void setupSearchButton(){
        headerSearchView = activity.findViewById(R.id.header_search_view_id);
        headerSearchView.setContentDescription(activity.getString(R.string.feed_accessibility_search_button));
        headerSearchView.setVisibility(View.VISIBLE);
        // The header button is the only entry point that opens search.
        headerSearchView.setOnClickListener(view ->{
            presenter.open();
        });
    }

    private void setupResultsList(){

        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        // Results run top to bottom.
        layoutManager.setReverseLayout(false);
        resultsList.setLayoutManager(layoutManager);
    }

    @Override
    public void show(){
        searchContainer.setVisibility(View.VISIBLE);
        searchableView.requestInputFocus();
    }

    @Override
    public void showResults(List<? extends ListItem> items){
        // A fresh adapter is built for each result set, so an empty list simply shows nothing.
        ModuleAdapter moduleAdapter = new ModuleAdapter(items, adapterFactory);
        // Passing false lets the existing item views stay for the new adapter to reuse instead of
        // all being recycled first.
        resultsList.swapAdapter(moduleAdapter, false);
    }

    @Override
    public void hide(){
        searchContainer.setVisibility(View.GONE);

    }

    @Override
    public void clearSearchText(){
        searchableView.clearText();
    }
    @Override
    public void showNoResults() {
        searchableView.showNoResults();
    }

    @Override
    public void hideNoResults() {
        searchableView.hideNoResults();
    }

    @Override
    public void showCancel(){
        // The cancel label is looked up and wired to presenter.close only on the first call; later
        // calls just show it again.
        if(cancelButton == null) {
            cancelButton = (TextView) activity.findViewById(R.id.feed_search_header_cancel_id);
            cancelButton.setContentDescription(activity.getString(R.string.feed_accessibility_search_cancel));
            cancelButton.setOnClickListener( view ->{
                presenter.close();
            });
        }

        cancelButton.setVisibility(View.VISIBLE);

        // Visibility of the cancel label alone isn't enough, since the header around it starts
        // hidden.
        searchHeader.setVisibility(View.VISIBLE);//also makes header "toolbar" with cancel button appear

    }

    @Override
    public void hideCancel(){
        // Only the header is hidden; the cancel label keeps its own visibility for the next
        // showCancel.
        searchHeader.setVisibility(View.GONE);//hides the search "toolbar" with the cancel button
    }

    @Override
    public void hideSearchButton() {
        headerSearchView.setVisibility(View.GONE);
    }

    @Override
    public void showSearchButton() {
        headerSearchView.setVisibility(View.VISIBLE);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_CREATE)
    public void inflate(){
        // Must run before setupResultsList, which needs resultsList, and before the presenter is
        // attached.
        searchableView = (FeedSearchableView)activity.findViewById(R.id.feed_view_search_custom_view);
        resultsList = (RecyclerView)activity.findViewById(R.id.search_result_recyclerView);
        searchableView.setSearchListener(new FeedSearchableView.FeedSearchListener(){

            @Override
            public void onQueryChanged(String query){
                presenter.onQueryChanged(query);
            }

            @Override
            public void onSearchCleared(){
                presenter.clearResults();
            }
        });
        setupResultsList();
        setupSearchButton();
        applyHeaderColors();
        searchContainer = activity.findViewById(R.id.search);
        searchHeader = activity.findViewById(R.id.feed_search_header_id);
        LayoutInflater layoutInflater = activity.getLayoutInflater();
        // Built before presenter.attach, so that results pushed once attached find an adapter
        // factory ready.
        adapterFactory = new AdapterFactory(new FeedHolderFactory(layoutInflater), new CommonViewHolderFactory(layoutInflater));
        presenter.attach(this);

    }

    @Override
    public void refreshResults(){
        // Returns quietly before inflate has run or before any results were ever shown.
        if(resultsList == null)
            return;
        if(resultsList.getAdapter() == null)
            return;
        resultsList.getAdapter().notifyDataSetChanged();//refresh current results
    }

    /**
     * Both toggles need setupSearchButton to have run, which happens in inflate.
     */
    public void disableSearchButton(){
        headerSearchView.setEnabled(false);
    }

    public void enableSearchButton(){
        headerSearchView.setEnabled(true);
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy(){
        presenter.detach();
    }

}
