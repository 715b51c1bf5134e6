/*
 * Builds an admissions screen from a plist configuration string held in
 * PushNotificationStateStore: a header with logo, title and linkified about text, an optional team
 * list loaded from a feed URL, an optional request-information form, and up to three text
 * sections, each in a collapsible expander. onCreate parses the config and builds these parts in
 * that order, appending each section to the admissions container only when it has content. The
 * activity itself is the click listener for expander titles, team rows, the submit button and
 * header navigation, and onClick dispatches on the view id. Submitting validates the form fields
 * and hands the assembled text to an email app through a chooser.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.campus.app.AppConfig;
import com.campus.app.core.DateParser;
import com.c.a.courses.AuthCredentials;
import com.c.a.courses.Feed;
import com.c.a.courses.PlistDict;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.campus.app.modules.AdmissionsModule;
import com.campus.app.analytics.Analytics;
import com.c.a.util.CommonUtils;
import com.ralrazo.ical.PlistParser;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.tasks.ItemListTask;

import java.io.ByteArrayInputStream;
import java.util.regex.Pattern;

public class AdmissionsScreen extends AbstractScreen implements DialogInterface.OnDismissListener, View.OnClickListener {
	
	/**
	 * Groups the views of one collapsible section: container is the inflated section root,
	 * titleBar is its header row, and url is set only for the team section, whose loader reads it.
	 */
	public static class ExpanderSection {
		
		View container;
		
		
		View titleBar;
		String url;
	
	}
	
	/**
	 * Per-field settings for the request form, stored as the tag of the field's view so that
	 * submitRequest can read them back from the view alone.
	 */
	private class RequestField {
		String label;
		
		/**
		 * For text fields this also decides input handling: a hint of "email" (any case) selects
		 * the email keyboard and, when the field is required, regex validation on submit.
		 */
		String hint;
		
		
		/**
		 * Filled only for pickers, from the ";"-separated value string; readFieldValue indexes it
		 * with the spinner's selected position.
		 */
		String[] options;
		
		
		boolean required;
		
		
		int inputType;
		
	}
	
	private String emailRegex = "(.+)\\@(.+)\\.(.+)";
	private Pattern emailPattern;
	
	private AdmissionsScreen.ExpanderSection teamSection;
	
	private PlistDict teamShare;
	/**
	 * Static, so the last-loaded form definition is shared by every instance of this screen.
	 */
	private static PlistDict[] requestInfoItems;


	/**
	 * Adapter for the team list, with one row per feed entry and row views recycled through
	 * convertView.
	 */
	private static class TeamListAdapter extends BaseAdapter {

		private AdmissionsScreen screen;
		private Feed.FeedEntry[] teams;
		private int imageResId;
		private Drawable defaultBackground;
		
		public TeamListAdapter(AdmissionsScreen screen, Feed.FeedEntry[] items, int imageResId) {
			this.screen = screen;
			this.teams = items;
			this.imageResId = imageResId;
		}
		
		public int getCount() {
			return (teams == null) ? 0 : teams.length;
		}
		
		public Object getItem(int position) {
			return (teams == null) ? null : teams[position];
		}
		
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getViewTypeCount() {
			return 1;
		}
		
		private boolean isItemEnabled(int position) {
			return true;
		}
		
		/**
		 * Starts an async load from the entry's "image" string if present; otherwise it uses the
		 * enclosure URL, but only when the enclosure type is blank or mentions "image".
		 * Independently, a resource bitmap is set on the icon right away when imageResId is not
		 * -1.
		 */
		private void loadItemImage(View view, int position) {
			ImageView icon = (ImageView)view.findViewById(R.id.list_3_image_id);
			ScaledImageLoadTask imageLoader;
			
			if(!CommonUtils.isBlank(teams[position].getString("image"))){
				
				imageLoader = new ScaledImageLoadTask(screen, teams[position].getString("image"), icon, false, true);
				imageLoader.execute();
				
			} else if(!CommonUtils.isBlank(teams[position].getEnclosureUrl()) && (CommonUtils.isBlank(teams[position].getEnclosureType()) 
					|| teams[position].getEnclosureType().indexOf("image") >= 0)){
				
				imageLoader = new ScaledImageLoadTask(screen, teams[position].getEnclosureUrl(), icon, false, true);
				imageLoader.execute();
			}
			if(imageResId != -1){
				Bitmap bitmap = BitmapFactory.decodeResource(screen.getResources(), imageResId);
				// Scale factors fit the bitmap into the icon's layout size minus padding; for
				// example, a width of 100 with 10 padding on each side and a 40-pixel-wide bitmap
				// gives 80 / 40 = 2.0.
				float xScale = ((float)icon.getLayoutParams().width - icon.getPaddingLeft() - icon.getPaddingRight()) 
						/ bitmap.getWidth();
			    float yScale = ((float)icon.getLayoutParams().height - icon.getPaddingTop() - icon.getPaddingBottom()) 
			    		/ bitmap.getHeight();
			    Matrix matrix = new Matrix();
			    matrix.postScale(xScale, yScale);
			    icon.setImageMatrix(matrix);

			    icon.setImageBitmap(bitmap);
			    icon.setVisibility(View.VISIBLE);
		    }
		}
		
		private void bindItemText(View view, int position) {
			TextView text1 = (TextView)view.findViewById(R.id.list_item_3_text1_id);
			text1.setText(teams[position].getString("name"));
			text1.setTextSize(12f);
			
			TextView text2 = (TextView)view.findViewById(R.id.list_item_3_text2_id);
			text2.setVisibility(View.VISIBLE);
			text2.setText(teams[position].getTitle());
		}
		
		/**
		 * New rows get the screen as click listener, and each row is tagged with its feed entry so
		 * that onClick can recover the tapped team.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			
			if(view == null) {
				LayoutInflater inflater = screen.getLayoutInflater();
				view = inflater.inflate(R.layout.widget_list_item_3, null);
				view.setOnClickListener(screen);
				
				if(defaultBackground == null)
					defaultBackground = view.getBackground();
			}
			
			
			if(!isItemEnabled(position)) {
				view.setBackgroundColor(Color.TRANSPARENT);
				view.setOnClickListener(null);
			}
			
			loadItemImage(view, position);
			bindItemText(view, position);
			view.setTag(teams[position]);
			
			return view;
		}
	}
	
	/**
	 * Loads the team feed on a background thread, showing the screen's loading state until
	 * onPostExecute fills the section's list.
	 */
	private static class TeamLoadTask extends ItemListTask {

		private AdmissionsScreen screen;
		private AdmissionsScreen.ExpanderSection section;
		private int imageResId;
		private boolean withAuth;
		private boolean forceRefresh;
		
		public TeamLoadTask(AdmissionsScreen screen, AdmissionsScreen.ExpanderSection section, int imageResId, boolean forceRefresh, boolean withAuth) {
			// Passes a cache age of 3650 days and "descending" ordering to the base task along
			// with the section URL.
			super(screen, section.url, forceRefresh, withAuth, "descending", cacheAgeDays);
			this.screen = screen;
			this.section = section;
			this.imageResId = imageResId;
			this.withAuth = withAuth;
			this.forceRefresh = forceRefresh;
		}
		
		@Override
		protected Object doInBackground(Object... params) {
			return loadItems(params);
		}
		
		@Override
		protected void onPostExecute(Object result) {
			showTeamList((Feed.FeedEntry[])result);
		}
		
		@Override
		protected void onPreExecute() {
			screen.setLoading(true);
		}
	
		/**
		 * A null or empty result leaves the section's title bar hidden, as createSection left it,
		 * so the team section stays invisible.
		 */
		protected void showTeamList(Feed.FeedEntry[] teams) {
			screen.setLoading(false);
			
			if(teams == null || teams.length <= 0)
				return;
				
			section.titleBar.setVisibility(View.VISIBLE);
			ListView list = (ListView)section.container.findViewById(android.R.id.list);
			list.setAdapter(new TeamListAdapter(screen, teams, imageResId));
		}
		
		/**
		 * Network timeout is three times AppConfig.networkTimeout. A null response is treated as a
		 * timeout, while an error response logs its raw body; both cases report "error" progress
		 * and return null.
		 */
		protected Feed.FeedEntry[] loadTeams(Object... params) {
			Request req = new Request(section.url);
			
			if(withAuth)
				req.setCallback(AuthCredentials.getInstance());
			
			Response rsp = ResponseStatus.fetchResponse(req, AppConfig.networkTimeout * 3L);
			
			if(rsp != null){
				if(!rsp.isError()) {
					Feed feed = Feed.wrap(rsp.getModel());
					return (feed == null) ? null : feed.getEntries();
				}
				
				DateParser.logError("Error: " + rsp.getRawBody() + "\nFrom: " + section.url);
				reportProgress(new Object[] {"error"});
				
				return null;
			}
			
			DateParser.logError("Timed out waiting for a response from the network.\nFrom: " + section.url);
			reportProgress(new Object[] {"error"});
			
			return null;
		}
		
		/**
		 * The result is kept in a static field of PushNotificationStateStore. Once that field is
		 * non-null, later loads return it without fetching, whatever forceRefresh was.
		 */
		@Override
		protected Feed.FeedEntry[] loadItems(Object... params) {
			if(PushNotificationStateStore.announcementArray == null)
				PushNotificationStateStore.announcementArray = this.loadTeams(params);
			
			return PushNotificationStateStore.announcementArray;
		}
	}
	
	private AdmissionsScreen.ExpanderSection requestSection;
	private PlistDict requestInfo;
	private PlistDict config;
	/**
	 * Ten years, expressed in days, handed to the list task as its cache age.
	 */
	private static int cacheAgeDays = 365 * 10;
	/**
	 * Static and set in onCreate before any section is created, because createSection and onClick
	 * tint expander titles with it.
	 */
	private static int themeColor;
	/**
	 * Parallel to the RequestInfoItems array; slots for hidden items stay null and are skipped on
	 * submit.
	 */
	private View[] requestViews;
	private String bannerTitle;
	/**
	 * Inflates one form row, configures it as a text box or spinner from inputType, and inserts it
	 * before the container's current last child, so rows keep their order above that child. The
	 * label is hidden for INTEGER rows.
	 */
	private View addRequestField(LayoutInflater inflater, LinearLayout container, 
			AdmissionsScreen.RequestField reqField, String title, String hint, int inputType) {
		View view = inflater.inflate(R.layout.widget_admissions_request, null);
		
		TextView tv = (TextView)view.findViewById(R.id.admissions_request_text);
		tv.setVisibility(INTEGER == inputType ? View.GONE : View.VISIBLE);
		title = CommonUtils.isBlank(title) ? "" : title;
		tv.setText(title);
		
		
		switch(inputType){
		case STRING:
		case INTEGER:{
			EditText text = (EditText)view.findViewById(R.id.admissions_request_edittext);
			text.setVisibility(View.VISIBLE);
			reqField.hint = hint;
			text.setHint(hint);
			if("email".equalsIgnoreCase(hint)){
				text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			}else if("phone".equalsIgnoreCase(hint)){
				text.setInputType(InputType.TYPE_CLASS_PHONE);
			}
			}break;
		case PICKER:{
			
			// A picker hint such as "Fall;Spring" becomes the options ["Fall", "Spring"].
			reqField.options = (hint == null) ? new String[0] : hint.split(";");
			
			Spinner spinner = (Spinner)view.findViewById(R.id.admissions_request_spinner);
			spinner.setVisibility(View.VISIBLE);
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.holo_simple_spinner_item, 
					reqField.options);
			adapter.setDropDownViewResource(R.layout.widget_spinner_text);
			
			spinner.setAdapter(adapter);
			// The prompt reads as the localized "select" word followed by the field label.
			spinner.setPrompt(getString(R.string.select) + " " + reqField.label);
			}break;
		}
		
		view.setTag(reqField);
		container.addView(view, container.getChildCount() - 1);
		
		return view;
	}
	
	private AdmissionsScreen.ExpanderSection createSection(String title, View section, int dataContainerId, LayoutInflater inflater, LinearLayout container) {
		AdmissionsScreen.ExpanderSection expander = new AdmissionsScreen.ExpanderSection();
		expander.container = section;
	
		expander.titleBar = expander.container.findViewById(R.id.list_expander_title_id);
		
		TextView tv = (TextView)expander.titleBar.findViewById(R.id.list_expander_title_text_id);
		tv.setBackgroundResource(R.drawable.expander_opened);
		View ml = expander.container.findViewById(dataContainerId);
		ml.setVisibility(View.VISIBLE);
		
		tv.getBackground().setColorFilter(themeColor, PorterDuff.Mode.MULTIPLY);
		tv.setTextColor(themeColor);
		tv.setText(title);
		
		tv.setOnClickListener(this);
		tv.setTag(R.id.list_parent_container_id, expander);
		expander.titleBar.setTag(title);
		expander.titleBar.setVisibility(View.GONE);
		
		return expander;
	}
	
	/**
	 * Text rows return the typed text as it is; picker rows return the option string at the
	 * selected position.
	 */
	private String readFieldValue(RequestField reqField, View view) {
		switch(reqField.inputType){
		case STRING:
		case INTEGER:
			EditText text = (EditText)view.findViewById(R.id.admissions_request_edittext);
			return text.getText().toString();
		case PICKER:
			Spinner spinner = (Spinner)view.findViewById(R.id.admissions_request_spinner);
			return reqField.options[spinner.getSelectedItemPosition()];
		default:
			return "";
		}
	}
	
	/**
	 * Builds the form rows from the item dictionaries. An item is skipped when "visible" is
	 * non-blank and does not start with "t". The submit button is enabled and the section is
	 * attached to the scroll container only if at least one row was added.
	 */
	private void buildRequestFields(LayoutInflater inflater, LinearLayout scrollView, 
			AdmissionsScreen.ExpanderSection reqSection, PlistDict[] fields){
		if(fields == null || fields.length <= 0)
			return;
		
		LinearLayout container = (LinearLayout)reqSection.container.findViewById(R.id.admissions_parent_container_id);
		
		int itemsAdded = 0;
		requestViews = new View[fields.length];
		
		for(int index = 0; index < fields.length; ++index) {
			PlistDict item = fields[index];
			
			String shouldDisplay = item.getString("visible");
			if(!CommonUtils.isBlank(shouldDisplay) && !shouldDisplay.startsWith("t"))
				continue;
			
			++itemsAdded;
			
			RequestField field = new RequestField();
			field.label = item.getString("title");
			
			// "require" counts as true only when it starts with "t"; blank means optional.
			String required = item.getString("require");
			field.required = (CommonUtils.isBlank(required)) ? false : required.startsWith("t");
			
			String populated = item.getString("populated");
			// A blank "populated" or one starting with "f" means editable. For example, populated
			// "true" with value "A;B" gives a picker with options A and B, while a blank populated
			// and blank title gives an INTEGER text box without a label.
			boolean edit = CommonUtils.isBlank(populated) ? true : populated.startsWith("f");
			// Editable fields get a text box (label hidden when blank); the rest become pickers.
			int type = (edit && !CommonUtils.isBlank(field.label)) ? STRING : (edit) ? INTEGER : PICKER;
			field.inputType = type;
			
			// A picker without a "value" string would have no options, so it falls back to a plain
			// text box.
			if(field.inputType == PICKER && CommonUtils.isBlank(item.getString("value")))
				field.inputType = STRING;
			
			// Pickers read their options from "value"; text rows read their hint from "hint".
			requestViews[index] = addRequestField(inflater, container, field, field.label, 
					item.getString((field.inputType == PICKER) ? "value" : "hint"), field.inputType);
		}
		
		if(itemsAdded > 0) {
			container.findViewById(R.id.button_id).setContentDescription(getString(R.string.submit_request_button_string));
			container.findViewById(R.id.button_id).setOnClickListener(this);
			container.findViewById(R.id.button_id).setVisibility(View.VISIBLE);
			
			
			reqSection.titleBar.setVisibility(View.VISIBLE);
			scrollView.addView(reqSection.container);
		}
	}
	
	/**
	 * "mainTitle" falls back to "maintitle" only when it is absent (null), not when it is blank; a
	 * blank result hides the title view.
	 */
	private void showHeader(PlistDict config, ImageView imageView, TextView about, TextView head) {
		String image = config.getString("logo");
		if(!CommonUtils.isBlank(image)){
			ScaledImageLoadTask task = new ScaledImageLoadTask(this, image, imageView, false, false);
			task.execute();
		}
		String title = config.getString("mainTitle");
		title = (title == null) ? config.getString("maintitle") : title;
		
		if(CommonUtils.isBlank(title)){
			head.setVisibility(View.GONE);
		}else{
			head.setVisibility(View.VISIBLE);
			head.setText(title);
		}
		title = config.getString("aboutText");
		title = (title == null) ? "" : title;
		about.setText(title);
		// Turns URLs, email addresses, phone numbers and map addresses in the about text into
		// tappable links.
		Linkify.addLinks(about,  Linkify.ALL);
	}
	
	/**
	 * Checks three fixed config keys in order and adds a text section for each one whose
	 * "sectioncontent" is non-blank; the content is set as plain text.
	 */
	private void addContentSections(PlistDict config, LinearLayout container, LayoutInflater inflater) {
		PlistDict[] sections = new PlistDict[] {
			config.getDict("sectionOneAdmissionContent"),
			config.getDict("sectionTwoAdmissionContent"),
			config.getDict("sectionThreeAdmissionContent")
		};
		
		for(int index = 0; index < sections.length; ++index) {
			if(sections[index] == null || CommonUtils.isBlank(sections[index].getString("sectioncontent")))
				continue;
			
			String title = sections[index].getString("title");
			
			View v = inflater.inflate(R.layout.widget_text, null);
			AdmissionsScreen.ExpanderSection section = createSection(title, v, R.id.text_id, inflater, container);
			
			TextView htmlView = (TextView)section.container.findViewById(R.id.text_id);
			htmlView.setText(sections[index].getString("sectioncontent"));
			section.titleBar.setVisibility(View.VISIBLE);
			container.addView(section.container);
		}
	}
	
	/**
	 * An empty email gives a bare "mailto:" URI, which leaves the recipient for the user to enter
	 * in the mail app.
	 */
	private void sendEmail(String email, String subject, String requestInfoText) {
		Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email));
		emailIntent.putExtra(Intent.EXTRA_TEXT, requestInfoText);
		
		if(!CommonUtils.isBlank(subject))
			emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		
		startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
		hideKeyboard();
	}
	
	/**
	 * Stops at the first required field that is blank, or that has an "email" hint and fails the
	 * email regex, and shows a toast for it. Email format is checked only on required fields.
	 */
	private void submitRequest(View[] fields, String email, String subject) {
		String request = "";
		
		boolean valid = true;
		for(int i = 0; i < fields.length; ++i) {
			if(fields[i] == null) 
				continue;
			
			RequestField reqField = (RequestField)fields[i].getTag();
			String value = readFieldValue(reqField, fields[i]);
			if(reqField.required){
				if(CommonUtils.isBlank(value)){
					Toast.makeText(this, getString(R.string.required_field_msg), Toast.LENGTH_SHORT).show();
					valid = false;
					break;
				}else if(!CommonUtils.isBlank(reqField.hint)
						&& reqField.hint.equalsIgnoreCase("email")
						&& !emailPattern.matcher(value).matches()){
					Toast.makeText(this, getString(R.string.valid_email_msg), Toast.LENGTH_SHORT).show();
					valid = false;
					break;
				}
			}
			
			// A labeled field adds "\nLabel : value". An unlabeled field adds just its value plus
			// a space, so Name="Ann" followed by an unlabeled "x" yields "\nName : Annx ".
			request = request + (CommonUtils.isBlank(reqField.label) ? "" : "\n" + reqField.label + " : ")
					+ (CommonUtils.isBlank(value) ? "" : value + (CommonUtils.isBlank(reqField.label) ? " " : ""));
		}
		
		// Nothing is sent when every field was empty and unlabeled, so that the request text stays
		// blank.
		if(valid && !CommonUtils.isBlank(request)){
			Analytics.getInstance().track(Analytics.REQUEST_SUBMITTED);
			
			email = CommonUtils.isBlank(email) ? "" : email;
			subject = CommonUtils.isBlank(subject) ? "Request More Information" : subject;
			sendEmail(email, subject, request);
		}
	}
	
	/**
	 * Returns null for blank input. Otherwise the string is encoded with the platform default
	 * charset, parsed as a plist, and the stream is closed even if parsing throws.
	 */
	public static PlistDict parseConfig(String config) {
		if(!CommonUtils.isBlank(config)) {
			ByteArrayInputStream input = null;
			
			try {
				input = new ByteArrayInputStream(config.getBytes());
				return new PlistParser().parse(input);
			}
			finally {
				Util.closeQuietly(input);
			}
		}
		
		return null;
	}
	
	/**
	 * These values are only compared with one another as input-type codes, so they only need to be
	 * distinct.
	 */
	private final static int STRING = 5;
	private final static int INTEGER = 1;
	private final static int PICKER = 3;
	/**
	 * Expander titles toggle their section, team rows open the detail screen, the submit button
	 * sends the form, and both header navigation buttons close the screen.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.list_expander_title_text_id:
			AdmissionsScreen.ExpanderSection section = (AdmissionsScreen.ExpanderSection)v.getTag(R.id.list_parent_container_id);
			int visibility = 0;
			
			// The data view is looked up as a list, then a text view, then a form container,
			// matching the three kinds of section created in this class.
			View dataView = section.container.findViewById(android.R.id.list);
			if(dataView == null){
				dataView = section.container.findViewById(R.id.text_id);
			}
			if(dataView == null){
				dataView = section.container.findViewById(R.id.admissions_parent_container_id);
			}

			// Setting a new background drawable drops the old tint, so the filter is applied again
			// in both branches.
			if(dataView.getVisibility() == View.VISIBLE){
				v.setBackgroundResource(R.drawable.expander_closed);
				v.getBackground().setColorFilter(themeColor, PorterDuff.Mode.MULTIPLY);
				visibility = View.GONE;
			}else{
				v.setBackgroundResource(R.drawable.expander_opened);
				v.getBackground().setColorFilter(themeColor, PorterDuff.Mode.MULTIPLY);
				visibility = View.VISIBLE;
			}
			dataView.setVisibility(visibility);

			break;
		case R.id.list_item_2_id:
			Analytics.getInstance().track(Analytics.ITEM_OPENED);
			
			// The tapped entry is passed to the detail screen through this static field, not
			// through the intent, so it must be set before startActivity.
			PushNotificationStateStore.currentFeedEntry = (Feed.FeedEntry)v.getTag();
			
			Intent intent = new Intent(this, AdmissionsTeamDetailScreen.class);
			intent.putExtra("com.dub.app.banner_button_label", bannerTitle);
			this.startActivity(intent);
			
			break;
			
		case R.id.button_id:
			if(requestViews != null){
				submitRequest(requestViews, requestInfo == null ? null : requestInfo.getString("email"), 
						requestInfo == null ? null : requestInfo.getString("subject"));
			}
			break;
		case R.id.header_button_left_id:
		case R.id.action_header_navigation_id:
			finish();
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageTitle = Analytics.ADMISSIONS_SCREEN;
		this.setContentView(R.layout.screen_admissions);
		
		emailPattern = Pattern.compile(emailRegex);
		bannerTitle = getIntent().getStringExtra("com.dub.app.banner_title");
		bannerTitle = (bannerTitle == null) ? getString(R.string.admissions) : bannerTitle;
		if(shouldUseCompactLayout()) {
			this.setupHeader(bannerTitle, this);
		}else{
			this.setupActionHeader(bannerTitle, getString(R.string.home), this);
		}
		
		// Must run before the first createSection call, which reads themeColor.
		themeColor = Style.getBannerTextColor(this);
		LayoutInflater inflater = this.getLayoutInflater();
		LinearLayout container = (LinearLayout)findViewById(R.id.admissions_container_id);
		
		String configStr = PushNotificationStateStore.getStoredValueSafely("com.dub.app.config");
		
		PlistDict parsedConfig = parseConfig(configStr);

		AdmissionsModule module = new AdmissionsModule(parsedConfig);
		config = module.getResource();
		requestInfoItems = config.getDictArray("RequestInfoItems");
		
		showHeader(config, (ImageView)findViewById(R.id.admissions_image), 
				   (TextView)findViewById(R.id.admissions_detail_id), (TextView)findViewById(R.id.admissions_title));
		
		teamShare = config.getDict("teamShareUrl");
		// The team section is created, and its feed loaded, only when teamShareUrl has a non-blank
		// "value"; its title defaults to "Admissions".
		if(teamShare != null && !CommonUtils.isBlank(teamShare.getString("value"))) {
			String title = CommonUtils.isBlank(teamShare.getString("title")) ? "Admissions" : teamShare.getString("title");
			teamSection = createSection(title, inflater.inflate(R.layout.widget_list, null), android.R.id.list, inflater, container);
			teamSection.url = teamShare.getString("value");

			container.addView(teamSection.container);
			TeamLoadTask task = new TeamLoadTask(this, teamSection, R.drawable.avatar, false, false);
			task.execute();
		}
		
		requestInfo = config.getDict("RequestInfo");
		String sectionTitle = "Request More Information";
		if(requestInfo != null)
			sectionTitle = CommonUtils.isBlank(requestInfo.getString("title")) ? sectionTitle : requestInfo.getString("title");
			
		// The request section is always created, but it is attached to the layout only by
		// buildRequestFields, and only when RequestInfo exists and at least one field is visible.
		requestSection = createSection(sectionTitle, inflater.inflate(R.layout.widget_admissions, null), 
				R.id.admissions_parent_container_id, inflater, container);
		if(requestInfo != null){
			buildRequestFields(inflater, container, requestSection, requestInfoItems);
		}
		
		addContentSections(config, container, inflater);
		
		((ScrollView)findViewById(R.id.mainScrollPanel)).smoothScrollTo(0, 0);
		((ScrollView)findViewById(R.id.mainScrollPanel)).setOnClickListener(null);
	}

	/**
	 * In the non-compact layout, closing the dialog also closes this screen.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		if(!shouldUseCompactLayout())
			this.finish();
	}
}
