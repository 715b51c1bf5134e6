/*
 * Shows the tablet detail pane for a course announcement, discussion or assignment, filling views
 * that it looks up in the host activity rather than in its own inflated layout. The host calls
 * showAnnouncements, showDiscussion or showAssignments. Each reads its list from
 * PushNotificationStateStore, swaps between the content container and the empty view, and renders
 * element 0 into the shared title, date and description WebView. A two-button footer is sized by
 * setLinkWeights or resetLinkWeights. Its taps reach onClick, which opens the link screen or, once
 * calendar permission is held, prompts for CalendarTask to write the due date as an event. The
 * mode flags and linkUrl are fields shared across these calls.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.Assignments.Assignment;
import com.c.a.courses.Feed.FeedEntry;
import com.campus.app.core.DateParser;
import com.c.a.util.CommonUtils;
import com.c.a.util.ObjectList;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore.NotificationAction;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.CalendarEventWriter;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.ImageLoader;
import com.renrilor.south.florida.mobile.campuslife.tasks.GenericTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.MimeTypeTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.renrilor.south.florida.mobile.campuslife.ui.ActivityListener;
import com.renrilor.south.florida.mobile.campuslife.ui.DiscussionCallbacks;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Hashtable;

import static com.c.a.util.CommonUtils.isBlank;

public class TabletCoursesDetailsFragment extends Fragment implements View.OnClickListener, DiscussionCallbacks {

	/**
	 * Calendar-button container for assignments, looked up and given a click listener in
	 * showAssignments; showAssignment changes its visibility, so showAssignments must run first.
	 */
	private LinearLayout assignmentLinkContainer;

	/**
	 * Matched case-insensitively by parseBoolean.
	 */
	protected static String trueValue = "true";

	/**
	 * Host activity, cast in onAttach.
	 */
	private ActivityListener listener;

	/**
	 * Latest MimeTypeTask started from a tap inside the assignment description; each tap replaces
	 * it, and onStop cancels only this one.
	 */
	private MimeTypeTask urlTask;
	/**
	 * Target of a tap on the link container, taken from the first announcement or the first
	 * assignment; blank or null means the tap only logs an analytics event.
	 */
	private String linkUrl;

	private boolean initialized = false;

	/**
	 * Stays 0 unless set elsewhere; a nonzero value makes each show method return before touching
	 * any view.
	 */
	private int selectedId;

	/**
	 * Only element 0 is ever displayed.
	 */
	private FeedEntry[] announcements;

	private Assignment[] assignments;

	/**
	 * The host activity, cast in onAttach; loads remote images into the announcement image view.
	 */
	private ImageLoader imageLoader = null;

	/**
	 * Starts true and is only ever set to false, in onActivityCreated or showAssignments, when the
	 * matching config flag is not "true"; it stays false for the rest of the fragment's life.
	 */
	private boolean linksEnabled = true;

	/**
	 * Mode flags for onClick's analytics, checked in that order; showDiscussion sets both
	 * isDiscussion and isAnnouncement, so the discussion event wins.
	 */
	private boolean isAssignment = false, isAnnouncement = false, isDiscussion = false;

	/**
	 * Placeholder image for announcements; -1 hides the image view instead.
	 */
	private int imageResId;

	/**
	 * Gives "Today" for times from 12:01 AM today up to now, "Yesterday" for 12:01 AM to 11:59:59
	 * PM of the previous day, and otherwise the date formatted in GMT. With now at 3:00 PM: 9:00
	 * AM today gives Today, 10:00 PM yesterday gives Yesterday, and 12:00:30 AM today or any
	 * future time falls through to the formatted date.
	 */
	private String formatRelativeDate(long parsedDate){
		String relativeDate = "";
		Calendar cal = Calendar.getInstance();
		long now = cal.getTimeInMillis();

		// HOUR is the 12-hour field, so AM_PM must also be pinned to AM to land on midnight's
		// hour.
		cal.set(Calendar.HOUR, 0);
		cal.set(Calendar.MINUTE, 1);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.AM_PM, Calendar.AM);
		long todayBeginTime = cal.getTimeInMillis();

		// Starts from the saved now minus one day because cal was already moved to this morning.
		cal.setTimeInMillis(now - DateUtils.DAY_IN_MILLIS);
		cal.set(Calendar.HOUR, 0);
		cal.set(Calendar.MINUTE, 1);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.AM_PM, Calendar.AM);
		long yesterdayBeginTime = cal.getTimeInMillis();
		cal.set(Calendar.HOUR, 11);
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.AM_PM, Calendar.PM);
		long yesterdayEndTime = cal.getTimeInMillis();

		String dateFormat = "M/d/yy hh:mm aa zz";
		if(parsedDate >= todayBeginTime && parsedDate <= now){
			relativeDate = "Today";
		}
		else if(parsedDate >= yesterdayBeginTime && parsedDate <= yesterdayEndTime){
			relativeDate = "Yesterday";
		}
		else{
			relativeDate = CommonUtil.formatGmtDate(dateFormat, parsedDate);
		}
		return relativeDate;
	}

	// Replaces the folder and attachment markers in the description with readable labels.
	private String rewriteContent(String description){
		// Kept so that any failure, such as a missing string resource, returns the input
		// unchanged.
		String original = description;
		try{
			String folderTag = getString(R.string.folder_key_string);
			String folderTagLabel = getString(R.string.folder_string);
			String attachmentsTag = getString(R.string.attachments_key_string);
			String attachmentsLabel = "<br/><b>" + getString(R.string.blackboard_attachments_msg) + "</b><br/><br/>" + getString(R.string.attachments_string)+ "<br/>";
			String attachmentsTag2 = "<br/><b>" + getString(R.string.blackboard_attachments_msg) + "</b><br/><br/>" + getString(R.string.attachments_string)+ "<br/><a href=\"@X@EmbeddedFile";



			int index = -1;

			index = description.indexOf(folderTag); 
			if(index > -1){
				description = description.replace(folderTag, folderTagLabel);
			}

			// Every attachments marker becomes the full label. Only when there is none does the
			// first embedded-file anchor get the attachments heading inserted before it, so the
			// heading appears at most once on that path.
			index = description.indexOf(attachmentsTag); 
			if(index > -1){
				description = description.replace(attachmentsTag, attachmentsLabel);
			}
			else{
				index = description.indexOf("<a href=\"@X@EmbeddedFile"); 
				if(index > -1){
					description = description.replaceFirst("<a href=\"@X@EmbeddedFile",attachmentsTag2);
				}
			}

		}
		catch(Exception ex){
			ThrowableExtension.printStackTrace(ex);
			description = original;
		}
		return description;
	}

	
	/**
	 * Marks the entry read by its uniqueKey, then lets updateLinkVisibility set linkUrl. That
	 * order matters: with blank content, loadLinkUrl shows that URL in the description WebView
	 * instead of rendering the entry.
	 */
	private void showItem(FeedEntry item){
		if(item != null){
			String uniqueId = item.getString("uniqueKey");
			if (!CommonUtils.isBlank(uniqueId)) {
				Context context = getContext();
				PushNotificationStateStore.applyNotificationAction(context, Analytics.category, NotificationAction.READ, uniqueId);
			}
		}

		updateLinkVisibility();
		if(isBlank(item.getContent())){
			loadLinkUrl();
		}else{
			showAnnouncement(item);
		}
	}


	/**
	 * Blank input returns the default; anything else is true only for "true" in any case. So
	 * "TRUE" gives true, "yes" gives false, and null gives defaultV.
	 */
	public static boolean parseBoolean(String value, boolean defaultV){
		if(isBlank(value))return defaultV;
		return trueValue.equalsIgnoreCase(value);
	}


	/**
	 * Renders the entry's content as HTML into the headline view. The date comes from
	 * getTimestamp, falling back to parsing pubDate, and stays empty if both give 0.
	 */
	private void showAnnouncement(FeedEntry item){
		String uniqueId = item.getString("uniqueKey");
		if (!CommonUtils.isBlank(uniqueId)) {
			PushNotificationStateStore.applyNotificationAction(getActivity(), Analytics.category, NotificationAction.READ, uniqueId);
		}
		String headling = item.getContent();
		TextView headlineTextView = (TextView) getActivity().findViewById(R.id.news_detail_title_id);
		headlineTextView.setText(Html.fromHtml(headling));

		ImageView imageView = (ImageView) getView().findViewById(R.id.courses_detail_image_id);
		// The placeholder is set first and then replaced by a remote image: the "image" field if
		// it starts with http, otherwise an enclosure whose type contains "image".
		if(imageResId != -1){
			imageView.setImageResource(imageResId);
			imageView.setVisibility(View.VISIBLE);

			if(!CommonUtils.isBlank(item.getString("image")) && (item.getString("image").startsWith("http"))){
				imageLoader.loadImage(item.getString("image"), imageView);
			}
			else if(!CommonUtils.isBlank(item.getEnclosureUrl())
					&& !CommonUtils.isBlank(item.getEnclosureType())
					&& item.getEnclosureType().indexOf("image") >= 0){
				imageLoader.loadImage(item.getEnclosureUrl(), imageView);
			}
		}
		else{
			imageView.setVisibility(View.GONE);
		}

		long parsedDate = item.getTimestamp();
		if(parsedDate == 0L){
			parsedDate = DateParser.parseDateMillis(item.getString("pubDate"));
		}

		String formattedDate = (parsedDate == 0L) ? "" : formatRelativeDate(parsedDate);

		TextView dateTextView = (TextView) getActivity().findViewById(R.id.news_detail_date_id);
		dateTextView.setText(formattedDate);

		String description = item.getDescription();
		if(!isBlank(description)){
			getActivity().findViewById(R.id.news_detail_description_id).setVisibility(View.VISIBLE);
			try{
				// Decode failures are ignored and the raw description is used.
				description = URLDecoder.decode(description);
			} catch(Exception ex){}
			description = "<font color=\"#939393\">" + description + "</font>";
			WebView mWebView = (WebView) getActivity().findViewById(R.id.news_detail_description_id);
			mWebView.removeAllViews();

			String url = null;
			if(description.contains("<img")){
				url = "http://google.com";
			}

			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.loadDataWithBaseURL(url, description, "text/html", "UTF-8", null);

		}else{
			getActivity().findViewById(R.id.news_detail_description_id).setVisibility(View.GONE);
		}
	}

	/**
	 * Starts from getLink(). If a "links" list exists, its first entry always overrides, and each
	 * later entry typed text/html overrides again, so the last text/html entry wins. For [pdf A,
	 * html B, html C] the result is C. An entry with no "link" value yields null.
	 */
	private String getItemLink(FeedEntry item){
		String link = item.getLink();
		ObjectList links = (ObjectList) item.get("links");

		if(links != null){
			Object[] linkList = links.toArray();
			for(int index = 0; index < linkList.length; index++){
				Hashtable ht = (Hashtable) linkList[index];
				Object theType = ht.get("type");
				if(index == 0 || ((theType != null) && (theType.toString().equals("text/html")))){
					link = ht.get("link") == null ? null: ht.get("link").toString();
				}
			}
		}
		return link;
	}

	/**
	 * Shows only assignments[0]. When DueDateLong is 0 or less and DueDate is null or the literal
	 * "null", the date is cleared and the calendar button hidden, since there is nothing to save.
	 */
	private void showAssignment(){
		if(assignments.length > 0){
			String title = assignments[0].getTitle();
			if(isBlank(title)){
				title = "";
			}
			TextView headlineTextView = (TextView) getActivity().findViewById(R.id.news_detail_title_id);
			headlineTextView.setText(title);

			String theDate = assignments[0].getString("DueDate");
			long parsedDate = assignments[0].getLong("DueDateLong");

			if(parsedDate <= 0 && (theDate == null || theDate.equals("null"))){
				TextView dateTextView = (TextView) getActivity().findViewById(R.id.news_detail_date_id);
				dateTextView.setText("");
				assignmentLinkContainer.setVisibility(View.GONE);
			}else{
				// A stored millisecond value is used directly; only 0 falls back to parsing the
				// DueDate string.
				if(parsedDate == 0L){
					parsedDate = DateParser.parseDateMillis(theDate);
				}

				String formattedDate = (parsedDate == 0L) ? "" : CommonUtil.formatGmtDate("MMM dd, yyyy hh:mm a z", parsedDate);

				TextView dateTextView = (TextView) getActivity().findViewById(R.id.news_detail_date_id);
				dateTextView.setText(getString(R.string.due_string) + ": " + formattedDate);
				assignmentLinkContainer.setVisibility(View.VISIBLE);
			}

			String description = assignments[0].getDescription();
			if(!isBlank(description)){
				getActivity().findViewById(R.id.news_detail_description_id).setVisibility(View.VISIBLE);
				try{
					description = URLDecoder.decode(description);
				}catch(Exception ex){
					ThrowableExtension.printStackTrace(ex);
				}
				// Runs after decoding so the markers are matched in the decoded text; a failure
				// leaves the decoded text in place.
				try{
					description = rewriteContent(description);
				}catch(Exception ex){
					ThrowableExtension.printStackTrace(ex);
				}
				description = "<font color=\"#939393\">" + description + "</font>";
				WebView mWebView = (WebView) getActivity().findViewById(R.id.news_detail_description_id);
				mWebView.removeAllViews();
				mWebView.clearView();

				mWebView.getSettings().setJavaScriptEnabled(true);
				// Routes link taps in the description to a MimeTypeTask instead of navigating
				// inside this WebView.
				WebViewClient client = new LinkWebViewClient();
				mWebView.setWebViewClient(client);
				mWebView.loadDataWithBaseURL(null, description, "text/html", "UTF-8", null);
			}else{
				// INVISIBLE keeps the WebView's space in the layout, whereas the announcement path
				// uses GONE.
				getActivity().findViewById(R.id.news_detail_description_id).setVisibility(View.INVISIBLE);
			}
			linkUrl = assignments[0].getUrl();

			LinearLayout linkContainer = (LinearLayout) getActivity().findViewById(R.id.news_link_container_id);

			// With no link or links disabled, linkUrl is cleared and the weights reset so the
			// calendar button takes the whole footer.
			if(!linksEnabled || isBlank(linkUrl)){
				linkUrl = null;
				resetLinkWeights();

			}else{
				linkContainer.setOnClickListener(this);
			}
		}
	}

	/**
	 * Loads linkUrl into the description WebView, zoomable but without on-screen zoom buttons,
	 * starting at 60 percent scale; a blank URL leaves the view as it is.
	 */
	private void loadLinkUrl(){
		String url = linkUrl;

		if(isBlank(url)){
			return;
		}

		WebView mWebView = (WebView) getActivity().findViewById(R.id.news_detail_description_id);
		mWebView.getSettings().setBuiltInZoomControls(true);
		mWebView.getSettings().setDisplayZoomControls(false); 
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setDomStorageEnabled(true);
		mWebView.setInitialScale(60);

		mWebView.loadUrl(url);
	}

	/**
	 * Reads the link from announcements[0] and changes only one container. If the link is blank,
	 * disabled or not a web URL, the whole footer is hidden; otherwise the link container is shown
	 * and made clickable.
	 */
	private void updateLinkVisibility(){

		linkUrl = getItemLink(announcements[0]);

		int visibility = View.VISIBLE;
		ViewGroup linkContainer;
		if(isBlank(linkUrl) || !linksEnabled || !Patterns.WEB_URL.matcher(linkUrl).matches()){
			linkContainer = (LinearLayout) getActivity().findViewById(R.id.course_detail_footer_id);
			visibility = View.GONE;
		}else{
			linkContainer = (LinearLayout) getActivity().findViewById(R.id.news_link_container_id);
			linkContainer.setOnClickListener(this);
		}
		linkContainer.setVisibility(visibility);
	}

	/**
	 * Confirms before writing to the calendar. The positive button runs CalendarTask on the thread
	 * pool for the first assignment and the negative button just dismisses; any other button id
	 * returns without dismissing.
	 */
	private void promptAddToCalendar(){
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which){
				switch (which){
				case Dialog.BUTTON_POSITIVE:
					(new CalendarTask()).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, new Assignment[]{assignments[0]});
					break;

				case Dialog.BUTTON_NEGATIVE:
					break;

				default:
					return;
				}
				dialog.dismiss();
			}
		};

		Dialog confirmDialog = DialogFactory.createTwoButtonDialog(
				getActivity(),
				getString(R.string.ask_for_add_assignment_to_calendar),
				getString(R.string.save_to_cal),  
				getString(R.string.cancel),  
				listener);
		confirmDialog.show();
	}

	public void showAssignments(){
		// Set before the early return, so the mode is recorded even when nothing is redrawn.
		isAssignment = true;
		if(isItemSelected()){
			return;
		}

		try{

			// Equal weights so the link and calendar buttons share the footer; showAssignment may
			// then hand it all to the calendar button.
			setLinkWeights(true);
			// A missing or non-"true" setting disables the link button for this mode.
			if(!parseBoolean(ModuleConfig.calendarSettings.getResource().getString("assignmentsbuttonvisible"), false)){ 
				linksEnabled = false;
			}

			if(PushNotificationStateStore.assignmentsToShow == null){
				assignments = new Assignment[0];
			}else{
				assignments = PushNotificationStateStore.assignmentsToShow;
			}

			RelativeLayout contentContainer = (RelativeLayout) getActivity().findViewById(R.id.course_framework_container_id);
			LinearLayout emptyContent = (LinearLayout) getActivity().findViewById(R.id.course_details_empty);

			getActivity().findViewById(R.id.course_detail_footer_id).setVisibility(View.VISIBLE);
			TextView linkActionText = (TextView) getActivity().findViewById(R.id.link_action_text_id);
			linkActionText.setTextColor(Style.getActionbarOverflowColor(getActivity()));
			linkActionText.setText(getString(R.string.view_assignment));
			TextView assignmentActionText = (TextView) getActivity().findViewById(R.id.assignment_action_text_id);
			assignmentActionText.setTextColor(Style.getActionbarOverflowColor(getActivity()));
			assignmentActionText.setText(getString(R.string.courses_save_assignment_label));

			assignmentLinkContainer = (LinearLayout) getActivity().findViewById(R.id.assignment_link_container_id);
			assignmentLinkContainer.setOnClickListener(this);

			// Any exception below is only printed, which can leave the views partly updated.
			if(assignments != null && assignments.length > 0){
				contentContainer.setVisibility(View.VISIBLE);
				emptyContent.setVisibility(View.GONE);
				showAssignment();
			}
			else{
				getActivity().findViewById(R.id.course_detail_footer_id).setVisibility(View.GONE);
				contentContainer.setVisibility(View.GONE);
				emptyContent.setVisibility(View.VISIBLE);
			}
		}
		catch(Exception ex){
			ThrowableExtension.printStackTrace(ex);
		}
	}

	/**
	 * Sets the discussion flag and then takes the announcement path unchanged.
	 */
	public void showDiscussion(int imageResId){
		isDiscussion = true;
		showAnnouncements(imageResId);
	}

	@Override
	public void loadSection(String val, String type, boolean isParent, boolean isReference){

	}

	/**
	 * The 0 width with a weight makes each container's width come from its weight. With fullFirst
	 * true both get weight 1, splitting the footer in half apart from the link's 10 px right
	 * margin. With false the link gets weight 2 and the calendar button 0, so the link takes the
	 * whole footer.
	 */
	public void setLinkWeights(boolean fullFirst){
		LinearLayout.LayoutParams params1;
		LinearLayout.LayoutParams params2;

		if(fullFirst){
			params1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
			params1.rightMargin = 10;
			getActivity().findViewById(R.id.news_link_container_id).setLayoutParams(params1);
			params2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1);
		}else{
			params2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0);
			params1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2);
			getActivity().findViewById(R.id.news_link_container_id).setLayoutParams(params1);
		}
		getActivity().findViewById(R.id.assignment_link_container_id).setLayoutParams(params2);
	}

	public void showAnnouncements(int imageResId){
		isAnnouncement = true;
		// Stored before the early return so showAnnouncement can read it later.
		this.imageResId = imageResId;
		if(isItemSelected()){
			return;
		}

		try{
			// Announcements have no calendar action, so the link button gets the full footer.
			setLinkWeights(false);
			String layout = null;

			if(!isBlank(layout) && layout.equalsIgnoreCase("Notification")){
				announcements = PushNotificationStateStore.announcementList.toArray(new FeedEntry[0]);
			}else{
				announcements = PushNotificationStateStore.pendingAnnouncements.toArray(new FeedEntry[0]);
			}

			RelativeLayout contentContainer = (RelativeLayout) getActivity().findViewById(R.id.course_framework_container_id);
			LinearLayout emptyContent = (LinearLayout) getActivity().findViewById(R.id.course_details_empty);

			getActivity().findViewById(R.id.course_detail_footer_id).setVisibility(View.VISIBLE);
			TextView linkActionText = (TextView) getActivity().findViewById(R.id.link_action_text_id);
			linkActionText.setTextColor(Style.getActionbarOverflowColor(getActivity()));
			linkActionText.setText(getString(R.string.take_action));

			if(announcements != null && announcements.length > 0){
				contentContainer.setVisibility(View.VISIBLE);
				emptyContent.setVisibility(View.GONE);
				showItem(announcements[0]);
			}
			else{
				getActivity().findViewById(R.id.course_detail_footer_id).setVisibility(View.GONE);
				contentContainer.setVisibility(View.GONE);
				emptyContent.setVisibility(View.VISIBLE);
			}
		}
		catch(Exception ex){
			ThrowableExtension.printStackTrace(ex);
		}
	}

	/**
	 * Gate used by every show method; see selectedId.
	 */
	protected boolean isItemSelected(){
		return selectedId != 0;
	}

	/**
	 * Opposite of setLinkWeights(false): the calendar button takes the whole footer and the link
	 * button shrinks to nothing.
	 */
	public void resetLinkWeights(){
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0);
		LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2);
		getActivity().findViewById(R.id.news_link_container_id).setLayoutParams(params1);
		getActivity().findViewById(R.id.assignment_link_container_id).setLayoutParams(params2);
	}

	@Override
	public void onDataChanged(){

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState){
		super.onActivityCreated(savedInstanceState);

		// Clears any earlier mode, and the calls below start with the empty view and a hidden
		// footer until a show method runs.
		isAssignment = false;
		isAnnouncement = false;
		isDiscussion = false;

		// Links stay enabled only when this setting is "true" in any case.
		if(!parseBoolean(ModuleConfig.calendarSettings.getResource().getString("announcementsbuttonvisible"), false)){
			linksEnabled = false;
		}

		RelativeLayout contentContainer = (RelativeLayout) getActivity().findViewById(R.id.course_framework_container_id);
		LinearLayout emptyContent = (LinearLayout) getActivity().findViewById(R.id.course_details_empty);
		ViewGroup linkContainer = (LinearLayout) getActivity().findViewById(R.id.news_link_container_id);

		if(linkContainer != null){
			linkContainer.setOnClickListener(this);
		}
		getActivity().findViewById(R.id.course_detail_footer_id).setVisibility(View.GONE);
		contentContainer.setVisibility(View.GONE);
		emptyContent.setVisibility(View.VISIBLE);
	}


	@Override
	public void onAttach(Activity activity){
		super.onAttach(activity);
		try{
			listener = (ActivityListener) activity;
			imageLoader = (ImageLoader) activity;
		}
		catch(ClassCastException e){
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}

	@Override
	public void onClick(View v){
		switch(v.getId()){
		case R.id.news_link_container_id:
			
			if(!isBlank(linkUrl)){
				Intent intent = new Intent(getActivity(), TabletNewsWebScreen.class);
				intent.putExtra("com.dub.app.banner_title", getString(R.string.detail));
				intent.putExtra("com.dub.app.web_url", linkUrl);
				intent.putExtra("com.dub.app.class.displayDetails", 0);
				// SINGLE_TOP with CLEAR_TOP reuses an existing web screen on the back stack
				// instead of stacking another copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			}

			if (isDiscussion) {
				Analytics.getInstance().trackEvent("View Discussion Link"); 
			} else if (isAnnouncement) { 
				Analytics.getInstance().trackEvent("Courses View Announcement"); 
			} else if (isAssignment) { 
				Analytics.getInstance().trackEvent("View Assignment Link");
			}
			break;
		case R.id.assignment_link_container_id:
			
			if(Util.hasCalendarPermission(getActivity().getParent())){
				promptAddToCalendar();
			} else{
				// Request code 205 is the one onRequestPermissionsResult waits for.
				ActivityCompat.requestPermissions(getActivity().getParent(), new String[]{Manifest.permission.WRITE_CALENDAR}, 205);
			}
			break;
		}
	}


	/**
	 * Both overrides, the request-based one from API 24 and the older string one, hand the URL to
	 * a new MimeTypeTask and return true so the WebView never loads the link itself.
	 */
	private class LinkWebViewClient extends WebViewClient {

		private boolean openLinkInTask(Uri url) {
			urlTask = new MimeTypeTask(getActivity(), url);
			urlTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}
		@TargetApi(24)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return openLinkInTask(request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return openLinkInTask(Uri.parse(url));
		}

	}

	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		Log.e("TabletCourses", " TabletCoursesDetailFragment onRequestPermissionsResult : requestCode = "+ requestCode);

		switch (requestCode) {

			case 205: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					promptAddToCalendar();
				}
				break;
			}
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View v = inflater.inflate(R.layout.widget_course_detail_view, null);




		return v;
	}

	@Override
	public void onResume(){
		super.onResume();
	}

	@Override
	public void onStop(){
		super.onStop();
		if (urlTask != null && !urlTask.isCancelled()) {
			urlTask.cancel(true);
		}
	}

	/**
	 * onPreExecute shows a non-cancelable progress dialog, doInBackground writes the events, and
	 * onPostExecute closes that dialog and shows the result.
	 */
	public class CalendarTask extends GenericTask {
		private Dialog progressDialog = null;
		private int processedCount = 0;

		/**
		 * Each assignment gets its own writer with a 30-minute event starting at the parsed
		 * DueDate string; 1800000 ms is 30 × 60 × 1000. An assignment whose date doesn't parse to
		 * a positive value is skipped silently and still counts toward success. An exception stops
		 * the loop and returns false, leaving any events already inserted in place.
		 */
		protected Boolean addAssignmentsToCalendar(Assignment... assignments){
			try{
				for(Assignment assignment : assignments){

					CalendarEventWriter writer = new CalendarEventWriter();
					writer.setReservedCount(1);

					processedCount++;
					writer.setTitle(getString(R.string.assignment_due_msg));

					String description = isBlank(assignment.getTitle()) ? "" : assignment.getTitle();
					writer.setDescription(description);

					long parsedDate = DateParser.parseDateMillis(assignment.getString("DueDate"));
					if(parsedDate <= 0) continue;
					writer.setStartTime(parsedDate);
					writer.setEndTime(parsedDate + 1800000L);
					writer.setReservedFlag(1440);
					writer.insert(getActivity());
				}
			}
			catch(Exception ex){
				return false;
			}
			return true;
		}

		protected void showCalendarResult(Boolean success){
			// The progress dialog from onPreExecute must be closed before the result is shown.
			progressDialog.dismiss();
			String resultMsg = (success) ? getString(R.string.assignment_confirmation_msg): getString(R.string.msg_error_add_to_calendar);

			DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which){
					switch (which){
					case Dialog.BUTTON_POSITIVE:
						break;
					default:
						return;
					}
					dialog.dismiss();
				}
			};

			// Only an OK button is supplied; other button ids return without dismissing.
			Dialog confirmDialog = DialogFactory.createTwoButtonDialog(
					getActivity(),
					resultMsg,
					getString(R.string.ok),  
					null, 
					listener);
			confirmDialog.show();
		}

		@Override
		protected Object doInBackground(Object... args){
			// The cast works because promptAddToCalendar passes an Assignment[] directly as the
			// varargs array, so the runtime type of args is Assignment[].
			return addAssignmentsToCalendar((Assignment[]) args);
		}

		@Override
		protected void onPostExecute(Object result){
			showCalendarResult((Boolean)result);
		}

		@Override
		protected void onPreExecute(){
			progressDialog = DialogFactory.createProgressDialog(getActivity(), getString(R.string.please_wait), getString(R.string.msg_add_to_calendar));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
	}	

}
