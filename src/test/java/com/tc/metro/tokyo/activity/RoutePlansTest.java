/*
 * Drives route planning as a user does. Each test picks a start and end station from the map
 * popup, which leads either to the plan list from the transit search or to the offline route
 * screen. The tests cover the plan list, its history row, a new search at another time, the
 * no-network toast, a plan's timeline, map pins and station links, and the fallback route in its
 * two modes. Every test reloads the metro before launching and keeps it in a field, so station
 * indexes refer to the same list that pick uses.
 */
package com.tc.metro.tokyo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.tc.metro.tokyo.AppHost;
import com.tc.metro.tokyo.R;
import com.tc.metro.tokyo.TKYData;
import com.tc.metro.tokyo.TKYData.Metro.Station;
import com.tc.metro.tokyo.fragment.CMTileMapFragment;
import com.tc.metro.tokyo.fragment.TKYRightFragment;
import com.tc.view.TCSlideFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Plans from the transit search, a plan's detail, and the offline route, used as a user does. */
@RunWith(RobolectricTestRunner.class)
public class RoutePlansTest {

	/**
	 * The screen started for each test by launch.
	 */
	private TKYMainActivity main;
	/**
	 * Taken after the launch, so it is the metro that screen loaded.
	 */
	private TKYData.Metro metro;

	@Before
	public void launch() throws Exception {
		// Reloaded for each test so the main screen reads the unpacked database.
		TKYData.getInstance().refreshMetroData();
		main = AppHost.launch();
		AppHost.runUntil(() -> false, 300);
		metro = TKYData.getInstance().getMetro();
	}

	/**
	 * Station arguments are indexes into metro.stations. The popup is shown for the start station
	 * and its start button clicked, then the same for the end. Setting the second station is what
	 * starts the search.
	 */
	private void pick(int start, int end) {
		for (Fragment f : ((TCSlideFragment) main.getFragmentManager().findFragmentById(R.id.main_tcslideview)).getChildFragmentManager().getFragments()) {
			if (f instanceof CMTileMapFragment) {
				((CMTileMapFragment) f).showPopView(metro.stations.get(start));
				main.findViewById(R.id.main_map_popview_start).performClick();
				((CMTileMapFragment) f).showPopView(metro.stations.get(end));
				main.findViewById(R.id.main_map_popview_end).performClick();
			}
		}
	}

	/**
	 * Laying the list out at a fixed size makes the ListView create its row views. Each row's
	 * WebView HTML is cut to its text: everything up to <body> is dropped, then everything from
	 * <script on, then every tag. Each row ends with "|", so three rows match a pattern repeated
	 * three times.
	 */
	private static String rows(TKYRouteListActivity list) {
		ViewGroup view = (ViewGroup) list.findViewById(R.id.route_list_list);
		view.layout(0, 0, 1080, 1800);
		String rows = "";
		for (int i = 0; i < view.getChildCount(); i++) {
			WebView row = (WebView) view.getChildAt(i).findViewById(R.id.route_list_item_text);
			rows += shadowOf(row).getLastLoadDataWithBaseURL().data.replaceAll(".*<body>|<script.*|<[^>]*>", "").trim() + "|";
		}
		return rows;
	}

	private static String texts(View view) {
		List<String> texts = new ArrayList<String>();
		AppHost.collectTexts(view, texts);
		return texts.toString();
	}

	@Test
	public void planListShowsThreePlansOnceInHistorySearchesAgainForAnotherTimeAndNeedsTheNetwork() throws Exception {
		// Deletes this metro's route history, so the check below finds exactly the row this search
		// adds.
		TKYRightFragment.deleteHisByMetroId(main, metro.metroAppId);
		pick(1, 17);
		final TKYRouteListActivity list = AppHost.runUntilShown(TKYRouteListActivity.class, 20000);
		assertEquals("[3条线路方案, 修改时间, 東京, 浅草]", texts(list.getWindow().getDecorView()));
		// Each row must read departure ⇒ arrival, minutes, fare, then 山手线 or 丸之内线 ⇒ 银座线. Passing
		// the rows as the message shows the actual text when the match fails.
		assertTrue(rows(list), rows(list).matches("(\\d\\d:\\d\\d ⇒ \\d\\d:\\d\\d，\\d+分钟，￥\\d+ *(山手线|丸之内线) ⇒ 银座线\\|){3}"));
		SQLiteDatabase db = SQLiteDatabase.openDatabase(TKYData.CM_USER_DB_ROOT, null, SQLiteDatabase.OPEN_READONLY);
		Cursor routes = db.rawQuery("SELECT station0Id, station1Id FROM CM_FAV_HIS WHERE isRoute = 1", null);
		// The stored ids are 1 and 17, the same numbers as the indexes picked.
		assertTrue(routes.getCount() == 1 && routes.moveToFirst() && routes.getInt(0) == 1 && routes.getInt(1) == 17);
		db.close();

		// The bar's right text opens the date and time dialog. DatePicker months count from zero,
		// so 2 is March, and the time set is 13:07.
		list.getTCActionBar().tc_action_bar_right_text.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((DatePicker) dialog.findViewById(R.id.datetime_date_picker)).updateDate(2026, 2, 8);
		((TimePicker) dialog.findViewById(R.id.datetime_time_picker)).setCurrentHour(13);
		((TimePicker) dialog.findViewById(R.id.datetime_time_picker)).setCurrentMinute(7);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.runUntil(() -> rows(list).startsWith("13:"), 20000);
		// All three new plans leave between 13:07 and 13:59.
		assertTrue(rows(list), rows(list).matches("(13:(0[7-9]|[1-5]\\d) ⇒ [^|]*\\|){3}"));

		// With no active network, the next search is refused before it runs. Idling the main
		// looper lets the posted toast appear.
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		list.getTCActionBar().tc_action_bar_right_text.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Opps！网络不通，请稍后再尝试", ShadowToast.getTextOfLatestToast());
		list.onBackPressed();
		ShadowToast.reset();
		// Picking a new pair with no network shows the same toast, so the check fails the pair
		// before the plan list is reached.
		pick(2, 16);
		assertEquals("Opps！网络不通，请稍后再尝试", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aPlanOpensItsTimelineAndMarkersAndTheRowsOpenTheirStations() throws Exception {
		pick(1, 17);
		// findViewById returns the first row's click area, so the first plan opens.
		AppHost.runUntilShown(TKYRouteListActivity.class, 20000).findViewById(R.id.route_list_item_click).performClick();
		TKYRouteActivity route = AppHost.runUntilShown(TKYRouteActivity.class, 10000);
		assertEquals("线路一", route.getTCActionBar().tc_action_bar_title.getText().toString());
		ViewGroup timeline = (ViewGroup) route.findViewById(R.id.route_timeline);
		String rows = "";
		for (int i = 0; i < timeline.getChildCount(); i++) {
			rows += texts(timeline.getChildAt(i));
		}
		// stop matches one timeline row for a station passed through: a time and a name.
		String time = "\\d\\d:\\d\\d", stop = "(\\[" + time + ", \\S+\\])";
		// The timeline starts with a departure marked 発 at 東京 on either first line. Then come any
		// stops, then a transfer row whose arrival and departure times are split by a line break,
		// at 神田 or 銀座 onto 银座线 toward 浅草. Then at least one stop, and finally the arrival marked 着
		// at 浅草.
		assertTrue(rows, rows.matches("\\[" + time + "発, 東京, (山手线|丸之内线), 方向：, \\S+\\]" + stop + "*\\[" + time + "\n" + time
				+ ", (神田|銀座), 银座线, 方向：, 浅草\\]" + stop + "+\\[" + time + "着, 浅草\\]"));
		View map = route.findViewById(R.id.route_content_tilemap_container);
		Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		// Robolectric records drawn resources in the bitmap's description, which is how the start,
		// transfer, unknown-dot and end pins are found.
		map.draw(new Canvas(bitmap));
		for (String pin : new String[] { "start", "dottransfer", "dot_unknown", "end" }) {
			assertTrue(pin, shadowOf(bitmap).getDescription().contains("cm_route_map_pin_" + pin));
		}
		String opened = "";
		for (int i = 0; i < timeline.getChildCount(); i++) {
			timeline.getChildAt(i).performClick();
			// getNextStartedActivity takes each intent off the queue, so each click is read alone.
			// Rows that open no station add nothing.
			Intent intent = shadowOf(main.getApplication()).getNextStartedActivity();
			opened += intent == null ? "" : intent.getIntExtra("KEY_STATION_ID", 0) + " ";
		}
		// The station ids opened depend on where the plan changes lines: 12 for 神田, 15 for 銀座. The
		// start and end are 1 and 17 either way.
		assertEquals(rows.contains("神田, 银座线") ? "1 12 17 " : "1 15 17 ", opened);
	}

	@Test
	public void aFailedSearchGivesItsToastThenTheRouteIsComputedInBothModes() throws Exception {
		// Changing the Japanese name of station index 6 makes the transit search fail. The route
		// screen then shows the toast and computes the route offline. The metro object is shared,
		// so finally puts the name back.
		Station shibuya = metro.stations.get(6);
		Field jp = Station.class.getField("stationNameJP");
		jp.setAccessible(true);
		jp.set(shibuya, "渋谷X");
		try {
			pick(1, 6);
			final TKYRouteActivity route = AppHost.runUntilShown(TKYRouteActivity.class, 20000);
			final View content = route.findViewById(R.id.route_content);
			assertEquals("Opps！线路查询失败", ShadowToast.getTextOfLatestToast());
			// The offline route is computed after the screen opens. The wait ends once the total
			// of 17 minutes appears.
			AppHost.runUntil(() -> texts(content).contains("17分钟"), 10000);
			// The first mode is the fastest: 17 minutes with one transfer at 赤坂见附. The bar then
			// offers 少换乘 to switch.
			assertEquals("[东京, 涩谷, 全程约17分钟，换乘1次，共5站, 最早班次：05:17，最晚班次：00:07, 0分钟, 东京, 丸之内线, 方向：, 荻洼, 银座, 霞关, "
					+ "9分钟, 赤坂见附, 银座线, 方向：, 涩谷, 表参道, 17分钟, 涩谷]", texts(content));
			assertEquals("少换乘", route.getTCActionBar().tc_action_bar_right_text.getText().toString());

			// Switching gives the route with fewer transfers: 26 minutes on 山手线 with none. The bar
			// then offers 最快.
			route.getTCActionBar().tc_action_bar_right_text.performClick();
			AppHost.runUntil(() -> texts(content).contains("26分钟"), 10000);
			assertEquals("[东京, 涩谷, 全程约26分钟，换乘0次，共5站, 最早班次：05:18，最晚班次：01:12, 0分钟, 东京, 山手线, 方向：, 有乐町, 有乐町, 新桥, 滨松町, "
					+ "品川, 26分钟, 涩谷]", texts(content));
			assertEquals("最快", route.getTCActionBar().tc_action_bar_right_text.getText().toString());
			// the virtual start and end nodes (-7, -77) of both searches are gone from the shared edges
			for (TKYData.Metro.EdgeKey key : metro.edges.keySet()) {
				assertTrue(key.startNodeId > 0 && key.endNodeId > 0);
			}
		} finally {
			jp.set(shibuya, "渋谷");
		}
	}
}
