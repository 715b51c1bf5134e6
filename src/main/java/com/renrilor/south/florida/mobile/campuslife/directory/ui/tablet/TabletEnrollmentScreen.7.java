package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import static com.client.api.util.StringUtil.isBlank;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.widget.GridLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.Campus;
import com.c.a.courses.ClassEntry;
import com.c.a.courses.Enrollment;
import com.renrilor.south.florida.mobile.campuslife.SessionState;
import com.renrilor.south.florida.mobile.campuslife.common.CourseFormatter;
import com.renrilor.south.florida.mobile.campuslife.common.CourseFormatter.ListField;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.AbstractScreen;
import com.renrilor.south.florida.mobile.campuslife.tasks.EnrollmentTasks;
import com.renrilor.south.florida.mobile.campuslife.tasks.EnrollmentTasks.CampusListTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.EnrollmentTasks.ClassDetailsTask;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TabletEnrollmentScreen extends AbstractScreen implements
		DialogInterface.OnDismissListener, View.OnClickListener, View.OnLongClickListener,
		AdapterView.OnItemClickListener {
	
	private static boolean shoppingCartEnabled;
	private static boolean modulePrivate;
	private static boolean reloading;
	public static Dialog activeDialog;
	protected static Object lock = new Object();
	private String mEnrollmentKey;

	private TextView titleView;
	private ClassEntry selectedClass;
	private ClassEntry enrollClass;
	private static Dialog dialog;
	private String mode;

	private LinearLayout classesContainer;
	private LinearLayout emptyContainer;
	private List<ClassEntry> enrollments;
	private BaseAdapter enrollmentAdapter;

	private boolean mHasChanges;
	private boolean mReturnFromSearch;
	private int dataVersion;

	/**
	 * Adapter for the tablet class list, one row per ClassEntry, each row marked with a radio
	 * button. Rows are built from the "enrollment_classes_list" field layout, or from the class
	 * title alone when no layout is found.
	 */
	private class ClassListAdapter extends BaseAdapter {

		private ClassEntry[] classes = new ClassEntry[0];
		private Map<Integer, ArrayList<ListField>> fieldGroups;
		private Context context;

		public ClassListAdapter(Context context) {
			// fieldGroups starts out null, so this check always passes and the layout is looked up
			// once for each adapter. The lookup uses the outer screen, not the context passed in.
			if (fieldGroups == null) {
				fieldGroups = CourseFormatter.findListFieldsByName(
						TabletEnrollmentScreen.this,
						"enrollment_classes_list");
			}
			this.context = context;
		}

		public void clear() {
			classes = new ClassEntry[0];
			this.notifyDataSetChanged();
		}

		/**
		 * Builds a new array instead of growing the old one in place. For example, 3 existing
		 * classes plus 2 appended gives a 5-slot array with the new entries at indexes 3 and 4. A
		 * null argument throws before classes is replaced.
		 */
		public void appendClasses(ClassEntry[] appender) {
			int count = classes.length;
			int appenderCount = appender.length;
			ClassEntry[] result = new ClassEntry[count + appenderCount];
			System.arraycopy(classes, 0, result, 0, count);
			System.arraycopy(appender, 0, result, count, appenderCount);
			this.classes = result;
			this.notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return classes.length;
		}

		@Override
		public Object getItem(int position) {
			return classes[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			// The outer RelativeLayout is the recycled view, but its contents are cleared and a
			// fresh row is inflated on every call. Because of this, no state from an earlier
			// position can leak into this row.
			RelativeLayout newsContainer = null;
			if (convertView == null) {
				newsContainer = new RelativeLayout(context);
			} else {
				newsContainer = (RelativeLayout) convertView;
			}

			// Every row container gets the same id, so the id cannot be used to tell one row from
			// another.
			newsContainer.setId(R.id.news_container_id);
			newsContainer.removeAllViews();
			newsContainer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

			// context must be an Activity, or this cast throws.
			convertView = ((Activity) context).getLayoutInflater().inflate(
					R.layout.widget_flex_grid_item_classes, null);
			convertView.setBackgroundColor(Color.WHITE);

			LinearLayout classesItem = (LinearLayout) convertView
					.findViewById(R.id.classes_list_item_id);
			classesItem.setOnClickListener(TabletEnrollmentScreen.this);

			TextView classTitle = (TextView) classesItem
					.findViewById(R.id.courses_list_item_text1_id);

			GridLayout gridView = (GridLayout) classesItem
					.findViewById(R.id.courses_list_grid_id);
			if (gridView != null) {

				gridView.removeAllViews();
				// Without a field layout, only the title is set and the grid is left empty.
				if (fieldGroups == null) {
					classTitle.setText(classes[position].getClassTitle());
				} else {
					if (!fieldGroups.isEmpty()) {

						// There is one grid row per field group and two columns, so each group
						// fills a label/value pair or a single cell.
						int rows = fieldGroups.size();
						gridView.setRowCount(rows);
						gridView.setColumnCount(2);

						Iterator<Map.Entry<Integer, ArrayList<ListField>>> it = fieldGroups
								.entrySet().iterator();
						while (it.hasNext()) {
							Map.Entry<Integer, ArrayList<ListField>> pairs = it
									.next();
							ArrayList<ListField> fields = (ArrayList<ListField>) pairs
									.getValue();
							ClassEntry entry = classes[position];
							Enrollment enrollment = new Enrollment(entry.getData());
							if (fields.size() > 1) {
								String value1 = CourseFormatter
										.formatCourseAttribute(TabletEnrollmentScreen.this,
												enrollment, fields.get(0),
												true);
								String value2 = CourseFormatter
										.formatCourseAttribute(TabletEnrollmentScreen.this,
												enrollment, fields.get(1),
												true);

								// A first field with position 1 goes to the title instead of the
								// grid. Any second field in that group is formatted but not shown.
								if (fields.get(0).position == 1) {
									classTitle.setText(value1);
								} else {
									// The scale factor of 0.5 applies only to paired cells in this
									// tablet row layout.
									CourseFormatter.addEnrollmentGridPairScaled(
											TabletEnrollmentScreen.this,
											gridView,
											R.layout.widget_flex_grid_class_item,
											enrollment, value1, value2,
											fields.get(0), fields.get(1), 0.5);
								}

							} else if (fields.size() == 1) {

								String value = CourseFormatter
										.formatCourseAttribute(TabletEnrollmentScreen.this,
												enrollment, fields.get(0),
												true);
								if (fields.get(0).position == 1) {
									classTitle.setText(value);
								} else {
									CourseFormatter.addEnrollmentGridCell(
											TabletEnrollmentScreen.this,
											gridView,
											R.layout.widget_flex_grid_class_item,
											enrollment, value, fields.get(0));
								}
							}
						}
					}
				}

			}

			RadioButton radioIsSelected = (RadioButton) convertView
					.findViewById(R.id.radio_selected_id);
			radioIsSelected.setOnClickListener(TabletEnrollmentScreen.this);
			radioIsSelected.setChecked(false);

			// The radio button is reset first, then checked only when the class number matches the
			// selected class, compared without regard to case. A selected class with a null class
			// number throws here.
			if (selectedClass != null
					&& selectedClass.getClassNo().equalsIgnoreCase(
							classes[position].getClassNo())) {
				radioIsSelected.setChecked(true);
			}
			ImageView waitIcon = (ImageView) convertView
					.findViewById(R.id.waiting_image_id);
			waitIcon.setVisibility(View.GONE);
			if (EnrollmentTasks.isWaitListOpen(classes[position])) {
				waitIcon.setVisibility(View.VISIBLE);
			}

			newsContainer.addView(convertView);
			// The item and the radio button both carry the ClassEntry as their tag, so the shared
			// click handler can tell which class was clicked.
			classesItem.setTag(classes[position]);
			radioIsSelected.setTag(classes[position]);
			return newsContainer;
		}
	}

	/**
	 * Loads full class details, then shows them in the detail pane. The first constructor takes
	 * its keys from the given Enrollment. The second takes them from SessionState.downloadTask.
	 */
	private class EnrollmentLoadTask2 extends ClassDetailsTask {

		private TabletEnrollmentScreen screen;
		private boolean refresh;
		private boolean swapOnLoad;

		public EnrollmentLoadTask2(TabletEnrollmentScreen screen,
				Enrollment enrollment, boolean useDefaultKey,
				boolean swapOnLoad) {
			// The acadCareer from SessionState.secondaryCallback wins whenever it is not null.
			// Only when it is null is the enrollment's own "acadCareer" value used.
			super(
					screen,
					mEnrollmentKey,
					enrollment.getInstitution(),
					enrollment.getTermNo(),
					enrollment.getClassNo(),
					(SessionState.secondaryCallback.getAcadCareer() == null) ? enrollment
							.getString((Object) "acadCareer") : SessionState.secondaryCallback
							.getAcadCareer(),
					useDefaultKey);
			this.screen = screen;
			// refresh mirrors useDefaultKey and is not read anywhere in this class.
			this.refresh = useDefaultKey;
			this.swapOnLoad = swapOnLoad;
		}

		public EnrollmentLoadTask2(TabletEnrollmentScreen screen,
				boolean useDefaultKey) {
			super(
					screen,
					mEnrollmentKey,
					SessionState.downloadTask.getInstitution(),
					SessionState.downloadTask.getTermNo(),
					SessionState.downloadTask.getClassNo(),
					(SessionState.secondaryCallback.getAcadCareer() == null) ? SessionState.downloadTask
							.getString((Object) "acadCareer") : SessionState.secondaryCallback
							.getAcadCareer(),
					useDefaultKey);
			this.screen = screen;
			this.refresh = useDefaultKey;
			// Loads started from the session task never run the waitlist swap.
			this.swapOnLoad = false;
		}

		@Override
		protected void onPreExecute() {

			// The class pane is shown and the empty view hidden before loading, so the loading
			// indicator has a visible area.
			screen.emptyContainer.setVisibility(View.GONE);
			screen.classesContainer.setVisibility(View.VISIBLE);
			screen.showDetailLoading(true);
		}

		protected void handleResult(final ClassEntry showClass) {

			// If the activity is finishing, the result is dropped, so no views or toasts are
			// touched after the screen is gone.
			if (screen.isFinishing()) {
				return;
			}

			screen.showDetailLoading(false);
			// Check for authentication is needed here
			if (modulePrivate
					&& isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"))) {
				startAuthentication();
				return;
			}
			// A null result is reported as a network error and the class pane is hidden.
			if (showClass == null) {
				screen.classesContainer.setVisibility(View.GONE);
				Toast.makeText(
						TabletEnrollmentScreen.this,
						TabletEnrollmentScreen.this.getResources().getString(R.string.msg_network),
						Toast.LENGTH_SHORT).show();
			} else {
				// enrollClass is set before showDetails runs and before the swap or refresh, so
				// those steps see the newly loaded class.
				enrollClass = showClass;
				screen.showDetails(showClass);
				screen.classesContainer.setVisibility(View.VISIBLE);

				// A swap load takes priority. The planner is refreshed only in mode "E" when no
				// swap was requested. A null mode throws here.
				if (swapOnLoad) {
					screen.swapWithWaitlistCheck();
				} else
				// refresh the list
				if (screen.mode.equalsIgnoreCase("E")) {
					screen.refreshPlanner();
				}
			}
			// The multi-select map is cleared after every completed load, including failed loads,
			// but not on the early returns above.
			selectedClasses.clear();
		}

		@Override
		protected void onPostExecute(Object result) {
			this.handleResult((ClassEntry) result);
		}
		}
	
		/**
		 * Map of checked classes keyed by class number. It is static, so it is shared by all
		 * screen instances and must be assigned before CheckableCourseAdapter draws rows.
		 */
		public static Map<String, ClassEntry> selectedClasses;
		/**
		 * Campus list task that is used here only to trigger authentication for a private module.
		 * The campus data it returns is ignored.
		 */
		public class PasswordCheckTask extends CampusListTask {
			public PasswordCheckTask(Context applicationContext,
					String subscriptionKey, String term) {
				super(applicationContext, subscriptionKey, term);
			}

			protected void indexByCampusCode(Campus[] value) {
				if (modulePrivate
						&& isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"))) {
					startAuthentication();
				}
			}

			@Override
			protected void onPostExecute(Object data) {
				this.indexByCampusCode((Campus[]) data);
			}
		}

		/**
		 * Adapter over the enrollments list. Its data is copied into an array each time
		 * notifyDataSetChanged runs, so later changes to the list are not shown until it is called
		 * again.
		 */
		private class ClassListAdapter2 extends BaseAdapter {

			private ClassEntry[] classes;
			private Map<Integer, ArrayList<ListField>> fieldGroups;

			@Override
			public int getCount() {
				return (classes == null) ? 0 : classes.length;
			}

			@Override
			public Object getItem(int position) {
				return (classes == null) ? null : classes[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {

				if (convertView == null) {
					LayoutInflater inflater = getLayoutInflater();
					convertView = inflater.inflate(
							R.layout.widget_flex_grid_item_courses, null);
					convertView.setOnClickListener(TabletEnrollmentScreen.this);
				}

				// classes stays null until notifyDataSetChanged has run. A call to getView before
				// that throws here, even though getCount reports 0.
				if (classes.length < 1) {
					return convertView;
				}

				View classesItem = convertView
						.findViewById(R.id.courses_list_item_id);
				classesItem.setOnClickListener(TabletEnrollmentScreen.this);

				TextView title = (TextView) classesItem
						.findViewById(R.id.courses_list_item_text1_id);

				GridLayout gridView = (GridLayout) classesItem
						.findViewById(R.id.courses_list_grid_id);
				if (gridView != null) {

					gridView.removeAllViews();
					if (fieldGroups == null) {
						title.setText(classes[position].getClassTitle());
					} else {
						if (!fieldGroups.isEmpty()) {

							int rows = fieldGroups.size();
							gridView.setRowCount(rows);
							gridView.setColumnCount(2);

							for (Map.Entry<Integer, ArrayList<ListField>> entry : fieldGroups
									.entrySet()) {
								ArrayList<ListField> fields = entry.getValue();
								ClassEntry cls = classes[position];
								Enrollment enrollment = new Enrollment(cls.getData());

								if (fields.size() > 1) {
									String value1 = CourseFormatter
											.formatCourseAttribute(
													TabletEnrollmentScreen.this,
													enrollment, fields.get(0),
													true);
									String value2 = CourseFormatter
											.formatCourseAttribute(
													TabletEnrollmentScreen.this,
													enrollment, fields.get(1),
													true);

									if (fields.get(0).position == 1) {
										title.setText(value1);
									} else {
										CourseFormatter
												.addEnrollmentGridPair(
														TabletEnrollmentScreen.this,
														gridView,
														R.layout.widget_flex_list_grid_item,
														enrollment, value1,
														value2, fields.get(0),
														fields.get(1));
									}
								} else if (fields.size() == 1) {
									String value = CourseFormatter
											.formatCourseAttribute(
													TabletEnrollmentScreen.this,
													enrollment, fields.get(0),
													true);
									if (fields.get(0).position == 1) {
										title.setText(value);
									} else {
										CourseFormatter
												.addEnrollmentGridCell(
														TabletEnrollmentScreen.this,
														gridView,
														R.layout.widget_flex_list_grid_item,
														enrollment, value,
														fields.get(0));
									}
								}
							}

						}
					}

				}

				CheckBox itemCheckbox = (CheckBox) convertView
						.findViewById(R.id.selected_checkbox_id);
				itemCheckbox.setChecked(false);

				itemCheckbox.setVisibility(View.INVISIBLE);
				itemCheckbox.setOnClickListener(null);

				// Checkboxes only take part in clicks after returning from search. Otherwise they
				// stay in the layout but are invisible and inert.
				if (mReturnFromSearch) {
					itemCheckbox.setVisibility(View.VISIBLE);
					itemCheckbox.setOnClickListener(TabletEnrollmentScreen.this);
					itemCheckbox.setTag(classes[position]);
				}

				ImageView waitIcon = (ImageView) convertView
						.findViewById(R.id.waiting_image_id);
				if (waitIcon != null) {
					waitIcon.setVisibility(View.GONE);
					if (EnrollmentTasks.isWaitListOpen(classes[position])) {
						waitIcon.setVisibility(View.VISIBLE);
					}
				}

				convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
				String selectedClassNo = null;
				if (selectedClass != null && selectedClass.getClassNo() != null) {
					selectedClassNo = selectedClass.getClassNo();
				}
				// In mode "S", the selected class is highlighted by class number, compared without
				// regard to case.
				if (mode.equalsIgnoreCase("S")) {
					if (!isBlank(selectedClassNo)
							&& classes[position].getClassNo() != null) {
						if (classes[position].getClassNo().equalsIgnoreCase(
								selectedClassNo)) {
							convertView.setBackgroundColor(Color
									.parseColor("#E6E6E6"));
						}
					}
				}
				convertView.setTag(classes[position]);
				return convertView;
			}

			@Override
			public void notifyDataSetChanged() {
				// enrollments must not be null when this is called.
				this.classes = enrollments
						.toArray(new ClassEntry[0]);
				if (fieldGroups == null) {
					fieldGroups = CourseFormatter.findListFieldsByName(
							TabletEnrollmentScreen.this, "enrollment_classes_list");
				}
				super.notifyDataSetChanged();
			}
		}

		/**
		 * Multi-select adapter over SessionState.retryTokenRequests, using the
		 * "enrollment_sc_list" field layout. Checked state comes from selectedClasses.
		 */
		private class CheckableCourseAdapter extends BaseAdapter {

			private ClassEntry[] classes;
			private Map<Integer, ArrayList<ListField>> fieldGroups;

			@Override
			public int getCount() {
				return (classes == null) ? 0 : classes.length;
			}

			@Override
			public Object getItem(int position) {
				return (classes == null) ? null : classes[position];
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			public View getView(int position, View convertView, ViewGroup parent) {

				if (convertView == null) {
					LayoutInflater inflater = getLayoutInflater();
					convertView = inflater.inflate(
							R.layout.widget_flex_grid_item_courses, null);
					convertView.setOnClickListener(TabletEnrollmentScreen.this);
				}

				if (classes.length < 1) {
					return convertView;
				}

				View classesItem = convertView
						.findViewById(R.id.courses_list_item_id);
				classesItem.setOnClickListener(TabletEnrollmentScreen.this);

				TextView title = (TextView) classesItem
						.findViewById(R.id.courses_list_item_text1_id);

				GridLayout gridView = (GridLayout) classesItem
						.findViewById(R.id.courses_list_grid_id);
				if (gridView != null) {

					gridView.removeAllViews();
					if (fieldGroups == null) {
						title.setText(classes[position].getClassTitle());
					} else {
						if (!fieldGroups.isEmpty()) {

							int rows = fieldGroups.size();
							gridView.setRowCount(rows);
							gridView.setColumnCount(2);

							for (Map.Entry<Integer, ArrayList<ListField>> entry : fieldGroups
									.entrySet()) {
								ArrayList<ListField> fields = entry.getValue();
								ClassEntry cls = classes[position];
								Enrollment enrollment = new Enrollment(cls.getData());

								if (fields.size() > 1) {
									String value1 = CourseFormatter
											.formatCourseAttribute(
													TabletEnrollmentScreen.this,
													enrollment, fields.get(0),
													true);
									String value2 = CourseFormatter
											.formatCourseAttribute(
													TabletEnrollmentScreen.this,
													enrollment, fields.get(1),
													true);

									if (fields.get(0).position == 1) {
										title.setText(value1);
									} else {
										CourseFormatter.addEnrollmentGridPair(
												TabletEnrollmentScreen.this,
												gridView,
												R.layout.widget_flex_list_grid_item,
												enrollment, value1, value2,
												fields.get(0), fields.get(1));
									}
								} else if (fields.size() == 1) {
									String value = CourseFormatter
											.formatCourseAttribute(
													TabletEnrollmentScreen.this,
													enrollment, fields.get(0),
													true);
									if (fields.get(0).position == 1) {
										title.setText(value);
									} else {
										CourseFormatter
												.addEnrollmentGridCell(
														TabletEnrollmentScreen.this,
														gridView,
														R.layout.widget_flex_list_grid_item,
														enrollment, value,
														fields.get(0));
									}
								}
							}

						}
					}

				}

				// The return value is discarded, so this line does not affect the row.
				classes[position].getString((Object) "isParent");
				CheckBox itemCheckbox = (CheckBox) convertView
						.findViewById(R.id.selected_checkbox_id);
				itemCheckbox.setChecked(false);

				itemCheckbox.setVisibility(View.VISIBLE);
				itemCheckbox.setOnClickListener(TabletEnrollmentScreen.this);

				// Rows are matched to selectedClasses by exact class number, unlike the highlight
				// below, which ignores case.
				if (selectedClasses.containsKey(classes[position].getClassNo())) {
					itemCheckbox.setChecked(true);
				}

				ImageView waitIcon = (ImageView) convertView
						.findViewById(R.id.waiting_image_id);
				if (waitIcon != null) {
					waitIcon.setVisibility(View.GONE);
					if (EnrollmentTasks.isWaitListOpen(classes[position])) {
						waitIcon.setVisibility(View.VISIBLE);
					}
				}

				convertView.setBackgroundColor(Color.parseColor("#FFFFFF"));
				String selectedClassNo = null;
				if (selectedClass != null && selectedClass.getClassNo() != null) {
					selectedClassNo = selectedClass.getClassNo();
				}
				// The highlight applies only in mode "SC".
				if (mode.equalsIgnoreCase("SC")) {
					if (!isBlank(selectedClassNo)
							&& classes[position].getClassNo() != null) {
						if (classes[position].getClassNo().equalsIgnoreCase(
								selectedClassNo)) {
							convertView.setBackgroundColor(Color
									.parseColor("#E6E6E6"));

						}
					}
				}
				convertView.setTag(classes[position]);
				itemCheckbox.setTag(classes[position]);
				return convertView;
			}

			@Override
			public void notifyDataSetChanged() {
				// While dataVersion is 0, the array is not loaded and the list stays empty. Once
				// it is nonzero, each call copies the current session list.
				if (dataVersion != 0) {
					this.classes = SessionState.retryTokenRequests.toArray(new ClassEntry[0]);
					if (fieldGroups == null) {
						fieldGroups = CourseFormatter.findListFieldsByName(
								TabletEnrollmentScreen.this, "enrollment_sc_list");
					}
				}
				super.notifyDataSetChanged();
			}
		}

}
