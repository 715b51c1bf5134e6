package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import com.renrilor.south.florida.mobile.campuslife.CommonUtil;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;

/**
 * Hosts the thumbnail grid in R.id.list and handles its header: navigation and back controls
 * finish the screen, refresh makes the grid reload with its cache cleared, and the options menu is
 * rebuilt from the grid fragment each time it opens.
 */
public class ImagesScreen extends FragmentActivity implements DialogInterface.OnDismissListener, View.OnClickListener {

    @Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.action_header_navigation_id || id == R.id.header_button_left_id) {
			finish();
		}
		else if (id == R.id.header_refresh_view_id) {
			ImageGridFragment fragment = (ImageGridFragment) getSupportFragmentManager().findFragmentById(R.id.list);
			if (fragment != null)
			{
				// Passing true unpauses the loader and clears the thumbnail cache before fetching.
				fragment.loadImages(true);
			}
		}
	}

	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.screen_images);

        String title = getIntent().getStringExtra("com.dub.app.banner_title");
		if (title == null)
			title = getString(R.string.images);
		// The compact layout gets the plain header; otherwise an action header whose button reads
		// "home".
		if (shouldUseCompactLayout())
			setupHeader(title, this);
		else
			setupActionHeader(title, getString(R.string.home), this);
		setHeaderButtonsVisible(false, true, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        ImageGridFragment listFragment = (ImageGridFragment) getSupportFragmentManager().findFragmentById(R.id.list);
		if (listFragment != null) {
            listFragment.onCreateOptionsMenu(menu, getMenuInflater());
		}
		return true;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Dismissing the error dialog closes the screen, except in compact or feed layouts.
		if (!shouldUseCompactLayout() && !CommonUtil.isFeedLayout(ImagesScreen.this))
			finish();
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Clearing first keeps the fragment's refresh item from being added again on each opening.
		menu.clear();
		return onCreateOptionsMenu(menu);
	}
}
