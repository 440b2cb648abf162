/*
 * Keeps an ordered list of items and, once added to a map, draws them on a single child view that
 * covers the map. Adding, removing or clearing items only invalidates that view. The positions are
 * recomputed with map2Screen on every draw, so refresh after a move or zoom needs only a redraw.
 */
package com.tc.tilemap;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;

import java.util.ArrayList;

/**
 * Draws its items' bitmaps at their map points (plus offsets), in the order they were added, on a
 * view that covers the map. Items without a bitmap use the default drawer, if any.
 */
public class TCTileMapItemizedOverlay<T extends TCTileMapOverlayItem> extends
		TCTileMapBaseViewOverlay {

	private final ArrayList<T> items = new ArrayList<T>();
	private final Bitmap defaultDrawer;
	private TCTileMapView mapView;
	/**
	 * Null while the overlay is not on a map; invalidate checks this, so items can be changed
	 * before the overlay is added.
	 */
	private View itemsView;

	public TCTileMapItemizedOverlay(Bitmap defaultDrawer) {
		this.defaultDrawer = defaultDrawer;
	}

	public void addTCTileMapOverlayItem(T item) {
		items.add(item);
		invalidate();
	}

	public T getTCTileMapOverlayItem(int index) {
		return items.get(index);
	}

	public void removeTCTileMapOverlayItem(int index) {
		items.remove(index);
		invalidate();
	}

	public void clear() {
		items.clear();
		invalidate();
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	private void invalidate() {
		if (itemsView != null) {
			itemsView.invalidate();
		}
	}

	@Override
	protected void onAdd2TCTileMapView(TCTileMapView tCTileMapView) {
		mapView = tCTileMapView;
		itemsView = new View(tCTileMapView.getContext()) {

			@Override
			protected void onDraw(Canvas canvas) {
				// Items are drawn in list order, so later items cover earlier ones where they
				// overlap.
				for (T item : items) {
					Bitmap drawer = item.getDrawer();
					if (drawer == null) {
						drawer = defaultDrawer;
					}
					// An item with no bitmap of its own, on an overlay with no default bitmap, is
					// skipped.
					if (drawer != null) {
						Point p = mapView.map2Screen(item.mapPoint.x, item.mapPoint.y);
						// The offsets move the bitmap's top-left corner: a point at screen (100,
						// 200) with offsets (-16, -32) draws at (84, 168).
						canvas.drawBitmap(drawer, p.x + item.offsetX, p.y + item.offsetY, null);
					}
				}
			}
		};
		// Full-size params at (0, 0) let the view cover the whole map, so any screen point can be
		// drawn on.
		tCTileMapView.addView(itemsView, new AbsoluteLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 0, 0));
	}

	@Override
	protected void refresh(TCTileMapView tCTileMapView) {
		invalidate();
	}

	@Override
	protected void onRemoveFromTCTileMapView(TCTileMapView tCTileMapView) {
		tCTileMapView.removeView(itemsView);
		// Clearing both fields makes later item changes skip invalidation until the overlay is
		// added again.
		itemsView = null;
		mapView = null;
	}
}
