/*
 * Lifecycle hooks a tile map calls on its overlays: add once, refresh after each move or zoom,
 * remove once.
 */
package com.tc.tilemap;

/**
 * Base of every overlay on a {@link TCTileMapView}: the map adds it, refreshes it after each move
 * or zoom and removes it on release.
 */
public abstract class TCTileMapBaseViewOverlay {

	protected abstract void onAdd2TCTileMapView(TCTileMapView tCTileMapView);

	protected abstract void refresh(TCTileMapView tCTileMapView);

	protected abstract void onRemoveFromTCTileMapView(TCTileMapView tCTileMapView);
}
