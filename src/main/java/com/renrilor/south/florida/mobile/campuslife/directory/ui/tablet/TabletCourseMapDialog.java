/*
 * Shows class or building locations as markers on a Google Map in a tablet dialog. onCreate
 * collects the entries to show into classes: from a JSON object in the intent, or by matching the
 * selected course's building name, then its building id, against the entries cached for the term.
 * It then sets up the header and the map fragment and requests the map asynchronously. onMapReady
 * stores the map and calls addMarkers, whose MapBoundsTask turns optionsToCourse into markers
 * recorded in markerToCourse and moves the camera to fit them. The refresh button clears
 * PushNotificationStateStore.sortedCoursesByTerm and runs CourseLoadTask, which rebuilds it and
 * adds markers again. An info-window tap opens the building detail screen for that marker's entry.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.tablet;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.Courses.CourseEntry;
import com.c.a.courses.JsonRecord;
import com.c.a.courses.RoomLocation;
import com.c.a.courses.SectionMeetings;
import com.c.a.courses.SectionMeetings.SectionMeeting;
import com.c.a.courses.VCard.VCardEntry;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.SortUtils;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.model.MenuCache;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.BuildingDetailScreen;
import com.renrilor.south.florida.mobile.campuslife.tasks.BuildingsFetchTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.MarkerBuildTask;
import com.renrilor.south.florida.mobile.campuslife.ui.MapActivity;
import com.renrilor.south.florida.mobile.campuslife.widgets.MapInfoWindowAdapter;
import com.renrilor.south.florida.mobile.campuslife.widgets.PopupMenu;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class TabletCourseMapDialog extends MapActivity implements View.OnClickListener, GoogleMap.OnInfoWindowClickListener,
		OnMapReadyCallback {

	/**
	 * Null until onMapReady; isMapReady and the null checks below guard every use before that.
	 */
	private GoogleMap map = null;
	/**
	 * Handed to MarkerBuildTask. Cleared in onCreate and before each marker build in
	 * MapBoundsTask.onPreExecute.
	 */
	private Map<MarkerOptions, VCardEntry> optionsToCourse = new HashMap<MarkerOptions, VCardEntry>();
	/**
	 * Rebuilt from optionsToCourse in pinIcon and read in onInfoWindowClick to find the entry
	 * behind a tapped marker.
	 */
	private Map<Marker, VCardEntry> markerToCourse = new HashMap<Marker, VCardEntry>();

	/**
	 * Ordered by KeyComparator, so entries the comparator treats as equal are kept only once.
	 */
	private TreeSet<VCardEntry> classes;
	private SupportMapFragment mapFragment;

	private static class CourseLoadTask extends BuildingsFetchTask {

		private TabletCourseMapDialog dialog;
		private boolean showProgress;

		public CourseLoadTask(TabletCourseMapDialog dialog, boolean showProgress) {
			super(dialog);
			this.dialog = dialog;
			this.showProgress = showProgress;
		}

		@Override
		protected Map<String, TreeSet<VCardEntry>> loadBuildings(Object... params) {
			Map<String, TreeSet<VCardEntry>> map = super.loadBuildings(params);
			if (PushNotificationStateStore.sortedCoursesByTerm.size() == 0
					&& !MenuCache.isCacheEmpty()) {
				// Every cached key gets an empty set first, so terms with no matching building
				// still have an entry.
				List<String> candidates = MenuCache.listKeys();
				for (String cand : candidates) {
					PushNotificationStateStore.sortedCoursesByTerm.put(cand, new TreeSet<VCardEntry>(
							new SortUtils.KeyComparator()));
				}
				for (String term : candidates) {
					if (CommonUtils.isBlank(term)) {
						continue;
					}
					TreeSet<VCardEntry> courses = PushNotificationStateStore.sortedCoursesByTerm.get(term);
					List<CourseEntry> entries = MenuCache.getEntries(term);
					if (entries == null)
						continue;

					for (CourseEntry entry : entries) {
						SectionMeetings sm = entry.getMeetings();
						if (sm == null)
							continue;
						SectionMeeting[] meetings = sm.getSectionMeetings();
						if (meetings == null) {
							continue;
						}

						for (int i = 0; i < meetings.length; i++) {
							RoomLocation rl = meetings[i].getLocation();
							if (rl != null) {
								String buildId = rl.getBuildingId();
								if (buildId != null) {
									// The labeled break ends the search across all groups at the
									// first match, so each meeting adds at most one entry. For
									// example, building id "12" adds only the first entry found
									// with X-D-BLDG-ID "12". The comparison here is
									// case-sensitive.
									keyLoop: for (String key : map.keySet()) {
										TreeSet<VCardEntry> temp = map.get(key);
										if (temp == null)
											continue;
										VCardEntry[] candEntries = temp.toArray(new VCardEntry[0]);
										for (int m = 0; m < candEntries.length; m++) {
											String curId = candEntries[m].getString("X-D-BLDG-ID");
											if (!CommonUtils.isBlank(curId)
													&& curId.equals(buildId)) {
												if (!courses.contains(candEntries[m])) {
													courses.add(candEntries[m]);
												}
												break keyLoop;
											}
										}
									}

								}
							}
						}
					}
				}
			}
			return map;
		}

		/**
		 * Runs on the UI thread from onPostExecute; it hides the progress indicator and rebuilds
		 * the markers.
		 */
		protected void onCoursesLoaded(Map<String, TreeSet<VCardEntry>> result) {
			dialog.setProgressVisible(false);
			dialog.addMarkers();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return loadBuildings(params);
		}

		@Override
		protected void onPostExecute(Object result) {
			onCoursesLoaded((Map) result);
		}

		@Override
		protected void onPreExecute() {
			dialog.setProgressVisible(true);

		}

	}

	private static class MapBoundsTask extends MarkerBuildTask {

		protected TabletCourseMapDialog dialog;

		public MapBoundsTask(TabletCourseMapDialog dialog) {
			super(dialog.optionsToCourse);
			this.dialog = dialog;
		}

		/**
		 * Adds one marker per option and maps each marker to its entry. It then builds the bounds
		 * from the builder the background work returned. The camera move waits for the map-loaded
		 * callback because newLatLngBounds needs the map laid out. More than one marker fits the
		 * bounds with 50 px padding; otherwise the camera zooms to 17 on the bounds' centre. Any
		 * exception is only logged.
		 */
		public void pinIcon(LatLngBounds.Builder boundsBuilder) {
			try {
				dialog.markerToCourse.clear();
				for (MarkerOptions next : dialog.optionsToCourse.keySet()) {
					Marker atom = dialog.map.addMarker(
							next);

					dialog.markerToCourse.put(atom, dialog.optionsToCourse
							.get(next));
				}

				dialog.mapFragment.getView();
				final LatLngBounds bounds = boundsBuilder.build();
				dialog.map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
					@Override
					public void onMapLoaded() {
						CameraUpdate upd;

						if (dialog.markerToCourse.size() > 1) {
							upd = CameraUpdateFactory.newLatLngBounds(bounds, 50);
						} else {
							upd = CameraUpdateFactory.newLatLngZoom(bounds.getCenter(), 17f);
						}

						dialog.map.moveCamera(upd);
					}
				});

			} catch (Exception e) {
				com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
			}
		}

		@Override
		public void onPostExecute(Object result) {
			pinIcon((LatLngBounds.Builder) result);
		}

		@Override
		protected void onPreExecute() {
			// Clears the old markers and options first, so repeated addMarkers calls do not stack
			// markers.
			if (dialog.isMapReady()) {
				dialog.map.clear();
			}
			dialog.optionsToCourse.clear();
		}

	}

	/**
	 * The three map-type labels come back to onClick as the tag of a popup_list_item_id view and
	 * are compared against the same strings.
	 */
	private void showMapTypeMenu(View anchor) {
		headerBar = PopupMenu.create(this);
		List<String> mapTypes = new ArrayList<String>();
		mapTypes.add(getString(R.string.courses_map_normal_option));
		mapTypes.add(getString(R.string.courses_map_satellite_option));
		mapTypes.add(getString(R.string.courses_map_hibrid_option));

		String[] items = mapTypes.toArray(new String[] {});

		headerBar.setItems(items);
		headerBar.showWithOffset(anchor);
	}

	/**
	 * The task runs on the thread pool executor, while the map type is reset to normal right away.
	 * It is called from onMapReady and again after CourseLoadTask finishes.
	 */
	private void addMarkers() {
		new MapBoundsTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new TreeSet[] { classes });
		if (map != null) {
			if(Util.hasLocationPermission(this)) {
				map.setMyLocationEnabled(false);
			}
			map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		}
	}

	private boolean isMapReady() {
		return (map != null);
	}

	/**
	 * Clears the shared term cache so that CourseLoadTask's fill condition holds, then reloads
	 * with progress shown.
	 */
	public void reloadCourses() {
		PushNotificationStateStore.sortedCoursesByTerm.clear();
		if (map != null) {
			map.clear();
		}
		new CourseLoadTask(this, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// A map delivered after the dialog started finishing is ignored.
		if (isFinishing()) {
			return;
		}
		map = googleMap;
		map.setInfoWindowAdapter(new MapInfoWindowAdapter(getLayoutInflater()));
		map.setOnMarkerClickListener((GoogleMap.OnMarkerClickListener) this);
		map.setOnInfoWindowClickListener((GoogleMap.OnInfoWindowClickListener) this);
		map.setOnMarkerDragListener((GoogleMap.OnMarkerDragListener) this);
		map.setContentDescription("Map");
		// An initial wide view at zoom 4 is shown until MapBoundsTask moves the camera onto the
		// markers.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(38.887563, -77.019929), 4f));
		addMarkers();
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Markers without a recorded entry are ignored. Otherwise the entry is stored in
		// PushNotificationStateStore.selectedBuilding, and the detail screen is started in
		// wide-screen mode through StartActivityTask.
		try {
			VCardEntry entry = markerToCourse.get(marker);
			if (entry != null) {
				PushNotificationStateStore.selectedBuilding = entry;

				Intent classIntent = new Intent(this, BuildingDetailScreen.class);
				classIntent.putExtra("com.dub.app.class.wideScreenMode", true);
				new MapActivity.StartActivityTask(this, classIntent)
						.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void) null);
				Analytics.getInstance().trackEvent(Analytics.BUILDING_DETAIL_EVENT);

			}
		} catch (Exception e) {
			com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
		}
	}

	@Override
	public boolean onMarkerClick(Marker marker) {
		// Returning false leaves the map's default marker-click handling in place.
		return false;
	}

	@Override
	public void onAttachedToWindow() {
		// The fragment is resumed here if it is not already resumed.
		if (mapFragment != null && !mapFragment.isResumed()) {
			mapFragment.onResume();
		}
		super.onAttachedToWindow();
	}

	public void onClearMap(View view) {
		if (!isMapReady())
			return;
		map.clear();
	}

	
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.action_header_navigation_id:
		case R.id.header_button_left_id:
		case R.id.tablet_modal_frame: {
			finish();
			break;
		}
		case R.id.header_refresh_view_id: {
			// Refresh is ignored while the progress indicator shows, so loads do not overlap.
			if (!isProgressShowing()) {

				reloadCourses();
			}
			break;
		}

		case R.id.header_overflow_view_id: {
			showMapTypeMenu(view);

			break;
		}
		case R.id.popup_list_item_id:

			if (headerBar.isShowing()) {
				headerBar.dismiss();
			}
			hideKeyboard();
			// The popup item's tag is matched case-insensitively against the menu labels, and a
			// missing map makes the choice a no-op.
			String mapType = (String) view.getTag();
			if (mapType.equalsIgnoreCase(getString(R.string.courses_map_normal_option))) {
				if (map != null) {
					map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				}
			} else if (mapType.equalsIgnoreCase(getString(R.string.courses_map_satellite_option))) {
				if (map != null) {
					map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				}
			} else if (mapType.equalsIgnoreCase(getString(R.string.courses_map_hibrid_option))) {
				if (map != null) {
					map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				}
			}

			break;

		case R.id.header_optional_view_id:

			if(map!=null) {

				// With location permission this toggles the my-location layer. Without it, fine
				// location is requested with code 204, which onRequestPermissionsResult answers by
				// toggling the layer.
				if(Util.hasLocationPermission(this)) {
					if (map.isMyLocationEnabled()) {
						map.setMyLocationEnabled(false);
					} else {
						map.setMyLocationEnabled(true);
					}
				} else {
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
							204);
				}
			}
			break;

		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_courses_map);
		// A blank or missing "title" extra becomes "", which is used both as the cache key and as
		// the fallback name.
		String term = getIntent().getStringExtra("title");
		if (CommonUtils.isBlank(term)) {
			term = "";
		}
		classes = new TreeSet<VCardEntry>(new SortUtils.KeyComparator());
		String className = null;
		VCardEntry entry = null;
		String objectString = getIntent().getStringExtra(
				"com.dub.app.class.object");
		// The class object extra is tried first, then the map object extra.
		if (CommonUtils.isBlank(objectString)) {
			objectString = getIntent().getStringExtra(
					"com.dub.app.map.object");
		}
		
		if (!CommonUtils.isBlank(objectString)) {
			try {
				// A parse failure is only logged, which leaves classes empty.
				entry = new VCardEntry(new JsonRecord(objectString).getData());
				if (entry != null) {
					classes.add(entry);
				}
			} catch (Exception e) {
				com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
			}
		} else {
			
			// The building name comes from the first meeting of the selected course, when that
			// meeting has a location.
			if(PushNotificationStateStore.selectedCourseEntry!=null){
				SectionMeetings sm = PushNotificationStateStore.selectedCourseEntry.getMeetings();
				if (sm != null && sm.getSectionMeetings().length>0
						&& sm.getSectionMeetings()[0].getLocation() != null) {
					className = PushNotificationStateStore.selectedCourseEntry.getMeetings().getSectionMeetings()[0].getLocation()
							.getBuildingName();
				}
			}

			if (CommonUtils.isBlank(className)) {
				className = term;
			}
			String title = getString(R.string.map);
			if (!CommonUtils.isBlank(className)) {
				title = getString(R.string.map) + ": " + className;
			}
			TreeSet<VCardEntry> entries = PushNotificationStateStore.sortedCoursesByTerm.get(term);
			if (entries != null) {
				// Matching is by substring of the entry name. If className ends up "" (blank term
				// and no building name), every entry for the term matches and all of them are
				// shown.
				for (VCardEntry next : entries) {
					if (next.getName().contains(className)) {
						classes.add(next);
					}
				}

				// Falls back to building ids compared case-insensitively. If no building id was
				// found, equalsIgnoreCase(null) is false and nothing is added.
				if (classes.isEmpty()) {
					// investigate building id
					VCardEntry[] candEntries = entries.toArray(new VCardEntry[0]);
					// Uses the first meeting's building id when selectedCourseEntry provides one.
					String buildId = null;
					SectionMeetings fsm = PushNotificationStateStore.selectedCourseEntry == null ? null
							: PushNotificationStateStore.selectedCourseEntry.getMeetings();
					if (fsm != null && fsm.getSectionMeetings().length > 0
							&& fsm.getSectionMeetings()[0].getLocation() != null) {
						buildId = fsm.getSectionMeetings()[0].getLocation().getBuildingId();
					}

					for (int i = 0; i < candEntries.length; i++) {
						String curId = candEntries[i].getString("X-D-BLDG-ID");
						if (!CommonUtils.isBlank(curId)
								&& curId.equalsIgnoreCase(buildId)) {
							if (!classes.contains(candEntries[i])) {
								classes.add(candEntries[i]);
							}
						}
					}
				}
			}

			// In this branch the header shows "Map" or "Map: name"; when an object was passed, the
			// header shows the term instead.
			term = title;

		}
		setupHeaderWithBack(term, getString(R.string.close), this);

		// The acquire happens only on a tablet detail screen, while onDestroy calls release
		// unconditionally.
		if (TabletHelper.isTablet(this)
				&& TabletHelper.isDetailScreen(getIntent())) {
			TabletHelper.getInstance().acquire();
		}

		setHeaderButtonsVisible(true, true, false, false);
		// When an object string was passed, the second header button is hidden again.
		if (objectString != null) {
			setHeaderButtonsVisible(true, false, false, false);
		}

		View so = findViewById(R.id.tablet_modal_frame);
		View sec = findViewById(R.id.tablet_modal_content);
		if (so != null && sec != null) {
			so.setOnClickListener(this);
			sec.setOnClickListener(this);
		}
		int overFlowColor = Style.getActionbarOverflowColor(this);
		// LightingColorFilter with an add of 0 multiplies each channel of the locate icon by the
		// overflow colour.
		LightingColorFilter overFlowFilter = new LightingColorFilter(
				overFlowColor, 0);
		ImageView floatingPos = (ImageView) findViewById(R.id.header_optional_view_id);
		Drawable myFabSrc = getResources().getDrawable(
				R.drawable.ic_action_locate);
		Drawable temp = myFabSrc;
		temp.setColorFilter(overFlowFilter);
		floatingPos.setImageDrawable(myFabSrc);
		floatingPos.setVisibility(View.VISIBLE);
		floatingPos.setOnClickListener(this);

		optionsToCourse.clear();
		mapFragment = ((SupportMapFragment) getSupportFragmentManager()
				.findFragmentById(R.id.courses_map_id));
		// The fragment gets onCreate manually here, and the activity forwards its pause, resume,
		// stop and low-memory calls below. getMapAsync later calls onMapReady.
		mapFragment.onCreate(savedInstanceState);
		mapFragment.getMapAsync(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		TabletHelper.getInstance().release();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();

		if (mapFragment != null) {
			mapFragment.onLowMemory();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (mapFragment != null) {
			mapFragment.onPause();
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		Log.e("TabletCourseMapScreen", "onRequestPermissionsResult : requestCode = "+requestCode);
		switch (requestCode) {
			case 204:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// Request 204 toggles the my-location layer only when the first result is
					// granted.
					if(map.isMyLocationEnabled()) {
						map.setMyLocationEnabled(false);
					} else {
						map.setMyLocationEnabled(true);
					}
				}
				return;
		}

	}

	public void onResetMap(View view) {
		if (!isMapReady())
			return;
		// Clears drawn markers only; markerToCourse keeps its entries until the next pinIcon.
		map.clear();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (mapFragment != null) {
			mapFragment.onResume();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (mapFragment != null) {
			mapFragment.onStop();
		}
	}

}
