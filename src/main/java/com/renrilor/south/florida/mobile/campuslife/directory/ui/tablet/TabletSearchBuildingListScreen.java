/*
 * Shows the list pane of the tablet building search in one of two modes, chosen by which header
 * views the hosting activity provides: a free-text name search over the selected campus's
 * buildings, or a spinner of category groups. Both paths fill a BuildingAdapter, put the first
 * entry into PushNotificationStateStore.selectedBuilding and ask the fragment at
 * R.id.detail_Fragment to refresh. Tapping a row does the same for that row's entry.
 * showEmptyState and showResultsState switch the list, the empty text, the header views and the
 * detail fragment's visibility together. listView and emptyView come from onCreateView, which
 * Android runs before onActivityCreated, where every other path starts.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.c.a.courses.VCard;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * List pane of the tablet building search; it reads its header views from static fields set by
 * TabletSearchBuildingScreen and drives the detail fragment through
 * PushNotificationStateStore.selectedBuilding.
 */
public class TabletSearchBuildingListScreen extends Fragment
{

    TextView selectedLabel;
    ListView listView;
    TextView emptyView;
    EditText searchEdit;
    Spinner spinner;
    ImageView cancelButton;

    /**
     * Maps each category name to its buildings and is filled by groupByLocation. Because it is a
     * TreeMap, the keys come back in sorted order, and that order becomes the spinner order.
     */
    private Map<String, TreeSet<VCard.VCardEntry>> buildingsByLocation;
    /**
     * The campus building set that text searches scan. It stays null until onActivityCreated loads
     * it, and searchBuildings treats null as no data.
     */
    TreeSet<VCard.VCardEntry> allBuildings=null;
    /**
     * Holds the keys of buildingsByLocation in iteration order, so a spinner position i maps back
     * to locationNames[i] and then to its group.
     */
    private String[] locationNames;

    /**
     * Splits each building's categories on commas, with no trimming, and files the building under
     * every resulting name. For example, "Library,Dining" puts one entry in both the "Library" and
     * "Dining" groups. A blank category string files the building under the localized "other"
     * string only.
     */
    private Map<String, TreeSet<VCard.VCardEntry>> groupByLocation(TreeSet<VCard.VCardEntry> buildings )
    {
        Map<String, TreeSet<VCard.VCardEntry>> sortedBuildings = new TreeMap<String, TreeSet<VCard.VCardEntry>>();
        String[] others = new String[]{getString( R.string.other )};
        for( VCard.VCardEntry building : buildings )
        {
            String[] categoryNames = CommonUtils.isBlank( building.getCategories() ) ? others : building.getCategories().split( "," );
            for( String category : categoryNames )
            {
                TreeSet<VCard.VCardEntry> categoryBuildings = sortedBuildings.get( category );
                if( categoryBuildings == null )
                {
                    // Each group is ordered by SortUtils.KeyComparator, and entries that this
                    // comparator ranks equal are kept only once.
                    categoryBuildings = new TreeSet<>( new SortUtils.KeyComparator() );
                    sortedBuildings.put( category, categoryBuildings );
                }

                categoryBuildings.add( building );
            }
        }

        return sortedBuildings;
    }

    /**
     * Matches by case-insensitive substring on the entry name. For example, "lib" matches "Main
     * Library". Entries with a null name are skipped, and blank text or a null allBuildings goes
     * straight to the empty state.
     */
    private void searchBuildings( String text )
    {
        if( CommonUtils.isBlank(text) || allBuildings==null)
        {
            showEmptyState();
            return;
        }

        List<VCard.VCardEntry> newResultList = new ArrayList<VCard.VCardEntry>();
        for( VCard.VCardEntry entry : allBuildings )
        {
            if (entry.getName() != null && entry.getName().toLowerCase().contains(text.toLowerCase())) {
                newResultList.add(entry);
            }
        }

        // No match hides the detail fragment through showEmptyState instead of showing an empty
        // list.
        if( newResultList.size() == 0)
        {
            showEmptyState();
            return;
        }

        showResultsState();
        listView.setAdapter(new BuildingAdapter(newResultList.toArray(new VCard.VCardEntry[newResultList.size()])));
        // The first match, in allBuildings order, becomes the building the detail pane shows.
        PushNotificationStateStore.selectedBuilding = newResultList.get( 0 );
        ((TabletSearchBuildingDetailFragment) getFragmentManager().findFragmentById(R.id.detail_Fragment)).refresh();
    }

    /**
     * Regroups the campus buildings and loads the group names into the spinner. If no building set
     * is found for the campus, the groups from an earlier call are kept. With no group names at
     * all, the pane falls back to the empty state.
     */
    private void setupLocationSpinner()
    {
        // The building set for selectedCampus's X-D-LOC key is looked up again here, so groups
        // reflect the current store contents.
        TreeSet<VCard.VCardEntry> buildingsForLocation = null;
        if( PushNotificationStateStore.selectedCampus != null && !CommonUtils.isBlank( PushNotificationStateStore.selectedCampus.getString( "X-D-LOC" ) ) )
        {
            buildingsForLocation = PushNotificationStateStore.buildingsByLocation.get( PushNotificationStateStore.selectedCampus.getString( "X-D-LOC" ) );
        }

        if( buildingsForLocation != null )
        {
            buildingsByLocation = groupByLocation( buildingsForLocation );
        }

        if( buildingsByLocation != null )
        {
            Set<String> locationSet = buildingsByLocation.keySet();
            // Copies the keys into an array so the adapter and the selection listener use the same
            // index for the same group.
            locationNames = new String[ locationSet.size() ];
            int index = 0;
            for( String locationName : locationSet )
            {
                locationNames[ index ] = new String( locationName );
                index++;
            }
        }

        if( locationNames != null && locationNames.length > 0 )
        {
            showResultsState();

            spinner.setVisibility( View.VISIBLE );
            ArrayAdapter adapter = new ArrayAdapter( getActivity(), android.R.layout.simple_spinner_item, locationNames );
            adapter.setDropDownViewResource( android.R.layout.simple_spinner_dropdown_item );
            spinner.setAdapter( adapter );
            // Android spinners also report their initial selection, so the first group is listed
            // and shown in the detail pane without a tap.
            spinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected( AdapterView<?> parent, View view, int position, long id )
                {
                    java.util.TreeSet<VCard.VCardEntry> buildings = buildingsByLocation.get( locationNames[ position ] );
                    VCard.VCardEntry[] list = buildings.toArray( new VCard.VCardEntry[ 0 ] );
                    // Groups made by groupByLocation always hold at least one entry, so the else
                    // branch is reached only if the map changes in some other way.
                    if( list.length > 0 )
                    {
                        showResultsState();
                        listView.setAdapter( new BuildingAdapter( list ) );
                        selectedLabel.setText( locationNames[ position ] );
                        PushNotificationStateStore.selectedBuilding = list[ 0 ];
                        ((TabletSearchBuildingDetailFragment) getFragmentManager( ).findFragmentById( R.id.detail_Fragment )).refresh( );
                    }
                    else
                        showEmptyState();
                }

                @Override
                public void onNothingSelected( AdapterView<?> parent )
                {

                }
            } );
        }
        else
            showEmptyState();
    }

    /**
     * Hides the list and shows the "no building data" text, then clears the selection, refreshes
     * the detail fragment and hides it in one committed transaction. The spinner and label are
     * checked for null because only spinner mode sets them.
     */
    private void showEmptyState()
    {
        if(spinner != null && selectedLabel != null) {
            spinner.setVisibility( View.GONE );
            selectedLabel.setVisibility( View.GONE );
        }

        listView.setVisibility( View.GONE );
        emptyView.setVisibility( View.VISIBLE );
        emptyView.setText(R.string.no_building_data_found );

        TabletSearchBuildingDetailFragment df = (TabletSearchBuildingDetailFragment) getFragmentManager().findFragmentById(R.id.detail_Fragment);
        FragmentManager fm = getFragmentManager( );
        FragmentTransaction ft = fm.beginTransaction( );

        fm.beginTransaction( );
        // The selection is cleared before refresh so the detail fragment refreshes with no
        // building selected.
        PushNotificationStateStore.selectedBuilding=null;
        df.refresh();
        ft.hide( df );
        ft.commit( );
    }

    /**
     * Reverses showEmptyState. The detail fragment is shown, after a refresh with a cleared
     * selection, only when it is currently hidden or not visible.
     */
    private void showResultsState()
    {
        if( emptyView.getVisibility( ) == View.VISIBLE )
        {
            listView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            emptyView.setText( R.string.no_building_data_found );
        }
        // The header views come back only when both were hidden together, which is what
        // showEmptyState does.
        if(spinner != null && selectedLabel != null && spinner.getVisibility() == View.GONE && selectedLabel.getVisibility() == View.GONE) {
            spinner.setVisibility( View.VISIBLE );
            selectedLabel.setVisibility( View.VISIBLE );
        }

        TabletSearchBuildingDetailFragment df = (TabletSearchBuildingDetailFragment) getFragmentManager().findFragmentById(R.id.detail_Fragment);
        if (df.isHidden() || !df.isVisible()){
            FragmentManager fm = getFragmentManager( );
            FragmentTransaction ft = fm.beginTransaction( );

            fm.beginTransaction( );
            // This clears the selection; callers that want a building shown set selectedBuilding
            // after calling this method.
            PushNotificationStateStore.selectedBuilding=null;
            df.refresh();
            ft.show( df );
            ft.commit( );
        }
    }

    public void hideKeyboard()
    {
        // Hides the soft keyboard using the window token of the activity's decor view, so it works
        // whichever view has focus.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getWindowToken(), 0);
    }

    /**
     * Loads the campus data, takes the header views from the activity's static fields and picks a
     * mode. An existing selection re-runs a search for its name, a present search field gets a key
     * listener, and otherwise the spinner is set up.
     */
    @Override
    public void onActivityCreated( Bundle savedInstanceState )
    {
        super.onActivityCreated( savedInstanceState );
        // Loaded once per fragment instance; if selectedCampus has no location, an empty set is used,
        // so searches give the empty state.
        if (allBuildings==null) {
            allBuildings = PushNotificationStateStore.selectedCampus != null && !CommonUtils.isBlank(PushNotificationStateStore.selectedCampus.getString("X-D-LOC")) ? PushNotificationStateStore.buildingsByLocation.get(PushNotificationStateStore.selectedCampus.getString("X-D-LOC")) : new TreeSet<VCard.VCardEntry>();
        }
        TreeSet<VCard.VCardEntry> buildingsForLocation = null;
        if( PushNotificationStateStore.selectedCampus != null && !CommonUtils.isBlank( PushNotificationStateStore.selectedCampus.getString( "X-D-LOC" ) ) )
        {
            buildingsForLocation = PushNotificationStateStore.buildingsByLocation.get( PushNotificationStateStore.selectedCampus.getString( "X-D-LOC" ) );
        }

        if( buildingsForLocation != null )
        {
            buildingsByLocation = groupByLocation( buildingsForLocation );
        }

        // Header views are owned by the hosting activity
        searchEdit = TabletSearchBuildingScreen.searchText;
        spinner = TabletSearchBuildingScreen.locationSpinner;
        selectedLabel = TabletSearchBuildingScreen.headerSpinner;
        cancelButton = TabletSearchBuildingScreen.cancelButton;

        // The keyboard is raised on entry only when no building was already selected.
        if(PushNotificationStateStore.selectedBuilding==null) {
            getActivity( ).getWindow( ).setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE );
        }
        VCard.VCardEntry entry=PushNotificationStateStore.selectedBuilding;
        if( entry != null)
        {
            // Restores an earlier selection by searching for its name. Because searchBuildings
            // selects the first match, the original entry is put back afterward. For example,
            // "Hall B" may also match "Hall B Annex", which could sort first.
            getActivity().findViewById(R.id.header_right_container_id).setVisibility(View.GONE);
            getActivity().findViewById(R.id.header_overflow_id).setVisibility(View.GONE);
            searchBuildings(entry.getName());
            // searchBuildings leaves selectedBuilding null when it reaches the empty state, and in
            // that case the detail fragment stays hidden.
            if( PushNotificationStateStore.selectedBuilding != null )
            {
                PushNotificationStateStore.selectedBuilding = entry;
                ((TabletSearchBuildingDetailFragment) getFragmentManager().findFragmentById(R.id.detail_Fragment)).refresh();
            }
        }
        else if (searchEdit!=null) {
            searchEdit.setOnKeyListener( new View.OnKeyListener( ) {
                @Override
                public boolean onKey( View view, int keyCode, KeyEvent keyEvent )
                {
                    // Either the search key or Enter runs the search with the current text, shows
                    // the cancel button and closes the keyboard. Other keys are left to the view.
                    if(keyCode == KeyEvent.KEYCODE_SEARCH || keyCode == KeyEvent.KEYCODE_ENTER) {
                            cancelButton.setVisibility(View.VISIBLE);
                            searchBuildings(searchEdit.getText().toString());
                            hideKeyboard();
                            return true;
                    }
                    return false;
                }
            } );
        }
        else if(spinner != null && selectedLabel != null) {
            setupLocationSpinner();
            // Tapping the header label opens the spinner's dropdown, so the label acts as the
            // visible control.
            selectedLabel.setOnClickListener( new View.OnClickListener( ) {
                @Override
                public void onClick( View view )
                {
                    spinner.performClick( );
                }
            } );
        }

        // cancelButton is assigned by the activity in both modes. After showEmptyState the empty
        // text is blanked, so cancelling leaves an empty pane with no message.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEmptyState();
                searchEdit.setText("");
                emptyView.setVisibility( View.VISIBLE );
                emptyView.setText( "" );
            }
        });

    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    {
        super.onCreateView( inflater, container, savedInstanceState );
        // The view is inflated with attachToRoot false, so it is the fragment manager that adds it
        // to the container.
        View view = inflater.inflate( R.layout.fragment_screen_building_search_list, container, false );

        listView = (ListView)view.findViewById(R.id.search_list);
        emptyView = (TextView)view.findViewById(R.id.buildings_empty);

        return view;
    }

    /**
     * Backs the list with a fixed array. Each row view carries its entry as its tag, which lets
     * one click listener per recycled view select whatever entry the row currently shows.
     */
    private class BuildingAdapter extends BaseAdapter
    {
        private VCard.VCardEntry[] buildings;

        public BuildingAdapter( VCard.VCardEntry[] buildings )
        {
            this.buildings = buildings;
        }

        @Override
        public int getCount()
        {
            return (buildings == null) ? 0 : buildings.length;
        }

        @Override
        public Object getItem( int position )
        {
            return (buildings == null) ? null : buildings[position];
        }

        @Override
        public long getItemId( int position )
        {
            return position;
        }

        @Override
        public View getView( int position, View convertView, ViewGroup viewGroup )
        {
            if( convertView == null )
            {
                LayoutInflater inflater = getActivity().getLayoutInflater();
                // The click listener is attached only when a row is first inflated. It reads the
                // tag that every bind below resets, so it stays correct after recycling.
                convertView = inflater.inflate(R.layout.widget_list_item_9, null);
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick( View view )
                    {
                        PushNotificationStateStore.selectedBuilding=(VCard.VCardEntry) view.getTag();
                        ((TabletSearchBuildingDetailFragment) getFragmentManager().findFragmentById(R.id.detail_Fragment)).refresh();
                    }
                });
                convertView.findViewById( R.id.line_view ).setVisibility( View.VISIBLE );
            }

            TextView tv = (TextView)convertView.findViewById(R.id.list_text_id);

            // With a theme color, the right arrow is tinted through a one-entry ColorStateList
            // whose empty state set matches every state.
            if(Style.hasThemeColor()){
                int colorAD = Style.getAppThemeColor(tv.getContext());
                ColorStateList colorStateList = new ColorStateList(new int[][]{new int[]{}}, new int[]{colorAD});
                Drawable drawable = DrawableCompat.wrap(getResources().getDrawable(R.drawable.arrow_circle_right));
                DrawableCompat.setTintList(drawable, colorStateList);
                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
            }

            String name = buildings[position].getName();
            // Turns the HTML entity &amp; into & for display.
            if(name != null && name.length() > 0 && name.contains("&amp;"))
            {
                name = name.replace("&amp;","&");
            }
            tv.setText(name);
            tv.setContentDescription(name+" ? "+getString(R.string.double_tap_to_open_content_desc));
            // The tag is set on every bind so the shared click listener selects the entry now
            // shown in this row.
            convertView.setTag(buildings[position]);

            return convertView;
        }
    }

}
