/*
 * Runs the tablet course screen, which holds a list child fragment (courses_detail_list) and a
 * details pane (detailscontainer). selectTab and handleSelection act only when the requested type
 * equals the list's current page. They set or clear shared fields on PushNotificationStateStore,
 * make sure the details pane holds the fragment for the matching tag, call a show method on it and
 * log a screen. The other public methods pass work to the list fragment only when it is added, and
 * they print any exception instead of throwing it. onActivityCreated loads url, so openDiscussions
 * depends on it having run first.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.c.a.courses.Assignments;
import com.c.a.courses.Courses;
import com.c.a.courses.Discussions;
import com.c.a.courses.Feed;
import com.campus.app.analytics.Analytics;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.util.ArrayList;
import java.util.List;

public class TabletCoursesFragment extends Fragment  {

	/**
	 * Base address read from the calendar settings resource in onActivityCreated; it stays null
	 * until then.
	 */
	private String url;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    // Inflating with a null root returns the layout unattached, and the container is not used.
	    View v = inflater.inflate(R.layout.widget_courses_fragment, null);
	    return v;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Read again each time the activity is created, so a changed setting is picked up on
        // recreation.
        url = ModuleConfig.calendarSettings.getResource().getString("url");
        
        // Adds the default details fragment under the tag that the later lookups use, unless the
        // child fragment manager already holds a restored details fragment.
        if (getChildFragmentManager().findFragmentById(R.id.detailscontainer) == null) {
        	addDefaultDetailsFragment();
        }
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        

    }
	
	/**
	 * Callers treat the list fragment's current page as the tab type: 0 roster, 1 and 2
	 * announcement views, 3 assignments, 4 discussions. A missing or unadded list, or an
	 * exception, gives 0, so that case looks like the roster tab is selected.
	 */
	public int getSelectedPosition() {
		try {
	        TabletCoursesListFragment listFragment = (TabletCoursesListFragment) getChildFragmentManager().findFragmentById(R.id.courses_detail_list);
			if (listFragment != null && listFragment.isAdded()) { 
				return listFragment.getCurrentPage();
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
		return 0;
	}
	
	/**
	 * Resets the details pane for tab type to its default, unselected view, but only when type is
	 * the list's current page; otherwise nothing changes. Each branch looks up the fragment by
	 * tag, replaces the pane if it is absent, then looks it up again. The second lookup finds the
	 * new fragment because replaceDetailsFragment executes the transaction at once.
	 */
	public void selectTab(int type) {
		try {
			// Type 1 drops the selected feed entry and the pending announcements before
			// showDiscussion(-1), so the pane opens with nothing selected.
			if (getSelectedPosition() == type && type == 1) {
				PushNotificationStateStore.selectedFeedEntry = null;
				PushNotificationStateStore.pendingAnnouncements.clear();
				TabletCoursesDetailsFragment detailsFragment = (TabletCoursesDetailsFragment) getChildFragmentManager().findFragmentByTag("TabletCoursesDetailsFragment");
		        if (detailsFragment == null) {
		        	replaceDetailsFragment("TabletCoursesDetailsFragment");
		        }
	        
		        detailsFragment = (TabletCoursesDetailsFragment) getChildFragmentManager().findFragmentByTag("TabletCoursesDetailsFragment");
	        	if (detailsFragment != null && detailsFragment.isAdded()) {
	        		detailsFragment.showDiscussion(-1);
	        	}
	        } else if (getSelectedPosition() == type && type == 4) {
				
	        	// In edit mode the discussions tag holds a TabletThreadDiscussionsFragment, so
	        	// clearing selectedThread and calling showThreadView shows the thread list with no
	        	// thread open.
	        	if (PushNotificationStateStore.isEditMode)  {
	        		PushNotificationStateStore.selectedThread = null;
	        		TabletThreadDiscussionsFragment fragment = (TabletThreadDiscussionsFragment) getChildFragmentManager().findFragmentByTag("TabletDiscussionDetailsFragment");
	    	        if (fragment == null) {
	    	        	replaceDetailsFragment("TabletDiscussionDetailsFragment");
	    	        }
	    	        fragment = (TabletThreadDiscussionsFragment) getChildFragmentManager().findFragmentByTag("TabletDiscussionDetailsFragment");
	    	        if (fragment != null && fragment.isAdded()) {
	    	        	fragment.showThreadView();
	    	        }
	        	} else {
	        		PushNotificationStateStore.selectedFeedEntry = null;
					PushNotificationStateStore.pendingAnnouncements.clear();
					// Outside edit mode the same tag holds a TabletCoursesDetailsFragment, which
					// is why the cast here differs from the edit-mode branch.
					TabletCoursesDetailsFragment detailsFragment = (TabletCoursesDetailsFragment) getChildFragmentManager().findFragmentByTag("TabletDiscussionDetailsFragment");
			        if (detailsFragment == null) {
			        	replaceDetailsFragment("TabletDiscussionDetailsFragment");
			        }
		        
			        detailsFragment = (TabletCoursesDetailsFragment) getChildFragmentManager().findFragmentByTag("TabletDiscussionDetailsFragment");
		        	if (detailsFragment != null && detailsFragment.isAdded()) {
		        		detailsFragment.showDiscussion(R.drawable.avatar);
		        	}
	        	}
	        	Analytics.getInstance().trackScreen(Analytics.DISCUSSION_SCREEN);
	        }
			
			// This second chain is checked independently of the first, but because type equals a
			// single value, at most one branch across both chains runs.
			if (getSelectedPosition() == type && type == 0) {
				PushNotificationStateStore.contactToShow = null;
				TabletDirectoryDetailsFragment directoryFragment = (TabletDirectoryDetailsFragment) getChildFragmentManager().findFragmentByTag("TabletDirectoryDetailsFragment");
	            if (directoryFragment == null) {
	                replaceDetailsFragment("TabletDirectoryDetailsFragment");
	            }
	            
	        	directoryFragment = (TabletDirectoryDetailsFragment) getChildFragmentManager().findFragmentByTag("TabletDirectoryDetailsFragment");
	            if (directoryFragment != null && directoryFragment.isAdded()) {
	            	// Clearing contactToShow first makes showContact draw the roster pane without
	            	// a person.
	            	directoryFragment.showContact(false, isShowAvatar(), "com.dub.app.vanilla.roaster_detail");
	            }
	            Analytics.getInstance().trackScreen("Courses Roster Detail");
	        } else if (getSelectedPosition() == type && type == 3) {
		        // Both the single assignment and the array are cleared, so showAssignments starts
		        // with no earlier selection.
		        PushNotificationStateStore.assignmentToShow = null;
		        PushNotificationStateStore.assignmentsToShow = null;
		        TabletCoursesDetailsFragment assignmentFragment = (TabletCoursesDetailsFragment) getChildFragmentManager().findFragmentByTag("TabletCoursesDetailsFragment");
		        if (assignmentFragment == null) {
		        	replaceDetailsFragment("TabletCoursesDetailsFragment");
		        }
		        assignmentFragment = (TabletCoursesDetailsFragment) getChildFragmentManager().findFragmentByTag("TabletCoursesDetailsFragment");
		        if (assignmentFragment != null && assignmentFragment.isAdded()) {
		        	assignmentFragment.showAssignments();
		        }
		        Analytics.getInstance().trackScreen(Analytics.ASSIGNMENT_SCREEN);
	        } else if (getSelectedPosition() == type && type == 2) { 
	        	// Same reset as type 1, but the course details pane switches to
	        	// showAnnouncements(-1) and the announcements screen is logged.
	        	PushNotificationStateStore.selectedFeedEntry = null;
				PushNotificationStateStore.pendingAnnouncements.clear();
	        	TabletCoursesDetailsFragment detailsFragment = (TabletCoursesDetailsFragment) getChildFragmentManager().findFragmentByTag("TabletCoursesDetailsFragment");
	        	if (detailsFragment == null) {
	        		replaceDetailsFragment("TabletCoursesDetailsFragment");
	        	}
	        	detailsFragment = (TabletCoursesDetailsFragment) getChildFragmentManager().findFragmentByTag("TabletCoursesDetailsFragment");
	        	if (detailsFragment != null && detailsFragment.isAdded()) {
	        		detailsFragment.showAnnouncements(-1);
	        	}
	        	Analytics.getInstance().trackScreen("Courses Announcements Details");
	        }
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}
	
	// Types 5 and 6 act on the discussions tab (type 4) while it is selected.
	public void handleSelection(Object o, int type) {
		// Handles a tapped item o for tab type; o is cast to the model class of that tab, and a
		// wrong class throws ClassCastException, which the catch prints.
		try {
			// For type 1 the item only gates the update; o itself is not stored, and the pane
			// shows discussion -1.
			if (getSelectedPosition() == type && type == 1) {
				if ( o != null) {
					PushNotificationStateStore.pendingAnnouncements.clear();
					TabletCoursesDetailsFragment detailsFragment = (TabletCoursesDetailsFragment) getChildFragmentManager().findFragmentByTag("TabletCoursesDetailsFragment");
			        if (detailsFragment == null) {
			        	replaceDetailsFragment("TabletCoursesDetailsFragment");
			        }
		        
			        detailsFragment = (TabletCoursesDetailsFragment) getChildFragmentManager().findFragmentByTag("TabletCoursesDetailsFragment");
		        	if (detailsFragment != null && detailsFragment.isAdded()) {
		        		detailsFragment.showDiscussion(-1);
		        	}
	        	}
	        } else if ((getSelectedPosition() == type && type == 4) || (getSelectedPosition() == 4 && (type == 5 || type == 6))) { 
	        	
	        	// Example: with page 4 selected in edit mode, type 5 keeps the current
	        	// selectedThread and opens the post view, type 6 opens the new-forum view, and
	        	// type 4 with a non-null o first stores o as the selected thread and shows the
	        	// thread view.
	        	if (PushNotificationStateStore.isEditMode)  {
	        		if (type == 4 && o != null) {
	        			PushNotificationStateStore.selectedThread = (Discussions.Discussion) o;
	        		}
	        		TabletThreadDiscussionsFragment fragment = (TabletThreadDiscussionsFragment) getChildFragmentManager().findFragmentByTag("TabletDiscussionDetailsFragment");
		            if (fragment == null) {
		            	replaceDetailsFragment("TabletDiscussionDetailsFragment");
		            }
		            fragment = (TabletThreadDiscussionsFragment) getChildFragmentManager().findFragmentByTag("TabletDiscussionDetailsFragment");
		            if (fragment != null && fragment.isAdded()) {
		            	if (type == 5 ) {
		            		fragment.showPostView();
		            	} else if (type == 6) {
		            		fragment.showNewForumView();
		            	} else {
		            		fragment.showThreadView();
		            	}
		            }
	        	} else {
		        	// Outside edit mode, o becomes both the selected feed entry and the only
		        	// pending announcement; a null o leaves the pane unchanged.
		        	if (o != null) {
						PushNotificationStateStore.selectedFeedEntry = (Feed.FeedEntry) o;
						PushNotificationStateStore.pendingAnnouncements.clear();
						PushNotificationStateStore.pendingAnnouncements.add(PushNotificationStateStore.selectedFeedEntry);
						TabletCoursesDetailsFragment detailsFragment = (TabletCoursesDetailsFragment) getChildFragmentManager().findFragmentByTag("TabletDiscussionDetailsFragment");
					    if (detailsFragment == null) {
					    	replaceDetailsFragment("TabletDiscussionDetailsFragment");
					    }
				        
					    detailsFragment = (TabletCoursesDetailsFragment) getChildFragmentManager().findFragmentByTag("TabletDiscussionDetailsFragment");
				    	if (detailsFragment != null && detailsFragment.isAdded()) {
				    		detailsFragment.showDiscussion(-1);
				    	}
				    }
		        }
	        	// Logging and badge refresh happen for every entry into the discussions branch,
	        	// even when o is null and no pane was updated.
	        	Analytics.getInstance().trackScreen(Analytics.DISCUSSION_SCREEN);
	        	refreshList();
	        	
	        } else if (getSelectedPosition() == type && type == 0) {
				// The lookups and logging below happen only when contactToShow is set.
				TabletDirectoryDetailsFragment directoryFragment = null;
	            // A contact tap shows the person the roster stored in contactToShow; the object
	            // argument is not used for type 0.
	            if (PushNotificationStateStore.contactToShow != null) {
	            	directoryFragment = (TabletDirectoryDetailsFragment) getChildFragmentManager().findFragmentByTag("TabletDirectoryDetailsFragment");
	                if (directoryFragment == null) {
	                	replaceDetailsFragment("TabletDirectoryDetailsFragment");
	                }
	                directoryFragment = (TabletDirectoryDetailsFragment) getChildFragmentManager().findFragmentByTag("TabletDirectoryDetailsFragment");
	                if (directoryFragment != null && directoryFragment.isAdded()) {
	                    directoryFragment.showContact(false, isShowAvatar(), "com.dub.app.vanilla.roaster_detail");
	                }
	                Analytics.getInstance().trackScreen("Courses Roster Detail");
	            }
	        } else if (getSelectedPosition() == type && type == 3) {
	        	// A null item returns before any state change or logging.
	        	if (o == null) {
	        		return;
	        	}
	        	PushNotificationStateStore.assignmentToShow = (Assignments.Assignment) o;
	        	// The single tapped assignment is wrapped in a one-element array, so
	        	// assignmentsToShow has length 1 for showAssignments.
	        	List<Assignments.Assignment> list = new ArrayList<Assignments.Assignment>();
	    		list.add(PushNotificationStateStore.assignmentToShow);
	    		PushNotificationStateStore.assignmentsToShow = (Assignments.Assignment[]) list.toArray(new Assignments.Assignment[list.size()]);
		        TabletCoursesDetailsFragment assignmentFragment = (TabletCoursesDetailsFragment) getChildFragmentManager().findFragmentByTag("TabletCoursesDetailsFragment");
		        if (assignmentFragment == null) {
		        	replaceDetailsFragment("TabletCoursesDetailsFragment");
		        }
		        assignmentFragment = (TabletCoursesDetailsFragment) getChildFragmentManager().findFragmentByTag("TabletCoursesDetailsFragment");
		        if (assignmentFragment != null && assignmentFragment.isAdded()) {
		        	assignmentFragment.showAssignments();
		        }
		        refreshList();
		        Analytics.getInstance().trackScreen(Analytics.ASSIGNMENT_SCREEN);
	        } else if (getSelectedPosition() == type && type == 2) {
	        	// A null item still logs the announcements screen but leaves the selection, the
	        	// pane and the badges unchanged.
	        	if ( o != null) {
	        		
	        		PushNotificationStateStore.selectedFeedEntry = (Feed.FeedEntry) o;
	        		PushNotificationStateStore.pendingAnnouncements.clear();
	        		PushNotificationStateStore.pendingAnnouncements.add(PushNotificationStateStore.selectedFeedEntry);
	        		
	        		TabletCoursesDetailsFragment detailsFragment = (TabletCoursesDetailsFragment) getChildFragmentManager().findFragmentByTag("TabletCoursesDetailsFragment");
	        		if (detailsFragment == null) {
	        			replaceDetailsFragment("TabletCoursesDetailsFragment");
	        		}
	        		detailsFragment = (TabletCoursesDetailsFragment) getChildFragmentManager().findFragmentByTag("TabletCoursesDetailsFragment");
	        		if (detailsFragment != null && detailsFragment.isAdded()) {
	        			detailsFragment.showAnnouncements(-1);
	        		}
	        		refreshList();
	        	}
	        	Analytics.getInstance().trackScreen("Courses Announcements Details");
	        }
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	/**
	 * A null course is ignored; otherwise the course is handed to the list fragment when it is
	 * added.
	 */
	public void setListData(Courses.CourseEntry course) {
		if (course != null) {
			
			try {
				TabletCoursesListFragment listFragment = (TabletCoursesListFragment) getChildFragmentManager().findFragmentById(R.id.courses_detail_list);
		        if (listFragment != null && listFragment.isAdded()) { 
		        	listFragment.setCourse(course);
		        }
			} catch (Exception e) {
				ThrowableExtension.printStackTrace(e);
			}
		}
	}
	
	public void openDiscussions(Courses.CourseEntry course, boolean isUserRequest) {
		try {	
			TabletCoursesListFragment listFragment = (TabletCoursesListFragment) getChildFragmentManager().findFragmentById(R.id.courses_detail_list);
	        if (listFragment != null && listFragment.isAdded()) { 
	        	// Builds url + "/" + encoded course path + "/discussions2?termcode=" + encoded
	        	// term and loads it into tab 4. A null course throws inside the try and is only
	        	// printed.
	        	listFragment.loadTabUrl(url+"/"+CommonUtils.percentEncode(course.getPath())+"/discussions2?termcode="+CommonUtils.percentEncode(course.getSectionTerm()), isUserRequest, 4);
	        }
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
    }
	
	/**
	 * Both panes use width 0, so LinearLayout divides the space by weight. Split 2.5 : 1.5 gives
	 * the details pane 62.5% and the list 37.5%. Otherwise weights 0 : 4 collapse the details pane
	 * and give the list the full width. Views are found through the activity, and no exception is
	 * caught here.
	 */
	public void setSplitLayout(boolean split) {
		LinearLayout.LayoutParams params;
		LinearLayout.LayoutParams secondParams;
		
		if (split) {
			params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (float) 2.5);
			secondParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, (float) 1.5);
		} else {
			params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0);
			secondParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 4);
		}
		getActivity().findViewById(R.id.detailscontainer).setLayoutParams(params);
		getActivity().findViewById(R.id.courses_detail_list).setLayoutParams(secondParams);
		
	}
	
	public void showRosterList() {
		try {
			TabletCoursesListFragment listFragment = (TabletCoursesListFragment) getChildFragmentManager().findFragmentById(R.id.courses_detail_list);
			if (listFragment != null && listFragment.isAdded()) { 
				// Refreshes tab 4, the same tab openDiscussions loads.
				listFragment.refreshTab(4);
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}
	
	public void selectListItem(int position) {
		try {
	        TabletCoursesListFragment listFragment = (TabletCoursesListFragment) getChildFragmentManager().findFragmentById(R.id.courses_detail_list);
			if (listFragment != null && listFragment.isAdded()) { 
				// Passes position straight to scrollInactiveTabs on the list fragment.
				listFragment.scrollInactiveTabs(position);
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}
	
	/**
	 * Uses add, not replace, and commits asynchronously, so the fragment is not findable by tag
	 * until the transaction runs.
	 */
	private void addDefaultDetailsFragment() {
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.add(R.id.detailscontainer, new TabletCoursesDetailsFragment(), "TabletCoursesDetailsFragment");
		ft.commit();
	}

	public boolean isShowAvatar() {
		// True only when the calendar "showAvatar" string parses as true (case-insensitive); a
		// missing value gives false.
		return (ModuleConfig.calendarSettings.getResource().getString("showAvatar") != null && Boolean.parseBoolean(ModuleConfig.calendarSettings.getResource().getString("showAvatar")));
	}
	
	/**
	 * Puts a new fragment for tag into detailscontainer, replacing whatever is there. Tags are
	 * matched ignoring case, and an unknown tag commits nothing.
	 */
	private void replaceDetailsFragment(String tag) {
		FragmentTransaction ft;
        Fragment f;
		
		if ("TabletCoursesDetailsFragment".equalsIgnoreCase(tag)) {	
			ft = getChildFragmentManager().beginTransaction();
			f = new TabletCoursesDetailsFragment();
			ft.replace(R.id.detailscontainer, f, tag);
			ft.commit();
        } else if ("TabletDirectoryDetailsFragment".equalsIgnoreCase(tag)) {
        	ft = getChildFragmentManager().beginTransaction();
            // The roster details fragment gets the roster key and activateContacts set to false.
            f = new TabletDirectoryDetailsFragment("com.dub.app.vanilla.roaster_detail");
            Bundle args = new Bundle();
            args.putBoolean("activateContacts", false);
            f.setArguments(args);
            ft.replace(R.id.detailscontainer, f, tag);
            ft.commit();
        } else if ("TabletDiscussionDetailsFragment".equalsIgnoreCase(tag)) {
        	// The tag "TabletDiscussionDetailsFragment" maps to a different class depending on
        	// isEditMode (threaded discussions), so callers must cast to the class that matches
        	// the same flag.
        	if (!PushNotificationStateStore.isEditMode) {
	        	ft = getChildFragmentManager().beginTransaction();
				f = new TabletCoursesDetailsFragment();
				ft.replace(R.id.detailscontainer, f, tag);
			} else {
				ft = getChildFragmentManager().beginTransaction();
				f = new TabletThreadDiscussionsFragment();
				Bundle args = new Bundle();
				args.putBoolean("activateContacts", false);
				f.setArguments(args);
	        	ft.replace(R.id.detailscontainer, f, tag);
			}
			ft.commit();
		}
		
		// Runs the commit now, so the callers' lookup right after this call finds the new fragment
		// and can call its show method in the same pass.
		getChildFragmentManager().executePendingTransactions();
	}

	public void refreshList() {
		try {
			TabletCoursesListFragment listFragment = (TabletCoursesListFragment) getChildFragmentManager().findFragmentById(R.id.courses_detail_list);
			if (listFragment != null && listFragment.isAdded()) { 
				// Asks the list fragment to recompute its badges after a selection changes the
				// shared state.
				listFragment.refreshBadges();
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	public boolean hasListSelection() {
		try {
			TabletCoursesListFragment listFragment = (TabletCoursesListFragment) getChildFragmentManager().findFragmentById(R.id.courses_detail_list);
			if (listFragment != null && listFragment.isAdded()) { 
				// Asks the list fragment to leave edit mode and returns its answer; false when the
				// list is missing or an exception is printed.
				return listFragment.exitEditMode();
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}	
		return false;
	}

}
