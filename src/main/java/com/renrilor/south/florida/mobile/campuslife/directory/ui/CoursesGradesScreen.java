/*
 * Shows a student's grades, one expandable list per course, on a pull-to-refresh screen. onCreate
 * builds courseNames (course key to title) from the cached course entries in MenuCache, and starts
 * a LoadGradesTask when the shared grade cache is empty. That task fetches every section's grades
 * in parallel, stores them in PushNotificationStateStore.itemCache under the section id and
 * records unread keys. On the UI thread it then calls populateCourses, which pairs each
 * courseNames key with its cached grades and fills one GradesAdapter per course. loadingCount ties
 * the task's start and end to the refresh spinner and stops overlapping reloads.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.campus.app.AppConfig;
import com.campus.app.analytics.Analytics;
import com.c.a.courses.AuthCredentials;
import com.c.a.courses.Courses;
import com.c.a.courses.GradeList;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.TaskExecutor;
import com.renrilor.south.florida.mobile.campuslife.common.NotificationCounter;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuCache;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.adapters.CheckableListAdapter;
import com.renrilor.south.florida.mobile.campuslife.dialogs.FilterListener;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.renrilor.south.florida.mobile.campuslife.ui.ContentRefreshable;
import com.google.gson.internal.LinkedTreeMap;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class CoursesGradesScreen extends ReadUnreadCoursesScreen implements SwipeRefreshLayout.OnRefreshListener, FilterListener, ContentRefreshable {

    private LayoutInflater inflater;
    private LinearLayout coursesContainer;
    private TextView emptyView;

    /**
     * The keys must match the itemCache keys, or populateCourses skips the course.
     */
    private Map<String, String> /*course key -> course title*/ courseNames = new LinkedTreeMap<String, String>();
    private String sectionTerm;
    private String termNo;
    /**
     * Holds the inflated row per course key, so a later populateCourses swaps the adapter on an
     * existing row and adds no second row. Every reload path clears it first.
     */
    private Map<String, ExpanderViews> courseViews = new HashMap<String, ExpanderViews>();
    /**
     * Counts running loads: each LoadGradesTask adds one in onPreExecute and removes one in
     * onPostExecute. Any nonzero value means a load is in progress.
     */
    private int loadingCount;

    /**
     * Both null and blank input give def, e.g. ("", "x") returns "x".
     */
    private String valueOrDefault(String s, String def) {
        return CommonUtils.isBlank(s) ? def : s;
    }

    /**
     * Orders courses by their first grade under SectionTitleComparator. The comparator sorts each
     * cached grade array in place, so itemCache itself is reordered on every comparison.
     */
    static <K, V extends Comparable<? super V>> SortedSet<Map.Entry<K, V>> sortEntriesByGrade(Map<K, V> map) {
        SortedSet<Map.Entry<K, V>> sortedEntries = new TreeSet<Map.Entry<K, V>>(new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(Map.Entry<K, V> e1, Map.Entry<K, V> e2) {
                GradeList.Grade lastGrade = null;
                GradeList gr1 = PushNotificationStateStore.itemCache.get(e1.getKey());
                if (gr1 != null) {
                    GradeList.Grade[] grades = gr1.getGrades();
                    if (grades != null && grades.length > 0) {
                        Arrays.sort(grades, new com.renrilor.south.florida.mobile.campuslife.SortUtils.SectionTitleComparator());
                        lastGrade = grades[0];
                    }
                }

                GradeList.Grade lastGrade2 = null;
                GradeList gr2 = PushNotificationStateStore.itemCache.get(e2.getKey());
                if (gr2 != null) {
                    GradeList.Grade[] grades = gr2.getGrades();
                    if (grades != null && grades.length > 0) {
                        Arrays.sort(grades, new com.renrilor.south.florida.mobile.campuslife.SortUtils.SectionTitleComparator());
                        lastGrade2 = grades[0];
                    }
                }
                // If either course has no cached grades, the result stays 1, so that entry sorts
                // after the other.
                int i = 1;
                if (lastGrade != null && lastGrade2 != null) {
                    i = new com.renrilor.south.florida.mobile.campuslife.SortUtils.SectionTitleComparator().compare(lastGrade, lastGrade2);
                }
                // The comparator never returns 0, so two courses whose first grades compare equal
                // both stay in the TreeSet instead of one being dropped as a duplicate.
                if (i == 0) {
                    i = 1;
                }
                return i;
            }
        });
        sortedEntries.addAll(map.entrySet());
        return sortedEntries;
    }

    /**
     * Only the load count changes here. Each increment shows the spinner and each decrement hides
     * it, even if another load is still counted. Calls are ignored once the activity is finishing.
     */
    private void updateLoadingState(boolean isIncrement) {
        if (isFinishing())
            return;
        loadingCount = loadingCount + (isIncrement ? 1 : -1);
        // An unmatched decrement is clamped so isProgressShowing cannot be fooled by a negative
        // count.
        if (loadingCount < 0) {
            loadingCount = 0;
        }
        if (isIncrement) {
            notifyAdapters();
        } else {
            hideLoading();
        }
    }

    /**
     * Rebuilds the course lists from itemCache in sortEntriesByGrade order. Courses with no cached
     * grades or an empty array are skipped. Courses in itemCache with no entry in courseNames are
     * never shown. The empty-state text shows only when no course produced a list. That includes
     * an exception thrown before the first one.
     */
    private void populateCourses() {
        boolean isEmpty = true;
        try {
            Set<Map.Entry<String, String>> entries = sortEntriesByGrade(courseNames);
            // add the course entries and grades.
            clearAdapters();
            for (Map.Entry<String, String> tab : entries) {
                GradeList gradeList = PushNotificationStateStore.itemCache.get(tab.getKey());
                if (gradeList == null)
                    continue;
                GradeList.Grade[] grades = gradeList.getGrades();
                if (grades == null || grades.length <= 0)
                    continue;
                // Re-sorts the cached array in place by due date. This runs after the title-based
                // sort done in sortEntriesByGrade, so the adapter gets due-date order.
                Arrays.sort(grades, new com.renrilor.south.florida.mobile.campuslife.SortUtils.DueDateComparator());
                isEmpty = false;
                // A row already exists when courseViews was not cleared since the last build. The
                // row is kept and only given a fresh adapter.
                ExpanderViews eviews = courseViews.get(tab.getKey());
                if (eviews != null) {
                    try {
                        ListView gradesList = (ListView) eviews.row.findViewById(android.R.id.list);
                        GradesAdapter adapter = new GradesAdapter(this, grades);
                        addAdapter(adapter);
                        gradesList.setAdapter(adapter);
                        // Every grade shown is also added to the shared courseGrades, so each
                        // load path clears that collection first to avoid duplicates.
                        Collections.addAll(PushNotificationStateStore.courseGrades, grades);
                    } catch (Exception e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                    continue;
                }
                try {
                    ExpanderViews evs = new ExpanderViews();
                    // A new row is inflated for a course seen for the first time since courseViews
                    // was last cleared, then appended to coursesContainer in sorted order.
                    evs.row = inflater.inflate(R.layout.widget_dashboard_course_list, null);
                    evs.titleView = evs.row.findViewById(R.id.course_list_expander_title_id);
                    // set the course tab's title
                    TextView titleView = (TextView) evs.titleView.findViewById(R.id.course_list_expander_title_text_id);
                    titleView.setText(tab.getValue().toString());
                    titleView.setOnClickListener(this);

                    // initialize the list view
                    ListView gradesList = (ListView) evs.row.findViewById(android.R.id.list);
                    // Both the title container and its text view carry the grades ListView under
                    // list_parent_container_id.
                    evs.titleView.setTag(R.id.list_parent_container_id, gradesList);
                    gradesList.setVisibility(View.VISIBLE);
                    titleView.setTag(R.id.list_parent_container_id, gradesList);

                    GradesAdapter adapter = new GradesAdapter(this, grades);
                    addAdapter(adapter);
                    gradesList.setAdapter(adapter);

                    coursesContainer.addView(evs.row);
                    courseViews.put(tab.getKey().toString(), evs);

                    Collections.addAll(PushNotificationStateStore.courseGrades, grades);
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                }
            }
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh is handled by clearSelection, which forces a fresh network load.
        clearSelection();
    }

    // Nothing to mark for grades.
    public void markItems(boolean read) {
    }

    @Override
    public String getListKey() {
        return Analytics.GRADES;
    }

    /**
     * Starts a forced reload unless a load is already counted, so repeated refresh taps do not
     * stack tasks. courseViews is cleared so that populateCourses inflates new rows into the
     * container, which onPreExecute empties.
     */
    @Override
    protected void clearSelection() {
        super.clearSelection();
        if (isProgressShowing()) {
            // Do nothing. Pull to refresh already in progress.
            return;
        }
        courseViews.clear();
        new LoadGradesTask(this, DashboardScreen.feedUrl, true).execute();
    }

    @Override
    public String getLabel() {
        return getString(R.string.grades);
    }

    @Override
    public boolean isProgressShowing() {
        return loadingCount != 0;
    }

    /**
     * markItems does nothing on this screen, so the visible effect here is only the spinner
     * turning on.
     */
    public void notifyAdapters() {
        markItems(false);
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    public void hideLoading() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * When no load is running, the list is rebuilt from whatever itemCache already holds, without
     * a network call. When isActive is set, the rebuild is left to the running task's
     * onPostExecute.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (isProgressShowing()) {
            // Do nothing. Pull to refresh already in progress.
            return;
        }
        // The three collections are cleared together because populateCourses appends to each.
        // Keeping any of them would duplicate rows or grades.
        courseViews.clear();
        PushNotificationStateStore.courseGrades.clear();
        coursesContainer.removeAllViews();
        if (!isActive) {
            populateCourses();
        }
    }

    /**
     * Close ids finish the screen, the header refresh forces a reload, and the FAB toggles
     * selection mode. Taps on list_item_fragment_id are ignored here because each grade row
     * handles its own clicks.
     */
    @Override
    public void onClick(View view) {
        final int id = view.getId();
        switch (id) {
            case R.id.tablet_modal_frame:
            case R.id.action_header_navigation_id:
            case R.id.header_button_left_id:
                finish();
                break;
            case R.id.header_refresh_view_id:
                clearSelection();
                break;
            case R.id.list_item_fragment_id:
                break;
            case R.id.dashboard_courses_fab:
                setSelectionMode(!selectionMode);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_dashboard_courses);
        initViews();
        String headerLabel = getIntent().getStringExtra("com.dub.app.banner_button_label");
        if (headerLabel == null)
            headerLabel = getString(R.string.courses);

        // On a tablet detail screen the TabletHelper acquire is balanced by the release in
        // onDestroy, which checks the same condition.
        if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent())) {
            TabletHelper.getInstance().acquire();
            setupActionHeader(getString(R.string.grades), getString(R.string.close), this);
        } else {
            setupActionHeader(getString(R.string.grades), headerLabel, this);
        }
        setHeaderButtonsVisible(false, false, false);
        inflater = getLayoutInflater();
        coursesContainer = (LinearLayout) findViewById(R.id.dashboard_courses_container_id);

        emptyView = (TextView) findViewById(R.id.dashboard_empty_text);
        emptyView.setText(getString(R.string.msg_no_grades));
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        swipeRefreshLayout.setOnRefreshListener(this);
        setupFab(this);
        setupFilterIcon(2, this);
        listCount = 0;
        setFilterVisible(false, 2, this);

        // courseNames is rebuilt from scratch each time the activity is created.
        courseNames.clear();
        final Intent i = getIntent();
        sectionTerm = i.getStringExtra("com.dub.app.course.sectionterm");
        termNo = i.getStringExtra("com.dub.app.class.termNo");
        // Build the course titles from the cached course entries
        if (sectionTerm != null) {
            boolean foundKey = false;
            // Every term that has cached entries contributes. A course key seen in several terms
            // keeps the title from the last term visited.
            for (String termKey : CoursesScreen.getSortedReversedTermKeys()) {
                List<Courses.CourseEntry> courseEntryList = MenuCache.getEntries(termKey);
                if (courseEntryList == null)
                    continue;
                foundKey = true;
                PushNotificationStateStore.getUnreadKeysForScreen(this).clear();
                for (Courses.CourseEntry e : courseEntryList) {
                    String courseName, title, path;
                    courseName = e.getCourseName();
                    // The title is "course name - section title", or the section title alone when
                    // there is no course name. A blank section title leaves "name - ".
                    courseName = courseName == null ? e.getSectionTitle() : (courseName + " - " + valueOrDefault(e
                            .getSectionTitle(), ""));
                    title = courseName;
                    path = e.getSectionId();
                    // Prefers the section id as the course key and falls back to the entry path.
                    // It must match the key LoadGradesTask stores in itemCache, which is the
                    // section id.
                    if (CommonUtils.isBlank(path)) {
                        path = e.getPath();
                    }
                    // termNo takes the section term of the first entry seen when the intent gave
                    // none.
                    if (CommonUtils.isBlank(termNo)) {
                        termNo = e.getSectionTerm();
                    }
                    courseNames.put(path, title);
                }
            }
            // A network load starts only when a term had cached entries and no grades are cached
            // yet. Otherwise the rows are built from itemCache in onAttachedToWindow.
            if (foundKey && PushNotificationStateStore.itemCache.isEmpty()) {
                courseViews.clear();
                PushNotificationStateStore.courseGrades.clear();
                coursesContainer.removeAllViews();
                new LoadGradesTask(this, DashboardScreen.feedUrl, false).execute();
            }
        }

        View modalFrame = findViewById(R.id.tablet_modal_frame);
        View modalContent = findViewById(R.id.tablet_modal_content);
        if (modalFrame != null && modalContent != null) {
            modalFrame.setOnClickListener(this);
            modalContent.setOnClickListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared courseGrades list is emptied on exit, so grades from this screen do not
        // remain in the static store.
        coursesContainer.removeAllViews();
        PushNotificationStateStore.courseGrades.clear();
        if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent())) {
            TabletHelper.getInstance().release();
        }
    }

    @Override
    protected void onPause() {
        // Views are removed only when the activity is really closing, not on a plain pause.
        if (isFinishing()) {
            coursesContainer.removeAllViews();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Task class to load the grades of every course section.
     */
    private class LoadGradesTask extends ProgressTask<Object, Object, Object> {
        /**
         * Base feed URL. Each section's request is formed as "<base>/<encoded section
         * id>/grades?termcode=<encoded term>".
         */
        protected String baseUrl;
        /**
         * true for user-started refreshes and false for the first load from onCreate. It picks the
         * cache mode used for each request.
         */
        protected boolean forceRefresh;
        protected boolean enabled;
        /**
         * The screen is held explicitly because the task calls its members from both the
         * background and the UI thread.
         */
        private CoursesGradesScreen screen;

        LoadGradesTask(CoursesGradesScreen screen, String url, boolean forceRefresh) {
            baseUrl = url;
            this.forceRefresh = forceRefresh;
            enabled = true;
            this.screen = screen;
        }

        /**
         * Submits one fetch per course entry that has a non-blank section id, across all terms. It
         * then waits on the futures in submission order and caches each course's grades. The first
         * failed future or 401 response stops the loop, so the remaining results in the list are
         * not stored.
         */
        @Override
        protected Object doInBackground(Object... tokens) {
            if (!CommonUtil.isLoggedIn()) {
                return null;
            }
            TaskExecutor<Response> taskExecutor = new TaskExecutor<Response>();
            List<Future<Response>> taskList = new ArrayList<Future<Response>>();
            for (String termKey : CoursesScreen.getUnsortedTermKeys()) {
                List<Courses.CourseEntry> courseEntryList = MenuCache.getEntries(termKey);
                if (courseEntryList == null) continue;
                // With no base URL, no request is formed for any entry, the cache ends up empty
                // and every course is shown as having no grades.
                if (CommonUtils.isBlank(baseUrl)) continue;
                for (final Courses.CourseEntry e : courseEntryList) {
                    if (e == null) continue;
                    final String sectionId = e.getSectionId();
                    if (CommonUtils.isBlank(sectionId)) continue;
                    final String termCode = e.getSectionTerm();
                    Future<Response> future = taskExecutor.submit(new Callable<Response>() {
                        public Response fetchGrades() {
                            String fetchUrl = baseUrl.trim() + "/"
                                    + CommonUtils.percentEncode(sectionId)
                                    + "/grades" + "?termcode="
                                    + CommonUtils.percentEncode(termCode);
                            Request request = new Request(fetchUrl.trim());
                            request.setCallback(AuthCredentials.getInstance());
                            if (forceRefresh)
                                request.setCacheMode(2);
                            else
                                request.setFollowRedirects(forceRefresh);
                            // The wait allowed is three times the app's default timeout.
                            Response response = ResponseStatus.fetchResponse(request, AppConfig.DEFAULT_TIMEOUT * 3L);
                            // The section id is stored on the response so the result loop can
                            // recover which course it belongs to. It is read back as courseKey.
                            if (response != null)
                                response.setErrorMessage(sectionId);
                            return response;
                        }

                        @Override
                        public Response call() {
                            return fetchGrades();
                        }
                    });
                    taskList.add(future);
                }
            }

            // The cache is cleared only after all requests have been submitted. After the loop it
            // holds only the courses that succeeded in this run.
            PushNotificationStateStore.itemCache.clear();
            for (Future<Response> future : taskList) {
                Response response = null;
                try {
                    response = future.get();
                } catch (Exception e) {
                    ThrowableExtension.printStackTrace(e);
                    break;
                }
                if (response == null)
                    continue;
                // A 401 logs the user out and stops processing, because later responses would be
                // rejected as well.
                if (response.getStatusCode() == 401) {
                    CommonUtil.logoutIfAuthenticated(screen);
                    break;
                }
                if (response.isError()) continue;
                String courseKey = response.getErrorMessage();
                if (courseKey == null) {
                    continue;
                }
                GradeList grades = GradeList.wrap(response.getModel());
                // Courses with no grades are left out of the cache, so populateCourses skips them.
                if (grades == null || grades.getGrades().length == 0)
                    continue;
                GradeList.Grade gradesList[] = grades.getGrades();
                for (GradeList.Grade g : gradesList) {
                    String gradeKey = g.getString("uniqueId");
                    // Each grade's uniqueId is recorded as unread. When isActive is set, it is
                    // marked read straight away.
                    PushNotificationStateStore.getUnreadKeysForScreen(screen).add(gradeKey);
                    if (isActive) {
                        PushNotificationStateStore.applyNotificationAction(screen, Analytics.GRADES, PushNotificationStateStore.NotificationAction.READ, gradeKey);
                    }
                }
                PushNotificationStateStore.itemCache.put(courseKey, grades);
            }
            // Posted even when nothing loaded, so notification counters for grades recompute
            // either way.
            EventBus.getDefault().post(new NotificationCounter.CountUpdateEvent(Analytics.GRADES));
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            if (!isFinishing()) {   // we must not  manipulate UI screen if this page is already finishing
                screen.updateLoadingState(false);
                screen.populateCourses();
                // Clearing isActive lets later onAttachedToWindow calls rebuild the list from the
                // cache.
                isActive = false;
            }
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before the fetch. It empties the container and the shared
            // grade list so the populateCourses in onPostExecute starts clean, and counts the load
            // so further refreshes are ignored until it ends.
            screen.coursesContainer.removeAllViews();
            screen.updateLoadingState(true);
            PushNotificationStateStore.courseGrades.clear();
        }
    }

    /**
     * The row for one course and its title area, kept in courseViews so a rebuild can reuse the
     * row.
     */
    public static class ExpanderViews {
        View row;
        View titleView;
    }

    /**
     * ListAdapter for the grades.
     */
    private static class GradesAdapter extends CheckableListAdapter {
        /**
         * The background of the first row this adapter inflated. It is captured once and never
         * replaced.
         */
        private Drawable defaultBackground;
        private CoursesGradesScreen screen;

        /**
         * The grade array is held without copying, so its order is the due-date order set in
         * populateCourses.
         */
        private GradeList.Grade[] courses;

        public GradesAdapter(CoursesGradesScreen screen, GradeList.Grade[] courses) {
            this.screen = screen;
            this.courses = courses;
        }

        @Override
        public int getCount() {
            if (this.courses == null) return 0;
            return this.courses.length;
        }

        @Override
        public Object getItem(int position) {
            if (this.courses == null) return null;
            return this.courses[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows are recycled when convertView is given. Every field is set on each call, so no
         * value from an earlier grade is left behind.
         */
        @Override
        public View getView( final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = this.screen.getLayoutInflater().inflate(R.layout.widget_list_item_courses_details, null);
                if (this.defaultBackground == null)
                    this.defaultBackground = convertView.getBackground();
            }
            final GradeList.Grade grade = this.courses[position];

            // Grades icon
            ImageView iconView = (ImageView) convertView.findViewById(R.id.arrow);
            if (Style.hasThemeColor()) {
                iconView.setColorFilter(Style.getAppThemeColor(convertView.getContext()));
            }
            // The arrow is tinted to the theme color but kept hidden on this screen.
            iconView.setVisibility(View.GONE);

            TextView readImageView = (TextView) convertView.findViewById(R.id.list_read_image_id);
            if (readImageView != null) {
                Drawable backgroundDrawable = screen.getResources().getDrawable(R.drawable.count_shape);
                backgroundDrawable.setColorFilter(Style.getModuleBadgeBackgroundColor(screen), PorterDuff.Mode.SRC_IN);
                readImageView.setBackgroundDrawable(backgroundDrawable);
                readImageView.setShadowLayer(0.1f, 0.0f, 0.0f, Style.getTextModuleIconShadowColor(screen));
            }

            // Setting read/unread status.
            String gradeKey = grade.getString("GradeKey");
            // The unread badge is hidden when the grade's GradeKey has a non-blank entry in the
            // viewed-notifications map. A grade without a GradeKey always shows the badge.
            if (!CommonUtils.isBlank(gradeKey))
                gradeKey = (String) PushNotificationStateStore.getViewedMapNotifications(screen).get(gradeKey);
            if (!CommonUtils.isBlank(gradeKey)) {
                readImageView.setVisibility(View.GONE);
            } else {
                readImageView.setVisibility(View.VISIBLE);
            }

            // Course name
            String courseTitle = grade.getCourse();
            TextView textView = (TextView) convertView.findViewById(R.id.courses_list_item_text1_id);
            textView.setText(courseTitle);

            // A blank grade shows as "N/A".
            String gradeLabel = grade.getGrade();
            if (CommonUtils.isBlank(gradeLabel)) {
                gradeLabel = "N/A";
            }
            String label = screen.getString(R.string.your_grade);
            String yourGradeString = label + ": " + gradeLabel;
            textView = (TextView) convertView.findViewById(R.id.courses_list_item_text2_id);
            textView.setVisibility(View.VISIBLE);
            textView.setText(yourGradeString);

            // The class average line appears only when CoursesDetailScreen.defaultGradeValue is
            // set. Otherwise the third text line keeps its layout default.
            if (CoursesDetailScreen.defaultGradeValue) {
                // Getting class average value.
                String gradeValue = grade.getAverageGrade();
                if (CommonUtils.isBlank(gradeValue)) {
                    gradeValue = "N/A";
                }
                // Drop a trailing ".0", e.g. "70.0" becomes "70".
                if (!"N/A".equals(gradeValue)) {
                    // The trim applies only when the dot is the second-to-last character. "85.5"
                    // stays the same because it does not contain ".0", and "70.05" stays because
                    // its dot is not second-to-last.
                    int index = gradeValue.indexOf(".");
                    if (gradeValue.length() == index + 2 && gradeValue.contains(".0")) {
                        gradeValue = gradeValue.substring(0, index);
                    }
                }
                label = screen.getString(R.string.average_grade);
                String averageGradeString = label + ": " + gradeValue;
                textView = (TextView) convertView.findViewById(R.id.courses_list_item_text3_id);
                textView.setText(averageGradeString);
                textView.setVisibility(View.VISIBLE);
            }
            convertView.setTag(grade);

            View container = convertView.findViewById(R.id.list_item_fragment_id);
            // Tapping a row marks its uniqueId read and redraws the list, so the badge state is
            // refreshed.
            container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PushNotificationStateStore.applyNotificationAction(screen, Analytics.GRADES, PushNotificationStateStore.NotificationAction.READ, grade.getString("uniqueId"));
                    notifyDataSetChanged();
                }
            });
            bindCourseItem(screen, convertView, grade);

            return convertView;
        }

    }
}
