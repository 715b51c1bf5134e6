/*
 * Queues usage records (screens and events) and sends them to a tracking service in one request.
 * Every tracking method on the singleton goes through enqueue. enqueue adds a JSON object with a
 * type, a name, an optional detail and a timestamp to a static JSONArray, then writes the whole
 * array back under one PropertyStore key. queue() loads that array from storage on first use, and
 * initialize() forces it to be loaded again. flushEvents copies the queue while holding the class
 * lock, sends the copy while holding only its own lock, and on success removes just the records it
 * sent. Most of the file is name constants, and many of them are aliases that hold the same
 * string.
 */
package com.campus.app.analytics;

import android.util.Log;

import com.c.a.courses.AuthCredentials;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.c.a.util.CommonUtils;
import com.campus.app.AppConfig;
import com.campus.app.core.storage.PropertyStore;
import com.campus.app.request.PageViewRequest;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Hashtable;

/**
 * Usage tracking. Screens and events are queued as page views (kept in the PropertyStore so they
 * survive a restart) and sent to the tracking service by flushEvents, which TrackService runs
 * daily. The names below are the screen, event and module names the app reports; the module
 * names double as the modules' tracker keys.
 */
public class Analytics {

    // Modules (also the tracker keys of the home, side bar and directory items)
    public static final String ADMISSIONS = "Admissions";
    /**
     * Each alias holds the same string as the constant it points to, so String.equals treats any
     * two of them as the same tracker key.
     */
    public static final String TRACKER_ADMISSIONS = ADMISSIONS;
    public static final String TRACK_ADMISSIONS = ADMISSIONS;
    public static final String BURSAR = "Bursar";
    public static final String TRACKER_BURSAR = BURSAR;
    public static final String COURSES = "Courses";
    public static final String TRACKER_COURSES = COURSES;
    public static final String TRACK_COURSES = COURSES;
    public static final String coursesModuleId = COURSES;
    public static final String DINING = "Dining";
    public static final String TRACKER_DINING = DINING;
    public static final String TRACK_DINING = DINING;
    public static final String DIRECTORY = "Directory";
    public static final String TRACKER_DIRECTORY = DIRECTORY;
    public static final String TRACK_DIRECTORY = DIRECTORY;
    public static final String DIRECTORY_MODULE = DIRECTORY;
    public static final String directoryKey = DIRECTORY;
    public static final String EVENTS = "Events";
    public static final String TRACKER_EVENTS = EVENTS;
    public static final String TRACK_EVENTS = EVENTS;
    public static final String TRACKER_IMAGES = "Images";
    public static final String TRACK_IMAGES = TRACKER_IMAGES;
    public static final String IMPORTANT_NUMBERS = "Important Numbers";
    public static final String TRACKER_IMPORTANT_NUMBERS = IMPORTANT_NUMBERS;
    public static final String TRACK_IMPORTANT_NUMBERS = IMPORTANT_NUMBERS;
    public static final String INFO = "Info";
    public static final String TRACKER_INFO = INFO;
    public static final String TRACK_INFO = INFO;
    public static final String TRACK_ABOUT = INFO;
    public static final String MAPS = "Maps";
    public static final String TRACKER_MAPS = MAPS;
    public static final String TRACK_MAPS = MAPS;
    public static final String NEWS = "News";
    public static final String TRACKER_NEWS = NEWS;
    public static final String TRACK_NEWS = NEWS;
    public static final String NEWS_MODULE = NEWS;
    public static final String NEWS_MODULE_KEY = NEWS;
    public static final String SECTION_NEWS = NEWS;
    public static final String NOTIFICATIONS = "Notifications";
    public static final String TRACKER_NOTIFICATIONS = NOTIFICATIONS;
    public static final String TRACK_NOTIFICATIONS = NOTIFICATIONS;
    public static final String NOTIFICATIONS_TRACK = NOTIFICATIONS;
    public static final String PUSH_MODULE_ID = NOTIFICATIONS;
    public static final String ALERTS_MODULE = NOTIFICATIONS;
    public static final String N = NOTIFICATIONS;
    public static final String SPORTS = "Sports";
    public static final String TRACKER_SPORTS = SPORTS;
    public static final String TRACK_SPORTS = SPORTS;
    public static final String SPORTS_CATEGORY = SPORTS;
    public static final String DASHBOARD_SPORTS = SPORTS;
    public static final String VIDEOS = "Videos";
    public static final String TRACKER_VIDEOS = VIDEOS;
    public static final String TRACK_VIDEOS = VIDEOS;
    public static final String MODULE_VIDEOS = VIDEOS;
    public static final String SCREEN_VIDEOS_NEWS = VIDEOS;
    public static final String VIDEO_LIBRARY = VIDEOS;
    public static final String WEB_MODULE_105 = "Bill Pay";
    public static final String TRACKER_WEB_105 = WEB_MODULE_105;
    public static final String WEB_MODULE_106 = "Financial Aid";
    public static final String TRACKER_WEB_106 = WEB_MODULE_106;
    public static final String WEB_MODULE_107 = "Holds";
    public static final String TRACKER_WEB_107 = WEB_MODULE_107;
    public static final String WEB_MODULE_108 = "Banner Enrollment";
    public static final String TRACKER_WEB_108 = WEB_MODULE_108;
    /** RSS feed modules: this prefix plus the module number. */
    public static final String TRACKER_RSS_FEED = "RSS Feed ";
    /**
     * These aliases all share the prefix and its trailing space, so adding a module number gives
     * text such as "RSS Feed 12".
     */
    public static final String TRACK_RSS = TRACKER_RSS_FEED;
    public static final String MODULE_PREFIX = TRACKER_RSS_FEED;
    public static final String WEB_MODULE_PREFIX = TRACKER_RSS_FEED;
    public static final String SCREEN_RSS_FEED = TRACKER_RSS_FEED;
    public static final String TRACK_FEEDBACK = "Feedback";
    public static final String CHAT = "Chat";
    public static final String chatModuleId = "ChatModule";
    public static final String HOME = "Home";
    /** The home item that mails its address and subject (the Feedback module's entry). */
    public static final String SPONSOR = TRACK_FEEDBACK;
    public static final String HIDDEN_TRACKER = "Hidden";
    public static final String MODULE_KEY = "Analytics";
    public static final String EXCLUDED_MODULE_KEY = "Excluded";
    public static final String SPECIAL_SCREEN_CLASS_NAME = "Special Screen";

    // Side bar items
    public static final String TRACK_LOGOUT = "Logout";
    public static final String LOGOUT_TRACK = TRACK_LOGOUT;
    public static final String LOGOUT_ITEM_ID = TRACK_LOGOUT;
    public static final String TRACK_SHARE = "Share";
    public static final String SHARE_TRACK = TRACK_SHARE;
    public static final String TRACK_SHARE_CONTENT = TRACK_SHARE;
    public static final String TRACK_SETTINGS = "Settings";
    public static final String SIDEBAR_TRACK = "Sidebar";

    // Badge and count keys (NotificationCounter)
    public static final String ANNOUNCEMENTS = "Announcements";
    public static final String ANNOUNCEMENTS_SCREEN = ANNOUNCEMENTS;
    public static final String ASSIGNMENTS = "Assignments";
    public static final String assignmentsScreenName = ASSIGNMENTS;
    public static final String GRADES = "Grades";
    public static final String gradesModule = GRADES;
    public static final String DISCUSSIONS = "Discussions";
    public static final String DISCUSSIONS_MODULE = DISCUSSIONS;
    public static final String KEY_DISCUSSIONS = DISCUSSIONS;
    public static final String discussionsModule = DISCUSSIONS;
    public static final String EMAIL = "Email";
    public static final String MODULE_EMAIL = EMAIL;
    public static final String EMAIL_MUTE_LIST = EMAIL;
    /** The web module (106, 107) badge counts. */
    public static final String BADGES = "Badges";
    public static final String DASHBOARD = BADGES;
    public static final String ANNOUNCEMENTS_BADGE = "Announcements Badge";
    public static final String ASSIGNMENTS_BADGE = "Assignments Badge";
    public static final String ROSTER = "Roster";

    // Item kinds of the read/unread states
    public static final String ANNOUNCEMENT_CATEGORY = "Announcement";
    public static final String FEED_CATEGORY = "Feed";
    public static final String NOTIFICATION = "Notification";
    public static final String NOTIFICATION_EVENT = NOTIFICATION;
    public static final String category = "Course";

    // Screens
    public static final String ADMISSIONS_SCREEN = "Admissions Screen";
    public static final String SCREEN_ADMISSIONS = ADMISSIONS_SCREEN;
    public static final String ASSIGNMENT_SCREEN = "Assignment Screen";
    public static final String ASSIGNMENT_DETAILS = "Assignment Details";
    public static final String assignmentDetailScreenName = ASSIGNMENT_DETAILS;
    public static final String BUILDING_DETAIL_SCREEN = "Building Detail Screen";
    public static final String CONTACT_DETAIL_SCREEN = "Contact Detail Screen";
    public static final String COURSES_MAP = "Courses Map";
    public static final String D2L_WEB = "D2L Web";
    public static final String DETAIL_SCREEN = "Detail Screen";
    public static final String DINING_HALL_SCREEN = "Dining Hall Screen";
    public static final String DISCUSSION_SCREEN = "Discussion Screen";
    public static final String DISCUSSION_DETAILS = "Discussion Details";
    public static final String ENROLLMENT_SEARCH = "Enrollment Search";
    public static final String EVENTS_SCREEN = "Events Screen";
    public static final String EVENT_DETAIL_SCREEN = "Event Detail Screen";
    public static final String MAP = "Map";
    public static final String MAP_SCREEN = "Map Screen";
    public static final String NEWS_SCREEN = "News Screen";
    public static final String NOTIFICATION_DETAIL = "Notification Detail";
    public static final String RSS_FEED_DETAIL_SCREEN = "RSS Feed Detail Screen";
    public static final String SCREEN_MAP_EMERGENCY = "Emergency Map";
    public static final String SCREEN_NEWS_DETAIL = "News Detail";
    public static final String SCREEN_RSS_DETAIL = "RSS Detail";
    public static final String SCREEN_VIDEOS = "Videos Screen";
    public static final String SCREEN_WEB_CUSTOMTABS = "Web Custom Tabs";
    public static final String SPORTS_SCREEN = "Sports Screen";
    public static final String WEB_SCREEN = "Web Screen";
    public static final String bursalScreen = "Bursar Screen";
    public static final String currentScreen = "Settings Screen";
    public static final String loginScreen = "Login Screen";
    public static final String screenName = "Web Login Screen";
    public static final String webScreen = "Web Screen";
    public static final String webScreenName = "Web Screen New";
    public static final String webViewScreen = "Web View Screen";

    // Events
    public static final String APP_START = "App Start";
    public static final String ASSIGNMENT_DETAIL = "Assignment Detail";
    public static final String BUILDING_DETAIL_EVENT = "Building Detail";
    public static final String BUY_BOOKS_ALERT = "Buy Books Alert";
    public static final String CLICK_EVENT = "Click";
    public static final String DINING_MENU = "Dining Menu";
    public static final String DIRECTORY_DETAIL_VIEW = "Directory Detail View";
    public static final String DIRECTORY_SEARCH = "Directory Search";
    public static final String DIRECTORY_SEARCH_EVENT = DIRECTORY_SEARCH;
    public static final String DISCUSSION_DETAIL = "Discussion Detail";
    public static final String DISCUSSION_LINK_OPENED = "Discussion Link Opened";
    public static final String DISCUSSION_OPENED = "Discussion Opened";
    public static final String EMAIL_COMPOSE = "Email Compose";
    public static final String EMAIL_DETAIL_CLOSED = "Email Detail Closed";
    public static final String EVENT_BUILDING_DETAIL = "Building Detail Opened";
    public static final String EVENT_DETAIL = "Event Detail";
    public static final String EVENT_DIRECTIONS = "Directions";
    public static final String EVENT_DISCUSSION_DETAIL = "Discussion Detail Opened";
    public static final String EVENT_DISCUSSION_LINK = "Discussion Link";
    public static final String EVENT_EMAIL = "Email Opened";
    public static final String EVENT_IMPORTANT_NUMBER_DETAIL = "Important Number Detail";
    public static final String EVENT_MAP_OPEN = "Map Opened";
    public static final String EVENT_REQUEST_SUBMITTED = "Request Submitted";
    public static final String EVENT_RSS_DETAIL_OPENED = "RSS Detail Opened";
    public static final String EVENT_SELECTED = "Event Selected";
    public static final String EVENT_TEAM_SELECTED = "Team Selected";
    public static final String EVENT_VIDEO_OPENED = "Video Opened";
    public static final String FEED_VIEW = "Feed View";
    public static final String GET_DIRECTIONS = "Get Directions";
    public static final String IMAGE_DETAIL_OPENED = "Image Detail Opened";
    public static final String IMPORTANT_NUMBER_MAP = "Important Number Map";
    public static final String ITEM_OPENED = "Item Opened";
    public static final String LOGIN = "Login";
    public static final String LOVE_APP_NO = "Love App No";
    public static final String LOVE_APP_YES = "Love App Yes";
    public static final String MAP_INFO_WINDOW_CLICK = "Map Info Window Click";
    public static final String NEWS_DETAIL_OPENED = "News Detail Opened";
    public static final String NEWS_ITEM_OPENED = "News Item Opened";
    public static final String NOTIFICATION_VIEWED = "Notification Viewed";
    public static final String REQUEST_SUBMITTED = EVENT_REQUEST_SUBMITTED;
    public static final String SPORTS_ITEM_OPENED = "Sports Item Opened";
    public static final String THREAD_REPLY = "Thread Reply";
    public static final String THREAD_VIEW = "Thread View";
    public static final String VIEW_MAP = "View Map";
    public static final String announcementBucketD = "Video Selected";
    public static final String defaultEvent = "Institution Selected";
    public static final String linkEvent = "Assignment Link Opened";

    /** PropertyStore key of the queued page views (JSON array text). */
    private static final String QUEUE_KEY = "com.dub.app.pending_page_views";

    /**
     * Created lazily by getInstance. It holds no fields of its own: the queue and the locks are
     * static, so every caller shares one queue whichever reference it uses.
     */
    private static Analytics instance;

    /** Queued page views, loaded from the PropertyStore on first use. */
    private static JSONArray pageViews;

    /** Keeps sends of the queue one at a time, apart from the lock that guards the queue. */
    private static final Object FLUSH_LOCK = new Object();

    /**
     * Static synchronized on Analytics.class, so two threads racing on the first call cannot
     * create two instances.
     */
    public static synchronized Analytics getInstance() {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    /**
     * Called once a config is applied: loads the page views still queued from an earlier run.
     */
    public static synchronized void initialize() {
        // Creates the singleton first. Clearing pageViews then makes queue() re-read the stored
        // array instead of keeping the copy in memory. Every enqueue writes its change back to
        // storage, so this reload loses nothing that enqueue added.
        getInstance();
        pageViews = null;
        queue();
    }

    public void trackScreen(String screen) {
        // Screen records get the type "Screen". The event methods below use "Event", and that type
        // is the only thing that tells the two apart in the sent data.
        enqueue("Screen", screen, null);
    }

    public void trackEvent(String event) {
        enqueue("Event", event, null);
    }

    public void trackEvent(String event, String detail) {
        // The detail is added to the record as "Detail" only when it is not null. An empty string
        // is still stored.
        enqueue("Event", event, detail);
    }

    public void track(String name) {
        // Records exactly what trackEvent(name) records. It is another entry point to the same
        // event record.
        enqueue("Event", name, null);
    }

    public void logEvent(String event) {
        // Same as trackEvent(event). The overload below matches trackEvent(event, detail).
        enqueue("Event", event, null);
    }

    public void logEvent(String event, String detail) {
        enqueue("Event", event, detail);
    }

    /**
     * Not synchronized itself. Every caller holds the Analytics.class lock: initialize and enqueue
     * are static synchronized, and flushEvents locks the class around its calls. That keeps the
     * lazy load and the reads of pageViews from racing.
     */
    private static JSONArray queue() {
        if (pageViews == null) {
            String stored = PropertyStore.getInstance().getProperty(QUEUE_KEY);
            try {
                // A blank stored value, or text that is not a JSON array, starts an empty queue.
                // The unreadable stored text is then overwritten by the next enqueue.
                pageViews = CommonUtils.isBlank(stored) ? new JSONArray() : new JSONArray(stored);
            } catch (JSONException e) {
                pageViews = new JSONArray();
            }
        }
        return pageViews;
    }

    private static synchronized void enqueue(String type, String name, String detail) {
        // A null or whitespace-only name is dropped without a log, and nothing is stored.
        if (CommonUtils.isBlank(name)) {
            return;
        }
        try {
            JSONObject view = new JSONObject();
            view.put("Type", type);
            view.put("Name", name);
            if (detail != null) {
                view.put("Detail", detail);
            }
            // The timestamp is epoch milliseconds wrapped as "/Date(n)/"; for example, 1000 ms
            // gives "/Date(1000)/".
            view.put("Date", "/Date(" + System.currentTimeMillis() + ")/");
            // queue() is called before the write below because it may be what loads pageViews. The
            // next line reads the field directly, relying on it being set here.
            queue().put(view);
            // The whole array is written back after each add, so a queued record survives a
            // restart even if no flush ever happens.
            PropertyStore.getInstance().setProperty(QUEUE_KEY, pageViews.toString());
        } catch (JSONException e) {
            // A failed put is only logged, and that record is not kept.
            Log.i("CampusApp", "Analytics.enqueue exception:" + e.getMessage());
        }
    }

    /**
     * Sends the queued page views to the tracking service (AppConfig.key) for the signed-in user
     * and empties the queue once they are accepted. Runs on the calling thread.
     *
     * @param serviceLocation the service location to report, or null for AppConfig.token
     * @param userId          the user to report, or null for the signed-in user
     * @param clearOnSuccess  whether accepted page views leave the queue
     */
    public static void flushEvents(Object serviceLocation, Object userId, boolean clearOnSuccess) {
        // FLUSH_LOCK lets only one flush run at a time, so two concurrent flushes cannot send the
        // same copy twice. The class lock is not held during the network call, so enqueue can keep
        // adding records while a send is in progress.
        synchronized (FLUSH_LOCK) {
            String sentViews;
            int sentCount;
            // The count and the text are taken together under the class lock. That way sentCount
            // matches exactly the records in sentViews, even if enqueue adds more right after.
            synchronized (Analytics.class) {
                JSONArray views = queue();
                sentCount = views.length();
                sentViews = views.toString();
            }
            // Returns with an empty queue or when no service address is set in AppConfig.key. The
            // queue is left untouched either way.
            if (sentCount == 0 || CommonUtils.isBlank(AppConfig.key)) {
                return;
            }
            Hashtable<String, String> profile = new Hashtable<>();
            // An explicit userId wins, otherwise the signed-in user's name is used. When both are
            // missing, the profile is sent without a UserId entry.
            String user = (userId != null) ? userId.toString() : AuthCredentials.getInstance().getName();
            if (user != null) {
                profile.put("UserId", user);
            }
            // The service location is sent as text: either the argument's toString() or the
            // configured token.
            String location = (serviceLocation != null) ? serviceLocation.toString() : AppConfig.token;
            PageViewRequest pageViewRequest = new PageViewRequest(location,
                    new StringBuffer(sentViews), profile, CommonUtil.getTrackingId());

            // AppConfig.key is used as the request target here, which is why the blank check above
            // must pass before a request is built.
            Request request = new Request(AppConfig.key);
            request.addHeader("Content-Type", AppConfig.CONTENT_TYPE);
            try {
                // The body is the serialized request encoded in the configured charset. If the
                // encoding is not supported, the method returns and the queue stays as it was.
                request.setPayload(pageViewRequest.serialize().getBytes(AppConfig.CHARSET));
            } catch (java.io.UnsupportedEncodingException e) {
                return;
            }
            // A null response or an error response skips the removal below. The same records stay
            // queued and are sent again by a later flush.
            Response response = ResponseStatus.fetchResponse(request, AppConfig.requestTimeout);
            // With clearOnSuccess false, accepted records also stay queued, so the next flush
            // sends them again.
            if (response != null && !response.isError() && clearOnSuccess) {
                synchronized (Analytics.class) {
                    JSONArray views = queue();
                    JSONArray remaining = new JSONArray();
                    // Keeps only the records added after the copy was taken. For example, if 3
                    // were sent and 2 more arrived during the send, the length is 5 and indexes 3
                    // and 4 are kept. This relies on the queue only having grown at its end since
                    // the copy.
                    for (int i = sentCount; i < views.length(); i++) {
                        remaining.put(views.opt(i));
                    }
                    // The field is replaced, not edited in place, so the next call to queue()
                    // returns the shortened array.
                    pageViews = remaining;
                    // An empty remainder stores null instead of "[]". Otherwise the remaining
                    // array's text is stored, so storage matches the in-memory queue.
                    PropertyStore.getInstance().setProperty(QUEUE_KEY,
                            remaining.length() == 0 ? null : remaining.toString());
                }
            }
        }
    }
}
