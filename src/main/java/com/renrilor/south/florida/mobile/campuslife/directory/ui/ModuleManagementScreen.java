package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.JsonRecord;
import com.campus.app.core.storage.PropertyStore;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.util.CourseLists;
import com.renrilor.south.florida.mobile.campuslife.common.util.ModuleLists;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.adapters.DraggableListAdapter;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;
import com.renrilor.south.florida.mobile.campuslife.widgets.DraggListView;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

public class ModuleManagementScreen extends AbstractScreen
implements View.OnClickListener, AdapterView.OnItemClickListener
{
	
	/** Layout Manager class for module layout
     */
    private class ModuleLayoutManager extends LinearLayoutManager {

        private ModuleLayoutManager(Context context, int orientation) {
            super(context, orientation, false);
        }

        /**
         * Both directions report as scrollable, whatever the orientation.
         */
        @Override
        public boolean canScrollVertically() {
            return true;
        }

        @Override
        public boolean canScrollHorizontally() {
            return true;
        }
    }
    
    /**
     * Module list adapter
     */
    private class ModuleListAdapter
    extends BaseAdapter
    {
        final int noSelection = -1;             // selected item is none

        List<DirectoryItem> items = null;       // module list in local order

        // Original position of each item by key, so ids survive reordering
        HashMap<String, Integer> positionById = new HashMap<String, Integer> ();

        
        /** Initializes a new adapter instance
         * 
         * param initSet List of items in their initial order
         */
        public ModuleListAdapter(List<DirectoryItem> initSet)
        {
            super();

            items = initSet;

            // Duplicate keys keep only the last index, so two items sharing a key would report the
            // same id.
            for (int n = 0; n < initSet.size(); n++) 
            {
                positionById.put(initSet.get(n).getKey(), n);
            }
        }

        
        /**
         * Returns items in current (possibly reordered) order
         */
        public DirectoryItem[] getItems()
        {
            return items.toArray(new DirectoryItem[0]);
        }
        
        
        /* (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         * @return non-negative count of items in adapter
         */
        
        public int getCount()
        {
            if(items == null){
                return 0;
            }
            
            return items.size();
        }


        /* (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         * @param position
         * @return item at position or null if there aren't any
         */
        
        public Object getItem(int position)
        {
            if(items == null){
                return(null);
            }
            
            return(items.get(position));
        }


        /* (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         * @param position
         * @return position of id of indexed item, or -1 if none
         */
        
        public long getItemId(int position)
        {
            // Ids come from positionById, built from the initial order, so an item keeps the same
            // id wherever a drag moves it. This is what lets hasStableIds return true. Positions
            // at or past the map size get -1.
            long id = -1;

            // get id of indexed item if any

            if ((position >= 0) && (position < positionById.size())) 
            {
                DirectoryItem item = (DirectoryItem) this.getItem(position);
                id = positionById.get(((DirectoryItem) item).getKey());
            }

            return(id);
        }


        /* (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         *
         * @param position Index of view to get
         * @param convertView reference to view being reused, or null
         * @param viewGroup view's parent

         * @return view for indexed item; may be convertView
         */
        
        public View getView(int position, View convertView, ViewGroup viewGroup)
        {
            DirectoryItem item = (DirectoryItem) this.getItem(position);
            
            // Reused rows keep their earlier text, while the enabled state is reset. Only fields
            // with non-blank values are overwritten below.
            if(convertView == null)
            {
                // creating a new cell
                
                convertView = getLayoutInflater().inflate(R.layout.widget_list_item_8, null);
            }
            convertView.setEnabled(true);
            
            // Title for row
            
            String moduleName = (item != null) ? item.getTitle() : null;

            if (!CommonUtils.isBlank(moduleName)) 
            {
                ((TextView) convertView.findViewById(R.id.list_text_id_1)).setText(moduleName);
            }

            // Sub title for row
            if (isExtendedMode()) 
            {
                // In extended mode the item is read without a null check, unlike the title above.
                String category = item.getCategory();

                if (!CommonUtils.isBlank(category)) 
                {
                    ((TextView) convertView.findViewById(R.id.list_text_id_2)).setText(category);

                    // Disable items that we want to show but should not be selectable
                    if (category.equalsIgnoreCase("Notification")
                            || category.equalsIgnoreCase(SideBarActivity.EVENTS_KEY)) 
                    {
                        convertView.setEnabled(false);
                    }
                }
            }
            
            return(convertView);
        }



        
        /* (non-Javadoc)
         * @see android.widget.Adapter#hasStableIds()
         * @return true -> ids don't change when underlying data changes
         */
        
        public boolean hasStableIds()
        {
            return true;
        }

    }   // end of ModuleListAdapter class

    private ModuleListAdapter listAdapter = null;
    private String            campusName  = null ;

    private DraggableListAdapter feedTopAdapter;

    private DraggableListAdapter feedBottomAdapter;

    /** Sets up the module list; only done when shown as a tablet detail screen.
     */
    private void setupModuleList()
    {
        
        // Outside a tablet detail screen, nothing is bound and the lists stay hidden.
        if (!TabletHelper.isTablet(this) || !TabletHelper.isDetailScreen(getIntent())) 
            return;

        if (!isFeedLayout()) {
        // Get the list of unhidden modules

        List<DirectoryItem> items = ModuleLists.getNonHiddenModules();

        // Bind data to list using an adapter

            listAdapter = new ModuleListAdapter(items);
            DraggListView draglv = (DraggListView) findViewById(R.id.dragglist);
            draglv.setVisibility(View.VISIBLE);
            // The drag view gets the same list instance as the adapter, so reordering it changes
            // what getItems returns at save time.
            draglv.setInitialList(items);
            draglv.setAdapter(listAdapter);
            draglv.setOnItemClickListener(this);
            draglv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }
        else {
            setupFeedLayout();
        }
    }

    private void setupFeedLayout() {
        RecyclerView rvTop = (RecyclerView) findViewById(R.id.rvTop);
		RecyclerView rvBottom = (RecyclerView) findViewById(R.id.rvBottom);
        rvTop.setVisibility(View.VISIBLE);
        rvBottom.setVisibility(View.VISIBLE);

        findViewById(R.id.tvFeed).setVisibility(View.VISIBLE);
        findViewById(R.id.tvMenu).setVisibility(View.VISIBLE);

        // The top row scrolls horizontally, and the bottom menu scrolls vertically.
        rvTop.setLayoutManager(new ModuleLayoutManager(this, LinearLayout.HORIZONTAL));
        rvBottom.setLayoutManager(new ModuleLayoutManager(this, LinearLayout.VERTICAL));

		// The top feed row holds courses, while the bottom holds visible modules.
		List<DirectoryItem> items = CourseLists.getTopCourses();

       // Get modules for menu
       List<DirectoryItem> items1 = ModuleLists.getVisibleModules();

       // set up the RecyclerView
       feedTopAdapter = new DraggableListAdapter(this, items, LinearLayout.HORIZONTAL);
       feedBottomAdapter = new DraggableListAdapter(this, items1, LinearLayout.VERTICAL);

       rvTop.setAdapter(feedTopAdapter);
       // Each RecyclerView gets a drag listener from its own adapter, so drops are handled by the
       // list they land on.
       rvTop.setOnDragListener(feedTopAdapter.createDragListener());

       rvBottom.setAdapter(feedBottomAdapter);
       rvBottom.setOnDragListener(feedBottomAdapter.createDragListener());
    }

    /**
     * If the module layout may have changed, saves the changes.
     *
     */
    private void saveModuleLayout()
    {
        if (!isFeedLayout()) {
            // Outside a tablet detail screen no module list is bound here (the phone's list saves
            // its own changes), so there is no new order to save and the stored modules stay.
            if (listAdapter == null)
                return;
            // The two reserved entries are read before the map is cleared, then put back first, so
            // they survive the rewrite even though the list does not show them.
            DirectoryItem contentP = PushNotificationStateStore.courseContextsByKey.get(Analytics.TRACK_ABOUT);
            DirectoryItem contentN = PushNotificationStateStore.courseContextsByKey.get(Analytics.TRACK_NOTIFICATIONS);


            // Remove old values and add in new, using new order

            PushNotificationStateStore.courseContextsByKey.clear();

            if (contentP != null) {
                PushNotificationStateStore.courseContextsByKey.put(contentP.getKey(), contentP);
            }
            if (contentN != null) {
                PushNotificationStateStore.courseContextsByKey.put(contentN.getKey(), contentN);
            }


            // Positions are 1-based, in the current dragged order. Three rows get positions 1, 2
            // and 3, whatever their original order.
            int      position = 0;
            for (DirectoryItem item : listAdapter.getItems()) {
                item.setInt("position", ++position);                    // new relative position in list
                PushNotificationStateStore.courseContextsByKey.put(item.getKey(), item);
                // Each category is added at most once.
                if (!PushNotificationStateStore.visitedKeys.contains(item.getCategory()))
                    PushNotificationStateStore.visitedKeys.add(item.getCategory());
            }

            // persist layout and make sure our local list matches persistent store

            if (!CommonUtils.isBlank(campusName)) {
                String institutionName = Util.getInstitutionName(campusName);
                // The key suffix is the institution name with spaces removed. For example, "North
                // Campus" gives "_NorthCampus", and a blank name gives no suffix.
                String postfix = CommonUtils.isBlank(institutionName) ? "" : "_" + institutionName.replace(" ", "");
                PropertyStore.getInstance().setTable("com.dub.app.vanilla.local_icon_modules" + postfix,
                        PushNotificationStateStore.courseContextsByKey);
                // The per-institution default table is seeded only when it does not exist yet. It
                // is built from the shared, unsuffixed default table, or left empty if that table
                // is missing.
                if (PropertyStore.getInstance().getTable("com.dub.app.vanilla.default_local_icon_modules" + postfix) == null) {
                    Hashtable defaultModules = new Hashtable();

                    Hashtable<String, Hashtable> itemHashTable = PropertyStore.getInstance().getTable("com.dub.app.vanilla.default_local_icon_modules");
                    if (itemHashTable != null) {
                        Enumeration<Hashtable> iterEnum = itemHashTable.elements();
                        while (iterEnum.hasMoreElements()) {
                            // Stored entries are raw tables, so each one is wrapped and converted
                            // back to an item before being keyed again.
                            DirectoryItem item = DirectoryItem.wrap(new JsonRecord((iterEnum.nextElement())));
                            defaultModules.put(item.getKey(), item);
                        }
                    }
                    PropertyStore.getInstance().setTable("com.dub.app.vanilla.default_local_icon_modules" + postfix, defaultModules);
                }
            } else {
                // Without a campus name, the layout is saved under the unsuffixed key.
                PropertyStore.getInstance().setTable("com.dub.app.vanilla.local_icon_modules", PushNotificationStateStore.courseContextsByKey);
            }
            PushNotificationStateStore.isCrashReportingEnabled = true;
        }
        else {
            // The feed layout keeps nothing here. Saving only records that the feed was
            // configured.
            markFeedConfigured();
			PushNotificationStateStore.isSearchActive = true;
        }
    }
    private void markFeedConfigured() {
        getSharedPreferences("com.dub.app.vanilla.push_service", MODE_PRIVATE).edit().putBoolean("key_feed_configured", true).apply();
    }

    /**
     * The layout name is chosen with rising precedence: module settings, then the user's saved
     * layout, then the intent extra. A non-null intent extra wins even when blank, and a blank
     * name is then treated as not feed.
     */
    /**
     * Extended mode shows each module's category under its title; categories are only meaningful
     * in the side bar layout, where they group the modules.
     */
    private boolean isExtendedMode() {
        return CommonUtil.isSidebarLayout(this);
    }

    private boolean isFeedLayout() {
        String layoutName = null;

        if (ModuleConfig.moduleSettings.getResource() != null)
            layoutName = ModuleConfig.moduleSettings.getResource().getString("designLayout");

        String userLayout = Util.getUserLayout(this);
        if (!CommonUtils.isBlank(userLayout)) {
            layoutName = userLayout;
        }

        if (getIntent() != null && getIntent().getExtras() != null) {
            String intentLayoutName = getIntent().getExtras().getString("com.dub.app.vanilla.app.design.layout");
            if (intentLayoutName != null)
            {
                layoutName = intentLayoutName;
            }
        }

        return !CommonUtils.isBlank(layoutName) && layoutName.equalsIgnoreCase("FeedLayout");
    }

    public void onClick(View view)
    {
        switch (view.getId()) 
        {
            case R.id.module_mgm_cancel_button_id:
                finish();
                return;
            // The layout is saved before the screen closes, so the store reflects the new order by
            // the time the previous screen resumes.
            case R.id.module_mgm_yes_button_id:
                saveModuleLayout();
                finish();
                return;
            case R.id.header_button_left_id:
            case R.id.action_header_navigation_id:
                    onBackPressed();
                break;
            // A tap on the dim frame around the modal closes it without saving.
            case R.id.tablet_modal_frame:
                // Outside of frame tap
                super.finish();
                return;
            // The content view has its own listener that does nothing, so taps inside the dialog
            // are consumed and do not close it.
            case R.id.tablet_modal_content:
                return;

        }
    }
    

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // This fixed title is set before the header is set up from string resources.
        pageTitle = "Module Management";


        // User interface & initialize module list presentation accordingly

        setContentView(R.layout.screen_list_module_management);
        // A campus passed in the intent takes precedence over the configured name in the local
        // store.
        campusName  = getIntent().getStringExtra("com.dub.app.map_campus_selected");
        if (CommonUtils.isBlank(campusName)) {
            campusName = PropertyStore.getInstance().getProperty("com.dub.app.config_name");
        }

        // This uses the same tablet-and-detail test as onDestroy, so each acquire is paired with
        // exactly one release.
        if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent())) // modal dialog layout
        {
            TabletHelper.getInstance().acquire();
            setupActionHeader(this.getString(R.string.module_management), this.getString(R.string.close), this);
        }
        else
        {
            setupActionHeader(this.getString(R.string.module_management), this.getString(R.string.settings), this);
        }
        
        // Handle taps on the modal frame and its content

        View tl = findViewById(R.id.tablet_modal_frame);
        View cl = findViewById(R.id.tablet_modal_content);
        
        // Both views exist only in the modal layout. On other layouts they are absent and no
        // listeners are attached.
        if ((tl != null) && (cl != null)) 
        {
            tl.setOnClickListener(this);
            cl.setOnClickListener(this);
        }
    }
    
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent()))
        {
            TabletHelper.getInstance().release();
        }
    }
    

    /* (non-Javadoc)
     * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
     * @param av list that was clicked
     * @param view clicked row view
     * @param position index of clicked row
     * @param id id value for clicked item
     */
    
    public void onItemClick(AdapterView av, View view, int position, long id)
    {
        // The position comes from the list click and indexes the adapter's current order.
        DirectoryItem item = (DirectoryItem) listAdapter.getItem(position);         // get indexed item
        Intent i = new Intent(this, ModuleManagementDetailScreen.class);     // details for this item

        if (!CommonUtils.isBlank(campusName)) {
            i.putExtra("com.dub.app.map_campus_selected", campusName);
        }
        // Only the key is passed, and the detail screen looks the item up by it.
        i.putExtra("key", item.getKey());
        startActivity(i);
    }


    /* (non-Javadoc)
     * @see android.app.Activity#onResume()
     */
    
    protected void onResume() 
    {
        super.onResume();
        // The list is rebuilt on every resume, so edits made in the detail screen show up on
        // return. Unsaved drag order is dropped at that point.
        setupModuleList();
    }
    
    /* (non-Javadoc)
     * @see android.app.Activity#startActivity(android.content.Intent)
     */
    
    public void startActivity(Intent intent)
    {		
        // This delegates to the two-argument form with no options bundle.
        super.startActivity(intent, null);
    }

}
