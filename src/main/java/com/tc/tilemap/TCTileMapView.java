/*
 * Draws a tiled image pyramid and keeps child overlays aligned with it. The state is a centre in
 * level-0 pixels and a level whose scale is 2^level map pixels per screen pixel. Every change to
 * either goes through moveTo, which clamps the centre, refreshes each overlay, lays out the touch
 * area, redraws and notifies the listener. onDraw fetches only the tiles crossing the view,
 * through a least-recently-used cache sized in onSizeChanged. init sets the map size and tile
 * naming and probes the zoom range.
 */
package com.tc.tilemap;

import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;

import com.tc.TCUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Tiled map: 256 px tiles named {@code <prefix>_<level>_<col>_<row>.<png|jpg>} in one folder (files,
 * or assets), level 0 at full size and each level above it half the size of the one below. Map
 * coordinates are level-0 pixels; the view pans by drag, zooms by level and lays out overlays.
 */
public class TCTileMapView extends AbsoluteLayout {

	public static interface TCTileMapViewListener {
		public void onMapMove();

		public void onClick(int x, int y);

		public void onDoubleClick(int x, int y);

		public void onSingleTouchDown(int x, int y);

		public void onMapLoaded();

		public void onZoom();
	}

	/**
	 * Edge of a tile image in screen pixels, the same at every level.
	 */
	private static final int TILE = 256;
	private static final int HIGHLIGHT_MASK = 0xB0FFFFFF;

	private int mapWidth;
	private int mapHeight;
	private String prefix;
	private String root;
	private String ext;
	private boolean tilesInAssets;
	private int bgColor = Color.WHITE;
	private int maxZoomLevel;
	private int level;
	private double centerX;
	private double centerY;
	private boolean loaded;
	private boolean highlight;
	private int tileCacheSize = 32;
	/**
	 * Access-ordered LinkedHashMap: each get moves a tile to the end, and removeEldestEntry drops
	 * the least recently used one once size exceeds tileCacheSize. Missing tiles are stored as
	 * null, so a missing file is looked up only once while its entry stays cached.
	 */
	private final Map<String, Bitmap> tiles = new LinkedHashMap<String, Bitmap>(16, 0.75f, true) {

		@Override
		protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
			return size() > tileCacheSize;
		}
	};
	private final ArrayList<TCTileMapBaseViewOverlay> overlays = new ArrayList<TCTileMapBaseViewOverlay>();
	/**
	 * Child view placed at a map rectangle by updateTouchAreaLayout; hidden on scroll and at the
	 * end of every touch.
	 */
	private final View touchArea;
	private int touchAreaX;
	private int touchAreaY;
	private TCTileMapViewListener listener;
	private ValueAnimator animator;
	private final GestureDetector gestureDetector;

	public TCTileMapView(Context context) {
		super(context);
		// ViewGroups skip onDraw unless told otherwise, and the tiles are drawn there.
		setWillNotDraw(false);
		touchArea = new View(context);
		touchArea.setVisibility(View.GONE);
		addView(touchArea, new AbsoluteLayout.LayoutParams(0, 0, 0, 0));
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

			@Override
			public boolean onDown(MotionEvent e) {
				// A new touch cancels any centring animation so the drag takes over.
				stopAnimation();
				if (listener != null) {
					listener.onSingleTouchDown(screen2MapX(e.getX()), screen2MapY(e.getY()));
				}
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				touchArea.setVisibility(View.GONE);
				// dx and dy are screen pixels, positive when the finger moves left or up; times
				// 2^level they become map pixels, e.g. a 10 px drag at level 3 moves the centre 80
				// map pixels.
				moveTo(centerX + dx * scale(), centerY + dy * scale());
				return true;
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (listener != null) {
					listener.onClick(screen2MapX(e.getX()), screen2MapY(e.getY()));
				}
				return true;
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				if (listener != null) {
					listener.onDoubleClick(screen2MapX(e.getX()), screen2MapY(e.getY()));
				}
				return true;
			}
		});
	}

	public void init(int mapWidth, int mapHeight, String prefix, String root, boolean isJpg,
			boolean tilesInAssets, int bgColor) {
		this.mapWidth = mapWidth;
		this.mapHeight = mapHeight;
		this.prefix = prefix;
		this.root = root;
		this.ext = isJpg ? ".jpg" : ".png";
		this.tilesInAssets = tilesInAssets;
		this.bgColor = bgColor;
		maxZoomLevel = 0;
		// Probes tile (0, 0) of levels 1 to 19 and keeps the highest found, so a gap does not end
		// the search; level 0 is not probed.
		for (int l = 1; l < 20; l++) {
			InputStream in = openTile(l, 0, 0);
			if (in != null) {
				maxZoomLevel = l;
				TCUtil.close(in);
			}
		}
		// Starts fully zoomed out at the map's centre; the cache is cleared because its keys hold
		// neither prefix nor folder.
		level = maxZoomLevel;
		centerX = mapWidth / 2.0;
		centerY = mapHeight / 2.0;
		tiles.clear();
	}

	public void setTCTileMapViewListener(TCTileMapViewListener listener) {
		this.listener = listener;
	}

	public void addTCTileMapOverlay(TCTileMapBaseViewOverlay overlay) {
		overlays.add(overlay);
		overlay.onAdd2TCTileMapView(this);
		// Places the overlay for the current centre and level right away.
		overlay.refresh(this);
	}

	public int getMapWidth() {
		return mapWidth;
	}

	public int getMapHeight() {
		return mapHeight;
	}

	public int getCurrentZoomLevel() {
		return level;
	}

	public int getMaxZoomLevel() {
		return maxZoomLevel;
	}

	/**
	 * Divides the offset from the centre by the scale and adds half the view; e.g. level 1, centre
	 * x 1000, view 720 wide: x 1200 goes to 200 / 2 + 360 = 460.
	 */
	public Point map2Screen(int x, int y) {
		return new Point((int) Math.round((x - centerX) / scale() + getWidth() / 2.0),
				(int) Math.round((y - centerY) / scale() + getHeight() / 2.0));
	}

	public int mapDistance2Screen(int distance) {
		return (int) Math.round(distance / scale());
	}

	/**
	 * Inverse of map2Screen, rounded to whole map pixels.
	 */
	private int screen2MapX(float x) {
		return (int) Math.round(centerX + (x - getWidth() / 2.0) * scale());
	}

	private int screen2MapY(float y) {
		return (int) Math.round(centerY + (y - getHeight() / 2.0) * scale());
	}

	private double scale() {
		return 1 << level;
	}

	public void zoomIn() {
		zoomTo(level - 1);
	}

	public void zoomIn(int x, int y) {
		if (level > 0) {
			stopAnimation();
			// Halving the distance to (x, y) keeps that point at the same screen spot once the
			// scale halves: centre 1000, x 1400 at level 2 sits 400 / 4 = 100 px right; new centre
			// 1200 at level 1 gives 200 / 2 = 100 px.
			centerX = x - (x - centerX) / 2;
			centerY = y - (y - centerY) / 2;
			zoomTo(level - 1);
		}
	}

	public void zoomOut() {
		zoomTo(level + 1);
	}

	public void zoomTo(int zoomLevel) {
		// Clamped to 0..maxZoomLevel; an unchanged level neither moves nor fires onZoom.
		zoomLevel = Math.max(0, Math.min(maxZoomLevel, zoomLevel));
		if (zoomLevel != level) {
			level = zoomLevel;
			// moveTo makes overlays, touch area and drawing follow the new scale.
			moveTo(centerX, centerY);
			if (listener != null) {
				listener.onZoom();
			}
		}
	}

	public void setCenter(int x, int y, boolean animate) {
		stopAnimation();
		// Before layout the view has no size, so the move is immediate.
		if (!animate || getWidth() == 0) {
			moveTo(x, y);
			return;
		}
		final double fromX = centerX;
		final double fromY = centerY;
		final double dX = x - fromX;
		final double dY = y - fromY;
		// Moves the centre in a straight line to (x, y) over 300 ms; a touch down or another
		// setCenter cancels it.
		animator = ValueAnimator.ofFloat(0f, 1f).setDuration(300);
		animator.addUpdateListener(new AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float f = animation.getAnimatedFraction();
				moveTo(fromX + dX * f, fromY + dY * f);
			}
		});
		animator.start();
	}

	public void setSpan(int minX, int minY, int maxX, int maxY) {
		if (minX > maxX || minY > maxY) {
			return;
		}
		stopAnimation();
		centerX = (minX + maxX) / 2.0;
		centerY = (minY + maxY) / 2.0;
		if (getWidth() > 0) {
			int l = 0;
			// Picks the smallest level at which the span shifted right by the level fits within
			// 4/5 of the view on both axes, stopping at maxZoomLevel; e.g. 2000 x 1000 in 720 x
			// 1280: 4/5 width is 576, 2000 >> 2 = 500 fits, so level 2.
			while (l < maxZoomLevel && ((maxX - minX) >> l > getWidth() * 4 / 5
					|| (maxY - minY) >> l > getHeight() * 4 / 5)) {
				l++;
			}
			zoomTo(l);
		}
		// Still clamps, redraws and notifies when the size is unknown or the level did not change.
		moveTo(centerX, centerY);
	}

	private void stopAnimation() {
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
	}

	private void moveTo(double x, double y) {
		// The centre can sit on the map edge itself, so up to half the view may show background.
		centerX = Math.max(0, Math.min(mapWidth, x));
		centerY = Math.max(0, Math.min(mapHeight, y));
		refreshOverlays();
		if (listener != null) {
			listener.onMapMove();
		}
	}

	private void refreshOverlays() {
		for (TCTileMapBaseViewOverlay overlay : overlays) {
			overlay.refresh(this);
		}
		layoutTouchArea();
		invalidate();
	}

	public void highlightOverlays() {
		highlight = true;
		invalidate();
	}

	public void disHighlightOverlays() {
		highlight = false;
		invalidate();
	}

	public boolean isMapHighlightOverlays() {
		return highlight;
	}

	public void setTouchHighlightAreaBackground(int resId) {
		touchArea.setBackgroundResource(resId);
	}

	public void updateTouchAreaLayout(int mapX, int mapY, int width, int height) {
		touchAreaX = mapX;
		touchAreaY = mapY;
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) touchArea.getLayoutParams();
		lp.width = width;
		lp.height = height;
		layoutTouchArea();
	}

	public void showTouchHighlightAreaBackground() {
		touchArea.setVisibility(View.VISIBLE);
	}

	private void layoutTouchArea() {
		Point p = map2Screen(touchAreaX, touchAreaY);
		AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) touchArea.getLayoutParams();
		lp.x = p.x;
		lp.y = p.y;
		touchArea.requestLayout();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		gestureDetector.onTouchEvent(event);
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			touchArea.setVisibility(View.GONE);
		}
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Two screens of tiles plus a margin of two per axis; 720 x 1280 gives 2 * (2 + 2) * (5 +
		// 2) = 56.
		tileCacheSize = 2 * (w / TILE + 2) * (h / TILE + 2);
		refreshOverlays();
		// onMapLoaded and onZoom fire once, after the first non-empty size, posted so they run
		// after the current layout pass.
		if (!loaded && w > 0 && h > 0) {
			loaded = true;
			post(new Runnable() {

				@Override
				public void run() {
					if (listener != null) {
						listener.onMapLoaded();
						listener.onZoom();
					}
				}
			});
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(bgColor);
		// One tile covers tileMap map pixels at this level; c0..r1 are the tiles crossing the
		// visible map rectangle, clamped to the grid, e.g. level 1 (tileMap 512), centre x 260,
		// width 720: left -460 floors to column -1, clamped to 0.
		int s = 1 << level;
		int tileMap = TILE * s;
		int cols = (int) Math.ceil(mapWidth / (double) tileMap);
		int rows = (int) Math.ceil(mapHeight / (double) tileMap);
		double left = centerX - getWidth() / 2.0 * s;
		double top = centerY - getHeight() / 2.0 * s;
		int c0 = Math.max(0, (int) Math.floor(left / tileMap));
		int r0 = Math.max(0, (int) Math.floor(top / tileMap));
		int c1 = Math.min(cols - 1, (int) Math.floor((left + getWidth() * s) / tileMap));
		int r1 = Math.min(rows - 1, (int) Math.floor((top + getHeight() * s) / tileMap));
		for (int c = c0; c <= c1; c++) {
			for (int r = r0; r <= r1; r++) {
				Bitmap tile = getTile(c, r);
				if (tile != null) {
					// Tile corners go through map2Screen so tiles and overlays share one rounding.
					Point p = map2Screen(c * tileMap, r * tileMap);
					canvas.drawBitmap(tile, p.x, p.y, null);
				}
			}
		}
		if (highlight) {
			// Drawn over all tiles but under the child views, which ViewGroup draws after onDraw.
			canvas.drawColor(HIGHLIGHT_MASK);
		}
	}

	private Bitmap getTile(int c, int r) {
		// A hit may return a stored null for a missing tile.
		String key = level + "_" + c + "_" + r;
		if (tiles.containsKey(key)) {
			return tiles.get(key);
		}
		Bitmap tile = null;
		InputStream in = openTile(level, c, r);
		if (in != null) {
			tile = BitmapFactory.decodeStream(in);
			TCUtil.close(in);
		}
		tiles.put(key, tile);
		return tile;
	}

	private InputStream openTile(int l, int c, int r) {
		String name = prefix + "_" + l + "_" + c + "_" + r + ext;
		try {
			// Assets take the path as a relative string; otherwise root is a file-system folder.
			// Any IOException, a missing file included, yields null.
			return tilesInAssets ? getContext().getAssets().open(new File(root, name).getPath())
					: new FileInputStream(new File(root, name));
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * Removes the overlays' views and drops the tiles; listener and map settings stay.
	 */
	public void release() {
		stopAnimation();
		for (TCTileMapBaseViewOverlay overlay : overlays) {
			overlay.onRemoveFromTCTileMapView(this);
		}
		overlays.clear();
		tiles.clear();
	}
}
