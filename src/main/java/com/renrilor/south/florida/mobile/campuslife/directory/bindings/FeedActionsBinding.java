/*
 * Gives typed access to the views of a feed actions layout: a header, a scroll view with its inner
 * linear container, and a bottom button view holding the actions. The constructor maps them by the
 * slots in the static table, with the root ConstraintLayout at slot 0. As in the other bindings
 * here, no variables are bound, so the dirty flag only tracks whether a rebind is still pending.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.bindings;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.feeds.custom.BottomButtonView;

public class FeedActionsBinding extends ViewDataBinding {
    public final BottomButtonView actionButtons;
    public final View header;
    public final ScrollView mainScroll;
    public final LinearLayout mainScrollContainer;
    private final ConstraintLayout rootLayout;
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Slots 1 to 4, one per id; the constructor casts each slot to its view type.
     */
    private static final SparseIntArray sViewsWithIds;
    private long mDirtyFlags;

    static {
        sViewsWithIds = new SparseIntArray();
        FeedActionsBinding.sViewsWithIds.put(R.id.header, 1);
        FeedActionsBinding.sViewsWithIds.put(R.id.main_scroll, 2);
        FeedActionsBinding.sViewsWithIds.put(R.id.main_scroll_container, 3);
        FeedActionsBinding.sViewsWithIds.put(R.id.action_buttons, 4);
    }

    public FeedActionsBinding(final DataBindingComponent bindingComponent, final View root) {
        super(bindingComponent, root, 0);
        this.mDirtyFlags = -1L;
        // Length 5 is the root at index 0 plus the four ids, so R.id.action_buttons fills index 4
        // and becomes actionButtons.
        final Object[] bindings = mapBindings(bindingComponent, root, 5, FeedActionsBinding.sIncludes, FeedActionsBinding.sViewsWithIds);
        this.actionButtons = (BottomButtonView)bindings[4];
        this.header = (View)bindings[1];
        this.mainScroll = (ScrollView)bindings[2];
        this.mainScrollContainer = (LinearLayout)bindings[3];
        (this.rootLayout = (ConstraintLayout)bindings[0]).setTag(null);
        this.setRootTag(root);
        // Sets the flag to 1 and requests a rebind; executeBindings then returns it to 0.
        this.invalidateAll();
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            final long dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // True from invalidation until the next executeBindings run.
            return this.mDirtyFlags != 0L;
        }
    }

    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }
        this.requestRebind();
    }
}
