/*
 * Robolectric tests that start WXEntryActivity with intents shaped like WeChat's sign-in result
 * and check its toasts, broadcasts and finishing. @Before registers a receiver on
 * TKYApplication.BROAD_CAST_FILTER that collects each BROAD_CAST_EVENT_KEY value into events. The
 * tests compare events only after idling the main looper.
 */
package com.tc.metro.tokyo.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.tc.metro.tokyo.AppHost;
import com.tc.metro.tokyo.TKYApplication;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** WeChat's sign-in result, as WeChat starts WXEntryActivity with it. */
@RunWith(RobolectricTestRunner.class)
public class WXEntryActivityTest {

	private final List<Integer> events = new ArrayList<Integer>();

	/**
	 * Command type 1 is what WXAPIFactory handles as sign-in, errCode 0 is ERR_OK, and the code
	 * goes under the key that SendAuth.Resp reads it from.
	 */
	private static Intent signIn(int errCode, String code) {
		return new Intent().putExtra("_wxapi_command_type", 1).putExtra("_wxapi_baseresp_errcode", errCode)
				.putExtra("_wxapi_sendauth_resp_token", code);
	}

	@Before
	public void listenAsTheApp() {
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A broadcast without the key is recorded as 0.
				events.add(intent.getIntExtra("BROAD_CAST_EVENT_KEY", 0));
			}
		}, new IntentFilter(TKYApplication.BROAD_CAST_FILTER));
	}

	@Test
	public void successBroadcastsUpdatesThePushIdAndCloses() throws Exception {
		// Unique, so that the match in the shared push records file belongs to this run.
		final String code = "code" + System.nanoTime();
		WXEntryActivity activity = Robolectric.buildActivity(WXEntryActivity.class, signIn(0, code)).setup().get();
		// Delivers the queued broadcast before events is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Arrays.asList(17), events);
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		final File pushes = new File("target/stubs/received/push.jsonl");
		assertTrue(AppHost.runUntil(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				// The sign-in code must be stored as the weixin value.
				return pushes.isFile() && new String(Files.readAllBytes(pushes.toPath()), "UTF-8")
						.contains("\"weixin\": [\"" + code + "\"]");
			}
		}, 10000));
	}

	@Test
	public void failureSaysSoAndANewIntentIsHandledOnce() {
		ActivityController<WXEntryActivity> controller = Robolectric
				.buildActivity(WXEntryActivity.class, signIn(-4, null)).setup();
		assertEquals("登录失败", ShadowToast.getTextOfLatestToast());
		assertTrue(controller.get().isFinishing());
		// After the -4 failure, a success intent gives exactly one more toast and the only 17 in
		// events, so the failure broadcast nothing and the new intent was handled once.
		controller.newIntent(signIn(0, null));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(Arrays.asList(17), events);
	}
}
