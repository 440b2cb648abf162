/*
 * Exercises the station-selection screen reached from the main page's title bar: picking both ends
 * from a filtered list, swapping them, the checks made by the go button, the favourites picker and
 * clearing history. Before each test the cover activity is started as a launcher, the main
 * activity it starts is built, and the user database file is deleted, so only the records a test
 * inserts exist. open() clicks the title's start area and takes the selection activity that
 * starts. rows(), pick(), fields() and go() read and drive its list, its two input fields and its
 * action-bar button.
 */
package com.tc.metro.tokyo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.tc.metro.tokyo.AppHost;
import com.tc.metro.tokyo.R;
import com.tc.metro.tokyo.TKYApplication;
import com.tc.metro.tokyo.TKYData;
import com.tc.metro.tokyo.fragment.TKYRightFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Station selection and the favourites picker, opened from the main page's title bar. */
@RunWith(RobolectricTestRunner.class)
public class TKYSelectStationActivityTest {

	/**
	 * The application holds the chosen start and end stations and is the context passed to the
	 * history and favourite store.
	 */
	private TKYApplication app;
	private ActivityController<TKYMainActivity> main;
	private TKYSelectStationActivity select;
	private EditText start, end;

	@Before
	public void launch() throws Exception {
		// The cover activity starts the main activity on its own after a delay, hence the wait of
		// up to 30000 ms for a started activity.
		Robolectric.buildActivity(TKYCoverActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		app = (TKYApplication) RuntimeEnvironment.getApplication();
		AppHost.runUntil(() -> shadowOf(app).peekNextStartedActivity() != null, 30000);
		main = Robolectric.buildActivity(TKYMainActivity.class, shadowOf(app).getNextStartedActivity()).setup();
		AppHost.runUntil(() -> main.get().findViewById(R.id.title_search_start) != null, 10000);
		// Deleting the file empties stored history and favourites, so each test sees only the
		// records it inserts itself.
		new File(TKYData.CM_USER_DB_ROOT).delete();
	}

	private void open() throws Exception {
		((View) main.get().findViewById(R.id.title_search_start).getParent()).performClick();
		select = (TKYSelectStationActivity) AppHost.startNext();
		start = (EditText) select.findViewById(R.id.activity_select_station_input_start);
		end = (EditText) select.findViewById(R.id.activity_select_station_input_end);
	}

	private String rows() {
		// Idling first lets filtering started by a text change finish, so the adapter reflects the
		// latest input.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) select.findViewById(R.id.activity_select_station_list);
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Texts of all rows go into one flat list, so a row holding several texts adds several
			// entries.
			AppHost.collectTexts(list.getAdapter().getView(i, null, list), texts);
		}
		return texts.toString();
	}

	private void pick(EditText field, String typed, int row) {
		// Focus is requested first because the row picked from the list is written into the
		// focused field.
		field.requestFocus();
		field.setText(typed);
		// The returned texts are discarded; rows() is called only so the list is filtered before
		// the click.
		rows();
		shadowOf((ListView) select.findViewById(R.id.activity_select_station_list)).performItemClick(row);
	}

	private String fields() {
		return start.getText() + "|" + end.getText();
	}

	private String go() {
		select.getTCActionBar().tc_action_bar_right_text.performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		// Resetting clears the latest dialog, so the next call sees only an alert raised by its
		// own click.
		ShadowAlertDialog.reset();
		// Null means no alert is showing, which is the case when the route was accepted.
		return alert == null || !alert.isShowing() ? null : shadowOf(alert).getMessage().toString();
	}

	private TKYFavoriteListActivity pickFavourite(int bookmark) throws Exception {
		select.findViewById(bookmark).performClick();
		// The bookmark starts the favourites list for a result; it is built from that intent, its
		// first row is clicked and the result is fed back to the selection screen.
		ShadowActivity.IntentForResult asked = shadowOf(select).getNextStartedActivityForResult();
		TKYFavoriteListActivity favourites = Robolectric.buildActivity(TKYFavoriteListActivity.class, asked.intent).setup().get();
		shadowOf((ListView) favourites.findViewById(R.id.favorite_listview)).performItemClick(0);
		assertTrue(favourites.isFinishing());
		shadowOf(select).receiveResult(asked.intent, shadowOf(favourites).getResultCode(), shadowOf(favourites).getResultIntent());
		return favourites;
	}

	@Test
	public void picksBothEndsAndGoStoresTheRouteAndHistory() throws Exception {
		// With one station seeded into history, the unfiltered list shows it as 新桥.
		TKYRightFragment.insertStationIntoHis(app, 3);
		open();
		assertEquals("[新桥]", rows());
		pick(start, "xinsu", 0);
		pick(end, "皇居", 0);
		assertEquals("新宿|东京", fields());
		// The exchange button swaps the two fields.
		select.findViewById(R.id.activity_select_station_exchange).performClick();
		assertEquals("东京|新宿", fields());
		assertEquals(null, go());
		assertTrue(select.isFinishing());
		assertEquals("东京 新宿", app.startStation.stationName + " " + app.endStation.stationName);
		// The single seeded record grows to three after a successful go.
		assertEquals(3, TKYRightFragment.getHisStaion(app).size());
		// back on the main page: the title shows the route and its plans are asked for
		main.pause().resume();
		assertEquals("东京", ((TextView) main.get().findViewById(R.id.title_search_start)).getText().toString());
		// With both ends set, the main page opens the route list by itself.
		assertNotNull(AppHost.runUntilShown(TKYRouteListActivity.class, 20000));
	}

	@Test
	public void favouritePickerShowsItsEmptyViewThenReturnsThePick() throws Exception {
		open();
		select.findViewById(R.id.activity_select_station_input_start_bookmark).performClick();
		TKYFavoriteListActivity favourites = (TKYFavoriteListActivity) AppHost.startNext();
		// Nothing is stored yet, so the favourites list shows its empty view.
		assertEquals(View.VISIBLE, favourites.findViewById(R.id.favorite_listview_empty).getVisibility());
		TKYRightFragment.setStationFav(app, 15);
		// A history record is not a favourite, so the picker below lists one row only.
		TKYRightFragment.insertStationIntoHis(app, 17);
		favourites = pickFavourite(R.id.activity_select_station_input_start_bookmark);
		assertEquals(1, ((ListView) favourites.findViewById(R.id.favorite_listview)).getAdapter().getCount());
		assertEquals("银座|", fields());
	}

	@Test
	public void goChecksStartEndAndSameStation() throws Exception {
		open();
		// The start is checked before the end, so an empty start reports the start message first.
		assertEquals("请选择列表上的地址作为起点", go());
		pick(start, "dj", 0);
		assertEquals("请选择列表上的地址作为终点", go());
		// a pick equal to the other end empties that end, also through a place at that station
		pick(end, "dongjing", 0);
		// Picking 东京 for the end while the start is 东京 empties the start field.
		assertEquals("|东京", fields());
		pick(start, "皇居", 0);
		assertEquals("东京|", fields());
		// a favourite is taken as it is, so 出发 catches the same station
		TKYRightFragment.setStationFav(app, 1);
		pickFavourite(R.id.activity_select_station_input_end_bookmark);
		assertEquals("东京|东京", fields());
		// The same station at both ends is refused, the screen stays open and nothing is written
		// to history.
		assertEquals("起点和终点不能设置为同一站哦", go());
		assertFalse(select.isFinishing());
		assertEquals(0, TKYRightFragment.getHisStaion(app).size());
	}

	@Test
	public void filterMatchesNamePinYinInitialsAndPlacesInLowercaseThenHistoryIsCleared() throws Exception {
		// A history record saved under its own name, with a station id and coordinates, is listed
		// by that name.
		TKYRightFragment.insertStationIntoHis(app, "有乐町站前", 2, 35.67, 139.76);
		open();
		assertEquals("[有乐町站前]", rows());
		start.setText("新宿");
		// One input can match a station and several places, each place row carrying its station's
		// name.
		assertEquals("[新宿, 新宿, 伊势丹新宿店, 新宿, 新宿高岛屋, 新宿, 新宿御苑]", rows());
		// Uppercase input still matches, since matching is done in lowercase; XINQ matches the
		// pinyin and cbjf the initials.
		start.setText("XINQ");
		assertEquals("[新桥]", rows());
		start.setText("cbjf");
		assertEquals("[赤坂见附]", rows());
		start.setText("Ginza Six");
		assertEquals("[银座, GINZA SIX]", rows());
		// An empty filter shows the history again.
		start.setText("");
		assertEquals("[有乐町站前]", rows());
		select.findViewById(R.id.activity_select_station_clear).performClick();
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认清空历史记录？", shadowOf(alert).getMessage().toString());
		// Confirming the dialog empties both the list and the stored history.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals("[]", rows());
		assertEquals(0, TKYRightFragment.getHisStaion(app).size());
	}
}
