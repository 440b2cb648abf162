/*
 * Holds a map point, a subclass-supplied bitmap and a screen offset for one overlay item;
 * initOffset runs inside this constructor, before subclass field initialisers, where a subclass
 * can set the offset through the setters.
 */
package com.tc.tilemap;

import android.graphics.Bitmap;
import android.graphics.Point;

/**
 * A bitmap at a map point, drawn by {@link TCTileMapItemizedOverlay} with a screen offset.
 */
public abstract class TCTileMapOverlayItem {

	final Point mapPoint;
	int offsetX;
	int offsetY;

	public TCTileMapOverlayItem(Point mapPoint) {
		this.mapPoint = mapPoint;
		initOffset();
	}

	protected abstract void initOffset();

	protected abstract Bitmap getDrawer();

	public void setOffsetX(int offsetX) {
		this.offsetX = offsetX;
	}

	public void setOffsetY(int offsetY) {
		this.offsetY = offsetY;
	}

	public int getWidth() {
		Bitmap drawer = getDrawer();
		// No bitmap yields size 0.
		return drawer == null ? 0 : drawer.getWidth();
	}

	public int getHeight() {
		Bitmap drawer = getDrawer();
		return drawer == null ? 0 : drawer.getHeight();
	}
}
