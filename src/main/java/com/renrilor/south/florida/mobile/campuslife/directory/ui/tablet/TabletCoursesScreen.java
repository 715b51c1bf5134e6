/*
 * Runs the tablet courses screen: onCreate reads the calendar module's settings (bookstore URL,
 * member-id table, visibility flags) and starts a course load. When the load finishes, switchTerm
 * picks a term key from MenuCache and a course within it, then fills the header and shows or
 * refreshes the TabletCoursesFragment found by the tag "TabletCoursesFragmentScreen". titleView's
 * tags carry the current term key, the section term and the term description; the term menu,
 * course popup, map, calendar and bookstore flows read them later. Selection, caches, campuses and
 * building lists live in static fields of PushNotificationStateStore, so they are shared with
 * other screens. Header clicks are dispatched in onClick, and fragment callbacks arrive through
 * the DashboardCallbacks methods.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import android.Manifest;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.GridLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.Courses.CourseEntry;
import com.c.a.courses.DirectoryResults.DirectoryEntry;
import com.c.a.courses.PlistDict;
import com.c.a.courses.RoomLocation;
import com.c.a.courses.SectionMeetings;
import com.c.a.courses.VCard;
import com.campus.app.core.DateParser;
import com.campus.app.core.storage.PropertyStore;
import com.campus.app.modules.MapsModule;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.NotificationCounter;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.CourseFormatter;
import com.renrilor.south.florida.mobile.campuslife.common.events.IndexedIds;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuCache;
import com.renrilor.south.florida.mobile.campuslife.common.util.CourseTitles;
import com.renrilor.south.florida.mobile.campuslife.common.util.ListSorter;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.CalendarEventWriter;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.CoursesDetailScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.CoursesScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.SideBarActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.DashboardCallbacks;
import com.renrilor.south.florida.mobile.campuslife.services.IntentHelper;
import com.renrilor.south.florida.mobile.campuslife.tasks.BuildingsFetchTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.BuildingsTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.CourseListTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.GenericTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageCache;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageLoader;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.renrilor.south.florida.mobile.campuslife.ui.ActivityListener;
import com.renrilor.south.florida.mobile.campuslife.ui.BackPressListener;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.renrilor.south.florida.mobile.campuslife.widgets.PopupMenu;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeSet;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TabletCoursesScreen extends FragmentActivity implements DialogInterface.OnDismissListener, 
        View.OnClickListener, AdapterView.OnItemClickListener, DashboardCallbacks, com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.ImageLoader, ActivityListener, BackPressListener {
    /**
     * Action ids compared in onSelectionChanged: 1 starts the bookstore flow, 2 opens discussions
     * for the selected course, 3 shows the roster.
     */
    public static int ACTION_BOOKSTORE = 1;
    public static int ACTION_SHOW_DETAIL = 2;
    public static int ACTION_REFRESH = 3;
    /**
     * Static, so it is shared by every instance. onCreate sets it from the module record and then
     * overwrites it with the intent extra, and CoursesLoadTask reads it to decide whether a
     * missing stored password forces a logout.
     */
    private static boolean isPrivateModule = false;
    /**
     * Bookstore term directory taken from a matching CampusTerm's bookstoreId; openBookstore
     * prefers it over the value derived from activeTermId.
     */
    public String termDirectory;
    protected static String pushActionId;
    /**
     * Set before a refresh load, and in onCreate when a push course arrives with a refresh
     * request; switchTerm clears it on every exit, including when it throws.
     */
    protected static boolean loadPending = false;
    boolean refreshRequested = false;
    /**
     * Besides the visible title, its plain tag holds the current term key, its header_title_id tag
     * the section term, and its bookstore_label_id tag the term description.
     */
    private TextView titleView;
    private TextView spinnerView;
    private PopupWindow coursePopup;
    /**
     * Holds the header's second optional view, which onCreate gives the add-to-calendar icon;
     * updateMapButton and onCreate decide whether it is visible.
     */
    private ImageView mapButton;
    public static String baseUrl;
    private String bannerTitle;
    /**
     * Kept in step with PushNotificationStateStore.selectedCourseEntry and
     * CoursesDetailScreen.course by selectCourse and switchTerm.
     */
    private CourseEntry selectedCourse;
    /**
     * Section id from a push intent; switchTerm consumes it and sets it to null once a course with
     * that id is found in the chosen term.
     */
    private String pushCourseId;
    private ImageLoader imageLoader;
    /**
     * Bookstore endpoint and default member id, both read from the calendar settings in onCreate;
     * the member id can later be replaced by a campus- or term-specific value.
     */
    private String bookstoreUrl;
    private String bookstoreMemberId ;
    public static boolean showPurchasedTextbooks;
    /**
     * Term id sent to the bookstore; it may hold a comma-separated list, which pickMatchingSection
     * narrows to a single item.
     */
    public static String activeTermId ;
    /**
     * When true and the course has a CRN, buildBookstoreQuery sends the CRN instead of the
     * subject, course and section numbers.
     */
    private boolean useCrn = false;
    /**
     * Set in onCreate when a sync is in progress; switchTerm then uses pendingTermId instead of
     * the requested key, opens the bookstore, and clears both fields.
     */
    private boolean hasPendingTerm = false;
    
    private String pendingTermId = null;
    /**
     * Index of the campus last tapped in the chooser dialog; the positive button reads it, and
     * showCampusChooser resets it to 0 before each show.
     */
    public static int selectedCampusIndex = 0;
    private static int daysPerYear = 365;

    /**
     * True only when at least one of the five tool-visibility flags in the calendar settings is
     * set; otherwise the loaded courses are hidden behind the empty state.
     */
    private boolean hasCourses = false;

    /**
     * Scans the term's sections in order and returns the first whose section id equals courseId,
     * ignoring case; sections with a blank id are skipped. If no section matches, it returns null,
     * and any exception during the lookup is printed and also gives null.
     */
    private CourseEntry findCourse(String courseId, String termKey) {
        CourseEntry entry = null;
        try {
            CourseEntry[] entries = CoursesScreen.getSectionsForKey(termKey);
            for (int i = 0; i < entries.length;i++) {
                String sectionId = entries[i].getSectionId();
                if (!CommonUtils.isBlank(sectionId) && sectionId.equalsIgnoreCase(courseId)) {
                    entry = entries[i];
                    break;
                }
            }
        } catch (Exception e2) {
            ThrowableExtension.printStackTrace(e2);
        }
        return entry;
    }
    
    /**
     * Buckets the courses under two localized labels: teaching when the IsInstructor value,
     * trimmed, equals "true" in any case, enrolled otherwise. For example, flags "true", "" and "
     * TRUE " give two teaching entries and one enrolled entry. Entries keep their input order
     * within a bucket, and a null list yields an empty map.
     */
    private Map<String, ArrayList<CourseEntry>> groupByRole(CourseEntry[] list) {
        Map<String,ArrayList<CourseEntry>> coursesByRole = new HashMap<String,ArrayList<CourseEntry>>();
        if (list != null) {
            for (int i = 0; i < list.length; i++) {
                CourseEntry entry = list[i];
                String isInstructor = entry.getString("IsInstructor");
                String roleName = getString(R.string.courses_enrolled_label);
                if (!CommonUtils.isBlank(isInstructor) && "true".equalsIgnoreCase(isInstructor.trim())) {
                    roleName = getString(R.string.courses_teaching_label);
                }
                ArrayList<CourseEntry> roleList = coursesByRole.get(roleName);
                if (roleList != null) {
                    roleList.add(entry);
                } else {
                    roleList = new ArrayList<CourseEntry>();
                    roleList.add(entry);
                    coursesByRole.put(roleName, roleList);
                }
            }
        }

        return coursesByRole;
    }

    /**
     * The PopupMenu is stored in the inherited progressDialog field; onClick later dismisses it
     * through that field when a term item is tapped. titleView's plain tag must already hold a
     * term key, which switchTerm sets.
     */
    private void showTermMenu(View parentView) {
        progressDialog = PopupMenu.create(this);
        List<String> termNames = new ArrayList<String>();
        String currentTermKey = (String) titleView.getTag();
        List<String> theseTerms = MenuCache.listKeys();

        // Terms are sorted with the section-term comparator, so the menu order matches the order
        // switchTerm uses.
        SortUtils.SectionTermComparator comparator = new SortUtils.SectionTermComparator();
        ListSorter.sortWith(theseTerms, comparator);
        String preSelectedTerm = null;
        for (String termKey : theseTerms) {
            List<CourseEntry> entries = MenuCache.getEntries(termKey);
            // A term's display name comes from its first entry's SectionTermDescription. Terms
            // with no entries or with a blank name are left out of the menu.
            if (entries != null && !entries.isEmpty()) {
                Object value = entries.get(0).parseData("SectionTermDescription");
                String termName = (String) value;
                if (!CommonUtils.isBlank(termName)) {
                    // The item to pre-select is the name of the term whose key matches the current
                    // tag, ignoring case.
                    if (currentTermKey.equalsIgnoreCase(termKey)) {
                        preSelectedTerm = termName;
                    }
                    termNames.add(termName);
                }
            }
        }

        String[] items = (String[])termNames.toArray(new String[0]);
        progressDialog.setItems(items);
        progressDialog.setSelectedItem(preSelectedTerm);
        progressDialog.showAsDropDown(parentView);
    }
    
    /**
     * Makes the given course current: it clears that section's push caches, stores the course in
     * the three shared holders, sets the title, and passes the course to the fragment when the
     * fragment is attached. A null course is ignored, and exceptions are printed.
     */
    private void selectCourse(CourseEntry theCourse) {
        if (theCourse== null) {
            return;
        }
        try {
            final String contentCacheKey = theCourse.getSectionId();
            PushNotificationStateStore.clearCachesFor(contentCacheKey);
            selectedCourse = theCourse;
            PushNotificationStateStore.selectedCourseEntry = selectedCourse;
            CoursesDetailScreen.course = PushNotificationStateStore.selectedCourseEntry;
            String title = CourseTitles.getCourseTitle(selectedCourse);
            titleView.setText(title);
            // The map icon is hidden first and shown again only when the first meeting has a
            // location in a known campus building, so the previous course's icon does not stay
            // visible.
            findViewById(R.id.header_optional_view_id).setVisibility(View.GONE);
            SectionMeetings sectionMeetings = selectedCourse.getMeetings();
            if (sectionMeetings != null) {
                SectionMeetings.SectionMeeting[] meetings = sectionMeetings.getSectionMeetings();
                if (meetings != null && meetings.length > 0) {
                    RoomLocation location = meetings[0].getLocation();
                    if (location != null && isCourseOnCampus()) {
                        findViewById(R.id.header_optional_view_id).setVisibility(View.VISIBLE);
                    }
                }
            }
            FragmentManager manager = getSupportFragmentManager();
            TabletCoursesFragment coursesFragment = (TabletCoursesFragment)manager.findFragmentByTag("TabletCoursesFragmentScreen");
            if (coursesFragment != null && coursesFragment.isAdded()) {
                coursesFragment.setListData(selectedCourse);
            }
        } catch (Exception error) {
            ThrowableExtension.printStackTrace(error);
        }
    }

    /**
     * Clears the cached content of the course being left before switching, with offset 0 so the
     * given key itself is selected.
     */
    private void selectTerm(String termKey) {
        if (selectedCourse != null) {
            PushNotificationStateStore.clearCachesFor(selectedCourse.getSectionId());
        }
        switchTerm(termKey, 0);
    }
    
    /**
     * Shows the current term's courses in a drop-down, grouped by role, with every group expanded.
     * The term comes from titleView's tag. Nothing is shown when the term has no courses.
     */
    private void showCoursePopup(String termKey, View parentView) {
        CourseEntry[] list = CoursesScreen.getSectionsForKey((String)titleView.getTag());
        if (list != null && list.length > 0) {
            Map<String,ArrayList<CourseEntry>> coursesByRole = groupByRole(list);
            ExpandableListView sectionList = new ExpandableListView(this);
            sectionList.setBackgroundColor(Color.parseColor("#E6E6E6"));
            sectionList.setGroupIndicator(null);
            sectionList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener(){

                // Returning true consumes group clicks, so the groups cannot be collapsed.
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    return true;
                }});
            CoursesListAdapter listAdapter = new CoursesListAdapter(this, coursesByRole);
            sectionList.setAdapter(listAdapter);
            sectionList.setVisibility(View.VISIBLE);
            if (coursesByRole.size() == 1) {
                sectionList.setGroupIndicator(null);
            }
            final int size = listAdapter.getGroupCount();
            for (int groupPosition = 0; groupPosition < size; ++groupPosition) {
                sectionList.expandGroup(groupPosition);
            }
            // Rows are mostly handled through the click listener on list_item_fragment_id, set in
            // getChildView; onItemClick only acts on rows whose id is list_item_id.
            sectionList.setOnItemClickListener(this);
            sectionList.setChoiceMode(ExpandableListView.CHOICE_MODE_SINGLE);
            sectionList.setClickable(true);
            ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setMargins(10, 10, 10, 10);
            sectionList.setLayoutParams(params);
            sectionList.setDivider(new ColorDrawable(Color.WHITE));
            sectionList.setDividerHeight(1);
            sectionList.setFocusable(true);
            // The popup wraps the list's size and is kept in a field so onClick and onItemClick
            // can dismiss it after a course is picked.
            coursePopup = new PopupWindow(this);
            coursePopup.setFocusable(true);
            coursePopup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
            coursePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            coursePopup.setContentView(sectionList);
            coursePopup.showAsDropDown(parentView);
        }
    }

    /**
     * Drops the section's entries from the shared content and item caches so its tools load fresh
     * data. A null course or a blank section id leaves the caches unchanged, and exceptions are
     * printed.
     */
    private void clearCourseCaches(CourseEntry theCourse) {
        if (theCourse != null) {
        try {
            final String contentCacheKey = theCourse.getSectionId();
            if (!CommonUtils.isBlank(contentCacheKey)) {
                if (PushNotificationStateStore.contentCache.containsKey(contentCacheKey)) {
                    PushNotificationStateStore.contentCache.remove(contentCacheKey);
                }
                if (PushNotificationStateStore.itemCache.containsKey(contentCacheKey)) {
                    PushNotificationStateStore.itemCache.remove(contentCacheKey);
                }
            }
        } catch (Exception error) {
            ThrowableExtension.printStackTrace(error);
            }
        }
    }
    
    /**
     * Counts every meeting of the term's courses and, separately, the meetings whose start and end
     * dates are both blank. The button is hidden when the term has no meetings or when every
     * meeting has no dates. For example, three meetings with one undated one leave it visible;
     * three undated ones hide it.
     */
    private void updateMapButton(String termKey) {
        List<CourseEntry> list = MenuCache.getEntries(termKey);
        int noLocationCount = 0;
        int totalCount = 0;

        if (list != null) {
            for (CourseEntry entry : list) {
                if (entry.getMeetings() != null && entry.getMeetings().getSectionMeetings() != null) {
                    // The one-element array makes the inner loop run exactly once per course,
                    // adding that course's meeting count.
                    SectionMeetings[] meetings = new SectionMeetings[1];
                    meetings[0] = entry.getMeetings();
                    for (SectionMeetings item : meetings) {
                        totalCount += item.getSectionMeetings().length;
                        for (SectionMeetings.SectionMeeting meeting : entry.getMeetings().getSectionMeetings()) {
                            if (CommonUtils.isBlank(meeting.getDateStart()) && CommonUtils.isBlank(meeting.getDateEnd())) {
                                ++noLocationCount;
                            }
                        }
                    }
                }
            }
        }

        mapButton.setVisibility(noLocationCount == totalCount || totalCount == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Switches to a term and picks a course in it. It sorts the MenuCache keys, finds termKey (or
     * the pending term), and steps by offset from there. An unknown key counts as index 0. It then
     * sets selectedCourse and the header tags, and updates or adds the fragment. Any exception is
     * printed, and loadPending is cleared on every path.
     */
    private void switchTerm(String termKey, int offset) {
        try {
            String termId = termKey;
            // A pending term from an interrupted sync takes precedence over the key the caller
            // asked for.
            if (hasPendingTerm) {
                termId = pendingTermId;
            }
            findViewById(R.id.header_optional_view_id).setVisibility(View.GONE);
            List<String> theseTerms = MenuCache.listKeys();

            if (theseTerms.size() > 0) {
            SortUtils.SectionTermComparator comparator = new SortUtils.SectionTermComparator();
            ListSorter.sortWith(theseTerms, comparator);
            int selectedIndex = 0;
                for (int i=0; i < theseTerms.size(); i++) {
                    if (termId.equals(theseTerms.get(i))) {
                        selectedIndex = i;
                        break;
                    }
                }
                selectedIndex += offset;
                // With offset 0, as selectTerm passes, the index is never negative, so this branch
                // always runs.
                if ( -1 < selectedIndex) {
                    termKey = theseTerms.get(selectedIndex);
                    // A push course id is looked for first. When it is found in this term it
                    // becomes the selection and is consumed. When it is not found, selectedCourse
                    // keeps its previous value and the id stays for a later switch.
                    if (!CommonUtils.isBlank(pushCourseId)) {
                        try {
                            CourseEntry theEntry = findCourse(pushCourseId, termKey);
                            if (theEntry != null) {
                                selectedCourse = theEntry;
                                clearCourseCaches(selectedCourse);
                                pushCourseId = null;
                            }
                        } catch (Exception error) {
                            ThrowableExtension.printStackTrace(error);
                            List<CourseEntry> tmp = MenuCache.getEntries(termKey);
                            if (tmp != null && !tmp.isEmpty()) {
                                selectedCourse = tmp.get(0);
                            }
                        }
                    } else {
                        // Without a push id, the term's first cached course becomes the selection.
                        List<CourseEntry> tmp = MenuCache.getEntries(termKey);
                        if (tmp != null && !tmp.isEmpty()) {
                            selectedCourse = tmp.get(0);
                        }
                    }
                    updateMapButton(termKey);
                    PushNotificationStateStore.selectedCourseEntry = selectedCourse;
                    CoursesDetailScreen.course = PushNotificationStateStore.selectedCourseEntry;
                    Object value = selectedCourse.parseData("SectionTermDescription");
                    String termName = (String) value;
                    // The three tags written here feed showTermMenu, showCoursePopup,
                    // pickMatchingSection, showCampusChooser and onSelectionChanged. The two keyed
                    // tags are overwritten only with non-blank values, so otherwise they keep
                    // their earlier values.
                    titleView.setTag(termKey);
                    String sectionTerm = selectedCourse.getSectionTerm();

                    if(!CommonUtils.isBlank(sectionTerm))
                        titleView.setTag(R.id.header_title_id, sectionTerm);

                    if(!CommonUtils.isBlank(termName))
                        titleView.setTag(R.id.bookstore_label_id, termName);

                    titleView.setText(CourseTitles.getCourseTitle(selectedCourse));
                    spinnerView.setText(termName);
                    spinnerView.setVisibility(View.VISIBLE);
                    // The map icon can appear only when a maps module or a buildings URL exists,
                    // because isCourseOnCampus depends on building data loaded for those cases.
                    if(ModuleConfig.hasModule(MapsModule.moduleName,MapsModule.rootVcName) || CoursesScreen.hasBuildingsUrl()) {
                        SectionMeetings sectionMeetings = selectedCourse.getMeetings();
                        if (sectionMeetings != null) {
                            SectionMeetings.SectionMeeting[] meetings = sectionMeetings.getSectionMeetings();
                            if (meetings != null && meetings.length > 0) {
                                RoomLocation location = meetings[0].getLocation();
                                if (location != null && isCourseOnCampus()) {
                                    findViewById(R.id.header_optional_view_id).setVisibility(View.VISIBLE);
                                }
                            }
                        }
                    }

                    FragmentManager manager = getSupportFragmentManager();

                    TabletCoursesFragment coursesFragment = (TabletCoursesFragment)manager.findFragmentByTag("TabletCoursesFragmentScreen");
                    // The first switch adds the fragment; later switches only hand the new course
                    // to the existing fragment, and only once it is attached.
                    if (coursesFragment == null) {
                        showCoursesFragment();
                    } else {
                        if (coursesFragment.isAdded()) {
                            coursesFragment.setListData(selectedCourse);
                        }
                    }
                    // A pending term exists because a sync asked for the bookstore, so the
                    // bookstore flow is started now that the term's tags are set.
                    if(hasPendingTerm != false){
                        onSelectionChanged(ACTION_BOOKSTORE);
                    }
                    hasPendingTerm = false;
                    pendingTermId = null;
                }
            }
        } catch (Exception error) {
            ThrowableExtension.printStackTrace(error);
        }
        loadPending = false;
    }

    /**
     * Narrows a comma-separated term list to one item: the first item containing the current
     * section term or term description. For example, "A1,B2" with section term "B2" gives "B2".
     * The input comes back unchanged when it has no comma, when either tag is blank, or when no
     * item matches. A null input throws inside the try, and null is returned.
     */
    private String pickMatchingSection(String sectionName) {
        String selectedSection = sectionName;
        try {
            if (sectionName.contains(",")) {
                String termName = (String) titleView.getTag(R.id.header_title_id);
                String termDescription = (String) titleView.getTag(R.id.bookstore_label_id);
                if (!CommonUtils.isBlank(termName) && !CommonUtils.isBlank(termDescription)) {
                    String[] array = sectionName.split(",");
                    for (int i=0; i < array.length; i++) {
                        String item = array[i];
                        if (item.contains(termName) || item.contains(termDescription)) {
                            selectedSection = item;
                            break;
                        }
                    }
                }
            }
        } catch (Exception error) {
            ThrowableExtension.printStackTrace(error);
        }
        return selectedSection;
    }

    /**
     * Clears the push caches for every section of the term, but only when MenuCache has entries
     * for it. The announcement cache is cleared whenever nothing before it throws. A null key
     * returns without changes.
     */
    private void clearTermCaches(String termKey) {
        if (termKey == null) {
            return;
        }
        try {
            List<CourseEntry> list = MenuCache.getEntries(termKey);
            if (list != null) {
                CourseEntry[] array = CoursesScreen.getSectionsForKey(termKey);
                
                for (int i = 0; i < array.length; ++i) {
                    CourseEntry theCourse = array[i];
                    String contentCacheKey = theCourse.getSectionId();
                    if (!CommonUtils.isBlank(contentCacheKey)) {
                        if (PushNotificationStateStore.contentCache.containsKey(contentCacheKey)) {
                            PushNotificationStateStore.contentCache.remove(contentCacheKey);
                        }
                        if (PushNotificationStateStore.itemCache.containsKey(contentCacheKey)) {
                            PushNotificationStateStore.itemCache.remove(contentCacheKey);
                        }
                    }
                }
            }
            PushNotificationStateStore.announcementArrayCache.clear();
        } catch (Exception error) {
            ThrowableExtension.printStackTrace(error);
        }
    }
    
    /**
     * Hides the course container and switches the progress bar, message and empty container
     * together. With show true they display a loading message; with false they are hidden, and the
     * message text is set to the no-courses text for later use. Nothing happens once the activity
     * is finishing.
     */
    private void showLoading(boolean show) {
        if (isFinishing()) {
            return;
        }
        try {
            findViewById(R.id.container).setVisibility(View.GONE); 
            findViewById(R.id.courseProgress).setVisibility(show ? View.VISIBLE : View.GONE);
            TextView emptyView = ((TextView)findViewById(R.id.infoMsg));
            emptyView.setVisibility(show ? View.VISIBLE : View.GONE);
            emptyView.setText(getString(show ? R.string.courses_loading_msg : R.string.msg_no_courses));
            findViewById(R.id.empty_container).setVisibility(show ? View.VISIBLE : View.GONE);
        } catch (Exception error) {
            ThrowableExtension.printStackTrace(error);
        }
    }

    // Parses an MM/dd/yyyy date and returns midnight of that day, or 0 if it cannot be parsed.
    private long parseDateMillis(String date) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy");
            // Non-lenient parsing rejects an out-of-range month or day instead of rolling it into
            // the next period.
            format.setLenient(false);
            long time = format.parse(date).getTime();
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(time);
            // HOUR is the 12-hour field, so it is set together with AM_PM to AM to reach midnight.
            // The format uses the default locale and time zone.
            calendar.set(Calendar.HOUR, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.AM_PM, Calendar.AM);
            return calendar.getTimeInMillis();
        } catch (ParseException error) {
            ThrowableExtension.printStackTrace(error);
            return 0L;
        }
    }

    /**
     * Loads the course terms in the background, showing the loading state first and choosing
     * between the course view and the empty state once the load finishes.
     */
    private class CoursesLoadTask extends CourseListTask {
        private TabletCoursesScreen screen;
        private boolean fromRefresh;

        CoursesLoadTask(TabletCoursesScreen screen, String baseUrl, boolean cInfoRequired, boolean refresh) {
            super(screen, baseUrl, cInfoRequired, refresh);
            this.screen = screen;
            this.fromRefresh = refresh;
        }

        /**
         * Runs on the main thread after the load. A private module with no stored password goes to
         * logout. A non-empty cache selects the current term and shows the container, then either
         * shows the empty state (when no tools are enabled) or starts loading building data for
         * the map icon. An empty cache shows the no-courses message and removes the title's
         * drop-down arrow.
         */
        protected void onCoursesLoaded(Map<String, TreeSet<CourseEntry>> courseTerms) {
            if (screen.isFinishing()) {
                return;
            }
            screen.showLoading(false);
            // The password is read from PropertyStore; when it is blank, the screen signs out
            // instead of showing possibly private courses.
            if (isPrivateModule && CommonUtils.isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"))) {
                screen.runPendingLogout();
                return;
            }

            if (!MenuCache.isCacheEmpty()) {
                // The term is selected even when hasCourses is false, so the title and tags are
                // set before the container is hidden again below.
                screen.selectTerm(NotificationCounter.findCurrentTermCourse());
                screen.findViewById(R.id.container).setVisibility(View.VISIBLE); 
                if(!screen.hasCourses) {
                    screen.findViewById(R.id.header_second_optional_view_id).setVisibility(View.GONE);
                    TextView emptyView = ((TextView) screen.findViewById(R.id.infoMsg));
                    emptyView.setVisibility(View.GONE);
                    emptyView.setText(screen.getString(R.string.msg_no_courses));
                    screen.findViewById(R.id.empty_container).setVisibility(View.VISIBLE); 
                    screen.findViewById(R.id.courseProgress).setVisibility(View.GONE);
                    screen.findViewById(R.id.header_refresh_view_id).setVisibility(View.GONE);
                    screen.findViewById(R.id.container).setVisibility(View.GONE);
                }
                else if( ModuleConfig.hasModule(MapsModule.moduleName,MapsModule.rootVcName) || CoursesScreen.hasBuildingsUrl()) {
                    new SectionsLoadTask(screen,false).execute();
                }

            } else {
                screen.findViewById(R.id.empty_container).setVisibility(View.VISIBLE);
                ((TextView)screen.findViewById(R.id.infoMsg)).setVisibility(View.VISIBLE);
                // Removing the compound drawable drops the drop-down arrow, since there are no
                // terms to pick; the refresh click puts it back.
                screen.titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
                onCoursesLoaded((Map<String,TreeSet<CourseEntry>>)result);
        }

        @Override
        protected void onPreExecute() {
            screen.showLoading(true);
        }

        @Override
        protected void onProgressUpdate(Object... values) {
        }
    }
    
    /**
     * Adapter for the course popup. Groups are the role labels from groupByRole, and children are
     * that role's courses. Each row's grid layout follows the field configuration read from the
     * courses_list raw resource.
     */
    private class CoursesListAdapter extends BaseExpandableListAdapter {
        private Map<String,ArrayList<CourseEntry>> coursesByRole = null;
        private String[] sectionTerms = null;
        private LayoutInflater inflater = null;
        private Context context;
        private Map<Integer, ArrayList<CourseFormatter.ListField>> gridItems;

        public CoursesListAdapter(Context c, Map<String,ArrayList<CourseEntry>> map) {
            context = c;
            coursesByRole = map;
            sectionTerms = coursesByRole.keySet().toArray(new String[0]);
            // Labels are sorted in reverse order, so the label that sorts later alphabetically is
            // listed first.
            Arrays.sort(sectionTerms, Collections.reverseOrder());
            inflater = (LayoutInflater)context.getSystemService(LAYOUT_INFLATER_SERVICE);
            
            if(CoursesListAdapter.this.gridItems == null) {
                // Field rows are keyed by Integer, each holding one or two ListField definitions
                // that getChildView turns into grid cells or the row title.
                CoursesListAdapter.this.gridItems = CourseFormatter.findListFields(TabletCoursesScreen.this, R.raw.courses_list);
            }
        }

        /**
         * No bounds checks: the positions come from the list view, which sizes itself from
         * getGroupCount and getChildrenCount.
         */
        public CourseEntry getCourse(int groupPosition, int childPosition) {
            CourseEntry entry = coursesByRole.get(sectionTerms[groupPosition]).get(childPosition);

            return entry;
        }

        public String getSectionTerm(int groupPosition) {
            return sectionTerms[groupPosition];
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getCourse(groupPosition, childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View result = convertView;
            if (result == null) {
                result = inflater.inflate(R.layout.widget_flex_grid_fragment_courses, null);
            }

            CourseEntry entry = getCourse(groupPosition, childPosition);
            if (entry != null) {
                ImageView rightArrow = (ImageView)result.findViewById(R.id.arrow);
                if (Style.hasThemeColor()) {
                    rightArrow.setColorFilter(Style.getAppThemeColor(result.getContext()));
                }
                // Tapping the whole row is wired to the activity only when course tools are
                // visible; otherwise a null listener clears any listener left on a recycled view.
                TabletCoursesScreen clickListener = null;
                if (!CoursesScreen.hasVisibleTools()) {
                    rightArrow.setVisibility(View.INVISIBLE);
                } else {
                    rightArrow.setVisibility(View.VISIBLE);
                    clickListener = TabletCoursesScreen.this;
                }
                result.setOnClickListener(clickListener);
                // The inner view always routes to onClick, which reads the course from its
                // parent's tag. That inner view must therefore stay a direct child of the row, and
                // setTag(entry) below must not be removed.
                result.findViewById(R.id.list_item_fragment_id).setOnClickListener(TabletCoursesScreen.this);

                TextView numberItemsView = (TextView)result.findViewById(R.id.list_read_image_id);
                if (numberItemsView != null) {
                    // The badge background is tinted with the module badge color and starts
                    // hidden. It is shown further down only for current-term courses with new
                    // items.
                    Drawable ovalShape = getResources().getDrawable(R.drawable.count_shape);
                    int oldValue = Style.getModuleBadgeBackgroundColor(TabletCoursesScreen .this);
                    ovalShape.setColorFilter(oldValue, PorterDuff.Mode.SRC_IN);
                    numberItemsView.setBackgroundDrawable(ovalShape);
                    numberItemsView.setShadowLayer(0.1f, 0f, 0f, Style.getTextModuleIconShadowColor(TabletCoursesScreen.this));
                    numberItemsView.setVisibility(View.GONE);
                }

                String courseName = entry.getCourseName();
                // With no course name, the title is just the section title; otherwise it is "name
                // - section title", with an empty suffix when the section title is blank.
                String title = courseName == null ? entry.getSectionTitle() : (courseName + " - " + firstNonEmpty(entry.getSectionTitle(), ""));
                TextView titleView = (TextView)result.findViewById(R.id.courses_list_item_text1_id);
                GridLayout gridLayout = (GridLayout)result.findViewById(R.id.courses_list_grid_id);

                if(gridLayout != null){
                    // Cells are removed first because rows are recycled and would otherwise keep
                    // the previous course's cells.
                    gridLayout.removeAllViews();

                    if(this.gridItems == null) {
                        titleView.setText(title);
                    }
                    else if(!this.gridItems.isEmpty()) {

                        // One grid row per configured entry, two columns each, so a pair of fields
                        // fills a row side by side.
                        gridLayout.setRowCount(this.gridItems.size());
                        gridLayout.setColumnCount(2);

                        Iterator<Entry<Integer, ArrayList<CourseFormatter.ListField>>> it = this.gridItems.entrySet().iterator();

                        while(it.hasNext()) {
                            Entry<Integer, ArrayList<CourseFormatter.ListField>> e = it.next();
                            final ArrayList<CourseFormatter.ListField> fields = e.getValue();

                            if(fields.size() > 1) {
                                final String leftField = CourseFormatter.formatCourseAttribute(TabletCoursesScreen.this, entry, fields.get(0), true);
                                final String rightField = CourseFormatter.formatCourseAttribute(TabletCoursesScreen.this, entry, fields.get(1), true);

                                // A field at position 1 becomes the row's title instead of a grid
                                // cell.
                                if(fields.get(0).position == 1) {
                                    titleView.setText(leftField);
                                }
                                else {
                                    CourseFormatter.addEnrollmentGridPair(TabletCoursesScreen.this, gridLayout,
                                            R.layout.widget_flex_list_grid_item,
                                            entry,
                                            leftField,
                                            rightField,
                                            fields.get(0),
                                            fields.get(1));
                                }
                            }
                            else if(fields.size() == 1) {
                                String field = CourseFormatter.formatCourseAttribute(TabletCoursesScreen.this, entry, fields.get(0), true);

                                if(fields.get(0).position == 1) {
                                    titleView.setText(field);
                                }
                                else {
                                    CourseFormatter.addEnrollmentGridCell(TabletCoursesScreen.this, gridLayout, R.layout.widget_flex_list_grid_item, entry, field, fields.get(0));
                                }
                            }
                        }
                    }
                }

                result.setTag(entry);
                ImageView waitingImage = (ImageView)result.findViewById(R.id.waiting_image_id);
                waitingImage.setVisibility(View.GONE);
                // EnrollStatus "W", in any case, shows the waiting image.
                Object value = entry.getString("EnrollStatus");
                String enrollStatus = value == null ? null : (String)value;
                if (!CommonUtils.isBlank(enrollStatus) && enrollStatus.equalsIgnoreCase("W")) {
                    waitingImage.setVisibility(View.VISIBLE);
                }
                String activeTerm = NotificationCounter.findCurrentTermCourse();
                String courseTerm = entry.getSectionTerm();
                // New-item counts are shown only for courses in the current term, compared
                // ignoring case.
                if (!CommonUtils.isBlank(activeTerm) && !CommonUtils.isBlank(courseTerm) && activeTerm.equalsIgnoreCase(courseTerm) && numberItemsView != null) {
                    String courseKey = entry.getSectionId();
                    int count = NotificationCounter.countNewItemsForCourse(courseKey, TabletCoursesScreen.this);
                    numberItemsView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                }
            }
            return result;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            return coursesByRole.get(sectionTerms[groupPosition]).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            return getSectionTerm(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return sectionTerms.length;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // A single group inflates widget_vline instead of a text row; its label is set only if
            // that layout is a TextView. With two or more groups, each header shows its role label
            // in gray. convertView is not reused.
            View result = sectionTerms != null && sectionTerms.length < 2 ? inflater.inflate(R.layout.widget_vline, null):inflater.inflate(R.layout.widget_list_item_text_only, null);
            if (result instanceof TextView) {
                TextView textView = (TextView)result;
                textView.setTextColor(Color.parseColor("#939393"));
                textView.setText(getSectionTerm(groupPosition));
            }
            return result;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Children report as not selectable; the click listeners set in getChildView handle
            // taps.
            return false;
        }

        private String firstNonEmpty(String candidate, String fallback) {
            return CommonUtils.isBlank(candidate) ? fallback : candidate;
        }
    }

    /**
     * Loads the campus list when none is known yet. It shows the progress indicator while loading
     * and opens the campus chooser when the load returns a non-null map.
     */
    private static class CampusLoadTask extends BuildingsTask {

        private TabletCoursesScreen screen;
        /**
         * Static, so one error dialog is shared by all instances, and a new one is not stacked
         * while it is still showing.
         */
        private static Dialog unableCampusDialog;

        CampusLoadTask(TabletCoursesScreen screen) {
            super(screen);
            this.screen = screen;
        }

        protected void onCampusesLoaded(Map<String,TreeSet<VCard.VCardEntry>> campuses) {
            // Progress is hidden before the finishing check, so the indicator is cleared even when
            // the screen is closing.
            screen.setProgressVisible(false);
            if (screen.isFinishing()) {
                return;
            }
            if ( campuses != null ){
                screen.showCampusChooser();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            onCampusesLoaded((Map<String, TreeSet<VCard.VCardEntry>>)result);
        }

        @Override
        protected void onPreExecute() {
            screen.setProgressVisible(true);
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // A null progress value signals that campuses could not be loaded. Dismissing the
            // dialog goes to onDismiss, which may close the screen.
            if (values == null && !screen.isFinishing() && (unableCampusDialog == null || !unableCampusDialog.isShowing())) {
                String warningMessage =  screen.getString(R.string.unable_campus_msg);
                unableCampusDialog = DialogFactory.createTwoButtonDialog(screen, warningMessage,
                        screen.getString(R.string.close), null, null);
                unableCampusDialog.setOnDismissListener(screen);
                unableCampusDialog.show();
            }
        }
    }

    /**
     * Loads campus buildings and, once per process while sortedCoursesByTerm is empty, builds for
     * each term a sorted set of the buildings where that term's meetings take place.
     */
    private static class SectionsLoadTask extends BuildingsFetchTask {

        private TabletCoursesScreen screen;

        SectionsLoadTask(TabletCoursesScreen screen, boolean showLoading) {
            super(screen);
            this.screen = screen;
        }

        @Override
        protected Map<String,TreeSet<VCard.VCardEntry>> loadBuildings(Object... params) {
            Map<String,TreeSet<VCard.VCardEntry>> campuses = super.loadBuildings(params);
            if (PushNotificationStateStore.sortedCoursesByTerm.size() == 0 && !MenuCache.isCacheEmpty()) {
                List<String> terms = MenuCache.listKeys();
                Iterator<String> iterator = terms.iterator();
                while (iterator.hasNext()) {
                    String str = iterator.next();
                    PushNotificationStateStore.sortedCoursesByTerm.put(str, new TreeSet<VCard.VCardEntry>(new SortUtils.KeyComparator()));
                }
                iterator = terms.iterator();
                while (iterator.hasNext()) {
                    String term = iterator.next();
                    // Blank term keys, courses without meetings, and meetings without a location
                    // or building id are skipped.
                    if (CommonUtils.isBlank(term)) continue;
                    TreeSet<VCard.VCardEntry> termCourseList = PushNotificationStateStore.sortedCoursesByTerm.get(term);
                    List<CourseEntry> courses = MenuCache.getEntries(term);
                    if (courses == null) continue;
                    Iterator<CourseEntry> courseIterator = courses.iterator();
                    while (courseIterator.hasNext()) {
                        CourseEntry course = courseIterator.next();
                        SectionMeetings meetings = course.getMeetings();
                        if (meetings == null) continue;
                        SectionMeetings.SectionMeeting[] sectionMeetings = meetings.getSectionMeetings();
                        if (sectionMeetings == null) continue;
                        for (int z=0; z < sectionMeetings.length; z++) {
                            RoomLocation location = sectionMeetings[z].getLocation();
                            if (location == null) continue;
                            String locationId = location.getBuildingId();
                            if (CommonUtils.isBlank(locationId)) continue;
                            boolean hasValidLocation = false;
                            // the first building matching by id or name is added to the term's building list
                            for (String campusTerm : campuses.keySet()) {
                                TreeSet<VCard.VCardEntry> campus = campuses.get(campusTerm);
                                if (campus == null) continue;
                                VCard.VCardEntry[] buildings = campus.toArray(new VCard.VCardEntry[0]);
                                for (VCard.VCardEntry building : buildings) {
                                    String buildingName = building.getName();
                                    if (locationId.equals(building.getString("X-D-BLDG-ID"))) {
                                        if (!hasValidLocation) {
                                            hasValidLocation = true;
                                        } else continue;
                                        // The TreeSet keeps one copy of each building per term,
                                        // using KeyComparator for equality.
                                        if (termCourseList.contains(building)) {
                                            hasValidLocation = true;
                                            break;
                                        }
                                        termCourseList.add(building);
                                        hasValidLocation = true;
                                        break;
                                    }
                                    if (CommonUtils.isBlank(buildingName) || !buildingName.equals(locationId)) continue;
                                    if (!hasValidLocation) {
                                        hasValidLocation = true;
                                    } else continue;
                                    if (termCourseList.contains(building)) {
                                        hasValidLocation = true;
                                        break;
                                    }
                                    termCourseList.add(building);
                                    hasValidLocation = true;
                                    break;
                                }
                                // Campuses are tried in the map's key order until one yields a
                                // match.
                                if (!hasValidLocation) continue;
                                break;
                            }
                        }
                    }
                }
            }
            return campuses;
        }

        /**
         * Runs on the main thread once the building sets exist. It re-checks whether the selected
         * course's first meeting is in a known building and shows or hides the map icon to match.
         */
        protected void onSectionsLoaded(Map<String,TreeSet<VCard.VCardEntry>> campuses) {
            if (screen.isFinishing()) {
                return;
            }
            screen.setProgressVisible(false);

            if (screen.selectedCourse != null) {
                screen.findViewById(R.id.header_optional_view_id).setVisibility(View.GONE);
                SectionMeetings sectionMeetings = screen.selectedCourse.getMeetings();
                if (sectionMeetings != null) {
                    SectionMeetings.SectionMeeting[] meetings = sectionMeetings.getSectionMeetings();
                    if (meetings != null && meetings.length > 0) {
                        RoomLocation location = meetings[0].getLocation();
                        if (location != null && screen.isCourseOnCampus()) {
                            screen.findViewById(R.id.header_optional_view_id).setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadBuildings(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onSectionsLoaded((Map<String,TreeSet<VCard.VCardEntry>>)result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            screen.setProgressVisible(true);
        }
    }

    /**
     * Adds the fragment under the tag that every lookup in this class uses. The commit runs
     * asynchronously, so lookups right after it may still return null.
     */
    private void showCoursesFragment() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        trans.add(R.id.container, new TabletCoursesFragment(),"TabletCoursesFragmentScreen");
        trans.commit();
    }

    /**
     * The map screen receives the term key as its "title" extra and reads the selected course from
     * the shared store.
     */
    private void openCampusMap() {
        Intent intent = new Intent(this, TabletCourseMapDialog.class);
        intent.putExtra("title", (String)titleView.getTag());
         PushNotificationStateStore.selectedCourseEntry = selectedCourse;
        startActivity(intent);
    }

    /**
     * Returns a query fragment starting with "&". It carries the CRN when useCrn is on and a CRN
     * exists; otherwise it carries subject, course and section, but only if all three are
     * non-blank. For example, MAT, 101 and 2 give
     * "&division1=&department1=MAT&course1=101&section1=2". It returns an empty string when
     * neither form applies and null on an exception; openBookstore treats both as "no course
     * data".
     */
    private String buildBookstoreQuery() {
        String postData = "";
        try {
            if (selectedCourse != null) {
                String courseNumber = selectedCourse.getString("CourseNumber");
                String sectionNumber = selectedCourse.getString("SectionNumber");
                String subjectCode = selectedCourse.getString("SubjectCode");
                String crn = selectedCourse.getString("CRN");
                if (useCrn && !CommonUtils.isBlank(crn)) {
                    postData = "&courseRefId1=" + crn;
                } else if (!CommonUtils.isBlank(subjectCode) && !CommonUtils.isBlank(courseNumber) && !CommonUtils.isBlank(sectionNumber)) {
                    postData = "&division1=&department1=" + subjectCode + 
                        "&course1=" +  courseNumber + "&section1=" + sectionNumber;
                }
            }
        } catch (Exception error) {
            postData = null;
            ThrowableExtension.printStackTrace(error);
        }
        
        return postData;
    }

    /**
     * True when the first meeting's building id matches, ignoring case, the X-D-BLDG-ID or the
     * name of a building in the current term's set. Buildings with a blank id are skipped even
     * when their name would match. It returns false with no selected course, no building id, or no
     * set for the term, which is the case before SectionsLoadTask has run.
     */
    private boolean isCourseOnCampus() {
        if (selectedCourse != null) {
            String roomId = null;
            
            SectionMeetings sectionMeetings = selectedCourse.getMeetings();
            if (sectionMeetings != null) {
                SectionMeetings.SectionMeeting[] meetings = sectionMeetings.getSectionMeetings();
                if (meetings != null) {
                    RoomLocation location = meetings[0].getLocation();
                    if (location != null) {
                        roomId = location.getBuildingId();
                    }
                }
            }
            if (!CommonUtils.isBlank(roomId)) {
                TreeSet<VCard.VCardEntry> buildingList = PushNotificationStateStore.sortedCoursesByTerm.get(titleView.getTag());
                if (buildingList != null) {
                    Iterator<VCard.VCardEntry> iterator = buildingList.iterator();
                    while (iterator.hasNext()) {
                        VCard.VCardEntry entry = iterator.next();
                        String buildingId = entry.getString("X-D-BLDG-ID");
                        String buildingName = entry.getName();

                        if (CommonUtils.isBlank(buildingId)) {
                            continue;
                        } else if (buildingId.equalsIgnoreCase(roomId)) {
                            return true;
                        }
                        if (!CommonUtils.isBlank(buildingName) && buildingName.equalsIgnoreCase(roomId)) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Restores the campus persisted under "com.dub.app.map_campus_selected" into the shared store.
     */
    private void loadSelectedCampus() {
        if (PropertyStore.getInstance().getStoredValue("com.dub.app.map_campus_selected") != null) {
            PushNotificationStateStore.selectedCampus = new VCard.VCardEntry(PropertyStore.getInstance().getStoredValue("com.dub.app.map_campus_selected"));
        }
    }
    private void showCampusChooser() {
        // Nothing is shown when the campuses list is empty.
        if (! PushNotificationStateStore.campuses.isEmpty()) {
            // The dialog lists each campus's formatted name, in the order of the shared list, so a
            // tapped index maps straight back to that list.
            String[] campuses=new String[ PushNotificationStateStore.campuses.size()];
            for ( int i=0; i < PushNotificationStateStore.campuses.size(); i++) {
                campuses[i] =  PushNotificationStateStore.campuses.get(i).getFormattedName();
            }

        Dialog chooser = DialogFactory.createListDialog(this, campuses, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Tapping a list item arrives with a non-negative index and only records it
                // (default branch). The positive button then persists the recorded campus and
                // looks up the bookstore member id for it.
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        PushNotificationStateStore.selectedCampus = PushNotificationStateStore.campuses.get(selectedCampusIndex);
                        PropertyStore.getInstance().setTable("com.dub.app.map_campus_selected", PushNotificationStateStore.selectedCampus.getData());
                        String groupName = (String)titleView.getTag(R.id.header_title_id);
                        String sectionNumber= (String)titleView.getTag(R.id.bookstore_label_id);
                        if (PushNotificationStateStore.selectedCampus != null && !CommonUtils.isBlank(groupName) && !CommonUtils.isBlank(sectionNumber)){
                            String accountName = PushNotificationStateStore.selectedCampus.getName();

                            for (CoursesScreen.CampusTerm  item : PushNotificationStateStore.sortedScreenItems) {
                                // An item with no term id and zero start and end dates is a
                                // campus-wide default. It is used only when activeTermId is
                                // already set, and it supplies the member id and directory but not
                                // a term id.
                                if (CommonUtils.isBlank(item.termId) && item.startMillis == 0 && item.endMillis == 0 && !CommonUtils.isBlank(activeTermId)) {
                                    if (CommonUtils.isBlank(item.campusName) || CommonUtils.isBlank(accountName) || CommonUtils.isBlank(item.bookstoreMemberId)) {
                                        continue;
                                    }
                                    if (item.campusName.equalsIgnoreCase(accountName)) {
                                        bookstoreMemberId = item.bookstoreMemberId;
                                        if (!CommonUtils.isBlank(item.bookstoreId)) {
                                            termDirectory = item.bookstoreId;
                                        }
                                        break;
                                    }
                                } else {
                                    // A term-specific item must contain the section term or the
                                    // term description as a substring, and its campus name must
                                    // equal the selected campus's name, ignoring case. The first
                                    // such item also supplies activeTermId.
                                    if (CommonUtils.isBlank(item.termId) || (!item.termId.contains(groupName) && !item.termId.contains(sectionNumber))) {
                                        continue;
                                    }
                                    if (CommonUtils.isBlank(item.campusName) || CommonUtils.isBlank(accountName)
                                            || CommonUtils.isBlank(item.bookstoreMemberId)) {
                                        continue;
                                    }
                                    if (item.campusName.equalsIgnoreCase(accountName)) {
                                        bookstoreMemberId = item.bookstoreMemberId;
                                        activeTermId = item.termId;
                                        if (!CommonUtils.isBlank(item.bookstoreId)) {
                                            termDirectory = item.bookstoreId;
                                        }
                                        break;
                                    }
                                }
                            }
                            // The bookstore opens only when both a member id and a term id have
                            // been found.
                            if (!CommonUtils.isBlank(bookstoreMemberId) && !CommonUtils.isBlank(activeTermId)) {
                                openBookstore();
                            }
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                        default:
                            selectedCampusIndex = which;
                            return;

                }
            }
        }, getString(R.string.choose_campus_title));
        // Reset before showing, so pressing the positive button without tapping a campus picks the
        // first one.
        selectedCampusIndex = 0;
        chooser.show();
        }
    }

    /**
     * Builds the POST body and opens the bookstore in a web view. The body is "merfnbr=<member
     * id>&termDir=<dir>", then the course query, then the optional tracking pair. For example,
     * member M, no termDirectory, activeTermId "A1,B2", section term "B2", useCrn on and CRN 555
     * give "merfnbr=M&termDir=B2&courseRefId1=555".
     */
    private void openBookstore() {
        try {
            PushNotificationStateStore.currentFeedEntry = null;
            String postData = buildBookstoreQuery();
            // A blank query means the course lacks the bookstore fields, so an informational
            // dialog is shown instead.
            if (!CommonUtils.isBlank(postData)) {
                String targetUrl = bookstoreUrl;
                String activeId = pickMatchingSection(activeTermId);
                String termDir = !CommonUtils.isBlank(termDirectory) ? termDirectory : activeId;

                postData = "merfnbr=" + bookstoreMemberId + "&termDir=" + termDir + postData;

                String tracking = getString(R.string.BOOKSTORE_TRACKING);
                // The tracking key from resources is appended only when it is non-blank and not
                // the literal text "null"; the member id is used as its value.
                if (!CommonUtils.isBlank(tracking) && !tracking.equals("null")) {
                    postData +=  "&" + tracking + bookstoreMemberId;
                }

                Intent bookIntent = new Intent(this, TabletSmallWebViewScreen.class);

                bookIntent.putExtra("com.dub.app.banner_title", getString(R.string.buybooks));
                bookIntent.putExtra("com.dub.app.share_title", getString(R.string.buybooks));
                bookIntent.putExtra("com.dub.app.web_url", targetUrl);
                bookIntent.putExtra("com.dub.app.class.displayDetails", 0);
                if (!CommonUtils.isBlank(postData)) {
                    bookIntent.putExtra("com.dub.app.web_post_data", postData);
                }
                // SINGLE_TOP with CLEAR_TOP reuses an existing web view screen on top of the stack
                // instead of stacking another.
                bookIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(bookIntent);
                Analytics.getInstance().trackEvent("CoursesBookStore");
            } else {
                DialogFactory.createTwoButtonDialog(
                        this,
                        getString(R.string.courses_bookstore_empty_option),
                        getString(R.string.ok),
                        null,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    dialog.dismiss();
                                    return;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    return;
                                }


                            }
                        }).show();
            }
        } catch (Exception error) {
            ThrowableExtension.printStackTrace(error);
        }
    }

    /**
     * Asks before adding the current term's courses to the calendar. On yes, every cached course
     * of that term is passed to AddToCalendarTask on the shared thread pool. Yes and cancel
     * dismiss the dialog; other button values return without dismissing.
     */
    private void confirmAddToCalendar() {
        DialogFactory.createTwoButtonDialog(
                this,
                getString(R.string.courses_calendar_warning_msg),
                getString(R.string.yes),
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            List<CourseEntry> entries = MenuCache.getEntries((String)titleView.getTag());
                            if (entries != null) {
                                CourseEntry[] array = (CourseEntry[])entries.toArray(new CourseEntry[0]);
                                new AddToCalendarTask().executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, array);
                            }
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            break;
                        default:
                            return;
                        }
                        dialog.dismiss();
                    }
                }).show();
    }
    
    /**
     * Writes a weekly recurring calendar event for each meeting of the given courses and then
     * reports the outcome in a dialog.
     */
    public class AddToCalendarTask extends GenericTask {
        /**
         * Shadows the activity's progressDialog field; onPreExecute creates it and showResult
         * dismisses it.
         */
        private Dialog progressDialog = null;
        /**
         * Counts courses started, not events inserted; showResult uses it to choose between the
         * plural and the singular success message.
         */
        private int addedCount = 0;
        /**
         * A null string gives 0; otherwise DateParser turns the "date time" string into
         * milliseconds.
         */
        private long parseDateTime(String date) {
            long result = 0;
            if (date != null) {
                result = DateParser.parseMillis(date);
            }
            return result;
        }
        
        /**
         * Today in yyyy-MM-dd with English digits, used when a meeting has no start or end date.
         */
        private String todayDate() {
            Calendar currentCalendar = Calendar.getInstance();
            SimpleDateFormat format6 = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            return format6.format(currentCalendar.getTime());
        }
        
        private String formatDateTime(long date) {
            String result = "";
            try{
                // Gives a compact form with literal "00" seconds; the caller appends "Z" for the
                // UNTIL clause of the recurrence rule.
                SimpleDateFormat format5 = new SimpleDateFormat("yyyyMMdd'T'HHmm'00'", Locale.ENGLISH);
                format5.setLenient(false);
                result = format5.format(new Date(date));
            } catch (Exception error) {
                ThrowableExtension.printStackTrace(error);
            }
            return result;
        }

        private String firstNonEmpty(String candidate, String fallback) {
            return CommonUtils.isBlank(candidate) ? fallback : candidate;
        }
        
        /**
         * Runs in the background. It returns false on any exception, or as soon as a meeting ends
         * before it starts; in that case courses already written stay in the calendar and the
         * remaining ones are skipped.
         */
        protected Boolean addCourses(CourseEntry... theCourse) {
            try {
                for (CourseEntry entry : theCourse) {
                    CalendarEventWriter writer = new CalendarEventWriter();
                    writer.setReservedCount(1);
                    ++addedCount;
                    
                    String courseName = entry.getCourseName();
                    
                    String title = CommonUtils.isBlank(courseName) ? entry.getSectionTitle() : 
                        (courseName + " - " + firstNonEmpty(entry.getSectionTitle(), ""));
                    writer.setTitle(title);
                    writer.setDescription(entry.getDescription());
                    SectionMeetings sectionMeetings = entry.getMeetings();
                    if (sectionMeetings != null) {
                        SectionMeetings.SectionMeeting[] meetings = sectionMeetings.getSectionMeetings();
                        if (meetings.length > 0) {
                            for (SectionMeetings.SectionMeeting meeting : meetings) {
                                // Location lines are gathered only from non-blank parts. Each
                                // meeting with a location overwrites the description and location
                                // set by the previous meeting.
                                String locationDetails = "";
                                RoomLocation location = meeting.getLocation();
                                if (location != null) {
                                    String buildingName = location.getBuildingName();
                                    String locationName = location.getLocationName();
                                    String roomId = location.getRoomId();
                                    String locationId = location.getBuildingId();

                                    if (!CommonUtils.isBlank(locationName)) {
                                        locationDetails = locationName + "\n";
                                    }
                                    if (!CommonUtils.isBlank(buildingName)) {
                                        locationDetails += "Building:" + buildingName + "\n" ;
                                    }
                                    if (!CommonUtils.isBlank(locationId)) {
                                        locationDetails += locationId + "\n" ;
                                    }
                                    if (!CommonUtils.isBlank(roomId)) {
                                        locationDetails += "Room:" + roomId + "\n" ;
                                    }
                                }

                                if (!CommonUtils.isBlank( locationDetails )) {
                                    writer.setDescription(entry.getDescription() + "\nLocation=" + locationDetails);
                                    writer.setLocation(locationDetails);
                                }

                                // A missing start time becomes "0:00 AM" and a blank start date
                                // becomes today.
                                String startTime = (meeting.getTimeStart() == null) ? "0:00 AM" : meeting.getTimeStart();
                                String dateStart = CommonUtils.isBlank(meeting.getDateStart()) == true ? todayDate() : meeting.getDateStart();
                                String startDateTime = dateStart + " " + startTime;

                                System.out.println(
                                        "CoursesDetailScreen.AddToCalendarTask.doInBackground()" +
                                                startDateTime );
                                writer.setStartTime(parseDateTime(startDateTime));
                                long duration = 0;
                                String endTime = (meeting.getTimeEnd() == null) ? "0:00 AM" : meeting.getTimeStart();
                                String dateEnd = CommonUtils.isBlank(meeting.getDateEnd()) == true ? todayDate() : meeting.getDateEnd();
                                String endDateTime = dateEnd + " " + endTime;
                                System.out.println(
                                        "CoursesDetailScreen.AddToCalendarTask.doInBackground()" +
                                                endDateTime );
                                long endDate = parseDateTime(endDateTime);

                                if(endDate < parseDateTime(startDateTime)){
                                    return false;
                                }

                                // With neither time given, the event gets an explicit end time.
                                // Otherwise it gets a length in seconds, measured from the start
                                // to the end time on the start date. For example, 9:00 AM to 10:15
                                // AM gives 4,500,000 ms, so "P4500S". A zero or negative
                                // difference becomes "P0S".
                                if (meeting.getTimeStart() == null && meeting.getTimeEnd() == null ) {
                                    writer.setEndTime(endDate);
                                } else {
                                    duration = (parseDateTime(meeting.getDateStart() + " " + meeting.getTimeEnd())) - (parseDateTime(startDateTime));

                                    if (duration < 1) {
                                        duration = 0;
                                    } else {
                                        duration /= 1000;
                                    }
                                    writer.setDuration( "P"+ duration +  "S" );
                                }

                                String singleLetterDays = getString(R.string.USE_SINGLELETTER_DAYS);
                                boolean useSingleLetterDays = false;

                                // With "SL_ENABLE" set, single letters also count as days: M, T,
                                // W, R (Thursday), F and S. Sunday has no single-letter form.
                                if (!CommonUtils.isBlank(singleLetterDays) && singleLetterDays.equalsIgnoreCase("SL_ENABLE")) {
                                    useSingleLetterDays = true;
                                }

                                StringBuilder dayString = new StringBuilder("");
                                String days = meeting.getString("Days");
                                // Each day adds its two-letter code and a comma. For example,
                                // "MWF" with single letters on, and none of the resource day
                                // strings present, yields "MO,WE,FR,".
                                if (!CommonUtils.isBlank(days)) {
                                    if (days.indexOf(getString(R.string.peoplesoft_mon_string)) >  -1 || days.indexOf("MO") > -1
                                            || ((useSingleLetterDays) && (days.indexOf("M") > -1) ) ) {
                                        dayString.append("MO,");
                                    }
                                    if (days.indexOf(getString(R.string.peoplesoft_tue_string)) > -1 || days.indexOf("TU") > -1
                                            || ((useSingleLetterDays) && (days.indexOf("T") > -1)) ){
                                        dayString.append("TU,");
                                    }
                                    if (days.indexOf(getString(R.string.peoplesoft_wed_string)) > -1 || days.indexOf("WE") > -1
                                            || ((useSingleLetterDays) && days.indexOf("W") > -1) ) {
                                        dayString.append("WE,");
                                    }
                                    if (days.indexOf(getString(R.string.peoplesoft_thu_string)) > -1 || days.indexOf("TH") > -1
                                            || ((useSingleLetterDays) && (days.indexOf("R") > -1)) ){
                                        dayString.append("TH,");
                                    }
                                    if (days.indexOf(getString(R.string.peoplesoft_fri_string)) > -1 || days.indexOf("FR") > -1
                                            || ((useSingleLetterDays) && (days.indexOf("F") > -1)) ){
                                        dayString.append("FR,");
                                    }
                                    if (days.indexOf(getString(R.string.peoplesoft_sat_string)) > -1 || days.indexOf("SA") > -1
                                            || ((useSingleLetterDays) && (days.indexOf("S") > -1)) ){
                                        dayString.append("SA,");
                                    }
                                    if (days.indexOf(getString(R.string.peoplesoft_sun_string)) > -1 || days.indexOf("SU") > -1) {
                                        dayString.append("SU,");
                                    }
                                }                        
                                // No event is written when the end date is 0, that is, missing or
                                // unparsable. UNTIL adds one day (86,400,000 ms) so the last
                                // meeting day is still included.
                                if (endDate > 0) {
                                    String frequency = "FREQ=WEEKLY;" + "UNTIL=" + formatDateTime(endDate + 24 * 60 * 60 * 1000) + "Z";
                                    if (!CommonUtils.isBlank(dayString.toString())){
                                        // The trailing comma is removed before BYDAY is appended.
                                        dayString.deleteCharAt(dayString.length() - 1);
                                        frequency = frequency + ";BYDAY=" + dayString;
                                    }
                                    writer.setRecurrenceRule(frequency);
                                    writer.insert(TabletCoursesScreen.this);
                                }
                            }
                        }
                    }
                }
            } catch (Exception error) {
                return false;
            }
            return true;
        }
        
        /**
         * Chooses among three messages: success for several courses, success for one, or failure.
         * It shows the message in a dialog with an OK button.
         */
        protected void showResult(Boolean success) {
            progressDialog.dismiss();
            String message = getString(success.booleanValue() ? 
                    (addedCount > 1 ?
                            R.string.msg_success_add_to_calendar :
                                R.string.msg_single_success_add_to_calendar) :
                                R.string.msg_error_add_to_calendar);
            
            DialogFactory.createTwoButtonDialog(TabletCoursesScreen.this, 
                    message, getString(R.string.ok), null, 
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    dialog.dismiss();
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    return;
                                }
                            }
                        }).show();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return addCourses((CourseEntry[])params);
        }

        @Override
        protected void onPostExecute(Object result) {
            showResult((Boolean)result);
        }

        @Override
        protected void onPreExecute() {
            progressDialog = DialogFactory.createProgressDialog(TabletCoursesScreen.this, 
                    getString(R.string.please_wait), 
                    getString(R.string.msg_add_to_calendar));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }
    
    /**
     * Stores the contact in the shared store, then forwards it to the fragment as a selection at
     * position 0.
     */
    @Override
    public void onContactChanged(DirectoryEntry entry, int listPosition) {
        try {
            PushNotificationStateStore.contactToShow = entry;
            forwardSelection(entry, 0);
        } catch (Exception error) {
            ThrowableExtension.printStackTrace(error);
        }
    }

    /**
     * Passes the action on to the fragment, only when the fragment exists and is attached.
     */
    @Override
    public void onItemAction(Object entry, int listPosition) {
        try {
            FragmentManager manager = getSupportFragmentManager();

            TabletCoursesFragment coursesFragment = (TabletCoursesFragment)manager.findFragmentByTag("TabletCoursesFragmentScreen");
            if (coursesFragment != null && coursesFragment.isAdded()) {
                coursesFragment.handleSelection(entry, listPosition);
            }
        } catch (Exception error) {
            ThrowableExtension.printStackTrace(error);
        }
    }

    @Override
    public void openContactDetail(String termId, int position) {
    }

    /**
     * Uses the loader created in onCreate, with its thumbnail cache and avatar placeholder.
     */
    @Override
    public void loadImage(String imageUrl, ImageView view) {
        imageLoader.loadImage(imageUrl, view);
    }

    @Override
    public void onContactToggled(DirectoryEntry entry, int position) {
    }
    /**
     * A non-null entry is handed to the fragment as a selection; a null entry instead selects the
     * fragment's tab at listPosition.
     */
    public void forwardSelection(Object entry, int listPosition) {
        try {
            FragmentManager manager = getSupportFragmentManager();

            TabletCoursesFragment coursesFragment = (TabletCoursesFragment)manager.findFragmentByTag("TabletCoursesFragmentScreen");
            if (coursesFragment != null && coursesFragment.isAdded()) {
                if (entry != null) {
                    coursesFragment.handleSelection(entry, listPosition);
                } else {
                    coursesFragment.selectTab(listPosition);
                }
            }
        } catch (Exception error) {
            ThrowableExtension.printStackTrace(error);
        }
    }

    /**
     * The loading flag is passed to the fragment as its split-layout state.
     */
    @Override
    public void setLoading(boolean show) {
        try {
            FragmentManager manager = getSupportFragmentManager();

            TabletCoursesFragment coursesFragment = (TabletCoursesFragment)manager.findFragmentByTag("TabletCoursesFragmentScreen");
            if (coursesFragment != null && coursesFragment.isAdded()) {
                coursesFragment.setSplitLayout(show);
            }
        } catch (Exception error) {
            ThrowableExtension.printStackTrace(error);
        }
    }

    /**
     * Calls the superclass logout directly, because this class's runPendingLogout override calls
     * resetSession and would loop. It then clears the stored password and resets the sidebar group
     * using the intent's "track" extra.
     */
    public void resetSession() {
        try {
            super.runPendingLogout();
            PushNotificationStateStore.savePushPreference(this, "com.dub.app.auth_password", null);

            if (PushNotificationStateStore.sideBarActivity != null) {
                PushNotificationStateStore.sideBarActivity.resetActivityGroup(getIntent().getStringExtra("track"));
            }
        } catch (Exception error) {
            ThrowableExtension.printStackTrace(error);
        }
    }
    
    /**
     * The status value is passed to the fragment as the list item to select.
     */
    @Override
    public void onStatusChanged(int status) {
        try {
            FragmentManager manager = getSupportFragmentManager();

            TabletCoursesFragment coursesFragment = (TabletCoursesFragment)manager.findFragmentByTag("TabletCoursesFragmentScreen");
            if (coursesFragment != null && coursesFragment.isAdded()) {
                coursesFragment.selectListItem(status);
            }
        } catch (Exception error) {
            ThrowableExtension.printStackTrace(error);
        }
    }

    /**
     * Unlike the other callbacks, this one refreshes the fragment as soon as it exists, without
     * requiring it to be attached.
     */
    @Override
    public void onRefreshRequested() {
        try {
            FragmentManager manager = getSupportFragmentManager();

            TabletCoursesFragment coursesFragment = (TabletCoursesFragment)manager.findFragmentByTag("TabletCoursesFragmentScreen");
            if (coursesFragment != null) {
                coursesFragment.refreshList();
            }
        } catch (Exception error) {
            ThrowableExtension.printStackTrace(error);
        }
    }
    
    /**
     * Dispatches the three action ids. The bookstore action resolves a member id and term id,
     * through the campus path when maps and a buildings URL are configured and through the term
     * table otherwise. It opens the bookstore only when both are found.
     */
    @Override
    public void onSelectionChanged(int actionId) {
        if (ACTION_BOOKSTORE == actionId) {
            String groupName = (String)titleView.getTag(R.id.header_title_id);
            String sectionNumber = (String)titleView.getTag(R.id.bookstore_label_id);
            String buildingsUrl = (ModuleConfig.mapSettings.getResource() != null )?
                ModuleConfig.mapSettings.getResource().getString("buildingsUrl"):null;
           // A buildings URL shorter than two characters is treated as absent, which leads to the
           // simpler term-table path below.
           if(ModuleConfig.hasModule(MapsModule.moduleName,MapsModule.rootVcName) && !CommonUtils.isBlank(buildingsUrl) &&
                    buildingsUrl.length() >= 2){
               if (PushNotificationStateStore.selectedCampus == null)
                   loadSelectedCampus();
               // With several campuses and none chosen, the chooser opens and continues the flow
               // on its positive button. A single campus is chosen automatically. With none known,
               // CampusLoadTask loads them and then shows the chooser.
               if ( !PushNotificationStateStore.campuses.isEmpty()) {
                   if (PushNotificationStateStore.selectedCampus == null && PushNotificationStateStore.campuses.size() > 1) {
                       showCampusChooser();
                   } else  if (PushNotificationStateStore.campuses.size() == 1) {
                       PushNotificationStateStore.selectedCampus = PushNotificationStateStore.campuses.get(0);
                   }
               } else {
                   new CampusLoadTask(this).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void)null);
               }
               // The matching below follows the same rules as the chooser's positive button.
               // Without a selected campus, the method returns and leaves the rest to the chooser
               // or the load task.
               if (PushNotificationStateStore.selectedCampus != null){

                   String accountName = PushNotificationStateStore.selectedCampus.getName();

                   for (CoursesScreen.CampusTerm  item : PushNotificationStateStore.sortedScreenItems) {
                       if (CommonUtils.isBlank(item.termId) && item.startMillis == 0 && item.endMillis == 0 && !CommonUtils.isBlank(activeTermId)) {
                           if (CommonUtils.isBlank(item.campusName) || CommonUtils.isBlank(accountName) || CommonUtils.isBlank(item.bookstoreMemberId)) {
                               continue;
                           }
                           if (item.campusName.equalsIgnoreCase(accountName)) {
                               bookstoreMemberId = item.bookstoreMemberId;
                               if (!CommonUtils.isBlank(item.bookstoreId)) {
                                   termDirectory = item.bookstoreId;
                               }
                               break;
                           }
                       } else {
                           if (CommonUtils.isBlank(item.termId) || (!item.termId.contains(groupName) && !item.termId.contains(sectionNumber))) {
                               continue;
                           }
                           if (CommonUtils.isBlank(item.campusName) || CommonUtils.isBlank(accountName) || CommonUtils.isBlank(item.bookstoreMemberId)) {
                               continue;
                           }
                           if (item.campusName.equalsIgnoreCase(accountName)) {
                               bookstoreMemberId = item.bookstoreMemberId;
                               activeTermId = item.termId;
                               if (!CommonUtils.isBlank(item.bookstoreId)) {
                                   termDirectory = item.bookstoreId;
                               }
                               break;
                           }
                       }
                   }
                   // The member id and term id may still hold the defaults read in onCreate when
                   // no item matched.
                   if (CommonUtils.isBlank(bookstoreMemberId) || CommonUtils.isBlank(activeTermId)) {
                       return;
                   }
               } else
                   return;
            }  else {

                // Without maps, items are matched by exact term id, ignoring case, against the
                // section term or the term description. When none matches, the first item of the
                // sorted set is used.
                if (!PushNotificationStateStore.sortedScreenItems.isEmpty()) {
                    List<CoursesScreen.CampusTerm> sortedItems = new ArrayList<CoursesScreen.CampusTerm>();
                    for (CoursesScreen.CampusTerm  item : PushNotificationStateStore.sortedScreenItems) {
                        if (CommonUtils.isBlank(item.termId)) {
                            continue;
                        }
                        if (item.termId.equalsIgnoreCase(groupName) || item.termId.equalsIgnoreCase(sectionNumber)) {
                            sortedItems.add(item);
                        }

                    }
                    CoursesScreen.CampusTerm terms = PushNotificationStateStore.sortedScreenItems.first();
                    if (!sortedItems.isEmpty()) {
                        terms = sortedItems.get(0);
                    }
                    // The member id, term id and directory are copied only when the chosen item
                    // has a member id, and the last two only when they are non-blank.
                    if (!CommonUtils.isBlank(terms.bookstoreMemberId)) {
                        bookstoreMemberId = terms.bookstoreMemberId;
                        if (!CommonUtils.isBlank(terms.termId)) {
                            activeTermId = terms.termId;
                        }
                        if (!CommonUtils.isBlank(terms.bookstoreId)) {
                            termDirectory = terms.bookstoreId;
                        }
                    }
                }
                if (CommonUtils.isBlank(bookstoreMemberId) || CommonUtils.isBlank(activeTermId)) {
                    return;
                }
            }
            openBookstore();
        } else if (ACTION_SHOW_DETAIL == actionId) {
            try {
                FragmentManager manager = getSupportFragmentManager();

                TabletCoursesFragment coursesFragment = (TabletCoursesFragment)manager.findFragmentByTag("TabletCoursesFragmentScreen");
                if (coursesFragment != null && coursesFragment.isAdded() && selectedCourse != null) {
                    coursesFragment.openDiscussions(selectedCourse, true);
                }
            } catch (Exception error) {
                ThrowableExtension.printStackTrace(error);
            }
        } else if (ACTION_REFRESH == actionId) {
            try {
                FragmentManager manager = getSupportFragmentManager();

                TabletCoursesFragment coursesFragment = (TabletCoursesFragment)manager.findFragmentByTag("TabletCoursesFragmentScreen");
                if (coursesFragment != null && coursesFragment.isAdded()) {
                    coursesFragment.showRosterList();
                }
            } catch (Exception error) {
                ThrowableExtension.printStackTrace(error);
            }
        }
    }

    @Override
    public void runPendingLogout() {
        resetSession();
    }

    /**
     * When the fragment reports a list selection, the activity stays open. Otherwise the sidebar's
     * screen stack is cleared and the activity finishes. If the lookup throws, the default back
     * handling runs and the activity still finishes.
     */
    @Override
    public void onBackPressed() {
        boolean notifyActivity = false;

        try {
            FragmentManager manager = getSupportFragmentManager();

            TabletCoursesFragment coursesFragment = (TabletCoursesFragment)manager.findFragmentByTag("TabletCoursesFragmentScreen");
            if (coursesFragment != null) {
                notifyActivity = coursesFragment.hasListSelection();
            }
        } catch (Exception error) {
            ThrowableExtension.printStackTrace(error);
            super.onBackPressed();
        }
        if ( !notifyActivity) {
            SideBarActivity.openScreenStack.clear();
            finish();
        }
    }

    /**
     * Routes header and row clicks by view id.
     */
    @Override
    public void onClick(View item) {
        switch (item.getId()) {
        case R.id.popup_list_item_id:
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            hideKeyboard();
            // The tapped term item's tag holds the term description. The key is found by scanning
            // MenuCache for the first term whose first entry has that description, ignoring case.
            String termName = (String)item.getTag();
            String newTermKey = null;
            List<String> keys = MenuCache.listKeys();
            for (String key : keys) {
                List<CourseEntry> entries = MenuCache.getEntries(key);
                if (entries == null || entries.isEmpty()) {
                    continue;
                }
                Object value = entries.get(0).parseData("SectionTermDescription");
                String name = (String) value;
                if (!CommonUtils.isBlank(name) && termName.equalsIgnoreCase(name)) {
                    newTermKey = key;
                    break;
                }
            }
            if (!CommonUtils.isBlank(newTermKey)) {
                selectTerm(newTermKey);
            }
            break;
        case R.id.header_optional_view_id:
            openCampusMap();
            break;
        case R.id.header_button_left_id:
        case R.id.action_header_navigation_id:
            finish();
            break;
        case R.id.header_title_id:
            showCoursePopup((String)titleView.getTag(), item);
            break;
        case R.id.header_spinner_view_id:
            showTermMenu(item);
            break;
        case R.id.list_item_fragment_id:
            coursePopup.dismiss();
            // The course comes from the row's tag, which getChildView set on the parent of this
            // inner view.
            selectCourse((CourseEntry)((View)item.getParent()).getTag());
            Analytics.getInstance().trackEvent("Courses Detail");
            break;
        case R.id.header_refresh_view_id:
            // Ignored while progress is showing. An empty cache first gets its drop-down arrow
            // back; the term's caches are then cleared, the header is reset, and a refresh load is
            // started.
            if (!isProgressShowing()) {
                if (MenuCache.isCacheEmpty()) {
                    LightingColorFilter colorFilter = new LightingColorFilter(Style.getTextBannerColor(TabletCoursesScreen.this), 0);
                    Resources res = this.getResources();
                    Drawable d = res.getDrawable(R.drawable.img_nav_ico_dropdown);
                    d.setColorFilter(colorFilter);
                    titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
                }
                clearTermCaches((String)titleView.getTag());
                titleView.setText(getString(R.string.courses));
                spinnerView.setVisibility(View.GONE);
                loadPending = true;
                new CoursesLoadTask(this, baseUrl, isPrivateModule, true).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void)null);
            }
            break;
        case R.id.header_second_optional_view_id:
            // Without calendar permission, a request is made with code 205. The result arrives in
            // onRequestPermissionsResult, directly or through onPermissionResultEvent, and resumes
            // the confirmation there.
            if (Util.hasCalendarPermission(this)) {
                confirmAddToCalendar();
            } else {
                IntentHelper.requestPermission(this, Manifest.permission.WRITE_CALENDAR, 205);
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Prepares the header and image loader and reads the calendar module's settings. It builds the
     * bookstore term table, applies any pending sync term, and decides whether course tools exist.
     * Finally it starts the first, non-refresh course load.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager != null) {
            // Cancels any notification posted under the id R.id.notifications.
            notificationManager.cancel(R.id.notifications);
        }
        setContentView(R.layout.screen_courses);
        
        titleView = (TextView) findViewById(R.id.header_title_id);

        titleView.setOnClickListener(this);
        // The title's drop-down arrow is tinted with the banner text color; the spinner reuses the
        // same tinted drawable.
        LightingColorFilter colorFilter = new LightingColorFilter(Style.getTextBannerColor(TabletCoursesScreen.this), 0);
        Resources res = this.getResources();
        Drawable d = res.getDrawable(R.drawable.img_nav_ico_dropdown);
        d.setColorFilter(colorFilter);
        titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);

        spinnerView = (TextView) findViewById(R.id.header_spinner_view_id);
        spinnerView.setVisibility(View.GONE);
        spinnerView.setOnClickListener(this);
        spinnerView.setTextColor(Style.getTextBannerColor(this));
        LightingColorFilter overflowColor = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);
        res.getDrawable(R.drawable.img_nav_ico_dropdown).setColorFilter(overflowColor);
        spinnerView.setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
        ImageCache.ImageCacheConfig config = new ImageCache.ImageCacheConfig(TabletCoursesScreen.this, "thumbs");
        // The thumbnail cache may use a quarter of the app's memory; thumbnails are decoded at 100
        // by 80.
        config.setMemoryFraction(TabletCoursesScreen.this, 0.25f);
        imageLoader = new ImageLoader(TabletCoursesScreen.this, 100, 80);
        imageLoader.setLoadingImage(R.drawable.avatar);
        imageLoader.setFadeIn(false);
        imageLoader.addImageCache(TabletCoursesScreen.this, config);

        hasPendingTerm = false;
        pendingTermId = null;

        // The module record is loaded on demand. Its "private" flag is read here but then
        // overwritten by the intent extra a few lines below.
        if(PushNotificationStateStore.coursesModuleRecord == null)
            CoursesScreen.loadAppConfig();

        if(PushNotificationStateStore.coursesModuleRecord != null){
            String privacy = PushNotificationStateStore.coursesModuleRecord.getString("private");

            if(!CommonUtils.isBlank(privacy)){
                isPrivateModule = "true".equals(privacy);
            }
        }

        Intent intent = getIntent();
        refreshRequested = intent.getBooleanExtra("com.dub.app.refresh", false);
        pushCourseId = intent.getStringExtra("com.dub.app.vanilla.push_service_course_id");
        pushActionId = intent.getStringExtra("com.dub.app.vanilla.push_service_action_id");
        bannerTitle = intent.getStringExtra("com.dub.app.banner_title");
        isPrivateModule = intent.getBooleanExtra("com.dub.app.vanilla.module_private", false);

        baseUrl = ModuleConfig.calendarSettings.getResource().getString("url");

        setupHeader(bannerTitle, this);
        setHeaderButtonsVisible(false, false, false);

        ImageView imageview = (ImageView) findViewById(R.id.header_optional_view_id);
        Drawable draw = getResources().getDrawable(R.drawable.ic_action_map);
        draw.setColorFilter(overflowColor);
        imageview.setImageDrawable(draw);
        imageview.setVisibility(View.GONE);
        imageview.setOnClickListener(this);

        mapButton = (ImageView) findViewById(R.id.header_second_optional_view_id);
        draw = getResources().getDrawable(R.drawable.ic_action_add_to_calendar);
        draw.setColorFilter(overflowColor);

        mapButton.setImageDrawable(draw);
        mapButton.setVisibility(View.VISIBLE);
        mapButton.setOnClickListener(this);

        CourseFormatter.loadListProperties(TabletCoursesScreen.this, R.raw.courses_list);


        // With accessibility on, the navigation button gets delayed focus, and the header buttons
        // get spoken descriptions.
        if(accessibilityEnabled){
            this.focusViewId = R.id.sidebar_header_button_left_id;
            this.focusDelaySeconds = 4;
            findViewById(R.id.sidebar_header_button_left_id).setContentDescription(getString(R.string.talkback_navigation_drawer_button_string));
            mapButton.setContentDescription(getString(R.string.talkback_addtocalendar_button_string));
            imageview.setContentDescription(getString(R.string.talkback_map_button_string));
            findViewById(R.id.header_refresh_view_id).setContentDescription(getString(R.string.talkback_global_refresh_string));
        }

        PlistDict plist = ModuleConfig.calendarSettings.getResource();

        String textbooks = plist.getString("purchasedTextbooksVisible");
        showPurchasedTextbooks = parseFlag(textbooks, false);

        textbooks = plist.getString("useCRN");
        useCrn = parseFlag(textbooks, false);

        bookstoreUrl = plist.getString("bookstoreURL");
        bookstoreMemberId = plist.getString("bookstoreMemberId");
        activeTermId = plist.getString("bookstoreActiveTermId");

        if (PropertyStore.getInstance().getStoredValue("com.dub.app.map_campus_selected") != null) {
            PushNotificationStateStore.selectedCampus = new VCard.VCardEntry(PropertyStore.getInstance().getStoredValue("com.dub.app.map_campus_selected"));
        }

        // Each bookstoreMemberIds entry becomes a CampusTerm with its index. Blank or unparsable
        // start and end dates stay 0, and that value marks the campus-wide default entries in the
        // matching rules.
        PlistDict[] mids = plist.getDictArray("bookstoreMemberIds");
        if (mids != null) {

            for (int i = 0; i < mids.length; i++) {
                PlistDict info = mids[i];
                String campusName = info.getString("campusName");
                String memberId = info.getString("bookstoreMemberId");
                String termId = info.getString("termId");
                String termStart = info.getString("termStart");
                String termEnd = info.getString("termEnd");
                String bookstoreId = info.getString("bookstoreId");
                long startKey = 0L;
                long endKey = 0L;
                if (!CommonUtils.isBlank(termStart)) {
                    startKey = parseDateMillis(termStart);
                }
                if (!CommonUtils.isBlank(termEnd)) {
                    endKey = parseDateMillis(termEnd);
                }

                CoursesScreen.CampusTerm term = new CoursesScreen.CampusTerm(campusName, memberId, termId, startKey, endKey, i, bookstoreId);

                PushNotificationStateStore.sortedScreenItems.add(term);
            }
        }

        // Purchased textbooks are hidden when there is no bookstore URL or no member-id table.
        if(CommonUtils.isBlank(bookstoreUrl) == true || mids == null){
            showPurchasedTextbooks = false;
        }

        // A sync in progress with a group name makes that group the pending term and the active
        // bookstore term. The shared sync state is cleared so the handoff happens only once.
        if(showPurchasedTextbooks && PushNotificationStateStore.isSyncing == true && !CommonUtils.isBlank(PushNotificationStateStore.activeGroupName) ){
            hasPendingTerm = true;

            pendingTermId = PushNotificationStateStore.activeGroupName;
            activeTermId = pendingTermId;

            PushNotificationStateStore.isSyncing = false;
            PushNotificationStateStore.activeGroupName = null;
            PushNotificationStateStore.lastSyncToken = null;

        }

        // The grade flag is only ever switched on here, never reset to false.
        if (parseFlag(plist.getString("showDefaultGradeValue"), false)) {
            CoursesDetailScreen.defaultGradeValue = true;
        }

        if (!CommonUtils.isBlank(pushCourseId) && refreshRequested) {
            loadPending = true;
            refreshRequested = false;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("UPDATE_ANNOUNCEMENT");

        // Any one of the five visibility flags enables course tools. With none set, the empty
        // state is shown, and the calendar and refresh buttons are hidden.
        boolean showOptions = parseFlag(plist.getString("announcementsvisible"), false);
        showOptions |= parseFlag(plist.getString("assignmentsvisible"), false);
        showOptions |= parseFlag(plist.getString("discussionsvisible"), false);
        showOptions |= parseFlag(plist.getString("gradesvisible"), false);
        showOptions |= parseFlag(plist.getString("rostervisible"), false);

        if (showOptions == false) {
            mapButton.setVisibility(View.GONE);
            TextView emptyView = ((TextView) findViewById(R.id.infoMsg));
            emptyView.setVisibility(View.GONE);
            emptyView.setText(getString(R.string.msg_no_courses));
            findViewById(R.id.empty_container).setVisibility(View.VISIBLE);
            findViewById(R.id.courseProgress).setVisibility(View.GONE);
            findViewById(R.id.header_refresh_view_id).setVisibility(View.GONE);
        }
        else{
            this.hasCourses = true;
        }

        new CoursesLoadTask(this, baseUrl, isPrivateModule, false).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void)null);
    }
    
    /**
     * Closes the image cache off the main thread and clears the selected course's cached content.
     */
    @Override
    public void onDestroy() {
        if (imageLoader != null) {
            imageLoader.closeCacheAsync();
        }
        super.onDestroy();
        if (selectedCourse != null) {
            PushNotificationStateStore.clearCachesFor(selectedCourse.getSectionId());
        }
    }
    
    /**
     * Used by the campus error dialog: dismissing it closes the screen unless the compact layout
     * is in use.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        if (!shouldUseCompactLayout()) {
            finish();
        }
    }

    /**
     * Acts only on rows whose id is list_item_id, reading the course from the row's tag and
     * closing the popup.
     */
    @Override
    public void onItemClick(AdapterView<?> list, View item, int position, long id) {
        if(item.getId() != R.id.list_item_id) {
            return;
        }

        coursePopup.dismiss();
        selectCourse((CourseEntry)item.getTag());

        Analytics.getInstance().trackEvent("Courses Detail");
    }
    
    @Override
    public void onPause() {
        // Image loading is paused while the screen is in the background and resumed in onResume.
        if (imageLoader != null) {
            imageLoader.setPauseWork(true);
        }
        super.onPause();
    }

    /**
     * Delivered on the main thread through the event bus. It unregisters this activity and replays
     * the result, using the event's index as the request code and its ids as the grant results.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPermissionResultEvent (IndexedIds messageEvent) {
        IntentHelper.unregisterActivity(this);
        onRequestPermissionsResult(messageEvent.index, new String[0], messageEvent.ids);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.e("CoursesScreen"," onRequestPermissionsResult : requestCode = " + requestCode);
        // Only request code 205, the calendar request, is handled. The confirmation reopens only
        // if permission was granted and a course is selected.
        if (requestCode != 205) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && selectedCourse != null) {
            confirmAddToCalendar();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (imageLoader != null) {
            imageLoader.setPauseWork(false);
        }
    }
    
    @Override
    protected void onStop(){
        super.onStop();
    }
}
