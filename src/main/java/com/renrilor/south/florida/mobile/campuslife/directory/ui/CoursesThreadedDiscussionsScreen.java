package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.campus.app.AppConfig;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.AuthCredentials;
import com.c.a.courses.Courses;
import com.c.a.courses.Discussions;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.campus.app.analytics.Analytics;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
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
import com.renrilor.south.florida.mobile.campuslife.dialogs.filter.FilterBottomSheet;
import com.renrilor.south.florida.mobile.campuslife.drawables.FilterUtilsKt;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageCache;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageLoader;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.renrilor.south.florida.mobile.campuslife.ui.ContentRefreshable;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.google.gson.internal.LinkedTreeMap;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Lists discussion threads grouped per course, filtered by the saved filter index. Loaded threads
 * live in the static PushNotificationStateStore.loadResultsByKey, keyed by section id, so they
 * outlive this screen.
 */
public class CoursesThreadedDiscussionsScreen extends ReadUnreadCoursesScreen
		implements SwipeRefreshLayout.OnRefreshListener, FilterListener, ContentRefreshable {

	private LayoutInflater inflater;
	private LinearLayout courseListContainer;
	private TextView emptyText;

	private int loadingCount;

	/**
	 * These buckets are static and shared by every instance. filterThreads clears and refills them
	 * for each course, so after a pass they hold only the last course's threads.
	 */
	private static ArrayList<Discussions.Discussion> allThreads = new ArrayList<>();
	private static ArrayList<Discussions.Discussion> olderThanCutoff = new ArrayList<>();
	private static ArrayList<Discussions.Discussion> postedToday = new ArrayList<>();
	private static ArrayList<Discussions.Discussion> postedThisWeek = new ArrayList<>();
	private static ArrayList<Discussions.Discussion> postedThisMonth = new ArrayList<>();
	private static ArrayList<Discussions.Discussion> postedLastMonth = new ArrayList<>();
	private static ArrayList<Discussions.Discussion> postedThisYear = new ArrayList<>();
	private static ArrayList<Discussions.Discussion> postedLastYear = new ArrayList<>();
	private static ArrayList<Discussions.Discussion> postedEarlier = new ArrayList<>();
	private static ArrayList<Discussions.Discussion> postedLongAgo = new ArrayList<>();

	private static boolean showAvatars = true;
	private String sectionTerm;
	private static ImageLoader imageLoader;

	private Map<String, Courses.CourseEntry> courseMap = new LinkedTreeMap<String, Courses.CourseEntry>();
	private Map<String, CourseViewHolder> courseViews = new HashMap<>();

	/**
	 * Returns str2 when str1 is blank, so firstNonEmpty("", "x") gives "x" and firstNonEmpty("a",
	 * "x") gives "a".
	 */
	private String firstNonEmpty(String str1, String str2) {
		if (CommonUtils.isBlank(str1)) {
			return str2;
		} else {
			return str1;
		}
	}

	private String termNo;

	/**
	 * Sorts the input array in place and sorts each thread into date buckets. filterIndex picks
	 * the bucket: 0 is every thread, 1 to 9 follow the order of the checks below, and any other
	 * value gives an empty array. A thread can land in several buckets.
	 */
	private Discussions.Discussion[] filterThreads(Discussions.Discussion[] allThreads, int filterIndex) {
		// clear previous selections
		CoursesThreadedDiscussionsScreen.allThreads.clear();
		CoursesThreadedDiscussionsScreen.olderThanCutoff.clear();
		CoursesThreadedDiscussionsScreen.postedToday.clear();
		CoursesThreadedDiscussionsScreen.postedThisWeek.clear();
		CoursesThreadedDiscussionsScreen.postedThisMonth.clear();
		CoursesThreadedDiscussionsScreen.postedLastMonth.clear();
		CoursesThreadedDiscussionsScreen.postedThisYear.clear();
		CoursesThreadedDiscussionsScreen.postedLastYear.clear();
		CoursesThreadedDiscussionsScreen.postedEarlier.clear();
		CoursesThreadedDiscussionsScreen.postedLongAgo.clear();

		ArrayList<Discussions.Discussion> selectedThreads = new ArrayList<Discussions.Discussion>();

		if (allThreads != null && allThreads.length > 0) {
			// This sorts the caller's array, so the stored Discussions object is reordered too.
			Arrays.sort(allThreads, new SortUtils.LatestDateComparator());
			for (Discussions.Discussion thread : allThreads) {
				long created = thread.getCreated();
				long modified = thread.getModified();

				// Threads with no dates still count in the "all" bucket, because they are added
				// before the skip below.
				CoursesThreadedDiscussionsScreen.allThreads.add(thread);

				// With both times at zero or below, no date bucket applies.
				if (modified <= 0 && created <= 0) {
					continue;
				}

				// The modified time wins when present, so the date checks use the latest activity.
				if (modified > 0) {
					created = modified;
				}

				// This uses startOfToday() itself, not a calendar test, so any time before local
				// midnight falls here.
				if (created < startOfToday()) {
					CoursesThreadedDiscussionsScreen.olderThanCutoff.add(thread);
				}

				if (DateUtils.isToday(created)) {
                    CoursesThreadedDiscussionsScreen.postedToday.add(thread);
                }

				if (isTomorrow(created)) {
					CoursesThreadedDiscussionsScreen.postedThisWeek.add(thread);
				}

				if (isThisWeek(created)) {
					CoursesThreadedDiscussionsScreen.postedThisMonth.add(thread);
				}

				if (isNextWeek(created)) {
					CoursesThreadedDiscussionsScreen.postedLastMonth.add(thread);
				}

				if (isLaterThanNextWeek(created)) {
					CoursesThreadedDiscussionsScreen.postedThisYear.add(thread);
				}

				if (isThisMonth(created)) {
					CoursesThreadedDiscussionsScreen.postedLastYear.add(thread);
				}

				if (isNextMonth(created)) {
					CoursesThreadedDiscussionsScreen.postedEarlier.add(thread);
				}

				if (isAfterNextMonth(created)) {
					CoursesThreadedDiscussionsScreen.postedLongAgo.add(thread);
				}
			}
		}

		switch (filterIndex) {
		case 0:
			selectedThreads.addAll(CoursesThreadedDiscussionsScreen.allThreads);
			break;
		case 1:
			selectedThreads.addAll(CoursesThreadedDiscussionsScreen.olderThanCutoff);
			break;
		case 2:
			selectedThreads.addAll(CoursesThreadedDiscussionsScreen.postedToday);
			break;
		case 3:
			selectedThreads.addAll(CoursesThreadedDiscussionsScreen.postedThisWeek);
			break;
		case 4:
			selectedThreads.addAll(CoursesThreadedDiscussionsScreen.postedThisMonth);
			break;
		case 5:
			selectedThreads.addAll(CoursesThreadedDiscussionsScreen.postedLastMonth);
			break;
		case 6:
			selectedThreads.addAll(CoursesThreadedDiscussionsScreen.postedThisYear);
			break;
		case 7:
			selectedThreads.addAll(CoursesThreadedDiscussionsScreen.postedLastYear);
			break;
		case 8:
			selectedThreads.addAll(CoursesThreadedDiscussionsScreen.postedEarlier);
			break;
		case 9:
			selectedThreads.addAll(CoursesThreadedDiscussionsScreen.postedLongAgo);
			break;
		default:
			break;
		}

		// Sorts again because the buckets were filled from a sorted array but are copied out in
		// bucket order.
		ListSorter.sortWith(selectedThreads, new SortUtils.LatestDateComparator());

		return selectedThreads.toArray(new Discussions.Discussion[0]);
	}

	/**
	 * Keeps a nesting count so isProgressShowing stays true until every load has ended. The count
	 * never drops below zero. Nothing changes once the activity is finishing.
	 */
	private void setLoading(boolean loading) {
		if (!isFinishing()) {
			loadingCount += loading ? 1 : -1;
			if (loadingCount < 0) {
				loadingCount = 0;
			}
			if (loading) {
				showLoading();
			} else {
				hideLoading();
			}
		}
	}

	/**
	 * True only when the "showAvatar" setting exists and parses as "true". A missing value gives
	 * false.
	 */
	public static boolean notifyAdapters() {
		return ModuleConfig.calendarSettings.getResource().getString("showAvatar") != null
				&& Boolean.parseBoolean(ModuleConfig.calendarSettings.getResource().getString("showAvatar"));
	}

	/**
	 * Adapter for one course's threads. The constructor sorts the given array in place.
	 */
	private static class CourseDiscussionsAdapter extends CheckableListAdapter {
		private Discussions.Discussion threads[];
		private CoursesThreadedDiscussionsScreen screen;
		private Courses.CourseEntry courseItem;

		public CourseDiscussionsAdapter(CoursesThreadedDiscussionsScreen screen, Courses.CourseEntry courseItem,
				final Discussions.Discussion[] threads) {
			this.screen = screen;
			this.threads = threads;
			Arrays.sort(this.threads, new SortUtils.LatestDateComparator());
			this.courseItem = courseItem;
		}

		/**
		 * A thread is unread as soon as one post with a non-blank uniqueId has no stored read
		 * state. Posts with blank ids are ignored, and with no posts the thread is read.
		 */
		boolean hasUnreadThread(Context screen, Discussions.Discussion thread) {
			boolean isUnread = false;

			Discussions.Discussion[] posts = thread.getPosts();
			if (posts != null && posts.length > 0) {
				for (int j = 0; j < posts.length; ++j) {
					String id = posts[j].getString("uniqueId");
					if (!CommonUtils.isBlank(id)) {
						String status = (String) PushNotificationStateStore.getViewedMapNotifications(screen).get(id);
						if (CommonUtils.isBlank(status)) {
							isUnread = true;
							break;
						}
					}
				}
			}

			return isUnread;
		}

		@Override
		public int getCount() {
			return threads == null ? 0 : threads.length;
		}

		@Override
		public Object getItem(int position) {
			return threads == null ? null : threads[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = screen.getLayoutInflater().inflate(R.layout.widget_list_item_courses_details, null);
				view.setOnClickListener(screen);
			}

			// Guards a position beyond the array, for example when the adapter is stale. The
			// recycled view is then returned unbound.
			if (threads != null && threads.length > position) {

				Discussions.Discussion thread = threads[position];

				// The listener is set again on recycled views too, since the click handler reads
				// the tags set below.
				view.setOnClickListener(screen);
				view.findViewById(R.id.list_item_fragment_id).setOnClickListener(screen);

				TextView unreadImage = (TextView) view.findViewById(R.id.list_read_image_id);
				if (unreadImage != null) {

					// Setup background of unread indicator
					Drawable unreadIconBg = screen.getResources().getDrawable(R.drawable.count_shape);

					unreadIconBg.setColorFilter(Style.getModuleBadgeBackgroundColor(screen),
							PorterDuff.Mode.SRC_IN);

					// Badge background and shadow
					unreadImage.setBackgroundDrawable(unreadIconBg);
					unreadImage.setShadowLayer(0.10f, 0, 0, Style.getTextModuleIconShadowColor(screen));

					// Hidden first so that a recycled row never keeps the badge of an earlier
					// thread.
					unreadImage.setVisibility(View.GONE);
					if (hasUnreadThread(screen, thread)) {
						unreadImage.setVisibility(View.VISIBLE);
					}
				}

				((TextView) view.findViewById(R.id.courses_list_item_text1_id)).setText(thread.getTitle());

				// A date of 0 falls back to the created time. If both are 0, the text is empty.
				long date = thread.getModified();
				if (date == 0) {
					date = thread.getCreated();
				}
				((TextView) view.findViewById(R.id.courses_list_item_text2_id))
						.setText(date == 0 ? "" : CommonUtil.formatGmtDate("MM/dd/yyyy", date));

				if (showAvatars) {
					// adjust image
					ImageView imageView = (ImageView) view.findViewById(R.id.list_image_id);
					imageView.setVisibility(View.VISIBLE);
					if (!CommonUtils.isBlank(thread.getString("image"))
							&& thread.getString("image").startsWith("http")) {
						imageLoader.loadImage(thread.getString("image"), imageView);
					} else if (!CommonUtils.isBlank(thread.getEnclosureUrl())
							&& !CommonUtils.isBlank(thread.getEnclosureType())
							&& thread.getEnclosureType().indexOf("image") >= 0) {
						imageLoader.loadImage(thread.getEnclosureUrl(), imageView);
					}
				}

				// onClick reads both tags from the row through the parent of
				// list_item_fragment_id. Both must stay set here.
				view.setTag(thread);
				view.setTag(R.id.courses_map_id, courseItem);

				bindCourseItem(screen, view, thread);
			}
			return view;
		}
	}

	public static class CourseViewHolder {
		View container;
		View expanderTitle;
	}

	/**
	 * Orders section ids by the latest-date order of each course's first thread. It never returns
	 * 0, so a TreeSet keeps every id even when dates tie. When either course has no threads, it
	 * returns 1.
	 */
	public static class CourseDateComparator implements Comparator {

		public int compareByEarliestThread(String sectionId1, String sectionId2) {

			// Compares the first thread of each course after sorting
			// each course's threads with LatestDateComparator.

			Discussions.Discussion earliestThread1 = null;
			Discussions.Discussion temp[] = null;
			Discussions.Discussion[] threads;

			Discussions c = PushNotificationStateStore.loadResultsByKey.get(sectionId1);
			// Sorts the stored array in place, which reorders the shared results.
			if (c != null && c.getDiscussions() != null && c.getDiscussions().length > 0) {
				temp = c.getDiscussions();
			}

			if (temp != null && temp.length > 0) {
				threads = temp;
				if (threads != null && threads.length > 0) {
					Arrays.sort(threads, new SortUtils.LatestDateComparator());
					earliestThread1 = threads[0];
				}
			}

			Discussions.Discussion earliestThread2 = null;
			temp = null;

			c = PushNotificationStateStore.loadResultsByKey.get(sectionId2);
			if (c != null && c.getDiscussions() != null) {
				temp = c.getDiscussions();
			}

			if (temp != null && temp.length > 0) {
				threads = temp;
				if (threads != null && threads.length > 0) {
					Arrays.sort(threads, new SortUtils.LatestDateComparator());
					earliestThread2 = threads[0];
				}
			}

			int result = 1;
			if (earliestThread1 != null && earliestThread2 != null) {
				result = new SortUtils.LatestDateComparator().compare(earliestThread1, earliestThread2);
			}

			return result == 0 ? 1 : result;
		}

		@Override
		public int compare(Object a1, Object a2) {
			int result = 0;

			String sectionId1 = (String) a1;
			String sectionId2 = (String) a2;

			result = compareByEarliestThread(sectionId1, sectionId2);

			return result;
		}

	}

	// Reloads all discussions threads for every course
	private void populateCourseLists() {

		boolean isEmpty = true;

		try {

			clearAdapters();

			Iterator<String> it = courseMap.keySet().iterator();

			while (it.hasNext()) {
				String sectionId = it.next();
				Courses.CourseEntry courseItem = courseMap.get(sectionId);

				Discussions c = PushNotificationStateStore.loadResultsByKey.get(sectionId);

				if (c != null && c.getDiscussions() != null && c.getDiscussions().length > 0) {

					// listCount is the current filter index. It is the same value saved under the
					// courses_filter_selected_item property.
					Discussions.Discussion[] threads = filterThreads(c.getDiscussions(), listCount);

					if (threads != null && threads.length > 0) {
						isEmpty = false;
					} else {
						continue;
					}

					CourseViewHolder viewHolder = courseViews.get(sectionId);
					try {
						if (viewHolder != null) {
							ListView listView = (ListView) viewHolder.container.findViewById(android.R.id.list);
							CourseDiscussionsAdapter adapter = new CourseDiscussionsAdapter(this, courseItem, threads);
							addAdapter(adapter);
							// Force refresh
							listView.setAdapter(adapter);
						} else {
							viewHolder = new CourseViewHolder();
							viewHolder.container = inflater.inflate(R.layout.widget_dashboard_course_list, null);

							View v = viewHolder.expanderTitle = viewHolder.container
									.findViewById(R.id.course_list_expander_title_id);

							TextView title = (TextView) v.findViewById(R.id.course_list_expander_title_text_id);

							String courseTitle = courseItem.getCourseName() == null ? courseItem.getSectionTitle()
									: courseItem.getCourseName() + " - "
											+ firstNonEmpty(courseItem.getSectionTitle(), "");

							title.setText(courseTitle);

							title.setOnClickListener(this);

							ListView listView = (ListView) viewHolder.container.findViewById(android.R.id.list);

							viewHolder.expanderTitle.setTag(R.id.list_parent_container_id, listView);
							listView.setVisibility(View.VISIBLE);
							title.setTag(R.id.list_parent_container_id, listView);

							CourseDiscussionsAdapter adapter = new CourseDiscussionsAdapter(this, courseItem, threads);
							addAdapter(adapter);
							listView.setAdapter(adapter);
							courseListContainer.addView(viewHolder.container);

							courseViews.put(sectionId, viewHolder);
						}
					} catch (Exception e) {
						// a failing course does not stop the remaining ones
						ThrowableExtension.printStackTrace(e);
					}
				}

			}

		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}

		// The empty text shows only when no course produced any thread under the current filter.
		emptyText.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
	}

	/**
	 * Returns true only when some course has a thread with a positive created or modified time.
	 */
	private boolean hasAnyThreads() {
		boolean hasCourses = false;
		boolean hasThreads = false;

		// The TreeSet order does not matter here, because the loop stops at the first match.
		Set<String> s = new TreeSet<>(new CourseDateComparator());
		s.addAll(courseMap.keySet());
		Iterator<String> it = s.iterator();

		while (it.hasNext()) {
			String sectionId = it.next();

			Discussions c = PushNotificationStateStore.loadResultsByKey.get(sectionId);

			if (c != null && c.getDiscussions() != null && c.getDiscussions().length > 0) {
				Discussions.Discussion temp[] = c.getDiscussions();
				for (Discussions.Discussion d : temp) {
					long created = d.getCreated();
					long modified = d.getModified();

					if (modified > 0 || created > 0) {
						hasThreads = true;
						break;
					}
				}

				if (hasThreads) {
					hasCourses = true;
					break;
				}

				hasCourses = true;
			}
		}

		return hasCourses && hasThreads ? true : false;
	}

	@Override
	public void onRefresh() {
		clearSelection();
	}

	@Override
	public void onFilterChosen(int filterIndex) {
		// The index is stored even when views are missing. The reload and the saved property
		// happen only once the layout exists.
		listCount = filterIndex;

		if (courseListContainer == null) {
			return;
		}

		clearSelection();

		PropertyStore.getInstance().setProperty("com.dub.app.courses_filter_selected_item",
				String.valueOf(filterIndex));
	}

	@Override
	public void onFilterSelected(int position, String s) {
		// The same index also picks the header icon from "courses_filter_array".
		listCount = position;
		onFilterChosen(listCount);
		Drawable sortDrawable = FilterUtilsKt.loadIcon(this, "courses_filter_array", listCount);
		if (sortDrawable != null) {
			tintHeaderIcon(this, R.id.header_filter_view_id, sortDrawable);
		}
	}

	@Override
	public void onSortChanged(int selected) {
		// restore previous filter setting
		String currentFilter = PropertyStore.getInstance()
				.getProperty("com.dub.app.courses_filter_selected_item");

		if (!CommonUtils.isBlank(currentFilter)) {
			// Integer.parseInt throws on a non-numeric stored value.
			listCount = Integer.parseInt(currentFilter);
		}

		FilterBottomSheet filterDialog = FilterBottomSheet.create(this, "courses_filter_array", listCount);
		filterDialog.setFilterListener(this);
		filterDialog.show();
	}

	public void markItems(boolean mark) {
	}

	@Override
	public String getListKey() {
		return Analytics.DISCUSSIONS;
	}

	@Override
	protected void clearSelection() {
		super.clearSelection();

		if (!isProgressShowing()) {
			courseViews.clear();
			new LoadDiscussionsTask(this, DashboardScreen.feedUrl, true).execute();
		}
	}

	@Override
	public String getLabel() {
		return getString(R.string.discussions);
	}

	@Override
	public boolean isProgressShowing() {
		return loadingCount != 0;
	}

	public void showLoading() {
		markItems(false);
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(true);
		}
	}

	@Override
	public void onDataLoaded() {
		if (!hasAnyThreads()) {
			setFilterVisible(false, 2, this);
		}
	}

	public void hideLoading() {
		if (swipeRefreshLayout != null) {
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();

		// While loading, the views are left alone, because onPostExecute will rebuild them.
		if (!isProgressShowing()) {
			courseViews.clear();
			courseListContainer.removeAllViews();

			if (!isActive) {
				populateCourseLists();
			}
		}

		if (imageLoader != null) {
			imageLoader.setPauseWork(false);
		}
	}

	@Override
	public void onBackPressed() {
		if (selectionMode) {
			setFilterVisible(true, 2, this);
		}

		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.tablet_modal_frame:
		case R.id.header_button_left_id:
		case R.id.action_header_navigation_id:
			finish();
        	break;
		case R.id.header_filter_view_id:
			onSortChanged(listCount);
        	break;
		case R.id.header_refresh_view_id:
			clearSelection();
        	break;
		case R.id.dashboard_courses_fab:
			if (selectionMode) {
				setSelectionMode(false);
				setFilterVisible(true, 2, this);
				return;
			}

			if (!isEmpty()) {
				setSelectionMode(true);
				if (selectionMode) {
					setFilterVisible(false, 2, this);
				}
				return;
			}

			break;
		case R.id.list_item_fragment_id: {
			// Both values come from tags on the row view, which is the parent of the clicked
			// fragment view.
			PushNotificationStateStore.selectedThread = (Discussions.Discussion) ((View) view.getParent()).getTag();
			Courses.CourseEntry item = (Courses.CourseEntry) ((View) view.getParent())
					.getTag(R.id.courses_map_id);

			if (PushNotificationStateStore.selectedThread == null || item == null) {
				return;
			}

			PushNotificationStateStore.selectedCourseEntry = item;
			// The URL uses termNo from the intent, or the first course's term when the intent
			// gives none.
			String url = DashboardScreen.feedUrl + "/"
					+ CommonUtils.percentEncode(item.getPath()) + "/discussions2?termcode="
					+ CommonUtils.percentEncode(termNo);

			Intent intent = new Intent(this, ThreadDiscussionScreen.class);
			intent.putExtra("com.dub.app.banner_button_label", getString(R.string.back));
			intent.putExtra("com.dub.app.banner_title", getString(R.string.empty_msg));
			intent.putExtra("com.dub.app.course.sectionterm", item.getSectionId());
			intent.putExtra("com.dub.app.web_url", url);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);

			Analytics.getInstance().logEvent(Analytics.DISCUSSION_OPENED);
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Fetches discussions for every course of each term to load. Results go into the shared static
	 * map, and the views are rebuilt on the UI thread.
	 */
	private class LoadDiscussionsTask extends ProgressTask<Object, Object, Object> {

		protected String baseUrl;
		protected boolean forceRefresh;
		protected boolean active;
		private String sortOrder;

		private CoursesThreadedDiscussionsScreen screen;

		public LoadDiscussionsTask(CoursesThreadedDiscussionsScreen screen, String baseUrl, boolean force) {
			this.baseUrl = baseUrl;
			this.forceRefresh = force;
			active = true;
			this.screen = screen;

			sortOrder = "descending";
		}

		@Override
		protected Object doInBackground(Object... params) {
			if (!CommonUtil.isLoggedIn()) {
				return null;
			}

			for (String term : CoursesScreen.getUnsortedTermKeys()) {
				List<Courses.CourseEntry> entries = MenuCache.getEntries(term);

				if (entries == null) {
					continue;
				}

				// A blank base URL stops the whole load, not just one term.
				if (CommonUtils.isBlank(baseUrl)) {
					return null;
				}

				for (Courses.CourseEntry entry : entries) {
					String sectionId = entry.getSectionId();

					if (CommonUtils.isBlank(sectionId)) {
						continue;
					}

					String url = baseUrl.trim() + "/" + CommonUtils.percentEncode(sectionId)
							+ "/discussions2?termcode=" + CommonUtils.percentEncode(entry.getSectionTerm());

					Request req = new Request(url);
					req.setCallback(AuthCredentials.getInstance());

					if (forceRefresh) {
						req.setCacheMode(2);
					} else {
						req.setFollowRedirects(forceRefresh);
					}

					// The timeout is three times the configured value, because each course is
					// fetched one after another.
					Response resp = ResponseStatus.fetchResponse(req, AppConfig.timeout * 3L);

					if (resp != null && !resp.isError()) {
						Discussions c = Discussions.wrap(resp.getModel());
						if (c != null && c.getDiscussions() != null) {
							// save discussion to string list
							for (Discussions.Discussion d : c.getDiscussions()) {
								// Every fetched id is added to the shared discussion id list,
								// which onCreate clears for each term.
								PushNotificationStateStore.getDiscussionIds(screen).add(d.getString("uniqueId"));
							}
							PushNotificationStateStore.loadResultsByKey.put(sectionId, c);
						}
					}
				}

				// Posted once for each term, after that term's courses, so unread counters update
				// as results come in.
				EventBus.getDefault().post(new NotificationCounter.CountUpdateEvent(Analytics.DISCUSSIONS));

			}

			return null;
		}

		@Override
		protected void onPostExecute(final Object result) {
			if (!isFinishing()) {
				screen.setLoading(false);
				screen.populateCourseLists();
				screen.onDataLoaded();
			}
		}

		/**
		 * Clears the views before counting the load, so the old lists are not shown while it runs.
		 */
		@Override
		protected void onPreExecute() {
			screen.courseListContainer.removeAllViews();
			screen.setLoading(true);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_dashboard_courses);

		initViews();

		String action = getIntent().getStringExtra("com.dub.app.banner_button_label");
		if (action == null) {
			action = getString(R.string.courses);
		}

		if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent())) {
			final TabletHelper helper = TabletHelper.getInstance();
			// Acquired here and released in onDestroy under the same tablet and detail-screen
			// test. Both tests must stay the same.
			helper.acquire();
			setupActionHeader(getString(R.string.discussions), getString(R.string.close), this);
		} else {
			setupActionHeader(getString(R.string.discussions), action, this);
		}

		setHeaderButtonsVisible(false, false, false);
		inflater = getLayoutInflater();
		courseListContainer = (LinearLayout) findViewById(R.id.dashboard_courses_container_id);

		emptyText = (TextView) findViewById(R.id.dashboard_empty_text);
		emptyText.setText(getString(R.string.msg_no_discussions));

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
		swipeRefreshLayout.setOnRefreshListener(this);

		setupFab(this);

		setupFilterIcon(2, this);

		listCount = 0;
		String currentFilter = PropertyStore.getInstance()
				.getProperty("com.dub.app.courses_filter_selected_item");
		if (!CommonUtils.isBlank(currentFilter)) {
			listCount = Integer.parseInt(currentFilter);
		}

		setFilterVisible(true, 2, this);

		courseMap.clear();

		sectionTerm = getIntent().getStringExtra("com.dub.app.course.sectionterm");
		termNo = getIntent().getStringExtra("com.dub.app.class.termNo");

		// Courses load only when the intent carries a section term. Without one, courseMap stays
		// empty.
		if (sectionTerm != null) {
			String sectionId = null;
			boolean coursesLoaded = false;

			for (String term : CoursesScreen.getSortedReversedTermKeys()) {
				List<Courses.CourseEntry> entries = MenuCache.getEntries(term);

				if (entries == null) {
					continue;
				}

				PushNotificationStateStore.getDiscussionIds(this).clear();

				for (Courses.CourseEntry entry : entries) {
					sectionId = entry.getSectionId();

					if (CommonUtils.isBlank(sectionId)) {
						continue;
					}

					if (CommonUtils.isBlank(termNo)) {
						termNo = entry.getSectionTerm();
					}

					courseMap.put(sectionId, entry);
				}
				coursesLoaded = true;
			}

			// Load discussions threads
			if (coursesLoaded) {
				// Fetches only when nothing is cached yet. Cached results are shown when the view
				// attaches.
				if (PushNotificationStateStore.loadResultsByKey.isEmpty()) {
					courseViews.clear();
					if (emptyText.getParent() != null) {
						((ViewGroup) emptyText.getParent()).removeView(emptyText);
					}
					courseListContainer.removeAllViews();
					// The empty text is moved from its parent into the container, since a view may
					// have only one parent.
					courseListContainer.addView(emptyText, 0);
					new LoadDiscussionsTask(this, DashboardScreen.feedUrl, true).execute();
				}
			}
		}

		// The image loader is static, so this instance replaces any loader made before it.
		showAvatars = notifyAdapters();
		ImageCache.ImageCacheConfig config = new ImageCache.ImageCacheConfig(this, "thumbs");
		config.setMemoryCachePercent(this, 0.25f);
		imageLoader = new ImageLoader(this, 100, 80);
		imageLoader.setLoadingImage(R.drawable.avatar);
		imageLoader.setFadeIn(false);
		imageLoader.addImageCache(this, config);

		View tabletFrame = findViewById(R.id.tablet_modal_frame);
		View tabletContent = findViewById(R.id.tablet_modal_content);

		if (tabletFrame != null && tabletContent != null) {
			tabletFrame.setOnClickListener(this);
			tabletContent.setOnClickListener(this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		courseListContainer.removeAllViews();
		if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent())) {
			final TabletHelper helper = TabletHelper.getInstance();
			helper.release();
		}

		if (imageLoader != null) {
			imageLoader.closeCacheAsync();
		}
	}

	@Override
	protected void onPause() {
		if (isFinishing()) {
			courseListContainer.removeAllViews();
		}

		if (imageLoader != null) {
			imageLoader.setPauseWork(true);
		}

		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}
}
