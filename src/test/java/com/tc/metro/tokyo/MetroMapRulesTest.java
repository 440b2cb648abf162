/*
 * Checks the station hit test, the city bounds and the nearest-station search on the data the app
 * loads at launch.
 */
package com.tc.metro.tokyo;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.tc.metro.tokyo.TKYData.Metro.Station;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules under the map page's taps and locate, on the shipped data. */
@RunWith(RobolectricTestRunner.class)
public class MetroMapRulesTest {

	private TKYData.Metro metro;

	@Before
	public void load() throws Exception {
		// The metro is read only after launch, so the tests use the instance the app holds.
		TKYData.getInstance().refreshMetroData();
		AppHost.launch();
		metro = TKYData.getInstance().getMetro();
	}

	@Test
	public void aStationIsHitOnItsDotAndOnItsLabelEdgesIncluded() {
		// 东京: dot centre (660, 330) size 14, label at (669, 322) size 30 x 16, all doubled
		Station tokyo = metro.stations.get(1);
		// Doubled, the dot is the box 1306..1334 by 646..674 and the label 1338..1398 by 644..676;
		// the probes pair a corner inside with a pixel just outside.
		assertTrue(tokyo.isPointWithin(1306, 646));
		assertTrue(tokyo.isPointWithin(1334, 674));
		assertFalse(tokyo.isPointWithin(1305, 660));
		assertFalse(tokyo.isPointWithin(1320, 675));
		assertTrue(tokyo.isPointWithin(1338, 644));
		assertTrue(tokyo.isPointWithin(1398, 676));
		assertTrue(tokyo.isPointWithinRectangle(1398, 676));
		assertFalse(tokyo.isPointWithinDot(1398, 676));
		assertFalse(tokyo.isPointWithin(1399, 660));
		assertFalse(tokyo.isPointWithin(1360, 677));
		// x 1336 falls in the gap between dot and label, so it hits neither.
		assertFalse(tokyo.isPointWithin(1336, 660));
	}

	@Test
	public void theCityIsTheSpanAroundItsCentreEdgesIncluded() {
		double south = metro.googleCenterLat - metro.googleSpanLat / 2, north = metro.googleCenterLat + metro.googleSpanLat / 2;
		double west = metro.googleCenterLong - metro.googleSpanLong / 2, east = metro.googleCenterLong + metro.googleSpanLong / 2;
		assertTrue(metro.isLoactionInThisCity(south, west));
		assertTrue(metro.isLoactionInThisCity(north, east));
		// One coordinate 1e-9 outside is enough to reject, the other held fixed.
		assertFalse(metro.isLoactionInThisCity(south - 1e-9, 139.76));
		assertFalse(metro.isLoactionInThisCity(north + 1e-9, 139.76));
		assertFalse(metro.isLoactionInThisCity(35.68, west - 1e-9));
		assertFalse(metro.isLoactionInThisCity(35.68, east + 1e-9));
	}

	@Test
	public void theNearestStationIsTheClosestOne() {
		for (Station station : metro.stations.values()) {
			// A point 0.0004 degrees north and west of every station still resolves to that
			// station.
			assertSame(station, metro.getNearestStation(station.stationLat + 0.0004, station.stationLong - 0.0004));
		}
		// nearer to 有乐町 (35.6751, 139.7630) than to 银座 (35.6717, 139.7650)
		assertSame(metro.stations.get(2), metro.getNearestStation(35.6736, 139.7639));
		// The two probes mirror each other: in plain degree differences the squared distances are
		// 3.06e-6 to 有乐町 and 4.82e-6 to 银座 for the first, and the reverse for the second.
		assertSame(metro.stations.get(15), metro.getNearestStation(35.6732, 139.7641));
	}
}
