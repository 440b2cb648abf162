/*
 * Drives the multi-search screen that the main page's search button opens, from the click all the
 * way to the map. The main activity's click is captured as a request for a result, and the search
 * activity is built from that same intent. Keywords typed into its field fill a list of matching
 * stations and places. Clicking a row finishes the search with a station id, which is handed back
 * to the main page so it can pop that station on its map.
 */
package com.tc.metro.tokyo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.tc.metro.tokyo.AppHost;
import com.tc.metro.tokyo.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The main page's 搜索 finds stations and places; the pick is popped on the map. */
@RunWith(RobolectricTestRunner.class)
public class TKYMultiSearchActivityTest {

	/**
	 * Gathers every text under the view through AppHost.collectTexts and prints them as one
	 * bracketed list.
	 */
	private static String texts(View view) {
		List<String> texts = new ArrayList<String>();
		AppHost.collectTexts(view, texts);
		return texts.toString();
	}

	private static String search(TKYMultiSearchActivity search, String keyword) {
		((EditText) search.findViewById(R.id.title_multisearch_et)).setText(keyword);
		// Typing starts the filtering, and idling the main looper lets it finish before the
		// adapter is read.
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = (ListView) search.findViewById(R.id.multi_search_listview);
		// Each row prints as its own bracketed list, so "[浅草][浅草寺, 浅草]" is two rows: a station,
		// then a place followed by its station.
		String rows = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows += texts(list.getAdapter().getView(i, null, list));
		}
		return rows;
	}

	@Test
	public void findsStationsAndPlacesAndThePickIsPoppedOnTheMap() throws Exception {
		TKYMainActivity main = AppHost.launch();
		AppHost.runUntil(() -> main.findViewById(R.id.main_search) != null, 10000);
		// 浅草 is checked to be absent before the pick, so the final check proves it came through
		// the returned result.
		assertTrue(!texts(main.getWindow().getDecorView()).contains("浅草"));
		main.findViewById(R.id.main_search).performClick();
		ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
		TKYMultiSearchActivity search = Robolectric.buildActivity(TKYMultiSearchActivity.class, asked.intent).setup().get();
		// Pinyin, a Japanese name and mixed-case Latin input each reach their match.
		assertEquals("[新宿]", search(search, "XinSu"));
		assertEquals("[东京]", search(search, "東京"));
		assertEquals("[GINZA SIX, 银座]", search(search, "ginza"));
		assertEquals("[浅草][浅草寺, 浅草]", search(search, "浅草"));
		// Row 1 is the place 浅草寺, and choosing it returns the station id 17 under
		// KET_STATION_RESULT.
		shadowOf((ListView) search.findViewById(R.id.multi_search_listview)).performItemClick(1);
		assertTrue(search.isFinishing());
		assertEquals(17, shadowOf(search).getResultIntent().getIntExtra(TKYMultiSearchActivity.KET_STATION_RESULT, 0));
		// The result is delivered by hand with the original request intent, then the looper is
		// idled so the main page can act on it.
		shadowOf(main).receiveResult(asked.intent, shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(texts(main.getWindow().getDecorView()).contains("浅草"));
	}
}
