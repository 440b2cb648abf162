/*
 * Shows the metro map as tiles and layers station pins, route markers, a station popup and a
 * pulsing locate marker on it. Taps are matched to stations; the popup opens a station page or
 * sets the start or end, which live on the shared TKYApplication. checkStartAndEnd rebuilds every
 * pin from those ends and draws the current Route or, when enabled, runs a background Dijkstra
 * search whose result is drawn by calling it again. Route splits a node path into per-line rides
 * with transfers, directions and last-train times; transit search results are drawn separately,
 * matched to stations by name.
 */
package com.tc.metro.tokyo.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tc.TCApplication;
import com.tc.TCFragment;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.metro.tokyo.R;
import com.tc.metro.tokyo.TKYApplication;
import com.tc.metro.tokyo.TKYData;
import com.tc.metro.tokyo.TKYData.Metro;
import com.tc.metro.tokyo.TKYData.Metro.Edge;
import com.tc.metro.tokyo.TKYData.Metro.EdgeKey;
import com.tc.metro.tokyo.TKYData.Metro.LineStationDest;
import com.tc.metro.tokyo.TKYData.Metro.Node;
import com.tc.metro.tokyo.TKYData.Metro.Station;
import com.tc.metro.tokyo.YahooTransit.SearchResult.SearchResultRoute;
import com.tc.metro.tokyo.YahooTransit.SearchResult.SearchResultRoute.SearchResultLine;
import com.tc.metro.tokyo.YahooTransit.SearchResult.SearchResultRoute.SearchResultStation;
import com.tc.metro.tokyo.YahooTransit.SearchResult.SearchResultRoute.SearchResultWalk;
import com.tc.metro.tokyo.activity.TKYStationActivity;
import com.tc.tilemap.TCTileMapBaseViewOverlay;
import com.tc.tilemap.TCTileMapItemizedOverlay;
import com.tc.tilemap.TCTileMapOverlayItem;
import com.tc.tilemap.TCTileMapPopViewOverlay;
import com.tc.tilemap.TCTileMapView;
import com.tc.tilemap.TCTileMapView.TCTileMapViewListener;
import com.tc.view.TCImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.PriorityQueue;

/**
 * Most public methods dereference main_map_tilemap or mapItemizedOverlay, which are created in
 * onCreateView, so call them only after the view exists.
 */
public class CMTileMapFragment extends TCFragment implements OnClickListener {

	/**
	 * Callbacks to the host: onMapZoom after each zoom with the max and current level,
	 * onStationSelect after the popup sets a start or end, and onRouteComputed with the drawn
	 * Route, or null when no route is available or route computation is disabled.
	 */
	public static interface CMTileMapFragmentListener {
		public void onMapZoom(int maxLevel, int currentLevel);

		public void onStationSelect();

		public void onRouteComputed(Route route);
	}

	/**
	 * Created lazily on the first showPopView and then reused; its tag holds the Station currently
	 * shown, which onClick and checkStartAndEnd read back.
	 */
	private TCTileMapPopViewOverlay popViewOverlay;
	private View main_map_popview_station_info;
	/**
	 * Holds every pin and route marker; checkStartAndEnd and clearRoute empty it and rebuild it
	 * from scratch, and onMapLoaded recentres the map only when it is empty.
	 */
	private TCTileMapItemizedOverlay<CMMapOverlayItem> mapItemizedOverlay;
	private CMMapLocateOverlay locateOverlay;

	private TextView main_map_popview_start;
	private TextView main_map_popview_end;
	private ImageView main_map_popview_station_type;
	private TCImageView main_map_popview_line_icon;
	private TextView main_map_popview_station_name;

	private TCTileMapView main_map_tilemap;
	private TKYData.Metro metro;

	private CMTileMapFragmentListener tileMapFragmentListener;

	/**
	 * Route drawn by checkStartAndEnd; set by setRoute or by the background search, and cleared by
	 * onCreateView, clearRoute and each search before its result is built.
	 */
	public Route route;

	/**
	 * Kept so onMapLoaded can draw the search result again once the map has loaded.
	 */
	private SearchResultRoute searchResultRoute;

	private TKYApplication tkyApplication;

	/**
	 * When true, centred route-style pins are used and checkStartAndEnd starts a Dijkstra search
	 * once both ends are set with no route; when false, main-map pins anchored at their bottom
	 * edge are used and the listener gets onRouteComputed(null) instead.
	 */
	private boolean isDoDjisktra;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// A new map view is built for each view creation and released in onDestroyView; the
		// overlays added below belong to it.
		main_map_tilemap = new TCTileMapView(getActivity());

		metro = TKYData.getInstance().getMetro();

		tkyApplication = (TKYApplication) getActivity().getApplication();

		// Map size, tile location and tile format come from the metro data; the last argument is
		// the background colour drawn behind the tiles.
		main_map_tilemap.init(metro.mapWidth, metro.mapHeight,
				metro.getTilesPrefix(), metro.getTilesRoot(),
				metro.isTileJpgOrPng, false, Color.parseColor("#EFEFEF"));

		// Added before the locate overlay, so pins are registered with the map first.
		mapItemizedOverlay = new TCTileMapItemizedOverlay<CMMapOverlayItem>(
				null);
		main_map_tilemap.addTCTileMapOverlay(mapItemizedOverlay);

		main_map_tilemap.setTCTileMapViewListener(new TCTileMapViewListener() {

			@Override
			public void onMapMove() {

			}

			@Override
			public void onDoubleClick(int x, int y) {
				main_map_tilemap.zoomIn(x, y);
			}

			@Override
			public void onClick(int x, int y) {
				// Station taps act only while isMapHighlightOverlays is false; route drawing calls
				// highlightOverlays and clearRoute calls disHighlightOverlays.
				if (!main_map_tilemap.isMapHighlightOverlays()) {
					Metro.Station clickStation = getClickStation(x, y);
					if (clickStation != null) {
						showPopView(clickStation);
						// 统计车站点击
						TCTrackAgent.onGoogleAgentEvent("地铁查询页面", "地铁地图车站点击",
								clickStation.stationName);
					} else {
						hidePopView();
					}
				}
			}

			@Override
			public void onSingleTouchDown(int x, int y) {
				// On touch down the pressed station gets a highlight box: its label button
				// rectangle if the point lies in it, otherwise its dot rectangle. Origins are
				// passed in map coordinates and sizes are converted to screen pixels with
				// mapDistance2Screen.
				if (!main_map_tilemap.isMapHighlightOverlays()) {
					Metro.Station clickStation = getClickStation(x, y);
					if (clickStation != null) {
						if (clickStation.isPointWithinRectangle(x, y)) {
							main_map_tilemap
									.setTouchHighlightAreaBackground(R.drawable.cm_map_touch_down_rect);
							main_map_tilemap.updateTouchAreaLayout(
									(int) clickStation.btnOriginX,
									(int) clickStation.btnOriginY,
									main_map_tilemap
											.mapDistance2Screen((int) clickStation.btnWidth),
									main_map_tilemap
											.mapDistance2Screen((int) clickStation.btnHeight));
						} else {
							main_map_tilemap
									.setTouchHighlightAreaBackground(R.drawable.cm_map_touch_down_rect);
							main_map_tilemap.updateTouchAreaLayout(
									(int) clickStation.dotOriginX,
									(int) clickStation.dotOriginY,
									main_map_tilemap
											.mapDistance2Screen((int) clickStation.dotWidth),
									main_map_tilemap
											.mapDistance2Screen((int) clickStation.dotHeight));
						}
						main_map_tilemap.showTouchHighlightAreaBackground();
					}
				}
			}

			@Override
			public void onMapLoaded() {
				// Redoes any pending route or search-result span now that the map is laid out;
				// with no pins at all, the map is centred on its middle.
				if (route != null) {
					zoom2RouteSpan();
				}
				if (searchResultRoute != null) {
					freshSearchResultRouteUI();
				}
				if (mapItemizedOverlay.isEmpty()) {
					main_map_tilemap.setCenter(
							main_map_tilemap.getMapWidth() / 2,
							main_map_tilemap.getMapHeight() / 2, false);
				}
			}

			@Override
			public void onZoom() {
				if (tileMapFragmentListener != null) {
					tileMapFragmentListener
							.onMapZoom(main_map_tilemap.getMaxZoomLevel(),
									main_map_tilemap.getCurrentZoomLevel());
				}
			}
		});

		// A freshly created map has no route markers, so the stored route is dropped and must be
		// set again through setRoute.
		route = null;

		locateOverlay = new CMMapLocateOverlay();
		main_map_tilemap.addTCTileMapOverlay(locateOverlay);

		return main_map_tilemap;
	}

	public int getMapWidth() {
		return main_map_tilemap.getMapWidth();
	}

	public int getMapHeight() {
		return main_map_tilemap.getMapHeight();
	}

	/**
	 * Takes effect on the next checkStartAndEnd; it changes pin images and whether a search runs.
	 */
	public void setIsDoDjisktra(boolean isDoDjisktra) {
		this.isDoDjisktra = isDoDjisktra;
	}

	@Override
	public void onDestroyView() {
		main_map_tilemap.release();
		super.onDestroyView();
	}

	/**
	 * The locate overlay is recreated if missing, and the map is zoomed to level 1 before
	 * updateLocate centres it on the station dot. stationId must be a key of metro.stations, since
	 * the lookup result is used without a null check.
	 */
	public void showLocate(int stationId) {
		if (locateOverlay == null) {
			locateOverlay = new CMMapLocateOverlay();
			main_map_tilemap.addTCTileMapOverlay(locateOverlay);
		}

		main_map_tilemap.zoomTo(1);
		Metro.Station station = metro.stations.get(stationId);
		locateOverlay.updateLocate(main_map_tilemap, (int) station.dotX,
				(int) station.dotY);
	}

	public void zoomIn() {
		main_map_tilemap.zoomIn();
	}

	public void zoomOut() {
		main_map_tilemap.zoomOut();
	}

	/**
	 * Redraws the pins, then recentres with animation only when exactly one end is set; with both
	 * or neither set, the view stays where it is.
	 */
	public void checkCurrentStatus() {
		checkStartAndEnd();
		if (tkyApplication.startStation != null
				&& tkyApplication.endStation == null) {
			// 只有始发站
			main_map_tilemap.setCenter((int) tkyApplication.startStation.dotX,
					(int) tkyApplication.startStation.dotY, true);
		} else if (tkyApplication.startStation == null
				&& tkyApplication.endStation != null) {
			// 只有终点站
			main_map_tilemap.setCenter((int) tkyApplication.endStation.dotX,
					(int) tkyApplication.endStation.dotY, true);
		}
	}

	/**
	 * checkStartAndEnd draws this route only while both start and end are set; passing null with
	 * both set lets a search run when isDoDjisktra is true.
	 */
	public void setRoute(Route route) {
		this.route = route;
		checkStartAndEnd();
	}

	/**
	 * Replaces any drawn route with the search result at once; onMapLoaded draws it again once the
	 * map is ready.
	 */
	public void setRoute(SearchResultRoute searchResultRoute) {
		this.searchResultRoute = searchResultRoute;
		freshSearchResultRouteUI();
	}

	/**
	 * Draws a route returned by the transit search. Each element is either a ride
	 * (SearchResultLine with its stations) or a walk between station0 and station1. Elements are
	 * walked in order, each stop is matched to a metro station by Japanese name, and a pin is
	 * added per stop while a bounding box of the matched stops is grown for setSpan.
	 */
	private void freshSearchResultRouteUI() {
		clearRoute();

		// Entered after clearRoute, so the overlay starts empty and the first item added is the
		// start pin.
		main_map_tilemap.highlightOverlays();

		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;

		for (int i = 0; i < searchResultRoute.routeElements.size(); i++) {
			Object routeElement = searchResultRoute.routeElements.get(i);

			if (routeElement instanceof SearchResultLine) {
				SearchResultLine searchResultLine = (SearchResultLine) routeElement;
				for (int j = 0; j < searchResultLine.stations.size(); j++) {
					SearchResultStation searchResultStation = searchResultLine.stations
							.get(j);

					// Linear scan: the first metro station whose stationNameJP equals the result
					// name wins; no match leaves theStation null and skips the bounds update.
					Station theStation = null;

					// FIXME 由于搜索结果返回的不是StationID所以比较次数有点多，O(n^2)
					for (Entry<Integer, Station> entry : metro.stations
							.entrySet()) {
						if (entry.getValue().stationNameJP
								.equals(searchResultStation.stationName)) {
							theStation = entry.getValue();
							break;
						}
					}

					CMMapOverlayItem overlayItem = null;

					// Fallback pins for the route ends, placed at the stations stored on the
					// application; they are used when the name lookup found nothing, and a match
					// replaces them with pins at the matched station.
					if (i == 0 && j == 0) {
						// 起点
						overlayItem = new CMMapOverlayItem(new Point(
								(int) tkyApplication.startStation.dotX,
								(int) tkyApplication.startStation.dotY),
								CMMapOverlayItem.KEY_PREFIX_RES
										+ R.drawable.cm_route_map_pin_start);
					} else if (i == searchResultRoute.routeElements.size() - 1
							&& j == searchResultLine.stations.size() - 1) {
						// 终点
						overlayItem = new CMMapOverlayItem(new Point(
								(int) tkyApplication.endStation.dotX,
								(int) tkyApplication.endStation.dotY),
								CMMapOverlayItem.KEY_PREFIX_RES
										+ R.drawable.cm_route_map_pin_end);
					}

					if (theStation != null) {
						if (minX > theStation.dotX) {
							minX = (int) theStation.dotX;
						}
						if (minY > theStation.dotY) {
							minY = (int) theStation.dotY;
						}
						if (maxX < theStation.dotX) {
							maxX = (int) theStation.dotX;
						}
						if (maxY < theStation.dotY) {
							maxY = (int) theStation.dotY;
						}

						// Marker choice per matched stop: the first stop of the first element is
						// the start, the first stop of a later ride is a transfer, the last stop
						// of the final element is the end, and stops in between get a plain dot.
						// The last stop of a ride that is not final gets no pin of its own, since
						// the next element's first stop marks that transfer.
						if (j == 0) {
							if (i == 0) {
								// 起点
								overlayItem = new CMMapOverlayItem(new Point(
										(int) theStation.dotX,
										(int) theStation.dotY),
										CMMapOverlayItem.KEY_PREFIX_RES
												+ R.drawable.cm_route_map_pin_start);
							} else {
								// 换乘点
								overlayItem = new CMMapOverlayItem(new Point(
										(int) theStation.dotX,
										(int) theStation.dotY),
										CMMapOverlayItem.KEY_PREFIX_RES
												+ R.drawable.cm_route_map_pin_dottransfer);
							}
						} else if (j == searchResultLine.stations.size() - 1) {
							if (i == searchResultRoute.routeElements.size() - 1) {
								// 终点
								overlayItem = new CMMapOverlayItem(new Point(
										(int) theStation.dotX,
										(int) theStation.dotY),
										CMMapOverlayItem.KEY_PREFIX_RES
												+ R.drawable.cm_route_map_pin_end);
							}
						} else {
							// 途经点
							overlayItem = new CMMapOverlayItem(new Point(
									(int) theStation.dotX,
									(int) theStation.dotY),
									CMMapOverlayItem.KEY_PREFIX_RES
											+ R.drawable.cm_route_map_pin_dot_unknown);
						}

					}

					if (overlayItem != null) {
						// Offsets of minus half the width and minus half the height centre the
						// image on the station point.
						overlayItem.setOffsetX(-overlayItem.getWidth() / 2);
						overlayItem.setOffsetY(-overlayItem.getHeight() / 2);
						mapItemizedOverlay.addTCTileMapOverlayItem(overlayItem);
					}
				}
			} else if (routeElement instanceof SearchResultWalk) {
				SearchResultWalk searchResultWalk = (SearchResultWalk) routeElement;
				CMMapOverlayItem overlayItem = null;

				// A leading walk draws the start pin at its station0 when that name matches, else
				// at the application's start station; a later walk marks station0 as a transfer
				// only when it matches.
				if (i == 0) {
					// 起点
					overlayItem = new CMMapOverlayItem(new Point(
							(int) tkyApplication.startStation.dotX,
							(int) tkyApplication.startStation.dotY),
							CMMapOverlayItem.KEY_PREFIX_RES
									+ R.drawable.cm_route_map_pin_start);

					for (Entry<Integer, Station> entry : metro.stations
							.entrySet()) {
						Station station = entry.getValue();
						if (station.stationNameJP
								.equals(searchResultWalk.station0.stationName)) {
							if (minX > station.dotX) {
								minX = (int) station.dotX;
							}
							if (minY > station.dotY) {
								minY = (int) station.dotY;
							}
							if (maxX < station.dotX) {
								maxX = (int) station.dotX;
							}
							if (maxY < station.dotY) {
								maxY = (int) station.dotY;
							}

							overlayItem = new CMMapOverlayItem(new Point(
									(int) station.dotX, (int) station.dotY),
									CMMapOverlayItem.KEY_PREFIX_RES
											+ R.drawable.cm_route_map_pin_start);
							break;
						}
					}
				} else {
					for (Entry<Integer, Station> entry : metro.stations
							.entrySet()) {
						Station station = entry.getValue();
						if (station.stationNameJP
								.equals(searchResultWalk.station0.stationName)) {
							if (minX > station.dotX) {
								minX = (int) station.dotX;
							}
							if (minY > station.dotY) {
								minY = (int) station.dotY;
							}
							if (maxX < station.dotX) {
								maxX = (int) station.dotX;
							}
							if (maxY < station.dotY) {
								maxY = (int) station.dotY;
							}

							overlayItem = new CMMapOverlayItem(new Point(
									(int) station.dotX, (int) station.dotY),
									CMMapOverlayItem.KEY_PREFIX_RES
											+ R.drawable.cm_route_map_pin_dottransfer);
							break;
						}
					}
				}

				if (overlayItem != null) {
					overlayItem.setOffsetX(-overlayItem.getWidth() / 2);
					overlayItem.setOffsetY(-overlayItem.getHeight() / 2);
					mapItemizedOverlay.addTCTileMapOverlayItem(overlayItem);
					// Reset so the end-pin check below starts empty and the start or transfer pin
					// is not added twice.
					overlayItem = null;
				}

				// A trailing walk ends the route: the end pin goes at station1 if it matches, else
				// at the application's end station.
				if (i == searchResultRoute.routeElements.size() - 1) {
					// 终点
					overlayItem = new CMMapOverlayItem(new Point(
							(int) tkyApplication.endStation.dotX,
							(int) tkyApplication.endStation.dotY),
							CMMapOverlayItem.KEY_PREFIX_RES
									+ R.drawable.cm_route_map_pin_end);

					for (Entry<Integer, Station> entry : metro.stations
							.entrySet()) {
						Station station = entry.getValue();
						if (station.stationNameJP
								.equals(searchResultWalk.station1.stationName)) {
							if (minX > station.dotX) {
								minX = (int) station.dotX;
							}
							if (minY > station.dotY) {
								minY = (int) station.dotY;
							}
							if (maxX < station.dotX) {
								maxX = (int) station.dotX;
							}
							if (maxY < station.dotY) {
								maxY = (int) station.dotY;
							}

							overlayItem = new CMMapOverlayItem(new Point(
									(int) station.dotX, (int) station.dotY),
									CMMapOverlayItem.KEY_PREFIX_RES
											+ R.drawable.cm_route_map_pin_end);
							break;
						}
					}
				}

				if (overlayItem != null) {
					overlayItem.setOffsetX(-overlayItem.getWidth() / 2);
					overlayItem.setOffsetY(-overlayItem.getHeight() / 2);
					mapItemizedOverlay.addTCTileMapOverlayItem(overlayItem);
				}
			}
		}

		// If no station name matched at all, the bounds still hold their Integer.MAX_VALUE and
		// Integer.MIN_VALUE starting values when passed here.
		main_map_tilemap.setSpan(minX, minY, maxX, maxY);

		// Moves the first item added, normally the start pin, to the end of the overlay's list,
		// after all route markers.
		CMMapOverlayItem overlayItem = mapItemizedOverlay
				.getTCTileMapOverlayItem(0);
		mapItemizedOverlay.removeTCTileMapOverlayItem(0);
		mapItemizedOverlay.addTCTileMapOverlayItem(overlayItem);
	}

	public void setCMTileMapListener(CMTileMapFragmentListener listener) {
		this.tileMapFragmentListener = listener;
	}

	/**
	 * Returns the first station, in metro.stations iteration order, whose isPointWithin accepts
	 * the point, so with overlapping areas that order decides; null means the tap hit no station.
	 */
	private Metro.Station getClickStation(int x, int y) {
		for (Entry<Integer, Metro.Station> entry : metro.stations.entrySet()) {
			if (entry.getValue().isPointWithin(x, y)) {// 判断点是否在车站区域内
				/* 找到了，是这个车站 */
				System.out.println("YES!!you clicked "
						+ entry.getValue().stationName);
				return entry.getValue();
			}
		}

		return null;
	}

	/**
	 * Fills and shows the station popup. The view is inflated only on the first call; later calls
	 * reuse its widgets and change only the icon, name, tag and position.
	 */
	public void showPopView(Metro.Station station) {
		if (popViewOverlay == null) {

			View popView = getActivity().getLayoutInflater().inflate(
					R.layout.layout_tile_map_popview, null);
			popView.findViewById(R.id.main_map_popview_tile)
					.setOnClickListener(this);
			// Every touch listener here gives pressed feedback on ACTION_DOWN, restores it on
			// ACTION_UP and returns false, so the same view's click listener still receives the
			// tap.
			popView.findViewById(R.id.main_map_popview_tile)
					.setOnTouchListener(new OnTouchListener() {

						@Override
						public boolean onTouch(View v, MotionEvent event) {
							if (event.getAction() == MotionEvent.ACTION_DOWN) {
								v.setBackgroundResource(R.color.cm_booking_blue);
							} else if (event.getAction() == MotionEvent.ACTION_UP) {
								v.setBackgroundResource(android.R.color.transparent);
							}
							return false;
						}
					});

			main_map_popview_line_icon = (TCImageView) popView
					.findViewById(R.id.main_map_popview_line_icon);
			main_map_popview_station_name = (TextView) popView
					.findViewById(R.id.main_map_popview_station_name);
			main_map_popview_station_type = (ImageView) popView
					.findViewById(R.id.main_map_popview_station_type);

			main_map_popview_start = (TextView) popView
					.findViewById(R.id.main_map_popview_start);
			main_map_popview_start.setOnClickListener(this);

			main_map_popview_start.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						main_map_popview_start.setTextColor(Color.WHITE);
						main_map_popview_start
								.setBackgroundResource(R.color.cm_pop_start_txt);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						main_map_popview_start.setTextColor(getResources()
								.getColor(R.color.cm_pop_start_txt));
						main_map_popview_start
								.setBackgroundResource(android.R.color.transparent);
					}
					return false;
				}

			});

			main_map_popview_end = (TextView) popView
					.findViewById(R.id.main_map_popview_end);
			main_map_popview_end.setOnClickListener(this);

			main_map_popview_end.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						main_map_popview_end.setTextColor(Color.WHITE);
						main_map_popview_end
								.setBackgroundResource(R.color.cm_pop_end_txt);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						main_map_popview_end.setTextColor(getResources()
								.getColor(R.color.cm_pop_end_txt));
						main_map_popview_end
								.setBackgroundResource(android.R.color.transparent);
					}
					return false;
				}

			});

			main_map_popview_station_info = popView
					.findViewById(R.id.main_map_popview_station_info);
			main_map_popview_station_info.setOnClickListener(this);

			main_map_popview_station_info.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						main_map_popview_station_info
								.setBackgroundResource(R.color.cm_booking_blue);
					} else if (event.getAction() == MotionEvent.ACTION_UP) {
						main_map_popview_station_info
								.setBackgroundResource(android.R.color.transparent);
					}
					return false;
				}
			});

			// Popup width is two-thirds of the map view's width at the moment the popup is first
			// created.
			popViewOverlay = new TCTileMapPopViewOverlay(popView,
					main_map_tilemap.getWidth() * 2 / 3, 0) {

				// Anchors the popup so its bottom centre sits on the station point.
				@Override
				protected void initOffset() {
					popViewOverlay.setOffset(
							-popViewOverlay.getWidth() / 2,
							-popViewOverlay.getHeight());
				}

			};

			main_map_tilemap.addTCTileMapOverlay(popViewOverlay);
		}

		// The tag is how onClick learns which station the popup buttons refer to.
		popViewOverlay.setTag(station);

		ArrayList<Node> stationAllNodes = station.getAllNodes();

		// Transfer stations get the transfer icon at its natural size, rounded with a corner
		// radius of half its measured width; other stations get the icon of the line of their
		// first node.
		if (station.isTransfer()) {
			main_map_popview_line_icon.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
			main_map_popview_line_icon.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			main_map_popview_line_icon
					.setImageResource(R.drawable.cm_popview_transfer);

			TCUtil.measureView(main_map_popview_line_icon);
			main_map_popview_line_icon
					.setCornerRadius(main_map_popview_line_icon
							.getMeasuredWidth() / 2);
		} else {
			((RelativeLayout.LayoutParams) main_map_popview_line_icon.getLayoutParams())
					.setMargins(
							0,
							0,
							getHostActivity().dp2px(5.0),
							0);
			// The 5 dp right margin set just above is written into the icon's layout params and
			// stays in place once set, because the icon view is reused for later stations.
			metro.setLineIconImageView(main_map_popview_line_icon,
					stationAllNodes.get(0).lineId);
		}

		// Measured again so the popup's size reflects the new icon before the offset is computed.
		TCUtil.measureView(main_map_popview_line_icon);

		main_map_popview_station_name.setText(station.stationName);

		// Repeats initOffset's centring with the popup's current size, since its contents just
		// changed.
		popViewOverlay.setOffset(-popViewOverlay.getWidth() / 2,
				-popViewOverlay.getHeight());
		popViewOverlay.showPopView(main_map_tilemap, (int) station.dotX,
				(int) station.dotY);
	}

	/**
	 * Only a visible popup is hidden; before the first showPopView this does nothing.
	 */
	public void hidePopView() {
		if (popViewOverlay != null
				&& popViewOverlay.getVisibility() == View.VISIBLE) {
			popViewOverlay.hidePopView();
		}
	}

	/**
	 * Fits the map to the bounding box of the dots of every station on route.routeNodes; each
	 * node's stationId must exist in metro.stations.
	 */
	private void zoom2RouteSpan() {
		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;

		for (int i = 0; i < route.routeNodes.size(); i++) {
			Node node = route.routeNodes.get(i);

			Station station = metro.stations.get(node.stationId);

			if (minX > station.dotX) {
				minX = (int) station.dotX;
			}
			if (minY > station.dotY) {
				minY = (int) station.dotY;
			}
			if (maxX < station.dotX) {
				maxX = (int) station.dotX;
			}
			if (maxY < station.dotY) {
				maxY = (int) station.dotY;
			}
		}

		main_map_tilemap.setSpan(minX, minY, maxX, maxY);
	}

	/**
	 * Rebuilds all pins from the application's start and end stations, adding the start pin first,
	 * then route markers when both ends and a route exist, then the end pin. With both ends set
	 * and no route, it either starts doDjisktra, whose completion calls this method again, or
	 * reports null to the listener.
	 */
	private void checkStartAndEnd() {
		// TODO 需要判断是否加过了，减少不必要的加载

		mapItemizedOverlay.clear();

		if (tkyApplication.startStation != null) {
			CMMapOverlayItem overlayItem = new CMMapOverlayItem(new Point(
					(int) tkyApplication.startStation.dotX,
					(int) tkyApplication.startStation.dotY),
					CMMapOverlayItem.KEY_PREFIX_RES
							+ (isDoDjisktra ? R.drawable.cm_route_map_pin_start
									: R.drawable.cm_main_map_pin_start));
			// Main-map pins hang from their bottom edge (offset of minus the full height), so the
			// pin tip is on the station; route pins are centred.
			overlayItem.setOffsetX(-overlayItem.getWidth() / 2);
			overlayItem
					.setOffsetY(isDoDjisktra ? -overlayItem.getHeight() / 2
							: -overlayItem.getHeight());

			mapItemizedOverlay.addTCTileMapOverlayItem(overlayItem);

			// Identity comparison: hides the popup if it is showing the station just made the
			// start.
			if (popViewOverlay != null
					&& popViewOverlay.getTag() == tkyApplication.startStation) {
				hidePopView();
			}
		}

		if (tkyApplication.startStation != null
				&& tkyApplication.endStation != null) {
			if (route != null) {

				main_map_tilemap.highlightOverlays();

				int minX = Integer.MAX_VALUE;
				int minY = Integer.MAX_VALUE;
				int maxX = Integer.MIN_VALUE;
				int maxY = Integer.MIN_VALUE;

				// For each ride, the first node is skipped because the start pin or the previous
				// ride's transfer pin covers it. The last node of every ride but the final one
				// gets a transfer pin, and the nodes in between get a line-coloured dot keyed by
				// lineId.
				for (int i = 0; i < route.routeLines.size(); i++) {
					Route.RouteLine routeLine = route.routeLines.get(i);

					for (int j = 0; j < routeLine.routeLineNodes.size(); j++) {
						Node node = routeLine.routeLineNodes.get(j);
						Station station = metro.stations.get(node.stationId);

						if (minX > station.dotX) {
							minX = (int) station.dotX;
						}
						if (minY > station.dotY) {
							minY = (int) station.dotY;
						}
						if (maxX < station.dotX) {
							maxX = (int) station.dotX;
						}
						if (maxY < station.dotY) {
							maxY = (int) station.dotY;
						}

						if (j == 0) {
							// 起点在下面标识
							System.out.println(station.stationName);
						} else if (j == routeLine.routeLineNodes.size() - 1) {
							// 非最后一条线路的末站是换乘站
							if (i != route.routeLines.size() - 1) {
								CMMapOverlayItem overlayItem = new CMMapOverlayItem(
										new Point((int) station.dotX,
												(int) station.dotY),
										CMMapOverlayItem.KEY_PREFIX_RES
												+ R.drawable.cm_route_map_pin_dottransfer);
								overlayItem
										.setOffsetX(-overlayItem.getWidth() / 2);
								overlayItem
										.setOffsetY(-overlayItem.getHeight() / 2);

								mapItemizedOverlay
										.addTCTileMapOverlayItem(overlayItem);
							} else {
								// 终点在下面标识
								System.out.println(station.stationName);
							}
						} else {
							CMMapOverlayItem overlayItem = new CMMapOverlayItem(
									new Point((int) station.dotX,
											(int) station.dotY),
									CMMapOverlayItem.KEY_PREFIX_LINE
											+ node.lineId);
							overlayItem.setOffsetX(-overlayItem.getWidth() / 2);
							overlayItem.setOffsetY(-overlayItem.getHeight() / 2);

							mapItemizedOverlay
									.addTCTileMapOverlayItem(overlayItem);

							System.out.println(station.stationName);
						}
					}
				}

				// Bounding box over the nodes of all rides.
				main_map_tilemap.setSpan(minX, minY, maxX, maxY);

				// Moves the start pin, the first item added, after the route markers; the end pin
				// is added after this.
				CMMapOverlayItem overlayItem = mapItemizedOverlay
						.getTCTileMapOverlayItem(0);
				mapItemizedOverlay.removeTCTileMapOverlayItem(0);
				mapItemizedOverlay.addTCTileMapOverlayItem(overlayItem);

				// Reports the route after it is drawn; for a freshly computed route this is the
				// call that delivers it to the listener.
				if (tileMapFragmentListener != null) {
					tileMapFragmentListener.onRouteComputed(route);
				}
			} else {
				// Searching is asynchronous, so nothing is reported here on that path;
				// doDjisktra's onPostExecute reports an empty result and then calls this method
				// again in either case.
				if (isDoDjisktra) {
					doDjisktra();
				} else {
					if (tileMapFragmentListener != null) {
						tileMapFragmentListener.onRouteComputed(null);
					}
				}
			}
		}

		if (tkyApplication.endStation != null) {
			CMMapOverlayItem overlayItem = new CMMapOverlayItem(new Point(
					(int) tkyApplication.endStation.dotX,
					(int) tkyApplication.endStation.dotY),
					CMMapOverlayItem.KEY_PREFIX_RES
							+ (isDoDjisktra ? R.drawable.cm_route_map_pin_end
									: R.drawable.cm_main_map_pin_end));
			overlayItem.setOffsetX(-overlayItem.getWidth() / 2);
			overlayItem
					.setOffsetY(isDoDjisktra ? -overlayItem.getHeight() / 2
							: -overlayItem.getHeight());

			mapItemizedOverlay.addTCTileMapOverlayItem(overlayItem);

			if (popViewOverlay != null
					&& popViewOverlay.getTag() == tkyApplication.endStation) {
				hidePopView();
			}
		}
	}

	/**
	 * Finds the cheapest node path from the start station to the end station with Dijkstra's
	 * algorithm on a background thread, showing the host's progress dialog meanwhile. Node values,
	 * predecessors and the metro.edges map are changed during the run and restored before
	 * doInBackground returns, so nothing else should read them while it runs.
	 */
	private void doDjisktra() {
		AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

			@Override
			protected void onPreExecute() {
				getHostActivity().getProgressDialog().show();
			}

			@Override
			protected Void doInBackground(Void... params) {
				// Stays empty when the end is not reached or when the path's ends fail the station
				// check below.
				ArrayList<Node> routeNodes = new ArrayList<Node>();

				// 1.初始化priorityQueue
				long djisktraDuring = System.currentTimeMillis();

				// Starts with every metro node queued and relies on the queue's Node ordering to
				// poll the node with the smallest value first.
				PriorityQueue<Node> unAddInNodes = new PriorityQueue<Node>(
						metro.nodes.values());
				ArrayList<Edge> virtualEdges = null;

				// 起点车站有多个节点时，添加一个虚拟起点，以0耗时的边连接到各节点
				ArrayList<Node> only4Nodes = tkyApplication.startStation
						.getAllNodes();
				Node virtualStartNode;
				// A station with one node uses that node directly as the source. Otherwise a
				// virtual node joined by zero-cost edges to each of the station's nodes lets all
				// of them start at value 0; for example, a station on three lines has three nodes,
				// each reached from the virtual start at cost 0.
				if (only4Nodes.size() == 1) {
					virtualStartNode = only4Nodes.get(0);
				} else {
					virtualStartNode = metro.new Node(Node.VIRTUAL_START_NODE_ID, -7, -7,
							tkyApplication.startStation.stationId, -7, -7);
					unAddInNodes.add(virtualStartNode);

					virtualEdges = new ArrayList<Edge>();

					for (int i = 0; i < only4Nodes.size(); i++) {
						// 同站的所有点0分钟达到
						Edge edgeTostart = metro.new Edge(
								virtualStartNode.nodeId,
								only4Nodes.get(i).nodeId, 0, false, false, null);
						virtualEdges.add(edgeTostart);
						// Put into the shared edge map so the EdgeKey lookups in the loop find
						// them; they are also listed in virtualEdges for removal afterwards.
						metro.edges.put(edgeTostart.getEdgeKey(), edgeTostart);
					}
				}

				// 同上，和起点一样
				ArrayList<Node> only4End = tkyApplication.endStation
						.getAllNodes();
				Node virtualEndNode;
				// The end side mirrors the start, but its edges run from each end node to the
				// virtual end, so whichever end node is reached most cheaply becomes the virtual
				// end's predecessor.
				if (only4End.size() == 1) {
					virtualEndNode = only4End.get(0);
				} else {
					virtualEndNode = metro.new Node(Node.VIRTUAL_END_NODE_ID, -77, -77,
							tkyApplication.endStation.stationId, -77, -77);
					unAddInNodes.add(virtualEndNode);

					// 起点和终点的虚拟边放在同一个列表中
					if (virtualEdges == null) {
						virtualEdges = new ArrayList<Edge>();
					}

					for (int i = 0; i < only4End.size(); i++) {
						// 同站的所有点0分钟达到
						Edge edgeToEnd = metro.new Edge(
								only4End.get(i).nodeId, virtualEndNode.nodeId,
								0, false, false, null);
						virtualEdges.add(edgeToEnd);
						metro.edges.put(edgeToEnd.getEdgeKey(), edgeToEnd);
					}
				}

				// 起点的值设为0，重新放入队列
				unAddInNodes.remove(virtualStartNode);
				// Removed and re-added because a PriorityQueue does not reorder an element whose
				// value changes while it is queued.
				virtualStartNode.value = 0;
				unAddInNodes.add(virtualStartNode);

				// With an airport at either end, edge weights come from getRealTime instead of the
				// time field.
				boolean computeAirportOrRailway = false;
				if (tkyApplication.startStation.isJustAirport()
						|| tkyApplication.endStation.isJustAirport()) {
					// 起点或终点是机场时按真实时间计算
					computeAirportOrRailway = true;
				}

				// 2.Dijkstra
				while (!unAddInNodes.isEmpty()) {
					// Each round settles the queued node with the smallest value and relaxes edges
					// from it to every node still queued, looking each edge up by its (from, to)
					// key; every round scans all remaining nodes, so a run does on the order of n²
					// lookups for n nodes.
					Node theMinValueNode = unAddInNodes.poll();

					PriorityQueue<Node> afterDjisktraUnAddInNodes = null;
					// After the last node is polled no new queue is built, and the cleared queue
					// ends the loop.
					if (!unAddInNodes.isEmpty()) {
						// 没有了就不用再添加了
						afterDjisktraUnAddInNodes = new PriorityQueue<Node>(
								unAddInNodes.size());
					}

					// Every remaining node is copied into the new queue whether or not its value
					// changed, so the next poll sees updated values in order.
					for (Node theNode : unAddInNodes) {
						EdgeKey edgeKey = metro.new EdgeKey(
								theMinValueNode.nodeId, theNode.nodeId);
						Edge edge = metro.edges.get(edgeKey);

						if (edge != null) {
							// 两个点之间可能没有边，需要判空
							int edgeValue;
							if (computeAirportOrRailway) {
								edgeValue = edge.getRealTime();
							} else {
								edgeValue = edge.time;
							}
							// Example: a settled value of 12 and an edge weight of 3 give 15,
							// which replaces a neighbour's value of 20 and makes the settled node
							// its predecessor.
							int theValue = theMinValueNode.value + edgeValue;

							// In fewer-transfer mode each transfer edge costs an extra 0xFFFF
							// (65535), so a 40-minute path with no transfer (40) beats a 20-minute
							// path with one transfer (20 + 65535).
							if (!tkyApplication.djisktraModeMoreEffectOrLessExchange
									&& edge.isTransfer) {
								// 少换乘模式下，换乘边加一个很大的值，使结果尽量少换乘
								theValue += 0xFFFF;
							}

							// Because the test is >=, a tie also replaces the predecessor, so
							// among equal-cost paths the one relaxed later wins.
							if (theNode.value >= theValue) {
								boolean afterCheckOKDo = true;
								// 香港的特殊换乘站
								if (metro.metroAppId == 1
										&& theMinValueNode.preNode != null) {
									// For metroAppId 1 only, a fixed list of (previous, current,
									// next) node-id triples is rejected, so these moves never
									// update the neighbour even when they are cheaper.
									boolean uglyTransferCircleSite = false;

									if (theMinValueNode.preNode.nodeId == 32
											&& theMinValueNode.nodeId == 33
											&& theNode.nodeId == 31) {
										uglyTransferCircleSite = true;
									} else if (theMinValueNode.preNode.nodeId == 33
											&& theMinValueNode.nodeId == 32
											&& theNode.nodeId == 30) {
										uglyTransferCircleSite = true;
									} else if (theMinValueNode.preNode.nodeId == 31
											&& theMinValueNode.nodeId == 33
											&& theNode.nodeId == 32) {
										uglyTransferCircleSite = true;
									} else if (theMinValueNode.preNode.nodeId == 30
											&& theMinValueNode.nodeId == 32
											&& theNode.nodeId == 33) {
										uglyTransferCircleSite = true;
									} else if (theMinValueNode.preNode.nodeId == 30
											&& theMinValueNode.nodeId == 31
											&& theNode.nodeId == 33) {
										uglyTransferCircleSite = true;
									} else if (theMinValueNode.preNode.nodeId == 31
											&& theMinValueNode.nodeId == 30
											&& theNode.nodeId == 28) {
										uglyTransferCircleSite = true;
									} else if (theMinValueNode.preNode.nodeId == 28
											&& theMinValueNode.nodeId == 30
											&& theNode.nodeId == 31) {
										uglyTransferCircleSite = true;
									} else if (theMinValueNode.preNode.nodeId == 33
											&& theMinValueNode.nodeId == 31
											&& theNode.nodeId == 30) {
										uglyTransferCircleSite = true;
									} else if (theMinValueNode.preNode.nodeId == 45
											&& theMinValueNode.nodeId == 46
											&& theNode.nodeId == 48) {
										uglyTransferCircleSite = true;
									} else if (theMinValueNode.preNode.nodeId == 46
											&& theMinValueNode.nodeId == 45
											&& theNode.nodeId == 47) {
										uglyTransferCircleSite = true;
									} else if (theMinValueNode.preNode.nodeId == 47
											&& theMinValueNode.nodeId == 45
											&& theNode.nodeId == 46) {
										uglyTransferCircleSite = true;
									} else if (theMinValueNode.preNode.nodeId == 48
											&& theMinValueNode.nodeId == 46
											&& theNode.nodeId == 45) {
										uglyTransferCircleSite = true;
									} else if (theMinValueNode.preNode.nodeId == 47
											&& theMinValueNode.nodeId == 48
											&& theNode.nodeId == 46) {
										uglyTransferCircleSite = true;
									} else if (theMinValueNode.preNode.nodeId == 46
											&& theMinValueNode.nodeId == 48
											&& theNode.nodeId == 47) {
										uglyTransferCircleSite = true;
									} else if (theMinValueNode.preNode.nodeId == 13
											&& theMinValueNode.nodeId == 12
											&& theNode.nodeId == 10) {
										uglyTransferCircleSite = true;
									} else if (theMinValueNode.preNode.nodeId == 12
											&& theMinValueNode.nodeId == 13
											&& theNode.nodeId == 11) {
										uglyTransferCircleSite = true;
									} else if (theMinValueNode.preNode.nodeId == 11
											&& theMinValueNode.nodeId == 13
											&& theNode.nodeId == 12) {
										uglyTransferCircleSite = true;
									} else if (theMinValueNode.preNode.nodeId == 10
											&& theMinValueNode.nodeId == 12
											&& theNode.nodeId == 13) {
										uglyTransferCircleSite = true;
									} else if (theMinValueNode.preNode.nodeId == 11
											&& theMinValueNode.nodeId == 10
											&& theNode.nodeId == 12) {
										uglyTransferCircleSite = true;
									} else if (theMinValueNode.preNode.nodeId == 12
											&& theMinValueNode.nodeId == 10
											&& theNode.nodeId == 11) {
										uglyTransferCircleSite = true;
									} else if (theMinValueNode.preNode.nodeId == 5
											&& theMinValueNode.nodeId == 4
											&& theNode.nodeId == 2) {
										uglyTransferCircleSite = true;
									} else if (theMinValueNode.preNode.nodeId == 4
											&& theMinValueNode.nodeId == 5
											&& theNode.nodeId == 3) {
										uglyTransferCircleSite = true;
									} else if (theMinValueNode.preNode.nodeId == 3
											&& theMinValueNode.nodeId == 5
											&& theNode.nodeId == 4) {
										uglyTransferCircleSite = true;
									} else if (theMinValueNode.preNode.nodeId == 2
											&& theMinValueNode.nodeId == 4
											&& theNode.nodeId == 5) {
										uglyTransferCircleSite = true;
									} else if (theMinValueNode.preNode.nodeId == 4
											&& theMinValueNode.nodeId == 2
											&& theNode.nodeId == 3) {
										uglyTransferCircleSite = true;
									}

									if (uglyTransferCircleSite) {
										// 这些走法不允许
										afterCheckOKDo = false;
									}
								}

								if (afterCheckOKDo) {
									theNode.value = theValue;
									theNode.preNode = theMinValueNode;
								}
							}
						}

						if (afterDjisktraUnAddInNodes != null) {
							afterDjisktraUnAddInNodes.add(theNode);
						}
					}

					// Empties the old queue; when nodes remain, the rebuilt queue replaces it,
					// otherwise the empty queue ends the while loop.
					unAddInNodes.clear();

					if (afterDjisktraUnAddInNodes != null) {
						// 用更新后的队列继续
						unAddInNodes = afterDjisktraUnAddInNodes;
					}
				}

				// 3.从终点回溯得到路线
				if (virtualEndNode.preNode != null) {
					// A predecessor on the end node means it was reached; following preNode back
					// yields the path from end to start, reversed below into travel order.
					Node nextNode = virtualEndNode;
					while (nextNode != null) {
						routeNodes.add(nextNode);
						nextNode = nextNode.preNode;
					}

					Collections.reverse(routeNodes);

					// Iterator删除安全一些，防止数据结构改变报错

					// 移除虚拟节点
					for (Iterator<Node> iterator = routeNodes.iterator(); iterator
							.hasNext();) {
						// Iterator.remove is used because removing from the list inside a for-each
						// loop would throw ConcurrentModificationException.
						Node theNode = iterator.next();
						if (theNode.nodeId == Node.VIRTUAL_START_NODE_ID || theNode.nodeId == Node.VIRTUAL_END_NODE_ID) {
							iterator.remove();
						}
					}

					// 4.起终点与所选车站不符时清空路线
					if (metro.nodes.get(routeNodes.get(0).nodeId).stationId != tkyApplication.startStation.stationId
							|| metro.nodes.get(
									routeNodes.get(routeNodes.size() - 1).nodeId).stationId != tkyApplication.endStation.stationId) {
						// Clears the path if, after virtual nodes are dropped, its first node is
						// not at the chosen start station or its last node is not at the chosen
						// end station.
						routeNodes.clear();
					}
				}

				// 恢复数据
				for (Entry<Integer, Node> entry : metro.nodes.entrySet()) {
					// Resets the per-search state of every real node; the virtual nodes are local
					// to this run and are discarded.
					entry.getValue().resetDjisktra();
				}

				// 移除添加数据
				if (virtualEdges != null) {
					// Removes the temporary virtual edges so later searches and Route time lookups
					// see only the real graph.
					for (Edge edge : virtualEdges) {
						metro.edges.remove(edge.getEdgeKey());
					}
				}

				// djisktraDuring held the start time; subtracting the current time leaves the
				// negative elapsed milliseconds, which are negated for printing.
				djisktraDuring -= System.currentTimeMillis();
				System.out.println(String.format("计算出线路耗时 %1$d 毫秒！",
						-djisktraDuring));

				djisktraDuring = System.currentTimeMillis();

				// Cleared first so a failed search leaves route null for onPostExecute to detect.
				route = null;
				if (!routeNodes.isEmpty()) {
					// Route splits the node list into rides and transfers; see its constructor.
					route = new Route(routeNodes);
					djisktraDuring -= System.currentTimeMillis();
					System.out.println(String.format("计算出线路UI结构耗时 %1$d 毫秒！",
							-djisktraDuring));
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				getHostActivity().getProgressDialog().dismiss();

				// On failure the application's route state is emptied and the listener is told
				// null; in both cases checkStartAndEnd then redraws, drawing and reporting the new
				// route when one was found.
				if (route == null) {
					tkyApplication.setRouteEmpty();

					if (tileMapFragmentListener != null) {
						tileMapFragmentListener.onRouteComputed(null);
					}
				}
				checkStartAndEnd();
			}
		};
		// Runs on the application's shared thread-pool executor rather than AsyncTask's default
		// serial one.
		asyncTask.executeOnExecutor(TCApplication.TC_ASYNCTASK_THREAD_POOL_EXECUTOR);
	}

	/**
	 * Removes all pins and the route and leaves highlight mode, which re-enables station taps.
	 */
	public void clearRoute() {
		mapItemizedOverlay.clear();
		route = null;
		main_map_tilemap.disHighlightOverlays();
	}

	/**
	 * Overlay pin whose image is named by a key: "res:" followed by a drawable resource id, or
	 * "line:" followed by a line id.
	 */
	private class CMMapOverlayItem extends TCTileMapOverlayItem {

		private static final String KEY_PREFIX_RES = "res:";
		private static final String KEY_PREFIX_LINE = "line:";
		private String drawerKey;

		public CMMapOverlayItem(Point mapPoint, String drawerKey) {
			super(mapPoint);
			this.drawerKey = drawerKey;
		}

		@Override
		protected void initOffset() {

		}

		@Override
		protected Bitmap getDrawer() {

			// Bitmaps are shared through the application's cache under the key, so each resource
			// image is decoded once for all items; line dots come from metro.getLineDot and are
			// not put into that cache here.
			Bitmap drawerBitmap = tkyApplication.getTCBitmap(drawerKey);

			if (drawerBitmap == null && drawerKey != null) {
				// 没有说明还没加载过
				if (drawerKey.startsWith(KEY_PREFIX_RES)) {
					// The text after "res:" is parsed back into the int resource id the key was
					// built from, such as KEY_PREFIX_RES + R.drawable.cm_route_map_pin_end.
					drawerBitmap = BitmapFactory.decodeResource(getResources(),
							Integer.parseInt(drawerKey
									.substring(KEY_PREFIX_RES.length())));
					if (drawerBitmap != null)
						tkyApplication.putTCBitmap(drawerKey, drawerBitmap);
				} else if (drawerKey.startsWith(KEY_PREFIX_LINE)) {
					drawerBitmap = metro.getLineDot(Integer
							.parseInt(drawerKey.substring(KEY_PREFIX_LINE
									.length())));
				}
			}

			return drawerBitmap;
		}

	}

	/**
	 * Single image marker that follows the map: refresh converts its stored map point to screen
	 * coordinates and centres the image there, and the image stays hidden until updateLocate.
	 */
	private class CMMapLocateOverlay extends TCTileMapBaseViewOverlay {

		private ImageView imageView = new ImageView(getActivity());

		private int x;
		private int y;
		private Animation locateAnimation;

		public CMMapLocateOverlay() {
			imageView.setImageResource(R.drawable.cm_poi_map_locate);
			imageView.setVisibility(View.GONE);

			// Pulses opacity between 1 and 0.6, 400 ms each way, reversing without end until
			// dismiss clears it.
			locateAnimation = new AlphaAnimation(1f, 0.6f);
			locateAnimation.setDuration(400);
			locateAnimation.setRepeatMode(Animation.REVERSE);
			locateAnimation.setRepeatCount(Animation.INFINITE);
		}

		/**
		 * Stores the map point for later refreshes, centres the map on it with animation and
		 * starts the pulse.
		 */
		public void updateLocate(TCTileMapView tCTileMapView, int x, int y) {
			this.x = x;
			this.y = y;
			tCTileMapView.setCenter(x, y, true);
			imageView.startAnimation(locateAnimation);
			imageView.setVisibility(View.VISIBLE);
		}

		public void dismiss() {
			imageView.setAnimation(null);
			imageView.setVisibility(View.GONE);
		}

		@Override
		protected void onAdd2TCTileMapView(TCTileMapView tCTileMapView) {
			tCTileMapView.addView(imageView);
		}

		@Override
		protected void refresh(TCTileMapView tCTileMapView) {
			if (imageView.getVisibility() == View.GONE) {
				// 没有显示时不用刷新
				return;
			}

			Point screenPoint = tCTileMapView.map2Screen(x, y);

			TCUtil.measureView(imageView);

			AbsoluteLayout.LayoutParams layoutParams = (AbsoluteLayout.LayoutParams) imageView
					.getLayoutParams();

			// Centres the image on the point by subtracting half its measured size; a 40 by 40
			// image at screen point (200, 300) gets x 180 and y 280.
			layoutParams.x = screenPoint.x - imageView.getMeasuredWidth() / 2;
			layoutParams.y = screenPoint.y - imageView.getMeasuredHeight() / 2;

			imageView.requestLayout();
		}

		@Override
		protected void onRemoveFromTCTileMapView(TCTileMapView tCTileMapView) {
			tCTileMapView.removeView(imageView);
			imageView = null;
			System.gc();
			System.runFinalization();
		}
	}

	/**
	 * Handles the popup buttons; each case reads the station from the popup's tag.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_map_popview_station_info:
		case R.id.main_map_popview_tile:
			// 车站资讯页面
			Station station = (Station) popViewOverlay.getTag();
			// Opens the station page with the station id under "KEY_STATION_ID".
			startActivity(new Intent(getActivity(), TKYStationActivity.class)
					.putExtra("KEY_STATION_ID",
							station.stationId));
			break;
		case R.id.main_map_popview_start:
			// 设置起点
			tkyApplication.setStartEmpty();
			// The old start is cleared through setStartEmpty before the new station is stored;
			// choosing the station already set as the end clears the end, so this path never
			// leaves start and end equal.
			tkyApplication.startStation = ((Station) popViewOverlay.getTag());

			// 插入历史
			TKYRightFragment.insertStationIntoHis(getActivity(),
					tkyApplication.startStation.stationId);

			hidePopView();

			if (tkyApplication.startStation == tkyApplication.endStation) {
				// 如果起点终点是同一个站
				tkyApplication.setEndEmpty();
			}

			// Redraws pins, and may start a search, before the listener hears of the selection.
			checkStartAndEnd();

			if (tileMapFragmentListener != null) {
				tileMapFragmentListener.onStationSelect();
			}

			break;
		case R.id.main_map_popview_end:
			// 设置终点
			tkyApplication.setEndEmpty();
			// Mirror of the start case: clears the old end, stores the new one, and clears the
			// start if it is the same station.
			tkyApplication.endStation = ((Station) popViewOverlay.getTag());

			// 插入历史
			TKYRightFragment.insertStationIntoHis(getActivity(),
					tkyApplication.endStation.stationId);

			hidePopView();

			if (tkyApplication.endStation == tkyApplication.startStation) {
				// 如果起点终点是同一个站
				tkyApplication.setStartEmpty();
			}

			checkStartAndEnd();

			if (tileMapFragmentListener != null) {
				tileMapFragmentListener.onStationSelect();
			}

			break;
		default:
			break;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Result of a search: the node path split into one RouteLine per ride, with a RouteExchage
	 * between each pair of consecutive rides, plus total duration, stop count and the first and
	 * last departure times of the whole trip.
	 */
	public class Route {

		public ArrayList<Node> routeNodes;
		public ArrayList<RouteLine> routeLines;
		public ArrayList<RouteExchage> routeExchages;
		public String firstTime;
		public String lastTime;
		public int during;
		public int stationCount;

		/**
		 * Transfer between two nodes of one station; its time is the real time of the direct edge
		 * between them, or 0 if metro.edges has no such edge.
		 */
		public class RouteExchage {

			public final int startNodeId;
			public final int endNodeId;
			public final int time;

			public int walk;// 这个暂时用不到
			public String walkNote;

			public RouteExchage(int startNodeId, int endNodeId) {
				this.startNodeId = startNodeId;
				this.endNodeId = endNodeId;

				Edge edge = metro.edges.get(metro.new EdgeKey(startNodeId,
						endNodeId));

				if (edge != null) {
					this.time = edge.getRealTime();
				} else {
					this.time = 0;
				}
			}

			public int getDuring() {
				return this.time;
			}
		}

		/**
		 * One ride on one line: its nodes in travel order, the direction shown to the user,
		 * first-train time, last usable departure time and the ride's duration.
		 */
		public class RouteLine {

			public final int lineId;
			public ArrayList<Node> routeLineNodes;

			public int nextLineId;
			public String nextdirection;

			public String direction;
			public String fisrtTime;
			public String lastTime;

			public int during;

			public int fisrtTimeInt;
			public int lastTimeInt;

			public RouteLine(int lineId) {
				this.lineId = lineId;
				this.routeLineNodes = new ArrayList<Node>();
			}

			/**
			 * Fills direction, times and duration for this ride and records nextLineId; returns
			 * false, changing nothing, when the ride has fewer than two nodes, which the Route
			 * constructor uses to undo a transfer.
			 */
			public boolean computeRouteLineInfo(int nextLineId) {
				if (routeLineNodes.size() > 1) {

					this.nextLineId = nextLineId;

					int startNodeId = routeLineNodes.get(0).nodeId;
					int nextNodeId = routeLineNodes.get(1).nodeId;
					Station startStation = metro.stations.get(metro.nodes
							.get(startNodeId).stationId);

					int endStartNodeId = routeLineNodes
							.get(routeLineNodes.size() - 2).nodeId;
					int endNodeId = routeLineNodes
							.get(routeLineNodes.size() - 1).nodeId;
					// Timetable entries describe leaving a node toward the next node, so the end
					// check uses the second-to-last node and its hop to the last node.
					Station endStation = metro.stations.get(metro.nodes
							.get(endStartNodeId).stationId);

					// 找出首尾两段方向与终点一致的时刻表
					ArrayList<LineStationDest> theFinalLineStationDests = new ArrayList<LineStationDest>();
					// Keeps start-station entries for the first hop whose destination also appears
					// on an entry for the last hop, that is, trains running through the whole
					// ride; a start entry is added once per matching end entry, so duplicates can
					// occur.
					for (LineStationDest startLineStationDest : startStation.stationLineStationDests) {
						if (startLineStationDest.nodeId == startNodeId
								&& startLineStationDest.nextNodeId == nextNodeId) {
							for (LineStationDest endLineStationDest : endStation.stationLineStationDests) {
								if (endLineStationDest.nodeId == endStartNodeId
										&& endLineStationDest.nextNodeId == endNodeId
										&& startLineStationDest.destId == endLineStationDest.destId) {
									theFinalLineStationDests
											.add(startLineStationDest);

								}
							}
						}
					}

					// 按末班车时间排序
					Collections.sort(theFinalLineStationDests,
							new Comparator<LineStationDest>() {

								// Ascending by last-train time, so the final element is the entry
								// with the latest last train.
								@Override
								public int compare(LineStationDest lhs,
										LineStationDest rhs) {
									return lhs.lastMetroTimeInt > rhs.lastMetroTimeInt ? 1
											: (lhs.lastMetroTimeInt < rhs.lastMetroTimeInt ? -1
													: 0);
								}
							});

					// Sum of real times over consecutive node pairs; a pair with no edge adds 0.
					during = 0;
					for (int i = 0; i < routeLineNodes.size() - 1; i++) {
						Edge edge = metro.edges.get(metro.new EdgeKey(
								routeLineNodes.get(i).nodeId,
								routeLineNodes.get(i + 1).nodeId));
						if (edge != null) {
							during += edge.getRealTime();
						}
					}

					// fisrtTime, fisrtTimeInt and lastTimeInt keep their previous values when no
					// entry matches.
					if (theFinalLineStationDests.isEmpty()) {
						// 找不到时刻表，以终点站作为方向
						direction = metro.stations
								.get(routeLineNodes
										.get(routeLineNodes.size() - 1).stationId).stationName;
						return true;
					} else {
						// 方向
						LineStationDest firstDirectionLineStationDest = theFinalLineStationDests
								.get(theFinalLineStationDests.size() - 1);
						// Direction and times come from the entry with the latest last train.
						if (metro.lines.get(lineId).isLoop) {
							// 环线以下一站作为方向
							direction = metro.stations
									.get(routeLineNodes.get(1).stationId).stationName;
						} else {
							direction = metro.destinations
									.get(firstDirectionLineStationDest.destId);
						}

						// 第一班车时间
						fisrtTime = firstDirectionLineStationDest.firstMetroTime;
						fisrtTimeInt = firstDirectionLineStationDest.firstMetroTimeInt;

						// 末班车次
						lastTimeInt = firstDirectionLineStationDest.lastMetroTimeInt;
					}

					return true;
				} else {
					return false;
				}
			}

			/**
			 * Keeps the string and int forms in step using LineStationDest's converters.
			 */
			public void setLastTime(String lastTime) {
				this.lastTime = lastTime;
				this.lastTimeInt = metro.new LineStationDest().timeString2Int(
						lastTime, true);
			}

			public void setLastTimeInt(int lastTimeInt) {
				this.lastTimeInt = lastTimeInt;
				this.lastTime = metro.new LineStationDest()
						.timeInt2String(lastTimeInt);
			}
		}

		/**
		 * Two routes are equal when they are the same object or their node paths have the same
		 * length and the same node id at each position.
		 */
		@Override
		public boolean equals(Object o) {
			boolean sameOne = false;
			if (o instanceof Route) {
				Route oRoute = (Route) o;
				if (oRoute.routeNodes.size() == routeNodes.size()) {
					sameOne = true;

					for (int i = 0; i < routeNodes.size(); i++) {
						sameOne &= routeNodes.get(i).nodeId == oRoute.routeNodes
								.get(i).nodeId;

						if (!sameOne) {
							break;
						}
					}
				}
			}
			return super.equals(o) || sameOne;
		}

		/**
		 * Splits routeNodes into rides: a node on another line but at the same station as the
		 * previous node starts a new ride after a transfer. It then totals the duration and works
		 * out the latest departure time from which the whole trip can still be made.
		 */
		public Route(ArrayList<Node> routeNodes) {
			this.routeNodes = routeNodes;
			routeLines = new ArrayList<RouteLine>();
			routeExchages = new ArrayList<RouteExchage>();
			stationCount = 0;

			// 循环分段寻找换乘站
			Node firstNode = null;
			RouteLine routeLine = null;
			int i = 0;
			for (; i < routeNodes.size(); i++) {
				Node node = routeNodes.get(i);
				// stationCount rises once per node and falls once per transfer node, so a transfer
				// station is not counted twice.
				if (firstNode == null) {
					routeLine = new RouteLine(node.lineId);
					routeLines.add(routeLine);

					routeLine.routeLineNodes.add(node);
					firstNode = node;
				} else if (firstNode.lineId != node.lineId
						&& firstNode.stationId == node.stationId) {
					// 同站换线，即换乘
					if (routeLine.computeRouteLineInfo(node.lineId)) {
						RouteExchage routeExchage = new RouteExchage(
								firstNode.nodeId, node.nodeId);
						routeExchages.add(routeExchage);

						routeLine = new RouteLine(node.lineId);
						routeLines.add(routeLine);
						routeLine.routeLineNodes.add(node);
						firstNode = node;
					} else {
						// 当前线路只有一站，撤销上一次换乘并回退一步
						routeLines.remove(routeLine);

						int lastIndex = routeExchages.size() - 1;
						routeExchages.remove(lastIndex);

						lastIndex = routeLines.size() - 1;
						routeLine = routeLines.get(lastIndex);

						lastIndex = i - 1;
						firstNode = routeNodes.get(lastIndex - 1);
						i--;
					}

					stationCount--;
				} else {
					routeLine.routeLineNodes.add(node);
					firstNode = node;
				}

				stationCount++;
			}

			// 最后一个线路刷新一遍
			routeLine.computeRouteLineInfo(firstNode.lineId);

			// 计算总耗时与末班车时间
			during = 0;
			// Each ride's last departure is moved back by the durations of all earlier rides and
			// transfers, giving the latest trip start from which that ride's last train is still
			// caught; the minimum over rides binds the whole trip. Example: ride 0 last 100, ride
			// 1 last 90, ride 0 lasting 15 and the transfer 5 give 90 - 20 = 70, so the trip must
			// start by 70.
			int sameCoreTime = Integer.MAX_VALUE;
			for (int j = 0; j < routeLines.size(); j++) {
				if (j > 0) {
					for (int k = 0; k < j; k++) {
						routeLines.get(j).lastTimeInt = routeLines.get(j).lastTimeInt
								- routeExchages.get(k).getDuring()
								- routeLines.get(k).during;
					}
				}
				if (sameCoreTime > routeLines.get(j).lastTimeInt) {
					sameCoreTime = routeLines.get(j).lastTimeInt;
				}

				during += routeLines.get(j).during;
				if (j < routeLines.size() - 1) {
					during += routeExchages.get(j).getDuring();
				}
			}

			// Times are then pushed forward again from that start: each ride's last time becomes
			// the previous ride's plus its duration and the transfer, so with the numbers above
			// ride 1 is set to 70 + 15 + 5 = 90.
			routeLines.get(0).setLastTimeInt(sameCoreTime);

			for (int j = 1; j < routeLines.size(); j++) {
				// Each ride also learns the direction of the ride that follows it.
				routeLines.get(j - 1).nextdirection = routeLines.get(j).direction;
				routeLines
						.get(j)
						.setLastTimeInt(
								routeLines.get(j - 1).lastTimeInt
										+ routeLines.get(j - 1).during
										+ routeExchages.get(j - 1).getDuring());
			}

			// The route's first and last times are those of its first ride.
			firstTime = routeLines.get(0).fisrtTime;
			lastTime = routeLines.get(0).lastTime;
		}
	}

}
