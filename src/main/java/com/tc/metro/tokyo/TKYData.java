/*
 * Loads a metro network from a SQLite file under the app's Metro folder into an in-memory graph
 * and serves it through a lazily created singleton. initContext must run first, because preference
 * flags, database access, string resources and bitmap loading all go through the stored Context.
 * getMetro builds a Metro whose constructor reads the METROS row, then nodes, stations, lines,
 * edges and destinations in a fixed order, since later rows look up earlier maps. Station, Line,
 * Edge and Node are inner classes that reach back into the enclosing Metro's maps, and Node
 * carries mutable fields for a shortest-path search. Fares and station guides are read from the
 * database on demand rather than at load time.
 */
package com.tc.metro.tokyo;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import com.tc.TCUtil;
import com.tc.view.TCImageView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class TKYData {

	/**
	 * Holds the single instance created by getInstance; it is public, so other code can also read
	 * or replace it directly.
	 */
	public static TKYData tkyData = null;
	public static final String TC_SERVER = "https://service.metroapp.example/";
	public static final String TC_SERVER_COMMENTSVCS = TC_SERVER + "commentsvcs/";
	public static final String TC_B2B_SERVER = "http://b2b.metroapp.example/";
	public static final String TC_B2B_UPDATE_BAIDU_ID = TC_B2B_SERVER + "apis/tokyo/updatebaiduid/";
	public static final String CM_SHARE_PREFERENCE = "CM_SHARE_PREFERENCE";
	public static final String CM_USER_DB_ROOT = TKYApplication.appFileRoot
			+ "user";
	/**
	 * The Metro root ends with a slash so that later paths such as Tiles/, images/ and
	 * Metro.sqlite can be appended directly.
	 */
	public static final String TKY_METRO_ROOT = TKYApplication.appFileRoot
			+ "Metro/";
	/**
	 * The version name is part of the key, so a build with a different appVersionName reads a key
	 * it has never written and sees the default true again.
	 */
	private static final String KEY_IS_FIRST_INSTALL = "KEY_IS_FIRST_INSTALL"
			+ TKYApplication.appVersionName;
	private static final String KEY_IS_FIRST_SHOW_MAIN = "KEY_IS_FIRST_SHOW_MAIN"
			+ TKYApplication.appVersionName;
	// high-resolution images are used when the shorter screen side exceeds 512px
	private static boolean _isUsing2X = Math.min(TKYApplication.screenWidth,
			TKYApplication.screenHeight) > 512;
	public static final int BMAP_ONE_POI_LEVEL = 18;

	private Context context;

	/**
	 * Creates the instance lazily without synchronization; a fresh instance has a null context
	 * until initContext is called.
	 */
	public static TKYData getInstance() {
		if (tkyData == null) {
			tkyData = new TKYData();
		}
		return tkyData;
	}

	/**
	 * Must be called before isFristInstall, isFirstShowMain, getMetro or any image helper, since
	 * each of them dereferences this context.
	 */
	public void initContext(Context context) {
		this.context = context;
	}

	/**
	 * Returns the stored flag as it was before this call, defaulting to true when the key is
	 * absent. With autoSet the flag is written false synchronously through commit, so only the
	 * first call with autoSet=true sees true; with autoSet=false the stored value is left as it
	 * is.
	 */
	public boolean isFristInstall(boolean autoSet) {
		SharedPreferences sharedPreferences = this.context.getSharedPreferences(
				CM_SHARE_PREFERENCE, Context.MODE_PRIVATE);

		boolean isFristInstall = sharedPreferences.getBoolean(
				KEY_IS_FIRST_INSTALL, true);
		if (autoSet) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean(KEY_IS_FIRST_INSTALL, false);
			editor.commit();
		}
		return isFristInstall;
	}

	/**
	 * Unlike isFristInstall this always consumes the flag: the first call returns true and writes
	 * false, and every later call for the same version name returns false.
	 */
	public boolean isFirstShowMain() {
		SharedPreferences sharedPreferences = this.context.getSharedPreferences(
				CM_SHARE_PREFERENCE, Context.MODE_PRIVATE);
		boolean flag = sharedPreferences.getBoolean(KEY_IS_FIRST_SHOW_MAIN,
				true);
		if (flag) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putBoolean(KEY_IS_FIRST_SHOW_MAIN, false);
			editor.commit();
		}
		return flag;
	}

	/**
	 * Metro
	 */
	private Metro metro;

	/**
	 * Builds the Metro on first use; if the database is missing or any required table read fails,
	 * the exception is printed, null is returned and the next call tries again.
	 */
	public Metro getMetro() {
		if (this.metro == null) {
			try {
				this.metro = new Metro();
			} catch (Exception e) {
				this.metro = null;
				e.printStackTrace();
			}
		}
		return this.metro;
	}

	/**
	 * Drops the cached graph and rebuilds it from the current database file; objects taken from
	 * the old Metro stay usable but are no longer the ones getMetro returns.
	 */
	public void refreshMetroData() {
		this.metro = null;
		getMetro();
	}

	public class Metro {
		public final String cityName;
		public final int metroAppId;
		public final int mapWidth;
		public final int mapHeight;
		public Map<Integer, Station> stations;
		public Map<Integer, Line> lines;
		public Map<Integer, Node> nodes;
		public final int nbOfLines;
		public Map<EdgeKey, Edge> edges;
		public final double googleCenterLat;
		public final double googleCenterLong;
		public final double googleSpanLat;
		public final double googleSpanLong;
		public final int adId;
		public final boolean isOutsideChina;
		public final String cardName;
		public final String currency;
		public final int poiVersion;
		public Map<Integer, String> destinations;
		public final boolean isTileJpgOrPng;

		public Metro() throws Exception {
			// _metroId only fills the error messages below.
			int _metroId = 0;
			SQLiteDatabase db = getMetroSQLite();

			if (db == null) {
				throw new Exception(String.format(
						"MetroId_%1$d's database does not exist!", _metroId));
			}

			Cursor cursor = null;
			// basic
			try {
				// Only the first METROS row is read; an empty table aborts loading with an
				// exception.
				cursor = db.rawQuery("SELECT * FROM METROS", null);
				cursor.moveToFirst();
				if (cursor.isAfterLast()) {
					throw new Exception(String.format(
							"Select metroId_%1$d's int table METROS failed!",
							_metroId));
				}
				this.metroAppId = cursor.getInt(cursor
						.getColumnIndexOrThrow("metroAppId"));
				this.cityName = cursor.getString(cursor
						.getColumnIndexOrThrow("cityName"));
				// Map dimensions are doubled here, matching the doubling of every station dot and
				// button coordinate in Station, so drawing and hit tests share the same doubled
				// space.
				this.mapWidth = 2 * cursor.getInt(cursor
						.getColumnIndexOrThrow("mapWidth"));
				this.mapHeight = 2 * cursor.getInt(cursor
						.getColumnIndexOrThrow("mapHeight"));

				this.nbOfLines = cursor.getInt(cursor
						.getColumnIndexOrThrow("nbOfLines"));
				this.googleCenterLat = cursor.getDouble(cursor
						.getColumnIndexOrThrow("googleCenterLat"));
				this.googleCenterLong = cursor.getDouble(cursor
						.getColumnIndexOrThrow("googleCenterLong"));
				this.googleSpanLat = cursor.getDouble(cursor
						.getColumnIndexOrThrow("googleSpanLat"));
				this.googleSpanLong = cursor.getDouble(cursor
						.getColumnIndexOrThrow("googleSpanLong"));
				this.adId = cursor.getInt(cursor
						.getColumnIndexOrThrow("adId"));
				this.isOutsideChina = (cursor.getInt(cursor.getColumnIndexOrThrow("isOutsideChina")) == 1) ? true
						: false;
				this.cardName = cursor.getString(cursor
						.getColumnIndexOrThrow("cardName"));
				this.currency = cursor.getString(cursor
						.getColumnIndexOrThrow("currency"));
				this.poiVersion = cursor.getInt(cursor
						.getColumnIndexOrThrow("poiVersion"));
				cursor.close();

				// The order is required: Line and Edge constructors read nodes, Edge(Cursor) also
				// reads lines, and the transfer step inside selectEdges looks up stations, so
				// nodes, stations and lines must all exist before edges.
				selectNodes(db, cursor);
				selectStations(db, cursor);
				selectLines(db, cursor);
				selectEdges(db, cursor);
				selectDestinations(db, cursor);
				db.close();

				// The flag stays true unless some file name in the tiles folder has png, in any
				// letter case, as its second dot-separated part; metro_3_4.png sets it false,
				// a.b.png does not, and a missing or empty folder keeps it true.
				boolean isJpgOrPng = true;
				File tilesRootFile = new File(getTilesRoot());
				String[] fileNames = tilesRootFile.list();
				if (fileNames != null && fileNames.length > 0) {
					for (String fileName : fileNames) {
						String[] arr = fileName.split("\\.");
						if (arr.length > 1 && "PNG".equalsIgnoreCase(arr[1])) {
							isJpgOrPng = false;
							break;
						}
					}
				}

				this.isTileJpgOrPng = isJpgOrPng;

			} catch (Exception e) {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
				db.close();
				e.printStackTrace();
				throw e;
			}
		}

		/**
		 * Returns null when the file is absent instead of letting openOrCreateDatabase create an
		 * empty one; callers own the returned database and close it themselves.
		 */
		public SQLiteDatabase getMetroSQLite() {
			String metroPath = TKYData.TKY_METRO_ROOT + "Metro.sqlite";
			if (TCUtil.isFileExist(metroPath)) {
				return TKYData.this.context.openOrCreateDatabase(metroPath,
						Context.MODE_PRIVATE, null);
			} else {
				return null;
			}
		}

		/**
		 * Tests the point against a box centred on the stored centre with the full span split
		 * evenly: for centre latitude 35.68 and span 0.4 the accepted latitudes run from 35.48 to
		 * 35.88, boundaries included.
		 */
		public boolean isLoactionInThisCity(double latitude, double longtitude) {
			if (latitude >= this.googleCenterLat - this.googleSpanLat / 2
					&& latitude <= this.googleCenterLat + this.googleSpanLat
							/ 2
					&& longtitude >= this.googleCenterLong - this.googleSpanLong
							/ 2
					&& longtitude <= this.googleCenterLong + this.googleSpanLong
							/ 2) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * Linear scan over the stations of TKYData.this.metro, the singleton's current graph; ties
		 * keep whichever station the HashMap yields first, and an empty map returns null.
		 */
		public Station getNearestStation(double latitude, double longtitude) {
			Station nearestStationTemp = null;
			double minDistance = Double.MAX_VALUE;
			for (Map.Entry<Integer, Station> stationEntry : TKYData.this.metro.stations
					.entrySet()) {
				double currentDistance = TCUtil.getDistance(latitude,
						longtitude, stationEntry.getValue().stationLat,
						stationEntry.getValue().stationLong);
				if (nearestStationTemp == null || currentDistance < minDistance) {
					minDistance = currentDistance;
					nearestStationTemp = stationEntry.getValue();
				}
			}
			return nearestStationTemp;
		}

		/**
		 * A failure clears and drops the partly filled map and replaces the cause with a generic
		 * message, which the constructor rethrows to getMetro.
		 */
		private void selectNodes(SQLiteDatabase db, Cursor cursor)
				throws Exception {
			try {
				cursor = db.rawQuery(TKYData.this.context
						.getString(R.string.tc_db_select_all, "NODES"), null);
				this.nodes = new HashMap<Integer, Node>();
				while (cursor.moveToNext()) {
					Node node = new Node(cursor);
					this.nodes.put(node.nodeId, node);
				}
				cursor.close();
			} catch (Exception e) {
				if (this.nodes != null) {
					this.nodes.clear();
					this.nodes = null;
				}
				throw new Exception("Select NODES failed!");
			}
		}

		/**
		 * Reads three tables in sequence: line-station-destination rows and POIs go into temporary
		 * collections that each Station constructor filters or looks up, then STATIONS rows become
		 * Station objects keyed by stationId. Only the LINESTATIONDEST and STATIONS reads abort
		 * the load on failure.
		 */
		private void selectStations(SQLiteDatabase db, Cursor cursor)
				throws Exception {
			// stationLineStationDest
			ArrayList<LineStationDest> allLineStationDestArray = null;
			try {
				cursor = db.rawQuery(TKYData.this.context.getString(
						R.string.tc_db_select_all, "LINESTATIONDEST"), null);
				allLineStationDestArray = new ArrayList<LineStationDest>();
				while (cursor.moveToNext()) {
					LineStationDest lineStationDest = new LineStationDest(
							cursor);
					allLineStationDestArray.add(lineStationDest);
				}
				cursor.close();
			} catch (Exception e) {
				if (allLineStationDestArray != null) {
					allLineStationDestArray.clear();
				}
				throw new Exception("Select LINESTATIONDEST failed!");
			}

			// pois
			Map<Integer, Poi> allPois = null;
			try {
				cursor = db.rawQuery(
						TKYData.this.context.getString(R.string.tc_db_select_all,
								"POIS"), null);
				allPois = new HashMap<Integer, Poi>();
				while (cursor.moveToNext()) {
					Poi poi = new Poi(cursor);
					allPois.put(poi.poiId, poi);
				}
				cursor.close();
			} catch (Exception e) {
				// Unlike the other tables, a failed POIS read does not abort loading. Stations are
				// then built with allPois set to null, and their exits list no places.
				if (allPois != null) {
					allPois.clear();
					allPois = null;
				}
			}

			// stations
			try {
				cursor = db
						.rawQuery(TKYData.this.context.getString(
								R.string.tc_db_select_all, "STATIONS"),
								null);
				this.stations = new HashMap<Integer, Station>();
				while (cursor.moveToNext()) {
					Station station = new Station(db, cursor,
							allLineStationDestArray, allPois);
					this.stations.put(station.stationId, station);
				}
				// The temporary collections are cleared only after every Station is built; each
				// station keeps its own ArrayList of matching rows, so clearing the shared list
				// does not empty them.
				if (allPois != null) {
					allPois.clear();
				}
				if (allLineStationDestArray != null) {
					allLineStationDestArray.clear();
				}
				cursor.close();
			} catch (Exception e) {
				if (this.stations != null) {
					this.stations.clear();
					this.stations = null;
				}
				if (allPois != null) {
					allPois.clear();
				}
				throw new Exception("Select STATIONS failed!");
			}
		}

		private void selectLines(SQLiteDatabase db, Cursor cursor)
				throws Exception {
			try {
				cursor = db
						.rawQuery(TKYData.this.context.getString(
								R.string.tc_db_select_all, "LINES"),
								null);
				// Must run after selectNodes, since each Line constructor collects its nodes from
				// Metro.this.nodes.
				this.lines = new HashMap<Integer, Line>();
				while (cursor.moveToNext()) {
					Line line = new Line(cursor);
					this.lines.put(line.lineId, line);
				}
				cursor.close();
			} catch (Exception e) {
				if (this.lines != null) {
					this.lines.clear();
					this.lines = null;
				}
				throw new Exception("Select LINES failed!");
			}
		}

		private void selectEdges(SQLiteDatabase db, Cursor cursor)
				throws Exception {
			try {
				cursor = db
						.rawQuery(TKYData.this.context.getString(
								R.string.tc_db_select_all, "EDGES"),
								null);
				this.edges = new HashMap<EdgeKey, Edge>();
				while (cursor.moveToNext()) {
					Edge edge = new Edge(cursor);
					// Rows with the same start and end node replace each other, because EdgeKey
					// equality compares both ids.
					this.edges.put(edge.getEdgeKey(), edge);
				}
				cursor.close();
			} catch (Exception e) {
				if (this.edges != null) {
					this.edges.clear();
					this.edges = null;
				}
				throw new Exception("Select EDGES failed!");
			}

			// For each STATIONTRANSFERS row every node of the from-station is joined to every node
			// of the to-station with that row's time, so a station with 2 nodes and one with 3
			// yield 6 directed transfer edges. They carry no cell ids, replace any loaded edge
			// with the same key, and only the from-to direction is added. A failure here does not
			// abort loading, and edges added before it are kept.
			try {
				cursor = db
						.rawQuery(TKYData.this.context.getString(
								R.string.tc_db_select_all, "STATIONTRANSFERS"),
								null);
				while (cursor.moveToNext()) {
					Station fromStation = this.stations.get(cursor
							.getInt(cursor.getColumnIndex("fromStationId")));
					Station toStation = this.stations.get(cursor
							.getInt(cursor.getColumnIndex("toStationId")));
					int time = cursor.getInt(cursor.getColumnIndex("time"));

					for (Node fromNodeIner : fromStation.getAllNodes()) {
						for (Node toNodeIner : toStation.getAllNodes()) {
							Edge transferEdge = new Edge(fromNodeIner.nodeId,
									toNodeIner.nodeId, time, false, true, null);
							this.edges.put(transferEdge.getEdgeKey(),
									transferEdge);
						}
					}
				}
				cursor.close();
			} catch (Exception e) {

			}
		}

		/**
		 * 选择目的地列表
		 */
		private void selectDestinations(SQLiteDatabase db, Cursor cursor) throws Exception {
			// Maps destId to destName; unlike POIs, a read failure here aborts the whole load.
			try {
				cursor = db
						.rawQuery(TKYData.this.context.getString(
								R.string.tc_db_select_all, "DESTINATIONS"),
								null);
				this.destinations = new HashMap<Integer, String>();
				while (cursor.moveToNext()) {
					this.destinations.put(
							cursor.getInt(cursor.getColumnIndexOrThrow("destId")),
							cursor.getString(cursor.getColumnIndexOrThrow("destName")));
				}
				cursor.close();
			} catch (Exception e) {
				if (this.destinations != null) {
					this.destinations.clear();
					this.destinations = null;
				}
				throw new Exception("Select DESTINATIONS failed!");
			}
		}

		/**
		 * Picks a uniformly random key; with an empty station map nextInt(0) throws
		 * IllegalArgumentException.
		 */
		public Station getRandomStation() {
			Object[] objects = this.stations.keySet().toArray();
			Random random = new Random();
			Integer randomId = (Integer) objects[random.nextInt(objects.length)];
			Station station = this.stations.get(randomId);
			return station;
		}

		public String getTilesRoot() {
			return TKY_METRO_ROOT + "Tiles/";
		}

		public String getTilesPrefix() {
			return "metro";
		}

		/**
		 * Line
		 */

		private Bitmap getRawBitmap(String path) {
			// Checks the application's bitmap cache first and decodes from disk only on a miss; a
			// failed decode returns null and is not cached, so the next call tries the file again.
			TKYApplication application = (TKYApplication) TKYData.this.context
					.getApplicationContext();
			Bitmap bitmap = application.getTCBitmap(path);

			if (bitmap == null) {
				bitmap = TCUtil.getBitmap(path, 0, 0);
				if (bitmap != null) {
					application.putTCBitmap(path, bitmap);
				}
			}
			return bitmap;
		}

		public Bitmap getLineDot(int lineId) {
			return getRawBitmap(TKY_METRO_ROOT + "images/" + "dot" + lineId
					+ (_isUsing2X ? "@2x.png" : ".png"));
		}

		public Bitmap getLinePin(int lineId) {
			return getRawBitmap(TKY_METRO_ROOT + "images/" + "pin" + lineId
					+ (_isUsing2X ? "@2x.png" : ".png"));
		}

		public Bitmap getLineIcon(int lineId) {
			return getRawBitmap(TKY_METRO_ROOT + "images/" + lineId
					+ (_isUsing2X ? "@2x.png" : ".png"));
		}

		/**
		 * getLineSmallIcon,老的Logo
		 */
		@Deprecated
		public Bitmap getLineSmallIcon(int lineId) {
			return getRawBitmap(TKY_METRO_ROOT + "images/" + lineId
					+ (_isUsing2X ? "small@2x.png" : "small.png"));
		}

		/**
		 * Sizes the view to a 24dp height and a width that keeps the bitmap's aspect ratio: a
		 * 96x48 bitmap with a 72px target height gets width 144. Without a bitmap the view becomes
		 * a square. A corner radius of half the height rounds both ends. The view's layout params
		 * must already exist.
		 */
		public void setLineIconImageView(TCImageView imageView, int lineId) {
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			Bitmap bitmap = getLineIcon(lineId);
			imageView.setImageBitmap(bitmap);
			int targetHeight = TCUtil.dp2px(TKYData.this.context, 24);
			imageView.getLayoutParams().height = targetHeight;
			imageView.getLayoutParams().width = (int) ((bitmap == null ? targetHeight
					: (((bitmap.getWidth()) * 1.0 / bitmap.getHeight()) * targetHeight)));
			imageView.setCornerRadius(targetHeight / 2);
		}

		/**
		 * Same sizing as setLineIconImageView at a 15dp height, using the same bitmap from
		 * getLineIcon.
		 */
		public void setLineSmallIconImageView(TCImageView imageView, int lineId) {
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			Bitmap bitmap = getLineIcon(lineId);
			imageView.setImageBitmap(bitmap);
			int targetHeight = TCUtil.dp2px(TKYData.this.context, 15);
			imageView.getLayoutParams().height = targetHeight;
			imageView.getLayoutParams().width = (int) ((bitmap == null ? targetHeight
					: (((bitmap.getWidth()) * 1.0 / bitmap.getHeight()) * targetHeight)));
			imageView.setCornerRadius(targetHeight / 2);
		}

		/*
		 * Utility
		 */
		public Station getNearestStation(double latitude, double longtitude,
				boolean baiduOrGoogle) {
			Station nearestStationTemp = null;
			double minDistance = Double.MAX_VALUE;
			for (Map.Entry<Integer, Station> stationEntry : TKYData.this.metro.stations
					.entrySet()) {
				double currentDistance = TCUtil.getDistance(latitude,
						longtitude, stationEntry.getValue().stationLat,
						stationEntry.getValue().stationLong);
				if (nearestStationTemp == null || currentDistance < minDistance) {
					minDistance = currentDistance;
					nearestStationTemp = stationEntry.getValue();
				}
			}
			return nearestStationTemp;
		}
		
		/**
		 * Returns a fresh list ordered by priority descending, with ties by lineId ascending: the
		 * first sort sets lineId order and the second sort, being stable, keeps it among equal
		 * priorities. For A(id 2, priority 1), B(id 1, priority 1) and C(id 3, priority 5) the
		 * result is C, B, A.
		 */
		public ArrayList<Line> getLineArray() {
			ArrayList<Line> lineArray = new ArrayList<Line>();
			
			for (Map.Entry<Integer, Line> lineEntry : this.lines.entrySet()) {
				lineArray.add(lineEntry.getValue());
			}
			
			Collections.sort(lineArray, new Comparator<Line>() {

				@Override
				public int compare(Line lhs, Line rhs) {
					return (lhs.lineId > rhs.lineId) ? 1 : ((lhs.lineId < rhs.lineId) ? -1 : 0);
				}
			});
			
			Collections.sort(lineArray, new Comparator<Line>() {
				@Override
				public int compare(Line lhs, Line rhs) {
					return (lhs.priority > rhs.priority) ? -1 : ((lhs.priority < rhs.priority) ? 1 : 0);
				}
			});
			
			return lineArray;
		}
		
		/**
		 * Matches the pair in either order, so the RATES table needs each pair only once. Only the
		 * first matching row is read: a zero rate gives null, a zero card rate gives a one-element
		 * array, otherwise both values. Null is also returned when the database file is missing or
		 * no row matches.
		 */
		public float[] getRates(int fromStationId, int toStationId) {
			float[] fareArray = null;
			
			SQLiteDatabase db = getMetroSQLite();
			if (db != null) {
				Cursor cursor = db.rawQuery(String.format("SELECT rate,cardRate FROM RATES WHERE (stationId1 = %1$d AND stationId2 = %2$d) OR (stationId1 = %3$d AND stationId2 = %4$d)", fromStationId, toStationId, toStationId, fromStationId), null);
				cursor.moveToFirst();
				
				if (!cursor.isAfterLast()) {
					float rate = cursor.getFloat(cursor.getColumnIndex("rate"));
					float cardRate = cursor.getFloat(cursor.getColumnIndex("cardRate"));
					
					if (rate == 0) {
						fareArray = null;
						db.close();
					} else {
						if (cardRate == 0) {
							fareArray = new float[]{ rate };
							db.close();
						} else {
							fareArray = new float[]{ rate, cardRate };
							db.close();
						}
					}
				}
				else {
					db.close();
				}
				cursor.close();
			}
			
			return fareArray;
		}

		/*
		 * SubClass
		 */
		public class Line {
			public final int lineId;
			public final String lineName;
			public final int nbOfStations;
			public final boolean isLoop;
			public final boolean isAirport;
			public final int priority;
			public final ArrayList<Node> lineNodes;
			
			/**
			 * Requires nodes to be loaded: lineNodes gathers every node with this lineId and
			 * orders them by indexPosition, so element 0 is the first stop.
			 */
			public Line(Cursor cursor) {
				this.lineId = cursor.getInt(cursor
						.getColumnIndexOrThrow("lineId"));
				this.lineName = cursor.getString(cursor
						.getColumnIndexOrThrow("lineName"));
				this.nbOfStations = cursor.getInt(cursor
						.getColumnIndexOrThrow("nbOfStations"));
				this.isLoop = cursor.getInt(cursor
						.getColumnIndexOrThrow("isLoop")) == 1 ? true : false;
				this.isAirport = cursor.getInt(cursor
						.getColumnIndexOrThrow("isAirport")) == 1 ? true : false;
				this.priority = cursor.getInt(cursor
						.getColumnIndexOrThrow("priority"));
				
				this.lineNodes = new ArrayList<Node>();
				for (Map.Entry<Integer,Node> nodeEntry : Metro.this.nodes.entrySet()) {
					Node nodeIner = nodeEntry.getValue();
					if (nodeIner.lineId == this.lineId) {
						lineNodes.add(nodeIner);
					}
				}
				
				Collections.sort(lineNodes, new Comparator<Node>() {

					@Override
					public int compare(Node lhs, Node rhs) {
						return (lhs.indexPosition > rhs.indexPosition) ? 1 : ((lhs.indexPosition < rhs.indexPosition) ? -1 : 0);
					}
				});
			}
			
			/**
			 * Both ends depend on lineNodes being non-empty; a line without nodes throws
			 * IndexOutOfBoundsException.
			 */
			public Station getStartStation() {
				return Metro.this.stations.get(this.lineNodes.get(0).stationId);
			}
			
			public Station getEndStation() {
				return Metro.this.stations.get(this.lineNodes.get(this.lineNodes.size() - 1).stationId);
			}
		}

		/**
		 * A directed link between two nodes with a travel time; the Metro map indexes it by its
		 * start and end node ids.
		 */
		public class Edge {
			public final int startNodeId;
			public final int endNodeId;
			public final int time;
			public final boolean isSpecial;
			public final boolean isTransfer;
			public final int[] cellIds;

			private EdgeKey edgeKey;

			public Edge(int startNodeId, int endNodeId, int time,
					boolean isSpecial, boolean isTransfer, int[] cellIds) {
				this.startNodeId = startNodeId;
				this.endNodeId = endNodeId;
				this.time = time;
				this.isSpecial = isSpecial;
				this.isTransfer = isTransfer;
				this.cellIds = cellIds;
			}

			/**
			 * Must run after nodes and lines are loaded, since the airport test looks up both
			 * nodes' lines; an unknown node or line id fails with a NullPointerException, which
			 * selectEdges turns into a load failure.
			 */
			public Edge(Cursor cursor) {
				this.startNodeId = cursor.getInt(cursor
						.getColumnIndexOrThrow("startNodeId"));
				this.endNodeId = cursor.getInt(cursor
						.getColumnIndexOrThrow("endNodeId"));
				int timeTem = cursor.getInt(cursor
						.getColumnIndexOrThrow("time"));
				// edges between two airport-line nodes get a 65535 penalty
				if (Metro.this.lines.get(Metro.this.nodes
						.get(this.startNodeId).lineId).isAirport
						&& Metro.this.lines.get(Metro.this.nodes
								.get(this.endNodeId).lineId).isAirport) {
					this.time = timeTem + 65535;
				} else {
					this.time = timeTem;
				}
				this.isSpecial = cursor.getInt(cursor
						.getColumnIndexOrThrow("isSpecial")) == 1 ? true : false;
				this.isTransfer = cursor.getInt(cursor
						.getColumnIndexOrThrow("isTransfer")) == 1 ? true
						: false;
				// The CM2G and CU3G columns are optional; a missing column gives index -1 and a
				// stored 0.
				this.cellIds = new int[2];
				int cellId_2g_index = cursor.getColumnIndex("CM2G");
				this.cellIds[0] = cellId_2g_index == -1 ? 0 : cursor
						.getInt(cellId_2g_index);
				cellId_2g_index = cursor.getColumnIndex("CU3G");
				this.cellIds[1] = cellId_2g_index == -1 ? 0 : cursor
						.getInt(cellId_2g_index);
			}

			/**
			 * The key is created once and reused, which holds because both node ids are final.
			 */
			public EdgeKey getEdgeKey() {
				if (this.edgeKey == null) {
					this.edgeKey = new EdgeKey(startNodeId, endNodeId);
				}
				return this.edgeKey;
			}

			/**
			 * Removes the airport penalty added in the cursor constructor: a raw time of 3 stored
			 * as 65538 comes back as 3.
			 */
			public int getRealTime() {
				return (this.time > 65535) ? this.time - 65535 : this.time;
			}
		}

		/**
		 * Equality is directional, so (4,7) and (7,4) are different keys even though their product
		 * hash is 28 for both.
		 */
		public class EdgeKey {
			public final int startNodeId;
			public final int endNodeId;

			public EdgeKey(int startNodeId, int endNodeId) {
				this.startNodeId = startNodeId;
				this.endNodeId = endNodeId;
			}

			@Override
			public boolean equals(Object o) {
				if (o instanceof EdgeKey) {
					EdgeKey edgeKey = (EdgeKey) o;
					return (this.startNodeId == edgeKey.startNodeId && this.endNodeId == edgeKey.endNodeId) ? true
							: false;
				}
				return false;
			}

			@Override
			public int hashCode() {
				return (this.startNodeId * this.endNodeId);
			}
		}

		public class Poi {
			public final int poiId;
			public final String poiName;

			public Poi(Cursor cursor) {
				this.poiId = cursor
						.getInt(cursor.getColumnIndex("poiId"));
				this.poiName = cursor.getString(cursor
						.getColumnIndex("poiName"));
			}
		}

		public class Station {
			public ArrayList<Exit> exits;
			public final int stationId;
			public final String stationName;
			public final String PinYin;
			public final String PinYinInitial;
			public final String firstPinYinInitial;
			public final float dotX;
			public final float dotY;
			public final float dotWidth;
			public final float dotHeight;
			public final float dotOriginX;
			public final float dotOriginY;
			public final float btnOriginX;
			public final float btnOriginY;
			public final float btnWidth;
			public final float btnHeight;
			public boolean isFirstInitial;
			public final double stationLat;
			public final double stationLong;
			public final String stationNameJP;
			public ArrayList<LineStationDest> stationLineStationDests;

			private ArrayList<Node> stationAllNodes;
			private ArrayList<StationGuide> stationGuides;

			/**
			 * Needs the open database for the per-station EXITS query and the shared collections
			 * from selectStations; allPois may be null, allLineStationDestArray may not.
			 */
			public Station(SQLiteDatabase db, Cursor cursor,
					ArrayList<LineStationDest> allLineStationDestArray,
					Map<Integer, Poi> allPois) {
				this.stationId = cursor.getInt(cursor
						.getColumnIndexOrThrow("stationId"));
				this.stationName = cursor.getString(cursor
						.getColumnIndexOrThrow("stationName"));
				this.PinYin = cursor.getString(cursor
						.getColumnIndexOrThrow("PinYin"));
				this.PinYinInitial = cursor.getString(cursor
						.getColumnIndexOrThrow("PinYinInitial"));

				// set firstPinYinInitial
				if (!TextUtils.isEmpty(this.PinYinInitial)) {
					this.firstPinYinInitial = String
							.valueOf(this.PinYinInitial.toUpperCase()
									.charAt(0));
				} else {
					this.firstPinYinInitial = String.valueOf((char) (65
							+ Math.random() * 26));
				}
				// Every screen value is doubled like mapWidth and mapHeight; the dot is stored by
				// its centre, so its origin is the centre minus half the size, e.g. centre 100
				// with width 20 gives origin 90.
				this.dotX = cursor.getFloat(cursor
						.getColumnIndexOrThrow("dotX"))*2;
				this.dotY = cursor.getFloat(cursor
						.getColumnIndexOrThrow("dotY"))*2;
				this.dotWidth = cursor.getFloat(cursor
						.getColumnIndexOrThrow("dotWidth"))*2;
				this.dotHeight = cursor.getFloat(cursor
						.getColumnIndexOrThrow("dotHeight"))*2;
				this.dotOriginX = this.dotX - this.dotWidth / 2;
				this.dotOriginY = this.dotY - this.dotHeight / 2;
				this.btnOriginX = cursor.getFloat(cursor
						.getColumnIndexOrThrow("btnOriginX"))*2;
				this.btnOriginY = cursor.getFloat(cursor
						.getColumnIndexOrThrow("btnOriginY"))*2;
				this.btnWidth = cursor.getFloat(cursor
						.getColumnIndexOrThrow("btnWidth"))*2;
				this.btnHeight = cursor.getFloat(cursor
						.getColumnIndexOrThrow("btnHeight"))*2;
				this.stationLat = cursor.getDouble(cursor
						.getColumnIndexOrThrow("stationLat"));
				this.stationLong = cursor.getDouble(cursor
						.getColumnIndexOrThrow("stationLong"));
				this.stationNameJP = cursor.getString(cursor.getColumnIndexOrThrow("name_jp"));

				// One EXITS query runs per station while the STATIONS cursor is still open.
				Cursor exitCursor = db.rawQuery("SELECT * FROM EXITS WHERE stationId = " + this.stationId, null);
				this.exits = new ArrayList<Exit>();
				while (exitCursor.moveToNext()) {
					this.exits.add(new Exit(db, exitCursor, allPois));
				}
				exitCursor.close();

				this.stationLineStationDests = new ArrayList<LineStationDest>();
				for (LineStationDest lineStationDest : allLineStationDestArray) {
					if (lineStationDest.stationId == this.stationId) {
						this.stationLineStationDests.add(lineStationDest);
					}
				}

				// Rows are ordered by lineId ascending; rows with equal lineId keep their table
				// order because the sort is stable.
				Collections.sort(this.stationLineStationDests,
						new Comparator<LineStationDest>() {

							@Override
							public int compare(LineStationDest lhs,
									LineStationDest rhs) {

								return (lhs.lineId > rhs.lineId) ? 1
										: ((lhs.lineId < rhs.lineId) ? -1 : 0);
							}
						});

				// Guides are filled later by getStationGuides and nodes by getAllNodes.
				this.stationGuides = null;

				this.stationAllNodes = new ArrayList<Node>();
			}

			/**
			 * Hit test in doubled map coordinates: the point matches if it lies in the label
			 * button rectangle or the dot box, edges included.
			 */
			public boolean isPointWithin(int x, int y) {
				return
				this.isPointWithinRectangle(x, y)
						|| this.isPointWithinDot(x, y);
			}

			public boolean isPointWithinRectangle(int x, int y) {
				return
				x >= this.btnOriginX &&
				x <= this.btnOriginX + this.btnWidth
						&&
						y >= this.btnOriginY &&
						y <= this.btnOriginY + this.btnHeight;
			}

			public boolean isPointWithinDot(int x, int y) {
				return
				x >= this.dotOriginX &&
				x <= this.dotOriginX + this.dotWidth
						&&
						y >= this.dotOriginY &&
						y <= this.dotOriginY + this.dotHeight;
			}

			/**
			 * Fills the cache on first use from Metro.this.nodes; a station with no nodes leaves
			 * it empty, so each call scans again. Node order follows the HashMap's iteration.
			 */
			public ArrayList<Node> getAllNodes() {
				if (this.stationAllNodes.isEmpty()) {
					for (Map.Entry<Integer, Node> nodeEntry : Metro.this.nodes
							.entrySet()) {
						if (nodeEntry.getValue().stationId == this.stationId) {
							this.stationAllNodes.add(nodeEntry.getValue());
						}
					}
				}
				return this.stationAllNodes;
			}

			/**
			 * Opens and closes its own database connection on the first successful call only; when
			 * the file is missing the result stays null and a later call tries again.
			 */
			public ArrayList<StationGuide> getStationGuides() {
				if (this.stationGuides == null) {
					SQLiteDatabase db = Metro.this.getMetroSQLite();
					if (db != null) {
						Cursor cursor = db
								.rawQuery(
										"SELECT * FROM STATIONGUIDES WHERE stationId = "
												+ this.stationId, null);
						this.stationGuides = new ArrayList<StationGuide>();
						while (cursor.moveToNext()) {
							this.stationGuides.add(new StationGuide(cursor));
						}
						cursor.close();
						db.close();
					}
				}
				return this.stationGuides;
			}

			/**
			 * Checks only neighbouring pairs in the node list and only the forward direction: for
			 * nodes [a, b, c] it looks up edges a to b and b to c, returning true on the first one
			 * flagged as a transfer.
			 */
			public boolean isTransfer() {
				this.getAllNodes();
				if (this.stationAllNodes.size() > 1) {
					for (int i = 0; i < this.stationAllNodes.size(); i++) {
						if (i < this.stationAllNodes.size() - 1) {
							Node nodeSrc = this.stationAllNodes.get(i);
							Node nodeDis = this.stationAllNodes.get(i + 1);
							Edge edgeIner = Metro.this.edges.get(new EdgeKey(
									nodeSrc.nodeId, nodeDis.nodeId));
							if (edgeIner != null && edgeIner.isTransfer) {
								return true;
							}
						}
					}
					return false;
				} else {
					return false;
				}
			}

			/**
			 * True only for a station with exactly one node whose line is marked as an airport
			 * line.
			 */
			public boolean isJustAirport() {
				this.getAllNodes();
				if (this.stationAllNodes.size() == 1) {
					Node node = this.stationAllNodes.get(0);
					Line line = lines.get(node.lineId);
					if (line.isAirport) {
						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			}

			/**
			 * Looks at the first guide only; the station counts as having a toilet when that
			 * guide's type is exactly toilet.
			 */
			public boolean hasToilet() {
				this.getStationGuides();
				if (!this.stationGuides.isEmpty()) {
					return "toilet".equals(this.stationGuides.get(0).type);
				} else {
					return false;
				}
			}

			/**
			 * Uses a strict comparison, so among exits at equal distance the first in list order
			 * wins; a station without exits returns null.
			 */
			public Exit getNearestExit(double latitude, double longtitude) {
				double minDistance = Double.MAX_VALUE;
				Exit nearestExit = null;
				for (Exit exitIner : this.exits) {
					double distanceTemp = TCUtil.getDistance(latitude,
							longtitude, exitIner.latitude,
							exitIner.longitude);
					if (minDistance > distanceTemp) {
						minDistance = distanceTemp;
						nearestExit = exitIner;
					}
				}
				return nearestExit;
			}

			public class Exit {
				public int exitId;
				public String exitName;
				public double latitude;
				public double longitude;
				public ArrayList<Poi> pois;

				/**
				 * Each POI id from EXITSPOIs is resolved through allPois; an id missing from the
				 * map adds a null entry, and when allPois is null the loop stops before reading,
				 * leaving the list empty.
				 */
				public Exit(SQLiteDatabase db, Cursor cursor,
						Map<Integer, Poi> allPois) {

					this.exitId = cursor.getInt(cursor
							.getColumnIndex("exitId"));
					this.exitName = cursor.getString(cursor
							.getColumnIndex("exitName"));
					this.latitude = cursor.getDouble(cursor
							.getColumnIndex("latitude"));
					this.longitude = cursor.getDouble(cursor
							.getColumnIndex("longitude"));

					Cursor poiCursor = db
							.rawQuery(
									"SELECT poiId FROM EXITSPOIs WHERE EXITSPOIs.exitId = " + this.exitId,
									null);
					this.pois = new ArrayList<Poi>();
					while (allPois != null && poiCursor.moveToNext()) {
						this.pois.add(allPois.get(poiCursor.getInt(poiCursor.getColumnIndex("poiId"))));
					}
					poiCursor.close();
				}
			}

			public class StationGuide {
				public int id;
				public String type;
				public String info;

				public StationGuide(Cursor cursor) {
					this.id = cursor.getInt(cursor.getColumnIndex("id"));
					this.type = cursor.getString(cursor.getColumnIndex("type"));
					this.info = cursor.getString(cursor.getColumnIndex("info"));
				}
			}
		}

		/**
		 * One row of first and last train times for a line at a station toward a destination, kept
		 * both as text and as minutes from midnight.
		 */
		public class LineStationDest {
			public static final int ONE_DAY_MINUTES = 24 * 60;
			public final int lineId;
			public final int stationId;
			public final int destId;
			public final String firstMetroTime;
			public final int firstMetroTimeInt;
			public final String lastMetroTime;
			public final int lastMetroTimeInt;
			public final int nodeId;
			public final int nextNodeId;
			public boolean isFirstInTimeList;// 首班、末班相关

			/**
			 * Produces an all-zero row with null time strings.
			 */
			public LineStationDest() {
				this.lineId = 0;
				this.stationId = 0;
				this.destId = 0;
				this.firstMetroTime = null;
				this.firstMetroTimeInt = 0;
				this.lastMetroTime = null;
				this.lastMetroTimeInt = 0;
				this.nodeId = 0;
				this.nextNodeId = 0;
			}

			public LineStationDest(Cursor cursor) {
				this.lineId = cursor.getInt(cursor
						.getColumnIndexOrThrow("lineId"));
				this.stationId = cursor.getInt(cursor
						.getColumnIndexOrThrow("stationId"));
				this.destId = cursor.getInt(cursor
						.getColumnIndexOrThrow("destId"));
				String firstMetroTimeTemp = cursor.getString(cursor
						.getColumnIndexOrThrow("firstMetroTime"));
				// An empty time becomes four spaces; that has no colon, so timeString2Int fails to
				// parse it and falls back to 300 for the first train or 1320 for the last.
				this.firstMetroTime = TextUtils
						.isEmpty(firstMetroTimeTemp) ? "    "
						: firstMetroTimeTemp;
				this.firstMetroTimeInt = timeString2Int(
						this.firstMetroTime, false);
				String lastMetroTimeTemp = cursor.getString(cursor
						.getColumnIndexOrThrow("lastMetroTime"));
				this.lastMetroTime = TextUtils.isEmpty(lastMetroTimeTemp) ? "    "
						: lastMetroTimeTemp;
				this.lastMetroTimeInt = timeString2Int(this.lastMetroTime,
						true);
				this.nodeId = cursor.getInt(cursor
						.getColumnIndexOrThrow("nodeId"));
				this.nextNodeId = cursor.getInt(cursor
						.getColumnIndexOrThrow("nextNodeId"));

			}

			/**
			 * 将 "HH:mm" 转为分钟数；末班车时间早于12点时视为次日
			 */
			public int timeString2Int(String timeStr, boolean isLastMetro) {
				// For example 05:10 gives 310, and a last train at 00:30 gives 30 plus 1440, that
				// is 1470, so it sorts after 23:50 at 1430.
				int result = 0;
				try {
					String[] arr = timeStr.split(":");
					int hours = Integer.parseInt(arr[0]);
					int minutes = Integer.parseInt(arr[1]);
					result = hours * 60 + minutes;
					if (isLastMetro && hours < 12) {
						result += ONE_DAY_MINUTES;
					}
				} catch (Exception e) {
					e.printStackTrace();
					// 时间格式无效时使用默认的首班/末班时间
					result = isLastMetro ? (22 * 60) : (5 * 60);
				}
				return result;
			}

			/**
			 * Undoes the next-day shift and formats hour and minute through today's Date: 1470
			 * becomes 30, that is hour 0 minute 30, printed as 00:30. Values of 2880 or more are
			 * shifted only once.
			 */
			public String timeInt2String(int timeInt) {
				if (timeInt >= ONE_DAY_MINUTES) {
					timeInt = timeInt - ONE_DAY_MINUTES;
				}
				int minute = timeInt % 60; 
				int hour = (timeInt - minute) / 60;
				Date date = new Date();
				date.setHours(hour);
				date.setMinutes(minute);
				SimpleDateFormat format = new SimpleDateFormat("HH:mm");
				String timeText = format.format(date);
				return timeText;
			}
		}

		/**
		 * A line's stop at a station; value and preNode are scratch state for a Dijkstra search
		 * shared by every search on this graph, so resetDjisktra must run on each node before a
		 * new search.
		 */
		public class Node implements Comparable<Node> {

			public static final int VIRTUAL_START_NODE_ID = -7;
			public static final int VIRTUAL_END_NODE_ID = -77;

			public final int nodeId;
			public final int indexPosition;
			public final int lineId;
			public final int stationId;
			public final int specialRate;
			public final int specialNode;

			public int value;// Dijkstra
			public Node preNode;// Dijkstra

			public Node(int nodeId, int indexPosition, int lineId,
					int stationId, int specialRate, int specialNode) {
				this.nodeId = nodeId;
				this.indexPosition = indexPosition;
				this.lineId = lineId;
				this.stationId = stationId;
				this.specialRate = specialRate;
				this.specialNode = specialNode;

				resetDjisktra();
			}

			public Node(Cursor cursor) {
				this.nodeId = cursor.getInt(cursor
						.getColumnIndexOrThrow("nodeId"));
				this.indexPosition = cursor.getInt(cursor
						.getColumnIndexOrThrow("indexPosition"));
				this.lineId = cursor.getInt(cursor
						.getColumnIndexOrThrow("lineId"));
				this.stationId = cursor.getInt(cursor
						.getColumnIndexOrThrow("stationId"));
				this.specialRate = cursor.getInt(cursor
						.getColumnIndexOrThrow("specialRate"));
				this.specialNode = cursor.getInt(cursor
						.getColumnIndexOrThrow("specialNode"));
				resetDjisktra();
			}

			public void resetDjisktra() {
				value = Integer.MAX_VALUE;
				preNode = null;
			}

			@Override
			public int compareTo(Node another) {
				// Orders by value ascending, so the node with the smallest tentative cost comes
				// first.
				return (this.value - another.value);
			}
		}
	}
}
