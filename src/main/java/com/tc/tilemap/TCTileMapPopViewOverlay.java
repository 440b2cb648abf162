/*
 * Keeps a view over the map at a stored map point. showPopView records the point, makes the view
 * visible and recentres the map when the view would not fit. refresh runs after every map move and
 * writes the point's screen position plus the offset into the view's AbsoluteLayout parameters.
 * onAdd2TCTileMapView must run first, since refresh casts the parameters it installs. A hidden
 * view is skipped and keeps its last position.
 */
package com.tc.tilemap;

import android.graphics.Point;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

/**
 * Keeps a pop-up view anchored at a map point, shifted by a screen offset (set in
 * {@link #initOffset()} once added to the map). A width or height of 0 means wrap content.
 */
public abstract class TCTileMapPopViewOverlay extends TCTileMapBaseViewOverlay {

	private final View popView;
	private final int width;
	private final int height;
	private int offsetX;
	private int offsetY;
	private int mapX;
	private int mapY;
	private Object tag;

	public TCTileMapPopViewOverlay(View popView, int width, int height) {
		this.popView = popView;
		this.width = width;
		this.height = height;
		// Starts hidden, so refresh leaves it alone until showPopView.
		popView.setVisibility(View.GONE);
	}

	protected abstract void initOffset();

	public void setOffset(int offsetX, int offsetY) {
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	public int getWidth() {
		measure();
		return popView.getMeasuredWidth();
	}

	public int getHeight() {
		measure();
		return popView.getMeasuredHeight();
	}

	private void measure() {
		popView.measure(spec(width), spec(height));
	}

	/**
	 * A positive size measures exactly; 0 or less measures unconstrained, so the measured size is
	 * the content's own.
	 */
	private static int spec(int size) {
		return size > 0 ? MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY)
				: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	public Object getTag() {
		return tag;
	}

	public int getVisibility() {
		return popView.getVisibility();
	}

	public void showPopView(TCTileMapView tCTileMapView, int x, int y) {
		mapX = x;
		mapY = y;
		popView.setVisibility(View.VISIBLE);
		Point p = tCTileMapView.map2Screen(x, y);
		// Tests the view's box against all four map view edges; e.g. screen point (700, 50) with
		// offset (-100, -200) gives y -150 < 0, so the map animates to centre on the point.
		if (p.x + offsetX < 0 || p.y + offsetY < 0
				|| p.x + offsetX + getWidth() > tCTileMapView.getWidth()
				|| p.y + offsetY + getHeight() > tCTileMapView.getHeight()) {
			tCTileMapView.setCenter(x, y, true);
		}
		// Places the view now; during a recentring animation each moveTo refreshes it again.
		refresh(tCTileMapView);
	}

	public void hidePopView() {
		popView.setVisibility(View.GONE);
	}

	@Override
	protected void onAdd2TCTileMapView(TCTileMapView tCTileMapView) {
		tCTileMapView.addView(popView, new AbsoluteLayout.LayoutParams(
				width > 0 ? width : ViewGroup.LayoutParams.WRAP_CONTENT,
				height > 0 ? height : ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
		initOffset();
	}

	@Override
	protected void refresh(TCTileMapView tCTileMapView) {
		if (popView.getVisibility() != View.VISIBLE) {
			return;
		}
		Point p = tCTileMapView.map2Screen(mapX, mapY);
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) popView.getLayoutParams();
		lp.x = p.x + offsetX;
		lp.y = p.y + offsetY;
		popView.requestLayout();
	}

	@Override
	protected void onRemoveFromTCTileMapView(TCTileMapView tCTileMapView) {
		tCTileMapView.removeView(popView);
	}
}
