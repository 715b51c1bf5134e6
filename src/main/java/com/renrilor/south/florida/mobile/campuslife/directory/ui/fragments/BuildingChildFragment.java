package com.renrilor.south.florida.mobile.campuslife.directory.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.VCard.VCardEntry;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.BuildingDetailScreen;

import java.util.List;

/**
 * One category tab of BuildingScreenNew: lists the buildings passed in the arguments under
 * "EXTRA_BUILDING_DETAIL_KEY", in the order given. A tap opens the building's detail screen.
 */
public class BuildingChildFragment extends Fragment implements View.OnClickListener {
	private VCardEntry[] buildings = new VCardEntry[0];

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args != null) {
			@SuppressWarnings("unchecked")
			List<VCardEntry> list = (List<VCardEntry>) args.getSerializable("EXTRA_BUILDING_DETAIL_KEY");
			if (list != null)
				buildings = list.toArray(new VCardEntry[0]);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView listView = new ListView(getActivity());
		listView.setAdapter(new BuildingsAdapter());
		return listView;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.list_item_id) {
			// The detail screen reads the selected entry from this shared static field.
			PushNotificationStateStore.selectedBuilding = (VCardEntry) v.getTag();
			startActivity(new Intent(getActivity(), BuildingDetailScreen.class));
			Analytics.getInstance().trackEvent(Analytics.EVENT_BUILDING_DETAIL);
		}
	}

	private class BuildingsAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return buildings.length;
		}

		@Override
		public Object getItem(int position) {
			return buildings[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = getActivity().getLayoutInflater().inflate(R.layout.widget_list_item, null);
				view.setOnClickListener(BuildingChildFragment.this);
				view.findViewById(R.id.list_item_text1_id).setVisibility(View.GONE);
			}
			TextView t = (TextView) view.findViewById(R.id.list_item_text2_id);
			t.setText(buildings[position].getName());
			view.setTag(buildings[position]);
			return view;
		}
	}
}
