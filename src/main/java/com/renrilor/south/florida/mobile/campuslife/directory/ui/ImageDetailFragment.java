/*
 * One page of the detail pager. newInstance packs a photo's URL and title into fragment arguments,
 * and onCreate reads them back. onCreateView finds the image and title views, then
 * onActivityCreated fills them and asks the host's ImageLoader for the bitmap, so the views must
 * exist before that step. onDestroy cancels any pending load for the image view and drops its
 * drawable.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.c.a.courses.Photos.Photo;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageLoader;
import com.renrilor.south.florida.mobile.campuslife.tasks.ImageRecycler;
import com.renrilor.south.florida.mobile.campuslife.widgets.TouchImageView;

public class ImageDetailFragment extends Fragment {
    private String url;
    private String title;
    private TouchImageView imageView;
    private ImageLoader imageLoader;
	private String loadedUrl;
	private TextView titleView = null;

    /**
     * A null photo yields a fragment with no arguments, so its url and title stay null; a photo
     * without a title stores an empty string instead.
     */
    public static ImageDetailFragment newInstance(Photo photo) {
		ImageDetailFragment imageFragment = new ImageDetailFragment();
		if (photo != null)
		{
			Bundle args = new Bundle();
			args.putString("com.dub.app.web_url", photo.getString("url"));
			String title = photo.getString("title") != null ? photo.getString("title") : "";
			args.putString("com.dub.app.banner_title", title);
			imageFragment.setArguments(args);
		}
		return imageFragment;
    }

	public TouchImageView getImageView() {
    	return imageView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        titleView.setText("" + title);
        
        if (title != null)
        	imageView.setContentDescription(title);

        // Loads only when hosted by ImageDetailActivity, whose onCreate creates the loader before
        // the pager adds pages.
        if (getActivity() instanceof ImageDetailActivity) {
        	imageLoader = ((ImageDetailActivity) getActivity()).getImageLoader();
        	imageLoader.loadImage(url, imageView);
        	// Records which URL this page's view was asked to show.
        	loadedUrl = url;
        }
 
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState);
        setHasOptionsMenu(true);
        Bundle args = getArguments();
        url = args != null ? args.getString("com.dub.app.web_url") : null;
        title = args != null ? args.getString("com.dub.app.banner_title") : null;
    }
 
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_image_detail, container, false);
        imageView = (TouchImageView) v.findViewById(R.id.imageView);
        titleView = (TextView) v.findViewById(R.id.frag_img_detail_title_id);
 
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling the pending work keeps a late load from writing into this page's view, and
        // clearing the drawable releases the bitmap it showed.
        if (imageView != null) {
        	ImageRecycler.cancelWork(imageView);
            imageView.setImageDrawable(null);
           }
    }

}
