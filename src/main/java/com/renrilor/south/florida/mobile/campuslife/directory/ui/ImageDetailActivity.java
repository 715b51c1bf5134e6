/*
 * Shows the photos of the shared gallery list full screen, one pager page per photo, starting at
 * the index passed in the launching intent. onCreate builds the header first. It then creates an
 * ImageLoader sized to half the screen's longer side, with its own "images" cache, and a pager
 * whose adapter reads the same list object the grid fills. Each page is an ImageDetailFragment
 * that fetches its bitmap through getImageLoader, so the loader is created before the adapter is
 * attached. The share button reads the URL from the current page's arguments and hands it to
 * ShareAppScreen by email or text.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.c.a.courses.Photos.Photo;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.TabletHelper;
import com.renrilor.south.florida.mobile.campuslife.common.events.IndexedIds;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.services.IntentHelper;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageCache;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageLoader;
import com.renrilor.south.florida.mobile.campuslife.widgets.GalleryViewPager;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Full-screen pager over the shared photo list in PushNotificationStateStore.galleryPhotos; the
 * grid screen fills that list and passes the start position as "com.dub.app.index".
 */
public class ImageDetailActivity extends FragmentActivity {
	/**
	 * Created in onCreate over the store's photo list; getCurrentFragment goes through it to find
	 * the photo on screen.
	 */
	private ImagePagerAdapter pagerAdapter;
	/**
	 * Assigned in onCreate and read by every ImageDetailFragment in its onActivityCreated; the
	 * lifecycle methods check it for null because it is unset before onCreate assigns it.
	 */
	private ImageLoader imageLoader;
	private ViewPager pager;

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	/**
	 * Picks the header style from the notifications flag: the action header with back, overflow
	 * and refresh icons when it is set, otherwise a plain back button carrying the given label.
	 */
	protected void setupHeader(String title, String buttonLabel, final android.view.View.OnClickListener buttonClickListener)
	{
		if (PushNotificationStateStore.isNotificationsEnabled) {
			setupActionHeader(title, buttonLabel, buttonClickListener);
		}
		else {
			setupBackHeader(title, buttonLabel, buttonClickListener);
		}
	}

	/**
	 * The adapter's getItem builds a new ImageDetailFragment from the photo at the pager's current
	 * position, so its arguments carry that photo's URL, which is all the share listener reads
	 * from it.
	 */
	public ImageDetailFragment getCurrentFragment()
	{
		return (ImageDetailFragment) pagerAdapter.getItem(pager.getCurrentItem());
	}

	void setupBackHeader(String title, String buttonLabel, final android.view.View.OnClickListener buttonClickListener)
	{
		// A missing header view or a failed cast is caught and logged here, so the screen still
		// opens with the header left as inflated.
		try
		{
			((TextView) findViewById(R.id.header_title_id)).setText(title);
			((TextView) findViewById(R.id.header_title_id)).setTextColor(Style.getTextBannerColor(this));
			Button headerButtonLeft = (Button) findViewById(R.id.header_button_left_id);
			headerButtonLeft.setText(buttonLabel);
			headerButtonLeft.setVisibility(View.VISIBLE);
			headerButtonLeft.setContentDescription(getString(R.string.talkback_global_back_button_string));

			// The listener passed from onCreate finishes the activity, so this button closes the
			// screen.
			headerButtonLeft.setOnClickListener(buttonClickListener);
		}
		catch(Exception err) {
			err.printStackTrace();
		}
	}

	void setupActionHeader(String title, String buttonLabel, final android.view.View.OnClickListener buttonClickListener)
	{
		try
		{
			((TextView) findViewById(R.id.header_title_id)).setText(title);
			((TextView) findViewById(R.id.header_title_id)).setTextColor(Style.getTextBannerColor(this));
			RelativeLayout actionHeader = (RelativeLayout) findViewById(R.id.action_header_navigation_id);
			actionHeader.setVisibility(View.VISIBLE);
			// The same listener is also set on the overflow and refresh icons below, so with the
			// listener from onCreate a tap on any of the three closes the screen.
			actionHeader.setOnClickListener(buttonClickListener);

			// Multiplying by the style color with nothing added tints each icon drawable toward
			// the overflow color.
			LightingColorFilter colorFilter = new LightingColorFilter(Style.getActionbarOverflowColor(this), 0);

			//setup back arrow
			ImageView headerIcon = (ImageView) findViewById(R.id.header_icon_view_id);
			Drawable drawable = getResources().getDrawable(R.drawable.ic_action_back);
			drawable.setColorFilter(colorFilter);
			headerIcon.setImageDrawable(drawable);
			headerIcon.setContentDescription(getString(R.string.talkback_global_back_button_string));

			//setup overflow (three vertical dots)
			LinearLayout frameOverflow = (LinearLayout) findViewById(R.id.header_overflow_id);
			frameOverflow.setVisibility(View.VISIBLE);
			ImageView headerOverflow = (ImageView) findViewById(R.id.header_overflow_view_id);
			drawable = getResources().getDrawable(R.drawable.icon_action_overflow);
			drawable.setColorFilter(colorFilter);
			headerOverflow.setImageDrawable(drawable);
			headerOverflow.setContentDescription(getString(R.string.talkback_global_menu_button_string));

			//setup refresh (refresh arrows)
			ImageView headerRefresh = (ImageView) findViewById(R.id.header_refresh_view_id);
			drawable = getResources().getDrawable(R.drawable.icon_action_refresh);
			drawable.setColorFilter(colorFilter);
			headerRefresh.setImageDrawable(drawable);
			headerRefresh.setContentDescription(getString(R.string.talkback_global_refresh_string));

			headerOverflow.setOnClickListener(buttonClickListener);
			headerRefresh.setOnClickListener(buttonClickListener);
		}
		catch(Exception err) {
			err.printStackTrace();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.screen_image_detail);

		// Tablets are held in landscape, turning only between the two landscape rotations by
		// sensor.
		if (TabletHelper.isTablet(this))
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		}

		String title = getIntent().getStringExtra("com.dub.app.banner_title");
		// The grid sends a null title, so pages opened from it show the default detail string.
		if (title == null)
			title = getString(R.string.detail);
		// May be null; the grid passes its host's banner title here so the back button names the
		// previous screen.
		String buttonLabel = getIntent().getStringExtra("com.dub.app.banner_button_label");
		setupHeader(title, buttonLabel,new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Fetch screen height and width to size the loaded images
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		final int height = displayMetrics.heightPixels;
		final int width = displayMetrics.widthPixels;
		// Example: a 1080 by 1920 display gives longest 1920, so the loader below decodes images
		// for a size of 960.
		final int longest = height > width ? height : width;

		// A cache named apart from the grid's "thumbs" cache, so full-size bitmaps and thumbnails
		// are stored separately.
		ImageCache.ImageCacheConfig cacheConfig = new ImageCache.ImageCacheConfig(this, "images");

		// Allow a quarter of memory cache to be used
		cacheConfig.setMemoryFraction(this, 0.25f);

		imageLoader = new ImageLoader(this, longest / 2); // set to half longest side
		imageLoader.addImageCacheToFragment(getSupportFragmentManager(), cacheConfig);
		imageLoader.setExitTasksEarly(false);
		// The zoomable image view sizes its image from a bitmap, not from the fade-in's drawable.
		imageLoader.setFadeIn(false);

		// Set up the pager and its adapter
		pagerAdapter = new ImagePagerAdapter(getSupportFragmentManager(), PushNotificationStateStore.galleryPhotos);
		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(pagerAdapter);
		pager.setPageMargin((int)getResources().getDimension(R.dimen.image_detail_pager_margin));
		// Keeps two pages on each side of the current one alive, so their images are already
		// loading before the user swipes to them.
		pager.setOffscreenPageLimit(2);

		// Set the current item based on the position extra
		final int extraCurrentItem = getIntent().getIntExtra("com.dub.app.index", -1);
		// -1 marks an absent extra, and the pager then stays on page 0. Example: tapping the
		// fourth thumbnail sends index 3 and the pager moves to the fourth photo.
		if (extraCurrentItem != -1) {
			pager.setCurrentItem(extraCurrentItem, true);
		}

		// Setup share button
		ImageButton shareButton = (ImageButton) findViewById(R.id.header_imagebutton_add_id);
		shareButton.setImageResource(R.drawable.ic_action_share);
		shareButton.setVisibility(View.VISIBLE);
		shareButton.setContentDescription(getString(R.string.talkback_share_button_string));
		// The listener uses its second argument only when the page on screen yields a blank URL.
		shareButton.setOnClickListener(new ShareClickListener(ImageDetailActivity.this, ""));
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (imageLoader != null) {
			// Closes the loader's cache without blocking the main thread once the activity is
			// destroyed.
			imageLoader.closeCacheAsync();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (imageLoader != null) {
	        imageLoader.setPauseWork(true);
	        imageLoader.setPauseWork(false);
		}
	}

    /**
     * EventBus delivers this on the main thread; the handler unregisters the activity from
     * IntentHelper, then forwards the event's index as the request code and its ids as the grant
     * results, with an empty permissions array.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onPermissionResultEvent(IndexedIds event){
      IntentHelper.unregisterActivity(this);
      onRequestPermissionsResult(event.index, new String[]{}, event.ids);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	  // Stub code
	}

	@Override
	public void onResume() {
		super.onResume();
		if (imageLoader != null) {
			// Lets queued image loads continue once the screen is back in the foreground.
			imageLoader.setPauseWork(false);
		}
	}

    /**
     * Shares the URL of the photo on screen: on phones it offers email or text in a dialog, on
     * tablets it goes straight to email.
     */
    private class ShareClickListener implements View.OnClickListener {

		private Activity activity = null;
		private boolean useDialog = true;
		private String fallbackUrl;

		ShareClickListener(Activity activity, String fallbackUrl)
		{
			this.activity = activity;
			// Decided once when the listener is built, not on each click.
			this.useDialog = !TabletHelper.isTablet(this.activity);
			this.fallbackUrl = fallbackUrl;
		}

		@Override
		public void onClick(View v) {

			// Get the url of the current image
			String url = null;
			// Only an ImageDetailActivity host can supply the current page; with any other
			// activity the URL stays null and the fallback is used.
			if (ImageDetailActivity.class.isInstance(activity))
			{
				final ImageDetailActivity imageActivity = (ImageDetailActivity)activity;
				final ImageDetailFragment frag = imageActivity.getCurrentFragment();
				if (frag != null)
				{
					Bundle args = frag.getArguments();
					if (args != null)
					{
						url = args.getString("com.dub.app.web_url");
					}
				}
			}

			// A null or blank URL, such as from a page built without arguments, is replaced by the
			// fallback.
			if (CommonUtils.isBlank(url))
				url = fallbackUrl;

			if (useDialog) {
				// Copied into a final local because the item callback below captures it.
				final String shareUrl = url;
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					builder.setTitle(activity.getString(R.string.share_gallery_img))
							.setNegativeButton(activity.getString(R.string.cancel), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.dismiss();
								}
							})
							.setItems(new String[]{activity.getString(R.string.email), activity.getString(R.string.text_string)}, (dialog, which) -> {
														 // Email, Text
														 if (which == 0) {ShareAppScreen.shareCampusImagesByEmail(activity, activity.getString(R.string.share_gallery_img), shareUrl); } else
														 {ShareAppScreen.shareCampusImages(activity, shareUrl);}

											 })
							.create()
							.show();
			}
			else {
				// Tablets skip the choice and share by email every time.
				ShareAppScreen.shareCampusImagesByEmail(activity, activity.getString(R.string.share_gallery_img), url);
			}
		}
    }

	/**
	 * Builds pages on demand from the photo list and tells the gallery pager which page's image
	 * view is in front.
	 */
	private class ImagePagerAdapter extends FragmentStatePagerAdapter {

		private List<Photo> items = new ArrayList<Photo>();

		ImagePagerAdapter(FragmentManager fm, List<Photo> photos) {
			super(fm);
			// Replaces the empty initial list with the caller's list, so both names refer to one
			// object.
			items = photos;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Fragment getItem(int position) {
			// The photo's URL and title travel in the fragment's arguments, which lets the state
			// adapter restore pages later.
			return ImageDetailFragment.newInstance(items.get(position));
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position, Object object) {
			// Hands the front page's TouchImageView to the GalleryViewPager through its touchImage
			// field; the cast requires the layout's pager view to be a GalleryViewPager.
			super.setPrimaryItem(container, position, object);
			final ImageDetailFragment fragment = (ImageDetailFragment) object;
			final GalleryViewPager pager = (GalleryViewPager) container;
			pager.touchImage = fragment.getImageView();
		}
	}
}
