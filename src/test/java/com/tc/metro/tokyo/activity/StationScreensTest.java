/*
 * Covers the screens reached from the main page's station button: the lines list, one line,
 * station detail and timetable. Each test launches the way the launcher does. The cover unpacks
 * the data, and main is built from the intent the cover asked for. After that, screens are opened
 * one at a time with AppHost.startNext. Favourites and history are kept in storage that
 * TKYRightFragment reads, so a station screen rebuilt from the same intent shows the saved state.
 */
package com.tc.metro.tokyo.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.tc.metro.tokyo.AppHost;
import com.tc.metro.tokyo.R;
import com.tc.metro.tokyo.fragment.TKYRightFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Lines, one line, station detail and timetable: the screens reached from 车站 on the main page. */
@RunWith(RobolectricTestRunner.class)
public class StationScreensTest {

	/** The launcher's cover unzips the data and asks for the main page, which is started here. */
	private static ActivityController<TKYMainActivity> launch() throws Exception {
		// Only setup is needed; the cover's unpacking and the start request follow on the app's
		// own work, which the wait below runs.
		Robolectric.buildActivity(TKYCoverActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		final Intent[] next = new Intent[1];
		// The assignment inside the condition keeps the intent that ended the wait, since reading
		// it removes it from the queue.
		AppHost.runUntil(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null, 30000);
		return Robolectric.buildActivity(TKYMainActivity.class, next[0]).setup();
	}

	private static TKYLinesActivity openLines(ActivityController<TKYMainActivity> main) throws Exception {
		// The station button asks for the lines screen. Main is paused and stopped as it would be
		// when another screen covers it.
		main.get().findViewById(R.id.main_stations).performClick();
		main.pause().stop();
		return (TKYLinesActivity) AppHost.startNext();
	}

	private static Activity tap(Activity activity, int listId, int position) throws Exception {
		ListView list = (ListView) activity.findViewById(listId);
		// A null view and id 0 are enough for the list's click handler, which uses the position.
		list.performItemClick(null, position, 0);
		return AppHost.startNext();
	}

	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		AppHost.collectTexts(view, texts);
		return texts;
	}

	/** Texts of every row the list's adapter gives, in order. */
	private static List<String> rows(Activity activity, int listId) {
		ListView list = (ListView) activity.findViewById(listId);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Passing no convertView builds every row fresh, so rows outside the visible area are
			// included, unlike getChildAt.
			AppHost.collectTexts(list.getAdapter().getView(i, null, list), texts);
		}
		return texts;
	}

	private static int icons(View row, int iconsId) {
		// Counts the icons in a row's icon group. 滨松町 has two and is listed under both 山手线 and
		// 东京单轨电车.
		return ((ViewGroup) row.findViewById(iconsId)).getChildCount();
	}

	@Test
	public void linesScreenListsLinesThenStationsWithSideIndex() throws Exception {
		TKYLinesActivity lines = openLines(launch());
		// Each line gives two texts, its name and then its ends or 环线, so the list has four lines.
		assertEquals(Arrays.asList("山手线", "环线", "银座线", "涩谷 - 浅草", "丸之内线", "池袋 - 荻洼",
				"东京单轨电车", "滨松町 - 羽田机场第2航站楼"), rows(lines, R.id.tc_simple_listview));

		lines.findViewById(R.id.lines_title_by_station).performClick();
		AppHost.runUntil(() -> false, 100);
		ListView list = (ListView) lines.findViewById(R.id.tc_simple_listview);
		// By station, the list has 27 rows grouped under 11 section letters.
		assertEquals(27, list.getAdapter().getCount());
		assertArrayEquals(new Object[] { "B", "C", "D", "H", "P", "Q", "R", "S", "T", "X", "Y" },
				((SectionIndexer) list.getAdapter()).getSections());
		// The first row of a section shows its letter above the name; later rows show the name
		// only.
		assertEquals(Arrays.asList("B", "表参道"), texts(list.getChildAt(0)));
		assertEquals(Arrays.asList("滨松町"), texts(list.getChildAt(1)));
		assertEquals(2, icons(list.getChildAt(1), R.id.lines_station_item_icons));
		// a touch on the side index at its 4th letter (H) brings 后乐园 to the top
		float dp = lines.getResources().getDisplayMetrics().density, x = list.getWidth() - 10 * dp;
		float y = 4 * dp + (list.getHeight() - 8 * dp) * 3.5f / 11;
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP, x, y, 0));
		AppHost.runUntil(() -> false, 100);
		assertEquals(Arrays.asList("H", "后乐园"), texts(list.getChildAt(0)));

		// Row 7 of the station list opens station id 18. After switching back to lines, row 3
		// opens line id 4.
		assertEquals(18, tap(lines, R.id.tc_simple_listview, 7).getIntent().getIntExtra("KEY_STATION_ID", 0));
		lines.findViewById(R.id.lines_title_by_line).performClick();
		assertEquals(4, tap(lines, R.id.tc_simple_listview, 3).getIntent().getIntExtra(TKYLineActivity.KEY_LINE_ID, 0));
	}

	@Test
	public void lineScreenListsItsStationsAndReverses() throws Exception {
		// Row 3 is the fourth line, 东京单轨电车, as the 476 order shows.
		Activity line = tap(openLines(launch()), R.id.tc_simple_listview, 3);
		AppHost.runUntil(() -> false, 100);
		assertTrue(texts(line.getWindow().getDecorView()).contains("东京单轨电车"));
		List<String> order = Arrays.asList("滨松町", "天王洲岛", "羽田机场第3航站楼", "羽田机场第1航站楼", "羽田机场第2航站楼");
		assertEquals(order, rows(line, R.id.tc_simple_listview));
		ListView list = (ListView) line.findViewById(R.id.tc_simple_listview);
		// The first station also lies on 山手线, so it has two icons; the next lies only on this
		// line.
		assertEquals(2, icons(list.getChildAt(0), R.id.line_station_item_icons));
		assertEquals(1, icons(list.getChildAt(1), R.id.line_station_item_icons));

		((TKYLineActivity) line).getTCActionBar().tc_action_bar_right_btn.performClick();
		List<String> reversed = new ArrayList<String>(order);
		Collections.reverse(reversed);
		// The right bar button reverses the stations in place, so row 0 becomes the old last
		// station, id 27.
		assertEquals(reversed, rows(line, R.id.tc_simple_listview));
		assertEquals(27, tap(line, R.id.tc_simple_listview, 0).getIntent().getIntExtra("KEY_STATION_ID", 0));
	}

	@Test
	public void stationEndSetsTheRouteAndClosesTheListScreens() throws Exception {
		ActivityController<TKYMainActivity> main = launch();
		TKYLinesActivity lines = openLines(main);
		Activity line = tap(lines, R.id.tc_simple_listview, 3);
		// Row 0 before any reversal is 滨松町.
		TKYStationActivity station = (TKYStationActivity) tap(line, R.id.tc_simple_listview, 0);
		assertEquals("滨松町", texts(station.findViewById(R.id.station_name)).get(0));
		assertEquals(2, ((ViewGroup) station.findViewById(R.id.station_line_icons)).getChildCount());
		// Each line's name is followed by its directions, each with first and last departure.
		assertEquals(Arrays.asList("山手线", "开往外环", "05:25/ 01:19", "开往内环", "05:04/ 00:59",
				"东京单轨电车", "开往羽田机场第2航站楼", "05:00/ 23:55"), rows(station, R.id.station_listview));

		// The end button closes the station, line and lines screens together and records the
		// station in history.
		station.findViewById(R.id.station_end).performClick();
		AppHost.runUntil(() -> false, 100);
		assertTrue(station.isFinishing() && line.isFinishing() && lines.isFinishing());
		assertEquals(4, TKYRightFragment.getHisStaion(station).get(0).station0Id);
		// Main is brought back as it would be after the closed screens, so its page shows the
		// chosen station.
		main.restart().start().resume();
		AppHost.runUntil(() -> false, 100);
		assertTrue(texts(main.get().getWindow().getDecorView()).containsAll(Arrays.asList("起点", "滨松町")));
	}

	@Test
	public void stationFromHistoryKeepsHistoryTogglesFavouriteAndOpensShopping() throws Exception {
		TKYMainActivity main = launch().get();
		// Removes station 15 from favourites so the test starts unselected. The history size is
		// saved before the visit.
		TKYRightFragment.setNotFav(main, 15);
		int history = TKYRightFragment.getHisStaion(main).size();
		// KEY_IS_COMING_FROM_HIS marks a visit from history; the size check at the end shows no
		// history row is added.
		Intent intent = new Intent(main, TKYStationActivity.class).putExtra(TKYStationActivity.KEY_STATION_ID, 15)
				.putExtra(TKYStationActivity.KEY_IS_COMING_FROM_HIS, true);
		TKYStationActivity station = Robolectric.buildActivity(TKYStationActivity.class, intent).setup().get();
		View fav = station.getTCActionBar().tc_action_bar_right_btn;
		assertTrue(!fav.isSelected());
		fav.performClick();
		assertEquals("成功收藏", ShadowToast.getTextOfLatestToast());
		// A second screen built from the same intent reads the saved favourite and starts
		// selected.
		TKYStationActivity again = Robolectric.buildActivity(TKYStationActivity.class, intent).setup().get();
		fav = again.getTCActionBar().tc_action_bar_right_btn;
		assertTrue(fav.isSelected());
		fav.performClick();
		assertEquals("取消收藏", ShadowToast.getTextOfLatestToast());
		// An id of 0 means station 15 is no longer a favourite.
		assertEquals(0, TKYRightFragment.getStationFavoriteId(main, 15));

		Locale.setDefault(Locale.GERMANY); // a decimal comma must not reach the coordinates
		again.findViewById(R.id.station_nearby_buybuybuy).performClick();
		Activity shop = AppHost.startNext();
		assertTrue(shop instanceof TKYBuybuybuyActivity);
		assertTrue(texts(shop.getWindow().getDecorView()).contains("银座"));
		// the page sits under the bar in the content that TCActivity lays out
		WebView web = (WebView) ((ViewGroup) ((ViewGroup) shop.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1);
		// Latitude and longitude carry a dot and six decimals, even under the German default set
		// above.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("http://shop.example/tokyo/customer/shoplist?lat=35.671700&lng=139.765000&"));

		again.findViewById(R.id.station_start).performClick();
		// The start button makes station 15, 银座, the start station on the application.
		assertEquals("银座", main.tkyApplication.startStation.stationName);
		assertEquals(history, TKYRightFragment.getHisStaion(main).size());
	}

	@Test
	public void timetableGroupsDeparturesByHourForEachDay() throws Exception {
		// Launched only so the data is unpacked. The station screen below is built from its own
		// intent with station id 4.
		launch();
		Intent intent = new Intent().putExtra(TKYStationActivity.KEY_STATION_ID, 4);
		Activity station = Robolectric.buildActivity(TKYStationActivity.class, intent).setup().get();
		// Row 0 of the station is 山手线 toward 外环, whose timetable opens.
		Activity times = tap(station, R.id.station_listview, 0);
		assertTrue(texts(times.getWindow().getDecorView()).containsAll(Arrays.asList("滨松町", "山手线 开往外环方向")));
		List<String> weekday = rows(times, R.id.tc_simple_listview);
		// An hour row such as 5点 comes before the departures of that hour, each followed by four
		// spaces.
		assertEquals(Arrays.asList("5点", "5:25    5:32    5:39    5:46    5:53    "), weekday.subList(0, 2));
		assertEquals(Arrays.asList("1点", "1:07    1:15    1:19    "), weekday.subList(weekday.size() - 2, weekday.size()));
		times.findViewById(R.id.station_times_saturday).performClick();
		List<String> saturday = rows(times, R.id.tc_simple_listview);
		assertEquals(Arrays.asList("1点", "1:05    1:13    1:19    "), saturday.subList(saturday.size() - 2, saturday.size()));
		times.findViewById(R.id.station_times_sunday).performClick();
		// Sunday shows the same rows as Saturday.
		assertEquals(saturday, rows(times, R.id.tc_simple_listview));

		// Started with no extras, the timetable screen shows the toast and finishes.
		Activity missing = Robolectric.buildActivity(TKYStaionTimesActivity.class).setup().get();
		assertTrue(missing.isFinishing());
		assertEquals("Opps！", ShadowToast.getTextOfLatestToast());
	}
}
