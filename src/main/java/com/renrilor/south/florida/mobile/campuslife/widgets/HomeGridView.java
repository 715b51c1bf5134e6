package com.renrilor.south.florida.mobile.campuslife.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.GridView;

import com.renrilor.south.florida.mobile.campuslife.directory.R;

public class HomeGridView extends GridView {
	
	public HomeGridView(Context context) {
		super(context);
		
		// set the grid view look and feel
		configureGrid();
	}

	public HomeGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// set the grid view look and feel
		configureGrid();
    }
	
	private void configureGrid()
	{
		// get the display metrics of the device
		final DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		
		// get the background for the icon or panel
		Bitmap bitmap = BitmapFactory.decodeResource(
					getResources(), 
					metrics.heightPixels > 900 ? 
								R.drawable.home_panel_xl : 
								R.drawable.home_panel);
	
		// use that as the size for the column
		setColumnWidth(bitmap.getWidth());
		
		// get the pixel padding as the basis for our spacing
		int padding = (int) ((2.25 * metrics.density) + 0.5);
		
		// set the spacing based on the width
		int spacing = metrics.widthPixels > 500 ? padding * 2 : padding;
		
		// set the spacing with our spacing set based on the width
		setVerticalSpacing(spacing);
		setHorizontalSpacing(spacing);
		
		// set the padding
		setPadding(padding * 2, 0, padding * 2, 0);

		// clean up after ourselves
		bitmap.recycle();
	}
}
