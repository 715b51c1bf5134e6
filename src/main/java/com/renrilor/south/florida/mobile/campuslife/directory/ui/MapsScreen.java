/*
 * Shows campus buildings as map markers and opens a building or contact detail screen when a
 * marker's info window is tapped. The intent's map type picks the mode. Mode 2 needs a selected
 * campus, which is restored from the property store, picked from a list dialog, or taken as the
 * only campus; it loads that campus's buildings before placing markers. The other modes pin only
 * the shared selectedBuilding. ZoomToMarkersTask builds the marker options on a thread pool into
 * markerOptionsToBuilding, then on the main thread adds the markers, records markerToBuilding and
 * moves the camera once the map has loaded. Selection state lives in static fields of
 * PushNotificationStateStore shared with other screens, and the map fragment's lifecycle calls are
 * forwarded by hand from this activity.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.VCard.VCardEntry;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.Refreshable;
import com.renrilor.south.florida.mobile.campuslife.tasks.BuildingsFetchTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.BuildingsTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.MarkerBuildTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.renrilor.south.florida.mobile.campuslife.ui.MapActivity;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.renrilor.south.florida.mobile.campuslife.widgets.MapInfoWindowAdapter;
import com.renrilor.south.florida.mobile.campuslife.widgets.PopupMenu;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import static com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore.selectedCampus;
import static com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore.courseLookup;
import static com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore.campuses;
import static com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore.screenEntryList;
import static com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore.selectedBuilding;
import static com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore.sortedCourseSet;
import static com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore.buildingsByLocation;
import static com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore.sortedCoursesByName;
import static com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore.selectedImportantNumber;

public class MapsScreen extends MapActivity implements DialogInterface.OnDismissListener, View.OnClickListener, TextView.OnEditorActionListener, Refreshable, com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener, com.google.android.gms.maps.OnMapReadyCallback {

    /**
     * Null until onMapReady stores the map; every map action checks it first, directly or through
     * hasGoogleMap.
     */
    private com.google.android.gms.maps.GoogleMap googleMap;
    /**
     * Read once in onCreate from the "com.dub.app.map_type" extra, default 2. It selects the
     * branch in loadMarkersForMode, onMapReady, onInfoWindowClick and the overflow menu.
     */
    private int mapType;
    private SupportMapFragment mapFragment;

    private String bannerTitle;
    private String backLabel;

    /**
     * Kept from onCreate so the map fragment can be created again with the same bundle after the
     * location layer is turned off.
     */
    Bundle savedInstanceState;

    /**
     * Handles taps in the campus list dialog. which is an index into campuses, which matches
     * because every picker builds its labels by walking campuses in order, so index 0 is
     * campuses.get(0).
     */
    private DialogInterface.OnClickListener campusSelectListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {

            // Ignores clicks that come from any dialog other than the current static campus
            // picker.
            if (dialog.equals(campusPickerDialog)) {

                if (campusPickerDialog.isShowing()) {
                    campusPickerDialog.dismiss();
                }

                selectedCampus = campuses.get(which);
                if (null != selectedCampus) {
                    showBanner(selectedCampus.getName());
                    // The course collections are emptied on every campus change.
                    sortedCourseSet.clear();
                    courseLookup.clear();
                    sortedCoursesByName.clear();
                    // Persisted as JSON under this key so restoreSelectedCampus can rebuild the
                    // campus when a later screen opens with none selected.
                    PropertyStore.getInstance().setProperty("com.dub.app.map_campus_selected", selectedCampus.toJson());

                    // Mode 2 fetches the campus's buildings first and draws markers when they
                    // arrive; other modes redraw straight away from selectedBuilding.
                    if(mapType == 2) {
                        if (!campuses.isEmpty() && null != selectedCampus) {
                            new BuildingsLoadTask(MapsScreen.this).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void)null);
                        }
                    }
                    else
                        loadMarkersForMode(MapsScreen.this, MapsScreen.this, mapType);
                }

                // Dropped after a pick; each later picker is a new dialog.
                campusPickerDialog = null;
            }
        }};
    /**
     * Created by refresh and dismissed by CampusLoadTask; while it is showing, refresh returns
     * without starting another load.
     */
    private Dialog loadingDialog;

    /**
     * Static, so every instance of this screen shares one picker reference.
     */
    private static Dialog campusPickerDialog;
    /**
     * Serialises refresh's check of loadingDialog with its creation, so two callers cannot both
     * pass the isShowing test.
     */
    private static final Object dialogLock = new Object();

    /**
     * Runs BuildingsFetchTask on the thread pool and, on the main thread, either reports a network
     * failure or draws markers for the screen's current mode. Only whether the result is null is
     * checked here.
     */
    private static class BuildingsLoadTask extends BuildingsFetchTask {

        private MapsScreen screen;

        public BuildingsLoadTask(MapsScreen screen) {
            super(screen);
            this.screen = screen;
        }

        @Override
        protected void onPostExecute(Object buildings) {

            // The untyped task result is cast to the building map; a null result passes through
            // the cast unchanged.
            onBuildingsLoaded((Map<String, TreeSet<VCardEntry>>)buildings);
        }

        protected void onBuildingsLoaded(Map<String, TreeSet<VCardEntry>> result) {

            if (result == null) {
                Toast.makeText(screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT).show();
            } else {
                screen.loadMarkersForMode(screen, screen, screen.mapType);
            }
        }
    };

    /**
     * Inner (non-static) class, so it reads and writes the outer screen's fields directly. It is
     * started only by refresh.
     */
    private class CampusLoadTask extends BuildingsTask {

        private MapsScreen screen;

        public CampusLoadTask(MapsScreen screen) {
            super(screen);
            this.screen = screen;
        }

        @Override
        protected void onPostExecute(Object campuses) {

            onCampusesLoaded((Map<String, TreeSet<VCardEntry>>)campuses);
        }

        protected void onCampusesLoaded(Map<String, TreeSet<VCardEntry>> result) {

            // When the screen is finishing, nothing is updated, not even the loading dialog, but
            // the screenEntryList removal below still runs.
            if (!screen.isFinishing()) {

                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                }

                if (result != null) {

                    // Repeats onCreate's campus choice for mode 2. Unlike onCreate, it also loads
                    // markers as soon as a campus is known.
                    if(mapType == 2) {

                        if (null == selectedCampus) {
                            restoreSelectedCampus();
                        }

                        showBanner(bannerTitle);

                        if (!campuses.isEmpty()) {

                            // The picker appears only when there are several campuses and none is
                            // selected; a single campus is chosen automatically in the else
                            // branch.
                            if (null == selectedCampus && campuses.size() > 1) {

                                showBanner(bannerTitle);

                                String[] allCourseNames = new String[campuses.size()];

                                for (int i = 0; i < campuses.size(); i++) {
                                    allCourseNames[i] = campuses.get(i).getFormattedName();
                                }

                                campusPickerDialog = DialogFactory.createListDialog(MapsScreen.this, allCourseNames, campusSelectListener, getString(R.string.please_select_campus_string));
                                campusPickerDialog.show();

                            } else {

                                if(campuses.size() == 1) {
                                    selectedCampus = campuses.get(0);
                                }

                                if (null != selectedCampus) {
                                    showBanner(selectedCampus.getName());
                                    loadMarkersForMode(MapsScreen.this, MapsScreen.this, MapsScreen.this.mapType);
                                }

                            }
                        }

                    }
                    else
                    {
                        // Non-map-2 modes need searchResults for loadMarkersForMode, so it is
                        // created here as well as in onCreate if it is still null.
                        if(searchResults == null){
                            searchResults = new TreeSet<VCardEntry>(new SortUtils
                                    .KeyComparator());
                        }
                    }


                }
            }


            // onCreate registers the screen in screenEntryList when campuses was empty. The entry
            // is removed once a load finishes, whether it succeeded or failed.
            if (screenEntryList != null && screenEntryList.size() > 0) {
                screenEntryList.remove(MapsScreen.this);
            }
        }
    };

    /**
     * Task flow: onPreExecute clears the map and markerOptionsToBuilding on the main thread. The
     * base task is handed markerOptionsToBuilding, and its result is cast to a
     * LatLngBounds.Builder. pinIcon then adds one marker per stored option.
     */
    private static class ZoomToMarkersTask extends MarkerBuildTask {

        protected MapsScreen screen;

        public ZoomToMarkersTask(MapsScreen screen) {
            // The base task is given the screen's option map, so the task and the screen share
            // that map.
            super(screen.markerOptionsToBuilding);
            this.screen = screen;
        }

        /**
         * Rebuilds markerToBuilding from scratch so info-window taps resolve only to the markers
         * now on the map.
         */
        public void pinIcon(final LatLngBounds.Builder bounds) {
            screen.markerToBuilding.clear();

            for (MarkerOptions opts : screen.markerOptionsToBuilding.keySet()) {
                com.google.android.gms.maps.model.Marker marker = screen.googleMap.addMarker(opts);
                screen.markerToBuilding.put(marker, screen.markerOptionsToBuilding.get(opts));
            }

            try {
                // build() throws IllegalStateException when no point was included. The catch below
                // then leaves the camera where onMapReady put it.
                final LatLngBounds latLngBounds = bounds.build();


                // The camera move waits for the map to finish loading, because newLatLngBounds
                // with padding needs the map view to have a size.
                screen.googleMap.setOnMapLoadedCallback(new com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback() {

                    @Override
                    public void onMapLoaded() {

                        com.google.android.gms.maps.CameraUpdate cameraUpdate;
                        com.google.android.gms.maps.GoogleMap map;
                        // With two or more markers the camera fits all of them with 50 px padding.
                        // With one marker the bounds have no extent, so the camera centres on that
                        // single point at zoom 17 instead.
                        if(screen.markerToBuilding.size() > 1) {
                            cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(latLngBounds, 50/* padding */);
                            map = screen.googleMap;
                        } else {
                            cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(latLngBounds.getCenter(), 17.0f);
                            map = screen.googleMap;
                        }
                        map.moveCamera(cameraUpdate);
                    }
                });



            } catch (Exception e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
        }

        @Override
        protected void onPreExecute() {

            // The map can still be null if the task starts before onMapReady.
            if(screen.hasGoogleMap()) {
                screen.googleMap.clear();
            }

            screen.markerOptionsToBuilding.clear();
        }

        @Override
        public void onPostExecute(Object obj) {

            pinIcon((LatLngBounds.Builder)obj);
        }

    }

    /**
     * Only mode 2 has an overflow menu. "Choose campus" appears only with more than one campus,
     * and the building list only once a campus is selected; the three map-type items are always
     * present. onClick matches the chosen item by its label text.
     */
    private void showOverflowMenu(View view) {

        if (mapType == 2) {
            headerBar = PopupMenu.create(this);
            List<String> list = new ArrayList<String>();
            if (campuses.size() > 1) {
                list.add(getString(R.string.choose_campus));
            }
            if (null != selectedCampus) {
                list.add(getString(R.string.building_list));
            }

            list.add(getString(R.string.map_overflow_menu_item_string));
            list.add(getString(R.string.satellite_overflow_menu_item_string));
            list.add(getString(R.string.hybrid_overflow_menu_item_string));

            String[] items = list.toArray(new String[0]);
            headerBar.setItems(items);
            headerBar.showWithOffset(view);
        }
    }

    /**
     * The side-bar header is used only when isConnected() is true and the intent carries
     * routeViaSideBar=true. Otherwise the header gets a back button labelled with the home string.
     */
    private void showBanner(String title) {
        if (isConnected() && getIntent().getBooleanExtra(ROUTE_VIA_SIDE_BAR, false)) {
            setupHeader(title, this);
        } else {
            setupHeaderWithBack(title, getString(R.string.home), this);
        }
        setHeaderButtonsVisible(true, false, true, true);
    }

    /**
     * Shows matches in a panel on the right taking half the screen width; for example, 1080 px
     * across gives a 540 px panel. The panel is pinned between the search bar and the footer.
     */
    private void showSearchResults(List<VCardEntry> results) {

        DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
        final int WIDTH = metrics.widthPixels;

        AdapterView.OnItemClickListener listener = new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // The tapped entry becomes the shared selectedBuilding before BuildingDetailScreen
                // starts.
                selectedBuilding = (VCardEntry) parent.getItemAtPosition(position);
                startActivity(new Intent(MapsScreen.this, BuildingDetailScreen.class));
                Analytics.getInstance().logEvent(Analytics.BUILDING_DETAIL_SCREEN);

            }

        };

        ListAdapter adapter = new ArrayAdapter<VCardEntry>(this, R.layout.widget_list_item_6, R.id.list_text_id, results) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                VCardEntry entry = getItem(position);

                String line1Text = entry.getName();

                View listItem;
                // Reuses the recycled row when the list offers one and inflates a new row only
                // when it does not.
                if (convertView == null) {
                    listItem = getLayoutInflater().inflate(R.layout.widget_list_item_6, null);
                } else {
                    listItem = convertView;
                }

                TextView line1 = (TextView) (listItem.findViewById(R.id.list_text_id));
                line1.setText(line1Text);

                return listItem;
            }
        };

        LinearLayout container = (LinearLayout) findViewById(R.id.maps_search_results_id);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(WIDTH / 2, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams.addRule(RelativeLayout.BELOW, R.id.maps_search_bar_id);
        layoutParams.addRule(RelativeLayout.ABOVE, R.id.maps_footer_id);
        container.setLayoutParams(layoutParams);

        ListView list = (ListView) findViewById(R.id.maps_search_list_id);
        list.setAdapter(adapter);
        list.setOnItemClickListener(listener);

        container.setVisibility(View.VISIBLE);
    }

    private void searchBuildings(String query) {

        // A blank query does nothing, leaving any earlier result panel as it was.
        if (!CommonUtils.isBlank(query)) {

            // Case-insensitive "contains" match on the literal query text
            String pattern = "(?i).*" + Pattern.quote(query) + ".*";

            // Searches the shared result set when it exists, otherwise the selected campus's
            // buildings. With no campus, or a campus whose buildings are not loaded yet, the set is
            // empty, so an empty result panel is still shown.
            Set<VCardEntry> coursesToSearch = searchResults;

            if(null == coursesToSearch)
            {
                if (null == selectedCampus) {
                    coursesToSearch = new TreeSet<VCardEntry>();
                }
                else
                {
                    // The campus's X-D-LOC value is the key into buildingsByLocation.
                    String location = selectedCampus.getString("X-D-LOC");
                    coursesToSearch = buildingsByLocation.get(location);
                    if (null == coursesToSearch) {
                        coursesToSearch = new TreeSet<VCardEntry>();
                    }
                }
            }

            List<VCardEntry> results = new ArrayList<VCardEntry>();
            for (VCardEntry entry : coursesToSearch) {
                // matches() must cover the whole name, so the leading and trailing .* make it a
                // substring test. For example, the query "hall" matches "Main Hall" but not "Hal".
                if (entry.getName().matches(pattern)) {
                    results.add(entry);
                }
            }

            showSearchResults(results);

        }
    }

    /**
     * Leaves selectedCampus untouched when nothing was stored. Otherwise it rebuilds the campus
     * from the table saved under the same key by the campus picker.
     */
    private void restoreSelectedCampus() {

        Object objValue = PropertyStore.getInstance().getProperty("com.dub.app.map_campus_selected");

        if (null != objValue) {

            selectedCampus = new VCardEntry(PropertyStore.getInstance().getTable
                    ("com.dub.app.map_campus_selected"));
        }
    }

    private boolean isLoadTaskRunning() {

        // The task counts as running only while the weak reference still holds it and its status
        // is not FINISHED. A task that has been garbage-collected counts as not running.
        return loadTask != null && loadTask.get() != null && !loadTask.get().getStatus().equals(AsyncTask.Status.FINISHED);
    }

    /**
     * Hiding the bar clears the typed text, closes the keyboard and restores the header buttons.
     * Showing it passes false for the third header flag, focuses the field, forces the keyboard up
     * and hides results left from an earlier search.
     */
    private void toggleSearchBar() {

        View searchBar = findViewById(R.id.maps_search_bar_id);
        EditText searchText = (EditText) findViewById(R.id.maps_search_text_id);

        if (searchBar.getVisibility() == View.VISIBLE) {

            searchBar.setVisibility(View.GONE);
            searchText.getText().clear();
            hideKeyboard();
            setHeaderButtonsVisible(true, false, true, true);

        } else {

            searchBar.setVisibility(View.VISIBLE);
            setHeaderButtonsVisible(true, false, false, true);
            searchText.requestFocus();

            InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            inputManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

            hideSearchResults();
        }
    }

    private void hideSearchResults() {

        LinearLayout results = (LinearLayout) findViewById(R.id.maps_search_results_id);

        results.setVisibility(View.GONE);
    }

    /**
     * Set only for mode-2 builds, so a second mode-2 request is skipped while the first is still
     * building markers.
     */
    private WeakReference<ZoomToMarkersTask> loadTask;
    /**
     * Static and sorted by SortUtils.KeyComparator. In modes 1, 3 and 4 it holds just
     * selectedBuilding. Because it is static, a set created by a screen in one mode remains
     * non-null for later screens, and searchBuildings searches it whenever it is non-null.
     */
    private static TreeSet<VCardEntry> searchResults;
    /**
     * Filled through ZoomToMarkersTask and read by pinIcon to create the markers.
     */
    private Map<MarkerOptions, VCardEntry> markerOptionsToBuilding = new HashMap<MarkerOptions, VCardEntry>();
    /**
     * Maps each marker on the map back to its entry so onInfoWindowClick can find what was tapped.
     */
    private Map<com.google.android.gms.maps.model.Marker, VCardEntry> markerToBuilding = new HashMap<com.google.android.gms.maps.model.Marker, VCardEntry>();

    /**
     * Intent extra key read by showBanner.
     */
    private static final String ROUTE_VIA_SIDE_BAR = "routeViaSideBar";

    private boolean hasGoogleMap() {
        return googleMap != null;
    }

    @Override
    public void refresh() {
        // Skips the reload when the activity is destroyed or finishing.
        if (!isDestroyed()) {
            if (isFinishing()) {
                return;
            }

            synchronized (dialogLock) {
                // A visible loading dialog means a campus load is already in progress, so a second
                // call returns without starting a parallel load.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    return;
                }

                try {
                    loadingDialog = DialogFactory.createProgressDialog(MapsScreen.this, getString(R.string.please_wait), getString(R.string.loading));
                    // Not cancelable, so the user waits until CampusLoadTask dismisses it.
                    loadingDialog.setCancelable(false);
                    loadingDialog.show();

                    new CampusLoadTask(MapsScreen.this).execute();
                } catch (RuntimeException e) {
                    com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                } catch (Exception e) {
                    com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                }
            }
        }
    }

    /**
     * Modes 1, 3 and 4 show only selectedBuilding; mode 2 shows every building of the selected
     * campus. The single-entry modes need searchResults to be non-null, which onCreate ensures for
     * every mode except 2.
     */
    public void loadMarkersForMode(Context ctx, View.OnClickListener listener, int mode) {
        ZoomToMarkersTask task;

        switch (mode) {
            case 1:
                // A missing building or a blank name both give an empty header title.
                String name = selectedBuilding == null ? "" : selectedBuilding.getName();
                if (CommonUtils.isBlank(name)) {
                    name = "";
                }

                // Uses the intent's back label when one was given, otherwise the default back
                // string.
                setupHeaderWithBack(name, backLabel == null ? getString(R.string.back) : backLabel, this);

                // Replaces whatever the shared set held, so exactly one entry is pinned.
                searchResults.clear();
                searchResults.add(selectedBuilding);

                task = new ZoomToMarkersTask(MapsScreen.this);
                task.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, searchResults);
                break;
            case 3:
            case 4:
                // Modes 3 and 4 read selectedBuilding directly, so it must be set before these
                // modes run.
                String title = selectedBuilding.getName();

                setupHeaderWithBack(title, getString(R.string.back), this);

                searchResults.clear();
                searchResults.add(selectedBuilding);

                task = new ZoomToMarkersTask(MapsScreen.this);
                task.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, searchResults);
                break;
            case 2:
                String location = null;
                if (null == selectedCampus) {
                    location = null;
                }
                else
                {
                    location = selectedCampus.getString("X-D-LOC");
                }

                // Nothing is drawn without a campus location, or while an earlier mode-2 build is
                // still running.
                if (CommonUtils.isBlank(location) || isLoadTaskRunning()) {
                    break;
                }

                Set<VCardEntry> coursesToZoom = buildingsByLocation.get(location);

                task = new ZoomToMarkersTask(MapsScreen.this);
                // Only mode-2 tasks are tracked, so the running check applies only to this branch.
                loadTask = new WeakReference<ZoomToMarkersTask>(task);
                task.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, coursesToZoom);
                break;
        }
    }

    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
        // A map delivered after the screen started finishing is ignored and never stored.
        if (!isFinishing()) {
            this.googleMap = googleMap;

            // Mode 4 shows markers without info windows and registers no info-window click
            // listener.
            boolean isEnableInfoWindow = mapType != 4;
            this.googleMap.setInfoWindowAdapter(new MapInfoWindowAdapter(getLayoutInflater(), isEnableInfoWindow));
            this.googleMap.setOnMarkerClickListener((com.google.android.gms.maps.GoogleMap.OnMarkerClickListener) this);
            if(isEnableInfoWindow) {
                this.googleMap.setOnInfoWindowClickListener((com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener) this);
            }

            this.googleMap.setOnMarkerDragListener((com.google.android.gms.maps.GoogleMap.OnMarkerDragListener) this);
            googleMap.setContentDescription(getString(R.string.map));

            // Starts from a fixed wide view at zoom 4 until pinIcon moves the camera to the
            // markers.
            com.google.android.gms.maps.CameraUpdate cameraUpdate = com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(38.887563, -77.019929), (float) 4);
            this.googleMap.moveCamera(cameraUpdate);

            // Same load choice as after a campus pick: mode 2 fetches buildings when a campus is
            // selected, other modes draw at once.
            if(mapType == 2) {
                if (!campuses.isEmpty() && null != selectedCampus) {
                    new BuildingsLoadTask(this).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void)null);
                }
            }
            else
                loadMarkersForMode(this, this, mapType);
        }
    }

    @Override
    public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker) {

        try {
            // Taps on markers not in markerToBuilding are ignored.
            VCardEntry entry = markerToBuilding.get(marker);
            if (entry != null) {
                Analytics analytics;
                String sName;

                switch (mapType) {
                    case 2:
                    case 3:
                       // The shared selection is set before the detail screen is started.
                       selectedBuilding = entry;
                        analytics = Analytics.getInstance();
                        sName = Analytics.BUILDING_DETAIL_SCREEN;
                        (new StartActivityTask(MapsScreen.this, new Intent(MapsScreen.this, BuildingDetailScreen.class))).executeOnExecutor(ProgressTask
                                .THREAD_POOL_EXECUTOR, (Void) null);
                        analytics.logEvent(sName);

                        break;
                    case 1:
                        // In mode 1 the entry is treated as an important number and shown on the
                        // contact detail screen with a back label and title.
                        selectedImportantNumber = entry;
                        analytics = Analytics.getInstance();
                        sName = Analytics.CONTACT_DETAIL_SCREEN;
                        Intent intent = new Intent(MapsScreen.this, ImportantNoDetailScreen.class);
                        intent.putExtra("com.dub.app.banner_button_label", getString(R.string.back));
                        intent.putExtra("com.dub.app.banner_title", getString(R.string.contact_detail));

                        MapActivity.StartActivityTask openTask = new MapActivity.StartActivityTask(this, intent);
                        openTask.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
                        analytics.logEvent(sName);

                        break;
                    case 4:
                        selectedBuilding = entry;
                        analytics = Analytics.getInstance();
                        sName = Analytics.BUILDING_DETAIL_SCREEN;

                        Intent detail_intent = new Intent(MapsScreen.this, BuildingDetailScreen.class);
                        // Same as modes 2 and 3 plus the skip-all flag on the detail intent.
                        detail_intent.putExtra("com.dub.app.selector_skip_all_option", true);

                        (new StartActivityTask(MapsScreen.this, detail_intent)).executeOnExecutor(ProgressTask
                                .THREAD_POOL_EXECUTOR, (Void) null);
                        analytics.logEvent(sName);

                        break;
                }
            }
        } catch (Exception e) {
            // Any failure while opening the detail is printed and the tap is dropped.
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker) {
        // Returning false keeps the map's default behaviour of centring on the marker and opening
        // its info window.
        return false;
    }

    @Override
    public void onAttachedToWindow () {
        // Resumes the fragment here if it has not been resumed yet.
        if(null != mapFragment && !mapFragment.isResumed())
            mapFragment.onResume();

        super.onAttachedToWindow();
    }

    @Override
    public void onClick(View v) {

        // Dispatches on the id of the tapped view; unknown ids do nothing.
        switch (v.getId()) {

            case R.id.action_header_navigation_id:
            case R.id.header_button_left_id:
                this.finish();
                break;

            case R.id.header_search_view_id:

                // Building search opens only when a campus with a location is selected. Otherwise
                // the campus picker appears when there is no campus and several to choose from; in
                // any other case nothing happens.
                if(null != selectedCampus && !CommonUtils.isBlank(selectedCampus.getString("X-D-LOC")))
                {
                    Intent intent = new Intent(this, BuildingsSearchScreen.class);

                    startActivity(intent);
                }
                else
                {

                    if(null == selectedCampus && PushNotificationStateStore.campuses.size
                            () > 1) {
                        String[] allCourseNames = new String[PushNotificationStateStore
                                .campuses.size()];

                        for (int i = 0; i < PushNotificationStateStore.campuses.size(); i++) {
                            allCourseNames[i] = PushNotificationStateStore.campuses.get(i).getFormattedName();
                        }

                        campusPickerDialog = DialogFactory.createListDialog(this, allCourseNames, campusSelectListener, getString(R.string.please_select_campus_string));

                        campusPickerDialog.show();

                    }
                }

                break;

            case R.id.maps_search_button_id:
                toggleSearchBar();
                break;

            case R.id.header_maps_gps_button_id:
            case R.id.maps_gps_button_id:
                if (null != googleMap) {
                    // Without location permission the request is made with code 204, and the
                    // toggle resumes in onRequestPermissionsResult.
                    if (Util.hasLocationPermission(MapsScreen.this)) {

                        // Turning the location layer off also clears the option map and restarts
                        // the fragment with getMapAsync, so onMapReady runs again and reloads the
                        // markers.
                        if (googleMap.isMyLocationEnabled()) {
                            googleMap.setMyLocationEnabled(false);
                            // The content description names the action the button will perform
                            // next, so it flips with each toggle.
                            MapsScreen.this.findViewById(R.id.header_maps_gps_button_id).setContentDescription(getString(R.string.map_screen_gps_enable_button_string));
                            markerOptionsToBuilding.clear();
                            mapFragment = (SupportMapFragment) getSupportFragmentManager()
                                    .findFragmentById(R.id.maps_map_id);
                            try {
                                mapFragment.onCreate(savedInstanceState);
                                mapFragment.getMapAsync(this);
                            } catch (Throwable e) {
                                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                            }
                        } else {
                            googleMap.setMyLocationEnabled(true);
                            MapsScreen.this.findViewById(R.id.header_maps_gps_button_id).setContentDescription(getString(R.string.map_screen_gps_disable_button_string));
                        }
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 204);
                    }
                }
                break;

            case R.id.maps_map_button_id:
                if (null != googleMap) {
                    // 1 is the normal map type and 2 is satellite.
                    googleMap.setMapType(1);
                }
                break;

            case R.id.header_overflow_view_id:
                this.showOverflowMenu(v);
                break;

            case R.id.maps_satellite_button_id:
                if (null != googleMap) {
                    googleMap.setMapType(2);
                }
                break;

            case R.id.popup_list_item_id:

                if (headerBar.isShowing()) {
                    headerBar.dismiss();
                }

                // Menu items carry their label as the view tag, and it is compared with the same
                // strings showOverflowMenu used.
                String label = (String) v.getTag();

                if (getString(R.string.choose_campus).equals(label)) {

                    String[] allCourseNames;

                    allCourseNames = new String[campuses.size()];

                    for (int i = 0; i < campuses.size(); i++) {
                        allCourseNames[i] = campuses.get(i).getFormattedName();
                    }

                    if (null != selectedCampus) {

                        selectedCampus.getFormattedName();
                    }

                    campusPickerDialog = DialogFactory.createListDialog(MapsScreen.this, allCourseNames, campusSelectListener, getString(R.string.please_select_campus_string));

                    campusPickerDialog.show();

                } else if (getString(R.string.building_list).equals(label)) {
                    Intent intent = new Intent(this, BuildingScreenNew.class);
                    startActivity(intent);
                } else if (getString(R.string.map_overflow_menu_item_string)
                        .equalsIgnoreCase(label)) {
                    if (null != googleMap) {
                        googleMap.setMapType(1);
                    }
                } else if (getString(R.string.satellite_overflow_menu_item_string)
                        .equalsIgnoreCase(label)) {
                    if (null != googleMap) {
                        googleMap.setMapType(2);
                    }
                } else if (getString(R.string.hybrid_overflow_menu_item_string)
                        .equalsIgnoreCase(label)) {
                    if (null != googleMap) {
                        // 4 is the hybrid map type.
                        googleMap.setMapType(4);
                    }
                }

                break;

            case R.id.dialog_list_item_id:

                // Closes the campus picker when one of its list items is tapped.
                if (campusPickerDialog.isShowing()) {
                    campusPickerDialog.dismiss();
                }
                break;
        }
    }

    /**
     * Order matters. Extras are read before the mode branch that depends on mapType, and the map
     * fragment is started last, so onMapReady finds the header, searchResults and selected campus
     * already in place.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.screen_maps);

        findViewById(R.id.maps_footer_id).setVisibility(View.GONE);

        findViewById(R.id.maps_gps_button_id).setOnClickListener(this);
        findViewById(R.id.maps_map_button_id).setOnClickListener(this);
        findViewById(R.id.maps_satellite_button_id).setOnClickListener(this);
        MapsScreen.this.findViewById(R.id.header_maps_gps_button_id).setContentDescription(getString(R.string.map_screen_gps_enable_button_string));

        // Falls back to the generic maps title when the intent carries none.
        bannerTitle = getIntent().getStringExtra("com.dub.app.banner_title");

        if(bannerTitle == null)
            bannerTitle = getString(R.string.maps);

        backLabel = getIntent().getStringExtra("com.dub.app.banner_button_label");
        mapType = getIntent().getIntExtra("com.dub.app.map_type", 2);

        hideKeyboard();

        if(mapType == 2) {

            // A campus saved by an earlier pick is restored before deciding whether to ask for
            // one.
            if (null == selectedCampus) {
                restoreSelectedCampus();
            }

            showBanner(bannerTitle);

            if (!campuses.isEmpty()) {

                if (null == selectedCampus && campuses.size() > 1) {

                    showBanner(bannerTitle);

                    String[] allCourseNames = new String[campuses.size()];

                    for (int i = 0; i < campuses.size(); i++) {
                        allCourseNames[i] = campuses.get(i).getFormattedName();
                    }

                    campusPickerDialog = DialogFactory.createListDialog(MapsScreen.this, allCourseNames, campusSelectListener, getString(R.string.please_select_campus_string));
                    campusPickerDialog.show();

                } else {

                    if(campuses.size() == 1) {
                        selectedCampus = campuses.get(0);
                    }

                    if (null != selectedCampus) {
                        showBanner(selectedCampus.getName());
                    }

                }
            }
            else
            {
                // With no campuses loaded yet, the screen registers itself in screenEntryList;
                // CampusLoadTask removes it after a load finishes.
                screenEntryList.add(this);
            }
        }
        else
        {
            // Non-map-2 modes need the shared set before loadMarkersForMode adds selectedBuilding
            // to it.
            if(searchResults == null){
                searchResults = new TreeSet<VCardEntry>(new SortUtils
                        .KeyComparator());
            }
        }

        EditText searchText = (EditText) findViewById(R.id.maps_search_text_id);
        searchText.setOnEditorActionListener(this);

        // The search button shows the cancel icon with a colour filter applied.
        LightingColorFilter lightingColorFilter = new LightingColorFilter(android.R.color.black, 0);
        ImageView searchButton = (ImageView) findViewById(R.id.maps_search_button_id);
        Drawable imageDrawable = getResources().getDrawable(R.drawable.icon_action_cancel);
        imageDrawable.setColorFilter(lightingColorFilter);
        searchButton.setImageDrawable(imageDrawable);
        searchButton.setOnClickListener(this);

        // Starts with no stale options before the map is requested.
        markerOptionsToBuilding.clear();
        mapFragment =
                (SupportMapFragment)getSupportFragmentManager().findFragmentById(R.id.maps_map_id);

        // Stored for the fragment re-creation done when the location layer is switched off.
        this.savedInstanceState = savedInstanceState;

        if(null != mapFragment) {
            // Any failure in fragment setup is only printed. The map then never arrives and no
            // markers are drawn.
            try {
                mapFragment.onCreate(savedInstanceState);
                mapFragment.getMapAsync(this);
            } catch (Throwable e) {
                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
            }
        }
    }

    /**
     * Any dialog that reports its dismissal to this listener closes the whole screen.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        boolean handled = false;

        // Triggers on action id 3 (the IME search action), action id 100, or an Enter key event.
        if (actionId == 100 || actionId == 3
                || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {

            EditText searchText = (EditText) findViewById(R.id.maps_search_text_id);
            String query = searchText.getText().toString();

            // Runs even for a blank query, but searchBuildings ignores blank text.
            searchBuildings(query);

            // A non-blank query closes the search bar and hands the text to BuildingsScreen. Only
            // then is true returned; for blank text the event is left to default handling.
            if (!CommonUtils.isBlank(query)) {

                toggleSearchBar();

                Intent intent = new Intent(this, BuildingsScreen.class);
                intent.putExtra("com.dub.app.directory_search_text", query);
                startActivity(intent);

                handled = true;
            }
        }

        return handled;
    }

    @Override
    public void onLowMemory() {
        // Forwards the low-memory signal to the map fragment, which gets no lifecycle calls except
        // those relayed here.
        super.onLowMemory();
        if(null != mapFragment) {
            mapFragment.onLowMemory();
        }
    }


    @Override
    protected void onPause()
    {
        // Pauses the map fragment alongside the activity.
        super.onPause();
        if (null != mapFragment) {
            mapFragment.onPause();
        }
    }

    @Override
    public void  onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {

        Log.e("MapScreen","onRequestPermissionsResult : requestCode = " + requestCode);

        switch (requestCode) {

            // 204 is the request code used by the GPS button in onClick.
            case 204: {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // Same toggle as the GPS button in onClick, run once the permission is
                    // granted. It checks only the first result because just one permission was
                    // requested.
                    if (googleMap.isMyLocationEnabled()) {
                        googleMap.setMyLocationEnabled(false);
                        MapsScreen.this.findViewById(R.id.header_maps_gps_button_id).setContentDescription(getString(R.string.map_screen_gps_enable_button_string));
                        markerOptionsToBuilding.clear();
                        mapFragment = (SupportMapFragment) getSupportFragmentManager()
                                .findFragmentById(R.id.maps_map_id);
                        if (null != mapFragment) {
                            try {
                                mapFragment.onCreate(savedInstanceState);
                                mapFragment.getMapAsync(this);
                            } catch (Throwable e) {
                                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                            }
                        }
                    } else {
                        googleMap.setMyLocationEnabled(true);
                        MapsScreen.this.findViewById(R.id.header_maps_gps_button_id).setContentDescription(getString(R.string.map_screen_gps_disable_button_string));
                    }
                }
                break;
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // With accessibility on, focus on the back button and the fragment resume are delayed by
        // accessibilityFocusDelay seconds, on the main thread. Without accessibility both happen at
        // once.
        if(talkbackEnabled) {
            // Picks the side-bar back button when isConnected() is true, otherwise the view with
            // id headerIconId. It sends it a focus event, then resumes the fragment and hides any
            // old results.
            final Runnable beeper = new Runnable() {
                public void run() {
                    ImageView imageView;
                    if (isConnected()) {
                        imageView = ((ImageView) MapsScreen.this
                                .findViewById(R.id.sidebar_header_button_left_id));
                    } else {
                        imageView = ((ImageView) MapsScreen.this
                                .findViewById(headerIconId));
                    }

                    imageView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    imageView.setFocusable(true);

                    if (null != mapFragment) {
                        mapFragment.onResume();
                    }

                    hideSearchResults();
                }
            };
            // The delay is navigationMode seconds converted to milliseconds; for example, a value
            // of 2 gives 2000 ms.
            getWindow().getDecorView().postDelayed(beeper, TimeUnit.SECONDS.toMillis(navigationMode));
        }
        else
        {
            if (null != mapFragment) {
                mapFragment.onResume();
            }

            // Hides search results left from before the screen was paused.
            hideSearchResults();
        }
    }
}
