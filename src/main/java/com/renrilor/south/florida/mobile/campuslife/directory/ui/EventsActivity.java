/*
 * Shows events in a ViewPager with one page per shortcut, sliding tabs above it, and one filter
 * applied across all pages. onCreate only finds views, sets the title and tints the filter icon.
 * Each onResume builds a new ItemsPresenter and loads items. The onItems callback then builds the
 * pager adapter, restores the last page and filter, and shows the tabs, the pager or the empty
 * view depending on the shortcut count. filterIndex and pendingPage are fields of the activity, so
 * they carry the user's page and filter across these reloads.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.content.DialogInterface;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.PlistDict;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.dialogs.FilterListener;
import com.renrilor.south.florida.mobile.campuslife.drawables.FilterUtilsKt;
import com.renrilor.south.florida.mobile.campuslife.dialogs.filter.FilterBottomSheet;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.adapters.EventsPagerAdapter;
import com.renrilor.south.florida.mobile.campuslife.lists.ItemsCallback;
import com.renrilor.south.florida.mobile.campuslife.lists.ItemsPresenter;
import com.renrilor.south.florida.mobile.campuslife.widgets.BackgroundLayout;
import com.renrilor.south.florida.mobile.campuslife.widgets.SlidingTabLayout;

import java.util.List;

public class EventsActivity extends AbstractScreen
        implements DialogInterface.OnDismissListener, ViewPager.OnPageChangeListener, View.OnClickListener,
        AdapterView.OnItemSelectedListener, FilterListener, ItemsCallback.ItemsListener
{

    public String bannerTitle;
    private EventsPagerAdapter pagerAdapter;

    private ViewPager eventsPager;
    private SlidingTabLayout tabLayout;
    private ItemsPresenter loader;

    private int filterIndex;
    private int pendingPage;

    private void createLoader()
    {
        // A new presenter is created on every resume and given this activity; its results come
        // back through onItems.
        loader = new ItemsPresenter( this );
    }

    private void loadEvents()
    {
        loader.loadItems();
    }

    private void refreshEvents()
    {
        // Before the first onItems call pagerAdapter is null, so a refresh does nothing.
        if( pagerAdapter != null ) {
            pagerAdapter.refresh();
        }
    }


    private void findViews()
    {

        eventsPager = (ViewPager) findViewById( R.id.vpEvents );
        // Keeps up to four pages on each side of the current one alive, so moving between nearby
        // tabs does not rebuild those pages.
        eventsPager.setOffscreenPageLimit( 4 );

        tabLayout = (SlidingTabLayout) findViewById( R.id.slidingTabs );
    }

    private void setupTitle()
    {

        bannerTitle = getIntent().getStringExtra( "com.dub.app.banner_title" );
        bannerTitle = bannerTitle == null ? getString( R.string.events ) : bannerTitle;

        // setup title and navigation
        if( shouldUseCompactLayout() ) {
            setupHeader( bannerTitle, this );

        } else {
            setupActionHeader( bannerTitle, getString( R.string.home ), this );
        }

        setHeaderButtonsVisible( false, true, false );
    }

    private void setupFilterIcon()
    {

        // tint filter icon
        int overFlowColor = Style.getActionbarOverflowColor( EventsActivity.this );
        // The multiply colour is the overflow colour and the add term is zero, so each channel of
        // a white icon becomes exactly that colour's channel; for example a 255 red channel times
        // a red of 0x80 gives 0x80.
        LightingColorFilter lightingColorFilter = new LightingColorFilter( overFlowColor, 0 );

        ImageView filterButton = (ImageView) findViewById( R.id.header_filter_view_id );
        Drawable filterDrawable = getResources().getDrawable( R.drawable.icon_filter_all );
        filterDrawable.setColorFilter( lightingColorFilter );

        filterButton.setImageDrawable( filterDrawable );
        filterButton.setOnClickListener( this );
        filterButton.setVisibility( View.VISIBLE );

        // Index 0 is the starting filter; onItems reapplies it once the pages exist.
        filterIndex = 0;
    }

    @Override
    public void onPageScrollStateChanged( int state )
    {
        // no-op
    }

    @Override
    public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels )
    {
        // no-op
    }

    @Override
    public void onFilterSelected( int index, String label )
    {

        // set filter index
        filterIndex = index;
        // re-apply selected filter
        applyFilter( filterIndex );
        // update header icon
        Drawable drawable = FilterUtilsKt.loadIcon( EventsActivity.this, "event_filter_array", filterIndex );

        // When no icon exists for the index, the header keeps its current icon.
        if( drawable != null ) {
            setTintedIcon( R.id.header_filter_view_id, drawable );
        }
    }

    @Override
    public void onItems( List<PlistDict.Shortcut> shortcuts )
    {

        // Each arrival of items replaces the adapter. The current item is set to pendingPage to
        // return to the last viewed page, and applyFilter must come after the adapter is set
        // because it goes through pagerAdapter.
        pagerAdapter = new EventsPagerAdapter( getSupportFragmentManager(), shortcuts );
        eventsPager.setAdapter( pagerAdapter );
        eventsPager.addOnPageChangeListener( this );
        eventsPager.setCurrentItem( pendingPage );
        // re-apply the stored filter to the new pages
        applyFilter( filterIndex );

        // The same colour is returned for every position, so every tab's indicator matches the
        // header tint.
        int color = Style.getActionbarOverflowColor( EventsActivity.this );
        tabLayout.setTextColor( color );
        tabLayout.setDistributeEvenly( true );
        tabLayout.setBackground( BackgroundLayout.createBackground( this ) );
        tabLayout.setCustomTabColorizer( new SlidingTabLayout.TabColorizer()
        {

            @Override
            public int getIndicatorColor( int position )
            {
                return color;
            }
        } );
        tabLayout.setViewPager( eventsPager );

        // Tabs show only for two or more shortcuts. For example, one shortcut hides the tabs,
        // shows the pager and hides the empty view; zero shortcuts hide both and show the empty
        // view.
        tabLayout.setVisibility( shortcuts.size() > 1 ? View.VISIBLE : View.GONE );
        eventsPager.setVisibility( shortcuts.size() > 0 ? View.VISIBLE : View.GONE );

        findViewById( android.R.id.empty ).setVisibility( shortcuts.size() > 0 ? View.GONE : View.VISIBLE );
    }

    @Override
    public void onPageSelected( int page )
    {
        // The page recorded here is restored by the next onItems after a reload.
        pendingPage = page;
    }

    public void applyFilter( int index )
    {

        if( pagerAdapter != null ) {
            pagerAdapter.propagateSelection( index );
        }
    }


    public void showFilterDialog( int index )
    {

        // The picker opens only once pages exist, and its choice comes back through
        // onFilterSelected.
        if( pagerAdapter != null ) {
            // show the filter picker
            FilterBottomSheet sheet = FilterBottomSheet.create( this, "event_filter_array", index );
            sheet.setFilterListener( this );
            sheet.show();
        }
    }

    @Override
    public void onClick( View v )
    {

        switch( v.getId() ) {
            case R.id.action_header_navigation_id:
            case R.id.header_button_left_id:
                finish();
                break;

            case R.id.header_filter_view_id:

                if( pagerAdapter != null ) {
                    showFilterDialog( filterIndex );
                }
                break;

            case R.id.header_refresh_view_id:
                refreshEvents();
                break;
        }
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        //Analytics tracking
        pageTitle = Analytics.EVENTS_SCREEN;

        setContentView( R.layout.activity_events );

        findViews();
        setupTitle();
        setupFilterIcon();
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu )
    {

        // no refresh item on tablets
        if( !PushNotificationStateStore.isNotificationsEnabled && !TabletHelper.isTablet( this ) ) {
            // Item id 100 is matched in onMenuItemSelected, which repeats this condition, so only
            // an item added here triggers a refresh.
            menu.add( Menu.NONE, 100, Menu.NONE, R.string.refresh )
                    .setIcon( android.R.drawable.ic_popup_sync );
        }

        return true;
    }

    @Override
    public void onDismiss( DialogInterface dialogInterface )
    {
        finish();
    }

    @Override
    public void onItemSelected( AdapterView<?> adapterView, View view, int i, long l )
    {

        // A null view returns early, before its id is read.
        if( view == null ) {
            return;
        }

        // Only the spnFilter spinner drives this path. It sends the position straight to the pages
        // without changing filterIndex, so a later reload reapplies the stored filterIndex.
        if( view.getId() == R.id.spnFilter && pagerAdapter != null ) {
            pagerAdapter.propagateSelection( i );
        }
    }

    @Override
    public boolean onMenuItemSelected( int featureId, MenuItem item )
    {

        if( !PushNotificationStateStore.isNotificationsEnabled &&
                !TabletHelper.isTablet( this ) &&
                item.getItemId() == 100 ) {
            refreshEvents();
        }
        // Every menu selection is reported as handled, including ones other than refresh.
        return true;
    }

    @Override
    public void onNothingSelected( AdapterView<?> adapterView )
    {
        // no-op
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // reload events
        createLoader();
        loadEvents();
    }

}
