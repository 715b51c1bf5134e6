/*
 * Shows one news or Twitter feed as an expandable list of entries grouped by date, inside a parent
 * fragment that supplies a task cache and an image loader. newInstance packs the feed settings
 * into arguments, onCreate reads them back, and onActivityCreated either reuses grouped entries
 * kept in PushNotificationStateStore under the feed title or starts a background load registered
 * in the task cache under the feed URL. Twitter URLs load through FeedLoadTask once a login is on
 * record; otherwise an authentication page is fetched and opened. All other URLs load through
 * CachedFeedLoadTask. Both loaders group entries by date, store the groups for reuse and bind them
 * to ExpandableFeedAdapter, whose rows send taps to onClick, which opens the entry's link or
 * description in a web screen.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.Feed;
import com.c.a.courses.PlistDict;
import com.c.a.courses.Request;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.common.util.DayBounds;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.AuthenticationWebScreen;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.WebScreenNew;
import com.renrilor.south.florida.mobile.campuslife.tasks.ItemListTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.TwitterFeedTask;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;

/**
 * Must be created through newInstance, because onCreate reads every setting from the arguments
 * bundle and fails if none were set. It must also sit under a parent fragment that implements both
 * TaskCache and ImageLoader.
 */
public class RssFeedChildFragment extends Fragment implements View.OnClickListener {
    private String feedUrl = null;
    private String feedTitle = null;
    private String privateFlag = null;
    private String sortOrder = null;
    /**
     * Captured when the fragment object is built; bindText shows it in place of a zero entry
     * timestamp.
     */
    private long startTime = System.currentTimeMillis();
    /**
     * Request code used when launching the authentication screen; the launch goes through
     * getActivity(), so the result is delivered to the hosting activity.
     */
    private int requestCode = 29;
    private boolean reload = false;
    /**
     * Default day window handed to CachedFeedLoadTask; onCreate overwrites it from the arguments
     * and gets 0 if the key is absent.
     */
    private int windowDays = 365;

    /**
     * Both this and imageLoader are set in onAttach from the parent fragment, so they are null
     * before attachment.
     */
    private TaskCache taskCache = null;
    private ImageLoader imageLoader = null;

    /**
     * Any value other than the string "false", including null, lets rows that have a link or
     * description be opened.
     */
    private String displayRssDetails = null;
    private int drawableId = R.drawable.icon_rss_feed1_item;

    public RssFeedChildFragment() {}

    /**
     * Lets the parent keep load tasks keyed by feed URL and hand them back as weak references, so
     * a recreated child can find, cancel or replace a load started by an earlier instance.
     */
    public interface TaskCache {
        public WeakReference<ProgressTask> getTask(String key);
        public void removeTask(String key);
        public void putTask(String key, ProgressTask task);
    }

    /**
     * Implemented by the parent to fetch an image from a URL into the given view; used for row
     * icons.
     */
    public interface ImageLoader {
        public void loadImage(String url, ImageView imageView);
    }

    /**
     * Adapts a map from group key to entries: group order comes from the sorted keys, and each
     * group's children keep their list order.
     */
    private class ExpandableFeedAdapter extends BaseExpandableListAdapter {
        private Context context = null;
        private Map<String, ArrayList<Feed.FeedEntry>> groups = null;
        private String [] groupKeys = null;
        private LayoutInflater inflater = null;
        private int placeholderId;

        public ExpandableFeedAdapter(Context context, Map<String, ArrayList<Feed.FeedEntry>> groups, int phId) {
            this.context = context;
            this.placeholderId = phId;
            this.groups = groups;

            // The keys are copied and sorted lexicographically because HashMap iteration order is
            // undefined. Positions then index this array, so the map's key set must not change
            // while the adapter is in use.
            this.groupKeys = this.groups.keySet().toArray(new String[0]);
            Arrays.sort(this.groupKeys);
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Sets the placeholder first because row views are recycled and would otherwise keep the
         * previous entry's picture until the new one loads. Source priority is the entry's "image"
         * value, then the enclosure URL when its type contains "image", then "thumbnail". With
         * none of these, the placeholder stays.
         */
        private void loadImage(View view, Feed.FeedEntry item) {
            ImageView icon = (ImageView)view.findViewById(R.id.list_2_image_id);
            icon.setImageResource(placeholderId);

            if (! CommonUtils.isBlank(item.getString("image"))) {
                imageLoader.loadImage(item.getString("image"), icon);
            } else if (! CommonUtils.isBlank(item.getEnclosureUrl()) && ! CommonUtils.isBlank(item.getEnclosureType())
                    && item.getEnclosureType().indexOf("image") >= 0) {
                imageLoader.loadImage(item.getEnclosureUrl(), icon);
            } else if (! CommonUtils.isBlank(item.getString("thumbnail"))) {
                imageLoader.loadImage(item.getString("thumbnail"), icon);
            }
        }

        /**
         * Decides whether a row can be tapped, mirroring onClick, which opens the link or else the
         * description. A row with neither would open nothing, so it gets no arrow and no listener.
         */
        private boolean hasLink(Feed.FeedEntry item) {
            // If users turn that option off, then don't do anything
            if ("false".equals(displayRssDetails)) {
                return false;
            } else if (! CommonUtils.isBlank(item.getLink())) {
                return true;
            } else {
                return (! CommonUtils.isBlank(item.getDescription())); 
            }
        }

        /**
         * Fills the title, rendered from HTML, and the date line. The date view first gets
         * "formattedDateSince" and is then overwritten: entries older than 7 days show an absolute
         * "MMM dd, yyyy" date, and newer ones show a relative time.
         */
        private void bindText(View view, Feed.FeedEntry item) {
            TextView txt = (TextView)view.findViewById(R.id.list_item_2_text1_id);
            if (! CommonUtils.isBlank(item.getTitle())) {
                txt.setText(Html.fromHtml(item.getTitle()));
            }

            txt = (TextView)view.findViewById(R.id.list_item_2_text2_1_id);
            txt.setText( item.getString("formattedDateSince"));

            // The cutoff is 1000*24*60*60*7 = 604,800,000 ms, which fits in an int. A zero
            // timestamp is always below it, so such an entry shows startTime formatted as an
            // absolute date.
            long date = item.getTimestamp();

            // Only display an absolute date when the date is > 7 days
            if (date < (System.currentTimeMillis() - ( 1000*24*60*60*7 ))) {
                txt.setText( (date==0) ? ItemListTask.formatDate("MMM dd, yyyy", startTime) : ItemListTask.formatDate("MMM dd, yyyy", date));
            } else {
                txt.setText( (date==0) ? ItemListTask.formatRelativeTime(this.context, startTime, System.currentTimeMillis()) : ItemListTask.formatRelativeTime(this.context, date, System.currentTimeMillis()) );
            }
        }

        public Feed.FeedEntry getChildItem(int groupPosition, int childPosition) {
            String key = groupKeys[groupPosition];
            return this.groups.get(key).get(childPosition);
        }

        /**
         * Drops the first character of the key for display, so the key's leading character drives
         * the sort order while the rest becomes the heading; e.g. a key "aMay" shows as "May". A
         * key whose remainder is "now" shows as a single space, and a blank key is returned
         * unchanged.
         */
        public String getGroupTitle(int groupPosition) {
            String title = this.groupKeys[groupPosition];

            if (!CommonUtils.isBlank(title)) {
                title = title.substring(1, title.length());
                if ("now".equals(title)) {
                    title = " ";
                }
            }

            return title;
        }

        @Override
        public Object getChild(int groupPosition, int childPosition) {
            return this.getChildItem(groupPosition, childPosition);
        }

        @Override
        public long getChildId(int groupPosition, int childPosition) {
            // Children and groups all report id 0; hasStableIds returns false, so the list does
            // not rely on these ids.
            return 0;
        }

        @Override
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            // Reuses the recycled row when one is given; new rows are inflated without a parent.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.widget_list_item_2_new, null);
            }

            Feed.FeedEntry item = this.getChildItem(groupPosition, childPosition);
            ImageView drillArrow = (ImageView)convertView.findViewById( R.id.arrow);

            // Tints the drill arrow only when a theme color is configured; otherwise the drawable
            // keeps its own color.
            if(Style.hasThemeColor()){
                drillArrow.setColorFilter(Style.getAppThemeColor(convertView.getContext()));
            }

            // Both branches reset visibility and listener, because a recycled row may carry the
            // opposite state from its last entry.
            if (! hasLink(item)) {
                drillArrow.setVisibility(View.INVISIBLE);
                convertView.setOnClickListener(null);
            } else {
                drillArrow.setVisibility(View.VISIBLE);
                convertView.setOnClickListener(RssFeedChildFragment.this);
            }

            loadImage(convertView, item);
            bindText(convertView, item);
            // The tag is how onClick finds which entry was tapped.
            convertView.setTag(item);
            return convertView;
        }

        @Override
        public int getChildrenCount(int groupPosition) {
            String key = groupKeys[groupPosition];
            return this.groups.get(key).size();
        }

        @Override
        public Object getGroup(int groupPosition) {
            String title = this.getGroupTitle(groupPosition);
            return title;
        }

        @Override
        public int getGroupCount() {
            return this.groupKeys.length;
        }

        @Override
        public long getGroupId(int groupPosition) {
            return 0;
        }

        @Override
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
            // The text-only layout's root must be a TextView, because the view itself is cast and
            // given the heading.
            if (convertView == null) {
                convertView = this.inflater.inflate(R.layout.widget_list_item_text_only, null);
            }

            ((TextView)convertView).setText(this.getGroupTitle(groupPosition));
            return convertView;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            // Returning false leaves child taps to the per-row click listener set in getChildView.
            return false;
        }

    }

    /**
     * Looks up the fragment's current view, so nothing happens once the fragment is detached or
     * has no view. Showing progress hides the list. Hiding progress shows the list and also
     * reveals lblMsg with the no-feeds text.
     */
    private void showProgress(boolean show, View fragmentView) {
        if (! RssFeedChildFragment.this.isDetached()) {
            View view = RssFeedChildFragment.this.getView();
            if (view != null) {
                view.findViewById(R.id.progress).setVisibility(show ? View.VISIBLE : View.GONE);
                view.findViewById(android.R.id.list).setVisibility(show ? View.GONE : View.VISIBLE);
                TextView tv = (TextView)view.findViewById(R.id.lblMsg);
                if (!show) {
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(RssFeedChildFragment.this.getActivity().getString(R.string.msg_no_rss_feeds));
                } 
            }
        }
    }

    /**
     * Must run after an ExpandableFeedAdapter is set on the list, because it casts the adapter to
     * read the group count; with no view it does nothing. Groups stay open afterwards because
     * onCreateView consumes group clicks.
     */
    private void expandAllGroups() {
        View view = RssFeedChildFragment.this.getView();
        if (view != null) {
            ExpandableListView list = ((ExpandableListView)view.findViewById(android.R.id.list));
            int len = ((ExpandableFeedAdapter)list.getExpandableListAdapter()).getGroupCount();
            for (int index = 0; index < len; index++) {
                list.expandGroup(index);
            }
        }
    }

    /**
     * Loads a Twitter feed through TwitterFeedTask with the fragment's URL, reload flag, private
     * flag (true only for the string "true") and sort order.
     */
    private class FeedLoadTask extends TwitterFeedTask {
        /**
         * Starts empty and is replaced in the background by the date grouping; onFeedLoaded reads
         * it on the main thread.
         */
        private Map<String, ArrayList<Feed.FeedEntry>> groups = new HashMap<String, ArrayList<Feed.FeedEntry>>();
        private Context context = null;

        private int placeholderId;
        private WeakReference<RssFeedChildFragment> fragmentRef;

        public FeedLoadTask(RssFeedChildFragment fragment, int placeholderId, boolean reload) {
            super(RssFeedChildFragment.this.feedUrl, reload, "true".equals(RssFeedChildFragment.this.privateFlag), RssFeedChildFragment.this.sortOrder);
            this.placeholderId = placeholderId;
            this.fragmentRef = new WeakReference<RssFeedChildFragment>(fragment);
            // The application context is kept for grouping in the background, where the activity
            // may already be gone.
            this.context = fragment.getActivity().getApplicationContext();
        }

        /**
         * Runs on the main thread via onPostExecute. Non-empty results store the groups under the
         * feed title, so later instances reuse them in onActivityCreated; empty or null results
         * drop that entry. The adapter is replaced only when there are groups; otherwise the list
         * is left as it is.
         */
        protected void onFeedLoaded(Feed.FeedEntry[] results) {
            // Skips everything once the fragment has left its activity, because getActivity would
            // then be null.
            if (RssFeedChildFragment.this.getActivity() != null && RssFeedChildFragment.this.isAdded() ) {
                if (results != null && results.length > 0) {
                    PushNotificationStateStore.groupedRssEntriesByTitle.put(RssFeedChildFragment.this.feedTitle, this.groups);
                } else {
                    PushNotificationStateStore.groupedRssEntriesByTitle.remove(RssFeedChildFragment.this.feedTitle);
                }

                View view = null;
                if (this.fragmentRef.get() != null) {
                    view = this.fragmentRef.get().getView();
                    if (view != null) {
                        showProgress(false, view);
                        if (! groups.isEmpty()) {
                            ((ExpandableListView)view.findViewById(android.R.id.list)).setAdapter(new ExpandableFeedAdapter(RssFeedChildFragment.this.getActivity(), this.groups, placeholderId));
                            ((ExpandableListView)view.findViewById(android.R.id.list)).setVisibility(View.VISIBLE);
                            expandAllGroups();
                        }
                    }
                }
            }
        }

        @Override
        protected Feed.FeedEntry[] loadFeed(Object... args) {
            // Runs on the background thread, and grouping happens here too, so the main thread
            // only binds the result. If the fragment is no longer added, groups stays empty.
            Feed.FeedEntry [] array = super.loadFeed(args);
            if (RssFeedChildFragment.this.getActivity() != null && RssFeedChildFragment.this.isAdded() ) {
                this.groups = ItemListTask.groupByDate(array, this.context);
            }

            return array;
        }

        @Override
        protected Object doInBackground(Object[] args) {
            // The array returned here is what AsyncTask hands to onPostExecute.
            return this.loadFeed(args);
        }

        @Override
        protected void onPostExecute(Object results) {
            this.onFeedLoaded((Feed.FeedEntry[])results);
        }
    }

    /**
     * Loads non-Twitter feeds through ItemListTask, passing the day window taken from the
     * arguments.
     */
    private class CachedFeedLoadTask extends ItemListTask {
        private Map<String, ArrayList<Feed.FeedEntry>> cache = new HashMap<String, ArrayList<Feed.FeedEntry>>();
        private WeakReference<RssFeedChildFragment> fragmentRef;
        private int placeholderId;
        private Context context = null;

        public CachedFeedLoadTask(RssFeedChildFragment fragment, int placeholderId, boolean reload) {
            super(fragment.getContext(), RssFeedChildFragment.this.feedUrl, reload, "true".equals(RssFeedChildFragment.this.privateFlag), RssFeedChildFragment.this.sortOrder, RssFeedChildFragment.this.windowDays);
            this.fragmentRef = new WeakReference<RssFeedChildFragment>(fragment);
            this.placeholderId = placeholderId;
            this.context = fragment.getActivity().getApplicationContext();
        }

        /**
         * Same flow as FeedLoadTask.onFeedLoaded, with the date grouping held in cache instead of
         * groups.
         */
        protected void onFeedLoaded(Feed.FeedEntry[] results) {
            if (RssFeedChildFragment.this.getActivity() != null && RssFeedChildFragment.this.isAdded() ) {
                if (results != null && results.length > 0) {
                    PushNotificationStateStore.groupedRssEntriesByTitle.put(RssFeedChildFragment.this.feedTitle, cache);
                } else {
                    PushNotificationStateStore.groupedRssEntriesByTitle.remove(RssFeedChildFragment.this.feedTitle);
                }

                View view = null;
                if (this.fragmentRef.get() != null) {
                    view = this.fragmentRef.get().getView();
                    if (view != null) {
                        showProgress(false, view);
                        if (! cache.isEmpty() ) {
                            ((ExpandableListView)view.findViewById(android.R.id.list)).setAdapter(new ExpandableFeedAdapter(RssFeedChildFragment.this.getActivity(), this.cache, placeholderId));
                            ((ExpandableListView)view.findViewById(android.R.id.list)).setVisibility(View.VISIBLE);
                            expandAllGroups();
                        }
                    }
                }
            }
        }

        @Override
        protected boolean isOnOrBefore(long elapseMilli, long checkMilli) {
            // Every item is accepted regardless of its age
            return true;
        }

        @Override
        protected Feed.FeedEntry[] loadItems(Object... args) {
            // Called in the background via doInBackground; it groups by date with the extra flag
            // set, but only while the fragment is still added.
            Feed.FeedEntry [] array = super.loadItems(args);
            if (RssFeedChildFragment.this.getActivity() != null && RssFeedChildFragment.this.isAdded() ) {
                this.cache = groupByDate(array, this.context, true);
            }

            return array;
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return this.loadItems(args);
        }

        /**
         * Leaves the request exactly as ItemListTask built it.
         */
        @Override
        protected void configureRequest(Request request) {
        }
        /**
         * Ignores the calendar and always returns the start of the current day from DayBounds.
         */
        @Override
        protected long toMillis(Calendar cal) {
            return DayBounds.startOfDay();
        }

        @Override
        protected void onPostExecute(Object result) {
            this.onFeedLoaded((Feed.FeedEntry[])result);
        }

    }

    // Fetches the Twitter authentication URL in the background
    private class AuthUrlTask extends ProgressTask {

        public AuthUrlTask(){
            super();
        }

        /**
         * Runs on the background thread via doInBackground, because getTwitterAuthUrl may make a
         * network request, which Android forbids on the main thread. Returns null when a login is
         * already on record or the request fails.
         */
        protected String fetchAuthUrl(Object...args) {
            return RssFeedChildFragment.this.getTwitterAuthUrl();
        }

        @Override
        protected Object doInBackground(Object[] args) {
            return fetchAuthUrl(args);
        }
    }

    // Opens the authentication screen once the URL has been fetched
    private class AuthUrlOpenTask extends AuthUrlTask {
        /**
         * The activity used for the launch is read from the fragment when the result arrives.
         */
        public AuthUrlOpenTask(Context context) {
            super();
        }

        // Open the page
        protected void openAuthScreen(String url) {
            // Opens nothing when the URL is null or blank (already logged in, or the token request
            // failed) or when the fragment no longer has an activity.
            if (! CommonUtils.isBlank(url) && getActivity() != null) {
                Intent intent = new Intent(getActivity(), AuthenticationWebScreen.class);
                intent.putExtra("com.dub.app.web_url", url);
                // The launch goes through the activity with requestCode, so the result reaches the
                // activity's onActivityResult, not this fragment's.
                RssFeedChildFragment.this.getActivity().startActivityForResult(intent, requestCode);
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            this.openAuthScreen((String)result);
        }
    }

    public static boolean isTwitterUrl(String url) {
        return (url.contains("twitter://") || url.contains("twitter.com"));
    }

    /**
     * A stored isTwitterLogedIn value decides the answer, which is true only for "true". With no
     * value stored, a non-blank access token secret resource causes the consumer and access tokens
     * from resources, a fixed username and the logged-in marker to be written with
     * storeSecureValue, so later calls answer from the stored value. Without that resource it
     * returns false and stores nothing.
     */
    public boolean loginTwitter() {
        String value = PushNotificationStateStore.getStoredValueSafely("isTwitterLogedIn");

        if (value != null) {
            return (value.equals("true"));
        } else {
            if (! CommonUtils.isBlank(getString(R.string.TWITTER_ACCESS_TOKEN_SECRET))) {
                // For request
                PushNotificationStateStore.storeSecureValue( "oauth_consumer_key", getString ( R.string.TWITTER_CONSUMER_KEY));
                PushNotificationStateStore.storeSecureValue( "oauth_consumer_secret", getString ( R.string.TWITTER_CONSUMER_SECRET));
                PushNotificationStateStore.storeSecureValue( "oauth_token", getString ( R.string.TWITTER_ACCESS_TOKEN));
                PushNotificationStateStore.storeSecureValue( "oauth_token_secret", getString ( R.string.TWITTER_ACCESS_TOKEN_SECRET));
                PushNotificationStateStore.storeSecureValue( "twitter_username", "example_user");
                // For Android
                PushNotificationStateStore.storeSecureValue( "isTwitterLogedIn", "true");
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Carries the side effects of loginTwitter, so it may seed stored values and return null.
     * Otherwise it asks Twitter for an OAuth request token with the app's callback and returns its
     * authentication URL; a TwitterException is printed and yields null.
     */
    public String getTwitterAuthUrl()  {
        if (loginTwitter()) {
            // Already authenticated
            return null;
        } else {
            String consumerKey = getString ( R.string.TWITTER_CONSUMER_KEY);
            String consumerSecret = getString (R.string.TWITTER_CONSUMER_SECRET);

            Twitter twitter = new TwitterFactory().getInstance();
            twitter.setOAuthConsumer(consumerKey, consumerSecret);
            try {
                RequestToken requestToken = twitter.getOAuthRequestToken("oauth://com.dub.app.Twitter_oAuth");
                if (requestToken != null) {
                    return requestToken.getAuthenticationURL();
                }
            } catch (TwitterException te) {
                ThrowableExtension.printStackTrace(te);
            }

            return null;
        }
    }


    // Creates a fragment for the given feed item
    public static RssFeedChildFragment newInstance(
            PlistDict item,
            String sortOrder,
            boolean serialThreadHold,
            boolean reload,
            int windowDays,
            String displayRssDetails,
            int drawableId) {
        // Each argument key must match the one read back in onCreate; the feed title, URL and
        // private flag come from the PlistDict entry.
        RssFeedChildFragment f = new RssFeedChildFragment();
        Bundle args = new Bundle();
        args.putString("sortOrder", sortOrder);
        args.putBoolean("imageSerialThreadHold", serialThreadHold);
        args.putBoolean("reload", reload);
        args.putInt("rssWindowsdays", windowDays);

        args.putString("mItemTitle", item.getString("title"));
        args.putString("mItemUrl", item.getString("url"));
        args.putString("mItemPrivate", item.getString("private"));
        args.putString("mDisplayRSSDetails", displayRssDetails);
        args.putInt("drawableId", drawableId);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onAttach(Context activity) {
        // Fails with a ClassCastException unless the parent fragment implements both TaskCache and
        // ImageLoader.
        super.onAttach(activity);

        // The parent fragment provides both the task cache and the image loader
        this.taskCache = (TaskCache) getParentFragment();
        this.imageLoader = (ImageLoader) getParentFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments must exist, and only newInstance sets them; missing int keys read as 0.
        this.windowDays = getArguments().getInt("rssWindowsdays");
        this.feedTitle = getArguments().getString("mItemTitle") ;
        this.feedUrl = getArguments().getString("mItemUrl");
        this.privateFlag = getArguments().getString("mItemPrivate");
        this.sortOrder = getArguments().getString("sortOrder");
        this.reload = getArguments().getBoolean("reload", false);
        this.displayRssDetails = getArguments().getString("mDisplayRSSDetails");
        this.drawableId = getArguments().getInt("drawableId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the fragment manager attaches the returned view.
        View view = inflater.inflate(R.layout.fragment_news, null);

        ExpandableListView list = ((ExpandableListView) view.findViewById(android.R.id.list));
        // The empty view shows while the list has no adapter or the adapter has no groups.
        list.setEmptyView(view.findViewById(android.R.id.empty));
        list.getEmptyView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consume clicks on the empty view
            }
        });

        // Disable expandable group
        list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true; // This way the expander cannot be collapsed
            }
        });

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Grouped entries saved by an earlier load under this feed title are shown at once without
        // a new request; a load starts only when none are saved.
        Map<String, ArrayList<Feed.FeedEntry>> cache = PushNotificationStateStore.groupedRssEntriesByTitle.get(this.feedTitle);
        if (cache != null) {
            ((ExpandableListView)getView().findViewById(android.R.id.list)).setAdapter(new ExpandableFeedAdapter(this.getActivity(), cache, drawableId));
            expandAllGroups();

            // The data is already cached, so the retained task is no longer needed
            taskCache.removeTask(this.feedUrl);

        } else {
            // Check if already loading
            WeakReference<ProgressTask> taskRef = taskCache.getTask(this.feedUrl);
            // A task whose weak reference has been cleared counts the same as no task.
            ProgressTask currentTask = null;
            if (taskRef != null) {
                currentTask = taskRef.get();
            }
            // A still running task may belong to an earlier instance and would not update this
            // view, so it is cancelled and a fresh load is started for this instance.
            if (currentTask != null && !currentTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                currentTask.cancel(true);
                currentTask = null;
            }
            // Reached with currentTask null or finished; a finished task is simply replaced.
            if (currentTask == null || currentTask.getStatus().equals(AsyncTask.Status.FINISHED)) {
                ProgressTask newTask = null;
                if (isTwitterUrl(this.feedUrl)) {
                    // Without a login, only the authentication page is opened: no task is
                    // registered in the cache and no feed load starts here.
                    if (loginTwitter()) {
                        newTask = new FeedLoadTask(this, drawableId, this.reload);
                    } else {
                        // Got to authenticate
                        new AuthUrlOpenTask(this.getActivity()).execute();
                    }
                } else {
                    newTask = new CachedFeedLoadTask(this, drawableId, reload);
                }

                if (newTask != null) {
                    // Registered under the feed URL before execution, so a recreated fragment
                    // finds this task and cancels it if it is still running.
                    taskCache.putTask(this.feedUrl, newTask);
                    newTask.execute();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Relies on the tag set in getChildView; only rows that passed hasLink get this listener.
        // The selected entry is then kept in shared state before a screen opens.
        Feed.FeedEntry announcement = (Feed.FeedEntry)v.getTag();
        PushNotificationStateStore.currentFeedEntry = announcement;

        String link = announcement.getLink();
        String content = announcement.getDescription();
        Intent intent = null;

        // A link wins over the description. A description alone is wrapped in a minimal HTML page
        // and passed as HTML text. With neither, nothing opens and no analytics event is logged.
        if (! CommonUtils.isBlank(link)) {
            intent = new Intent(getActivity(), WebScreenNew.class);
            intent.putExtra("com.dub.app.web_url", link);
        } else if ( ! CommonUtils.isBlank(content)) {
            String source = "<html><head></head><body>" + content + "</body></html>";
            intent = new Intent(getActivity(), WebScreenNew.class);
            intent.putExtra("com.dub.app.html_text", source);
        } else {
            return;
        }

        intent.putExtra("com.dub.app.banner_title", getString(R.string.detail));
        intent.putExtra("com.dub.app.share_title", announcement.getTitle());
        // If a WebScreenNew is already in the task, the activities above it are closed rather than
        // a second copy being stacked on top.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.getActivity().startActivity(intent);

        Analytics.getInstance().logEvent(Analytics.EVENT_RSS_DETAIL_OPENED);
    }

}
