/*
 * Shows a tablet screen with campus buildings as map markers and, beside the map, a sidebar of
 * building lists grouped by category that can be filtered by a typed query. onCreate reads the map
 * type from the launching intent and settles the selected campus from PushNotificationStateStore,
 * from a persisted property or from a campus-picker dialog. It then starts the map fragment, whose
 * onMapReady either runs BuildingDataTask (type 2) or plots the single selected building.
 * MarkerZoomTask turns a building set into markers, fills markerToBuilding and buildingToMarker,
 * and moves the camera once the map has loaded; list taps and info-window taps find buildings
 * through buildingToMarker. The campus choice, the selected building and the building data live in
 * static PushNotificationStateStore fields that this screen reads and writes, and refresh reloads
 * campus data through CampusLoadTask.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.VCard;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.Refreshable;
import com.renrilor.south.florida.mobile.campuslife.tasks.GenericTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.BuildingsFetchTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.BuildingsTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.MarkerBuildTask;
import com.renrilor.south.florida.mobile.campuslife.ui.MapActivity;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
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
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

/**
 * Tablet maps screen
 *
 */
public class TabletMapsScreen extends MapActivity implements DialogInterface.OnDismissListener, View.OnClickListener,
        TextView.OnEditorActionListener, Refreshable, GoogleMap.OnInfoWindowClickListener, OnMapReadyCallback {

    /**
     * Static, so every instance shares it and each onCreate overwrites it with the banner text
     * color. It tints the expander title drawables and text, and has to be reapplied each time a
     * title's background drawable is swapped.
     */
    private static int accentColor;

    // Map related member variables
    private SupportMapFragment mapFragment;
    /**
     * Stays null until onMapReady runs. isMapReady tests it, and the map-type, clear and reset
     * handlers do nothing while it is null.
     */
    private GoogleMap googleMap;
    private Bundle savedMapState;
    private boolean campusSelected = false;

    /**
     * MarkerZoomTask passes this map to its superclass and clears it in onPreExecute. pinIcon then
     * adds one marker for each MarkerOptions key found here, and takes the building to pair with
     * it from the value.
     */
    private Map<MarkerOptions, VCard.VCardEntry> markerToBuilding = new HashMap<MarkerOptions, VCard.VCardEntry>();
    /**
     * Keyed by the Marker that pinIcon added, with the building as the value, and rebuilt on every
     * pinIcon run. Info-window taps and sidebar list taps look buildings and markers up here, and
     * its size decides how the camera is framed.
     */
    private Map<Marker, VCard.VCardEntry> buildingToMarker = new HashMap<Marker, VCard.VCardEntry>();
    /**
     * Comes from the launching intent, with 2 as the default. Every branch that decides what to
     * draw or when to fetch compares against 2.
     */
    private int mapType;
    /**
     * Shown in the header while no campus is selected. onCreate falls back to R.string.maps when
     * the intent gives no title.
     */
    private String bannerTitle;
    private String bannerButtonLabel;

    /**
     * The campus picker currently open. campusDialogListener uses it to ignore callbacks from
     * other dialogs, and sets it back to null after a choice.
     */
    private Dialog campusDialog;

    /**
     * Buildings of the selected campus as found by the last populateBuildingLists call. It is null
     * when no campus is selected or the campus has a blank X-D-LOC value.
     */
    private TreeSet<VCard.VCardEntry> campusBuildings;

    /**
     * Holds one expander list per category, with the search-results list always added as the last
     * child.
     */
    private LinearLayout buildingsContainer;
    /**
     * Created and shown as non-cancelable by refresh, and dismissed by CampusLoadTask when the
     * load returns.
     */
    private Dialog progressDialog;
    private LayoutInflater layoutInflater;
    /**
     * Static, so it is shared across instances. Map types 1 and 3 clear it and refill it with the
     * one selected building, so it must already exist; onCreate and CampusLoadTask create it
     * lazily for those types.
     */
    private static TreeSet<VCard.VCardEntry> selectedBuildings;
    /**
     * A widget_list with its title hidden that lists every campus building across all categories.
     * refreshBuildingFilter shows it only while a query is active.
     */
    private View searchResultsView;
    /**
     * Set by onEditorAction, trimmed and lower-cased when not blank. A null or blank value means
     * no filtering.
     */
    private String searchQuery;
    private EditText searchText;


    /* Dialog handlers */
    private DialogInterface.OnClickListener campusDialogListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Only the dialog stored in campusDialog is acted on, so a click from another dialog
            // that shares this listener is ignored.
            if (dialog.equals(campusDialog)) {
                if (campusDialog.isShowing()) {
                    campusDialog.dismiss();
                }

                // The dialog items are built from campuses in index order, so which is a campuses
                // index; picking the second item selects campuses.get(1).
                PushNotificationStateStore.selectedCampus = PushNotificationStateStore.campuses.get(which);

                if (PushNotificationStateStore.selectedCampus != null) {
                    // Set the selected campus in the header
                    setupHeader(PushNotificationStateStore.selectedCampus.getName(), TabletMapsScreen.this);

                    // The three course collections are emptied whenever the user picks a campus
                    // here.
                    PushNotificationStateStore.sortedCourseSet.clear();
                    PushNotificationStateStore.courseLookup.clear();
                    PushNotificationStateStore.sortedCoursesByName.clear();

                    // Stored as JSON so restoreSelectedCampus can rebuild the choice on a later
                    // start.
                    PropertyStore.getInstance().setProperty("com.dub.app.map_campus_selected",
                            PushNotificationStateStore.selectedCampus.toJson());

                    // Type 2 fetches building data first, and BuildingDataTask draws the markers
                    // when the fetch finishes. Other types redraw the single selected building at
                    // once.
                    if (mapType == 2) {
                        if (!PushNotificationStateStore.campuses.isEmpty()
                                && PushNotificationStateStore.selectedCampus != null) {
                            new BuildingDataTask(TabletMapsScreen.this).execute();
                        }
                    } else {
                        showBuildingsForMapType(TabletMapsScreen.this, TabletMapsScreen.this, mapType);
                    }

                    // Runs right away with whatever buildingsByLocation holds at this moment; it
                    // does not wait for the fetch started above.
                    populateBuildingLists();
                }

                campusDialog = null;
            }
        }
    };


    /**
     * Started by refresh. As an inner class it reads progressDialog, mapType and the screen's
     * methods directly.
     */
    private class CampusLoadTask extends BuildingsTask {

        private TabletMapsScreen activity;

        /**
         * Initializes the underlying Android activity
         *
         * @param activity the activity
         */
        CampusLoadTask(TabletMapsScreen activity) {
            super(activity);
            this.activity = activity;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The task's result is expected to be a map from location key to building set, or null
            // when loading failed.
            Map<String, TreeSet<VCard.VCardEntry>> data = (Map<String, TreeSet<VCard.VCardEntry>>) result;
            onCampusDataLoaded(data);
        }

        /**
         * Called when the campus data has been loaded.
         */
        protected void onCampusDataLoaded(Map<String, TreeSet<VCard.VCardEntry>> buildings) {
            // When the activity is finishing, all UI work is skipped, but the screenEntryList
            // cleanup at the end still runs.
            if (!activity.isFinishing()) {
                // The progress dialog is dismissed before the null check, so a failed load still
                // closes it.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }

                // A null result leaves the map and the lists unchanged.
                if (buildings != null) {
                    if (mapType == 2) {

                        // Same decision as onCreate's type-2 branch: restore the saved campus,
                        // then ask, auto-select or draw.
                        if (PushNotificationStateStore.selectedCampus == null) {
                            restoreSelectedCampus();
                        }

                        if (!PushNotificationStateStore.campuses.isEmpty()) {
                            // For example, with three campuses and nothing saved the picker opens.
                            // With one campus it is selected automatically. With three campuses
                            // and a saved choice, the header and markers are shown directly.
                            if (PushNotificationStateStore.selectedCampus == null && PushNotificationStateStore.campuses.size() > 1) {
                                // Show the banner title in the header
                                setupHeader(bannerTitle, TabletMapsScreen.this);


                                String[] items = new String[PushNotificationStateStore.campuses.size()];
                                for (int i = 0; i < PushNotificationStateStore.campuses.size(); i++) {
                                    items[i] = PushNotificationStateStore.campuses.get(i).getFormattedName();
                                }

                                campusDialog = DialogFactory.createListDialog(TabletMapsScreen.this, items, campusDialogListener, getString(R.string.please_select_campus_string));
                                campusDialog.show();
                            } else {
                                if (PushNotificationStateStore.campuses.size() == 1) {
                                    PushNotificationStateStore.selectedCampus = PushNotificationStateStore.campuses.get(0);
                                }

                                if (PushNotificationStateStore.selectedCampus != null) {
                                    // Show the selected campus in the header
                                    setupHeader(PushNotificationStateStore.selectedCampus.getName(), TabletMapsScreen.this);
                                    showBuildingsForMapType(TabletMapsScreen.this, TabletMapsScreen.this, mapType);
                                }

                                // Runs even when no campus ends up selected, in which case the
                                // sidebar shows the buildings_empty message.
                                populateBuildingLists();
                            }
                        } else {
                            PushNotificationStateStore.screenEntryList.add(TabletMapsScreen.this);

                            // Show the banner title in the header
                            setupHeader(bannerTitle, TabletMapsScreen.this);
                        }
                    } else {
                        // populate a collection of selected buildings for show campus and show building
                        if (selectedBuildings == null) {
                            // Ordered by SortUtils.KeyComparator, so entries the comparator treats
                            // as equal collapse into one.
                            selectedBuildings = new TreeSet<VCard.VCardEntry>(
                                    new SortUtils.KeyComparator());
                        }
                    }
                }
            }

            // The screen is taken out of screenEntryList after every load, whether or not it
            // succeeded.
            if (PushNotificationStateStore.screenEntryList != null && PushNotificationStateStore.screenEntryList.size() > 0) {
                PushNotificationStateStore.screenEntryList.remove(TabletMapsScreen.this);
            }
        }
    }


    /**
     * Builds the header popup from current state. "Choose campus" appears only with more than one
     * campus, "Building list" only when a campus is selected, and the three map-type items always.
     * A tap comes back through onClick's popup_list_item_id case.
     */
    private void showOverflowMenu(View v) {
        headerBar = PopupMenu.create(this);
        List<String> menus = new ArrayList<String>();

        if (PushNotificationStateStore.campuses.size() > 1) {
            menus.add(getString(R.string.choose_campus));
        }

        if (PushNotificationStateStore.selectedCampus != null) {
            menus.add(getString(R.string.building_list));
        }

        menus.add(getString(R.string.map_overflow_menu_item_string));
        menus.add(getString(R.string.satellite_overflow_menu_item_string));
        menus.add(getString(R.string.hybrid_overflow_menu_item_string));

        // onClick identifies the chosen item by its text, so these labels and the strings compared
        // there must come from the same resources.
        String[] items = menus.toArray(new String[0]);
        headerBar.setItems(items);
        headerBar.showWithOffset(v);
    }

    /**
     * Groups the buildings together by location (category)
     *
     * @param buildings The list of buildings to group
     * @return a map of buildings grouped by location
     */
    private Map<String, TreeSet<VCard.VCardEntry>> groupBuildingsByLocation(TreeSet<VCard.VCardEntry> buildings) {
        // A TreeMap, so the sidebar categories come out in String natural order.
        Map<String, TreeSet<VCard.VCardEntry>> results = new TreeMap<String, TreeSet<VCard.VCardEntry>>();

        try {
            String[] defaultLocations = new String[]{getString(R.string.other)};
            TreeSet<VCard.VCardEntry> entries;

            // Categories are split on commas with no trimming. "Dining,Housing" puts the building
            // in both lists, while "Dining, Housing" creates a separate " Housing" key with a
            // leading space. A blank value files the building under R.string.other.
            for (VCard.VCardEntry building : buildings) {
                String[] locations;
                if (CommonUtils.isBlank(building.getCategories())) {
                    locations = defaultLocations;
                } else {
                    locations = building.getCategories().split(",");
                }

                for (String loc : locations) {
                    entries = results.get(loc);
                    if (entries == null) {
                        entries = new TreeSet<VCard.VCardEntry>(new SortUtils.KeyComparator());
                        results.put(loc, entries);
                    }
                    entries.add(building);
                }
            }
        } catch (Exception e) {
            // Any exception is printed, and the entries grouped so far are still returned.
            ThrowableExtension.printStackTrace(e);
        }

        return results;
    }

    /**
     * Reads back the JSON stored by campusDialogListener. When nothing is stored, the current
     * selection is left as it is.
     */
    private void restoreSelectedCampus() {
        PropertyStore ps = PropertyStore.getInstance();

        if (ps.getProperty("com.dub.app.map_campus_selected") != null) {
            PushNotificationStateStore.selectedCampus = new VCard.VCardEntry(ps.getTable(
                    "com.dub.app.map_campus_selected"));
        }
    }

    /**
     * Populate a list of buildings on the left sidebar
     */
    private void populateBuildingLists() {
        buildingsContainer = (LinearLayout) findViewById(R.id.buildings_container_id);
        // The lists of an earlier campus, or of an earlier load, are replaced, not added to.
        buildingsContainer.removeAllViews();
        // All lists and the search view below are built from this inflater.
        layoutInflater = getLayoutInflater();

        // Reset first, so a missing campus or a blank X-D-LOC value leaves null and shows the
        // empty message.
        campusBuildings = null;

        // The campus's X-D-LOC value is the key into buildingsByLocation. A blank value or a
        // missing campus leaves the list empty, and the empty message is shown.
        if (PushNotificationStateStore.selectedCampus != null && !CommonUtils.isBlank(PushNotificationStateStore.selectedCampus.getString("X-D-LOC"))) {
            campusBuildings = PushNotificationStateStore.buildingsByLocation.get(PushNotificationStateStore.selectedCampus.getString("X-D-LOC"));
        }

        findViewById(R.id.buildings_empty).setVisibility(
                (campusBuildings == null || campusBuildings.isEmpty()) ? View.VISIBLE : View.GONE);

        if (campusBuildings != null) {
            // group buildings by the location designation (some things will be in multiple lists)
            Map<String, TreeSet<VCard.VCardEntry>> groupedBuildings = this.groupBuildingsByLocation(campusBuildings);

            if (groupedBuildings != null) {
                String locationName;
                VCard.VCardEntry[] buildings;
                View listItem;
                TextView title;
                ListView listView;
                Set<String> categories = groupedBuildings.keySet();

                // make a list for each grouping
                for (String category : categories) {
                    locationName = category;

                    // Each category gets a widget_list layout made of an expander title and a
                    // ListView.
                    listItem = layoutInflater.inflate(R.layout.widget_list, null);

                    View v = listItem.findViewById(R.id.list_expander_title_id);
                    title = (TextView) v.findViewById(R.id.list_expander_title_text_id);
                    // Titles start with the closed drawable. The R.id.list_expander_title_text_id
                    // case in onClick swaps the drawable and toggles the list.
                    title.setBackgroundResource(R.drawable.expander_closed);
                    title.getBackground().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
                    title.setTextColor(accentColor);

                    title.setText(locationName);
                    title.setOnClickListener(this);
                    // Stored under list_parent_container_id so a title click can find the ListView
                    // that belongs to this title.
                    title.setTag(R.id.list_parent_container_id, listItem);
                    v.setTag(locationName);
                    buildings = groupedBuildings.get(locationName).toArray(new VCard.VCardEntry[0]);

                    listView = (ListView) listItem.findViewById(android.R.id.list);
                    listView.setFooterDividersEnabled(true);
                    listView.setPadding(0, 0, 0, 2);

                    // The adapter's notifyDataSetChanged is what fills visibleBuildings. Without
                    // this call the list reports zero rows.
                    listView.setAdapter(new BuildingListAdapter(buildings));
                    ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();

                    // add the list to dynamic listing
                    buildingsContainer.addView(listItem);
                }

                // add search list container
                searchResultsView = layoutInflater.inflate(R.layout.widget_list, null);
                searchResultsView.findViewById(R.id.list_expander_title_id).setVisibility(View.GONE);
                // A building filed under several categories is added once per category. A building
                // in "Dining" and "Housing" therefore shows twice in search results.
                List<VCard.VCardEntry> allBuildings = new ArrayList<VCard.VCardEntry>();
                for (String category : categories) {
                    allBuildings.addAll(Arrays.asList(groupedBuildings.get(category).toArray(new VCard.VCardEntry[0])));
                }

                ListView searchList = (ListView) searchResultsView.findViewById(android.R.id.list);
                searchList.setFooterDividersEnabled(true);
                searchList.setPadding(0, 0, 0, 2);

                // Filtered by the searchQuery in effect now. refreshBuildingFilter filters it
                // again whenever the query changes.
                searchList.setAdapter(new BuildingListAdapter(allBuildings.toArray(new VCard.VCardEntry[allBuildings.size()])));
                ((BaseAdapter) searchList.getAdapter()).notifyDataSetChanged();

                buildingsContainer.addView(searchResultsView);
            }
        }
    }

    private boolean isMapReady() {
        return googleMap != null;
    }


    /**
     * Static nested task that keeps a screen reference and shares screen.markerToBuilding with its
     * superclass.
     */
    private static class MarkerZoomTask extends MarkerBuildTask {

        protected TabletMapsScreen screen;

        /**
         * Constructs the task
         *
         * @param screen the tablet maps screen
         */
        public MarkerZoomTask(TabletMapsScreen screen) {
            super(screen.markerToBuilding);
            this.screen = screen;
        }

        @Override
        protected void onPreExecute() {
            // Wipes any existing markers and the shared options map before the background work, so
            // each run starts empty.
            if (screen.isMapReady()) {
                screen.googleMap.clear();
            }
            screen.markerToBuilding.clear();
        }

        /**
         * Adds one marker for each options entry and records Marker-to-building pairs. It then
         * registers a load callback that frames the camera, and it needs googleMap to be set.
         */
        public void pinIcon(final LatLngBounds.Builder latLngBuilder) {
            try {

                MarkerOptions tempMarkerOptions;
                Marker mark;

                // Cleared so markers from an earlier run do not remain as lookup keys.
                screen.buildingToMarker.clear();

                Set<MarkerOptions> markerSet = screen.markerToBuilding.keySet();
                Iterator it = markerSet.iterator();
                while (it.hasNext()) {

                    tempMarkerOptions = (MarkerOptions) it.next();

                    mark = screen.googleMap.addMarker(tempMarkerOptions);
                    screen.buildingToMarker.put(mark, screen.markerToBuilding.get(tempMarkerOptions));
                }


                screen.mapFragment.getView();

                // Constrain the map to the locations of all the markers
                final LatLngBounds bounds = latLngBuilder.build();
                // The camera moves only once the map has loaded, because newLatLngBounds with
                // padding needs the map view to have a size.
                screen.googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

                    @Override
                    public void onMapLoaded() {
                        // More than one marker fits all of them with 50 px padding. A single
                        // marker gives bounds that are one point, so the camera centers on it at
                        // zoom 17 instead.
                        if (screen.buildingToMarker.size() > 1) {
                            screen.googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, 50));
                        } else {
                            screen.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 17f));
                        }
                    }

                });


            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }

        }

        @Override
        public void onPostExecute(Object result) {
            // The superclass's background result is expected to be the LatLngBounds.Builder that
            // holds the marker positions.
            pinIcon((LatLngBounds.Builder) result);
        }

    }


    @Override
    public void refresh() {
        // The progress dialog cannot be cancelled and stays up until CampusLoadTask dismisses it.
        if (!isFinishing()) {
            progressDialog = DialogFactory.createProgressDialog(this, getString(R.string.please_wait), getString(R.string.loading));
            progressDialog.setCancelable(false);
            progressDialog.show();
            new CampusLoadTask(this).execute();
        }
    }

    /**
     * viewParent and listener are not used. Types 1 and 3 both show selectedBuilding alone, and
     * type 2 shows all buildings of the active campus.
     */
    public void showBuildingsForMapType(Context viewParent, View.OnClickListener listener, int mapType) {
        switch (mapType) {
            case 1:
                // default map type with single campus location
                selectedBuildings.clear();
                selectedBuildings.add(PushNotificationStateStore.selectedBuilding);
                new MarkerZoomTask(this).execute(selectedBuildings);
                break;

            case 2:
                if (PushNotificationStateStore.selectedCampus != null && !CommonUtils.isBlank(PushNotificationStateStore.selectedCampus.getString("X-D-LOC"))) {
                    // This local shadows the static selectedBuildings. The campus's set from
                    // buildingsByLocation is passed to the task directly, and a blank X-D-LOC
                    // value draws nothing.
                    TreeSet<VCard.VCardEntry> selectedBuildings = PushNotificationStateStore.buildingsByLocation.get(PushNotificationStateStore.selectedCampus.getString("X-D-LOC"));
                    new MarkerZoomTask(TabletMapsScreen.this).execute(selectedBuildings);
                }
                break;

            case 3:

                // draw the selected building on the map
                selectedBuildings.clear();
                selectedBuildings.add(PushNotificationStateStore.selectedBuilding);
                new MarkerZoomTask(this).execute(selectedBuildings);
                break;
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map callback is ignored once the activity is finishing.
        if (!isFinishing()) {
            this.googleMap = googleMap;
            // Info windows use MapInfoWindowAdapter, and taps on them arrive in onInfoWindowClick.
            this.googleMap.setInfoWindowAdapter(new MapInfoWindowAdapter(getLayoutInflater()));
            this.googleMap.setOnMarkerClickListener((GoogleMap.OnMarkerClickListener) this);
            this.googleMap.setOnInfoWindowClickListener((GoogleMap.OnInfoWindowClickListener) this);
            this.googleMap.setOnMarkerDragListener((GoogleMap.OnMarkerDragListener) this);
            this.googleMap.setContentDescription("Map");
            // A fixed wide starting view at zoom 4, shown until MarkerZoomTask frames the
            // buildings.
            this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(38.887563, -77.019929), 4.0F));

            // Type 2 fetches only when campuses are loaded and one is selected. Otherwise no
            // markers appear until a campus is chosen.
            if (mapType == 2) {
                if (!PushNotificationStateStore.campuses.isEmpty()
                        && PushNotificationStateStore.selectedCampus != null) {
                    new BuildingDataTask(this).execute();
                }
            } else {
                showBuildingsForMapType(this, TabletMapsScreen.this, mapType);
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning false keeps the map's default marker behavior, which opens the info window and
        // centers the marker.
        return false;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        try {

            VCard.VCardEntry borderChecklist;
            // Markers that are not in buildingToMarker are ignored, and only map type 2 acts on a
            // tap.
            if ((borderChecklist = buildingToMarker.get(marker)) != null) {
                if (mapType == 2) {

                    PushNotificationStateStore.selectedBuilding = borderChecklist;
                    Intent intent = new Intent(this, TabletSearchBuildingScreen.class);
                    intent.putExtra("com.dub.app.tablet_building_search_text", false);

                    // The search screen is opened through StartActivityTask on the shared thread
                    // pool, with the text-search flag false, after selectedBuilding has been set
                    // for it.
                    MapActivity.StartActivityTask asyncTask = new MapActivity.StartActivityTask(this, intent);
                    asyncTask.executeOnExecutor(GenericTask.THREAD_POOL_EXECUTOR, (Void) null);

                    Analytics.getInstance().logEvent(Analytics.MAP_INFO_WINDOW_CLICK);

                }
            }

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }


    /**
     * List adapter that we use to manage a list of buildings
     */
    private class BuildingListAdapter extends BaseAdapter {

        private VCard.VCardEntry[] allBuildings;
        private VCard.VCardEntry[] visibleBuildings;

        /**
         * Constructs a list adapter and initializes the available buildings
         *
         * @param buildings the buildings
         */
        public BuildingListAdapter(VCard.VCardEntry[] buildings) {
            allBuildings = buildings;
        }

        @Override
        public int getCount() {
            // A null visibleBuildings means notifyDataSetChanged has not run yet, so the list has
            // zero rows.
            return visibleBuildings == null ? 0 : visibleBuildings.length;
        }

        @Override
        public Object getItem(int position) {
            return visibleBuildings == null ? null : visibleBuildings[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The click listener and the hidden first text line are set only on first inflation;
            // recycled views already carry both.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.widget_list_item, null);
                convertView.setOnClickListener(TabletMapsScreen.this);

                // Only the second text line is used for the list items.
                convertView.findViewById(R.id.list_item_text1_id).setVisibility(View.GONE);
            }

            TextView nameTextView =
                    (TextView) convertView.findViewById(R.id.list_item_text2_id);

            String name = visibleBuildings[position].getName();

            // Only the "&amp;" entity is unescaped; "Arts &amp; Sciences" shows as "Arts &
            // Sciences".
            if (name != null && name.length() > 0 && name.contains("&amp;")) {
                name = name.replace("&amp;", "&");
            }

            nameTextView.setText(name);

            // onClick's list_item_id case reads this tag to know which building was tapped.
            convertView.setTag(visibleBuildings[position]);

            return convertView;
        }


        /**
         * Recomputes visibleBuildings from allBuildings for the current searchQuery, then lets
         * BaseAdapter redraw.
         */
        @Override
        public void notifyDataSetChanged() {
            if (allBuildings != null) {
                // With a query, entries without a name or formatted name are dropped. With no
                // query, every entry is copied, nameless ones included.
                if (!CommonUtils.isBlank(searchQuery)) {
                    List<VCard.VCardEntry> matches = new ArrayList<VCard.VCardEntry>();
                    String name;
                    for (VCard.VCardEntry building : allBuildings) {
                        // make sure we get something that at least looks like a name if we can
                        name = building.getName();

                        if (CommonUtils.isBlank(name)) {
                            name = building.getFormattedName();
                        }

                        // never allow something without a name to appear
                        if (!CommonUtils.isBlank(name)) {

                            // keep buildings whose name contains the search query
                            if (name.toLowerCase().indexOf(searchQuery) >= 0) {
                                matches.add(building);
                            }
                        }
                    }
                    visibleBuildings = matches.toArray(new VCard.VCardEntry[0]);
                } else {
                    visibleBuildings = new VCard.VCardEntry[allBuildings.length];
                    System.arraycopy(allBuildings, 0, visibleBuildings, 0, allBuildings.length);
                }
            }

            super.notifyDataSetChanged();
        }
    }

    /**
     * Switches the sidebar between browsing and searching. With no query, category titles return
     * and search results hide. With a query, every category collapses and only the search list or
     * the empty message is shown.
     */
    void refreshBuildingFilter() {
        try {
            ListView subList;
            View parent;

            // Category lists stay collapsed after a search is cleared; the user reopens them by
            // tapping their titles.
            if (CommonUtils.isBlank(searchQuery)) {
                View child;
                for (int i = 0; i < buildingsContainer.getChildCount(); i++) {
                    child = buildingsContainer.getChildAt(i);
                    subList = (ListView) child.findViewById(android.R.id.list);
                    parent = child.findViewById(R.id.list_expander_title_id);

                    TextView viewTitle = (TextView) child.findViewById(R.id.list_expander_title_text_id);
                    // Only titles with text come back, and the search view's title is hidden again
                    // just below.
                    if (parent != null && viewTitle != null && !CommonUtils.isBlank(viewTitle.getText().toString())) {
                        parent.setVisibility(View.VISIBLE);
                    }

                }

                // Filtered again with no query so it holds every building, then hidden.
                subList = (ListView) searchResultsView.findViewById(android.R.id.list);
                if (subList != null) {
                    ((BaseAdapter) subList.getAdapter()).notifyDataSetChanged();
                    subList.setVisibility(View.GONE);
                }

                parent = searchResultsView.findViewById(R.id.list_expander_title_id);
                if (parent != null) {
                    parent.setVisibility(View.GONE);
                }
                findViewById(R.id.buildings_empty).setVisibility(View.GONE);
            } else {

                View child;
                TextView textView;
                for (int i = 0; i < buildingsContainer.getChildCount(); i++) {
                    child = buildingsContainer.getChildAt(i);

                    subList = (ListView) child.findViewById(android.R.id.list);
                    textView = (TextView) child.findViewById(R.id.list_expander_title_text_id);
                    // Collapsing uses the same closed drawable and tint as a title tap, so the
                    // title looks consistent when browsing resumes.
                    if (subList != null && subList.getVisibility() == View.VISIBLE) {
                        textView.setBackgroundResource(R.drawable.expander_closed);
                        textView.getBackground().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);

                        subList.setVisibility(View.GONE);
                    }
                    parent = child.findViewById(R.id.list_expander_title_id);
                    if (parent != null) {
                        // Every title is hidden, including the search view's, because it is also a
                        // child of the container.
                        parent.setVisibility(View.GONE);
                    }

                }

                subList = (ListView) searchResultsView.findViewById(android.R.id.list);
                TextView empty = (TextView) findViewById(R.id.buildings_empty);
                if (subList != null) {
                    ((BaseAdapter) subList.getAdapter()).notifyDataSetChanged();
                    // The count after filtering decides the view. A query such as "zzz" that
                    // matches no name leaves 0 rows and shows buildings_empty.
                    if (subList.getAdapter().getCount() > 0) {
                        subList.setVisibility(View.VISIBLE);
                        empty.setVisibility(View.GONE);
                    } else {
                        subList.setVisibility(View.GONE);
                        empty.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    @Override
    public void onAttachedToWindow() {
        // The map fragment's lifecycle is driven by hand from this activity (onCreate, onResume,
        // onPause, onStop, onLowMemory), so it is resumed here if it has not been resumed yet.
        if (mapFragment != null && !mapFragment.isResumed()) {
            mapFragment.onResume();
        }

        super.onAttachedToWindow();
    }

    public void onClearMap(View v) {
        // Before onMapReady there is nothing to clear, so this does nothing.
        if (!isMapReady()) {
            return;
        }

        // Removes all markers and other overlays from the map.
        googleMap.clear();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.list_item_id:
                // focus the marker of the tapped building
                PushNotificationStateStore.selectedBuilding = (VCard.VCardEntry) v.getTag();

                Set<Map.Entry<Marker, VCard.VCardEntry>> markerSet = buildingToMarker.entrySet();
                Iterator<Map.Entry<Marker, VCard.VCardEntry>> it = markerSet.iterator();
                Marker marker = null;

                while (it.hasNext()) {
                    Map.Entry<Marker, VCard.VCardEntry> tempEntry = it.next();
                    // Buildings are matched by their toString text, ignoring case, and the first
                    // match wins. Without a match, only selectedBuilding changes.
                    if (tempEntry.getValue().toString().equalsIgnoreCase(PushNotificationStateStore.selectedBuilding.toString())) {
                        marker = tempEntry.getKey();
                        break;
                    }
                }

                if (marker != null) {
                    marker.showInfoWindow();
                    // Animates over 250 ms to the marker's position and keeps the current zoom.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()), 250, null);
                }
                break;

            case R.id.popup_list_item_id:
                if (headerBar.isShowing()) {
                    headerBar.dismiss();
                }

                // The popup item is identified by its text, which showOverflowMenu built from the
                // same string resources.
                String str = (String) v.getTag();
                int i = 0;
                if (getString(R.string.choose_campus).equals(str)) {
                    campusSelected = false;

                    String[] items = new String[PushNotificationStateStore.campuses.size()];
                    for (i = 0; i < PushNotificationStateStore.campuses.size(); i++) {
                        items[i] = PushNotificationStateStore.campuses.get(i).getFormattedName();
                    }

                    if (PushNotificationStateStore.selectedCampus != null) {
                        PushNotificationStateStore.selectedCampus.getFormattedName();
                    }

                    campusDialog = DialogFactory.createListDialog(this, items, campusDialogListener, getString(R.string.please_select_campus_string));
                    campusDialog.show();
                } else if (getString(R.string.building_list).equals(str)) {
                    // Show the building list
                    PushNotificationStateStore.selectedBuilding = null;
                    Intent intent = new Intent(this, TabletSearchBuildingScreen.class);

                    // Now show the building search activity
                    intent.putExtra("com.dub.app.tablet_building_search_text", false);
                    startActivity(intent);
                } else if (getString(R.string.map_overflow_menu_item_string).equalsIgnoreCase(str) ||
                        getString(R.string.satellite_overflow_menu_item_string).equalsIgnoreCase(str) ||
                        getString(R.string.hybrid_overflow_menu_item_string).equalsIgnoreCase(str)) {
                    // Map-type items do nothing until the map is ready.
                    if (isMapReady()) {
                        if (getString(R.string.map_overflow_menu_item_string).equals(str)) {
                            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        } else if (getString(R.string.satellite_overflow_menu_item_string).equals(str)) {
                            googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                        } else {
                            googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
                        }
                    }
                }
                break;
            case R.id.list_expander_title_text_id:
                View view = (View) v.getTag(R.id.list_parent_container_id);
                ListView tempListView = (ListView) view.findViewById(android.R.id.list);

                // The visibility of the list decides which way to toggle. The tint is set again
                // because the newly set drawable carries no color filter.
                if (tempListView.getVisibility() == View.VISIBLE) {
                    ((TextView) v).setBackgroundResource(R.drawable.expander_closed);
                    v.getBackground().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
                    tempListView.setVisibility(View.GONE);
                } else {
                    ((TextView) v).setBackgroundResource(R.drawable.expander_opened);
                    v.getBackground().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
                    tempListView.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.dialog_list_item_id:
                if (campusDialog.isShowing()) {
                    campusDialog.dismiss();
                }
                break;
            case R.id.header_button_left_id:
                finish();
                break;

            case R.id.maps_map_button_id:
                if (googleMap != null) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                }
                break;

            case R.id.maps_satellite_button_id:
                if (googleMap != null) {
                    googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
                }
                break;

            case R.id.maps_gps_button_id:
            case R.id.header_maps_gps_button_id:
                // The GPS buttons need the map. Without location permission they request
                // ACCESS_FINE_LOCATION with request code 204, which onRequestPermissionsResult
                // handles.
                if (googleMap != null) {
                    if (Util.hasLocationPermission(this)) {
                        if (googleMap.isMyLocationEnabled()) {
                            // Turning the location layer off also clears markerToBuilding and asks
                            // for the map again, so onMapReady runs once more and redraws the
                            // buildings.
                            googleMap.setMyLocationEnabled(false);
                            findViewById(R.id.header_maps_gps_button_id).setContentDescription(getString(R.string.map_screen_gps_enable_button_string));
                            markerToBuilding.clear();

                            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.maps_map_id);
                            mapFragment.onCreate(savedMapState);
                            mapFragment.getMapAsync(this);
                        } else {
                            googleMap.setMyLocationEnabled(true);
                            findViewById(R.id.header_maps_gps_button_id).setContentDescription(getString(R.string.map_screen_gps_disable_button_string));
                        }
                    } else {
                        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                                204);
                    }
                }

                break;

            case R.id.header_imagebutton_add_id:
            case R.id.header_overflow_view_id:
                showOverflowMenu(v);
                break;

            case R.id.search_button_id:
                // The filter is refreshed only if a query was active, but the field and the
                // keyboard are cleared either way.
                boolean clear = !CommonUtils.isBlank(searchQuery);
                searchText.getText().clear();
                searchQuery = null;
                if (clear) {
                    refreshBuildingFilter();
                }
                hideKeyboard();
                break;


            case R.id.header_search_view_id:
                // With a campus selected, the building search screen opens in text-search mode.
                // Without one, the picker opens only when more than one campus exists.
                if (PushNotificationStateStore.selectedCampus != null && !PushNotificationStateStore.selectedCampus.isEmpty()) {
                    PushNotificationStateStore.selectedBuilding = null;

                    Intent intent = new Intent(this, TabletSearchBuildingScreen.class);
                    intent.putExtra("com.dub.app.tablet_building_search_text", true);
                    startActivity(intent);
                } else {
                    if (!PushNotificationStateStore.campuses.isEmpty()
                            && PushNotificationStateStore.selectedCampus == null) {

                        if (PushNotificationStateStore.campuses.size() > 1) {
                            String[] items = new String[PushNotificationStateStore.campuses.size()];
                            for (i = 0; i < PushNotificationStateStore.campuses.size(); i++) {
                                items[i] = PushNotificationStateStore.campuses.get(i).getFormattedName();
                            }

                            campusDialog = DialogFactory.createListDialog(this, items, campusDialogListener, getString(R.string.please_select_campus_string));
                            campusDialog.show();

                        }
                    }
                }
                break;
        }
    }

    /**
     * Asynchronous task that downloads the building list and shows the buildings on the map on completion
     */
    private static class BuildingDataTask extends BuildingsFetchTask {

        private TabletMapsScreen screen;

        /**
         * Constructs the asynchronous task instance
         *
         * @param screen the view parent
         */
        public BuildingDataTask(TabletMapsScreen screen) {
            super(screen);
            this.screen = screen;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is expected to map location keys to building sets, with null meaning the
            // load failed.
            Map<String, TreeSet<VCard.VCardEntry>> data = (Map<String, TreeSet<VCard.VCardEntry>>) result;
            onBuildingsLoaded(data);
        }

        /**
         * Called when the buildings are available
         *
         * @param buildingNames the loaded buildings, or null if loading failed
         */
        protected void onBuildingsLoaded(Map<String, TreeSet<VCard.VCardEntry>> buildingNames) {
            if (buildingNames == null) {
                // A failed load only shows the network message, and the map keeps whatever it
                // showed before.
                Toast.makeText(screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT).show();
            } else {
                screen.showBuildingsForMapType(screen, screen, screen.mapType);
            }
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // A dismissed dialog closes the screen when isConnected reports no connection.
        if (!isConnected()) {
            finish();
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Accepts IME_ACTION_SEARCH or action id 100; any other action is left to the default
        // handling by returning false.
        if (actionId == 100 || actionId == EditorInfo.IME_ACTION_SEARCH) {
            hideKeyboard();

            searchQuery = searchText.getText().toString();
            if (!CommonUtils.isBlank(searchQuery)) {
                // Normalised so the adapter's lowercase substring test works; "  Lib " becomes
                // "lib".
                searchQuery = searchQuery.trim().toLowerCase();
            }

            refreshBuildingFilter();

            return true;
        }
        return false;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapFragment != null) {
            // Forwarded by hand, like the fragment's other lifecycle calls.
            mapFragment.onLowMemory();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mapFragment != null) {
            mapFragment.onPause();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Logged for every request code, but only 204 is handled below.
        Log.e("TabletsMapScreen", "onRequestPermissionsResult : requestCode = " + requestCode);
        switch (requestCode) {
            // Request 204 comes from the GPS buttons.
            case 204:
                // A denied or empty result does nothing. A grant toggles the location layer the
                // same way the GPS buttons do.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (googleMap.isMyLocationEnabled()) {
                        googleMap.setMyLocationEnabled(false);
                        markerToBuilding.clear();

                        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.maps_map_id);
                        mapFragment.onCreate(savedMapState);
                        mapFragment.getMapAsync(this);
                    } else {
                        googleMap.setMyLocationEnabled(true);
                    }
                }
                return;
        }
    }

    /**
     * Clears the map and redraws for the current map type. Type 2 uses the cached
     * buildingsByLocation and does not fetch again.
     */
    public void onResetMap(View v) {
        if (!isMapReady()) {
            return;
        }

        googleMap.clear();

        showBuildingsForMapType(this, this, mapType);
    }

    /**
     * Override semantic to add accessibility hints
     */
    @Override
    protected void onResume() {
        super.onResume();

        // With talkback on, focusing the header button and resuming the map are delayed by
        // navigationMode seconds; a value of 2 gives 2000 ms. Otherwise the map resumes at once.
        if (talkbackEnabled) {
            final Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    ImageView v = (ImageView) findViewById(R.id.sidebar_header_button_left_id);
                    v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
                    v.setFocusable(true);

                    if (mapFragment != null) {
                        mapFragment.onResume();
                    }
                }
            };
            getWindow().getDecorView().postDelayed(runnable, TimeUnit.SECONDS.toMillis(navigationMode));
        } else {
            if (mapFragment != null) {
                mapFragment.onResume();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mapFragment != null) {
            mapFragment.onStop();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Requested after super.onCreate but before setContentView, as Android requires for window
        // features.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_maps);

        // The sidebar's buildings header is hidden on this screen.
        findViewById(R.id.buildings_header_id).setVisibility(View.GONE);

        bannerTitle = getIntent().getStringExtra("com.dub.app.banner_title");
        bannerTitle = bannerTitle == null ? getString(R.string.maps) : bannerTitle;
        bannerButtonLabel = getIntent().getStringExtra("com.dub.app.banner_button_label");
        // mapType comes from the launching intent and defaults to 2 when absent. Value 2 lists
        // every building of the chosen campus, while 1 and 3 show the single entry held in
        // selectedBuilding.
        mapType = getIntent().getIntExtra("com.dub.app.map_type", 2);
        accentColor = Style.getBannerTextColor(this);

        findViewById(R.id.header_maps_gps_button_id).setContentDescription(getString(R.string.map_screen_gps_enable_button_string));

        hideKeyboard();

        if (mapType == 2) {
            // see if a campus was previously selected by the user
            if (PushNotificationStateStore.selectedCampus == null) {
                restoreSelectedCampus();
            }

            // An empty campus list means the campus list is not loaded yet. The screen then
            // registers itself in screenEntryList and waits for CampusLoadTask to finish.
            if (!PushNotificationStateStore.campuses.isEmpty()) {
                // With several campuses and no saved choice the user must pick. Otherwise a single
                // campus is selected automatically and the lists are built.
                if (PushNotificationStateStore.selectedCampus == null && PushNotificationStateStore.campuses.size() > 1) {
                    // Show the banner title in the header
                    setupHeader(bannerTitle, this);

                    String[] items = new String[PushNotificationStateStore.campuses.size()];
                    for (int i = 0; i < PushNotificationStateStore.campuses.size(); i++) {
                        items[i] = PushNotificationStateStore.campuses.get(i).getFormattedName();
                    }

                    campusDialog = DialogFactory.createListDialog(this, items, campusDialogListener, getString(R.string.please_select_campus_string));
                    campusDialog.show();

                } else {
                    if (PushNotificationStateStore.campuses.size() == 1) {
                        PushNotificationStateStore.selectedCampus = PushNotificationStateStore.campuses.get(0);
                    }

                    if (PushNotificationStateStore.selectedCampus != null) {
                        setupHeader(PushNotificationStateStore.selectedCampus.getName(), this);
                    }

                    // Runs even when no campus could be selected, so the sidebar shows its empty
                    // message.
                    populateBuildingLists();
                }
            } else {
                // register this screen until the campus list is available
                PushNotificationStateStore.screenEntryList.add(this);

                // Show the banner title in the header
                setupHeader(bannerTitle, this);
            }
        } else {
            // Types 1 and 3 only show the campus name in the header here. Their marker is drawn
            // later, in onMapReady.
            if (PushNotificationStateStore.campuses.size() == 1) {
                PushNotificationStateStore.selectedCampus = PushNotificationStateStore.campuses.get(0);
            }

            if (PushNotificationStateStore.selectedCampus != null) {
                setupHeader(PushNotificationStateStore.selectedCampus.getName(), this);
            }

            // populate a collection of selected buildings for show campus and show building
            if (selectedBuildings == null) {
                // Created once per process and then reused by every instance.
                selectedBuildings = new TreeSet<VCard.VCardEntry>(
                        new SortUtils.KeyComparator());
            }
        }


        // Enter or search in this field runs onEditorAction, which sets searchQuery and filters
        // the sidebar.
        searchText = (EditText) findViewById(R.id.search_text_id);
        searchText.setOnEditorActionListener(this);
        setHeaderButtonsVisible(true, false, true, true);

        // The search button shows a tinted cancel icon, and onClick uses it to clear the query.
        ImageView btn = (ImageView) findViewById(R.id.search_button_id);
        btn.setOnClickListener(this);
        LightingColorFilter filter = new LightingColorFilter(android.R.color.black, 0);
        Drawable image = getResources().getDrawable(R.drawable.icon_action_cancel);
        image.setColorFilter(filter);
        btn.setImageDrawable(image);

        // Starts the map path: the fragment is created with the activity's bundle, and getMapAsync
        // calls onMapReady once the map is available.
        markerToBuilding.clear();
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.maps_map_id);
        mapFragment.onCreate(bundle);
        mapFragment.getMapAsync(this);
    }
}
