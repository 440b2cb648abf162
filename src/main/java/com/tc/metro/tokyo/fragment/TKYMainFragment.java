/*
 * Runs the main metro map screen. It sets up a white action bar whose left and right buttons call
 * the host's showLeft and showRight, puts CMTileSearchFragment in the bar's middle and
 * CMTileMapFragment in the body, and wires them through listeners: map picks redraw the title,
 * clearing an end rechecks the map, and a computed route goes to yahooPlan. Bottom buttons open
 * the station list, a search activity whose chosen station is shown on the map, the locate flow,
 * zoom and the buy screen. Locating asks GPS and network for updates and ends on the first
 * location callback or after 20 seconds, whichever comes first. The showAStation flag decides
 * whether a resume asks the map to recheck its state.
 */
package com.tc.metro.tokyo.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.tc.TCActionBar;
import com.tc.TCStatusListener;
import com.tc.TCTrackAgent;
import com.tc.TCUtil;
import com.tc.metro.tokyo.R;
import com.tc.metro.tokyo.TKYActivity;
import com.tc.metro.tokyo.TKYApplication;
import com.tc.metro.tokyo.TKYData;
import com.tc.metro.tokyo.activity.TKYBuybuybuyActivity;
import com.tc.metro.tokyo.activity.TKYLinesActivity;
import com.tc.metro.tokyo.activity.TKYMainActivity;
import com.tc.metro.tokyo.activity.TKYMultiSearchActivity;

public class TKYMainFragment extends TKYMainBaseFragment implements
		View.OnClickListener {

	private CMTileSearchFragment tileSearchFragment;
	private CMTileMapFragment main_tilemap_fragment;

	private TKYApplication tkyApplication;

	/**
	 * Request code that onActivityResult uses to pick out results from TKYMultiSearchActivity.
	 */
	private static final int CALL_SEARCH_STATION = 7;

	private View mainmap_locate;
	private ImageView mainmap_zoom_in;
	private ImageView mainmap_zoom_out;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		tkyApplication = ((TKYApplication) getHostActivity().tcApplication);
		View layout = inflater.inflate(R.layout.fragment_main, null);
		initTCActionbarFromView(layout);

		TCActionBar tcActionBar = getTCActionBar();
		tcActionBar.tc_action_bar.setBackgroundColor(Color.WHITE);
		tcActionBar.enableImmersiveMode(false);
		tcActionBar.setLeftAction(R.drawable.tky_actionbar_list, -7,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						((TKYMainActivity) getHostActivity()).showLeft();
						TCTrackAgent.onGoogleAgentEvent("地铁查询页面", "菜单", "打开");
					}
				});
		tcActionBar.setRightAction(R.drawable.tky_actionbar_fav_grey, -7,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						((TKYMainActivity) getHostActivity()).showRight();
						TCTrackAgent.onGoogleAgentEvent("地铁查询页面", "收藏");
					}
				});
		tileSearchFragment = new CMTileSearchFragment();
		// Once the title fragment is ready, it takes the measured height of the left action bar
		// button and fills in its texts.
		tileSearchFragment.setOnInitListener(new TCStatusListener() {

			@Override
			public void onTCStatus(boolean status, Object object) {
				tileSearchFragment.setHeight(getTCActionBar().tc_action_bar_left_btn.getMeasuredHeight());
				tileSearchFragment.refreshTitle();
			}
		});
		tileSearchFragment.setOnClearListener(new TCStatusListener() {

			// The cleared end (status) is ignored; the map just rechecks its state after either
			// end is cleared.
			@Override
			public void onTCStatus(boolean status, Object object) {
				main_tilemap_fragment.checkCurrentStatus();
			}
		});
		// commit() only schedules the transaction, so the title fragment's view does not exist yet
		// when this method returns. Sizing and texts wait for the init listener.
		getFragmentManager()
				.beginTransaction()
				.replace(R.id.tc_action_bar_middle_container, tileSearchFragment)
				.commit();

		main_tilemap_fragment = new CMTileMapFragment();
		getFragmentManager()
				.beginTransaction()
				.replace(R.id.main_fragment_container, main_tilemap_fragment)
				.commit();
		main_tilemap_fragment.setIsDoDjisktra(false);
		main_tilemap_fragment
				.setCMTileMapListener(new CMTileMapFragment.CMTileMapFragmentListener() {

					@Override
					public void onStationSelect() {
						// A station pick on the map redraws the title from application state.
						if (tileSearchFragment != null) {
							tileSearchFragment.refreshTitle();
						}
					}

					@Override
					public void onRouteComputed(CMTileMapFragment.Route route) {
						// Route planning is handed to yahooPlan on the shared application, with
						// this fragment, its activity and false.
						TKYActivity tkyActivity = (TKYActivity) getHostActivity();
						tkyActivity.tkyApplication.yahooPlan(
								TKYMainFragment.this, tkyActivity, false);
					}

					@Override
					public void onMapZoom(int max, int current) {
						// Alpha 150 dims a button and 255 shows it fully. Zoom-in dims at level 0
						// and zoom-out dims at max. With max 3 and current 3, zoom-in is opaque
						// and zoom-out is dimmed.
						if (current == 0) {
							mainmap_zoom_in.setAlpha(150);
						} else {
							mainmap_zoom_in.setAlpha(255);
						}

						if (current == max) {
							mainmap_zoom_out.setAlpha(150);
						} else {
							mainmap_zoom_out.setAlpha(255);
						}
					}
				});

		mainmap_zoom_in = (ImageView) layout.findViewById(R.id.main_zoom_in);
		mainmap_zoom_in.setOnClickListener(this);
		mainmap_zoom_out = (ImageView) layout.findViewById(R.id.main_zoom_out);
		mainmap_zoom_out.setOnClickListener(this);
		// Zoom-out starts dimmed, before the map's first onMapZoom call.
		mainmap_zoom_out.setAlpha(150);

		mainmap_locate = layout.findViewById(R.id.main_locate);
		mainmap_locate.setOnClickListener(this);
		layout.findViewById(R.id.main_stations).setOnClickListener(this);
		layout.findViewById(R.id.main_search).setOnClickListener(this);
		layout.findViewById(R.id.main_buybuybuy).setOnClickListener(this);

		// Makes the first onResume after view creation skip checkCurrentStatus.
		showAStation = true;
		return layout;
	}

	private boolean showAStation;

	@Override
	public void onDestroyView() {
		// Stops location updates and the pending timeout so no fix or timeout arrives after the
		// view is gone, then clears the route held in the application.
		cancelLocate();
		isLocating = false;
		tkyApplication.setRouteEmpty();
		super.onDestroyView();
	}

	@Override
	public void onResume() {
		// The title is rebuilt on every resume from the start and end held in the application.
		if (tileSearchFragment != null) {
			tileSearchFragment.refreshTitle();
		}
		if (!showAStation) {
			main_tilemap_fragment.checkCurrentStatus();
		}
		// One-shot: whatever set the flag, only the next resume skips the recheck.
		showAStation = false;
		super.onResume();
		if(TKYData.getInstance().isFirstShowMain()){
			showGuideDialog();
		}
	}

	@Override
	public int getLeftBtnWidth() {
		return getTCActionBar().tc_action_bar_left_btn.getWidth();
	}

	@Override
	public int getRightBtnWidth() {
		return getTCActionBar().tc_action_bar_right_btn.getWidth();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only search results are handled here; other codes go to super. A missing extra gives
		// station id 0, and a cancel changes nothing.
		if (requestCode == CALL_SEARCH_STATION) {
			switch (resultCode) {
			case Activity.RESULT_OK:
				int stationId = data.getIntExtra("KET_STATION_RESULT", 0);
				TKYData.Metro.Station station = TKYData.getInstance().getMetro().stations
						.get(stationId);
				if (station != null) {
					main_tilemap_fragment.showPopView(station);
					// onActivityResult runs before onResume, so this keeps the coming resume from
					// calling checkCurrentStatus after the pop view is shown.
					showAStation = true;
				}
				break;
			case Activity.RESULT_CANCELED:
				break;
			}
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.main_stations:
			startActivity(new Intent(getActivity(), TKYLinesActivity.class));
			TCTrackAgent.onGoogleAgentEvent("地铁查询页面", "车站");
			break;
		case R.id.main_search:
			// Started for a result so the chosen station comes back through onActivityResult.
			startActivityForResult(new Intent(tkyApplication,
					TKYMultiSearchActivity.class), CALL_SEARCH_STATION);
			TCTrackAgent.onGoogleAgentEvent("地铁查询页面", "搜索");
			break;
		case R.id.main_locate:
			doLocate();
			TCTrackAgent.onGoogleAgentEvent("地铁查询页面", "定位");
			break;
		case R.id.main_zoom_in:
			main_tilemap_fragment.zoomIn();
			break;
		case R.id.main_zoom_out:
			main_tilemap_fragment.zoomOut();
			break;
		case R.id.main_buybuybuy:
			startActivity(new Intent(tkyApplication, TKYBuybuybuyActivity.class).putExtra(
					"INTENT_KEY_BUYBUYBUY_MAINPAGE", true));
			TCTrackAgent.onGoogleAgentEvent("地铁查询页面", "地铁图", "扫货");
			break;
		default:
			break;
		}
	}
	
	private void showGuideDialog() {
		ImageView imageView=new ImageView(getHostActivity());
		imageView.setImageResource(R.drawable.tky_main_guide_img);
		imageView.setScaleType(ImageView.ScaleType.FIT_END);
		final Dialog guideDialog = getHostActivity().getTCDialog(imageView, true, true, true, true);
		// Tapping the image dismisses the guide dialog.
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				guideDialog.dismiss();
			}
		});
		guideDialog.show();
	}

	// 定位
	private boolean isLocating;
	/**
	 * Created lazily on the first doLocate and then reused. isLocating stops a second tap from
	 * requesting updates while one attempt is running.
	 */
	private LocationManager locationManager;
	private LocationListener locationListener;
	private Handler locationHandler;

	private void doLocate() {
		// The toast shows on every tap, even when a locate is already running and nothing new is
		// requested.
		Toast.makeText(getActivity(), "定位中......", Toast.LENGTH_SHORT).show();
		if (!isLocating) {
			isLocating = true;

			if (locationManager == null) {
				locationManager = (LocationManager) getHostActivity()
						.getSystemService(Context.LOCATION_SERVICE);
			}
			if (locationListener == null) {
				// The first callback from either provider ends the attempt. Inside the city the
				// nearest station is shown, outside it a dialog says so, and a null location gives
				// a retry toast. In every case updates and the timeout are cancelled.
				locationListener = new LocationListener() {
					@Override
					public void onStatusChanged(String provider, int status,
							Bundle extras) {
					}

					@Override
					public void onProviderEnabled(String provider) {
					}

					@Override
					public void onProviderDisabled(String provider) {
					}

					@Override
					public void onLocationChanged(Location location) {
						if (location != null) {
							TKYData.Metro metro = TKYData.getInstance()
									.getMetro();

							if (metro.isLoactionInThisCity(
									location.getLatitude(),
									location.getLongitude())) {
								TKYData.Metro.Station nearestStation = metro
										.getNearestStation(
												location.getLatitude(),
												location.getLongitude());
								main_tilemap_fragment
										.showPopView(nearestStation);
							} else {
								new AlertDialog.Builder(getActivity())
										.setTitle("提示")
										.setMessage("您当前不在东京！")
										.setPositiveButton(
												android.R.string.ok, null)
										.show();
							}
						} else {
							Toast.makeText(getActivity(), "定位失败，请重试",
									Toast.LENGTH_SHORT).show();
						}
						cancelLocate();
						isLocating = false;
					}
				};
			}
			if (locationHandler == null) {
				// Fires when no location arrived within the timeout
				locationHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						Toast.makeText(getActivity(), "定位失败，请重试",
								Toast.LENGTH_SHORT).show();
						cancelLocate();
						isLocating = false;
					}
				};
			}

			// When a provider is available, both GPS and network updates are requested with zero
			// time and distance, so the earliest fix from either one wins.
			if (TCUtil.getBestProvider(locationManager) != null) {
				locationManager.requestLocationUpdates(
						LocationManager.GPS_PROVIDER, 0L, 0.0F, locationListener);
				locationManager.requestLocationUpdates(
						LocationManager.NETWORK_PROVIDER, 0L, 0.0F,
						locationListener);
				// 20 * 1000 ms is a 20-second timeout. Message what 0 is the one cancelLocate
				// removes.
				locationHandler.sendEmptyMessageDelayed(0, 20 * 1000);
			} else {
				new AlertDialog.Builder(getActivity()).setTitle("提示")
						.setMessage("请开启手机位置服务并允许本程序获取位置信息")
						.setPositiveButton(android.R.string.ok, null).show();
				// Reset so a later tap can try again once location is enabled.
				isLocating = false;
			}
		}
	}

	/**
	 * Null checks let this run before any locate has started, as onDestroyView may do. It does not
	 * reset isLocating, so callers do that.
	 */
	private void cancelLocate() {
		if (locationManager != null && locationListener != null) {
			locationManager.removeUpdates(locationListener);
		}
		if (locationHandler != null) {
			locationHandler.removeMessages(0);
		}
	}
}
