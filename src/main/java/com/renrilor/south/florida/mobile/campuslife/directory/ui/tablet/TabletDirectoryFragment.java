/*
 * Runs the tablet directory screen, which holds a list child fragment (directory_list) and a
 * contact viewer (directory_viewer), both found by id in the inflated layout. Shared state lives
 * on PushNotificationStateStore. List actions run only while directoryResults is set. Viewer
 * redraws happen only when the given index equals the list's current position. Exceptions are
 * printed, not thrown.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class TabletDirectoryFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	    // Inflated with no parent, so the container argument is not used.
	    View v = inflater.inflate(R.layout.widget_directory_fragment, null);
	    return v;
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
	}

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
	
	public void refreshDirectoryList() {
		try {	
			// Nothing happens until search results exist in the shared store.
			if (PushNotificationStateStore.directoryResults != null) {
				TabletDirectoryListFragment listFragment = (TabletDirectoryListFragment) getChildFragmentManager().findFragmentById(R.id.directory_list);
				if (listFragment != null && listFragment.isAdded()) { 
					listFragment.refreshSearch();
				}
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}

	public void showContactSelection(int i) {
		try {
			// Example: with i = 2 and the list at position 2, the viewer shows the stored contact.
			// A missing list counts as position 0, so only i = 0 redraws in that case.
			if (PushNotificationStateStore.contactToShow != null) {
				TabletDirectoryDetailsFragment viewer = (TabletDirectoryDetailsFragment) getChildFragmentManager().findFragmentById(R.id.directory_viewer);
				if (viewer != null && viewer.isAdded()) {
					TabletDirectoryListFragment listFragment = (TabletDirectoryListFragment) getChildFragmentManager().findFragmentById(R.id.directory_list);
					int p = 0;
					if (listFragment != null && listFragment.isAdded()) {
						p = listFragment.getCurrentPosition();
					}
					if (p == i) {
						viewer.showContact(true, isShowAvatar(), "com.dub.app.vanilla.contact_detail");
					}
				}
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}
	
	public void clearContactSelection(int i) {
		try {
			// The shared contact is cleared first, even when the viewer is missing and nothing is
			// redrawn.
			PushNotificationStateStore.contactToShow = null;
			TabletDirectoryDetailsFragment viewer = (TabletDirectoryDetailsFragment) getChildFragmentManager().findFragmentById(R.id.directory_viewer);
			if (viewer != null && viewer.isAdded()) {
				TabletDirectoryListFragment listFragment = (TabletDirectoryListFragment) getChildFragmentManager().findFragmentById(R.id.directory_list);
				int p = 0;
				if (listFragment != null && listFragment.isAdded()) {
					p = listFragment.getCurrentPosition();
				}
				if (p == i) {
					// With contactToShow now null, this redraws the viewer for the empty
					// selection.
					viewer.showContact(true, isShowAvatar(), "com.dub.app.vanilla.contact_detail");
				}
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}
	
	public boolean isShowAvatar() {
		// Reads the campus settings, not the calendar settings that the courses fragment uses; a
		// missing or non-"true" value gives false.
		return (ModuleConfig.campusSettings.getResource().getString("showAvatar") != null && Boolean.parseBoolean(ModuleConfig.campusSettings.getResource().getString("showAvatar")));
	}
	
	public void selectDirectoryItem(int i) {
		try {	
			// Does nothing until results exist; otherwise passes i to filterPage on the list
			// fragment.
			if (PushNotificationStateStore.directoryResults != null) {
				TabletDirectoryListFragment listFragment = (TabletDirectoryListFragment) getChildFragmentManager().findFragmentById(R.id.directory_list);
				if (listFragment != null && listFragment.isAdded()) { 
					listFragment.filterPage(i);
				}
			}
		} catch (Exception e) {
			ThrowableExtension.printStackTrace(e);
		}
	}
}
