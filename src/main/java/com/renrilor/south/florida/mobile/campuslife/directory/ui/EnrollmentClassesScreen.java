/*
 * Shows a selectable list of classes for one term and lets the user enroll in, drop, or remove
 * from the shopping cart the classes they tick, one at a time or several at once. onCreate reads
 * the intent's enroll parameter to pick drop mode or shopping-cart mode, then fills the list from
 * PushNotificationStateStore or starts a download. Ticks are held in the static selectedClasses
 * map keyed by class number. The action buttons read that map: a single class goes through a
 * confirmation dialog or a detail load before its task runs, while several classes are joined into
 * one comma-separated request. Most background tasks show a progress dialog, check the server's
 * responseCode and end in showMessage, whose OK button reloads the list through reloadOnConfirm.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.GridLayout;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.c.a.courses.EnrollmentList;
import com.c.a.courses.PlistDict;
import com.c.a.courses.Status;
import com.c.a.courses.Terms;
import com.c.a.util.CommonUtils;
import com.c.a.util.ObjectList;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.common.CourseFormatter;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.tasks.EnrollmentsTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.renrilor.south.florida.mobile.campuslife.widgets.BackgroundLayout;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as its own click, dialog-dismiss and spinner listener. onClick dispatches on the view id,
 * onDismiss closes the screen when the download-failure dialog goes away, and onItemSelected
 * reloads the cart for another term.
 */
public class EnrollmentClassesScreen extends AbstractListScreen
      implements DialogInterface.OnDismissListener,
                 View.OnClickListener,
                 AdapterView.OnItemSelectedListener {

   /**
    * Set to a ClassListAdapter in onCreate. Its notifyDataSetChanged takes a fresh array snapshot
    * of classList, so every change to classList must be followed by that call before it appears on
    * screen.
    */
   private BaseAdapter adapter = null;
   private TextView    emptySearchText = null;
   private TextView    emptyDetailsText;
   private LinearLayout emptySection;

   /**
    * Statement line above the list. In cart mode, onResume hides it and shows emptySection instead
    * when the list is empty.
    */
   private TextView    headerText;
   /**
    * True when the intent's enroll parameter is "D", compared ignoring case. Only the drop action
    * is shown, and list rows whose isParent is "N" lose their radio button.
    */
   private boolean     dropMode   = false;
   private boolean     unusedFlag = false;
   /**
    * Set by RemoveCartTask after a successful single removal and never cleared in this class.
    * Every later openClassDetail on this screen therefore passes "SDSC", unless dropMode is on.
    */
   private boolean     addedFromCart = false;
   /**
    * True for enroll parameter "SC". It enables the term spinner and the delete-from-cart action,
    * and makes a tapped row open the detail screen with "SCA".
    */
   private boolean     shoppingCartMode  = false;
   /**
    * Copied from EnrollmentScreen.isShoppingCartEnabled in onCreate. When false, reloadClasses,
    * reloadClassesQuietly and proceedAfterAdd do nothing.
    */
   private boolean     enrollmentOpen    = false;

   /**
    * Classes shown in the list.
    */
   public static List<ClassEntry> classList;

   /**
    * Selected classes, keyed by class number.
    */
   public static Map<String, ClassEntry> selectedClasses;

   /**
    * Term being shown. It comes from the intent, or else from the selected term; onItemSelected
    * replaces it, and onResume uses it to choose the spinner entry.
    */
   private String termNo;
   /**
    * Service address read from the course settings' url key in onCreate and handed to every task.
    */
   private String url;
   private String bannerTitle;
   /**
    * Class that the single-class actions work on. It is set from the only entry of selectedClasses
    * and mirrored into PushNotificationStateStore.selectedClass, which the dialogs and the detail
    * load read; onStart clears it.
    */
   private ClassEntry selectedClass;

   /**
    * Static, so the static task classes and the dialog listeners share it. Listeners compare the
    * clicked dialog with it and ignore clicks from any other dialog.
    */
   private static Dialog currentDialog;
   /**
    * Null when the layout has no shoppingcart spinner; otherwise onResume enables it in
    * shopping-cart mode.
    */
   private static Spinner termSpinner;
   private ArrayAdapter<String> termAdapter = null;
   /**
    * False until the spinner's first onItemSelected callback, so that first callback is ignored
    * and only later selections reload the cart.
    */
   private boolean spinnerReady = false;
   /**
    * Term descriptions in the order of PushNotificationStateStore.terms. It backs termAdapter, so
    * a position in this list is also a spinner position.
    */
   private ArrayList<String> labelList = new ArrayList<String>();

   /**
    * Static so that the static AddClassTask can read it in onPreExecute to pick the waitlist
    * progress text. checkEnroll sets it for each enroll attempt.
    */
   private static boolean waitlistFlag;
   /**
    * Static flag read by LoadClassListTask.onPreExecute. When it is set, that load shows progress
    * and resets the flag, so only the next load is affected.
    */
   private static boolean forceReload;

   /**
    * OK listener used by showMessage. After the user confirms a result message, drop mode
    * refetches the enrolled list and cart mode refetches the cart; in any other mode the dialog
    * only closes.
    */
   private DialogInterface.OnClickListener reloadOnConfirm = new DialogInterface.OnClickListener() {
         @Override
         public void onClick(DialogInterface dialog, int which) {
            // A click from a dialog that is no longer currentDialog does nothing, so an old dialog
            // cannot start a reload or clear the current one.
            if (dialog.equals(currentDialog)) {
               currentDialog.dismiss();
               if (which == DialogInterface.BUTTON_POSITIVE) {
                  if (dropMode) {
                     reloadAfterConfirmDrop();
                  }
                  else if (shoppingCartMode) {
                     reloadClasses();
                  }
               }
               currentDialog = null;
            }
         }
      };

   // Drop the selected class
   private DialogInterface.OnClickListener dropConfirmListener = new DialogInterface.OnClickListener() {

         public void onClick(DialogInterface dialog, int which) {
            if (dialog.equals(currentDialog)) {
               currentDialog.dismiss();

               if (which == DialogInterface.BUTTON_POSITIVE) {
                  if (PushNotificationStateStore.selectedClass != null) {
                     // The enrollment entry is rebuilt from the selected class's data because
                     // DropClassTask takes institution, term and class number from an Enrollment.
                     PushNotificationStateStore.selectedEnrollmentEntry = new EnrollmentList.Enrollment(PushNotificationStateStore.selectedClass.getData());

                     // No related class is passed, so only this class is dropped. The dialog
                     // argument is the confirmation that was just dismissed; the task's
                     // onPreExecute replaces it with its own progress dialog.
                     DropClassTask task = new DropClassTask(
                           EnrollmentClassesScreen.this, currentDialog,
                           url,
                           PushNotificationStateStore.selectedEnrollmentEntry,
                           null);
                     task.execute();
                  }
               }
               currentDialog = null;
            }
         }                       
      };

   // Drop all selected classes
   private DialogInterface.OnClickListener removeCartListener = new DialogInterface.OnClickListener() {

         public void onClick(DialogInterface dialog, int which) {
            if (dialog.equals(currentDialog)) {
               currentDialog.dismiss();
               if (which == DialogInterface.BUTTON_POSITIVE) {
                  // Drops all ticked classes in one request through removeFromCart.
                  removeFromCart();
               }

               currentDialog = null;
            }
         }                       
      };

   // Drop coreq classes
   private DialogInterface.OnClickListener coReqDropListener = new DialogInterface.OnClickListener() {

      public void onClick(DialogInterface dialog, int which) {
         if (dialog.equals(currentDialog)) {
            currentDialog.dismiss();

            if (which == DialogInterface.BUTTON_POSITIVE) {
               // The entry to drop is built from the selected class's data; the related class is
               // looked up separately.
               EnrollmentList.Enrollment task = new EnrollmentList.Enrollment(PushNotificationStateStore.selectedClass.getData());

               // findRelatedClass returns null when the related class is not listed, and
               // DropClassTask then sends no related class number.
               ClassEntry cls = findRelatedClass(PushNotificationStateStore.selectedClass);

               DropClassTask dropTask = new DropClassTask(
                     EnrollmentClassesScreen.this, currentDialog,
                     url, task, cls);
               dropTask.execute();
            }
            currentDialog = null;
         }
      }                       
   };

   // Enroll the current class after confirmation
   private DialogInterface.OnClickListener coReqListener = new DialogInterface.OnClickListener() {

         public void onClick(DialogInterface dialog, int which) {
            if (dialog.equals(currentDialog)) {
               currentDialog.dismiss();

               if (which == DialogInterface.BUTTON_POSITIVE) {
                  // Reached from the waitlist confirmation in checkEnroll; a No answer only closes
                  // the dialog.
                  enrollCurrent();
               }
               currentDialog = null;
            }
         }                       
      };


   /**
    * Builds the failure text for a multi-class request: multiMsg, then each non-blank entry of the
    * response's responseMessage list on its own line. Entries "Class full" and "" give multiMsg +
    * "\nClass full\n", and a missing list gives multiMsg with one newline. If responseMessage is
    * not an ObjectList, the cast throws and only singleMsg is returned.
    */
   private String buildErrorMessage(Hashtable res, String multiMsg, String singleMsg) {
      String message = multiMsg + "\n";
      try {
         ObjectList responseMessage = (ObjectList) res.get("responseMessage");
         if (responseMessage != null) {
            for (int i = 0; i < responseMessage.size(); i++) {
               String m = (String) responseMessage.get(i);
               if (!CommonUtils.isBlank(m)) {
                  message += m + "\n";
               }
            }
         }
      }
      catch(Exception e) {
         ThrowableExtension.printStackTrace(e);
         message = singleMsg;
      }
      return message;
   }

   /**
    * Shows an information dialog that closes itself, used for selection warnings that need no
    * answer. It becomes currentDialog, so the listeners match it until another dialog replaces it.
    */
   private void showTimedMessage(String message) {
      currentDialog = DialogFactory.createImageMessageDialog(
            EnrollmentClassesScreen.this,
            message,
            R.drawable.action_information);

      currentDialog.show();

      // dismiss after 4.5 seconds
      final Dialog shown = currentDialog;
      final Timer timer = new Timer();
      // The timer runs once after 4500 ms, dismisses this message (not whichever dialog is
      // current by then), then cancels itself so its thread ends.
      timer.schedule(new TimerTask() {
          @Override
          public void run() {
              if (shown != null) {
                 shown.dismiss();
              }
        	  timer.cancel(); //Terminate the timer thread
          }
      }, 4500);
   }

   /**
    * Finds the class whose number equals this class's relatedClassNo, ignoring case, among
    * PushNotificationStateStore.listedClasses, and returns the first match. A blank
    * relatedClassNo, no match or any exception gives null, so callers must handle null.
    */
   private ClassEntry findRelatedClass(ClassEntry task) {
      try {
         String relatedclass = (String) task.get("relatedClassNo");
         if (!CommonUtils.isBlank(relatedclass)) {
            for (ClassEntry t : PushNotificationStateStore.listedClasses) {
               String classno = t.getClassNo();
               if (!CommonUtils.isBlank(classno) && classno.equalsIgnoreCase(relatedclass) ) {
                  return t;					
               }
            }
         }
      }
      catch (Exception e) {
         ThrowableExtension.printStackTrace(e);
      }
      return null;
   }

   /**
    * Every result message goes through here. Its single OK button is wired to reloadOnConfirm,
    * which reloads the list on a positive click in drop and cart mode.
    */
   private void showMessage(String message) {
      currentDialog = DialogFactory.createTwoButtonDialog(
            EnrollmentClassesScreen.this,
            message,
            getString(R.string.ok) ,
            null, reloadOnConfirm);
      currentDialog.show();
   }

   /**
    * Opens the detail screen for PushNotificationStateStore.selectedClass after a successful add,
    * drop or cart removal; nothing happens when no class is selected. The start goes through the
    * overridden startActivity, so the sidebar activity may handle it.
    */
   private void openClassDetail(boolean timedMessage) {
      if (PushNotificationStateStore.selectedClass != null) {

         PushNotificationStateStore.selectedEnrollmentEntry = new EnrollmentList.Enrollment(PushNotificationStateStore.selectedClass.getData()); 
         Intent contentIntent = new Intent(
               this,
               EnrollmentDetailScreen.class);

         // enroll mode for the detail screen: SD from the drop list, SDSC after removal from the cart
         String enrollparam = "SA";
         if (dropMode) {
            enrollparam = "SD";
         }
         else if (addedFromCart) {
            enrollparam = "SDSC";
         }
         contentIntent.putExtra("com.dub.app.class.enroll", enrollparam);

         contentIntent.putExtra("track", "Enrollment Detail");

         // AddClassTask passes true only when the server answered 201; in that case the flag is
         // sent as the html_text extra.
         if (timedMessage) {
            contentIntent.putExtra("com.dub.app.html_text",
                  timedMessage);
         }
         EnrollmentClassesScreen.this.startActivity(contentIntent);
         Analytics.getInstance().trackScreen("Enrollment Detail");
      }
   }


   /**
    * Sizes the three action containers by layout weight: hidden containers get width 0 and weight
    * 0, and visible ones share the row equally. The default count of 3 gives 0.33 each; cart mode
    * subtracts one, giving 2 at 0.5 for enroll and delete; drop mode sets 1, giving weight 1.0 to
    * the drop container alone. A count that matches no case keeps weight 1.0.
    */
   private void updateActionLayout() {
      LinearLayout.LayoutParams hiddenParam = new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, 0F);
      int distribution = 3;
      float distWeight = 1.0F;

      if (dropMode) {
         distribution = 1;
      }

      if (shoppingCartMode) {
         distribution--;
      }

      switch(distribution) {
      case 1:
         distWeight = 1.0F;
         break;
      case 2:
         distWeight = 0.5F;
         break;
      case 3:
         distWeight = 0.33F;
         break;
      }

      LinearLayout.LayoutParams lparam = new LinearLayout.LayoutParams(0,
            LinearLayout.LayoutParams.WRAP_CONTENT, distWeight);

      // Drop mode hides the navigator and returns early, so the enroll and delete containers stay
      // collapsed.
      if (dropMode) {
         findViewById(R.id.classes_navigator_id).setVisibility(View.GONE);

         BackgroundLayout.CustomButton actions = (BackgroundLayout.CustomButton) findViewById(R.id.actions);
         actions.setText(R.string.drop_action);
         actions.setVisibility(View.VISIBLE);
         // The header action button reuses onClick by passing it a new view that carries the drop
         // container's id, so both paths go through the same checks.
         actions.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  View view = new View(getApplicationContext());
                  view.setId(R.id.classes_drop_action_container_id);
                  EnrollmentClassesScreen.this.onClick(view);
               }
            });

         findViewById(R.id.classes_drop_action_container_id).setLayoutParams(lparam);
         findViewById(R.id.enrollment_action_container_id).setLayoutParams(hiddenParam);
         findViewById(R.id.classes_delete_shoppingcart_container_id).setLayoutParams(hiddenParam);
         return;
      }

      if (shoppingCartMode) {
         findViewById(R.id.classes_drop_action_container_id).setLayoutParams(hiddenParam);
         findViewById(R.id.classes_delete_shoppingcart_container_id).setLayoutParams(lparam);
      }
      else {      
         // Outside drop and cart mode only the enroll container is visible, at weight 0.33.
         findViewById(R.id.classes_drop_action_container_id).setLayoutParams(hiddenParam);
         findViewById(R.id.classes_delete_shoppingcart_container_id).setLayoutParams(hiddenParam);
      }
      findViewById(R.id.enrollment_action_container_id).setLayoutParams(lparam);
   }

   /**
    * After a class is added, removes it from the shopping cart and refreshes the cart list.
    */
   private void proceedAfterAdd() {
      // Runs only when there is a selected class and the shopping cart is enabled. It also copies
      // the class into the shared store, where openClassDetail reads it next.
      if (selectedClass != null && enrollmentOpen) {

         PushNotificationStateStore.selectedClass = selectedClass;

         // The career sent with the removal is the class's acadCareer, or the selected term's
         // career when that is blank.
         String todoLevel = (String) selectedClass.get("acadCareer");

         if (CommonUtils.isBlank(todoLevel)) {
            todoLevel = PushNotificationStateStore.selectedTerm.getAcadCareer();
         }

         // CoReqCheckTask removes the class from the cart in the background and, on responseCode
         // 0, reloads the cart quietly; it shows no dialog of its own.
         CoReqCheckTask task = new CoReqCheckTask(
               EnrollmentClassesScreen.this, currentDialog,
               url,
               selectedClass,
               todoLevel);
         task.execute();
      }
   }

   /**
    * refetch list to reflect a drop class action.
    */
   private void reloadAfterDrop() {
      // Loads with quietly=true and withProgress=false, so the list refreshes without a progress
      // indicator while DropClassTask opens the detail screen right after.
      LoadCoursesTask downloader = new LoadCoursesTask(
            this,
            url,
            PushNotificationStateStore.selectedTerm.getTermNo(), true, false);
      downloader.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
   }

   /**
    * refetch list to reflect a drop class action from the drop screen.
    */
   private void reloadAfterConfirmDrop() {
      // The list is emptied and redrawn first, so the old rows vanish at once. withProgress=true
      // makes the load show the progress indicator and hide it again.
      classList.clear();
      if (adapter != null) {
         adapter.notifyDataSetChanged();
      }
      LoadCoursesTask downloader = new LoadCoursesTask(
            this,
            url,
            PushNotificationStateStore.selectedTerm.getTermNo(), true, true);
      downloader.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
   }

   /**
    * refetch the shopping cart list, showing progress.
    */
   private void reloadClasses() {
      // forceReload makes the next LoadClassListTask show progress. classList is cleared and the
      // adapter is notified, so the old rows vanish during the load.
      if (enrollmentOpen) {
         classList.clear();
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
         forceReload = true;
         LoadClassListTask downloader = new LoadClassListTask(
               this,
               url,   	            
               PushNotificationStateStore.selectedTerm.getTermNo(), true);
         downloader.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
      }
   }

   /**
    * refetch the shopping cart list without a progress indicator.
    */
   private void reloadClassesQuietly() {
      if (enrollmentOpen) {
         // Unlike reloadClasses, it leaves forceReload alone and does not redraw here.
         // LoadClassListTask.onPreExecute still empties classList before the request.
         LoadClassListTask downloader = new LoadClassListTask(
               this,
               url,	            
               PushNotificationStateStore.selectedTerm.getTermNo(), true);
         downloader.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
      }
   }

   /**
    * Asks before a single drop. With a related class number, the message names both classes and a
    * Yes answer drops them together through coReqDropListener. Without one, a plain drop question
    * goes to dropConfirmListener. Any exception is logged and no dialog appears.
    */
   private void confirmDrop() {
      try {
         String relatedStr = PushNotificationStateStore.selectedClass.getString("relatedClassNo");

         if (!CommonUtils.isBlank(relatedStr)) {
            // Are you sure you want to drop class and corresponding class(es)
            ClassEntry cls = findRelatedClass(PushNotificationStateStore.selectedClass);

            // If the related class is not among the listed classes, no dialog is shown and no drop
            // starts.
            if (cls == null)
               return;
            String messagetxt = getString(R.string.coreq_drop_warning_msg) ;

            String mainClassName = PushNotificationStateStore.selectedClass.getClassTitle();
            String[] mainstr = mainClassName.split(" ");
            String mainSec = PushNotificationStateStore.selectedClass.getClassSection();

            // A title of more than three words is shortened to its first three words plus the
            // section, or plus the fourth word when the class has no section. "ABC 101 Intro Lab"
            // with section "002" becomes "ABC 101 Intro 002"; a title of three words or fewer is
            // used whole.
            String dispmainstr = mainClassName;
            if (mainstr.length > 3) {
               dispmainstr = mainstr[0] + " " + mainstr[1] + " " + mainstr[2] + " ";
               if (mainSec == null) {
                  dispmainstr += mainstr[3];
               }
               else {
                  dispmainstr += mainSec;
               }
            }
            String relatedClassName = cls.getClassTitle();
            String[] relstr = relatedClassName.split(" ");
            String relSec = cls.getClassSection();

            String disprelatedstr = relatedClassName;
            if (relstr.length > 3) {
               disprelatedstr = relstr[0] + " " + relstr[1] + " " + relstr[2] + " ";
               if (relSec == null) {
                  disprelatedstr += relstr[3];
               }
               else {
                  disprelatedstr += relSec;
               }
            }

            // Each class goes on its own indented line after the warning text.
            messagetxt += "    " + dispmainstr + "\n    " + disprelatedstr;

            currentDialog = DialogFactory.createTwoButtonDialog(
                  EnrollmentClassesScreen.this,
                  messagetxt,
                  getString(R.string.yes), 
                  getString(R.string.no),
                  coReqDropListener);
         }
         else {
            // The title here comes from the screen's selectedClass field; onClick sets it to the
            // same class as the store's selectedClass before the drop path starts.
            currentDialog = DialogFactory.createTwoButtonDialog(
                  EnrollmentClassesScreen.this,
                  getString(R.string.drop_warning_msg) + " " + selectedClass.getClassTitle() + "?",
                  getString(R.string.yes), 
                  getString(R.string.no),
                  dropConfirmListener);
         }
         currentDialog.show();            
      }
      catch(Exception e) {
         ThrowableExtension.printStackTrace(e);
      }
   }

   /**
    * Decides how a single enroll goes on after LoadClassDetailTask has refreshed the selected
    * class. A relatedCount above 1, such as "2", stops with a restriction message, while a value
    * that is not a number counts as no restriction. When EnrollmentsTask.isWaitListOpen and
    * hasOpenSeats are both true the user must confirm first; otherwise the waitlist flag is
    * cleared and enrollCurrent runs at once.
    */
   private void checkEnroll() {
      waitlistFlag = EnrollmentsTask.isWaitListOpen(PushNotificationStateStore.selectedClass);

      boolean ignore = false;
      String relCount = PushNotificationStateStore.selectedClass.getString("relatedCount");
      if (!CommonUtils.isBlank(relCount)) {
         try {
            int rel = Integer.parseInt(relCount);
            if (rel > 1) {
               ignore = true;
            }
         }
         catch (NumberFormatException nfe) {
            ignore = false;
         }
      }

      if (ignore) {
         // Cant have more than one related classes to take at a time
         showMessage(getString(R.string.two_coreq_restriction_msg));
         return;
      }

      if (waitlistFlag && EnrollmentsTask.hasOpenSeats(PushNotificationStateStore.selectedClass)) {
         currentDialog = DialogFactory.createTwoButtonDialog(
               this,
               PushNotificationStateStore.selectedClass.getClassTitle() + " " + getString(R.string.waiting_confirmation_msg) + "?",
               getString(R.string.yes), getString(R.string.no),
               coReqListener);

         currentDialog.show();
      }
      else {
         waitlistFlag = false;
         enrollCurrent();	   
      }
   }

   /**
    * Enrolls directly when the class has no automatic, course, class or related records. Otherwise
    * it opens the co-requisite screen so that the extra classes can be chosen.
    */
   private void enrollCurrent() {
      try {
         if (PushNotificationStateStore.selectedClass != null) {
            String relatedClasses = PushNotificationStateStore.selectedClass.getString("hasRelatedEnrollClasses");
            String autoEnroll = PushNotificationStateStore.selectedClass.getString("autoEnrollEnabled");
            boolean hasAutoEnrolls = false;
            boolean hasAutoCourses = false;
            boolean hasRelatedClasses = false;
            boolean isClassesOpen = false;
            // When relatedClassNo and autoEnrollEnabled are both present, the flags come from
            // those strings: a "Y" in autoEnrollEnabled means automatic enrollments, and otherwise
            // a "Y" in hasRelatedEnrollClasses means related classes. In every other case each
            // record in classAutoEnrollList is checked by its recordType, ignoring case.
            if (!CommonUtils.isBlank(PushNotificationStateStore.selectedClass.getString("relatedClassNo")) && 
                  !CommonUtils.isBlank(autoEnroll)) {
               if (autoEnroll.contains("Y")) {
                  hasAutoEnrolls = true;
               }
               else if (!CommonUtils.isBlank(relatedClasses) && relatedClasses.contains("Y")) {
                  hasRelatedClasses = true;
               }
            }
            else {
               Object recordList[] =
                     PushNotificationStateStore.selectedClass.getArray("classAutoEnrollList");

               if (recordList != null) {
                  for (int i = 0; i < recordList.length; i++) {
                     Hashtable res = (Hashtable) recordList[i];
                     if (res != null) {
                        String recordtype = null;
                        recordtype = (String) res.get("recordType");
                        if (!CommonUtils.isBlank(recordtype)) {
                           if (recordtype.equalsIgnoreCase("AUTO")) {
                              hasAutoEnrolls = true;
                           }
                           if (recordtype.equalsIgnoreCase("COURSE")) {
                              hasAutoCourses = true;
                           }
                           if (recordtype.equalsIgnoreCase("CLASS")) {
                              isClassesOpen = true;
                           }
                           if (recordtype.equalsIgnoreCase("RELATED")) {
                              hasRelatedClasses = true;
                           }
                        }
                     }
                  }
               }
            }

            // With no flag set, AddClassTask enrolls the screen's selectedClass field, using the
            // waitlist choice made in checkEnroll.
            if (!hasAutoCourses && !isClassesOpen && !hasRelatedClasses && !hasAutoEnrolls) {
               new AddClassTask(
                     EnrollmentClassesScreen.this, currentDialog,
                     url, selectedClass, waitlistFlag).execute();
               return;
            }

            CoReqClassesScreen.clearSession();
            Intent contentIntent = new Intent(this, CoReqClassesScreen.class);
            contentIntent.putExtra("com.dub.app.class.enroll", "A");

            String bt = null;
            String st = null;
            String tt = null;
            // COURSE or CLASS records alone choose the all-corequisites texts, while related or
            // automatic records choose the multi-component texts; the button text is the same in
            // both cases.
            if (!hasRelatedClasses && !hasAutoEnrolls) {
               bt = getString(R.string.enrollment_add_course);
               st = getString(R.string.enroll_top_msg_all_corequisites);	
               tt = getString(R.string.coreq_search_result_statement);					
            }
            else {
               bt = getString(R.string.enrollment_add_course);
               st = getString(R.string.enroll_top_msg_course_mcomponents);	
               tt = getString(R.string.enroll_low_msg_course_mcomponents);							
            }

            contentIntent.putExtra("com.dub.app.banner_title", bt);
            contentIntent.putExtra("com.dub.app.banner_secondtitle", st);
            contentIntent.putExtra("com.dub.app.banner_thirdtitle", tt);

            // The term number is passed only when it is not blank.
            if (!CommonUtils.isBlank(termNo)) {
               contentIntent.putExtra("com.dub.app.class.termNo", termNo);
            }

            contentIntent.putExtra("track", "CoRequisite");
            EnrollmentClassesScreen.this.startActivity(contentIntent);
            Analytics.getInstance().trackScreen("CoRequisite");
         }
      }
      catch(Exception e) {
         ThrowableExtension.printStackTrace(e);
      }
   }

   //SC for multiple add from shopping cart
   private void enrollSelected() {
      // Enrolls every ticked class in one MultiAddTask request. Keys are joined with commas in
      // HashMap iteration order, which need not match the order of selection: "1001" and "1002"
      // may be sent as "1002,1001". The waitlist is requested if any selected class has an open
      // waitlist, and the last class iterated supplies institution and term.
      try {
         String col = null;
         ClassEntry cls = null;
         boolean canWaitList = false;

         Iterator<Map.Entry<String, ClassEntry>> selections = selectedClasses.entrySet().iterator();
         while(selections.hasNext()) {
            Map.Entry<String, ClassEntry> pairs = selections.next();
            if (col == null) {
               col = (String) pairs.getKey();
            }
            else {
               col = col + "," + (String) pairs.getKey();
            }
            cls = pairs.getValue();
            if (EnrollmentsTask.isWaitListOpen(cls)) {
               canWaitList = true;
            }
         }
         // onClick calls this only with two or more selections, so col is not null here.
         if (col.endsWith(",")) col = col.substring(0, col.length() -1);
         EnrollmentClassesScreen.MultiAddTask task = new EnrollmentClassesScreen.MultiAddTask(
               EnrollmentClassesScreen.this, currentDialog,
               url, cls,
               col,
               canWaitList
               );
         task.execute();
      }
      catch(Exception e) {
         ThrowableExtension.printStackTrace(e);
      }
   }

   /**
    * Joins the selected titles with a comma and a newline, in map iteration order, for success and
    * confirmation texts; titles "A" and "B" give "A,\nB". An empty map gives null, so the result
    * handlers call it before clearing selectedClasses.
    */
   private static String buildSelectedNames() {
      String col = null;
      try {
         Iterator<Map.Entry<String, ClassEntry>> selections = selectedClasses.entrySet().iterator();
         while(selections.hasNext()) {
            Map.Entry<String, ClassEntry> pairs = selections.next();
            if (col == null) {
               col = selectedClasses.get(pairs.getKey()).getClassTitle();
            }
            else {
               col = col + "," + "\n" +  selectedClasses.get(pairs.getKey()).getClassTitle();
            }
         }
         if (col.endsWith(",\n")) return col.substring(0, col.length() -3);
      }
      catch (Exception e) {
         ThrowableExtension.printStackTrace(e);
      }
      return col;
   }

   // drop all selected classes
   private void removeFromCart() {
      // Runs after the multi-drop confirmation. The joined class numbers go to one MultiDropTask,
      // and the last class iterated supplies the institution and term for the Enrollment it needs.
      try {
         String col = null;
         ClassEntry cls = null;

         Iterator<Map.Entry<String, ClassEntry>> selections = selectedClasses.entrySet().iterator();
         while(selections.hasNext()) {
            Map.Entry<String, ClassEntry> pairs = selections.next();
            if (col == null) {
               col = (String) pairs.getKey();
            }
            else {
               col = col + "," + (String) pairs.getKey();
            }
            cls = pairs.getValue();
         }
         if (col.endsWith(",")) col = col.substring(0, col.length() -1);
         EnrollmentList.Enrollment task = new EnrollmentList.Enrollment(cls.getData());
         EnrollmentClassesScreen.MultiDropTask mtask = new EnrollmentClassesScreen.MultiDropTask(
               this, currentDialog, url, task, col, null);
         mtask.execute();
      }
      catch(Exception e) {
         ThrowableExtension.printStackTrace(e);
      }		
   }

   // remove all selected classes from the shopping cart
   private void removeMultipleFromCart() {
      // Removes two or more classes from the cart in one MultiRemoveCartTask, with no confirmation
      // dialog. The career comes from the last class iterated, or from the selected term's career
      // when that is blank.
      try {
         String col = null;
         ClassEntry cls = null;

         Iterator<Map.Entry<String, ClassEntry>> selections = selectedClasses.entrySet().iterator();
         while(selections.hasNext()) {
            Map.Entry<String, ClassEntry> pairs = selections.next();
            if (col == null) {
               col = (String) pairs.getKey();
            }
            else {
               col = col + "," + (String) pairs.getKey();
            }
            cls = pairs.getValue();
         }
         if (col.endsWith(",")) col = col.substring(0, col.length() -1);

         String todoLevel = (String) cls.get("acadCareer");

         if (CommonUtils.isBlank(todoLevel)) {
            todoLevel = PushNotificationStateStore.selectedTerm.getAcadCareer();
         }

         MultiRemoveCartTask task = new MultiRemoveCartTask(
               EnrollmentClassesScreen.this, currentDialog,
               url,
               cls,
               col, todoLevel);
         task.execute();

      }
      catch(Exception e) {
         ThrowableExtension.printStackTrace(e);
      }
   }

   /**
    * Reports whether a class brings extra enrollments. It returns false only when hasAutoEnroll
    * has no "Y", hasRelatedEnrollClasses has no "Y" and classAutoEnrollList is absent; any one of
    * them makes it true. onClick uses it to keep such a class as the only selection.
    */
   protected boolean needsConfirmation(ClassEntry cls) {
      Object recordList[] = cls.getArray("classAutoEnrollList");

      String autoEnrollEnabled = cls.getString("hasAutoEnroll");
      if (CommonUtils.isBlank(autoEnrollEnabled) || 
            !autoEnrollEnabled.contains("Y")){
         String relatedClasses = cls.getString("hasRelatedEnrollClasses");
         if (CommonUtils.isBlank(relatedClasses) ||
               !relatedClasses.contains("Y")){
            if (recordList == null) {
               return false;
            }
         }
      }
      return true;
   }

   /**
    * When PushNotificationStateStore.sideBarActivity is set, that activity is finished instead of
    * this one. The header buttons and onDismiss both come here.
    */
   @Override
   public void finish() {
      if (PushNotificationStateStore.sideBarActivity != null) {
         PushNotificationStateStore.sideBarActivity.finish();
      }
      else {
         super.finish();
      }
   }

   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
   }

   /**
    * Makes the same choice as finish, but calls super.finish directly in the else branch.
    */
   @Override
   public void onBackPressed() {
      if (PushNotificationStateStore.sideBarActivity != null) {
         PushNotificationStateStore.sideBarActivity.finish();
      }
      else {
         super.finish();
      }
   }

   /**
    * Dispatches every click on the screen by view id: header navigation, a row's radio button, the
    * row itself and the three action containers. The radio and action cases act only while
    * isActive() returns false.
    */
   @Override
   public void onClick(View v) {
      switch (v.getId()) {
      case R.id.action_header_navigation_id:
      case R.id.header_button_left_id:
         finish();
         break;
      case R.id.radio_selected_id:
         // Tapping a ticked class unticks it. An ordinary class is added unless the only current
         // selection needs confirmation, and a class that needs confirmation is added only to an
         // empty selection. So with ordinary class A ticked, tapping B with co-requisites shows
         // the warning, and with B ticked, tapping A shows it too.
         if (!isActive()) {
            String errmsgno = getString(R.string.multi_enroll_warning_statement);
            if (dropMode) {
               errmsgno = getString(R.string.multi_drop_warning_statement);
            }
            ClassEntry cls = (ClassEntry) v.getTag();
            // A class without a class number cannot be ticked, since it would have no key; the
            // list is still redrawn.
            if (cls.getClassNo() != null) {
               if (selectedClasses.containsKey(cls.getClassNo())) {
                  selectedClasses.remove(cls.getClassNo());
               }				
               else {
                  if (!needsConfirmation(cls)) {
                     // a class with co-requisites must stay the only selection
                     if (selectedClasses.size() == 1 && needsConfirmation(
                           (ClassEntry) selectedClasses.entrySet().iterator().next().getValue())) { 
                        String warnmsgno = getString(R.string.multi_coreq_enroll_warning_statement);
                        // In drop mode the drop wording replaces the enroll wording.
                        errmsgno = (String) (dropMode ? 
                              getString(R.string.multi_coreq_drop_warning_statement):
                                 warnmsgno);
                        showTimedMessage(errmsgno);
                     }
                     else {
                        selectedClasses.put(cls.getClassNo(), cls);
                     }
                  }
                  else {
                     // a class with co-requisites can only be selected alone
                     if (!selectedClasses.isEmpty()) {
                        showTimedMessage(errmsgno);	
                     }			
                     else {
                        selectedClasses.put(cls.getClassNo(), cls);
                     }
                  }
               }
            }
            adapter.notifyDataSetChanged();	
         }			
         break;
      case R.id.classes_list_item_id:
         // A row tap opens the detail screen without touching the ticks; the class comes from the
         // tag set in getView.
         PushNotificationStateStore.selectedClass = (ClassEntry) v.getTag();
         if (PushNotificationStateStore.selectedClass != null) {
            PushNotificationStateStore.selectedEnrollmentEntry = new EnrollmentList.Enrollment(PushNotificationStateStore.selectedClass.getData());
            Intent contentIntent2 = new Intent(
                  this,
                  EnrollmentDetailScreen.class);
            // In drop mode the detail screen gets enroll mode "D" and, when the related class is
            // listed, that class as JSON; otherwise it gets "SCA" in cart mode or "A".
            if (dropMode) {
               contentIntent2.putExtra("com.dub.app.class.enroll", "D");

               ClassEntry cls = findRelatedClass(PushNotificationStateStore.selectedClass);
               if (cls != null) {
                  contentIntent2.putExtra("com.dub.app.class.object", cls.toJson());
               }
            }
            else {
               contentIntent2.putExtra("com.dub.app.class.enroll", shoppingCartMode?"SCA":"A");
            }
            contentIntent2.putExtra("track", "Enrollment Detail");
            EnrollmentClassesScreen.this.startActivity(contentIntent2);
            Analytics.getInstance().trackScreen("Enrollment Detail");
         }
         break;
      case R.id.classes_drop_action_container_id:
         if (!isActive()) {
            if (!selectedClasses.isEmpty()) {
               // One ticked class goes through confirmDrop, which may include its related class.
               // Several classes are confirmed together by title and then dropped through
               // removeCartListener.
               if (selectedClasses.size() == 1) {
                  // The loop leaves selectedClass on the single map entry; the delete and enroll
                  // cases use the same loop.
                  Iterator<Map.Entry<String, ClassEntry>> selections = selectedClasses.entrySet().iterator();
                  while(selections.hasNext()) {
                     Map.Entry<String, ClassEntry> pairs = selections.next();
                     selectedClass = (ClassEntry) pairs.getValue();
                  }
                  PushNotificationStateStore.selectedClass = selectedClass;

                  confirmDrop();
               }
               else {
                  currentDialog = DialogFactory.createTwoButtonDialog(
                        EnrollmentClassesScreen.this,
                        getString(R.string.multi_drop_warning_msg) + "\n" + buildSelectedNames(),
                        getString(R.string.yes), 
                        getString(R.string.no),
                        removeCartListener);
                  currentDialog.show();
               }
            }
         }
         break;				
      case R.id.classes_delete_shoppingcart_container_id:
         if (!isActive()) {		
            if (!selectedClasses.isEmpty()) {
               // A single class is removed with RemoveCartTask, which then opens its detail
               // screen; several go through removeMultipleFromCart.
               if (selectedClasses.size() == 1) {
                  Iterator<Map.Entry<String, ClassEntry>> selections = selectedClasses.entrySet().iterator();
                  while(selections.hasNext()) {
                     Map.Entry<String, ClassEntry> pairs = selections.next();
                     selectedClass = (ClassEntry) pairs.getValue();
                  }
                  PushNotificationStateStore.selectedClass = selectedClass;

                  String todoLevel = (String) selectedClass.get("acadCareer");

                  if (CommonUtils.isBlank(todoLevel)) {
                     todoLevel = PushNotificationStateStore.selectedTerm.getAcadCareer();
                  }

                  RemoveCartTask task = new RemoveCartTask(
                        EnrollmentClassesScreen.this, currentDialog,
                        url,
                        selectedClass,
                        todoLevel);
                  task.execute();
               }
               else {
                  removeMultipleFromCart();
               }
            }
         }
         break;
      case R.id.enrollment_action_container_id:
         if (!isActive()) {		
            if (!selectedClasses.isEmpty()) {
               // A single enroll first reloads the class details, and LoadClassDetailTask in mode
               // 1 then calls checkEnroll. Several classes go straight to enrollSelected with no
               // confirmation.
               if (selectedClasses.size() == 1) {
                  Iterator<Map.Entry<String, ClassEntry>> selections = selectedClasses.entrySet().iterator();
                  while(selections.hasNext()) {
                     Map.Entry<String, ClassEntry> pairs = selections.next();
                     selectedClass = (ClassEntry) pairs.getValue();
                  }
                  PushNotificationStateStore.selectedClass = selectedClass;

                  new LoadClassDetailTask(EnrollmentClassesScreen.this,1).execute();
               }
               else {
                  enrollSelected();
               }
            }
         }
         break;				
      default:
         break;
      }
   }

   /**
    * Reads the mode from the intent, builds the views and then fills the list. The static
    * classList and selectedClasses are created only when null, so a new instance of the screen
    * keeps the lists of an earlier one.
    */
   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      requestWindowFeature(Window.FEATURE_NO_TITLE);

      setContentView(R.layout.screen_enrollment_classes);

      // Background.
      findViewById(R.id.top_main_layout).setOnClickListener(null);

      if (classList == null) {
         classList = new ArrayList<ClassEntry>();
      }

      // Read before any reload can start, because the reload helpers check it.
      enrollmentOpen = EnrollmentScreen.isShoppingCartEnabled();

      PlistDict settings = ModuleConfig.getCourseSettings();

      getIntent().getFlags();
      String enrollParam = getIntent().getStringExtra("com.dub.app.class.enroll");
      // A missing parameter leaves both modes off. "D" and "SC" are compared ignoring case, so "d"
      // also selects drop mode.
      dropMode = (enrollParam == null) ? false : enrollParam.equalsIgnoreCase("D");
      shoppingCartMode = (enrollParam == null) ? false : enrollParam.equalsIgnoreCase("SC");

      bannerTitle = getIntent().getStringExtra("com.dub.app.banner_title");
      bannerTitle = (bannerTitle == null)? getString(R.string.enrollment_title):bannerTitle;

      termNo = getIntent().getStringExtra("com.dub.app.class.termNo");
      // With no term in the intent, the selected term (selectedTerm) is used.
      if (CommonUtils.isBlank(termNo)) {
         termNo = PushNotificationStateStore.selectedTerm.getTermNo();
      }

      //Banner header setup.
      setupActionHeader(bannerTitle, "", this);

      // The adapter later reads its row fields under the same list name.
      CourseFormatter.loadListPropertiesByName(this, "enrollment_sc_list");

      emptySearchText = (TextView) findViewById(R.id.empty_search);
      emptySearchText.setVisibility(View.GONE);

      headerText = (TextView) findViewById(R.id.search_title_id).findViewById(R.id.detail_header_text_id);
      headerText.setTextColor(Style.getBannerTextColor(this));
      headerText.setVisibility(View.VISIBLE);

      findViewById(R.id.search_title_id).setOnClickListener(null);

      //Course list setup.
      adapter = new ClassListAdapter();
      // The adapter has no items until its first notifyDataSetChanged, either below or in a task.
      setListAdapter(adapter);

      url = settings.getString("url");

      resetProgress();

      findViewById(R.id.classes_delete_shoppingcart_container_id).setOnClickListener(this);
      findViewById(R.id.enrollment_action_container_id).setOnClickListener(this);
      findViewById(R.id.classes_drop_action_container_id).setOnClickListener(this);

      findViewById(R.id.classes_drop_action_container_id).setContentDescription(getString(R.string.enrollment_drop_button_content_desc));
      findViewById(R.id.enrollment_action_container_id).setContentDescription(getString(R.string.enrollment_enroll_button_content_desc));
      findViewById(R.id.classes_delete_shoppingcart_container_id).setContentDescription(
            getString(R.string.enrollment_delete_shopping_cart_item_button_content_desc));

      // Multiplying by the overflow color with nothing added tints each action icon in that color.
      LightingColorFilter filter = new LightingColorFilter(
            Style.getActionbarOverflowColor(this), 0);

      ImageView dropaction = (ImageView) findViewById(R.id.classes_drop_action_image_id);
      Drawable vd = getResources().getDrawable(R.drawable.drop_icon);
      vd.setColorFilter(filter);
      dropaction.setImageDrawable(vd);

      ImageView enrollaction = (ImageView) findViewById(R.id.enrollment_action_image_id);
      vd = getResources().getDrawable(R.drawable.enroll_icon);
      vd.setColorFilter(filter);
      enrollaction.setImageDrawable(vd);

      ImageView shoppingcart = (ImageView) findViewById(R.id.classes_delete_shoppingcart_image_id);
      vd = getResources().getDrawable(R.drawable.delete_shoppingcart);
      vd.setColorFilter(filter);
      shoppingcart.setImageDrawable(vd);

      // Text color.
      ((TextView) findViewById(R.id.classes_delete_shoppingcart_text_id)).setTextColor(Style.getBannerTextColor(this));
      ((TextView) findViewById(R.id.enrollment_action_text_id)).setTextColor(Style.getBannerTextColor(this));
      ((TextView) findViewById(R.id.classes_drop_action_text_id)).setTextColor(Style.getBannerTextColor(this));
      ((LinearLayout) findViewById(R.id.classes_navigator_id)).setVisibility(View.VISIBLE);

      // Runs after the modes are set, because the weights depend on them.
      updateActionLayout();

      // Handle empty messages.
      emptySection = (LinearLayout) findViewById(R.id.enrollment_empty_section_details_id);
      emptySection.setVisibility(View.GONE);
      emptyDetailsText = (TextView) findViewById(R.id.empty_section_details_id);

      spinnerReady = false;

      termSpinner = (Spinner) findViewById(R.id.shoppingcart_spinner_id);		

      // The spinner is built only when the layout provides it, with one label for each known term
      // in the order of PushNotificationStateStore.terms.
      if (termSpinner != null) {
         for(Terms.Term r : PushNotificationStateStore.terms) {
            String termDesc = r.getTermDescr();
            labelList.add(termDesc);
         }

         // Creating adapter for spinner
         termAdapter = new ArrayAdapter<String>(getBaseContext(), R.layout.holo_simple_spinner_item, labelList);

         // Drop down layout style - list view with radio button
         termAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

         // attaching data adapter to spinner
         termSpinner.setAdapter(termAdapter);
         termSpinner.setPrompt(getString(R.string.select_enrollment_term));

         // The listener is attached last; spinnerReady makes it skip its first callback.
         termSpinner.setOnItemSelectedListener(this);
      }

      if (selectedClasses == null) {
         selectedClasses = new HashMap<String, ClassEntry>();
      }

      // When ClassesScreen.needsRefresh is set, earlier ticks are dropped too, so a refreshed list
      // starts with nothing selected.
      if (ClassesScreen.needsRefresh)
         selectedClasses.clear();

      if (dropMode) {
         headerText.setText(getString(R.string.multi_drop_statement));
         // Drop mode reuses the classes already listed when there are any and no refresh is
         // pending, then sets needsRefresh so that the next creation clears ticks and downloads
         // again. Otherwise, if a term is selected, it downloads the enrolled classes without a
         // progress indicator.
         if (!ClassesScreen.needsRefresh && !PushNotificationStateStore.listedClasses.isEmpty()) {
            classList.clear();
            classList = new ArrayList<ClassEntry>(PushNotificationStateStore.listedClasses);
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            ClassesScreen.needsRefresh = true;
            return;
         }
         else if (PushNotificationStateStore.selectedTerm != null){
            LoadCoursesTask downloader = new LoadCoursesTask(
                  this,
                  url, 
                  PushNotificationStateStore.selectedTerm.getTermNo(), false, false);
            downloader.execute();
         }
      }
      else if (shoppingCartMode) {
         // Cart mode shows the classes already listed in the store; onResume then sets the term
         // spinner and the empty message.
         headerText.setText(getString(R.string.multi_add_shoppingcart_statement));
         classList.clear();
         classList = new ArrayList<ClassEntry>(PushNotificationStateStore.listedClasses);
         if (adapter != null) {
            adapter.notifyDataSetChanged();
         }
      }
   }

   /**
    * Only LoadCoursesTask's failure dialog registers this listener, so dismissing that dialog
    * closes the screen.
    */
   @Override
   public void onDismiss(DialogInterface dialog) {
      finish();
   }

   /**
    * Switches the cart to the chosen term. The first callback only sets spinnerReady, later
    * callbacks reload, and a blank label does nothing.
    */
   @Override
   public void onItemSelected(AdapterView<?> parent, View view, int position,
         long id) {
      if (spinnerReady) {
         String term = parent.getItemAtPosition(position).toString();

         if (!CommonUtils.isBlank(term)) {
            // The spinner shows term descriptions, so the term number is looked up by description.
            // The matching Term then becomes the selected term (selectedTerm).
            termNo = EnrollmentScreen.termIdByName.get(term);

            // If no term has the looked-up number, selectedTerm stays as it was, but the cart is
            // still reloaded for termNo.
            Terms.Term r = null;
            for (int i = 0; i < PushNotificationStateStore.terms.size(); i++) {
               r = PushNotificationStateStore.terms.get(i);
               if (r.getTermNo().equalsIgnoreCase(termNo)) {
                  PushNotificationStateStore.selectedTerm = r;
                  break;
               }
            }

            classList.clear();
            if (adapter != null) {
               adapter.notifyDataSetChanged();
            }
            // forceReload is set so that this reload shows progress.
            forceReload = true;
            LoadClassListTask downloader = new LoadClassListTask(
                  EnrollmentClassesScreen.this,
                  url, 
                  termNo, 
                  true);
            downloader.execute();
         }
      }
      spinnerReady = true;
   }

   /**
    * A long press of the menu key is consumed; short presses and all other keys get the default
    * handling.
    */
   @Override
   public boolean onKeyDown(int keyCode, KeyEvent event) {
      switch (keyCode) {
      case KeyEvent.KEYCODE_MENU:
         if (event.isLongPress()) {
            return true;
         } else {
            return super.onKeyDown(keyCode, event);
         }
      default:
         return super.onKeyDown(keyCode, event);
      }
   }

   @Override
   protected void onNewIntent(Intent intent) {
      super.onNewIntent(intent);
   }

   @Override
   public void onNothingSelected(AdapterView<?> parent) {
   }

   /**
    * Resets enrollment state shared with other screens and redraws the header and term bar. The
    * term bar is hidden first and shown again only in cart mode when there is more than one term.
    */
   @Override
   protected void onResume() {
      super.onResume();

      PushNotificationStateStore.tokenResult = null;
      PushNotificationStateStore.coReqEnrollment = null;
      emptySection.setVisibility(View.GONE);
      headerText.setVisibility(View.VISIBLE);
      LinearLayout terms = (LinearLayout) findViewById(R.id.shoppingcart_term_id);
      forceReload = false;
      if (terms != null) {
         terms.setVisibility(View.GONE);
         findViewById(R.id.spinner_separator_id).setVisibility(View.GONE);
      }

      if (shoppingCartMode) {
         termSpinner.setEnabled(true);

         // An empty cart hides the header and shows the empty section in its place.
         if (classList.isEmpty()) {
            headerText.setVisibility(View.GONE);
            headerText.setText(getString(R.string.empty_msg));
            emptySection.setVisibility(View.VISIBLE);
         }
         else {
            headerText.setText(getString(R.string.multi_add_shoppingcart_statement));
         }

         // Finds the spinner position of the term whose number equals termNo. Only the first match
         // counts, and position 0 is kept when no term matches.
         if (termAdapter != null) {
            int indexnow = 0;

            for(Terms.Term r : PushNotificationStateStore.terms) {
               if (indexnow == 0 && r.getTermNo().equals(termNo)) {
                  // find label
                  indexnow = termAdapter.getPosition(r.getTermDescr());		
               }
            }

            if (indexnow < labelList.size()) {
               termSpinner.setSelection(indexnow);
            }
         }

         if (PushNotificationStateStore.terms.size() > 1) {
            terms.setVisibility(View.VISIBLE);
            findViewById(R.id.spinner_separator_id).setVisibility(View.VISIBLE);
         }
      }
   }

   /**
    * Clears the single-class selection and redraws the rows, so the ticks reflect selectedClasses,
    * which the multi-class tasks clear.
    */
   @Override
   protected void onStart() {
      super.onStart();
      selectedClass = null;
      if (adapter != null) {
         adapter.notifyDataSetChanged();
      }
   }

   /**
    * Every detail and co-requisite screen started by this class goes through this override. When a
    * sidebar activity is present, the intent is handed to its handleNewIntent instead of starting
    * an activity.
    */
   @Override
   public void startActivity(Intent intent) {
      if (PushNotificationStateStore.sideBarActivity != null) {
         PushNotificationStateStore.sideBarActivity.handleNewIntent(intent);
      }
      else {
         super.startActivity(intent);
      }
   }

   /**
    * Draws rows from items, an array copied from classList in notifyDataSetChanged, so the rows
    * show classList only as of the last notification.
    */
   private class ClassListAdapter extends BaseAdapter {
      /**
       * Display fields grouped by grid row, loaded on the first notification; while it is null,
       * rows show only the class title.
       */
      private Map<Integer, ArrayList<CourseFormatter.ListField>> gridFields;
      private ClassEntry items[];

      @Override
      public int getCount() {
         return (items == null)? 0:items.length;
      }

      @Override
      public Object getItem(int position) {
         return (items == null)? null:items[position];
      }

      @Override
      public long getItemId(int position) {
         return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         View v = convertView;

         // A new row view gets this screen as its click listener; a recycled view keeps the
         // listener it already has.
         if (v == null) {
            v = getLayoutInflater().inflate(R.layout.widget_flex_grid_item_classes, null);
            v.setOnClickListener(EnrollmentClassesScreen.this);
         }

         // With no items the row is returned without being bound.
         if (items.length < 1) 
            return v;

         View item_layout = v.findViewById(R.id.classes_list_item_id);
         item_layout.setOnClickListener(EnrollmentClassesScreen.this);
         TextView topText = (TextView) item_layout.findViewById(R.id.courses_list_item_text1_id);

         GridLayout grid = (GridLayout) item_layout.findViewById(R.id.courses_list_grid_id);
         if (grid != null) {
            // The grid is emptied first because a recycled view still holds the previous row's
            // cells.
            grid.removeAllViews();
            if (gridFields == null) {
               topText.setText(items[position].getClassTitle());
            }
            else if (!gridFields.isEmpty()) {
               // The grid gets one row for each gridFields entry, with two columns. A field at
               // position 1 goes into the top text instead of the grid; an entry with two fields
               // adds a pair of cells and an entry with one field adds a single cell.
               grid.setRowCount(gridFields.size());
               grid.setColumnCount(2);

               for (Map.Entry<Integer, ArrayList<CourseFormatter.ListField>> entry : gridFields.entrySet() ) {
                  ArrayList <CourseFormatter.ListField>lines = entry.getValue();
                  // For each grid entry a new Enrollment is built from the class data, because the
                  // formatter takes an enrollment.
                  EnrollmentList.Enrollment snapshot = new EnrollmentList.Enrollment(items[position].getData());
                  if (lines.size() > 1) {
                     String l1 = CourseFormatter.formatCourseAttribute(
                           EnrollmentClassesScreen.this,
                           snapshot,
                           lines.get(0), true);
                     String l2 = CourseFormatter.formatCourseAttribute(
                           EnrollmentClassesScreen.this,
                           snapshot,
                           lines.get(1), true);
                     if (lines.get(0).position == 1) {
                        topText.setText(l1);
                     }
                     else {
                        CourseFormatter.addEnrollmentGridPair(
                              EnrollmentClassesScreen.this,
                              grid, R.layout.widget_flex_list_grid_item,
                              snapshot, l1, l2,
                              lines.get(0), lines.get(1));
                     }
                  }
                  else if (lines.size() == 1) {
                     String l1 = CourseFormatter.formatCourseAttribute(EnrollmentClassesScreen.this, snapshot, lines.get(0), true);
                     if (lines.get(0).position == 1) {
                        topText.setText(l1);
                     }
                     else {
                        CourseFormatter.addEnrollmentGridCell(
                              EnrollmentClassesScreen.this,
                              grid, R.layout.widget_flex_list_grid_item,
                              snapshot, l1, lines.get(0));
                     }
                  }
               }
            }
         }

         String isParent = (String) items[position].getString("isParent");
         RadioButton radioselect = (RadioButton) v.findViewById(R.id.radio_selected_id);
         radioselect.setVisibility(View.VISIBLE);
         radioselect.setOnClickListener(EnrollmentClassesScreen.this);
         radioselect.setChecked(false);
         // The tick comes only from selectedClasses, keyed by class number, so it stays correct
         // when views are recycled.
         if (selectedClasses.containsKey(items[position].getClassNo())) {
            radioselect.setChecked(true);
         }
         // In drop mode, rows whose isParent is "N" lose the radio button and can only be opened,
         // not ticked.
         if (dropMode && !CommonUtils.isBlank(isParent) && isParent.equals("N")) {
            radioselect.setVisibility(View.GONE);
            item_layout.setOnClickListener(EnrollmentClassesScreen.this);
         }
         ImageView waitlist = (ImageView) v.findViewById(R.id.waiting_image_id);
         waitlist.setVisibility(View.GONE);
         // The waitlist icon shows only when the class's waitlist is open.
         if (EnrollmentsTask.isWaitListOpen(items[position])) {	
            waitlist.setVisibility(View.VISIBLE);
         }
         // Both tags hold the row's class, which onClick reads back in the row and radio cases.
         item_layout.setTag(items[position]);
         radioselect.setTag(items[position]);
         return v;
      }

      @Override
      public void notifyDataSetChanged() {
         // classList may have been replaced by a new list; reading the static field here picks up
         // the current one.
         items = classList.toArray(new ClassEntry[0]);

         if (gridFields == null) {
            gridFields = CourseFormatter.findListFieldsByName(EnrollmentClassesScreen.this, "enrollment_sc_list");
         }
         super.notifyDataSetChanged();
      }
   }

   /**
    * Drops one class behind a progress dialog, optionally sending a related class number in the
    * same request. Because it is static, it reaches the screen only through its screen field.
    */
   private static class DropClassTask extends EnrollmentsTask.DropClassesTask {
      private Dialog dialog;
      private EnrollmentList.Enrollment task;
      private EnrollmentClassesScreen screen;

      public DropClassTask(EnrollmentClassesScreen screen,
            Dialog dialog,
            String url,
            EnrollmentList.Enrollment task,
            ClassEntry cls) {
         super(screen, url,
               task.getInstitution(),
               task.getTermNo(),
               task.getClassNo(),
               (cls == null)? null:cls.getClassNo());

         this.screen = screen;
         this.task   = task;
         this.dialog = dialog;
      }

      protected void handleStatus(com.c.a.courses.Status status) {
         // The dialog field holds the progress dialog from onPreExecute, which is closed before
         // the result is handled.
         if (dialog.isShowing()) {
            dialog.dismiss();
         }
         dialog = null;
         // A null status counts as a network failure: only a short toast appears and nothing is
         // reloaded.
         if (status == null) {
            Toast toast = Toast.makeText(screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT);
            toast.show();
            return;
         }

         Hashtable res = (Hashtable) status.get("status");
         if (res != null) {
            String responseCode = (String) res.get("responseCode");
            String responseMessage = (String) res.get("responseMessage");
            // Response code "0" means success: the list reloads quietly and the detail screen
            // opens. Any other code shows the server text, and OK on that message reloads through
            // reloadOnConfirm.
            if (responseCode.equalsIgnoreCase("0")) {
               screen.reloadAfterDrop();

               boolean tocomplete = false;
               screen.openClassDetail(tocomplete);
            }
            else {
               screen.showMessage(screen.getString(R.string.drop_error_msg) + " " + task.getClassTitle() + " : " + responseMessage);
            }
         }
      }

      @Override
      protected void onPostExecute(Object status) {
         handleStatus((com.c.a.courses.Status) status);
      }

      @Override
      protected void onPreExecute() {
         dialog = DialogFactory.createProgressDialog(
               screen,
               screen.getString(R.string.please_wait),
               screen.getString(R.string.enrollment_dropping_msg) + " " + task.getClassTitle());
         dialog.show();
      }
   }

   /**
    * Drops several classes in one request using the comma-separated class numbers. Any status with
    * a status table ends in a message whose OK reloads the list.
    */
   private static class MultiDropTask extends EnrollmentsTask.DropClassesTask {
      private Dialog dialog;
      private EnrollmentList.Enrollment task;
      private EnrollmentClassesScreen screen;

      public MultiDropTask(EnrollmentClassesScreen screen,
            Dialog dialog,
            String url,
            EnrollmentList.Enrollment task,
            String classNos,
            ClassEntry cls) {
         super(screen, url,
               task.getInstitution(),
               task.getTermNo(),
               classNos,
               (cls == null)? null:cls.getClassNo());

         this.screen = screen;
         this.task   = task;
         this.dialog = dialog; 
      }

      protected void handleStatus(com.c.a.courses.Status status) {
         if (dialog.isShowing()) {
            dialog.dismiss();
         }
         dialog = null;
         if (status == null) {
            Toast toast = Toast.makeText(screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT);
            toast.show();
            return;
         }

         Hashtable res = (Hashtable) status.get("status");
         if (res != null) {
            String message = null;
            // Set for any answer from the server, whether the drop succeeded or not.
            EnrollmentScreen.forceRefreshNext = true;
            String responseCode = (String) res.get("responseCode");
            if (responseCode.equalsIgnoreCase("0")) {
               // Names are collected here, before selectedClasses is cleared below; after the
               // clear, buildSelectedNames would return null.
               message = screen.getString(R.string.multi_drop_success_msg) + "\n" +
                     buildSelectedNames();
            }
            else {
               String errmsg = screen.getString(R.string.drop_error_msg);
               message = screen.buildErrorMessage(res, screen.getString(R.string.multi_drop_error_msg), errmsg);
            }
            // Ticks are cleared after both success and failure.
            selectedClasses.clear();
            screen.showMessage(message);			
         }
      }

      @Override
      protected void onPostExecute(Object status) {
         handleStatus((com.c.a.courses.Status) status);
      }

      @Override
      protected void onPreExecute() {
         dialog = DialogFactory.createProgressDialog(
               screen,
               screen.getString(R.string.please_wait),
               screen.getString(R.string.multi_enrollment_drop_msg));
         dialog.show();
      }
   }

   /**
    * Removes one class from the shopping cart. After the server call, the background work waits
    * 2000 ms before the result is handled, so the progress dialog stays up at least that long
    * after the answer.
    */
   private static class RemoveCartTask extends EnrollmentsTask.DropFromCartTask {
      private Dialog dialog;
      private String url;
      private String career;
      private EnrollmentClassesScreen screen;
      private ClassEntry entry;

      public RemoveCartTask(EnrollmentClassesScreen screen,
            Dialog dialog,
            String url,
            ClassEntry entry,
            String tocomplete) {
         super(screen, url, entry.getInstitution(),
               entry.getTermNo(),
               entry.getClassNo(), tocomplete);

         this.url = url;
         this.career = tocomplete;
         this.screen = screen;
         this.entry  = entry;
         this.dialog = dialog; 
      }

      /**
       * An interrupt during the wait is logged, and the status, already assigned before the sleep,
       * is still returned.
       */
      @Override
      protected com.c.a.courses.Status dropFromCart(Object... params) {
         com.c.a.courses.Status status = null;
         try {
            status = super.dropFromCart(params);
            // wait two seconds
            Thread.sleep(2000);
         } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
         }
         return status;
      }

      protected void handleStatus(com.c.a.courses.Status status) {
         if (dialog.isShowing()) {
            dialog.dismiss();
         }
         dialog = null;
         if (status == null) {
            Toast toast = Toast.makeText(screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT);
            toast.show();			
            return;
         }

         Hashtable res = (Hashtable) status.get("status");
         if (res != null) {
            String responseCode = (String) res.get("responseCode");
            String responseMessage = (String) res.get("responseMessage");
            // On success, addedFromCart makes the detail screen open in "SDSC" mode, the cart
            // reloads without progress, and the detail screen opens for the removed class.
            if (responseCode.equalsIgnoreCase("0")) {
               screen.addedFromCart = true;
               screen.reloadClassesQuietly();
               screen.openClassDetail(false);
            }
            else {
               screen.showMessage(screen.getString(R.string.drop_error_msg) + " " + entry.getClassTitle() + " : " + responseMessage);
            }
         }
      }

      /**
       * doInBackground calls the overridden dropFromCart, so the delay applies.
       */
      @Override
      protected Object doInBackground(Object[] params) {
         return dropFromCart(params);
      }

      @Override
      protected void onPostExecute(Object status) {
         handleStatus((com.c.a.courses.Status) status);
      }

      @Override
      protected void onPreExecute() {
         dialog = DialogFactory.createProgressDialog(
               screen,
               screen.getString(R.string.please_wait),
               screen.getString(R.string.enrollment_remove_shoppingcart_msg) + " " + entry.getClassTitle() + " from Shopping Cart");
         dialog.show();
      }
   }

   /**
    * Refetches the selected class before a single enroll or drop. It is an inner class so that it
    * can read the screen's url. The career is the selected term's when that is set, otherwise the
    * class's acadCareer.
    */
   private class LoadClassDetailTask extends EnrollmentsTask.ClassDetailsTask {
      private int mode = 0;
      private EnrollmentClassesScreen screen;
      public LoadClassDetailTask(
            EnrollmentClassesScreen parent,
            int mode) {

         super(parent, EnrollmentClassesScreen.this.url,
               PushNotificationStateStore.selectedClass.getInstitution(),
               PushNotificationStateStore.selectedClass.getTermNo(),
               PushNotificationStateStore.selectedClass.getClassNo(),
               (PushNotificationStateStore.selectedTerm.getAcadCareer() == null)? 
                     (String)PushNotificationStateStore.selectedClass.getString("acadCareer"):
                        PushNotificationStateStore.selectedTerm.getAcadCareer(), false);

         this.screen   = parent;
         this.mode = mode;
      }	        

      protected void onLoaded(ClassEntry cls) {
         // Nothing happens if the screen is already finishing. A null result keeps the old
         // selected class and still goes on to the next step.
         if (!screen.isFinishing()) {
            screen.showProgress(false);

            if (cls != null) {
               PushNotificationStateStore.selectedClass = cls;
            }
            // Mode 2 asks for drop confirmation and mode 1 starts the enroll checks; onClick uses
            // mode 1.
            if (mode == 2) {
               screen.confirmDrop();
               return;
            }
            if (mode == 1) {
               screen.checkEnroll();
            }
         }
      }

      @Override
      protected void onPostExecute(Object cls) {
         onLoaded((ClassEntry) cls);
      }

      @Override
      protected void onPreExecute() {
         screen.showProgress(true);
      }
   }

   /**
    * Enrolls one class behind a progress dialog, on the waitlist when willWaitList is true.
    */
   private static class AddClassTask extends EnrollmentsTask.EnrollClassTask {
      private Dialog dialog;
      ClassEntry entry;
      private EnrollmentClassesScreen screen;

      public AddClassTask(
            EnrollmentClassesScreen screen,
            Dialog dialog,
            String url,
            ClassEntry entry,
            boolean willWaitList) {

         super(screen, url,
               entry.getInstitution(),
               entry.getTermNo(),
               entry.getClassNo(), willWaitList,null);

         this.screen = screen;
         this.entry  = entry;
         this.dialog = dialog; 
      }

      protected void handleStatus(com.c.a.courses.Status status) {
         if (dialog.isShowing()) {
            dialog.dismiss();
         }
         dialog = null;
         if (status == null) {
            Toast toast = Toast.makeText(screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT);
            toast.show();						
            return;
         }

         Hashtable res = (Hashtable) status.get("status");
         if (res != null) {
            String responseCode = (String) res.get("responseCode");
            // responseMessage may be a single string or a list. The first read succeeds for a
            // string and the second for a list, whose first entry then wins; a failed cast is
            // logged and leaves the earlier value.
            String responseMessage = null;
            try {
               responseMessage = (String) res.get("responseMessage");
            } catch (Exception e) {
               ThrowableExtension.printStackTrace(e);
            }
            try {
               ObjectList responses = (ObjectList) res.get("responseMessage");
               responseMessage = (String) responses.get(0);					
            }
            catch(Exception e) {
               ThrowableExtension.printStackTrace(e);
            }
            // Code "201" also counts as success. It is passed to openClassDetail, so only a 201
            // answer sets the detail screen's html_text extra.
            boolean ok = responseCode.equalsIgnoreCase("201");

            // After success, proceedAfterAdd takes the class out of the cart before the detail
            // screen opens. A failure with no message text shows nothing.
            if (responseCode.equalsIgnoreCase("0") || ok) {
               screen.proceedAfterAdd();
               screen.openClassDetail(ok);
            }
            else if (responseMessage != null) {
               screen.showMessage(screen.getString(R.string.add_error_msg) + " " + entry.getClassTitle() + " : " + responseMessage);
            }
         }
      }

      @Override
      protected void onPostExecute(Object status) {
         handleStatus((com.c.a.courses.Status) status);
      }

      @Override
      protected void onPreExecute() {
         String message = screen.getString(R.string.enrollment_adding_msg) + " " + entry.getClassTitle();
         // waitlistFlag is the static value that checkEnroll set for this attempt.
         if (waitlistFlag) {
            message = screen.getString(R.string.waiting_adding_msg) + " " + entry.getClassTitle() + " waitlist";
         }		
         dialog = DialogFactory.createProgressDialog(
               screen,
               screen.getString(R.string.please_wait),
               message);
         dialog.show();
      }

   } 

   /**
    * Runs a cart removal for a class that was just added and, on code 0, reloads the cart quietly.
    * Null results and other codes are ignored, and it has no progress dialog of its own.
    */
   private static class CoReqCheckTask extends EnrollmentsTask.DropFromCartTask {
      private Dialog dialog;
      private String url;
      private String career;
      private EnrollmentClassesScreen screen;
      private ClassEntry entry;

      public CoReqCheckTask(EnrollmentClassesScreen screen,
            Dialog dialog,
            String url,
            ClassEntry entry,
            String tocomplete) {
         super(screen, url, entry.getInstitution(),
               entry.getTermNo(),
               entry.getClassNo(), tocomplete);

         this.url = url;
         this.career = tocomplete;
         this.screen = screen;
         this.entry  = entry;
         this.dialog = dialog; 
      }

      protected void handleStatus(com.c.a.courses.Status status) {
         if (status != null) {
            Hashtable res = (Hashtable) status.get("status");
            if (res != null) {
               String responseCode = (String) res.get("responseCode");
               String responseMessage = (String) res.get("responseMessage");
               if (responseCode.equalsIgnoreCase("0")) {
                  screen.reloadClassesQuietly();
               }
            }
         }
      }

      @Override
      protected void onPostExecute(Object status) {
         handleStatus((com.c.a.courses.Status) status);
      }
   }

   /**
    * Enrolls several classes in one request; entry only supplies the institution and term.
    */
   private static class MultiAddTask extends EnrollmentsTask.EnrollClassTask {
      private Dialog dialog;
      ClassEntry entry;
      private EnrollmentClassesScreen screen;

      public MultiAddTask(
            EnrollmentClassesScreen screen,
            Dialog dialog,
            String url,
            ClassEntry entry,
            String classNos,
            boolean willWaitList) {

         super(screen, url,
               entry.getInstitution(),
               entry.getTermNo(),
               classNos, willWaitList,null);

         this.screen = screen;
         this.entry  = entry;
         this.dialog = dialog; 
      }

      protected void handleStatus(com.c.a.courses.Status status) {
         if (dialog.isShowing()) {
            dialog.dismiss();
         }
         dialog = null;
         if (status == null) {
            Toast toast = Toast.makeText(screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT);
            toast.show();
            return;
         }
         Hashtable res = (Hashtable) status.get("status");
         if (res != null) {
            EnrollmentScreen.forceRefreshNext = true;
            String responseCode = (String) res.get("responseCode");
            // As for a single add, "0" and "201" both count as success. The success text lists the
            // selected titles, built before the ticks are cleared.
            boolean ok = responseCode.equalsIgnoreCase("201");
            String message = null;
            if (responseCode.equalsIgnoreCase("0") || ok) {
               message = screen.getString(R.string.multi_add_success_msg) + "\n" + buildSelectedNames();
            }
            else {
               String errmsg = screen.getString(R.string.add_error_msg);
               message = screen.buildErrorMessage(res, screen.getString(R.string.multi_add_error_msg), errmsg);		
            }
            selectedClasses.clear();
            screen.showMessage(message);
         }			
      }

      @Override
      protected void onPostExecute(Object status) {
         handleStatus((com.c.a.courses.Status) status);
      }

      @Override
      protected void onPreExecute() {
         String message = screen.getString(R.string.multi_enrollment_adding_msg);
         dialog = DialogFactory.createProgressDialog(
               screen,
               screen.getString(R.string.please_wait),
               message);
         dialog.show();
      }
   }

   /**
    * Downloads the enrolled classes for a term and rebuilds both
    * PushNotificationStateStore.listedClasses and classList from them. quietly goes to the base
    * task, and withProgress decides whether this task shows and hides the progress indicator.
    */
   private class LoadCoursesTask extends EnrollmentsTask {
      private Dialog unableDialog;
      private boolean withProgress = false;
      private EnrollmentClassesScreen screen;
      private boolean quietLoad;

      public LoadCoursesTask(
            EnrollmentClassesScreen parent,
            String url,	        
            String tocomplete, boolean quietly, boolean withProgress) {

         super(parent, url,
               tocomplete, quietly);

         this.screen   = parent;
         this.quietLoad = quietly;
         this.withProgress = withProgress;
      }	        

      protected void onCoursesLoaded(List<EnrollmentList.Enrollment> tr) {
         if (!screen.isFinishing()) {
            if (withProgress) {
               screen.showProgress(false);
            }			
            // listedClasses is cleared even when the download returned nothing, so an empty answer
            // empties the list.
            PushNotificationStateStore.listedClasses.clear();

            if (tr != null && tr.size() > 0) {
               // The entries are read from PushNotificationStateStore.downloadList, which
               // onPreExecute empties; tr is only checked for being non-empty.
               List<EnrollmentList.Enrollment> requests = PushNotificationStateStore.downloadList;
               ClassEntry bt;

               for(EnrollmentList.Enrollment t : requests) {
                  bt = new ClassEntry(t.getData());
                  PushNotificationStateStore.listedClasses.add(bt);	
               }
            }
            classList.clear();
            classList = new ArrayList<ClassEntry>(PushNotificationStateStore.listedClasses);
            if (adapter != null) adapter.notifyDataSetChanged();
         }
      }

      @Override
      protected void onPostExecute(Object cls) {
         onCoursesLoaded((List<EnrollmentList.Enrollment>) cls);
      }

      @Override
      protected void onPreExecute() {
         PushNotificationStateStore.downloadList.clear();
         if (withProgress)
            screen.showProgress(true);
      }

      @Override
      protected void onProgressUpdate(Object... values) {
         // A progress update with null values reports a failed load. At most one failure dialog is
         // shown at a time, and dismissing it closes the screen through onDismiss.
         if (values == null) {
            if (!screen.isFinishing() && (unableDialog == null || !unableDialog.isShowing())) {
               unableDialog = DialogFactory.createTwoButtonDialog(
                     screen,
                     screen.getString(R.string.unable_course_msg),
                     screen.getString(R.string.close),
                     null,
                     null);
               unableDialog.setOnDismissListener(screen);
               unableDialog.show();
            }
         }
      }
   }

   /**
    * Removes several classes from the cart in one request and waits 2000 ms, as RemoveCartTask
    * does. It then shows a result message whose OK reloads the cart.
    */
   private static class MultiRemoveCartTask extends EnrollmentsTask.DropFromCartTask {
      private Dialog dialog;
      private String url;
      private String career;
      private EnrollmentClassesScreen screen;
      private ClassEntry entry;

      public MultiRemoveCartTask(EnrollmentClassesScreen screen,
            Dialog dialog,
            String url,
            ClassEntry entry,
            String classNos,
            String tocomplete) {
         super(screen, url, entry.getInstitution(),
               entry.getTermNo(),
               classNos, tocomplete);

         this.url = url;
         this.career = tocomplete;
         this.screen = screen;
         this.entry  = entry;
         this.dialog = dialog; 
      }

      @Override
      protected com.c.a.courses.Status dropFromCart(Object... params) {
         com.c.a.courses.Status status = null;
         try {
            status = super.dropFromCart(params);
            // wait two seconds
            Thread.sleep(2000);
         } catch (InterruptedException e) {
            ThrowableExtension.printStackTrace(e);
         }			
         return status;
      }

      protected void handleStatus(com.c.a.courses.Status status) {
         if (dialog.isShowing()) {
            dialog.dismiss();
         }
         dialog = null;
         if (status == null) {
            Toast toast = Toast.makeText(screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT);
            toast.show();			
            return;
         }
         String errmsg = null;
         Hashtable res  = (Hashtable) status.get("status");
         String message = null;
         if (res != null) {
            String responseCode    = (String) res.get("responseCode");
            if (responseCode.equalsIgnoreCase("0")) {
               message = screen.getString(R.string.multi_drop_shoppingcart_success_msg);
               message += "\n" + buildSelectedNames();
            }
            else {
               errmsg = screen.getString(R.string.drop_error_msg);
               message = screen.buildErrorMessage(res, screen.getString(R.string.multi_remove_error_msg), errmsg);
            }

            // Ticks are cleared after the message text is built, whatever the result.
            selectedClasses.clear();

            screen.showMessage(message);
         }
      }

      @Override
      protected Object doInBackground(Object[] params) {         
         return dropFromCart(params);
      }

      @Override
      protected void onPostExecute(Object status) {
         handleStatus((com.c.a.courses.Status) status);
      }

      @Override
      protected void onPreExecute() {
         dialog = DialogFactory.createProgressDialog(
               screen,
               screen.getString(R.string.please_wait),
               screen.getString(R.string.multi_remove_shoppingcart_msg));
         dialog.show();
      }
   }

   /**
    * Downloads the shopping cart for a term and shares it through
    * PushNotificationStateStore.cartClasses and listedClasses, while classList gets its own copy.
    */
   private static class LoadClassListTask extends EnrollmentsTask.ShoppingCartTask {
      private EnrollmentClassesScreen screen;
      private boolean quiet;

      public LoadClassListTask(
            EnrollmentClassesScreen parent,
            String url,	        
            String tocomplete, boolean quietly) {

         super(parent, url,
               tocomplete, true);

         this.screen   = parent;
         this.quiet    = quietly;
      }	        

      protected void onListLoaded(List<ClassEntry> tr) {
         if (!screen.isFinishing()) {
            // Progress is hidden whether or not this load showed it.
            screen.showProgress(false);
            if (tr != null && tr.size() > 0) {
               // The screen keeps its own copy.
               PushNotificationStateStore.cartClasses = new ArrayList<ClassEntry>(tr);
               PushNotificationStateStore.listedClasses.clear();
               PushNotificationStateStore.listedClasses.addAll(PushNotificationStateStore.cartClasses);

               classList = new ArrayList<ClassEntry>(PushNotificationStateStore.cartClasses);
               screen.emptySection.setVisibility(View.GONE);
               if (screen.adapter != null) {
                  screen.adapter.notifyDataSetChanged();
               }
            }
            else {
               // A null or empty cart shows the empty section and leaves listedClasses unchanged;
               // classList stays as onPreExecute emptied it.
               screen.emptySection.setVisibility(View.VISIBLE);
            }
         }
      }

      @Override
      protected void onPostExecute(Object cls) {
         onListLoaded((List<ClassEntry>) cls);
      }

      @Override
      protected void onPreExecute() {
         // The cart classes and the screen list are emptied before the request.
         PushNotificationStateStore.cartClasses.clear();
         classList.clear();

         screen.emptySection.setVisibility(View.GONE);
         // Only a load started while forceReload is set shows progress, and the flag is reset so
         // that the next load is quiet.
         if (forceReload) {
            screen.showProgress(true);
            forceReload = false;
         }			
      }
   }
}
