/*
 * Hosts the tablet building search screen and publishes its header views through public static
 * fields, which the list fragment reads in its onActivityCreated. The intent extra
 * "com.dub.app.tablet_building_search_text" picks the mode. When it is true, the search field and
 * cancel button are shown. Otherwise the title, header label and spinner are shown, and searchText
 * is set to null, which steers the fragment into spinner mode. The title comes from the
 * "com.dub.app.banner_title" extra, or falls back to the buildings string.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.common.events.IndexedIds;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.services.IntentHelper;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TabletSearchBuildingScreen extends FragmentActivity implements View.OnClickListener
{
    /**
     * These fields are set in onCreate and are meaningful only while this activity exists.
     * onDestroy resets searchText, locationSpinner and headerSpinner.
     */
    public static EditText searchText;
    public static Spinner locationSpinner;
    public static TextView headerSpinner;
    public static ImageView cancelButton;
    
    private String title;

    @Override
    public void onClick( View view )
    {
        // Both the navigation button and the left header button hide the keyboard and close the
        // screen.
        int id = view.getId( );
        if( id == R.id.action_header_navigation_id || id == R.id.header_button_left_id )
        {
            hideKeyboard();
            finish();
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        // setup activity view
        requestWindowFeature( Window.FEATURE_NO_TITLE );

        // The content view is set after requestWindowFeature, because Android requires window
        // features to be requested before content is set.
        setContentView( R.layout.screen_building_search_sidebar );

        title = getIntent().getStringExtra("com.dub.app.banner_title");
        if( title == null )
        {
            title = getString( R.string.buildings );
        }
        setupActionHeader( title, getString( R.string.home ), this );

        setHeaderButtonsVisible( false, false, false );

        searchText = (EditText)findViewById(R.id.searctTxt);
        cancelButton = (ImageView)findViewById(R.id.header_cancel_btn);

        // A LightingColorFilter with add 0 multiplies each channel by the overflow color, which
        // recolors the cancel icon to match the action bar.
        LightingColorFilter cancelFilter = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);
        Drawable cancelDrawable = getResources().getDrawable(R.drawable.icon_action_cancel);
        cancelDrawable.setColorFilter(cancelFilter);
        cancelButton.setImageDrawable(cancelDrawable);
        cancelButton.setContentDescription( getString( R.string.talkback_cancel_search_button_string ) );

        if (!getIntent().getBooleanExtra("com.dub.app.tablet_building_search_text", false)) {
            searchText.setFocusable(false);
            searchText.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            // Setting searchText to null here is what makes the list fragment skip the key
            // listener and set up the location spinner.
            searchText=null;

            findViewById(R.id.header_title_id).setVisibility(View.VISIBLE);
            findViewById(R.id.header_right_container_id).setVisibility(View.VISIBLE);
            findViewById(R.id.header_overflow_id).setVisibility(View.VISIBLE);
            headerSpinner = (TextView) findViewById(R.id.header_spinner_view_id);
            headerSpinner.setVisibility(View.VISIBLE);
            headerSpinner.setTextColor(Style.getTextBannerColor(this));
            headerSpinner.requestFocus();

            LightingColorFilter dropdownFilter = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);
            Drawable dropdownDrawable = getResources().getDrawable(R.drawable.img_nav_ico_dropdown);
            dropdownDrawable.setColorFilter(dropdownFilter);
            headerSpinner.setCompoundDrawablesWithIntrinsicBounds(null, null, dropdownDrawable, null);

            locationSpinner = (Spinner) findViewById(R.id.building_list_spinner);
            // In spinner mode the keyboard is closed, because no text entry is shown.
            hideKeyboard();
        }
        else {
            // In search mode the title and overflow are hidden and the cancel button is made
            // visible.
            searchText.setVisibility(View.VISIBLE);
            hideContentView();
            findViewById(R.id.header_title_id).setVisibility(View.GONE);
            findViewById(R.id.header_right_container_id).setVisibility(View.VISIBLE);
            findViewById(R.id.header_overflow_id).setVisibility(View.GONE);
            setCancelButtonVisible(true);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        searchText = null;
        locationSpinner = null;
        headerSpinner = null;
    }


    /**
     * Runs on the main thread when the event bus delivers an IndexedIds event. It unregisters from
     * IntentHelper, then forwards the event's index and ids to onRequestPermissionsResult with an
     * empty array of permission names.
     */
    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onPermissionResultEvent( IndexedIds indexedIds )
    {
        IntentHelper.unregisterActivity( this );
        onRequestPermissionsResult( indexedIds.index, new String[ 0 ], indexedIds.ids );
    }

    @Override
    protected void onResume( )
    {
        super.onResume( );
    }


}
