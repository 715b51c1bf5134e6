/*
 * Android screen that lists the co-requisite classes of one student class record and lets the user
 * pick one to enroll in, drop, swap or view in detail. onCreate reads the mode from the intent and
 * takes the student's record from the shared store. It parses that record's classAutoEnrollList
 * into four buckets and a pipe-joined id string, then either reuses the static sharedResults cache
 * or starts a class-number search or a subject/catalog search. Results land in the static
 * sharedResults, and their campus descriptions go into PushNotificationStateStore.stringList.
 * CoReqAdapter rebuilds its rows from that list, filtered by the campus kept as a tag on
 * campusLabel. Confirmation dialogs live in the static activeDialog, and their listeners start
 * EnrollTask or DropTask, which report back through dialogs and then return to the enrollment
 * screen.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.campus.app.AppConfig;
import com.campus.app.analytics.Analytics;
import com.campus.app.core.DateParser;
import com.c.a.courses.AuthCredentials;
import com.c.a.courses.CampusList.Campus;
import com.c.a.courses.Classes;
import com.c.a.courses.Classes.ClassEntry;
import com.c.a.courses.EnrollmentList.Enrollment;
import com.c.a.courses.JsonRecord;
import com.c.a.courses.PlistDict;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.c.a.courses.Status;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.common.CourseFormatter;
import com.renrilor.south.florida.mobile.campuslife.common.CourseFormatter.ListField;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuCache;
import com.renrilor.south.florida.mobile.campuslife.common.util.ListSorter;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.tasks.EnrollmentsTask;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Acts as its own click, dialog-dismiss and item-click listener, so every button, list row and
 * radio button routes through onClick, which switches on the view id.
 */
public class CoReqClassesScreen extends AbstractListScreen implements DialogInterface.OnDismissListener,
        View.OnClickListener, AdapterView.OnItemClickListener {
	
	/**
	 * The one dialog whose button presses are acted on. Each listener first checks that the
	 * clicked dialog equals this one, then sets it to null, so a press on any other dialog does
	 * nothing. Being static, it is shared by all instances of the screen.
	 */
	private static Dialog activeDialog;	
	/**
	 * Created in onCreate and then given to setListAdapter. The tasks and onActivityResult reach
	 * it through the screen.
	 */
	private CoReqAdapter listAdapter = null;
	/**
	 * Static result cache that outlives the activity. onCreate reuses it when it is not empty
	 * instead of searching again. clearSession, refreshSearch and each task's onPreExecute clear
	 * it, and each task's result handler replaces it with a new list.
	 */
	private static List<ClassEntry> sharedResults;
	/**
	 * Shown only when a search returns no results, and hidden again when the next search starts.
	 */
	private TextView emptySearchView = null;
    /**
     * Set from the intent extra com.dub.app.class.enroll: "D" turns on drop mode, "A" turns on add
     * mode and "SW" turns on swap mode, compared case-insensitively. Any other value, or no extra,
     * leaves all three false, and only one can be true.
     */
    private boolean dropMode = false;
    private boolean addMode = false;
    private boolean swapMode = false;
    /**
     * Campus filter icon in the header. It is visible only while more than one campus name is
     * known.
     */
    private ImageView filterIcon;
    private TextView detailHeader;
    private LinearLayout emptySectionLayout;
    private TextView emptySectionDetails;
    /**
     * The student's own class, taken from tokenResult when that is set and from selectedClass
     * otherwise. It supplies the auto-enroll list, the campus, the wait-list state and the
     * institution and term for every task.
     */
    private ClassEntry studentRecord;
    /**
     * The co-requisite row currently chosen. Row taps, radio taps and the adapter's automatic
     * single-row selection set it, and onStart clears it.
     */
    private ClassEntry selectedRecord;
    /**
     * subject and catalogNo come from the last COURSE or CLASS item in the auto-enroll list.
     * SearchTask needs both to be non-blank.
     */
    private String subject = null;
    private String catalogNo = null;
    /**
     * Set to the student record's campus only when the auto-enroll list holds COURSE items. When
     * it is not blank, SearchTask adds it to the criteria and asks for fill.
     */
    private String campus = null;
    /**
     * Buckets filled by parseAutoEnrollList according to each item's recordType: AUTO, COURSE,
     * CLASS and RELATED. They decide which search runs, which confirmation listener is used and
     * whether a single row is selected automatically.
     */
    private List<ClassEntry> autoEnrollRecords;
    private List<ClassEntry> courseRecords;
    private List<ClassEntry> classRecords;
    private List<ClassEntry> relatedRecords;
    /**
     * True when the student's class has an open wait list. onCreate resets it for each new screen.
     * It changes the button and dialog wording and is passed on to EnrollTask.
     */
    private static boolean waitlisted;
    /**
     * Service base URL, read from the course module setting "url". Every task is built with it.
     */
    private String baseUrl;
	private TextView campusLabel;	
    /**
     * Pipe-joined class ids sent to AutoEnrollSearchTask, for example "4501|4502". It stays null
     * when the auto-enroll list gives no ids.
     */
    private String classNumbers = null;
    /**
     * Banner texts from the intent. Each one falls back to the coreq_title string when its extra
     * is missing.
     */
    private String title2;
    private String subtitle;
    private String thirdTitle;
    private String termNo;
    /**
     * Campus description saved when a row opens the detail screen. onStart copies it back into the
     * campus label tag if the tag is blank and then clears it. onCreate also falls back to it when
     * picking the label text.
     */
    static String savedSelection;
    
    /**
     * Handles the confirmation shown when the student's class has auto-enroll components. A
     * positive answer enrolls the student's class. If any AUTO items exist, no related class is
     * sent; otherwise the selected row's class number goes with the request.
     */
    private DialogInterface.OnClickListener autoEnrollListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Ignores presses on any dialog other than the current one, for example a stale dialog
            // left over from an earlier confirmation.
            if (dialog.equals(activeDialog)) {
                activeDialog.dismiss();

                if (which == DialogInterface.BUTTON_POSITIVE) {
                    EnrollTask task;

                    if (!autoEnrollRecords.isEmpty()) {
                        // The dismissed dialog passed here is replaced by the task's own progress
                        // dialog in EnrollTask.onPreExecute.
                        task = new EnrollTask(CoReqClassesScreen.this, activeDialog, baseUrl, studentRecord, waitlisted, null);
                    }
                    else {
                        task = new EnrollTask(CoReqClassesScreen.this, activeDialog, baseUrl, studentRecord, waitlisted, selectedRecord);
                    }

                    task.execute();
                }

                // Cleared after every press, positive or not, so a second press on this dialog is
                // ignored.
                activeDialog = null;
            }
        }
    };
    
    /**
     * One-button message. Its OK goes through dismissListener, which closes it and clears
     * activeDialog.
     */
    private void showMessage(String message) {
        activeDialog = DialogFactory.createTwoButtonDialog(this, message, getString(R.string.ok), null, dismissListener);
        activeDialog.show();
    }

    /**
     * Shows an information message, then, 4500 ms later on the main thread, closes whatever dialog
     * is current and returns to the enrollment screen. The return happens whether or not the user
     * closed the message first.
     */
    private void showTimedMessage(String message) {
        activeDialog = DialogFactory.createImageMessageDialog(this, message, R.drawable.action_information);
        activeDialog.show();

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (activeDialog != null) {
                    activeDialog.dismiss();
                }

                returnToEnrollment();
            }
        }, 4500);
    }
    
    /**
     * Resets the state that is shared across screen instances: cached results, collected campus
     * names and the saved campus. activeDialog and waitlisted are left as they are.
     */
    public static void clearSession() {
        if (sharedResults != null) {
            sharedResults.clear();
        }
        PushNotificationStateStore.stringList.clear();
        savedSelection = null;
    }
    
	/**
	 * Plain close handler for one-button messages. It only closes and forgets the current dialog.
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
	 * Confirms a drop or a wait-list enroll. A drop needs PushNotificationStateStore.selectedClass;
	 * when it is null the confirmation does nothing.
	 */
	private DialogInterface.OnClickListener dropConfirmListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (dialog.equals(activeDialog)) {
			    
				// The dialog is closed before any task starts, so a running task never shows on
				// top of it.
				activeDialog.dismiss();
				
				if (which == DialogInterface.BUTTON_POSITIVE) {
                    // Drop mode drops the class held in selectedClass. If no class is selected
                    // there, a positive answer does nothing more.
                    if (dropMode) {
                        if (PushNotificationStateStore.selectedClass != null) {
                            // The drop request is built from selectedClass's data, not from
                            // studentRecord, which may come from tokenResult instead.
                            PushNotificationStateStore.coReqEnrollment = new Enrollment(PushNotificationStateStore.selectedClass.getData());
                            DropTask task;
                            // With any AUTO items the drop sends no related class; otherwise the
                            // selected row's class number is sent along with it.
                            boolean autoEnroll = !autoEnrollRecords.isEmpty();

                            if (autoEnroll) {
                                task = new DropTask(CoReqClassesScreen.this, activeDialog, baseUrl, PushNotificationStateStore.coReqEnrollment, null);
                            }
                            else {
                                task = new DropTask(CoReqClassesScreen.this, activeDialog, baseUrl, PushNotificationStateStore.coReqEnrollment, selectedRecord);
                            }

                            task.execute();
                        }
                    }
                    else if (waitlisted) {
                        EnrollTask task;
                        boolean autoEnroll = !autoEnrollRecords.isEmpty();

                        if (autoEnroll) {
                            task = new EnrollTask(CoReqClassesScreen.this, activeDialog, 
                                baseUrl, studentRecord, waitlisted, null);
                        }
                        else {
                            task = new EnrollTask(CoReqClassesScreen.this, activeDialog, 
                                    baseUrl, studentRecord, waitlisted, selectedRecord);
                        }
                        
                        task.execute();
                    }
				}
				
				activeDialog = null;
			}
		}
		
	};
	
	/**
	 * Handles the confirmation for classes with related, course or class components. Unlike the
	 * auto-enroll listener, it always sends the selected row as the related class.
	 */
	private DialogInterface.OnClickListener relatedEnrollListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {			
			if (dialog.equals(activeDialog)) {
			    
				activeDialog.dismiss();
				
				if (which == DialogInterface.BUTTON_POSITIVE) {
					if (dropMode) {
					    // In drop mode the request comes from the student record's own data and is
					    // kept in the shared store while the drop runs.
					    PushNotificationStateStore.coReqEnrollment = new Enrollment(studentRecord.getData());
						new DropTask(CoReqClassesScreen.this, activeDialog, baseUrl, PushNotificationStateStore.coReqEnrollment, selectedRecord).execute();
					}
					else {						
						new EnrollTask(CoReqClassesScreen.this, activeDialog, baseUrl, studentRecord, waitlisted, selectedRecord).execute();
					}
				}
				
				activeDialog = null;
			}
		}
		
	};
	
    /**
     * Splits the action row between the drop and enroll containers. The container for the current
     * mode gets a weight, and the other gets width 0 and weight 0, so it takes no space.
     */
    private void applyActionWeights() {     
        LinearLayout.LayoutParams dropParams;
        LinearLayout.LayoutParams commonParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0);
        int actionCount;
        int weightSum;
        float weight;

        // Weight the drop/swap and enroll actions to share the list row ...
        actionCount = 2;
        // weightSum starts at 2 and loses one in drop mode and one in add mode. Because the mode
        // extra holds a single value, at most one of these applies, so the result is 2 or 1.
        weightSum = dropMode ? actionCount - 1 : actionCount;

        if (addMode) {
            weightSum--;
        }

        // Worked example: in the normal mode weightSum is 2, giving 0.5 to the enroll container.
        // In drop or add mode it is 1, which falls to the default of 1.0.
        switch (weightSum) {
            case 2:
                weight = 0.5f;
                break;
            case 3:
                weight = 0.33f;
                break;
            case 4:
                weight = 0.25f;
                break;
            default:
                weight = 1.0f;
                break;
        }

        // Adjust the weights based on what mode it is ...
        dropParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight);

        // Drop mode gives the space to the drop container and collapses enroll; every other mode
        // does the reverse.
        if (dropMode) {
            findViewById(R.id.classes_drop_action_container_id).setLayoutParams(dropParams);
            findViewById(R.id.enrollment_action_container_id).setLayoutParams(commonParams);
        }
        else {
            findViewById(R.id.classes_drop_action_container_id).setLayoutParams(commonParams);
            findViewById(R.id.enrollment_action_container_id).setLayoutParams(dropParams);
        }
    }
   
    /**
     * Called before leaving for the enrollment screen. It clears the shared caches and raises the
     * refresh flags so ClassesScreen and EnrollmentScreen reload on their next display.
     */
    private void resetEnrollmentState() {      
        // Flush the Enrollment menu handler cache ...
        MenuCache.clearCache();
        
        // Flush the term cache ...
        PushNotificationStateStore.sortedCoursesByTerm.clear();
        PushNotificationStateStore.isAnalyticsEnabled = true;
        ClassesScreen.needsRefresh = true;             
        EnrollmentScreen.forceRefreshNext = true;
    }
    
    /**
     * Rebuilds the four buckets, classNumbers and campus from the student record's
     * classAutoEnrollList, starting from cleared state so a second call never adds to the first.
     * Each item's id is its courseId when classNo is "0" and courseId is not blank, and its
     * classNo otherwise. For example, classNo "0" with courseId "123" gives "123", and classNo
     * "4501" gives "4501".
     */
    private void parseAutoEnrollList() {
        String commaDelimitedStringOfIds = null;                
        Object[] autoList;
        
        classNumbers = null;
        autoEnrollRecords.clear();
        courseRecords.clear();
        classRecords.clear();
        relatedRecords.clear();
        campus = null;
        
        try {
             // Any exception during parsing, such as an item that is not a Hashtable, ends the
             // loop early in the catch below. The buckets keep whatever was added before the
             // failure.
             autoList = studentRecord.getArray("classAutoEnrollList");
             
             if (autoList != null) {
                 Hashtable immediate;
                 String commaDelimitedStringOfRelated = null;
                 String itemRecordType;
                 String itemCourseId;
                 String itemClassNo;                 
                 String classNoEquivCourseId;
                 
                 // Items that are null, or whose recordType is blank, are skipped and change
                 // neither the buckets nor classNumbers. An unknown recordType adds no id but
                 // still runs the classNumbers update below.
                 for (int i = 0; i < autoList.length; i++) {
                     immediate = (Hashtable)autoList[i];
                     
                     if (immediate != null) {
                         itemRecordType = (String)immediate.get("recordType");
                         Log.e(" CoReqClassesScreen ", " itemRecordType = " + itemRecordType);
                         
                         if (!CommonUtils.isBlank(itemRecordType)) {
                             // The recordType comparisons ignore case, so "auto" and "AUTO" both
                             // match.
                             if (itemRecordType.equalsIgnoreCase("AUTO")) {                                 
                                 autoEnrollRecords.add(new ClassEntry(immediate)); 
                                 itemClassNo = (String)immediate.get("classNo");
                                 itemCourseId = (String)immediate.get("courseId");
                                 classNoEquivCourseId = null;
                                 
                                 // An item with a blank classNo still enters its bucket but adds
                                 // no id to the joined string.
                                 if (!CommonUtils.isBlank(itemClassNo)) {
                                     // Handle the case where the component's classNo and courseId are the same ...
                                     classNoEquivCourseId = (itemClassNo.equalsIgnoreCase("0") && !CommonUtils.isBlank(itemCourseId)) ? 
                                             itemCourseId : itemClassNo;
                                     
                                     // Ids are joined with "|". The first one starts the string,
                                     // so there is never a leading separator.
                                     if (!CommonUtils.isBlank(commaDelimitedStringOfIds)) {
                                         commaDelimitedStringOfIds += "|" + classNoEquivCourseId;
                                     }
                                     else {
                                         commaDelimitedStringOfIds = classNoEquivCourseId;
                                     }
                                 }
                             }
                             else if (itemRecordType.equalsIgnoreCase("COURSE")) {     
                                 courseRecords.add(new ClassEntry(immediate));
                                 // Each COURSE or CLASS item overwrites subject and catalogNo, so
                                 // the last such item decides what SearchTask searches for.
                                 subject = (String)immediate.get("subject");
                                 catalogNo = (String)immediate.get("catalogNo");
                                 itemClassNo = (String)immediate.get("classNo");
                                 itemCourseId = (String)immediate.get("courseId");
                                 classNoEquivCourseId = null;
                                 
                                 if (!CommonUtils.isBlank(itemClassNo)) {
                                     // Handle the case where the component's classNo and courseId are the same ...
                                     classNoEquivCourseId = (itemClassNo.equalsIgnoreCase("0") && !CommonUtils.isBlank(itemCourseId)) ? 
                                             itemCourseId : itemClassNo;
                                     
                                     if (!CommonUtils.isBlank(commaDelimitedStringOfIds)) {
                                         commaDelimitedStringOfIds += "|" + classNoEquivCourseId;
                                     }
                                     else {
                                         commaDelimitedStringOfIds = classNoEquivCourseId;
                                     }
                                 }
                             }
                             else if (itemRecordType.equalsIgnoreCase("CLASS")) { 
                                 classRecords.add(new ClassEntry(immediate));
                                 subject = (String)immediate.get("subject");
                                 catalogNo = (String)immediate.get("catalogNo");
                                 itemClassNo = (String)immediate.get("classNo");
                                 itemCourseId = (String)immediate.get("courseId");
                                 classNoEquivCourseId = null;
                                 
                                 if (!CommonUtils.isBlank(itemClassNo)) {
                                     // Handle the case where the component's classNo and courseId are the same ...
                                     classNoEquivCourseId = (itemClassNo.equalsIgnoreCase("0") && !CommonUtils.isBlank(itemCourseId)) ? 
                                             itemCourseId : itemClassNo;
                                     
                                     if (!CommonUtils.isBlank(commaDelimitedStringOfIds)) {
                                         commaDelimitedStringOfIds += "|" + classNoEquivCourseId;
                                     }
                                     else {
                                         commaDelimitedStringOfIds = classNoEquivCourseId;
                                     }
                                 }
                             }
                             else if (itemRecordType.equalsIgnoreCase("RELATED")) { 
                                 // A RELATED id goes into both the related string and the overall
                                 // string. That keeps the overall list complete even when the
                                 // related list wins below.
                                 relatedRecords.add(new ClassEntry(immediate));     
                                 itemClassNo = (String)immediate.get("classNo");
                                 itemCourseId = (String)immediate.get("courseId");
                                 classNoEquivCourseId = null;
                                  
                                 if (!CommonUtils.isBlank(itemClassNo)) {
                                     classNoEquivCourseId = (itemClassNo.equalsIgnoreCase("0") && !CommonUtils.isBlank(itemCourseId)) ? 
                                             itemCourseId : itemClassNo;
                                     
                                     if (!CommonUtils.isBlank(commaDelimitedStringOfRelated)) {
                                         commaDelimitedStringOfRelated += "|" + classNoEquivCourseId;
                                     }
                                     else {
                                         commaDelimitedStringOfRelated = classNoEquivCourseId;
                                     }
                                 }
                                 
                                 // Also add the non-related items ...
                                 if (!CommonUtils.isBlank(classNoEquivCourseId)) {
                                     if (!CommonUtils.isBlank(commaDelimitedStringOfIds)) {
                                         commaDelimitedStringOfIds += "|" + classNoEquivCourseId;
                                     }
                                     else {
                                         commaDelimitedStringOfIds = classNoEquivCourseId;
                                     }
                                 }
                             }
                         
                             // Store the local list of classNumbers ...
                             if (!CommonUtils.isBlank(commaDelimitedStringOfRelated)) {                                 
                                 // Store these numbers at least in memory ...                                     
                                 if (!CommonUtils.isBlank(commaDelimitedStringOfRelated)) {
                                     // Runs after every item, so classNumbers follows the running
                                     // strings. A non-blank related string always wins. Example:
                                     // AUTO 4501 then RELATED 4502 gives all ids "4501|4502" and
                                     // related "4502", so classNumbers ends as "4502".
                                     classNumbers = commaDelimitedStringOfRelated;
                                 }                                 
                             }
                             else if (!CommonUtils.isBlank(commaDelimitedStringOfIds)) {
                                 // Without any related ids, classNumbers holds every AUTO, COURSE
                                 // and CLASS id seen so far.
                                 classNumbers = commaDelimitedStringOfIds;
                             }
                         }
                     }
                 }
                 
               // The campus comes from the student record itself, not from the COURSE item. It is
               // set only when COURSE items exist, so SearchTask filters by campus only in that
               // case.
               if (!courseRecords.isEmpty()) {
                   // Update campus ... 
                   campus = studentRecord.getString("campus");
               }
             }
        }
        catch(Exception exc) {
            ThrowableExtension.printStackTrace(exc);
        }
    }

    /**
     * Leaves this screen for the given intent after clearing the shared co-requisite state. With a
     * sidebar host present, the host either routes the intent as a new activity (sidebar true) or
     * handles it in place. Otherwise the target is brought to the top and this screen finishes.
     */
    public void openWithIntent(Intent intent, boolean sidebar) {
        PushNotificationStateStore.coReqEnrollment = null;
        PushNotificationStateStore.stringList.clear();

        if (PushNotificationStateStore.sideBarActivity != null) {

            if (sidebar) {
                PushNotificationStateStore.sideBarActivity.startRoutedActivity(intent);
            }
            else {
                PushNotificationStateStore.sideBarActivity.handleNewIntent(intent);
            }
            return;
        }

        // CLEAR_TOP with SINGLE_TOP reuses an existing instance of the target and removes the
        // activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        super.startActivity(intent);
        finish();
    }       
    
    /**
     * Runs the search again from scratch. The cache is cleared and the adapter repainted first, so
     * the list empties while loading.
     */
    public void refreshSearch() {
        sharedResults.clear();
            
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
        
        // The class-number search runs unless there are COURSE items together with a non-blank
        // subject and catalog number; only then does the subject/catalog SearchTask run.
        if (courseRecords.isEmpty() || CommonUtils.isBlank(subject) || CommonUtils.isBlank(catalogNo)) {
            AutoEnrollSearchTask task;

            // Retrieve the remote list normally ...
            String acadCareer = (String)studentRecord.parseData("acadCareer");

            // Falls back to the active term's academic career when the student record has none.
            if (CommonUtils.isBlank(acadCareer)) {
                acadCareer = PushNotificationStateStore.activeTerm.getAcadCareer();
            }

            task = new AutoEnrollSearchTask(this, baseUrl, termNo, studentRecord, 
                    classNumbers, acadCareer);
            task.execute();
        }
        else {
            SearchTask task = new SearchTask(this, baseUrl, termNo, true);
            task.execute();
        }
    }
            
    /**
     * Hides the soft keyboard for the window's decor view.
     */
    protected void hideKeyboard() {
        InputMethodManager inputManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }
    
    /**
     * Goes back to the enrollment screen after flushing the caches. The extras ask that screen to
     * reuse itself, refresh and log the visit under "Course Registration".
     */
    public void returnToEnrollment() {
        Intent intent = new Intent(this, EnrollmentScreen.class);
        
        // Refresh the enrollment module menu handler when exiting these screens ...
        resetEnrollmentState();

        // The download list is cleared here as well, so the enrollment screen starts without
        // earlier downloads.
        PushNotificationStateStore.downloadList.clear();
        intent.putExtra("track", "Course Registration");
        intent.putExtra("reuse", true);
        intent.putExtra("com.dub.app.refresh", true);
        // Passing true makes a sidebar host start the enrollment screen as a routed activity
        // rather than handle it in place.
        openWithIntent(intent, true);
    }
    
    /**
     * Clears the shared co-requisite state before closing. When a sidebar host exists, the host is
     * finished instead of this activity.
     */
    @Override
    public void finish() {
        // Reset
        PushNotificationStateStore.coReqEnrollment = null;
        PushNotificationStateStore.stringList.clear();

        if (PushNotificationStateStore.sideBarActivity != null) {
            PushNotificationStateStore.sideBarActivity.finish();
            return;
        }

        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only a result code of 1001 from the campus selector is handled. Other results leave the
        // label and filter unchanged.
        if (resultCode == 1001) {
            hideKeyboard();
            
            String newSelection = intent.getStringExtra("newSelection");
            
            if (!CommonUtils.isBlank(newSelection)) {
                // Update the ui ...
                if (campusLabel != null) {                    
                    // The label shows the campus, or "All campuses", plus the count of known
                    // campus names. For example, choosing "Main" with three names known shows
                    // "Main (3)".
                    if (newSelection.equalsIgnoreCase(getString(R.string.all))) {
                        campusLabel.setText(getString(R.string.enrollment_all_campuses) + " (" + PushNotificationStateStore.stringList.size() + ")");
                    }
                    else {
                        campusLabel.setText(newSelection + " (" + PushNotificationStateStore.stringList.size() + ")");
                    }
                    
                    // The choice is stored as the label's tag, which the adapter and onStart read
                    // as the current campus filter.
                    campusLabel.setTag(R.id.searchable_spinner, newSelection);
                    // Filters the already loaded rows in place; no new search is made.
                    listAdapter.filterByCampus(newSelection);
                }                
            }            
        }
    }
    
    /**
     * Back does not run the default back handling. It stops ClassesScreen from refreshing, clears
     * the shared state and closes either the sidebar host or this activity directly.
     */
    @Override
    public void onBackPressed() {
        ClassesScreen.needsRefresh = false;
        PushNotificationStateStore.coReqEnrollment = null;
        PushNotificationStateStore.stringList.clear();

        if (PushNotificationStateStore.sideBarActivity != null) {
            PushNotificationStateStore.sideBarActivity.finish();
            return;
        }

        super.finish();
    }

    /**
     * Central click handler. The view id picks the action, and list rows and radio buttons carry
     * their ClassEntry as the view tag.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // A tap on the tablet modal frame closes only this activity, bypassing the sidebar
            // handling in finish. Taps on the modal content match no case and are absorbed.
            case R.id.tablet_modal_frame:
                // Reset
                PushNotificationStateStore.coReqEnrollment = null;
                PushNotificationStateStore.stringList.clear();

                super.finish();
                break;
            case R.id.header_refresh_view_id:

                // A new search starts only when isActive() returns false.
                if (!isActive()) {
                    refreshSearch();
                }
                break;
            case R.id.header_optional_view_id:
            case R.id.header_search_view_id: {
                // Opens the campus selector for result 1001, passing the current campus so it can
                // be preselected.
                Intent intent = new Intent(this, SearchSelectorScreen.class);
                String savedSelection = (String)campusLabel.getTag(R.id.searchable_spinner);
                String summary = null;
                
                if (!CommonUtils.isBlank(summary)) {
                    intent.putExtra("com.dub.app.banner_title", getString(R.string.select_stmt));
                }
                
                if (!CommonUtils.isBlank(savedSelection)) {
                    intent.putExtra("com.dub.app.refresh", savedSelection);
                }
                
                startActivityForResult(intent, 1001);                
                break;
            }
            case R.id.action_header_navigation_id:
            case R.id.header_button_left_id:
                // Header back or navigation closes the screen without making ClassesScreen
                // refresh.
                ClassesScreen.needsRefresh = false;
                finish();
                break;
            // Opening a row's detail screen saves the current campus in the static savedSelection,
            // so onStart can restore the filter when the user comes back.
            case R.id.classes_list_item_id:
                selectedRecord = (ClassEntry)v.getTag();
                
                if (selectedRecord != null) {
                    savedSelection = (String) campusLabel.getTag(R.id.searchable_spinner);
                    // The detail screen reads this enrollment from the shared store. The "COREQ"
                    // extra marks it as a co-requisite detail view.
                    PushNotificationStateStore.coReqEnrollment = new Enrollment(selectedRecord.getData());
                    
                    // The detail screen opens only when an active term exists.
                    if (PushNotificationStateStore.coReqEnrollment != null && PushNotificationStateStore.activeTerm != null) {
                        Intent intentNav = new Intent(this, EnrollmentDetailScreen.class);
                        intentNav.putExtra("com.dub.app.banner_title", getString(R.string.coreq_detail_title));
                        intentNav.putExtra("track", "Coreq Enrollment Detail");
                        intentNav.putExtra("com.dub.app.class.enroll", "COREQ");
                        startActivity(intentNav);
                        Analytics.getInstance().trackEvent("Enrollment Detail");
                    }
                }
                break;
            case R.id.radio_selected_id:
                // Selecting a radio button repaints the list. The adapter's notifyDataSetChanged
                // also rebuilds its rows and reapplies the campus filter, and getView checks the
                // row whose class number matches.
                selectedRecord = (ClassEntry)v.getTag();
                // Repaint page ...
                listAdapter.notifyDataSetChanged();
                break;
            // The drop action always asks first. What a positive answer does depends on drop mode
            // and the wait-list state in dropConfirmListener.
            case R.id.classes_drop_action_container_id:
                activeDialog = DialogFactory.createTwoButtonDialog(this, getString(R.string.coreq_main_drop_statement),
                        getString(R.string.yes), getString(R.string.cancel), dropConfirmListener);
                activeDialog.show();
                break;
            case R.id.enrollment_action_container_id:
                // Enroll needs a selected row. Without one, the press does nothing.
                if (selectedRecord != null) {
                    if (swapMode) {
                        Intent intentNav = new Intent(this, SwapScreen.class);
                        // Swap mode skips confirmation and passes the selected class as JSON to
                        // the swap screen.
                        intentNav.putExtra("com.dub.app.class.object", selectedRecord.toJson());
                        intentNav.putExtra("track", "Swap Summary");
                        startActivity(intentNav);                                                                                             
                    }  
                    else {
                        String originalTruncatedTitle = "";
                        String selectedTruncatedTitle = "";
                        // Shortens both titles to their first three non-blank words plus the class
                        // section. For example, "Intro to Biology Lab" with section "001" becomes
                        // "Intro to Biology 001". Empty pieces from repeated spaces are skipped
                        // and not counted.
                        int counter = 3;
                        String [] originalList = studentRecord.getClassTitle().split(" ");
                        String [] selectedList = selectedRecord.getClassTitle().split(" ");
                        
                        for (int i = 0; i < originalList.length; i++) {
                            if (!CommonUtils.isBlank(originalList[i])) {
                                originalTruncatedTitle += originalList[i];
                                originalTruncatedTitle += " ";
                                counter--;
                            }   
                            if (counter < 1) {
                                break;
                            }
                        }
                        
                        // If no word could be taken, the full title is used and the section is
                        // left off.
                        if (CommonUtils.isBlank(originalTruncatedTitle)) {
                            originalTruncatedTitle = studentRecord.getClassTitle(); // Truncation was not possible 
                        }
                        else {
                            originalTruncatedTitle += studentRecord.getClassSection();
                        }
                        
                        counter = 3;
                        
                        for (int i = 0; i < selectedList.length; i++) {
                            if (!CommonUtils.isBlank(selectedList[i])) {
                                selectedTruncatedTitle += selectedList[i];
                                selectedTruncatedTitle += " ";
                                counter--;
                            }   
                            if (counter < 1) {
                                break;
                            }
                        }
                        
                        if (CommonUtils.isBlank(selectedTruncatedTitle)) {
                            selectedTruncatedTitle = selectedRecord.getClassTitle(); // Truncation was not possible 
                        }
                        else {
                            selectedTruncatedTitle += selectedRecord.getClassSection();
                        }
                                                        
                        // Picks the confirmation path. The related path applies when the record
                        // flags related classes with a "Y" or any RELATED, COURSE or CLASS items
                        // were parsed. Otherwise the auto-enroll path applies when hasAutoEnroll
                        // contains "Y" or AUTO items exist. With neither, the press ends with no
                        // dialog.
                        String relatedComponentEnrollment = studentRecord.getString("hasRelatedEnrollClasses");                        
                        String coreqDetail = getString(R.string.coreq_enroll_warning_msg);
                        String coreqDetailDismiss;
                        String coreqDetailEnroll;
                        String coreqDetailTitle;
                        DialogInterface.OnClickListener coreqDetailListener;
                                            
                        if ((!CommonUtils.isBlank(relatedComponentEnrollment) && relatedComponentEnrollment.contains("Y")) || 
                             !relatedRecords.isEmpty() || !courseRecords.isEmpty() || !classRecords.isEmpty()) {
                            // A wait-listed class gets the wait-list warning text instead of the
                            // plain one.
                            if (waitlisted) {
                                coreqDetail = getString(R.string.coreq_enroll_wailist_warning_msg);                            
                            }
                            
                            coreqDetailDismiss = getString(R.string.cancel);
                            coreqDetailEnroll = getString(R.string.yes);
                            // The message is the warning, then the student's shortened title on
                            // the same line, then the selected class's shortened title on the next
                            // line, each indented by four spaces.
                            coreqDetailTitle = coreqDetail + "    " + originalTruncatedTitle + "\n    " + selectedTruncatedTitle;                            
                            coreqDetailListener = relatedEnrollListener;
                        }
                        else {
                            String autoEnrollComponentEnrollment = studentRecord.getString("hasAutoEnroll");
            
                            if ((!CommonUtils.isBlank(autoEnrollComponentEnrollment) && autoEnrollComponentEnrollment.contains("Y")) || 
                                     !autoEnrollRecords.isEmpty()) {                                
                                if (waitlisted) {
                                    coreqDetail = getString(R.string.coreq_enroll_wailist_warning_msg);                            
                                }
                                
                                coreqDetailDismiss = getString(R.string.cancel);
                                coreqDetailEnroll = getString(R.string.yes);
                                coreqDetailTitle = coreqDetail + "    " + originalTruncatedTitle + "\n    " + selectedTruncatedTitle;
                                coreqDetailListener = autoEnrollListener;
                            }
                            else {
                                // Leaves the switch, so nothing is shown or enrolled.
                                break;
                            }
                        }
                        
                        activeDialog = DialogFactory.createTwoButtonDialog(this, coreqDetailTitle,
                                coreqDetailEnroll, coreqDetailDismiss, coreqDetailListener);                                              
                        activeDialog.show();
                    }
                }
                break;
        }
    }

    /**
     * Builds the screen in an order that matters: the cache and buckets must exist before parsing,
     * studentRecord must be set before the wait-list check and parsing, and parsing must come
     * before the header text and the choice of search.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {        
        Intent intent;
        int flags;
        PlistDict module;
        
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_coreq_classes);
        
        // The static cache is created once and kept across screens, so results from an earlier
        // visit can be reused below.
        if (sharedResults == null) {
        	sharedResults = new ArrayList<ClassEntry>();
        }

        module = ModuleConfig.courseSettings.getResource();
        autoEnrollRecords = new ArrayList<ClassEntry>();
        courseRecords = new ArrayList<ClassEntry>();
        classRecords = new ArrayList<ClassEntry>();
        relatedRecords = new ArrayList<ClassEntry>();
            
        String buttonLabel = null;
        intent = getIntent();
        flags = intent.getFlags();
        buttonLabel = intent.getStringExtra("com.dub.app.banner_button_label");
        String mode = intent.getStringExtra("com.dub.app.class.enroll");
        dropMode = mode != null && mode.equalsIgnoreCase("D");
        addMode = mode != null && mode.equalsIgnoreCase("A");
        swapMode = (mode != null && mode.equalsIgnoreCase("SW"));
        // The static wait-list flag is reset here and set again only after studentRecord is known.
        waitlisted = false;
        
        if (buttonLabel == null) {
            buttonLabel = getString(R.string.enrollment_back_label_button);
        }
                
        title2 = intent.getStringExtra("com.dub.app.banner_title");
        title2 = (title2 == null) ? getString(R.string.coreq_title) : title2;
        subtitle = intent.getStringExtra("com.dub.app.banner_secondtitle");
        subtitle = (subtitle == null) ? getString(R.string.coreq_title) : subtitle;
        thirdTitle = intent.getStringExtra("com.dub.app.banner_thirdtitle");
        thirdTitle = (thirdTitle == null) ? getString(R.string.coreq_title) : thirdTitle;
        termNo = intent.getStringExtra("com.dub.app.class.termNo");
        
        // A missing term number falls back to the active term's.
        if (CommonUtils.isBlank(termNo)) {
            termNo = PushNotificationStateStore.activeTerm.getTermNo();
        }
        
        // Tablet detail screens take a hold on TabletHelper here, released in onDestroy under the
        // same condition.
        if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(intent)) {            
            TabletHelper.getInstance().acquire();
        }
        
        setupActionHeader(title2, getString(R.string.back), this);     
        setHeaderButtonsVisible(false, true, false);
        // Loads the row field layout named "enrollment_coreq_list", which the adapter reads lazily
        // on its first refresh.
        CourseFormatter.loadListPropertiesByName(this, "enrollment_coreq_list");
        // Bind the search empty label and set visibility ...
        emptySearchView = (TextView) findViewById(R.id.empty_search);        
        // The empty-results message stays hidden until a search comes back empty.
        emptySearchView.setVisibility(View.GONE);                
        campusLabel = (TextView)findViewById(R.id.searchable_spinner);        
        // Set up the co-requisite header texts ...
        View coreqTitleTextView = findViewById(R.id.coreq_title_id);
        TextView coreqWarningDetail = (TextView)coreqTitleTextView.findViewById(R.id.coreq_warning_header_text_id);
        coreqWarningDetail.setTextColor(Style.getBannerTextColor(this));
        coreqWarningDetail.setText(getString(R.string.coreq_main_drop_statement));
        TextView coreqDetail = (TextView)coreqTitleTextView.findViewById(R.id.coreq_detail_header_text_id);
        coreqDetail.setTextColor(Style.getBannerTextColor(this));
        coreqDetail.setVisibility(View.VISIBLE);
        coreqDetail.setText(getString(R.string.coreq_main_statement));
        View titleTextView = findViewById(R.id.search_title_id);
        // The search title bar behind the result header is painted red.
        titleTextView.setBackgroundColor(Color.RED);
        detailHeader = (TextView)titleTextView.findViewById(R.id.detail_header_text_id);
        detailHeader.setTextColor(Style.getBannerTextColor(this));
        detailHeader.setVisibility(View.VISIBLE);
        // Bind the list adapter ...
        listAdapter = new CoReqAdapter();
        setListAdapter(listAdapter);              
        // The URL must be read before any task is built below.
        baseUrl = module.getString("url");
        // Enroll action ...
        findViewById(R.id.enrollment_action_container_id).setOnClickListener(this);
        // Drop action ...
        findViewById(R.id.classes_drop_action_container_id).setOnClickListener(this);
        // Tint the enroll and drop icons with the action bar overflow color ... 
        LightingColorFilter lightingColorFilter = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);
        // Drop button ...
        ImageView imageView = (ImageView) findViewById(R.id.classes_drop_action_image_id);
        // The LightingColorFilter multiplies each color channel by the action bar overflow color
        // and adds nothing, tinting the white-based icons.
        Drawable drawable = getResources().getDrawable(R.drawable.drop_icon);
        drawable.setColorFilter(lightingColorFilter);
        imageView.setImageDrawable(drawable);
        // Enroll image view ...
        imageView = (ImageView) findViewById(R.id.enrollment_action_image_id);
        drawable = getResources().getDrawable(R.drawable.enroll_icon);
        drawable.setColorFilter(lightingColorFilter);
        imageView.setImageDrawable(drawable);                
        // Campus filter icon ...
        filterIcon = (ImageView) findViewById(R.id.header_optional_view_id);
        drawable = getResources().getDrawable(R.drawable.icon_filter);
        drawable.setColorFilter(lightingColorFilter);
        filterIcon.setImageDrawable(drawable);
        filterIcon.setVisibility(View.VISIBLE);
        filterIcon.setOnClickListener(this);                
        // Set the text colors of the drop and enroll buttons ...
        TextView textView = (TextView) findViewById(R.id.enrollment_action_text_id);
        textView.setTextColor(Style.getBannerTextColor(this));
        textView = (TextView) findViewById(R.id.classes_drop_action_text_id);
        textView.setTextColor(Style.getBannerTextColor(this));
        // Runs after the mode flags are set, since the weights depend on them.
        applyActionWeights();   
        // Access the layout views before filtering ...
        emptySectionLayout = (LinearLayout) findViewById(R.id.enrollment_empty_section_details_id);
        emptySectionLayout.setVisibility(View.GONE);
        emptySectionDetails = (TextView) findViewById(R.id.empty_section_details_id);
        // The result token is preferred over selectedClass as the student's class.
        studentRecord = (PushNotificationStateStore.tokenResult != null) ? PushNotificationStateStore.tokenResult : PushNotificationStateStore.selectedClass;
        
        // An open wait list relabels the enroll button and switches every later message to
        // wait-list wording.
        if (EnrollmentsTask.isWaitListOpen(studentRecord)) {
            waitlisted = true;
            TextView buttonView = (TextView) findViewById(R.id.enrollment_action_text_id);
            buttonView.setText(getString(R.string.coreq_enroll_wailist_label));
        }
        
        // Parsing must precede the header choice at the auto-enroll check and the search decision
        // further down, since both read the buckets.
        parseAutoEnrollList();
        CourseFormatter.loadListPropertiesByName(this, "enrollment_coreq");
        // The student's own class is drawn like a list row, using the "enrollment_coreq" field
        // layout.
        Map<Integer, ArrayList<ListField>> myMap = CourseFormatter.findListFieldsByName(this, "enrollment_coreq");   
        RelativeLayout coReqRelativeLayout = (RelativeLayout) findViewById(R.id.coreq_classes_list_item_id);
        View view = coReqRelativeLayout.findViewById(R.id.classes_list_item_id);
        TextView tv = (TextView) view.findViewById(R.id.courses_list_item_text1_id);
        TableLayout tableLayout = (TableLayout)view.findViewById(R.id.courses_list_table_id);
        
        // When the row has no table, the student's title is not filled in.
        if (tableLayout != null) {
            // Clear this layout for recyling ...
            tableLayout.removeAllViews();
            // Format the table ...
            if (myMap == null) {
                // Without a field layout, only the class title is shown.
                tv.setText(studentRecord.getClassTitle());                
            }
            else {
                ArrayList<ListField> myList;
                Enrollment enrollment;
                String leftDomData;
                String rightDomData;
                        
                // Build two column table ...
                for (Map.Entry<Integer, ArrayList<ListField>> entry : myMap.entrySet()) {
                    myList = entry.getValue();
                    // Each field group is formatted from its own Enrollment wrapped around the
                    // student record's data.
                    enrollment = new Enrollment(studentRecord.getData());

                    // A group with two or more fields becomes a two-column row from its first two
                    // fields. A field at position 1 fills the title text instead, and a group with
                    // no fields adds nothing.
                    if (myList.size() > 1) {
                        leftDomData = CourseFormatter.formatCourseAttribute(CoReqClassesScreen.this, enrollment, myList.get(0), true);
                        rightDomData = CourseFormatter.formatCourseAttribute(CoReqClassesScreen.this, enrollment, myList.get(1), true);
                                   
                        if (myList.get(0).position == 1) {
                            tv.setText(leftDomData);
                        }
                        else {                                
                            CourseFormatter.addTableRowPair(CoReqClassesScreen.this, tableLayout, 
                            R.layout.widget_flex_list_item, enrollment, leftDomData, rightDomData, myList.get(0), myList.get(1));
                        }
                    }
                    else if (myList.size() == 1) {
                        leftDomData = CourseFormatter.formatCourseAttribute(CoReqClassesScreen.this, enrollment, myList.get(0), true);
                        
                        if (myList.get(0).position == 1) {
                            tv.setText(leftDomData);
                        }
                        else {                        
                            CourseFormatter.addTableRow(CoReqClassesScreen.this, tableLayout, 
                            R.layout.widget_flex_list_item, enrollment, leftDomData, myList.get(0));
                        }
                    }
                }
            }
        }
                        
        // The wait icon on the student's row is shown only when the class is wait-listed.
        ImageView imageType = (ImageView) view.findViewById(R.id.waiting_image_id);
        
        if (imageType != null) {
            imageType.setVisibility(View.GONE);                                    
            
            if (waitlisted) {
                imageType.setVisibility(View.VISIBLE);
            }
        }
        
        RadioButton radioButton = (RadioButton) coReqRelativeLayout.findViewById(R.id.radio_selected_id);
        
        // The student's own row has no radio button, since it cannot be selected.
        if (radioButton != null) {
            // Hide the radio button of the student's own class ...
            radioButton.setVisibility(View.GONE);
        }
        
        // The result header uses the third banner title when one is set. Otherwise it explains
        // auto-enroll results or search results, depending on whether AUTO items exist.
        if (!autoEnrollRecords.isEmpty()) {
            if (CommonUtils.isBlank(thirdTitle)) {
                detailHeader.setText(getString(R.string.coreq_autoenroll_result_statement));
            }
            else {
                detailHeader.setText(thirdTitle);                       
            }
        }
        else {
            if (CommonUtils.isBlank(thirdTitle)) {
                detailHeader.setText(getString(R.string.coreq_search_result_statement));
            }
            else {
                detailHeader.setText(thirdTitle);                       
            }
        }
        
        String acadCareer = (String)studentRecord.parseData("acadCareer");

        if (CommonUtils.isBlank(acadCareer)) {
            acadCareer = PushNotificationStateStore.activeTerm.getAcadCareer();
        }
        
        // Reuses cached results from an earlier visit. Campus names are rebuilt only when the
        // shared list is empty.
        if (!sharedResults.isEmpty()){
            if (PushNotificationStateStore.stringList.isEmpty()) {
                // Populate the campus list ...
                String campusUuid;
                String campusName;
                ClassEntry[] current = sharedResults.toArray(new ClassEntry[0]);
                
                 // Each result's campus id is matched against the campus names in sortedFilterMap.
                 // The matching description is added once, and results with unknown or blank
                 // campuses add nothing.
                 for (int i = 0; i < current.length; i++) {
                    campusUuid = current[i].getString("campus");
                    campusName = null;
                    
                    if (!CommonUtils.isBlank(campusUuid)) {                        
                        for (Campus campus : PushNotificationStateStore.sortedFilterMap.values()) {
                            if (campusUuid.equalsIgnoreCase(campus.getCampusName())) {
                                campusName = campus.getCampusDescr();                                
                                break;
                            }
                        }                        
                    }
                            
                    if (!CommonUtils.isBlank(campusName) && !PushNotificationStateStore.stringList.contains(campusName)) {                        
                        PushNotificationStateStore.stringList.add(campusName);
                    }
                } 
                                                        
                // Sort the campus names ...
                ListSorter.sortNatural(PushNotificationStateStore.stringList);
            }
            
            if (campusLabel != null) {                
                // The label's campus comes from its tag, then from the saved selection, then from
                // the student's own campus description.
                String selectedCampus = (String)campusLabel.getTag(R.id.searchable_spinner);
                
                if (CommonUtils.isBlank(selectedCampus) && !CommonUtils.isBlank(CoReqClassesScreen.savedSelection)) {
                    selectedCampus = CoReqClassesScreen.savedSelection;
                }
                
                // Only the student-campus fallback is written back as the tag. The saved-selection
                // fallback is used for the label text alone.
                if (CommonUtils.isBlank(selectedCampus)) {
                    String campusUuid = studentRecord.getString("campus");   
                    
                    for (Campus campus : PushNotificationStateStore.sortedFilterMap.values()) {
                        if (campusUuid != null && campusUuid.equalsIgnoreCase(campus.getCampusName())) {
                            selectedCampus = campus.getCampusDescr();                                
                            break;
                        }
                    }
                        
                    if (!CommonUtils.isBlank(selectedCampus)) {
                        campusLabel.setTag(R.id.searchable_spinner, selectedCampus);
                    }
                }
                
                // A blank campus or "all" shows "All campuses" with the count of known campus
                // names.
                if (CommonUtils.isBlank(selectedCampus) || selectedCampus.equalsIgnoreCase(getString(R.string.all))) {
                    campusLabel.setText(getString(R.string.enrollment_all_campuses) + " (" + PushNotificationStateStore.stringList.size() + ")");
                }
                else {
                    campusLabel.setText(selectedCampus + " (" + PushNotificationStateStore.stringList.size() + ")");
                }
            }
            
            // Repainting rebuilds the adapter's rows from the cache and applies the campus just
            // chosen.
            if (listAdapter != null) {
                listAdapter.notifyDataSetChanged();
            }
        }        
        else {            
            Toast toast;
            
            // Without cached results, this is the same search choice as refreshSearch: the
            // class-number search unless COURSE items, a subject and a catalog number all exist.
            if (courseRecords.isEmpty() || CommonUtils.isBlank(subject) || CommonUtils.isBlank(catalogNo)) {
                // Retrieve the remote list normally ...
                AutoEnrollSearchTask searchTask = new AutoEnrollSearchTask(this, baseUrl, termNo, studentRecord, classNumbers, acadCareer);

                searchTask.execute();
                // Both paths show the second banner title as a long toast with a red background
                // and centered text while the search runs.
                toast = Toast.makeText(this, subtitle, Toast.LENGTH_LONG);
                toast.getView().setBackgroundColor(Color.RED);
                TextView toastTextView = (TextView)toast.getView().findViewById(android.R.id.message);
                    
                if (toastTextView != null) {
                    toastTextView.setGravity(Gravity.CENTER);
                }
                    
                toast.show();
            }
            else {               
                SearchTask searchTask = new SearchTask(this, baseUrl, termNo, true);
                searchTask.execute();
                toast = Toast.makeText(this, subtitle, Toast.LENGTH_LONG);
                toast.getView().setBackgroundColor(Color.RED);
                TextView toastTextView = (TextView)toast.getView().findViewById(android.R.id.message);
                    
                if (toastTextView != null) {
                    toastTextView.setGravity(Gravity.CENTER);
                }
                    
                toast.show();
            }
        }
        
        View preChooseModal = findViewById(R.id.tablet_modal_frame);
        View postChooseModal = findViewById(R.id.tablet_modal_content);
        
        // On tablets a tap on the modal frame closes the screen ...
        if (preChooseModal != null && postChooseModal != null) {
            // Both tablet modal views go through onClick, where only the frame's id closes the
            // screen.
            preChooseModal.setOnClickListener(this);
            postChooseModal.setOnClickListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        // Releases the tablet hold taken in onCreate, under the same tablet and detail-screen
        // check.
        if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent())) {            
            TabletHelper.getInstance().release();
        }
    }

    /**
     * Any dialog that registers this screen as its dismiss listener closes the whole screen, for
     * example the tasks' "unable" message.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {        
        finish();
    }

    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
    }
    
    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {       
        Log.e(" CoreqClassesScreen :: ", " onKeyDown mustRefresh " + ClassesScreen.needsRefresh);
        
        // Disable the normal Menu key behavior for this screen ...
        if (keycode == KeyEvent.KEYCODE_MENU && event.isLongPress()) {
            // A long press of the Menu key is consumed here; every other key goes to the default
            // handling.
            return true;
        }

        return super.onKeyDown(keycode, event);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Each return to the screen hides the empty-section panel and shows the result header
        // again.
        emptySectionLayout.setVisibility(View.GONE);
        detailHeader.setVisibility(View.VISIBLE);
        
        // The filter icon appears only when more than one campus name is known. The campus label
        // is hidden in both cases.
        if (PushNotificationStateStore.stringList.size() > 1) { // Show the indicator when more than 1 campus is available ...
            filterIcon.setVisibility(View.VISIBLE);
            
            if (campusLabel != null) {           
                campusLabel.setVisibility(View.GONE);
            }
        }
        else {
            filterIcon.setVisibility(View.GONE); // If only one is available or no results exist then hide ...
            
            if (campusLabel != null) {           
                campusLabel.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        
        // The selection is cleared on every start, so coming back from the detail or swap screen
        // starts with no row chosen unless the adapter selects one.
        selectedRecord = null;
        
        if (campusLabel != null) {
            String savedSelection = (String)campusLabel.getTag(R.id.searchable_spinner);
            
            // Restores the campus saved on a row tap, but only into a blank tag, and clears the
            // static value so it is used once.
            if (CommonUtils.isBlank(savedSelection) && !CommonUtils.isBlank(CoReqClassesScreen.savedSelection)) {
                campusLabel.setTag(R.id.searchable_spinner, CoReqClassesScreen.savedSelection);
                CoReqClassesScreen.savedSelection = null;
            }
        }
        
        // Repainting rebuilds the rows under the restored campus filter.
        if (listAdapter != null) {
            listAdapter.notifyDataSetChanged();
        }
    }
    
    /**
     * With a sidebar host present, every startActivity call from this screen is handed to the host
     * instead.
     */
    @Override
    public void startActivity(Intent intent) {

        if (PushNotificationStateStore.sideBarActivity != null) {
            PushNotificationStateStore.sideBarActivity.handleNewIntent(intent);
            return;
        }

        super.startActivity(intent);
    }

    /**
     * Drops one class through the shared DropClassTask. The request's institution, term and class
     * number are sent, plus the related class number, or null when no related record is given.
     */
    private static class DropTask extends EnrollmentsTask.DropClassTask {

        private CoReqClassesScreen screen;
        private Enrollment dropRequest;
        private Dialog progressDialog;
        
        public DropTask(CoReqClassesScreen screen, Dialog activeDialog, String baseUrl, Enrollment dropRequest,
                ClassEntry relatedRecord) {
            // The related class number is null when no related record is passed, as happens when
            // auto-enroll items exist.
            super(screen, baseUrl, dropRequest.getInstitution(), dropRequest.getTermNo(), dropRequest.getClassNo(),
                    relatedRecord == null ? null : relatedRecord.getClassNo());
            this.screen = screen;
            this.dropRequest = dropRequest;
            this.progressDialog = activeDialog;
        }

        /**
         * Handles the drop reply on the main thread. It closes the progress dialog and clears the
         * shared enrollment and token result, so other screens reload fresh data.
         */
        protected void onDropResult(com.c.a.courses.Status status) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Force a refresh ...
            PushNotificationStateStore.coReqEnrollment = null;
            PushNotificationStateStore.tokenResult = null;
            progressDialog = null;
            
            // A null status means no reply arrived, so only a short network toast is shown and the
            // screen stays.
            if (status == null) {
                Toast.makeText(screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT).show();
                return;
            }

            // When the reply has no "status" map, nothing further is shown.
            Hashtable map = (Hashtable) status.get("status");

            if (map != null) {
            
                String responseCode = (String) map.get("responseCode");
                String responseMsg = (String) map.get("responseMessage");
                
                // Response code "0" counts as success and returns to the enrollment screen. Any
                // other code shows the class title with the server's message.
                if (responseCode.equalsIgnoreCase("0")) {
                    screen.returnToEnrollment();
                }
                else { 
                    screen.showMessage(screen.getString(R.string.drop_error_msg) + " " + dropRequest.getClassTitle() + " : " + responseMsg);
                }
            }
        }        

        @Override
        protected void onPostExecute(Object result) {
            onDropResult((com.c.a.courses.Status) result);
        }

        /**
         * Replaces the dialog passed in with a progress dialog naming the class being dropped.
         */
        @Override
        protected void onPreExecute() {
            progressDialog = DialogFactory.createProgressDialog(screen,
            screen.getString(R.string.please_wait),
                    screen.getString(R.string.enrollment_dropping_msg) + " " + dropRequest.getClassTitle());
            progressDialog.show();
        }
        
    }

    /**
     * Enrolls the student's class through the shared EnrollClassTask, sending its institution,
     * term and class number, the wait-list flag and the related class number, or null.
     */
    private static class EnrollTask extends EnrollmentsTask.EnrollClassTask {

        private CoReqClassesScreen screen;
        private Dialog progressDialog;
        ClassEntry studentRecord;
        ClassEntry relatedRecord;

        public EnrollTask(CoReqClassesScreen screen, Dialog activeDialog, String baseUrl, ClassEntry studentRecord,
                boolean waitlisted, ClassEntry relatedRecord) {
            super(screen, baseUrl, studentRecord.getInstitution(), studentRecord.getTermNo(), studentRecord
                    .getClassNo(), waitlisted, relatedRecord == null ? null : relatedRecord.getClassNo());
            this.screen = screen;
            this.studentRecord = studentRecord;
            this.relatedRecord = relatedRecord;
            this.progressDialog = activeDialog;
        }

        /**
         * Handles the enroll reply the same way as the drop reply: close progress, clear the
         * shared enrollment and token, and toast on a null status.
         */
        protected void onEnrollResult(com.c.a.courses.Status status) {
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Force a refresh ...
            PushNotificationStateStore.coReqEnrollment = null;
            PushNotificationStateStore.tokenResult = null;
            progressDialog = null;
            
            if (status == null) {
                Toast.makeText(screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT).show();
                return;
            }
            
            Hashtable hash = (Hashtable) status.get("status");

            if (hash != null) {
                String responseCode = (String)hash.get("responseCode");
                String responseMsg = (String)hash.get("responseMessage");
                
                // Codes "0" and "201" both count as success. Success shows a timed message that
                // returns to the enrollment screen after 4.5 seconds.
                if (responseCode.equalsIgnoreCase("0") || responseCode.equalsIgnoreCase("201")) {
                    String tmpMessage = screen.getString(R.string.add_success_coreq_msg);
                    
                    // The success wording depends on whether the screen's student record has an
                    // open wait list.
                    if (EnrollmentsTask.isWaitListOpen(screen.studentRecord)) {
                        tmpMessage = screen.getString(R.string.add_success_coreq_wailist_msg);
                    }
                    
                    screen.showTimedMessage(tmpMessage + " " + screen.studentRecord.getClassTitle());
                }
                else {
                    // Failure keeps the user on this screen with the class title and the server's
                    // message.
                    screen.showMessage(screen.getString(R.string.add_error_msg) + " " + studentRecord.getClassTitle() + " : " + responseMsg);
                }
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            onEnrollResult((com.c.a.courses.Status) result);
        }

        /**
         * Shows the adding message while the request runs, replacing the dialog passed in.
         */
        @Override
        protected void onPreExecute() {
            String tmpMessage = screen.getString(R.string.enrollment_adding_msg);
            progressDialog = DialogFactory.createProgressDialog(screen,
            screen.getString(R.string.please_wait), tmpMessage);
            progressDialog.show();
        }
    }
    
    /**
     * Searches by subject and catalog number, optionally limited to the parsed campus. It keeps
     * only classes with a free seat or a free wait-list place.
     */
    private static class SearchTask extends EnrollmentsTask.SearchTask 
    {
        private CoReqClassesScreen screen;
        private JsonRecord searchCriteria;
        private Dialog progressDialog;
        private String termNo;
        private boolean campusFilter;
        
        public SearchTask(CoReqClassesScreen screen, String baseUrl, String termNo, boolean campusFilter) {
            super(screen, baseUrl, campusFilter, 1);
            this.screen = screen;
            this.termNo = termNo;
            this.campusFilter = campusFilter;
        }
                
        /**
         * Builds the payload {"searchparameters": {institution, termNo, subject, catalogNo}} from
         * the screen's parsed values. Campus and fill "1" are added only when the screen's campus
         * is not blank.
         */
        private void buildSearchCriteria() {
            Hashtable table = new Hashtable();
            JsonRecord institution = new JsonRecord(new Hashtable());
            institution.setValue("institution", EnrollmentScreen.getInstitutionId());
            table.put("institution", EnrollmentScreen.getInstitutionId());
            table.put("termNo", termNo);
            table.put("subject", screen.subject);
            table.put("catalogNo", screen.catalogNo);

            // Append campus (UUID), not label, when applicable...
            if (!CommonUtils.isBlank(screen.campus)) {
                table.put("campus", screen.campus);
                table.put("fill", "1");
            }
            
            searchCriteria = new JsonRecord(new Hashtable());
            
            try {
                // An error while setting the table is printed, and the search continues with the
                // record as it stands.
                searchCriteria.setTable("searchparameters", table);
            }
            catch(Throwable t) {
                ThrowableExtension.printStackTrace(t);
            }
            
            Log.e(" Search Criteria == ", searchCriteria.toString());
        }

        @Override
        protected List<ClassEntry> searchPage(Object... params)
        {
            List<ClassEntry> results = new ArrayList<ClassEntry>();
            String tmpQuery;
            
            // The criteria are rebuilt for each page from the screen's current fields.
            buildSearchCriteria();

            if (searchCriteria != null) {
                // query is inherited from the base search task. The search endpoint is that URL
                // plus "/search", with "?fill=1" when a campus is set.
                tmpQuery = query + "/search";
                    
                if (!CommonUtils.isBlank(screen.campus)) {
                    tmpQuery += "?fill=1";
                }
                
                Request request = new Request(tmpQuery, AuthCredentials.getInstance());
                request.setCacheMode(1);
                request.setBufferSize(2009);
                request.setPayload(searchCriteria);
                // Waits up to three times the configured request timeout. A null response is
                // logged as a timeout and yields an empty list.
                Response response = ResponseStatus.fetchResponse(request, AppConfig.requestTimeout * 3L); 
    
                if (response == null) {
                    DateParser.logError("Timed out waiting for a response from the network.\nFrom: " + query);
                }
                else if (!response.isError()) {
                    ClassEntry[] current = Classes.wrap(response.getModel()).getClasses();                    
                    // count records how many classes the server returned before the filter below.
                    count = current.length;
                    
                    String enrollmentTotal;
                    String enrollmentCap;
                    String waitlistTotal;
                    String waitlistCap;
                    int enrollTotal;
                    int enrollCap;
                    int waitTotal;
                    int waitCap;                  
                        
                    for (ClassEntry entry : current) {             
                        enrollmentTotal = entry.getEnrollmentTotal();
                        enrollmentCap = entry.getEnrollmentCap();
                        waitlistTotal = entry.getWaitListTotal();
                        waitlistCap = entry.getWaitListCap();    
                        // Blank numbers count as 0, so a class with blank totals and caps counts
                        // as full on both sides and is skipped. A non-numeric value throws
                        // NumberFormatException out of searchPage.
                        enrollTotal = !CommonUtils.isBlank(enrollmentTotal) ? Integer.parseInt(enrollmentTotal) : 0;
                        enrollCap = !CommonUtils.isBlank(enrollmentCap) ? Integer.parseInt(enrollmentCap) : 0;
                        waitTotal = !CommonUtils.isBlank(waitlistTotal) ? Integer.parseInt(waitlistTotal) : 0;
                        waitCap = !CommonUtils.isBlank(waitlistCap) ? Integer.parseInt(waitlistCap) : 0;
                        
                        // Skip classes whose enrollment and wait list are both full ...
                        if (enrollTotal >= enrollCap && waitTotal >= waitCap) {
                            // Example: 30 of 30 seats taken and 10 of 10 wait places taken means
                            // the class is skipped.
                            continue;
                        }
                        else if (enrollTotal < enrollCap || (enrollTotal >= enrollCap && waitTotal < waitCap)) {    
                            // Every class that reaches this point is kept. waitilistCode 1 means
                            // the wait list has room, as in 30 of 30 seats with 5 of 10 places.
                            // Code 0 means seats are open but the wait list is full, as in 20 of
                            // 30 seats with 10 of 10 places.
                            if (waitTotal < waitCap) {                                
                                entry.setInt("waitilistCode", 1);
                            }
                            else {
                                entry.setInt("waitilistCode", 0);
                            }
                            
                            results.add(entry);
                        }                    
                    }
                }
                else {                    
                    // A server error is logged with the raw body, and an empty list is returned.
                    DateParser.logError("Error: " + response.getRawBody() + "\nFrom: " + query);
                }
            }         
            
            return results;
        }

        /**
         * Applies results on the main thread, unless the screen is already finishing.
         */
        protected void onSearchResults(List<ClassEntry> results)
        {                         
            if (!screen.isFinishing()) {
                screen.showProgress(false);
                                
                if (results != null && results.size() > 0) {
                    // A new list replaces the static cache, which the adapter copies on its next
                    // refresh.
                    sharedResults = new ArrayList<ClassEntry>(results);
                    // Cache frequently used values ...
                    ClassEntry[] current = sharedResults.toArray(new ClassEntry[0]);
                    String campusUuid;
                    String campusName;
                    
                    // Campus descriptions are added only when absent, so the list keeps any names
                    // already collected, then it is sorted in natural order.
                    for (int i = 0; i < current.length; i++) {
                        campusUuid = current[i].getString("campus");
                        campusName = null;
                        
                        if (!CommonUtils.isBlank(campusUuid)) {                        
                            for (Campus campus : PushNotificationStateStore.sortedFilterMap.values()) {
                                if (campusUuid.equalsIgnoreCase(campus.getCampusName())) {
                                    campusName = campus.getCampusDescr();                                
                                    break;
                                }
                            }                        
                        }
                            
                        if (!CommonUtils.isBlank(campusName) && !PushNotificationStateStore.stringList.contains(campusName)) {                        
                            PushNotificationStateStore.stringList.add(campusName);
                        }
                    }                                                
                    // Sort the campus names ...
                    ListSorter.sortNatural(PushNotificationStateStore.stringList);                    
                    String campusUuidFirst = screen.studentRecord.getString("campus");
                    String campusNameFirst = null;
                    
                    if (!CommonUtils.isBlank(campusUuidFirst)) {                        
                        for (Campus campus : PushNotificationStateStore.sortedFilterMap.values()) {
                            if (campusUuidFirst.equalsIgnoreCase(campus.getCampusName())) {
                                campusNameFirst = campus.getCampusDescr();                                                                    
                                break;
                            }
                        }                        
                    }
                    
                    // When the student's own campus appears among the results, it becomes the
                    // label's campus. Otherwise the tag is cleared, and the adapter picks the
                    // student's campus or the first known name on refresh.
                    if (!CommonUtils.isBlank(campusNameFirst) && PushNotificationStateStore.stringList.contains(campusNameFirst)) {
                        // The student's campus exists within the result set ...
                        screen.campusLabel.setTag(R.id.searchable_spinner, campusNameFirst);
                        screen.campusLabel.setText(campusNameFirst + " (" + PushNotificationStateStore.stringList.size() + ")");
                    }
                    else {
                        screen.campusLabel.setTag(R.id.searchable_spinner, null);
                    }                    
                    
                    // Report ...
                    screen.listAdapter.notifyDataSetChanged();
                }
                else {
                    // No results shows the empty message and leaves the list as cleared in
                    // onPreExecute.
                    screen.emptySearchView.setVisibility(View.VISIBLE);
                }
                
                // With more than one campus, the filter icon appears and the header switches to
                // the low-availability message for all co-requisites.
                if (PushNotificationStateStore.stringList.size() > 1) { // Show when more than 1 campus is available ...
                    screen.filterIcon.setVisibility(View.VISIBLE);                    
                    screen.campusLabel.setVisibility(View.GONE);
                    screen.detailHeader.setText(screen.getString(R.string.enroll_low_msg_all_corequisites));
                }
                else {
                    screen.filterIcon.setVisibility(View.GONE); // If only one is available or no results exist then hide ...
                    screen.campusLabel.setVisibility(View.GONE);
                }
            }
        }

        /**
         * Runs the page search on the background thread. The result reaches onPostExecute on the
         * main thread.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return searchPage(params);
        }

        @Override
        protected void onPostExecute(Object result) {
            onSearchResults((List) result);
        }

        @Override
        protected void onPreExecute()
        {            
            screen.emptySearchView.setVisibility(View.GONE);
            screen.showProgress(true);
            // Clearing the cache before the search means a later refresh shows nothing until new
            // results arrive.
            sharedResults.clear();
        }
        
        /**
         * A progress update whose items array is null shows the "unable" message once. Closing it
         * finishes the screen through onDismiss.
         */
        @Override
        protected void onProgressUpdate(Object... items) {
            if (items == null && !screen.isFinishing()) {
                if (progressDialog == null || !progressDialog.isShowing()) {
                    progressDialog = DialogFactory.createTwoButtonDialog(screen,
                    screen.getString(R.string.unable_class_msg), 
                        screen.getString(R.string.close), null, null);
                    progressDialog.setOnDismissListener(screen);
                    progressDialog.show();
                }
            }            
        }
    }
    
    /**
     * Loads the classes named in the screen's pipe-joined class numbers, using the student
     * record's institution and term with the given academic career.
     */
    private static class AutoEnrollSearchTask extends EnrollmentsTask.ClassListTask 
    {
        private CoReqClassesScreen screen;
        private Dialog progressDialog;
        ClassEntry studentRecord;
        
        public AutoEnrollSearchTask(CoReqClassesScreen screen, String baseUrl, String termNo,
                ClassEntry studentRecord, String commaDelimitedStringOfClassNumbers, String acadCareer) {
            super(screen, baseUrl, studentRecord.getInstitution(), studentRecord.getTermNo(), commaDelimitedStringOfClassNumbers, acadCareer);
            this.screen = screen;
            this.studentRecord = studentRecord;
        }

        /**
         * Applies loaded classes like SearchTask does: it refreshes the cache, merges campus names
         * and picks the label's campus. The result header is left unchanged.
         */
        protected void onLoadResults(List<ClassEntry> results)
        {         
            if (!screen.isFinishing()) {               
                screen.showProgress(false);
                    
                if (results != null && results.size() > 0) {                                         
                    sharedResults = new ArrayList<ClassEntry>(results);
                    // Cache frequently used values ...
                    ClassEntry[] current = sharedResults.toArray(new ClassEntry[0]);
                    String campusUuid;
                    String campusName;
                    
                    for (int i = 0; i < current.length; i++) {
                        campusUuid = current[i].getString("campus");
                        campusName = null;
                            
                        if (!CommonUtils.isBlank(campusUuid)) {                        
                            for (Campus campus : PushNotificationStateStore.sortedFilterMap.values()) {
                                if (campusUuid.equalsIgnoreCase(campus.getCampusName())) {
                                    campusName = campus.getCampusDescr();                                
                                        
                                    break;
                                }
                            }                        
                        }
                            
                        if (!CommonUtils.isBlank(campusName) && !PushNotificationStateStore.stringList.contains(campusName)) {                        
                            PushNotificationStateStore.stringList.add(campusName);
                        }
                    }                                                
                    // Sort the campus names ...
                    ListSorter.sortNatural(PushNotificationStateStore.stringList);
                    String campusUuidFirst = screen.studentRecord.getString("campus");
                    String campusNameFirst = null;
                    
                    if (!CommonUtils.isBlank(campusUuidFirst)) {                        
                        for (Campus campus : PushNotificationStateStore.sortedFilterMap.values()) {
                            if (campusUuidFirst.equalsIgnoreCase(campus.getCampusName())) {
                                campusNameFirst = campus.getCampusDescr();                                                                    
                                break;
                            }
                        }                        
                    }
                    
                    if (!CommonUtils.isBlank(campusNameFirst) && PushNotificationStateStore.stringList.contains(campusNameFirst)) {
                        // The student's campus exists within the result set ...
                        screen.campusLabel.setTag(R.id.searchable_spinner, campusNameFirst);
                        screen.campusLabel.setText(campusNameFirst + " (" + PushNotificationStateStore.stringList.size() + ")");
                    }
                    else {
                        screen.campusLabel.setTag(R.id.searchable_spinner, null);
                    }                    
                    
                    screen.listAdapter.notifyDataSetChanged();
                }
                else {
                    screen.emptySearchView.setVisibility(View.VISIBLE);
                }
                
                // The filter icon appears only for more than one campus, and the label stays
                // hidden in every case.
                if (PushNotificationStateStore.stringList.size() > 1) {
                    screen.filterIcon.setVisibility(View.VISIBLE);
                }
                else {
                    screen.filterIcon.setVisibility(View.GONE);  // If only one is available or no results exist then hide ...
                }
                
                screen.campusLabel.setVisibility(View.GONE);
            }     
        }

        @Override
        protected void onPostExecute(Object result) {
            onLoadResults((List) result);
        }
        
        @Override
        protected void onPreExecute() {
            screen.emptySearchView.setVisibility(View.GONE);
            screen.showProgress(true);
            sharedResults.clear();
        }
        
        /**
         * Same one-time "unable" message as in SearchTask. Its dismissal closes the screen.
         */
        @Override
        protected void onProgressUpdate(Object... items) {
            if (items == null && !screen.isFinishing()) {                
                if (progressDialog == null || !progressDialog.isShowing()) {
                    progressDialog = DialogFactory.createTwoButtonDialog(screen,
                    screen.getString(R.string.unable_class_msg), 
                        screen.getString(R.string.close), null, null);
                    progressDialog.setOnDismissListener(screen);
                    progressDialog.show();
                }
            }
        }
    }

    /**
     * List adapter over the cached results. allRecords is a snapshot of sharedResults, and
     * visibleRecords is the part that matches the chosen campus.
     */
    private class CoReqAdapter extends BaseAdapter {
        
        /**
         * Field layout for the rows, loaded on the first refresh. When it is null, rows show only
         * the class title.
         */
        private Map<Integer, ArrayList<ListField>> myMap;
        private ClassEntry[] visibleRecords;
        private ClassEntry[] allRecords;
        
        /**
         * Filters the current snapshot to the given campus description. A row matches when its
         * campus id equals a campus's name and that campus's description equals the choice. Rows
         * with a blank campus are left out, and a blank choice or "all" shows everything.
         */
        public void filterByCampus(String selectedCampus) {
            // Before the first refresh there is no snapshot, so the visible rows stay as they are.
            if (allRecords != null) {
                String campusLabel;
                String campusName;
                List<ClassEntry> subSet = new ArrayList<ClassEntry>();
                
                if (!CommonUtils.isBlank(selectedCampus) && !selectedCampus.equalsIgnoreCase(getString(R.string.all))) {      
                    boolean hasMatch = false;
                    
                    for (ClassEntry student : allRecords) {
                        campusLabel = student.getString("campus");
                    
                        if (!CommonUtils.isBlank(campusLabel)) {
                            hasMatch = false;
                            
                            for (Campus campus : PushNotificationStateStore.sortedFilterMap.values()) {
                                campusName = campus.getCampusName();
                            
                                if (campusLabel.equalsIgnoreCase(campusName)
                                        && selectedCampus.equalsIgnoreCase(campus.getCampusDescr())) {
                                    hasMatch = true;
                                    break;
                                }
                            }
                            
                            if (hasMatch) {
                                subSet.add(student);
                            }
                        }
                    }
                                    
                    visibleRecords = subSet.toArray(new ClassEntry[0]);
                }
                else {
                    // Restore the full list ...
                    visibleRecords = sharedResults.toArray(new ClassEntry[0]);
                }
            }        
            // Update the list ...
            super.notifyDataSetChanged();
        }
        
        @Override
        public int getCount() {
            // Return the number of visible records ...
            return visibleRecords == null ? 0 : visibleRecords.length;
        }

        @Override
        public Object getItem(int position) {
            // Positions index the filtered array, not the full snapshot.
            return visibleRecords == null ? null : visibleRecords[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Draws one co-requisite row, fills its fields and radio state, and tags the row and radio
         * with the record so onClick can read it.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {

                // A new row view is inflated only when none is being reused. Reused views are
                // cleared and filled again below.
                convertView = getLayoutInflater().inflate(R.layout.widget_flex_list_item_coreq, null);
                convertView.setOnClickListener(CoReqClassesScreen.this);
            }

            View view = convertView.findViewById(R.id.classes_list_item_id);
            view.setOnClickListener(CoReqClassesScreen.this);

            // With an empty snapshot, the row is returned unfilled.
            if (allRecords.length < 1) {
                return convertView;
            }

            TextView tv = (TextView)view.findViewById(R.id.courses_list_item_text1_id);
            TableLayout tableLayout = (TableLayout) view.findViewById(R.id.courses_list_table_id);

            if (tableLayout != null) {
                // Clear this layout for recycling ...
                tableLayout.removeAllViews();
                // Format the table ...

                if (myMap == null) {
                    tv.setText(visibleRecords[position].getClassTitle());
                }
                else {
                    ArrayList<ListField> myList;
                    Enrollment enrollment;
                    String leftDomData;
                    String rightDomData;

                    // Build two column table ...
                    for (Map.Entry<Integer, ArrayList<ListField>> entry : myMap.entrySet()) {
                        myList = entry.getValue();
                        // Each field group is formatted from an Enrollment wrapped around this
                        // row's data, in the same layout as the header row in onCreate.
                        enrollment = new Enrollment(visibleRecords[position].getData());

                        if (myList.size() > 1) {
                            leftDomData = CourseFormatter.formatCourseAttribute(CoReqClassesScreen.this, enrollment, myList.get(0), true);
                            rightDomData = CourseFormatter.formatCourseAttribute(CoReqClassesScreen.this, enrollment, myList.get(1), true);

                            if (myList.get(0).position == 1) {
                                tv.setText(leftDomData);
                            } else {
                                CourseFormatter.addTableRowPair(CoReqClassesScreen.this, tableLayout,
                                        R.layout.widget_flex_list_item, enrollment, leftDomData, rightDomData, myList.get(0), myList.get(1));
                            }
                        } else if (myList.size() == 1) {
                            leftDomData = CourseFormatter.formatCourseAttribute(CoReqClassesScreen.this, enrollment, myList.get(0), true);

                            if (myList.get(0).position == 1) {
                                tv.setText(leftDomData);
                            } else {
                                 CourseFormatter.addTableRow(CoReqClassesScreen.this, tableLayout,
                                        R.layout.widget_flex_list_item, enrollment, leftDomData, myList.get(0));
                            }
                        }
                    }
                }
            }

            RadioButton radioButton = (RadioButton)convertView.findViewById(R.id.radio_selected_id);
            radioButton.setOnClickListener(CoReqClassesScreen.this);
            // Every row starts unchecked, since recycled views keep their old state.
            radioButton.setChecked(false);
            // A single record in drop mode is always selected ...
            if (dropMode && visibleRecords.length == 1) {
                // In drop mode a single visible row is checked and becomes the selection without a
                // tap.
                radioButton.setChecked(true);
                selectedRecord = visibleRecords[position];
            }
            else if ((autoEnrollRecords.isEmpty() && relatedRecords.isEmpty() && courseRecords.isEmpty() && classRecords.isEmpty()) || visibleRecords.length != 1) {
                // The user selected item is still within view, so reflect checked attribute ...
                if (selectedRecord != null && selectedRecord.getClassNo().equalsIgnoreCase(visibleRecords[position].getClassNo())) {
                    radioButton.setChecked(true);
                }                         
            }
            else {
                // With parsed items and exactly one visible row, that row is checked and selected
                // automatically, so enroll works without a tap.
                radioButton.setChecked(true);
                selectedRecord = visibleRecords[position];
            }
            
            ImageView imageType = (ImageView) convertView.findViewById(R.id.waiting_image_id);
            imageType.setVisibility(View.GONE);
            
            // Each row shows the wait icon when its own class has an open wait list.
            if (EnrollmentsTask.isWaitListOpen(visibleRecords[position])) {
                imageType.setVisibility(View.VISIBLE);
            }

            view.setTag(visibleRecords[position]);
            radioButton.setTag(visibleRecords[position]);

            return convertView;
        }
        
        /**
         * Each refresh copies sharedResults again, picks a campus when none is chosen yet, filters
         * to it and then repaints.
         */
        @Override
        public void notifyDataSetChanged() {
            allRecords = sharedResults.toArray(new ClassEntry[0]);
            visibleRecords = sharedResults.toArray(new ClassEntry[0]);
        
            if (myMap == null) {
                myMap = CourseFormatter.findListFieldsByName(CoReqClassesScreen.this, "enrollment_coreq_list");
            }
            
            // An empty cache skips the campus logic and shows the empty list.
            if (allRecords != null && allRecords.length > 0) {                
                String campusUuid;
                String selectedCampus = (String)campusLabel.getTag(R.id.searchable_spinner);
                
                // With no campus chosen, the student's own campus description is used. If known
                // campus names exist and do not include it, the first name is used instead. For
                // example, a student at "Main" with names ["East", "North"] gets "East", shown as
                // "East (2)".
                if (CommonUtils.isBlank(selectedCampus)) {
                    campusUuid = studentRecord.getString("campus");   
                    
                    for (Campus campus : PushNotificationStateStore.sortedFilterMap.values()) {
                        if (campusUuid != null && campusUuid.equalsIgnoreCase(campus.getCampusName())) {                        
                            selectedCampus = campus.getCampusDescr();                             
                            break;
                        }
                    }
                                        
                    if (!PushNotificationStateStore.stringList.isEmpty() && !PushNotificationStateStore.stringList.contains(selectedCampus)) {
                        selectedCampus = PushNotificationStateStore.stringList.get(0);
                    }
                    
                    // The chosen campus is stored as the tag, so later refreshes keep it instead
                    // of choosing again.
                    campusLabel.setTag(R.id.searchable_spinner, selectedCampus);       
                    campusLabel.setText(selectedCampus + " (" + PushNotificationStateStore.stringList.size() + ")");
                }
                
                String campusName;
                boolean hasMatch;
                List<ClassEntry> subSet = new ArrayList<ClassEntry>();
                
                // Same matching as filterByCampus: campus id to campus name, then selection to
                // description.
                if (!CommonUtils.isBlank(selectedCampus) && !selectedCampus.equalsIgnoreCase(getString(R.string.all))) {                    
                    for (ClassEntry student : allRecords) {
                        campusUuid = student.getString("campus");
                    
                        if (!CommonUtils.isBlank(campusUuid)) {
                            hasMatch = false;
                            
                            for (Campus campus : PushNotificationStateStore.sortedFilterMap.values()) {
                                campusName = campus.getCampusName();
                            
                                if (campusUuid.equalsIgnoreCase(campusName)
                                        && selectedCampus.equalsIgnoreCase(campus.getCampusDescr())) {
                                    hasMatch = true;
                                    break;
                                }
                            }
                            
                            if (hasMatch) {
                                subSet.add(student);
                            }
                        }
                    }             
                    
                    visibleRecords = subSet.toArray(new ClassEntry[0]);
                }
                else {
                    // Restore the full list ...
                    visibleRecords = sharedResults.toArray(new ClassEntry[0]);
                }
            }
            else {
                // Restore the full list ...
                visibleRecords = sharedResults.toArray(new ClassEntry[0]);
            }          
            
            // Update the list ...
            super.notifyDataSetChanged();
        }
    }
}
