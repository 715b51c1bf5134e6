/*
 * Gives typed access to the hidden swipe layout of a public feed item: a delete button with its
 * text, a mark-read button with its text, the two groups that wrap them, a guideline and a
 * separator. In these files it is built as the included layout of the feed item binding, which
 * links it as a contained binding and drives its executeBindings, hasPendingBindings and
 * invalidateAll calls. The constructor maps the views by the static slot table, with the root
 * ConstraintLayout at slot 0. No variables are bound, so the dirty flag only records whether a
 * rebind is pending.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.bindings;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.constraint.ConstraintLayout;
import android.support.constraint.Group;
import android.support.constraint.Guideline;
import android.support.v7.widget.AppCompatTextView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.ImageView;

import com.renrilor.south.florida.mobile.campuslife.directory.R;

public class SwipePublicFeedItemBinding extends ViewDataBinding {
    public final ImageView deleteButton;
    public final ImageView readButton;
    public final Group deleteGroup;
    public final Group markReadGroup;
    public final Guideline feedGuideline;
    private final ConstraintLayout rootLayout;
    public final View separator;
    public final AppCompatTextView deleteText;
    public final AppCompatTextView readText;
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Id to slot map; the delete views take slots 1 and 2, the read views 5 and 6, and the two
     * groups 7 and 8.
     */
    private static final SparseIntArray sViewsWithIds;
    /**
     * Non-zero while a rebind is pending; the parent item's hasPendingBindings also reads it
     * through this class.
     */
    private long mDirtyFlags;

    static {
        sViewsWithIds = new SparseIntArray();
        SwipePublicFeedItemBinding.sViewsWithIds.put(R.id.btn_feed_delete, 1);
        SwipePublicFeedItemBinding.sViewsWithIds.put(R.id.txt_feed_delete, 2);
        SwipePublicFeedItemBinding.sViewsWithIds.put(R.id.guideline17, 3);
        SwipePublicFeedItemBinding.sViewsWithIds.put(R.id.separator, 4);
        SwipePublicFeedItemBinding.sViewsWithIds.put(R.id.btn_feed_read, 5);
        SwipePublicFeedItemBinding.sViewsWithIds.put(R.id.txt_feed_read, 6);
        SwipePublicFeedItemBinding.sViewsWithIds.put(R.id.group_delete, 7);
        SwipePublicFeedItemBinding.sViewsWithIds.put(R.id.group_mark_read, 8);
    }

    public SwipePublicFeedItemBinding(final DataBindingComponent bindingComponent, final View root) {
        super(bindingComponent, root, 0);
        this.mDirtyFlags = -1L;
        // Length 9 covers the root at index 0 plus eight ids, so R.id.group_mark_read fills index
        // 8 and becomes markReadGroup.
        final Object[] bindings = mapBindings(bindingComponent, root, 9, SwipePublicFeedItemBinding.sIncludes, SwipePublicFeedItemBinding.sViewsWithIds);
        this.deleteButton = (ImageView)bindings[1];
        this.readButton = (ImageView)bindings[5];
        this.deleteGroup = (Group)bindings[7];
        this.markReadGroup = (Group)bindings[8];
        this.feedGuideline = (Guideline)bindings[3];
        (this.rootLayout = (ConstraintLayout)bindings[0]).setTag(null);
        this.separator = (View)bindings[4];
        this.deleteText = (AppCompatTextView)bindings[2];
        this.readText = (AppCompatTextView)bindings[6];
        this.setRootTag(root);
        // Sets the flag to 1 and requests a rebind; the parent item invalidates this binding again
        // when it is invalidated itself.
        this.invalidateAll();
    }

    @Override
    protected void executeBindings() {
        // Called directly through the parent's executeBindingsOn; the lock keeps this reset from
        // interleaving with invalidateAll.
        synchronized (this) {
            final long dirtyFlags = this.mDirtyFlags;
            this.mDirtyFlags = 0L;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            // Stays true until a binding pass clears the flag, which keeps the parent item
            // reporting pending work as well.
            return this.mDirtyFlags != 0L;
        }
    }

    /**
     * Both the parent item and this class's constructor call this, and each call sets the flag
     * back to 1.
     */
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }
        this.requestRebind();
    }
}
