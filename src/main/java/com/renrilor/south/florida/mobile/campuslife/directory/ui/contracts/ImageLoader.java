/*
 * Contract for loading an image from a URL into an ImageView.
 */
package com.renrilor.south.florida.mobile.campuslife.directory.ui.contracts;

import android.widget.ImageView;

public interface ImageLoader {
    void loadImage(String baseUrl, ImageView imageView);
}
