/*
 * Loads a bitmap from a URL and shows it in an optional ImageView. loadBitmap first looks in the
 * shared bitmapCache under the exact url string. On a miss it fetches the bytes, with credentials
 * if auth is required, and decodes them either downsampled to width and height or at full size.
 * Only successful decodes are cached. onPostExecute passes the result to showBitmap, which sets it
 * on the view when there is one.
 */
package com.renrilor.south.florida.mobile.campuslife.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.campus.app.AppConfig;
import com.c.a.courses.AuthCredentials;
import com.c.a.courses.BinaryModel;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.BitmapSampler;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;

/**
 * Results are cached under the untrimmed url, while the request itself uses the trimmed one.
 */
public class ImageTask extends GenericTask {
    private ImageView imageView;
    private String url;
    private boolean authenticated;
    private boolean scale;
    private int width;
    private int height;

    /**
     * The context is ignored and imageView stays null, so this form only fills the cache.
     */
    public ImageTask(Context ctx, String url, int width, int height, boolean requiresAuth, boolean scale) {
        this.url = url;
        this.authenticated = requiresAuth;
        this.scale = scale;
        this.width = width;
        this.height = height;
    }

    public ImageTask(ImageView view, String url, int width, int height, boolean requiresAuth, boolean scale) {
        this.imageView = view;
        this.url = url;
        this.authenticated = requiresAuth;
        this.scale = scale;
        this.width = width;
        this.height = height;
    }

    protected Bitmap loadBitmap(Object... params) {
        Bitmap bmp = PushNotificationStateStore.bitmapCache.get(url);

        if (bmp == null && !CommonUtils.isBlank(url)) {
            String serviceUrl = url.trim();

            Request request = new Request(serviceUrl);
            request.setFollowRedirects(true);

            if (authenticated) {
                AuthCredentials authCredentials = AuthCredentials.getInstance();
                request.setCallback(authCredentials);
            }

            request.setBufferSize(2007);
            // The timeout is twice the base value, shorter than the triple timeout used by the
            // other tasks.
            Response response = ResponseStatus.fetchResponse(request, AppConfig.BASE_TIMEOUT * 2L);

            if (response != null) {
                BinaryModel model = BinaryModel.wrap(response.getModel());
                if (model != null) {
                    byte[] imgBytes = model.getData();
                    if (scale) {
                        bmp = BitmapSampler.decodeSampledByteArray(imgBytes, width, height);

                    } else {
                        // decodeByteArray returns null for bytes it cannot decode, and such a
                        // result is not cached.
                        bmp = BitmapFactory.decodeByteArray(imgBytes, 0, imgBytes.length);
                    }
                    // Failures are not cached, so a later call with the same URL tries the fetch
                    // again.
                    if (bmp != null) {
                        PushNotificationStateStore.bitmapCache.put(url, bmp);

                    }
                }
            }
        }
        return bmp;
    }

    protected void showBitmap(Bitmap bmp) {
        super.onPostExecute(bmp);
        if (imageView != null) {
            // A null bitmap from a failed load clears whatever image the view was showing.
            imageView.setImageBitmap(bmp);
        }
    }

    @Override
    protected void onPostExecute(Object o) {
        showBitmap((Bitmap) o);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return loadBitmap(params);
    }
}
