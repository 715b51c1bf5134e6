/*
 * Decodes images scaled down toward a requested width and height. processBitmap fetches the bytes
 * for a URL string and passes them to the byte-array decoder. Both decoders read the image bounds
 * first, pick an integer sample factor with calculateInSampleSize, then decode again with that
 * factor. The reqWidth and reqHeight fields, set by the constructors or setSize, are read at each
 * decode, so changing them affects only later loads.
 */
package com.renrilor.south.florida.mobile.campuslife.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.campus.app.AppConfig;
import com.c.a.courses.BinaryModel;
import com.c.a.courses.Request;
import com.c.a.courses.Response;
import com.renrilor.south.florida.mobile.campuslife.ResponseStatus;

import java.io.FileDescriptor;

public class BitmapResizer extends ImageRecycler {

	protected int reqWidth;
	protected int reqHeight;

	public BitmapResizer(Context context, int reqSize) {
		super(context);
		setSize(reqSize);
	}

	public BitmapResizer(Context context, int reqWidth, int reqHeight) {
		super(context);
		setSize(reqWidth, reqHeight);
	}

	/**
	 * Starts from the shorter side divided by the requested length on that same axis, rounded,
	 * then raises the factor until the sampled pixel count is at most twice the requested area.
	 * Example: a 4000x3000 image for 400x400 gives round(3000/400)=8, and 12,000,000/64=187,500 is
	 * under the cap of 320,000, so 8 is returned. A factor that rounds to 0 divides to infinity,
	 * so the loop raises it to at least 1.
	 */
	public static int calculateInSampleSize(final BitmapFactory.Options options, final int reqWidth, final int reqHeight) {

		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			final float totalPixels = width * height;

			final float totalReqPixelsCap = reqWidth * reqHeight * 2;

			final float referenceLength = width > height ? height : width;
			final float touchpoint = width > height ? reqHeight : reqWidth;

			inSampleSize = Math.round(referenceLength / touchpoint);

			while (totalPixels / (inSampleSize * inSampleSize) > totalReqPixelsCap) {
				inSampleSize++;
			}
		}
		return inSampleSize;
	}

	public static Bitmap decodeSampledBitmapFromDescriptor(final FileDescriptor fileDescriptor, final int reqWidth, final int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		// The first pass only fills outWidth and outHeight and returns no bitmap; the second pass,
		// with inJustDecodeBounds off again, does the sampled decode.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options);
	}

	public static Bitmap decodeSampledBitmapFromByteArray(final byte[] data, final int reqWidth, final int reqHeight) {
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(data, 0, data.length, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(data, 0, data.length, options);
	}

	@Override
	protected Bitmap processBitmap(Object data) {
		Bitmap result = null;
		Request request = new Request((String) data);
		request.setBufferSize(2007);
		Response response = ResponseStatus.fetchResponse(request, 2 * AppConfig.timeout);
		if (response != null) {
			BinaryModel model = BinaryModel.wrap(response.getModel());
			if (model != null) {
				byte[] bytes = model.getData();
				result = decodeSampledBitmapFromByteArray(bytes, reqWidth, reqHeight);
			}
		}

		return result;
	}

	public void setSize(int reqSize) {
		setSize(reqSize, reqSize);
	}

	public void setSize(int reqWidth, int reqHeight) {
		this.reqWidth = reqWidth;
		this.reqHeight = reqHeight;
	}
}
