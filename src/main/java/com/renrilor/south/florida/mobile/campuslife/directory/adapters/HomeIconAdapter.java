/*
 * Builds the home screen's icon cells, either as one page of a pager grid or as a full list,
 * depending on which constructor ran. In pager mode every page reports exactly columns cells, and
 * setPage picks which slice of items they show, with empty slots filled by transparent
 * placeholders. Each getView creates a fresh icon view inside a RelativeLayout. It also starts a
 * badge update for a dismissible item and a thumbnail download for an icon not yet fetched.
 * notifyDataSetChanged reloads the items from the screen before refreshing.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;

import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.common.model.LaunchConfig;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.HomeScreen;
import com.renrilor.south.florida.mobile.campuslife.tasks.ThumbnailTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.renrilor.south.florida.mobile.campuslife.widgets.BadgeView;
import com.renrilor.south.florida.mobile.campuslife.widgets.FieldHomeIcon;

import java.util.ArrayList;
import java.util.List;

public class HomeIconAdapter extends BaseAdapter {
    /**
     * Cells per pager page: 9, or 12 when the screen is tall and shows no sponsor.
     */
    private int columns = 9;
    private ArrayList<LaunchConfig> items = new ArrayList<LaunchConfig>();
    private HomeScreen screen;
    private int page;
    private int layoutMode;

    public HomeIconAdapter(final HomeScreen screen, final ArrayList<LaunchConfig> items){
        this.screen = screen;
        // The caller's list is kept as is, so notifyDataSetChanged later clears and refills that
        // same list; the list constructor below copies it instead.
        this.items = items;
        layoutMode = R.id.home_pager_id;
        page = 1;
        if(this.screen.isTallScreen() && !this.screen.hasSponsor())
            columns = 12;
    }

    public HomeIconAdapter(final HomeScreen screen, final List<LaunchConfig> items) {
        this.screen = screen;
        this.items = new ArrayList<LaunchConfig>(items);
        layoutMode = R.id.home_list_id;
        page = 1;
        if(this.screen.isTallScreen() && !this.screen.hasSponsor())
            columns = 12;
    }

    /**
     * Pages are 1-based, and setPage does not refresh, so the caller must notify for the new page
     * to show.
     */
    public void setPage(int page){
        this.page = page;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each position.
        return false;
    }

    @Override
    public int getCount() {

        int count = items.size();
        // The list shows every item, a pager page always has a full set of cells
        if(layoutMode == R.id.home_list_id)
            count = items.size();
        else
            count = columns;
        return  count;

    }

    @Override
    public Object getItem(final int position) {
        // In pager mode the index is offset by the earlier pages: with 9 columns, page 2 and
        // position 3 read item 12.
        int index = layoutMode == R.id.home_list_id ?  position : (page -1) * columns + position;

        if(index < items.size()) {
            return items.get(index);
        }
        else {
            // Positions past the end get a placeholder with a transparent icon and the position as
            // its color index, which keeps the last page's grid full.
            int colorIndex = position;
            LaunchConfig launchConfig = new LaunchConfig(null,
                    null,
                    R.drawable.transparent, colorIndex,
                    false, null, null, null,null, null);
            return launchConfig;
        }
    }

    @Override
    public long getItemId(final int position) {
        long id = layoutMode == R.id.home_list_id ? position : page * position;
        return id < items.size() ? id :  position;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // A new FieldHomeIcon and wrapper are built on every call; convertView is not reused.
        final LaunchConfig config = (LaunchConfig) getItem(position);
        View container;
        FieldHomeIcon iconView;

        iconView = new FieldHomeIcon(screen, config, layoutMode) {
                @Override
                protected boolean isWideScreen() {
                    return HomeScreen.showBackground;
                }
            };
        iconView.setContentDescription(config.name + " ? " + screen.getString(R.string.double_tap_to_open_content_desc));
        iconView.setOnClickListener(screen);

        // adds a relative layout to the grid cell in order to support badges.
        RelativeLayout layout = new RelativeLayout(parent.getContext());
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT, AbsListView.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(params);
        layout.addView(iconView);
        container = layout;

        if(config.dismissible) {
            BadgeView badgeView = (BadgeView) iconView.findViewById(R.id.badge_view_id);

            if (badgeView == null) {
                badgeView = new BadgeView(parent.getContext(), iconView);
                badgeView.setId(R.id.badge_view_id);
                // The badge margin is 55 in list mode and 5 in the grid.
                badgeView.setBadgeMargin(layoutMode == R.id.home_list_id ? 55 : 5);
                badgeView.setBadgeBackground(1);
                badgeView.setTextSize(12);
                badgeView.setBadgeBackgroundColor(Style.getModuleBadgeBackgroundColor(parent.getContext()));
                badgeView.setTextColor(Style.getModuleBadgeTextColor(screen));
            }

            // The badge is keyed by titleBar when it is set, otherwise by iconUrl.
            new HomeScreen.BadgeUpdateTask(badgeView, !CommonUtils.isBlank(config.titleBar) ? config.titleBar : config.iconUrl, screen, iconView, config.name).execute();
        }

        // A thumbnail is fetched only when all three hold: the icon has an image name, the bitmap
        // cache lacks it, and the matching directory item reports it as not downloaded.
        if(!CommonUtils.isBlank(config.subtitle) && PushNotificationStateStore.bitmapCache.get(config.subtitle) == null){
            DirectoryItem item = PushNotificationStateStore.courseContextsByKey.get(config.iconUrl);

            if (item != null && !item.isImageDownloaded()) {
                // load the icon, as it has not been downloaded yet
                new ThumbnailTask(screen, config, screen.pagerAdapter, screen.listContainer).executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
            }
        }
        return container;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isEnabled(int position) {
        int currentPageSize = items.size() - (columns * (page -1));
        return currentPageSize < items.size();
    }

    @Override
    public void notifyDataSetChanged() {
        if(items != null) {
            items.clear();
            // Every refresh replaces the items with screen.loadModules(), so edits made directly
            // to the list do not survive it.
            items.addAll(screen.loadModules());
        }
        super.notifyDataSetChanged();
    }
}
