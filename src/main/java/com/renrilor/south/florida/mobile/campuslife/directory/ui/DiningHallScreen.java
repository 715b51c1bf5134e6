/*
 * Shows dining halls for a chosen day in tabs: halls open that day split into unrestricted and
 * restricted lists, all halls, and, only when a buildings URL is configured, a map with one pin
 * per hall building. onResume settles the campus through loadCampuses and starts
 * DiningHallLoadTask, which fetches meals in the background, starts BuildingDataTask when a
 * buildings URL exists, and then replays onClick for the tab stored in headerTitle's tag so that
 * tab redraws with the new data. BuildingDataTask fills the shared PushNotificationStateStore sets
 * that index halls by building id, and MapMarkersTask and onInfoWindowClick read them. The date
 * arrows move dayOffset and replay the current tab's click the same way.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.VCard.VCardEntry;
import com.campus.app.core.storage.PropertyStore;
import com.campus.app.modules.MapsModule;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TaskExecutor;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.IconResult;
import com.renrilor.south.florida.mobile.campuslife.common.util.DayBounds;
import com.renrilor.south.florida.mobile.campuslife.common.util.UrlValidator;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.adapters.FacilityAdapter;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.ItemLabels;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.Refreshable;
import com.renrilor.south.florida.mobile.campuslife.tasks.BuildingsFetchTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.BuildingsTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.DiningHallTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.MarkerBuildTask;
import com.renrilor.south.florida.mobile.campuslife.ui.MapActivity;
import com.renrilor.south.florida.mobile.campuslife.widgets.BackgroundLayout;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.renrilor.south.florida.mobile.campuslife.widgets.MapInfoWindowAdapter;
import com.renrilor.south.florida.mobile.campuslife.widgets.PopupMenu;
import com.renrilor.south.florida.mobile.campuslife.widgets.ThresholdEditText;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class DiningHallScreen extends MapActivity
        implements DialogInterface.OnDismissListener,
        View.OnClickListener,
        ItemLabels,
        Refreshable,
        GoogleMap.OnInfoWindowClickListener,
        OnMapReadyCallback {

    /**
     * Defaults that onCreate replaces with localized strings; the header text of the open-now
     * lists puts the number passed to getHeaderText after them in parentheses, e.g. "UnRestricted
     * (3)".
     */
    private static String unrestrictedLabel = "UnRestricted";
    private static String restrictedLabel = "Restricted";
    private TextView emptyView;
    /**
     * Text last put in the empty view: the loading string while progress shows, otherwise the
     * current tab's no-halls message.
     */
    private String currentStatus;
    /**
     * Trimmed, lower-cased search box text, null until the first change; filterBuildings matches
     * lower-cased names against it, which makes the search case-insensitive.
     */
    private String searchQuery;
    private ThresholdEditText searchBox;
    private FacilityAdapter unrestrictedAdapter;
    private FacilityAdapter restrictedAdapter;
    private FacilityAdapter allAdapter;
    /**
     * Number of days with menus, read from the "menudays" setting in onCreate; updateNavArrows
     * uses it as the exclusive upper end for dayOffset.
     */
    private int menuDays = -1;
    /**
     * Days after today that the lists, icons, pins and date title show; 0 is today, and it only
     * changes through the date arrows.
     */
    private int dayOffset = 0;
    /**
     * Handed to MarkerBuildTask in its constructor, which fills it in the background; emptied
     * before each build and turned into real markers by applyBounds.
     */
    private Map<MarkerOptions, VCardEntry> markerOptionsMap = new HashMap<MarkerOptions, VCardEntry>();
    /**
     * Markers actually placed on the map, each mapped to its building entry; rebuilt in
     * applyBounds and read by onInfoWindowClick to resolve a tapped info window.
     */
    private Map<Marker, VCardEntry> markerMap = new HashMap<>();
    private SupportMapFragment mapFragment;
    private GoogleMap googleMap;
    /**
     * Static, so it is shared by every instance of the screen; it makes the check and the show of
     * loadingDialog in refresh one step.
     */
    private static final Object refreshLock = new Object();
    /**
     * Non-cancelable progress dialog shown by refresh and dismissed in
     * CampusLoadTask.onDataLoaded.
     */
    private Dialog loadingDialog;
    /**
     * Parallel to tabContents: index i pairs a tab button with its content view; the length is 2
     * or 3, set in initTabs.
     */
    private View[] tabButtons;
    private TextView dateTitle;
    /**
     * Its tag holds the View of the selected tab button, set in onClick; the load task, the date
     * arrows and the search listener read it to redraw the current tab.
     */
    private TextView headerTitle;
    private View[] tabContents;
    private View mapFooter;
    private ListView allList;
    /**
     * Bundle passed to onCreate, kept so the map fragment can be created again after my-location
     * is turned off.
     */
    private Bundle savedMapState;
    private ImageView prevButton;
    private ImageView nextButton;
    private Dialog campusDialog;
    /**
     * Intent extra with default 2; CampusLoadTask only settles the campus when it equals 2.
     */
    private int mapType;
    /**
     * Dining data URL from the event settings; loads start only when it is non-blank and passes
     * UrlValidator.
     */
    private String url;
    /**
     * Handles a choice in the campus list dialog; which indexes campuses in the same order
     * loadCampuses used to build the names.
     */
    private DialogInterface.OnClickListener campusSelectListener = new DialogInterface.OnClickListener() {

        @Override

        public void onClick(DialogInterface dialog, int which) {

            // Clicks from any other dialog are ignored.
            if (dialog.equals(campusDialog)) {
                if (campusDialog.isShowing()) {
                    campusDialog.dismiss();
                }
                PushNotificationStateStore.selectedCampus = PushNotificationStateStore.campuses.get(which);
                if (PushNotificationStateStore.selectedCampus != null) {
                    // These lookups belong to the previously chosen campus. They are emptied
                    // before the new campus's data is loaded, on the serial executor that runs the
                    // marker and building tasks, so not while one of them reads or fills them.
                    AsyncTask.SERIAL_EXECUTOR.execute(new Runnable() {
                        @Override
                        public void run() {
                            PushNotificationStateStore.sortedCourseSet.clear();

                            PushNotificationStateStore.courseLookup.clear();

                            PushNotificationStateStore.sortedCoursesByName.clear();
                        }
                    });

                    // Stores the choice under the key that restoreSelectedCampus reads, so the
                    // campus survives a restart.
                    PropertyStore.getInstance().setTable("com.dub.app.map_campus_selected", PushNotificationStateStore.selectedCampus.getData());

                    // Reloads the dining halls so the screen reflects the newly chosen campus.
                    if (!CommonUtils.isBlank(url) && UrlValidator.isValidUrl(url)) {
                        new DiningHallLoadTask(DiningHallScreen.this, url).execute();
                    }
                }

                // Cleared so loadCampuses is free to show the dialog again.
                campusDialog = null;
            }
        }
    };

    /**
     * Builds an 8-value radius array, repeating each corner value into two neighbouring slots, in
     * the argument order given. For the first of three tabs initTabs passes (5, 5, 0, 0), giving
     * {5, 5, 5, 5, 0, 0, 0, 0}.
     */
    private Drawable makeCornerBackground(int topLeft, int bottomLeft, int bottomRight, int topRight) {


        float[] corners = new float[8];


        corners[0] = corners[1] = topLeft;


        corners[2] = corners[3] = bottomLeft;


        corners[4] = corners[5] = bottomRight;


        corners[6] = corners[7] = topRight;


        return BackgroundLayout.CustomButton.createPressedStateList(this, corners, 13);


    }

    /**
     * Sets up two tabs, or three when a buildings URL exists, and rounds only the outer corners so
     * the buttons read as one bar. With three tabs, i=0 gets (5,5,0,0), i=1 gets no rounding and
     * i=2 gets (0,0,5,5); with two, i=1 is the last and takes the right corners.
     */
    private void initTabs(int selectedId) {
        int tabCount = 3;
        if (!hasBuildingsUrl()) {
            findViewById(R.id.dining_map_button_id).setVisibility(View.GONE);
            tabCount = 2;
        }

        tabButtons = new View[tabCount];
        tabContents = new View[tabCount];

        int[] tabButtonIds = new int[tabCount];
        int[] tabContentIds = new int[tabCount];

        tabButtonIds[0] = R.id.dining_open_now_button_id;
        tabContentIds[0] = R.id.dining_open_now_id;

        tabButtonIds[1] = R.id.dining_all_button_id;
        tabContentIds[1] = R.id.dining_all_id;

        if (tabCount > 2) {
            tabButtonIds[2] = R.id.dining_map_button_id;
            tabContentIds[2] = R.id.dining_map_id;
        }

        for (int i = 0; i < tabButtonIds.length; ++i) {
            tabButtons[i] = findViewById(tabButtonIds[i]);
            tabButtons[i].setOnClickListener(this);
            tabButtons[i].setVisibility(View.VISIBLE);
            tabContents[i] = findViewById(tabContentIds[i]);

            int topLeft = 0;
            int bottomLeft = 0;
            int bottomRight = 0;
            int topRight = 0;

            int radius = 5;

            if (i == 0) {
                topLeft = radius;
                bottomLeft = radius;
            }

            if (i == tabButtonIds.length - 1) {
                topRight = radius;
                bottomRight = radius;
            }

            tabButtons[i].setBackgroundDrawable(makeCornerBackground(topLeft, bottomLeft, bottomRight, topRight));
        }
        // The click must come after the arrays are filled because selectTab walks them; it also
        // sets headerTitle's tag, which later code reads.
        onClick(findViewById(selectedId));
        findViewById(selectedId).requestFocus();
        // Hides the empty view that the click may have shown; the load task decides again once
        // data arrives.
        emptyView.setVisibility(View.GONE);
    }

    /**
     * With fewer than two menu days, both arrows are disabled; otherwise the last day disables
     * next and day 0 disables prev. Example: menuDays=3 and dayOffset=2 leaves only prev on. The
     * first test comes first, so menuDays=1 and dayOffset=0 disable both.
     */
    private void updateNavArrows(int dayOffset, int menuDays) {
        if (menuDays < 2) {
            nextButton.setEnabled(false);
            prevButton.setEnabled(false);
        } else if (dayOffset == menuDays - 1) {
            nextButton.setEnabled(false);
            prevButton.setEnabled(true);
        } else if (dayOffset == 0) {
            nextButton.setEnabled(true);
            prevButton.setEnabled(false);
        } else {
            nextButton.setEnabled(true);
            prevButton.setEnabled(true);
        }
    }

    /**
     * Without the maps module and without a buildings URL, it shows a toast with the module name
     * in place of "?" and returns. Otherwise it opens a one-item popup whose click comes back to
     * onClick as popup_list_item_id.
     */
    private void showCampusMenu(View anchor) {
        if (!ModuleConfig.hasModule(MapsModule.moduleName, MapsModule.rootVcName) &&
                !UrlValidator.hasBuildingsUrl()) {
            Toast.makeText(getApplicationContext(),
                    getString(R.string.talkback_module_isnot_active_string).replace("?", (MapsModule.moduleName)),
                    Toast.LENGTH_LONG).show();

            return;
        }

        headerBar = PopupMenu.create(this);
        headerBar.setItems(new String[]{getString(R.string.campus_selector)});
        headerBar.showWithOffset(anchor);
    }

    /**
     * Hides a list together with its header when the adapter is empty.
     */
    private void toggleListVisibility(ListView list, View header, BaseAdapter adapter) {
        int visibility = View.GONE;
        if (adapter.getCount() > 0) {
            visibility = View.VISIBLE;
        }

        header.setVisibility(visibility);
        list.setVisibility(visibility);
    }

    private void setDateText(TextView dateView, long timestamp) {
        // Weekday name, then two-digit month and day.
        dateView.setText(DateFormat.format("EEEE MM/dd", timestamp));
        dateView.setTextColor(Style.getTextBannerColor(this));
    }

    /**
     * Works on a shallow copy of the array. collectMatchingItems picks the entries for dayOffset,
     * and filterByType splits them by icon into the open and restricted adapters before both lists
     * are shown or hidden.
     */
    private void updateLists(VCardEntry[] courseArray) {
        courseArray = Arrays.copyOf(courseArray, courseArray.length);

        List<VCardEntry> coursesToday = restrictedAdapter.collectMatchingItems(
                courseArray, dayOffset);

        unrestrictedAdapter.allItems = restrictedAdapter.filterByType(coursesToday, R.drawable.icon_open);
        restrictedAdapter.allItems = restrictedAdapter.filterByType(coursesToday, R.drawable.icon_restricted);

        unrestrictedAdapter.notifyDataSetChanged();
        restrictedAdapter.notifyDataSetChanged();


        toggleListVisibility((ListView) findViewById(R.id.dining_restricted_list_id),
                findViewById(R.id.dining_restricted_header_id), restrictedAdapter);

        toggleListVisibility((ListView) findViewById(R.id.dining_unrestricted_list_id),
                findViewById(R.id.dining_unrestricted_header_id), unrestrictedAdapter);
    }

    /**
     * Only the button whose id matches is selected, and only the content at the same index is
     * shown.
     */
    private void selectTab(int selectedId) {
        for (int i = 0; i < tabButtons.length; ++i) {
            tabButtons[i].setSelected(tabButtons[i].getId() == selectedId);
            tabContents[i].setVisibility(tabButtons[i].isSelected() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns at once while the campus dialog is up. With no campuses it loads them, and
     * CampusLoadTask calls back here with true. One campus is chosen silently. With several, the
     * list dialog opens unless checkNotifications is true and a campus is already chosen. Example:
     * 3 campuses with one selected, true does nothing, while false from the menu always asks.
     */
    private void loadCampuses(boolean checkNotifications) {
        if (campusDialog != null && campusDialog.isShowing()) {
            return; //do not display another dialog, alert is up
        }
        if (PushNotificationStateStore.campuses.isEmpty()) {
            // no campuses loaded yet

            new CampusLoadTask(this).execute();

        } else if (PushNotificationStateStore.campuses.size() == 1) {

            PushNotificationStateStore.selectedCampus = PushNotificationStateStore.campuses.get(0);

        } else if (!checkNotifications || PushNotificationStateStore.selectedCampus == null) {

            String[] campusNames = new String[PushNotificationStateStore.campuses.size()];
            for (int i = 0; i < PushNotificationStateStore.campuses.size(); ++i) {
                campusNames[i] = PushNotificationStateStore.campuses.get(i).getFormattedName();
            }
            campusDialog = DialogFactory.createListDialog(
                    this, campusNames,
                    campusSelectListener,
                    getString(R.string.please_select_campus_string));

            campusDialog.show();
        }
    }

    /**
     * Builds the all-halls adapter on the first call and only swaps its items after that. Its icon
     * override reads dayOffset when each row is drawn, falling back to the closed icon when
     * findCurrentMeal finds nothing.
     */
    private void showAllList(VCardEntry[] courseArray) {

        if (allAdapter == null) {
            allAdapter = new FacilityAdapter(this, this,
                    this, courseArray) {
                @Override
                protected IconResult getItemIcon(int position) {
                    VCardEntry course = visibleItems[position];

                    IconResult iconOpen = DiningHallTask.findCurrentMeal(course, dayOffset);
                    if (iconOpen == null) {
                        iconOpen = new IconResult(R.drawable.icon_closed, 1);
                    }

                    return iconOpen;
                }
            };

            allList.setAdapter(allAdapter);
        } else {
            allAdapter.updateItems(courseArray);
        }
    }

    /**
     * True only when the map settings resource exists and its "buildingsUrl" is non-blank; this
     * decides whether the map tab exists and whether BuildingDataTask runs.
     */
    public static boolean hasBuildingsUrl() {
        return ModuleConfig.mapSettings.getResource() != null && !CommonUtils.isBlank(ModuleConfig.mapSettings.getResource().getString("buildingsUrl"));
    }

    /**
     * Static nested task that keeps an explicit screen reference: onPreExecute shows progress,
     * doInBackground calls fetchMeals, and onPostExecute passes the result to onCampusLoaded.
     */
    private static class DiningHallLoadTask extends DiningHallTask {
        private DiningHallScreen screen;
        /**
         * Static, so it is shared by every load task; a failure while the dialog is still showing
         * does not open a second one.
         */
        private static Dialog unableDialog;

        public DiningHallLoadTask(DiningHallScreen screen, String url) {
            super(url);

            this.screen = screen;
        }

        /**
         * With entries, shows the stored tab again and replays its click to redraw it. With none,
         * shows the empty view with the open-now or all-halls message, and leaves the text alone
         * on the map tab.
         */
        protected void onCampusLoaded(VCardEntry[] universities) {
            // Progress is hidden before the replayed click, so onClick picks the no-halls text
            // rather than the loading text.
            screen.setProgressVisible(false);

            int selectedTab = ((View) screen.headerTitle.getTag()).getId();

            if (universities.length > 0) {
                screen.emptyView.setVisibility(View.GONE);
                screen.selectTab(selectedTab);
                if (selectedTab == R.id.dining_open_now_button_id) {
                    screen.emptyView.setVisibility(screen.unrestrictedAdapter.getCount() == 0
                            && screen.restrictedAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                }
                screen.onClick((View) screen.headerTitle.getTag());

            } else {
                screen.emptyView.setVisibility(View.VISIBLE);
                if (selectedTab == R.id.dining_open_now_button_id)
                    screen.emptyView.setText(screen.getString(R.string.no_dining_halls_open));
                else if (selectedTab == R.id.dining_all_button_id)
                    screen.emptyView.setText(screen.getString(R.string.no_dining_halls));
                else
                    return;
            }
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // The dialog has one close button; because the screen is its dismiss listener, closing
            // it finishes the screen through onDismiss.
            if (values == null) { //dining hall update failed
                if (!screen.isFinishing()) {
                    if (unableDialog == null || !unableDialog.isShowing()) {

                        unableDialog = DialogFactory.createTwoButtonDialog(screen,
                                screen.getString(R.string.unable_dining_msg),
                                screen.getString(R.string.close), null, null);

                        unableDialog.setOnDismissListener(screen);
                        unableDialog.show();
                    }
                }
            }
        }

        @Override
        protected VCardEntry[] fetchMeals(Object... e) {
            // Runs on the background thread; the building join starts only after the meals are
            // back.
            VCardEntry[] meals = super.fetchMeals(e);
            if (hasBuildingsUrl()) {
                new BuildingDataTask().execute();
            }

            return (meals);
        }

        @Override
        protected Object doInBackground(Object[] e) {
            return fetchMeals(e);
        }

        @Override
        protected void onPostExecute(Object result) {
            onCampusLoaded((VCardEntry[]) result);
        }

        @Override
        protected void onPreExecute() {
            screen.setProgressVisible(true);
        }
    }

    /**
     * onPreExecute clears the map and markerOptionsMap, the background step filters the buildings
     * before the base class builds options, and onPostExecute places the markers through
     * applyBounds.
     */
    private static class MapMarkersTask extends MarkerBuildTask {

        protected DiningHallScreen screen;

        MapMarkersTask(DiningHallScreen activity) {
            super(activity.markerOptionsMap);
            this.screen = activity;
        }

        /**
         * Returns one new entry per hall listed under each building's id, with the hall's name in
         * X-D-BLDG-EXTRA-NAME; with a query, only halls whose own or building name contains it are
         * kept. Example: a building holding "North Grill" and "Cafe" with query "cafe" gives one
         * entry tagged "Cafe". As in any TreeSet, entries its comparator ranks equal are kept
         * once.
         */
        private synchronized TreeSet<VCardEntry> filterBuildings(TreeSet<VCardEntry> buildings) {
            TreeSet<VCardEntry> filteredList = null;
            if (buildings != null && buildings.size() > 0) {

                // one copy of the building per dining hall it holds, limited to halls matching the search query

                if (!CommonUtils.isBlank(screen.searchQuery)) {
                    filteredList = new TreeSet<VCardEntry>(new SortUtils.KeyComparator());

                    for (VCardEntry course : buildings) {
                        TreeSet<VCardEntry> coursesByName = PushNotificationStateStore.sortedCoursesByName.get(course.parseData("X-D-BLDG-ID"));

                        for (VCardEntry c : coursesByName) {

                            String courseName = c == null ? null : c.getString("X-D-BLDG-NAME");

                            if (c != null && c.getName().toLowerCase().contains(screen.searchQuery) || (courseName != null && courseName.toLowerCase().contains(screen.searchQuery))) {
                                VCardEntry courseCopy = new VCardEntry(course.getData());
                                courseCopy.setString("X-D-BLDG-EXTRA-NAME", c.getName());
                                filteredList.add(courseCopy);
                            }
                        }
                    }
                } else {
                    filteredList = new TreeSet<VCardEntry>(new SortUtils.KeyComparator());
                    for (VCardEntry course : buildings) {

                        TreeSet<VCardEntry> coursesByName = PushNotificationStateStore.sortedCoursesByName.get(course.parseData("X-D-BLDG-ID"));

                        for (VCardEntry c : coursesByName) {
                            if (c != null) {
                                VCardEntry courseCopy = new VCardEntry(course.getData());
                                courseCopy.setString("X-D-BLDG-EXTRA-NAME", c.getName());
                                filteredList.add(courseCopy);
                            }
                        }
                    }
                }
            }

            // Only null or empty input reaches this point, and it is passed through unchanged.
            if (filteredList == null) {
                filteredList = buildings;
            }
            return filteredList;
        }


        @Override
        protected LatLngBounds.Builder buildMarkers(TreeSet<VCardEntry>... params) {
            TreeSet<VCardEntry> buildings = null;
            if (params != null && params.length > 0) {
                buildings = params[0];
            }

            buildings = filterBuildings(buildings);

            return super.buildMarkers(buildings);
        }

        @Override
        protected BitmapDescriptor pinIcon(VCardEntry location) {
            VCardEntry[] courseList = PushNotificationStateStore.sortedCourseSet.toArray(new VCardEntry[0]);

            VCardEntry course = null;

            for (int i = 0; i < courseList.length; ++i) {
                String courseId = courseList[i].getString("X-D-BLDG-ID");

                if (location.getString("X-D-BLDG-ID").equals(courseId)) {
                    course = courseList[i];
                    break;
                }
            }

            if (course != null) {
                String key = course.getString("X-D-BLDG-ID");
                TreeSet<VCardEntry> tempCourses = null;
                VCardEntry tempCourse = null;

                if (!CommonUtils.isBlank(key)) {
                    tempCourses = PushNotificationStateStore.sortedCoursesByName.get(key);
                    if (tempCourses != null) {
                        tempCourse = tempCourses.first();
                    }
                }

                if (tempCourse != null) {
                    IconResult iconOpen = DiningHallTask.findOpenMeal(tempCourse, screen.dayOffset);
                    int iconId = iconOpen == null ? R.drawable.icon_closed : iconOpen.column;

                    return BitmapDescriptorFactory.fromResource(iconId);
                }
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] e) {
            // Recasts the Object[] parameters as TreeSet[] to fit the varargs buildMarkers.
            return buildMarkers(java.util.Arrays.copyOf(e, e.length, TreeSet[].class));
        }

        @Override
        public void onPostExecute(Object result) {
            applyBounds((LatLngBounds.Builder) result);
        }

        /**
         * Clears the map, then rebuilds markerMap from markerOptionsMap only when the map exists.
         * The camera moves once the map has loaded. Several markers fit the bounds with 50 px
         * padding, falling back to 0 if that throws. A single marker is centred at zoom 17. Errors
         * are only printed.
         */
        public void applyBounds(final LatLngBounds.Builder bounds) {
            try {
                screen.setProgressVisible(false); //turn loading off

                // Emptied first so markers from an earlier run do not stay mapped.
                screen.markerMap.clear();

                if (screen.isMapReady()) {
                    screen.googleMap.clear();
                }

                if (!screen.markerOptionsMap.isEmpty()) {
                    for (MarkerOptions key : screen.markerOptionsMap.keySet()) {

                        if (screen.isMapReady()) {
                            Marker marker = screen.googleMap.addMarker(key);

                            screen.markerMap.put(marker, screen.markerOptionsMap.get(key));
                        }
                    }

                    final LatLngBounds latLngBounds = bounds.build();
                    screen.googleMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {

                        @Override
                        public void onMapLoaded() {

                            if (screen.markerMap.size() > 1) {
                                try {
                                    screen.googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 50));
                                } catch (IllegalStateException e) {
                                    //Map size is 0, just zoom into area
                                    screen.googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(latLngBounds, 0));
                                }
                            } else {
                                screen.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLngBounds.getCenter(), 17.0f));
                            }

                        }
                    });
                }
            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
        }

        @Override
        protected void onPreExecute() {
            screen.setProgressVisible(true);

            if (screen.isMapReady()) {
                screen.googleMap.clear();
            }

            screen.markerOptionsMap.clear();
        }
    }

    /**
     * After the base load, joins each hall in courseList to its building by X-D-BLDG-ID. Normally
     * only the selected campus's buildings, found by X-D-LOC, are used. When no usable campus
     * exists, the maps module is absent, a buildings URL is set and campuses are loaded, every
     * campus's buildings are used. The base result is returned unchanged.
     */
    private static class BuildingDataTask extends BuildingsFetchTask {
        @Override
        protected Map<String, TreeSet<VCardEntry>> loadBuildings(Object... e) {
            Map<String, TreeSet<VCardEntry>> buildings = super.loadBuildings(e);

            // give each dining hall its building's name and category and index the halls by building id
            TreeSet<VCardEntry> updateBuildings = new TreeSet<VCardEntry>(new SortUtils.KeyComparator());
            if (PushNotificationStateStore.selectedCampus != null && !CommonUtils.isBlank(PushNotificationStateStore.selectedCampus.getString("X-D-LOC"))) {

                TreeSet<VCardEntry> campusBuildings = PushNotificationStateStore.buildingsByLocation.get(PushNotificationStateStore.selectedCampus.getString("X-D-LOC"));

                if (campusBuildings != null) {

                    for (VCardEntry building : campusBuildings) {
                        // In the all-campus branch this set keeps growing across campuses, so
                        // later passes also match against earlier campuses' buildings.
                        updateBuildings.add(new VCardEntry(new Hashtable<String, String>(building.getData())));
                    }

                    VCardEntry[] courses = PushNotificationStateStore.courseList.toArray(new VCardEntry[0]);

                    VCardEntry[] buildingArray;
                    for (int i = 0; i < courses.length; ++i) {
                        String courseId = courses[i].getString("X-D-BLDG-ID");
                        VCardEntry course = null;
                        if (!CommonUtils.isBlank(courseId)) {
                            // The inner loop stops at the first building whose id matches, so a
                            // hall joins at most one building per pass.
                            buildingArray = updateBuildings.toArray(new VCardEntry[0]);
                            for (int j = 0; j < buildingArray.length; ++j) {
                                String buildingId = buildingArray[j].getString("X-D-BLDG-ID");
                                if (!CommonUtils.isBlank(buildingId) && buildingId.equals(courseId)) {
                                    course = new VCardEntry(new Hashtable<String, String>(buildingArray[j].getData()));
                                    VCardEntry courseCopy = new VCardEntry(new Hashtable<String, String>(courses[i].getData()));

                                    courseCopy.setString("X-D-BLDG-NAME", course.getName());
                                    courseCopy.setString("X-D-CATEGORY-NAME",
                                            course.getCategories());

                                    // contains relies on the TreeSet comparator, so each building
                                    // is added once and its hall set is created only then.
                                    if (!PushNotificationStateStore.sortedCourseSet.contains(course)) {
                                        PushNotificationStateStore.sortedCourseSet.add(course);

                                        if (!PushNotificationStateStore.sortedCoursesByName.containsKey(course.getString("X-D-BLDG-ID"))) {
                                            PushNotificationStateStore.sortedCoursesByName.put(course.getString("X-D-BLDG-ID"), new TreeSet<VCardEntry>(new SortUtils.KeyComparator()));
                                        }
                                    }

                                    // Every matching hall is added, including into a set created
                                    // in an earlier pass.
                                    TreeSet<VCardEntry> courseTreeSet = PushNotificationStateStore.sortedCoursesByName.get(course.getString("X-D-BLDG-ID"));

                                    if (courseTreeSet != null) {
                                        courseTreeSet.add(courseCopy);
                                    }
                                    // toArray copies references only, so these fields land on the
                                    // entries held in courseList, which the list tabs show.
                                    courses[i].setString("X-D-BLDG-NAME", course.getName());
                                    courses[i].setString("X-D-CATEGORY-NAME",
                                            course.getCategories());
                                    break;
                                }
                            }
                        }
                    }
                }
            } else if (!ModuleConfig.hasModule(MapsModule.moduleName, MapsModule.rootVcName) && UrlValidator.hasBuildingsUrl() && !PushNotificationStateStore.campuses.isEmpty()) {
                VCardEntry[] buildingArray = null;

                for (VCardEntry university : PushNotificationStateStore.campuses) {
                    String universityId = university.getString("X-D-LOC");
                    if (!CommonUtils.isBlank(universityId)) {
                        TreeSet<VCardEntry> campusBuildings = PushNotificationStateStore.buildingsByLocation.get(universityId);

                        if (campusBuildings != null) {
                            for (VCardEntry building : campusBuildings) {
                                updateBuildings.add(new VCardEntry(new Hashtable<String, String>(building.getData())));
                            }

                            VCardEntry[] courses = PushNotificationStateStore.courseList.toArray(new VCardEntry[0]);

                            for (int i = 0; i < courses.length; ++i) {
                                String courseId = courses[i].getString("X-D-BLDG-ID");
                                VCardEntry course = null;
                                if (!CommonUtils.isBlank(courseId)) {
                                    buildingArray = updateBuildings.toArray(new VCardEntry[0]);
                                    for (int j = 0; j < buildingArray.length; ++j) {
                                        String buildingId = buildingArray[j].getString("X-D-BLDG-ID");
                                        if (!CommonUtils.isBlank(buildingId) && buildingId.equals(courseId)) {
                                            course = new VCardEntry(new Hashtable<String, String>(buildingArray[j].getData()));
                                            VCardEntry courseCopy = new VCardEntry(new Hashtable<String, String>(courses[i].getData()));

                                            courseCopy.setString("X-D-BLDG-NAME", course.getName());
                                            courseCopy.setString("X-D-CATEGORY-NAME",
                                                    course.getCategories());

                                            if (!PushNotificationStateStore.sortedCourseSet.contains(course)) {
                                                PushNotificationStateStore.sortedCourseSet.add(course);
                                                if (!PushNotificationStateStore.sortedCoursesByName.containsKey(course.getString("X-D-BLDG-ID"))) {
                                                    PushNotificationStateStore.sortedCoursesByName.put(
                                                            course.getString("X-D-BLDG-ID"),
                                                            new TreeSet<VCardEntry>(new SortUtils.KeyComparator()));
                                                }
                                            }

                                            TreeSet<VCardEntry> courseTreeSet =
                                                    PushNotificationStateStore.sortedCoursesByName.get(
                                                            course.getString("X-D-BLDG-ID"));

                                            if (courseTreeSet != null) {
                                                courseTreeSet.add(courseCopy);
                                            }
                                            courses[i].setString("X-D-BLDG-NAME",
                                                    course.getName());
                                            courses[i].setString("X-D-CATEGORY-NAME",
                                                    course.getCategories());
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return buildings;
        }

        @Override
        protected Object doInBackground(Object[] e) {
            return loadBuildings(e);
        }
    }

    /**
     * Inner, not static: it reads loadingDialog and mapType and calls loadCampuses on the
     * enclosing screen.
     */
    private class CampusLoadTask extends BuildingsTask {

        private DiningHallScreen screen;

        CampusLoadTask(DiningHallScreen screen) {
            super(screen);
            this.screen = screen;
        }

        /**
         * Unless the screen is finishing, it closes the loading dialog. When data came back and
         * mapType is 2, it restores a saved campus, asks for one if still none, and shows the
         * header button for more than one campus. The screen is removed from screenEntryList in
         * every case.
         */
        protected void onDataLoaded(Map<String, TreeSet<VCardEntry>> courses) {
            if (!screen.isFinishing()) {
                if (loadingDialog != null)
                    loadingDialog.dismiss();

                if (courses != null && mapType == 2) {
                    if (PushNotificationStateStore.selectedCampus == null) {
                        restoreSelectedCampus();
                    }

                    if (!PushNotificationStateStore.campuses.isEmpty()) {
                        if (PushNotificationStateStore.selectedCampus == null) {
                            loadCampuses(true);
                        }

                        if (PushNotificationStateStore.campuses.size() > 1) {
                            screen.setHeaderButtonsVisible(true, false, false, false);
                        }
                    }
                }
            }
            if (PushNotificationStateStore.screenEntryList != null && PushNotificationStateStore.screenEntryList.size() > 0)
                PushNotificationStateStore.screenEntryList.remove(screen);
        }

        @Override
        protected void onPostExecute(Object result) {
            onDataLoaded((Map<String, TreeSet<VCardEntry>>) result);

        }
    }

    @Override
    public String getSubtitle() {
        return searchQuery;
    }

    @Override
    public int getIconResId() {
        // Reports dayOffset through the ItemLabels contract.
        return dayOffset;
    }

    /**
     * Resumes the map fragment, whose lifecycle this screen forwards by hand, if it is not already
     * resumed.
     */
    @Override
    public void onAttachedToWindow() {
        if (mapFragment != null && !(mapFragment.isResumed()))
            mapFragment.onResume();

        super.onAttachedToWindow();
    }

    /**
     * Central dispatcher for the header, popup, map controls, tabs, date arrows and list rows;
     * other methods call it directly with a tab button to redraw that tab.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_header_navigation_id:
            case R.id.header_button_left_id: //close button on banner and "home" action banner button
                finish();
                break;

            case R.id.header_overflow_view_id:
                showCampusMenu(v);
                break;

            case R.id.popup_list_item_id:

                if (headerBar.isShowing()) {
                    headerBar.dismiss();
                }

                String popupTag = (String) v.getTag();

                // The tag is compared with the campus selector text, the single item that
                // showCampusMenu adds.
                if (getString(R.string.campus_selector).equals(popupTag)) {


                    loadCampuses(false);

                }

                break;


            // Toggles my-location. Turning it off also clears the marker options and asks for the
            // map again, so onMapReady resets the listeners and camera. Without permission it asks
            // with request code 204, and onRequestPermissionsResult repeats the toggle.
            case R.id.maps_gps_button_id:
                if (googleMap != null) {
                    if (Util.hasLocationPermission(this)) {
                        boolean myLocEnabled = googleMap.isMyLocationEnabled();
                        if (myLocEnabled) {

                            googleMap.setMyLocationEnabled(false);

                            markerOptionsMap.clear();

                            mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.dining_mapview_id);

                            try {

                                mapFragment.onCreate(savedMapState);
                                mapFragment.getMapAsync(this);
                            } catch (Throwable e) {
                                ThrowableExtension.printStackTrace(e);
                            }
                        } else {
                            googleMap.setMyLocationEnabled(true);
                        }
                    } else {
                        ActivityCompat.requestPermissions(this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                204);
                    }
                }
                break;


            case R.id.maps_map_button_id:
                if (googleMap != null) {
                    // GoogleMap.MAP_TYPE_NORMAL is 1 and MAP_TYPE_SATELLITE is 2.
                    googleMap.setMapType(1);
                }
                break;


            case R.id.maps_satellite_button_id:
                if (googleMap != null) {
                    googleMap.setMapType(2);
                }
                break;

            case R.id.dining_all_button_id:
                selectTab(R.id.dining_all_button_id);
                // Stored so that loads, date changes and searches redraw this tab.
                headerTitle.setTag(v);

                if (isMapReady() && mapFragment != null && mapFragment.getView() != null)
                    mapFragment.getView().setVisibility(View.GONE);

                mapFooter.setVisibility(View.GONE);
                currentStatus = isProgressShowing() ? getString(R.string.loading) : getString(R.string.no_dining_halls);
                emptyView.setText(currentStatus);
                showAllList(PushNotificationStateStore.courseList.toArray(new VCardEntry[0]));
                break;

            case R.id.dining_map_button_id:
                selectTab(R.id.dining_map_button_id);
                headerTitle.setTag(v);

                emptyView.setVisibility(View.GONE);

                if (isMapReady() && mapFragment != null && mapFragment.getView() != null) {
                    mapFragment.getView().setVisibility(View.VISIBLE);
                    googleMap.setMapType(1);
                }

                mapFooter.setVisibility(View.VISIBLE);
                // A new task runs on each visit, so pins follow the current dayOffset and search.
                new MapMarkersTask(this).execute(PushNotificationStateStore.sortedCourseSet);
                break;

            case R.id.dining_open_now_button_id:
                selectTab(R.id.dining_open_now_button_id);
                headerTitle.setTag(v);

                if (isMapReady() && mapFragment != null && mapFragment.getView() != null)
                    mapFragment.getView().setVisibility(View.GONE);

                mapFooter.setVisibility(View.GONE);
                currentStatus = isProgressShowing() ? getString(R.string.loading) : getString(R.string.no_dining_halls_open);
                emptyView.setText(currentStatus);
                updateLists(PushNotificationStateStore.courseList.toArray(new VCardEntry[0]));
                // The empty view shows only when both lists are empty.
                emptyView.setVisibility(unrestrictedAdapter.getCount() == 0 && restrictedAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                break;

            case R.id.dining_date_navigator_prev_button_id:
            case R.id.dining_date_navigator_next_button_id:
                // Date changes are ignored while a load is in progress.
                if (isProgressShowing()) break;

                // Prev gives -1 and next gives +1; from offset 0 with menuDays=3, next gives 1 and
                // enables both arrows.
                int offset = -1;
                if (v.getId() == R.id.dining_date_navigator_next_button_id) {
                    offset = 1;
                }
                dayOffset += offset;
                updateNavArrows(dayOffset, menuDays);
                updateNavArrowColors();

                updateDateTitle();
                // Replays the current tab so its lists and icons use the new dayOffset.
                v = (View) headerTitle.getTag();
                onClick(v); //recursion
                break;

            case R.id.list_item_id:

                // The detail screen reads the hall from the shared store; the extras carry
                // dayOffset under the index key and menuDays under the map-type key.
                PushNotificationStateStore.selectedDiningHall = (VCardEntry) v.getTag();

                Intent intent = new Intent(this, DiningHallDetailScreen.class);
                intent.putExtra("com.dub.app.index", dayOffset);
                intent.putExtra("com.dub.app.map_type", menuDays);
                intent.putExtra("com.dub.app.banner_button_label", getString(R.string.back));
                intent.putExtra("com.dub.app.banner_title", headerTitle.getText());
                // CLEAR_TOP with SINGLE_TOP reuses a detail screen already in the task instead of
                // stacking another.
                intent.setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                                Intent.FLAG_ACTIVITY_SINGLE_TOP);


                startActivity(intent);
                Analytics.getInstance().trackEvent(Analytics.EVENT_DETAIL);
                break;

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Order matters: the views and both adapters must exist before initTabs, because its click
        // calls updateLists and writes to emptyView.
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        unrestrictedLabel = getString(R.string.unrestricted_string);
        restrictedLabel = getString(R.string.restricted_string);

        setContentView(R.layout.screen_dining_hall);

        Intent intent = getIntent();

        String bannerTitle = intent.getStringExtra("com.dub.app.banner_title");

        if (bannerTitle == null) {
            bannerTitle = getString(R.string.dining_hall);
        }

        // Defaults to 2, the value CampusLoadTask checks for.
        mapType = intent.getIntExtra("com.dub.app.map_type", 2);

        findViewById(R.id.maps_gps_button_id).setOnClickListener(this);
        findViewById(R.id.maps_map_button_id).setOnClickListener(this);
        findViewById(R.id.maps_satellite_button_id).setOnClickListener(this);

        findViewById(R.id.maps_gps_button_id).setContentDescription(getString(R.string.talkback_gps_button_string));
        findViewById(R.id.maps_map_button_id).setContentDescription(getString(R.string.talkback_map_button_string));
        findViewById(R.id.maps_satellite_button_id).setContentDescription(getString(R.string.talkback_satellite_button_string));


        dateTitle = (TextView) findViewById(R.id.dining_date_title_id);
        headerTitle = (TextView) findViewById(R.id.header_title_id);
        // The header gets a back button labelled home when there is no connection.
        if (isConnected()) {
            setupHeader(bannerTitle, this);
        } else {
            setupHeaderWithBack(bannerTitle, getString(R.string.home), this);
        }

        emptyView = (TextView) findViewById(R.id.dining_hall_empty);
        currentStatus = getString(R.string.no_dining_halls_open);
        emptyView.setText(currentStatus);
        emptyView.setTextSize(12);

        prevButton = (ImageView) findViewById(R.id.dining_date_navigator_prev_button_id);
        prevButton.setOnClickListener(this);
        nextButton = (ImageView) findViewById(R.id.dining_date_navigator_next_button_id);
        nextButton.setOnClickListener(this);
        mapFooter = findViewById(R.id.maps_footer_id);

        allList = (ListView) findViewById(R.id.dining_all_id);

        allList.setEmptyView(emptyView);

        // Hidden until a load or tab click decides whether there is anything to show.
        emptyView.setVisibility(View.GONE);

        ListView list = (ListView) findViewById(R.id.dining_unrestricted_list_id);
        // The unrestricted adapter keeps the base icons; the restricted one below overrides
        // getItemIcon with the restricted meal for dayOffset, or the closed icon when none is
        // found.
        unrestrictedAdapter = new FacilityAdapter(this, this,
                this, new View[]{list, findViewById(R.id.dining_unrestricted_header_id)}) {
            @Override
            protected String getHeaderText(int position) {
                return unrestrictedLabel +
                        " (" + position + ")";
            }

        };
        list.setAdapter(unrestrictedAdapter);
        list = (ListView) findViewById(R.id.dining_restricted_list_id);
        restrictedAdapter = new FacilityAdapter(this, this,
                this, new View[]{list, findViewById(R.id.dining_restricted_header_id)}) {
            @Override
            protected String getHeaderText(int position) {
                return restrictedLabel +
                        " (" + position + ")";
            }

            @Override
            protected IconResult getItemIcon(int position) {

                VCardEntry course = visibleItems[position];

                IconResult iconRestricted = DiningHallTask.findRestrictedMeal(course, dayOffset);
                if (iconRestricted == null) {
                    iconRestricted = new IconResult(R.drawable.icon_closed, 1);
                }

                return iconRestricted;
            }
        };

        list.setAdapter(restrictedAdapter);

        // select the tab given by the intent, the open-now tab by default
        initTabs(getIntent().getIntExtra("com.dub.app.index", R.id.dining_open_now_button_id));

        url = ModuleConfig.eventSettings.getResource().getString("url");

        // Read after initTabs; the initial tab click does not use it.
        menuDays = CommonUtils.parseIntOrZero(ModuleConfig.eventSettings.getResource().getString("menudays"));

        setDateText(dateTitle, DayBounds.startOfDayFromNow(dayOffset));

        updateNavArrows(dayOffset, menuDays);
        updateNavArrowColors();

        searchBox = (ThresholdEditText) findViewById(R.id.dining_search_id);

        // The listener's threshold is set to 500 ms.
        searchBox.setThresholdMillis(500/*ms*/);
        searchBox.setOnThresholdTextChanged(new ThresholdEditText.ThresholdTextListener() {
            @Override
            public void onThresholdTextChanged(Editable s) {

                // Normalizes the query once, then redraws whichever tab is selected. On the map
                // tab nothing happens while a load is in progress.
                searchQuery = s.toString().trim().toLowerCase();
                if (((View) headerTitle.getTag()).getId() == R.id.dining_all_button_id) {
                    showAllList(PushNotificationStateStore.courseList.toArray(new VCardEntry[0]));
                    if (allList.getAdapter() != null) {
                        ((BaseAdapter) allList.getAdapter()).notifyDataSetChanged();
                    }
                } else if (((View) headerTitle.getTag()).getId() == R.id.dining_open_now_button_id) {
                    updateLists(PushNotificationStateStore.courseList.toArray(new VCardEntry[0]));

                    if (unrestrictedAdapter != null) {
                        unrestrictedAdapter.notifyDataSetChanged();
                    }

                    if (restrictedAdapter != null) {
                        restrictedAdapter.notifyDataSetChanged();
                    }

                    emptyView.setVisibility(unrestrictedAdapter.getCount() == 0 && restrictedAdapter.getCount() == 0 ? View.VISIBLE : View.GONE);

                } else if (((View) headerTitle.getTag()).getId() == R.id.dining_map_button_id) {
                    if (!isProgressShowing()) {
                        new MapMarkersTask(DiningHallScreen.this).execute(PushNotificationStateStore.sortedCourseSet);
                        showAllList(PushNotificationStateStore.courseList.toArray(new VCardEntry[0]));
                    }
                }


            }
        });



        ImageView cancelSearchButton = (ImageView)findViewById(R.id.dining_cancel_search_button);

        cancelSearchButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                searchBox.getText().clear();



            }

        });

        LightingColorFilter textColor = new LightingColorFilter (android.R.color.black, 0);

        Resources res = getResources();
        Drawable image = res.getDrawable(R.drawable.icon_action_cancel);

        image.setColorFilter(textColor);

        cancelSearchButton.setImageDrawable(image);

        hideKeyboard();

        // The map fragment's lifecycle is driven by hand from here, onResume, onPause and
        // onLowMemory; any failure while setting it up is only printed.
        markerOptionsMap.clear();

        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.dining_mapview_id);

        savedMapState = savedInstanceState;

        try {
            mapFragment.onCreate(savedMapState);

            // The map stays hidden until the map tab is chosen.
            mapFragment.getView().setVisibility(View.GONE);
            mapFragment.getMapAsync(this);
        } catch (Throwable e) {
            ThrowableExtension.printStackTrace(e);
        }

        findViewById(R.id.dining_date_header_id).setOnClickListener(null);
        findViewById(R.id.dining_date_navigator_prev_button_id).setContentDescription(getString(R.string.dinning_hall_previous_date_content_desc));
        findViewById(R.id.dining_date_navigator_next_button_id).setContentDescription(getString(R.string.dinning_hall_next_date_content_desc));
        findViewById(R.id.dining_navigator_id).setOnClickListener(null);
        findViewById(R.id.dining_search_container_id).setOnClickListener(null);
        findViewById(R.id.dining_cancel_search_button).setContentDescription(getString(R.string.talkback_cancel_search_button_string));
        findViewById(R.id.dining_indicator_container_id).setOnClickListener(null);
        findViewById(R.id.dining_unrestricted_header_id).setOnClickListener(null);

        findViewById(R.id.close_btn).setContentDescription(getString(R.string.dinning_hall_close_icon_content_desc));
        findViewById(R.id.open_btn).setContentDescription(getString(R.string.dinning_hall_open_icon_content_desc));
        findViewById(R.id.restricted_btn).setContentDescription(getString(R.string.dinning_hall_restricted_icon_content_desc));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The campus item, id 100, appears only when notifications are disabled and either the
        // maps module or a buildings URL exists; onMenuItemSelected repeats the notifications
        // check.
        if (!PushNotificationStateStore.isNotificationsEnabled && (ModuleConfig.hasModule(MapsModule.moduleName, MapsModule.rootVcName) ||
                UrlValidator.hasBuildingsUrl())) {
            menu.add(Menu.NONE, 100, Menu.NONE, getString(R.string.campus_selector)).setIcon(R.drawable.icon_menu_campus);
        }

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Registered on the load-failure dialog, so dismissing it closes the screen.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapFragment != null) {
            mapFragment.onLowMemory();
        }


    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {

        if (!PushNotificationStateStore.isNotificationsEnabled && item.getItemId() == 100) {
            loadCampuses(false);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mapFragment != null) {
            mapFragment.onPause();
        }
    }

    /**
     * Code 204 matches the GPS request in onClick; once permission is granted, the same
     * my-location toggle runs here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {


        switch (requestCode) {
            case 204: {

                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (googleMap.isMyLocationEnabled()) {
                        googleMap.setMyLocationEnabled(false);


                        markerOptionsMap.clear();
                        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.dining_mapview_id);

                        if (mapFragment != null) {

                            try {
                                mapFragment.onCreate(savedMapState);
                                mapFragment.getMapAsync(this);
                            } catch (Throwable e) {
                                ThrowableExtension.printStackTrace(e);
                            }
                        }
                    } else {
                        googleMap.setMyLocationEnabled(true);
                    }
                }
                return;
            }

        }
    }

    @Override
    protected void onResume() {
        // Each resume settles the campus and reloads the dining halls, then resumes the
        // hand-managed map fragment.
        super.onResume();

        // if a valid campus hasn't yet been chosen, check to see if there is
        // one already and use it if so.  else, load the campuses.

        loadCampuses(true);

        if (!PushNotificationStateStore.campuses.isEmpty() &&
                PushNotificationStateStore.campuses.size() > 1) {
            setHeaderButtonsVisible(true, false, false, false);
        }


        if (!CommonUtils.isBlank(url) && UrlValidator.isValidUrl(url)) {
            new DiningHallLoadTask(this, url).execute();
        }

        if (mapFragment != null) {
            mapFragment.onResume();
        }
    }

    /**
     * onStart runs before onResume, so a stored campus is restored before loadCampuses(true) could
     * ask for one.
     */
    @Override
    protected void onStart() {
        super.onStart();
        if (PushNotificationStateStore.selectedCampus == null) {
            restoreSelectedCampus();
        }
    }

    /**
     * Rebuilds the campus from the value campusSelectListener stored under the same key.
     */
    private void restoreSelectedCampus() {
        if (PropertyStore.getInstance().getPropertyValue("com.dub.app.map_campus_selected") != null) {
            PushNotificationStateStore.selectedCampus = new VCardEntry(PropertyStore.getInstance().getPropertyValue("com.dub.app.map_campus_selected"));
        }
    }

    /**
     * Does nothing once the screen is destroyed or finishing, or without a buildings URL. Under
     * the lock, a showing loading dialog means a load is already running, so no second
     * CampusLoadTask starts; onDataLoaded dismisses the dialog.
     */
    @Override
    public void refresh() {
        if (isDestroyed()) return;
        if (isFinishing()) return;
        if (hasBuildingsUrl()) {
            synchronized (refreshLock) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    return;
                }

                try {
                    loadingDialog = DialogFactory.createProgressDialog(this, getString(R.string.please_wait), getString(R.string.loading));
                    loadingDialog.setCancelable(false);
                    loadingDialog.show();

                    new CampusLoadTask(this).execute();

                    return;
                } catch (RuntimeException re) {
                    ThrowableExtension.printStackTrace(re);
                    return;
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }

    }

    /**
     * Every launch from this screen, including the detail screen, goes through the side bar
     * activity when one is set. If no campuses are loaded, a background reload of building data
     * starts as well.
     */
    @Override
    public void startActivity(Intent intent) {

        if (PushNotificationStateStore.sideBarActivity != null) {
            PushNotificationStateStore.sideBarActivity.handleNewIntent(intent);
        } else {
            super.startActivity(intent);
        }

        if (PushNotificationStateStore.campuses.isEmpty()) {

            new TaskExecutor<Object>().submit(new Runnable() {
                                                  @Override
                                                  public void run() {
                                                      BuildingsTask makeLive = new BuildingsTask();
                                                      makeLive.reload();

                                                  }
                                              }
            );
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        if (isFinishing()) {
            return; //do not do anything if we are finished
        }

        // Stored only after the finishing check; isMapReady and every map call depend on this
        // field.
        googleMap = map;

        googleMap.setInfoWindowAdapter(new MapInfoWindowAdapter(getLayoutInflater()));

        googleMap.setOnMarkerClickListener((GoogleMap.OnMarkerClickListener) this);
        googleMap.setOnInfoWindowClickListener((GoogleMap.OnInfoWindowClickListener) this);
        googleMap.setOnMarkerDragListener((GoogleMap.OnMarkerDragListener) this);

        googleMap.setContentDescription("Map");

        LatLng centerPoint = new LatLng(38.887563, -77.019929);

        // Starts at a fixed point at zoom 4 until applyBounds moves the camera to the markers.
        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centerPoint, 4.0F));


    }

    /**
     * Called after dayOffset changes so the title shows the day the lists now use.
     */
    private void updateDateTitle() {
        long day = DayBounds.startOfDayFromNow(dayOffset);
        setDateText(dateTitle, day);


    }

    /**
     * Reads the enabled state, so it must run after updateNavArrows. Disabled arrows take the
     * third gradient color when there are at least three, otherwise the disabled text color. Fresh
     * drawables are loaded each time.
     */
    private void updateNavArrowColors() {
        LightingColorFilter textColor = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);
        LightingColorFilter navigatorColor = null;

        int[] buttonColors = Style.getButtonDisabledGradientColors(this);

        if (buttonColors != null && buttonColors.length > 2) {
            navigatorColor = new LightingColorFilter(buttonColors[2], 0);
        } else {
            navigatorColor = new LightingColorFilter(Style.getTextButtonDisabledColor(this), 0);
        }

        Resources res = getResources();
        Drawable leftImage = res.getDrawable(R.drawable.icon_action_prev);
        Drawable rightImage = res.getDrawable(R.drawable.icon_action_next);

        if (prevButton.isEnabled()) {
            leftImage.setColorFilter(textColor);
        } else {
            leftImage.setColorFilter(navigatorColor);
        }

        if (nextButton.isEnabled()) {
            rightImage.setColorFilter(textColor);
        } else {
            rightImage.setColorFilter(navigatorColor);
        }

        prevButton.setImageDrawable(leftImage);
        nextButton.setImageDrawable(rightImage);
    }

    /**
     * googleMap is set only in onMapReady.
     */
    private boolean isMapReady() {
        return googleMap != null;
    }

    /**
     * Resolves the marker to its building entry, then looks among that building's halls for one
     * whose name equals the X-D-BLDG-EXTRA-NAME that filterBuildings set. With no match, the
     * building entry itself is shown. The detail screen opens through StartActivityTask, and
     * errors are only printed.
     */
    @Override
    public void onInfoWindowClick(Marker marker) {

        try {
            VCardEntry location = markerMap.get(marker);
            VCardEntry course = location;


            if (location != null) {

                TreeSet<VCardEntry> courses = PushNotificationStateStore.sortedCoursesByName.get(location.getString("X-D-BLDG-ID"));

                VCardEntry[] coursesArray = courses.toArray(new VCardEntry[0]);
                String courseName;

                for (int i = 0; i < coursesArray.length; ++i) {
                    courseName = coursesArray[i].getName();

                    if (location.getString("X-D-BLDG-EXTRA-NAME").equals(courseName)) {
                        course = coursesArray[i];
                        break;
                    }
                }

                if (course != null) {
                    PushNotificationStateStore.selectedDiningHall = course;

                    final Intent detailIntent = new Intent(this, DiningHallDetailScreen.class);
                    detailIntent.putExtra("com.dub.app.index", dayOffset);
                    detailIntent.putExtra("com.dub.app.map_type", menuDays);
                    detailIntent.putExtra("com.dub.app.banner_button_label", getString(R.string.back));
                    detailIntent.putExtra("com.dub.app.banner_title",
                            headerTitle.getText());

                    new MapActivity.StartActivityTask(this, detailIntent).execute();


                    Analytics.getInstance().trackEvent(Analytics.EVENT_DETAIL);
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

    }
}
