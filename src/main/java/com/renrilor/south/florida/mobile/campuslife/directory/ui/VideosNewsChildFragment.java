/*
 * Shows one item's video or news feed as sections of entries, and keeps every section expanded.
 * newInstance packs the item's title, URL, privacy flag, sort order, reload flag and RSS day
 * window into arguments, and onCreate reads them back. onActivityCreated first looks for grouped
 * entries cached by title in PushNotificationStateStore.groupedVideosByTitle. If it finds none, it
 * starts a background task and registers it in the parent fragment's TaskCache under the URL. For
 * Twitter URLs it runs VideosLoadTask once credentials are stored, and otherwise runs
 * AuthenticationLaunchTask to open a sign-in screen; any other URL runs RssLoadTask. Each load
 * task groups entries by date, caches or drops them by title, and fills an ExpandableNewsAdapter;
 * tapping a row with a link opens it in WebScreenNew.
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
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.Feed;
import com.c.a.courses.PlistDict;
import com.c.a.util.CommonUtils;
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
import java.util.Hashtable;
import java.util.Map;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;

public class VideosNewsChildFragment extends Fragment implements View.OnClickListener {
	private String							url						= null;
	private String							title					= null;
	private String							privacy					= null;
	private String							sortOrder				= null;
	/**
	 * Creation time of the fragment, shown by bindText for an entry whose timestamp is 0.
	 */
	private long							startTime				= System.currentTimeMillis();
	/**
	 * Request code passed to the activity's startActivityForResult when the Twitter sign-in screen
	 * is opened, so the result goes to the activity, not to this fragment.
	 */
	private int								requestCode				= 29;
	private boolean							reload					= false;
	/**
	 * Replaced in onCreate by the "rssWindowsdays" argument; Bundle.getInt yields 0 if that key is
	 * missing, so the 365 here applies only before onCreate.
	 */
	private int								rssWindowDays			= 365;

	private TaskCache taskCache = null;
	private ImageLoader imageLoader = null;

	/**
	 * Implemented by the parent fragment, which onActivityCreated casts to this type; the adapter
	 * calls it for every row that has an image URL.
	 */
	public interface ImageLoader {
		public void loadImage(String imageUrl, ImageView itemImageView);
	}

	/**
	 * Implemented by the parent fragment and keyed by feed URL. getTask returns a WeakReference,
	 * so both the reference and its referent may be null, and onActivityCreated checks both.
	 */
	public interface TaskCache {
		public void putTask(String taskUrl, ProgressTask task);
		public WeakReference<ProgressTask> getTask(String taskUrl);
		public void removeTask(String taskUrl);
	}

	/**
	 * Argument keys written here must match those read in onCreate, including the "rssWindowsdays"
	 * spelling; the title, URL and private flag are copied as strings from the plist dict.
	 */
	public static VideosNewsChildFragment newInstance(PlistDict itemContent, String sOrder,
			boolean ithreadHold, boolean isReload, int rssWindowsDays) {

		VideosNewsChildFragment fragment = new VideosNewsChildFragment();

		Bundle bundle = new Bundle();
		bundle.putString("sortOrder", sOrder);
		bundle.putBoolean("imageSerialThreadHold", ithreadHold);
		bundle.putBoolean("reload", isReload);
		bundle.putInt("rssWindowsdays", rssWindowsDays);

		bundle.putString("mItemTitle", itemContent.getString("title"));
		bundle.putString("mItemUrl", itemContent.getString("url"));
		bundle.putString("mItemPrivate", itemContent.getString("private"));
		fragment.setArguments(bundle);

		return fragment;
	}

	/**
	 * The v argument is ignored; the fragment's own view is used. When loading ends, the message
	 * label is made visible with the no-videos text; it sits in the list's empty view, which shows
	 * only while there are no items.
	 */
	private void updateLoadingState(boolean loading, View v) {
		// Uses getView() on each lookup, so the layout from onCreateView must still be attached;
		// the progress view and the list are always given opposite visibilities.
		if (!isDetached()) {
			getView().findViewById(R.id.progress).setVisibility(loading ? View.VISIBLE : View.GONE);
			getView().findViewById(android.R.id.list).setVisibility(loading ? View.GONE : View.VISIBLE);

			TextView lbl = (TextView) getView().findViewById(R.id.lblMsg);
			if (!loading) {
				lbl.setVisibility(View.VISIBLE);
				lbl.setText(getActivity().getString(R.string.msg_no_videos));

			}

		}

	}

	public static boolean isTwitterUrl(String itemUrl) {
		return itemUrl.contains("twitter://") || itemUrl.contains("twitter.com");
	}

	/**
	 * Must run after an ExpandableNewsAdapter is set on the list, because the adapter is cast to
	 * that class. Together with the group click listener in onCreateView, this keeps every section
	 * open.
	 */
	private void expandAllGroups() {
		ExpandableListView expandableListView = (ExpandableListView) getView().findViewById(android.R.id.list);
		ExpandableNewsAdapter adapter = (ExpandableNewsAdapter) expandableListView.getExpandableListAdapter();
		int count = adapter.getGroupCount();
		for (int i = 0; i < count; i++) {
			expandableListView.expandGroup(i);
		}
	}

	/**
	 * A stored "isTwitterLogedIn" value decides the result by itself: only the exact string "true"
	 * gives true. With no stored value, a non-blank access-token-secret resource causes the
	 * consumer and access credentials to be stored, plus the flag, so later calls return at the
	 * first check. A blank secret stores nothing and returns false, so the resource is checked
	 * again on the next call.
	 */
	public boolean ensureTwitterLogin() {
		String twitterLoggedIn = PushNotificationStateStore.getStoredValueSafely("isTwitterLogedIn");
		if (twitterLoggedIn != null) {
			return "true".equals(twitterLoggedIn);
		} else {
			String tokenSecret = getString(R.string.TWITTER_ACCESS_TOKEN_SECRET);
			if (!CommonUtils.isBlank(tokenSecret)) {
				PushNotificationStateStore.storeSecureValue("oauth_consumer_key", getString(R.string.TWITTER_CONSUMER_KEY));
				PushNotificationStateStore.storeSecureValue("oauth_consumer_secret", getString(R.string.TWITTER_CONSUMER_SECRET));
				PushNotificationStateStore.storeSecureValue("oauth_token", getString(R.string.TWITTER_ACCESS_TOKEN));
				PushNotificationStateStore.storeSecureValue("oauth_token_secret", getString(R.string.TWITTER_ACCESS_TOKEN_SECRET));
				PushNotificationStateStore.storeSecureValue("twitter_username", "demo_account");
				PushNotificationStateStore.storeSecureValue("isTwitterLogedIn", "true");

				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * Fetches an OAuth request token over the network, so it runs from
	 * TwitterAuthUrlTask.doInBackground rather than the main thread. It returns null when login is
	 * already ensured, when no token comes back, or when Twitter4J throws.
	 */
	public String buildTwitterAuthUrl() {
		if (!ensureTwitterLogin()) {
			// Get twitter consumer credentials from string resources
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
		// Both casts fail with ClassCastException unless the parent implements TaskCache and
		// ImageLoader. With no parent both fields stay null, and the call to getTask below then
		// throws.
		taskCache = (TaskCache) getParentFragment();
		imageLoader = (ImageLoader) getParentFragment();
		// The cache is keyed by title, so items sharing a title share one entry; a hit skips the
		// network entirely.
		Map<String, ArrayList<Feed.FeedEntry>> nestedEntries = PushNotificationStateStore.groupedVideosByTitle.get(title);

		if (nestedEntries == null) {
			ProgressTask task = null;
			WeakReference<ProgressTask> weakTask = taskCache.getTask(url);
			if (weakTask != null) {
				task = weakTask.get();
			}
			
			// A cached task still in flight reports to the fragment instance that started it, so
			// it is cancelled and a new one is started for this instance.
			if (task != null && !task.getStatus().equals(AsyncTask.Status.FINISHED)) {
				task.cancel(true);
				task = null;
			}
			// After the cancel above, task is either null or finished, so a new task is always
			// built here and replaces the cached one.
			if(task == null || task.getStatus().equals(AsyncTask.Status.FINISHED)) {
				if (isTwitterUrl(url)) {
					// Without stored credentials, this pass only fetches the sign-in URL and opens
					// that screen; no feed is loaded.
					if (!ensureTwitterLogin()) {
						task = new AuthenticationLaunchTask(getActivity());
					} else {
						task = new VideosLoadTask(VideosNewsChildFragment.this,
								getActivity().getIntent().getIntExtra("com.dub.app.icon_id", -1), reload);
					}
				} else {
					task = new RssLoadTask(VideosNewsChildFragment.this,
							getActivity().getIntent().getIntExtra("com.dub.app.icon_id", -1), reload);
				}

				// Registered before execute, so a fragment recreated while this task runs can find
				// and cancel it.
				taskCache.putTask(url, task);
				task.execute();
			}
		} else {
			ExpandableListView expandableListView = (ExpandableListView) getView().findViewById(android.R.id.list);
			ExpandableListAdapter newsAdapter = new ExpandableNewsAdapter(getActivity(), nestedEntries, getActivity().getIntent().getIntExtra("com.dub.app.icon_id", -1));
			expandableListView.setAdapter(newsAdapter);
			expandAllGroups();
			// The data is already on hand, so any task still registered for this URL is dropped
			// from the cache.
			taskCache.removeTask(url);
		}
	}

	@Override
	public void onClick(View v) {
		// The tag holds the entry stored by getChildView. The entry is also kept in the shared
		// store as currentFeedEntry, where code outside this class can read it after the web
		// screen opens.
		PushNotificationStateStore.currentFeedEntry = (Feed.FeedEntry) v.getTag();
		String link = PushNotificationStateStore.currentFeedEntry.getLink();

		if (!CommonUtils.isBlank(link)) {
			Intent i = new Intent(getActivity(), WebScreenNew.class);
			i.putExtra("com.dub.app.web_url", link);
			i.putExtra("com.dub.app.banner_title", getString(R.string.detail));
			i.putExtra("com.dub.app.share_title", PushNotificationStateStore.currentFeedEntry.getTitle());
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			getActivity().startActivity(i);
			// The analytics event fires only when a link exists and the screen was started.
			Analytics.getInstance().trackEvent(Analytics.announcementBucketD);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing title argument leaves title null, and the shared cache is then keyed by null.
		rssWindowDays = getArguments().getInt("rssWindowsdays");
		title = getArguments().getString("mItemTitle", null);
		url = getArguments().getString("mItemUrl");
		privacy = getArguments().getString("mItemPrivate");
		sortOrder = getArguments().getString("sortOrder");
		reload = getArguments().getBoolean("reload", false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_news, null);
		ExpandableListView expandableListView = (ExpandableListView) view.findViewById(android.R.id.list);
		// The empty view holds lblMsg, which updateLoadingState fills with the no-videos text once
		// loading ends.
		expandableListView.setEmptyView(view.findViewById(android.R.id.empty));
		expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View view, int groupPosition, long id) {
				// Consuming every group click stops the list from collapsing the section that was
				// clicked.
				return true;//return true to make sure group headers cannot be collapsed by the user
			}
		});
		return view;
	}

	/**
	 * Shows the map's keys as section headers in sorted key order, with each key's entry list as
	 * the section's rows. Headers drop the key's first character, so that character only sets the
	 * order: keys "aX" and "bY" show as "X" then "Y".
	 */
	private class ExpandableNewsAdapter extends BaseExpandableListAdapter {

		private Map<String, ArrayList<Feed.FeedEntry>>	groupedItems		= null;
		private String[]											groupNames			= null;
		private Context												context				= null;
		private LayoutInflater										inflater			= null;
		private int iconId;

		public ExpandableNewsAdapter(Context ctx, Map<String, ArrayList<Feed.FeedEntry>> groupedItems, int iconId) {
			context = ctx;
			this.iconId = iconId;
			this.groupedItems = groupedItems;
			// The keys are snapshotted once, so map entries added after construction never appear
			// in the group count.
			this.groupNames = groupedItems.keySet().toArray(new String[] {});
			Arrays.sort(groupNames);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		private String resolveLink(Feed.FeedEntry entry) {
			String link = entry.getLink();

			String videoId = entry.getString("videoId");
			Hashtable<String, String>[] linkTable = entry.getLinks();

			if (CommonUtils.isBlank(link) && linkTable != null && linkTable.length > 0) {
				link = linkTable[0].get("link");
			}
			if (CommonUtils.isBlank(link) && !CommonUtils.isBlank(videoId)) {
				link = "https://www.youtube.com/watch?v=" + videoId;
			}
			entry.parseData(link);

			return link;
		}

		/**
		 * The placeholder is set first so a recycled row never shows the previous entry's image.
		 * Only the first non-blank source is loaded: "image", then an enclosure whose type
		 * contains "image", then "thumbnail".
		 */
		private void bindImage(View view, Feed.FeedEntry articleEntry) {
			ImageView imgView = (ImageView) view.findViewById(R.id.list_2_image_id);
			imgView.setImageResource(R.drawable.icon_videos_item);

			if (!CommonUtils.isBlank(articleEntry.getString("image"))) {
				imageLoader.loadImage(articleEntry.getString("image"), imgView);
			} else if (!CommonUtils.isBlank(articleEntry.getEnclosureUrl()) && !CommonUtils.isBlank(articleEntry.getEnclosureType())
					&& articleEntry.getEnclosureType().indexOf("image") >= 0) {
				imageLoader.loadImage(articleEntry.getEnclosureUrl(), imgView);
			} else if (!CommonUtils.isBlank(articleEntry.getString("thumbnail"))) {
				imageLoader.loadImage(articleEntry.getString("thumbnail"), imgView);
			}

		}

		private void bindText(View view, Feed.FeedEntry articleEntry) {
			// feed content
			TextView txtView = (TextView) view.findViewById(R.id.list_item_2_text1_id);
			if (!CommonUtils.isBlank(articleEntry.getContent())) {
				txtView.setText(Html.fromHtml(articleEntry.getContent()));
			} else {
				// Clearing the text stops a recycled row from keeping the previous entry's
				// content.
				txtView.setText("");
			}

			// feed content timestamp
			txtView = (TextView) view.findViewById(R.id.list_item_2_text2_1_id);
			long time = articleEntry.getTimestamp();

			// Older entries show an absolute date, newer ones a relative time.
			if (time < (System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS)) { // older than one week
				// A timestamp of 0 is always older than a week, so it lands in this branch and
				// shows startTime's date. For example, an entry from 10 days ago shows as "MMM dd,
				// yyyy", while one from 3 days ago gets a relative time.
				txtView.setText(ItemListTask.formatDate("MMM dd, yyyy", time == 0 ? startTime : time));
			} else {
				txtView.setText(ItemListTask.formatRelativeTime(context, time == 0 ? startTime : time, System.currentTimeMillis()));
			}
		}

		public Feed.FeedEntry getItem(int groupPosition, int childPosition) {
			String groupName = groupNames[groupPosition];
			return groupedItems.get(groupName).get(childPosition);
		}

		public String getGroupName(int groupPosition) {
			String value = groupNames[groupPosition];
			if (!CommonUtils.isBlank(value)) {
				// A key of one character becomes an empty header.
				value = value.substring(1, value.length());
			}
			return value;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return getItem(groupPosition, childPosition);
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Children and groups all report id 0, and hasStableIds returns false to match.
			return 0;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			View rowView = convertView;

			// A recycled row keeps its old listener and tag, so both are set again on every bind
			// below.
			if (rowView == null) {
				rowView = inflater.inflate(R.layout.widget_list_item_2_new, null);
			}

			Feed.FeedEntry articleEntry = getItem(groupPosition, childPosition);

			ImageView arrow = (ImageView) rowView.findViewById(R.id.arrow);
			if (Style.hasThemeColor()) {
				arrow.setColorFilter(Style.getAppThemeColor(rowView.getContext()));
			}

			String link = resolveLink(articleEntry);
			if (CommonUtils.isBlank(link)) {
				// Rows without a resolvable link lose their arrow and their listener, so onClick
				// only ever sees entries that have a link.
				arrow.setVisibility(View.INVISIBLE);
				rowView.setOnClickListener(null);
			} else {
				arrow.setVisibility(View.VISIBLE);
				rowView.setOnClickListener(VideosNewsChildFragment.this);
			}

			bindImage(rowView, articleEntry);
			bindText(rowView, articleEntry);

			rowView.setTag(articleEntry);
			return rowView;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			String groupName = groupNames[groupPosition];
			return groupedItems.get(groupName).size();
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			// Rows report themselves as not selectable; taps reach onClick through the row's own
			// listener instead.
			return false;
		}

		@Override
		public Object getGroup(int groupPosition) {
			return getGroupName(groupPosition);
		}

		@Override
		public int getGroupCount() {
			return groupNames.length;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return 0;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			View groupView = convertView;
			if (groupView == null) {
				groupView = inflater.inflate(R.layout.widget_list_item_text_only, null);
			}
			// The layout's root view must itself be a TextView for this cast to work.
			TextView textView = (TextView) groupView;
			textView.setText(getGroupName(groupPosition));
			return groupView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

	}

	/**
	 * Loads a Twitter feed for this item: the fetch and the grouping by date run in
	 * doInBackground, and onPostExecute passes the result to onFeedLoaded on the main thread.
	 */
	private class VideosLoadTask extends TwitterFeedTask {

		private Map<String, ArrayList<Feed.FeedEntry>>	groupedEntries	= new HashMap<String, ArrayList<Feed.FeedEntry>>();

		private Context context = null;

		private WeakReference<VideosNewsChildFragment> fragmentRef;
		private int iconId;

		public VideosLoadTask(VideosNewsChildFragment fragment, int iconId, boolean reload) {
			// A bundle without a "private" value counts as public.
			super(VideosNewsChildFragment.this.url, reload, "true".equals(VideosNewsChildFragment.this.privacy) ? true : false,
					VideosNewsChildFragment.this.sortOrder);
			this.iconId = iconId;
			this.fragmentRef = new WeakReference<VideosNewsChildFragment>(fragment);
			// Holds the application context, not the activity, so grouping can still use a context
			// if the activity is destroyed mid-load.
			context = fragment.getActivity().getApplicationContext();
		}

		@Override
		protected Feed.FeedEntry[] fetchEntries(Object... params) {
			Feed.FeedEntry[] entries = super.fetchEntries(params);
			if (getActivity() != null && isAdded()) {
				// When the checks fail, groupedEntries stays an empty map, and onFeedLoaded then
				// adds no rows.
				this.groupedEntries = ItemListTask.groupByDate(entries, context);
			}
			return entries;
		}

		/**
		 * Caches the grouped entries under the title when any were fetched; otherwise it removes
		 * the title, so the next onActivityCreated loads again. With no groups, the list keeps no
		 * adapter and its empty view shows the message.
		 */
		protected void onFeedLoaded(Feed.FeedEntry[] entries) {
			if (getActivity() != null && isAdded()) {
				if (entries != null && entries.length > 0) {
					PushNotificationStateStore.groupedVideosByTitle.put(title, groupedEntries);
				} else {
					PushNotificationStateStore.groupedVideosByTitle.remove(title);
				}
				// The weak reference keeps this task from holding the fragment's views alive after
				// the fragment is gone.
				if (fragmentRef.get() != null) {
					View view = fragmentRef.get().getView();
					if (view != null) {
						updateLoadingState(false, view);

						if (!groupedEntries.isEmpty()) {
							ExpandableListView expandableListView = (ExpandableListView) view.findViewById(android.R.id.list);
							ExpandableListAdapter newsAdapter = new ExpandableNewsAdapter(getActivity(), groupedEntries, iconId);
							expandableListView.setAdapter(newsAdapter);
							expandableListView.setVisibility(View.VISIBLE);
							expandAllGroups();
						}
					}
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchEntries(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onFeedLoaded((Feed.FeedEntry[]) result);
		}

	}

	/**
	 * Loads an RSS feed through ItemListTask over the last rssWindowDays days. The caching and
	 * list updates match VideosLoadTask, with loadItems in place of fetchEntries.
	 */
	private class RssLoadTask extends ItemListTask {

		private Map<String, ArrayList<Feed.FeedEntry>>	groupedEntries	= new HashMap<String, ArrayList<Feed.FeedEntry>>();

		private Context context = null;

		private WeakReference<VideosNewsChildFragment> fragmentRef;

		private int iconId;

		public RssLoadTask(VideosNewsChildFragment fragment, int iconId, boolean reload) {
			super(fragment.getContext(), VideosNewsChildFragment.this.url, reload,
					"true".equals(VideosNewsChildFragment.this.privacy) ? true : false,
					VideosNewsChildFragment.this.sortOrder, VideosNewsChildFragment.this.rssWindowDays);
			this.fragmentRef = new WeakReference<VideosNewsChildFragment>(fragment);
			this.iconId = iconId;
			context = fragment.getActivity().getApplicationContext();
		}

		@Override
		protected Feed.FeedEntry[] loadItems(Object... params) {
			Feed.FeedEntry[] items = super.loadItems(params);

			if (getActivity() != null && isAdded()) {
				// groupByDate is inherited from ItemListTask, the same method VideosLoadTask calls
				// statically.
				this.groupedEntries = groupByDate(items, context);
			}
			return items;
		}

		protected void onFeedLoaded(Feed.FeedEntry[] items) {
			if (getActivity() != null && isAdded()) {
				if (items != null && items.length > 0) {
					// Only a non-empty feed is cached, so an empty result is fetched again the
					// next time the fragment is created.
					PushNotificationStateStore.groupedVideosByTitle.put(title, groupedEntries);
				} else {
					PushNotificationStateStore.groupedVideosByTitle.remove(title);
				}

				if (fragmentRef.get() != null) {
					View view = fragmentRef.get().getView();
					if (view != null) {
						updateLoadingState(false, view);
						if (!groupedEntries.isEmpty()) {
							ExpandableListView expandableListView = (ExpandableListView) view.findViewById(android.R.id.list);
							ExpandableListAdapter newsAdapter = new ExpandableNewsAdapter(getActivity(), groupedEntries, iconId);
							expandableListView.setAdapter(newsAdapter);
							expandableListView.setVisibility(View.VISIBLE);
							expandAllGroups();
						}
					}
				}
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadItems(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onFeedLoaded((Feed.FeedEntry[]) result);
		}

	}

	/**
	 * Finishes the sign-in flow that onActivityCreated starts when no Twitter credentials are
	 * stored.
	 */
	private class AuthenticationLaunchTask extends TwitterAuthUrlTask {

		public AuthenticationLaunchTask(Context context) {
			super();
		}

		protected void openAuthScreen(String authUrl) {
			// A null or blank URL, which buildTwitterAuthUrl returns on any failure, opens nothing
			// and leaves the progress view as it was.
			if (!CommonUtils.isBlank(authUrl)) {
				Intent authScreen = new Intent(getActivity(), AuthenticationWebScreen.class);
				authScreen.putExtra("com.dub.app.web_url", authUrl);
				getActivity().startActivityForResult(authScreen, requestCode);
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			String authUrl = (String) result;
			openAuthScreen(authUrl);
		}

	}

	/**
	 * Runs buildTwitterAuthUrl in the background so the token request stays off the main thread;
	 * the URL becomes the task's result.
	 */
	private class TwitterAuthUrlTask extends ProgressTask {

		@Override
		protected Object doInBackground(Object[] params) {
			return loadAuthUrl(params);
		}

		protected String loadAuthUrl(Object... params) {
			return buildTwitterAuthUrl();
		}

	}

}
