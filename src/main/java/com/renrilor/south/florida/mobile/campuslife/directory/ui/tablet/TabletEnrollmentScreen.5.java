package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import com.campus.core.analytics.Analytics;
import com.c.a.courses.CampusList;
import com.c.a.courses.Classes;
import com.c.a.courses.EnrollmentList;
import com.c.a.courses.Planner;
import com.campus.core.data.store.CredentialStore;
import com.campus.core.util.StringUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.AbstractScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.EnrollmentSearchScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.WebScreen;
import com.renrilor.south.florida.mobile.campuslife.tasks.EnrollmentTasks;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import java.util.Iterator;
import java.util.Map;

public class TabletEnrollmentScreen extends AbstractScreen implements DialogInterface.OnDismissListener,
        View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener {
  private static boolean modulePrivate;

  public static Map<String, Classes.ClassEntry> selectedClasses;

  public static Dialog loadingDialog;

  private static Dialog dialog;

  private static boolean inProgress;

  private static boolean refreshPending;

  private static boolean detailsLoaded;

  private Planner.PlannerItem currentPlannerItem;

  private final long mBuildId;

  private String mEnrollmentKey;

  private String mode;

  private BaseAdapter mClassesAdapter;

  private BaseAdapter enrollmentAdapter;

  private BaseAdapter cartAdapter;

  private BaseAdapter adapter;

  private TextView headerTitleView;

  private ClassListAdapter plannerAdapter;

  private Classes.ClassEntry enrollClass;

  private boolean coReqFlagA;

  private boolean mReturnFromSearch;

  private boolean collegeSchedulerEnabled;

  private int selectedPosition;

  private Classes.ClassEntry selectedClass;

  private DialogInterface.OnClickListener mSearchChoiceListener;

  private DialogInterface.OnClickListener mUnlinkListener;

  public class PasswordCheckTask extends EnrollmentTasks.CampusListTask {
    public PasswordCheckTask(final Context context, final String baseurl, final String token) {
      super(context, baseurl, token);
    }

    protected void indexByCampusCode(final CampusList.Campus[] results) {
      // The stored password is checked only for private modules; when it is missing or empty,
      // authentication starts again.
      if (modulePrivate) {
        final CredentialStore manager = CredentialStore.getInstance();
        final String vault = manager.get("com.dub.app.auth_password");
        if (StringUtils.isEmpty(vault)) {
          startAuthentication();
        }
      }
    }

    @Override
    protected void onPostExecute(Object result) {
      // The result is cast straight to a campus array, so the task must deliver that type.
      indexByCampusCode((CampusList.Campus[]) result);
    }
  }

  @Override
  public void onClick(final View view) {
    // Copies the primary callback into the secondary slot only when the secondary is still unset
    // and the primary has a non-empty value, so a term already chosen is never overwritten; most
    // branches below do nothing while the secondary callback is null.
    if (PushNotificationStateStore.secondaryCallback == null && PushNotificationStateStore.primaryCallback != null && !StringUtils.isEmpty(PushNotificationStateStore.primaryCallback.getValue())) {
      PushNotificationStateStore.secondaryCallback = PushNotificationStateStore.primaryCallback;
    }
    switch (view.getId()) {
      case R.id.radio_selected_id:
        setHeaderButtonsVisible(true,false,true);
        this.selectedClass = (Classes.ClassEntry) view.getTag();
        plannerAdapter.notifyDataSetChanged();
        break;
      case R.id.selected_checkbox_id:
        onCheckboxClicked(view);
        break;
			case R.id.classes_list_item_id:
				setHeaderButtonsVisible(true,false,true);
				this.selectedClass = (Classes.ClassEntry) view.getTag();
				// The tapped class is stored as the second download task before its page opens.
				PushNotificationStateStore.secondDownloadTask = new EnrollmentList.Enrollment(this.selectedClass.getData());
				plannerAdapter.notifyDataSetChanged();
				Intent intent = new Intent(this, TabletClassesWebViewScreen.class);
				intent.putExtra("com.dub.app.web_url", mEnrollmentKey);
				intent.putExtra("com.dub.app.banner_title", this.selectedClass.getClassTitle());
				// CLEAR_TOP with SINGLE_TOP reuses an open class page instead of stacking another
				// copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP| Intent.FLAG_ACTIVITY_SINGLE_TOP);
				super.startActivity(intent);
				break;
      case R.id.courses_list_item_id:
        EnrollmentLoadTask2 enrollmentLoadTask2;
        // Mode codes are compared without regard to case: "E" loads enrollment details from the
        // tag, "SC" and "S" load the tapped class, and "P" opens a planner item.
        if (this.mode.equalsIgnoreCase("E")) {
          PushNotificationStateStore.downloadTask = (EnrollmentList.Enrollment) view.getTag();
          if (this.enrollmentAdapter != null)
            this.enrollmentAdapter.notifyDataSetChanged();

          // Loads details only when the tag held an enrollment and a term is set.
          if (PushNotificationStateStore.downloadTask != null && PushNotificationStateStore.secondaryCallback != null){
            enrollmentLoadTask2 = new EnrollmentLoadTask2(this, false);
            enrollmentLoadTask2.execute();
          }
        } else if (this.mode.equalsIgnoreCase("SC")) {
          this.selectedClass = (Classes.ClassEntry) view.getTag();
           if (this.cartAdapter != null)
             this.cartAdapter.notifyDataSetChanged();

           EnrollmentList.Enrollment enrollment = new EnrollmentList.Enrollment(this.selectedClass.getData());
					enrollmentLoadTask2 = new EnrollmentLoadTask2(this, enrollment, false, false);
					enrollmentLoadTask2.execute();
        } else if (this.mode.equalsIgnoreCase("P")) {
          // -1 clears the planner list's position selection before the tapped item opens.
          this.selectedPosition = -1;
          this.currentPlannerItem = (Planner.PlannerItem) view.getTag();
          if (this.mClassesAdapter != null)
            this.mClassesAdapter.notifyDataSetChanged();

          openPlannerItem(currentPlannerItem);
        } else if (this.mode.equalsIgnoreCase("S")) {
          this.selectedClass = (Classes.ClassEntry)view.getTag();
          EnrollmentList.Enrollment enrollment = new EnrollmentList.Enrollment(this.selectedClass.getData());
          if (this.adapter != null)
            this.adapter.notifyDataSetChanged();

					enrollmentLoadTask2 = new EnrollmentLoadTask2(this, enrollment, false, false);
					enrollmentLoadTask2.execute();
        }
        break;
      case R.id.header_button_left_id:
        super.finish();
        break;
      case R.id.enrollment_classes_buttom_id:
        // Does nothing until the shared request list holds entries; the classes tab is only shown
        // once there is data to show.
        if (!PushNotificationStateStore.requestList.isEmpty()) {
          mReturnFromSearch = false;
          selectedClasses.clear();
          if (this.mode.equalsIgnoreCase("SC") || this.mode.equalsIgnoreCase("P")) {
            PushNotificationStateStore.downloadList.clear();
            if (this.enrollmentAdapter != null)
              this.enrollmentAdapter.notifyDataSetChanged();

            // This flag is set only for the length of showClassesTab and selectTerm, and is
            // cleared again below.
            coReqFlagA = true;
            detailsLoaded = true;
          }
          showClassesTab(false);
          if (PushNotificationStateStore.secondaryCallback != null) {
            selectTerm(PushNotificationStateStore.secondaryCallback.getValue());
          }
          coReqFlagA = false;
        }
        break;
      case R.id.enrollment_cscheduler_button_id:
        if (PushNotificationStateStore.secondaryCallback != null && this.collegeSchedulerEnabled) {
          Intent intent_cscheduler = new Intent(this, WebScreen.class);
          intent_cscheduler.putExtra("com.dub.app.banner_title", getString(R.string.enrollment_college_scheduler));
          intent_cscheduler.putExtra("com.dub.app.web_url", this.mEnrollmentKey);
          intent_cscheduler.putExtra("com.dub.app.web_load_custom_url", true);
          intent_cscheduler.putExtra("track", "College Scheduler");
          intent_cscheduler.putExtra("com.dub.app.mobile_ready", true);
          // The result comes back under request code 4647; the vibrate flag is set only after the
          // scheduler opens.
          startActivityForResult(intent_cscheduler, 4647);
          Analytics.getInstance().trackEvent("CollegeScheduler");
          PushNotificationStateStore.isVibrateEnabled = true;
        }
        break;

      case R.id.enrollment_planner_buttom_id:
        this.selectedClasses.clear();
        if (this.mClassesAdapter != null)
          this.mClassesAdapter.notifyDataSetChanged();

        if (PushNotificationStateStore.secondaryCallback != null) {
          mReturnFromSearch = false;
          showPlanner();
        }
        break;
      case R.id.enrollment_search_container_id:
      case R.id.header_search_view_id:
        if (PushNotificationStateStore.secondaryCallback != null) {
          Intent intent_search = new Intent(this, EnrollmentSearchScreen.class);
          intent_search.putExtra("com.dub.app.banner_title", getString(R.string.enrollment_search_title));
          intent_search.putExtra("track", "Enrollment Search");
          intent_search.putExtra("cleartop", false);
          // Search results come back under request code 2003.
          startActivityForResult(intent_search, 2003);
        }
        break;
      case R.id.enrollment_shoppingcart_buttom_id:
        this.selectedClasses.clear();
        if (this.cartAdapter != null)
          this.cartAdapter.notifyDataSetChanged();

        if (PushNotificationStateStore.secondaryCallback != null) {
          mReturnFromSearch = false;
          showShoppingCart();
        }
        break;
      case R.id.header_refresh_view_id:
        // Refresh is ignored while returning from search or while a task is running, so reloads
        // cannot overlap.
        if (!mReturnFromSearch && !isBusy()) {
          if (PushNotificationStateStore.secondaryCallback != null) {
            this.selectedClasses.clear();
            showClassesTab(false);
            reloadEnrollment();
          }
        }
        break;
      case R.id.header_overflow_view_id:
        // In enrollment mode "E" the overflow menu opens only when checkParentFlag allows it.
        if (this.mode.equalsIgnoreCase("E") && !checkParentFlag())
          break;

        showActionMenu(view);
        break;
      case R.id.header_title_next_button_id:
      case R.id.sidebar_header_next_view_id:
        // Moving to another term first clears the shared download list, retry token requests,
        // pending identities and planner checks, so no selection from the old term carries over.
        PushNotificationStateStore.downloadList.clear();
        PushNotificationStateStore.retryTokenRequests.clear();
        PushNotificationStateStore.pendingIdentities.clear();
        if(plannerAdapter != null) {
          plannerAdapter.clearSelections();
        }

        // Shopping cart mode moves to the next or previous term and reloads, planner mode only
        // changes the selected term, and every other mode resets to the classes tab before moving;
        // the offset is 1 for next and -1 for previous.
        if (this.mode.equalsIgnoreCase("SC")) {
          if (this.cartAdapter != null)
            this.cartAdapter.notifyDataSetChanged();

          moveToTermAndLoad((String) this.headerTitleView.getTag(), 1);
        } else if (this.mode.equalsIgnoreCase("P")) {
          if (this.mClassesAdapter != null)
            this.mClassesAdapter.notifyDataSetChanged();

          selectTermAtOffset((String) this.headerTitleView.getTag(), 1);
        } else {
          if (this.enrollmentAdapter != null)
            this.enrollmentAdapter.notifyDataSetChanged();

          showClassesTab(false);
          moveToTerm((String) this.headerTitleView.getTag(), 1);
        }
        break;
      case R.id.sidebar_header_prev_view_id:
      case R.id.header_title_prev_button_id:
        // Same reset as the next button, for the same reason, before stepping back one term.
        PushNotificationStateStore.downloadList.clear();
        PushNotificationStateStore.retryTokenRequests.clear();
        PushNotificationStateStore.pendingIdentities.clear();
        if(plannerAdapter != null) {
          plannerAdapter.clearSelections();
        }

        if (this.mode.equalsIgnoreCase("SC")) {
          if (this.cartAdapter != null)
            this.cartAdapter.notifyDataSetChanged();

          moveToTermAndLoad((String) this.headerTitleView.getTag(), -1);
        } else if (this.mode.equalsIgnoreCase("P")) {
          if (this.mClassesAdapter != null)
            this.mClassesAdapter.notifyDataSetChanged();

          selectTermAtOffset((String) this.headerTitleView.getTag(), -1);
        } else {
          if (this.enrollmentAdapter != null)
            this.enrollmentAdapter.notifyDataSetChanged();

          showClassesTab(false);
          moveToTerm((String) this.headerTitleView.getTag(), -1);
        }
        break;
      case R.id.popup_list_item_id:
          if (!isBusy()) {
              if (popupWindow.isShowing()) {
                  popupWindow.dismiss();
              }

            String moreActionTag = (String) view.getTag();
            String dialogMessage = null;
            String positiveButtonText = null;
            String negativeButtonText = null;
            final DialogInterface.OnClickListener onClickListener;
            // Drop, Enroll, Add and Remove finish by breaking out early; only the multi-class drop
            // and the swap path fall through to build and show the shared confirmation dialog at
            // the end, so both must assign all three texts and the listener.
            if ("Drop Class".equals(moreActionTag)) {
              if (!mode.equalsIgnoreCase("E")) {
                break;
              }
              // With nothing checked in the list, the drop acts on the single selected class, or
              // failing that on a class rebuilt from the current download task's data; with
              // nothing to drop it quietly does nothing.
              if (selectedClasses.isEmpty()) {
                if (selectedClass == null && PushNotificationStateStore.downloadTask != null) {
                  this.selectedClass = new Classes.ClassEntry(PushNotificationStateStore.downloadTask.getData());
                }
                if (this.selectedClass == null) {
                  break;
                }

                PushNotificationStateStore.tokenRequest = selectedClass;
                confirmDrop();
                break;
              } else {
                // Exactly one checked class is treated like a single selection and goes through
                // the single-class confirmation; two or more get one combined warning that lists
                // every selected class and runs the unlink listener on confirm.
                if (selectedClasses.size() == 1) {
                  Iterator<Map.Entry<String, Classes.ClassEntry>> iterator = selectedClasses.entrySet().iterator();
                  selectedClass = iterator.next().getValue();

                  if (this.selectedClass == null) {
                    break;
                  }
                  PushNotificationStateStore.tokenRequest = selectedClass;
                  confirmDrop();
                  break;
                } else {
				  // The message is the multi-drop warning, then a newline and a space, then the
				  // text of the selected classes.
				  StringBuilder dialogMessageBuilder = new StringBuilder();
                  dialogMessageBuilder.append(getString(R.string.multi_drop_warning_msg));
                  dialogMessageBuilder.append("\n ").append(buildSelectedClassesText());
                  dialogMessage = dialogMessageBuilder.toString();
                  positiveButtonText = getString(R.string.yes);
                  negativeButtonText = getString(R.string.no);
                  onClickListener = mUnlinkListener;
                }
              }
            } else if ("Enroll".equals(moreActionTag)) {
              // One checked class becomes the class to enroll and is checked for a waitlist first;
              // two or more are submitted together with no waitlist check.
              if (!selectedClasses.isEmpty()) {
                if (selectedClasses.size() == 1) {
                  Iterator<Map.Entry<String, Classes.ClassEntry>> iterator = selectedClasses.entrySet().iterator();
                  selectedClass = iterator.next().getValue();
                  enrollClass = selectedClass;
                } else {
                  submitEnrollAll();
                  break;
                }
                enrollWithWaitlistCheck();
                break;
              } else {
                // With nothing checked, an enroll class kept from an earlier step is used as is;
                // otherwise the selected class is promoted only in planner mode "P", and any other
                // mode does nothing.
                if (enrollClass == null) {
                  if (selectedClass == null) {
                    break;
                  }
                  if (mode.equalsIgnoreCase("P")) {
                    enrollClass = selectedClass;
                  } else {
                    break;
                  }
                }
                enrollWithWaitlistCheck();
                break;
              }
            } else if ("Add To Shopping Cart".equals(moreActionTag)) {
              // Only a single selected class can be added; checked entries in selectedClasses are
              // ignored here.
              if (selectedClass == null) {
                break;
              }
              PushNotificationStateStore.tokenRequest = selectedClass;
              String career = (String) selectedClass.parseData("acadCareer");
              // A class with no academic career of its own falls back to the term's default
              // career; this line assumes the secondary callback is set.
              career = StringUtils.isEmpty(career) ? PushNotificationStateStore.secondaryCallback.getDefaultCareer() : career;
              String relatedCount = PushNotificationStateStore.tokenRequest.getString((Object) "relatedCount");
              boolean twoCoreqRestriction = false;
              // An empty or non-numeric related count leaves the restriction off, so such a class
              // may still be added.
              if (!StringUtils.isEmpty(relatedCount)) {
                try {
                  // a class with more than one related class is not added to the cart
                  twoCoreqRestriction = Integer.parseInt(relatedCount) > 1;
                } catch (NumberFormatException e) {
                }
              }
              // Returns rather than breaks; both leave onClick, and no task is started.
              if (twoCoreqRestriction) {
                showMessageDialog(getString(R.string.two_coreq_restriction_msg));
                return;
              }
              new AddCartTask(TabletEnrollmentScreen.this, dialog, mEnrollmentKey, selectedClass, career)
                      .executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
              break;
            } else if ("Remove From Shopping Cart".equals(moreActionTag)) {
              // One checked class is removed on its own; several go through removeAllFromCart;
              // with none checked, the single selected class is used.
              if (!selectedClasses.isEmpty()) {
                if (selectedClasses.size() == 1) {
                  Iterator<Map.Entry<String, Classes.ClassEntry>> iterator = selectedClasses.entrySet().iterator();
                  selectedClass = iterator.next().getValue();

                  if (this.selectedClass == null)
                    break;

                  PushNotificationStateStore.tokenRequest = selectedClass;
                  String career = (String) selectedClass.parseData("acadCareer");
                  career = StringUtils.isEmpty(career) ? PushNotificationStateStore.secondaryCallback
                          .getDefaultCareer() : career;
                  new RemoveCartTask(TabletEnrollmentScreen.this, dialog, mEnrollmentKey, selectedClass,
                          career).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
                } else {
                  removeAllFromCart();
                }
              } else {
                if (selectedClass == null) {
                  break;
                }
                PushNotificationStateStore.tokenRequest = selectedClass;
                String career = (String) selectedClass.parseData("acadCareer");
                career = StringUtils.isEmpty(career) ? PushNotificationStateStore.secondaryCallback
                        .getDefaultCareer() : career;
                new RemoveCartTask(TabletEnrollmentScreen.this, dialog, mEnrollmentKey, selectedClass,
                        career).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
                break;
              }
              break;
            } else if ((getString(R.string.swap_class_enrollment)).equals(moreActionTag)) {
              // Swap falls back to the current download task in the same way as drop, then asks
              // whether the replacement comes from the cart or from class search.
              if (selectedClass == null && PushNotificationStateStore.downloadTask != null) {
                this.selectedClass = new Classes.ClassEntry(PushNotificationStateStore.downloadTask.getData());
              }
              if (selectedClass == null) {
                break;
              }
              dialogMessage = getString(R.string.replace_swapping_msg);
              positiveButtonText = getString(R.string.swap_replace_shoppingcart_title);
              negativeButtonText = getString(R.string.swap_replace_classsearch_title);
              onClickListener = mSearchChoiceListener;
            } else {
              break;
            }
            // The dialog is kept in a static field so the cart tasks above can receive it.
            dialog = DialogFactory.createDialog(this, dialogMessage, positiveButtonText, negativeButtonText, onClickListener);
            dialog.show();
          }
        break;
    }
  }
}
