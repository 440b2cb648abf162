/*
 * Before the inherited coupon page reads its extras, the shop main-page flag swaps in the shop's
 * address and title. On finishing, a page opened from a push starts the main activity if that
 * activity is no longer alive.
 */
package com.tc.metro.tokyo.activity;

import android.content.Intent;
import android.os.Bundle;

import com.tc.metro.tokyo.TKYApplication;

/**
 * Web page of the shop, guides and pushes, with the coupon page's bar and back button;
 * INTENT_KEY_BUYBUYBUY_MAINPAGE opens the shop's main page.
 */
public class TKYBuybuybuyActivity extends TKYCouponActivity {

	private static final String SHOP_MAINPAGE = "http://shop.example/tokyo/customer/index"
			+ "?utm_source=androidapp&utm_medium=menu&utm_content=saohuo&utm_campaign=tokyometro";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extras are written into this activity's own intent before super.onCreate, so the
		// parent reads them as if the caller had set them.
		if (getIntent().getBooleanExtra("INTENT_KEY_BUYBUYBUY_MAINPAGE", false)) {
			getIntent().putExtra("WEBVIEW_URL", SHOP_MAINPAGE).putExtra("KEY_TC_TITLE", "扫货");
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	public void finish() {
		if (getIntent().getBooleanExtra("INTENT_KEY_IS_FROM_PUSH", false)
				&& !((TKYApplication) getApplication()).isMainActivityAlive()) {
			startActivity(new Intent(getApplicationContext(), TKYMainActivity.class));
		}
		super.finish();
	}
}
