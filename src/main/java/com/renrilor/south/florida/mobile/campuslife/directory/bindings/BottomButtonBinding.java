/*
 * Gives typed access to the views of the view_bottom_button layout: a card holding a negative and
 * a positive button, each with an image, plus a divider and a guideline. The static id table gives
 * each view a slot, and the constructor has mapBindings fill an array by those slots and casts
 * each entry into a final field. The inflate overloads create the layout and return this binding.
 * The layout binds no variables, so executeBindings only clears the dirty flags that invalidateAll
 * sets and that hasPendingBindings reports.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.bindings;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.constraint.Guideline;
import android.support.v7.widget.CardView;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.renrilor.south.florida.mobile.campuslife.directory.R;

public class BottomButtonBinding extends ViewDataBinding {
    public final CardView cardView;
    public final Button btnNegative;
    public final Button btnPositive;
    public final Guideline mainGuideline;
    public final View divider;
    public final ImageView negativeImage;
    public final ImageView positiveImage;
    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps each view id to its slot in the array built by mapBindings, using slots 1 to 6; slot 0
     * is the root card view.
     */
    private static final SparseIntArray sViewsWithIds;
    /**
     * Non-zero means a rebind is pending; the three binding methods below read and write it only
     * under the instance lock.
     */
    private long mDirtyFlags;

    static {
        sViewsWithIds = new SparseIntArray();
        BottomButtonBinding.sViewsWithIds.put(R.id.img_negative, 1);
        BottomButtonBinding.sViewsWithIds.put(R.id.btn_negative, 2);
        BottomButtonBinding.sViewsWithIds.put(R.id.divider, 3);
        BottomButtonBinding.sViewsWithIds.put(R.id.main_guideline, 4);
        BottomButtonBinding.sViewsWithIds.put(R.id.img_positive, 5);
        BottomButtonBinding.sViewsWithIds.put(R.id.btn_positive, 6);
    }

    public BottomButtonBinding(final DataBindingComponent bindingComponent, final View root) {
        super(bindingComponent, root, 0);
        // Starts with every bit set; invalidateAll at the end of the constructor replaces it with
        // 1.
        this.mDirtyFlags = -1L;
        // The length 7 is one more than the highest slot in sViewsWithIds, so for example
        // R.id.btn_negative lands at index 2 and becomes btnNegative below.
        final Object[] bindings = mapBindings(bindingComponent, root, 7, BottomButtonBinding.sIncludes, BottomButtonBinding.sViewsWithIds);
        (this.cardView = (CardView)bindings[0]).setTag(null);
        this.btnNegative = (Button)bindings[2];
        this.btnPositive = (Button)bindings[6];
        this.mainGuideline = (Guideline)bindings[4];
        this.divider = (View)bindings[3];
        this.negativeImage = (ImageView)bindings[1];
        this.positiveImage = (ImageView)bindings[5];
        // The root tag was cleared once mapping had read it; this stores the binding itself on the
        // root view so it can be found again from that view.
        this.setRootTag(root);
        // Marks the binding dirty and schedules the first executeBindings pass.
        this.invalidateAll();
    }

    public static BottomButtonBinding inflate(final LayoutInflater inflater, final ViewGroup root, final boolean attachToRoot) {
        // Delegates to the four-argument overload with the globally set default binding component.
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }

    public static BottomButtonBinding inflate(final LayoutInflater inflater, final ViewGroup root, final boolean attachToRoot, final DataBindingComponent bindingComponent) {
        // DataBindingUtil inflates the layout and builds the binding for it through this class's
        // constructor, so the cast holds for this layout id.
        return (BottomButtonBinding)DataBindingUtil.inflate(inflater, R.layout.view_bottom_button, root, attachToRoot, bindingComponent);
    }

    @Override
    protected void executeBindings() {
        // Takes the lock so that clearing the flags cannot interleave with invalidateAll; after
        // this hasPendingBindings returns false until the next invalidation.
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

    /**
     * Setting the flags to 1 before requestRebind means any binding pass that the request triggers
     * sees pending work.
     */
    public void invalidateAll() {
        synchronized (this) {
            this.mDirtyFlags = 1L;
        }
        this.requestRebind();
    }
}
