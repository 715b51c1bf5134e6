/*
 * Base fragment that owns a presenter of type T and wires shared UI in the host activity. The
 * subclass builds the presenter in onAttach, where it is also added as a lifecycle observer, so it
 * exists before onActivityCreated and onSaveInstanceState hand it bundles. onDestroy removes the
 * observer. The other helpers look views up in the host activity's layout, not the fragment's own.
 */
package com.renrilor.south.florida.mobile.campuslife.common;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.renrilor.south.florida.mobile.campuslife.common.events.TextHolder;
import com.renrilor.south.florida.mobile.campuslife.common.model.ListItem;
import com.renrilor.south.florida.mobile.campuslife.common.util.ModuleAdapter;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.common.decor.DividerItemDecoration;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Presenter;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.ViewHolderFactory;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

import org.greenrobot.eventbus.EventBus;

import java.util.List;

public abstract class BaseMvpFragment<T extends Presenter> extends Fragment {
    protected T presenter;

    /**
     * Must be called while attached, since the lookup goes through getActivity.
     */
    protected View findActivityView(int viewId) {
        return getActivity().findViewById(viewId);
    }

    protected abstract T createPresenter(Context context);

    /**
     * A view missing from the activity layout is silently skipped.
     */
    protected void setOnClickListenerById(int buttonId, View.OnClickListener clickListener) {
        View button = findActivityView(buttonId);
        if (button != null) {
            button.setOnClickListener(clickListener);
        }
    }

    protected void addDivider(RecyclerView recyclerView) {
        DividerItemDecoration decoration = new DividerItemDecoration.Builder(getActivity()).setDividerDrawable(R.drawable.module_management_divider).build();
        recyclerView.addItemDecoration(decoration);
    }

    /**
     * Each call builds a fresh ModuleAdapter over the given items and swaps it in for any previous
     * adapter.
     */
    protected void setupRecyclerAdapter(List<ListItem> items, ViewHolderFactory factory, RecyclerView recyclerView) {
        RecyclerView.Adapter adapter = new ModuleAdapter(items, factory);
        recyclerView.swapAdapter(adapter, false);
    }

    /**
     * The host activity must implement View.OnClickListener, and the cast happens here when the
     * wrapper is built, not on click. The given listener runs first, then the activity's.
     */
    protected View.OnClickListener combineClickListeners(final View.OnClickListener listener) {
        final View.OnClickListener activityListener = (View.OnClickListener) getActivity();

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                activityListener.onClick(v);
            }
        };
    }

    /**
     * Does nothing unless the layout has bottomButtons. When it does, btnSkipDone and btnConfigure
     * are expected to exist too: the skip button is hidden and the configure button becomes a
     * tinted apply button.
     */
    protected void setupBottomButtons() {
        final FragmentActivity activity = getActivity();
        View bottomButtons = activity.findViewById(R.id.bottomButtons);

        if (bottomButtons != null) {
            bottomButtons.setVisibility(View.VISIBLE);
            activity.findViewById(R.id.btnSkipDone).setVisibility(View.GONE);
            final Button configureButton = (Button) activity.findViewById(R.id.btnConfigure);
            ThemeTint.tintButton(configureButton);
            configureButton.setText(R.string.multi_campus_apply_button_text);
            configureButton.setOnClickListener(v -> {
                // The button stays unclickable while the handler leaves via back (unless already
                // finishing) and posts a TextHolder with the activity's canonical class name.
                configureButton.setClickable(false);
                if (!activity.isFinishing()) {
                    activity.onBackPressed();
                }
                EventBus.getDefault().post(new TextHolder(activity.getClass()
                        .getCanonicalName()));
                configureButton.setClickable(true);
            });

        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A bundle exists only on recreation, so nothing is restored on first creation.
        if (savedInstanceState != null) {
            presenter.restoreState(savedInstanceState);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        presenter = createPresenter(context);
        getLifecycle().addObserver(presenter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getLifecycle().removeObserver(presenter);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        presenter.saveState(outState);
    }
}
