package com.renrilor.south.florida.mobile.campuslife.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.common.events.CodedMessage;
import com.renrilor.south.florida.mobile.campuslife.common.util.ThemeTint;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

import org.greenrobot.eventbus.EventBus;

/**
 * To be used with ViewPager to provide a tab indicator component which give constant feedback as to
 * the user's scroll progress.
 * <p>
 * To use the component, simply add it to your view.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    /**
     * Static, so a new color applies to every instance, and only to tab views created after it is
     * set.
     */
    private static int tabTextColor = Color.WHITE;
    /**
     * Time of the last click that was acted on, used to drop clicks that follow it within one
     * second.
     */
    private long lastClickTime;
    private int scrollOffset;
    private OnTabSelectListener tabSelectListener;
    /**
     * Has an effect only if set before setViewPager, because the tab views are built then.
     */
    private boolean distributeEvenly;  // true gives every tab an equal share of the width.
    private boolean badgeEnabled;
    private int textSize = 14;
    private Typeface textTypeface = Typeface.DEFAULT_BOLD;
    private boolean allCapsDisabled;
    private int screenWidth;
    /**
     * Width and height in dp, taken as right-left and bottom-top, so the default gives a 12x12 dp
     * badge.
     */
    private Rect badgeSize = new Rect(0, 0, 12, 12);
    /**
     * Keyed by tab index and read only while tabs are built, so entries must be stored before
     * setViewPager.
     */
    private SparseArray<String> contentDescriptions = new SparseArray<>();


    /**
     * This is our token to scroll with the ViewPager.
     */
    private ViewPager viewPager;

    /**
     * This is the view which takes care of the details for adding tabs, setting colors, etc.
     */
    private final SlidingTabStrip tabStrip;

    public SlidingTabLayout(Context context) {
        this(context, null);
        initScreenWidth(context);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        initScreenWidth(context);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initScreenWidth(context);

        //  First, we want to disable this visual indicator on our scroll view.
        setHorizontalScrollBarEnabled(false);

        //  Let the tab strip fill the width of the viewport.
        setFillViewport(true);

        // Space kept before the selected tab when scrolling to it
        scrollOffset = (int) (getResources().getDisplayMetrics().density * 24);

        //  Instantiate our Sliding Tab Strip token.
        tabStrip = new SlidingTabStrip(context);
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Creates one tab view for each page of the ViewPager's adapter.
     */
    private void populateTabs() {
        //  We must require a non-null ViewPager to be available for this method.
        final PagerAdapter adapter = this.viewPager.getAdapter();
        final TabClickListener tabClickListener = new TabClickListener();

        //  Iterate over the tabs in the internal adapter.
        for (int i = 0; i < adapter.getCount(); ++i) {
            //  Start by creating the tab view based on our internal adapter.
            View tabView;

            //  And, pull out the titles based on this indexed tab entry.
            CharSequence title = adapter.getPageTitle(i);

            //  If Badge (Count) is enabled, then create the nifty new badge view.
            if (badgeEnabled) {
                tabView = createBadgeTabView(getContext(), title);
            } else {
                //  Now, create the tab text view.
                tabView = createTabTextView(getContext(), title);
            }

            //  We're going to administer text with as much space as possible...
            //  ...only if we really should.
            if (distributeEvenly) {
                // The cast holds because both tab factories give their root
                // LinearLayout.LayoutParams.
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tabView.getLayoutParams();
                // Zero width with weight 1 splits the strip's width equally among all tabs.
                lp.width = 0;
                lp.weight = 1;
            }

            //  Ugh, another listener to sign up for tab listening events.
            tabView.setOnClickListener(tabClickListener);

            //  Should we set a content description for screen readers?
            String desc = contentDescriptions.get(i, null);

            //  If our description wasn't null...
            if (null != desc) {
                //  Set it as the content description for this tab view.
                tabView.setContentDescription(desc);
            }

            //  Add the tab view to our tab container.
            tabStrip.addView(tabView);

            //  Mark the tab of the ViewPager's current item as selected.
            if (i == viewPager.getCurrentItem()) {
                tabView.setSelected(true);
            }
        }
    }

    /**
     * Scrolls this view token back to a similar location to the one defined by the ViewPager.
     *
     * @param tabIndex The index of the tab which will be 'selected'.
     * @param offset   The offset for the selected item, which will help anticipate where the next selected tab will actually be located based on the position of the ViewPager.
     */
    private void scrollToTab(int tabIndex, int offset) {
        final int tabStripChildCount = tabStrip.getChildCount();

        //  If we don't have any tabs, don't ask for the view.
        if (tabStripChildCount == 0 || tabIndex < 0 || tabIndex >= tabStripChildCount) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(tabIndex);

        if (selectedChild != null) {
            // Example: tab left 300 px, offset 100 px, scrollOffset 48 px gives a scroll of 352
            // px.
            int targetScrollX = selectedChild.getLeft() + offset;

            // The first tab at rest scrolls to its own left edge with no margin. Every other case
            // keeps scrollOffset of space before the tab.
            if (tabIndex > 0 || offset > 0) {
                // If we're not at the first child and are mid-scroll, make sure we obey the offset
                targetScrollX -= scrollOffset;
            }

            //  Let this view token scroll back to the location that we want it.
            scrollTo(targetScrollX, 0);
        }
    }

    /**
     * This is the listener which will notify us whenever a tab gets clicked
     */
    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View view) {
            final long currentTime = SystemClock.elapsedRealtime();
            // Any click less than 1000 ms after the last one that was handled is dropped, even on
            // a different tab.
            if ((currentTime - lastClickTime) < 1000) {
                return;
            }
            lastClickTime = SystemClock.elapsedRealtime();
            //  Iterate through the child views in our tab strip
            for (int i = 0; i < tabStrip.getChildCount(); ++i) {
                //  Until we've found the view which has been clicked.
                if (view == tabStrip.getChildAt(i)) {
                    //  At this point, we've found the index of the tab which has been selected.
                    setSelected(i);
                    // Switching the pager's page is what updates the selection state, the listener
                    // call and the event.
                    return;
                }
            }
        }
    }

    public int getSelected() {
        // Falls back to 0 when no pager is attached.
        if (viewPager != null) return this.viewPager.getCurrentItem();
        return 0;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (viewPager != null) {
            //  We should scroll this view so that it's consistent with the ViewPager.
            scrollToTab(this.viewPager.getCurrentItem(), 0);
        }
    }

    /**
     * Reads the width of the default display in pixels.
     */
    private void initScreenWidth(Context context) {
        Display d = null;
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // If no window service is available, screenWidth stays 0. The 70% cap in createTabTextView
        // is then 0.
        if (wm != null) {
            d = wm.getDefaultDisplay();
            DisplayMetrics metrics = new DisplayMetrics();
            d.getMetrics(metrics);
            screenWidth = metrics.widthPixels;
        }
    }

    public void setAllCapsDisabled(boolean allCapsDisabled) {
        this.allCapsDisabled = allCapsDisabled;
    }

    /**
     * Define an image to be used for the specified tab when using the badge (count) option.
     * This feature has no effect unless you have already set the badge display flag to 'true'.
     *
     * @param index   Zero-based index of the tab to apply the background image to.
     * @param drawable The image to be used as the background for the specified tab's badge view.
     */
    public void setBadgeDrawable(int index, Drawable drawable) {
        // A no-op unless badges were on when the tabs were built. Otherwise the badge view does
        // not exist and the lookup below returns null.
        if (!badgeEnabled) {
            return;
        }

        if (drawable == null) {
            return;
        }

        // An index with no tab returns null here, so out-of-range indexes do nothing.
        final View tab = tabStrip.getChildAt(index);

        if (tab != null) {
            final TextView v = (TextView) tab.findViewById(R.id.badge_view_id);

            if (null != v) {
                ThemeTint.setTextBackground(v, drawable);
            }
        }
    }


    /**
     * Specify width and height in dp (density independent pixels) for the badge (count) view displayed in each tab in the tab strip.
     *
     * @param rect Defines the required height (bottom-top) and width (right-left) in dp.
     */
    public void setBadgeSize(Rect rect) {
        // Used only for badges created after this call.
        badgeSize = rect;
    }

    /**
     * Sets the badge visibility to visible or gone for the specified tab.
     * This feature has no effect unless you have already set the badge display flag to 'true'.
     *
     * @param tabIndex         Zero-based index of the tab to adjust the badge for
     * @param visible sets the badge to visibile or gone
     */
    public void setBadgeVisibility(int tabIndex, boolean visible) {
        if (!badgeEnabled) {
            return;
        }

        final View tab = tabStrip.getChildAt(tabIndex);

        if (tab != null) {
            final View v = tab.findViewById(R.id.badge_view_id);

            if (null != v) {
                v.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }
    }

    /**
     * Set the content description for a given tab in our tab strip.
     *
     * @param i    The tab number
     * @param desc The content description to assign for the specified tab's view.
     */
    public void setContentDescription(int i, String desc) {
        // Used only when tabs are built, so tabs that already exist keep their old description.
        this.contentDescriptions.put(i, desc);
    }


    /**
     * Set the {@link SlidingTabLayout.TabColorizer} to use.
     */
    public void setCustomTabColorizer(TabColorizer colorizer) {
        tabStrip.setCustomTabColorizer(colorizer);
    }

    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
        // Equal tabs are at least as wide as the widest title, so no title is cut; tabs that
        // together are wider than the strip scroll.
        tabStrip.setMeasureWithLargestChildEnabled(distributeEvenly);
    }

    public void setSelected(int i) {
        if (viewPager != null) this.viewPager.setCurrentItem(i);
    }

    public void setTabSelectListener(OnTabSelectListener listener) {
        this.tabSelectListener = listener;
    }

    /**
     * Set the text color used for the tab views that are created afterwards.
     *
     * @param color The text color
     */
    public void setTextColor(int color) {
        // Writes the shared static, so every SlidingTabLayout is affected.
        SlidingTabLayout.tabTextColor = color;
    }

    public void setTextSize(int size) {
        this.textSize = size;
    }

    public void setTextTypeface(Typeface font) {
        this.textTypeface = font;
    }

    /**
     * Set the {@link ViewPager} to synchronize with our Tab Strip
     */
    public void setViewPager(ViewPager viewPager) {
        // Clearing first stops repeated calls from adding duplicate tabs. Passing null leaves an
        // empty strip.
        this.tabStrip.removeAllViews();
        this.viewPager = viewPager;

        if (viewPager != null) {
            // Replaces any listener already set on the pager.
            viewPager.setOnPageChangeListener(new PageChangeListener());
            populateTabs();
        }
    }

    protected View createBadgeTabView(Context context, CharSequence title) {
        LinearLayout layoutParent = new LinearLayout(context);
        layoutParent.setOrientation(LinearLayout.HORIZONTAL);
        layoutParent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Set up the existing tab view in a linear layout with the badge tab
        TextView tabView = createTabTextView(context, title);
        TextView badgeView = new TextView(context);

        // Badges start hidden until setBadgeVisibility shows them.
        badgeView.setVisibility(View.GONE);
        // This id is how setBadgeDrawable and setBadgeVisibility find the badge inside the tab.
        badgeView.setId(R.id.badge_view_id);

        int width = badgeSize.right - badgeSize.left;
        int height = badgeSize.bottom - badgeSize.top;

        // Example: 12 dp at density 3.0 becomes 36 px.
        width = ThemeTint.dpToPixels(context, width);
        height = ThemeTint.dpToPixels(context, height);

        badgeView.setWidth(width);
        badgeView.setHeight(height);

        badgeView.setPadding(0, 0, 0, 0);

        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

        params.gravity = Gravity.TOP | Gravity.RIGHT;

        params.setMargins(0, 0, 0, 0);
        badgeView.setLayoutParams(params);
        // Shifts the badge 16 dp to the left, over the 16 dp end padding of the title beside it.
        badgeView.setTranslationX(ThemeTint.dpToPixels(context, -16));

        ThemeTint.setCountBadge(badgeView);
        layoutParent.addView(tabView);
        layoutParent.addView(badgeView);

        return layoutParent;
    }

    public SlidingTabLayout setBadgeEnabled(boolean badgeEnabled) {
        this.badgeEnabled = badgeEnabled;
        return this;
    }

    /**
     * Create the defaulted tab view
     * <p>
     * Here, our tab is nothing more than a text view.
     *
     * @param context This context for text customization (color, etc).
     * @param title   The tab title
     * @return Text View as tab view
     */
    protected TextView createTabTextView(Context context, CharSequence title) {
        TextView tv = new TextView(context);

        tv.setGravity(Gravity.CENTER);
        tv.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        tv.setSingleLine(true);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        tv.setTypeface(textTypeface);
        tv.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Caps a title at 70% of the screen, for example 756 px on a 1080 px wide screen. Longer
        // titles are cut on one line.
        tv.setMaxWidth((int) (screenWidth * 0.7f));

        TypedValue outValue = new TypedValue();
        // Gives the tab the theme's touch feedback. If the theme lacks this attribute, resourceId
        // is 0 and the background is cleared.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        tv.setBackgroundResource(outValue.resourceId);
        tv.setAllCaps(!allCapsDisabled);

        // 16 dp on all sides, for example 48 px at density 3.0.
        int padding = (int) (getResources().getDisplayMetrics().density * 16);
        tv.setPadding(padding, padding, padding, padding);
        tv.setTextColor(tabTextColor);

        tv.setText(title);
        return tv;
    }


    /**
     * Interface definition for a callback to be invoked when a tab is selected.
     */
    public interface OnTabSelectListener {

        /**
         * @param position The index of the tab which has been selected.
         */
        void onTabSelected(int position);
    }

    /**
     * Allows complete control over the colors drawn in the tab layout. Set with
     * {@link #setCustomTabColorizer(TabColorizer)}.
     */
    public interface TabColorizer {

        /**
         * @return return the color of the indicator used when {@code position} is selected.
         */
        int getIndicatorColor(int position);

    }

    /**
     * A PageChangeListener which will provide scroll updates to our tab strip.
     */
    private class PageChangeListener implements ViewPager.OnPageChangeListener {
        private int scrollState;

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            final int tabStripChildCount = tabStrip.getChildCount();
            // Positions that have no matching tab are skipped, so the strip and the scroll are not
            // touched.
            if (tabStripChildCount == 0 || position < 0 || position >= tabStripChildCount) {
                return;
            }

            tabStrip.onPageScrolled(position, positionOffset);

            View selectedTitle = tabStrip.getChildAt(position);
            // Example: positionOffset 0.5 on a 200 px tab adds 100 px, so the strip scrolls
            // halfway toward the next tab.
            int extraOffset = (selectedTitle != null)
                    ? (int) (positionOffset * selectedTitle.getWidth())
                    : 0;

            scrollToTab(position, extraOffset);
            tabStrip.highlightTab(position);
        }

        @Override
        public void onPageSelected(int position) {
            // Reposition our tab strip token to match the ViewPager's progress (0 is the idle scroll state).
            if (scrollState == 0) {
                // Snaps the indicator and the scroll only when the stored state is 0. In other
                // states the three-argument callback moves them instead.
                tabStrip.onPageScrolled(position, 0);
                scrollToTab(position, 0);
            }

            // Also alert the tab strip to visually alter to indicate user progress.
            final int tabCount = tabStrip.getChildCount();

            // Exactly one tab ends up selected, and only if the position is inside the tab count.
            for (int i = 0; i < tabCount; i++) {
                tabStrip.getChildAt(i).setSelected(position == i);
            }

            if (tabSelectListener != null) {
                tabSelectListener.onTabSelected(position);
            }

            //  Let's send an event into the bus so that any interested parties are aware of
            //  the change is content that is now being viewed by our main adapter.
            if (null != viewPager) {
                //  There may be a situation at runtime when a fling occurs to a new
                //  view but that no adapter has been assigned to this view token.
                //  For that reason, we will simply not do anything when we don't have
                //  an adapter to work with.
                final PagerAdapter adapter = viewPager.getAdapter();

                //  Only if we have one to work with...
                if (null != adapter) {
                    // The title may be null if the adapter supplies none.
                    EventBus.getDefault().post(new CodedMessage(position, adapter.getPageTitle(position)));
                }
            }
        }
    }
}
