/*
 * Shows one sports feed tab as an expandable list of entries grouped by date, fetching either an
 * RSS feed or a Twitter timeline in the background. The parent fragment, reached through
 * getParentFragment in onAttach, supplies a TaskCache keyed by feed URL and an ImageLoader.
 * onActivityCreated first reuses grouped entries that PushNotificationStateStore holds under the
 * tab title, and only otherwise reuses a cached task or starts a new one. Each task groups entries
 * off the UI thread, then on completion publishes the groups to that shared map and binds an
 * ExpandableNewsAdapter whose groups are all expanded and cannot be collapsed. Twitter URLs
 * without stored credentials start an authorization screen instead of a fetch, and tapping an
 * entry that has a link opens it in a web screen.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments;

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
import com.c.a.courses.Feed;
import com.c.a.courses.PlistDict;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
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
import java.util.HashMap;
import java.util.Map;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.RequestToken;

public class SportsChildFragment extends Fragment implements View.OnClickListener {
	private PlistDict feedItem = null;
	private String itemTitle = null;
	private String itemUrl = null;
	private String itemPrivate = null;
	private String sortOrder = null;
	private boolean imageSerialThreshold = false;
	private TaskCache taskCache = null;
	private ImageLoader imageLoader = null;
	/**
	 * Fallback post time for entries whose timestamp is 0, fixed when this fragment object is
	 * constructed.
	 */
	private long creationTime = System.currentTimeMillis();

	/**
	 * Sent with the authorization screen; because the activity starts that screen, the result is
	 * delivered to the activity rather than to this fragment.
	 */
	private int authRequestCode = 29;
	private boolean reload = false;
	/**
	 * Default only; onCreate replaces it with the argument, which newInstance always sets.
	 */
	private int rssWindowDays = 365;

	/**
	 * Static Factory Method
	 */
	public static SportsChildFragment newInstance(PlistDict feedItem, String sortOrder,
	                                              boolean imageSerialThreshold, boolean reload, int rssWindowDays) {
		// Copies the tab's title, url and private flag out of the dict so the fragment can be
		// rebuilt from its arguments alone; every key string here must match the one read in
		// onCreate exactly, spelling included.
		SportsChildFragment fragment = new SportsChildFragment();
		Bundle args = new Bundle();
		args.putString("sortOrder", sortOrder);
		args.putBoolean("imageSerialThreadHold", imageSerialThreshold);
		args.putBoolean("reload", reload);
		args.putInt("rssWindowsdays", rssWindowDays);

		args.putString("mItemTitle", feedItem.getString("title"));
		args.putString("mItemUrl", feedItem.getString("url"));
		args.putString("mItemPrivate", feedItem.getString("private"));
		fragment.setArguments(args);
		return fragment;
	}


	private void updateLoadingState(boolean isLoading, View rootView) {
		// Switches between the progress indicator and the list, skipping all view work once the
		// fragment is detached.
		if (!isDetached()) {
			getView().findViewById(R.id.progress).setVisibility(isLoading ? View.VISIBLE : View.GONE);
			getView().findViewById(android.R.id.list).setVisibility(isLoading ? View.GONE : View.VISIBLE);

			TextView lblMsg = (TextView) getView().findViewById(R.id.lblMsg);
			if (!isLoading) {
				// Runs whenever loading ends; the no-news label sits in the list's empty view,
				// which shows only while no entries are set.
				lblMsg.setVisibility(View.VISIBLE);
				lblMsg.setText(getActivity().getString(R.string.msg_no_news));
			}
		}
	}

	public static boolean isTwitterUrl(String url) {
		// Matches by substring, so any URL containing either marker, such as a twitter.com link
		// with a path, takes the Twitter branch in onActivityCreated.
		return url.contains("twitter://") || url.contains("twitter.com");
	}

	private void expandAllGroups() {
		// Must run after an ExpandableNewsAdapter is set on the list, since the adapter is read
		// back and cast from it.
		ExpandableListView listView = (ExpandableListView) getView().findViewById(android.R.id.list);
		ExpandableNewsAdapter adapter = (ExpandableNewsAdapter) listView.getExpandableListAdapter();

		final int count = adapter.getGroupCount();
		for (int pos = 0; pos < count; pos++) {
			listView.expandGroup(pos);
		}
	}

	/**
	 * Returns whether Twitter credentials are available. If no login state is stored yet and the
	 * app has a configured access token, that token is stored and used.
	 */
	public boolean ensureTwitterLogin() {
		String isLoggedIn = PushNotificationStateStore.getStoredValueSafely("isTwitterLogedIn");
		// A stored value decides outright: only the string true counts as logged in, and any other
		// stored value returns false without looking at the configured token.
		if (isLoggedIn != null) {
			return Boolean.TRUE.toString().equals(isLoggedIn);
		} else if (!CommonUtils.isBlank(getString(R.string.TWITTER_ACCESS_TOKEN_SECRET))) {
			PushNotificationStateStore.storeSecureValue("oauth_consumer_key", getString(R.string.TWITTER_CONSUMER_KEY));
			PushNotificationStateStore.storeSecureValue("oauth_consumer_secret", getString(R.string.TWITTER_CONSUMER_SECRET));
			PushNotificationStateStore.storeSecureValue("oauth_token", getString(R.string.TWITTER_ACCESS_TOKEN));
			PushNotificationStateStore.storeSecureValue("oauth_token_secret", getString(R.string.TWITTER_ACCESS_TOKEN_SECRET));
			PushNotificationStateStore.storeSecureValue("twitter_username", "itadmin");
			PushNotificationStateStore.storeSecureValue("isTwitterLogedIn", Boolean.TRUE.toString());
			return true;
		}
		// No stored state and no configured token, so the caller has to run the authorization
		// flow.
		return false;
	}

	/**
	 * Makes a network request through twitter4j, so it runs inside TwitterAuthTask off the UI
	 * thread. Returns null when credentials are already available, when the request throws, or
	 * when no token comes back; otherwise the URL the user opens to authorize, with the callback
	 * URI given below.
	 */
	public String getTwitterAuthUrl() {
		if (!ensureTwitterLogin()) {
			final String consumer_key = getString(R.string.TWITTER_CONSUMER_KEY);
			final String consumer_secret = getString(R.string.TWITTER_CONSUMER_SECRET);

			final Twitter twitter = new TwitterFactory().getInstance();
			twitter.setOAuthConsumer(consumer_key, consumer_secret);

			/** Request OAuth Token **/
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

	/**
	 * Background wrapper whose task result is the authorization URL, consumed by
	 * OpenAuthScreenTask on the UI thread.
	 */
	private class TwitterAuthTask extends ProgressTask {

		protected String fetchAuthUrl(Object... params) {
			return getTwitterAuthUrl();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchAuthUrl(params);
		}
	}

	private class OpenAuthScreenTask extends TwitterAuthTask {

		/**
		 * The context argument is not kept; the screen is launched from the fragment's activity
		 * when the task finishes.
		 */
		public OpenAuthScreenTask(Context context) {
			super();
		}

		protected void openAuthScreen(String authUrl) {
			// A null or blank URL, including the case where credentials already existed, opens
			// nothing.
			if (!CommonUtils.isBlank(authUrl)) {
				Intent detailsIntent = new Intent(SportsChildFragment.this.getActivity(), AuthenticationWebScreen.class);
				detailsIntent.putExtra("com.dub.app.web_url", authUrl);
				SportsChildFragment.this.getActivity().startActivityForResult(detailsIntent, authRequestCode);
			}
		}

		@Override
		protected void onPostExecute(Object result) {
			openAuthScreen((String) result);
		}
	}

	/**
	 * Inner class, so it reads itemUrl, itemPrivate, sortOrder and rssWindowDays of the enclosing
	 * fragment at construction. It holds only a weak reference to the fragment plus the
	 * application context, so a running task does not pin the fragment, and belongsToOtherFragment
	 * compares that reference to decide whether to restart.
	 */
	private class RssFeedTask extends ItemListTask {
		private WeakReference<SportsChildFragment> fragmentRef = null;
		private Map<String, ArrayList<Feed.FeedEntry>> groupedItems = new HashMap<String, ArrayList<Feed.FeedEntry>>();
		private int iconId;
		private Context appContext = null;

		public RssFeedTask(SportsChildFragment fragment, int iconId, boolean reload) {
			// A "private" value other than exactly "true", or a missing value, is treated as public.
			super(fragment.getContext(), itemUrl, reload, "true".equals(itemPrivate), SportsChildFragment.this.sortOrder, rssWindowDays);
			this.fragmentRef = new WeakReference<SportsChildFragment>(fragment);
			this.iconId = iconId;
			this.appContext = fragment.getActivity().getApplicationContext();
		}

		/**
		 * Runs on the UI thread. A non-empty result publishes the grouped map under the tab title
		 * for reuse by a recreated fragment, while an empty or null result removes any stale
		 * entry; the list is bound only when the fragment is still added, has a view and has
		 * groups, otherwise the empty view with the no-news label remains.
		 */
		protected void showEntries(Feed.FeedEntry[] items) {
			if (getActivity() != null && isAdded()) {
				if (null != items && items.length > 0) {
					PushNotificationStateStore.groupedSportsNewsByTitle.put(itemTitle, groupedItems);
				} else {
					PushNotificationStateStore.groupedSportsNewsByTitle.remove(itemTitle);
				}
				if (fragmentRef.get() != null) {
					View rootView = fragmentRef.get().getView();
					if (rootView != null) {
						updateLoadingState(false, rootView);
						if (!groupedItems.isEmpty()) {
							ExpandableListView listView = ((ExpandableListView) rootView.findViewById(android.R.id.list));
							listView.setAdapter(new ExpandableNewsAdapter(getActivity(), groupedItems, iconId));
							listView.setVisibility(View.VISIBLE);
							expandAllGroups();
						}
					}
				}
			}
		}

		@Override
		protected Feed.FeedEntry[] loadItems(Object... params) {
			Feed.FeedEntry[] _items = super.loadItems(params);
			// Grouping happens here on the background thread; if the fragment was detached
			// meanwhile, groupedItems stays the empty map it started as and nothing is bound.
			if (getActivity() != null && isAdded()) {
				groupedItems = groupByDate(_items, appContext);
			}
			return _items;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadItems(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showEntries((Feed.FeedEntry[]) result);
		}
	}

	/**
	 * Twitter counterpart of RssFeedTask with the same grouping, publishing and binding; it takes
	 * no day window and no context for the fetch itself.
	 */
	private class SportsFeedTask extends TwitterFeedTask {
		private WeakReference<SportsChildFragment> fragmentRef = null;
		private Map<String, ArrayList<Feed.FeedEntry>> groupedItems = new HashMap<String, ArrayList<Feed.FeedEntry>>();
		private int iconId;
		private Context appContext = null;

		public SportsFeedTask(SportsChildFragment fragment, int iconId, boolean reload) {
			super(itemUrl, reload, "true".equals(itemPrivate), sortOrder);
			this.iconId = iconId;
			this.fragmentRef = new WeakReference<SportsChildFragment>(fragment);
			this.appContext = fragment.getActivity().getApplicationContext();
		}

		/**
		 * Same flow as RssFeedTask.showEntries: publish or clear the shared entry under the title,
		 * then bind and expand the list when groups exist.
		 */
		protected void showEntries(Feed.FeedEntry[] items) {
			if (getActivity() != null && isAdded()) {
				if (null != items && items.length > 0) {
					PushNotificationStateStore.groupedSportsNewsByTitle.put(itemTitle, groupedItems);
				} else {
					PushNotificationStateStore.groupedSportsNewsByTitle.remove(itemTitle);
				}
				if (fragmentRef.get() != null) {
					View rootView = fragmentRef.get().getView();
					if (rootView != null) {
						updateLoadingState(false, rootView);
						if (!groupedItems.isEmpty()) {
							ExpandableListView listView = ((ExpandableListView) rootView.findViewById(android.R.id.list));
							listView.setAdapter(new ExpandableNewsAdapter(getActivity(), groupedItems, iconId));
							listView.setVisibility(View.VISIBLE);
							expandAllGroups();
						}
					}
				}
			}
		}

		@Override
		protected Feed.FeedEntry[] fetchEntries(Object... params) {
			Feed.FeedEntry[] _items = super.fetchEntries(params);
			// Uses the same date grouping as RSS entries, so both feed kinds render identically;
			// skipped when the fragment was detached during the fetch.
			if (getActivity() != null && isAdded()) {
				groupedItems = ItemListTask.groupByDate(_items, appContext);
			}

			return _items;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return fetchEntries(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			showEntries((Feed.FeedEntry[]) result);
		}
	}


	/**
	 * Parent fragment must implement this interface
	 */
	public interface ImageLoader {
		/**
		 * Implemented by SportsFragment and called from bindImage for every bound row.
		 */
		void loadImage(String url, ImageView imageView);
	}

	/**
	 * Parent fragment must implement this interface
	 */
	public interface TaskCache {
		/**
		 * Returns null when no task was stored for the URL; a stored reference may also yield null
		 * once its task is collected, so callers check both.
		 */
		WeakReference<ProgressTask> getTask(String url);

		void setTask(String url, ProgressTask task);

		void removeTask(String url);
	}


	/**
	 * Groups are the map's keys in ascending string order, each holding its entries in list order;
	 * every id is 0 and ids are declared unstable.
	 */
	private class ExpandableNewsAdapter extends BaseExpandableListAdapter {


		private String[] groupKeys = null;
		private LayoutInflater inflater = null;
		private Map<String, ArrayList<Feed.FeedEntry>> itemsByGroup = null;
		private Context context = null;
		private int iconId;

		public ExpandableNewsAdapter(Context context, Map<String, ArrayList<Feed.FeedEntry>> items, int iconId) {
			this.context = context;
			this.iconId = iconId;
			itemsByGroup = items;
			// Keys are copied and sorted once, so later changes to the map do not change group
			// order or count.
			groupKeys = itemsByGroup.keySet().toArray(new String[0]);
			Arrays.sort(groupKeys);
			inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		/**
		 * Picks one image source by priority: the image field, else an enclosure whose type
		 * contains image, else a thumbnail. The placeholder is set first so a recycled row does
		 * not keep the previous entry's picture when no source exists.
		 */
		private void bindImage(View listItem, Feed.FeedEntry item) {

			ImageView imageView = (ImageView) listItem.findViewById(R.id.list_2_image_id);
			imageView.setImageResource(R.drawable.icon_sports_item);
			if (!CommonUtils.isBlank(item.getString("image"))) {
				imageLoader.loadImage(item.getString("image"), imageView);
			} else if (CommonUtils.isBlank(item.getEnclosureUrl()) || CommonUtils.isBlank(item.getEnclosureType()) || item.getEnclosureType().indexOf("image") < 0) {
				if (CommonUtils.isBlank(item.getString("thumbnail"))) return;

				imageLoader.loadImage(item.getString("thumbnail"), imageView);
			} else {
				imageLoader.loadImage(item.getEnclosureUrl(), imageView);
			}
		}

		private boolean hasLink(Feed.FeedEntry item) {
			return !CommonUtils.isBlank(item.getLink());
		}

		private void bindText(View listItem, Feed.FeedEntry item) {
			TextView itemTxt = (TextView) listItem.findViewById(R.id.list_item_2_text1_id);
			if (!CommonUtils.isBlank(item.getContent())) itemTxt.setText(Html.fromHtml(item.getContent()));
			itemTxt = (TextView) listItem.findViewById(R.id.list_item_2_text2_1_id);
			// This date text is always overwritten below by either an absolute date or a relative
			// time.
			itemTxt.setText(item.getString("formattedDateSince"));
			final long timestamp = item.getTimestamp();
			// Entries older than seven days show a date, newer ones a relative time
			final long oneWeekAgo = System.currentTimeMillis() - DateUtils.WEEK_IN_MILLIS;
			// A timestamp of 0 is below oneWeekAgo, so such an entry always shows this fragment's
			// creation time formatted as a date.
			final long postTime = timestamp == 0 ? creationTime : timestamp;
			if (timestamp < oneWeekAgo) {
				itemTxt.setText(ItemListTask.formatDate("MMM dd, yyyy", postTime));
			} else {
				itemTxt.setText(ItemListTask.formatRelativeTime(context, postTime, System.currentTimeMillis()));
			}
		}

		public Feed.FeedEntry getItemAt(int group, int child) {
			ArrayList<Feed.FeedEntry> items = itemsByGroup.get(groupKeys[group]);
			return items.get(child);
		}

		public String getGroupName(int group) {
			// Display drops the key's first character, so a key of 1Today shows as Today while
			// sorting still uses the full key; blank keys are returned unchanged.
			String title = groupKeys[group];
			if (!CommonUtils.isBlank(title))
				return title.substring(1, title.length());
			return title;
		}

		@Override
		public Object getChild(int group, int child) {
			return getItemAt(group, child);
		}

		@Override
		public long getChildId(int group, int child) {
			return 0;
		}

		/* (non-Javadoc)
		 * @see android.widget.ExpandableListAdapter#getChildView(int, int, boolean, android.view.View, android.view.ViewGroup)
		 */
		@Override
		public View getChildView(int group, int child, boolean lastChild, View convertView, ViewGroup parent) {
			// Rows are recycled, so each piece of per-row state below is set on every call.
			if (null == convertView) {
				convertView = inflater.inflate(R.layout.widget_list_item_2_new, null);
			}
			Feed.FeedEntry item = getItemAt(group, child);

			ImageView imageView = (ImageView) convertView.findViewById(R.id.arrow);
			if (Style.hasThemeColor()) {
				imageView.setColorFilter(Style.getAppThemeColor(convertView.getContext()));
			}

			// Rows without a link hide the arrow and drop the listener, so a recycled row that was
			// linked does not stay clickable.
			if (!hasLink(item)) {
				imageView.setVisibility(View.INVISIBLE);
				convertView.setOnClickListener(null);
			} else {
				imageView.setVisibility(View.VISIBLE);
				convertView.setOnClickListener(SportsChildFragment.this);
			}

			bindImage(convertView, item);
			bindText(convertView, item);
			// The tag carries the entry to onClick.
			convertView.setTag(item);
			return convertView;
		}

		@Override
		public int getChildrenCount(int group) {
			ArrayList<Feed.FeedEntry> items = itemsByGroup.get(groupKeys[group]);
			return items.size();
		}

		@Override
		public Object getGroup(int group) {
			return getGroupName(group);
		}

		@Override
		public int getGroupCount() {
			return groupKeys.length;
		}

		@Override
		public long getGroupId(int group) {
			return 0;
		}

		@Override
		public View getGroupView(int group, boolean isExpanded, View convertView, ViewGroup parent) {
			TextView listItem = (TextView) convertView;
			if (null == listItem) {
				// A recycled view comes from this same layout, so the cast holds; a fresh one is
				// inflated only when none is passed.
				convertView = inflater.inflate(R.layout.widget_list_item_text_only, null);
			}
			listItem = (TextView) convertView;
			listItem.setText(getGroupName(group));
			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public boolean isChildSelectable(int group, int child) {
			// Children are not selectable through the list itself; taps reach onClick through the
			// listener set directly on each linked row.
			return false;
		}

	}


	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Entries published earlier under the same title are shown at once and the cached task is
		// dropped, so no fetch runs.
		Map<String, ArrayList<Feed.FeedEntry>> adapterData = PushNotificationStateStore.groupedSportsNewsByTitle.get(itemTitle);
		if (adapterData != null) {
			ExpandableListView listView = ((ExpandableListView) getView().findViewById(android.R.id.list));
			// The icon id comes from the activity's launching intent and is -1 when absent.
			listView.setAdapter(new ExpandableNewsAdapter(getActivity(), adapterData, getActivity().getIntent().getIntExtra("com.dub.app.icon_id", -1)));
			expandAllGroups();
			taskCache.removeTask(itemUrl);
		} else {
			ProgressTask task = null;
			WeakReference<ProgressTask> taskRef = taskCache.getTask(itemUrl);
			if (taskRef != null) {
				task = taskRef.get();
			}

			// A new task starts only if none is cached, the last one has finished, or the cached
			// feed task belongs to an earlier instance of this fragment and would drop its result.
			if (task == null || task.getStatus().equals(AsyncTask.Status.FINISHED) || belongsToOtherFragment(task)) {
				if (isTwitterUrl(itemUrl)) {
					if (ensureTwitterLogin()) {
						task = new SportsFeedTask(this, getActivity().getIntent().getIntExtra("com.dub.app.icon_id", -1), reload);
					} else {
						task = new OpenAuthScreenTask(getActivity());
					}
				} else {
					task = new RssFeedTask(this, getActivity().getIntent().getIntExtra("com.dub.app.icon_id", -1), reload);
				}
				// Cached before it starts, keyed by URL, so a fragment recreated during the fetch
				// finds it instead of starting a duplicate.
				taskCache.setTask(itemUrl, task);
				task.execute();
			}
		}
	}


	private boolean belongsToOtherFragment(ProgressTask task) {
		// Compares the task's weak fragment reference with this instance; a collected reference
		// also counts as another fragment, and tasks of any other type, such as the auth task,
		// return false.
		if (task instanceof RssFeedTask) return ((RssFeedTask) task).fragmentRef.get() != this;
		if (task instanceof SportsFeedTask) return ((SportsFeedTask) task).fragmentRef.get() != this;
		return false;
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		// The parent fragment caches the tasks and loads the images.
		taskCache = (TaskCache) getParentFragment();
		// A parent that implements neither interface makes these casts throw ClassCastException.
		imageLoader = (ImageLoader) getParentFragment();
	}

	@Override
	public void onClick(View v) {
		// The tapped entry is stored in shared state before the link check, so it is replaced on
		// every tap, even when nothing opens.
		PushNotificationStateStore.currentFeedEntry = (Feed.FeedEntry) v.getTag();
		String item = PushNotificationStateStore.currentFeedEntry.getLink();
		if (!CommonUtils.isBlank(item)) {
			Intent i = new Intent(getActivity(), WebScreenNew.class);
			i.putExtra("com.dub.app.web_url", item);
			i.putExtra("com.dub.app.banner_title", getString(R.string.detail));
			i.putExtra("com.dub.app.share_title", PushNotificationStateStore.currentFeedEntry.getTitle());
			// If a web screen is already running in the task, the activities above it are closed
			// rather than another being stacked.
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			getActivity().startActivity(i);
			Analytics.getInstance().trackEvent(Analytics.CLICK_EVENT);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing window key yields 0 from getInt; the other keys yield null or the given false
		// defaults.
		rssWindowDays = getArguments().getInt("rssWindowsdays");
		itemTitle = getArguments().getString("mItemTitle");
		itemUrl = getArguments().getString("mItemUrl");
		itemPrivate = getArguments().getString("mItemPrivate");
		sortOrder = getArguments().getString("sortOrder");
		imageSerialThreshold = getArguments().getBoolean("imageSerialThreadHold", false);
		reload = getArguments().getBoolean("reload", false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_news, null);

		ExpandableListView expandableListView = (ExpandableListView) v.findViewById(android.R.id.list);
		// The empty view holds the label that updateLoadingState fills with the no-news message.
		expandableListView.setEmptyView(v.findViewById(android.R.id.empty));
		expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				// Consuming group clicks keeps the all-expanded groups from collapsing.
				return true;
			}
		});


		return v;
	}


}
