/*
 * Loads course, discussion, assignment, grade and roster data from server URLs and keeps the
 * results in static shared state in PushNotificationStateStore and MenuCache. Each task checks the
 * login first, sends a Request authenticated through AuthCredentials, waits up to three times
 * AppConfig.timeout, wraps the response model and stores it. Every task except DetailFetchTask
 * then posts a CountUpdateEvent on the default EventBus. On a 401 every task except PostSubmitTask
 * clears MenuCache, sets isAnalyticsEnabled and logs out. PostSubmitTask, once its post succeeds,
 * starts a ThreadFetchTask, which merges the refreshed thread into loadResultsByKey.
 */
package com.renrilor.south.florida.mobile.campuslife.tasks;

import android.content.Context;

import com.campus.app.AppConfig;
import com.campus.app.core.AppContext;
import com.campus.app.core.DateParser;
import com.c.a.courses.AuthCredentials;
import com.c.a.courses.Assignments;
import com.c.a.courses.ClassRoster;
import com.c.a.courses.Courses;
import com.c.a.courses.Discussions;
import com.c.a.courses.GradeList;
import com.c.a.courses.PlistDict;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.campus.app.analytics.Analytics;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.common.NotificationCounter.CountUpdateEvent;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuCache;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import org.greenrobot.eventbus.EventBus;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Fetches the course list, groups the entries by term in MenuCache and hands back a copy of that
 * cache.
 */
public class CourseListTask extends ProgressTask {

	private Context context;
	/**
	 * Endpoint for the course list; when it is blank no request is sent and fetchCourses returns
	 * the current cache copy.
	 */
	private String url;

	public CourseListTask() {
		// Uses the application-wide context held by AppContext.
		this(AppContext.context);
	}

	public CourseListTask(Context context) {
		this.context = context;

		// url stays null when calendar settings or their resource are absent, which turns
		// fetchCourses into a cache read.
		if (ModuleConfig.calendarSettings != null) {
			final PlistDict pd = ModuleConfig.calendarSettings.getResource();
			
			if (pd != null) {
				this.url = pd.getString("url");
			}
		}
	}

	public CourseListTask(Context context, String courseURL, boolean showProgressDialog, boolean toggleAnalytics) {
		this.context = context;
		this.url = courseURL;

		// This can only switch the shared flag on: false with toggleAnalytics true becomes true,
		// while true with toggleAnalytics false stays true.
		if (!PushNotificationStateStore.isAnalyticsEnabled) {
			PushNotificationStateStore.isAnalyticsEnabled = toggleAnalytics;
		}
	}

	// Points the selected thread and post at their counterparts in the refreshed data
	static void updateSelection(Discussions updated) {
		try {
			// With no refreshed data or no selected thread there is nothing to re-point, so the
			// selection is left as it is.
			if ((updated == null) || (PushNotificationStateStore.selectedThread == null)) {
				return;
			}

			String threadID = PushNotificationStateStore.selectedThread.getThreadId();

			if (!CommonUtils.isBlank(threadID)) {
				Discussions.Discussion[] items = updated.getDiscussions();

				if (items != null && items.length > 0) {
					// Thread ids are compared ignoring case and blank ids are skipped. The loop
					// has no break, so if several threads share the id the last match is kept.
					for (int i = 0; i < items.length; i++) {
						if (!CommonUtils.isBlank(items[i].getThreadId())
								&& items[i].getThreadId().equalsIgnoreCase(threadID)) {
							PushNotificationStateStore.selectedThread = items[i];

							// Without a selected post the method stops once the thread has been
							// replaced.
							if (PushNotificationStateStore.selectedThread == null || PushNotificationStateStore.selectedPost == null) {
								return;
							}

							String messageID = PushNotificationStateStore.selectedPost.getMessageId();

							if (!CommonUtils.isBlank(messageID)) {
								Discussions.Discussion[] posts = PushNotificationStateStore.selectedThread.getPosts();

								if (posts != null && posts.length > 0) {
									for (int j = 0; j < posts.length; j++) {
										if (!CommonUtils.isBlank(posts[j].getMessageId())
												&& posts[j].getMessageId().equalsIgnoreCase(messageID)) {
											// The selected post becomes the matching post object
											// in the refreshed thread, so later reads see the new
											// data.
											PushNotificationStateStore.selectedPost = posts[j];
											break;
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception ex) {
			// Any exception is printed and swallowed, leaving the selection as far as it had been
			// updated.
			ThrowableExtension.printStackTrace(ex);
		}
	}

	// Replaces the cached thread matching threadID with the single refreshed thread
	static void mergePost(String cacheKey, String threadID, Discussions updated) {
		try {
			// updated must be non-null; a null argument throws here, and the exception is printed
			// below with the cache unchanged.
			Discussions.Discussion[] rows = updated.getDiscussions();

			if (!PushNotificationStateStore.loadResultsByKey.isEmpty()) {
				// Merging only happens when the key is already cached and the response holds
				// exactly one thread; otherwise the cached list is left alone.
				if (PushNotificationStateStore.loadResultsByKey.containsKey(cacheKey) && (rows.length == 1)) {
					Discussions current = PushNotificationStateStore.loadResultsByKey.get(cacheKey);

					if (current != null) {
						Discussions.Discussion[] items = current.getDiscussions();

						if (items != null && items.length > 0) {
							for (int i = 0; i < items.length; i++) {
								if (!CommonUtils.isBlank(items[i].getThreadId())
										&& items[i].getThreadId().equalsIgnoreCase(threadID)) {
									// The refreshed thread replaces its cached entry in place.
									// Example: cached [A, B, C], threadID "b", rows [B'] gives [A,
									// B', C].
									items[i] = rows[0];
									break;
								}
							}
						}

						// The edited array is written back under the "posts" record, after a null
						// write to the same record.
						current.setRecords("posts", (Discussions.Discussion[]) null);
						current.setRecords("posts", items);

						// The same object is stored again under cacheKey.
						PushNotificationStateStore.loadResultsByKey.put(cacheKey, current);
					}
				}
			}
		}
		catch (Exception ex) {
			ThrowableExtension.printStackTrace(ex);
		}
	}

	/**
	 * Works in two passes: the first maps each trimmed term description to a term key, the second
	 * rebuilds MenuCache with entries grouped under those keys. A null courses leaves the cache
	 * untouched.
	 */
	private void storeCourses(Courses courses) {
		Map<String, String> terms = new TreeMap<String, String>();

		if (courses != null) {
			Courses.CourseEntry[] entries = courses.getCourses();

			for (Courses.CourseEntry ce : entries) {
				// When a description repeats, the later entry's key overwrites the earlier one.
				// Example: (term "2301", " Fall ") then (term "", "Fall") maps "Fall" to "Fall",
				// so both entries are filed under "Fall".
				String key = ce.getSectionTerm();

				final String title = (String) ce.parseData("SectionTermDescription");

				if (!CommonUtils.isBlank(title)) {
					final String tempID = title.trim();

					// An entry with no term code uses its trimmed description as its key.
					if (CommonUtils.isBlank(key)) {
						key = tempID;
					}

					String value = terms.get(tempID);

					terms.put(tempID, key);
				}
			}

			//
			// Reset the entire cache before reloading the menu entries
			//
			MenuCache.clearCache();

			// Entries with a blank description keep their own SectionTerm as the group key.
			for (Courses.CourseEntry ce : entries) {
				String tempID = ce.getSectionTerm();

				final String title = (String) ce.parseData("SectionTermDescription");

				if (!CommonUtils.isBlank(title)) {
					tempID = terms.get(title.trim());
				}

				// A start date that parses to a nonzero value is written back as a Date, so the
				// entry carries a Date value for that key afterwards; values that parse to 0 are
				// left in their original string form.
				if ((DateParser.parseLong(ce.getString("SectionTermStartDate"))) != 0L) {
					ce.setDate("SectionTermStartDate", new Date(DateParser.parseLong(ce.getString("SectionTermStartDate"))));
				}
				// Entries are added only after the cache has been cleared, so groups from an
				// earlier load do not mix with this one.
				MenuCache.addEntry(tempID, ce);
			}
		}
	}

	public Map<String, TreeSet<Courses.CourseEntry>> getCourses() {
		// Calls the fetch directly on the caller's thread rather than through doInBackground; the
		// argument is not read.
		return this.fetchCourses("");
	}

	/**
	 * Returns null only when not logged in. In every other case, including errors, timeouts and a
	 * blank url, it returns MenuCache.copyCache(), which is empty after a 401 has cleared it.
	 */
	protected Map<String, TreeSet<Courses.CourseEntry>> fetchCourses(Object... args) {
		if (!CommonUtil.isLoggedIn()) {
			return null;
		}

		if (!CommonUtils.isBlank(this.url)) {
			Request request = new Request(this.url.trim());
			request.setCallback(AuthCredentials.getInstance());

			// isAnalyticsEnabled acts as a one-shot switch: it selects cache mode 2 for this
			// request and is cleared, so the next fetch follows redirects instead.
			if (PushNotificationStateStore.isAnalyticsEnabled) {
				request.setCacheMode(2);
				PushNotificationStateStore.isAnalyticsEnabled = false;
			}
			else {
				request.setFollowRedirects(true);
			}

			request.setBufferSize(2009);
			// A null response means no reply arrived within three times AppConfig.timeout and is
			// reported as a timeout.
			Response response = ResponseStatus.fetchResponse(request, AppConfig.timeout * 3L);

			if (response != null) {
				if (!response.isError()) {
					Courses courses = Courses.wrap(response.getModel());

					if (courses != null) {
						// isEditMode is reset on every successful load and set only when
						// discussionsVersion equals "2", ignoring case.
						PushNotificationStateStore.isEditMode = false;
						String ver = courses.getString("discussionsVersion");

						if (!CommonUtils.isBlank(ver) && ver.equalsIgnoreCase("2")) {
							PushNotificationStateStore.isEditMode = true;
						}

						// The cache is rebuilt before the event is posted, so listeners that read
						// MenuCache see the new courses.
						storeCourses(courses);

						// notify listeners that the courses were updated
						EventBus.getDefault().post(new CountUpdateEvent(Analytics.COURSES));
					}
				}
				else if (response.getStatusCode() == 401) {
					//
					//If server throw 401, clear cache
					//
					MenuCache.clearCache();
					// Raising the flag makes the next course fetch use cache mode 2.
					PushNotificationStateStore.isAnalyticsEnabled = true;

					CommonUtil.logoutIfAuthenticated(this.context);
				}
				else {
					DateParser.logError("Error: " + response.getRawBody() + "\nFrom: " + this.url);

					// The message goes out through reportProgress while the method still returns
					// the existing cache copy.
					reportProgress(new Object[]{"Currently there are no courses."});
				}
			}
			else {
				DateParser.logError("Timed out waiting for a response from the network.\nFrom: " + this.url);
				reportProgress(new Object[]{"Timed out waiting for a response from the network."});
			}
		}

		return MenuCache.copyCache();
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return this.fetchCourses(params);
	}

	/**
	 * Sends the shared discussion post body to the server and then refreshes the affected thread.
	 */
	public static class PostSubmitTask extends ProgressTask {

		protected Context context;
		private String url = null;
		private String cacheKey = null;

		public PostSubmitTask(Context context, String url, String cacheKey, boolean showProgressDialog) {
			this.context = context;
			this.url = url;
			this.cacheKey = cacheKey;
		}

		/**
		 * PushNotificationStateStore.discussionPostBody must be set before the task runs, because
		 * it becomes the request payload.
		 */
		protected Discussions submitPost(Object... args) {
			if (!CommonUtil.isLoggedIn()) {
				return null;
			}

			if (!CommonUtils.isBlank(this.url)) {
				Request request = new Request(this.url.trim());
				request.setCacheMode(2);
				request.setCallback(AuthCredentials.getInstance());
				// The post is sent only once, with no retry.
				request.setAttempts(1);
				request.setBufferSize(2009);
				request.setPayload(PushNotificationStateStore.discussionPostBody);

				Response response = ResponseStatus.fetchResponse(request, AppConfig.timeout * 3L);

				if (response != null) {
					if (!response.isError()) {
						Discussions wrapper = Discussions.wrap(response.getModel());
						// The status code and raw body are kept on the returned wrapper.
						wrapper.setString("responseCode", Integer.toString(response.getStatusCode()));
						wrapper.setString("responseMessage", response.getRawBody());

						Discussions.Discussion d = PushNotificationStateStore.selectedThread;

						String threadID = null;

						if (d != null) {
							threadID = d.getThreadId();
						}

						// With no thread selected, threadID is null and the follow-up task reloads
						// the whole list under cacheKey. It passes useCache false, so it follows
						// redirects and does not re-point the selection.
						new ThreadFetchTask(this.context, this.url, this.cacheKey, threadID, true, false).execute();

						// notify listeners that the discussions changed
						EventBus.getDefault().post(new CountUpdateEvent(Analytics.DISCUSSIONS));

						return wrapper;
					}
					else {
						// On a 401 this task only logs out; MenuCache and the shared flag are left
						// unchanged, and the error is still logged below.
						if (response.getStatusCode() == 401) {
							CommonUtil.logoutIfAuthenticated(this.context);
						}

						DateParser.logError("Error: " + response.getRawBody() + "\nFrom: " + this.url);
					}
				}
				else {
					DateParser.logError("Timed out waiting for a response from the network.\nFrom: " + this.url);
				}
			}

			return null;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return this.submitPost(params);
		}
	}

	/**
	 * Fetches a discussion list or one thread and stores it in loadResultsByKey.
	 */
	public static class ThreadFetchTask extends ProgressTask {

		private Context context;
		private String url = null;
		private String cacheKey = null;
		private String threadId = null;
		/**
		 * Decides both the request mode in configureRequest and whether updateSelection runs after
		 * a successful fetch.
		 */
		private boolean allowCaching;

		public ThreadFetchTask(Context context, String url, String cacheKey, String threadId, boolean showProgressDialog, boolean useCache) {
			this.context = context;
			this.url = url;
			this.cacheKey = cacheKey;
			this.threadId = threadId;
			this.allowCaching = useCache;
		}

		/**
		 * Leaves threadId null, so the whole list is fetched and replaces the cached entry.
		 */
		public ThreadFetchTask(Context context, String url, String cacheKey, boolean showProgressDialog, boolean useCache) {
			this.context = context;
			this.url = url;
			this.cacheKey = cacheKey;
			this.allowCaching = useCache;
		}

		protected Discussions fetchThread(Object... args) {
			if (!CommonUtil.isLoggedIn()) {
				return null;
			}

			if (!CommonUtils.isBlank(this.url)) {
				String threadRequest = this.url.trim();

				if (!CommonUtils.isBlank(this.threadId)) {
					// Appended with "&", so url must already carry a query string, e.g.
					// "...?course=1" becomes "...?course=1&threadId=42".
					threadRequest += "&threadId=" + this.threadId;
				}

				Request request = new Request(threadRequest);
				request.setCallback(AuthCredentials.getInstance());
				this.configureRequest(request);

				Response response = ResponseStatus.fetchResponse(request, AppConfig.timeout * 3L);

				if (response != null) {
					if (!response.isError()) {
						Discussions wrapper = Discussions.wrap(response.getModel());

						// A full list replaces the cache entry outright, while a single thread is
						// merged into the cached list by mergePost.
						if (CommonUtils.isBlank(this.threadId)) {
							PushNotificationStateStore.loadResultsByKey.put(this.cacheKey, wrapper);
						}
						else {
							mergePost(this.cacheKey, this.threadId, wrapper);
						}

						if (this.allowCaching) {
							updateSelection(wrapper);
						}

						// notify listeners that the discussions changed
						EventBus.getDefault().post(new CountUpdateEvent(Analytics.DISCUSSIONS));
						return wrapper;
					}
					else if (response.getStatusCode() == 401) {
						//
						//If server throw 401, clear cache
						//
						MenuCache.clearCache();
						PushNotificationStateStore.isAnalyticsEnabled = true;

						CommonUtil.logoutIfAuthenticated(this.context);
					}
					else {
						DateParser.logError("Error: " + response.getRawBody() + "\nFrom: " + this.url);
					}
				}
				else {
					DateParser.logError("Timed out waiting for a response from the network.\nFrom: " + this.url);
				}
			}

			return null;
		}

		protected void configureRequest(Request request) {
			if (this.allowCaching) {
				request.setCacheMode(2);
			}
			else {
				request.setFollowRedirects(true);
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return this.fetchThread(params);
		}
	}

	/**
	 * Returns assignments from contentCache, fetching them only on a cache miss.
	 */
	public static class ListFetchTask extends ProgressTask {

		private Context context;
		private String url = null;
		private String cacheKey = null;
		private boolean allowCaching;

		public ListFetchTask(Context context, String url, String cacheKey, boolean showProgressDialog, boolean caching) {
			this.context = context;
			this.url = url;
			this.cacheKey = cacheKey;
			this.allowCaching = caching;
		}

		protected Assignments fetchList(Object... args) {
			if (!CommonUtil.isLoggedIn()) {
				return null;
			}

			// A cache hit returns without any network call. Only successful responses are stored,
			// so a failed fetch is tried again next time.
			Assignments wrapper = PushNotificationStateStore.contentCache.get(this.cacheKey);

			if (wrapper == null && !CommonUtils.isBlank(this.url)) {
				Request request = new Request(this.url.trim());
				request.setCallback(AuthCredentials.getInstance());
				this.configureRequest(request);
				Response response = ResponseStatus.fetchResponse(request, AppConfig.timeout * 3L);

				if (response != null) {
					if (!response.isError()) {

						wrapper = Assignments.wrap(response.getModel());
						PushNotificationStateStore.contentCache.put(this.cacheKey, wrapper);

						// notify listeners that the assignments were loaded
						EventBus.getDefault().post(new CountUpdateEvent(Analytics.ASSIGNMENTS));
					}
					else {
						if (response.getStatusCode() == 401) {
							//
							//If server throw 401, clear cache
							//
							MenuCache.clearCache();
							PushNotificationStateStore.isAnalyticsEnabled = true;

							CommonUtil.logoutIfAuthenticated(this.context);
							// wrapper is still null here, because the request only runs on a cache
							// miss.
							return wrapper;
						}

						DateParser.logError("Error: " + response.getRawBody() + "\nFrom: " + this.url);
					}
				}
				else {
					DateParser.logError("Timed out waiting for a response from the network.\nFrom: " + this.url);
				}
			}

			return wrapper;
		}

		protected void configureRequest(Request request) {
			if (this.allowCaching) {
				request.setCacheMode(2);
			}
			else {
				request.setFollowRedirects(true);
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return this.fetchList(params);
		}
	}

	public static class ResourceFetchTask extends ProgressTask {

		private Context context;
		private String url = null;
		private String cacheKey = null;
		private boolean allowCaching;

		public ResourceFetchTask(Context context, String url, String cacheKey, boolean showProgressDialog, boolean caching) {
			this.context = context;
			this.url = url;
			this.cacheKey = cacheKey;
			this.allowCaching = caching;
		}

		/**
		 * Same cache-first flow as fetchList, using itemCache; the request always uses cache mode
		 * 2, whatever allowCaching holds.
		 */
		protected GradeList fetchResource(Object... args) {
			if (!CommonUtil.isLoggedIn()) {
				return null;
			}

			GradeList wrapper = PushNotificationStateStore.itemCache.get(this.cacheKey);

			if (wrapper == null && !CommonUtils.isBlank(this.url)) {
				Request request = new Request(this.url.trim());
				request.setCallback(AuthCredentials.getInstance());
				request.setCacheMode(2);
				Response response = ResponseStatus.fetchResponse(request, AppConfig.timeout * 3L);

				if (response != null) {
					if (!response.isError()) {

						wrapper = GradeList.wrap(response.getModel());
						PushNotificationStateStore.itemCache.put(this.cacheKey, wrapper);

						// notify listeners that the grades were loaded
						EventBus.getDefault().post(new CountUpdateEvent(Analytics.GRADES));
					}
					else {
						if (response.getStatusCode() == 401) {
							//
							//If server throw 401, clear cache
							//
							MenuCache.clearCache();
							PushNotificationStateStore.isAnalyticsEnabled = true;

							CommonUtil.logoutIfAuthenticated(this.context);
							return wrapper;
						}

						DateParser.logError("Error: " + response.getRawBody() + "\nFrom: " + this.url);
					}
				}
				else {
					DateParser.logError("Timed out waiting for a response from the network.\nFrom: " + this.url);
				}
			}

			return wrapper;
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return this.fetchResource(params);
		}
	}

	public static class DetailFetchTask extends ProgressTask {

		private Context context;
		private String url = null;
		private String cacheKey = null;

		public DetailFetchTask(Context context, String url, String cacheKey, boolean showProgressDialog, boolean caching) {
			this.context = context;
			this.url = url;
			this.cacheKey = cacheKey;
		}

		/**
		 * Cache-first lookup in modelCache that posts no event after a successful load.
		 */
		protected ClassRoster fetchDetail(Object... args) {
			if (!CommonUtil.isLoggedIn()) {
				return null;
			}

			ClassRoster wrapper = PushNotificationStateStore.modelCache.get(this.cacheKey);

			if (wrapper == null && !CommonUtils.isBlank(this.url)) {
				Request request = new Request(this.url.trim());
				this.configureRequest(request);
				request.setCallback(AuthCredentials.getInstance());
				request.setBufferSize(2009);
				Response response = ResponseStatus.fetchResponse(request, AppConfig.timeout * 3L);

				if (response != null) {
					if (!response.isError()) {

						wrapper = ClassRoster.wrap(response.getModel());
						PushNotificationStateStore.modelCache.put(this.cacheKey, wrapper);
					}
					else {
						if (response.getStatusCode() == 401) {
							//
							//If server throw 401, clear cache
							//
							MenuCache.clearCache();
							PushNotificationStateStore.isAnalyticsEnabled = true;

							CommonUtil.logoutIfAuthenticated(this.context);
							return wrapper;
						}

						DateParser.logError("Error: " + response.getRawBody() + "\nFrom: " + this.url);
					}
				}
				else {
					DateParser.logError("Timed out waiting for a response from the network.\nFrom: " + this.url);
				}
			}

			return wrapper;
		}

		/**
		 * Always follows redirects; subclasses can override this to change how the request is set
		 * up.
		 */
		protected void configureRequest(Request request) {
			request.setFollowRedirects(true);
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return this.fetchDetail(params);
		}
	}
}
