package com.renrilor.south.florida.mobile.campuslife.email.view;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Html;
import android.util.Base64;

import com.c.a.courses.Response;
import com.renrilor.south.florida.mobile.campuslife.TaskExecutor;
import com.renrilor.south.florida.mobile.campuslife.Util;
import com.renrilor.south.florida.mobile.campuslife.common.interfaces.Updatable;
import com.renrilor.south.florida.mobile.campuslife.directory.Main;
import com.renrilor.south.florida.mobile.campuslife.email.PagedSource;
import com.renrilor.south.florida.mobile.campuslife.email.accounts.EmailAttachment;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * Provides an email version of Html.ImageGetter that loads images in the
 * background.
 *
 * Images are captured as levels on a level list drawable: level 0 holds the
 * placeholder image, level 1 the loaded image.  This allows us to set the
 * drawable bounds up front and to show the image after it loads.
 */
public class EmailImageGetter implements Html.ImageGetter {

    private Drawable placeholder;
    private PagedSource<Drawable> fetcher;
    /**
     * Running count of cid: sources seen by this getter, used as the fetcher page index; it never
     * resets, so one getter serves one message body.
     */
    private int cidIndex;


    public EmailImageGetter(Drawable placeholder,
                            PagedSource<Drawable> fetcher) {
        this.placeholder = placeholder;
        this.fetcher = fetcher;
    }


    @Override
    public Drawable getDrawable(String src) {
        Future<Response> response = null;

        if (src != null) {
            Uri srcUri = Uri.parse(src);
            if ("cid".equals(srcUri.getScheme())) {
                // cid: images are requested from the fetcher in the order
                // they appear, by a running index.
                if (fetcher != null) {
                    // The future is started here on the calling thread so requests go out in
                    // document order, before background decoding.
                    response = fetcher.loadPage(cidIndex);
                }
                // Counts even without a fetcher, so indices stay in step with the cid order.
                cidIndex++;
            }
        }

        // Level list, level 0 before it loads, level 1 after.
        //
        LevelListDrawable d = new LevelListDrawable();
        // Uses the placeholder size so layout has bounds before the image loads; placeholder must
        // be non-null.
        d.addLevel(0, 0, placeholder);
        d.setBounds(0, 0, placeholder.getIntrinsicWidth(), placeholder.getIntrinsicHeight());

        // A task is started even for null or non-cid sources; loadBitmap handles each case.
        new ImageLoadTask(src, d, response, fetcher).executeOnExecutor(TaskExecutor.getExecutor());
        return d;
    }



    /**
     * Loads one image and shows it in the level list drawable.
     */
    private static class ImageLoadTask extends AsyncTask<Object, Object, Bitmap> {

        private String url;

        private LevelListDrawable d;
        private Future<Response> future;
        private Updatable<Drawable> callback;


        ImageLoadTask(String url, LevelListDrawable drawable,
                      Future<Response> fx,
                      Updatable<Drawable> callback) {
            this.url = url;
            this.d = drawable;
            this.future = fx;
            this.callback = callback;
        }


        @Override
        protected Bitmap doInBackground(Object... args) {
            return loadBitmap(args);
        }


        /**
         * Reads the image from the attachment response for cid: sources, or
         * from the url otherwise, and decodes it.
         *
         * @param args unused task arguments
         * @return The decoded bitmap, or null if none could be loaded.
         */
        protected Bitmap loadBitmap(Object... args) {
            if (url == null) {
                return null;
            }

            InputStream is = null;
            try {
                // Fetched images are taken from the attachment's base64 content; other sources are
                // read straight from the URL.
                boolean isCidFormat = "cid".equals(Uri.parse(url).getScheme());

                if (isCidFormat) {
                    if (future != null) {
                        // Blocks this background thread until the attachment response arrives.
                        Response response = future.get();
                        // Only an HTTP 200 response is decoded; anything else yields no bitmap.
                        isCidFormat = response != null && response.getStatusCode() == 200;
                        if (isCidFormat) {
                            EmailAttachment a = new EmailAttachment(new JSONObject(response.getModel().toString()));
                            String content = a.getContent();

                            if (content != null) {
                                is = new ByteArrayInputStream(Base64.decode(content, Base64.DEFAULT));
                            }
                        }
                    }
                }
                else {
                    is = new URL(url).openStream();
                }

                if (is != null) {
                    return BitmapFactory.decodeStream(is);
                }
            }
            catch (Exception e) {
                // Any failure, including a decode or network error, ends in a null bitmap so the
                // placeholder stays.
                ThrowableExtension.printStackTrace(e);
            }
            finally {
                // Runs on every path, including when no stream was opened.
                Util.closeQuietly(is);
            }

            return null;
        }


        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before loading starts.
            if (callback != null) {
                callback.reset();
            }
        }


        @Override
        protected void onPostExecute(Bitmap b) {
            showBitmap(b);
        }


        protected void showBitmap(Bitmap b) {
            if (b != null) {
                // Add the loaded bitmap as level 1.
                //
                Drawable dImg = new BitmapDrawable(Main.getAppContext().getResources(), b);
                d.addLevel(1, 1, dImg);
                // The bounds change to the real bitmap size in pixels, e.g. 300 by 200, replacing
                // the placeholder size.
                d.setBounds(0, 0, b.getWidth(), b.getHeight());

                // And pick it to update the level in place.
                //
                d.setLevel(1);
            }
            if (callback != null) {
                // Called even on failure, so the callback always receives the drawable, showing
                // the placeholder if loading failed.
                callback.setData(d);
            }
        }

    }
}
