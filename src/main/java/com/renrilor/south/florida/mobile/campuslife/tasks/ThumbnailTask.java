/*
 * Handles a finished image load for a home-screen launch item by marking its directory module as
 * downloaded and refreshing the view that shows it.
 */
package com.renrilor.south.florida.mobile.campuslife.tasks;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.renrilor.south.florida.mobile.campuslife.common.model.LaunchConfig;
import com.renrilor.south.florida.mobile.campuslife.common.util.HomeModuleManager;
import com.renrilor.south.florida.mobile.campuslife.directory.courses.DirectoryItem;
import com.renrilor.south.florida.mobile.campuslife.directory.ui.HomeScreen;

public class ThumbnailTask extends ImageTask {

	private LaunchConfig item;
	private HomeScreen activity;
	private HomeScreen.HomePagerAdapter adapter;
	private ViewGroup container;

	public ThumbnailTask(HomeScreen activity, LaunchConfig item, HomeScreen.HomePagerAdapter adapter, ViewGroup container) {
		super(activity, item.subtitle, 96, 96, false, true);
		this.item = item;
		this.activity = activity;
		this.adapter = adapter;
		this.container = container;
	}

	/**
	 * Does nothing once the activity is finishing. Otherwise it marks the directory module found
	 * by the item's iconUrl as downloaded, even when bmp is null, and redraws only when a bitmap
	 * arrived. It prefers the pager adapter and falls back to the adapter of a ListView container.
	 * Any exception, including one from an adapter that is not a BaseAdapter, is printed and
	 * swallowed.
	 */
	@Override
	protected void showBitmap(Bitmap bmp) {
		try {
			if (activity != null && activity.getApplicationContext() != null && !activity.isFinishing()) {
				DirectoryItem module = HomeModuleManager.findDirectoryModule(item.iconUrl);
				if (module != null)
					module.setImageDownloaded(true);

				if (bmp != null) {
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					} else if (container != null && (container instanceof ListView)) {
						((BaseAdapter) ((ListView) container).getAdapter()).notifyDataSetChanged();
					}
				}
			}
		} catch (Exception e) {
			com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
		}

	}

}
