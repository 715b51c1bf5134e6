/*
 * Shows a dashboard panel of video feed entries as one always-expanded group with a footer link to
 * the full list. The host activity supplies the configured video feeds, and newInstance passes the
 * panel settings as arguments that onCreate reads back. For each visible feed, onActivityCreated
 * does one of two things: it reuses entries already grouped in the static
 * PushNotificationStateStore map, or it starts a VideosFeedTask or TwitterVideosTask and registers
 * it with the host's TaskRegistry. When a task finishes, it stores its grouped result in that map
 * and pushes the entries into the VideoListAdapter. Tapping a row with a resolvable link opens it
 * in a web screen.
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
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.c.a.courses.Feed;
import com.c.a.courses.PlistDict;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.ItemSource;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.TaskRegistry;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageCache;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageLoader;
import com.renrilor.south.florida.mobile.campuslife.tasks.ItemListTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.TwitterFeedTask;
import com.campus.app.analytics.Analytics;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;

/**
 * Implements the row click handler itself; the adapter attaches this fragment only to rows whose
 * entry resolves to a non-blank link.
 */
public class DashboardVideosFragment extends Fragment implements  View.OnClickListener {

    /**
     * Comes from the "sortOrder" argument and is handed to both feed tasks; the adapter's own sort
     * does not read it.
     */
    private String sortOrder = null;

    /**
     * Row cap used when the "extendedrows" argument is zero or absent, so at most three entries
     * show by default.
     */
    private static int defaultRows = 3;

    /**
     * Packs the panel settings into the argument bundle read by onCreate. The videos dict is cast
     * to Serializable, so a PlistDict that is not Serializable fails here with a
     * ClassCastException.
     */
    public static DashboardVideosFragment newInstance(PlistDict videos, int maxRowsToShowVideos, String sortOrder, boolean serialLoadWorkAround, boolean reload, int rssWindowsdays){
        DashboardVideosFragment dashboardVideoFragment = new DashboardVideosFragment();

        Bundle args = new Bundle();
        args.putString("sortOrder", sortOrder);
        args.putBoolean("imageSerialThreadHold", serialLoadWorkAround);
        args.putBoolean("reload", reload);
        args.putInt("rssWindowsdays", rssWindowsdays);
        args.putInt("extendedrows", maxRowsToShowVideos);
        args.putSerializable("item", (Serializable) videos);
        dashboardVideoFragment.setArguments(args);
        return dashboardVideoFragment;
    }

    /**
     * Captured when the fragment is constructed; bindTitleAndDate shows this time for entries
     * whose timestamp is zero.
     */
    private long fallbackTime = System.currentTimeMillis();

    /**
     * Plain substring test, so any URL containing either marker takes the Twitter path; a null url
     * throws a NullPointerException.
     */
    public static boolean isTwitterUrl(String url){
        return (url.contains("twitter://") || url.contains("twitter.com"));
    }

    //////////////////////////////
    // IMAGE LOADER
    //////////////////////////////

    private ImageLoader imageLoader;
    private VideoListAdapter adapter;
    private RelativeLayout footerView;

    /**
     * Request code for the Twitter authentication screen. It is started on the activity, so the
     * result is delivered to the activity's onActivityResult.
     */
    private int authRequestCode = 29;
    private boolean reload = false;
    private int windowDays = 365;
    /**
     * Both listeners are the host activity, set in onAttach; they are used to look up and register
     * running tasks and to fetch the configured feed items.
     */
    private TaskRegistry activityListener = null;
    private ArrayList<String> titles = new ArrayList<String>();
    private ItemSource pageListener = null;
    /**
     * Zero means no configured cap, in which case getChildrenCount falls back to defaultRows.
     */
    private int maxRows = 0;

    /**
     * Feeds the expandable list a single group whose children are the merged, date-sorted entries
     * of every loaded feed, capped to the row limit.
     */
    private class VideoListAdapter extends BaseExpandableListAdapter {

        private Context context;
        private LayoutInflater inflater = null;
        private String[] groupNames = null;

        private int iconId;
        private Feed.FeedEntry[] allVideos;
        /**
         * Always the same array as allVideos after addVideos, so sorting one reorders the other.
         */
        private Feed.FeedEntry[] visibleVideos;

        public VideoListAdapter(Context context, int iconId) {
            this.context = context;
            this.iconId = iconId;
            allVideos  = new Feed.FeedEntry[0];
            visibleVideos  = new Feed.FeedEntry[0];
            // A single group name makes getGroupView inflate the thin divider layout rather than a
            // text header.
            groupNames = new String[]{"All"};
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The placeholder icon is set first so a recycled row never keeps an earlier entry's
         * picture. Sources are tried in order: the "image" field, then an enclosure whose type
         * contains "image", then the "thumbnail" field. With none of these, the placeholder stays.
         */
        private void bindThumbnail(View itemView, Feed.FeedEntry video){
            ImageView imageView = (ImageView) itemView.findViewById(R.id.list_2_image_id);
            imageView.setImageResource(R.drawable.icon_videos_item);
            if(!CommonUtils.isBlank(video.getString("image"))){
                imageLoader.loadImage(video.getString("image"),imageView);
            } else if (!CommonUtils.isBlank(video.getEnclosureUrl()) && !CommonUtils.isBlank(video.getEnclosureType()) && video.getEnclosureType().indexOf("image") >= 0) {
                imageLoader.loadImage(video.getEnclosureUrl(),imageView);
            }else if(!CommonUtils.isBlank(video.getString("thumbnail"))){
                imageLoader.loadImage(video.getString("thumbnail"),imageView);
            }
        }

        /**
         * A row is clickable only when ItemListTask.resolveLink gives a non-blank URL; onClick
         * resolves the same link again when the row is tapped.
         */
        private boolean isClickable(Feed.FeedEntry video) {
            String url = ItemListTask.resolveLink(video);
            return !CommonUtils.isBlank(url);
        }

        /**
         * Fills the title from the entry content parsed as HTML and the date line from the
         * timestamp; a blank content leaves whatever text the recycled view already had.
         */
        private void bindTitleAndDate(View itemView, Feed.FeedEntry video){
            //text1
            TextView textOne = (TextView) itemView.findViewById(R.id.list_item_2_text1_id);
            if(!CommonUtils.isBlank(video.getContent())){
                textOne.setText(Html.fromHtml(video.getContent()));
            }
            //text2
            TextView textTwo = (TextView) itemView.findViewById(R.id.list_item_2_text2_1_id);
            long time = video.getTimestamp();
            // 604,800,000 ms, which still fits in an int, so the product does not overflow before
            // widening to long.
            long oneWeekMillis = 60 * 60 * 24 * 7 * 1000;
            String dateText;
            // Entries older than a week get an absolute date, newer ones a relative time. A zero
            // timestamp always lands in this branch because 0 is far below now minus a week, so it
            // is shown as the fragment's creation date in "MMM dd, yyyy" form.
            if(time < System.currentTimeMillis() - oneWeekMillis){
                if(time == 0) time = fallbackTime;
                dateText = ItemListTask.formatDate("MMM dd, yyyy", time);
            }else{
                if(time == 0) time = fallbackTime;
                dateText = ItemListTask.formatRelativeTime(context, time, System.currentTimeMillis());
            }
            textTwo.setText(dateText);
        }

        /**
         * Ignores groupPosition since there is only one group; this is the full merged count, not
         * the capped row count, and it is what the footer displays.
         */
        public int getVideoCount(int groupPosition){
            return visibleVideos.length;
        }

        public Feed.FeedEntry getVideoAt(int groupPosition, int index){
            return visibleVideos[index];
        }

        /**
         * Appends the new entries to those already held, so several feeds loading one after
         * another accumulate into one list. The merged array is then sorted in place and the list
         * is told to redraw. For example, 4 existing entries plus 6 new ones give a sorted array
         * of 10.
         */
        public void addVideos(Feed.FeedEntry[] videos){
            // Merge the old and new videos
            int oldLength = allVideos.length;
            int newLength = videos.length;
            Feed.FeedEntry[] temp = new Feed.FeedEntry[oldLength + newLength];
            System.arraycopy(allVideos, 0, temp, 0, oldLength);
            System.arraycopy(videos, 0, temp, oldLength, newLength);
            allVideos = temp;
            visibleVideos = allVideos;
            if (allVideos != null) {
                sortVideos(allVideos);
                notifyDataSetChanged();
            }
        }

        public String getGroupName(int groupPosition) {
            return groupNames!= null && groupNames.length > groupPosition ? groupNames[groupPosition] : "";
        }

        /** sorts the videos list by date **/
        public void sortVideos (Feed.FeedEntry[] videos) {
            // The configured sort type is looked up but not applied; newest first is always used
            ModuleConfig.libraryFeedSettings.getResource().getString("sortType");
            String sortType = "Newest to Oldest";

            if ("Newest to Oldest".equalsIgnoreCase(sortType)) {
                // Sorts the passed array in place; since addVideos passes allVideos, which
                // visibleVideos also points to, the displayed order changes without another
                // assignment.
                Arrays.sort(videos, new SortUtils.DescendingDateComparator());
            } else if ("Oldest to Newest".equalsIgnoreCase(sortType)) {
                Arrays.sort(videos, new SortUtils.AscendingDateComparator());
            }
        }



        public Object getChild(int groupPosition, int childPosition) {
            return getVideoAt(groupPosition, childPosition);
        }

        /**
         * Ids are not stable, as hasStableIds reports, so a constant is enough here.
         */
        public long getChildId(int groupPosition, int childPosition) {
            return 0;
        }

        /**
         * Reuses convertView when given. The arrow tint follows the app theme colour when one is
         * set, and the arrow and click listener are switched per entry so a recycled row never
         * keeps a stale listener. The entry is stored as the view tag so onClick can find it.
         */
        public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
                                 ViewGroup parent) {
                View itemView = (convertView != null) ? convertView
                        : this.inflater.inflate(R.layout.widget_list_item_2_new, null);
                Feed.FeedEntry currVid = getVideoAt(groupPosition, childPosition);
                ImageView arrowIcon = ((ImageView) itemView.findViewById(R.id.arrow));
                if (Style.hasThemeColor()) {
                    arrowIcon.setColorFilter(Style
                            .getAppThemeColor(itemView.getContext()));
                }
                if (!isClickable(currVid)) {
                    arrowIcon.setVisibility(View.INVISIBLE);
                    itemView.setOnClickListener(null);
                } else {
                    arrowIcon.setVisibility(View.VISIBLE);
                    itemView.setOnClickListener(DashboardVideosFragment.this);
                }
                bindThumbnail(itemView, currVid);
                bindTitleAndDate(itemView, currVid);
                itemView.setTag(currVid);
                return itemView;
        }

        /**
         * Shows the smaller of the entry count and the row cap. For example, with 10 entries and
         * maxRows 0 the cap is 3, so 3 rows; with maxRows 5 it is 5 rows; with 2 entries it is 2
         * rows.
         */
        public int getChildrenCount(int groupPosition) {
            int videoCount = visibleVideos.length;
            int videoRows = defaultRows;
            if(maxRows > 0){
                videoRows = maxRows;
            }
            if (videoCount < videoRows){
                return videoCount;
            }
            return videoRows;
        }

        public Object getGroup(int groupPosition) {
            return getGroupName(groupPosition);
        }

        public int getGroupCount() {
            return groupNames.length;
        }

        public long getGroupId(int groupPosition) {
            return 0;
        }

        /**
         * Inflates a fresh view on every call without using convertView. Text and colour are
         * applied only when the inflated root is itself a TextView.
         */
        public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                                 ViewGroup parent) {
            View groupView = null;
            if (groupNames != null && groupNames.length < 2) {
                groupView = this.inflater.inflate(R.layout.widget_vline, null);
            } else {
                groupView = this.inflater.inflate(R.layout.widget_list_item_text_only, null);
            }
            if (groupView != null && groupView instanceof TextView){
                TextView groupTextView = (TextView)groupView;
                groupTextView.setTextColor(Color.parseColor("#939393"));
                groupTextView.setText(getGroupName(groupPosition));
            }
            return groupView;
        }

        public boolean hasStableIds() {
            return false;
        }

        /**
         * Rows are not selectable through the list; taps reach onClick through the per-row click
         * listener set in getChildView.
         */
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }



    }

    /**
     * Tells whether a registered task was created by this very fragment instance by comparing its
     * weak reference. A task from an earlier instance counts as foreign, so onActivityCreated
     * starts a new one.
     */
    private boolean isOwnTask(ProgressTask task) {
        if (task instanceof VideosFeedTask) {
            return ((VideosFeedTask) task).fragmentRef.get() == this;
        }
        if (task instanceof TwitterVideosTask) {
            return ((TwitterVideosTask) task).fragmentRef.get() == this;
        }
        return false;
    }

    /**
     * Inflated with the list as parent but not attached; onActivityCreated adds it as the list
     * footer.
     */
    private RelativeLayout createFooterView(ExpandableListView listView) {
        RelativeLayout view = (RelativeLayout) getActivity().getLayoutInflater().inflate(
                R.layout.widget_dashboard_footer, listView, false);
        return view;
    }

    /**
     * The link is shown only when more than three entries are loaded, i.e. when the three default
     * rows cannot show them all. The label ends with the total count, e.g. "(10)", coloured with
     * the theme link colour. Otherwise the link container is hidden.
     */
    private void showFooter(View view, int videoCount) {
        // Set up footer view
        if (view == null) return;
        if (videoCount != 0 && videoCount > 3) {
            TextView tv = (TextView) view
                    .findViewById(R.id.dashboard_link_text_id);
            // The videos label becomes the view tag, so the activity's click handler receives it
            // with the click.
            String tag = (String) getString(R.string.videos);
            int textColor = Style.getTextLinkColor(this.getActivity());
            int spanFlags = Spanned.SPAN_INCLUSIVE_EXCLUSIVE;
            String labelText = getString(R.string.dashboard_campuslife_footer_label) +
                    " (" + videoCount + ")";
            SpannableStringBuilder ssb = new SpannableStringBuilder();
            ssb.append(labelText);
            ssb.setSpan(new ForegroundColorSpan(textColor), 0, labelText.length(), spanFlags);
            tv.setText(ssb);
            enableLinks(tv);

            // Consumes long presses so they do nothing.
            tv.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    return true;
                }
            });


            tv.setTag(tag);
            // The host activity must implement View.OnClickListener; otherwise this cast throws a
            // ClassCastException.
            tv.setOnClickListener((View.OnClickListener) getActivity());
            View footerContainer = view
                    .findViewById(R.id.dashboard_link_container_id);
            footerContainer.setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.dashboard_link_container_id).setVisibility(View.GONE);
        }
    }

    /**
     * Installs LinkMovementMethod only when the view allows clickable links and does not already
     * use that movement method.
     */
    private void enableLinks(TextView inMessageTV) {
        MovementMethod m = inMessageTV.getMovementMethod();
        if ((m == null) || !(m instanceof LinkMovementMethod)) {
            if (inMessageTV.getLinksClickable()) {
                inMessageTV.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }

    /**
     * Expands every group, since group clicks are consumed in onCreateView and groups could not be
     * expanded otherwise. It then refreshes the footer with the adapter's full entry count.
     */
    private void expandAllGroups() {
        ExpandableListView listView = (ExpandableListView) getView().findViewById(android.R.id.list);
        final VideoListAdapter adapter = (VideoListAdapter) listView.getExpandableListAdapter();
        int groupCount = adapter.getGroupCount();
        for(int i = 0; i < groupCount; i++){
            listView.expandGroup(i);
        }
        showFooter(footerView, adapter.getVideoCount(0));
    }

    /**
     * Switches between the progress indicator and the list. When loading ends, the no-videos
     * message is made visible; the feed task's callback hides it again when entries arrived.
     */
    private void setLoading(boolean loading) {
        if(!isDetached()){
            getView().findViewById(R.id.progress).setVisibility(loading ? View.VISIBLE : View.GONE);
            getView().findViewById(android.R.id.list).setVisibility(loading ? View.GONE : View.VISIBLE);
            TextView lblMsg = (TextView) getView().findViewById(R.id.lblMsg);
            if (!loading) {
                lblMsg.setVisibility(View.VISIBLE);
                lblMsg.setText(this.getActivity().getString(R.string.msg_no_videos));
            }
        }
    }

    ////////////////////////////////
    // TWITTER SPECIFIC
    ////////////////////////////////

    private class TwitterVideosTask extends TwitterFeedTask {
        /**
         * Filled on the background thread by fetchEntries and published to the shared store in
         * onVideosLoaded.
         */
        private Map<String, ArrayList<Feed.FeedEntry>> matchedVideos = new HashMap<String, ArrayList<Feed.FeedEntry>>();
        /**
         * Weak, so a finished task does not keep a destroyed fragment alive; a null referent or
         * missing view makes the callback skip all UI work.
         */
        private WeakReference<DashboardVideosFragment> fragmentRef;
        private PlistDict videoItem = null;
        private int iconId;

        public TwitterVideosTask(DashboardVideosFragment fragment, PlistDict videos, int iconId, boolean reload) {
            // A feed is treated as private when its "private" value is exactly "true".
            super(videos.getString("url"), reload, "true".equals(videos.getString("private")), sortOrder);
            this.iconId = iconId;
            fragmentRef = new WeakReference<DashboardVideosFragment>(fragment);
            videoItem = videos;
        }

        /**
         * Updates the shared cache before checking the fragment: a non-empty result is stored
         * under "All-" plus the feed title, and an empty one removes any old entry. A later
         * fragment instance then finds the entries in onActivityCreated without refetching.
         */
        protected void onVideosLoaded(Feed.FeedEntry[] videos) {
            String key = "All-"+videoItem.getString("title");
            if (videos != null && videos.length > 0) {
                PushNotificationStateStore.groupedVideosByTitle.put(key, matchedVideos);
            } else if (PushNotificationStateStore.groupedVideosByTitle.containsKey(key)) {
                PushNotificationStateStore.groupedVideosByTitle.remove(key);
            }
            if (fragmentRef.get() == null) return;
            View fragmentView = fragmentRef.get().getView();
            if (fragmentView == null) return;
            setLoading(false);

            if (videos != null && videos.length > 0) {
                // Once the data has loaded, update the view
                adapter.addVideos(videos);

                ExpandableListView listView = (ExpandableListView) fragmentView
                        .findViewById(android.R.id.list);
                listView.setVisibility(View.VISIBLE);

                expandAllGroups();
            }
        }
        /**
         * Runs on the background thread; it groups the fetched entries under the feed title and
         * keeps the grouping for onVideosLoaded.
         */
        @Override
        protected Feed.FeedEntry[] fetchEntries(Object... params) {
            Feed.FeedEntry[] feedVideos = super.fetchEntries(params);
            matchedVideos = ItemListTask.groupUnderAll(feedVideos, videoItem.getString("title"));
            return feedVideos;
        }

        @Override
        protected Object doInBackground(Object[] objs) {
            return fetchEntries(objs);
        }

        @Override
        protected void onPostExecute(Object result) {
            onVideosLoaded((Feed.FeedEntry[]) result);
        }
    }

    /**
     * Fetches the Twitter authentication URL off the UI thread, because getTwitterAuthUrl may make
     * a network request.
     */
    private class TwitterAuthUrlTask extends ProgressTask {
        protected String loadAuthUrl(Object... params) {
            return getTwitterAuthUrl();
        }

        @Override
        protected Object doInBackground(Object[] objs) {
            return loadAuthUrl(objs);
        }
    }

    private class AuthWebLaunchTask extends TwitterAuthUrlTask {
        public AuthWebLaunchTask(Context ctx){
            super();
        }
        /**
         * Opens the authentication web screen only for a non-blank URL; a null result from
         * getTwitterAuthUrl does nothing.
         */
        protected void onAuthUrlReady(String authUrl){
            if (!CommonUtils.isBlank(authUrl)) {
                Intent launchIntent = new Intent(DashboardVideosFragment.this.getActivity(), AuthenticationWebScreen.class);
                launchIntent.putExtra("com.dub.app.web_url", authUrl);
                DashboardVideosFragment.this.getActivity().startActivityForResult(launchIntent, authRequestCode);
            }
        }
        @Override
        protected void onPostExecute(Object result){
            onAuthUrlReady((String) result);
        }
    }

    /**
     * A stored "isTwitterLogedIn" value wins, and the session exists only if it equals "true".
     * With nothing stored, the credentials bundled as string resources are copied into the secure
     * store and the session is marked logged in, but only when the access token secret resource is
     * non-blank. Otherwise there is no session.
     */
    public boolean initTwitterSession(){
        // Use the stored session state, or seed it from the bundled credentials
        String twitterSessionStored = PushNotificationStateStore.getStoredValueSafely("isTwitterLogedIn");
        if (twitterSessionStored != null) {
            return "true".equals(twitterSessionStored);
        }else if(!CommonUtils.isBlank(getString(R.string.TWITTER_ACCESS_TOKEN_SECRET))){
            PushNotificationStateStore.storeSecureValue("oauth_consumer_key", getString(R.string.TWITTER_CONSUMER_KEY));
            PushNotificationStateStore.storeSecureValue("oauth_consumer_secret", getString(R.string.TWITTER_CONSUMER_SECRET));
            PushNotificationStateStore.storeSecureValue("oauth_token", getString(R.string.TWITTER_ACCESS_TOKEN));
            PushNotificationStateStore.storeSecureValue("oauth_token_secret", getString(R.string.TWITTER_ACCESS_TOKEN_SECRET));
            PushNotificationStateStore.storeSecureValue("twitter_username", "sample_account");
            PushNotificationStateStore.storeSecureValue("isTwitterLogedIn", "true");
            return true;
        }
        return false;
    }

    /**
     * Builds a request token only when initTwitterSession reports no session. It returns the
     * token's authentication URL, or null when a session already exists, the token is null, or the
     * request throws a TwitterException.
     */
    public String getTwitterAuthUrl(){
        /* Request an authentication URL when no Twitter session is available */
        if(!this.initTwitterSession()){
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
                // Logs the failure and falls through to the null return.
                ThrowableExtension.printStackTrace(e);
            }
        }
        return null;
    }

    ////////////////////////////////
    // ITEM LIST TASK
    ////////////////////////////////

    private class VideosFeedTask extends ItemListTask {
        /**
         * Same role as in TwitterVideosTask: computed on the background thread, cached on the UI
         * thread.
         */
        private Map<String, ArrayList<Feed.FeedEntry>> matchedVideos = new HashMap<String, ArrayList<Feed.FeedEntry>>();
        private WeakReference<DashboardVideosFragment> fragmentRef;
        private PlistDict videoItem = null;
        private int iconId;

        public VideosFeedTask(DashboardVideosFragment fragment, PlistDict videos, int iconId, boolean reload) {
            // Also passes the fragment's sort order and day window, which ItemListTask receives
            // with the feed URL.
            super(fragment.getContext(), videos.getString("url"), reload, "true".equals(videos.getString("private")), fragment.sortOrder, fragment.windowDays);
            fragmentRef = new WeakReference<DashboardVideosFragment>(fragment);
            this.iconId = iconId;
            videoItem = videos;
        }

        /**
         * Caches or evicts the grouped entries as TwitterVideosTask does, then checks that the
         * fragment and its view are still alive. New entries are merged in and shown. An empty
         * result hides the list and shows the message only if the adapter holds nothing from an
         * earlier feed; otherwise the existing entries stay visible.
         */
        protected void onVideosLoaded(Feed.FeedEntry[] videos) {
            String key = "All-"+videoItem.getString("title");
            if (videos != null && videos.length > 0){
                PushNotificationStateStore.groupedVideosByTitle.put(key,matchedVideos);
            }else if(PushNotificationStateStore.groupedVideosByTitle.containsKey(key)){
                PushNotificationStateStore.groupedVideosByTitle.remove(key);
            }
            if(fragmentRef.get() == null) return;

            View fragmentView = fragmentRef.get().getView();
            if(fragmentView ==  null) return;
            setLoading(false);
            ExpandableListView listView = (ExpandableListView) fragmentView.findViewById(android.R.id.list);
            TextView lblMsg = (TextView) getView().findViewById(R.id.lblMsg);
            if (videos != null && videos.length > 0){
                // Once the data has loaded, update the view
                adapter.addVideos(videos);
                listView.setVisibility(View.VISIBLE);
                lblMsg.setVisibility(View.GONE);
                expandAllGroups();
            }else if(adapter.getVideoCount(0) < 1){
                listView.setVisibility(View.GONE);
                lblMsg.setVisibility(View.VISIBLE);
            }else{
                lblMsg.setVisibility(View.GONE);
            }
        }
        /**
         * Runs on the background thread; it groups the loaded entries under the feed title for the
         * shared cache.
         */
        @Override
        protected Feed.FeedEntry[] loadItems(Object... params) {
            Feed.FeedEntry[] feedVideos = super.loadItems(params);
            matchedVideos = ItemListTask.groupUnderAll(feedVideos, videoItem.getString("title"));
            return feedVideos;
        }

        @Override
        protected Object doInBackground(Object[] objs) {
            return loadItems(objs);
        }

        @Override
        protected void onPostExecute(Object result) {
            onVideosLoaded((Feed.FeedEntry[]) result);
        }
    }

    ////////////////////////
    // FRAGMENT LIFECYCLE
    ////////////////////////

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement both TaskRegistry and ItemSource; either failed cast is
        // rethrown with the activity named in the message.
        try {
            this.activityListener = (TaskRegistry) activity;
            this.pageListener = (ItemSource) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Listener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The list is static, so clearing it forces onActivityCreated to fetch the feed items
        // again from the host activity.
        if(videoItems == null){
            videoItems = new ArrayList<PlistDict>();
        }
        videoItems.clear();
        // Bundle.getInt returns 0 for a missing key, which replaces the 365-day default and leaves
        // maxRows at 0, meaning three rows.
        windowDays = getArguments().getInt("rssWindowsdays");
        maxRows = getArguments().getInt("extendedrows");
        sortOrder = getArguments().getString("sortOrder");
        reload = getArguments().getBoolean("reload", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle state) {
        View view = (View) inflater.inflate(R.layout.dashboard_fragment_news, null);
        final ExpandableListView listView = (ExpandableListView) view.findViewById(android.R.id.list);
        listView.setEmptyView(view.findViewById(R.id.lblMsg));
        // Returning true consumes group clicks, so the header never collapses or expands the
        // group.
        listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView listView, View view, int position, long id) {return true;}
        });
        return view;
    }

    /**
     * Shared across all instances; onCreate empties it before each use.
     */
    private static ArrayList<PlistDict> videoItems;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final ExpandableListView listView = (ExpandableListView) getView().findViewById(android.R.id.list);
        getView().findViewById(R.id.progress).setVisibility(View.GONE);
        // The footer starts hidden because a count of zero fails the more-than-three test in
        // showFooter.
        this.footerView = this.createFooterView(listView);
        this.showFooter(footerView, 0);
        listView.addFooterView(this.footerView);

        /* Initialize the Image Loader */
        ImageCache.ImageCacheConfig cacheConfig = new ImageCache.ImageCacheConfig(this.getActivity(), "thumbs");
        // Gives the thumbnail memory cache a quarter of the available memory; the loader decodes
        // images at 100 by 80.
        cacheConfig.setMemCacheSizePercent(this.getActivity(), 0.25f);
        imageLoader = new ImageLoader(this.getActivity(),100,80);
        imageLoader.setLoadingImage(R.drawable.icon_videos_item);
        imageLoader.setLoadingDrawable(R.drawable.img_icon_play, Gravity.CENTER);
        imageLoader.setFadeIn(false);
        imageLoader.addImageCache(this.getActivity(), cacheConfig);

        /* Initialize the adapter */
        int iconId = this.getActivity().getIntent().getIntExtra("com.dub.app.icon_id", -1);
        adapter = new VideoListAdapter(this.getActivity(), iconId);
        listView.setAdapter(adapter);
        listView.setVisibility(View.GONE);

        // Because onCreate cleared the list, this normally asks the host for the items registered
        // under the videos label.
        if(videoItems == null || videoItems.isEmpty()){
            videoItems = pageListener.getItems(getString(R.string.videos));
        }
        if(videoItems != null && !videoItems.isEmpty()){

            boolean isAllowed = CommonUtil.isLoggedIn();
            Iterator<PlistDict> itr = videoItems.iterator();
            boolean logged = false;
            boolean onlyList = false;
            boolean panelVisible = false;
            // A null entry for the video library key would make the visibility check below throw.
            DirectoryItem videoLibdir = PushNotificationStateStore.courseContextsByKey.get(Analytics.VIDEO_LIBRARY);
            while (itr.hasNext()){
                PlistDict video = itr.next();
                // A feed is shown only when its "visible" value is "true" and the video library
                // itself is visible. Private feeds also require a logged-in user.
                panelVisible = "true".equals(video.getString("visible")) && videoLibdir.isVisible();
                if(panelVisible && (!"true".equals(video.getString("private")) || isAllowed)){
                    String title;
                    title = video.getString("title");
                    titles.add(title);
                    String key = "All-"+title;
                    Map<String, ArrayList<Feed.FeedEntry>> videoMultiMap = PushNotificationStateStore.groupedVideosByTitle.get(key);
                    WeakReference<ProgressTask> ref;
                    ProgressTask task = null;
                    // Grouped entries cached by an earlier task are added directly, and onlyList
                    // records that so the progress indicator is not turned on for later feeds.
                    if(videoMultiMap != null && videoMultiMap.size() > 0){
                        onlyList = true;
                        // Tasks group under "All-" plus the title, the same key used to store the
                        // map, so this finds the cached entries.
                        ArrayList<Feed.FeedEntry> vids = videoMultiMap.get(key);
                        Feed.FeedEntry[] videos = vids.toArray(new Feed.FeedEntry[]{});
                        adapter.addVideos(videos);
                        // The list is made visible only while no progress indicator has been
                        // started.
                        if(!logged){
                            listView.setVisibility(View.VISIBLE);
                        }
                        expandAllGroups();
                    }else{
                        // Tasks are registered and looked up under the feed URL with "videos=true"
                        // appended, so other panels using the same URL do not share them.
                        String tempKey = video.getString("url")+"videos=true";
                        ref = activityListener.lookup(tempKey);
                        if(ref != null){
                            task = ref.get();
                        }
                        // A new task starts when none is registered, the registered one has
                        // finished, or it belongs to an earlier instance of this fragment; a
                        // pending or running task of this instance is left alone and will update
                        // the view itself.
                        if (task == null || task.getStatus().equals(AsyncTask.Status.FINISHED) || !isOwnTask(task)) {
                            // Load the data the first time through
                            if(!logged && !onlyList){
                                // The loading state is entered at most once per call, and not when
                                // any cached feed was already shown.
                                setLoading(true);
                                logged = true;
                            }
                            if (isTwitterUrl(video.getString("url"))) {
                                /* Use the Twitter session if available, otherwise start authentication */
                                if(initTwitterSession()){
                                    task = new TwitterVideosTask(this, video, this.getActivity().getIntent()
                                            .getIntExtra("com.dub.app.icon_id", -1), reload);
                                }else{
                                    // With no Twitter session, authentication is started instead
                                    // and task stays null, so nothing is registered or executed
                                    // for this feed.
                                    new AuthWebLaunchTask(this.getActivity()).execute();
                                }
                            } else {
                                task = new VideosFeedTask(this, video, this.getActivity().getIntent()
                                        .getIntExtra("com.dub.app.icon_id", -1), reload);
                            }
                            if (task != null) {
                                activityListener.register(video.getString("url")+"videos=true", task);
                                task.execute();
                            }
                        }
                    }
                }
            }
        }else{
            TextView lblMsg = (TextView) getView().findViewById(R.id.lblMsg);
            lblMsg.setText(this.getActivity().getString(R.string.msg_no_videos));
            lblMsg.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onClick(View v) {
        // The tapped entry is kept in the shared store before launching, so the detail screen can
        // read it.
        PushNotificationStateStore.currentFeedEntry = (Feed.FeedEntry) v.getTag();
        String target = ItemListTask.resolveLink(PushNotificationStateStore.currentFeedEntry);
        if (!CommonUtils.isBlank(target)) {
            Intent intent = new Intent(this.getActivity(), WebScreenNew.class);
            intent.putExtra("com.dub.app.web_url", target);
            intent.putExtra("com.dub.app.banner_title", getString(R.string.detail));
            intent.putExtra("com.dub.app.share_title",PushNotificationStateStore.currentFeedEntry.getTitle());
            // CLEAR_TOP brings back an existing web screen in the task instead of stacking
            // another.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            this.getActivity().startActivity(intent);
            Analytics.getInstance().trackEvent("Dashboard_Videos_Detail");
        }
    }
}
