/*
 * Shows an image attachment. onCreate reads the "url" extra, shows a spinner and runs
 * ImageLoadTask on TaskExecutor's executor. The task decodes off the main thread, first reading
 * only the image bounds, then decoding with a sample size that shrinks images over a 10 * 1024 *
 * 1024 pixel budget. onPostExecute passes the drawable, or null on failure, to the callback. The
 * callback hides the spinner and sets the image only when one was loaded.
 */
package com.renrilor.south.florida.mobile.campuslife.email.ui.media;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.renrilor.south.florida.mobile.campuslife.TaskExecutor;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Updatable;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.directory.R;
import com.renrilor.south.florida.mobile.campuslife.ui.FragmentActivity;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class EmailPhotoViewerActivity extends FragmentActivity {
    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_viewer);
        Intent intent = getIntent();
        String imageUrl = intent.getStringExtra("url");
        ImageView imageView = findViewById(R.id.main_image_view);
        ProgressBar progressBar = findViewById(R.id.progress_bar);

        progressBar.setVisibility(View.VISIBLE);

        // The task runs on TaskExecutor's executor rather than AsyncTask's default one; the
        // callback runs on the main thread through onPostExecute.
        new ImageLoadTask(imageUrl, new Updatable<Drawable>() {
            @Override
            public void reset() {

            }

            @Override
            public void setData(Drawable drawable) {
                // The spinner is hidden on success and failure alike; on failure the view keeps
                // whatever the layout gave it.
                progressBar.setVisibility(View.GONE);
                if (drawable != null) {
                    imageView.setImageDrawable(drawable);
                }
            }
        }).executeOnExecutor(TaskExecutor.getExecutor());
        setResult(200, getIntent());
    }

    private static class ImageLoadTask extends AsyncTask<Void, Void, Drawable> {
        private String url;
        private Updatable<Drawable> callback;

        ImageLoadTask(String imageUrl, Updatable<Drawable> onDrawableLoadedCallback) {
            url = imageUrl;
            callback = onDrawableLoadedCallback;
        }

        /**
         * Returns the largest power-of-two sample size for which both halved
         * dimensions of the image stay at or above the target dimensions.
         */
        private static int calculateInSampleSize(BitmapFactory.Options options, int targetWidth, int targetHeight) {
            final int height = options.outHeight;
            final int width = options.outWidth;
            // A sample size of 1 means full resolution; images already within both targets keep
            // it.
            int result = 1;

            if (height > targetHeight || width > targetWidth) {
                // calculate the biggest sample size that is a power of two that will
                // keep both width and height over target dimension.
                final int halfHeight = height / 2;
                final int halfWidth = width / 2;

                while (halfHeight / result >= targetHeight && halfWidth / result >= targetWidth){
                    result *= 2;
                }
            }

            return result;
        }

        /**
         * Returns null when url is null, when the content is not found, or when decoding yields no
         * bitmap; the callback treats null as nothing to show.
         */
        protected Drawable loadImage(Void... voids) {
            if (url == null) {
                return null;
            }

            final Context ctx = Main.getAppContext();
            final Uri uri = Uri.parse(url);
            // maximum of 10 * 1024 * 1024 pixels
            final int maxPixels = 10 * 1024 * 1024;
            InputStream inputStream = null;
            try {
                inputStream = ctx.getContentResolver().openInputStream(uri);
                BitmapFactory.Options options = new  BitmapFactory.Options();

                // first, read the image without loading it into memory.
                options.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, only outWidth and outHeight are filled in and no
                // bitmap is built, but the stream is consumed, so it is reopened below.
                BitmapFactory.decodeStream(inputStream, null, options);

                // if the image contains more pixels than the maximum supported, configure
                // inSampleSize to downscale the image before loading it into memory.
                int pixels = options.outHeight * options.outWidth;

                if (pixels > maxPixels) {
                    // downscale by a given sample size
                    int sampleSize = (int) Math.ceil((double) pixels / maxPixels);
                    options.inSampleSize = calculateInSampleSize(options, (options.outWidth/sampleSize), (options.outHeight/sampleSize));
                }
                // The bounds-only stream is closed here, and the finally block closes the stream
                // opened next.
                Util.closeQuietly(inputStream);

                // reopen the stream to read the image from the beginning.
                options.inJustDecodeBounds = false;
                inputStream = ctx.getContentResolver().openInputStream(uri);

                // BitmapFactory returns null for data it cannot decode, which falls through to the
                // final return null.
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                if (bitmap != null) {
                    Resources res = ctx.getResources();
                    return new BitmapDrawable(res, bitmap);
                }
            } catch(FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                Util.closeQuietly(inputStream);
            }
            return null;
        }

        protected void onImageLoaded(Drawable img) {
            if (callback != null) {
                callback.setData(img);
            }
        }

        @Override
        protected Drawable doInBackground(Void[] params) {
            return loadImage(params);
        }

        @Override
        protected void onPostExecute(Drawable res) {
            onImageLoaded(res);
        }
    }
}
