package com.renrilor.south.florida.mobile.campuslife.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Bitmap cache with two levels: an in-memory LRU cache sized as a share of the app's memory, and
 * a DiskLruCache in the app's cache folder. The disk level is opened by initDiskCache, which does
 * file work and belongs on a background thread; reads from disk wait until it is open.
 */
public class ImageCache {

    private static final String TAG = "ImageCache";

    private static final int DEFAULT_MEM_CACHE_SIZE = 1024 * 5; // 5MB, in kilobytes
    private static final int DEFAULT_DISK_CACHE_SIZE = 1024 * 1024 * 10; // 10MB
    private static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
    private static final int DEFAULT_COMPRESS_QUALITY = 70;
    private static final int DISK_CACHE_INDEX = 0;

    private DiskLruCache diskLruCache;
    private LruCache<String, Bitmap> memoryCache;
    private ImageCacheConfig cacheConfig;
    private final Object diskCacheLock = new Object();
    private boolean diskCacheStarting = true;

    private ImageCache(ImageCacheConfig cacheConfig) {
        this.cacheConfig = cacheConfig;
        memoryCache = new LruCache<String, Bitmap>(cacheConfig.memCacheSize) {
            // sized in kilobytes
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                int kb = bitmap.getByteCount() / 1024;
                return kb == 0 ? 1 : kb;
            }
        };
    }

    /**
     * A new cache for the given settings; its disk level still has to be opened by
     * initDiskCache.
     */
    public static ImageCache createCache(ImageCacheConfig cacheConfig) {
        return new ImageCache(cacheConfig);
    }

    /**
     * The cache kept in a retained, view-less fragment of fragmentManager, so it survives
     * configuration changes; one is created and stored there when none exists yet.
     */
    public static ImageCache findOrCreateCache(FragmentManager fragmentManager, ImageCacheConfig cacheConfig) {
        RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            fragmentManager.beginTransaction().add(retainFragment, TAG).commitAllowingStateLoss();
        }

        ImageCache imageCache = retainFragment.cache;
        if (imageCache == null) {
            imageCache = new ImageCache(cacheConfig);
            retainFragment.cache = imageCache;
        }
        return imageCache;
    }

    /**
     * Opens the disk cache. Reads from disk block until this has run.
     */
    public void initDiskCache() {
        synchronized (diskCacheLock) {
            if (diskLruCache == null || diskLruCache.isClosed()) {
                File diskCacheDir = cacheConfig.diskCacheDir;
                if (diskCacheDir != null) {
                    if (!diskCacheDir.exists()) {
                        diskCacheDir.mkdirs();
                    }
                    if (getUsableSpace(diskCacheDir) > DEFAULT_DISK_CACHE_SIZE) {
                        try {
                            diskLruCache = DiskLruCache.open(diskCacheDir, 1, 1, DEFAULT_DISK_CACHE_SIZE);
                        } catch (final IOException e) {
                            cacheConfig.diskCacheDir = null;
                            Log.e(TAG, "initDiskCache - " + e);
                        }
                    }
                }
            }
            diskCacheStarting = false;
            diskCacheLock.notifyAll();
        }
    }

    /**
     * Stores the bitmap in memory and, when the disk level is open and has no entry yet, on disk.
     */
    public void addBitmapToCache(String data, Bitmap bitmap) {
        if (data == null || bitmap == null) {
            return;
        }

        memoryCache.put(data, bitmap);

        synchronized (diskCacheLock) {
            if (diskLruCache != null) {
                final String key = hashKeyForDisk(data);
                OutputStream out = null;
                try {
                    DiskLruCache.Snapshot snapshot = diskLruCache.get(key);
                    if (snapshot == null) {
                        final DiskLruCache.Editor editor = diskLruCache.edit(key);
                        if (editor != null) {
                            out = editor.newOutputStream(DISK_CACHE_INDEX);
                            bitmap.compress(DEFAULT_COMPRESS_FORMAT, DEFAULT_COMPRESS_QUALITY, out);
                            editor.commit();
                            out.close();
                        }
                    } else {
                        snapshot.getInputStream(DISK_CACHE_INDEX).close();
                    }
                } catch (final IOException e) {
                    Log.e(TAG, "addBitmapToCache - " + e);
                } finally {
                    try {
                        if (out != null) {
                            out.close();
                        }
                    } catch (IOException e) {
                        // nothing more to do
                    }
                }
            }
        }
    }

    /**
     * The bitmap kept in memory for data, or null.
     */
    public Bitmap getBitmapFromMemory(String data) {
        return memoryCache.get(data);
    }

    /**
     * The bitmap stored on disk for data, or null. Waits while the disk level is being opened.
     */
    public Bitmap getBitmapFromDisk(String data) {
        final String key = hashKeyForDisk(data);
        Bitmap bitmap = null;

        synchronized (diskCacheLock) {
            while (diskCacheStarting) {
                try {
                    diskCacheLock.wait();
                } catch (InterruptedException e) {
                    // keep waiting for the disk cache
                }
            }
            if (diskLruCache != null) {
                InputStream inputStream = null;
                try {
                    final DiskLruCache.Snapshot snapshot = diskLruCache.get(key);
                    if (snapshot != null) {
                        inputStream = snapshot.getInputStream(DISK_CACHE_INDEX);
                        if (inputStream != null) {
                            FileDescriptor fd = ((FileInputStream) inputStream).getFD();
                            bitmap = BitmapFactory.decodeFileDescriptor(fd);
                        }
                    }
                } catch (final IOException e) {
                    Log.e(TAG, "getBitmapFromDisk - " + e);
                } finally {
                    try {
                        if (inputStream != null) {
                            inputStream.close();
                        }
                    } catch (IOException e) {
                        // nothing more to do
                    }
                }
            }
            return bitmap;
        }
    }

    /**
     * Empties both levels; the disk level, when open, is deleted and opened again empty.
     */
    public void clearCache() {
        memoryCache.evictAll();

        synchronized (diskCacheLock) {
            if (diskLruCache != null && !diskLruCache.isClosed()) {
                diskCacheStarting = true;
                try {
                    diskLruCache.delete();
                } catch (IOException e) {
                    Log.e(TAG, "clearCache - " + e);
                }
                diskLruCache = null;
                initDiskCache();
            }
        }
    }

    /**
     * Writes pending disk operations out.
     */
    public void flush() {
        synchronized (diskCacheLock) {
            if (diskLruCache != null) {
                try {
                    diskLruCache.flush();
                } catch (IOException e) {
                    Log.e(TAG, "flush - " + e);
                }
            }
        }
    }

    /**
     * Closes the disk level; what it stores stays on disk.
     */
    public void close() {
        synchronized (diskCacheLock) {
            if (diskLruCache != null) {
                try {
                    if (!diskLruCache.isClosed()) {
                        diskLruCache.close();
                        diskLruCache = null;
                    }
                } catch (IOException e) {
                    Log.e(TAG, "close - " + e);
                }
            }
        }
    }

    /**
     * Closes the disk level and drops everything held in memory.
     */
    public void release() {
        close();
        memoryCache.evictAll();
    }

    /**
     * Settings for a cache: its folder (uniqueName inside the app's cache folder) and the size of
     * its memory level.
     */
    public static class ImageCacheConfig {
        public int memCacheSize = DEFAULT_MEM_CACHE_SIZE;
        public File diskCacheDir;

        public ImageCacheConfig(Context context, String uniqueName) {
            diskCacheDir = getDiskCacheDir(context, uniqueName);
        }

        /**
         * Sizes the memory level as a share (0.01 to 0.8) of the memory the app may use.
         */
        public void setMemCacheSizePercent(Context context, float percent) {
            if (percent < 0.01f || percent > 0.8f) {
                throw new IllegalArgumentException("setMemCacheSizePercent - percent must be "
                        + "between 0.01 and 0.8 (inclusive)");
            }
            memCacheSize = Math.round(percent * Runtime.getRuntime().maxMemory() / 1024);
        }

        public void setMemoryFraction(Context context, float percent) {
            setMemCacheSizePercent(context, percent);
        }

        public void setMemoryCacheSizePercent(Context context, float percent) {
            setMemCacheSizePercent(context, percent);
        }

        public void setMemoryCachePercent(Context context, float percent) {
            setMemCacheSizePercent(context, percent);
        }

        public void configure(Context context, float percent) {
            setMemCacheSizePercent(context, percent);
        }
    }

    /**
     * The same settings under their other name.
     */
    public static class ImageCacheParams extends ImageCacheConfig {
        public ImageCacheParams(Context context, String uniqueName) {
            super(context, uniqueName);
        }
    }

    /**
     * A folder for uniqueName in the external cache when the external storage is mounted, else in
     * the internal cache.
     */
    public static File getDiskCacheDir(Context context, String uniqueName) {
        File externalCache = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                ? context.getExternalCacheDir() : null;
        final String cachePath = externalCache != null ? externalCache.getPath() : context.getCacheDir().getPath();
        return new File(cachePath + File.separator + uniqueName);
    }

    /**
     * An MD5 hex digest of key, safe as a disk cache file name.
     */
    public static String hashKeyForDisk(String key) {
        String cacheKey;
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(key.getBytes());
            cacheKey = bytesToHexString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            cacheKey = String.valueOf(key.hashCode());
        }
        return cacheKey;
    }

    private static String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * Bytes free for this app at path.
     */
    public static long getUsableSpace(File path) {
        return path.getUsableSpace();
    }

    /**
     * Keeps a cache across configuration changes.
     */
    public static class RetainFragment extends Fragment {
        private ImageCache cache;

        public RetainFragment() {
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
