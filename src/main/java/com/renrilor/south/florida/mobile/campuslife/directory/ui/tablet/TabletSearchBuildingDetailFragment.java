/*
 * Shows the details of the building held in PushNotificationStateStore.selectedBuilding on a
 * tablet, and handles three actions on it: share as a vCard, view on a map and get directions.
 * refresh() calls populateDetails(), which fills or hides each section of the layout inflated in
 * onCreateView and starts a PhotoLoadTask when the entry has a photo location. Sharing goes
 * buildVcard() → createVcardUri() → writeVcardFile() → ACTION_SEND chooser. Without storage
 * permission, the vCard text is parked in the static pendingVcard until
 * onRequestPermissionsResult, reached directly or through the EventBus handler, finishes the
 * share. Every startActivity call from this fragment is routed through the override at the end,
 * except the directions chooser.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import ezvcard.Ezvcard;
import ezvcard.VCard;
import ezvcard.VCardVersion;
import ezvcard.parameter.AddressType;
import ezvcard.property.Address;
import ezvcard.property.StructuredName;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;
import com.campus.app.AppConfig;
import com.campus.app.analytics.Analytics;
import com.c.a.courses.Addresses;
import com.c.a.courses.AuthCredentials;
import com.c.a.courses.BinaryModel;
import com.c.a.courses.VCard.VCardEntry;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.events.IndexedIds;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.services.IntentHelper;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Hashtable;
import java.util.Iterator;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Also acts as the click listener for the share button, the address text and the directions view,
 * so onClick dispatches on the clicked view's id.
 */
public class TabletSearchBuildingDetailFragment extends Fragment implements View.OnClickListener{


    /**
     * Downloads a photo and shows it in an ImageView. doInBackground returns the decoded bitmap,
     * and onPostExecute casts that result back to a Bitmap for showBitmap.
     */
    public class PhotoLoadTask extends ProgressTask
    {
        /**
         * Held weakly so a pending download does not keep the view, and through it the screen,
         * alive. The view may already be gone when the result arrives.
         */
        private final WeakReference<ImageView> imageViewRef;
        private int viewWidth = 0;
        private int viewHeight = 0;
        private int requestedWidth = 0;
        private int requestedHeight = 0;
        private boolean requiresAuth;
        private String photoUrl;

        PhotoLoadTask(Context context, final String url, ImageView imageView, final boolean requiresAuth, final int requestedWidth, final int requestedHeight)
        {
            imageViewRef = new WeakReference<>(imageView);
            // Reads the layout params when the task is built, so the view must already have
            // params. MATCH_PARENT and WRAP_CONTENT are negative and fall through to the requested
            // size in loadBitmap.
            viewWidth = imageView.getLayoutParams().width;
            viewHeight = imageView.getLayoutParams().height;
            this.requestedWidth = requestedWidth;
            this.requestedHeight = requestedHeight;
            this.requiresAuth = requiresAuth;
            this.photoUrl = url;
        }

        /**
         * Returns null when the response or its binary model is missing, or when decoding fails.
         * showBitmap then leaves the view hidden.
         */
        protected Bitmap loadBitmap(Object... params)
        {
            Bitmap image = null;
            Request request = new Request(photoUrl);
            if ( requiresAuth ) {
                request.setCallback(AuthCredentials.getInstance());
            }

            request.setBufferSize(2007);

            // Allows three times the normal request timeout, since a photo download can be larger
            // than the other requests.
            Response resp = ResponseStatus.fetchResponse(request, AppConfig.REQUEST_TIMEOUT*3L);
            if ( resp != null ) {
                BinaryModel bm = BinaryModel.wrap(resp.getModel());
                if ( bm != null ) {
                    // The target size is the view's own size when it is positive, else the
                    // requested size, else 100. With a MATCH_PARENT width (-1) and a requested
                    // width of 800, reqWidth is 800; with a fixed 300-pixel width it is 300,
                    // whatever was requested.
                    int reqWidth = viewWidth < 1 ? ((requestedWidth < 1) ? 100 : requestedWidth) : viewWidth;
                    int reqHeight = viewHeight < 1 ? ((requestedHeight < 1) ? 100 : requestedHeight) : viewHeight;
                    image = decodeSampledBitmap(bm.getData(), reqWidth, reqHeight);
                }
            }

            return image;
        }

        protected void showBitmap(Bitmap image)
        {
            // The view is made visible only here, after a bitmap has arrived, because
            // populateDetails hides it before starting the task.
            if ( imageViewRef != null && image != null ) {
                ImageView imgView = imageViewRef.get();
                if ( imgView != null ) {
                    imgView.setImageBitmap(image);
                    imgView.setVisibility( View.VISIBLE );
                }
            }
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(Object result)
        {
            showBitmap((Bitmap)result);
        }
    }

    /**
     * Inflated once in onCreateView and reused by every refresh, so populateDetails must reset
     * each section's visibility itself.
     */
    View rootView;
    /**
     * Copied from the shared store on each populateDetails call. The click handlers read it, so
     * they assume a building has been shown.
     */
    private VCardEntry building;
    /**
     * Set to the building's name in populateDetails and used as the base name of the written .vcf
     * file.
     */
    String fileName = "";

    /**
     * Decodes in two passes: first only the bounds, to pick a sample size, then the pixels at that
     * reduced size. Returns null on any exception or an out-of-memory error, including a null data
     * array.
     */
    public static Bitmap decodeSampledBitmap(byte[] data, int reqWidth, int reqHeight)
    {
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
            // With inJustDecodeBounds set, the first decode fills outWidth and outHeight without
            // allocating pixel memory.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);

            int height = options.outHeight;
            int width = options.outWidth;
            int inSampleSize = 1;

            // Images already within both limits keep a sample size of 1 and decode at full size.
            if ( height > reqHeight || width > reqWidth ) {
                int scaleHeight = Math.round((float)height/reqHeight);
                int scaleWidth = Math.round((float)width/reqWidth);

                // Takes the smaller of the two rounded ratios, so neither side drops well below
                // its target. For a 1600x1200 image at 800x800, both ratios round to 2, giving
                // 800x600. For 1000x900, both round to 1, so there is no reduction.
                inSampleSize = scaleHeight < scaleWidth ? scaleHeight : scaleWidth;
            }

            options.inSampleSize = inSampleSize;
            options.inJustDecodeBounds = false;
            Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            return bm;
        } catch ( OutOfMemoryError | Exception e ) {
            ThrowableExtension.printStackTrace(e);
        }

        return null;
    }

    /**
     * Writes the vCard text to <external storage>/campusfiles/<fileName>.vcf, creating the folder
     * as needed. Returns the file only if it exists afterwards, and null on any exception.
     */
    private File writeVcardFile( final String vcard )
    {
        try {
            String fileRoot = Environment.getExternalStorageDirectory()+"/campusfiles/";
            File dir = new File(fileRoot);
            dir.mkdirs();

            InputStream is = new ByteArrayInputStream( vcard.getBytes() );
            // A building with the same name overwrites the previous file.
            FileOutputStream fos = new FileOutputStream(fileRoot+fileName+".vcf");
            byte[] buf = new byte[1024];
            int bytesRead;
            while ((bytesRead = is.read(buf))!=-1) {
                fos.write(buf, 0, bytesRead);
            }
            is.close();
            fos.close();

            File file = new File(fileRoot+fileName+".vcf");
            if ( file.exists() ) {
                return file;
            }
        }
        catch (Exception e) {
            // Do nothing
        }

        return null;
    }

    /**
     * Returns null when the file could not be written, which the callers report with a failure
     * toast.
     */
    private Uri createVcardUri( final String vcard )
    {
        File file = writeVcardFile( vcard );
        if ( file != null ) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                String authority = Main.getAppContext().getPackageName()+".fileprovider";
                return FileProvider.getUriForFile( Main.getAppContext(), authority, file );
            }
            else
            {
                return Uri.fromFile(file);
            }
        }

        return null;
    }

    /**
     * The sections for photo, name and category, address and note are each shown or hidden from
     * the current building's data. Earlier calls may have hidden any of them, so each branch sets
     * visibility explicitly.
     */
    private void populateDetails()
    {
        building = PushNotificationStateStore.selectedBuilding;

        if ( building != null ) {
            // The root starts GONE from onCreateView and becomes visible once there is a building.
            if ( rootView.getVisibility() == View.GONE ) {
                rootView.setVisibility(View.VISIBLE);
            }

            // The tint multiplies the icon colours by a grey and adds nothing, so the share and
            // map icons are drawn in the same grey.
            LightingColorFilter colorFilter = new LightingColorFilter(Color.parseColor("#939393"), Color.BLACK);

            Drawable shareAction = getResources().getDrawable(R.drawable.ic_action_share);
            shareAction.setColorFilter(colorFilter);
            ImageView shareBtn = ((ImageView) rootView.findViewById(R.id.share_view_btn));
            shareBtn.setImageDrawable(shareAction);
            shareBtn.setOnClickListener(this);
            shareBtn.setContentDescription( getString(R.string.talkback_share_button_string) );

            ImageView imgView = (ImageView) rootView.findViewById(R.id.building_detail_image_id);

            // Hidden until PhotoLoadTask delivers a bitmap, so a stale photo from the previous
            // building is not left showing.
            imgView.setVisibility(View.GONE);

            TextView introBtn = ((TextView) rootView.findViewById(R.id.text_building_id));
            if ( introBtn != null ) {
                introBtn.setContentDescription(getString(R.string.get_direction_button_content_desc));
                introBtn.setTextColor( Style.getActionbarOverflowColor(getActivity()) );
            }

            // Looks for any data key beginning "PHOTO;VALUE" with a non-blank value. If several
            // match, the one the Hashtable iteration reaches last wins.
            String imgLoc = null;
            Hashtable ht = building.getData();
            if ( ht != null ) {
                Iterator iter = ht.keySet().iterator();
                while( iter.hasNext() ) {
                    String key = (String) iter.next();
                    if ( key.startsWith("PHOTO;VALUE") ) {
                        String uri = (String) building.getString(key);
                        if ( !CommonUtils.isBlank(uri) ) {
                            imgLoc = uri;
                        }
                    }
                }
            }

            // The photo is requested at up to 800x800 without authentication.
            if ( !CommonUtils.isBlank(imgLoc) ) {
                PhotoLoadTask pt = new PhotoLoadTask( getActivity().getApplicationContext(), imgLoc, imgView, false, 800, 800 );
                pt.execute();
            } else {
                imgView.setVisibility(View.GONE);
            }

            String name = building.getName();
            if ( !CommonUtils.isBlank(name) ) {
                // Undoes the HTML escaping of '&' that may be left in the name, for example "Arts
                // &amp; Sciences" becomes "Arts & Sciences".
                if ( name.contains("&amp;") ) {
                    name = name.replace("&amp;", "&");
                }
                ((TextView) rootView.findViewById(R.id.building_detail_type_id)).setText(name);

                String cat = building.getCategories();
                if ( !CommonUtils.isBlank(cat) ) {
                    // Appends a suffix so the label reads as a building type: "Academic" becomes
                    // "Academic Building", while "Parking Building" is left unchanged because of
                    // the case-insensitive check.
                    if ( !cat.toLowerCase().contains("building") ) {
                        cat += " Building";
                    }

                    ((TextView) rootView.findViewById(R.id.building_detail_type_label_id)).setText(cat);
                }

                // Only set when the name is non-blank. Otherwise the previous value stays as the
                // share file name.
                fileName = name;
            } else {
                // Without a name, the whole type block, including the category label and its rule,
                // is hidden.
                rootView.findViewById(R.id.building_detail_type_label_id).setVisibility(View.GONE);
                rootView.findViewById(R.id.building_detail_type_id).setVisibility(View.GONE);
                rootView.findViewById(R.id.type_horizontal_rule_id).setVisibility(View.GONE);
            }

            Addresses addr = building.getAddresses();
            // Only the first address is displayed. An empty array is treated like a missing one.
            if ( addr != null && addr.getAddresses().length > 0 ) {
                TextView addrText = (TextView) rootView.findViewById(R.id.building_detail_address_id);
                String address = addr.getAddresses()[0].getFormattedAddress();
                if ( !CommonUtils.isBlank(address) ) {
                    // Collapses each pair of blank-line breaks once, so "A\n\nB" becomes "A\nB". A
                    // run of three newlines becomes two, because the matches do not overlap.
                    addrText.setText( address.replaceAll("\n\n", "\n") );
                    addrText.setBackgroundColor(Color.TRANSPARENT);
                    // Tapping the address text opens the map dialog in onClick. The map button
                    // only gets its tinted icon and description here.
                    addrText.setOnClickListener( this );

                    Drawable mapAction = getResources().getDrawable(R.drawable.img_contact_btn_map);
                    mapAction.setColorFilter(colorFilter);
                    ImageView mapBtn = ((ImageView) rootView.findViewById(R.id.map_view_btn));
                    mapBtn.setImageDrawable(mapAction);
                    mapBtn.setContentDescription( getString(R.string.talkback_map_button_string) );

                } else {
                    rootView.findViewById(R.id.addr_horizontal_rule_id).setVisibility(View.GONE);
                    rootView.findViewById(R.id.building_detail_address_container_id).setVisibility(View.GONE);
                }
            } else {
                rootView.findViewById(R.id.addr_horizontal_rule_id).setVisibility(View.GONE);
                rootView.findViewById(R.id.building_detail_address_container_id).setVisibility(View.GONE);
            }

            // Reset to visible first, because an earlier building without a note may have hidden
            // these views.
            rootView.findViewById(R.id.building_detail_note_id).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.building_detail_note_sep_id).setVisibility(View.VISIBLE);

            // Notes of one or two characters are treated as empty and hidden along with their
            // separator.
            if ( !CommonUtils.isBlank( building.getNote() ) && building.getNote().length() > 2 )
            {
                String note = building.getNote();
                ((TextView) rootView.findViewById(R.id.building_detail_note_id)).setText(note);
            }
            else
            {
                rootView.findViewById(R.id.building_detail_note_id).setVisibility(View.GONE);
                rootView.findViewById(R.id.building_detail_note_sep_id).setVisibility(View.GONE);
            }


            rootView.findViewById(R.id.building_detail_directions_id).setOnClickListener(this);

            // The frame and content views may not exist in this layout, hence the null check.
            // onClick has no case for their ids, so their clicks end there.
            final View frame = rootView.findViewById(R.id.tablet_modal_frame);
            final View content = rootView.findViewById(R.id.tablet_modal_content);

            if (null != frame && null != content)
            {
                frame.setOnClickListener(this);
                content.setOnClickListener(this);
            }
        } else {
            // With no building selected, the whole detail panel is hidden.
            rootView.setVisibility(View.GONE);
        }
    }



    /**
     * Builds a vCard 3.0 string with the building name as the family name and one ADR property per
     * address. Returns null if building the card throws.
     */
    private String buildVcard() {
        try {
            VCard vcard = new VCard();
            StructuredName bn = new StructuredName();
            // The name goes in the family-name field of the structured name.
            bn.setFamily(building.getName());
            vcard.setStructuredName(bn);

            Addresses addr = building.getAddresses();
            if ( addr != null ) {
                Addresses.Address2[] addresses = addr.getAddresses();
                if ( addresses.length > 0 ) {
                    for ( Addresses.Address2 address : addresses ) {
                        Address vcAddr = new Address();

                        String streetAddr = "";
                        if ( !CommonUtils.isBlank(address.getAddress1()) ) {
                            streetAddr = address.getAddress1();
                        }

                        if ( !CommonUtils.isBlank(address.getAddress2()) ) {
                            streetAddr += " " + address.getAddress2();
                        }

                        if ( !CommonUtils.isBlank(address.getAddress3()) ) {
                            streetAddr += " " + address.getAddress3();
                        }

                        if ( !CommonUtils.isBlank(address.getStreetAddress()) ) {
                            streetAddr += " " + address.getStreetAddress();
                        }

                        if ( streetAddr != null && streetAddr.length() > 0 ) {
                            vcAddr.setStreetAddress(streetAddr.trim());
                        }

                        if ( !CommonUtils.isBlank( address.getCity() ) ) {
                            vcAddr.setLocality(address.getCity());
                        }

                        if ( !CommonUtils.isBlank( address.getStateOrProvince() ) ) {
                            vcAddr.setRegion( address.getStateOrProvince() );
                        }

                        if ( !CommonUtils.isBlank( address.getPostalCode() ) ) {
                            vcAddr.setPostalCode( address.getPostalCode() );
                        }

                        if ( !CommonUtils.isBlank( address.getCountry() ) ) {
                            vcAddr.setCountry( address.getCountry() );
                        }

                        // The address's geo-location value doubles as its type: "home" and "work"
                        // (any case) become HOME and WORK, and anything else adds no type.
                        String type = address.getGeoLocation();
                        if ( !CommonUtils.isBlank(type) && !type.equalsIgnoreCase("other") ) {
                            if ( type.equalsIgnoreCase("home") ) {
                                vcAddr.addType(AddressType.HOME);
                            } else if ( type.equalsIgnoreCase("work") ) {
                                vcAddr.addType(AddressType.WORK);
                            }
                        }

                        vcard.addAddress(vcAddr);
                    }
                }
            }

            // Always writes version 3.0, whatever version the card would default to.
            return Ezvcard.write(vcard).version(VCardVersion.V3_0).go();
        }catch ( Exception e ) {
            ThrowableExtension.printStackTrace(e);
        }

        return null;
    }

    /**
     * Public entry point for showing the current selection. It re-reads the shared store and
     * closes the soft keyboard left open by the search screen.
     */
    public void refresh( ) {
        populateDetails();
        hideKeyboard();
    }

    /**
     * Uses the activity window's decor view token, so any focused input in the window has its
     * keyboard closed. Requires the fragment to be attached, since getActivity() is dereferenced.
     */
    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
                Service.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onClick( View v )
    {
        switch  ( v.getId() )
        {
            case R.id.share_view_btn:
            {
                // share a vcard with the other party
                String vcard = buildVcard();
                // The vCard is built before the permission check so it can be parked in
                // pendingVcard and sent after permission is granted. When permission is granted
                // but the vCard is blank, nothing happens.
                if ( Util.hasStoragePermission( getActivity() ) ) {
                    if ( !CommonUtils.isBlank( vcard ) ) {
                        Uri vcardUri = createVcardUri( vcard );
                        if ( vcardUri != null ) {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/x-vcard");
                            intent.putExtra(Intent.EXTRA_STREAM, vcardUri);
                            try {
                                startActivity(Intent.createChooser(intent, getString(R.string.select_stmt)));
                            } catch (final android.content.ActivityNotFoundException ex) {
                                Toast.makeText(getContext(), getString(R.string.no_sms_app_msg), Toast.LENGTH_LONG).show();
                                ThrowableExtension.printStackTrace(ex);
                            } catch (final Exception ex) {
                                Toast.makeText(getContext(), getString(R.string.sms_failed_msg), Toast.LENGTH_LONG).show();
                                ThrowableExtension.printStackTrace(ex);
                            }
                        } else {
                            Toast.makeText(getContext(), getString(R.string.sms_failed_msg), Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    // Stored statically so it survives this fragment instance being replaced while
                    // the permission dialog is up.
                    TabletSearchBuildingDetailFragment.pendingVcard = vcard;
                    // Request code 203 is the value onRequestPermissionsResult checks before
                    // finishing the share.
                    IntentHelper.requestPermissionFor( getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE, 203, this );
                }
            }
            break;

            case R.id.building_detail_address_id: {
                // Passes the whole building as JSON under the "com.dub.app.map.object" key, plus
                // its name as the title. This goes through the startActivity override below.
                Intent launchMapDlg = new Intent(getActivity(), TabletCourseMapDialog.class);
                launchMapDlg.putExtra("com.dub.app.map.object", building.toJson());
                launchMapDlg.putExtra("title", building.getName());
                startActivity(launchMapDlg);

                // address link ...
                Analytics.getInstance().trackEvent(Analytics.VIEW_MAP);
            }
            break;

            case R.id.building_detail_directions_id:
            {
                // view the map directions to the item
                Analytics.getInstance().trackEvent(Analytics.GET_DIRECTIONS);

                // geo-nav attempt ...
                String geo = building.getGeo();
                // Expects geo as "lat;long". "28.06;-82.41" yields daddr=28.06,-82.41. A value
                // with no ';' falls back to the address.
                String[] latLong = (geo == null ) ? null : geo.split(";");
                String latLongUri = null;
                if ( latLong != null && latLong.length > 1 ) {
                    latLongUri = "http://maps.google.com/maps?saddr=&daddr=" + latLong[0] +","+latLong[1];
                }

                Addresses addresses = building.getAddresses();
                // The address fallback uses only the first formatted address. The
                // single-argument-part URI constructor percent-encodes it, so "1 Main St" becomes
                // "1%20Main%20St", with newlines encoded as %0A.
                if ( latLongUri == null && addresses != null && addresses.getAddresses().length > 0 ) {
                    try {
                        latLongUri = "http://maps.google.com/maps?saddr=&daddr=" +
                                (new URI(null, addresses.getAddresses()[0].getFormattedAddress(), null)).toASCIIString();
                    } catch (URISyntaxException e) {
                        ThrowableExtension.printStackTrace(e);
                    }
                }

                if ( latLongUri != null ) {
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse( latLongUri ));
                    // Calls super.startActivity, so this chooser is not routed through the
                    // side-bar activity, unlike the other launches.
                    super.startActivity( Intent.createChooser(intent, getString(R.string.get_directions_using)) );
                }
            }
            break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Starts hidden, and populateDetails reveals it only when there is a building to show.
        rootView = inflater.inflate(R.layout.search_detail_fragment_screen, container, false);
        rootView.setVisibility(View.GONE);

        return rootView;
    }

    /**
     * Shared by every instance of this fragment. Set when a share waits on permission and cleared
     * once request 203 has been handled.
     */
    private static String pendingVcard;

    /**
     * Receives permission results posted on EventBus, on the main thread. It unregisters first, so
     * one request yields at most one delivery to this fragment.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPermissionResultEvent( IndexedIds data )
    {
        // forward the permission result to the regular handler
        IntentHelper.unregisterFor( getActivity(), this );
        // The event's index is used as the request code and its ids as the grant results. The
        // permissions array is empty because the handler never reads it.
        onRequestPermissionsResult( data.index, new String[]{}, data.ids );
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String permissions[], int[] grantResults )
    {
        // If request is cancelled, the result arrays are empty.
        if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // A grant for another request code, or with nothing pending, is ignored. An empty
            // grant array counts as a denial and shows the no-permission toast.
            if (requestCode == 203 && TabletSearchBuildingDetailFragment.pendingVcard != null) {
                Uri vcardUri = createVcardUri( this.pendingVcard );
                if ( vcardUri != null ) {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/x-vcard");
                    intent.putExtra(Intent.EXTRA_STREAM, vcardUri);
                    try {
                        startActivity(Intent.createChooser(intent, getString(R.string.select_stmt)));
                    } catch (final android.content.ActivityNotFoundException ex) {
                        Toast.makeText(getContext(), getString(R.string.no_sms_app_msg), Toast.LENGTH_LONG).show();
                        ThrowableExtension.printStackTrace(ex);
                    } catch (final Exception ex) {
                        Toast.makeText(getContext(), getString(R.string.sms_failed_msg), Toast.LENGTH_LONG).show();
                        ThrowableExtension.printStackTrace(ex);
                    }
                } else {
                    Toast.makeText(getContext(), getString(R.string.sms_failed_msg), Toast.LENGTH_LONG).show();
                }

                // Cleared only on this path, so a denial leaves the parked vCard in place until a
                // later share overwrites it.
                TabletSearchBuildingDetailFragment.pendingVcard = null;
            }
        }
        else
        {
            // permission denied, tell the user
            Toast.makeText( getActivity(), getString(R.string.no_permission), Toast.LENGTH_SHORT ).show();
        }
    }

    @Override
    public void startActivity(Intent intent) {
        // When the side-bar activity is registered, intents are handed to it instead of being
        // started from this fragment. This covers the share chooser and the map dialog.
        if ( PushNotificationStateStore.sideBarActivity != null ) {
            PushNotificationStateStore.sideBarActivity.handleNewIntent(intent);
        } else {
            super.startActivity(intent);
        }
    }
}
