/*
 * Shows the event held in PushNotificationStateStore.selectedEvent through an
 * EventDetailsFragment, with share and add-to-calendar header buttons that call into that
 * fragment. onCreate applies the dialog theme before super.onCreate, closes the screen when no
 * event is selected, then sets the content view, header and actions in that order, because
 * setupActions looks up buttons and the fragment in the inflated layout. On a tablet detail screen
 * the header step acquires TabletHelper and onDestroy releases it, and permission results arriving
 * on the event bus are passed on to the fragment.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.campus.app.analytics.Analytics;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.common.events.IndexedIds;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments.EventDetailsFragment;
import com.renrilor.south.florida.mobile.campuslife.services.IntentHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventDetailActivity extends AbstractScreen implements View.OnClickListener
{

    private EventDetailsFragment detailsFragment;

    private void applyDialogTheme()
    {

        // onCreate calls this before super.onCreate and before any layout is inflated, so the
        // dialog theme applies to every view the screen creates.
        if( getIntent().getBooleanExtra( "com.dub.app.vanilla.activity_dialog", false ) ) {
            setTheme( android.R.style.Theme_Dialog );
        }
    }

    private void finishIfNotLoaded()
    {

        if( PushNotificationStateStore.selectedEvent == null ) {
            // finish() does not return from onCreate, so the layout, header and actions are still
            // set up before the activity closes.
            finish();
        }
    }

    private void setupHeader()
    {

        String buttonLeft = getIntent().getStringExtra( "com.dub.app.banner_button_label" );
        String title = getIntent().getStringExtra( "com.dub.app.banner_title" );

        // On a tablet detail screen the left button always reads Close, whatever label was passed,
        // and this acquire is paired with the release in onDestroy under the same check.
        if( TabletHelper.isTablet( this ) && TabletHelper.isDetailScreen( getIntent() ) ) {
            TabletHelper.getInstance().acquire();

            title = title == null ? getString( R.string.event_detail ) : title;
            buttonLeft = getString( R.string.close );

        } else {
            title = title == null ? getString( R.string.event_detail ) : title;
            buttonLeft = CommonUtils.isBlank( buttonLeft ) ? getString( R.string.back ) : buttonLeft;
        }

        setupActionHeader( title, buttonLeft, this );
    }

    private void setupActions()
    {

        // check-in is not offered on this screen
        ImageView checkInBtn = (ImageView) findViewById( R.id.ivCheckIn );
        checkInBtn.setVisibility( View.GONE );

        ImageView shareBtn = (ImageView) findViewById( R.id.ivShare );
        shareBtn.setVisibility( View.VISIBLE );
        shareBtn.setOnClickListener( this );

        ImageView calendarBtn = (ImageView) findViewById( R.id.ivAddToCalendar );
        calendarBtn.setVisibility( View.VISIBLE );
        calendarBtn.setOnClickListener( this );

        // colorize buttons

        int overflowColor = Style.getActionbarOverflowColor( this );
        // MULTIPLY scales each icon pixel by the overflow colour, so white icon areas take that
        // colour and transparent areas stay transparent.
        PorterDuffColorFilter lightingColorFilter = new PorterDuffColorFilter( overflowColor, PorterDuff.Mode.MULTIPLY );

        calendarBtn.getDrawable().setColorFilter( lightingColorFilter );
        shareBtn.getDrawable().setColorFilter( lightingColorFilter );

        // The share, calendar and permission handlers all go through detailsFragment, which is set
        // only here.
        detailsFragment = (EventDetailsFragment) getSupportFragmentManager().findFragmentById( R.id.eventDetailsFragment );
    }

    @Override
    public void onClick( View view )
    {
        switch( view.getId() ) {
            case R.id.action_header_navigation_id:
            case R.id.header_button_left_id:
                finish();
                break;

            case R.id.ivAddToCalendar:
                detailsFragment.addToCalendar();
                break;

            case R.id.ivShare:
                detailsFragment.share();
                break;

            // modal closed
            case R.id.tablet_modal_frame:
                super.finish();
                break;
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        applyDialogTheme();
        super.onCreate( savedInstanceState );

        // track analytics
        pageTitle = Analytics.EVENT_DETAIL_SCREEN;

        finishIfNotLoaded();
        // setup content view
        setContentView( R.layout.activity_event_detail );

        // setup header
        setupHeader();
        // setup actions
        setupActions();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // This is the same check as in setupHeader on the same intent, so each acquire gets
        // exactly one release.
        if( TabletHelper.isTablet( this ) && TabletHelper.isDetailScreen( getIntent() ) ) {
            TabletHelper.getInstance().release();
        }
    }

    @Subscribe( threadMode = ThreadMode.MAIN )
    public void onPermissionResultEvent( IndexedIds permissionResults )
    {
        IntentHelper.unregisterActivity( this );
        // The index is passed as the request code and the ids as the results, with an empty array
        // of permission names.
        detailsFragment.onRequestPermissionsResult( permissionResults.index, new String[]{}, permissionResults.ids );
    }
}
