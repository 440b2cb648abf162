/*
 * Shows one route as a map fragment above a timeline fragment. A route handed over in the static
 * resultRoute is drawn directly in onPostCreate. Without one, the map fragment computes a local
 * path between the application's start and end stations, and onRouteComputed passes the result to
 * the timeline and records it in history once. The mode button flips the application's shared mode
 * flag and asks the map to compute again. Leaving an offline route clears the application's route.
 */
package com.tc.metro.tokyo.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.tc.metro.tokyo.R;
import com.tc.metro.tokyo.TKYActivity;
import com.tc.metro.tokyo.YahooTransit.SearchResult.SearchResultRoute;
import com.tc.metro.tokyo.fragment.CMTileMapFragment;
import com.tc.metro.tokyo.fragment.TKYRightFragment;
import com.tc.metro.tokyo.fragment.TKYRouteTimelineFragment;

/**
 * One route: the route map above its timeline. It shows resultRoute (a search result) or, when
 * there is none, the local shortest path between the application's start and end.
 */
public class TKYRouteActivity extends TKYActivity {

	public static final String KEY_IS_COMING_FROM_HIS = "KEY_IS_COMING_FROM_HIS";
	public static final String KEY_TC_TITLE = "KEY_TC_TITLE";
	/**
	 * Static hand-over slot: a caller sets it before starting this activity, and onCreate takes it
	 * and resets it to null.
	 */
	public static SearchResultRoute resultRoute;

	private SearchResultRoute searchResultRoute;
	private boolean isComingFromHis;
	private CMTileMapFragment tileMapFragment;
	private TKYRouteTimelineFragment timelineFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The static hand-over is taken once, so a later offline route never shows a stale plan.
		searchResultRoute = resultRoute;
		resultRoute = null;
		// When true, the route is already in history, so onRouteComputed does not insert it again.
		isComingFromHis = getIntent().getBooleanExtra(KEY_IS_COMING_FROM_HIS, false);
		setContentView(R.layout.activity_route);

		tileMapFragment = new CMTileMapFragment();
		timelineFragment = new TKYRouteTimelineFragment();
		// Local path computation runs only when no search result was handed over.
		tileMapFragment.setIsDoDjisktra(searchResultRoute == null);
		tileMapFragment.setCMTileMapListener(new CMTileMapFragment.CMTileMapFragmentListener() {

			@Override
			public void onMapZoom(int maxLevel, int currentLevel) {
			}

			@Override
			public void onStationSelect() {
			}

			@Override
			public void onRouteComputed(CMTileMapFragment.Route route) {
				// A null route means no path was found, so the user sees a toast and the screen
				// closes.
				if (route == null) {
					Toast.makeText(tkyApplication, "Opps！没有找到线路", Toast.LENGTH_SHORT).show();
					finish();
					return;
				}
				timelineFragment.refreshUI(route);
				// 离线线路在第一次算出后记入历史
				if (!isComingFromHis) {
					// The flag is set before inserting, so the recomputations that follow mode
					// switches never add more history rows.
					isComingFromHis = true;
					// Reads the application's current endpoints and mode. onPostCreate only starts
					// a computation when both stations are set.
					TKYRightFragment.insertRouteIntoHis(tkyApplication, tkyApplication.djisktraModeMoreEffectOrLessExchange,
							tkyApplication.startStation.stationId, tkyApplication.endStation.stationId, tkyApplication.startLatitude,
							tkyApplication.startLongitude, tkyApplication.endLatitude, tkyApplication.endLongitude, tkyApplication.startName,
							tkyApplication.endName);
				}
			}
		});
		// Both fragments go in one transaction; their views are used later, in onPostCreate.
		getFragmentManager().beginTransaction()
				.replace(R.id.route_content_tilemap_container, tileMapFragment)
				.replace(R.id.route_content, timelineFragment).commit();
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The fragments' views exist once onCreate has returned.
		if (searchResultRoute != null) {
			tileMapFragment.setRoute(searchResultRoute);
			timelineFragment.refreshUI(searchResultRoute);
		} else if (tkyApplication.startStation != null && tkyApplication.endStation != null) {
			tileMapFragment.checkCurrentStatus();
		} else {
			finish();
		}
	}

	@Override
	protected void onInitActionBar() {
		getTCActionBar().enableImmersiveMode(false);
		getTCActionBar().tc_action_bar.setBackgroundColor(Color.WHITE);
		getTCActionBar().tc_action_bar_title.setTextColor(Color.BLACK);
		String title = getIntent().getStringExtra(KEY_TC_TITLE);
		// Falls back to a default title when the caller passes none.
		getTCActionBar().setTitle(title == null ? "线路详情" : title);
		getTCActionBar().setLeftAction(R.drawable.tky_actionbar_back, -7, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		// The mode switch is offered only for offline routes, since a handed-over result is
		// already planned.
		if (searchResultRoute == null) {
			getTCActionBar().tc_action_bar_right_text.setTextColor(getResources().getColor(R.color.cm_blue));
			setModeAction();
		}
	}

	/**
	 * The right text names the other mode; a tap switches to it and computes the route again.
	 */
	private void setModeAction() {
		getTCActionBar().setRightAction(tkyApplication.djisktraModeMoreEffectOrLessExchange ? "少换乘" : "最快", -7,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Flips the application-wide flag, which the next history insert also
						// stores as the route's mode.
						tkyApplication.djisktraModeMoreEffectOrLessExchange = !tkyApplication.djisktraModeMoreEffectOrLessExchange;
						// Rebuilds the right action so its label names the new other mode and the
						// listener is attached again.
						setModeAction();
						// The old route is cleared before checkCurrentStatus, so the previous path
						// is removed before the new one is computed.
						tileMapFragment.clearRoute();
						tileMapFragment.checkCurrentStatus();
					}
				});
	}

	@Override
	public void onBackPressed() {
		// An offline route came straight from the main page, which would plan the kept route again.
		if (searchResultRoute == null) {
			tkyApplication.setRouteEmpty();
		}
		super.onBackPressed();
	}

	@Override
	protected void onStationSelected() {
		// Any station pick that reaches this hook closes the route screen.
		finish();
	}
}
