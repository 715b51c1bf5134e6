/*
 * Builds a tablet dashboard activity with three widget areas: a grid of course-feature counts, a
 * short notifications list, and a tabbed pager of news, events, videos and sports items. onCreate
 * reads per-widget on/off flags from the notification settings resource, sizes the containers and
 * builds the campus-life pager. onResume builds the courses and notifications widgets while their
 * adapters are still null, and otherwise just refreshes them. The grid path runs CoursesLoader,
 * which then starts one loader per grid item, and each grid cell starts a BadgeCountTask for its
 * count. Event bus subscribers, registered in onStart and unregistered in onDestroy, refresh lists
 * when alerts or badge counts change and build missing widgets after login. Static fields such as
 * gridItems, widgetFlags, itemLimit, coursesUrl and privateModule, plus PushNotificationStateStore
 * fields, carry shared state between these steps.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.SpannableString;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.c.a.courses.AppSettings;
import com.campus.app.analytics.Analytics;
import com.c.a.courses.Courses;
import com.c.a.courses.Feed;
import com.c.a.courses.PlistDict;
import com.campus.app.core.storage.PropertyStore;
import com.campus.app.modules.CoursesModule;
import com.campus.app.modules.EventsModule;
import com.campus.app.modules.NewsModule;
import com.campus.app.modules.SportsNewsModule;
import com.campus.app.modules.VideosNewsModule;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.common.NotificationCounter;
import com.renrilor.south.florida.mobile.campuslife.common.events.ItemList;
import com.renrilor.south.florida.mobile.campuslife.common.events.TitleHolder;
import com.renrilor.south.florida.mobile.campuslife.common.events.LoggedInEvent;
import com.renrilor.south.florida.mobile.campuslife.common.model.CourseData;
import com.renrilor.south.florida.mobile.campuslife.common.model.LaunchConfig;
import com.renrilor.south.florida.mobile.campuslife.common.util.EventBusHelper;
import com.renrilor.south.florida.mobile.campuslife.common.util.ItemFilter;
import com.renrilor.south.florida.mobile.campuslife.common.util.ModuleRegistry;
import com.renrilor.south.florida.mobile.campuslife.common.util.NotificationStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils.ReverseIndexComparator;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList.Notification;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.CoursesAnnouncementsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.CoursesAssignmentsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.CoursesDiscussionsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.CoursesGradesScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.CoursesScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.CoursesThreadedDiscussionsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.ItemSource;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.TaskRegistry;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.DashboardEventsFragment;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.DashboardNewsFragment;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.DashboardScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.DashboardSportsFragment;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.DashboardVideosFragment;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.EventsActivity;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.LoginScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.NewsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.NotificationDetailScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.NotificationsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.SportsNewsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.VideosNewsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.WebLoginScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.WebScreenNew;
import com.renrilor.south.florida.mobile.campuslife.tasks.AlertsTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.AnnouncementsTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.AssignmentsTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.CourseListTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.DiscussionsTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.GradesTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageCache;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageLoader;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.DiscussionKeysTask;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;
import com.renrilor.south.florida.mobile.campuslife.widgets.BackgroundLayout;
import com.renrilor.south.florida.mobile.campuslife.widgets.ExpandableHeightGridView;
import com.renrilor.south.florida.mobile.campuslife.widgets.SlidingTabLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jsoup.Jsoup;
import org.jsoup.safety.Whitelist;

/**
 * The base home screen.
 *
 */
public class TabletDashboardScreen extends FragmentActivity implements DialogInterface.OnDismissListener, View.OnClickListener, AdapterView.OnItemClickListener, com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.ImageLoader, ItemSource, TaskRegistry {
    /**
     * Copied from the launching intent's module-private extra in onCreate. CoursesLoader checks it
     * and calls runPendingLogout when it is true and the user is not logged in. Being static, it
     * holds the value set by the most recently created instance.
     */
    public static boolean privateModule;
    // Number of items shown per campus life widget.
    public static int itemLimit;
    /**
     * Filled from the calendar settings "url" in setupCoursesWidget. CoursesLoader reuses it as
     * the URL for every per-feature loader it starts.
     */
    public static String coursesUrl;
    /**
     * Theme color taken in onCreate. It tints the widget header titles and the collapse-arrow
     * drawables, so the setup methods that read it rely on onCreate having run.
     */
    private static int accentColor;
    // Widget title -> "true" when the widget's module is private.
    public static HashMap<String, String> widgetFlags = new HashMap<>();
    /**
     * Rebuilt by loadGridItems and ordered by ReverseIndexComparator rather than by insertion.
     * CoursesGridAdapter copies it into an array when constructed, so a later rebuild does not
     * reach an adapter already in place. CoursesLoader, by contrast, iterates the live set.
     */
    public static TreeSet<LaunchConfig> gridItems = new TreeSet<>(new ReverseIndexComparator());
    /**
     * Time of the last click onClick accepted, on the elapsedRealtime clock. Clicks within 1000 ms
     * of it are dropped.
     */
    private long lastClickTime;
    /**
     * Footer inflated in setupNotificationsWidget; updateFooter does nothing while it is null.
     */
    private RelativeLayout footerLayout;
    /**
     * Created in onCreate. loadImage forwards to it, so loadImage relies on onCreate having run.
     */
    private ImageLoader imageLoader;
    /**
     * Each widget flag is set in onCreate from the notification settings resource and stays false
     * when that resource is absent. layoutWidgets, the setup methods and loadWidgetItems all
     * consult these flags.
     */
    private boolean coursesWidgetVisible = false;
    private boolean notificationsWidgetVisible = false;
    private boolean newsWidgetVisible = false;
    private boolean eventsWidgetVisible = false;
    private boolean videosWidgetVisible = false;
    private boolean sportsWidgetVisible = false;
    /**
     * Null means the courses grid has not been built yet, and onResume and onLoggedInEvent take
     * null as the cue to call setupCoursesWidget again. setupCoursesWidget assigns it only when
     * every condition passes and a URL is present, so a setup that stops early is retried on the
     * next resume.
     */
    private CoursesGridAdapter gridAdapter = null;
    /**
     * Null means the notifications widget has not been built. As with gridAdapter, onResume and
     * onLoggedInEvent call setupNotificationsWidget again while it stays null.
     */
    private NotificationsAdapter notificationsAdapter = null;
    /**
     * Tasks registered by key through register and handed back by lookup. Weak references let a
     * task be collected once nothing else holds it, so callers must check for a null reference
     * (unknown key) and for a null referent (collected task).
     */
    private Hashtable<String, WeakReference<ProgressTask>> tasks = new Hashtable<>();
    /**
     * Empty-view label found in setupNotificationsWidget; showLoading returns early while it is
     * null.
     */
    private TextView emptyText = null;
    /**
     * Per-category items filled by loadWidgetItems and handed out by getItems. The same list
     * objects are cleared and refilled in place, so anyone holding a returned list sees the next
     * load.
     */
    private ArrayList<PlistDict> newsItems = new ArrayList<>();
    private ArrayList<PlistDict> videoItems = new ArrayList<>();
    private ArrayList<PlistDict> sportsItems = new ArrayList<>();
    private ArrayList<PlistDict> eventItems = new ArrayList<>();
    /**
     * Days of RSS history for the news tab: 365 unless the settings give rssWindowDays. The value
     * is passed to DashboardNewsFragment, and the videos and sports counterparts below work the
     * same way.
     */
    private int newsWindowDays = 365;
    private int videosWindowDays = 365;
    private int sportsWindowDays = 365;
    /**
     * Maps the localized category label, which is also the tab key, to the module's display title.
     * Used for tab titles and for the banner-title extra on screens opened from the dashboard
     * links.
     */
    private Map<String, String> bannerTitles = new HashMap<>();

    /**
     * Rebuilds gridItems with one dismissible entry per course feature NotificationCounter marks
     * visible. Visible entries are numbered consecutively from 1 in the order assignments, grades,
     * discussions, announcements. Example: with assignments hidden and the other three visible,
     * grades gets 1, discussions 2 and announcements 3; with all four visible they get 1 to 4.
     * onClick later looks for the "Dashboard ..." labels in each entry's iconUrl, and the grid's
     * count tasks use iconUrl as their key.
     */
    public static void loadGridItems(Context context) {
        // Cleared first so repeated calls, one per setupCoursesWidget, do not pile up entries. The
        // comparator-based TreeSet also drops any entry it judges equal to one already present.
        gridItems.clear();
        int index;
        // The starting index depends on assignments: 1 when it is shown, 0 otherwise. Either way,
        // the first visible feature after it still gets position 1.
        if (com.renrilor.south.florida.mobile.campuslife.NotificationCounter.isAssignmentsVisible()) {
            index = 1;
            LaunchConfig item = new LaunchConfig(CoursesScreen.class, context.getString(R.string.assignments),
                    R.drawable.img_academic_ico_assignments, 1, true, "Dashboard Assignments", null, "", null,
                    "Dashboard Assignments");
            item.dismissible = true;
            gridItems.add(item);
        } else {
            index = 0;
        }
        if (com.renrilor.south.florida.mobile.campuslife.NotificationCounter.isGradesVisible()) {
            index++;
            LaunchConfig item = new LaunchConfig(CoursesScreen.class, context.getString(R.string.grades),
                    R.drawable.img_academic_ico_grades, index, true, "Dashboard Grades", null, "", null,
                    "Dashboard Grades");
            item.dismissible = true;
            gridItems.add(item);
        }
        if (com.renrilor.south.florida.mobile.campuslife.NotificationCounter.isDiscussionsVisible()) {
            index++;
            LaunchConfig item = new LaunchConfig(CoursesScreen.class, context.getString(R.string.discussions),
                    R.drawable.img_academic_ico_discussions, index, true, "Dashboard Discussions", null, "", null,
                    "Dashboard Discussions");
            item.dismissible = true;
            gridItems.add(item);
        }
        // Announcements is last, so it takes index + 1 without advancing index.
        if (com.renrilor.south.florida.mobile.campuslife.NotificationCounter.isAnnouncementsVisible()) {
            LaunchConfig item = new LaunchConfig(CoursesScreen.class, context.getString(R.string.announcements),
                    R.drawable.img_academic_ico_announcements, index + 1, true, "Dashboard Announcements", null,
                    "", null, "Dashboard Announcements");
            item.dismissible = true;
            gridItems.add(item);
        }
    }

    // Shows the "more" link below the notifications list when there are more items than the list shows.
    private void updateFooter(View footer, int count) {
        if (footerLayout != null) {
            if (count != 0 && count > 6) {
                TextView linkText = (TextView) footerLayout.findViewById(R.id.dashboard_link_text_id);
                String label = getString(R.string.dashboard_campuslife_footer_label) + " (" + count + ")";
                SpannableString text = SpannableString.valueOf(label);
                // The span colors the whole label in the theme's link color.
                text.setSpan(new ForegroundColorSpan(Style.getTextLinkColor(this)), 0, label.length(), 17);
                linkText.setText(text);
                // onClick matches this tag to open NotificationsScreen, and the link text is wired
                // to onClick here.
                linkText.setTag(getString(R.string.notifications));
                linkText.setOnClickListener(this);
                footerLayout.findViewById(R.id.dashboard_link_container_id).setVisibility(View.VISIBLE);
                return;
            }
            footerLayout.findViewById(R.id.dashboard_link_container_id).setVisibility(View.GONE);
        }
    }

    /**
     * True only when the config exists and its "private" value is exactly "true". A null config or
     * any other value counts as public.
     */
    private boolean isPrivate(PlistDict config) {
        return config != null && "true".equals(config.getString("private"));
    }

    /**
     * A widget is enabled when ModuleConfig reports the module and the directory entry found by
     * track is visible. When no entry exists for the track, visibility defaults to true and only
     * the ModuleConfig check decides.
     */
    private boolean isWidgetEnabled(String moduleId, String moduleName, String track) {
        DirectoryItem module = ModuleRegistry.findByTrack(track);
        boolean visible = module != null ? module.isVisible() : true;
        return ModuleConfig.hasModule(moduleId, moduleName) && visible;
    }

    /**
     * Switches the notifications empty view between a loading label with a spinner and the
     * no-notifications label without one. It does nothing until emptyText is set in
     * setupNotificationsWidget, or when the layout has no progress view.
     */
    private void showLoading(boolean loading) {
        View progress = findViewById(R.id.empty_progress_id);
        if (progress == null || emptyText == null) {
            return;
        }
        if (loading) {
            emptyText.setText(R.string.loading);
            progress.setVisibility(View.VISIBLE);
        } else {
            emptyText.setText(R.string.no_notifications_text);
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Looks up the flag loadWidgetItems stored from module.getPrivate(). Only the four campus-life
     * categories get entries, so any other title, including the notifications tag, counts as not
     * private.
     */
    private boolean isPrivateWidget(String title) {
        return "true".equals(widgetFlags.get(title));
    }

    /**
     * Sizes the widget columns by layout weight: weight 1 with zero width shares the row, while
     * weight 0 with zero width takes no room. The courses column is shown or hidden instead of
     * resized. Notifications expand only when their flag is on and a session is active. Campus
     * life expands when at least one category is both flagged and enabled, the same test
     * setupCampusLifeWidget uses to build the pager, so the two must change together.
     */
    private void layoutWidgets() {
        LinearLayout.LayoutParams collapsed = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0.0F);
        LinearLayout.LayoutParams expanded = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0F);
        findViewById(R.id.grid_parent_container_id).setVisibility(coursesWidgetVisible ? View.VISIBLE : View.GONE);
        if (notificationsWidgetVisible && DashboardScreen.isSessionActive()) {
            findViewById(R.id.dashboard_notifications_container_id).setLayoutParams(expanded);
        } else {
            findViewById(R.id.dashboard_notifications_container_id).setLayoutParams(collapsed);
        }
        if (newsWidgetVisible && isWidgetEnabled(NewsModule.moduleName, NewsModule.rootVcName, Analytics.NEWS)
                || eventsWidgetVisible && isWidgetEnabled(EventsModule.moduleName, EventsModule.rootVcName, Analytics.EVENTS)
                || videosWidgetVisible && isWidgetEnabled(VideosNewsModule.moduleName, VideosNewsModule.rootVcName, Analytics.VIDEOS)
                || sportsWidgetVisible && isWidgetEnabled(SportsNewsModule.moduleName, SportsNewsModule.rootVcName, Analytics.SPORTS)) {
            findViewById(R.id.dashboard_campuslife_container_id).setLayoutParams(expanded);
            return;
        }
        findViewById(R.id.dashboard_campuslife_container_id).setLayoutParams(collapsed);
    }

    /**
     * Builds the courses grid only when a stored auth password exists and the courses module is
     * configured and visible. It rebuilds gridItems and, if the widget flag is on, calendar
     * settings exist and the module is enabled, stores their "url", publishes it as
     * DashboardScreen.feedUrl, attaches a new adapter and starts CoursesLoader. With an empty URL
     * nothing is attached and gridAdapter stays null, so onResume tries again. With the flag off
     * or settings missing, the grid is hidden.
     */
    private void setupCoursesWidget() {
        if (!CommonUtils.isEmpty(PropertyStore.getInstance().get("com.dub.app.auth_password"))
                && ModuleConfig.hasModule(CoursesModule.moduleName, CoursesModule.rootVcName)
                && DirectoryItem.isModuleVisible("CoursesModule")) {
            WidgetHolder holder = new WidgetHolder();
            holder.container = findViewById(R.id.grid_parent_container_id);
            // Must run before the adapter is created, because the adapter copies gridItems at
            // construction.
            loadGridItems(this);
            ExpandableHeightGridView grid = (ExpandableHeightGridView) holder.container.findViewById(R.id.dashboard_grid_id);
            boolean coursesEnabled = isWidgetEnabled(CoursesModule.moduleName, CoursesModule.rootVcName, Analytics.COURSES);
            PlistDict config = ModuleConfig.calendarSettings.getResource();
            if (coursesWidgetVisible && config != null && coursesEnabled) {
                coursesUrl = config.getString("url");
                if (!CommonUtils.isEmpty(coursesUrl)) {
                    DashboardScreen.feedUrl = coursesUrl;
                    grid.setExpanded(true);
                    gridAdapter = new CoursesGridAdapter(this, gridItems);
                    grid.setAdapter(gridAdapter);
                    gridAdapter.notifyDataSetChanged();
                    // Runs on the shared thread pool with refresh true and background false. Its
                    // completion drives the per-feature loaders and the grid refresh.
                    new CoursesLoader(this, coursesUrl, true, false)
                            .executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
                }
            } else {
                grid.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the notifications widget when theme settings exist and the user is either logged in
     * or the settings are not private. In that case the header, list, footer and adapter are
     * always set up. The header and the data load are turned on only when the notifications flag
     * is on and a session is active; otherwise the empty label is hidden and the list stays gone.
     */
    private void setupNotificationsWidget() {
        PlistDict config = ModuleConfig.themeSettings.getResource();
        if (config != null && (CommonUtil.isLoggedIn() || !isPrivate(config))) {
            WidgetHolder holder = new WidgetHolder();
            String title = getString(R.string.dashboard_notifications_label);
            holder.container = findViewById(R.id.dashboard_notifications_container_id);
            holder.header = holder.container.findViewById(R.id.list_expander_title_id);
            holder.header.setOnClickListener(this);
            TextView titleView = (TextView) holder.header.findViewById(R.id.list_expander_title_text_id);
            titleView.setTextColor(accentColor);
            titleView.setText(title);
            ImageView arrow = (ImageView) holder.header.findViewById(R.id.widget_arrow_indicator);
            arrow.setImageResource(R.drawable.img_btn_collapse);
            arrow.getDrawable().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
            arrow.setVisibility(View.GONE);
            holder.header.setTag(R.id.list_parent_container_id, holder);
            holder.header.setTag(title);
            holder.header.setVisibility(View.GONE);
            ListView list = (ListView) holder.container.findViewById(android.R.id.list);
            // Inflated against the list for its layout params but not attached. It is then added
            // as a footer before setAdapter, the order ListView requires on older Android
            // versions.
            footerLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.widget_dashboard_footer, list, false);
            // A count of zero hides the link until notifications arrive.
            updateFooter(footerLayout, 0);
            list.addFooterView(footerLayout);
            notificationsAdapter = new NotificationsAdapter();
            list.setAdapter(notificationsAdapter);
            // Starts hidden. Once an empty view is set below, the adapter's emptiness decides
            // whether the list or the empty view is shown.
            list.setVisibility(View.GONE);
            emptyText = (TextView) findViewById(R.id.empty_view_id);
            if (notificationsWidgetVisible && DashboardScreen.isSessionActive()) {
                holder.header.setVisibility(View.VISIBLE);
                list.setEmptyView(findViewById(R.id.empty_view_lyt_id));
                // Starts the first fetch with the loading label showing.
                loadNotifications();
                return;
            }
            // With the widget off, the empty label is hidden too, leaving the column blank.
            emptyText.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the loading state and starts AlertsTask. onAlertsUpdatedEvent clears the loading state
     * and refreshes the list when an ItemList event arrives.
     */
    private void loadNotifications() {
        showLoading(true);
        new AlertsTask().execute();
    }

    /**
     * The title comes from the first flagged category in the order news, events, videos, sports,
     * resolved through DashboardScreen.resolveCategory with the generic label as fallback. The
     * pager and tabs are built only when some category is flagged and enabled. loadWidgetItems
     * runs first because WidgetPagerAdapter copies the widgetFlags keys it fills.
     */
    private void setupCampusLifeWidget() {
        WidgetHolder holder = new WidgetHolder();
        String label = getString(R.string.dashboard_campuslife_label);
        String title;
        if (newsWidgetVisible) {
            title = DashboardScreen.resolveCategory(NewsModule.moduleName, NewsModule.rootVcName, label);
        } else if (eventsWidgetVisible) {
            title = DashboardScreen.resolveCategory(EventsModule.moduleName, EventsModule.rootVcName, label);
        } else if (videosWidgetVisible) {
            title = DashboardScreen.resolveCategory(VideosNewsModule.moduleName, VideosNewsModule.rootVcName, label);
        } else if (sportsWidgetVisible) {
            title = DashboardScreen.resolveCategory(SportsNewsModule.moduleName, SportsNewsModule.rootVcName, label);
        } else {
            title = label;
        }
        holder.container = findViewById(R.id.dashboard_campuslife_container_id);
        holder.header = holder.container.findViewById(R.id.sliding_expander_title_id);
        holder.header.setOnClickListener(this);
        TextView titleView = (TextView) holder.header.findViewById(R.id.sliding_expander_title_text_id);
        titleView.setTextColor(accentColor);
        titleView.setText(title);
        ImageView arrow = (ImageView) holder.header.findViewById(R.id.widget_arrow_indicator);
        arrow.setImageResource(R.drawable.img_btn_collapse);
        arrow.getDrawable().setColorFilter(accentColor, PorterDuff.Mode.MULTIPLY);
        arrow.setVisibility(View.GONE);
        // When the header's option text is present and numeric, it sets the per-widget item limit.
        // A non-numeric value is logged and leaves itemLimit unchanged, and WidgetPagerAdapter
        // later turns a zero limit into 3.
        TextView optionText = (TextView) holder.header.findViewById(R.id.sliding_expander_option_text_id);
        if (optionText != null) {
            String text = (String) optionText.getText();
            if (!CommonUtils.isEmpty(text)) {
                try {
                    itemLimit = Integer.parseInt(text);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        }
        holder.header.setTag(R.id.sliding_parent_container_id, holder);
        // The plain tag is the generic label, not the resolved title.
        holder.header.setTag(label);
        // Hidden here and shown again only on the path that builds the pager.
        holder.header.setVisibility(View.GONE);
        if (newsWidgetVisible && isWidgetEnabled(NewsModule.moduleName, NewsModule.rootVcName, Analytics.NEWS)
                || eventsWidgetVisible && isWidgetEnabled(EventsModule.moduleName, EventsModule.rootVcName, Analytics.EVENTS)
                || videosWidgetVisible && isWidgetEnabled(VideosNewsModule.moduleName, VideosNewsModule.rootVcName, Analytics.VIDEOS)
                || sportsWidgetVisible && isWidgetEnabled(SportsNewsModule.moduleName, SportsNewsModule.rootVcName, Analytics.SPORTS)) {
            loadWidgetItems();
            // Created right after loadWidgetItems, since its tab list is fixed at construction
            // from widgetFlags.
            WidgetPagerAdapter pagerAdapter = new WidgetPagerAdapter(getSupportFragmentManager());
            ViewPager pager = (ViewPager) findViewById(R.id.dashboard_pager);
            pager.setVisibility(View.VISIBLE);
            // A limit of 4 keeps every other page alive when there are at most four tabs, so
            // swiping does not recreate fragments.
            pager.setOffscreenPageLimit(4);
            pager.setAdapter(pagerAdapter);
            // Declared final so the anonymous colorizer can capture it; tab text and indicator
            // share this color.
            final int tabTextColor = Style.getActionbarOverflowColor(this);
            SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.dashboard_sliding_tabs);
            tabs.setTextColor(tabTextColor);
            tabs.setDistributeEvenly(true);
            tabs.setBackgroundDrawable(BackgroundLayout.createFallbackBackground(this));
            tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
                @Override
                public int getIndicatorColor(int position) {
                    return tabTextColor;
                }
            });
            tabs.setViewPager(pager);
            tabs.setVisibility(View.VISIBLE);
            holder.header.setVisibility(View.VISIBLE);
            return;
        }
        ((ViewPager) findViewById(R.id.dashboard_pager)).setVisibility(View.GONE);
    }

    /**
     * Clears the stored auth password preference and, if a side-bar activity is registered, resets
     * its activity group for this screen's track extra. Any exception is logged rather than
     * thrown.
     */
    private void resetLogin() {
        try {
            PushNotificationStateStore.savePushPreference(this, "com.dub.app.auth_password", null);
            if (PushNotificationStateStore.sideBarActivity != null) {
                PushNotificationStateStore.sideBarActivity.resetActivityGroup(getIntent().getStringExtra("track"));
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
    }

    /**
     * Matches the requested title case-insensitively against the localized category names and
     * returns the live list. An unrecognized title gives null.
     */
    @Override
    public ArrayList<PlistDict> getItems(String title) {
        if (title.equalsIgnoreCase(getString(R.string.news))) {
            return newsItems;
        }
        if (title.equalsIgnoreCase(getString(R.string.sports))) {
            return sportsItems;
        }
        if (title.equalsIgnoreCase(getString(R.string.videos))) {
            return videoItems;
        }
        if (title.equalsIgnoreCase(getString(R.string.events))) {
            return eventItems;
        }
        return null;
    }

    @Override
    public void loadImage(String url, ImageView image) {
        imageLoader.loadImage(url, image);
    }

    /**
     * A second registration under the same key replaces the first.
     */
    @Override
    public void register(String key, ProgressTask task) {
        tasks.put(key, new WeakReference<>(task));
    }

    /**
     * Returns null for a key never registered. A returned reference may also hold null once its
     * task has been collected.
     */
    @Override
    public WeakReference<ProgressTask> lookup(String key) {
        return tasks.get(key);
    }

    /**
     * Handles each category whose flag is on and whose module is enabled. It clears that
     * category's list, reads its settings resource and window values, and keeps each item that
     * ItemFilter allows, whose "visible" is "true", whose module is visible, and that is either
     * not private or viewed by a logged-in user. Skipped categories keep their previous lists. A
     * category gets a tab key and banner title only when a directory entry exists for its track.
     */
    public void loadWidgetItems() {
        // Cleared up front so categories no longer enabled drop out of the tab list built from
        // widgetFlags.
        widgetFlags.clear();
        bannerTitles.clear();
        if (newsWidgetVisible && isWidgetEnabled(NewsModule.moduleName, NewsModule.rootVcName, Analytics.NEWS)) {
            newsItems.clear();
            boolean loggedIn = CommonUtil.isLoggedIn();
            PlistDict config = ModuleConfig.userSettings.getResource();
            // rssWindowDays overrides the news default of 365 only when present.
            String windowDays = config.getString("rssWindowDays");
            if (windowDays != null) {
                newsWindowDays = Integer.parseInt(windowDays);
            }
            // A missing Items array is treated as empty, which still records the tab.
            PlistDict[] items = config.getDictArray("Items");
            if (items == null) {
                items = new PlistDict[0];
            }
            DirectoryItem module = ModuleRegistry.findByTrack(Analytics.NEWS);
            if (module != null) {
                // Example: an item with visible "true" and private "true" is kept for a logged-in
                // user but dropped for a guest. An item with visible "false" is dropped for
                // everyone.
                for (PlistDict item : items) {
                    if (ItemFilter.isAllowed(Analytics.NEWS, item.getString("title")) && "true".equals(item.getString("visible"))
                            && module.isVisible() && (!"true".equals(item.getString("private")) || loggedIn)) {
                        newsItems.add(item);
                    }
                }
                String bannerTitle = module.getTitle();
                // Falls back to the localized category name when the module has no title.
                String shownTitle = bannerTitle == null ? getString(R.string.news) : bannerTitle;
                bannerTitles.put(getString(R.string.news), shownTitle);
                widgetFlags.put(getString(R.string.news), module.getPrivate());
            }
        }
        if (eventsWidgetVisible && isWidgetEnabled(EventsModule.moduleName, EventsModule.rootVcName, Analytics.EVENTS)) {
            eventItems.clear();
            boolean loggedIn = CommonUtil.isLoggedIn();
            // Events read their windows from the main settings and write them into the shared
            // AppSettings fields rather than into fields of this activity.
            PlistDict config = ModuleConfig.mainSettings.getResource();
            String windowDays = config.getString("eventsWindowDays");
            if (windowDays != null) {
                AppSettings.eventsWindowDays = Integer.parseInt(windowDays);
            }
            String windowSize = config.getString("eventsWindowSize");
            if (windowSize != null) {
                AppSettings.eventsWindowSize = Integer.parseInt(windowSize);
            }
            PlistDict[] items = config.getDictArray("Items");
            if (items == null) {
                items = new PlistDict[0];
            }
            DirectoryItem module = ModuleRegistry.findByTrack(Analytics.EVENTS);
            if (module != null) {
                for (PlistDict item : items) {
                    if (ItemFilter.isAllowed(Analytics.EVENTS, item.getString("title")) && "true".equals(item.getString("visible"))
                            && module.isVisible() && (!"true".equals(item.getString("private")) || loggedIn)) {
                        eventItems.add(item);
                    }
                }
                String bannerTitle = module.getTitle();
                String shownTitle = bannerTitle == null ? getString(R.string.events) : bannerTitle;
                bannerTitles.put(getString(R.string.events), shownTitle);
                widgetFlags.put(getString(R.string.events), module.getPrivate());
            }
        }
        if (videosWidgetVisible && isWidgetEnabled(VideosNewsModule.moduleName, VideosNewsModule.rootVcName, Analytics.VIDEOS)) {
            videoItems.clear();
            boolean loggedIn = CommonUtil.isLoggedIn();
            PlistDict config = ModuleConfig.libraryFeedSettings.getResource();
            String windowDays = config.getString("rssWindowDays");
            if (windowDays != null) {
                videosWindowDays = Integer.parseInt(windowDays);
            }
            PlistDict[] items = config.getDictArray("Items");
            if (items == null) {
                items = new PlistDict[0];
            }
            DirectoryItem module = ModuleRegistry.findByTrack(Analytics.VIDEOS);
            if (module != null) {
                for (PlistDict item : items) {
                    String itemTitle = item.getString("title");
                    if (ItemFilter.isAllowed(Analytics.VIDEOS, itemTitle) && "true".equals(item.getString("visible"))
                            && module.isVisible() && (!"true".equals(item.getString("private")) || loggedIn)) {
                        // Ensures each kept video title has an entry in announcementArrayByTerm,
                        // seeding an empty array when none exists and leaving existing entries
                        // alone.
                        if ((Feed.FeedEntry[]) PushNotificationStateStore.announcementArrayByTerm.get(itemTitle) == null) {
                            PushNotificationStateStore.announcementArrayByTerm.put(itemTitle, new Feed.FeedEntry[0]);
                        }
                        videoItems.add(item);
                    }
                }
                String bannerTitle = module.getTitle();
                String shownTitle = bannerTitle == null ? getString(R.string.videos) : bannerTitle;
                bannerTitles.put(getString(R.string.videos), shownTitle);
                widgetFlags.put(getString(R.string.videos), module.getPrivate());
            }
        }
        if (sportsWidgetVisible && isWidgetEnabled(SportsNewsModule.moduleName, SportsNewsModule.rootVcName, Analytics.SPORTS)) {
            sportsItems.clear();
            boolean loggedIn = CommonUtil.isLoggedIn();
            PlistDict config = ModuleConfig.feedSettings.getResource();
            String windowDays = config.getString("rssWindowDays");
            if (windowDays != null) {
                sportsWindowDays = Integer.parseInt(windowDays);
            }
            PlistDict[] items = config.getDictArray("Items");
            if (items == null) {
                items = new PlistDict[0];
            }
            DirectoryItem module = ModuleRegistry.findByTrack(Analytics.SPORTS);
            if (module != null) {
                for (PlistDict item : items) {
                    if (ItemFilter.isAllowed(Analytics.SPORTS, item.getString("title")) && "true".equals(item.getString("visible"))
                            && module.isVisible() && (!"true".equals(item.getString("private")) || loggedIn)) {
                        sportsItems.add(item);
                    }
                }
                String bannerTitle = module.getTitle();
                String shownTitle = bannerTitle == null ? getString(R.string.sports) : bannerTitle;
                bannerTitles.put(getString(R.string.sports), shownTitle);
                widgetFlags.put(getString(R.string.sports), module.getPrivate());
            }
        }
    }

    /**
     * Called by CoursesLoader when a private module is open without a login.
     */
    @Override
    public void runPendingLogout() {
        resetLogin();
    }

    /**
     * Delivered on the main thread, and ignored once the activity is finishing. The loading label
     * is cleared even for a null event; for a non-null event, both adapters then re-read their
     * data through notifyDataSetChanged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAlertsUpdatedEvent(ItemList event) {
        if (isFinishing()) {
            return;
        }
        showLoading(false);
        if (event == null) {
            return;
        }
        if (notificationsAdapter != null) {
            notificationsAdapter.notifyDataSetChanged();
        }
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Finishes directly instead of going through the default back handling.
     */
    @Override
    public void onBackPressed() {
        super.finish();
    }

    /**
     * Subscribed without a thread mode, so it may run on the posting thread; the grid work is
     * therefore posted to the main looper. invalidateViews makes the grid rebind its cells, and
     * each rebound dismissible cell starts a fresh BadgeCountTask.
     */
    @Subscribe
    public void onBadgeCountChangedEvent(TitleHolder event) {
        if (isFinishing()) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ExpandableHeightGridView grid = (ExpandableHeightGridView) TabletDashboardScreen.this.findViewById(R.id.dashboard_grid_id);
                if (grid != null) {
                    grid.invalidateViews();
                }
            }
        });
    }

    /**
     * Drops a click that comes within 1000 ms of the last accepted one, and only accepted clicks
     * update lastClickTime. Example: clicks at 5000, 5600 and 6100 ms run the first and third. The
     * view id then selects the target screen.
     */
    @Override
    public void onClick(View view) {
        if (SystemClock.elapsedRealtime() - lastClickTime < 1000L) {
            return;
        }
        lastClickTime = SystemClock.elapsedRealtime();
        switch (view.getId()) {
            case R.id.action_header_navigation_id:
            case R.id.header_button_left_id:
                finish();
                return;
            // The link's tag names the target category. Before launching, a tag that widgetFlags
            // marks private needs a stored password. Without one, a login screen opens for request
            // code 5 when auto-logout settings exist; otherwise a short toast says the module is
            // private. When a side-bar activity is present, the intent is routed through it
            // instead of being started here.
            case R.id.dashboard_link_text_id: {
                String tag = (String) view.getTag();
                if (CommonUtils.isEmpty(tag)) {
                    return;
                }
                Intent intent = null;
                if (tag.equalsIgnoreCase(getString(R.string.news))) {
                    intent = new Intent(this, NewsScreen.class);
                    if (bannerTitles != null && bannerTitles.get(getString(R.string.news)) != null) {
                        intent.putExtra("com.dub.app.banner_title", bannerTitles.get(getString(R.string.news)));
                    }
                    intent.putExtra("track", Analytics.NEWS);
                    Analytics.getInstance().trackEvent("Dashboard_News");
                } else if (tag.equalsIgnoreCase(getString(R.string.sports))) {
                    intent = new Intent(this, SportsNewsScreen.class);
                    if (bannerTitles != null && bannerTitles.get(getString(R.string.sports)) != null) {
                        intent.putExtra("com.dub.app.banner_title", bannerTitles.get(getString(R.string.sports)));
                    }
                    intent.putExtra("track", Analytics.SPORTS);
                    Analytics.getInstance().trackEvent("Dashboard_Sports");
                } else if (tag.equalsIgnoreCase(getString(R.string.videos))) {
                    intent = new Intent(this, VideosNewsScreen.class);
                    if (bannerTitles != null && bannerTitles.get(getString(R.string.videos)) != null) {
                        intent.putExtra("com.dub.app.banner_title", bannerTitles.get(getString(R.string.videos)));
                    }
                    intent.putExtra("track", Analytics.VIDEOS);
                    Analytics.getInstance().trackEvent("Dashboard_Videos");
                } else if (tag.equalsIgnoreCase(getString(R.string.events))) {
                    // Events open the tablet variant when TabletHelper reports a tablet, and the
                    // phone activity otherwise.
                    Class eventsScreen = TabletHelper.isTablet(this) ? TabletEventsActivity.class : EventsActivity.class;
                    intent = new Intent(this, eventsScreen);
                    if (bannerTitles != null && bannerTitles.get(getString(R.string.events)) != null) {
                        intent.putExtra("com.dub.app.banner_title", bannerTitles.get(getString(R.string.events)));
                    }
                    intent.putExtra("track", Analytics.EVENTS);
                    Analytics.getInstance().trackEvent("Dashboard_Events");
                } else if (tag.equalsIgnoreCase(getString(R.string.notifications))) {
                    intent = new Intent(this, NotificationsScreen.class);
                    intent.putExtra("track", Analytics.NOTIFICATIONS);
                    Analytics.getInstance().trackEvent("Dashboard_Notifications");
                }
                // Private widgets need a login first.
                if (isPrivateWidget(tag) && CommonUtils.isEmpty(PropertyStore.getInstance().get("com.dub.app.auth_password"))) {
                    if (ModuleConfig.autoLogoutSettings.getResource() != null) {
                        Intent loginIntent;
                        // A non-empty ssoUrl picks the web login, cleared to top with a Cancel
                        // label; otherwise the native login opens with a Back label.
                        if (!CommonUtils.isEmpty(ModuleConfig.autoLogoutSettings.getResource().getString("ssoUrl"))) {
                            PushNotificationStateStore.isUpdateAvailable = true;
                            loginIntent = new Intent(this, WebLoginScreen.class);
                            loginIntent.putExtra("com.dub.app.banner_button_label", getString(R.string.cancel));
                            loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        } else {
                            loginIntent = new Intent(this, LoginScreen.class);
                            loginIntent.putExtra("com.dub.app.banner_button_label", getString(R.string.back));
                        }
                        startActivityForResult(loginIntent, 5);
                        Analytics.getInstance().trackEvent(Analytics.LOGIN);
                        return;
                    }
                    Toast.makeText(this, tag + " " + getString(R.string.private_stmt), Toast.LENGTH_SHORT).show();
                    return;
                }
                if (PushNotificationStateStore.sideBarActivity != null) {
                    // The extra marks the intent as routed, and the side-bar activity starts it.
                    intent.putExtra("routeViaSideBar", true);
                    PushNotificationStateStore.sideBarActivity.startRoutedActivity(intent);
                    return;
                }
                startActivity(intent);
                return;
            }
            // The grid cell's tag is its LaunchConfig, set in CoursesGridAdapter.getView. iconUrl
            // is checked for the assignments, grades and discussions labels in turn, and anything
            // else opens announcements. Discussions open the threaded screen when isEditMode is
            // set. The current term course, when found, is passed under both term extras.
            case R.id.grid_item_container_id: {
                LaunchConfig item = (LaunchConfig) view.getTag();
                Intent intent;
                String event;
                if (item.iconUrl.contains("Dashboard Assignments")) {
                    intent = new Intent(this, CoursesAssignmentsScreen.class);
                    event = "Dashboard_Assignments";
                } else if (item.iconUrl.contains("Dashboard Grades")) {
                    intent = new Intent(this, CoursesGradesScreen.class);
                    event = "Dashboard_Grades";
                } else if (item.iconUrl.contains("Dashboard Discussions")) {
                    if (PushNotificationStateStore.isEditMode) {
                        intent = new Intent(this, CoursesThreadedDiscussionsScreen.class);
                    } else {
                        intent = new Intent(this, CoursesDiscussionsScreen.class);
                    }
                    event = "Dashboard_Discussions";
                } else {
                    intent = new Intent(this, CoursesAnnouncementsScreen.class);
                    event = "Dashboard_Announcements";
                }
                String term = com.renrilor.south.florida.mobile.campuslife.NotificationCounter.findCurrentTermCourse();
                if (!CommonUtils.isEmpty(term)) {
                    intent.putExtra("com.dub.app.course.sectionterm", term);
                    intent.putExtra("com.dub.app.class.termNo", term);
                }
                intent.putExtra("com.dub.app.banner_title", getString(R.string.detail));
                // An instance of the target screen that is already open is reused, not stacked.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                Analytics.getInstance().trackEvent(event);
                return;
            }
            // Feed rows carry their FeedEntry as their tag. The entry is stored in the shared
            // selectedFeedEntry before the link check, so an entry with an empty link is still
            // stored but opens nothing.
            case R.id.list_item_2_id: {
                PushNotificationStateStore.selectedFeedEntry = (Feed.FeedEntry) view.getTag();
                String link = PushNotificationStateStore.selectedFeedEntry.getLink();
                if (CommonUtils.isEmpty(link)) {
                    return;
                }
                Intent intent = new Intent(this, WebScreenNew.class);
                intent.putExtra("com.dub.app.web_url", link);
                intent.putExtra("com.dub.app.banner_title", getString(R.string.detail));
                intent.putExtra("com.dub.app.share_title", PushNotificationStateStore.selectedFeedEntry.getTitle());
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                Analytics.getInstance().trackEvent("Dashboard_News_Detail");
                return;
            }
            // The clicked child's parent row holds the position under R.id.INDEX and the
            // notification as its plain tag, both set in NotificationsAdapter.getView. The
            // position goes into pendingCount, and notificationOpened is set only for a
            // notification with a non-empty unique key. The list is refreshed before the detail
            // screen opens.
            case R.id.list_item_fragment_id: {
                View row = (View) view.getParent();
                PushNotificationStateStore.pendingCount = (Integer) row.getTag(R.id.INDEX);
                Notification notification = (Notification) row.getTag();
                if (notification != null && !CommonUtils.isEmpty(notification.getUniqueKey())) {
                    PushNotificationStateStore.notificationOpened = true;
                }
                if (notificationsAdapter != null) {
                    notificationsAdapter.notifyDataSetChanged();
                }
                Intent intent = new Intent(this, NotificationDetailScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                super.startActivity(intent);
                Analytics.getInstance().trackEvent("Dashboard_Notification_Detail");
                return;
            }
            default:
                return;
        }
    }

    /**
     * Sets up the window and header, then reads each widget flag from the notification settings.
     * Any present value other than "false", in any case, turns a widget on: "yes" is on, "FALSE"
     * is off and a missing key is off. The courses flag also needs at least one course feature to
     * be visible. The courses and notifications widgets are built later, in onResume, which
     * follows onCreate.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The feature must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_dashboard);
        // Uses the banner-title extra, or the dashboard string when that extra is absent.
        String title = getIntent().getStringExtra("com.dub.app.banner_title");
        if (title == null) {
            title = getString(R.string.dashboard);
        }
        // Compact layouts get the plain header; others get the action header with a home label.
        if (shouldUseCompactLayout()) {
            setupHeader(title, this);
        } else {
            setupActionHeader(title, getString(R.string.home), this);
        }
        setHeaderButtonsVisible(false, false, false);
        privateModule = getIntent().getBooleanExtra("com.dub.app.vanilla.module_private", false);
        accentColor = Style.getAppThemeColor(this);
        if (ModuleConfig.notificationSettings.getResource() != null) {
            String courses = ModuleConfig.notificationSettings.getResource().getString("coursesWidgetVisible");
            coursesWidgetVisible = courses != null && !courses.equalsIgnoreCase("false")
                    && (com.renrilor.south.florida.mobile.campuslife.NotificationCounter.isAnnouncementsVisible()
                    || com.renrilor.south.florida.mobile.campuslife.NotificationCounter.isAssignmentsVisible()
                    || com.renrilor.south.florida.mobile.campuslife.NotificationCounter.isDiscussionsVisible()
                    || com.renrilor.south.florida.mobile.campuslife.NotificationCounter.isGradesVisible());
            String notifications = ModuleConfig.notificationSettings.getResource().getString("notificationsWidgetVisible");
            notificationsWidgetVisible = notifications != null && !notifications.equalsIgnoreCase("false");
            String news = ModuleConfig.notificationSettings.getResource().getString("newsWidgetVisible");
            newsWidgetVisible = news != null && !news.equalsIgnoreCase("false");
            String events = ModuleConfig.notificationSettings.getResource().getString("eventsWidgetVisible");
            eventsWidgetVisible = events != null && !events.equalsIgnoreCase("false");
            String videos = ModuleConfig.notificationSettings.getResource().getString("videosWidgetVisible");
            videosWidgetVisible = videos != null && !videos.equalsIgnoreCase("false");
            String sports = ModuleConfig.notificationSettings.getResource().getString("sportsWidgetVisible");
            sportsWidgetVisible = sports != null && !sports.equalsIgnoreCase("false");
        }
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(this, "thumbs");
        // Sizes the thumbnail memory cache at 25 percent, as computed by ImageCacheParams for this
        // context.
        cacheParams.setMemCacheSizePercent(this, 0.25F);
        imageLoader = new ImageLoader(this, 100, 80);
        imageLoader.setLoadingImage(R.drawable.icon_news_item);
        imageLoader.setFadeIn(false);
        imageLoader.addImageCache(this, cacheParams);
        // layoutWidgets runs before any widget setup so the columns already have their weights;
        // setupCampusLifeWidget is the only widget built here.
        layoutWidgets();
        setupCampusLifeWidget();
    }

    /**
     * Unregisters before the superclass teardown; registration happens in onStart.
     */
    @Override
    protected void onDestroy() {
        EventBusHelper.unregister(this);
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {}

    /**
     * Reads the view id and discards it; taps are handled by the onClick listeners the adapters
     * set.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        view.getId();
    }

    /**
     * May arrive off the main thread, so the work is posted to the main looper. After a login,
     * widgets whose adapters are still null are built, and widgets already built are left as they
     * are.
     */
    @Subscribe
    public void onLoggedInEvent(LoggedInEvent event) {
        if (isFinishing()) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (TabletDashboardScreen.this.gridAdapter == null) {
                    TabletDashboardScreen.this.setupCoursesWidget();
                }
                if (TabletDashboardScreen.this.notificationsAdapter == null) {
                    TabletDashboardScreen.this.setupNotificationsWidget();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Refreshes each built widget or tries to build a missing one. On the first resume after
     * onCreate, this is where the courses grid and notifications list are first created.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        } else {
            setupCoursesWidget();
        }
        if (notificationsAdapter != null) {
            notificationsAdapter.notifyDataSetChanged();
            return;
        }
        setupNotificationsWidget();
    }

    /**
     * Registered here and unregistered in onDestroy, so events reach the activity from start until
     * destruction.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EventBusHelper.register(this);
    }

    /**
     * Tab order is the iteration order of widgetFlags' key set, taken once at construction;
     * because it is a HashMap, that order does not follow insertion order. Each tab's fragment is
     * created on first request and cached by title.
     */
    private class WidgetPagerAdapter extends FragmentPagerAdapter implements ViewPager.OnPageChangeListener {
        private final String[] titles = TabletDashboardScreen.widgetFlags.keySet().toArray(new String[0]);
        /**
         * Caches fragments by tab title so getItem returns the same instance each time.
         */
        private LinkedHashMap<String, Fragment> fragments = new LinkedHashMap<>();

        private WidgetPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        /**
         * Turns an item limit of zero into 3 before building. News, videos and sports use that
         * limit in descending order, each with its own day window. Events always use 4 items,
         * ascending, over 365 days. An unknown title gives null.
         */
        private Fragment createFragment(String title) {
            if (TabletDashboardScreen.itemLimit == 0) {
                TabletDashboardScreen.itemLimit = 3;
            }
            if (title.equalsIgnoreCase(TabletDashboardScreen.this.getString(R.string.news))) {
                return DashboardNewsFragment.newInstance(null, TabletDashboardScreen.itemLimit, "descending", false, false,
                        TabletDashboardScreen.this.newsWindowDays);
            }
            if (title.equalsIgnoreCase(TabletDashboardScreen.this.getString(R.string.events))) {
                return DashboardEventsFragment.newInstance(null, 4, "ascending", false, false, 365);
            }
            if (title.equalsIgnoreCase(TabletDashboardScreen.this.getString(R.string.videos))) {
                return DashboardVideosFragment.newInstance(null, TabletDashboardScreen.itemLimit, "descending", false, false,
                        TabletDashboardScreen.this.videosWindowDays);
            }
            if (title.equalsIgnoreCase(TabletDashboardScreen.this.getString(R.string.sports))) {
                return DashboardSportsFragment.newInstance(null, TabletDashboardScreen.itemLimit, "descending", false, false,
                        TabletDashboardScreen.this.sportsWindowDays);
            }
            return null;
        }

        @Override
        public void onPageSelected(int position) {}

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageScrollStateChanged(int state) {}

        /**
         * At most four, since widgetFlags only receives the four category keys.
         */
        @Override
        public int getCount() {
            return titles.length;
        }

        /**
         * Positions outside 0 to 3 give null. Other positions return the cached fragment, or
         * create and cache one.
         */
        @Override
        public Fragment getItem(int position) {
            if (position < 0 || position > 3) {
                return null;
            }
            String title = titles[position];
            if (fragments.containsKey(title)) {
                return fragments.get(title);
            }
            Fragment fragment = createFragment(title);
            fragments.put(title, fragment);
            return fragment;
        }

        /**
         * Shows the module's banner title when one was recorded, and the raw key otherwise.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            if (TabletDashboardScreen.this.bannerTitles != null && TabletDashboardScreen.this.bannerTitles.get(titles[position]) != null) {
                return (CharSequence) TabletDashboardScreen.this.bannerTitles.get(titles[position]);
            }
            return titles[position];
        }
    }

    /**
     * Backs the notification list with a snapshot from NotificationStore, replaced on each
     * notifyDataSetChanged. getCount caps the rows at six, while notificationCount gives the full
     * total for the footer.
     */
    private class NotificationsAdapter extends BaseAdapter {
        /**
         * Time bounds for the Today and Yesterday labels, computed once in the constructor by
         * initDates.
         */
        long now;
        long todayStart;
        long yesterday;
        long yesterdayStart;
        private Notification[] notifications;
        long yesterdayEnd = 0L;

        private NotificationsAdapter() {
            initDates();
        }

        /**
         * Uncapped total for the footer label; zero when nothing has loaded.
         */
        private int notificationCount() {
            if (notifications == null) {
                return 0;
            }
            return notifications.length;
        }

        /**
         * Today covers todayStart through now as captured at construction, and Yesterday covers
         * yesterdayStart to yesterdayEnd. Any other time gets an M/d/yy date from formatGmtDate.
         * Because both day starts are one minute past midnight, a time in the first minute of
         * today falls after yesterdayEnd and before todayStart, so it shows as a date.
         */
        private String formatTime(long time) {
            if (time >= todayStart && time <= now) {
                return "Today";
            }
            if (time >= yesterdayStart && time <= yesterdayEnd) {
                return "Yesterday";
            }
            return CommonUtil.formatGmtDate("M/d/yy", time);
        }

        /**
         * Styles the arrow and the unread badge, then strips any HTML from the title with
         * Jsoup.clean and an empty whitelist so only text remains. The badge shows when the viewed
         * map has no non-empty value for the notification's unique key. The date is left blank for
         * a timestamp of 0.
         */
        private void bindView(View view, int position) {
            ImageView arrow = (ImageView) view.findViewById(R.id.arrow);
            arrow.setVisibility(View.VISIBLE);
            if (Style.hasThemeColor()) {
                arrow.setColorFilter(Style.getAppThemeColor(view.getContext()));
            }
            TextView unreadBadge = (TextView) view.findViewById(R.id.list_read_image_id);
            if (unreadBadge != null) {
                unreadBadge.setVisibility(View.GONE);
                Drawable drawable = TabletDashboardScreen.this.getResources().getDrawable(R.drawable.count_shape);
                drawable.setColorFilter(Style.getModuleBadgeBackgroundColor(TabletDashboardScreen.this), PorterDuff.Mode.SRC_IN);
                unreadBadge.setBackgroundDrawable(drawable);
                unreadBadge.setShadowLayer(0.1F, 0.0F, 0.0F, Style.getTextModuleIconShadowColor(TabletDashboardScreen.this));
            }
            TextView messageView = (TextView) view.findViewById(R.id.courses_list_item_text1_id);
            String message = notifications[position].getTitle();
            if (message == null) {
                message = "";
            }
            if (messageView != null) {
                messageView.setText(Jsoup.clean(message, new Whitelist()));
            }
            // Notifications without a read mark show the unread badge.
            if (CommonUtils.isEmpty((String) PushNotificationStateStore.getViewedMapNotifications(TabletDashboardScreen.this)
                    .get(notifications[position].getUniqueKey())) && unreadBadge != null) {
                unreadBadge.setVisibility(View.VISIBLE);
            }
            long timestamp = notifications[position].getUpdatedTime();
            TextView dateView = (TextView) view.findViewById(R.id.courses_list_item_text2_id);
            String date = timestamp == 0L ? "" : formatTime(timestamp);
            if (dateView != null) {
                dateView.setText(date);
            }
        }

        /**
         * Calendar.HOUR is the 12-hour field, so HOUR 0 with AM_PM 0 is midnight, and minute 1
         * makes todayStart 00:01:00.000 today. Yesterday starts from now minus 24 hours and gets
         * the same 00:01. Setting HOUR 11, 59:59 and PM then makes yesterdayEnd 23:59:59.000 of
         * that day.
         */
        private void initDates() {
            Calendar calendar = Calendar.getInstance();
            now = calendar.getTimeInMillis();
            calendar.set(Calendar.HOUR, 0);
            calendar.set(Calendar.MINUTE, 1);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.AM_PM, 0);
            todayStart = calendar.getTimeInMillis();
            yesterday = now - DateUtils.DAY_IN_MILLIS;
            calendar.setTimeInMillis(yesterday);
            calendar.set(Calendar.HOUR, 0);
            calendar.set(Calendar.MINUTE, 1);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.AM_PM, 0);
            yesterdayStart = calendar.getTimeInMillis();
            calendar.set(Calendar.HOUR, 11);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.AM_PM, 1);
            yesterdayEnd = calendar.getTimeInMillis();
        }

        /**
         * Shows at most six rows: nine notifications give 6, four give 4, and none loaded gives 0.
         */
        @Override
        public int getCount() {
            if (notifications == null) {
                return 0;
            }
            return notifications.length < 6 ? notifications.length : 6;
        }

        /**
         * Expects a position within the array; only a missing array is handled.
         */
        @Override
        public Object getItem(int position) {
            if (notifications == null) {
                return null;
            }
            return notifications[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a row once and wires both the row and its inner fragment view to the activity's
         * onClick. When the position is in range, it binds the row and tags it with the position
         * and the notification, which onClick reads back from the inner view's parent.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
                view = TabletDashboardScreen.this.getLayoutInflater()
                        .inflate(R.layout.widget_list_item_courses_details, null);
                view.setOnClickListener(TabletDashboardScreen.this);
                view.findViewById(R.id.list_item_fragment_id).setOnClickListener(TabletDashboardScreen.this);
            }
            if (notifications != null && notifications.length > position) {
                bindView(view, position);
                view.setTag(R.id.INDEX, Integer.valueOf(position));
                view.setTag(notifications[position]);
            }
            return view;
        }

        /**
         * Re-reads NotificationStore and updates the footer count before notifying observers, so
         * every refresh from the activity picks up the latest notifications.
         */
        @Override
        public void notifyDataSetChanged() {
            notifications = NotificationStore.getNotifications().toArray(new Notification[0]);
            TabletDashboardScreen.this.updateFooter(TabletDashboardScreen.this.footerLayout, notificationCount());
            super.notifyDataSetChanged();
        }
    }

    /**
     * Reloads the threaded discussion keys. On completion it refreshes the grid if the activity is
     * still alive and the adapter exists; its onPostExecute replaces the parent's without calling
     * it.
     */
    private class ThreadedDiscussionsLoader extends DiscussionKeysTask {
        private ThreadedDiscussionsLoader(TabletDashboardScreen screen, String url, boolean refresh, boolean background) {
            super(screen, url, refresh, background, "descending");
        }

        @Override
        protected void onPostExecute(Object result) {
            if (!TabletDashboardScreen.this.isFinishing() && TabletDashboardScreen.this.gridAdapter != null) {
                TabletDashboardScreen.this.gridAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Clears the shared selectedAnnouncements collection before the fetch, and refreshes the grid
     * afterwards under the same guard as the other loaders.
     */
    private class DiscussionsLoader extends DiscussionsTask {
        private DiscussionsLoader(TabletDashboardScreen screen, String url, boolean refresh, boolean background) {
            super(screen, url, refresh, background, "descending");
        }

        @Override
        protected void onPostExecute(Object result) {
            if (!TabletDashboardScreen.this.isFinishing() && TabletDashboardScreen.this.gridAdapter != null) {
                TabletDashboardScreen.this.gridAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPreExecute() {
            PushNotificationStateStore.selectedAnnouncements.clear();
        }
    }

    /**
     * Clears the shared courseGrades before the fetch, and refreshes the grid once it finishes if
     * the activity and adapter are still there.
     */
    private class GradesLoader extends GradesTask {
        private GradesLoader(TabletDashboardScreen screen, String url, boolean refresh, boolean background) {
            super(screen, url, refresh, background, "descending");
        }

        @Override
        protected void onPostExecute(Object result) {
            if (!TabletDashboardScreen.this.isFinishing() && TabletDashboardScreen.this.gridAdapter != null) {
                TabletDashboardScreen.this.gridAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPreExecute() {
            PushNotificationStateStore.courseGrades.clear();
        }
    }

    /**
     * Follows the same pattern, clearing the shared courseAssignments before the fetch.
     */
    private class AssignmentsLoader extends AssignmentsTask {
        private AssignmentsLoader(TabletDashboardScreen screen, String url, boolean refresh, boolean background) {
            super(screen, url, refresh, background, "descending");
        }

        @Override
        protected void onPostExecute(Object result) {
            if (!TabletDashboardScreen.this.isFinishing() && TabletDashboardScreen.this.gridAdapter != null) {
                TabletDashboardScreen.this.gridAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPreExecute() {
            PushNotificationStateStore.courseAssignments.clear();
        }
    }

    /**
     * Follows the same pattern, clearing pendingAnnouncements before the fetch.
     */
    private class AnnouncementsLoader extends AnnouncementsTask {
        private AnnouncementsLoader(TabletDashboardScreen screen, String url, boolean refresh, boolean background) {
            super(screen, url, refresh, background, "descending");
        }

        @Override
        protected void onPostExecute(Object result) {
            if (!TabletDashboardScreen.this.isFinishing() && TabletDashboardScreen.this.gridAdapter != null) {
                TabletDashboardScreen.this.gridAdapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onPreExecute() {
            PushNotificationStateStore.pendingAnnouncements.clear();
        }
    }

    /**
     * Fetches the course list and, once it arrives, fans out to the per-feature loaders. It keeps
     * the screen and refresh flag so those loaders get the same refresh setting.
     */
    private class CoursesLoader extends CourseListTask {
        private TabletDashboardScreen screen;
        protected boolean refresh;

        public CoursesLoader(TabletDashboardScreen screen, String url, boolean refresh, boolean background) {
            super(screen, url, refresh, background);
            this.screen = screen;
            this.refresh = refresh;
        }

        // Once the course list is in, loads the counts for each grid item.
        protected void onCoursesLoaded(Map<String, TreeSet<Courses.CourseEntry>> courses) {
            if (TabletDashboardScreen.this.isFinishing()) {
                return;
            }
            // A private module opened without a login triggers the pending logout and starts no
            // feature loaders.
            if (TabletDashboardScreen.privateModule && !CommonUtil.isLoggedIn() && screen != null) {
                screen.runPendingLogout();
                return;
            }
            // Per-feature counts are fetched once the course list is cached (as on the phone
            // dashboard). Each grid item starts its own background loader, matched by label.
            if (CourseData.isCached()) {
                // Iterates the live gridItems and matches each entry by its localized name. For
                // example, a grid with grades and announcements starts a GradesLoader and an
                // AnnouncementsLoader, both in background mode with this loader's refresh flag.
                // Discussions use the threaded loader when isEditMode is set.
                for (LaunchConfig item : TabletDashboardScreen.gridItems) {
                    if (item.name.equalsIgnoreCase(TabletDashboardScreen.this.getString(R.string.assignments))) {
                        new AssignmentsLoader(TabletDashboardScreen.this, TabletDashboardScreen.coursesUrl, refresh, true)
                                .executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
                        continue;
                    }
                    if (item.name.equalsIgnoreCase(TabletDashboardScreen.this.getString(R.string.grades))) {
                        new GradesLoader(TabletDashboardScreen.this, TabletDashboardScreen.coursesUrl, refresh, true)
                                .executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
                        continue;
                    }
                    if (item.name.equalsIgnoreCase(TabletDashboardScreen.this.getString(R.string.discussions))) {
                        if (PushNotificationStateStore.isEditMode) {
                            new ThreadedDiscussionsLoader(TabletDashboardScreen.this, TabletDashboardScreen.coursesUrl, refresh, true)
                                    .executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
                            continue;
                        }
                        new DiscussionsLoader(TabletDashboardScreen.this, TabletDashboardScreen.coursesUrl, refresh, true)
                                .executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
                        continue;
                    }
                    if (item.name.equalsIgnoreCase(TabletDashboardScreen.this.getString(R.string.announcements))) {
                        new AnnouncementsLoader(TabletDashboardScreen.this, TabletDashboardScreen.coursesUrl, refresh, true)
                                .executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
                    }
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // Hands the task result to onCoursesLoaded as a map of course entries.
            onCoursesLoaded((Map) result);
        }
    }

    /**
     * Pairs a widget's container with its header; the setup methods store it on the header's tag.
     */
    public static class WidgetHolder {
        View container;
        View header;
    }

    /**
     * Fetches one grid item's count off the main thread and shows it on the cell. The count comes
     * from the imported common NotificationCounter, not the fully qualified campuslife one used
     * for visibility. The context must be a TabletDashboardScreen, since showCount reads its
     * accessibilityEnabled field.
     */
    private static class BadgeCountTask extends ProgressTask {
        private TextView countView = null;
        private String key = null;
        private Context context = null;
        private View itemView = null;
        private String label;

        /**
         * Used when accessibility is off. The label stays null, and showCount reads it only when
         * accessibility is on.
         */
        BadgeCountTask(View itemView, TextView countView, String key, Context context) {
            this.countView = countView;
            this.key = key;
            this.context = context;
            this.itemView = itemView;
        }

        /**
         * Used when accessibility is on, so content descriptions can include the item's label.
         */
        BadgeCountTask(View itemView, TextView countView, String key, FragmentActivity context, String label) {
            this.countView = countView;
            this.key = key;
            this.context = context;
            this.itemView = itemView;
            this.label = label;
        }

        /**
         * Looks up the count for the key, which CoursesGridAdapter sets to the item's iconUrl.
         */
        protected Integer loadCount(Void... params) {
            return NotificationCounter.getCount(key);
        }

        /**
         * Hides the cell's spinner. A positive count updates the badge text, skipping the write
         * when the visible badge already shows that count; a zero or negative count hides the
         * badge. Both tags record the count, or null when hidden, and CoursesGridAdapter reads the
         * show_label tag to decide whether to restyle the badge. Example: a badge showing 3 that
         * receives 3 keeps its text, receives 5 shows "5", and receives 0 is hidden.
         */
        protected void showCount(Integer count) {
            itemView.findViewById(R.id.gridview_progress).setVisibility(View.GONE);
            if (count.intValue() > 0) {
                if (countView.isShown()) {
                    Integer shownCount = (Integer) countView.getTag();
                    if (shownCount == null || !shownCount.equals(count)) {
                        countView.setText(String.format("%d", count));
                    }
                } else {
                    countView.setText(String.format("%d", count));
                    countView.setVisibility(View.VISIBLE);
                }
                countView.setTag(count);
                countView.setTag(R.string.show_label, count);
                // For accessibility, the cell's description joins the label, the count and two
                // spoken strings with " ? " separators.
                if (((TabletDashboardScreen) context).accessibilityEnabled) {
                    itemView.setContentDescription(label + " ? " + count + " ? "
                            + context.getString(R.string.talkback_global_unread_notitication_string) + " ? "
                            + context.getString(R.string.talkback_global_open_string));
                }
            } else {
                countView.setVisibility(View.GONE);
                countView.setTag(null);
                countView.setTag(R.string.show_label, null);
                if (((TabletDashboardScreen) context).accessibilityEnabled) {
                    itemView.setContentDescription(label + " ? " + context.getString(R.string.talkback_global_open_string));
                }
            }
        }

        /**
         * Needs no arguments; the key was set in the constructor.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return loadCount();
        }

        @Override
        protected void onPostExecute(Object result) {
            showCount((Integer) result);
        }
    }

    /**
     * Shows the gridItems snapshot taken at construction. Refreshing through notifyDataSetChanged
     * rebinds these items but does not re-read gridItems.
     */
    private static class CoursesGridAdapter extends BaseAdapter {
        private TabletDashboardScreen screen;
        private LaunchConfig[] items;
        /**
         * With idStep 1, getItemId returns the position for every position.
         */
        private int idStep;

        private CoursesGridAdapter(TabletDashboardScreen screen, TreeSet<LaunchConfig> set) {
            this.screen = screen;
            items = set.toArray(new LaunchConfig[0]);
            idStep = 1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public int getCount() {
            if (items == null) {
                return 0;
            }
            return items.length;
        }

        /**
         * Positions past the array get a fresh placeholder with a transparent image and no name.
         */
        @Override
        public Object getItem(int position) {
            if (position < items.length) {
                return items[position];
            }
            return new LaunchConfig(null, null, R.drawable.transparent, position, false, null, null, null, null, null);
        }

        /**
         * The id is idStep times position, and with idStep 1 both branches give the position:
         * position 2 of four items gives 2, and position 5 gives 5.
         */
        @Override
        public long getItemId(int position) {
            long id = idStep * position;
            if (id < items.length) {
                return id;
            }
            return position;
        }

        /**
         * Binds the image from colorIndex, the name and the description. For dismissible items, it
         * styles the badge if no count is shown yet and starts a BadgeCountTask keyed by iconUrl.
         * Each bind starts a new task, so every grid refresh or invalidateViews re-queries all
         * counts. The tag set last is what onClick reads as the LaunchConfig.
         */
        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LaunchConfig item = (LaunchConfig) getItem(position);
            if (view == null) {
                view = screen.getLayoutInflater().inflate(R.layout.widget_dashboard_gridview_item, null);
                view.setOnClickListener(screen);
            }
            ((ImageView) view.findViewById(R.id.grid_item_view_id)).setImageResource(item.colorIndex);
            ((TextView) view.findViewById(R.id.grid_item_label_id)).setText(item.name);
            TextView countView = (TextView) view.findViewById(R.id.grid_item_count);
            if (screen.accessibilityEnabled) {
                view.setContentDescription(item.name + " ? " + screen.getString(R.string.talkback_global_open_string));
            }
            if (item.dismissible) {
                if ((Integer) countView.getTag(R.string.show_label) == null) {
                    countView.setTextColor(Style.getModuleBadgeTextColor(screen));
                    Drawable drawable = parent.getResources().getDrawable(R.drawable.count_shape);
                    drawable.setColorFilter(Style.getModuleBadgeBackgroundColor(parent.getContext()), PorterDuff.Mode.SRC_IN);
                    countView.setBackgroundDrawable(drawable);
                    countView.setShadowLayer(0.1F, 0.0F, 0.0F, Style.getTextModuleIconShadowColor(screen));
                }
                BadgeCountTask task;
                if (screen.accessibilityEnabled) {
                    task = new BadgeCountTask(view, countView, item.iconUrl, screen, item.name);
                } else {
                    task = new BadgeCountTask(view, countView, item.iconUrl, screen);
                }
                task.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, new Void[]{(Void) null});
            }
            view.setTag(item);
            return view;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        /**
         * Only real items are clickable; placeholder positions are disabled.
         */
        @Override
        public boolean isEnabled(int position) {
            return position < items.length;
        }

        /**
         * Passes straight through to super; the items array is not reloaded.
         */
        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }
}
