package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Paint;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import com.core.app.analytics.Analytics;
import com.c.a.courses.JsonRecord;
import com.c.a.courses.PlistDict;
import com.c.a.courses.ClassEntry;
import com.c.a.courses.Enrollment;
import com.c.a.courses.PlannerItem;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.common.CourseFormatter;
import com.renrilor.south.florida.mobile.campuslife.common.CourseFormatter.ListField;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.AbstractScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.EnrollmentScreen;
import com.renrilor.south.florida.mobile.campuslife.tasks.EnrollmentTasks;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.renrilor.south.florida.mobile.campuslife.TermComparator;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.renrilor.south.florida.mobile.campuslife.widgets.PopupMenu;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class TabletEnrollmentScreen extends AbstractScreen implements
		DialogInterface.OnDismissListener, View.OnClickListener, View.OnLongClickListener,
		AdapterView.OnItemClickListener {

	private String mode;
	private BaseAdapter adapter;
	private BaseAdapter enrollmentAdapter;
	private static boolean autoEnrollDone;
	private int currentPage;
	private boolean mHasChanges;
	private List<ClassEntry> enrollments;

	/**
	 * True if the shopping cart is enabled.
	 */
	private static boolean shoppingCartEnabled;
	public static Dialog loadingDialog;
	private static Dialog dialog;
	private static boolean detailsLoaded;
	private DialogInterface.OnClickListener mModeChangeListener;
	/**
	 * True if we are loading classes.
	 */
	private boolean busy;

	private ClassEntry selectedClass;

	private static boolean inProgress;

	private ImageView prevButton;
	private ImageView nextButton;

	private TextView termLabel;

	private String termNo;

	private String mEnrollmentKey;

	public static Map<String, ClassEntry> selectedClasses;

	/**
	 * Builds the long-press action menu from the current mode: "E" offers drop/swap, while "P" and
	 * "S" offer enroll plus an optional cart add, and "SC" offers enroll or cart removal. An
	 * unknown mode yields no options, and then no menu is shown.
	 */
	private void showActionMenu(View v) {
		popupMenu = PopupMenu.create(this);
		List<String> optionsArray = new ArrayList<String>();
		if (mode.equalsIgnoreCase("E")) {
			// When there are changes, swap is offered only if exactly one class is selected or
			// none is; with two or more selected only drop appears.
			if (mHasChanges) {
				if (!selectedClasses.isEmpty()) {
					optionsArray.add(getString(R.string.drop_class_enrollment));
					if (selectedClasses.size() == 1)
						optionsArray.add(getString(R.string.swap_class_enrollment));
				} else {
					optionsArray.add(getString(R.string.drop_class_enrollment));
					optionsArray.add(getString(R.string.swap_class_enrollment));
				}
			} else {
				// Dropping is offered when there is no selected enrollment, or its isParent flag is blank or Y
				String isParent;
				// The assignment inside the condition means isParent is read only when
				// downloadTask is non-null; the later not-blank check is always true once the
				// blank case has failed, so this reduces to "blank or Y".
				if (PushNotificationStateStore.downloadTask == null
						|| CommonUtils.isBlank(isParent = PushNotificationStateStore.downloadTask
								.getString("isParent"))
						|| (!CommonUtils.isBlank(isParent) && isParent.equals("Y"))) {
					optionsArray.add(getString(R.string.drop_class_enrollment));
				}
			}
		} else if (mode.equalsIgnoreCase("P")) {
			optionsArray.add(getString(R.string.enroll));
			if (shoppingCartEnabled) {
				optionsArray.add("Add To Shopping Cart");
			}
			popupMenu.setWidth(310);
		} else if (mode.equalsIgnoreCase("SC")) {
			optionsArray.add(getString(R.string.enroll));
			optionsArray.add("Remove From Shopping Cart");
			popupMenu.setWidth(330);
		} else if (mode.equalsIgnoreCase("S")) {
			optionsArray.add(getString(R.string.enroll));
			if (shoppingCartEnabled) {
				optionsArray.add("Add To Shopping Cart");
			}
			popupMenu.setWidth(310);
		}

		// An empty list would show an empty popup, so the menu is only shown when at least one
		// option applies.
		if (optionsArray.size() > 0) {
			String[] options = optionsArray.toArray(new String[0]);
			popupMenu.setItems(options);
			popupMenu.showWithOffset(v);
		}
	}

	/**
	 * Builds the class-search request for a planner item. Each optional field is added only when
	 * non-blank, so the server sees no empty keys.
	 */
	private void loadPlannerSearch(PlannerItem item) {
		Hashtable<String, Object> reqTable = new Hashtable<String, Object>();
		reqTable.put("institution", EnrollmentScreen.getInstitutionId());
		if ((PushNotificationStateStore.secondaryCallback != null)
				&& (PushNotificationStateStore.secondaryCallback.getAcadCareer() != null))
			reqTable.put("acadCareer",
					PushNotificationStateStore.secondaryCallback.getAcadCareer());
		String termNo = item.getString("termNo");
		// The item's own term wins; the screen's current term is the fallback, and with neither,
		// no termNo is sent.
		if (!CommonUtils.isBlank(termNo)) {
			reqTable.put("termNo", termNo);
		} else if (!CommonUtils.isBlank(this.termNo)) {
			reqTable.put("termNo", this.termNo);
		}
		String providerCourseId = item.getCourseId();
		if (!CommonUtils.isBlank(providerCourseId)) {
			reqTable.put("courseId", providerCourseId);
		}
		String catNo = item.getCatalogNo();
		if (!CommonUtils.isBlank(catNo)) {
			reqTable.put("catalogNo", catNo);
		}
		String subj = item.getSubject();
		if (!CommonUtils.isBlank(subj)) {
			reqTable.put("subject", subj);
		}
		reqTable.put("classType", "Y");
		// The request replaces any earlier one held in the shared store, so a search left over
		// from before cannot leak into this one.
		PushNotificationStateStore.courseRequest = new JsonRecord(new Hashtable<String, Object>());
		try {
			PushNotificationStateStore.courseRequest.setTable("searchparameters",
					reqTable);
		} catch (Throwable x) {
			ThrowableExtension.printStackTrace(x);
		}
		Log.e("AppDebug",
				" Planner Search Criteria == " + PushNotificationStateStore.courseRequest.toString());
		PlistDict config = ModuleConfig.getCourseConfig();
		// This dereferences secondaryCallback without a null check, so it expects a term to have
		// been selected when this.termNo is blank.
		if (CommonUtils.isBlank(this.termNo))
            this.termNo = PushNotificationStateStore.secondaryCallback.getTermNo();
        mEnrollmentKey = config.getString("url");
		new PlannerSearchTask(this, mEnrollmentKey, this.termNo, true).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
	}

	/**
	 * Moves amount steps from term through the sorted term keys and loads that term's enrollments.
	 * For example, with keys [A,B,C], term B and amount +1, C is selected, prev is enabled and
	 * next is disabled.
	 */
	private void moveToTerm(String term, int amount) {
		final Set<String> keys = PushNotificationStateStore.requestsByKey.keySet();
		String[] mSortedKeys = keys.toArray(new String[0]);
		Arrays.sort(mSortedKeys, new TermComparator());

		if (mSortedKeys != null && mSortedKeys.length > 0) {
			// A blank term starts from the first sorted key. An unknown term also falls back to
			// position 0, because termPos is never updated.
			if (CommonUtils.isBlank(term)) {
				term = mSortedKeys[0];
			}
			int termPos = 0;
			for (int i = 0; i < mSortedKeys.length; i++) {
				if (term.equals(mSortedKeys[i])) {
					termPos = i;
				}
			}
			// Stepping past the last key keeps the current term rather than overflowing. Stepping
			// below zero is caught by the next check and leaves everything unchanged.
			if ( mSortedKeys.length <= termPos+amount) {
				amount = 0;
			}
			if (termPos + amount > -1) {
				final String key = mSortedKeys[termPos + amount];
				// The arrows are enabled only when a neighbouring term exists, which keeps later
				// calls inside the array bounds.
				prevButton.setEnabled((termPos + amount) > 0);
				nextButton.setEnabled((termPos + amount) < mSortedKeys.length - 1);
				PushNotificationStateStore.secondaryCallback =PushNotificationStateStore.requestsByKey
						.get(key);
				if ((PushNotificationStateStore.secondaryCallback != null)
						&& (!CommonUtils
								.isBlank(PushNotificationStateStore.secondaryCallback.getTermNo())))
					this.termNo = PushNotificationStateStore.secondaryCallback.getTermNo();
				if (PushNotificationStateStore.secondaryCallback != null) {
					String displayName = PushNotificationStateStore.secondaryCallback.getDisplayName();
					termLabel.setText(displayName == null ? key : displayName);
					termLabel.setTag(key);
					// Loading happens only when a request exists for the key; otherwise the label
					// and arrows still reflect the new position.
					loadEnrollmentData();
				}
			}
		} else {
			prevButton.setEnabled(false);
			nextButton.setEnabled(false);
		}
		updateArrowColors();
	}

	/**
	 * Starts a reload from start only when count is below currentPage. It returns true if a load
	 * was started, so callers do not request the same page twice.
	 */
	private boolean loadNextPage(int start, int count) {
		try {
			if (count < this.currentPage) {
				new ReloadTask(this, mEnrollmentKey, termNo, true, start).execute();
				return true;
			}
		} catch (Exception x) {
			ThrowableExtension.printStackTrace(x);
			// Clears busy on failure so that later scrolls can retry the load.
			busy = false;
		}

		return false;
	}

	private void showDetails(ClassEntry ce) {
		try {
			//if the class is on the waitlist or not
			boolean onWaitlist = false;
			// In mode "E", waitlist status comes from the selected enrollment's enrollmentStatus
			// "W". In other modes it comes from the class itself, but only while a class is
			// selected.
			if (mode.equalsIgnoreCase("E")) {
                if ((PushNotificationStateStore.downloadTask != null)) {
                    String enrollmentStatus = PushNotificationStateStore.downloadTask
                            .getString("enrollmentStatus");
                    if (!CommonUtils.isBlank(enrollmentStatus)) {
                        if (enrollmentStatus.equalsIgnoreCase("W")) {
                            onWaitlist = true;
                        }
                    }
				}
			}else{
                if (selectedClass != null) {
                    onWaitlist = EnrollmentTasks.isWaitListOpen(ce);
                }
            }
			// The waitlist views are hidden first so that a previous class's indicator never stays
			// visible.
			findViewById(R.id.waitlist_indicator_container_id).setVisibility(View.GONE);
			findViewById(R.id.waitlist_separator_id).setVisibility(View.GONE);
			findViewById(R.id.waitlist_class_indicator_id).setVisibility(View.GONE);

			if (onWaitlist) {
				findViewById(R.id.waitlist_indicator_container_id).setVisibility(View.VISIBLE);
				findViewById(R.id.waitlist_separator_id).setVisibility(View.VISIBLE);
				findViewById(R.id.waitlist_class_indicator_id).setVisibility(View.VISIBLE);
			}
			StringBuilder descBuilder = new StringBuilder(
					"<html><head></head><body><font color=\"#616161\"><br/>");
			// Fields come from the enrollment_details layout definition. The position-1 field
			// becomes the underlined title, and the others are appended as "Title: value" HTML
			// lines.
			Map<Integer, ArrayList<ListField>> lookup = CourseFormatter.findListFields(this,
					R.raw.enrollment_details);
			Iterator<Entry<Integer, ArrayList<ListField>>> values = lookup.entrySet().iterator();
			while (values.hasNext()) {
				Entry<Integer, ArrayList<ListField>> entry = values.next();
				ArrayList<ListField> la = entry.getValue();
				if (la != null) {
					for (ListField lf : la) {
						String value = CourseFormatter.formatCourseAttribute(this,
								new Enrollment(ce.getData()), lf, false);
						if (!CommonUtils.isBlank(value)) {
							if (lf.fieldName.equalsIgnoreCase("note")) {
								// Notes are rendered as HTML, where raw newlines would collapse,
								// so they are converted to <br>.
								value = value.replace("\n", "<br>");
							}
							if (lf.position == 1) {
								TextView tv = (TextView) findViewById(R.id.news_detail_title_id);
								tv.setPaintFlags(tv.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
								tv.setTextSize(16);
								tv.setText(Html.fromHtml(value));
							} else {
								// A "||"-separated value is shown as one heading followed by one
								// line per part; the heading goes on the first part only.
								if (value.contains("||")) {
									String[] comments = value.split("\\|\\|");
									String descr = null;
									for (int i = 0; i < comments.length; i++) {
										String s = comments[i];
										if (s != null) {
											if (CommonUtils.isBlank(descr)) {
												descr = "<font color=\"#000000\"><u><b>"
														+ (CommonUtils.isBlank(lf.title) ? " " : lf.title + ":")
														+ "</b></u></font><br/>" + s + "<br/>";
											} else {
												descr += "<br/>" + s + "<br/>";
											}
										}
									}
									if (!CommonUtils.isBlank(descr))
										descBuilder.append(descr + "<br/>");
								} else {
									descBuilder.append("<font color=\"#000000\"><u><b>"
											+ (CommonUtils.isBlank(lf.title) ? " " : lf.title + ":")
											+ "</b></u></font> " + value + "<br/><br/>");
								}
							}
						}
					}
				}
			}
			descBuilder.append("</font></body></html>");
			WebView tv = (WebView) findViewById(R.id.news_detail_description_id);
			tv.getSettings().setDefaultFontSize(14);
			// JavaScript stays off because the page is built from server-supplied field values.
			tv.getSettings().setJavaScriptEnabled(false);
			tv.setFocusableInTouchMode(false);
			tv.setOnLongClickListener(this);
			String text = descBuilder.toString();
			// The null base URL loads the built HTML string directly, with no origin.
			tv.loadDataWithBaseURL(null, text, "text/html", "UTF-8", null);

		} catch (Exception x) {
			ThrowableExtension.printStackTrace(x);
		}
	}

	/**
	 * Same navigation as moveToTerm, but this runs a class search for the new term instead of
	 * reloading enrollments, and it marks the shared inProgress flag.
	 */
	private void moveToTermAndLoad(String term, int amount) {
		Set<String> keys = PushNotificationStateStore.requestsByKey.keySet();
		String[] mSortedKeys = keys.toArray(new String[0]);
		Arrays.sort(mSortedKeys, new TermComparator());

		if (mSortedKeys != null && mSortedKeys.length > 0) {
			if (CommonUtils.isBlank(term)) {
				term = mSortedKeys[0];
			}
			int termPos = 0;
			for (int i = 0; i < mSortedKeys.length; i++) {
				if (term.equals(mSortedKeys[i])) {
					termPos = i;
				}
			}
			if (mSortedKeys.length <= termPos+amount) {
				amount = 0;
			}
			if (termPos + amount > -1) {
				String key = mSortedKeys[termPos + amount];
				prevButton.setEnabled((termPos + amount) > 0);
				nextButton.setEnabled((termPos + amount) < mSortedKeys.length - 1);
				inProgress = true;
				PushNotificationStateStore.secondaryCallback = PushNotificationStateStore.requestsByKey
						.get(key);
				if ((PushNotificationStateStore.secondaryCallback != null)
						&& (!CommonUtils
								.isBlank(PushNotificationStateStore.secondaryCallback.getTermNo())))
					this.termNo = PushNotificationStateStore.secondaryCallback.getTermNo();
				if (PushNotificationStateStore.secondaryCallback != null) {
					String displayName = PushNotificationStateStore.secondaryCallback.getDisplayName();
					termLabel.setText(displayName == null ? key : displayName);
					termLabel.setTag(key);
					new SearchLoadTask(this, mEnrollmentKey, this.termNo, true).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
				}
			}
		} else {
			prevButton.setEnabled(false);
			nextButton.setEnabled(false);
		}
		updateArrowColors();
	}

	/**
	 * Selects the first loaded enrollment that matches either the course id or the unique id,
	 * ignoring case. A blank search value never matches.
	 */
	private void findAndSelect(String searchCourseId, String searchUniqueId) {
		Enrollment[] loadedClasses = PushNotificationStateStore.downloadList.toArray(new Enrollment[0]);
		Enrollment item = null;
		for (Enrollment e : loadedClasses) {
			String classCourseId = e.getCourseId();
			String classUniqueId = e.getString("uniqueId");
			if ((!CommonUtils.isBlank(searchCourseId) && searchCourseId
					.equalsIgnoreCase(classCourseId))
					|| (!CommonUtils.isBlank(searchUniqueId) && searchUniqueId
							.equalsIgnoreCase(classUniqueId))) {
				item = e;
				break;
			}
		}

		// Selection and detail loading apply only in enrollment mode, and they need a term request
		// to be present.
		if ((item != null) && mode.equalsIgnoreCase("E")) {
            PushNotificationStateStore.downloadTask = item;
			if (enrollmentAdapter != null) {
				enrollmentAdapter.notifyDataSetChanged();
			}
			if (PushNotificationStateStore.downloadTask != null && PushNotificationStateStore.secondaryCallback != null) {
				new EnrollmentLoadTask2(this, false).execute();
			}
		}

	}

	/**
	 * Shows the result of the last action from the shared tokenRequest, then clears it so the same
	 * message is not shown twice. Unknown actions show nothing but still clear it.
	 */
	private void showResultMessage(String action, boolean warning) {
		if (PushNotificationStateStore.tokenRequest != null) {
			String msg;
			if (action.equalsIgnoreCase("drop")) {
				// record the drop as an analytics event
				Analytics.getInstance().trackEvent("Dropped Course");
				msg = getString(R.string.drop_success_msg) + "\n"
						+ PushNotificationStateStore.tokenRequest.getMessage();
				dialog = DialogFactory.createDialog(this, msg, getString(R.string.ok),
						null, mModeChangeListener);
				dialog.show();
			} else if (action.equalsIgnoreCase("addsc")) {
				msg = getString(R.string.add_shoppingcart_success_msg) + "\n"
						+ PushNotificationStateStore.tokenRequest.getMessage();
				dialog = DialogFactory.createDialog(this, msg, getString(R.string.ok),
						null, mModeChangeListener);
				dialog.show();
			} else if (action.equalsIgnoreCase("dropsc")) {
				msg = getString(R.string.drop_shoppingcart_success_msg)
						+ "\n"
						+ PushNotificationStateStore.tokenRequest.getMessage();
				dialog = DialogFactory.createDialog(this, msg, getString(R.string.ok),
						null, mModeChangeListener);
				dialog.show();
			} else if (action.equalsIgnoreCase("add")) {
				// record the add as an analytics event
				Analytics.getInstance().trackEvent("Added Course");
				msg = getString(R.string.add_success_msg);
				// An add that lands on the waitlist uses the waitlist success text instead of the
				// plain success text.
				boolean onwaitlist = EnrollmentTasks.isWaitListOpen(PushNotificationStateStore.tokenRequest);
				if (onwaitlist) {
					msg = getString(R.string.add_success_wailist_msg);
				}
				msg = msg + "\n"
						+ PushNotificationStateStore.tokenRequest.getMessage();
				if (warning) {
					msg = msg
							+ ". "
							+ getString(R.string.added_with_warning_msg);
				}
				dialog = DialogFactory.createDialog(this, msg, getString(R.string.ok),
						null, mModeChangeListener);
				dialog.show();
			}
			PushNotificationStateStore.tokenRequest = null;
		}
	}

	private void loadEnrollmentDetail(ClassEntry ce) {
		Enrollment item = new Enrollment(ce.getData());
		new EnrollmentLoadTask2(this, item, false, false)
				.execute();
	}

	/**
	 * Selecting a term is a zero-step move, so the term is loaded without shifting position.
	 */
	private void selectTerm(String term) {
		moveToTerm(term, 0);
	}
}
