/*
 * Offers a search-only view of the selected campus's buildings: a single result list is added to
 * the shared buildings layout and filled only when the user presses the search or enter key in the
 * text box. onCreate loads the building set into allBuildings. The key listener passes the current
 * text to filterBuildings, which builds a fresh SearchResultsAdapter for the matches. onClick
 * handles clearing, leaving and opening a building, while the result list and the empty text are
 * toggled against each other.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.content.Intent;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.renrilor.south.florida.mobile.campuslife.directory.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Pattern;

public class BuildingsSearchScreen extends AbstractScreen implements View.OnClickListener {
  private EditText searchText;
  private String query;
  /**
   * Stays null until onCreate fills it; filterBuildings treats null as having no data.
   */
  TreeSet<VCardEntry> allBuildings = null;
  ListView resultList;
  TextView emptyView;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    pageTitle = "BuildingsScreen";

    setContentView(R.layout.screen_buildings);
    setupActionHeader(getString(R.string.buildings), getString(R.string.maps), this);

    LinearLayout container = (LinearLayout) findViewById(R.id.buildings_container_id);
    LayoutInflater inflater = this.getLayoutInflater();

    TreeSet<VCardEntry> buildings = null;
    if (PushNotificationStateStore.selectedCampus != null) {
      if (!CommonUtils.isBlank(PushNotificationStateStore.selectedCampus.getString("X-D-LOC")))
        buildings = PushNotificationStateStore.buildingsByLocation.get(PushNotificationStateStore.selectedCampus.getString("X-D-LOC"));
    }

    emptyView = (TextView)findViewById(R.id.buildings_empty);
    // Based on the lookup above, which also requires a non-blank location value.
    emptyView.setVisibility(buildings == null || buildings.isEmpty() ? View.VISIBLE : View.GONE);

    this.searchText = (EditText) findViewById(R.id.search_text_id);

    ImageView button = (ImageView) this.findViewById(R.id.search_button_id);
    button.setOnClickListener(this);
    ColorFilter filter = new LightingColorFilter(android.R.color.black, 0);
    Drawable cancel = this.getResources().getDrawable(R.drawable.icon_action_cancel);
    cancel.setColorFilter(filter);
    button.setImageDrawable(cancel);
    button.setContentDescription(this.getString(R.string.talkback_cancel_search_button_string));

    // With no campus selected this is an empty set; with one but no entry for the location it is
    // null, and filterBuildings then shows the empty text.
    if(allBuildings == null)
      allBuildings = ((PushNotificationStateStore.selectedCampus == null) ? new TreeSet<VCardEntry>() : PushNotificationStateStore.buildingsByLocation.get(PushNotificationStateStore.selectedCampus.getString("X-D-LOC")));

    searchText.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        // Key codes 84 and 66 are KeyEvent.KEYCODE_SEARCH and KEYCODE_ENTER; any other key returns
        // false so typing is handled normally.
        if (keyCode == 84 || keyCode == 66){ // search or enter key
        BuildingsSearchScreen.this.filterBuildings(searchText.getText().toString());
          BuildingsSearchScreen.this.hideKeyboard();
          return true;
        }
        return false;
      }
    });

    // A single widget_list with its title hidden holds the results; it starts visible but empty,
    // since no adapter is set yet.
    View v = inflater.inflate(R.layout.widget_list,null);
    v.findViewById(R.id.list_expander_title_id).setVisibility(View.GONE);
    resultList = (ListView)v.findViewById(android.R.id.list);
    resultList.setFooterDividersEnabled(true);
    resultList.setPadding(0, 0, 0, 2);
    resultList.setVisibility(View.VISIBLE);

    container.addView(v);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  private void filterBuildings(String searchQuery) {
    // A blank query or missing data shows the no-data text instead of running a search.
    if (CommonUtils.isBlank(searchQuery) || allBuildings == null) {
      resultList.setVisibility(View.GONE);
      emptyView.setVisibility(View.VISIBLE);
      emptyView.setText(R.string.no_building_data_found);
      return;
    }

    Pattern p = Pattern.compile ("\\b" + Pattern.quote(searchQuery.toLowerCase()) + "\\b"); // match word boundary
    String regex = "(?i).*" + searchQuery + ".*"; // case-insensitive regex for search string

    VCardEntry val;
    List<VCardEntry> searchMatches = new ArrayList<VCardEntry>();
    // Keeps entries whose name contains the query ignoring case, with no trimming and no
    // formatted-name fallback; entries with a null name are skipped. Example: "hall" matches both
    // "Marshall Center" and "Hall A". Matches keep the set's iteration order.
    for (Iterator<VCardEntry> it = this.allBuildings.iterator(); it.hasNext();){
      val = it.next();
      if (val.getName() != null)
      {                                               
        if (val.getName().toLowerCase().contains(searchQuery.toLowerCase()))
          searchMatches.add(val);
      }
    }

    if (searchMatches.size() > 0) {
      // The list is switched visible only when the empty text was showing; otherwise its current
      // visibility is kept.
      if(emptyView.getVisibility() == View.VISIBLE) {
        resultList.setVisibility(View.VISIBLE); //show the results list
        emptyView.setVisibility(View.GONE);
      }

      // A new adapter per search replaces the previous results outright.
      resultList.setAdapter(new SearchResultsAdapter(searchMatches.toArray(new VCardEntry[searchMatches.size()])));
    } else {
      resultList.setVisibility(View.GONE);
      emptyView.setVisibility(View.VISIBLE);
      emptyView.setText(R.string.no_building_data_found);
    }
  }

  /**
   * Wraps a fixed array of matches; a new search builds a new adapter instead of refiltering this
   * one.
   */
  private class SearchResultsAdapter extends BaseAdapter {
    private VCardEntry[] items;

    public SearchResultsAdapter(VCardEntry[] items) {
      this.items = items;
    }

    @Override
    public int getCount() {
      return (items == null) ? 0 : items.length;
    }

    @Override
    public Object getItem(int position) {
      return (items == null) ? null : items[position];
    }

    @Override
    public long getItemId(int position) {
      return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      View view;
      TextView t;

      // A recycled row keeps its click listener and hidden first text line, so only text,
      // description and tag are set here.
      if (convertView != null) {
        view = convertView;
        // no need to do rest of cell initialization, shouldn't have changed
      } else {
        view = BuildingsSearchScreen.this.getLayoutInflater().inflate(R.layout.widget_list_item, null);
        view.setOnClickListener(BuildingsSearchScreen.this);
        ((view.findViewById(R.id.list_item_text1_id))).setVisibility(View.GONE);
      }

      t = (TextView)view.findViewById(R.id.list_item_text2_id);
      t.setTextSize(15.0f);

      String buildingName = items[position].getName();
      // Only the displayed text decodes "&amp;"; matching uses the raw name.
      if (buildingName != null && buildingName.length() > 0 && buildingName.contains("&amp;"))
        buildingName = buildingName.replace("&amp;", "&");
      t.setText(buildingName);

      // The spoken description appends the localized double-tap hint to the displayed name.
      final String desc = buildingName + " ? " + BuildingsSearchScreen.this.getString(R.string.double_tap_to_open_content_desc);

      t.setContentDescription(desc);

      // onClick's list_item_id case reads this tag to open the tapped building.
      view.setTag(items[position]);
      return view;
    }
  }

  @Override
  public void onClick(View v) {
    final int id = v.getId();
    switch(id) {
      case R.id.search_button_id: { // clear search query/results
        CommonUtils.isBlank(query);
        // Clearing removes the adapter and leaves an empty, visible list with the no-results text
        // hidden.
        searchText.getText().clear(); // clear edittext field
        query = null; // clear query
        resultList.setAdapter(null); // clear list
        if (emptyView.getVisibility() == View.VISIBLE) // make "No results found." invisible
          emptyView.setVisibility(View.GONE);
        resultList.setVisibility(View.VISIBLE); // result list now visible
        break;
      }
      case R.id.action_header_navigation_id: {
        this.finish();
        break;
      }
      case R.id.header_button_left_id: { // back to Maps screen
        this.finish();
        break;
      }
      case R.id.list_item_id:
        // Stored in the shared store before the detail screen is started.
        PushNotificationStateStore.selectedBuilding = (VCardEntry) v.getTag();
        this.startActivity(new Intent(this, BuildingDetailScreen.class));
        Analytics.getInstance().trackEvent(Analytics.EVENT_BUILDING_DETAIL);
        break;
    }
  }
}
