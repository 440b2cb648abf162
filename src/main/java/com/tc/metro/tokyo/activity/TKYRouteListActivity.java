/*
 * Shows the route options held in the static searchResult as a list of HTML rows, one per route;
 * the field must be set before launch, or the activity hands off to TKYRouteActivity and finishes.
 * Tapping a row stores that route in TKYRouteActivity.resultRoute and opens TKYRouteActivity with
 * a title picked by the row's position. The right action bar button opens a date and time dialog
 * that runs YahooTransit.searchTransit again for the chosen departure, swaps the result into
 * searchResult and refreshes the list. Going back or finishing clears searchResult.
 */
package com.tc.metro.tokyo.activity;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.tc.TCStatusListener;
import com.tc.TCUtil;
import com.tc.metro.tokyo.R;
import com.tc.metro.tokyo.TKYActivity;
import com.tc.metro.tokyo.TKYApplication;
import com.tc.metro.tokyo.YahooTransit;
import com.tc.metro.tokyo.YahooTransit.SearchResult;
import com.tc.metro.tokyo.YahooTransit.SearchResult.SearchResultRoute;
import com.tc.metro.tokyo.YahooTransit.SearchResult.SearchResultRoute.SearchResultLine;
import com.tc.metro.tokyo.fragment.TKYRightFragment;

import java.util.Calendar;

public class TKYRouteListActivity extends TKYActivity {

	/**
	 * Read from the launching intent; when true the route is not added to history again, and the
	 * value is passed on if the activity redirects.
	 */
	private boolean isComingFromHis;
	/**
	 * Static, so the caller fills it before starting this activity; the adapter and the row click
	 * listener read it directly, and finish() and onBackPressed() reset it to null.
	 */
	public static SearchResult searchResult;
	/**
	 * Created only when searchResult is non-null; the time-change callback calls
	 * notifyDataSetChanged on it.
	 */
	private RouteListAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_list);
		getTCActionBar().enableImmersiveMode(false);
		getTCActionBar().tc_action_bar.setBackgroundColor(Color.WHITE);
		getTCActionBar().tc_action_bar_title.setTextColor(Color.BLACK);
		getTCActionBar().setTitle("3条线路方案");
		getTCActionBar().setLeftAction(R.drawable.tky_actionbar_back, -7, new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		isComingFromHis = getIntent().getBooleanExtra("KEY_IS_COMING_FROM_HIS", false);
		// Without a result there is nothing to list, so the else branch forwards to
		// TKYRouteActivity and finishes this screen.
		if (searchResult != null) {
			getTCActionBar().tc_action_bar_title.setTextColor(Color.BLACK);
			getTCActionBar().tc_action_bar_right_text.setTextSize(17);
			// Keeps the left, top and bottom padding but halves the right padding of the
			// right-hand text.
			getTCActionBar().tc_action_bar_right_text.setPadding(
					getTCActionBar().tc_action_bar_right_text.getPaddingLeft(),
					getTCActionBar().tc_action_bar_right_text.getPaddingTop(),
					getTCActionBar().tc_action_bar_right_text.getPaddingRight() / 2,
					getTCActionBar().tc_action_bar_right_text.getPaddingBottom());
			getTCActionBar().tc_action_bar_right_text.setTextColor(getResources().getColor(R.color.cm_blue));
			getTCActionBar().setRightAction("修改时间", -7, new OnClickListener() {

				@Override
				public void onClick(View v) {
					// On a successful new search the listener replaces searchResult; the cast sits
					// inside the try, so a value that is not a SearchResult is only logged and the
					// list keeps showing the old data.
					new DateTimePickerDialogBuilder(TKYRouteListActivity.this, new TCStatusListener() {

						@Override
						public void onTCStatus(boolean status, Object object) {
							try {
								searchResult = (SearchResult) object;
								adapter.notifyDataSetChanged();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}).show();
				}
			});

			// 记录至历史记录（在第一次进入后记录，后续点击不再记录）
			if (!isComingFromHis) {
				// History records the chosen search mode, both station ids, the start and end
				// coordinates and names taken from the application state.
				TKYRightFragment.insertRouteIntoHis(tkyApplication, tkyApplication.djisktraModeMoreEffectOrLessExchange,
						tkyApplication.startStation.stationId, tkyApplication.endStation.stationId, tkyApplication.startLatitude,
						tkyApplication.startLongitude, tkyApplication.endLatitude, tkyApplication.endLongitude, tkyApplication.startName,
						tkyApplication.endName);
			}

			TextView route_list_start_name = (TextView) findViewById(R.id.route_list_start_name);
			TextView route_list_end_name = (TextView) findViewById(R.id.route_list_end_name);
			route_list_start_name.setText(tkyApplication.startStation.stationNameJP);
			route_list_end_name.setText(tkyApplication.endStation.stationNameJP);

			// 列表
			ListView route_list_list = (ListView) findViewById(R.id.route_list_list);
			adapter = new RouteListAdapter();
			route_list_list.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		} else {
			startActivity(new Intent(getApplicationContext(), TKYRouteActivity.class).putExtra("KEY_IS_COMING_FROM_HIS", isComingFromHis));
			finish();
		}
	}

	@Override
	public void onBackPressed() {
		// Clears the shared result and calls setRouteEmpty on the application before the normal
		// back handling.
		searchResult = null;
		tkyApplication.setRouteEmpty();
		super.onBackPressed();
	}

	@Override
	public void finish() {
		// finish() also clears the shared result because it is reached by other paths, such as the
		// redirect in onCreate and onStationSelected.
		searchResult = null;
		super.finish();
	}

	@Override
	protected void onStationSelected() {
		finish();
	}

	/**
	 * Arguments are %1$d body width in px, %2$s and %3$s the two route times, %4$s duration plus
	 * fare, and %5$s the line chain; %% writes a literal percent sign. The caller passes
	 * screenWidth*3.2/5, so a 1080 px screen gives 691. On load the script centres the content in
	 * 180 units: a content height of 100 gives a top margin of (180-100)/2 = 40px.
	 */
	private static final String HTML_FORMAT = "<!DOCTYPE html><html><head><style>* {margin: 0px; padding-left: 8px;} body {width: %1$dpx; height: 90px; zoom: 0.5;} #summary {float: left; font-size: 34px; margin-bottom: 11px; font-family:STHeitiSC-Light;width: 100%%;} .initNumber {margin-right: 6px; font-weight:bold; font-family:Helvetica;} #lines {float: left; color: #ACACAC; font-size: 28px; font-family:STHeitiSC-Light;} #lines img {margin: auto 12px;}</style></head><body><div id=\"summary\"><span class=\"initNumber\">%2$s ⇒ %3$s，</span><span class=\"initNumber\">%4$s</span></div><div id=\"lines\"> %5$s</div><div style=\"clear:both\"></div><script type=\"text/javascript\">window.onload = function() {var contentHeight = document.getElementById('summary').offsetHeight + document.getElementById('lines').offsetHeight + 11; document.body.style.marginTop = ((180 - contentHeight) / 2) + 'px';}</script></body></html>";

	private class RouteListAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// One row per entry in searchResult.routes, read again each time the list refreshes.
			return searchResult.routes.length;
		}

		@Override
		public Object getItem(int position) {
			// Rows carry their route as a view tag instead, so getItem and getItemId are not used
			// for data.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		private OnClickListener onClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				// One listener serves every row; the route comes from the tag that getView set on
				// the row's click view.
				TKYRouteActivity.resultRoute = (SearchResultRoute) v.getTag();
				String title;
				// The title depends on which route was tapped: the first route gets the first
				// title, the second route gets the second title, and any other route gets the
				// third title.
				if (searchResult.routes[0].equals(TKYRouteActivity.resultRoute)) {
					title = "线路一";
				} else if (searchResult.routes[1].equals(TKYRouteActivity.resultRoute)) {
					title = "线路二  ";
				} else {
					title = "线路三";
				}
				startActivity(new Intent(getApplicationContext(), TKYRouteActivity.class).putExtra("KEY_IS_COMING_FROM_HIS", true)
						.putExtra("KEY_TC_TITLE", title));
			}
		};

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// A recycled view is reused as is; its tag, listener and HTML are all set again
				// below.
				convertView = getLayoutInflater().inflate(R.layout.layout_route_list_item, null);
			}
			WebView route_list_item_text = (WebView) convertView.findViewById(R.id.route_list_item_text);
			View route_list_item_click = convertView.findViewById(R.id.route_list_item_click);
			SearchResultRoute resultRoute = searchResult.routes[position];

			route_list_item_click.setTag(resultRoute);
			route_list_item_click.setOnClickListener(onClickListener);

			StringBuilder stringBuilder = new StringBuilder();
			// Only SearchResultLine elements add text, so other route elements are left out; lines
			// A and B give "A ⇒ B ⇒ " before trimming.
			for (Object routeElement : resultRoute.routeElements) {
				if (routeElement instanceof SearchResultLine) {
					SearchResultLine resultLine = (SearchResultLine) routeElement;
					stringBuilder.append(resultLine.lineName);
					stringBuilder.append(" ⇒ ");
				}
			}
			// Removes the trailing separator, turning "A ⇒ B ⇒ " into "A ⇒ B"; a route with no
			// lines stays empty.
			if (stringBuilder.toString().endsWith(" ⇒ ")) {
				stringBuilder.delete(stringBuilder.length() - " ⇒ ".length(), stringBuilder.length());
			}

			// 分两行展示   整体宽度*3.2/5
			route_list_item_text.loadDataWithBaseURL(null,
					String.format(HTML_FORMAT, (int) (TKYApplication.screenWidth * 3.2 / 5), resultRoute.times[0], resultRoute.times[1],
							resultRoute.duration + "，" + resultRoute.fare, stringBuilder), "text/html", "UTF-8", null);
			route_list_item_text.reload();

			return convertView;
		}

	}

	/**
	 * AlertDialog builder that lets the user pick a departure date and time and then runs a new
	 * transit search.
	 */
	private class DateTimePickerDialogBuilder extends Builder {

		private DatePicker date_picker;
		private TimePicker time_picker;
		private TKYActivity mTkyActivity;
		private TCStatusListener mNewPlanComputeListener;

		/**
		 * The listener gets the new SearchResult only when the search succeeds.
		 */
		protected DateTimePickerDialogBuilder(TKYActivity tkyActivity, TCStatusListener newPlanComputeListener) {
			super(tkyActivity);
			setTitle("出发时间");

			mTkyActivity = tkyActivity;
			mNewPlanComputeListener = newPlanComputeListener;
			View layout = LayoutInflater.from(tkyActivity).inflate(R.layout.layout_dialog_datetime_picker, null);
			setView(layout);

			date_picker = (DatePicker) layout.findViewById(R.id.datetime_date_picker);
			time_picker = (TimePicker) layout.findViewById(R.id.datetime_time_picker);
			// 24-hour mode so the hour read back is already 0 to 23, as Calendar.set expects.
			time_picker.setIs24HourView(true);

			// A null listener means Cancel only closes the dialog.
			setNegativeButton(android.R.string.cancel, null);
			setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Checks the network before showing progress; offline, only a toast is shown
					// and no search runs.
					if (TCUtil.isNetAvailable(mTkyActivity)) {
						mTkyActivity.getProgressDialog().show();
						// Both the picker month and the Calendar month start at 0, so they match;
						// seconds and milliseconds keep the current time's values.
						Calendar calendar = Calendar.getInstance(YahooTransit.JAPAN_TIME_ZONE);
						calendar.set(date_picker.getYear(), date_picker.getMonth(), date_picker.getDayOfMonth(),
								time_picker.getCurrentHour(), time_picker.getCurrentMinute());
						YahooTransit.searchTransit(tkyApplication.startStation.stationNameJP, tkyApplication.endStation.stationNameJP,
								calendar, new TCStatusListener() {

									@Override
									public void onTCStatus(boolean status, Object object) {
										// The progress dialog is closed for both outcomes, before
										// the result is passed on or the failure toast is shown.
										mTkyActivity.getProgressDialog().dismiss();
										if (status) {
											if (mNewPlanComputeListener != null) {
												mNewPlanComputeListener.onTCStatus(status, object);
											}
										} else {
											Toast.makeText(mTkyActivity.getApplicationContext(), "Opps！线路查询失败", Toast.LENGTH_SHORT)
													.show();
										}
									}
								});
					} else {
						Toast.makeText(mTkyActivity.getApplicationContext(), "Opps！网络不通，请稍后再尝试", Toast.LENGTH_SHORT).show();
					}
				}
			});
		}

		@Override
		public AlertDialog show() {
			// Each time the dialog opens, both pickers are reset to the current time in Japan's
			// time zone, not to the last choice.
			Calendar calendar = Calendar.getInstance(YahooTransit.JAPAN_TIME_ZONE);
			date_picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
			time_picker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
			time_picker.setCurrentMinute(calendar.get(Calendar.MINUTE));
			return super.show();
		}

	}
}
