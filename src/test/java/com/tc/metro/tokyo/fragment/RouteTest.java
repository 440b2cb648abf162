/*
 * Builds a CMTileMapFragment.Route from a hand-made path of nodes and checks how it is split into
 * ridden lines and changes. Metro data is refreshed and the main activity launched first. The map
 * fragment is then found among the slide fragment's child fragments, because Route is an inner
 * class and needs a fragment instance. describe() prints a route so a single comparison covers
 * every field.
 */
package com.tc.metro.tokyo.fragment;

import static org.junit.Assert.assertEquals;

import android.app.Fragment;

import com.tc.metro.tokyo.AppHost;
import com.tc.metro.tokyo.R;
import com.tc.metro.tokyo.TKYData;
import com.tc.metro.tokyo.TKYData.Metro.Node;
import com.tc.metro.tokyo.activity.TKYMainActivity;
import com.tc.metro.tokyo.fragment.CMTileMapFragment.Route;
import com.tc.view.TCSlideFragment;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** CMTileMapFragment.Route: a path of nodes cut into lines at same-station changes of line. */
@RunWith(RobolectricTestRunner.class)
public class RouteTest {

	/**
	 * Prints the station count and total minutes, then each line's id, direction, minutes and node
	 * ids, then each change with its two nodes and minutes.
	 */
	private static String describe(Route route) {
		String text = route.stationCount + " stations, " + route.during + " min:";
		for (Route.RouteLine line : route.routeLines) {
			text += " line " + line.lineId + " to " + line.direction + " " + line.during + " min";
			for (Node node : line.routeLineNodes) {
				text += " " + node.nodeId;
			}
		}
		for (Route.RouteExchage exchange : route.routeExchages) {
			text += ", change " + exchange.startNodeId + "-" + exchange.endNodeId + " " + exchange.time + " min";
		}
		return text;
	}

	@Test
	public void aPathIsCutAtAChangeOfLineAndALineOfOneNodeIsTakenBack() throws Exception {
		TKYData.getInstance().refreshMetroData();
		TKYMainActivity main = AppHost.launch();
		// The condition never holds, so this just runs the app for 300 ms while the map fragment
		// attaches.
		AppHost.runUntil(() -> false, 300);
		TKYData.Metro metro = TKYData.getInstance().getMetro();
		CMTileMapFragment map = null;
		for (Fragment f : ((TCSlideFragment) main.getFragmentManager().findFragmentById(R.id.main_tcslideview)).getChildFragmentManager().getFragments()) {
			// Keeps the last CMTileMapFragment found among the children.
			map = f instanceof CMTileMapFragment ? (CMTileMapFragment) f : map;
		}
		// 東京 有楽町 新橋 on 山手线, change at 新橋, 銀座 on 银座线
		ArrayList<Node> nodes = new ArrayList<Node>();
		for (int id : new int[] { 101, 102, 103, 204, 205 }) {
			nodes.add(metro.nodes.get(id));
		}
		String expected = "4 stations, 10 min: line 1 to 有乐町 4 min 101 102 103 line 2 to 浅草 2 min 204 205, change 103-204 4 min";
		assertEquals(expected, describe(map.new Route(nodes)));
		// a third line at 新橋 passed through without riding: its one-node line and change are taken back
		nodes.add(3, metro.new Node(-1, 0, 3, 3, 0, 0));
		assertEquals(expected, describe(map.new Route(nodes)));
	}
}
