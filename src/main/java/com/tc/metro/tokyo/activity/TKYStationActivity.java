/*
 * Shows one station: its name, icons of the lines serving it, a favorite toggle, and a list of
 * first and last train times per line and direction. Choosing start or end returns the station id
 * as a result, records it in history unless opened from history, updates the application's route
 * endpoints, sends a broadcast and closes. Tapping a list row opens TKYStaionTimesActivity for
 * that line, station and destination. The shopping button opens a web page built from the
 * station's coordinates. Favorite state is kept behind TKYRightFragment's static helpers and is
 * read when the action bar is set up.
 */
package com.tc.metro.tokyo.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.TCTrackAgent;
import com.tc.metro.tokyo.R;
import com.tc.metro.tokyo.TKYActivity;
import com.tc.metro.tokyo.TKYApplication;
import com.tc.metro.tokyo.TKYData;
import com.tc.metro.tokyo.fragment.TKYRightFragment;
import com.tc.view.TCImageView;

import java.util.ArrayList;
import java.util.Locale;

public class TKYStationActivity extends TKYActivity implements View.OnClickListener {
	/**
	 * Extra keys; KEY_IS_START_OR_END and KEY_STATION_ID are also used in the result intent, where
	 * the flag is true for start and false for end.
	 */
	public static final String KEY_STATION_ID = "KEY_STATION_ID";
	public static final String KEY_IS_START_OR_END = "KEY_IS_START_OR_END";
	public static final String KEY_IS_COMING_FROM_HIS = "KEY_IS_COMING_FROM_HIS";
	public static final String KEY_IS_COMING_FROM_TIMELINE = "KEY_IS_COMING_FROM_TIMELINE";
	/**
	 * True when opened from the history list; in that case choosing start or end does not add the
	 * station to history again.
	 */
	private boolean isFromHis = false;
	private TKYData.Metro metro;
	private TKYData.Metro.Station station;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isFromHis = getIntent().getBooleanExtra(KEY_IS_COMING_FROM_HIS, false);
		metro = TKYData.getInstance().getMetro();
		// The id defaults to -1 when absent, and a lookup miss leaves station null, which closes
		// the screen before any layout is set.
		station = metro.stations.get(getIntent().getIntExtra(KEY_STATION_ID,
				-1));
		if (station == null) {
			finish();
			return;
		}
		setContentView(R.layout.activity_station);
		TextView station_name = (TextView) findViewById(R.id.station_name);
		station_name.setText(station.stationName);
		LinearLayout station_line_icons = (LinearLayout) findViewById(R.id.station_line_icons);
		ArrayList<TKYData.Metro.Node> allNodes = station.getAllNodes();
		// A transfer station gets one small line icon per node; otherwise only the first node's
		// line is shown, so allNodes must hold at least one entry.
		if (station.isTransfer()) {
			for (TKYData.Metro.Node node : allNodes) {
				TCImageView imageView = new TCImageView(this);
				station_line_icons.addView(imageView);
				// The params are read after addView, so they are the LinearLayout params the
				// parent assigned; the right margin spaces consecutive icons apart.
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
				layoutParams.setMargins(0, 0, dp2px(5), 0);
				metro.setLineSmallIconImageView(imageView, node.lineId);
			}
		} else {
			TCImageView imageView = new TCImageView(this);
			station_line_icons.addView(imageView);
			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView.getLayoutParams();
			layoutParams.setMargins(0, 0, dp2px(5), 0);
			metro.setLineSmallIconImageView(imageView, allNodes.get(0).lineId);
		}

		findViewById(R.id.station_start).setOnClickListener(this);
		findViewById(R.id.station_end).setOnClickListener(this);
		findViewById(R.id.station_nearby_buybuybuy).setOnClickListener(this);
		readTimeTable();
	}

	@Override
	protected void onInitActionBar() {
		getTCActionBar().enableImmersiveMode(false);
		getTCActionBar().tc_action_bar.setBackgroundColor(Color.WHITE);
		getTCActionBar().setLeftAction(R.drawable.tky_actionbar_back, -7,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		getTCActionBar().setRightAction(R.drawable.tky_actionbar_fav_bg,
				-7, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (v.isSelected()) {
							TKYRightFragment.setNotFav(tcApplication, station.stationId);
							v.setSelected(false);
							Toast.makeText(tkyApplication, "取消收藏",
									Toast.LENGTH_SHORT).show();
						} else {
							// 收藏
							TKYRightFragment.setStationFav(getApplicationContext(), station.stationId);
							v.setSelected(true);
							Toast.makeText(tkyApplication, "成功收藏",
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		// Initial state: the station counts as a favorite when its stored favorite id is non-zero.
		getTCActionBar().tc_action_bar_right_btn
				.setSelected(TKYRightFragment.getStationFavoriteId(
						getApplicationContext(), station.stationId) == 0 ? false
						: true);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.station_start:
			Intent intent = new Intent();
			intent.putExtra(KEY_IS_START_OR_END, true);
			intent.putExtra(KEY_STATION_ID, station.stationId);
			setResult(RESULT_OK, intent);
			if (!isFromHis) {
				TKYRightFragment.insertStationIntoHis(
						getApplicationContext(), station.stationId);
			}
			tkyApplication.setStartStation(station, null, 0, 0);
			if (getIntent()
					.getBooleanExtra(KEY_IS_COMING_FROM_TIMELINE, false)) {
				tkyApplication.setEndEmpty();
			}
			// Receivers registered for this filter get event key 7 after either endpoint changes.
			sendBroadcast(new Intent(TKYApplication.BROAD_CAST_FILTER)
					.putExtra("BROAD_CAST_EVENT_KEY", 7));
			finish();
			break;
		case R.id.station_end:
			Intent intent2 = new Intent();
			intent2.putExtra(KEY_IS_START_OR_END, false);
			intent2.putExtra(KEY_STATION_ID, station.stationId);
			setResult(RESULT_OK, intent2);
			if (!isFromHis) {
				TKYRightFragment.insertStationIntoHis(getApplicationContext(),
						station.stationId);
			}
			tkyApplication.setEndStation(station, null, 0, 0);
			if (getIntent()
					.getBooleanExtra(KEY_IS_COMING_FROM_TIMELINE, false)) {
				tkyApplication.setStartEmpty();
			}
			sendBroadcast(new Intent(TKYApplication.BROAD_CAST_FILTER)
					.putExtra("BROAD_CAST_EVENT_KEY", 7));
			finish();
			break;
		case R.id.station_nearby_buybuybuy:
			// %f writes latitude and longitude with six decimals and a decimal point in any language.
			startActivity(new Intent(tkyApplication, TKYBuybuybuyActivity.class)
					.putExtra(
							"WEBVIEW_URL",
							String.format(Locale.US,
									"http://shop.example/tokyo/customer/shoplist?lat=%1$f&lng=%2$f"
											+ "&utm_source=androidapp&utm_medium=ssd&utm_content=saohuo&utm_campaign=tokyometro",
									station.stationLat, station.stationLong))
					.putExtra("KEY_TC_TITLE", station.stationName));
			// Logs the shopping tap with the station name as its label.
			TCTrackAgent.onGoogleAgentEvent("地铁查询页面", "周边购物", station.stationName);
			break;
		default:
			break;
		}
	}

	/**
	 * Lists the station's line and destination entries; the constructor flags the first entry of
	 * each line, so the line name appears only once per line.
	 */
	private class TimeAdapter extends BaseAdapter {
		private ArrayList<TKYData.Metro.LineStationDest> stationLineStationDests;

		public TimeAdapter(
				ArrayList<TKYData.Metro.LineStationDest> stationLineStationDests) {
			super();
			this.stationLineStationDests = stationLineStationDests;
			ArrayList<Integer> lineIds = new ArrayList<Integer>();
			// Writes isFirstInTimeList onto the shared entries themselves. For lines [A, A, B] the
			// flags become true, false, true; a later A after B would also be false, since lineIds
			// keeps every line seen so far.
			for (TKYData.Metro.LineStationDest lineStationDest : stationLineStationDests) {
				if (!lineIds.contains(lineStationDest.lineId)) {
					lineIds.add(lineStationDest.lineId);
					lineStationDest.isFirstInTimeList = true;
				} else {
					lineStationDest.isFirstInTimeList = false;
				}
			}
		}

		@Override
		public int getCount() {
			return stationLineStationDests.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						R.layout.layout_staion_time_item, null);
				viewHolder = new ViewHolder(convertView);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			TKYData.Metro.LineStationDest lineStationDest = stationLineStationDests
					.get(position);
			// A hidden line name uses GONE, so the row collapses instead of leaving a blank gap.
			if (lineStationDest.isFirstInTimeList) {
				viewHolder.station_time_item_linename
						.setText(metro.lines.get(lineStationDest.lineId).lineName);
				viewHolder.station_time_item_linename.setVisibility(View.VISIBLE);
			} else {
				viewHolder.station_time_item_linename.setVisibility(View.GONE);
			}
			viewHolder.station_time_item_direction.setText("开往"
					+ metro.destinations.get(lineStationDest.destId));
			// Shows the first and last train times separated by a slash.
			viewHolder.station_time_item_times
					.setText(lineStationDest.firstMetroTime + "/ "
							+ lineStationDest.lastMetroTime);
			return convertView;
		}

		private class ViewHolder {
			TextView station_time_item_linename;
			TextView station_time_item_direction;
			TextView station_time_item_times;

			/**
			 * Storing itself as the tag lets getView recover the holder from a recycled view.
			 */
			public ViewHolder(View convertView) {
				station_time_item_linename = (TextView) convertView
						.findViewById(R.id.station_time_item_linename);
				station_time_item_direction = (TextView) convertView
						.findViewById(R.id.station_time_item_direction);
				station_time_item_times = (TextView) convertView
						.findViewById(R.id.station_time_item_times);
				convertView.setTag(this);
			}
		}
	}

	/**
	 * With no entries, the list gets neither an adapter nor a click handler.
	 */
	private void readTimeTable() {
		if (!station.stationLineStationDests.isEmpty()) {
			ListView listView = (ListView) findViewById(R.id.station_listview);
			listView.setAdapter(new TimeAdapter(station.stationLineStationDests));
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Reads from the same list given to the adapter, so the position maps directly
					// to its entry; the three ids passed are the ones TKYStaionTimesActivity
					// requires to be non-zero.
					TKYData.Metro.LineStationDest lineStationDest = station.stationLineStationDests
							.get(position);
					startActivity(new Intent(tkyApplication,
							TKYStaionTimesActivity.class)
							.putExtra(
									TKYStaionTimesActivity.KEY_STATION_ID,
									lineStationDest.stationId)
							.putExtra(TKYStaionTimesActivity.KEY_LINE_ID,
									lineStationDest.lineId)
							.putExtra(TKYStaionTimesActivity.KEY_DEST_ID,
									lineStationDest.destId));
				}

			});
		}
	}
}
