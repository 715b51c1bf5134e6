/*
 * Shows a dashboard card of news entries drawn from several configured feeds, RSS or Twitter,
 * merged into one expandable list with a single group. onActivityCreated walks the feed dicts from
 * the host activity's ItemSource. For each visible feed it reuses entries cached in
 * PushNotificationStateStore.announcementArrayByGroup under "All-" plus the feed title, or else
 * starts a background task registered in the activity's TaskRegistry under the feed URL. Each task
 * caches a nonempty result and appends it to NewsListAdapter, which deduplicates, sorts and caps
 * the rows shown, while a footer link shows the total count. onAttach requires the host activity
 * to implement TaskRegistry, ImageLoader and ItemSource.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.Feed;
import com.c.a.courses.PlistDict;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.common.util.ArrayDeduplicator;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.ImageLoader;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.ItemSource;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.TaskRegistry;
import com.renrilor.south.florida.mobile.campuslife.tasks.ItemListTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;

public class DashboardNewsFragment extends Fragment implements View.OnClickListener {
    /**
     * Feed dicts shared by every instance of this fragment, since the field is static; onCreate
     * clears it, so onActivityCreated normally refills it from the activity's ItemSource.
     */
    private static ArrayList<PlistDict> newsItems = null;
    /**
     * Row cap used when no extended row count is given, and also the count at or below which the
     * footer link is hidden.
     */
    private static int defaultRowLimit = 3;

    private NewsListAdapter newsAdapter = null;
    private RelativeLayout footerLayout;
    private String sortOrder = null;
    /**
     * Set when the fragment object is built; bindText shows this time for entries whose timestamp
     * is 0.
     */
    private long startTime = System.currentTimeMillis();
    private boolean reload = false;
    /**
     * Replaced in onCreate by the "rssWindowsdays" argument, which reads as 0 when absent, so this
     * default only holds before onCreate.
     */
    private int rssWindowDays = 365;

    private TaskRegistry taskRegistry = null;
    private ImageLoader imageLoader = null;
    private ItemSource newsSource = null;
    /**
     * A value above 0 replaces defaultRowLimit as the number of child rows shown; 0 keeps the
     * default of three.
     */
    private int extendedRows = 0;

    /**
     * Packs the settings into the argument bundle, which survives fragment re-creation; onCreate
     * reads the keys back, and the key spellings here, such as "rssWindowsdays", must match those
     * reads exactly.
     */
    public static DashboardNewsFragment newInstance(PlistDict newsItem, int extendedrows,
                                                    String sortOrder, boolean imageSerialThreadHold, boolean reload, int rssWindowdays) {
        DashboardNewsFragment fragment = new DashboardNewsFragment();
        Bundle args = new Bundle();
        args.putString("sortOrder", sortOrder);
        args.putBoolean("imageSerialThreadHold", imageSerialThreadHold);
        args.putBoolean("reload", reload);
        args.putInt("rssWindowsdays", rssWindowdays);
        args.putInt("extendedrows", extendedrows);
        args.putSerializable("item", (Serializable) newsItem);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows or hides the "more" link in the footer from the total entry count. For example, a
     * count of 7 with the limit 3 shows the footer label followed by " (7)" in the link color,
     * while a count of 0 to 3 hides the container. Does nothing before onActivityCreated has
     * inflated footerLayout.
     */
    private void updateFooter(View view, int count) {
        if (footerLayout != null) {
            if (count == 0 || count <= defaultRowLimit) {
                footerLayout.findViewById(R.id.dashboard_link_container_id)
                        .setVisibility(View.GONE);
            } else {
                TextView tview = (TextView) footerLayout
                        .findViewById(R.id.dashboard_link_text_id);
                StringBuffer foobuf = new StringBuffer(
                        getString(R.string.dashboard_campuslife_footer_label)).append(
                        " (").append(count).append(")");

                SpannableString link = SpannableString.valueOf(foobuf.toString());
                link.setSpan(new ForegroundColorSpan(Style
                                .getTextLinkColor(getActivity())), 0, link.length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                tview.setText(link);
                enableLinks(tview);

                // Returning true consumes the long press, so it triggers no further long-click
                // handling on the link.
                tview.setOnLongClickListener(new View.OnLongClickListener() {
                    public boolean onLongClick(View view) {
                        return true;
                    }
                });
                // The tag tells the activity's click handler which module the link opens; the host
                // activity must implement View.OnClickListener, or the cast throws
                // ClassCastException.
                tview.setTag(getString(R.string.news));
                tview.setOnClickListener((View.OnClickListener) getActivity());

                footerLayout.findViewById(R.id.dashboard_link_container_id)
                        .setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Installs LinkMovementMethod only when the view has some other or no movement method and its
     * links are marked clickable, so an existing link method is kept as it is.
     */
    private void enableLinks(TextView tview) {
        MovementMethod m = tview.getMovementMethod();
        if (m == null || !(m instanceof LinkMovementMethod)) {
            if (tview.getLinksClickable()) {
                tview.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    /**
     * Passing true shows the spinner and hides the list; passing false hides the spinner, shows
     * the list and also shows the no-news label, which the feed callbacks hide again when they
     * have articles. Skipped once the fragment is detached.
     */
    private void setLoading(boolean loading) {
        if (!isDetached()) {
            // set the container visibilities
            getView().findViewById(R.id.progress).setVisibility(
                    loading ? View.VISIBLE : View.GONE);
            getView().findViewById(android.R.id.list).setVisibility(
                    loading ? View.GONE : View.VISIBLE);
            TextView text = (TextView) getView().findViewById(R.id.lblMsg);
            if (!loading) {
                text.setVisibility(View.VISIBLE);
                text.setText(getActivity().getString(R.string.msg_no_news));
            }
        }
    }

    /**
     * Matches either the app scheme or the web host anywhere in the URL; the url must be non-null.
     */
    public static boolean isTwitterUrl(String url) {
        return (url.contains("twitter://") || url.contains("twitter.com"));
    }

    /**
     * A registered task counts as this fragment's only if its weak reference still points at this
     * instance, so tasks left over from an earlier fragment, or whose fragment was collected, do
     * not block a new load.
     */
    private boolean isOwnTask(ProgressTask task) {
        if (task instanceof RssFeedTask) {
            return ((RssFeedTask) task).fragmentRef.get() == this;
        }
        if (task instanceof TwitterNewsTask) {
            return ((TwitterNewsTask) task).fragmentRef.get() == this;
        }
        return false;
    }

    /**
     * Expands the single group so its rows appear, since onCreateView blocks group clicks and the
     * user cannot expand it, then refreshes the footer with the full entry count rather than the
     * capped row count.
     */
    private void expandAllGroups() {
        ExpandableListView list = (ExpandableListView) getView().findViewById(android.R.id.list);
        NewsListAdapter adapter = (NewsListAdapter) list.getExpandableListAdapter();
        int ngroups = adapter.getGroupCount();
        for (int i = 0; i < ngroups; i++) {
            list.expandGroup(i);
        }
        updateFooter(footerLayout, adapter.getVisibleCount(0));
    }

    /**
     * A value already in the store decides the answer, so only "true" counts as logged in. With no
     * stored value, a nonblank access token secret resource means the app ships its own
     * credentials: the consumer and access values are copied from string resources into the secure
     * store and the flag is set, so later calls take the first branch.
     */
    public boolean isTwitterLoggedIn() {
        String loggedIn = PushNotificationStateStore.getStoredValue("isTwitterLogedIn");
        if (loggedIn != null) {
            return "true".equals(loggedIn);
        }

        String twitterAccessSecret = getString(R.string.TWITTER_ACCESS_TOKEN_SECRET);
        if (!CommonUtils.isBlank(twitterAccessSecret)) {
            PushNotificationStateStore.storeSecureValue("oauth_consumer_key",
                    getString(R.string.TWITTER_CONSUMER_KEY));
            PushNotificationStateStore.storeSecureValue("oauth_consumer_secret",
                    getString(R.string.TWITTER_CONSUMER_SECRET));
            PushNotificationStateStore.storeSecureValue("oauth_token",
                    getString(R.string.TWITTER_ACCESS_TOKEN));
            PushNotificationStateStore.storeSecureValue("oauth_token_secret",
                    getString(R.string.TWITTER_ACCESS_TOKEN_SECRET));
            PushNotificationStateStore.storeSecureValue("twitter_username", "sampleuser");
            PushNotificationStateStore.storeSecureValue("isTwitterLogedIn", "true");
            return true;
        }
        return false;
    }

    /**
     * Asks Twitter for an OAuth request token with the app's consumer credentials and returns its
     * authentication URL. This is a network call, so it runs from TwitterAuthUrlTask's background
     * method. It returns null when already logged in, when no token comes back, or when the
     * request throws.
     */
    public String getTwitterAuthUrl() {
        if (!isTwitterLoggedIn()) {
            String consumerKey = getString(R.string.TWITTER_CONSUMER_KEY);
            String consumerSecret = getString(R.string.TWITTER_CONSUMER_SECRET);
            Twitter twitter = new TwitterFactory().getInstance();
            twitter.setOAuthConsumer(consumerKey, consumerSecret);
            try {
                RequestToken requestToken = twitter.getOAuthRequestToken("oauth://com.dub.app.Twitter_oAuth");
                if (requestToken != null) {
                    return requestToken.getAuthenticationURL();
                }
            } catch (TwitterException e) {
                ThrowableExtension.printStackTrace(e);
            }
        }
        return null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Builds the list before any feed data arrives: the footer starts hidden with a count of
        // 0, and the list stays hidden until entries are appended or loading ends.
        ExpandableListView list = (ExpandableListView) getView().findViewById(android.R.id.list);
        getView().findViewById(R.id.progress).setVisibility(View.GONE);
        footerLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(
                R.layout.widget_dashboard_footer, list, false);
        updateFooter(footerLayout, 0);
        list.addFooterView(footerLayout);
        newsAdapter = new NewsListAdapter(getActivity(), getActivity().getIntent().getIntExtra(
                "com.dub.app.icon_id", -1));
        list.setAdapter(newsAdapter);
        list.setVisibility(View.GONE);

        // Asks the activity for the feed dicts only when the shared list is empty, which it is
        // after onCreate cleared it.
        if (newsItems == null || newsItems.isEmpty()) {
            newsItems = newsSource.getItems(getString(R.string.news));
        }
        if (newsItems != null && !newsItems.isEmpty()) {
            // A feed marked private is listed only for a logged-in user, and no feed is listed
            // unless the news module's DirectoryItem is visible.
            boolean bLoggedIn = CommonUtil.isLoggedIn();
            boolean showedLoading = false, taskStarted = false;
            // Assumes the store holds an entry for the news module key, since isVisible is called
            // on it for every visible feed.
            DirectoryItem coursesDi = PushNotificationStateStore.courseContextsByKey.get(Analytics.NEWS_MODULE_KEY);

            for (PlistDict f : newsItems) {
                if ("true".equals(f.getString("visible"))
                        && coursesDi.isVisible()
                        && (!"true".equals(f.getString("private")) || bLoggedIn)) {
                    // Cache key shared with the feed tasks' onFeedLoaded, which store nonempty
                    // results under the same "All-" plus title.
                    String grp = "All-" + f.getString("title");
                    Feed.FeedEntry[] articles = PushNotificationStateStore.announcementArrayByGroup
                            .get(grp);
                    // Cached entries are shown at once without a network call; once one feed is
                    // shown, the spinner is not turned on for feeds that still load.
                    if (articles != null && articles.length > 0) {
                        newsAdapter.appendItems(articles);
                        if (!showedLoading) {
                            list.setVisibility(View.VISIBLE);
                        }
                        taskStarted = true;
                        expandAllGroups();
                    } else {
                        // The registry holds tasks weakly, so a collected task reads as null here
                        // and the feed is loaded again.
                        WeakReference<ProgressTask> ref = taskRegistry.lookup(f.getString("url"));
                        ProgressTask registeredTask = (ref != null ? ref.get() : null);

                        // A feed whose task of this fragment is still pending or running is not
                        // started twice; tasks are keyed by feed URL and held weakly, so a
                        // collected task, or one of an earlier instance, also allows a restart.
                        if (registeredTask == null || registeredTask.getStatus().equals(AsyncTask.Status.FINISHED) || !isOwnTask(registeredTask)) {
                            // The spinner is shown at most once per pass and only when no cached
                            // feed has been shown yet.
                            if (!showedLoading && !taskStarted) {
                                setLoading(true);
                                showedLoading = true;
                            }
                            ProgressTask task = null;
                            if (isTwitterUrl(f.getString("url"))) {
                                // When Twitter is not logged in, the auth screen is opened instead
                                // and this feed is not loaded during this pass.
                                if (isTwitterLoggedIn()) {
                                    task = new TwitterNewsTask(this, f, getActivity().getIntent()
                                            .getIntExtra("com.dub.app.icon_id", -1),
                                            reload);
                                } else {
                                    new TwitterAuthLaunchTask(getActivity()).execute();
                                }
                            } else {
                                task = new RssFeedTask(this, f, getActivity().getIntent()
                                        .getIntExtra("com.dub.app.icon_id", -1),
                                        reload);
                            }
                            // no feed task is created while the Twitter login is pending
                            if (task != null) {
                                // Registering under the feed URL before execute lets a later pass
                                // see the running task and skip starting a duplicate.
                                taskRegistry.register(f.getString("url"), task);
                                task.execute();
                            }
                        }
                    }
                }
            }
        } else {
            // With no feed dicts at all, the no-news label replaces the empty list.
            TextView txt = (TextView) getView().findViewById(R.id.lblMsg);
            txt.setText(getActivity().getString(R.string.msg_no_news));
            txt.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Casts the activity to each of the three contracts; a missing interface is reported as a
        // ClassCastException naming the activity.
        try {
            taskRegistry = (TaskRegistry) activity;
            imageLoader = (ImageLoader) activity;
            newsSource = (ItemSource) activity;
        } catch (ClassCastException cce) {
            throw new ClassCastException(activity.toString()
                    + " must implement Listener");
        }
    }

    @Override
    public void onClick(View v) {
        // The row's tag is the FeedEntry set in getChildView, stored globally as the current entry
        // for the detail screen to read.
        PushNotificationStateStore.currentFeedEntry = (Feed.FeedEntry) v.getTag();
        String url = PushNotificationStateStore.currentFeedEntry.getLink();
        // Rows without a link have no click listener, but a blank link is checked again here, so
        // nothing opens and no event is tracked.
        if (!CommonUtils.isBlank(url)) {
            Intent intent = new Intent(getActivity(), WebScreenNew.class);
            intent.putExtra("com.dub.app.web_url", url);
            intent.putExtra("com.dub.app.banner_title", getString(R.string.detail));
            intent.putExtra("com.dub.app.share_title", PushNotificationStateStore.currentFeedEntry.getTitle());
            // CLEAR_TOP reuses an existing detail screen in the task instead of stacking another
            // on top of it.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getActivity().startActivity(intent);
            Analytics.getInstance().trackEvent("Dashboard_News_Detail");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clearing the shared list makes onActivityCreated fetch fresh feed dicts for this
        // instance.
        if (newsItems == null) {
            newsItems = new ArrayList<PlistDict>();
        } else {
            newsItems.clear();
        }
        rssWindowDays = getArguments().getInt("rssWindowsdays");
        extendedRows = getArguments().getInt("extendedrows");
        sortOrder = getArguments().getString("sortOrder");
        // Missing int arguments read as 0 and a missing sort order as null; reload defaults to
        // false.
        reload = getArguments().getBoolean("reload", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dashboard_fragment_news, null);
        ExpandableListView list = (ExpandableListView) rootView.findViewById(android.R.id.list);
        // The empty view is the same no-news label that setLoading and the feed callbacks show and
        // hide.
        list.setEmptyView(rootView.findViewById(R.id.lblMsg));
        list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Consuming every group click keeps the single group from being collapsed by the
                // user; expandAllGroups expands it in code.
                return true;
            }
        });
        return rootView;
    }

    /**
     * Loads one RSS feed on a background thread. As a non-static inner class it reaches the
     * enclosing fragment's adapter and views directly, while fragmentRef only tells whether the
     * fragment that started it is still alive.
     */
    private class RssFeedTask extends ItemListTask {
        private WeakReference<DashboardNewsFragment> fragmentRef = null;
        private PlistDict feedItem = null;

        public RssFeedTask(DashboardNewsFragment context, PlistDict feedItem, int iconResId,
                           boolean reload) {
            // A feed dict with no "private" value is treated as not private.
            super(context.getContext(), feedItem.getString("url"), reload, "true".equals(feedItem.getString("private")),
                    context.sortOrder, context.rssWindowDays);
            fragmentRef = new WeakReference<DashboardNewsFragment>(context);
            this.feedItem = feedItem;
        }

        /**
         * Runs on the main thread after loading. Nonempty results are cached first, so they
         * survive even when no view exists to show them. On an empty result the list is hidden
         * only if no other feed has already supplied entries.
         */
        protected void onFeedLoaded(Feed.FeedEntry[] articles) {
            String grp = "All-" + feedItem.getString("title");
            if (articles != null && articles.length > 0) {
                PushNotificationStateStore.announcementArrayByGroup.put(grp, articles);
            }
            if (fragmentRef.get() != null) {
                View root = fragmentRef.get().getView();
                if (root != null) {
                    setLoading(false);
                    ExpandableListView list = (ExpandableListView) root.findViewById(android.R.id.list);
                    TextView empty = (TextView) getView().findViewById(R.id.lblMsg);

                    if (articles != null && articles.length > 0) {
                        newsAdapter.appendItems(articles);
                        list.setVisibility(View.VISIBLE);
                        empty.setVisibility(View.GONE);
                        expandAllGroups();
                    } else {
                        if (newsAdapter.getVisibleCount(0) < 1) {
                            list.setVisibility(View.GONE);
                            empty.setVisibility(View.VISIBLE);
                        } else {
                            empty.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }

        @Override
        protected Feed.FeedEntry[] loadItems(Object... args) {
            // Groups the loaded entries under the "All" heading with the feed title and returns
            // the first group's list, or null when nothing was grouped.
            Map map = groupUnderAll(super.loadItems(args), feedItem.getString("title"));
            if (map.size() > 0) {
                Iterator iter = map.keySet().iterator();
                ArrayList f2 = (ArrayList) map.get(iter.next());
                return (Feed.FeedEntry[]) f2.toArray(new Feed.FeedEntry[0]);
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadItems(objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onFeedLoaded((Feed.FeedEntry[]) o);
        }
    }

    /**
     * Fetches the Twitter authentication URL off the main thread, because getTwitterAuthUrl makes
     * a network request.
     */
    private class TwitterAuthUrlTask extends ProgressTask {
        protected String fetchAuthUrl(Object... args) {
            return getTwitterAuthUrl();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return fetchAuthUrl(objects);
        }
    }

    private class TwitterAuthLaunchTask extends TwitterAuthUrlTask {
        private TwitterAuthLaunchTask(Context context) {
            super();
        }

        /**
         * Opens the login web screen with request code 29 through the activity, so the activity
         * receives the result; a null or blank URL opens nothing.
         */
        protected void openAuthScreen(String authUrl) {
            if (!CommonUtils.isBlank(authUrl)) {
                Intent intent = new Intent(getActivity(), AuthenticationWebScreen.class);
                intent.putExtra("com.dub.app.web_url", authUrl);
                getActivity().startActivityForResult(intent, 29);
            }
        }

        @Override
        protected void onPostExecute(Object o) {
            openAuthScreen((String) o);
        }
    }

    /**
     * Loads one Twitter feed in the background and shows the result the same way RssFeedTask does.
     * It keeps the application context so grouping can run without touching the activity.
     */
    private class TwitterNewsTask extends com.renrilor.south.florida.mobile.campuslife.tasks.TwitterFeedTask {
        private WeakReference<DashboardNewsFragment> fragmentRef = null;
        private PlistDict feedItem = null;
        private Context appContext = null;

        private TwitterNewsTask(DashboardNewsFragment context, PlistDict feedItem, int iconResId,
                                boolean reload) {
            // The sort order is read from the enclosing fragment when the task is built.
            super(feedItem.getString("url"), reload, "true".equals(feedItem.getString("private")), sortOrder);
            this.feedItem = feedItem;
            fragmentRef = new WeakReference<DashboardNewsFragment>(context);
            appContext = context.getActivity().getApplicationContext();
        }

        /**
         * Same flow as RssFeedTask.onFeedLoaded, but the no-news label is neither shown nor hidden
         * here.
         */
        protected void onFeedLoaded(Feed.FeedEntry[] articles) {
            String grp = "All-" + feedItem.getString("title");
            if (articles != null && articles.length > 0) {
                PushNotificationStateStore.announcementArrayByGroup.put(grp, articles);
            }
            if (fragmentRef.get() != null) {
                View root = fragmentRef.get().getView();
                if (root != null) {
                    setLoading(false);
                    ExpandableListView list = (ExpandableListView) root.findViewById(android.R.id.list);
                    if (articles != null && articles.length > 0) {
                        newsAdapter.appendItems(articles);
                        list.setVisibility(View.VISIBLE);
                        expandAllGroups();
                    } else if (newsAdapter.getVisibleCount(0) < 1) {
                        list.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        protected Feed.FeedEntry[] loadFeed(Object... args) {
            // Groups the tweets by date and keeps only the first group in the map's iteration
            // order, returning null when there are none.
            Map map = ItemListTask.groupByDate(super.loadFeed(args), appContext);
            if (map.size() > 0) {
                Iterator iter = map.keySet().iterator();
                ArrayList f2 = (ArrayList) map.get(iter.next());
                return (Feed.FeedEntry[]) f2.toArray(new Feed.FeedEntry[0]);
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            return loadFeed(objects);
        }

        @Override
        protected void onPostExecute(Object o) {
            onFeedLoaded((Feed.FeedEntry[]) o);
        }

        @Override
        protected void onPreExecute() {
            // Shows the spinner as the task starts, even if onActivityCreated already showed it.
            setLoading(true);
        }
    }

    /**
     * One group titled "All" whose children are the merged entries of every feed; items and
     * visibleItems point at the same array after each append.
     */
    private class NewsListAdapter extends BaseExpandableListAdapter {
        private Context context = null;
        private Feed.FeedEntry[] items = null;
        private Feed.FeedEntry[] visibleItems = null;
        private String[] gtitles = null;
        private LayoutInflater inflater = null;

        public NewsListAdapter(Context context, int iconResId) {
            this.context = context;
            items = new Feed.FeedEntry[0];
            visibleItems = new Feed.FeedEntry[0];
            gtitles = new String[]{"All"};
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Resets to the default icon first, because a recycled row may still show another entry's
         * image. The first nonblank source wins: the "image" value, then the enclosure URL, then
         * the "thumbnail" value.
         */
        private void bindImage(View v, Feed.FeedEntry e) {
            ImageView imageView = (ImageView) v.findViewById(R.id.list_2_image_id);
            imageView.setImageResource(R.drawable.icon_news_item);
            if (!CommonUtils.isBlank(e.getString("image"))) {
                imageLoader.loadImage(e.getString("image"), imageView);
            } else if (!CommonUtils.isBlank(e.getEnclosureUrl())) {
                imageLoader.loadImage(e.getEnclosureUrl(), imageView);
            } else if (!CommonUtils.isBlank(e.getString("thumbnail"))) {
                imageLoader.loadImage(e.getString("thumbnail"), imageView);
            }
        }

        /**
         * Joins the new entries after the existing ones, drops duplicates with ArrayDeduplicator,
         * sorts in place and notifies the list. For example, 4 existing and 3 new entries with one
         * repeat leave 6.
         */
        private void appendItems(Feed.FeedEntry[] newItems) {
            int n1 = items.length, n2 = newItems.length;
            Feed.FeedEntry[] newVisibleItems = new Feed.FeedEntry[n1 + n2];
            System.arraycopy(items, 0, newVisibleItems, 0, n1);
            System.arraycopy(newItems, 0, newVisibleItems, n1, n2);

            // Remove duplicate items
            newVisibleItems = ArrayDeduplicator.removeDuplicates(newVisibleItems);

            this.visibleItems = this.items = newVisibleItems;
            sortItems(this.items);
            notifyDataSetChanged();
        }

        private boolean hasLink(Feed.FeedEntry entry) {
            return !CommonUtils.isBlank(entry.getLink());
        }

        private int getVisibleCount(int groupPosition) {
            return visibleItems.length;
        }

        /**
         * Body text is set only when content is nonblank and is rendered from HTML.
         */
        private void bindText(View v, Feed.FeedEntry e) {
            TextView text1 = (TextView) v.findViewById(R.id.list_item_2_text1_id);
            if (!CommonUtils.isBlank(e.getContent())) {
                text1.setText(Html.fromHtml(e.getContent()));
            }

            TextView text2 = (TextView) v.findViewById(R.id.list_item_2_text2_1_id);
            text2.setText(e.getString("formattedDateSince"));

            long when = e.getTimestamp();
            // The threshold is 7 days, 604,800,000 ms, which still fits in an int. An entry 8 days
            // old gets an absolute date such as "MMM dd, yyyy", a newer one a relative time. A
            // timestamp of 0 also takes the absolute branch and shows the date of startTime.
            if (when < System.currentTimeMillis() - (86400 * 1000 * 7)) {
                text2.setText(ItemListTask.formatDate("MMM dd, yyyy", (when == 0 ? startTime : when)));
            } else {
                text2.setText(ItemListTask.formatRelativeTime(context, (when == 0 ? startTime : when),
                        System.currentTimeMillis()));
            }
        }

        /**
         * The comparison here is between two constant strings, so each call sorts with
         * DescendingDateComparator.
         */
        private void sortItems(Feed.FeedEntry[] items) {
            Comparator comparator = null;
            if ("Newest to Oldest".equalsIgnoreCase("Newest to Oldest")) {
                comparator = new SortUtils.DescendingDateComparator();
            } else if ("Newest to Oldest".equalsIgnoreCase("Oldest to Newest")) {
                comparator = new SortUtils.AscendingDateComparator();
            } else {
                return;
            }
            Arrays.sort(items, comparator);
        }

        /**
         * The group position is ignored because there is only one group; childPosition must be
         * below the count from getChildrenCount.
         */
        public Feed.FeedEntry getChildItem(int groupPosition, int childPosition) {
            return visibleItems[childPosition];
        }

        public String getGroupTitle(int groupPosition) {
            return (gtitles != null && gtitles.length > groupPosition ? gtitles[groupPosition] : "");
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return getChildItem(groupPosition, childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                                 View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = inflater.inflate(R.layout.widget_list_item_2_new, null);
            }
            Feed.FeedEntry e = getChildItem(groupPosition, childPosition);
            ImageView arrow = (ImageView) v.findViewById(R.id.arrow);
            if (Style.hasThemeColor()) {
                arrow.setColorFilter(Style.getAppThemeColor(v.getContext()));
            }

            if (!hasLink(e)) {
                arrow.setVisibility(View.INVISIBLE);
                v.setOnClickListener(null);
            } else {
                arrow.setVisibility(View.VISIBLE);
                v.setOnClickListener(DashboardNewsFragment.this);
            }
            bindImage(v, e);
            bindText(v, e);
            v.setTag(e);
            return v;
        }

        /**
         * Shows the smaller of the entry count and the row cap, which is extendedRows when
         * positive and otherwise three. For example, 10 entries show 3, or 5 when extendedRows is
         * 5, and 2 entries show 2.
         */
        @Override
        public int getChildrenCount(int groupPosition) {
            int nVisible = visibleItems.length;
            int nChildren = defaultRowLimit;
            if (extendedRows > 0) {
                nChildren = extendedRows;
            }
            return (nVisible < nChildren ? nVisible : nChildren);
        }

        @Override
        public Object getGroup(int groupPosition) {
            return getGroupTitle(groupPosition);
        }

        @Override
        public int getGroupCount() {
            return gtitles.length;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        /**
         * With fewer than two group titles, which holds for the single "All" group, a divider
         * layout is used instead of a title row. The title is applied only if the inflated view is
         * itself a TextView.
         */
        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            View v;
            if (gtitles != null && gtitles.length < 2) {
                v = inflater.inflate(R.layout.widget_vline, null);
            } else {
                v = inflater.inflate(R.layout.widget_list_item_text_only, null);
            }
            if (v instanceof TextView) {
                TextView tview = (TextView) v;
                tview.setTextColor(Color.parseColor("#939393"));
                tview.setText(getGroupTitle(groupPosition));
            }
            return v;
        }

        /**
         * Every id is 0, so ids cannot identify rows and are reported as unstable.
         */
        public boolean hasStableIds() {
            return false;
        }

        /**
         * Child clicks go through the row's own click listener set in getChildView instead of list
         * selection.
         */
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }
    }
}
