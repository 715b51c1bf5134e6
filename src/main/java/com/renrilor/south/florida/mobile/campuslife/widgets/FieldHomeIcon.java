package com.renrilor.south.florida.mobile.campuslife.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.c.a.util.CommonUtils;
import com.renrilor.south.florida.mobile.campuslife.PushNotificationStateStore;
import com.renrilor.south.florida.mobile.campuslife.Style;
import com.renrilor.south.florida.mobile.campuslife.common.model.LaunchConfig;
import com.renrilor.south.florida.mobile.campuslife.directory.R;

/**
 * The FieldHomeIcon are the buttons on the home screen. They are drawn either as
 * tiles for the pager layout or as rows for the list layout.
 */
public class FieldHomeIcon extends View {
	//constants
	private static float cornerRadius = 5;	// rounded corner size
	/**
	 * Added to the icon bitmap's height to give the row height in the list layout, so a 128 px
	 * icon makes a 138 px row.
	 */
	private static int	 iconPadding  = 10; // extra height added to the icon on the LIST view
	
	// members
	private float density = 1;		// amount to change by to match the screen
	private int screenHeight = 0;
	/**
	 * Set only in the constructor; an untitled tile has interaction disabled and is drawn with an
	 * empty title.
	 */
	private boolean untitled = false; // true if we have no item name, meaning that we don't have
									  // text to draw
	private Paint borderPaint;
	private Paint highlightPaint;
	private Paint fillPaint;
	private Paint bitmapPaint;
	private TextPaint textPaint;
	private String title;
	private Bitmap iconBitmap;
	private Bitmap pagerBackground;
	private int viewType; // the id of the view to figure out which layout this is being called from
	
	/**
	 * Kept so that draw() can read the dismissible flag when choosing the title width.
	 */
	LaunchConfig item;
	
	// arrow drawn on the right of the LIST layout items
	private static Bitmap arrowBitmap;
	
	/**
	 * Order matters here: density and the scaled icon must exist before initPaints, and initPaints
	 * must set pagerBackground before getPreferredHeight is used for the highlight gradient.
	 */
	public FieldHomeIcon(Context context, LaunchConfig item, int viewType) {
		super(context);
		this.setTag(item);
		this.item = item;
		this.viewType = viewType;
		this.setFocusable(true);
		
		// load all the launch data from the LaunchConfig
		this.title = item.name;
		// for now just draw untitled if the name is null.
		this.untitled = item.name == null;

		if(this.untitled) {
			disableInteraction();
			this.title = "";
		}
		
		if ( !CommonUtils.isBlank(item.subtitle) ) {
			// The cache lookup is keyed by the subtitle when there is one, but a decoded resource
			// is always stored under the colorIndex key.
			iconBitmap = PushNotificationStateStore.bitmapCache.get(item.subtitle);
		} else {
			iconBitmap = PushNotificationStateStore.bitmapCache.get(Integer.toString(item.colorIndex));
		}
		
		if(iconBitmap == null)
		{
			// decode the bitmap that was passed in to us
			iconBitmap = BitmapFactory.decodeResource(context.getResources(), item.colorIndex); 
			
			// cache it for later use
			PushNotificationStateStore.bitmapCache.put(Integer.toString(item.colorIndex), iconBitmap);
		}
		
		// get the screen density
		final Resources resources = getContext().getResources();
		final DisplayMetrics metrics = resources.getDisplayMetrics();
		density = metrics.density;
		
		if(iconBitmap != null)
		{
			// size it to match the case if the density is less than 3
			if (density < 3 && iconBitmap.getWidth() > 128)
			{
				// Below density 3 icons are capped at 128 px square and at 185 px otherwise;
				// smaller icons keep their size.
				iconBitmap = Bitmap.createScaledBitmap(iconBitmap, 128, 128, true);
			}
			// if its xhdpi and above, then iconBitmap needs to be larger
			// for a good retina display fit
			else if (iconBitmap.getWidth() > 185) {
				iconBitmap = Bitmap.createScaledBitmap(iconBitmap, 185, 185, true);
			}
		}
		
		// create our paints so we can use them when we draw stuff
		initPaints(context);
		
		// the paint used to draw background images
		bitmapPaint = new Paint();
		
		// get the button colors from the style sheet
		int [] colors = Style.getButtonFocusGradientColors(this.getContext());
		
		// create a new paint for the highlight to draw the gradient
		// when we get focus
		highlightPaint = new Paint();
		// The gradient spans the preferred height, from the first colour to the third, or a flat
		// first colour when fewer than three are given.
		highlightPaint.setShader(new LinearGradient(0, 0, 0,getPreferredHeight(), colors[0], colors.length > 2 ? colors[2] : colors[0], Shader.TileMode.MIRROR));
		
		// if this is a LIST page layout, create the border and fill paints
		if(this.viewType == R.id.home_list_id) {
			// paint used to border the view background
			borderPaint = new Paint();
			borderPaint.setDither(true);
			borderPaint.setColor(0x60000000);
			borderPaint.setStyle(Paint.Style.STROKE);
			borderPaint.setStrokeWidth(1.3f);

			// paint used for the fill inside the border if we want a custom color
			fillPaint = new Paint();
			fillPaint.setDither(true);
			// Alpha 0x00 makes the fill fully transparent on wide screens; otherwise it is opaque
			// near-white.
			fillPaint.setColor(isWideScreen() ? 0x00FEFEFE : 0xFFFEFEFE);
			fillPaint.setStyle(Paint.Style.FILL);
		}
	}

	/**
	 * Chooses the pager tile background: the xl variant when the screen is taller than 900 px, and
	 * a see-through image for untitled tiles.
	 */
	private int pickBackground(int screenHeight) {
		int result = R.drawable.transparent;
		if ( untitled ) {
			result = 
					isWideScreen() ? 
						 (screenHeight > 900 ? R.drawable.home_trans_xl : R.drawable.transparent)
				:
					(screenHeight > 900 ? R.drawable.home_trans_xl : R.drawable.home_trans)
				;
		} else {
			result = 
					isWideScreen() ?
						 (screenHeight > 900 ? R.drawable.home_trans_xl : R.drawable.transparent )
				:
				(screenHeight > 900 ? R.drawable.home_panel_xl : R.drawable.home_panel);
			
		}
		return result;
	}
	
	private int getItemWidth(Bitmap bitmap) {
		// On wide screens shorter than 900 px the tile is a fixed 165 by 195 px instead of the
		// background bitmap's size.
		return isWideScreen() ? (screenHeight > 900 ? bitmap.getWidth() : 165) : bitmap.getWidth();
	}
	
	private void initPaints(Context context) {
		// the paint used for the title text
		textPaint = new TextPaint();
		
		// try to set ourselves to draw anti-aliased
		textPaint.setAntiAlias(true);
		
		// just set up some nice bold text
		textPaint.setTypeface(Typeface.DEFAULT_BOLD);
		
		// set our icon module color
		textPaint.setColor(Style.getTextModuleIconColor(context));
		
		// get the display metrics so we can use them to set the text size
		DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
		// This also sets screenHeight, which pickBackground and the item size helpers read, so it
		// must run before either is used.
		density = metrics.density;
		screenHeight = metrics.heightPixels;
		if(this.viewType == R.id.home_pager_id) {
			textPaint.setTextSize(12.0f * density);
			pagerBackground = BitmapFactory.decodeResource(getResources(), pickBackground(screenHeight));
		} else {
			textPaint.setTextSize(18.0f * density);
			// Shared by every list item and decoded only once, on first use.
			if(arrowBitmap == null) {
				arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.arrow_circle_right);
			}
		}
	}
	
	private int getItemHeight(Bitmap bitmap) {
		return isWideScreen() ? (screenHeight > 900 ? bitmap.getHeight() : 195) : bitmap.getHeight();
	}

	/**
	 * Disables all user interaction with this FieldHomeIcon.
	 * Used when we don't have an item name loaded.
	 */
	private void disableInteraction() {
		this.setEnabled(false);
		this.setFocusable(false);
		this.setClickable(false);
		this.setFocusableInTouchMode(false);
	}
	
	/**
	 * - helper for getting the preferred height by the view type
	 * @return int that is the proper height including the icon padding
	 */
	private int getPreferredHeight() {
		if(this.viewType == R.id.home_pager_id) {
			return getItemHeight(pagerBackground);
		} else {
			// A null icon is measured with the same 96 px placeholder size the pager path uses.
			return ((iconBitmap == null ? 96 : iconBitmap.getHeight()) + iconPadding);
		}
	}
	
	/**
	 * - helper for getting the preferred width by the view type
	 * @return int that is the proper width minus the extra spacing
	 */
	private int getPreferredWidth() {
		if(this.viewType == R.id.home_pager_id) {
			return getItemWidth(pagerBackground);
		} else {
			int width = getContext().getResources().getDisplayMetrics().widthPixels;
			// Leaves about two dp of margin; at density 2 on a 720 px screen the width is 720 - 4
			// = 716.
			return width - (int) (2 * density + 0.5f);
		}
	}
	
	/**
	 * Just a helper method to check if we are on a screen large enough that
	 * we need wider tiles.
	 */
	protected boolean isWideScreen() {
		// Always false here, so every isWideScreen branch above takes its narrow path; subclasses
		// may override it.
		return false;
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#draw(android.graphics.Canvas)
	 */
	@Override
	public void draw(Canvas canvas) {
		final int viewWidth = this.getWidth();
		
		final int viewHeight = this.getHeight();
		
		final float inset = 2.0f * density;
		
		// set up the image draw area square
		RectF rect;
	
		if(this.viewType == R.id.home_pager_id) {
			rect = new RectF(0, 0, getItemWidth(pagerBackground), getItemHeight(pagerBackground));
			canvas.drawBitmap(pagerBackground, null, rect, bitmapPaint);
			if(isFocused() || isPressed()) { // get the focus highlight if needed
				// The highlight is inset by half as much horizontally as vertically, 1 dp at the
				// sides and 2 dp at top and bottom.
				rect.left += inset / 2;
				rect.right -= inset / 2;
				rect.top += inset;
				rect.bottom -= inset;
				canvas.drawRoundRect(rect, cornerRadius, cornerRadius, highlightPaint);
			}
			float x;
			float y;
			if(iconBitmap == null)
			{
				x = (viewWidth - 96) / 2;
				// Dividing by 4 rather than 2 places the icon in the upper part of the tile.
				y = (viewHeight - 96) / 4;
			}
			else
			{
				x = (viewWidth - iconBitmap.getWidth()) / 2;
				y = (viewHeight - iconBitmap.getHeight()) / 4;
			}
			// draw the icon image
			if (iconBitmap != null) {
				canvas.drawBitmap(iconBitmap, x, y, bitmapPaint);
			}

			// This stores the shortened title back into the field, so later draws shorten the
			// already shortened string.
			title = TextUtils.ellipsize(title, textPaint, viewWidth - (inset * 2), TextUtils.TruncateAt.END).toString();
			
			// draw the title text
			x = (viewWidth - textPaint.measureText(title)) / 2;
			// The text baseline sits halfway between the icon's bottom edge and the bottom of the
			// view.
			final int iconHeight = iconBitmap == null ? 96 : iconBitmap.getHeight();
			y = ((viewHeight - (iconHeight + y)) / 2) + (y + iconHeight);
			canvas.drawText(title, x, y, textPaint);
		} else {
			// inset the rounded rectangle from the edges of the view
			rect = new RectF(inset, inset, viewWidth - inset - inset, viewHeight - inset - inset);
			
			// draw the background rounded rectangle
			canvas.drawRoundRect(rect, cornerRadius, cornerRadius, fillPaint);
			
			// draw the boarder
			canvas.drawRoundRect(rect, cornerRadius, cornerRadius, borderPaint);	
			
			// draw the gradient as the highlight when we have the focus
			if(isFocused() || isPressed()) {
				// Pulls the highlight 2 px inside the border so the border line stays visible.
				rect.inset(2, 2);
				canvas.drawRoundRect(rect, cornerRadius, cornerRadius, highlightPaint);
			}
			
			float x = 10 * density;
			final int iconWidth = iconBitmap == null ? 96 : iconBitmap.getWidth();
			final int iconHeight = iconBitmap == null ? 96 : iconBitmap.getHeight();
			final float textX = iconWidth + 30;// place text to the right of the icon
			float y = (viewHeight - iconHeight) / 4; // position the image vertically
			final float textY = (viewHeight + (-textPaint.ascent())) / 2; // center the text vertically
			
			// draw the icon image on the left
			if (iconBitmap != null) {
				canvas.drawBitmap(iconBitmap, x, y, bitmapPaint);
			}
			
			// draw the title text in the middle
			if (item.dismissible && title.length() > 22) {
				// Dismissible items with titles over 22 characters reserve 50 px more on the right
				// than other items.
				title = TextUtils.ellipsize(title, textPaint, viewWidth - iconWidth-80 - arrowBitmap.getWidth() - 5 * density, TextUtils.TruncateAt.END).toString();
			} else {
				title = TextUtils.ellipsize(title, textPaint, viewWidth - iconWidth-30 - arrowBitmap.getWidth() - 5 * density, TextUtils.TruncateAt.END).toString();
			}
			
			canvas.drawText(title, textX, textY, textPaint);
			
			// draw the arrow on the right
			canvas.drawBitmap(arrowBitmap, viewWidth - (5 * density) - arrowBitmap.getWidth(), (viewHeight - arrowBitmap.getHeight()) / 2, bitmapPaint);
		}
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#getId()
	 */
	@Override
	public int getId() {
		return R.id.HOME_ICON;
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#onDraw(android.graphics.Canvas)
	 */
	@Override
	protected void onDraw(Canvas canvas) {
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#onMeasure(int, int)
	 */
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		// The measure specs from the parent are ignored; the size depends only on the view type
		// and the bitmaps.
		setMeasuredDimension(getPreferredWidth(), getPreferredHeight());
	}
	
	/* (non-Javadoc)
	 * @see android.view.View#onTouchEvent(android.view.MotionEvent)
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// redraw the view when the touch is released
		boolean result = super.onTouchEvent(event);
				
		if(event.getAction() == MotionEvent.ACTION_UP) {
			invalidate();
		}
		
		// propagate the value of the super result
		return result;
	}
}
