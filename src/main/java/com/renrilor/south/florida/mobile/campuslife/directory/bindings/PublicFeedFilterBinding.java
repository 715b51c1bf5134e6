/*
 * Gives typed access to the views of the item_public_feed_filter layout: a title with a main
 * switch, two box containers split by a guideline, and a plain view. The static table assigns the
 * six ids to slots 1 to 6, and the constructor casts the array from mapBindings into the fields,
 * with the root ConstraintLayout at slot 0. The inflate overloads let a caller create the layout
 * with this binding attached. Nothing is bound to variables, so executeBindings just clears the
 * pending flag set by invalidateAll.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.bindings;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Guideline;
import android.support.v7.widget.SwitchCompat;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.directory.R;

public class PublicFeedFilterBinding extends ViewDataBinding {
    public final LinearLayout box1Layout;
    public final LinearLayout box2Layout;
    public final SwitchCompat feedMainSwitch;
    public final TextView feedMainTitle;
    public final Guideline guideline50;
    private final ConstraintLayout rootLayout;
    public final View view4;
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Id to slot map; box1 and box2 take slots 5 and 6, which the constructor casts to
     * LinearLayout.
     */
    private static final SparseIntArray sViewsWithIds;
    /**
     * Non-zero while a rebind is pending, changed only under the instance lock after construction.
     */
    private long mDirtyFlags;

    static {
        sViewsWithIds = new SparseIntArray();
        PublicFeedFilterBinding.sViewsWithIds.put(R.id.feed_main_title, 1);
        PublicFeedFilterBinding.sViewsWithIds.put(R.id.feed_main_switch, 2);
        PublicFeedFilterBinding.sViewsWithIds.put(R.id.view4, 3);
        PublicFeedFilterBinding.sViewsWithIds.put(R.id.guide_50, 4);
        PublicFeedFilterBinding.sViewsWithIds.put(R.id.box1, 5);
        PublicFeedFilterBinding.sViewsWithIds.put(R.id.box2, 6);
    }

    public PublicFeedFilterBinding(final DataBindingComponent bindingComponent, final View root) {
        super(bindingComponent, root, 0);
        this.mDirtyFlags = -1L;
        // Length 7 covers the root at index 0 and six ids, so R.id.guide_50 fills index 4 and
        // becomes guideline50.
        final Object[] bindings = mapBindings(bindingComponent, root, 7, PublicFeedFilterBinding.sIncludes, PublicFeedFilterBinding.sViewsWithIds);
        this.box1Layout = (LinearLayout)bindings[5];
        this.box2Layout = (LinearLayout)bindings[6];
        this.feedMainSwitch = (SwitchCompat)bindings[2];
        this.feedMainTitle = (TextView)bindings[1];
        this.guideline50 = (Guideline)bindings[4];
        (this.rootLayout = (ConstraintLayout)bindings[0]).setTag(null);
        this.view4 = (View)bindings[3];
        this.setRootTag(root);
        // Replaces the all-bits start value with 1 and schedules the first binding pass.
        this.invalidateAll();
    }

    public static PublicFeedFilterBinding inflate(final LayoutInflater inflater, final ViewGroup root, final boolean attachToRoot) {
        // Uses the default binding component, which may be null if none was ever set.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static PublicFeedFilterBinding inflate(final LayoutInflater inflater, final ViewGroup root, final boolean attachToRoot, final DataBindingComponent bindingComponent) {
        // When attachToRoot is true, the inflated layout is added to root, which must then be
        // non-null.
        return (PublicFeedFilterBinding)DataBindingUtil.inflate(inflater, R.layout.item_public_feed_filter, root, attachToRoot, bindingComponent);
    }

    @Override
    protected void executeBindings() {
        // Reset under the lock so that an invalidateAll arriving at the same moment is not lost
        // between the read and the write.
        synchronized (this) {
            final long dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return this.mDirtyFlags != 0L;
        }
    }

    public void invalidateAll() {
        // Flag 1 is the only bit this binding uses.
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }
        this.requestRebind();
    }
}
