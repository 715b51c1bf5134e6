/*
 * Shows a tablet screen that lists the classes to be taken alongside a base class, lets the user
 * pick one, and either confirms an add of the pair or, in swap mode, hands the chosen class back
 * to the caller. onCreate picks the base class from PushNotificationStateStore and splits its
 * classAutoEnrollList records into four lists in loadClassLists. It then reuses the static
 * searchResults or starts CoReqSearchTask or CoReqLoadTask, which refill searchResults and the
 * shared campus list. ClassListAdapter filters those results by the campus stored as a tag on
 * campusSpinner. Confirmation dialogs live in the static dialog field, and their listeners start
 * AddCoReqTask, whose success dialog later returns to the enrollment screen.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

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
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.campus.app.AppConfig;
import com.campus.app.core.DateParser;
import com.c.a.courses.AuthCredentials;
import com.c.a.courses.CampusList;
import com.c.a.courses.Classes;
import com.c.a.courses.EnrollmentList;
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
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuCache;
import com.renrilor.south.florida.mobile.campuslife.common.util.ListSorter;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.AbstractListScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.SearchSelectorScreen;
import com.renrilor.south.florida.mobile.campuslife.tasks.EnrollmentsTask;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * The activity is its own click, dialog-dismiss and item-click listener. onClick dispatches on
 * view id for the header buttons, list rows, radio buttons, the two action buttons and the modal
 * frame.
 */
public class TabletCoReqClassesScreen extends AbstractListScreen implements DialogInterface.OnDismissListener, View.OnClickListener, AdapterView.OnItemClickListener {
	/**
	 * Static campus description. onCreate and onStart use it as the spinner tag when no tag is
	 * set. onStart clears it once it has been applied, and reset clears it as well.
	 */
	static String savedCampus;
	/**
	 * Term number from the class.termNo extra. A blank extra falls back to the selected term's
	 * number in onCreate. It is passed to both load tasks.
	 */
	private String termNo;
	/**
	 * These four lists are filled by loadClassLists from the base class's records with recordType
	 * AUTO, COURSE, CLASS and RELATED. Which of them are empty decides the query, the confirm
	 * listener, the drop match and the radio preselection.
	 */
	private List<Classes.ClassEntry> autoEnrollClasses;
	private List<Classes.ClassEntry> courseClasses;
	private List<Classes.ClassEntry> classClasses;
	private List<Classes.ClassEntry> relatedClasses;
	/**
	 * Class the listed classes belong to. onCreate sets it from the shared store, and the tasks
	 * read it through their screen reference.
	 */
	private Classes.ClassEntry baseClass;
	/**
	 * Chosen class. It is set by radio and row clicks and as a side effect of getView's
	 * preselection. onStart sets it back to null.
	 */
	private Classes.ClassEntry targetClass;
	/**
	 * Service URL from the course module settings. It is passed to every task and to the web view
	 * screen.
	 */
	private String url;
	/**
	 * Label whose tag under R.id.searchable_spinner holds the active campus description. The
	 * adapter filters by this tag, not by the visible text.
	 */
	private TextView campusSpinner;
	private ImageView filterButton;
	/**
	 * Static handle on the dialog currently on screen. Each listener acts only when the dialog it
	 * receives is this one, then sets it to null.
	 */
	private static Dialog dialog;
	private ClassListAdapter listAdapter;
	private TextView emptySearchView;
	/**
	 * Set from the class.enroll extra: D selects drop mode, A add-only and SW swap. All three
	 * compare the same string, so at most one is true.
	 */
	private boolean dropMode;
	private boolean addOnlyMode;
	private boolean swapMode;
	private boolean reloadPending;
	private boolean refreshPending;
	private boolean initialized;
	/**
	 * Static flag, true when the base class's wait list is open. It switches the enroll label and
	 * the warning text, and it is the waitlist flag sent with the add.
	 */
	private static boolean waitlisted;
	/**
	 * Pipe-joined keys built by loadClassLists. CoReqLoadTask receives them as its status
	 * argument.
	 */
	private String classKeys;
	/**
	 * subject and catalogNumber come from the last COURSE or CLASS record, and campus from the
	 * base class when COURSE records exist. CoReqSearchTask sends all three as its criteria.
	 */
	private String subject;
	private String catalogNumber;
	private String campus;
	/**
	 * One of these flags is raised when onCreate starts a load. onWindowFocusChanged then shows
	 * the banner toast once, and showPositionedToast clears the flag.
	 */
	boolean pendingDropToast;
	boolean pendingAddToast;
	private String bannerTitle;
	private String bannerSecondTitle;
	private String bannerThirdTitle;
	/**
	 * Static results shared by the tasks and the adapter. The tasks assign a new list object, so
	 * the adapter copies it on every notifyDataSetChanged instead of keeping a reference.
	 */
	private static List<Classes.ClassEntry> searchResults;
	private LinearLayout emptySection;
	private TextView emptySectionText;
	private TextView detailHeader;

	/**
	 * Builds the dialog listeners. Each one captures this instance and reads url, baseClass,
	 * targetClass and the lists only when it is clicked, after onCreate has filled them.
	 */
	public TabletCoReqClassesScreen() {
		listAdapter = null;
		emptySearchView = null;
		dropMode = false;
		addOnlyMode = false;
		swapMode = false;
		reloadPending = false;
		refreshPending = false;
		initialized = false;
		classKeys = null;
		subject = null;
		catalogNumber = null;
		campus = null;
		pendingDropToast = false;
		pendingAddToast = false;
		noOpListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
			}
		};
		// On the positive button (id -1, DialogInterface.BUTTON_POSITIVE) this starts
		// AddCoReqTask. When auto-enroll records exist, no second class is sent. Otherwise the
		// chosen class is sent with the base class.
		autoEnrollConfirmListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// The identity check ignores clicks from a dialog that is no longer the current
				// one.
				if (dialog.equals(TabletCoReqClassesScreen.dialog)) {
					TabletCoReqClassesScreen.dialog.dismiss();
					if (id == -1)
					{
						AddCoReqTask addTask;
						if (!autoEnrollClasses.isEmpty())
							addTask = new AddCoReqTask(TabletCoReqClassesScreen.this, TabletCoReqClassesScreen.dialog, url, baseClass, waitlisted, null);
						else
							addTask = new AddCoReqTask(TabletCoReqClassesScreen.this, TabletCoReqClassesScreen.dialog, url, baseClass, waitlisted, targetClass);
						addTask.execute();
					}
					// The field is cleared whether or not the add ran, so a second click on the
					// same dialog does nothing.
					TabletCoReqClassesScreen.dialog = null;
				}
			}
		};
		// Used by showErrorDialog. It only closes the dialog.
		dismissListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (dialog.equals(TabletCoReqClassesScreen.dialog)) {
					TabletCoReqClassesScreen.dialog.dismiss();
					TabletCoReqClassesScreen.dialog = null;
				}
			}
		};
		// Works like the auto-enroll listener, but it starts the add only when the base class is
		// waitlisted. Otherwise a yes click just closes the dialog.
		waitlistDropListener = new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int id) {
				if (dialog.equals(TabletCoReqClassesScreen.dialog)) {
					TabletCoReqClassesScreen.dialog.dismiss();
					// If the base class is not waitlisted, yes does the same as no.
					if (id == -1 && waitlisted)
					{
						AddCoReqTask addTask;
						if (!autoEnrollClasses.isEmpty())
							addTask = new AddCoReqTask(TabletCoReqClassesScreen.this, TabletCoReqClassesScreen.dialog, url, baseClass, waitlisted, null);
						else
							addTask = new AddCoReqTask(TabletCoReqClassesScreen.this, TabletCoReqClassesScreen.dialog, url, baseClass, waitlisted, targetClass);
						addTask.execute();
					}
					TabletCoReqClassesScreen.dialog = null;
				}
			}
		};
		// A yes click sends the base class together with the chosen class as its pair.
		enrollConfirmListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if (dialog.equals(TabletCoReqClassesScreen.dialog)) {
					TabletCoReqClassesScreen.dialog.dismiss();
					if (id == -1)
						(new AddCoReqTask(TabletCoReqClassesScreen.this, TabletCoReqClassesScreen.dialog, url, baseClass, waitlisted, targetClass)).execute();
					TabletCoReqClassesScreen.dialog = null;
				}
			}
		};
	}

	private DialogInterface.OnClickListener noOpListener;
	private DialogInterface.OnClickListener autoEnrollConfirmListener;
	private DialogInterface.OnClickListener dismissListener;
	private DialogInterface.OnClickListener waitlistDropListener;
	private DialogInterface.OnClickListener enrollConfirmListener;
	/**
	 * Sends the add request for the base class, with an optional paired class number. The class is
	 * static and keeps an explicit screen reference, and it shows a progress dialog while the
	 * request runs.
	 */
	private static class AddCoReqTask extends EnrollmentsTask.EnrollClassTask
	{
		Classes.ClassEntry baseClass;
		Classes.ClassEntry targetClass;
		private Dialog progressDialog;
		private TabletCoReqClassesScreen screen;
		public AddCoReqTask(TabletCoReqClassesScreen context, Dialog modalSpinner, String url, Classes.ClassEntry _base, boolean _waitlist, Classes.ClassEntry _targetClass) {
			// The paired class number is null when no target is given, which is the auto-enroll
			// path.
			super(context, url, _base.getInstitution(), _base.getTermNo(), _base.getClassNo(), _waitlist, _targetClass == null ? null : _targetClass.getClassNo());
			screen = context;
			baseClass = _base;
			targetClass = _targetClass;
			progressDialog = modalSpinner;
		}
		/**
		 * Closes the progress dialog and clears the shared enrollment and token selections. A null
		 * result shows a network toast. A status code other than 0 or 201 shows an error dialog.
		 * Otherwise it shows the timed success dialog.
		 */
		protected void showEnrollResult(com.c.a.courses.Status result)
		{
			if (progressDialog.isShowing())
				progressDialog.dismiss();
			// These are cleared before the result is checked, so a failed add also drops the
			// pending selection.
			PushNotificationStateStore.coReqEnrollment = null;
			PushNotificationStateStore.tokenResult = null;
			progressDialog = null;
			// A null result means no Status came back. Only a short toast is shown and the screen
			// stays open.
			if (result == null)
				Toast.makeText(screen, screen.getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT).show();
			else
			{
				// A result without a status table shows nothing at all.
				Hashtable jsonTable = (Hashtable)result.get("status");
				if (jsonTable != null)
				{
					String responseCode = (String)jsonTable.get("responseCode");
					String responseMessage = (String)jsonTable.get("responseMessage");
					// Codes 0 and 201 both count as success. Any other code shows the add error
					// text, then the base class title, then the server's message.
					if (!responseCode.equalsIgnoreCase("0") && !responseCode.equalsIgnoreCase("201"))
					{
						screen.showErrorDialog((new StringBuilder(String.valueOf(screen.getString(R.string.add_error_msg)))).append(" ").append(baseClass.getClassTitle()).append(" : ").append(responseMessage).toString());
						return;
					}
					String msg = screen.getString(R.string.add_success_coreq_msg);
					// Uses the wait-list success wording when the screen's base class has an open
					// wait list.
					if (EnrollmentsTask.isWaitListOpen(screen.baseClass))
						msg = screen.getString(R.string.add_success_coreq_wailist_msg);
					// showTimedDialog also schedules the return to the enrollment screen, so the
					// success path always finishes this screen.
					screen.showTimedDialog((new StringBuilder(String.valueOf(msg))).append(" ").append(screen.baseClass.getClassTitle()).toString());
				}
			}
		}
		@Override
		protected void onPostExecute(Object result) {
			showEnrollResult((com.c.a.courses.Status)result);
		}
		@Override
		protected void onPreExecute()
		{
			// Replaces the dialog passed to the constructor with a new progress dialog before the
			// request starts.
			String msg = screen.getString(R.string.enrollment_adding_msg);
			progressDialog = DialogFactory.createProgressDialog(screen, screen.getString(R.string.please_wait), msg);
			progressDialog.show();
		}
	}
	/**
	 * Loads the classes named by the key string (passed as status) and the career, for the base
	 * class's institution and term.
	 */
	private static class CoReqLoadTask extends EnrollmentsTask.ClassListTask
	{
		private Dialog progressDialog;
		private TabletCoReqClassesScreen screen;
		Classes.ClassEntry baseClass;
		public CoReqLoadTask(TabletCoReqClassesScreen context, String url, String inst, Classes.ClassEntry _base, String status, String career) {
			super(context, url, _base.getInstitution(), _base.getTermNo(), status, career);
			screen = context;
			baseClass = _base;
		}
		/**
		 * Runs on the main thread. It copies the results into searchResults and adds each class's
		 * campus description to the shared campus list. It preselects the base class's campus only
		 * when that campus is among the results, then refreshes the adapter.
		 */
		protected void showRelatedResults(List<Classes.ClassEntry> result)
		{
			boolean isOK = true;
			// Returns early when the activity is finishing, so no view of a closing screen is
			// touched.
			if (screen.isFinishing())
				return;
			screen.showProgress(false);
			if (result != null && result.size() > 0)
			{
				// A new list object is assigned. The adapter sees it only through its
				// notifyDataSetChanged copy.
				searchResults = new ArrayList<Classes.ClassEntry>(result);
				String campusValue = null;
				for (Classes.ClassEntry classData : searchResults.toArray(new Classes.ClassEntry[0])) {
					String campusDescr = null;
					campusValue = classData.getString("campus");
					if (!CommonUtils.isBlank(campusValue))
					{
						// Campus codes are mapped to descriptions through sortedFilterMap,
						// compared without regard to case. A code with no entry adds nothing to
						// the list.
						for (CampusList.Campus campusEntry : PushNotificationStateStore.sortedFilterMap.values()) {
							if (campusValue.equalsIgnoreCase(campusEntry.getCampusName()))
							{
								campusDescr = campusEntry.getCampusDescr();
								break;
							}
						}
					}
					// The contains check keeps the campus list free of duplicates, even though the
					// list is shared across loads and screens.
					if (!CommonUtils.isBlank(campusDescr))
						if (!PushNotificationStateStore.stringList.contains(campusDescr))
							PushNotificationStateStore.stringList.add(campusDescr);
				}
				ListSorter.sortNatural(PushNotificationStateStore.stringList);
				campusValue = screen.baseClass.getString("campus");
				String campusName = null;
				if (!CommonUtils.isBlank(campusValue))
				{
					for (CampusList.Campus campusEntry : PushNotificationStateStore.sortedFilterMap.values()) {
						if (campusValue.equalsIgnoreCase(campusEntry.getCampusName()))
						{
							campusName = campusEntry.getCampusDescr();
							break;
						}
					}
				}
				// The tag is set only when the base campus is among the result campuses. Otherwise
				// the tag is null and the adapter picks a campus. Example: results on North and
				// South with a base campus of East leave the tag null, and the adapter then picks
				// North, the first sorted entry.
				if (CommonUtils.isBlank(campusName) || !PushNotificationStateStore.stringList.contains(campusName))
					isOK = false;
				if (isOK)
				{
					screen.campusSpinner.setTag(R.id.searchable_spinner, campusName);
					// The label reads as the campus followed by the number of campuses, for
					// example North (2).
					screen.campusSpinner.setText((new StringBuilder(String.valueOf(campusName))).append(" (").append(PushNotificationStateStore.stringList.size()).append(")").toString());
				} else
					screen.campusSpinner.setTag(R.id.searchable_spinner, null);
				screen.listAdapter.notifyDataSetChanged();
			} else
			{
				screen.emptySearchView.setVisibility(View.VISIBLE);
			}
			// The filter button shows only when there is more than one campus to choose from. The
			// spinner label stays hidden in both cases.
			if (PushNotificationStateStore.stringList.size() > 1)
				screen.filterButton.setVisibility(View.VISIBLE);
			else
				screen.filterButton.setVisibility(View.GONE);
			screen.campusSpinner.setVisibility(View.GONE);
		}
		@Override
		protected void onPostExecute(Object result) {
			showRelatedResults((List<Classes.ClassEntry>)result);
		}
		@Override
		protected void onPreExecute()
		{
			screen.emptySearchView.setVisibility(View.GONE);
			screen.showProgress(true);
			// Empties the shared results before the request. The adapter keeps its last copy until
			// it is next refreshed.
			searchResults.clear();
		}
		@Override
		protected void onProgressUpdate(Object... progress) {
			// A null progress payload shows the unable-to-load dialog, and only when none is
			// already showing. Dismissing that dialog finishes the screen through onDismiss.
			if (progress == null && !screen.isFinishing() && (progressDialog == null || !progressDialog.isShowing()))
			{
				progressDialog = DialogFactory.createTwoButtonDialog(screen, screen.getString(R.string.unable_class_msg), screen.getString(R.string.close), null, null);
				progressDialog.setOnDismissListener(screen);
				progressDialog.show();
			}
		}
	}
	/**
	 * Keeps two arrays. allClasses is a copy of searchResults, and displayedClasses is the
	 * campus-filtered subset that the list actually draws.
	 */
	private class ClassListAdapter extends BaseAdapter {
		private Classes.ClassEntry allClasses[];
		private Classes.ClassEntry displayedClasses[];
		private Map<Integer, ArrayList<CourseFormatter.ListField>> listFields;
		/**
		 * Filters allClasses by a campus description. A blank name or the All label shows every
		 * result. It calls the base notifyDataSetChanged directly, because the override would
		 * rebuild from searchResults and refilter by the spinner tag.
		 */
		public void filterByCampus(String campusName)
		{
			if (allClasses != null)
			{
				List<Classes.ClassEntry> filterList = new ArrayList<Classes.ClassEntry>();
				// A class is kept when some campus entry matches both its campus code and the
				// chosen description. Classes with a blank campus are dropped. Example: choosing
				// South keeps a class coded S1 when the entry for S1 is described as South.
				if (!CommonUtils.isBlank(campusName) && !campusName.equalsIgnoreCase(getString(R.string.all)))
				{
					String campusValue = null;
					Classes.ClassEntry allEntries[] = allClasses;
					int len = allEntries.length;
					for (int i = 0; i < len; i++)
					{
						Classes.ClassEntry classData = allEntries[i];
						campusValue = classData.getString("campus");
						if (!CommonUtils.isBlank(campusValue))
						{
							for (CampusList.Campus campusEntry : PushNotificationStateStore.sortedFilterMap.values()) {
								if (!campusValue.equalsIgnoreCase(campusEntry.getCampusName()) || !campusName.equalsIgnoreCase(campusEntry.getCampusDescr()))
									continue;
								filterList.add(classData);
								break;
							}
						}
					}
					displayedClasses = filterList.toArray(new Classes.ClassEntry[0]);
				} else
					displayedClasses = searchResults.toArray(new Classes.ClassEntry[0]);
			}
			super.notifyDataSetChanged();
		}
		@Override
		public int getCount() {
			if (displayedClasses == null)
				return 0;
			else
				return displayedClasses.length;
		}
		@Override
		public Object getItem(int position) {
			if (displayedClasses == null)
				return null;
			else
				return displayedClasses[position];
		}
		@Override
		public long getItemId(int position) {
			return (long)position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView == null)
			{
				convertView = getLayoutInflater().inflate(R.layout.widget_flex_list_item_coreq, null);
				// The row and its inner item both send clicks to the activity's onClick, which
				// reads the class from the tags set at the end of this method.
				convertView.setOnClickListener(TabletCoReqClassesScreen.this);
			}
			View listView = convertView.findViewById(R.id.classes_list_item_id);
			listView.setOnClickListener(TabletCoReqClassesScreen.this);
			// With no results, the inflated but unfilled row is returned.
			if (allClasses.length < 1)
				return (convertView);
			TextView textView1 = (TextView)listView.findViewById(R.id.courses_list_item_text1_id);
			TableLayout tableView = (TableLayout)listView.findViewById(R.id.courses_list_table_id);
			if (tableView != null)
			{
				// A recycled row still holds its old table rows, so they are removed before
				// refilling.
				tableView.removeAllViews();
				if (listFields == null)
					textView1.setText(displayedClasses[position].getClassTitle());
				else
				{
					for (Map.Entry<Integer, ArrayList<CourseFormatter.ListField>> entry : listFields.entrySet()) {
						ArrayList<CourseFormatter.ListField> listItems = entry.getValue();
						EnrollmentList.Enrollment item = new EnrollmentList.Enrollment(displayedClasses[position].getData());
						// A two-field group becomes a paired table row, unless its first field has
						// position 1, in which case it fills the title line instead. A one-field
						// group follows the same rule with a single row.
						if (listItems.size() > 1)
						{
							String text1 = CourseFormatter.formatCourseAttribute(TabletCoReqClassesScreen.this, item, listItems.get(0), true);
							String text2 = CourseFormatter.formatCourseAttribute(TabletCoReqClassesScreen.this, item, listItems.get(1), true);
							if (listItems.get(0).position == 1)
								textView1.setText(text1);
							else
								CourseFormatter.addTableRowPair(TabletCoReqClassesScreen.this, tableView, R.layout.widget_flex_list_item, item, text1, text2, listItems.get(0), listItems.get(1));
						} else
						if (listItems.size() == 1)
						{
							String lineString = CourseFormatter.formatCourseAttribute(TabletCoReqClassesScreen.this, item, listItems.get(0), true);
							if (listItems.get(0).position == 1)
								textView1.setText(lineString);
							else
							if (listItems.size() <= 1 || listItems.get(1) == null)
								CourseFormatter.addTableRow(TabletCoReqClassesScreen.this, tableView, R.layout.widget_flex_list_item, item, lineString, listItems.get(0));
							else
								CourseFormatter.addTableRow(TabletCoReqClassesScreen.this, tableView, R.layout.widget_flex_list_item, item, lineString, listItems.get(1));
						}
					}
				}
			}
			RadioButton radioButton = (RadioButton)convertView.findViewById(R.id.radio_selected_id);
			radioButton.setOnClickListener(TabletCoReqClassesScreen.this);
			// Unchecked first, because a recycled view may still show another row's check.
			radioButton.setChecked(false);
			// In drop mode a single row is always checked and chosen. Otherwise a single row is
			// checked and chosen when any list of related classes is non-empty. In every other
			// case a row is checked only if its class number matches targetClass.
			if (dropMode && displayedClasses.length == 1)
			{
				radioButton.setChecked(true);
				// Drawing the row sets targetClass here, so the enroll button has a target without
				// any click.
				targetClass = displayedClasses[position];
			} else
			if (autoEnrollClasses.isEmpty() && relatedClasses.isEmpty() && courseClasses.isEmpty() && classClasses.isEmpty() || displayedClasses.length != 1)
			{
				if (targetClass != null)
				{
					if (targetClass.getClassNo().equalsIgnoreCase(displayedClasses[position].getClassNo()))
						radioButton.setChecked(true);
				}
			} else
			{
				radioButton.setChecked(true);
				targetClass = displayedClasses[position];
			}
			ImageView imageView = (ImageView)convertView.findViewById(R.id.waiting_image_id);
			imageView.setVisibility(View.GONE);
			// The waiting icon shows only for classes whose wait list is open.
			if (EnrollmentsTask.isWaitListOpen(displayedClasses[position]))
				imageView.setVisibility(View.VISIBLE);
			// These tags let onClick recover the class for the clicked row or radio button.
			listView.setTag(displayedClasses[position]);
			radioButton.setTag(displayedClasses[position]);
			return (convertView);
		}
		@Override
		public void notifyDataSetChanged() {
			allClasses = searchResults.toArray(new Classes.ClassEntry[0]);
			displayedClasses = searchResults.toArray(new Classes.ClassEntry[0]);
			if (listFields == null)
				listFields = CourseFormatter.findListFieldsByName(TabletCoReqClassesScreen.this, "enrollment_coreq_list");
			if (allClasses == null || allClasses.length <= 0) {
				displayedClasses = searchResults.toArray(new Classes.ClassEntry[0]);
			} else {
				String currentName = (String)campusSpinner.getTag(R.id.searchable_spinner);
				if (CommonUtils.isBlank(currentName)) {
					// A base class with no campus value matches no campus entry.
					String toFind = baseClass.getString("campus");
					for (CampusList.Campus campusEntry : PushNotificationStateStore.sortedFilterMap.values()) {
						if (!CommonUtils.isBlank(toFind) && toFind.equalsIgnoreCase(campusEntry.getCampusName())) {
							currentName = campusEntry.getCampusDescr();
							break;
						}
					}
					// If the base campus is not in a non-empty campus list, the first listed
					// campus is used. For example, a list of North and South with a base campus of
					// East gives North.
					if (!PushNotificationStateStore.stringList.isEmpty() && !PushNotificationStateStore.stringList.contains(currentName))
						currentName = PushNotificationStateStore.stringList.get(0);
					campusSpinner.setTag(R.id.searchable_spinner, currentName);
					campusSpinner.setText((new StringBuilder(String.valueOf(currentName))).append(" (").append(PushNotificationStateStore.stringList.size()).append(")").toString());
				}
				List<Classes.ClassEntry> filterList = new ArrayList<Classes.ClassEntry>();
				// Applies the same filter rule as filterByCampus, using the campus chosen above.
				if (!CommonUtils.isBlank(currentName) && !currentName.equalsIgnoreCase(getString(R.string.all)))
				{
					String campusValue = null;
					Classes.ClassEntry allEntries[] = allClasses;
					int j = allEntries.length;
					for (int i = 0; i < j; i++)
					{
						Classes.ClassEntry classData = allEntries[i];
						campusValue = classData.getString("campus");
						if (!CommonUtils.isBlank(campusValue))
						{
							for (CampusList.Campus campusEntry : PushNotificationStateStore.sortedFilterMap.values()) {
								if (!campusValue.equalsIgnoreCase(campusEntry.getCampusName()) || !currentName.equalsIgnoreCase(campusEntry.getCampusDescr()))
									continue;
								filterList.add(classData);
								break;
							}
						}
					}
					displayedClasses = filterList.toArray(new Classes.ClassEntry[0]);
				} else
					displayedClasses = searchResults.toArray(new Classes.ClassEntry[0]);
			}
			super.notifyDataSetChanged();
		}
		public ClassListAdapter() {
			allClasses = null;
			displayedClasses = null;
			listFields = null;
		}
	}

	/**
	 * Empties the results and redraws, then reruns a query. A subject and catalog search runs when
	 * COURSE or CLASS records exist and both values are set. Otherwise the keyed class load runs.
	 */
	public void reloadClasses() {
		searchResults.clear();
		if (listAdapter != null)
			listAdapter.notifyDataSetChanged();
		if ((!courseClasses.isEmpty() || !classClasses.isEmpty()) && !CommonUtils.isBlank(subject) && !CommonUtils.isBlank(catalogNumber))
			(new CoReqSearchTask(this, url, termNo, true)).execute();
		else
		{
			String career = (String)baseClass.parseData("acadCareer");
			// The base class's career is used first. The selected term is the fallback.
			if (CommonUtils.isBlank(career))
				career = PushNotificationStateStore.selectedTerm.getAcadCareer();
			(new CoReqLoadTask(this, url, termNo, baseClass, classKeys, career)).execute();
		}
	}
    protected void hideKeyboard()
    {
    	((InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }
    /**
     * Clears downloaded data and the enrollment caches. It then finishes with result code 1000, a
     * track extra and the refresh extra set to true.
     */
    public void returnToEnrollment() {
			Intent resultIntent = new Intent(this, TabletEnrollmentScreen.class);
			PushNotificationStateStore.downloadList.clear();
			clearEnrollmentCache();
			resultIntent.putExtra("track", "Course Registration");
			resultIntent.putExtra("com.dub.app.refresh", true);
			setResult(1000, resultIntent);
			finish();
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (resultCode == 1001)
			{
				hideKeyboard();
				String title = data.getStringExtra("newSelection");
				if (!CommonUtils.isBlank(title))
					if (campusSpinner != null)
					{
						if (title.equalsIgnoreCase(getString(R.string.all)))
							campusSpinner.setText((new StringBuilder(String.valueOf(getString(R.string.enrollment_all_campuses)))).append(" (").append(PushNotificationStateStore.stringList.size()).append(")").toString());
						else
							campusSpinner.setText((new StringBuilder(String.valueOf(title))).append(" (").append(PushNotificationStateStore.stringList.size()).append(")").toString());
						campusSpinner.setTag(R.id.searchable_spinner, title);
						listAdapter.filterByCampus(title);
					}
			}
	}
	@Override
	public void onBackPressed() {
		PushNotificationStateStore.coReqEnrollment = null;
		PushNotificationStateStore.stringList.clear();
		finish();
	}

	@Override
	public void onClick(View v)
	{
		String msgText;
		switch (v.getId())
		{
		default:
			break;

		// The header back and navigation buttons close the screen the same way onBackPressed does.
		case R.id.action_header_navigation_id:
		case R.id.header_button_left_id:
			PushNotificationStateStore.coReqEnrollment = null;
			PushNotificationStateStore.stringList.clear();
			finish();
			break;
		// Opens the campus selector with the current campus in the refresh extra. The choice comes
		// back through onActivityResult.
		case R.id.header_optional_view_id:
		case R.id.header_search_view_id:
			String currentName = (String)campusSpinner.getTag(R.id.searchable_spinner);
			Intent selectIntent = new Intent(this, SearchSelectorScreen.class);
			if (!CommonUtils.isBlank(null))
				selectIntent.putExtra("com.dub.app.banner_title", getString(R.string.select_stmt));
			if (!CommonUtils.isBlank(currentName))
				selectIntent.putExtra("com.dub.app.refresh", currentName);
            startActivityForResult(selectIntent, 1001);
            break;

		case R.id.header_refresh_view_id:
			// Reloads only when isActive returns false.
			if (!isActive())
				reloadClasses();
			break;
		// A radio click sets the target and redraws, so getView moves the check to the matching
		// row.
		case R.id.radio_selected_id:
			targetClass = (Classes.ClassEntry)v.getTag();
			listAdapter.notifyDataSetChanged();
			break;
		// A row click sets the target too, then opens the class detail web screen for it.
		case R.id.classes_list_item_id:
			targetClass = (Classes.ClassEntry)v.getTag();
			if (targetClass != null)
			{
				EnrollmentList.Enrollment enroll = new EnrollmentList.Enrollment(targetClass.getData());
				// Detail display reads the selection from the shared store. The web screen opens
				// only when a selected term is set.
				PushNotificationStateStore.coReqEnrollment = enroll;
				if (PushNotificationStateStore.coReqEnrollment != null && PushNotificationStateStore.selectedTerm != null)
				{
					PushNotificationStateStore.webViewEnrollment = PushNotificationStateStore.coReqEnrollment;
					Intent intent = new Intent(this, TabletClassesWebViewScreen.class);
					intent.putExtra("com.dub.app.web_url", url);
					intent.putExtra("com.dub.app.banner_title", targetClass.getClassTitle());
					intent.putExtra("com.dub.app.screen_tall", true);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					// Calls the base startActivity directly, which skips this class's override
					// that routes through the sidebar activity.
					super.startActivity(intent);
				}
			}
			break;
		// Enroll button. Nothing happens until a class has been chosen.
		case R.id.enrollment_action_container_id:
			if (targetClass != null)
			{
				String tempTitle = "";
				// Swap mode does not enroll. It hands the target back to the caller through
				// swapCoReqClass with result code 1100.
				if (swapMode)
				{
					Intent resultIntent = new Intent(this, TabletEnrollmentScreen.class);
					resultIntent.putExtra("track", "Course Registration");
					PushNotificationStateStore.swapCoReqClass = new Classes.ClassEntry(targetClass.getData());
					setResult(1100, resultIntent);
					super.finish();
				} else
				{
					String warnMessage1 = getString(R.string.coreq_enroll_warning_msg);
					// Shortens the title to its first three non-blank words, then appends the
					// section. For example, BIO  101 Lab Intro splits into BIO, an empty string,
					// 101, Lab and Intro. Three words give BIO 101 Lab, and the section follows.
					String splitArray[] = baseClass.getClassTitle().split(" ");
					int charCount = 3;
					for (int i = 0; i < splitArray.length; i++)
					{
						if (!CommonUtils.isBlank(splitArray[i]))
						{
							tempTitle = (new StringBuilder(String.valueOf(tempTitle))).append(splitArray[i]).append(" ").toString();
							charCount--;
						}
						if (charCount < 1)
							break;
					}
					if (CommonUtils.isBlank(tempTitle))
						tempTitle = baseClass.getClassTitle();
					else
						tempTitle = (new StringBuilder(String.valueOf(tempTitle))).append(baseClass.getClassSection()).toString();
					// The chosen class's title is shortened the same way, keeping three words plus
					// its section.
					String splitArray2[] = targetClass.getClassTitle().split(" ");
					String secondClassTitle = "";
					charCount = 3;
					for (int i = 0; i < splitArray2.length; i++)
					{
						if (!CommonUtils.isBlank(splitArray2[i]))
						{
							secondClassTitle = (new StringBuilder(String.valueOf(secondClassTitle))).append(splitArray2[i]).append(" ").toString();
							charCount--;
						}
						if (charCount < 1)
							break;
					}
					if (CommonUtils.isBlank(secondClassTitle))
						secondClassTitle = targetClass.getClassTitle();
					else
						secondClassTitle = (new StringBuilder(String.valueOf(secondClassTitle))).append(targetClass.getClassSection()).toString();
					if (waitlisted)
						warnMessage1 = getString(R.string.coreq_enroll_wailist_warning_msg);

					// The add-with-pair listener is used when hasRelatedEnrollClasses contains Y
					// or any related, course or class list has entries. Otherwise the auto-enroll
					// listener is used when hasAutoEnroll contains Y or auto records exist.
					String hasRelated = baseClass.getString("hasRelatedEnrollClasses");
					if (CommonUtils.isBlank(hasRelated) || !hasRelated.contains("Y"))
					if (relatedClasses.isEmpty() && courseClasses.isEmpty() && classClasses.isEmpty())
					{
						String hasAE = baseClass.getString("hasAutoEnroll");
						if (CommonUtils.isBlank(hasAE) || !hasAE.contains("Y"))
							if (autoEnrollClasses.isEmpty()) {
								// With no pairing of any kind, the click returns from onClick
								// without showing a dialog.
								return;
							}
							else {
								msgText = (new StringBuilder(String.valueOf(warnMessage1))).append("    ").append(tempTitle).append("\n    ").append(secondClassTitle).toString();
								dialog = DialogFactory.createTwoButtonDialog(this, msgText, getString(R.string.yes), getString(R.string.cancel), autoEnrollConfirmListener);
								dialog.show();
							}
						else {
							msgText = (new StringBuilder(String.valueOf(warnMessage1))).append("    ").append(tempTitle).append("\n    ").append(secondClassTitle).toString();
							dialog = DialogFactory.createTwoButtonDialog(this, msgText, getString(R.string.yes), getString(R.string.cancel), autoEnrollConfirmListener);
							dialog.show();
						}
					}
					else {
						msgText = (new StringBuilder(String.valueOf(warnMessage1))).append("    ").append(tempTitle).append("\n    ").append(secondClassTitle).toString();
						dialog = DialogFactory.createTwoButtonDialog(this, msgText, getString(R.string.yes), getString(R.string.cancel), enrollConfirmListener);
						dialog.show();
					}
					else {
						msgText = (new StringBuilder(String.valueOf(warnMessage1))).append("    ").append(tempTitle).append("\n    ").append(secondClassTitle).toString();
						dialog = DialogFactory.createTwoButtonDialog(this, msgText, getString(R.string.yes), getString(R.string.cancel), enrollConfirmListener);
						dialog.show();
					}
				}
			}
			break;
		// Drop button. Titles here keep four words and no section.
		case R.id.classes_drop_action_container_id:
			if (targetClass != null)
			{
				String tempTitle = "";
				String warnMessage1 = getString(R.string.coreq_drop_warning_msg);
				String splitArray[] = baseClass.getClassTitle().split(" ");
				int charCount = 4;
				for (int i = 0; i < splitArray.length; i++)
				{
					if (!CommonUtils.isBlank(splitArray[i]))
					{
						tempTitle = (new StringBuilder(String.valueOf(tempTitle))).append(splitArray[i]).append(" ").toString();
						charCount--;
					}
					if (charCount < 1)
						break;
				}
				if (CommonUtils.isBlank(tempTitle))
					tempTitle = baseClass.getClassTitle();
				String splitArray2[] = targetClass.getClassTitle().split(" ");
				String secondClassTitle = "";
				charCount = 4;
				for (int i = 0; i < splitArray2.length; i++)
				{
					if (!CommonUtils.isBlank(splitArray2[i]))
					{
						secondClassTitle = (new StringBuilder(String.valueOf(secondClassTitle))).append(splitArray2[i]).append(" ").toString();
						charCount--;
					}
					if (charCount < 1)
						break;
				}
				if (CommonUtils.isBlank(secondClassTitle))
					secondClassTitle = targetClass.getClassTitle();
				String hasAE = baseClass.getString("hasAutoEnroll");
				// Auto-enroll cases confirm with waitlistDropListener, which only acts on yes when
				// the base class is waitlisted. Related, course or class cases use
				// enrollConfirmListener. When none of these applies, nothing is shown.
				if (!CommonUtils.isBlank(hasAE) && hasAE.contains("Y") || !autoEnrollClasses.isEmpty())
				{
					msgText = (new StringBuilder(String.valueOf(warnMessage1))).append("    ").append(tempTitle).append("\n    ").append(secondClassTitle).toString();
					// Only the auto-enroll form of the message ends with a question mark.
					msgText = (new StringBuilder(String.valueOf(msgText))).append("?").toString();
					dialog = DialogFactory.createTwoButtonDialog(this, msgText, getString(R.string.yes), getString(R.string.no), waitlistDropListener);
					dialog.show();
				}
				else
				{
					String hasRelated = baseClass.getString("hasRelatedEnrollClasses");
					if (!CommonUtils.isBlank(hasRelated) && hasRelated.contains("Y") || !relatedClasses.isEmpty() || !courseClasses.isEmpty() || !classClasses.isEmpty())
					{
						msgText = (new StringBuilder(String.valueOf(warnMessage1))).append("    ").append(tempTitle).append("\n    ").append(secondClassTitle).toString();
						dialog = DialogFactory.createTwoButtonDialog(this, msgText, getString(R.string.yes), getString(R.string.no), enrollConfirmListener);
						dialog.show();
					}
				}
			}
			break;

        // A tap on the modal frame closes the screen the same way the back button does.
        case R.id.tablet_modal_frame:
        	PushNotificationStateStore.coReqEnrollment = null;
    		PushNotificationStateStore.stringList.clear();
    		super.finish();
            break;
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The feature must be requested before setContentView, or the call throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_coreq_classes);
		// Created once and kept across instances, so results from an earlier visit can be reused
		// below instead of being fetched again.
		if (searchResults == null)
			searchResults = new ArrayList<Classes.ClassEntry>();
		PlistDict moduleSettings = ModuleConfig.courseSettings.getResource();
		autoEnrollClasses = new ArrayList<Classes.ClassEntry>();
		courseClasses = new ArrayList<Classes.ClassEntry>();
		classClasses = new ArrayList<Classes.ClassEntry>();
		relatedClasses = new ArrayList<Classes.ClassEntry>();
		pendingDropToast = false;
		pendingAddToast = false;
		String backText = getIntent().getStringExtra("com.dub.app.banner_button_label");
		int flags = getIntent().getFlags();
		String enrollString = getIntent().getStringExtra("com.dub.app.class.enroll");
		// Only D, A and SW are recognized. Any other extra leaves all three modes off.
		dropMode = enrollString != null && enrollString.equalsIgnoreCase("D");
		addOnlyMode = enrollString != null && enrollString.equalsIgnoreCase("A");
		swapMode = enrollString != null && enrollString.equalsIgnoreCase("SW");
		waitlisted = false;
		if (backText == null)
			backText = getString(R.string.enrollment_back_label_button);
		bannerTitle = getIntent().getStringExtra("com.dub.app.banner_title");
		if (bannerTitle == null)
			bannerTitle = getString(R.string.coreq_title);
		bannerSecondTitle = getIntent().getStringExtra("com.dub.app.banner_secondtitle");
		if (bannerSecondTitle == null)
			bannerSecondTitle = getString(R.string.coreq_title);
		bannerThirdTitle = getIntent().getStringExtra("com.dub.app.banner_thirdtitle");
		if (bannerThirdTitle == null)
			bannerThirdTitle = getString(R.string.coreq_title);
		termNo = getIntent().getStringExtra("com.dub.app.class.termNo");
		if (CommonUtils.isBlank(termNo))
			termNo = PushNotificationStateStore.selectedTerm.getTermNo();
		// The tablet helper is acquired only for detail screens. onDestroy releases it under the
		// same test, so acquire and release stay paired.
		if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent()))
			TabletHelper.getInstance().acquire();
		setupActionHeader(bannerTitle, getString(R.string.back), this);
		CourseFormatter.loadListPropertiesByName(this, "enrollment_coreq_list");
		setHeaderButtonsVisible(false, true, false);
		emptySearchView = (TextView)findViewById(R.id.empty_search);
        emptySearchView.setVisibility(View.GONE);
		campusSpinner = (TextView)findViewById(R.id.searchable_spinner);
		View headerView = findViewById(R.id.coreq_title_id);
		TextView warningTextView = (TextView)headerView.findViewById(R.id.coreq_warning_header_text_id);
		warningTextView.setTextColor(Style.getBannerTextColor(this));
		warningTextView.setText(getString(R.string.coreq_main_drop_statement));
		TextView headingTextView = (TextView)headerView.findViewById(R.id.coreq_detail_header_text_id);
		headingTextView.setTextColor(Style.getBannerTextColor(this));
		headingTextView.setVisibility(View.VISIBLE);
		headingTextView.setText(dropMode ? getString(R.string.coreq_selected_statement) : getString(R.string.coreq_main_statement));
		headerView = findViewById(R.id.search_title_id);
        headerView.setBackgroundColor(Color.RED);
		detailHeader = (TextView)headerView.findViewById(R.id.detail_header_text_id);
		detailHeader.setTextColor(Style.getBannerTextColor(this));
		detailHeader.setVisibility(View.VISIBLE);
		listAdapter = new ClassListAdapter();
		setListAdapter(listAdapter);
		url = moduleSettings.getString("url");
		findViewById(R.id.enrollment_action_container_id).setOnClickListener(this);
		findViewById(R.id.classes_drop_action_container_id).setOnClickListener(this);
		// A LightingColorFilter with an add of 0 multiplies each icon color by the banner text
		// color, which tints the drop and enroll icons.
		LightingColorFilter colorFilter = new LightingColorFilter(Style.getBannerTextColor(this), 0);
		ImageView imageView = (ImageView)findViewById(R.id.classes_drop_action_image_id);
		Drawable drawable = getResources().getDrawable(R.drawable.drop_icon);
		drawable.setColorFilter(colorFilter);
		imageView.setImageDrawable(drawable);
		imageView = (ImageView)findViewById(R.id.enrollment_action_image_id);
		drawable = getResources().getDrawable(R.drawable.enroll_icon);
		drawable.setColorFilter(colorFilter);
		imageView.setImageDrawable(drawable);
		colorFilter = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);
		filterButton = (ImageView)findViewById(R.id.header_optional_view_id);
		drawable = getResources().getDrawable(R.drawable.icon_filter);
		drawable.setColorFilter(colorFilter);
		filterButton.setImageDrawable(drawable);
		filterButton.setVisibility(View.VISIBLE);
		filterButton.setOnClickListener(this);
		headingTextView = (TextView)findViewById(R.id.enrollment_action_text_id);
		headingTextView.setTextColor(Style.getBannerTextColor(this));
		headingTextView = (TextView)findViewById(R.id.classes_drop_action_text_id);
		headingTextView.setTextColor(Style.getBannerTextColor(this));
		// Must run after the modes are read from the intent, because the weights depend on them.
		layoutActionButtons();
        emptySection = (LinearLayout)findViewById(R.id.enrollment_empty_section_details_id);
        emptySection.setVisibility(View.GONE);
        emptySectionText = (TextView)findViewById(R.id.empty_section_details_id);
		// Cleared on every creation. Only the swap branch of onClick sets it again.
		PushNotificationStateStore.swapCoReqClass = null;
		// The base class is chosen in order of preference: tokenResult, then classToSwapIn,
		// then selectedClass.
		if (PushNotificationStateStore.tokenResult != null)
			baseClass = PushNotificationStateStore.tokenResult;
		else if(PushNotificationStateStore.classToSwapIn != null)
			baseClass = PushNotificationStateStore.classToSwapIn;
		else
			baseClass = PushNotificationStateStore.selectedClass;
		// The wait-list state of the base class changes the enroll label here and is read later by
		// the dialogs and the add task.
		if (EnrollmentsTask.isWaitListOpen(baseClass))
		{
			waitlisted = true;
			headingTextView = (TextView)findViewById(R.id.enrollment_action_text_id);
			headingTextView.setText(getString(R.string.coreq_enroll_wailist_label));
		}
		// Must run after baseClass is set, because it reads that class's classAutoEnrollList.
		loadClassLists();
		String currentName;
		// The base class header uses the enrollment_coreq field layout, which is separate from the
		// list's enrollment_coreq_list.
		CourseFormatter.loadListPropertiesByName(this, "enrollment_coreq");
		Map<Integer, ArrayList<CourseFormatter.ListField>> listFields = CourseFormatter.findListFieldsByName(this, "enrollment_coreq");
		RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.coreq_classes_list_item_id);
		View listView = relativeLayout.findViewById(R.id.classes_list_item_id);
		TextView textView1 = (TextView)listView.findViewById(R.id.courses_list_item_text1_id);
		TableLayout tableView = (TableLayout)listView.findViewById(R.id.courses_list_table_id);
		if (tableView != null)
		{
			tableView.removeAllViews();
			if (listFields == null)
				textView1.setText(baseClass.getClassTitle());
			else
			{
				for (Map.Entry<Integer, ArrayList<CourseFormatter.ListField>> entry : listFields.entrySet()) {
					ArrayList<CourseFormatter.ListField> listItems = entry.getValue();
					EnrollmentList.Enrollment item = new EnrollmentList.Enrollment(baseClass.getData());
					if (listItems.size() > 1)
					{
						String text1 = CourseFormatter.formatCourseAttribute(this, item, listItems.get(0), true);
						String text2 = CourseFormatter.formatCourseAttribute(this, item, listItems.get(1), true);
						if (listItems.get(0).position == 1)
							textView1.setText(text1);
						else
							CourseFormatter.addTableRowPair(this, tableView, R.layout.widget_flex_list_item, item, text1, text2, listItems.get(0), listItems.get(1));
					} else
					if (listItems.size() == 1)
					{
						String lineString = CourseFormatter.formatCourseAttribute(this, item, listItems.get(0), true);
						if (listItems.get(0).position == 1)
							textView1.setText(lineString);
						else
							CourseFormatter.addTableRow(this, tableView, R.layout.widget_flex_list_item, item, lineString, listItems.get(0));
					}
				}
			}
		}
		ImageView waitingImage = (ImageView)listView.findViewById(R.id.waiting_image_id);
		if (waitingImage != null)
		{
			waitingImage.setVisibility(View.GONE);
			if (waitlisted)
				waitingImage.setVisibility(View.VISIBLE);
		}
		// The header row hides its radio button, so the base class itself cannot be selected.
		RadioButton radioButton = (RadioButton)relativeLayout.findViewById(R.id.radio_selected_id);
		if (radioButton != null)
			radioButton.setVisibility(View.GONE);
		// Drop mode shows only the class that findMatchingClass finds in the earlier results, or
		// an empty list when nothing matches.
		if (dropMode)
		{
			warningTextView.setVisibility(View.VISIBLE);
			detailHeader.setText(getString(R.string.coreq_drop_statement));
			Classes.ClassEntry classData = findMatchingClass();
			// findMatchingClass must run before the clear, because it searches searchResults.
			searchResults.clear();
			if (classData != null)
				searchResults.add(classData);
			if (listAdapter != null)
				listAdapter.notifyDataSetChanged();
		} else
		{
			if (!autoEnrollClasses.isEmpty())
				detailHeader.setText(CommonUtils.isBlank(bannerThirdTitle) ? getString(R.string.coreq_autoenroll_result_statement) : bannerThirdTitle);
			else
				detailHeader.setText(CommonUtils.isBlank(bannerThirdTitle) ? getString(R.string.coreq_search_result_statement) : bannerThirdTitle);
			String career = (String)baseClass.parseData("acadCareer");
			if (CommonUtils.isBlank(career))
				career = PushNotificationStateStore.selectedTerm.getAcadCareer();
			// An empty shared list starts a fetch and raises a toast flag. A filled list is
			// reused, and the campus list is rebuilt only if it was cleared. Here the search runs
			// only when COURSE records exist and subject and catalog are set.
			if (searchResults.isEmpty())
			{
				if ((!courseClasses.isEmpty()) && !CommonUtils.isBlank(subject) && !CommonUtils.isBlank(catalogNumber)) {
					(new CoReqSearchTask(this, url, termNo, true)).execute();
					pendingDropToast = true;
				} else
				{
					(new CoReqLoadTask(this, url, termNo, baseClass, classKeys, career)).execute();
					pendingAddToast = true;
				}
			} else
			{
				// The campus list may have been cleared by back or reset while the results were
				// kept. It is rebuilt from the kept results in the same way the tasks build it.
				if (PushNotificationStateStore.stringList.isEmpty())
				{
					for (Classes.ClassEntry classData : searchResults.toArray(new Classes.ClassEntry[0])) {
						String campusName = null;
						String campusValue = classData.getString("campus");
						if (!CommonUtils.isBlank(campusValue))
						{
							for (CampusList.Campus campusEntry : PushNotificationStateStore.sortedFilterMap.values()) {
								if (campusValue.equalsIgnoreCase(campusEntry.getCampusName()))
								{
									campusName = campusEntry.getCampusDescr();
									break;
								}
							}
						}
						if (!CommonUtils.isBlank(campusName))
							if (!PushNotificationStateStore.stringList.contains(campusName))
								PushNotificationStateStore.stringList.add(campusName);
					}
					ListSorter.sortNatural(PushNotificationStateStore.stringList);
				}
				if (campusSpinner != null)
				{
					currentName = (String)campusSpinner.getTag(R.id.searchable_spinner);
					// The spinner tag comes first, then savedCampus, then the description of the
					// base class's campus.
					if (CommonUtils.isBlank(currentName) && !CommonUtils.isBlank(savedCampus))
						currentName = savedCampus;
					if (CommonUtils.isBlank(currentName))
					{
						String toFind = baseClass.getString("campus");
						for (CampusList.Campus campusEntry : PushNotificationStateStore.sortedFilterMap.values()) {
							if (!CommonUtils.isBlank(toFind) && toFind.equalsIgnoreCase(campusEntry.getCampusName())) {
								currentName = campusEntry.getCampusDescr();
								break;
							}
						}
						if (!CommonUtils.isBlank(currentName))
							campusSpinner.setTag(R.id.searchable_spinner, currentName);
					}
					// When no campus could be found, currentName is still null here and the
					// adapter refresh below sets the label.
					if (getString(R.string.all).equalsIgnoreCase(currentName))
						campusSpinner.setText((new StringBuilder(String.valueOf(getString(R.string.enrollment_all_campuses)))).append(" (").append(PushNotificationStateStore.stringList.size()).append(")").toString());
					else if (!CommonUtils.isBlank(currentName))
						campusSpinner.setText((new StringBuilder(String.valueOf(currentName))).append(" (").append(PushNotificationStateStore.stringList.size()).append(")").toString());
				}
				if (listAdapter != null)
					listAdapter.notifyDataSetChanged();
			}
		}
		// The modal frame and content views exist only in some layouts, so listeners are set only
		// when both are found.
		View frame = findViewById(R.id.tablet_modal_frame);
        View content = findViewById(R.id.tablet_modal_content);

        if (frame != null && content != null) {
            frame.setOnClickListener(this);
            // The content view gets this listener too. A tap inside it reaches the default case
            // and does not close the screen through the frame.
            content.setOnClickListener(this);
        }
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Releases only under the same test used for acquire in onCreate.
		if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent()))
			TabletHelper.getInstance().release();
	}
	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Any dialog that names this screen as its dismiss listener, such as the load error
		// dialogs, closes the screen when dismissed.
		finish();
	}
	@Override
	public void onItemClick(AdapterView<?> adapterview, View view, int i, long l)
	{
	}
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// A long press of the menu key is consumed. Other keys go to the default handling.
		if (keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress())
			return true;
		else
			return super.onKeyDown(keyCode, event);
	}
	@Override
	protected void onResume()
	{
		// Hides the empty section and shows the filter button only when there is more than one
		// campus. The spinner label stays hidden either way.
		super.onResume();
		emptySection.setVisibility(View.GONE);
		detailHeader.setVisibility(View.VISIBLE);
		if (PushNotificationStateStore.stringList.size() > 1)
		{
			filterButton.setVisibility(View.VISIBLE);
			if (campusSpinner != null)
				campusSpinner.setVisibility(View.GONE);
		} else
		{
			filterButton.setVisibility(View.GONE);
			if (campusSpinner != null)
				campusSpinner.setVisibility(View.GONE);
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		// The selection is cleared each time the screen becomes visible. getView may choose a
		// target again on the redraw below.
		targetClass = null;
		if (campusSpinner != null)
		{
			String campusVal = (String)campusSpinner.getTag(R.id.searchable_spinner);
			// savedCampus fills an empty tag once and is then cleared, so it applies to one start
			// only.
			if (CommonUtils.isBlank(campusVal) && !CommonUtils.isBlank(savedCampus))
			{
				campusSpinner.setTag(R.id.searchable_spinner, savedCampus);
				savedCampus = null;
			}
		}
		if (listAdapter != null)
			listAdapter.notifyDataSetChanged();
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Placing the toast needs laid-out views, so it waits for window focus. The flags stop it
        // from repeating on later focus changes.
        if (pendingDropToast || pendingAddToast)
        	showPositionedToast();
    }
	@Override
	public void startActivity(Intent intent)
	{
		// When a sidebar activity is registered, new intents go to it instead of being started
		// here.
		if (PushNotificationStateStore.sideBarActivity != null)
			PushNotificationStateStore.sideBarActivity.handleNewIntent(intent);
		else
			super.startActivity(intent);
	}
	/**
	 * Finds the result that belongs to the first usable record in the first non-empty list,
	 * checked in the order auto, course, class, related. Auto records match on course id and class
	 * number. The others use only records with class number 0 and match on course id. Returns null
	 * when nothing matches.
	 */
	private Classes.ClassEntry findMatchingClass()
	{
		Classes.ClassEntry foundClass = null;
		try
		{
			String itemClass;
			String itemSubject;
			String listClassNo;
			String lookUp;
			if (!autoEnrollClasses.isEmpty())
			{
				// Example: an auto record with class number 1234 and course id 5678 matches only a
				// result with that same course id and class number.
				for (Classes.ClassEntry itemData : autoEnrollClasses) {
					itemClass = (String)itemData.parseData("classNo");
					itemSubject = (String)itemData.parseData("courseId");
					if (!CommonUtils.isBlank(itemClass) && !CommonUtils.isBlank(itemSubject))
					{
						for (Classes.ClassEntry listData : searchResults) {
							lookUp = listData.getCourseId();
							listClassNo = listData.getClassNo();
							if (!CommonUtils.isBlank(lookUp) && lookUp.equalsIgnoreCase(itemSubject) && !CommonUtils.isBlank(listClassNo) && listClassNo.equalsIgnoreCase(itemClass)) {
								foundClass = listData;
								break;
							}
						}
						// Stops at the first record that produced a match.
						if (foundClass != null)
							break;
					}
				}
			} else
			if (!courseClasses.isEmpty())
			{
				// Example: a course record with class number 0 and course id 5678 matches the
				// first result with course id 5678, whatever its class number.
				for (Classes.ClassEntry itemData : courseClasses) {
					itemClass = (String)itemData.parseData("classNo");
					itemSubject = (String)itemData.parseData("courseId");
					if (!CommonUtils.isBlank(itemClass) && itemClass.equalsIgnoreCase("0") && !CommonUtils.isBlank(itemSubject))
					{
						for (Classes.ClassEntry listData : searchResults) {
							lookUp = listData.getCourseId();
							if (!CommonUtils.isBlank(lookUp) && lookUp.equalsIgnoreCase(itemSubject)) {
								foundClass = listData;
								break;
							}
						}
						if (foundClass != null)
							break;
					}
				}
			} else
			if (!classClasses.isEmpty())
			{
				for (Classes.ClassEntry itemData : classClasses) {
					itemClass = (String)itemData.parseData("classNo");
					itemSubject = (String)itemData.parseData("courseId");
					if (!CommonUtils.isBlank(itemClass) && itemClass.equalsIgnoreCase("0") && !CommonUtils.isBlank(itemSubject))
					{
						for (Classes.ClassEntry listData : searchResults) {
							lookUp = listData.getCourseId();
							if (!CommonUtils.isBlank(lookUp) && lookUp.equalsIgnoreCase(itemSubject)) {
								foundClass = listData;
								break;
							}
						}
						if (foundClass != null)
							break;
					}
				}
			} else
			if (!relatedClasses.isEmpty())
			{
				for (Classes.ClassEntry itemData : relatedClasses) {
					itemClass = (String)itemData.parseData("classNo");
					itemSubject = (String)itemData.parseData("courseId");
					if (!CommonUtils.isBlank(itemClass) && itemClass.equalsIgnoreCase("0") && !CommonUtils.isBlank(itemSubject))
					{
						for (Classes.ClassEntry listData : searchResults) {
							lookUp = listData.getCourseId();
							if (!CommonUtils.isBlank(lookUp) && lookUp.equalsIgnoreCase(itemSubject)) {
								foundClass = listData;
								break;
							}
						}
						if (foundClass != null)
							break;
					}
				}
			}
		}catch (Exception ex)
		{
			// Any exception is printed and the current match, possibly null, is returned.
			com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
		}
		return foundClass;
	}
	/**
	 * Gives the visible action button a layout weight and the other button zero width. actionCount
	 * starts at 2 and drops by one for drop or add-only mode. Example: drop mode gives count 1 and
	 * weight 1.0 on the drop container, with the enroll container at zero weight.
	 */
	private void layoutActionButtons()
	{
		int actionCount = 2;
		float weightVal = 1.0F;
		LinearLayout.LayoutParams zerolayout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.0F);
		if (dropMode)
			actionCount--;
		if (addOnlyMode)
			actionCount--;
		switch (actionCount)
		{
		default:
			break;
		case 1:
			weightVal = 1.0F;
			break;
		case 2:
			weightVal = 0.5F;
			break;
		case 3:
			weightVal = 0.33F;
			break;
		case 4:
			weightVal = 0.25F;
			break;
		}
		LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weightVal);
		// Drop mode shows only the drop button. Every other mode shows only the enroll button.
		if (dropMode)
		{
			findViewById(R.id.classes_drop_action_container_id).setLayoutParams(layout);
			findViewById(R.id.enrollment_action_container_id).setLayoutParams(zerolayout);
		} else
		{
			findViewById(R.id.classes_drop_action_container_id).setLayoutParams(zerolayout);
			findViewById(R.id.enrollment_action_container_id).setLayoutParams(layout);
		}
	}
	/**
	 * Stores the error dialog in the shared dialog field, so dismissListener recognizes it and
	 * closes it.
	 */
	private void showErrorDialog(String msg)
	{
		dialog = DialogFactory.createTwoButtonDialog(this, msg, getString(R.string.ok), null, dismissListener);
		dialog.show();
	}
	/**
	 * Shows the second banner title as a red, long toast placed near the navigator view. In both
	 * flag branches, a navigator right of the window's left edge puts the toast 5 pixels right of
	 * it and 80 up. Otherwise the toast is centered vertically on the right edge with a 25-pixel
	 * inset.
	 */
	private void showPositionedToast() {
		try
		{
			FrameLayout frame = (FrameLayout)findViewById(R.id.tablet_modal_frame);

        	DisplayMetrics metrics = new DisplayMetrics();
        	getWindowManager().getDefaultDisplay().getMetrics(metrics);
        	int screenWidth = metrics.widthPixels;
        	int frameWidth = frame.getMeasuredWidth();
        	int screenHeight = metrics.heightPixels;
        	int frameHeight = frame.getMeasuredHeight();

			View navigator = findViewById(R.id.coreq_classes_navigator_id);
			if (navigator != null)
			{
				int location[] = new int[2];
				navigator.getLocationInWindow(location);
				int coords[] = new int[2];
				navigator.getLocationOnScreen(coords);
				Toast showToast = Toast.makeText(this, bannerSecondTitle, Toast.LENGTH_LONG);
                View u = showToast.getView();
                u.setBackgroundColor( Color.RED );
                TextView v = (TextView) showToast.getView().findViewById(android.R.id.message);
                if( v != null) 
                {
                	v.setGravity(Gravity.CENTER);
                	v.setTextSize(16);
                }	                
				// The drop flag is checked first, and only one flag is cleared per call.
				if (pendingDropToast)
				{
					if (location[0] > 0)
					{
	                    // Example: a navigator at window position (300, 200) puts the toast's top
	                    // left corner at (305, 120).
	                    showToast.setGravity(Gravity.TOP | Gravity.LEFT, location[0] + 5, location[1] - 80);
	                    u.setPadding(7, 7, 7, 7);
					}
	                else
					{
						showToast.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT, 25, 0);
					}
					showToast.show();
					pendingDropToast = false;
				} else
				if (pendingAddToast)
				{
					if (location[0] > 0)
					{
	                    showToast.setGravity(Gravity.TOP | Gravity.LEFT, location[0] + 5, location[1] - 80);
	                    u.setPadding(7, 7, 7, 7);
					}
	                else
					{
						showToast.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT, 25, 0);
					}
					showToast.show();
					pendingAddToast = false;
				}
			}
		}
		catch (Exception ex)
		{
			// Errors from the lookups or the toast are printed and nothing is shown.
			com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
		}
	}
	/**
	 * Shows the success message with an information icon. After 4500 ms on the main looper, it
	 * closes the dialog and returns to the enrollment screen.
	 */
	private void showTimedDialog(String msg)
	{
		dialog = DialogFactory.createImageMessageDialog(this, msg, R.drawable.action_information);
		dialog.show();
		Handler h = new Handler(Looper.getMainLooper());
		h.postDelayed(new Runnable() {

			public void run()
			{
				// The runnable reads the static dialog field when it fires, so it closes whichever
				// dialog is current at that time.
				if (dialog != null)
					dialog.dismiss();
				returnToEnrollment();
			}
		}, 4500L);
	}
	/**
	 * Static hook that empties the shared results, the campus list and savedCampus, so the next
	 * screen starts without earlier data.
	 */
	public static void reset()
	{
		if (searchResults != null)
			searchResults.clear();
		PushNotificationStateStore.stringList.clear();
		savedCampus = null;
	}
	/**
	 * Clears the menu cache and the per-term course lists, and turns the analytics flag on.
	 */
	private void clearEnrollmentCache()
	{
		MenuCache.clearCache();
		PushNotificationStateStore.sortedCoursesByTerm.clear();
		if (!PushNotificationStateStore.isAnalyticsEnabled)
			PushNotificationStateStore.isAnalyticsEnabled = true;
	}
	/**
	 * Resets the lists, keys and campus, then sorts each record of classAutoEnrollList into a list
	 * by recordType. Each record adds its class number to the combined key. RELATED records also
	 * add it to their own key, and that key wins when set. Example: AUTO 1234, then RELATED with
	 * class 0 and course 5678, gives classKeys 5678.
	 */
	private void loadClassLists()
	{
		classKeys = null;
		autoEnrollClasses.clear();
		courseClasses.clear();
		classClasses.clear();
		relatedClasses.clear();
		campus = null;
		try
		{
			Object recordList[] = baseClass.getArray("classAutoEnrollList");
			if (recordList != null)
			{
				String finalKey = null;
				String itemKey = null;
				for (int i = 0; i < recordList.length; i++)
				{
					Hashtable jsonTable = (Hashtable)recordList[i];
					if (jsonTable != null)
					{
						String itemRecordType = (String) jsonTable.get("recordType");
						Log.e(" CoReqClassesScreen ", " itemRecordType = "+itemRecordType);
						if (!CommonUtils.isBlank(itemRecordType))
						{
							if (itemRecordType.equalsIgnoreCase("AUTO")) {
								autoEnrollClasses.add(new Classes.ClassEntry(jsonTable));
								String itemClass = (String)jsonTable.get("classNo");
								String itemSubject = (String)jsonTable.get("courseId");
								if (!CommonUtils.isBlank(itemClass)) {
									// A class number of 0 is replaced by the course id in the key.
									// A record with a blank class number adds no key.
									if (itemClass.equalsIgnoreCase("0") && !CommonUtils.isBlank(itemSubject))
										itemClass = itemSubject;
									if (!CommonUtils.isBlank(finalKey))
										finalKey = (new StringBuilder(String.valueOf(finalKey))).append("|").append(itemClass).toString();
									else
										finalKey = itemClass;
								}
							} else
							if (itemRecordType.equalsIgnoreCase("COURSE")) {
								courseClasses.add(new Classes.ClassEntry(jsonTable));
								// Each COURSE or CLASS record overwrites subject and catalog
								// number, so the last such record decides the search.
								subject = (String)jsonTable.get("subject");
								catalogNumber = (String)jsonTable.get("catalogNo");
								String itemClass = (String)jsonTable.get("classNo");
								String itemSubject = (String)jsonTable.get("courseId");
								if (!CommonUtils.isBlank(itemClass)) {
									if (itemClass.equalsIgnoreCase("0") && !CommonUtils.isBlank(itemSubject))
										itemClass = itemSubject;
									if (!CommonUtils.isBlank(finalKey))
										finalKey = (new StringBuilder(String.valueOf(finalKey))).append("|").append(itemClass).toString();
									else
										finalKey = itemClass;
								}
							} else
							if (itemRecordType.equalsIgnoreCase("CLASS")) {
								classClasses.add(new Classes.ClassEntry(jsonTable));
								subject = (String)jsonTable.get("subject");
								catalogNumber = (String)jsonTable.get("catalogNo");
								String itemClass = (String)jsonTable.get("classNo");
								String itemSubject = (String)jsonTable.get("courseId");
								if (!CommonUtils.isBlank(itemClass)) {
									if (itemClass.equalsIgnoreCase("0") && !CommonUtils.isBlank(itemSubject))
										itemClass = itemSubject;
									if (!CommonUtils.isBlank(finalKey))
										finalKey = (new StringBuilder(String.valueOf(finalKey))).append("|").append(itemClass).toString();
									else
										finalKey = itemClass;
								}
							} else
							if (itemRecordType.equalsIgnoreCase("RELATED")) {
								relatedClasses.add(new Classes.ClassEntry(jsonTable));
								String itemClass = (String)jsonTable.get("classNo");
								String itemSubject = (String)jsonTable.get("courseId");
								if (!CommonUtils.isBlank(itemClass)) {
									if (itemClass.equalsIgnoreCase("0") && !CommonUtils.isBlank(itemSubject))
										itemClass = itemSubject;
									if (!CommonUtils.isBlank(itemKey))
										itemKey = (new StringBuilder(String.valueOf(itemKey))).append("|").append(itemClass).toString();
									else
										itemKey = itemClass;
									if (!CommonUtils.isBlank(finalKey))
										finalKey = (new StringBuilder(String.valueOf(finalKey))).append("|").append(itemClass).toString();
									else
										finalKey = itemClass;
								}
							}
							// classKeys is recomputed after every record. As long as no RELATED
							// key exists, it is the combined key so far.
							if (!CommonUtils.isBlank(itemKey))
								classKeys = itemKey;
							else
							if (!CommonUtils.isBlank(finalKey))
								classKeys = finalKey;
						}
					}
				}

				// Campus is set only when COURSE records exist, which in turn adds the campus and
				// fill criteria to the search.
				if (!courseClasses.isEmpty())
					campus = baseClass.getString("campus");
			}
		}
		catch(Exception ex) {
			// A failure partway through leaves the lists and keys as far as they were filled.
			com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
		}
	}
	/**
	 * Searches for the term's classes by subject and catalog number, keeping only classes with
	 * room. searchPage runs in the background and showSearchResults runs on the main thread.
	 */
	private static class CoReqSearchTask extends EnrollmentsTask.SearchTask
	{
		private Dialog progressDialog;
		private JsonRecord searchCriteria;
		private TabletCoReqClassesScreen screen;
		private String termNo;
		private boolean flag;
		public CoReqSearchTask(TabletCoReqClassesScreen context, String url, String inst, boolean _flag) {
			// The third argument is stored as the term number used in the criteria.
			super(context, url, _flag, 1);
			screen = context;
			termNo = inst;
			flag = _flag;
		}

        /**
         * Puts institution, term, subject and catalog number under searchparameters. Campus and
         * fill=1 are added only when campus is set.
         */
        private void buildSearchCriteria() {
        	Hashtable table = new Hashtable();
            new JsonRecord(new Hashtable()).setString("institution", TabletEnrollmentScreen.getInstitution());
            table.put("institution", TabletEnrollmentScreen.getInstitution());
            table.put("termNo", termNo);
            table.put("subject", screen.subject);
            table.put("catalogNo", screen.catalogNumber);
            if (!CommonUtils.isBlank(screen.campus))
            {
                table.put("campus", screen.campus);
                table.put("fill", "1");
            }
            searchCriteria = new JsonRecord(new Hashtable());
            try {
            	searchCriteria.setTable("searchparameters", table);
            } catch (Throwable t) {
            	com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(t);
            }
            Log.e(" Search Criteria == ", searchCriteria.toString());
        }
		@Override
		protected List<Classes.ClassEntry> searchPage(Object... args) {
			List<Classes.ClassEntry> classData = new ArrayList<Classes.ClassEntry>();
			buildSearchCriteria();
			if (searchCriteria != null)
			{
				// query is the base URL held by the inherited search task. The search path is
				// appended to it.
				String searchUrl = (new StringBuilder(String.valueOf(query))).append("/search").toString();
				if (!CommonUtils.isBlank(screen.campus))
					searchUrl = (new StringBuilder(String.valueOf(searchUrl))).append("?").append("fill").append("=").append(1).toString();
				Request request = new Request(searchUrl, AuthCredentials.getInstance());
				request.setCacheMode(1);
				request.setBufferSize(2009);
				request.setPayload(searchCriteria);
				// Waits up to three times the configured request timeout.
				Response response = ResponseStatus.fetchResponse(request, AppConfig.requestTimeout * 3L);
				if (response != null)
				{
					if (!response.isError())
					{
						Classes.ClassEntry newData[] = Classes.wrap(response.getModel()).getClasses();
						// count is set to the number of classes returned, before any are filtered
						// out.
						count = newData.length;
						int itemLen = newData.length;
						for (int x = 0; x < itemLen; x++)
						{
							Classes.ClassEntry classEntry = newData[x];
							String enrollTotal = classEntry.getEnrollmentTotal();
							String enrollLimit = classEntry.getEnrollmentCap();
							String waitlistTotal = classEntry.getWaitListTotal();
							String waitlistLimit = classEntry.getWaitListCap();
							int itemEnrolled = 0;
							if (!CommonUtils.isBlank(enrollTotal))
								itemEnrolled = Integer.parseInt(enrollTotal);
							int itemEnrollLimit = 0;
							if (!CommonUtils.isBlank(enrollLimit))
								itemEnrollLimit = Integer.parseInt(enrollLimit);
							int itemWaitEnrolled = 0;
							if (!CommonUtils.isBlank(waitlistTotal))
								itemWaitEnrolled = Integer.parseInt(waitlistTotal);
							int itemWaitLimit = 0;
							if (!CommonUtils.isBlank(waitlistLimit))
								itemWaitLimit = Integer.parseInt(waitlistLimit);
							// keep classes with open seats or an open wait list
							if ((itemEnrolled < itemEnrollLimit) || (itemEnrolled >= itemEnrollLimit && itemWaitEnrolled < itemWaitLimit))
							{
								// Example: 30 enrolled of 30 with 2 of 5 waiting passes with
								// waitilistCode 1. 25 of 30 with 5 of 5 waiting passes with code
								// 0. Blank counts read as 0, so a class with no limits at all is
								// dropped.
								if (itemWaitEnrolled < itemWaitLimit)
									classEntry.setInt("waitilistCode", 1);
								else
									classEntry.setInt("waitilistCode", 0);
								classData.add(classEntry);
							}
						}
					} else
					{
						// An error response or a timeout is logged, and the empty list is
						// returned.
						DateParser.logError((new StringBuilder("Error: ")).append(response.getRawBody()).append("\nFrom: ").append(query).toString());
					}
				}
				else
					DateParser.logError((new StringBuilder("Timed out waiting for a response from the network.\nFrom: ")).append(query).toString());
			}
			return classData;
		}
		/**
		 * Handles the campus list and preselection the same way CoReqLoadTask does. When there is
		 * more than one campus, it also switches the detail header to the all-corequisites
		 * message.
		 */
		protected void showSearchResults(List<Classes.ClassEntry> result)
		{

			if (screen.isFinishing())
				return;
			screen.showProgress(false);
			if (result != null && result.size() > 0)
			{
				String campusValue = null;
				String campusName = null;
				boolean isOK = true;
				searchResults = new ArrayList<Classes.ClassEntry>(result);
				for (Classes.ClassEntry classData : searchResults.toArray(new Classes.ClassEntry[0])) {
					String campusDescr = null;
					campusValue = classData.getString("campus");
					if (!CommonUtils.isBlank(campusValue))
					{
						for (CampusList.Campus campusEntry : PushNotificationStateStore.sortedFilterMap.values()) {
							if (campusValue.equalsIgnoreCase(campusEntry.getCampusName()))
							{
								campusDescr = campusEntry.getCampusDescr();
								break;
							}
						}
					}
					if (!CommonUtils.isBlank(campusDescr))
						if (!PushNotificationStateStore.stringList.contains(campusDescr))
							PushNotificationStateStore.stringList.add(campusDescr);
				}
				ListSorter.sortNatural(PushNotificationStateStore.stringList);
				campusValue = screen.baseClass.getString("campus");
				campusName = null;
				if (!CommonUtils.isBlank(campusValue))
				{
					for (CampusList.Campus campusEntry : PushNotificationStateStore.sortedFilterMap.values()) {
						if (campusValue.equalsIgnoreCase(campusEntry.getCampusName()))
						{
							campusName = campusEntry.getCampusDescr();
							break;
						}
					}
				}
				if (CommonUtils.isBlank(campusName) || !PushNotificationStateStore.stringList.contains(campusName))
					isOK = false;
				if (isOK)
				{
					screen.campusSpinner.setTag(R.id.searchable_spinner, campusName);
					screen.campusSpinner.setText((new StringBuilder(String.valueOf(campusName))).append(" (").append(PushNotificationStateStore.stringList.size()).append(")").toString());
				} else
					screen.campusSpinner.setTag(R.id.searchable_spinner, null);
				screen.listAdapter.notifyDataSetChanged();
			} else
			{
				screen.emptySearchView.setVisibility(View.VISIBLE);
			}
			if (PushNotificationStateStore.stringList.size() > 1)
			{
				screen.filterButton.setVisibility(View.VISIBLE);
				screen.campusSpinner.setVisibility(View.GONE);
				screen.detailHeader.setText(screen.getString(R.string.enroll_low_msg_all_corequisites));
			} else
			{
				screen.filterButton.setVisibility(View.GONE);
				screen.campusSpinner.setVisibility(View.GONE);
			}
		}
		@Override
		protected Object doInBackground(Object data[])
		{
			// The background step runs this screen's search in place of the inherited one.
			return searchPage(data);
		}
		@Override
		protected void onPostExecute(Object result) {
			showSearchResults((List<Classes.ClassEntry>)result);
		}
		@Override
		protected void onPreExecute()
		{
			screen.emptySearchView.setVisibility(View.GONE);
			screen.showProgress(true);
			// Empties the shared results before the request. The adapter keeps its last copy until
			// it is next refreshed.
			searchResults.clear();
		}
		@Override
		protected void onProgressUpdate(Object... progress) {
			// Shows at most one unable-to-load dialog. Dismissing it finishes the screen through
			// onDismiss.
			if (progress == null && !screen.isFinishing() && (progressDialog == null || !progressDialog.isShowing()))
			{
				progressDialog = DialogFactory.createTwoButtonDialog(screen, screen.getString(R.string.unable_class_msg), screen.getString(R.string.close), null, null);
				progressDialog.setOnDismissListener(screen);
				progressDialog.show();
			}
		}
	}
}
