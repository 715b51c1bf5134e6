/*
 * Gives typed access to the views of the public feed screen layout: a swipe-to-refresh list, a
 * configure group and a sync group of image, title and description, a configure button, a
 * floating-action-menu coordinator, a bottom button menu and a no-result text. The static table
 * assigns each of those views a slot from 1 to 14, and the constructor casts the array from
 * mapBindings into one final field per slot, with slot 0 as the root ConstraintLayout. No inflate
 * helper appears here, so instances come only through the constructor. The layout binds no
 * variables, so the dirty flag exists only to report and clear pending rebinds.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.bindings;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Group;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.feeds.custom.BottomButtonView;
import com.renrilor.south.florida.mobile.campuslife.widgets.fab.DubLabFabButtonCoordinator;

public class ConfigurePublicFeedBinding extends ViewDataBinding {
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * View id to array slot; the slots here run 1 to 14 and must match the casts in the
     * constructor, or a view is cast to the wrong type.
     */
    private static final SparseIntArray sViewsWithIds;
    public final BottomButtonView bottomTabMenu;
    public final Button btnConfigure;
    public final TextView configureDescription;
    public final TextView configureTitle;
    public final Group configureGroup;
    public final DubLabFabButtonCoordinator fabMenuCoordinator;
    public final RecyclerView publicFeedRecycler;
    public final Group syncGroup;
    public final ImageView configureImage;
    public final ImageView syncImage;
    public final TextView syncDescription;
    public final TextView syncTitle;
    public final TextView noResultText;
    public final SwipeRefreshLayout swipeRefresh;
    /**
     * Kept private because callers reach the screen through the named child views; only its tag is
     * changed here.
     */
    private final ConstraintLayout rootLayout;
    /**
     * Non-zero while a rebind is pending; executeBindings resets it to 0.
     */
    private long mDirtyFlags;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.swipe_refresh, 1);
        sViewsWithIds.put(R.id.recycler_public_feed, 2);
        sViewsWithIds.put(R.id.group_configure, 3);
        sViewsWithIds.put(R.id.img_configure, 4);
        sViewsWithIds.put(R.id.configure_public_feed_title, 5);
        sViewsWithIds.put(R.id.configure_public_feed_description, 6);
        sViewsWithIds.put(R.id.btn_configure, 7);
        sViewsWithIds.put(R.id.img_sync, 8);
        sViewsWithIds.put(R.id.sync_title, 9);
        sViewsWithIds.put(R.id.sync_description, 10);
        sViewsWithIds.put(R.id.group_sync, 11);
        sViewsWithIds.put(R.id.feed_view_fab_menu_coordinator, 12);
        sViewsWithIds.put(R.id.bottom_tab_menu, 13);
        sViewsWithIds.put(R.id.no_result_found, 14);
    }

    public ConfigurePublicFeedBinding(final DataBindingComponent bindingComponent, final View root) {
        super(bindingComponent, root, 0);
        // All bits set until invalidateAll replaces the value with 1 at the end of the
        // constructor.
        this.mDirtyFlags = -1L;
        // Length 15 covers slot 0 for the root plus the 14 ids, so for example
        // R.id.no_result_found fills index 14, which becomes noResultText below.
        final Object[] bindings = mapBindings(bindingComponent, root, 15, ConfigurePublicFeedBinding.sIncludes, ConfigurePublicFeedBinding.sViewsWithIds);
        this.bottomTabMenu = (BottomButtonView)bindings[13];
        this.btnConfigure = (Button)bindings[7];
        this.configureDescription = (TextView)bindings[6];
        this.configureTitle = (TextView)bindings[5];
        // The floating-action-menu coordinator and the bottom menu at index 13 are app classes, so
        // mapBindings hands them over already inflated as those types.
        this.fabMenuCoordinator = (DubLabFabButtonCoordinator)bindings[12];
        this.configureGroup = (Group)bindings[3];
        this.syncGroup = (Group)bindings[11];
        this.configureImage = (ImageView)bindings[4];
        this.syncImage = (ImageView)bindings[8];
        (this.rootLayout = (ConstraintLayout)bindings[0]).setTag(null);
        this.noResultText = (TextView)bindings[14];
        this.publicFeedRecycler = (RecyclerView)bindings[2];
        this.swipeRefresh = (SwipeRefreshLayout)bindings[1];
        this.syncDescription = (TextView)bindings[10];
        this.syncTitle = (TextView)bindings[9];
        // Stores this binding on the root view so it can later be looked up from that view.
        this.setRootTag(root);
        // Schedules the first binding pass, which only clears the flag.
        this.invalidateAll();
    }

    @Override
    protected void executeBindings() {
        // The lock pairs with the one in invalidateAll so a reset cannot hide an invalidation made
        // at the same time.
        synchronized (this) {
            final long dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        // Reports true from construction until the first executeBindings pass clears the flag.
        synchronized (this) {
            return this.mDirtyFlags != 0L;
        }
    }

    /**
     * Sets the single flag bit and asks the framework to run executeBindings.
     */
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }
        this.requestRebind();
    }
}
