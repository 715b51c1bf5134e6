/*
 * Shows the signed-in user's course sections grouped by term, with one swipeable tab per term key
 * that MenuCache holds. onCreate reads the calendar settings, turns the bookstore rows into
 * CampusTerm records in PushNotificationStateStore.sortedScreenItems, and starts a
 * CoursesLoadTask. Its callback either shows the empty message or calls setupPager, which sorts
 * the term keys, builds CoursesPagerAdapter and picks the current tab. The header title's tag
 * holds the selected term key. The page listener sets it, and calendar export, the map screen, the
 * bookstore footer, push course lookup and announcement counting all read it. Much of the state is
 * in static fields here and in PushNotificationStateStore, so it outlives a single instance of the
 * screen.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.AppSettings;
import com.c.a.courses.Courses;
import com.c.a.courses.PlistDict;
import com.c.a.courses.RoomLocation;
import com.c.a.courses.SectionMeetings;
import com.c.a.courses.VCard;
import com.campus.app.core.DateParser;
import com.campus.app.core.storage.PropertyStore;
import com.campus.app.modules.HomeModule;
import com.campus.app.modules.MapsModule;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.NotificationCounter;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TaskExecutor;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.CourseFormatter;
import com.renrilor.south.florida.mobile.campuslife.common.events.IndexedIds;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Updatable;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuCache;
import com.renrilor.south.florida.mobile.campuslife.common.util.CourseTitles;
import com.renrilor.south.florida.mobile.campuslife.common.util.ListSorter;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.CalendarEventWriter;
import com.renrilor.south.florida.mobile.campuslife.services.IntentHelper;
import com.renrilor.south.florida.mobile.campuslife.tasks.BuildingsFetchTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.ConfigLoadTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.CourseListTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.GenericTask;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;
import com.renrilor.south.florida.mobile.campuslife.widgets.BackgroundLayout;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.renrilor.south.florida.mobile.campuslife.widgets.PopupMenu;
import com.renrilor.south.florida.mobile.campuslife.widgets.SlidingTabLayout;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 *  This activity displays the users courses for each term
 */

public class CoursesScreen extends FragmentActivity implements DialogInterface.OnDismissListener, View.OnClickListener
{
    /**
     * Starts as false and is set again in each onCreate, first from the intent extra and then from
     * the course module record if that record has a "private" value. The load callback reads it: a
     * private module with no stored password makes the screen log out instead of showing courses.
     */
    private static boolean isPrivate = false;
    /**
     * Static, so its value is shared across instances. onCreate overwrites it from the "useCRN"
     * calendar setting every time the screen is created.
     */
    public static boolean useCrn = true;
    /**
     * Nesting counter for setProgressVisible. The progress dialog is created when the count
     * reaches 1 and dismissed when it returns to 0, so overlapping loads share one dialog.
     */
    private int loadingCount = 0;
    /**
     * Static slot shared by the loading progress dialog and the campus picker list dialog.
     * Whichever was assigned last is the one setProgressVisible dismisses when the loading count
     * drops to 0.
     */
    private static Dialog currentDialog = null;
    /**
     * Static course and bookstore values. url and the first bookstore values come from the
     * calendar settings in onCreate. bookstoreMemberId, bookstoreActiveTermId and bookstoreId are
     * then overwritten by openBookstore, the campus picker and isBookstoreAvailable as the user
     * changes term or campus. They keep their values until the next onCreate resets them.
     */
    public static String url,
                         bookstoreUrl,
                         bookstoreMemberId,
                         bookstoreActiveTermId,
                         bookstoreId;
    /**
     * Index of the campus row last tapped in the picker. It is reset to 0 before each picker is
     * shown, so pressing the positive button without tapping a row picks the first campus.
     */
    public static int    selectedCampusIndex = 0;
    /**
     * True only when purchased textbooks are shown and a sync is active with a non-blank active
     * group name. In that case setupPager selects the tab named by that group and opens the
     * bookstore automatically. clearBookstoreSelection turns it off, and each newly created
     * fragment receives the value current at that moment.
     */
    public  boolean useSavedCampus = false;
    /**
     * pageChanging starts as false in onCreate. Once onPageSelected runs for a valid position it
     * stays true, so from then on onPageScrolled skips its tag and footer updates and
     * onPageSelected does that work instead. homeNavigation is passed as the hideCalendar flag of
     * the overflow menu.
     */
    private boolean showAnnouncements = false,
                    homeNavigation = true,
                    pageChanging,
                    showPurchasedTextbooks = false,
                    openedFromPush = false;
    /**
     * Created in setupPager only when MenuCache has term keys. Until then it is null, and the
     * bookstore and calendar paths check for that.
     */
    private ViewPager viewPager;
    private String bannerTitle = null,
                    courseId = null,
                    actionId = null;
    /**
     * Null until the first load leaves a non-empty cache. openBookstore, isBookstoreAvailable and
     * the bookstore footer click all guard on it.
     */
    private CoursesPagerAdapter pagerAdapter = null;
    /**
     * Besides showing the header text, its tag stores the key of the selected term. setupPager
     * sets the tag and the page listener updates it, and most term-dependent actions read it back.
     */
    private TextView headerTitle = null;
    /**
     * Raw dictionaries from the "bookstoreMemberIds" calendar setting. onCreate turns each one
     * into a CampusTerm, and a null array turns off the purchased-textbooks footer.
     */
    public PlistDict[] bookstoreMemberIds;
    /**
     * The buy-books footer. It is visible only when purchased textbooks are enabled, and on page
     * changes its visibility follows isBookstoreAvailable.
     */
    private View footerView;

    /**
     * One bookstore row linking a campus name to a member id and, optionally, a term id with a
     * date range. A row whose termId is blank and whose dates are both 0 acts as a campus-wide
     * entry: the bookstore code matches it by campus name alone and leaves the active term id
     * unchanged. sortIndex records the row's position in the settings array.
     */
    public static class CampusTerm
    {
        public String campusName;
        public String bookstoreMemberId;
        public String termId;
        public long startMillis = 0;
        public long endMillis = 0;
        public int sortIndex = 0;
        public String bookstoreId;

        public CampusTerm(String campusName, String bookstoreMemberId, String termId,
                          long startMillis, long endMillis, int sortIndex, String bookstoreId)
        {
            this.campusName = campusName;
            this.bookstoreMemberId = bookstoreMemberId;
            this.termId = termId;
            this.startMillis = startMillis;
            this.endMillis = endMillis;
            this.sortIndex = sortIndex;
            this.bookstoreId = bookstoreId;
        }
    }

    /**
     * Picks the term keys whose term is running today. Only the first entry of each set is used to
     * read the term dates. A term counts as running when its start is at or before UTC midnight
     * today and its end is at or after it, or when the end parses to 0. If no term is running, the
     * keys are sorted with SectionTermComparator and only the last one is returned. An empty map
     * gives an empty list.
     */
    public static List<String> getCurrentTermKeys(Map<String, TreeSet<Courses.CourseEntry>> termSections)
    {
        List<String> results = new ArrayList<String>();
        long today = CommonUtils.utcMidnightMillis();
        // The keys are copied into a new list so that the fallback sort below never reorders the
        // caller's map.
        List<String> tmpList = new ArrayList<String>(termSections.keySet());

        //	Walk thru available terms and find all available matching courses
        //
        for (String tmpKey :  tmpList)
        {
            TreeSet<Courses.CourseEntry> entries = termSections.get(tmpKey);
            if ((entries != null) && !entries.isEmpty())
            {
                // The first element by the set's ordering stands in for the whole term, so every
                // entry in a set is taken to share the same term start and end dates.
                Courses.CourseEntry course = entries.first();

                //	Fetch start and end dates for term
                //
                long startMillis = DateParser.toMillis(course.getString("SectionTermStartDate"));
                long endMillis = DateParser.toMillis(course.getString("SectionTermEndDate"));

                //	Check for a current active term
                //
                if ((startMillis <= today && endMillis >= today) || (startMillis <= today && endMillis == 0))
                {
                    //	Course term is currently running
                    //
                    results.add(tmpKey);
                }
            }
        }

        // The fallback runs only when keys exist but none are running, so the result is never
        // empty unless there are no keys at all.
        if (results.isEmpty() && !tmpList.isEmpty())
        {
            //	no current active term, just get the last one we can find
            //
            //	sort list so we have newest terms at bottom based on start date
            //
            SortUtils.SectionTermComparator termComparator = new SortUtils.SectionTermComparator();
            ListSorter.sortWith(tmpList, termComparator);

            //  store the last term in the list only
            //
            String tmpKey = tmpList.get(tmpList.size() - 1);
            results.add(tmpKey);
        }

        return results;
    }

    /**
     * Same running-term test as getCurrentTermKeys, but it reads its keys and entries from
     * MenuCache. When multiple course terms are disabled, it stops after the first running term in
     * list order, so with sort true that is the first by the comparator. With sort false the order
     * is whatever MenuCache.listKeys returns. reverse flips only the result list.
     */
    public static  List<String> getTermKeys (boolean sort, boolean reverse)
    {
        List<String> results = new ArrayList<String> ();
        long today = CommonUtils.utcMidnightMillis();
        boolean showClassic = CommonUtil.isMultiCourseTermsEnabled();
        List<String> tmpList = MenuCache.listKeys ();

        if (sort)
        {
            //	sort list so we have newest terms at bottom based on start date
            //
            SortUtils.SectionTermComparator termComparator = new SortUtils.SectionTermComparator ();
            // Sorting before the walk matters because the early break below keeps whichever
            // running term comes first in the list.
            ListSorter.sortWith(tmpList, termComparator);
        }

        //	Walk through available terms and find all available matching data for term
        //
        for (String tmpKey : tmpList)
        {
            List<Courses.CourseEntry> entryList = MenuCache.getEntries (tmpKey);
            if ((entryList != null) && !entryList.isEmpty())
            {
                Courses.CourseEntry course = entryList.get (0);

                //	Fetch start and end dates for term
                //
                long startMillis = DateParser.toMillis (course.getString("SectionTermStartDate"));
                long endMillis = DateParser.toMillis (course.getString("SectionTermEndDate"));

                //	Check for a current active term
                //
                if ((startMillis <= today && endMillis >= today) || (startMillis <= today && endMillis == 0))
                {
                    //	Tab is currently running
                    //
                    results.add (tmpKey);
                    // With multi-term display off, at most one running term is returned. For
                    // example, two overlapping running terms give just the earlier-sorted one.
                    if (!showClassic)
                    {
                        //	Only select one term unless multiple terms are enabled
                        //
                        break;
                    }
                }
            }
        }

        if (results.isEmpty() && !tmpList.isEmpty())
        {
            //	no current active term, just get the last one we can find
            //
            //	sort list so we have newest terms at bottom based on start date
            SortUtils.SectionTermComparator termComparator = new SortUtils.SectionTermComparator ();
            // Sorted again here so the fallback is the comparator's last key even when the caller
            // passed sort as false.
            ListSorter.sortWith(tmpList, termComparator);

            //  store the last term in the list only
            //
            String tmpKey = tmpList.get (tmpList.size () - 1);
            results.add (tmpKey);
        }

        // Reversing a single-element fallback result has no effect. It only changes the order when
        // several running terms were collected.
        if (reverse)
        {
            // sort in earliest -> latest term order
            //
            Collections.reverse (results);
        }

        return results;
    }

    /**
     * Setup and show the overflow menu
     *
     * @param button the pressed view
     * @param hideCalendar if true then calendar option is hidden
     */
    private void showOverflowMenu(View button, boolean hideCalendar)
    {
        // The popup is kept in progressDialog so that onClick can dismiss it when one of its items
        // is tapped.
        progressDialog = PopupMenu.create(this);

        //	Add refresh and map options
        //
        List<String> optionsList = new ArrayList<String>();
        optionsList.add (getString (R.string.courses_refresh_option));
        // The map option needs two things: a maps module or a valid buildings URL, and at least
        // one term in sortedCoursesByTerm. BuildingsTask fills that map only after it has matched
        // the meetings to buildings.
        if ((ModuleConfig.hasModule(MapsModule.moduleName,MapsModule.rootVcName) || hasBuildingsUrl())
                && !PushNotificationStateStore.sortedCoursesByTerm.isEmpty())
        {
            //	Only display maps link if buildings are available and coordinates found
            //
            optionsList.add (getString (R.string.courses_map_option));
        }

        //	Add calendar option
        //
        if (!MenuCache.isCacheEmpty() && !hideCalendar)
        {
            optionsList.add (getString (R.string.courses_calendar_option));
        }

        String[] items = optionsList.toArray (new String[0]);

        progressDialog.setItems (items);
        progressDialog.showWithOffset (button);
    }

    /**
     * Setup the term pager based on what the cache has
     */
    private void setupPager ()
    {
        List<String> tmpList = MenuCache.listKeys ();
        if (!tmpList.isEmpty())
        {
            int textColor = Style.getActionbarOverflowColor (this);

            //	Sort list so we have newest terms based on start date
            //
            SortUtils.SectionTermComparator termComparator = new SortUtils.SectionTermComparator ();
            // The tab order follows SectionTermComparator, and that order is also what getItem and
            // the tab indices refer to.
            ListSorter.sortWith(tmpList, termComparator);

            //	Setup courses pager
            //
            pagerAdapter = new CoursesPagerAdapter (getSupportFragmentManager (), tmpList.toArray (new String[0]));
            viewPager = (ViewPager) findViewById (R.id.pager);
            viewPager.setAdapter (pagerAdapter);

            //	Setup tab page indicator
            //
            SlidingTabLayout indicator = (SlidingTabLayout) findViewById (R.id.courses_sliding_tabs);
            indicator.setTextColor (textColor);
            indicator.setDistributeEvenly (true);
            indicator.setBackgroundDrawable (BackgroundLayout.createFallbackBackground (this));
            // Every tab gets the same overflow text color, so the colorizer ignores the position
            // it is given.
            indicator.setCustomTabColorizer (position -> textColor);
            indicator.setViewPager (viewPager);
            indicator.setVisibility (View.VISIBLE);

            //	Listen to page changes
            //
            viewPager.addOnPageChangeListener (pageChangeListener);

            //  Set matching current tab
            //
            String currentKey = null;
            if (pagerAdapter.courseKeys != null)
            {
                // The default current tab comes from NotificationCounter. During an active
                // bookstore sync it is replaced by the stored active group name, so the user
                // returns to the term being synced.
                currentKey = NotificationCounter.findCurrentTermCourse();

                if (useSavedCampus)
                {
                    //	Select campus term on active group
                    //
                    currentKey = PushNotificationStateStore.activeGroupName;
                }

                // The tag is set here directly because ViewPager does not report a selection of
                // the page it already shows. Without this, the first tab would leave the tag
                // unset. If currentKey matches no tab, the pager still falls back to tab 0 while
                // the tag keeps currentKey.
                headerTitle.setTag(currentKey);

                //  Find current term key
                //
                int tabIndex = 0;
                // Linear search through the tab keys. The loop ends with tabIndex equal to the
                // length when there is no match.
                for (; tabIndex < pagerAdapter.courseKeys.length; tabIndex++)
                {
                    //  Test if the current tab matches
                    //
                    if ((currentKey != null) && currentKey.equals (pagerAdapter.courseKeys[tabIndex]))
                    {
                        //  found it, so leave
                        //
                        break;
                    }
                }

                // A missing or null currentKey lands on the first, comparator-earliest tab.
                if (tabIndex >= pagerAdapter.courseKeys.length)
                {
                    //  Default to first tab item
                    //
                    tabIndex = 0;
                }

                //  Use a guess for current tab
                //
                viewPager.setCurrentItem (tabIndex);
            }

            // Building matches are loaded only while sortedCoursesByTerm is empty. reloadCourses
            // clears that map, so each refresh triggers a new match after the load completes.
            if (ModuleConfig.hasModule(MapsModule.moduleName,MapsModule.rootVcName) || hasBuildingsUrl())
            {
                //	Check for coordinates for campus
                //
                if (PushNotificationStateStore.sortedCoursesByTerm.isEmpty ())
                {
                    BuildingsTask buildingsTask = new BuildingsTask (this);
                    buildingsTask.executeOnExecutor(TaskExecutor.getExecutor ());
                }
            }

            // Automatically continues a bookstore sync only when the selected tab is the very
            // group being synced. Otherwise the user has to tap the footer.
            if (!CommonUtils.isBlank(currentKey) && useSavedCampus && PushNotificationStateStore.isSyncing &&
                    !CommonUtils.isBlank(PushNotificationStateStore.activeGroupName) &&
                    PushNotificationStateStore.activeGroupName.equals(currentKey))
            {
                //	Check for active sync, and match the select tab
                //
                openBookstore ();
            }
        }
    }

    /**
     * Works out the bookstore member id and term id for the current tab, then asks the visible
     * fragment to open the bookstore. The maps branch first needs a selected campus: it loads one,
     * picks the only campus, or shows the picker. It then matches the CampusTerm rows by campus
     * name. The other branch matches rows by term id only. Both branches stop early unless both
     * the member id and the active term id are set.
     */
    private void openBookstore()
    {
        if ((headerTitle != null) && !CommonUtils.isBlank((String) headerTitle.getTag()) &&
                (viewPager != null) && (pagerAdapter != null))
        {
            //	Copy current term across
            //
            String tag = (String) headerTitle.getTag ();
            // The term title is used as an alternative match key because bookstore term ids may be
            // written as either the term key or its display title.
            String tagTitle = pagerAdapter.termTitles[viewPager.getCurrentItem ()];
            String campusUrl = null;

            if (ModuleConfig.mapSettings.getResource() != null)
            {
                campusUrl = ModuleConfig.mapSettings.getResource().getString("buildingsUrl");
            }

            // Campus matching is used only when the maps module exists and the buildings URL is at
            // least two characters long. Otherwise the term-only branch below applies.
            if (ModuleConfig.hasModule(MapsModule.moduleName,
                    MapsModule.rootVcName) && (!CommonUtils.isBlank (campusUrl)) && (campusUrl.length () >= 2))
            {
                //	Data should be ready for campus picker functionality
                //
                if (PushNotificationStateStore.selectedCampus == null)
                {
                    //	Load selected campus from cache
                    //
                    restoreSelectedCampus ();
                }

                if (!PushNotificationStateStore.campuses.isEmpty ())
                {
                    //	We need to match campus selected to the course tab they selected to make sure they picked one
                    //
                    if (PushNotificationStateStore.selectedCampus == null &&
                            PushNotificationStateStore.campuses.size () > 1)
                    {
                        //	Clear sync token
                        //
                        clearBookstoreSelection();
                        showCampusPicker ();
                    }
                    else if (PushNotificationStateStore.campuses.size() == 1)
                    {
                        PushNotificationStateStore.selectedCampus = PushNotificationStateStore.campuses.get(0);
                    }
                }
                else
                {
                    //	need to load the campus
                    //
                    clearBookstoreSelection();

                    CampusSelectTask selectTask = new CampusSelectTask (this);
                    selectTask.executeOnExecutor (TaskExecutor.getExecutor ());
                }

                if (PushNotificationStateStore.selectedCampus == null)
                {
                    //	We don't have a selected campus
                    //
                    return;
                }

                //	Check for member id
                //
                String memberId = PushNotificationStateStore.selectedCampus.getName();

                // The first row that matches wins, in sortedScreenItems iteration order. A
                // campus-wide row only matches once an active term id already exists, and it
                // replaces just the member id and bookstore id. A termed row matches when its
                // termId contains the tab key or title as a substring. For example, a key "FALL"
                // matches a termId "FALL-MAIN".
                for (CampusTerm term : PushNotificationStateStore.sortedScreenItems)
                {
                    if (CommonUtils.isBlank (term.termId) &&
                            (term.startMillis == 0) && (term.endMillis == 0) &&
                            !CommonUtils.isBlank(bookstoreActiveTermId))
                    {
                        //	Check for term of memberId
                        //
                        if (!CommonUtils.isBlank(term.campusName) &&
                            !CommonUtils.isBlank(memberId) &&
                            !CommonUtils.isBlank(term.bookstoreMemberId) &&
                            term.campusName.equalsIgnoreCase(memberId)) {
                            //	Store user selected memberId for this session
                            //
                            bookstoreMemberId = term.bookstoreMemberId;

                            if (!CommonUtils.isBlank(term.bookstoreId)) {
                                bookstoreId = term.bookstoreId;
                            }

                            break;
                        }
                    }
                    else if (!CommonUtils.isBlank (term.termId) && (term.termId.contains (tag) || term.termId.contains(tagTitle)))
                    {
                        if (!CommonUtils.isBlank (term.campusName) &&
                                !CommonUtils.isBlank (memberId) &&
                                !CommonUtils.isBlank (term.bookstoreMemberId) &&
                                term.campusName.equalsIgnoreCase(memberId))
                        {
                            //	Store member id for drop down selector
                            //
                            bookstoreMemberId = term.bookstoreMemberId;
                            bookstoreActiveTermId = term.termId;

                            if (!CommonUtils.isBlank (term.bookstoreId))
                            {
                                bookstoreId = term.bookstoreId;
                            }

                            break;
                        }
                    }
                }

                // Both ids are needed by the fragment. Without them nothing opens and the
                // selection is left as it is.
                if (CommonUtils.isBlank(bookstoreMemberId) || CommonUtils.isBlank(bookstoreActiveTermId))
                {
                    //	No campus selected
                    //
                    return;
                }
            }
            else
            {
                // Without campus matching, the term id must equal the tab key or title, ignoring
                // case. If no row matches, the first row of sortedScreenItems is used instead.
                if (!PushNotificationStateStore.sortedScreenItems.isEmpty ())
                {
                    //	Default to only list if we find a matching term
                    //
                    List<CampusTerm> termsList = new ArrayList<CampusTerm> ();
                    for (CampusTerm term : PushNotificationStateStore.sortedScreenItems)
                    {
                        if ((!CommonUtils.isBlank (term.termId)) &&
                                (term.termId.equalsIgnoreCase (tag) || term.termId.equalsIgnoreCase (tagTitle)))
                        {
                            //	Match term
                            //
                            termsList.add (term);
                        }
                    }

                    // The fallback candidate is taken before the match check, so any row with a
                    // member id can supply one even when the terms differ.
                    CampusTerm candidate = PushNotificationStateStore.sortedScreenItems.first ();
                    if (!termsList.isEmpty ())
                    {
                        candidate = termsList.get (0);
                    }

                    //  Check candidate
                    //
                    if (!CommonUtils.isBlank (candidate.bookstoreMemberId))
                    {
                        //	We found one with a member id
                        //
                        bookstoreMemberId = candidate.bookstoreMemberId;

                        // A candidate with a blank termId leaves the previous static active term
                        // id in place, for example the value read from the "bookstoreActiveTermId"
                        // setting.
                        if (!CommonUtils.isBlank (candidate.termId))
                        {
                            //	Save active term
                            //
                            bookstoreActiveTermId = candidate.termId;
                        }

                        if (!CommonUtils.isBlank (candidate.bookstoreId))
                        {
                            //	Save bookstoreId
                            //
                            bookstoreId = candidate.bookstoreId;
                        }
                    }
                }

                // Same requirement as the campus branch: both ids must be present before the
                // fragment is activated.
                if (CommonUtils.isBlank(bookstoreMemberId) || CommonUtils.isBlank(bookstoreActiveTermId))
                {
                    //	No campus selected
                    //
                    return;
                }
            }

            //	Call onclick for the fragment
            //
            pagerAdapter.activateFragment(viewPager.getCurrentItem());
        }
    }

    /**
     * Resets both the screen's flag and the shared sync state. After this, setupPager neither
     * selects the synced group tab nor opens the bookstore on its own.
     */
    private void clearBookstoreSelection()
    {
        useSavedCampus = false;
        PushNotificationStateStore.isSyncing = false;
        PushNotificationStateStore.activeGroupName = null;
        PushNotificationStateStore.lastSyncToken = null;
    }

    /**
     * Shows the campus list when campuses are loaded. Tapping a row only records its index, the
     * positive button commits the choice, and the negative button does nothing. The chosen campus
     * data is saved under a property key so that restoreSelectedCampus and onCreate can rebuild it
     * later.
     */
    private void showCampusPicker()
    {
        //	dialog primarily used to select campus during buybooks
        //
        if (!PushNotificationStateStore.campuses.isEmpty())
        {
            String[] listOptions = new String[PushNotificationStateStore.campuses.size()];

            for (int i = 0; i < PushNotificationStateStore.campuses.size(); i++) {
                listOptions[i] = PushNotificationStateStore.campuses.get(i).getFormattedName();
            }

            currentDialog = DialogFactory.createListDialog(this,
                    listOptions,
                    (dialog, which) ->
                    {

                        // Android's dialog button constants are negative values, while list rows
                        // report indices from 0 up, so any row tap falls through to default.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the last tapped row, or row 0 if none was tapped since the
                                // picker opened.
                                PushNotificationStateStore.selectedCampus = PushNotificationStateStore.campuses.get(selectedCampusIndex);
                                PropertyStore.getInstance ().setTable("com.dub.app.map_campus_selected", PushNotificationStateStore.selectedCampus.getData());

                                //	Member id needs to be placed into scope for this session
                                //
                                if ((headerTitle != null) && !CommonUtils.isBlank ((String) headerTitle.getTag()) &&
                                        (viewPager != null) && (pagerAdapter != null))
                                {
                                    //	Copy current term across
                                    //
                                    String tag = (String) headerTitle.getTag ();
                                    // From here on, the matching repeats the campus branch of
                                    // openBookstore against the newly chosen campus.
                                    String tagTitle = pagerAdapter.termTitles[viewPager.getCurrentItem ()];

                                    //	Check for selected campus
                                    //
                                    if (PushNotificationStateStore.selectedCampus != null)
                                    {
                                        //	Check for member id
                                        //
                                        String memberId = PushNotificationStateStore.selectedCampus.getName();

                                        // The first matching row wins. Campus-wide rows need an
                                        // existing active term id, and termed rows match when the
                                        // tab key or title is a substring of termId.
                                        for (CampusTerm term : PushNotificationStateStore.sortedScreenItems)
                                        {
                                            if (CommonUtils.isBlank (term.termId) &&
                                                    (term.startMillis == 0) && (term.endMillis == 0) &&
                                                    !CommonUtils.isBlank(bookstoreActiveTermId))
                                            {
                                                //	Check for term of memberId
                                                //
                                                if (!CommonUtils.isBlank(term.campusName) &&
                                                        !CommonUtils.isBlank(memberId) &&
                                                        !CommonUtils.isBlank(term.bookstoreMemberId) &&
                                                        term.campusName.equalsIgnoreCase(memberId)) {
                                                    //	Store current term for drop down selector
                                                    //
                                                    bookstoreMemberId = term.bookstoreMemberId;

                                                    if (!CommonUtils.isBlank(term.bookstoreId)) {
                                                        bookstoreId = term.bookstoreId;
                                                    }

                                                    break;
                                                }
                                            }
                                            else if (!CommonUtils.isBlank (term.termId) && (term.termId.contains(tag) || term.termId.contains(tagTitle)))
                                            {
                                                if (!CommonUtils.isBlank (term.campusName) &&
                                                        !CommonUtils.isBlank (memberId) &&
                                                        !CommonUtils.isBlank (term.bookstoreMemberId) &&
                                                        term.campusName.equalsIgnoreCase(memberId))
                                                {
                                                    //	Store current term for drop down selector
                                                    //
                                                    bookstoreMemberId = term.bookstoreMemberId;
                                                    bookstoreActiveTermId = term.termId;

                                                    if (!CommonUtils.isBlank (term.bookstoreId))
                                                    {
                                                        bookstoreId = term.bookstoreId;
                                                    }

                                                    break;
                                                }
                                            }
                                        }

                                        // If the chosen campus has no row for this term, the
                                        // choice is still saved but the bookstore does not open.
                                        if (!CommonUtils.isBlank(bookstoreMemberId) && !CommonUtils.isBlank(bookstoreActiveTermId))
                                        {
                                            //	Call onclick for the fragment
                                            //
                                            pagerAdapter.activateFragment(viewPager.getCurrentItem());
                                        }
                                    }
                                }
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                break;

                            default:
                                selectedCampusIndex = which;
                                break;
                        }


                    },
                    getString(R.string.choose_campus_title));

            // Reset before showing so that an index left over from an earlier picker cannot be
            // committed.
            selectedCampusIndex = 0;
            currentDialog.show();
        }
    }

    /**
     * Rebuilds the selected campus from the saved property table only if that property exists.
     * Otherwise the current selection is left untouched.
     */
    private void restoreSelectedCampus()
    {
        if (PropertyStore.getInstance ().getProperty("com.dub.app.map_campus_selected") != null)
        {
            //	Transfer previously saved selected campus
            //
            PushNotificationStateStore.selectedCampus = new VCard.VCardEntry (PropertyStore.getInstance ().getTable("com.dub.app.map_campus_selected"));
        }
    }

    /**
     * Runs only when module settings are not loaded yet, for example on a launch from a
     * notification. It parses the stored config and applies it only if that config has a home
     * module dictionary. It then copies four home-screen values into secure storage and
     * AppSettings. Any exception is printed and ignored, so the screen continues with whatever was
     * applied.
     */
    private void applyServiceInfo ()
    {
        //	Check if we are using push and loaded modules yet
        //
        if (ModuleConfig.moduleSettings == null)
        {
            //	Loading the modules so we can set logout send id, etc
            //
            String configData = PushNotificationStateStore.getStoredValueSafely ("com.dub.app.config");
            PlistDict configDict = ConfigLoadTask.parseConfig (configData);
            if ((configDict != null))
            {
                try
                {
                    PlistDict settings = configDict.getDict (HomeModule.moduleName);
                    if (settings != null)
                    {
                        //	Module loading can be complicated. let the home screen handle the heavy lifting
                        //
                        ConfigLoadTask.applyConfig (configDict);

                        if (ModuleConfig.homeScreenSettings.getResource() != null)
                        {
                            // The organization value is stored even when it is blank, whereas the
                            // three values below are written only when they are non-blank.
                            String newOrg = ModuleConfig.homeScreenSettings.getResource().getString("organization");

                            PushNotificationStateStore.storeSecureValue ("com.dub.app.info_organization", newOrg);
                            AppSettings.getInstance ().setJid(newOrg);

                            String cloudId = ModuleConfig.homeScreenSettings.getResource().getString("serviceTag");
                            String lec = ModuleConfig.homeScreenSettings.getResource().getString("reportTracker");

                            if (!CommonUtils.isBlank(cloudId))
                            {
                                PushNotificationStateStore.storeSecureValue ("com.dub.app.info_servicetag", cloudId);
                                AppSettings.getInstance ().setToken(cloudId);
                            }

                            if (!CommonUtils.isBlank(lec))
                            {
                                PushNotificationStateStore.storeSecureValue ("com.dub.app.info_stage", lec);
                                AppSettings.getInstance ().setKey(lec);
                            }

                            String secret = ModuleConfig.homeScreenSettings.getResource().getString("mobileAppId");
                            if (!CommonUtils.isBlank(secret))
                            {
                                PushNotificationStateStore.storeSecureValue ("com.dub.app.info_mobileappid", secret);
                                AppSettings.getInstance ().setSecret(secret);
                            }
                        }

                        //	Load the style overrides
                        //
                        Style.loadColorOverrides (this);
                    }
                }
                catch (Exception e)
                {
                    ThrowableExtension.printStackTrace (e);
                }
            }
        }
    }

    /**
     * Used to redirect course pushes to detail page
     */
    private void openPendingCourseDetail ()
    {
        try
        {
            //	Open course if possible
            //
            Courses.CourseEntry pendingCourse = findSectionByName (courseId);
            if (pendingCourse != null)
            {
                //	Setup course detail
                //
                PushNotificationStateStore.selectedCourseEntry = pendingCourse;

                //	Open Activity
                //
                Intent courseScreen = new Intent (this, CoursesDetailScreen.class);
                // The detail screen receives the course title and uses this screen's banner as its
                // back label.
                courseScreen.putExtra ("com.dub.app.banner_title", CourseTitles.getCourseTitle (
                        PushNotificationStateStore.selectedCourseEntry));
                courseScreen.putExtra ("com.dub.app.banner_button_label",
                        bannerTitle);

                if (!CommonUtils.isBlank(actionId))
                {
                    courseScreen.putExtra ("com.dub.app.vanilla.push_service_action_id", actionId);
                }

                courseScreen.putExtra ("com.dub.app.refresh", true);

                // SINGLE_TOP with CLEAR_TOP reuses an existing detail screen instead of stacking
                // another one.
                courseScreen.setFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);

                //  Open Course detail
                //
                startActivity (courseScreen);

                Analytics.getInstance ().trackScreen ("Courses Detail");

                //	Clear push id
                //
                courseId = null;
            }
        }
        catch (Exception e)
        {
            ThrowableExtension.printStackTrace (e);
        }
    }

    /**
     * Used by menu option to add sections to calendar
     */
    private void confirmAddToCalendar()
    {
        DialogFactory.createTwoButtonDialog (this,
                getString (R.string.courses_calendar_warning_msg),
                getString (R.string.yes),
                getString (R.string.cancel),
                (dlg, btnIndex) ->
                {
                    switch (btnIndex)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            //	Add all sections to calendar here
                            //
                            List<Courses.CourseEntry> sectionList = MenuCache.getEntries ((String) headerTitle.getTag ());

                            if (sectionList != null)
                            {
                                Courses.CourseEntry[] sections = sectionList.toArray (new Courses.CourseEntry[0]);

                                //	Start add to calendar task
                                //
                                AddToCalendarTask calendarTask = new AddToCalendarTask ();
                                calendarTask.executeOnExecutor (TaskExecutor.getExecutor (),
                                        sections);
                            }

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                            break;

                        // Any index other than the two buttons returns without dismissing the
                        // dialog.
                        default:
                            return;

                    }

                    dlg.dismiss ();

                }).show ();
    }

    /**
     * Callback used by the load task to report loading state and results
     *
     * @return callback
     */
    private Updatable<Map<String, TreeSet<Courses.CourseEntry>>> createLoadCallback ()
    {
        return new Updatable<Map<String, TreeSet<Courses.CourseEntry>>>()
        {
            @Override
            public void reset ()
            {
                if (isFinishing ())
                {
                    return;
                }

                showLoading (true);
            }

            @Override
            public void setData (Map<String, TreeSet<Courses.CourseEntry>> results)
            {
                if (isFinishing ())
                {
                    return;
                }

                showLoading (false);

                // A private module with no stored password ends in runPendingLogout, and none of
                // the course UI is shown.
                if (isPrivate && CommonUtils.isBlank (PropertyStore.getInstance ().getValue (
                        "com.dub.app.auth_password")))
                {
                    runPendingLogout ();
                    return;
                }

                if (MenuCache. isCacheEmpty())
                {
                    // showLoading(false) has already switched the message to the no-courses text
                    // and hidden it, so only visibility needs to change here.
                    findViewById (R.id.empty_container).setVisibility (View.VISIBLE);
                    ((TextView) findViewById (R.id.infoMsg)).setVisibility (View.VISIBLE);
                }
                else
                {
                    // setupPager sets the header tag, which openPendingCourseDetail below needs
                    // for its lookup.
                    setupPager ();

                    findViewById (R.id.courses_main_container).setVisibility (View.VISIBLE);
                }

                if (!CommonUtils.isBlank(courseId))
                {
                    //	Open any requested pushes
                    //
                    openPendingCourseDetail ();
                }
            }
        };
    }

        /**
         * Direct navigation on header left button
         */
    public void setHomeNavigation(boolean enable)
    {
        homeNavigation = enable;
    }

    /**
     * Always hides the main container. While loading, the spinner, the loading message and the
     * empty container are shown. When loading ends, all three are hidden and the message text is
     * switched to the no-courses string so the caller can reveal it when the cache is empty.
     * Exceptions from missing views are printed and ignored.
     */
    private void showLoading(boolean show)
    {
        if (isFinishing ())
        {
            return;
        }

        try
        {
            View coursesLoading = findViewById (R.id.courses_main_container);
            coursesLoading.setVisibility (View.GONE);

            View courseProgress = findViewById (R.id.courseProgress);
            courseProgress.setVisibility (show ? View.VISIBLE : View.GONE);

            TextView infoMsg = (TextView) findViewById (R.id.infoMsg);
            infoMsg.setVisibility (show ? View.VISIBLE : View.GONE);
            infoMsg.setText (show ? getString (R.string.courses_loading_msg) : getString (R.string.msg_no_courses));

            View emptyContainer = findViewById (R.id.empty_container);
            emptyContainer.setVisibility (show ? View.VISIBLE : View.GONE);
        }
        catch (Exception cne)
        {
            ThrowableExtension.printStackTrace (cne);
        }
    }

    /**
     * Add course section to calendar
     *
     */
    public class AddToCalendarTask extends GenericTask
    {
        /**
         * Separate from the activity's progressDialog. It holds only this task's wait dialog,
         * which showCalendarResult dismisses.
         */
        private Dialog progressDialog = null;
        /**
         * Counts sections, not events. Every section is counted before its meetings are checked,
         * and a count above 1 selects the plural success message.
         */
        private int addedCount = 0;

        /**
         * Today's date as yyyy-MM-dd
         *
         * @return Today's date
         */
        private String todayDate()
        {
            // Uses the device's default time zone. The result fills in meetings that have no start
            // or end date.
            Calendar c = Calendar.getInstance();

            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            return formatter.format(c.getTime());
        }

        /**
         * Format date to ics friendly version
         *
         * @param millis date time in milliseconds
         * @return String formatted
         */
        private String formatCalendarDate (long millis)
        {
            String result = "";

            try
            {
                SimpleDateFormat sdf = new SimpleDateFormat ("yyyyMMdd'T'HHmm'00'", Locale.ENGLISH);
                sdf.setLenient (false);

                Date date = new Date (millis);
                result = sdf.format (date);
            }
            catch (Exception e)
            {
                ThrowableExtension.printStackTrace (e);
            }

            return result;
        }

        /**
         * Protect against empty strings
         *
         * @param str string value to check for null
         * @return String
         */
        private String nullToEmpty(String str)
        {
            return CommonUtils.isBlank (str) ? "" : str;
        }

        /**
         * Convert a valid date time string to milliseconds
         *
         * @param dateString date time value
         * @return long
         */
        private long parseMillis(String dateString)
        {
            if (dateString == null)
            {
                return 0;
            }

            long result = DateParser.toMillis(dateString);
            return result;
        }

        /**
         * Add course section to calendar
         *
         * @param sections course sections to process into events
         * @return Boolean
         */
        protected Boolean addEventsToCalendar(Courses.CourseEntry... sections)
        {
            boolean result = false;

            try
            {
                //	Walk through the list of sections
                //
                for (Courses.CourseEntry section : sections)
                {
                    // The same writer is reused for all meetings of a section. Values that a
                    // meeting does not set, such as location when it has none, keep whatever the
                    // previous meeting set.
                    CalendarEventWriter eventHelper = new CalendarEventWriter ();
                    eventHelper.setReservedCount (1);
                    addedCount++;

                    //	Store title and description
                    //
                    String courseName = section.getCourseName();
                    // With a course name the title is "name - section title". Without one it is
                    // the section title alone.
                    eventHelper.setTitle (CommonUtils.isBlank (courseName) ? section.getSectionTitle () :
                            courseName + " - " + nullToEmpty(section.getSectionTitle ()));
                    eventHelper.setDescription (section.getDescription());

                    //	Create an event for each section meeting
                    //
                    SectionMeetings meetings = section.getMeetings ();
                    if (meetings != null)
                    {
                        SectionMeetings.SectionMeeting meetingList[] = meetings.getSectionMeetings ();
                        if (meetingList.length > 0)
                        {
                            for (SectionMeetings.SectionMeeting meetingItem : meetingList)
                            {
                                //	Build up a location string - 'Main Campus' or 'Main Campus\nBuilding:Library\nRoom:405'
                                //
                                String tmpLocation = "";
                                RoomLocation location = meetingItem.getLocation ();
                                if (location != null)
                                {
                                    String tmpBuilding = location.getBuildingName ();
                                    String tmpRoom = location.getLocationName ();
                                    String tmpRm = location.getRoomId ();
                                    String tmpBuild = location.getBuildingId ();

                                    if (!CommonUtils.isBlank (tmpRoom))
                                    {
                                        tmpLocation += tmpRoom + "\n";
                                    }

                                    if (!CommonUtils.isBlank (tmpBuilding))
                                    {
                                        tmpLocation += "Building:" + tmpBuilding + "\n";
                                    }

                                    if (!CommonUtils.isBlank (tmpBuild))
                                    {
                                        tmpLocation += tmpBuild + "\n";
                                    }

                                    if (!CommonUtils.isBlank (tmpRm))
                                    {
                                        tmpLocation += "Room:" + tmpRm + "\n";
                                    }
                                }

                                // The location is appended to the description only when some part
                                // was found. An empty location leaves the description set for the
                                // section.
                                if (!CommonUtils.isBlank(tmpLocation))
                                {
                                    //	Store location when adding to the calendar
                                    //
                                    eventHelper.setDescription(section.getDescription() + "\nLocation=" + tmpLocation);
                                    eventHelper.setLocation(tmpLocation);
                                }

                                //	Build the start date and time
                                //
                                String tmpTime = "0:00 AM";
                                if (meetingItem.getTimeStart () != null)
                                {
                                    tmpTime = meetingItem.getTimeStart ();
                                }

                                //	Store a date if we do not have one yet
                                //
                                String tmpDate = meetingItem.getDateStart();
                                if (CommonUtils.isBlank(tmpDate))
                                {
                                    tmpDate = todayDate ();
                                }

                                //	Store start time
                                //
                                tmpTime = tmpDate + " " + tmpTime;
                                long startMillis = parseMillis(tmpTime);
                                eventHelper.setStartTime(startMillis);

                                //	Build the end date and time
                                //
                                tmpTime = "0:00 AM";
                                if (meetingItem.getTimeEnd () != null)
                                {
                                    tmpTime = meetingItem.getTimeEnd ();
                                }

                                //	Store a date if we do not have one yet
                                //
                                tmpDate = meetingItem.getDateEnd();
                                if (CommonUtils.isBlank(tmpDate))
                                {
                                    tmpDate = todayDate ();
                                }

                                //	Generate end date and time
                                //
                                tmpTime = tmpDate + " " + tmpTime;
                                long endDateMillis = parseMillis (tmpTime);

                                //	Verify dates are okay
                                //
                                if (endDateMillis < startMillis)
                                {
                                    //	End date cannot be before start date
                                    //
                                    return false;
                                }

                                // With no times at all, the event ends at the parsed end date.
                                // Otherwise a duration in seconds is used.
                                if ((meetingItem.getTimeStart () == null) &&
                                        (meetingItem.getTimeEnd () == null))
                                {
                                    //	Store end date when no times are given
                                    //
                                    eventHelper.setEndTime (endDateMillis);
                                }
                                else
                                {
                                    //	Store duration for regular events that have duration vs all day events
                                    //
                                    tmpTime = meetingItem.getDateStart () + " " + meetingItem.getTimeEnd ();
                                    long endMillis = parseMillis (tmpTime);
                                    long duration = endMillis - startMillis;
                                    if (duration < 1)
                                    {
                                        duration = 0;
                                    }
                                    else
                                    {
                                        //	Convert duration to seconds
                                        //
                                        duration /= 1000;
                                    }

                                    eventHelper.setDuration("P" + duration + "S");
                                }

                                //	Check for recurring data - FREQ, UNTIL, BYDAY (MO,TU,WE,TH,FR,SA,SU)
                                //

                                //	Single letter day codes are allowed when enabled in resources
                                //
                                String useSlDays = getString(R.string.USE_SINGLELETTER_DAYS);
                                boolean slDays  = false;
                                if (!CommonUtils.isBlank(useSlDays) && useSlDays.equalsIgnoreCase("SL_ENABLE"))
                                {
                                    slDays = true;
                                }

                                StringBuilder days = new StringBuilder();
                                // Two-letter codes are found by substring search, and when enabled
                                // the letters M, T, W, R, F and S also count. Sunday only matches
                                // "SU". For example, "MWF" with single letters enabled gives
                                // "MO,WE,FR,".
                                String tmpDays = meetingItem.getString("Days");
                                if (!CommonUtils.isBlank(tmpDays))
                                {
                                    if (tmpDays.contains("MO") || (slDays && tmpDays.contains("M")))
                                    {
                                        days.append("MO,");
                                    }

                                    if (tmpDays.contains("TU") || (slDays && tmpDays.contains("T")))
                                    {
                                        days.append("TU,");
                                    }

                                    if (tmpDays.contains("WE") || (slDays && tmpDays.contains("W")))
                                    {
                                        days.append("WE,");
                                    }

                                    if (tmpDays.contains("TH") || (slDays && tmpDays.contains("R")))
                                    {
                                        days.append("TH,");
                                    }

                                    if (tmpDays.contains("FR") || (slDays && tmpDays.contains("F")))
                                    {
                                        days.append("FR,");
                                    }

                                    if (tmpDays.contains("SA") || (slDays && tmpDays.contains("S")))
                                    {
                                        days.append("SA,");
                                    }

                                    if (tmpDays.contains("SU"))
                                    {
                                        days.append("SU,");
                                    }
                                }

                                // Meetings whose end parses to 0 get no recurrence and are never
                                // inserted. UNTIL is one day after the end, so the last meeting
                                // day is still included.
                                if (endDateMillis > 0)
                                {
                                    //	Use end date to "until"
                                    //
                                    String tmpRec = "FREQ=WEEKLY;UNTIL=" + formatCalendarDate(endDateMillis + DateUtils.DAY_IN_MILLIS) + "Z";

                                    if (!CommonUtils.isBlank(days.toString()))
                                    {
                                        //	Add days
                                        //
                                        days.deleteCharAt(days.length() - 1);
                                        tmpRec += ";BYDAY=" + days;
                                    }

                                    eventHelper.setRecurrenceRule(tmpRec);

                                    // A non-null return from insert is treated as success. Each
                                    // meeting overwrites result, so a failure followed by a
                                    // success reports success.
                                    if (eventHelper.insert(CoursesScreen.this) != null)
                                    {
                                        result = true;
                                    }
                                    else
                                    {
                                        result = false;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                ThrowableExtension.printStackTrace (e);
            }

            return result;
        }

        /**
         * Runs on the main thread after the background work. It replaces the wait dialog with a
         * one-button message: plural or single success when result is true, otherwise the error
         * text.
         */
        protected void showCalendarResult (Boolean result)
        {
            progressDialog.dismiss ();
            String tmpMessage;

            if (result)
            {
                if (addedCount > 1)
                {
                    tmpMessage = getString (R.string.msg_success_add_to_calendar);
                }
                else
                {
                    tmpMessage = getString (R.string.msg_single_success_add_to_calendar);
                }
            }
            else
            {
                tmpMessage = getString (R.string.msg_error_add_to_calendar);
            }

            DialogFactory.createTwoButtonDialog (CoursesScreen.this,
                    tmpMessage,
                    getString (R.string.ok),
                    null,
                    (dialog, button) ->
                    {
                        switch (button)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                break;

                            default:
                                return;
                        }

                        dialog.dismiss ();
                    }).show ();
        }

        /**
         * executeOnExecutor receives the CourseEntry array as its varargs array, so the array
         * arrives here as inputData and the cast holds.
         */
        @Override
        protected Object doInBackground (Object[] inputData)
        {
            return addEventsToCalendar((Courses.CourseEntry[])inputData);
        }

        @Override
        protected void onPostExecute (Object result)
        {
            showCalendarResult ((Boolean) result);
        }

        /**
         * Runs on the main thread before the background work, so the wait dialog is showing before
         * any insert starts.
         */
        @Override
        protected void onPreExecute ()
        {
            //  Show progress dialog here
            //
            progressDialog = DialogFactory.createProgressDialog (CoursesScreen.this,
                    getString (R.string.please_wait),
                    getString (R.string.msg_add_to_calendar));
            progressDialog.setCancelable (false);
            progressDialog.show ();
        }
    }

    /**
     * Clears stored credentials and leaves this screen
     */
    @Override
    public void runPendingLogout ()
    {
        //	Clear credentials if any
        //
        try
        {
            PushNotificationStateStore.savePushPreference(this, "com.dub.app.auth_password", null);

            if (PushNotificationStateStore.sideBarActivity != null)
            {
                PushNotificationStateStore.sideBarActivity.resetActivityGroup(getIntent ().getStringExtra ("track"));
            }
            else
            {
                //	No sidebar, use intent
                //
                HomeScreen.pendingIntent =  getIntent ();
                finish ();
            }
        }
        catch (Exception e)
        {
            ThrowableExtension.printStackTrace (e);
        }
    }

    /**
     * Counts nested requests: true adds one and false subtracts one. A dialog is created only when
     * the count becomes exactly 1 and dismissed when it reaches 0. For example, true, true, false
     * leaves the count at 1 with the first dialog still showing.
     */
    @Override
    public void setProgressVisible (boolean visible)
    {
        loadingCount = (visible ? loadingCount + 1 : loadingCount - 1);
        if (loadingCount == 1)
        {
            currentDialog = DialogFactory.createProgressDialog (CoursesScreen.this,
                    CoursesScreen.this.getString (R.string.please_wait),
                    CoursesScreen.this.getString (R.string.courses_loading_msg));
            if (!currentDialog.isShowing ())
            {
                currentDialog.show();
            }
        }
        else if (loadingCount == 0) {
            if ((currentDialog != null) && currentDialog.isShowing ())
            {
                currentDialog.dismiss ();
            }
            currentDialog = null;
        }
    }

    /**
     * Refresh and the bookstore footer are ignored while this returns true.
     */
    @Override
    public boolean isProgressShowing ()
    {
        return loadingCount != 0;
    }

    /**
     * Reload courses from server
     */
    public void reloadCourses ()
    {
        //  Reset containers
        //
        PushNotificationStateStore.announcementArrayCache.clear();
        PushNotificationStateStore.sortedCoursesByTerm.clear();

        CoursesLoadTask loadTask = new CoursesLoadTask (this, url, isPrivate, true,
                        createLoadCallback ());
        loadTask.executeOnExecutor (TaskExecutor.getExecutor ());
    }

    /**
     * Get list of term keys, sorted and reversed
     *
     * @return List
     */
    public static List<String> getSortedReversedTermKeys ()
    {
        List<String> results = getTermKeys (true, true);
        return results;
    }

    /**
     * Get unsorted list of term keys
     *
     * @return List
     */
    public static List<String> getUnsortedTermKeys ()
    {
        List<String> results = getTermKeys (false, false);
        return results;
    }

    /**
     * When launched from a notification in the full layout, goes back to the home screen with
     * CLEAR_TOP instead of an empty back stack. The loading count is decremented and the activity
     * finishes without calling the superclass back handler.
     */
    @Override
    public void onBackPressed()
    {
        //	Open home screen on back when launched from push
        //
        if (openedFromPush && !shouldUseCompactLayout ())
        {
            final Intent intent = new Intent (this, HomeScreen.class);
            intent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
            super.startActivity (intent);
        }

        setProgressVisible(false);
        super.finish();
    }

    /**
     * Loads application configuration if modules are not loaded yet
     */
    public static void loadAppConfig ()
    {
        //	Check if we are using push and loaded modules yet
        //
        if (ModuleConfig.moduleSettings == null)
        {
            //	Loading the modules so we can set logout send id, etc
            //
            String configData = PushNotificationStateStore.getStoredValueSafely ("com.dub.app.config");
            PlistDict configDict = ConfigLoadTask.parseConfig (configData);
            if ((configDict != null))
            {
                try
                {
                    PlistDict settings = configDict.getDict (HomeModule.moduleName);
                    if (settings != null)
                    {
                        //	Module loading can be complicated. let the home screen handle the heavy lifting
                        //
                        ConfigLoadTask.applyConfig (configDict);
                    }
                    else
                    {
                        //	No home screen access - no activities allowed yet
                        //
                        return;
                    }
                }
                catch (Exception e)
                {
                    ThrowableExtension.printStackTrace (e);
                }
            }
            else
            {
                //	No config - good chance we are in a bad state
                //
                return;
            }
        }
    }

    /**
     * Dispatches header buttons, popup items and the bookstore footer by view id.
     */
    @Override
    public void onClick(View button)
    {
        switch (button.getId())
        {
        case R.id.action_header_navigation_id:
        case R.id.header_button_left_id:

                //	Handle back button
                //
                if (openedFromPush && !shouldUseCompactLayout ())
                {
                    final Intent intent = new Intent (this, HomeScreen.class);
                    intent.setFlags (Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    super.startActivity (intent);
                }

                finish ();
                break;

            case R.id.header_overflow_view_id:
                showOverflowMenu (button, homeNavigation);
                break;

            // Popup items are identified by their tag text, compared case-insensitively with the
            // option labels built in showOverflowMenu.
            case R.id.popup_list_item_id:

                //	Dismiss popup and do an action.
                //
                if (progressDialog.isShowing ())
                {
                    progressDialog.dismiss ();
                }
                hideKeyboard ();

                String tmpTitle = (String) button.getTag();

                //	Check option
                //
                if (tmpTitle.equalsIgnoreCase(getString(R.string.courses_refresh_option)))
                {
                    //	Refresh list
                    //
                    if (isProgressShowing ())
                    {
                        //	List is loading...
                        //
                        return;
                    }

                    reloadCourses ();
                }
                else if (tmpTitle.equalsIgnoreCase(getString(R.string.courses_calendar_option)))
                {
                    //	Make sure user wants to add everything...
                    //
                    if (Util.hasCalendarPermission (this))
                    {
                        // Does nothing until a term tag exists, because the export reads that
                        // term's sections.
                        if (!CommonUtils.isBlank ((String) headerTitle.getTag ()))
                        {
                            confirmAddToCalendar ();
                        }
                    }
                    else
                    {
                        //	Request permission first
                        //
                        IntentHelper.requestPermissions (CoursesScreen.this,
                                new String[] {Manifest.permission.WRITE_CALENDAR, Manifest.permission.READ_CALENDAR},
                                205);
                    }
                }
                else if (tmpTitle.equalsIgnoreCase(getString(R.string.courses_map_option)))
                {
                    //	Open map view of cached items
                    //
                    PushNotificationStateStore.selectedCourseEntry = null;

                    Intent courseScreen = new Intent (this, CoursesMapScreen.class);
                    courseScreen.putExtra ("com.dub.app.banner_title", (String) headerTitle.getTag ());
                    courseScreen.setFlags (Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity (courseScreen);

                    Analytics.getInstance().trackScreen(Analytics.COURSES_MAP);
                }

                break;

            case R.id.header_refresh_view_id:
                if (isProgressShowing ())
                {
                    //	List is loading...
                    //
                    return;
                }

                reloadCourses ();
                break;

            // Ignored while loading or before the pager exists, because openBookstore needs the
            // current tab.
            case R.id.bookstore_container_id:
                if (!isProgressShowing() && (pagerAdapter != null))
                {
                    openBookstore();
                }
                break;
        }
    }

    /**
     * Determine if bookstore feature is enabled and accessible
     *
     * @return boolean
     */
    public boolean isBookstoreAvailable()
    {
        boolean result = false;

        Calendar currentCal = Calendar.getInstance();
        long currentTime = currentCal.getTimeInMillis();

        if ((headerTitle != null) && !CommonUtils.isBlank((String) headerTitle.getTag()) &&
                (viewPager != null) && (pagerAdapter != null))
        {
            String tag = (String) headerTitle.getTag ();
            String tagTitle = null;
            if (pagerAdapter.termTitles != null)
            {
                tagTitle = pagerAdapter.termTitles[viewPager.getCurrentItem ()];
            }

            try
            {
                for (CampusTerm term : PushNotificationStateStore.sortedScreenItems)
                {
                    if (CommonUtils.isBlank (term.termId) &&
                            (term.startMillis == 0) && (term.endMillis == 0))
                    {
                        //	Check against term ids we have
                        //
                        if (!CommonUtils.isBlank (bookstoreActiveTermId) &&
                                (bookstoreActiveTermId.equalsIgnoreCase (tag) ||
                                        (!CommonUtils.isBlank (tagTitle) && bookstoreActiveTermId.equalsIgnoreCase (tagTitle))))
                        {
                            //	Store member id for active term
                            //
                            bookstoreMemberId = term.bookstoreMemberId;
                        }
                        else
                        {
                            continue;
                        }
                    }
                    else if (term.termId.equalsIgnoreCase (tag) || (!CommonUtils.isBlank (tagTitle) && term.termId.equalsIgnoreCase (tagTitle)))
                    {
                        //	Check if term is currently running
                        //
                        if ((term.startMillis > currentTime) ||
                                ((term.endMillis + DateUtils.DAY_IN_MILLIS) < currentTime))
                        {
                            //	Term is not viewable right now
                            //
                            continue;
                        }
                    }
                    else
                    {
                        continue;
                    }

                    result = true;
                    break;
                }
            }
            catch (Exception e)
            {
                ThrowableExtension.printStackTrace (e);
            }
        }

        return (showPurchasedTextbooks && result);
    }

    /**
     * Receives permission results
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPermissionResultEvent(IndexedIds indexedIds)
    {
        IntentHelper.unregisterActivity(this);
        onRequestPermissionsResult(indexedIds.index, new String[0], indexedIds.ids);
    }

    /**
     * Only the first grant result is checked. Code 205 reopens the calendar confirmation, and a
     * denial for any code shows a short toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            switch (requestCode)
            {
                case 205:
                    confirmAddToCalendar ();
                    break;
            }
        }
        else
        {
            //  Inform user they cannot proceed without permission
            //
            Toast toast = Toast.makeText (CoursesScreen.this,
                    CoursesScreen.this.getString(R.string.no_permission),
                    Toast.LENGTH_SHORT);
            toast.show();
        }
    }

    /**
     * Order matters here. Push extras and service info come first, then the bookstore rows are
     * rebuilt into sortedScreenItems, then the headers are set up, and finally the course load
     * starts, since the load callback relies on everything before it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        //	Remove title
        //
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        //	Clear old notifications if any
        //
        NotificationManager notifyManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (notifyManager != null)
        {
            notifyManager.cancel(R.id.notifications);
        }

        setContentView (R.layout.screen_tabs_courses);

        pageChanging = false;

        Intent currentIntent = this.getIntent ();

        //	Check if we have push data
        //
        courseId = currentIntent.getStringExtra("com.dub.app.vanilla.push_service_course_id");
        actionId = currentIntent.getStringExtra("com.dub.app.vanilla.push_service_action_id");

        // The flags must equal exactly NEW_TASK plus CLEAR_TASK. Any additional flag means the
        // launch is not treated as coming from a notification.
        if (currentIntent.getFlags () == (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK))
        {
            //  Launched from a push
            //
            openedFromPush = true;
            applyServiceInfo ();
        }

        //	Clear cache
        //
        PushNotificationStateStore.announcementArrayCache.clear();

        //	Clear term storage
        //
        PushNotificationStateStore.sortedScreenItems.clear ();

        useSavedCampus = false;

        PlistDict calendarSettings = ModuleConfig.calendarSettings.getResource();
        showAnnouncements = parseFlag(calendarSettings.getString("announcementsvisible"), false);
        showPurchasedTextbooks = parseFlag(calendarSettings.getString("purchasedTextbooksVisible"), false);
        useCrn = parseFlag(calendarSettings.getString("useCRN"), false);
        bookstoreUrl = calendarSettings.getString("bookstoreURL");
        bookstoreMemberId = calendarSettings.getString("bookstoreMemberId");
        bookstoreActiveTermId = calendarSettings.getString("bookstoreActiveTermId");
        // The bookstore id is not taken from settings. It is set only when a matching CampusTerm
        // row supplies one.
        bookstoreId = null; //	Clear bookstore id
        bookstoreMemberIds = calendarSettings.getDictArray ("bookstoreMemberIds");


        //	Try to restore known campus
        //
        if (PropertyStore.getInstance ().getProperty("com.dub.app.map_campus_selected") != null)
        {
            //	Transfer previously saved selected campus
            //
            PushNotificationStateStore.selectedCampus = new VCard.VCardEntry (PropertyStore.getInstance ().getTable("com.dub.app.map_campus_selected"));
        }

        //  Parse campus/term data to determine which terms have purchased books
        //
        if (bookstoreMemberIds != null)
        {
            for (int i = 0; i < bookstoreMemberIds.length; i++)
            {
                PlistDict tmpDict = bookstoreMemberIds [i];

                String tmpCampus = tmpDict.getString ("campusName");
                String tmpMemberId = tmpDict.getString ("bookstoreMemberId");
                String tmpTermId = tmpDict.getString ("termId");
                String tmpStart = tmpDict.getString ("termStart");
                String tmpEnd = tmpDict.getString ("termEnd");
                String tmpBookstoreId = tmpDict.getString ("bookstoreId");
                long startMillis = 0;
                long endMillis = 0;

                if (!CommonUtils.isBlank (tmpStart))
                {
                    startMillis = parseDateToMillis (tmpStart);
                }

                if (!CommonUtils.isBlank (tmpEnd))
                {
                    endMillis = parseDateToMillis (tmpEnd);
                }

                CampusTerm tmpItem = new CampusTerm (tmpCampus, tmpMemberId, tmpTermId,
                        startMillis, endMillis, i, tmpBookstoreId);

                PushNotificationStateStore.sortedScreenItems.add (tmpItem);
            }
        }

        //  Load list properties
        //
        CourseFormatter.loadListProperties (this, R.raw.courses_list);

        //	Validate book store params
        //
        if (CommonUtils.isBlank (bookstoreUrl) ||
                (bookstoreMemberIds == null))
        {
            showPurchasedTextbooks = false;
        }

        // Resumes a sync only when textbooks are enabled and a named group is active. setupPager
        // then selects that group's tab.
        if (showPurchasedTextbooks && PushNotificationStateStore.isSyncing &&
                !CommonUtils.isBlank (PushNotificationStateStore.activeGroupName))
        {
            //	Determine if we will default to buy books via tab selector
            //
            useSavedCampus = true;
        }


        footerView = findViewById(R.id.courses_footer_id);
        footerView.setVisibility(View.GONE);

        if (showPurchasedTextbooks)
        {
            footerView.setVisibility(View.VISIBLE);
        }

        headerTitle = (TextView) findViewById(R.id.header_title_id);

        bannerTitle = currentIntent.getStringExtra("com.dub.app.banner_title");
        isPrivate = currentIntent.getBooleanExtra("com.dub.app.vanilla.module_private", false);

        // A missing banner extra falls back to the localized courses title.
        bannerTitle = ((bannerTitle != null) ? bannerTitle : getString (R.string.courses));

        if (shouldUseCompactLayout ())
        {
            setupHeader(bannerTitle, this);
        }
        else
        {
            setupActionHeader(bannerTitle, getString (R.string.home), this);
        }

        setHeaderButtonsVisible(true, false, false);

        //  Read courses url
        //
        url = calendarSettings.getString("url");

        // If the course module record is still missing, the stored config is loaded so the private
        // override below can apply.
        if (PushNotificationStateStore.coursesModuleRecord == null)
        {
            //	Load app config if it is not loaded yet
            //
            loadAppConfig ();
        }

        if (PushNotificationStateStore.coursesModuleRecord != null)
        {
            String tmpPrivate = PushNotificationStateStore.coursesModuleRecord.getString ("private");
            if (!CommonUtils.isBlank (tmpPrivate))
            {
                //  Override private flag from config
                //
                isPrivate = "true".equals(tmpPrivate);
            }
        }

        //	Wire up book button
        //
        findViewById (R.id.bookstore_container_id).setOnClickListener (this);

        //	Setup book label color
        //
        TextView actionText = ((TextView) findViewById (R.id.buybooks_action_text_id));
        actionText.setTextColor (Style.getActionbarOverflowColor (this));

        //	Load courses
        //
        CoursesLoadTask loadTask = new CoursesLoadTask (this, url, isPrivate, false,
                createLoadCallback());
        loadTask.executeOnExecutor(TaskExecutor.getExecutor ());
    }

    /**
     * Announcement counts are refreshed only when a term tag exists and announcements are visible.
     * On the first resume, before any load, the tag is still empty.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        if ((headerTitle != null) && !CommonUtils.isBlank((String) headerTitle.getTag()) && showAnnouncements)
        {
            //  Load number of announcements
            //
            updateAnnouncementCount((String) headerTitle.getTag());
        }
    }

    /**
     * Adds up the new announcements across every section of the term, skipping blank section ids,
     * and saves the total as a string preference. A term with no entry list saves nothing, which
     * leaves the previous count.
     */
    private void updateAnnouncementCount (String key)
    {
        //	Count new announcements
        //
        int tmpCount = 0;

        List<Courses.CourseEntry> sectionsList = MenuCache.getEntries (key);
        if (sectionsList != null)
        {
            for (Courses.CourseEntry section : sectionsList)
            {
                String sectionId = section.getSectionId ();
                if (CommonUtils.isBlank (sectionId))
                {
                    continue;
                }

                tmpCount += NotificationCounter.countNewAnnouncements (sectionId, this);
            }

            PushNotificationStateStore.savePushPreference (this, "com.dub.app.vanilla.pull_count_announcements",
                    String.valueOf (tmpCount));
        }
    }

    /**
     * Returns true if the value is a http or https url
     *
     * @param verifyUrl url to validate
     * @return boolean
     */
    public static boolean isValidUrl(String verifyUrl)
    {
        if (!CommonUtils.isBlank(verifyUrl))
        {
            Pattern urlExp = Pattern.compile ("\\b(https?|http)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]", Pattern.CASE_INSENSITIVE);
            return urlExp.matcher(verifyUrl).matches();
        }
        return false;
    }

    /**
     * Parses month/day/year strictly, in the default locale and time zone. For example,
     * "13/01/..." fails and returns 0. The Calendar step then sets the 12-hour clock fields, AM/PM
     * and smaller fields to their first values so the result is the start of that day.
     */
    private long parseDateToMillis (String dateStr)
    {
        long result = 0;

        SimpleDateFormat formatter = new SimpleDateFormat ("MM/dd/yyyy");
        formatter.setLenient (false);

        try
        {
            Date date = formatter.parse (dateStr);
            result = date.getTime ();

            //	Clear the time of day
            //
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis (result);
            calendar.set(Calendar.HOUR, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.AM_PM, Calendar.AM);

            result = calendar.getTimeInMillis ();
        }
        catch (ParseException e)
        {
            ThrowableExtension.printStackTrace (e);
        }

        return result;
    }

    /**
     * Check if any course tool is visible
     *
     * @return boolean
     */
    public static boolean hasVisibleTools()
    {
        boolean result = false;

        PlistDict calendarSettings = ModuleConfig.calendarSettings.getResource();

        //  read calendar setting for visibility
        //
        if (parseFlag(calendarSettings.getString("assignmentsvisible"), false) ||
                parseFlag(calendarSettings.getString("discussionsvisible"), false) ||
                parseFlag (calendarSettings.getString ("gradesvisible"), false) ||
                parseFlag (calendarSettings.getString ("announcementsvisible"), false) ||
                parseFlag (calendarSettings.getString ("rostervisible"), false))
        {
            //  at least one tool is visible
            result = true;
        }

        return result;
    }

    /**
     * Determine if course file has buildings url for courses
     *
     * @return boolean
     */
    public static boolean hasBuildingsUrl()
    {
        boolean result = false;

        if (ModuleConfig.mapSettings.getResource() != null)
        {
            String builds = ModuleConfig.mapSettings.getResource().getString("buildingsUrl");

            if (!CommonUtils.isBlank(builds) && (isValidUrl(builds)))
            {
                result = true;
            }
        }

        return result;
    }

    /**
     * Find section based on term selected and course entry key
     *
     * @param name course key to lookup
     * @return Section or null
     */
    private Courses.CourseEntry findSectionByName(String name)
    {
        try
        {
            if ((headerTitle != null) && !CommonUtils.isBlank((String) headerTitle.getTag()))
            {
                Courses.CourseEntry[] termCourses = getSectionsForKey((String) headerTitle.getTag());

                //	Walk through the list of courses for current term
                //
                for (Courses.CourseEntry term : termCourses)
                {
                    String title = term.getSectionId();

                    if (!CommonUtils.isBlank(title) && title.equalsIgnoreCase(name))
                    {
                        //	Found a match
                        //
                        return term;
                    }
                }
            }
        }
        catch (Exception e)
        {
            ThrowableExtension.printStackTrace (e);
        }

        return null;
    }

    /**
     * Get keys of the currently active terms
     *
     * @return List
     */
    public static List<String> getActiveTermKeys()
    {
        List<String> results = new ArrayList<String>();
        long today = CommonUtils.utcMidnightMillis();
        List<String> tmpList = MenuCache.listKeys();

        for (String tmpKey : tmpList)
        {
            //	Walk through available terms and find all available matching data for term
            //
            List<Courses.CourseEntry> entryList = MenuCache.getEntries(tmpKey);
            if ((entryList != null) && !entryList.isEmpty())
            {
                Courses.CourseEntry aTerm = entryList.get(0);

                //	Fetch start and end dates for term
                //
                long startMillis = DateParser.toMillis(aTerm.getString("SectionTermStartDate"));
                long endMillis = DateParser.toMillis(aTerm.getString("SectionTermEndDate"));

                //	Check for a current active term
                //
                if ((startMillis <= today && endMillis >= today) || (startMillis <= today && endMillis == 0))
                {
                    //	Tab is currently running
                    //
                    results.add(tmpKey);
                }
            }
        }

        if (results.isEmpty() && !tmpList.isEmpty())
        {
            //	no current active term, just get the last one we can find
            //
            //	sort list so we have newest terms at bottom based on start date
            SortUtils.SectionTermComparator termComparator = new SortUtils.SectionTermComparator();
            ListSorter.sortWith(tmpList, termComparator);

            //  store the last term in the list only
            //
            String tmpKey = tmpList.get(tmpList.size() - 1);
            results.add(tmpKey);
        }

        return results;
    }

    /**
     * Get the sections for term key
     *
     */
    public static Courses.CourseEntry[] getSectionsForKey (String key)
    {
        Courses.CourseEntry[] results = new Courses.CourseEntry[0];

        //	Walk through available terms and find all available matching data for term
        //
        if (key != null)
        {
            List<Courses.CourseEntry> entryList = MenuCache.getEntries(key);
            if (entryList != null)
            {
                results = entryList.toArray (results);
            }
        }

        return results;
    }

    /**
     * Bridges CourseListTask to the screen's Updatable callback: reset before the work starts and
     * setData with the result afterward. A null callback makes both steps do nothing.
     */
    private static class CoursesLoadTask extends CourseListTask
    {
        private Updatable<Map<String, TreeSet<Courses.CourseEntry>>> callback;

        public CoursesLoadTask (CoursesScreen screen, String siteUrl,
                                boolean isPrivate, boolean isRefresh,
                                Updatable<Map<String, TreeSet<Courses.CourseEntry>>> loadedCallback)
        {
            super (screen, siteUrl, isPrivate, isRefresh);
            callback = loadedCallback;
        }

        protected void onCoursesLoaded(Map<String, TreeSet<Courses.CourseEntry>> results)
        {
            if (callback != null)
            {
                callback.setData (results);
            }
        }

        @Override
        protected void onPostExecute(Object results)
        {
            // The result is cast unchecked to the term map that CourseListTask produced.
            onCoursesLoaded((Map<String, TreeSet<Courses.CourseEntry>>) results);
        }

        @Override
        protected void onPreExecute()
        {
            if (callback != null)
            {
                callback.reset ();
            }
        }
    }

    /**
     * Thread pool worker class for loading the buildings
     */
    private static class BuildingsTask extends BuildingsFetchTask
    {
        BuildingsTask (CoursesScreen screen)
        {
            super (screen);
        }

        @Override
        protected Map<String, TreeSet<VCard.VCardEntry>> loadBuildings(Object... params)
        {
            //  Load cached data
            //
            Map<String, TreeSet<VCard.VCardEntry>> results = super.loadBuildings(params);

            // The map is filled only once: there must be buildings, the map must be empty, and the
            // cache must hold courses. reloadCourses clears it again.
            if (!results.isEmpty() && (PushNotificationStateStore.sortedCoursesByTerm.size() == 0) &&
                    !MenuCache.isCacheEmpty())
            {
                //  Initialize the sorted list of courses by term
                //
                List<String> tmpList = MenuCache.listKeys();
                for (String tmpKey : tmpList)
                {
                    // One set per term key is created first, so every term appears even if none of
                    // its meetings match a building.
                    PushNotificationStateStore.sortedCoursesByTerm.put(tmpKey, new TreeSet<>(new SortUtils.KeyComparator()));
                }

                //  Walk through the cache and find vCardEntries
                //
                for (String key : tmpList)
                {
                    if (CommonUtils.isBlank(key))
                    {
                        continue;
                    }

                    //	Walk through available terms and find matches of corresponding term tab
                    //
                    TreeSet<VCard.VCardEntry> termList = PushNotificationStateStore.sortedCoursesByTerm.get(key);
                    List<Courses.CourseEntry> entryList = MenuCache.getEntries(key);
                    if ((entryList != null) && !entryList.isEmpty())
                    {
                        for (Courses.CourseEntry aCourse : entryList)
                        {
                            //  Fetch meetings data
                            //
                            SectionMeetings meetings = aCourse.getMeetings();
                            if (meetings == null)
                            {
                                continue;
                            }

                            //  Get list of data from meetings
                            //
                            SectionMeetings.SectionMeeting meetingList[] = meetings.getSectionMeetings();
                            if (meetingList == null)
                            {
                                continue;
                            }

                            //  Walk through the list of meeting data
                            //
                            for (SectionMeetings.SectionMeeting meetingItem : meetingList)
                            {
                                if (meetingItem != null)
                                {
                                    //  Fetch meeting location
                                    //
                                    RoomLocation location = meetingItem.getLocation();
                                    if (location != null)
                                    {
                                        //  Find matching building id
                                        //
                                        String buildId = location.getBuildingId();
                                        if (!CommonUtils.isBlank(buildId))
                                        {
                                            //  Find building that matches where the id or the name matches
                                            //
                                            for (String lKey : results.keySet())
                                            {
                                                //  Walk through list of matches and find lat/long for id
                                                //
                                                TreeSet<VCard.VCardEntry> locationList = results.get(lKey);
                                                if (locationList != null)
                                                {
                                                    //	Sniff buildings for an address
                                                    //
                                                    VCard.VCardEntry[] aryEntries = locationList.toArray(new VCard.VCardEntry[0]);

                                                    boolean found = false;
                                                    for (VCard.VCardEntry entry : aryEntries)
                                                    {
                                                        String tmpId = entry.getString("X-D-BLDG-ID");
                                                        String tmpName = entry.getName();

                                                        // A building matches when its X-D-BLDG-ID equals the
                                                        // meeting's building id, or its name does. The id
                                                        // must be non-blank in either case. The first match
                                                        // across all building groups is kept, and duplicates
                                                        // that KeyComparator treats as equal are stored
                                                        // once.
                                                        if (!CommonUtils.isBlank(tmpId) &&
                                                                (tmpId.equals(buildId) ||
                                                                        (!CommonUtils.isBlank(tmpName) && tmpName.equals(buildId))))
                                                        {
                                                            //  Found a match
                                                            //
                                                            termList.add (entry);
                                                            found = true;
                                                            break;
                                                        }
                                                    }

                                                    if (found)
                                                    {
                                                        //	Found match, not going to look anywhere else
                                                        //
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
                }
            }

            return results;
        }

        /**
         * Empty, so the task's only lasting effect is the shared map filled in loadBuildings.
         */
        protected void onBuildingsLoaded (Map<String, TreeSet<VCard.VCardEntry>> results)
        {
        }

        @Override
        protected Object doInBackground (Object[] inputData)
        {
            return loadBuildings (inputData);
        }

        @Override
        protected void onPostExecute (Object result)
        {
            onBuildingsLoaded ((Map<String, TreeSet<VCard.VCardEntry>>) result);
        }
    }

    /**
     * Loads the campuses and shows the campus picker
     */
    private static class CampusSelectTask extends com.renrilor.south.florida.mobile.campuslife.tasks.BuildingsTask
    {
        private CoursesScreen screen;
        /**
         * Static so that repeated failures show only one error dialog at a time, even across task
         * instances.
         */
        private static Dialog unableDialog = null;

        CampusSelectTask (CoursesScreen buildingsScreen)
        {
            super (buildingsScreen);
            screen = buildingsScreen;
        }

        protected void onCampusLoaded (Map<String, TreeSet<VCard.VCardEntry>> results)
        {
            //  Hide progress
            //
            screen.setProgressVisible(false);

            if (!screen.isFinishing () && (results != null))
            {
                screen.showCampusPicker ();
            }
        }

        @Override
        protected void onPostExecute (Object result)
        {
            onCampusLoaded ((Map<String, TreeSet<VCard.VCardEntry>>) result);
        }

        @Override
        protected void onPreExecute ()
        {
            //  Show loading
            //
            screen.setProgressVisible(true);
        }

        @Override
        protected void onProgressUpdate (Object... progress)
        {
            // A null progress value signals that parsing failed. The error dialog's dismiss
            // listener is the screen's onDismiss, which finishes the screen in the full layout.
            if ((progress == null ) && !screen.isFinishing () &&
                    ((unableDialog == null) || !unableDialog.isShowing ()))
            {
                //  Load parsing failed - show error dialog
                //
                unableDialog = DialogFactory.createTwoButtonDialog(screen,
                        screen.getString(R.string.unable_campus_msg),
                        screen.getString(R.string.close),
                        null,
                        null);
                unableDialog.setOnDismissListener(screen);
                unableDialog.show();


            }
        }
    }

    /**
     * Pages one CoursesFragment per term key. fragmentCache is keyed by term key and records the
     * fragment actually placed for each position, so refresh and bookstore calls reach the live
     * instance.
     */
    public class CoursesPagerAdapter extends FragmentPagerAdapter
    {
        private LinkedHashMap<String, Fragment> fragmentCache = new LinkedHashMap<String, Fragment> ();
        private String[] courseKeys;
        /**
         * Titles are added only for keys that have entries. The array stays null when none do, and
         * lookups fall back to the key when a title is missing.
         */
        private String[] termTitles;

        CoursesPagerAdapter (FragmentManager fm, String[] sectionList)
        {
            super (fm);

            courseKeys = sectionList;

            List<String> tmpTitles = new ArrayList<String> ();

            for (String key : courseKeys)
            {
                //	Check if a name override exists
                //
                String tmpTitle = key;
                List<Courses.CourseEntry> entryList = MenuCache.getEntries(key);

                //	Grab term title if found
                //
                if ((entryList != null) && !entryList.isEmpty ())
                {
                    Courses.CourseEntry aTerm = entryList.get (0);
                    if (aTerm != null)
                    {
                        //	Use term description if found
                        //
                        String newTitle = (String) aTerm.parseData("SectionTermDescription");
                        if (!CommonUtils.isBlank(newTitle))
                        {
                            tmpTitle = newTitle;
                        }
                    }

                    //	Store tab title
                    //
                    tmpTitles.add (tmpTitle);
                }
            }


            if (!tmpTitles.isEmpty())
            {
                termTitles = tmpTitles.toArray (new String[0]);
            }
        }

        /**
         * Refreshes a tab's list only if its fragment is cached, added and visible. Exceptions,
         * such as an index out of range, are printed and ignored.
         */
        public void refreshFragment(int index)
        {
            //  check if we need to refresh
            //
            try
            {
                if (fragmentCache.containsKey(courseKeys[index]))
                {
                    //	Found a tab match to existing fragment
                    //
                    CoursesFragment tmpActiveFrag = (CoursesFragment) fragmentCache.get(courseKeys[index]);
                    if ((tmpActiveFrag != null) && (tmpActiveFrag.isAdded()) && (tmpActiveFrag.isVisible()))
                    {
                        //	The pager will ask back for existing fragment
                        //
                        tmpActiveFrag.refreshList();
                    }
                }
            }
            catch (Exception e)
            {
                ThrowableExtension.printStackTrace(e);
            }
        }

        /**
         * Open the bookstore
         *
         * @param position current tab
         */
        void activateFragment(int position)
        {
            try
            {
                if (fragmentCache.containsKey(courseKeys[position]))
                {
                    //	Found a tab match to existing fragment
                    //
                    CoursesFragment tmpActiveFrag = (CoursesFragment) fragmentCache.get (courseKeys[position]);
                    if ((tmpActiveFrag != null) && (tmpActiveFrag.isAdded()) && (tmpActiveFrag.isVisible()))
                    {
                        //	Click the bookstore
                        //
                        tmpActiveFrag.openBookstore ();

                        //	Clear token
                        //
                        clearBookstoreSelection ();
                    }
                }
            }
            catch (Exception e)
            {
                ThrowableExtension.printStackTrace(e);
            }
        }

        /**
         * FragmentPagerAdapter can hand back a fragment that the FragmentManager already holds
         * without calling getItem. Recording the result here keeps the cache pointing at the shown
         * instance.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            Object item = super.instantiateItem (container, position);
            fragmentCache.put (courseKeys[position], (Fragment) item);
            return item;
        }

        @Override
        public int getCount()
        {
            return courseKeys.length;
        }

        /**
         * Returns the cached fragment for a key if one exists. Otherwise it creates one with the
         * tab title, or the key when no title is available, plus the current useSavedCampus value.
         */
        @Override
        public Fragment getItem(int position)
        {
            //  Check if we already have the fragment for selected position
            //
            Fragment result = null;
            if (fragmentCache.containsKey(courseKeys[position]))
            {
                //	Found a tab match to existing fragment
                //
                result = fragmentCache.get (courseKeys[position]);
                return result;
            }

            //	Create a new fragment
            //
            result = CoursesFragment.newInstance (courseKeys[position], ((termTitles != null) && (termTitles.length > position)) ? termTitles[position] : courseKeys[position], useSavedCampus);

            //	Store fragment to prevent reload
            //
            fragmentCache.put (courseKeys[position], result); //  use the actual tag and not term title

            return result;
        }

        /**
         * Matches the title used when the fragment was created: the term description when present,
         * otherwise the raw key.
         */
        @Override
        public CharSequence getPageTitle (int position)
        {
            //	Override tab text
            //
            return ((termTitles != null) && (termTitles.length > position)) ? termTitles[position] : courseKeys[position];
        }
    }

    /**
     * Used as the dismiss listener of the campus-load error dialog. In the full layout, closing
     * that dialog also closes the screen.
     */
    @Override
    public void onDismiss(DialogInterface dialog)
    {
        if (!shouldUseCompactLayout ())
        {
            //	Dismiss on back if not using sidebar
            //
            finish();
        }
    }



    /**
     * In the compact layout, initial focus goes to the sidebar header's left button.
     * focusDelaySeconds is set to 4 on every start.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        if (shouldUseCompactLayout ())
        {
            focusViewId = R.id.sidebar_header_button_left_id;
        }

        focusDelaySeconds = 4;
    }

    /**
     * Handles page changes
     */
    private ViewPager.OnPageChangeListener pageChangeListener =  new ViewPager.OnPageChangeListener()
    {

        @Override
        public void onPageScrollStateChanged(int position)
        {
            //  Nothing to do
            //
        }

        // Acts only until the first valid onPageSelected sets pageChanging. Until then, scrolling
        // updates the tag, the footer and the fragment for the page at the given position.
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
        {
            if (!pageChanging && (pagerAdapter.courseKeys != null) && (pagerAdapter.courseKeys.length >= position))
            {
                String tmpKey = pagerAdapter.courseKeys[position];

                if (tmpKey != null)
                {
                    //	Setup current term
                    //
                    headerTitle.setTag (tmpKey);
                    footerView.setVisibility(isBookstoreAvailable() ? View.VISIBLE : View.GONE);

                    pagerAdapter.refreshFragment(position);
                }
            }
        }

        // Sets pageChanging first so that later scroll callbacks stop repeating this work. It then
        // tags the selected term, recomputes the footer, and refreshes that tab's fragment.
        @Override
        public void onPageSelected (int position)
        {
            //  Used to suppress callback at set up time
            //
            pageChanging = true;

            if ((pagerAdapter.courseKeys == null) || (pagerAdapter.courseKeys.length < position))
            {
                //  not ready for callback
                //
                pageChanging = false;
                return;
            }

            String tmpKey = pagerAdapter.courseKeys[position];
            if (tmpKey != null)
            {
                //	Setup current term
                //
                headerTitle.setTag (tmpKey);
                footerView.setVisibility(isBookstoreAvailable() ? View.VISIBLE : View.GONE);
                pagerAdapter.refreshFragment(position);
            }
        }
    };
}
