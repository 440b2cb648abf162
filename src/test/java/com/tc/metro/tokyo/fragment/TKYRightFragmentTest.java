/*
 * Covers the right panel's favourites and history tabs, and the records stored through
 * TKYRightFragment's static methods. Each test launches the main activity, waits for its fragment
 * container and deletes the user database file. Records are then written through setStationFav,
 * insertStationIntoHis and insertRouteIntoHis before the panel is opened. show() switches tabs and
 * prints the empty text and every row, joining a row's texts with "-" so a route reads start-end.
 * tag() builds a fresh row view, so its favourite tag reflects what is stored.
 */
package com.tc.metro.tokyo.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.tc.metro.tokyo.AppHost;
import com.tc.metro.tokyo.R;
import com.tc.metro.tokyo.TKYApplication;
import com.tc.metro.tokyo.TKYData;
import com.tc.metro.tokyo.activity.TKYMainActivity;
import com.tc.metro.tokyo.activity.TKYRouteListActivity;
import com.tc.metro.tokyo.activity.TKYStationActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The right panel's favourites and history, and the stored records it rests on. */
@RunWith(RobolectricTestRunner.class)
public class TKYRightFragmentTest {

	private TKYApplication app;
	private TKYMainActivity main;
	private ListView list;

	@Before
	public void launch() throws Exception {
		app = (TKYApplication) RuntimeEnvironment.getApplication();
		main = AppHost.launch();
		AppHost.runUntil(() -> main.findViewById(R.id.main_fragment_container) != null, 10000);
		new File(TKYData.CM_USER_DB_ROOT).delete();
	}

	private void openPanel() {
		((View) main.findViewById(R.id.main_fragment_container).getParent().getParent()).findViewById(R.id.tc_action_bar_right_btn).performClick();
		list = (ListView) main.findViewById(R.id.cm_right_listview);
	}

	/** The empty text or the rows' texts of the tab. */
	private String show(int tab) {
		main.findViewById(tab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		List<String> texts = new ArrayList<String>();
		// The empty text shows up only when the tab has no rows, as the expected strings show.
		AppHost.collectTexts(main.findViewById(R.id.cm_right_empty), texts);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			List<String> row = new ArrayList<String>();
			AppHost.collectTexts(list.getAdapter().getView(i, null, list), row);
			texts.add(String.join("-", row));
		}
		return texts.toString();
	}

	private View tag(int row) {
		// The tag comes from a newly built row, so clicking it acts on whatever the tab lists at
		// that row.
		return list.getAdapter().getView(row, null, list).findViewById(R.id.right_item_fav_tag);
	}

	@Test
	public void listsFavouritesAndHistoryOpensEntriesAndClearsHistory() throws Exception {
		TKYRightFragment.setStationFav(app, 3);
		TKYRightFragment.insertStationIntoHis(app, 5);
		TKYRightFragment.insertRouteIntoHis(app, false, 1, 8, 0, 0, 0, 0, null, null);
		openPanel();
		assertEquals("[新桥]", show(R.id.cm_right_favorite));
		// History is newest first: the route, inserted after the station, leads.
		assertEquals("[东京-新宿, 品川]", show(R.id.cm_right_history));
		shadowOf(list).performItemClick(1);
		Intent station = shadowOf(app).getNextStartedActivity();
		// A history station row opens the station page with KEY_IS_COMING_FROM_HIS set to true.
		assertEquals(TKYStationActivity.class.getName() + " 5 true", station.getComponent().getClassName() + " "
				+ station.getIntExtra("KEY_STATION_ID", 0) + " " + station.getBooleanExtra("KEY_IS_COMING_FROM_HIS", false));
		shadowOf(list).performItemClick(0);
		// A history route row restores both ends and the route mode stored with it, here false.
		assertEquals("东京 新宿 false", app.startStation.stationName + " " + app.endStation.stationName + " " + app.djisktraModeMoreEffectOrLessExchange);
		assertTrue(AppHost.runUntilShown(TKYRouteListActivity.class, 20000).getIntent().getBooleanExtra("KEY_IS_COMING_FROM_HIS", false));
		main.findViewById(R.id.cm_right_clear).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认清空历史记录？", shadowOf(alert).getMessage().toString());
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("[暂无历史记录]", show(R.id.cm_right_history));
		// Clearing history leaves favourites untouched.
		assertEquals("[新桥]", show(R.id.cm_right_favorite));
	}

	@Test
	public void favouriteTagTurnsStationsAndRoutesOnAndOff() throws Exception {
		TKYRightFragment.insertStationIntoHis(app, 5);
		TKYRightFragment.insertRouteIntoHis(app, true, 1, 8, 0, 0, 0, 0, null, null);
		openPanel();
		show(R.id.cm_right_history);
		// Row 0 is the route and row 1 the station; the favourites list puts the later-tagged
		// station first.
		tag(0).performClick();
		tag(1).performClick();
		assertEquals("[品川, 东京-新宿]", show(R.id.cm_right_favorite));
		assertTrue(tag(0).isSelected() && tag(1).isSelected());
		// The tab now shown is favourites, and its rows shift after each removal, so two clicks on
		// row 0 remove both entries.
		tag(0).performClick();
		tag(0).performClick();
		assertEquals("[暂无收藏]", show(R.id.cm_right_favorite));
		// Removing favourites does not touch history.
		assertEquals("[东京-新宿, 品川]", show(R.id.cm_right_history));
	}

	@Test
	public void historyKeepsOneNewestRecordOfEachStationAndRoute() throws Exception {
		TKYRightFragment.insertStationIntoHis(app, 5);
		TKYRightFragment.insertRouteIntoHis(app, true, 1, 8, 0, 0, 0, 0, null, null);
		TKYRightFragment.insertStationIntoHis(app, 2);
		TKYRightFragment.insertStationIntoHis(app, "品川站前", 5, 35.6, 139.7);
		TKYRightFragment.insertRouteIntoHis(app, true, 1, 8, 0, 0, 0, 0, "东京站", null);
		TKYRightFragment.insertRouteIntoHis(app, true, 8, 1, 0, 0, 0, 0, null, null);
		TKYRightFragment.setStationFav(app, 2);
		// Marking the same station twice still leaves one favourite.
		TKYRightFragment.setStationFav(app, 2);
		openPanel();
		// A record replaces an older one for the same station, or the same start and end in order.
		// So 品川站前 replaces station 5 and 东京站-新宿 replaces the first route, while 8 to 1 is a new
		// route.
		assertEquals("[新宿-东京, 东京站-新宿, 品川站前, 有乐町]", show(R.id.cm_right_history));
		assertEquals("[有乐町]", show(R.id.cm_right_favorite));
	}
}
