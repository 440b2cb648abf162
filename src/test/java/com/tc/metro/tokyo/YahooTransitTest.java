/*
 * Checks the transit search URL builder and the result page parser against live search pages. The
 * tests build URLs through YahooTransit's getSearchUrl, reached by reflection, and run searches
 * through searchTransit with a callback. Each search waits on AppHost.runUntil and then reads the
 * parsed SearchResult. Every search uses one fixed time in the Japan time zone, so times, fares
 * and the order of plans can be compared as exact strings. A route is a list of SearchResultLine
 * and SearchResultWalk elements, and neighbouring elements share their boundary station.
 */
package com.tc.metro.tokyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.tc.metro.tokyo.YahooTransit.SearchResult;
import com.tc.metro.tokyo.YahooTransit.SearchResult.SearchResultRoute;
import com.tc.metro.tokyo.YahooTransit.SearchResult.SearchResultRoute.SearchResultLine;
import com.tc.metro.tokyo.YahooTransit.SearchResult.SearchResultRoute.SearchResultStation;
import com.tc.metro.tokyo.YahooTransit.SearchResult.SearchResultRoute.SearchResultWalk;
import com.tc.net.TCNetUtil;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The transit search URL and the result page parser, on pages that the transit stand-in makes. */
@RunWith(RobolectricTestRunner.class)
public class YahooTransitTest {

	/**
	 * Sets year, month, day, hour and minute in YahooTransit.JAPAN_TIME_ZONE. Seconds and
	 * milliseconds keep the current clock's values, because the five-argument Calendar.set leaves
	 * them alone. The URL only carries fields down to the minute, so they do not change any
	 * result.
	 */
	private static Calendar at(int hour, int minute) {
		Calendar calendar = Calendar.getInstance(YahooTransit.JAPAN_TIME_ZONE);
		calendar.set(2026, Calendar.MARCH, 4, hour, minute);
		return calendar;
	}

	/**
	 * The method is invoked with a null receiver, so getSearchUrl must be static. setAccessible
	 * lets the call go through whatever access level it has. The ticket type and search type are
	 * fixed to the normal ticket and search by time.
	 */
	private static String url(String from, String to, Calendar calendar) throws Exception {
		Method method = YahooTransit.class.getDeclaredMethod("getSearchUrl", String.class, String.class, Calendar.class, String.class, int.class);
		method.setAccessible(true);
		return (String) method.invoke(null, from, to, calendar, YahooTransit.TICKET_TYPE_NORMAL, YahooTransit.SEARCH_TYPE_TIME);
	}

	/** Wednesday 2026-03-04 12:00 in Japan. */
	private static SearchResultRoute[] search(String from, String to) throws Exception {
		// A one-slot array lets the lambda store a result in a local variable. The slot stays null
		// until the callback runs. On failure it holds the string "failed", so the cast below
		// throws ClassCastException and that failure shows at the cast.
		final Object[] result = new Object[1];
		YahooTransit.searchTransit(from, to, at(12, 0), (status, object) -> result[0] = status ? object : "failed");
		// If the limit passes with no callback, result[0] stays null and reading .routes throws a
		// NullPointerException.
		AppHost.runUntil(() -> result[0] != null, 20000);
		return ((SearchResult) result[0]).routes;
	}

	@Test
	public void searchUrlSendsTheJapaneseDateAndTimeInTwoDigitFields() throws Exception {
		// Month 3 and day 4 are sent zero-padded as 03 and 04, and hour 8 as 08. Minute 5 is split
		// into a tens digit and a units digit, giving m1=0 and m2=5. For 12:37 the same rule would
		// give hh=12, m1=3, m2=7.
		assertEquals("http://transit.yahoo.co.jp/search/result?from=東京&to=神田&y=2026&m=03&d=04&hh=08&m1=0&m2=5&ticket=normal&s=0",
				url("東京", "神田", at(8, 5)));
	}

	/**
	 * Joins name, arrival and departure with spaces, so a missing time prints as "null". The
	 * expected strings below depend on that.
	 */
	private static String st(SearchResultStation station) {
		return station.stationName + " " + station.arrivalTime + " " + station.departureTime;
	}

	@Test
	public void aRouteOfOneLineEndsWithItsArrivalAndTheSectionFareGoesToItsFirstStation() throws Exception {
		SearchResultRoute[] routes = search("東京", "神田");
		SearchResultRoute route = routes[0];
		// The result holds the plan's departure and arrival times, its duration, transfer count,
		// fare and distance, and a single element for the one line ridden.
		assertEquals("[12:00, 12:02] 2分钟 0次 ￥150 1.2km 1", Arrays.toString(route.times) + " " + route.duration + " "
				+ route.transferCount + " " + route.fare + " " + route.distance + " " + route.routeElements.size());
		SearchResultLine line = (SearchResultLine) route.routeElements.get(0);
		// In a one-line route, the first station has only a departure, marked 発, and carries the
		// section fare. The last station has only an arrival, marked 着. The platform is absent.
		assertEquals("山手线 内环 null 東京 null 12:00発 ￥150 神田 12:02着 null", line.lineName + " " + line.lineDirect + " "
				+ line.platform + " " + st(line.stations.get(0)) + " " + line.stations.get(0).sectionFare + " " + st(line.stations.get(1)));
		// In the third plan's second line, the boarding station has both the arrival from the
		// previous element (12:05) and its own departure (12:11). The stop in between has an
		// arrival only, and the last station has the arrival marked 着.
		line = (SearchResultLine) routes[2].routeElements.get(1);
		assertEquals("銀座 12:05 12:11 日本橋 12:14 null 神田 12:17着 null", st(line.stations.get(0)) + " " + st(line.stations.get(1)) + " "
				+ st(line.stations.get(2)));
	}

	@Test
	public void walksFirstLastAndAloneJoinTheirStations() throws Exception {
		// A walk that is the whole route has a departure on station0, an arrival on station1 and
		// the walk text in info.
		SearchResultWalk walk = (SearchResultWalk) search("有楽町", "銀座")[0].routeElements.get(0);
		assertEquals("有楽町 null 12:00発 徒歩約5分 銀座 12:05着 null", st(walk.station0) + " " + walk.info + " " + st(walk.station1));
		SearchResultRoute route = search("有楽町", "日本橋")[0];
		walk = (SearchResultWalk) route.routeElements.get(0);
		SearchResultLine line = (SearchResultLine) route.routeElements.get(1);
		// A walk followed by a line shares one station object, which holds the walk's arrival and
		// the line's departure, both 12:07.
		assertSame(walk.station1, line.stations.get(0));
		assertEquals("銀座 12:07 12:07 日本橋 12:10着 null", st(walk.station1) + " " + st(line.stations.get(1)));
		route = search("日本橋", "有楽町")[0];
		line = (SearchResultLine) route.routeElements.get(0);
		walk = (SearchResultWalk) route.routeElements.get(1);
		// A line followed by a walk hands its last station to the walk as station0. The walk's end
		// station has an arrival only.
		assertSame(line.stations.get(1), walk.station0);
		assertEquals("有楽町 12:11着 null", st(walk.station1));
	}

	@Test
	public void aPageWithFewerThanThreePlansFailsTheParser() throws Exception {
		// Fetches a real result page with the same URL builder, to get a page the parser otherwise
		// accepts.
		String page = TCNetUtil.httpGet2String(url("東京", "神田", at(12, 0)), null, false);
		// (?s) lets . match line breaks, so everything from the third plan's div to the end of the
		// page is replaced by closing tags. Only two plans remain.
		String two = page.replaceAll("(?s)<div id=\"route03\">.*", "</div></div></div></body></html>");
		try {
			// The parser reads three plans by index, so two plans raise IndexOutOfBoundsException.
			// Any other exception fails the test, and so does a page that parses.
			new SearchResult(new ByteArrayInputStream(two.getBytes("UTF-8")));
			fail("a page with two plans parsed");
		} catch (IndexOutOfBoundsException e) {
		}
	}
}
