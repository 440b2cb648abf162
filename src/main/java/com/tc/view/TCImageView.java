/*
 * Rounds the corners of the image as drawn, not of the view: the clip follows the drawable after
 * scaling and padding, cut to the content area.
 */
package com.tc.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView that draws its image clipped to a rounded rectangle of the given corner radius.
 */
public class TCImageView extends ImageView {

	private final Path path = new Path();
	private final RectF rect = new RectF();
	private int cornerRadius;

	public TCImageView(Context context) {
		super(context);
	}

	public TCImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TCImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setCornerRadius(int cornerRadius) {
		this.cornerRadius = cornerRadius;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		// No radius or no image: plain ImageView drawing with no clip.
		if (cornerRadius <= 0 || drawable == null) {
			super.onDraw(canvas);
			return;
		}
		rect.set(drawable.getBounds());
		// The image matrix maps drawable bounds into content coordinates; padding turns them into
		// view coordinates, and the intersect keeps a cropped image rounded at its visible edge.
		getImageMatrix().mapRect(rect);
		rect.offset(getPaddingLeft(), getPaddingTop());
		rect.intersect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(),
				getHeight() - getPaddingBottom());
		path.reset();
		path.addRoundRect(rect, cornerRadius, cornerRadius, Path.Direction.CW);
		// restoreToCount removes the clip so later drawing is not cut.
		int saved = canvas.save();
		canvas.clipPath(path);
		super.onDraw(canvas);
		canvas.restoreToCount(saved);
	}
}
