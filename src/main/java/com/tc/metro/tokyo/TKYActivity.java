/*
 * Base of the app's screens. For its whole lifetime, each one listens for broadcasts on
 * TKYApplication.BROAD_CAST_FILTER and calls onStationSelected when the int extra
 * BROAD_CAST_EVENT_KEY is 7; subclasses override that hook.
 */
package com.tc.metro.tokyo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;

import com.tc.TCActivity;

/**
 * Base screen of the app: gives the application and calls onStationSelected on broadcast event 7.
 */
public class TKYActivity extends TCActivity {

	public TKYApplication tkyApplication;

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getIntExtra("BROAD_CAST_EVENT_KEY", 0) == 7) {
				onStationSelected();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so it is already set for anything reached from that
		// call.
		tkyApplication = (TKYApplication) getApplication();
		super.onCreate(savedInstanceState);
		IntentFilter intentFilter = new IntentFilter(TKYApplication.BROAD_CAST_FILTER);
		// From TIRAMISU on, the receiver is registered with RECEIVER_NOT_EXPORTED, so broadcasts
		// from other apps do not reach it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(broadcastReceiver, intentFilter);
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate, so the receiver stays live while the activity
		// is stopped too, not only while resumed.
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}

	protected void onStationSelected() {
	}
}
