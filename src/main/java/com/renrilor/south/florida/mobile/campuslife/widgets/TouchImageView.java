package com.renrilor.south.florida.mobile.campuslife.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

/**
 * An image view that supports dragging, pinch zoom, double tap zoom and
 * inertial panning after a drag.
 */
public class TouchImageView extends AppCompatImageView {

	Matrix imageMatrix;
	Matrix savedMatrix;
	int touchMode;
	final int TM_NONE = 0;
	final int TM_DRAG = 1;
	final int TM_ZOOM = 2;

	PointF lastTouchPoint;
	PointF midPoint;
	PointF downTouchPoint; // down touch point for any gesture

	// image / view dimensions
	float offsetX;
	float offsetY;
	float imageWidth;
	float imageHeight;
	float bitmapWidth;
	float bitmapHeight;
	float viewWidth;
	float viewHeight;

	// current, min and max zoom
	float currentZoom;
	float minZoom;
	float maxZoom;

	// used to determine if panning is possible
	float overflowX;
	float overflowY;
	float[] matrixValues;
	float transX;
	float transY;

	// if the image is zoomed, scrolled to a border,
	// or a combination of these, these booleans are
	// set accordingly.  They can be used as flags, e.g.:
	// if at left or right edge, then don't intercept
	// touch events or let scroll view handle paging, etc.
	public boolean atLeftEdge = false;
	public boolean atTopEdge = false;
	public boolean atRightEdge = false;
	public boolean atBottomEdge = false;

	// used to track touch spacing
	float lastSpread;

	// used to track inertial motion
	PointF lastDelta;
	float flingVelocity;
	long lastTapTime;
	long lastMoveTime;
	boolean flinging;
	private boolean zoomToFit;

	Context context;

	public TouchImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setClickable(true);
		this.context = context;
		init();
	}

	public TouchImageView(Context context) {
		super(context);
		super.setClickable(true);
		this.context = context;
		init();
	}

	/**
	 * True while the image is not zoomed in, so a surrounding pager may turn pages.
	 */
	public boolean isPagingAllowed() {
		return currentZoom == minZoom;
	}

	private double distance(PointF p0, PointF p1) {
		double a = p0.x - p1.x;
		double b = p0.y - p1.y;
		a = Math.pow(a, 2);
		b = Math.pow(b, 2);
		return Math.sqrt(a + b);
	}

	/**
	 * Needs at least two pointers in the event.
	 */
	private float pointerSpacing(TouchEventWrapper event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return (float)Math.sqrt(x*x+y*y);
	}

	/**
	 * Clamps the requested move so the translation stays between -overflow and 0 on each axis. An
	 * axis whose scaled image is smaller than the view does not move. Example: transX -50,
	 * overflowX 100, move -80 gives -130, so the move is cut to -50.
	 */
	private void translateWithinBounds(float transHorizontal, float transVertical) {
		float fullWidth = Math.round(imageWidth * currentZoom);
		float fullHeight = Math.round(imageHeight * currentZoom);

		updateMatrixValues();

		//if the current translation is smaller than the view size we need to ensure that
		//we don't translate more than the gap
		if(fullWidth < viewWidth){
			transHorizontal = 0;
			if(transY  + transVertical > 0){
				transVertical = -transY;
			}else if(transY + transVertical < -overflowY){
				transVertical = -(transY + overflowY);
			}
		} else if(fullHeight < viewHeight){
			transVertical = 0;
			if(transX + transHorizontal > 0){
				transHorizontal = -transX;
			}else if(transX + transHorizontal < -overflowX){
				transHorizontal = -(transX + overflowX);
			}
		} else {
			//this means the image is currently bigger than the view
			//we need to check if it actually has the gap or not
			if(transX + transHorizontal > 0){
				transHorizontal = -transX;
			}else if(transX + transHorizontal < -overflowX){
				transHorizontal = -(transX + overflowX);
			}
			if(transY + transVertical > 0){
				transVertical = -transY;
			}else if(transY + transVertical < -overflowY){
				transVertical = -(transY + overflowY);
			}
		}

		//then we finally issue the translation
		imageMatrix.postTranslate(transHorizontal, transVertical);

		updateEdgeFlags();
	}

	private void setMidpoint(PointF point, TouchEventWrapper event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	private PointF midpoint(TouchEventWrapper event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		return new PointF(x/2, y/2);
	}

	/**
	 * Edges count as reached within 10 px. When the image is narrower than the view, only the left
	 * flag is set.
	 */
	private void updateEdgeFlags() {
		updateMatrixValues();

		float fullWidth = Math.round(imageWidth * currentZoom);
		float fullHeight = Math.round(imageHeight * currentZoom);

		atBottomEdge = atTopEdge = atRightEdge = atLeftEdge = false;

		if(-transX < 10.0f) {
			atLeftEdge = true;
		} else if(Math.abs((-transX + viewWidth) - fullWidth) < 10) {
			atRightEdge = true;
		}

		if(-transY < 10.0f) {
			atTopEdge = true;
		} else if (Math.abs((-transY + viewHeight) - fullHeight) < 10) {
			atBottomEdge = true;
		}
	}

	/**
	 * How far the scaled image extends past the view. Example: view 1000, offsetX 100 (image 800),
	 * zoom 2 gives 2000 - 1000 - 400 = 600. At zoom 1 it is -2 * offsetX, which is negative.
	 */
	private void computeOverflow() {
		overflowX = (currentZoom * viewWidth) - viewWidth - 2 * offsetX * currentZoom;
		overflowY = (currentZoom * viewHeight) - viewHeight - 2 * offsetY * currentZoom;
	}

	private void updateMatrixValues() {
		imageMatrix.getValues(matrixValues);
		transX = matrixValues[Matrix.MTRANS_X];
		transY = matrixValues[Matrix.MTRANS_Y];
	}

	/**
	 * Reads the cached transX/transY, so call updateMatrixValues first. Moves the translation to
	 * -overflow/2 and skips shifts under half a pixel.
	 */
	private void centerImage() {
		if(Math.abs(transX + this.overflowX / 2) > .5f) {
			imageMatrix.postTranslate(-(transX + overflowX / 2), 0);
		}
		if(Math.abs(transY + this.overflowY / 2) > .5f) {
			imageMatrix.postTranslate(0, -(transY + overflowY / 2));
		}
	}

	protected void init() {
		imageMatrix = new Matrix();
		savedMatrix = new Matrix();
		touchMode = TM_NONE;

		lastTouchPoint = new PointF();
		midPoint = new PointF();
		downTouchPoint = new PointF();

		currentZoom = 1;
		minZoom = 1;
		maxZoom = 3;

		lastSpread = 1;

		lastDelta = new PointF(0, 0);
		flingVelocity = 0;

		lastTapTime = 0;
		lastMoveTime = 0;
		flinging = false;

		imageMatrix.setTranslate(1, 1);
		matrixValues = new float[9];
		setImageMatrix(imageMatrix);
		// MATRIX scale type is needed for setImageMatrix to take effect.
		setScaleType(ImageView.ScaleType.MATRIX);

		setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent) {
				TouchEventWrapper event = TouchEventWrapper.wrap(motionEvent);
				updateMatrixValues();

				PointF last = new PointF(event.getX(), event.getY());
				switch(event.getAction() & MotionEvent.ACTION_MASK) {
					// A new touch cancels any fling started by onDraw.
					case MotionEvent.ACTION_DOWN:
						flinging = false;

						savedMatrix.set(imageMatrix);
						lastTouchPoint.set(event.getX(), event.getY());
						downTouchPoint.set(lastTouchPoint);
						touchMode = TM_DRAG;
						break;

					case MotionEvent.ACTION_POINTER_DOWN:
						lastSpread = pointerSpacing(event);
						// Two fingers closer than 10 px never enter zoom mode, so later scale
						// ratios are not divided by a tiny spread.
						if(lastSpread > 10f) {
							savedMatrix.set(imageMatrix);
							setMidpoint(midPoint, event);
							touchMode = TM_ZOOM;
						}
						break;

					case MotionEvent.ACTION_UP:
						// Lets onDraw continue the pan with the last drag delta and velocity.
						flinging = true;
						touchMode = TM_NONE;
						int xDiff = (int)Math.abs(event.getX() - downTouchPoint.x);
						int yDiff = (int)Math.abs(event.getY() - downTouchPoint.y);

						//if we have a bit of movement, then it wasn't a pure tap
						if(xDiff < 10 && yDiff < 10) {
							performClick();
							long now = System.currentTimeMillis();

							//if they've made two taps in quick succession, what we want to do is
							//take the current zoom to the next level of zoom for this image
							if(now - lastTapTime <= 600) {
								//at the base zoom, zoom in
								if(currentZoom == 1){
									//big jump to zoom all the way in to the max
									if (!zoomToFit) {
									imageMatrix.postScale(maxZoom / currentZoom, maxZoom / currentZoom, downTouchPoint.x, downTouchPoint.y);
									currentZoom = maxZoom;
									} else {
										// Both ratios equal 1 / ratio from onMeasure, giving one
										// bitmap pixel per screen pixel. Example: bitmap 2000 wide
										// fitted to 1000 gives zoom 2.
										float scaleWidth = (float) bitmapWidth / (float) imageWidth;
										float scaleHeight = (float) bitmapHeight / (float) imageHeight;
										currentZoom = Math.min(scaleWidth,scaleHeight);
										if (currentZoom < minZoom) {
											currentZoom = minZoom;
										} else {
											imageMatrix.postScale(scaleWidth, scaleHeight, viewWidth / 2, viewHeight / 2);
										}
									}
								} else {
									//small jump down to zoom all the way into a min zoom
									imageMatrix.postScale(minZoom / currentZoom, minZoom / currentZoom, viewWidth / 2, viewHeight / 2);
									currentZoom = minZoom;
								}

								computeOverflow();
								//then translate to try to fit on-screen
								translateWithinBounds(0, 0);

								//finally reset the lastTapTime to zero so we can do this again
								lastTapTime = 0;

							} else {
								//this tap isn't close enough in time to the last, so we just set the last time
								lastTapTime = now;
							}

							if(currentZoom == minZoom) {
								centerImage();
							}

						}
						break;

					// Lifting one finger ends the gesture. The remaining finger will not drag
					// until a new ACTION_DOWN.
					case MotionEvent.ACTION_POINTER_UP:
						touchMode = TM_NONE;
						flingVelocity = 0;
						savedMatrix.set(imageMatrix);
						lastSpread = pointerSpacing(event);
						break;

					case MotionEvent.ACTION_MOVE:
						flinging = false;
						if(touchMode == TM_DRAG) {

							float dx = last.x - lastTouchPoint.x;
							float dy = last.y - lastTouchPoint.y;

							long now = System.currentTimeMillis();
							// Pixels per millisecond, scaled by 0.9. Example: 20 px in 10 ms gives
							// 1.8.
							flingVelocity = (float) distance(last, lastTouchPoint) / (now - lastMoveTime) * .9f;
							lastMoveTime = now;

							translateWithinBounds(dx, dy);

							lastDelta.set(dx, dy);
							lastTouchPoint.set(last.x, last.y);
						} else if(touchMode == TM_ZOOM) {
							float currentSpread = pointerSpacing(event);
							// Spread changes under 10 px are ignored and keep lastSpread, so they
							// accumulate. Jumps over 50 px are dropped.
							if(motionEvent.getPointerCount() >= 2 &&
									10f <= Math.abs(lastSpread - currentSpread) &&
									Math.abs(lastSpread - currentSpread) <= 50) {
								float scale = currentSpread / lastSpread;
								lastSpread = currentSpread;
								float oldCurrentZoom = currentZoom;
								// After clamping, scale is recomputed so the matrix matches
								// currentZoom. Example: zoom 2.8 times 1.2 is clamped to 3, so
								// scale becomes 3 / 2.8 ≈ 1.07.
								currentZoom *= scale;
								if(currentZoom > maxZoom) {
									currentZoom = maxZoom;
									scale = currentZoom / oldCurrentZoom;
								} else if(currentZoom < minZoom) {
									currentZoom = minZoom;
									scale = currentZoom / oldCurrentZoom;
								}

								computeOverflow();

								// While the image does not fill the view, it scales about the view
								// centre. Otherwise it scales about the pinch midpoint, and
								// shrinking pulls the translation back within bounds.
								if(imageWidth * currentZoom <= viewWidth || (imageHeight * currentZoom <= viewHeight)) {
									imageMatrix.postScale(scale, scale, viewWidth / 2, viewHeight / 2);
									if(scale < 1){
										updateMatrixValues();
										if(scale < 1){
											centerImage();
										}
									}
								} else {

									PointF pinchMidPoint = midpoint(event);
									imageMatrix.postScale(scale, scale, pinchMidPoint.x, pinchMidPoint.y);
									updateMatrixValues();
									if(scale < 1) {
										if(transX < -overflowX){
											imageMatrix.postTranslate((-(transX  + overflowX)), 0);
										} else if(transX > 0){
											imageMatrix.postTranslate(-transX, 0);
										}
										if(transY < -overflowY){
											imageMatrix.postTranslate(0, (-(transY + overflowY)));
										} else if(transY > 0){
											imageMatrix.postTranslate(0, -transY);
										}
									}
								}

								updateEdgeFlags();
							}
						}
						break;
				}
				setImageMatrix(imageMatrix);
				invalidate();
				// Returning true consumes the event; clicks are delivered by performClick above.
				return true;
			}
		});
	}

	public boolean isAtMinZoom() {
		return currentZoom == minZoom;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each frame moves by lastDelta times the velocity, and the velocity decays by 10% (1.8
		// becomes 1.62).
		if(!this.flinging) {
			return;
		}

		float dx = lastDelta.x * flingVelocity;
		float dy = lastDelta.y * flingVelocity;

		if(dx > viewWidth || dy > viewHeight) {
			return;
		}

		flingVelocity *= .9f;

		// stop once the remaining motion is negligible
		if(Math.abs(dx) < 0.1 && Math.abs(dy) < 0.1) {
			return;
		}

		translateWithinBounds(dx, dy);

		setImageMatrix(imageMatrix);
	}

	/**
	 * bitmapWidth/Height must be set by setImageBitmap before measuring. Every measure resets zoom
	 * to 1. Example: view 1000x1600 and bitmap 2000x1000 give ratio 0.5, an image of 1000x500,
	 * offsetX 0 and offsetY 550.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		viewWidth = MeasureSpec.getSize(widthMeasureSpec);
		viewHeight = MeasureSpec.getSize(heightMeasureSpec);

		float xRatio = viewWidth / bitmapWidth;
		float yRatio = viewHeight / bitmapHeight;
		float ratio = Math.min(xRatio, yRatio);
		imageMatrix.setScale(ratio, ratio);
		setImageMatrix(imageMatrix);

		currentZoom = 1;

		offsetY = viewHeight - bitmapHeight * ratio;
		offsetX = viewWidth - bitmapWidth * ratio;
		offsetY /= 2;
		offsetX /= 2;

		imageMatrix.postTranslate(offsetX, offsetY);

		imageWidth = viewWidth - 2 * offsetX;
		imageHeight = viewHeight - 2 * offsetY;

		computeOverflow();
		setImageMatrix(imageMatrix);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		bitmapWidth = bm.getWidth();
		bitmapHeight = bm.getHeight();
	}

}
