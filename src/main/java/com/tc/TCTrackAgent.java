/*
 * Joins all event parts with " / " into one info-level log line under the tag TCTrackAgent.
 */
package com.tc;

import android.text.TextUtils;
import android.util.Log;

/**
 * Stand-in for the analytics agent (Google Analytics events): it only logs each event.
 */
public class TCTrackAgent {
	public static void onGoogleAgentEvent(String... event) {
		Log.i("TCTrackAgent", TextUtils.join(" / ", event));
	}
}
