/*
 * Lists class records for one of five modes picked by the "com.dub.app.class.enroll" extra: drop,
 * add search, shopping cart, swap cart or swap. Rows come from the static classRecords list, which
 * the background loaders refill from search pages, enrollments or the cart. ClassesAdapter copies
 * that list only when notifyDataSetChanged runs. A checked radio sets selectedRecord; the action
 * buttons then add to or delete from the cart, drop, or enroll. Enroll and swap first fetch class
 * details, then check co-requisites and the waitlist before enrolling or opening another screen.
 * PushNotificationStateStore carries the current class, term and listed classes between these
 * steps and screens, and activeDialog tracks the dialog the listeners answer.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v7.widget.GridLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.Classes.ClassEntry;
import com.c.a.courses.EnrollmentList.Enrollment;
import com.c.a.courses.PlistDict;
import com.c.a.courses.Status;
import com.c.a.courses.Terms.Term;
import com.c.a.util.CommonUtils;
import com.c.a.util.ObjectList;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.common.CourseFormatter;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletCoReqClassesScreen;
import com.renrilor.south.florida.mobile.campuslife.tasks.EnrollmentsTask;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * List of Classes: 
 * .  Shopping Cart   
 * .  Drop Classes 
 * .  Add Classes
 *    Prerequisite to Add: Class Details  
 */
public class ClassesScreen extends AbstractListScreen implements DialogInterface.OnDismissListener, View.OnClickListener, AdapterView.OnItemSelectedListener {

	/**
	 * Total reported with the first search page; the scroll listener and loadNextPage request
	 * another page only while fewer items than this are loaded.
	 */
	private int totalCount;
	/**
	 * Upper bound on listed items. onCreate replaces it with CommonUtil.getMaxPagingResults(), and
	 * the adapter takes a fresh snapshot only while it is nonzero.
	 */
	private int maxResults = 300;
	/**
	 * Progress footer, attached only while a page after the first is loading.
	 */
	private LinearLayout footerView;

	private BaseAdapter adapter = null;
	private TextView emptyView = null;
	private TextView headerText;
	/**
	 * Mode flags come from the enroll extra ("D", "A", "SC", "SWSC", "SWS"). isDropped and isAdded
	 * are set after a cart delete or add succeeds, and they choose the mode openDetail sends.
	 */
	private boolean isDrop = false;
	private boolean isAdd = false;
	private boolean isDropped = false;
	private boolean isAdded = false;
	private boolean isShoppingCart = false;
	private boolean isSwapCart = false;
	private boolean isSwap = false;
	/**
	 * Copied from EnrollmentScreen in onCreate; it decides the add-mode button layout and whether
	 * cart reloads and enroll-from-cart run at all.
	 */
	private boolean shoppingCartEnabled = false;
	/**
	 * Static, set by startAdd or startSwapAdd, read by EnrollClassLoader for its progress text,
	 * and passed to the enroll request.
	 */
	private static boolean waitlisted;

	/**
	 * The row whose radio is checked. onStart clears it, and the add, delete, drop and enroll
	 * buttons do nothing while it is null.
	 */
	private ClassEntry selectedRecord;
	private static Spinner termSpinner;
	private String termNo;
	private ArrayAdapter<String> termAdapter = null;
	/**
	 * False until the spinner's first onItemSelected call. That call only arms this flag, so only
	 * later selections reload the cart.
	 */
	private boolean termSpinnerReady = false;
	/**
	 * Set by onItemSelected just before a cart reload, so ShoppingCartLoader shows the progress
	 * view for that reload and then clears the flag.
	 */
	private static boolean reloadPending;
	/**
	 * Term descriptions in the order of PushNotificationStateStore.terms. onItemSelected and
	 * onResume map between these names and term numbers.
	 */
	private ArrayList<String> termDisplayNames = new ArrayList<String>();	

	/**
	 * The one dialog the listeners below act on. Each listener ignores clicks from any other
	 * dialog and sets this back to null when done.
	 */
	private static Dialog activeDialog;
	private String baseUrl;
	private String screenTitle;

	/**
	 * Rows per search page, used by the scroll trigger and by selectionFor to place the list after
	 * a page is appended.
	 */
	private int pageSize = 30;
	private int pageNumber = 1;
	private boolean loadingMore = false;
	/**
	 * When true, onCreate reloads from the network instead of reusing cached records. Only the
	 * paths that reach the end of onCreate set it back to true.
	 */
	public static boolean needsRefresh = true;
	/**
	 * Static and shared with the static loader classes. It is often replaced rather than changed,
	 * so the adapter sees changes only through notifyDataSetChanged.
	 */
	public static List<ClassEntry> classRecords;
	private LinearLayout emptySectionContainer;
	private TextView emptySectionDetails;

	/**
	 * Closes the plain message dialog that showMessage opens.
	 */
	private DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (dialog.equals(activeDialog)) {
				activeDialog.dismiss();
				activeDialog = null;
			}
		}

	};

	/**
	 * Answers the drop question for a class that has no related class; "yes" starts a single-class
	 * drop.
	 */
	private DialogInterface.OnClickListener dropConfirmListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (dialog.equals(activeDialog)) {
				activeDialog.dismiss();

				if (DialogInterface.BUTTON_POSITIVE == which) {

					if(PushNotificationStateStore.selectedClass != null){
						// The drop acts on the class stored in selectedClass. If none is stored,
						// confirming does nothing.
						PushNotificationStateStore.selectedEnrollmentEntry = new Enrollment(PushNotificationStateStore.selectedClass.getData());
						// The dialog passed here is only a placeholder; DropClassLoader shows its
						// own progress dialog in onPreExecute and closes it when the result
						// arrives.
						new DropClassLoader(ClassesScreen.this, activeDialog, baseUrl, PushNotificationStateStore.selectedEnrollmentEntry, null).execute();						
					}
				}
				activeDialog = null;
			}
		}
	};

	/**
	 * Answers the waitlist question that startAdd or startSwapAdd asks. Any answer other than
	 * "yes" ends the flow with nothing started.
	 */
	private DialogInterface.OnClickListener waitlistConfirmListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (dialog.equals(activeDialog)) {
				activeDialog.dismiss();

				if (DialogInterface.BUTTON_POSITIVE == which) {

					// After the waitlist question, add and shopping-cart modes continue the
					// enrollment, and swap modes continue the swap.
					if(isAdd || isShoppingCart){
						enrollOrCoReq();
					}
					else if(isSwapCart || isSwap){
						startSwap();
					}
				}
				activeDialog = null;
			}
		}
	};

	/**
	 * Answers the co-requisite drop question; "yes" drops the selected class together with its
	 * related class found in listedClasses.
	 */
	private DialogInterface.OnClickListener coreqDropListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (dialog.equals(activeDialog)) {
				activeDialog.dismiss();

				if (DialogInterface.BUTTON_POSITIVE == which) {
					Enrollment drop = new Enrollment(PushNotificationStateStore.selectedClass.getData());
					ClassEntry co = findRelatedClass(PushNotificationStateStore.selectedClass);
					// When no related class is found, co is null and the drop task receives null
					// as the second class number.
					new DropClassLoader(ClassesScreen.this, activeDialog, baseUrl, drop, co).execute();
				}
				activeDialog = null;
			}
		}
	};	

	@Override
	protected void onCreate(Bundle b) {
		// The mode flags and screen title must be set before applyActionWeights and the header
		// texts that depend on them.
		super.onCreate(b);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_classes);

		// classRecords is static and outlives a screen, so it is created only on first use and may
		// still hold the last screen's rows until a branch below replaces them.
		if(classRecords == null){
			classRecords = new ArrayList<ClassEntry>();
		}

		this.shoppingCartEnabled = EnrollmentScreen.isShoppingCartEnabled();

		PlistDict courseSettings = ModuleConfig.getCourseSettings();
		String backTitle = getIntent().getStringExtra("com.dub.app.banner_button_label");

		int flags = getIntent().getFlags();
		String classes = getIntent().getStringExtra("com.dub.app.class.enroll");
		// Compared without regard to case. At most one flag is true; a missing or unknown extra
		// leaves all false, and the screen takes the add-search branch below.
		isDrop = classes != null && classes.equalsIgnoreCase("D");
		isAdd = classes != null && classes.equalsIgnoreCase("A");
		isShoppingCart = classes != null && classes.equalsIgnoreCase("SC");
		isSwapCart = classes != null && classes.equalsIgnoreCase("SWSC");
		isSwap = classes != null && classes.equalsIgnoreCase("SWS");
		isDrop = classes != null && classes.equalsIgnoreCase("D");
		isAdd = classes != null && classes.equalsIgnoreCase("A");
		isShoppingCart = classes != null && classes.equalsIgnoreCase("SC");
		isSwapCart = classes != null && classes.equalsIgnoreCase("SWSC");
		isSwap = classes != null && classes.equalsIgnoreCase("SWS");

		if (backTitle == null) {
			getString(R.string.enrollment_back_label_button);
		}

		screenTitle = getIntent().getStringExtra("com.dub.app.banner_title");
		screenTitle = screenTitle != null ? screenTitle : getString(R.string.enrollment_title);

		termNo = getIntent().getStringExtra("com.dub.app.class.termNo");
		// Falls back to the stored term when the intent gives no term number.
		if(CommonUtils.isBlank(termNo) && PushNotificationStateStore.selectedTerm != null){
			termNo = PushNotificationStateStore.selectedTerm.getTermNo();
		}

		// action header bar
		setupActionHeader(screenTitle, getString(R.string.back), this);		
		// get the layout for the search result list
		CourseFormatter.loadListPropertiesByName(ClassesScreen.this, "enrollment_classes_list");

		// hint message displayed when there is no result
		emptyView = (TextView)findViewById(R.id.empty_search);
		emptyView.setVisibility(View.GONE);

		// display number of search results
		headerText = (TextView)findViewById(R.id.search_title_id).findViewById(R.id.detail_header_text_id);
		headerText.setTextColor(Style.getBannerTextColor(this));
		headerText.setVisibility(View.VISIBLE);

		headerText.setOnClickListener(null);

		// read the maximum number of the search results
		maxResults = CommonUtil.getMaxPagingResults();

		footerView = (LinearLayout)this.getLayoutInflater().inflate(R.layout.directory_listview_footer, null);
		footerView.setOnClickListener(null);
		footerView.findViewById(R.id.progressbar).setVisibility(View.VISIBLE);

		this.getListView().setOnScrollListener(scrollListener);

		adapter = new ClassesAdapter();
		// The footer is added before setListAdapter so the list wraps the adapter in its
		// header-and-footer adapter. It is removed right away and added back only while a later
		// page loads.
		this.getListView().addFooterView(footerView);
		this.setListAdapter(adapter);
		this.getListView().setEmptyView(findViewById(R.id.empty_search));
		this.getListView().removeFooterView(footerView);

		pageNumber = 1;
		totalCount = 0;
		loadingMore = false;

		// All loaders use this base address from the course settings.
		baseUrl = courseSettings.getString("url");

		findViewById(R.id.classes_add_shoppingcart_container_id).setOnClickListener(this);
		findViewById(R.id.classes_delete_shoppingcart_container_id).setOnClickListener(this);
		findViewById(R.id.enrollment_action_container_id).setOnClickListener(this);
		findViewById(R.id.classes_drop_action_container_id).setOnClickListener(this);

		findViewById(R.id.classes_delete_shoppingcart_container_id).setContentDescription(getString(R.string.enrollment_delete_shopping_cart_item_button_content_desc));
		findViewById(R.id.classes_add_shoppingcart_container_id).setContentDescription(getString(R.string.enrollment_add_to_shopping_cart_button_content_desc));
		findViewById(R.id.enrollment_action_container_id).setContentDescription(getString(R.string.enrollment_enroll_button_content_desc));
		findViewById(R.id.classes_drop_action_container_id).setContentDescription(getString(R.string.drop_action));

		// A LightingColorFilter with this multiply color and zero add tints the four action icons
		// with the overflow color.
		LightingColorFilter lcf = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);
		ImageView addImage = (ImageView)findViewById(R.id.classes_add_shoppingcart_image_id);
		Drawable addDrawable = getResources().getDrawable(R.drawable.add_shoppingcart);
		addDrawable.setColorFilter(lcf);
		addImage.setImageDrawable(addDrawable);
		ImageView dropImage = (ImageView)findViewById(R.id.classes_drop_action_image_id);
		Drawable dropDrawable = getResources().getDrawable(R.drawable.drop_icon);
		dropDrawable.setColorFilter(lcf);
		dropImage.setImageDrawable(dropDrawable);
		ImageView enrollImage = (ImageView)findViewById(R.id.enrollment_action_image_id);
		Drawable enrollDrawable = getResources().getDrawable(R.drawable.enroll_icon);
		enrollDrawable.setColorFilter(lcf);
		enrollImage.setImageDrawable(enrollDrawable);
		ImageView deleteImage = (ImageView)findViewById(R.id.classes_delete_shoppingcart_image_id);
		Drawable deleteDrawable = getResources().getDrawable(R.drawable.delete_shoppingcart);
		deleteDrawable.setColorFilter(lcf);
		deleteImage.setImageDrawable(deleteDrawable);

		((TextView)findViewById(R.id.classes_add_shoppingcart_text_id)).setTextColor(Style.getBannerTextColor(this));
		((TextView)findViewById(R.id.classes_delete_shoppingcart_text_id)).setTextColor(Style.getBannerTextColor(this));
		((TextView)findViewById(R.id.enrollment_action_text_id)).setTextColor(Style.getBannerTextColor(this));
		((TextView)findViewById(R.id.classes_drop_action_text_id)).setTextColor(Style.getBannerTextColor(this));

		findViewById(R.id.classes_navigator_id).setVisibility(View.VISIBLE);
		// Sets how the action row's width is shared for the current mode; swap modes then hide the
		// whole row.
		applyActionWeights();

		if (this.isSwapCart || isSwap) {
			findViewById(R.id.classes_navigator_id).setVisibility(View.GONE);
		}

		emptySectionContainer = (LinearLayout)findViewById(R.id.enrollment_empty_section_details_id);
		emptySectionContainer.setVisibility(View.GONE);
		emptySectionDetails = (TextView)findViewById(R.id.empty_section_details_id);

		termSpinnerReady = false;
		// The layout may lack the term spinner; it is filled only when present.
		termSpinner = (Spinner)findViewById(R.id.shoppingcart_spinner_id);
		if(termSpinner != null){
			for (Term term : PushNotificationStateStore.terms) {
				String tt = term.getTermDescr();
				termDisplayNames.add(tt);		     
			}
			termAdapter = new ArrayAdapter<String>(getBaseContext(), R.layout.holo_simple_spinner_item, termDisplayNames);
			termAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			termSpinner.setAdapter(termAdapter);
			termSpinner.setPrompt(getString(R.string.select_enrollment_term));
			termSpinner.setOnItemSelectedListener(this);	
		}

		// Drop mode reloads enrollments when forced or when nothing is cached, and otherwise shows
		// a copy of listedClasses.
		if (isDrop) {
			headerText.setText(getString(R.string.drop_statement)); 
			if(needsRefresh ||  PushNotificationStateStore.listedClasses.isEmpty()){
				if (PushNotificationStateStore.selectedTerm != null ) {
					// Without a selected term nothing is loaded, and the list stays as it is.
					new EnrollmentLoader(ClassesScreen.this, baseUrl, PushNotificationStateStore.selectedTerm.getTermNo(), false).execute(); 
				}
				return;
			}
			else{
				// The old shared list object is emptied before the field is pointed at a new copy
				// of listedClasses.
				classRecords.clear();
				classRecords = new ArrayList<ClassEntry>(PushNotificationStateStore.listedClasses);
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
			}
		}
		else {
			// Both cart modes show listedClasses straight from memory, with no network call here.
			if (isShoppingCart || isSwapCart) {	
				headerText.setText(getString(R.string.add_shoppingcart_statement));

				/** Load from Memory*/
				classRecords.clear();
				classRecords = new ArrayList<ClassEntry>(PushNotificationStateStore.listedClasses);
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
				return;
			}
			else {
				setRefreshVisible(true);
				headerText.setText(getString(R.string.add_search_result_statement));								
				// Add search fetches page one when forced or when the cache is empty; otherwise it
				// redraws the cached results.
				if(needsRefresh || classRecords.isEmpty()){
					new SearchLoader(ClassesScreen.this, baseUrl, termNo, true, 1).execute();
					return;
				}
				else{
					if(adapter != null){
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		// Reached only by the cached drop and cached search paths, so the next screen reloads
		// unless something clears the flag first.
		needsRefresh = true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A long press of the menu key is consumed and does nothing.
		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Clearing the selection means every radio starts unchecked when the screen returns to
		// view.
		selectedRecord = null;
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	protected void onResume() {
		// Clears state from an earlier flow and hides the term picker; the cart modes then turn it
		// back on.
		super.onResume();

		//Reset
		PushNotificationStateStore.tokenResult = null;
		PushNotificationStateStore.coReqEnrollment = null;
		emptySectionContainer.setVisibility(View.GONE);
		headerText.setVisibility(View.VISIBLE);
		LinearLayout container = (LinearLayout)findViewById(R.id.shoppingcart_term_id);
		reloadPending = false;
		
		if(container != null){
			container.setVisibility(View.GONE);
			findViewById(R.id.spinner_separator_id).setVisibility(View.GONE);
		}

		if (isShoppingCart || isSwapCart) {
			termSpinner.setEnabled(true);

			// With an empty cart the header is hidden and the empty-section panel is shown in its
			// place.
			if(classRecords.isEmpty()) {
				headerText.setVisibility(View.GONE);
				headerText.setText(getString(R.string.empty_msg));
				emptySectionContainer.setVisibility(View.VISIBLE);
			}
			else{
				headerText.setText(getString(R.string.add_shoppingcart_statement));
			}

			if (termAdapter != null) {
				// Finds the spinner position of the current term. Example: terms [T1, T2] with
				// termNo equal to T2's number gives the position of T2's description, 1; with no
				// match it stays 0.
				int spinnerSelection = 0;
				for (Term term : PushNotificationStateStore.terms) {					
					if (spinnerSelection == 0 && term.getTermNo().equals(termNo)) {
						 spinnerSelection = termAdapter.getPosition(term.getTermDescr());
					}
				}				

				if(spinnerSelection <  termDisplayNames.size()){
					termSpinner.setSelection(spinnerSelection);
				}								
			}

			// The term picker appears only when there is more than one term to choose from.
			if(PushNotificationStateStore.terms.size() > 1){
				container.setVisibility(View.VISIBLE);
				findViewById(R.id.spinner_separator_id).setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void finish() {
		// Inside the side bar host, closing this screen closes the host activity instead.
		if (PushNotificationStateStore.sideBarActivity!= null && isChild()) {
			PushNotificationStateStore.sideBarActivity.finish();
		}
		else {
			super.finish();
		}
	}

	@Override
	public void onBackPressed() {

		if (PushNotificationStateStore.sideBarActivity!= null && isChild()) {
			PushNotificationStateStore.sideBarActivity.finish();
		}
		else {
			super.finish();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {		
		// Menu item 100 (refresh) exists only outside drop and cart modes and only while the
		// notifications flag is off; onMenuItemSelected checks the same flag and id.
		if (!isDrop && !isShoppingCart && !PushNotificationStateStore.isNotificationsEnabled) {
			menu.add(0, 100, 0, R.string.refresh)
			.setIcon(android.R.drawable.ic_popup_sync);
		}
		return true;
	}

	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		if (!PushNotificationStateStore.isNotificationsEnabled && item.getItemId() == 100) {
			refreshSearch();
		}
		return true;
	}

	/**
	 * itemIndex is the number of rows already loaded. A page is requested only while that is below
	 * totalCount, and an exception resets loadingMore so a later scroll can try again.
	 */
	private boolean loadNextPage(int page, int itemIndex) {

		try {
			if (itemIndex < totalCount) {
				new SearchLoader(ClassesScreen.this, baseUrl, termNo, true, page).execute();					
				return true;
			}

		} catch (Exception e) {
			e.printStackTrace();
			loadingMore = false;
		}

		return false;
	}

	/**
	 * Fetches full details for the selected class, then continues by mode: 1 goes to startAdd, 2
	 * to confirmDrop and 5 to startSwapAdd; any other mode just hides the progress view.
	 */
	private class ClassDetailsLoader extends EnrollmentsTask.ClassDetailsTask {

		private int mode = 0;
		private ClassesScreen screen;

		@Override
		protected void onPreExecute() {
			screen.showProgress(true);
		}

		public ClassDetailsLoader(ClassesScreen screen,int mode) {
			// Uses the term's academic career, or the class's own "acadCareer" when the term has
			// none. selectedClass and selectedTerm must both be set beforehand.
			super(screen, baseUrl, PushNotificationStateStore.selectedClass.getInstitution(), PushNotificationStateStore.selectedClass.getTermNo(), PushNotificationStateStore.selectedClass.getClassNo(), PushNotificationStateStore.selectedTerm.getAcadCareer() == null ? PushNotificationStateStore.selectedClass.getString("acadCareer") : PushNotificationStateStore.selectedTerm.getAcadCareer(), false);
			this.screen = screen;
			this.mode = mode;
		}

		protected void handleResult(ClassEntry result) {
			if (!screen.isFinishing()) {								
				screen.showProgress(false);								

				// A null result keeps the list's record as selectedClass, so the next step
				// continues with the less detailed data.
				if (result != null) {
					PushNotificationStateStore.selectedClass = result;
				}

				if (mode == 2) {
					screen.confirmDrop();
				}
				else if (mode == 1) {
					screen.startAdd();
				}
				else if (mode == 5) {
					screen.startSwapAdd();
				}				
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((ClassEntry)result);
		}
	}

	/**
	 * Static, so it reaches the screen only through its field. It writes the static classRecords
	 * and the screen's paging state.
	 */
	private static class SearchLoader extends EnrollmentsTask.SearchTask {

		/**
		 * Static, so at most one search error dialog is tracked across all loaders.
		 */
		private static Dialog loadingDialog;
		private int page = 1;
		private ClassesScreen screen;
		private boolean refresh;

		@Override
		protected void onPreExecute() {
			screen.emptyView.setVisibility(View.GONE);

			// Page one clears the list and shows full-screen progress. Later pages keep the rows
			// and show the footer.
			if(page > 1){
				screen.setFooterVisible(true);
			}
			else{
				screen.showProgress(true);
				classRecords.clear();
			}
		}

		public SearchLoader(ClassesScreen screen, String baseUrl, String termNo, boolean refresh, int page) {
			super(screen, baseUrl, refresh, page);
			this.screen = screen;
			this.refresh = refresh;
			this.page = page;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			// A null values array is the task's failure signal. Only one error dialog is shown at
			// a time, and dismissing it finishes the screen through onDismiss.
			if (values == null && !screen.isFinishing() && (loadingDialog == null || !loadingDialog.isShowing())) {

				loadingDialog = DialogFactory.createTwoButtonDialog(screen, screen.getString(R.string.unable_class_msg), screen.getString(R.string.close), null, null);
				loadingDialog.setOnDismissListener(screen);
				loadingDialog.show();
			}
		}

		protected void handleResult(List<ClassEntry> result) {
			if (!screen.isFinishing()) {
				if(page > 1){
					screen.setFooterVisible(false);				
				}
				else {
					screen.showProgress(false);
				}

				if (result != null && result.size() > 0) {
					int maxResult = CommonUtil.getMaxPagingResults();
					if(page == 1){
						// total is filled by the search task. It is read only from page one and
						// drives all later paging.
						screen.totalCount = total;
					}

					// Later pages are appended to a copy until the cap is reached. Example: cap
					// 300, 290 rows held and 30 new rows means only 10 are appended.
					if(page > 1){
						List<ClassEntry> returnList = new ArrayList<ClassEntry>(classRecords);
						for (ClassEntry entry : result) {
							if(returnList.size() < maxResult){
								returnList.add(entry);
							}
							else{
								//only show up to max page number result
								break;
							}
						}

						classRecords = new ArrayList<ClassEntry>(returnList);
					}
					else {
						classRecords = new ArrayList<ClassEntry>(result);
					}					

					screen.adapter.notifyDataSetChanged();
					
					if(page > 1){
						// Moves the list to the start of the newly appended page, as computed by
						// selectionFor.
						int position = screen.selectionFor(classRecords.size());

						if(-1 != position){
							screen.getListView().setSelection(position);
						}
					}					

					// Warns on page one when 50 or more results exist. This dialog has no dismiss
					// listener, so closing it leaves the screen open.
					if(total >= 50 && page == 1){
						loadingDialog = DialogFactory.createTwoButtonDialog(screen, screen.getString(R.string.msg_too_many_search_result), screen.getString(R.string.close), null, null);
						loadingDialog.show();
					}
				}
				else if(screen.isShoppingCart){
					screen.emptyView.setVisibility(View.GONE);
					if(screen.emptySectionDetails != null){
						screen.emptySectionContainer.setVisibility(View.VISIBLE);	
					}					
				}
				else{
					screen.emptyView.setVisibility(View.VISIBLE);
				}
				// Clearing this lets the scroll listener request the next page; it stays set if
				// the screen is finishing.
				screen.loadingMore = false;
			}			
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((List<ClassEntry>)result);
		}
	}

	private class EnrollmentLoader extends EnrollmentsTask {

		private Dialog errorDialog;
		private ClassesScreen screen;
		private boolean showProgress;

		@Override
		protected void onPreExecute() {
			// downloadList is cleared here so that handleResult copies only what this run
			// downloads.
			PushNotificationStateStore.downloadList.clear();
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			// Same single-dialog rule as the search loader; dismissing the dialog finishes the
			// screen.
			if (values == null && !screen.isFinishing() && (errorDialog == null || !errorDialog.isShowing())) {

				errorDialog = DialogFactory.createTwoButtonDialog(screen, screen.getString(R.string.unable_course_msg), screen.getString(R.string.close), null, null);
				errorDialog.setOnDismissListener(screen);
				errorDialog.show();
			}
		}

		public EnrollmentLoader(ClassesScreen screen, String baseUrl, String termNo, boolean showProgress) {
			super(screen, baseUrl, termNo, showProgress);
			this.screen = screen;
			this.showProgress = showProgress;
		}

		protected void handleResult(List<Enrollment> result) {
			if (!screen.isFinishing()) {
				// listedClasses is rebuilt from downloadList, not from the result list. The
				// result only decides whether anything is copied. An empty or null result leaves
				// the list empty.
				PushNotificationStateStore.listedClasses.clear();

				if (result != null && result.size() > 0) {
					for (Enrollment item : PushNotificationStateStore.downloadList) {
						ClassEntry entry = new ClassEntry(item.getData());
						PushNotificationStateStore.listedClasses.add(entry);
					}
				}

				classRecords.clear();
				classRecords= new ArrayList<ClassEntry>(PushNotificationStateStore.listedClasses);
				if(adapter != null){
					adapter.notifyDataSetChanged();
				}
			}			
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((List<Enrollment>)result);
		}
	}

	/**
	 * The super call always passes true for progress, whatever the showProgress argument is.
	 */
	private static class ShoppingCartLoader extends EnrollmentsTask.ShoppingCartTask {
		
		private ClassesScreen screen;
		private boolean showProgress;

		@Override
		protected void onPreExecute() {
			//Clear last stored result and screen
			PushNotificationStateStore.cartClasses.clear();
			// The static list is emptied before the request, so the screen shows no rows while the
			// cart loads.
			classRecords.clear();

			if(reloadPending){
				screen.showProgress(true);
				reloadPending = false;
			}
		}

		public ShoppingCartLoader(ClassesScreen screen, String baseUrl, String termNo, boolean showProgress) {
			super(screen, baseUrl, termNo, true);
			this.screen = screen;
			this.showProgress = showProgress;
		}

		protected void handleResult(List<ClassEntry> result) {
			if (!screen.isFinishing()) {				
				screen.showProgress(false);

				if (result != null && result.size() > 0) {
					// listedClasses mirrors the new cart, so findRelatedClass and the in-memory
					// cart modes see these classes.
					PushNotificationStateStore.cartClasses = new ArrayList<ClassEntry>(result);
					PushNotificationStateStore.listedClasses.clear();
					PushNotificationStateStore.listedClasses.addAll(PushNotificationStateStore.cartClasses);
					classRecords = new ArrayList<ClassEntry>(PushNotificationStateStore.cartClasses);
					screen.emptySectionContainer.setVisibility(View.GONE);
					if(screen.adapter != null){
						screen.adapter.notifyDataSetChanged();	
					}					
				}
				else {
					// An empty or null cart result shows the empty-section panel and clears the
					// stored cart list.
					PushNotificationStateStore.listedClasses.clear();
					screen.emptySectionContainer.setVisibility(View.VISIBLE);
				}
			}			
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((List<ClassEntry>)result);
		}
	}

	/**
	 * Drops an enrolled class, and its related class when one is given, then reloads enrollments
	 * on success.
	 */
	private static class DropClassLoader extends EnrollmentsTask.DropClassTask {

		private ClassesScreen screen;
		private Enrollment enrollment;
		private Dialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = DialogFactory.createProgressDialog(screen, screen.getString(R.string.please_wait), screen.getString(R.string.enrollment_dropping_msg) + " " + enrollment.getClassTitle());
			dialog.show();
		}

		public DropClassLoader(ClassesScreen screen, Dialog activeDialog, String baseUrl, Enrollment enrollment, ClassEntry co) {
			super(screen, baseUrl, enrollment.getInstitution(), enrollment.getTermNo(), enrollment.getClassNo(), (co == null ? null : co.getClassNo()));
			this.screen = screen;
			this.enrollment = enrollment;
			// Only a placeholder until onPreExecute replaces it with the progress dialog that
			// handleResult closes.
			dialog = activeDialog;
		}

		protected void handleResult(com.c.a.courses.Status result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			String responseMessage = null;
			dialog = null;

			// A null status means the request failed; only a network toast is shown.
			if (result == null) {
				Toast.makeText(screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT).show();
				return;
			}

			// responseMessage may be a String or an ObjectList. The first try reads it as a
			// string, the second takes the list's first element, and whichever cast fails is
			// logged and skipped.
			Hashtable responseMap = (Hashtable)result.parseData("status");
			if (responseMap != null) {
				String responseCode = (String)responseMap.get("responseCode");
				try {
					responseMessage = (String)responseMap.get("responseMessage");
				}
				catch (Exception e) {
					e.printStackTrace();
				}

				try {
					ObjectList objectList = (ObjectList)responseMap.get("responseMessage");
					responseMessage = (String)objectList.get(0);
				} 
				catch (Exception e) {
					e.printStackTrace();
				}

				// Code "0" means success: enrollments reload and the detail screen opens in drop
				// mode, "SD".
				if (responseCode.equalsIgnoreCase("0")) {
					screen.loadEnrollments();
					screen.openDetail(false);
				}
				else {
					screen.showMessage(screen.getString(R.string.drop_error_msg) + " " + enrollment.getClassTitle() + " : " + responseMessage);
				}			
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((com.c.a.courses.Status)result);
		}
	}

	/**
	 * Removes the selected class from the shopping cart and reloads the cart on success.
	 */
	private static class DeleteFromCartLoader extends EnrollmentsTask.DropFromCartTask {

		private String termNo;
		private String coreq;
		private ClassesScreen screen;
		private ClassEntry record;
		private Dialog dialog;

		@Override
		protected void onPreExecute() {
			dialog = DialogFactory.createProgressDialog(screen, screen.getString(R.string.please_wait), screen.getString(R.string.enrollment_remove_shoppingcart_msg) + " " + record.getClassTitle() + " from Shopping Cart");
			dialog.show();
		}

		public DeleteFromCartLoader(ClassesScreen screen, Dialog activeDialog, String termNo, ClassEntry record, String coreq) {
			super(screen, termNo, record.getInstitution(), record.getTermNo(), record.getClassNo(), coreq);
			this.termNo = termNo;
			this.coreq = coreq;
			this.screen = screen;
			this.record = record;
			this.dialog = activeDialog;
		}

		@Override
		protected com.c.a.courses.Status dropFromCart(Object... params) {
			com.c.a.courses.Status result = null;
			try{
				result = super.dropFromCart(params);
				// The result is held for 2 seconds on the background thread before it is returned;
				// an interrupt returns it at once.
				Thread.sleep(2000L);
				return result;
			}
			catch(InterruptedException e){
				e.printStackTrace();
				return result;
			}
		}

		protected void handleResult(com.c.a.courses.Status result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = null;

			if(result != null){
				Hashtable responseMap = (Hashtable)result.parseData("status");
				if (responseMap != null) {
					String responseCode = (String)responseMap.get("responseCode");
					Object message = responseMap.get("responseMessage");
					String responseMessage = message instanceof ObjectList ? (String)((ObjectList)message).get(0) : (String)message;

					if (responseCode.equalsIgnoreCase("0")) {

						// Marks the screen so openDetail sends mode "SDSC", then refreshes the
						// cart before opening the detail screen.
						screen.isDropped = true;
						//Make sure shopping cart items are updated
						screen.reloadShoppingCart();
						screen.openDetail(false);
					}
					else {
						screen.showMessage(screen.getString(R.string.drop_error_msg) + " " + record.getClassTitle() + " : " + responseMessage);
					}
				}
			}						
			else {
				Toast.makeText(screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT).show();				
			}			
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// Routes the background work through the overridden dropFromCart so the delay above
			// applies.
			return dropFromCart(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((com.c.a.courses.Status)result);						
		}
	}

	/**
	 * Adds the selected class to the shopping cart; on success it marks the screen added, reloads
	 * the cart and opens the detail screen.
	 */
	private static class AddToCartLoader extends EnrollmentsTask.AddToCartTask {

		private ClassesScreen screen;
		ClassEntry record;
		private Dialog dialog;

		@Override
		protected void onPreExecute() {
			String loadingMessage = screen.getString(R.string.enrollment_adding_shoppingcart_msg) + " " + record.getClassTitle() + " to Shopping Cart";
			dialog = DialogFactory.createProgressDialog(screen, screen.getString(R.string.please_wait), loadingMessage);
			dialog.show();
		}

		public AddToCartLoader(ClassesScreen screen, Dialog activeDialog, String baseUrl, ClassEntry record, String coreq) {
			super(screen, baseUrl, record.getInstitution(), record.getTermNo(), record.getClassNo(), coreq);
			this.screen = screen;
			this.record = record;
			this.dialog = activeDialog;
		}

		protected void handleResult(com.c.a.courses.Status result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			dialog = null;

			if (result == null) {
				Toast.makeText(screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT).show();
				return;
			}

			Hashtable responseMap = (Hashtable)result.parseData("status");
			if (responseMap != null) {
				String responseCode = (String)responseMap.get("responseCode");
				Object message = responseMap.get("responseMessage");
				String responseMessage = message instanceof ObjectList ? (String)((ObjectList)message).get(0) : (String)message;

				if (responseCode.equalsIgnoreCase("0")) {
					screen.isAdded = true;
					screen.reloadShoppingCart();
					screen.openDetail(false);		
				}
				else if(responseMessage.contains("RELATE_CLASS_NBR") || responseMessage.contains("CLASS_NBR2")) {
					screen.showMessage(screen.getString(R.string.two_coreq_restriction_msg));
				}
				else {
					screen.showMessage(screen.getString(R.string.add_error_msg) + " " + record.getClassTitle() + " : " + responseMessage);
				}			
			}	
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((com.c.a.courses.Status)result);			
		}
	}

	/**
	 * Enrolls the chosen class, or places it on the waitlist when waitlisted is true, showing a
	 * progress dialog that names the class.
	 */
	private static class EnrollClassLoader extends EnrollmentsTask.EnrollClassTask {

		private ClassesScreen screen;
		ClassEntry record;
		private Dialog dialog;

		@Override
		protected void onPreExecute() {

			String loadingMessage = screen.getString(R.string.enrollment_adding_msg) + " " + record.getClassTitle();

			if (waitlisted) {
				loadingMessage = screen.getString(R.string.waiting_adding_msg) + " " + record.getClassTitle() + " waitlist";
			}

			dialog = DialogFactory.createProgressDialog(screen, screen.getString(R.string.please_wait), loadingMessage);
			dialog.show();
		}

		public EnrollClassLoader(ClassesScreen screen, Dialog activeDialog, String baseUrl, ClassEntry record, boolean waitlisted) {
			super(screen, baseUrl, record.getInstitution(), record.getTermNo(), record.getClassNo(), waitlisted, null);
			this.screen = screen;
			this.record = record;
			this.dialog = activeDialog;
		}

		protected void handleResult(com.c.a.courses.Status result) {
			if (dialog.isShowing()) {
				dialog.dismiss();
			}
			String responseMessage = null;
			dialog = null;

			if (result == null) {
				Toast.makeText(screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT).show();
				return;
			}

			Hashtable responseMap = (Hashtable)result.parseData("status");
			if (responseMap != null) {
				String responseCode = (String)responseMap.get("responseCode");

				try {
					responseMessage = (String)responseMap.get("responseMessage");
				}
				catch (Exception e) {
					e.printStackTrace();
				}

				try {
					ObjectList objectList = (ObjectList)responseMap.get("responseMessage");
					responseMessage = (String)objectList.get(0);

				}
				catch (Exception e) {
					e.printStackTrace();
				}

				// Code "201" means the class was waitlisted. Both "0" and "201" count as success,
				// and openDetail receives whether it was the waitlist.
				boolean isWaiting = responseCode.equalsIgnoreCase("201");

				if (responseCode.equalsIgnoreCase("0") || isWaiting) {
					//Enroll from shopping cart
					screen.enrollFromCart();
					screen.openDetail(isWaiting);
				}
				else {
					screen.showMessage(screen.getString(R.string.add_error_msg) + " " + record.getClassTitle() + " : " + responseMessage);
				}			
			}	
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((com.c.a.courses.Status)result);			
		}
	}

	/**
	 * Holds an array copy of classRecords made in notifyDataSetChanged; getView reads only that
	 * copy, never the live list.
	 */
	private class ClassesAdapter extends BaseAdapter {

		private ClassEntry [] records;
		/**
		 * Layout fields grouped by row, loaded once from "enrollment_classes_list"; while null,
		 * each row shows only its title.
		 */
		private Map<Integer, ArrayList<CourseFormatter.ListField>> groupedFields;

		@Override
		public int getCount() {
			if (records == null) {
				return 0;
			}
			return records.length;
		}

		@Override
		public Object getItem(int position) {
			if (records == null) {
				return null;
			}
			return records[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View convertViewLocal = convertView;

			if (convertViewLocal == null) {
				convertViewLocal = getLayoutInflater().inflate(R.layout.widget_flex_grid_item_classes, null);
				convertViewLocal.setOnClickListener(ClassesScreen.this);
			}

			if (records.length < 1) {
				return convertViewLocal;
			}

			View convertViewItem = convertViewLocal.findViewById(R.id.classes_list_item_id);
			convertViewItem.setOnClickListener(ClassesScreen.this);

			TextView tv1 = (TextView)convertViewItem.findViewById(R.id.courses_list_item_text1_id);
			GridLayout gridLayout = (GridLayout)convertViewItem.findViewById(R.id.courses_list_grid_id);

			if(gridLayout != null){
				gridLayout.removeAllViews();

				if (null == groupedFields) {
					tv1.setText(records[position].getClassTitle());

				} 
				else if(!groupedFields.isEmpty()){
					// One grid row per field group, two columns each.
					gridLayout.setRowCount(groupedFields.size());

					gridLayout.setColumnCount(2);
					for(Map.Entry<Integer, ArrayList<CourseFormatter.ListField>> entry : groupedFields.entrySet()){
						ArrayList<CourseFormatter.ListField> fields = entry.getValue();
						Enrollment enrollment = new Enrollment(records[position].getData());

						// A group holds one or two fields. A first field at position 1 fills the
						// title line instead of the grid, and with two fields the right label is
						// then not placed.
						if (fields.size() > 1){
							String leftLabel = CourseFormatter.formatCourseAttribute(ClassesScreen.this, enrollment, fields.get(0), true);
							String rightLabel = CourseFormatter.formatCourseAttribute(ClassesScreen.this, enrollment, fields.get(1), true);

							if (fields.get(0).position == 1){
								tv1.setText(leftLabel);
							}
							else {
								CourseFormatter.addEnrollmentGridPair(ClassesScreen.this, gridLayout, R.layout.widget_flex_list_grid_item, enrollment, leftLabel, rightLabel, fields.get(0), fields.get(1));
							}
						}
						else if (fields.size() == 1){
							String title = CourseFormatter.formatCourseAttribute(ClassesScreen.this, enrollment, fields.get(0), true);

							if (fields.get(0).position == 1){
								tv1.setText(title);
							}
							else {
								CourseFormatter.addEnrollmentGridCell(ClassesScreen.this, gridLayout, R.layout.widget_flex_list_grid_item, enrollment, title, fields.get(0));
							}
						}
					}	

				}
			}

			// Read before the radio setup; drop mode uses it to hide selection for child records.
			String isParent = records[position].getString("isParent");

			RadioButton radio = (RadioButton)convertViewLocal.findViewById(R.id.radio_selected_id);
			radio.setVisibility(View.VISIBLE);
			radio.setOnClickListener(ClassesScreen.this);
			radio.setChecked(false);

			// Matched by class number without regard to case, so each row sharing the selected
			// number shows as checked.
			if (selectedRecord != null && selectedRecord.getClassNo().equalsIgnoreCase(records[position].getClassNo())) {
				radio.setChecked(true);
			}

			// In drop mode a record with isParent "N" gets no radio and cannot be selected for a
			// drop; tapping the row still opens its detail.
			if (isDrop && (!CommonUtils.isBlank(isParent) && isParent.equals("N"))) {
				radio.setVisibility(View.GONE);
				convertViewItem.setOnClickListener(ClassesScreen.this);
			}

			ImageView image = (ImageView)convertViewLocal.findViewById(R.id.waiting_image_id);
			image.setVisibility(View.GONE);

			// Shows the waitlist icon for classes whose waitlist the task reports as open.
			if(EnrollmentsTask.isWaitListOpen(records[position])){
				image.setVisibility(View.VISIBLE);	
			}

			// In swap-cart mode the row itself is not clickable; only the radio picks a class.
			if(ClassesScreen.this.isSwapCart){
				convertViewItem.setBackgroundColor(Color.TRANSPARENT);
				convertViewItem.setOnClickListener(null);
			}

			// onClick reads the record back from these tags.
			convertViewItem.setTag(records[position]);
			radio.setTag(records[position]);
			return convertViewLocal;
		}

		@Override
		public void notifyDataSetChanged() {
			// The snapshot is taken only while maxResults is nonzero, and the field layout is
			// loaded the first time a snapshot is taken.
			if (maxResults != 0) {
				records = classRecords.toArray(new ClassEntry[0]);
				if (null == groupedFields) {
					groupedFields = CourseFormatter.findListFieldsByName(ClassesScreen.this, "enrollment_classes_list");
				}
			}
			super.notifyDataSetChanged();
		}
	}

	/**
	 * True whenever an active network info object exists; its connection state is not checked.
	 */
	public boolean isNetworkAvailable() {

		boolean result = false;
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);  
		NetworkInfo activeNetwork = cm.getActiveNetworkInfo();   

		if (activeNetwork != null) {
			return true;
		}
		return result;
	}

	public void refreshSearch() {
		/** Start Over */
		pageNumber = 1;
		totalCount = 0;
		loadingMore = false;
		classRecords.clear();
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}		
		new SearchLoader(ClassesScreen.this, baseUrl, termNo, true, 1).execute();		
	}

	// if last item is visible - get next page
	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			// Example with pageSize 30, totalCount 75 and cap 300: 30 rows with the last one
			// visible loads page 2, 60 rows loads page 3, and at 75 rows the first check fails.
			if (isNetworkAvailable() && !loadingMore) {

				if (totalItemCount < totalCount && totalItemCount >= pageSize && (firstVisibleItem + visibleItemCount) == totalItemCount) {

					if (totalCount > pageSize && totalItemCount < maxResults) {
						loadingMore = true;
						pageNumber = pageNumber + 1;
						loadNextPage(pageNumber, totalItemCount);
					}
				}
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {

		}
	};

	/**
	 * Adds or removes the loading footer; the wrapped adapter set up in onCreate allows this after
	 * setListAdapter.
	 */
	private void setFooterVisible(boolean visible) {

		if (getListView() != null) {
			if (visible) {
				getListView().addFooterView(footerView);
			}			
			else {
				getListView().removeFooterView(footerView);
			}			
		}
	}

	/**
	 * Returns the index of the first row of the last full or partial page. Example: 60 rows gives
	 * 30, 45 rows gives 30, and 30 or fewer gives 0; an empty list gives -1, meaning no move.
	 */
	private int selectionFor(int itemCount) {

		int selection = 0;
		if (itemCount > pageSize) {
			int currentPage = itemCount / pageSize;
			int reminder = itemCount % pageSize;

			if (currentPage == 0) {
				selection = pageSize;
			}
			else if (reminder == 0) {
				currentPage = currentPage - 1;
				selection = pageSize * currentPage;
			}
			else {
				selection = pageSize * currentPage;
			}
		}
		else if (itemCount == 0) {
			return -1;
		}
		return selection;
	}

	/**
	 * Registered on the load-error dialogs, so closing one of them ends the screen.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		finish();		
	}

	@Override
	public void onClick(View v) {

		// Most actions are ignored while isActive() reports true, so no second task starts from
		// these buttons.
		switch (v.getId()) {

		case R.id.action_header_navigation_id:			
		case R.id.header_button_left_id:

			finish();
			break;

		case R.id.header_refresh_view_id:

			if (!isActive()) {
				refreshSearch();
			}			
			break;

		case R.id.radio_selected_id:

			if (!isActive()) {
				selectedRecord = (ClassEntry)v.getTag();
				adapter.notifyDataSetChanged();	

				// In swap modes picking a radio starts the swap at once, through the class details
				// with mode 5.
				if (isSwapCart || isSwap) {	
					PushNotificationStateStore.selectedClass = selectedRecord;
					//prepare class details to proceed
					new ClassDetailsLoader(ClassesScreen.this, 5).execute();
				}
			}
			break;

		case R.id.classes_add_shoppingcart_container_id:

			if (!isActive() && null != selectedRecord) {
				PushNotificationStateStore.selectedClass = selectedRecord;

				// Uses the class's "acadCareer", falling back to the term's career; the value goes
				// to the cart task as its last argument.
				String coreq = (String)selectedRecord.parseData("acadCareer");
				coreq = CommonUtils.isBlank(coreq) ? PushNotificationStateStore.selectedTerm.getAcadCareer() : coreq;
				String relatedCount = PushNotificationStateStore.selectedClass.getString("relatedCount");
				
				boolean twoCoreq = false;
				// A relatedCount above 1 blocks the add; non-numeric counts are ignored. Example:
				// "2" shows the restriction, while "1" or "x" proceeds.
				if(!CommonUtils.isBlank(relatedCount)){
					try{
						int rc = Integer.parseInt(relatedCount);
						if(rc > 1){
							twoCoreq = true;
						}
					}
					catch(NumberFormatException nfe){}
				}
				
				if(twoCoreq){
					showMessage(getString(R.string.two_coreq_restriction_msg));
				}
				else{
					new AddToCartLoader(ClassesScreen.this, activeDialog, baseUrl, selectedRecord, coreq).execute();
				}				
			}
			break;

		case R.id.classes_delete_shoppingcart_container_id:

			if (!isActive() && null != selectedRecord) {
				PushNotificationStateStore.selectedClass = selectedRecord;

				String coreq = (String)selectedRecord.parseData("acadCareer");
				coreq = CommonUtils.isBlank(coreq) ? PushNotificationStateStore.selectedTerm.getAcadCareer() : coreq;
				
				new DeleteFromCartLoader(ClassesScreen.this, activeDialog, baseUrl, selectedRecord, coreq).execute();
			}
			break;

		case R.id.classes_drop_action_container_id: /**Drop Enrollment with Associated*/

			if (!isActive() && null != selectedRecord) {
				PushNotificationStateStore.selectedClass = selectedRecord;
				// The drop asks for confirmation first; the dialog's listener starts the drop.
				confirmDrop();
			}
			break;

		case R.id.enrollment_action_container_id: /**Start Enrollment*/

			if (!isActive() && null != selectedRecord) {
				PushNotificationStateStore.selectedClass = selectedRecord;
				//Get class details
				new ClassDetailsLoader(ClassesScreen.this, 1).execute();
			}
			break;

		case R.id.classes_list_item_id:

			// Tapping a row opens the detail screen with a mode that matches this list: "D" for
			// drop, "SCA" for the cart, "A" for search; swap mode sets no mode.
			if (!isSwapCart) {
				PushNotificationStateStore.selectedClass = (ClassEntry)v.getTag();

				if(PushNotificationStateStore.selectedClass != null){
					PushNotificationStateStore.selectedEnrollmentEntry = new Enrollment(PushNotificationStateStore.selectedClass.getData());

					Intent intent = new Intent(this, EnrollmentDetailScreen.class);
					if (isDrop) {
						intent.putExtra("com.dub.app.class.enroll", "D");

						// In drop mode the related class, when one is listed, travels as JSON so
						// the detail screen can show it too.
						ClassEntry co = findRelatedClass(PushNotificationStateStore.selectedClass);

						if(co != null){
							intent.putExtra("com.dub.app.class.object", co.toJson());									
						}
					}
					else if (isShoppingCart) {
						intent.putExtra("com.dub.app.class.enroll", "SCA");									
					}					
					else if(!isSwap){
						intent.putExtra("com.dub.app.class.enroll", "A");
					}

					intent.putExtra("track", "Enrollment Detail");				
					startActivity(intent);
					Analytics.getInstance().track("Enrollment Detail");
				}				
			}
			break;

		default:

			break;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
		if(termSpinnerReady){
			String value = parent.getItemAtPosition(pos).toString();

			if(!CommonUtils.isBlank(value)){
				// Maps the chosen description back to its term number, then makes the matching
				// term the selected one.
				termNo = EnrollmentScreen.termIdByName.get(value);

				for (int i = 0; i < PushNotificationStateStore.terms.size(); i++) {
					Term term = PushNotificationStateStore.terms.get(i);

					if(term.getTermNo().equalsIgnoreCase(termNo)){
						PushNotificationStateStore.selectedTerm = term;
						break;
					}
				}				

				classRecords.clear();
				if(adapter!= null){
					adapter.notifyDataSetChanged();
				}

				//Load Shopping Cart
				reloadPending = true;
				new ShoppingCartLoader(ClassesScreen.this, baseUrl, termNo, true).execute();				
			}
		}
		// Set after the check, so the spinner's first callback only arms later selections.
		termSpinnerReady = true;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void startActivity(Intent intent) {
		// Inside the side bar, new screens are routed through the host rather than started
		// directly. On a tablet this list (the cart a swap picks from) is a window of its own: a
		// detail screen opens in its place, as the tablet side bar opens them, and answers the
		// enrollment screen that asked for the list.
		if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(intent)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			super.startActivity(intent);
			super.finish();
		}
		else if (PushNotificationStateStore.sideBarActivity != null) {
			PushNotificationStateStore.sideBarActivity.handleNewIntent(intent);
		}
		else {
			super.startActivity(intent);
		}
	}

	/**
	 * Picks the detail mode: "SD" in drop mode, then "SDSC" after a cart delete, then "SASC" after
	 * a cart add, otherwise "SA"; isDropped is checked before isAdded.
	 */
	private void openDetail(boolean waiting) {
		if (PushNotificationStateStore.selectedClass != null) {
			PushNotificationStateStore.selectedEnrollmentEntry = new Enrollment(PushNotificationStateStore.selectedClass.getData());

			Intent intent = new Intent(this, EnrollmentDetailScreen.class);
			String enrollMode = "SA";
			if (isDrop) {
				enrollMode = "SD";
			}
			else if (isDropped) {
				enrollMode = "SDSC";
			}
			else if (isAdded) {
				enrollMode = "SASC";
			}
			intent.putExtra("com.dub.app.class.enroll", enrollMode);
			intent.putExtra("track", "Enrollment Detail");

			if (waiting) {
				// The waitlist flag travels as a boolean under the html_text key.
				intent.putExtra("com.dub.app.html_text", waiting);
			}

			startActivity(intent);
			Analytics.getInstance().track("Enrollment Detail");
		}
	}

	private void enrollFromCart () {
		if (selectedRecord != null && shoppingCartEnabled == true) {
			PushNotificationStateStore.selectedClass = selectedRecord;

			// Same career fallback as the cart buttons: the class's own value, else the selected
			// term's.
			String career = (String) selectedRecord.parseData("acadCareer");
			career = CommonUtils.isBlank(career) ? PushNotificationStateStore.selectedTerm.getAcadCareer() : career;

			new CartEnrollLoader(this, activeDialog, baseUrl, selectedRecord, career).execute();
		}
	}

	/**
	 * Runs the same drop-from-cart task as DeleteFromCartLoader but with no dialog or messages;
	 * only a success code leads to a cart reload.
	 */
	private static class CartEnrollLoader extends EnrollmentsTask.DropFromCartTask {

		private String termNo;
		private String coreq;
		private ClassesScreen screen;
		private ClassEntry record;
		private Dialog dialog;

		public CartEnrollLoader(ClassesScreen screen, Dialog activeDialog, String termNo, ClassEntry record, String coreq) {
			super(screen, termNo, record.getInstitution(), record.getTermNo(), record.getClassNo(), coreq);
			this.termNo = termNo;
			this.coreq = coreq;
			this.screen = screen;
			this.record = record;
			this.dialog = activeDialog;
		}

		protected void handleResult(com.c.a.courses.Status result) {
			if (result != null) {
				Hashtable responseMap = (Hashtable)result.parseData("status");
				if (responseMap != null) {
					String responseCode = (String)responseMap.get("responseCode");

					if (responseCode.equalsIgnoreCase("0")) {
						screen.reloadShoppingCart();
					}	
				}
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			handleResult((com.c.a.courses.Status)result);
		}
	}

	private void loadEnrollments() {
		// Needs selectedTerm to be set; it reloads the enrolled classes for that term with
		// progress on.
		new EnrollmentLoader(ClassesScreen.this, baseUrl, PushNotificationStateStore.selectedTerm.getTermNo(), true).execute();
	}

	private void reloadShoppingCart() {
		// Nothing reloads when the cart feature is off.
		if (shoppingCartEnabled == true) {
			new ShoppingCartLoader(ClassesScreen.this, baseUrl, PushNotificationStateStore.selectedTerm.getTermNo(), true).execute();
		}
	}

	private void confirmDrop() {

		Dialog dialog;
		try {

			// A class with a related class number gets the co-requisite question naming both
			// classes; if the related class is not in listedClasses, no dialog appears.
			if(!CommonUtils.isBlank(PushNotificationStateStore.selectedClass.getString("relatedClassNo"))){

				ClassEntry co = findRelatedClass(PushNotificationStateStore.selectedClass);

				if(co == null){return;}

				// Shortens titles for the dialog. Example: "ABC 101 Intro Course" with section
				// "002" becomes "ABC 101 Intro 002"; a title of three words or fewer is shown
				// whole.
				final String [] tokens = PushNotificationStateStore.selectedClass.getClassTitle().split(" ");
				String section = PushNotificationStateStore.selectedClass.getClassSection();
				final String display1 = tokens.length > 3 ? tokens[0] + " " + tokens[1] + " " + tokens[2] + " " + (section == null ? tokens[3] : section) : PushNotificationStateStore.selectedClass.getClassTitle();

				final String[] tokens2 = co.getClassTitle().split(" ");
				String section2 = co.getClassSection();
				final String display2 = tokens2.length > 3 ? tokens2[0] + " " + tokens2[1] + " " + tokens2[2] + " " + (section2 == null ? tokens2[3] : section2) : co.getClassTitle();

				dialog = DialogFactory.createTwoButtonDialog(ClassesScreen.this, getString(R.string.coreq_drop_warning_msg) + "    "  + display1 + "\n" +
						"    " + display2, getString(R.string.yes), getString(R.string.no), coreqDropListener);
				activeDialog = dialog;
				activeDialog.show();	
			}
			else{
				// Any exception in building either dialog is logged, and no dialog is shown.
				String message = getString(R.string.drop_warning_msg) + " " + selectedRecord.getClassTitle();
				dialog = DialogFactory.createTwoButtonDialog(ClassesScreen.this, message + "?", getString(R.string.yes), getString(R.string.no), dropConfirmListener);
				activeDialog = dialog;
				activeDialog.show();
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}				
	}

	private ClassEntry findRelatedClass(ClassEntry token){

		try{
			// The related class is looked up only among listedClasses, which hold the
			// enrolled or cart classes. Class numbers are compared without regard to case.
			String relatedClassNo = (String) token.parseData("relatedClassNo");

			// Returns the first listed class whose number equals relatedClassNo, or null when the
			// number is blank or has no match.
			if(!CommonUtils.isBlank(relatedClassNo)){
				for (ClassEntry enrollment : PushNotificationStateStore.listedClasses) {
					String classNo = enrollment.getClassNo();
					if(!CommonUtils.isBlank(classNo) && classNo.equalsIgnoreCase(relatedClassNo)){
						return enrollment;
					}
				}
			}
		}
		catch(Exception e){
			e.printStackTrace();
		}

		return null;
	}

	private void startAdd() {
		// Flow after details: refuse classes with more than one co-requisite, ask about the
		// waitlist if needed, then enroll or go to co-requisites.
		waitlisted = EnrollmentsTask.isWaitListOpen(PushNotificationStateStore.selectedClass);

		String relatedCount = PushNotificationStateStore.selectedClass.getString("relatedCount");

		boolean twoCoreq = false;
		if(!CommonUtils.isBlank(relatedCount)){
			try{
				int rc = Integer.parseInt(relatedCount);
				if(rc > 1){
					twoCoreq = true;
				}
			}
			catch(NumberFormatException nfe){}
		}

		if(twoCoreq){
			showMessage(getString(R.string.two_coreq_restriction_msg));
			return;
		}

		// Asks only when the waitlist is open and the task also reports open seats. Otherwise
		// waitlisted is reset, so the enroll request is a normal one.
		if(waitlisted && EnrollmentsTask.hasOpenSeats(PushNotificationStateStore.selectedClass)){
			Dialog dialog = DialogFactory.createTwoButtonDialog(ClassesScreen.this, PushNotificationStateStore.selectedClass.getClassTitle() + " " + getString(R.string.waiting_confirmation_msg) + "?", getString(R.string.yes), getString(R.string.no), waitlistConfirmListener);
			activeDialog = dialog;
			activeDialog.show();
		}
		else{
			waitlisted = false;
			enrollOrCoReq();			
		}		
	}

	private void showMessage(String message) {		
		// Replaces activeDialog, so dismissListener closes this message.
		activeDialog = DialogFactory.createTwoButtonDialog(ClassesScreen.this, message,  getString(R.string.ok), null, dismissListener);
		activeDialog.show();
	}	

	private void enrollOrCoReq() {

		try {
			// Decides between a direct enroll and the co-requisite screen from the class's related
			// and auto-enroll data.
			if (null != PushNotificationStateStore.selectedClass) {
				boolean hasRelatedEnrollClass = false;
				boolean hasClass = false;
				boolean hasCourse = false;
				boolean hasEnrollable = false;

				String hasParent = PushNotificationStateStore.selectedClass.getString("hasRelatedEnrollClasses");
				String autoParent = PushNotificationStateStore.selectedClass.getString("autoEnrollEnabled");

				// When a related class exists and auto-enroll is set, the flags alone decide the
				// path. Otherwise the auto-enroll list is scanned by record type.
				if(!CommonUtils.isBlank(PushNotificationStateStore.selectedClass.getString("relatedClassNo")) && !CommonUtils.isBlank(autoParent)){
					if(autoParent.contains("Y")){
						hasEnrollable = true;	
					}
					else if(!CommonUtils.isBlank(hasParent) && hasParent.contains("Y")){	
						hasRelatedEnrollClass = true;								
					}
				}
				else{					
					Object[] autoEnroll  = PushNotificationStateStore.selectedClass.getArray("classAutoEnrollList");
					if(autoEnroll != null){
						for(int i = 0; i < autoEnroll.length; i++){
							Hashtable config = (Hashtable)autoEnroll[i];

							if(config != null){

								String recordType = (String)config.get("recordType");

								if(!CommonUtils.isBlank(recordType)){
									if(recordType.equalsIgnoreCase("AUTO")){
										hasEnrollable = true;
									}
									else if(recordType.equalsIgnoreCase("COURSE")){
										hasCourse = true;
									}
									else if(recordType.equalsIgnoreCase("CLASS")){
										hasClass = true;
									}
									else if(recordType.equalsIgnoreCase("RELATED")){
										hasRelatedEnrollClass = true;
									}
								}								
							}
						}						
					}
				}

				// With no co-requisite marker the enroll goes straight out for selectedRecord; any
				// marker opens the co-requisite screen instead.
				if(!hasCourse && !hasClass && !hasRelatedEnrollClass && !hasEnrollable){
					new EnrollClassLoader(ClassesScreen.this, activeDialog, baseUrl, selectedRecord, waitlisted).execute();					
				}
				else{
					// The co-requisite screen's saved state is cleared before it opens for this
					// class.
					CoReqClassesScreen.clearSession();

					Intent intent = new Intent(ClassesScreen.this, CoReqClassesScreen.class);
					intent.putExtra("com.dub.app.class.enroll", "A");
					String subDescription;
					
					// Related or auto-enroll classes get the multi-component texts; course or
					// class records get the all-co-requisites texts.
					if(hasRelatedEnrollClass || hasEnrollable){
						intent.putExtra("com.dub.app.banner_title", getString(R.string.enrollment_add_course));
						intent.putExtra("com.dub.app.banner_secondtitle", getString(R.string.enroll_top_msg_course_mcomponents));
						subDescription = getString(R.string.enroll_low_msg_course_mcomponents);
					}
					else{
						intent.putExtra("com.dub.app.banner_title", getString(R.string.enrollment_add_course));
						intent.putExtra("com.dub.app.banner_secondtitle", getString(R.string.enroll_top_msg_all_corequisites));
						subDescription = getString(R.string.coreq_search_result_statement);
					}

					intent.putExtra("com.dub.app.banner_thirdtitle", subDescription);

					if (!CommonUtils.isBlank(termNo)) {
						intent.putExtra("com.dub.app.class.termNo", termNo);
					}

					intent.putExtra("track", "CoRequisite");
					startActivity(intent);
					Analytics.getInstance().track("CoRequisite");					
				}			
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void startSwapAdd() {

		// Same checks as startAdd, but it ends in startSwap and, unlike startAdd, leaves
		// waitlisted as it is when no question is asked.
		waitlisted = EnrollmentsTask.isWaitListOpen(PushNotificationStateStore.selectedClass);

		String relatedCount = PushNotificationStateStore.selectedClass.getString("relatedCount");


		boolean twoCoreq = false;
		if(!CommonUtils.isBlank(relatedCount)){
			try{
				int rc = Integer.parseInt(relatedCount);
				if(rc > 1){
					twoCoreq = true;
				}
			}
			catch(NumberFormatException nfe){}
		}

		if(twoCoreq){
			showMessage(getString(R.string.two_coreq_restriction_msg));
			return;
		}

		if(waitlisted && EnrollmentsTask.hasOpenSeats(PushNotificationStateStore.selectedClass)){
			Dialog dialog = DialogFactory.createTwoButtonDialog(ClassesScreen.this, PushNotificationStateStore.selectedClass.getClassTitle() + " " + getString(R.string.waiting_confirmation_msg) + "?",  getString(R.string.yes), getString(R.string.no), waitlistConfirmListener);
			activeDialog = dialog;
			activeDialog.show();
		}
		else{
			startSwap();			
		}		
	}

	private void startSwap() {

		try {
			if (null != PushNotificationStateStore.selectedClass) {				
				// Stored before branching, so both the swap summary and the co-requisite screen
				// can read the class to swap in.
				PushNotificationStateStore.classToSwapIn = PushNotificationStateStore.selectedClass;

				boolean hasRelatedEnrollClass = false;
				boolean hasClass = false;
				boolean hasCourse = false;
				boolean hasEnrollable = false;

				String hasParent = PushNotificationStateStore.selectedClass.getString("hasRelatedEnrollClasses");
				String autoParent = PushNotificationStateStore.selectedClass.getString("autoEnrollEnabled");

				if(!CommonUtils.isBlank(PushNotificationStateStore.selectedClass.getString("relatedClassNo")) && !CommonUtils.isBlank(autoParent)){
					if(autoParent.contains("Y")){
						hasEnrollable = true;	
					}
					else if(!CommonUtils.isBlank(hasParent) && hasParent.contains("Y")){	
						hasRelatedEnrollClass = true;								
					}
				}
				else{					
					Object[] autoEnroll  = PushNotificationStateStore.selectedClass.getArray("classAutoEnrollList");
					if(autoEnroll != null){
						for(int i = 0; i < autoEnroll.length; i++){
							Hashtable config = (Hashtable)autoEnroll[i];

							if(config != null){

								String recordType = (String)config.get("recordType");

								if(!CommonUtils.isBlank(recordType)){
									if(recordType.equalsIgnoreCase("AUTO")){
										hasEnrollable = true;
									}
									else if(recordType.equalsIgnoreCase("COURSE")){
										hasCourse = true;
									}
									else if(recordType.equalsIgnoreCase("CLASS")){
										hasClass = true;
									}
									else if(recordType.equalsIgnoreCase("RELATED")){
										hasRelatedEnrollClass = true;
									}
								}								
							}
						}						
					}
				}

				// With no co-requisite marker the swap summary opens directly.
				if(!hasCourse && !hasClass && !hasRelatedEnrollClass && !hasEnrollable){
					Intent intent = new Intent(ClassesScreen.this, SwapScreen.class);
					intent.putExtra("track", "Swap Summary");
					startActivity(intent);
				}
				else{
					CoReqClassesScreen.clearSession();

					Intent intent = new Intent(ClassesScreen.this, CoReqClassesScreen.class);
					// On a tablet the swap's co-requisite step is the tablet screen, which opens in
					// this list's place and answers the enrollment screen with the class picked.
					if (TabletHelper.isTablet(this)) {
						TabletCoReqClassesScreen.reset();
						intent.setClass(this, TabletCoReqClassesScreen.class);
					}
					intent.putExtra("com.dub.app.class.enroll", "SW");
					String subDescription;
					
					if(hasRelatedEnrollClass || hasEnrollable){
						intent.putExtra("com.dub.app.banner_title", getString(R.string.enrollment_add_course));
						intent.putExtra("com.dub.app.banner_secondtitle", getString(R.string.enroll_top_msg_course_mcomponents));
						subDescription = getString(R.string.enroll_low_msg_course_mcomponents);
					}
					else{
						intent.putExtra("com.dub.app.banner_title", getString(R.string.enrollment_add_course));
						intent.putExtra("com.dub.app.banner_secondtitle", getString(R.string.enroll_top_msg_all_corequisites));
						subDescription = getString(R.string.coreq_search_result_statement);
					}

					intent.putExtra("com.dub.app.banner_thirdtitle", subDescription);

					if (!CommonUtils.isBlank(termNo)) {
						intent.putExtra("com.dub.app.class.termNo", termNo);
					}

					intent.putExtra("track", "CoRequisite");
					startActivity(intent);
					Analytics.getInstance().track("CoRequisite");
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void applyActionWeights () {
		// hidden actions get no weight, the visible ones share the row
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.00f);

		// nav counts the visible actions. Example: drop gives 1 (weight 1), add with cart gives 2
		// (0.5 each), add without cart gives 1, cart gives 2 (0.5 each), and swap modes keep 4
		// (0.25).
		int nav = 4;

		if (isDrop) {
			nav = 1;
		} 

		if (isAdd) {
			nav = shoppingCartEnabled ? nav - 2 : nav - 3;
		}

		if (isShoppingCart) {
			nav = nav - 2;
		}

		float scale = 1.00f;
		switch(nav) {
		case 2:
			scale = 0.50f;
			break;

		case 3:
			scale = 0.33f;
			break;

		case 4:
			scale = 0.25f;
			break;

		default:
			break;
		}

		LinearLayout.LayoutParams weighted = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, scale);

		// Only the buttons for the current mode get the weighted width: delete and enroll for the
		// cart; enroll, plus add-to-cart when enabled, for other modes; drop alone for drop mode.
		if (!isDrop) {

			if (isShoppingCart) {
				findViewById(R.id.classes_add_shoppingcart_container_id).setLayoutParams(params);
				findViewById(R.id.classes_drop_action_container_id).setLayoutParams(params);				
				findViewById(R.id.classes_delete_shoppingcart_container_id).setLayoutParams(weighted);
				findViewById(R.id.enrollment_action_container_id).setLayoutParams(weighted);
			}
			else{
				findViewById(R.id.classes_drop_action_container_id).setLayoutParams(params);				
				findViewById(R.id.classes_delete_shoppingcart_container_id).setLayoutParams(params);				
				findViewById(R.id.enrollment_action_container_id).setLayoutParams(weighted);

				if(shoppingCartEnabled){
					findViewById(R.id.classes_add_shoppingcart_container_id).setLayoutParams(weighted);							
				}
				else{
					findViewById(R.id.classes_add_shoppingcart_container_id).setLayoutParams(params);					
				}				
			}		
		}
		else {
			findViewById(R.id.classes_drop_action_container_id).setLayoutParams(weighted);			
			findViewById(R.id.enrollment_action_container_id).setLayoutParams(params);
			findViewById(R.id.classes_add_shoppingcart_container_id).setLayoutParams(params);
			findViewById(R.id.classes_delete_shoppingcart_container_id).setLayoutParams(params);
		}
	}		
}
