/*
 * Loads bitmaps for URLs through a disk cache kept in the "http" cache directory. A load hashes
 * the URL into a key, downloads the bytes straight into a new cache entry on a miss, reads the
 * entry back, and decodes it from its file descriptor, sampled to the requested size.
 * diskCacheLock guards diskCache and initializing; loads wait until openDiskCache, run from
 * initDiskCache, clears initializing and notifies them. When the disk cache could not be opened,
 * or has been destroyed, loads return null instead of fetching.
 */
package com.renrilor.south.florida.mobile.campuslife.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.campus.app.AppConfig;
import com.c.a.courses.BinaryModel;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageLoader extends BitmapResizer {

	private DiskLruCache diskCache;
	private final Object diskCacheLock = new Object();
	private File cacheDir;
	/**
	 * Starts true, so every load blocks on diskCacheLock until openDiskCache has run.
	 */
	private boolean initializing = true;

	public ImageLoader(Context context, int reqSize) {
		super(context, reqSize);
		initialize(context);
	}

	public ImageLoader(Context context, int reqWidth, int reqHeight) {
		super(context, reqWidth, reqHeight);
		initialize(context);
	}

	private Bitmap loadBitmapFromCache(final String data) {
		Bitmap result = null;
		FileDescriptor fd = null;
		FileInputStream fis = null;
		DiskLruCache.Snapshot snapshot = null;
		String key = ImageCache.hashKeyForDisk(data);
		synchronized (diskCacheLock) {
			while (initializing) {
				try {
					diskCacheLock.wait();
				} catch (InterruptedException e) {
					// keep waiting until the disk cache is ready
				}
			}

			if (diskCache != null) {
				try {
					snapshot = diskCache.get(key);
					// On a miss the download writes into the entry, which is committed on success
					// or aborted on failure, and the entry is then read back. If edit returns null
					// because the key is already being edited, the second get may also find
					// nothing and the load yields null.
					if (snapshot == null) {
						DiskLruCache.Editor editor = diskCache.edit(key);
						if (editor != null) {
							if (downloadBitmap(data, editor.newOutputStream(0))) {
								editor.commit();
							} else {
								editor.abort();
							}
						}

						snapshot = diskCache.get(key);
					}

					if (snapshot != null) {
						// The value stream is cast to FileInputStream so its descriptor can be
						// handed to the decoder; the stream stays open because closing it would
						// invalidate that descriptor.
						fis = (FileInputStream) snapshot.getInputStream(0);
						fd = fis.getFD();
					}
				} catch (IOException e) {
					Log.e("ImageFetcher", "processBitmap - " + e);
				} finally {
					// The stream is closed here only when no descriptor was obtained; otherwise it
					// is closed after decoding.
					if (fd == null) {
						if (fis != null) {
							try {
								fis.close();
							} catch (IOException e) {
								com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
							}
						}
					}
				}
			}
		}

		// Decoding runs outside diskCacheLock so other loads are not held up.
		if (fd != null) {
			result = decodeSampledBitmapFromDescriptor(fd, reqWidth, reqHeight);
		}

		if (fis != null) {
			try {
				fis.close();
			} catch (IOException e) {
				com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
			}
		}

		return result;
	}

	private void initialize(Context ctx) {
		checkNetwork(ctx);
		cacheDir = ImageCache.getDiskCacheDir(ctx, "http");

	}

	/**
	 * Returns true only when a response with binary data was written; closing the buffered stream
	 * flushes it and closes the entry's stream before the caller commits.
	 */
	private boolean downloadBitmap(String link, OutputStream os) {
		boolean result = false;
		BufferedOutputStream bos = null;
		if (!CommonUtils.isBlank(link)) {
			try {
				Request request = new Request(link.trim());
				request.setFollowRedirects(true);
				request.setBufferSize(2007);
				Response response = ResponseStatus.fetchResponse(request, 3 * AppConfig.timeout);
				if (response != null) {
					BinaryModel model = BinaryModel.wrap(response.getModel());
					if (model != null) {
						byte[] data = model.getData();
						bos = new BufferedOutputStream(os, 8192);
						bos.write(data);
						result = true;
					}
				}
			} catch (final IOException e) {
				Log.e("ImageFetcher", "Error in downloadBitmap - " + e);
			} finally {
				if (bos != null) {
					try {
						bos.close();
					} catch (IOException e) {
						com.google.devtools.build.android.desugar.runtime.ThrowableExtension.printStackTrace(e);
					}
				}
			}
		}

		return result;
	}

	/**
	 * Only warns with a toast when no network is connected or connecting; loading goes ahead
	 * either way.
	 */
	private void checkNetwork(Context ctx) {
		ConnectivityManager connManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		if ((info == null) || !info.isConnectedOrConnecting()) {
			Toast.makeText(ctx, ctx.getString(R.string.no_network_msg), Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Creates the directory before the space check. With 10 MB or less free, or when opening
	 * fails, diskCache stays null, yet initializing is still cleared and waiters are woken, so
	 * loads do not block forever. The cache holds one value per entry, capped at 10 MB.
	 */
	private void openDiskCache() {
		if (!cacheDir.exists()) {
			cacheDir.mkdirs();
		}

		synchronized (diskCacheLock) {
			// the disk cache is only opened when more than 10 MB are free
			if (ImageCache.getUsableSpace(cacheDir) > 10485760L) {
				try {

					diskCache = DiskLruCache.open(cacheDir, 1, 1, 10485760L);
				} catch (IOException e) {
					diskCache = null;
				}

			}
			initializing = false;
			diskCacheLock.notifyAll();
		}
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		return loadBitmapFromCache(String.valueOf(data));
	}

	@Override
	protected void initDiskCache() {
		super.initDiskCache();
		openDiskCache();
	}

	@Override
	protected void flushCache() {
		super.flushCache();
		synchronized (diskCacheLock) {
			if (diskCache != null) {
				try {
					diskCache.flush();
				} catch (IOException e) {
					Log.e("ImageFetcher", "flush - " + e);
				}
			}
		}
	}

	@Override
	protected void flushCacheOnPause() {
		super.flushCacheOnPause();
	}

	@Override
	protected void closeCache() {
		super.closeCache();
	}

	@Override
	protected void clearCache() {
		super.clearCache();
		synchronized (diskCacheLock) {
			if (diskCache != null && !diskCache.isClosed()) {
				try {
					// Deletes the cache files, then reopens a fresh cache. diskCacheLock is re-entrant, so
					// openDiskCache can lock it again.
					diskCache.delete();
				} catch (IOException e) {
					Log.e("ImageFetcher", "clearCacheInternal - " + e);
				}
				diskCache = null;
				// openDiskCache clears initializing again and notifies waiters while this lock is
				// still held, so no load sees the cache half reopened.
				initializing = true;
				openDiskCache();
			}
		}
	}

	@Override
	protected void destroyCache() {
		super.destroyCache();
		synchronized (diskCacheLock) {
			if (diskCache != null) {
				try {
					if (!diskCache.isClosed()) {
						// diskCache is nulled only after a successful close, so later loads skip
						// the cache and return null without waiting.
						diskCache.close();
						diskCache = null;
					}
				} catch (IOException e) {
					Log.e("ImageFetcher", "closeCacheInternal - " + e);
				}
			}
		}
	}

}
