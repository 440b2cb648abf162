/*
 * Lists the favorite stations through TKYSelectStationActivity's filtering adapter and shows an
 * empty view when there are none. Tapping a row returns that station's id, name and coordinates to
 * the caller as a RESULT_OK result, then closes the list. onInitActionBar gives the screen a white
 * bar with a back button and the title.
 */
package com.tc.metro.tokyo.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.tc.metro.tokyo.R;
import com.tc.metro.tokyo.TKYActivity;
import com.tc.metro.tokyo.TKYData;
import com.tc.metro.tokyo.fragment.TKYRightFragment;

public class TKYFavoriteListActivity extends TKYActivity{

	private TKYSelectStationActivity.StationFilterAdapter stationFilterAdapter;

	/**
	 * Extra keys under which the picked station is put into the result intent.
	 */
	public static final String KEY_STATION_ID = "KEY_STATION_ID";
	public static final String KEY_STATION_NAME = "KEY_STATION_NAME";
	public static final String KEY_STATION_LATITUDE = "KEY_STATION_LATITUDE";
	public static final String KEY_STATION_LONGITUDE = "KEY_STATION_LONGITUDE";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favoritelist);

		ListView tc_simple_listview = (ListView)findViewById(R.id.favorite_listview);
		this.stationFilterAdapter = new TKYSelectStationActivity.StationFilterAdapter(getApplicationContext(), TKYData.getInstance().getMetro(), TKYRightFragment.getFavStaion(this.tkyApplication));
		this.stationFilterAdapter.setFilter(null);
		// The count is read after the filter is set, and it decides whether the list or the empty
		// view is visible.
		if(this.stationFilterAdapter.getCount() == 0){
			//no data
			tc_simple_listview.setVisibility(View.GONE);
			findViewById(R.id.favorite_listview_empty).setVisibility(View.VISIBLE);
		}else{
			//has data
			tc_simple_listview.setVisibility(View.VISIBLE);
			findViewById(R.id.favorite_listview_empty).setVisibility(View.GONE);
			tc_simple_listview.setAdapter(this.stationFilterAdapter);
			tc_simple_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					TKYSelectStationActivity.StationFilterAdapter.FilterElement element = (TKYSelectStationActivity.StationFilterAdapter.FilterElement)stationFilterAdapter.getItem(position);
					Intent data = new Intent();
					data.putExtra(KEY_STATION_ID, element.station.stationId);
					// The name extra is added only when it is non-empty, so callers must handle
					// KEY_STATION_NAME being absent. The coordinates are always added.
					if(!TextUtils.isEmpty(element.bdName)){
						data.putExtra(KEY_STATION_NAME, element.bdName);
					}
					data.putExtra(KEY_STATION_LATITUDE, element.bdLatitude);
					data.putExtra(KEY_STATION_LONGITUDE, element.bdLongitude);
					setResult(RESULT_OK, data);
					finish();		
				}
			});
		}
	}
	
	@Override
	protected void onInitActionBar() {
		getTCActionBar().enableImmersiveMode(false);
		getTCActionBar().tc_action_bar.setBackgroundColor(Color.WHITE);
		//left
		getTCActionBar().setLeftAction(R.drawable.tky_actionbar_back, -7, new View.OnClickListener() {
			public void onClick(View v) {
				// Going back calls no setResult, so the caller receives Activity's default
				// canceled result.
				onBackPressed();
			}
		});
		getTCActionBar().tc_action_bar_title.setTextColor(Color.BLACK);
		getTCActionBar().setTitle("收藏");
		
		//listview
		setSimpleListviewlayoutBackgroundResource(R.color.cm_common_bg);
	}
	
}
