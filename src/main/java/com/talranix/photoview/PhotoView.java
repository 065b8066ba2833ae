/*
 * Makes an image zoomable and pannable: the first zoom copies the fitted image matrix into mMatrix
 * and switches the scale type from FIT_CENTER to MATRIX. Pinch and double tap both go through
 * zoom, which keeps the scale between the fitted size and MAX_SCALE times it. Drags move mMatrix
 * only while zoomed in, and every change passes through applyMatrix, which re-centres or clamps
 * the image before installing the matrix.
 */
package com.talranix.photoview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * ImageView that zooms: pinch to scale (1x-4x of the fitted size), drag when zoomed, double tap to
 * zoom in 2x or back to fit. A single tap reaches the OnClickListener.
 */
public class PhotoView extends ImageView {
	private static final float MAX_SCALE = 4f;
	/**
	 * Holds the matrix only while the scale type is MATRIX; zoom reseeds it from the image matrix
	 * each time it leaves FIT_CENTER.
	 */
	private Matrix mMatrix = new Matrix();
	// 相对适配大小的放大倍数
	private float mScale = 1f;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public PhotoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_CENTER);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				return performClick();
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Resetting goes back to FIT_CENTER instead of editing mMatrix, so the next zoom
				// starts again from the fitted matrix.
				if (mScale > 1f) {
					// 还原
					mScale = 1f;
					setScaleType(ScaleType.FIT_CENTER);
				} else {
					zoom(2f, e.getX(), e.getY());
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				// At fit size the image already fits the view, so dragging is ignored until it is
				// zoomed in.
				if (mScale > 1f) {
					mMatrix.postTranslate(-dx, -dy);
					applyMatrix();
				}
				return true;
			}
		});
	}

	private void zoom(float factor, float x, float y) {
		if (getDrawable() == null) {
			return;
		}
		if (getScaleType() != ScaleType.MATRIX) {
			// 从适配后的矩阵开始
			mMatrix.set(getImageMatrix());
			setScaleType(ScaleType.MATRIX);
			mScale = 1f;
		}
		// Clamps the total scale and then posts only the ratio, e.g. mScale 3 with factor 2 clamps
		// to 4 and posts 4/3 around the focus point.
		float scale = Math.max(1f, Math.min(MAX_SCALE, mScale * factor));
		mMatrix.postScale(scale / mScale, scale / mScale, x, y);
		mScale = scale;
		applyMatrix();
	}

	/** Keeps the image on screen: no gap at an edge when it is larger, centred when smaller. */
	private void applyMatrix() {
		RectF r = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
		mMatrix.mapRect(r);
		// Smaller than the view: centre it; larger: shift only to close a gap, e.g. width 1080,
		// mapped left -250 and right 1000 give 0 + 80 = 80, so the right edge lands on 1080.
		float dx = r.width() <= getWidth() ? (getWidth() - r.width()) / 2 - r.left
				: Math.min(0, -r.left) + Math.max(0, getWidth() - r.right);
		float dy = r.height() <= getHeight() ? (getHeight() - r.height()) / 2 - r.top
				: Math.min(0, -r.top) + Math.max(0, getHeight() - r.bottom);
		mMatrix.postTranslate(dx, dy);
		setImageMatrix(mMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// 放大时不让外层 ViewPager 抢走拖动
		getParent().requestDisallowInterceptTouchEvent(mScale > 1f || event.getPointerCount() > 1);
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		// Consumes every event so the detectors keep receiving the rest of the gesture.
		return true;
	}
}
