/*
 * Shows upcoming calendar events on a dashboard as one expandable list with a single group. When
 * the activity is created, it reads the calendar dictionaries from the host's ItemSource. For each
 * calendar marked visible (private ones are skipped when logged out), it either appends the events
 * already held in PushNotificationStateStore.upcomingEventsByUrl or starts or re-targets an
 * EventsLoadTask registered by URL in the host's TaskRegistry. A finished task appends that URL's
 * events and expands the group, which refreshes the "see all" footer. Tapping a row stores its
 * entry in the shared store and opens EventDetailActivity.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.c.a.courses.CalendarEntries;
import com.c.a.courses.PlistDict;
import com.campus.app.analytics.Analytics;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.ItemSource;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.TaskRegistry;
import com.renrilor.south.florida.mobile.campuslife.tasks.CalendarTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DashboardEventsFragment extends Fragment implements View.OnClickListener {

	/**
	 * Static, so it is shared by every instance of this fragment. onCreate clears it, so each new
	 * fragment refills it from the loader in onActivityCreated.
	 */
	private static ArrayList<PlistDict> cachedEvents;
	/**
	 * Both references are set in onAttach from the host activity, so they are null until the
	 * fragment is attached.
	 */
	private TaskRegistry listener = null;
	private ItemSource loader = null;
	private boolean reload = false;
	/**
	 * Stands in for the start time of any entry whose start timestamp is 0 when its time and date
	 * are formatted.
	 */
	private long startTime = System.currentTimeMillis();
	/**
	 * Static default of 3 rows. getChildrenCount overwrites it with extendedRows when that is
	 * positive, and the new value then holds for every instance.
	 */
	private static int maxVisibleRows = 3;
	private EventsAdapter adapter;
	/**
	 * Taken from the "extendedrows" argument. A value of 0 keeps maxVisibleRows unchanged.
	 */
	private int extendedRows = 0;
	/**
	 * Inflated in onActivityCreated. updateFooter does nothing while this is still null.
	 */
	private RelativeLayout footerView;
	/**
	 * Packs every parameter into the argument Bundle. Of these keys, onCreate reads back only
	 * "extendedrows" and "reload".
	 */
	public static DashboardEventsFragment newInstance(PlistDict item, int rows, String locale, boolean mt, boolean reload, int window) {
		DashboardEventsFragment instance = new DashboardEventsFragment();
		Bundle args = new Bundle();
		args.putString("sortOrder", locale);
		args.putBoolean("imageSerialThreadHold", mt);
		args.putBoolean("reload", reload);
		args.putInt("rssWindowsdays", window);
		
		args.putInt("extendedrows", rows);
		args.putSerializable("item", (Serializable) item);
		instance.setArguments(args);
		return instance;
	}

	/**
	 * Holds the fragment only through a weak reference, so a running load does not keep a
	 * destroyed fragment alive. onActivityCreated can point fragmentRef at a newer fragment while
	 * the task is still running.
	 */
	private class EventsLoadTask extends CalendarTask {
		private Map<String, ArrayList<CalendarEntries.CalendarEntry>> eventsByUrl = new HashMap<String, ArrayList<CalendarEntries.CalendarEntry>>();
		private WeakReference<DashboardEventsFragment> fragmentRef;
		/**
		 * The same URL is passed to CalendarTask and used as the key for reading results from
		 * upcomingEventsByUrl.
		 */
		private String url3;

		public EventsLoadTask(DashboardEventsFragment fragment, boolean reload, boolean privateCal, String url3) {
			super(url3, reload, privateCal);
			this.fragmentRef = new WeakReference<DashboardEventsFragment>(fragment);
			this.url3 = url3;
		}

		/**
		 * Ignores its argument and reads the shared store's list for url3 instead. It returns
		 * quietly if the fragment has been collected or has no view.
		 */
		protected void populateEvents(String string) {
			DashboardEventsFragment fragment = fragmentRef.get();
			if (fragment != null) {
				View view = fragment.getView();
				if (view != null) {
					// Hiding the progress also shows the "no events" message. The branches below
					// hide it again when any events exist.
					fragment.showProgress(false);
					ArrayList<CalendarEntries.CalendarEntry> eventsList = PushNotificationStateStore.upcomingEventsByUrl.get(url3);
					ExpandableListView expansionControl = (ExpandableListView) view.findViewById(android.R.id.list);
					TextView text = (TextView) view.findViewById(R.id.lblMsg);
					// If this URL has events, they are appended and the group is expanded, which
					// also refreshes the footer.
					if (eventsList != null && eventsList.size() > 0) {
						fragment.adapter.appendEvents(eventsList.toArray(new CalendarEntries.CalendarEntry[0]));
						expansionControl.setVisibility(View.VISIBLE);
						text.setVisibility(View.GONE);
						fragment.expandAllGroups();
						return;
					}
					// No events for this URL: the message stays visible only if no other calendar
					// has added events to the adapter.
					if (fragment.adapter.getEventCount(0) < 1) {
						expansionControl.setVisibility(View.GONE);
						text.setVisibility(View.VISIBLE);
						return;
					}
					text.setVisibility(View.GONE);

				}
			}
		}

		/**
		 * Casts the result to String, so any other result type throws ClassCastException.
		 */
		@Override
		protected void onPostExecute(Object result) {
			populateEvents((String) result);
		}
	}

	/**
	 * Works on the footerView field and ignores the view parameter. With the default limit of 3, a
	 * count of 3 hides the link, while 5 shows "<label> (5)".
	 */
	private void updateFooter(View view, int count) {
		if (null != footerView) {
			View linkContainer = footerView.findViewById(R.id.dashboard_link_container_id);
			if (count <= maxVisibleRows) {
				linkContainer.setVisibility(View.GONE);
				return;
			}
			TextView linkText = (TextView) footerView.findViewById(R.id.dashboard_link_text_id);
			String fullCount = getString(R.string.dashboard_campuslife_footer_label) + " (" + count + ")";
			SpannableString seeAllText = SpannableString.valueOf(fullCount);
			// Colours the whole label with the style's link colour.
			ForegroundColorSpan cs = new ForegroundColorSpan(Style.getTextLinkColor(getActivity()));
			seeAllText.setSpan(cs, 0, fullCount.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

			linkText.setText(seeAllText);
			enableLinks(linkText);
			// Consumes long presses, so only ordinary clicks reach the activity.
			linkText.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					return true;
				}
			});
			// The tag identifies this link as the events section to the host. The cast on the next
			// line throws if the activity is not an OnClickListener.
			linkText.setTag(getString(R.string.events));
			linkText.setOnClickListener((View.OnClickListener) getActivity());
			footerView.findViewById(R.id.dashboard_link_container_id).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Installs LinkMovementMethod only when links are clickable and a link movement method is not
	 * already set.
	 */
	private void enableLinks(TextView wv) {
		MovementMethod mm = wv.getMovementMethod();
		if ((mm == null || !(mm instanceof LinkMovementMethod)) && wv.getLinksClickable()) {
			wv.setMovementMethod(LinkMovementMethod.getInstance());
		}

	}

	/**
	 * Swaps the progress indicator and the list. Whenever it hides the progress, it also shows the
	 * "no events" text, which callers hide again once events arrive.
	 */
	private void showProgress(boolean show) {
		if (!isDetached()) {
			getView().findViewById(R.id.progress).setVisibility(show ? View.VISIBLE : View.GONE);
			getView().findViewById(android.R.id.list).setVisibility(show ? View.GONE : View.VISIBLE);
			TextView text = (TextView) getView().findViewById(R.id.lblMsg);
			if (!show) {
				text.setVisibility(View.VISIBLE);
				text.setText(getActivity().getString(R.string.no_events_msg));
			}
		}
	}

	/**
	 * Holds one fixed group titled "All", so every event is a child of group 0. After each append,
	 * visibleEvents refers to the same array as allEvents.
	 */
	private class EventsAdapter extends BaseExpandableListAdapter {
		private Context context;
		private String[] groupTitles = null;
		private LayoutInflater inflater = null;
		private CalendarEntries.CalendarEntry[] allEvents;
		private CalendarEntries.CalendarEntry[] visibleEvents;

		public EventsAdapter(Context context, int icon) {
			this.context = context;
			allEvents = new CalendarEntries.CalendarEntry[0];
			visibleEvents = new CalendarEntries.CalendarEntry[0];
			groupTitles = new String[] { "All" };
			inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Builds a new array of old plus new events (for example 2 + 3 gives 5) and sorts it in
		 * place by timestamp. Duplicates are kept, so appending one URL twice lists its events
		 * twice.
		 */
		private void appendEvents(CalendarEntries.CalendarEntry[] events) {
			int allCount = allEvents.length;
			int eventCount = events.length;
			CalendarEntries.CalendarEntry[] newEvents = new CalendarEntries.CalendarEntry[allCount + eventCount];
			System.arraycopy(allEvents, 0, newEvents, 0, allCount);
			System.arraycopy(events, 0, newEvents, allCount, eventCount);
			allEvents = newEvents;
			visibleEvents = allEvents;
			Arrays.sort(allEvents, new SortUtils.TimestampComparator());
			notifyDataSetChanged();
		}

		/**
		 * The group argument is ignored, since there is only one group.
		 */
		private int getEventCount(int group) {
			return visibleEvents.length;
		}

		public CalendarEntries.CalendarEntry getEvent(int group, int child) {
			return visibleEvents[child];
		}

		public String getGroupTitle(int group) {
			return (groupTitles != null && groupTitles.length > group ? groupTitles[group] : "");
		}

		@Override
		public Object getChild(int group, int child) {
			return getEvent(group, child);
		}

		/**
		 * Every id is 0, which matches hasStableIds returning false.
		 */
		@Override
		public long getChildId(int group, int child) {
			return 0;
		}

		/**
		 * Reuses the recycled row when one is given. Each row routes clicks to the fragment and
		 * carries its entry as the tag for onClick.
		 */
		@Override
		public View getChildView(int group, int child, boolean last, View row, ViewGroup parent) {
			if (row == null) {
				row = inflater.inflate(R.layout.widget_list_item, null);
			}
			CalendarEntries.CalendarEntry entry = getEvent(group, child);
			row.setOnClickListener(DashboardEventsFragment.this);
			row.setBackgroundColor(Color.WHITE);
			TextView title = (TextView) row.findViewById(R.id.list_item_text1_id);
			title.setText(entry.getSummary());
			TextView subtitle = (TextView) row.findViewById(R.id.list_item_text2_id);
			if (CommonUtils.isBlank(entry.getDescription())) {
				subtitle.setVisibility(View.GONE);
			} else {
				subtitle.setText(entry.getDescription());
				subtitle.setVisibility(View.VISIBLE);
			}

			long timestamp = entry.getStart();
			TextView time = (TextView) row.findViewById(R.id.list_item_text_id);
			time.setVisibility(View.VISIBLE);
			long allDayLimit = 85800000L; // 23 hours 50 minutes
			long interval = entry.getEnd() - entry.getStart();
			// Full Day Events: between 23h50m and 24h10m
			if (interval >= allDayLimit && interval <= 87000000L) {
				time.setText("All-day");
			} else {
				
				time.setText(CalendarTask.formatDate("h:mm aa",(timestamp == 0 ? startTime : timestamp ), null));

			}

			TextView date = (TextView) row.findViewById(R.id.list_item_text3_id);
			String dateString = CalendarTask.formatDate("MMM dd, yyyy", (timestamp == 0 ? startTime : timestamp ), null);
			// The date line is hidden when formatDate returns a blank string.
			if (!CommonUtils.isBlank(dateString)) {
				date.setText(dateString);
				date.setVisibility(View.VISIBLE);
			} else {
				date.setVisibility(View.GONE);
			}

			row.setTag(entry);
			return row;
		}

		/**
		 * Caps the shown rows at the limit. With extendedRows 0 and 5 events, 3 rows show; with
		 * extendedRows 10 and 4 events, 4 rows show. It also writes the static maxVisibleRows as a
		 * side effect.
		 */
		@Override
		public int getChildrenCount(int group) {
			int totalCount = visibleEvents.length;
			if (extendedRows > 0)
				maxVisibleRows = extendedRows;
			if (totalCount < maxVisibleRows) {
				return totalCount;
			} else {
				return maxVisibleRows;
			}
		}

		@Override
		public Object getGroup(int group) {
			return getGroupTitle(group);
		}

		@Override
		public int getGroupCount() {
			return groupTitles.length;
		}

		@Override
		public long getGroupId(int group) {
			return 0;
		}

		/**
		 * Always inflates a new view and ignores the recycled row. With a single title, the
		 * widget_vline layout is used, and text is set only if its root is a TextView.
		 */
		@Override
		public View getGroupView(int group, boolean isExpanded, View row, ViewGroup parent) {
			row = inflater.inflate(groupTitles != null && groupTitles.length < 2 ? R.layout.widget_vline : R.layout.widget_list_item_text_only, null);
			if (row instanceof TextView) {
				TextView tv = (TextView) row;
				tv.setTextColor(Color.parseColor("#939393"));
				tv.setText(getGroupTitle(group));
			}
			return row;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		/**
		 * Children report themselves as not selectable. Taps are handled by the click listener set
		 * on each row in getChildView.
		 */
		@Override
		public boolean isChildSelectable(int group, int child) {
			return false;
		}
	}

	/**
	 * The footer gets the full event count, not the capped row count, so "see all" reflects every
	 * loaded event.
	 */
	private void expandAllGroups() {
		ExpandableListView expansionControl = (ExpandableListView) this.getView().findViewById(android.R.id.list);
		EventsAdapter eventsAdapter = (EventsAdapter) expansionControl.getExpandableListAdapter();
		for (int j = eventsAdapter.getGroupCount(), i = 0; i < j; i++) {
			expansionControl.expandGroup(i);
		}
		updateFooter(footerView, eventsAdapter.getEventCount(0));
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The footer is added before setAdapter, which older ListView versions require for
		// footers.
		ExpandableListView expansionControl = (ExpandableListView) this.getView().findViewById(android.R.id.list);
		View v = getView().findViewById(R.id.progress);
		v.setVisibility(View.GONE);
		LayoutInflater inflater = (LayoutInflater) getActivity().getLayoutInflater();
		footerView = (RelativeLayout) inflater.inflate(R.layout.widget_dashboard_footer, expansionControl, false);
		updateFooter(footerView, 0);
		expansionControl.addFooterView(footerView);
		adapter = new EventsAdapter(getActivity(), getActivity().getIntent().getIntExtra("com.dub.app.icon_id", -1));
		expansionControl.setAdapter(adapter);
		// The list stays hidden until some calendar contributes events.
		expansionControl.setVisibility(View.GONE);
		// onCreate has just cleared the cache, so in practice the calendar list is fetched from
		// the loader on every creation.
		if (null == cachedEvents || cachedEvents.isEmpty()) {
			cachedEvents = loader.getItems(getString(R.string.events));
		}

		if (cachedEvents != null && !cachedEvents.isEmpty()) {
			int fetchCount = 0;
			boolean show = false;
			boolean loggedIn = CommonUtil.isLoggedIn();
			// The course context is dereferenced for every dictionary whose "visible" is "true",
			// so it must be present whenever any such dictionary exists.
			DirectoryItem course = PushNotificationStateStore.courseContextsByKey.get(Analytics.directoryKey);
			for (PlistDict dict : cachedEvents) {
				boolean courseLevel = "true".equals(dict.getString("visible"));
				if (courseLevel) {
					boolean active = course.isVisible();
					if (active) {
						boolean privateCalendar = "true".equals(dict.getString("private"));
						if (privateCalendar && !loggedIn) {
							continue;
						}
						else {
							String url3 = dict.getString("url");
							ArrayList<CalendarEntries.CalendarEntry> eventsList = PushNotificationStateStore.upcomingEventsByUrl.get(url3);
							// Events already held for this URL are shown at once. fetchCount
							// ensures the progress indicator is shown only if no calendar has yet
							// been filled from stored events.
							if (eventsList != null && eventsList.size() > 0) {
								adapter.appendEvents(eventsList.toArray(new CalendarEntries.CalendarEntry[0]));
								if (!show) {
									expansionControl.setVisibility(View.VISIBLE);
								}
								expandAllGroups();
								fetchCount++;
							} else {
								url3 = dict.getString("url");
								WeakReference<ProgressTask> taskRef = listener.lookup(url3);
								ProgressTask pt = taskRef != null ? taskRef.get() : null;
								// A new task is started when none is registered for this URL or
								// the registered one has finished. It is registered under the URL
								// so a recreated fragment can find it.
								if (null == pt || pt.getStatus().equals(AsyncTask.Status.FINISHED)) {
									if (!show && fetchCount == 0) {
										showProgress(true);
										show = true;
									}
									pt = new EventsLoadTask(this, reload, privateCalendar, url3);
									listener.register(url3, pt);
									pt.execute();
								} else if (pt instanceof EventsLoadTask) {
									if (!show && fetchCount == 0) {
										showProgress(true);
										show = true;
									}
									((EventsLoadTask) pt).fragmentRef = new WeakReference<DashboardEventsFragment>(this);
								}
							}
						}
					}
				}
			}
		} else {
			// Reached when the loader returns no calendars at all.
			TextView text = (TextView) getView().findViewById(R.id.lblMsg);
			text.setText(getActivity().getString(R.string.no_events_msg));
			text.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The host must implement both TaskRegistry and ItemSource. Failing either cast is rethrown as
	 * a ClassCastException naming the activity.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			listener = (TaskRegistry) activity;
			loader = (ItemSource) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement Listener");
		}
	}

	/**
	 * Hands the tapped entry to the detail screen through the static selectedEvent field. On
	 * tablets, the detail screen is asked to appear as a dialog.
	 */
	@Override
	public void onClick(View view) {
		PushNotificationStateStore.selectedEvent = (CalendarEntries.CalendarEntry) view.getTag();
		Intent intent = new Intent(getActivity(), EventDetailActivity.class);
		if (TabletHelper.isTablet(getActivity()))
			intent.putExtra("com.dub.app.vanilla.activity_dialog", true);
		intent.putExtra("com.dub.app.banner_title", this.getString(R.string.detail));
		intent.putExtra("com.dub.app.icon_id", -1);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		getActivity().startActivity(intent);
		Analytics.getInstance().trackEvent("Dashboard_Event_Detail");
	}

	/**
	 * Clearing the static cache here forces onActivityCreated to reload the calendar list from the
	 * loader.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (cachedEvents == null) {
			cachedEvents = new ArrayList<PlistDict>();
		}
		cachedEvents.clear();
		// getArguments must be non-null, so the fragment has to be built through newInstance.
		extendedRows = getArguments().getInt("extendedrows");
		reload = getArguments().getBoolean("reload", false);
	}

	/**
	 * The group click listener returns true, which consumes taps on the group header so the single
	 * group cannot be collapsed.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View viewInflated = inflater.inflate(R.layout.dashboard_fragment_news, null);
		ExpandableListView expansionControl = (ExpandableListView) viewInflated.findViewById(android.R.id.list);
		expansionControl.setEmptyView(viewInflated.findViewById(R.id.lblMsg));
		expansionControl.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}
		});

		return viewInflated;
	}

}
