/*
 * Draws the image clipped to the largest circle that fits the view, shrunk by the border width,
 * and then strokes a ring in that border band. Width and colour come from styled attributes read
 * once in the constructor.
 */
package com.talranix.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.talranix.Wallpaper.R;

/**
 * Round ImageView: the image is clipped to the inscribed circle and ringed by border_width px of
 * border_color (attrs of R.styleable.CircleImageView; no border by default).
 */
public class CircleImageView extends ImageView {
	private int borderWidth;
	private Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path path = new Path();

	public CircleImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CircleImageView);
		borderWidth = a.getDimensionPixelSize(R.styleable.CircleImageView_border_width, 0);
		borderPaint.setColor(a.getColor(R.styleable.CircleImageView_border_color, Color.WHITE));
		a.recycle();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(borderWidth);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Uses the smaller half-side, so a non-square view gets a centred circle.
		float cx = getWidth() / 2f, cy = getHeight() / 2f;
		float radius = Math.min(cx, cy);
		path.reset();
		// The clip radius leaves room for the ring; for example, a 100x80 view with a 4px border
		// gives radius 40 and a clip of 36.
		path.addCircle(cx, cy, radius - borderWidth, Path.Direction.CW);
		// Saving and restoring limits the clip to the image, so the ring drawn afterwards is not
		// clipped.
		canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restore();
		if (borderWidth > 0) {
			// A stroke is centred on its circle, so radius minus half the width keeps the ring
			// between 36 and 40 in the example, inside the view.
			canvas.drawCircle(cx, cy, radius - borderWidth / 2f, borderPaint);
		}
	}
}
