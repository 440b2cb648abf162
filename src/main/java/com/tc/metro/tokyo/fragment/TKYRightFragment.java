/*
 * Shows a favourites tab and a history tab, both loaded from the user database on every resume and
 * every tab switch. Each static helper opens the database, creates the table if it is missing,
 * runs SQL taken from string resources and closes the database again. Every row is scoped by the
 * current metro's metroAppId and a 1/0 favourite flag. insert keeps one record per station or
 * route by deleting matching ids first. Other screens use the public statics to record history and
 * toggle station favourites, and this panel picks the results up on its next refresh.
 */
package com.tc.metro.tokyo.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.TCFragment;
import com.tc.TCUtil;
import com.tc.metro.tokyo.R;
import com.tc.metro.tokyo.TKYActivity;
import com.tc.metro.tokyo.TKYApplication;
import com.tc.metro.tokyo.TKYData;
import com.tc.metro.tokyo.TKYData.Metro;
import com.tc.metro.tokyo.activity.TKYStationActivity;
import com.tc.view.TCImageView;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Right panel: favourites and history of stations and routes, kept in the user database
 * (TKYData.CM_USER_DB_ROOT). Favourite rows and history rows are separate records; the newest
 * record of a station or route replaces the older one.
 */
public class TKYRightFragment extends TCFragment implements View.OnClickListener {

	/**
	 * Chooses which list refresh loads and which tab label is drawn blue; the panel opens on
	 * favourites.
	 */
	private boolean isShowingFav = true;
	/**
	 * Replaced, not changed in place, on every refresh; the adapter and the click listener both
	 * index into it.
	 */
	private ArrayList<CMFavHisDBData> datas = new ArrayList<CMFavHisDBData>();
	private Metro metro;
	private TextView cm_right_favorite, cm_right_history, cm_right_empty;
	private View cm_right_clear;
	private BaseAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		metro = TKYData.getInstance().getMetro();
		View layout = inflater.inflate(R.layout.fragment_right, null);
		// On KitKat and above, the top padding equals the status bar height, so the list starts
		// below the status bar.
		if (TCUtil.isKitkatOrHigher()) {
			layout.setPadding(0, TKYApplication.statusBarHeight, 0, 0);
		}
		cm_right_favorite = (TextView) layout.findViewById(R.id.cm_right_favorite);
		cm_right_history = (TextView) layout.findViewById(R.id.cm_right_history);
		cm_right_empty = (TextView) layout.findViewById(R.id.cm_right_empty);
		cm_right_clear = layout.findViewById(R.id.cm_right_clear);
		cm_right_favorite.setOnClickListener(this);
		cm_right_history.setOnClickListener(this);
		cm_right_clear.setOnClickListener(this);
		ListView listView = (ListView) layout.findViewById(R.id.cm_right_listview);
		adapter = new RightAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CMFavHisDBData data = datas.get(position);
				// A route row restores its endpoints, names, coordinates and mode into the
				// application and plans it again. A station row opens that station's page, flagged
				// as coming from history.
				if (data.isRoute) {
					// 重新规划该线路
					TKYActivity tkyActivity = (TKYActivity) getHostActivity();
					TKYApplication tkyApplication = tkyActivity.tkyApplication;
					tkyApplication.setRoute(metro.stations.get(data.station0Id),
							data.station0Name, data.station0Latitude, data.station0Longitude,
							metro.stations.get(data.station1Id), data.station1Name,
							data.station1Latitude, data.station1Longitude, data.mode);
					tkyApplication.yahooPlan(TKYRightFragment.this, tkyActivity, true);
				} else {
					startActivity(new Intent(getActivity(), TKYStationActivity.class)
							.putExtra(TKYStationActivity.KEY_STATION_ID, data.station0Id)
							.putExtra(TKYStationActivity.KEY_IS_COMING_FROM_HIS, true));
				}
			}
		});
		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume shows changes that other screens made to favourites or
		// history.
		refresh();
	}

	private void refresh() {
		// Uses the same select-all SQL for both tabs; only the favourite flag argument ("1" or
		// "0") differs.
		datas = query(getActivity(), R.string.cm_db_right_table_select_all, isShowingFav);
		int blue = getResources().getColor(R.color.cm_blue);
		int grey = getResources().getColor(R.color.tky_normal_grey);
		cm_right_favorite.setTextColor(isShowingFav ? blue : grey);
		cm_right_history.setTextColor(isShowingFav ? grey : blue);
		cm_right_empty.setText(isShowingFav ? "暂无收藏" : "暂无历史记录");
		cm_right_empty.setVisibility(datas.isEmpty() ? View.VISIBLE : View.GONE);
		// The clear button appears only in the history tab and only when it has rows, so
		// favourites cannot be cleared in bulk here.
		cm_right_clear.setVisibility(isShowingFav || datas.isEmpty() ? View.GONE : View.VISIBLE);
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cm_right_favorite:
		case R.id.cm_right_history:
			// Both tab labels share this branch; the tapped view's id decides which list is shown.
			isShowingFav = v.getId() == R.id.cm_right_favorite;
			refresh();
			break;
		case R.id.cm_right_clear:
			new AlertDialog.Builder(getActivity()).setMessage("确认清空历史记录？")
					.setNegativeButton(android.R.string.cancel, null)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Deletes only the current metro's history rows (flag 0); favourites
							// are kept.
							deleteHisByMetroId(getActivity(), metro.metroAppId);
							refresh();
						}
					}).show();
			break;
		case R.id.right_item_fav_tag:
			// getView stores each row's record on its star view, so the tapped star knows which
			// record it belongs to.
			CMFavHisDBData data = (CMFavHisDBData) v.getTag();
			// A selected star means the record is currently a favourite. A route favourite is
			// removed by its two station ids, and a station favourite by its station id.
			if (v.isSelected()) {
				if (data.isRoute) {
					exec(getActivity(), R.string.cm_db_right_table_delete_fav_by_route,
							metro.metroAppId, data.station0Id, data.station1Id);
				} else {
					setNotFav(getActivity(), data.station0Id);
				}
			} else {
				// Starring a history row adds a separate favourite record with the same data; the
				// history row itself stays.
				insert(getActivity(), true, data.isRoute, data.mode, data.station0Id,
						data.station0Name, data.station0Latitude, data.station0Longitude,
						data.station1Id, data.station1Name, data.station1Latitude,
						data.station1Longitude);
			}
			// Reloads after every change, so star states and the list match the database.
			refresh();
			break;
		default:
			break;
		}
	}

	private class RightAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return datas.size();
		}

		@Override
		public Object getItem(int position) {
			return datas.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The database id serves as the row id.
			return datas.get(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getActivity()).inflate(
						R.layout.layout_right_fragment_item, null);
			}
			CMFavHisDBData data = datas.get(position);
			View favTag = convertView.findViewById(R.id.right_item_fav_tag);
			favTag.setTag(data);
			favTag.setOnClickListener(TKYRightFragment.this);
			// Every row in the favourites tab is a favourite. In the history tab, each drawn row
			// queries the database once to decide its star.
			favTag.setSelected(isShowingFav || isFav(getActivity(), data));
			convertView.findViewById(R.id.right_item_station_layout).setVisibility(
					data.isRoute ? View.GONE : View.VISIBLE);
			convertView.findViewById(R.id.right_item_route_layout).setVisibility(
					data.isRoute ? View.VISIBLE : View.GONE);
			if (data.isRoute) {
				((TextView) convertView.findViewById(R.id.right_item_route_layout_start))
						.setText(getName(data.station0Name, data.station0Id));
				((TextView) convertView.findViewById(R.id.right_item_route_layout_end))
						.setText(getName(data.station1Name, data.station1Id));
			} else {
				((TextView) convertView.findViewById(R.id.right_item_station_layout_name))
						.setText(getName(data.station0Name, data.station0Id));
				LinearLayout lines = (LinearLayout) convertView
						.findViewById(R.id.right_item_station_layout_lines);
				// A reused row still holds the previous station's line icons.
				lines.removeAllViews();
				for (Metro.Node node : metro.stations.get(data.station0Id).getAllNodes()) {
					TCImageView imageView = new TCImageView(getActivity());
					lines.addView(imageView);
					((LinearLayout.LayoutParams) imageView.getLayoutParams()).setMargins(0, 0,
							TCUtil.dp2px(getActivity(), 5), 0);
					metro.setLineSmallIconImageView(imageView, node.lineId);
				}
			}
			return convertView;
		}

		private String getName(String name, int stationId) {
			// Records saved without a name (stored null) or with an empty one show the station's
			// own name.
			return TextUtils.isEmpty(name) ? metro.stations.get(stationId).stationName : name;
		}
	}

	/**
	 * One stored favourite or history record: a station (station0) or a route (station0 to
	 * station1, planned in mode).
	 */
	public static class CMFavHisDBData {
		public final int id;
		public final boolean isRoute;
		public final boolean mode;
		public final int station0Id;
		public final String station0Name;
		public final double station0Latitude;
		public final double station0Longitude;
		public final int station1Id;
		public final String station1Name;
		public final double station1Latitude;
		public final double station1Longitude;

		public CMFavHisDBData(Cursor cursor) {
			// getColumnIndexOrThrow throws when a column is absent, so every query fed into this
			// constructor must select all eleven columns.
			id = cursor.getInt(cursor.getColumnIndexOrThrow("id"));
			isRoute = cursor.getInt(cursor.getColumnIndexOrThrow("isRoute")) == 1;
			mode = cursor.getInt(cursor.getColumnIndexOrThrow("mode")) == 1;
			station0Id = cursor.getInt(cursor.getColumnIndexOrThrow("station0Id"));
			station0Name = cursor.getString(cursor.getColumnIndexOrThrow("station0Name"));
			station0Latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("station0Latitude"));
			station0Longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("station0Longitude"));
			station1Id = cursor.getInt(cursor.getColumnIndexOrThrow("station1Id"));
			station1Name = cursor.getString(cursor.getColumnIndexOrThrow("station1Name"));
			station1Latitude = cursor.getDouble(cursor.getColumnIndexOrThrow("station1Latitude"));
			station1Longitude = cursor.getDouble(cursor.getColumnIndexOrThrow("station1Longitude"));
		}
	}

	/**
	 * Each call opens a new handle and runs the create-if-not-exists statement first, so the first
	 * use on a fresh database works. The caller must close the handle.
	 */
	private static SQLiteDatabase openDB(Context context) {
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(TKYData.CM_USER_DB_ROOT, null);
		db.execSQL(context.getString(R.string.cm_db_right_table_create_if_not_exists));
		return db;
	}

	/**
	 * Every query and insert is scoped to the metro that is currently loaded.
	 */
	private static int metroId() {
		return TKYData.getInstance().getMetro().metroAppId;
	}

	/**
	 * Binds two arguments in a fixed order, the metro id and then "1" or "0", so sqlRes must have
	 * exactly those two placeholders.
	 */
	private static ArrayList<CMFavHisDBData> query(Context context, int sqlRes, boolean isFav) {
		ArrayList<CMFavHisDBData> result = new ArrayList<CMFavHisDBData>();
		SQLiteDatabase db = openDB(context);
		Cursor cursor = db.rawQuery(context.getString(sqlRes),
				new String[] { String.valueOf(metroId()), isFav ? "1" : "0" });
		while (cursor.moveToNext()) {
			result.add(new CMFavHisDBData(cursor));
		}
		cursor.close();
		db.close();
		return result;
	}

	private static ArrayList<Integer> selectIds(SQLiteDatabase db, String sql, Object... args) {
		// rawQuery takes only strings, so arguments (7, 1, 42) become {"7", "1", "42"}. The SQL
		// must select a column named "id".
		String[] selectionArgs = new String[args.length];
		for (int i = 0; i < args.length; i++) {
			selectionArgs[i] = String.valueOf(args[i]);
		}
		ArrayList<Integer> ids = new ArrayList<Integer>();
		Cursor cursor = db.rawQuery(sql, selectionArgs);
		while (cursor.moveToNext()) {
			ids.add(cursor.getInt(cursor.getColumnIndexOrThrow("id")));
		}
		cursor.close();
		return ids;
	}

	private static void deleteIds(Context context, SQLiteDatabase db, ArrayList<Integer> ids) {
		if (!ids.isEmpty()) {
			// Builds one placeholder per id: three ids give "?,?,?", which fills the format slot
			// of the delete statement. An empty list is skipped because it would produce no
			// placeholders.
			db.execSQL(String.format(context.getString(R.string.cm_db_right_table_delete_by_ids),
					TextUtils.join(",", Collections.nCopies(ids.size(), "?"))), ids.toArray());
		}
	}

	/**
	 * Opens, runs one statement with the bound arguments, and closes.
	 */
	private static void exec(Context context, int sqlRes, Object... args) {
		SQLiteDatabase db = openDB(context);
		db.execSQL(context.getString(sqlRes), args);
		db.close();
	}

	/**
	 * Drops the older record of the same station (or route) in the same list, then inserts the
	 * new one, so it becomes the newest.
	 */
	private static void insert(Context context, boolean isFav, boolean isRoute, boolean mode,
			int station0Id, String station0Name, double station0Latitude,
			double station0Longitude, int station1Id, String station1Name,
			double station1Latitude, double station1Longitude) {
		SQLiteDatabase db = openDB(context);
		int fav = isFav ? 1 : 0;
		// A route is matched by both station ids in their given order, a station by station0Id
		// only, each within the same list. Saving history route 3→5 again deletes the old 3→5
		// history row but leaves 5→3 and any favourites.
		deleteIds(context, db, isRoute
				? selectIds(db, context.getString(R.string.cm_db_right_table_select_id_by_route),
						metroId(), fav, station0Id, station1Id)
				: selectIds(db, context.getString(R.string.cm_db_right_table_select_id_by_station),
						metroId(), fav, station0Id));
		// The value order must match the insert statement's placeholders; booleans are stored as 1
		// or 0.
		db.execSQL(context.getString(R.string.cm_db_right_table_insert), new Object[] { metroId(), fav,
				isRoute ? 1 : 0, mode ? 1 : 0, station0Id, station0Name, station0Latitude, station0Longitude,
				station1Id, station1Name, station1Latitude, station1Longitude });
		db.close();
	}

	/**
	 * Stations are checked through getStationFavoriteId. Routes count as favourites when any
	 * favourite row has the same start and end, whatever its mode.
	 */
	private static boolean isFav(Context context, CMFavHisDBData data) {
		if (!data.isRoute) {
			return getStationFavoriteId(context, data.station0Id) != 0;
		}
		SQLiteDatabase db = openDB(context);
		boolean isFav = !selectIds(db,
				context.getString(R.string.cm_db_right_table_select_id_by_route), metroId(), 1,
				data.station0Id, data.station1Id).isEmpty();
		db.close();
		return isFav;
	}

	public static ArrayList<CMFavHisDBData> getFavStaion(Context context) {
		// Both lists use the station-only query and differ only in the favourite flag.
		return query(context, R.string.cm_db_right_table_select_all_station, true);
	}

	public static ArrayList<CMFavHisDBData> getHisStaion(Context context) {
		return query(context, R.string.cm_db_right_table_select_all_station, false);
	}

	public static void insertStationIntoHis(Context context, int stationId) {
		// Stores no name and zero coordinates, so the panel shows the station's own name for this
		// record.
		insertStationIntoHis(context, null, stationId, 0, 0);
	}

	public static void insertStationIntoHis(Context context, String name, int stationId,
			double latitude, double longitude) {
		// A station record leaves all station1 fields at 0 or null.
		insert(context, false, false, false, stationId, name, latitude, longitude, 0, null, 0, 0);
	}

	public static void insertRouteIntoHis(Context context, boolean mode, int startStationId,
			int endStationId, double startLatitude, double startLongitude, double endLatitude,
			double endLongitude, String startName, String endName) {
		// Routes enter history only through this call; a route favourite is created from the
		// panel's star.
		insert(context, false, true, mode, startStationId, startName, startLatitude,
				startLongitude, endStationId, endName, endLatitude, endLongitude);
	}

	public static void deleteHisByMetroId(Context context, int metroId) {
		SQLiteDatabase db = openDB(context);
		// The select-all query with flag 0 collects every history id of the given metro, and then
		// deletes those ids.
		deleteIds(context, db, selectIds(db,
				context.getString(R.string.cm_db_right_table_select_all), metroId, 0));
		db.close();
	}

	public static void setStationFav(Context context, int stationId) {
		// A station favourite has no stored name and zero coordinates, and it replaces any older
		// favourite of the same station.
		insert(context, true, false, false, stationId, null, 0, 0, 0, null, 0, 0);
	}

	public static void setNotFav(Context context, int stationId) {
		// Deletes the station favourite matching the current metro and this station id.
		exec(context, R.string.cm_db_right_table_delete_fav_by_station, metroId(), stationId);
	}

	public static int getStationFavoriteId(Context context, int stationId) {
		SQLiteDatabase db = openDB(context);
		ArrayList<Integer> ids = selectIds(db,
				context.getString(R.string.cm_db_right_table_select_id_by_station), metroId(), 1,
				stationId);
		db.close();
		// Returns the first matching id, or 0 when there is none; isFav treats any non-zero value
		// as a favourite.
		return ids.isEmpty() ? 0 : ids.get(0);
	}
}
