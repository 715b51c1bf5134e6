/*
 * Implements the search view for RolesSearchPresenter. createPresenter copies the pending config's
 * enabledSearch flag into the arguments bundle, then builds the presenter around that same bundle,
 * the services from Main and this fragment. onViewCreated finds the input, background and list
 * views, installs an empty adapter and adds a text watcher that cancels the queued search before
 * each edit and queues a new one after it. The loading dialog is built on first show, hidden
 * between loads and discarded in onStop.
 */
package com.renrilor.south.florida.mobile.campuslife.search.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.AppCompatEditText;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.c.a.courses.PlistDict;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.common.BaseMvpFragment;
import com.renrilor.south.florida.mobile.campuslife.common.CommonViewHolderFactory;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Presenter;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.ViewHolderFactory;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.search.SearchPresenter;
import com.renrilor.south.florida.mobile.campuslife.search.SearchView;
import com.renrilor.south.florida.mobile.campuslife.search.internals.RolesSearchPresenter;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;

import java.util.Collections;
import java.util.List;

/**
 * Fragment with a search field and a list of roles to choose from.
 */
public class CommonSearchFragment extends BaseMvpFragment implements SearchView {

    private AppCompatEditText searchInput;
    private View resultsBackground;
    private RecyclerView resultsList;
    private ViewHolderFactory adapterFactory;
    private Dialog loadingDialog;
    private SearchPresenter presenter2;

    public CommonSearchFragment() {
        // Gives the fragment a non-null bundle that readEnabledSearchFlag can write and the
        // presenter can read.
        setArguments(new Bundle());
    }

    private void readEnabledSearchFlag() {
        // Check the state store to see if "enabledSearch" is true
        PlistDict pendingConfig = PushNotificationStateStore.pendingRequest;
        // Boolean.parseBoolean returns true only for "true" in any case. Without a pending config
        // the argument is left unset, and the presenter then treats search as disabled.
        if (pendingConfig != null) {
            String enable = pendingConfig.getString("enabledSearch");
            getArguments().putBoolean("InstitutionsScreen.enabledSearch", Boolean.parseBoolean(enable));
        }
    }

    private void ensureLoadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = DialogFactory.createProgressDialog(getContext(), getContext().getString(R.string.please_wait), getContext().getString(R.string.loading_configuration));
            // Not cancelable, so the user cannot close it while a load is running.
            loadingDialog.setCancelable(false);
        }
    }

    @Override
    protected Presenter createPresenter(Context context) {
        // adapterFactory is set only for a FragmentActivity context; otherwise it stays null for
        // the recycler setup.
        if (context instanceof FragmentActivity) {
            FragmentActivity activity = (FragmentActivity) context;
            adapterFactory = new CommonViewHolderFactory(activity.getLayoutInflater());
        }
        readEnabledSearchFlag();
        presenter2 = new RolesSearchPresenter(this, getArguments(), Main.getCommonServices());
        return presenter2;
    }

    @Override
    public void refreshList() {
        if (resultsList.getAdapter() != null) {
            resultsList.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void setItems(List<? extends ListItem> items) {
        // Receives the presenter's single ListItem that wraps all rows.
        setupRecyclerAdapter((List) items, adapterFactory, resultsList);
    }

    @Override
    public void showResults() {
        searchInput.setVisibility(View.VISIBLE);
        resultsBackground.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideResults() {
        searchInput.setVisibility(View.GONE);
        resultsBackground.setVisibility(View.GONE);
    }

    @Override
    public void showLoadingDialog() {
        ensureLoadingDialog();
        loadingDialog.show();
    }

    @Override
    public void hideLoadingDialog() {
        // hide keeps the instance for reuse. After onStop has discarded it, a late load result
        // finds null and does nothing.
        if (loadingDialog != null) {
            loadingDialog.hide();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.common_search_fragment_layout, null);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Only a dialog that is showing gets dismissed and dropped; a hidden one is kept for the
        // next show.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        searchInput = view.findViewById(R.id.text_input_edit_text);
        resultsBackground = view.findViewById(R.id.background);
        resultsList = view.findViewById(R.id.recyclerView);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Cancelling here and searching in afterTextChanged leaves at most one search
                // queued per edit.
                presenter2.cancelPendingSearch();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                presenter2.search(s.toString());
            }
        });
        // Installs an empty list so the recycler has an adapter before the first load result
        // arrives.
        setupRecyclerAdapter(Collections.emptyList(), adapterFactory, resultsList);
        addDivider(resultsList);
        setupBottomButtons();
    }
}
