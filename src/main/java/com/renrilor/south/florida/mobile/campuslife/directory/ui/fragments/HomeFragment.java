/*
 * Renders one page of the home launcher grid from a list of LaunchConfig items. On first creation
 * the page number and items come from the constructor. After recreation the no-argument
 * constructor runs, and onCreate restores both from the saved state that onSaveInstanceState
 * writes with Util.serialize. The grid's vertical placement comes from the iconGridLayout module
 * setting, and icons are shown only when the host is a HomeScreen.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.model.LaunchConfig;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.adapters.HomeIconAdapter;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.HomeScreen;
import com.renrilor.south.florida.mobile.campuslife.widgets.HomeGridView;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class HomeFragment extends Fragment {

    /**
     * Zero-based page index; the adapter receives it plus one.
     */
    private int currentPage = 0;
    private HomeIconAdapter adapter;
    private String stateKey = "com.dub.app.saved_state";
    private String itemsKey = "com.dub.app.saved_items";
    private ArrayList<LaunchConfig> items;

    public HomeFragment() {}

    public HomeFragment(int page, HomeScreen screen, ArrayList<LaunchConfig> items) {
        this.currentPage = page;
        this.items = items;
    }

    public void refreshAdapter() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // Both values are restored here because a recreated fragment runs only the no-argument
            // constructor, which leaves items null.
            currentPage = savedInstanceState.getInt(stateKey, currentPage);
            items = (ArrayList<LaunchConfig>) Util.deserialize(savedInstanceState.getByteArray(itemsKey));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {

        View mainView = inflater.inflate(R.layout.widget_home_pager, null);

        HomeGridView grid = (HomeGridView) mainView.findViewById(R.id.home_grid_id);
        String gravity = ModuleConfig.moduleSettings.getResource().getString("iconGridLayout");

        int layoutGravity;

        // Example: null or "center" centres the grid vertically, "TOP" in any letter case puts it
        // at the top, and any other value such as "left" puts it at the bottom. All cases centre
        // it horizontally.
        if (gravity != null && !gravity.equalsIgnoreCase("center")) {
            if (gravity.equalsIgnoreCase("top")) {
                layoutGravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
            } else {
                layoutGravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            }
        } else {
            layoutGravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
        }

        ((LinearLayout.LayoutParams) grid.getLayoutParams()).gravity = layoutGravity;

        if (getActivity() instanceof HomeScreen) {
            adapter = new HomeIconAdapter((HomeScreen) getActivity(), items);
            grid.setGravity(layoutGravity);
            grid.setAdapter(adapter);
            // Example: the first page, with currentPage 0, is passed to the adapter as page 1.
            adapter.setPage(currentPage + 1);
        }

        return mainView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Field childFragmentManager = null;
        try {
            // Sets the framework's private child fragment manager field to null by reflection when
            // the fragment detaches. If the field does not exist or cannot be written, a
            // RuntimeException is thrown.
            childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);
        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch (IllegalStateException e) {
            // ignored
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(stateKey, currentPage);
        // The items are stored as serialized bytes and read back with Util.deserialize in
        // onCreate.
        outState.putByteArray(itemsKey, Util.serialize(items));
        super.onSaveInstanceState(outState);
    }

}
