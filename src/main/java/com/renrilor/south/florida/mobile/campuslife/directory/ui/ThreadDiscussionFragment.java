/*
 * Shows one discussion thread: the thread body rendered as HTML in a WebView header, above a list
 * of its posts ordered by SortUtils.LatestDateComparator. The thread comes from the static
 * PushNotificationStateStore.selectedThread rather than from arguments. loadDiscussion copies its
 * posts into the shared discussions vector, which DiscussionAdapter reads for every row. onAttach
 * must succeed first, because rows need the host as ImageLoader and clicks need it as
 * ActivityListener. onActivityCreated builds the adapter before its first loadDiscussion call. A
 * row click stores the post in PushNotificationStateStore.selectedPost and hands it to the host
 * with action code 5 on tablets or 4 on phones.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.Discussions;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.ImageLoader;
import com.renrilor.south.florida.mobile.campuslife.ui.ActivityListener;

import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

public class ThreadDiscussionFragment extends ListFragment {

    /**
     * Created in onActivityCreated; loadDiscussion dereferences it without a check, so it must
     * exist before that method runs.
     */
    private DiscussionAdapter adapter;
    private String sectionId;
    private ActivityListener listener;
    /**
     * Backing store for DiscussionAdapter: loadDiscussion clears and refills it, and the adapter
     * reads it by position. It is created in onCreate only when still null.
     */
    protected Vector<Object> discussions;
    /**
     * onCreate sets this to true, and the "isPrivate" argument can override it.
     */
    private boolean isPrivate = false;
    private String baseUrl;
    /**
     * Set from the module setting in onActivityCreated via isAvatarShown; when false, getView
     * leaves the avatar image untouched.
     */
    private boolean showAvatars = true;
    /**
     * The host activity, cast in onAttach; getView asks it to load avatars.
     */
    private ImageLoader imageLoader = null;
    /**
     * Returning true consumes every long click on a row, so no further long-click handling runs.
     */
    private View.OnLongClickListener longClickListener =
            new View.OnLongClickListener() {
                public boolean onLongClick(View view) {
                    switch (view.getId()) {
                    }
                    return true;
                }
            };
    /**
     * Only clicks on the list_item_fragment_id child count. The post is read from that child's
     * parent tag, which getView sets to the row's Discussion, so the child has to sit directly
     * inside the row root.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        public void onClick(View view) {
            if (view.getId() != R.id.list_item_fragment_id) {
                return;
            }

            View auxlayout = (View) view.getParent();

            // Stored globally before the host is notified, so the static field already holds this
            // post when onItemAction runs.
            PushNotificationStateStore.selectedPost = (Discussions.Discussion) auxlayout.getTag();


            // On phones the list is redrawn first and action code 4 is sent; tablets skip the
            // redraw and send code 5.
            if (!TabletHelper.isTablet(getActivity()) && adapter != null)
                adapter.notifyDataSetChanged();
            if (TabletHelper.isTablet(getActivity())) {
                listener.onItemAction(PushNotificationStateStore.selectedPost, 5);
            } else {


                listener.onItemAction(PushNotificationStateStore.selectedPost, 4);

            }

        }
    };


    private LinearLayout headerView;

    /**
     * Reads the string setting "showAvatar" from ModuleConfig.calendarSettings. A missing value
     * gives false, and any other value goes through Boolean.parseBoolean, so "TRUE" gives true and
     * "yes" gives false.
     */
    public static boolean isAvatarShown() {

        return (ModuleConfig.calendarSettings.getResource().getString("showAvatar") != null ? Boolean
                .parseBoolean(ModuleConfig.calendarSettings.getResource().getString(
                        "showAvatar")) : false);
    }


    /**
     * Shows the list with its empty view visible and detaches the thread header. Nulling
     * headerView makes the next loadDiscussion inflate and attach a fresh header.
     */
    private void showEmptyState() {
        setListShown(true);
        getListView().getEmptyView().setVisibility(View.VISIBLE);

        if (headerView != null) {
            getListView().removeHeaderView(headerView);
            headerView = null;
        }

    }

    /**
     * Rebuilds the header and rows from PushNotificationStateStore.selectedThread; webUrl serves
     * only as a possible WebView base URL. Nothing happens while the fragment is not added to an
     * activity.
     */
    public void loadDiscussion(String webUrl, String term, boolean refresh, boolean isPrivate) {
        if (!isAdded()) return;
        // Hides the list behind the progress indicator until the thread has been read.
        setListShown(false);

        // Cleared up front so that a reload replaces the posts rather than appending them a second
        // time.
        discussions.clear();

        setEmptyText(getString(R.string.msg_no_discussions));

        /**
         * Add the header view, representing the content of the original
         * message if one is not already added.
         */

        if (headerView == null) {
            // Inflated against the list view without attaching, then added as a header; a
            // 20-pixel-high empty TextView is added as a footer alongside it.
            LinearLayout linearLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.widget_thread_header_discussion, getListView(), false);
            headerView = linearLayout;
            getListView().addHeaderView(headerView);
            getListView().setDivider(null);
            TextView footerView = new TextView(getActivity());
            footerView.setHeight(20);
            getListView().addFooterView(footerView);

        }

        /**
         * Update the discussion section and list.
         */
        if (PushNotificationStateStore.selectedThread != null && headerView != null) {
            // When the thread carries a non-blank uniqueId, it is reported through
            // applyNotificationAction as READ under the THREAD_VIEW key.
            String readUniqueId = PushNotificationStateStore.selectedThread.getString("uniqueId");


            if (!CommonUtils.isBlank(readUniqueId)) {
                PushNotificationStateStore.applyNotificationAction(getContext(),
                        Analytics.THREAD_VIEW,
                        PushNotificationStateStore.NotificationAction.READ,
                        readUniqueId);
            }

            String text =
                    PushNotificationStateStore.selectedThread.getBody();
            // The body is URL-decoded; if decoding throws, the raw body is kept.
            try {
                text = URLDecoder.decode(text);
            } catch (Exception e) {
            }

            // The body is wrapped in a grey font tag and a div with word wrapping before it is
            // loaded.
            text = "<font color=\"#616161\">" + text + "</font>";
            String html = "<html><style type=\"text/css\">img {max-width:100%%}</style><body><div style=\"word-wrap:break-word;charset:UTF-8;\">" + text + "</div></body></html>";

            WebView wv = (WebView) headerView.findViewById(R.id.thread_description_id);
            // Bodies containing an <img> tag keep a fixed absolute base URL, while other bodies
            // resolve relative links against webUrl; for example, "<p>hi</p>" loads with webUrl as
            // its base.
            String imgUrl = "http://google.com";
            if (!html.contains("<img")) {
                imgUrl = webUrl;
            }

            // JavaScript stays off, and the header shows no vertical scrollbar of its own.
            wv.getSettings().setJavaScriptEnabled(false);
            wv.setVerticalScrollBarEnabled(false);
            wv.loadDataWithBaseURL(imgUrl, html, "text/html", "UTF-8", null);

            // This local array shadows the field; this.discussions below is the adapter's vector.
            Discussions.Discussion[] discussions = PushNotificationStateStore.selectedThread
                    .getPosts();
            setListShown(true);
            if (discussions != null && discussions.length > 0) {

                // Sorts the thread's own array in place, then copies each post into the vector in
                // that order.
                java.util.Arrays.sort(discussions, new SortUtils.LatestDateComparator());

                for (int i = 0; i < discussions.length; i++) {
                    this.discussions.add(discussions[i]);

                }

            } else {
                // A thread with no posts also detaches the header, so the body is not shown in
                // that case.
                showEmptyState();
            }

        } else {
            // Without a selected thread, only the empty state is shown.
            showEmptyState();
        }


        // Runs on every path, including the empty ones, so the list reflects the cleared or
        // refilled vector.
        adapter.notifyDataSetChanged();

    }

    /**
     * Inflates the header once, attaching it only when the selected thread has a body. It then
     * creates the adapter, reads the avatar setting and runs the first loadDiscussion; the adapter
     * must be set before that call because loadDiscussion notifies it.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {


        super.onActivityCreated(savedInstanceState);

        LinearLayout linearLayout = (LinearLayout) getActivity().getLayoutInflater().inflate(R.layout.widget_thread_header_discussion, getListView(), false);
        headerView = linearLayout;
        if (PushNotificationStateStore.selectedThread != null && PushNotificationStateStore.selectedThread.getBody() != null) {
            String text =
                    PushNotificationStateStore.selectedThread.getBody();
            try {
                text = URLDecoder.decode(text);
            } catch (Exception e) {
            }

            text = "<font color=\"#616161\">" + text + "</font>";
            String html = "<html><style type=\"text/css\">img {max-width:100%%}</style><body><div style=\"word-wrap:break-word;charset:UTF-8;\">" + text + "</div></body></html>";

            WebView wv = (WebView) headerView.findViewById(R.id.thread_description_id);
            // Here the base URL stays null unless the HTML contains an <img> tag, whereas
            // loadDiscussion falls back to webUrl.
            String imgUrl = null;
            if (html.contains("<img")) {
                imgUrl = "http://google.com";
            }

            wv.getSettings().setJavaScriptEnabled(false);
            wv.setVerticalScrollBarEnabled(false);
            wv.loadDataWithBaseURL(imgUrl, html, "text/html", "UTF-8", null);
            // Header and footer are attached only in this branch; otherwise headerView is set but
            // not added to the list.
            getListView().addHeaderView(headerView);
            getListView().setDivider(null);
            TextView footerView = new TextView(getActivity());
            footerView.setHeight(20);
            getListView().addFooterView(footerView);

        }

        // The adapter receives this fragment's listeners, so row clicks go through clickListener
        // above.
        adapter = new DiscussionAdapter(getActivity().getLayoutInflater(), clickListener, longClickListener);

        setListAdapter(adapter);
        setEmptyText(getString(R.string.msg_no_discussions));
        showAvatars = isAvatarShown();
        loadDiscussion(baseUrl, sectionId, false, isPrivate);

    }


    /**
     * Activated the fragment so that it can attach the listener to
     * the activity.
     *
     * @param activity is the parent activity the fragment is attached to.
     */
    @Override
    public void onAttach(Activity activity) {

        // Both casts run on the same host; if either fails, a new ClassCastException naming the
        // activity is thrown.
        super.onAttach(activity);
        try {
            listener = (ActivityListener) activity;
            imageLoader = (ImageLoader) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement Listener");
        }

    }


    /**
     * Reads "sectionID", "isPrivate" (default true) and "baseUrl" from the arguments and makes
     * sure the post vector exists; without arguments, isPrivate still ends up true.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is not retained, so a configuration change recreates it and onCreate runs
        // again.
        setRetainInstance(false);
        isPrivate = true;


        if (getArguments() != null) {
            sectionId = getArguments().getString("sectionID");
            isPrivate = getArguments().getBoolean("isPrivate", true);
            baseUrl = getArguments().getString("baseUrl");
        }


        // Guarded so that an existing vector on this instance is reused rather than replaced.
        if (discussions == null) {
            discussions = new Vector<Object>();
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Redraws the rows on return so the read badges follow the current viewed-notification map.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (adapter != null)
            adapter.notifyDataSetChanged();

    }

    /**
     * Adapts the fragment's discussions vector into rows; it holds no list of its own and reads
     * the outer field for count, items and views.
     */
    private class DiscussionAdapter extends BaseAdapter {

        LayoutInflater inflater;
        View.OnClickListener clickListener;
        View.OnLongClickListener longClickListener;


        /**
         * Timestamps in milliseconds, computed once by updateDateRanges when the adapter is built.
         */
        long now;
        long todayStart;
        long yesterdayEnd = 0;
        long yesterday;
        long yesterdayStart;

        /**
         * Used to quickly initialize the list of record.
         *
         * @param aflat              inflater for the list rows.
         * @param rowClickListener   listener for clicks on a row.
         * @param aflong             listener for long clicks on a row.
         */
        public DiscussionAdapter(LayoutInflater aflat, View.OnClickListener rowClickListener, View.OnLongClickListener aflong) {
            /**
             * Initialize the base members and the date ranges.
             */
            this.inflater = aflat;

            this.clickListener = rowClickListener;

            this.longClickListener = aflong;

            updateDateRanges();

        }

        /**
         * Sets now to the current time and todayStart to 00:01:00.000 today (HOUR 0 with AM).
         * Using the instant 24 hours earlier, it sets yesterdayStart to 00:01 and yesterdayEnd to
         * 23:59:59.000 on that day, since HOUR 11 with PM is 23 on a 24-hour clock. Example: at
         * 15:30 on the 10th, the range runs from 00:01 to 23:59:59 on the 9th.
         */
        private void updateDateRanges() {
            // capture the time stamp once
            Calendar calendar = Calendar.getInstance();
            now = calendar.getTimeInMillis();

            calendar.set(Calendar.HOUR, 0);
            calendar.set(Calendar.MINUTE, 1);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.AM_PM, Calendar.AM);

            todayStart = calendar.getTimeInMillis();
            yesterday = now - DateUtils.DAY_IN_MILLIS;

            // get start of yesterday
            calendar.setTimeInMillis(yesterday);
            calendar.set(Calendar.HOUR, 0);
            calendar.set(Calendar.MINUTE, 1);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.AM_PM, Calendar.AM);

            yesterdayStart = calendar.getTimeInMillis();

            // get end of yesterday
            calendar.set(Calendar.HOUR, 11);
            calendar.set(Calendar.MINUTE, 59);
            calendar.set(Calendar.SECOND, 59);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.set(Calendar.AM_PM, Calendar.PM);

            yesterdayEnd = calendar.getTimeInMillis();

        }

        /**
         * Reporting non-empty means the list never switches to its empty view on its own;
         * showEmptyState makes that view visible explicitly.
         */
        @Override
        public boolean isEmpty() {
            return false;
        }

        /**
         * @return the number of entries in the list.
         */
        @Override
        public int getCount() {

            // Checks the outer field, which stays null until onCreate.
            if (discussions == null) return 0;
            return ThreadDiscussionFragment.this.discussions.size();

        }

        /**
         * @param pos is the position/index to obtain the data for.
         * @return the object associated with the request index.
         */
        @Override
        public Object getItem(int pos) {

            if (discussions == null) return null;
            return ThreadDiscussionFragment.this.discussions.get(pos);
        }

        /**
         * @param ind is the index to obtain the item identifier for.
         * @return is the position as long.
         */
        @Override
        public long getItemId(int ind) {
            // The position doubles as the id, so ids are not stable across reloads.
            return ind;
        }

        /**
         * Display a discussion entry in the list.
         */
        @Override
        public View getView(final int pos, View view, ViewGroup parent) {
            /**
             * Inflate the row if no recycled view is given.
             */
            if (view == null) {
                // New rows are inflated without a parent; recycled rows are reused as given and
                // rebound below.
                view = inflater.inflate(R.layout.widget_list_item_courses_details, null);
                view.setOnClickListener(clickListener);
            }

            final Discussions.Discussion database = (Discussions.Discussion) discussions.get(pos);

            // Listeners are bound again on every call so recycled rows respond too; only the
            // list_item_fragment_id child passes clickListener's id check.
            view.setOnClickListener(clickListener);

            view.findViewById(R.id.list_item_fragment_id).setOnClickListener(clickListener);

            TextView viewed = (TextView) view.findViewById(R.id.list_read_image_id);
            if (viewed != null) {

                // The badge background is the count_shape drawable tinted with the module badge
                // colour using SRC_IN, so only its opaque pixels take the colour.
                Drawable drawable = getActivity().getResources().getDrawable(R.drawable.count_shape);
                drawable.setColorFilter(Style.getModuleBadgeBackgroundColor(getActivity()), PorterDuff.Mode.SRC_IN);

                viewed.setBackgroundDrawable(drawable);
                viewed.setShadowLayer(0.1f, 0.0f, 0.0f, Style.getTextModuleIconShadowColor(getActivity()));
                // Hidden first, then shown only for unread posts: a post with no uniqueId, or one
                // whose uniqueId has no non-blank entry in the viewed-notification map.
                viewed.setVisibility(View.GONE);

                String databaseUniqueId = database.getString("uniqueId");

                if (!CommonUtils.isBlank(databaseUniqueId)) {


                    String viewedUniqueId = (String) PushNotificationStateStore.getViewedMapNotifications(getActivity()).get(databaseUniqueId);
                    if (!CommonUtils.isBlank(viewedUniqueId)) {
                        viewed.setVisibility(View.GONE);

                    } else {
                        viewed.setVisibility(View.VISIBLE);

                    }

                } else {
                    viewed.setVisibility(View.VISIBLE);


                }
            }

            ((TextView) view.findViewById(R.id.courses_list_item_text1_id)).setText(database.getTitle());
            // The modified time wins; the created time is used when modified is 0, and 0 for both
            // leaves the date blank.
            long theDate = database.getModified();
            if (theDate == 0) {
                theDate = database.getCreated();
            }
            // The pattern gives the month abbreviation, day, 12-hour time, AM/PM marker and zone
            // name.
            String displayDate = (theDate == 0 ? "" : CommonUtil.formatGmtDate("MMM dd, hh:mm a zzz", theDate));


            ((TextView) view.findViewById(R.id.courses_list_item_text2_id)).setText(displayDate);

            // Avatar source order is an "image" field beginning with http, otherwise an enclosure
            // whose type contains "image". With neither, the view is made visible but no load is
            // started.
            if (showAvatars) {
                ImageView imageView = (ImageView) view.findViewById(R.id.list_image_id);
                imageView.setVisibility(View.VISIBLE);

                if (!CommonUtils.isBlank(database.getString("image")) && database.getString("image").startsWith("http")) {
                    imageLoader.loadImage(database.getString("image"), imageView);
                } else if (!CommonUtils.isBlank(database.getEnclosureUrl()) && !CommonUtils.isBlank(database.getEnclosureType()) && database.getEnclosureType().indexOf("image") >= 0) {


                    imageLoader.loadImage(database.getEnclosureUrl(), imageView);

                }
            }


            // clickListener reads this tag back through the clicked child's parent.
            view.setTag(database);

            return view;
        }
    }


}
