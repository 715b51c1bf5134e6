/*
 * Shows a student's enrolled classes for one term, with a term dropdown, action buttons for
 * search, shopping cart, planner, college scheduler and drop, and a list whose rows follow a
 * formatted field layout. Loading runs as a chain of background tasks, each started from the
 * previous one's completion callback: an optional institution lookup, then the term list, then the
 * class list for the chosen term, then the planner, then the shopping cart, then the campus list.
 * Results and selections live in static fields of PushNotificationStateStore and of this class, so
 * they outlive one screen instance and are read by the screens this one opens. A static loading
 * dialog covers the chain until the class list arrives, or inline progress does when reloadPending
 * is set.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayout;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.campus.app.analytics.Analytics;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.AcademicCareerList.AcademicCareer;
import com.c.a.courses.CampusList.Campus;
import com.c.a.courses.Classes;
import com.c.a.courses.Classes.ClassEntry;
import com.c.a.courses.EnrollmentList;
import com.c.a.courses.EnrollmentList.Enrollment;
import com.c.a.courses.Institution;
import com.c.a.courses.Planner.PlannerItem;
import com.c.a.courses.PlistDict;
import com.c.a.courses.Terms.Term;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.common.CourseFormatter;
import com.renrilor.south.florida.mobile.campuslife.common.CourseFormatter.ListField;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.NotificationDetailFragment;
import com.renrilor.south.florida.mobile.campuslife.enrollment.EnrolmentActionsPopUpWindow;
import com.renrilor.south.florida.mobile.campuslife.tasks.EnrollmentsTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.TermsTask;
import com.renrilor.south.florida.mobile.campuslife.widgets.BackgroundLayout;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.renrilor.south.florida.mobile.campuslife.widgets.PopupMenu;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * Activity that owns the term spinner, the class list adapter and every task callback. It handles
 * clicks on its buttons, rows and popup entries, spinner selections, and dismissal of the tasks'
 * error dialogs, which closes the screen.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
public class EnrollmentScreen extends AbstractListScreen implements View.OnClickListener, AdapterView.OnItemSelectedListener, DialogInterface.OnDismissListener {
	// Static, so other screens can read it. Term loads and refreshes reset it to true. It decides
	// whether detail screens get the drop mode extra, whether the overflow menu opens and whether
	// the search column takes width.
	public  static boolean 				searchEnabled = true;
	// When true, the term and class tasks show inline progress through showProgress instead of the
	// loading dialog. onCreate sets it when cached terms exist and no refresh is forced; it is
	// cleared when classes finish loading or when no terms are found.
	private static boolean reloadPending;
	// Taken from the intent's private-module flag. While it is set and the stored password is
	// blank, the term lookup, term list and class list callbacks send the user to login.
	private static boolean requiresAuth;
	// Looked up and wired again on every onResume by initActionsPopup; an open popup absorbs the
	// next back press.
	private        EnrolmentActionsPopUpWindow actionsPopup;
	private        PopupMenu overflowMenu;
	// Created once in onCreate; its rows are a snapshot of downloadList taken each time its
	// notifyDataSetChanged runs.
	private		   BaseAdapter					adapter						= null;
	private        String 						baseUrl;
	// Static progress dialog shared by all tasks. Each creator checks for null first, so only one
	// exists at a time, and onPause dismisses and drops it.
	public  static Dialog 						loadingDialog;        
	// Static so the inner task classes can enable or disable it; each onCreate replaces it with
	// the new layout's spinner.
	private static Spinner 						termSpinner;							
	private 	   ArrayAdapter<CharSequence> 	termAdapter 				= null; //Adapter for term dropdown
    // Rebuilt on every non-empty term load and read by onItemSelected to turn a chosen description
    // back into an ID; two terms with the same description keep only the later ID.
    public  static Map<String, String> 			termIdByName; //A Map of term descriptions to term IDs, based on the list of terms available in a school.
    // Maps an academic career code to its display text. It is created once and kept across
    // instances; the term list fills it with code-to-itself pairs when it is empty, and
    // TermMapLoadTask adds the real descriptions.
    public  static Map<String, String> 			termDisplayNames;
    private 	   LinearLayout 				emptySectionContainer;
    private 	   TextView 					emptySectionDetails;
	// When true, the header back button opens the home screen before closing this one.
	private 	   boolean 						returnToHome				= false;
	// Course ID and unique key from a push notification. After the class list loads, a non-blank
	// value opens that class's detail screen, and openClassDetail clears both once it finds a
	// match.
	private        String pushCourseId;
	private        String pushUniqueKey;
	// onCreate, onStart and refreshEnrollments keep it in step with the store's selected or
	// current term.
	private 	   String 						selectedTermId; //Identifier of the currently selected enrollment term.
	// Static and reset to false at the start of each onCreate before the setting is read, so
	// isShoppingCartEnabled reports the value from the most recently created screen.
	private static boolean 						shoppingCartEnabled;	
	private 	   TextView 					emptyView 					= null;
	private static String 						bannerTitle;
	// Lets onItemSelected ignore the first selection event after creation, so only later
	// selections start a reload.
	private 	   boolean 						termSpinnerReady 			= false;
	// Set from the intent's refresh extra or from forceRefreshNext. It is passed to the term and
	// class tasks and decides whether cached terms allow inline progress.
	private boolean refreshRequested = false;
	// Feature switches read from the course settings in onCreate; each one adds or removes a
	// button column in updateColumnWidths.
	private boolean plannerEnabled                                              = false,
			       swapEnabled								    =  false,
			       collegeSchedulerEnabled							=  false;
	
	//Enrollment window after the appointment start when the appointment has no end date.
	private final long termLengthMillis  = 1000L * 60 * 60 * 24 * 120;//120 days
	
	// One-shot flag: the next onCreate turns it into a forced refresh and clears it.
	public static boolean forceRefreshNext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be requested before setContentView; the screen draws its own header instead of the
		// window title.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.screen_enrollments);
		
		//Assume that the shopping cart is disabled, if it isn't, we'll find out below
		shoppingCartEnabled = false;

        //Pick up the configuration settings for this feature.
		PlistDict settings = ModuleConfig.getCourseSettings();
		
		//Parse values passed in the intent.
		final Intent queuedIntent = this.getIntent();
		// A non-blank banner title in the intent replaces the static title. Otherwise the title
		// kept from an earlier instance is used, or the default string on first use.
		final String intentBannerTitle = queuedIntent.getStringExtra("com.dub.app.banner_title");
		if(!CommonUtils.isBlank(intentBannerTitle)){
			bannerTitle = intentBannerTitle;
		}
		if(bannerTitle == null){
			bannerTitle = getString(R.string.enrollment_title);
		}
		
		final String buttonLabel = queuedIntent.getStringExtra("com.dub.app.banner_button_label");
		refreshRequested = queuedIntent.getBooleanExtra("com.dub.app.refresh", false);
		if(EnrollmentScreen.forceRefreshNext){
			refreshRequested = true;
			EnrollmentScreen.forceRefreshNext = false;
		}
		requiresAuth = queuedIntent.getBooleanExtra("com.dub.app.vanilla.module_private", false);
		
		//Put together the header based on the configured title and button label for this module.
		final String backButtonLabel = buttonLabel != null ? buttonLabel : getString(R.string.enrollment_back_label_button);
		// On a tablet opened from the side bar the plain header is used; everywhere else the
		// header also carries a back button with the configured label.
		if(isTabletLayout() && queuedIntent.getBooleanExtra("routeViaSideBar", false)){
			setupHeader(bannerTitle, EnrollmentScreen.this);
		}else{
			setupActionHeader(bannerTitle, backButtonLabel, EnrollmentScreen.this);
		}

		this.pushCourseId = null;
		this.pushUniqueKey = null;
		// Both push values stay null when the intent carries no extras.
		final Bundle extras = queuedIntent.getExtras();
		if(extras != null){
			pushCourseId = extras.getString("com.dub.app.vanilla.push_service_course_id");
			pushUniqueKey = extras.getString("com.dub.app.vanilla.push_notification_unique_key");
		}
		
		//Load the list format for enrollments
		CourseFormatter.loadListProperties(EnrollmentScreen.this, R.raw.enrollment_list);

		// The empty text view starts hidden; only a not-yet-open appointment puts text into it.
		emptyView = (TextView) findViewById(android.R.id.empty);
		emptyView.setVisibility(View.GONE);
		
		termSpinner = (Spinner) findViewById(R.id.enrollment_spinner_id);
		termSpinner.setOnItemSelectedListener(this);
		
		//Create a new ArrayAdapter so it can hold the available terms for this school.
		//Use a simple drop down view from Android SDK
		termAdapter = new ArrayAdapter<CharSequence>(getBaseContext(), R.layout.holo_simple_spinner_item);
		termAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);				
		
		//Bind the term adapter to the spinner
		termSpinner.setAdapter(termAdapter);
		termSpinner.setPrompt(getString(R.string.select_enrollment_term));
		
		//Container for the empty list message.
		emptySectionContainer = (LinearLayout) findViewById(R.id.enrollment_empty_section_details_id);
		emptySectionContainer.setVisibility(View.GONE);
		
		emptySectionDetails = (TextView) findViewById(R.id.empty_section_details_id);
		emptySectionDetails.setOnClickListener(null);
		
		// Created only once and shared across instances. Career names loaded earlier are therefore
		// reused, and loadEnrollmentTerm skips TermMapLoadTask while the map has entries.
		if(termDisplayNames == null){
			termDisplayNames = new HashMap<String, String>();
		}
		
		// The adapter shows no rows until its notifyDataSetChanged copies downloadList.
		adapter = new CourseListAdapter();
		setListAdapter(adapter);
		
		//Associate the proper buttons with this list screen.
		findViewById(R.id.enrollment_search_container_id).setOnClickListener(EnrollmentScreen.this);
		findViewById(R.id.enrollment_planner_container_id).setOnClickListener(EnrollmentScreen.this);
		findViewById(R.id.enrollment_shoppingcart_container_id).setOnClickListener(EnrollmentScreen.this);
		findViewById(R.id.enrollment_cscheduler_container_id).setOnClickListener(EnrollmentScreen.this);
		findViewById(R.id.enrollment_drop_container_id).setOnClickListener(EnrollmentScreen.this);
		
		//Set enabled buttons to be colored according to the top header configuration for actionbar overflow color.
		final LightingColorFilter colorFilter = new LightingColorFilter(Style.getActionbarOverflowColor(EnrollmentScreen.this), 0);
		
		//The image view rendering of the button.
		final ImageView enrollmentDropView = (ImageView) findViewById(R.id.enrollment_drop_view_id);
		// A lighting filter with a zero add color multiplies each icon's color channels by the
		// header overflow color, so white icon pixels take that color. The same filter is applied
		// to all five icons below.
		final Drawable dropDrawable = getResources().getDrawable(R.drawable.dropicon);
		dropDrawable.setColorFilter(colorFilter);
		enrollmentDropView.setImageDrawable(dropDrawable);
		
		final ImageView shoppingCartView = (ImageView) findViewById(R.id.enrollment_shoppingcart_view_id);
		final Drawable shoppingCartDrawable = getResources().getDrawable(R.drawable.shoppingcart);
		shoppingCartDrawable.setColorFilter(colorFilter);
		shoppingCartView.setImageDrawable(shoppingCartDrawable);
		
		final ImageView plannerView = (ImageView) findViewById(R.id.enrollment_planner_view_id);
		final Drawable plannerDrawable = getResources().getDrawable(R.drawable.myplannericon);
		plannerDrawable.setColorFilter(colorFilter);
		plannerView.setImageDrawable(plannerDrawable);
		
		final ImageView searchView = (ImageView) findViewById(R.id.enrollment_search_view_id);
		final Drawable searchDrawable = getResources().getDrawable(R.drawable.searchicon);
		searchDrawable.setColorFilter(colorFilter);
		searchView.setImageDrawable(searchDrawable);
		
		final ImageView callegeSchedulerView = (ImageView) findViewById(R.id.enrollment_cscheduler_view_id);
		final Drawable csDrawable = getResources().getDrawable(R.drawable.college_scheduler);
		csDrawable.setColorFilter(colorFilter);
		callegeSchedulerView.setImageDrawable(csDrawable);
		
		//Associate content descriptions for accessibility purposes.
		findViewById(R.id.enrollment_drop_container_id).setContentDescription(getString(R.string.enrollment_drop_button_content_desc));
		findViewById(R.id.enrollment_shoppingcart_container_id).setContentDescription(getString(R.string.enrollment_shopping_cart_button_content_desc));
		findViewById(R.id.enrollment_planner_container_id).setContentDescription(getString(R.string.enrollment_planner_button_content_desc));
		findViewById(R.id.enrollment_search_container_id).setContentDescription(getString(R.string.enrollment_search_button_content_desc));
		findViewById(R.id.enrollment_cscheduler_container_id).setContentDescription(getString(R.string.enrollment_cscheduler_button_content_desc));
		
		//A flag that is reset for each new instance of this screen.
		termSpinnerReady = false;
		
		//The base url of the enrollment service.
		baseUrl = settings.getString("url");
		
		//The 'shoppingCart' setting enables the shopping cart.
		final String shoppingCartProp = settings.getString("shoppingCart");
		// Only a case-insensitive "true" turns a feature on; a blank or any other value leaves it
		// off. The planner, swap and scheduler settings below follow the same rule.
		if(!CommonUtils.isBlank(shoppingCartProp) && shoppingCartProp.equalsIgnoreCase("true")){
			shoppingCartEnabled = true;
		}
		
		//The 'enablePlanner' setting enables the planner.
		plannerEnabled = false;
		final String plannerProp = settings.getString("enablePlanner");
		if(!CommonUtils.isBlank(plannerProp) && plannerProp.equalsIgnoreCase("true")){
			plannerEnabled = true;
		}
		
		resetProgress();
		
		//The 'enableSwapClass' setting enables swapping classes.
		swapEnabled = false;
		final String swapProp = settings.getString("enableSwapClass");
		if(!CommonUtils.isBlank(swapProp) && swapProp.equalsIgnoreCase("true")){
			swapEnabled = true;
		}
		
		//The 'enableCollegeScheduler' setting enables the college scheduler.
		collegeSchedulerEnabled = false;
		final String collegeProp = settings.getString("enableCollegeScheduler");
		if(!CommonUtils.isBlank(collegeProp) && collegeProp.equalsIgnoreCase("true")){
			collegeSchedulerEnabled = true;
		}
		
		// A term chosen earlier in the push state wins over the default term; the default is
		// copied into selectedTerm so later code can read it.
		if(PushNotificationStateStore.selectedTerm != null && (!CommonUtils.isBlank(PushNotificationStateStore.selectedTerm.getTermNo()))){
			selectedTermId = PushNotificationStateStore.selectedTerm.getTermNo();
		}else if(PushNotificationStateStore.currentTerm != null && (!CommonUtils.isBlank(PushNotificationStateStore.currentTerm.getTermNo()))){
			selectedTermId = PushNotificationStateStore.currentTerm.getTermNo();
			PushNotificationStateStore.selectedTerm = PushNotificationStateStore.currentTerm;
		}
		
		// Column widths are set now from the switches above and from whatever downloadList already
		// holds, before any load finishes.
		updateColumnWidths();
		
		//If an institution id can't be found, it must be fetched at this point.
		if(CommonUtils.isBlank(getInstitutionId())){
			// With no institution ID in memory or in the property store, the chain starts with the
			// institution lookup, whose callback then starts the term list.
			new TermLookupTask(EnrollmentScreen.this, baseUrl, false, refreshRequested).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
		}else{            
			//With cached terms and no forced refresh, show inline progress instead of the loading dialog.
			if(!PushNotificationStateStore.terms.isEmpty() && !refreshRequested){
				// ClassListTask clears this flag once the classes arrive.
				reloadPending = true;
			}
			
			//Load the list of terms.
			final TermListTask tTerms = new TermListTask(EnrollmentScreen.this, baseUrl, false, refreshRequested);
			tTerms.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
		}
	}
	
	// Last step of the load chain. It is reached from the shopping cart callback, or directly from
	// loadShoppingCart when the cart is off; a blank term ID skips it.
	private void loadCourseList(){
		//Load the campus list for the selected term.
		if(!CommonUtils.isBlank(selectedTermId)){
			final CourseInfoTask tCourseInfo = new CourseInfoTask(this, baseUrl, selectedTermId);
			tCourseInfo.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
		}
	}

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
    	super.onActivityResult(requestCode, resultCode, data);
    	// Matches the request code the college scheduler web screen was started with. Cookies are
    	// cleared, and updateShoppingCartCount sees the flag set at launch and reloads the cart.
    	if(requestCode == 4647){
		    //Returning from the college scheduler.
		    SettingsScreen.clearCookies();
		    PushNotificationStateStore.isDebugLogging = true;
		    updateShoppingCartCount();
    	}
    }
    
    // An open actions popup absorbs the back press. Otherwise this calls super.finish directly, so
    // the screen closes even in the tablet layout, where the overridden finish does nothing.
    @Override
	public void onBackPressed() {
		if(actionsPopup.isShowing()){
			actionsPopup.dismiss();
			return;
		}
		NotificationDetailFragment.postReturnEvent();
		super.finish();
	}

	// In the tablet layout the screen stays open. onBackPressed and the header back button call
	// super.finish to close it anyway.
	@Override
	public void finish() {
		//Only finish when not in the tablet layout.
		if(!isTabletLayout()){
			super.finish();
		}
	}


	// Single handler for the action buttons, list rows, popup entries and header buttons, chosen
	// by view ID. Most branches need a selected term before they open another screen.
	@Override
	public void onClick(View view) {
		Intent intent = null;
		switch(view.getId()){
		case R.id.enrollment_shoppingcart_container_id:
			// Copies each cart entry into listedClasses as a fresh ClassEntry built from its data,
			// clears any earlier selection and opens the class screen in cart mode. Nothing
			// happens while isActive() is true or when no term is selected.
			if(!isActive() && PushNotificationStateStore.selectedTerm != null){
				PushNotificationStateStore.listedClasses.clear();
				
				//Copy the shopping cart classes into listedClasses.
				for(ClassEntry entry: PushNotificationStateStore.cartClasses){
					final ClassEntry tokenRequest = new ClassEntry(entry.getData());
					PushNotificationStateStore.listedClasses.add(tokenRequest);
				}
				
				//Clear any previous class selection.
				if(EnrollmentClassesScreen.selectedClasses != null){
					EnrollmentClassesScreen.selectedClasses.clear();
				}
				intent = new Intent(this,EnrollmentClassesScreen.class);
				intent.putExtra("com.dub.app.class.enroll", "SC");
				intent.putExtra("track", "Enrollment ShoppingCart");
				intent.putExtra("com.dub.app.banner_title", getString(R.string.shopping_car_enrollment_title));
				startActivity(intent);
			}
			break;
		case R.id.enrollment_search_container_id:
			if(PushNotificationStateStore.selectedTerm != null){
				intent = new Intent(this,EnrollmentSearchScreen.class);
				intent.putExtra("com.dub.app.banner_title", getString(R.string.enrollment_search_title));
				intent.putExtra("track", "Enrollment Search");
				intent.putExtra("cleartop", false);
				startActivity(intent);
			}
			break;
		case R.id.enrollment_planner_container_id:
			if(PushNotificationStateStore.selectedTerm != null){
				intent = new Intent(this, EnrollmentPlannerScreen.class);
				// The planner screen receives the selected term's academic career.
				intent.putExtra("com.dub.app.class.acadCareer", PushNotificationStateStore.selectedTerm.getAcadCareer());
				intent.putExtra("track", "My Planner");
				startActivity(intent);
				Analytics.getInstance().trackScreen("My Planner");
			}
			break;
		case R.id.enrollment_drop_container_id:
			openDropScreen();
			break;
		case R.id.enrollment_cscheduler_container_id:
			// Opens the service base URL in the web screen and waits for a result. The store flag
			// set just after launch tells updateShoppingCartCount to reload the cart when the user
			// returns.
			if(PushNotificationStateStore.selectedTerm != null && collegeSchedulerEnabled){
				intent = new Intent(this, WebScreen.class);

				intent.putExtra("com.dub.app.banner_title", getString(R.string.enrollment_college_scheduler));
				intent.putExtra("com.dub.app.web_url", baseUrl);
				intent.putExtra("com.dub.app.web_load_custom_url", true);
				intent.putExtra("track", "College Scheduler");
				intent.putExtra("com.dub.app.mobile_ready", true);
				startActivityForResult(intent, 4647);                       
				Analytics.getInstance().trackScreen("CollegeScheduler");
				PushNotificationStateStore.isVibrateEnabled = true;
			}
			break;
		case R.id.courses_list_item_id:
			// Each row carries its Enrollment as the tag set in getView. selectedClass is cleared
			// so the detail screen works from the enrollment entry.
			PushNotificationStateStore.selectedEnrollmentEntry = (Enrollment) view.getTag();
			PushNotificationStateStore.selectedClass = null;
			if(PushNotificationStateStore.selectedEnrollmentEntry != null && PushNotificationStateStore.selectedTerm != null){
				intent = new Intent(this, EnrollmentDetailScreen.class);
				if(searchEnabled){
					intent.putExtra("com.dub.app.class.enroll", "D");
				}
				
				// The related class, when one is found among the loaded enrollments, travels to
				// the detail screen as JSON.
				Classes.ClassEntry relatedClass = findRelatedClass(PushNotificationStateStore.selectedEnrollmentEntry);
				if(relatedClass != null) {
					intent.putExtra("com.dub.app.class.object", relatedClass.toJson());
				}
				intent.putExtra("track", "Enrollment Detail");
				startActivity(intent);
				Analytics.getInstance().trackScreen("Enrollment Detail");
			}
			break;
		case R.id.popup_list_item_id:
			if(actionsPopup.isShowing()){
				actionsPopup.dismiss();
			}
			// Popup entries are tagged with their label text, so the tag is compared against the
			// drop and swap strings.
			final String tag = (String) view.getTag();
			if(getString(R.string.drop_class_enrollment).equals(tag)){
				openDropScreen();
			}else if (getString(R.string.swap_class_enrollment).equals(tag)) {

				// Swap needs loaded enrollments. Each one is copied into swappableClasses as a
				// ClassEntry before the swap screen opens; with none loaded the entry does
				// nothing.
				if(!PushNotificationStateStore.downloadList.isEmpty()){
					PushNotificationStateStore.swappableClasses.clear();
					for(Enrollment enroll: PushNotificationStateStore.downloadList){
						final ClassEntry entry = new ClassEntry(enroll.getData());
						PushNotificationStateStore.swappableClasses.add(entry);
					}

					intent = new Intent(this, SwapClassesScreen.class);
					intent.putExtra("com.dub.app.class.enroll", "S");
					intent.putExtra("track", "Swap Classes");
					intent.putExtra("com.dub.app.banner_title", getString(R.string.swap_enrollment_title));
					startActivity(intent);
				}

			}

			break;
		case R.id.header_refresh_view_id:
			if(!isActive()){
				refreshEnrollments();
			}
			break;		
		case R.id.header_overflow_view_id:
			// The overflow menu opens only while search is enabled.
			if(searchEnabled){
				showOverflowMenu(view);
			}
			break;
		case R.id.header_button_left_id:
		case R.id.action_header_navigation_id:
			// super.startActivity skips the side bar routing done by this class's startActivity.
			if(returnToHome){
				super.startActivity(new Intent(this, HomeScreen.class));
			}

			NotificationDetailFragment.postReturnEvent();
			super.finish();
			break;
		}
	}
	
	// Reads the enrollment's relatedClassNo and returns a ClassEntry built from the first loaded
	// enrollment whose class number matches it, ignoring case. A blank value, no match or an
	// exception gives null. Example: relatedClassNo "1234" matches an enrollment in downloadList
	// whose class number is "1234".
	private Classes.ClassEntry findRelatedClass(EnrollmentList.Enrollment entry){
		Classes.ClassEntry classEntry = null;
		
		try {
			//Read the related class number of this enrollment.
			final String relatedClassListId = (String) entry.parseData("relatedClassNo");
			
			//Compare it against the loaded enrollments.
			if(CommonUtils.isBlank(relatedClassListId) == false) {
				// Iterates an array copy of downloadList.
				final EnrollmentList.Enrollment[] classes = PushNotificationStateStore.downloadList.toArray(new EnrollmentList.Enrollment[] {});
				for(EnrollmentList.Enrollment cl:classes) {
					final String classId = cl.getClassNo();
					
					if(!CommonUtils.isBlank(classId) && classId.equalsIgnoreCase(relatedClassListId) ) {
						return new Classes.ClassEntry(cl.getData());
					}
				}
			}
		} catch (Exception e) {
			com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
		}
		
		return classEntry;
	}
    
    // Builds a fresh menu on each call: drop is always listed, swap only when it is enabled.
    private void showOverflowMenu(final View v){
		overflowMenu = PopupMenu.create(EnrollmentScreen.this);
		
		//Build data for menu pop up. Show only valid options.
		final List<String> menuEntries = new ArrayList<String>();
		menuEntries.add(getString(R.string.drop_class_enrollment));
		if(swapEnabled){
			menuEntries.add(getString(R.string.swap_class_enrollment));
		}
		
		overflowMenu.setItems(menuEntries.toArray(new String[0]));
		overflowMenu.showAtCorner(v);
	}
	
	// Registered on the tasks' error dialogs, so closing any of them closes this screen through
	// the overridden finish.
	@Override
	public void onDismiss(DialogInterface dialog) {
		finish();
	}


	// Loads planner items for the selected term and academic career. Its callback updates the
	// badge and then starts the shopping cart step of the chain.
	private static class PlannerTask extends EnrollmentsTask.PlannerTask{
		/**
		 * Static, so one planner error dialog is shared by all instances and is not shown twice.
		 */
		private static Dialog unableDialog;
        private boolean autoRefresh;
        private EnrollmentScreen screen;
		
		public PlannerTask(EnrollmentScreen context, String url, String institution, String institutionName, String term, boolean refresh) {
			super(context, url, institution, institutionName, term, refresh);
			this.autoRefresh = refresh;
            screen = context;
		}

		/**
		 * Appends every returned item to plannerItems, which onPreExecute emptied, so the list
		 * holds only this load's results; a null or empty result leaves it empty. The count badge
		 * is then updated and the cart loaded.
		 */
		protected void onPlannerCoursesLoaded(PlannerItem[] items) {
			if(screen.isFinishing()){
				return;
			}
			
			//Make local reference to planner items pending enrollment.
			if(items != null && items.length > 0){
				
				for(int i = 0; i < items.length; i++){
					final PlannerItem item = items[i];
					PushNotificationStateStore.plannerItems.add(item);
				}
			}
			
			screen.updatePlannerCount();
			screen.loadShoppingCart();
		}

		@Override
		protected void onPostExecute(Object items) {
			onPlannerCoursesLoaded((PlannerItem[]) items);
		}

		@Override
		protected void onPreExecute() {
			PushNotificationStateStore.plannerItems.clear();
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			// The error dialog appears only for a progress update whose values array is null, and
			// never while the screen is finishing.
			if(values != null){
				return;
			}
			if(screen.isFinishing()){
				return;
			}

			// A dialog already on screen is kept rather than stacked.
			if(unableDialog == null || !unableDialog.isShowing()){
				unableDialog = DialogFactory.createTwoButtonDialog(screen, 
						screen.getString(R.string.unable_course_msg), 
						screen.getString(R.string.close), null, null);
				unableDialog.setOnDismissListener(screen);
				unableDialog.show();
			}
		}		
	}
	
// Loads the shopping cart for the term and hands off to loadCourseList. updateShoppingCartCount
// also starts it directly after a return from the college scheduler.
public static class ShoppingCartTask extends EnrollmentsTask.ShoppingCartTask{
		private static Dialog unableDialog;
		private EnrollmentScreen context;
		private boolean refresh;
		
		public ShoppingCartTask(EnrollmentScreen context, String apiUrl, String selectedTermId, boolean rfrs) {
			super(context, apiUrl, selectedTermId, rfrs);
			this.context = context;
			this.refresh = rfrs;
		}

		/**
		 * cartClasses was cleared in onPreExecute, so a null or empty result leaves the cart
		 * empty, and a non-empty result replaces it with a copy of the list. Progress is hidden
		 * before the badge update.
		 */
		protected void onShoppingCartLoaded(List<ClassEntry> sections) {
			if(context.isFinishing()){
				return;
			}
			context.showProgress(false);
			
			if(sections != null && sections.size() > 0)
				PushNotificationStateStore.cartClasses = new ArrayList<ClassEntry>(sections);
			
			context.updateShoppingCartCount();
			context.loadCourseList();
		}

		@Override
		protected void onPostExecute(Object sections) {
			onShoppingCartLoaded((List) sections);
		}

		@Override
		protected void onPreExecute() {
			context.showProgress(true);
			PushNotificationStateStore.cartClasses.clear();
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {
			if(values != null){
				return;
			}else if(context.isFinishing()){
				return;
			}
			
			if(unableDialog == null || !unableDialog.isShowing()){
				unableDialog = DialogFactory.createTwoButtonDialog(context, 
						context.getString(R.string.unable_class_msg), 
						context.getString(R.string.close), null, null);
				unableDialog.setOnDismissListener(context);
				unableDialog.show();
			}
		}
	}
	public static boolean isShoppingCartEnabled(){
		return shoppingCartEnabled;
	}
	
	// Item ID 100 is the refresh entry. The menu and onMenuItemSelected check the same store flag,
	// so the entry exists and works only while that flag is false.
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		if(!PushNotificationStateStore.isNotificationsEnabled)
		{
			menu.add(0, 100, 0, R.string.refresh).setIcon(android.R.drawable.ic_popup_sync);
		}

		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		if(!PushNotificationStateStore.isNotificationsEnabled && item.getItemId() == 100)
			refreshEnrollments();

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//Swallow long presses of the menu key.
		if(keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()){
			// Returning true consumes the long press so the framework does not act on it.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
    // Clears the selected course ID. While loading, or with enrollments loaded, the empty message
    // container is hidden. Otherwise its text is set to name the selected term, or to the no-term
    // message, and its visibility is left as it was.
    @Override
    protected void onResume() {
		super.onResume();
        PushNotificationStateStore.selectedCourseId = null;
        
		if(isActive() || (!PushNotificationStateStore.downloadList.isEmpty()))
		{
	        emptySectionContainer.setVisibility(View.GONE);
		}
		else
		{
            String noTerm = getString(R.string.msg_no_enrollment_term);
			if(PushNotificationStateStore.selectedTerm != null){
                String termDetails = PushNotificationStateStore.selectedTerm.getTermDescr();
			    emptySectionDetails.setText(getString(R.string.msg_no_enrollment_classes) + ' ' + termDetails);
			}else{
			    emptySectionDetails.setText(getString(R.string.enrollment_no_term_msg));
			} 
		}

		// Bound again on every resume so the popup's swap entry follows swapEnabled.
		initActionsPopup();
	}

	@Override
	protected void onPause() {
		// The dialog is static and was built on this activity, so it is dismissed and dropped
		// before the screen leaves the foreground; the next task creates a new one.
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}

		loadingDialog = null;
		super.onPause();
	}
	
	// Caches the institution ID in the store. When the cached value is blank it is read from the
	// property store, which can also be blank, and in that case onCreate starts TermLookupTask.
	public static String getInstitutionId(){
		//Read the institution id from the property store unless it is already known.
		if(CommonUtils.isBlank(PushNotificationStateStore.institutionId)){
			PushNotificationStateStore.institutionId = PropertyStore.getInstance().getProperty("com.dub.app.vanilla.enrollment_institution");
		}
		
		return PushNotificationStateStore.institutionId;
	}

	/**
	 * Used to look up the institution if it can't be found in the app settings.
	 */
	public class TermLookupTask extends TermsTask.InstitutionTask {
		private EnrollmentScreen context;
		private String termId;
		private boolean refresh;
		private boolean loadOnly;
		
		public TermLookupTask(EnrollmentScreen context, String apiUrl, boolean loadOnly, boolean rfrs) {
			super(context, apiUrl);
			this.context = context;
			// termId receives the service URL given to the constructor, and it is passed on as the
			// URL of the term list task.
			this.termId = apiUrl;
			this.refresh = rfrs;
			this.loadOnly = loadOnly;
		}

		/**
		 * With a found institution the term list starts with the same load and refresh flags.
		 * Without one the loading dialog is closed and the term spinner disabled, leaving the
		 * screen without terms.
		 */
		protected void onSessionChecked(Institution institution) {
			//A private module without a stored password needs a new login.
			if(requiresAuth && CommonUtils.isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"))){
				context.redirectToLogin();
				return;
			}
			
			if(institution != null){
				new TermListTask(context, termId, loadOnly, refresh).execute();
			}else{
				if(loadingDialog != null && loadingDialog.isShowing()){
					loadingDialog.dismiss();
				}
				loadingDialog = null;
				termSpinner.setEnabled(false);
			}
		}

		@Override
		protected void onPostExecute(Object institution) {
			onSessionChecked((Institution) institution);
		}
		
		@Override
		protected void onPreExecute() {
			// Creates the shared dialog only when no other task has, and shows it only if it is
			// not already showing.
			if(loadingDialog == null){
				loadingDialog = DialogFactory.createProgressDialog(EnrollmentScreen.this, 
						context.getString(R.string.please_wait), context.getString(R.string.enrollment_loading_msg));
			}
			
			if(!loadingDialog.isShowing()){
				loadingDialog.show();
			}
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {
		}
	}
	
	// Fetches academic careers so termDisplayNames gets real descriptions; loadEnrollmentTerm
	// starts it only while that map is empty.
	public static class TermMapLoadTask extends EnrollmentsTask.AcadCareersTask{

		private EnrollmentScreen callback;
		private String termId;
		
		public TermMapLoadTask(EnrollmentScreen callback, String url, String instId,
				String termId, boolean noAuth) {
			super(callback, url, instId, termId, noAuth);
			this.callback = callback;
			this.termId = termId;
		}
		
		/**
		 * Fills career display names for the selected term, or currentTerm when none is
		 * selected, from the sorted term items.
		 */
		protected void fillTermDisplayNames(Map<String, TreeSet<AcademicCareer>> termCareers) {
			// Careers come from sortedTermItems, keyed by term number. currentTerm's number is
			// used when selectedTermId is null. An empty map, or no entry for the key, adds
			// nothing.
			if(!PushNotificationStateStore.sortedTermItems.isEmpty()){
				final String primaryKey = callback.selectedTermId != null ? callback.selectedTermId : PushNotificationStateStore.currentTerm.getTermNo();
				final TreeSet<AcademicCareer> tmpCareers = PushNotificationStateStore.sortedTermItems.get(primaryKey);
				
				//Map each career code of the term to its description.
				if(tmpCareers != null){
					for(AcademicCareer cr : tmpCareers){
						termDisplayNames.put(cr.getCode(), cr.getDescription());
					}
				}
				
			}
		}
		
		@Override
		protected void onPostExecute(Object termCareers) {
			fillTermDisplayNames((Map) termCareers);
		}
	}
	
	// Campus list request for the selected term, started by loadCourseList as the last task of the
	// load chain.
	public class CourseInfoTask extends EnrollmentsTask.CampusListTask{

		public CourseInfoTask(Context context, String apiPath, String instId) {
			super(context, apiPath, instId);
		}

		protected void indexByCampusCode(Campus[] campusList) {}

		@Override
		protected void onPostExecute(Object campusList) {
			indexByCampusCode((Campus[]) campusList);
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {
		}
	}
	
	// Loads the term list, fills the spinner and the term maps, picks a current term when none is
	// known, then calls loadEnrollmentTerm. With no terms it shows the no-term message instead.
	public class TermListTask extends TermsTask	{
		private Dialog unableDialog;
        private boolean refresh;
        private EnrollmentScreen screen;

    	TermListTask(EnrollmentScreen screen, String url, boolean loadingOnly, boolean refresh) {
			super(screen, url, loadingOnly);
	        this.screen = screen;
            this.refresh = refresh;
		}
		
		protected void onTermsLoaded(Term[] terms) {
			if(screen.isFinishing()){
				return;
			}else if(reloadPending){
				screen.showProgress(false);
			}
			
			/* For empty or invalid term lists, let the user know something is wrong.
			 * If this is a private module without a stored password, go to the login.
			 */
			if(terms != null && terms.length > 0){
				// Rebuilt from scratch on each non-empty load.
				termIdByName = new HashMap<String, String>();
				// Records whether careers were known before this load, so code-to-itself entries
				// are added only when the map started out empty.
				boolean loadedDisplayNames = !termDisplayNames.isEmpty();
				
				//Default to the first element in the term array.
				int currentItem = 0;

				//Determine the current term for this school: the first term that has begun and not yet ended.
				if(CommonUtils.isBlank(selectedTermId) && PushNotificationStateStore.currentTerm == null){
					// Runs only when no term was chosen earlier. It picks the first term whose
					// begin is before now and whose end is at or after now, else the first term.
					// Example: terms A (January to May) and B (June to August) with now in July
					// give index 1, B; with now in September neither matches and A is used. The
					// pick becomes both currentTerm and selectedTerm.
					Term thisTerm = null;
					for(int i=0; i<terms.length; i++){
						thisTerm = terms[i];
                        final long beginDate = thisTerm.getTermBeginDate();
						final long endDate = thisTerm.getTermEndDate();
						final long timeNow = System.currentTimeMillis();
						
						if((beginDate < timeNow) && (endDate >= timeNow)){
							currentItem = i;
							break;
						}
					}
					PushNotificationStateStore.currentTerm = terms[currentItem];
					PushNotificationStateStore.selectedTerm = PushNotificationStateStore.currentTerm;
	                selectedTermId = PushNotificationStateStore.currentTerm.getTermNo();
				}		
				
				int termCount = terms.length;
				int selectedTerm = 0;
				Term tm;
				// Each term adds its description to the spinner, a description-to-ID pair to
				// termIdByName and itself to the store's term list, which onPreExecute emptied.
				for(int j=0; j<termCount; j++){
					tm = terms[j];
					final String termDescription = tm.getTermDescr();
					final String acadCareerDescr = tm.getAcadCareer();
					
					termIdByName.put(termDescription, tm.getTermNo());
					
					//Remember the spinner position of the selected term.
					if( (selectedTerm == 0) && (tm.getTermNo().equals(selectedTermId))){
						// The spinner position is the adapter count read before the add. It stays
						// 0 when nothing matches or when the match is the first entry. Example: an
						// empty adapter and a match on the third term give position 2.
						selectedTerm = termAdapter.getCount();
					}
					
					termAdapter.add(termDescription);
					
					if(loadedDisplayNames == false && (!CommonUtils.isBlank(acadCareerDescr))){					
						termDisplayNames.put(acadCareerDescr, acadCareerDescr);
					}
					
					PushNotificationStateStore.terms.add(tm);
				}
				// The load continues through loadEnrollmentTerm, not through the spinner listener.
				termSpinner.setSelection(selectedTerm);
				screen.loadEnrollmentTerm();
			}else{
				// No terms: the dialog and the inline progress flag are cleared, the spinner is
				// disabled and the no-term message is shown.
				if(loadingDialog != null && loadingDialog.isShowing()){
					loadingDialog.dismiss();
				}
				loadingDialog = null;
				reloadPending = false;
				termSpinner.setEnabled(false);
				
				screen.emptyView.setVisibility(View.GONE);
				if(screen.emptySectionDetails != null){
					getString(R.string.msg_no_enrollment_term);
					screen.emptySectionDetails.setText(EnrollmentScreen.this.getString(R.string.enrollment_no_term_msg));
				}
				screen.emptySectionContainer.setVisibility(View.VISIBLE);
				
				//A private module without a stored password needs a new login.
				if(requiresAuth && CommonUtils.isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"))){
					screen.redirectToLogin();
				}
			}
		}

		@Override
		protected void onPostExecute(Object terms) {
			onTermsLoaded((Term[]) terms);
		}
		
		@Override
		protected void onPreExecute() {
			// The store's term list is emptied before the request so the callback can append to it
			// without duplicates.
			screen.emptyView.setVisibility(View.GONE);
			PushNotificationStateStore.terms.clear();
			// With reloadPending the list's inline progress is used and no dialog is created.
			if(reloadPending){
				screen.showProgress(true);
				return;
			}
			
			if(loadingDialog == null || !loadingDialog.isShowing()){
				if(loadingDialog == null){
					loadingDialog = DialogFactory.createProgressDialog(EnrollmentScreen.this, 
							screen.getString(R.string.please_wait), screen.getString(R.string.enrollment_loading_msg));
				}
				
				if(!loadingDialog.isShowing()){
					loadingDialog.show();
				}
			}
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {
			// As in the other tasks, only a null values array shows the error dialog, and its
			// dismissal closes the screen.
			if(values != null){
				return;
			}
			if(screen.isFinishing()){
				return;
			}

			if(unableDialog == null || !unableDialog.isShowing()){
				unableDialog = DialogFactory.createTwoButtonDialog(screen, 
						screen.getString(R.string.unable_enrollment_msg), 
						screen.getString(R.string.close), null, null);
				unableDialog.setOnDismissListener(screen);
				unableDialog.show();
			}
		}		
	};

	// Looks up the popup in the layout, makes this screen its delegate and hides its swap entry
	// unless swap is enabled. It then makes the actions button open the popup and hides the header
	// overflow icon.
	private void initActionsPopup(){
		actionsPopup = (EnrolmentActionsPopUpWindow) findViewById(R.id.actionsView);
		actionsPopup.setDelegate(EnrollmentScreen.this);
		actionsPopup.findViewWithTag(getString(R.string.swap_class_enrollment)).setVisibility(swapEnabled ? View.VISIBLE : View.GONE);
		final BackgroundLayout.CustomButton actionBtn = (BackgroundLayout.CustomButton) findViewById(R.id.actions);
		actionBtn.setVisibility(View.VISIBLE);
		actionBtn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				actionsPopup.show();
			}
		});
		
		//Hide overflow view for header
		findViewById(R.id.header_overflow_view_id).setVisibility(View.GONE);
	}
	
	// Maps the chosen description back to a term ID through termIdByName and reloads. The first
	// event only sets the ready flag. Example: choosing "Fall" with termIdByName holding "Fall" to
	// "2208" sets selectedTermId to "2208".
	@Override
	public void onItemSelected(AdapterView<?> parentView, View selectedView, int pos, long id) {
		if(termSpinnerReady){
			final String termDescription = parentView.getItemAtPosition(pos).toString();
			if(!CommonUtils.isBlank(termDescription)){
				selectedTermId = termIdByName.get(termDescription);
				refreshEnrollments();
			}
		}
		
		termSpinnerReady = true;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}
	
	// Chooses what to show for the selected term. With neither a selected nor a current term
	// number it shows the no-term message; when the term's appointment has not opened it shows the
	// opening date; otherwise it starts a class list load. It also falls back to currentTerm for
	// selectedTermId and selectedTerm and starts TermMapLoadTask when career names are missing.
	private void loadEnrollmentTerm(){
		searchEnabled = true; //May have changed from a previous view state.
		
		if(CommonUtils.isBlank(selectedTermId) && (PushNotificationStateStore.currentTerm == null || CommonUtils.isBlank(PushNotificationStateStore.currentTerm.getTermNo()))){
			if(loadingDialog != null && loadingDialog.isShowing()){
				loadingDialog.dismiss();
			}
			loadingDialog = null;
			reloadPending = false;
			
			emptyView.setVisibility(View.GONE);
			if(emptySectionDetails != null){
                String noTerm = getString(R.string.msg_no_enrollment_term);
                String termDetails = PushNotificationStateStore.selectedTerm != null 
                                   ? PushNotificationStateStore.selectedTerm.getTermDescr() 
                                   : noTerm ; 
                 
				emptySectionDetails.setText(getString(R.string.msg_no_enrollment_classes) + ' ' + termDetails);
			}
			emptySectionContainer.setVisibility(View.VISIBLE);
		}else{
			
			String primaryKey = selectedTermId != null ? selectedTermId : PushNotificationStateStore.currentTerm.getTermNo();// Get the default term Id
			if(CommonUtils.isBlank(selectedTermId)){
				selectedTermId = primaryKey;
			}
			
			if(PushNotificationStateStore.selectedTerm == null){
				PushNotificationStateStore.selectedTerm = PushNotificationStateStore.currentTerm;
			}
			//load additional term name values if necessary
			if(termDisplayNames.isEmpty()){
				TermMapLoadTask tMapTask = new TermMapLoadTask(this, baseUrl,  getInstitutionId(), selectedTermId, false);
				tMapTask.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
			}
            // The appointment is a string table inside the term. Its startEnable and end values
            // are compared with System.currentTimeMillis, so they are epoch milliseconds.
            final Hashtable<String, String> sessionInfo = (Hashtable<String,String>) PushNotificationStateStore.selectedTerm.get("Appointment");
			if(sessionInfo != null){				
				final long startEnable = CommonUtil.parseLongOrZero(sessionInfo.get("startEnable"));
				final long termBeginDate = CommonUtil.parseLongOrZero(sessionInfo.get("end"));
				// A zero end falls back to startEnable plus termLengthMillis, which is 120 days of
				// 86,400,000 ms, or 10,368,000,000 ms. Example: startEnable 1,000,000,000,000 with
				// end 0 gives endDate 1,010,368,000,000.
				final long endDate = termBeginDate == 0 ? startEnable + termLengthMillis : termBeginDate;
				
				//Enrollment is ongoing, so display the classes.
				if((System.currentTimeMillis() > startEnable && (System.currentTimeMillis() <= endDate))){
					ClassListTask cTask = new ClassListTask(this, baseUrl, selectedTermId, refreshRequested);
					cTask.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
					
				}else{
					if(System.currentTimeMillis() > startEnable){
						ClassListTask cTask = new ClassListTask(this, baseUrl, selectedTermId, refreshRequested);
						cTask.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
						
					}else{						
						//Enrollment has not opened yet: show the date and time it starts.
						final SimpleDateFormat sdf = new SimpleDateFormat();
						sdf.applyPattern("MM/dd/yyyy");
						final String date = sdf.format(new Date(startEnable));
						sdf.applyPattern("HH:mm a");
						final String time = sdf.format(new Date(startEnable));
						final boolean is24HourFormat = new DateFormat().is24HourFormat(this);
						
						// The time uses a 12-hour pattern with AM/PM, or the 24-hour pattern when
						// the device is set to 24-hour time. Example: a start at 14:30 on a
						// 12-hour device reads 02:30 PM.
						sdf.applyPattern("hh:mm a");
						if(is24HourFormat){
							sdf.applyPattern("HH:mm a");
						}
						
						final String formattedTime = sdf.format(new Date(startEnable));
						// {0} in the message takes the month/day/year date and {1} the formatted
						// time.
						emptyView.setText(getString(R.string.msg_enrollment_date).replace("{0}", date).replace("{1}", formattedTime));
						
						// The early return skips the class list load, so the columns are updated
						// and the dialog closed here.
						searchEnabled = true;
						updateColumnWidths();
						// Hide loading dialog
						if(loadingDialog != null && loadingDialog.isShowing()){
							loadingDialog.dismiss();
						}						
						loadingDialog = null;
						return;
					}
				}	 
			}else{
				//Without appointment data, load the classes.
				ClassListTask cTask = new ClassListTask(this, baseUrl, selectedTermId, refreshRequested);
				cTask.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
			}
		}
	}
	
	// Shares the button bar width among the enabled columns by layout weight: search plus each
	// enabled cart, planner and scheduler column, while disabled columns and drop get weight 0.
	// Example: cart on, planner off, scheduler on gives 3 + 1 - 1 = 3 columns at .33 each; all
	// three off gives 1 column at weight 1; all on gives 4 at .25.
	private void updateColumnWidths(){		
		LinearLayout.LayoutParams indcatorParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0f);
		
		//Get the total number of columns.
		final int defaultColCount = 3;
		int colCount = shoppingCartEnabled ? defaultColCount + 1 : defaultColCount;
		colCount = plannerEnabled ? colCount : colCount - 1;
		colCount = collegeSchedulerEnabled ? colCount : colCount - 1;
		float colWeight = 1f;
		switch(colCount){
		case 1:
			break;
		case 2:
			colWeight = .5f;
			break;
		case 3:
			colWeight = .33f;
			break;
		default:
			colWeight = .25f;
			break;
		}
		
		LinearLayout.LayoutParams columnParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, colWeight);
		LinearLayout.LayoutParams searchParams = columnParams;
		// A disabled search column collapses to zero weight while the others keep their share.
		if(!searchEnabled){
			searchParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0f);
		}
		findViewById(R.id.enrollment_search_container_id).setLayoutParams(searchParams);
		
		//Set the overall width of the shoppingcart column.
		if(shoppingCartEnabled){
			findViewById(R.id.enrollment_shoppingcart_container_id).setLayoutParams(columnParams);
		}else{
			findViewById(R.id.enrollment_shoppingcart_container_id).setLayoutParams(indcatorParams);
		}
		
		//Set the overall width of the planner column.
		if(plannerEnabled){
			findViewById(R.id.enrollment_planner_container_id).setLayoutParams(columnParams);
		}else{
			findViewById(R.id.enrollment_planner_container_id).setLayoutParams(indcatorParams);
		}
		
		//Set the overall width of the college scheduler column.
		if(collegeSchedulerEnabled){
			findViewById(R.id.enrollment_cscheduler_container_id).setLayoutParams(columnParams);
		}else{
			findViewById(R.id.enrollment_cscheduler_container_id).setLayoutParams(indcatorParams);
		}
		
		//The drop column takes no share of the width.
		findViewById(R.id.enrollment_drop_container_id).setLayoutParams(indcatorParams);
		
		//Add the appropriate header overflow action for courses.
		if(searchEnabled && PushNotificationStateStore.downloadList.size() > 0){
			// The first argument is true only when search is enabled and downloadList has entries.
			setHeaderButtonsVisible(true, true, false);
		}else{
			setHeaderButtonsVisible(false, true, false);
		}
		
		// The header overflow icon stays hidden whichever branch ran above.
		findViewById(R.id.header_overflow_view_id).setVisibility(View.GONE);
	}
	
	// Chain step after the planner. With the cart enabled the cart task runs and continues to
	// loadCourseList; otherwise loadCourseList runs now. A blank term ID stops the chain.
	private void loadShoppingCart(){
		if(!CommonUtils.isBlank(selectedTermId)){
			
			//Load the shopping cart first if it is enabled, otherwise go on with the course list
			if(!shoppingCartEnabled){
				loadCourseList();
			}else{
				//Load the list of shopping cart courses, then load the course info list
				ShoppingCartTask tShoppingCart = new ShoppingCartTask(this, baseUrl, selectedTermId, true);
				tShoppingCart.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
			}
		}
	}
	
	// Chain step after the class list. The planner task runs when it is enabled and a term is
	// selected, and its callback calls loadShoppingCart; otherwise the cart step runs now.
	private void loadPlannerIfNeeded(){
		//Load the planner if enabled, otherwise continue with the shopping cart
		if(!CommonUtils.isBlank(selectedTermId)){
			if(plannerEnabled && PushNotificationStateStore.selectedTerm != null){
				PlannerTask tPlanner = new PlannerTask(this, baseUrl, EnrollmentScreen.getInstitutionId(), 
						PushNotificationStateStore.selectedTerm.getAcadCareer(), selectedTermId, true);
				tPlanner.execute();
            }else{
			    loadShoppingCart();
    		}
		}
	}
	
	// Runs on every return to the screen. It re-enables the spinner, syncs selectedTermId with the
	// store's selected or current term as onCreate does, refreshes the list from downloadList and
	// updates both badges.
	@Override
	protected void onStart() {
		super.onStart();
		
		//Re-enable the term spinner.
		termSpinner.setEnabled(true);
		
		//Set the currently selected primary session key if possible.
		if(PushNotificationStateStore.selectedTerm != null && (!CommonUtils.isBlank(PushNotificationStateStore.selectedTerm.getTermNo()))){
			selectedTermId = PushNotificationStateStore.selectedTerm.getTermNo();
		}else if(PushNotificationStateStore.currentTerm != null && (!CommonUtils.isBlank(PushNotificationStateStore.currentTerm.getTermNo()))){
			selectedTermId = PushNotificationStateStore.currentTerm.getTermNo();
			PushNotificationStateStore.selectedTerm = PushNotificationStateStore.currentTerm;
		}
		
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
		
		//Reset the planner count
		updatePlannerCount();
		
		//Update the shopping cart count.
		updateShoppingCartCount();
	}

	// The badge shows the planner item count and is hidden at zero.
	void updatePlannerCount(){
		if(PushNotificationStateStore.plannerItems.size() == 0){
			((TextView) findViewById(R.id.plannerCount)).setVisibility(View.GONE);
		}else{
			((TextView) findViewById(R.id.plannerCount)).setText("" + PushNotificationStateStore.plannerItems.size());
			((TextView) findViewById(R.id.plannerCount)).setVisibility(View.VISIBLE);
		}
	}
	
	// Consumes the store flag set when the college scheduler opened: the badge is hidden and the
	// cart reloaded, and the reload's callback shows the new count. With the flag set and the cart
	// off, the flag is only cleared. Without the flag the badge shows the cart size and is hidden
	// at zero.
	void updateShoppingCartCount(){
		if(PushNotificationStateStore.isVibrateEnabled){
			PushNotificationStateStore.isVibrateEnabled = false;
			
			if (shoppingCartEnabled) {
				((TextView) findViewById(R.id.shoppingcartCount)).setVisibility(View.GONE);
				
				//Reload the shopping cart after returning from the college scheduler
				ShoppingCartTask tShoppingCart = new ShoppingCartTask(this, baseUrl, selectedTermId, true);
				tShoppingCart.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
			}
		}else{
			final int shoppingCartClassCount = PushNotificationStateStore.cartClasses.size();
			if(shoppingCartClassCount == 0){
				((TextView) findViewById(R.id.shoppingcartCount)).setVisibility(View.GONE);
			}else{
				((TextView) findViewById(R.id.shoppingcartCount)).setText("" + shoppingCartClassCount);
				((TextView) findViewById(R.id.shoppingcartCount)).setVisibility(View.VISIBLE);
			}
		}
	}
	
	// Loads the term's enrollments into downloadList and ends the loading indicator. It then shows
	// the list or the empty message, and afterwards either sends the user to login, opens a pushed
	// class or continues the chain to the planner.
	private class ClassListTask extends EnrollmentsTask	{
        private boolean refresh;
        private EnrollmentScreen screen;
        private Dialog unableDialog;
		
		public ClassListTask(EnrollmentScreen screen, String apiPath, String term, boolean refresh) {
			super(screen, apiPath, term, refresh);
			this.screen = screen;
            this.refresh = refresh;
		}

		protected void onClassesLoaded(List<Enrollment> sections) {
			if(screen.isFinishing()){
				return;
			}else if(reloadPending){
				screen.showProgress(false);
			}else{
				if(loadingDialog != null && loadingDialog.isShowing()){
					loadingDialog.dismiss();
				}
			}
			loadingDialog = null;
			reloadPending = false;
			updateColumnWidths(); //Handle columns and search button for loaded list, invalid term and empty state
			// The adapter copies downloadList in its notifyDataSetChanged, so the returned list is
			// used here only for the empty check.
			if(sections != null && sections.size() > 0){
				//Show the loaded classes.
				screen.adapter.notifyDataSetChanged();
			}else{
				screen.emptyView.setVisibility(View.GONE);
				if(screen.emptySectionDetails != null){
					final String noTerm = getString(R.string.msg_no_enrollment_term);
					String termDetails = noTerm;
					if(PushNotificationStateStore.selectedTerm != null){
						termDetails = PushNotificationStateStore.selectedTerm.getTermDescr();	
					}
				    screen.emptySectionDetails.setText(EnrollmentScreen.this.getString(R.string.msg_no_enrollment_classes) + ' ' + termDetails);
				}
				screen.emptySectionContainer.setVisibility(View.VISIBLE);
			}
			
			//A private module without a stored password needs a new login.
			if(requiresAuth && CommonUtils.isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"))){
				// Login comes first. A pushed class detail comes next, and when that branch runs,
				// this load does not start the planner and cart steps.
				screen.redirectToLogin();
			}else if( (!CommonUtils.isBlank(pushCourseId)) || (!CommonUtils.isBlank(pushUniqueKey)) ) {

				//Open the class named by the push notification
				openClassDetail(pushCourseId, pushUniqueKey);
			}else{
				screen.loadPlannerIfNeeded();
			}
		}

		@Override
		protected void onPostExecute(Object sections) {
			onClassesLoaded((List) sections);
		}
		
		@Override
		protected void onPreExecute() {
			// downloadList is emptied before the request so rows from the previous term are not
			// shown with the new ones.
			PushNotificationStateStore.downloadList.clear();
			
			screen.emptyView.setVisibility(View.GONE);
			screen.emptySectionContainer.setVisibility(View.GONE);
			if(reloadPending){
				screen.showProgress(true);
				return;
			}
			
			if(loadingDialog == null || !loadingDialog.isShowing()){
				if(loadingDialog == null){
					loadingDialog = DialogFactory.createProgressDialog(EnrollmentScreen.this, 
							screen.getString(R.string.please_wait), screen.getString(R.string.enrollment_loading_msg));
				}
				
				if(!loadingDialog.isShowing()){
					loadingDialog.show();
				}
			}
		}
		
		@Override
		protected void onProgressUpdate(Object... values) {
			if(values != null){
				return;
			}
			if(screen.isFinishing()){
				return;
			}

			if(unableDialog == null || !unableDialog.isShowing()){
				unableDialog = DialogFactory.createTwoButtonDialog(screen, 
						screen.getString(R.string.unable_course_msg), 
						screen.getString(R.string.close), null, null);
				unableDialog.setOnDismissListener(screen);
				unableDialog.show();
			}
		}		
	};
	
	// Saves a null password preference. It then either resets the side bar's activity group for
	// this screen's track, or hands this intent to the home screen as pending and calls the
	// overridden finish, which leaves the screen open in the tablet layout. Exceptions are only
	// printed.
	private void redirectToLogin(){
		try {
			
			final String clearPassword = null;
			PushNotificationStateStore.savePushPreference(EnrollmentScreen.this, "com.dub.app.auth_password", clearPassword);
			
			if(PushNotificationStateStore.sideBarActivity != null){
				PushNotificationStateStore.sideBarActivity.resetActivityGroup(getIntent().getStringExtra("track"));
			}else{
				HomeScreen.pendingIntent = getIntent();
				finish();	
			}								
		} catch (Exception e) {
			com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
		}
	}	
	
	// Rows come from a snapshot array of downloadList taken in notifyDataSetChanged. The field
	// layout is parsed from the enrollment list resource once and reused.
	private class CourseListAdapter extends BaseAdapter	{
		private Enrollment[]  classes;
        /**
         * Each entry is one row of the item grid with one or two fields; an entry with more fields
         * uses only the first two.
         */
        private Map<Integer, ArrayList<ListField>> groupedCourses;
		
		@Override
		public int getCount() {
			if(classes == null) {
				return 0;
			}
			return classes.length;
		}

		@Override
		public Object getItem(int pos) {
			if(classes == null) {
				return null;
			}
			return classes[pos];
		}

		@Override
		public long getItemId(int pos) {
			return pos;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			
			// New rows get this screen as their click listener; recycled rows keep the one they
			// already have.
			if(row == null) {
				row = getLayoutInflater().inflate(R.layout.widget_flex_grid_item_courses, null);
				row.setOnClickListener(EnrollmentScreen.this);
			}
			
			if(classes.length < 1){
				return row;
			}
			
			final View listview = row.findViewById(R.id.courses_list_item_id);
			listview.setOnClickListener(EnrollmentScreen.this);
			
			TextView label = (TextView) listview.findViewById(R.id.courses_list_item_text1_id);
			GridLayout layout = (GridLayout)listview.findViewById(R.id.courses_list_grid_id);
			// The grid is emptied first because recycled rows still hold the previous item's
			// cells. Without a field layout only the class title is shown.
			if (layout != null) {
				layout.removeAllViews();
				if(groupedCourses == null){
				    label.setText(classes[position].getClassTitle());
				}else if (!groupedCourses.isEmpty()) {
					layout.setRowCount(groupedCourses.size());
				    layout.setColumnCount(2);
				    
				    for(Map.Entry<Integer, ArrayList<ListField>> line: groupedCourses.entrySet()){
						ArrayList<ListField> fields = line.getValue();
						
						if (fields.size() > 1) {
							String value1 = CourseFormatter.formatCourseAttribute(EnrollmentScreen.this, classes[position], fields.get(0), true);
							String value2 = CourseFormatter.formatCourseAttribute(EnrollmentScreen.this, classes[position], fields.get(1), true);
							
							//Position 1 is the row title, other fields go into the grid.
							if(fields.get(0).position == 1){
								label.setText(value1);
							}else{	
								CourseFormatter.addEnrollmentGridPair(EnrollmentScreen.this, layout, R.layout.widget_flex_list_grid_item,
										classes[position], value1, value2, fields.get(0), fields.get(1));
							}
						}else if(fields.size() == 1){
							String value = CourseFormatter.formatCourseAttribute(EnrollmentScreen.this, classes[position], fields.get(0), true);
							
							//Position 1 is the row title, other fields go into the grid.
							if(fields.get(0).position == 1){
								label.setText(value);
							}else{						
								CourseFormatter.addEnrollmentGridCell(EnrollmentScreen.this, layout, R.layout.widget_flex_list_grid_item,
										classes[position], value, fields.get(0));
							}
						}
				    }
				}
			}
			
			//Show wait list image as necessary.
			final ImageView img = (ImageView)row.findViewById(R.id.waiting_image_id);
			// The wait-list icon is hidden on every bind so a recycled row never keeps it. It is
			// shown when isWaitListOpen reports an open wait list for a ClassEntry built from the
			// row's data.
			img.setVisibility(View.GONE);
			final ClassEntry tmpEntry = new ClassEntry(classes[position].getData());
			final boolean waitList = EnrollmentsTask.isWaitListOpen(tmpEntry);

			if (waitList) {
				img.setVisibility(View.VISIBLE);
			}
			
			// onClick reads this tag to find the tapped enrollment.
			listview.setTag(classes[position]);
			return row;
		}

		/**
		 * Takes a fresh copy of downloadList before the list redraws, so changes to the store
		 * appear only after this is called.
		 */
		@Override
		public void notifyDataSetChanged() {
			classes = PushNotificationStateStore.downloadList.toArray(new EnrollmentList.Enrollment[0]);
			if(groupedCourses == null){
				groupedCourses = CourseFormatter.findListFields(EnrollmentScreen.this, R.raw.enrollment_list);
			}
			super.notifyDataSetChanged();
		}
	}

	// Copies each loaded enrollment into listedClasses as a ClassEntry, clears earlier selections
	// and opens the class screen in drop mode, with the term description in its title. With no
	// enrollments nothing happens, and any exception is only printed.
	private void openDropScreen() {
		try {
			if(PushNotificationStateStore.downloadList.isEmpty()) {
				return;
			}
			
			PushNotificationStateStore.listedClasses.clear();
			for(Enrollment dl:PushNotificationStateStore.downloadList)
			{
				final ClassEntry tmpEntry = new ClassEntry(dl.getData());
				PushNotificationStateStore.listedClasses.add(tmpEntry);
			}
			
			
			if(EnrollmentClassesScreen.selectedClasses != null)
			{
				EnrollmentClassesScreen.selectedClasses.clear();
			}
			Intent i = new Intent(this,EnrollmentClassesScreen.class);
			
			i.putExtra("com.dub.app.class.enroll", "D");
			i.putExtra("track", "Enrollment Classes");
			i.putExtra("com.dub.app.banner_title", getString(R.string.drop_enrollment_title) + " - " + PushNotificationStateStore.selectedTerm.getTermDescr());
			startActivity(i);
		} catch (Exception e) {

			com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
		}
	}
	
	// Clears the loaded classes and the list, then reloads. With no terms cached, the whole term
	// list is fetched again. Otherwise selectedTerm is looked up among the cached terms by term
	// number, ignoring case, with currentTerm as the fallback, and its appointment decides between
	// loading classes and showing the opening date, as in loadEnrollmentTerm.
	private void refreshEnrollments()
	{
		searchEnabled = true;
		termSpinner.setEnabled(true);
		emptySectionContainer.setVisibility(View.GONE);
		PushNotificationStateStore.downloadList.clear();
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}
		
		//If no previous request for enrollment terms was made, initialize a request for them
		if(PushNotificationStateStore.terms.isEmpty()){
			// Forces a refresh; the task's callback then calls loadEnrollmentTerm.
			new TermListTask(EnrollmentScreen.this, baseUrl, false, true).execute();
		}else{
			if(!CommonUtils.isBlank(selectedTermId)){
				//Look up the selected term among the loaded terms.
				PushNotificationStateStore.selectedTerm = null;
				for(int i=0; i<PushNotificationStateStore.terms.size(); i++){
					Term t = PushNotificationStateStore.terms.get(i);
					if((t.getTermNo().equalsIgnoreCase(selectedTermId))){
						PushNotificationStateStore.selectedTerm = t;
						break;
					}
				}
				
				//Provide a backup and ensure selectedTerm is not null
				if(PushNotificationStateStore.selectedTerm == null){
					PushNotificationStateStore.selectedTerm = PushNotificationStateStore.currentTerm;
				}
			}else{
				// With no selected term, currentTerm becomes the selection; this reads
				// currentTerm without a null check.
				PushNotificationStateStore.selectedTerm = PushNotificationStateStore.currentTerm;//Default to the current/default term....
				selectedTermId = PushNotificationStateStore.currentTerm.getTermNo();
			}
    		
    		if(PushNotificationStateStore.selectedTerm != null){
    			final Hashtable<String, String> sessionInfo = (Hashtable<String,String>) PushNotificationStateStore.selectedTerm.get("Appointment");
    			if(sessionInfo != null){
    				final long startEnable = CommonUtil.parseLongOrZero(sessionInfo.get("startEnable"));
    				final long termBeginDate = CommonUtil.parseLongOrZero(sessionInfo.get("end"));
    				final long endDate = termBeginDate == 0 ? startEnable + termLengthMillis : termBeginDate;
    				
    				//Enrollment is ongoing, display the class list.
    				if(System.currentTimeMillis() > startEnable && (System.currentTimeMillis() <= endDate)){
    					// A refresh always passes true as the class task's refresh flag.
    					ClassListTask cTask = new ClassListTask(this, baseUrl, selectedTermId, true);
    					cTask.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
    					
    				//Otherwise, show the date and time when enrollment opens.
    				}else{
    					if(System.currentTimeMillis() > startEnable){
    						ClassListTask cTask = new ClassListTask(this, baseUrl, selectedTermId, true);
    						cTask.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
    					}else{
    						final SimpleDateFormat sdf = new SimpleDateFormat();
    						sdf.applyPattern("MM/dd/yyyy");
    						final String date = sdf.format(new Date(startEnable));
    						sdf.applyPattern("HH:mm a");
    						final String time = sdf.format(new Date(startEnable));
    						final boolean is24HourFormat = new DateFormat().is24HourFormat(this);
    						sdf.applyPattern("hh:mm a");
    						if(is24HourFormat){
    							sdf.applyPattern("HH:mm a");
    						}
    						final String formattedTime = sdf.format(new Date(startEnable));
    						emptyView.setText(getString(R.string.msg_enrollment_date).replace("{0}", date).replace("{1}", formattedTime));
    						searchEnabled = true;
    						updateColumnWidths();
    						
    						if(loadingDialog != null && loadingDialog.isShowing()){
    							loadingDialog.dismiss();
    						}
    						loadingDialog = null;
    						return;
    					}
    				}
    			}else{ //Without appointment data, load the classes.
    				ClassListTask cTask = new ClassListTask(this, baseUrl, selectedTermId, true);
    				cTask.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
    			}
    		}
		}
	}
	
// Finds the first loaded enrollment whose course ID or uniqueId matches the pushed values,
// ignoring case; a blank pushed value never matches. On a match it opens the detail screen as a
// row tap does and clears the pushed values from the fields and the intent, so later loads do not
// open it again. With no match nothing happens and the values remain.
public void openClassDetail(String pushCourseId, String pushUniqueKey ){
		
		Enrollment enrollClass = null;
		
		//Convert to an array to filter for selectedCourse Id.
		final Enrollment[] classArray = PushNotificationStateStore.downloadList.toArray(new Enrollment[] {});
		String tmpCourseId = null,
               tmpUniqueKey = null;
		
		for(Enrollment el:classArray){
			tmpCourseId = el.getCourseId();
			tmpUniqueKey = el.getString("uniqueId");
			
			// && binds tighter than ||, so either pair matches on its own. Example: a blank
			// pushCourseId and pushUniqueKey "K1" match only an enrollment whose uniqueId is "k1"
			// or "K1".
			if( (!CommonUtils.isBlank(pushCourseId)) && (pushCourseId.equalsIgnoreCase(tmpCourseId)) || 
				(!CommonUtils.isBlank(pushUniqueKey)) && (pushUniqueKey.equalsIgnoreCase(tmpUniqueKey))){
				enrollClass      = el;
				break;
			}
		}

		if(enrollClass != null){
			PushNotificationStateStore.selectedEnrollmentEntry = enrollClass;
			PushNotificationStateStore.selectedClass = null;
			Intent i;
			if(PushNotificationStateStore.selectedEnrollmentEntry != null && PushNotificationStateStore.selectedTerm != null){
				i = new Intent(this, EnrollmentDetailScreen.class);
				if(searchEnabled) {
					i.putExtra("com.dub.app.class.enroll", "D");
				}
				Classes.ClassEntry tempEntry = findRelatedClass(PushNotificationStateStore.selectedEnrollmentEntry);
				if(tempEntry != null){
					i.putExtra("com.dub.app.class.object", tempEntry.toJson());
				}
				
				this.pushCourseId = null;
				this.pushUniqueKey = null;
				
				this.getIntent().removeExtra("com.dub.app.vanilla.push_service_course_id");
				this.getIntent().removeExtra("com.dub.app.vanilla.push_notification_unique_key");
				
				i.putExtra("track", "Enrollment Detail");
				startActivity(i);
				Analytics.getInstance().trackScreen("Enrollment Detail");
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The refresh extra defaults to true when absent, and the enrollments for the current
		// selection are reloaded.
		refreshRequested = getIntent().getBooleanExtra("com.dub.app.refresh", true);
		refreshEnrollments();
	}
	
	@Override
	public void startActivity(Intent intent) {
		// When a side bar activity exists, launches are handed to its handleNewIntent; otherwise
		// they start normally. startActivityForResult and the super calls in onClick bypass this
		// routing.
		if(PushNotificationStateStore.sideBarActivity != null){
			PushNotificationStateStore.sideBarActivity.handleNewIntent(intent);
			return;
		}
		super.startActivity(intent);
	}
}
