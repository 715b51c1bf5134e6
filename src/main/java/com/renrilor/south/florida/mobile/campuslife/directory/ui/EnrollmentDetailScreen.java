/*
 * Shows one class enrollment and lets the student add it, drop it, or move on to search or the
 * schedule. Each onResume runs setUpViews, which reads the enrollment from the shared static state
 * in PushNotificationStateStore and the mode from intent extras, sizes the action buttons and
 * starts LoadClassDetailsTask; when that returns, loadDescription renders the class fields into a
 * WebView. Drop and enroll clicks pass through confirmation dialogs to DropClassTask, AddClassTask
 * or CoReqClassesScreen, and a successful result sets isDropped or isAdded, lays the buttons out
 * again and clears caches; a shopping-cart add then chains PostEnrollTask and RelatedClassesTask.
 * The dialog field tracks the current dialog, and each click listener acts only when the clicked
 * dialog is that one.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.Classes;
import com.c.a.courses.Classes.ClassEntry;
import com.c.a.courses.EnrollmentList;
import com.c.a.courses.EnrollmentList.Enrollment;
import com.c.a.courses.JsonRecord;
import com.c.a.courses.Status;
import com.c.a.util.CommonUtils;
import com.c.a.util.ObjectList;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.common.CourseFormatter;
import com.renrilor.south.florida.mobile.campuslife.common.CourseFormatter.ListField;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuCache;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.tasks.EnrollmentsTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map.Entry;
import java.util.Set;

public class EnrollmentDetailScreen extends AbstractScreen implements
        View.OnClickListener, android.view.View.OnLongClickListener {

	/**
	 * Scrolled back to the top by scrollToTop after a successful add so the success header is in
	 * view.
	 */
	private ScrollView scrollView;
	/**
	 * Copied from EnrollmentScreen.isShoppingCartEnabled in setUpViews; startPostEnrollTask and
	 * loadRelatedClasses do nothing while it is false.
	 */
	private boolean relatedEnabled = false;
	/**
	 * Class details returned by LoadClassDetailsTask; null while loading or after a failed load,
	 * and the drop and enroll clicks do nothing until it is set.
	 */
	private ClassEntry selectedClass;
	/**
	 * Read from the icon-id intent extra, -1 when the extra is absent.
	 */
	private int iconId;
	/**
	 * Mode flags decoded from the enroll-type extra: D, A and SCA mean an action is still pending
	 * (SCA also sets isAdd), while SA, SD, SASC and SDSC mean a result was already reached.
	 */
	private boolean isDrop = false;
	private boolean isAdd = false;
	private boolean isShoppingCart = false;
	/**
	 * isAdded and isDropped are also switched on at run time by AddClassTask and DropClassTask
	 * when the server reports success.
	 */
	private boolean isAdded = false;
	private boolean isDropped = false;
	private boolean isCartAdded = false;
	private boolean isCartDropped = false;
	private String enrollType;
	private TextView headerText;
	/**
	 * Read from the course module settings in setUpViews before any task is built; every task
	 * sends its request to this URL.
	 */
	private String serviceUrl;
	private View classNavigator;
	/**
	 * The dialog currently shown; listeners compare the clicked dialog against it and clear it to
	 * null once handled.
	 */
	private Dialog dialog;
	/**
	 * Static because the static nested AddClassTask reads it in onPreExecute to choose its
	 * progress message; setUpViews and validateEnroll overwrite it.
	 */
	private static boolean waitlisted = false;
	/**
	 * The enrollment on display, taken in setUpViews from coReqEnrollment or else
	 * selectedEnrollmentEntry.
	 */
	private EnrollmentList.Enrollment enrollment;
	/**
	 * Parsed from the class JSON extra; stays null when the extra is blank or fails to parse, and
	 * is sent as the co-requisite when both classes are dropped together.
	 */
	private ClassEntry intentClass;

	/**
	 * Returns true at once for enrollment status W in any case; otherwise blank counts count as 0
	 * and the result is true only when the wait-list total is above 0 and below a positive cap.
	 * Example: total 3 and cap 10 gives true, total 0 and cap 10 gives false, total 10 and cap 10
	 * gives false.
	 */
	public static boolean hasWaitlistSpace(Enrollment enrollment) {
		String enrollmentStatus = enrollment.getString("enrollmentStatus");
		
		if (!CommonUtils.isBlank(enrollmentStatus) && enrollmentStatus.equalsIgnoreCase("W")) return true;		
		
		
		String enrollmentTotal = enrollment.getEnrollmentTotal();
		String enrollmentCap = enrollment.getEnrollmentCap();
		String availableWaitlist = enrollment.getString("waitListAvail");
		String waitlistTotal = enrollment.getWaitListTotal();
		String availableWaitCap = enrollment.getWaitListCap();

		int total = 0;
		// A count that is not blank but not numeric throws NumberFormatException.
		if (!CommonUtils.isBlank(enrollmentTotal))
			total = Integer.parseInt(enrollmentTotal);
		int cap = 0;
		if (!CommonUtils.isBlank(enrollmentCap))
			cap = Integer.parseInt(enrollmentCap);
		int waitTotal = 0;
		if (!CommonUtils.isBlank(waitlistTotal))
			waitTotal = Integer.parseInt(waitlistTotal);
		int waitCap = 0;
		if (!CommonUtils.isBlank(availableWaitCap))
			waitCap = Integer.parseInt(availableWaitCap);
		
		return (waitTotal > 0 && waitCap > 0 && waitTotal < waitCap);
	}
	
	/**
	 * Closes the plain OK message shown by showMessage.
	 */
	private DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (!dialog.equals(EnrollmentDetailScreen.this.dialog)) return;
			EnrollmentDetailScreen.this.dialog.dismiss();
			EnrollmentDetailScreen.this.dialog = null;			
		}		
	};
	
	/**
	 * Built with a null second label so only the OK button takes an action.
	 */
	private void showMessage(String message) {
		dialog = DialogFactory.createTwoButtonDialog(EnrollmentDetailScreen.this,
				message, getString(R.string.ok), null, dismissListener);
		dialog.show();	
	}

	/**
	 * On Yes, drops only the screen's enrollment, passing no co-requisite class; the task makes
	 * its own progress dialog in onPreExecute, replacing the one handed to it.
	 */
	private DialogInterface.OnClickListener dropConfirmListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (!dialog.equals(EnrollmentDetailScreen.this.dialog)) return;
			EnrollmentDetailScreen.this.dialog.dismiss();
			if (which == DialogInterface.BUTTON_POSITIVE)
				new DropClassTask(EnrollmentDetailScreen.this, EnrollmentDetailScreen.this.dialog,
						serviceUrl, enrollment, null).execute();
			EnrollmentDetailScreen.this.dialog = null;
		}		
	};

	/**
	 * no is the related class number. When it is present and a class came with the intent, the
	 * dialog names both classes; otherwise it names only selectedClass. Exceptions are printed and
	 * no dialog appears.
	 */
	private void confirmDrop(String no) {
		try {
			// No confirmation is shown when there is no selected class.
			if (PushNotificationStateStore.selectedClass != null) {
				
				if (!CommonUtils.isBlank(no) && intentClass != null) {
					String[] tokenTitleParts = PushNotificationStateStore.selectedClass.getClassTitle()
							.split(" ");
					String section = PushNotificationStateStore.selectedClass.getClassSection();
					// Short label: the first three words of the title plus the section, or the
					// fourth word when section is null. Example: title "ABC 101 LAB Intro Topics"
					// with section 002 gives "ABC 101 LAB 002"; a title of three words or fewer is
					// used whole.
					String tokenTitle = tokenTitleParts.length > 3 ? tokenTitleParts[0] + " "
							+ tokenTitleParts[1] + " " + tokenTitleParts[2] + " "
							+ ((section == null) ? tokenTitleParts[3] : section)
							: PushNotificationStateStore.selectedClass.getClassTitle();
					String[] parts = intentClass.getClassTitle().split(" ");
					section = intentClass.getClassSection();
					String classTitle = parts.length > 3 ? parts[0] + " " + parts[1] + " "
							+ parts[2] + " " + ((section == null) ? parts[3] : section) : intentClass
							.getClassTitle();
					// A related class number together with a class from the intent turns the drop
					// into a co-requisite warning. Confirming it goes through
					// waitlistEnrollListener, which drops selectedClass along with the intent
					// class.
					dialog = DialogFactory.createTwoButtonDialog(this,  getString(R.string.coreq_drop_warning_msg)+"    " + tokenTitle +"\n    "+ classTitle, getString(R.string.yes),getString(R.string.no),waitlistEnrollListener);
				} else {
					// Reads the title from the screen's loaded selectedClass, not from the shared
					// one.
					String tmpString = getString(R.string.drop_warning_msg) + " " + selectedClass.getClassTitle();
					dialog = DialogFactory.createTwoButtonDialog(EnrollmentDetailScreen.this, tmpString+"?", getString(R.string.yes), getString(R.string.no), dropConfirmListener);
				}
				dialog.show();
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}

	}

	
	/**
	 * Inner, not static, so the constructor can read the screen's serviceUrl and enrollment. The
	 * career comes from the shared selectedTerm, or from the enrollment's acadCareer when the term
	 * has none, so selectedTerm must be set before this task is built.
	 */
	private class LoadClassDetailsTask extends EnrollmentsTask.ClassDetailsTask {
		
		private boolean refreshing;
		private EnrollmentDetailScreen screen;

		public LoadClassDetailsTask(EnrollmentDetailScreen screen, boolean refreshing) {
			super(screen, EnrollmentDetailScreen.this.serviceUrl, EnrollmentDetailScreen.this.enrollment.getInstitution(),
					EnrollmentDetailScreen.this.enrollment.getTermNo(), EnrollmentDetailScreen.this.enrollment.getClassNo(),
					(PushNotificationStateStore.selectedTerm.getAcadCareer() == null)?
					EnrollmentDetailScreen.this.enrollment.getString("acadCareer"):PushNotificationStateStore.selectedTerm.getAcadCareer(), refreshing);
			this.screen = screen;
			this.refreshing = refreshing;
		}
		
		
		@Override
		protected void onPreExecute() {
			// Clearing selectedClass here makes the drop and enroll buttons inert until the new
			// details arrive.
			selectedClass = null;
			screen.setLoading(true);
		}


		@Override
		protected void onPostExecute(Object result) {
			onClassDetailsLoaded((Classes.ClassEntry) result);
		}
		/**
		 * A null result means the load failed: loading stops and a network toast appears.
		 * Otherwise the class is stored and rendered.
		 */
		protected void onClassDetailsLoaded(ClassEntry currentClass) {

			// The activity may have closed while the request ran; touching its views then is
			// skipped.
			if (screen.isFinishing())
				return;

			screen.setLoading(false);

			if (currentClass == null) {
				Toast.makeText(EnrollmentDetailScreen.this,
						getResources().getString(R.string.msg_network),
						Toast.LENGTH_SHORT).show();
				return;
			}
			selectedClass = currentClass;
			loadDescription();
		}
	}
	/**
	 * Runs on every onResume, so the views are set up again and the details reloaded each time the
	 * screen comes to the front. Any exception is printed and closes the screen.
	 */
	private void setUpViews() {
		try {
			// coReqEnrollment wins over selectedEnrollmentEntry. With neither present there is
			// nothing to show, so the screen closes.
			enrollment = (PushNotificationStateStore.coReqEnrollment != null) ? PushNotificationStateStore.coReqEnrollment
					: PushNotificationStateStore.selectedEnrollmentEntry;
			if (enrollment == null) {
				finish();
				return;
			}
			
			((WebView)findViewById(R.id.news_detail_description_id)).setVisibility(View.GONE);


			// Intent extras set the header title and the back label, with string resources used
			// when they are missing or blank.
			iconId = getIntent().getIntExtra("com.dub.app.icon_id", -1);
			String label = getIntent().getStringExtra(
					"com.dub.app.banner_button_label");
			String title = getIntent().getStringExtra("com.dub.app.banner_title");
			boolean htmlText = getIntent().getBooleanExtra("com.dub.app.html_text", false);
			setupActionHeader((title == null) ? getString(R.string.enrollment_title)
					: title, (CommonUtils.isBlank(label)) ? getString(R.string.back)
					: label, this);
			CourseFormatter.loadListProperties(EnrollmentDetailScreen.this,
					R.raw.enrollment_details);

			enrollType = getIntent().getStringExtra("com.dub.app.class.enroll");
			
			// A null enroll type leaves all seven mode flags false, which later hides the class
			// navigator.
			isDrop = enrollType == null ? false : enrollType
					.equalsIgnoreCase("D");
			isAdd = enrollType == null ? false : enrollType
					.equalsIgnoreCase("A");
			isShoppingCart = enrollType == null ? false : enrollType.equalsIgnoreCase("SCA");
			// A cart add follows the add path, and isShoppingCart additionally triggers the cart
			// cleanup after a successful add.
			if (isShoppingCart) isAdd = true;
			isAdded = enrollType == null ? false : enrollType
					.equalsIgnoreCase("SA");
			isDropped = enrollType == null ? false : enrollType
					.equalsIgnoreCase("SD");
			isCartAdded = enrollType == null ? false : enrollType
					.equalsIgnoreCase("SASC");
			isCartDropped = enrollType == null ? false : enrollType
					.equalsIgnoreCase("SDSC");
			relatedEnabled = EnrollmentScreen.isShoppingCartEnabled();

			classNavigator = findViewById(R.id.class_detail_navigator_id);
			classNavigator.setVisibility(View.VISIBLE);
			
			// A bad JSON payload is only printed, leaving intentClass null, so confirmDrop falls
			// back to the single-class warning.
			String classJson = getIntent().getStringExtra("com.dub.app.class.object");
			if (!CommonUtils.isBlank(classJson)) {
				try {
					intentClass = new ClassEntry(new JsonRecord(classJson).getData());
				} catch (Exception e) {
					ThrowableExtension.printStackTrace(e);
				}
				
			}

			(findViewById(R.id.drop_action_container_id))
			.setContentDescription(getString(R.string.enrollment_drop_button_content_desc));
		(findViewById(R.id.enrollment_action_container_id))
				.setContentDescription(getString(R.string.enrollment_enroll_button_content_desc));
		(findViewById(R.id.view_schedule_container_id))
				.setContentDescription(getString(R.string.talkback_enrollment_view_schedule_content_desc));
		(findViewById(R.id.add_another_class_container_id))
				.setContentDescription(getString(R.string.talkback_enrollment_add_another_course_content_desc));

			scrollView = (ScrollView) findViewById(R.id.class_scrollview_container_id);

			// Multiplies each colour channel by the overflow colour and adds nothing, tinting the
			// white icons with the theme colour.
			LightingColorFilter colorFilter = new LightingColorFilter(
					Style.getActionbarOverflowColor(EnrollmentDetailScreen.this), 0);

			ImageView enrollIcon = (ImageView) findViewById(R.id.enrollment_action_image_id);
			Drawable enrollDrawable = getResources().getDrawable(
					R.drawable.enroll_icon);
			enrollDrawable.setColorFilter(colorFilter);
			enrollIcon.setImageDrawable(enrollDrawable);

			ImageView anotherClassIcon = (ImageView) findViewById(R.id.add_another_class_image_id);
			Drawable anotherClassDrawable = getResources().getDrawable(
					R.drawable.icon_add_another_class);
			anotherClassDrawable.setColorFilter(colorFilter);
			anotherClassIcon.setImageDrawable(anotherClassDrawable);

			ImageView scheduleIcon = (ImageView) findViewById(R.id.view_schedule_image_id);
			Drawable scheduleDrawable = getResources().getDrawable(
					R.drawable.icon_view_schedule);
			scheduleDrawable.setColorFilter(colorFilter);
			scheduleIcon.setImageDrawable(scheduleDrawable);

			// When isParent is N, the navigator and the schedule button are hidden and the drop
			// icon is left untinted.
			String semiIndependent = enrollment.getString("isParent");
			if (semiIndependent != null && semiIndependent.equals("N")) {
				classNavigator.setVisibility(View.GONE);
				findViewById(R.id.view_schedule_container_id).setVisibility(View.GONE);
			}
			else {
				ImageView dropIcon = (ImageView) findViewById(R.id.drop_action_image_id);
				Drawable dropDrawable = getResources().getDrawable(
						R.drawable.drop_icon);
				dropDrawable.setColorFilter(colorFilter);
				dropIcon.setImageDrawable(dropDrawable);
			}

			findViewById(R.id.add_another_class_container_id).setOnClickListener(
					this);
			findViewById(R.id.view_schedule_container_id).setOnClickListener(this);
			findViewById(R.id.drop_action_container_id).setOnClickListener(this);
			findViewById(R.id.enrollment_action_container_id)
					.setOnClickListener(this);

			

			((TextView)findViewById(R.id.add_another_class_text_id)).setTextColor(Style.getBannerTextColor(this));
			((TextView)findViewById(R.id.view_schedule_text_id)).setTextColor(Style.getBannerTextColor(this));
			((TextView)findViewById(R.id.drop_action_text_id)).setTextColor(Style.getBannerTextColor(this));
			((TextView)findViewById(R.id.enrollment_action_text_id)).setTextColor(Style.getBannerTextColor(this));

			headerText = ((TextView) findViewById(R.id.detail_header_text_id));
			headerText.setTextColor(Style.getBannerTextColor(this));
			headerText.setText(getString(R.string.enrollment_detail_title));

			// The waitlist indicator and its separator stay visible only while the class has an
			// open waitlist.
			waitlisted = EnrollmentsTask.isWaitListOpen(new ClassEntry(enrollment.getData()));
			if (!waitlisted) {
				findViewById(R.id.waitlist_indicator_container_id).setVisibility(View.GONE);
				findViewById(R.id.waitlist_separator_id).setVisibility(View.GONE);
				findViewById(R.id.waitlist_class_indicator_id).setVisibility(View.GONE);
			}
			// Result modes set the header message. Every result except a cart drop also clears the
			// enrollment caches so the other screens reload.
			if (isAdded || isDropped || isCartDropped || isCartAdded) {
				findViewById(R.id.waitlist_indicator_container_id).setVisibility(View.GONE);
				findViewById(R.id.waitlist_separator_id).setVisibility(View.GONE);
				if (isDropped) { 
					Analytics.getInstance().track(
			                 "Dropped Course");					
					headerText.setText(getString(R.string.drop_success_msg));
					refreshEnrollmentCaches();
				}
				else if (isCartAdded) {					
					headerText.setText(getString(R.string.add_shoppingcart_success_msg));
					refreshEnrollmentCaches();
				}
				else if (isCartDropped) {
					headerText.setText(getString(R.string.drop_shoppingcart_success_msg));
				}
				else { 
					Analytics.getInstance().track(
			                 "Added Course");					
					String success = getString(R.string.add_success_msg);
					if (htmlText) success += (". "+getString(R.string.added_with_warning_msg));
					// When the wait list still has space, this message replaces the whole success
					// text, including any warning suffix added above.
					if (hasWaitlistSpace(enrollment)) success = getString(R.string.add_success_wailist_msg); 
					headerText.setText(success);
					refreshEnrollmentCaches();
				}

				// Hidden rather than removed, so the header keeps its layout while the user leaves
				// through the action buttons.
				findViewById(R.id.header_button_left_id).setVisibility(
						View.INVISIBLE);

			}
			else if (!(isAdd || isDrop))
				classNavigator.setVisibility(View.GONE);

			// Must be read before the task is built on the next lines, because its constructor
			// captures serviceUrl.
			serviceUrl = ModuleConfig.courseSettings.getResource().getString(
					"url");
			
			updateButtonLayout();			
			// Run on the shared thread-pool executor instead of the default serial one.
			LoadClassDetailsTask loadTask = new LoadClassDetailsTask(EnrollmentDetailScreen.this, false);
			loadTask.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);		


		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
			finish();
		}
	}
	
	
	/**
	 * Clears the menu cache and the courses grouped by term, and sets the shared analytics flag.
	 */
	private void refreshEnrollmentCaches() {
		MenuCache.clearCache();
		PushNotificationStateStore.sortedCoursesByTerm.clear();
		PushNotificationStateStore.isAnalyticsEnabled = true;		
	}

	/**
	 * Posted to the view's queue so the scroll runs after any pending layout change from the
	 * button visibility updates.
	 */
	private void scrollToTop() {
		if (scrollView != null) {
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.smoothScrollTo(0, 0);
				}
			});
		}
	}

	/**
	 * Gives the one or two active action containers equal weight and collapses the others to zero
	 * width and zero weight.
	 */
	private void updateButtonLayout() {
		// number of visible action buttons decides the weight each one gets
		int occurences = 4;
		if (isDropped || isCartDropped)
			occurences = 1;

		// Examples: a pending add or drop gives 4-3 = 1 and weight 1 for a single button; an SA or
		// SASC result gives 4-2 = 2 and 0.5 each for add-another and schedule; a drop result gives
		// 1 and weight 1. With no flag set the count stays 4 and the weight 0.25 goes unused,
		// because the final branch collapses every button.
		if (isAdded || isCartAdded) occurences -= 2;

		if (isDrop || isAdd) occurences -= 3;
		
		float weight = 1;

		// A count outside 1 to 4 matches no case and keeps the weight at 1.
		switch (occurences) {
		case 1:
			weight = 1;
			break;
		case 2:
			weight = 0.5f;
			break;
		case 3:
			weight = 0.33f;
			break;
		case 4:
			weight = 0.25f;
			break;
		}
		LinearLayout.LayoutParams contParamsVis = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight);
		LinearLayout.LayoutParams contActParams = new LinearLayout.LayoutParams(
				0, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
		// The branches are checked in order, so a result state takes precedence over the pending
		// isDrop or isAdd flags.
		if  (isDropped || isCartDropped) {
			findViewById(R.id.view_schedule_container_id).setLayoutParams(
				contParamsVis);
			findViewById(R.id.add_another_class_container_id).setLayoutParams(
				contActParams);
			findViewById(R.id.enrollment_action_container_id).setLayoutParams(
				contActParams);
		
		findViewById(R.id.drop_action_container_id).setLayoutParams(
				contActParams);	
		
		}
		else if (isAdded || isCartAdded) {
			findViewById(R.id.add_another_class_container_id).setLayoutParams(
					contParamsVis);
			findViewById(R.id.view_schedule_container_id).setLayoutParams(
					contParamsVis);
			findViewById(R.id.enrollment_action_container_id).setLayoutParams(
					contActParams);
			findViewById(R.id.drop_action_container_id).setLayoutParams(
					contActParams);
			}
		else if (isDrop) {
			findViewById(R.id.add_another_class_container_id).setLayoutParams(
					contActParams);
			findViewById(R.id.view_schedule_container_id).setLayoutParams(
					contActParams);
			findViewById(R.id.enrollment_action_container_id).setLayoutParams(
					contActParams);
			
			findViewById(R.id.drop_action_container_id).setLayoutParams(
					contParamsVis);
		}
		else if (isAdd) {				
			findViewById(R.id.add_another_class_container_id).setLayoutParams(
					contActParams);
			findViewById(R.id.view_schedule_container_id).setLayoutParams(
					contActParams);
			findViewById(R.id.enrollment_action_container_id).setLayoutParams(
					contParamsVis);				
			findViewById(R.id.drop_action_container_id).setLayoutParams(
					contActParams);
		}
		else {
			findViewById(R.id.add_another_class_container_id).setLayoutParams(
					contActParams);
			findViewById(R.id.view_schedule_container_id).setLayoutParams(
					contActParams);
			findViewById(R.id.enrollment_action_container_id).setLayoutParams(
					contActParams);
			findViewById(R.id.drop_action_container_id).setLayoutParams(
					contActParams);
		}
	}

	/**
	 * Only inflates the layout; all setup is left to onResume, which runs after this.
	 */
	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		setContentView(R.layout.screen_enrollment_detail);

		// A null listener makes the container clickable, so taps on it stop there.
		findViewById(R.id.class_detail_container_id).setOnClickListener(null);
	}

	/**
	 * Header back buttons, search, schedule, drop and enroll each map to one action; other ids
	 * fall through and do nothing.
	 */
	@Override
	public void onClick(View view) {

		int id = view.getId();

		switch (id) {
		
		case R.id.action_header_navigation_id:
		case R.id.header_button_left_id:
			// Outside a result state, the classes list is told no refresh is needed, since nothing
			// changed.
			if (!(isAdded || isDropped || isCartAdded || isCartDropped)) ClassesScreen.needsRefresh = false;
			finish();
			break;

		case R.id.add_another_class_container_id:
		case R.id.enrollment_button1_id:	
			openEnrollmentSearch();
			break;
			
		case R.id.enrollment_button2_id:
		case R.id.view_schedule_container_id:
			openCourseRegistration();
			break;
			
		case R.id.drop_action_container_id:
			if (selectedClass != null) {
				// The related class number comes from the shared selectedClass and decides which
				// kind of drop warning confirmDrop shows.
				confirmDrop(PushNotificationStateStore.selectedClass.getString("relatedClassNo"));
			}
			break;

		case R.id.enrollment_action_container_id:
			if (selectedClass != null) {
				// The class being enrolled is published as selectedClass, and validateEnroll
				// and continueEnrollment read it from there.
				PushNotificationStateStore.selectedClass = selectedClass;
				validateEnroll();
			}
			break;

		}

	}

	/**
	 * After a cart add, removes the enrolled class from the cart, using the class's own career or,
	 * when that is blank, the selected term's career.
	 */
	private void startPostEnrollTask() {
		if (selectedClass != null && relatedEnabled) {
			String parseFilter = (String) selectedClass
					.parseData("acadCareer");
			String acadCareer = CommonUtils.isBlank(parseFilter) ? PushNotificationStateStore.selectedTerm.getAcadCareer()
					: parseFilter;
			PostEnrollTask task = new PostEnrollTask(EnrollmentDetailScreen.this,	serviceUrl, selectedClass, acadCareer);
			task.execute();
		}
	}

	/**
	 * Issues a drop-from-cart request for the class just enrolled, then, when the server answers
	 * with code 0, reloads the cart through loadRelatedClasses.
	 */
	private static class PostEnrollTask extends EnrollmentsTask.DropFromCartTask {

		private String term;
		private String career;
		private ClassEntry classRecord;
		private EnrollmentDetailScreen screen;

		public PostEnrollTask(EnrollmentDetailScreen screen, String serviceUrl,
				ClassEntry classRecord, String career) {
			super(screen, serviceUrl, classRecord.getInstitution(), classRecord
					.getTermNo(), classRecord.getClassNo(), career);

			this.term = serviceUrl;
						
			this.career = career;
			this.screen = screen;
			this.classRecord = classRecord;

		}

		@Override
		protected com.c.a.courses.Status dropFromCart(Object... params) {
			com.c.a.courses.Status status = null;
			try {
				status = super.dropFromCart(params);
				// Sleeps on the background thread after the request returns, which holds back
				// onPostExecute and the cart reload by two seconds.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				ThrowableExtension.printStackTrace(e);
			}
			return status;
		}

		protected void handleStatus(com.c.a.courses.Status status) {

			if (status != null) {

				Hashtable map = (Hashtable) status.get("status");

				if (map != null) {

					String responseCode = (String) map.get("responseCode");
					String message = (String) map.get("responseMessage");
					// Any non-zero code is ignored and the cart is left as it was.
					if (responseCode.equalsIgnoreCase("0")) {
						screen.loadRelatedClasses();
					}
				}
			}

		}		


		@Override
		protected Object doInBackground(Object[] params) {
			return dropFromCart(params);
		}


		@Override
		protected void onPostExecute(Object result) {
	
			handleStatus((com.c.a.courses.Status)result);
		}

	}

	/**
	 * Reloads the shopping cart for the selected term when the cart feature is enabled.
	 */
	private void loadRelatedClasses() {
		if (relatedEnabled) {
			RelatedClassesTask task = new RelatedClassesTask(EnrollmentDetailScreen.this, serviceUrl, PushNotificationStateStore.selectedTerm
						.getTermNo(), true);
				task.execute();		
			}
	}

	/**
	 * Refills the shared cartClasses list: it is cleared before the request and replaced by a copy
	 * of the result only when that result is non-empty, so a failed or empty load leaves it empty.
	 */
	private static class RelatedClassesTask extends EnrollmentsTask.ShoppingCartTask {

		private boolean refresh;
		private EnrollmentDetailScreen screen;
		public RelatedClassesTask(EnrollmentDetailScreen screen, String serviceUrl,
				String termNo, boolean refresh) {
			super(screen, serviceUrl, termNo, true);

			this.refresh = refresh;
			this.screen = screen;

		}

		@Override
		protected void onPreExecute() {
			PushNotificationStateStore.cartClasses.clear();
		}


		protected void onRelatedClassesLoaded(List<ClassEntry> classes) {

			// A closed activity leaves cartClasses cleared and unfilled.
			if (screen.isFinishing())
				return;
			if (classes != null && classes.size() > 0)
				PushNotificationStateStore.cartClasses = new ArrayList<ClassEntry>(
						classes);


		}

		@Override
		protected void onPostExecute(Object result) {
			onRelatedClassesLoaded((List<ClassEntry>) result);
		}		

	}	

	/**
	 * Formats each configured field of selectedClass into an HTML fragment: the field at position
	 * 1 goes to the title TextView, and every other field becomes an underlined bold heading
	 * followed by its value. Errors are printed, and the WebView stays hidden if one occurs before
	 * it is loaded.
	 */
	private void loadDescription() {

		try {

			String detailString = "<html><head></head><body><font color=\"#616161\"><br/>";

			Set<Entry<Integer, ArrayList<ListField>>> fields = CourseFormatter
					.findListFields(this, R.raw.enrollment_details).entrySet();
			for (Entry<Integer, ArrayList<ListField>> entry : fields) {

				ArrayList<ListField> dataFields = entry.getValue();
				if (dataFields != null) {

					for (ListField field : dataFields) {

						// The class record is wrapped as an Enrollment because the formatter reads
						// enrollment records.
						String data = CourseFormatter.formatCourseAttribute(
								EnrollmentDetailScreen.this, new Enrollment(selectedClass.getData()), field, false);

						if (!CommonUtils.isBlank(data)) {
							// Force spacing in description
							if (field.fieldName.equalsIgnoreCase("note")) {
								// Notes keep their line breaks, which HTML would otherwise
								// collapse.
								data = data.replace("\n", "<br>");
							}
							if (field.position != 1) {
								// Values joined with || are shown on separate lines under one
								// heading. Example: title Meets and data "Mon 9am||Wed 9am" give
								// the heading Meets:, then Mon 9am, a blank line and Wed 9am.
								if (data.contains("||")) {
									String[] tokens = data.split("\\|\\|");
									String temp = null;
									for (int i = 0; i < tokens.length; ++i) {
										if (tokens[i] == null)
											continue;

										if (CommonUtils.isBlank(temp))
											temp = "<font color=\"#000000\"><u><b>"
													+ (CommonUtils
															.isBlank(field.title) ? " "
															: (field.title + ":"))
													+ "</b></u></font><br/>"
													+ tokens[i] + "<br/>";
										else
											temp += ("<br/>" + tokens[i] + "<br/>");
									}
									if (!CommonUtils.isBlank(temp))
										detailString += (temp + "<br/>");
								} else
									detailString += ("<font color=\"#000000\"><u><b>"
											+ (CommonUtils.isBlank(field.title) ? " "
													: (field.title + ":"))
											+ "</b></u></font> "
											+ data
											+ "<br/><br/>");
							} else {
								((TextView) findViewById(R.id.news_detail_title_id))
										.setText(android.text.Html
												.fromHtml(data));
							}
						}
					}
				}
			}

			detailString += "</font></body></html>";

			WebView wv = (WebView) findViewById(R.id.news_detail_description_id);
			// A null base URL with inline data; UTF-8 is declared so non-ASCII text in the fields
			// renders correctly.
			wv.loadDataWithBaseURL(null, detailString, "text/html", "UTF-8", null);
			wv.setVisibility(View.VISIBLE);
			wv.setFocusableInTouchMode(false);
			// Together with onLongClick returning true, this stops text selection in the
			// description.
			wv.setOnLongClickListener(this);

			findViewById(R.id.news_detail_description_container_id)
					.setOnClickListener(null);

			if (isDrop) {
				
			// In drop mode selectedClass falls back to the current enrollment, so the
			// "isParent" check always has a record to read.
			if (PushNotificationStateStore.selectedClass == null) PushNotificationStateStore.selectedClass = new ClassEntry(
					enrollment.getData());
			String semiIndependent = PushNotificationStateStore.selectedClass.getString("isParent");				
			if (!CommonUtils.isBlank(semiIndependent) && semiIndependent.equals("N")) {
				classNavigator.setVisibility(View.GONE);
			}
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * On Yes, continues the enrollment with waitlisted still true, so the class is added to the
	 * waitlist.
	 */
	private DialogInterface.OnClickListener enrollConfirmListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (!dialog.equals(EnrollmentDetailScreen.this.dialog)) return;
			EnrollmentDetailScreen.this.dialog.dismiss();
			if (which == DialogInterface.BUTTON_POSITIVE) 
				continueEnrollment();			
			EnrollmentDetailScreen.this.dialog = null;
		}		
	};
	
	/**
	 * Confirms the co-requisite drop from confirmDrop: the shared selectedClass is dropped with
	 * intentClass's class number sent as its co-requisite.
	 */
	private DialogInterface.OnClickListener waitlistEnrollListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (!dialog.equals(EnrollmentDetailScreen.this.dialog)) return;
			EnrollmentDetailScreen.this.dialog.dismiss();
			if (which == DialogInterface.BUTTON_POSITIVE) {
				Enrollment record = new Enrollment(PushNotificationStateStore.selectedClass
						.getData());				
				new DropClassTask(EnrollmentDetailScreen.this,
						EnrollmentDetailScreen.this.dialog, serviceUrl, record, intentClass).execute();
			}
			EnrollmentDetailScreen.this.dialog = null;
		}		
	};
	
    /**
     * Requires the shared selectedClass to be set, which onClick does just before calling. A
     * relatedCount above 1 blocks the add with a message; for example 2 blocks it, while 1, blank
     * or unparseable input goes on. An open waitlist with open seats asks for confirmation; any
     * other case clears waitlisted and adds directly.
     */
    private void validateEnroll() {


			boolean tooManyCoreqs = false;
			waitlisted = EnrollmentsTask.isWaitListOpen(PushNotificationStateStore.selectedClass);
			String relatedCount = PushNotificationStateStore.selectedClass.getString("relatedCount");
			
			if (!CommonUtils.isBlank(relatedCount)) {
				try {
					tooManyCoreqs = (Integer.parseInt(relatedCount) > 1);
				}
				catch (NumberFormatException error) {
					// an unreadable count does not restrict enrollment
				}
			}
			
			if (tooManyCoreqs) {
				showMessage(getString(R.string.two_coreq_restriction_msg));
				return;
			}
			else if (waitlisted && EnrollmentsTask.hasOpenSeats(PushNotificationStateStore.selectedClass)) {
				dialog = DialogFactory.createTwoButtonDialog(this,  PushNotificationStateStore.selectedClass.getClassTitle() +" "+ getString(R.string.waiting_confirmation_msg)+"?",
						getString(R.string.yes),getString(R.string.no),enrollConfirmListener);
				dialog.show();
			}
			else {
				waitlisted = false;
				continueEnrollment();
			}
	}
	
	
	/**
	 * Decides whether the add needs a co-requisite step. With any enroll flag set,
	 * CoReqClassesScreen opens; otherwise AddClassTask adds the screen's enrollment. Exceptions
	 * are printed and nothing happens.
	 */
	private void continueEnrollment() {
		String hasRelatedEnrollClasses;
		String autoEnrollEnabled;
		try {
			if (PushNotificationStateStore.selectedClass != null) {
				hasRelatedEnrollClasses = PushNotificationStateStore.selectedClass
						.getString("hasRelatedEnrollClasses");
				autoEnrollEnabled = PushNotificationStateStore.selectedClass
						.getString("autoEnrollEnabled");

				boolean isEnrollmentAssigned = false;
				boolean isClassAssigned = false;
				boolean isRelatedAssigned = false;
				boolean isAutoEnrollAssigned = false;
				// A relatedClassNo with at least one non-blank flag decides from the flags alone,
				// autoEnrollEnabled first. Example: autoEnrollEnabled Y selects auto enroll, while
				// autoEnrollEnabled N with hasRelatedEnrollClasses Y selects related; both N set
				// nothing and lead to a plain add.
				if (!CommonUtils.isBlank(PushNotificationStateStore.selectedClass
						.getString("relatedClassNo"))
						&& (!CommonUtils.isBlank(autoEnrollEnabled) || !CommonUtils
								.isBlank(hasRelatedEnrollClasses))) {
					// a related class number decides from the class flags alone
					if (!CommonUtils.isBlank(autoEnrollEnabled) && autoEnrollEnabled.contains("Y")) isAutoEnrollAssigned = true; 
					else if (!CommonUtils.isBlank(hasRelatedEnrollClasses) && hasRelatedEnrollClasses.contains("Y")) 	isRelatedAssigned = true;
					

				}
				else {
					// Otherwise each auto-enroll entry's recordType is matched case-insensitively
					// against AUTO, COURSE, CLASS and RELATED; null entries and other types are
					// skipped.
					Object[] array = PushNotificationStateStore.selectedClass.getArray("classAutoEnrollList");
					if (array != null) {					
						for (int i = 0; i < array.length; i++) {
							Hashtable table = (Hashtable) array[i];
							if (table == null)
								continue;

							String rtype = (String) table.get("recordType");
							if (!CommonUtils.isBlank(rtype)) {
								if (rtype.equalsIgnoreCase("AUTO"))
									isAutoEnrollAssigned = true;
								else if (rtype.equalsIgnoreCase("COURSE"))
									isEnrollmentAssigned = true;
								else if (rtype.equalsIgnoreCase("CLASS"))
									isClassAssigned = true;
								else if (rtype.equalsIgnoreCase("RELATED"))
									isRelatedAssigned = true;
							}
						}
					}

				}

				if (isEnrollmentAssigned  || isClassAssigned ||	isRelatedAssigned || isAutoEnrollAssigned ) {
					// Clears the co-requisite screen's previous session before it is opened for
					// this class.
					CoReqClassesScreen.clearSession();
					Intent coreqIntent = new Intent(EnrollmentDetailScreen.this,	CoReqClassesScreen.class);

					coreqIntent.putExtra("com.dub.app.class.enroll", "A");
					// Auto and related enrollment show the multi-component banner text; course and
					// class assignments show the all-co-requisites text.
					if (isRelatedAssigned || isAutoEnrollAssigned) {
						coreqIntent.putExtra("com.dub.app.banner_title", getString(R.string.enrollment_add_course));
						coreqIntent.putExtra("com.dub.app.banner_secondtitle", getString(R.string.enroll_top_msg_course_mcomponents));
						coreqIntent.putExtra("com.dub.app.banner_thirdtitle", getString(R.string.enroll_low_msg_course_mcomponents));
					}
					else {
						coreqIntent.putExtra("com.dub.app.banner_title", getString(R.string.enrollment_add_course));
						coreqIntent.putExtra("com.dub.app.banner_secondtitle", getString(R.string.enroll_top_msg_all_corequisites));
						coreqIntent.putExtra("com.dub.app.banner_thirdtitle", 	getString(R.string.coreq_search_result_statement));
						
					}
					
					if (!CommonUtils.isBlank(enrollment.getTermNo()))
						coreqIntent.putExtra("com.dub.app.class.termNo", enrollment.getTermNo());

					coreqIntent.putExtra("track", "CoRequisite");
					// Goes through this class's startActivity override, so it is routed through
					// the sidebar activity when one exists.
					startActivity(coreqIntent);
					Analytics.getInstance().track(
                             "CoRequisite");

				} else {
					// The add goes through the screen's enrollment, while the co-requisite checks
					// above looked at selectedClass.
					AddClassTask task = new AddClassTask(EnrollmentDetailScreen.this, dialog, serviceUrl, enrollment, waitlisted);
					task.execute();
				}

			}

		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}	
	}
	
	/**
	 * Drops a class through the server, with an optional co-requisite class number sent alongside.
	 * On code 0 the screen switches to the drop result, leaving only the schedule button, and the
	 * enrollment lists are marked for reload; any other code shows the server message.
	 */
	private static class DropClassTask extends EnrollmentsTask.DropClassTask {		
		
		private EnrollmentList.Enrollment enrollment;
		private Dialog progressDialog;
		private EnrollmentDetailScreen screen;
		
		public DropClassTask(EnrollmentDetailScreen screen, Dialog dialog, String serviceUrl, EnrollmentList.Enrollment enrollment,
				Classes.ClassEntry coReq) {
			super(screen, serviceUrl, enrollment.getInstitution(), enrollment
					.getTermNo(), enrollment.getClassNo(), (coReq == null) ? null : coReq.getClassNo());
			this.screen = screen;
			this.enrollment = enrollment;
			this.progressDialog = dialog;
		}

		protected void handleStatus(com.c.a.courses.Status status) { 
			
			// progressDialog is the one created in onPreExecute, which replaced the dialog passed
			// to the constructor.
			if (progressDialog.isShowing()) progressDialog.dismiss();
			progressDialog = null;
			if (status == null) {
				Toast.makeText(screen,
						screen.getResources().getString(R.string.msg_network),
						Toast.LENGTH_SHORT).show();
				return;
			}

			Hashtable map = (Hashtable) status.get("status");
			String responseCode = null;
			if (map != null) {
				responseCode = (String) map.get("responseCode");
				String message = (String) map.get("responseMessage");
				// Only code 0 counts as a successful drop.
				if (responseCode.equalsIgnoreCase("0"))  {
					screen.isDropped = true;
					screen.updateButtonLayout();
					screen.findViewById(R.id.waitlist_indicator_container_id).setVisibility(View.GONE);
					screen.findViewById(R.id.waitlist_separator_id).setVisibility(View.GONE);
					
					screen.findViewById(R.id.header_button_left_id).setVisibility(
							View.INVISIBLE);
					screen.headerText.setText(screen.getString(R.string.drop_success_msg));
					screen.findViewById(R.id.add_another_class_container_id).setVisibility(View.GONE);
					screen.findViewById(R.id.view_schedule_container_id).setVisibility(View.VISIBLE);
					screen.findViewById(R.id.drop_action_container_id).setVisibility(View.GONE);
					screen.findViewById(R.id.enrollment_action_container_id).setVisibility(View.GONE);
					screen.refreshEnrollmentCaches();
					// Clearing the download list and forcing the next refresh makes
					// EnrollmentScreen fetch the enrollments again.
					PushNotificationStateStore.downloadList.clear();
					EnrollmentScreen.forceRefreshNext = true;
				}
				else {					
					screen.showMessage(screen.getString(R.string.drop_error_msg)+" "+enrollment.getClassTitle() + " : " + message);
				}
			}

		}	

		@Override
		protected void onPostExecute(Object result) {
			handleStatus((com.c.a.courses.Status) result);
		}

		@Override
		protected void onPreExecute() {
			progressDialog = DialogFactory.createProgressDialog(screen, screen.getString(R.string.please_wait), screen.getString(R.string.enrollment_dropping_msg)+" "+enrollment.getClassTitle());
			progressDialog.show();
		}
		
	}

	/**
	 * Adds the enrollment's class, or puts it on the waitlist when waitlist is true. Codes 0 and
	 * 201 both count as success, with 201 adding a warning to the header; any other code shows the
	 * server message.
	 */
	private static class AddClassTask extends EnrollmentsTask.AddClassTask {

		private EnrollmentList.Enrollment enrollment;
		private Dialog progressDialog;
		private EnrollmentDetailScreen screen;
		
		
		public AddClassTask(EnrollmentDetailScreen screen, Dialog dialog, String serviceUrl,
				EnrollmentList.Enrollment enrollment, boolean waitlist) {
			super(screen, serviceUrl, enrollment.getInstitution(), enrollment
					.getTermNo(), enrollment.getClassNo(), waitlist, null);
			this.screen = screen;
			this.enrollment = enrollment;
			this.progressDialog = dialog;
		}

		@Override
		protected void onPreExecute() {
			String message = screen.getString(R.string.enrollment_adding_msg)+" "+enrollment.getClassTitle();
			// Reads the static flag rather than the constructor argument, so the message follows
			// the screen's current waitlist state.
			if (EnrollmentDetailScreen.waitlisted) 
				message = screen.getString(R.string.waiting_adding_msg) +" "+ enrollment.getClassTitle()+" waitlist";
			progressDialog = DialogFactory.createProgressDialog(screen, screen.getString(R.string.please_wait), message);
			progressDialog.show();
		}

		protected void handleStatus(com.c.a.courses.Status status) {			
			
			if (progressDialog.isShowing()) progressDialog.dismiss();
			progressDialog = null;
			if (status == null) {
				Toast.makeText(screen,
						screen.getResources().getString(R.string.msg_network),
						Toast.LENGTH_SHORT).show();
				return;
			}

			Hashtable map = (Hashtable) status.get("status");
			String responseCode = null;
			if (map != null) {
				responseCode = (String) map.get("responseCode");
				String message = null;
				try {
					Object returnVal = map.get("responseMessage");				
					// The response message may come as a list, in which case only its first
					// element is shown; a cast failure leaves message null.
					if (returnVal instanceof ObjectList) message = (String)((ObjectList)returnVal).get(0); else message = (String)returnVal;									
				}
				catch (Exception e) {
					ThrowableExtension.printStackTrace(e);
				}
				boolean isAddedWithWarnings = responseCode.equalsIgnoreCase("201");
				if (responseCode.equalsIgnoreCase("0") || isAddedWithWarnings) {
					screen.isAdded = true;
					screen.updateButtonLayout();
					screen.findViewById(R.id.waitlist_separator_id).setVisibility(View.GONE);
					screen.findViewById(R.id.waitlist_indicator_container_id).setVisibility(View.GONE);
					
					screen.findViewById(R.id.header_button_left_id).setVisibility(
							View.INVISIBLE);
					String success = screen.getString(R.string.add_success_msg);
					if (isAddedWithWarnings) success += (". "+screen.getString(R.string.added_with_warning_msg));
					screen.headerText.setText(success);
					screen.findViewById(R.id.add_another_class_container_id)
							.setVisibility(View.VISIBLE);
					screen.findViewById(R.id.view_schedule_container_id).setVisibility(View.VISIBLE);
					screen.findViewById(R.id.drop_action_container_id).setVisibility(View.GONE);
					screen.findViewById(R.id.enrollment_action_container_id).setVisibility(View.GONE);
					screen.refreshEnrollmentCaches();
					// Only a cart add removes the class from the cart afterwards.
					if (screen.isShoppingCart) screen.startPostEnrollTask();
					screen.scrollToTop();
					
				}
				else {
					screen.showMessage(screen.getString(R.string.add_error_msg)+" "+enrollment.getClassTitle() + " : " + message);
				}
			}

		}		


		
		@Override
		protected void onPostExecute(Object result) {

			handleStatus((com.c.a.courses.Status) result);
		}
		
		

	}
	
	/**
	 * With a sidebar activity, remove chooses between startRoutedActivity and handleNewIntent.
	 * Without one, the target is brought forward, clearing the activities above it, and this
	 * screen closes.
	 */
	public void launchIntent(Intent intent, boolean remove) {
		
		if (PushNotificationStateStore.sideBarActivity != null) {
			if (remove) PushNotificationStateStore.sideBarActivity.startRoutedActivity(intent);
			else  PushNotificationStateStore.sideBarActivity.handleNewIntent(intent);
		} else {
			intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);			
			super.startActivity(intent);
			finish();
		}
	}
	
	/**
	 * When a sidebar activity exists it is closed instead of this screen, which matters for
	 * launchIntent and the failure paths in setUpViews.
	 */
	@Override
	public void finish() {
		if (PushNotificationStateStore.sideBarActivity != null)  {
			PushNotificationStateStore.sideBarActivity.finish();
		} else {
			super.finish();
		}		
	}
	
	/**
	 * Routed without removal, so the search opens through the sidebar's handleNewIntent.
	 */
	public void openEnrollmentSearch() {

		Intent dIntent = new Intent(EnrollmentDetailScreen.this,
				EnrollmentSearchScreen.class);
		dIntent.putExtra("track", "Enrollment Search");
		dIntent.putExtra("reuse", true);	
		dIntent.putExtra("cleartop", false);	
		launchIntent(dIntent, false);
	}

	/**
	 * The download list is cleared and a forced refresh is set before launch so the registration
	 * screen reloads the enrollments.
	 */
	public void openCourseRegistration() {

		Intent dIntent = new Intent(EnrollmentDetailScreen.this,
				EnrollmentScreen.class);
		PushNotificationStateStore.downloadList.clear();
		EnrollmentScreen.forceRefreshNext = true;
		dIntent.putExtra("track", "Course Registration");
		dIntent.putExtra("reuse", true);
		dIntent.putExtra("com.dub.app.refresh", true);

		launchIntent(dIntent, true);

	}
	
	/**
	 * Registered only on the description WebView in loadDescription.
	 */
	@Override
	public boolean onLongClick(View view) {
		// to override long clicking completely
		return true;
	}
	
	/**
	 * Backing out never asks the classes list to refresh, even after an add or drop.
	 */
	@Override
	public void onBackPressed() {
		ClassesScreen.needsRefresh = false;
		if (PushNotificationStateStore.sideBarActivity != null) 
				PushNotificationStateStore.sideBarActivity.finish();
		else super.onBackPressed();
	}


	/**
	 * Rebuilding on each resume picks up shared-state changes made while another screen was in
	 * front.
	 */
	@Override
	protected void onResume() {
		super.onResume();	
		setUpViews();
	}

	/**
	 * launchIntent calls super.startActivity directly to bypass this routing when no sidebar
	 * activity exists.
	 */
	@Override
	public void startActivity(Intent intent) {
		if (PushNotificationStateStore.sideBarActivity != null) 
			PushNotificationStateStore.sideBarActivity.handleNewIntent(intent);
		else super.startActivity(intent);
	}
}
