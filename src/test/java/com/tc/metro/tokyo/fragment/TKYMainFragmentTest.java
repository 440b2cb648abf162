/*
 * Uses the metro map page as a user would, through touches and clicks on its views. Each test
 * refreshes metro data, launches the main activity, runs it for 300 ms and finds the TCTileMapView
 * by walking the view tree. Taps and drags are sent as MotionEvents, with the looper advanced
 * after each so delayed gesture handling runs. map2Screen turns a station's map coordinates into
 * the screen point to touch. popped() reads the pop view, drawn() records what the map draws, and
 * locate() feeds GPS fixes through the shadow LocationManager.
 */
package com.tc.metro.tokyo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tc.metro.tokyo.AppHost;
import com.tc.metro.tokyo.R;
import com.tc.metro.tokyo.TKYApplication;
import com.tc.metro.tokyo.TKYData;
import com.tc.metro.tokyo.TKYData.Metro.Station;
import com.tc.metro.tokyo.activity.TKYMainActivity;
import com.tc.metro.tokyo.activity.TKYRouteListActivity;
import com.tc.metro.tokyo.activity.TKYSelectStationActivity;
import com.tc.metro.tokyo.activity.TKYStationActivity;
import com.tc.tilemap.TCTileMapView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

/** The metro map page, used through its views as a user does. */
@RunWith(RobolectricTestRunner.class)
public class TKYMainFragmentTest {

	private TKYMainActivity main;
	private TKYApplication app;
	private TCTileMapView map;
	private TKYData.Metro metro;

	@Before
	public void launch() throws Exception {
		TKYData.getInstance().refreshMetroData();
		main = AppHost.launch();
		AppHost.runUntil(() -> false, 300);
		app = (TKYApplication) main.getApplication();
		map = find(main.getWindow().getDecorView());
		metro = TKYData.getInstance().getMetro();
	}

	/**
	 * Searches the view tree depth-first and returns the first tile map view, or null when there
	 * is none.
	 */
	private static TCTileMapView find(View view) {
		if (view instanceof TCTileMapView) {
			return (TCTileMapView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			TCTileMapView found = find(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private void touch(int action, Point p, long downTime, int waitMs) {
		// The down time is shared by every event of one gesture, while the event time is taken
		// fresh each time.
		MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, p.x, p.y, 0);
		map.dispatchTouchEvent(event);
		event.recycle();
		// Advancing the clock by waitMs lets timed work, such as telling a single tap from a
		// double tap, run before the test looks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waitMs));
	}

	private void tap(Point p, int waitMs) {
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, p, down, 30);
		// The up comes 30 ms after the down, so the touch counts as a short tap.
		touch(MotionEvent.ACTION_UP, p, down, waitMs);
	}

	private Point at(Station s) {
		// The station's dot coordinates are cut to whole numbers before conversion.
		return map.map2Screen((int) s.dotX, (int) s.dotY);
	}

	private String popped() {
		View name = main.findViewById(R.id.main_map_popview_station_name);
		// The pop view counts as shown only when the name's grandparent is visible; otherwise this
		// returns null, including when the name view does not exist.
		return name != null && ((View) name.getParent().getParent()).getVisibility() == View.VISIBLE ? ((TextView) name).getText().toString() : null;
	}

	private String drawn() {
		Bitmap bitmap = Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888);
		map.draw(new Canvas(bitmap));
		// Robolectric's bitmap description lists drawn images with their offsets, so drawing is
		// checked by name and position rather than by pixels.
		return shadowOf(bitmap).getDescription();
	}

	private int alpha(int id) {
		// Zoom buttons show 150 alpha when dimmed at a limit and 255 when usable.
		return ((ImageView) main.findViewById(id)).getImageAlpha();
	}

	@Test
	public void mapOpensZoomedOutAndTapsOnStationsPopThem() throws Exception {
		// The map opens at its highest level, 3, which is fully zoomed out, so zoom-out is dimmed.
		assertEquals(3, map.getMaxZoomLevel());
		assertEquals(3, map.getCurrentZoomLevel());
		assertEquals(150, alpha(R.id.main_zoom_out));
		Point origin = map.map2Screen(0, 0);
		// The map image is drawn at the screen point of map origin (0, 0).
		assertTrue(drawn().contains("Bitmap at (" + origin.x + "," + origin.y + ")"));

		Station tokyo = metro.stations.get(1);
		// A tap 50 to the right of and 2 below the station's button origin still selects it, so
		// the hit area reaches past the dot.
		tap(map.map2Screen((int) tokyo.btnOriginX + 50, (int) tokyo.btnOriginY + 2), 400);
		assertEquals("东京", popped());
		ImageView icon = (ImageView) main.findViewById(R.id.main_map_popview_line_icon);
		// A transfer station shows the transfer icon, while a single-line station shows its line's
		// icon bitmap.
		assertEquals(R.drawable.cm_popview_transfer, shadowOf(icon.getDrawable()).getCreatedFromResId());
		// A tap near the bottom-left corner hits no station and hides the pop view.
		tap(new Point(5, map.getHeight() - 5), 400);
		assertNull(popped());

		Station yurakucho = metro.stations.get(2);
		tap(at(yurakucho), 400);
		assertEquals("有乐町", popped());
		assertSame(metro.getLineIcon(1), ((BitmapDrawable) icon.getDrawable()).getBitmap());

		Point before = at(tokyo);
		long down = SystemClock.uptimeMillis();
		touch(MotionEvent.ACTION_DOWN, new Point(200, 300), down, 16);
		for (int i = 1; i <= 5; i++) {
			// Five moves of (-10, -6) add up to a drag of (-50, -30), and the up is sent at the
			// last move's point.
			touch(MotionEvent.ACTION_MOVE, new Point(200 - 10 * i, 300 - 6 * i), down, 16);
		}
		touch(MotionEvent.ACTION_UP, new Point(150, 270), down, 400);
		// The map pans by exactly the drag, so the station's screen point moves by (-50, -30).
		assertEquals(new Point(before.x - 50, before.y - 30), at(tokyo));
	}

	@Test
	public void zoomStaysWithinItsLevelsAndDoubleTapZoomsAtThePoint() throws Exception {
		// Five zoom-ins from level 3 stop at 0, so the level is clamped and zoom-in is dimmed.
		for (int i = 0; i < 5; i++) {
			main.findViewById(R.id.main_zoom_in).performClick();
		}
		assertEquals(0, map.getCurrentZoomLevel());
		assertEquals(150, alpha(R.id.main_zoom_in));
		assertEquals(255, alpha(R.id.main_zoom_out));
		for (int i = 0; i < 5; i++) {
			main.findViewById(R.id.main_zoom_out).performClick();
		}
		assertEquals(3, map.getCurrentZoomLevel());
		assertEquals(255, alpha(R.id.main_zoom_in));
		assertEquals(150, alpha(R.id.main_zoom_out));

		Station shinjuku = metro.stations.get(8);
		Point p = at(shinjuku);
		// A second tap 60 ms after the first makes a double tap. It zooms in one level around the
		// touched point, so the station stays under it.
		tap(p, 60);
		tap(p, 400);
		assertEquals(2, map.getCurrentZoomLevel());
		assertEquals(p, at(shinjuku));
	}

	@Test
	public void popViewSetsStartAndEndAndOpensTheStation() throws Exception {
		Station yurakucho = metro.stations.get(2), ginza = metro.stations.get(15);
		tap(at(yurakucho), 400);
		// The pop view's start button takes the popped station as the start and closes the pop
		// view.
		main.findViewById(R.id.main_map_popview_start).performClick();
		tap(at(ginza), 400);
		main.findViewById(R.id.main_map_popview_end).performClick();
		assertSame(yurakucho, app.startStation);
		assertSame(ginza, app.endStation);
		assertNull(popped());
		String drawn = drawn();
		Point start = at(yurakucho), end = at(ginza);
		// Pins are drawn 22 pixels left of and 44 pixels above the station's screen point.
		assertTrue(drawn.contains("cm_main_map_pin_start at (" + (start.x - 22) + "," + (start.y - 44) + ")"));
		assertTrue(drawn.contains("cm_main_map_pin_end at (" + (end.x - 22) + "," + (end.y - 44) + ")"));
		String his = "";
		for (TKYRightFragment.CMFavHisDBData data : TKYRightFragment.getHisStaion(main)) {
			his += data.station0Id + ",";
		}
		// History is newest first: the end, 15, was stored after the start, 2.
		assertTrue(his.startsWith("15,2,"));
		// With both ends set, the main page opens the route list by itself.
		assertTrue(AppHost.runUntilShown(TKYRouteListActivity.class, 20000) != null);

		tap(at(ginza), 400);
		main.findViewById(R.id.main_map_popview_station_info).performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(TKYStationActivity.class.getName(), intent.getComponent().getClassName());
		// Station info opens TKYStationActivity with the station id under KEY_STATION_ID.
		assertEquals(15, intent.getIntExtra("KEY_STATION_ID", 0));
	}

	@Test
	public void startAndEndAreNeverTheSameStation() throws Exception {
		Station yurakucho = metro.stations.get(2), ginza = metro.stations.get(15);
		app.setStartStation(yurakucho, null, 0, 0);
		app.setEndStation(ginza, null, 0, 0);
		tap(at(ginza), 400);
		main.findViewById(R.id.main_map_popview_start).performClick();
		assertSame(ginza, app.startStation);
		// Making the current end the start clears the end, and the reverse below clears the start.
		assertNull(app.endStation);
		tap(at(ginza), 400);
		main.findViewById(R.id.main_map_popview_end).performClick();
		assertSame(ginza, app.endStation);
		assertNull(app.startStation);
	}

	@Test
	public void titleBarShowsTheEndsAndClearsThem() throws Exception {
		TextView start = (TextView) main.findViewById(R.id.title_search_start), end = (TextView) main.findViewById(R.id.title_search_end);
		View search = main.findViewById(R.id.title_search_start_search);
		assertEquals("起点", start.getText().toString());
		assertEquals("终点", end.getText().toString());
		// The placeholder text is grey, and a chosen station's name is drawn in dark grey.
		assertEquals(0xFFAAAAAA, start.getCurrentTextColor());
		assertEquals(View.VISIBLE, search.getVisibility());

		Station ginza = metro.stations.get(15);
		tap(at(ginza), 400);
		main.findViewById(R.id.main_map_popview_start).performClick();
		assertEquals("银座", start.getText().toString());
		assertEquals(0xFF333333, start.getCurrentTextColor());
		assertEquals(0xFFAAAAAA, end.getCurrentTextColor());
		// The search icon is hidden while a start is set and comes back once it is cleared.
		assertEquals(View.GONE, search.getVisibility());
		assertTrue(drawn().contains("cm_main_map_pin_start"));

		main.findViewById(R.id.title_search_start_clear).performClick();
		assertNull(app.startStation);
		assertEquals("起点", start.getText().toString());
		assertEquals(View.VISIBLE, search.getVisibility());
		assertFalse(drawn().contains("cm_main_map_pin_start"));

		((View) start.getParent()).performClick();
		assertEquals(TKYSelectStationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	private ShadowLocationManager locate(boolean enabled) {
		ShadowLocationManager locationManager = shadowOf((LocationManager) main.getSystemService(Context.LOCATION_SERVICE));
		// Only GPS is switched, and network is kept off, so each case depends on GPS alone.
		locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, enabled);
		locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		main.findViewById(R.id.main_locate).performClick();
		// The click shows the locating toast at once, before any fix arrives.
		assertEquals("定位中......", ShadowToast.getTextOfLatestToast());
		return locationManager;
	}

	private static Location location(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	private static String alert() {
		shadowOf(Looper.getMainLooper()).idle();
		// Returns null when no alert has been shown since the last reset.
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null : shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void locateInTokyoPopsTheNearestStation() throws Exception {
		// A fix in central Tokyo pops the nearest station, 有乐町.
		locate(true).simulateLocation(location(35.6749, 139.7635));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		assertEquals("有乐町", popped());
	}

	@Test
	public void locateOutsideTokyoWithoutProviderOrFixAlertsOrToasts() throws Exception {
		// A fix outside Tokyo raises an alert instead of popping a station.
		locate(true).simulateLocation(location(31.23, 121.47));
		assertEquals("您当前不在东京！", alert());
		assertNull(popped());
		// Resetting clears that alert, so the final check sees only the new one.
		ShadowAlertDialog.reset();

		locate(true);
		// With no fix arriving, the locating toast still stands at 19 s and the failure toast has
		// appeared by 21 s.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
		assertEquals("定位中......", ShadowToast.getTextOfLatestToast());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("定位失败，请重试", ShadowToast.getTextOfLatestToast());

		// With GPS disabled, an alert asking to turn on location appears straight after the click.
		locate(false);
		assertEquals("请开启手机位置服务并允许本程序获取位置信息", alert());
	}
}
