/*
 * Shows the detail screen for one directory contact, which it takes from
 * PushNotificationStateStore.contactToShow. It shows a name at once, then either loads the full
 * profile with ProfileLoadTask or, when no valid resource URL is configured, builds a brief
 * profile from the contact. The loaded profile fills the company, phone, address, email and note
 * rows. Each row's action button carries its entry as a tag, so onClick can choose SMS, email,
 * dialing or maps from the tag's type. Sharing writes vCard text to a file and hands its URI to a
 * chooser. Call and storage permission requests park their data in static fields until
 * onRequestPermissionsResult resumes the action, and the footer adds or removes the contact from a
 * shared map that is saved to preferences.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import ezvcard.parameter.TelephoneType;
import ezvcard.property.StructuredName;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.campus.app.AppConfig;
import com.campus.app.analytics.Analytics;
import com.c.a.courses.Addresses;
import com.c.a.courses.Addresses.Address2;
import com.c.a.courses.DirectoryResults.DirectoryEntry;
import com.c.a.courses.EmailList;
import com.c.a.courses.EmailList.EmailEntry;
import com.c.a.courses.Organizations;
import com.c.a.courses.Organizations.Organization;
import com.c.a.courses.PersonName;
import com.c.a.courses.PhoneNumbers;
import com.c.a.courses.PhoneNumbers.PhoneNumber;
import com.c.a.courses.Photos;
import com.c.a.courses.PlistDict;
import com.c.a.courses.Profile.ProfileEntry;
import com.ralrazo.ical.JsonSerializer;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.util.CommonUtils;
import com.c.a.util.ObjectList;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.events.IndexedIds;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.services.IntentHelper;
import com.renrilor.south.florida.mobile.campuslife.tasks.SingleItemTask;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The activity is the one click listener for every row button, the header controls, the footer
 * container and the tablet frame, and onClick separates them by view id and then by tag type.
 */
public class DirectoryDetailScreen extends AbstractScreen implements OnClickListener
{
    /**
     * Taken from the shared store in onCreate. Every later method assumes it is non-null, because
     * onCreate finishes and returns before any setup when it is missing.
     */
    private DirectoryEntry contact;
    /**
     * Stays null until bindProfile builds a brief entry or handleResult stores a loaded one.
     * buildVcard and the share-button check both read it.
     */
    private ProfileEntry   profile;

    /**
     * Header title from the intent, made non-null in onCreate. It is also stored as the "category"
     * of a contact added to My contacts, and isAdvisorContact later compares that category with
     * the advisor labels.
     */
    private String bannerTitle;
    /**
     * The configured resource URL plus "/user/". It is set only when that URL passes isInvalidUrl,
     * which is also the only case in which ProfileLoadTask is created.
     */
    private String baseUrl;
    /**
     * Starts hidden in onCreate and is made visible only by handleResult, once the profile has a
     * structured name or a display name.
     */
    private ImageView shareButton;

    /**
     * Name of a key in PushNotificationStateStore.orderedKeyValues whose value scopes the profile
     * request. It is set only for the contact-detail class; null leaves the request's category
     * parameter empty.
     */
    private String scopingField;

    private TextView nameView;
    /**
     * Passed to ProfileLoadTask's constructor, so onCreate must set it before the task is created.
     */
    private boolean privateProfile = false;
    /**
     * Intent flag, false by default. It gates the footer in onCreate and the contact-button
     * refresh in onResume.
     */
    private boolean addContactOption = false;
    /**
     * The timer task reads this static field when it fires, so it dismisses whichever dialog the
     * most recent showTimedMessage call stored.
     */
    private static Dialog            loadingDialog;
    /**
     * Number kept while CALL_PHONE is requested with code 201. It is cleared only after a granted
     * result dials it.
     */
    private static String            pendingCallNumber;
    /**
     * vCard text kept while storage permission is requested with code 203. It may be null when
     * buildVcard failed, and the result handler checks for that.
     */
    private static String            pendingVcardText;

    /**
     * Serializes the whole map and overwrites one fixed key in a private preferences file, so the
     * stored list is replaced rather than merged. Callers pass a full copy of
     * PushNotificationStateStore.gradeSettingsByKey after each add or remove.
     */
    @SuppressLint("CommitPrefEdits")
    public static void saveContacts(Context context, Hashtable keyValues)
    {
    	String contactsString = (new JsonSerializer()).serialize(keyValues);
    	// A null serialization is stored as an empty string, so the key is always rewritten and a
    	// stale list never survives.
    	if (contactsString == null) {
			contactsString = "";
		}
    	
    	SharedPreferences prefs = context.getSharedPreferences("com.dub.app.vanilla.push_service", Context.MODE_PRIVATE);
        Editor ed = prefs.edit();
    	ed.putString("com.dub.app.vanilla.directory_mycontacts", contactsString);
    	// apply updates the in-memory preferences at once and writes to disk in the background, so
    	// the click handler that calls this does not block.
    	ed.apply();
	}
    
    /*
     * Load the thumbnail if there is one, otherwise the first photo.
     */
    private void showPhoto(ProfileEntry entry)
    {
        // The view is made visible before the photos are examined. When the entry has no Photos
        // object, the method returns here with the view visible and no bitmap set.
        final ImageView imageView = (ImageView) findViewById(R.id.directory_detail_image_id);
        imageView.setVisibility(View.VISIBLE);

        String imageUrl = null;

        Photos photos = entry.getPhotos();

        if (photos != null)
        {
            Photos.Photo[] photoList = photos.getPhotos();

            // The first photo is the fallback. The loop below overrides it with the first photo
            // typed "thumbnail", so [large, thumbnail] yields the thumbnail URL and [large] yields
            // the large one.
            if (photoList.length > 0)
            {
                imageUrl = photoList[0].getValue();
            }

            for (Photos.Photo photo : photoList)
            {
                if ("thumbnail".equals(photo.getType()))
                {
                    imageUrl = photo.getValue();
                    break; // THUMBNAIL preferred
                }
            }
        }
        else
        {
            return;
        }

        // imageUrl is still null only when the photo array is empty, and then no load task is
        // started.
        if (imageUrl != null)
        {
            // Resize image to the width of the image view.
            ScaledImageLoadTask task = new ScaledImageLoadTask(this, imageUrl, imageView, true, false)
            {
                // Called with the loaded bitmap. A null bitmap leaves the view as it was.
                @Override
                protected void showBitmap(Bitmap bitmap)
                {
                    if (bitmap != null)
                    {
                        // Scale bitmap only if fixed width is used.
                        if (imageView.getScaleType() == ScaleType.MATRIX)
                        {
                            LayoutParams params = imageView.getLayoutParams();
                            // The scale maps the bitmap's width onto the view's content width. For
                            // example, a layout width of 300 with 10 px padding on each side and a
                            // bitmap 140 wide gives 280 / 140 = 2.0. Height is scaled by the same
                            // factor to keep the aspect ratio.
                            float scale = ((float) params.width - imageView.getPaddingLeft() - imageView.getPaddingRight())
                                    / (float) bitmap.getWidth();
                            Matrix matrix = new Matrix();
                            matrix.postScale(scale, scale);
                            imageView.setImageMatrix(matrix);
                        }

                        imageView.setImageBitmap(bitmap);
                    }
                }
            };

            // Starts the load in the background. showBitmap above runs when it completes.
            task.execute();
        }
    }

    /**
     * Adds one row per non-blank number to the phone container, followed by a single divider. An
     * empty or missing list leaves the container unchanged and hidden.
     */
    private void addPhoneRows(ProfileEntry listEntry)
    {
        PhoneNumbers phoneNumbers = listEntry.getPhoneNumbers();

        if (phoneNumbers == null)
        {
            return;
        }

        PhoneNumber[] phoneList = phoneNumbers.getPhoneNumbers();

        if (phoneList.length > 0)
        {
            LinearLayout layout = (LinearLayout) findViewById(R.id.directory_detail_phone_container_id);

            for (PhoneNumber phoneNumber : phoneList)
            {
                // Only the literal "false", in any case, turns off the buttons. An absent, blank
                // or any other value shows both SMS and call.
                String linkOption = (String)phoneNumber.getString("link");
                // Each number gets its own inflated row with no parent, so rows are independent
                // views added to the container one by one.
                View view = getLayoutInflater().inflate(R.layout.widget_directory_item, null);

                // remove background.
                view.findViewById(R.id.list_item_id).setBackgroundDrawable(null);

                // button 1 - SMS
                ImageView button1 = (ImageView) view.findViewById(R.id.list_image_button1_id);
                // Both buttons start hidden, so a row whose link is "false" stays text-only.
                button1.setVisibility(View.GONE);

                // button 2 - Phone
                ImageView button2 = (ImageView) view.findViewById(R.id.list_image_button2_id);
                button2.setVisibility(View.GONE);

                String label = phoneNumber.getType();
                // An "other" label in any case is replaced by the localized string. Every other
                // label is shown exactly as received, and a blank label also becomes "other"
                // further down.
                if (!CommonUtils.isBlank(label)){
                	if (label.equalsIgnoreCase("other")){
                		label = getString(R.string.other);
                	}
                }

                // A blank number adds no row at all, although the divider and container visibility
                // below still apply.
                if (!CommonUtils.isBlank(phoneNumber.getValue()))
                {
	                label = CommonUtils.isBlank(label) ? getString(R.string.other) : label;
	                ((TextView) view.findViewById(R.id.list_item_text1_id)).setText(label);
	                ((TextView) view.findViewById(R.id.list_item_text2_id)).setText(phoneNumber.getValue());

	                    if (!CommonUtils.isBlank(linkOption) && linkOption.equalsIgnoreCase("false")){
	                        button2.setVisibility(View.GONE);
	                    } else {
	                        	
                            // Multiplies the icon's colours by a fixed gray so that every action
                            // icon on this screen shares one tint.
                            LightingColorFilter filter = new LightingColorFilter(Color.parseColor("#939393"), 0xFF000000);
                            // button 1 - SMS
                        	Drawable icon1 = (Drawable) getResources().getDrawable(R.drawable.img_contact_btn_message);
                            icon1.setColorFilter(filter);
                            button1.setImageDrawable(icon1);
                            button1.setVisibility(View.VISIBLE);
                            button1.setOnClickListener(this);
                            // Both buttons carry the PhoneNumber itself. onClick uses the button
                            // id to choose SMS or call and reads the number from the tag.
                            button1.setTag(phoneNumber);
                            button1.setContentDescription(getString(R.string.talkback_sms_button_string));
                            
                            // button 2 - Phone
                            Drawable icon2 = (Drawable) getResources().getDrawable(R.drawable.img_contact_btn_call);
                            icon2.setColorFilter(filter);
                            button2.setImageDrawable(icon2);
                            button2.setVisibility(View.VISIBLE);
                            button2.setOnClickListener(this);
                            button2.setTag(phoneNumber);
                            button2.setContentDescription(getString(R.string.talkback_call_button_string));
                        }

                        layout.addView(view);
	                }
            }

            // A single divider follows the whole group, and it is added even when every number was
            // blank and no row was created.
            View view = getLayoutInflater().inflate(R.layout.widget_hline, null);

            if (view != null)
            {
                layout.addView(view);
            }

            layout.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Writes the text to a file and returns a URI another app can read. From Android N on it is a
     * FileProvider content URI whose authority, package name plus ".fileprovider", must match a
     * provider declared for the app; earlier versions get a plain file URI. Returns null when the
     * file could not be written, and callers then show the failure toast.
     */
    private Uri createVcardUri(String vcardText) {
        Uri uri = null;
        Context context = Main.getAppContext();

        File vcfFile = writeVcfFile(vcardText);
        if(vcfFile == null){
            return null;
        }
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
            String authority;
            authority = context.getPackageName() + ".fileprovider";
            uri = FileProvider.getUriForFile(context, authority,vcfFile);

        } else {
            uri = Uri.fromFile(vcfFile);
        }
        return uri;

    }

   private void addNotes(ProfileEntry entry)
   {  
	   // "notes" is expected to be a list of hashtables, each holding its text under "note".
	   if (null!=entry.parseData("notes"))
       {
		   ObjectList noteList = (ObjectList) entry.parseData("notes"); 
	   	   // The row is built only when the first note is non-blank. If the first note is blank,
	   	   // no notes row is added at all, even when later notes have text.
	   	   if (noteList != null && noteList.size() > 0 
	   		   && !CommonUtils.isBlank((String)((Hashtable)noteList.get(0)).get("note")) )
	   	   {  
	           LinearLayout layout = (LinearLayout) findViewById(R.id.directory_detail_group_container_id);       
	           View view = getLayoutInflater().inflate(R.layout.widget_directory_item, null);
	
	           // remove background.
	           view.findViewById(R.id.list_item_id).setBackgroundDrawable(null);
	
	           // button 1
	           ImageView button = (ImageView) view.findViewById(R.id.list_image_button1_id);          
	           button.setVisibility(View.GONE);
	
	           // button 2
	           ImageView button2 = (ImageView) view.findViewById(R.id.list_image_button2_id);
	           button2.setVisibility(View.GONE);           
	           
	           View textView1 = view.findViewById(R.id.list_item_text1_id);
	           // The label line is hidden, so the notes row shows only note text.
	           textView1.setVisibility(View.GONE);
	           TextView textView2 = (TextView) view.findViewById(R.id.list_item_text2_id);
	           TextView textView3 = (TextView) view.findViewById(R.id.list_item_text3_id);
	           TextView textView4 = (TextView) view.findViewById(R.id.list_item_text4_id);
	           TextView textView5 = (TextView) view.findViewById(R.id.list_item_text5_id);
	
	           textView3.setVisibility(View.GONE);
	           textView4.setVisibility(View.GONE);
	           textView5.setVisibility(View.GONE);

	           // notes fill text rows 2 to 5
	           for (int index = 0; index < noteList.size(); index++) {
	        	   String value= (String) ((Hashtable)noteList.get(index)).get("note");
	        	   if (!CommonUtils.isBlank(value)) {
	        		  // Note index 0..3 maps to text rows 2..5, and any note beyond the fourth
	        		  // falls into default and is dropped. For three notes, rows 2, 3 and 4 are
	        		  // filled, and row 5 stays hidden. A blank later note leaves its row hidden.
	        		  switch (index+2){
		        		  case 2:
		        			  textView2.setText(value);
		        			  break;
		        		  case 3:
		        			  textView3.setText(value);
		        			  textView3.setVisibility(View.VISIBLE);
		        			  break;
		        		  case 4:
		        			  textView4.setText(value);
		        			  textView4.setVisibility(View.VISIBLE);
		        			  break;
		        		  case 5:
		        			  textView5.setText(value);
		        			  textView5.setVisibility(View.VISIBLE);
		        			  break;
		        		  default: break;
	        		  }
	        	   }  
	           }
	          
	           // Notes go into the group container rather than a dedicated one, followed by their
	           // own divider.
	           layout.addView(view);

	           view = getLayoutInflater().inflate(R.layout.widget_hline, null);

	           if (view != null)
	           {
	               layout.addView(view);
	           }

	           layout.setVisibility(View.VISIBLE);
	       }
       }
   }


    /**
     * Email counterpart of addPhoneRows. It adds one row per non-blank address and a trailing
     * divider, and only the second button is used, as the mail action.
     */
    private void addEmailRows(ProfileEntry listEntry)
    {
        EmailList emailList = listEntry.getEmails();

        if (emailList == null)
        {
            return;
        }
        EmailEntry[] emailArray = emailList.getEmailEntries();

        if (emailArray.length > 0)
        {
            LinearLayout layout = (LinearLayout) findViewById(R.id.directory_detail_email_container_id);

            for (EmailEntry entry : emailArray)
            {
                // A blank address creates no row, and its link value is not even read.
                if (!CommonUtils.isBlank(entry.getValue())){
                	String linkOption = (String)entry.getString("link");
                    View view = getLayoutInflater().inflate(R.layout.widget_directory_item, null);

                    // remove background.
                    view.findViewById(R.id.list_item_id).setBackgroundDrawable(null);

                    // button 1
                    ImageView button1 = (ImageView) view.findViewById(R.id.list_image_button1_id);
                    button1.setVisibility(View.GONE);

                    // button 2
                    ImageView button2 = (ImageView) view.findViewById(R.id.list_image_button2_id);
                    button2.setVisibility(View.GONE);

                    String label = entry.getType();
                    if (!CommonUtils.isBlank(label)){
                    	if (label.equalsIgnoreCase("other")){
                    		label = getString(R.string.other);
                    	}
                    }

                    label = CommonUtils.isBlank(label) ? getString(R.string.other) : label;
                    ((TextView) view.findViewById(R.id.list_item_text1_id)).setText(label);
                    ((TextView) view.findViewById(R.id.list_item_text2_id)).setText(entry.getValue());

                        // When link is "false", the row shows only text, since button1 is never
                        // used for email.
                        if (!CommonUtils.isBlank(linkOption) && linkOption.equalsIgnoreCase("false")){
                            button2.setVisibility(View.GONE);
                        } else {
                            LightingColorFilter filter = new LightingColorFilter(Color.parseColor("#939393"), 0xFF000000);
                        	Drawable icon = (Drawable) getResources().getDrawable(R.drawable.img_contact_btn_email);
                            icon.setColorFilter(filter);
                            button2.setImageDrawable(icon);
                            button2.setVisibility(View.VISIBLE);
                            button2.setOnClickListener(this);
                            // The EmailEntry tag is what onClick matches to open a mailto chooser.
                            button2.setTag(entry);
                            button2.setContentDescription(getString(R.string.talkback_email_button_string));
                        }

                        layout.addView(view);
                }
            }

            // The divider is added once after all rows, including when every address was blank.
            View view = getLayoutInflater().inflate(R.layout.widget_hline, null);

            if (view != null)
            {
                layout.addView(view);
            }

            layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Add phone row
     */
    @SuppressLint("InflateParams")
    private void addPhoneRow(String phone)
    {

        // Builds a single phone row from a bare string; handleResult uses it when no profile was
        // loaded. The string is wrapped in a new PhoneNumber with a localized "other" label and
        // link "true", so the SMS and call buttons always appear and onClick treats it like a
        // profile number. A blank or null input adds nothing, not even the divider.
        if (!CommonUtils.isBlank(phone)){
            LinearLayout layout = (LinearLayout) findViewById(R.id.directory_detail_phone_container_id);
            PhoneNumber entry = new PhoneNumber();
            entry.setString(AppConfig.VALUE_KEY, phone);
            entry.setString(AppConfig.LABEL_KEY, getString(R.string.other));
            entry.setString("link", "true");
            // The link was just set to "true", so linkOption is always "true" here and the button
            // branch below is always taken.
            String linkOption = (String)entry.getString("link");

            View view = getLayoutInflater().inflate(R.layout.widget_directory_item, null);

            // remove background.
            view.findViewById(R.id.list_item_id).setBackgroundDrawable(null);

            // button 1- SMS
            ImageView button1 = (ImageView) view.findViewById(R.id.list_image_button1_id);
            button1.setVisibility(View.GONE);

            // button 2 - Phone
            ImageView button2 = (ImageView) view.findViewById(R.id.list_image_button2_id);
            button2.setVisibility(View.GONE);

            String label = getString(R.string.other);

            if (!CommonUtils.isBlank(phone))
            {
	                label = CommonUtils.isBlank(label) ? getString(R.string.other) : label;
	                ((TextView) view.findViewById(R.id.list_item_text1_id)).setText(label);
	                ((TextView) view.findViewById(R.id.list_item_text2_id)).setText(entry.getValue());

	                    if (!CommonUtils.isBlank(linkOption) && linkOption.equalsIgnoreCase("false")){
	                        button2.setVisibility(View.GONE);
	                    } 
	                    else {
	                            	
	                            LightingColorFilter filter = new LightingColorFilter(Color.parseColor("#939393"), 0xFF000000);
	                            // button 1 - SMS
	                        	Drawable icon = (Drawable) getResources().getDrawable(R.drawable.img_contact_btn_message);
	                            icon.setColorFilter(filter);
	                            button1.setImageDrawable(icon);
	                            button1.setVisibility(View.VISIBLE);
	                            button1.setOnClickListener(this);
	                            button1.setTag(entry);
	                            button1.setContentDescription(getString(R.string.talkback_sms_button_string));
	                            
	                            // button 2 - Phone
	                            Drawable icon2 = (Drawable) getResources().getDrawable(R.drawable.img_contact_btn_call);
	                            icon2.setColorFilter(filter);
	                            button2.setImageDrawable(icon2);
	                            button2.setVisibility(View.VISIBLE);
	                            button2.setOnClickListener(this);
	                            button2.setTag(entry);
	                            button2.setContentDescription(getString(R.string.talkback_call_button_string));
	                    }

	                    layout.addView(view);
            }

            // The divider after the single row, which also makes the phone container visible.
            view = getLayoutInflater().inflate(R.layout.widget_hline, null);

            if (view != null)
            {
                layout.addView(view);
            }

            layout.setVisibility(View.VISIBLE);
        }
    }

    private void setCompany(ProfileEntry listEntry)
    {
    	// Uses only the first organization: its primary link goes to the company view and its
    	// primary contact to the company-name view. Blank values become empty strings, so the
    	// views are cleared rather than left with layout text. A missing or empty organization
    	// list leaves both views untouched.
    	Organizations organizations = listEntry.getOrganizations();
    	if (organizations != null){

    		Organization[] orgs = organizations.getOrganizations();
    		if (orgs.length > 0) {
    			String organization = orgs[0].getPrimaryLink();
    			String subOrg = orgs[0].getPrimaryContact();
    			organization = CommonUtils.isBlank(organization) ? "" : organization;
    			subOrg = CommonUtils.isBlank(subOrg) ? "" : subOrg;
    			((TextView) findViewById(R.id.directory_detail_company_id)).setText(organization);
    			((TextView) findViewById(R.id.directory_detail_company_name_id)).setText(subOrg);
    		}
    	}
    }

    /** add email row */
    @SuppressLint("InflateParams")
    private void addEmailRow(String email)
    {
        // Email counterpart of addPhoneRow. It wraps the string in a new EmailEntry with link
        // "true", so the email button is always shown and tagged. A blank or null input adds
        // nothing.
        if (!CommonUtils.isBlank(email)){
            LinearLayout layout = (LinearLayout) findViewById(R.id.directory_detail_email_container_id);
            EmailEntry entry = new EmailEntry();
            entry.setString(AppConfig.VALUE_KEY, email);
            entry.setString(AppConfig.LABEL_KEY, getString(R.string.other));
            entry.setString("link", "true");

            String linkOption = (String)entry.getString("link");


            View view = getLayoutInflater().inflate(R.layout.widget_directory_item, null);

            // remove background.
            view.findViewById(R.id.list_item_id).setBackgroundDrawable(null);

            // button 1
            ImageView button1 = (ImageView) view.findViewById(R.id.list_image_button1_id);
            button1.setVisibility(View.GONE);

            // button 2
            ImageView button2 = (ImageView) view.findViewById(R.id.list_image_button2_id);
            button2.setVisibility(View.GONE);

            String label = entry.getType();
            if (!CommonUtils.isBlank(label)){
            	if (label.equalsIgnoreCase("other")){
            		label = getString(R.string.other);
            	}
            }

            // The label falls back to the localized "other" whenever getType returns blank.
            label = CommonUtils.isBlank(label) ? getString(R.string.other) : label;
            ((TextView) view.findViewById(R.id.list_item_text1_id)).setText(label);
            ((TextView) view.findViewById(R.id.list_item_text2_id)).setText(email);

                if (!CommonUtils.isBlank(linkOption) && linkOption.equalsIgnoreCase("false")){
                    button2.setVisibility(View.GONE);
                } else {
                        LightingColorFilter filter = new LightingColorFilter(Color.parseColor("#939393"), 0xFF000000);


                    	Drawable icon = (Drawable) getResources().getDrawable(R.drawable.img_contact_btn_email);
                        icon.setColorFilter(filter);
                        button2.setImageDrawable(icon);
                        button2.setVisibility(View.VISIBLE);
                        button2.setOnClickListener(this);
                        button2.setTag(entry);
                        button2.setContentDescription(getString(R.string.talkback_email_button_string));
                }

                // The row and then the divider are added, and the email container is made visible.
                layout.addView(view);

            view = getLayoutInflater().inflate(R.layout.widget_hline, null);

            if (view != null)
            {
                layout.addView(view);
            }

            layout.setVisibility(View.VISIBLE);
        }
    }

    private void addAddressRows(ProfileEntry entry)
    {
        // Before each address's row is built, its fields are rewritten under plain keys. A row is
        // added only when the formatted address is non-blank, and the map button appears unless
        // link is "false".
        Addresses addresses = entry.getAddresses();

        if (addresses == null)
        {
            return;
        }

        Address2[] addressList = addresses.getAddresses();

        if (addressList.length > 0)
        {
            LinearLayout layout = (LinearLayout) findViewById(R.id.directory_detail_address_container_id);

            for (Address2 address : addressList)
            {
                // Read before any keys are rewritten. Only "false", in any case, suppresses the
                // map button.
                String linkOption = (String)address.getString("link");
                if (address.getAddress1() == ""  || (address.getAddress1() == null && (address.getStreetAddress() != "" || address.getStreetAddress() != null) ) ) {
                	// fill address1 from the street address
                	address.setString("address1", address.getStreetAddress());
                }
                // store city, state and country under plain keys
                address.setString("city", address.getCity());
                address.setString("stateorprovince", address.getStateOrProvince());
                address.setString("countryname", address.getCountry());
                View view = getLayoutInflater().inflate(R.layout.widget_directory_item, null);

                // remove background.
                view.findViewById(R.id.list_item_id).setBackgroundDrawable(null);

                // button 1
                ImageView button = (ImageView) view.findViewById(R.id.list_image_button1_id);
                button.setVisibility(View.GONE);

                // button 2 - Map
                button = (ImageView) view.findViewById(R.id.list_image_button2_id);
                button.setVisibility(View.GONE);

                // The geo-location value serves as the row label, with the same "other" and blank
                // handling as the phone and email labels.
                String label = address.getGeoLocation();
                if (!CommonUtils.isBlank(label)){
                	if (label.equalsIgnoreCase("other")){
                		label = getString(R.string.other);
                	}
                }

                label = CommonUtils.isBlank(label) ? getString(R.string.other) : label;
                ((TextView) view.findViewById(R.id.list_item_text1_id)).setText(label);

				TextView textView = (TextView) view.findViewById(R.id.list_item_text2_id);

				// A blank formatted address adds no row, though the keys above were already
				// rewritten on the Address2 object.
				String addressFormatted = address.getFormattedAddress();
				if (!CommonUtils.isBlank(addressFormatted)) {
					// Non-overlapping pairs of newlines are collapsed: "1 Main St\n\nTampa"
					// becomes "1 Main St\nTampa", and three newlines in a row become two.
					textView.setText(addressFormatted.replaceAll("\n\n", "\n"));

					// The button is shown when link is absent, blank or any value other than
					// "false". The Address2 tag is later read by onClick for the maps lookup.
					if (address.getFormattedAddress() != null && address.getFormattedAddress().length() > 0
							&& (CommonUtils.isBlank(linkOption) || !linkOption.equalsIgnoreCase("false"))) {
						LightingColorFilter filter = new LightingColorFilter(Color.parseColor("#939393"), 0xFF000000);
						Drawable icon = (Drawable) getResources().getDrawable(R.drawable.img_contact_btn_map);
						icon.setColorFilter(filter);
						button.setImageDrawable(icon);
						button.setVisibility(View.VISIBLE);
						button.setOnClickListener(this);
						button.setTag(address);
						button.setContentDescription(getString(R.string.talkback_map_button_string));
					} else {
						button.setVisibility(View.GONE);
					}

					layout.addView(view);
				}
			}

            // The divider is added once after the loop, even when no address produced a row.
            View view = getLayoutInflater().inflate(R.layout.widget_hline, null);

            if (view != null)
            {
                layout.addView(view);
            }

            layout.setVisibility(View.VISIBLE);
        }
    }

    private boolean isInvalidUrl(String url)
    {
        return url == null || url.length() == 0 || url.trim().length() < 2 || !url.startsWith("http");
    }

    /**
     * Shows an alert and closes it after a fixed delay using a java.util.Timer, whose task runs on
     * the timer's own thread rather than the UI thread.
     */
    private void showTimedMessage(String message){

        loadingDialog = DialogFactory.createAlert(this, message);

        loadingDialog.show();
        // Start a timer to close the dialog window.

        final Timer timer = new Timer();
        // The delay is in milliseconds, so the message stays up for 1.5 seconds.
        int delay = 1500;

        TimerTask task = new TimerTask()
        {
            @Override
            public void run()
            {
                loadingDialog.dismiss();
                // Cancelling after the single run ends the timer's background thread.
                timer.cancel();
            }
        };
        timer.schedule(task, delay);
    }
    
    /**
     * Writes the text to a file with a fixed name under a folder in external storage, so each
     * share overwrites the previous file. Both callers reach it only after storage permission is
     * held. It returns the file when it exists after writing, and null on any exception.
     */
    private File writeVcfFile(String vcardData) {
    	String Folder = Environment.getExternalStorageDirectory()
				+ "/acme/";
		File folderFile = new File(Folder);
		File file;
		FileOutputStream fostrm = null;
		InputStream instrm = null;
		try {
			// create directory if it does not exists
			folderFile.mkdirs();
			// getBytes uses the platform default charset to turn the vCard text into bytes.
			instrm = new ByteArrayInputStream(vcardData.getBytes());
			fostrm = new FileOutputStream(Folder + "contact.vcf");
			int read = 0;
			byte[] bytes = new byte[1024];

			// Copies in 1024-byte chunks until read returns -1 at the end of the input.
			while (true) {
				read = instrm.read(bytes);
				if (read == -1) {
					break;
				}
				fostrm.write(bytes, 0, read);
			}
			instrm.close();
			fostrm.close();
			file = new File(Folder + "contact.vcf");
			// The file is returned only when it is seen on disk after both streams are closed.
			if (file.exists()) {
				return file;
			}
		} catch (Exception e) {
			return null;
		}

        return null;
    }

    /**
     * Shows the "remove" icon when the contact's user name is a key in the shared contacts map and
     * the "add" icon otherwise. Either icon is tinted with the action-bar overflow colour, and the
     * content description is updated only when accessibility is on.
     */
    private void updateContactButton() {

        int color = Style.getActionbarOverflowColor(this);
        LightingColorFilter overflowFilter = new LightingColorFilter(color, 0);

        ImageView contactView = (ImageView) findViewById(R.id.contact_view_id);
        Drawable contactBtn = (Drawable) getResources().getDrawable(R.drawable.img_contact_btn_add);

        // A null user name is looked up as "", so such a contact shows the add icon unless an
        // entry exists under the empty key.
        String userName = contact.getUserName() == null ? "" : contact.getUserName();

        if (PushNotificationStateStore.gradeSettingsByKey.containsKey(userName)) {
            contactBtn = (Drawable) getResources().getDrawable(R.drawable.img_contact_btn_remove);
            if (accessibilityEnabled)
                  findViewById(R.id.text_contact_id).setContentDescription(getString(R.string.remove_contacts_button_content_desc));
        } else {
        	if (accessibilityEnabled)
        		findViewById(R.id.text_contact_id).setContentDescription(getString(R.string.add_contacts_button_content_desc));
        }

        contactBtn.setColorFilter(overflowFilter);
        contactView.setImageDrawable(contactBtn);
    }

    @SuppressWarnings("unchecked")
    private void bindProfile()
    {
        // Attempt to formulate a brief profile in case it was not possible to retrieve a complete profile.

        try {

            if (profile == null)
        {
            Hashtable<String, String> values = new Hashtable<String, String>();
            // Fallback chain: displayName, then FullName, then preferred name plus last name, then
            // first plus last name.
            String data = (String) contact.getString("displayName");
            if (CommonUtils.isBlank(data)) {
                data = (String) contact.getString("FullName");
                if (CommonUtils.isBlank(data)) {
                    data = (String)contact.getPreferredName();
                    if (CommonUtils.isBlank(data)){
                        data = (String)contact.getFirstName();
                        String lastName = (String) contact.getLastName();
                        data = data == null ? "" : data;
                        lastName = lastName == null ? "" : lastName;
                        // With a null first name and "Lee" as last name, this gives " Lee". With
                        // both null, it gives " ", which is stored only if CommonUtils.isBlank
                        // accepts it.
                        data = data + " " + lastName;
                    } else {
                        String lastName = (String) contact.getLastName();
                        // The last name is dropped when the preferred name already contains it,
                        // but the space is still appended, so "Jo Smith" with last name "Smith"
                        // yields "Jo Smith ".
                        lastName =  lastName == null || data.indexOf(lastName) > -1 ? "" : lastName;
                        data = data + " " + lastName;
                    }
                }
            }

            if (!CommonUtils.isBlank(data)){
                values.put("displayName", data);
            }

            // Built from a possibly empty table, so a contact with no usable name gives a profile
            // with no displayName and no details.
            profile = new ProfileEntry(values);
        }

        PersonName name = profile.getDetails();

        if (name != null) {
            // Copies lastName to familyName and firstName to givenName, so readers of either key
            // see the value. Blank values are not copied.
            if (!CommonUtils.isBlank(name.getString("lastName"))) {
                name.setString("familyName", name.getString("lastName"));
            }
            if (!CommonUtils.isBlank(name.getString("firstName"))) {
                name.setString("givenName", name.getString("firstName"));
            }
        } else if (CommonUtils.isBlank(profile.getString("displayName"))) {


            // Reached when a loaded profile has neither structured details nor a displayName. It
            // derives one from the contact with the same chain as above, minus the contact's own
            // displayName key.
            String data = (String) contact.getString("FullName");
            if (CommonUtils.isBlank(data)) {
                data = (String)contact.getPreferredName();
                if (CommonUtils.isBlank(data)){
                    data = (String)contact.getFirstName();
                    String lastName = (String) contact.getLastName();
                    data = data == null ? "" : data;
                    lastName = lastName == null ? "" : lastName;
                    data = data + " " + lastName;
                } else {
                    String lastName = (String) contact.getLastName();
                    lastName =  lastName == null || data.indexOf(lastName) > -1 ? "" : lastName;
                    data = data + " " + lastName;
                }
            }

            if (!CommonUtils.isBlank(data)) {
                profile.setString("displayName", data);
            }

        }

        nameView = (TextView) findViewById(R.id.directory_detail_name_id);
        // The name view is overwritten only when the profile yields a name, so otherwise the text
        // onCreate set stays.
        if (!CommonUtils.isBlank(profile.getString("displayName"))) {
            nameView.setText(profile.getString("displayName"));
        }else if (name != null){
            String displayName = name.getString("firstName");
            String lastName = CommonUtils.isBlank(name.getString("lastName")) ? "" : name.getString("lastName");
            // With first name "Ana" and a blank last name, this gives "Ana ". A null first name
            // gives the last name alone.
            displayName = displayName != null ? displayName + " " + lastName : lastName;

            if (!CommonUtils.isBlank(displayName)) {
                nameView.setText(displayName);
            }
        }

        // The photo is shown only when the caller passed an icon id other than -1; otherwise the
        // image view is removed from the layout.
        if (getIntent().getIntExtra("com.dub.app.icon_id", -1) != -1) {
            showPhoto(profile);
        } else {
            findViewById(R.id.directory_detail_image_id).setVisibility(View.GONE);
        }

            } catch (Exception e) {
                ThrowableExtension.printStackTrace(e);
            }
    }

    /**
     * Maps the current profile into an ezvcard VCard and returns its version 3.0 text, or null
     * when any step throws. Callers treat blank or null as nothing to share.
     */
    private String buildVcard() {

        String vcardData = null;

        try {

            ezvcard.VCard vcard = new ezvcard.VCard();

            PersonName name = profile.getDetails();
            // The structured name uses the details' last and first name getters, not the
            // familyName and givenName keys that bindProfile copies.
            if (name != null) {
                StructuredName vname = new StructuredName();
                vname.setFamily(name.getLastName());
                vname.setGiven(name.getFirstName());
                if(name.getPrefix()!=null){
                    vname.addPrefix(name.getPrefix());
                }
                vcard.setStructuredName(vname);
            }

            if(profile.getString("displayName")!=null) {
                vcard.setFormattedName(profile.getString("displayName"));
            }

            // Only one photo is added, chosen like showPhoto: the first thumbnail, else the first
            // photo. Its URL is passed with a PNG image type.
            Photos photos = profile.getPhotos();
            if (photos != null) {
                String vphoto = null;
                Photos.Photo[] photoList = photos.getPhotos();
                if(photoList.length>0){
                    vphoto = photoList[0].getValue();
                }
                for (Photos.Photo photo : photoList)
                {
                    if ("thumbnail".equals(photo.getType()))
                    {
                        vphoto = photo.getValue();
                        break; // THUMBNAIL preferred
                    }
                }
                ezvcard.property.Photo vCardPhoto =new ezvcard.property.Photo(vphoto,ezvcard.parameter.ImageType.PNG);
                vcard.addPhoto(vCardPhoto);
            }

            Organizations organizations = profile.getOrganizations();
            if (organizations != null){
                Organization[] orgs = organizations.getOrganizations();
                if (orgs.length > 0) {
                    // Only the first organization's primary link is exported, and only when it is
                    // non-blank.
                    String organization = orgs[0].getPrimaryLink();
                    String subOrg = orgs[0].getPrimaryContact();
                    if(!CommonUtils.isBlank(organization)) {
                        vcard.setOrganization(organization);
                    }
                }
            }

            Addresses addresses = profile.getAddresses();
            if (addresses != null) {
                Address2[] addressList = addresses.getAddresses();

                if (addressList.length > 0) {
                    // Every address is added, even when all its fields are blank. Only blank
                    // fields are left unset.
                    for (Address2 address : addressList)
                    {
                        ezvcard.property.Address vCardAddress = new ezvcard.property.Address();
                        if(!CommonUtils.isBlank(address.getStreetAddress())) {
                            vCardAddress.setStreetAddress(address.getStreetAddress());
                        }
                        if(!CommonUtils.isBlank(address.getCity())) {
                            vCardAddress.setLocality(address.getCity());
                        }
                        if(!CommonUtils.isBlank(address.getStateOrProvince())) {
                            vCardAddress.setRegion(address.getStateOrProvince());
                        }
                        if(!CommonUtils.isBlank(address.getPostalCode())) {
                            vCardAddress.setPostalCode(address.getPostalCode());
                        }
                        if(!CommonUtils.isBlank(address.getCountry())) {
                            vCardAddress.setCountry(address.getCountry());
                        }

                        String label = address.getGeoLocation();
                        // Only "home" and "work" get an address type. "other", blank and any other
                        // label produce an untyped address.
                        if (!CommonUtils.isBlank(label)&&!label.equalsIgnoreCase("other")){
                            if(label.equalsIgnoreCase("home")) {
                                vCardAddress.addType(ezvcard.parameter.AddressType.HOME);
                            } else if(label.equalsIgnoreCase("work")) {
                                vCardAddress.addType(ezvcard.parameter.AddressType.WORK);
                            }
                        }
                        vcard.addAddress(vCardAddress);
                    }
                }
            }

            EmailList emailList = profile.getEmails();
            if (emailList != null) {

                EmailEntry[] emailArray = emailList.getEmailEntries();

                if (emailArray.length > 0) {
                    for (EmailEntry entry : emailArray) {
                        if (!CommonUtils.isBlank(entry.getValue())) {

                            String label = entry.getType();
                            ezvcard.parameter.EmailType[] emailTypes = null;
                            // Blank, "other" and unrecognized labels become INTERNET, while "home"
                            // and "work" map to their types. So "Home" becomes HOME and "school"
                            // becomes INTERNET.
                            if (CommonUtils.isBlank(label) || label.equalsIgnoreCase("other")) {
                               emailTypes = new ezvcard.parameter.EmailType[]{ezvcard.parameter.EmailType.INTERNET};
                            } else if(label.equalsIgnoreCase("home")){
                                emailTypes = new ezvcard.parameter.EmailType[]{ezvcard.parameter.EmailType.HOME};
                            } else if(label.equalsIgnoreCase("work")){
                                emailTypes = new ezvcard.parameter.EmailType[]{ezvcard.parameter.EmailType.WORK};
                            } else {
                                emailTypes = new ezvcard.parameter.EmailType[]{ezvcard.parameter.EmailType.INTERNET};
                            }
                            vcard.addEmail(entry.getValue(),emailTypes);
                        }
                    }
                }
            }

            PhoneNumbers phoneNumbers = profile.getPhoneNumbers();
            if (phoneNumbers != null) {
                PhoneNumber[] phoneList = phoneNumbers.getPhoneNumbers();
                if (phoneList.length > 0) {
                    for (PhoneNumber entry : phoneList) {
                        TelephoneType[] phoneType = null;
                        if (!CommonUtils.isBlank(entry.getValue())) {
                            String label = entry.getType();
                            // A phone with a blank or "other" label is never added, because the
                            // add call sits inside this condition. Checks run in order: exact
                            // "home", exact "work", then substring "main", then "mobile" or
                            // "cell". "Main Office" becomes PREF, "main mobile" also becomes PREF
                            // because "main" is tested first, and "Office" is skipped.
                            if (!CommonUtils.isBlank(label) && !label.equalsIgnoreCase("other")) {
                                if(label.equalsIgnoreCase("home")) {
                                    phoneType = new TelephoneType[]{TelephoneType.HOME};
                                } else if(label.equalsIgnoreCase(("work"))) {
                                    phoneType = new TelephoneType[]{TelephoneType.WORK};
                                } else if(label.toLowerCase().contains(("main"))) {
                                    phoneType = new TelephoneType[]{TelephoneType.PREF};
                                } else if(label.toLowerCase().contains(("mobile"))|| label.toLowerCase().contains(("cell"))) {
                                    phoneType = new TelephoneType[]{TelephoneType.CELL};
                                } else {
                                    // skip numbers with an unrecognized label
                                    continue;
                                }
                                vcard.addTelephoneNumber(entry.getValue(), phoneType);
                            }
                        }
                    }
                }
            }

            // Serializes as vCard 3.0, the form the share intent sends as text/x-vcard.
            vcardData = ezvcard.Ezvcard.write(vcard).version(ezvcard.VCardVersion.V3_0).go();

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }
        return vcardData;
    }

    /**
     * True only when the shared contacts map holds an entry under this user name, that entry's own
     * user name matches ignoring case, and its category equals one of the two advisor labels
     * ignoring case. onCreate uses it to keep the add/remove footer hidden for advisors.
     */
    private boolean isAdvisorContact() {
        if (contact == null || PushNotificationStateStore.gradeSettingsByKey.isEmpty()) {
            return false;
        }
        String userName = contact.getUserName();
        if (!CommonUtils.isBlank(userName) && PushNotificationStateStore.gradeSettingsByKey.containsKey(userName)) {
            DirectoryEntry existingContact = PushNotificationStateStore.gradeSettingsByKey.get(userName);
            if (existingContact != null && existingContact.getUserName() != null) {
                if (existingContact.getUserName().equalsIgnoreCase(userName)) {
                    // The category was set from bannerTitle when the contact was added through the
                    // footer.
                    String category = (String)existingContact.getString("category");
                    if (!CommonUtils.isBlank(category)
                            &&(category.equalsIgnoreCase(getString(R.string.directory_primary_advisor_label))
                            || category.equalsIgnoreCase(getString(R.string.directory_advisor_label)))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
    @Override
    public void finish()
    {
        // When a sidebar activity is registered, that activity is finished instead and
        // super.finish is not called here.
        if (PushNotificationStateStore.sideBarActivity != null)
        {
            PushNotificationStateStore.sideBarActivity.finish();
            return;
        }

        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 1 with result code 1 is handled. The handler gets message 1 and is
        // then cleared, so it is notified at most once.
        if (requestCode == 1 && resultCode == 1)
        {
            if (PushNotificationStateStore.uiHandler != null)
            {
                PushNotificationStateStore.uiHandler.sendEmptyMessage(1);
            }
            
            PushNotificationStateStore.uiHandler = null;
        }
    }

    // -------------------------------------------------------------------------
    // IMPLEMENTATION: OnClickListener
    // -------------------------------------------------------------------------
    @Override
    public void onClick(View view)
    {
        // Button 1 always means SMS, and button 2 means email, call or map depending on the tag
        // type. Header back/close and the tablet frame close the screen, the footer toggles My
        // contacts, and the header optional view shares the vCard.
        switch (view.getId())
        {

            // Only phone rows make button 1 visible, so its tag is expected to be a PhoneNumber;
            // any other tag is ignored.
            case R.id.list_image_button1_id:
                {
                    Object obj = view.getTag();

                    if (obj instanceof PhoneNumber)
                    {
                        try {
                            IntentHelper.composeSms(DirectoryDetailScreen.this, ((PhoneNumber) obj).getValue(), getString(R.string.send_text), null);
                        } catch (android.content.ActivityNotFoundException anfe) {
                            Toast toast = Toast.makeText(this, getString(R.string.no_sms_app_msg), Toast.LENGTH_LONG);
                            toast.show();
                            ThrowableExtension.printStackTrace(anfe);
                            } catch (Exception e) {
                                Toast toast = Toast.makeText(this, getString(R.string.sms_failed_msg), Toast.LENGTH_LONG);
                                toast.show();
                                ThrowableExtension.printStackTrace(e);
                            }
                    }
                } break;
                // The tablet content view also has this listener but no case, so taps on the
                // content do nothing while taps on the surrounding frame close the screen.
                case R.id.action_header_navigation_id:
                case R.id.header_button_left_id:
                case R.id.tablet_modal_frame:
                finish();
                break;

	            case R.id.list_image_button2_id:
	            {
	                Object obj = view.getTag();
	                if (obj instanceof EmailEntry)
	                {
	                    // The address goes straight into a mailto URI. The chooser lets the user
	                    // pick the mail app.
	                    Intent mailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" +((EmailEntry) obj).getValue()));
	                    mailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
						startActivity(Intent.createChooser(mailIntent, getString(R.string.send_email)));
	                }
	                else if (obj instanceof PhoneNumber)
	                {
	                    // Without permission, the number is parked and code 201 requested. The
	                    // result arrives through onRequestPermissionsResult or
	                    // onPermissionResultEvent, which dials the parked number.
	                    if (Util.hasCallPermission(this)) {
	                        IntentHelper.dialPhone(DirectoryDetailScreen.this, ((PhoneNumber) obj).getValue());
	                    } else {
	                        pendingCallNumber = ((PhoneNumber) obj).getValue();
	                        IntentHelper.requestPermission(this, Manifest.permission.CALL_PHONE, 201);
	                    }
	                }
                    else if (obj instanceof Address2)
                    {
                        String addressStr =((Address2) obj).getFormattedAddress();

                        if (!CommonUtils.isBlank(addressStr))
                        {
                            // Created on the UI thread and captured by the background task below.
                            Geocoder geocoder = new Geocoder(this, Locale.getDefault());
                            // The lookup goes over the network, so it runs off the UI thread; the
                            // map is opened on the UI thread once it returns.
                            AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
                            List<android.location.Address> locations = null;
                            boolean locationFound = false;

                            try {
                                // Geocoding can throw when no backend is available. Any exception
                                // simply falls through to the text-query form.
                                locations = geocoder.getFromLocationName(addressStr, 1);
                                locationFound = locations != null && locations.size() > 0;
                            }catch (Exception e){
                                // Do nothing
                            }

                            // Uri.encode turns spaces into %20, so "1 Main St" becomes
                            // "1%20Main%20St".
                            String encodedAddress = Uri.encode(addressStr);

                            Intent intent;
                            if (locationFound){
                                // Builds a query with coordinates and a label, for example
                                // "geo:0,0?q=27.9,-82.4 (1%20Main%20St)". The 0,0 prefix is the
                                // centre placeholder and q carries the real target.
                                intent = new Intent(Intent.ACTION_VIEW,Uri.parse("geo:0,0?q=" + locations.get(0).getLatitude() + "," + locations.get(0).getLongitude() + " (" + encodedAddress + ")"));
                            } else {
                                // Without a match, the encoded address is used both as the search
                                // text and as the label.
                                intent = new Intent(Intent.ACTION_VIEW,Uri.parse("geo:0,0?q=" + encodedAddress + " (" + encodedAddress + ")"));
                            }
                            runOnUiThread(() -> {
                        // The intent is pinned to one maps app package. When that app is missing,
                        // resolveActivity returns null and a toast explains that no app was found.
                        intent.setPackage("com.google.android.apps.maps");
                        if (intent.resolveActivity(getPackageManager()) != null) {
                          startActivity(intent);
                        }
                        else{
                        	Log.d("DirectoryDetails", "No Intent available to handle action");
                        	Toast toast = Toast.makeText(this, getString(R.string.no_app_found_msg), Toast.LENGTH_LONG);
                        	toast.show();
                        }
                            });
                            });
                        }
                    }
	            } break;

                case R.id.contact_container_id:
                {
                    // A blank user name makes the whole toggle do nothing, with no message shown.
                    String userName = contact.getUserName();
                    String actionMessage = getString(R.string.directory_mycontacts_added_msg);
                    if (!CommonUtils.isBlank(userName)) {
                        if (!PushNotificationStateStore.gradeSettingsByKey.containsKey(userName)) {
                            // The added entry is a new DirectoryEntry over the contact's data,
                            // tagged with bannerTitle as its category.
                            DirectoryEntry newContact = new DirectoryEntry(contact.getData());
                            newContact.setString("category", bannerTitle);
                            PushNotificationStateStore.gradeSettingsByKey.put(userName, newContact);

                            // A fresh Hashtable holding the full map is passed, so saveContacts
                            // always writes the complete current list.
                            Hashtable myContacts = new Hashtable();
                            myContacts.putAll(PushNotificationStateStore.gradeSettingsByKey);
                            saveContacts(this, myContacts);
                        } else {
                               PushNotificationStateStore.gradeSettingsByKey.remove(userName);
                                Hashtable myContacts = new Hashtable();
                                myContacts.putAll(PushNotificationStateStore.gradeSettingsByKey);
                               saveContacts(this, myContacts);
                                actionMessage = getString(R.string.directory_mycontacts_removed_msg);
                        }

                        // Raised so other screens showing the contacts list know to reload it.
                        PushNotificationStateStore.isRefreshing = true;
                        updateContactButton();
                        
    					// The name for the message skips the contact's displayName key and starts
    					// from FullName, with the same fallbacks as bindProfile.
    					String displayName = (String) contact.getString("FullName");
    					if (CommonUtils.isBlank(displayName)) {
    						displayName = (String) contact.getPreferredName();
    						if (CommonUtils.isBlank(displayName)) {
    							displayName = contact.getFirstName();
    							String lastName = (String) contact.getLastName();
    							displayName = displayName == null ? "" : displayName;
    							lastName = lastName == null ? "" : lastName;
    							displayName = displayName + " " + lastName;
    						} else {
    							String lastName = (String) contact
								.getLastName();
    							lastName = lastName == null
								|| displayName.indexOf(lastName) > -1 ? ""
    									: lastName;
    							displayName = displayName + " " + lastName;
    						}
    					}

    					// The message reads as the name followed by the added or removed text,
    					// shown for 1.5 seconds.
    					showTimedMessage(displayName+ " " + actionMessage);
                        }
                    } break;

                case R.id.header_optional_view_id:
                {
                    // The vCard is built before the permission check, so its text can be parked
                    // while permission is requested.
                    String vcard = buildVcard();
					if (Util.hasStoragePermission(this)) {
                        // When permission is held but the text is blank or null, nothing happens
                        // and no toast is shown.
                        if (!CommonUtils.isBlank(vcard)) {
                            Uri uri = createVcardUri(vcard);
                            if(uri!=null) {
                                Intent vcfIntent = new Intent(Intent.ACTION_SEND);
                                vcfIntent.setType("text/x-vcard");
                                vcfIntent.putExtra(Intent.EXTRA_STREAM, uri);
                                try {
                                    startActivity(Intent.createChooser(vcfIntent, getString(R.string.select_stmt)));
                                } catch(android.content.ActivityNotFoundException anfe) {
                                    Toast toast = Toast.makeText(this, getString(R.string.no_sms_app_msg), Toast.LENGTH_LONG);
                                    toast.show();
                                    ThrowableExtension.printStackTrace(anfe);
                                } catch (Exception e) {
                                    Toast toast = Toast.makeText(this, getString(R.string.sms_failed_msg), Toast.LENGTH_LONG);
                                    toast.show();
                                    ThrowableExtension.printStackTrace(e);
                                }
                            } else {
                                Toast toast = Toast.makeText(this, getString(R.string.sms_failed_msg), Toast.LENGTH_LONG);
                                toast.show();
                            }
                        }
                    } else {
						// Stored even when buildVcard returned null. The result handler skips
						// sending in that case.
						pendingVcardText = vcard;
						IntentHelper.requestPermission(this,
								Manifest.permission.WRITE_EXTERNAL_STORAGE,
								203);
					}
                } break;

        }
    }

    // -------------------------------------------------------------------------
    // IMPLEMENTATION: OnCreate
    // -------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Order matters below: the contact check comes first, and scopingField, baseUrl and
        // privateProfile must be set before ProfileLoadTask is created, because its constructor
        // reads all three.
        super.onCreate(savedInstanceState);

        //----------------------------------------------------------------------
        // Setup analytics.
        //----------------------------------------------------------------------
        pageTitle = Analytics.DETAIL_SCREEN;


        //----------------------------------------------------------------------
        // Setup view.
        //----------------------------------------------------------------------
        setContentView(R.layout.screen_directory_detail);

        //----------------------------------------------------------------------
        // Preconfiguration.
        //----------------------------------------------------------------------

        contact = PushNotificationStateStore.contactToShow;
        // The screen depends on a contact placed in PushNotificationStateStore.contactToShow before launch. Without
        // one, the activity closes at once, before any header or listener is set up.
        if (contact == null){
        	finish();
        	return;
        }

		// The class-name extra picks the scoping behaviour, the content description and the
		// profile URL form, and it is dereferenced without a null check.
		String className = getIntent().getStringExtra("com.dub.app.class.displayDetails");
		// The scoping field is read from the property store only for the contact-detail class;
		// every other class gets null.
		scopingField = className.equals("com.dub.app.vanilla.contact_detail") ? PropertyStore.getInstance().getProperty("com.dub.app.directory_search_scoping_field") : null;
		bannerTitle = getIntent()
				.getStringExtra("com.dub.app.banner_title");
		// Defaults to false when the caller did not pass the flag.
		addContactOption = getIntent().getBooleanExtra("com.dub.app.directory_add_contact_option", false);
        //----------------------------------------------------------------------
        // Setup header.
        //----------------------------------------------------------------------
        bannerTitle = bannerTitle == null ? "" : bannerTitle;

        // Any class name containing "roaster_detail" gets the roster description; every other one
        // gets the directory description.
        int mContentDescId = className.contains("roaster_detail") ? R.string.courses_roster_detail_screen_content_desc : R.string.directory_detail_screen_content_desc;
        String contentDescString = getString(mContentDescId);
        setTitle(contentDescString);

        // A tablet detail screen takes the TabletHelper lock, which onDestroy releases under the
        // same condition, and labels the header button "close" instead of "back".
        if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent()))
        {
        	TabletHelper.getInstance().acquire();

        	setupActionHeader(bannerTitle, getString(R.string.close), this);
        }
        else
        {
        	setupActionHeader(bannerTitle, getString(R.string.back), this);
        }

        //----------------------------------------------------------------------
        // Use contact data.
        //----------------------------------------------------------------------
       
        nameView = (TextView) findViewById(R.id.directory_detail_name_id);

        // Fills the name at once from the contact, so something shows while the profile loads. The
        // chain is the same as in bindProfile, and contains gives the same result as its indexOf
        // test.
        String displayName = (String) contact.getString("displayName");
        		if (CommonUtils.isBlank(displayName)){
        			displayName = (String) contact.getString("FullName");
        			if (CommonUtils.isBlank(displayName)) {
        			displayName = (String) contact.getPreferredName();
        			if (CommonUtils.isBlank(displayName)){
        				displayName = (String)contact.getFirstName();
        				String lastName = (String) contact.getLastName();
        				displayName = displayName == null ? "" : displayName;
        				lastName = lastName == null ? "" : lastName;
        				displayName = displayName + " " +  lastName;
        			} else {
        				String lastName = (String) contact.getLastName();
        				lastName =  lastName == null || displayName.contains(lastName) ? "" : lastName;
        				displayName = displayName + " " +  lastName;
        			}
        			}
        		}
        nameView.setText(displayName);

        PlistDict ds = ModuleConfig.campusSettings.getResource();
        // Without a usable resource URL, no request is made. The brief profile is bound at once,
        // and since handleResult never runs, the share button stays hidden.
        if (ds == null||this.isInvalidUrl(ds.getString("url"))) {

        	this.showToast(getString(R.string.msg_user_info_missing));

        	bindProfile();
        }
        else {
        	baseUrl = ds.getString("url") + "/user/";
        	if (PushNotificationStateStore.directoryModuleRecord != null)
            {
                // Only the exact string "true" marks the profile as private.
                privateProfile = "true".equals(PushNotificationStateStore.directoryModuleRecord.getString("private"));
            }
            
            // A blank user name means no request and no rows, only the missing-info toast.
            if (!CommonUtils.isBlank(contact.getUserName())) {
                new ProfileLoadTask(this, className).execute();
            } else {
            	this.showToast(getString(R.string.msg_user_info_missing));
            }
            
        }

        setHeaderButtonsVisible(false, false, false);

        // overflow options icons color
        int color = Style.getActionbarOverflowColor(this);
        LightingColorFilter overflowFilter = new LightingColorFilter(color, 0);

        // The share button starts hidden and is revealed by handleResult. The null check allows
        // layouts without this header view.
        shareButton = (ImageView) findViewById(R.id.header_optional_view_id);
        if (shareButton!=null)  {
            Drawable option1 = (Drawable) getResources().getDrawable(R.drawable.ic_action_share);
            option1.setColorFilter(overflowFilter);
            shareButton.setImageDrawable(option1);
            shareButton.setVisibility(View.GONE);
            shareButton.setOnClickListener(DirectoryDetailScreen.this);
            shareButton.setContentDescription(getString(R.string.talkback_share_button_string));}

        if (accessibilityEnabled)
        	findViewById(R.id.text_contact_id).setContentDescription(getString(R.string.add_contacts_button_content_desc));

        LinearLayout contactContainer = (LinearLayout) findViewById(R.id.contact_container_id);
        if (contactContainer!=null) {
            contactContainer.setOnClickListener(this);}

        TextView contactText = (TextView)findViewById(R.id.text_contact_id);
        if (contactText!=null) {
            contactText.setTextColor(Style.getTextBannerColor(this));}

        // The footer is shown only when the caller allowed adding contacts and the contact is not
        // already stored as an advisor.
        if (addContactOption && !isAdvisorContact()) {
            findViewById(R.id.directory_detail_footer_id).setVisibility(View.VISIBLE);
        }

        View tabletModalFrame = findViewById(R.id.tablet_modal_frame);
        View tabletModalContent = findViewById(R.id.tablet_modal_content);

    	// Both views are registered only when the layout has the tablet modal frame and content.
    	if (tabletModalFrame != null && tabletModalContent != null)
    	{
    		tabletModalFrame.setOnClickListener(this);
    		tabletModalContent.setOnClickListener(this);    		
    	}

    	
    }

    @Override
    protected void onDestroy()
    {
    	// Clears the handler so no later result message reaches a destroyed screen.
    	PushNotificationStateStore.uiHandler = null;
    	
    	// Release the tablet lock taken in onCreate.
    	if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent()))
    	{
    		// Matches the acquire in onCreate. The same two checks decide both, so they pair up
    		// for a given intent.
    		TabletHelper.getInstance().release();
    	}
    	
    	super.onDestroy();
    }

    // -------------------------------------------------------------------------
    // IMPLEMENTATION: Resume
    // -------------------------------------------------------------------------
    @Override
    protected void onResume()
    {
        super.onResume();
        // coReqEnrollment is cleared on every resume. The contact button is
        // refreshed so that changes made on other screens show up here.
        PushNotificationStateStore.coReqEnrollment = null;
        if (addContactOption) {
            updateContactButton();
        }
    }

    @Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only the first grant result is checked. On denial, a toast is shown and any parked
		// number or vCard text is left as it is.
		if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
		{
            // Each action resumes only when its parked value is present, so a duplicate or stray
            // result for the same code does nothing.
            if (requestCode == 201 && pendingCallNumber != null)
            {
                IntentHelper.dialPhone(DirectoryDetailScreen.this, pendingCallNumber);
                pendingCallNumber = null;
            }
            else if (requestCode == 203 && pendingVcardText != null)
			{
				// Same send path as the share click: write the file, get a shareable URI, open a
				// chooser, and fall back to failure toasts.
				Uri uri = createVcardUri(pendingVcardText);
				if (uri != null)
				{
					Intent vcfIntent = new Intent(Intent.ACTION_SEND);
					vcfIntent.setType("text/x-vcard");
					vcfIntent.putExtra(Intent.EXTRA_STREAM, uri);
					try
					{
						startActivity(Intent.createChooser(vcfIntent, getString(R.string.select_stmt)));
					}
                    catch (android.content.ActivityNotFoundException anfe)
                    {
                        Toast toast = Toast.makeText(this, getString(R.string.no_sms_app_msg), Toast.LENGTH_LONG);
                        toast.show();
                        ThrowableExtension.printStackTrace(anfe);
                    }
					catch (Exception e)
					{
						Toast toast = Toast.makeText(this, getString(R.string.sms_failed_msg), Toast.LENGTH_LONG);
						toast.show();
						ThrowableExtension.printStackTrace(e);
					}
				}
				else
                {
                    Toast toast = Toast.makeText(this, getString(R.string.sms_failed_msg), Toast.LENGTH_LONG);
                    toast.show();
                }
                // Cleared after every granted attempt, whether the send succeeded or not.
                pendingVcardText = null;
			}
		}
		else
		{
			Toast.makeText(this, getString(R.string.no_permission), Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * EventBus delivers this on the main thread. The activity unregisters first, then forwards the
	 * event's index as the request code and its ids as grant results, with an empty permissions
	 * array.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onPermissionResultEvent(IndexedIds indexedIds)
	{
		IntentHelper.unregisterActivity(this);

		onRequestPermissionsResult(indexedIds.index, new String[]{}, indexedIds.ids);
	}

    // -------------------------------------------------------------------------
    // IMPLEMENTATION: AsyncTask
    // -------------------------------------------------------------------------
    private class ProfileLoadTask extends SingleItemTask
    {
        /**
         * The screen that started the task, used for the network-connection check when no result
         * arrives.
         */
        private DirectoryDetailScreen owner;

        /**
         * Created only in onCreate, after the user name was checked non-blank and baseUrl,
         * scopingField and privateProfile were set. The super call builds the request from all of
         * them when the task is constructed.
         */
        public ProfileLoadTask(DirectoryDetailScreen owner,String baseActivity)
        {
			// The profile URL is baseUrl plus the URL-encoded user name, with backslashes turned
			// into forward slashes before encoding. Roster screens request "/profile" with no
			// query. All other screens append "?category=", followed by the encoded scoping value
			// when both the field name and its value in PushNotificationStateStore.orderedKeyValues are non-blank,
			// and otherwise by nothing. For example, user "dom\jdoe" with no scoping value gives
			// baseUrl + "dom%2Fjdoe/profile?category=".
			super(owner,
					baseUrl
							+ URLEncoder.encode(contact.getUserName().trim().replace(
									'\\', '/')) + (baseActivity.equals("com.dub.app.vanilla.roaster_detail") ?  "/profile" : "/profile?category=" + ((!CommonUtils.isBlank(
                                            scopingField) && !CommonUtils.isBlank(PushNotificationStateStore.orderedKeyValues.get(scopingField)))
											? URLEncoder.encode(PushNotificationStateStore.orderedKeyValues.get(scopingField))
													: "")),
                                                    privateProfile);
            this.owner = owner;
        }

        protected void handleResult(ProfileEntry result)
        {
            // On a null result, profile is still null, because this task runs only when onCreate
            // skipped bindProfile. The screen then falls back to the contact's option phone and
            // email as single rows, and the share button stays hidden.
            if (result == null)
            {
            	String eMail = contact.getString("optionEmail");
            	String phone = contact.getString("optionPhone");
            	if (CommonUtils.isBlank(phone) && CommonUtils.isBlank(eMail)){
	                // With no fallback data, the toast depends on the cause: missing info when the
	                // task did not fail and the network is up, and a network message otherwise.
	                if (!this.failed && Util.isNetworkConnected(owner))
	                {
	                	DirectoryDetailScreen.this.showToast(getString(R.string.msg_user_info_missing));
	                }
	                else
	                {
	                	Toast.makeText(DirectoryDetailScreen.this, getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT).show();
	                }
            	} else {
            		addPhoneRow(phone);
            		addEmailRow(eMail);
            	}
            }
            else
            {
                // bindProfile runs first so the name and photo come from the loaded profile. The
                // row builders then add to their containers in the order company, phone, address,
                // email, notes.
                profile = result;
                bindProfile();
                setCompany(profile);
                addPhoneRows(profile);
                addAddressRows(profile);
                addEmailRows(profile);
                addNotes(profile);

            }
            // Sharing is offered only when the vCard would carry a name, from either structured
            // details or displayName.
            if (profile != null
                    && (profile.getDetails() != null || !CommonUtils.isBlank(profile.getString("displayName")))) {
                shareButton.setVisibility(View.VISIBLE);
            }
            // Clears the loading state that onPreExecute set, on both the result and the fallback
            // paths.
            DirectoryDetailScreen.this.setLoading(false);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            // A null result stays null through the cast and takes the fallback path in
            // handleResult.
            handleResult((ProfileEntry) result);
        }

        @Override
        protected void onPreExecute()
        {
            // The loading state is shown before the request starts and is cleared in handleResult.
            DirectoryDetailScreen.this.setLoading(true);
        }
    }


}
