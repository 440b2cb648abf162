/*
 * Draws a vertical, station-by-station timeline of one metro journey, built either from a route
 * computed on the local metro data or from a transit search result. onCreateView inflates the
 * screen, caches the inflater and the metro data, and creates one shared click listener. Either
 * refreshUI must run after that, because it and the row holder classes read those fields. Each
 * refreshUI clears the timeline and adds a newly inflated row for the start, each transfer, each
 * intermediate stop and the end. Flag variables decide which connector lines and dividers each row
 * shows. Tapping a start, transfer or end row opens the station screen for the object stored in
 * that row's tag.
 */
package com.tc.metro.tokyo.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tc.TCFragment;
import com.tc.metro.tokyo.R;
import com.tc.metro.tokyo.TKYApplication;
import com.tc.metro.tokyo.TKYData;
import com.tc.metro.tokyo.TKYData.Metro;
import com.tc.metro.tokyo.TKYData.Metro.Station;
import com.tc.metro.tokyo.YahooTransit.SearchResult.SearchResultRoute;
import com.tc.metro.tokyo.YahooTransit.SearchResult.SearchResultRoute.SearchResultLine;
import com.tc.metro.tokyo.YahooTransit.SearchResult.SearchResultRoute.SearchResultStation;
import com.tc.metro.tokyo.YahooTransit.SearchResult.SearchResultRoute.SearchResultWalk;
import com.tc.metro.tokyo.activity.TKYStationActivity;
import com.tc.metro.tokyo.fragment.CMTileMapFragment.Route;
import com.tc.metro.tokyo.fragment.CMTileMapFragment.Route.RouteLine;
import com.tc.view.TCImageView;

import java.util.Map;

public class TKYRouteTimelineFragment extends TCFragment {
	
	/**
	 * Kept so the row holder classes can inflate their layouts outside onCreateView.
	 */
	private LayoutInflater mLayoutInflater;
	
	private TextView route_info;
	private TextView route_times_info;
	private TextView route_start_name;
	private TextView route_end_name;
	private LinearLayout route_timeline;
	/**
	 * Singleton metro data, used to map station and line ids to names and icons, and to resolve
	 * search-result stations by name.
	 */
	private Metro metro;
	
	/**
	 * One listener shared by every start, exchange and end row; it reads the tapped row's tag to
	 * find the station.
	 */
	private OnClickListener gotoStationOnClickListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {	
		
		mLayoutInflater = inflater;
		metro = TKYData.getInstance().getMetro();  
		View contentView = inflater.inflate(R.layout.fragment_route_timeline, null);
		route_info = (TextView) contentView.findViewById(R.id.route_info);
		route_times_info = (TextView) contentView.findViewById(R.id.route_times_info);
		route_start_name = (TextView) contentView.findViewById(R.id.route_start_name);
		route_end_name = (TextView) contentView.findViewById(R.id.route_end_name);
		route_timeline = (LinearLayout) contentView.findViewById(R.id.route_timeline);
		gotoStationOnClickListener = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The tag is either a local Station, whose id is read directly, or a
				// SearchResultStation, whose id must be looked up by name; any other tag leaves
				// stationId at 0.
				Object tagObj = v.getTag();
				if (tagObj != null) {
					int stationId = 0;
					if (tagObj instanceof Station) {
						stationId = ((Station)tagObj).stationId;
					} else if (tagObj instanceof SearchResultStation) {
						SearchResultStation ss = (SearchResultStation) tagObj;
					    // Linear scan that compares each station's Japanese name with the search
					    // result's name; the first match wins, and no match leaves stationId at 0.
					    for (Map.Entry<Integer, Station> entry : metro.stations.entrySet()) {
					    	Station s = entry.getValue();
					    	if (s.stationNameJP.equals(ss.stationName)) {
					    		stationId = s.stationId;
					    		break;
					    	}
					    }
					}
					
					// Zero means the station could not be resolved, so the tap does nothing.
					if (stationId != 0) {
						startActivity(
								new Intent(getHostActivity(), TKYStationActivity.class).
								putExtra("KEY_STATION_ID", stationId).
								putExtra("KEY_IS_COMING_FROM_TIMELINE", true)
								);
					}
				}
			}
		};
		return contentView;
	}
	
	public void refreshUI(Route route) {
		// Format arguments are total minutes, the number of exchanges and stationCount - 1, the
		// number of hops between stations (for example, 5 stations gives 4).
		Spanned spanned = Html.fromHtml(getString(R.string.cm_route_info_format_nofare, route.during, route.routeExchages.size(), route.stationCount - 1));
		route_info.setText(spanned);
		
		// The times line is shown only when both first and last times are non-empty; otherwise it
		// is removed from the layout.
		if (!TextUtils.isEmpty(route.firstTime) && !TextUtils.isEmpty(route.lastTime)) {
			route_times_info.setText("最早班次：" + route.firstTime + "，最晚班次：" + route.lastTime);
			route_times_info.setVisibility(View.VISIBLE);
		} else {
			route_times_info.setVisibility(View.GONE);
		}
		
		// routeNodes must be non-empty, and every id must exist in metro.stations, or the get(...)
		// chain throws.
		route_start_name.setText(metro.stations.get(route.routeNodes.get(0).stationId).stationName);
		route_end_name.setText(metro.stations.get(route.routeNodes.get(route.routeNodes.size() - 1).stationId).stationName);
	
		// Clearing first lets the same fragment be refreshed with a new route without stacking
		// rows.
		route_timeline.removeAllViews();
		
		// Minutes from departure to the first station of the current line, including earlier
		// transfer waits.
		int during = 0;
		// True when the last row added was an intermediate stop; exchange and end rows show their
		// top divider only in that case.
		boolean nextShowTopLine = true;
		for (int i = 0; i < route.routeLines.size(); i++) {
			RouteLine rl = route.routeLines.get(i);
			for (int j = 0; j < rl.routeLineNodes.size(); j++) {
				Station station = metro.stations.get(rl.routeLineNodes.get(j).stationId);
				
				// The first node of each line produces a start row for the first line and an
				// exchange row for every later line.
				if (j == 0) {
					if (i == 0) { // Start
						TimelineStartViewHolder startViewHolder = new TimelineStartViewHolder();
						startViewHolder.timeline_time.setText("0分钟");
						startViewHolder.timeline_name.setText(station.stationName);
						
						metro.setLineSmallIconImageView(startViewHolder.timeline_line_icon, rl.lineId);
						startViewHolder.timeline_line_name.setText(metro.lines.get(rl.lineId).lineName);
						startViewHolder.timeline_direction.setText(rl.direction);
						
						startViewHolder.timeline_other_info.setVisibility(View.GONE);
						startViewHolder.timeline_timeline_dashline.setVisibility(View.GONE);
						
						startViewHolder.layout.setTag(station);
						route_timeline.addView(startViewHolder.layout);
					} else { // Exchage station
						TimelineExchangeViewHolder exchangeViewHolder = new TimelineExchangeViewHolder();
						exchangeViewHolder.timeline_time.setText(during + "分钟");
						exchangeViewHolder.timeline_name.setText(station.stationName);
						
						metro.setLineSmallIconImageView(exchangeViewHolder.timeline_line_icon, rl.lineId);
						exchangeViewHolder.timeline_line_name.setText(metro.lines.get(rl.lineId).lineName);
						exchangeViewHolder.timeline_direction.setText(rl.direction);
						
						exchangeViewHolder.timeline_other_info.setVisibility(View.GONE);
						
						exchangeViewHolder.timeline_exchange_toptimeline_dashline.setVisibility(View.GONE);
						exchangeViewHolder.timeline_exchange_bottomtimeline_dashline.setVisibility(View.GONE);
						
						// If the previous line had no intermediate stops, no normal row came
						// before this one, so the divider is hidden.
						exchangeViewHolder.timeline_topdivier.setVisibility(nextShowTopLine ? View.VISIBLE : View.GONE);
						     
						exchangeViewHolder.layout.setTag(station);
						route_timeline.addView(exchangeViewHolder.layout);
					}
					nextShowTopLine = false;
				} else if (j == rl.routeLineNodes.size() - 1) {
					if (i == route.routeLines.size() - 1) { // End
						TimelineEndViewHolder endViewHolder = new TimelineEndViewHolder();
						// The arrival time is the accumulated minutes plus this line's own
						// duration.
						endViewHolder.timeline_time.setText((during + rl.during) + "分钟");
						endViewHolder.timeline_name.setText(station.stationName);
						
						endViewHolder.timeline_timeline_dashline.setVisibility(View.GONE);
						
						endViewHolder.timeline_topdivier.setVisibility(nextShowTopLine ? View.VISIBLE : View.GONE);    
						
						endViewHolder.layout.setTag(station);
						route_timeline.addView(endViewHolder.layout);
					}
					
				} else {
					// Intermediate stops show only a name: the time is hidden, and no tag or click
					// listener is attached.
					TimelineNormalViewHolder normalViewHolder = new TimelineNormalViewHolder();
					normalViewHolder.timeline_time.setVisibility(View.GONE);
					normalViewHolder.timeline_name.setText(station.stationName);
					route_timeline.addView(normalViewHolder.layout);
					nextShowTopLine = true;
				}
			}
			
			during += rl.during;
			if (i < route.routeLines.size() - 1) {
				during += route.routeExchages.get(i).time;
			}
		}
	}
	
	public void refreshUI(SearchResultRoute route) {
		// Unlike the local route, the search result supplies fare and distance as well as duration
		// and transfer count.
		route_info.setText(getString(R.string.cm_route_info_format_hasfare, route.duration, route.fare, route.transferCount, route.distance));
		
		// times is read at indexes 0 and 1, so it must hold at least two entries.
		route_times_info.setText("发车时间：" + route.times[0] + "，到站时间：" + route.times[1]);
		
		route_timeline.removeAllViews();
		
		boolean nextShowTopLine = true;
		boolean nextShowExchageToptimeline = true;
		// Elements are a mix of ridden lines and walking legs; an element of any other type adds
		// nothing.
		for (int i = 0; i < route.routeElements.size(); i++) {
			Object obj = route.routeElements.get(i);
			if (obj instanceof SearchResultLine) {
				SearchResultLine srl = (SearchResultLine) obj;
				for (int j = 0; j < srl.stations.size(); j++) {
					SearchResultStation station = srl.stations.get(j);
					
					if (j == 0) {
						if (i == 0) { // Start
							route_start_name.setText(station.stationName);
							TimelineStartViewHolder startViewHolder = new TimelineStartViewHolder();
							// A start row shows the departure time; the start name view is also
							// set here, because the search result has no separate node list.
							startViewHolder.timeline_time.setText(station.departureTime);
							startViewHolder.timeline_name.setText(station.stationName);
							
							// Search results carry no local line id, so the line icon is hidden.
							startViewHolder.timeline_line_icon.setVisibility(View.GONE);
							startViewHolder.timeline_line_name.setText(srl.lineName);
							// With no direction, the whole direction block is hidden rather than
							// showing an empty label.
							if (srl.lineDirect != null) {
								startViewHolder.timeline_direction.setText(srl.lineDirect);
							} else {
								startViewHolder.timeline_direction_info.setVisibility(View.GONE);
							}
							
							startViewHolder.timeline_other_info.setVisibility(View.GONE);
							startViewHolder.timeline_timeline_dashline.setVisibility(View.GONE);
							
							// Start and end rows carry the application's startStation and
							// endStation, not the search-result station; the listener acts on them
							// only if they are Station or SearchResultStation instances.
							startViewHolder.layout.setTag(((TKYApplication)getHostActivity().tcApplication).startStation);
							route_timeline.addView(startViewHolder.layout);
						} else { // Exchage station
							TimelineExchangeViewHolder exchangeViewHolder = new TimelineExchangeViewHolder();
							// A transfer row shows arrival and departure on two lines.
							exchangeViewHolder.timeline_time.setText(station.arrivalTime + "\n" + station.departureTime);
							exchangeViewHolder.timeline_name.setText(station.stationName);
							
							exchangeViewHolder.timeline_line_icon.setVisibility(View.GONE);
							exchangeViewHolder.timeline_line_name.setText(srl.lineName);
							if (srl.lineDirect != null) {
								exchangeViewHolder.timeline_direction.setText(srl.lineDirect);
							} else {
								exchangeViewHolder.timeline_direction_info.setVisibility(View.GONE);
							}
							
							exchangeViewHolder.timeline_other_info.setVisibility(View.GONE);
							
							// After a ridden line the top connector stays solid; when a walk came
							// just before, the solid line is hidden so the dashed one shows.
							if (nextShowExchageToptimeline) {
								exchangeViewHolder.timeline_exchange_toptimeline_dashline.setVisibility(View.GONE);
							} else {
								exchangeViewHolder.timeline_exchange_toptimeline_line.setVisibility(View.GONE);
							}
							
							exchangeViewHolder.timeline_exchange_bottomtimeline_dashline.setVisibility(View.GONE);
							
							exchangeViewHolder.timeline_topdivier.setVisibility(nextShowTopLine ? View.VISIBLE : View.GONE);
							
							exchangeViewHolder.layout.setTag(station);
							route_timeline.addView(exchangeViewHolder.layout);
						}
						// This reset happens after the row is built, so it only affects later
						// rows.
						nextShowExchageToptimeline = true;
						nextShowTopLine = false;
					} else if (j == srl.stations.size() - 1) {
						if (i == route.routeElements.size() - 1) { // End
							route_end_name.setText(station.stationName);
							TimelineEndViewHolder endViewHolder = new TimelineEndViewHolder();
							endViewHolder.timeline_time.setText(station.arrivalTime);
							endViewHolder.timeline_name.setText(station.stationName);
							
							endViewHolder.timeline_timeline_dashline.setVisibility(View.GONE);
							
							endViewHolder.timeline_topdivier.setVisibility(nextShowTopLine ? View.VISIBLE : View.GONE);    
							
							endViewHolder.layout.setTag(((TKYApplication)getHostActivity().tcApplication).endStation);
							route_timeline.addView(endViewHolder.layout);
						}
						
					} else {
						TimelineNormalViewHolder normalViewHolder = new TimelineNormalViewHolder();
						// These rows show the arrival time and carry a tag, but no click listener
						// is attached, so tapping them does nothing.
						normalViewHolder.timeline_time.setText(station.arrivalTime);
						normalViewHolder.timeline_name.setText(station.stationName);
						
						normalViewHolder.layout.setTag(station);
						route_timeline.addView(normalViewHolder.layout);
						
						nextShowTopLine = true;
					}
				}
			} else if (obj instanceof SearchResultWalk) {
				SearchResultWalk srw = (SearchResultWalk) obj;
				// A walk can open the route: station0 becomes the start row, with a walking icon
				// and label in place of a line.
				if (i == 0) {
					route_start_name.setText(srw.station0.stationName);
					TimelineStartViewHolder startViewHolder = new TimelineStartViewHolder();
					startViewHolder.timeline_time.setText(srw.station0.departureTime);
					startViewHolder.timeline_name.setText(srw.station0.stationName);
					
					startViewHolder.timeline_line_icon.setImageResource(R.drawable.cm_route_item_time_walk);
					startViewHolder.timeline_line_name.setText("步行");
					
					startViewHolder.timeline_direction_info.setVisibility(View.GONE);
					
					startViewHolder.timeline_other_info.setVisibility(View.GONE);
					
					// Hiding the solid line leaves the dashed one, which marks the segment as
					// walked.
					startViewHolder.timeline_timeline_line.setVisibility(View.GONE);
					
					startViewHolder.layout.setTag(((TKYApplication)getHostActivity().tcApplication).startStation);
					route_timeline.addView(startViewHolder.layout);
					
				} else {
					TimelineExchangeViewHolder exchangeViewHolder = new TimelineExchangeViewHolder();
					exchangeViewHolder.timeline_time.setText(srw.station0.arrivalTime + "\n" + srw.station0.departureTime);
					exchangeViewHolder.timeline_name.setText(srw.station0.stationName);
					
					exchangeViewHolder.timeline_line_icon.setImageResource(R.drawable.cm_route_item_time_walk);
					exchangeViewHolder.timeline_line_name.setText("步行");
					
					exchangeViewHolder.timeline_direction_info.setVisibility(View.GONE);
					
					exchangeViewHolder.timeline_other_info.setVisibility(View.GONE);
					
					// The top connector stays solid and the bottom one becomes dashed, because the
					// walk leaves this stop.
					exchangeViewHolder.timeline_exchange_toptimeline_dashline.setVisibility(View.GONE);
					exchangeViewHolder.timeline_exchange_bottomtimeline_line.setVisibility(View.GONE);
					
					exchangeViewHolder.timeline_topdivier.setVisibility(nextShowTopLine ? View.VISIBLE : View.GONE);
					
					exchangeViewHolder.layout.setTag(srw.station0);
					route_timeline.addView(exchangeViewHolder.layout);
				}
				
				// station1 is drawn only when the walk is the last element; otherwise the next
				// line's first stop supplies that row.
				if (i == route.routeElements.size() - 1) {
					route_end_name.setText(srw.station1.stationName);
					TimelineEndViewHolder endViewHolder = new TimelineEndViewHolder();
					endViewHolder.timeline_time.setText(srw.station1.arrivalTime);
					endViewHolder.timeline_name.setText(srw.station1.stationName);
					
					endViewHolder.timeline_timeline_line.setVisibility(View.GONE);
					
					// The top divider is always hidden here, because a walk never adds
					// intermediate rows.
					endViewHolder.timeline_topdivier.setVisibility(View.GONE);
					
					endViewHolder.layout.setTag(((TKYApplication)getHostActivity().tcApplication).endStation);
					route_timeline.addView(endViewHolder.layout);
				}
				
				// Makes the next line's first exchange row hide its top divider and use a dashed
				// top connector.
				nextShowTopLine = false;	 
				nextShowExchageToptimeline = false;	
			}
		}
		
	}
	
	/**
	 * Field initializers run before the constructor body, so layout is inflated (with no parent)
	 * before the views are looked up. This needs mLayoutInflater and gotoStationOnClickListener,
	 * which onCreateView sets. A new holder is made for every row; none is reused.
	 */
	private class TimelineStartViewHolder {
		View layout = mLayoutInflater.inflate(R.layout.layout_route_timeline_start, null);
		TextView timeline_time;
		TextView timeline_name;
		TCImageView timeline_line_icon;
		TextView timeline_line_name;
		View timeline_direction_info;
		TextView timeline_direction;
		TextView timeline_other_info;
		View timeline_timeline_line;
		View timeline_timeline_dashline;
		
		public TimelineStartViewHolder() {
			layout.setOnClickListener(gotoStationOnClickListener);
			timeline_time = (TextView) layout.findViewById(R.id.timeline_time);
			timeline_name = (TextView) layout.findViewById(R.id.timeline_name);
			timeline_line_icon = (TCImageView) layout.findViewById(R.id.timeline_line_icon);
			timeline_line_name = (TextView) layout.findViewById(R.id.timeline_line_name);
			timeline_direction_info = layout.findViewById(R.id.timeline_direction_info);
			timeline_direction = (TextView) layout.findViewById(R.id.timeline_direction);
			timeline_other_info = (TextView) layout.findViewById(R.id.timeline_other_info);
			timeline_timeline_line = layout.findViewById(R.id.timeline_timeline_line);
			timeline_timeline_dashline = layout.findViewById(R.id.timeline_timeline_dashline);
		}
	}
	
	/**
	 * Unlike the other holders, this one attaches no click listener.
	 */
	private class TimelineNormalViewHolder {
		View layout = mLayoutInflater.inflate(R.layout.layout_route_timeline_normal, null);
		TextView timeline_time = (TextView) layout.findViewById(R.id.timeline_time);
		TextView timeline_name = (TextView) layout.findViewById(R.id.timeline_name);
	}
	
	/**
	 * The exchange layout has separate solid and dashed connectors above and below the stop;
	 * callers hide one of each pair to pick the style.
	 */
	private class TimelineExchangeViewHolder {
		View layout = mLayoutInflater.inflate(R.layout.layout_route_timeline_exchange, null);
		TextView timeline_time;
		TextView timeline_name;
		TCImageView timeline_line_icon;
		TextView timeline_line_name;
		View timeline_direction_info;
		TextView timeline_direction;
		TextView timeline_other_info;
		View timeline_exchange_toptimeline_line;
		View timeline_exchange_toptimeline_dashline;
		View timeline_topdivier;
		View timeline_exchange_bottomtimeline_line;
		View timeline_exchange_bottomtimeline_dashline;
		
		public TimelineExchangeViewHolder() {
			layout.setOnClickListener(gotoStationOnClickListener);
			timeline_time = (TextView) layout.findViewById(R.id.timeline_time);
			timeline_name = (TextView) layout.findViewById(R.id.timeline_name);
			timeline_line_icon = (TCImageView) layout.findViewById(R.id.timeline_line_icon);
			timeline_line_name = (TextView) layout.findViewById(R.id.timeline_line_name);
			timeline_direction_info = layout.findViewById(R.id.timeline_direction_info);
			timeline_direction = (TextView) layout.findViewById(R.id.timeline_direction);
			timeline_other_info = (TextView) layout.findViewById(R.id.timeline_other_info);
			timeline_exchange_toptimeline_line = layout.findViewById(R.id.timeline_exchange_toptimeline_line);
			timeline_exchange_toptimeline_dashline = layout.findViewById(R.id.timeline_exchange_toptimeline_dashline);
			timeline_topdivier = layout.findViewById(R.id.timeline_topdivier);
			timeline_exchange_bottomtimeline_line = layout.findViewById(R.id.timeline_exchange_bottomtimeline_line);
			timeline_exchange_bottomtimeline_dashline = layout.findViewById(R.id.timeline_exchange_bottomtimeline_dashline);
		}
	}
	
	/**
	 * Closing row; callers hide either the solid or the dashed incoming connector, and choose
	 * whether to show the top divider.
	 */
	private class TimelineEndViewHolder {
		View layout = mLayoutInflater.inflate(R.layout.layout_route_timeline_end, null);
		TextView timeline_time;
		TextView timeline_name;
		View timeline_timeline_line;
		View timeline_timeline_dashline;
		View timeline_topdivier;
		
		public TimelineEndViewHolder() {
			layout.setOnClickListener(gotoStationOnClickListener);
			timeline_time = (TextView) layout.findViewById(R.id.timeline_time);
			timeline_name = (TextView) layout.findViewById(R.id.timeline_name);
			timeline_timeline_line = layout.findViewById(R.id.timeline_timeline_line);
			timeline_timeline_dashline = layout.findViewById(R.id.timeline_timeline_dashline);
			timeline_topdivier = layout.findViewById(R.id.timeline_topdivier);
		}
	}

}
