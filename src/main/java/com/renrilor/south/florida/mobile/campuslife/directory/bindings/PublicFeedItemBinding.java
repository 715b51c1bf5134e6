/*
 * Gives typed access to one public feed list item: a swipe-reveal container whose visible layout
 * holds an image, category, title, timestamp, description and two action buttons, and whose hidden
 * part is the included swipe layout with its own binding. The static block registers that include
 * at slot 1 and the plain views at slots 2 to 14, and the constructor casts the mapped array into
 * fields and links the child binding. Each of executeBindings, hasPendingBindings and
 * invalidateAll acts on this binding and then forwards to the child, so both rebind together.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.bindings;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.constraint.Barrier;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.support.v7.widget.AppCompatTextView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.chauthai.swipereveallayout.SwipeRevealLayout;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

public class PublicFeedItemBinding extends ViewDataBinding {
    public final Button actionOneButton;
    public final Button actionTwoButton;
    public final View buttonSeparator;
    public final AppCompatTextView feedCategoryLabel;
    public final AppCompatTextView feedDescription;
    public final AppCompatTextView feedTimestamp;
    public final AppCompatTextView feedTitle;
    public final ConstraintLayout feedVisibleLayout;
    public final Guideline centerGuideline;
    public final SwipePublicFeedItemBinding swipeItemBinding;
    public final Barrier imageBarrier;
    public final ImageView feedImage;
    public final View separator;
    public final SwipeRevealLayout swipeRevealLayout;
    public final View divider;
    private static final IncludedLayouts sIncludes;
    /**
     * Slots start at 2 because slot 0 is the root and slot 1 is taken by the included layout.
     */
    private static final SparseIntArray sViewsWithIds;
    /**
     * Uses bit value 2 when invalidated rather than the 1 used by the other bindings here.
     */
    private long mDirtyFlags;

    static {
        (sIncludes = new IncludedLayouts(15)).setIncludes(0, new String[] { "layout_swipe_public_feed_item" }, new int[] { 1 }, new int[] { R.layout.layout_swipe_public_feed_item });
        (sViewsWithIds = new SparseIntArray()).put(R.id.feed_visible_layout, 2);
        PublicFeedItemBinding.sViewsWithIds.put(R.id.img_feed, 3);
        PublicFeedItemBinding.sViewsWithIds.put(R.id.img_barrier, 4);
        PublicFeedItemBinding.sViewsWithIds.put(R.id.feed_category_label, 5);
        PublicFeedItemBinding.sViewsWithIds.put(R.id.feed_title, 6);
        PublicFeedItemBinding.sViewsWithIds.put(R.id.feed_timestamp, 7);
        PublicFeedItemBinding.sViewsWithIds.put(R.id.view3, 8);
        PublicFeedItemBinding.sViewsWithIds.put(R.id.feed_description, 9);
        PublicFeedItemBinding.sViewsWithIds.put(R.id.guideline_center, 10);
        PublicFeedItemBinding.sViewsWithIds.put(R.id.btn_action_one, 11);
        PublicFeedItemBinding.sViewsWithIds.put(R.id.button_separator, 12);
        PublicFeedItemBinding.sViewsWithIds.put(R.id.btn_action_two, 13);
        PublicFeedItemBinding.sViewsWithIds.put(R.id.separator, 14);
    }

    public PublicFeedItemBinding(final DataBindingComponent bindingComponent, final View root) {
        // The third argument is 1 here, where the other bindings in these files pass 0.
        super(bindingComponent, root, 1);
        this.mDirtyFlags = -1L;
        // Length 15 spans the root, the include at index 1 and the 13 ids, so R.id.btn_action_two
        // fills index 13 and becomes actionTwoButton.
        final Object[] bindings = mapBindings(bindingComponent, root, 15, PublicFeedItemBinding.sIncludes, PublicFeedItemBinding.sViewsWithIds);
        this.actionOneButton = (Button)bindings[11];
        this.actionTwoButton = (Button)bindings[13];
        this.buttonSeparator = (View)bindings[12];
        this.feedCategoryLabel = (AppCompatTextView)bindings[5];
        this.feedDescription = (AppCompatTextView)bindings[9];
        this.feedTimestamp = (AppCompatTextView)bindings[7];
        this.feedTitle = (AppCompatTextView)bindings[6];
        this.feedVisibleLayout = (ConstraintLayout)bindings[2];
        this.centerGuideline = (Guideline)bindings[10];
        // Index 1 holds the child binding created for the included layout, not a view, which is
        // why it casts to a binding class.
        this.swipeItemBinding = (SwipePublicFeedItemBinding)bindings[1];
        // Links the child to this binding as its container, so the child's rebinds are driven
        // through this item rather than on their own.
        this.setContainedBinding(this.swipeItemBinding);
        this.imageBarrier = (Barrier)bindings[4];
        this.feedImage = (ImageView)bindings[3];
        this.separator = (View)bindings[14];
        (this.swipeRevealLayout = (SwipeRevealLayout)bindings[0]).setTag(null);
        this.divider = (View)bindings[8];
        this.setRootTag(root);
        // Sets flag 2, invalidates the child as well and schedules the first pass.
        this.invalidateAll();
    }

    public static PublicFeedItemBinding inflate(final LayoutInflater inflater, final ViewGroup root, final boolean attachToRoot) {
        // Delegates with the globally set default binding component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static PublicFeedItemBinding inflate(final LayoutInflater inflater, final ViewGroup root, final boolean attachToRoot, final DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates item_public_feed and builds this binding, including the child
        // for the included layout.
        return (PublicFeedItemBinding)DataBindingUtil.inflate(inflater, R.layout.item_public_feed, root, attachToRoot, bindingComponent);
    }

    @Override
    protected void executeBindings() {
        // The flag is cleared before the child runs, and that child work happens outside the lock.
        synchronized (this) {
            final long dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
        // Runs the child's pending bindings as part of this pass, so one pass from this item
        // refreshes both layouts.
        ViewDataBinding.executeBindingsOn(this.swipeItemBinding);
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Answers true at once for this binding's own flag and releases the lock before asking
            // the child.
            if (this.mDirtyFlags != 0L) {
                return true;
            }
        }
        // With no own work pending, the item still counts as dirty while its child has pending
        // bindings.
        return this.swipeItemBinding.hasPendingBindings();
    }

    public void invalidateAll() {
        synchronized (this) {
            // Set before the child is invalidated, so both report pending work by the time
            // requestRebind runs.
            this.mDirtyFlags = 2L;
        }
        this.swipeItemBinding.invalidateAll();
        this.requestRebind();
    }
}
