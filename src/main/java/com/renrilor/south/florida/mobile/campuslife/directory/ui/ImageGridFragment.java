/*
 * Shows the gallery's photos as a grid of square thumbnails and keeps the shared photo list that
 * the detail screen pages through. loadImages reads the feed URL and the "private" flag from the
 * profile config and starts an ImageLoadTask. The task replaces the shared list's contents and
 * notifies the adapter, which rebinds to that list on every notification. A global layout listener
 * works out the column count and row height once the grid has a width. A tap opens
 * ImageDetailActivity at the tapped index, routed through the side bar activity when one is set.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.campus.app.analytics.Analytics;
import com.c.a.courses.Photos.Photo;
import com.c.a.courses.PlistDict;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.ModuleConfig;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageCache;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageFetchTask;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageLoader;
import com.renrilor.south.florida.mobile.campuslife.widgets.DialogFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Thumbnail grid over the shared galleryPhotos list; a tap opens ImageDetailActivity at the same
 * index.
 */
public class ImageGridFragment extends Fragment implements AdapterView.OnItemClickListener {
	private ImageGridAdapter adapter;
	/**
	 * Static, so the adapter, the load task and the scroll listener all use one loader; each
	 * onCreate replaces it with a new one.
	 */
	public static ImageLoader imageLoader;
	/**
	 * Pixel sizes from dimension resources, used only for the column calculation.
	 */
	private int thumbSize;
	private int spacing;
	/**
	 * The header progress bar in the host's layout, found in onActivityCreated and shown or hidden
	 * by the load task.
	 */
	private ProgressBar progressBar = null;

	/**
	 * The refresh header control passes true, which unpauses the loader here and, as the task's
	 * showProgress flag, clears the thumbnail cache before fetching.
	 */
	protected void loadImages(boolean missedLastRefreshDate) {
    	PlistDict config = ModuleConfig.profileSettings.getResource();
		String url = (config != null) ? config.getString("url") : null;    		
    	
    	if (!CommonUtils.isBlank(url)) {
    		if (missedLastRefreshDate) {
    			if (imageLoader != null)
    				imageLoader.setPauseWork(false);
    		}

    		// The config is read again without a null check; reaching this point means the URL was
    		// not blank, so the config was not null.
    		String secureString = ModuleConfig.profileSettings.getResource().getString("private");
    		// Only a "private" value equal to "true", ignoring case, requests a secure fetch; a
    		// missing or other value does not.
    		boolean isSecure = false;
    		if (!CommonUtils.isBlank(secureString) && secureString.equalsIgnoreCase("true"))
    			isSecure = true;
    		
    		// The cast requires the host to be an ImagesScreen, which the task uses to show its
    		// error dialog.
    		new ImageLoadTask(url, missedLastRefreshDate, isSecure, adapter, (ImagesScreen)getActivity()).execute();
		}
	}
	
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		progressBar = (ProgressBar) (getActivity().findViewById(R.id.header_progress_id));
    	// Fetches only when the shared list is empty, so returning to the grid reuses the last
    	// results without a network call.
    	if (PushNotificationStateStore.galleryPhotos.isEmpty()) {
    			loadImages(false);
    	}
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The options menu exists only when the notification-style header is off, matching the
        // check in onCreateOptionsMenu.
        if (!PushNotificationStateStore.isNotificationsEnabled) {
        	this.setHasOptionsMenu(true);
        }
        thumbSize = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_size);
        spacing = getResources().getDimensionPixelSize(R.dimen.image_thumbnail_spacing);

        adapter = new ImageGridAdapter(getActivity());

        ImageCache.ImageCacheConfig cacheConfig = new ImageCache.ImageCacheConfig(getActivity(), "thumbs");

        // Allow a quarter of memory cache to be used
        cacheConfig.setMemoryFraction(getActivity(), 0.25f);

        // Starts at the thumbnail size; setRowHeight later resizes it to the measured row height.
        imageLoader = new ImageLoader(getActivity(), thumbSize);
        imageLoader.setLoadingImage(R.drawable.empty_photo);
        imageLoader.addImageCacheToFragment(getActivity().getSupportFragmentManager(), cacheConfig);

    }

    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (!PushNotificationStateStore.isNotificationsEnabled) {
            // add a refresh item
            MenuItem item = menu.add(Menu.NONE, Menu.FIRST + 99, Menu.NONE, R.string.refresh);
            item.setIcon( android.R.drawable.ic_popup_sync);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_images, container, false);
        final GridView gridView = (GridView) v.findViewById(R.id.gridView);
        gridView.setAdapter(adapter);
        gridView.setEmptyView(v.findViewById(R.id.frag_images_empty_id));
        gridView.setOnItemClickListener(this);
        gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int scrollState) {
				// Pauses loading during a fling and resumes it when the scroll slows or stops, so
				// rows flying past are not decoded.
				imageLoader.setPauseWork(scrollState == SCROLL_STATE_FLING);
			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// Stub code
			}
        });

        // Use the final width of the GridView to calculate the number of columns and the
        // column width, which is then used as the row height so the thumbnails are square.
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressWarnings("deprecation")
				@Override
                public void onGlobalLayout() {
                    // Runs until a column count has been stored; a zero result leaves the count at
                    // 0 so the next layout pass tries again.
                    if (adapter.getColumnCount() == 0) {
                        final int availableSpace = gridView.getWidth();
                        final int columnWidth = (thumbSize + spacing);
						// Example: a 1080 pixel grid with 200 pixel thumbnails and 16 pixel
						// spacing gives columns of 216, 5 columns, and rows of 1080 / 5 - 16 = 200
						// pixels.
						int numColumns = (int) Math.floor(
								availableSpace / columnWidth);

                        if (numColumns > 0) {
                            final int columnSpace = (availableSpace / numColumns) - spacing;
                            adapter.setColumnCount(numColumns);
                            adapter.setRowHeight(columnSpace);
                        }
                    }
                }
            });
 
        return v;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final Intent i = new Intent(getActivity(), ImageDetailActivity.class);
    	// A null title makes the detail screen fall back to its default title.
    	i.putExtra("com.dub.app.banner_title", (String) null);
    	i.putExtra("com.dub.app.banner_button_label", 
    			getActivity().getIntent().getStringExtra("com.dub.app.banner_title"));
        // The position is also the photo's index in the shared list, since the adapter's items are
        // that list.
        i.putExtra("com.dub.app.index", position);
        startActivity(i);
        Analytics.getInstance().trackEvent(Analytics.IMAGE_DETAIL_OPENED);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	// Any item reloads, since the refresh entry is the only one added; false neither unpauses
    	// the loader nor clears the cache.
    	loadImages(false);
        return true;
    }

    @Override
    public void onPause() {
        if (imageLoader != null) {
        	imageLoader.setPauseWork(true);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (imageLoader != null) {
        	imageLoader.setPauseWork(false);
        }
 
        if (adapter != null) {
            // Rebinds to the shared list, picking up results loaded while the grid was hidden.
            adapter.notifyDataSetChanged();
        }
    }

    private class ImageGridAdapter extends BaseAdapter {
        /**
         * Both stay 0 until the layout listener measures the grid.
         */
        private int rowHeight = 0;
        private int columnCount = 0;
        private List<Photo> items = new ArrayList<Photo>();
        private AbsListView.LayoutParams layoutParams;
        private final Context context;

        ImageGridAdapter(Context context) {
            this.context = context;
            layoutParams = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
        }

        public int getColumnCount() {
            return columnCount;
        }

        public Photo getItemAt(int position) {
            return items.get(position);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions; with hasStableIds true, the same position counts as the same item
            // across refreshes.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup container) {
        	ImageView imageView;
            if (convertView == null) {
                imageView = new ImageView(context);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(layoutParams);
            }
            else {
                imageView = (ImageView) convertView;
            }

            // A recycled view made before a row-height change still has the old height, so it
            // takes the current layout params.
            if (imageView.getLayoutParams().height != rowHeight) {
                // Make sure all views are square
                imageView.setLayoutParams(layoutParams);
            }

            Photo photo = getItemAt(position);
        	String title = photo.getString("title");
            if (title != null)
                imageView.setContentDescription(title);
            // The static loader fills the view without blocking, using its current size.
            imageLoader.loadImage(photo.getString("url"), imageView);
            return imageView;
        }

        void setRowHeight(int rowHeight) {
            // An unchanged height returns early, avoiding a needless redraw of every cell.
            if (rowHeight == this.rowHeight) {
                return;
            }

            this.rowHeight = rowHeight;
            layoutParams = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, this.rowHeight);
            // Later thumbnails are decoded at the new row height.
            imageLoader.setSize(rowHeight);
            notifyDataSetChanged();
        }

        public void setColumnCount(int columnCount) {
            this.columnCount = columnCount;
        }
        
        public void notifyDataSetChanged() {
        	// Each notification rebinds to the store's list, so the adapter never keeps its own
        	// copy.
        	items = PushNotificationStateStore.galleryPhotos;
        	super.notifyDataSetChanged();
        }
    }
    
    private class ImageLoadTask extends ImageFetchTask {

        private Dialog errorDialog;
        private ImageGridAdapter adapter = null;
        private ImagesScreen screen = null;

        public ImageLoadTask(String url, boolean showProgress, boolean secure, ImageGridAdapter adapter, ImagesScreen screen) {
            super(url, showProgress, secure);

            this.adapter = adapter;
            this.screen = screen;
            
            if (showProgress) {
            	// On a refresh the cached thumbnails are cleared so the images are fetched anew.
            	imageLoader.clearCacheAsync();
            }
        }

		protected void showImages(Photo[] photos) {
            progressBar.setVisibility(View.GONE);
            // A null result leaves the previous list and grid unchanged.
            if (photos != null) {
            	// Clearing and refilling in place keeps the one list object that the detail
            	// pager's adapter also holds.
            	PushNotificationStateStore.galleryPhotos.clear();
        	    PushNotificationStateStore.galleryPhotos.addAll(Arrays.asList(photos));
        	    adapter.notifyDataSetChanged();
            }
		}
        
        @Override
        protected void onPostExecute(Object result) {
        	showImages((Photo[]) result);
        }

		@Override
		protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
			super.onPreExecute();
		}

		@Override
		protected void onProgressUpdate(Object... progress) {
			// A null progress value signals a failed fetch; the dialog opens only if none is
			// showing and the screen is not finishing, and its dismissal reaches
			// ImagesScreen.onDismiss.
			if (progress == null) {
                if (errorDialog == null || !errorDialog.isShowing()) {
	                if (!screen.isFinishing()) {
		                errorDialog = DialogFactory.createTwoButtonDialog(
		                    screen,
		                    screen.getString(R.string.unable_images_msg),
		                    screen.getString(R.string.close),
		                    null,
		                    null);
		                errorDialog.setOnDismissListener(screen);
		                errorDialog.show();
                    }
                }
            }
		}

    }

	@Override
	public void startActivity(Intent intent) {
       // When a side bar activity is set, it receives the intent instead of a new activity being
       // started.
       if (PushNotificationStateStore.sideBarActivity != null) {
    	  PushNotificationStateStore.sideBarActivity.handleNewIntent(intent);     	   
    	} else {
    	  super.startActivity(intent);
    	}
	}
}
