/*
 * Builds an information screen whose about, share, support and developer sections are filled from
 * the home screen settings resource in ModuleConfig. onCreate picks the sections: compact or
 * tablet layouts show one section chosen by the "track" intent extra, other layouts show all four.
 * Each section's setup method binds its buttons through bindButton and attaches click handlers. A
 * call that needs the CALL_PHONE permission parks the number in a static field until
 * onRequestPermissionsResult, reached directly or through an IndexedIds event, dials it. Logout
 * runs from the overflow menu, through a confirmation dialog and dialogCallback, to clearAuthData
 * and a posted LoggedOutEvent.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.AuthCredentials;
import com.c.a.courses.PlistDict;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.events.IndexedIds;
import com.renrilor.south.florida.mobile.campuslife.common.events.LoggedOutEvent;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.services.IntentHelper;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.renrilor.south.florida.mobile.campuslife.widgets.PopupMenu;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the click listener for header, popup and tablet frame views, dispatching by view id in
 * onClick, and finishes itself when a dialog it listens to is dismissed.
 */
public class InfoScreen extends AbstractScreen implements DialogInterface.OnDismissListener, View.OnClickListener {
    /**
     * Holds the logout confirmation while it is open; dialogCallback compares incoming dialogs
     * against it and resets it to null after either answer.
     */
    private Dialog logoutDialog;
    private Button callButton, shareButton, websiteButton, emailButton;
    /**
     * Tap counter and last tap time for the title gesture in onClick; a time of -1 means no tap
     * sequence is in progress.
     */
    private int headerCount = 0;
    private long headerTime = -1L;
    /**
     * Ignores any dialog other than logoutDialog. The positive button clears the stored auth data
     * and then posts LoggedOutEvent, so subscribers see the data already cleared; the negative
     * button only dismisses.
     */
    private DialogInterface.OnClickListener dialogCallback = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			if (dialog.equals(logoutDialog)){
				logoutDialog.dismiss();
				if (which == DialogInterface.BUTTON_POSITIVE) {
					clearAuthData();
					EventBus.getDefault().post(new LoggedOutEvent());
				} 
				logoutDialog = null;
			}			
		}
	};
	/**
	 * Static defaults that onCreate replaces with localized strings; supportTitle is also what the
	 * "track" extra must match to open the support section.
	 */
	public static String shareTitle = "Share",  supportTitle = "Support";
	
	private static final int COLOR_PICKER = 1000;
	private static final int REQUEST_CALL_CODE = 201;

    /**
     * Static so the number survives the gap between requesting CALL_PHONE and receiving the
     * result; cleared once that result is handled.
     */
    private static String callNumber;

    /**
     * Same as the four-argument form, with the value read from the "value" key.
     */
    private String bindButton(Button btn, PlistDict row,String title)
    {
    	return bindButton(btn, row, title, "value");
    }
    /**
     * Shows the button and returns the row's entry under valueType when it exists, otherwise hides
     * the button and returns null. The button text is the row's "title" when present, else the
     * fallback. For example, a row with title "Help" and valueAndroid "x" bound with
     * "valueAndroid" shows "Help" and returns "x"; the same row bound with "valueBB" hides the
     * button. Because callers try several keys in turn, the last call decides the final
     * visibility.
     */
    private String bindButton(Button btn, PlistDict row,String title, String valueType)
    {
    	String retVal = null; 
    	if (row != null && row.getString(valueType) != null)
    	{       		
    		title = row.getString("title") != null ? row.getString("title") : title;
    		btn.setClickable(true);
    		btn.setText(title);    		
    		btn.setVisibility(View.VISIBLE);
    		retVal = row.getString(valueType);
    	}
    	else
    	{
    		btn.setVisibility(View.GONE);
    	
    	}
    	return retVal;
    }
    
    /**
     * Plain string form: any non-null string shows the button with the fallback title, and null
     * hides it.
     */
    private String bindButton(Button btn, String phone,String title)
    {
    	String retVal = null; 
    	if (phone != null)
    	{       		
    		btn.setVisibility(View.VISIBLE);
    		btn.setClickable(true);
    		btn.setText(title);
    		retVal = phone;
    		
    	}
    	else
    	{
    		btn.setVisibility(View.GONE);
    		
    	}
    	return retVal;
    }
    
    /**
     * Stores the menu in the inherited popupMenu field so the popup item case in onClick can
     * dismiss it. Settings is always offered; Logout is added only while CommonUtil reports a
     * logged-in user.
     */
    private void showOverflowMenu(View v){
    	popupMenu = PopupMenu.create(this);
    	
    	String[] overflowData = new String[1];

    	if(CommonUtil.isLoggedIn()) {		        	
        	overflowData =  new String[]{getString(R.string.settings),getString(R.string.logout)};
    	} else {		        	
    		overflowData =  new String[]{getString(R.string.settings)};
        }

    	popupMenu.setItems(overflowData);
    	popupMenu.showWithOffset(v);
    }
    
    /**
     * Also makes the header's parent visible, so a section setup that later finds no data must
     * hide the header after this call.
     */
    private void setHeaderTitle(View parent, String title) {
		TextView text = (TextView)parent.findViewById(R.id.detail_header_text_id);
		text.setText(title);
		int color = Style.getBannerTextColor(this);
		text.setTextColor(color);
		parent.setVisibility(View.VISIBLE);
	}
    
    /**
     * Uses ACTION_SENDTO with a mailto URI so only mail apps are offered in the chooser; the
     * subject extra is added only when it is not blank.
     */
    private void sendEmail(String toAddress, String subject, String body)
    {
    	Uri uri = Uri.parse("mailto:" + toAddress);
    	Intent i = new Intent(Intent.ACTION_SENDTO, uri);
    	i.putExtra(Intent.EXTRA_TEXT, body);
    	i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	if (!CommonUtils.isBlank(subject))
    		i.putExtra(Intent.EXTRA_SUBJECT, subject);
    	InfoScreen.this.startActivity(Intent.createChooser(i,getString(R.string.send_email)));
    }
    
    private void openUrl(String url)
    {
    	try
		{
			if (!CommonUtils.isBlank(url))
			{
				if (!url.startsWith("http://") && !url.startsWith("https://"))
					url = "http://" + url;
	
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				InfoScreen.this.startActivity(i);
			}
		}
		catch(Exception e) 
		{
			Toast.makeText(InfoScreen.this, getString(R.string.unable_to_open) + url, Toast.LENGTH_SHORT).show();
		}
    }
    
    /**
     * With false, clears the stored config and search keys, resets the push counters and restarts
     * at SplashScreen, finishing this screen. With true, it only shows the confirmation dialog,
     * whose positive answer goes through clearAuthData rather than this branch.
     */
    private void logout(boolean displayWarning) {
    	if(!displayWarning) {

    		PropertyStore.getInstance().setValue("com.dub.app.auto_logout_time", null);    	
        	PropertyStore.getInstance().setValue("com.dub.app.map_campus_selected", null);
        	PropertyStore.getInstance().setValue("com.dub.app.config", null);
        	PropertyStore.getInstance().setValue("com.dub.app.config_url", null);
        	PropertyStore.getInstance().setValue("com.dub.app.config_name", null);
        	
        	PropertyStore.getInstance().setValue("com.dub.app.directory_search_text", null);
        	PropertyStore.getInstance().setValue("com.dub.app.directory_search_scoping_field", null);
        	
        	PropertyStore.getInstance().remove("com.dub.app.vanilla.local_icon_modules");
            // The counters are stored as the string "0", not as a number.
            SharedPreferences pushPrefs = getSharedPreferences("com.dub.app.vanilla.push_service", MODE_PRIVATE);
            pushPrefs.edit().putString("com.dub.app.vanilla.pull_count_notifications", "0").
            putString("com.dub.app.vanilla.pull_count_announcements", "0").apply();
        	
        	Intent launchApp = new Intent(this, SplashScreen.class);
        	
        	startActivity(launchApp);
        	finish();

    	}else{

    	logoutDialog = DialogFactory.createTitledDialog(this,
        		getString(R.string.logout_warning_msg),
        		getString(R.string.yes),
        		getString(R.string.no),
        		dialogCallback,
        		getString(R.string.logout));        
        
        logoutDialog.show();
    	}
    	
    }
    
    /**
     * Blank numbers are ignored, so no dial intent is started.
     */
    private void callPhone(String phone) {
    	if (!CommonUtils.isBlank(phone))
    		IntentHelper.dialPhone(this, phone);
    }
    
    /**
     * LogoutTask runs only while the update flag is set, and the flag is reset right away, so
     * repeated logouts start it once. Afterwards the stored password and auth response, the
     * in-memory password and the push preference copy of the password are cleared.
     */
    private void clearAuthData() 
    {
    	if(PushNotificationStateStore.isUpdateAvailable) {
    		new LogoutTask(this).execute();
    		PushNotificationStateStore.isUpdateAvailable = false; 
    	}
    	PropertyStore.getInstance().setValue("com.dub.app.auto_logout_time", null);
    	PropertyStore.getInstance().setValue("com.dub.app.map_campus_selected", null);
    	PropertyStore.getInstance().setValue("com.dub.app.auth_password", null);
    	PropertyStore.getInstance().setValue("com.dub.app.auth_response", null);
    	PropertyStore.getInstance().setValue("com.dub.app.directory_search_text", null);
    	PropertyStore.getInstance().setValue("com.dub.app.directory_search_scoping_field", null);
    	AuthCredentials.getInstance().setPassword(null);
    	PushNotificationStateStore.savePushPreference(this, "com.dub.app.auth_password", "");
    	
    	Thread.yield();
    }

    /**
     * Branches on the result code, not the request code, so any child started for a result can
     * trigger it. Code 3 restarts at SplashScreen in a new, cleared task; code 4 passes 4 back to
     * this screen's caller. Both then finish this screen, while any other code returns early and
     * keeps it open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	switch(resultCode) {
		case 3:
    		Intent logoutApp = new Intent(this,SplashScreen.class);
    		logoutApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    		startActivity(logoutApp);
    		break;
    		
    	case 4:
    	    setResult(4);
    	    break;
    		
    	default:
    		return;
    	}
    	
    	finish();
    }
    
    /**
     * Falls back to "0.0.0" when the package lookup fails, so callers always get a string.
     */
    private String getAppVersion() {
    	try {
    		PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        	return pInfo.versionName;
    	} catch(PackageManager.NameNotFoundException ex) {
    		ThrowableExtension.printStackTrace(ex);
    	}
    	return "0.0.0";
    }
    
    /**
     * Tries the appShareUrl entries valueAndroid, valueBB, valueiPhone and then value, stopping at
     * the first one present. A missing appShareUrl dict gives a null row, which bindButton treats
     * as absent. If no key matches, the share header is hidden and no click handler is attached.
     */
    private void setupShareSection() {
    	setHeaderTitle(findViewById(R.id.info_share_header), shareTitle);
    	PlistDict resource = ModuleConfig.homeScreenSettings.getResource();
    	String shareLink = bindButton(shareButton,resource.getDict("appShareUrl"),getString(R.string.like_this_app), "valueAndroid");
    	if (shareLink == null) shareLink = bindButton(shareButton,resource.getDict("appShareUrl"),getString(R.string.like_this_app), "valueBB");
    	if (shareLink == null) shareLink = bindButton(shareButton,resource.getDict("appShareUrl"),getString(R.string.like_this_app), "valueiPhone");
		if (shareLink == null) shareLink = bindButton(shareButton,resource.getDict("appShareUrl"),getString(R.string.like_this_app));
		if (shareLink == null) 
			findViewById(R.id.info_share_header).setVisibility(View.GONE);
		else 
		{
			// Each tap is tracked, then a chooser offers email or text. Item 0 (email) passes the
			// email layout to ShareAppScreen as "container"; any other item passes the phone
			// layout.
			shareButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Analytics.getInstance().track(Analytics.TRACK_SHARE);
		            AlertDialog.Builder builder = new AlertDialog.Builder(InfoScreen.this);
		            builder.setTitle(getString(R.string.share_app_model_title))
		            .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int which) {
		                    dialog.dismiss();
		                }
		            })
		            .setItems(new String[]{getString(R.string.email), getString(R.string.text_string)},
		                    new DialogInterface.OnClickListener() {
		                        @Override
		                        public void onClick(DialogInterface dialog, int which) {
		                            Intent ia = new Intent(InfoScreen.this, ShareAppScreen.class);
		                            ia.setFlags(
									    Intent.FLAG_ACTIVITY_CLEAR_TOP
									  | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		                            ia.putExtra("backButton", getString(R.string.info));
		                            ia.putExtra("container", which == 0 ?
		                                    R.layout.screen_share_app_email : R.layout.screen_share_app_tel);
		                            startActivity(ia);
		                        }
		                    });

		            final AlertDialog alertDialog = builder.create();
		            alertDialog.show();

		        }
            });
		}
    }
    
    /**
     * The phone number comes only from the contactPhone dict. The website and email come from
     * their dicts first and then from a plain string under the same key. The support header is
     * hidden only when all three buttons are left without a value.
     */
    private void setupSupportSection() {
    	setHeaderTitle(findViewById(R.id.info_support_header), supportTitle);
    	final PlistDict resource = ModuleConfig.homeScreenSettings.getResource();
    	boolean hideSupportSection = true;
    	final String callPhone = bindButton(callButton,resource.getDict("contactPhone"),getString(R.string.helpdesk_string));
    	if (callPhone != null) {
    		callButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
	    			
	    			// With the permission, dial at once. Without it, park the number in callNumber
	    			// and request the permission with REQUEST_CALL_CODE so
	    			// onRequestPermissionsResult can dial it later.
	    			if(Util.hasCallPermission(InfoScreen.this)) {

	    				callPhone(callPhone);

	    			} else {
	    				callNumber = callPhone;

	    				IntentHelper.requestPermission(InfoScreen.this, Manifest.permission.CALL_PHONE, REQUEST_CALL_CODE);
	    			}

				}
	    	});
    		hideSupportSection = false;
    	}
    	String url = bindButton(websiteButton,resource.getDict("supportUrl"),getString(R.string.helpdesk_website_string));
    	if (url == null) 
    		url = bindButton(websiteButton,resource.getString("supportUrl"),getString(R.string.helpdesk_website_string));
    	if (url != null) {
    		final String fUrl = url;
    		websiteButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openUrl(fUrl);
				}
	    	});
    		hideSupportSection = false;
    	}
    	String email = bindButton(emailButton,resource.getDict("supportEmail"),getString(R.string.helpdesk_email_string));
    	if (email == null) 
    		email = bindButton(emailButton,resource.getString("supportEmail"),getString(R.string.helpdesk_email_string)); 
    	if (email != null) {
    		final String toEmail = email;
    		emailButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The body starts with blank lines above a footer holding the app version,
					// Build.DEVICE and the SDK level; the subject is empty, so sendEmail leaves it
					// out.
					StringBuilder buf = new StringBuilder();
					buf.append("\n\n\n\n_________________\n");
			    	buf.append("App Version:").append(getAppVersion()).append("\n");
			    	buf.append("Device: ").append(Build.DEVICE).append("\n");
			    	buf.append("OS: ").append(Build.VERSION.SDK_INT);
					sendEmail(toEmail,"",buf.toString());
				}
	    	});
    		hideSupportSection = false;
    	}
    	if (hideSupportSection)
    		findViewById(R.id.info_support_header).setVisibility(View.GONE);
    }
    
    /**
     * The configured about text replaces the layout text only when it is not blank; the version
     * line is always written.
     */
    private void setupAboutSection() {
    	PlistDict resource = ModuleConfig.homeScreenSettings.getResource();
    	String aboutText = resource.getString("aboutText");
		if (!CommonUtils.isBlank(aboutText)) {
			TextView aboutTextView = ((TextView)this.findViewById(R.id.info_about_text_view));
			aboutTextView.setText(aboutText);
		}
    	((TextView)this.findViewById(R.id.info_about_text_view2)).setText(" Version: " + getAppVersion());
    }
    
    /**
     * Hides the developer header, logo and text when the flag contains "false" in any letter case,
     * so "FALSE" or "False " both hide it. Otherwise it sets the logo, makes a tap open the URL
     * from resources, and sets the text only when the config supplies one.
     */
    private void setupDeveloperSection() {
		PlistDict resource = ModuleConfig.homeScreenSettings.getResource();
	    String displayDeveloperFlag = resource.getString("displayAboutDubLabs");
	    if (!CommonUtils.isBlank(displayDeveloperFlag) && displayDeveloperFlag.toLowerCase().contains("false")) {
	    	findViewById(R.id.info_dub_labs_header).setVisibility(View.GONE);
	    	findViewById(R.id.info_dub_labsLogo).setVisibility(View.GONE);
	    	findViewById(R.id.info_dub_labs_about_text).setVisibility(View.GONE);
	    	return;
	    }
	    
		((ImageView)this.findViewById(R.id.info_dub_labsLogo)).setImageResource(R.drawable.logo_info_dub);
		findViewById(R.id.info_dub_labsLogo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				openUrl(InfoScreen.this.getResources().getString(R.string.dub_labs_url));
            }
        });
		String developerAboutText = resource.getString("aboutDubLabs");
		if (developerAboutText != null) {
			TextView developerAboutTextView = ((TextView)this.findViewById(R.id.info_dub_labs_about_text));
			developerAboutTextView.setText(developerAboutText);
		}
    }
    
    @Override
    public void onClick(View v) {
    	switch (v.getId())
    	{
    	case R.id.action_header_navigation_id:
    	case R.id.header_button_left_id:
			finish();
    		break;
    	case R.id.header_overflow_view_id:
    		showOverflowMenu(v);
			break;
    	case R.id.header_title_id:
    		// three quick taps on the title open the color chooser
    		headerCount = headerTime != -1L && System.currentTimeMillis() - headerTime >= 1000L ? 1 : headerCount + 1;
    		// After the update above the count is at least 1, so this records the current tap
    		// time.
    		headerTime = headerCount == 0 ? -1L : System.currentTimeMillis();
    		// On the third tap the chooser opens with COLOR_PICKER, and both fields return to
    		// their idle state so a fourth tap starts a new sequence.
    		if (headerCount == 3){
    			startActivityForResult(new Intent(this, ColorChooser.class), COLOR_PICKER);
    			headerCount = 0;
    			headerTime = -1L;
    		}
    		break;
    	// Matches the clicked item's tag against the localized menu strings. Settings opens with
    	// request code 1, so its result comes back through onActivityResult.
    	case R.id.popup_list_item_id:
            if (popupMenu.isShowing()) {
                popupMenu.dismiss();
            }
            String menuTitle = (String)v.getTag();
            if (getString(R.string.settings).equals(menuTitle)) {
                Intent i = new Intent(InfoScreen.this, SettingsScreen.class);
                startActivityForResult(i, 1);
            } else if(getString(R.string.logout).equals(menuTitle)) {
            	logout(true);
            }
			break;
    		
    	// Taps on the tablet frame around the content close the modal. tablet_modal_content shares
    	// this listener but has no case here, so its taps are consumed without effect.
    	case R.id.tablet_modal_frame:
    		super.finish();
    		break;
    	}
    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	pageTitle = Analytics.TRACK_INFO;
    	// The titles are localized before any section setup uses them and before the "track" extra
    	// is compared with supportTitle.
    	shareTitle = getString(R.string.share);
    	supportTitle = getString(R.string.support);
        setContentView(R.layout.screen_info);  
        
        if (findViewById(R.id.relativeLayout) != null )
        {
        	// The empty listener consumes taps on this layout so they do nothing.
        	findViewById(R.id.relativeLayout).setOnClickListener(new View.OnClickListener(){
        		@Override
        		public void onClick(View v)
        		{
        			// Do not do any thing
        		}
        	}); 
        }
        
        callButton = (Button) findViewById(R.id.info_callHelpDeskButton);
        shareButton = (Button) findViewById(R.id.info_tellAFriend);
        websiteButton = (Button) findViewById(R.id.info_helpDeskWebSiteButton);
        emailButton = (Button) findViewById(R.id.info_emailHelpDeskButton);

        ImageView brandLogo = (ImageView)this.findViewById(R.id.info_brandLogo); 
        brandLogo.setImageResource(R.drawable.logo_info);
        // The remote logo is fetched only when a config name is stored, the university name label
        // is not shown, and image_url starts with "http"; otherwise the bundled logo stays.
        String rightLogoValue = PushNotificationStateStore.getStoredValueSafely("com.dub.app.config_name");
        if (rightLogoValue != null) {
        	String rightLogo = null;
        	if(ModuleConfig.loginSettings!=null&&ModuleConfig.loginSettings.getResource()!=null)
        		rightLogo = ModuleConfig.loginSettings.getResource().getString("image_url");
        	String showULabel = null;
        	if(ModuleConfig.moduleSettings!=null&&ModuleConfig.moduleSettings.getResource()!=null)
        		showULabel = ModuleConfig.moduleSettings.getResource().getString("showUniversityNameLabel");
        	boolean shouldDisplay = (showULabel != null && !showULabel.equalsIgnoreCase("false"));
            if ((!shouldDisplay) && (!CommonUtils.isBlank(rightLogo)) && rightLogo.startsWith("http")){
            	// request the logo sized to this screen
            	String t = "Info";
                // Picks '&' when the URL already has a query string and '?' otherwise, so the size
                // parameters are always appended validly.
                int mc = rightLogo.contains("?")?'&':'?';
                DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
                // Sizes come from the screen: a 1080 x 1920 display gives w = 1018 (1080 / 1.06 =
                // 1018.87, truncated) and h = 451 (1920 / 4.25 = 451.76), appended as
                // t=Info&w=1018&h=451.
                int dimx = (int)(dm.widthPixels/1.06);
                int dimy = (int)(dm.heightPixels/4.25);
                rightLogo += (char)(mc) + "t=" + t + "&w=" + dimx + "&h=" + dimy;
                brandLogo.setMaxWidth(dimx);
                brandLogo.setMaxHeight(dimy);
                new ScaledImageLoadTask(this, rightLogo, brandLogo, false, false).execute();
            }
        }           
        
        findViewById(R.id.header_title_id).setOnClickListener(this);
      
    	
    	// Acquired under the same tablet detail condition that onDestroy checks before releasing,
    	// so the two calls stay paired.
    	if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent()))
		{
        	TabletHelper.getInstance().acquire();
		}
       
    	boolean onLargeScreen = isTabletLayout();
    	
    	// Compact and large layouts show a single section chosen by "track": blank or the info
    	// code gives about plus developer, the share code gives share, and the support title gives
    	// support. Any other value matches no branch, so no section is set up.
    	if (shouldUseCompactLayout() || onLargeScreen) {
	        String aboutLink = getIntent().getStringExtra("track");
	        if(CommonUtils.isBlank(aboutLink) || aboutLink.equalsIgnoreCase(Analytics.TRACK_INFO) )
	        {	  
	        	if (onLargeScreen || (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent())))
	        	{
	        		setupActionHeader(getString(R.string.about),getString(R.string.close),this);
	        	}
	    		else 
	    		{
	    			setupHeader(getString(R.string.about),this);  

	    		}	        	
  
	    		setHeaderTitle(findViewById(R.id.info_about_header), getString(R.string.about));
	    		setHeaderTitle(findViewById(R.id.info_dub_labs_header), getString(R.string.about_dub));
	        	setupAboutSection();
	        	setupDeveloperSection();
	        	
	        	
		        // Hide the share and support tabs
		    	findViewById(R.id.info_share_header_container).setVisibility(View.GONE);
		    	findViewById(R.id.info_support_header_container).setVisibility(View.GONE);
		    	if (accessibilityEnabled)
		    	{
		    		 ((ImageView)findViewById(R.id.header_icon_view_id)).setContentDescription(getString(R.string.talkback_global_close_string) + " " + getString(R.string.about));
		    	}

	        }
	        
	        else if (!CommonUtils.isBlank(aboutLink) && aboutLink.equalsIgnoreCase(Analytics.TRACK_SHARE) ) 
	        {   
	        	if (onLargeScreen || (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent())))
	        	{
	        		setupActionHeader(getString(R.string.share),getString(R.string.close),this); 
	        	}
	        	else
	        	{
	        		setupHeader(getString(R.string.share),this);                	
	        	}
	        	
	        	setHeaderTitle(findViewById(R.id.info_share_header), getString(R.string.share));
	        	setupShareSection();
	        	
	        	// Hide the about and the support tabs
		    	findViewById(R.id.info_about_header_container).setVisibility(View.GONE);
		    	findViewById(R.id.info_support_header_container).setVisibility(View.GONE);
		    	findViewById(R.id.info_dub_labs_header_container).setVisibility(View.GONE);
		    	if (accessibilityEnabled)
		    	{
		    		((ImageView)findViewById(R.id.header_icon_view_id)).setContentDescription(getString(R.string.talkback_global_close_string) + " " + getString(R.string.share));
		    	}
	        }
	        
	        else if (!CommonUtils.isBlank(aboutLink) && aboutLink.equalsIgnoreCase(supportTitle) ) 
	        {   
	        	// Reached only when "track" equals supportTitle ignoring case; since onCreate set
	        	// that to the localized support string, callers must pass that text.
	        	if (onLargeScreen || (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent())))
	        	{
	        		setupActionHeader(getString(R.string.support),getString(R.string.close),this); 
	        	}
	        	else
	        	{
	        		setupHeader(getString(R.string.support),this);                	
	        	}
	        	
	        	setHeaderTitle(findViewById(R.id.info_support_header), getString(R.string.support));
	        	setupSupportSection();
	        	
	        	// Hide the about and the share tabs
		    	findViewById(R.id.info_about_header_container).setVisibility(View.GONE);
		    	findViewById(R.id.info_share_header_container).setVisibility(View.GONE);
		    	findViewById(R.id.info_dub_labs_header_container).setVisibility(View.GONE);
		    	if (accessibilityEnabled)
		    	{
		    		((ImageView)findViewById(R.id.header_icon_view_id)).setContentDescription(getString(R.string.talkback_global_close_string) + " " + getString(R.string.support));
		    	}
	        }
        } 
    	else 
    	{
    		// Full layout: all four headers are titled and all four sections are set up, and each
    		// setup may hide its own header when it finds no data.
    		if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent()))
        	{
    			setupActionHeader(getString(R.string.share),getString(R.string.close),this);
    			if(accessibilityEnabled)
    			    ((ImageView)findViewById(R.id.header_icon_view_id)).setContentDescription(getString(R.string.talkback_global_close_string) + " " + getString(R.string.share));
        	}
    		else
    		{
    			setupActionHeader(getString(R.string.info),getString(R.string.home),this);    	
    			if(accessibilityEnabled) 
    			    ((ImageView)findViewById(R.id.header_icon_view_id)).setContentDescription(getString(R.string.talkback_global_close_string) + " " + getString(R.string.info));
    		}
    		
    		
    		// Reads moduleSettings without a null check, unlike the logo code above.
    		String hideHomeHeader = ModuleConfig.moduleSettings.getResource().getString("hideHomeHeader");
    		if ("true".equals(hideHomeHeader) || ModuleConfig.isChangeCampusFromHomeScreenEnabled())
    			setHeaderButtonsVisible(true, false, false);
        	
        	setHeaderTitle(findViewById(R.id.info_about_header), getString(R.string.about));
        	setHeaderTitle(findViewById(R.id.info_share_header), getString(R.string.share));
        	setHeaderTitle(findViewById(R.id.info_support_header), getString(R.string.support));
        	setHeaderTitle(findViewById(R.id.info_dub_labs_header), getString(R.string.about_dub));
            setupAboutSection();
        	setupShareSection();
        	setupSupportSection();
        	setupDeveloperSection();
        	
    	}
    	
    	// The frame and content views exist only in the tablet modal layout, so both are checked
    	// before listeners are attached.
    	View tabletFrame = findViewById(R.id.tablet_modal_frame);
    	View tabletContent = findViewById(R.id.tablet_modal_content);
    	if (tabletFrame != null && tabletContent != null)
    	{
    		// don't let the clicks fall through to other views
    		tabletFrame.setOnClickListener(this);
    		tabletContent.setOnClickListener(this);
    	}
    }
    
    /**
     * Releases under the same condition that onCreate used to acquire.
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    	if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent()))
		{
        	TabletHelper.getInstance().release();
		}
    }
    
	/**
	 * Dismissing any dialog this listener is attached to closes the screen.
	 */
	@Override
	public void onDismiss(DialogInterface dialog) {
		finish();
	}
	
	 @Override
	 public boolean onKeyDown(int keyCode, KeyEvent event) {
		 // A long press of the search key is consumed here; every other key goes to the default
		 // handling.
		 if (keyCode == KeyEvent.KEYCODE_SEARCH){
			 if (event.getFlags() == KeyEvent.FLAG_LONG_PRESS){
				 return true;
			 }
		 }
		 return super.onKeyDown(keyCode, event);
	 }

	/**
	 * Unregisters this activity from IntentHelper, then forwards the event's index and result ids
	 * as a permission result with an empty permission list.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPermissionResultEvent(IndexedIds event) {
		IntentHelper.unregisterActivity(this);
		onRequestPermissionsResult(event.index, new String[0], event.ids);
	}

	/**
	 * Acts only on the call request with at least one result and a pending number. The number is
	 * cleared after both a grant and a denial, so a later result with no pending call does
	 * nothing.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if(requestCode == REQUEST_CALL_CODE && grantResults.length > 0) {
			if(callNumber != null) {
				if(grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					IntentHelper.dialPhone(this, callNumber);
				} else {
					Toast.makeText(this, getString(R.string.no_permission), Toast.LENGTH_SHORT).show();
				}

				callNumber = null;
			}
		}
	}
}
