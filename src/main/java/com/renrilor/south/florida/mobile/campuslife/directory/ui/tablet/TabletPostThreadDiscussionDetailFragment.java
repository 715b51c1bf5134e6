/*
 * Shows the form for a new discussion post. The layout is inflated in onCreateView, then
 * onActivityCreated reads the selected post's thread id from the shared static store and makes
 * this fragment the editor-action listener of the body field. onAttach runs before both and
 * requires the host activity to implement ActivityListener.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.ui.ActivityListener;
import com.renrilor.south.florida.mobile.campuslife.ui.DiscussionCallbacks;

public class TabletPostThreadDiscussionDetailFragment extends Fragment implements
		View.OnClickListener, TextView.OnEditorActionListener, DiscussionCallbacks {


	private String threadId;

	private TextView titleView;

	private TextView bodyView;


	private ActivityListener listener;
	
	/**
	 * DiscussionCallbacks Interface
	 */
	@Override
	public void loadSection(final String subject, final String message,
			final boolean isAnnonymous, final boolean shouldBeNotedAsRead) {
		
	}
	
	@Override
	public void onDataChanged()
	{
		
	}

	/**
	 * OnEditorActionListener Interface
	 */
	@Override
	public boolean onEditorAction(final TextView v, final int actionId,
			final KeyEvent event) {
		// Returning false leaves every editor action to the TextView's default handling.
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Layout
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(
				R.layout.widget_new_thread_discussion_fragment, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// threadId stays null when no post has been selected in the shared store before this
		// fragment opens.
		if (PushNotificationStateStore.selectedPost != null)
			threadId = PushNotificationStateStore.selectedPost.getThreadId();

		// Views are looked up in the host activity's hierarchy, so the inflated layout must
		// already be attached there; a missing body view would make the next call throw.
		titleView = (TextView) getActivity().findViewById(
				R.id.new_discussion_title_id);
		bodyView = (TextView) getActivity().findViewById(
				R.id.new_discussion_body_id);
		bodyView.setOnEditorActionListener(this);
	}

	@Override
	public void onClick(View v) {
		v.getId();
	}

	/* Container Activity must implement this interface */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host that does not implement ActivityListener fails at attach time with a
		// ClassCastException naming the activity.
		try {
			listener = (ActivityListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnHeadlineSelectedListener");
		}
	}
}
