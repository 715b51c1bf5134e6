/*
 * Shows the newest sports feed entries on the dashboard as one expandable list group, with a
 * footer link that gives the total entry count. onAttach takes the task registry, image loader and
 * item source from the host activity, and onCreate reads the arguments and clears the shared
 * static sports list. onActivityCreated then refills that list from the item source. For each
 * visible sports entry it either appends feed entries already held in PushNotificationStateStore
 * or starts a SportsItemsLoader that is registered in the task registry. Each loader stores its
 * result in that store and appends it to the adapter, which merges the entries, sorts them newest
 * first and shows only a capped number of rows.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.c.a.courses.Feed;
import com.c.a.courses.PlistDict;
import com.campus.app.analytics.Analytics;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.ImageLoader;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.ItemSource;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts.TaskRegistry;
import com.renrilor.south.florida.mobile.campuslife.tasks.ItemListTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

 public class DashboardSportsFragment extends Fragment implements OnClickListener {

    /**
     * Static, so all instances of this fragment share it; onCreate clears it, so each new fragment
     * fetches the sports list again in onActivityCreated.
     */
    private static ArrayList<PlistDict> cachedSports = null;
    /**
     * Stands in as the display time for any entry whose timestamp is 0.
     */
    private long startTime = System.currentTimeMillis();
    private SportsListAdapter adapter;
    private String sortOrder = null;
    private boolean reload = false;
    private int rssWindowDays = 365;
    /**
     * Row limit used by getChildrenCount whenever extendedRows is 0 or less.
     */
    private static int defaultRows = 3;
    private TaskRegistry taskCache = null;
    private ImageLoader imageLoader = null;
    private ItemSource dataSource = null;
    private RelativeLayout footerView;
    /**
     * Collects the title of each sports entry that passes the visibility and permission checks;
     * entries are only ever added.
     */
    private ArrayList<String> titles = new ArrayList<String>();
    private int extendedRows = 0 ;

    /**
     * Packs the arguments into the bundle under the keys that onCreate reads back, so a key
     * renamed here must also be renamed there.
     */
    public static DashboardSportsFragment newInstance(PlistDict sportsItem, int rows, String order, boolean imageSerialThreshold, boolean reload, int windowDays) {

        DashboardSportsFragment fragment = new DashboardSportsFragment();
        Bundle args = new Bundle();
        args.putString("sortOrder", order);
        args.putBoolean("imageSerialThreadHold", imageSerialThreshold);
        args.putBoolean("reload", reload);
        args.putInt("rssWindowsdays", windowDays);
        args.putInt("extendedrows", rows);
        args.putSerializable("item", (Serializable) sportsItem);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Works on the footerView field and shows the link only when there are more than 3 entries.
     * For example, visibleN 5 gives the label text plus " (5)" and makes the container visible,
     * while visibleN 3 or 0 hides it.
     */
    private void updateFooter(View footer, int visibleN) {
        if (footerView != null) {
            boolean addFooter = false;

            if (visibleN != 0 && visibleN > 3) {
                addFooter = true;

                TextView footerText = (TextView) footerView.findViewById(R.id.dashboard_link_text_id);
                String footerString = getString(R.string.dashboard_campuslife_footer_label) + " (" + visibleN + ")";
                SpannableString sp = SpannableString.valueOf(footerString);
                // Colours the whole label, from index 0 to its length, with the theme's link
                // colour so it reads as a link.
                sp.setSpan(new ForegroundColorSpan(Style.getTextLinkColor(getActivity())), 0, footerString.length(),
                        Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                footerText.setText(sp);
                enableLinkMovement(footerText);
                // Returning true consumes the long press, so no long-click handling further up
                // receives it.
                footerText.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        return true;
                    }
                });
                // The tag tells the host activity which module the footer belongs to; the cast
                // requires the activity to implement OnClickListener, or a ClassCastException is
                // thrown.
                footerText.setTag(getString(R.string.sports));
                footerText.setOnClickListener((OnClickListener) getActivity());
                footerView.findViewById(R.id.dashboard_link_container_id).setVisibility(View.VISIBLE);
            }

            if (!addFooter) {
                footerView.findViewById(R.id.dashboard_link_container_id).setVisibility(View.GONE);
            }
        }
    }

    /**
     * Switches to LinkMovementMethod only when the current method is not already one and links are
     * clickable, so a suitable method that is already set is kept.
     */
    private void enableLinkMovement(TextView text) {
        MovementMethod mm = text.getMovementMethod();

        if ((mm == null || !(mm instanceof LinkMovementMethod)) && text.getLinksClickable()) {
            text.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Passing true shows the spinner and hides the list. Passing false hides the spinner, shows
     * the list, and also shows lblMsg with the no-sports text, which the callers then hide or
     * keep.
     */
    private void setLoading(boolean show) {
        if (!isDetached()) {
            getView().findViewById(R.id.progress).setVisibility(show ? View.VISIBLE : View.GONE);
            getView().findViewById(android.R.id.list).setVisibility(!show ? View.VISIBLE : View.GONE);
            TextView msgView = (TextView) getView().findViewById(R.id.lblMsg);
            if (!show) {
                (msgView).setVisibility(View.VISIBLE);
                msgView.setText(getActivity().getString(R.string.msg_no_sports));
            }
        }
    }

    /**
     * The adapter has a single "All" group, so expanding it reveals its rows. The footer is then
     * refreshed with the full merged entry count, not the capped row count.
     */
    private void expandAllGroups() {
        ExpandableListView eview = (ExpandableListView) getView().findViewById(android.R.id.list);
        SportsListAdapter newsAdapter = (SportsListAdapter)eview.getExpandableListAdapter();
        int groupCount  = newsAdapter.getGroupCount();
        for (int i=0; i < groupCount; ++i) {
            eview.expandGroup(i);
        }
        updateFooter(footerView, newsAdapter.getVisibleCount(0));
    }

    /**
     * Runs after onCreateView, so getView() is available. It also needs onAttach to have set
     * dataSource and taskCache.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        ExpandableListView eview = (ExpandableListView) getView().findViewById(android.R.id.list);
        getView().findViewById(R.id.progress).setVisibility(View.GONE);

        //
        // Add footer
        //
        footerView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.widget_dashboard_footer, eview, false);
        // Keeps the footer hidden until some entries are known.
        updateFooter(footerView, 0);
        // The footer is added before setAdapter, which older ListView versions require for
        // addFooterView.
        eview.addFooterView(footerView);

        //
        // Bind adapter
        //
        adapter = new SportsListAdapter(getActivity(), getActivity().getIntent().getIntExtra("com.dub.app.icon_id", -1));
        eview.setAdapter(adapter);
        // The list stays hidden until cached entries are appended or a loader delivers some.
        eview.setVisibility(View.GONE);

        // Because onCreate clears the shared list, this fetch normally runs on every creation.
        if (cachedSports == null || cachedSports.isEmpty()) {
            cachedSports = dataSource.getItems(getString(R.string.sports));
        }

        if (cachedSports == null || cachedSports.isEmpty()) {
            //
            // Sports not available
            //
            TextView msgView = (TextView)getView().findViewById(R.id.lblMsg);
            msgView.setText(getActivity().getString(R.string.msg_no_sports));
            msgView.setVisibility(View.VISIBLE);

        } else {
            //
            // Sports available, render
            //
            boolean hasPermission = CommonUtil.isLoggedIn() ? true : false;
            boolean loading = false;
            boolean rendered = false;
            // The module entry for the dashboard sports key controls every sports entry, so the
            // loop needs that entry to be present in courseContextsByKey.
            DirectoryItem m = PushNotificationStateStore.courseContextsByKey.get(Analytics.DASHBOARD_SPORTS);

            for (PlistDict item : cachedSports) {
                // An entry is used only when its "visible" value is exactly the string "true";
                // entries marked private also need a logged-in user.
                if ("true".equals(item.getString("visible")) && m.isVisible()) {
                    if (!"true".equals(item.getString("private")) || hasPermission) {
                        String courseName = item.getString("title");
                        titles.add(courseName);

                        // This key must match the one built in SportsItemsLoader.onItemsLoaded;
                        // for example, the title "Football" gives "All-Football".
                        String key = "All" + "-" + courseName;
                        // check memory cache
                        Feed.FeedEntry[] cachedArticles = PushNotificationStateStore.announcementArrayByCourse.get(key);
                        // Cache hit: the entries are appended right away, and the list is shown
                        // only if no loader for an earlier entry has already put the fragment into
                        // the loading state. Setting rendered then stops a later loader from
                        // showing the spinner.
                        if (cachedArticles != null && cachedArticles.length > 0) {
                            adapter.appendItems(cachedArticles);
                            if (!loading) {
                                eview.setVisibility(View.VISIBLE);
                            }
                            expandAllGroups();
                            rendered = true;
                            continue;
                        }

                        // check if this fragment's task is running in background; one of an
                        // earlier instance updates only that instance
                        WeakReference<ProgressTask> taskRef = taskCache.lookup(item.getString("url") + "sports=true");
                        // Tasks are keyed by url + "sports=true". A new loader is skipped only
                        // when a running one for the same key belongs to this fragment; a running
                        // loader from an earlier fragment instance does not count, so a new one
                        // starts and takes over the registration.
                        ProgressTask existingTask = taskRef != null ? taskRef.get() : null;
                        if (existingTask != null && !existingTask.getStatus().equals(AsyncTask.Status.FINISHED)
                                && ((SportsItemsLoader) existingTask).fragmentRef.get() == this) {
                            continue;
                        }

                        // start loader
                        if (!loading && !rendered) {
                            setLoading(true);
                            loading = true;
                        }
                        ProgressTask task = new SportsItemsLoader(this, item, getActivity().getIntent().getIntExtra("com.dub.app.icon_id", -1), reload);
                        // Registers the task before execute so that a later lookup under the same
                        // key can find it while it runs.
                        taskCache.register(item.getString("url") + "sports=true", task);
                        task.execute();
                    }
                }
            }
        }
    }

    /**
     * The host activity must implement TaskRegistry, ImageLoader and ItemSource; otherwise the
     * cast failure is rethrown with a message naming the activity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            taskCache = (TaskRegistry) activity;
            imageLoader = (ImageLoader) activity;
            dataSource = (ItemSource) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Listener");
        }
    }

    /**
     * The tag is the FeedEntry that getChildView set, and only rows with a link get this listener.
     * The entry is stored in the shared state before the link check. A non-blank link opens
     * WebScreenNew with CLEAR_TOP and records an analytics event.
     */
    @Override
    public void onClick(View view) {
        PushNotificationStateStore.currentFeedEntry = (Feed.FeedEntry) view.getTag();
        String url = PushNotificationStateStore.currentFeedEntry.getLink();
        if (!CommonUtils.isBlank(url)) {
            Intent intent = new Intent(getActivity(), WebScreenNew.class);
            intent.putExtra("com.dub.app.web_url", url);
            intent.putExtra("com.dub.app.banner_title", getString(R.string.detail));
            intent.putExtra("com.dub.app.share_title", PushNotificationStateStore.currentFeedEntry.getTitle());
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            getActivity().startActivity(intent);
            Analytics.getInstance().track("Dashboard_Sports_Detail");
        }
    }

    /**
     * Reads the values that newInstance packed; getInt returns 0 for a missing key, and an
     * extendedRows of 0 makes the adapter fall back to defaultRows.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (cachedSports == null)
          cachedSports = new ArrayList<PlistDict>();
        cachedSports.clear();
        rssWindowDays = getArguments().getInt("rssWindowsdays");
        extendedRows = getArguments().getInt("extendedrows");
        sortOrder = getArguments().getString("sortOrder");
        reload = getArguments().getBoolean("reload", false);
    }

    /**
     * lblMsg is set as the list's empty view, so the list shows it while the adapter has no rows.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dashboard_fragment_news, null);
        ExpandableListView eview = (ExpandableListView) v.findViewById(android.R.id.list);
        eview.setEmptyView(v.findViewById(R.id.lblMsg));
        eview.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {
                return true;    // true to prevent collapse
            }
        });
        return v;
    }

    //
    // Adapter
    //
 private class SportsListAdapter extends BaseExpandableListAdapter {

         private Context context = null;
         private int iconId = -1;
         /**
          * items holds every entry merged so far, and appendItems makes visibleItems refer to the
          * same array.
          */
         private Feed.FeedEntry[] items = null;
         private Feed.FeedEntry[] visibleItems = null;
         private String[] groupNames = null;
         private LayoutInflater inflater = null;

         /**
          * Starts empty with the single group "All", so getGroupCount is always 1.
          */
         public SportsListAdapter(Context context, int icon) {
             this.context = context;
             this.iconId = icon;
             this.items = new Feed.FeedEntry[0];
             this.visibleItems = new Feed.FeedEntry[0];
             this.groupNames = new String[] {"All"};
             inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
         }

         public boolean hasStableIds() {
             return false;
         }

         /**
          * The placeholder is set first so a recycled row never keeps the previous row's image.
          * The first non-blank source wins, in this order: the "image" value, then an enclosure
          * whose type contains "image", then the "thumbnail" value.
          */
         private void bindImage(View v, Feed.FeedEntry item) {
             ImageView image = (ImageView)v.findViewById(R.id.list_2_image_id);
             image.setImageResource(R.drawable.icon_sports_item);
             if (!CommonUtils.isBlank(item.getString("image"))) {
                 imageLoader.loadImage(item.getString("image"), image);
             } else if (!CommonUtils.isBlank(item.getEnclosureUrl()) && !CommonUtils.isBlank(item.getEnclosureType()) && item.getEnclosureType().indexOf("image") >= 0) {
                 imageLoader.loadImage(item.getEnclosureUrl(), image);
             } else if (!CommonUtils.isBlank(item.getString("thumbnail"))) {
                 imageLoader.loadImage(item.getString("thumbnail"), image);
             }
         }

         // Check if item has a detail web view
         private boolean hasDetailLink(Feed.FeedEntry item) {
             return !CommonUtils.isBlank(item.getLink());
         }

         /**
          * The content is rendered as HTML. The date line first gets formattedDateSince and is
          * then overwritten: entries older than 7 days (604,800,000 ms) show "MMM dd, yyyy", and
          * newer ones show relative time. A timestamp of 0 falls in the older branch and shows the
          * date of startTime.
          */
         private void bindText(View v, Feed.FeedEntry item) {
             TextView text = (TextView)v.findViewById(R.id.list_item_2_text1_id);
             if (!CommonUtils.isBlank(item.getContent())) {
                 text.setText(Html.fromHtml(item.getContent()));
             }
             text = (TextView)v.findViewById(R.id.list_item_2_text2_1_id);
             text.setText(item.getString("formattedDateSince"));
             long timestamp = item.getTimestamp();
             if (timestamp < System.currentTimeMillis() - 7 * 24 * 3600 * 1000) {
                 text.setText(ItemListTask.formatDate("MMM dd, yyyy", timestamp == 0 ? startTime : timestamp));
             } else {
                 text.setText(ItemListTask.formatRelativeTime(context, timestamp == 0 ? startTime : timestamp, System.currentTimeMillis()));
             }
         }

         /**
          * Reuses convertView when one is given. Rows without a link hide the arrow and drop the
          * click listener, so recycled rows lose any earlier listener. The entry is stored as the
          * tag for onClick.
          */
         public View getChildView(int group, int child, boolean isLastChild, View convertView, ViewGroup parent) {
             if (convertView == null) {
                 convertView = inflater.inflate(R.layout.widget_list_item_2_new, null);
             }
             Feed.FeedEntry item = getItemAt(group, child);
             ImageView arrow = (ImageView) convertView.findViewById(R.id.arrow);
             if(Style.hasThemeColor()){
                 arrow.setColorFilter(Style.getAppThemeColor(convertView.getContext()));
             }
             if (!hasDetailLink(item)) {
                 arrow.setVisibility(View.INVISIBLE);
                 convertView.setOnClickListener(null);
             } else {
                 arrow.setVisibility(View.VISIBLE);
                 convertView.setOnClickListener(DashboardSportsFragment.this);
             }
             bindImage(convertView, item);
             bindText(convertView, item);
             convertView.setTag(item);
             return convertView;
         }

         public Object getChild(int i, int i1) {
             return getItemAt(i, i1);
         }

         public long getChildId(int i, int i1) {
             return 0;
         }

         /**
          * Returns the smaller of the entry count and the limit, where the limit is extendedRows
          * when positive and defaultRows otherwise. For example, 10 entries with extendedRows 0
          * give 3 rows, with extendedRows 5 give 5, and 2 entries give 2.
          */
         public int getChildrenCount(int i) {
             int n = visibleItems.length;
             if (n < (extendedRows > 0 ? extendedRows : defaultRows)) return n;
             return (extendedRows > 0 ? extendedRows : defaultRows);
         }

         /**
          * Ignores the group and the row limit; the footer uses it to show the full count.
          */
         public int getVisibleCount(int group) {
             return visibleItems.length;
         }

         public Object getGroup(int i) {
             return getGroupTitle(i);
         }

         public int getGroupCount() {
             return groupNames.length;
         }

         public long getGroupId(int i) {
             return 0;
         }

         /**
          * With the single group, a widget_vline view is inflated each time without reusing
          * convertView; the title text and grey colour are applied only when that view is a
          * TextView.
          */
         public View getGroupView(int group, boolean isExpanded, View convertView, ViewGroup parent) {
             View listItem = null;
             if (groupNames != null && groupNames.length < 2) {
                 listItem = inflater.inflate(R.layout.widget_vline, null);
             } else {
                 listItem = inflater.inflate(R.layout.widget_list_item_text_only, null);
             }
             TextView tView = null;
             if (listItem instanceof TextView) {
                 tView = (TextView) listItem;

                 tView.setTextColor(Color.parseColor("#939393"));
                 tView.setText(getGroupTitle(group));

             }
             return listItem;
         }

         public boolean isChildSelectable(int i, int i1) {
             return false;
         }

         /**
          * The group is ignored because there is only one; child stays within getChildrenCount,
          * which never exceeds the array length.
          */
         public Feed.FeedEntry getItemAt(int group, int child) {
             return visibleItems[child];
         }

         /**
          * Concatenates the old and new entries into a new array, makes visibleItems refer to it,
          * sorts it in place and notifies the list. For example, 3 existing plus 4 new entries
          * give a 7-element array ordered newest first.
          */
         public void appendItems(Feed.FeedEntry[] newItems) {
             int old_len = items.length;
             int new_len = newItems.length;
             Feed.FeedEntry[] temp = new Feed.FeedEntry[old_len + new_len];
             System.arraycopy(items, 0, temp, 0, old_len);
             System.arraycopy(newItems, 0, temp, old_len, new_len);
             items = temp;
             visibleItems = items;
             if (items != null) {
                sortItems(items);
                notifyDataSetChanged();
             }
        }

        public String getGroupTitle(int group) {
            String s = "";
            if (groupNames != null && groupNames.length > group) {
                s = groupNames[group];
            }
            return s;
        }

        /**
         * Because sort is fixed to "Newest to Oldest", the descending date comparator is the one
         * chosen, and the array passed in is sorted in place.
         */
        public void sortItems(Feed.FeedEntry[] items) {
              String sort = "Newest to Oldest";
              // the configured sort type is read but not applied
              ModuleConfig.feedSettings.getResource().getString("sortType");
              Comparator comparator = null;
              if (sort.equalsIgnoreCase("Newest to Oldest")) {
                  comparator = new SortUtils.DescendingDateComparator();
              } else if (sort.equalsIgnoreCase("Oldest to Newest")) {
                  comparator = new SortUtils.AscendingDateComparator();
              } else {
                  return;
              }

              Arrays.sort(items, comparator);
          }

    }

    /**
     * Loads one sports feed in the background through ItemListTask. The fragment is held through a
     * WeakReference, and onActivityCreated compares it to tell which fragment a running task
     * belongs to.
     */
    private class SportsItemsLoader extends ItemListTask {

        private WeakReference<DashboardSportsFragment> fragmentRef;
        private PlistDict item;

        /**
         * Passes the context, feed url, reload flag, private flag, the fragment's sortOrder and
         * the RSS window in days to ItemListTask.
         */
        public SportsItemsLoader(DashboardSportsFragment fragment, PlistDict item, int iconId, boolean reload) {
            // A missing "private" value in item is treated as public.
            super(fragment.getContext(), item.getString("url"), reload, "true".equals(item.getString("private")), fragment.sortOrder, fragment.rssWindowDays);
            fragmentRef = new WeakReference<DashboardSportsFragment>(fragment);
            this.item = item;
        }

        /**
         * Non-empty results are cached under "All-<title>" even when the fragment is gone, so a
         * later fragment finds them in onActivityCreated. New entries are appended, the list is
         * shown and the message hidden. With no new entries and an empty adapter, only the message
         * shows; with no new entries but earlier ones present, the list stays and the message is
         * hidden.
         */
        protected void onItemsLoaded(Feed.FeedEntry[] articles) {
            String key = "All-" + item.getString("title");

            if (articles != null && articles.length > 0) {
                PushNotificationStateStore.announcementArrayByCourse.put(key, articles);
            }
            if (fragmentRef.get() == null) {
                return;
            }
            View parent = fragmentRef.get().getView();
            if (parent == null) return;
            // setLoading(false) shows the message, so each branch below sets its final visibility.
            setLoading(false);

            ExpandableListView eview = (ExpandableListView) parent.findViewById(android.R.id.list);
            TextView msgView = (TextView) DashboardSportsFragment.this.getView().findViewById(R.id.lblMsg);
            if (articles != null && articles.length > 0) {
                adapter.appendItems(articles);
                eview.setVisibility(View.VISIBLE);
                msgView.setVisibility(View.GONE);
                expandAllGroups();
            } else if (adapter.getVisibleCount(0) < 1) {
                eview.setVisibility(View.GONE);
                msgView.setVisibility(View.VISIBLE);
            } else {
               msgView.setVisibility(View.GONE);
            }
        }

         /**
          * Groups the entries loaded by ItemListTask under the entry's title and returns the first
          * group as an array. With no groups it returns null, which onItemsLoaded treats as having
          * no entries.
          */
         @Override
         protected Feed.FeedEntry[] loadItems(Object... args) {
             Map<String, ArrayList<Feed.FeedEntry>> cachedArrayMap = groupUnderAll(super.loadItems(args), item.getString("title"));
             if (cachedArrayMap.size() > 0) {
                 return cachedArrayMap.get(cachedArrayMap.keySet().iterator().next()).toArray(new Feed.FeedEntry[0]);
             }
             return null;
         }

         @Override
         protected Object doInBackground(Object[] objects) {
             return loadItems(objects);
         }

         @Override
         protected void onPostExecute(Object o) {
             onItemsLoaded((Feed.FeedEntry[])o);
         }
     }

}
