/*
 * Shows the selected campus's buildings in two ways: as collapsible category groups, and as one
 * combined list that is used only while a search query is active. onCreate looks up the building
 * set in the shared store and builds every group view and the combined view through
 * populateBuildingLists. It then reapplies any search text passed in the intent. The query field
 * is shared state: each BuildingsAdapter reads it in notifyDataSetChanged to rebuild its filtered
 * array, so query must be set before refreshResultVisibility asks the combined adapter to
 * refilter. Clicks on group titles, rows, the header and the clear button all go through onClick,
 * and the keyboard's search action goes through onEditorAction.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.VCard.VCardEntry;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class BuildingsScreen extends AbstractScreen implements View.OnClickListener, TextView.OnEditorActionListener {
  private View allBuildingsView;
  private LinearLayout container;
  private LayoutInflater inflater;
  private TreeSet<VCardEntry> buildings;
  // top of screen search box instance variables
  private EditText searchText;
  private String query;
  // other instance variables
  private static int themeColor;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    pageTitle = "BuildingsScreen";

    setContentView(R.layout.screen_buildings);
    setupActionHeader(getString(R.string.buildings), getString(R.string.maps), this);

    themeColor = Style.getBannerTextColor(this);
    container = (LinearLayout)findViewById(R.id.buildings_container_id);
    inflater = this.getLayoutInflater();

    // Stays null when no campus is selected or its location value is blank; populateBuildingLists
    // then adds no views at all.
    this.buildings = null;
    if (PushNotificationStateStore.selectedCampus != null) {
      if (!CommonUtils.isBlank(PushNotificationStateStore.selectedCampus.getString("X-D-LOC")))
        this.buildings =  PushNotificationStateStore.buildingsByLocation.get(PushNotificationStateStore.selectedCampus.getString("X-D-LOC"));
    }
    ((TextView)findViewById(R.id.buildings_empty)).setVisibility(this.buildings == null || this.buildings.isEmpty() ? View.VISIBLE : View.GONE);

    this.searchText = (EditText)findViewById(R.id.search_text_id);
    this.searchText.setOnEditorActionListener(this);
    ImageView button = (ImageView)this.findViewById(R.id.search_button_id);
    button.setOnClickListener(this);
    ColorFilter filter = new LightingColorFilter(android.R.color.black, 0);
    Drawable cancel = this.getResources().getDrawable(R.drawable.icon_action_cancel);
    cancel.setColorFilter(filter);
    button.setImageDrawable(cancel);
    // Must run after container, inflater and themeColor are set, and while query is still null, so
    // that every adapter starts with a copy of its full array.
    this.populateBuildingLists();
    Intent intent = this.getIntent();
    // Search text handed over by the starting intent is reapplied: the trimmed, lowercased form
    // drives filtering, while the raw text is what the box shows.
    String oldSearch = intent.getStringExtra("com.dub.app.directory_search_text");
    if(!CommonUtils.isBlank(oldSearch)) {
      query = oldSearch.trim().toLowerCase();
      searchText.setText(oldSearch);
      refreshResultVisibility();
    }
    hideKeyboard();
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  // builds up the complete set of buildings list(s), and adds each subset to the item container
  private void populateBuildingLists() {
    // the building set can be null
    if (this.buildings != null) {
      Map<String, TreeSet<VCardEntry>> groups = groupByCategory(this.buildings);
      if(groups != null && groups.size() > 0) {
        Set<String> names = groups.keySet();
        VCardEntry[] buildings;
        ListView listView;
        for(String name : names) {
          // One widget_list is built per category, in the TreeMap's sorted key order; the title
          // text's tag points at its own container so onClick can find the list to toggle.
          View widgetListContainer = inflater.inflate(R.layout.widget_list, null);
          View listExpanderTitle = widgetListContainer.findViewById(R.id.list_expander_title_id);
          TextView listExpanderTitleText = (TextView)listExpanderTitle.findViewById(R.id.list_expander_title_text_id);
          listExpanderTitleText.setBackgroundResource(R.drawable.expander_closed);
          listExpanderTitleText.getBackground().setColorFilter(themeColor, PorterDuff.Mode.MULTIPLY);
          listExpanderTitleText.setTextColor(themeColor);
          listExpanderTitleText.setText(name);
          listExpanderTitleText.setOnClickListener(this);
          listExpanderTitleText.setTag(R.id.list_parent_container_id, widgetListContainer);
          listExpanderTitle.setTag(name);

          buildings = groups.get(name).toArray(new VCardEntry[0]);
          listView = (ListView)widgetListContainer.findViewById(android.R.id.list);
          listView.setFooterDividersEnabled(true);
          listView.setPadding(0, 0, 0, 2);
          // notifyDataSetChanged follows setAdapter because the adapter leaves its filtered array
          // null, and so shows no rows, until it is refiltered the first time.
          listView.setAdapter(new BuildingsAdapter(buildings));
          ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();

          // add the populated & initialized widget list to the container
          container.addView(widgetListContainer);
        }
      }

      // The combined view has its title hidden and holds the entries of every group in group
      // order; a building filed under two categories is added once for each.
      allBuildingsView = inflater.inflate(R.layout.widget_list, null);
      allBuildingsView.findViewById(R.id.list_expander_title_id).setVisibility(View.GONE);
      List<VCardEntry> allGrpedBuildings = new ArrayList<VCardEntry>();
      ListView allList;
      if(groups != null && groups.size() > 0) {
        Set<String> names = groups.keySet();
        VCardEntry[] buildings;
        for(String name : names) {
          buildings = groups.get(name).toArray(new VCardEntry[0]);
          allGrpedBuildings.addAll(Arrays.asList(buildings));
        }
      }
      allList = (ListView)allBuildingsView.findViewById(android.R.id.list);
      allList.setFooterDividersEnabled(true);
      allList.setPadding(0, 0, 0, 2);
      allList.setAdapter(new BuildingsAdapter(allGrpedBuildings.toArray(new VCardEntry[allGrpedBuildings.size()])));
      ((BaseAdapter)allList.getAdapter()).notifyDataSetChanged();
      container.addView(allBuildingsView);
    }

  }

  // set of buildings within the given group name key will be sorted by key for the embedded item(s)
  private Map<String, TreeSet<VCardEntry>> groupByCategory(TreeSet<VCardEntry> buildings) {
    // Categories are split on commas without trimming, so "Library,Dining" files a building under
    // "Library" and "Dining", while "Library, Dining" would create a separate " Dining" key.
    Map<String, TreeSet<VCardEntry>> runningList = new TreeMap<String, TreeSet<VCardEntry>>();

    for(VCardEntry building : buildings) {
    String[] categories;
      // A blank category string puts the building under the localized "other" group instead.
      if (!CommonUtils.isBlank(building.getCategories()))
        categories = building.getCategories().split(",");
      else
        categories = new String[] {getString(R.string.other)};

      TreeSet<VCardEntry> list;
      for(String category : categories) {
        list = runningList.get(category);
        if(list == null) {
          // Each group is a TreeSet ordered by SortUtils.KeyComparator, so entries that compare
          // equal collapse into one.
          list = new TreeSet<VCardEntry>(new SortUtils.KeyComparator());
          runningList.put(category, list);
        }
        list.add(building);
      }
    }

    return runningList;
  }

  // used to refresh the visibility of the elements in the list when we are searching
  void refreshResultVisibility() {
    try {
      // With no query, group titles return but their lists stay collapsed, because the search
      // branch closed them; the combined list is refiltered back to its full copy and hidden.
      if (CommonUtils.isBlank(query)) {
        // set the group titles' visibility back to visible
        for (int i = 0; i < container.getChildCount(); i++) {
          View v = container.getChildAt(i);
          ListView list = (ListView)v.findViewById(android.R.id.list);
          final View title = v.findViewById(R.id.list_expander_title_id);
          TextView titleText = (TextView)v.findViewById(R.id.list_expander_title_text_id);
          // Titles whose text is blank are left as they are.
          if (title != null && titleText != null && !CommonUtils.isBlank(titleText.getText().toString()))
            title.setVisibility(View.VISIBLE);
        }

        // unfilter the adapter of the combined list
        final ListView all = (ListView)allBuildingsView
            .findViewById(android.R.id.list);
        if (all != null) {
          ((BaseAdapter) all.getAdapter()).notifyDataSetChanged();
          // and hide the combined list
          all.setVisibility(View.GONE);
        }
        final View allTitle = allBuildingsView.findViewById(R.id.list_expander_title_id);
        if(allTitle != null) {
          allTitle.setVisibility(View.GONE);
        }
        
        // not searching, so hide the "no buildings found" text
        TextView noCoursesView = (TextView)this.findViewById(R.id.buildings_empty);
        noCoursesView.setVisibility(View.GONE);
        
      } else {
        
        // Every group list is collapsed and its expander reset to the closed drawable, so the
        // titles read as closed when a cleared search shows them again. The loop also reaches the
        // combined view, whose visibility is then decided below.
        for(int i = 0; i < container.getChildCount(); i++) {
          final View v = container.getChildAt(i);
          ListView list = (ListView)v.findViewById(android.R.id.list);
          TextView titleText = (TextView)v.findViewById(R.id.list_expander_title_text_id);
          if(list != null) { // hide each visible sublist
            if (list.getVisibility() == View.VISIBLE) {
              titleText.setBackgroundResource(R.drawable.expander_closed);
              titleText.getBackground().setColorFilter(themeColor, PorterDuff.Mode.MULTIPLY);
              list.setVisibility(View.GONE);
            }
          }
          // make their titles disappear
          final View title = v.findViewById(R.id.list_expander_title_id);
          if(title != null) {
            title.setVisibility(View.GONE);
          }
        }
        // show the filtered combined list if it has results
        final ListView all = (ListView)allBuildingsView
            .findViewById(android.R.id.list);
        final TextView noCoursesView = (TextView)this.findViewById(R.id.buildings_empty);
        if (all != null) {
          ((BaseAdapter) all.getAdapter()).notifyDataSetChanged();
          // Example: the query "hall" against "Science Hall" and "Library" leaves one row, so the
          // combined list shows; a query matching nothing shows the empty text instead.
          if (((BaseAdapter) all.getAdapter()).getCount() > 0) {
            all.setVisibility(View.VISIBLE);
            noCoursesView.setVisibility(View.GONE);
          } else {
            all.setVisibility(View.GONE);
            noCoursesView.setVisibility(View.VISIBLE);
          }
        }
      }
    } catch (Exception e) {
      // Any exception while updating views is printed and swallowed, leaving the views as far as
      // they got.
      ThrowableExtension.printStackTrace(e);
    }
  }

  // handles the header, group expander, list item and search button clicks
  @Override
  public void onClick(View v) {
    final int id = v.getId();
    
    switch(id) {
      case R.id.header_button_left_id:
      case R.id.action_header_navigation_id: {
        this.finish();
        break;
      }
      case R.id.list_expander_title_text_id: { // hide/display the top-level expander list(s)
        // The tag was set in populateBuildingLists to this group's own widget_list, so only that
        // group toggles; the background drawable is replaced on each toggle and must be tinted
        // again.
        final ListView list = (ListView)((View)v.getTag(R.id.list_parent_container_id)).findViewById(android.R.id.list);
        final boolean show = list.getVisibility() != View.VISIBLE;
        if(show) {
          v.setBackgroundResource(R.drawable.expander_opened);
          v.getBackground().setColorFilter(themeColor, PorterDuff.Mode.MULTIPLY);
        } else {
          v.setBackgroundResource(R.drawable.expander_closed);
          v.getBackground().setColorFilter(themeColor, PorterDuff.Mode.MULTIPLY);
        }
        list.setVisibility(show ? View.VISIBLE : View.GONE);
        break;
      }
      case R.id.list_item_id:
        // The entry comes from the row tag set in getView and is stored in the shared store before
        // the detail screen is started.
        PushNotificationStateStore.selectedBuilding = (VCardEntry)v.getTag();

        this.startActivity(new Intent(this, BuildingDetailScreen.class));
        
        Analytics.getInstance().trackEvent(Analytics.EVENT_BUILDING_DETAIL);
        
        break;
      case R.id.search_button_id:
        // Refreshes only when a query was active; without one, the views are already in their
        // unfiltered state.
        final boolean calledBack = !CommonUtils.isBlank(query);
        searchText.getText().clear();
        query = null;
        if (calledBack)
          refreshResultVisibility();
        this.hideKeyboard();
        break;
    }
  }
  
  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // Handles action id 100 and the search action. The text is trimmed and lowercased only when
    // CommonUtils.isBlank rejects it; otherwise the raw text is kept, and refreshResultVisibility
    // takes its unfiltered branch.
    if(actionId == 100
        || actionId == EditorInfo.IME_ACTION_SEARCH) {
      this.hideKeyboard();
      query = searchText.getText().toString();
      if(!CommonUtils.isBlank(query)) {
        query = query.trim().toLowerCase();
      }
      refreshResultVisibility();
      return true;
    }
    // Other actions return false so their default handling still applies.
    return false;
  }
  
  /**
   * Holds the full array plus a filtered copy that is rebuilt from the outer query on every
   * notifyDataSetChanged; getCount reports zero until the first such call.
   */
  private class BuildingsAdapter extends BaseAdapter {
    private VCardEntry[] all;
    private VCardEntry[] filtered;

    public BuildingsAdapter(VCardEntry[] courses) {
      all = courses;
    }

    @Override
    public int getCount() {
      return (filtered == null) ? 0 : filtered.length;
    }

    @Override
    public Object getItem(int position) {
      return (filtered == null) ? null : filtered[position];
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view;
      TextView t;

      // A recycled row keeps the click listener and hidden first text line set when it was
      // inflated, so only its text and tag are refreshed.
      if(convertView != null) {
        view = convertView;
        // no need to do rest of cell initialization, shouldn't have changed
      } else {
        view = BuildingsScreen.this.getLayoutInflater().inflate(R.layout.widget_list_item, null);
        view.setOnClickListener(BuildingsScreen.this);
        (view.findViewById(R.id.list_item_text1_id)).setVisibility(View.GONE);
      }

      t = (TextView)view.findViewById(R.id.list_item_text2_id);
      t.setTextSize(15.0f);

      // Indexes filtered directly; this relies on getCount having kept position within its length.
      t.setText(filtered[position].getName());

      // onClick's list_item_id case reads this tag to know which building was tapped.
      view.setTag(filtered[position]);

      return view;
    }

    @Override
    public void notifyDataSetChanged() {
      // Keeps entries whose lowercased name contains the query, falling back to the formatted name
      // when the name is blank; entries with neither never match. Example: the query "sci" keeps
      // "Science Hall". With no query, the full array is copied, so filtering never alters all.
      if(all != null) { 
        if(!CommonUtils.isBlank(query)) {
          List<VCardEntry> filterList = new ArrayList<VCardEntry> ();
          for(VCardEntry e : all) {
            String name = e.getName();
            if(CommonUtils.isBlank(name))
              name = e.getFormattedName();

            if(!CommonUtils.isBlank(name)) {
              final String tname = name.toLowerCase();
              if(tname.indexOf(query) >= 0) {
                filterList.add(e);
              }
            }
          }
          filtered = filterList.toArray(new VCardEntry[0]);
        } else {
          filtered = new VCardEntry[all.length];
          System.arraycopy(all, 0, filtered, 0, all.length);
        }
      }
      // Runs after filtered is rebuilt so that attached list views redraw from the new array.
      super.notifyDataSetChanged();
    }
  }

}
