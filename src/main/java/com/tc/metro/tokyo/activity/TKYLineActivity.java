/*
 * Shows the stations of one line, chosen by the KEY_LINE_ID extra, with each row giving a station
 * name and one icon per line serving it. onCreate reads the shared metro data and the line id
 * before building StationAdapter, whose field initializer copies that line's nodes, so this order
 * must hold. The right action-bar button reverses the copy in place. Item clicks index the same
 * copy, so a tap opens TKYStationActivity for the row as currently ordered.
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

import com.tc.metro.tokyo.R;
import com.tc.metro.tokyo.TKYActivity;
import com.tc.metro.tokyo.TKYApplication;
import com.tc.metro.tokyo.TKYData;
import com.tc.view.TCImageView;

import java.util.ArrayList;
import java.util.Collections;

public class TKYLineActivity extends TKYActivity{

	public static final String KEY_LINE_ID = "KEY_LINE_ID";
	
	private int lineId;
	private TKYData.Metro metro;
	
	private ListView tc_simple_listview;
	
	private StationAdapter stationAdapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		metro = TKYData.getInstance().getMetro();
		// A missing extra yields line id 0, so the screen then shows whatever metro.lines returns
		// for 0.
		lineId = getIntent().getIntExtra(KEY_LINE_ID, 0);
		setContentView(R.layout.activity_line);
		tc_simple_listview = (ListView) findViewById(R.id.tc_simple_listview);
		stationAdapter = new StationAdapter();
		tc_simple_listview.setAdapter(stationAdapter);
		tc_simple_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(
						new Intent(TKYLineActivity.this, TKYStationActivity.class).putExtra("KEY_STATION_ID",stationAdapter.lineNodes.get(position).stationId)
					);
			}
		});
	}
	
	@Override
	protected void onStationSelected() {
		// Ends this screen whenever the base activity signals that a station was selected.
		finish();
	}
	
	@Override
	protected void onInitActionBar() {
		getTCActionBar().enableImmersiveMode(false);
		getTCActionBar().tc_action_bar.setBackgroundColor(Color.WHITE);
		getTCActionBar().setLeftAction(R.drawable.tky_actionbar_back,-7, new View.OnClickListener() {
			@Override
			public void onClick(View tcActionSelectableView) {
				onBackPressed();
			}
		});
		// Reads metro and lineId, so it needs the assignments in onCreate to have run first.
		setTitle(metro.lines.get(lineId).lineName);
		getTCActionBar().setRightAction(R.drawable.cm_action_bar_backroute, -7, new View.OnClickListener() {
			@Override
			public void onClick(View tcActionSelectableView) {
				stationAdapter.reverse();
			}
		});
	}
	
	private class StationAdapter extends BaseAdapter{

		/**
		 * A separate copy, so reverse reorders only this adapter's list and leaves the node order
		 * in the shared metro data untouched.
		 */
		private ArrayList<TKYData.Metro.Node> lineNodes = new ArrayList<>(metro.lines.get(lineId).lineNodes);
		
		public void reverse(){
			Collections.reverse(lineNodes);
			this.notifyDataSetChanged();
			// Jumps back to the top so the new first station, formerly the last, is in view.
			tc_simple_listview.setSelection(0);
		}
		
		@Override
		public int getCount() {
			return lineNodes.size();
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
			if(convertView == null){
				convertView= getLayoutInflater().inflate(R.layout.layout_line_station_item, null);
				viewHolder = new ViewHolder(convertView);
			}else{
				viewHolder = (ViewHolder) convertView.getTag();
			}
			TKYData.Metro.Station station =metro.stations.get(lineNodes.get(position).stationId);
			viewHolder.line_station_item_name.setText(station.stationName);
			
			// The name column is fixed at two fifths of the screen width in integer math, e.g.
			// 1080 px gives 2160 / 5 = 432 px.
			viewHolder.line_station_item_name.getLayoutParams().width = TKYApplication.screenWidth*2/5;
			
			// A recycled row still holds the previous station's icons, so they are cleared before
			// one icon per node from getAllNodes is added.
			viewHolder.line_station_item_icons.removeAllViews();
			for(TKYData.Metro.Node node : station.getAllNodes()){
				TCImageView iconIV = new TCImageView(TKYLineActivity.this);
				viewHolder.line_station_item_icons.addView(iconIV);
				((LinearLayout.LayoutParams)iconIV.getLayoutParams()).setMargins(0, 0, dp2px(5.0), 0);
				metro.setLineSmallIconImageView(iconIV, node.lineId);
			}
			return convertView;
		}
		private class ViewHolder{
			TextView line_station_item_name;
			LinearLayout line_station_item_icons;
			public ViewHolder(View convertView){
				line_station_item_name = (TextView) convertView.findViewById(R.id.line_station_item_name);
				line_station_item_icons = (LinearLayout) convertView.findViewById(R.id.line_station_item_icons);
				// Storing the holder as the row's tag lets later getView calls on a recycled row
				// skip the findViewById lookups.
				convertView.setTag(this);
			}
		}
	}
}
