package com.renrilor.south.florida.mobile.campuslife.tasks;

import android.content.Context;
import android.os.AsyncTask;

/**
 * An ImageLoader for screens that set it up in one step: a placeholder, whether decoded bitmaps
 * are kept in an ImageCache, then init. Downloads always go through the loader's disk cache.
 */
public class ImageFetcher extends ImageLoader {

    /**
     * True by default, so init adds the bitmap cache unless setCacheEnabled(false) was called
     * first.
     */
    private boolean cacheEnabled = true;

    public ImageFetcher(Context context, int reqWidth, int reqHeight) {
        super(context, reqWidth, reqHeight);
    }

    public void setPlaceholder(int resId) {
        setLoadingImage(resId);
    }

    /**
     * With false, init does not add the bitmap cache.
     */
    public void setCacheEnabled(boolean enabled) {
        // Only init reads this, so changing it after init has no effect.
        this.cacheEnabled = enabled;
    }

    public void init(Context context, ImageCache.ImageCacheConfig config) {
        if (cacheEnabled) {
            addImageCache(context, config);
        } else {
            // the loader's own download cache still has to be opened, off the main thread
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    initDiskCache();
                }
            });
        }
    }

    public void setPaused(boolean paused) {
        setPauseWork(paused);
    }

    public void shutdown() {
        closeCacheAsync();
    }
}
