/*
 * Lets the user share the app, or a campus-images link, by SMS or by email, using a layout chosen
 * by the launching intent. onCreate reads the layout id, title and back-button label from the
 * extras and registers this listener on the one share button that layout holds. onClick reads the
 * single text field and routes to one of four share methods. Each of these checks the input, hands
 * off to IntentHelper and finishes the screen. Share texts are built from the home-screen settings
 * and cached in static fields of PushNotificationStateStore, so they outlive this screen. The
 * public static helpers need no instance.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.c.a.courses.PlistDict;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.events.IndexedIds;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.services.IntentHelper;

import java.util.regex.Pattern;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ShareAppScreen extends AbstractScreen implements View.OnClickListener {

	/**
	 * The single input field used by all four layouts; it holds a phone number or an email
	 * address, depending on which share button the layout shows.
	 */
	private EditText shareInput;

	/**
	 * Compiled in onCreate, so the email share methods can only work after onCreate has run.
	 */
	private Pattern emailPattern;

	/**
	 * Opens an SMS composer with an empty recipient string; the body is the campus-images message
	 * for the given URL.
	 */
	public static void shareCampusImages(Activity activity, String message) {
		IntentHelper.composeSms(activity, "",
				activity.getString(R.string.send_text), buildCampusImageMessage(message));
	}

	/**
	 * Passes no recipient, unlike sendEmailWithBody, and leaves this activity running.
	 */
	public static void shareCampusImagesByEmail(final Activity activity, final String subject,
			final String message) {
		IntentHelper.composeEmailWithBody(activity, null, subject, message);
	}
	
	/**
	 * Finishing right after the hand-off means the share form is gone when the user returns from
	 * the email app.
	 */
	private void sendEmailWithBody(final String to, final String subject,
			final String message) {
		IntentHelper.composeEmailWithBody(this, to, subject, message);
		finish();
	}

	/**
	 * Only the part of the organization name before the first '~' is kept, so "Tampa~Main" gives
	 * "Click below to see the Tampa Campus images." followed by two newlines and the URL. A blank
	 * organization leaves two spaces before "Campus", and with no home-screen resource the
	 * organization is left out entirely.
	 */
	public static String buildCampusImageMessage(final String url) {
		if (ModuleConfig.homeScreenSettings.getResource() != null) {
			String organization = ModuleConfig.homeScreenSettings.getResource()
					.getString("organization");
			if (CommonUtils.isBlank(organization)) {
				organization = "";
			} else if (organization.indexOf('~') > -1) {
				organization = organization.substring(0,
						organization.indexOf('~'));
			}
			return "Click below to see the " + organization
					+ " Campus images. \n\n" + url;
		}
		return "Click below to see the Campus images. \n\n" + url;
	}

	private void shareAppBySms(final String recipients) {
		// Only the length is checked. Ten or more characters, such as "5551234567", pass; nine
		// characters show the phone-number toast and keep the screen open.
		if (recipients.length() > 9) {
			IntentHelper.composeSms(this, recipients,
					getString(R.string.send_text), getAppShareText());
			finish();
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.telephone_number_msg),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Uses the same length rule as shareAppBySms, but sends the image text.
	 */
	private void shareImageBySms(final String recipients) {
		if (recipients.length() > 9) {
			IntentHelper.composeSms(this, recipients,
					getString(R.string.send_text), getImageShareText());
			finish();
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.telephone_number_msg),
					Toast.LENGTH_LONG).show();
		}
	}

	private void shareAppByEmail(final String email) {
		if (email != null && emailPattern.matcher(email).matches()) {
			sendEmailWithBody(email, getString(R.string.checkout_this_app),
					getAppShareText());
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.valid_email_msg), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Validated the same way as shareAppByEmail; only the subject and body differ.
	 */
	private void shareImageByEmail(final String email) {
		if (email != null && emailPattern.matcher(email).matches()) {
			sendEmailWithBody(email, getString(R.string.checkout_this_image),
					getImageShareText());
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.valid_email_msg), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Builds the text once and keeps it in the static cachedToken. It is built only while that
	 * field is null and the home-screen resource exists. The text is "shareThisAppContent" if
	 * configured, otherwise a default sentence naming the organization twice; the download link
	 * from getAppShareUrl is added when not blank. Later calls return the cached string unchanged.
	 * With no resource and no cache, the result is null.
	 */
	public static String getAppShareText() {
		if (PushNotificationStateStore.cachedToken == null
				&& ModuleConfig.homeScreenSettings.getResource() != null) {

			String organization = ModuleConfig.homeScreenSettings.getResource()
					.getString("organization");
			if (CommonUtils.isBlank(organization)) {
				organization = "";
			} else if (organization.indexOf('~') > -1) {
				organization = organization.substring(0,
						organization.indexOf('~'));
			}

			final String appUrl = getAppShareUrl();

			PushNotificationStateStore.cachedToken = ModuleConfig.homeScreenSettings.getResource()
					.getString("shareThisAppContent");
			if (PushNotificationStateStore.cachedToken == null) {
				PushNotificationStateStore.cachedToken = "Download the " + organization
						+ " App today to keep in touch with the latest news, sports, events, and more at "
						+ organization
						+ "!"
						+ (CommonUtils.isBlank(appUrl) ? "" : " Click below to download the app: "
								+ appUrl);
			} else {
				// The configured text gets the link appended only on this first build, because the
				// branch is skipped while the cache is set.
				PushNotificationStateStore.cachedToken += (CommonUtils.isBlank(appUrl) ? ""
						: " Click below to download the app: " + appUrl);
			}
		}
		return PushNotificationStateStore.cachedToken;
	}

	/**
	 * If "appShareUrl" is a dict with valueAndroid "u1" and valueiPhone "u2", the result is
	 * "\n\nAndroid u1\niPhone u2\n". If no dict is stored, the plain string under the same key is
	 * used as is. Any result that CommonUtils.isBlank rejects becomes a single space.
	 */
	public static String getAppShareUrl() {
		String shareUrl = "\n\n";
		PlistDict screenSettings = ModuleConfig.homeScreenSettings
				.getResource();
		if (screenSettings != null) {
			final PlistDict urlDict = screenSettings
					.getDict("appShareUrl");
			if (urlDict == null) {
				shareUrl = screenSettings.getString("appShareUrl");
			} else {
				final String androidUrl = urlDict.getString("valueAndroid");
				shareUrl += (androidUrl == null ? "" : "Android " + androidUrl
						+ "\n");
				final String iphoneUrl = urlDict.getString("valueiPhone");
				shareUrl += (iphoneUrl == null ? "" : "iPhone " + iphoneUrl
						+ "\n");
				// Falls back to "value" only when CommonUtils.isBlank counts the leftover "\n\n"
				// prefix as blank, which can happen only when neither platform key added text.
				if (CommonUtils.isBlank(shareUrl)) {
					shareUrl = urlDict.getString("value");
				}
			}
		}
		return (CommonUtils.isBlank(shareUrl)) ? " " : shareUrl;

	}

	/**
	 * The image text is also cached statically; the cache is cleared each time the screen is
	 * created, so the URL from the current intent is used.
	 */
	private String getImageShareText() {
		if (PushNotificationStateStore.cachedLocale == null
				&& ModuleConfig.homeScreenSettings.getResource() != null) {
			String organization = ModuleConfig.homeScreenSettings.getResource()
					.getString("organization");
			if (CommonUtils.isBlank(organization)) {
				organization = "";
			} else if (organization.indexOf('~') > -1) {
				organization = organization.substring(0,
						organization.indexOf('~'));
			}

			PushNotificationStateStore.cachedLocale = "Click below to see the " + organization
					+ " Campus images. \n\n"
					+ getIntent().getExtras().getString("com.dub.app.web_url");
		}
		return PushNotificationStateStore.cachedLocale;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// close this activity when the share request returns
		if (requestCode == 1) {
			finish();
		}

		// The superclass still receives every result, including the one that just finished the
		// screen.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View view) {

		// onCreate registers this listener on the layout's one share button, and it is also passed
		// to setupActionHeader, so both header ids simply close the screen.
		switch (view.getId()) {

		case R.id.action_header_navigation_id:
			finish();
			break;
		case R.id.header_button_left_id:
			finish();
			break;
		case R.id.share_app_share_email_button_id:
			shareAppByEmail(shareInput.getText().toString());
			break;
		case R.id.share_app_share_tel_button_id:
			shareAppBySms(shareInput.getText().toString());
			break;
		case R.id.share_image_share_email_button_id:
			shareImageByEmail(shareInput.getText().toString());
			break;
		case R.id.share_image_share_tel_button_id:
			shareImageBySms(shareInput.getText().toString());
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		pageTitle = "HomeShareApp";
		PushNotificationStateStore.cachedLocale = null;
		final Bundle extras = this.getIntent().getExtras();
		// The layout to inflate comes from the "container" extra. When that is 0 and "backButton"
		// holds a non-String value, that value is parsed as the layout id instead; a String
		// "backButton" only sets the back label.
		int container = extras.getInt("container");
		final Object buttonTitle = extras.get("backButton");
		String backButtonTitle = null;
		if (buttonTitle != null) {
			if (buttonTitle instanceof String) {
				backButtonTitle = String.valueOf(buttonTitle);
			} else if (container == 0) {
				container = Util.parseIntOr(String.valueOf(buttonTitle), 0);
			}
		}

		// The banner title may arrive as text or as an Integer string resource id. Any other type,
		// or no extra, falls back to empty_msg.
		final Object titleId = extras.get("com.dub.app.banner_title");
		String title = null;
		if (titleId != null) {
			if (titleId instanceof String) {
				title = String.valueOf(titleId);
			} else if (titleId instanceof Integer) {
				title = getString(Util.parseIntOr(String.valueOf(titleId), 0));
			}
		}
		if (title == null) {
			title = getString(R.string.empty_msg);
		}
		if (backButtonTitle == null) {
			backButtonTitle = getString(R.string.home);
		}

		// setContentView must come before the findViewById calls below, so that they see this
		// layout's input and button.
		this.setContentView(container);

		// an unknown layout keeps its own id as the clickable view id
		int clickableId = container;
		// Each known share layout maps to its button id and gets the action header. Any other
		// layout skips the header and looks up a view whose id equals the layout id.
		if (container == R.layout.screen_share_app_email) {
			clickableId = R.id.share_app_share_email_button_id;
			setupActionHeader(title, backButtonTitle, this);
		} else if (container == R.layout.screen_share_app_tel) {
			clickableId = R.id.share_app_share_tel_button_id;	
			setupActionHeader(title, backButtonTitle, this);
		} else if (container == R.layout.screen_share_image_email) {
			clickableId = R.id.share_image_share_email_button_id;
			setupActionHeader(title, backButtonTitle, this);
		} else if (container == R.layout.screen_share_image_tel) {
			clickableId = R.id.share_image_share_tel_button_id;
			setupActionHeader(title, backButtonTitle, this);
		}

		shareInput = ((EditText) findViewById(R.id.share_app_text_id));

		emailPattern = Pattern
				.compile("\\w+([-+.']\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");

		final View button = findViewById(clickableId);
		button.setOnClickListener(this);
	}

	/**
	 * Handles permission results posted on the event bus, on the main thread. It unregisters from
	 * IntentHelper first, then replays the result through onRequestPermissionsResult: the event
	 * index is the request code, the permission array is empty and the event ids are the grant
	 * results.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPermissionResultEvent(final IndexedIds permissionResultEvent) {
		IntentHelper.unregisterActivity(this);
		onRequestPermissionsResult(permissionResultEvent.index, new String[0], permissionResultEvent.ids);
	}
}
