/*
 * Builds an expandable floating action button menu. A main button is added when inflation
 * finishes. The menu items are LinearLayouts, each holding a small button and an optional label,
 * and they are keyed by their drawable id. Tapping the main button, or calling toggleMenu, flips
 * the expanded flag, rotates and retints the main icon, and slides each item up by an offset based
 * on its stacking index, or back to zero. Items with labels also run layout transitions: the label
 * appears after the item slides up and disappears before it slides down. The animating flag blocks
 * further toggles until an item's animation-end callback clears it. Registered listeners hear
 * about toggles and item clicks.
 */
package com.renrilor.south.florida.mobile.campuslife.widgets.fab;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.LayoutTransition;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.design.widget.FloatingActionButton;
import android.support.graphics.drawable.ArgbEvaluator;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPropertyAnimatorListenerAdapter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

@SuppressLint("RestrictedApi")
public class DubLabFabButtonCoordinator extends FrameLayout implements View.OnClickListener {

    /**
     * Callback interface used to get callbacks for fab button toggle.
     */
    public interface OnMenuToggleListener {
        void onToggle(boolean expanded);
    }

    /**
     * Callback interface used to get notified for menu item click.
     */
    public interface OnMenuItemClickListener {
        void onItemClick(FloatingActionButton fab, int actionId);
    }

    /**
     * Lets a caller veto a toggle. When shouldIntercept returns true, onClick skips both the flip
     * and the animations and only reports the current, unchanged state to the toggle listener.
     */
    public interface FabInterceptor {
        /**
         * Called when the floating action button array is about to be shown or hidden
         *
         * @param isExpanded: true when array is expanded
         * @return true when we should bypass the transition, false when the floating action array
         * should act normally.
         */
        boolean shouldIntercept(boolean isExpanded);
    }

    /**
     * Accessibility labels keyed by drawable id. Items look up their description here when they
     * are added or given a new icon, and get an empty string when no label exists.
     */
    private SparseArray<String> contentDescriptions;
    private int inactiveColor;
    private int activeColor;
    /**
     * Item containers keyed by the drawable id passed when each item was added. Used to refuse
     * duplicates and to find items for icon updates and removal.
     */
    private SparseArray<LinearLayout> menuItems = new SparseArray<>();
    private boolean expanded;
    private LayoutInflater inflater;
    private FloatingActionButton fab;
    private final LinearInterpolator interpolator = new LinearInterpolator();
    /**
     * Counts the item children visited during one toggle. onClick resets it to 0 and animateChild
     * increments it before using it, so the first item slides with index 1.
     */
    private int animationIndex = 1;
    private OnMenuToggleListener fabClickHandler;
    private OnMenuItemClickListener menuItemClickListener;
    private FabInterceptor fabInterceptor;
    /**
     * Set when a toggle starts and cleared by an item's animation end; while it is set, onClick
     * ignores clicks.
     */
    private boolean animating;
    private int itemInset;
    /**
     * Read from the view attributes. It enlarges the main and item buttons and leaves the main
     * button without a click listener.
     */
    private boolean bigFab;
    private int itemMargin;

    /**
     * Reads no attributes, so bigFab stays false.
     */
    public DubLabFabButtonCoordinator(Context context) {
        super(context);
        init();
    }

    public DubLabFabButtonCoordinator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Attributes are read here so that bigFab is already known when onFinishInflate builds the
        // main button.
        readAttributes(context, attrs);
        init();
        rotateBackward = AnimationUtils.loadAnimation(context, R.anim.rotate_backward);
        rotateForward = AnimationUtils.loadAnimation(context, R.anim.rotate_forward);
    }

    /**
     * Returns how far above its rest position an item sits. The value is the main button's height
     * minus the view's height, plus index times (view height + inset), minus the margin. For
     * example, a 56 px main button, a 40 px item button, inset 8, margin 4 and index 2 give 16 +
     * 96 - 4 = 108; callers negate it to move the item upward. It reads laid-out heights, so
     * layout must already have happened.
     */
    private int computeOffset(View view, int animationIndex) {
        int fabHeightMinusView = (fab.getHeight() - view.getHeight());
        int heightOfViewTimesIndex = (view.getHeight() * animationIndex) + (animationIndex * itemInset);

        return fabHeightMinusView + heightOfViewTimesIndex - itemMargin;
    }

    /**
     * The listener reports the item's drawable id, not a position. It reads the handler at click
     * time, so a handler set after the item was added is still used.
     */
    private View.OnClickListener createItemClickListener(final FloatingActionButton fab, final int index) {
        return v -> {
            if (menuItemClickListener != null) {
                menuItemClickListener.onItemClick(fab, index);
            }
        };
    }

    /**
     * Only styleable index 0 is handled, read as the bigFab flag with a default of false; any
     * other index is ignored. The array is recycled once reading is done.
     */
    private void readAttributes(Context context, AttributeSet attributeSet) {
        TypedArray a = context.obtainStyledAttributes(attributeSet, R.styleable.DubLabFabButtonCoordinator);
        final int N = a.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = a.getIndex(i);
            switch (attr) {
                case 0:
                    bigFab = a.getBoolean(attr, false);
                    break;
            }
        }
        a.recycle();
    }

    private Animation rotateBackward;
    private Animation rotateForward;

    /**
     * Runs after expanded has already been flipped. When expanding, the tint animates from
     * activeColor to inactiveColor over 500 ms; when collapsing, the reverse. The icon is swapped
     * only at the end: to the close icon filtered with activeColor, or to the menu icon filtered
     * with inactiveColor.
     */
    private void animateFabToggle(final FloatingActionButton floatingActionButton) {
        int finalColor = (expanded ? activeColor : inactiveColor);
        int toColor = (expanded ? inactiveColor : activeColor);

        ValueAnimator animator =
                ValueAnimator.ofObject(
                        new ArgbEvaluator(),
                        finalColor,
                        toColor);
        animator.setDuration(500);
        animator.addUpdateListener(valueAnimator -> floatingActionButton.setBackgroundTintList(ColorStateList.valueOf((Integer) valueAnimator.getAnimatedValue())));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (expanded) {
                    floatingActionButton.setImageResource(R.drawable.large_close);
                    floatingActionButton.setColorFilter(new PorterDuffColorFilter(activeColor, PorterDuff.Mode.SRC_ATOP));
                } else {
                    floatingActionButton.setImageResource(R.drawable.large_menu_inactive);
                    floatingActionButton.setColorFilter(new PorterDuffColorFilter(inactiveColor, PorterDuff.Mode.SRC_ATOP));
                }
            }
        });
        animator.start();
    }

    private void animateIcon(View fab) {
        // Rotates forward when expanding and backward when collapsing, using the animations loaded
        // in the attribute constructor.
        fab.startAnimation(expanded ? rotateForward : rotateBackward);
    }

    /**
     * Used for items without a label. It translates the container to the negated offset when
     * expanding, or back to 0 when collapsing, over 500 ms with linear timing, then clears the
     * lock.
     */
    private void slideItem(LinearLayout content, View fab, int animationIndex, boolean expanded) {
        float offset = expanded ? -computeOffset(fab, animationIndex) : 0;
        ViewCompat.animate(content)
                .translationY(offset)
                .setInterpolator(interpolator)
                .setDuration(500L)
                .setListener(new ViewPropertyAnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(View view) {
                        animating = false;
                    }
                })
                .start();
    }

    /**
     * The same slide as slideItem. After an expanding slide it shows the label and clears the lock
     * only when the label's layout transition ends. The listener is registered before the
     * visibility change so that transition's end is not missed. The container must have a
     * LayoutTransition.
     */
    private void slideItemWithTransition(final LinearLayout content, final View fab, final View actualViewOfItem, int animationIndex, final boolean expanded) {
        float offset = expanded ? -computeOffset(fab, animationIndex) : 0;
        ViewCompat.animate(content)
                .translationY(offset)
                .setInterpolator(interpolator)
                .setDuration(500L)
                .setListener(new ViewPropertyAnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(View view) {
                        if (expanded) {
                            content.getLayoutTransition().addTransitionListener(new TransitionEndListener(actualViewOfItem, () -> animating = false));
                            actualViewOfItem.setVisibility(VISIBLE);
                        } else {
                            animating = false;
                        }
                    }
                })
                .start();
    }

    /**
     * Collapse path for labelled items: the label is hidden first, and the container slides back
     * to 0 only after the label's transition ends, which then clears the lock. Because a collapse
     * slides to offset 0, the animationIndex value read at that later moment has no effect.
     */
    private void hideItemAfterTransition(final LinearLayout content, final View fab, final View actualViewOfItem) {
        //Attach transaction listener to know when to slide
        content.getLayoutTransition()
                .addTransitionListener(new TransitionEndListener(actualViewOfItem,
                        () -> slideItemWithTransition(content, fab, actualViewOfItem, animationIndex, false)));
        //Hide item
        actualViewOfItem.setVisibility(GONE);
    }

    /**
     * Only LinearLayout children, which are the items, are animated, and the counter advances once
     * per item. Items therefore stack in child order.
     */
    private void animateChild(int index) {
        View child = getChildAt(index);
        if (child instanceof LinearLayout) {
            final LinearLayout content = (LinearLayout) child;
            animationIndex++;//next index in the animation.

            final View fab = content.findViewById(R.id.feed_view_action_item_fab);
            final View actualViewOfItem = content.findViewById(R.id.feed_view_action_item);
            //No text present
            if (actualViewOfItem == null) {
                slideItem(content, fab, animationIndex, expanded);
                //Slide up
            } else if (expanded) {
                slideItemWithTransition(content, fab, actualViewOfItem, animationIndex, true);
                //Slide down after hiding
            } else {
                hideItemAfterTransition(content, fab, actualViewOfItem);
            }
        }
    }

    private void init() {
        // Colours and dimensions are read once here; later changes to the theme or resources do
        // not reach an existing menu.
        this.activeColor = ThemeTint.accentColor(getContext());
        this.inactiveColor = getResources().getColor(R.color.white);
        this.itemInset = (int) getResources().getDimension(R.dimen.feed_view_default_inset);
        this.itemMargin = (int) getResources().getDimension(R.dimen.feed_view_small_button_margin);
        // Pre-seeds labels for four known icons; setItemDescription can add or replace entries
        // later.
        this.contentDescriptions = new SparseArray<String>() {{
            put(R.drawable.filter_inactive, getContext().getString(R.string.feed_accessibility_fab_filter_button));
            put(R.drawable.edit_inactive, getContext().getString(R.string.feed_accessibility_fab_edit_label));
            put(R.drawable.icon_select_all_inactive, getContext().getString(R.string.feed_accessibility_fab_select_add_label));
            put(R.drawable.icon_select_all_active, getContext().getString(R.string.feed_accessibility_fab_deselect_all_label));
        }};
    }

    /**
     * Counts the visible item containers, including one that was just added; addMenuItem uses this
     * count as that item's stacking index.
     */
    private int getLast() {
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof LinearLayout) {
                if (child.getVisibility() == VISIBLE) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Hide the entire menu.
     */
    public void hideMenu() {
        setupChildrenVisibility(GONE);
    }

    /**
     * Add an action item to this menu.
     *
     * @param id drawable id of the item
     */
    public void addMenuItem(int id) {
        // Adding an id that is already present does nothing.
        if (menuItems.get(id) != null) {
            return;//already displaying
        }
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.feed_view_slide_out_menu_item, this, false);
        final FloatingActionButton fab = (FloatingActionButton) linearLayout.findViewById(R.id.feed_view_action_item_fab);

        // This method always drops the label, so items added here take the plain slide path.
        linearLayout.removeView((TextView) linearLayout.findViewById(R.id.feed_view_action_item));

        fab.setImageResource(id);
        fab.setContentDescription(contentDescriptions.get(id, ""));

        menuItems.put(id, linearLayout);

        View.OnClickListener clickHandler = createItemClickListener(fab, id);
        fab.setOnClickListener(clickHandler);
        //Set the whole layout as click able
        linearLayout.setOnClickListener(clickHandler);

        // After being added, the item is moved straight to its expanded position, whatever the
        // current expanded state. With the main button passed as the view, the height difference
        // is 0. For the third visible item, with a 56 px main button, inset 8 and margin 4, the
        // item is moved 3 × 64 - 4 = 188 px up.
        addView(linearLayout);

        // Keeps the main button drawn above items added after it.
        this.fab.bringToFront();
        requestLayout();
        //Position by the number of visible items
        linearLayout.setTranslationY(-computeOffset(this.fab, getLast()));
    }

    /**
     * menuId is the id used when the item was added, and it stays the key after the icon changes;
     * the description follows the new drawable. The id must be present, since the container is
     * used without a null check.
     */
    public void updateItemIcon(int menuId, int newDrawable) {
        LinearLayout container = menuItems.get(menuId);
        final FloatingActionButton button = (FloatingActionButton) container.findViewById(R.id.feed_view_action_item_fab);
        button.setImageResource(newDrawable);
        button.setContentDescription(contentDescriptions.get(newDrawable, ""));
    }

    /**
     * Only affects items added or given a new icon after this call.
     */
    public void setItemDescription(int resId, String description) {
        contentDescriptions.put(resId, description);
    }

    /**
     * Add an action item to this menu.
     *
     * @param label name of the item
     * @param id    drawable id of the item
     */
    public void addMenuItemWithLabel(String label, int id) {
        // Unlike addMenuItem, this sets no initial translation, so the item stays at its rest
        // position until the next toggle slides it.
        if (menuItems.get(id) != null) {
            return;
        }
        LinearLayout linearLayout = (LinearLayout) inflater.inflate(R.layout.feed_view_slide_out_menu_item, this, false);
        final FloatingActionButton fab = (FloatingActionButton) linearLayout.findViewById(R.id.feed_view_action_item_fab);
        TextView textView = (TextView) linearLayout.findViewById(R.id.feed_view_action_item);
        if (TextUtils.isEmpty(label)) {
            linearLayout.removeView(textView);
        } else {
            textView.setText(label);
        }
        // With bigFab, the item button is resized to the default_10_dp dimension in both width and
        // height.
        if (bigFab) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) fab.getLayoutParams();
            params.width = (int) getResources().getDimension(R.dimen.default_10_dp);
            params.height = (int) getResources().getDimension(R.dimen.default_10_dp);
            fab.setLayoutParams(params);
        }

        menuItems.put(id, linearLayout);
        fab.setImageResource(id);
        fab.setContentDescription(contentDescriptions.get(id, ""));

        View.OnClickListener clickHandler = createItemClickListener(fab, id);
        fab.setOnClickListener(clickHandler);
        //Set the whole layout as click able
        linearLayout.setOnClickListener(clickHandler);

        addView(linearLayout);

        this.fab.bringToFront();
        requestLayout();
    }

    /**
     * Show the entire menu.
     */
    public void showMenu() {
        setupChildrenVisibility(VISIBLE);
    }

    /**
     * Remove an action item from the menu.
     *
     * @param id resource id of action item to remove.
     */
    public void removeMenuItem(int id) {
        // The remaining items are restacked on the next toggle, based on their order among the
        // children.
        LinearLayout linearLayout = menuItems.get(id);
        menuItems.remove(id);
        removeView(linearLayout);
    }

    /**
     * Toggle menu expand or collapse.
     */
    public void toggleMenu() {
        // Goes through the same lock and interceptor as a tap; this is the only way to toggle when
        // bigFab leaves the main button without a listener.
        onClick(fab);
    }

    /**
     * Add an action item without label to this menu.
     *
     * @param id The resource id of the item
     */
    public void addUnlabeledMenuItem(int id) {
        // The empty label makes addMenuItemWithLabel remove the label view.
        addMenuItemWithLabel("", id);
    }

    /**
     * @return true if menu is expanded
     */
    public boolean isExpanded() {
        return expanded;
    }


    @Override
    public void onClick(View v) {
        // The checks run in a fixed order: lock, then interceptor, then setting the lock before
        // flipping the state and animating.
        if (animating) return;
        if (fabInterceptor != null && fabInterceptor.shouldIntercept(expanded)) {
            if (fabClickHandler != null) {
                fabClickHandler.onToggle(expanded);
            }
            return;
        } else {
            animating = true;
        }

        // The cast expects a FloatingActionButton; the main button is the only view this listener
        // is attached to.
        FloatingActionButton button = (FloatingActionButton) v;
        expanded = !expanded;
        //Set expanded/collapsed content description
        button.setContentDescription(expanded ?
                getContext().getString(R.string.feed_accessibility_fab_close_label) :
                getContext().getString(R.string.feed_accessibility_fab_menu_label));

        //Animate
        animateIcon(button);
        animateFabToggle(button);
        animationIndex = 0;//reset animation index
        //Collapse or expand items below
        for (int i = 0; i < getChildCount(); i++) {
            animateChild(i);
        }
        if (animationIndex == 0) {
            // No item animated, so no animation end will release the lock.
            animating = false;
        }

        // The listener is told the new state right away, before any animation finishes.
        if (fabClickHandler != null) {
            fabClickHandler.onToggle(expanded);
        }
    }

    @Override
    protected void onFinishInflate() {
        // Turning clipping off lets items translated above the frame's bounds still be drawn.
        setClipChildren(false);
        super.onFinishInflate();

        this.inflater = LayoutInflater.from(getContext());

        FloatingActionButton fab = (FloatingActionButton) inflater.inflate(R.layout.feed_float_action_button, this, false);
        if (bigFab) {
            // With bigFab, the layout params are changed in place before addView, so the new size
            // takes effect when the button is added.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fab.getLayoutParams();
            params.height = (int) getResources().getDimension(R.dimen.onboarding_big_fab_size);
            params.width = (int) getResources().getDimension(R.dimen.onboarding_big_fab_size);
        }
        addView(fab);
        // The main button is looked up by id in the frame, not taken from the inflated reference
        // above.
        this.fab = (FloatingActionButton) findViewById(R.id.floatingActionButton);
        this.fab.setContentDescription(getContext().getString(R.string.feed_accessibility_fab_menu_label));

        ThemeTint.tintFab(this.fab);
        // With bigFab, the main button gets no click listener here.
        if (!bigFab) {
            this.fab.setOnClickListener(this);
        }
    }

    /**
     * Set a callback handler for fab button click events.
     */
    public void setFabButtonClickHandler(OnMenuToggleListener handler) {
        this.fabClickHandler = handler;
    }

    public void setFabButtonInterceptor(FabInterceptor fabInterceptor) {
        this.fabInterceptor = fabInterceptor;
    }

    /**
     * Set a callback handler for menu item click events.
     */
    public void setMenuItemClickHandler(OnMenuItemClickListener handler) {
        this.menuItemClickListener = handler;
    }

    /**
     * Only item containers change visibility; the main button is left alone. Because getLast
     * counts visible items, hiding them also changes the offsets given to items added later.
     */
    private void setupChildrenVisibility(int state) {
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child instanceof LinearLayout) {
                child.setVisibility(state);
            }
        }
    }

    private interface EndCallback {
        void run();
    }

    interface FabTransitionListener extends LayoutTransition.TransitionListener { }

    /**
     * A one-shot listener. It ignores transitions of other views in the container; when the
     * watched view's transition ends, it unregisters itself before running the callback, so the
     * callback fires only once.
     */
    private class TransitionEndListener implements FabTransitionListener {

        private View watchedView;
        private EndCallback onEnd;

        TransitionEndListener(View view, EndCallback onEnd) {
            this.watchedView = view;
            this.onEnd = onEnd;
        }

        @Override
        public void startTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
            // Forwards every transition start to the FabTransitions hook.
            FabTransitions.onTransitionStart(this, transition, container, view, transitionType);
        }

        @Override
        public void endTransition(LayoutTransition transition, ViewGroup container, View view, int transitionType) {
            if (view == watchedView) {
                container.getLayoutTransition().removeTransitionListener(this);
                onEnd.run();
            }
        }
    }
}
