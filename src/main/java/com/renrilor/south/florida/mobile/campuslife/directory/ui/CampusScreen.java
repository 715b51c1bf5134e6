/*
 * Shows a list of campuses read straight from PushNotificationStateStore.campuses, loading them
 * with CampusLoadTask when that list is empty. When a campus is picked, the screen stores the
 * choice, opens the map or dining screen and finishes. Intent extras decide the path: the dining
 * flag picks the dining screen, and the map flag marks a return from the map, which changes the
 * header button and stops the automatic jump. On tablets, launches go through the side bar, and
 * detail-screen instances hold a TabletHelper acquire that onDestroy releases.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.campus.app.core.storage.PropertyStore;
import com.c.a.courses.VCard.VCardEntry;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.common.AppRater;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.tasks.BuildingsTask;
import com.renrilor.south.florida.mobile.campuslife.ui.ListActivity;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;
import com.campus.app.analytics.Analytics;

import java.util.Map;
import java.util.TreeSet;

/**
 * Lists the campuses from PushNotificationStateStore.campuses and, after one is picked,
 * hands off to the map or dining screen; a dining launch is chosen when the intent carries
 * "com.dub.app.map_dining".
 */
public class CampusScreen extends ListActivity implements
		DialogInterface.OnDismissListener, View.OnClickListener, AdapterView.OnItemClickListener
{
	/**
	 * Ties the screen to BuildingsTask's callbacks: the spinner on start, a list refresh on the
	 * result, and an error dialog on progress updates.
	 */
	private static class CampusLoadTask extends BuildingsTask
	{
		public CampusLoadTask(CampusScreen act)
		{
			super(act);
			this.screen = act;
		}
		/**
		 * Static, so every task instance shares it; a failure reported while an earlier dialog is
		 * still showing does not open a second one.
		 */
		private static Dialog errorDialog;
		
		private CampusScreen screen;
		
		protected void onCampusesLoaded(Map<String, TreeSet<VCardEntry>> campuses)
		{
			// The spinner count is decremented before the early return, so it stays balanced with
			// onPreExecute even when the screen is finishing or no data came back.
			screen.showProgress(false);
			if (screen.isFinishing() || campuses == null)
				return;
			
			// The adapter keeps no copy of its own and re-reads
			// PushNotificationStateStore.campuses, so notifying it is enough to show the current
			// entries.
			screen.adapter.notifyDataSetChanged();
		}
		
		@Override
		protected void onPostExecute(Object result)
		{
			// The raw cast takes the task result as the campus map; a null result passes through
			// and is handled in onCampusesLoaded.
			onCampusesLoaded((Map) result);
		}
		
		@Override
		protected void onPreExecute()
		{
			screen.showProgress(true);
		}
		
		@Override
		protected void onProgressUpdate(Object... errors)
		{
			// The dialog opens only for a null argument array, while the screen is not finishing
			// and no earlier error dialog is showing.
			if (errors == null && !screen.isFinishing() && (errorDialog == null || !errorDialog.isShowing()))
			{
				errorDialog = DialogFactory.createTwoButtonDialog(screen,
					screen.getString(R.string.unable_campus_msg), screen.getString(R.string.close), null, null);
				// Dismissing the dialog reaches CampusScreen.onDismiss, which closes the screen
				// outside tablet layout.
				errorDialog.setOnDismissListener(screen);
				errorDialog.show();
			}
		}
	}

	/**
	 * Number of showProgress(true) calls not yet matched by showProgress(false).
	 */
	private int loadingCount = 0;
	private ProgressBar progressBar;

	// Counts nested loads; the header spinner shows on the first and hides after the last.
	private void showProgress(boolean show)
	{
		loadingCount += (show? 1:-1);
		// Looked up lazily on first use, so this must run after setContentView has inflated the
		// header.
		if (progressBar == null)
			progressBar = (ProgressBar)findViewById(R.id.header_progress_id);

		// Example: two loads take the count from 0 to 1 to 2, showing the spinner at 1; finishing
		// both goes 2 to 1 to 0, setting visible again at 1 and hiding at 0.
		if (loadingCount == 1)
			progressBar.setVisibility(View.VISIBLE);
		else if (loadingCount == 0)
			progressBar.setVisibility(View.GONE);
	}

	private String bannerTitle;

	/**
	 * Opens MapsScreen and finishes this screen; on tablets the intent goes through the side bar,
	 * on phones through this class's startActivity override.
	 */
	private void launchMapScreen()
	{
		Intent mapIntent;
		if (TabletHelper.isTablet(this))
		{
			mapIntent = new Intent(this, MapsScreen.class);
			mapIntent.putExtra("track", Analytics.MAP);
			TabletHelper.getSideBar().startRoutedActivity(mapIntent);
		}
		else
		{
			mapIntent = new Intent(this, MapsScreen.class);
			// Only the phone intent forwards the satellite-view flag, which defaults to false when
			// the incoming intent lacks it.
			mapIntent.putExtra("com.dub.app.is_satellite_view", getIntent().getBooleanExtra("com.dub.app.is_satellite_view", false));
			mapIntent.putExtra("track", Analytics.MAP);
			startActivity(mapIntent);
		}
		finish();
	}

	/**
	 * Same shape as launchMapScreen but for DiningHallScreen, passing along the dining index and
	 * bannerTitle, so bannerTitle must be set before this is called.
	 */
	private void launchDiningScreen()
	{
		if (TabletHelper.isTablet(this))
		{
			Intent intent = new Intent(this, DiningHallScreen.class);
			// Falls back to the open-now button id when the caller gave no index.
			intent.putExtra("com.dub.app.index",
				getIntent().getIntExtra("com.dub.app.index", R.id.dining_open_now_button_id));
			intent.putExtra("com.dub.app.banner_title", bannerTitle);
			intent.putExtra("track", Analytics.DINING);
			TabletHelper.getSideBar().startRoutedActivity(intent);
		}
		else
		{
			Intent intent = new Intent(this, DiningHallScreen.class);
			intent.putExtra("com.dub.app.index",
				getIntent().getIntExtra("com.dub.app.index", R.id.dining_open_now_button_id));
			intent.putExtra("com.dub.app.banner_title", bannerTitle);
			intent.putExtra("track", Analytics.DINING);
			startActivity(intent);
		}
		finish();
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.header_button_left_id:
			case R.id.action_header_navigation_id:
				// On phones, leaving through the header still moves on when a campus is already
				// selected and the matching flag is set; the dining flag wins if both are set. On
				// tablets this only closes the screen.
				if (!TabletHelper.isTablet(this))
				{
					if (PushNotificationStateStore.selectedCampus != null &&
							getIntent().getBooleanExtra("com.dub.app.map_dining", false))
						launchDiningScreen();
					else if (PushNotificationStateStore.selectedCampus != null &&
							getIntent().getBooleanExtra("com.dub.app.map", false))
						launchMapScreen();
				}
				// Runs even when a launch method has already called finish.
				finish();
				break;
			case R.id.tablet_modal_frame:
				super.finish();
				break;
		}
	}

	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		String leftButtonText = getString(R.string.home);
		boolean launchedFromMap = getIntent().getBooleanExtra("com.dub.app.map", false);
		if (launchedFromMap)
			leftButtonText = getString(R.string.back);
		// With a campus already chosen and no map launch flag, this jumps straight to the map or
		// dining screen and finishes, but onCreate still runs to the end afterwards.
		if (PushNotificationStateStore.selectedCampus != null && !launchedFromMap)
		{
			bannerTitle = getIntent().getStringExtra("com.dub.app.banner_title");
			if (getIntent().getBooleanExtra("com.dub.app.map_dining", false))
				launchDiningScreen();
			else
				launchMapScreen();
		}
		// Must come before setContentView, because Android rejects window features requested after
		// the content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_campus);

		bannerTitle = getIntent().getStringExtra("com.dub.app.banner_title");

		if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent()))
		{
			// Held for the life of this detail screen; onDestroy releases it under the same
			// condition.
			TabletHelper.getInstance().acquire();
			setupActionHeader(getString(R.string.choose_campus_title), getString(R.string.close), this);
		}
		else
			setupActionHeader(getString(R.string.choose_campus_title), leftButtonText, this);

		adapter = new CampusListAdapter();
		setListAdapter(adapter);
		// Loads only when the shared list is empty, so campuses fetched earlier are reused without
		// reloading.
		if(PushNotificationStateStore.campuses.size() == 0)
			(new CampusLoadTask(this)).execute();

		getListView().setOnItemClickListener(this);
		// Hides the empty view so no empty message shows while the first load runs; this assumes
		// the list has an empty view set.
		getListView().getEmptyView().setVisibility(View.GONE);

		View container = findViewById(R.id.tablet_modal_frame);
		View content = findViewById(R.id.tablet_modal_content);

		if (container != null && content != null)
		{
			// Giving the content its own listener makes it consume taps. Its id matches no case in
			// onClick, so only taps on the surrounding frame close the modal.
			container.setOnClickListener(this);
			content.setOnClickListener(this);
		}
		// A rating dialog that is still open is dismissed and reopened with this activity as its
		// host.
		if (AppRater.dialogShowing && AppRater.currentDialog != null && AppRater.currentDialog.isShowing())
		{
			AppRater.currentDialog.dismiss();
			AppRater.showReviewDialog(this);
		}
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (TabletHelper.isTablet(this) && TabletHelper.isDetailScreen(getIntent()))
			TabletHelper.getInstance().release();
	}

	@Override
	public void onDismiss(DialogInterface dialog)
	{
		// Closes the screen once the load-error dialog is dismissed, except in tablet layout.
		if (!isTabletLayout())
			finish();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
	{
		// The position indexes campuses directly, the same list the adapter reads, so
		// both must stay in step.
		PushNotificationStateStore.selectedCampus = PushNotificationStateStore.campuses.get(position);
		// The course collections are emptied on every selection, so they hold nothing built for a
		// previous campus.
		PushNotificationStateStore.sortedCourseSet.clear();
		PushNotificationStateStore.courseLookup.clear();
		PushNotificationStateStore.sortedCoursesByName.clear();
		// Stores the chosen campus's data in PropertyStore under a fixed key.
		PropertyStore.getInstance().setTable("com.dub.app.map_campus_selected", PushNotificationStateStore.selectedCampus.getData());
		if (getIntent().getBooleanExtra("com.dub.app.map_dining", false))
			launchDiningScreen();
		else
			launchMapScreen();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// A long press on the menu key is consumed and does nothing; other keys get the default
		// handling.
		if ((keyCode == KeyEvent.KEYCODE_MENU) && (event.isLongPress()))
			return true;
		else
			return super.onKeyDown(keyCode, event);

	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void startActivity(Intent intent)
	{
		// Every startActivity call from this screen, including the phone path of the launch
		// methods, is routed through the side-bar activity when one is registered, tagged with
		// routeViaSideBar.
		if (PushNotificationStateStore.sideBarActivity != null)
		{
			intent.putExtra("routeViaSideBar", true);
			PushNotificationStateStore.sideBarActivity.startRoutedActivity(intent);
		}
		else
			super.startActivity(intent);
	}

	/**
	 * Reads the shared campus list on every call instead of holding a copy; item ids are just
	 * positions.
	 */
	private class CampusListAdapter extends BaseAdapter
	{
		@Override
		public int getCount()
		{
			return PushNotificationStateStore.campuses.size();
		}

		@Override
		public Object getItem(int position)
		{
			return PushNotificationStateStore.campuses.get(position);
		}

		@Override
		public long getItemId(int position)
		{
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			if (view == null)
			{
				LayoutInflater inflater = LayoutInflater.from(CampusScreen.this);
				view = inflater.inflate(R.layout.widget_list_item_6, null);
				// Padding is set in pixels and only when a row is first inflated; recycled rows
				// keep it, while their text is reset on every call.
				view.setPadding(10, 20, 30, 20);
			}

			TextView tv = (TextView)view.findViewById(R.id.list_text_id);
			VCardEntry contact = PushNotificationStateStore.campuses.get(position);
			tv.setText(contact.getFormattedName());

			return view;
		}
	}
}
