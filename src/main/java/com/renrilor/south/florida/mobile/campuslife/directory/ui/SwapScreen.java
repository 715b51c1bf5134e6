/*
 * Shows a confirmation screen for swapping one enrolled class for another and runs the swap when
 * the user accepts. onCreate reads the class to drop and the class to add from shared fields of
 * PushNotificationStateStore, plus an optional extra class from the intent or the shared
 * co-requisite field, and renders each as a card through buildClassItemView. The yes button opens
 * a confirmation dialog held in the static dialog field; accepting it starts SwapTask, whose
 * result either goes back to enrollment through returnToEnrollment or shows an error dialog.
 * Navigation goes through the shared side bar activity when one is set, otherwise through this
 * activity's own start and finish.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.c.a.courses.ClassInstructors;
import com.c.a.courses.Classes;
import com.c.a.courses.ClassMeetings;
import com.c.a.courses.InstructorList;
import com.c.a.courses.JsonRecord;
import com.c.a.courses.PlistDict;
import com.c.a.courses.Status;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuCache;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletEnrollmentScreen;
import com.renrilor.south.florida.mobile.campuslife.tasks.EnrollmentsTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.ItemListTask;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.Hashtable;

/**
 * Activity that lists dropped classes with a red remove icon and added classes with a green add
 * icon, then asks for confirmation. It handles clicks on its header, its yes and no buttons and
 * the tablet modal views, and finishes itself when a dialog it listens to is dismissed.
 */
public class SwapScreen extends AbstractScreen implements DialogInterface.OnDismissListener, View.OnClickListener,
		AdapterView.OnItemClickListener {
	/**
	 * Header title, taken from the intent extra, or the swap summary string when that extra is
	 * absent.
	 */
	private String bannerTitle;	
	/**
	 * Optional extra class shown on the add side and passed to SwapTask as the co-requisite; the
	 * shared swapCoReqClass overrides the one parsed from the intent.
	 */
	private Classes.ClassEntry enrollClass;
	/**
	 * Static, so one dialog slot is shared by every instance; both listeners act only when the
	 * clicked dialog equals this one and ignore any other.
	 */
	private static Dialog dialog;
	/**
	 * Endpoint handed to SwapTask, read from the course settings resource in onCreate; it stays
	 * null when that resource is missing.
	 */
	private String url;
	
	/**
	 * Handles the swap confirmation dialog; which == -1 is DialogInterface.BUTTON_POSITIVE, the
	 * accept button, and any other button only closes the dialog.
	 */
	private DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialogInterface, int which) {
			if (dialogInterface.equals(dialog)) {
				dialog.dismiss();
				if (which == -1) {
					// The dismissed confirmation dialog is passed in, but SwapTask replaces it
					// with its own progress dialog in onPreExecute. The swap flag is false, and a
					// null enrollClass means no co-requisite class number is sent.
					new SwapTask(SwapScreen.this, dialog, url, PushNotificationStateStore.classToSwapOut, false,
							PushNotificationStateStore.classToSwapIn, enrollClass).execute();
				}
				// Cleared after either button, so the field no longer points at the dismissed
				// dialog.
				SwapScreen.dialog = null;
			}
		}
	};

	/**
	 * Used by the error dialog; it only closes the dialog and clears the static slot, leaving the
	 * user on this screen.
	 */
	private DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialogInterface, int which) {
			if (dialogInterface.equals(SwapScreen.dialog)) {
				SwapScreen.dialog.dismiss();
				SwapScreen.dialog = null;
			}
		}
	};
	
	// Builds a comma separated list of the weekdays flagged with "Y" in the meeting.
	public static String formatDays(ClassMeetings.ClassMeeting cm) {
		// Days are added in Monday to Sunday order, and a separator goes in only once str already
		// holds a day, tested as length greater than one. With monday and wednesday holding Y the
		// result is MON, WED; with no day flagged it is the empty string.
		String str = "";
		String monday = cm.getString("monday");
		String tuesday = cm.getString("tuesday");
		String wednesday = cm.getString("wednesday");
		String thursday = cm.getString("thursday");
		String friday = cm.getString("friday");
		String saturday = cm.getString("saturday");
		String sunday = cm.getString("sunday");
		if (monday.contains("Y")) {
			str = str + "MON";
		}
		if (tuesday.contains("Y")) {
			if (str.length() > 1) {
				str = str + ", ";
			}
			str = str + "TUE";
		}
		if (wednesday.contains("Y")) {
			if (str.length() > 1) {
				str = str + ", ";
			}
			str = str + "WED";
		}
		if (thursday.contains("Y")) {
			if (str.length() > 1) {
				str = str + ", ";
			}
			str = str + "THU";
		}
		if (friday.contains("Y")) {
			if (str.length() > 1) {
				str = str + ", ";
			}
			str = str + "FRI";
		}
		if (saturday.contains("Y")) {
			if (str.length() > 1) {
				str = str + ", ";
			}
			str = str + "SAT";
		}
		if (sunday.contains("Y")) {
			if (str.length() > 1) {
				str = str + ", ";
			}
			str = str + "SUN";

		}
		return str;
	}
	
	/**
	 * Returns fallback for any value CommonUtils.isBlank rejects, otherwise the value unchanged.
	 */
	private String valueOrDefault(String value, String fallback) {
		if (CommonUtils.isBlank(value)) {
			return fallback;
		}
		return value;
	}

	/**
	 * Substitutes the localized not-available string for a blank value.
	 */
	private String valueOrNotAvailable(String value) {
		return valueOrDefault(value, getString(R.string.na_string));
	}
	
	/**
	 * Stores the error dialog in the static slot so dismissListener, passed here, matches it and
	 * clears the slot when the user closes it.
	 */
	private void showErrorDialog(String msg) {
		dialog = DialogFactory.createTwoButtonDialog(this, msg, getString(R.string.ok), null, dismissListener);
		dialog.show();
	}
	
	/**
	 * Clears the menu cache and the per-term sorted course list, sets isAnalyticsEnabled to true,
	 * and flags ClassesScreen and EnrollmentScreen to refresh on their next load.
	 */
	private void resetState() {
		MenuCache.clearCache();
		PushNotificationStateStore.sortedCoursesByTerm.clear();
		PushNotificationStateStore.isAnalyticsEnabled = true;
		ClassesScreen.needsRefresh = true;
		EnrollmentScreen.forceRefreshNext = true;
	}
	
	/**
	 * Background swap request built on EnrollmentsTask.SwapClassTask; it is static and reaches the
	 * activity only through the screen field, which it uses for dialogs, toasts and navigation.
	 */
	private static class SwapTask extends EnrollmentsTask.SwapClassTask {
		private Dialog progressDialog;
		Classes.ClassEntry classItem;
		private SwapScreen screen;
		
		public SwapTask(SwapScreen swapScreen, Dialog dialog, String url, Classes.ClassEntry classItem,
				boolean swap, Classes.ClassEntry toClass, Classes.ClassEntry coreqClass) {
			// Institution, term and class number come from the class being dropped; the target and
			// the optional co-requisite give only their class numbers. toClass is dereferenced,
			// while a null coreqClass sends null.
			super(swapScreen, url, classItem.getInstitution(),
					classItem.getTermNo(), classItem.getClassNo(), swap,
					toClass.getClassNo(),
					coreqClass == null ? null : coreqClass.getClassNo());
			this.screen = swapScreen;
			this.classItem = classItem;
			progressDialog = dialog;
		}

		/**
		 * A null status counts as a network failure and shows a short toast. Otherwise the nested
		 * status table is read: response code 0 or 201 means success and returns to enrollment,
		 * and any other code shows an error dialog naming the dropped class with the server
		 * message. A status without that table does nothing more.
		 */
		protected void handleResult(com.c.a.courses.Status status) {
			// The progress dialog is closed first, before any outcome is shown.
			if (progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = null;

			if (status == null) {
				Toast.makeText(screen,
						screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT)
						.show();
			} else {
				Hashtable table = (Hashtable) status.get("status");
				if (table != null) {
					String responseCode = (String) table.get("responseCode");
					String responseMsg = (String) table.get("responseMessage");

					// Codes are compared as strings; for example a responseCode of 201 returns to
					// enrollment without showing any message.
					if (responseCode.equalsIgnoreCase("0") || responseCode.equalsIgnoreCase("201")) {
						screen.returnToEnrollment();
						return;
					}
					screen.showErrorDialog(screen.getString(R.string.add_error_msg) + " " + classItem.getClassTitle() + " : " + responseMsg);
				}
			}
		}

		@Override
		protected void onPostExecute(Object object) {
			// The untyped result from the base task is cast to Status; a null result passes
			// through to handleResult as a network failure.
			com.c.a.courses.Status status = (com.c.a.courses.Status) object;
			handleResult((com.c.a.courses.Status) status);
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before the request and replaces the dialog given to the
			// constructor with a progress dialog, which handleResult later closes.
			String string = this.screen.getString(R.string.enrollment_swapping_msg);
			this.progressDialog = DialogFactory.createProgressDialog(this.screen, this.screen
					.getString(R.string.please_wait), string);
			this.progressDialog.show();
		}
	}
	
	/**
	 * Inflates one class card and fills its rows: title with icon, days and time, building and
	 * room, start and end dates, and instructors. isAdded selects the green add icon and color,
	 * otherwise the red remove ones. Blank rows are hidden, and the waiting image shows only when
	 * waitilistCode is 1.
	 */
	public View buildClassItemView(Classes.ClassEntry classEntry, boolean isAdded) {
		LayoutInflater localLayoutInflater = getLayoutInflater();
		ViewGroup localViewGroup = null;
		String building = null;
		String room = null;
		String days = null;
		String time = null;
		String startDate = null;
		String endDate = null;
		String classTitle = classEntry.getClassTitle();
		
		// Inflated without a parent; the caller attaches the returned view with addView.
		View view = localLayoutInflater.inflate(R.layout.widget_list_item_coreq, localViewGroup);
		View cardView = view.findViewById(R.id.classes_list_item_id);
		ClassMeetings classMeetings = classEntry.getMeetings();
		
		if (classMeetings != null) {
			ClassMeetings.ClassMeeting[] classMeeting = classMeetings.getClassMeetings();
			// Only the first meeting feeds the days, time, building and room rows; later meetings
			// are not shown.
			if (classMeeting.length > 0) {
				days = formatDays(classMeeting[0]);
				String pattern = valueOrNotAvailable(classMeeting[0].getString("Pattern"));
				
				// Each day abbreviation produced by formatDays is replaced by its localized
				// resource string where it appears; the checks run in weekday order, each on the
				// result of the one before.
				if (!CommonUtils.isBlank(days)) {
					if (days.indexOf(getString(R.string.peoplesoft_mon_string)) > -1) {
						days = days.replace(getString(R.string.peoplesoft_mon_string), getString(R.string.mon_string));
					}
					if (days.indexOf(getString(R.string.peoplesoft_tue_string)) > -1) {
						days = days.replace(getString(R.string.peoplesoft_tue_string), getString(R.string.tue_string));
					}
					if (days.indexOf(getString(R.string.peoplesoft_wed_string)) > -1) {
						days = days.replace(getString(R.string.peoplesoft_wed_string), getString(R.string.wed_string));
					}
					if (days.indexOf(getString(R.string.peoplesoft_thu_string)) > -1) {
						days = days.replace(getString(R.string.peoplesoft_thu_string), getString(R.string.thu_string));
					}
					if (days.indexOf(getString(R.string.peoplesoft_fri_string)) > -1) {
						days = days.replace(getString(R.string.peoplesoft_fri_string), getString(R.string.fri_string));
					}
					if (days.indexOf(getString(R.string.peoplesoft_sat_string)) > -1) {
						days = days.replace(getString(R.string.peoplesoft_sat_string), getString(R.string.sat_string));
					}
					if (days.indexOf(getString(R.string.peoplesoft_sun_string)) > -1) {
						days = days.replace(getString(R.string.peoplesoft_sun_string), getString(R.string.sun_string));
					}
				}
				
				if (!CommonUtils.isBlank(pattern)) {
					pattern = pattern.replace(getString(R.string.peoplesoft_weekly_string), getString(R.string.weekly_string));
				}
				
				// Empty day text becomes null so the days view shows nothing.
				days = CommonUtils.isBlank(days) ? null : days;
				
				// Time reads start-end; with no start only the end is used, and with neither time
				// stays null. For a start of 9:00 AM and end of 10:15 AM the spaces are removed,
				// giving 9:00AM-10:15AM.
				pattern = classMeeting[0].getString("startTime");
				if (pattern == null) {
					pattern = classMeeting[0].getString("endTime");
				} else {
					pattern = pattern + "-" + classMeeting[0].getString("endTime");
				}
				
				if (pattern == null) {
					time = null;
				} else {
					time = pattern.replace(" ", "");
				}
				pattern = classMeeting[0].getString("buildingName");
				building = pattern;
				
				String str4 = classMeeting[0].getString("room");
				// The room gets its label prefix only when the meeting has a room; otherwise room
				// stays null and its view is hidden below.
				if (!CommonUtils.isBlank(str4)) {
					str4 = getString(R.string.room_string) + ": " + classMeeting[0].getString("room");
					room = str4;
				}
			}
			
			// Dates are read only when the class has a meetings object. A date present but read as
			// 0 milliseconds is replaced by UTC midnight from CommonUtils before it is formatted
			// as MM/dd/yy.
			if (!CommonUtils.isBlank(classEntry.getString("classStartDate"))) {
				long millis = classEntry.getDateMillis("classStartDate");
				if (millis == 0) {
					millis = CommonUtils.utcMidnightMillis();
				}

				String dateStr = ItemListTask.formatDate("MM/dd/yy", millis);
				String startDateStr = getString(R.string.enroll_startdate) + " " + dateStr;
				startDate = startDateStr;
			}
			
			if (!CommonUtils.isBlank(classEntry.getString("classEndDate"))) {
				long millis = classEntry.getDateMillis("classEndDate");
				if (millis == 0) {
					millis = CommonUtils.utcMidnightMillis();
				}
				String dateStr = ItemListTask.formatDate("MM/dd/yy", millis);
				String endDateStr = getString(R.string.enroll_enddate) + " " + dateStr;
				endDate = endDateStr;
			}
		}
		
		ClassInstructors insList = ClassInstructors.wrap(classEntry);
		String instructorStr = "";
		
		if (insList != null) {
			InstructorList.Instructor[] instructors = insList.getInstructors();
			
			if (instructors.length > 0) {
				instructorStr = "";
				
				for (InstructorList.Instructor instructor : instructors) {
					String instructorName = (String) instructor.get("instructorName");
					if (!CommonUtils.isBlank(instructorName)) {
						instructorStr = instructorStr + instructorName + "; ";
					}
				}
			}
			
			// Names that are not blank are joined with a semicolon and space, then the last two
			// characters are cut. For names A and B the loop builds A; B; with a trailing
			// separator and the substring gives A; B.
			if (!CommonUtils.isBlank(instructorStr)) {
				instructorStr = instructorStr.substring(0, instructorStr.length() - 2);
			}
		}
		
		// The title starts with one space that the ImageSpan replaces with the icon, followed by a
		// space and the class title; the whole text is tinted green when added and red when
		// removed.
		TextView courseTitle = (TextView) cardView.findViewById(R.id.courses_list_item_text1_id);
		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(" ");
		ImageSpan image = new ImageSpan(this, isAdded ? R.drawable.swap_add : R.drawable.swap_remove);
		builder.setSpan(image, builder.length() - 1, builder.length(), 0);
		builder.append(" " + classTitle);
		courseTitle.setTextColor(Color.parseColor(isAdded ? "#05da00" : "#de1212"));
		courseTitle.setText(builder);
		
		((TextView) cardView.findViewById(R.id.courses_list_item_text2a_id)).setText(days);
		((TextView) cardView.findViewById(R.id.courses_list_item_text2b_id)).setText(time);
		((TextView) cardView.findViewById(R.id.courses_list_item_text3a_id)).setText(building);
		((TextView) cardView.findViewById(R.id.courses_list_item_text2a_id)).setVisibility(View.VISIBLE);
		((TextView) cardView.findViewById(R.id.courses_list_item_text2b_id)).setVisibility(View.VISIBLE);
		((TextView) cardView.findViewById(R.id.courses_list_item_text3a_id)).setVisibility(View.VISIBLE);
		((TextView) cardView.findViewById(R.id.courses_list_item_text3b_id)).setVisibility(View.VISIBLE);
		((TextView) cardView.findViewById(R.id.courses_list_item_text4a_id)).setVisibility(View.VISIBLE);
		((TextView) cardView.findViewById(R.id.courses_list_item_text4b_id)).setVisibility(View.VISIBLE);
		((TextView) cardView.findViewById(R.id.courses_list_item_text5a_id)).setVisibility(View.VISIBLE);
		
		// Every row view was made visible above; a single blank field now becomes INVISIBLE, which
		// keeps its space in the row, and a row whose two fields are both blank becomes GONE
		// below.
		if (!CommonUtils.isBlank(room)) {
			((TextView) cardView.findViewById(R.id.courses_list_item_text3b_id)).setText(room);
		} else {
			((TextView) cardView.findViewById(R.id.courses_list_item_text3b_id)).setVisibility(View.INVISIBLE);
		}
		
		if (!CommonUtils.isBlank(startDate)) {
			((TextView) cardView.findViewById(R.id.courses_list_item_text4a_id)).setText(startDate);
		} else {
			((TextView) cardView.findViewById(R.id.courses_list_item_text4a_id)).setVisibility(View.INVISIBLE);
		}
		
		if (!CommonUtils.isBlank(endDate)) {
			((TextView) cardView.findViewById(R.id.courses_list_item_text4b_id)).setText(endDate);
		} else {
			((TextView) cardView.findViewById(R.id.courses_list_item_text4b_id)).setVisibility(View.INVISIBLE);
		}
		
		// Days and time share a row, and both views are removed only when both are blank; one
		// blank value alone leaves its view visible with empty text.
		if (CommonUtils.isBlank(days) && CommonUtils.isBlank(time)) {
			((TextView) cardView.findViewById(R.id.courses_list_item_text2a_id)).setVisibility(View.GONE);
			((TextView) cardView.findViewById(R.id.courses_list_item_text2b_id)).setVisibility(View.GONE);
		}
		
		if (CommonUtils.isBlank(building) && CommonUtils.isBlank(room)) {
			((TextView) cardView.findViewById(R.id.courses_list_item_text3a_id)).setVisibility(View.GONE);
			((TextView) cardView.findViewById(R.id.courses_list_item_text3b_id)).setVisibility(View.GONE);
		}
		
		if (CommonUtils.isBlank(startDate) && CommonUtils.isBlank(endDate)) {
			((TextView) cardView.findViewById(R.id.courses_list_item_text4a_id)).setVisibility(View.GONE);
			((TextView) cardView.findViewById(R.id.courses_list_item_text4b_id)).setVisibility(View.GONE);
		}
		
		if (!CommonUtils.isBlank(instructorStr)) {
			((TextView) cardView.findViewById(R.id.courses_list_item_text5a_id)).setText((getString(R.string.enroll_instructors) + " " + instructorStr));
		} else {
			((TextView) cardView.findViewById(R.id.courses_list_item_text5a_id)).setVisibility(View.GONE);
		}
		
		((RadioButton) view.findViewById(R.id.radio_selected_id)).setVisibility(View.GONE);
		ImageView waitingImage = (ImageView) view.findViewById(R.id.waiting_image_id);
		waitingImage.setVisibility(View.GONE);
		
		// The waiting image starts hidden and is shown only for a waitilistCode of 1.
		if (classEntry.getInt("waitilistCode") == 1) {
			waitingImage.setVisibility(View.VISIBLE);
		}
		return view;
	}

	/**
	 * Clears the shared co-requisite enrollment and string list, then gives the intent to the side
	 * bar activity when one is set, either starting it as a routed activity or delivering it as a
	 * new intent.
	 */
	public void routeIntent(Intent intent, boolean startRouted) {
		PushNotificationStateStore.coReqEnrollment = null;
		PushNotificationStateStore.stringList.clear();

		if (PushNotificationStateStore.sideBarActivity != null) {
			if (startRouted) {
				PushNotificationStateStore.sideBarActivity.startRoutedActivity(intent);
			} else {
				PushNotificationStateStore.sideBarActivity.handleNewIntent(intent);
			}
		} else {
			// CLEAR_TOP with SINGLE_TOP brings an existing target instance forward and removes the
			// screens above it; super.startActivity skips this class's override, and this screen
			// then finishes.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			super.startActivity(intent);
			finish();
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
	
	@Override
	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	}
	
	/**
	 * On a tablet detail screen, back clears the shared co-requisite class and closes only this
	 * screen. Otherwise a side bar activity is finished in place of this one, and with no side bar
	 * this screen finishes.
	 */
	public void onBackPressed() {
		if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent())) {
			PushNotificationStateStore.swapCoReqClass = null;
		} else if (PushNotificationStateStore.sideBarActivity != null) {
			PushNotificationStateStore.sideBarActivity.finish();
			return;
		}
		super.finish();
	}
	
	/**
	 * Header navigation acts like back, except that off a tablet detail screen it marks
	 * ClassesScreen as not needing a refresh and uses the overridden finish. Yes opens the titled
	 * confirmation dialog wired to confirmListener; no returns to enrollment without swapping. A
	 * tap on the tablet modal frame closes this screen, while taps on its content or on any other
	 * view are ignored.
	 */
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.action_header_navigation_id:
		case R.id.header_button_left_id:
			if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent())) {
				PushNotificationStateStore.swapCoReqClass = null;
			} else {
				ClassesScreen.needsRefresh = false;
				finish();
				return;
			}
			break;
		case R.id.swap_yes_button_id:
			dialog = DialogFactory.createTitledDialog(this, (getString(R.string.swap_confirm_dialog_text) + "?"), getString(R.string.swap_accept_text), getString(R.string.swap_cancel_text), confirmListener, getString(R.string.swapping_class_title));
			dialog.show();
			return;
		case R.id.swap_no_button_id:
			returnToEnrollment();
			return;
		case R.id.tablet_modal_frame:
			break;
		case R.id.tablet_modal_content:
		default:
			return;
		}
		super.finish();
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_swap);
		if (getIntent().getStringExtra("com.dub.app.banner_button_label") == null) {
			getString(R.string.enrollment_back_label_button);
		}
		bannerTitle = getIntent().getStringExtra("com.dub.app.banner_title");
		bannerTitle = bannerTitle == null ? getString(R.string.swap_summary_title) : bannerTitle;
		
		// Tablet detail screens take a hold from TabletHelper that onDestroy releases under the
		// same condition, so the two checks must stay matched.
		if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent())) {
			TabletHelper.getInstance().acquire();
		}
		
		setupActionHeader(bannerTitle, getString(R.string.back), this);
		setHeaderButtonsVisible(false, false, false);
		
		LinearLayout currentView = (LinearLayout) findViewById(R.id.swap_current_container_id);
		LinearLayout linearTable = (LinearLayout) currentView.findViewById(R.id.current_container_id);
		((Button) findViewById(R.id.swap_yes_button_id)).setOnClickListener(this);
		((Button) findViewById(R.id.swap_no_button_id)).setOnClickListener(this);
		
		String classJson = getIntent().getStringExtra("com.dub.app.class.object");
		if (classJson != null) {
			// A JSON extra that fails to parse is printed and skipped, leaving enrollClass null
			// unless the shared co-requisite class is set.
			try {
				enrollClass = new Classes.ClassEntry(new JsonRecord(classJson).getData());
			} catch (Exception excp) {
				ThrowableExtension.printStackTrace(excp);
			}
		}
		
		// The shared co-requisite class takes priority over the intent extra when both exist.
		if (PushNotificationStateStore.swapCoReqClass != null) {
			enrollClass = PushNotificationStateStore.swapCoReqClass;
		}
		
		PlistDict plistDict = ModuleConfig.courseSettings.getResource();
		if (plistDict != null) {
			url = plistDict.getString("url");
		}
		
		// When the current container is missing, no cards are built at all, including those on the
		// new side.
		if (linearTable != null) {
			linearTable.removeAllViews();
			// classToSwapOut and classToSwapIn are assumed to be set before this screen
			// opens. The current side lists the class being dropped and any related class; the new
			// side lists the replacement and any extra enroll class.
			View classItemView = buildClassItemView(PushNotificationStateStore.classToSwapOut, false);
			if (classItemView != null) {
				// Appending at getChildCount keeps the cards in the order they are built.
				linearTable.addView(classItemView, linearTable.getChildCount());
			}
			
			if (!CommonUtils.isBlank(PushNotificationStateStore.classToSwapOut.getString("relatedClassNo"))) {
				Classes.ClassEntry classEntry2 = SwapClassesScreen.findRelatedClass(PushNotificationStateStore.classToSwapOut);
				// Falls back to the shared relatedClassToSwapOut when no related class is found for
				// the current class.
				classEntry2 = classEntry2 == null ? PushNotificationStateStore.relatedClassToSwapOut : classEntry2;
				if (classEntry2 != null) {
					classItemView = buildClassItemView(classEntry2, false);
					if (classItemView != null) {
						linearTable.addView(classItemView, linearTable.getChildCount());
					}
				}
			}
			
			LinearLayout parentView2 = (LinearLayout) findViewById(R.id.swap_new_container_id);
			View linearTable2 = (LinearLayout) parentView2.findViewById(R.id.new_container_id);
			classItemView = buildClassItemView(PushNotificationStateStore.classToSwapIn, true);
			if (classItemView != null) {
				((LinearLayout) linearTable2).addView(classItemView, ((LinearLayout) linearTable2).getChildCount());
			}
			
			if (enrollClass != null) {
				classItemView = buildClassItemView(enrollClass, true);
				if (classItemView != null) {
					((LinearLayout) linearTable2).addView(classItemView, ((LinearLayout) linearTable2).getChildCount());
				}
			}
		}
		
		((TextView) findViewById(R.id.swap_remove_header_text_id)).setText(R.string.swap_confirm_remove_text);
		((TextView) findViewById(R.id.swap_add_header_text_id)).setText(R.string.swap_confirm_add_text);
		
		View frame = findViewById(R.id.tablet_modal_frame);
		View content = findViewById(R.id.tablet_modal_content);
		// The tablet modal views are wired to this click handler only when both are found in the
		// layout.
		if ((frame != null) && (content != null)) {
			frame.setOnClickListener(this);
			content.setOnClickListener(this);
		}
	}
	
	protected void onDestroy() {
		super.onDestroy();
		if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent())) {
			// Releases the TabletHelper hold taken in onCreate under the same tablet detail check.
			TabletHelper.getInstance().release();
		}
	}
	
	/**
	 * Any dialog reporting to this listener closes the screen through the overridden finish.
	 */
	public void onDismiss(DialogInterface dialogInterface) {
		finish();
	}
	
	/**
	 * Required by the interface; item clicks do nothing here.
	 */
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
		// Swallow a long press of the menu key.
		if ((keyCode == KeyEvent.KEYCODE_MENU) && keyEvent.isLongPress()) {
			return true;
		}
		return super.onKeyDown(keyCode, keyEvent);
	}
	
	/**
	 * Clears the shared swap-out, swap-in and co-requisite classes first, so callers must read
	 * them before calling this. On a tablet detail screen it returns result code 1000 with a
	 * refresh intent and closes only this screen; otherwise it resets cached state and the shared
	 * download and swappable lists and routes to EnrollmentScreen with refresh and reuse extras.
	 */
	public void returnToEnrollment() {
		
		PushNotificationStateStore.classToSwapOut = null;
		PushNotificationStateStore.classToSwapIn = null;
		PushNotificationStateStore.swapCoReqClass = null;
		
		if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent())) {
			Intent intent = new Intent(this, TabletEnrollmentScreen.class);
			intent.putExtra("track", "Course Registration");
			intent.putExtra("com.dub.app.refresh", true);
			setResult(1000, intent);
			super.finish();
			return;
		} else {
			Intent intent = new Intent(this, EnrollmentScreen.class);
			resetState();
			
			PushNotificationStateStore.downloadList.clear();
			PushNotificationStateStore.swappableClasses.clear();
			intent.putExtra("track", "Course Registration");
			intent.putExtra("reuse", true);
			intent.putExtra("com.dub.app.refresh", true);
			
			routeIntent(intent, true);
		}
	}
	
	public void startActivity(Intent intent) {
		// While a side bar activity is set, every start from this screen is delivered to it as a
		// new intent instead of starting here.
		if (PushNotificationStateStore.sideBarActivity != null) {
			PushNotificationStateStore.sideBarActivity.handleNewIntent(intent);
			return;
		}
		super.startActivity(intent);
	}
}
