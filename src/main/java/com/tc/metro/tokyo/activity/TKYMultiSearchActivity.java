/*
 * Each edit of the action-bar field reruns search, which rebuilds the shared results list and
 * notifies the adapter. The adapter draws each entry as a station row with one icon per line, or
 * as a place row under its station's name. A tap reads the same list by position, returns that
 * station's id and closes the screen. metro is loaded in onCreate and read by both the search and
 * the row drawing.
 */
package com.tc.metro.tokyo.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.metro.tokyo.R;
import com.tc.metro.tokyo.TKYActivity;
import com.tc.metro.tokyo.TKYData;
import com.tc.metro.tokyo.TKYData.Metro;
import com.tc.view.TCImageView;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Keyword search over stations (name, PinYin, initials, Japanese name) and the places at their
 * exits. A pick returns the station id as KET_STATION_RESULT.
 */
public class TKYMultiSearchActivity extends TKYActivity {

	/**
	 * Extra key under which the picked station id is returned; callers must read the result with
	 * this exact spelling.
	 */
	public static final String KET_STATION_RESULT = "KET_STATION_RESULT";

	private Metro metro;
	private EditText title_multisearch_et;
	// Each result: the station and, for a place, the place name.
	private ArrayList<Object[]> results = new ArrayList<Object[]>();
	private BaseAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		metro = TKYData.getInstance().getMetro();
		setContentView(R.layout.activity_multi_search);
		ListView listView = (ListView) findViewById(R.id.multi_search_listview);
		adapter = new SearchAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Element 0 is a Station for both row kinds, so a place row returns the id of the
				// station it belongs to.
				setResult(RESULT_OK, new Intent().putExtra(KET_STATION_RESULT,
						((Metro.Station) results.get(position)[0]).stationId));
				finish();
			}
		});
	}

	@Override
	protected void onInitActionBar() {
		getTCActionBar().enableImmersiveMode(false);
		getTCActionBar().tc_action_bar.setBackgroundColor(Color.WHITE);
		getTCActionBar().setLeftAction(R.drawable.tky_actionbar_back, -7, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		View title = getLayoutInflater().inflate(R.layout.layout_title_multisearch, null);
		title_multisearch_et = (EditText) title.findViewById(R.id.title_multisearch_et);
		title_multisearch_et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Runs on every change, including the clear button's setText(""), whose empty
				// keyword leaves the list empty.
				search(s.toString().trim());
			}
		});
		title.findViewById(R.id.title_multisearch_clear).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				title_multisearch_et.setText("");
			}
		});
		getTCActionBar().setMidAction(title);
	}

	/**
	 * Matching stations first, then places (each place once per station). PinYin and initials
	 * are stored in lowercase.
	 */
	private void search(String keyword) {
		// The list is cleared before the keyword check, so an empty or blank keyword still ends
		// with no rows.
		results.clear();
		if (!TextUtils.isEmpty(keyword)) {
			// Station name and Japanese name are matched against the keyword as typed, which is
			// case-sensitive. PinYin and initials are matched against its lowercase form, so "AB"
			// matches a PinYin containing "ab".
			String lower = keyword.toLowerCase();
			for (Metro.Station station : metro.stations.values()) {
				if (station.stationName.contains(keyword) || station.PinYin.contains(lower)
						|| station.PinYinInitial.contains(lower) || station.stationNameJP.contains(keyword)) {
					results.add(new Object[] { station, null });
				}
			}
			// The key joins station id and place name, so a place listed at two exits of station
			// 12 gives one "12|name" row. The same name at two different stations gives two rows.
			HashSet<String> added = new HashSet<String>();
			for (Metro.Station station : metro.stations.values()) {
				for (Metro.Station.Exit exit : station.exits) {
					for (Metro.Poi poi : exit.pois) {
						// Null places are skipped, and place names are lowercased before matching,
						// unlike station names. A station can therefore show once as a station row
						// and again under its places.
						if (poi != null && poi.poiName.toLowerCase().contains(lower)
								&& added.add(station.stationId + "|" + poi.poiName)) {
							results.add(new Object[] { station, poi.poiName });
						}
					}
				}
			}
		}
		// Called on every path, including an empty keyword, so the list always reflects the
		// cleared or refilled results.
		adapter.notifyDataSetChanged();
	}

	private class SearchAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return results.size();
		}

		@Override
		public Object getItem(int position) {
			return results.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Rows have no stable id, so the position serves as one.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled, so the visibility of both areas and all their contents is set
			// again on every call.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.layout_multisearch_item, null);
			}
			Metro.Station station = (Metro.Station) results.get(position)[0];
			String poiName = (String) results.get(position)[1];
			convertView.findViewById(R.id.multisearch_station_area).setVisibility(poiName == null ? View.VISIBLE : View.GONE);
			convertView.findViewById(R.id.multisearch_stationpoi_area).setVisibility(poiName == null ? View.GONE : View.VISIBLE);
			if (poiName == null) {
				((TextView) convertView.findViewById(R.id.multisearch_station_area_name)).setText(station.stationName);
				LinearLayout icons = (LinearLayout) convertView.findViewById(R.id.multisearch_station_area_icons);
				// A reused row still holds the previous station's icons, so they are removed
				// before new ones are added.
				icons.removeAllViews();
				// Draws one small line icon per node of the station, so a station served by three
				// lines shows three icons.
				for (Metro.Node node : station.getAllNodes()) {
					TCImageView imageView = new TCImageView(TKYMultiSearchActivity.this);
					icons.addView(imageView);
					((LinearLayout.LayoutParams) imageView.getLayoutParams()).setMargins(0, 0, dp2px(5), 0);
					metro.setLineSmallIconImageView(imageView, node.lineId);
				}
			} else {
				((TextView) convertView.findViewById(R.id.multisearch_stationpoi_area_title)).setText(poiName);
				((TextView) convertView.findViewById(R.id.multisearch_stationpoi_area_info)).setText(station.stationName);
			}
			return convertView;
		}
	}
}
