/*
 * Runs the main screen on the database unpacked by the launcher. One test checks the loaded metro
 * and which slide page shows. The other overwrites Metro.sqlite with text and expects the main
 * screen to show a toast and finish. Both call refreshMetroData before the screen starts, so
 * TKYData reads whatever file is on disk at that moment.
 */
package com.tc.metro.tokyo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.tc.metro.tokyo.AppHost;
import com.tc.metro.tokyo.TKYData;
import com.tc.metro.tokyo.fragment.TKYMainFragment;
import com.tc.view.TCSlideFragment;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The main screen loads the metro from the shipped database and shows the map page. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	@Test
	public void loadsTheMetroAndShowsTheMapPage() throws Exception {
		TKYData.getInstance().refreshMetroData();
		TKYMainActivity main = AppHost.launch();
		// The condition is never true, so this just runs the app's pending work for the whole
		// limit.
		AppHost.runUntil(() -> false, 500);
		TKYData.Metro metro = TKYData.getInstance().getMetro();
		assertNotNull(metro);
		assertEquals("东京", metro.cityName);
		// Lower bounds only, so adding stations or lines to the data keeps the test passing.
		assertTrue(metro.stations.size() > 20 && metro.lines.size() >= 3);
		TCSlideFragment slide = (TCSlideFragment) main.getFragmentManager().findFragmentById(com.tc.metro.tokyo.R.id.main_tcslideview);
		// Index 0 is the page itself. TKYMainActivityTest shows -1 for the open menu and 1 for the
		// right panel.
		assertEquals(0, slide.getCurrentShowingIndex());
		assertTrue(slide.getChildFragmentManager().getFragments().stream().anyMatch(f -> f instanceof TKYMainFragment));
	}

	@Test
	public void aDatabaseThatCannotLoadGivesTheToastAndExits() throws Exception {
		// A full launch first unpacks the data, so the file written next replaces a real database.
		AppHost.launch().finish();
		FileOutputStream out = new FileOutputStream(TKYData.TKY_METRO_ROOT + "Metro.sqlite");
		out.write("not a database".getBytes());
		out.close();
		// The reload is needed here; otherwise TKYData could keep the metro it loaded from the
		// good file.
		TKYData.getInstance().refreshMetroData();
		// Built directly, without the cover, so nothing unpacks the data again over the broken
		// file.
		final TKYMainActivity main = Robolectric.buildActivity(TKYMainActivity.class).setup().get();
		AppHost.runUntil(() -> main.isFinishing(), 10000);
		assertTrue(main.isFinishing());
		assertEquals("操累！数据库读取失败！", ShadowToast.getTextOfLatestToast());
	}
}
