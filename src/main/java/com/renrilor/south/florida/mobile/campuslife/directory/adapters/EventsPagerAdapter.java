package com.renrilor.south.florida.mobile.campuslife.directory.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.c.a.courses.PlistDict;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.EventsListFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Pager adapter for the events screen
 */
public class EventsPagerAdapter extends FragmentPagerAdapter {
    private List<PlistDict.Shortcut> tabs;
    private HashMap<Integer, EventsListFragment> fragments = new HashMap<Integer, EventsListFragment>();

    public EventsPagerAdapter(FragmentManager fm, List<PlistDict.Shortcut> tabs) {
        super(fm);
        this.tabs = tabs;
        createFragments(tabs);
    }

    /**
     * Fragments are keyed by tab index, so getItem(position) returns the fragment built from
     * tabs.get(position).
     */
    private void createFragments(List<PlistDict.Shortcut> tabs) {
        for (int i = 0; i < tabs.size(); i++) {
            String name = (tabs.get(i).getTitle());
            EventsListFragment frag = EventsListFragment.newInstance(tabs.get(i).getUrls(), name, tabs.get(i).isPrivate());
            fragments.put(i, frag);
        }
    }

    /**
     * Every fragment receives the same filter index, whether or not it is visible.
     */
    public void propagateSelection(int index) {
        if (fragments == null)
            return;

        //Notify each fragment of the selected index
        for (Map.Entry<Integer, EventsListFragment> entry : fragments.entrySet()) {
            EventsListFragment fragment = entry.getValue();
            fragment.setFilter(index);
        }
    }

    /**
     * Loads the calendars of every page the pager holds again from the server, as a page's
     * pull-to-refresh does.
     */
    public void refresh() {
        for (EventsListFragment fragment : fragments.values()) {
            if (fragment.isAdded()) {
                fragment.onRefresh();
            }
        }
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    /**
     * The pager re-attaches a page's fragment it already holds (after the adapter is rebuilt on
     * resume) instead of calling getItem, so that fragment is the one the selection reaches.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        EventsListFragment fragment = (EventsListFragment) super.instantiateItem(container, position);
        fragments.put(position, fragment);
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        //Return the shortcut title
        return tabs.get(position).getTitle();
    }
}
