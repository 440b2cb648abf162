/*
 * Robolectric tests that start WXPayEntryActivity with intents shaped like WeChat's pay result and
 * record what its static pay listener receives. The intent always says errCode 0, but PayResp
 * turns that into ERR_COMM unless setStandInPaid(true) was called, so that flag alone picks the
 * outcome.
 */
package com.tc.metro.tokyo.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.tc.TCStatusListener;
import com.tencent.mm.sdk.modelpay.PayResp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** WeChat's pay result, as WeChat starts WXPayEntryActivity with it; billing answers unpaid. */
@RunWith(RobolectricTestRunner.class)
public class WXPayEntryActivityTest {

	private final List<Boolean> results = new ArrayList<Boolean>();

	private static Intent pay() {
		return new Intent().putExtra("_wxapi_command_type", 5).putExtra("_wxapi_baseresp_errcode", 0);
	}

	private void listen() {
		// The listener is static and outlives a test, so each test installs its own before
		// building the activity.
		WXPayEntryActivity.setPayStatusListner(new TCStatusListener() {
			@Override
			public void onTCStatus(boolean isSuccess, Object object) {
				results.add(isSuccess);
			}
		});
	}

	@Test
	public void unpaidCallsTheListenerOnceAndANewIntentIsHandledOnce() {
		listen();
		ActivityController<WXPayEntryActivity> controller = Robolectric.buildActivity(WXPayEntryActivity.class, pay())
				.setup();
		assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(false), results);
		assertTrue(controller.get().isFinishing());
		// The second pay intent still toasts but must not reach the listener again, so results
		// keeps a single false.
		controller.newIntent(pay());
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals(Arrays.asList(false), results);
	}

	@Test
	public void paidOnlyThroughTheTestsOwnCall() {
		listen();
		PayResp.setStandInPaid(true);
		try {
			Robolectric.buildActivity(WXPayEntryActivity.class, pay()).setup();
		} finally {
			// The flag is static, so it is cleared even if setup throws, which leaves later tests
			// unpaid.
			PayResp.setStandInPaid(false);
		}
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList(true), results);
	}
}
