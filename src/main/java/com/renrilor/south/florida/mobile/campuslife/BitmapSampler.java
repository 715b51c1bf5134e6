package com.renrilor.south.florida.mobile.campuslife;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class BitmapSampler {

	/**
	 * Computes the inSampleSize for decoding a resource.
	 * @param options the options provided by the {@link BitmapFactory}'s decode function.
	 * @param reqWidth the desired width of the resulting bitmap.
	 * @param reqHeight the desired height of the resulting bitmap.
	 * @return an inSampleSize value to be assigned to the 
	 * {@link Options} object that will be supplied to the decode function.
	 */
	private static int computeInSampleSize(Options options, int reqWidth,
			int reqHeight) {
		int inSampleSize = 1;
		final int height = options.outHeight;
		final int width = options.outWidth;
		
		// Sampling uses powers of two and stops before either half-dimension would drop to the
		// requested size or below. For example 2000x1000 down to 500x250 gives 2; with 4 the
		// halves would be 250x125, below the target.
		if(height > reqHeight || width > reqWidth) {
			final int halfHeight = height / 2;
			final int halfWidth = width / 2;
			while( (halfHeight / inSampleSize) > reqHeight && (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		
		return inSampleSize;
	}
	
	/**
	 * Decodes a scaled bitmap resource to reduce the memory requirements of the resulting bitmap.
	 * @param res the resources {@link Resources} instance.
	 * @param resId the ID for the resource.
	 * @param reqWidth the desired width of the target bitmap.
	 * @param reqHeight the desired height of the target bitmap.
	 * @return a scaled {@link Bitmap} for the provided resource.
	 */
	public static Bitmap decodeSampledResource(Resources res, int resId, int reqWidth, int reqHeight) {
		// set decode options with only dimensions (no pixel data)
		final Options options = new Options();
		options.inJustDecodeBounds = true;
		// The first pass reads only the dimensions. The second pass decodes pixels at the computed
		// sample size.
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = computeInSampleSize(options, reqWidth, reqHeight);
		
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * Returns null on OutOfMemoryError. A null array throws NullPointerException, which is not
	 * caught.
	 */
	public static Bitmap decodeSampledByteArray(byte[] imgArr, int reqWidth, int reqHeight) {
        try {
            final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(imgArr, 0, imgArr.length, options);
			options.inSampleSize = computeInSampleSize(options, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(imgArr, 0, imgArr.length, options);
		} catch(OutOfMemoryError e) {
            ThrowableExtension.printStackTrace(e);
            System.gc();
		}

		return null;
	}
}
