/*
 * Base for list screens that draws the shared action header and counts pending work behind a
 * header progress indicator. onCreate asks for a window without a title bar, and
 * configureActionHeader tints and labels the back, overflow, refresh and search icons and sends
 * their clicks and the navigation area to one listener. showProgress, isActive and resetProgress
 * share one counter and a cached progress view. onPause dismisses progressDialog when one is
 * stored. Exceptions while building the header are printed and swallowed, so a layout missing a
 * header view leaves the header partly set up.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.ui.ListActivity;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public abstract class AbstractListScreen extends ListActivity
{
    protected String title = "";

    /**
     * Wraps configureActionHeader so no Exception it throws reaches the caller.
     */
    @Override
    protected void setupActionHeader( final String title_aah, final String sub_title_aah, final View.OnClickListener listener_aah )
    {
        try
        {
            configureActionHeader( title_aah, sub_title_aah, listener_aah );
        }
        catch( Exception e )
        {
            ThrowableExtension.printStackTrace( e );
         }
    }

    /**
     * Handles add/remove of a progress indicator in the title bar.
     * Each active request must do the showProgress(true) and then a
     * paired showProgress(false) to hide the progress indicator when
     * the work is complete.
     *
     * Calls can be nested.  If any request is pending, progress is
     * displayed.
     *
     * @param show true to show the progress indicator; false to pair with the single previous showProgress(true) and hide it.
     */
    protected void showProgress( final boolean show )
    {
        // Each true adds one and each false subtracts one; for example true, true, false gives 1,
        // 2, 1, so the view stays visible, and one more false reaches 0 and hides it.
        progressCount += show ? 1 : -1;
        if( progressView == null )
        {
            // The view is looked up once and cached for later calls.
            progressView = findViewById( R.id.header_progress_id );
        }
        // Visibility is set only when the count is exactly 1 or 0; any other count leaves it
        // unchanged.
        if( progressCount == 1 )
        {
            progressView.setVisibility( View.VISIBLE );
        }
        else if( progressCount == 0 )
        {
            progressView.setVisibility( View.GONE );
        }

    }

    @Override
    protected boolean isActive()
    {
        // True while any showProgress(true) is still unmatched by a showProgress(false).
        return progressCount != 0;
    }

    protected void resetProgress()
    {
        // Only the counter is cleared; the view keeps its current visibility until showProgress
        // next brings the count to 1 or 0.
        progressCount = 0;
    }

    /**
     * Number of showProgress(true) calls not yet matched by showProgress(false).
     */
    private int progressCount;

    private View progressView;

    /**
     * Fills in the header views by id; if a required view is missing, a cast or call throws, the
     * remaining steps are skipped and the exception is only printed.
     */
    void configureActionHeader( final String title_aah, final String sub_title_aah, final View.OnClickListener listener_aah )
    {
        try
        {
            // The title view is found twice, once to set the text and again to set the banner
            // color.
            final TextView v_aah = (TextView)findViewById( R.id.header_title_id );
            v_aah.setText( title_aah );
            ( (TextView)findViewById( R.id.header_title_id ) ).setTextColor( Style.getTextBannerColor( this ) );

            final RelativeLayout rl_aah = (RelativeLayout)findViewById( R.id.action_header_navigation_id );
            rl_aah.setVisibility( View.VISIBLE );
            // The same listener serves the navigation area and the overflow, refresh and search
            // icons, so it must tell them apart by the clicked view.
            rl_aah.setOnClickListener( listener_aah );

            // A LightingColorFilter with add 0 multiplies each channel by the overflow color, so a
            // white icon takes that color; this one filter instance is shared by all four icons.
            final LightingColorFilter theFilter_aah = new LightingColorFilter( Style.getActionbarOverflowColor( this ), 0 );

            final ImageView tbi_aah = (ImageView)findViewById( R.id.header_icon_view_id );
            final Drawable backDrawable_aah = getResources().getDrawable( R.drawable.ic_action_back );
            backDrawable_aah.setColorFilter( theFilter_aah );
            tbi_aah.setImageDrawable( backDrawable_aah );
            tbi_aah.setContentDescription( getString( R.string.talkback_navigation_drawer_button_string ) );
            // The back icon is hidden only when the launching intent carries key_no_back_button
            // set to true; the navigation area stays visible and clickable.
            if( getIntent() != null && getIntent().getBooleanExtra( "key_no_back_button", false ) )
            {
                tbi_aah.setVisibility( View.GONE );
            }

            ( (LinearLayout)findViewById( R.id.header_overflow_id ) ).setVisibility( View.VISIBLE );

            final ImageView ol_aah = (ImageView)findViewById( R.id.header_overflow_view_id );
            final Drawable overflowDrawable_aah = getResources().getDrawable( R.drawable.icon_action_overflow );
            overflowDrawable_aah.setColorFilter( theFilter_aah );
            ol_aah.setImageDrawable( overflowDrawable_aah );
            ol_aah.setContentDescription( getString( R.string.talkback_global_menu_button_string ) );

            final ImageView ho_aah = (ImageView)findViewById( R.id.header_refresh_view_id );
            final Drawable refreshDrawable_aah = getResources().getDrawable( R.drawable.icon_action_refresh );
            refreshDrawable_aah.setColorFilter( theFilter_aah );
            ho_aah.setImageDrawable( refreshDrawable_aah );
            ho_aah.setContentDescription( getString( R.string.talkback_global_refresh_string ) );

            final ImageView ms_aah = (ImageView)findViewById( R.id.header_search_view_id );
            final Drawable searchDrawable_aah = getResources().getDrawable( R.drawable.icon_action_search );
            searchDrawable_aah.setColorFilter( theFilter_aah );
            ms_aah.setImageDrawable( searchDrawable_aah );
            ms_aah.setContentDescription( getString( R.string.talkback_global_search_string ) );

            ol_aah.setOnClickListener( listener_aah );
            ho_aah.setOnClickListener( listener_aah );
            ms_aah.setOnClickListener( listener_aah );

            // These four views may be absent from the layout and are touched only under the null
            // checks below.
            final ImageView sh_aah = (ImageView)findViewById( R.id.header_share_view_id );
            final ImageView br_aah = (ImageView)findViewById( R.id.header_browser_view_id );
            final ImageView nxt_aah = (ImageView)findViewById( R.id.header_next_view_id );
            final ImageView prev_aah = (ImageView)findViewById( R.id.header_prev_view_id );
            // When accessibilityEnabled is set, the four main descriptions are set again and each
            // optional button present in the layout gets its own.
            if( accessibilityEnabled )
            {
                tbi_aah.setContentDescription( getString( R.string.talkback_navigation_drawer_button_string ) );
                ol_aah.setContentDescription( getString( R.string.talkback_global_menu_button_string ) );
                ho_aah.setContentDescription( getString( R.string.talkback_global_refresh_string ) );
                ms_aah.setContentDescription( getString( R.string.talkback_global_search_string ) );
                if( sh_aah != null )
                {
                    sh_aah.setContentDescription( getString( R.string.talkback_share_button_string ) );
                }
                if( br_aah != null )
                {
                    br_aah.setContentDescription( getString( R.string.talkback_global_browser_button_string ) );
                }
                if( nxt_aah != null )
                {
                    nxt_aah.setContentDescription( getString( R.string.talkback_next_button_button_string ) );
                }
                if( prev_aah != null )
                {
                    prev_aah.setContentDescription( getString( R.string.talkback_previous_button_string ) );
                }
            }
        }
        catch( Exception e )
        {
            ThrowableExtension.printStackTrace( e );
        }
    }

    /**
     * Not assigned in this class; when a dialog is stored here, onPause dismisses it.
     */
    protected Dialog progressDialog;

    @Override
    public void onConfigurationChanged( final Configuration newConfig )
    {
        super.onConfigurationChanged( newConfig );
    }

    @Override
    protected void onCreate( final Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Asks for a window without the system title bar; Android accepts this only before content
        // is added.
        requestWindowFeature( Window.FEATURE_NO_TITLE );
    }

    @Override
    public boolean onKeyDown( final int keyCode, final KeyEvent event )
    {
        // A long press of the menu key is consumed and does nothing; every other key goes to the
        // base class.
        if( keyCode == KeyEvent.KEYCODE_MENU && event.isLongPress() )
        {
            return true;
        }
        return super.onKeyDown( keyCode, event );
    }

    @Override
    protected void onPause()
    {
        // The dialog is dismissed before the activity pauses so it is not left showing over a
        // paused window.
        if( progressDialog != null )
        {
            progressDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }
}
