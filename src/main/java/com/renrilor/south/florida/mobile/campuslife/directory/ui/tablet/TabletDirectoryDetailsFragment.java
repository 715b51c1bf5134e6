/*
 * Fills a tablet detail pane for one directory entry and handles taps inside it. showContact, or
 * onActivityCreated on first display, takes the entry from
 * PushNotificationStateStore.contactToShow and resets the pane. It then either starts a
 * ProfileLoadTask against the configured server URL or, when that URL is unusable, shows only a
 * header built from the entry. When the task returns, onContactLoaded drops results for an entry
 * no longer shown; otherwise populateHeader and the add methods rebuild each section from the
 * profile, tagging email and address buttons with the item they act on. onClick reads those tags
 * to mail, dial, map or share a vCard, and call and share requests that need a permission wait in
 * static fields until onRequestPermissionsResult runs.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import ezvcard.parameter.TelephoneType;
import ezvcard.property.StructuredName;
import ezvcard.VCardVersion;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.campus.app.AppConfig;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.Addresses;
import com.c.a.courses.DirectoryResults;
import com.c.a.courses.EmailList;
import com.c.a.courses.Organizations;
import com.c.a.courses.PersonName;
import com.c.a.courses.PhoneNumbers;
import com.c.a.courses.Photos;
import com.c.a.courses.PlistDict;
import com.c.a.courses.Profile;
import com.c.a.util.CommonUtils;
import com.c.a.util.ObjectList;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.events.IndexedIds;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.services.IntentHelper;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.SingleItemTask;
import com.renrilor.south.florida.mobile.campuslife.ui.BackPressListener;
import com.renrilor.south.florida.mobile.campuslife.ui.ContactListFragment;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Detail pane for one directory entry on the tablet layout. It shows the entry's own fields at
 * once, loads the full profile from the server, and fills in the company, phone, address, email
 * and note sections. The entry to show is read from PushNotificationStateStore.contactToShow, so
 * callers must set that field before showContact or onActivityCreated runs.
 */
public class TabletDirectoryDetailsFragment extends Fragment implements View.OnClickListener, ContactListFragment {

    /**
     * Static, so every instance shares it. showTimedDialog replaces it on each call, and the timer
     * task reads the field when it fires, not when it was scheduled.
     */
    private static Dialog toastDialog;
    /**
     * The directory row being shown, copied from PushNotificationStateStore.contactToShow.
     * ProfileLoadTask compares it by reference to decide whether a result is still current.
     */
    private DirectoryResults.DirectoryEntry entry;
    /**
     * Profile behind the header, the sections and the vCard. It is null until a load succeeds or
     * populateHeader builds a stub holding only a displayName; showContact resets it to null for
     * each new entry.
     */
    private Profile.ProfileEntry contact;

    /**
     * Read once in onActivityCreated. Its "url" decides whether a profile request is made, so
     * showContact depends on onActivityCreated having run first.
     */
    private PlistDict serverConfig;
    /**
     * The server "url" value followed by "/user/"; ProfileLoadTask appends the encoded user name
     * and the profile path to it.
     */
    private String baseUrl;

    /**
     * Found again inside the detail container on each populateHeader call.
     */
    private TextView nameView;
    /**
     * Counts profile loads in progress. ProfileLoadTask adds one before it runs and takes one away
     * when it finishes.
     */
    private int loadCount;
    /**
     * URL of the photo last chosen by loadPhoto: a thumbnail if one exists, otherwise the first
     * photo.
     */
    private String photoUrl;
    /**
     * Name of a key looked up in PushNotificationStateStore.orderedKeyValues to build the profile
     * category query. It is null for every detail type other than contact_detail, which leaves the
     * category empty.
     */
    private String scopingField;

    /**
     * Hidden by populateHeader and shown by onContactLoaded only once the contact has details or a
     * display name.
     */
    private ImageView shareView;
    /**
     * Whether the add or remove contact footer may be shown. It comes from the fragment arguments
     * in onCreate (default true) or from showContact; with no arguments it keeps its false
     * default.
     */
    private boolean activateContacts;
    /**
     * Read once in onActivityCreated. When false, footer content descriptions are never updated.
     */
    private boolean accessibilityEnabled;
    /**
     * The host activity, cast in onAttach. The footer toggle reports adds and removes to it.
     */
    private BackPressListener listener;
    /**
     * Passed to SingleItemTask for the profile request. It changes only when
     * PushNotificationStateStore.directoryModuleRecord exists, so otherwise it keeps its previous
     * value.
     */
    private boolean isPrivate = false;
    /**
     * When false, the photo view is hidden and clearViews leaves its image alone.
     */
    private boolean showPhoto = true;
    /**
     * Chooses the profile path: the roaster_detail type requests plain "/profile", and any other
     * type adds a category query.
     */
    private String detailType = "com.dub.app.vanilla.contact_detail";
    /**
     * Number held while the CALL_PHONE permission is requested with code 201.
     * onRequestPermissionsResult dials it and clears it on a grant.
     */
    private static String pendingCallNumber;
    /**
     * Holds the vCard text, not a name, while the storage permission is requested with code 203.
     * onRequestPermissionsResult writes and shares it on a grant.
     */
    private static String pendingShareName;

    public TabletDirectoryDetailsFragment() {
        super();
    }

    /**
     * Sets detailType up front, but showContact overwrites it with its own detailView argument.
     */
    public TabletDirectoryDetailsFragment(String type) {
        detailType = type;
    }

    /**
     * Resets the image to the avatar, then picks a URL: the first photo by default, replaced by
     * the first entry typed "thumbnail". For example, photos [large "a", thumbnail "b"] give "b".
     * With no container, no Photos object or an empty list, the avatar stays and no task starts.
     */
    private void loadPhoto(Profile.ProfileEntry entry) {
        ImageView imageView;
        // Looked up through the activity, so this returns quietly when the layout has no detail
        // container.
        LinearLayout widgetContainer = (LinearLayout) getActivity().findViewById(R.id.directory_detail_container_id);
        if (widgetContainer == null)
            return;

        imageView = widgetContainer.findViewById(R.id.directory_detail_image_id);
        imageView.setImageResource(R.drawable.avatar);
        imageView.setVisibility(View.VISIBLE);

        Photos p = entry.getPhotos();
        if (p != null) {
            // Use the first photo in the thumbnail or list
            String url;

            // An empty array yields a null URL below, which skips the download.
            Photos.Photo[] photos = p.getPhotos();

            // default to the first photo in the list
            url = photos.length > 0 ? photos[0].getValue() : null;

            // look for a thumbnail
            for (Photos.Photo photo : photos) {
                if ("thumbnail".equals(photo.getType())) {
                    url = photo.getValue();
                    break;
                }
            }

            // Stored in the field even when null, so photoUrl reflects the most recent entry.
            photoUrl = url;
            if (photoUrl != null) {
                // Cache on, crop off. The anonymous override replaces the base showBitmap, so the
                // tag check and scale-type restore there do not run for this view.
                new ThumbnailLoadTask(getActivity(), photoUrl, imageView, true, false) {
                    @Override
                    protected void showBitmap(Bitmap bitmap) {
                        if (bitmap != null) {
                            // in this scale type we must set the matrix to properly scale the bmp
                            if (imageView.getScaleType() == ImageView.ScaleType.MATRIX) {
                                // Scales the bitmap to the view's inner width: width minus
                                // horizontal padding, divided by the bitmap width. For example,
                                // width 200, padding 10 + 10 and a 90-pixel bitmap give 180 / 90 =
                                // 2.0 on both axes. This assumes the layout params hold a fixed
                                // pixel width.
                                float xtimes = (float)imageView.getLayoutParams().width - ((float) imageView.getPaddingLeft() + (float) imageView.getPaddingRight());
                                float originalImageWidth = (float)bitmap.getWidth();
                                float scaleWidth = xtimes/originalImageWidth;
                                Matrix matrix = new Matrix();
                                matrix.postScale(scaleWidth, scaleWidth);
                                imageView.setImageMatrix(matrix);
                            }
                            imageView.setImageBitmap(bitmap);
                        }
                    }
                }.execute();
            }
        }
    }

    /**
     * Downloads an image sized to the view's layout params and shows it only if the view still
     * carries this task's URL as its tag. A later task started on the same view replaces the tag,
     * so the older result is ignored.
     */
    public static class ThumbnailLoadTask extends ImageTask {
        private ImageView imageView4;
        private String imageUrl;
        private ImageView.ScaleType scaleType;
        public ThumbnailLoadTask(Context context, String url, ImageView imageView, boolean useCache, boolean crop) {
            // The layout param width and height are passed as the requested image size.
            super(context, url, imageView.getLayoutParams().width, imageView.getLayoutParams().height, useCache, crop);
            imageView4 = imageView;
            imageUrl = url;
            // Tagging now, before the download, lets a later task on the same view supersede this
            // one.
            imageView4.setTag(url);
            // Captured at construction and reapplied in showBitmap just before the bitmap is set.
            scaleType = imageView.getScaleType();
        }

        @Override
        protected void showBitmap(Bitmap bitmap) {
            // A failed load leaves whatever image is already in the view.
            if (bitmap == null)
                return;

            // Skip the bitmap if the view has since been tagged with another URL.
            if (imageView4.getTag().equals(imageUrl)) {
                // restore the original scale type
                imageView4.setScaleType(scaleType);
                // in this scale type we must set the matrix to properly scale the bmp
                if (imageView4.getScaleType() == ImageView.ScaleType.MATRIX) {
                    // Same inner-width scaling as in loadPhoto: (layout width - left padding -
                    // right padding) / bitmap width, applied to both axes.
                    float xtimes = (float)imageView4.getLayoutParams().width - ((float) imageView4.getPaddingLeft() + (float) imageView4.getPaddingRight());
                    float originalImageWidth = (float)bitmap.getWidth();
                    float scaleWidth = xtimes/originalImageWidth;
                    Matrix matrix = new Matrix();
                    matrix.postScale(scaleWidth, scaleWidth);
                    imageView4.setImageMatrix(matrix);
                }
                imageView4.setImageBitmap(bitmap);
                imageView4.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds a one-row phone section from a bare number in the directory entry, for display before
     * the profile arrives. The number is wrapped in a PhoneNumber typed with the localized "other"
     * label and link "true". A blank number changes nothing.
     */
    private void addSinglePhone(String number) {
        if (!CommonUtils.isBlank(number)) {
            LinearLayout widgetContainer = (LinearLayout) getActivity().findViewById(R.id.directory_detail_phone_container_id);
            // Cleared first, so a repeated call shows one row rather than two.
            widgetContainer.removeAllViews();
            PhoneNumbers.PhoneNumber phone = new PhoneNumbers.PhoneNumber();
            phone.setString(AppConfig.VALUE, number);
            phone.setString(AppConfig.TYPE, getString(R.string.other));
            phone.setString("link", "true");
            String link = phone.getString("link");
            LayoutInflater inflater = getActivity().getLayoutInflater();

            // Inflated without a parent and added to the container further down.
            View view = inflater.inflate(R.layout.widget_directory_item, null);

            // remove the highlight background when the user clicks/taps this view
            view.findViewById(R.id.list_item_id).setBackgroundDrawable(null);

            // Both row buttons start hidden. Content descriptions are still set, so the buttons
            // carry spoken labels if they are shown.
            ImageView button5 = view.findViewById(R.id.list_image_button1_id);
            button5.setVisibility(View.GONE);

            ImageView button = view.findViewById(R.id.list_image_button2_id);
            button.setVisibility(View.GONE);

            button5.setContentDescription(getString(R.string.talkback_sms_button_string));
            button.setContentDescription(getString(R.string.talkback_call_button_string));

            // The label here is always the localized "other" string.
            String type = getString(R.string.other);

            if (!CommonUtils.isBlank(number)) {
                if (CommonUtils.isBlank(type)) {
                    type = getString(R.string.other);
                }

                TextView tv1 = view.findViewById(R.id.list_item_text1_id);
                tv1.setText(type);

                TextView tv2 = view.findViewById(R.id.list_item_text2_id);
                // Shows the number held in the wrapper built above.
                tv2.setText(phone.getValue());

                if (!CommonUtils.isBlank(link)) {
                    if (link.equalsIgnoreCase("false")) {
                        button.setVisibility(View.GONE);
                    }
                }

                widgetContainer.addView(view);
            }

            // add a horizontal line below the section
            View vLine = getActivity().getLayoutInflater().inflate(R.layout.widget_hline, null);
            // The divider goes after the row so the section ends with a line.
            if (vLine != null) {
                widgetContainer.addView(vLine);
            }

            // The container may have been hidden by the layout; adding a row makes it visible.
            widgetContainer.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Replaces the phone section with one row per number that has a non-blank value, then one
     * divider. A null holder or an empty array leaves the container as it was, including any row
     * that addSinglePhone added.
     */
    private void addPhones(Profile.ProfileEntry entry) {
        PhoneNumbers numbers = entry.getPhoneNumbers();
        if (numbers != null) {
            PhoneNumbers.PhoneNumber[] phones = numbers.getPhoneNumbers();
            if (phones.length > 0) {
                LinearLayout widgetContainer = (LinearLayout) getActivity().findViewById(R.id.directory_detail_phone_container_id);
                // Removes any row that addSinglePhone put there from the entry's own data.
                widgetContainer.removeAllViews();
                for (PhoneNumbers.PhoneNumber phone : phones) {
                    String link = phone.getString("link");
                    LayoutInflater inflater = getActivity().getLayoutInflater();

                    View view = inflater.inflate(R.layout.widget_directory_item, null);

                    // remove the highlight background when the user clicks/taps this view
                    view.findViewById(R.id.list_item_id).setBackgroundDrawable(null);

                    ImageView button5 = view.findViewById(R.id.list_image_button1_id);
                    button5.setVisibility(View.GONE);

                    ImageView button = view.findViewById(R.id.list_image_button2_id);
                    button.setVisibility(View.GONE);

                    button5.setContentDescription(getString(R.string.talkback_sms_button_string));
                    button.setContentDescription(getString(R.string.talkback_call_button_string));
                    // Any casing of "other" becomes the localized label; a blank type gets the
                    // same label below.
                    String type = phone.getType();

                    // if the API provides the label 'Other' for the phone type, the client app translates it
                    if (!CommonUtils.isBlank(type) && type.equalsIgnoreCase("other")) {
                        type = getString(R.string.other);
                    }

                    // Numbers with a blank value get no row, but the divider is still added after
                    // the loop.
                    if (!CommonUtils.isBlank(phone.getValue())) {
                        if (CommonUtils.isBlank(type)) {
                            type = getString(R.string.other);
                        }

                        TextView tv1 = (TextView) view.findViewById(R.id.list_item_text1_id);
                        tv1.setText(type);

                        TextView tv2 = (TextView) view.findViewById(R.id.list_item_text2_id);
                        tv2.setText(phone.getValue());

                        // A link value of "false" in any casing keeps the call button hidden.
                        if (!CommonUtils.isBlank(link)) {
                            if (link.equalsIgnoreCase("false")) {
                                button.setVisibility(View.GONE);
                            }
                        }

                        widgetContainer.addView(view);
                    }
                }
                // One divider for the whole section, after all rows.
                View vLine = getActivity().getLayoutInflater().inflate(R.layout.widget_hline, null);
                if (vLine != null) {
                    widgetContainer.addView(vLine);
                }
                widgetContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Builds a one-row email section from a bare address in the entry. The row's button gets the
     * email icon and the wrapper as its tag, so a tap goes through onClick's email branch. A blank
     * address changes nothing.
     */
    private void addSingleEmail(String email) {
        if (!CommonUtils.isBlank(email)) {
            LinearLayout widgetContainer = (LinearLayout) getActivity().findViewById(R.id.directory_detail_email_container_id);
            widgetContainer.removeAllViews();
            EmailList.EmailEntry emails = new EmailList.EmailEntry();
            emails.setString(AppConfig.VALUE, email);
            emails.setString(AppConfig.TYPE, getString(R.string.other));
            emails.setString("link", "true");
            String link = emails.getString("link");
            LayoutInflater inflater = getActivity().getLayoutInflater();

            View view = inflater.inflate(R.layout.widget_directory_item, null);

            // remove the highlight background when the user clicks/taps this view
            view.findViewById(R.id.list_item_id).setBackgroundDrawable(null);

            ImageView button = view.findViewById(R.id.list_image_button1_id);
            button.setVisibility(View.GONE);

            ImageView button2 = view.findViewById(R.id.list_image_button2_id);
            button2.setVisibility(View.GONE);

            // The wrapper's type is the localized "other" string set above, so the translation
            // checks below leave it unchanged.
            String type = emails.getType();

            // if the API provides the label 'Other' for the email type, the client app translates it
            if (!CommonUtils.isBlank(type) && type.equalsIgnoreCase("other")) {
                type = getString(R.string.other);
            }

            if (CommonUtils.isBlank(type)) {
                type = getString(R.string.other);
            }

            TextView tv1 = view.findViewById(R.id.list_item_text1_id);
            tv1.setText(type);

            TextView tv2 = view.findViewById(R.id.list_item_text2_id);
            tv2.setText(email);

            // The link was set to "true", so the button branch below is the one taken here.
            if (!CommonUtils.isBlank(link) && link.equalsIgnoreCase("false")) {
                button2.setVisibility(View.GONE);
            } else {
                // LightingColorFilter multiplies each colour channel by the fixed grey and adds
                // black, that is, nothing.
                LightingColorFilter colorFilter = new LightingColorFilter(Color.parseColor("#939393"), Color.BLACK);
                Drawable drawable = getResources().getDrawable(R.drawable.img_contact_btn_email);
                drawable.setColorFilter(colorFilter);
                button2.setImageDrawable(drawable);
                button2.setVisibility(View.VISIBLE);
                button2.setOnClickListener(this);
                // onClick reads this tag to find the address to mail.
                button2.setTag(emails);
                button2.setContentDescription(getString(R.string.talkback_email_button_string));
            }

            widgetContainer.addView(view);

            // add a horizontal line below the section
            View vLine = getActivity().getLayoutInflater().inflate(R.layout.widget_hline, null);
            if (vLine != null) {
                widgetContainer.addView(vLine);
            }

            widgetContainer.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Populate the header info using the initial data in the entry. Subsequent
     * calls to change the layout are done after the profile data is loaded.
     */
    private void populateHeader() {
        // Any exception in the header build is printed and swallowed, which can leave the header
        // partly filled.
        try {
            // The profile task can return after the fragment has been removed; in that case
            // nothing is drawn.
            if (!isAdded()) return;

            // Set when the entry carries a phone or email to show before the profile is loaded.
            boolean addSoloPhone = false;
            // Stays empty unless a fallback below fills it.
            String name = "";

            // True before a profile has loaded or after a failed load: a stub contact is built
            // from the directory entry.
            if (contact == null) {
                Hashtable hashtable = new Hashtable();

                // Fall back from displayName to FullName, then to the
                // preferred or first name followed by the last name.
                name = entry.getString("displayName");
                // The fallback order is displayName, then FullName, then preferred name or first
                // name, each combined with the last name.
                if (CommonUtils.isBlank(name)) {
                    name = entry.getString("FullName");

                    if (CommonUtils.isBlank(name)) {
                        String prefName = entry.getPreferredName();

                        if (CommonUtils.isBlank(prefName)) {
                            String firstName = entry.getFirstName();
                            String lastName = entry.getLastName();
                            firstName = firstName == null ? "" : firstName;
                            lastName = lastName == null ? "" : lastName;
                            // Missing parts become empty strings, so first "Ana" with no last name
                            // gives "Ana " with a trailing space.
                            name = firstName + " " + lastName;

                        } else {
                            String lastName = entry.getLastName();
                            // The last name is dropped when the preferred name already contains it
                            // as a substring. For example, preferred "Ana Ruiz" with last "Ruiz"
                            // gives "Ana Ruiz ".
                            if (lastName == null || prefName.indexOf(lastName) > -1) {
                                lastName = "";
                            }
                            name = prefName + " " + lastName;
                        }
                    }
                }

                if (!CommonUtils.isBlank(name)) {
                    // Only a non-blank name goes into the hashtable, so the stub may have no
                    // displayName at all.
                    hashtable.put("displayName", name);
                }

                // Use this entry for header display.
                // The name determined above is the initial value.
                // After the profile load completes, the flow
                // may modify the name for display.
                contact = new Profile.ProfileEntry(hashtable);

                // This flag can help us decide what to show in the
                // header while a more detailed profile load request
                // is taking place.
                addSoloPhone = !(CommonUtils.isBlank(entry.getString("optionPhone")) && CommonUtils.isBlank(entry.getString("optionEmail")));
            }

            // For a loaded profile with details, firstName and lastName are copied into givenName
            // and familyName, each only when non-blank.
            PersonName person = contact.getDetails();
            // if the contact has a personName object let's use it and assign the firstName and lastName to givenName and familyName
            if (person != null) {
                if (!CommonUtils.isBlank(person.getString("lastName")))
                    person.setString("familyName", person.getString("lastName"));

                if (!CommonUtils.isBlank(person.getString("firstName")))
                    person.setString("givenName", person.getString("firstName"));
            } else {

                // Reached for a profile with no details and no displayName. It runs the same
                // fallback as above, starting at FullName, and stores the result on the contact.
                if (CommonUtils.isBlank(contact.getString("displayName"))) {
                    name = entry.getString("FullName");

                    if (CommonUtils.isBlank(name)) {
                        String preferredName = entry.getPreferredName();

                        if (CommonUtils.isBlank(preferredName)) {
                            String firstName = entry.getFirstName();
                            String lastName = entry.getLastName();
                            firstName = firstName == null ? "" : firstName;
                            lastName = lastName == null ? "" : lastName;
                            name = firstName + " " + lastName;

                        } else {
                            String lastName = entry.getLastName();
                            if (lastName == null || preferredName.indexOf(lastName) > -1) {
                                lastName = "";
                            }
                            name = preferredName + " " + lastName;
                        }
                    }

                    if (!CommonUtils.isBlank(name)) {
                        contact.setValue("displayName", name);
                    }
                }
            }

            // Missing container means no name, share button, photo or single-item rows are set.
            LinearLayout widgetContainer = (LinearLayout) getActivity().findViewById(R.id.directory_detail_container_id);
            if (widgetContainer != null) {
                nameView = widgetContainer.findViewById(R.id.directory_detail_name_id);
                // Priority is displayName, then the details' first name plus last name.
                if (!CommonUtils.isBlank(contact.getString("displayName"))) {
                    nameView.setText(contact.getString("displayName"));
                } else if (person != null) {
                    String givenName = person.getString("firstName");
                    // A blank last name becomes empty, so first "Ana" gives "Ana "; with a null
                    // first name only the last name is shown.
                    String familyName = CommonUtils.isBlank(person.getString("lastName")) ? "" : person.getString("lastName");

                    if (givenName != null)
                        familyName = givenName + " " + familyName;

                    if (!CommonUtils.isBlank(familyName))
                        nameView.setText(familyName);
                }

                // The share icon is tinted with the action bar overflow colour through a multiply
                // filter.
                int menuItemColor = Style.getActionbarOverflowColor(getActivity());
                shareView = widgetContainer.findViewById(R.id.share_contact_view_id);
                if (shareView != null) {
                    LightingColorFilter colorFilter = new LightingColorFilter(menuItemColor, Color.BLACK);
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_action_share);
                    drawable.setColorFilter(colorFilter);
                    shareView.setImageDrawable(drawable);
                    shareView.setOnClickListener(this);
                    // Kept hidden here; onContactLoaded shows it once there is something to share.
                    shareView.setVisibility(View.GONE);
                    shareView.setContentDescription(getString(R.string.talkback_share_button_string));
                }

                // When showPhoto is false, the image view is found through getView rather than
                // through the activity.
                if (showPhoto) {
                    // Now the photo.
                    loadPhoto(contact);
                } else {
                    getView().findViewById(R.id.directory_detail_image_id).setVisibility(View.GONE);
                }

                // True only when this call built the stub and the entry carries a phone or an
                // email. Each add method ignores a blank value, so only the present field gets a
                // row.
                if (addSoloPhone) {
                    addSinglePhone(entry.getString("optionPhone"));
                    addSingleEmail(entry.getString("optionEmail"));
                }
            }
        } catch (Exception e) {
            // The stack trace is the only sign of a failure here.
            e.printStackTrace();
        }
    }

    /**
     * Shows up to four notes in one row using text views 2 to 5. Note i goes to view i + 2, so a
     * blank note leaves its slot hidden instead of shifting later notes up, and notes from the
     * fifth on are dropped. For example, notes "a", "", "c" fill view 2 with "a", hide view 3 and
     * show "c" in view 4. Nothing is shown when the first note is blank.
     */
    private void addNotes(Profile.ProfileEntry entry) {

        if (entry.get("notes") != null) {
            // The "notes" value is cast to ObjectList and each item to Hashtable holding a "note"
            // string.
            ObjectList notes = (ObjectList) entry.get("notes");
            if (notes != null && notes.size() > 0) {

                // The whole section depends on the first note being non-blank.
                String textView1 = (String) ((Hashtable) notes.get(0)).get("note");
                if (!CommonUtils.isBlank(textView1)) {
                    // Notes use the group container, which clearViews also empties.
                    LinearLayout widgetContainer = (LinearLayout) getActivity().findViewById(R.id.directory_detail_group_container_id);
                    widgetContainer.removeAllViews();

                    LayoutInflater inflater = getActivity().getLayoutInflater();

                    View view = inflater.inflate(R.layout.widget_directory_item, null);

                    // remove the highlight background when the user clicks/taps this view
                    view.findViewById(R.id.list_item_id).setBackgroundDrawable(null);

                    // hide the buttons and the tv1
                    view.findViewById(R.id.list_image_button1_id).setVisibility(View.GONE);
                    view.findViewById(R.id.list_image_button2_id).setVisibility(View.GONE);
                    view.findViewById(R.id.list_item_text1_id).setVisibility(View.GONE);

                    TextView tv2 = view.findViewById(R.id.list_item_text2_id);
                    TextView tv3 = view.findViewById(R.id.list_item_text3_id);
                    TextView tv4 = view.findViewById(R.id.list_item_text4_id);
                    TextView tv5 = view.findViewById(R.id.list_item_text5_id);

                    tv3.setVisibility(View.GONE);
                    tv4.setVisibility(View.GONE);
                    tv5.setVisibility(View.GONE);

                    // View 2 is never hidden, so the first note always shows; views 3 to 5 become
                    // visible only when their note is written.
                    for (int i = 0; i < notes.size(); i++) {
                        String str = (String) ((Hashtable) notes.get(i)).get("note");
                        if (CommonUtils.isBlank(str))
                            continue;

                        // Offsets the index so note 0 lands in view 2.
                        int thisTextView = i + 2;

                        switch (thisTextView) {
                            case 2:
                                tv2.setText(str);
                                break;
                            case 3:
                                tv3.setText(str);
                                tv3.setVisibility(View.VISIBLE);
                                break;
                            case 4:
                                tv4.setText(str);
                                tv4.setVisibility(View.VISIBLE);
                                break;
                            case 5:
                                tv5.setText(str);
                                tv5.setVisibility(View.VISIBLE);
                                break;

                        }

                    }

                    // One row for all notes, followed by one divider.
                    widgetContainer.addView(view);
                    // add a horizontal line below the section
                    View vLine = getActivity().getLayoutInflater().inflate(R.layout.widget_hline, null);
                    if (vLine != null) {
                        widgetContainer.addView(vLine);
                    }

                    widgetContainer.setVisibility(View.VISIBLE);

                }

            }
        }
    }

    /**
     * True for null, empty, fewer than two characters after trimming, or a value that does not
     * start with "http". The prefix test is case-sensitive and untrimmed, so " http..." and
     * "HTTP..." are both unusable, while "https..." passes.
     */
    private boolean isUnusableUrl(String url) {
        return url == null ||
                url.length() == 0 ||
                url.trim().length() < 2 ||
                !url.startsWith("http");
    }

    /**
     * Builds vCard 3.0 text from contact: structured name, formatted name, one photo,
     * organization, addresses, emails and typed phones. Any exception, including a null contact,
     * is printed and the method returns null.
     */
    private String buildVCard() {

        String vCardFile = null;
        try {

            // Each block below adds only what the profile actually holds.
            ezvcard.VCard vCard = new ezvcard.VCard();

            /* ****** Processing person name ****** */
            PersonName person = contact.getDetails();
            // Family name comes from the last name and given name from the first name; a prefix is
            // added only when non-null.
            if (person != null) {
                StructuredName name = new StructuredName();
                name.setFamily(person.getLastName());
                name.setGiven(person.getFirstName());

                // This may not be populated
                if (person.getPrefix() != null) {
                    name.addPrefix(person.getPrefix());
                }

                vCard.setStructuredName(name);

            }

            /* ****** Processing displayName ****** */
            if (contact.getString("displayName") != null) {
                // The display name becomes the vCard formatted name.
                vCard.setFormattedName(contact.getString("displayName"));
            }

            /* ****** Processing photos ****** */
            Photos photos = contact.getPhotos();
            // Uses the same thumbnail-first choice as loadPhoto, and the photo is typed PNG
            // whatever the URL holds.
            if (photos != null) {
                String url;
                Photos.Photo[] plist = photos.getPhotos();

                // default to the first photo in the list
                url = plist.length > 0 ? plist[0].getValue() : null;

                // look for a thumbnail
                for (Photos.Photo photo : plist) {
                    if ("thumbnail".equals(photo.getType())) {
                        url = photo.getValue();
                        break;
                    }
                }
                ezvcard.property.Photo photo = new ezvcard.property.Photo(url, ezvcard.parameter.ImageType.PNG);
                vCard.addPhoto(photo);
            }

            /* ****** Processing organization ****** */
            Organizations organizations = contact.getOrganizations();
            if (organizations != null) {
                Organizations.Organization[] organizationList = organizations.getOrganizations();
                if (organizationList.length > 0) {

                    // Only the first organization is used, and its primary link is what becomes
                    // the vCard organization.
                    String org = organizationList[0].getPrimaryLink();
                    organizationList[0].getPrimaryContact();

                    if (!CommonUtils.isBlank(org)) {
                        vCard.setOrganization(org);
                    }
                }
            }

            /* ****** Processing Addresses ****** */
            Addresses addresses = contact.getAddresses();
            if (addresses != null) {
                Addresses.Address2[] addressArray = addresses.getAddresses();

                if (addressArray.length > 0) {

                    // Each address becomes one vCard address with only its non-blank parts. A
                    // "home" or "work" type (any casing) tags it; any other type leaves it
                    // untyped.
                    for (Addresses.Address2 address : addressArray) {
                        ezvcard.property.Address vAddress = new ezvcard.property.Address();
                        if (!CommonUtils.isBlank(address.getStreetAddress())) {
                            vAddress.setStreetAddress(address.getStreetAddress());
                        }
                        if (!CommonUtils.isBlank(address.getCity())) {
                            vAddress.setLocality(address.getCity());
                        }
                        if (!CommonUtils.isBlank(address.getStateOrProvince())) {
                            vAddress.setRegion(address.getStateOrProvince());
                        }
                        if (!CommonUtils.isBlank(address.getPostalCode())) {
                            vAddress.setPostalCode(address.getPostalCode());
                        }
                        if (!CommonUtils.isBlank(address.getCountry())) {
                            vAddress.setCountry(address.getCountry());
                        }

                        String addType = address.getString("type");
                        if (!(CommonUtils.isBlank(addType) || addType.equalsIgnoreCase("other"))) {
                            if (addType.equalsIgnoreCase("home")) {
                                vAddress.addType(ezvcard.parameter.AddressType.HOME);
                            } else if (addType.equalsIgnoreCase("work")) {
                                vAddress.addType(ezvcard.parameter.AddressType.WORK);
                            }
                        }

                        vCard.addAddress(vAddress);
                    }
                }
            }

            /* ****** Processing Emails ****** */
            EmailList emailList = contact.getEmails();
            if (emailList != null) {
                EmailList.EmailEntry[] emails = emailList.getEmailEntries();

                if (emails.length > 0) {
                    // Blank addresses are skipped. "home" and "work" map to HOME and WORK; blank,
                    // "other" and anything else map to INTERNET.
                    for (EmailList.EmailEntry email : emails) {
                        String emailAddr = email.getValue();
                        if (!CommonUtils.isBlank(emailAddr)) {
                            String type = email.getType();
                            ezvcard.parameter.EmailType[] emailTypes;
                            if (CommonUtils.isBlank(type) || type.equalsIgnoreCase("other")) {
                                emailTypes = new ezvcard.parameter.EmailType[]{ezvcard.parameter.EmailType.INTERNET};

                            } else if (type.equalsIgnoreCase("home")) {
                                emailTypes = new ezvcard.parameter.EmailType[]{ezvcard.parameter.EmailType.HOME};

                            } else if (type.equalsIgnoreCase("work")) {
                                emailTypes = new ezvcard.parameter.EmailType[]{ezvcard.parameter.EmailType.WORK};

                            } else {
                                emailTypes = new ezvcard.parameter.EmailType[]{ezvcard.parameter.EmailType.INTERNET};
                            }
                            vCard.addEmail(emailAddr, emailTypes);
                        }
                    }
                }
            }

            /* ****** Processing Phone Numbers ****** */
            PhoneNumbers phones = contact.getPhoneNumbers();
            if (phones != null) {
                PhoneNumbers.PhoneNumber[] numbers = phones.getPhoneNumbers();
                if (numbers.length > 0) {
                    // Blank numbers, blank types and "other" are skipped. "home" and "work" must
                    // match exactly (ignoring case); otherwise a type containing "main" becomes
                    // PREF, and one containing "mobile" or "cell" becomes CELL. For example, "Work
                    // Cell" becomes CELL, "Main Office" becomes PREF, and "Fax" is left out.
                    for (PhoneNumbers.PhoneNumber number : numbers) {
                        String requestedNumber = number.getValue();
                        if (!CommonUtils.isBlank(requestedNumber)) {

                            String type = number.getType();
                            TelephoneType[] phoneTypes;
                            if (CommonUtils.isBlank(type) || type.equalsIgnoreCase("other")) {
                                continue;

                            } else if (type.equalsIgnoreCase("home")) {
                                phoneTypes = new TelephoneType[]{TelephoneType.HOME};

                            } else if (type.equalsIgnoreCase("work")) {
                                phoneTypes = new TelephoneType[]{TelephoneType.WORK};
                            } else if (type.toLowerCase().contains("main")) {
                                phoneTypes = new TelephoneType[]{TelephoneType.PREF};
                            } else if ((type.toLowerCase().contains("mobile")) || (type.toLowerCase().contains("cell"))){
                                phoneTypes = new TelephoneType[]{TelephoneType.CELL};
                            } else {
                                //if all else fails - do nothing
                                continue;
                            }
                            vCard.addTelephoneNumber(requestedNumber, phoneTypes);
                        }
                    }
                }
            }
            // Serialized as vCard version 3.0; the text, not a file, is returned.
            vCardFile = ezvcard.Ezvcard.write(vCard).version(VCardVersion.V3_0).go();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return vCardFile;
    }

    /**
     * Replaces the email section with one row per non-blank address. Each row gets an email button
     * tagged with its entry unless the link is "false". A null holder or empty array leaves the
     * section as it was.
     */
    private void addEmails(Profile.ProfileEntry entry) {

        EmailList emails = entry.getEmails();
        if (emails != null) {
            EmailList.EmailEntry[] emailList = emails.getEmailEntries();
            if (emailList.length > 0) {
                LinearLayout widgetContainer = (LinearLayout) getActivity().findViewById(R.id.directory_detail_email_container_id);
                widgetContainer.removeAllViews();
                for (EmailList.EmailEntry email : emailList) {
                    String address = email.getValue();
                    // Blank addresses are skipped. If every address is blank, the container ends
                    // up holding only the divider.
                    if (CommonUtils.isBlank(address))
                        continue;

                    String link = email.getString("link");
                    LayoutInflater inflater = getActivity().getLayoutInflater();

                    View view = inflater.inflate(R.layout.widget_directory_item, null);

                    // remove the highlight background when the user clicks/taps this view
                    view.findViewById(R.id.list_item_id).setBackgroundDrawable(null);

                    ImageView button = view.findViewById(R.id.list_image_button1_id);
                    button.setVisibility(View.GONE);

                    ImageView button2 = view.findViewById(R.id.list_image_button2_id);
                    button2.setVisibility(View.GONE);

                    String type = email.getType();

                    // if the API provides the label 'Other' for the email type, the client app translates it
                    if (!CommonUtils.isBlank(type) && type.equalsIgnoreCase("other")) {
                        // Any casing of "other" becomes the localized label, and a blank type gets
                        // it too.
                        type = getString(R.string.other);
                    }

                    if (CommonUtils.isBlank(type)) {
                        type = getString(R.string.other);
                    }

                    TextView tv1 = view.findViewById(R.id.list_item_text1_id);
                    tv1.setText(type);

                    TextView tv2 = view.findViewById(R.id.list_item_text2_id);
                    tv2.setText(address);

                    // A link of "false" in any casing keeps the email button hidden; any other
                    // value, or none, shows it.
                    if (!CommonUtils.isBlank(link) && link.equalsIgnoreCase("false")) {
                        button2.setVisibility(View.GONE);
                    } else {
                        LightingColorFilter colorFilter = new LightingColorFilter(Color.parseColor("#939393"), Color.BLACK);
                        Drawable drawable = getResources().getDrawable(R.drawable.img_contact_btn_email);
                        drawable.setColorFilter(colorFilter);
                        button2.setImageDrawable(drawable);
                        button2.setVisibility(View.VISIBLE);
                        button2.setOnClickListener(this);
                        // The tag lets onClick tell an email button apart from a map button, which
                        // shares the same view id.
                        button2.setTag(email);
                        button2.setContentDescription(getString(R.string.talkback_email_button_string));
                    }

                    widgetContainer.addView(view);

                }

                // Added once after all rows.
                View vLine = getActivity().getLayoutInflater().inflate(R.layout.widget_hline, null);
                if (vLine != null) {
                    widgetContainer.addView(vLine);
                }

                widgetContainer.setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * Shows an alert from DialogFactory and dismisses it 1500 ms later from the timer's own
     * thread. The static field is read when the timer fires, so a dialog shown in between is the
     * one dismissed.
     */
    private void showTimedDialog(String message) {
        toastDialog = DialogFactory.createAlert(getActivity(), message);
        toastDialog.show();

        // Each call creates its own Timer, and the task cancels it after running.
        final Timer timer = new Timer();

        TimerTask tt = new TimerTask() {
            @Override
            public void run() {
                // Canceling the timer stops the task before the timer can fire again.
                toastDialog.dismiss();
                timer.cancel();
            }
        };

        // Dismiss the dialog after 1.5 seconds
        timer.schedule(tt, 1500);
    }

    /**
     * Writes the vCard text to contact.vcf in a "contactshare" folder under external storage,
     * replacing any earlier file. It returns the file if it exists after writing, and null on any
     * exception. Callers check the storage permission first.
     */
    private File saveVCardFile(String messageText) {

        String extStorageDirectory = Environment.getExternalStorageDirectory().toString();
        // The folder path ends with a separator so the file name can be appended directly.
        extStorageDirectory = extStorageDirectory + File.separator + "contactshare" + File.separator;

        InputStream is;
        File f = null;

        try {
            File filestore = new File(extStorageDirectory);
            // The result is ignored; an existing folder is fine, and a failure surfaces when the
            // stream opens.
            filestore.mkdirs();

            is = new ByteArrayInputStream(messageText.getBytes());
            FileOutputStream fos = new FileOutputStream(extStorageDirectory + "contact.vcf");

            // The text was turned into bytes with the platform default charset.
            int ch;
            byte[] b = new byte[1024];

            // Copies in 1024-byte chunks; for example, 2500 bytes are written as 1024, 1024 and
            // 452.
            while ((ch = is.read(b)) != -1) {
                fos.write(b, 0, ch);
            }

            is.close();
            fos.close();

            // A file that failed to appear is reported as null, the same as a thrown exception.
            f = new File(extStorageDirectory + "contact.vcf");
            if (!f.exists()) {
                f = null;
            }

        } catch (Exception e) {
            // the caller treats a missing file as a failure
        }

        return f;
    }

    /**
     * Shows the remove icon when the entry's user name is a key in
     * PushNotificationStateStore.gradeSettingsByKey, and the add icon otherwise. The footer's
     * spoken description is changed only when accessibility was on at start. entry must be
     * non-null; both callers ensure it.
     */
    private void updateFooterIcon() {

        int menuItemColor = Style.getActionbarOverflowColor(getActivity());
        LightingColorFilter colorFilter = new LightingColorFilter(menuItemColor, Color.BLACK);
        ImageView imageView = getActivity().findViewById(R.id.contact_view_id);

        Drawable drawable = getResources().getDrawable(R.drawable.img_contact_btn_add);

        // Membership is keyed by the exact user name string.
        if (PushNotificationStateStore.gradeSettingsByKey.containsKey(entry.getUserName())) {
            drawable = getResources().getDrawable(R.drawable.img_contact_btn_remove);
            if (accessibilityEnabled) {
                getActivity().findViewById(R.id.directory_detail_footer_id).setContentDescription(getString(R.string.remove_contacts_button_content_desc));
            }
        } else {
            if (accessibilityEnabled) {
                getActivity().findViewById(R.id.directory_detail_footer_id).setContentDescription(getString(R.string.add_contacts_button_content_desc));
            }
        }

        // Both icons get the same overflow-colour tint.
        drawable.setColorFilter(colorFilter);
        imageView.setImageDrawable(drawable);
    }

    /**
     * Fills the two company lines from the first organization only: its primary link goes into the
     * company view, and its primary contact into the company-name view. Blank values become "",
     * which clears text left from an earlier entry.
     */
    private void addCompany(Profile.ProfileEntry entry) {
        Organizations organizations = entry.getOrganizations();
        if (organizations != null) {
            Organizations.Organization[] organizationList = organizations.getOrganizations();

            if (organizationList.length > 0) {

                String organization = organizationList[0].getPrimaryLink();
                String title = organizationList[0].getPrimaryContact();

                organization = CommonUtils.isBlank(organization) ? "" : organization;
                title = CommonUtils.isBlank(title) ? "" : title;

                LinearLayout widgetContainer = (LinearLayout) getActivity().findViewById(R.id.directory_detail_container_id);
                if (widgetContainer != null) {
                    TextView tv = widgetContainer.findViewById(R.id.directory_detail_company_id);
                    tv.setText(organization);

                    tv = widgetContainer.findViewById(R.id.directory_detail_company_name_id);
                    tv.setText(title);
                }
            }
        }
    }

    /**
     * Replaces the address section with one row per address that has a non-blank formatted
     * address. Before formatting, it copies fields into the keys getFormattedAddress reads. The
     * map button appears unless the link is "false", and it is tagged with the address for
     * onClick.
     */
    private void addAddresses(Profile.ProfileEntry entry) {
        Addresses addresses = entry.getAddresses();
        if (addresses != null) {
            Addresses.Address2[] addressList = addresses.getAddresses();

            if (addressList.length > 0) {
                LinearLayout widgetContainer = (LinearLayout) getActivity().findViewById(R.id.directory_detail_address_container_id);
                widgetContainer.removeAllViews();

                for (Addresses.Address2 addr : addressList) {

                    String link = addr.getString("link");

                    // if address 1 is empty replace with address 2
                    if ("".equals(addr.getAddress1()) || (addr.getAddress1() == null && (!"".equals(addr.getStreetAddress()) || addr.getStreetAddress() != null))) {
                        // By the condition above, this runs whenever address1 is null or empty,
                        // copying streetAddress into it.
                        addr.setString("address1", addr.getStreetAddress());
                    }

                    // copy the fields used for the formatted address
                    addr.setString("city", addr.getCity());
                    addr.setString("stateorprovince", addr.getStateOrProvince());
                    addr.setString("countryname", addr.getCountry());

                    LayoutInflater inflater = getActivity().getLayoutInflater();

                    View view = inflater.inflate(R.layout.widget_directory_item, null);

                    // remove the highlight background when the user clicks/taps this view
                    view.findViewById(R.id.list_item_id).setBackgroundDrawable(null);

                    ImageView button = view.findViewById(R.id.list_image_button1_id);
                    button.setVisibility(View.GONE);

                    ImageView button2 = view.findViewById(R.id.list_image_button2_id);
                    button2.setVisibility(View.GONE);

                    String type = addr.getString("type");

                    // if the API provides the label 'Other' for the address type, the client app translates it
                    if (!CommonUtils.isBlank(type) && type.equalsIgnoreCase("other")) {
                        type = getString(R.string.other);
                    }

                    if (CommonUtils.isBlank(type)) {
                        type = getString(R.string.other);
                    }

                    TextView tv1 = view.findViewById(R.id.list_item_text1_id);
                    tv1.setText(type);

                    TextView tv2 = view.findViewById(R.id.list_item_text2_id);
                    // Computed after the copies above, so it sees the normalized fields.
                    String locAddr = addr.getFormattedAddress();

                    // A blank formatted address skips the row: the inflated view is dropped and
                    // never added.
                    if (!CommonUtils.isBlank(locAddr)) {
                        // Collapses each pair of newlines into one. For example, "A\n\nB" becomes
                        // "A\nB", and "\n\n\n" becomes "\n\n".
                        tv2.setText(locAddr.replaceAll("\n\n", "\n"));
                    } else continue;


                    // show the map button unless the link is disabled
                    boolean addrMapLink = addr.getFormattedAddress() != null && addr.getFormattedAddress().length() > 0 &&
                            (CommonUtils.isBlank(link) || !link.equalsIgnoreCase("false"));
                    if (addrMapLink) {

                        LightingColorFilter colorFilter = new LightingColorFilter(Color.parseColor("#939393"), Color.BLACK);
                        Drawable drawable = getResources().getDrawable(R.drawable.img_contact_btn_map);
                        drawable.setColorFilter(colorFilter);
                        button2.setImageDrawable(drawable);
                        button2.setVisibility(View.VISIBLE);
                        button2.setOnClickListener(this);
                        // onClick geocodes this address when the map button is tapped.
                        button2.setTag(addr);
                        button2.setContentDescription(getString(R.string.talkback_map_button_string));
                    } else {
                        button2.setVisibility(View.GONE);
                    }

                    widgetContainer.addView(view);
                }

                // add a horizontal line below the section
                View vLine = getActivity().getLayoutInflater().inflate(R.layout.widget_hline, null);
                if (vLine != null) {
                    widgetContainer.addView(vLine);
                }

                // The divider and visibility change happen even when every row was skipped.
                widgetContainer.setVisibility(View.VISIBLE);

            }
        }
    }

    /**
     * Short toast tied to the current activity.
     */
    private void showToast(String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Pass true when a load starts and false when it ends. The two calls must match one for one,
     * or isLoading stays true for good.
     */
    public void adjustLoadCount(boolean b) {
        // There is no lower bound. For example, two loads that start and one that ends leave 1, so
        // isLoading is still true.
        loadCount += b ? 1 : -1;
    }

    /**
     * Does nothing in this pane.
     */
    @Override
    public void search(String url, String clientId, String mediaUrl, int position, boolean showSearch) {
    }

    /**
     * Shows the entry now held in PushNotificationStateStore.contactToShow. It returns early,
     * hiding everything, when there is no entry. The scoping
     * field is used only for the "contact_detail" view type.
     */
    public void showContact(boolean activateContacts, boolean showPhoto, String detailView) {
        // Sets the state for the new entry before any view work, since populateHeader and the task
        // read these fields.
        entry = PushNotificationStateStore.contactToShow;
        this.activateContacts = activateContacts;
        this.showPhoto = showPhoto;
        // Only the contact_detail type reads the scoping key from PropertyStore; any other type
        // gets null, which yields an empty category.
        scopingField = detailView.equals("com.dub.app.vanilla.contact_detail") ? PropertyStore.getInstance().getProperty("com.dub.app.directory_search_scoping_field") : null;
        detailType = detailView;
        // Both views are found through the activity and must exist in its layout.
        RelativeLayout frameContainer = (RelativeLayout) getActivity().findViewById(R.id.directory_framework_container_id);
        final ProgressBar prgBar = (ProgressBar) getActivity().findViewById(R.id.progress);
        // With no entry, the pane and the progress bar are both hidden and nothing is loaded.
        if (entry == null) {
            prgBar.setVisibility(View.GONE);
            frameContainer.setVisibility(View.GONE);
            return;
        }
        // The pane stays hidden behind the progress bar until a result or the fallback header
        // arrives.
        frameContainer.setVisibility(View.GONE);
        prgBar.setVisibility(View.VISIBLE);
        // The footer is hidden first and shown again only when contacts are enabled and isAdvisor
        // is false.
        getActivity().findViewById(R.id.directory_detail_footer_id).setVisibility(View.GONE);
        if (activateContacts && !isAdvisor()) {
            getActivity().findViewById(R.id.directory_detail_footer_id).setVisibility(View.VISIBLE);
        }

        // getView must already exist, so this needs the fragment's view to have been created.
        clearViews();
        // Reset so that populateHeader builds a stub from the new entry instead of reusing the
        // previous profile.
        contact = null;

        // serverConfig is null until onActivityCreated has run, and in that case only the header
        // is shown.
        if (serverConfig != null && !isUnusableUrl(serverConfig.getString("url"))) {

            // The user name and the profile path are appended to this by ProfileLoadTask.
            baseUrl = serverConfig.getString("url") + "/user/";

            // Check whether the profile must be loaded as private.
            if (PushNotificationStateStore.directoryModuleRecord != null) {
                isPrivate = "true".equals(PushNotificationStateStore.directoryModuleRecord.getString("private"));
            }

            // With no user name, no request is made: the progress bar hides and the pane stays
            // hidden.
            if (!CommonUtils.isBlank(entry.getUserName())) {
                // Earlier tasks are not cancelled; onContactLoaded drops their results because
                // loadEntry no longer matches entry.
                new ProfileLoadTask(this).execute();
            } else {
                prgBar.setVisibility(View.GONE);
                showToast(getString(R.string.msg_user_info_missing));
            }
        } else {
            // Shown at once, because nothing more will load.
            frameContainer.setVisibility(View.VISIBLE);
            prgBar.setVisibility(View.GONE);
            // No usable server URL: show what the entry already has and skip the request.
            populateHeader();
            showToast(getString(R.string.msg_user_info_missing));
        }
        // Runs in both branches, so the footer icon always matches the new entry.
        updateFooterIcon();
    }

    /**
     * Empties the fixed text views and the four section containers. The photo is reset to the
     * avatar only when showPhoto is true. Container visibility is left as it was.
     */
    private void clearViews() {
        if (showPhoto) {
            ((ImageView) getView().findViewById(R.id.directory_detail_image_id)).setImageResource(R.drawable.avatar);
        }
        ((TextView) getView().findViewById(R.id.directory_detail_name_id)).setText("");
        ((TextView) getView().findViewById(R.id.directory_detail_company_id)).setText("");
        ((TextView) getView().findViewById(R.id.directory_detail_company_name_id)).setText("");
        ((LinearLayout) getView().findViewById(R.id.directory_detail_group_container_id)).removeAllViews();
        ((LinearLayout) getView().findViewById(R.id.directory_detail_email_container_id)).removeAllViews();
        ((LinearLayout) getView().findViewById(R.id.directory_detail_phone_container_id)).removeAllViews();
        ((LinearLayout) getView().findViewById(R.id.directory_detail_address_container_id)).removeAllViews();
    }

    /**
     * True while any started load has not yet ended.
     */
    protected boolean isLoading() {
        return loadCount != 0;
    }

    /**
     * Fetches the full profile for the entry that was current when the task was created. The URL
     * is baseUrl, then the URL-encoded user name, then "/profile", with a category query unless
     * the type is roaster_detail. Backslashes in the user name become slashes before encoding, so
     * "dom\ana" is sent as "dom%2Fana".
     */
    private class ProfileLoadTask extends SingleItemTask {

        WeakReference<TabletDirectoryDetailsFragment> fragmentRef = null;
        /**
         * Captured when the task is created, so a later showContact makes this reference stale.
         */
        private final DirectoryResults.DirectoryEntry loadEntry = TabletDirectoryDetailsFragment.this.entry;
        public ProfileLoadTask(TabletDirectoryDetailsFragment fragment) {
            // The category value is looked up under scopingField and form-encoded with the
            // one-argument URLEncoder.encode, so "Staff Dept" becomes "Staff+Dept"; a blank value
            // gives "?category=" with nothing after it.
            super(fragment.getContext(),
                    baseUrl +
                            URLEncoder.encode(entry.getUserName()
                                    .trim().replace('\\', '/')) +
                            (detailType.equals("com.dub.app.vanilla.roaster_detail") ? "/profile" : "/profile?category=" + (CommonUtils.isBlank(PushNotificationStateStore.orderedKeyValues.get(scopingField)) ? "" : URLEncoder.encode(PushNotificationStateStore.orderedKeyValues.get(scopingField)))),
                    TabletDirectoryDetailsFragment.this.isPrivate);
            // Weak, so the task alone does not keep the fragment alive; as an inner class, though,
            // it still refers to the outer instance.
            fragmentRef = new WeakReference<>(fragment);
        }

        /**
         * Runs on the main thread when the request finishes. A null contact means the load failed,
         * and the header then falls back to the directory entry.
         */
        protected void onContactLoaded(Profile.ProfileEntry contact) {

            // Returns before adjustLoadCount, so on this path the count is not reduced.
            if (fragmentRef.get() == null||fragmentRef.get().getActivity() == null)
                return;

            // A result for an entry that is no longer shown is dropped; the newer load fills the pane.
            if (loadEntry != entry) {
                // The comparison is by reference, so selecting the same entry object again still
                // counts as current.
                adjustLoadCount(false);
                return;
            }

            // Loading is finished: hide the progress indicator.
            View view = fragmentRef.get().getView();
            // Found through the fragment's own view, not the activity.
            view.findViewById(R.id.progress).setVisibility(View.GONE);

            // Even if the profile load request fails, we
            // always have some data to show
            if (contact == null) {
                // Cleared so that populateHeader builds a stub from the entry.
                TabletDirectoryDetailsFragment.this.contact = null;
                // failed comes from SingleItemTask. A load that did not fail while the network is
                // up shows the missing-user message; anything else shows the network message.
                if (!failed && Util.isNetworkConnected(TabletDirectoryDetailsFragment.this.getContext())) {
                    showToast(getString(R.string.msg_user_info_missing));
                } else{
                    Toast.makeText(getActivity(), getResources().getString(R.string.msg_network), Toast.LENGTH_SHORT).show();
                }
                // Stuff the data we got earlier
                view.findViewById(R.id.directory_framework_container_id).setVisibility(View.VISIBLE);
                populateHeader();
            } else {
                // Stuff the profile into the header
                view.findViewById(R.id.directory_framework_container_id).setVisibility(View.VISIBLE);
                // Set before populateHeader, so no stub is built and no single phone or email rows
                // are added.
                TabletDirectoryDetailsFragment.this.contact = contact;
                populateHeader();
                // Each add method clears and fills its own container, replacing anything
                // populateHeader added.
                addCompany(contact);
                addPhones(contact);
                addAddresses(contact);
                addEmails(contact);
                addNotes(contact);
            }
            // After a failed load, contact is the stub from populateHeader, so sharing is still
            // offered when a name could be derived.
            if (TabletDirectoryDetailsFragment.this.contact != null && (TabletDirectoryDetailsFragment.this.contact.getDetails() != null || !CommonUtils.isBlank(TabletDirectoryDetailsFragment.this.contact.getString("displayName"))))
                shareView.setVisibility(View.VISIBLE);
            // This ends the load counted in onPreExecute.
            adjustLoadCount(false);
        }

        @Override
        protected void onPostExecute(Object o) {
            // The cast assumes SingleItemTask delivers a ProfileEntry or null.
            onContactLoaded((Profile.ProfileEntry) o);
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the request starts, so isLoading turns true at once.
            adjustLoadCount(true);
        }
    }

    /**
     * True only when the entry's user name is a key in gradeSettingsByKey, the stored entry has
     * that user name (ignoring case), and its category equals either advisor label (ignoring
     * case). A true result hides the footer toggle.
     */
    private boolean isAdvisor() {
        if (entry == null || PushNotificationStateStore.gradeSettingsByKey.isEmpty()) {
            return false;
        }

        String contactName = entry.getUserName();

        if (CommonUtils.isBlank(contactName))
            return false;

        if (PushNotificationStateStore.gradeSettingsByKey.containsKey(contactName)) {
            DirectoryResults.DirectoryEntry dirEntry = PushNotificationStateStore.gradeSettingsByKey.get(contactName);
            // A null stored entry counts as not an advisor.
            if (dirEntry != null && dirEntry.getUserName().equalsIgnoreCase(contactName)) {
                String category = dirEntry.getString("category");
                if (!CommonUtils.isBlank(category)) {
                    if (category.equalsIgnoreCase(getString(R.string.directory_primary_advisor_label)) ||
                            category.equalsIgnoreCase(getString(R.string.directory_advisor_label)))
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * First load of the entry. It mirrors showContact but does not clear
     * views. With no entry, the progress bar stays up until showContact is called.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs once per view creation, before showContact can work, because serverConfig and
        // accessibilityEnabled are set only here.
        super.onActivityCreated(savedInstanceState);

        entry = PushNotificationStateStore.contactToShow;
        // Read once here; a config change later is not picked up by showContact.
        serverConfig = ModuleConfig.campusSettings.getResource();
        // Captured once, so turning accessibility on later does not update content descriptions.
        accessibilityEnabled = ((AccessibilityManager)getActivity().getSystemService(Context.ACCESSIBILITY_SERVICE)).isEnabled();

        RelativeLayout frameContainer = (RelativeLayout) getActivity().findViewById(R.id.directory_framework_container_id);
        // Starts with the pane hidden behind the progress bar.
        frameContainer.setVisibility(View.GONE);
        final ProgressBar prgBar = (ProgressBar) getActivity().findViewById(R.id.progress);
        prgBar.setVisibility(View.VISIBLE);

        LinearLayout footerView = (LinearLayout) getActivity().findViewById(R.id.directory_detail_footer_id);

        if (footerView != null) {
            // The footer routes to onClick's footer case to add or remove the contact.
            footerView.setOnClickListener(this);
        }

        TextView text = getActivity().findViewById(R.id.text_contact_id);
        if (text != null) {
            // The contact label is tinted with the overflow colour used for the icons.
            text.setTextColor(Style.getActionbarOverflowColor(getActivity()));
        }

        // Hidden until the checks below decide whether to show it.
        getActivity().findViewById(R.id.directory_detail_footer_id).setVisibility(View.GONE);
        if (accessibilityEnabled) {
            // The add description is the default; updateFooterIcon switches it to remove for an
            // existing contact.
            footerView.setContentDescription(getString(R.string.add_contacts_button_content_desc));
        }

        if (entry != null) {
            // activateContacts here is the value from onCreate's arguments.
            if (activateContacts && !isAdvisor()) {
                getActivity().findViewById(R.id.directory_detail_footer_id).setVisibility(View.VISIBLE);
            }

            if (serverConfig != null && !isUnusableUrl(serverConfig.getString("url"))) {

                baseUrl = serverConfig.getString("url") + "/user/";

                // Check whether the profile must be loaded as private.
                if (PushNotificationStateStore.directoryModuleRecord != null) {
                    isPrivate = "true".equals(PushNotificationStateStore.directoryModuleRecord.getString("private"));
                }

                if (!CommonUtils.isBlank(entry.getUserName())) {
                    new ProfileLoadTask(this).execute();
                } else {
                    prgBar.setVisibility(View.GONE);
                    showToast(getString(R.string.msg_user_info_missing));
                }
            } else {
                frameContainer.setVisibility(View.VISIBLE);
                prgBar.setVisibility(View.GONE);
                // No usable server URL: show what the entry already has and skip the request.
                populateHeader();
                showToast(getString(R.string.msg_user_info_missing));
            }
            // Skipped when there is no entry, since updateFooterIcon reads entry.
            updateFooterIcon();
        } else {
            // The progress bar stays up until showContact supplies an entry.
            frameContainer.setVisibility(View.GONE);
            prgBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        // The host activity must implement BackPressListener; otherwise attaching throws a
        // ClassCastException.
        super.onAttach(activity);
        try {
            listener = (BackPressListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onClick(View v) {
        // Row buttons reuse the same ids across every row, so the view tag decides which item a
        // tap acts on.
        switch (v.getId()) {
            case R.id.list_image_button1_id:
                Object tag = v.getTag();
                // Only phone tags start a text message from button 1; other tags are ignored.
                if (tag instanceof PhoneNumbers.PhoneNumber) {
                    try {
                        IntentHelper.composeSms(getActivity(), ((PhoneNumbers.PhoneNumber) tag).getValue(), getString(R.string.send_text), null);
                    } catch (ActivityNotFoundException anf) {
                        // Missing SMS app and any other failure get different messages.
                        Toast.makeText(getActivity(), getString(R.string.no_sms_app_msg), Toast.LENGTH_LONG).show();
                        anf.printStackTrace();
                    } catch (Exception e) {
                        Toast.makeText(getActivity(), getString(R.string.sms_failed_msg), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
                break;
            case R.id.list_image_button2_id:
                Object tag2 = v.getTag();
                if (tag2 instanceof EmailList.EmailEntry) {
                    // The address is appended raw to "mailto:" and offered through a chooser.
                    Intent salutation = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + ((EmailList.EmailEntry) tag2).getValue()));
                    salutation.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(Intent.createChooser(salutation, getString(R.string.send_email)));
                } else if (tag2 instanceof  PhoneNumbers.PhoneNumber) {
                    // With the call permission, it dials at once; otherwise the number waits for
                    // onRequestPermissionsResult under code 201.
                    if (Util.hasCallPermission(getActivity())) {
                        IntentHelper.dialPhone(getActivity(), ((PhoneNumbers.PhoneNumber) tag2).getValue());
                    } else {
                        pendingCallNumber = ((PhoneNumbers.PhoneNumber) tag2).getValue();
                        IntentHelper.requestPermission(getActivity(), Manifest.permission.CALL_PHONE, 201);
                    }
                } else if (tag2 instanceof Addresses.Address2) {
                    String addressFromTag = ((Addresses.Address2) tag2).getFormattedAddress();
                    // A blank formatted address does nothing.
                    if (!CommonUtils.isBlank(addressFromTag)) {
                        Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
                        List<Address> addresses = null;

                        boolean addressFound = false;
                        try {
                            // Asks for at most one match; any failure leaves addressFound false
                            // and falls through to a text query.
                            addresses = geocoder.getFromLocationName(addressFromTag, 1);
                            if(addresses != null && addresses.size() > 0 ){
                                addressFound = true;
                            }
                        } catch (Exception e) {
                            //there was a problem finding the address. just press forward
                        }
                        String encodedUri = Uri.encode(addressFromTag);
                        // Search for terminal with label
                        Intent intent;
                        if(addressFound) {
                            // With coordinates the query is "lat,lng (label)"; without them, the
                            // encoded address is both query and label. For example, coordinates
                            // 1.5 and 2.5 give "geo:0,0?q=1.5,2.5 (" followed by the encoded
                            // address and ")".
                            String uri = "geo:0,0?q=" + addresses.get(0).getLatitude() + "," + addresses.get(0).getLongitude() + " (" + encodedUri + ")";
                            intent = new Intent(android.content.Intent.ACTION_VIEW,
                                    android.net.Uri.parse(uri));
                        }else{
                            String uri = "geo:0,0?q=" + encodedUri + " (" + encodedUri + ")";
                            intent = new Intent(android.content.Intent.ACTION_VIEW,
                                    android.net.Uri.parse(uri));
                        }

                        // Limited to one fixed package; when no activity in it resolves the
                        // intent, a toast is shown instead.
                        intent.setPackage("com.google.android.apps.maps");
                        // Make sure an app exists to perform the action
                        if (intent.resolveActivity(getActivity().getPackageManager()) != null) {
                            startActivity(intent);
                        } else {
                            Log.d("TabletDirectoryDetails", "No Intent available to handle action");
                            Toast.makeText(getActivity(), getString(R.string.no_app_found_msg), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case R.id.header_optional_view_id:
            case R.id.share_contact_view_id:
                // Built before the permission check, so the text can wait in pendingShareName.
                String vCardFile = buildVCard();
                if (!Util.hasStoragePermission(getActivity())){
                    pendingShareName = vCardFile;
                    // The share resumes in onRequestPermissionsResult under code 203.
                    IntentHelper.requestPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE, 203);
                } else {
                    // A null or blank vCard shares nothing and shows no message.
                    if (!CommonUtils.isBlank(vCardFile)) {
                        Uri uri = getVCardUri(vCardFile);
                        if (uri != null) {
                            Intent intent2 = new Intent(android.content.Intent.ACTION_SEND);
                            intent2.setType("text/x-vcard");
                            intent2.putExtra(Intent.EXTRA_STREAM, uri);
                            try {
                                startActivity(Intent.createChooser(intent2, getString(R.string.select_stmt)));
                            } catch (ActivityNotFoundException anf) {
                                Toast.makeText(getContext(), getString(R.string.no_sms_app_msg), Toast.LENGTH_LONG).show();
                                anf.printStackTrace();
                            } catch (Exception e) {
                                Toast.makeText(getContext(), getString(R.string.sms_failed_msg), Toast.LENGTH_LONG).show();
                                e.printStackTrace();
                            }
                        } else {
                            Toast.makeText(getContext(), getString(R.string.sms_failed_msg), Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case R.id.directory_detail_footer_id:
                // Without an entry or a user name, the tap does nothing.
                if (entry != null) {
                    String username = entry.getUserName();
                    String msg = getString(R.string.directory_mycontacts_added_msg);
                    if (!CommonUtils.isBlank(username)) {

                        // A new entry is built from the current entry's data and handed to the
                        // listener.
                        DirectoryResults.DirectoryEntry myEntry = new DirectoryResults.DirectoryEntry(entry.getData());
                        // Mode 0 is passed when the user name is not yet stored, and mode 1 when
                        // it is; the message switches to the removed text for mode 1.
                        if (!PushNotificationStateStore.gradeSettingsByKey.containsKey(username)) {
                            listener.onContactToggled(myEntry, 0);
                        } else {
                            listener.onContactToggled(myEntry, 1);
                            msg = getString(R.string.directory_mycontacts_removed_msg);
                        }

                        // A shared flag set on each toggle.
                        PushNotificationStateStore.isRefreshing = true;

                        // Called after the listener, so the icon reflects whatever the listener
                        // left in gradeSettingsByKey.
                        updateFooterIcon();
                        String displayNameTemp = "";

                        displayNameTemp = myEntry.getString("displayName");
                        // Uses the same fallback order as populateHeader: displayName, FullName,
                        // then preferred or first name with the last name.
                        if (CommonUtils.isBlank(displayNameTemp)) {
                            displayNameTemp = myEntry.getString("FullName");

                            if (CommonUtils.isBlank(displayNameTemp)) {
                                String preferredName = myEntry.getPreferredName();

                                if (CommonUtils.isBlank(preferredName)) {
                                    String firstName = myEntry.getFirstName();
                                    String lastName = myEntry.getLastName();
                                    firstName = firstName == null ? "" : firstName;
                                    lastName = lastName == null ? "" : lastName;
                                    displayNameTemp = firstName + " " + lastName;

                                } else {
                                    String lastName = myEntry.getLastName();
                                    if (lastName == null || preferredName.indexOf(lastName) > -1) {
                                        lastName = "";
                                    }
                                    displayNameTemp = preferredName + " " + lastName;
                                }
                            }
                        }

                        // The message is the name and the status text joined by a space, and it
                        // closes after 1500 ms.
                        showTimedDialog(displayNameTemp + " " + msg);
                    }
                }
                break;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Defaults to true when the argument is absent; with no arguments at all, the field
            // stays false.
            activateContacts = args.getBoolean("activateContacts", true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.widget_directory_detail, null);
        return view;
    }

    /**
     * Writes the vCard and returns a URI other apps can read: a FileProvider content URI from API
     * 24 on, where sharing a file URI throws, and a plain file URI below that. It returns null
     * when the file could not be written.
     */
    private Uri getVCardUri(String vCardFile) {
        File file = saveVCardFile(vCardFile);
        if (file != null) {
            if (Build.VERSION.SDK_INT >= 24) {
                // Use content provider
                String authority = Main.getAppContext().getPackageName() + ".fileprovider";
                return FileProvider.getUriForFile(Main.getAppContext(), authority, file);
            } else {
                return Uri.fromFile(file);
            }
        }
        return null;
    }

    /**
     * Permission results arrive as an event-bus event on the main thread. The activity is
     * unregistered from IntentHelper, and the event's index and ids are forwarded as the request
     * code and grant results, with an empty permission list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPermissionResultEvent(IndexedIds event) {
        IntentHelper.unregisterActivity(getActivity());
        onRequestPermissionsResult(event.index, new String[]{}, event.ids);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the first grant result is checked. A denial shows a toast and leaves any pending
        // number or vCard in place.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 201 && pendingCallNumber != null) {
                IntentHelper.dialPhone(getActivity(), pendingCallNumber);
                // Cleared after dialing so a later grant does not dial again.
                pendingCallNumber = null;
            } else if (requestCode == 203 && pendingShareName != null) {
                // Writes and shares the waiting vCard text the same way onClick does.
                Uri uri = getVCardUri(pendingShareName);
                if (uri != null) {
                    Intent intent2 = new Intent(android.content.Intent.ACTION_SEND);
                    intent2.setType("text/x-vcard");
                    intent2.putExtra(Intent.EXTRA_STREAM, uri);
                    try {
                        startActivity(Intent.createChooser(intent2, getString(R.string.select_stmt)));
                    } catch (ActivityNotFoundException anf) {
                        Toast.makeText(getContext(), getString(R.string.no_sms_app_msg), Toast.LENGTH_LONG).show();
                        anf.printStackTrace();
                    } catch (Exception e) {
                        Toast.makeText(getContext(), getString(R.string.sms_failed_msg), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(getContext(), getString(R.string.sms_failed_msg), Toast.LENGTH_LONG).show();
                }
                // Cleared whether or not the share succeeded.
                pendingShareName = null;
            }
        } else {
            Toast.makeText(getActivity(), getString(R.string.no_permission), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume() {
        // Adds nothing beyond the base class.
        super.onResume();
    }

}
