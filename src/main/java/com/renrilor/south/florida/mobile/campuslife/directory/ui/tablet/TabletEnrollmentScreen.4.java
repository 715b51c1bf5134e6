package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.c.a.courses.Terms;
import com.c.a.courses.Campus;
import com.c.a.courses.ClassEntry;
import com.c.a.courses.Enrollment;
import com.c.a.courses.PlannerItem;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.AbstractScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.SettingsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.SwapScreen;
import com.renrilor.south.florida.mobile.campuslife.tasks.EnrollmentTasks;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

public class TabletEnrollmentScreen extends AbstractScreen
        implements DialogInterface.OnDismissListener, View.OnClickListener, View.OnLongClickListener,
        AdapterView.OnItemClickListener {

    private static Map<String, String> classCache;

    /**
     * Any active network counts as available, even one that is not yet connected.
     */
    public boolean isNetworkAvailable() {
        return ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo() != null;
    }
    public static boolean needsReload = true;
    public static Map<String, ClassEntry> selectedClasses;
    public static Dialog loadingDialog;
    private static boolean shoppingCartEnabled;
    private static Dialog dialog;
    private static boolean autoEnrollDone;

    public class PasswordCheckTask extends EnrollmentTasks.CampusListTask {
        public PasswordCheckTask(Context context, String key, String titleId) {
            super(context, key, titleId);
        }

        protected void indexByCampusCode(Campus[] campuses) {
            // Only for a private module: a blank stored password sends the user to authentication.
            if (TabletEnrollmentScreen.modulePrivate) {
                //check whether if anonymous user or not.
                String authId = PropertyStore.getInstance().getProperty("com.dub.app.auth_password");
                if (CommonUtils.isBlank(authId)) {
                    TabletEnrollmentScreen.this.startAuthentication();
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            // The result is assumed to be a Campus array; any other type fails the cast here.
            indexByCampusCode((Campus[]) result);
        }
    }

    private boolean busy;
    private ClassListAdapter plannerAdapter;
    private ListView coursesList;
    private BaseAdapter enrollmentAdapter;
    private int mPage;
    private int mItemCount;
    private View mHeaderView;

    private BaseAdapter cartAdapter;
    private BaseAdapter mClassesAdapter;
    private LinearLayout classesContainer;
    private boolean mReturnFromSearch;
    private LinearLayout emptyContainer;
    private TextView emptyMessageView;
    private LinearLayout loadingPanel;
    private ImageView prevButton;
    private ImageView nextButton;
    private TextView titleView;
    private String termNo;
    private int selectedPosition;
    private int currentPage;
    private String mode;
    private ClassEntry selectedClass;
    private PlannerItem currentPlannerItem;
    private String mEnrollmentKey;
    private String courseId;

    private static boolean inProgress;
    private ClassEntry enrollClass;
    private static boolean refreshSuppressed;

    protected static Object lock = new Object();

    /**
     * Resets paging and the current selection before switching to the planner tab.
     */
    private void showPlanner() {
        mPage = 1;
        currentPage = 0;
        busy = false;
        coursesList.setVisibility(View.GONE);
        setPanelState(false, false, true);
        classesContainer.setVisibility(View.GONE);
        loadingPanel.setVisibility(View.VISIBLE);
        prevButton.setVisibility(View.VISIBLE);
        nextButton.setVisibility(View.VISIBLE);
        emptyContainer.setVisibility(View.GONE);
        selectedPosition = -1;
        selectedClass = null;
        enrollClass = null;
        currentPlannerItem = null;
        // In search mode "S", the title and its tag are refreshed from the selected term before
        // the mode becomes "P".
        if (mode.equalsIgnoreCase("S") == true && PushNotificationStateStore.primaryCallback != null) {
            termNo = PushNotificationStateStore.secondaryCallback.getTermNo();
            String title = PushNotificationStateStore.secondaryCallback.getTermDescr();
            if (title != null) {
                titleView.setText(getString(R.string.enrollment_planner_title) + " : " + title);
            } else {
                titleView.setText(getString(R.string.enrollment_planner_title));
            }
            titleView.setTag(termNo);
        }
        findViewById(R.id.enrollment_classes_buttom_id).setSelected(false);
        findViewById(R.id.enrollment_planner_buttom_id).setSelected(true);
        findViewById(R.id.enrollment_shoppingcart_buttom_id).setSelected(false);

        ListView classesList = (ListView) findViewById(R.id.enrollment_search_classes_list_id);
        classesList.setVisibility(View.GONE);

        classesList = (ListView) findViewById(R.id.enrollment_shoppingcart_classes_list_id);
        classesList.setVisibility(View.GONE);

        plannerAdapter.notifyDataSetChanged();

        mode = "P";
        classesList = (ListView) findViewById(R.id.enrollment_planner_classes_list_id);
        // The first planner item is shown at once; with no items, the loading panel is hidden and
        // the empty message is shown instead.
        if (mClassesAdapter.getCount() > 0) {
            classesList.setVisibility(View.VISIBLE);
            currentPlannerItem = (PlannerItem) mClassesAdapter.getItem(0);
            showPlannerItem(currentPlannerItem);
        } else {

            classesList.setVisibility(View.GONE);
            mClassesAdapter.notifyDataSetChanged();
            loadingPanel.setVisibility(View.GONE);
            if (null != emptyMessageView) {
                emptyMessageView.setText("             " +
                        getString(R.string.enrollment_no_planner_msg));
            }
            emptyContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A class counts as having co-requisites when it has an auto-enroll list, or either flag field
     * contains "Y"; a blank flag never counts.
     */
    protected boolean hasCoRequisites(ClassEntry classEntry) {
        Object[] array = classEntry.getArray("classAutoEnrollList");
        String hasAutoEnrolled = classEntry.getString((Object) "hasAutoEnroll");
        String hasRelatedClass = classEntry.getString((Object) "hasRelatedEnrollClasses");
        return (array != null)
                || (CommonUtils.isBlank(hasAutoEnrolled) == false && hasAutoEnrolled.contains("Y"))
                || (CommonUtils.isBlank(hasRelatedClass) == false && hasRelatedClass.contains("Y"));
    }

    @Override
    protected void resetProgress() {
        // The counter is shared with adjustProgress and guarded by the same lock.
        synchronized (lock) {
            mItemCount = 0;
        }
    }

    @Override
    public void adjustProgress(boolean isSetProgress) {
        synchronized (lock) {
            mItemCount += (isSetProgress ? 1 : -1);
        }
        if (mHeaderView == null)
            mHeaderView = findViewById(R.id.header_progress_id);
        if (mItemCount == 1) {
            mHeaderView.setVisibility(View.VISIBLE);
        } else if (mItemCount == 0) {
            mHeaderView.setVisibility(View.GONE);
        }
    }

    @Override
    public void startAuthentication() {
        try {
            //delete any pre-stored credentials
            PushNotificationStateStore.savePushPreference(TabletEnrollmentScreen.this, "com.dub.app.auth_password", null);
            if (PushNotificationStateStore.sideBarActivity != null) {
                PushNotificationStateStore.sideBarActivity.route(getIntent().getStringExtra("track"));
            }
        } catch (Exception e) {
            com.google.a.a.a.a.a.a_2.a(e);
        }
    }

    @Override
    public void finish() {

        // Finishing is skipped when a dialog was showing, so the first request only closes that
        // dialog.
        if (!dismissDialogIfShowing()) {

            super.finish();
        }
    }

    @Override
    public boolean isBusy() {
        // Busy while any progress item is still counted.
        return mItemCount != 0;
    }

    /**
     * Resets paging and pending token retries before the next load, so that load starts from page
     * one.
     */
    public void reloadEnrollment() {

        needsReload = true;
        mPage = 1;
        currentPage = 0;
        busy = false;

        PushNotificationStateStore.retryTokenRequests.clear();
        if (enrollmentAdapter != null) {

            enrollmentAdapter.notifyDataSetChanged();
        }

        classesContainer.setVisibility(View.GONE);
        emptyContainer.setVisibility(View.GONE);

        // A known termNo is looked up in the request list by case-insensitive match; if none
        // matches, secondaryCallback stays null and the appointment lookup below cannot run.
        if (CommonUtils.isBlank(termNo) == false) {
            PushNotificationStateStore.secondaryCallback = null;
            for (int i = 0; i < PushNotificationStateStore.requestList.size(); i++) {

                Terms.Term term = PushNotificationStateStore.requestList.get(i);

                if (term.getTermNo().equalsIgnoreCase(termNo)) {
                    PushNotificationStateStore.secondaryCallback = term;
                    break;
                }
            }
        } else {
            // With no termNo, the primary term becomes the selected one, and termNo is taken from
            // it so later tasks have a term to load.
            if (PushNotificationStateStore.secondaryCallback == null) {
                PushNotificationStateStore.secondaryCallback = PushNotificationStateStore.primaryCallback;
            }
            termNo = PushNotificationStateStore.secondaryCallback.getTermNo();
        }

        // set the overflow view
        findViewById(R.id.header_overflow_view_id).setVisibility(View.VISIBLE);

        // Without an appointment, enrollment loads at once.
        Hashtable appt = (Hashtable) PushNotificationStateStore.secondaryCallback.getValue("Appointment");
        if (appt != null) {

            long startTime = CommonUtil.parseLongOrZero(((String) appt.get("startEnable")));

            long endTime = CommonUtil.parseLongOrZero(((String) appt.get("end")));

            // With no end time, the window is taken as the start time plus a fixed offset, so the
            // appointment is still treated as bounded.
            if (endTime == 0) {
                endTime = startTime + 1778065408L;
            }
            // An appointment opens the load only strictly after its start and up to and including
            // its end; a missing or unparsable value reads as zero, so an appointment with neither
            // field set always falls through to the final load branch.
            if (System.currentTimeMillis() > startTime && System.currentTimeMillis() <= endTime) {
                new EnrollmentLoadTask(this, mEnrollmentKey, termNo, true).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
            } else if (System.currentTimeMillis() <= startTime) {
                // the enrollment appointment has not started yet

                SimpleDateFormat dateFormat = new SimpleDateFormat();
                dateFormat.applyPattern("MM/dd/yyyy");
                String date = dateFormat.format(new Date(startTime));

                dateFormat.format(new Date(startTime));
                new DateFormat();
                boolean is24Hour = DateFormat.is24HourFormat(this);

                dateFormat.applyPattern("hh:mm a");
                // The 24-hour pattern replaces the 12-hour one only when the device is set to
                // 24-hour time; the pattern is applied before formatting, so the order matters.
                if (is24Hour == true) {
                    dateFormat.applyPattern("HH:mm a");
                }
                String time = dateFormat.format(new Date(startTime));

                if (null != emptyMessageView) {
                    emptyMessageView.setText(
                            getString(R.string.msg_enrollment_date)
                                    .replace("{0}", date)
                                    .replace("{1}", time));
                }

                emptyContainer.setVisibility(View.VISIBLE);
                needsReload = true;

                applyPaneLayoutWeights();

                if (loadingDialog != null) {
                    if (loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                    }

                }
                // The shared loading dialog is cleared even when it was not showing, so no later
                // code dismisses a dialog from a previous load.
                loadingDialog = null;
            } else {
                new EnrollmentLoadTask(this, mEnrollmentKey, termNo, true).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
            }
        } else {
            new EnrollmentLoadTask(this, mEnrollmentKey, termNo, true).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
        }
    }

    void refreshCartCount() {
        // The flag is consumed here: a set flag reloads the cart once, if the cart is enabled,
        // instead of updating the count.
        if (PushNotificationStateStore.isVibrateEnabled) {

            PushNotificationStateStore.isVibrateEnabled = false;
            if (shoppingCartEnabled) {
                new SearchLoadTask(this, mEnrollmentKey, termNo, true).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
            }
        } else {
            int max = PushNotificationStateStore.cartItems.size();
            // The count badge is hidden when the cart is empty.
            if (max == 0) {
                findViewById(R.id.shoppingcartCount).setVisibility(View.GONE);
            } else {
                findViewById(R.id.shoppingcartCount).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.shoppingcartCount)).setText("" + max);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Falls through into the 2003 handling on purpose, so this result also needs
            // resultCode 1000 before the term is reloaded.
            case 4647:
                SettingsScreen.clearCookies();
                PushNotificationStateStore.isDebugLogging = true;
                refreshCartCount();
                // continues with the class details handling
            case 2003:
                // Any result other than 1000 leaves the current term untouched and returns before
                // refreshSuppressed is set.
                if (resultCode != 1000) {
                    mReturnFromSearch = false;
                    return;
                }

                ModuleConfig.reset();
                termNo = data.getStringExtra("com.dub.app.class.termNo");
                // A blank term from the result falls back to the currently selected term.
                if (CommonUtils.isBlank(termNo) == true) {

                    termNo = PushNotificationStateStore.secondaryCallback.getTermNo();
                }

                showSearchResults();
                // The selected term becomes the primary one before selectTerm2 runs, so both point
                // at the same term afterwards.
                PushNotificationStateStore.primaryCallback = PushNotificationStateStore.secondaryCallback;
                selectTerm2(termNo);
                new ReloadTask(this, mEnrollmentKey, termNo, true, 1).execute();
                refreshSuppressed = true;
                break;
            case 2013: {
                if (resultCode == 1000) {
                    resetProgress();
                    selectedClasses.clear();

                    Terms.Term selectedTerm = PushNotificationStateStore.secondaryCallback;
                    termNo = selectedTerm.getTermNo();

                    PushNotificationStateStore.primaryCallback = PushNotificationStateStore.secondaryCallback;

                    selectTerm2(termNo);
                    showClassesTab(false);
                    reloadEnrollment();
                    refreshSuppressed = true;
                } else if (resultCode == 1100) {
                    //go to swap screen
                    Intent swapIntent = new Intent(this, SwapScreen.class);
                    swapIntent.putExtra("track", "Swap Summary");
                    startActivityForResult(swapIntent, 2113);
                }
                break;
            }
            // Returning from the swap screen always clears the selection and shows the classes
            // tab, whether or not anything changed.
            case 2113:
                // return from SWAP screen
                mReturnFromSearch = false;

                resetProgress();
                selectedClasses.clear();

                showClassesTab(false);
                // cancel without any  change
                if (resultCode != 1000) {
                    refreshSuppressed = true;
                    return;
                }

                reloadEnrollment();
                refreshSuppressed = true;
                break;
            default:
                break;

        }
    }

    @Override
    public void onBackPressed() {
        // Back first closes a showing dialog and returns to the classes tab for the selected term;
        // otherwise it finishes the screen. The dialog reference is cleared in both cases.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
                showClassesTab(false);

                selectTerm(PushNotificationStateStore.secondaryCallback.getTermNo());
            } else
                super.finish();
        } else
            super.finish();
        dialog = null;
    }

    /**
     * Keeps selectedClasses keyed by class number; a class with co-requisites may only be selected
     * alone, and nothing may join a single selected class that has co-requisites.
     */
    public void onCheckboxClicked(View view) {
        // Is the view now checked?
        boolean isChecked = ((CheckBox) view).isChecked();
        Object anytagObj = view.getTag();
        if (isChecked && anytagObj != null) {
            String warningMsg = getString(R.string.multi_enroll_warning_statement);
            if (mode.equalsIgnoreCase("E") == true) {
                warningMsg = getString(R.string.multi_drop_warning_statement);
            }

            // on click on enrollemnt classes list
            if (mReturnFromSearch == false) {
                ClassEntry anotherClassTag = null;
                // Enrollment tags are wrapped as ClassEntry so both list kinds share the same
                // selection map.
                if (anytagObj instanceof Enrollment)
                    anotherClassTag = new ClassEntry(((Enrollment) anytagObj).getData());
                else
                    anotherClassTag = (ClassEntry) anytagObj;
                // Entries without a class number are never added to or removed from the selection.
                if (anotherClassTag.getClassNo() != null) {
                    // Checking an already selected class removes it instead of adding a duplicate.
                    if (selectedClasses.containsKey(anotherClassTag.getClassNo())) {
                        selectedClasses.remove(anotherClassTag.getClassNo());

                        if (selectedClasses.isEmpty())
                            PushNotificationStateStore.downloadTask = new Enrollment(enrollClass.getData());

                    } else {
                        if (hasCoRequisites(anotherClassTag)) {
                            // A co-requisite class is refused with a warning when anything is
                            // already selected.
                            if (selectedClasses.isEmpty() == false)
                                showTimedMessage(warningMsg);
                            else {//allow co-requsite classes
                                selectedClasses.put(anotherClassTag.getClassNo(), anotherClassTag);
                            }
                        } else {
                            // With exactly one class selected, the new class is added only if that
                            // class has no co-requisites.
                            if (selectedClasses.size() == 1) {
                                ClassEntry existedClass = selectedClasses.entrySet().iterator().next().getValue();
                                if (hasCoRequisites(existedClass)) {
                                    warningMsg = getString(R.string.multi_coreq_enroll_warning_statement);
                                    // In enrollment mode "E" the wording is about dropping rather
                                    // than enrolling.
                                    if (mode.equalsIgnoreCase("E") == true) {
                                        warningMsg = getString(R.string.multi_coreq_drop_warning_statement);
                                    }
                                    showTimedMessage(warningMsg);
                                } else {
                                    selectedClasses.put(anotherClassTag.getClassNo(), anotherClassTag);
                                }
                            } else {
                                selectedClasses.put(anotherClassTag.getClassNo(), anotherClassTag);
                            }
                        }
                    }
                }
                // Only the adapter for the current mode is refreshed; if it does not exist yet,
                // the selection still changes but nothing is redrawn.
                BaseAdapter adapter = null;
                if (mode.equalsIgnoreCase("E") == true) {
                    if (enrollmentAdapter == null) {
                        return;
                    }
                    adapter = enrollmentAdapter;
                } else {
                    if (cartAdapter == null) {
                        return;
                    }
                    adapter = cartAdapter;
                }
                adapter.notifyDataSetChanged();
                return;
            } else // on click shopping cart and planner item list
            {
                // From search results, a checked cart or search item loads its details for the top
                // of the screen instead of changing the selection.
                if (mode.equalsIgnoreCase("SC") || mode.equalsIgnoreCase("S") == true) {
                    // request data to populate course info at top screen
                    selectedClass = (ClassEntry) anytagObj;
                    Enrollment enrollment = new Enrollment(selectedClass.getData());
                    new EnrollmentLoadTask2(this, enrollment, false, true).execute();
                }
            }
        } else if (anytagObj != null) {
            ClassEntry entryFmAuto = null;
            if (anytagObj instanceof Enrollment)
                entryFmAuto = new ClassEntry(((Enrollment) anytagObj).getData());
            else
                entryFmAuto = (ClassEntry) anytagObj;
            if (entryFmAuto.getClassNo() != null) {
                if (selectedClasses.containsKey(entryFmAuto.getClassNo())) {
                    selectedClasses.remove(entryFmAuto.getClassNo());
                }

                // When the selection becomes empty, the download task is reset from the class
                // being enrolled.
                if (selectedClasses.isEmpty())
                    PushNotificationStateStore.downloadTask = new Enrollment(enrollClass.getData());
                return;
            }
        }
    }
}
