/*
 * Checks the metro queries on the data as the launcher's cover unzips it: fares, nearest station
 * and exit, station flags, line order, edge times, train times in minutes, and loading with
 * damaged optional data. Each test rebuilds that state through metro().
 */
package com.tc.metro.tokyo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import com.tc.metro.tokyo.activity.TKYCoverActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The queries on TKYData.Metro, on the shipped data. */
@RunWith(RobolectricTestRunner.class)
public class TKYDataTest {

	/** The data as the app has it once the launcher's cover has unzipped it and asked for the main page. */
	private static TKYData.Metro metro() throws Exception {
		Robolectric.buildActivity(TKYCoverActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
		// Waits only until the cover asks for the next activity, which is not started; the data is
		// then read from the TKYData singleton.
		AppHost.runUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null, 30000);
		return TKYData.getInstance().getMetro();
	}

	@Test
	public void faresNearestStationAndExitRandomStation() throws Exception {
		TKYData.Metro metro = metro();
		// This fare pair is the same in both directions.
		assertArrayEquals(new float[] { 150, 146 }, metro.getRates(1, 2), 0);
		assertArrayEquals(new float[] { 150, 146 }, metro.getRates(2, 1), 0);
		assertArrayEquals(new float[] { 670, 659 }, metro.getRates(27, 1), 0);
		assertNull(metro.getRates(2, 15)); // the walking transfer has no fare
		assertNull(metro.getRates(1, 1)); // no row
		assertEquals("银座", metro.getNearestStation(35.6703, 139.7644).stationName);
		// Station 1's nearest exit changes with the point.
		assertEquals("八重洲中央口", metro.stations.get(1).getNearestExit(35.6813, 139.7690).exitName);
		assertEquals("丸之内北口", metro.stations.get(1).getNearestExit(35.69, 139.76).exitName);
		assertTrue(metro.stations.containsValue(metro.getRandomStation()));
	}

	@Test
	public void transferAirportAndToiletStations() throws Exception {
		// TreeSets sort the ids, so the lists compare in ascending order whatever the station
		// map's order.
		TreeSet<Integer> transfer = new TreeSet<Integer>(), airport = new TreeSet<Integer>(), toilet = new TreeSet<Integer>();
		for (TKYData.Metro.Station station : metro().stations.values()) {
			if (station.isTransfer()) {
				transfer.add(station.stationId);
			}
			if (station.isJustAirport()) {
				airport.add(station.stationId);
			}
			if (station.hasToilet()) {
				toilet.add(station.stationId);
			}
		}
		// 有乐町 (2) reaches 银座 (15) only on foot: no transfer station
		assertEquals(Arrays.asList(1, 3, 4, 6, 8, 9, 10, 12, 14, 15), new ArrayList<Integer>(transfer));
		// 滨松町 (4) is on the monorail and the Yamanote line: not just airport
		assertEquals(Arrays.asList(24, 25, 26, 27), new ArrayList<Integer>(airport));
		assertEquals(Arrays.asList(1, 6, 8, 17, 27), new ArrayList<Integer>(toilet));
	}

	@Test
	public void lineOrderEdgesAndAirportPenalty() throws Exception {
		TKYData.Metro metro = metro();
		List<String> names = new ArrayList<String>();
		for (TKYData.Metro.Line line : metro.getLineArray()) {
			names.add(line.lineName);
		}
		assertEquals(Arrays.asList("山手线", "银座线", "丸之内线", "东京单轨电车"), names);
		assertEquals("浅草", metro.lines.get(2).getEndStation().stationName);
		// EdgeKey is an inner class of Metro, hence metro.new; it is built from two node ids.
		TKYData.Metro.Edge airport = metro.edges.get(metro.new EdgeKey(401, 402));
		// The stored time carries 65535 on top of the 5-minute ride; getRealTime takes it off
		// again.
		assertEquals(5 + 65535, airport.time);
		assertEquals(5, airport.getRealTime());
		TKYData.Metro.Edge toAirport = metro.edges.get(metro.new EdgeKey(104, 401));
		// The step onto that edge carries no such offset and is a transfer.
		assertEquals(5, toAirport.time);
		assertTrue(toAirport.isTransfer);
		TKYData.Metro.Edge walk = metro.edges.get(metro.new EdgeKey(102, 306));
		// A walking link is stored as a 5-minute transfer edge.
		assertTrue(walk.isTransfer && walk.time == 5);
	}

	@Test
	public void trainTimesAcrossMidnight() throws Exception {
		TKYData.Metro.LineStationDest dest = metro().stations.get(1).stationLineStationDests.get(0);
		// Times are minutes after midnight: 05:18 is 318.
		assertEquals(5 * 60 + 18, dest.firstMetroTimeInt);
		assertEquals(24 * 60 + 72, dest.lastMetroTimeInt); // 01:12 the next day
		assertEquals("01:12", dest.timeInt2String(dest.lastMetroTimeInt));
		// With true, 23:40 gives 1420; with false, 00:30 gives 30 and prints back unchanged.
		assertEquals(23 * 60 + 40, dest.timeString2Int("23:40", true));
		assertEquals(30, dest.timeString2Int("00:30", false));
		assertEquals("00:30", dest.timeInt2String(30));
		// A blank time falls back to 22:00 (1320) with true and 05:00 (300) with false.
		assertEquals(22 * 60, dest.timeString2Int("    ", true));
		assertEquals(5 * 60, dest.timeString2Int("    ", false));
	}

	@Test
	public void aFailedPoiReadOrATileEntryWithoutExtensionStillLoadsTheMetro() throws Exception {
		// metro() runs first so the files exist before they are damaged.
		metro();
		SQLiteDatabase db = SQLiteDatabase.openDatabase(TKYData.TKY_METRO_ROOT + "Metro.sqlite", null, SQLiteDatabase.OPEN_READWRITE);
		// Without the POIS table the metro still loads, and exits get empty POI lists.
		db.execSQL("DROP TABLE POIS");
		db.close();
		// mkdir must succeed, so Tiles/cache did not exist before; it adds an entry with no
		// extension.
		assertTrue(new File(TKYData.TKY_METRO_ROOT + "Tiles/cache").mkdir());
		TKYData.getInstance().refreshMetroData();
		TKYData.Metro metro = TKYData.getInstance().getMetro();
		assertNotNull(metro);
		assertEquals(27, metro.stations.size());
		assertEquals(0, metro.stations.get(1).getNearestExit(35.6813, 139.7690).pois.size());
		// With that entry present, isTileJpgOrPng reads false.
		assertTrue(!metro.isTileJpgOrPng);
	}
}
