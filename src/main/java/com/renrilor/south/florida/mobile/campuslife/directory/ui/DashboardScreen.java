/*
 * Runs a home dashboard that stacks up to three collapsible widgets in one vertical container: a
 * grid of course counters (assignments, grades, discussions, announcements), a short list of
 * recent notifications, and a tabbed pager of news, events, videos and sports feeds. onCreate
 * reads per-widget flags from the notification settings, sets up a thumbnail loader, then adds the
 * widgets in that order. Background tasks and event-bus events bring data in and call
 * notifyDataSetChanged, and the adapters then re-read shared static stores. Header taps fold a
 * widget open or shut. Other taps open detail screens through startActivity, which hands the
 * intent to a side-bar activity whenever PushNotificationStateStore holds one.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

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
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.campus.app.AppConfig;
import com.campus.app.analytics.Analytics;
import com.c.a.courses.Courses;
import com.c.a.courses.Feed;
import com.c.a.courses.PlistDict;
import com.campus.app.modules.CoursesModule;
import com.campus.app.modules.EventsModule;
import com.campus.app.modules.NewsModule;
import com.campus.app.modules.SportsNewsModule;
import com.campus.app.modules.VideosNewsModule;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.NotificationCounter;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.common.events.ItemList;
import com.renrilor.south.florida.mobile.campuslife.common.events.LoggedInEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.TitleHolder;
import com.renrilor.south.florida.mobile.campuslife.common.model.LaunchConfig;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuCache;
import com.renrilor.south.florida.mobile.campuslife.common.util.ActionQueue;
import com.renrilor.south.florida.mobile.campuslife.common.util.EventBusHelper;
import com.renrilor.south.florida.mobile.campuslife.common.util.HomeModuleManager;
import com.renrilor.south.florida.mobile.campuslife.common.util.TabVisibility;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.NotificationList;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.ItemSource;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.TaskRegistry;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletEventsActivity;
import com.renrilor.south.florida.mobile.campuslife.tasks.AlertsTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.CourseListTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.DiscussionKeysTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageCache;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageLoader;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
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

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class DashboardScreen extends FragmentActivity implements DialogInterface.OnDismissListener, View.OnClickListener, com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.ImageLoader, ItemSource, TaskRegistry {
    /**
     * Shared, static list of course counter tiles, rebuilt by buildDashboardItems. The order comes
     * from SortUtils.ReverseIndexComparator. As a TreeSet it keeps only one of any entries that
     * the comparator ranks as equal. The grid adapter copies it into an array when the adapter is
     * built, so later rebuilds are not seen by an adapter that already exists.
     */
    public static TreeSet<LaunchConfig> dashboardItems = new TreeSet<LaunchConfig>(new SortUtils.ReverseIndexComparator());
    /**
     * Theme colour that onCreate sets before any widget is built. Every header title and arrow
     * indicator is tinted with it. It is static, so all instances share the last value set.
     */
    private static int color = 0;
    /**
     * Calendar feed URL read in addCoursesWidget. dispatchSectionTasks passes it to every
     * per-section course task.
     */
    public static String feedUrl = null;
    /**
     * Maps a feed tab label to its module's private flag string. loadWidgetData fills it. Its key
     * set fixes which pager tabs exist and their order (HashMap iteration order). isPrivateTab
     * looks for the exact value "true".
     */
    public HashMap<String, String> tabStates = new HashMap<String, String>();
    /**
     * onCreate sets each of these flags from notificationSettings. A missing key gives false. Any
     * value other than "false" (any case) gives true.
     */
    boolean coursesWidgetVisible = false;
    boolean notificationsWidgetVisible = false;
    boolean newsWidgetVisible = false;
    boolean eventsWidgetVisible = false;
    boolean videosWidgetVisible = false;
    boolean sportsWidgetVisible = false;
    /**
     * Loading / "no notifications" text, looked up in addNotificationsWidget. It stays null until
     * then, and setLoading does nothing while it is null.
     */
    private TextView emptyView = null;
    private DashboardGridAdapter gridAdapter = null;
    private NotificationsAdapter notificationsAdapter = null;
    private ArrayList<PlistDict> newsItems = new ArrayList<PlistDict>();
    private ArrayList<PlistDict> videoItems = new ArrayList<PlistDict>();
    private ArrayList<PlistDict> sportsItems = new ArrayList<PlistDict>();
    private ArrayList<PlistDict> eventItems = new ArrayList<PlistDict>();
    /**
     * Identifier-to-task registry backing register and lookup. The weak references let a finished
     * task be collected even while its entry is still here.
     */
    private Hashtable<String, WeakReference<ProgressTask>> imageTasks = new Hashtable<String, WeakReference<ProgressTask>>();
    /**
     * How many days back the news feed reaches, default 365. loadWidgetData overrides it from
     * rssWindowDays, and createFragment passes it on. The videos and sports fields below work the
     * same way.
     */
    private int newsWindowDays = 365;
    private int videosWindowDays = 365;
    private int sportsWindowDays = 365;
    /**
     * Tab label to module display title. onClick uses it for banner titles and the pager uses it
     * for tab titles.
     */
    private Map<String, String> titleOverrides = new HashMap<String, String>();
    private DashboardPagerAdapter pagerAdapter;
    private LinearLayout container;
    private ProgressBar progressBar;
    private RelativeLayout footerLayout;
    private ImageLoader thumbnailLoader;
    /**
     * Time of the last click that onClick accepted, in elapsedRealtime milliseconds. The 1000 ms
     * debounce compares against it.
     */
    private long lastClickTime;

    /**
     * Returns the module's configured "category" when the module exists, module settings are
     * loaded, a module record is found and its category is not blank. Otherwise it returns label
     * unchanged. Example: label "Academics" with a record whose category is "My Classes" returns
     * "My Classes"; a blank category returns "Academics".
     */
    public static String resolveCategory(final String moduleIdentifier, final String rootVcName, final String label) {
        String resolvedLabel = label;

        if (ModuleConfig.hasModule(moduleIdentifier, rootVcName)) {
            if ((ModuleConfig.moduleSettings != null) && (ModuleConfig.moduleSettings.getResource() != null)) {
                PlistDict module = ModuleConfig.findModule(HomeModuleManager.loadModuleRecords(), moduleIdentifier, rootVcName);
                if (module != null) {
                    String category = module.getString("category");
                    if (!CommonUtils.isBlank(category)) resolvedLabel = category;
                }
            }
        }

        return resolvedLabel;
    }

    /**
     * Clears and refills the static tile set with one entry per visible section, in the order
     * assignments, grades, discussions, announcements. Each entry's index is one more than the
     * number already added. Example: only grades and announcements visible gives grades index 1
     * and announcements index 2. Every tile is dismissible, so the grid starts a count task for
     * it. The "Dashboard ..." strings are the text onClick looks for in config.iconUrl.
     */
    public static void buildDashboardItems(final Context context) {
        dashboardItems.clear();

        int count = 0;
        if (NotificationCounter.isAssignmentsVisible()) {
            LaunchConfig config = new LaunchConfig(CoursesScreen.class, context.getString(R.string.assignments), R.drawable.img_academic_ico_assignments, 1, true, "Dashboard Assignments", null, "", null, "Dashboard Assignments");
            config.dismissible = true;
            dashboardItems.add(config);
            count++;
        }
        if (NotificationCounter.isGradesVisible()) {
            LaunchConfig config = new LaunchConfig(CoursesScreen.class, context.getString(R.string.grades), R.drawable.img_academic_ico_grades, count + 1, true, "Dashboard Grades", null, "", null, "Dashboard Grades");
            config.dismissible = true;
            dashboardItems.add(config);
            count++;
        }
        if (NotificationCounter.isDiscussionsVisible()) {
            LaunchConfig config = new LaunchConfig(CoursesScreen.class, context.getString(R.string.discussions), R.drawable.img_academic_ico_discussions, count + 1, true, "Dashboard Discussions", null, "", null, "Dashboard Discussions");
            config.dismissible = true;
            dashboardItems.add(config);
            count++;
        }
        if (NotificationCounter.isAnnouncementsVisible()) {
            LaunchConfig config = new LaunchConfig(CoursesScreen.class, context.getString(R.string.announcements), R.drawable.img_academic_ico_announcements, count + 1, true, "Dashboard Announcements", null, "", null, "Dashboard Announcements");
            config.dismissible = true;
            // Announcements are added last, so count is not read again after this step.
            dashboardItems.add(config);
        }
    }

    /**
     * Shows the spinner and "loading" text while loading, and hides the spinner and shows the
     * empty message otherwise. It needs both views to have been found by addNotificationsWidget.
     */
    private void setLoading(final boolean loading) {
        if (progressBar == null) return;
        if (emptyView == null) return;

        emptyView.setText(loading ? R.string.loading : R.string.no_notifications_text);
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * A module counts as visible unless a DirectoryItem stored under identifier says it is hidden,
     * and it must also be configured in ModuleConfig. Example: no stored item and module
     * configured gives true; stored item hidden gives false even when configured.
     */
    private boolean isWidgetVisible(final String moduleIdentifier, final String rootVcName, final String identifier) {
        boolean isModuleVisible = true;

        DirectoryItem moduleInfo = PushNotificationStateStore.courseContextsByKey.get(identifier);
        if (moduleInfo != null) {
            isModuleVisible = moduleInfo.isVisible();
        }

        return ModuleConfig.hasModule(moduleIdentifier, rootVcName) && isModuleVisible;
    }

    public static boolean isSessionActive() {
        return CommonUtil.hasActiveDataSource();
    }

    /**
     * True only when tabStates holds exactly "true" for the label. A label that was never stored,
     * such as the notifications label, gives false.
     */
    private boolean isPrivateTab(final String label) {
        return "true".equals(tabStates.get(label));
    }

    private boolean isPrivateItem(PlistDict module) {
        return (module != null) && "true".equals(module.getString("private"));
    }

    /**
     * Builds the course counter grid. It requires a logged-in user and a configured, visible
     * courses module. The header starts hidden and is shown only once a feed URL is found and the
     * adapter is attached.
     */
    private void addCoursesWidget() {
        if (CommonUtil.isLoggedIn() && ModuleConfig.hasModule(CoursesModule.moduleName, CoursesModule.rootVcName) && DirectoryItem.isModuleVisible("CoursesModule")) {
            WidgetHolder coursesHolder = new WidgetHolder();
            final String label = getString(R.string.dashboard_academic_label);
            String headerLabel = resolveCategory(CoursesModule.moduleName, CoursesModule.rootVcName, label);
            coursesHolder.view = getLayoutInflater().inflate(R.layout.widget_dashboard_gridview, null);

            coursesHolder.header = coursesHolder.view.findViewById(R.id.grid_expander_title_id);
            coursesHolder.header.setOnClickListener(this);

            TextView title = (TextView) coursesHolder.header.findViewById(R.id.grid_expander_title_text_id);
            title.setTextColor(color);
            title.setText(headerLabel);

            ImageView ind = (ImageView) coursesHolder.header.findViewById(R.id.widget_arrow_indicator);
            ind.setImageResource(R.drawable.img_btn_collapse);
            ind.getDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            coursesHolder.header.setTag(R.id.grid_parent_container_id, coursesHolder);
            // The header carries the holder under a keyed tag, which onClick's grid toggle reads,
            // and the plain label as its default tag.
            coursesHolder.header.setTag(label);
            coursesHolder.header.setVisibility(View.GONE);

            // Both branches put the widget first. When onLoggedInEvent builds it after the other
            // widgets exist, it still lands on top.
            if (container.getChildCount() == 0) {
                container.addView(coursesHolder.view);
            } else {
                container.addView(coursesHolder.view, 0);
            }

            // Rebuilds the shared tile set before the adapter below copies it into an array.
            buildDashboardItems(this);

            ExpandableHeightGridView grid = (ExpandableHeightGridView) coursesHolder.view.findViewById(R.id.dashboard_grid_id);
            boolean coursesModuleVisible = isWidgetVisible(CoursesModule.moduleName, CoursesModule.rootVcName, Analytics.COURSES);

            PlistDict feedSettings = ModuleConfig.calendarSettings.getResource();
            // The grid is filled only when the widget flag is on, calendar settings are loaded and
            // the module is visible. Otherwise the grid is hidden and the header stays hidden.
            if (coursesWidgetVisible && (feedSettings != null) && coursesModuleVisible) {
                feedUrl = feedSettings.getString("url");

                if (!CommonUtils.isBlank(feedUrl)) {
                    grid.setExpanded(true);
                    gridAdapter = new DashboardGridAdapter(this, dashboardItems);
                    grid.setAdapter(gridAdapter);
                    gridAdapter.notifyDataSetChanged();
                    coursesHolder.header.setVisibility(View.VISIBLE);

                    // Fetches the course list with forceRefresh true and addToCache false. Its
                    // onPostExecute then starts one task per tile section.
                    final CoursesWidgetTask coursesTask = new CoursesWidgetTask(this, feedUrl, true, false);
                    coursesTask.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
                }
            } else {
                grid.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds the recent-notifications list. It needs theme settings and either a logged-in user or
     * theme settings that are not marked private.
     */
    private void addNotificationsWidget() {
        PlistDict theme = ModuleConfig.themeSettings.getResource();
        if ((theme != null) && (CommonUtil.isLoggedIn() || !isPrivateItem(theme))) {
            WidgetHolder notificationsHolder = new WidgetHolder();
            final String label = getString(R.string.dashboard_notifications_label);
            notificationsHolder.view = getLayoutInflater().inflate(R.layout.widget_dashboard_list, null);
            notificationsHolder.header = notificationsHolder.view.findViewById(R.id.list_expander_title_id);
            notificationsHolder.header.setOnClickListener(this);

            TextView title = (TextView) notificationsHolder.header.findViewById(R.id.list_expander_title_text_id);
            title.setTextColor(color);
            title.setText(label);

            ImageView ind = (ImageView) notificationsHolder.header.findViewById(R.id.widget_arrow_indicator);
            ind.setImageResource(R.drawable.img_btn_collapse);
            ind.getDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
            notificationsHolder.header.setTag(R.id.list_parent_container_id, notificationsHolder);
            notificationsHolder.header.setTag(label);
            notificationsHolder.header.setVisibility(View.GONE);

            // Inserting at index 1 puts this widget just after the course grid when that grid is
            // present. An empty container simply gets it as the first child.
            if (container.getChildCount() == 0) {
                container.addView(notificationsHolder.view);
            } else {
                container.addView(notificationsHolder.view, 1);
            }

            ListView list = (ListView) notificationsHolder.view.findViewById(android.R.id.list);

            //add the footer link to the full notifications list
            footerLayout = (RelativeLayout) getLayoutInflater().inflate(R.layout.widget_dashboard_footer, list, false);
            // updateFooter reads the footerLayout field, not its argument, so the field must be
            // set first. A count of 0 hides the footer link.
            updateFooter(footerLayout, 0);
            list.addFooterView(footerLayout);

            // The adapter has no rows until its first notifyDataSetChanged takes a snapshot of
            // ActionQueue.
            notificationsAdapter = new NotificationsAdapter(getLayoutInflater());
            list.setAdapter(notificationsAdapter);
            list.setVisibility(View.GONE);

            // These come from the activity layout, not from the widget's own view. The field
            // emptyView is the text inside the layout that the list uses as its empty view.
            emptyView = (TextView) findViewById(R.id.empty_view_id);
            progressBar = (ProgressBar) findViewById(R.id.empty_progress_id);

            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }

            // Only with the flag on and an active data source is the header shown and a load
            // started. Otherwise the empty text is hidden and the widget stays folded away.
            if (notificationsWidgetVisible && isSessionActive()) {
                notificationsHolder.header.setVisibility(View.VISIBLE);
                list.setEmptyView(findViewById(R.id.empty_view_lyt_id));
                loadNotifications();
            } else {
                emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Turns the spinner on and starts AlertsTask. onAlertsUpdatedEvent turns loading off when an
     * ItemList event arrives.
     */
    private void loadNotifications() {
        setLoading(true);
        final AlertsTask alertsTask = new AlertsTask();
        alertsTask.execute();
    }

    /**
     * Builds the tabbed feed pager. The header label follows the first enabled feed in the order
     * news, events, videos, sports, and falls back to the generic campus-life label. The widget is
     * always appended last.
     */
    private void addSlidingWidget() {
        WidgetHolder slidingHolder = new WidgetHolder();
        final String label = getString(R.string.dashboard_campuslife_label);
        String headerLabel = label;
        if (newsWidgetVisible) {
            headerLabel = resolveCategory(NewsModule.moduleName, NewsModule.rootVcName, label);
        } else if (eventsWidgetVisible) {
            headerLabel = resolveCategory(EventsModule.moduleName, EventsModule.rootVcName, label);
        } else if (videosWidgetVisible) {
            headerLabel = resolveCategory(VideosNewsModule.moduleName, VideosNewsModule.rootVcName, label);
        } else if (sportsWidgetVisible) {
            headerLabel = resolveCategory(SportsNewsModule.moduleName, SportsNewsModule.rootVcName, label);
        }

        slidingHolder.view = getLayoutInflater().inflate(R.layout.widget_dashboard_slidingview, null);
        slidingHolder.header = slidingHolder.view.findViewById(R.id.sliding_expander_title_id);
        slidingHolder.header.setOnClickListener(this);

        TextView title = (TextView) slidingHolder.header.findViewById(R.id.sliding_expander_title_text_id);
        title.setTextColor(color);
        title.setText(headerLabel);

        ImageView ind = (ImageView) slidingHolder.header.findViewById(R.id.widget_arrow_indicator);
        ind.setImageResource(R.drawable.img_btn_collapse);
        ind.getDrawable().setColorFilter(color, PorterDuff.Mode.MULTIPLY);
        slidingHolder.header.setTag(R.id.sliding_parent_container_id, slidingHolder);
        slidingHolder.header.setTag(label);
        slidingHolder.header.setVisibility(View.GONE);
        container.addView(slidingHolder.view);

        boolean mayLoadSlidingFragments = false;

        // The pager loads only if at least one feed is both flagged on and visible as a module.
        if ((newsWidgetVisible && isWidgetVisible(NewsModule.moduleName, NewsModule.rootVcName, Analytics.NEWS))
                || (eventsWidgetVisible && isWidgetVisible(EventsModule.moduleName, EventsModule.rootVcName, Analytics.EVENTS))
                || (videosWidgetVisible && isWidgetVisible(VideosNewsModule.moduleName, VideosNewsModule.rootVcName, Analytics.VIDEOS))
                || (sportsWidgetVisible && isWidgetVisible(SportsNewsModule.moduleName, SportsNewsModule.rootVcName, Analytics.SPORTS))) {
            mayLoadSlidingFragments = true;
        }

        if (mayLoadSlidingFragments) {
            // loadWidgetData must run before the pager adapter is built. The adapter copies
            // tabStates' keys into tabKeys when it is constructed, and this call fills those keys.
            loadWidgetData();
            pagerAdapter = new DashboardPagerAdapter(getSupportFragmentManager());
            ViewPager pager = (ViewPager) findViewById(R.id.dashboard_pager);
            pager.setVisibility(View.VISIBLE);
            // A limit of 4 keeps all tabs (at most four feeds) in memory, so switching tabs does
            // not rebuild fragments.
            pager.setOffscreenPageLimit(4);
            pager.setAdapter(pagerAdapter);
            final int itc = Style.getActionbarOverflowColor(this);

            SlidingTabLayout tabs = (SlidingTabLayout) findViewById(R.id.dashboard_sliding_tabs);
            tabs.setTextColor(itc);
            tabs.setDistributeEvenly(true);
            Drawable indicatorDrawable = BackgroundLayout.createFallbackBackground(this);
            tabs.setBackgroundDrawable(indicatorDrawable);
            tabs.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
                @Override
                public int getIndicatorColor(int i) {
                    return itc;
                }
            });
            tabs.setViewPager(pager);
            tabs.setVisibility(View.VISIBLE);
            slidingHolder.header.setVisibility(View.VISIBLE);
        } else {
            ViewPager pager = (ViewPager) findViewById(R.id.dashboard_pager);
            pager.setVisibility(View.GONE);
        }
    }

    @Override
    public void finish() {
        if (PushNotificationStateStore.sideBarActivity != null) {
            PushNotificationStateStore.sideBarActivity.finish();
        } else {
            super.finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAlertsUpdatedEvent(final ItemList itemList) {
        if (isFinishing()) return;

        setLoading(false);
        if (itemList == null) return;

        if (notificationsAdapter != null) {
            notificationsAdapter.notifyDataSetChanged();
        }
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        if (PushNotificationStateStore.sideBarActivity != null) {
            PushNotificationStateStore.sideBarActivity.finish();
        } else {
            super.onBackPressed();
        }
    }

    @Subscribe
    public void onBadgeCountChangedEvent(final TitleHolder eventBusTitle) {
        if (isFinishing()) return;

        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (gridAdapter != null) {
                    gridAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Ignores taps within 1000 ms of the last accepted one. Example: a tap 600 ms after an
        // accepted tap is dropped and does not move lastClickTime, so the window still counts from
        // the first tap.
        if ((SystemClock.elapsedRealtime() - lastClickTime) < 1000) return;

        lastClickTime = SystemClock.elapsedRealtime();

        Intent intent = null;
        String cancelLabel;

        switch (view.getId()) {
            // Link text whose tag holds a feed or notifications label. updateFooter sets the
            // notifications tag on the footer link. The label is matched case-insensitively
            // against the string resources.
            case R.id.dashboard_link_text_id:
                String label = (String) view.getTag();
                if (!CommonUtils.isBlank(label)) {
                    if (label.equalsIgnoreCase(getString(R.string.news))) {
                        intent = new Intent(this, NewsScreen.class);
                        // Passes the module title that loadWidgetData stored as the banner title,
                        // when there is one.
                        if ((titleOverrides != null) && (titleOverrides.get(getString(R.string.news)) != null))
                            intent.putExtra("com.dub.app.banner_title", titleOverrides.get(getString(R.string.news)));
                        intent.putExtra("track", Analytics.NEWS);
                        Analytics.getInstance().track("Dashboard_News");
                    } else if (label.equalsIgnoreCase(getString(R.string.sports))) {
                        intent = new Intent(this, SportsNewsScreen.class);
                        if ((titleOverrides != null) && (titleOverrides.get(getString(R.string.sports)) != null))
                            intent.putExtra("com.dub.app.banner_title", titleOverrides.get(getString(R.string.sports)));
                        intent.putExtra("track", Analytics.SPORTS);
                        Analytics.getInstance().track("Dashboard_Sports");
                    } else if (label.equalsIgnoreCase(getString(R.string.videos))) {
                        intent = new Intent(this, VideosNewsScreen.class);
                        if ((titleOverrides != null) && (titleOverrides.get(getString(R.string.videos)) != null))
                            intent.putExtra("com.dub.app.banner_title", titleOverrides.get(getString(R.string.videos)));
                        intent.putExtra("track", Analytics.VIDEOS);
                        Analytics.getInstance().track("Dashboard_Videos");
                    } else if (label.equalsIgnoreCase(getString(R.string.events))) {
                        Class<?> cls = null;
                        // Tablets get a separate events activity class.
                        if (TabletHelper.isTablet(this)) {
                            cls = TabletEventsActivity.class;
                        } else {
                            cls = EventsActivity.class;
                        }
                        intent = new Intent(this, cls);
                        if ((titleOverrides != null) && (titleOverrides.get(getString(R.string.events)) != null))
                            intent.putExtra("com.dub.app.banner_title", titleOverrides.get(getString(R.string.events)));
                        intent.putExtra("track", Analytics.EVENTS);
                        Analytics.getInstance().track("Dashboard_Events");
                    } else if (label.equalsIgnoreCase(getString(R.string.notifications))) {
                        intent = new Intent(this, NotificationsScreen.class);
                        intent.putExtra("track", Analytics.NOTIFICATIONS);
                        Analytics.getInstance().track("Dashboard_Notifications");
                    }

                    // A private tab tapped while logged out sends the user to login: web SSO when
                    // ssoUrl is set, otherwise the native login screen. With no auto-logout
                    // settings a toast is shown instead. Either way the target screen does not
                    // open.
                    if (isPrivateTab(label) && !CommonUtil.isLoggedIn()) {
                        // The Dashboard_* tracking above has already run by the time this branch
                        // returns.
                        PlistDict autoLogoutSettings = ModuleConfig.autoLogoutSettings.getResource();
                        if (autoLogoutSettings != null) {
                            Intent loginIntent = null;
                            String sso = autoLogoutSettings.getString("ssoUrl");
                            if (!CommonUtils.isBlank(sso)) {
                                cancelLabel = getString(R.string.cancel);
                                PushNotificationStateStore.isUpdateAvailable = true;
                                loginIntent = new Intent(this, WebLoginScreen.class);
                                loginIntent.putExtra("com.dub.app.banner_button_label", cancelLabel);
                                loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            } else {
                                cancelLabel = getString(R.string.back);
                                loginIntent = new Intent(this, LoginScreen.class);
                                loginIntent.putExtra("com.dub.app.banner_button_label", cancelLabel);
                            }
                            // Login is opened with request code 5.
                            startActivityForResult(loginIntent, 5);
                            Analytics.getInstance().track(Analytics.LOGIN);
                            return;
                        } else {
                            Toast.makeText(this, label + " " + getString(R.string.private_stmt), Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }

                    // The intent stays null when the label matches none of the known screens, and
                    // then nothing opens. The routeViaSideBar extra goes on every screen opened
                    // from here.
                    if (intent != null) {
                        intent.putExtra("routeViaSideBar", true);
                        startActivity(intent);
                    }
                }
                break;

            case R.id.grid_item_container_id:
                // getView tags each tile with its LaunchConfig. The section is chosen by a
                // substring of iconUrl, and any tile that matches none of the first three opens
                // announcements.
                LaunchConfig config = (LaunchConfig) view.getTag();

                if (config.iconUrl.contains("Dashboard Assignments")) {
                    intent = new Intent(this, CoursesAssignmentsScreen.class);
                    // The current term is sent under two extra keys, and only when it is not
                    // blank.
                    String sectionTerm = NotificationCounter.findCurrentTermCourse();
                    if (!CommonUtils.isBlank(sectionTerm)) {
                        intent.putExtra("com.dub.app.course.sectionterm", sectionTerm);
                        intent.putExtra("com.dub.app.class.termNo", sectionTerm);
                    }
                    intent.putExtra("com.dub.app.banner_title", getString(R.string.detail));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    Analytics.getInstance().track("Dashboard_Assignments");
                } else if (config.iconUrl.contains("Dashboard Grades")) {
                    intent = new Intent(this, CoursesGradesScreen.class);
                    String sectionTerm = NotificationCounter.findCurrentTermCourse();
                    if (!CommonUtils.isBlank(sectionTerm)) {
                        intent.putExtra("com.dub.app.course.sectionterm", sectionTerm);
                        intent.putExtra("com.dub.app.class.termNo", sectionTerm);
                    }
                    intent.putExtra("com.dub.app.banner_title", getString(R.string.detail));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    Analytics.getInstance().track("Dashboard_Grades");
                } else if (config.iconUrl.contains("Dashboard Discussions")) {
                    // isEditMode picks threaded or flat discussions. dispatchSectionTasks makes
                    // the same choice when loading data.
                    if (PushNotificationStateStore.isEditMode) {
                        intent = new Intent(this, CoursesThreadedDiscussionsScreen.class);
                    } else {
                        intent = new Intent(this, CoursesDiscussionsScreen.class);
                    }
                    String sectionTerm = NotificationCounter.findCurrentTermCourse();
                    if (!CommonUtils.isBlank(sectionTerm)) {
                        intent.putExtra("com.dub.app.course.sectionterm", sectionTerm);
                        intent.putExtra("com.dub.app.class.termNo", sectionTerm);
                    }
                    intent.putExtra("com.dub.app.banner_title", getString(R.string.detail));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    Analytics.getInstance().track("Dashboard_Discussions");
                } else {
                    intent = new Intent(this, CoursesAnnouncementsScreen.class);
                    String sectionTerm = NotificationCounter.findCurrentTermCourse();
                    if (!CommonUtils.isBlank(sectionTerm)) {
                        intent.putExtra("com.dub.app.course.sectionterm", sectionTerm);
                        intent.putExtra("com.dub.app.class.termNo", sectionTerm);
                    }
                    intent.putExtra("com.dub.app.banner_title", getString(R.string.detail));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    Analytics.getInstance().track("Dashboard_Announcements");
                }
                break;

            case R.id.grid_expander_title_id:
                // Toggles the grid. setExpanded plus notifyDataSetChanged makes the grid measure
                // again for its new state, and the arrow switches between expand and collapse.
                WidgetHolder gridWidgetHolder = (WidgetHolder) view.getTag(R.id.grid_parent_container_id);
                ExpandableHeightGridView gridview = (ExpandableHeightGridView) gridWidgetHolder.view.findViewById(R.id.dashboard_grid_id);
                if (gridview.getVisibility() == View.VISIBLE) {
                    gridview.setExpanded(false);
                    gridAdapter.notifyDataSetChanged();

                    ImageView indicator = (ImageView) gridWidgetHolder.view.findViewById(R.id.widget_arrow_indicator);
                    indicator.setImageResource(R.drawable.img_btn_expand);
                    indicator.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

                    gridview.setVisibility(View.GONE);
                } else {
                    gridview.setExpanded(true);
                    gridAdapter.notifyDataSetChanged();

                    ImageView indicator = (ImageView) gridWidgetHolder.view.findViewById(R.id.widget_arrow_indicator);
                    indicator.setImageResource(R.drawable.img_btn_collapse);
                    indicator.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

                    gridview.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.list_expander_title_id:
                WidgetHolder listWidgetHolder = (WidgetHolder) view.getTag(R.id.list_parent_container_id);
                View listview = listWidgetHolder.view.findViewById(android.R.id.list);
                // This local name hides the emptyView field. Here it is the empty-view layout
                // around the text, not the TextView.
                LinearLayout emptyView = (LinearLayout) findViewById(R.id.empty_view_lyt_id);

                // The list counts as open if either the list or its empty view is showing, so a
                // widget with no rows can still be folded away.
                if ((listview.getVisibility() == View.VISIBLE) || ((emptyView != null) && (emptyView.getVisibility() == View.VISIBLE))) {
                    ImageView indicator = (ImageView) listWidgetHolder.view.findViewById(R.id.widget_arrow_indicator);
                    indicator.setImageResource(R.drawable.img_btn_expand);
                    indicator.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

                    listview.setVisibility(View.GONE);
                    emptyView.setVisibility(View.GONE);
                } else {
                    ImageView indicator = (ImageView) listWidgetHolder.view.findViewById(R.id.widget_arrow_indicator);
                    indicator.setImageResource(R.drawable.img_btn_collapse);
                    indicator.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

                    emptyView.setVisibility(View.VISIBLE);
                    // Reopening refreshes the adapter so it takes a fresh ActionQueue snapshot.
                    listview.setVisibility(View.VISIBLE);

                    if (notificationsAdapter != null) {
                        notificationsAdapter.notifyDataSetChanged();
                    }
                }
                break;

            case R.id.sliding_expander_title_id:
                // The sliding widget is toggled by the pager's visibility, and the tabs follow it.
                WidgetHolder slidingWidgetHolder = (WidgetHolder) view.getTag(R.id.sliding_parent_container_id);
                SlidingTabLayout slidingTabs = (SlidingTabLayout) slidingWidgetHolder.view.findViewById(R.id.dashboard_sliding_tabs);
                ViewPager viewPager = (ViewPager) slidingWidgetHolder.view.findViewById(R.id.dashboard_pager);

                if (viewPager.getVisibility() == View.VISIBLE) {
                    ImageView indicator = (ImageView) slidingWidgetHolder.view.findViewById(R.id.widget_arrow_indicator);
                    indicator.setImageResource(R.drawable.img_btn_expand);
                    indicator.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

                    slidingTabs.setVisibility(View.GONE);
                    viewPager.setVisibility(View.GONE);
                } else {
                    ImageView indicator = (ImageView) slidingWidgetHolder.view.findViewById(R.id.widget_arrow_indicator);
                    indicator.setImageResource(R.drawable.img_btn_collapse);
                    indicator.setColorFilter(color, PorterDuff.Mode.MULTIPLY);

                    slidingTabs.setVisibility(View.VISIBLE);
                    viewPager.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.list_item_fragment_id:
                // The tapped view is the fragment host inside the row. The position and
                // Notification are read from its parent, where NotificationsAdapter.getView put
                // them. The position is stored in PushNotificationStateStore.pendingCount.
                PushNotificationStateStore.pendingCount = (Integer) ((View) view.getParent()).getTag(R.id.INDEX);
                NotificationList.Notification notice = (NotificationList.Notification) ((View) view.getParent()).getTag();
                if (notice != null) {
                    String key = notice.getUniqueKey();
                    // A notification is marked read only if it has a non-blank unique key. The
                    // refresh after it lets bindRow hide that row's unread badge.
                    if (!CommonUtils.isBlank(key)) {
                        PushNotificationStateStore.applyNotificationAction(this, Analytics.NOTIFICATIONS, PushNotificationStateStore.NotificationAction.READ, key);
                    }
                }
                if (notificationsAdapter != null) {
                    notificationsAdapter.notifyDataSetChanged();
                }
                intent = new Intent(this, NotificationDetailScreen.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("com.dub.app.vanilla.notification_detail_navigation", false);
                startActivity(intent);
                Analytics.getInstance().track("Dashboard_Notification_Detail");
                break;

            case R.id.list_item_2_id:
                // The tapped feed entry is stored statically, and a web screen opens only when its
                // link is not blank.
                PushNotificationStateStore.currentFeedEntry = (Feed.FeedEntry) view.getTag();
                String url = PushNotificationStateStore.currentFeedEntry.getLink();

                if (!CommonUtils.isBlank(url)) {
                    intent = new Intent(this, WebScreenNew.class);
                    intent.putExtra("com.dub.app.web_url", url);
                    intent.putExtra("com.dub.app.banner_title", getString(R.string.detail));
                    intent.putExtra("com.dub.app.share_title", PushNotificationStateStore.currentFeedEntry.getTitle());
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    Analytics.getInstance().track("Dashboard_News_Detail");
                }
                break;

            case R.id.action_header_navigation_id:
            // Both navigation buttons go through the overridden finish.
            case R.id.header_button_left_id:
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_dashboard);

        String label = null;

        Intent dataIntent = this.getIntent();
        // A banner title passed in the intent is used first. The dashboard string is the fallback.
        label = dataIntent.getStringExtra("com.dub.app.banner_title");

        if (label == null) {
            label = getString(R.string.dashboard);
        }

        if (shouldUseCompactLayout()) {
            setupHeader(label, this);
        } else {
            setupActionHeader(label, getString(R.string.home), this);
        }

        setHeaderButtonsVisible(false, false, false);
        color = Style.getAppThemeColor(this);

        container = (LinearLayout) findViewById(R.id.dashboard_container_id);

        // If notification settings are missing, every widget flag stays false. The sliding widget
        // then hides its pager, and the notifications widget keeps its header hidden.
        if (ModuleConfig.notificationSettings.getResource() != null) {
            String data = ModuleConfig.notificationSettings.getResource().getString("coursesWidgetVisible");
            // The course grid also needs at least one section to be visible. Examples: "FALSE"
            // gives false, "yes" gives true, and a missing key gives false.
            coursesWidgetVisible = ((data != null) ? !data.equalsIgnoreCase("false") : false) && (NotificationCounter.isAnnouncementsVisible() || NotificationCounter.isAssignmentsVisible() || NotificationCounter.isDiscussionsVisible() || NotificationCounter.isGradesVisible());

            data = ModuleConfig.notificationSettings.getResource().getString("notificationsWidgetVisible");
            notificationsWidgetVisible = ((data != null) ? !data.equalsIgnoreCase("false") : false);

            data = ModuleConfig.notificationSettings.getResource().getString("newsWidgetVisible");
            newsWidgetVisible = ((data != null) ? !data.equalsIgnoreCase("false") : false);

            data = ModuleConfig.notificationSettings.getResource().getString("eventsWidgetVisible");
            eventsWidgetVisible = ((data != null) ? !data.equalsIgnoreCase("false") : false);

            data = ModuleConfig.notificationSettings.getResource().getString("videosWidgetVisible");
            videosWidgetVisible = ((data != null) ? !data.equalsIgnoreCase("false") : false);

            data = ModuleConfig.notificationSettings.getResource().getString("sportsWidgetVisible");
            sportsWidgetVisible = ((data != null) ? !data.equalsIgnoreCase("false") : false);
        }

        // Thumbnails are decoded at 100x80, cached under "thumbs" using a quarter of the memory
        // cache budget, with a placeholder image and no fade-in.
        final int thumbHeight = 80;
        final int thumbWidth = 100;
        final float bitmapPercentage = 0.25f;

        ImageCache.ImageCacheConfig cacheParams = new ImageCache.ImageCacheConfig(this, "thumbs");
        cacheParams.setMemCacheSizePercent(this, bitmapPercentage);

        thumbnailLoader = new ImageLoader(this, thumbWidth, thumbHeight);
        thumbnailLoader.setLoadingImage(R.drawable.icon_news_item);
        thumbnailLoader.setFadeIn(false);
        thumbnailLoader.addImageCache(this, cacheParams);

        addCoursesWidget();
        addNotificationsWidget();
        addSlidingWidget();
    }

    @Override
    protected void onDestroy() {
        container.removeAllViews();

        EventBusHelper.unregisterEventBus(this);
        super.onDestroy();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        finish();
    }

    @Subscribe
    public void onLoggedInEvent(final LoggedInEvent swl) {
        if (isFinishing()) return;

        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (gridAdapter == null) {
                    addCoursesWidget();
                }
                if (notificationsAdapter == null) {
                    addNotificationsWidget();
                }
            }
        });
    }

    @Override
    protected void onPause() {
        if (isFinishing()) {
            container.removeAllViews();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();  // Always call the superclass method first
        if (gridAdapter != null) gridAdapter.notifyDataSetChanged();
        if (notificationsAdapter != null) notificationsAdapter.notifyDataSetChanged();
        if (pagerAdapter != null)
            pagerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Events start to arrive once the screen is started. onDestroy unregisters.
        EventBusHelper.registerEventBus(this);
    }

    @Override
    public void startActivity(Intent intent) {
        if (PushNotificationStateStore.sideBarActivity != null) {
            PushNotificationStateStore.sideBarActivity.handleNewIntent(intent);
        } else {
            super.startActivity(intent);
        }
    }

    /**
     * Rebuilds the per-feed item lists, tab privacy flags and tab titles. tabStates and
     * titleOverrides are cleared first, so only feeds enabled now become tabs. Each window-day
     * setting must be a decimal integer string, or Integer.parseInt throws NumberFormatException.
     * Each feed expects HomeModuleManager to return a DirectoryItem for its identifier.
     */
    public void loadWidgetData() {
        tabStates.clear();
        titleOverrides.clear();
        if (newsWidgetVisible && isWidgetVisible(NewsModule.moduleName, NewsModule.rootVcName, Analytics.NEWS)) {
            newsItems.clear();
            boolean isLoggedIn = CommonUtil.isLoggedIn();
            PlistDict rssSettings = ModuleConfig.userSettings.getResource();
            String data = rssSettings.getString("rssWindowDays");
            if (data != null) {
                newsWindowDays = Integer.parseInt(data);
            }
            PlistDict[] items = rssSettings.getDictArray("Items");
            if (items == null) {
                items = new PlistDict[0];
            }

            DirectoryItem module = HomeModuleManager.findDirectoryModule(Analytics.NEWS);
            for (PlistDict temp : items) {
                // An item is kept only if its tab is visible, its "visible" value is exactly
                // "true" and the module is visible. A private item is also dropped when logged
                // out. Example: visible "true", private "true" and logged out means skipped.
                if (TabVisibility.isVisible(Analytics.NEWS, temp.getString("title")) && "true".equals((temp.getString("visible"))) && module.isVisible()) {
                    if (!"true".equals(temp.getString("private")) || isLoggedIn) {
                        newsItems.add(temp);
                    }
                }
            }

            String title = module.getTitle();
            if (title == null) {
                title = getString(R.string.news);
            }

            titleOverrides.put(getString(R.string.news), title);
            tabStates.put(getString(R.string.news), module.getPrivate());
        }

        if (eventsWidgetVisible && isWidgetVisible(EventsModule.moduleName, EventsModule.rootVcName, Analytics.EVENTS)) {
            eventItems.clear();
            boolean isLoggedIn = CommonUtil.isLoggedIn();

            PlistDict eventSettings = ModuleConfig.mainSettings.getResource();
            String data = eventSettings.getString("eventsWindowDays");
            if (data != null) {
                // The events window values go into static AppConfig fields. createFragment reads
                // eventsWindowDays from there.
                AppConfig.eventsWindowDays = Integer.parseInt(data);
            }
            data = eventSettings.getString("eventsWindowSize");
            if (data != null) {
                AppConfig.eventsWindowSize = Integer.parseInt(data);
            }

            PlistDict[] items = eventSettings.getDictArray("Items");
            if (items == null) {
                items = new PlistDict[0];
            }

            DirectoryItem module = HomeModuleManager.findDirectoryModule(Analytics.EVENTS);
            for (PlistDict temp : items) {
                if (TabVisibility.isVisible(Analytics.EVENTS, temp.getString("title")) && "true".equals(temp.getString("visible")) && module.isVisible()) {
                    if (!"true".equals(temp.getString("private")) || isLoggedIn) {
                        eventItems.add(temp);
                    }
                }
            }

            String title = module.getTitle();
            if (title == null) {
                title = getString(R.string.events);
            }

            titleOverrides.put(getString(R.string.events), title);
            tabStates.put(getString(R.string.events), module.getPrivate());
        }

        if (videosWidgetVisible && isWidgetVisible(VideosNewsModule.moduleName, VideosNewsModule.rootVcName, Analytics.VIDEOS)) {
            videoItems.clear();

            boolean isLoggedIn = CommonUtil.isLoggedIn();
            PlistDict feedSettings = ModuleConfig.libraryFeedSettings.getResource();
            String data = feedSettings.getString("rssWindowDays");
            if (data != null) {
                videosWindowDays = Integer.parseInt(data);
            }

            PlistDict[] items = feedSettings.getDictArray("Items");
            if (items == null) {
                items = new PlistDict[0];
            }

            DirectoryItem module = HomeModuleManager.findDirectoryModule(Analytics.VIDEOS);
            for (PlistDict temp : items) {
                if (TabVisibility.isVisible(Analytics.VIDEOS, temp.getString("title")) && "true".equals(temp.getString("visible")) && module.isVisible()) {
                    if (!"true".equals(temp.getString("private")) || isLoggedIn) {
                        String key = temp.getString("title");
                        // Makes sure announcementArrayByTerm holds at least an empty array under
                        // each video feed title that is kept.
                        Feed.FeedEntry[] list = (Feed.FeedEntry[]) PushNotificationStateStore.announcementArrayByTerm.get(key);
                        if (list == null) {
                            list = new Feed.FeedEntry[0];
                            PushNotificationStateStore.announcementArrayByTerm.put(key, list);
                        }
                        videoItems.add(temp);
                    }
                }
            }

            String title = module.getTitle();
            if (title == null) {
                title = getString(R.string.videos);
            }

            titleOverrides.put(getString(R.string.videos), title);
            tabStates.put(getString(R.string.videos), module.getPrivate());
        }

        if (sportsWidgetVisible && isWidgetVisible(SportsNewsModule.moduleName, SportsNewsModule.rootVcName, Analytics.SPORTS)) {
            sportsItems.clear();
            boolean isLoggedIn = CommonUtil.isLoggedIn();
            PlistDict feedSettings = ModuleConfig.feedSettings.getResource();
            String data = feedSettings.getString("rssWindowDays");
            if (data != null) {
                sportsWindowDays = Integer.parseInt(data);
            }

            PlistDict[] items = feedSettings.getDictArray("Items");
            if (items == null) {
                items = new PlistDict[0];
            }

            DirectoryItem module = HomeModuleManager.findDirectoryModule(Analytics.SPORTS);
            for (PlistDict temp : items) {
                if (TabVisibility.isVisible(Analytics.SPORTS, temp.getString("title")) && "true".equals(temp.getString("visible")) && module.isVisible()) {
                    if (!"true".equals(temp.getString("private")) || isLoggedIn) {
                        sportsItems.add(temp);
                    }
                }
            }

            String title = module.getTitle();
            if (title == null) {
                title = getString(R.string.sports);
            }

            titleOverrides.put(getString(R.string.sports), title);
            tabStates.put(getString(R.string.sports), module.getPrivate());
        }
    }

    @Override
    public ArrayList<PlistDict> getItems(String categoryTitle) {
        ArrayList<PlistDict> dataItems = null;

        if (categoryTitle.equalsIgnoreCase(getString(R.string.news))) {
            dataItems = newsItems;
        } else if (categoryTitle.equalsIgnoreCase(getString(R.string.sports))) {
            dataItems = sportsItems;
        } else if (categoryTitle.equalsIgnoreCase(getString(R.string.videos))) {
            dataItems = videoItems;
        } else if (categoryTitle.equalsIgnoreCase(getString(R.string.events))) {
            dataItems = eventItems;
        }

        return dataItems;
    }

    @Override
    public void loadImage(String imageUrl, ImageView v) {
        thumbnailLoader.loadImage(imageUrl, v);
    }

    @Override
    public void register(String identifier, ProgressTask task) {
        imageTasks.put(identifier, new WeakReference<ProgressTask>(task));
    }

    @Override
    public WeakReference<ProgressTask> lookup(String identifier) {
        return imageTasks.get(identifier);
    }

    /**
     * A widget's root view and its clickable header. The header keeps it as a keyed tag so onClick
     * can reach the widget's parts.
     */
    public static class WidgetHolder {
        View view;
        View header;
    }

    /**
     * Fixed-size grid adapter over an array copy of the tile set, taken when the adapter is built.
     * columns is always 1.
     */
    private static class DashboardGridAdapter extends BaseAdapter {
        private DashboardScreen screen;
        private LaunchConfig[] items;
        private int columns;
        private DashboardGridAdapter(final DashboardScreen screen, final TreeSet<LaunchConfig> set) {
            this.screen = screen;
            items = set.toArray(new LaunchConfig[0]);
            columns = 1;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return (false);
        }

        @Override
        public int getCount() {
            if (items == null) return 0;

            return items.length;
        }

        @Override
        public Object getItem(final int i) {
            // Positions past the end get a blank, non-dismissible placeholder tile. getCount never
            // reports such positions.
            if (i < items.length) {
                return items[i];
            } else {
                return new LaunchConfig(null, null, R.drawable.transparent, i, false, null, null, null, null, null);
            }
        }

        @Override
        public long getItemId(final int i) {
            // With columns at 1 the id equals the position. Example: i = 2 with four items gives
            // 2.
            long column = columns * i;

            if (column < items.length) {
                return column;
            } else {
                return i;
            }
        }

        @Override
        public View getView(int position, View view, ViewGroup parent) {
            LaunchConfig config = (LaunchConfig) getItem(position);

            if (view == null) {
                view = screen.getLayoutInflater().inflate(R.layout.widget_dashboard_gridview_item, null);
                view.setOnClickListener(screen);
            }
            ImageView icon = (ImageView) view.findViewById(R.id.grid_item_view_id);
            icon.setImageResource(config.colorIndex);

            TextView title = (TextView) view.findViewById(R.id.grid_item_label_id);
            title.setText(config.name);

            TextView count = (TextView) view.findViewById(R.id.grid_item_count);
            if (screen.accessibilityEnabled)
                view.setContentDescription(config.name + " ? " + screen.getString(R.string.talkback_global_open_string));

            if (config.dismissible) {
                // The badge is styled only while no count is recorded in the show_label tag.
                // showCount sets that tag for counts above zero and clears it at zero.
                if (count.getTag(R.string.show_label) == null) {
                    count.setTextColor(Style.getModuleBadgeTextColor(screen));
                    Drawable shape = parent.getResources().getDrawable(R.drawable.count_shape);
                    shape.setColorFilter(Style.getModuleBadgeBackgroundColor(parent.getContext()), PorterDuff.Mode.SRC_IN);
                    //noinspection deprecation
                    count.setBackgroundDrawable(shape);
                    count.setShadowLayer(0.1F, 0.0F, 0.0F, Style.getTextModuleIconShadowColor(screen));
                }

                final View dashboardView = view;
                UnreadCountTask task;
                if (screen.accessibilityEnabled) {
                    task = new UnreadCountTask(dashboardView, count, config.iconUrl, screen, config.name);
                } else {
                    task = new UnreadCountTask(dashboardView, count, config.iconUrl, screen);
                }

                // Each bind starts a new count task, so any notifyDataSetChanged on this adapter
                // also refreshes every dismissible tile's badge.
                task.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, new Void[]{null});
            }

            view.setTag(config);
            return (view);
        }

        @Override
        public boolean hasStableIds() {
            return (true);
        }

        @Override
        public boolean isEnabled(final int position) {
            if (position < items.length) {
                return (true);
            }
            return false;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
    }

    /**
     * Course-list fetch whose result starts the per-section loads for the dashboard tiles.
     */
    private class CoursesWidgetTask extends CourseListTask {
        private DashboardScreen screen;

        public CoursesWidgetTask(final DashboardScreen screen, final String urlString, final boolean forceRefresh, final boolean addToCache) {
            super(screen, urlString, forceRefresh, addToCache);
            this.screen = screen;

            this.forceRefresh = forceRefresh;
        }

        @Override
        protected void onPostExecute(final Object object) {
            final Map<String, TreeSet<Courses.CourseEntry>> map = (Map<String, TreeSet<Courses.CourseEntry>>) object;
            dispatchSectionTasks(map);
        }

        /**
         * This initializer runs after the super constructor returns and before the constructor
         * body. The assignment in the constructor is therefore the value that holds.
         */
        protected boolean forceRefresh = false;

        /**
         * Does nothing once the screen is finishing. A forced refresh with nobody logged in runs
         * the pending logout instead. When MenuCache has data, one task starts for each tile,
         * matched by its name and sharing feedUrl. Each task uses addToCache true.
         */
        protected void dispatchSectionTasks(final Map<String, TreeSet<Courses.CourseEntry>> map) {
            if (DashboardScreen.this.isFinishing()) return;

            if (forceRefresh && !CommonUtil.isLoggedIn() && (screen != null)) {
                screen.runPendingLogout();
                return;
            }

            if (!MenuCache.isCacheEmpty()) {
                for (final LaunchConfig config : dashboardItems) {
                    if (config.name.equalsIgnoreCase(getString(R.string.assignments))) {
                        final AssignmentsTask assignmentsTask = new AssignmentsTask(DashboardScreen.this, feedUrl, forceRefresh, true);
                        assignmentsTask.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
                    } else if (config.name.equalsIgnoreCase(getString(R.string.grades))) {
                        final GradesTask gradesTask = new GradesTask(DashboardScreen.this, feedUrl, forceRefresh, true);
                        gradesTask.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
                    } else if (config.name.equalsIgnoreCase(getString(R.string.discussions))) {
                        if (PushNotificationStateStore.isEditMode) {
                            final ThreadedDiscussionsTask discussionsTask = new ThreadedDiscussionsTask(DashboardScreen.this, feedUrl, forceRefresh, true);
                            discussionsTask.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
                        } else {
                            final DiscussionsTask discussionsTask = new DiscussionsTask(DashboardScreen.this, feedUrl, forceRefresh, true);
                            discussionsTask.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
                        }
                    } else if (config.name.equalsIgnoreCase(getString(R.string.announcements))) {
                        final AnnouncementsTask announcementsTask = new AnnouncementsTask(DashboardScreen.this, feedUrl, forceRefresh, true);
                        announcementsTask.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
                    }
                }
            }
        }
    }

    /**
     * Flat discussions load. It clears the shared selectedAnnouncements before fetching and
     * refreshes the grid after, so the tile badge can recount.
     */
    private class DiscussionsTask extends com.renrilor.south.florida.mobile.campuslife.tasks.DiscussionsTask {
        private DiscussionsTask(final DashboardScreen screen, final String urlString, final boolean forceRefresh, final boolean addToCache) {
            super(screen, urlString, forceRefresh, addToCache, "descending");
        }

        @Override
        protected void onPreExecute() {
            PushNotificationStateStore.selectedAnnouncements.clear();
        }

        @Override
        protected void onPostExecute(final Object object) {
            if (isFinishing()) return;

            if (gridAdapter != null) {
                gridAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Threaded discussions load. Nothing is cleared before fetching. The grid is refreshed when it
     * finishes, unless the screen is finishing.
     */
    private class ThreadedDiscussionsTask extends DiscussionKeysTask {
        private ThreadedDiscussionsTask(final DashboardScreen screen, final String urlString, final boolean forceRefresh, final boolean addToCache) {
            super(screen, urlString, forceRefresh, addToCache, "descending");
        }

        @Override
        protected void onPostExecute(final Object object) {
            if (isFinishing()) return;

            if (gridAdapter != null) {
                gridAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Grades load. It clears the shared courseGrades before fetching and refreshes the grid
     * afterward.
     */
    private class GradesTask extends com.renrilor.south.florida.mobile.campuslife.tasks.GradesTask {
        private GradesTask(final DashboardScreen screen, final String urlString, final boolean forceRefresh, final boolean addToCache) {
            super(screen, urlString, forceRefresh, addToCache, "descending");
        }

        @Override
        protected void onPreExecute() {
            PushNotificationStateStore.courseGrades.clear();
        }

        @Override
        protected void onPostExecute(final Object object) {
            if (isFinishing()) return;

            if (gridAdapter != null) {
                gridAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Assignments load. It clears the shared courseAssignments before fetching and refreshes the
     * grid afterward.
     */
    private class AssignmentsTask extends com.renrilor.south.florida.mobile.campuslife.tasks.AssignmentsTask {
        private AssignmentsTask(final DashboardScreen screen, final String urlString, final boolean forceRefresh, final boolean addToCache) {
            super(screen, urlString, forceRefresh, addToCache, "descending");
        }

        @Override
        protected void onPreExecute() {
            PushNotificationStateStore.courseAssignments.clear();
        }

        @Override
        protected void onPostExecute(final Object object) {
            if (isFinishing()) return;

            if (gridAdapter != null) {
                gridAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Announcements load. It clears the shared pendingAnnouncements before fetching and refreshes
     * the grid afterward.
     */
    private class AnnouncementsTask extends com.renrilor.south.florida.mobile.campuslife.tasks.AnnouncementsTask {
        private AnnouncementsTask(final DashboardScreen screen, final String urlString, final boolean forceRefresh, final boolean addToCache) {
            super(screen, urlString, forceRefresh, addToCache, "descending");
        }

        @Override
        protected void onPreExecute() {
            PushNotificationStateStore.pendingAnnouncements.clear();
        }

        @Override
        protected void onPostExecute(final Object object) {
            if (isFinishing()) return;

            if (gridAdapter != null) {
                gridAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Computes one tile's unread count off the main thread and shows it as a badge. The
     * constructor without a label leaves label null. The grid adapter passes a label only when
     * accessibility is enabled, which is the only time label is read.
     */
    private static class UnreadCountTask extends ProgressTask {
        private TextView countView = null;
        private String countKey = null;
        private FragmentActivity activity = null;
        private View itemView = null;
        private String label;

        UnreadCountTask(final View itemView, final TextView countView, final String countKey, final FragmentActivity activity) {
            this.countView = countView;
            this.countKey = countKey;
            this.activity = activity;
            this.itemView = itemView;
        }

        UnreadCountTask(final View itemView, final TextView countView, final String countKey, final FragmentActivity activity, final String label) {
            this.countView = countView;
            this.countKey = countKey;
            this.activity = activity;
            this.itemView = itemView;
            this.label = label;
        }

        protected Integer countInBackground(final Void... params) {
            return com.renrilor.south.florida.mobile.campuslife.common.NotificationCounter.getCount(countKey);
        }

        /**
         * Hides the tile's spinner. A count above zero sets the badge text, but skips the write
         * when a showing badge already holds that number. A count of zero hides the badge and
         * clears both tags. Example: a badge showing 3 with result 3 is left alone, and result 5
         * sets "5". activity must be a DashboardScreen for the accessibility check.
         */
        protected void showCount(final Integer result) {
            if (activity.isFinishing()) return;

            itemView.findViewById(R.id.gridview_progress).setVisibility(View.GONE);

            if (result > 0) {
                if (countView.isShown()) {
                    Integer tag = (Integer) countView.getTag();
                    if (tag != null) {
                        if (!tag.equals(result)) {
                            countView.setText(String.format("%d", result));
                        }
                    } else {
                        countView.setText(String.format("%d", result));
                    }
                } else {
                    countView.setText(String.format("%d", result));
                    countView.setVisibility(View.VISIBLE);
                }

                countView.setTag(result);
                countView.setTag(R.string.show_label, result);

                if (((DashboardScreen) activity).accessibilityEnabled) {
                    itemView.setContentDescription(label + " ? " + result + " ? " + activity.getString(R.string.talkback_global_unread_notitication_string) + " ? " + activity.getString(R.string.talkback_global_open_string));
                }
            } else {
                countView.setVisibility(View.GONE);
                countView.setTag(null);
                countView.setTag(R.string.show_label, null);

                if (((DashboardScreen) activity).accessibilityEnabled) {
                    itemView.setContentDescription(label + " ? " + activity.getString(R.string.talkback_global_open_string));
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return countInBackground();
        }

        @Override
        protected void onPostExecute(Object result) {
            showCount((Integer) result);
        }
    }

    /**
     * Shows the link to the full notification list only when there are more than four rows. The
     * adapter displays at most four, so the link appears exactly when some rows are not shown.
     * Example: 7 rows shows four rows and "label (7)". The link's tag sends the click to the
     * notifications screen.
     */
    private void updateFooter(final View footer, final int notificationCount) {
        if (footerLayout == null) return;

        if ((notificationCount == 0) || (notificationCount <= 4)) {
            footerLayout.findViewById(R.id.dashboard_link_container_id).setVisibility(View.GONE);
        } else {
            TextView textView = (TextView) footerLayout.findViewById(R.id.dashboard_link_text_id);
            final String noticeLookupLabel = getString(R.string.dashboard_campuslife_footer_label);
            String dashboardFooterTitle = noticeLookupLabel + " (" + notificationCount + ")";

            SpannableString spannableString = SpannableString.valueOf(dashboardFooterTitle);
            spannableString.setSpan(new ForegroundColorSpan(Style.getTextLinkColor(this)), 0, dashboardFooterTitle.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            textView.setText(spannableString);
            textView.setTag(getString(R.string.notifications));
            textView.setOnClickListener(this);

            footerLayout.findViewById(R.id.dashboard_link_container_id).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Recent-notification list with at most four rows. Rows are a new ActionQueue snapshot on each
     * notifyDataSetChanged. The day bounds are worked out once, when the adapter is built.
     */
    private class NotificationsAdapter extends BaseAdapter {
        LayoutInflater inflater;
        NotificationList.Notification[] rows;
        long now;
        long yesterdayMillis;
        long todayStart;
        long yesterdayStart;
        long yesterdayEnd = 0;

        private NotificationsAdapter(final LayoutInflater inflater) {
            this.inflater = inflater;
            initDayBounds();
        }

        private int getRowCount() {
            if (rows == null) return (0);

            return (rows.length);
        }

        /**
         * "Today" covers times from todayStart up to the moment the adapter was built. A later
         * time is in neither range and gets an M/d/yy date. "Yesterday" covers yesterday's bounds.
         * Anything else is formatted as M/d/yy.
         */
        private String formatDate(long startTime) {
            if ((startTime >= todayStart) && (startTime <= now)) {
                return "Today";
            } else if ((startTime >= yesterdayStart) && (startTime <= yesterdayEnd)) {
                return "Yesterday";
            } else {
                return CommonUtil.formatGmtDate("M/d/yy", startTime);
            }
        }

        /**
         * The arrow is tinted only when a theme colour exists. The description is shown as HTML,
         * with a blank becoming "". A badge marks rows whose key has no non-blank viewed entry. A
         * start time of 0 leaves the date empty.
         */
        private void bindRow(final View row, final int position) {
            ImageView arrowView = (ImageView) row.findViewById(R.id.arrow);
            arrowView.setVisibility(View.VISIBLE);
            if (Style.hasThemeColor())
                arrowView.setColorFilter(Style.getAppThemeColor(row.getContext()));

            TextView read = (TextView) row.findViewById(R.id.list_read_image_id);
            if (read != null) {
                read.setVisibility(View.GONE);
                Drawable shape = getResources().getDrawable(R.drawable.count_shape);
                shape.setColorFilter(Style.getModuleBadgeBackgroundColor(DashboardScreen.this), PorterDuff.Mode.SRC_IN);
                //noinspection deprecation
                read.setBackgroundDrawable(shape);
                read.setShadowLayer(0.1f, 0.0f, 0.0f, Style.getTextModuleIconShadowColor(DashboardScreen.this));
            }

            TextView title = (TextView) row.findViewById(R.id.courses_list_item_text1_id);
            String itemTitle = rows[position].getDescription();

            itemTitle = CommonUtils.isBlank(itemTitle) ? "" : itemTitle;

            if (title != null) {
                title.setText(Html.fromHtml(itemTitle));
            }

            if (CommonUtils.isBlank((String) PushNotificationStateStore.getViewedMapNotifications(DashboardScreen.this).get(rows[position].getUniqueKey()))) {
                read.setVisibility(View.VISIBLE);
            }

            long startTime = rows[position].getStartTime();

            TextView date = (TextView) row.findViewById(R.id.courses_list_item_text2_id);
            date.setText((startTime == 0) ? "" : formatDate(startTime));
        }

        /**
         * todayStart is 00:01:00.000 local time today. yesterdayStart and yesterdayEnd are
         * 00:01:00.000 and 23:59:59.000 on the day 86,400,000 ms before now. Example: built at
         * 15:30 gives "Today" from 00:01 to 15:30 and "Yesterday" for the previous day, 00:01 to
         * 23:59:59. A time in the first minute after midnight falls outside both ranges.
         */
        private void initDayBounds() {
            Calendar calendar = Calendar.getInstance();
            now = calendar.getTimeInMillis();

            calendar.set(Calendar.HOUR, 0);
            calendar.set(Calendar.MINUTE, 1);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.AM_PM, Calendar.AM);
            todayStart = calendar.getTimeInMillis();

            yesterdayMillis = now - ((1000 * 60) * (60 * 24));
            calendar.setTimeInMillis(yesterdayMillis);

            calendar.set(Calendar.HOUR, 0);
            calendar.set(Calendar.MINUTE, 1);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.AM_PM, Calendar.AM);
            yesterdayStart = calendar.getTimeInMillis();

            calendar.set(Calendar.HOUR, 11);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.AM_PM, Calendar.PM);
            yesterdayEnd = calendar.getTimeInMillis();
        }

        @Override
        public int getCount() {
            if (rows == null) return (0);

            // Caps the list at four rows. Example: 7 snapshot rows give 4, and 2 rows give 2.
            return ((rows.length < 4) ? rows.length : 4);
        }

        @Override
        public Object getItem(final int position) {
            if (rows == null) return (null);

            return (rows[position]);
        }

        @Override
        public long getItemId(final int position) {
            return (position);
        }

        @Override
        public View getView(final int position, final View row, final ViewGroup parent) {
            // Always inflates a new row and ignores the recycled one. The row holds its position
            // and Notification as tags. onClick reads them through the fragment host's parent.
            View view = inflater.inflate(R.layout.widget_list_item_courses_details, null);
            view.setOnClickListener(DashboardScreen.this);
            View fragmentHost = view.findViewById(R.id.list_item_fragment_id);
            fragmentHost.setOnClickListener(DashboardScreen.this);
            if ((rows != null) && (rows.length > position)) {
                bindRow(view, position);
                view.setTag(R.id.INDEX, position);
                view.setTag(rows[position]);
            }
            return (view);
        }

        @Override
        public void notifyDataSetChanged() {
            // Takes the snapshot and updates the footer with the full row count before the list
            // redraws.
            rows = ActionQueue.snapshot().toArray(new NotificationList.Notification[0]);

            //update footer with current notification list size
            updateFooter(footerLayout, getRowCount());

            super.notifyDataSetChanged();
        }
    }

    /**
     * Pages the feed fragments. tabKeys is copied from tabStates when the adapter is built, so
     * there is one tab per feed that loadWidgetData accepted, in HashMap key order. Each fragment
     * is made on first request and kept in fragments by its label.
     */
    private class DashboardPagerAdapter extends FragmentPagerAdapter {
        private LinkedHashMap<String, Fragment> fragments;
        private final String[] tabKeys = tabStates.keySet().toArray(new String[0]);

        private DashboardPagerAdapter(final FragmentManager fm) {
            super(fm);
            fragments = new LinkedHashMap<String, Fragment>();
        }

        @Override
        public Fragment getItem(final int position) {
            // Positions 0 to 3 each map to a tab key. There are at most four feed labels, so
            // getCount never reaches the default branch, which returns null.
            switch (position) {
                case 0:
                    if (fragments.containsKey(tabKeys[0])) {
                        return fragments.get(tabKeys[0]);
                    } else {
                        Fragment fragment = createFragment(tabKeys[0]);
                        fragments.put(tabKeys[0], fragment);
                        return fragment;
                    }
                case 1:
                    if (fragments.containsKey(tabKeys[1])) {
                        return fragments.get(tabKeys[1]);
                    } else {
                        Fragment fragment = createFragment(tabKeys[1]);
                        fragments.put(tabKeys[1], fragment);
                        return fragment;
                    }
                case 2:
                    if (fragments.containsKey(tabKeys[2])) {
                        return fragments.get(tabKeys[2]);
                    } else {
                        Fragment fragment = createFragment(tabKeys[2]);
                        fragments.put(tabKeys[2], fragment);
                        return fragment;
                    }
                case 3:
                    if (fragments.containsKey(tabKeys[3])) {
                        return fragments.get(tabKeys[3]);
                    } else {
                        Fragment fragment = createFragment(tabKeys[3]);
                        fragments.put(tabKeys[3], fragment);
                        return fragment;
                    }
                default:
                    break;
            }

            return (null);
        }

        private Fragment createFragment(final String title) {
            // Picks the fragment type by label. Events are sorted ascending and use the static
            // events window. The others are sorted descending with their own window days.
            if (title.equalsIgnoreCase(getString(R.string.news))) {
                return DashboardNewsFragment.newInstance(null, 0, "descending", false, false, newsWindowDays);
            } else if (title.equalsIgnoreCase(getString(R.string.events))) {
                return DashboardEventsFragment.newInstance(null, 0, "ascending", false, false, AppConfig.eventsWindowDays);
            } else if (title.equalsIgnoreCase(getString(R.string.videos))) {
                return DashboardVideosFragment.newInstance(null, 0, "descending", false, false, videosWindowDays);
            } else if (title.equalsIgnoreCase(getString(R.string.sports))) {
                return DashboardSportsFragment.newInstance(null, 0, "descending", false, false, sportsWindowDays);
            }

            return null;
        }

        @Override
        public int getCount() {
            return tabKeys.length;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            // Shows the module title stored by loadWidgetData, and falls back to the raw label.
            if ((titleOverrides != null) && (titleOverrides.get(tabKeys[position]) != null)) {
                return titleOverrides.get(tabKeys[position]);
            }
            return tabKeys[position];
        }
    }

}
