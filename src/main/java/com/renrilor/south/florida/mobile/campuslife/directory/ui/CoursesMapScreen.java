/*
 * Shows the buildings where a student's course meetings take place as markers on a Google map, and
 * opens a building detail screen when a marker's info window is tapped. onCreate picks a term key
 * (or the banner title) and stores it as the header view's tag, then asks the map fragment for its
 * map. onMapReady stores the map and calls refreshMap, which starts FitMarkersTask with the
 * buildings that sortBuildings chooses for that key. The refresh button runs LoadBuildingsTask,
 * which rebuilds the static per-term building sets in PushNotificationStateStore from MenuCache
 * and then calls refreshMap. markerBuildings and buildingsByMarker are shared with FitMarkersTask,
 * which fills the second from the first and fits the camera to the markers.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.Courses;
import com.c.a.courses.Courses.CourseEntry;
import com.c.a.courses.RoomLocation;
import com.c.a.courses.SectionMeetings;
import com.c.a.courses.SectionMeetings.SectionMeeting;
import com.c.a.courses.VCard;
import com.c.a.courses.VCard.VCardEntry;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuCache;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.tasks.BuildingsFetchTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.BuildingsTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.MarkerBuildTask;
import com.renrilor.south.florida.mobile.campuslife.ui.MapActivity;
import com.renrilor.south.florida.mobile.campuslife.widgets.MapInfoWindowAdapter;
import com.renrilor.south.florida.mobile.campuslife.widgets.PopupMenu;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Activity that hosts the map and handles header clicks, info-window taps and dialog dismissal; it
 * forwards its own onCreate, onResume, onPause and onLowMemory calls to the map fragment.
 */
public class CoursesMapScreen extends MapActivity implements DialogInterface.OnDismissListener, View.OnClickListener,
        GoogleMap.OnInfoWindowClickListener,
        OnMapReadyCallback {
    
    /**
     * Task whose parent receives the activity's markerBuildings map, which onPreExecute empties
     * and pinIcon reads back afterwards, so whatever the parent puts there in between becomes the
     * markers.
     */
    private static class FitMarkersTask extends MarkerBuildTask {
        
        /**
         * Held for the task's lifetime; every callback reaches the map and both marker maps
         * through it.
         */
        protected CoursesMapScreen activity;
        
        public FitMarkersTask(CoursesMapScreen activity) {
            super(activity.markerBuildings);
            this.activity = activity;
        }
        
        /**
         * Rebuilds buildingsByMarker with one entry per added marker so onInfoWindowClick can map
         * a tapped marker back to its building; any exception is printed and swallowed, leaving
         * whatever markers were already added.
         */
        public void pinIcon(LatLngBounds.Builder builder) {
            try {
                // Cleared first even when there is nothing to draw, so markers from an earlier
                // pass never resolve to buildings.
                activity.buildingsByMarker.clear();
                // With no options collected, the camera stays where onMapReady put it.
                if (activity.markerBuildings.isEmpty()) {
                    return;
                }
                for (MarkerOptions opts : activity.markerBuildings.keySet()) {
                    Marker marker = activity.googleMap
                            .addMarker(opts);
                    // A Marker only exists after addMarker returns, so the lookup map is keyed on
                    // the returned marker rather than on its options.
                    activity.buildingsByMarker.put(marker, activity.markerBuildings.get(opts));
                }
                // Pan to see all markers in view.
                // Cannot zoom to bounds until the map has a size.
                activity.mapFragment.getView();
                // The builder arrives as the task's result; its bounds are computed once here and
                // captured by the callback below.
                final LatLngBounds bounds = builder.build();
                // The camera move waits for the map-loaded callback because a bounds-based update
                // needs the map view to have a size; setting the callback again replaces any
                // earlier one.
                activity.googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
                    @Override
                    public void onMapLoaded() {
                        // Example: two buildings give a bounds update with 50 pixels of padding,
                        // while a single building gives zero-size bounds, so the camera centres on
                        // it at zoom 17 instead.
                        if (activity.buildingsByMarker.size() > 1) {
                            activity.googleMap.moveCamera(
                                    CameraUpdateFactory.newLatLngBounds(bounds, 50));
                        } else {
                            activity.googleMap
                                    .moveCamera(CameraUpdateFactory
                                            .newLatLngZoom(bounds.getCenter(), 17.0F));
                        }
                    }
                });
            } catch (Exception ex) {
                // Errors are printed and not rethrown, so a failed marker pass leaves the screen
                // running.
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
            }
        }

        @Override
        public void onPostExecute(Object builder) {
            // The cast relies on the parent's background step returning a LatLngBounds.Builder.
            pinIcon((LatLngBounds.Builder) builder);
        }
        
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the background step; the map may still be null here,
            // because LoadBuildingsTask can call refreshMap before onMapReady.
            if (activity.isMapReady()) {
                activity.googleMap.clear();
            }
            // Emptied so the parent task starts from no options and markers from an earlier term
            // or course don't reappear.
            activity.markerBuildings.clear();
        }
        
    }
    
    /**
     * Loads the building directory through BuildingsFetchTask; when the per-term cache is empty,
     * it also fills PushNotificationStateStore.sortedCoursesByTerm with the buildings that each
     * term's courses meet in, showing progress while it runs and redrawing the map when done.
     */
    private static class LoadBuildingsTask extends BuildingsFetchTask {

        private CoursesMapScreen activity;
        private boolean refresh;
        
        public LoadBuildingsTask(CoursesMapScreen activity, boolean refresh) {
            super(activity);
            this.activity = activity;
            this.refresh = refresh;
        }

        @Override
        protected Map<String, TreeSet<VCard.VCardEntry>> loadBuildings(Object... params) {
            // The parent's result maps each key to a set of building entries; only the sets are
            // searched below, and the keys play no part in matching.
            Map<String, TreeSet<VCard.VCardEntry>> result = super.loadBuildings(params);
            // The term sets are rebuilt only when none exist and MenuCache holds courses;
            // reloadBuildings clears them first, so a refresh reaches this branch whenever
            // MenuCache has courses.
            if (PushNotificationStateStore.sortedCoursesByTerm.size() == 0 && !MenuCache.isCacheEmpty()) {
                // Every cached term key, even a blank one, gets an empty set ordered by
                // KeyComparator, so a later lookup by term finds an empty set rather than null.
                List<String> currentTerms = MenuCache.listKeys();
                for (String key : currentTerms) {
                    PushNotificationStateStore.sortedCoursesByTerm.put(key,
                            new TreeSet<VCard.VCardEntry>(new SortUtils.KeyComparator()));
                }
                // process each term's courses.
                for (String term : currentTerms) {
                    // Blank terms keep their empty set and get no buildings.
                    if (CommonUtils.isBlank(term)) {
                        continue;
                    }
                  //add buildings to a set
                    TreeSet<VCard.VCardEntry> entrySet = PushNotificationStateStore.sortedCoursesByTerm.get(term);
                    // A term with no entry list is skipped, leaving its set empty.
                    List<Courses.CourseEntry> origList = MenuCache.getEntries(term);
                    if(origList == null){
                        continue;
                    }
                    // Each meeting of each course adds at most one building: the first directory
                    // entry that matches its building id.
                    for (Courses.CourseEntry entry : origList) {
                         final SectionMeetings meetings = entry.getMeetings();
                         if (meetings == null) {
                         continue;
                         }
                         final SectionMeeting meets[] = meetings.getSectionMeetings();
                         if (meets == null) {
                         continue;
                         }
                         // Meetings without a location or with a blank building id are skipped.
                         for (int k = 0; k < meets.length; k++) {
                             RoomLocation loc = meets[k].getLocation();
                             if (loc == null) {
                             continue;
                             }
                             final String bldgId = loc.getBuildingId();
                             if (CommonUtils.isBlank(bldgId)) {
                                 continue;
                             }
                             // found lets the loop over directory sets stop as soon as the inner
                             // loop matches, so later sets are not searched for this meeting.
                             boolean found = false;
                             for (String iterKey : result.keySet() ) {
                                 final TreeSet<VCard.VCardEntry> buildings = result.get(iterKey);
                                 if (buildings == null) {
                                   continue;
                                 }
                                 // The set is copied to an array before scanning, so matches are
                                 // tried in the set's own order.
                                 VCard.VCardEntry[] bldgsArray = buildings.toArray(new VCard.VCardEntry[]{});
                                 for (int j = 0; j < bldgsArray.length; j++) {
                                     // An entry matches first on its X-D-BLDG-ID field; entries
                                     // without that field are skipped entirely, so their names are
                                     // never compared.
                                     final String zbldgId = bldgsArray[j].parseData("X-D-BLDG-ID");
                                     final String name = bldgsArray[j].getName();
                                     if (CommonUtils.isBlank(zbldgId)) {
                                         continue;
                                     }
                                     if (zbldgId.equals(bldgId)) {
                                         // contains is decided by the set's KeyComparator, so two
                                         // entries that it treats as equal are stored once.
                                         if(!entrySet.contains(bldgsArray[j])){
                                           entrySet.add(bldgsArray[j]);
                                         }
                                         found = true;
                                         break;
                                     }
                                    // then check the name
                                    if (!(CommonUtils.isBlank(name) || !name.equals(bldgId))) {
                                        if(!entrySet.contains(bldgsArray[j])){
                                          entrySet.add(bldgsArray[j]);
                                        }
                                        found = true;
                                        break;
                                    }
                                 }
                                 if (found) {
                                   break;
                                 }
                             }
                         }
                    }
                }
            }
            // The directory map is returned unchanged; the term sets are a side effect kept in
            // static state.
            return result;
        }

        /**
         * Hides the progress indicator, then redraws from the static term sets through refreshMap,
         * which also reapplies the header title and resets the map type.
         */
        protected void finishLoading(Map<String, TreeSet<VCard.VCardEntry>> buildings) {
            activity.setProgressVisible(false);
            activity.refreshMap();
        }

        @Override
        protected void onPreExecute() {
            // Progress is shown before the background work starts; onClick checks
            // isProgressShowing before starting another refresh.
            activity.setProgressVisible(true);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // Runs on a pool thread, so the static term map is filled off the UI thread.
            return loadBuildings(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            // The cast matches the map type that loadBuildings returns through doInBackground.
            finishLoading((Map<String, TreeSet<VCard.VCardEntry>>) result);
        }

    }
    
    /**
     * Fragment holding the map; it is fetched again and re-created when the my-location layer is
     * turned off, and it receives the activity's lifecycle calls.
     */
    private SupportMapFragment mapFragment;
    
    /**
     * Null until onMapReady; isMapReady and null checks guard the uses that can run before then.
     */
    private GoogleMap googleMap;
    /**
     * Kept from onCreate so the fragment can later be re-created with the same saved state.
     */
    private Bundle savedState;
    
    private TextView headerTitleView;
    
    /**
     * Holds the banner title extra only until onCreate replaces it with the map label string,
     * which refreshMap then shows in the header.
     */
    private String title;
    
    /**
     * Marker options collected by the marker task, each mapped to the building it stands for.
     */
    private Map<MarkerOptions, VCardEntry> markerBuildings = new HashMap<MarkerOptions, VCardEntry>();
    /**
     * Filled by pinIcon from markerBuildings; onInfoWindowClick looks up a tapped marker here.
     */
    private Map<Marker, VCardEntry> buildingsByMarker = 
            new HashMap<Marker, VCardEntry>();
    
    
    /**
     * Collects the non-blank building ids of a course's meetings in meeting order, keeping
     * duplicates; a null course, meetings object or meeting array gives an empty list. Example:
     * two meetings in "A" and one with no location give ["A", "A"].
     */
    private static List<String> getBuildingIds(CourseEntry courseEntry) {
        final List<String> buildingIds = new ArrayList<String>();
        if (courseEntry == null) {
            return buildingIds;
        }
        final SectionMeetings meetings = courseEntry.getMeetings();
        if (meetings == null) {
            return buildingIds;
        }
        final SectionMeeting meets[] = meetings.getSectionMeetings();
        if (meets == null || meets.length <= 0) {
            return buildingIds;
        }
        for (int k = 0; k < meets.length; k++) {
            RoomLocation loc = meets[k].getLocation();
            if (loc == null) {
                continue;
            }
            String bldgId = loc.getBuildingId();
             if (CommonUtils.isBlank(bldgId)) {
                 continue;
             }
             buildingIds.add(bldgId);
        }
        return buildingIds;
    }
    
    
    
    /**
     * Finds the building entries matching the given building ids.
     * @param buildingIds the buildings to find
     * @return the building entries. Returns an empty list if no building is found.
     */
    private static List<VCardEntry> findBuildings(List<String> buildingIds) {
        List<VCardEntry> entries = new ArrayList<VCardEntry>();
        if (buildingIds == null) {
            return entries;
        }
        // When the shared location map is null or empty, a BuildingsTask reload is requested
        // before the map is read below.
        if (PushNotificationStateStore.buildingsByLocation == null || 
                PushNotificationStateStore.buildingsByLocation.isEmpty()) {
                new BuildingsTask().reload();
        }
        Set<String> byKeyKeys = PushNotificationStateStore.buildingsByLocation.keySet();
        // The label jumps straight to the next id after a match, so each id adds at most one
        // entry; a repeated id adds the same building again, and the TreeSet in sortBuildings
        // collapses such repeats.
        nextId:
        for (String bldgId : buildingIds) {
            for (String key : byKeyKeys) {
                Set<VCardEntry> bldgItems1 = 
                        (Set<VCardEntry>) PushNotificationStateStore.buildingsByLocation.get(key);
                for (VCardEntry bldg : bldgItems1) {
                    String name = bldg.getName();
                    // Unlike the match in loadBuildings, an entry without X-D-BLDG-ID can still
                    // match here through a non-blank name equal to the id.
                    if (bldgId.equals(bldg.parseData("X-D-BLDG-ID")) ||
                        (!CommonUtils.isBlank(name) &&
                          bldgId.equals(name))) {
                      entries.add(bldg);
                      continue nextId;
                    }
                }
            }
        }
        return entries;
    }
    
    /**
     * A non-null selectedCourseEntry overrides the term's set. Only that one course's buildings are
     * shown, re-sorted and de-duplicated by KeyComparator. Otherwise the given set is used, or an
     * empty set when it is null.
     */
    public static TreeSet<VCardEntry> sortBuildings(TreeSet<VCardEntry> defaultValue) {
        if (PushNotificationStateStore.selectedCourseEntry != null) {
            TreeSet<VCardEntry> result1 = new TreeSet<VCardEntry>(new SortUtils.KeyComparator());
            List<String> buildingIds = getBuildingIds(PushNotificationStateStore.selectedCourseEntry);
            List<VCardEntry> buildingEntries = findBuildings(buildingIds);
            result1.addAll(buildingEntries);
            return result1;
        }
        if (defaultValue != null) {
            return defaultValue;
        } else {
            // This fallback set uses natural ordering, not KeyComparator.
            TreeSet<VCardEntry> result = new TreeSet<VCardEntry>();
            return result;
        }
    }
    
    
    /**
     * Builds the map-type popup and stores it in the inherited headerBar; a chosen row comes back
     * through onClick as popup_list_item_id and is matched by its label text.
     */
    private void showMapTypeMenu(View view) {
        headerBar = PopupMenu.create(this);
        List<String> items = new ArrayList<String>();
        items.add(getString(R.string.courses_map_normal_option));
        items.add(getString(R.string.courses_map_satellite_option));
        items.add(getString(R.string.courses_map_hibrid_option));
        String itemsArray[] = items.toArray(new String[]{});
        headerBar.setItems(itemsArray);
        headerBar.showWithOffset(view);
    }
    
    
    
    private void refreshMap() {
        // The header tag holds the term key or banner title set in onCreate; with no tag, no
        // marker task starts, but the map type is still reset.
        String index = (String) headerTitleView.getTag();
        if (index != null) {
            headerTitleView.setText(title);
            headerTitleView.setTag(index);
            FitMarkersTask task = new FitMarkersTask(this);
            // Example: tag "T1" with no selected course draws sortedCoursesByTerm.get("T1"); with
            // a selected course, only that course's buildings are drawn, whatever the term.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sortBuildings(
                       PushNotificationStateStore.sortedCoursesByTerm.get(index)));
        }
        if (googleMap != null) {
          // The my-location layer is switched off on each refresh only when permission is held,
          // because changing it without location permission makes the Maps API throw a
          // SecurityException.
          if (Util.hasLocationPermission(this)) {
            googleMap.setMyLocationEnabled(false);
          }
          // Any satellite or hybrid choice made in the popup is reset to normal on refresh.
          googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    private boolean isMapReady() {
        return googleMap != null;
    }
    
    
    /**
     * Clearing the static term map first is what lets LoadBuildingsTask rebuild it, and clearing
     * the map removes old markers while loading.
     */
    public void reloadBuildings() {
        // first clear the cache 
        PushNotificationStateStore.sortedCoursesByTerm.clear();
        if (isMapReady()) {
            googleMap.clear();
        }
        // Run on the thread pool so it doesn't queue behind other AsyncTasks on the serial
        // executor.
        LoadBuildingsTask reload = new LoadBuildingsTask(this, true);
        reload.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
    }
    
    @Override
    public void onMapReady(GoogleMap map) {
        try {
            // A map delivered after the activity began finishing is ignored, leaving googleMap
            // unset.
            if (CoursesMapScreen.this.isFinishing()) {
                return;
            }
            this.googleMap = map;
            this.googleMap.setInfoWindowAdapter(new MapInfoWindowAdapter(getLayoutInflater()));
            this.googleMap.setOnMarkerClickListener((GoogleMap.OnMarkerClickListener) this);
            this.googleMap.setOnInfoWindowClickListener((GoogleMap.OnInfoWindowClickListener) this);
            this.googleMap.setOnMarkerDragListener((GoogleMap.OnMarkerDragListener) this);
            googleMap.setContentDescription("Map");
            // Starts from a wide fixed view at zoom 4 until the marker task fits the camera to the
            // buildings.
            googleMap.moveCamera(
                    CameraUpdateFactory.newLatLngZoom(new LatLng(38.887563 , -77.019929), 4.0F));
            // Drawing starts only once the map exists, because the marker task adds its markers to
            // googleMap.
            refreshMap();
        }catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        try {
            // Markers that pinIcon did not create, or that come from an older pass, have no entry
            // and are ignored.
            VCardEntry building = buildingsByMarker.get(marker);
            if (building == null) {
                return;
            }
            // The building is handed over through shared static state before the detail screen is
            // started.
            PushNotificationStateStore.selectedBuilding = building;
            MapActivity.StartActivityTask task = new MapActivity.StartActivityTask(
                    this, new Intent(this, BuildingDetailScreen.class));
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
            Analytics.getInstance().trackEvent(Analytics.EVENT_BUILDING_DETAIL);
        } catch (Exception e) {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
    }
    
    /**
     * The callback method that handles the request's result.
     * @param requestCode requestCode
     * @param permissions permissions
     * @param grantResults grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
            int[] grantResults) {
      Log.e("CoursesMapScreen", "onRequestPermissionsResult : requestCode = " + requestCode);
      switch (requestCode) {
      // 204 is the request code that onClick passes when asking for fine location.
      case 204:
        // If request is cancelled or result arrays are empty.
        if (grantResults.length > 0 &&
            grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // permission was granted
          if (googleMap.isMyLocationEnabled()) {
            googleMap.setMyLocationEnabled(false);// Removes the layer.
            markerBuildings.clear();
            // Fetching the fragment again and calling getMapAsync makes onMapReady run again,
            // which redraws the markers through refreshMap after markerBuildings was emptied.
            mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.courses_map_id);
            mapFragment.onCreate(savedState);
            mapFragment.getMapAsync(this);
          } else {
            // The layer is turned on only here, after the grant, so it is never enabled without
            // permission.
            googleMap.setMyLocationEnabled(true); // Adds a layer.
          }
        }
        break;
      }
    }
    
    @Override
    public void onAttachedToWindow() {
        // Resumes the fragment once the window is attached, if it isn't resumed yet.
        if (mapFragment != null && !mapFragment.isResumed()) {
          mapFragment.onResume();
        }
        super.onAttachedToWindow();
    }
    
    @Override
    public void onBackPressed() {
        // Back simply finishes this screen.
        finish();
    }
    
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        case R.id.header_overflow_view_id:
            showMapTypeMenu(view);
            break;
            
        case R.id.header_button_left_id:
        case R.id.action_header_navigation_id:
            finish();
            break;
            
        case R.id.header_refresh_view_id:
            // Ignored while progress is showing, so two LoadBuildingsTasks don't rebuild the term
            // sets at the same time.
            if (!isProgressShowing()) {
                reloadBuildings();
            }
            break;
            
        case R.id.header_optional_view_id:
          // The locate button toggles the my-location layer, asking for fine location with code
          // 204 when permission is missing; the answer arrives in onRequestPermissionsResult.
          if (googleMap != null) {
            if (Util.hasLocationPermission(this)) {
              if (googleMap.isMyLocationEnabled()) {
                googleMap.setMyLocationEnabled(false);// Removes the layer.
                // Turning the layer off also rebuilds the map through getMapAsync, as the
                // permission callback does.
                markerBuildings.clear();
                mapFragment = (SupportMapFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.courses_map_id);
                mapFragment.onCreate(savedState);
                mapFragment.getMapAsync(this);
              } else {
                googleMap.setMyLocationEnabled(true);// Adds a layer.
              }
            } else {
              ActivityCompat.requestPermissions(this,
                  new String[] {Manifest.permission.ACCESS_FINE_LOCATION}
                , 204);
            }
          }
          break;
            
        case R.id.popup_list_item_id:
            // A tapped popup row closes the menu and hides the keyboard; the row's tag holds the
            // option label.
            if (headerBar.isShowing()) {
                headerBar.dismiss();
            }
            hideKeyboard();
            String text = (String) view.getTag();
            // Labels are compared case-insensitively with the same strings that showMapTypeMenu
            // used; an unmatched label changes nothing.
            if (text.equalsIgnoreCase(getString(R.string.courses_map_normal_option))) {
                if (isMapReady()) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
            } else if (text.equalsIgnoreCase(getString(R.string.courses_map_satellite_option))) {
                if (isMapReady()) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }
            } else if (text.equalsIgnoreCase(getString(R.string.courses_map_hibrid_option))) {
                if (isMapReady()) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                }
            }
            break;
            
        default:
            break;
        }
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_courses_map);
        
        headerTitleView = (TextView) findViewById(R.id.header_title_id);
        // The banner title extra may become the header tag below, before title is replaced.
        this.title = getIntent().getStringExtra("com.dub.app.banner_title");

        String termNo = getIntent().getStringExtra("com.dub.app.class.termNo");
        String sectionid = getIntent().getStringExtra("com.dub.app.class.sectionid");
        // A non-blank section id or a blank term makes the tag the banner title, so refreshMap
        // looks up sortedCoursesByTerm by that title; otherwise the term number is the key.
        // Example: termNo "2" with no section id gives tag "2".
        if (!CommonUtils.isBlank(sectionid) || CommonUtils.isBlank(termNo))
          headerTitleView.setTag(title);
        else headerTitleView.setTag(termNo);
        // From here on, title is the fixed map label shown in the header.
        title = getString(R.string.courses_map_label);
        
        setupHeaderWithBack(title, "", this);
        setHeaderButtonsVisible(true, true, false, false);
        int accentColor = Style.getActionbarOverflowColor(this);
        // A LightingColorFilter with this multiply colour and zero add tints the locate icon to
        // the action-bar overflow colour.
        LightingColorFilter filter = new LightingColorFilter(accentColor, 0);
        
        ImageView locationView = (ImageView) findViewById(R.id.header_optional_view_id);
        Drawable locationIcon = getResources().getDrawable(
          R.drawable.ic_action_locate);
        locationIcon.setColorFilter(filter);
        locationView.setImageDrawable(locationIcon);
        locationView.setVisibility(View.VISIBLE);
        
        locationView.setOnClickListener(this);
        
        // Markers start out empty for this activity instance.
        markerBuildings.clear();
        mapFragment = (SupportMapFragment) 
            getSupportFragmentManager().findFragmentById(R.id.courses_map_id);
        // Saved before use so that later fragment re-creations reuse it.
        savedState = savedInstanceState;
        // The fragment is driven by hand: onCreate here, then onResume, onPause and onLowMemory
        // forwarded below.
        mapFragment.onCreate(savedState);
        // getMapAsync leads to onMapReady, which is where drawing starts.
        mapFragment.getMapAsync(this);
    }
    
    @Override
    public void onDismiss(DialogInterface dialog) {
        // Dismissing a dialog while offline closes the screen.
        if (!isConnected()) {
            finish();
        }
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Forwarded only when the fragment was found.
        if (mapFragment != null) {
          mapFragment.onLowMemory();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Forwarded only when the fragment was found, keeping the map's lifecycle in step with the
        // activity.
        if (mapFragment != null) {
          mapFragment.onPause();
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Forwarded only when the fragment was found, so the map resumes with the activity.
        if (mapFragment != null) {
          mapFragment.onResume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
   }

}
