package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.campus.app.AppConfig;
import com.campus.app.analytics.Analytics;
import com.c.a.courses.Addresses;
import com.c.a.courses.Addresses.Address2;
import com.c.a.courses.EmailList;
import com.c.a.courses.EmailList.EmailEntry;
import com.c.a.courses.PhoneNumbers;
import com.c.a.courses.PhoneNumbers.PhoneNumber;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.c.a.courses.VCard.VCardEntry;
import com.campus.app.core.storage.PropertyStore;
import com.campus.app.modules.MapsModule;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.common.IconResult;
import com.renrilor.south.florida.mobile.campuslife.common.MealTimes;
import com.renrilor.south.florida.mobile.campuslife.common.util.DayBounds;
import com.renrilor.south.florida.mobile.campuslife.common.util.UrlValidator;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.adapters.FacilityAdapter;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.DiningHallScreen;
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
import com.renrilor.south.florida.mobile.campuslife.widgets.TouchyWebView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that is its own listener for clicks, dialog dismissal, info-window clicks and map
 * readiness, so one onClick switch serves every button, list row and popup row of the screen; it
 * also passes itself three times to each FacilityAdapter it creates.
 */
public class TabletDiningHallScreen extends MapActivity implements DialogInterface.OnDismissListener, View.OnClickListener, ItemLabels, Refreshable, com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener, com.google.android.gms.maps.OnMapReadyCallback
{
    private static List<VCardEntry> halls;
    /**
     * Offset in days from today of the day being browsed; 0 is today, and the arrows keep it
     * between 0 and menuDays - 1. It is static so the static MarkerLoader can read it in pinIcon,
     * and onResume sets it back to 0.
     */
    private static int selectedDay;
    /**
     * Both group labels start with these defaults and are replaced by localized strings in
     * onCreate; the adapters' header text reads them each time it is built.
     */
    private static String unrestrictedLabel = "UnRestricted";
    private static String restrictedLabel = "Restricted";
    /**
     * A static lock, shared by every instance of this screen, so two refresh calls cannot both
     * find no wait dialog showing and both start a CampusDataLoader.
     */
    private static final Object dialogLock = new Object();

    /**
     * Parallel arrays: the code at index i in dayCodes is spelled out by the name at the same
     * index, which formatHoursLine uses to turn a day code such as TH into Thursday.
     */
    private static String[] dayCodes = { "SU", "MO", "TU", "WE", "TH", "FR", "SA" };
    private static String[] dayNames = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
    /**
     * Seven meal-option key suffixes; index i selects OPTION=i+1. Their count bounds the loops in
     * the fill*Hours methods, each of which has seven row views, a to g, to match.
     */
    String[] optionSuffixes = { ";OPTION=1", ";OPTION=2", ";OPTION=3", ";OPTION=4", ";OPTION=5", ";OPTION=6", ";OPTION=7" };

    // the number of days for which menus can be browsed.
    private int menuDays = -1;

    //views
    private TextView dateTitle;
    private TextView headerTitle;
    private ListView allList;
    private ImageView prevButton;
    private ImageView nextButton;
    private Button menuButton;
    private Button infoButton;
    private ThresholdEditText searchField;
    private ImageView cancelSearchButton;
    private TextView emptyView;
    private String emptyMessage;
    /**
     * The two toggle buttons and the list sections they reveal, at matching indexes (0 is open
     * now, 1 is all halls); setupToggleButtons fills both arrays and selectToggleButton walks them
     * together.
     */
    private View[] toggleButtons;
    private View[] toggleSections;
    private FacilityAdapter allAdapter;
    /**
     * The open-now section uses two adapters: openAdapter gets the halls filterByType keeps for
     * icon_open and restrictedAdapter those kept for icon_restricted, both recomputed by
     * updateListAdapters for selectedDay. allAdapter is only created by the first showHalls call.
     */
    private FacilityAdapter openAdapter;
    private FacilityAdapter restrictedAdapter;
    private LinearLayout mapSection;
    private LinearLayout detailsSection;
    private LinearLayout webContainer;
    private LinearLayout detailsContainer;
    private LayoutInflater inflater;
    private SupportMapFragment mapFragment;

    //campus dialog: asks the user to choose a campus
    private Dialog campusDialog;

    // the url the dining halls are requested from.
    private String diningUrl;

    // shown while the campus data is loading
    private Dialog waitDialog;

    // the map type passed in the intent
    private int mapType;
    // the text from the search field
    private String searchText;
    // whether the details section is visible
    private boolean detailsShown = false;

    // the map
    private com.google.android.gms.maps.GoogleMap googleMap;
    /**
     * Marker options built by the parent MarkerBuildTask, each linked to the building entry it
     * stands for; MarkerLoader clears this map before every build and applyMarkers turns it into
     * real markers.
     */
    private Map<MarkerOptions, VCardEntry> markerHalls = new HashMap<MarkerOptions, VCardEntry>();
    /**
     * Markers actually on the map, each linked to its entry; applyMarkers rebuilds it, and
     * focusMarker and onInfoWindowClick search it. An entry is only added after
     * googleMap.addMarker returns, so a marker found here means a map exists.
     */
    private Map<com.google.android.gms.maps.model.Marker, VCardEntry> markerToHall = new HashMap<com.google.android.gms.maps.model.Marker, VCardEntry>();

    // listener for the campus selection dialog
    private DialogInterface.OnClickListener campusListener = new DialogInterface.OnClickListener()
    {

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            // Only the dialog this screen opened is answered; the field is set to null afterwards,
            // so a later click from that dialog no longer passes this check.
            if (dialog.equals(campusDialog))
            {
                if(campusDialog.isShowing()){
                    campusDialog.dismiss();
                }

                // The index of the row the user picked is the campus's index in campuses,
                // because chooseCampus builds the rows in that order.
                PushNotificationStateStore.selectedCampus = PushNotificationStateStore.campuses.get(which);
                if (PushNotificationStateStore.selectedCampus != null)
                {
                    // The per-campus building and hall caches are cleared before reloading, so
                    // halls of the previous campus do not remain matched or mapped. The building
                    // index is emptied on the serial executor that runs the marker and building
                    // tasks, so not while one of them reads or fills it.
                    AsyncTask.SERIAL_EXECUTOR.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            PushNotificationStateStore.sortedCourseSet.clear();
                            PushNotificationStateStore.courseLookup.clear();
                            PushNotificationStateStore.sortedCoursesByName.clear();
                        }
                    });
                    // The hall list is emptied on the UI thread straight away, so anything drawn
                    // before the reload finishes holds no hall of the previous campus;
                    // DiningHallLoader.onPreExecute empties it again.
                    PushNotificationStateStore.courseList.clear();
                    if(halls != null){
                        halls.clear();
                    }
                    // The choice is saved as JSON under this key, and restoreSelectedCampus
                    // rebuilds it from there when campus data arrives without a selection.
                    PropertyStore.getInstance().setProperty("com.dub.app.map_campus_selected", PushNotificationStateStore.selectedCampus.toJson());
                    // The halls are reloaded only for a nonblank, valid dining URL; otherwise the
                    // cleared caches stay empty.
                    if (!CommonUtils.isBlank(diningUrl) && UrlValidator.isValidUrl(diningUrl))
                    {
                        DiningHallLoader diningHalls = new DiningHallLoader(TabletDiningHallScreen.this, diningUrl);
                        diningHalls.execute();
                    }
                }
                // Dropping the reference lets chooseCampus build a fresh dialog next time and
                // makes the equals check above fail for this dialog.
                campusDialog = null;
            }
        }
    };

    /**
     * Builds the pressed-state background from four corner radii; each argument fills one x,y pair
     * of the eight-value radii array. For example, (5, 0, 0, 5) rounds pairs 0 and 3 and leaves
     * pairs 1 and 2 square. setupToggleButtons uses this to round only the outer corners of its
     * button row, and the menu and info buttons get 5 on every corner.
     */
    private Drawable createRoundedBackground(int ii, int jj, int kk, int ll)
    {
        float r[] = new float[8];

        r[0] = r[1] = ii;
        r[2] = r[3] = jj;
        r[4] = r[5] = kk;
        r[6] = r[7] = ll;

        return BackgroundLayout.CustomButton.createPressedStateList(this, r, 13);
    }

    /**
     * Searches every location's building set in buildingsByLocation, in the map's iteration order,
     * and returns the first entry whose X-D-BLDG-ID equals buildingId. It returns null when the
     * map is empty or no entry matches; a null buildingId never matches, because equals on a null
     * argument is false.
     */
    private VCardEntry findHallByBuildingId(String buildingId)
    {
        VCardEntry foundHall = null;
        if (PushNotificationStateStore.buildingsByLocation.size() > 0)
        {
            Map<String, TreeSet<VCardEntry>> allCourses = PushNotificationStateStore.buildingsByLocation;
            Iterator<String> sitr = allCourses.keySet().iterator();
            boolean found = false;
            while (sitr.hasNext())
            {
                String key = sitr.next();
                TreeSet<VCardEntry> courses = allCourses.get(key);
                if (courses != null)
                {
                    // Each set is copied to an array before scanning, and found stops the outer
                    // loop as soon as the inner one has matched.
                    VCardEntry[] vcArray = courses.toArray(new VCardEntry[0]);
                    for (int i = 0; i < vcArray.length; i++)
                    {
                        // find the first building with the given id
                        String id = vcArray[i].parseData("X-D-BLDG-ID");
                        if (!CommonUtils.isBlank(id) && id.equals(buildingId))
                        {
                            foundHall = vcArray[i];
                            found = true;
                            break;
                        }
                    }

                    if (found)
                    {
                        break;
                    }
                }
            }
        }

        return foundHall;
    }

    /**
     * Turns a meal option's day list and its start and end times into one display line. Only the
     * first and last comma-separated day codes are used, shown as a range, so MO,WE,FR gives
     * Monday - Friday with the middle code ignored. A single code such as SA leaves the second
     * match empty and gives Saturday : with no range. The times are appended as formatted by
     * DayBounds.formatTime.
     */
    private String formatHoursLine(String days, String startTime, String endTime)
    {
        String dbgTxt = "";
        String[] tokens = days.split(",");
        String matchToken1 = "", matchToken2 = "";
        if (tokens.length > 0)
        {
            matchToken1 = tokens[0];
        }

        if (tokens.length > 1)
        {
            matchToken2 = tokens[tokens.length - 1];
        }

        // Codes are matched ignoring case; a token that matches no code is shown as written.
        for (int i = 0; i < dayCodes.length; i++)
        {
            if (!CommonUtils.isBlank(matchToken1) && dayCodes[i].equalsIgnoreCase(matchToken1))
            {
                matchToken1 = dayNames[i];
            }

            if (!CommonUtils.isBlank(matchToken2) && dayCodes[i].equalsIgnoreCase(matchToken2))
            {
                matchToken2 = dayNames[i];
            }
        }

        dbgTxt = matchToken1;

        if (!CommonUtils.isBlank(matchToken2))
        {
            dbgTxt = dbgTxt + " - " + matchToken2;
        }

        dbgTxt = dbgTxt + " : ";

        // A blank or 000000Z time on either side returns the day part alone, for example Sunday :
        // with nothing after it. A start and end both of 240000Z are shown as Open 24 Hours
        // instead of a time range.
        if (CommonUtils.isBlank(startTime) || CommonUtils.isBlank(endTime) || startTime.equals("000000Z") || endTime.equals("000000Z"))
        {
            return dbgTxt;
        }
        else if (startTime.equals("240000Z") && endTime.equals("240000Z"))
        {
            return dbgTxt + "Open 24 Hours";
        }
        else
        {
            return dbgTxt + DayBounds.formatTime(DiningHallTask.parseTime(startTime)) + " - " + DayBounds.formatTime(DiningHallTask.parseTime(endTime));
        }
    }

    /**
     * Locates the buildings of the selected campus off the UI thread. If any could be placed, it
     * draws their markers through MarkerLoader; if none could, it opens the details of the first
     * visible list row. Any mode other than 2 returns at once and does nothing.
     */
    private void refreshSelectedHalls(int mode)
    {
        // Created on the UI thread, filled in doInBackground and read in onPostExecute; AsyncTask
        // makes the background writes visible to onPostExecute. SortUtils.KeyComparator decides
        // which entries count as duplicates in it.
        final TreeSet<VCardEntry> sorted = new TreeSet<VCardEntry>(new SortUtils.KeyComparator());

        // only mode 2 fills the map
        if (mode != 2)
        {
            return;
        }

        // the buildings of the selected campus...
        final VCardEntry[] allHalls = PushNotificationStateStore.sortedCourseSet.toArray(new VCardEntry[0]);

        // The buildings are located off the UI thread, since geocodeHall may wait for the
        // geocoders; the map or the details are filled on it.
        new AsyncTask<Object, Object, Object>()
        {
            @Override
            protected Object doInBackground(Object... params)
            {
                if (allHalls.length > 0)
                {
                    for (VCardEntry entry : allHalls)
                    {
                        // take only buildings that can be located... we want
                        // Lat Lon.
                        VCardEntry hall = geocodeHall(entry);

                        if (hall != null)
                        {
                            String id = hall.parseData("X-D-BLDG-ID");
                            if (!CommonUtils.isBlank(id))
                            {
                                // get the halls in this building...
                                TreeSet<VCardEntry> currentCourseEntries = PushNotificationStateStore.sortedCoursesByName.get(id);

                                // Only a building with exactly one hall is given that hall's name
                                // here; a building with two or more halls keeps no extra name, and
                                // MarkerLoader's filterHalls later sets one on a separate copy for
                                // each of its halls.
                                if (currentCourseEntries != null && currentCourseEntries.size() == 1)
                                {
                                    // a building with a single hall shows the hall's name
                                    hall.setString("X-D-BLDG-EXTRA-NAME", currentCourseEntries.first().getName());
                                }
                            }
                            // Only entries geocodeHall could locate reach the set. geocodeHall
                            // writes GEO into the entry itself, so the building copies in
                            // sortedCourseSet keep their coordinates for later calls.
                            sorted.add(hall);
                        }
                    }
                }
                return sorted;
            }

            @Override
            protected void onPostExecute(Object result)
            {
                /* buildings that could be placed on the map */
                if (sorted.size() > 0)
                {
                    MarkerLoader mLoader = new MarkerLoader(TabletDiningHallScreen.this);
                    mLoader.execute(new TreeSet[] { sorted });
                }
                /* otherwise show the details of the first list item */
                else if (allList.getChildCount() > 0)
                {
                    // Only the first switch from map to details flips the two sections; later
                    // calls just redraw the details.
                    if (!detailsShown)
                    {
                        mapSection.setVisibility(View.GONE);
                        detailsSection.setVisibility(View.VISIBLE);
                        detailsShown = true;
                    }
                    try
                    {
                        /* grab the first item from displayed list */
                        View firstListItem = allList.getChildAt(0);
                        /* the hall data is stored in the list item's tag */
                        PushNotificationStateStore.selectedDiningHall = (VCardEntry) firstListItem.getTag();
                        PushNotificationStateStore.selectedBuilding = (VCardEntry) firstListItem.getTag();
                        /*
                         * show its content
                         */
                        showHallDetails();
                    }
                    catch (Exception e)
                    {
                        ThrowableExtension.printStackTrace(e);
                    }
                }
            }
        }.execute();
    }

    /**
     * Enables the arrows for the day index about to be shown, out of daysAmount browsable days.
     * With daysAmount 3, index 0 enables next only, index 1 enables both and index 2 enables prev
     * only. With fewer than 2 days (including menuDays of -1 or 0), both arrows are disabled,
     * because that branch falls through to the final prev line.
     */
    private void updateNavArrows(int selectedIndex, int daysAmount)
    {
        // go through the index and figure out if we should disable the
        // prev/next
        if (daysAmount < 2)
        {
            // there is only one day... the number of days provided by settings
            // doesn't allow the next button.
            nextButton.setEnabled(false);
        }
        else if (selectedIndex == (daysAmount - 1))
        {
            // the user is the last day that menus could be retrieved.
            nextButton.setEnabled(false);
            prevButton.setEnabled(true);
            return;
        }
        else if (selectedIndex != 0)
        {
            // selection is greater than zero, we're not on the first item.
            nextButton.setEnabled(true);
            prevButton.setEnabled(true);
            return;
        }
        else
        {
            nextButton.setEnabled(true);
        }

        // when we get here.... previous shouldn't be enabled.
        prevButton.setEnabled(false);
    }

    /**
     * Opens a popup with the campus selector entry, but only when a maps module or a buildings URL
     * exists. Choosing the entry arrives in onClick as a popup_list_item_id click whose tag is
     * compared with the same string; the popup is kept in headerBar so that click can close it.
     */
    private void showCampusSelector(View v)
    {
        if (ModuleConfig.hasModule(MapsModule.moduleName, MapsModule.rootVcName) || UrlValidator.hasBuildingsUrl())
        {
            /* define the info string for the location setting */
            String[] menuItems = { getString(R.string.campus_selector) };
            if (PushNotificationStateStore.campuses.size() <= 1)
            {
                menuItems = new String[1];
            }
            headerBar = PopupMenu.create(this);
            headerBar.setItems(menuItems);
            headerBar.showWithOffset(v);
        }
    }

    /**
     * Fills the breakfast rows of the hours widget for selectedDiningHall, one row per meal option
     * that has real times, and hides the breakfast header when no option qualifies. The header
     * shows the hall's X-DH-BREAKFAST-LABEL when given and BREAKFAST otherwise. fillLunchHours and
     * fillDinnerHours take the same steps with their own keys and view ids.
     */
    private void fillBreakfastHours(LinearLayout container, String label)
    {
        String defaultLabel = "BREAKFAST";
        defaultLabel = (CommonUtils.isBlank(label) ? defaultLabel : label);

        TextView headerView = (TextView) container.findViewById(R.id.dining_type_item_text1_id);
        headerView.setText(defaultLabel);

        boolean hasBreakfasts = false;

        /* show each meal time option of the hall */
        for (int i = 0; i < optionSuffixes.length; i++)
        {

            /* retrieve data */
            String mealtimeString = mealOption("X-DH-BREAKFAST", i);
            if (!CommonUtils.isBlank(mealtimeString))
            {
                // The first ;-separated token of the option is its day list, which is handed to
                // formatHoursLine; an option whose day list is blank is skipped.
                // DiningHallTask.parseMealString receives the whole string to read the times.
                String[] tokens = mealtimeString.split(";");
                if (!CommonUtils.isBlank(tokens[0]))
                {
                    MealTimes currentTime = DiningHallTask.parseMealString(mealtimeString);
                    String startTime = currentTime.startTime;
                    String endTime = currentTime.endTime;

                    TextView itemText = null;
                    // Option index i picks the i-th row view, a to g, of the breakfast group; the
                    // seven cases match the seven option suffixes, so the loop index never goes
                    // past them.
                    switch (i)
                    {
                        // Breakfast..
                        case 0:
                            itemText = (TextView) container.findViewById(R.id.dining_list_item_text1a_id);
                            break;
                        case 1:
                            itemText = (TextView) container.findViewById(R.id.dining_list_item_text1b_id);
                            break;
                        case 2:
                            itemText = (TextView) container.findViewById(R.id.dining_list_item_text1c_id);
                            break;
                        case 3:
                            itemText = (TextView) container.findViewById(R.id.dining_list_item_text1d_id);
                            break;
                        case 4:
                            itemText = (TextView) container.findViewById(R.id.dining_list_item_text1e_id);
                            break;
                        case 5:
                            itemText = (TextView) container.findViewById(R.id.dining_list_item_text1f_id);
                            break;
                        case 6:
                            itemText = (TextView) container.findViewById(R.id.dining_list_item_text1g_id);
                            break;
                    }

                    // Rows are only ever made visible here. fillHoursSection inflates the widget
                    // anew before each fill, so rows of options without real times keep their
                    // layout visibility.
                    if (!(CommonUtils.isBlank(startTime) || CommonUtils.isBlank(endTime) || startTime.equals("000000Z") || endTime
                            .equals("000000Z")))
                    {
                        hasBreakfasts = true;
                        itemText.setVisibility(View.VISIBLE);
                        itemText.setText(formatHoursLine(tokens[0], startTime, endTime));
                    }
                }
            }
        }

        if (!hasBreakfasts)
        {
            headerView.setVisibility(View.GONE);
        }
    }

    /**
     * The meal's option i (X-DH-<meal>;OPTION=n); a hall whose meal has no options gives its times
     * under the plain X-DH-<meal> key, read as the first option (as DiningHallTask.findMealOptionKey
     * reads it).
     */
    private String mealOption(String mealKey, int i)
    {
        // Example: mealKey X-DH-LUNCH with i equal to 2 reads X-DH-LUNCH;OPTION=3. Only i equal to
        // 0 falls back to the plain key, so options 2 to 7 never do.
        String value = PushNotificationStateStore.selectedDiningHall.parseData(mealKey + optionSuffixes[i]);
        return (i == 0 && CommonUtils.isBlank(value)) ? PushNotificationStateStore.selectedDiningHall.parseData(mealKey) : value;
    }

    /**
     * Shows or hides a list together with its header according to the adapter's count, so an empty
     * group leaves no header behind.
     */
    private void setListVisibility(ListView list, View listHeader, BaseAdapter listAdapter){
            int visibility = listAdapter.getCount() > 0 ? View.VISIBLE : View.GONE;
            listHeader.setVisibility(visibility);
            list.setVisibility(visibility);
    }

    /**
     * Writes the day as the full weekday name followed by month and day (the EEEE MM/dd pattern),
     * in the banner text color.
     */
    private void showDate(TextView dateTitle, Long date)
    {
        CharSequence dateOut = android.text.format.DateFormat.format("EEEE MM/dd", date.longValue());

        dateTitle.setText(dateOut);
        dateTitle.setTextColor(Style.getTextBannerColor(this));
    }

    // focuses the marker of the given hall's building
    private void focusMarker(VCardEntry focusedItem)
    {
        // Scans the live markers for one whose entry has the same X-D-BLDG-ID as the given hall,
        // compared ignoring case. Blank ids on either side never match, and without a match the
        // map does not move.
        Iterator<Map.Entry<com.google.android.gms.maps.model.Marker, VCardEntry>> itr = markerToHall.entrySet().iterator();
        com.google.android.gms.maps.model.Marker focusMarker = null;
        String foundBuildingId = focusedItem.parseData("X-D-BLDG-ID");

        while (itr.hasNext())
        {
            Map.Entry<com.google.android.gms.maps.model.Marker, VCardEntry> entry = itr.next();
            //get the key of our current Marker
            com.google.android.gms.maps.model.Marker curMark = entry.getKey();
            //get the value of the hashmap
            VCardEntry curPin = entry.getValue();
            String buildingId = curPin.parseData("X-D-BLDG-ID");

            if (!CommonUtils.isBlank(buildingId) && !CommonUtils.isBlank(foundBuildingId) && buildingId.equalsIgnoreCase(foundBuildingId))
            {
                focusMarker = curMark;
                // The marker's title is replaced by the hall's name before its info window opens,
                // so a building with several halls shows the hall that was picked.
                curMark.setTitle(focusedItem.getName());
                break;
            }
        }
        if (focusMarker != null)
        {
            focusMarker.showInfoWindow();

            // move the camera to the marker within 250 milliseconds.
            googleMap.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(focusMarker.getPosition()), 250, null);
        }
    }

    // updates the hours adapters by splitting the hours into the correct list..
    private void updateListAdapters(VCardEntry[] fData)
    {
        // While the progress indicator shows, the empty view says the list is loading; after that
        // it says there are no dining halls.
        emptyMessage = (isProgressShowing() ? getString(R.string.loading) : getString(R.string.no_dining_halls));
        emptyView.setText(emptyMessage);

        // split the halls into the open and the restricted lists
        // for the selected date.
        VCardEntry[] tempData = Arrays.copyOf(fData, fData.length);
        // The hall array is copied first, so the adapter receives its own array.
        // collectMatchingItems gets it together with the selected day, and filterByType then
        // splits its result into the icon_open and icon_restricted groups.
        List<VCardEntry> data = restrictedAdapter.collectMatchingItems(tempData, selectedDay);

        openAdapter.allItems = restrictedAdapter.filterByType(data, R.drawable.icon_open);
        restrictedAdapter.allItems = restrictedAdapter.filterByType(data, R.drawable.icon_restricted);

        openAdapter.notifyDataSetChanged();
        restrictedAdapter.notifyDataSetChanged();

        /*
         * we need to find the header and the unrestricted and restricted set
         * visibilities as items are made available/ not available.
         */
        setListVisibility((ListView)findViewById(R.id.dining_restricted_list_id), findViewById(R.id.dining_restricted_header_id), restrictedAdapter);
        setListVisibility((ListView)findViewById(R.id.dining_unrestricted_list_id), findViewById(R.id.dining_unrestricted_header_id), openAdapter);
    }

    /**
     * Makes sure the entry has a GEO value and returns it, or returns null when no location can be
     * found; found coordinates are written into the entry itself. It first borrows GEO, and ADR if
     * the entry has none, from the building with the same X-D-BLDG-ID in buildingsByLocation. It
     * then tries the platform Geocoder on ADR, then geocodeAddress. Both may block on the network,
     * so the callers run this in background tasks. An entry that already has GEO is returned
     * untouched.
     */
    private VCardEntry geocodeHall(VCardEntry entry)
    {
        if (CommonUtils.isBlank(entry.getGeo()))
        {

            if (!CommonUtils.isBlank(entry.parseData("X-D-BLDG-ID")))
            {
                VCardEntry c = findHallByBuildingId(entry.parseData("X-D-BLDG-ID"));
                if (c != null)
                {
                    if (!CommonUtils.isBlank(c.getGeo()))
                    {
                        entry.setString("GEO", c.getGeo());
                    }

                    if (CommonUtils.isBlank(entry.parseData("ADR")))
                    {
                        entry.setString("ADR", c.parseData("ADR"));
                    }
                }
            }

            // Reached only when neither the entry nor its building supplied coordinates; an entry
            // that borrowed GEO above skips this block and is returned as located.
            if (CommonUtils.isBlank(entry.getGeo()))
            {
                String address = entry.parseData("ADR");

                if (!CommonUtils.isBlank(address))
                {
                    // The platform geocoder is asked for at most one match, and a hit is stored as
                    // latitude;longitude, the same layout the web lookup below produces.
                    Geocoder geocoder = new Geocoder(this, Locale.getDefault());

                    try
                    {
                        List<Address> maps = geocoder.getFromLocationName(address, 1);
                        if (maps != null && maps.size() > 0)
                        {
                            entry.setString("GEO", Double.toString(maps.get(0).getLatitude()) + ";" + Double.toString(maps.get(0).getLongitude()));
                            return entry;
                        }

                        // When the device geocoder finds no match, the web geocoding service is
                        // tried next; an exception from either one ends the search with a null
                        // result.
                        String[] latLon = geocodeAddress(address);
                        if (latLon != null)
                        {
                            entry.setString("GEO", latLon[0] + ";" + latLon[1]);
                            return entry;
                        }
                    }
                    catch (Exception exc)
                    {
                        // the address could not be located; the entry is dropped below
                    }
                }

                // A blank address, no match or an exception all end here, so refreshSelectedHalls
                // leaves such an entry off the map.
                entry = null;
            }
        }

        return entry;
    }

    /**
     * This runs geocodeHall on the entry off the UI thread, since it may wait for the geocoders,
     * and hands the located entry, or null, to onPostExecute on the UI thread.
     */
    private abstract class LocateTask extends AsyncTask<VCardEntry, Object, VCardEntry>
    {
        @Override
        protected VCardEntry doInBackground(VCardEntry... entries)
        {
            // Only the first argument is located; each caller passes a single entry.
            return geocodeHall(entries[0]);
        }
    }

    /**
     * Finds the open-now and all-halls buttons and their sections, connects them to onClick, and
     * rounds only the outer corners of the pair. It then clicks the requested button so that its
     * section, its list and the header title's tag are set up. selectedId must be one of the two
     * button ids. The adapters, allList and emptyView must already exist, because that click fills
     * them.
     */
    private void setupToggleButtons(int selectedId)
    {
        toggleButtons = new View[2];
        toggleSections = new View[2];

        int[] toggleIds = new int[] { R.id.dining_open_now_button_id, R.id.dining_all_button_id };
        int[] sectionIds = new int[] { R.id.dining_open_now_id, R.id.dining_all_id };

        // set the background drawable for the buttons.
        int radii = 5;

        for (int i = 0; i < toggleIds.length; i++)
        {
            toggleButtons[i] = findViewById(toggleIds[i]);
            toggleButtons[i].setOnClickListener(this);
            toggleButtons[i].setVisibility(View.VISIBLE);

            toggleSections[i] = findViewById(sectionIds[i]);

            // set the dining background based on the position....
            int ii = (i == 0 ? radii : 0);
            // With two buttons, index 0 gets (5, 0, 0, 5) and index 1 gets (0, 5, 5, 0), so radii
            // pairs 0 and 3 are rounded on the first button and pairs 1 and 2 on the last.
            int jj = (i == (toggleIds.length - 1) ? radii : 0);
            toggleButtons[i].setBackgroundDrawable(createRoundedBackground(ii, jj, jj, ii));
        }
        // The click both shows the section and stores the button in the header title's tag, which
        // later redraws click again.
        onClick(findViewById(selectedId));
        findViewById(selectedId).requestFocus();

        emptyView.setVisibility(View.GONE);
    }

    /**
     * Same steps as fillBreakfastHours, for the X-DH-LUNCH options, the LUNCH default header and
     * the text2 row views.
     */
    private void fillLunchHours(LinearLayout container, String label)
    {
        String defaultLabel = "LUNCH";
        defaultLabel = (CommonUtils.isBlank(label) ? defaultLabel : label);

        TextView headerView = (TextView) container.findViewById(R.id.dining_type_item_text2_id);
        headerView.setText(defaultLabel);

        boolean hasLunch = false;
        for (int i = 0; i < optionSuffixes.length; i++)
        {

            String mealtimeString = mealOption("X-DH-LUNCH", i);
            if (!CommonUtils.isBlank(mealtimeString))
            {
                String[] tokens = mealtimeString.split(";");
                if (!CommonUtils.isBlank(tokens[0]))
                {
                    MealTimes currentTime = DiningHallTask.parseMealString(mealtimeString);
                    String startTime = currentTime.startTime;
                    String endTime = currentTime.endTime;

                    TextView itemText = null;
                    switch (i)
                    {
                        // Lunch..
                        case 0:
                            itemText = (TextView) container.findViewById(R.id.dining_list_item_text2a_id);
                            break;
                        case 1:
                            itemText = (TextView) container.findViewById(R.id.dining_list_item_text2b_id);
                            break;
                        case 2:
                            itemText = (TextView) container.findViewById(R.id.dining_list_item_text2c_id);
                            break;
                        case 3:
                            itemText = (TextView) container.findViewById(R.id.dining_list_item_text2d_id);
                            break;
                        case 4:
                            itemText = (TextView) container.findViewById(R.id.dining_list_item_text2e_id);
                            break;
                        case 5:
                            itemText = (TextView) container.findViewById(R.id.dining_list_item_text2f_id);
                            break;
                        case 6:
                            itemText = (TextView) container.findViewById(R.id.dining_list_item_text2g_id);
                            break;
                    }

                    if (!(CommonUtils.isBlank(startTime) || CommonUtils.isBlank(endTime) || startTime.equals("000000Z") || endTime.equals("000000Z")))
                    {
                        hasLunch = true;
                        itemText.setVisibility(View.VISIBLE);
                        itemText.setText(formatHoursLine(tokens[0], startTime, endTime));
                    }
                }
            }
        }
        if (!hasLunch)
        {
            headerView.setVisibility(View.GONE);
        }
    }

    /**
     * Decides which campus is used. With no campuses loaded yet, the screen joins screenEntryList
     * to wait; with exactly one, that campus is selected without asking. With several, a list
     * dialog asks, unless checkSaved is true and a campus is already selected. Example: three
     * campuses, checkSaved true and a restored choice show no dialog.
     */
    private void chooseCampus(boolean checkSaved)
    {
        // no campuses yet: wait for them to be loaded
        if (PushNotificationStateStore.campuses.isEmpty())
        {
            // CampusDataLoader takes the screen off this list when the campus data arrives.
            PushNotificationStateStore.screenEntryList.add(this);
        }
        else
        {
            // else check if there are campuses and display. Or assign default.
            if (PushNotificationStateStore.campuses.size() == 1)
            {
                PushNotificationStateStore.selectedCampus = PushNotificationStateStore.campuses.get(0);
            }
            else if (!checkSaved || (checkSaved && PushNotificationStateStore.selectedCampus == null))
            {

                // ask the user what campus they want to use.
                String[] campuses = new String[PushNotificationStateStore.campuses.size()];
                for (int i = 0; i < PushNotificationStateStore.campuses.size(); i++)
                {
                    campuses[i] = PushNotificationStateStore.campuses.get(i).getFormattedName();
                }

                // The rows are built in the order of campuses, so campusListener can use the
                // clicked row index directly as the campus index.
                campusDialog = DialogFactory.createListDialog(this, campuses, campusListener, getString(R.string.please_select_campus_string));
                campusDialog.show();
            }
        }
    }

    /**
     * Fills the all-halls list. The adapter is created on the first call and afterwards only
     * receives the new items, so its icon override keeps reading the current selectedDay whenever
     * rows are drawn.
     */
    private void showHalls(VCardEntry[] hallsToPopulate)
    {
        emptyMessage = (isProgressShowing() ? getString(R.string.loading) : getString(R.string.msg_no_items) + " " + getString(R.string.dining_hall).toLowerCase());
        emptyView.setText(emptyMessage);
        if (allAdapter == null)
        {
            allAdapter = new FacilityAdapter(this, this, this, hallsToPopulate)
            {
                @Override
                protected IconResult getItemIcon(int position)
                {
                    IconResult retDrawable = null;

                    // Each row's icon is the meal DiningHallTask.findCurrentMeal finds for the
                    // selected day, or the closed icon when it finds none.
                    retDrawable = DiningHallTask.findCurrentMeal(visibleItems[position], selectedDay);
                    if (retDrawable == null)
                    {
                        retDrawable = new IconResult(R.drawable.icon_closed, 1);
                    }

                    return retDrawable;
                }
            };

            allList.setAdapter(allAdapter);
        }
        else
        {
            allAdapter.updateItems(hallsToPopulate);
        }
    }

    /**
     * Looks up an address with the maps geocoding web service and returns {lat, lng} as the
     * strings the JSON reply gives, or null when the request fails. The request waits at most
     * twice the app's default timeout and blocks, so it is only called from geocodeHall on a
     * background thread.
     */
    private String[] geocodeAddress(String address)
    {
        String[] retArr = null;
        String url = "http://maps.googleapis.com/maps/api/geocode/json?address=" + Uri.encode(address) + "&sensor=true";

        Request req = new Request(url);
        req.setFollowRedirects(true);
        req.setBufferSize(2006);
        Response resp = ResponseStatus.fetchResponse(req, AppConfig.defaultTimeout * 2L);

        if (resp != null && !resp.isError())
        {
            try
            {
                JSONObject jsonData = new JSONObject(resp.getModel().toString());
                // fetch the geocoding results.
                JSONArray results = jsonData.getJSONArray("results");
                if (results == null)
                {
                    return retArr;
                }

                // Only the first result is read, and its geometry.location object holds the
                // coordinates; a missing array entry or key throws JSONException, which is logged
                // below.
                JSONObject addy = results.getJSONObject(0);
                if (addy == null)
                {
                    return retArr;
                }

                JSONObject loc = addy.getJSONObject("geometry").getJSONObject("location");
                if (loc == null)
                {
                    return retArr;
                }

                // Coordinate Information.
                retArr = new String[2];
                try
                {
                    retArr[0] = loc.getString("lat");
                    retArr[1] = loc.getString("lng");
                }
                catch (NumberFormatException e)
                {
                    ThrowableExtension.printStackTrace(e);
                }
            }
            catch (JSONException e)
            {
                ThrowableExtension.printStackTrace(e);
            }
        }

        return retArr;
    }

    // returns the menu URL with the added date if the backend requests it.
    private String buildMenuUrl(String menuUrl)
    {
        // Normalizes the menu URL and appends the browsed day as d=MM/dd/yyyy, percent-encoded.
        // The date is added when the hall's X-URL-ADD-DATE is blank or true (ignoring case), and
        // left off for any other value. A null URL is returned as null.
        String addDate = PushNotificationStateStore.selectedDiningHall.parseData("X-URL-ADD-DATE");

        if (menuUrl != null)
        {
            int ii = menuUrl.indexOf(':');
            if (ii > 0)
            {
                String tmp = menuUrl.substring(0, ii);
                menuUrl = menuUrl.replaceFirst(tmp, tmp.toLowerCase());
            }
            else
            {
                menuUrl = "http://" + menuUrl;
            }

            // Uri.encode also encodes the slashes of the date, each / becoming %2F.
            if (CommonUtils.isBlank(addDate))
            {
                menuUrl = menuUrl + "&d=" + Uri.encode((DateFormat.format("MM/dd/yyyy", DayBounds.startOfDayFromNow(selectedDay))).toString());
            }
            else if (addDate.equalsIgnoreCase("true"))
            {
                menuUrl = menuUrl + "&d=" + Uri.encode((DateFormat.format("MM/dd/yyyy", DayBounds.startOfDayFromNow(selectedDay))).toString());
            }
        }

        return menuUrl;
    }

    /**
     * Marks only the button with this id as selected and shows only that button's section; an id
     * that matches neither button leaves both buttons deselected and both sections hidden.
     */
    private void selectToggleButton(int id)
    {
        for (int i = 0; i < toggleButtons.length; i++)
        {
            toggleButtons[i].setSelected(toggleButtons[i].getId() == id);
            toggleSections[i].setVisibility(toggleButtons[i].isSelected() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Same steps as fillBreakfastHours, for the X-DH-DINNER options, the DINNER default header and
     * the text3 row views.
     */
    private void fillDinnerHours(LinearLayout container, String label)
    {
        String defaultLabel = "DINNER";
        defaultLabel = (CommonUtils.isBlank(label) ? defaultLabel : label);

        TextView headerView = (TextView) container.findViewById(R.id.dining_type_item_text3_id);
        headerView.setText(defaultLabel);

        boolean hasDinner = false;

        for (int i = 0; i < optionSuffixes.length; i++)
        {
            String mealtimeString = mealOption("X-DH-DINNER", i);
            if (!CommonUtils.isBlank(mealtimeString))
            {
                String[] tokens = mealtimeString.split(";");
                if (!CommonUtils.isBlank(tokens[0]))
                {
                    MealTimes currentTime = DiningHallTask.parseMealString(mealtimeString);
                    String startTime = currentTime.startTime;
                    String endTime = currentTime.endTime;

                    TextView itemText = null;
                    switch (i)
                    {
                        // Dinner..
                        case 0:
                            itemText = (TextView) container.findViewById(R.id.dining_list_item_text3a_id);
                            break;
                        case 1:
                            itemText = (TextView) container.findViewById(R.id.dining_list_item_text3b_id);
                            break;
                        case 2:
                            itemText = (TextView) container.findViewById(R.id.dining_list_item_text3c_id);
                            break;
                        case 3:
                            itemText = (TextView) container.findViewById(R.id.dining_list_item_text3d_id);
                            break;
                        case 4:
                            itemText = (TextView) container.findViewById(R.id.dining_list_item_text3e_id);
                            break;
                        case 5:
                            itemText = (TextView) container.findViewById(R.id.dining_list_item_text3f_id);
                            break;
                        case 6:
                            itemText = (TextView) container.findViewById(R.id.dining_list_item_text3g_id);
                            break;
                    }

                    if (!(CommonUtils.isBlank(startTime) || CommonUtils.isBlank(endTime) || startTime.equals("000000Z") || endTime.equals("000000Z")))
                    {
                        hasDinner = true;
                        itemText.setVisibility(View.VISIBLE);
                        itemText.setText(formatHoursLine(tokens[0], startTime, endTime));
                    }
                }
            }
        }

        if (!hasDinner)
        {
            headerView.setVisibility(View.GONE);
        }
    }

    /**
     * This draws the status, hours, image, phone, email, address and description for
     * selectedDiningHall, which must not be null.
     */
    private void showHallDetails()
    {
        /*
         * displays the details of the selected hall
         */

        // hide the menu view and show the details section.
        webContainer.setVisibility(View.GONE);
        detailsContainer.setVisibility(View.VISIBLE);

        TextView hallName = (TextView) findViewById(R.id.dining_detail_name_id);

        if (hallName != null)
        {
            hallName.setText(PushNotificationStateStore.selectedDiningHall.getName());
        }

        int statusDrawableId = 0;
        IconResult retDrawable = null;
        // The status is the meal DiningHallTask.findOpenMeal finds open on the selected day, with
        // the closed icon as the default when none is found.
        retDrawable = DiningHallTask.findOpenMeal(PushNotificationStateStore.selectedDiningHall, selectedDay);
        if (retDrawable == null)
        {
            retDrawable = new IconResult(R.drawable.icon_closed, 1);
        }
        // IconResult.column carries a drawable resource id here, and the status text below is
        // chosen from that same id.
        statusDrawableId = retDrawable.column;
        Drawable statusDrawable = getResources().getDrawable(statusDrawableId);

        if (statusDrawable != null)
        {
            // The bounds centre the drawable horizontally on x 0 with its bottom on y 0; a 40 by
            // 30 icon spans -20 to 20 across and -30 to 0 down.
            statusDrawable.setBounds(0 - (statusDrawable.getIntrinsicWidth() / 2), 0 - statusDrawable.getIntrinsicHeight(), statusDrawable.getIntrinsicWidth() / 2, 0);
        }

        ImageView statusImage = (ImageView) findViewById(R.id.dining_status_image_id);
        if (statusImage != null && statusDrawable != null)
        {
            statusImage.setImageDrawable(statusDrawable);
        }

        // Any drawable other than the closed and restricted icons reads as Open.
        String statusText = "Open";

        if (statusDrawableId == R.drawable.icon_closed)
        {
            statusText = "Closed";
        }
        else if (statusDrawableId == R.drawable.icon_restricted)
        {
            statusText = "Restricted";
        }

        TextView statusTextView = (TextView) findViewById(R.id.dining_status_label_id);
        if (statusTextView != null)
        {
            statusTextView.setText(statusText);
        }

        // Opening the details always selects the info tab, which matches the details container
        // made visible above.
        menuButton.setSelected(false);
        infoButton.setSelected(true);

        // Each fill method clears its own container first, so calling showHallDetails again
        // replaces the sections rather than stacking them.
        fillHoursSection();

        loadBuildingImage();
        fillPhoneSection();
        fillEmailSection();
        fillAddressSection();
        fillDescriptionSection();
    }

    // updates the date arrow icons for the proper color...
    private void updateDateArrowIcons()
    {
        // Tints the arrows from their current enabled state, so it must run after updateNavArrows.
        // Enabled arrows use the action bar overflow color. Disabled ones use the third disabled
        // gradient color when at least three exist, and the disabled text button color otherwise.
        LightingColorFilter prefColor = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);
        LightingColorFilter disabledColor;

        // only use the background gradient colors if they exist. otherwise, use the text button colors.
        int gradColors[] = Style.getButtonDisabledGradientColors(this);
        if (gradColors != null && gradColors.length > 2)
        {
            disabledColor = new LightingColorFilter(gradColors[2], 0);
        }
        else
        {
            disabledColor = new LightingColorFilter(Style.getTextButtonDisabledColor(this), 0);
        }

        // build the images... and update the color.
        Drawable backDrawable = getResources().getDrawable(R.drawable.icon_action_prev);
        Drawable nextDrawable = getResources().getDrawable(R.drawable.icon_action_next);

        if (prevButton.isEnabled())
        {
            // not disabled
            backDrawable.setColorFilter(prefColor);
        }
        else
        {
            backDrawable.setColorFilter(disabledColor);
        }

        if (nextButton.isEnabled())
        {
            nextDrawable.setColorFilter(prefColor);
        }
        else
        {
            nextDrawable.setColorFilter(disabledColor);
        }

        prevButton.setImageDrawable(backDrawable);
        nextButton.setImageDrawable(nextDrawable);
    }

    // update the date in the header. Converting the selected index to the actual date.
    private void updateDateTitle()
    {
        // The title shows the start of the day that lies selectedDay days from today, as given by
        // DayBounds.startOfDayFromNow.
        showDate(dateTitle, Long.valueOf(DayBounds.startOfDayFromNow(selectedDay)));
    }

    /**
     * Rebuilds the hours section. It clears the container, adds a freshly inflated hours widget
     * titled Hours, then lets the three meal methods fill that widget's rows, passing the hall's
     * optional meal labels.
     */
    private void fillHoursSection(){
        LinearLayout containerLayout = (LinearLayout) findViewById(R.id.details_section_hours_container_id);

        if(containerLayout != null){
            containerLayout.removeAllViews();
        }

        View view = inflater.inflate(R.layout.widget_dining_hours_text, null);

        if(view != null){
            view.setBackgroundColor(Color.TRANSPARENT);
            View titleView = view.findViewById(R.id.list_expander_title_id);
            titleView.setBackgroundColor(Color.TRANSPARENT);
            TextView titleTextView = (TextView) titleView.findViewById(R.id.list_expander_title_text_id);
            titleTextView.setTextColor(Color.BLACK);
            titleTextView.setBackgroundColor(Color.TRANSPARENT);
            titleTextView.setText("Hours");
            titleView.setVisibility(View.VISIBLE);

            // The widget is attached before filling, because the meal methods look their rows up
            // from the container, which searches its children.
            containerLayout.addView(view);

            String breakFastLabel = PushNotificationStateStore.selectedDiningHall.parseData("X-DH-BREAKFAST-LABEL");
            String lunchLabel = PushNotificationStateStore.selectedDiningHall.parseData("X-DH-LUNCH-LABEL");
            String dinnerLabel = PushNotificationStateStore.selectedDiningHall.parseData("X-DH-DINNER-LABEL");

            fillBreakfastHours(containerLayout, breakFastLabel);
            fillLunchHours(containerLayout, lunchLabel);
            fillDinnerHours(containerLayout, dinnerLabel);

       }
    }

    /**
     * Shows the hall's note under a Description title; a blank note leaves the cleared section
     * empty.
     */
    private void fillDescriptionSection(){
        LinearLayout containerLayout = (LinearLayout) findViewById(R.id.details_section_description_container_id);

        if(containerLayout != null){
            containerLayout.removeAllViews();
        }

        String description = PushNotificationStateStore.selectedDiningHall.getNote();

        if(!CommonUtils.isBlank(description)){
            View view = inflater.inflate(R.layout.widget_text, null);
            if(view != null)
            {
                view.setBackgroundColor(Color.TRANSPARENT);
                TextView textView = (TextView) view.findViewById(R.id.text_id);
                View titileView = view.findViewById(R.id.list_expander_title_id);
                titileView.setBackgroundColor(Color.TRANSPARENT);
                TextView titleTextView = (TextView) titileView.findViewById(R.id.list_expander_title_text_id);

                textView.setVisibility(View.VISIBLE);
                titleTextView.setTextColor(Color.BLACK);
                titleTextView.setBackgroundColor(Color.TRANSPARENT);
                titleTextView.setText("Description");
                textView.setText(description);
                textView.setBackgroundColor(Color.TRANSPARENT);
                titileView.setVisibility(View.VISIBLE);

                containerLayout.addView(view);
            }
        }
    }

    /**
     * Shows only the first phone number with a nonblank value, under a Phone title; a hall without
     * phone numbers leaves the cleared container empty.
     */
    private void fillPhoneSection(){
        LinearLayout containerLayout = (LinearLayout) findViewById(R.id.details_section_phone_container_id);
        if(containerLayout != null){
            containerLayout.removeAllViews();
        }

        PhoneNumbers phoneNumbers = PushNotificationStateStore.selectedDiningHall.getTelephones();

        if(phoneNumbers != null){
            PhoneNumber[] numbers = phoneNumbers.getPhoneNumbers();
            if(numbers.length > 0){
                for(PhoneNumber number: numbers){
                    if(!CommonUtils.isBlank(number.getValue())){
                        View view = inflater.inflate(R.layout.widget_text, null);
                        if(view != null)
                        {
                            view.setBackgroundColor(Color.TRANSPARENT);
                            TextView textView = (TextView) view.findViewById(R.id.text_id);
                            View titileView = view.findViewById(R.id.list_expander_title_id);
                            titileView.setBackgroundColor(Color.TRANSPARENT);
                            TextView titleTextView = (TextView) titileView.findViewById(R.id.list_expander_title_text_id);

                            textView.setVisibility(View.VISIBLE);
                            titleTextView.setTextColor(Color.BLACK);
                            titleTextView.setBackgroundColor(Color.TRANSPARENT);
                            titleTextView.setText("Phone");
                            textView.setText(number.getValue());
                            textView.setBackgroundColor(Color.TRANSPARENT);
                            titileView.setVisibility(View.VISIBLE);

                            containerLayout.addView(view);
                        }

                        // The break ends the loop after the first usable number, so later numbers
                        // are never shown.
                        break;
                    }
                }
            }
        }
    }

    /**
     * Same as fillPhoneSection, for email: only the first nonblank address is shown, under an
     * Email title.
     */
    private void fillEmailSection(){
        LinearLayout containerLayout = (LinearLayout) findViewById(R.id.details_section_email_container_id);
        if(containerLayout != null){
            containerLayout.removeAllViews();
        }

        EmailList emailList = PushNotificationStateStore.selectedDiningHall.getEmails();

        if(emailList != null){
            EmailEntry[] entries = emailList.getEmailEntries();
            if(entries.length > 0){
                for(EmailEntry entry: entries){
                    String emailAddress = entry.getValue();
                    if(!CommonUtils.isBlank(emailAddress)){
                        View view = inflater.inflate(R.layout.widget_text, null);
                        if(view != null)
                        {
                            view.setBackgroundColor(Color.TRANSPARENT);
                            TextView textView = (TextView) view.findViewById(R.id.text_id);
                            View titileView = view.findViewById(R.id.list_expander_title_id);
                            titileView.setBackgroundColor(Color.TRANSPARENT);
                            TextView titleTextView = (TextView) titileView.findViewById(R.id.list_expander_title_text_id);

                            textView.setVisibility(View.VISIBLE);
                            titleTextView.setTextColor(Color.BLACK);
                            titleTextView.setBackgroundColor(Color.TRANSPARENT);
                            titleTextView.setText("Email");
                            textView.setText(emailAddress);
                            textView.setBackgroundColor(Color.TRANSPARENT);
                            titileView.setVisibility(View.VISIBLE);

                            containerLayout.addView(view);
                        }

                        break;
                    }
                }
            }

        }
    }

    /**
     * Finds the selected hall's building in sortedCourseSet by X-D-BLDG-ID and loads its photo
     * into the details image in the background, scaled to 600 by 600. With no matching building or
     * no photo key, the restaurant icon is shown instead.
     */
    private void loadBuildingImage(){
        ImageView imageView = (ImageView) findViewById(R.id.building_detail_image_id);
        VCardEntry[] buildings = PushNotificationStateStore.sortedCourseSet.toArray(new VCardEntry[0]);
        VCardEntry currentBuilding = null;
        for (int i = 0; i < buildings.length; i++)
        {
            String id_1 = buildings[i].parseData("X-D-BLDG-ID");
            if (id_1 != null && id_1.equals(PushNotificationStateStore.selectedDiningHall.parseData("X-D-BLDG-ID")))
            {
                currentBuilding = buildings[i];
                break;
            }
        }

        String imageUrl = null;
        if (currentBuilding != null)
        {
            Hashtable<String, String> images = currentBuilding.getData();
            if (images != null)
            {
                Iterator<String> imgItr = images.keySet().iterator();
                while (imgItr.hasNext())
                {
                    String key = imgItr.next();
                    // Every key starting with PHOTO;VALUE is read and the last non-null value
                    // wins. Hashtable key order is not defined, so with several photo keys which
                    // one is used is not fixed.
                    if (key.startsWith("PHOTO;VALUE"))
                    {
                        String tmp = currentBuilding.parseData(key);
                        if (tmp != null)
                        {
                            imageUrl = tmp;
                        }
                    }
                }
            }
        }

        if (imageUrl != null)
        {
            // A URL of one character or less starts no load and leaves the image view showing what
            // it had.
            if (imageUrl.length() > 1)
            {
                MapActivity.ImageLoadTask asyncImage = new MapActivity.ImageLoadTask(this, imageUrl, imageView, false, 600, 600);
                asyncImage.execute();
            }
        }
        else
        {
            imageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_restaurant));
        }
    }

    /**
     * Shows the building and category as Building (Category) above the sections, for example
     * Commons (Food). It then shows the first nonblank address, taken from the hall or, when the
     * hall has none, from its building found through findHallByBuildingId.
     */
    private void fillAddressSection(){
        TextView txtView = (TextView) findViewById(R.id.dining_detail_building_id);
        String buildingName = PushNotificationStateStore.selectedDiningHall.parseData("X-D-BLDG-NAME");
        String categoryName = PushNotificationStateStore.selectedDiningHall.parseData("X-D-CATEGORY-NAME");
        if(!CommonUtils.isBlank(buildingName)){
            txtView.setText(buildingName + ((CommonUtils.isBlank(categoryName) ? "" : " (" + categoryName + ")")));
            txtView.setVisibility(View.VISIBLE);
        }

        //get the container

        LinearLayout containerLayout = (LinearLayout) findViewById(R.id.details_section_address_container_id);
        if(containerLayout != null){
            containerLayout.removeAllViews();
        }

        Addresses addresses = PushNotificationStateStore.selectedDiningHall.getAddresses();
        if(addresses == null){
            VCardEntry foundHall = findHallByBuildingId(PushNotificationStateStore.selectedDiningHall.parseData("X-D-BLDG-ID"));
            if(foundHall != null){
                addresses = foundHall.getAddresses();
            }
        }

        if(addresses != null){
            Address2[] addresses2 = addresses.getAddresses();
            if(addresses2.length > 0){
                for(Address2 address: addresses2){
                    String format = address.getFormattedAddress();
                    if(!CommonUtils.isBlank(format)){
                        //inflate view
                       View view = inflater.inflate(R.layout.widget_text, null);
                       if(view != null)
                       {
                           view.setBackgroundColor(Color.TRANSPARENT);
                           TextView textView = (TextView) view.findViewById(R.id.text_id);
                           View titileView = view.findViewById(R.id.list_expander_title_id);
                           titileView.setBackgroundColor(Color.TRANSPARENT);
                           TextView titleTextView = (TextView) titileView.findViewById(R.id.list_expander_title_text_id);

                           textView.setVisibility(View.VISIBLE);
                           titleTextView.setTextColor(Color.BLACK);
                           titleTextView.setBackgroundColor(Color.TRANSPARENT);
                           // replaceAll works left to right on non-overlapping pairs, so a run of
                           // three newlines in the address becomes two, not one.
                           titleTextView.setText("Address");
                           // Blank lines in the formatted address are collapsed, and the building
                           // name (on a line of its own) and category name are wrapped around it.
                           textView.setText((CommonUtils.isBlank(buildingName) ? "" : buildingName + "\n") + format.replaceAll("\n\n", "\n") + ((CommonUtils.isBlank(categoryName) ? "" : " (" + categoryName + ")")));
                           textView.setBackgroundColor(Color.TRANSPARENT);
                           titileView.setVisibility(View.VISIBLE);

                           containerLayout.addView(view);
                       }

                       break;
                    }
                }
            }
        }
    }

    /**
     * The map is present only after onMapReady has run for a screen that was not finishing.
     */
    private boolean hasMap()
    {
        return googleMap != null;
    }

    /**
     * Rebuilds the selected campus from the table campusListener saved under
     * com.dub.app.map_campus_selected; with nothing saved, the current selection is left as it is.
     */
    private void restoreSelectedCampus()
    {
        // get the selected campus info from settings...
        if (PropertyStore.getInstance().getProperty("com.dub.app.map_campus_selected") != null)
        {
            PushNotificationStateStore.selectedCampus = new VCardEntry(PropertyStore.getInstance().getTable("com.dub.app.map_campus_selected"));
        }
    }

    /**
     * Reloads the campus data behind a non-cancelable wait dialog, but only when a buildings URL
     * exists and the screen is not being destroyed or finishing. CampusDataLoader closes the
     * dialog when it is done.
     */
    @Override
    public void refresh()
    {
        if (isDestroyed() || isFinishing())
        {
            return;
        }

        if (DiningHallScreen.hasBuildingsUrl())
        {
            // While a wait dialog shows, another refresh returns at once, so only one
            // CampusDataLoader is started per shown dialog.
            synchronized (dialogLock)
            {
                // we are already waiting, return
                if (waitDialog != null && waitDialog.isShowing())
                {
                    return;
                }

                try
                {

                    waitDialog = DialogFactory.createProgressDialog(this, getString(R.string.please_wait), getString(R.string.loading));
                    waitDialog.setCancelable(false);
                    waitDialog.show();

                    // run...
                    CampusDataLoader cLoader = new CampusDataLoader(this);
                    cLoader.execute();
                }
                catch (RuntimeException e)
                {
                    ThrowableExtension.printStackTrace(e);
                }
                catch (Exception e)
                {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
    }

    /**
     * Stores the map once it is ready, routes marker, info-window and drag events to this screen,
     * and starts the camera at a fixed point at zoom 4 until applyMarkers moves it to the markers.
     * A finishing screen ignores the map.
     */
    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap)
    {
        if (isFinishing())
        {
            return;
        }
        this.googleMap = googleMap;

        // set our adapters and listeners....
        this.googleMap.setInfoWindowAdapter(new MapInfoWindowAdapter(getLayoutInflater()));
        this.googleMap.setOnMarkerClickListener((com.google.android.gms.maps.GoogleMap.OnMarkerClickListener) this);
        this.googleMap.setOnInfoWindowClickListener((com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener) this);
        this.googleMap.setOnMarkerDragListener((com.google.android.gms.maps.GoogleMap.OnMarkerDragListener) this);
        this.googleMap.setContentDescription("Map");

        float defZoom = 4.0f;
        this.googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(38.887563, -77.019929), defZoom));
    }

    @Override
    public void onInfoWindowClick(com.google.android.gms.maps.model.Marker marker)
    {
        try
        {
            // get the hall of the marker
            VCardEntry markerLocation = markerToHall.get(marker);

            // A marker with no linked entry is ignored, and any exception while selecting or
            // drawing is only logged.
            if (markerLocation != null)
            {
                // When no hall of the marker's building is selected, the first hall of that
                // building is chosen, so the details section always has an entry to show.
                String id = markerLocation.parseData("X-D-BLDG-ID");
                if (PushNotificationStateStore.selectedDiningHall == null
                        || (id != null && !id.equals(PushNotificationStateStore.selectedDiningHall.parseData("X-D-BLDG-ID"))))
                {
                    if (!CommonUtils.isBlank(id))
                    {
                        TreeSet<VCardEntry> existingEntries = PushNotificationStateStore.sortedCoursesByName.get(id);
                        if (existingEntries != null && existingEntries.size() > 0)
                        {
                            // pick the first hall of the building as the selected one.
                            PushNotificationStateStore.selectedDiningHall = existingEntries.first();
                            PushNotificationStateStore.selectedBuilding = existingEntries.first();
                        }
                    }
                }

                // hide the map section and show the details section
                if (!detailsShown)
                {
                    mapSection.setVisibility(View.GONE);
                    detailsSection.setVisibility(View.VISIBLE);
                    detailsShown = true;
                }

                /* show the location details */
                showHallDetails();
            }
        }
        catch (Exception e)
        {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * The search text, trimmed and lowercased, or null before anything has been typed.
     */
    @Override
    public String getSubtitle()
    {
        return searchText;
    }

    /**
     * Returning false keeps the map's default marker handling, which opens the info window and
     * centres the marker.
     */
    @Override
    public boolean onMarkerClick(com.google.android.gms.maps.model.Marker marker)
    {
        hideKeyboard();
        return false;
    }

    /**
     * Answers with the selected day offset held in selectedDay.
     */
    @Override
    public int getIconResId()
    {
        return selectedDay;
    }

    /**
     * The back key first walks back through the menu web view's history, and leaves the screen
     * only when there is no page to go back to.
     */
    @Override
    public void onBackPressed()
    {
        // check the webview, if it is in a sub link... returning to a previous page.
        WebView menuView = (WebView) findViewById(R.id.dining_web_id);

        if (menuView.canGoBack())
        {
            menuView.goBack();
        }
        else
        {
            super.onBackPressed();
        }
    }

    /**
     * Handles every click of the screen by view id. cnt and loading are read before any case runs,
     * so the date arrows change the day only when no load is in progress.
     */
    @Override
    public void onClick(View v)
    {
        int cnt = selectedDay;
        boolean loading = isProgressShowing();

        switch (v.getId())
        {
            case R.id.header_overflow_view_id:
                showCampusSelector(v);
                break;
            case R.id.header_button_left_id:
                finish();
                break;
            // A row of the header popup. The popup is closed, and only the row whose tag equals
            // the campus selector text calls chooseCampus without checkSaved, so with two or more
            // campuses the dialog asks even when a campus is already selected.
            case R.id.popup_list_item_id:
                if(headerBar.isShowing()){
                    headerBar.dismiss();
                }

                String tag = (String) v.getTag();

                final String SELECT_CAMPUS_STR = getString(R.string.campus_selector);

                if(SELECT_CAMPUS_STR.equals(tag)){
                    if(campusDialog != null && campusDialog.isShowing()){
                        campusDialog.dismiss();
                    }
                    chooseCampus(false);
                }
                break;

            // Going back from the details to the map: the selected building is located off the UI
            // thread and its marker focused when the result arrives, while the sections switch and
            // the selection is cleared at once.
            case R.id.dining_map_button_id:
            {
                /*
                 * return from the details to the map, focusing the marker of
                 * the selected hall, and reset the selection
                 */
                new LocateTask()
                {
                    @Override
                    protected void onPostExecute(VCardEntry localCourse)
                    {
                        if(localCourse != null){
                            focusMarker(localCourse);
                        }
                    }
                }.execute(PushNotificationStateStore.selectedBuilding);

                // show the map section and hide the details section.
                mapSection.setVisibility(View.VISIBLE);
                detailsSection.setVisibility(View.GONE);

                // Clearing here does not affect the task above, because execute has already
                // received the building as its argument.
                PushNotificationStateStore.selectedDiningHall = null;
                PushNotificationStateStore.selectedBuilding = null;
                detailsShown = false;
            }
            break;
            // A list row: its tag holds the hall, which becomes both the selected hall and the
            // building to locate.
            case R.id.list_item_id:
                PushNotificationStateStore.selectedDiningHall = (VCardEntry) v.getTag();
                PushNotificationStateStore.selectedBuilding = (VCardEntry) v.getTag();
                new LocateTask()
                {
                    @Override
                    protected void onPostExecute(VCardEntry localCourse)
                    {
                        boolean localizeMapsContainer = false;

                        /* without a location or a map, fall back to the list item's hall */
                        if (localCourse == null
                                || (
                                    !ModuleConfig.hasModule(MapsModule.moduleName, MapsModule.rootVcName) &&
                                    !UrlValidator.hasBuildingsUrl()
                                    )
                           )
                        {
                            // With no location, or with neither a maps module nor a buildings URL,
                            // the details are opened for the row's own hall instead of focusing a
                            // marker.
                            localizeMapsContainer = true;

                            localCourse = (VCardEntry) v.getTag();
                        }

                        PushNotificationStateStore.selectedBuilding = localCourse;
                        // While the map is showing and the hall was located, only its marker is
                        // focused and the map stays, so the details appear later through the info
                        // window. When the details are already showing, they are redrawn for the
                        // new hall.
                        if (!detailsShown)
                        {

                            if (localizeMapsContainer)
                            {
                                // hide the map and show the details
                                mapSection.setVisibility(View.GONE);
                                detailsSection.setVisibility(View.VISIBLE);
                                detailsShown = true;
                            }
                            else
                            {
                                // focus on the already existing pin
                                focusMarker(localCourse);
                                return;
                            }

                        }
                        /* display the location content... */
                        showHallDetails();
                    }
                }.execute(PushNotificationStateStore.selectedBuilding);
                break;
            // Next adds one day and prev subtracts one. Example with menuDays 3 and today shown:
            // next makes cnt 1, which enables both arrows, and the current toggle is then clicked
            // again so its list is recomputed for the new day.
            case R.id.dining_date_navigator_next_button_id:
            case R.id.dining_date_navigator_prev_button_id:
                if (!loading)
                {
                    // change the calendar ....
                    cnt += (v.getId() == R.id.dining_date_navigator_next_button_id ? 1 : -1);

                    // set up the nav arrows.
                    updateNavArrows(cnt, menuDays);
                    updateDateArrowIcons();

                    // selectedDay is set after the arrows are updated but before the title and the
                    // list, which both read it.
                    selectedDay = cnt;
                    updateDateTitle();

                    // click on the tagged view
                    onClick((View)headerTitle.getTag());
                }
                break;
            // Each toggle records itself in the header title's tag, which the date arrows, the
            // search, onResume and the hall loader read to redraw the current list.
            case R.id.dining_all_button_id:
                selectToggleButton(R.id.dining_all_button_id);
                headerTitle.setTag(v);
                showHalls(PushNotificationStateStore.courseList.toArray(new VCardEntry[0]));
                break;

            // The open-now lists are recomputed for selectedDay, and the empty message shows only
            // when both groups are empty.
            case R.id.dining_open_now_button_id:
                selectToggleButton(R.id.dining_open_now_button_id);
                headerTitle.setTag(v);
                updateListAdapters(PushNotificationStateStore.courseList.toArray(new VCardEntry[0]));

                // if we need to display the no meals
                emptyView.setVisibility(((openAdapter.getCount() == 0 && restrictedAdapter.getCount() == 0) ? View.VISIBLE : View.GONE));
                break;

            // Shows the selected hall's menu for the browsed day in the web view and switches to
            // the menu tab; selectedDiningHall must not be null here.
            case R.id.dining_menu_button_id:
            {
                infoButton.setSelected(false);
                menuButton.setSelected(true);

                /* the menu url of the selected hall */
                String menuUrl = buildMenuUrl(PushNotificationStateStore.selectedDiningHall.getUrl());

                TouchyWebView webView = (TouchyWebView) findViewById(R.id.dining_web_id);
                webView.setWebViewClient(new WebViewClient()
                {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url)
                    {
                        // Links ending in pdf are handed to an outside viewer rather than the web
                        // view, and returning true stops the web view from loading them itself.
                        if (url.endsWith("pdf"))
                        {
                            try
                            {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(url), "application/pdf");
                                intent.setType("application/pdf");
                                intent.setData(Uri.parse(url));
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                            catch (ActivityNotFoundException exc)
                            {
                                // fail over to the google docs pdf viewer
                                String docLink = null;

                                // When no app can show the PDF, the link is opened through the
                                // online document viewer. If encoding the link fails, a toast is
                                // shown and false lets the web view load the link itself.
                                try
                                {
                                    docLink = "http://docs.google.com/viewer?url=" + URLEncoder.encode(url, "UTF-8") + "&embedded=true";
                                }
                                catch (Exception excX)
                                {
                                    ThrowableExtension.printStackTrace(excX);
                                }

                                if (!CommonUtils.isBlank(docLink))
                                {
                                    String launchUrl = docLink;
                                    Uri data = Uri.parse(launchUrl);

                                    Intent i = new Intent(android.content.Intent.ACTION_VIEW, data);
                                    startActivity(i);
                                }
                                else
                                {
                                    Toast.makeText(TabletDiningHallScreen.this, getString(R.string.pdf_viewer_msg), Toast.LENGTH_LONG).show();
                                    return false;
                                }
                            }

                            return true;
                        }
                        // Other links get WebViewClient's default handling; a missing activity
                        // there is logged and the link is treated as handled.
                        try
                        {
                            return super.shouldOverrideUrlLoading(view, url);
                        }
                        catch (ActivityNotFoundException exc)
                        {
                            ThrowableExtension.printStackTrace(exc);

                            return true;
                        }
                    }
                });

                // The page is shown zoomed out to fit the width, with pinch zoom but no on-screen
                // zoom buttons, JavaScript and DOM storage on, and no cache, so each opening
                // fetches the menu again.
                webView.getSettings().setBuiltInZoomControls(true);
                webView.getSettings().setDisplayZoomControls(false);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
                webView.getSettings().setDomStorageEnabled(true);
                webView.getSettings().setLoadWithOverviewMode(true);
                webView.getSettings().setUseWideViewPort(true);
                webView.setInitialScale(1);
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

                // disallow parent intercepts...
                webView.setOnTouchListener(new View.OnTouchListener()
                {

                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        // Stops the scrolling parents from taking over the web view's touch
                        // gestures, while returning false still lets the web view handle them.
                        v.getParent().requestDisallowInterceptTouchEvent(true);
                        return false;
                    }
                });

                // sets up the menu information for the selected date.
                if (CommonUtils.isBlank(menuUrl))
                {
                    // load data link
                    String messageChunk = "<html><head></head><body><font color=\"#616161\">" + "<br/>" + "<font color=\"#000000\">" + "<h1 align=\"center\">"
                            + getString(R.string.dining_no_menu_avaiable) + "</h1>" + "</font>" + "<br/>";

                    String defChunk = "</font></body></html>";

                    messageChunk += defChunk;
                    // With no menu URL, a small HTML page with the no-menu message is shown
                    // instead of a site.
                    webView.loadDataWithBaseURL(null, messageChunk, "text/html", "UTF-8", null);
                }
                // load link
                else
                {
                    // A URL ending in .pdf, checked ignoring case, is wrapped in the online
                    // document viewer so the web view can display it.
                    if (menuUrl.toLowerCase().endsWith(".pdf"))
                    {
                        menuUrl = "https://docs.google.com/gview?embedded=true&url=" + menuUrl;
                    }
                    webView.loadUrl(menuUrl);
                }

                detailsContainer.setVisibility(View.GONE);
                webContainer.setVisibility(View.VISIBLE);

                // send the dining hall menu tracking
                Analytics.getInstance().track(Analytics.DINING_MENU);
            }
            break;
            // The info tab falls through into the empty default, which ends the switch.
            case R.id.dining_info_button_id:
                webContainer.setVisibility(View.GONE);
                detailsContainer.setVisibility(View.VISIBLE);
                menuButton.setSelected(false);
                infoButton.setSelected(true);

            default:
        }
    }

    /**
     * Builds the screen: views, adapters and toggle buttons first, then settings, the date arrows,
     * search, map and the first hall load. The order matters because setupToggleButtons clicks a
     * button that fills the adapters and emptyView. The header title's tag it sets is then read by
     * every later redraw.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        subtitle = Analytics.DINING_HALL_SCREEN;
        // The static labels get their localized strings before the adapters that read them are
        // created.
        unrestrictedLabel = getString(R.string.unrestricted_string);
        restrictedLabel = getString(R.string.restricted_string);
        setContentView(R.layout.screen_dininghall);

        String screenTitle = getIntent().getStringExtra("com.dub.app.banner_title");
        screenTitle = (screenTitle == null ? getString(R.string.dining_hall) : screenTitle);

        // mapType defaults to 2, and CampusDataLoader only acts on loaded campus data when it is
        // 2.
        mapType = getIntent().getIntExtra("com.dub.app.map_type", 2);
        setupHeader(screenTitle, this);

        selectedDay = 0;
        // no details are shown until a hall is selected
        detailsShown = false;
        inflater = getLayoutInflater();
        dateTitle = (TextView) findViewById(R.id.dining_date_title_id);
        headerTitle = (TextView) findViewById(R.id.header_title_id);

        mapSection = (LinearLayout) findViewById(R.id.dining_section_map_id);
        detailsSection = (LinearLayout) findViewById(R.id.dining_section_details_id);
        webContainer = (LinearLayout) findViewById(R.id.dining_web_container_id);
        detailsContainer = (LinearLayout) findViewById(R.id.dining_details_container_id);

        findViewById(R.id.dining_header_id).setVisibility(View.GONE);

        /* the message shown when there are no halls */
        emptyView = (TextView) findViewById(R.id.dining_hall_empty);
        emptyMessage = getString(R.string.no_dining_halls);
        emptyView.setText(emptyMessage);

        prevButton = (ImageView) findViewById(R.id.dining_date_navigator_prev_button_id);
        prevButton.setOnClickListener(this);
        nextButton = (ImageView) findViewById(R.id.dining_date_navigator_next_button_id);
        nextButton.setOnClickListener(this);

        /* set the onClick listener for the map button. */
        Button mapButton = (Button) findViewById(R.id.dining_map_button_id);
        mapButton.setOnClickListener(this);

        // Without a buildings URL there is no map, so the map button and section are hidden and
        // the details section is shown from the start.
        if (!DiningHallScreen.hasBuildingsUrl())
        {
            mapButton.setVisibility(View.GONE);
            mapSection.setVisibility(View.GONE);
            detailsSection.setVisibility(View.VISIBLE);
            detailsShown = true;
        }

        menuButton = (Button) findViewById(R.id.dining_menu_button_id);
        menuButton.setOnClickListener(this);
        menuButton.setBackgroundDrawable(createRoundedBackground(5, 5, 5, 5));
        infoButton = (Button) findViewById(R.id.dining_info_button_id);
        infoButton.setOnClickListener(this);
        infoButton.setBackgroundDrawable(createRoundedBackground(5, 5, 5, 5));
        allList = (ListView) findViewById(R.id.dining_all_id);
        allList.setEmptyView(emptyView);
        emptyView.setVisibility(View.GONE);

        ListView dayTimes = (ListView) findViewById(R.id.dining_unrestricted_list_id);
        // Before the halls load, the screen takes the only campus, asks for one, or waits for the
        // campus list; a choice already in place is kept.
        chooseCampus(true);

        // The unrestricted group's header shows its label and item count, so 4 halls give the
        // label followed by (4).
        openAdapter = new FacilityAdapter(this, this, this, new View[] { dayTimes, findViewById(R.id.dining_unrestricted_header_id) })
        {
            @Override
            protected String getHeaderText(int count)
            {
                return unrestrictedLabel + " (" + count + ")";
            }
        };

        dayTimes.setAdapter(openAdapter);

        ListView restrictedTimes = (ListView) findViewById(R.id.dining_restricted_list_id);
        // Restricted rows get their icon from DiningHallTask.findRestrictedMeal for selectedDay,
        // with the closed icon as the default.
        restrictedAdapter = new FacilityAdapter(this, this, this, new View[] { restrictedTimes, findViewById(R.id.dining_restricted_header_id) })
        {
            @Override
            protected String getHeaderText(int count)
            {
                return restrictedLabel + " (" + count + ")";
            }

            @Override
            protected IconResult getItemIcon(int position)
            {
                IconResult retDrawable = null;

                retDrawable = DiningHallTask.findRestrictedMeal(visibleItems[position], selectedDay);
                if (retDrawable == null)
                {
                    retDrawable = new IconResult(R.drawable.icon_closed, 1);
                }

                return retDrawable;
            }
        };
        restrictedTimes.setAdapter(restrictedAdapter);

        // The intent may pick the starting toggle by passing the button's view id under
        // com.dub.app.index; the open-now button is the default.
        int defaultView = R.id.dining_open_now_button_id;
        defaultView = getIntent().getIntExtra("com.dub.app.index", defaultView);
        setupToggleButtons(defaultView);
        diningUrl = ModuleConfig.eventSettings.getResource().getString("url");

        // The menudays setting bounds how many days the arrows can browse; below 2,
        // updateNavArrows disables both.
        menuDays = CommonUtils.parseIntOrZero(ModuleConfig.eventSettings.getResource().getString("menudays"));
        showDate(dateTitle, Long.valueOf(DayBounds.startOfDayFromNow(selectedDay)));
        updateNavArrows(selectedDay, menuDays);
        updateDateArrowIcons();

        searchField = (ThresholdEditText) findViewById(R.id.dining_search_id);
        searchField.setThresholdMillis(500);
        searchField.setOnThresholdTextChanged(new ThresholdEditText.ThresholdTextListener()
        {
            @Override
            public void onThresholdTextChanged(Editable txt)
            {
                String compareStr = txt.toString();

                // The stored text is trimmed and lowercased, and MarkerLoader's filterHalls
                // compares it with lowercased hall and building names.
                searchText = compareStr.trim().toLowerCase();
                // update the shown list..
                if (((View) headerTitle.getTag()).getId() == R.id.dining_all_button_id)
                {
                    showHalls(PushNotificationStateStore.courseList.toArray(new VCardEntry[0]));
                    if (allList.getAdapter() != null)
                    {
                        ((BaseAdapter) allList.getAdapter()).notifyDataSetChanged();
                    }
                }
                else if (((View) headerTitle.getTag()).getId() == R.id.dining_open_now_button_id)
                {
                    updateListAdapters(PushNotificationStateStore.courseList.toArray(new VCardEntry[0]));

                    if (openAdapter != null)
                    {
                        openAdapter.notifyDataSetChanged();
                    }

                    if (restrictedAdapter != null)
                    {
                        restrictedAdapter.notifyDataSetChanged();
                    }

                    emptyView.setVisibility(((openAdapter.getCount() == 0 && restrictedAdapter.getCount() == 0) ? View.VISIBLE : View.GONE));
                }
                else if (((View) headerTitle.getTag()).getId() == R.id.dining_map_button_id)
                {
                    // With the map button recorded in the tag, the all-halls list is redrawn only
                    // when no load is running.
                    if (!isProgressShowing())
                    {
                        showHalls(PushNotificationStateStore.courseList.toArray(new VCardEntry[0]));
                    }
                }
            }
        });

        // get the search cancel button for callbacks.....
        cancelSearchButton = (ImageView) findViewById(R.id.dining_cancel_search_button);

        // set the image on the button
        LightingColorFilter prefColor = new LightingColorFilter(android.R.color.black, 0);
        Drawable removeDrawable = getResources().getDrawable(R.drawable.icon_action_cancel);
        removeDrawable.setColorFilter(prefColor);
        cancelSearchButton.setImageDrawable(removeDrawable);

        // clear the search text on click.
        cancelSearchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                searchField.getText().clear();
            }
        });

        hideKeyboard();

        markerHalls.clear();
        // The map fragment is looked up in the layout and given onCreate here, and the other
        // lifecycle events in the overrides below; onMapReady receives the map once it is ready.
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.dining_mapview_id);
        mapFragment.onCreate(savedInstanceState);
        mapFragment.getMapAsync(this);

        // The campus selector header button is shown only when there are several campuses, and it
        // is hidden again just below when there is no map data.
        boolean campusSelectorEnabled = (PushNotificationStateStore.campuses.size() > 1 ? true : false);
        // set the header buttons
        setHeaderButtonsVisible(campusSelectorEnabled, false, false, false);

        if (!ModuleConfig.hasModule(MapsModule.moduleName, MapsModule.rootVcName) && !UrlValidator.hasBuildingsUrl())
        {
            // no map data... don't allow the campus selection.
            setHeaderButtonsVisible(false, false, false, false);
        }

        // With map data, halls load here only when a campus is already selected; otherwise the
        // campus dialog or CampusDataLoader starts the load later. Without map data, the halls
        // load at once.
        if (ModuleConfig.hasModule(MapsModule.moduleName, MapsModule.rootVcName) || UrlValidator.hasBuildingsUrl())
        {
            // load the halls once a campus is selected....
            if (!PushNotificationStateStore.campuses.isEmpty() && PushNotificationStateStore.selectedCampus != null)
            {
                if (!CommonUtils.isBlank(diningUrl) && UrlValidator.isValidUrl(diningUrl))
                {
                    DiningHallLoader diningHalls = new DiningHallLoader(this, diningUrl);
                    diningHalls.execute();
                }
            }
        }
        else
        {
            // no module... and no building url...
            if (!CommonUtils.isBlank(diningUrl) && UrlValidator.isValidUrl(diningUrl))
            {
                DiningHallLoader diningHalls = new DiningHallLoader(this, diningUrl);
                diningHalls.execute();
            }
        }

        // clear the listeners for the items that do not have them...
        findViewById(R.id.dining_date_header_id).setOnClickListener(null);
        findViewById(R.id.dining_date_navigator_prev_button_id).setContentDescription(getString(R.string.dinning_hall_previous_date_content_desc));
        findViewById(R.id.dining_date_navigator_next_button_id).setContentDescription(getString(R.string.dinning_hall_next_date_content_desc));

        findViewById(R.id.dining_navigator_id).setOnClickListener(null);

        findViewById(R.id.dining_search_container_id).setOnClickListener(null);
        findViewById(R.id.dining_cancel_search_button).setContentDescription(getString(R.string.talkback_cancel_search_button_string));

        findViewById(R.id.dining_detail_id).setOnClickListener(null);

        // add content description to items with the content....
        findViewById(R.id.close_btn).setContentDescription(getString(R.string.dinning_hall_close_icon_content_desc));
        findViewById(R.id.open_btn).setContentDescription(getString(R.string.dinning_hall_open_icon_content_desc));
        findViewById(R.id.restricted_btn).setContentDescription(getString(R.string.dinning_hall_restricted_icon_content_desc));

        // request the the content be filled.
        showHalls(PushNotificationStateStore.courseList.toArray(new VCardEntry[0]));

        // the overflow is only shown when there is more than one campus.
        findViewById(R.id.header_overflow_view_id).setVisibility(PushNotificationStateStore.campuses.size() > 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * DiningHallLoader's failure dialog calls this when it closes, and the screen then closes
     * itself if there is no connection.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        if (!isConnected())
        {
            finish();
        }
    }

    /**
     * The map fragment's lifecycle is forwarded by hand here and in onPause, onResume and onStop,
     * each after the activity's own step and only once the fragment has been found.
     */
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        if(mapFragment != null){
            mapFragment.onLowMemory();
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        if(mapFragment != null){
            mapFragment.onPause();
        }
    }

    /**
     * By the first resume, onCreate has already set the header title's tag, so the click at the
     * end always has a toggle view to redraw.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        if(mapFragment != null){
            mapFragment.onResume();
        }

        // Each resume returns to today (index 0), updates the arrows and date title, and redraws
        // the selected list.
        selectedDay = 0;
        updateNavArrows(selectedDay, menuDays);
        updateDateArrowIcons();
        updateDateTitle();
        onClick((View)headerTitle.getTag());
    }

    @Override
    protected void onStop(){
        super.onStop();
        if(mapFragment != null){
            mapFragment.onStop();
        }
    }

    /**
     * Loads the campus and building data through BuildingsTask, then settles the campus and starts
     * the hall load on the UI thread; refresh starts it behind the wait dialog.
     */
    private class CampusDataLoader extends BuildingsTask
    {
        private TabletDiningHallScreen screen;

        public CampusDataLoader(TabletDiningHallScreen screen)
        {
            super(screen);
            this.screen = screen;
        }

        /**
         * Called from onPostExecute. On a screen that is not finishing, the wait dialog is closed.
         * Then, for map type 2 with a result, the saved campus is restored, and with several
         * campuses and still no choice the user is asked. Otherwise the halls are loaded for the
         * chosen or only campus.
         */
        protected void onCampusDataLoaded(Map<String, TreeSet<VCardEntry>> result)
        {
            if (!screen.isFinishing())
            {
                if (waitDialog != null)
                {
                    waitDialog.dismiss();
                }

                if (result != null && mapType == 2)
                {
                    if (PushNotificationStateStore.selectedCampus == null)
                    {
                        restoreSelectedCampus();
                    }

                    if (!PushNotificationStateStore.campuses.isEmpty())
                    {
                        if (PushNotificationStateStore.selectedCampus == null && PushNotificationStateStore.campuses.size() > 1)
                        {
                            chooseCampus(true);
                        }
                        else
                        {
                            if (PushNotificationStateStore.campuses.size() == 1)
                            {
                                PushNotificationStateStore.selectedCampus = PushNotificationStateStore.campuses.get(0);
                            }

                            if (PushNotificationStateStore.selectedCampus != null && !CommonUtils.isBlank(diningUrl) && UrlValidator.isValidUrl(diningUrl))
                            {
                                new DiningHallLoader(TabletDiningHallScreen.this, diningUrl).execute();
                            }
                        }

                        // With several campuses, the header's campus selector button is shown only
                        // when a maps module or a buildings URL exists.
                        if (PushNotificationStateStore.campuses.size() > 1)
                        {
                            if (!ModuleConfig.hasModule(MapsModule.moduleName, MapsModule.rootVcName) && !UrlValidator.hasBuildingsUrl())
                            {
                                setHeaderButtonsVisible(false, false, false, false);
                            }
                            else
                            {
                                setHeaderButtonsVisible(true, false, false, false);
                            }
                        }
                    }
                }
            }

            // this screen no longer waits for the campuses
            if (PushNotificationStateStore.screenEntryList != null && PushNotificationStateStore.screenEntryList.size() > 0)
            {
                // The screen is taken off the waiting list on every call, finishing or not;
                // chooseCampus puts it there when no campuses are known yet.
                PushNotificationStateStore.screenEntryList.remove(TabletDiningHallScreen.this);
            }
        }

        @Override
        protected void onPostExecute(Object result)
        {
            onCampusDataLoaded((Map<String, TreeSet<VCardEntry>>) result);
        }
    }

    /**
     * Runs the parent building load, then builds the hall-to-building indexes in
     * PushNotificationStateStore. sortedCourseSet gets a copy of each building that has at least
     * one matched hall, and sortedCoursesByName maps each such building id to copies of its halls.
     * Each matched hall in courseList is also stamped with its building's name and category. Only
     * the parent's result is returned; the indexes are kept as a side effect.
     */
    private static class BuildingCollector extends BuildingsFetchTask
    {
        @Override
        protected Map<String, TreeSet<VCardEntry>> loadBuildings(Object... args)
        {
            Map<String, TreeSet<VCardEntry>> parentRet = super.loadBuildings(args);
            // copies of the buildings of the campus...
            TreeSet<VCardEntry> sorted = new TreeSet<VCardEntry>(new SortUtils.KeyComparator());
            // match the halls to the buildings of the selected campus...
            if (PushNotificationStateStore.selectedCampus != null && !CommonUtils.isBlank(PushNotificationStateStore.selectedCampus.parseData("X-D-LOC")))
            {
                // Only the buildings stored under the selected campus's X-D-LOC code are matched.
                TreeSet<VCardEntry> sortedByKey = PushNotificationStateStore.buildingsByLocation.get(PushNotificationStateStore.selectedCampus.parseData("X-D-LOC"));

                if (sortedByKey != null)
                {
                    /*
                     * copy the buildings of the campus
                     */
                    for (VCardEntry pin : sortedByKey)
                    {
                        // Each building is copied into a fresh Hashtable, so the matching never
                        // changes the entries held in buildingsByLocation.
                        sorted.add(new VCardEntry(new Hashtable<String, String>(pin.getData())));
                    }

                    // now match each hall to its building.
                    VCardEntry[] allCourses = PushNotificationStateStore.courseList.toArray(new VCardEntry[0]);
                    // Each hall with a building id is matched to the first building with the same
                    // id; halls without an id, or whose id matches no building, get no building
                    // and no map entry.
                    for (int i = 0; i < allCourses.length; i++)
                    {
                        String myBuildingId = allCourses[i].parseData("X-D-BLDG-ID");
                        if (!CommonUtils.isBlank(myBuildingId))
                        {
                            VCardEntry[] buildingArr = sorted.toArray(new VCardEntry[0]);
                            for (int j = 0; j < buildingArr.length; j++)
                            {
                                String bId = buildingArr[j].parseData("X-D-BLDG-ID");
                                if (!CommonUtils.isBlank(bId) && bId.equals(myBuildingId))
                                {
                                    // the buildings match up.... Copy the hall
                                    // over into the lookup by building.
                                    buildingArr[j] = new VCardEntry(new Hashtable<String, String>(buildingArr[j].getData()));
                                    // The hall stored in sortedCoursesByName is its own copy
                                    // carrying the building's name and category, while the
                                    // building copy put in sortedCourseSet is the one geocodeHall
                                    // later writes coordinates into.
                                    VCardEntry course = new VCardEntry(new Hashtable<String, String>(allCourses[i].getData()));

                                    course.setString("X-D-BLDG-NAME", buildingArr[j].getName());
                                    course.setString("X-D-CATEGORY-NAME", buildingArr[j].getCategories());

                                    // A building already in sortedCourseSet, as judged by
                                    // KeyComparator, is not added again, so a second hall of the
                                    // same building only joins that building's hall set.
                                    if (!PushNotificationStateStore.sortedCourseSet.contains(buildingArr[j]))
                                    {
                                        PushNotificationStateStore.sortedCourseSet.add(buildingArr[j]);

                                        if (!PushNotificationStateStore.sortedCoursesByName.containsKey(buildingArr[j].parseData("X-D-BLDG-ID")))
                                        {

                                            PushNotificationStateStore.sortedCoursesByName.put(buildingArr[j].parseData("X-D-BLDG-ID"), new TreeSet<VCardEntry>(new SortUtils.KeyComparator()));
                                        }
                                    }
                                    // sortedCoursesByName maps a building id to a TreeSet<VCardEntry>,
                                    // we need to fetch the set -> then add the hall to that.
                                    TreeSet<VCardEntry> setByName = PushNotificationStateStore.sortedCoursesByName.get(buildingArr[j].parseData("X-D-BLDG-ID"));
                                    if (setByName != null)
                                    {
                                        setByName.add(course);
                                    }
                                    // update the hall list so that any kind of search still works
                                    allCourses[i].setString("X-D-BLDG-NAME", buildingArr[j].getName());
                                    allCourses[i].setString("X-D-CATEGORY-NAME", buildingArr[j].getCategories());

                                    break;
                                }
                            }
                        }
                    }
                }
            }
            else
            {
                // no campus selected: use the buildings of all campuses
                if (!ModuleConfig.hasModule(MapsModule.moduleName, MapsModule.rootVcName) && UrlValidator.hasBuildingsUrl() && !PushNotificationStateStore.campuses.isEmpty())
                {
                    // Runs only when no campus is selected or it has no X-D-LOC, there is no maps
                    // module, a buildings URL exists and campuses are known. The same matching is
                    // then repeated for each campus in turn. The building set grows across
                    // campuses, so a hall can also match a building copied for an earlier campus.
                    for (VCardEntry campus : PushNotificationStateStore.campuses)
                    {
                        String code = campus.parseData("X-D-LOC");
                        if (!CommonUtils.isBlank(code))
                        {
                            TreeSet<VCardEntry> sortedByKey = PushNotificationStateStore.buildingsByLocation.get(code);

                            if (sortedByKey != null)
                            {
                                /*
                                 * copy the buildings of the campus
                                 */
                                for (VCardEntry pin : sortedByKey)
                                {
                                    sorted.add(new VCardEntry(new Hashtable<String, String>(pin.getData())));
                                }

                                // now match each hall to its building.
                                VCardEntry[] allCourses = PushNotificationStateStore.courseList.toArray(new VCardEntry[0]);
                                for (int i = 0; i < allCourses.length; i++)
                                {
                                    String myBuildingId = allCourses[i].parseData("X-D-BLDG-ID");
                                    if (!CommonUtils.isBlank(myBuildingId))
                                    {
                                        VCardEntry[] buildingArr = sorted.toArray(new VCardEntry[0]);
                                        for (int j = 0; j < buildingArr.length; j++)
                                        {
                                            String bId = buildingArr[j].parseData("X-D-BLDG-ID");
                                            if (!CommonUtils.isBlank(bId) && bId.equals(myBuildingId))
                                            {
                                                // the buildings match up....
                                                // Copy the hall over into
                                                // the lookup by building.
                                                buildingArr[j] = new VCardEntry(new Hashtable<String, String>(buildingArr[j].getData()));
                                                VCardEntry course = new VCardEntry(new Hashtable<String, String>(allCourses[i].getData()));

                                                course.setString("X-D-BLDG-NAME", buildingArr[j].getName());
                                                course.setString("X-D-CATEGORY-NAME", buildingArr[j].getCategories());

                                                if (!PushNotificationStateStore.sortedCourseSet.contains(buildingArr[j]))
                                                {
                                                    PushNotificationStateStore.sortedCourseSet.add(buildingArr[j]);

                                                    if (!PushNotificationStateStore.sortedCoursesByName.containsKey(buildingArr[j].parseData("X-D-BLDG-ID")))
                                                    {

                                                        PushNotificationStateStore.sortedCoursesByName.put(buildingArr[j].parseData("X-D-BLDG-ID"), new TreeSet<VCardEntry>(new SortUtils.KeyComparator()));
                                                    }
                                                }
                                                // sortedCoursesByName maps a building id to a
                                                // TreeSet<VCardEntry>,
                                                // we need to fetch the set -> then add the hall to
                                                // that.
                                                TreeSet<VCardEntry> setByName = PushNotificationStateStore.sortedCoursesByName.get(buildingArr[j].parseData("X-D-BLDG-ID"));
                                                if (setByName != null)
                                                {
                                                    setByName.add(course);
                                                }
                                                // update the hall list so that any kind of search still works
                                                allCourses[i].setString("X-D-BLDG-NAME", buildingArr[j].getName());
                                                allCourses[i].setString("X-D-CATEGORY-NAME", buildingArr[j].getCategories());

                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return parentRet;
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return loadBuildings(params);
        }
    }

    /**
     * Fetches the halls in the background and, when a buildings URL exists, builds the building
     * indexes in the same background step; it then redraws the screen on the UI thread. It is a
     * static class, so it reaches the screen only through its field.
     */
    private static class DiningHallLoader extends DiningHallTask
    {
        // the screen whose data we are running in the background for.
        private TabletDiningHallScreen screen;

        // a dialog that lets the user know that we couldn't load...
        private Dialog loadingDialog;

        public DiningHallLoader(TabletDiningHallScreen screen, String fetchUrl)
        {
            super(fetchUrl);
            this.screen = screen;
        }

        /**
         * On the UI thread after the fetch. With halls, the recorded toggle is selected again, the
         * map is refreshed and the toggle is clicked to rebuild its list. With none, the empty
         * view shows the loading or no-halls message.
         */
        protected void showResults(VCardEntry[] hours)
        {
            screen.setProgressVisible(false);

            if (hours.length > 0)
            {
                screen.emptyView.setVisibility(View.GONE);
                // The header title's tag must hold a toggle view here; onCreate sets it before
                // starting any loader.
                int id = ((View) screen.headerTitle.getTag()).getId();
                // select..
                screen.selectToggleButton(id);

                if (id == R.id.dining_open_now_button_id)
                {
                    // if hours are all empty...
                    screen.emptyView.setVisibility((screen.openAdapter.getCount() == 0 && screen.restrictedAdapter.getCount() == 0) ? View.VISIBLE : View.GONE);
                }

                // update the map for the loaded halls...
                screen.refreshSelectedHalls(2);
                screen.onClick((View)screen.headerTitle.getTag());
            }
            else
            {
                screen.emptyView.setVisibility(View.VISIBLE);
                screen.emptyMessage = (screen.isProgressShowing() ? screen.getString(R.string.loading) : screen.getString(R.string.no_dining_halls));

                if (screen.emptyView.getVisibility() == View.VISIBLE)
                {
                    screen.emptyView.setText(screen.emptyMessage);
                }
            }
        }

        /**
         * Runs on the background thread: the parent fetch first, then BuildingCollector's
         * matching. The matching is called directly rather than executed as a task, so the indexes
         * are complete before showResults runs.
         */
        @Override
        protected VCardEntry[] fetchMeals(Object... args)
        {
            // with buildings available, match the halls to the buildings
            VCardEntry[] returnItems = super.fetchMeals(args);
            if (DiningHallScreen.hasBuildingsUrl())
            {
                BuildingCollector collect = new BuildingCollector();
                collect.loadBuildings();
            }

            return returnItems;
        }
        
        @Override
        protected Object doInBackground(Object[] params)
        {
            return fetchMeals(params);
        }
        
        @Override
        protected void onPostExecute(Object result)
        {
            showResults((VCardEntry[])result);
        }

        /**
         * Runs on the UI thread before the fetch: the shared hall list is emptied and the progress
         * indicator is shown, so the empty view reads loading in the meantime.
         */
        @Override
        protected void onPreExecute()
        {
            // clears the list with all the halls
            PushNotificationStateStore.courseList.clear();

            // reset the loader state.
            screen.setProgressVisible(true);
        }

        /**
         * A progress update with null arguments signals a failed load. Only one failure dialog is
         * shown at a time, and closing it calls the screen's onDismiss.
         */
        @Override
        protected void onProgressUpdate(Object... args)
        {
            // don't update a progress of a screen that is finishing.
            boolean active = (!screen.isFinishing());

            if (!active)
            {
                return;
            }

            // show a dialog if we encountered some kind of failure...
            if (args == null)
            {
                if (!screen.isFinishing() && (loadingDialog == null || !loadingDialog.isShowing()))
                {
                    loadingDialog = DialogFactory.createTwoButtonDialog(screen, screen.getString(R.string.unable_dining_msg), screen.getString(R.string.close), null, null);
                    loadingDialog.setOnDismissListener(screen);
                    loadingDialog.show();
                }
            }
        }
    }

    /**
     * Builds the map markers in the background through MarkerBuildTask, which receives the
     * screen's markerHalls in its constructor, then places them on the map on the UI thread.
     */
    private static class MarkerLoader extends MarkerBuildTask
    {
        protected TabletDiningHallScreen screen;

        public MarkerLoader(TabletDiningHallScreen screen)
        {
            super(screen.markerHalls);

            this.screen = screen;
        }

        /**
         * Expands each building into one copy per hall and stores the hall's name under
         * X-D-BLDG-EXTRA-NAME on that copy. With search text, only halls whose name or building
         * name contains it are kept. Example: a building with halls Cafe and Grill and the search
         * text gri yields one copy, named Grill. A null or empty set is returned as given.
         */
        private synchronized TreeSet<VCardEntry> filterHalls(TreeSet<VCardEntry>allHalls)
        {
            TreeSet<VCardEntry> processedItems = null;

            if (allHalls != null && allHalls.size() > 0)
            {
                if (!CommonUtils.isBlank(screen.searchText))
                {
                    processedItems = new TreeSet<VCardEntry>(new SortUtils.KeyComparator());
                    for (VCardEntry entry : allHalls)
                    {
                        // go through the buildings and find all the halls
                        // and compare to see if we should display the hall
                        TreeSet<VCardEntry> allCourses = PushNotificationStateStore.sortedCoursesByName.get(entry.parseData("X-D-BLDG-ID"));

                        // Every building passed in came from sortedCourseSet, and
                        // BuildingCollector creates a hall set in sortedCoursesByName for each
                        // building it adds there, so this lookup finds a set.
                        Iterator<VCardEntry> courseItr = allCourses.iterator();
                        while (courseItr.hasNext())
                        {
                            VCardEntry course = courseItr.next();
                            String bldgName = (course == null ? null : course.parseData("X-D-BLDG-NAME"));

                            boolean keepHall = (course != null && course.getName().toLowerCase().indexOf(screen.searchText) >= 0) ||
                                                (bldgName != null && bldgName.toLowerCase().indexOf(screen.searchText) >= 0);

                            if (keepHall)
                            {
                                // Each kept hall adds one building copy; KeyComparator decides
                                // whether copies of the same building stay distinct in
                                // processedItems.
                                VCardEntry copyEntry = new VCardEntry(entry.getData());
                                copyEntry.setString("X-D-BLDG-EXTRA-NAME", course.getName());
                                processedItems.add(copyEntry);
                            }
                        }
                    }
                }
                else
                {
                    processedItems = new TreeSet<VCardEntry>(new SortUtils.KeyComparator());
                    for (VCardEntry entry : allHalls)
                    {
                        // go through the buildings and find all the halls and
                        // add.
                        TreeSet<VCardEntry> allCourses = PushNotificationStateStore.sortedCoursesByName.get(entry.parseData("X-D-BLDG-ID"));

                        Iterator<VCardEntry> courseItr = allCourses.iterator();
                        while (courseItr.hasNext())
                        {
                            VCardEntry course = courseItr.next();

                            if (course != null)
                            {
                                // copy the entry to alter the building
                                // information for each hall...
                                VCardEntry copyEntry = new VCardEntry(entry.getData());
                                copyEntry.setString("X-D-BLDG-EXTRA-NAME", course.getName());
                                processedItems.add(copyEntry);
                            }
                        }
                    }
                }
            }

            if (processedItems == null)
            {
                processedItems = allHalls;
            }

            return processedItems;
        }

        /**
         * Chooses the marker icon from the state of the first hall, in KeyComparator order, of the
         * pin's building on the selected day. The icon is the drawable from
         * DiningHallTask.findOpenMeal, or the closed icon when it finds none. Returns null when
         * the building or its halls are not indexed.
         */
        @Override
        protected com.google.android.gms.maps.model.BitmapDescriptor pinIcon(VCardEntry pin)
        {
            // find the building of the pin
            VCardEntry markItem = null;
            VCardEntry[] pins = PushNotificationStateStore.sortedCourseSet.toArray(new VCardEntry[0]);
            for (int i = 0; i < pins.length; i++)
            {
                String id = pins[i].parseData("X-D-BLDG-ID");
                if (pin.parseData("X-D-BLDG-ID").equals(id))
                {
                    markItem = pins[i];
                    break;
                }
            }

            if (markItem != null)
            {
                // the icon shows the state of the first hall of the building
                // for the selected day.
                String buildingId = markItem.parseData("X-D-BLDG-ID");
                VCardEntry topMealTime = null;
                TreeSet<VCardEntry> times = (CommonUtils.isBlank(buildingId) ? null : PushNotificationStateStore.sortedCoursesByName.get(buildingId));

                if (times != null)
                {
                    topMealTime = times.first();
                }

                if (topMealTime != null)
                {
                    IconResult retDrawable = DiningHallTask.findOpenMeal(topMealTime, selectedDay);

                    // default marker....
                    int txt = R.drawable.icon_closed;
                    if (retDrawable != null)
                    {
                        txt = retDrawable.column;
                    }

                    com.google.android.gms.maps.model.BitmapDescriptor descr = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource(txt);
                    return descr;
                }
            }

            return null;
        }

        /**
         * On the UI thread: hides the progress indicator, refills markerToHall with the markers
         * just added from markerHalls, and fits the camera to them once the map has loaded. Any
         * failure is only logged.
         */
        public void applyMarkers(LatLngBounds.Builder boundsBuilder)
        {
            try
            {
                // map is loaded... update what we see...
                screen.setProgressVisible(false);
                // remove old stuff.
                screen.markerToHall.clear();

                // LatLngBounds.Builder.build throws when no point has been included, so bounds are
                // built only when there are markers.
                if (!screen.markerHalls.isEmpty())
                {
                    // actually set the markers
                    Iterator<MarkerOptions> markerItr = screen.markerHalls.keySet().iterator();

                    while (markerItr.hasNext())
                    {
                        MarkerOptions marker = markerItr.next();

                        // add marker.
                        com.google.android.gms.maps.model.Marker gMarker = screen.googleMap.addMarker(marker);

                        // add the markers and their corresponding pins in a hashmap.
                        screen.markerToHall.put(gMarker, screen.markerHalls.get(marker));
                    }

                    final LatLngBounds bounds = boundsBuilder.build();

                    screen.googleMap.setOnMapLoadedCallback(new com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback()
                    {
                        @Override
                        public void onMapLoaded()
                        {
                            // With several markers, the camera fits all of them with 50 px of
                            // padding; with a single one, it centres that marker at zoom 17.
                            if (screen.markerToHall.size() > 1)
                            {
                                screen.googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngBounds(bounds, 50));
                            }
                            else
                            {
                                screen.googleMap.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 17.0F));
                            }
                        }
                    });
                }

                screen.emptyMessage = (screen.isProgressShowing() ? screen.getString(R.string.loading) : screen.getString(R.string.no_dining_halls));
                if (screen.emptyView.getVisibility() == View.VISIBLE)
                {
                    screen.emptyView.setText(screen.emptyMessage);
                }
            }
            catch (Exception e)
            {
                ThrowableExtension.printStackTrace(e);
            }
        }
        
        @Override
        protected Object doInBackground(Object[] params)
        {
            return buildMarkers((TreeSet<VCardEntry>[])params);
        }
        
        @Override
        public void onPostExecute(Object result)
        {
           applyMarkers((LatLngBounds.Builder) result); 
        }

        /**
         * Before the background build, the map and markerHalls are cleared on the UI thread, so
         * the new build starts empty and no earlier marker stays on the map.
         */
        @Override
        protected void onPreExecute()
        {
            screen.setProgressVisible(true);

            if (screen.hasMap())
            {
                // clear the map.
                screen.googleMap.clear();
            }

            screen.markerHalls.clear();
        }

        /**
         * Only the first set passed to execute is used. It is filtered by the search text and
         * expanded per hall before the parent builds the marker options and the bounds.
         */
        @Override
        protected LatLngBounds.Builder buildMarkers(TreeSet<VCardEntry>... pins)
        {
            // the varargs come in as an array.... We convert to a list.
            List<TreeSet<VCardEntry>> extractedList = (pins != null ? Arrays.asList(pins) : null);
            TreeSet<VCardEntry> pin = null;

            if (extractedList != null)
            {
                pin = (extractedList.size() > 0 ? extractedList.get(0) : null);
            }

            // call the parent with the filtered set
            return super.buildMarkers(filterHalls(pin));
        }
    }

}
