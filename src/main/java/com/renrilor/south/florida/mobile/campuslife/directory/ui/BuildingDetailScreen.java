/*
 * Shows one directory building's details and lets the user share it as a vCard file or get
 * directions to it. onCreate reads the building from PushNotificationStateStore.selectedBuilding,
 * fills the header, photo, name, address and note views, and sends clicks back to onClick. Sharing
 * runs buildVcardText, then getVcardUri, which writes the text through saveVcardFile and wraps the
 * file in a content or file Uri. When storage permission is missing, the text waits in the static
 * pendingVCard until onRequestPermissionsResult, called directly or through
 * onPermissionResultEvent, sees request code 203 granted and sends it. On tablets in detail mode,
 * onCreate acquires TabletHelper and onDestroy releases it under the same test.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import ezvcard.property.StructuredName;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.Addresses;
import com.c.a.courses.VCard;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.events.IndexedIds;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.services.IntentHelper;
import com.renrilor.south.florida.mobile.campuslife.tasks.GenericTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BuildingDetailScreen extends AbstractScreen implements View.OnClickListener {
    /**
     * Set once in onCreate from shared state. Every other method reads it and assumes onCreate did
     * not finish early.
     */
    private VCard.VCardEntry building;
    /**
     * After onCreate this holds the displayed building name, which saveVcardFile uses as the vCard
     * file name. It stays empty if the name is blank.
     */
    String buildingType = "";
    /**
     * Cleared in wide screen mode or when the skip-all-option extra is set. Only while it is true
     * does the address get the map icon and a click listener.
     */
    boolean addressClickable = true;

    /**
     * Static so the vCard text outlives the permission dialog. It is set when sharing lacks
     * storage permission and cleared after being sent on a granted result for code 203.
     */
    private static String pendingVCard;

    /**
     * Writes the text to campusfiles/<buildingType>.vcf on external storage and returns that file.
     * It returns null if writing throws or the file is missing afterwards. Sharing the same
     * building again overwrites the earlier file.
     */
    private File saveVcardFile(String vCardString)
    {
        String extStorageDir = Environment.getExternalStorageDirectory() + "/campusfiles/";
        InputStream in = null;
        OutputStream out = null;
        try
        {
            // IMPORTANT - Explicitly create parent directories
            (new File(extStorageDir)).mkdirs();

            in = new ByteArrayInputStream(vCardString.getBytes());
            out = new FileOutputStream(extStorageDir + buildingType + ".vcf");

            // Copies in 1 KB chunks until read returns -1. A 2500-byte card takes writes of 1024,
            // 1024 and 452 bytes.
            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
            }
            in.close();
            out.close();
            // The file is returned only after both streams are closed, so callers see the complete
            // contents.
            File generatedVcf = new File(extStorageDir + buildingType + ".vcf");
            if (generatedVcf.exists())
            {
                return generatedVcf;
            }
        }
        catch (Exception e)
        {
            return null;
        }
        return null;

    }


    /**
     * Returns null when saveVcardFile fails, and both share paths turn that into the failure
     * toast.
     */
    private Uri getVcardUri(String vcardString)
    {
        File generatedVcard = saveVcardFile(vcardString);
        if (generatedVcard == null)
        {
            return null;
        }

        Uri vcardUri = null;
        // From API 24 a raw file Uri can't be handed to another app, so the file is exposed
        // through a FileProvider whose authority is the package name plus ".fileprovider". Older
        // versions pass the file Uri directly.
        if (Build.VERSION.SDK_INT >= 24) {
            String packageName = Main.getAppContext().getPackageName() + ".fileprovider";
            vcardUri = FileProvider.getUriForFile(Main.getAppContext(), packageName, generatedVcard);
        } else {
            vcardUri = Uri.fromFile(generatedVcard);
        }

        return vcardUri;
    }

    /**
     * Builds vCard 3.0 text with the building name as the family name and one address property for
     * each entry in building.getAddresses(). Returns null if anything throws.
     */
    private String buildVcardText()
    {

        try
        {
            ezvcard.VCard v = new ezvcard.VCard();
            StructuredName name = new StructuredName();
            name.setFamily(building.getName());
            v.setStructuredName(name);

            Addresses addrs = building.getAddresses();
            if (addrs != null)
            {
                Addresses.Address2[] allAddrs = addrs.getAddresses();

                if (allAddrs.length > 0)
                {
                    for (Addresses.Address2 addr : allAddrs)
                    {
                        ezvcard.property.Address vcardAddr = new ezvcard.property.Address();
                        // Non-blank address parts are joined with single spaces and then trimmed.
                        // A blank first line followed by "Suite 2" and "100 Main St" gives "Suite
                        // 2 100 Main St", with no leading space.
                        String streetAddress = "";

                        if (!CommonUtils.isBlank(addr.getAddress1()))
                        {
                            streetAddress = addr.getAddress1();
                        }
                        if (!CommonUtils.isBlank(addr.getAddress2()))
                        {
                            streetAddress = streetAddress + " " + addr.getAddress2();
                        }
                        if (!CommonUtils.isBlank(addr.getAddress3()))
                        {
                            streetAddress = streetAddress + " " + addr.getAddress3();
                        }
                        if (!CommonUtils.isBlank(addr.getStreetAddress()))
                        {
                            streetAddress = streetAddress + " " + addr.getStreetAddress();
                        }
                        // streetAddress starts as "" and only grows. An address with all four
                        // parts blank gets no street value.
                        if (streetAddress != null && streetAddress.length() > 0)
                        {
                            vcardAddr.setStreetAddress(streetAddress.trim());
                        }
                        if (!CommonUtils.isBlank(addr.getCity()))
                        {
                            vcardAddr.setLocality(addr.getCity());
                        }
                        if (!CommonUtils.isBlank(addr.getStateOrProvince()))
                        {
                            vcardAddr.setRegion(addr.getStateOrProvince());
                        }
                        if (!CommonUtils.isBlank(addr.getPostalCode()))
                        {
                            vcardAddr.setPostalCode(addr.getPostalCode());
                        }
                        if (!CommonUtils.isBlank(addr.getCountry()))
                        {
                            vcardAddr.setCountry(addr.getCountry());
                        }

                        // Only "home" and "work", in any letter case, add a type. A blank value,
                        // "other" or any other value leaves the address untyped.
                        String addrType = addr.getString("type");
                        if (!CommonUtils.isBlank(addrType) && !addrType.equalsIgnoreCase("other"))
                        {
                            if (addrType.equalsIgnoreCase("home"))
                            {
                                // home address type
                                vcardAddr.addType(ezvcard.parameter.AddressType.HOME);
                            }
                            else if (addrType.equalsIgnoreCase("work"))
                            {
                                // work address type
                                vcardAddr.addType(ezvcard.parameter.AddressType.WORK);
                            }
                        }
                        v.addAddress(vcardAddr);
                    }
                }
            }
            return ezvcard.Ezvcard.write(v).version(ezvcard.VCardVersion.V3_0).go();
        }
        catch (Exception ex)
        {
            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
            return null;
        }
    }

    /**
     * Handles every click this screen registers: the back and close buttons, share, both
     * directions controls, the tablet modal frame and the address.
     */
    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.action_header_navigation_id:
            case R.id.header_button_left_id:
            {
                // Closes through this class's finish, unlike the modal frame case, which calls
                // super.finish.
                finish();
            }
            break;
            case R.id.header_share_view_id:
                {
                    // The text is built before the permission check so it can be stored in
                    // pendingVCard and sent later by onRequestPermissionsResult without rebuilding
                    // it.
                    String vcardString = buildVcardText();
                    if (!Util.hasStoragePermission(BuildingDetailScreen.this)) {
                        pendingVCard = vcardString;
                        // Uses request code 203, the same code onRequestPermissionsResult checks
                        // before sending the pending card.
                        IntentHelper.requestPermission(BuildingDetailScreen.this,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE, 203);
                        return;
                    }

                    // A blank card from buildVcardText does nothing here, and no toast is shown.
                    if (!CommonUtils.isBlank(vcardString))
                    {
                        Uri vcardUri = getVcardUri(vcardString);
                        boolean didIt = false;
                        // Starts with the generic failure message. Only a missing handler app
                        // switches it to no_sms_app_msg; any other exception keeps the default.
                        String whyItFailed = getString(R.string.sms_failed_msg);

                        if (vcardUri != null) {
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/x-vcard");
                            shareIntent.putExtra(Intent.EXTRA_STREAM, vcardUri);
                            try {
                                startActivity(Intent.createChooser(shareIntent,
                                        getString(R.string.select_stmt)));
                                didIt = true;
                            } catch (android.content.ActivityNotFoundException ex) {
                                whyItFailed = getString(R.string.no_sms_app_msg);
                                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
                            } catch (Exception ex) {
                                com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
                            }
                        }

                        if (!didIt) {
                            Toast.makeText(this, whyItFailed, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case R.id.header_directions_view_id:
            case R.id.building_detail_directions_id:
            {
                // Logged on every directions tap, even when no URL can be built and nothing opens.
                Analytics.getInstance().logEvent(Analytics.EVENT_DIRECTIONS);
                String directionsString = null;
                // The geo value is split on ";" and its first two parts are used as latitude and
                // longitude. For example, "28.06;-82.41" sends the destination "28.06,-82.41".
                // Fewer than two parts falls back to the address.
                String[] latlng= (building.getGeo() == null ? null : building.getGeo().split(";"));
                if (latlng!= null && latlng.length > 1)
                {
                    directionsString = "http://maps.google.com/maps?saddr=&daddr="+latlng[0]+","+latlng[1];
                }

                //if no lat, long
                Addresses addrs = building.getAddresses();
                if (directionsString == null && addrs != null)
                {
                    Addresses.Address2[] allAddrs = addrs.getAddresses();

                    if (allAddrs.length > 0) {
                        try {
                             // The URI constructor that takes a scheme-specific part
                             // percent-encodes the first formatted address, so spaces and
                             // non-ASCII characters become %-escapes. A syntax error leaves
                             // directionsString null.
                             directionsString = "http://maps.google.com/maps?saddr=&daddr=" +
                                    (new URI(null, allAddrs[0].getFormattedAddress(), null)).toASCIIString();
                        } catch (URISyntaxException e) {
                            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
                        }
                    }
                }

                // With neither coordinates nor an address, the tap ends silently.
                if (directionsString != null)
                {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(directionsString));
                    startActivity(Intent.createChooser(intent, getString(R.string.get_directions_using)));
                }
            }
            break;
            case R.id.tablet_modal_frame:
                // Tapping the frame around the tablet modal closes the screen through the
                // superclass finish.
                super.finish();
                break;
            case R.id.building_detail_address_id:
                // On tablets the address tap is ignored here, even though onCreate still attaches
                // the listener when addressClickable is true.
                if (TabletHelper.isTablet(this)) break; //don't let users click on address on tablet
                Intent intent = new Intent(this, MapsScreen.class);
                // Opens MapsScreen with map_type 4. FLAG_ACTIVITY_SINGLE_TOP reuses a MapsScreen
                // already on top of the stack instead of starting another.
                intent.putExtra("com.dub.app.map_type", 4);
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                this.startActivity(intent);
                Analytics.getInstance().logEvent(Analytics.EVENT_MAP_OPEN);
                break;
        }
    }

    /**
     * Chooses the layout, loads the building and fills every section, hiding the views for any
     * data that is blank.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addressClickable = true;
        if (getIntent().getBooleanExtra("com.dub.app.class.wideScreenMode", false))
        {
            setContentView(R.layout.screen_wide_building_detail);
            addressClickable = false;
        }
        else
        {
            setContentView(R.layout.screen_building_detail);
        }

        if (getIntent().getBooleanExtra("com.dub.app.selector_skip_all_option", false))
        {
            addressClickable = false;
        }

        // The building comes from shared state set before this screen starts. Without it the
        // screen closes at once and nothing below runs.
        building = PushNotificationStateStore.selectedBuilding;
        if (building == null)
        {
            finish();
            return;
        }

        // The title prefers categories, then name, then role, then a fixed string. A title over 18
        // characters is cut to its first 18 plus "...", so a 25-character title becomes 21
        // characters.
        String title = null;
        if (CommonUtils.isBlank(building.getCategories()))
        {
            title = building.getName();
        }
        else
        {
            title = building.getCategories();
        }

        if (CommonUtils.isBlank(title))
        {
            if (CommonUtils.isBlank(building.getRole()))
            {
                title = getString(R.string.building_detail_screen_content_desc);
            }
            else
            {
                title = building.getRole();
            }
        }

        if (!CommonUtils.isBlank(title) && title.length() > 18) {
            title = title.substring(0, 18) + "...";
        }

        String firstBtnLabel = getString(R.string.back);
        boolean isTablet = TabletHelper.isTablet(this);
        if (isTablet && TabletHelper.isDetailScreen(getIntent()))
        {
            firstBtnLabel = getString(R.string.close);
            // Paired with the release in onDestroy, which repeats this same tablet and
            // detail-screen test.
            TabletHelper.getInstance().acquire();
            if (title == null) {
                title = " ";
            }
        }

        setupActionHeader(title, firstBtnLabel, this);

        setShareVisible(true);

        LightingColorFilter lightingColorFilter = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);

        // On phones the header directions icon takes the place of the in-page directions button,
        // which is hidden further down. Tablets use that button instead.
        if (!isTablet) {
            ImageView directionsViewFake = (ImageView) findViewById(R.id.header_directions_view_id);
            if (directionsViewFake != null) {

                Drawable curIcon = getResources().getDrawable(R.drawable.ic_action_directions);
                curIcon.setColorFilter(lightingColorFilter);
                directionsViewFake.setImageDrawable(curIcon);
                ThemeTint.setImageTintColor(directionsViewFake, Style.getTextButtonNormalColor(this));
                directionsViewFake.setVisibility(View.VISIBLE);

                directionsViewFake.setOnClickListener(this);
                directionsViewFake.setContentDescription(getString(R.string.talkback_share_button_string));
            }
        }

        ImageView shareView = (ImageView) findViewById(R.id.header_share_view_id);
        if (shareView != null) {

            Drawable curIcon = getResources().getDrawable(R.drawable.ic_action_share);
            curIcon.setColorFilter(lightingColorFilter);
            shareView.setImageDrawable(curIcon);
            ThemeTint.setImageTintColor(shareView, Style.getTextButtonNormalColor(this));
            shareView.setVisibility(View.VISIBLE);

            shareView.setOnClickListener(this);
            shareView.setContentDescription(getString(R.string.talkback_share_button_string));
        }

        // Any data key starting with "PHOTO;VALUE" that has a non-blank value supplies the photo
        // URL. With several such keys, the last one in Hashtable iteration order wins, and that
        // order is unspecified.
        ImageView image = (ImageView)findViewById(R.id.building_detail_image_id);
        String photoUrl = null;
        Hashtable data = building.getData();
        if (data != null)
        {
            for (Object keyObj : data.keySet())
            {
                String val = null;
                String s = (String)keyObj;

                if (s.startsWith("PHOTO;VALUE"))
                {
                    val = building.getString(s);

                    if (!CommonUtils.isBlank(val))
                    {
                        photoUrl = val;
                    }
                }
            }
        }

        // The image loads on GenericTask's thread pool. With no URL, the image view is removed
        // from the layout.
        if (!CommonUtils.isBlank(photoUrl))
        {
            new ImageLoadTask(this, photoUrl, image, false, 300, 300).executeOnExecutor(GenericTask.THREAD_POOL_EXECUTOR, (Void)null);
        }
        else
        {
            image.setVisibility(View.GONE);
        }

        TextView bannerText = (TextView)findViewById(R.id.text_building_id);
        if (bannerText != null) {
            int color = Style.getActionbarOverflowColor(this);
            bannerText.setTextColor(color);
        }

        // buildingType is set only in this branch, so saveVcardFile names the file after the
        // unescaped name shown here.
        String name = building.getName();
        if (!CommonUtils.isBlank(name))
        {
            // Only the "&amp;" entity is unescaped. Other entities in the name show as they are.
            if (name.contains("&amp;"))
            {
                name = name.replace("&amp;", "&");
            }
            ((TextView)findViewById(R.id.building_detail_type_id)).setText(name);
            String label = building.getCategories();
            if (!CommonUtils.isBlank(label))
            {
                ((TextView)findViewById(R.id.building_detail_type_label_id)).setText(label);
            }

            buildingType = name;
        }
        else
        {
            findViewById(R.id.building_detail_type_label_id).setVisibility(View.GONE);
            findViewById(R.id.building_detail_type_id).setVisibility(View.GONE);
            findViewById(R.id.type_horizontal_rule_id).setVisibility(View.GONE);
        }

        // Only the first address is shown. A missing address list, an empty one or a blank
        // formatted address each hide the address section and its rule.
        Addresses addrs = building.getAddresses();
        if (addrs != null)
        {
            Addresses.Address2[] allAddrs = addrs.getAddresses();
            if (allAddrs.length > 0)
            {
                TextView addrView = (TextView)findViewById(R.id.building_detail_address_id);
                String addr = allAddrs[0].getFormattedAddress();
                if (!CommonUtils.isBlank(addr))
                {
                    // replaceAll makes one pass, so "A\n\nB" becomes "A\nB" but "A\n\n\nB" becomes
                    // "A\n\nB".
                    addrView.setText(addr.replaceAll("\n\n", "\n"));
                    addrView.setBackgroundColor(Color.TRANSPARENT);
                    // The listener is cleared first and set again only when addressClickable is
                    // true, so a non-clickable address has neither a listener nor the map icon.
                    addrView.setOnClickListener(null);

                    LightingColorFilter lightingColorFilter1 = new LightingColorFilter(Color.parseColor("#939393"), Color.BLACK);
                    Drawable curIcon = getResources().getDrawable(R.drawable.img_contact_btn_map);
                    curIcon.setColorFilter(lightingColorFilter1);

                    if (addressClickable) {
                        addrView.setOnClickListener(this);
                        addrView.setCompoundDrawablesWithIntrinsicBounds(null, null, curIcon, null);
                    }
                }
                else
                {
                    findViewById(R.id.addr_horizontal_rule_id).setVisibility(View.GONE);
                    findViewById(R.id.building_detail_address_container_id).setVisibility(View.GONE);
                }
            }
            else
            {
                findViewById(R.id.addr_horizontal_rule_id).setVisibility(View.GONE);
                findViewById(R.id.building_detail_address_container_id).setVisibility(View.GONE);
            }
        }
        else
        {
            findViewById(R.id.addr_horizontal_rule_id).setVisibility(View.GONE);
            findViewById(R.id.building_detail_address_container_id).setVisibility(View.GONE);
        }

        // Notes of two characters or fewer count as empty and are hidden along with their
        // separator.
        if (!CommonUtils.isBlank(building.getNote()) && building.getNote().length() > 2)
        {
            ((TextView)findViewById(R.id.building_detail_note_id)).setText(building.getNote());
        }
        else
        {
            findViewById(R.id.building_detail_note_id).setVisibility(View.GONE);
            findViewById(R.id.building_detail_note_sep_id).setVisibility(View.GONE);
        }

        if (!isTablet)
        {
            findViewById(R.id.building_detail_directions_id).setVisibility(View.GONE);
        }
        else
        {
            findViewById(R.id.building_detail_directions_id).setOnClickListener(this);
            findViewById(R.id.building_detail_directions_id).setContentDescription(getString(R.string.get_direction_button_content_desc));
        }

        // Both views exist only in layouts that show the screen as a tablet modal. The content
        // also gets a listener but has no case in onClick, so taps inside it are consumed there
        // instead of reaching the frame and closing the screen.
        View frame = findViewById(R.id.tablet_modal_frame);
        View content = findViewById(R.id.tablet_modal_content);
        if (frame != null && content != null)
        {
            frame.setOnClickListener(this);
            content.setOnClickListener(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent()))
        {
            TabletHelper.getInstance().release();
        }
    }

    /**
     * Receives the permission result from the event bus on the main thread and unregisters this
     * activity from IntentHelper. It then forwards the event's index as the request code and its
     * ids as the grant results, with an empty permission list.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPermissionResultEvent(IndexedIds resultEvent) {
        // unregister
        IntentHelper.unregisterActivity(BuildingDetailScreen.this);
        onRequestPermissionsResult(resultEvent.index, new String[0], resultEvent.ids);
    }

    /**
     * An empty or non-granted result shows the no-permission toast whatever the request code. A
     * granted 203 sends pendingVCard through the same steps as the share click and then clears it.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // React only if the result code is for external storage use
        if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == 203) {
                if (pendingVCard != null) {
                    boolean didIt = false;
                    Uri vcardUri = getVcardUri(pendingVCard);
                    String whyItFailed = getString(R.string.sms_failed_msg);
                    if (vcardUri != null) {
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/x-vcard");
                        shareIntent.putExtra(Intent.EXTRA_STREAM, vcardUri);
                        try {
                            startActivity(Intent.createChooser(shareIntent,
                                    getString(R.string.select_stmt)));
                            didIt = true;
                        } catch (android.content.ActivityNotFoundException ex) {
                            whyItFailed = getString(R.string.no_sms_app_msg);
                            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
                        } catch (Exception ex) {
                            com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(ex);
                        }
                    }

                    if (!didIt) {
                        Toast.makeText(this, whyItFailed, Toast.LENGTH_LONG).show();
                    }
                    pendingVCard = null;
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.no_permission), Toast.LENGTH_SHORT).show();
        }
    }
}
