package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.JsonRecord;
import com.c.a.courses.Planner;
import com.c.a.courses.Terms;
import com.c.a.util.CommonUtils;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.tasks.EnrollmentsTask;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Lists the planner courses saved for one term and lets the user switch terms from a spinner. The
 * course list lives in PushNotificationStateStore.plannerItems, so a fetch clears it and
 * refills it, and tapping a course starts a class search for it.
 */
public class EnrollmentPlannerScreen extends AbstractListScreen
		implements DialogInterface.OnDismissListener, View.OnClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * This task fetches the courses that the user has submitted to the course planner belonging to
	 * a specific term. Fetched courses are displayed in this screen, so hence, the task adds such
	 * courses to the store.
	 */
	private static class PlannerCoursesTask extends EnrollmentsTask.PlannerTask {

		/**
		 * Static, so it is shared by every task instance; it keeps a second error dialog from
		 * stacking on one that is still showing.
		 */
		private static Dialog errorDialog;

		private EnrollmentPlannerScreen screen;
		private boolean refresh = false;

		/**
		 * Initializes this new instance with the specified screen and retrieval settings.
		 */
		public PlannerCoursesTask(EnrollmentPlannerScreen screen, String baseUrl, String inst, String ac, String terms, boolean refresh) {
			super(screen, baseUrl, inst, ac, terms, refresh);
			this.screen = screen;
			this.refresh = refresh;
		}

		/**
		 * Adds courses specified in the array parameter to the shared course store, or shows the
		 * empty message when there are none.
		 */
		protected void addCourses(Planner.PlannerItem[] data) {

			// A late result for a closing activity, or from a task replaced by a newer term
			// selection, is dropped so it cannot touch views or mix terms.
			if (screen.isFinishing() || screen.activeCoursesTask != this)
				return;

			// Hide the progress display.
			screen.showProgress(false);

			// A null result and an empty array are both shown as the empty planner message.
			if (data == null || data.length <= 0) {

				// Display no courses message.
				if (screen.emptyDetailsText != null)
					screen.emptyDetailsText.setText(screen.getString(R.string.enrollment_no_planner_msg));

				screen.emptyPlannerLayout.setVisibility(View.VISIBLE);
				return;
			}

			for (int index = 0; index < data.length; index++) {

				Planner.PlannerItem course = data[index];
				// The shared store is the adapter's data source; the adapter copies it into its
				// own array only when notifyDataSetChanged runs.
				PushNotificationStateStore.plannerItems.add(course);
			}

			screen.courseAdapter.notifyDataSetChanged();
		}


		/**
		 * Task post-execution handler. Passes the fetched planner items on to addCourses.
		 */
		@Override
		protected void onPostExecute(Object result) {

			// The cast assumes the base task returns an array of PlannerItem or null; any other
			// type throws ClassCastException here.
			Planner.PlannerItem[] courses = (Planner.PlannerItem[]) result;
			addCourses(courses);
		}

		/**
		 * Pre-processing. Clears the existing courses from the store and shows the
		 * progress display mask, so that courses of another term are not displayed.
		 */
		@Override
		protected void onPreExecute() {

			// The store is cleared before the fetch starts, so courses of the previous term never
			// sit in the list beside the new term's results.
			PushNotificationStateStore.plannerItems.clear();
			screen.emptyView.setVisibility(View.GONE);
			screen.emptyPlannerLayout.setVisibility(View.GONE);
			screen.showProgress(true);
		}

		/**
		 * Handles error messages. Displays an alert dialog box to the user.
		 */
		@Override
		protected void onProgressUpdate(Object... msgArray) {

			// A null argument array is the error signal; progress calls that carry values are
			// ignored here.
			if (msgArray == null && !screen.isFinishing()) {

				if (errorDialog == null || errorDialog.isShowing() == false) {

					// Display the course retrieval error.
					errorDialog = DialogFactory.createTwoButtonDialog(screen, screen.getString(R.string.unable_course_msg),
							screen.getString(R.string.close), null, null);
					// The screen is the dismiss listener, so closing the error dialog finishes the
					// screen.
					errorDialog.setOnDismissListener(screen);
					errorDialog.show();
				}
			}
		}
	}

	/**
	 * This adapter renders the course list.
	 */
	private class CourseListAdapter extends BaseAdapter {

		private Planner.PlannerItem[] courses;

		@Override
		public int getCount() {

			// An adapter that has not yet been notified reports zero rows.
			return (courses == null ? 0 : courses.length);
		}

		@Override
		public Object getItem(int pos) {

			return (courses == null ? null : courses[pos]);
		}

		@Override
		public long getItemId(int pos) {

			return (pos);
		}

		/**
		 * Retrieves a new or recycled view from the view pool, then customizes it with the display
		 * data from the courses array.
		 */
		@Override
		public View getView(int pos, View recycledView, ViewGroup parent) {

			if (recycledView == null) {

				recycledView = getLayoutInflater().inflate(R.layout.widget_list_item_courses, null);
				recycledView.setOnClickListener(EnrollmentPlannerScreen.this);
			}

			// This guards against rendering with an empty snapshot.
			if (courses.length < 1)
				return (recycledView);

			// Extract the list item from the recycled view.
			View listItem = recycledView.findViewById(R.id.courses_list_item_id);
			listItem.setOnClickListener(EnrollmentPlannerScreen.this);

			// Get the course title for this list item.
			String row1 = courses[pos].getSubject() + " - " + courses[pos].getCourseTitle();
			String row2a = courses[pos].getCatalogNo();

			// With no catalog number, the subject description is shown in its place. For example,
			// catalog number "101" is shown as the catalogNo label, then " : 101".
			if (CommonUtils.isBlank(row2a))
				row2a = courses[pos].getString("subjectDescr");
			else
				row2a = getString(R.string.catalogNo) + " : " + row2a;

			String row2c = courses[pos].getString("termShortDesc");

			// Set the title for this course.
			TextView title = (TextView) listItem.findViewById(R.id.courses_list_item_text1_id);
			title.setText(row1);

			listItem.findViewById(R.id.courses_list_item_text2_id).setVisibility(View.GONE);
			listItem.findViewById(R.id.courses_list_item_text2a_id).setVisibility(View.VISIBLE);
			listItem.findViewById(R.id.courses_list_item_text2b_id).setVisibility(View.VISIBLE);
			listItem.findViewById(R.id.courses_list_item_text3a_id).setVisibility(View.GONE);
			listItem.findViewById(R.id.courses_list_item_text3b_id).setVisibility(View.GONE);

			// Set the catalog number (or subject) and the term for this course.
			if (!CommonUtils.isBlank(row2a))
				((TextView) listItem.findViewById(R.id.courses_list_item_text2a_id)).setText(row2a);
			else
				((TextView) listItem.findViewById(R.id.courses_list_item_text2a_id)).setVisibility(View.INVISIBLE);

			((TextView) listItem.findViewById(R.id.courses_list_item_text2b_id)).setText(row2c);


			// When both the catalog or subject text and the term text are blank, both rows are
			// collapsed so no blank line is left.
			if (CommonUtils.isBlank(row2a) && (CommonUtils.isBlank(row2c))) {
				((TextView) listItem.findViewById(R.id.courses_list_item_text2a_id)).setVisibility(View.GONE);
				((TextView) listItem.findViewById(R.id.courses_list_item_text2b_id)).setVisibility(View.GONE);
			}

			// Store the course into the tag for use by the on-click handler.
			listItem.setTag(courses[pos]);

			return (recycledView);
		}

		/**
		 * Propagates the store's refreshed data to the array used to build the screen's display.
		 */
		@Override
		public void notifyDataSetChanged() {

			// The adapter takes a new snapshot of the store on every notify, so getView always
			// reads an array of a fixed size.
			courses = PushNotificationStateStore.plannerItems.toArray(new Planner.PlannerItem[0]);
			super.notifyDataSetChanged();
		}
	}

	private BaseAdapter courseAdapter = null;
	private PlannerCoursesTask activeCoursesTask = null;
	private TextView emptyView = null;
	private boolean refreshRequested = false;
	String acadCareer = null;
	String termNo = null;
	private String currentTerm;

	private String serviceUrl;
	private LinearLayout emptyPlannerLayout;
	private TextView emptyDetailsText;

	private ArrayAdapter<String> termAdapter = null;
	private static Spinner plannerSpinner;
	private boolean spinnerInitialized = false;
	private ArrayList<String> termNames = new ArrayList<String>();

	private Planner.PlannerItem selectedCourse;
	/**
	 * Builds the class search parameters from the tapped course and opens ClassesScreen. The
	 * course's own termNo is used first and the screen's term second.
	 */
	private void startCourseSearch() {

		Hashtable<String, String> classSearchCriteria = new Hashtable<String, String>();
		classSearchCriteria.put("institution", EnrollmentScreen.getInstitutionId());


		if (!CommonUtils.isBlank(acadCareer))
			classSearchCriteria.put("acadCareer", acadCareer);

		String crsNo = selectedCourse.getString("termNo");

		if (!CommonUtils.isBlank(crsNo)) {
			classSearchCriteria.put("termNo", crsNo);

		} else if (!CommonUtils.isBlank(termNo)) {
			classSearchCriteria.put("termNo", termNo);
		}

		String crsId = selectedCourse.getCourseId();

		if (!CommonUtils.isBlank(crsId))
			classSearchCriteria.put("courseId", crsId);

		crsNo = selectedCourse.getCatalogNo();

		if (!CommonUtils.isBlank(crsNo))
			classSearchCriteria.put("catalogNo", crsNo);

		String subject = selectedCourse.getSubject();

		if (!CommonUtils.isBlank(subject))
			classSearchCriteria.put("subject", subject);

		classSearchCriteria.put("classType", "Y");

		// The search request is passed to ClassesScreen through the shared store, not through the
		// intent.
		PushNotificationStateStore.classSearchRequest = new JsonRecord(new Hashtable());

		try {
			PushNotificationStateStore.classSearchRequest.setTable("searchparameters", classSearchCriteria);

		} catch (Throwable e) {
			ThrowableExtension.printStackTrace(e);
		}

		Log.e(" Planner Search Criteria == ", PushNotificationStateStore.classSearchRequest.toString());


		Intent intent = new Intent(this, ClassesScreen.class);
		intent.putExtra("com.dub.app.class.enroll", "A");
		intent.putExtra("track", "Search Courses");



		startActivity(intent);

		Analytics.getInstance().track("Search Courses");
	}

	@Override
	public void finish() {
		// When hosted in the sidebar activity, closing this screen closes the host as well.
		if (PushNotificationStateStore.sideBarActivity != null) {
			PushNotificationStateStore.sideBarActivity.finish();
		} else {
			super.finish();
		}
	}

	@Override
	public void onBackPressed() {
		if (PushNotificationStateStore.sideBarActivity != null) {
			PushNotificationStateStore.sideBarActivity.finish();
		} else {
			super.finish();
		}
	}

	/**
	 * Handles navigation back action and course item click event.
	 */
	@Override
	public void onClick(View v) {

		switch (v.getId()) {

			case R.id.courses_list_item_id:
				// The row tag is set in getView, so it holds the course for that row.
				selectedCourse = (Planner.PlannerItem) v.getTag();

				if (selectedCourse != null)
					startCourseSearch();

				break;
			case R.id.header_button_left_id:
			case R.id.action_header_navigation_id:
				// Return to the previous screen.
				finish();
				break;

		}
	}

	/**
	 * Initializes this new instance with the specified context. Populates this screen with current
	 * term data loaded from the shared store.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Eliminate the title display.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Initialize and display this screen.
		setContentView(R.layout.screen_enrollments_planner);

		String title = getIntent().getStringExtra("com.dub.app.banner_button_label");
		refreshRequested = getIntent().getBooleanExtra("com.dub.app.refresh", false);
		termNo = getIntent().getStringExtra("com.dub.app.class.termNo");
		acadCareer = getIntent().getStringExtra("com.dub.app.class.acadCareer");

		getIntent().getFlags();

		// With no term in the intent, the current term from the shared store is used.
		currentTerm = termNo;
		if (CommonUtils.isBlank(termNo)) {

			currentTerm = PushNotificationStateStore.selectedTerm.getTermNo();
			termNo = PushNotificationStateStore.selectedTerm.getTermNo();
		}

		// Initialize and populate the action header bar.
		if (title == null)
			title = getString(R.string.back);

		setupActionHeader(getString(R.string.enrollment_planner_title), title, this);

		emptyView = (TextView) findViewById(R.id.planner_empty);
		emptyView.setText(getString(R.string.msg_no_planner));
		emptyView.setVisibility(View.GONE);
		// The first onItemSelected call comes from the spinner's initial layout, not from the
		// user; this flag skips it so the courses are not fetched twice.
		spinnerInitialized = false;
		// Setup the drop down spinner.
		plannerSpinner = (Spinner) findViewById(R.id.planner_spinner_id);

		if (plannerSpinner != null) {

			// This is the data source that will be used to fill our spinner.
			Terms.Term term = null;
			String name = null;

			for (int index = 0; index < PushNotificationStateStore.terms.size(); index++) {

				term = PushNotificationStateStore.terms.get(index);
				name = term.getTermDescr();

				termNames.add(name);
			}

			// Create an adapter that will populate the spinner.

			termAdapter = new ArrayAdapter<String>(this.getBaseContext(), R.layout.holo_simple_spinner_item, termNames);
			termAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			plannerSpinner.setAdapter(termAdapter);
			plannerSpinner.setPrompt(getString(R.string.select_enrollment_term));
			plannerSpinner.setOnItemSelectedListener(this);

		}


		// Create the course list adapter and associate it with this screen
		this.courseAdapter = new CourseListAdapter();
		setListAdapter(courseAdapter);

		serviceUrl = ModuleConfig.courseSettings.getResource().getString("url");

		emptyPlannerLayout = (LinearLayout) findViewById(R.id.enrollment_planner_empty_id);
		emptyPlannerLayout.setVisibility(View.GONE);

		emptyDetailsText = (TextView) findViewById(R.id.empty_section_details_id);

		// Create and execute the retrieval of courses specified by the current enrollment term.
		PlannerCoursesTask currentCoursesTask = new PlannerCoursesTask(this, serviceUrl,
				EnrollmentScreen.getInstitutionId(), acadCareer,
				termNo, refreshRequested);

		// The first fetch starts here; later fetches start only when the user changes the term.
		activeCoursesTask = currentCoursesTask;
		currentCoursesTask.execute();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {

		finish();
	}

	/**
	 * Starts a course retrieval for the enrollment term the user has selected from the
	 * spin control.
	 */
	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

		// Skips the automatic selection made during setup; only later selections refetch.
		if (spinnerInitialized) {

			String name = parent.getItemAtPosition(pos).toString();

			if (CommonUtils.isBlank(name))
				return;

			// Lookup the course registration identifier for the specified term name.
			currentTerm = EnrollmentScreen.termIdByName.get(name);

			// Make the matching term the current one.
			for (int index = 0; index < PushNotificationStateStore.terms.size(); index++) {

				Terms.Term term = PushNotificationStateStore.terms.get(index);

				// Throws NullPointerException if a term in the list has no termNo.
				if (term.getTermNo().equalsIgnoreCase(currentTerm)) {

					PushNotificationStateStore.selectedTerm = term;
					termNo = PushNotificationStateStore.selectedTerm.getTermNo();
					break;
				}
			}

			PushNotificationStateStore.plannerItems.clear();

			if (courseAdapter != null)
				courseAdapter.notifyDataSetChanged();

			// Prepare and execute the course retrieval request.
			PlannerCoursesTask currentCoursesTask = new PlannerCoursesTask(this, serviceUrl,
					EnrollmentScreen.getInstitutionId(),
					acadCareer, termNo, refreshRequested);

			activeCoursesTask = currentCoursesTask;
			currentCoursesTask.execute();

		}
		// Set after the check, so only the first call is skipped.
		spinnerInitialized = true;
	}


	/**
	 * Consumes long presses of the MENU key.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_MENU) {

			if (event.isLongPress())
				return (true);
		}

		return (super.onKeyDown(keyCode, event));
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}


	/**
	 * Refreshes the selection of the spin control and the empty message when the activity
	 * enters the resumed state.
	 */
	@Override
	protected void onResume() {

		super.onResume();

		if (termAdapter != null) {

			// Initial selection the spinner using the current term string.
			int select = 0;
			Terms.Term term = null;

			for (int index = 0; index < PushNotificationStateStore.terms.size(); index++) {

				term = PushNotificationStateStore.terms.get(index);

				// Only the first matching term is used.
				if (select == 0 && term.getTermNo().equals(currentTerm))
					select = termAdapter.getPosition(term.getTermDescr());
			}

			// Skip positions outside the term list.
			if (select < termNames.size())
				plannerSpinner.setSelection(select);
		}

		// The empty message appears only when nothing is loading and the store holds no courses.
		if (!isActive() && PushNotificationStateStore.plannerItems.isEmpty()) {

			// Indicate that the planner has no courses for this term.
			emptyDetailsText.setText(getString(R.string.enrollment_no_planner_msg));

			emptyPlannerLayout.setVisibility(View.VISIBLE);

		} else {
			emptyPlannerLayout.setVisibility(View.GONE);
		}
	}


	/**
	 * Refreshes the course list from the store.
	 */
	@Override
	protected void onStart() {

		super.onStart();
		// Brings the snapshot up to date with the store, which another screen may have changed.
		if (this.courseAdapter != null)
			this.courseAdapter.notifyDataSetChanged();
	}

	@Override
	public void startActivity(Intent intent) {
		// Inside the sidebar host, new screens are launched through the host rather than on top of
		// this activity.
		if (PushNotificationStateStore.sideBarActivity != null) {
			PushNotificationStateStore.sideBarActivity.handleNewIntent(intent);
		} else {
			super.startActivity(intent);
		}
	}
}
