/*
 * Shows the user's assignments as one list per course, with a saved due-date filter,
 * pull-to-refresh and a selection mode. onCreate builds a course-id to title map from cached term
 * entries and may start FetchAssignmentsTask, which requests each section's assignments off the
 * main thread and stores them in PushNotificationStateStore.contentCache keyed by section id. When
 * the task ends, loadCourseLists orders the courses with sortByDueDate, narrows each course's
 * assignments with filterAssignments, and binds the result through AssignmentListAdapter. Tapping
 * a row marks it read and opens the detail screen, and loadingCount keeps a second refresh from
 * starting while a fetch is running.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.campus.app.AppConfig;
import com.campus.app.analytics.Analytics;
import com.c.a.courses.Assignments;
import com.c.a.courses.Assignments.Assignment;
import com.c.a.courses.AuthCredentials;
import com.c.a.courses.Courses;
import com.c.a.courses.JsonRecord;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.campus.app.core.DateParser;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.common.NotificationCounter;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuCache;
import com.renrilor.south.florida.mobile.campuslife.common.util.ListSorter;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.adapters.CheckableListAdapter;
import com.renrilor.south.florida.mobile.campuslife.dialogs.FilterListener;
import com.renrilor.south.florida.mobile.campuslife.drawables.FilterUtilsKt;
import com.renrilor.south.florida.mobile.campuslife.dialogs.filter.FilterBottomSheet;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.renrilor.south.florida.mobile.campuslife.ui.ContentRefreshable;
import com.google.gson.internal.LinkedTreeMap;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.greenrobot.eventbus.EventBus;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

public class CoursesAssignmentsScreen extends ReadUnreadCoursesScreen implements SwipeRefreshLayout.OnRefreshListener, FilterListener, ContentRefreshable {
	private String sectionTerm;
	/**
	 * Number of fetches in progress, raised and lowered by setLoading and clamped at zero;
	 * isProgressShowing treats any nonzero value as loading.
	 */
	private int loadingCount;
	private LayoutInflater inflater;
	private LinearLayout courseContainer;
	private TextView emptyText;
	/**
	 * Course id to display title, kept in insertion order. Keys are section ids, or paths when an
	 * entry has no section id, and a course is only listed when its key also has an entry in
	 * contentCache.
	 */
	private Map<String, String> courseTitles = new LinkedTreeMap<String, String>();
	/**
	 * Term from the intent, or the term of the first cached course entry when the intent gives
	 * none.
	 */
	private String termNo;

	/**
	 * These filter buckets are static, so every instance shares them. filterAssignments clears and
	 * refills all of them on each call, so they only ever describe the last course that was
	 * filtered.
	 */
	private static ArrayList<Assignment> allAssignments = new ArrayList<Assignment>();
	private static ArrayList<Assignment> pastDue = new ArrayList<Assignment>();
	private static ArrayList<Assignment> dueToday = new ArrayList<Assignment>();
	private static ArrayList<Assignment> dueThisWeek = new ArrayList<Assignment>();
	private static ArrayList<Assignment> dueNextWeek = new ArrayList<Assignment>();
	private static ArrayList<Assignment> dueThisMonth = new ArrayList<Assignment>();
	private static ArrayList<Assignment> dueNextMonth = new ArrayList<Assignment>();
	private static ArrayList<Assignment> dueLater = new ArrayList<Assignment>();
	private static ArrayList<Assignment> dueSoonUnfiltered = new ArrayList<Assignment>();
	private static ArrayList<Assignment> datedAssignments = new ArrayList<Assignment>();
	/**
	 * Course id to the inflated list for that course, so loadCourseLists can reuse a course's view
	 * instead of adding a second one; it is cleared before each full reload.
	 */
	private Map<String, CourseExpanderHolder> expanderViews = new HashMap<String, CourseExpanderHolder>();

	@Override
	protected void clearSelection() {
		super.clearSelection();
		// A refresh is ignored while a fetch is still running, so two tasks never fill the cache
		// at once.
		if (isProgressShowing()) {
			return;
		}
		// Clearing the holders makes loadCourseLists inflate fresh course views once the new data
		// arrives.
		expanderViews.clear();

		// Passing true makes the task request with cache mode 2 instead of following its default
		// path.
		FetchAssignmentsTask fetchTask = new FetchAssignmentsTask(this, DashboardScreen.feedUrl, true);
		fetchTask.execute();
	}

	@Override
	public String getLabel() {
		return this.getString(R.string.assignments);
	}

	@Override
	public boolean isProgressShowing() {
		return loadingCount != 0;
	}

	public void notifyAdapters() {
		// Called when loading starts, to show the pull-to-refresh spinner; hideRefreshing is its
		// counterpart when loading ends.
		markItems(false);
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(true);
		}
	}

	public void hideRefreshing() {
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void onDataLoaded() {
		// Only ever hides the filter bar: when no cached assignment has a due date, every filter
		// except "all" would show nothing.
		if (!hasDatedAssignments()) {
			// hide the filter bar when no assignment has a due date
			setFilterVisible(false, 2, this);
		}
	}

	public void markItems(boolean rebuildLists) {
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Rebuilds the course lists from whatever is already cached, without a network request,
		// unless a fetch is running or isActive is set.
		if (isProgressShowing()) {
			return;
		}

		expanderViews.clear();
		PushNotificationStateStore.courseAssignments.clear();
		courseContainer.removeAllViews();

		if (!isActive) {
			loadCourseLists();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_dashboard_courses);
		initViews();

		// The header button shows the caller's label, falling back to the courses title.
		String buttonTitle = getIntent().getStringExtra("com.dub.app.banner_button_label");
		if (buttonTitle == null) {
			buttonTitle = getString(R.string.courses);
		}

		// On a tablet detail screen the helper is acquired here and released in onDestroy under
		// the same test, and the button reads close instead.
		if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent())) {
			TabletHelper.getInstance().acquire();
			setupActionHeader(getString(R.string.assignments), getString(R.string.close), this);
		}
		else {
			setupActionHeader(getString(R.string.assignments), buttonTitle, this);
		}
		setHeaderButtonsVisible(false, false, false);

		inflater = getLayoutInflater();
		courseContainer = (LinearLayout) this.findViewById(R.id.dashboard_courses_container_id);
		emptyText = (TextView) this.findViewById(R.id.dashboard_empty_text);
		emptyText.setText(getString(R.string.msg_no_assignments));

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
		swipeRefreshLayout.setOnRefreshListener(this);

		setupFab(this);
		setupFilterIcon(2, this);

		listCount = 0;
		// The chosen filter index is stored as a decimal string; a blank value leaves listCount at
		// 0, the "all assignments" filter.
		String filterName = PropertyStore.getInstance().getProperty("com.dub.app.courses_filter_selected_item");
		if (!CommonUtils.isBlank(filterName)) {
			listCount = Integer.parseInt(filterName);
		}
		setFilterVisible(true, 2, this);

		courseTitles.clear();

		sectionTerm = this.getIntent().getStringExtra("com.dub.app.course.sectionterm");
		termNo = getIntent().getStringExtra("com.dub.app.class.termNo");

		// Titles are built and a fetch may start only when the intent carries a section term.
		if (sectionTerm != null) {
			boolean shouldFetch = false;

			// Builds the course-id to title map from every cached term. Section id is preferred
			// over path as the key, and the first entry's term fills termNo when none was passed
			// in.
			for (String key : CoursesScreen.getSortedReversedTermKeys()) {
				List<Courses.CourseEntry> entryList = MenuCache.getEntries(key);
				if (entryList != null) {
					// Unread keys for this screen are cleared for each term with entries;
					// FetchAssignmentsTask adds them back as responses arrive.
					PushNotificationStateStore.getUnreadKeysForScreen(this).clear();
					for (Courses.CourseEntry entry : entryList) {
						// For course name "Biology" and section title "Lab" the title is "Biology
						// - Lab"; with no course name it is just "Lab", and with a blank section
						// title it becomes "Biology - ".
						String courseTitle = entry.getCourseName();
						if (courseTitle == null) {
							courseTitle = entry.getSectionTitle();
						}
						else {
							courseTitle += " - " + valueOrDefault(entry.getSectionTitle(), "");
						}

						String courseId = entry.getSectionId();
						if (CommonUtils.isBlank(courseId)) {
							courseId = entry.getPath();
						}

						if (CommonUtils.isBlank(termNo)) {
							termNo = entry.getSectionTerm();
						}

						courseTitles.put(courseId, courseTitle);
					}

					shouldFetch = true;
				}
			}

			// A fetch starts only when at least one term had cached entries and nothing has been
			// cached yet; otherwise the lists are built from the existing cache in
			// onAttachedToWindow.
			if (shouldFetch && PushNotificationStateStore.contentCache.isEmpty()) {
				expanderViews.clear();
				PushNotificationStateStore.courseAssignments.clear();
				courseContainer.removeAllViews();

				// A view can have only one parent, so the empty message is detached before it is
				// placed at the top of the container.
				if (emptyText.getParent() != null) {
					((ViewGroup) emptyText.getParent()).removeView(emptyText);
				}
				courseContainer.addView(emptyText, 0);
				FetchAssignmentsTask fetchTask = new FetchAssignmentsTask(this, DashboardScreen.feedUrl, true);
				fetchTask.execute();
			}
		}

		View tabletModalFrame = this.findViewById(R.id.tablet_modal_frame);
		View tabletModalContent = this.findViewById(R.id.tablet_modal_content);
		if (tabletModalFrame != null && tabletModalContent != null) {
			tabletModalFrame.setOnClickListener(this);
			tabletModalContent.setOnClickListener(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the course views and the shared list of shown assignments so neither outlives this
		// screen.
		courseContainer.removeAllViews();
		PushNotificationStateStore.courseAssignments.clear();
		if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent())) {
			TabletHelper.getInstance().release();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// Views are dropped only when the activity is actually closing, not on every pause.
		if (this.isFinishing()) {
			courseContainer.removeAllViews();
		}

		super.onPause();
	}

	private void loadCourseLists() {
		boolean isEmpty = true;

		try {
			// Courses are visited in the order sortByDueDate gives, which depends on the first
			// assignment cached for each course.
			SortedSet<Map.Entry<String, String>> sortedEntries = sortByDueDate(courseTitles);
			Iterator<Map.Entry<String, String>> iter = sortedEntries.iterator();

			// Old adapters are dropped before new ones are registered with addAdapter.
			clearAdapters();

			while (iter.hasNext()) {
				Map.Entry<String, String> entry = iter.next();
				CourseExpanderHolder holder;

				Assignments assignmentsComposite = PushNotificationStateStore.contentCache.get(entry.getKey());
				// A course with no cached assignments, for example one whose fetch failed, is
				// skipped and gets no view.
				if (assignmentsComposite == null) {
					continue;
				}

				Assignment[] assignments = assignmentsComposite.getAssignments();
				if (assignments == null || assignments.length <= 0) {
					continue;
				}

				// A course whose filtered result is empty gets no view, so when a filter matches
				// nothing in any course the empty message stays visible.
				Assignment[] filteredArray = filterAssignments(assignments, listCount);
				if (filteredArray == null || filteredArray.length <= 0) {
					continue;
				}

				// Sorts the cached array in place, so the cache itself keeps comparator order.
				Arrays.sort(assignments, new SortUtils.AssignmentComparator());
				isEmpty = false;

				// An existing holder keeps its inflated view and only gets a new adapter.
				holder = expanderViews.get(entry.getKey());
				try {
					if (holder == null) {
						CourseExpanderHolder holdView = new CourseExpanderHolder();

						holdView.container = inflater.inflate(R.layout.widget_dashboard_course_list, null);
						holdView.titleRow = holdView.container.findViewById(R.id.course_list_expander_title_id);

						TextView titleText = (TextView) holdView.titleRow.findViewById(R.id.course_list_expander_title_text_id);
						titleText.setText(entry.getValue().toString());
						titleText.setOnClickListener(this);

						ListView listView = (ListView) holdView.container.findViewById(android.R.id.list);

						// The list is stored as a tag on both the title row and its text, so a
						// click on either can reach the list.
						holdView.titleRow.setTag(R.id.list_parent_container_id, listView);
						listView.setVisibility(View.VISIBLE);
						titleText.setTag(R.id.list_parent_container_id, listView);

						AssignmentListAdapter adapter = new AssignmentListAdapter(this, filteredArray);
						addAdapter(adapter);
						listView.setAdapter(adapter);

						courseContainer.addView(holdView.container);
						expanderViews.put(entry.getKey().toString(), holdView);

						// A new course list records only its filtered assignments in the shared
						// list used by other screens.
						Collections.addAll(PushNotificationStateStore.courseAssignments, filteredArray);
					}
					else {
						ListView listView = (ListView) holder.container.findViewById(android.R.id.list);
						AssignmentListAdapter adapter = new AssignmentListAdapter(this, filteredArray);

						addAdapter(adapter);
						listView.setAdapter(adapter);

						// an existing course list registers all of its assignments, not only the filtered ones
						Collections.addAll(PushNotificationStateStore.courseAssignments, assignments);
					}
				}
				catch (Exception e) {
					ThrowableExtension.printStackTrace(e);
				}
			}
		}
		catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}

		// The empty message shows unless at least one course produced a non-empty filtered list,
		// even if an exception stopped the loop early.
		emptyText.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns the assignments matching filter index which, sorted. For example, with which 2 an
	 * assignment due today at 14:00 parses to a positive time, passes DateUtils.isToday and is
	 * returned, while one with no due date lands only in allAssignments and appears under filter 0
	 * alone.
	 */
	private Assignment[] filterAssignments(Assignment[] assignmentsArray, int which) {

		allAssignments.clear();
		pastDue.clear();
		dueToday.clear();
		dueThisWeek.clear();
		dueNextWeek.clear();
		dueThisMonth.clear();
		dueNextMonth.clear();
		dueLater.clear();
		dueSoonUnfiltered.clear();
		datedAssignments.clear();

		ArrayList<Assignment> filteredAssignments = new ArrayList<Assignment>();

		if (assignmentsArray != null && assignmentsArray.length > 0) {
			// Sorts the caller's array in place before bucketing.
			Arrays.sort(assignmentsArray, new SortUtils.AssignmentComparator());
			for (Assignment assignment : assignmentsArray) {
				String dueDate = getDueDate(assignment);
				// A blank due date leaves due at 0, which skips every date bucket below.
				long due = 0;
				if (!CommonUtils.isBlank(dueDate)) {
					due = DateParser.parseDate(dueDate);
				}

				allAssignments.add(assignment);

				// The checks are independent ifs, not an else chain, so one assignment can fall
				// into several buckets.
				if (due > 0) {
					if (due < startOfToday()) {
						pastDue.add(assignment);
					}

					if (DateUtils.isToday(due)) {
						dueToday.add(assignment);
					}

					if (isTomorrow(due)) {
						dueThisWeek.add(assignment);
					}

					if (isThisWeek(due)) {
						dueNextWeek.add(assignment);
					}

					if (isNextWeek(due)) {
						dueThisMonth.add(assignment);
					}

					if (isLaterThanNextWeek(due)) {
						dueNextMonth.add(assignment);
					}

					if (isThisMonth(due)) {
						dueLater.add(assignment);
					}

					if (isNextMonth(due)) {
						dueSoonUnfiltered.add(assignment);
					}

					if (isAfterNextMonth(due)) {
						datedAssignments.add(assignment);
					}

				}
			}
		}

		// Index 1 returns what is due before the start of today, 2 what DateUtils.isToday accepts,
		// 3 what isTomorrow accepts, 4 isThisWeek, 5 isNextWeek, 6 isLaterThanNextWeek, 7
		// isThisMonth, 8 isNextMonth and 9 isAfterNextMonth. Any other index returns an empty
		// array, which hides every course.
		switch (which) {
			case 0:
				filteredAssignments.addAll(allAssignments);
				break;

			case 1:
				filteredAssignments.addAll(pastDue);
				break;

			case 2:
				filteredAssignments.addAll(dueToday);
				break;

			case 3:
				filteredAssignments.addAll(dueThisWeek);
				break;

			case 4:
				filteredAssignments.addAll(dueNextWeek);
				break;

			case 5:
				filteredAssignments.addAll(dueThisMonth);
				break;

			case 6:
				filteredAssignments.addAll(dueNextMonth);
				break;

			case 7:
				filteredAssignments.addAll(dueLater);
				break;

			case 8:
				filteredAssignments.addAll(dueSoonUnfiltered);
				break;

			case 9:
				filteredAssignments.addAll(datedAssignments);
				break;

			default:
				break;
		}

		// The result is sorted again because buckets were filled in the order of the input.
		ListSorter.sortWith(filteredAssignments, new SortUtils.AssignmentComparator());
		return filteredAssignments.toArray(new Assignment[0]);

	}

	/**
	 * Orders map entries by the earliest assignment cached under each key, sorting each cached
	 * array in place to find it.
	 */
	static <K, V extends Comparable<? super V>> SortedSet<Map.Entry<K, V>> sortByDueDate(Map<K, V> map) {
		SortedSet<Map.Entry<K, V>> sortedEntries = new TreeSet<Map.Entry<K, V>>(new Comparator<Map.Entry<K, V>>() {
			public int compareEntries(Map.Entry<K, V> e1, Map.Entry<K, V> e2) {
				int value;
				Assignment composite1 = null;
				Assignments assignmentsComposite = PushNotificationStateStore.contentCache.get(e1.getKey());
				if (assignmentsComposite != null) {
					Assignment[] assignments = assignmentsComposite.getAssignments();
					if (assignments != null && assignments.length > 0) {
						Arrays.sort(assignments, new SortUtils.AssignmentComparator());
						composite1 = assignments[0];
					}
				}

				Assignment composite2 = null;
				assignmentsComposite = PushNotificationStateStore.contentCache.get(e2.getKey());
				if (assignmentsComposite != null) {
					Assignment[] assignments = assignmentsComposite.getAssignments();
					if (assignments != null && assignments.length > 0) {
						Arrays.sort(assignments, new SortUtils.AssignmentComparator());
						composite2 = assignments[0];
					}
				}

				if (composite1 != null && composite2 != null) {
					value = new SortUtils.AssignmentComparator().compare(composite1, composite2);
				}
				else {
					// When either course has no cached assignments, the first argument is ranked
					// after the second.
					value = 1;
				}

				// never report equality so entries with the same first due date are all kept
				return (value == 0 ? 1 : value);
			}

			@Override
			public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) { return compareEntries(o1, o2); }
		});

		// The set is built once from the map's current entries; later changes to the map do not
		// affect it.
		sortedEntries.addAll(map.entrySet());
		return sortedEntries;
	}

	/**
	 * Reads "DueDate" first and falls back to "dueDate" only when the first is absent, not when it
	 * is blank.
	 */
	private static String getDueDate(JsonRecord json) {
		String dueDate = json.getString("DueDate");
		if (dueDate == null) {
			dueDate = json.getString("dueDate");
		}

		return dueDate;
	}

	private String valueOrDefault(String value, String defValue) {
		return CommonUtils.isBlank(value) ? defValue : value;
	}

	private void setLoading(boolean status) {
		// A finishing activity changes neither the count nor the spinner.
		if (isFinishing()) {
			return;
		}

		// Two overlapping starts raise the count to 2; one end brings it back to 1, so
		// isProgressShowing stays true until both finish.
		loadingCount += status ? 1 : -1;
		if (loadingCount < 0) {
			loadingCount = 0;
		}

		if (status) {
			notifyAdapters();
		}
		else {
			hideRefreshing();
		}
	}

	/**
	 * True only when some cached course has at least one assignment with a non-blank due date; the
	 * loops stop at the first such assignment.
	 */
	private boolean hasDatedAssignments() {
		boolean hasAssignments = false;
		boolean hasDated = false;

		SortedSet<Map.Entry<String, String>> sortedEntries = sortByDueDate(courseTitles);
		Iterator<Map.Entry<String, String>> iter = sortedEntries.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();

			Assignments assignmentsComposite = PushNotificationStateStore.contentCache.get(entry.getKey());
			if (assignmentsComposite == null) {
				continue;
			}

			Assignment[] assignments = assignmentsComposite.getAssignments();
			if (assignments != null && assignments.length > 0) {
				hasAssignments = true;
				for (Assignment assignment : assignments) {
					if (!CommonUtils.isBlank(getDueDate(assignment))) {
						hasDated = true;
						break;
					}
				}

				if (hasDated) {
					break;
				}
			}
		}

		return hasAssignments && hasDated;
	}

	@Override
	public void onRefresh() {
		clearSelection();
	}

	@Override
	public void onFilterChosen(int which) {
		// listCount is updated even when the views do not exist yet, so onCreate can still use it.
		listCount = which;
		if (courseContainer == null)
			return;

		// A filter change refetches all courses; the choice is saved afterwards so it survives the
		// next launch.
		clearSelection();
		PropertyStore.getInstance().setProperty("com.dub.app.courses_filter_selected_item", String.valueOf(which));

	}

	@Override
	public void onFilterSelected(int index, String item) {
		listCount = index;
		onFilterChosen(listCount);
		// The header icon reflects the selected index and is tinted only when an icon exists for
		// it.
		Drawable icon = FilterUtilsKt.loadIcon(this, "courses_filter_array", listCount);

		if (icon != null) {
			tintHeaderIcon(this, R.id.header_filter_view_id, icon);
		}
	}

	@Override
	public void onSortChanged(int which) {
		// The argument is ignored; the bottom sheet opens on the saved filter when one exists,
		// else on the current listCount.
		String filterSelectedItem = PropertyStore.getInstance().getProperty("com.dub.app.courses_filter_selected_item");
		if (!CommonUtils.isBlank(filterSelectedItem))
			listCount = Integer.parseInt(filterSelectedItem);

		FilterBottomSheet bottomSheet = FilterBottomSheet.create(this, "courses_filter_array", listCount);
		bottomSheet.setFilterListener(this);
		bottomSheet.show();
	}

	@Override
	public String getListKey() {
		return Analytics.assignmentsScreenName;
	}

	@Override
	public void onClick(View view) {
		Intent intent;
		String assignmentsKey;
		ArrayList<Assignment> assignmentsList;
		switch (view.getId()) {
			case R.id.list_item_fragment_id:
				// Expects the clicked view's parent to be the row whose tag getView set to its
				// Assignment.
				View item = (View) view.getParent();
				PushNotificationStateStore.assignmentToShow = (Assignment) item.getTag();
				assignmentsKey = PushNotificationStateStore.assignmentToShow.getString("AssignmentKey");
				// Only assignments with a key are marked read and trigger a badge count update.
				if (!CommonUtils.isBlank(assignmentsKey)) {
					PushNotificationStateStore.applyNotificationAction(this, Analytics.assignmentsScreenName, PushNotificationStateStore.NotificationAction.READ, assignmentsKey);

					EventBus.getDefault().post(new NotificationCounter.CountUpdateEvent(Analytics.assignmentsScreenName));
				}
				assignmentsList = new ArrayList<Assignment>();
				assignmentsList.add(PushNotificationStateStore.assignmentToShow);
				// The detail screen reads a one-element array, so index 0 always points at the
				// tapped assignment.
				PushNotificationStateStore.assignmentsToShow = assignmentsList.toArray(new Assignment[0]);
				intent = new Intent(this, CoursesAssignmentsDetailScreen.class);
				intent.putExtra("com.dub.app.index", 0);
				// Brings an existing detail screen to the front instead of stacking a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				Analytics.getInstance().trackEvent(Analytics.assignmentDetailScreenName);
				break;
			case R.id.header_filter_view_id:
				onSortChanged(listCount);
				break;
			case R.id.action_header_navigation_id:
			case R.id.header_button_left_id:
			case R.id.tablet_modal_frame:
				finish();
				break;
			case R.id.header_refresh_view_id:
				clearSelection();
				break;
			case R.id.dashboard_courses_fab:
				// The FAB toggles selection mode; the filter bar is hidden while selecting and
				// shown again on exit.
				if (selectionMode) {
					setSelectionMode(false);
					setFilterVisible(true, 2, this);
					break;
				}
				else {
					// Selection mode is entered only when there is something to select.
					if (!isEmpty()) {
						setSelectionMode(true);

						if (selectionMode) {
							setFilterVisible(false, 2, this);
						}
					}
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		if (selectionMode) {
			// Leaving via back while selecting restores the filter bar first.
			setFilterVisible(true, 2, this);
		}

		super.onBackPressed();
	}

	/**
	 * The inflated course list and its title row, kept in expanderViews.
	 */
	public static class CourseExpanderHolder {
		View container;
		View titleRow;
	}

	/**
	 * Binds one course's filtered assignments to rows showing title, decoded description, due date
	 * and an unread badge.
	 */
	private static class AssignmentListAdapter extends CheckableListAdapter {
		private CoursesAssignmentsScreen screen;
		private Assignment[] items;
		private Drawable defaultBackground;

		public AssignmentListAdapter(CoursesAssignmentsScreen screen, Assignment[] items) {
			this.screen = screen;
			this.items = items;
		}

		@Override
		public int getCount() {
			if (items == null) {
				return 0;
			}

			return items.length;
		}

		@Override
		public Object getItem(int position) {
			if (items == null) {
				return null;
			}

			return items[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup container) {
			// Rows are recycled, so only a newly inflated row gets its first background recorded.
			if (convertView == null) {
				convertView = screen.getLayoutInflater().inflate(R.layout.widget_list_item_courses_details, null);
				convertView.setOnClickListener(screen);

				if (defaultBackground == null) {
					defaultBackground = convertView.getBackground();
				}
			}

			Assignment item = items[position];

			ImageView arrow = (ImageView) convertView.findViewById(R.id.arrow);

			if (Style.hasThemeColor()) {
				arrow.setColorFilter(Style.getAppThemeColor(convertView.getContext()));
			}

			convertView.setOnClickListener(screen);
			convertView.findViewById(R.id.list_item_fragment_id).setOnClickListener(screen);

			String isHide = item.getString("HideDetail");

			// With HideDetail "true" the arrow is hidden and the row itself no longer handles
			// clicks, though its inner view set above still does.
			if (!CommonUtils.isBlank(isHide) && isHide.equalsIgnoreCase("true")) {
				arrow.setVisibility(View.GONE);
				convertView.setOnClickListener(null);
			}
			TextView unread = (TextView) convertView.findViewById(R.id.list_read_image_id);
			if (unread != null) {
				Drawable orgDrawable = screen.getResources().getDrawable(R.drawable.count_shape);
				orgDrawable.setColorFilter(Style.getModuleBadgeBackgroundColor(screen), PorterDuff.Mode.SRC_IN);
				unread.setBackgroundDrawable(orgDrawable);
				unread.setShadowLayer(0.1f, 0f, 0f, Style.getTextModuleIconShadowColor(screen));
			}
			String itemKey = item.getString("AssignmentKey");

			// items already marked as viewed get no unread badge
			String viewedValue = !CommonUtils.isBlank(itemKey)
					? (String) PushNotificationStateStore.getViewedMapNotifications((Context) screen).get(itemKey) : itemKey;

			if (!CommonUtils.isBlank(viewedValue)) {
				unread.setVisibility(View.GONE);
			}
			else {
				unread.setVisibility(View.VISIBLE);
			}

			String summary = item.getTitle();
			if (!CommonUtils.isBlank(summary)) {
				TextView text = (TextView) convertView.findViewById(R.id.courses_list_item_text1_id);
				text.setText(summary);
			}

			String description = item.getDescription();
			if (!CommonUtils.isBlank(description)) {
				try {
					// The one-argument decode uses the platform default charset; if it fails the
					// raw description is kept.
					description = URLDecoder.decode(description);
				}
				catch (Exception e) {
					ThrowableExtension.printStackTrace(e);
				}
				try {

					String folderString = screen.getString(R.string.folder_key_string);
					String attachmentString = screen.getString(R.string.attachments_key_string);
					// Replaces folder and attachment key strings in the text with their display
					// strings.
					if (description.indexOf(folderString) > -1) {
						description = description.replace(folderString, screen.getString(R.string.folder_string));
					}
					if (description.indexOf(attachmentString) > -1) {
						description = description.replace(attachmentString, screen.getString(R.string.attachments_string));
					}

				}
				catch (Exception e) {
					ThrowableExtension.printStackTrace(e);
				}
				try {
					// Bold tags are turned into grey font tags before HTML parsing; any failure
					// leaves the text empty.
					String descriptionField = description.replace("<strong>", "<font color=\"#939393\">").replace("</strong>", "</font>");
					((TextView) convertView.findViewById(R.id.courses_list_item_text2_id)).setText(Html.fromHtml(descriptionField));
				}
				catch (Exception e) {
					((TextView) convertView.findViewById(R.id.courses_list_item_text2_id)).setText("");
				}
			}
			else {
				((TextView) convertView.findViewById(R.id.courses_list_item_text2_id)).setText("");
			}

			TextView dateText = (TextView) convertView.findViewById(R.id.courses_list_item_text3_id);
			dateText.setVisibility(View.VISIBLE);

			String dueDate = item.getString("DueDate");

			// A stored numeric due time takes priority over parsing the DueDate string.
			long due = item.getLong("DueDateLong");

			String dueDateString = "";

			// The literal string "null" counts as no due date, so the date line stays empty.
			if (due > 0 || (dueDate != null && !dueDate.equals("null"))) {
				if (due == 0) {
					due = DateParser.parseDate(dueDate);
				}

				// If parsing yields 0 the line reads just the due label and ": " with no time.
				String timeDiff = due == 0 ? "" : CommonUtil.formatGmtDate("MMM dd, yyyy hh:mm a z", due);

				dueDateString = screen.getString(R.string.due_string) + ": " + timeDiff;
			}

			dateText.setText(dueDateString);

			// onClick reads this tag to find the tapped assignment.
			convertView.setTag(item);
			bindCourseItem(screen, convertView, item);
			return convertView;
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}
	}

	/**
	 * Fetches every course section's assignments for all cached terms, fills contentCache and the
	 * unread keys, then rebuilds the lists on the main thread.
	 */
	private class FetchAssignmentsTask extends ProgressTask<Object, Object, Object> {

		private CoursesAssignmentsScreen screen;
		private String sortOrder;
		protected String baseUrl;
		protected boolean reloadAll;
		protected boolean attachAuth;

		public FetchAssignmentsTask(CoursesAssignmentsScreen parent, String url, boolean force) {
			baseUrl = url;
			reloadAll = force;
			// Every request built by this task carries the AuthCredentials callback.
			attachAuth = true;
			screen = parent;
			sortOrder = "descending";
		}

		@Override
		protected void onPreExecute() {
			// The container is emptied and loading raised before the request loop starts.
			screen.courseContainer.removeAllViews();
			screen.setLoading(true);
			PushNotificationStateStore.courseAssignments.clear();
		}

		@Override
		protected Object doInBackground(Object... params) {
			// Entries without a section id are skipped, so courses keyed by path in courseTitles
			// never receive cached assignments.
			for (String key : CoursesScreen.getUnsortedTermKeys()) {
				List<Courses.CourseEntry> entryList = MenuCache.getEntries(key);
				if (entryList == null || CommonUtils.isBlank(baseUrl)) {
					continue;
				}

				for (Courses.CourseEntry entry : entryList) {
					String urlId = entry.getSectionId();
					if (CommonUtils.isBlank(urlId)) {
						continue;
					}

					// For section id 123 the URL is the trimmed base, then /123/assignments, then
					// ?termcode= and the encoded term.
					String fetchUrl = baseUrl.trim() + "/" + CommonUtils.percentEncode(urlId) + "/assignments";

					fetchUrl += "?termcode=" + CommonUtils.percentEncode(entry.getSectionTerm());

					Request fetchRequest = new Request(fetchUrl);
					if (attachAuth) {
						fetchRequest.setCallback(AuthCredentials.getInstance());
					}
					if (reloadAll) {
						// A forced reload uses cache mode 2; otherwise the request is set not to
						// follow redirects.
						fetchRequest.setCacheMode(2);
					}
					else {
						fetchRequest.setFollowRedirects(reloadAll);
					}

					// Each request waits up to three times the configured request timeout.
					Response response = ResponseStatus.fetchResponse(fetchRequest, AppConfig.requestTimeout * 3L);
					if (response == null || response.isError()) {
						continue;
					}

					Assignments assignments = Assignments.wrap(response.getModel());
					// Only non-empty results are cached; an empty or failed response leaves any
					// earlier entry for that section in place.
					if (assignments != null && assignments.getAssignments().length > 0) {
						for (Assignment assignment : assignments.getAssignments()) {
							// Each assignment's uniqueId counts as unread for this screen until it
							// is viewed.
							PushNotificationStateStore.getUnreadKeysForScreen(screen).add(assignment.getString("uniqueId"));
						}

						PushNotificationStateStore.contentCache.put(urlId, assignments);
					}
				}

				// Badge counts are refreshed once per term, not once at the end.
				EventBus.getDefault().post(new NotificationCounter.CountUpdateEvent(Analytics.assignmentsScreenName));
			}

			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// A finishing activity skips the rebuild entirely.
			if (isFinishing()) {
				return;
			}

			// Loading is lowered before the lists are rebuilt, and onDataLoaded then decides
			// whether the filter bar stays visible.
			screen.setLoading(false);
			screen.loadCourseLists();
			screen.onDataLoaded();
		}
	}
}
