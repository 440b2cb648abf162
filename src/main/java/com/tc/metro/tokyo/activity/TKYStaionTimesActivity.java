/*
 * Shows the timetable of one line at one station toward one destination, split into workday,
 * Saturday and Sunday tabs. onCreate reads the three ids from the intent, builds the action-bar
 * title, wires the tab buttons and then calls readTimeTable. readTimeTable queries the metro
 * SQLite database, groups each departure by hour into one ordered map per day type and attaches
 * TimesAdapter. Tapping a tab swaps the adapter's data for that day's map. The tab array must
 * exist before readTimeTable runs, because that method ends by selecting the first tab.
 */
package com.tc.metro.tokyo.activity;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.tc.metro.tokyo.R;
import com.tc.metro.tokyo.TKYActivity;
import com.tc.metro.tokyo.TKYData;
import com.tc.view.TCListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.TimeZone;

public class TKYStaionTimesActivity extends TKYActivity implements
		View.OnClickListener {
	/**
	 * Intent extra keys; the caller must supply all three as non-zero ints, or the screen closes
	 * at once.
	 */
	public static final String KEY_STATION_ID = "KEY_STATION_ID";
	public static final String KEY_LINE_ID = "KEY_LINE_ID";
	public static final String KEY_DEST_ID = "KEY_DEST_ID";
	private int stationId;
	private int lienId;
	private int destId;
	private View[] tabBtns;
	private TKYData.Metro metro;
	/**
	 * One map per day type, indexed like tabBtns and TimeElement.runningDays (0 workday, 1
	 * Saturday, 2 Sunday); each map links an hour of the day to the departures in that hour.
	 */
	private LinkedHashMap<Integer, ListElement>[] staionTimes;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		stationId = getIntent().getIntExtra(KEY_STATION_ID, 0);
		lienId = getIntent().getIntExtra(KEY_LINE_ID, 0);
		destId = getIntent().getIntExtra(KEY_DEST_ID, 0);
		// A missing extra reads as 0, so any absent id shows a short toast and finishes before any
		// layout or database work.
		if (stationId == 0 || lienId == 0 || destId == 0) {
			Toast.makeText(tkyApplication, "Opps！", Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		metro = TKYData.getInstance().getMetro();
		setContentView(R.layout.activity_station_times);
		getTCActionBar().enableImmersiveMode(false);
		getTCActionBar().tc_action_bar.setBackgroundColor(Color.WHITE);
		getTCActionBar().setLeftAction(R.drawable.tky_actionbar_back, -7,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						onBackPressed();
					}
				});
		// The title view holds the station name and a line-plus-destination text, both looked up
		// in the shared metro maps by the intent ids.
		View tilte = getLayoutInflater().inflate(
				R.layout.layout_station_times_title, null);
		TextView station_times_title_name = (TextView) tilte
				.findViewById(R.id.station_times_title_name);
		station_times_title_name.setText(metro.stations.get(stationId).stationName);
		TextView station_times_title_info = (TextView) tilte
				.findViewById(R.id.station_times_title_info);
		station_times_title_info.setText(metro.lines.get(lienId).lineName + " 开往"
				+ metro.destinations.get(destId) + "方向");
		getTCActionBar().setMidAction(tilte);

		tabBtns = new View[3];
		tabBtns[0] = findViewById(R.id.station_times_workday);
		tabBtns[1] = findViewById(R.id.station_times_saturday);
		tabBtns[2] = findViewById(R.id.station_times_sunday);
		// Each tab's tag is its index, which onClick uses to pick the matching map in staionTimes.
		for (int i = 0; i < tabBtns.length; i++) {
			tabBtns[i].setTag(i);
			tabBtns[i].setOnClickListener(this);
		}
		readTimeTable(metro);
	}

	@Override
	public void onClick(View btn) {
		for (View tabBtn : tabBtns) {
			if (tabBtn == btn) {
				tabBtn.setSelected(true);
				timesAdapter.setData(staionTimes[((Integer) btn.getTag())]);
			} else {
				tabBtn.setSelected(false);
			}
		}
	}

	private TCListView tc_simple_listview;
	private TimesAdapter timesAdapter;
	private static final SimpleDateFormat TIME_FORMAT = new SimpleDateFormat(
			"H:mm");
	/**
	 * Arrival times are read as seconds from midnight and formatted in GMT, so the device's own
	 * offset never shifts the hour.
	 */
	private static final TimeZone TIME_ZONE = TimeZone.getTimeZone("GMT+00:00");

	@SuppressWarnings("unchecked")
	private void readTimeTable(TKYData.Metro metro) {
		// Must come before the cursor loop, since each TimeElement formats with this shared
		// formatter.
		TIME_FORMAT.setTimeZone(TIME_ZONE);
		SQLiteDatabase sqLiteDatabase = metro.getMetroSQLite();
		// The ids are ints formatted into the SQL; rows come sorted by arrival time, so the
		// insertion-ordered maps below list hours and times in ascending order.
		Cursor cursor = sqLiteDatabase
				.rawQuery(
						String.format(
								"SELECT arrivalTime,weekday,saturday,sunday FROM STATIONTIMES WHERE lineid = %1$d AND stationid = %2$d AND destid = %3$d ORDER BY arrivalTime ASC",
								lienId, stationId, destId), null);
		staionTimes = new LinkedHashMap[3];
		for (int i = 0; i < staionTimes.length; i++) {
			staionTimes[i] = new LinkedHashMap<Integer, ListElement>();
		}
		// A row that runs on several day types is added to each of those maps, and the hour bucket
		// is created on first use. For example, rows at 5:35 and 5:50 on weekdays only both land
		// in weekday key 5, while the Saturday and Sunday maps get no hour 5.
		while (cursor.moveToNext()) {
			TimeElement timeElement = new TimeElement(cursor);
			for (int i = 0; i < timeElement.runningDays.length; i++) {
				if (timeElement.runningDays[i]) {
					ListElement listElement;
					if (staionTimes[i].containsKey(timeElement.oclock)) {
						listElement = staionTimes[i].get(timeElement.oclock);
					} else {
						listElement = new ListElement(timeElement.oclock);
						staionTimes[i].put(listElement.oclock, listElement);
					}
					listElement.times.add(timeElement);
				}
			}
		}
		cursor.close();
		tc_simple_listview = (TCListView) findViewById(R.id.tc_simple_listview);
		timesAdapter = new TimesAdapter();
		tc_simple_listview.setAdapter(timesAdapter);
		// Selects the workday tab so the list shows data immediately.
		onClick(tabBtns[0]);
	}

	/**
	 * One list row: an hour and all departures within it, in query order.
	 */
	private class ListElement {
		int oclock;
		ArrayList<TimeElement> times;

		public ListElement(int oclock) {
			super();
			this.oclock = oclock;
			this.times = new ArrayList<TKYStaionTimesActivity.TimeElement>();
		}
	}

	/**
	 * One departure parsed from the cursor's current row.
	 */
	private class TimeElement {
		int oclock;
		String time;
		boolean[] runningDays;

		public TimeElement(Cursor cursor) {
			int arrivalTime = cursor.getInt(cursor
					.getColumnIndex("arrivalTime"));
			Calendar calendar = Calendar
					.getInstance(TKYStaionTimesActivity.TIME_ZONE);
			// Multiplying by a long keeps the millisecond value from overflowing int. For example,
			// 20100 seconds gives 05:35 GMT, so oclock is 5 and time is "5:35"; 90000 wraps to
			// 1:00 with oclock 1.
			calendar.setTimeInMillis(arrivalTime * 1000L);
			oclock = calendar.get(Calendar.HOUR_OF_DAY);
			time = TIME_FORMAT.format(calendar.getTime());
			runningDays = new boolean[3];
			// A day flag is true only when its column holds exactly 1.
			runningDays[0] = cursor.getInt(cursor.getColumnIndex("weekday")) == 1 ? true
					: false;
			runningDays[1] = cursor.getInt(cursor.getColumnIndex("saturday")) == 1 ? true
					: false;
			runningDays[2] = cursor.getInt(cursor.getColumnIndex("sunday")) == 1 ? true
					: false;
		}
	}

	private class TimesAdapter extends BaseAdapter {
		private ArrayList<ListElement> listElements;

		/**
		 * Copies the map values into a list in the map's hour order, refreshes, and scrolls to the
		 * top, so a tab switch starts at the earliest hour.
		 */
		public void setData(LinkedHashMap<Integer, ListElement> listElementMap) {
			this.listElements = new ArrayList<TKYStaionTimesActivity.ListElement>(
					listElementMap.values());
			this.notifyDataSetChanged();
			tc_simple_listview.smoothScrollToPosition(0);
		}

		@Override
		public int getCount() {
			// Zero until setData is first called.
			return listElements != null ? listElements.size() : 0;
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
						R.layout.layout_staion_times_item, null);
				viewHolder = new ViewHolder(convertView);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			ListElement listElement = listElements.get(position);
			viewHolder.station_times_item_oclock.setText(listElement.oclock
					+ "点");
			StringBuilder stringBuilder = new StringBuilder();
			for (TimeElement timeElement : listElement.times) {
				stringBuilder.append(timeElement.time + "    ");
			}
			viewHolder.station_times_item_times.setText(stringBuilder);
			return convertView;
		}

		private class ViewHolder {
			TextView station_times_item_oclock;
			TextView station_times_item_times;

			/**
			 * Storing itself as the tag lets getView recover the holder from a recycled view.
			 */
			public ViewHolder(View convertView) {
				station_times_item_oclock = (TextView) convertView
						.findViewById(R.id.station_times_item_oclock);
				station_times_item_times = (TextView) convertView
						.findViewById(R.id.station_times_item_times);
				convertView.setTag(this);
			}
		}
	}
}
