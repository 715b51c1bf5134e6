package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.campus.app.core.storage.PropertyStore;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.c.a.courses.Campus;
import com.c.a.courses.ClassEntry;
import com.core.lib.util.StringUtil;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.common.ScreenConfigLoader;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.AbstractScreen;
import com.renrilor.south.florida.mobile.campuslife.modules.ModuleConfigProvider;
import com.renrilor.south.florida.mobile.campuslife.tasks.CourseTasks;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tablet screen for the enrollment module. It switches between modes held in "mode": "E" at start,
 * "S" when a term arrives through the intent extra, and "SC", which onResume handles on its own.
 * The static fields are shared by every instance of this screen, so a second instance sees and
 * resets the same state.
 */
public class TabletEnrollmentScreen extends AbstractScreen implements DialogInterface.OnDismissListener,
        View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener {

    /**
     * Shared across instances and emptied in every onCreate, so a newly created screen never shows
     * selections left over from an earlier one.
     */
    public static Map<String, ClassEntry> selectedClasses;

    /**
     * Created only when still null, so cached entries outlive a recreated screen.
     */
    private static Map<String, String> classCache;
    private static Dialog dialog;

    /**
     * Checked and then cleared at the end of onResume, so it holds back at most one onResume
     * refresh.
     */
    private static boolean refreshSuppressed;
    private static boolean inProgress;
    private static boolean reloading;

    protected static Object lock = new Object();

    private static boolean shoppingCartEnabled;

    private static boolean modulePrivate;

    private static boolean detailsLoaded;

    private TextView headerTitle;
    private ListView coursesList;
    private LinearLayout classesContainer, emptyContainer, plannerContainer;
    private TextView emptyMessageView;
    private TextView emptyCoursesText;

    private BaseAdapter enrollmentAdapter;
    private BaseAdapter mClassesAdapter;
    private BaseAdapter cartAdapter;
    private List<ClassEntry> enrollments;
    private ImageView prevButton;
    private ImageView nextButton;
    private int selectedPosition;
    private ClassEntry selectedClass;
    private String bannerTitle;
    private String termNo;

    private LinearLayout footerView;
    private ListView classList;
    private BaseAdapter adapter;
    private String courseId;
    private String notificationKey;
    private boolean busy;

    private boolean coReqFlagA;
    private boolean plannerEnabled;
    private boolean swapClassEnabled;
    private boolean mReturnFromSearch;
    private String mEnrollmentKey;

    private boolean collegeSchedulerEnabled;

    private String mode;

    private int currentPage;
    private int loadedCount;
    private int pageSize;

    private GridView plannerGrid;
    private ClassListAdapter plannerAdapter;

    private AbsListView.OnScrollListener scrollListener;

    /**
     * Runs the campus list task only for the result it passes back. When the module is private and
     * no password is stored, it starts authentication.
     */
    public class PasswordCheckTask extends CourseTasks.CampusListTask {

        public PasswordCheckTask(Context ctx, String url, String key) {
            super(ctx, url, key);
        }

        /**
         * The campus array is not indexed here. It only decides whether authentication has to
         * start.
         */
        protected void indexByCampusCode(Campus[] campuses) {
            if (modulePrivate) {
                String oldPass = PropertyStore.getInstance().getProperty("com.dub.app.auth_password");
                if (StringUtil.isEmpty(oldPass)) {
                    startAuthentication();
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // The cast assumes the task result is always a Campus array. Any other type would
            // throw ClassCastException here.
            indexByCampusCode((Campus[]) result);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_courses_enrollment);
        enrollments = new ArrayList<>();
        ModuleConfig config = ModuleConfigProvider.getCurrentConfig();
        String titleExtra = getIntent().getStringExtra("com.dub.app.banner_title");
        if (!StringUtil.isEmpty(titleExtra)) {
            bannerTitle = titleExtra;
        }
        modulePrivate = getIntent().getBooleanExtra("com.dub.app.vanilla.module_private", false);
        // Falls back to the default title when the extra is null, but not when it is empty. An
        // empty extra leaves bannerTitle null and also ends up on the default.
        bannerTitle = bannerTitle == null ? getString(R.string.enrollment_title) : bannerTitle;
        String buttonLabel = getIntent().getStringExtra("com.dub.app.banner_button_label");
        coReqFlagA = getIntent().getBooleanExtra("com.dub.app.refresh", false);
        getIntent().getFlags();
        if (buttonLabel == null) {
            getString(R.string.enrollment_back_label_button);
        }
        setupTitleBar(bannerTitle, this);
        courseId = null;
        notificationKey = null;
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            courseId = extras.getString("com.dub.app.vanilla.push_service_course_id");
            notificationKey = extras.getString("com.dub.app.vanilla.push_notification_unique_key");
        }
        // All four screen configs are loaded before any view lookup below.
        ScreenConfigLoader.load(this, R.raw.enrollment_list);
        ScreenConfigLoader.load(this, "enrollment_sc_list");
        ScreenConfigLoader.load(this, "enrollment_classes_list");
        ScreenConfigLoader.load(this, R.raw.enrollment_details);
        headerTitle = (TextView) findViewById(R.id.header_title_id);
        prevButton = (ImageView) findViewById(R.id.sidebar_header_prev_view_id);
        prevButton.setVisibility(View.VISIBLE);
        prevButton.setContentDescription(getString(R.string.enrollment_previous_course_content_desc));
        // Both arrows start disabled. updateTermNavigation is what turns them on.
        prevButton.setEnabled(false);
        prevButton.setOnClickListener(this);
        nextButton = (ImageView) findViewById(R.id.sidebar_header_next_view_id);
        nextButton.setVisibility(View.VISIBLE);
        nextButton.setEnabled(false);
        nextButton.setOnClickListener(this);
        nextButton.setContentDescription(getString(R.string.enrollment_next_course_content_desc));
        // Clearing after the null check empties the map even when an earlier instance created it.
        if (selectedClasses == null) {
            selectedClasses = new HashMap<>();
        }
        selectedClasses.clear();
        setViewState(true, true, true);
        resetProgress();
        emptyMessageView = (TextView) findViewById(R.id.empty_section_details_id);
        emptyCoursesText = (TextView) findViewById(R.id.enrollment_courses_empty);
        emptyCoursesText.setVisibility(View.GONE);
        classesContainer = (LinearLayout) findViewById(R.id.enrollment_section_details_id);
        plannerContainer = (LinearLayout) findViewById(R.id.planner_section_details_id);
        emptyContainer = (LinearLayout) findViewById(R.id.enrollment_empty_section_details_id);
        classesContainer.setVisibility(View.GONE);
        plannerContainer.setVisibility(View.GONE);
        emptyContainer.setVisibility(View.GONE);
        coursesList = (ListView) findViewById(R.id.enrollment_courses_list_id);
        enrollmentAdapter = new EnrollAdapter();
        coursesList.setAdapter(enrollmentAdapter);
        ListView plannerClassesList = (ListView) findViewById(R.id.enrollment_planner_classes_list_id);
        mClassesAdapter = new CourseListAdapter();
        plannerClassesList.setAdapter(mClassesAdapter);
        plannerClassesList.setEmptyView(findViewById(android.R.id.empty));
        ListView cartClassesList = (ListView) findViewById(R.id.enrollment_shoppingcart_classes_list_id);
        cartAdapter = new CheckableCourseAdapter();
        cartClassesList.setAdapter(cartAdapter);
        cartClassesList.setEmptyView(findViewById(android.R.id.empty));
        pageSize = CommonUtil.getPageSize();
        footerView = (LinearLayout) getLayoutInflater().inflate(R.layout.directory_listview_footer, null);
        footerView.setOnClickListener(null);
        footerView.findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
        classList = (ListView) findViewById(R.id.enrollment_search_classes_list_id);
        // scrollListener is never assigned in this class, so null is passed here unless something
        // sets it first.
        classList.setOnScrollListener(scrollListener);
        adapter = new SearchClassAdapter();
        // The footer is attached before the adapter is set so that it can be added again while paging
        classList.addFooterView(footerView);
        classList.setAdapter(adapter);
        classList.removeFooterView(footerView);
        // Paging starts at page 1 with nothing loaded yet.
        currentPage = 1;
        loadedCount = 0;
        busy = false;
        plannerGrid = (GridView) findViewById(R.id.planner_grid_id);
        Point point = new Point();
        getWindowManager().getDefaultDisplay().getSize(point);
        // With one column, each grid cell is a third of the screen width. For example, a 1200 px
        // wide display gives 400 px cells.
        plannerGrid.setColumnWidth(point.x / 3);
        plannerGrid.setNumColumns(1);
        plannerGrid.setOnItemClickListener(this);
        plannerAdapter = new ClassListAdapter(this);
        plannerGrid.setAdapter(plannerAdapter);
        findViewById(R.id.enrollment_classes_buttom_id).setOnClickListener(this);
        findViewById(R.id.enrollment_planner_buttom_id).setOnClickListener(this);
        findViewById(R.id.enrollment_shoppingcart_buttom_id).setOnClickListener(this);
        findViewById(R.id.enrollment_cscheduler_button_id).setOnClickListener(this);
        mEnrollmentKey = config.getSetting("url");
        shoppingCartEnabled = false;
        String shoppingCart = config.getSetting("shoppingCart");
        // Only the text "true" in any letter case turns the option on. A missing, empty or other
        // value leaves it off. The same rule applies to the planner, College Scheduler and
        // swap-class settings below.
        if (!StringUtil.isEmpty(shoppingCart) && shoppingCart.equalsIgnoreCase("true")) {
            shoppingCartEnabled = true;
        }
        plannerEnabled = false;
        String planner = config.getSetting("enablePlanner");
        if (!StringUtil.isEmpty(planner) && planner.equalsIgnoreCase("true")) {
            plannerEnabled = true;
        }
        collegeSchedulerEnabled = false;
        String collegeScheduler = config.getSetting("enableCollegeScheduler");
        if (!StringUtil.isEmpty(collegeScheduler) && collegeScheduler.equalsIgnoreCase("true")) {
            collegeSchedulerEnabled = true;
        }
        // The secondary callback's term takes priority. When it falls back to the primary, the
        // primary is copied into the secondary so later reads agree.
        if (PushNotificationStateStore.secondaryCallback != null
                && !StringUtil.isEmpty(PushNotificationStateStore.secondaryCallback.getValue())) {
            termNo = PushNotificationStateStore.secondaryCallback.getValue();
        } else if (PushNotificationStateStore.primaryCallback != null
                && !StringUtil.isEmpty(PushNotificationStateStore.primaryCallback.getValue())) {
            termNo = PushNotificationStateStore.primaryCallback.getValue();
            PushNotificationStateStore.secondaryCallback = PushNotificationStateStore.primaryCallback;
        }
        updateTermNavigation();
        mode = "E";
        if (classCache == null) {
            classCache = new HashMap<>();
        }
        swapClassEnabled = false;
        String swapClass = config.getSetting("enableSwapClass");
        if (!StringUtil.isEmpty(swapClass) && swapClass.equalsIgnoreCase("true")) {
            swapClassEnabled = true;
        }
        // A term passed in the intent puts the screen in search mode "S" and reloads page 1 of
        // that term. The institution check and term loading below are skipped.
        String termExtra = getIntent().getStringExtra("com.dub.app.class.termNo");
        if (!StringUtil.isEmpty(termExtra)) {
            mode = "S";
            termNo = termExtra;
            mEnrollmentKey = config.getSetting("url");
            new ReloadTask(this, mEnrollmentKey, termNo, true, 1)
                    .executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
            return;
        }
        // Without an institution, only the enrollment refresh runs, and the term load is skipped.
        if (StringUtil.isEmpty(getInstitution())) {
            new EnrollmentRefreshTask(this, mEnrollmentKey, false, coReqFlagA)
                    .executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
            return;
        }
        // Cached enrollments are used only when the intent did not ask for a refresh.
        if (!PushNotificationStateStore.enrollmentCache.isEmpty() && !coReqFlagA) {
            detailsLoaded = true;
        }
        new TermLoadTask(this, mEnrollmentKey, false, coReqFlagA)
                .executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        // Dismissing any dialog this screen listens to closes the screen.
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only taps on a news container row change the selection. The row's tag must hold a
        // ClassEntry.
        if (view.getId() != R.id.news_container_id) {
            return;
        }
        selectedClass = (ClassEntry) view.getTag();
        selectedPosition = position;
        plannerAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // A long press of the menu key is consumed and does nothing. Every other key goes through
        // as usual.
        if (keyCode == KeyEvent.KEYCODE_MENU && (event.isLongPress())) {
            return true;
        } else
            return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onLongClick(View v) {
        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Clears the shared token and first-download state every time the screen comes back into
        // view.
        PushNotificationStateStore.tokenResult = null;
        PushNotificationStateStore.firstDownloadTask = null;
        // Unlike onCreate and onStart, the primary term always takes priority here.
        if (PushNotificationStateStore.primaryCallback != null
                && !StringUtil.isEmpty(PushNotificationStateStore.primaryCallback.getValue())) {
            termNo = PushNotificationStateStore.primaryCallback.getValue();
            PushNotificationStateStore.secondaryCallback = PushNotificationStateStore.primaryCallback;
        }
        // Returning from a class search only redraws the search results and does not reload
        // anything.
        if (mode.equalsIgnoreCase("S") && adapter != null && mReturnFromSearch) {
            adapter.notifyDataSetChanged();
        } else if (!mode.equalsIgnoreCase("S") && !mode.equalsIgnoreCase("E") || refreshSuppressed) {
            if (mode.equalsIgnoreCase("SC") && cartAdapter != null) {
                cartAdapter.notifyDataSetChanged();
            }
        } else {
            showClassesTab(false);

            if (!isBusy()) {
                // A current term is reloaded. Otherwise an empty download list shows the "no term"
                // message, and a non-empty one hides the empty view.
                if (PushNotificationStateStore.secondaryCallback != null) {
                    selectTerm(termNo);
                } else if (PushNotificationStateStore.downloadList.isEmpty()) {
                    if (PushNotificationStateStore.secondaryCallback != null) {
                        getString(R.string.msg_no_enrollment_term);
                        String termName = PushNotificationStateStore.secondaryCallback.getLabel();
                        emptyMessageView.setText(getString(R.string.msg_no_enrollment_classes) + " " + termName);
                    } else {
                        emptyMessageView.setText("                   " + getString(R.string.enrollment_no_term_msg));
                    }
                } else {
                    emptyContainer.setVisibility(View.GONE);
                }
            }

            if (enrollmentAdapter != null) {
                enrollmentAdapter.notifyDataSetChanged();
            }
        }
        refreshSuppressed = false;
    }

    /**
     * Clears the suppression and progress flags so that every start begins idle. This runs before
     * onResume.
     */
    @Override
    protected void onStart() {
        super.onStart();
        refreshSuppressed = false;
        inProgress = false;
        reloading = false;
        mReturnFromSearch = false;
        if (PushNotificationStateStore.secondaryCallback != null
                && !StringUtil.isEmpty(PushNotificationStateStore.secondaryCallback.getValue())) {
            termNo = PushNotificationStateStore.secondaryCallback.getValue();
        } else if (PushNotificationStateStore.primaryCallback != null
                && !StringUtil.isEmpty(PushNotificationStateStore.primaryCallback.getValue())) {
            termNo = PushNotificationStateStore.primaryCallback.getValue();
            PushNotificationStateStore.secondaryCallback = PushNotificationStateStore.primaryCallback;
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // When the sidebar activity exists, it handles every launch from this screen. Without it,
        // the launch goes through the normal path.
        if (PushNotificationStateStore.sideBarActivity != null) {
            PushNotificationStateStore.sideBarActivity.routeIntent(intent);
        } else {
            super.startActivity(intent);
        }
    }
}
