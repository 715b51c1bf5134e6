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
import com.c.a.courses.AcademicCareerList;
import com.c.a.courses.CampusList;
import com.c.a.courses.Classes;
import com.c.a.courses.EnrollmentList;
import com.c.a.courses.Status;
import com.c.a.courses.Terms;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.AbstractScreen;
import com.renrilor.south.florida.mobile.campuslife.tasks.EnrollmentTasks;
import com.renrilor.south.florida.mobile.campuslife.tasks.TermsTask;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

// Tablet enrollment screen. The tasks below fetch terms, campuses and academic
// careers, add classes to or drop them from the shopping cart and enrollment,
// and push each outcome back to the screen.
public class TabletEnrollmentScreen
  extends AbstractScreen
  implements DialogInterface.OnDismissListener, View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener
{
  private static boolean modulePrivate;
  private static Map<String, String> classCache;
  public static Dialog loadingDialog;
  private static Dialog noticeDialog;
  private static boolean reloadRequested;
  private static boolean detailsLoaded;
  public static Map<String, Classes.ClassEntry> selectedClasses;
  private static long startTime = CommonUtils.utcMidnightMillis();
  private TextView messageText;
  private LinearLayout classesContainer;
  private LinearLayout emptyContainer;
  private TextView emptyMessageView;
  private ListView listView;
  private String currentSelection;
  private BaseAdapter enrollmentAdapter;
  private BaseAdapter cartAdapter;
  private TextView emptyCoursesText;
  private String termNo;
  
  /** Loads the terms and selects the current one, or shows that there are none */
  public class TermLoadTask extends TermsTask
  {
    private Dialog errorDialog;
    private boolean forceRefresh;
    private TabletEnrollmentScreen screen;
    
    public TermLoadTask(TabletEnrollmentScreen screen, String baseUrl, boolean flag, boolean flag2)
    {
      super(screen, baseUrl, flag);
      this.screen = screen;
      forceRefresh = flag2;
    }
    
    protected void onTermsLoaded(Terms.Term[] terms)
    {
      // Nothing is touched once the activity is finishing, since its views and dialogs may already
      // be gone.
      if (screen.isFinishing()) {
        return;
      }
      // When details were already on screen, the inline progress indicator was used instead of the
      // loading dialog, so that one is turned off.
      if (detailsLoaded) {
        screen.adjustProgress(false);
      }
      // On a private module with no stored password, authentication starts and the result is
      // dropped; the same check recurs in the cart tasks below.
      if (modulePrivate)
      {
        String str = PropertyStore.getInstance().getProperty("com.dub.app.auth_password");
        if (CommonUtils.isBlank(str))
        {
          screen.startAuthentication();
          return;
        }
      }
      if ((terms != null) && (terms.length > 0))
      {
        // Careers are copied into classCache only when it was empty before this load, so a later
        // reload never overwrites descriptions that ClassOptionsTask put there.
        boolean flag = classCache.isEmpty();
        for (Terms.Term term : terms)
        {
          String termId = term.getTermNo();
          String academicCareer = term.getAcadCareer();
          // Every loaded term is recorded by term number and appended to the list; onPreExecute
          // clears only the map, so the list keeps growing across reloads.
          PushNotificationStateStore.requestsByKey.put(termId, term);
          PushNotificationStateStore.requestList.add(term);
          // Blank academic careers are skipped; each career is stored with itself as key and value
          // until a description replaces it.
          if ((flag) && (!CommonUtils.isBlank(academicCareer))) {
            classCache.put(academicCareer, academicCareer);
          }
        }
        // Terms are picked only when no term number is set on this screen and no primary term is
        // stored, so a term chosen earlier survives a reload.
        if ((CommonUtils.isBlank(TabletEnrollmentScreen.this.termNo)) && (PushNotificationStateStore.primaryCallback == null))
        {
          // Take the term running now, or the first one when none is running
          int j = 0;
          // Scans for the first term whose begin date is before now and whose end date is at or
          // after now; if the scan runs off the end, index 0 is used, so the first term in the
          // array is the fallback.
          while (true)
          {
            if (j >= terms.length)
            {
              j = 0;
              break;
            }
            Terms.Term term = terms[j];
            long l1 = term.getTermBeginDate();
            long l2 = term.getTermEndDate();
            long now = System.currentTimeMillis();
            // The begin date is exclusive and the end date inclusive: a term starting exactly now
            // is skipped, one ending exactly now still counts.
            if ((l1 < now) && (l2 >= now)) {
              break;
            }
            j++;
          }
          
          // terms is known to be non-empty here, so terms[j] is always in range, including the
          // fallback index 0.
          PushNotificationStateStore.primaryCallback = terms[j];
          // Both stored callbacks point at the same chosen term object.
          PushNotificationStateStore.secondaryCallback = PushNotificationStateStore.primaryCallback;
          TabletEnrollmentScreen.this.termNo = PushNotificationStateStore.primaryCallback.getTermNo();
        }
        screen.selectTerm(TabletEnrollmentScreen.this.termNo);
      }
      else
      {
        // Empty or null result: the loading dialog is closed and released, and the four navigation
        // buttons are disabled so no action runs without a term.
        if ((loadingDialog != null) && (loadingDialog.isShowing())) {
          loadingDialog.dismiss();
        }
        loadingDialog = null;
        detailsLoaded = false;
        TabletEnrollmentScreen.this.messageText.setText("");
        if (screen.emptyMessageView != null) {
          // The message is indented with leading spaces before the text resource.
          screen.emptyMessageView.setText("                   " + TabletEnrollmentScreen.this.getString(R.string.enrollment_no_term_msg));
        }
        screen.emptyContainer.setVisibility(View.VISIBLE);
        TabletEnrollmentScreen.this.findViewById(R.id.enrollment_classes_buttom_id).setEnabled(false);
        TabletEnrollmentScreen.this.findViewById(R.id.enrollment_planner_buttom_id).setEnabled(false);
        TabletEnrollmentScreen.this.findViewById(R.id.enrollment_shoppingcart_buttom_id).setEnabled(false);
        TabletEnrollmentScreen.this.findViewById(R.id.header_overflow_view_id).setEnabled(false);
      }
    }
    
    @Override
    protected void onPostExecute(Object paramObject)
    {
      onTermsLoaded((Terms.Term[]) paramObject);
    }
    
    @Override
    protected void onPreExecute()
    {
      screen.emptyCoursesText.setVisibility(View.GONE);
      PushNotificationStateStore.requestsByKey.clear();
      // Shows inline progress if details are loaded, otherwise a modal dialog, creating one only
      // when none is already showing.
      if (detailsLoaded)
      {
        screen.adjustProgress(true);
      }
      else if ((loadingDialog == null) || (!loadingDialog.isShowing()))
      {
        loadingDialog = DialogFactory.create(TabletEnrollmentScreen.this, screen.getString(R.string.please_wait), screen.getString(R.string.enrollment_loading_msg));
        if (!loadingDialog.isShowing()) {
          loadingDialog.show();
        }
      }
    }
    
    @Override
    protected void onProgressUpdate(Object... paramVarArgs)
    {
      // A null progress value signals a load failure; at most one error dialog is shown at a time,
      // and its dismissal is reported back to the screen.
      if ((paramVarArgs == null) && (!screen.isFinishing()) && ((this.errorDialog == null) || (!this.errorDialog.isShowing())))
      {
        this.errorDialog = DialogFactory.create(screen, screen.getString(R.string.unable_enrollment_msg), screen.getString(R.string.close), null, null);
        this.errorDialog.setOnDismissListener(screen);
        this.errorDialog.show();
      }
    }
  }
  
  /** Handles the result of drop from cart on the background */
  private static class RemoveCartTask extends EnrollmentTasks.DropFromCartTask
  {
    private String classNumber2;
    private Classes.ClassEntry enrollment;
    private String sectionNumber;
    private TabletEnrollmentScreen screen;
    private Dialog progressDialog;
    
    public RemoveCartTask(TabletEnrollmentScreen screen, Dialog dialog, String classNumber2, Classes.ClassEntry enrollment, String sectionNumber)
    {
      // The drop request takes institution, term and class number from the given entry; the entry
      // must not be null or this constructor throws.
      super(screen, classNumber2, enrollment.getInstitution(), enrollment.getTermNo(), enrollment.getClassNo(), sectionNumber);
      this.classNumber2 = classNumber2;
      this.sectionNumber = sectionNumber;
      this.screen = screen;
      this.enrollment = enrollment;
      progressDialog = dialog;
    }
    
    protected void onCartRemoveResult(Status status)
    {
      // Called on the UI thread; progressDialog must be non-null here, which onPreExecute ensures
      // by replacing it.
      if (progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
      progressDialog = null;
      if (modulePrivate)
      {
        String str = PropertyStore.getInstance().getProperty("com.dub.app.auth_password");
        if (CommonUtils.isBlank(str))
        {
          screen.startAuthentication();
          return;
        }
      }
      if (status == null)
      {
        Toast.makeText(screen, screen.getResources().getString(R.string.msg_network), 0).show();
        return;
      }
      // A status without a "status" table gives no message at all, but the selection below is
      // still cleared.
      Hashtable localHashtable = (Hashtable)status.getValue("status");
      if (localHashtable != null)
      {
        String responseCode = (String)localHashtable.get("responseCode");
        String responseMessage = (String)localHashtable.get("responseMessage");
        // Response code "0" means success, compared case-insensitively; a null code would throw
        // here.
        if (responseCode.equalsIgnoreCase("0"))
        {
          screen.submitSingle();
          screen.showResultMessage("dropsc", false);
        }
        else
        {
          screen.showMessageDialog(screen.getString(R.string.drop_error_msg) + " " + enrollment.getClassTitle() + " : " + responseMessage);
        }
      }
      // Selected classes are cleared whatever the outcome, except on network failure or when
      // authentication starts, which return earlier.
      selectedClasses.clear();
    }
    
    @Override
    protected Status dropFromCart(Object... paramVarArgs)
    {
      Status localStatus = null;
      try
      {
        localStatus = super.dropFromCart(paramVarArgs);
        // The two-second pause runs on the worker thread after the request, delaying the result;
        // an interrupt is only logged and the status already fetched is still returned.
        Thread.sleep(2000L);
      }
      catch (InterruptedException localInterruptedException)
      {
        ThrowableExtension.printStackTrace(localInterruptedException);
      }
      return localStatus;
    }
    
    @Override
    protected Object doInBackground(Object[] paramArrayOfObject)
    {
      return dropFromCart(paramArrayOfObject);
    }
    
    @Override
    protected void onPostExecute(Object status)
    {
      onCartRemoveResult((Status) status);
    }
    
    @Override
    protected void onPreExecute()
    {
      progressDialog = DialogFactory.create(screen, screen.getString(R.string.please_wait), screen.getString(R.string.enrollment_remove_shoppingcart_msg) + " " + enrollment.getClassTitle() + " from Shopping Cart");
      progressDialog.show();
    }
  }
  
  /** Handles the result of removing multiple classes from cart on the background */
  private static class MultiRemoveCartTask extends EnrollmentTasks.DropFromCartTask
  {
    private String classNumber3;
    private Classes.ClassEntry enrollment;
    private String sectionNumber;
    private TabletEnrollmentScreen screen;
    private Dialog progressDialog;
    
    public MultiRemoveCartTask(TabletEnrollmentScreen screen, Dialog dialog, String classNumber3, Classes.ClassEntry enrollment, String string2, String sectionNumber)
    {
      // Unlike RemoveCartTask, the class number comes from string2 rather than the entry, so
      // several classes can be sent in one call.
      super(screen, classNumber3, enrollment.getInstitution(), enrollment.getTermNo(), string2, sectionNumber);
      this.classNumber3 = classNumber3;
      this.sectionNumber = sectionNumber;
      this.screen = screen;
      this.enrollment = enrollment;
      progressDialog = dialog;
    }
    
    @Override
    protected Status dropFromCart(Object... paramVarArgs)
    {
      Status localStatus = null;
      try
      {
        localStatus = super.dropFromCart(paramVarArgs);
        Thread.sleep(2000L);
      }
      catch (InterruptedException localInterruptedException)
      {
        ThrowableExtension.printStackTrace(localInterruptedException);
      }
      return localStatus;
    }
    
    protected void onRemoveResult(Status status)
    {
      if (progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
      progressDialog = null;
      if (status == null)
      {
        Toast.makeText(screen, screen.getResources().getString(R.string.msg_network), 0).show();
        return;
      }
      Hashtable hashtable = (Hashtable) status.getValue("status");
      if (hashtable != null)
      {
        String responseCode = (String)hashtable.get("responseCode");
        String message = null;
        // On success the message lists the selected classes, so buildSelectedClassesText must run
        // before the selection is cleared below.
        if (responseCode.equalsIgnoreCase("0")) {
        	message = screen.getString(R.string.multi_drop_shoppingcart_success_msg) + "\n" + buildSelectedClassesText();
        } else {
        	message = screen.buildMessage(hashtable, screen.getString(R.string.multi_remove_error_msg), screen.getString(R.string.drop_error_msg));
        }
        // Selection and cart selection are cleared and the cart list refreshed for both success
        // and failure, but not on network failure.
        selectedClasses.clear();
        PushNotificationStateStore.cartSelection.clear();
        screen.classesContainer.setVisibility(View.GONE);
        screen.cartAdapter.notifyDataSetChanged();
        screen.showMessageDialog(message);
      }
    }
    
    @Override
    protected Object doInBackground(Object[] paramArrayOfObject)
    {
      return dropFromCart(paramArrayOfObject);
    }
    
    @Override
    protected void onPostExecute(Object status)
    {
      onRemoveResult((Status) status);
    }
    
    @Override
    protected void onPreExecute()
    {
      progressDialog = DialogFactory.create(screen, screen.getString(R.string.please_wait), screen.getString(R.string.multi_remove_shoppingcart_msg));
      progressDialog.show();
    }
  }
  
  /** Handles the result of adding a class to a cart on the background */
  private static class AddCartTask extends EnrollmentTasks.AddToCartTask
  {
    Classes.ClassEntry enrollment;
    private TabletEnrollmentScreen screen;
    private Dialog progressDialog;
    
    public AddCartTask(TabletEnrollmentScreen screen, Dialog dialog, String baseUrl, Classes.ClassEntry enrollment, String string2)
    {
      super(screen, baseUrl, enrollment.getInstitution(), enrollment.getTermNo(), enrollment.getClassNo(), string2);
      this.screen = screen;
      this.enrollment = enrollment;
      progressDialog = dialog;
    }
    
    protected void onCartAddResult(Status status)
    {
      if (progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
      progressDialog = null;
      if (modulePrivate)
      {
        String str = PropertyStore.getInstance().getProperty("com.dub.app.auth_password");
        if (CommonUtils.isBlank(str))
        {
          screen.startAuthentication();
          return;
        }
      }
      if (status == null)
      {
        Toast.makeText(screen, screen.getResources().getString(R.string.msg_network), 0).show();
        return;
      }
      Hashtable localHashtable = (Hashtable)status.getValue("status");
      if (localHashtable != null)
      {
        String responseCode = (String)localHashtable.get("responseCode");
        String responseMessage = (String)localHashtable.get("responseMessage");
        if (responseCode.equalsIgnoreCase("0"))
        {
          screen.submitSingle();
          screen.showResultMessage("addsc", false);
        }
        else if ((responseMessage.contains("RELATE_CLASS_NBR")) || (responseMessage.contains("CLASS_NBR2")))
        {
          screen.showMessageDialog(screen.getString(R.string.two_coreq_restriction_msg));
        }
        else
        {
          screen.showMessageDialog(screen.getString(R.string.add_error_msg) + " " + enrollment.getClassTitle() + " : " + responseMessage);
        }
      }
    }
    
    @Override
    protected void onPostExecute(Object paramObject)
    {
      onCartAddResult((Status) paramObject);
    }
    
    @Override
    protected void onPreExecute()
    {
      String str = screen.getString(R.string.enrollment_adding_shoppingcart_msg) + " " + enrollment.getClassTitle() + " to Shopping Cart";
      progressDialog = DialogFactory.create(screen, screen.getString(R.string.please_wait), str);
      progressDialog.show();
    }
  }
  
  /** Loads the academic careers and caches the descriptions of those in the selected term */
  public static class ClassOptionsTask
  extends EnrollmentTasks.AcadCareersTask
{
  private TabletEnrollmentScreen screen;
  private String termId;
  
  public ClassOptionsTask(TabletEnrollmentScreen screen, String string, String academicCareer, String termId, boolean forceRefresh)
  {
    super(screen, string, academicCareer, termId, forceRefresh);
    this.screen = screen;
    this.termId = termId;
  }
  
  protected void onOptionsLoaded(Map<String, TreeSet<AcademicCareerList.AcademicCareer>> paramMap)
  {
    // Nothing is cached until sorted term items exist.
    if (PushNotificationStateStore.sortedTermItems.isEmpty()) {
      return;
    }
    String str = this.screen.termNo;
    // Falls back to the primary term when the screen has no term number; primaryCallback is then
    // assumed to be set.
    if (str == null) {
      str = PushNotificationStateStore.primaryCallback.getTermNo();
    }
    TreeSet<AcademicCareerList.AcademicCareer> localTreeSet = PushNotificationStateStore.sortedTermItems.get(str);
    if (localTreeSet != null)
    {
      Iterator<AcademicCareerList.AcademicCareer> localIterator = localTreeSet.iterator();
      while (localIterator.hasNext())
      {
        AcademicCareerList.AcademicCareer academicCareer = localIterator.next();
        // Descriptions replace the code-to-code entries put in classCache by TermLoadTask.
        classCache.put(academicCareer.getCode(), academicCareer.getDescription());
      }
    }
  }
  
  @Override
  protected void onPostExecute(Object paramObject)
  {
    onOptionsLoaded((Map) paramObject);
  }
}
  
  /** Handles the result of enrolling in multiple classes on the background */
  private static class MultiAddTask
  extends EnrollmentTasks.EnrollClassTask
{
  Classes.ClassEntry enrollment;
  private TabletEnrollmentScreen screen;
  private Dialog progressDialog;
  
  public MultiAddTask(TabletEnrollmentScreen screen, Dialog dialog, String baseUrl, Classes.ClassEntry enrollment, String string2, boolean flag)
  {
    // The enroll request gets a null last argument and the class list in string2.
    super(screen, baseUrl, enrollment.getInstitution(), enrollment.getTermNo(), string2, flag, null);
    this.screen = screen;
    this.enrollment = enrollment;
    progressDialog = dialog;
  }
  
  protected void onAddResult(Status status)
  {
    if (progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    progressDialog = null;
    if (status == null)
    {
      Toast.makeText(screen, screen.getResources().getString(R.string.msg_network), 0).show();
      return;
    }
    Hashtable hashtable = (Hashtable) status.getValue("status");
    if (hashtable != null)
    {
      PushNotificationStateStore.analyticsEnabled = true;
      String responseCode = (String)hashtable.get("responseCode");
      String message = null;
      // Besides "0", response code "201" is also treated as success for multi-enroll.
      boolean created = responseCode.equalsIgnoreCase("201");
      if ((responseCode.equalsIgnoreCase("0")) || (created)) {
        message = screen.getString(R.string.multi_add_success_msg) + "\n" + buildSelectedClassesText();
      } else {
        message = screen.buildMessage(hashtable, screen.getString(R.string.multi_add_error_msg), screen.getString(R.string.add_error_msg));
      }
      selectedClasses.clear();
      PushNotificationStateStore.cartSelection.clear();
      screen.classesContainer.setVisibility(View.GONE);
      screen.cartAdapter.notifyDataSetChanged();
      screen.showMessageDialog(message);
    }
  }
  
  @Override
  protected void onPostExecute(Object paramObject)
  {
    onAddResult((Status) paramObject);
  }
  
  @Override
  protected void onPreExecute()
  {
    String string = screen.getString(R.string.multi_enrollment_adding_msg);
    progressDialog = DialogFactory.create(screen, screen.getString(R.string.please_wait), string);
    progressDialog.show();
  }
}
  
  /** Handles the result of multiple classes drop on the background */
  private static class MultiDropTask
  extends EnrollmentTasks.DropClassTask
{
  private EnrollmentList.Enrollment dropRequest;
  private TabletEnrollmentScreen screen;
  private Dialog progressDialog;
  
  public MultiDropTask(TabletEnrollmentScreen screen, Dialog dialog, String baseUrl, EnrollmentList.Enrollment dropRequest, String section, Classes.ClassEntry coreq)
  {
    // A null co-requisite sends a null second class number.
    super(screen, baseUrl, dropRequest.getInstitution(), dropRequest.getTermNo(), section, coreq == null ? null : coreq.getClassNo());
    this.screen = screen;
    this.dropRequest = dropRequest;
    progressDialog = dialog;
  }
  
  protected void onDropResult(Status status)
  {
    if (progressDialog.isShowing()) {
      progressDialog.dismiss();
    }
    progressDialog = null;
    if (status == null)
    {
      Toast.makeText(screen, screen.getResources().getString(R.string.msg_network), 0).show();
      return;
    }
    Hashtable localHashtable = (Hashtable)status.getValue("status");
    if (localHashtable != null)
    {
      String responseCode;
      String message;
      PushNotificationStateStore.analyticsEnabled = true;
      responseCode = (String)localHashtable.get("responseCode");
      message = null;
      // Both branches clear the selection and download list and refresh the enrollment list when
      // it exists; only the message differs.
      if (responseCode.equalsIgnoreCase("0"))
      {
        message = screen.getString(R.string.multi_drop_success_msg) + "\n" + buildSelectedClassesText();
        selectedClasses.clear();
        PushNotificationStateStore.downloadList.clear();
        screen.classesContainer.setVisibility(View.GONE);
        if (screen.enrollmentAdapter != null) {
          screen.enrollmentAdapter.notifyDataSetChanged();
        }
      }
      else
      {
        message = screen.buildMessage(localHashtable, screen.getString(R.string.multi_drop_error_msg), screen.getString(R.string.drop_error_msg));
        selectedClasses.clear();
        PushNotificationStateStore.downloadList.clear();
        screen.classesContainer.setVisibility(View.GONE);
        if (screen.enrollmentAdapter != null) {
          screen.enrollmentAdapter.notifyDataSetChanged();
        }
      }
      screen.showMessageDialog(message);
    }
  }
  
  @Override
  protected void onPostExecute(Object paramObject)
  {
    onDropResult((Status) paramObject);
  }
  
  @Override
  protected void onPreExecute()
  {
    progressDialog = DialogFactory.create(screen, screen.getString(R.string.please_wait), screen.getString(R.string.multi_enrollment_drop_msg));
    progressDialog.show();
  }
}
  
  /** Loads the campuses and asks for authentication when the stored password is missing */
  public class PasswordCheckTask extends EnrollmentTasks.CampusListTask
  {
    public PasswordCheckTask(Context context, String baseUrl, String term)
    {
      super(context, baseUrl, term);
    }
    
    /** Starts authentication when the module is private and no password is stored */
    protected void indexByCampusCode(CampusList.Campus[] campuses)
    {
      // Runs after the campus list loads, but ignores the campuses and only checks the stored
      // password on private modules.
      if (!TabletEnrollmentScreen.modulePrivate) {
        return;
      }
      String str = PropertyStore.getInstance().getProperty("com.dub.app.auth_password");
      if (CommonUtils.isBlank(str)) {
        TabletEnrollmentScreen.this.startAuthentication();
      }
    }
    
    @Override
    protected void onPostExecute(Object paramObject)
    {
      indexByCampusCode((CampusList.Campus[]) paramObject);
    }
  }
}
