/*
 * Shows one course announcement at a time from a list held in PushNotificationStateStore, with
 * previous and next navigation between entries. onCreate reads the intent extras and takes the
 * starting position from PushNotificationStateStore.loadCounter. onStart picks which shared list
 * to show and displays the entry at that position. showEntry marks the entry read, updates the
 * link footer, and either renders the entry's content or loads its link in the description
 * WebView. Each navigation step writes the new position back to loadCounter, and links tapped
 * inside the WebView go to a MimeTypeTask that onStop cancels.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.Patterns;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.Feed.FeedEntry;
import com.campus.app.core.DateParser;
import com.c.a.util.CommonUtils;
import com.c.a.util.ObjectList;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.tasks.MimeTypeTask;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.net.URLDecoder;
import java.util.Calendar;
import java.util.Hashtable;

public class CourseAnnouncementDetailScreen extends AbstractScreen implements View.OnClickListener {
	
	/**
	 * Position of the shown entry in entries; every navigation step copies it into
	 * PushNotificationStateStore.loadCounter.
	 */
	private int index = 0;
	private FeedEntry[] entries;
	private TextView titleView;
    private ImageButton prevButton;
    private ImageButton nextButton;
    private ImageView prevView;
    private ImageView nextView;
	/**
	 * Stays -1 when the intent carries no icon extra; renderContent then skips both the icon and
	 * the image loading.
	 */
	private int iconResId;
	/**
	 * Link of the current entry, set by updateLinkButton and read by loadLinkInWebView, the header
	 * right button and the link container click.
	 */
	private String url;
	/**
	 * Holds only the most recent MimeTypeTask, so onStop can cancel just that one.
	 */
	private MimeTypeTask task;
	/**
	 * Defaults to true; onCreate replaces it from the calendar settings when is_default_today is
	 * false.
	 */
	private boolean linkEnabled =  true;
	
	/**
	 * Returns "Today" for a time between 12:01 AM today and now, "Yesterday" for 12:01 AM to
	 * 11:59:59 PM of the day 24 hours back, and otherwise MM/dd/yyyy. For example, at 3 PM a 9 AM
	 * stamp gives "Today" and 8 PM the day before gives "Yesterday". A stamp later than now, or
	 * between midnight and 12:01 AM, gets the numeric date.
	 */
	private String formatDate(long date){
	
		Calendar cal = Calendar.getInstance();
		long now = cal.getTimeInMillis();
		// HOUR is the 12-hour field, so 0 combined with AM below means the midnight hour; with
		// MINUTE 1 this yields 12:01 AM.
		cal.set(Calendar.HOUR, 0 );
		cal.set(Calendar.MINUTE, 1);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.AM_PM, Calendar.AM);
		
		long todayStart =  cal.getTimeInMillis();
		// Going back 24 hours and then resetting the time fields moves to 12:01 AM of the previous
		// day.
		cal.setTimeInMillis(now-(24*60*60*1000));
		cal.set(Calendar.HOUR, 0 );
		cal.set(Calendar.MINUTE, 1);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.AM_PM, Calendar.AM);
		
		long prevStart =  cal.getTimeInMillis();
		
		// 11 with PM on the 12-hour clock is 23:59:59 of that same previous day.
		cal.set(Calendar.HOUR, 11 );
		cal.set(Calendar.MINUTE, 59);
		cal.set(Calendar.SECOND, 59);
		cal.set(Calendar.MILLISECOND, 0);
		cal.set(Calendar.AM_PM, Calendar.PM);
		
		long prevEnd =  cal.getTimeInMillis();


		if(date>=todayStart && date<=now){
			return "Today";
		}else if(date>=prevStart && date<=prevEnd){
			return "Yesterday";
		}else {
			return CommonUtil.formatGmtDate("MM/dd/yyyy", date);
		}
		
		
	}
	
	/**
	 * Starts from getLink() and lets the "links" list override it. The first link always replaces
	 * it, and any later link typed text/html replaces it again, so the last text/html link wins.
	 * For [image/png A, text/html B] the result is B. A chosen table with no "link" value gives
	 * null.
	 */
	private String getLinkUrl(FeedEntry feedEntry){
		
		String linkUrl = feedEntry.getLink();

  	  ObjectList links = (ObjectList)feedEntry.get("links");
  	  if(links != null){
  		  Object[] olink = links.toArray();
  		  for(int i=0; i<olink.length; i++){
  			  Hashtable<String, Object> table = (Hashtable<String, Object>)olink[i];

  			  Object type = table.get("type");

  			  if(i==0 || (type != null && type.toString().equals("text/html"))){
  				linkUrl = table.get("link") == null ? null : table.get("link").toString();
  			  }
  		  }
  	  }
  	  return linkUrl;
	}
	
	/**
	 * The entry's content serves as the title text and is rendered through Html.fromHtml.
	 */
	private void renderContent(FeedEntry entry){
		String uniqueKey = entry.getString("uniqueKey");
		if (!CommonUtils.isBlank(uniqueKey)) {
			PushNotificationStateStore.applyNotificationAction(CourseAnnouncementDetailScreen.this, Analytics.ANNOUNCEMENT_CATEGORY, PushNotificationStateStore.NotificationAction.READ, uniqueKey);
		}
		TextView view = (TextView)findViewById(R.id.news_detail_title_id);
		view.setText(Html.fromHtml(entry.getContent()));
		if(iconResId != -1){
			ImageView imageView = (ImageView)findViewById(R.id.news_detail_icon_id);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setImageResource(iconResId);
			imageView.setVisibility(View.VISIBLE);
			
			// The "image" field is preferred; otherwise an enclosure whose type contains "image"
			// is used. Either one is handed to ScaledImageLoadTask on the thread pool with the
			// same ImageView.
			if(!CommonUtils.isBlank(entry.getString("image"))){
				ScaledImageLoadTask imageTask = new ScaledImageLoadTask(this, entry.getString("image"), imageView, false, false);
				imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}else if(!CommonUtils.isBlank(entry.getEnclosureUrl()) && !CommonUtils.isBlank(entry.getEnclosureType()) && entry.getEnclosureType().indexOf("image")>=0){
				ScaledImageLoadTask imageTask = new ScaledImageLoadTask(this, entry.getEnclosureUrl(), imageView, false, false);
				imageTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}

  	  long pubdate = entry.getTimestamp();
		// A timestamp of 0 counts as missing, so the raw "pubDate" string is parsed instead.
		if(pubdate == 0){
			pubdate = DateParser.parseDate(entry.getString("pubDate"));
		}

		String date = "";
		// With is_default_today (true by default), an entry with no date shows the current time,
		// which formats as "Today"; without it, the date line stays blank.
		if(this.getIntent().getBooleanExtra("com.dub.app.is_default_today",true)){
			if(pubdate == 0){
				date = formatDate(System.currentTimeMillis());
			}else{
				date = formatDate(pubdate);
			}

		}else{
			if(pubdate == 0){
				date = "";
			}else{
				date = formatDate(pubdate);
			}
		}

		//Set Date
		view = (TextView)findViewById(R.id.news_detail_date_id);
		view.setText(date);

  	  String description = entry.getDescription();
  	  if(!CommonUtils.isBlank(description)){
  		  findViewById(R.id.news_detail_description_id).setVisibility(View.VISIBLE);
  		// Decoding failures are only logged and the undecoded text is kept; a successful decode
  		// also turns any '+' into a space.
  		try{
  		description= URLDecoder.decode(description);
  		}catch(Exception e){
			ThrowableExtension.printStackTrace(e);
  		}
  		
  		// The description is wrapped in a grey font tag and loaded as HTML with no base URL.
  		String color = "<font color=\"#939393\">";

  		description = color + description + "</font>";
  		
  		 WebView view2 = (WebView)findViewById(R.id.news_detail_description_id);
  		//Clear the current content before loading the new description.
  		view2.removeAllViews();
  		view2.clearView();
  		view2.getSettings().setJavaScriptEnabled(true);
  		// Taps on links inside the description go through LinkWebViewClient rather than navigating
  		// in place.
  		view2.setWebViewClient(new LinkWebViewClient());
  		view2.loadDataWithBaseURL(null, description, "text/html", "UTF-8", null);
  		
  	  }else{
  		findViewById(R.id.news_detail_description_id).setVisibility(View.GONE);
  	  }
	}
	
	private void showEntry(FeedEntry feedEntry){


		
	  if(feedEntry != null) {
		  String uniqueKey = feedEntry.getString("uniqueKey");
		  if (!CommonUtils.isBlank(uniqueKey)) {
			  PushNotificationStateStore.applyNotificationAction(CourseAnnouncementDetailScreen.this, Analytics.ANNOUNCEMENT_CATEGORY, PushNotificationStateStore.NotificationAction.READ, uniqueKey);
		  }
	  }
	  // Must run before loadLinkInWebView, which reads the url field this call sets.
	  updateLinkButton();

	  // Entries with content are rendered in full; otherwise the title, date and icon are cleared
	  // and the entry's link page fills the description WebView.
	  if(!CommonUtils.isBlank(feedEntry.getContent())){
	  	renderContent(feedEntry);
	  }else {
		  ((TextView)findViewById(R.id.news_detail_title_id)).setText("");
		  ((TextView)findViewById(R.id.news_detail_date_id)).setText("");
		  findViewById(R.id.news_detail_icon_id).setVisibility(View.GONE);
		  loadLinkInWebView();
	  }


		
		titleView.setText("");
		
		onEntryShown();
	}
	
	private void onEntryShown(){
	}
	
	private void updateLinkButton(){
		
		// Reads entries[index] rather than an argument, so index must already point at the entry
		// being shown.
		url = getLinkUrl(entries[index]);
		
		LinearLayout layout;
		
		int value = View.GONE;
		// The link container is shown only for a non-blank url that matches Patterns.WEB_URL while
		// linkEnabled is true. Otherwise the footer layout is set to GONE.
		if(CommonUtils.isBlank(url) || !linkEnabled || !Patterns.WEB_URL.matcher(url).matches()){
			layout = (LinearLayout)findViewById(R.id.news_detail_footer_id);
		}else{
			layout = (LinearLayout)findViewById(R.id.news_link_container_id);
			layout.setOnClickListener(this);
			value = View.VISIBLE;
			TextView linkTextActionView = (TextView)findViewById(R.id.link_action_text_id);
			linkTextActionView.setTextColor(Style.getActionbarOverflowColor(this));
		}
		layout.setVisibility(value);
	}
	
	/**
	 * Does nothing when the url is blank. Otherwise it enables pinch zoom without on-screen
	 * controls, JavaScript and DOM storage, and starts at 60 percent scale.
	 */
	private void loadLinkInWebView(){
		String url = this.url;
		if(!CommonUtils.isBlank(url)){
  	  		WebView view2 = (WebView)findViewById(R.id.news_detail_description_id);
  	  		view2.getSettings().setBuiltInZoomControls(true);
			  view2.getSettings().setDisplayZoomControls(false);
			  view2.getSettings().setJavaScriptEnabled(true);
			  view2.getSettings().setDomStorageEnabled(true);
			  view2.setInitialScale(60);
  	  		view2.setWebViewClient(new LinkWebViewClient());
  	  		view2.loadUrl(url);
		}
	}
	
	public int getEntryCount(){
		// Returns 0 until onStart has filled entries.
		if(entries == null){
			return 0;
		}
		return entries.length;
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pageTitle="Courses Announcements Details";
        setContentView(R.layout.screen_news_detail);
        // The starting position is shared state, so it matches the position last stored by this
        // screen or by whoever set loadCounter.
        index = PushNotificationStateStore.loadCounter;
        iconResId = getIntent().getIntExtra("com.dub.app.icon_id", -1);
        
		String buttonLabel = getIntent().getStringExtra("com.dub.app.banner_button_label");
        // On a tablet detail screen the button reads Back when other screens are open and Close
        // otherwise. acquire() here is balanced by release() in onDestroy under the same
        // condition.
        if(TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent())){

        	if(TabletHelper.getInstance().hasOpenScreens()) {
        		buttonLabel = getString(R.string.back);
            }else{
            	buttonLabel = getString(R.string.close);
            }
        	
			TabletHelper.getInstance().acquire();
        }

  	  String headerTitleValue = getIntent().getStringExtra("com.dub.app.banner_title");
  	  String title = headerTitleValue == null ? getString(R.string.detail) : headerTitleValue;
  	  
        setupActionHeader(title, CommonUtils.isBlank(buttonLabel) ? getString(R.string.back) : buttonLabel, this);
		
		// The calendar setting is read only in this mode, with false as the fallback.
		if (!getIntent().getBooleanExtra("com.dub.app.is_default_today", true)) {
			linkEnabled = (parseBooleanOrDefault(ModuleConfig.calendarSettings.getResource().getString(
					"announcementsbuttonvisible"), false));
		}


	    titleView = (TextView)findViewById(R.id.header_title_id);
        
        prevButton = (ImageButton)findViewById(R.id.header_navigator_prev_button_id);
        prevButton.setOnClickListener(this);
        
        nextButton = (ImageButton)findViewById(R.id.header_navigator_next_button_id);
        nextButton.setOnClickListener(this);
        // With notifications enabled the overflow layout is shown; otherwise the navigator layout
        // is shown.
        if (PushNotificationStateStore.isNotificationsEnabled) {
        	LinearLayout navLayout = (LinearLayout)findViewById(R.id.header_overflow_id);
        	navLayout.setVisibility(View.VISIBLE);
        }else {
        	View navLayout = (View)findViewById(R.id.header_navigator_id);
        	navLayout.setVisibility(View.VISIBLE);
        }
        
        //tablet only
        View mask = findViewById(R.id.tablet_modal_frame);
        View content = findViewById(R.id.tablet_modal_content);
        // Both views are looked up and wired to onClick only when the layout contains them.
        if(mask != null && content != null){
            mask.setOnClickListener(this);
            content.setOnClickListener(this);  
        }
        
        if(accessibilityEnabled){
        	prevButton.setContentDescription(getString(R.string.talkback_previous_button_string));
			nextButton.setContentDescription(getString(R.string.talkback_next_button_button_string));
        }
    }
	
	@Override
	protected void onDestroy(){
		super.onDestroy();
		if(TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent())){
			TabletHelper.getInstance().release();
		}
	}
	@Override
	protected void onStart() {
		super.onStart();

		// A "viaScreen" of "Notification" (any case) selects announcementList; anything else
		// selects pendingAnnouncements. The array is rebuilt on every start.
		String tempView = this.getIntent().getStringExtra("viaScreen");

		if (!CommonUtils.isBlank(tempView) && tempView.equalsIgnoreCase("Notification")) {
			entries = (PushNotificationStateStore.announcementList).toArray(new FeedEntry[0]);

		}else {
			entries = (PushNotificationStateStore.pendingAnnouncements).toArray(new FeedEntry[0]);

		}
		// A stored position beyond the list leaves the screen without a shown entry.
		if(index < entries.length){
			showEntry(entries[index]);
		}
		
		
	}
	
	@Override
	public void onClick(View v) {
		FeedEntry e = null;
		
		// Cases that return leave the current entry in place; only cases that break reach
		// showEntry.
		switch (v.getId()) {
		case R.id.action_header_navigation_id:
		case R.id.header_button_left_id:
			finish();
			return;
		case R.id.header_button_right_id:
			//launch webview
			Intent intent = new Intent(CourseAnnouncementDetailScreen.this, WebScreen.class);
			intent.putExtra("com.dub.app.banner_button_label", getString(R.string.back));
			intent.putExtra("com.dub.app.banner_title", getString(R.string.detail));
    		
			intent.putExtra("com.dub.app.web_url", url);
			
			// CLEAR_TOP with SINGLE_TOP reuses a WebScreen already in the task instead of stacking
			// a new one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(intent);
			
			return;
		case R.id.header_navigator_prev_button_id:
			// Example with three entries: from index 1, prev moves to 0, stores 0 and disables
			// prev, after next has been re-enabled.
			if (index > 0) {
            	index -= 1;
            	PushNotificationStateStore.loadCounter = index;
            	if(!nextButton.isEnabled()){
            		nextButton.setEnabled(true);
            	}            	
            	if(index == 0){
            		prevButton.setEnabled(false);
            	}
            	e = entries[index];
			}else{
				return;
			}
			break;
		case R.id.header_navigator_next_button_id:
			// Example with three entries: from index 1, next moves to 2, stores 2 and disables
			// next; at the last entry the click just returns.
			if (index < getEntryCount()-1) {
            	index += 1;
            	PushNotificationStateStore.loadCounter = index;
            	if(!prevButton.isEnabled()){
            		prevButton.setEnabled(true);
            	}
            	if(index ==getEntryCount()-1){
            		nextButton.setEnabled(false);
            	}
            	e = entries[index];
			}else{
				return;
			}
			break;
		case R.id.header_prev_view_id:
			if (index > 0) {
            	index -= 1;
            	PushNotificationStateStore.loadCounter = index;
            	if(!prevView.isEnabled()){
            		prevView.setEnabled(true);
            	}            	
            	if(index == 0){
            		nextView.setEnabled(false);
            	}
            	e = entries[index];
			}else{
				return;
			}
			break;
		case R.id.header_next_view_id:
			if (index < getEntryCount()-1) {
            	index += 1;
            	PushNotificationStateStore.loadCounter = index;
            	if(!nextView.isEnabled()){
            		nextView.setEnabled(true);
            	}
            	if(index ==getEntryCount()-1){
            		prevView.setEnabled(false);
            	}
            	e = entries[index];
			}else{
				return;
			}
			break;
			case R.id.news_link_container_id:
				// Opens the link in an external app. When no app can handle it a toast is shown,
				// and the analytics event is tracked in both cases.
				Intent i = new Intent(Intent.ACTION_VIEW);
				Uri u = Uri.parse(url);
				i.setData(u);
				try{
					super.startActivity(i);

				}catch(ActivityNotFoundException anf){
					Toast.makeText(this, getString(R.string.no_app_found_msg), Toast.LENGTH_LONG).show();
				}
				Analytics.getInstance().track("Courses View Announcement");

				return;
			default:
				return;
		}
		
		showEntry(e);	
		
	}


	/**
	 * Both overloads route to handleUri. The WebResourceRequest one is used from API 24 and the
	 * String one on older versions.
	 */
	private class LinkWebViewClient extends WebViewClient {

		/**
		 * Returning true stops the WebView from loading the URL itself, leaving the MimeTypeTask
		 * to handle it. Each call replaces the task reference, so only the newest task is tracked.
		 */
		private boolean handleUri(Uri uri) {
			task = new MimeTypeTask(CourseAnnouncementDetailScreen.this, uri);

			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return true;
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUri(request.getUrl());
		}

		@SuppressWarnings("deprecation")
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return handleUri(Uri.parse(url));
		}
	}
	
	@Override
	protected void onStop(){
		super.onStop();
		//if task is defined and not nulled and not cancelled, just cancel it.
		if(task != null && !task.isCancelled()){
			task.cancel(true);
		}
	}
	
}
