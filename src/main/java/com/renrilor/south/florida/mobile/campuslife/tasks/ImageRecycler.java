package com.renrilor.south.florida.mobile.campuslife.tasks;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import com.campus.app.core.AppContext;
import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

import java.lang.ref.WeakReference;

/**
 * This class wraps up completing some arbitrary long running work when loading a ImageView. It handles things like using a
 * memory and disk cache. The main purpose is to load bitmaps in a scalable and efficient manner. This is used by hosting the Image
 * View to manage using this class. Processing is done by an overridden version of the
 * {@link com.renrilor.south.florida.mobile.campuslife.tasks.GenericTask}.
 */
public abstract class ImageRecycler {

	private Bitmap placeholderBitmap;
	private ImageCache cache;
	private ImageCache.ImageCacheConfig cacheParams;

	private final Object lock = new Object();
	private boolean pauseWork = false;

	private BitmapDrawable loadingDrawable = null;
	private boolean fadeIn = true;
	private boolean exitTasksEarly = false;
	private Resources resources;

	/**
	 * Override this method when we when we start work from the view, and no cached image was fetched. Use
	 * this for example when loading network resources.
	 */
	abstract protected Bitmap processBitmap(Object data);

	ImageRecycler(Context context) {
		resources = context.getResources();
	}

	/**
	 * Init the cache. Do this on a background thread.
	 * This is already taken care of for you.
	 */
	protected void initDiskCache() {
		if (cache != null) {
			cache.initDiskCache();
		}
	}

	/**
	 * Initialize the application's cache from a set of cache parameters. Do this off the main thread.
	 */
	public void addImageCache(Context context, ImageCache.ImageCacheConfig cacheParams) {
		this.cacheParams = cacheParams;
		// The cache is usable for memory lookups straight away. Its disk part is opened later by
		// ControlTask code 1, off the main thread.
		setImageCache(ImageCache.createCache(this.cacheParams));
		// Note: Do this on a background thread.
		new ControlTask().execute(1);
	}

	/**
	 * Adds the image cache to a fragment. An enduring threaded worker fragment. This is so we don't need to
	 * reinit the cache when we move away from the fragment.
	 */
	public void addImageCacheToFragment(FragmentManager fragmentManager, ImageCache.ImageCacheConfig cacheParams) {
		this.cacheParams = cacheParams;
		setImageCache(ImageCache.findOrCreateCache(fragmentManager, this.cacheParams));
		// Note: Do this on a background thread.
		new ControlTask().execute(1);
	}

	/**
	 * Cancels any pending bitmap work for the given {@link ImageView}. If there is no pending image work, this will do nothing.
	 * 
	 * @param imageView The {@link android.widget.ImageView} associated with the task to cancel.
	 */
	public static void cancelWork(ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
		if (bitmapWorkerTask != null) {
			bitmapWorkerTask.cancel(true);
		}
	}

	/**
	 * Load a bitmap.
	 * 
	 * @param data
	 *            The data (uri) associated with this bitmap.
	 * @param imageView
	 *            The {@link android.widget.ImageView} to bind the results to.
	 */
	public void loadImage(Object data, ImageView imageView) {
		// Null data returns at once and leaves the view's current drawable and any running task in
		// place.
		if (data == null) {
			return;
		}

		Bitmap value = null;

		if (cache != null) {
			// The key is always String.valueOf(data), here and for the disk read and the store in
			// the task. All three must match or cached bitmaps are never found.
			value = cache.getBitmapFromMemory(String.valueOf(data));
		}

		if (value != null) {
			// Bitmap found in memory cache
			setImageBitmap(imageView, value);
		} else if (!isWorkingOn(data, imageView)) {
			final BitmapWorkerTask task = new BitmapWorkerTask(imageView);
			// The drawable must be on the view before the task runs. Both getAttachedImageView and
			// isWorkingOn find the task only through the view's current drawable.
			final AsyncDrawable asyncDrawable = new AsyncDrawable(resources, placeholderBitmap, task);
			imageView.setImageDrawable(asyncDrawable);
			
			task.executeOnExecutor(GenericTask.THREAD_POOL_EXECUTOR, data);
		}
	}

	public void setFadeIn(boolean fadeIn) {
		this.fadeIn = fadeIn;
	}

	/** 
	 * Flush the cache synchronously
	 */
	protected void flushCache() {
		if (cache != null) {
			cache.flush();
		}
	}

	/**
	 * Set a loading image.
	 */
	public void setLoadingImage(int resid) {
		placeholderBitmap = BitmapFactory.decodeResource(resources, resid);
	}

	/**
	 * Set a loading drawable.
	 * 
	 * @param background The gravity of the drawable, or 0 to center it
	 */
	public void setLoadingDrawable(final int resid, final int background) {
		// The cast requires a bitmap resource. Any other drawable type throws ClassCastException.
		loadingDrawable = (BitmapDrawable) resources.getDrawable(resid);
		if (background == 0) {
			loadingDrawable.setGravity(Gravity.CENTER);
		} else {
			loadingDrawable.setGravity(background);
		}
	}

	/**
	 * Set exit tasks early flag. This is used to signal all background work should be exited.
	 */
	public void setExitTasksEarly(boolean exitTasksEarly) {
		this.exitTasksEarly = exitTasksEarly;
	}

	/**
	 * On pause, be sure to flush the memory cache into the disk cache.
	 */
	protected void flushCacheOnPause() {
		if (cache != null) {
			cache.flush();
		}
	}

	/**
	 * Pauses or resumes the background work; resuming wakes up the waiting tasks.
	 */
	public void setPauseWork(final boolean pauseWork) {
		synchronized (lock) {
			this.pauseWork = pauseWork;
			// Only resuming wakes waiters. Pausing just makes tasks that start afterwards block in
			// decodeInBackground.
			if (!this.pauseWork) {
				lock.notifyAll();
			}
		}
	}

	/**
	 * Close the memory and disk caches
	 */
	protected void closeCache() {
		if (cache != null) {
			cache.close();
		}
	}

	/**
	 * Clear the memory and disk caches associated with this class. Be sure to call initDiskCache() to
	 * re-initialize it
	 */
	protected void clearCache() {
		if (cache != null) {
			cache.clearCache();
		}
	}

	/**
	 * Completely close and remove the cache
	 */
	protected void destroyCache() {
		if (cache != null) {
			cache.release();
			// Once released, loads and control tasks skip caching until addImageCache or
			// addImageCacheToFragment sets a new cache.
			cache = null;
		}
	}

	/**
	 * Set the {@link ImageCache} object to use with this class.
	 */
	private void setImageCache(ImageCache cacheCallback) {
		cache = cacheCallback;
	}

	private static boolean isWorkingOn(Object data, ImageView imageView) {
		final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

		// data is assigned only when decodeInBackground starts. A queued task that has not yet run
		// never matches, so another task is started for the same data.
		return (bitmapWorkerTask != null && bitmapWorkerTask.data != null && bitmapWorkerTask.data.equals(data));
	}

	/**
	 * Get the current bitmap task working on the passed in image view.
	 */
	private static BitmapWorkerTask getBitmapWorkerTask(ImageView imageView) {

		if (imageView != null) {
			final Drawable drawable = imageView.getDrawable();

			if (drawable instanceof AsyncDrawable) {
				final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;

				return asyncDrawable.getBitmapWorkerTask();
			}
		}

		// No task associated
		return null;
	}

	/***
	 * Called when the processing is complete and the final bitmap should be set on the ImageView.
	 */
	private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
		// The bitmap fades in from transparent over 200 ms. The placeholder set as background
		// shows through while it fades.
		if (fadeIn) {
			final TransitionDrawable td = new TransitionDrawable(new Drawable[] {
					new ColorDrawable(ContextCompat.getColor(
							AppContext.appContext, android.R.color.transparent)),
					new BitmapDrawable(resources, bitmap) });

			// Set background to loading bitmap
			imageView.setBackground(new BitmapDrawable(resources, placeholderBitmap));

			imageView.setImageDrawable(td);
			imageView.setVisibility(View.VISIBLE);
			td.startTransition(200);
		} else if (loadingDrawable == null) {
			imageView.setImageBitmap(bitmap);
		} else {
			final LayerDrawable layerDrawable = new LayerDrawable(
					new Drawable[] { new BitmapDrawable(resources, bitmap), loadingDrawable });
			// The loading drawable is layered over the bitmap and inset 45 px on the left and
			// right. The bitmap layer fills the bounds.
			layerDrawable.getDrawable(0).setLevel(0);
			layerDrawable.getDrawable(1).setLevel(1);
			layerDrawable.setLayerInset(0, 0, 0, 0, 0);
			layerDrawable.setLayerInset(1, 45, 0, 45, 0);

			imageView.setImageDrawable(layerDrawable);
		}
		imageView.setVisibility(View.VISIBLE);
	}

	/**
	 * The actual AsyncTask that will asynchronously process the image.
	 */
	private class BitmapWorkerTask extends GenericTask<Object, Void, Bitmap> {

		private Object data;
		/**
		 * Held weakly so a queued or running task does not keep a discarded view alive.
		 */
		private final WeakReference<ImageView> imageViewReference;

		BitmapWorkerTask(ImageView imageView) {

			imageViewReference = new WeakReference<ImageView>(imageView);
		}

		@Override
		protected Bitmap doInBackground(Object... params) {
			data = params[0];
			final String dataString = String.valueOf(data);
			Bitmap bitmap = null;

			// Wait here if work is paused and the task is not cancelled
			synchronized (lock) {
				// The loop re-checks both conditions after each wake-up. It ends when
				// setPauseWork(false) or onCancelled notifies and work is resumed or the task is
				// cancelled.
				while (pauseWork && !isCancelled()) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						ThrowableExtension.printStackTrace(e);
					}
				}
			}

			// The disk read is skipped when the view has been rebound to another task or
			// collected, when the task is cancelled, or when exitTasksEarly is set.
			if (cache != null && !isCancelled() && getAttachedImageView() != null && !exitTasksEarly) {
				bitmap = cache.getBitmapFromDisk(dataString);
			}

			// If the bitmap was not found in the cache and this task has not been cancelled and the
			// ImageView that was originally bound to this task is still bound back to this task and
			// our "exit early" flag is not set, then call the main process method (as implemented
			// by a subclass)
			if (bitmap == null && !isCancelled() && getAttachedImageView() != null && !exitTasksEarly) {
				bitmap = processBitmap(params[0]);
			}

			// If the bitmap was processed and the image cache is available, then add the processed
			// bitmap to the cache for future use. Note we don't check if the task was cancelled
			// here, if it was, and the thread is still running, we may as well add the processed
			// bitmap to our cache as it might be used again in the future
			if (bitmap != null && cache != null) {
				cache.addBitmapToCache(dataString, bitmap);
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {

			// The bitmap may already be cached at this point. Only its display is dropped.
			if (isCancelled() || exitTasksEarly) {
				bitmap = null;
			}

			final ImageView imageView = getAttachedImageView();
			if (bitmap != null && imageView != null) {
				ImageRecycler.this.setImageBitmap(imageView, bitmap);
			}
		}

		/**
		 * Returns the ImageView associated with this task as long as the ImageView's task still points to this
		 * task as well. Returns null otherwise.
		 */
		private ImageView getAttachedImageView() {
			final ImageView imageView = imageViewReference.get();
			final BitmapWorkerTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

			// For a collected view the lookup returns null, so a null view never matches this
			// task.
			if (this == bitmapWorkerTask) {
				return imageView;
			}

			return null;
		}

		@Override
		protected void onCancelled(Bitmap value) {
			super.onCancelled(value);
			synchronized (lock) {
				lock.notifyAll();
			}
		}
	}

	/**
	 * A custom Drawable that will be attached to the imageView while the work is in progress. Contains a
	 * reference to the actual worker task, so that it can be stopped if a new binding is required, and makes
	 * sure that only the last started worker task can bind its result.
	 */
	private static class AsyncDrawable extends BitmapDrawable {
		/**
		 * Held weakly so the view's drawable does not keep a finished task reachable.
		 */
		private final WeakReference<BitmapWorkerTask> taskReference;

		AsyncDrawable(Resources res, Bitmap bitmap, BitmapWorkerTask bitmapWorkerTask) {
			super(res, bitmap);
			taskReference = new WeakReference<BitmapWorkerTask>(bitmapWorkerTask);
		}

		BitmapWorkerTask getBitmapWorkerTask() {
			return taskReference.get();
		}
	}

	/**
	 * A simple control task for calling control functions off of the main thread.
	 */
	private class ControlTask extends ProgressTask {
		@Override
		protected Object doInBackground(Object[] params) {
			// Codes: 0 flush, 1 init disk, 2 clear, 3 destroy, 4 close, 5 flush on pause. Any
			// other value does nothing. The callers' integers must match these cases.
			switch ((Integer) params[0]) {
			case 0:
				flushCache();
				break;
			case 2:
				clearCache();
				break;
			case 4:
				closeCache();
				break;
			case 1:
				initDiskCache();
				break;
			case 5:
				flushCacheOnPause();
				break;
			case 3:
				destroyCache();
				break;
			}
			return null;
		}
	}

	/**
	 * Flushes the cache off of the UI thread
	 */
	public void flushCacheAsync() {
		new ControlTask().execute(0);
	}

	/**
	 * Closes the cache off of the UI thread
	 */
	public void closeCacheAsync() {
		new ControlTask().execute(4);
	}

	/**
	 * Clears the cache off of the UI thread
	 */
	public void clearCacheAsync() {
		new ControlTask().execute(2);
	}

	/**
	 * Flushes the disk cache off of the UI thread
	 */
	public void flushDiskCacheAsync() {
		new ControlTask().execute(5);
	}
}
