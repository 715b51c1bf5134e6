/*
 * Shows the buildings of the selected campus in swipeable tabs, one tab per category. onCreate
 * looks up the campus's buildings in PushNotificationStateStore.buildingsByLocation, groups them
 * with groupByCategory, and copies the sorted category names into categories. BuildingPagerAdapter
 * reads categories and buildingsByCategory to build one BuildingChildFragment per tab, so both
 * must be set before the adapter is created. When no buildings are found, the tabs and pager are
 * hidden and a no-data text shows instead.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.c.a.courses.VCard;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.BuildingChildFragment;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;
import com.renrilor.south.florida.mobile.campuslife.widgets.BackgroundLayout;
import com.renrilor.south.florida.mobile.campuslife.widgets.SlidingTabLayout;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

public class BuildingScreenNew extends FragmentActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {
    /**
     * Replaced in every onCreate with the localized search_by text plus a space.
     */
    private static String searchPrefix = "Search ";
    private String[] categories;
    private BuildingPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;
    /**
     * Keys are category names in TreeMap order, which also sets the tab order.
     */
    private Map<String, TreeSet<VCard.VCardEntry>> buildingsByCategory;
    public static boolean searchEnabled = false;

    /**
     * A building with several comma-separated categories is added under each one, so "Dining,Labs"
     * puts it under both "Dining" and "Labs". The split doesn't trim, so "Dining, Labs" yields the
     * key " Labs" as a separate category. Blank categories go under the localized "other" string.
     */
    private Map<String, TreeSet<VCard.VCardEntry>> groupByCategory(TreeSet<VCard.VCardEntry> vCardEntries)
    {
        Map<String, TreeSet<VCard.VCardEntry>> map = new TreeMap<String, TreeSet<VCard.VCardEntry>>();
        TreeSet<VCard.VCardEntry> buildingsSet = null;

        String[] noCatCat = new String[1];
        noCatCat[0] = getString(R.string.other);

        for (VCard.VCardEntry b : vCardEntries)
        {
            String[] categories = null;

            if (CommonUtils.isBlank(b.getCategories()))
            {
                categories = noCatCat;
            }
            else
            {
                categories = b.getCategories().split(",");
            }

            for (String cat : categories)
            {
                buildingsSet = map.get(cat);
                if (buildingsSet == null)
                {
                    // Each set sorts with SortUtils.KeyComparator, so among entries that
                    // comparator treats as equal, only the first one added is kept.
                    buildingsSet = new TreeSet<VCard.VCardEntry>(new SortUtils.KeyComparator());
                    map.put(cat, buildingsSet);
                }
                buildingsSet.add(b);
            }
        }
        return map;
    }

    @Override
    public void onBackPressed() {
        // Hides the soft keyboard before closing, as the header back buttons do.
        hideKeyboard();
        finish();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.action_header_navigation_id:
            case R.id.header_button_left_id:
                hideKeyboard();
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        searchPrefix = getString(R.string.search_by) + " ";
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_tabs_building);

        // The banner_title extra, when present, replaces the default buildings title.
        String letterIndex = getIntent().getStringExtra("com.dub.app.banner_title");
        String title = letterIndex == null ? getString(R.string.buildings) : letterIndex;
        setupActionHeader(title, getString(R.string.home), this);

        TreeSet<VCard.VCardEntry> buildings = null;
        // Buildings are looked up by selectedCampus's X-D-LOC value. A missing campus, a blank value
        // or no match leaves categories null and shows the no-data view.
        if (PushNotificationStateStore.selectedCampus != null &&
                !CommonUtils.isBlank(PushNotificationStateStore.selectedCampus.getString("X-D-LOC"))) {
            buildings = PushNotificationStateStore.buildingsByLocation.get(PushNotificationStateStore.selectedCampus.getString("X-D-LOC"));
        }
        if (buildings != null)
        {
            buildingsByCategory = groupByCategory(buildings);
        }

        // Copies the map's keys in their sorted order, so tab positions match the categoryNames
        // indexes in the adapter.
        if (buildingsByCategory != null) {
            Set<String> keys = buildingsByCategory.keySet();
            categories = new String[keys.size()];
            int i = 0;
            for (String cat: keys) {
                categories[i++] = new String(cat);
            }
        }

        // categories is null only when no buildings were found. An empty building set gives a
        // zero-length array instead, which keeps the filter icon and shows no tabs.
        if (categories == null)
        {
            findViewById(R.id.header_optional_view_id).setVisibility(View.GONE);
        }

        if (categories != null) {
            final int actionBarColor = Style.getActionbarOverflowColor(this);
            LightingColorFilter lightingColorFilter = new LightingColorFilter(actionBarColor, 0);
            final ImageView optionalView = (ImageView) findViewById(R.id.header_optional_view_id);
            Drawable curIcon = this.getResources().getDrawable(R.drawable.ic_action_filter);
            curIcon.setColorFilter(lightingColorFilter);
            optionalView.setImageDrawable(curIcon);

            pagerAdapter = new BuildingPagerAdapter(this.getSupportFragmentManager());
            viewPager = (ViewPager) findViewById(R.id.pager);
            viewPager.setAdapter(pagerAdapter);

            tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
            tabLayout.setTextColor(actionBarColor);
            tabLayout.setDistributeEvenly(true);

            tabLayout.setBackgroundDrawable(BackgroundLayout.createFallbackBackground(this));

            //below is done for the tabs' indicator color
            tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
                @Override
                public int getIndicatorColor(int position) {
                    return actionBarColor;
                }

            });

            tabLayout.setViewPager(viewPager);
        } else {
            viewPager = (ViewPager) findViewById(R.id.pager);
            viewPager.setVisibility(View.GONE);
            tabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
            tabLayout.setVisibility(View.GONE);
            findViewById(R.id.no_data_txt).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        view.getId();
    }


    public class BuildingPagerAdapter extends FragmentPagerAdapter {
        /**
         * Captured when the adapter is built, so later changes to categories don't reach it.
         */
        private final String[] categoryNames = categories;
        private LinkedHashMap<String, Fragment> fragmentCache = new LinkedHashMap<>();

        public BuildingPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Copies the category's sorted TreeSet into a Vector, keeping its order, and passes it to
         * the fragment as a Serializable argument. The fragment is also stored in fragmentCache
         * under its category name, replacing any earlier fragment for that name.
         */
        @Override
        public Fragment getItem(int position) {
            BuildingChildFragment fragment = new BuildingChildFragment();
            Bundle args = new Bundle();

            TreeSet<VCard.VCardEntry> buildingsByCat = buildingsByCategory.get(categoryNames[position]);
            VCard.VCardEntry[] buildingsByCatArray = buildingsByCat.toArray(new VCard.VCardEntry[0]);

            Vector<VCard.VCardEntry> buildingsByCatVector = new Vector<VCard.VCardEntry>();
            for (VCard.VCardEntry b : buildingsByCatArray)
            {
                buildingsByCatVector.add(b);
            }
            args.putSerializable("EXTRA_BUILDING_DETAIL_KEY", buildingsByCatVector);
            fragment.setArguments(args);
            fragmentCache.put(categoryNames[position], fragment);
            return fragment;
        }

        @Override
        public int getCount() {
            // Gives zero pages when no categories were captured.
            if (categoryNames != null) {
                return categoryNames.length;
            }
            return 0;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return categoryNames[position];
        }
    }
}
