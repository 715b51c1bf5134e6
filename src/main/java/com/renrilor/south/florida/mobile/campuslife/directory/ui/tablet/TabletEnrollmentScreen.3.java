package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.Campus;
import com.c.a.courses.ClassEntry;
import com.c.a.courses.Enrollment;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.AbstractScreen;
import com.renrilor.south.florida.mobile.campuslife.tasks.EnrollmentTasks;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("unchecked")
public class TabletEnrollmentScreen extends AbstractScreen implements DialogInterface.OnDismissListener,
		View.OnClickListener, View.OnLongClickListener, AdapterView.OnItemClickListener {

	private static Dialog dialog;
	public static Dialog loadingDialog;
	private static boolean shoppingCartEnabled;
	private static boolean reloading;
	public static Map<String, ClassEntry> selectedClasses;
	private static Map<String, String> classCache;
	private static boolean detailsLoaded;
	public static boolean needsReload = true;
	private DialogInterface.OnClickListener dialogClickListener;
	private String termNo;
	private String mEnrollmentKey;
	private ListView coursesList;
	private TextView termLabel;
	private ImageView prevButton;
	private ImageView nextButton;
	private ClassEntry selectedClass;
	private String mode;
	private LinearLayout classesContainer;
	private LinearLayout emptyContainer;
	private LinearLayout loadingPanel;
	private TextView emptyMessageView;
	private BaseAdapter enrollmentAdapter;
	private int currentPage;
	private boolean busy;

	public class PasswordCheckTask extends EnrollmentTasks.CampusListTask {

		public PasswordCheckTask(Context context, String baseUrl,
				String tenantId) {
			super(context, baseUrl, tenantId);
		}

		/**
		 * The campus list itself is not indexed here; the result only triggers authentication, and
		 * only when the module is private and no password is stored yet.
		 */
		protected void indexByCampusCode(Campus[] campusList) {
			if (modulePrivate) {
				String pw = PropertyStore.getInstance().getProperty(
						"com.dub.app.auth_password");
				if (CommonUtils.isBlank(pw)) {
					startAuthentication();
				}
			}
		}

		@Override
		protected void onPostExecute(Campus[] result) {
			indexByCampusCode(result);
		}

	}

	/**
	 * Moves the selected term by offset positions in the sorted term list and starts a planner
	 * load for it. For example, with three terms and the second selected, an offset of 1 selects
	 * the third and disables the next arrow.
	 */
	private void selectTermAtOffset(String selectedTermNo, int offset) {
		Set<String> keySet = PushNotificationStateStore.requestsByKey.keySet();
		String[] terms = keySet.toArray(new String[] {});
		Arrays.sort(terms, new SortUtils.TermComparator());
		// Pending retry token requests are dropped whenever the term changes.
		PushNotificationStateStore.retryTokenRequests.clear();
		if (terms != null && terms.length > 0) {
			// With no current term, the first term in sorted order is used as the base.
			if (CommonUtils.isBlank(selectedTermNo)) {
				selectedTermNo = terms[0]; // select default term
			}
			// If the current term is not among the keys, index 0 is used as the base.
			int selectedIdx = 0;
			for (int idx = 0; idx < terms.length; idx++) {
				if (selectedTermNo.equals(terms[idx])) {
					selectedIdx = idx;
				}
			}
			int newIdx = selectedIdx + offset;
			// Stepping past the last term keeps the current term, so the planner is reloaded for
			// that same term.
			if (terms.length <= newIdx) {
				newIdx = selectedIdx;
			}

			// Stepping back from the first term gives -1: nothing is loaded and the arrow states
			// are left as they were.
			if (newIdx > -1) {
				selectedTermNo = terms[newIdx];

				prevButton.setEnabled(newIdx > 0);
				nextButton.setEnabled(newIdx < terms.length - 1);

				// This flag is set before the load starts and stays set; nothing in this method
				// clears it.
				reloading = true;
				PushNotificationStateStore.secondaryCallback = PushNotificationStateStore.requestsByKey
						.get(selectedTermNo);
				// termNo is replaced only by a non-blank term number, so a blank one keeps the
				// previous termNo for the planner load.
				if (PushNotificationStateStore.secondaryCallback != null
						&& !CommonUtils
								.isBlank(PushNotificationStateStore.secondaryCallback.getTermNo())) {
					termNo = PushNotificationStateStore.secondaryCallback.getTermNo();
				}
				if (PushNotificationStateStore.secondaryCallback != null) {
					String txt = PushNotificationStateStore.secondaryCallback
							.getTitle();
					// Falls back to the raw term key when the term has no title; the key is kept
					// as the tag either way.
					termLabel.setText(txt == null ? selectedTermNo : txt);
					termLabel.setTag(selectedTermNo);
					new PlannerLoadTask(this, mEnrollmentKey,
							getInstitution(),
							PushNotificationStateStore.secondaryCallback
									.getSession(), termNo,
							true).executeOnExecutor(
							ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
				}
			}
		} else {
			prevButton.setEnabled(false);
			nextButton.setEnabled(false);
		}
		updateArrowColors();
	}

	/**
	 * Returns the first enrolled class whose class number matches this entry's related class
	 * number, compared case-insensitively. Returns null when there is no link or no match, or when
	 * parsing throws.
	 */
	private ClassEntry findRelatedClass(ClassEntry entry) {
		ClassEntry linkedClass = null;
		try {
			String linksWith = (String) entry.parseData("relatedClassNo");
			if (!CommonUtils.isBlank(linksWith)) {
				for (Enrollment classData : PushNotificationStateStore.downloadList) {
					String clsNbr = classData.getClassNumber();
					if (!CommonUtils.isBlank(clsNbr)
							&& clsNbr.equalsIgnoreCase(linksWith)) {
						// A new ClassEntry is built from the enrollment data rather than returning
						// the list element.
						linkedClass = new ClassEntry(classData.getData());
						break;
					}
				}
			}
		} catch (Exception any) {
			ThrowableExtension.printStackTrace(any);
		}
		return linkedClass;
	}

	/**
	 * Same lookup as selectTermAtOffset with no offset, but it only updates the arrows, the label
	 * and the shared term; it starts no load and keeps pending retry requests.
	 */
	private void selectTerm(String selectedTermNo) {
		Set<String> keySet = PushNotificationStateStore.requestsByKey.keySet();
		String[] terms = keySet.toArray(new String[] {});
		Arrays.sort(terms, new SortUtils.TermComparator());
		if (terms != null && terms.length > 0) {
			if (CommonUtils.isBlank(selectedTermNo)) {
				selectedTermNo = terms[0]; // select default term
			}
			int selectedIdx = 0;
			for (int idx = 0; idx < terms.length; idx++) {
				if (selectedTermNo.equals(terms[idx])) {
					selectedIdx = idx;
				}
			}
			int newIdx = selectedIdx;

			if (newIdx > -1) {
				selectedTermNo = terms[newIdx];
				prevButton.setEnabled(selectedIdx > 0);
				nextButton.setEnabled(selectedIdx < terms.length - 1);
				PushNotificationStateStore.secondaryCallback = PushNotificationStateStore.requestsByKey
						.get(selectedTermNo);
				if (PushNotificationStateStore.secondaryCallback != null
						&& !CommonUtils
								.isBlank(PushNotificationStateStore.secondaryCallback.getTermNo())) {
					termNo = PushNotificationStateStore.secondaryCallback.getTermNo();
				}
				if (PushNotificationStateStore.secondaryCallback != null) {
					String txt = PushNotificationStateStore.secondaryCallback
							.getTitle();
					termLabel.setText(txt == null ? selectedTermNo : txt);
					termLabel.setTag(selectedTermNo);
				}
			}
		} else {
			prevButton.setEnabled(false);
			nextButton.setEnabled(false);
		}
		updateArrowColors();
	}

	private void showMessageDialog(String msg) {
		dialog = DialogFactory
				.createMessageDialog(this, msg, this.getString(R.string.ok), null,
						dialogClickListener);
		dialog.show();
	}

	private int mPage;
	private ListView classList;
	private BaseAdapter adapter;

	/**
	 * Switches to the enrolled classes tab. Paging and the busy flag are reset so list loading
	 * starts again from the first page.
	 */
	private void showClassesTab(boolean reloadClasses) {
		currentPage = 1;
		mPage = 0;
		busy = false;
		coursesList.setVisibility(View.VISIBLE);
		setTabsEnabled(true, true, true);
		classesContainer.setVisibility(View.GONE);
		loadingPanel.setVisibility(View.GONE);
		prevButton.setVisibility(View.VISIBLE);
		nextButton.setVisibility(View.VISIBLE);
		emptyContainer.setVisibility(View.GONE);
		((ListView) findViewById(R.id.enrollment_planner_classes_list_id))
				.setVisibility(View.GONE);
		((ListView) findViewById(R.id.enrollment_search_classes_list_id))
				.setVisibility(View.GONE);
		((ListView) findViewById(R.id.enrollment_shoppingcart_classes_list_id))
				.setVisibility(View.GONE);
		// Coming from search or planner mode, the shared term is reset to the primary one before
		// mode changes to "E"; this test must run before that assignment.
		if ((mode.equalsIgnoreCase("S") || mode.equalsIgnoreCase("P"))
				&& PushNotificationStateStore.primaryCallback != null) {
			PushNotificationStateStore.secondaryCallback = PushNotificationStateStore.primaryCallback;
			termNo = PushNotificationStateStore.secondaryCallback.getTermNo();
			String txt = PushNotificationStateStore.secondaryCallback.getTitle();
			termLabel.setText(txt == null ? "" : txt);
			termLabel.setTag(termNo);
		}
		findViewById(R.id.enrollment_classes_buttom_id).setSelected(true);
		findViewById(R.id.enrollment_planner_buttom_id).setSelected(false);
		findViewById(R.id.enrollment_shoppingcart_buttom_id)
				.setSelected(false);
		mode = "E";
		PushNotificationStateStore.downloadTask = null;
		selectedClass = null;
		enrollmentAdapter.notifyDataSetChanged();
		if (reloadClasses) {
			// With reloading on, the first enrolled class becomes the current item and its details
			// are loaded. This needs a current term; with no classes, the empty message names the
			// term instead.
			if (enrollmentAdapter.getCount() > 0) {
				PushNotificationStateStore.downloadTask = (Enrollment) enrollmentAdapter
						.getItem(0);
				if (PushNotificationStateStore.downloadTask != null
						&& PushNotificationStateStore.secondaryCallback != null) {
					new ClassDetailsLoadTask(this, false).execute();
				}
			} else {
				enrollmentAdapter.notifyDataSetChanged();
				if (emptyMessageView != null) {
					String emptyMsg1, term;
					emptyMsg1 = getString(R.string.msg_no_enrollment_term);
					term = emptyMsg1;
					// Without a current term, the message ends with the generic no-term text.
					if (PushNotificationStateStore.secondaryCallback != null) {
						term = PushNotificationStateStore.secondaryCallback
								.getTitle();
					}
					emptyMsg1 = getString(R.string.msg_no_enrollment_classes)
							+ " " + term;
					emptyMessageView.setText(emptyMsg1);
				}
				emptyContainer.setVisibility(View.VISIBLE);
			}
		}
	}

	private void showTimedMessage(String message) {
		dialog = DialogFactory.createIconDialog(this, message,
				R.drawable.action_information);
		dialog.show();
		// The timer thread dismisses the dialog after 4.5 seconds and is then cancelled, so no
		// timer thread is left running.
		final Timer time = new Timer();
		time.schedule(new TimerTask() {

			@Override
			public void run() {
				dialog.dismiss();
				time.cancel();
			}
		}, (long) 4500);
	}

	private void showDetailLoading(boolean show) {
		// Views are not touched once the screen is finishing. Lookup failures are only logged.
		if (!isFinishing()) {
			try {
				findViewById(R.id.class_detail_container_id).setVisibility(
						show ? View.GONE : View.VISIBLE);
				findViewById(R.id.detailsProgress).setVisibility(
						show ? View.VISIBLE : View.GONE);
				TextView message = ((TextView) findViewById(R.id.infoMsg));
				message.setVisibility(show ? View.VISIBLE : View.GONE);
				message.setText(getString(show ? R.string.courses_loading_msg
						: R.string.msg_no_courses));
				findViewById(R.id.empty_container).setVisibility(
						!show ? View.GONE : View.VISIBLE);
			} catch (Exception ex) {
				ThrowableExtension.printStackTrace(ex);
			}
		}
	}

	/**
	 * The institution is read from the property store only while the shared value is blank; after
	 * that the cached value is returned, even if the property changes.
	 */
	public static String getInstitution() {
		if (CommonUtils.isBlank(PushNotificationStateStore.selectedCourseId)) {
			PushNotificationStateStore.selectedCourseId = PropertyStore
					.getInstance().getProperty(
							"com.dub.app.vanilla.enrollment_institution");
		}
		return PushNotificationStateStore.selectedCourseId;
	}

	private boolean coReqFlagA, coReqFlagB, collegeSchedulerEnabled;

	private LinearLayout footerView;

	private void setPlannerFooterVisible(boolean visible) {
		if (classList != null) {
			if (visible) {
				classList.addFooterView(footerView);
			} else {
				classList.removeFooterView(footerView);
			}
		}
	}

	private static String buildSelectedClassesText() {
		String msg = null;
		try {
			Set<Map.Entry<String, ClassEntry>> selEntries = selectedClasses
					.entrySet();
			for (Map.Entry<String, ClassEntry> selClass : selEntries) {
				msg = msg == null ? selClass.getValue().getClassTitle()
						: msg + ",\n"
								+ selClass.getValue().getClassTitle();
			}
			if (msg.endsWith(",\n")) {
				msg = msg.substring(0, msg.length() - 3);
			}
		} catch (Exception all) {
			ThrowableExtension.printStackTrace(all);
		}
		return msg;
	}

	/**
	 * Splits the width evenly among the visible panes and gives hidden panes a weight of 0. For
	 * example, with the cart enabled and one other pane off, three panes get 0.33 each.
	 */
	private void applyPaneLayoutWeights() {
		int panelCount;
		LinearLayout.LayoutParams lp = null, alp;
		float split = (float) 1;
		lp = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.FILL_PARENT, (float) 0);
		if (shoppingCartEnabled)
			panelCount = 4;
		else
			panelCount = 3;
		if (!coReqFlagB)
			panelCount--;
		if (!collegeSchedulerEnabled)
			panelCount--;
		if (panelCount == 2) {
			split = 0.50f;
		}
		if (panelCount == 3) {
			split = 0.33f;
		}
		if (panelCount == 4) {
			split = 0.25f;
		}
		alp = new LinearLayout.LayoutParams(0,
				LinearLayout.LayoutParams.FILL_PARENT, split);
		// When no reload is pending, the search pane also collapses to a weight of 0.
		if (!needsReload) {
			alp = new LinearLayout.LayoutParams(0,
					LinearLayout.LayoutParams.FILL_PARENT, 0);
		}
		findViewById(R.id.enrollment_search_container_id)
				.setLayoutParams(alp);

		if (!shoppingCartEnabled) {
			findViewById(R.id.enrollment_shoppingcart_container_id)
					.setLayoutParams(lp);
		} else {
			findViewById(R.id.enrollment_shoppingcart_container_id)
					.setLayoutParams(alp);
		}
		if (!coReqFlagB) {
			findViewById(R.id.enrollment_planner_container_id)
					.setLayoutParams(lp);
		} else {
			findViewById(R.id.enrollment_planner_container_id)
					.setLayoutParams(alp);
		}
		if (!collegeSchedulerEnabled) {
			findViewById(R.id.enrollment_cscheduler_container_id)
					.setLayoutParams(lp);
		} else {
			findViewById(R.id.enrollment_cscheduler_container_id)
					.setLayoutParams(alp);
		}
		if (!needsReload) {
			setTabsEnabled(false, true, false);
			findViewById(R.id.enrollment_planner_buttom_id).setVisibility(
					View.GONE);
			findViewById(R.id.enrollment_shoppingcart_buttom_id)
					.setVisibility(View.GONE);
		} else {
			// The first tab is enabled only when there are downloaded enrollments.
			if (PushNotificationStateStore.downloadList.size() > 0)
				setTabsEnabled(true, true, true);
			else
				setTabsEnabled(false, true, true);
		}
	}

	/**
	 * Loads the enrolled classes for the current term, or for the primary term when none is set.
	 * With neither term available, it shows the empty message and closes the loading dialog.
	 */
	private void loadEnrollmentData() {
		needsReload = true;
		findViewById(R.id.enrollment_planner_buttom_id).setVisibility(
				View.VISIBLE);
		findViewById(R.id.enrollment_shoppingcart_buttom_id).setVisibility(
				View.VISIBLE);
		if (!(CommonUtils.isBlank(termNo) && (PushNotificationStateStore.primaryCallback == null || CommonUtils
				.isBlank(PushNotificationStateStore.primaryCallback.getTermNo())))) {

			// A non-null termNo wins even when it is blank; otherwise the primary term's number is
			// used.
			String planner = termNo != null ? termNo : PushNotificationStateStore.primaryCallback
					.getTermNo();
			if (CommonUtils.isBlank(termNo)) {
				termNo = planner;
			}

			if (PushNotificationStateStore.secondaryCallback == null) {
				PushNotificationStateStore.secondaryCallback = PushNotificationStateStore.primaryCallback;
			}
			// Class options are fetched only once, while the cache is empty.
			if (classCache.isEmpty())
				new ClassOptionsTask(this, mEnrollmentKey, getInstitution(),
						termNo, false).executeOnExecutor(
						ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);

			Hashtable<String, String> APT = (Hashtable<String, String>) PushNotificationStateStore.secondaryCallback
					.getAttribute("Appointment");
			if (APT != null) {
				// Times are read as epoch milliseconds; a missing or unparsable value reads as 0.
				long startsAt = CommonUtil.parseLongOrZero(APT
						.get("startEnable"));
				long endsAt = CommonUtil.parseLongOrZero(APT.get("end"));
				// no end given: keep the appointment open for a fixed span after its start
				if (endsAt == 0L)
					endsAt = startsAt + 1778065408L;
				// Only a start still in the future blocks loading. After the appointment window
				// ends, the load below still runs.
				if (System.currentTimeMillis() <= startsAt
						|| System.currentTimeMillis() > endsAt) {
					if (System.currentTimeMillis() <= startsAt) {
						SimpleDateFormat sdf = new SimpleDateFormat();
						sdf.applyPattern("MM/dd/yyyy");
						sdf.format(new Date(startsAt));
						String formattedAR = sdf.format(new Date(startsAt));
						String aptTime = "";
						// Only the static is24HourFormat call is needed; the instance is not used.
						new DateFormat();
						boolean is24HourFormat = DateFormat
								.is24HourFormat(this);
						sdf.applyPattern("hh:mm a");
						if (is24HourFormat) {
							sdf.applyPattern("HH:mm a");
						}
						aptTime = sdf.format(new Date(startsAt));
						if (emptyMessageView != null) {
							emptyMessageView.setText(getString(
									R.string.msg_enrollment_date).replace(
									"{0}", formattedAR).replace("{1}", aptTime));
						}
						coursesList.setVisibility(View.GONE);
						emptyContainer.setVisibility(View.VISIBLE);
						// Sets needsReload before recomputing the layout so the pane weights and
						// tabs use the reloading layout.
						needsReload = true;
						applyPaneLayoutWeights();
						if (loadingDialog != null && loadingDialog.isShowing()) {
							loadingDialog.dismiss();
						}
						// Cleared even when the dialog was not showing, so a later load creates a
						// new one.
						loadingDialog = null;
						return;
					}
				}
				new EnrollmentLoadTask(this, mEnrollmentKey, planner,
						coReqFlagA).executeOnExecutor(
						ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
			} else {
				new EnrollmentLoadTask(this, mEnrollmentKey, planner,
						coReqFlagA).executeOnExecutor(
						ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
			}

		} else {
			if (loadingDialog != null && loadingDialog.isShowing()) {
				loadingDialog.dismiss();
			}
			loadingDialog = null;
			// Class details are marked as not loaded, so they load again once a term becomes
			// available.
			detailsLoaded = false;
			if (emptyMessageView != null) {
				String emptyMsg1, term;
				emptyMsg1 = getString(R.string.msg_no_enrollment_term);
				term = emptyMsg1;
				if (PushNotificationStateStore.secondaryCallback != null) {
					term = PushNotificationStateStore.secondaryCallback.getTitle();
				}
				emptyMsg1 = getString(R.string.msg_no_enrollment_classes)
						+ " " + term;

				emptyMessageView.setText(emptyMsg1);
			}
			emptyContainer.setVisibility(View.VISIBLE);
		}
	}

}
