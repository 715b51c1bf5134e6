/*
 * Holds the app's shared mutable state as public static fields, so screens and tasks can pass data
 * to each other by writing a field that a later screen reads. Stored values go through the
 * PropertyStore singleton. Push preferences live in one private SharedPreferences file. The
 * viewed, deleted and pushed notification maps are read from that file as JSON objects the first
 * time a getter runs, then kept in static fields. applyNotificationAction changes the cached
 * viewed and deleted maps and writes both back. The per-screen key sets are grouped by class name,
 * and clearCachesFor drops one section id from the per-section maps.
 */
package com.renrilor.south.florida.mobile.campuslife;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;

import com.c.a.courses.AcademicCareerList;
import com.c.a.courses.Assignments;
import com.c.a.courses.CalendarEntries;
import com.c.a.courses.CampusList;
import com.c.a.courses.ClassRoster;
import com.c.a.courses.Classes;
import com.c.a.courses.Courses;
import com.c.a.courses.DirectoryResults;
import com.c.a.courses.Discussions;
import com.c.a.courses.EnrollmentList;
import com.c.a.courses.Feed;
import com.c.a.courses.GradeList;
import com.c.a.courses.JsonRecord;
import com.c.a.courses.Photos;
import com.c.a.courses.Planner;
import com.c.a.courses.PlistDict;
import com.c.a.courses.Subjects;
import com.c.a.courses.Terms;
import com.c.a.courses.VCard;
import com.c.a.util.CommonUtils;
import com.campus.app.core.storage.PropertyStore;
import com.google.gson.JsonObject;
import com.renrilor.south.florida.mobile.campuslife.common.CourseFormatter;
import com.renrilor.south.florida.mobile.campuslife.common.util.ActionQueue;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;
import com.renrilor.south.florida.mobile.campuslife.common.model.LaunchConfig;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.BaseSideBarActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.CoursesScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.Refreshable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The app's shared state: the live side bar, the data the screens and tasks hand to each other,
 * the app flags, the stored values (PropertyStore) and the push preferences and notification
 * read/delete states (the "com.dub.app.vanilla.push_service" preferences).
 */
public class PushNotificationStateStore {

    /** What the user did with a notification or course item. */
    public enum NotificationAction {
        /**
         * In applyNotificationAction, READ and DELETE both record a read time if the key has none
         * yet. DELETE also puts an entry in the deleted map. UNREAD only removes the read time.
         */
        READ, UNREAD, DELETE
    }

    /**
     * This is the name of the SharedPreferences file that pushPreferences opens with MODE_PRIVATE.
     * All three state keys below are stored in it.
     */
    private static final String PUSH_PREFS = "com.dub.app.vanilla.push_service";
    /**
     * Stored as a JSON object string that maps each item key to its read time, a string of
     * milliseconds. readStringMap parses it back.
     */
    private static final String VIEWED_KEY = "com.dub.app.viewed_map_notification";
    /**
     * Stored as a JSON object whose values are each notification's toJson string, so the values
     * are JSON text inside JSON. getDeletedMapNotifications parses each value back into a
     * Notification.
     */
    private static final String DELETED_KEY = "com.dub.app.deleted_map_notification";
    /**
     * getPushedMapNotifications reads this key once. applyNotificationAction does not write it.
     */
    private static final String PUSHED_KEY = "com.dub.app.pushed_map_notification";

    // The side bar that hosts module screens, while it lives.
    public static BaseSideBarActivity sideBarActivity;

    // Notification states, loaded from the push preferences on first use; null means not loaded.
    /** Viewed (read) items: key to read time in milliseconds. */
    public static Map<String, String> viewedMapNotifications;
    /** Deleted notifications by key. */
    public static Map<String, NotificationList.Notification> deletedMapNotifications;
    /** Notifications that arrived by push and were not opened yet. */
    public static Map<String, String> pushedMapNotifications;
    public static Map<String, String> filteredMapNotifications;

    /**
     * The key is the owner's fully qualified class name, not the instance. Every instance of one
     * screen class therefore shares a single set, and a new instance sees whatever keys an earlier
     * one left there.
     */
    private static final HashMap<String, HashSet<String>> unreadKeysByOwner = new HashMap<>();

    // App flags
    public static boolean isNotificationsEnabled;
    /**
     * None of these flags has an initializer or accessor, so each starts at false, 0 or null and
     * keeps whatever value the last writer gave it for the life of the process.
     */
    public static boolean isUpdateAvailable;
    public static boolean isAnalyticsEnabled;
    public static boolean analyticsEnabled;
    public static boolean isCrashReportingEnabled;
    public static boolean isOfflineMode;
    public static boolean isSoundEnabled;
    public static boolean isSyncing;
    public static boolean isEditMode;
    public static boolean isDebugLogging;
    public static boolean isPushEnabled;
    public static boolean isSearchActive;
    public static boolean isVibrateEnabled;
    public static boolean isFirstLaunch;
    public static boolean isRefreshing;
    public static boolean isSessionValid;
    public static boolean authCleared;
    public static boolean credentialsCleared;
    public static boolean credentialsStored;
    public static boolean bookAlertSuppressed;
    public static boolean feedDirty;
    public static boolean sideBarDirty;
    public static boolean logoutInProgress;
    public static boolean resetPending;
    public static boolean showLaunchPrompts;
    public static boolean threadedDiscussions;
    public static boolean useActionBarIcons;
    public static boolean notificationOpened;
    public static long startupTimestamp;
    public static long lastSyncTime;
    public static int pendingCount;
    public static int notificationIndex;
    public static int loadCounter;
    /**
     * It is final, so every piece of code that synchronizes on it uses the same monitor.
     */
    public static final Object syncLock = new Object();

    // Strings
    public static String userDisplayName;
    /**
     * Each of these strings is null until some code assigns it. Readers have to allow for null.
     */
    public static String userIdentity;
    public static String activeGroupName;
    public static String lastSyncToken;
    public static String cachedToken;
    public static String cachedLocale;
    public static String deviceId;
    public static String selectedCourseId;
    public static String selectedScope;
    public static String institutionId;
    public static String lastActionLabel;
    public static String lastErrorMessage;
    public static String pendingSyncKey;
    public static String pushToken;

    // Selected items
    public static Feed.FeedEntry currentFeedEntry;
    /**
     * Nothing here clears a selected item, so a screen reading one of these fields gets the most
     * recent pick, even if that pick was made for an earlier screen.
     */
    public static Feed.FeedEntry selectedFeedEntry;
    public static Feed.FeedEntry[] announcementArray;
    public static Terms.Term currentTerm;
    public static Terms.Term selectedTerm;
    public static Terms.Term activeTerm;
    public static Courses.CourseEntry selectedCourseEntry;
    public static VCard.VCardEntry selectedCampus;
    public static VCard.VCardEntry selectedDiningHall;
    public static VCard.VCardEntry selectedBuilding;
    public static VCard.VCardEntry selectedImportantNumber;
    public static Discussions.Discussion selectedThread;
    public static Discussions.Discussion selectedPost;
    public static Discussions.Discussion selectedDiscussion;
    public static Discussions.Discussion selectedDiscussionThread;
    public static Classes.ClassEntry selectedClass;
    public static Classes.ClassEntry tokenResult;
    public static Classes.ClassEntry classToSwapOut;
    public static Classes.ClassEntry relatedClassToSwapOut;
    public static Classes.ClassEntry classToSwapIn;
    public static Classes.ClassEntry swapCoReqClass;
    public static EnrollmentList.Enrollment selectedEnrollmentEntry;
    public static EnrollmentList.Enrollment coReqEnrollment;
    public static EnrollmentList.Enrollment webViewEnrollment;
    public static EnrollmentList.Enrollment selectedEnrollment;
    public static DirectoryResults.DirectoryEntry contactToShow;
    public static DirectoryResults.DirectoryEntry selectedDirectoryEntry;
    public static DirectoryResults.DirectoryEntry selectedContact;
    public static DirectoryResults directoryResults;
    public static DirectoryItem courseContext;
    public static PlistDict coursesModuleRecord;
    public static PlistDict directoryModuleRecord;
    public static PlistDict pendingRequest;
    public static PlistDict loadedConfig;
    public static JsonRecord discussionPostBody;
    public static JsonRecord classSearchRequest;
    public static CalendarEntries.CalendarEntry selectedEvent;
    public static Assignments.Assignment assignmentToShow;
    public static Assignments.Assignment selectedAssignment;
    public static Assignments.Assignment[] assignmentsToShow;
    public static Assignments.Assignment[] selectedAssignments;
    public static Assignments.Assignment[] assignmentItem;
    public static AcademicCareerList.AcademicCareer careerSelection;
    public static Object newMessageHolder;
    public static View customView;
    /**
     * It stays null until it is assigned. Posting to it before then throws a NullPointerException.
     */
    public static Handler uiHandler;
    public static WebChromeClient.CustomViewCallback customViewCallback;

    // Lists
    public static final ArrayList<EnrollmentList.Enrollment> downloadList = new ArrayList<>();
    /**
     * The final lists keep one reference for the life of the process. Callers clear and refill
     * them, and any code that holds the reference sees the new contents.
     */
    public static final ArrayList<EnrollmentList.Enrollment> enrollmentCache = new ArrayList<>();
    public static final ArrayList<EnrollmentList.Enrollment> cartItems = new ArrayList<>();
    public static final ArrayList<Classes.ClassEntry> cartSelection = new ArrayList<>();
    /**
     * Unlike the final lists around it, this field and listedClasses can be reassigned. Code that
     * kept the old list reference will not see the replacement.
     */
    public static ArrayList<Classes.ClassEntry> cartClasses = new ArrayList<>();
    public static ArrayList<Classes.ClassEntry> listedClasses = new ArrayList<>();
    public static final ArrayList<Classes.ClassEntry> swappableClasses = new ArrayList<>();
    public static final ArrayList<VCard.VCardEntry> campuses = new ArrayList<>();
    public static final ArrayList<VCard.VCardEntry> courseList = new ArrayList<>();
    public static final ArrayList<Feed.FeedEntry> pendingAnnouncements = new ArrayList<>();
    public static final ArrayList<Feed.FeedEntry> announcementList = new ArrayList<>();
    public static final ArrayList<Feed.FeedEntry> selectedFeedEntries = new ArrayList<>();
    public static final ArrayList<Feed.FeedEntry> selectedAnnouncements = new ArrayList<>();
    public static final ArrayList<GradeList.Grade> courseGrades = new ArrayList<>();
    public static final ArrayList<Assignments.Assignment> courseAssignments = new ArrayList<>();
    public static final ArrayList<Photos.Photo> galleryPhotos = new ArrayList<>();
    public static final ArrayList<Planner.PlannerItem> plannerItems = new ArrayList<>();
    public static final ArrayList<Terms.Term> terms = new ArrayList<>();
    public static final ArrayList<Terms.Term> classSearchTerms = new ArrayList<>();
    public static final ArrayList<Subjects.SubjectEntry> subjects = new ArrayList<>();
    public static final ArrayList<Refreshable> screenEntryList = new ArrayList<>();
    public static final ArrayList<String> stringList = new ArrayList<>();
    public static final ArrayList<JsonObject> googleItemList = new ArrayList<>();
    public static final HashSet<String> unreadCourseKeys = new HashSet<>();
    public static final HashSet<String> visitedKeys = new HashSet<>();
    /**
     * A TreeSet keeps entries in the order KeyComparator gives. When the comparator returns 0 for
     * two entries, the second add is dropped, so entries with equal keys appear only once.
     */
    public static final TreeSet<VCard.VCardEntry> sortedCourseSet = new TreeSet<>(new SortUtils.KeyComparator());
    /**
     * Items are kept in ascending sortIndex order. Adding items with indexes 3, 1 and another 3
     * leaves 1 and the first 3, because the second 3 compares equal and is rejected.
     */
    public static final TreeSet<CoursesScreen.CampusTerm> sortedScreenItems = new TreeSet<>(new Comparator<CoursesScreen.CampusTerm>() {
        @Override
        public int compare(CoursesScreen.CampusTerm a, CoursesScreen.CampusTerm b) {
            // Integer.compare returns only the sign and does no subtraction. With a.sortIndex =
            // Integer.MIN_VALUE and b.sortIndex = 1, a - b would overflow to a positive number,
            // but Integer.compare gives -1.
            return Integer.compare(a.sortIndex, b.sortIndex);
        }
    });

    // Caches by key
    public static final Hashtable<String, DirectoryItem> courseContextsByKey = new Hashtable<>();
    /**
     * Hashtable locks each call and throws NullPointerException on a null key or value, so callers
     * must not store null here or in courseContextsByKey.
     */
    public static final Hashtable<String, DirectoryItem> localIconModules = new Hashtable<>();
    /**
     * Bitmaps stay in this map until something removes them. No size limit is applied here.
     */
    public static final HashMap<String, Bitmap> bitmapCache = new HashMap<>();
    public static final HashMap<String, Terms.Term> termsByNumber = new HashMap<>();
    public static final HashMap<String, DirectoryResults.DirectoryEntry> gradeSettingsByKey = new HashMap<>();
    public static final HashMap<String, DirectoryResults.DirectoryEntry> savedContacts = new HashMap<>();
    public static final HashMap<String, Discussions> loadResultsByKey = new HashMap<>();
    public static final HashMap<String, GradeList> itemCache = new HashMap<>();
    public static final HashMap<String, Assignments> contentCache = new HashMap<>();
    public static final HashMap<String, ClassRoster> modelCache = new HashMap<>();
    public static final HashMap<String, ArrayList<LaunchConfig>> modulesByGroup = new HashMap<>();
    public static final HashMap<String, String> stringCacheByKey = new HashMap<>();
    public static final HashMap<String, String> sharedValueMap = new HashMap<>();
    /**
     * LinkedHashMap iterates in insertion order. Putting an existing key again changes its value
     * but keeps its first position.
     */
    public static final LinkedHashMap<String, String> orderedKeyValues = new LinkedHashMap<>();
    public static final LinkedHashMap<String, String> scopingFieldKeys = new LinkedHashMap<>();
    /**
     * This map has no initializer, unlike the maps around it. Reading it before some code assigns
     * it gives null.
     */
    public static HashMap<String, Boolean> flagsByKey;
    public static Hashtable<String, String> stringValueTable = new Hashtable<>();
    public static final HashMap<String, String> authCache = new HashMap<>();
    public static final HashMap<String, String> sessionCache = new HashMap<>();
    public static final HashMap<String, String> configEntries = new HashMap<>();
    public static final HashMap<String, String> configItems = new HashMap<>();
    public static final HashMap<String, ArrayList<String>> stringListByKey = new HashMap<>();
    public static final HashMap<String, VCard.VCardEntry> courseLookup = new HashMap<>();
    public static final HashMap<String, TreeSet<VCard.VCardEntry>> sortedCoursesByTerm = new HashMap<>();
    public static final HashMap<String, TreeSet<VCard.VCardEntry>> buildingsByLocation = new HashMap<>();
    public static final HashMap<String, TreeSet<VCard.VCardEntry>> sortedCoursesByName = new HashMap<>();
    public static final HashMap<String, TreeSet<AcademicCareerList.AcademicCareer>> sortedTermItems = new HashMap<>();
    /**
     * TreeMap orders these string keys by natural order, which is case-sensitive: "B" sorts before
     * "a".
     */
    public static final TreeMap<String, CampusList.Campus> sortedFilterMap = new TreeMap<>();
    public static final TreeMap<String, TreeSet<CampusList.Campus>> sortedFilterSets = new TreeMap<>();
    public static final HashMap<String, Feed.FeedEntry[]> announcementArrayCache = new HashMap<>();
    public static final HashMap<String, Feed.FeedEntry[]> announcementArraysByKey = new HashMap<>();
    public static final HashMap<String, Feed.FeedEntry[]> announcementArrayByCourse = new HashMap<>();
    public static final HashMap<String, Feed.FeedEntry[]> announcementArrayByGroup = new HashMap<>();
    public static final HashMap<String, Feed.FeedEntry[]> announcementArrayByTerm = new HashMap<>();
    public static final HashMap<String, Feed.FeedEntry[]> announcementArrayByUser = new HashMap<>();
    /**
     * The outer key selects a group. The inner map holds lists of entries by title.
     */
    public static final HashMap<String, Map<String, ArrayList<Feed.FeedEntry>>> groupedNewsByTitle = new HashMap<>();
    public static final HashMap<String, Map<String, ArrayList<Feed.FeedEntry>>> groupedVideosByTitle = new HashMap<>();
    public static final HashMap<String, Map<String, ArrayList<Feed.FeedEntry>>> groupedSportsNewsByTitle = new HashMap<>();
    public static final HashMap<String, Map<String, ArrayList<Feed.FeedEntry>>> groupedRssEntriesByTitle = new HashMap<>();

    // Per-filter lists by section or calendar URL
    public static final HashMap<String, ArrayList<Feed.FeedEntry>> announcementsBySection = new HashMap<>();
    /**
     * Each map from announcementsBySection to afterNextMonthDiscussionsBySection, including the
     * roster, faculty and students maps, is keyed by section id. clearCachesFor removes one
     * section from all of them.
     */
    public static final HashMap<String, ArrayList<Feed.FeedEntry>> pastAnnouncementsBySection = new HashMap<>();
    public static final HashMap<String, ArrayList<Feed.FeedEntry>> todayAnnouncementsBySection = new HashMap<>();
    public static final HashMap<String, ArrayList<Feed.FeedEntry>> tomorrowAnnouncementsBySection = new HashMap<>();
    public static final HashMap<String, ArrayList<Feed.FeedEntry>> thisWeekAnnouncementsBySection = new HashMap<>();
    public static final HashMap<String, ArrayList<Feed.FeedEntry>> nextWeekAnnouncementsBySection = new HashMap<>();
    public static final HashMap<String, ArrayList<Feed.FeedEntry>> afterNextWeekAnnouncementsBySection = new HashMap<>();
    public static final HashMap<String, ArrayList<Feed.FeedEntry>> thisMonthAnnouncementsBySection = new HashMap<>();
    public static final HashMap<String, ArrayList<Feed.FeedEntry>> nextMonthAnnouncementsBySection = new HashMap<>();
    public static final HashMap<String, ArrayList<Feed.FeedEntry>> afterNextMonthAnnouncementsBySection = new HashMap<>();
    public static final HashMap<String, ArrayList<DirectoryResults.DirectoryEntry>> rosterBySection = new HashMap<>();
    public static final HashMap<String, ArrayList<DirectoryResults.DirectoryEntry>> facultyBySection = new HashMap<>();
    public static final HashMap<String, ArrayList<DirectoryResults.DirectoryEntry>> studentsBySection = new HashMap<>();
    public static final HashMap<String, ArrayList<Discussions.Discussion>> discussionsBySection = new HashMap<>();
    public static final HashMap<String, ArrayList<Discussions.Discussion>> pastDiscussionsBySection = new HashMap<>();
    public static final HashMap<String, ArrayList<Discussions.Discussion>> todayDiscussionsBySection = new HashMap<>();
    public static final HashMap<String, ArrayList<Discussions.Discussion>> tomorrowDiscussionsBySection = new HashMap<>();
    public static final HashMap<String, ArrayList<Discussions.Discussion>> thisWeekDiscussionsBySection = new HashMap<>();
    public static final HashMap<String, ArrayList<Discussions.Discussion>> nextWeekDiscussionsBySection = new HashMap<>();
    public static final HashMap<String, ArrayList<Discussions.Discussion>> afterNextWeekDiscussionsBySection = new HashMap<>();
    public static final HashMap<String, ArrayList<Discussions.Discussion>> thisMonthDiscussionsBySection = new HashMap<>();
    public static final HashMap<String, ArrayList<Discussions.Discussion>> nextMonthDiscussionsBySection = new HashMap<>();
    public static final HashMap<String, ArrayList<Discussions.Discussion>> afterNextMonthDiscussionsBySection = new HashMap<>();
    /** Calendar events by URL: all, this month, today, this week, weekend. */
    public static final HashMap<String, ArrayList<CalendarEntries.CalendarEntry>> upcomingEventsByUrl = new HashMap<>();
    /**
     * clearCachesFor does not touch the calendar event maps, so a section refresh leaves their URL
     * entries in place.
     */
    public static final HashMap<String, ArrayList<CalendarEntries.CalendarEntry>> thisMonthEventsByUrl = new HashMap<>();
    public static final HashMap<String, ArrayList<CalendarEntries.CalendarEntry>> todayEventsByUrl = new HashMap<>();
    public static final HashMap<String, ArrayList<CalendarEntries.CalendarEntry>> thisWeekEventsByUrl = new HashMap<>();
    public static final HashMap<String, ArrayList<CalendarEntries.CalendarEntry>> weekendEventsByUrl = new HashMap<>();
    public static final HashMap<Integer, ArrayList<CourseFormatter.ListField>> enrollmentListFields = new HashMap<>();
    /**
     * The keys are boxed ints. Lookups match by value, so any Integer equal to the stored one
     * finds its field list.
     */
    public static final HashMap<Integer, ArrayList<CourseFormatter.ListField>> coursesListFields = new HashMap<>();
    public static final HashMap<Integer, ArrayList<CourseFormatter.ListField>> enrollmentScListFields = new HashMap<>();
    public static final HashMap<Integer, ArrayList<CourseFormatter.ListField>> enrollmentClassesListFields = new HashMap<>();
    public static final HashMap<Integer, ArrayList<CourseFormatter.ListField>> enrollmentCoreqListFields = new HashMap<>();
    public static final HashMap<Integer, ArrayList<CourseFormatter.ListField>> enrollmentDetailsFields = new HashMap<>();
    public static final HashMap<Integer, ArrayList<CourseFormatter.ListField>> enrollmentSwapListFields = new HashMap<>();
    public static final HashMap<Integer, ArrayList<CourseFormatter.ListField>> enrollmentCoreqFields = new HashMap<>();

    // Stored values (PropertyStore)

    public static String getStoredValue(String key) {
        // Reads through the PropertyStore singleton with no catch. Any exception from the store
        // reaches the caller, unlike getStoredValueSafely.
        return PropertyStore.getInstance().getProperty(key);
    }

    /**
     * Like getStoredValue, but a failure to read gives null.
     */
    public static String getStoredValueSafely(String key) {
        try {
            // The catch covers every Exception, including runtime ones. A failed read is logged at
            // info level and returns null, so a caller cannot tell a failed read from a missing
            // key.
            return PropertyStore.getInstance().getProperty(key);
        } catch (Exception e) {
            Log.i("CampusApp", "PushNotificationStateStore.getStoredValueSafely exception:" + Util.exceptionMessage(e));
            return null;
        }
    }

    /** A null value removes the key. */
    public static void storeSecureValue(String key, String value) {
        // The value is passed to setProperty unchanged, and nothing here catches a failure, so
        // store errors reach the caller.
        PropertyStore.getInstance().setProperty(key, value);
    }

    public static void saveSecureValue(String key, String value) {
        // This only delegates to storeSecureValue, so both names write the same store in the same
        // way.
        storeSecureValue(key, value);
    }

    // Push preferences

    private static SharedPreferences pushPreferences(Context context) {
        // Each call asks the Context for the file by name. Android gives back the same
        // SharedPreferences object for a name within one process, so every helper here shares one
        // in-memory view.
        return context.getSharedPreferences(PUSH_PREFS, Context.MODE_PRIVATE);
    }

    /** A null value removes the key. */
    public static void savePushPreference(Context context, String key, String value) {
        // A null value is sent to removePushPreference, so the key is deleted and not stored. A
        // later readPushPreference then returns null.
        if (value == null) {
            removePushPreference(context, key);
        } else {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background. No result comes back, so a disk failure is not seen here.
            pushPreferences(context).edit().putString(key, value).apply();
        }
    }

    public static String readPushPreference(Context context, String key) {
        // Returns null when the key was never saved or has been removed.
        return pushPreferences(context).getString(key, null);
    }

    public static void removePushPreference(Context context, String key) {
        pushPreferences(context).edit().remove(key).apply();
    }

    // Notification states

    public static Map<String, String> getViewedMapNotifications(Context context) {
        // The map is loaded only on the first call, and a later context argument is ignored. Each
        // call returns the same mutable map. Edits made through it are seen by every caller but
        // reach disk only when applyNotificationAction writes.
        if (viewedMapNotifications == null) {
            viewedMapNotifications = readStringMap(context, VIEWED_KEY);
        }
        return viewedMapNotifications;
    }

    public static Map<String, NotificationList.Notification> getDeletedMapNotifications(Context context) {
        if (deletedMapNotifications == null) {
            deletedMapNotifications = new HashMap<>();
            // When the stored preference is blank, readStringMap returns an empty map, this loop
            // runs zero times, and the cached map starts empty.
            for (Map.Entry<String, String> entry : readStringMap(context, DELETED_KEY).entrySet()) {
                deletedMapNotifications.put(entry.getKey(),
                        new NotificationList.Notification(new JsonRecord(entry.getValue()).getData()));
            }
        }
        return deletedMapNotifications;
    }

    public static Map<String, String> getPushedMapNotifications(Context context) {
        // applyNotificationAction does not persist this map, so changes made to the returned map
        // stay in memory only.
        if (pushedMapNotifications == null) {
            pushedMapNotifications = readStringMap(context, PUSHED_KEY);
        }
        return pushedMapNotifications;
    }

    /** The time (milliseconds) the item was read, or null when it is unread. */
    public static String getNotificationTimestamp(String key) {
        // Uses the application context from Main, so callers need no Context. The first call also
        // loads the viewed map. A key marked READ or DELETE returns its digit string, and a key
        // marked UNREAD returns null.
        return getViewedMapNotifications(Main.getAppContext()).get(key);
    }

    /**
     * Marks the items read (with the current time), unread, or deleted (a deleted notification
     * counts as read too), and stores the states. Blank keys are skipped.
     *
     * @param category the kind of item (Analytics.GRADES, Analytics.NOTIFICATION_EVENT, ...)
     */
    public static void applyNotificationAction(Context context, String category, NotificationAction action, String... keys) {
        // A null array returns before anything is loaded or written. An empty array still loads
        // both maps and rewrites both stored values.
        if (keys == null) {
            return;
        }
        // Both maps are loaded before the loop. Edits go into the shared cached maps, and the
        // write below stores the whole state, not just these keys.
        Map<String, String> viewed = getViewedMapNotifications(context);
        Map<String, NotificationList.Notification> deleted = getDeletedMapNotifications(context);
        // One timestamp is taken for the whole call, so all keys marked together share the same
        // read time.
        String now = Long.toString(System.currentTimeMillis());
        for (String key : keys) {
            if (CommonUtils.isBlank(key)) {
                continue;
            }
            // UNREAD does not touch the deleted map. A key that was deleted and then marked UNREAD
            // loses its read time but stays in deleted.
            if (action == NotificationAction.UNREAD) {
                viewed.remove(key);
            } else {
                // An existing read time is kept. If an item is read at t1 and deleted at t2, the
                // viewed map still holds t1.
                if (!viewed.containsKey(key)) {
                    viewed.put(key, now);
                }
                if (action == NotificationAction.DELETE) {
                    // This replaces any earlier deleted entry for the key with the current result
                    // of findNotification.
                    deleted.put(key, findNotification(key));
                }
            }
        }
        // Both maps are written through one editor and one apply, so their stored forms change
        // together.
        SharedPreferences.Editor editor = pushPreferences(context).edit();
        // Each value is a string, which readStringMap later reads back with getString.
        editor.putString(VIEWED_KEY, new JSONObject(viewed).toString());
        Map<String, String> deletedJson = new HashMap<>();
        for (Map.Entry<String, NotificationList.Notification> entry : deleted.entrySet()) {
            // findNotification never returns null, and loaded entries are built with new, so every
            // value in the deleted map can be turned into its JSON text.
            deletedJson.put(entry.getKey(), entry.getValue().toJson());
        }
        editor.putString(DELETED_KEY, new JSONObject(deletedJson).toString());
        editor.apply();
    }

    /** The queued notification with the key, or a notification holding only the key. */
    private static NotificationList.Notification findNotification(String key) {
        // Scans the ActionQueue snapshot in order, and the first notification with an equal unique
        // key wins. The key is non-blank here, so calling key.equals cannot fail on null.
        for (NotificationList.Notification notification : ActionQueue.snapshot()) {
            if (key.equals(notification.getUniqueKey())) {
                return notification;
            }
        }
        // When the key is not in the queue, a notification holding only the "unique" field is
        // built, so the deleted state can still be recorded and stored for that key.
        Hashtable<String, Object> data = new Hashtable<>();
        data.put("unique", key);
        return new NotificationList.Notification(data);
    }

    private static Map<String, String> readStringMap(Context context, String prefKey) {
        Map<String, String> map = new HashMap<>();
        // A missing or blank preference returns an empty map without any parsing.
        String stored = pushPreferences(context).getString(prefKey, null);
        if (CommonUtils.isBlank(stored)) {
            return map;
        }
        try {
            // If this constructor fails, the map stays empty. If a later getString fails, the
            // entries already copied are kept and the rest are dropped. In both cases the partial
            // map is returned and cached by the caller.
            JSONObject json = new JSONObject(stored);
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, json.getString(key));
            }
        } catch (JSONException e) {
            Log.i("CampusApp", "PushNotificationStateStore.readStringMap exception:" + Util.exceptionMessage(e));
        }
        return map;
    }

    // Per-screen sets of the item keys a screen fetched, cleared by the screen before it loads.

    private static HashSet<String> unreadKeysFor(Object owner) {
        // Grouping by class name means the same set comes back for every instance of one class, as
        // long as the process lives.
        String ownerKey = owner.getClass().getName();
        HashSet<String> keys = unreadKeysByOwner.get(ownerKey);
        if (keys == null) {
            keys = new HashSet<>();
            unreadKeysByOwner.put(ownerKey, keys);
        }
        return keys;
    }

    /**
     * Both getUnreadKeysForScreen and getUnreadKeysForFragment return the one set for the owner's
     * class.
     */
    public static HashSet<String> getUnreadKeysForScreen(Object screen) {
        return unreadKeysFor(screen);
    }

    public static HashSet<String> getUnreadKeysForFragment(Object fragment) {
        return unreadKeysFor(fragment);
    }

    /**
     * This returns the same set as getUnreadKeysForScreen for the same object, so discussion ids
     * and unread keys of one screen class share storage.
     */
    public static HashSet<String> getDiscussionIds(Object screen) {
        return unreadKeysFor(screen);
    }

    /**
     * Drops what the course detail lists cached for a section, so the section loads again.
     */
    public static void clearCachesFor(String sectionId) {
        // The array lists all 22 per-section maps and modelCache. The calendar event maps and the
        // other caches are left out and keep their entries.
        Map<?, ?>[] sectionCaches = {
                announcementsBySection, pastAnnouncementsBySection, todayAnnouncementsBySection, tomorrowAnnouncementsBySection,
                thisWeekAnnouncementsBySection, nextWeekAnnouncementsBySection, afterNextWeekAnnouncementsBySection, thisMonthAnnouncementsBySection,
                nextMonthAnnouncementsBySection, afterNextMonthAnnouncementsBySection, rosterBySection, facultyBySection,
                studentsBySection, discussionsBySection, pastDiscussionsBySection, todayDiscussionsBySection,
                tomorrowDiscussionsBySection, thisWeekDiscussionsBySection, nextWeekDiscussionsBySection, afterNextWeekDiscussionsBySection,
                thisMonthDiscussionsBySection, nextMonthDiscussionsBySection, afterNextMonthDiscussionsBySection, modelCache};
        for (Map<?, ?> cache : sectionCaches) {
            // Removing a missing key does nothing, so clearing a section that was never loaded
            // changes no map. All these maps are HashMaps, so a null sectionId removes only
            // entries stored under a null key.
            cache.remove(sectionId);
        }
    }
}
