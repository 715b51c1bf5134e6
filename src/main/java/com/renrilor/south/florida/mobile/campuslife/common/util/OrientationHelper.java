package com.renrilor.south.florida.mobile.campuslife.common.util;

import android.content.Context;

import com.renrilor.south.florida.mobile.campuslife.directory.R;

public class OrientationHelper {
	private Context context;
	
	public OrientationHelper (Context context) {
		this.context = context;
	}
	
	/**
	 * Get the orientation type.
	 * @return 0 when the orientation_type resource is 0; otherwise, 1
	 */
	public int getOrientation () {
		// Any nonzero resource value, for example 2, is reported as 1.
		if (context.getResources().getInteger(R.integer.orientation_type) == 0) 
			return 0;
		else
			return 1;
	}
}
