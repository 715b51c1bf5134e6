package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.campus.app.AppConfig;
import com.c.a.courses.Feed;
import com.c.a.util.CommonUtils;
import com.c.a.util.ObjectList;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.AbstractScreen;

import java.net.URLDecoder;
import java.util.Hashtable;

/**
 * Manages news item display on a web view.
 * 
 */
public class TabletNewsWebScreen extends AbstractScreen implements
		View.OnClickListener
{

	/**
	 * Read in onCreate from PushNotificationStateStore.selectedFeedEntry; may be null, in which
	 * case only the web_url extra can supply content.
	 */
	private Feed.FeedEntry item;

	private WebView webView;

	private String webUrl;

	/**
	 * Picks which header progress bar shows loading (header_progress_id when true,
	 * header_web_progress_id otherwise) and hides the browser button when true.
	 */
	private boolean mobileReady = false;

	private int displayDetails;

	/**
	 * Static, so it is shared by every instance; onCreate resets it and then reads it from the
	 * intent, so the most recently created screen's value wins.
	 */
	private static String postData;

	/**
	 * WebViewClient that hides the loading progress on SSL errors and posts
	 * the post data when navigating, if there is any.
	 */
	private class LinkWebViewClient extends android.webkit.WebViewClient {

		@Override
		public void onReceivedSslError(final WebView view,
				final SslErrorHandler handler, final SslError error) {
			// Skip view updates once the screen is finishing.
			if (!isFinishing()) {
				findViewById((mobileReady ? R.id.header_progress_id
						: R.id.header_web_progress_id)).setVisibility(View.INVISIBLE);
			}

			if (AppConfig.allowUntrustedSsl && SslError.SSL_UNTRUSTED == error.getPrimaryError()) {
				handler.proceed();
			} else {
				super.onReceivedSslError(view, handler, error);
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(final WebView view,
			final String url)
		{
			// pass post data if we have it
			if(!CommonUtils.isBlank(postData))
			{
				// urls with a query string or on another host load normally
				final String host = Uri.parse(url).getHost();
				// Only same-host links without a query string are re-sent as a POST; a '?' at
				// index 0 does not count as a query string.
				if(url.indexOf('?') > 0 || host == null || webUrl == null
						|| !host.equalsIgnoreCase(Uri.parse(webUrl).getHost()))
					return super.shouldOverrideUrlLoading(view, url);
				else
				{
					// use post method
					byte[]	data = Util.getBytes(postData, "BASE64");
					view.postUrl(url, data);
					// True tells the WebView the navigation was handled here, so it does not also
					// issue a GET.
					return true;
				}
			}
			else
				return super.shouldOverrideUrlLoading(view, url);
		}
	}

	/**
	 * WebView client, shows website loading progress in the header with a
	 * ProgressBar.
	 */
	private class ProgressChromeClient extends WebChromeClient {
		@Override
		public void onProgressChanged(final WebView view,
				final int newProgress) {
			if (!isFinishing()) {
				final ProgressBar pb = (ProgressBar) findViewById(mobileReady ? R.id.header_progress_id
						: R.id.header_web_progress_id);
				pb.setProgress(newProgress);
				// Hidden once loading reaches 100 and shown again for any lower value.
				pb.setVisibility(newProgress == 100 ? View.INVISIBLE
						: View.VISIBLE);
			}
		}

	}

	private String getArticleUrl(final Feed.FeedEntry item) {
		String url = item.getLink();

		// check the links: take the first one, or any text/html one
		final ObjectList links = (ObjectList) item.get("links");
		if (links != null) {
			// The first link is always taken, and every later text/html link overwrites it, so the
			// last text/html entry wins. A link entry with no "link" value clears the url.
			final Object[] linksObj = links.toArray();
			for (int i = 0; i < linksObj.length; i++) {
				final Hashtable o = (Hashtable) linksObj[i];
				final Object type = o.get("type");
				if ((0 == i)
						|| ((type != null) && (type.toString()
								.equals("text/html")))) {

					if (null == o.get("link")) {
						url = null;
					} else {
						url = o.get("link").toString();
					}
				}
			}
		}

		// Fallback: a guid is used only when it starts with http: or https:, in any letter case.
		if (CommonUtils.isBlank(url)) {
			// we didn't get a url we will check for a guid
			final String guid = item.getString("guid");
			if (!CommonUtils.isBlank(guid)) {

				if (guid.toLowerCase().startsWith("http:")) {
					url = guid;
				} else if (guid.toLowerCase().startsWith("https:")) {
					url = guid;
				}
			}
		}

		return url;
	}

	private void configureWebView(final WebView wv) {
		// If clearing the cookie, history, cache or form state fails, the error is only logged,
		// and the settings below are still applied.
		try {
			CookieSyncManager.createInstance(this);
			wv.clearHistory();
			wv.clearFormData();
			wv.clearCache(true);
			wv.clearSslPreferences();
			wv.getSettings().setSaveFormData(false);
			wv.getSettings().setSavePassword(false);

		} catch (final Exception e) {
			e.printStackTrace();
		}

		wv.getSettings().setJavaScriptEnabled(true);
		wv.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
		wv.getSettings().setDomStorageEnabled(true);
		// Pages are always fetched from the network, never from the cache.
		wv.getSettings().setCacheMode(android.webkit.WebSettings.LOAD_NO_CACHE);

		// setup zooming
		wv.getSettings().setBuiltInZoomControls(true);
		wv.getSettings().setDisplayZoomControls(false);
	}


	private void showBrowserButton(final boolean isPrivateEvent) {
		// show a browser button if there is a url
		if (!CommonUtils.isBlank(webUrl) && (!isPrivateEvent)) {
			if (PushNotificationStateStore.useActionBarIcons) {
				final LightingColorFilter filter = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);
				final ImageView v = (ImageView) this
						.findViewById(R.id.header_browser_view_id);
				final Drawable d = getResources().getDrawable(R.drawable.icon_action_browser);
				d.setColorFilter(filter);
				v.setImageDrawable(d);
				v.setVisibility(View.VISIBLE);
				v.setOnClickListener(this);
			} else {
				final Button b = (Button) this
						.findViewById(R.id.header_button_right_id);
				b.setText(R.string.browser);
				b.setOnClickListener(this);
				b.setVisibility(View.VISIBLE);
			}
		}
	}


	@Override
	public void onBackPressed() {
		// intercept the back key to allow our web view to go back one page in
		// its history
		if (webView.canGoBack()) {
			// web view has a back page - show that
			webView.goBack();
		} else {
			// close the screen
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
		case R.id.header_button_right_id:
		case R.id.header_imagebutton_add_id:
		case R.id.header_browser_view_id: {

			// give access to a web browser if the request has one here
			String browseUrl = webUrl;
			// With post data, the raw base64 string is appended as the query string so the browser
			// can reach the page by GET.
			if(!CommonUtils.isBlank(postData))
				browseUrl = webUrl + "?" + postData;
			else
			{
				// lowercase the scheme of the url
				int index = browseUrl.indexOf(':');
				if(index > 0)
				{
					String header = browseUrl.substring(0, index);
					browseUrl = browseUrl.replaceFirst(header, header.toLowerCase());
				}
				else
					// default to http on this one
					browseUrl = "http://" + browseUrl;
			}
			
			try {
				final Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(browseUrl));
				startActivity(intent);
			} catch (final ActivityNotFoundException ex) {
				// No app can handle ACTION_VIEW for this URL; a toast is shown and the screen
				// stays open.
				Toast.makeText(this, getString(R.string.no_app_found_msg),
						Toast.LENGTH_LONG).show();
			}
			break;
		}


		case R.id.action_header_navigation_id:
		case R.id.tablet_modal_frame:
		case R.id.header_button_left_id:
			finish();
			break;

		case R.id.header_optional_view_id: {
			shareText( webUrl, item.getTitle());
			break;
		}

		}

	}

	/**
	 * Reads the feed item and the intent extras and loads the content in the
	 * WebView.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Cleared first so a value left by an earlier instance is not reused when this intent
		// carries none.
		postData = null;
		
		setContentView(R.layout.screen_news_web);

		item = PushNotificationStateStore.selectedFeedEntry;

		displayDetails = getIntent().getIntExtra(
				"com.dub.app.class.displayDetails", 0);

		// are we overriding the current url
		webUrl = getIntent().getStringExtra("com.dub.app.web_url");

		// is the page mobile ready
		mobileReady = getIntent().getBooleanExtra(
				"com.dub.app.mobile_ready", false);

		// optional base64 data to post
		postData = getIntent().getStringExtra("com.dub.app.web_post_data");

		
		String url = null;
		String body = null;
		if (CommonUtils.isBlank(webUrl)) {
			if (item != null) {
				// attempt to find url to item, or if explicitly requested,
				// attempt to
				// just find the body/description of the feed entry
				url = getArticleUrl(item);
				// The description is used when displayDetails is 0 or when no article URL was
				// found.
				if (!CommonUtils.isBlank(item.getDescription())
						&& ((displayDetails == 0) || CommonUtils.isBlank(url))) {
					body = item.getDescription();

					try {
						body = URLDecoder.decode(body);
					} catch (final Exception e) {
						// On a decode failure, body keeps the undecoded description.
						e.printStackTrace();
					}
				}

			}

			// webUrl is blank in this branch, so it always takes the article URL, which is later
			// used by the browser and share buttons.
			if (!CommonUtils.isBlank(url) || CommonUtils.isBlank(webUrl)) {
				webUrl = url;
			} else {
				url = webUrl;
			}
		}
		else
			url = webUrl;

		// setup our header
		setupActionHeader(getString(R.string.detail),
				getString(R.string.close), this);


		// configure the webview
		webView = (WebView) findViewById(R.id.news_web_id);

		// set up webview ready for content
		configureWebView(webView);

		webView.setWebChromeClient(new ProgressChromeClient());
		webView.setWebViewClient(new LinkWebViewClient());

		// load the content
		if ((!CommonUtils.isBlank(body)) && body.contains("<img")) {
			// Inline HTML is shown only when it contains an <img> tag, and with JavaScript off.
			// Any other body is ignored in favour of the URL; with neither, nothing loads.
			webView.getSettings().setJavaScriptEnabled(false);
			webView.loadDataWithBaseURL("http://google.com", body, "text/html",
					"UTF-8", null);
		} else if (!CommonUtils.isBlank(url)) {
			// normal url, first have the webview be aware of our zoom
			// functionality
			webView.getSettings().setBuiltInZoomControls(true);
			webView.getSettings().setDisplayZoomControls(false);
			
			// force java script on
			webView.getSettings().setJavaScriptEnabled(true);

			// allow storage
			webView.getSettings().setDomStorageEnabled(true);
		
			// check for base 64 post data
			if(!CommonUtils.isBlank(postData))
			{
				// The same base64 data is posted on the first load and again on later same-host
				// navigations.
				final byte[]	postArray = Util.getBytes(postData, "BASE64");
				webView.postUrl(url, postArray);
			}
			else
			{
				// get it
				webView.loadUrl(url);
			}

		}

		// make this actually look like a modal
		View frame = findViewById(R.id.tablet_modal_frame);
		View content = findViewById(R.id.tablet_modal_content);

		if (frame != null && content != null) {
			frame.setOnClickListener(this);
			content.setOnClickListener(this);
		}

		// turn off the extra header actions
		setHeaderButtonsVisible(false, false, false);

		// show the share button when the item has a title
		final LightingColorFilter filter = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);
		final ImageView v = (ImageView) this
				.findViewById(R.id.header_optional_view_id);
		final Drawable d = getResources().getDrawable(R.drawable.ic_action_share);
		d.setColorFilter(filter);
		v.setImageDrawable(d);
		if (item == null || item.getTitle().length() <= 0) {
			v.setVisibility(View.GONE);
			v.setOnClickListener(null);
		} else {
			v.setVisibility(View.VISIBLE);
			v.setOnClickListener(this);
		}
		// Receives mobileReady, so mobile-ready pages get no browser button.
		showBrowserButton(mobileReady);
		
        // Paired with release() in onDestroy.
        TabletHelper.getInstance().acquire();
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
		
        TabletHelper.getInstance().release();
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// Pauses the WebView's processing while the screen is in the background; onResume restores
		// it.
		webView.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		webView.onResume();
	}
}
