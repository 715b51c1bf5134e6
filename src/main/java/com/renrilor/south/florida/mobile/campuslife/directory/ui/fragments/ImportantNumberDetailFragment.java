/*
 * Shows the details of the entry held in PushNotificationStateStore.selectedImportantNumber.
 * updateContent copies that entry into contact and clears the three list containers. It then fills
 * them with one row per phone number, email and address, and starts a background photo download.
 * Each row's action button carries its data object as a tag, so onClick picks by the tag's type
 * whether to open a mail chooser, dial (keeping the number in pendingPhone while CALL_PHONE is
 * requested) or geocode and open a map. On tablets a share button builds a vCard 3.0 text, writes
 * it to external storage and offers it through a send chooser.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments;

import ezvcard.parameter.TelephoneType;
import ezvcard.property.Photo;
import ezvcard.VCard;
import ezvcard.VCardVersion;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.campus.app.AppConfig;
import com.campus.app.analytics.Analytics;
import com.c.a.courses.Addresses;
import com.c.a.courses.Addresses.Address2;
import com.c.a.courses.AuthCredentials;
import com.c.a.courses.BinaryModel;
import com.c.a.courses.VCard.VCardEntry;
import com.c.a.courses.EmailList;
import com.c.a.courses.EmailList.EmailEntry;
import com.c.a.courses.PhoneNumbers;
import com.c.a.courses.PhoneNumbers.PhoneNumber;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.MapsScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet.TabletCourseMapDialog;
import com.renrilor.south.florida.mobile.campuslife.services.IntentHelper;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** Fragment to view the details of an important numbers entry. */
public class ImportantNumberDetailFragment extends Fragment implements OnClickListener {
	/**
	 * Entry being displayed. It is reloaded from the shared store on each updateContent call and
	 * is read by every add*Views method, buildVcard and onClick, so those must run only after it
	 * holds a non-null value.
	 */
	private VCardEntry contact = null;
	
	/**
	 * Number whose call waits for the CALL_PHONE grant. Because it is static, every instance of
	 * this fragment shares it, and it survives between the permission request and
	 * onRequestPermissionsResult, which clears it.
	 */
	private static PhoneNumber pendingPhone = null;
	
	/**
	 * Looked up again in clearViews and updateContent rather than kept from onCreateView.
	 */
	private TextView nameView = null;
	/**
	 * Both layout handles are set in onCreateView and are only touched in updateContent when
	 * TabletHelper reports a tablet.
	 */
	private View mainLayout = null;		// Tablet only
	private View mainScrollView = null;	// Tablet only
	
	/**
	 * Workhorse to scale bitmaps.  Use this instead of measuring bitmaps directly to
	 * save on memory usage and processing time.
	 */
	public static Bitmap decodeSampledBitmap(byte[] data, int reqWidth, int reqHeight) {
		// Makes two passes over the same bytes: the first reads only the image size into options,
		// and the second decodes pixels at the chosen subsampling. Any exception or
		// OutOfMemoryError, including a null data array, prints a stack trace and returns null.
		try {
			// First decode with inJustDecodeBounds=true to check dimensions
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
		
			// Calculate inSampleSize
			int imageHeight = options.outHeight;
			int imageWidth = options.outWidth;
			
			int sampleSize = 1;
			// A ratio is computed only when the image exceeds the request in either dimension. The
			// smaller of the two rounded ratios is kept. Example: a 1200x900 image with a 300x300
			// request gives heightRatio 3 and widthRatio 4, so sampleSize is 3. BitmapFactory may
			// round a sample size that is not a power of two down to one, so 3 can act as 2.
			if (imageHeight > reqHeight || imageWidth > reqWidth) {
				final int heightRatio = Math.round((float) imageHeight / (float) reqHeight);
				final int widthRatio = Math.round((float) imageWidth / (float) reqWidth);
				
				sampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
			}
			options.inSampleSize = sampleSize;
	
			// Decode bitmap with inSampleSize set
			options.inJustDecodeBounds = false;
			
			// With inJustDecodeBounds back to false, the same options object now yields a real
			// bitmap, or null if the bytes are not a decodable image.
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
			return bitmap;
		}
		catch(OutOfMemoryError | Exception ex) {
			com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
		}
		
		return null;
	}
	
	/** Query for a contact from some building that matches the given building-ID. */
	private VCardEntry findContactByBuildingId(String bldgId) {
		// Scans each set in buildingsByLocation in the map's key order, and each set in its
		// TreeSet order. It returns the first entry whose X-D-BLDG-ID equals bldgId, or null when
		// the map is empty or nothing matches.
		VCardEntry match = null;
		
		final int size = PushNotificationStateStore.buildingsByLocation.size();
		if(size > 0) {
			// Just pull the first matching contact.
			boolean finderLoop = false;
			Map<String, TreeSet<VCardEntry>> map = PushNotificationStateStore.buildingsByLocation;

			for(String eachKey : map.keySet()) {
				TreeSet<VCardEntry> contactSet = map.get(eachKey);
				
				if(contactSet != null) {
					// Copying to an array lets the loop index the entries; a null set stored under
					// a key is skipped.
					VCardEntry[] contacts = contactSet.toArray(new VCardEntry[0]);
					
					for(int x = 0; x < contacts.length; x++) {
						String tmpId = contacts[x].getString("X-D-BLDG-ID");
						// Blank stored IDs are skipped, so a blank bldgId never matches.
						if(!CommonUtils.isBlank(tmpId) && tmpId.equals(bldgId)) {
							match = contacts[x];
							finderLoop = true;
							break;
						}
					}
					
					// finderLoop carries the inner break out to the outer loop, so the search
					// stops at the first match.
					if(finderLoop == true) {
						break;
					}
				}
			} // for
		}
		
		return match;
	}
	
	/** Write the given vCard content into a file and return its Uri. */
	private Uri getVcardFileUri(String vcard) {
		// Returns null when the file could not be written. From API level N onward, a FileProvider
		// content Uri is returned; its authority is the package name plus .fileprovider and has to
		// match a provider declared for the app. Earlier versions get a plain file Uri.
		File vcardFile = writeVcardFile(vcard);
		if(vcardFile == null)
			return null;
		else if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			String authority = getActivity().getPackageName() + ".fileprovider";
			return FileProvider.getUriForFile(getActivity(), authority, vcardFile);
		}
		
		return Uri.fromFile(vcardFile);
	}
	
	/** Write the given vCard content into a new file. */
	private File writeVcardFile(String vcard) {
		// Always writes to the same important_number.vcf in a mobileapp folder at the root of
		// external storage, so each share overwrites the previous file. If the folder cannot be
		// made, the FileOutputStream constructor throws and the method returns null.
		String path = Environment.getExternalStorageDirectory() + "/mobileapp/";
		
		try {
			File file = new File(path);
			file.mkdirs();
			
			// getBytes encodes the text with the platform default charset.
			InputStream in = new ByteArrayInputStream(vcard.getBytes());
			FileOutputStream out = new FileOutputStream(path + "important_number.vcf");
			
			// Write the file out
			byte[] buf = new byte[1024];
			int len;
			// Copies in 1024-byte chunks until read returns -1 at the end of the array.
			while((len = in.read(buf)) != -1)
				out.write(buf, 0, len);
			
			in.close();
			out.close();
			
			// Checks the result on disk again and returns null if the file is absent after
			// writing.
			file = new File(path + "important_number.vcf");
			if(file.exists())
				return file;
			else
				return null;
		}
		catch(Exception ex) {
			com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
		}
		
		return null;
	}
	
	/**
	 * Adds one row per phone number to the phone container, then a horizontal rule, and makes the
	 * container visible. Nothing is done when the contact has no telephone list or an empty one.
	 * Each shown row's call button gets this fragment as listener and the PhoneNumber as tag,
	 * which onClick uses to dial.
	 */
	private void addPhoneViews() {
		PhoneNumbers pnums = contact.getTelephones();
		if(pnums == null)
			return;
		PhoneNumber[] phones = pnums.getPhoneNumbers();
		
		if(phones.length > 0) {
			LinearLayout phoneContainer = (LinearLayout)getView().findViewById(R.id.importantno_detail_phone_container_id);
			
			for(int x=0; x<phones.length; x++) {
				// Really simple theming here
				View view = getActivity().getLayoutInflater().inflate(R.layout.widget_directory_item, null);
				
				// Basic UI config
				view.findViewById(R.id.list_item_id).setBackgroundDrawable(null);
				((ImageView)view.findViewById(R.id.list_image_button1_id)).setVisibility(View.GONE);
				
				ImageView callBtn = (ImageView)view.findViewById(R.id.list_image_button2_id);
				callBtn.setVisibility(View.GONE);
				
				// Set the phone number value
				String number = phones[x].getValue();
				String type = phones[x].getType();
				// Rows for blank numbers are inflated but never added to the container; only their
				// hidden button's content description is set.
				if(CommonUtils.isBlank(number))
					;
				else {
					// A non-blank type is prefixed to the number; for example, type Office with
					// number 555-0100 displays as Office 555-0100.
					if(!CommonUtils.isBlank(type))
						number = type +" "+ number;
					
					view.findViewById(R.id.list_item_text1_id).setVisibility(View.GONE);
					TextView headText = (TextView)view.findViewById(R.id.list_item_text2_id);
					headText.setTextColor(getActivity().getResources().getColor(R.color.list_item_header));
					headText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
					headText.setText(number);
					
					// Theme the drawable
					int primaryColor = Color.parseColor("#939393");
					// LightingColorFilter multiplies each pixel by the first color and adds the
					// second; adding black adds nothing, so the icon is tinted by the multiply
					// alone.
					ColorFilter filter = new LightingColorFilter(primaryColor, Color.BLACK);

					Drawable d = getResources().getDrawable(R.drawable.img_contact_btn_call);
					d.setColorFilter(filter);
					
					callBtn.setImageDrawable(d);
					callBtn.setVisibility(View.VISIBLE);
					callBtn.setOnClickListener(this);
					// The tag is what onClick reads to treat this button as a dial action.
					callBtn.setTag(phones[x]);
					// Tablets without telephony hide the call button and drop its listener, so the
					// number shows as text only.
					if(TabletHelper.isTablet(getActivity()) && TabletHelper.hasTelephony(getContext()) == false) {
						callBtn.setVisibility(View.GONE);
						callBtn.setOnClickListener(null);
					}
					
					// Finally, add the view
					phoneContainer.addView(view);
				}
				
				// Setup talk-back service
				callBtn.setContentDescription(getString(R.string.talkback_call_button_string));
			}
			
			// The rule is added even when every number was blank, so the container can end up
			// holding only the rule.
			View line = getActivity().getLayoutInflater().inflate(R.layout.widget_hline, null);
			if(line != null)
				phoneContainer.addView(line);
			
			phoneContainer.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Same row layout as the phone list, but a blank email is skipped before any view is inflated,
	 * and every shown row keeps its button.
	 */
	private void addEmailViews() {
		EmailList elist = contact.getEmails();
		if(elist == null)
			return;
		EmailEntry[] emails = elist.getEmailEntries();
		
		if(emails.length > 0) {
			LinearLayout containerLayout = (LinearLayout)getView().findViewById(R.id.importantno_detail_email_container_id);
			
			for(int x=0; x<emails.length; x++) {
				String email = emails[x].getValue();
				if(!CommonUtils.isBlank(email)) {
					// Really simple theming here
					View view = getActivity().getLayoutInflater().inflate(R.layout.widget_directory_item, null);
					
					// Basic UI config
					view.findViewById(R.id.list_item_id).setBackgroundDrawable(null);
					((ImageView)view.findViewById(R.id.list_image_button1_id)).setVisibility(View.GONE);
					
					ImageView emailBtn = (ImageView)view.findViewById(R.id.list_image_button2_id);
					emailBtn.setVisibility(View.GONE);
					
					// Set the email value
					view.findViewById(R.id.list_item_text1_id).setVisibility(View.GONE);
					
					TextView headText = (TextView)view.findViewById(R.id.list_item_text2_id);
					headText.setTextColor(getActivity().getResources().getColor(R.color.list_item_header));
					headText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
					headText.setText(email);
					
					// Theme the drawable
					int primaryColor = Color.parseColor("#939393");
					ColorFilter filter = new LightingColorFilter(primaryColor, Color.BLACK);

					Drawable d = getResources().getDrawable(R.drawable.img_contact_btn_email);
					d.setColorFilter(filter);
					
					emailBtn.setImageDrawable(d);
					emailBtn.setVisibility(View.VISIBLE);
					emailBtn.setOnClickListener(this);
					// The EmailEntry tag leads onClick to open a mailto chooser for its value.
					emailBtn.setTag(emails[x]);
					
					// Finally, add the view
					containerLayout.addView(view);
					
					// Setup talk-back service
					emailBtn.setContentDescription(getString(R.string.talkback_email_button_string));
				}
			}
			
			View line = getActivity().getLayoutInflater().inflate(R.layout.widget_hline, null);
			if(line != null)
				containerLayout.addView(line);
			
			containerLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Returns early when the contact has no address list, so the building lookup below only runs
	 * for entries with addresses. It then adds one row per address that has a non-blank formatted
	 * address, followed by a rule.
	 */
	private void addAddressViews() {
		Addresses alist = contact.getAddresses();
		if(alist == null)
			return;
			
		// Optional building id specs
		if(!CommonUtils.isBlank(contact.getString("X-D-BLDG-ID"))) {
			// Looks up the building entry whose X-D-BLDG-ID matches this contact's. A GEO copied
			// from it lets a later map tap skip geocoding.
			VCardEntry bdata = findContactByBuildingId(contact.getString("X-D-BLDG-ID"));
			if(bdata != null) {
				// Add detail to our map... for searching and display
				if(!CommonUtils.isBlank(bdata.getGeo()))
					contact.setString("GEO", bdata.getGeo());
				
				if(CommonUtils.isBlank(contact.getString("ADR")))
					contact.setString("ADR", bdata.getString("ADR"));
				
				// Displayable name
				if(!CommonUtils.isBlank(bdata.getString("FN")))
					;
			}
		}
		
		// Only need addresses that have something populated
		Address2[] addrs = alist.getAddresses();
		if(addrs.length > 0) {
			LinearLayout containerLayout = (LinearLayout)getView().findViewById(R.id.importantno_detail_address_container_id);
			
			for(int x=0; x<addrs.length; x++) {
				if(addrs[x].getStreetAddress() == "" || (addrs[x].getStreetAddress() == null && (addrs[x].getAddress2() != "" || addrs[x].getAddress2() != null))) {
					addrs[x].setString("address1",  addrs[x].getAddress2());
				}
				// The address's own getter values are stored back into its string map under
				// lower-case keys, so this display pass changes the shared entry object in place.
				addrs[x].setString("city", addrs[x].getCity());
				addrs[x].setString("stateorprovince", addrs[x].getStateOrProvince());
				addrs[x].setString("countryname", addrs[x].getCountry());
				
				// Really simple theming here
				View view = getActivity().getLayoutInflater().inflate(R.layout.widget_directory_item, null);
				
				// Basic UI config
				view.findViewById(R.id.list_item_id).setBackgroundDrawable(null);
				((ImageView)view.findViewById(R.id.list_image_button1_id)).setVisibility(View.GONE);
				
				ImageView mapBtn = (ImageView)view.findViewById(R.id.list_image_button2_id);
				mapBtn.setVisibility(View.GONE);
				
				// Set the address value
				view.findViewById(R.id.list_item_text1_id).setVisibility(View.GONE);
				// Rows whose formatted address is blank are left out, as with phone numbers.
				String addr = addrs[x].getFormattedAddress();
				if(CommonUtils.isBlank(addr))
					;
				else {
					// Collapses each doubled line break. Matches do not overlap, so three breaks
					// in a row become two rather than one.
					addr = addr.replaceAll("\n\n", "\n");
					
					TextView headText = (TextView)view.findViewById(R.id.list_item_text2_id);
					headText.setTextColor(getActivity().getResources().getColor(R.color.list_item_header));
					headText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
					headText.setText(addr);
					
					if(addrs[x].getFormattedAddress() != null && addrs[x].getFormattedAddress().length() > 0) {
						// Theme the drawable
						int primaryColor = Color.parseColor("#939393");
						ColorFilter filter = new LightingColorFilter(primaryColor, Color.BLACK);

						Drawable d = getResources().getDrawable(R.drawable.img_contact_btn_map);
						d.setColorFilter(filter);
						
						mapBtn.setImageDrawable(d);
						mapBtn.setVisibility(View.VISIBLE);
						mapBtn.setOnClickListener(this);
						// The Address2 tag sends a tap to the geocode-and-map branch of onClick.
						mapBtn.setTag(addrs[x]);
					} else {
						mapBtn.setVisibility(View.GONE);
					}
					
					// Finally, add the view
					containerLayout.addView(view);
				}
				
				// Setup talk-back service
				mapBtn.setContentDescription(getString(R.string.talkback_map_button_string));
			}
			
			View line = getActivity().getLayoutInflater().inflate(R.layout.widget_hline, null);
			if(line != null)
				containerLayout.addView(line);
			
			containerLayout.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Hides the image. When the contact has a PHOTO;VALUE=uri value, it starts PhotoLoadTask
	 * without auth and with a 300 by 300 target; the task shows the image only if a bitmap
	 * arrives.
	 */
	private void loadPhoto() {
		// Photo
		ImageView image = (ImageView)getView().findViewById(R.id.importantno_detail_image_id);
		image.setVisibility(View.GONE);
		
		String photourl = contact.getString("PHOTO;VALUE=uri");
		
		if(!CommonUtils.isBlank(photourl))
			new PhotoLoadTask(getActivity().getBaseContext(), photourl, image, false, 300, 300).execute();
		else
			image.setVisibility(View.GONE);
	}
	
	/**
	 * Maps the contact's name, addresses, emails, phones and photo URL into an ez-vcard VCard and
	 * writes it as text. Blank fields are left out, and the method returns null if any step
	 * throws.
	 */
	private String buildVcard() {
		try {
			VCard vobj = new VCard();
			
			// Important top-level keys first
			if(contact.getName() != null)
				vobj.setFormattedName(contact.getName());
			
			// Addresses... Any value so long as we have addresses (address key)
			Addresses alist = contact.getAddresses();
			if(alist != null) {
				Address2[] addrs = alist.getAddresses();
				if(addrs.length > 0) {
					for(Address2 addr: addrs) {
						ezvcard.property.Address vAddr = new ezvcard.property.Address();
						
						if(!CommonUtils.isBlank(addr.getStreetAddress()))
							vAddr.setStreetAddress(addr.getStreetAddress());
						if(!CommonUtils.isBlank(addr.getCity()))
							vAddr.setLocality(addr.getCity());
						if(!CommonUtils.isBlank(addr.getStateOrProvince()))
							vAddr.setRegion(addr.getStateOrProvince());
						if(!CommonUtils.isBlank(addr.getPostalCode()))
							vAddr.setPostalCode(addr.getPostalCode());
						if(!CommonUtils.isBlank(addr.getCountry()))
							vAddr.setCountry(addr.getCountry());
						
						// Address Type
						String selType = addr.getString("type"); // Could be HOME, WORK, etc
						// Only home and work map to an address type; blank, other and any other
						// value leave the address untyped.
						if(!CommonUtils.isBlank(selType) && !selType.equalsIgnoreCase("other")) {
							if(selType.equalsIgnoreCase("home"))
								vAddr.addType(ezvcard.parameter.AddressType.HOME);
							else if(selType.equalsIgnoreCase("work"))
								vAddr.addType(ezvcard.parameter.AddressType.WORK);
						}
						
						vobj.addAddress((ezvcard.property.Address)vAddr);
					} // addr
				}
			}
			
			// Emails... Any value so long as any emails are provided
			EmailList elist = contact.getEmails();
			if(elist != null) {
				EmailEntry[] emails = elist.getEmailEntries();
				if(emails.length > 0) {
					for(EmailEntry email: emails) {
						String emailVal = email.getValue();
						if(!CommonUtils.isBlank(emailVal)) {
							// Email Type
							String selType = email.getType(); // Could be HOME, WORK, etc
							// Blank, other and any unrecognized type all become INTERNET.
							if(CommonUtils.isBlank(selType) || selType.equalsIgnoreCase("other"))
								vobj.addEmail(emailVal, new ezvcard.parameter.EmailType[]{ezvcard.parameter.EmailType.INTERNET});
							else if(selType.equalsIgnoreCase("home"))
								vobj.addEmail(emailVal, new ezvcard.parameter.EmailType[]{ezvcard.parameter.EmailType.HOME});
							else if(selType.equalsIgnoreCase("work"))
								vobj.addEmail(emailVal, new ezvcard.parameter.EmailType[]{ezvcard.parameter.EmailType.WORK});
							else
								vobj.addEmail(emailVal, new ezvcard.parameter.EmailType[]{ezvcard.parameter.EmailType.INTERNET});
						}
					} // email
				}
			}
			
			// Phones... Any value so long as any phones are provided
			PhoneNumbers pnums = contact.getTelephones();
			if(pnums != null) {
				PhoneNumber[] phones = pnums.getPhoneNumbers();
				if(phones.length > 0) {
					for(PhoneNumber phone: phones) {
						String phoneVal = phone.getValue();
						if(!CommonUtils.isBlank(phoneVal)) {
							// Phone Type
							String selType = phone.getType(); // Could be HOME, WORK, etc
							// A phone with a blank type is not written to the card, though it
							// still gets a row on screen.
							if(CommonUtils.isBlank(selType)) ;
							else if(selType.equalsIgnoreCase("home"))
								vobj.addTelephoneNumber(phoneVal, new TelephoneType[]{TelephoneType.HOME});
							else if(selType.equalsIgnoreCase("work"))
								vobj.addTelephoneNumber(phoneVal, new TelephoneType[]{TelephoneType.WORK});
							else if(selType.toLowerCase().contains("main"))
								vobj.addTelephoneNumber(phoneVal, new TelephoneType[]{TelephoneType.PREF});
							else if(selType.toLowerCase().contains("mobile") ||
									selType.equalsIgnoreCase("mobile") ||
									selType.equalsIgnoreCase("cell") ||
									selType.equalsIgnoreCase("call"))
								vobj.addTelephoneNumber(phoneVal, new TelephoneType[]{TelephoneType.CELL});
							else
								vobj.addTelephoneNumber(phoneVal, new TelephoneType[]{TelephoneType.PREF});
						}
					} // phone
				}
			}
			
			// Photo
			String urlValue = contact.getString("PHOTO;VALUE=uri");
			if(!CommonUtils.isBlank(urlValue)) {
				// The image type is guessed from the URL text, defaulting to PNG. jpeg or jpg
				// anywhere in the URL, even in the host or query, selects JPEG before gif is
				// checked.
				ezvcard.parameter.ImageType photoType = ezvcard.parameter.ImageType.PNG;
				
				// Detect the type
				if(urlValue.toLowerCase().contains("jpeg") || urlValue.toLowerCase().contains("jpg"))
					photoType = ezvcard.parameter.ImageType.JPEG;
				else if(urlValue.toLowerCase().contains("gif"))
					photoType = ezvcard.parameter.ImageType.GIF;
				
				// The photo is referenced by its URL; no image bytes are embedded in the card.
				vobj.addPhoto(new Photo(urlValue, photoType));
			}
			
			return ezvcard.Ezvcard.write(vobj).version(VCardVersion.V3_0).go();
		}
		catch(Exception ex) {
			com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
		}
		
		return null;
	}
	
	/**
	 * Empties the three containers and hides the photo and share button, so a new entry does not
	 * append to the previous entry's rows. The containers keep their visibility, so one that was
	 * shown before stays shown even when empty.
	 */
	private void clearViews() {
		// Name
		nameView = (TextView)getView().findViewById(R.id.importantno_detail_name_id);
		nameView.setText("");
		
		// Photo
		getView().findViewById(R.id.importantno_detail_image_id).setVisibility(View.GONE);
		
		// Share button
		getView().findViewById(R.id.importantno_detail_share_image_id).setVisibility(View.GONE);
		
		// Other values
		((LinearLayout)getView().findViewById(R.id.importantno_detail_phone_container_id)).removeAllViews();
		((LinearLayout)getView().findViewById(R.id.importantno_detail_email_container_id)).removeAllViews();
		((LinearLayout)getView().findViewById(R.id.importantno_detail_address_container_id)).removeAllViews();
	}
	
	/**
	 * Can be called again whenever the selected entry changes. It needs the fragment's view to
	 * exist, since every step looks views up through getView. With no selection, tablets hide the
	 * main layout on a white background and nothing else is drawn.
	 */
	public void updateContent() {
		// Load our current content info
		contact = PushNotificationStateStore.selectedImportantNumber;
		
		// Clear views
		clearViews();
		
		// Begin updating UI
		if(contact == null) {
			if(TabletHelper.isTablet(getActivity())) {
				// Configure tablet display
				mainLayout.setVisibility(View.GONE);
				mainScrollView.setBackgroundColor(Color.WHITE);
			}
			
			return;
		}
		
		// Show tablet-only
		if(TabletHelper.isTablet(getActivity())) {
			// Regular config below
			mainLayout.setVisibility(View.VISIBLE);
			// When an entry is present, tablets show the detail layout on a fixed background
			// color.
			mainScrollView.setBackgroundColor(Color.parseColor("#EEEEEE"));
		}

		if(contact == null)
			return;
		
		nameView = (TextView)getView().findViewById(R.id.importantno_detail_name_id);
		
		// Presentable Name
		String displayname = contact.getName();
		// Falls back to the formatted name when the name is blank, and to an empty string when the
		// result is still null.
		if(CommonUtils.isBlank(displayname)) {
			if(!CommonUtils.isBlank(contact.getFormattedName()))
				displayname = contact.getFormattedName();
		}
		if(displayname == null)
			displayname = "";
		
		// A semicolon-separated name is put back together as second, third, then first part.
		// Example: Smith;John;A first gives A Smith, then John A Smith. split drops trailing empty
		// parts, so Smith;John; becomes John Smith.
		if(displayname.contains(";")) {
			//Reverse the order of the names to piece them back together for display purposes.
			String[] names = displayname.split(";");
			if(names.length > 0) {
				if(names[0] != null)
					displayname = names[0];
			}
			if(names.length > 1) {
				if(names[1] != null) {
					if(names.length > 2) {
						if(names[2] != null) {
							displayname = names[2] +" "+ displayname;
						}
					}
					displayname = names[1] +" "+ displayname;
				}
			}
		}
		nameView.setText(displayname);
		
		// The share button is shown only on tablets; on other devices it stays hidden.
		if(TabletHelper.isTablet(getActivity())) {

			// Theme the drawable
			int primaryColor = Color.parseColor("#939393");
			ColorFilter filter = new LightingColorFilter(primaryColor, Color.BLACK);
			
			ImageView shareImage = (ImageView)getView().findViewById(R.id.importantno_detail_share_image_id);
			// Update the button
			Drawable d = getResources().getDrawable(R.drawable.ic_action_share);
			d.setColorFilter(filter);
			shareImage.setImageDrawable(d);
			shareImage.setVisibility(View.VISIBLE);
			shareImage.setOnClickListener(this);
		}
		else
			getView().findViewById(R.id.importantno_detail_share_image_id).setVisibility(View.GONE);
		
		// Phone Numbers
		addPhoneViews();
		
		// Email Addresses
		addEmailViews();
		
		// Physical Addresses
		addAddressViews();
		
		// Custom Remote Photos (URIs)
		loadPhoto();
	}
	
	/**
	 * Builds the card, writes it to a file and launches a send chooser with the file Uri as
	 * EXTRA_STREAM. A blank card does nothing, while a missing Uri or a failed launch shows a
	 * toast.
	 */
	public void shareVcard() {
		String content = buildVcard();
		if(!CommonUtils.isBlank(content)) {
			Uri uri = getVcardFileUri(content);
			if(uri != null) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/x-vcard");
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				try {
					Intent chintent = Intent.createChooser(intent, getString(R.string.select_stmt));
					// super.startActivity bypasses this fragment's override, so the chooser is
					// never routed through the side bar activity.
					super.startActivity(chintent);
				}
				catch(ActivityNotFoundException ex) {
					Toast.makeText(getContext(),getString(R.string.no_sms_app_msg), Toast.LENGTH_LONG).show();
					com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
				}
				catch(Exception ex) {
					Toast.makeText(getContext(), getString(R.string.sms_failed_msg), Toast.LENGTH_LONG).show();
					com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
				}
			}
			else
				Toast.makeText(getContext(), getString(R.string.sms_failed_msg), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * updateContent needs both getView and getActivity, and both exist once the activity is
	 * created, so the first fill happens here rather than in onCreateView.
	 */
	@Override
	public void onActivityCreated(Bundle icicle) {
		// Let android setup first
		super.onActivityCreated(icicle);
		
		updateContent();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_importantno_detail, null);
		
		// Set our layout handles
        mainLayout = view.findViewById(R.id.mainLayout);
        mainScrollView = view.findViewById(R.id.mainScrollview);
        
        // Set default contet descriptions for accessibility
        AccessibilityManager am = (AccessibilityManager)getActivity().getSystemService(getActivity().ACCESSIBILITY_SERVICE);
        if(am.isEnabled() == true) {
        	ImageView back = (ImageView) view.findViewById(R.id.header_icon_view_id);
        	if (back != null) {
        		back.setContentDescription(getString(R.string.talkback_global_back_button_string));
        	}
        	
        	// Share button
        	view.findViewById(R.id.importantno_detail_share_image_id).setContentDescription(getString(R.string.talkback_share_button_string));

        }
        
		return view;
	}
	
	/**
	 * Dispatches on view id. The share image shares the vCard. The list button id is shared by all
	 * rows, so its action is chosen by the type of the tag set in the add*Views methods.
	 */
	@Override
	public void onClick(View view) {
		int id = view.getId();
		if(id == R.id.importantno_detail_share_image_id) {
			shareVcard();
		}
		else if(id == R.id.list_image_button2_id) {
			     
			     Object obj = view.getTag();
			     // The mail intent carries CLEAR_TOP and SINGLE_TOP, and its chooser is started
			     // through super, skipping the side bar routing.
			     if(obj instanceof EmailEntry) {
			    	 // Open the mail client
		   			Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"+ ((EmailEntry)obj).getValue()));
		   			intent.addFlags(
		   					Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP // Avoid multiples
		   			);
	
		   			super.startActivity(Intent.createChooser(intent, getString(R.string.send_email)));
			     }
				 else if(obj instanceof PhoneNumber) {
				    // Without permission, the number is parked in the static pendingPhone and
				    // CALL_PHONE is requested with code 201. onRequestPermissionsResult must check
				    // for that same code.
				    if (Util.hasCallPermission(getActivity()))
				    	IntentHelper.dialPhone((Context) getActivity(), ((PhoneNumber)obj).getValue());
					else {
						pendingPhone = (PhoneNumber)obj;
						IntentHelper.requestPermission(getActivity(), Manifest.permission.CALL_PHONE, 201);
					}
				}
				else if(obj instanceof Address2) {
					// First check to see if we've geo-located the address
					if(CommonUtils.isBlank(contact.getGeo())) {
						// Look for an address
						String address = null;
						Addresses alist = contact.getAddresses();
						if(alist != null) {
							Address2[] addrs = alist.getAddresses();
							if(addrs.length > 0) {
								// Only the first address is geocoded, whichever row was tapped,
								// with its line breaks turned into spaces.
								address = addrs[0].getFormattedAddress();
								if(address != null)
									address = address.replaceAll("\n", " ");
							}
						}
						
						if(CommonUtils.isBlank(address)) {
							// Use the name if no address detail found
							address = contact.getString("N");
							
							if(CommonUtils.isBlank(address))
								contact.setString("GEO", "0;0");
						}
						
						// Geo-locate and store details for next time
						if(!CommonUtils.isBlank(address)) {
							List<Address> addresses;
							
							// getFromLocationName blocks the calling thread and asks for at most
							// one result. An empty result leaves GEO blank, while an exception
							// sets it to 0;0.
							Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
							try {
								addresses = geocoder.getFromLocationName(address, 1);
								
								if(addresses != null && addresses.size() > 0) {
									// Stored as latitude;longitude joined by a semicolon, the same
									// form as the 0;0 fallback.
									contact.setString("GEO", Double.toString(addresses.get(0).getLatitude()) + ";" + Double.toString(addresses.get(0).getLongitude()));
								}
							}
							catch(Exception ex) {
								contact.setString("GEO", "0;0");
							}
						}
					}
					
					// The contact is published to the shared store before either map screen is
					// started.
					PushNotificationStateStore.selectedBuilding = contact;
					
					Intent intent;
					
					// Configure Map
					if(TabletHelper.isTablet(getActivity())) {
						intent = new Intent(getActivity(), TabletCourseMapDialog.class);
						intent.putExtra("com.dub.app.map.object", contact.toJson());
						
						String title = contact.getName();
						intent.putExtra("title", (CommonUtils.isBlank(title)?contact.getFormattedName():title));
					}
					else {
						intent = new Intent(getActivity(), MapsScreen.class);
						intent.putExtra("com.dub.app.map_type", 4);
						intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
					}
					
					// This goes through the overridden startActivity, so the side bar activity
					// handles it when one is registered.
					startActivity(intent);
					
					Analytics.getInstance().logEvent(Analytics.IMPORTANT_NUMBER_MAP);
				}
		}
	}
	
	/**
	 * Acts only on code 201 with a parked number. The first grant result decides between dialing
	 * and a toast, and pendingPhone is cleared either way. An empty grantResults array, as for a
	 * cancelled request, leaves pendingPhone set.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (requestCode == 201 &&
			grantResults.length > 0 && pendingPhone != null) {
			// Dial the pending number if the permission was granted
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
				IntentHelper.dialPhone((Context) getActivity(), pendingPhone.getValue());
			else
				Toast.makeText(getActivity(), getString(R.string.no_permission), Toast.LENGTH_SHORT).show();
			pendingPhone = null;
		}
	}
	
	@Override
	public void onResume() {
		// if Talkback is enabled, set focus on the header icon (back arrow)
		AccessibilityManager am = (AccessibilityManager)getActivity().getSystemService(getActivity().ACCESSIBILITY_SERVICE);			
		// When accessibility is on, a new single-thread executor waits 4 seconds and then posts r
		// to the UI thread to send a focus event to the header icon.
		if( am.isEnabled() == true) {				
			final Runnable r = new Runnable() {
				@Override
				public void run() {
					// Both runnables return early if the fragment has lost its activity or the
					// icon is gone by the time they run.
					FragmentActivity activity = getActivity();
					if(activity == null)
						return;
					ImageView v = (ImageView) activity.findViewById(R.id.header_icon_view_id);
					if(v == null)
						return;
					v.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
					v.setFocusable(true);
				}
			};
			
			ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
			worker.schedule(new Runnable() {
				@Override
				public void run() {
					FragmentActivity activity = getActivity();
					if(activity != null)
						activity.runOnUiThread(r);
				}
			}, 4, TimeUnit.SECONDS);
			
		}		
		super.onResume();
	}
	
	
	@Override
	public void startActivity(Intent intent) {
		// Every startActivity call from this fragment, apart from the explicit super calls, is
		// handed to the side bar activity when the store holds one; otherwise the normal fragment
		// launch is used.
		if(PushNotificationStateStore.sideBarActivity != null)
			PushNotificationStateStore.sideBarActivity.handleNewIntent(intent);
		else
			super.startActivity(intent);
	}
	
	/**
	 * Downloads an image URL in the background step and shows it in the given ImageView. The view
	 * is held weakly, so a discarded view can be collected, and the bitmap is then simply dropped.
	 */
	public class PhotoLoadTask extends ProgressTask {
		private String url;
		private final WeakReference<ImageView> imageViewRef;
		private int imageWidth = 0, imageHeight = 0;
		private int requestedWidth = 0, requestedHeight = 0;
		private boolean useAuth;
		
		public PhotoLoadTask(Context ctx, String imgUrl, ImageView view, boolean auth, int reqWidth, int reqHeight) {
			imageViewRef = new WeakReference<ImageView>(view);
			// The view must already have layout params. A positive layout width or height takes
			// priority over the requested size, while MATCH_PARENT and WRAP_CONTENT are negative
			// and fall through.
			imageWidth = view.getLayoutParams().width;
			imageHeight = view.getLayoutParams().height;
			requestedWidth = reqWidth;
			requestedHeight = reqHeight;
			useAuth = auth;
			url = imgUrl;
		}
		
		/** Do the work in the background. */
		protected Bitmap decodeInBackground(Object ... params) {
			Bitmap bitmap = null;
			
			Request content = new Request(url);
			// Auth credentials are attached only when useAuth is set, which loadPhoto never does.
			// The fetch timeout is three times AppConfig.DEFAULT_TIMEOUT.
			if(useAuth)
				content.setCallback(AuthCredentials.getInstance());
			content.setCacheMode(2007);
			
			// Execute the request
			Response status = ResponseStatus.fetchResponse(content, (AppConfig.DEFAULT_TIMEOUT * 3L));

			// Proc the results
			if(status != null) {
				BinaryModel photo = BinaryModel.wrap(status.getModel());
				if(photo != null) {
					// The target size is the layout size if positive, else the requested size if
					// positive, else 100. Example: a WRAP_CONTENT view with a 300 request decodes
					// toward 300 by 300.
					int width = (imageWidth < 1)? ((requestedWidth < 1)? 100: requestedWidth): imageWidth;
					int height = (imageHeight < 1)? ((requestedHeight < 1)? 100: requestedHeight): imageHeight;
					
					bitmap = decodeSampledBitmap(photo.getData(), width, height);
				}
			}
			
			return bitmap;
		}
		
		protected void showBitmap(Bitmap image) {
			// A null bitmap, from a failed fetch or decode, leaves the image hidden as loadPhoto
			// set it.
			if(imageViewRef == null || image == null)
				return;

			ImageView imageView = imageViewRef.get();
			if(imageView != null) {
				imageView.setImageBitmap(image);
				imageView.setVisibility(View.VISIBLE);
			}
		}
		
		@Override
		protected Object doInBackground(Object ... params) {
			// The value returned here is what onPostExecute receives and casts to Bitmap.
			return decodeInBackground(params);
		}
		
		@Override
	    protected void onPostExecute(Object result) {
	    	Bitmap bitmap = (Bitmap)result;
	    	showBitmap(bitmap);
	    }
	}
}
