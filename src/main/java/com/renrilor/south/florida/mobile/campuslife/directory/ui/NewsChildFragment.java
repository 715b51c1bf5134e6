/*
 * Shows one news or Twitter feed as an expandable list whose groups are date categories, with
 * every group expanded and none collapsible. onCreate reads the arguments set by newInstance.
 * onActivityCreated then either reuses grouped entries cached in PushNotificationStateStore under
 * the item title, or starts a background fetch that the parent fragment's TaskCache tracks by feed
 * URL. Each fetch task groups entries by date off the UI thread, stores that grouping in the
 * shared map (or removes it when nothing came back), then installs an ExpandableNewsAdapter.
 * Twitter URLs need a stored login; without one, an authentication URL is fetched and an
 * authentication screen is started for result. The parent fragment must implement both TaskCache
 * and ImageLoadListener, because onAttach casts it to each.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.Feed.FeedEntry;
import com.c.a.courses.PlistDict;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.tasks.ItemListTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.TwitterFeedTask;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;

import static com.c.a.util.CommonUtils.isBlank;

public class NewsChildFragment extends Fragment implements View.OnClickListener {
    private PlistDict feedItem = null;
    private String itemUrl = null;
    private String itemTitle = null;
    private String itemPrivate = null;
    private String sortOrder = null;
    private boolean loadImagesInThread = false;
    /**
     * Fallback timestamp for entries whose own timestamp is 0, so such entries show a time
     * relative to when this fragment was built.
     */
    private long createdAt = System.currentTimeMillis();
    /**
     * Request code passed to the activity's startActivityForResult when the Twitter authentication
     * screen is opened.
     */
    private int requestCode = 29;
    private boolean reload = false;
    /**
     * Overwritten in onCreate; Bundle.getInt returns 0 when the "rssWindowsdays" key is absent, so
     * the 365 default only lasts until then.
     */
    private int windowDays = 365;
    /**
     * Both listener fields are set in onAttach from the parent fragment and are used by the fetch
     * logic and the adapter.
     */
    private TaskCache taskCache = null;
    private ImageLoadListener imageLoadListener = null;

    /**
     * Only the title, url and private strings of the item are copied into the arguments; the
     * PlistDict itself is not kept. The keys here must match the ones read back in onCreate.
     */
    public static NewsChildFragment newInstance(PlistDict item, String sortOrder, boolean imageSerialThreadHold, boolean reload, int rssDays) {
        NewsChildFragment f = new NewsChildFragment();
        Bundle args = new Bundle();
        args.putString("sortOrder", sortOrder);
        args.putBoolean("imageSerialThreadHold", imageSerialThreadHold);
        args.putBoolean("reload", reload);
        args.putInt("rssWindowsdays", rssDays);
        args.putString("mItemTitle", item.getString("title"));
        args.putString("mItemUrl", item.getString("url"));
        args.putString("mItemPrivate", item.getString("private"));
        f.setArguments(args);
        return f;
    }

    /**
     * Swaps the progress indicator and the list, using this fragment's own root view. When loading
     * ends it also makes the lblMsg label visible with the no-news text; the list's empty view is
     * handled separately in onCreateView.
     */
    private void updateLoadingState(boolean loading, View v) {
        if (!this.isDetached()) {
            this.getView().findViewById(R.id.progress).setVisibility(loading ? View.VISIBLE : View.GONE);
            this.getView().findViewById(android.R.id.list).setVisibility(loading ? View.GONE : View.VISIBLE);
            TextView empty = (TextView) this.getView().findViewById(R.id.lblMsg);


            if (!loading) {
                empty.setVisibility(View.VISIBLE);
                empty.setText(this.getActivity().getString(R.string.msg_no_news));
            }

        }
    }

    /**
     * Group order follows the sorted category keys, so the hidden one-character prefix decides the
     * order. For example, keys "bY" and "aX" sort to "aX", "bY" and display as "X", "Y". The key
     * array is a snapshot taken at construction, so keys added to the map later are not shown.
     */
    private class ExpandableNewsAdapter extends BaseExpandableListAdapter {
        private Map<String, ArrayList<FeedEntry>> newsByCategory = null;
        private String[] categories = null;
        private LayoutInflater inflater = null;
        private Context context;
        private int iconId;

        public ExpandableNewsAdapter(Context context, Map<String, ArrayList<FeedEntry>> newsByCategory, int icon) {
            this.context = context;
            this.iconId = icon;
            this.newsByCategory = newsByCategory;
            this.categories = this.newsByCategory.keySet().toArray(new String[0]);
            Arrays.sort(categories);
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The default icon is set first because getChildView reuses row views; without the reset,
         * a recycled row would keep the previous entry's picture. The sources are tried in order:
         * the "image" field, then the enclosure URL, then "thumbnail". If all are blank, the
         * default icon stays.
         */
        private void loadImage(View view, FeedEntry entry) {
            ImageView image = ((ImageView) view.findViewById(R.id.list_2_image_id));
            int defaultIcon = R.drawable.icon_news_item;
            image.setImageResource(defaultIcon);

            if (!isBlank(entry.getString("image"))) {
                imageLoadListener.loadImage(entry.getString("image"), image);
            } else if (!isBlank(entry.getEnclosureUrl())) {
                imageLoadListener.loadImage(entry.getEnclosureUrl(), image);
            } else if (!isBlank(entry.getString("thumbnail"))) {
                imageLoadListener.loadImage(entry.getString("thumbnail"), image);
            }
        }

        private boolean hasLink(FeedEntry entry) {
            return !isBlank(entry.getLink());
        }

        private void bindText(View view, FeedEntry entry) {
            TextView text1TV = (TextView) view.findViewById(R.id.list_item_2_text1_id);
            if (!isBlank(entry.getContent())) {
                text1TV.setText(Html.fromHtml(entry.getContent()));
            }
            TextView text2_1TV = (TextView) view.findViewById(R.id.list_item_2_text2_1_id);
            text2_1TV.setText(entry.getString("formattedDateSince"));

            // A zero timestamp is treated as missing and replaced by the fragment's creation time.
            long ts = entry.getTimestamp();
            if (ts == 0) {
                ts = NewsChildFragment.this.createdAt;
            }
            // entries older than a week show a full date, newer ones a relative time
            String date = null;
            // Example: an entry from 8 days ago is older than now minus one week, so it gets "MMM
            // dd, yyyy". One from 3 days ago gets a relative time, measured against the current
            // time shifted by the default zone's raw offset, which leaves daylight saving out.
            if (ts < (System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS))
                date = ItemListTask.formatDate("MMM dd, yyyy", ts);
            else
                date = ItemListTask.formatRelativeTime(context, ts, System.currentTimeMillis() + TimeZone.getDefault().getRawOffset());

            text2_1TV.setText(date);
        }

        //***********************************************
        //IMPLEMENTATIONS
        //***********************************************
        public Object getChild(int groupPosition, int childPosition) {
            return getChildItem(groupPosition, childPosition);
        }

        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        /**
         * Rows are recycled through convertView, so every visible property (arrow visibility,
         * click listener, image, text, tag) is set on each call, not only when the view is
         * inflated.
         */
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.widget_list_item_2_new, null);
            }

            FeedEntry entry = getChildItem(groupPosition, childPosition);

            ImageView img = (ImageView) convertView.findViewById(R.id.arrow);
            if (Style.hasThemeColor()) {
                img.setColorFilter(Style.getAppThemeColor(convertView.getContext()));
            }
            // Rows without a link get no click listener, and INVISIBLE keeps the arrow's space so
            // these rows stay aligned with linked rows.
            if (!hasLink(entry)) {
                img.setVisibility(View.INVISIBLE);
                convertView.setOnClickListener(null);
            } else {
                img.setVisibility(View.VISIBLE);
                convertView.setOnClickListener(NewsChildFragment.this);
            }

            this.loadImage(convertView, entry);
            this.bindText(convertView, entry);

            // The entry is stored as the tag because onClick reads it back from the clicked view.
            convertView.setTag(entry);
            return convertView;
        }

        /**
         * Assumes every category key maps to a non-null list, since the size is read without a
         * check.
         */
        public int getChildrenCount(int groupPosition) {
            String key = this.categories[groupPosition];
            return newsByCategory.get(key).size();
        }

        public Object getGroup(int groupPosition) {
            return getGroupTitle(groupPosition);
        }

        public int getGroupCount() {
            return this.categories.length;
        }

        public long getGroupId(int groupPosition) {
            return 0;
        }

        /**
         * The inflated layout's root must be a TextView, because it is cast directly and used as
         * the group label.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.widget_list_item_text_only, null);
            }
            TextView groupLabel = (TextView) convertView;
            groupLabel.setText(this.getGroupTitle(groupPosition));
            return groupLabel;
        }

        public boolean hasStableIds() {
            return false;
        }

        /**
         * Returning false means the list never selects children itself. Taps reach onClick only
         * through the per-row listener set in getChildView.
         */
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }

        //***********************************************
        //ADDITIONAL
        //***********************************************
        public String getGroupTitle(int groupPosition) {
            // category keys carry a one-character prefix that is not shown
            String prefixed = this.categories[groupPosition];
            // Strips the first character, so "xNews" displays as "News". A one-character key
            // displays as an empty string.
            return prefixed.substring(1, prefixed.length());
        }

        public FeedEntry getChildItem(int groupPosition, int childPosition) {
            String categoryKey = categories[groupPosition];
            ArrayList<FeedEntry> entries = newsByCategory.get(categoryKey);
            FeedEntry newsItem = entries.get(childPosition);
            return newsItem;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A parent fragment that does not implement TaskCache and ImageLoadListener causes a
        // ClassCastException here, on attach.
        this.taskCache = (TaskCache) this.getParentFragment();
        this.imageLoadListener = (ImageLoadListener) this.getParentFragment();
    }

    private void expandAllGroups() {
        // Must run after an adapter is set on the list, since the adapter is read back and cast to
        // ExpandableNewsAdapter.
        ExpandableListView lv = (ExpandableListView) this.getView().findViewById(android.R.id.list);
        ExpandableNewsAdapter adapter = (ExpandableNewsAdapter) lv.getExpandableListAdapter();
        int groupCount = adapter.getGroupCount();
        for (int w = 0; w < groupCount; w++)
            lv.expandGroup(w);
    }

    /**
     * Fetches a Twitter feed through TwitterFeedTask. doInBackground runs fetchEntries off the UI
     * thread, and onPostExecute hands the result to showResults on the UI thread. The fragment is
     * held only weakly, so a finished task does not keep the fragment alive.
     */
    private class NewsFetchTask extends TwitterFeedTask {
        private Map<String, ArrayList<FeedEntry>> newsByCategory = new HashMap<String, ArrayList<FeedEntry>>();
        private Context context = null;
        private int iconId;
        private WeakReference<NewsChildFragment> fragmentRef;

        public NewsFetchTask(NewsChildFragment tabFragment, int icon, boolean reload) {
            // The comparison is case-sensitive, so only the exact string "true" marks the feed
            // private; a missing "mItemPrivate" argument counts as public.
            super(NewsChildFragment.this.itemUrl, reload, "true".equals(NewsChildFragment.this.itemPrivate), sortOrder);
            this.iconId = icon;
            this.fragmentRef = new WeakReference<NewsChildFragment>(tabFragment);
            // The application context is taken while the fragment is still attached, so the
            // background grouping does not depend on the activity; getActivity must be non-null
            // when this task is built.
            this.context = tabFragment.getActivity().getApplicationContext();
        }

        protected void showResults(FeedEntry[] rezArray) {
            // Results are dropped if the fragment left its activity while the fetch ran.
            if (NewsChildFragment.this.getActivity() != null && NewsChildFragment.this.isAdded()) {
                if (rezArray != null &&
                        rezArray.length > 0) {
                    // Caching the grouping under the item title lets a later instance with the
                    // same title fill its list in onActivityCreated without fetching. An empty or
                    // null result removes the entry, so the next instance fetches again.
                    PushNotificationStateStore.groupedNewsByTitle.put(NewsChildFragment.this.itemTitle,
                            newsByCategory);
                } else {
                    PushNotificationStateStore.groupedNewsByTitle.remove(NewsChildFragment.this.itemTitle);
                }
                if (fragmentRef.get() != null) {

                    View tabView = fragmentRef.get().getView();
                    if (tabView != null) {
                        updateLoadingState(false, tabView);
                        // With no groups, no adapter is set, and the no-news label shown by
                        // updateLoadingState stays visible.
                        if (!newsByCategory.isEmpty()) {
                            ExpandableListView lv = (ExpandableListView) tabView.findViewById(android.R.id.list);
                            lv.setAdapter(new ExpandableNewsAdapter(getActivity(), newsByCategory, iconId));
                            lv.setVisibility(View.VISIBLE);

                            expandAllGroups();

                        }
                    }
                }

            }
        }

        @Override
        protected FeedEntry[] fetchEntries(Object... params) {
            // Grouping by date happens here on the background thread, and only while the fragment
            // is attached; otherwise newsByCategory stays as the empty map it was created with.
            FeedEntry[] rezArray = super.fetchEntries(params);
            if (NewsChildFragment.this.getActivity() != null &&
                    NewsChildFragment.this.isAdded()) {
                newsByCategory = ItemListTask.groupByDate(rezArray, this.context);
            }
            return rezArray;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchEntries(params);
        }

        @Override
        protected void onPostExecute(Object rezArray) {
            showResults((FeedEntry[]) rezArray);
        }
    }

    /**
     * Loads a non-Twitter feed through ItemListTask, passing the RSS day window. It follows the
     * same background-load, group, cache and display flow as NewsFetchTask.
     */
    private class NewsFetchTaskWithCache extends ItemListTask {
        private Map<String, ArrayList<FeedEntry>> newsByCategory = new HashMap<String, ArrayList<FeedEntry>>();
        private Context context = null;
        private WeakReference<NewsChildFragment> fragmentRef;
        private int iconId;

        /**
         * Like NewsFetchTask, this captures the application context while the fragment is
         * attached; getActivity must be non-null here.
         */
        public NewsFetchTaskWithCache(NewsChildFragment tabFragment, int icon, boolean reload) {
            super(tabFragment.getContext(), NewsChildFragment.this.itemUrl, reload, "true".equals(NewsChildFragment.this.itemPrivate), NewsChildFragment.this.sortOrder, NewsChildFragment.this.windowDays);
            this.fragmentRef = new WeakReference<NewsChildFragment>(tabFragment);
            this.iconId = icon;
            this.context = tabFragment.getActivity().getApplicationContext();
        }

        protected void showResults(FeedEntry[] rezArray) {
            if (NewsChildFragment.this.getActivity() != null && NewsChildFragment.this.isAdded()) {
                if (rezArray != null && rezArray.length > 0) {
                    PushNotificationStateStore.groupedNewsByTitle.put(NewsChildFragment.this.itemTitle, newsByCategory);
                } else {
                    PushNotificationStateStore.groupedNewsByTitle.remove(NewsChildFragment.this.itemTitle);
                }
                // Besides a live weak reference, this also requires the fragment to still be added
                // before its view is touched.
                if (fragmentRef.get() != null && fragmentRef.get().isAdded()) {
                    View tabView = fragmentRef.get().getView();
                    if (tabView != null) {
                        updateLoadingState(false, tabView);
                        if (!newsByCategory.isEmpty()) {
                            ExpandableListView lv = (ExpandableListView) tabView.findViewById(android.R.id.list);
                            lv.setAdapter(new ExpandableNewsAdapter(NewsChildFragment.this.getActivity(), newsByCategory, iconId));
                            lv.setVisibility(View.VISIBLE);
                            expandAllGroups();
                        }
                    }
                }

            }
        }

        @Override
        protected FeedEntry[] loadItems(Object... params) {
            // The superclass loads the items, then they are grouped by date on the background
            // thread, but only while the fragment is attached.
            FeedEntry[] rezArray = super.loadItems(params);
            if (NewsChildFragment.this.getActivity() != null && NewsChildFragment.this.isAdded()) {
                newsByCategory = ItemListTask.groupByDate(rezArray, this.context);
            }
            return rezArray;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return loadItems(params);
        }

        @Override
        protected void onPostExecute(Object rezArray) {
            showResults((FeedEntry[]) rezArray);
        }
    }

    @Override
    public void onClick(View view) {

        // The tapped entry is stored in a shared static field of PushNotificationStateStore before
        // the web screen is opened. The tag is the FeedEntry that getChildView set.
        PushNotificationStateStore.currentFeedEntry = (FeedEntry) view.getTag();
        String feedItemUrl = PushNotificationStateStore.currentFeedEntry.getLink();
        // Rows without a link have no listener, so this blank check only matters if a listener is
        // attached some other way.
        if (!isBlank(feedItemUrl)) {
            Intent intent = new Intent(getActivity(), WebScreenNew.class);
            intent.putExtra("com.dub.app.web_url", feedItemUrl);
            intent.putExtra("com.dub.app.banner_title", getString(R.string.detail));
            intent.putExtra("com.dub.app.share_title", PushNotificationStateStore.currentFeedEntry.getTitle());
            // FLAG_ACTIVITY_CLEAR_TOP brings an existing WebScreenNew in the task to the front and
            // closes the activities above it, rather than stacking a second copy.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getActivity().startActivity(intent);
            // The analytics event is logged only when a detail screen is actually started.
            Analytics.getInstance().logEvent(Analytics.NEWS_DETAIL_OPENED);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments must be non-null, so this fragment has to be built through newInstance.
        // Missing booleans fall back to false, and a missing day window becomes 0.
        this.windowDays = getArguments().getInt("rssWindowsdays");
        this.itemTitle = getArguments().getString("mItemTitle");
        this.itemUrl = getArguments().getString("mItemUrl");
        this.itemPrivate = getArguments().getString("mItemPrivate");
        this.sortOrder = getArguments().getString("sortOrder");
        this.loadImagesInThread = getArguments().getBoolean("imageSerialThreadHold", false);
        this.reload = getArguments().getBoolean("reload", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root means any layout parameters on the layout's root element are
        // not applied from a parent.
        View v = inflater.inflate(R.layout.fragment_news, null);
        ExpandableListView eView = (ExpandableListView) v.findViewById(android.R.id.list);
        eView.setEmptyView(v.findViewById(android.R.id.empty));
        // The empty view shows whenever the list has no adapter or no groups. Its listener gives
        // it a click handler that does nothing.
        eView.getEmptyView().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // consumes clicks on the empty view
            }
        });
        eView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            // Returning true tells ExpandableListView the click was handled, so its default expand
            // or collapse on group clicks never runs.
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // groups stay expanded
                return true;
            }
        });
        return v;
    }

    /**
     * Keyed by feed URL. getTask returns a WeakReference that may itself be null or already
     * cleared, and onActivityCreated handles both cases.
     */
    public static interface TaskCache {
        public WeakReference<ProgressTask> getTask(String url);

        public void putTask(String url, ProgressTask task);

        public void removeTask(String url);
    }

    public static interface ImageLoadListener {
        public void loadImage(String url, ImageView image);
    }

    /**
     * Runs getTwitterAuthUrl in doInBackground because requesting an OAuth token is a network
     * call, which must stay off the UI thread.
     */
    private class BaseAuthUrlTask extends ProgressTask {
        public BaseAuthUrlTask() {
        }

        protected String fetchAuthUrl(Object... params) {
            return NewsChildFragment.this.getTwitterAuthUrl();
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchAuthUrl(params);
        }
    }

    private class AuthUrlTask extends BaseAuthUrlTask {

        public AuthUrlTask(Context applicationContext) {
            super();
        }

        protected void openAuthScreen(final String authUrl) {
            // Nothing opens when the fragment is gone or no URL was obtained, for example when
            // already logged in or when the token request failed.
            if (NewsChildFragment.this.getActivity() != null && NewsChildFragment.this.isAdded() && !isBlank(authUrl)) {
                Intent intent = new Intent(NewsChildFragment.this.getActivity(), AuthenticationWebScreen.class);
                intent.putExtra("com.dub.app.web_url", authUrl);
                // The activity starts the screen for result, so its onActivityResult receives the
                // answer under requestCode.
                NewsChildFragment.this.getActivity()
                        .startActivityForResult(intent, NewsChildFragment.this.requestCode);
            }
        }

        @Override
        protected void onPostExecute(Object authUrl) {
            this.openAuthScreen((String) authUrl);
        }

    }

    public String getTwitterAuthUrl() {
        if (ensureTwitterLogin())
            return null;
        String consumerKey = getString(R.string.TWITTER_CONSUMER_KEY);
        String consumerSecret = getString(R.string.TWITTER_CONSUMER_SECRET);
        Twitter twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer(consumerKey, consumerSecret);
        RequestToken requestToken;
        try {
            requestToken = twitter.getOAuthRequestToken("oauth://com.dub.app.Twitter_oAuth");
            if (requestToken == null) {
                return null;
            }
            return requestToken.getAuthenticationURL();

        } catch (TwitterException e) {
            ThrowableExtension.printStackTrace(e);
        }

        return null;
    }

    /**
     * A stored "isTwitterLogedIn" value always decides the outcome: only the exact string "true"
     * counts, and any other stored value returns false without checking resources. With no stored
     * value and a non-blank access-token-secret resource, the consumer and access credentials from
     * resources, a fixed username and the login flag are written to secure storage, so later calls
     * take the first branch.
     */
    public boolean ensureTwitterLogin() {
        String storedIsTwitterLoginValue = PushNotificationStateStore.getStoredValueSafely("isTwitterLogedIn");
        if (storedIsTwitterLoginValue != null) {
            return "true".equals(storedIsTwitterLoginValue);
        }
        String tokenSecret = this.getString(R.string.TWITTER_ACCESS_TOKEN_SECRET);
        if (!isBlank(tokenSecret)) {
            PushNotificationStateStore.storeSecureValue("oauth_consumer_key", this.getString(R.string.TWITTER_CONSUMER_KEY));
            PushNotificationStateStore.storeSecureValue("oauth_consumer_secret", this.getString(R.string.TWITTER_CONSUMER_SECRET));
            PushNotificationStateStore.storeSecureValue("oauth_token", this.getString(R.string.TWITTER_ACCESS_TOKEN));
            PushNotificationStateStore.storeSecureValue("oauth_token_secret", this.getString(R.string.TWITTER_ACCESS_TOKEN_SECRET));
            PushNotificationStateStore.storeSecureValue("twitter_username", "itadmin");
            PushNotificationStateStore.storeSecureValue("isTwitterLogedIn", "true");
            return true;
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The shared map is keyed by item title, so two feeds with the same title share cached
        // entries.
        Map<String, ArrayList<FeedEntry>> groupedNews = PushNotificationStateStore.groupedNewsByTitle.get(this.itemTitle);

        if (groupedNews != null) {
            //we already have feed data, fill it to listView
            ((ExpandableListView) this.getView().findViewById(android.R.id.list)).setAdapter(new ExpandableNewsAdapter(getActivity(), groupedNews, this.getActivity().getIntent().getIntExtra("com.dub.app.icon_id", -1)));
            this.expandAllGroups();
            // The cached data makes any tracked task for this URL unnecessary, so it is dropped
            // from the parent's cache.
            this.taskCache.removeTask(this.itemUrl);

        } else {
            WeakReference<ProgressTask> weakReferencedTask = taskCache.getTask(itemUrl);
            ProgressTask task = null;
            if (weakReferencedTask != null) {
                task = weakReferencedTask.get();
            }
            // A still running task may belong to an earlier instance and would not update this
            // view, so it is cancelled and a fresh fetch is started for this instance.
            if (task != null && !task.getStatus().equals(AsyncTask.Status.FINISHED)) {
                task.cancel(true);
                task = null;
            }
            if (task == null || task.getStatus().equals(AsyncTask.Status.FINISHED)) {
                //task is not running, either it was never started or its finished
                //the parent keeps track of the loading tasks
                if (isTwitterUrl(this.itemUrl)) {
                    //check if we have been granted access
                    //if not, open the twitter authentication page
                    if (this.ensureTwitterLogin()) {
                        task = new NewsFetchTask(this, this.getActivity().getIntent().getIntExtra("com.dub.app.icon_id", -1), reload);
                    } else {
                        // The authentication task is not tracked in the TaskCache, and no fetch
                        // starts until a later onActivityCreated finds a stored login.
                        new AuthUrlTask(getActivity()).execute();
                        return;
                    }
                } else {
                    //otherwise load the news feed
                    task = new NewsFetchTaskWithCache(this, this.getActivity().getIntent().getIntExtra("com.dub.app.icon_id", -1), reload);
                }
                // The task is registered before execute so that a later instance of this fragment,
                // for example after a configuration change, can find and cancel it.
                taskCache.putTask(itemUrl, task);
                task.execute();
            }
        }
    }

    public static boolean isTwitterUrl(final String url) {
        // A plain substring test, so "twitter.com" anywhere in the string counts, even inside a
        // query parameter. A null URL throws NullPointerException.
        return url.contains("twitter://") || url.contains("twitter.com");
    }
}
