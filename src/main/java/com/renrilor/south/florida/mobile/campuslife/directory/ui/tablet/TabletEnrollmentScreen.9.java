package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.Status;
import com.c.a.courses.Campus;
import com.c.a.courses.ClassEntry;
import com.c.a.courses.Enrollment;
import com.c.a.courses.PlannerItem;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.AbstractScreen;
import com.renrilor.south.florida.mobile.campuslife.tasks.EnrollmentTasks;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Tablet enrollment screen that chains background tasks for search, planner, shopping cart and
 * enrolled classes. It also acts as the dismiss, click, long-click and item-click listener for its
 * own dialogs and lists.
 */
public class TabletEnrollmentScreen extends AbstractScreen implements View.OnClickListener, DialogInterface.OnDismissListener, View.OnLongClickListener,AdapterView.OnItemClickListener{
	/**
	 * Static dialog and selection state is shared by every instance of this screen, so a second
	 * instance sees and changes the same values.
	 */
	public static Dialog loadingDialog;
	protected static Object lock = new Object();
	public static Map<String, ClassEntry> selectedClasses;
	private int currentPage;
	private boolean busy;
	private ClassEntry selectedClass;
	private List<ClassEntry> enrollments;
	private static Dialog dialog;
	private ClassListAdapter plannerAdapter;
	private DialogInterface.OnClickListener mSwitchTermListener;
	private ListView classList;
	private BaseAdapter mClassesAdapter;
	private BaseAdapter adapter;
	private TextView emptyCoursesText;
	private static boolean inProgress;
	private static boolean statusFlag;
	private BaseAdapter enrollmentAdapter;
	private BaseAdapter cartAdapter;
	private TextView resultText;
	private String mode;
	private boolean coReqFlagB;
	private String termNo;
	private String mEnrollmentKey;
	private static boolean modulePrivate;
	private static boolean autoEnrollDone;
	 /**
	  * This is computed once, when the class is first loaded, and is not recomputed for later
	  * instances.
	  */
	 private static long startTime = CommonUtils.utcMidnightMillis();
	 private LinearLayout classesContainer;
	private LinearLayout emptyContainer;




    /**
    * Task that loads the list of campuses and checks whether the user has to authenticate
    */
   public class PasswordCheckTask extends EnrollmentTasks.CampusListTask {
       /**
        * Creates a task that loads the list of campuses
        * 
        * @param context
        *            the context of the app
        * @param baseurl
        *            the domain of the server
        * @param reqEnrollMode
        *            the mode in which the user comes into the module
        */
       public PasswordCheckTask( Context context, String baseurl, String reqEnrollMode) {
           super( context, baseurl, reqEnrollMode);
       }

       /*
        * Performs once the campus list is loaded
        * 
        * @param records list of campuses
        */
       protected void indexByCampusCode( Campus[] records) {
           // Loading campuses only decides whether to authenticate: in a private module with a
           // blank stored password, authentication starts and the records are not used further.
           if (modulePrivate && CommonUtils.isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"))) {
               startAuthentication(); 
           }
       }

       @Override
       protected void onPostExecute(Object arg0) {
           // The result is cast straight to Campus[], so the parent task must deliver that type or
           // null.
           indexByCampusCode((Campus[]) arg0);
       }

   }

    /**
     * Task to drop the class from Shopping Cart
     */
    private static class CartDropTask extends EnrollmentTasks.DropFromCartTask{
        private String baseUrl;
        private String classNumber;
        private TabletEnrollmentScreen screen;
        private ClassEntry classEntry;
        private Dialog progressDialog;
        public CartDropTask(TabletEnrollmentScreen screen, Dialog progressDialog, String baseUrl,
                            ClassEntry classEntry, String classNumber) {
            super(screen, baseUrl, classEntry.getInstitution(),classEntry.getTermNo(),classEntry.getClassNo(),classNumber);
            this.baseUrl= baseUrl;
            this.classNumber = classNumber;
            this.screen=screen;
            this.classEntry=classEntry;
            this.progressDialog=progressDialog;

        }

        /**
         * Handle the result of dropping the class
         * @param status of drop from cart
         */
        protected void onDropFromCartResult(Status status) {
            // Every result handler below checks the same condition first: a private module with a
            // blank stored password sends the user to authentication, and the result is ignored.
            if(modulePrivate && CommonUtils.isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"))) {

                screen.startAuthentication();
                return;
            }
            if (status != null) {
                Hashtable js = (Hashtable) status.parseData("status");
                if (js != null) {
                    String responceCode = (String) js.get("responseCode");
                    String responceMessage = (String) js.get("responseMessage");
                    // A response code of "0" counts as a successful drop from the cart, and only
                    // then is the single-class submit run. Any other code, a null status or a
                    // missing "status" entry does nothing, with no message. A missing
                    // "responseCode" entry fails here with a NullPointerException.
                    if (responceCode.equalsIgnoreCase("0")){
                        screen.submitSingle();
                    }
                }
            }

        }


        @Override
        protected void onPostExecute(Object arg0) {
            onDropFromCartResult((Status) arg0);
        }
    }

    /**
     * Task for adding the class
     */
    private static class AddTask extends EnrollmentTasks.EnrollClassTask {
    	private TabletEnrollmentScreen screen;
        ClassEntry classEntry;
        private Dialog progressDialog;
        public AddTask(TabletEnrollmentScreen screen, Dialog progressDialog, String baseUrl,
                       ClassEntry classEntry, boolean waitList) {
            super(screen, baseUrl, classEntry.getInstitution(), classEntry.getTermNo(), classEntry.getClassNo(),
                    waitList, null);
            this.screen = screen;
            this.classEntry = classEntry;
            this.progressDialog = progressDialog;
        }

        protected void onAddResult(Status status) {
            // The dialog is dismissed before the authentication check, so it never outlives the
            // task. It is cleared so the handler does not touch it again.
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
            if(modulePrivate && CommonUtils.isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"))) {
                screen.startAuthentication();
                return;
            }
            // A null status is taken as a network or server failure and shown as a short toast.
            if (status == null) { // there some problem at server side
                Toast.makeText(screen, screen.getResources().getString(R.string.msg_network),
                        Toast.LENGTH_SHORT).show();
                return;
            } else {
                Object result = status.parseData("status");
                // A status without a "status" entry is dropped silently, with no message to the
                // user.
                if (result == null) {
                    return;
                }
                Hashtable js = (Hashtable) result;
                String responceCode = (String) js.get("responseCode");

                String responceMessage = (String) js.get("responseMessage");
                boolean waitlistFlag = false;
                // Code "201" is treated as success with the class placed on a waitlist. Codes "0"
                // and "201" both submit the enrollment and show the "add" result, and the waitlist
                // flag changes the message. Any other code shows the server message next to the
                // class title.
                if (responceCode.equalsIgnoreCase("201")) {
                	waitlistFlag = true;
                }
                if ( !(responceCode.equalsIgnoreCase("0") || responceCode.equalsIgnoreCase("201")) ) { // the server reported an error
                	
                	screen.showMessageDialog(screen.getString(R.string.add_error_msg) + " "
                            + classEntry.getClassTitle() + " : " + responceMessage);
                    return;
                } else {
                    screen.submitEnrollment();
                    screen.showResultMessage("add", waitlistFlag);
                }
            }
        }

        @Override
        protected void onPostExecute(Object arg0) {
            onAddResult((Status) arg0);
        }

        @Override
        protected void onPreExecute() {
            String msg = screen.getString(R.string.enrollment_adding_msg) + " " + classEntry.getClassTitle();
            // When auto-enroll has already run, the progress text says waitlist instead of plain
            // adding.
            if ( TabletEnrollmentScreen.autoEnrollDone) {
                msg = screen.getString(R.string.waiting_adding_msg) + " " + classEntry.getClassTitle() + " waitlist";
            }
			// The dialog passed to the constructor is replaced here, so the one the result handler
			// dismisses is always the one created in this method.
			progressDialog = DialogFactory.createProgress(screen, screen.getString(R.string.please_wait),
                    msg);
            progressDialog.show();
        }
    }

    /**
     * Task for dropping the class
     *
     */
    private static class DropTask extends EnrollmentTasks.DropClassTask {
        private TabletEnrollmentScreen screen;
        private Enrollment enrollment;
        private Dialog progressDialog;
        public DropTask(TabletEnrollmentScreen screen, Dialog progressDialog, String baseUrl,
                        Enrollment enrollment, ClassEntry classEntry) {
            // A null class entry is passed on as a null second class number rather than causing a
            // failure.
            super(screen, baseUrl, enrollment.getInstitution(),enrollment.getTermNo(), enrollment.getClassNo(),
                    classEntry == null ? null : classEntry.getClassNo());
            this.screen = screen;
            this.enrollment = enrollment;
            this.progressDialog = progressDialog;
        }

        protected void onDropResult(Status status) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
            if(modulePrivate && CommonUtils.isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"))) {
                screen.startAuthentication();
                return;
            }
            if (status == null) { // there some problem at server side
                Toast.makeText(screen, screen.getResources().getString(R.string.msg_network),
                        Toast.LENGTH_SHORT).show();
                return;
            } else {
                Object result = status.parseData("status");
                if (result == null) {
                    return;
                }
                Hashtable js = (Hashtable) result;
                String responceCode = (String) js.get("responseCode");
                String responceMessage = (String) js.get("responseMessage");

                // After a successful drop, both the single selection and the shared static
                // selection map are cleared before the result message shows, so later actions
                // start with nothing selected.
                if (responceCode.equalsIgnoreCase("0")) {
                	screen.selectedClass = null;
                    selectedClasses.clear();
                    screen.showResultMessage("drop", false);
                } else { // there is some exception while dropping
                	screen.showMessageDialog(screen.getString(R.string.drop_error_msg) + " "
                            + enrollment.getClassTitle() + " : " + responceMessage);
                    return;
                }
            }
        }

        @Override
        protected void onPostExecute(Object arg0) {
            onDropResult((Status) arg0);
        }

        @Override
        protected void onPreExecute() {
			progressDialog = DialogFactory.createProgress(screen, screen.getString(R.string.please_wait),
                    screen.getString(R.string.enrollment_dropping_msg) + " " + enrollment.getClassTitle());
            progressDialog.show();
        }
    }

    /**
     * An extension of the SearchTask that is used for the background task for paging
     *
     */
    private static class PagedSearchTask extends EnrollmentTasks.SearchTask {
        /**
         * This dialog is static and shared across all paged searches. It holds either the
         * first-page progress dialog or the "too many results" alert.
         */
        private static Dialog searchDialog;
        private int pageNumber = 1;
        private TabletEnrollmentScreen screen;
        private boolean includeClosed;
        public PagedSearchTask(TabletEnrollmentScreen screen, String query, String term,
                          boolean includeClosed, int pageNumber) {
            super(screen, query, includeClosed, pageNumber);
            this.screen = screen;
            this.includeClosed = includeClosed;
            this.pageNumber = pageNumber;
        }

        protected void handleResults(List<ClassEntry> examples) {
            if (!screen.isFinishing()) {
                // Later pages show only the list footer as a loading indicator. The first page
                // uses the blocking progress dialog, which has to be dismissed here.
                if (pageNumber > 1) {
                    screen.setPlannerFooterVisible(false);
                }
                else {
                    if ((searchDialog != null) && searchDialog.isShowing()) {
                        searchDialog.dismiss();
                    }
                    searchDialog = null;
                }

                if(modulePrivate && CommonUtils.isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"))) {
                    screen.startAuthentication();
                } else if ((examples != null) && (examples.size() > 0)) {
                    int toUpdate = 0;
                    final int maxSize = CommonUtil.getMaxPagingResults();
                    // Only the first page resets the current page value, using the total reported
                    // by the parent search task.
                    if (pageNumber == 1) {
                        screen.currentPage = total;
                    }
                    if (pageNumber > 1) {
                        // append the next page without exceeding the paging limit
                        for (ClassEntry example : examples) {
                            // Appending stops once the list reaches the configured paging maximum.
                            // For example, with a maximum of 100, 95 entries already shown and 10
                            // new ones, only 5 are added.
                            if (screen.enrollments.size() >= maxSize) {
                                break;
                            }
                            screen.enrollments.add(example);
                        }

                    } else {
                        screen.enrollments = new ArrayList<>(examples);
                    }
                    screen.adapter.notifyDataSetChanged();

                    if (pageNumber > 1) {
                        // A page offset of -1, or a missing list view, falls back to index 0, so
                        // the first entry gets selected.
                        toUpdate = screen.pageOffset(screen.enrollments.size());
                        if ((toUpdate == -1) || (screen.classList == null)) {
                            toUpdate = 0;
                        } else {
                            screen.classList.setSelection(toUpdate);
                        }
                    }
                    // The entry at toUpdate is selected and its detail loaded. This is safe
                    // because the list is non-empty here.
                    screen.selectedClass = screen.enrollments.get(toUpdate);
                    screen.loadEnrollmentDetail(screen.enrollments.get(toUpdate));
                    // A first page with a total of 50 or more reuses the shared dialog slot to
                    // warn that there are too many results.
                    if ((total >= 50) && (pageNumber == 1)) {
                        searchDialog = DialogFactory.createAlert(screen,
                                screen.getString(R.string.msg_too_many_search_result), screen.getString(R.string.close), null, null );
                        searchDialog.show();
                    }
                } else {
                    // When there are no results, the dialog's listener is the term switch
                    // listener, so closing it can lead to a term change.
                    dialog = DialogFactory.createAlert(screen,
                            screen.getString(R.string.msg_enrollment_course_no_results), screen.getString(R.string.close), null, screen.mSwitchTermListener );
                    dialog.show();

                }
                // Busy is reset only when the screen is still alive. If the activity is finishing,
                // the flag stays set.
                screen.busy = false;
            }
        }

        @Override
        protected void onPostExecute(Object arg0) {
            handleResults((List<ClassEntry>) arg0);
        }

        @Override
        protected void onPreExecute() {
            if (pageNumber > 1) {
                screen.setPlannerFooterVisible(true);
                return;
            }
            // The dialog is made non-cancelable so the user cannot dismiss it while the list is
            // cleared and the first page loads.
            searchDialog = DialogFactory.createProgress(screen,
                    screen.getString(R.string.please_wait), screen.getString(R.string.msg_enrollment_course_search));
            searchDialog.show();
            searchDialog.setCancelable(false);
            screen.enrollments.clear();
            screen.adapter.notifyDataSetChanged();
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // A progress update with null values is the failure signal. An alert is shown only if
            // none is already showing, which avoids stacked dialogs.
            if ((values == null) && !screen.isFinishing()) {
                if ((searchDialog == null) || !searchDialog.isShowing()) {
                    searchDialog = DialogFactory.createAlert(screen,
                            screen.getString(R.string.unable_class_msg), screen.getString(R.string.close), null, null);
                    searchDialog.setOnDismissListener(screen);
                    searchDialog.show();
                }
            }
        }
    }
    /**
     * Task for loading the first page of search results
     */
    private static class FirstPageSearchTask extends EnrollmentTasks.SearchTask {
        private static Dialog errorDialog;
        private TabletEnrollmentScreen screen;
        private boolean includeClosed;
        public FirstPageSearchTask(TabletEnrollmentScreen screen, String query, String term,
                                   boolean includeClosed) {
            super(screen, query, includeClosed, 1);
            this.screen = screen;
            this.includeClosed = includeClosed;
        }

        protected void handleResults(List<ClassEntry> result) {
            if (!screen.isFinishing()) {
                screen.adjustProgress(false);
                if(modulePrivate && CommonUtils.isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"))) {
                    screen.startAuthentication();
                    return;
                }

                if ((result != null) && (result.size() > 0)) {
                	// Results are added to the planner adapter only when the list is non-empty. An
                	// empty or null result leaves it cleared, as onPreExecute left it.
                	screen.plannerAdapter.addAll(result.toArray(new ClassEntry[0]));
                }
            }
        }

        @Override
        protected void onPostExecute(Object arg0) {
            handleResults((List<ClassEntry>) arg0);
        }

        @Override
        protected void onPreExecute() {
            screen.adjustProgress(true);
            screen.plannerAdapter.clear();
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            if ((values == null) && !screen.isFinishing()) {
                if ((errorDialog == null) || !errorDialog.isShowing()) {
                    errorDialog = DialogFactory.createAlert(screen,
                            screen.getString(R.string.unable_class_msg), screen.getString(R.string.close), null, null);
                    errorDialog.setOnDismissListener(screen);
                    errorDialog.show();
                }
            }
        }
    }

    /**
     * Task for loading the planner
     *
     */
    private static class PlannerLoadTask extends EnrollmentTasks.PlannerTask {
        private static Dialog errorDialog;
        private String mode = "";
        private TabletEnrollmentScreen screen;
        private boolean forceRefresh;
        public PlannerLoadTask(TabletEnrollmentScreen screen, String baseUrl,
                               String emplId, String term, String institution, boolean forceRefresh) {
            super(screen, baseUrl,  emplId,term, institution, forceRefresh);
            this.screen = screen;
            this.forceRefresh = forceRefresh;
            // The mode is captured when the task is built, so a later change to the screen's mode
            // does not affect how this run is handled.
            mode = this.screen.mode;
        }
        protected void handlePlannerItems(PlannerItem[] pageData) {
            if (!screen.isFinishing()) {
               
                // Only mode "P" drives the progress indicator. Other modes load quietly in the
                // background.
                if(mode.equalsIgnoreCase("P")) {
                    screen.adjustProgress(false);
                }
                if(modulePrivate && CommonUtils.isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"))) {
                    screen.startAuthentication();
                    return;
                }
                
                if((pageData != null) && (pageData.length > 0)){
                	for ( int i=0;i<pageData.length;i++) {
                		PlannerItem item = pageData[i];  
                		// Items are added to a shared static list that onPreExecute clears, so the
                		// list holds only this run's planner items.
                		PushNotificationStateStore.pendingIdentities.add(item);
                	}
                }
                screen.mClassesAdapter.notifyDataSetChanged();
                // Mode "E" ends the chain with a search refresh. Mode "P" goes on to fetch
                // enrollments, which in turn loads the cart.
                if(mode.equalsIgnoreCase("E")) {
                    screen.refreshSearchData();
                    return;
                }
                if(mode.equalsIgnoreCase("P")) {
                	EnrollmentFetchTask enrollTask = new EnrollmentFetchTask(screen, screen.mEnrollmentKey, screen.termNo, true);
                	enrollTask.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
                	screen.showPlanner();
                }
            }
        }

        @Override
        protected void onPostExecute(Object arg0) {
        	handlePlannerItems((PlannerItem[]) arg0);
        }

        @Override
        protected void onPreExecute() {
        	// clear all the local objects
        	PushNotificationStateStore.pendingIdentities.clear();
            if(mode.equalsIgnoreCase("P")) {
                screen.adjustProgress(true);
            }
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            if ((values == null) && !screen.isFinishing()) {
                if ((errorDialog == null) || !errorDialog.isShowing()) {
                    errorDialog = DialogFactory.createAlert(screen,
                            screen.getString(R.string.unable_enrollment_course_msg), screen.getString(R.string.close), null, null );
                    errorDialog.setOnDismissListener(screen);
                    errorDialog.show();
                }
            }
        }

    }
    
    /**
     * Task for loading the shopping cart
     *
     */
    private static class EnrolledLoadTask extends EnrollmentTasks.ShoppingCartTask {
        private static Dialog errorDialog;
        private String mode = "";
        private TabletEnrollmentScreen screen;
        private boolean forceRefresh;
        public EnrolledLoadTask(TabletEnrollmentScreen screen, String baseUrl,
                               String emplId,  boolean forceRefresh) {
            super(screen, baseUrl,  emplId,forceRefresh);
            this.screen = screen;
            this.forceRefresh = forceRefresh;
            mode = this.screen.mode;
        }
        protected void handleResults(List<ClassEntry> pageData) {
            if (!screen.isFinishing()) {
                if(mode.equalsIgnoreCase("SC")) {
                    screen.adjustProgress(false);
                }
                if(modulePrivate && CommonUtils.isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"))) {
                    screen.startAuthentication();
                    return;
                }
                if((pageData != null) && (pageData.size() > 0)){
                    // The shared list is replaced only when there is data. An empty result leaves
                    // the list as cleared in onPreExecute.
                    PushNotificationStateStore.retryTokenRequests = new ArrayList<>(pageData);
                    
                }
                screen.cartAdapter.notifyDataSetChanged();
                // Mode "E" finishes by loading authenticated content. Mode "SC" goes on to fetch
                // enrollments, and may then load the planner for corequisites.
                if(mode.equalsIgnoreCase("E")) {
                	screen.loadAuthenticated();
                	return;
                }
                if(mode.equalsIgnoreCase("SC")) {
                	EnrollmentFetchTask enrollTask = new EnrollmentFetchTask(screen, screen.mEnrollmentKey, screen.termNo, true);
                	enrollTask.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
                	screen.showShoppingCart();
                }
            }
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void onPostExecute(Object arg0) {
        	handleResults((List<ClassEntry>) arg0);
        }

        @Override
        protected void onPreExecute() {
        	// clear all the local objects
        	PushNotificationStateStore.retryTokenRequests.clear();
        	if(mode.equalsIgnoreCase("SC")) {
                // In mode "SC", both content containers are hidden while loading, so neither stale
                // classes nor the empty view appear under the spinner.
                screen.emptyContainer.setVisibility(View.GONE);
                screen.classesContainer.setVisibility(View.GONE);
                screen.adjustProgress(true);
        	}
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            if ((values == null) && !screen.isFinishing()) {
                if ((errorDialog == null) || !errorDialog.isShowing()) {
                    errorDialog = DialogFactory.createAlert(screen,
                            screen.getString(R.string.unable_class_msg), screen.getString(R.string.close), null, null );
                    errorDialog.setOnDismissListener(screen);
                    errorDialog.show();
                }
            }
        }

    }
    
    /**
     * Task for loading the enrolled classes
     *
     */
    private static class EnrollmentFetchTask extends EnrollmentTasks {
        /**
         * Unlike the sibling tasks, this error dialog is per instance, so the guard against
         * stacked alerts works only within a single task.
         */
        private Dialog errorDialog;
        private TabletEnrollmentScreen screen;
        private boolean forceRefresh;
        public EnrollmentFetchTask(TabletEnrollmentScreen screen, String baseUrl,
                               String term, boolean forceRefresh) {
            super(screen, baseUrl, term, forceRefresh);
            this.screen = screen;
            this.forceRefresh = forceRefresh;
        }
        /**
         * The adapter is refreshed before the authentication check, so the list updates even when
         * authentication is about to start.
         */
        protected void handleEnrollments(List<Enrollment> pageData) {
            if (!screen.isFinishing()) {
            	screen.enrollmentAdapter.notifyDataSetChanged();
                if(modulePrivate && CommonUtils.isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"))) {
                    screen.startAuthentication();
                    return;
                }
                // check and load of cart is needed
                if ( screen.mode.equalsIgnoreCase("P")) {
                	EnrolledLoadTask enrollTask = new EnrolledLoadTask(screen, screen.mEnrollmentKey, screen.termNo, true);
                	enrollTask.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
                	return;
                }
                // check any corequi-sites if any
                if ( screen.mode.equalsIgnoreCase("SC") && screen.coReqFlagB) {
                	PlannerLoadTask plannerTask = new PlannerLoadTask(screen, screen.mEnrollmentKey, TabletEnrollmentScreen.getInstitution(), PushNotificationStateStore.secondaryCallback.get(),
                			screen.termNo, true);
                	plannerTask.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
                }
                
            }
        }

        @Override
        protected void onPostExecute(Object arg0) {
        	handleEnrollments((List<Enrollment>) arg0);
        }

        @Override
        protected void onPreExecute() {
        	// clear all the local objects
        	PushNotificationStateStore.downloadList.clear();
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            if ((values == null) && !screen.isFinishing()) {
                if ((errorDialog == null) || !errorDialog.isShowing()) {
                    errorDialog = DialogFactory.createAlert(screen,
                            screen.getString(R.string.unable_enrollment_course_msg), screen.getString(R.string.close), null, null );
                    errorDialog.setOnDismissListener(screen);
                    errorDialog.show();
                }
            }
        }

    }

}
