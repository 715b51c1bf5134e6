/*
 * Shows one enrolled class's details as generated HTML in a WebView, and can swap to a full-page
 * WebView that loads a URL passed in the intent. onCreate picks a tall or regular layout from an
 * intent flag, configures the WebView, acquires TabletHelper and starts ClassDetailsTask for
 * PushNotificationStateStore.selectedEnrollment. When the task returns a ClassEntry, loadContent
 * lays out its fields using the field list read from the enrollment_details raw resource.
 * onDestroy releases TabletHelper to pair with the acquire in onCreate.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.c.a.courses.Classes.ClassEntry;
import com.c.a.courses.EnrollmentList.Enrollment;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.common.CourseFormatter;
import com.renrilor.south.florida.mobile.campuslife.common.CourseFormatter.ListField;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.AbstractScreen;
import com.renrilor.south.florida.mobile.campuslife.tasks.EnrollmentsTask;

import java.util.ArrayList;
import java.util.Map;

public class TabletClassesWebViewScreen extends AbstractScreen implements View.OnClickListener,
		View.OnLongClickListener {

	private String url;
	private WebView webView;
	/**
	 * Read from the intent in onCreate; it picks the layout and decides whether position-1
	 * headings are rendered.
	 */
	private boolean tallScreen;
	/**
	 * Passed to the detail request and loaded by the header browser buttons in onClick.
	 */
	private String webUrl;

	@Override
	public void onDestroy() {
		super.onDestroy();
		TabletHelper.getInstance().release();
	}

	/**
	 * The clearing and no-save calls sit in their own try, so a failure there is only logged and
	 * the zoom, JavaScript, DOM storage and no-cache settings below still apply. This runs for the
	 * first view and again for the full-page view, because setContentView in onClick creates a new
	 * WebView.
	 */
	private void configureWebView(WebView view) {

		try {
			CookieSyncManager.createInstance(this);
			view.clearHistory();
			view.clearFormData();
			view.clearCache(true);
			view.clearSslPreferences();

			view.getSettings().setSaveFormData(false);
			view.getSettings().setSavePassword(false);
		} catch (Exception e) {
			com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
		}

		view.getSettings().setBuiltInZoomControls(true);
		view.getSettings().setDisplayZoomControls(false);
		view.getSettings().setJavaScriptEnabled(true);
		view.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
		view.getSettings().setDomStorageEnabled(true);
		view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	}

	/**
	 * Builds a whole HTML page by string concatenation and loads it with a null base URL; any
	 * exception is logged and leaves the WebView unchanged. Blank values are skipped, and each
	 * field is rendered as a centred heading, as a titled single value, or as a titled list when
	 * the value holds "||".
	 */
	private void loadContent(ClassEntry classEntry) {
		try {
			classEntry.get("waitilistCode");
			String htmlBody = "<html><head><meta name=\"viewport\" content=\"width=device-width, maximum-scale=1.0, user-scalable=yes\"></head><body><font color=\"#616161\"><br/>";

			Map<Integer, ArrayList<ListField>> fields = CourseFormatter.findListFields(this,
					R.raw.enrollment_details);

			for (Map.Entry<Integer, ArrayList<ListField>> fieldEntry : fields.entrySet()) {
				ArrayList<ListField> fieldList = fieldEntry.getValue();
				if (fieldList == null) {
					continue;
				}
				for (ListField field : fieldList) {
					// The class entry's data is wrapped in an Enrollment for each field, so
					// formatCourseAttribute always reads an Enrollment.
					Enrollment enrollment = new Enrollment(classEntry.getData());
					String value = CourseFormatter.formatCourseAttribute(this, enrollment, field, false);
					if (CommonUtils.isBlank(value)) {
						continue;
					}
					if (field.position == 1) {
						// Headings are only shown on the tall layout
						if (!tallScreen) {
							continue;
						}
						htmlBody = htmlBody + "<font color=\"#000000\"><h3 align=\"center\">" + value
								+ "</h3></font><br/>";
					} else if (!value.contains("||")) {
						// A blank title becomes a single space instead of "title:".
						htmlBody = htmlBody + "<font color=\"#000000\"><u><b>"
								+ (CommonUtils.isBlank(field.title) ? " " : field.title + ":")
								+ "</b></u></font> " + value + "<br/><br/>";
					} else {
						// Multiple values are separated by "||"
						String[] parts = value.split("\\|\\|");
						// The first non-null part gets the title, and later parts are appended
						// below it. For example, title "Days" and value "Mon||Wed" give the
						// underlined "Days:", then Mon, then a blank line, then Wed.
						String section = null;
						for (int i = 0; i < parts.length; i++) {
							String part = parts[i];
							if (part != null) {
								if (CommonUtils.isBlank(section)) {
									section = "<font color=\"#000000\"><u><b>"
											+ (CommonUtils.isBlank(field.title) ? " " : field.title + ":")
											+ "</b></u></font><br/>" + part + "<br/>";
								} else {
									section = section + "<br/>" + part + "<br/>";
								}
							}
						}
						if (CommonUtils.isBlank(section)) {
							continue;
						}
						htmlBody = htmlBody + section + "<br/>";
					}
				}
			}

			// Closes the grey font and the body opened in the starting string.
			String html = htmlBody + "</font></body></html>";
			webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
		} catch (Exception e) {
			com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
		}
	}

	@Override
	public void onBackPressed() {
		// After the full-page view has loaded webUrl, Back first walks that page history and only
		// then leaves the screen.
		if (webView.canGoBack()) {
			webView.goBack();
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		// The close ids finish the screen. The browser ids replace the layout, and the webView
		// field then points at the new full-page view, so onBackPressed uses that view's history.
		switch (view.getId()) {
		case R.id.action_header_navigation_id:
		case R.id.header_button_left_id:
		case R.id.tablet_modal_frame:
			finish();
			break;
		case R.id.header_browser_view_id:
		case R.id.header_button_right_id:
		case R.id.header_imagebutton_add_id:
			setContentView(R.layout.screen_news_web_full);
			webView = (WebView) findViewById(R.id.news_web_full_id);
			configureWebView(webView);
			// Setting a plain WebViewClient keeps link navigation inside the WebView.
			webView.setWebViewClient(new WebViewClient());
			webView.loadUrl(webUrl);
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		tallScreen = getIntent().getBooleanExtra("com.dub.app.screen_tall", false);
		String title = getIntent().getStringExtra("com.dub.app.banner_title");
		if (tallScreen) {
			setContentView(R.layout.screen_news_tall_web);
			// On the tall layout the intent's banner title is replaced by the enrollment title.
			title = getString(R.string.enrollment_title);
		} else {
			setContentView(R.layout.screen_news_web);
		}
		setupActionHeader(title, getString(R.string.close), this);

		webView = (WebView) findViewById(R.id.news_web_id);
		configureWebView(webView);
		// Text is zoomed to 110 percent on API 14 and above; older devices use the NORMAL text
		// size.
		if (Build.VERSION.SDK_INT >= 14) {
			webView.getSettings().setTextZoom(110);
		} else {
			webView.getSettings().setTextSize(WebSettings.TextSize.NORMAL);
		}
		webView.setFocusableInTouchMode(false);
		// onLongClick returns true, so long presses on the page are consumed.
		webView.setOnLongClickListener(this);
		webView.setWebViewClient(new WebViewClient());
		// This must be set before ClassDetailsTask is built below, because its constructor reads
		// webUrl.
		webUrl = getIntent().getStringExtra("com.dub.app.web_url");

		View frame = findViewById(R.id.tablet_modal_frame);
		View content = findViewById(R.id.tablet_modal_content);
		// Only layouts with both modal views get listeners. A tap on the frame finishes the
		// screen, while the content's listener falls into onClick's default branch, so taps on the
		// content do nothing.
		if (frame != null && content != null) {
			frame.setOnClickListener(this);
			content.setOnClickListener(this);
		}
		setHeaderButtonsVisible(false, false, false);
		// Paired with release in onDestroy.
		TabletHelper.getInstance().acquire();
		new ClassDetailsTask(this, PushNotificationStateStore.selectedEnrollment, false).execute();
	}

	@Override
	public boolean onLongClick(View view) {
		return true;
	}

	/**
	 * The career code comes from PushNotificationStateStore.careerSelection when it has one,
	 * otherwise from the enrollment's acadCareer.
	 */
	private class ClassDetailsTask extends EnrollmentsTask.ClassDetailsRequest {

		private TabletClassesWebViewScreen screen;
		private boolean forceRefresh;

		public ClassDetailsTask(TabletClassesWebViewScreen screen, Enrollment enrollment, boolean forceRefresh) {
			super(screen, TabletClassesWebViewScreen.this.webUrl, enrollment.getInstitution(),
					enrollment.getTermNo(), enrollment.getClassNo(),
					PushNotificationStateStore.careerSelection.getCode() == null
							? enrollment.getString("acadCareer")
							: PushNotificationStateStore.careerSelection.getCode(),
					forceRefresh);
			this.screen = screen;
			this.forceRefresh = forceRefresh;
		}

		protected void showResult(ClassEntry result) {
			// Returns early if the screen is finishing. A null result shows the network message
			// toast instead of content.
			if (screen.isFinishing()) {
				return;
			}
			screen.setLoading(false);
			if (result == null) {
				Toast.makeText(TabletClassesWebViewScreen.this,
						TabletClassesWebViewScreen.this.getResources().getString(R.string.msg_network),
						Toast.LENGTH_SHORT).show();
			} else {
				screen.loadContent(result);
			}

		}

		@Override
		protected void onPostExecute(Object result) {
			showResult((ClassEntry) result);
		}

		@Override
		protected void onPreExecute() {
			screen.setLoading(true);
		}

	}

}
