package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.Courses;
import com.c.a.courses.SectionMeetings;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.NotificationCounter;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.common.CourseFormatter;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuCache;
import com.renrilor.south.florida.mobile.campuslife.common.util.CourseTitles;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CoursesFragment extends Fragment implements View.OnClickListener {

	// member fields
	private String termId;
	private boolean forceBuyBooks = false;	
	private boolean hasSpecialEntry = false;
	private Courses.CourseEntry [] courses;
	private Map<String, ArrayList<Courses.CourseEntry>> groupedCourses;

	public CoursesFragment() { 	}

	public static CoursesFragment newInstance(final String termId, final String title, final boolean forceBuyBooks) {
		CoursesFragment frag = new CoursesFragment();
		Bundle args = new Bundle();
		args.putString("termId", termId);
		args.putString("title", title);
		args.putBoolean("forceBuyBooks", forceBuyBooks);
		frag.setArguments(args);
		return frag;
	}
	
	/**
	 * Given a comma separated list of terms, return the one matching the term of this fragment's courses,
	 * otherwise the original value.
	 */
	private String findMatchingTerm(String syncTermId) {
	
		try {
			
			// sanity checks
			if (syncTermId == null
					|| !syncTermId.contains(",")
					|| termId == null
					) {
				
				// return original value
				return syncTermId;
				
			}
			
			// grab SectionTerm from courses list (if any)
			List<Courses.CourseEntry> entries = MenuCache.getEntries(termId);
			// Only the first cached course is consulted, so all courses under termId are assumed
			// to share one section term.
			Courses.CourseEntry course = (entries != null && !entries.isEmpty()) ? entries.get(0) : null;
			if (course != null) {
				
				// grab the SectionTerm and its description
				String sectionTermDescription = (String)course.parseData("SectionTermDescription");
				String sectionTerm = course.getSectionTerm();
				
				// make sure we've got stuff
				if (!CommonUtils.isBlank(sectionTerm) && !CommonUtils.isBlank(sectionTermDescription)) {
					
					// split out the list
					String [] choices = syncTermId.split(",");
						
					// check each to see if contains
					for (String choice : choices) {
						
						// found it?
						if (choice.contains(sectionTerm) || choice.contains(sectionTermDescription)) {
							
							// return match
							return choice;
							
						}
						
					}
					
				}
				
			}

		} catch (Exception e) {
			
			e.printStackTrace();
			
		}
		
		// return original
		return syncTermId;
		
	}	
	
	/**
	 * Courses go into the teaching group only when IsInstructor is "true", compared trimmed and
	 * ignoring case. Any other value, including blank, goes into the enrolled group. Group keys
	 * are the resource label texts. This also sets hasSpecialEntry and reports it to CoursesScreen
	 * even when courses is null.
	 */
	private Map<String, ArrayList<Courses.CourseEntry>> groupCourses(Courses.CourseEntry [] courses) {
		
		// declare a map of courses by group
		Map<String, ArrayList<Courses.CourseEntry>> groups = new HashMap<String, ArrayList<Courses.CourseEntry>>();
		
		// further grouping possible?
		if (courses != null) {
			
			for (Courses.CourseEntry course : courses) {

				// see if this course contains at least one special entry
				// Will be used to show or hide the home icon in action bar
				flagSpecialEntries(course);				
				
				// instructor or student?
				String isInstructor = course.getString("IsInstructor");
				String groupLabel = getString(R.string.courses_enrolled_label);
				if (!CommonUtils.isBlank(isInstructor) && "true".equalsIgnoreCase(isInstructor.trim())) {

					// set label
					groupLabel = getString(R.string.courses_teaching_label);

				}

				// get existing group (if any)
				ArrayList<Courses.CourseEntry> group = groups.get(groupLabel);
				if (group == null) {

					// add new group
					group = new ArrayList<Courses.CourseEntry>();
					groups.put(groupLabel, group);

				}

				// add to group
				group.add(course);

			}			
			
		}
		
		// let the screen know whether special entries were found
		if (getActivity() instanceof CoursesScreen) {
			 
			((CoursesScreen)getActivity()).setHomeNavigation(hasSpecialEntry);
			
		}		
		
		// return groups
		return groups;
		
	}
	
	/**
	 * hasSpecialEntry is only ever set to true here and is never cleared in this class. The break
	 * leaves only this course's meeting loop.
	 */
	private void flagSpecialEntries(Courses.CourseEntry course) {

		// loop through each section meeting to find special entries
		if (course.getMeetings() != null && course.getMeetings().getSectionMeetings() != null) {
			for (SectionMeetings.SectionMeeting meeting : course.getMeetings().getSectionMeetings()) {

				// both dates missing?
				if (CommonUtils.isBlank(meeting.getDateStart()) && CommonUtils.isBlank(meeting.getDateEnd())) {
					
					// yes, set and be done
					hasSpecialEntry = true;
					break;
					
				}
			}
		}
		
	}
	
	private void expandAllGroups() {

		// Grab listview from view
		ExpandableListView list = (ExpandableListView)getView().findViewById(android.R.id.list);

		// grab adapter
		CoursesAdapter adapter = (CoursesAdapter)list.getExpandableListAdapter();
		int groupCount = adapter.getGroupCount();
		for (int i = 0; i < groupCount; i++) {
			
			// expand this group
			list.expandGroup(i);
			
		}

	}	
	
	/**
	 * Returns an empty string when there is no adapter or no course qualifies, and null if
	 * building throws. openBookstore treats a blank result as "no courses" and shows the empty
	 * dialog.
	 */
	private String buildCourseParams() {

		// method level variables
		String bookstoreParams = "";
		CoursesAdapter adapter = null;
		
		try {			
		
			// grab list view from fragment
			ExpandableListView list = (ExpandableListView)getView().findViewById(android.R.id.list);

			// grab adapter
			adapter = (CoursesAdapter)list.getExpandableListAdapter();
			if (adapter != null) {

				// loop through each course and get fields
				int i = 0;
				for (int g = 0; g < adapter.getGroupCount(); g++)
				for (int c = 0; c < adapter.getChildrenCount(g); c++, i++) {

					// grab course from adapter
					Courses.CourseEntry course = adapter.getCourse(g, c);
					if (course != null) {

						// grab values needed for bookstore integration
						String courseNumber = course.getString("CourseNumber");
						String sectionNumber = course.getString("SectionNumber");
						String campusCode = course.getString("CampusCode");
						String subjectCode = course.getString("SubjectCode");
						String courseId = course.getString("CRN");
						
						// determine course params
						if (CoursesScreen.useCrn && !CommonUtils.isBlank(courseId)) {
							
							// append params
							bookstoreParams += "&courseRefId" + (i + 1) + "=" + courseId;
							
						} else if (!CommonUtils.isBlank(subjectCode)
								&& !CommonUtils.isBlank(courseNumber)
								&& !CommonUtils.isBlank(sectionNumber)) {

							// append params
							bookstoreParams += "&division" + (i + 1) + "=" + "&department" + (i + 1) + "=" + subjectCode + 
									"&course" + (i + 1) + "=" + courseNumber + "&section" + (i + 1) + "=" + sectionNumber;

						}
						
					}

				}

			} 
			
		} catch (Exception e) {

			// set error
			e.printStackTrace();
			bookstoreParams = null;
					
		}

		// return params
		return bookstoreParams;

	}

	@Override
	public void onClick(View v) {

		// Load CourseDetailsScreen only if there are tools available
		if (CoursesScreen.hasVisibleTools()) {

			// store the selected course entry for the details screen
			PushNotificationStateStore.selectedCourseEntry = (Courses.CourseEntry)v.getTag(); 			

			// Create intent to launch course details for this course 
			Intent tabsScreen = new Intent(getActivity(), CoursesDetailScreen.class);
			tabsScreen.putExtra("com.dub.app.banner_title", CourseTitles.getCourseTitle(PushNotificationStateStore.selectedCourseEntry));
			tabsScreen.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);				

			// Start Activity
			startActivity(tabsScreen);

			// log analytics
			Analytics.getInstance().trackEvent("Courses Detail");				

		}

	}

	public void refreshList() {

		// wrap in try/catch
		try {
			
			// grab list
			ExpandableListView list = (ExpandableListView) getView().findViewById(android.R.id.list);

			// grab adapter
			CoursesAdapter adapter = (CoursesAdapter) list.getExpandableListAdapter();

			// notify of change
			if (adapter != null) {
				
				// notify of change
				adapter.notifyDataSetChanged();
				
			}
			
		} catch (Exception e) {
			
			e.printStackTrace();
			
		}
		
	}
	
	public void openBookstore() {

		// wrap in try/catch
		try {
			
			// build course params
			String courseParams = buildCourseParams();
			if (CommonUtils.isBlank(courseParams)) {
				
				// popup alert view
				DialogFactory.createTwoButtonDialog(getActivity(), getString(R.string.courses_bookstore_empty_option), getString(R.string.ok), null, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
	
						// ok clicked?
						switch (which) {
	
						case DialogInterface.BUTTON_POSITIVE: {
	
							// close dialog
							dialog.dismiss();
	
						}
						break;
	
						}
						
					}
				}).show();				

			} else {

				// get url
				String bookstoreUrl = CoursesScreen.bookstoreUrl;
				String bookstoreActiveTermId = CoursesScreen.bookstoreActiveTermId;
				String bookstoreMemberId = CoursesScreen.bookstoreMemberId;

				// try to determine the term to sync for
				String bookstoreActiveTerm = bookstoreActiveTermId;
				
				// sync token available?
				if (!CommonUtils.isBlank(PushNotificationStateStore.lastSyncToken)) {
					
					// use the terms from the last sync instead
					bookstoreActiveTerm = PushNotificationStateStore.lastSyncToken;
					
				}
				
				// keep only the term id that matches these courses
				bookstoreActiveTerm = findMatchingTerm(bookstoreActiveTerm);
				
				// default to bookstore id (if present)
				if (!CommonUtils.isBlank(CoursesScreen.bookstoreId)) {
					
					// override
					bookstoreActiveTerm = CoursesScreen.bookstoreId;
					
				}
				
				// build params string
				String postData = "merfnbr=" + bookstoreMemberId + "&termDir=" + bookstoreActiveTerm + courseParams;

				// check tracking param placeholder exists and isnt just whitespace
				String trackingParam = getString(R.string.BOOKSTORE_TRACKING);
				// A resource whose text is the literal "null" counts as absent. The member id is
				// appended right after the parameter text with no separator.
				if (!CommonUtils.isBlank(trackingParam) && !trackingParam.equals("null")) {

					// stick user id on the end
					postData += "&" + trackingParam + bookstoreMemberId;

				}

				// create intent and title
				Intent intent = new Intent(getActivity(), WebScreenNew.class);

				// set extras
				intent.putExtra("com.dub.app.banner_title", getString(R.string.buybooks));
				intent.putExtra("com.dub.app.share_title", getString(R.string.buybooks));				
				intent.putExtra("com.dub.app.web_skip_validate_url", true);
				intent.putExtra("com.dub.app.web_url", bookstoreUrl);
				// postData always begins with "merfnbr=", so this check always passes.
				if (!CommonUtils.isBlank(postData)) {

					// add post data
					intent.putExtra("com.dub.app.web_post_data", postData);

				}

				// set flags
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);				

				// start intent
				startActivity(intent);

				// log analytics
				Analytics.getInstance().trackEvent("CoursesBookStore");				
			
			}
			
		} catch (Exception e) {

			e.printStackTrace();
			
		}
		
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// try to load from cache
		courses = null;
		// Courses come only from MenuCache. With no cached entries for termId, no adapter is set,
		// and the methods that use the adapter must cope with its absence.
		List<Courses.CourseEntry> entries = MenuCache.getEntries(termId);
		if (entries != null) {

			// set courses
			courses = entries.toArray(new Courses.CourseEntry [0]);

		}
				
		// check cache and load from cache if exist 
		if (courses != null) {

			// parse into groups to break up instructor/student
			groupedCourses = groupCourses(courses);

			// get main view and listview element
			View main = getView();
			if (main != null) {

				// find list and attempt to set adapter
				ExpandableListView list = (ExpandableListView) main.findViewById(android.R.id.list);
				list.setAdapter(new CoursesAdapter(getActivity(), groupedCourses));
				list.setVisibility(View.VISIBLE);

				// no group indicator?
				if (groupedCourses.size() == 1) {

					// hide it
					list.setGroupIndicator(null);

				}
				
				// expand groups
				expandAllGroups();
				
			}
			
		}

	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// grab arguments
		termId = getArguments().getString("termId");
		forceBuyBooks = getArguments().getBoolean("forceBuyBooks", false);
		
		// Do not retain instance for tablets
		if (TabletHelper.isTablet(getActivity())) {

			// DO NOT retain state
			setRetainInstance(false);

			return;
		}
		
		// retain states
		setRetainInstance(true);
		
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

		// inflate the view
		View v = inflater.inflate(R.layout.fragment_courses, null);

		// get the listview, setup the empty view, and hookup a group click listener
		ExpandableListView list = (ExpandableListView) v.findViewById(android.R.id.list);
		list.setEmptyView(v.findViewById(android.R.id.empty));
		// Consuming group clicks stops groups from collapsing. Together with expandAllGroups, this
		// keeps every course visible.
		list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,	final int groupPosition, long id) {

				// consume group clicks
				return true;
			}
		});				

		// return view
		return v;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void onResume()  {
		super.onResume();
		
		// refresh list
		refreshList();
		
		// open the bookstore if requested and the sync state belongs to this term
		if (forceBuyBooks
				&& PushNotificationStateStore.isSyncing
				&& !CommonUtils.isBlank(PushNotificationStateStore.activeGroupName)
				&& PushNotificationStateStore.activeGroupName.equalsIgnoreCase(termId)) {

			// reset indicator that this was opened because of sync
			PushNotificationStateStore.isSyncing = false;
			// Both flags are cleared before the bookstore opens, so a resume that happens while it
			// launches cannot open it a second time for the same sync.
			forceBuyBooks = false;

			// open bookstore
			openBookstore();

			// reset
			PushNotificationStateStore.activeGroupName = null;						
			// This is cleared only after openBookstore, which reads lastSyncToken to choose the
			// term. Moving the reset above that call would drop the synced terms.
			PushNotificationStateStore.lastSyncToken = null;

		}

	}

	/**
	 * Every startActivity call in this fragment, including the course details and bookstore
	 * screens, goes through here. When a side bar activity is set, it handles the intent instead
	 * of the base class.
	 */
	@Override
	public void startActivity(Intent intent) {

		// side bar screen?
		if (PushNotificationStateStore.sideBarActivity != null) {

			// let the side bar activity start it
			PushNotificationStateStore.sideBarActivity.handleNewIntent(intent);

		} else {

			// send to base class
			super.startActivity(intent);

		}

	}	
	
	private class BadgeCountTask extends ProgressTask<Void, Void, Integer> {

		// member fields
		private TextView badgeView = null;
		private String courseId = null;
		private Context context = null;
		private Courses.CourseEntry course = null;

		BadgeCountTask(final TextView badgeView, final Courses.CourseEntry course, final Context context) {

			// set members
			this.badgeView = badgeView;
			this.course = course;
			// The section id is captured once at construction and used as the course id for the
			// count.
			this.courseId = course.getSectionId();
			this.context = context;

		}

		// background task that gets the new widget count
		protected Integer loadBadgeCount(final Void... ignored) {

			// default to 0
			Integer count = 0;

			// count would only show for current term
			String currentTerm = NotificationCounter.findCurrentTermCourse();
			String courseTerm = course.getSectionTerm();					
			// A count is fetched only when the course's section term equals the current term,
			// ignoring case. Otherwise the result is 0 and the badge stays hidden.
			if (!CommonUtils.isBlank(currentTerm)
					&& !CommonUtils.isBlank(courseTerm)
					&& currentTerm.equalsIgnoreCase(courseTerm)) {

				// is current term. Count new items for the course
				count = NotificationCounter.countNewItemsForCourse(courseId, context);

			}

			// return count
			return count;

		}

		protected void updateBadgeVisibility(Integer count) {

			// show or hide?
			if (count > 0) {

				// show
				badgeView.setVisibility(View.VISIBLE);

			} else {

				// hide
				badgeView.setVisibility(View.GONE);

			}

		}

		@Override
		protected Integer doInBackground(Void... params) {
			return loadBadgeCount(params);
		}			

		@Override
		protected void onPostExecute(Integer result) {
			updateBadgeVisibility(result);			
		}

	}

	// adapter for grouped courses
	private class CoursesAdapter extends BaseExpandableListAdapter {

		// member fields
		private Context context = null;
		private Map<String, ArrayList<Courses.CourseEntry>>  groups = null;
		private String[] groupTitles = null;
		private LayoutInflater inflater = null;
		private Map<Integer, ArrayList<CourseFormatter.ListField>> gridSpecs;

		public CoursesAdapter(Context context, Map<String, ArrayList<Courses.CourseEntry>> groups) {

			// set values
			this.context = context;
			this.groups = groups;
			this.groupTitles = groups.keySet().toArray(new String[0]);

			// sort titles in reverse order
			Arrays.sort(this.groupTitles, Collections.reverseOrder());

			// grab inflater
			this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// cache grid specs
			if (gridSpecs == null) {

				// grab from resources
				gridSpecs = CourseFormatter.findListFields(getActivity(), R.raw.courses_list);

			}

		}

		// A convenience method to get the current group title
		public String getGroupTitle(int groupPosition) {
			return groupTitles[groupPosition];
		}

		// A convenience method to get the course at a position
		public Courses.CourseEntry getCourse(final int groupPosition, final int childPosition) {

			// grab course from the child position
			return groups.get(groupTitles[groupPosition]).get(childPosition);

		}

		@Override
		public Object getChild(final int groupPosition, final int childPosition) {

			// grab course from the child position
			return getCourse(groupPosition, childPosition);

		}

		/**
		 * hasStableIds is false, so the constant id of 0 is not relied on for identity.
		 */
		@Override
		public long getChildId(final int groupPosition, final int childPosition) {

			// children have no id
			return 0;

		}

		@Override
		public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View convertView, ViewGroup parent)  {

			if (convertView == null) {

				// inflate view
				convertView = inflater.inflate(R.layout.widget_flex_grid_fragment_courses, null);

			}

			// grab course
			Courses.CourseEntry course = getCourse(groupPosition, childPosition);
			if (course == null) {

				// missing course, don't configure any widgets
				return convertView;

			}

			// cache arrow image
			ImageView arrowImage = (ImageView)convertView.findViewById(R.id.arrow);
			if (Style.hasThemeColor()) {

				// set tint for color change
				arrowImage.setColorFilter(Style.getAppThemeColor(convertView.getContext()));

			}							

			// are tools available?
			if (!CoursesScreen.hasVisibleTools()) {

				// arrow not needed
				arrowImage.setVisibility(View.INVISIBLE);
				convertView.setOnClickListener(null);

			} else {

				// arrow is needed
				arrowImage.setVisibility(View.VISIBLE);
				convertView.setOnClickListener(CoursesFragment.this);

			}

			// find the widget that will show the number of new items
			TextView badgeView = (TextView) convertView.findViewById(R.id.list_read_image_id);
			if (badgeView != null) {

				// grab the drawable and set the color
				Drawable badge = getResources().getDrawable(R.drawable.count_shape);				
				badge.setColorFilter(Style.getModuleBadgeBackgroundColor(getActivity()), PorterDuff.Mode.SRC_IN);
				badgeView.setBackgroundDrawable(badge);

				// set shadow size and color
				Integer shadowColor = Style.getTextModuleIconShadowColor(getActivity());
				badgeView.setShadowLayer(.1f, 0, 0, shadowColor);
				// The badge starts hidden, and BadgeCountTask shows it only for a positive count.
				badgeView.setVisibility(View.GONE);

			}	

			String defaultTitle = CourseTitles.getCourseTitle(course);

			// Grab text view out of layout and set text from course
			TextView courseListItemText1 = (TextView) convertView.findViewById(R.id.courses_list_item_text1_id);		
			GridLayout courseClassListGrid = (GridLayout)convertView.findViewById(R.id.courses_list_grid_id);

			// grid present?
			if (courseClassListGrid != null) {

				// clear old items
				courseClassListGrid.removeAllViews();

				// can't load grid specs? Dont bother adding grid
				if (gridSpecs == null) {

					// set title
					courseListItemText1.setText(defaultTitle);

				} else if (!gridSpecs.isEmpty()) {

					// size grid
					courseClassListGrid.setRowCount(gridSpecs.size());
					courseClassListGrid.setColumnCount(2);					

					// loop through each row
					for (Map.Entry<Integer, ArrayList<CourseFormatter.ListField>> gridRow : gridSpecs.entrySet()) {

						// do we have at least two columns?
						ArrayList<CourseFormatter.ListField> gridColumns = gridRow.getValue();
						// Only the first two columns of a row are used. Rows with no columns add
						// nothing.
						if (gridColumns.size() > 1) {

							// parse data based on field specs
							String gridValue1 = CourseFormatter.formatCourseAttribute(getActivity(), course, gridColumns.get(0), true);
							String gridValue2 = CourseFormatter.formatCourseAttribute(getActivity(), course, gridColumns.get(1), true);

							// is main field position (define by card layout)?
							if (gridColumns.get(0).position == 1) {

								// set title value
								courseListItemText1.setText(gridValue1);

							} else {

								// add pair that doesn't share title
								CourseFormatter.addEnrollmentGridPair(getActivity(), 
										courseClassListGrid, R.layout.widget_flex_list_grid_item, 
										course, gridValue1, gridValue2, 
										gridColumns.get(0), gridColumns.get(1));								

							}

						} else if (gridColumns.size() == 1) {

							// parse data based on field specs
							String gridValue1 = CourseFormatter.formatCourseAttribute(getActivity(), course, gridColumns.get(0), true);

							// is main field position (define by card layout)?
							if (gridColumns.get(0).position == 1) {

								// set title value
								courseListItemText1.setText(gridValue1);

							} else {

								// add cell that doesn't share title
								CourseFormatter.addEnrollmentGridCell(getActivity(), 
										courseClassListGrid, R.layout.widget_flex_list_grid_item, 
										course, gridValue1, 
										gridColumns.get(0));

							}							

						}

					}

				}

			}

			// set tag so we can pull course entry from it
			convertView.setTag(course);

			// find "waiting" image and hide it by default
			ImageView img = (ImageView) convertView.findViewById(R.id.waiting_image_id);
			img.setVisibility(View.GONE);

			// show waiting listing?
			String status = course.getString("EnrollStatus");
			if (!CommonUtils.isBlank(status)) {

				// is status w for waiting?
				if (status.equalsIgnoreCase("W"))  {

					// show image
					img.setVisibility(View.VISIBLE);

				}
			}

			// load badge count in task
			BadgeCountTask badgeCountTask = new BadgeCountTask(badgeView, course, getActivity());
			// Runs on the thread pool, so badge lookups for different rows may run in parallel.
			badgeCountTask.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void)null);

			// return view
			return convertView;

		}

		@Override
		public int getChildrenCount(final int groupPosition) {

			// return size of group
			return groups.get(groupTitles[groupPosition]).size();

		}

		@Override
		public Object getGroup(final int groupPosition) {

			// return title
			return getGroupTitle(groupPosition);

		}

		@Override
		public int getGroupCount() {

			// return total
			return groupTitles.length;

		}

		@Override
		public long getGroupId(final int groupPosition) {

			// groups have no id
			return 0;

		}

		@Override
		public View getGroupView(final int groupPosition, final boolean isExpanded, View convertView, final ViewGroup parent)  {

			// set view
			View view = null;

			// single group? hide it
			if (groupTitles != null && groupTitles.length < 2) {

				// hide group
				view = inflater.inflate(R.layout.widget_vline, null);

			} else {

				// create view
				view = inflater.inflate(R.layout.widget_list_item_text_only, null);

			}						

			// if textview, set text
			if (view instanceof TextView) {

				// set title
				((TextView)view).setTextColor(Color.parseColor("#939393"));
				((TextView)view).setText(getGroupTitle(groupPosition));

			}

			// return view
			return view;

		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(final int groupPosition, final int childPosition) {
			return false;
		}

	}	


}
