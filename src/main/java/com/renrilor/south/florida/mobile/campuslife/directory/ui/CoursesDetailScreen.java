/*
 * Shows one course as a swipeable set of up to five tabs: roster, grades, announcements,
 * assignments and discussions. Each tab is backed by a list fragment that loads a URL built from
 * the configured base URL and the course that the shared PushNotificationStateStore hands to this
 * screen. onCreate reads the course and loads per-tab visibility flags from the calendar settings
 * into static fields. Only after that does it build the pager adapter, whose visible-tab list is
 * fixed from those flags when it is constructed. Tab type (0 to 4) and pager position differ
 * whenever a tab is hidden, so the code converts between them through the adapter's getTabIndex
 * and getTabType. Detail screens are opened by placing the chosen item in static fields of the
 * state store before the next activity starts, and a background task fills the shared per-term
 * building sets that decide whether the map button shows.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.Assignments;
import com.c.a.courses.ClassRoster;
import com.c.a.courses.Courses;
import com.c.a.courses.DirectoryResults;
import com.c.a.courses.Feed;
import com.c.a.courses.PlistDict;
import com.c.a.courses.RoomLocation;
import com.c.a.courses.SectionMeetings;
import com.c.a.courses.VCard;
import com.campus.app.modules.MapsModule;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.AppConstants;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.NotificationCounter;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.common.events.NewPostThreadDiscussionCreatedEvent;
import com.renrilor.south.florida.mobile.campuslife.common.events.TitleHolder;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuCache;
import com.renrilor.south.florida.mobile.campuslife.common.util.EventBusHelper;
import com.renrilor.south.florida.mobile.campuslife.courses.CourseReplyDiscussionController;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.AnnouncementsListFragment;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.AssignmentsListFragment;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.BaseReadUnreadFragment;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.DiscussionsListFragment;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.GradesListFragment;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.NotificationDetailFragment;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.RoasterListFragment;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.ThreadedDiscussionsListFragment;
import com.renrilor.south.florida.mobile.campuslife.drawables.FilterUtilsKt;
import com.renrilor.south.florida.mobile.campuslife.tasks.BuildingsFetchTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageCache;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageLoader;
import com.renrilor.south.florida.mobile.campuslife.ui.ActivityListener;
import com.renrilor.south.florida.mobile.campuslife.ui.ContentRefreshable;
import com.renrilor.south.florida.mobile.campuslife.ui.DiscussionCallbacks;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;
import com.renrilor.south.florida.mobile.campuslife.widgets.BackgroundLayout;
import com.renrilor.south.florida.mobile.campuslife.widgets.EnablePagingViewPager;
import com.renrilor.south.florida.mobile.campuslife.widgets.SlidingTabLayout;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own click, page-change and image-loading listener. Fragments reach it through the
 * callbacks below, such as onItemAction, onStatusChanged, onHeaderStateChanged and
 * onRefreshRequested.
 */
public class CoursesDetailScreen extends FragmentActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, AdapterView.OnItemClickListener, com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.ImageLoader, ActivityListener, ContentRefreshable  {

    /**
     * The tab visibility flags are static, so the pager adapter's constructor can read them.
     * loadVisibilityFlags rewrites each of them from the calendar settings on every onCreate,
     * defaulting to false when a setting is missing.
     */
    public static boolean rosterVisible = false;
    public static boolean assignmentsVisible = false;
    public static boolean discussionsVisible = false;
    public static boolean gradesVisible = false;
    public static boolean announcementsVisible = false;
    /**
     * Reset to false in onCreate, then read again from the showDefaultGradeValue setting in
     * loadVisibilityFlags.
     */
    public static boolean defaultGradeValue = false;
    /**
     * Static copy of the course being shown, taken from the state store in onCreate. The URL
     * builders, badge methods and map-button checks all read it. Most of them do not test for
     * null, because onCreate finishes early when no course was supplied.
     */
    public static Courses.CourseEntry course = null;

    /**
     * Taken from the refresh extra. Only the assignments and discussions fragments receive it as
     * their refresh argument; the other tabs get false.
     */
    boolean refreshOnOpen = false;
    private CoursesPagerAdapter pagerAdapter;
    private ImageView readUnreadButton;
    private EnablePagingViewPager pager;
    private SlidingTabLayout tabLayout;
    private ImageView mapButton;
    private ImageView filterView;
    /**
     * Root URL from the calendar settings "url" key. Every tab URL is this value plus "/" plus a
     * percent-encoded course segment.
     */
    private String baseUrl;

    private ImageLoader imageLoader;
    /**
     * Pager position of the page last handled by onPageSelected. It still names the previous page
     * while onPageSelected tears that page down, and it changes only at the end of that method.
     */
    private int currentPage = 0;

    private CourseReplyDiscussionController replyController;
    // STATIC
    private static int selectedTab = -1;
    /**
     * Banner title extra, which may be null if the caller did not set it. updateHeader puts it in
     * the header and getLabel returns it.
     */
    private String title;

    /**
     * Maps an analytics content-type name to a tab type: grades 1, announcements 2, assignments 3,
     * discussions 4. Anything else, null included, gives 0, and updateBadge does nothing for 0.
     */
    private static int typeToTabIndex(String contentType) {
        if (Analytics.ANNOUNCEMENTS.equals(contentType)) {
            return 2;
        }
        if (Analytics.ASSIGNMENTS.equals(contentType)) {
            return 3;
        }
        if (Analytics.GRADES.equals(contentType)) {
            return 1;
        }
        if (Analytics.DISCUSSIONS.equals(contentType)) {
            return 4;
        }
        return 0;
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any letter case, so a missing or different
     * showAvatar value means no avatar.
     */
    public static boolean isAvatarShown() {
        boolean shown = false;
        PlistDict settings = ModuleConfig.calendarSettings.getResource();
        if (settings.getString("showAvatar") != null) {
            shown = Boolean.parseBoolean(
                    settings.getString("showAvatar"));
        }
        return shown;
    }

    /**
     * The reply bar is refreshed only on the discussions tab (type 4), and only when the course
     * allows replies. On every other tab it is hidden.
     */
    private void updateReplyController(int typeIndex) {
        if (typeIndex == 4 && ThreadedDiscussionsListFragment.canPostReply(course)) {
            replyController.refresh();
        } else {
            replyController.hide();
        }
    }

    /**
     * Takes a tab type, not a pager position. Type 0 (roster) has no badge and falls through the
     * switch.
     */
    private void updateBadge(int typeIndex) {
        switch (typeIndex) {
            case 1: //update grades badge
                updateGradesBadge();
                break;
            case 2: //update Announcements badge
                updateAnnouncementsBadge();
                break;
            case 3: //update Assignments badge
                updateAssignmentsBadge();
                break;
            case 4: //update Discussions badge
                updateDiscussionsBadge();
                break;
        }
    }

    /**
     * Converts a tab type to its pager position. Before the adapter exists it answers 0. For a
     * known type whose tab is hidden, the adapter answers -1.
     */
    private int getTabPosition(int tabType) {
        if (pagerAdapter == null) {
            return 0;
        }
        return pagerAdapter.getTabIndex(tabType);
    }

    /**
     * An out-of-range position, or a call before the adapter exists, falls back to 0 (roster).
     */
    private int getTabType(int position) {
        if (pagerAdapter == null) {
            return 0;
        }
        return pagerAdapter.getTabType(position);
    }

    /**
     * Must run after loadVisibilityFlags, because the adapter built here fixes its visible tabs
     * from the static flags. The indicator uses the same primary color at every position.
     * Registering this activity as page listener is what makes onPageSelected drive the header,
     * badge and reply-bar updates.
     */
    private void setupViewPager() {
        ((View) findViewById(R.id.courses_details_footer_id)).setVisibility(View.GONE);
        ((View) findViewById(R.id.courses_detail_sliding_tabs)).setVisibility(View.VISIBLE);
        final int primary = Style.getActionbarOverflowColor(this);
        pagerAdapter = new CoursesPagerAdapter(getSupportFragmentManager());
        pager = (EnablePagingViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        tabLayout = (SlidingTabLayout) findViewById(R.id.courses_detail_sliding_tabs);
        tabLayout.setBadgeEnabled(true);
        tabLayout.setTextColor(primary);
        tabLayout.setDistributeEvenly(true);
        tabLayout.setBackgroundDrawable(BackgroundLayout.createFallbackBackground(this));
        tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {
            @Override
            public int getIndicatorColor(int position) {
                return primary;
            }
        });

        tabLayout.setViewPager(pager);
        tabLayout.setVisibility(View.VISIBLE);
        // From here on, every swipe or tab tap reaches onPageSelected.
        pager.addOnPageChangeListener(this);
    }

    private void setupFilterView(int selectedTab) {
        final int primary = Style.getActionbarOverflowColor(this);
        // LightingColorFilter multiplies each RGB channel by the primary color and adds 0. White
        // parts of the icon take the primary color, and black parts stay black.
        LightingColorFilter filter = new LightingColorFilter(primary, 0);
        filterView = (ImageView) findViewById(R.id.header_filter_view_id);
        Drawable icon = ContextCompat.getDrawable(this, R.drawable.icon_filter_all);
        int selectedIndex = 0;
        // The stored selection is a decimal index. A blank or unparseable value keeps 0. If
        // loadIcon finds no icon for the index, the plain filter-all icon stays.
        String index = PropertyStore.getInstance().getProperty("com.dub.app.courses_filter_selected_item");

        if (!CommonUtils.isBlank(index)) {
            try {
                selectedIndex = Integer.parseInt(index);
            } catch (NumberFormatException ex) {
            }
        }
        Drawable labelsArrayIcon = FilterUtilsKt.loadIcon(this, "courses_filter_array", selectedIndex);

        if (labelsArrayIcon != null) {
            icon = labelsArrayIcon;
        }

        // The roster tab (type 0) uses its own stored selection and its own icon array. It starts
        // again from the filter-all icon and index 0, so the course filter's choice does not carry
        // over.
        if (selectedTab == 0) {
            icon = ContextCompat.getDrawable(this, R.drawable.icon_filter_all);
            index = PropertyStore.getInstance().getProperty("com.dub.app.courses_roaster_filter_selected_item");
            selectedIndex = 0;

            if (!CommonUtils.isBlank(index)) {
                try {
                    selectedIndex = Integer.parseInt(index);
                } catch (NumberFormatException ex) {
                }
            }
            labelsArrayIcon = FilterUtilsKt.loadIcon(this, "roaster_filter_array", selectedIndex);

            if (labelsArrayIcon != null) {
                icon = labelsArrayIcon;
            }
        }
        icon.setColorFilter(filter);
        filterView.setImageDrawable(icon);
        filterView.setOnClickListener(this);
        // The view is always left hidden here. onHeaderStateChanged sets its final visibility
        // right after calling this method.
        filterView.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        // One handler serves the header buttons, list rows and roster names. It tells them apart
        // by view id, and for rows by the type of the view's tag.
        final int id = v.getId();
        switch (id) {
            case R.id.header_readunread_view_id:
                if (pagerAdapter == null) {
                    break;
                }
                // The fragment is chosen by currentPage, not by the pager's current item. The two
                // agree once onPageSelected has finished.
                BaseReadUnreadFragment bruf = pagerAdapter.getFragment(currentPage);

                if (bruf != null) {
                    // Leaving edit mode restores the header and reloads the list. The filter is
                    // hidden only on grades (type 1); the roster tab passes 0 and every other type
                    // passes 2. For example, on the assignments tab (type 3) this calls
                    // onHeaderStateChanged(true, 2).
                    if (bruf.isEditMode()) {
                        bruf.setEditModeIfItems(false);
                        int type = getTabType(pager.getCurrentItem());
                        onHeaderStateChanged(type == 1 ? false : true, type == 0 ? 0 : 2);
                        updateMapButton();
                        bruf.onRefresh();
                    } else {
                        // Edit mode is requested and then read back, because the request may not
                        // take effect. Only when it did take effect is the filter hidden.
                        bruf.setEditModeIfItems(true);
                        boolean editMode = bruf.isEditMode();
                        if (editMode) {
                            onHeaderStateChanged(false, getTabType(pager.getCurrentItem()) == 0 ? 0 : 2);
                        }
                    }
                }
                break;
            case R.id.header_button_left_id:
            case R.id.action_header_navigation_id:
                onBackPressed();
                break;
            case R.id.header_refresh_view_id:
                if (pager != null) {
                    // The "" + prefix turns a null title into the string "null", which is not
                    // blank. getPageTitle is given the current pager position.
                    String currentTitle = "" + pagerAdapter.getPageTitle(pager.getCurrentItem());
                    if (!CommonUtils.isBlank(currentTitle)) {
                        openTabInBrowser(currentTitle);
                    }
                }
                break;
            case R.id.header_maps_gps_button_id:
                // Opens the course map. The section's term and id are added as extras only when
                // they are not blank.
                Intent mapIntent = new Intent(this, CoursesMapScreen.class);
                mapIntent.putExtra("com.dub.app.banner_title", getString(R.string.courses_map_label));
                String termNo = course.getSectionTerm();
                if (!CommonUtils.isBlank(termNo)) {
                    mapIntent.putExtra("com.dub.app.class.termNo", termNo);
                }
                String sectionId = course.getSectionId();
                if (!CommonUtils.isBlank(sectionId)) {
                    mapIntent.putExtra("com.dub.app.class.sectionid", sectionId);
                }
                mapIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(mapIntent);
                Analytics.getInstance().trackScreen(Analytics.MAP);
                break;
            // The filter button passes 0 to the current fragment's onTabChanged. A click before
            // the adapter exists is ignored.
            case R.id.header_filter_view_id:
                if (pagerAdapter != null) {
                    BaseReadUnreadFragment fragment = pagerAdapter.getFragment(currentPage);
                    if (fragment != null) {
                        fragment.onTabChanged(0);
                    }
                }
                break;
            case R.id.list_item_id:
                // The row's tag carries the clicked model. An Assignments object opens assignment
                // details at the index stored under R.id.INDEX, or 0 when that tag is absent. A
                // feed entry opens the news detail screen titled as a discussion. Any other tag
                // does nothing.
                Object sItem = v.getTag();
                if (sItem instanceof Assignments) {
                    // Detail screens read their data from these static store fields, so the fields
                    // must be set before startActivity.
                    PushNotificationStateStore.assignmentsToShow = ((Assignments) sItem).getAssignments();
                    Intent intent = new Intent(this, CoursesAssignmentsDetailScreen.class);
                    Integer index = (Integer) v.getTag(R.id.INDEX);
                    int ind = index != null ? index : 0;
                    intent.putExtra("com.dub.app.index", ind);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    Analytics.getInstance().trackScreen(Analytics.ASSIGNMENT_DETAILS);
                } else if (sItem instanceof Feed.FeedEntry) {
                    PushNotificationStateStore.currentFeedEntry = (Feed.FeedEntry) v.getTag();
                    Intent intent = new Intent(this, NewsDetailScreen.class);
                    if (isAvatarShown()) {
                        intent.putExtra("com.dub.app.icon_id", R.drawable.avatar);
                    }
                    intent.putExtra("com.dub.app.banner_button_label", getString(R.string.back));
                    intent.putExtra("com.dub.app.banner_title", getString(R.string.discussions));
                    intent.putExtra("com.dub.app.is_default_today", false);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    Analytics.getInstance().trackScreen(Analytics.DISCUSSION_DETAILS);
                }
                break;
            case R.id.header_optional_view_id:
                // Opens the screen for writing a new threaded discussion. When a post is created,
                // onNewPostThreadDiscussionCreated reloads the current tab.
                Intent postThreadIntent = new Intent(this, PostThreadDiscussionDetailScreen.class);
                postThreadIntent.putExtra("com.dub.app.banner_title", getString(R.string.new_threaded_discussion_forum));
                postThreadIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(postThreadIntent);
                Analytics.getInstance().trackScreen("New Post Thread Discussion");
                break;
            case R.id.list_text_id:
                // Roster names carry a RosterEntry tag. An entry with a blank user name only shows
                // a toast.
                ClassRoster.RosterEntry entry = (ClassRoster.RosterEntry) v.getTag();
                if (!CommonUtils.isBlank(entry.getUserName())) {
                    // Hashtable rejects null values, so each blank name part is stored as an empty
                    // string. The preferred name is the first and last name joined by one space,
                    // so first name X with a blank last name gives "X ".
                    Hashtable<String, String> table = new Hashtable<String, String>();
                    String lastName = entry.getLastName();
                    String firstName = entry.getFirstName();
                    table.put("LastName", CommonUtils.isBlank(lastName) ? "" : lastName);
                    table.put("FirstName", CommonUtils.isBlank(firstName) ? "" : firstName);
                    table.put("PreferredName",
                            (CommonUtils.isBlank(firstName) ? "" : firstName) + " " +
                                    (CommonUtils.isBlank(lastName) ? "" : lastName));
                    table.put("UserName", CommonUtils.isBlank(entry.getUserName()) ? "" : entry.getUserName());
                    PushNotificationStateStore.contactToShow = new DirectoryResults.DirectoryEntry(table);
                    Intent intent = new Intent(this, DirectoryDetailScreen.class);
                    intent.putExtra("com.dub.app.banner_title", getString(R.string.contact_detail));
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    Analytics.getInstance().trackScreen("Courses Roster Detail");
                } else {
                    Toast.makeText(this, getString(R.string.no_username_found_msg), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
    /**
     * selectedTab starts at -1 and is assigned only while it is negative. So it takes the type of
     * the first visible tab in the order announcements, roster, assignments, discussions, grades.
     * For example, with roster and grades visible and announcements hidden, it becomes 0. With no
     * tab visible it stays -1.
     */
    private void loadVisibilityFlags() {
        PlistDict settings = ModuleConfig.calendarSettings.getResource();
        announcementsVisible = parseFlag(settings.getString("announcementsvisible"), false);
        if (announcementsVisible && selectedTab < 0) {
            selectedTab = 2;
        }
        rosterVisible = parseFlag(settings.getString("rostervisible"), false);
        if (rosterVisible && selectedTab < 0) {
            selectedTab = 0;
        }
        assignmentsVisible = parseFlag(settings.getString("assignmentsvisible"), false);
        if (assignmentsVisible && selectedTab < 0) {
            selectedTab = 3;
        }
        discussionsVisible = parseFlag(settings.getString("discussionsvisible"), false);
        if (discussionsVisible && selectedTab < 0) {
            selectedTab = 4;
        }
        gradesVisible = parseFlag(settings.getString("gradesvisible"), false);
        if (gradesVisible && selectedTab < 0) {
            selectedTab = 1;
        }
        defaultGradeValue = parseFlag(settings.getString("showDefaultGradeValue"), false);
        // Needs a non-null course, which onCreate has already checked before this call.
        updateMapButton();
        setupFilterView(selectedTab);
        // setupFilterView above has located filterView, so this call can set its visibility. The
        // filter is hidden only when the chosen type is grades (1); when shown, the icon is
        // rebuilt for the same type.
        onHeaderStateChanged(selectedTab == 1 ? false : true, selectedTab);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The reply controller observes the activity lifecycle, and onDestroy removes the same
        // observer.
        replyController = new CourseReplyDiscussionController(this, "", R.id.header_reply_discussion_view_id, false);
        getLifecycle().addObserver(replyController);
        NotificationManager mMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (mMgr != null) {
            // Cancels any posted notification with this id when the screen opens.
            mMgr.cancel(R.id.notifications);
        }
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_courses_detail);
        // The caller places the chosen course in the state store. Without one, the screen closes
        // at once and none of the setup below runs.
        course = PushNotificationStateStore.selectedCourseEntry;

        if (course == null) {
            finish();
            return;
        }
        // Cached data for this section is dropped here and again in onDestroy.
        PushNotificationStateStore.clearCachesFor(course.getSectionId());

        if (accessibilityEnabled) {
            focusDelaySeconds = 4;
        }
        ImageCache.ImageCacheConfig config = new ImageCache.ImageCacheConfig(this, "thumbs");
        config.setMemCacheSizePercent(this, 0.25f);
        // Reset before loadVisibilityFlags, which assigns selectedTab only while it is negative.
        // Without this reset, the static field would keep a value from an earlier instance.
        selectedTab = -1;
        imageLoader = new ImageLoader(this, 100, 80);
        // The avatar image shows while a thumbnail loads, and images appear without a fade-in.
        imageLoader.setLoadingImage(R.drawable.avatar);
        imageLoader.setFadeIn(false);
        imageLoader.addImageCache(this, config);
        title = getIntent().getStringExtra("com.dub.app.banner_title");
        String backButtonLabel = getIntent().getStringExtra("com.dub.app.banner_button_label");

        if (backButtonLabel == null) {
            backButtonLabel = getString(R.string.courses);
        }
        text = null;
        refreshOnOpen = getIntent().getBooleanExtra("com.dub.app.refresh", false);
        // text belongs to the base activity and holds the push action id. A non-blank value later
        // makes onSessionCheck choose the starting tab instead of selectedTab.
        text = getIntent().getStringExtra("com.dub.app.vanilla.push_service_action_id");
        setupActionHeader(title, backButtonLabel, this);
        setHeaderButtonsVisible(false, false, false);
        PlistDict settings = ModuleConfig.calendarSettings.getResource();
        baseUrl = settings.getString("url");
        defaultGradeValue = false;
        //Map Stuff
        final int primary = Style.getActionbarOverflowColor(this);
        LightingColorFilter filter = new LightingColorFilter(primary, 0);

        mapButton = (ImageView) findViewById(R.id.header_maps_gps_button_id);
        Drawable icon = ContextCompat.getDrawable(this, R.drawable.ic_action_map);

        icon.setColorFilter(filter);
        mapButton.setImageDrawable(icon);

        // The map button is wired only when a maps module or a buildings URL exists. If building
        // sets are already cached, it gets its click listener now and updateMapButton decides its
        // visibility. Otherwise a background BuildingMapTask fills the shared per-term sets, and
        // no listener is set here.
        if ((ModuleConfig.hasModule(MapsModule.moduleName, MapsModule.rootVcName) || CoursesScreen.hasBuildingsUrl())) {
            if (!PushNotificationStateStore.sortedCoursesByTerm.isEmpty()) {
                mapButton.setOnClickListener(this);
                mapButton.setVisibility(View.GONE);
                mapButton.setContentDescription(getString(R.string.talkback_map_button_string));
            } else {
                new BuildingMapTask(this, false).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
            }
        }
        // Order matters. The flags come first, then the adapter built from them, then the badge
        // and the read/unread button, which onSessionCheck and onPageSelected expect to exist.
        loadVisibilityFlags();
        setupViewPager();
        updateBadge(selectedTab);
        setupReadUnreadButton();

        // With a push action id, onSessionCheck picks the tab; if none of its cases matches, the
        // pager stays on position 0. Without one, the pager moves to selectedTab's position
        // without animation.
        if (!CommonUtils.isBlank(text)) {
            onSessionCheck();
        } else {
            pager.setCurrentItem(getTabPosition(selectedTab), false);
        }
    }

    /**
     * Releases what onCreate and onStart set up: the image cache is closed asynchronously, the
     * event bus is unregistered, the reply observer is removed and the section caches are cleared.
     * course may be null here if onCreate finished early.
     */
    @Override
    public void onDestroy() {
        if (imageLoader != null) {
            imageLoader.closeCacheAsync();
        }
        EventBusHelper.unregisterEventBus(this);
        super.onDestroy();
        getLifecycle().removeObserver(replyController);
        if (course != null) {
            PushNotificationStateStore.clearCachesFor(course.getSectionId());
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Finds the visible tab whose title matches tabTitle, ignoring case, and tells its fragment to
     * reload from that tab's URL with the section id as domain. The first match returns. For path
     * P and term T, the grades tab loads baseUrl/P/grades?termcode=T, with P and T
     * percent-encoded. The roster URL uses the section id instead and has no term query. A title
     * that matches no tab does nothing, and any exception is only printed.
     */
    public void openTabInBrowser(String tabTitle) {
        try {
            if (pagerAdapter != null) {
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    String currentTabTitle = pagerAdapter.getPageTitle(i).toString();
                    String url = null;
                    DiscussionCallbacks fragment;
                    String courseDomain = null;
                    if (currentTabTitle.equalsIgnoreCase(getString(R.string.roster)) &&
                            currentTabTitle.equalsIgnoreCase(tabTitle)) {
                        url = baseUrl + "/" + CommonUtils.percentEncode(course.getSectionId()) + "/roster";
                        fragment = pagerAdapter.getFragment(i);
                        courseDomain = course.getSectionId();
                    } else if (currentTabTitle.equalsIgnoreCase(getString(R.string.grades)) &&
                            currentTabTitle.equalsIgnoreCase(tabTitle)) {
                        url = baseUrl + "/" + CommonUtils.percentEncode(course.getPath()) + "/grades?termcode=" +
                                CommonUtils.percentEncode(course.getSectionTerm());
                        fragment = pagerAdapter.getFragment(i);
                        courseDomain = course.getSectionId();
                    } else if (currentTabTitle.equalsIgnoreCase(getString(R.string.announcements)) &&
                            currentTabTitle.equalsIgnoreCase(tabTitle)) {
                        url = baseUrl + "/" + CommonUtils.percentEncode(course.getPath()) + "/announcements?termcode=" +
                                CommonUtils.percentEncode(course.getSectionTerm());
                        fragment = pagerAdapter.getFragment(i);
                        courseDomain = course.getSectionId();
                    } else if (currentTabTitle.equalsIgnoreCase(getString(R.string.assignments)) &&
                            currentTabTitle.equalsIgnoreCase(tabTitle)) {
                        url = baseUrl + "/" + CommonUtils.percentEncode(course.getPath()) + "/assignments?termcode=" +
                                CommonUtils.percentEncode(course.getSectionTerm());
                        fragment = pagerAdapter.getFragment(i);
                        courseDomain = course.getSectionId();
                    } else if (currentTabTitle.equalsIgnoreCase(getString(R.string.discussions)) &&
                            currentTabTitle.equalsIgnoreCase(tabTitle)) {
                        // The discussions URL follows the same store flag that made getFragment
                        // choose the threaded or the plain discussions fragment.
                        String discussionsPath = PushNotificationStateStore.isEditMode ? "discussions2" : "discussions";
                        url = baseUrl + "/" + CommonUtils.percentEncode(course.getPath()) + "/" + discussionsPath + "?termcode=" +
                                CommonUtils.percentEncode(course.getSectionTerm());
                        fragment = pagerAdapter.getFragment(i);
                        courseDomain = course.getSectionId();
                    } else {
                        continue;
                    }
                    fragment.loadSection(url, courseDomain, true, true);
                    return;
                }
            }
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    /**
     * Fragments load row images through this one shared loader, so onPause and onResume pause and
     * resume all of their image work together.
     */
    @Override
    public void loadImage(String imageUrl, ImageView destView) {
        imageLoader.loadImage(imageUrl, destView);
    }

    /**
     * actionType follows the tab types (0 roster, 2 announcements, 3 assignments, 4 discussions).
     * The item to show is read mostly from state-store fields. The item argument is only checked
     * for null, and only on the threaded discussion path.
     */
    @Override
    public void onItemAction(Object item, int actionType) {
        try {
            if (actionType == 4) {
                String url;
                Intent intent;
                // In threaded mode, a non-null item opens the course's whole discussions2 page.
                // The section id is passed under the course.sectionterm extra.
                if (PushNotificationStateStore.isEditMode && item != null) {
                    url = baseUrl + "/" + CommonUtils.percentEncode(course.getPath()) +
                            "/discussions2?termcode=" + CommonUtils.percentEncode(course.getSectionTerm());

                    intent = new Intent(this, ThreadDiscussionScreen.class);
                    intent.putExtra("com.dub.app.banner_button_label", getString(R.string.back));
                    intent.putExtra("com.dub.app.banner_title", getString(R.string.empty_msg));
                    intent.putExtra("com.dub.app.course.sectionterm", course.getSectionId());
                    intent.putExtra("com.dub.app.web_url", url);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    Analytics.getInstance().trackScreen(Analytics.DISCUSSION_DETAILS);
                } else if (PushNotificationStateStore.currentFeedEntry != null) {
                    PushNotificationStateStore.pendingAnnouncements.clear();
                    PushNotificationStateStore.pendingAnnouncements.add(PushNotificationStateStore.currentFeedEntry);
                    intent = new Intent(this, CourseAnnouncementDetailScreen.class);
                    intent.putExtra("com.dub.app.banner_button_label", getString(R.string.back));
                    intent.putExtra("com.dub.app.banner_title", getString(R.string.empty_msg));
                    intent.putExtra("com.dub.app.is_default_today", false);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("viaScreen", "Courses");
                    startActivity(intent);
                    Analytics.getInstance().trackScreen(Analytics.DISCUSSION_DETAILS);
                }
            }
            // A second if-chain that type 4 never matches. The faculty title is used only when
            // isFaculty is "true" in any letter case; blank or other values give the student
            // title.
            if (actionType == 0 && PushNotificationStateStore.contactToShow != null) {
                String isFaculty = PushNotificationStateStore.contactToShow.getString("isFaculty");
                String title = !CommonUtils.isBlank(isFaculty) && "true".equalsIgnoreCase(isFaculty) ? getString(R.string.faculty_string) : getString(R.string.student_string);
                Intent intent = new Intent(this, DirectoryDetailScreen.class);
                intent.putExtra("com.dub.app.banner_title", title);
                if (isAvatarShown()) {
                    intent.putExtra("com.dub.app.icon_id", R.drawable.avatar);
                }
                intent.putExtra("com.dub.app.class.displayDetails", "com.dub.app.vanilla.roaster_detail");
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                Analytics.getInstance().trackScreen("Courses Roster Detail");
            } else if (actionType == 3 && PushNotificationStateStore.assignmentToShow != null) {
                // A single assignment is wrapped in a one-item array, so the detail screen can
                // show it at index 0.
                List<Assignments.Assignment> list = new ArrayList<Assignments.Assignment>();
                list.add(PushNotificationStateStore.assignmentToShow);
                PushNotificationStateStore.assignmentsToShow = list.toArray(new Assignments.Assignment[0]);
                Intent intent = new Intent(this, CoursesAssignmentsDetailScreen.class);
                intent.putExtra("com.dub.app.index", 0);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                Analytics.getInstance().trackScreen(Analytics.ASSIGNMENT_DETAILS);
            } else if (actionType == 2) {
                if (PushNotificationStateStore.currentFeedEntry != null) {
                    PushNotificationStateStore.pendingAnnouncements.clear();
                    PushNotificationStateStore.pendingAnnouncements.add(PushNotificationStateStore.currentFeedEntry);
                    Intent intent = new Intent(this, CourseAnnouncementDetailScreen.class);
                    intent.putExtra("com.dub.app.banner_button_label", getString(R.string.back));
                    intent.putExtra("com.dub.app.banner_title", getString(R.string.empty_msg));
                    intent.putExtra("com.dub.app.is_default_today", false);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    intent.putExtra("viaScreen", "Courses");
                    startActivity(intent);
                    Analytics.getInstance().trackScreen("Courses Announcements Details");
                }
            }
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    public void onSelectionChanged(int selectionCount) {
    }

    @Override
    public void setLoading(boolean editMode) {
    }

    /**
     * Forwards status to onScrollTo on every tab except the one on screen. getFragment builds and
     * caches fragments it has not created yet, so this call can create fragments for tabs never
     * opened. Exceptions are only printed.
     */
    @Override
    public void onStatusChanged(int status) {
        try {
            if (pagerAdapter != null) {
                for (int i = 0; i < pagerAdapter.getCount(); i++) {
                    if (pager.getCurrentItem() != i) {
                        BaseReadUnreadFragment fragment = (BaseReadUnreadFragment) pagerAdapter.getFragment(i);
                        if (fragment != null) {
                            fragment.onScrollTo(status);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    /**
     * index is a tab type. It is used only to rebuild the filter icon when the filter is being
     * shown; hiding ignores it. The null check covers calls made before setupFilterView has found
     * the view.
     */
    @Override
    public void onHeaderStateChanged(boolean visible, int index) {
        // toggles view based on visible param
        if (filterView != null) {
            if (visible) {
                setupFilterView(index);
            }
            filterView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The old page's read/unread bar (currentPage) is torn down first. Then the header is set by
     * tab type, and the new page's bar is set up unless the new tab is the roster. For example,
     * with visible tabs grades and announcements, selecting position 1 gives type 2: the filter is
     * shown, the read/unread button is visible and the announcements badge is refreshed.
     */
    @Override
    public void onPageSelected(int actualPosition) {
        if (pager == null) {
            return;
        }
        BaseReadUnreadFragment frag = pagerAdapter.getFragment(currentPage);

        if (frag != null) {
            frag.teardownReadUnreadBar(this);
        }

        // Moves the pager to the position without animation; if the pager is already there,
        // nothing changes.
        pager.setCurrentItem(actualPosition, false);
        final int selectedType = getTabType(actualPosition);

        switch (selectedType) {
            case 0:
                onHeaderStateChanged(false, 0);
                setReadUnreadVisible(false);
                Analytics.getInstance().trackScreen(Analytics.ROSTER);
                break;
            case 1:
                onHeaderStateChanged(false, 1);
                setReadUnreadVisible(true);
                // Opening grades clears that fragment's pending-refresh state.
                frag = pagerAdapter.getFragment(actualPosition);
                if (frag != null) {
                    ((BaseReadUnreadFragment) frag).clearRefreshPending();
                }
                Analytics.getInstance().trackScreen(Analytics.GRADES);
                break;
            case 2:
                onHeaderStateChanged(true, 2);
                setReadUnreadVisible(true);
                Analytics.getInstance().trackScreen(Analytics.ANNOUNCEMENTS);
                break;
            case 3:
                onHeaderStateChanged(true, 3);
                setReadUnreadVisible(true);
                Analytics.getInstance().trackScreen(Analytics.ASSIGNMENTS);
                break;
            case 4:
                // On discussions, the filter view shows only when replies can be posted to the
                // course.
                onHeaderStateChanged(ThreadedDiscussionsListFragment.canPostReply(course), 4);
                setReadUnreadVisible(true);
                Analytics.getInstance().trackScreen(Analytics.DISCUSSIONS);
                break;
        }
        // The badge, the reply bar and the header are refreshed for the new type. currentPage is
        // assigned after them so that every earlier step in this method can still reach the
        // previous page.
        updateBadge(selectedType);
        if (selectedType != 0) {
            BaseReadUnreadFragment frag2 = pagerAdapter.getFragment(actualPosition);
            if (frag2 != null) {
                frag2.setupReadUnreadBar(this);
            }
        }
        updateReplyController(selectedType);
        currentPage = actualPosition;
        updateHeader();
    }

    /**
     * Resets header widgets that fragments may have changed: it hides check-all, restores the
     * banner title and icon, and recomputes the map button.
     */
    private void updateHeader() {
        findViewById(R.id.cbCheckAll).setVisibility(View.GONE);
        ((TextView) findViewById(R.id.header_title_id)).setText(title);
        findViewById(R.id.header_icon_view_id).setVisibility(View.VISIBLE);
        updateMapButton();
    }

    /**
     * Returns the banner title extra, which may be null.
     */
    @Override
    public String getLabel() {
        return title;
    }

    public void setReadUnreadVisible(boolean visible) {
        if (readUnreadButton != null) {
            readUnreadButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Looks up the first meeting's building id in the cached building set for the course's term. A
     * building matches when its X-D-BLDG-ID equals that id ignoring case. Buildings with a
     * non-blank X-D-BLDG-ID also match when their name equals the id. It returns false when there
     * is no course, no building id or no set for the term. It expects at least one meeting, which
     * updateMapButton has confirmed before calling.
     */
    private boolean hasMatchingBuilding() {
        boolean found = false;
        if (course != null) {
            String classBuildingId = null;
            SectionMeetings meetings = course.getMeetings();

            if (meetings != null) {
                SectionMeetings.SectionMeeting[] sectionMeetings = meetings.getSectionMeetings();

                if (sectionMeetings != null) {
                    RoomLocation serverBldg = sectionMeetings[0].getLocation();

                    if (serverBldg != null) {
                        classBuildingId = serverBldg.getBuildingId();
                    }
                }
            }
            if (!CommonUtils.isBlank(classBuildingId)) {
                TreeSet<VCard.VCardEntry> buildings =
                        PushNotificationStateStore.sortedCoursesByTerm.get(course.getSectionTerm());

                if (buildings != null) {
                    Iterator<VCard.VCardEntry> it = buildings.iterator();
                    while (!found && it.hasNext()) {
                        VCard.VCardEntry serverBldg = it.next();
                        String bldgId = serverBldg.getString("X-D-BLDG-ID");
                        String mapBldgName = serverBldg.getName();

                        if (!CommonUtils.isBlank(bldgId)) {
                            if (bldgId.equalsIgnoreCase(classBuildingId)) {
                                found = true;
                            } else if (!CommonUtils.isBlank(mapBldgName) && mapBldgName.equalsIgnoreCase(classBuildingId)) {
                                found = true;
                            }
                        }
                    }
                }
            }
        }
        return found;
    }

    /**
     * Hides the map button, then shows it only when the first meeting has a non-blank building
     * name and hasMatchingBuilding finds the building in the cached sets. For example, a named
     * building in a term with no cached set leaves the button hidden.
     */
    private void updateMapButton() {
        findViewById(R.id.header_maps_gps_button_id).setVisibility(View.GONE);
        SectionMeetings meetings = course.getMeetings();
        String buildingName = null;

        if (meetings != null) {
            SectionMeetings.SectionMeeting[] sectionMeetings = meetings.getSectionMeetings();

            if (sectionMeetings != null && sectionMeetings.length > 0) {
                RoomLocation serverBldg = sectionMeetings[0].getLocation();

                if (serverBldg != null) {
                    buildingName = serverBldg.getBuildingName();
                }
            }
        }
        if (!CommonUtils.isBlank(buildingName)) {
            if (hasMatchingBuilding()) {
                findViewById(R.id.header_maps_gps_button_id).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Image loading pauses while the screen is not in the foreground. onResume resumes it after
     * super.onResume.
     */
    @Override
    public void onPause() {
        if (imageLoader != null) {
            imageLoader.setPauseWork(true);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (imageLoader != null) {
            imageLoader.setPauseWork(false);
        }
    }

    /**
     * Recomputes the badge of each visible tab. updateAnnouncementsBadge does not check its own
     * flag, so the guard here is what keeps it from running for a hidden tab. The map button is
     * rewired and re-evaluated only once building sets are cached.
     */
    @Override
    public void onRefreshRequested() {
        if (gradesVisible) {
            updateGradesBadge();
        }
        if (announcementsVisible) {
            updateAnnouncementsBadge();
        }
        if (assignmentsVisible) {
            updateAssignmentsBadge();
        }
        if (discussionsVisible) {
            updateDiscussionsBadge();
        }
        if ((ModuleConfig.hasModule(MapsModule.moduleName, MapsModule.rootVcName) || CoursesScreen.hasBuildingsUrl()) &&
                !PushNotificationStateStore.sortedCoursesByTerm.isEmpty()) {
            mapButton.setOnClickListener(this);
            updateMapButton();
        }
    }

    /**
     * Registers for event-bus events such as badge changes and new threads. Unregistering happens
     * in onDestroy, not in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        EventBusHelper.registerEventBus(this);
    }

    @Subscribe
    public void onNewPostThreadDiscussionCreated(NewPostThreadDiscussionCreatedEvent stub) {
        // When a new thread is posted, the tab on screen is reloaded. As in onClick, the pager
        // position is passed to getPageTitle.
        if (pager != null) {
            String currentTabTitle = "" + pagerAdapter.getPageTitle(pager.getCurrentItem());
            if (!CommonUtils.isBlank(currentTabTitle)) {
                openTabInBrowser(currentTabTitle);
            }
        }
    }

    /**
     * Shows the grades badge when the counter reports at least one new grade for this section; a
     * count of 0 hides it.
     */
    private void updateGradesBadge() {
        if (course != null && gradesVisible) {
            int gradesCount = NotificationCounter.countNewGrades(course.getSectionId(), this);
            tabLayout.setBadgeVisibility(getTabPosition(1), gradesCount > 0);
        }
    }

    /**
     * Unlike the other badge methods, this one does not check its visibility flag. For a hidden
     * tab, getTabPosition yields -1.
     */
    private void updateAnnouncementsBadge() {
        if (course != null) {
            int annmCount = NotificationCounter.countNewAnnouncements(course.getSectionId(), this);
            tabLayout.setBadgeVisibility(getTabPosition(2), annmCount > 0);
        }
    }

    private void updateAssignmentsBadge() {
        if (course != null && assignmentsVisible) {
            int assnCount = NotificationCounter.countNewAssignments(course.getSectionId(), this);
            tabLayout.setBadgeVisibility(getTabPosition(3), assnCount > 0);
        }
    }

    /**
     * Threaded mode counts new topics and plain mode counts new discussions, matching the fragment
     * type that getFragment built for this tab.
     */
    private void updateDiscussionsBadge() {
        if (course != null && discussionsVisible) {
            String id = course.getSectionId();
            int discCount = PushNotificationStateStore.isEditMode ?
                    NotificationCounter.countNewDiscussionTopics(id, this) :
                    NotificationCounter.countNewDiscussions(id, this);

            tabLayout.setBadgeVisibility(getTabPosition(4), discCount > 0);
        }
    }

    /**
     * Delivered on the main thread because it changes tab views. A title that maps to type 0
     * changes nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBadgeCountChangedEvent(TitleHolder info) {
        // update badge...
        updateBadge(typeToTabIndex(info.title));
    }

    /**
     * setOnClickListener makes a view clickable again, so after these calls the button is
     * clickable and taps reach onClick. The button starts visible, and page changes then show or
     * hide it.
     */
    public void setupReadUnreadButton() {
        readUnreadButton = (ImageView) findViewById(R.id.header_readunread_view_id);
        readUnreadButton.setClickable(false);
        readUnreadButton.setOnClickListener(this);
        setTintedIcon(R.id.header_readunread_view_id, ContextCompat.getDrawable(this, R.drawable.markreadunread));
        readUnreadButton.setVisibility(View.VISIBLE);
    }

    /**
     * Selects the tab named by the push action id in text, comparing it ignoring case with entries
     * of AppConstants.shortPrefixes: index 9 for grades, 1 for announcements, 2 for assignments, 4
     * or 5 for discussions. Each case applies only if that tab is visible. The header, the
     * read/unread button and the badge are then set the way onPageSelected would set them.
     */
    @Override
    public void onSessionCheck() {
        try {
            if (!CommonUtils.isBlank(text)) {
                if (gradesVisible && text.equalsIgnoreCase(AppConstants.shortPrefixes[9])) {
                    if (pager != null) {
                        pager.setCurrentItem(getTabPosition(1), false);
                    }
                    onHeaderStateChanged(false, 1);
                    setReadUnreadVisible(true);
                    updateBadge(1);
                    Analytics.getInstance().trackScreen(Analytics.GRADES);
                } else if (announcementsVisible && text.equalsIgnoreCase(AppConstants.shortPrefixes[1])) {
                    if (pager != null) {
                        pager.setCurrentItem(getTabPosition(2), false);
                    }
                    onHeaderStateChanged(true, 2);
                    setReadUnreadVisible(true);
                    updateBadge(2);
                    Analytics.getInstance().trackScreen(Analytics.ANNOUNCEMENTS);
                } else if (assignmentsVisible && text.equalsIgnoreCase(AppConstants.shortPrefixes[2])) {
                    if (pager != null) {
                        pager.setCurrentItem(getTabPosition(3), false);
                    }
                    onHeaderStateChanged(true, 3);
                    setReadUnreadVisible(true);
                    updateBadge(3);
                    Analytics.getInstance().trackScreen(Analytics.ASSIGNMENTS);
                } else if (discussionsVisible && (text.equalsIgnoreCase(AppConstants.shortPrefixes[4]) ||
                        text.equalsIgnoreCase(AppConstants.shortPrefixes[5]))) {
                    if (pager != null) {
                        pager.setCurrentItem(getTabPosition(4), false);
                    }
                    onHeaderStateChanged(true, 4);
                    setReadUnreadVisible(true);
                    updateBadge(4);
                    Analytics.getInstance().trackScreen(Analytics.DISCUSSION_DETAILS);
                }
                // Cleared after any non-blank value, whether it matched or not, so this check runs
                // only once per push.
                text = null;
            }
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    /**
     * Back first leaves edit mode: if the current fragment was editing, edit mode is switched off
     * and nothing else happens. Otherwise a return event is posted, and back goes to the sidebar
     * activity when one is registered, or to the normal activity back action.
     */
    @Override
    public void onBackPressed() {
        boolean editModeDisabled = false;

        if (pagerAdapter != null) {
            editModeDisabled = pagerAdapter.refreshCurrentFragment();
        }
        if (!editModeDisabled) {
            NotificationDetailFragment.postReturnEvent();
            if (PushNotificationStateStore.sideBarActivity != null) {
                PushNotificationStateStore.sideBarActivity.onBackPressed();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Logout saves null as the stored auth password. Then it either resets the sidebar's activity
     * group to the track extra, or hands this intent to HomeScreen and finishes.
     */
    @Override
    public void runPendingLogout() {
        routeToTrack();
    }

    private void routeToTrack() {
        try {
            PushNotificationStateStore.savePushPreference(this, "com.dub.app.auth_password", null);
            if (PushNotificationStateStore.sideBarActivity != null) {
                PushNotificationStateStore.sideBarActivity.resetActivityGroup(getIntent().getStringExtra("track"));
            } else {
                HomeScreen.pendingIntent = getIntent();
                finish();
            }
        } catch (Exception ex) {
            ThrowableExtension.printStackTrace(ex);
        }
    }

    /**
     * An inner (non-static) class, so its field initializers can call getString and its methods
     * can read course, baseUrl, refreshOnOpen and currentPage. Pager positions index visibleTabs,
     * and tab titles identify tab types.
     */
    private class CoursesPagerAdapter extends FragmentPagerAdapter {
        private final String[] tabTitles = {getString(R.string.roster), getString(R.string.grades), getString(R.string.announcements),
                getString(R.string.assignments), getString(R.string.discussions)};
        /**
         * Caches one fragment per tab title, so repeated getFragment calls return the same
         * instance.
         */
        private LinkedHashMap<String, BaseReadUnreadFragment> fragmentsByTitle = new LinkedHashMap<String, BaseReadUnreadFragment>();
        /**
         * Titles of the visible tabs, in the fixed order roster, grades, announcements,
         * assignments, discussions. They are taken from the static flags once, in the constructor
         * below.
         */
        private List<String> visibleTabs = new ArrayList<String>();

        CoursesPagerAdapter(FragmentManager fm) {
            super(fm);
            if (rosterVisible) {
                visibleTabs.add(tabTitles[0]);
            }
            if (gradesVisible) {
                visibleTabs.add(tabTitles[1]);
            }
            if (announcementsVisible) {
                visibleTabs.add(tabTitles[2]);
            }
            if (assignmentsVisible) {
                visibleTabs.add(tabTitles[3]);
            }
            if (discussionsVisible) {
                visibleTabs.add(tabTitles[4]);
            }
        }

        /**
         * An unknown type gives 0. A known type whose tab is hidden gives -1 from indexOf. For
         * example, with roster hidden, type 1 (grades) gives 0 and type 0 gives -1.
         */
        int getTabIndex(int tabType) {
            String tabString;

            if (tabType == 0) {
                tabString = tabTitles[0];
            } else if (tabType == 1) {
                tabString = tabTitles[1];
            } else if (tabType == 2) {
                tabString = tabTitles[2];
            } else if (tabType == 3) {
                tabString = tabTitles[3];
            } else if (tabType == 4) {
                tabString = tabTitles[4];
            } else {
                return 0;
            }
            return visibleTabs.indexOf(tabString);
        }

        /**
         * Returns whether the current fragment was in edit mode, and forces edit mode off either
         * way. Grades hides the filter, roster shows it for type 0, and other tabs show it with
         * index 2 and reload.
         */
        boolean refreshCurrentFragment() {
            BaseReadUnreadFragment fragment = getFragment(currentPage);
            boolean editModeDisabled = false;

            if (fragment != null) {
                editModeDisabled = fragment.isEditMode();
                fragment.setEditMode(false);
                updateMapButton();
                //different behavior for every tab!
                if (fragment instanceof GradesListFragment) {
                    onHeaderStateChanged(false, 2);
                } else if (fragment instanceof RoasterListFragment) {
                    onHeaderStateChanged(true, 0);
                } else {
                    onHeaderStateChanged(true, 2);
                    fragment.onRefresh();
                }
            }
            return editModeDisabled;
        }

        /**
         * The inverse of getTabIndex: it looks up the title at the position and returns its type.
         * A position outside the visible list returns 0.
         */
        int getTabType(int index) {
            if (index >= 0) {
                int size = visibleTabs.size();
                if (index < size) {
                    String tabString = visibleTabs.get(index);

                    if (tabTitles[0].equals(tabString)) {
                        return 0;
                    }
                    if (tabTitles[1].equals(tabString)) {
                        return 1;
                    }
                    if (tabTitles[2].equals(tabString)) {
                        return 2;
                    }
                    if (tabTitles[3].equals(tabString)) {
                        return 3;
                    }
                    if (tabTitles[4].equals(tabString)) {
                        return 4;
                    }
                }
            }
            return 0;
        }

        /**
         * Returns the cached fragment for the position's title, or builds one. Roster loads
         * baseUrl/sectionId/roster; the other tabs load baseUrl/path/name?termcode=term, with each
         * part percent-encoded. A position outside the list returns null and caches nothing.
         */
        public BaseReadUnreadFragment getFragment(int index) {
            if (index >= 0) {
                int size = visibleTabs.size();
                if (index < size) {
                    String tabString = visibleTabs.get(index);
                    BaseReadUnreadFragment fragment;

                    if (fragmentsByTitle.containsKey(tabString)) {
                        return fragmentsByTitle.get(tabString);
                    }
                    if (tabTitles[0].equals(tabString)) {
                        fragment = RoasterListFragment.newInstance(
                                baseUrl + "/" + CommonUtils.percentEncode(course.getSectionId()) + "/roster", true, false, course.getSectionId());
                    } else if (tabTitles[1].equals(tabString)) {
                        fragment = GradesListFragment.newInstance(baseUrl + "/" + CommonUtils.percentEncode(course.getPath()) + "/grades?termcode=" +
                                        CommonUtils.percentEncode(course.getSectionTerm()), true, false, course.getSectionId());
                    } else if (tabTitles[2].equals(tabString)) {
                        fragment = AnnouncementsListFragment.newInstance(
                                baseUrl + "/" + CommonUtils.percentEncode(course.getPath()) + "/announcements?termcode=" +
                                        CommonUtils.percentEncode(course.getSectionTerm()), true, false, course.getSectionId());
                    } else if (tabTitles[3].equals(tabString)) {
                        fragment = AssignmentsListFragment.newInstance(
                                baseUrl + "/" + CommonUtils.percentEncode(course.getPath()) + "/assignments?termcode=" +
                                        CommonUtils.percentEncode(course.getSectionTerm()), true, refreshOnOpen, course.getSectionId());
                    } else if (tabTitles[4].equals(tabString)) {
                        // The threaded list and the discussions2 URL are chosen by the store flag
                        // at creation time. Once a fragment is cached, later changes to the flag
                        // do not replace it.
                        if (PushNotificationStateStore.isEditMode) {
                            fragment = ThreadedDiscussionsListFragment.newInstance(
                                    baseUrl + "/" + CommonUtils.percentEncode(course.getPath()) + "/discussions2?termcode=" +
                                            CommonUtils.percentEncode(course.getSectionTerm()), true, refreshOnOpen, course.getSectionId());
                        } else {
                            fragment = DiscussionsListFragment.newInstance(
                                    baseUrl + "/" + CommonUtils.percentEncode(course.getPath()) + "/discussions?termcode=" +
                                            CommonUtils.percentEncode(course.getSectionTerm()), true, refreshOnOpen, course.getSectionId());
                        }
                    } else {
                        return null;
                    }
                    // A newly built fragment is cached under its title, so later lookups for that
                    // position return the same instance.
                    if (fragment != null) {
                        fragmentsByTitle.put(tabString, fragment);
                    }
                    return fragment;
                }
            }
            return null;
        }

        @Override
        public int getCount() {
            return visibleTabs.size();
        }

        /**
         * FragmentPagerAdapter calls this to create a page, so the pager and the activity share
         * fragments through the title cache.
         */
        @Override
        public Fragment getItem(int position) {
            return getFragment(position);
        }

        /**
         * Returns the localized tab name, or null outside the list. openTabInBrowser and the
         * refresh handlers match on these names.
         */
        @Override
        public CharSequence getPageTitle(int position) {
            if (position >= 0 && position < visibleTabs.size()) {
                return visibleTabs.get(position);
            }
            return null;
        }
    }

    /**
     * Runs the building fetch off the main thread. The first time, it links the fetched map
     * buildings to the courses of each term in the shared sortedCoursesByTerm store, which
     * onCreate and hasMatchingBuilding read.
     */
    private static class BuildingMapTask extends BuildingsFetchTask {
        private boolean forceRefresh;
        private CoursesDetailScreen detailActivity;

        /**
         * Keeps the activity reference and the refresh flag it is given; the activity is also
         * passed to the base fetch task.
         */
        BuildingMapTask(CoursesDetailScreen mapActivity, boolean ref) {
            super(mapActivity);
            detailActivity = mapActivity;
            forceRefresh = ref;
        }

        @Override
        protected Map<String, TreeSet<VCard.VCardEntry>> loadBuildings(Object... params) {
            Map<String, TreeSet<VCard.VCardEntry>> buildings = super.loadBuildings(params);

            // The store is filled only when buildings were fetched, the store is still empty and
            // the menu cache holds courses, so later runs leave an existing store alone. The map
            // returned from super keys building sets by map label.
            if (!buildings.isEmpty() && PushNotificationStateStore.sortedCoursesByTerm.size() == 0 && !MenuCache.isCacheEmpty()) {
                List<String> termCodes = MenuCache.listKeys();

                for (String termCode : termCodes) {
                    // Every term code, blank ones included, first gets an empty set ordered by
                    // SortUtils.KeyComparator. The loop below skips blank codes, so their sets
                    // stay empty.
                    PushNotificationStateStore.sortedCoursesByTerm.put(termCode, new TreeSet<VCard.VCardEntry>(new SortUtils.KeyComparator()));
                }
                for (String termCode : termCodes) {
                    if (CommonUtils.isBlank(termCode)) {
                        continue;
                    }
                    TreeSet<VCard.VCardEntry> unlinkedBuildings = PushNotificationStateStore.sortedCoursesByTerm.get(termCode);
                    List<Courses.CourseEntry> courseList = MenuCache.getEntries(termCode);

                    if (courseList == null) {
                        continue;
                    }

                    for (Courses.CourseEntry course : courseList) {
                        SectionMeetings meetings = course.getMeetings();

                        if (meetings == null) {
                            continue;
                        }

                        SectionMeetings.SectionMeeting[] sectionMeetings = meetings.getSectionMeetings();

                        if (sectionMeetings == null) {
                            continue;
                        }

                        // Each meeting with a building id is searched across all map labels. A map
                        // building matches by exact X-D-BLDG-ID, or, if it has an id, by a name
                        // equal to the meeting's building id. Unlike hasMatchingBuilding, this
                        // comparison is case-sensitive. The first match ends the search for that
                        // meeting.
                        for (int j = 0; j < sectionMeetings.length; j++) {
                            RoomLocation serverBldg = sectionMeetings[j].getLocation();

                            if (serverBldg != null) {
                                String bldgId = serverBldg.getBuildingId();

                                if (!CommonUtils.isBlank(bldgId)) {
                                    boolean foundBuilding = false;

                                    for (String mapLabel : buildings.keySet()) {
                                        TreeSet<VCard.VCardEntry> values = buildings.get(mapLabel);
                                        if (values == null) {
                                            continue;
                                        }
                                        VCard.VCardEntry[] mapBuildings = values.toArray(new VCard.VCardEntry[0]);

                                        for (int i = 0; i < mapBuildings.length; i++) {
                                            String mapBldgId = mapBuildings[i].getString("X-D-BLDG-ID");
                                            String mapBldgName = mapBuildings[i].getName();

                                            if (!CommonUtils.isBlank(mapBldgId)) {
                                                if (mapBldgId.equals(bldgId)) {
                                                    // contains goes through the set's comparator, so a
                                                    // building that the comparator treats as equal to
                                                    // one already present is not added again.
                                                    if (!unlinkedBuildings.contains(mapBuildings[i])) {
                                                        unlinkedBuildings.add(mapBuildings[i]);
                                                    }
                                                    foundBuilding = true;
                                                    break;
                                                } else if (!CommonUtils.isBlank(mapBldgName) && mapBldgName.equals(bldgId)) {
                                                    if (!unlinkedBuildings.contains(mapBuildings[i])) {
                                                        unlinkedBuildings.add(mapBuildings[i]);
                                                    }
                                                    foundBuilding = true;
                                                    break;
                                                }
                                            }
                                        }
                                        if (foundBuilding) {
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

        /**
         * Does the fetch and linking work on AsyncTask's background thread. The returned map goes
         * to onPostExecute, as AsyncTask defines.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return loadBuildings(params);
        }
    }
}
