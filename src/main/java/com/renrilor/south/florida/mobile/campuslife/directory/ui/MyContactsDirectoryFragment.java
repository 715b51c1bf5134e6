/*
 * Shows the user's saved contacts as a list, backed by the static map
 * PushNotificationStateStore.gradeSettingsByKey, which is keyed by user name. onActivityCreated
 * installs the adapter, may first strip advisor entries from that map, then starts a search. The
 * search task merges fetched contacts into the map on a background thread. Back on the UI thread
 * it refreshes the adapter and reports the first visible entry to the host activity. The adapter
 * rebuilds its rows from the map on every notifyDataSetChanged, filtered by the current query and
 * scope, and row clicks and long presses call back into the host through BackPressListener.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.DirectoryResults.DirectoryEntry;
import com.campus.app.analytics.Analytics;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.common.model.LaunchConfig;
import com.renrilor.south.florida.mobile.campuslife.common.util.ModuleLists;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.tasks.ContactSearchTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.ProgressTask;
import com.renrilor.south.florida.mobile.campuslife.ui.BackPressListener;
import com.renrilor.south.florida.mobile.campuslife.ui.ContactListFragment;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class MyContactsDirectoryFragment extends ListFragment implements ContactListFragment {

	/**
	 * Current search text, set from the arguments in onCreate and replaced by each search; when it
	 * and scope are both blank, the adapter shows every saved contact unfiltered.
	 */
	private String query;
	/**
	 * handleResults compares this against userDisplayName; when it is null, a row click opens the
	 * detail under the contact_detail title.
	 */
	private String scope;
	/**
	 * The attached activity, cast in onAttach; it receives the toggle, detail, change and logout
	 * callbacks.
	 */
	private BackPressListener listener;
	private BaseAdapter adapter;
	/**
	 * Static, so it is shared by every instance of this fragment. getView shows the action row on
	 * the row whose user name matches this ignoring case; search and both click paths clear it.
	 */
	private static DirectoryEntry selectedEntry;
	/**
	 * Static handle to the last alert from showMessage, so the timer can reach it to dismiss it.
	 */
	private static Dialog dialog;
	/**
	 * Held weakly so isSearchRunning can check the task without keeping it alive; a cleared
	 * reference counts as not running.
	 */
	private WeakReference<SearchTask> searchTask;
	private int position;

	/**
	 * Passed to search by onActivityCreated; starts at 1.
	 */
	public int pageIndex = 1;

    /**
     * Shows an alert and dismisses it after 1500 ms; the TimerTask runs on the Timer's own thread,
     * and cancel ends that thread after its single run.
     */
    private void showMessage(String msg) {
        dialog = DialogFactory.createAlert(getActivity(), msg);
        dialog.show();
        final Timer timer = new Timer();
        timer.schedule(new TimerTask() {  
            @Override  
            public void run() {
                dialog.dismiss();
                timer.cancel();
            }  
        }, 1500);
    }
	
	/**
	 * A search counts as running unless there is no task, the reference was cleared, or its status
	 * is FINISHED; a PENDING task counts as running.
	 */
	private boolean isSearchRunning() {
	    if (this.searchTask == null || this.searchTask.get() == null || 
	            this.searchTask.get().getStatus().equals(AsyncTask.Status.FINISHED)) {
	        return false;
	    } else {
	        return true;
	    }
	}
	
	/**
	 * Appends "/advisor" to the directory module's group, so a group of "x" gives "x/advisor"; it
	 * returns null when the module is not found, and SearchTask passes the result to
	 * ContactSearchTask.
	 */
	private String getAdvisorUrl() {
		String advisorUrl = null;
			LaunchConfig advisorConfig = ModuleLists.findItem(Analytics.DIRECTORY_MODULE);
			if (advisorConfig != null) {
				advisorUrl = advisorConfig.group + "/advisor";
			}
		
		return advisorUrl;
	}

	/**
	 * Reacts only to the row body and only on phones; returning true consumes the long press.
	 */
	private View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
		
		@Override
		public boolean onLongClick(View view) {
			if(view.getId()==R.id.list_item_id) {
				if(!TabletHelper.isTablet(MyContactsDirectoryFragment.this.getActivity())) {
					// getView stores the DirectoryEntry on the row's parent view, so the tag is
					// read from there.
					selectedEntry = (DirectoryEntry) ((View)view.getParent()).getTag();
					// The refresh lets getView draw the action row for the newly selected entry.
					if(adapter!=null) adapter.notifyDataSetChanged();
				}
			}
			
			return true;
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			int id = view.getId();
			
			// The action row: it toggles the contact through the host and confirms with a short
			// message.
			if (id == R.id.list_action_item_id) {
					DirectoryEntry con = (DirectoryEntry) ((View)view.getParent()).getTag();
                    
				    String userId = con.getUserName();

                    
				    // The host is told only if the entry's user name is still a key in the shared
				    // map.
				    if (con != null && !CommonUtils.isBlank(userId) && PushNotificationStateStore.gradeSettingsByKey.containsKey(userId)) {
				        listener.onContactToggled(con, 1);
					}
					
                    // Clearing the selection hides the action row once the adapter redraws.
                    selectedEntry = null;
		            if (adapter != null) adapter.notifyDataSetChanged();   
		            
		            // Name fallback: FullName first, then preferred name, then first plus last
		            // name. With preferred name "Sam Lee" and last name "Lee", the last name is
		            // already contained, so it becomes "" and the result is "Sam Lee " with a
		            // trailing space.
		            String name = con.getString("FullName");
		            if (CommonUtils.isBlank(name)) {
		                name = con.getPreferredName();
		                String lastName = "";
		                String firstName = "";
		                if (CommonUtils.isBlank(name)) {
		                    firstName = con.getFirstName();
		                    lastName = con.getLastName();
		                    if (firstName == null) firstName = "";
		                    if (lastName == null) lastName = "";
		                } else {
		                    firstName = name;
		                    lastName = con.getLastName();
		                    if (lastName == null || name.indexOf(lastName) > -1) lastName = "";
		                }
		                name = firstName + ' ' + lastName;
		            }
		            
		            // The name is followed by the removal string, and showMessage dismisses the
		            // alert after 1.5 seconds.
		            MyContactsDirectoryFragment.this.showMessage(name + ' ' + getString(R.string.directory_mycontacts_removed_msg));
			} else if (id == R.id.list_item_id) {
					selectedEntry = null;
					// The chosen contact goes into a shared static, which the detail screen can
					// read.
					PushNotificationStateStore.contactToShow = (DirectoryEntry) ((View)view.getParent()).getTag();
					// The row's index comes from the COUNTER tag that getView sets.
					int position = Integer.valueOf((Integer)((View)view.getParent()).getTag(R.id.COUNTER));
					
					// On phones a redraw hides any action row; on tablets the row is checked so it
					// stays highlighted.
					if(!TabletHelper.isTablet(MyContactsDirectoryFragment.this.getActivity())) {
						if(adapter!=null) adapter.notifyDataSetChanged();
					} else {
						MyContactsDirectoryFragment.this.getListView().setItemChecked(position, true);
					}
					
					// The detail title is contact_detail when scope is null, the resource's own
					// casing when the category matches the primary advisor label ignoring case,
					// and otherwise the raw category.
					String category = PushNotificationStateStore.contactToShow.getString("category");
					if (MyContactsDirectoryFragment.this.scope == null) {
					    category = getString(R.string.contact_detail);
					} else if (category.equalsIgnoreCase(getString(R.string.directory_primary_advisor_label))) {
					    category = getString(R.string.directory_primary_advisor_label);
					}
					MyContactsDirectoryFragment.this.listener.openContactDetail(category, 1);
			}
		}
	};

	/**
	 * Keeps a snapshot of the map's values in allEntries and a filtered, sorted copy in
	 * visibleEntries. Both are rebuilt only in notifyDataSetChanged, so getCount is 0 until that
	 * first runs.
	 */
	private class DirectoryAdapter extends BaseAdapter {
		LayoutInflater inflater;
		private View.OnClickListener clickListener;
		private View.OnLongClickListener longClickListener;
		private DirectoryEntry[] allEntries;
		private DirectoryEntry[] visibleEntries;
		private boolean showAvatars = false;
		
		public DirectoryAdapter(LayoutInflater i, View.OnClickListener clickListener, View.OnLongClickListener longClickListener) {
			this.inflater = i;
			this.clickListener = clickListener;
			this.longClickListener = longClickListener;
			// Read once here, so a later change in the avatar setting takes effect only with a new
			// adapter.
			this.showAvatars = DirectoryScreen.shouldShowAvatar();
		}

		@Override
		public int getCount() {
			return visibleEntries == null ? 0 : visibleEntries.length;
		}

		@Override
		public Object getItem(int position) {
			// Returns null when no rows are visible; SearchTask relies on this when it reports
			// item 0.
			if (visibleEntries == null) {
				return null;
			}
			
			if (visibleEntries.length == 0) {
				return null;
			}
			
			return visibleEntries[position];
		}

		@Override
		public long getItemId(int position) {
			// Ids are plain positions and are not stable across refreshes.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Listeners are attached only when a row is inflated; recycling is safe because they
			// read the entry from the parent's tag rather than holding it.
			View vi = convertView;
	        if (convertView == null) {
	            vi = this.inflater .inflate(R.layout.widget_directory_list_item, null);
	            vi.findViewById(R.id.list_item_id).setOnClickListener(this.clickListener);
	            vi.findViewById(R.id.list_item_id).setOnLongClickListener(this.longClickListener);
	            vi.findViewById(R.id.list_action_item_id).setOnClickListener(this.clickListener);
	        }
	        
			// The image is hidden by default and shown again only when avatars are enabled.
			vi.findViewById(R.id.list_image_id).setVisibility(View.GONE);
			
			DirectoryEntry defaltValue = this.visibleEntries[position];
			
			TextView tv = (TextView)vi.findViewById(R.id.list_item_text1_id);
			
			// displayName takes precedence; otherwise the same fallback chain as the click
			// handler, including the trailing-space case.
			String name = defaltValue.getString("displayName");
            if (CommonUtils.isBlank(name)) {
                name = defaltValue.getString("FullName");
                if (CommonUtils.isBlank(name)) {
                    name = defaltValue.getPreferredName();
                    String lastName = "";
                    String firstName = "";
                    if (CommonUtils.isBlank(name)) {
                        firstName = defaltValue.getFirstName();
                        lastName = defaltValue.getLastName();
                        if (firstName == null) firstName = "";
                        if (lastName == null) lastName = "";
                    } else {
                        firstName = name;
                        lastName = defaltValue.getLastName();
                        if (lastName == null || name.indexOf(lastName) > -1) lastName = "";
                    }
                    name = firstName + ' ' + lastName;
                }
            } 
			tv.setText(name);

			tv = (TextView)vi.findViewById(R.id.list_item_text2_id);
			tv.setVisibility(View.GONE);
			
			// The second line shows an advisor category when there is one, otherwise the first
			// organization's title, and otherwise stays GONE.
			String category = defaltValue.getString("category");
			if (!CommonUtils.isBlank(category) && 
			       (category.equalsIgnoreCase(getString(R.string.directory_primary_advisor_label))
						   || category.equalsIgnoreCase(getString(R.string.directory_advisor_label)))) {
				tv.setText(category);
				tv.setVisibility(View.VISIBLE);
			} else {
				Object[] organizations = defaltValue.getArray("organizations");
				if (organizations != null && organizations.length > 0) {
					Hashtable ht = (Hashtable) organizations[0];
					if (ht != null) {
						String title = (String)ht.get("title");
						if (!CommonUtils.isBlank(title)) {
							tv.setText(title);
							tv.setVisibility(View.VISIBLE);
						}
					}
				}
			}

			// The avatar URL is the "value" of the first photos entry, if any.
			Object[] userPhotos = defaltValue.getArray("photos");
			String imageUrl = null;
			if (userPhotos != null && userPhotos.length > 0) {
				Hashtable userPhoto = (Hashtable) userPhotos[0];
				if (userPhoto != null) {
					imageUrl = (String)userPhoto.get("value");
				}
			}
			
			if (showAvatars) {
				ImageView imageView = (ImageView)vi.findViewById(R.id.list_image_id);
				imageView.setImageResource(R.drawable.avatar);
				// The tag is reset so a recycled view drops any older URL. AvatarImageTask then
				// sets its own URL as the tag, and showBitmap draws only if the tag still matches,
				// so a late image never lands on a reused row.
				imageView.setTag(null);
				imageView.setVisibility(View.VISIBLE);
				// Only URLs starting with "http" (which includes https) are fetched; the rest keep
				// the placeholder.
				if (!CommonUtils.isBlank(imageUrl) && imageUrl.startsWith("http")) {
					(new MyContactsDirectoryFragment.AvatarImageTask(getActivity(), imageUrl, imageView, isPrivateDirectory(), false))
						.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
				}
			}
			
			// The action row appears only when both user names are non-blank, match ignoring case,
			// and the entry is not an advisor, so advisors never get a remove action; the entry
			// and index are then stored as tags for the listeners.
			vi.findViewById(R.id.list_action_item_id).setVisibility(View.GONE);
			if(selectedEntry!=null && !CommonUtils.isBlank(selectedEntry.getUserName()) 
			        && !CommonUtils.isBlank(defaltValue.getUserName()) 
			        && selectedEntry.getUserName().equalsIgnoreCase(defaltValue.getUserName())
			        && !category.equalsIgnoreCase(getString(R.string.directory_primary_advisor_label))
					&& !category.equalsIgnoreCase(getString(R.string.directory_advisor_label))) {
				vi.findViewById(R.id.list_action_item_id).setBackgroundColor(Color.parseColor("#B92B31"));
				tv = (TextView)vi.findViewById(R.id.list_action_text_id);
				tv.setText(getString(R.string.directory_remove_mycontacts));
				vi.findViewById(R.id.list_action_item_id).setVisibility(View.VISIBLE);
			}
			
			((View)vi).setTag(defaltValue);
			((View)vi).setTag(R.id.COUNTER, Integer.valueOf(position));
			
			return vi;
		}

		@Override
		public void notifyDataSetChanged() {
            // A fresh snapshot of the shared map is taken on each refresh, so additions and
            // removals elsewhere show up here.
            this.allEntries = PushNotificationStateStore.gradeSettingsByKey.values().toArray(new DirectoryEntry[0]);
            if (this.allEntries != null && this.allEntries.length > 0) {
           		// With no query and no scope, every entry is shown, sorted by display name.
           		if (CommonUtils.isBlank(MyContactsDirectoryFragment.this.query) && CommonUtils.isBlank(MyContactsDirectoryFragment.this.scope)) {
           			this.visibleEntries = new DirectoryEntry[this.allEntries.length];
           			System.arraycopy(this.allEntries, 0, this.visibleEntries, 0, this.allEntries.length);
           			Arrays.sort(this.visibleEntries, new SortUtils.DisplayNameComparator());
           		} else {
        			String displayName = null;
        			String cat = null;
					List<DirectoryEntry> entries = new ArrayList<DirectoryEntry>();
        			for (DirectoryEntry defaltValue : this.allEntries) {
        				displayName = defaltValue.getPreferredName();
        				cat = defaltValue.getString("category");
    					// An entry passes the scope test when userDisplayName is blank, when its
    					// category is an advisor label, or when its category equals
    					// userDisplayName ignoring case.
    					if (CommonUtils.isBlank(PushNotificationStateStore.userDisplayName) 
    							|| (cat.equalsIgnoreCase(getString(R.string.directory_primary_advisor_label))
    									|| cat.equalsIgnoreCase(getString(R.string.directory_advisor_label)))
        			            || (!CommonUtils.isBlank(PushNotificationStateStore.userDisplayName) 
        			        			&& PushNotificationStateStore.userDisplayName.equalsIgnoreCase(cat))) {
    						// This "first last" fallback name is used only for the query match,
    						// not for display.
    						if (CommonUtils.isBlank(displayName)) {
    	                        String firstName = defaltValue.getFirstName();
    	                        String lastName = defaltValue.getLastName();
    	                        if (firstName == null) firstName = "";
    	                        if (lastName == null) lastName = "";
    	                        displayName = firstName + " " + lastName;
    		                }
        					// The name is lowercased before the containment test, but the query is
        					// used as stored. For example, "Ana Ruiz" with query "ruiz" gives
        					// indexOf 4, so the entry is kept.
        					if (CommonUtils.isBlank(MyContactsDirectoryFragment.this.query) 
        		            		|| (!CommonUtils.isBlank(MyContactsDirectoryFragment.this.query) && !CommonUtils.isBlank(displayName) && displayName.toLowerCase().indexOf(MyContactsDirectoryFragment.this.query) >= 0)) {
        	        			entries.add(defaltValue);
        	        		}
    					}
    				}
        			this.visibleEntries = entries.toArray(new DirectoryEntry[0]);
        			Arrays.sort(this.visibleEntries, new SortUtils.DisplayNameComparator());
        		}
           	} else {
           		// With no entries, both arrays become empty and the empty text is chosen by
           		// whether the shared map is empty.
           		List<DirectoryEntry> allEntries = new ArrayList<DirectoryEntry>();
				this.allEntries = allEntries.toArray(new DirectoryEntry[0]);
				this.visibleEntries = allEntries.toArray(new DirectoryEntry[0]);
				
           		if(PushNotificationStateStore.gradeSettingsByKey.isEmpty()) {
				    MyContactsDirectoryFragment.this.setEmptyText(getString(R.string.directory_mycontacts_empty_msg));
				} else {
				    MyContactsDirectoryFragment.this.setEmptyText(getString(R.string.no_search_results_directory));
				}
           	}
           	
           	// The base call makes the ListView query getCount and getView again.
           	super.notifyDataSetChanged();
		}
	}

	/**
	 * Keeps its own copy of the query and scope so handleResults can ignore results from a search
	 * that was superseded.
	 */
	private class SearchTask extends ContactSearchTask {
		private WeakReference<MyContactsDirectoryFragment> fragmentRef;
		private String query;
		private String scope;
		
		/**
		 * Persists the search text and scope to PropertyStore and records an analytics event each
		 * time a task is built.
		 */
		private SearchTask(MyContactsDirectoryFragment fragment, String text, String query, String scope, int pageIndex, boolean provider) {
			super(fragment.getContext(), getAdvisorUrl(), provider);
			this.fragmentRef = new WeakReference<MyContactsDirectoryFragment>(fragment);
			
			this.query = query;
			this.scope = scope;

           PropertyStore.getInstance().setProperty("com.dub.app.directory_search_text", query);
           PropertyStore.getInstance().setProperty("com.dub.app.directory_search_scoping_field", scope);
   			
		   Analytics.getInstance().trackEvent(Analytics.DIRECTORY_SEARCH_EVENT);
		}

		/**
		 * Runs on the UI thread from onPostExecute and does nothing if the fragment is detached or
		 * collected. The list is refreshed only when this task's query matches the fragment's
		 * current one ignoring case and its scope equals userDisplayName.
		 */
		protected void handleResults(DirectoryEntry[] results) {
			try {
				if (MyContactsDirectoryFragment.this.isAdded() && this.fragmentRef.get() != null) {
					if(PushNotificationStateStore.gradeSettingsByKey.isEmpty()) {
					    MyContactsDirectoryFragment.this.setEmptyText(getString(R.string.directory_mycontacts_empty_msg));
					} else {
					    MyContactsDirectoryFragment.this.setEmptyText(getString(R.string.no_search_results_directory));
					}
					MyContactsDirectoryFragment.this.setListShown(true);
					
					if (this.query.equalsIgnoreCase(MyContactsDirectoryFragment.this.query) 
							&& this.scope.equals(PushNotificationStateStore.userDisplayName)) {
					    // A private directory without a stored password hands over to the pending logout
					    if(isPrivateDirectory() && CommonUtils.isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"))
					            ) {
					        // The pending logout replaces the list refresh.
					        MyContactsDirectoryFragment.this.listener.runPendingLogout();
					        return;
					    }
					    
					    if (results == null || results.length == 0) {
					        MyContactsDirectoryFragment.this.getListView().getEmptyView().setVisibility(View.VISIBLE);
					    }
					    
					    // The adapter rebuilds from the shared map, not from results.
					    MyContactsDirectoryFragment.this.adapter.notifyDataSetChanged();
						// The first visible entry goes to the host; it is null when nothing is
						// visible.
						MyContactsDirectoryFragment.this.listener.onContactChanged((DirectoryEntry) MyContactsDirectoryFragment.this.adapter.getItem(0), 1);
					}
				}
			} catch(Exception e) {
				// Any exception here is printed and swallowed, so a failed refresh does not crash
				// the UI callback.
				ThrowableExtension.printStackTrace(e);
			}
		}
		
		/**
		 * Runs on a background thread. Each fetched contact is added to the shared map under its
		 * user name, with null treated as "", and an existing key keeps its older entry. If the
		 * map holds "a" and the fetch returns "a" and "b", the old "a" stays, "b" is added, and
		 * both values are returned.
		 */
		@Override
		protected DirectoryEntry[] fetchContacts(Object... params) {
			DirectoryEntry contacts[] = super.fetchContacts(params);
			
			if (contacts != null) {
				for (int i = 0; i < contacts.length; i++) {
					DirectoryEntry con = contacts[i];
					String userName = con.getUserName() == null ? "" : con.getUserName();
					if (!PushNotificationStateStore.gradeSettingsByKey.containsKey(userName)) {
						PushNotificationStateStore.gradeSettingsByKey.put(userName, con);
					}
				}
			}
			
			return PushNotificationStateStore.gradeSettingsByKey.values().toArray(new DirectoryEntry[0]);
		}
	    
	    @Override
	    protected Object doInBackground(Object[] params) {
	        return fetchContacts(params);
	    }
	    
	    @Override
	    protected void onPostExecute(Object results) {
	        this.handleResults((DirectoryEntry[]) results);
	    }
	}

	/**
	 * Loads an avatar at the view's layout size and draws it only if the view still shows the same
	 * URL.
	 */
	public static class AvatarImageTask extends ImageTask {
		private ImageView imageView;
		private String url;

		public AvatarImageTask(Context context, String url, ImageView imageView, boolean signed, boolean scaled) {
			super(context, url, imageView.getLayoutParams().width, imageView.getLayoutParams().height, signed, scaled);
			this.imageView = imageView;
			this.url = url;
			this.imageView.setTag(url);
		}

		@Override
		protected void showBitmap(Bitmap bitmap) {
			// A null bitmap or a changed tag leaves the current image alone.
			if (bitmap != null && this.url.equals(this.imageView.getTag())) {
				this.imageView.setImageBitmap(bitmap);
			}
		}
	}

	/**
	 * Ignored while an earlier search is still running. It hides the list during loading and
	 * clears the selection, and it stores query and scope before the task starts so handleResults
	 * can compare against them.
	 */
	@Override
	public void search(String text, String query, String scope, int pageIndex, boolean provider) {
	    if (this.isSearchRunning()) return;
	    
		this.setListShown(false);
		this.setEmptyText(getString(R.string.no_search_results_directory));
		selectedEntry = null;
		
		this.query = query;
		this.scope = scope;
		
		SearchTask task = new SearchTask(this, text, query, scope, pageIndex, provider);
		this.searchTask = new WeakReference<SearchTask>(task);
	    
        // Runs on the shared pool, so it can run in parallel with avatar loads.
        task.executeOnExecutor(ProgressTask.THREAD_POOL_EXECUTOR, (Void) null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// The adapter must exist before the search starts, because handleResults calls it.
		this.adapter = new DirectoryAdapter(getActivity().getLayoutInflater(), this.clickListener, this.longClickListener);
		this.setListAdapter(this.adapter);
		
		// The empty message depends on whether the contact cache is empty.
		this.setEmptyText(getString(DirectoryScreen.getContactCache(getActivity()).isEmpty() ? 
			R.string.directory_mycontacts_empty_msg : R.string.no_search_results_directory));
			// Without a stored password, advisor entries are dropped from the shared map before
			// the first search.
			if(CommonUtils.isBlank(PropertyStore.getInstance().getProperty("com.dub.app.auth_password"))) {
				MyContactsDirectoryFragment.this.removeAdvisorEntries();
			}
			this.getListView().getEmptyView().setOnClickListener(null);
			// Passes userDisplayName as scope, which is what handleResults checks against.
			search(PushNotificationStateStore.userIdentity, 
			        this.query,
			        PushNotificationStateStore.userDisplayName,
			        this.pageIndex,
			        isPrivateDirectory());
	}

	/**
	 * Removes entries through the key set's iterator, which changes the backing map without a
	 * ConcurrentModificationException.
	 */
	private void removeAdvisorEntries() {
		String userId;
    	String category;
    	Set<String> keySet = PushNotificationStateStore.gradeSettingsByKey.keySet();
    	Iterator<String> iterator = keySet.iterator();
    	while(iterator.hasNext()) {
    		userId = iterator.next();
    		category = PushNotificationStateStore.gradeSettingsByKey.get(userId).getString("category");
			if (category.equalsIgnoreCase(getString(R.string.directory_primary_advisor_label))
					|| category.equalsIgnoreCase(getString(R.string.directory_advisor_label))) {
    			iterator.remove();
    		}
    	}
	}
	
	/**
	 * The host activity must implement BackPressListener; otherwise a ClassCastException is thrown
	 * with the activity in its message.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			this.listener = (BackPressListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
		}
	}
	
	/**
	 * The instance is retained only on phones; position and query come from the arguments, so an
	 * arguments bundle is required.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setRetainInstance(!TabletHelper.isTablet(getActivity()));
		this.position = this.getArguments().getInt("position");
		this.query = this.getArguments().getString("query");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	/**
	 * Loads the module record through DirectoryScreen when it is missing; the result is true only
	 * when its "private" value is exactly "true", and false if the record is still null.
	 */
	private boolean isPrivateDirectory() {
		if (PushNotificationStateStore.directoryModuleRecord == null) {
			DirectoryScreen.loadRootVC();
		}
		
		if (PushNotificationStateStore.directoryModuleRecord != null) {
			return "true".equals(PushNotificationStateStore.directoryModuleRecord.getString("private"));
		}

		return false;
	}

}
